/*
 * Fetches messages from ServerAPIV2 in the background and delivers the list and error text to its
 * nested listener interface on the UI thread. The result field and the one-slot error array carry
 * the data from doInBackground to onPostExecute.
 */
package com.cyrotia.tasks;

import android.content.Context;
import android.os.AsyncTask;

import com.cyrotia.api.ServerAPIV2;
import com.cyrotia.model.Message;

import java.util.List;

public class GetMessagesTask extends AsyncTask<String, Void, Boolean> {

    private static final String TAG = "GetMessagesTask";
    private Context ctx = null;
    private GetMessagesListener lListener = null;
    private List<Message> result = null;
    private String[] error = new String[1];


    public GetMessagesTask(Context ctx, GetMessagesListener l){
        this.ctx = ctx;
        this.lListener = l;

    }

    @Override
    protected Boolean doInBackground(String... urls) {
        result = ServerAPIV2.getMessages(ctx, error);

        return true;
    }

    protected void onPostExecute(Boolean result) {
        // A null listener is tolerated; the Boolean parameter is ignored in favour of this.result.
        if (lListener != null) lListener.onAfterGetMessages(this.result, error[0]);
    }

    public interface GetMessagesListener {
        void onAfterGetMessages(List<Message> result, String error);
    }
}
