// Stand-in for the VK SDK's VKImageParameters: VK can't be reached here; the format of an image to upload.
package com.vk.sdk.api.photo;

public class VKImageParameters {
	final String fileExtension;

	private VKImageParameters(String fileExtension) {
		this.fileExtension = fileExtension;
	}

	public static VKImageParameters pngImage() {
		return new VKImageParameters("png");
	}
}
