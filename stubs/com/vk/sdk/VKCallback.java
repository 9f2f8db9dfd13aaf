// Stand-in for the VK SDK's VKCallback: VK can't be reached here; called by the stand-in VKSdk.
package com.vk.sdk;

import com.vk.sdk.api.VKError;

public interface VKCallback<RESULT> {
	void onResult(RESULT res);

	void onError(VKError error);
}
