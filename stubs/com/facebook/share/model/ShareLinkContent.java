// Stand-in for the Facebook SDK's ShareLinkContent: Facebook can't be reached here; the link the stand-in
// ShareDialog shares.
package com.facebook.share.model;

import android.net.Uri;

/**
 * Unlike the SDK class, which offers getContentUrl and other getters, this keeps the built values
 * in package-private fields only.
 */
public final class ShareLinkContent {
	final String title;
	final String description;
	final Uri contentUrl;
	final Uri imageUrl;

	private ShareLinkContent(Builder b) {
		title = b.title;
		description = b.description;
		contentUrl = b.contentUrl;
		imageUrl = b.imageUrl;
	}

	public static final class Builder {
		private String title;
		private String description;
		private Uri contentUrl;
		private Uri imageUrl;

		public Builder setContentTitle(String title) {
			this.title = title;
			return this;
		}

		public Builder setContentDescription(String description) {
			this.description = description;
			return this;
		}

		public Builder setContentUrl(Uri url) {
			contentUrl = url;
			return this;
		}

		public Builder setImageUrl(Uri url) {
			imageUrl = url;
			return this;
		}

		public ShareLinkContent build() {
			return new ShareLinkContent(this);
		}
	}
}
