/*
 * Shows the training preferences screen by placing a TrainingPrefsFragment in fragment_container,
 * and reports RESULT_OK to the caller on every finish.
 */
package com.cyrotia;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.cyrotia.fragments.TrainingPrefsFragment;

public class TrainingActivity extends CyrotiaActionBarActivity {

    private static final String TAG = "TrainingActivity";
    private TrainingPrefsFragment prefsFragment = null;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_training);

        prefsFragment = new TrainingPrefsFragment();

        // replace swaps out any fragment already in the container, tagging the new one with its
        // class name.
        getFragmentManager().beginTransaction()
                .replace(R.id.fragment_container, prefsFragment, prefsFragment.getClass().getName()).commit();
    }

    @Override
    public void finish() {

        // The result is always OK with an empty "comment" extra.
        Intent resultIntent = new Intent();
        resultIntent.putExtra("comment", "");
        setResult(Activity.RESULT_OK, resultIntent);

        super.finish();
    }
}
