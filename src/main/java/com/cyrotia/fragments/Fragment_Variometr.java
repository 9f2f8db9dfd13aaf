/*
 * Shows a variometer screen with four configurable value indexes, engine readouts and a column of
 * climb or sink bars drawn from a vertical speed. The view is inflated once per instance, and each
 * onCreateView passes its map view to MainActivity. The index list is built only while it is
 * empty, from a preference table with no icon indexes, so positions start at 0. The setters and
 * drawVario update the inflated widgets and skip work when the widgets or the activity are absent.
 */
package com.cyrotia.fragments;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.SharedPreferences;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.annotation.Nullable;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.cyrotia.MainActivity;
import com.cyrotia.Map;
import com.cyrotia.R;
import com.cyrotia.Utils;
import com.cyrotia.custom.CyrotiaToggleButton;
import com.cyrotia.custom.IIndexEventsListener;
import com.cyrotia.indexes.Index;

public class Fragment_Variometr extends CyrotiaFragment
{
  /**
   * Log tag used by calculateSizes and drawVario.
   */
  private final static String TAG = "Fragment_Variometr";

  private LinearLayout mFirstIndex;
  private LinearLayout mSecondIndex;
  private LinearLayout mThirdIndex;
  /**
   * The four index containers, listed in lViews in the same order as positions 0 to 3.
   */
  private LinearLayout mForthIndex;
  private LinearLayout mVarioBars;
  private RelativeLayout mVarioPanel;
  private TextView rpmValue;
  private TextView chtValue;
  private TextView egtValue;
  /**
   * Cached root view, built by initView on the first onCreateView and reused afterwards.
   */
  private View v = null;
  /**
   * Map widget from the layout; stays null if the layout has none.
   */
  private Map map;

  public static final Fragment_Variometr newInstance(int transportationIcon, String trType)
  {
    // Both parameters are ignored and no arguments are set, since onCreateView here reads none.
    return new Fragment_Variometr();
  }

  @Override
  public View onCreateView(LayoutInflater layoutInflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) 
  {
    if(v == null) {
	    initView(layoutInflater);
    }

    // Looked up on every call so the activity gets the map again each time the view is reattached.
    map = (Map)v.findViewById(R.id.mapview);
    if(map != null && getActivity() != null)
    ((MainActivity)getActivity()).setMap(map);
		
    // Once indexes exist, later calls only run setChangeable and return the cached view.
    if(indexes.size() > 0) {
      setChangeable();
      return v;
    }

    inflater = layoutInflater;
    SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getActivity());
    // Default table of four entries. Entries take the same "TYPE" or "TYPE:interval type:interval
    // value" form as on the three-row screen.
    String[] aIndexes = prefs.getString("variometr.screen.indexes.", "ALT,SPEED,VAR,VAR_SPUTNIK").split(",");

    calculateSizes();

    eListener = (IIndexEventsListener) getActivity();

    // Starts at 0 because this screen has no sport-type or access icon indexes.
    int i = 0;

    for(String sIndex : aIndexes)
    {
      String[] aUserIndexValue = sIndex.split(":");
      Utils.INFO_TYPE iType = null;
      String typeInterval = null;
      String valueInterval = null;

      if(aUserIndexValue.length == 3) {
        iType = Utils.INFO_TYPE.valueOf(aUserIndexValue[0]);
        typeInterval = aUserIndexValue[1];
        valueInterval = aUserIndexValue[2];
      }
      else 
        iType = Utils.INFO_TYPE.valueOf(sIndex);

      // No main index row on this screen (replaceIndex gets withMainIndex false here too).
      Index index = createIndex(iType, i, null, false, false, typeInterval, valueInterval);
      indexes.add(index);
      i++;
    }

    setChangeable(); 

    MainActivity activity = (MainActivity)getActivity();
    if(activity != null){
      // After the first build, only the start/stop button is synced with the activity's logging
      // state; this screen has no pause button.
      activity.changeMeasureSpeed(-1);
      mStartStopBtn.setChecked(activity.getLogging());
    }

