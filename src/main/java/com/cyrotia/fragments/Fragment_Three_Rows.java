/*
 * Builds the default three-row screen of index values under a sport-type icon and an access icon,
 * with start/pause/stop buttons below. onCreateView keeps one inflated view per instance and
 * re-inflates it only when the alignment preference changes. It rebuilds the index list from a
 * per-sport preference table and syncs the buttons with MainActivity's logging state.
 * calculateSizes turns the fragment height in MainActivity into pixel sizes for the index text,
 * and onDestroyView detaches the cached view so it can be attached again. The row fields, prefs
 * and v are filled by initView and onCreateView and read by the later steps.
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

/**
 Class Fragment_Three_Rows - "Main"(default) interface to display index values. 
 */
public class Fragment_Three_Rows extends CyrotiaFragment
{
  /**
   * Log tag for the size values written by calculateSizes.
   */
  private final static String TAG = "Fragment_Three_Rows";

  /**
   * Row containers from the inflated layout; initView sets them and lists them in lViews.
   */
  private LinearLayout mFirstIndexRow;
  private LinearLayout mSecondIndexRow;
  private LinearLayout mThirdIndexRow;
  /**
   * Default shared preferences, read again at the start of each onCreateView.
   */
  private SharedPreferences prefs;
  private String sportType;
  /**
   * Cached root view, kept across onCreateView calls so the rows and buttons survive view
   * recreation.
   */
  private View v;

  /**
   * Create new instance of fragment class.
   * @param transportationIcon - transportation icon.
   * @param trType - transportation type.
   */
  public static final Fragment_Three_Rows newInstance(int transportationIcon, String trType)
  {
    // The icon and type travel in the arguments bundle because onCreateView reads them back under
    // these same two keys.
    Fragment_Three_Rows f = new Fragment_Three_Rows();
    Bundle bdl = new Bundle(2);
    bdl.putInt("transportation.icon", transportationIcon);
    bdl.putString("transportation.type", trType);
    f.setArguments(bdl);

    return f; 
  }

  @Override
  public View onCreateView(LayoutInflater layoutInflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) 
  {
    // The alignment choice is compared with the stored alignParametersType to decide whether the
    // view must be rebuilt.
    prefs = PreferenceManager.getDefaultSharedPreferences(getActivity()); 
    String type = prefs.getString(getActivity().getString(R.string.key_parameters_align), getActivity().getString(R.string.val_parameters_align));

    // A first call, or a changed alignment, needs a fresh inflation, since sizes in calculateSizes
    // depend on the alignment.
    if(v == null || !type.equals(alignParametersType)) {
      initView(layoutInflater);
    }

    // With indexes already built and the alignment unchanged, the cached view is reused and only
    // setChangeable runs. Otherwise the new alignment is stored before the rebuild, and
    // calculateSizes reads it.
    if(indexes.size() > 0 && type.equals(alignParametersType)) {
      setChangeable();
      return v;
    } else {
      alignParametersType = type;
    }
    
    inflater = layoutInflater;
    transportationIcon = getArguments().getInt("transportation.icon");
    String sportType = getArguments().getString("transportation.type");
    eListener = (IIndexEventsListener) getActivity();

    calculateSizes();

    // Comma-separated index table stored per sport type, so each sport keeps its own layout. The
    // default gives five value indexes.
    String table = prefs.getString("main.screen.indexes." + sportType, "SPEED,DISTANCE,SP_AVG,TRACK_TIME,TIME");
    // Each entry is either a plain Utils.INFO_TYPE name or three colon-separated parts: type,
    // interval type and interval value.
    String[] aIndexes = table.split(",");

      // The list is cleared first so a rebuild after an alignment change does not add indexes
      // twice.
      indexes.clear();
      //transportation icons
      IndexSportType indexSportType = (IndexSportType)createIndex(null, 0, null, false, null, null);
      // Position 0 holds the sport-type icon, built from the arguments read above.
      indexSportType.setSportType(transportationIcon, sportType);
      indexes.add(indexSportType);
      //access info
      indexAccess = (IndexAccess)createIndex(null, 1, null, false, null, null);
      // The track access setting, "access_public" when unset, becomes the icon shown at position
      // 1.
      int access = Utils.getAccessByKey(prefs.getString("track.access", "access_public"));
      indexAccess.setAccessIcon(access);
      indexes.add(indexAccess);
    // Value indexes start at position 2 because positions 0 and 1 hold the two icon indexes. With
    // the default table the positions run from 2 to 6.
    int i = 2;
    for(String sIndex : aIndexes)
    {
      String[] aUserIndexValue = sIndex.split(":");
      Utils.INFO_TYPE iType = null;
      String typeInterval = null;
      String valueInterval = null;

      // Any entry that does not split into exactly three parts is looked up whole. valueOf throws
      // IllegalArgumentException for a name that is not in the enum.
      if(aUserIndexValue.length == 3) {
        iType = Utils.INFO_TYPE.valueOf(aUserIndexValue[0]);
        typeInterval = aUserIndexValue[1];
        valueInterval = aUserIndexValue[2];
      }
      else 
        iType = Utils.INFO_TYPE.valueOf(sIndex);

      Index index = createIndex(iType, i, null, false, typeInterval, valueInterval);
      indexes.add(index);
      i++;
    }

    setChangeable();

    // After a rebuild, both toggle buttons take their state from the activity. Start/stop follows
    // whether logging runs, and start/pause shows the manual-pause state while it stays checked.
    MainActivity activity = (MainActivity)getActivity();
    if(activity != null){
      activity.changeMeasureSpeed(-1);
      
      mStartStopBtn.setChecked(activity.getLogging());

      mStartPauseBtn.setPaused(activity.isManualPaused());
      mStartPauseBtn.setChecked(true);
    }

    return v;
  }

