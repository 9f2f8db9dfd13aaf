/*
 * Binds a mixed list of track rows, statistic rows, label rows and date rows into one reusable row
 * layout, choosing which half of the layout to show by the element's class. Track rows get an
 * icon, distance, time, average speed, colors for the selected or online row, a share button that
 * asks the fragment about access, and a screenshot taken from the Track's cached bitmap, a local
 * PNG or a download. hideStatElements and showStatElements work as a pair: the first moves
 * statistic rows out of the list into statElements, the second puts them back at their old
 * indices.
 */
package com.cyrotia;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.os.Build;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.cyrotia.fragments.TracksFragment;
import com.cyrotia.model.DateTrackListElement;
import com.cyrotia.model.LabelTrackListElement;
import com.cyrotia.model.Track;
import com.cyrotia.model.TrackListElement;
import com.cyrotia.model.TrackListStatElement;
import com.cyrotia.utils.DownloadImageTask;

import java.io.File;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.TreeMap;

public class TracksAdapter extends ArrayAdapter<TrackListElement> implements View.OnClickListener {

    private static final String TAG = TracksAdapter.class.getSimpleName();

    private Context context = null;
    /**
     * Index of the highlighted row; the default -1 matches no position, so no row is highlighted
     * until setISelectedTrack is called.
     */
    private int iSelectedTrack = -1;
    /**
     * When not null, a screenshot click passes this id and the track's fields as extras besides
     * the track id.
     */
    private String userIdForTrack = null;
    /**
     * Set only by the four-argument constructor; without it the share button does nothing.
     */
    private TracksFragment fragment = null;
    private HashMap<TrackListElement, List<TrackListElement>> removedStatElements = new HashMap<>();
    /**
     * Statistic rows keyed by the index they held before hideStatElements removed them; ascending
     * key order lets showStatElements reinsert them at those same indices, and only
     * showStatElements clears the map.
     */
    private TreeMap<Integer, TrackListElement> statElements = new TreeMap<>();
    private SharedPreferences prefs = null;
    private boolean isList = false;
    /**
     * init overwrites this default from the preferences.
     */
    private boolean isHideScreenshots = true;


    public TracksAdapter(Context context, int textViewResourceId, ArrayList<TrackListElement> rowElements) {
        super(context, textViewResourceId, rowElements);
        this.context = context;
        init();
    }

    public TracksAdapter(Context context, int textViewResourceId, ArrayList<TrackListElement> rowElements, TracksFragment fragment) {
        super(context, textViewResourceId, rowElements);
        this.context = context;
        this.fragment = fragment;
        init();
    }

    private void init() {
        prefs = PreferenceManager.getDefaultSharedPreferences(context);
        // Screenshots are hidden only when the stored view type is exactly "list"; any other value
        // shows them.
        isHideScreenshots = prefs.getString(context.getString(R.string.key_type_view_track_list),
                context.getString(R.string.val_type_view_track_list)).equals("list");
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // A recycled row may last have shown a track, a label or a date, so bindView sets the
        // visibility of both the track part and the label part on each call.
        View row = convertView;
        if (row == null) {
            LayoutInflater li = LayoutInflater.from(context);
            row = li.inflate(R.layout.row_for_track_with_screenshot, parent, false);
        }
        bindView(position, row);
        return row;
    }


