// Stand-in for the VK SDK's VKShareDialog: VK can't be reached here; showing it finishes the share at once,
// without network, and reports the post to the listener (post ids count up in this process).
package com.vk.sdk.dialogs;

import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentManager;

import com.vk.sdk.api.VKError;
import com.vk.sdk.api.photo.VKUploadImage;

public class VKShareDialog extends DialogFragment {
	private static int lastPostId;
	private VKShareDialogListener listener;

	public interface VKShareDialogListener {
		void onVkShareComplete(int postId);

		void onVkShareCancel();

		void onVkShareError(VKError error);
	}

	public VKShareDialog setText(CharSequence text) {
		return this;
	}

	public VKShareDialog setAttachmentImages(VKUploadImage[] images) {
		return this;
	}

	public VKShareDialog setAttachmentLink(String title, String url) {
		return this;
	}

	public VKShareDialog setShareDialogListener(VKShareDialogListener listener) {
		this.listener = listener;
		return this;
	}

	@Override
	public void show(FragmentManager manager, String tag) {
		int postId;
		synchronized (VKShareDialog.class) {
			postId = ++lastPostId;
		}
		if (listener != null) {
			listener.onVkShareComplete(postId);
		}
	}
}