  private void initView(LayoutInflater layoutInflater) {

    // Both flags decide below which button layout goes into the button row.
    Boolean isManualPaused = prefs.getBoolean("logger.manual.paused", false);
    boolean pauseVisibility = prefs.getBoolean("pause.button.visibility", true);

    // Inflated with no parent; the fragment attaches it by returning it from onCreateView.
    v = layoutInflater.inflate(R.layout.fragment_three_rows, null, false);

    mFirstIndexRow = (LinearLayout)v.findViewById(R.id.first_index_row);
    mMainIndexRow = (LinearLayout)v.findViewById(R.id.main_index);
    mSecondIndexRow = (LinearLayout)v.findViewById(R.id.second_index_row);
    mThirdIndexRow = (LinearLayout)v.findViewById(R.id.third_index_row);
    btnRow = (LinearLayout)v.findViewById(R.id.btn_row);


    // Both button layouts are inflated and wired even though only one is added, so either can be
    // shown later without inflating again.
    twoButtonView = layoutInflater.inflate(R.layout.start_pause_stop_btn, null);

    mStartPauseBtnDrawable = (ImageView)twoButtonView.findViewById(R.id.btn_start_pause_drawable);
    mStartPauseBtnCaption = (TextView) twoButtonView.findViewById(R.id.btn_start_pause_caption);
    mStartPauseBtn = (CyrotiaToggleButton)twoButtonView.findViewById(R.id.btn_start_pause);
    mStartPauseBtn.setOnCheckedChangeListener(mStartPauseListener);
    mStartPauseBtn.setOnStateChangeListener(mStartPauseStateListener);
    mStartPauseBtn.setOnClickListener(mStartPauseClickListener);

    mStopBtn = (Button)twoButtonView.findViewById(R.id.btn_stop);
    mStopBtn.setOnClickListener(mStopClickListener);

    oneButtonView = layoutInflater.inflate(R.layout.start_stop_btn, null);
    mStartStopBtnDrawable = (ImageView)oneButtonView.findViewById(R.id.btn_start_stop_drawable);
    mStartStopBtnCaption = (TextView) oneButtonView.findViewById(R.id.btn_start_stop_caption);
    mStartStopBtn = (CyrotiaToggleButton)oneButtonView.findViewById(R.id.btn_start_stop);
    mStartStopBtn.setOnCheckedChangeListener(mStartStopListener);
    mStartStopBtn.setOnStateChangeListener(mStateListener);
    mStartStopBtn.setOnClickListener(mStartStopClickListener);

    MainActivity activity = (MainActivity)getActivity();
    // The two-button layout (start/pause plus stop) is shown only when a session is paused or
    // logging and the pause button is enabled. Otherwise the single start/stop button is shown.
    if((isManualPaused || activity.getLogging()) && pauseVisibility) {
      btnRow.addView(twoButtonView);
    } 
    else btnRow.addView(oneButtonView);

    // View.setZ exists from API 21. Raising the button containers draws them above views that
    // overlap them.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
    LinearLayout startStopLl = (LinearLayout) oneButtonView.findViewById(R.id.btn_start_stop_ll);
    startStopLl.setZ(1000);

    LinearLayout startPauseLl = (LinearLayout) twoButtonView.findViewById(R.id.btn_start_pause_ll);
    startPauseLl.setZ(1000);

    LinearLayout stopLl = (LinearLayout) twoButtonView.findViewById(R.id.btn_stop_ll);
    stopLl.setZ(1000);
    }

