// Stand-in for Google+ PlusShare: Google+ and Play services are gone; builds a plain ACTION_SEND share intent.
package com.google.android.gms.plus;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;

/**
 * Unlike Google+, this gives a plain ACTION_SEND intent whose EXTRA_TEXT holds the text followed
 * by the content URL.
 */
public class PlusShare {
	public static class Builder {
		private final Intent intent = new Intent(Intent.ACTION_SEND);
		private CharSequence text;
		private Uri contentUrl;

		public Builder(Context context) {
		}

		public Builder setType(String type) {
			intent.setType(type);
			return this;
		}

		public Builder setText(CharSequence text) {
			this.text = text;
			return this;
		}

		public Builder setContentUrl(Uri url) {
			contentUrl = url;
			return this;
		}

		public Builder setStream(Uri stream) {
			intent.putExtra(Intent.EXTRA_STREAM, stream);
			return this;
		}

		public Intent getIntent() {
			String body = text == null ? "" : text.toString();
			if (contentUrl != null) {
				body = body.isEmpty() ? contentUrl.toString() : body + " " + contentUrl;
			}
			return new Intent(intent).putExtra(Intent.EXTRA_TEXT, body);
		}
	}
}
