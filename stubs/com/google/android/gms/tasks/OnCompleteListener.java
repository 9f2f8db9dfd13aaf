// Stand-in for Google Play services' OnCompleteListener: Play services can't run here; called by the stand-in Task.
package com.google.android.gms.tasks;

public interface OnCompleteListener<T> {
	void onComplete(Task<T> task);
}
