/*
 * Fills one list row per Event with its name, a shortened description in the device's language,
 * its dates, a join or leave label and a link to the event's web page. Tapping the label runs
 * JoinUnjoinEventTask with this adapter as its listener. When the task reports back, success makes
 * the hosting EventsActivity reload the events; an error is shown as a toast. The adapter never
 * changes Event.userStatus itself, so the label only flips once the list is reloaded with new
 * data.
 */
package com.cyrotia.adapters;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.text.Html;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;
import android.widget.Toast;

import com.cyrotia.EventsActivity;
import com.cyrotia.R;
import com.cyrotia.Utils;
import com.cyrotia.model.Event;
import com.cyrotia.tasks.JoinUnjoinEventListener;
import com.cyrotia.tasks.JoinUnjoinEventTask;

public class EventsAdapter extends ArrayAdapter<Event> implements JoinUnjoinEventListener{
    /**
     * A null error counts as success. The reload only happens when the adapter's context is an
     * EventsActivity; with any other context, success has no visible effect.
     */
    @Override
    public void onAfterJoinUnjoinToEvent(String error) {
        Log.d(TAG,""+error);
        if (error == null) {
            Log.d(TAG,"1:"+getContext().getClass());
            if (getContext() instanceof EventsActivity){
                Log.d(TAG,"from events activity");
                ((EventsActivity)getContext()).runTaskForLoadingEvents();
            }
        } else {
            Toast.makeText(getContext(), error, Toast.LENGTH_LONG).show();
        }
    }

    private static final String TAG = "EventsAdapter";
    /**
     * Longer descriptions are cut to this many characters and followed by "...", so 200 characters
     * show as 150 plus the ellipsis.
     */
    private static final int DESCRIPTION_LENGTH = 150;

    public EventsAdapter(Context context) {
        super(context, 0);
    }


    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // Every view below is set again on each call, including the click listeners, so a recycled
        // row keeps nothing from the event it showed before.
        if (convertView == null) {
            convertView = LayoutInflater.from(getContext()).inflate(R.layout.row_for_event, null);
        }
        final Event e = getItem(position);

        TextView name = (TextView) convertView.findViewById(R.id.name);
        name.setText(e.name);

        TextView desc = (TextView) convertView.findViewById(R.id.description);
        // Russian locales get description and others get descriptionEn. HTML is turned into plain
        // text before the length check, so markup doesn't count toward the limit.
        String dText = Utils.isLocaleRus() ? e.description : e.descriptionEn;
        dText = Html.fromHtml(dText).toString();
        if (dText.length() > DESCRIPTION_LENGTH) {
            dText = dText.substring(0, DESCRIPTION_LENGTH) + "...";
        }
        // A description that is empty after stripping hides the view rather than leaving a blank
        // gap.
        if (TextUtils.isEmpty(dText)) {
            desc.setVisibility(View.GONE);
        } else {
            desc.setText(dText);
            desc.setVisibility(View.VISIBLE);
        }

        TextView dates = (TextView) convertView.findViewById(R.id.dates);
        // Each date has its hyphens replaced separately, before the two are joined. A yyyy-MM-dd
        // start becomes yyyy.MM.dd, and the hyphen added before the end date survives as the
        // separator.
        String sDates=e.dateStart.replaceAll("-", ".");
        if (!TextUtils.isEmpty(e.dateEnd)) {
            sDates += "-" + e.dateEnd.replaceAll("-", ".");
        }
        dates.setText(sDates);

        TextView join = (TextView) convertView.findViewById(R.id.row_label_join);

        // userStatus 0 means not joined, so the label offers joining on the default background.
        // Any other value offers leaving on the red background.
        if (e.userStatus == 0) {
            join.setText(R.string.event_join_label);
            join.setBackground(getContext().getResources().getDrawable(R.drawable.rounded_corners));
        } else {
            join.setText(R.string.event_unjoin_label);
            join.setBackground(getContext().getResources().getDrawable(R.drawable.rounded_corners_red));
        }

        // The listener captures the event at this position, and a new listener is set on each
        // getView.
        join.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                runJoinUnjoinTask(e);
            }
        });

        TextView more = (TextView) convertView.findViewById(R.id.row_label_more);
        more.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // e.url is appended directly to the base site string. NEW_TASK is set because the
                // adapter's context need not be an Activity, and Android requires this flag to
                // start an activity from a non-Activity context.
                String url =getContext().getString(R.string.cyrotia_url) + e.url ;
                Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                browserIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                getContext().startActivity(browserIntent);
            }
        });

        return convertView;
    }


    /**
     * Join or leave is decided from userStatus when the row is clicked. The task is created and
     * started on a new thread; from API 11 on it uses the thread pool executor instead of the
     * serial default.
     */
    private void runJoinUnjoinTask(final Event e) {
        Thread th = new Thread(new Runnable() {
            @Override
            public void run() {
                    boolean isJoin = e.userStatus==0;
                    AsyncTask<String, Void, Boolean> joinUnjoinTask = new JoinUnjoinEventTask(getContext(), e.id, isJoin, e.type, EventsAdapter.this);
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
                        joinUnjoinTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new String[]{});
                    } else {
                        joinUnjoinTask.execute(new String[]{});
                    }
            }
        });
        th.start();
    }

}
