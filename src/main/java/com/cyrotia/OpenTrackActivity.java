/*
 * Handles an incoming link by taking the text after its last "track" as the track id and opening
 * StatisticActivity for that id in a fresh task. It then finishes, so this activity never shows a
 * screen.
 */
package com.cyrotia;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

public class OpenTrackActivity extends Activity {

    private static final String TAG = "OpenTrackActivity";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        final Intent i = getIntent();
        String link = i.getDataString();
        Log.d(TAG, "link:" + link);
        // If "track" does not occur in the link, lastIndexOf gives -1 and the substring below
        // starts at index 4.
        int indexTrack = link.lastIndexOf("track");
        // The 5 is the length of "track". The id is everything after its last occurrence, minus
        // one trailing slash.
        String trackId = link.substring(indexTrack + 5);
        // For example, a link ending in "track123/" gives "123/" and then "123".
        if (trackId.endsWith("/")) {
            trackId = trackId.substring(0, trackId.length() - 1);
        }
        Log.d(TAG, "trackId:" + trackId);

        Intent intent = new Intent(this, StatisticActivity.class);
        intent.putExtra("track.id.key", trackId);
        intent.putExtra("user.id.for.tracks", "1");
        intent.putExtra("track.open.from.external", true);
        // CLEAR_TASK together with NEW_TASK empties the target task first, so StatisticActivity
        // becomes its root and Back does not return to earlier screens.
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP
                        | Intent.FLAG_ACTIVITY_CLEAR_TASK
                        | Intent.FLAG_ACTIVITY_NEW_TASK
        );
        startActivity(intent);
        finish();
        super.onCreate(savedInstanceState);
    }

}
