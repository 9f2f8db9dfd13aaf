/*
 * Builds a screen of measurement indexes laid out as a first row, a main index row and three more
 * rows, with start/pause/stop buttons below. onCreateView reads the alignment preference and calls
 * initView to inflate the layout when needed. It then rebuilds the index list: sport type at
 * position 0, access at position 1, and entries parsed from a per-sport comma-separated preference
 * from position 2 on. calculateSizes derives text heights from MainActivity.indexesFragmentHeight
 * and the layout weight resources before the indexes are created. The inflated view is cached
 * across onCreateView calls and detached from its parent in onDestroyView.
 */
package com.cyrotia.fragments;

import android.annotation.SuppressLint;
import android.content.SharedPreferences;
import android.graphics.BitmapFactory;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.annotation.Nullable;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.cyrotia.MainActivity;
import com.cyrotia.R;
import com.cyrotia.Utils;
import com.cyrotia.custom.CyrotiaToggleButton;
import com.cyrotia.custom.IIndexEventsListener;
import com.cyrotia.indexes.Index;
import com.cyrotia.indexes.IndexAccess;
import com.cyrotia.indexes.IndexSportType;

public class Fragment_Four_Rows extends CyrotiaFragment {

    @SuppressWarnings("unused")
    private static final String  TAG = "Fragment_Four_Rows";
    private LinearLayout         mFirstIndexRow;
    private LinearLayout         mSecondIndexRow;
    private LinearLayout         mThirdIndexRow;
    private LinearLayout         mFourIndexRow;
    /**
     * Cached root view; it is reused while non-null and the alignment preference is unchanged.
     */
    private View                 v = null;
    private SharedPreferences    prefs;

    /**
     * Stores the icon and sport type under the argument keys that onCreateView reads back.
     */
    public static final Fragment_Four_Rows newInstance(int transportationIcon,
            String trType) {
        Fragment_Four_Rows f = new Fragment_Four_Rows();
        Bundle bdl = new Bundle(2);
        bdl.putInt("transportation.icon", transportationIcon);
        bdl.putString("transportation.type", trType);
        f.setArguments(bdl);
        return f;
    }

    @Override
    public View onCreateView(LayoutInflater _inflater,
            @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        prefs = PreferenceManager.getDefaultSharedPreferences(getActivity());
        String type = prefs.getString(getActivity().getString(R.string.key_parameters_align), getActivity().getString(R.string.val_parameters_align));
        // alignParametersType still holds the previous alignment here, because it is only updated
        // further down, so a changed preference forces a fresh layout.
        if((v==null) || (!type.equals(alignParametersType))){
            initView(_inflater);
        }
        // When indexes already exist and the alignment is unchanged, the existing index list is
        // kept and only changeability is refreshed; the preference string is not parsed again.
        if((indexes.size()>0) && (type.equals(alignParametersType))){
            setChangeable();
            return v;
        }else
            alignParametersType = type;
        inflater = _inflater;
        transportationIcon = getArguments().getInt("transportation.icon");
        String sportType = getArguments().getString("transportation.type");
        // Default index list, used when no per-sport preference is saved: "run" puts PACE in place
        // of SPEED, "snowboard" and the AIR category get their own lists, and every other sport
        // keeps this one.
        String defTable = "SPEED,DISTANCE,SP_AVG,CAL,NONE,TRACK_TIME,TIME";
        Utils.SPORT_TYPE_CATEGORY sportCategory = Utils.getSportTypeCategory(sportType, getActivity());
        if (sportType!=null && sportType.equals("run")){
            defTable = "PACE,DISTANCE,SP_AVG,CAL,NONE,TRACK_TIME,TIME";
        }else if (sportType!=null && sportType.equals("snowboard")){
            defTable = "SPEED,DISTANCE,SP_MAX,ALT,ALT_REL,TRACK_TIME,TIME";
        }else if (sportCategory == Utils.SPORT_TYPE_CATEGORY.AIR){
            defTable = "SPEED,VAR,HEADING,ALT_REL,ALT,DISTANCE,TRACK_TIME";
        }
        // The key is per sport, e.g. "main.screen.indexes.run"; a null sportType produces a key
        // ending in "null".
        String table = prefs.getString("main.screen.indexes." + sportType, defTable);
        String[] aIndexes = table.split(",");

        String[] aUserIndexValue;
        // Counting starts at 2 because positions 0 and 1 are taken by the sport-type and access
        // indexes.
        int i=2;
        String typeInterval;
		String valueInterval;
        calculateSizes();
        // This cast throws ClassCastException unless the hosting activity implements
        // IIndexEventsListener.
        eListener = (IIndexEventsListener)getActivity();
        indexes.clear();
        IndexSportType indexSportType = (IndexSportType) createIndex(null, 0, null, false, null, null);
        indexSportType.setSportType(transportationIcon, sportType);
    	indexes.add(indexSportType);
    	indexAccess = (IndexAccess) createIndex(null, 1, null, false, null, null);
        // With no saved access setting, "access_public" is passed to Utils.getAccessByKey.
        int access = Utils.getAccessByKey(prefs.getString("track.access", "access_public"));
        indexAccess.setAccessIcon(access);
    	indexes.add(indexAccess);
        Utils.INFO_TYPE iType;
    	for (String sIndex : aIndexes) {
    		typeInterval = null;
    		valueInterval = null;
			// An entry is either a bare INFO_TYPE name or "TYPE:intervalType:intervalValue". Any
			// other colon count falls through to valueOf on the whole string, which throws
			// IllegalArgumentException, as does an unknown name.
			aUserIndexValue = sIndex.split(":");
			if (aUserIndexValue != null && aUserIndexValue.length == 3) {
				iType = Utils.INFO_TYPE.valueOf(aUserIndexValue[0]);
				typeInterval = aUserIndexValue[1];
				valueInterval = aUserIndexValue[2];
			} else {
				iType = Utils.INFO_TYPE.valueOf(sIndex);
			}
    		Index index = createIndex(iType, i, null, false, typeInterval, valueInterval);
    		indexes.add(index);
    		i++;
    	}
        setChangeable();
        // Brings the buttons in line with the activity's current logging and manual-pause state
        // after the indexes are built.
        MainActivity activity = (MainActivity) getActivity();
        if (activity != null){
        	activity.changeMeasureSpeed(-1);
            mStartStopBtn.setChecked(activity.getLogging());
            mStartPauseBtn.setPaused(activity.isManualPaused());
            mStartPauseBtn.setChecked(true);
        }
        return v;
    }