    private void bindView(final int position, View row) {
        // Positions past the last item bind nothing and leave the row as it was.
        if (position <= getCount()-1) {

            String valueText = "0";
            String distanceString = valueText;
            String[] timeStrings = null;
            float distance = 0.0f;

            context.fileList();
            final TrackListElement el = getItem(position);

            View rowTrack = row.findViewById(R.id.row_track);
            final View rowInfoTrack = row.findViewById(R.id.row_info_track);
            TextView vDate = (TextView) row.findViewById(R.id.vDate);
            final ImageView screenshot = (ImageView) row.findViewById(R.id.screenshot);
            View rowLabel = row.findViewById(R.id.row_label);
            final View screenshotLabel = row.findViewById(R.id.screenshot_not_available_label);
            final ImageView shareButton = (ImageView) row.findViewById(R.id.btn_share_track);

            setTouchListener(shareButton);

            if (el instanceof Track || el instanceof TrackListStatElement) {
                // The cast relies on TrackListStatElement being a Track; statistic rows reuse the
                // Track fields, with their count shown in vCountTracks.
                final Track track = (Track) getItem(position);
                // A download started for this row shows its picture only while the row still
                // holds the same track (DownloadImageTask checks the tag).
                screenshot.setTag(track);

                int textColor;
                int bgColor;

                if (el instanceof TrackListStatElement) {
                    screenshot.setVisibility(View.GONE);
                    shareButton.setVisibility(View.GONE);
                    screenshotLabel.setVisibility(View.GONE);
                } else {
                    if (isHideScreenshots) { // скрываем скрншоты треков
                        screenshot.setVisibility(View.GONE);
                        screenshotLabel.setVisibility(View.GONE);
                    } else {
                        screenshot.setVisibility(View.VISIBLE);
                        screenshotLabel.setVisibility(View.VISIBLE);
                        screenshot.setImageDrawable(null);
                    }
                    // A negative id hides the share button with INVISIBLE, which keeps its space
                    // in the row unlike GONE.
                    if (track.getIdTrack() < 0) {
                        shareButton.setVisibility(View.INVISIBLE);
                    } else {
                        shareButton.setVisibility(View.VISIBLE);
                    }
                }

                rowLabel.setVisibility(View.GONE);
                rowTrack.setVisibility(View.VISIBLE);

                ImageView icon = (ImageView) row.findViewById(R.id.icon);

                // Looks up a drawable named "ic_tr_" plus the track type; getIdentifier returns 0
                // when no such drawable exists, and the walk icon is used then.
                int iconId = context.getResources().getIdentifier("ic_tr_" + track.getType(), "drawable", context.getPackageName());
                if (iconId == 0) {
                    iconId = R.drawable.ic_tr_walk;
                }
                icon.setImageResource(iconId);

                TextView vCountTracks = (TextView) row.findViewById(R.id.vCountTracks);
                if (el instanceof TrackListStatElement) {
                    vCountTracks.setVisibility(View.VISIBLE);
                    vCountTracks.setText("" + ((TrackListStatElement) track).getCount());
                } else {
                    vCountTracks.setVisibility(View.GONE);
                }

                TextView vDistance = (TextView) row.findViewById(R.id.vDistance);
                try {
                    // Distance is divided by 1000 and rounded half-up to one decimal, e.g. 12345
                    // gives 12.345 and shows "12.3"; BigDecimal throws NumberFormatException for
                    // NaN or infinite values, which shows "0" instead.
                    distance = track.getDistance() / 1000.0f;
                    distanceString = new BigDecimal(distance).setScale(1, BigDecimal.ROUND_HALF_UP).toString();
                    vDistance.setText(distanceString);
                } catch (NumberFormatException e) {
                    vDistance.setText(valueText);
                }

                TextView vTime = (TextView) row.findViewById(R.id.vTime);
                try {
                    long time = track.getTime();
                    // The first two parts returned by getHumanTime are joined; a
                    // NumberFormatException shows "00:00:00".
                    timeStrings = Utils.getHumanTime(time, 1000000);
                    vTime.setText(timeStrings[0] + timeStrings[1]);
                } catch (NumberFormatException e) {
                    vTime.setText("00:00:00");
                }

                TextView vAvgSpeed = (TextView) row.findViewById(R.id.vAvgSpeed);
                try {
                    double sp;
                    // A statistic row divides its stored speed by its track count, e.g. 40.0 over
                    // 4 tracks shows "10.0"; a NaN or infinite result keeps the "0" already in
                    // valueText.
                    if (el instanceof TrackListStatElement) {
                        sp = track.getSpAvg() / ((TrackListStatElement) track).getCount();
                    } else {
                        sp = track.getSpAvg();
                    }
                    valueText = new BigDecimal(sp).setScale(1, BigDecimal.ROUND_HALF_UP).toString();
                    vAvgSpeed.setText(valueText);
                } catch (NumberFormatException e) {
                    vAvgSpeed.setText(valueText);
                }

                // Clicking the screenshot opens StatisticActivity with the track id as a string;
                // the listener is set even when the screenshot is hidden.
                screenshot.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Intent intent = new Intent(context, StatisticActivity.class);
                        intent.putExtra("track.id.key", "" + track.getIdTrack());
                        if (userIdForTrack != null) {
                            intent.putExtra("user.id.for.tracks", userIdForTrack);
                            intent.putExtra("track.dt.start.key", track.getDtStart());
                            intent.putExtra("track.time.key", track.getTime());
                            intent.putExtra("track.sp.avg.key", track.getSpAvg());
                            intent.putExtra("track.sp.max.key", track.getSpMax());
                            intent.putExtra("track.distance.key", track.getDistance());
                            intent.putExtra("track.type.key", track.getType());
                            intent.putExtra("track.access.key", track.getAccess());
                            intent.putExtra("track.cardio.key", track.isCardio());
                            intent.putExtra("track.hr.avg.key", track.getAvgHR());
                            intent.putExtra("track.hr.max.key", track.getMaxHR());
                            intent.putExtra("track.var.min.key", track.getVarMin());
                            intent.putExtra("track.var.max.key", track.getVarMax());
                            intent.putExtra("track.status.key", track.isOnline());
                            intent.putExtra("track.description.key", track.getDescription());
                        }
                        // From MainActivity the screen is started for a result with request code
                        // STATISTIC_ACTIVITY so MainActivity receives it; any other context just
                        // starts it.
                        if (TracksAdapter.this.context instanceof MainActivity) {
                            ((MainActivity) TracksAdapter.this.context).startActivityForResult(intent, MainActivity.STATISTIC_ACTIVITY);
                        } else {
                            TracksAdapter.this.context.startActivity(intent);
                        }
                    }
                });
                if (!isHideScreenshots) { // отображаем скрншоты треков если опция включена

                    // Only non-statistic tracks with a positive id get a screenshot; the label is
                    // hidden once a file over 2000 bytes backs the image or a download returns a
                    // bitmap, so a file of 2000 bytes or less keeps the label over the picture.
                    if (!(el instanceof TrackListStatElement) && track.getIdTrack() > 0) {
                        screenshotLabel.setVisibility(View.VISIBLE);
                        File fPath = new File(Utils.getMainDirectory(context));
                        File file = new File(fPath, File.separator + track.getIdTrack() + ".png");
                        // The bitmap cached on the Track is used first, so binding the row again
                        // does not read the file.
                        if (track.getBScreenshot() != null) { // скрншот трека уже загружен
                            screenshot.setImageBitmap(track.getBScreenshot());
                            if (file.length() > 2000l) {
                                screenshotLabel.setVisibility(View.GONE);
                            }
                        } else {
                            try {
                                Bitmap bScreenshot = null;
                                // Next comes the local "<id>.png" file; a found bitmap is cached
                                // on the Track, shown, and checked against the server's copy in
                                // the background.
                                if ((bScreenshot = Utils.getBitmapFromFile(context, "" + track.getIdTrack() + ".png")) != null) {
                                    if (file.length() > 2000l) {
                                        screenshotLabel.setVisibility(View.GONE);
                                    }
                                    track.setBScreenshot(bScreenshot);
                                    screenshot.setImageBitmap(bScreenshot);
                                    AsyncTask<String, Void, Boolean> task = new CheckLastModifiedTask(track, file.lastModified(), screenshot, context);
                                    // From Honeycomb on, execute runs tasks one at a time, so the
                                    // thread pool lets the checks of several rows run side by
                                    // side.
                                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
                                        task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                                    } else {
                                        task.execute();
                                    }
                                } else if (track.getIdTrack() > 0) {
                                    screenshotLabel.setVisibility(View.VISIBLE);
                                    // With no local file the label stays up while
                                    // DownloadImageTask fetches the web screenshot, and the
                                    // listener hides it only if the row still shows this track and
                                    // a bitmap came back.
                                    new DownloadImageTask(screenshot, track, context, new DownloadImageTask.DownloadImageListener() {
                                        @Override
                                        public void OnAfterDownloaded(Bitmap result) {
                                            if (screenshot.getTag() != track) {
                                                // the row shows another track by now
                                            } else if (result != null) {
                                                screenshotLabel.setVisibility(View.GONE);
                                            } else {
                                                screenshotLabel.setVisibility(View.VISIBLE);
                                            }
                                        }
                                    }).execute(track.getWebScreenshotUrl());
                                }
                            } catch (Exception ignored) {
                            }
                        }
                    }
                }

                // Ordinary rows get the list background, with the online color only for an online
                // track at position 1; the selected row and statistic rows get a colored
                // background with index_background text, the selected color taking precedence.
                if (position != iSelectedTrack && !(el instanceof TrackListStatElement)) {
                    bgColor = R.color.index_background;
                    if (track.isOnline() && position == 1) {
                        // textColor holds a resolved color value, while bgColor holds a resource
                        // id passed to setBackgroundResource.
                        textColor = context.getResources().getColor(R.color.track_online_in_list);
                    } else {
                        textColor = context.getResources().getColor(R.color.tab_active_background);
                    }
                } else {
                    if (position == iSelectedTrack) {
                        bgColor = R.color.start_stop_unchecked;
                    } else {
                        bgColor = R.color.tab_active_background;
                    }
                    textColor = context.getResources().getColor(R.color.index_background);
                }

                rowInfoTrack.setBackgroundResource(bgColor);
                vAvgSpeed.setTextColor(textColor);
                vTime.setTextColor(textColor);
                vDistance.setTextColor(textColor);
                icon.setColorFilter(textColor);
                shareButton.setColorFilter(textColor);

                // Each bind replaces the listener, so a recycled row sends the element it shows
                // now; nothing happens without the fragment from the four-argument constructor.
                shareButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (fragment != null) {
                            fragment.askAboutAccess((Track) el);
                        }
                    }
                });

            } else {

                // Label rows show their date in inverted colors plus the hide/show button: ic_less
                // while statistic rows are shown and ic_more while the key_hide_stat_rows
                // preference hides them.
                if (el instanceof LabelTrackListElement) {
                    rowTrack.setVisibility(View.GONE);
                    rowLabel.setVisibility(View.VISIBLE);
                    vDate.setText(((LabelTrackListElement) getItem(position)).date);
                    vDate.setTextColor(context.getResources().getColor(R.color.index_background));
                    vDate.setBackgroundResource(R.color.tab_active_background);
                    rowLabel.setBackgroundResource(R.color.tab_active_background);
                    ImageView hideShowStatRowsButton = (ImageView) row.findViewById(R.id.hideShowStatRowsButton);
                    if (hideShowStatRowsButton != null) {
                        boolean isHideStatistic = prefs.getBoolean(
                                context.getString(R.string.key_hide_stat_rows),
                                context.getResources().getBoolean(R.bool.val_hide_stat_rows));

                        hideShowStatRowsButton.setVisibility(View.VISIBLE);
                        if (!isHideStatistic) {
                            hideShowStatRowsButton.setImageResource(R.drawable.ic_less);
                        } else {
                            hideShowStatRowsButton.setImageResource(R.drawable.ic_more);
                        }
                    }
                } else {
                    // Any element that is not a track, statistic or label element is cast to
                    // DateTrackListElement, so other types must not reach the adapter.
                    rowTrack.setVisibility(View.GONE);
                    rowLabel.setVisibility(View.VISIBLE);
                    vDate.setText(((DateTrackListElement) getItem(position)).date);
                    vDate.setTextColor(context.getResources().getColor(R.color.black));
                    vDate.setBackgroundResource(R.color.gray_bg);
                    rowLabel.setBackgroundResource(R.color.gray_bg);
                    ImageView hideShowStatRowsButton = (ImageView) row.findViewById(R.id.hideShowStatRowsButton);
                    if (hideShowStatRowsButton != null) {
                        hideShowStatRowsButton.setVisibility(View.GONE);
                    }
                }
            }
        }
    }

    @Override
    public void onClick(View view) {

    }

    /**
     * Takes effect on the next bind; the setter does not redraw the list itself.
     */
    public void setISelectedTrack(int iSelectedTrack) {
        this.iSelectedTrack = iSelectedTrack;
    }

    public void setUserIdForTrack(String userIdForTrack) {
        this.userIdForTrack = userIdForTrack;
    }

    /**
     * Removes every statistic row, remembering each under its current index, and returns where
     * position lands afterwards: position minus the statistic rows above it, clamped to 0 and the
     * last index. For [label, stat, track, track, stat, track] and position 3, one stat row lies
     * above, so 2 is returned in the four-row list.
     */
    public int hideStatElements(int position) {
        Log.d(TAG, "position:" + position);
        int diff = 0;
        TrackListElement t;
        for (int i = 0; i < getCount(); i++) {
            t = getItem(i);
            if (t instanceof TrackListStatElement) {
                statElements.put(i, t);
                if (i < position) {
                    diff++;
                }
            }
        }
        Log.d(TAG, "diff hide:" + diff);
        // Removal happens after the scan, since removing inside the index loop would shift later
        // items and record wrong keys.
        for (TrackListElement e : statElements.values()) {
            remove(e);
        }
        notifyDataSetChanged();
        int newPosition = 0;
        if (position - diff > newPosition) {
            newPosition = position - diff;
        }
        // If hiding leaves the list empty, this clamp makes the result -1.
        if (newPosition > getCount() - 1) {
            newPosition = getCount() - 1;
        }
        Log.d(TAG, "newPosition:" + newPosition);
        return newPosition;
    }

    /**
     * Reinserts the saved rows in ascending index order, so each lands back at its old index as
     * earlier ones shift the rest, then empties statElements. The result is position plus the stat
     * rows reinserted above it plus 2, capped at the last index: restoring the example above from
     * position 2 gives min(5, 2 + 1 + 2) = 5.
     */
    public int showStatElements(int position) {
        Log.d(TAG, "position:" + position);
        int diff = 0;
        for (Integer p : statElements.keySet()) {
            Log.d(TAG, "p = " + p);
            insert(statElements.get(p), p);
            if (p < position) {
                diff++;
            }
        }
        Log.d(TAG, "diff show:" + diff);
        notifyDataSetChanged();
        statElements.clear();
        int newPosition = getCount() - 1;
        if (position + diff + 2 < newPosition) {
            newPosition = position + diff + 2;
        }
        // An empty list makes getCount() - 1 negative, hence the clamp to 0.
        if (newPosition < 0) {
            newPosition = 0;
        }
        Log.d(TAG, "newposition:" + newPosition);
        return newPosition;
    }

    /**
     * Asks the server for the last-modified time of the track's web screenshot and downloads it
     * again when that is newer than the local file's time.
     */
    private class CheckLastModifiedTask extends AsyncTask<String, Void, Boolean> {

        private Track track = null;
        private long fileLastModified = 0;
        /**
         * Written on the worker thread in doInBackground and read on the UI thread in
         * onPostExecute.
         */
        private long fileServerLastModified = 0;
        private ImageView screenshot = null;
        private Context ctx;

        public CheckLastModifiedTask(Track track, long fileLastModified, ImageView screenshot, Context ctx) {
            this.track = track;
            this.fileLastModified = fileLastModified;
            this.screenshot = screenshot;
            this.ctx = ctx;
        }

        @Override
        protected Boolean doInBackground(String... urls) {

            fileServerLastModified = ServerAPI.getLastModified(track.getWebScreenshotUrl());
            Log.d(TAG, "file server last modified:" + fileServerLastModified);

            return true;
        }

        @Override
        protected void onPostExecute(Boolean result) {

            // Compares raw timestamps, so a server time of 0 or any time not newer than the file's
            // skips the download.
            if (fileServerLastModified > fileLastModified){
                new DownloadImageTask(screenshot, track, context).execute(track.getWebScreenshotUrl());
            }
        }
    }

    /**
     * Swaps the share icon to its green version while pressed and back on release or cancel;
     * returning false leaves the event unconsumed so the button's click listener still fires.
     */
    private void setTouchListener(final ImageView imageView) {
        imageView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                Log.d(TAG, "from on touch");
                switch (event.getAction()) {
                    case MotionEvent.ACTION_DOWN:
                        Log.d(TAG, "from down");
                        ImageView view = (ImageView) v;
                        view.setImageResource(R.drawable.ic_share_green);
                        view.invalidate();
                        break;
                    case MotionEvent.ACTION_UP:
                    case MotionEvent.ACTION_CANCEL:
                        view = (ImageView) v;
                        view.setImageResource(R.drawable.ic_share);
                        view.invalidate();
                        break;
                }
                return false;
            }
        });

    }

    public boolean getHideScreenshots() {
        return isHideScreenshots;
    }

    /**
     * Affects only rows bound afterwards; the stored preference is not changed here.
     */
    public void setHideScreenshots(boolean isHideScreenshots) {
        this.isHideScreenshots = isHideScreenshots;
    }
}