    // Seven entries. The first, second and third rows each appear twice and the main row once, the
    // same count as the seven indexes the default table yields with the two icon indexes.
    lViews.clear();
    lViews.add(mFirstIndexRow);
    lViews.add(mFirstIndexRow);
    lViews.add(mMainIndexRow);
    lViews.add(mSecondIndexRow);
    lViews.add(mSecondIndexRow);
    lViews.add(mThirdIndexRow);
    lViews.add(mThirdIndexRow);
  } 

  /**
   * Calculate fractional, integer and units parts height of the indexes.
   */
  @SuppressLint("NewApi")
	private void calculateSizes() {

    // Sizes rest on MainActivity.indexesFragmentHeight, which must already be set when this runs.
    Log.d(TAG, "MainActivity.indexesFragmentHeight = " + MainActivity.indexesFragmentHeight);
    // Integer division happens before the multiply, so the remainder is dropped. For example,
    // height 1000, weight sum 7 and row weight 2 give 1000 / 7 = 142, then 284.
    int oneIndexRowHeght = MainActivity.indexesFragmentHeight / getResources().getInteger(R.integer.three_rows_screen_weight_sum) *
      getResources().getInteger(R.integer.three_rows_index_row_weight);

    Log.d(TAG, "oneIndexRowHeght = " + oneIndexRowHeght);


    // Integer-part text is 45% of the row height, and fractional text 85% of that. Centred
    // alignment uses 50% and 80% instead.
    float iPart = 0.45f;
    float fPart = 0.85f;
    if(alignParametersType.equals("center")) {
      iPart = 0.5f;
      fPart = 0.8f;
    }

    // With a 284 px row and default alignment: integer 127, fractional 107 and unit name 31, each
    // truncated by the int cast.
    mIntegerPartIndexHeght = (int)(oneIndexRowHeght * iPart);
    mFractionalPartIndexHeght = (int)(mIntegerPartIndexHeght * fPart);
    mUnitNameHeght = (int)(mIntegerPartIndexHeght * 0.25);

    //Calculate max main index cyfer pixels size
    int mainIndexRowHeght = (int)((MainActivity.indexesFragmentHeight / getResources().getInteger(R.integer.three_rows_screen_weight_sum))
      * getResources().getInteger(R.integer.three_rows_main_index_weight) * 1.45f);
    // The main value's maximum height is its scaled row height minus the top margin, the button
    // bitmap height and padding on both sides.
    int topMargin = (int)getResources().getDimension(R.dimen.main_index_top_margin);  
    BitmapFactory.Options options = new BitmapFactory.Options();
    // Only the bitmap bounds are decoded, so outHeight is filled without loading pixels.
    options.inJustDecodeBounds = true;
    BitmapFactory.decodeResource(getResources(), R.drawable.btn_walking, options);
    int btnHeight = options.outHeight;
    int paddingTopBottom = (int)getResources().getDimension(R.dimen.main_index_value_top_bottom_padding) * 2;
    int paddingLeftRight = (int)(getResources().getDimension(R.dimen.main_index_left_margin) + 
      getResources().getDimension(R.dimen.main_index_right_margin));

    mMainIndexValueMaxHeight =  mainIndexRowHeght - topMargin - btnHeight - paddingTopBottom;

    // Width limit is the fragment width minus the left and right margins of the main index.
    mMainIndexValueMaxWidth = MainActivity.indexesFragmentWidth - paddingLeftRight;
  }

  @Override
  public void onDestroyView() {
      super.onDestroyView();
      // A View cannot have two parents, so the cached v is detached here to let the next
      // onCreateView return it again. removeAllViews clears every child of that parent, not only
      // v.
      if (v != null)
      {
          ViewGroup parentViewGroup = (ViewGroup) v.getParent();
          if (parentViewGroup != null)
          {
              parentViewGroup.removeAllViews();
          }
      }
  }
}