    private void initView(LayoutInflater _inflater) {
        Boolean isManualPaused = prefs.getBoolean("logger.manual.paused", false);
        boolean pauseVisibility = prefs.getBoolean("pause.button.visibility", true);
        // Both button layouts are inflated below, so either one can later be placed in btnRow.
        v = _inflater.inflate(R.layout.fragment_four_rows, null, false);
        mFirstIndexRow = (LinearLayout) v.findViewById(R.id.first_index_row);
        mMainIndexRow = (LinearLayout) v.findViewById(R.id.main_index);
        mSecondIndexRow = (LinearLayout) v.findViewById(R.id.second_index_row);
        mThirdIndexRow = (LinearLayout) v.findViewById(R.id.third_index_row);
        mFourIndexRow = (LinearLayout) v.findViewById(R.id.fours_index_row);
        btnRow = (LinearLayout) v.findViewById(R.id.btn_row);
        // Two button: Start/Pause & Stop
        twoButtonView = _inflater.inflate(R.layout.start_pause_stop_btn, null);
        mStartPauseBtnDrawable = (ImageView) twoButtonView.findViewById(R.id.btn_start_pause_drawable);
        mStartPauseBtnCaption = (TextView) twoButtonView.findViewById(R.id.btn_start_pause_caption);
        mStartPauseBtn = (CyrotiaToggleButton) twoButtonView.findViewById(R.id.btn_start_pause);
        mStartPauseBtn.setOnCheckedChangeListener(mStartPauseListener);
        mStartPauseBtn.setOnStateChangeListener(mStartPauseStateListener);
        mStartPauseBtn.setOnClickListener(mStartPauseClickListener);
        mStopBtn = (Button) twoButtonView.findViewById(R.id.btn_stop);
        mStopBtn.setOnClickListener(mStopClickListener);
        // One button: Start/Stop
        oneButtonView = _inflater.inflate(R.layout.start_stop_btn, null);
        mStartStopBtnDrawable = (ImageView) oneButtonView.findViewById(R.id.btn_start_stop_drawable);
        mStartStopBtnCaption = (TextView) oneButtonView.findViewById(R.id.btn_start_stop_caption);
        mStartStopBtn = (CyrotiaToggleButton) oneButtonView.findViewById(R.id.btn_start_stop);
        mStartStopBtn.setOnCheckedChangeListener(mStartStopListener);
        mStartStopBtn.setOnStateChangeListener(mStateListener);
        mStartStopBtn.setOnClickListener(mStartStopClickListener);
        // The Start/Pause and Stop pair is shown only when logging is active or manually paused
        // and the pause button is enabled; otherwise the single Start/Stop button is shown.
        MainActivity activity = (MainActivity) getActivity();
        // Depending on the pause
        if ((isManualPaused || activity.getLogging()) && pauseVisibility) 
        	btnRow.addView(twoButtonView);
        else
        	btnRow.addView(oneButtonView);
        // setZ exists only from API 21, so older devices skip raising the button containers above
        // the sibling views.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            LinearLayout startStopLl = (LinearLayout) oneButtonView.findViewById(R.id.btn_start_stop_ll);
            startStopLl.setZ(1000f);
            LinearLayout startPauseLl = (LinearLayout) twoButtonView.findViewById(R.id.btn_start_pause_ll);
            startPauseLl.setZ(1000f);
            LinearLayout stopLl = (LinearLayout) twoButtonView.findViewById(R.id.btn_stop_ll);
            stopLl.setZ(1000f);
        }
    	// List position n gives the row for slot n: 0–1 first row, 2 main row, 3–4 second, 5–6
    	// third, 7–8 fourth. The seven-entry default tables therefore fill positions 2 to 8.
    	lViews.clear();
        lViews.add(mFirstIndexRow);
        lViews.add(mFirstIndexRow);
        lViews.add(mMainIndexRow);
        lViews.add(mSecondIndexRow);
        lViews.add(mSecondIndexRow);
        lViews.add(mThirdIndexRow);
        lViews.add(mThirdIndexRow);
        lViews.add(mFourIndexRow);
        lViews.add(mFourIndexRow);
    }

    @SuppressLint("NewApi")
    private void calculateSizes() {
        Log.d(TAG, "MainActivity.indexesFragmentHeight = " + MainActivity.indexesFragmentHeight);
        // The division truncates before the multiply. For example, height 1005, weight sum 10 and
        // row weight 2 give 100 * 2 = 200.
        int oneIndexRowHeght = MainActivity.indexesFragmentHeight / getResources().getInteger(R.integer.four_rows_screen_weight_sum)* getResources().getInteger(R.integer.four_rows_index_row_weight);
        Log.d(TAG, "oneIndexRowHeght = " +oneIndexRowHeght);
        // Shares of the row height for the integer digits and, relative to those, for the
        // fractional digits. With a 200 px row this gives 90, 76 and a 22 px unit label; "center"
        // gives 120, 108 and 30.
        float iPart = 0.45f;
        float fPart = 0.85f; 
        if (alignParametersType.equals("center")){
        	iPart = 0.60f;
        	fPart = 0.90f;
        }
        mIntegerPartIndexHeght = (int) (oneIndexRowHeght*iPart);
        mFractionalPartIndexHeght = (int) (mIntegerPartIndexHeght*fPart);
        mUnitNameHeght = (int) (mIntegerPartIndexHeght*0.25);


        // Float division here, unlike the integer row calculation above, keeps the main row's
        // share from truncating to zero; the result is then scaled by 1.35.
        float mainIndexHeightKft = (float)getResources().getInteger(R.integer.four_rows_main_index_weight) / getResources().getInteger(R.integer.four_rows_screen_weight_sum);
        int mainIndexRowHeght = (int) (mainIndexHeightKft * MainActivity.indexesFragmentHeight * 1.35f);
        int topMargin = (int) getResources().getDimension(R.dimen.main_index_top_margin); 
		BitmapFactory.Options options = new BitmapFactory.Options();
	    // inJustDecodeBounds fills only the size fields, so the button image's height is read
	    // without allocating a bitmap.
	    options.inJustDecodeBounds = true;
	    BitmapFactory.decodeResource(getResources(), R.drawable.btn_walking, options);
	    int btnHeight = options.outHeight;
	    // The padding is truncated to int before doubling, to cover both the top and the bottom.
	    int paddingTopBottom = (int) getResources().getDimension(R.dimen.main_index_value_top_bottom_padding) *2;
	    int paddingLeftRight = (int) (getResources().getDimension(R.dimen.main_index_left_margin)+getResources().getDimension(R.dimen.main_index_right_margin));
        // The main value gets what remains of the main row after the top margin, the button image
        // height and the vertical padding.
        mMainIndexValueMaxHeight = mainIndexRowHeght - topMargin - btnHeight - paddingTopBottom;
        mMainIndexValueMaxWidth = MainActivity.indexesFragmentWidth - paddingLeftRight;
    }
    @Override
    public void onDestroyView() {
    	super.onDestroyView();
        // The cached view may still be attached to the previous container; returning a view that
        // already has a parent from onCreateView throws IllegalStateException. removeAllViews
        // clears every child of that parent, not only v.
        if (v != null) {
          ViewGroup parentViewGroup = (ViewGroup) v.getParent();
          if (parentViewGroup != null) {
            parentViewGroup.removeAllViews();
          }
        }
    }
}
