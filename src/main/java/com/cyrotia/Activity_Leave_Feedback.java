/*
 * Reuses the comment screen to send user feedback: the button now checks the text, shows a
 * cancelable progress dialog, and starts a SendFeedbackTask carrying the current user and the text
 * built by textForSending. The task reports back through onSent, which closes the dialog and shows
 * either a thank-you toast or an error dialog.
 */
package com.cyrotia;

import android.annotation.SuppressLint;
import android.app.ProgressDialog;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.widget.Toast;

import com.cyrotia.tasks.SendFeedbackListener;
import com.cyrotia.tasks.SendFeedbackTask;

@SuppressLint("NewApi")
public class Activity_Leave_Feedback extends Activity_Leave_Comment implements SendFeedbackListener {

	private static final String TAG = "Activity_Leave_Feedback";
	
	private ProgressDialog waitLoadingProgressDialog = null;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		
		super.onCreate(savedInstanceState);
	}

	@Override
	public void onClick(View v) {

		String message = comment.getText().toString();
		// An empty message stops here with a toast, and no dialog or task is started.
		if (message.isEmpty()) {
			Toast.makeText(this, R.string.empty_message_feedback, Toast.LENGTH_LONG).show();
			return;
		}
		
		waitLoadingProgressDialog = ProgressDialog.show(this, getString(R.string.send_feedback_dialog_wait_title),
        		getString(R.string.send_feedback_dialog_wait_text), true); // show progress dialog
        // Cancelling the dialog only hides it; the task keeps running, and onSent still runs its
        // dismiss step behind the isShowing check.
        waitLoadingProgressDialog.setCancelable(true);
			
        new Thread(new Runnable() {
            public void run() {
            	AsyncTask<String, Void, Boolean> feedbackTask = new SendFeedbackTask(Activity_Leave_Feedback.this, Mapper.getCurrentUser(Activity_Leave_Feedback.this), textForSending(), Activity_Leave_Feedback.this);
        	 	
        		// send feedback
        		if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB){
        			feedbackTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new String[0]);
        		} else {
        			feedbackTask.execute(new String[0]);
        		}
			}
		}).start();
         
	}

	@Override
	public void onSent(String errorMessage) {
		
		// The dialog may already be gone, for example after the user cancelled it, so it is
		// dismissed only while it is still showing, and any error from dismiss is ignored.
		if (waitLoadingProgressDialog != null) {
			if (waitLoadingProgressDialog.isShowing()) {
				try {
					waitLoadingProgressDialog.dismiss();
				} catch (Exception e){}
			}
		}
		
		// A null errorMessage means the send worked; any other value is shown to the user.
		if (errorMessage == null) {
			Toast.makeText(this, R.string.leave_feedback, Toast.LENGTH_LONG).show();
		} else {
			Utils.showErrorDialog(this, -1, errorMessage);
		}
	}
	
	/**
	 * Create text for sending
	 * @return text for sending
	 */
	private String textForSending() {
		
		// Each \r and each \n is replaced on its own, so "a\r\nb" turns into "a<br /><br />b".
		String text = comment.getText().toString().replaceAll("(\\r|\\n)", "<br />");
		
		// Appends app and device details to the message, each line ending with an HTML break.
		text = text + "<br /><br />== System info ==<br />";
		text = text + "App. version: " + Utils.getAppVersion(this) + "<br />";
		text = text + "OS version: " + android.os.Build.VERSION.RELEASE + "<br />";
		text = text + "SDK: " + android.os.Build.VERSION.SDK_INT + "<br />";
		text = text + "DEVICE: " + android.os.Build.DEVICE + "<br />";
		text = text + "MANUFACTURER: " + android.os.Build.MANUFACTURER + "<br />";
		text = text + "MODEL: " + android.os.Build.MODEL + "<br />";
		
		return text;
	}

}
