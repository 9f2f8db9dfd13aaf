/*
 * Fills one row per Message with the sender, a shortened title, a one-line preview of the text and
 * a date whose format depends on how far it is from now. Messages with isNew show the sender,
 * title and date in bold. The four date formatters are static, so they are shared by every
 * instance and row.
 */
package com.cyrotia.adapters;

import android.content.Context;
import android.graphics.Typeface;
import android.text.Html;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.cyrotia.R;
import com.cyrotia.model.Message;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

public class MessagesAdapter extends ArrayAdapter<Message> {
    private static final int DESCRIPTION_LENGTH = 70;
    private static final int TITLE_LENGTH = 25;
    /**
     * One day is 86,400,000 ms; the one-year threshold below is 365 of these.
     */
    private static final long DAY_MILLS = 24 * 60 * 60 * 1000;
    private static final String TAG = "MessagesAdapter";

    public MessagesAdapter(Context context) {
        super(context, 0);
    }


    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        if (convertView == null) {
            convertView = LayoutInflater.from(getContext()).inflate(R.layout.row_for_message, null);
        }
        Message m = getItem(position);

        TextView sender = (TextView) convertView.findViewById(R.id.sender);
        // A sender is shown only when senderId is above 0, with the profile name preferred over
        // the login. Otherwise the text is cleared so a recycled row doesn't keep an old name.
        if (m.senderId > 0) {
            if (!TextUtils.isEmpty(m.senderProfileName)) {
                sender.setText(m.senderProfileName);
            } else {
                sender.setText(m.senderLogin);
            }
        } else {
            sender.setText("");
        }
        // Bold builds on the current typeface. Normal passes null, which resets a recycled bold
        // row to the default typeface.
        if (m.isNew){
            sender.setTypeface(sender.getTypeface(),Typeface.BOLD);
        }else{
            sender.setTypeface(null, Typeface.NORMAL);
        }

        TextView title = (TextView) convertView.findViewById(R.id.title);
        title.setText(m.title);
        // A 30-character title shows as its first 25 characters plus "...".
        if (m.title.length() > MessagesAdapter.TITLE_LENGTH) {
            title.setText(m.title.substring(0, MessagesAdapter.TITLE_LENGTH) + "...");
        }
        if (m.isNew){
            title.setTypeface(title.getTypeface(),Typeface.BOLD);
        }else{
            title.setTypeface(null, Typeface.NORMAL);
        }

        TextView tvText = (TextView) convertView.findViewById(R.id.text);
        String text = Html.fromHtml(m.text).toString();
        Log.d(TAG, "text:" + text);
        Log.d(TAG, "position and:" + text.indexOf("\n"));
        // A newline takes precedence over the 70-character limit, even past 70. For a newline at
        // index 10, characters 0 to 9 are kept.
        if (text.length() > DESCRIPTION_LENGTH || text.indexOf("\n") > -1) {
            // Without a newline the cut is at 70, so a 100-character text becomes 70 characters
            // plus "...".
            int newL = DESCRIPTION_LENGTH;
            if (text.indexOf("\n") > -1) {
                newL = text.indexOf("\n");
            }
            text = text.substring(0, newL) + "...";
        }
        tvText.setText(text);


        TextView date = (TextView) convertView.findViewById(R.id.date);
        Date today = new Date();
        // If parsing fails, the raw date string is shown unchanged.
        String dText = m.date;
        try {
            Date stDate = dtTimestamp.parse(m.date);
            // The difference is taken in absolute terms, so future times are treated like past
            // ones. It counts elapsed milliseconds, not calendar days: something 3 hours old shows
            // only HH:mm, and something 40 days old shows day and month.
            if (Math.abs(stDate.getTime() - today.getTime()) < DAY_MILLS) {
                dText = timeFormat.format(stDate);
            } else if (Math.abs(stDate.getTime() - today.getTime()) < DAY_MILLS * 365) {
                dText = dayFormat.format(stDate);
            } else {
                dText = yearFormat.format(stDate);
            }
        } catch (ParseException e) {
            Log.d(TAG, "Error:", e);
        }
        date.setText(dText);

        if (m.isNew){
            date.setTypeface(date.getTypeface(),Typeface.BOLD);
        }else{
            date.setTypeface(null, Typeface.NORMAL);
        }

        return convertView;
    }


    /**
     * m.date must match this exact pattern or the raw string is shown. The other formats use the
     * default locale, so month names follow the device's language.
     */
    private static SimpleDateFormat dtTimestamp = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
    private static SimpleDateFormat dayFormat = new SimpleDateFormat("dd MMM");
    private static SimpleDateFormat timeFormat = new SimpleDateFormat("HH:mm");
    private static SimpleDateFormat yearFormat = new SimpleDateFormat("MMM yyyy");
}
