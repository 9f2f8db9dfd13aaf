// Stand-in for the Facebook SDK's Sharer: Facebook can't be reached here; the result type of the stand-in ShareDialog.
package com.facebook.share;

public interface Sharer {
	final class Result {
		public Result() {
		}
	}
}
