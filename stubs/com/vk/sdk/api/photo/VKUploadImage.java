// Stand-in for the VK SDK's VKUploadImage: VK can't be reached here; an image attached to a stand-in share.
package com.vk.sdk.api.photo;

import android.graphics.Bitmap;

public class VKUploadImage {
	final Bitmap mImageData;
	final VKImageParameters mParameters;

	public VKUploadImage(Bitmap data, VKImageParameters params) {
		mImageData = data;
		mParameters = params;
	}
}