    return v;
  }

  private void initView(LayoutInflater layoutInflater) {
    v = layoutInflater.inflate(R.layout.fragment_variometr, null, false);

    mStartStopBtnDrawable = (ImageView)v.findViewById(R.id.btn_start_stop_drawable);
    mStartStopBtnCaption = (TextView) v.findViewById(R.id.btn_start_stop_caption);
    mStartStopBtn = (CyrotiaToggleButton)v.findViewById(R.id.btn_start_stop);
    mStartStopBtn.setOnCheckedChangeListener(mStartStopListener);
    mStartStopBtn.setOnStateChangeListener(mStateListener);
    mStartStopBtn.setOnClickListener(mStartStopClickListener);

    mVarioBars = (LinearLayout)v.findViewById(R.id.vario_bars);
    mVarioPanel = (RelativeLayout)v.findViewById(R.id.vario_panel);
    mFirstIndex = (LinearLayout)v.findViewById(R.id.first_index);
    mSecondIndex = (LinearLayout)v.findViewById(R.id.second_index);
    mThirdIndex = (LinearLayout)v.findViewById(R.id.third_index);
    mForthIndex = (LinearLayout)v.findViewById(R.id.forth_index);

    // lViews is not cleared, and initView runs only while v is null, so each instance adds these
    // four once.
    lViews.add(mFirstIndex);
    lViews.add(mSecondIndex);
    lViews.add(mThirdIndex);
    lViews.add(mForthIndex);

    // Engine readouts updated by setRpmValue, setChtValue and setEgtValue.
    rpmValue = (TextView)v.findViewById(R.id.rpm_value);
    chtValue = (TextView)v.findViewById(R.id.cht_value);
    egtValue = (TextView)v.findViewById(R.id.egt_value);
	}

  /**
   * Calculate fractional, integer and units parts height of the indexes.
   */
  @SuppressLint("NewApi")
	private void calculateSizes() {
    Log.d(TAG, "firts index:"+mFirstIndex.getHeight());

    // Same truncating order as the three-row screen: height / weight sum first, then times the row
    // weight.
    int oneIndexRowHeght = MainActivity.indexesFragmentHeight / getResources().getInteger(R.integer.variometr_rows_screen_weight_sum) *
      getResources().getInteger(R.integer.variometr_rows_index_row_weight);


    // Fixed ratios of 45%, 85% and 25%, with no alignment variant on this screen.
    mIntegerPartIndexHeght = (int)(oneIndexRowHeght * 0.45);
    mFractionalPartIndexHeght = (int)(mIntegerPartIndexHeght * 0.85);
    mUnitNameHeght = (int)(mIntegerPartIndexHeght * 0.25);

    // Computed as a float ratio, so unlike the row height above no remainder is lost. For example,
    // weight 3 of 10 on 1000 px gives 300 px.
    float mainIndexHeightKft = (float)getResources().getInteger(R.integer.variometr_rows_main_index_weight) / getResources().getInteger(R.integer.variometr_rows_screen_weight_sum);
    int mainIndexRowHeght = (int)(MainActivity.indexesFragmentHeight * mainIndexHeightKft);
    int topMargin = (int)getResources().getDimension(R.dimen.main_index_top_margin);  
    BitmapFactory.Options options = new BitmapFactory.Options();
    options.inJustDecodeBounds = true;
    BitmapFactory.decodeResource(getResources(), R.drawable.btn_walking, options);
    int btnHeight = options.outHeight;
    int paddingTopBottom = (int)getResources().getDimension(R.dimen.main_index_value_top_bottom_padding) * 2;
    int paddingLeftRight = (int)(getResources().getDimension(R.dimen.main_index_left_margin) + 
      getResources().getDimension(R.dimen.main_index_right_margin));

    // Maximum main-value height after removing the top margin, the button bitmap height and the
    // vertical padding.
    mMainIndexValueMaxHeight =  mainIndexRowHeght - topMargin - btnHeight - paddingTopBottom;

    mMainIndexValueMaxWidth = MainActivity.indexesFragmentWidth - paddingLeftRight; 

  }

  @Override
  public void onDestroyView() {
      super.onDestroyView();
      // Detaches the cached view from its parent so it can be attached again on the next
      // onCreateView.
      if (v != null)
      {
          ViewGroup parentViewGroup = (ViewGroup) v.getParent();
          if (parentViewGroup != null)
          {
              parentViewGroup.removeAllViews();
          }
      }
  }

  public void setRpmValue(String text) {
    // The readout fields are null until initView runs, so an early call is ignored.
    if(rpmValue != null)
      rpmValue.setText(text);
  }

  public void setEgtValue(String text) {
    if(egtValue != null)
      egtValue.setText(text);
  }

  public void setChtValue(String text) {
    if(chtValue != null)
      chtValue.setText(text);
  }

  /**
   * Draws one bar per 0.2 of |vario|, truncated: 2.3 gives 11 bars. Positive values draw upward
   * from the middle, and negative values draw downward using the red bar layout.
   */
  public void drawVario(float vario){
    // Without an attached activity no inflater is available, so nothing is drawn.
    Activity activity = getActivity(); 
    if(activity != null) {
    	// Old bars are cleared first, so a value too large to draw below leaves the column empty.
    	mVarioBars.removeAllViews(); 
    	// The column height is split into 58 slices, less 1 px. A 580 px column gives bars 9 px
    	// high, or 10 px when sinking.
    	int barHeight = ((int) (mVarioBars.getHeight() / 58f)) - 1;
    	int size = (int) (Math.abs(vario) * 5f);
    	Log.d(TAG, "size:"+size);
    	// More than 30 bars (|vario| of 6.2 or more) draws nothing.
    	if(size > 30) {
    		return;
    	}
    	int sign = 1;
      if(vario < 0) {
        sign = -1;
        barHeight++;
      }

      for(int i = 0; i < size; i++) {
      	
        LinearLayout bar = (LinearLayout)activity.getLayoutInflater().inflate(R.layout.bar_view, null);
        // The vertical container already stacks the bars, bar i starting i bar heights down. An
        // offset of 2i + 1 bar heights plus i px then puts its top i + 1 bar heights plus i px
        // above the middle, so the bars stand 1 px apart.
        int margin = i == 0 ? barHeight : ((i * 2 * barHeight) + barHeight + i);
        if(vario < 0) {
          // Downward bars keep their stacked place plus i px: bars 1 px apart below the middle.
          margin = i;
          bar = (LinearLayout)activity.getLayoutInflater().inflate(R.layout.bar_view_red, null);
        }

        // For a 580 px column rising, bar 0 gets margin 9 and y 281, and bar 1 gets margin 28 and
        // y 262. Sinking bars get y 290 + i.
        bar.setY(mVarioBars.getHeight() / 2 - (margin * sign));
        // Each bar spans the panel width less 20 px, at the bar height computed above.
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(mVarioPanel.getWidth() - 20, barHeight);
        mVarioBars.addView(bar, params);
      }
    }
  }
}
