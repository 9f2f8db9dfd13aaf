/*
 * Wires five toggle buttons from the given action bar view to one click handler that routes by
 * view id. For the map, list, settings and drawer buttons, a click that leaves the button checked
 * unchecks its peers and calls the matching listener method. A click that would uncheck the button
 * just checks it again. selectIndexesTab and unselectMenu drive the same handler from code, and
 * mTabCurrentSelected remembers the last tab other than the drawer.
 */
package com.cyrotia.custom;

import android.content.Context;
import android.util.Log;
import android.view.View;
import android.widget.ToggleButton;

import com.cyrotia.R;

/**
 * Keeps the map, list and settings tabs and the drawer toggle mutually exclusive. Selecting one
 * unchecks the others and notifies the listener. The indexes tab's checked state shows recording
 * (MainActivity sets it), so the other tabs leave it as it is.
 */
public class CyrotiaActionBar implements View.OnClickListener{
	private static final String TAG = "CyrotiaActionBar";
	/**
	 * Null until a tab other than the drawer has been selected, because the drawer branch never
	 * sets it.
	 */
	private ToggleButton mTabCurrentSelected;
    private CyrotiaToggleButton mTabIndexes;
    private ToggleButton mTabMap;
    private ToggleButton mTabTrackList;
    private ToggleButton mTabSettings;
    private ToggleButton mToggleDrawer;
    private AvionocusActionBarTabListener mListener;
    private Context mContext;

	public CyrotiaActionBar(Context _context, View _actionBarView, AvionocusActionBarTabListener _listener) {
		mContext = _context;
		mListener = _listener;

		mTabIndexes = (CyrotiaToggleButton) _actionBarView.findViewById(R.id.tab_indexes);
		mTabIndexes.setOnClickListener(this);

		mTabMap = (ToggleButton) _actionBarView.findViewById(R.id.tab_map);
		mTabMap.setOnClickListener(this);

		mTabTrackList = (ToggleButton) _actionBarView.findViewById(R.id.tab_list);
		mTabTrackList.setOnClickListener(this);

		mTabSettings = (ToggleButton) _actionBarView.findViewById(R.id.tab_settings);
		mTabSettings.setOnClickListener(this);

		mToggleDrawer = (ToggleButton) _actionBarView.findViewById(R.id.toggle_drawer);
		mToggleDrawer.setOnClickListener(this);
	}

	@Override
	public void onClick(View v){		
		// ToggleButton flips its checked state before this listener runs, so isChecked() here is
		// the state after a real click; calls made directly from code see the state unchanged.
		switch (v.getId()) {
        // Runs unconditionally, without testing or changing the indexes button's own checked
        // state.
        case R.id.tab_indexes:
            Log.d(TAG, "mTabIndexes.isChecked() = " + mTabIndexes.isChecked() );
            mToggleDrawer.setChecked(false);
            mTabMap.setChecked(false);
            mTabTrackList.setChecked(false);
            mTabSettings.setChecked(false);

            mListener.onIndexesTabSelected();
            mTabCurrentSelected = mTabIndexes;
            break;
		case R.id.tab_map:
            // Unchecked here means the user tapped the tab already shown; checking it again keeps
            // one tab selected and skips the listener.
            if (!mTabMap.isChecked()) {
                mTabMap.setChecked(true);
            } else {
            	mToggleDrawer.setChecked(false);
                mTabTrackList.setChecked(false);
                mTabSettings.setChecked(false);

                mListener.onMapTabSelected();
                mTabCurrentSelected = mTabMap;
            }
			break;
        case R.id.tab_list:
            if (!mTabTrackList.isChecked()) {
                mTabTrackList.setChecked(true);
            } else {
            	mToggleDrawer.setChecked(false);
                mTabMap.setChecked(false);
                mTabSettings.setChecked(false);

                mListener.onTrackListTabSelected();
                mTabCurrentSelected = mTabTrackList;
            }
            break;
		case R.id.tab_settings:
            if (!mTabSettings.isChecked()) {
                mTabSettings.setChecked(true);
			} else {
            	mToggleDrawer.setChecked(false);
                mTabMap.setChecked(false);
                mTabTrackList.setChecked(false);

                mListener.onSettingsTabSelected();
                mTabCurrentSelected = mTabSettings;
            }
			break;			
		// Opening the drawer does not update mTabCurrentSelected, so unselectMenu can go back to
		// the tab shown before it.
		case R.id.toggle_drawer:
            if (!mToggleDrawer.isChecked()) {
                mToggleDrawer.setChecked(true);
			} else {
                mTabMap.setChecked(false);
                mTabTrackList.setChecked(false);
                mTabSettings.setChecked(false);

                mListener.onToggleDrawerSelected();                
            }
			break;
		}
	}

	public void selectIndexesTab(){
		onClick(mTabIndexes);
	}


    /**
     * Replays onClick for the last tab without a real click, so its checked state is unchanged. A
     * checked tab takes its else branch, which unchecks the drawer and the other tabs and fires
     * its listener again. The drawer is unchecked afterwards even when no tab was ever selected.
     */
    public void unselectMenu() {
        if(mTabCurrentSelected != null)
            onClick(mTabCurrentSelected);

        mToggleDrawer.setChecked(false);
    }


	public static interface AvionocusActionBarTabListener {

		void onIndexesTabSelected();
		void onMapTabSelected();
		void onTrackListTabSelected();
		void onSettingsTabSelected();
		void onToggleDrawerSelected();
	}

    public CyrotiaToggleButton getIndexesTab(){
        return mTabIndexes;
    }
}
