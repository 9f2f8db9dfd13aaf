/*
 * Shows the user's messages as a list that switches between an inbox and an outbox. On creation it
 * first shows the messages cached in the local database, then starts a GetMessagesTask. The task
 * reports back through onAfterGetMessages, which redraws the list and writes the messages back to
 * the database. updateAdapter splits the messages by direction into two lists that live as long as
 * the activity, and typeMessages picks which list, menu and title are shown. Pull-to-refresh
 * through onCustomRefresh runs the same task again.
 */
package com.cyrotia;

import android.app.ProgressDialog;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;

import com.cyrotia.adapters.MessagesAdapter;
import com.cyrotia.model.Message;
import com.cyrotia.model.User;
import com.cyrotia.tasks.GetMessagesTask;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class MessagesActivity extends CyrotiaListActivity implements GetMessagesTask.GetMessagesListener {

    private static final String TAG = "MessagesActivity";

    private User user = null;
    private SharedPreferences prefs;

    private ProgressDialog waitLoadingProgressDialog = null;

    private MessagesAdapter adapter = null;

    /**
     * Filled by updateAdapter, which only appends to them; nothing in this class removes entries.
     */
    private List<Message> allOutMessages = new ArrayList<Message>();
    private List<Message> allInMessages = new ArrayList<Message>();

    private static enum TYPE_BOX {IN, OUT}
    /**
     * Chooses both the list that updateAdapter shows and the menu resource inflated in
     * onPrepareOptionsMenu.
     */
    private TYPE_BOX typeMessages = TYPE_BOX.IN; // default = in

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_list_with_swipe);

        user = Mapper.getCurrentUser(this);

        prefs = PreferenceManager.getDefaultSharedPreferences(this);

        initList();
        list.setDivider(null);
        list.setDividerHeight(0);
        // The empty-list text is set here; updateAdapter later only toggles its visibility.
        if (message != null) {
            message.setText(R.string.messages_not_found);
        }

        // The cached messages fill the list right away, so it is not blank while the network load
        // runs.
        List<Message> messages = Mapper.getMessages(this);
        updateAdapter(messages);

        loadMessages();

        setTitle(R.string.messages_in);
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        Log.d(TAG, "from on prepare.");
        // The menu is cleared and inflated again on every call, so its items match the current box
        // instead of piling up.
        menu.clear();
        MenuInflater inflater = getMenuInflater();
        if (typeMessages == TYPE_BOX.IN)
        {
            inflater.inflate(R.menu.messages, menu);
        }
        else
        {
            inflater.inflate(R.menu.messages_out, menu);
        }
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            // Home closes the activity and returns true; the box switches fall through and return
            // false after updating the list.
            case android.R.id.home:
                finish();
                return true;
            case R.id.in_messages:
                showInbox();
                break;
            case R.id.out_messages:
                showOutbox();
                break;
            default:
                break;
        }
        return false;
    }

    @Override
    public void onAfterGetMessages(List<Message> messages, String error) {
        // A dialog exists only when loading started without a swipe layout. Exceptions thrown by
        // dismiss are ignored.
        if (waitLoadingProgressDialog != null && waitLoadingProgressDialog.isShowing()) {
            try {
                waitLoadingProgressDialog.dismiss();
            } catch (Exception ignore) {}
        }
        if (swipeRefreshLayout != null) swipeRefreshLayout.setRefreshing(false);
        // On error the list keeps its current contents and nothing is written to the database.
        if (error != null) {
            Utils.showErrorDialog(this, -1, error);
        } else {
            updateAdapter(messages);
            DatabaseHelper.insertMessages(this, messages);
        }
    }

    private void loadMessages() {
        Log.d(TAG, "from load messages");
        // With a swipe layout its own spinner shows progress, and the start is posted to the
        // layout's message queue. Otherwise a cancelable progress dialog is shown before the task
        // starts.
        if (swipeRefreshLayout != null) {
            swipeRefreshLayout.post(new Runnable() {
                @Override
                public void run() {
                    runTaskForLoadingMessages();
                }
            });
        } else {
            waitLoadingProgressDialog = ProgressDialog.show(this, getString(R.string.friends_loading_dialog_wait_title),
                    getString(R.string.friends_loading_dialog_wait_text), true);
            waitLoadingProgressDialog.setCancelable(true);
            runTaskForLoadingMessages();
        }
    }

    public void runTaskForLoadingMessages() {
        // The task is created and started from a new thread. On HONEYCOMB and later it runs on the
        // shared thread pool so it need not queue behind other AsyncTasks; on earlier versions it
        // uses execute. No parameters are passed.
        new Thread(new Runnable() {
            @Override
            public void run() {
                AsyncTask<String, Void, Boolean> task = new GetMessagesTask(MessagesActivity.this, MessagesActivity.this);
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
                    task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new String[0]);
                } else {
                    task.execute(new String[0]);
                }
            }
        }).start();
    }

    @Override
    public void onCustomRefresh() {
        // Unlike loadMessages, this path never opens a progress dialog; only the swipe spinner
        // shows.
        if (swipeRefreshLayout != null) swipeRefreshLayout.setRefreshing(true);
        runTaskForLoadingMessages();
    }

    /**
     * A null argument only redraws the current box from the stored lists. A non-null list is split
     * by isIn and appended first. A new adapter is created on every call.
     */
    private void updateAdapter(List<Message> messages)
    {
        if (messages != null)
        {
            for(Message m : messages)
            {
                if (m.isIn)
                {
                    allInMessages.add(m);
                }
                else
                {
                    allOutMessages.add(m);
                }
            }
        }

        final List<Message> allMessages = typeMessages == TYPE_BOX.IN ? allInMessages : allOutMessages;

        Collections.sort(allMessages, new Comparator<Message>() {
            @Override
            public int compare(Message lhs, Message rhs) {
                return lhs.id == rhs.id ? 0 : 1;
            }
        });

        adapter = new MessagesAdapter(this);
        adapter.addAll(allMessages);
        adapter.setNotifyOnChange(true);
        setListAdapter(adapter);

        // The empty-state text is hidden when the chosen box has messages and shown when it has
        // none.
        if (allMessages != null) {
            if (allMessages.size() > 0) {
                message.setVisibility(View.GONE);
            } else {
                message.setVisibility(View.VISIBLE);
            }
        }

    }

    private void showOutbox()
    {
        // Switching boxes only redraws from the lists already held; it starts no new load.
        typeMessages = TYPE_BOX.OUT;
        updateAdapter(null);
        setTitle(R.string.messages_out);
    }

    private void showInbox()
    {
        typeMessages = TYPE_BOX.IN;
        updateAdapter(null);
        setTitle(R.string.messages_in);
    }
}
