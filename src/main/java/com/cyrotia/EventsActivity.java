/*
 * Shows the events list on a screen that can be refreshed by swiping. onCreate sets up the list,
 * the empty-list text and starts a load. loadEvents starts the load behind either the swipe layout
 * or a progress dialog, and runTaskForLoadingEvents launches a GetEventsTask from a new thread
 * with this activity as listener. The task reports back through onAfterGetEvents, which clears
 * both indicators and then shows the error or puts a new adapter on the list. A swipe refresh goes
 * through onCustomRefresh to the same task.
 */
package com.cyrotia;

import android.app.ProgressDialog;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.Log;
import android.widget.TextView;

import com.cyrotia.adapters.EventsAdapter;
import com.cyrotia.model.Event;
import com.cyrotia.model.User;
import com.cyrotia.tasks.GetEventsListener;
import com.cyrotia.tasks.GetEventsTask;

import java.util.List;

public class EventsActivity extends CyrotiaListActivity implements GetEventsListener {

    private static final String TAG = "EventsActivity";
    private User user = null;
    private ProgressDialog waitLoadingProgressDialog = null;
    private SharedPreferences prefs;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_list_with_swipe);
        user = Mapper.getCurrentUser(this);
        prefs = PreferenceManager.getDefaultSharedPreferences(this);

        initList();

        // message and swipeRefreshLayout come from the superclass and are checked for null before
        // each use in this class.
        if (message != null) {
            message.setText(R.string.events_not_found);
        }

        loadEvents();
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
    public void onAfterGetEvents(List<Event> events, String errorStr) {
        // Both loading indicators are cleared first, whichever one loadEvents used; an exception
        // from dismiss is swallowed.
        if (waitLoadingProgressDialog != null && waitLoadingProgressDialog.isShowing()) {
            try {
                waitLoadingProgressDialog.dismiss();
            } catch (Exception e) {
            }
        }
        if (swipeRefreshLayout != null) {
            swipeRefreshLayout.setRefreshing(false);
        }

        if (errorStr != null) {
            Utils.showErrorDialog(this, -1, errorStr);
            if (message != null) {
                message.setVisibility(TextView.VISIBLE);
            }
        } else {
            // Each result gets a new adapter, so a refresh replaces the earlier list rather than
            // appending; events must be non-null whenever errorStr is null.
            EventsAdapter adapter = new EventsAdapter(EventsActivity.this);
            adapter.addAll(events);
            adapter.setNotifyOnChange(true);
            setListAdapter(adapter);
            if (message != null) {
                if (events.size() > 0) {
                    message.setVisibility(TextView.GONE);
                } else {
                    message.setVisibility(TextView.VISIBLE);
                }
            }

        }

    }

    // load events
    private void loadEvents() {

        Log.d(TAG, "from load events");
        if (swipeRefreshLayout != null) {
            // With a swipe layout the task starts from a Runnable posted to it and no dialog is
            // shown; the spinner is turned on only by onCustomRefresh.
            swipeRefreshLayout.post(new Runnable() {
                @Override
                public void run() {
                    runTaskForLoadingEvents();
                }
            });
        } else {
            waitLoadingProgressDialog = ProgressDialog.show(EventsActivity.this, getString(R.string.friends_loading_dialog_wait_title),
                    getString(R.string.friends_loading_dialog_wait_text), true);
            waitLoadingProgressDialog.setCancelable(true);
            runTaskForLoadingEvents();
        }
    }

    public void runTaskForLoadingEvents() {
        Thread t = new Thread(new Runnable() {
            @Override
            public void run() {
                AsyncTask<String, Void, Boolean> task =
                        new GetEventsTask(EventsActivity.this, EventsActivity.this);
                // Before Honeycomb only execute exists; from Honeycomb on, the task goes to the
                // shared thread pool so it can run beside other AsyncTasks.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
                    task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                } else {
                    task.execute();
                }
            }
        });
        t.start();
    }

    @Override
    public void onCustomRefresh() {
        if (swipeRefreshLayout != null) {
            swipeRefreshLayout.setRefreshing(true);
        }
        runTaskForLoadingEvents();
    }

}
