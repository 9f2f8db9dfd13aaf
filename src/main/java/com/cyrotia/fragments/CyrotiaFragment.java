/*
 * Provides the shared base for screen fragments that show a grid of index widgets under start,
 * pause and stop buttons. replaceIndex saves the chosen index type into the default
 * SharedPreferences as a comma-separated list and hands every saved screen string to MainActivity.
 * It then calls createIndex, which picks a widget class by the type's category and slot position,
 * swaps the widget's view into its row and updates indexes. createIndex reads inflater, lViews,
 * mMainIndexRow and the size fields, none of which this class assigns, so they must be set before
 * it runs. The four button listeners only update captions, icons and colours through changeState
 * and changeStateStartPauseBtn.
 */
package com.cyrotia.fragments;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.cyrotia.MainActivity;
import com.cyrotia.R;
import com.cyrotia.Utils;
import com.cyrotia.custom.CyrotiaToggleButton;
import com.cyrotia.custom.IIndexEventsListener;
import com.cyrotia.custom.Indent;
import com.cyrotia.indexes.Index;
import com.cyrotia.indexes.IndexAccess;
import com.cyrotia.indexes.IndexAddNew;
import com.cyrotia.indexes.IndexFloat;
import com.cyrotia.indexes.IndexFloatForMap;
import com.cyrotia.indexes.IndexInt;
import com.cyrotia.indexes.IndexIntForMap;
import com.cyrotia.indexes.IndexMainFloat;
import com.cyrotia.indexes.IndexMainInt;
import com.cyrotia.indexes.IndexMainTime;
import com.cyrotia.indexes.IndexSportType;
import com.cyrotia.indexes.IndexTime;
import com.cyrotia.indexes.IndexTimeForMap;

import java.util.ArrayList;

public abstract class CyrotiaFragment extends Fragment {

    private static final String TAG = "CyrotiaFragment";
    protected static final String TRANSPORTATION_TYPE = "transportation.type";
    protected static final String TRANSPORTATION_ICON = "transportation.icon";
    protected IIndexEventsListener eListener;
    protected int transportationIcon = 0;
    protected LinearLayout btnRow = null;
    /**
     * One row container per slot position, read by createIndex with lViews.get(position); on
     * screens with a main index, position 2 goes to mMainIndexRow instead.
     */
    protected ArrayList<ViewGroup> lViews = new ArrayList<ViewGroup>();
    /**
     * createIndex gives lIndent to position 0 and odd regular positions, and rIndent to position 1
     * and even regular positions; mIndent is for the main index, and varioIndent for every slot
     * when there is no main index.
     */
    protected Indent lIndent = new Indent(0, 0, 3, 5);
    protected Indent rIndent = new Indent(3, 0, 0, 5);
    protected Indent mIndent = new Indent(0, 0, 0, 5);
    protected Indent nIndent = new Indent(0, 0, 0, 0);
    protected Indent varioIndent = new Indent(2, 0, 0, 2);
    // main index
    protected LinearLayout mMainIndexRow;
    /**
     * Bounds for the main index value: IndexMainTime gets both, and IndexMainFloat and
     * IndexMainInt derive their smaller parts from the height.
     */
    protected int mMainIndexValueMaxHeight;
    protected int mMainIndexValueMaxWidth;
    /**
     * Used only by IndexTimeForMap in the two-column layout.
     */
    protected int mainIndexHeght;
    protected int mainIndexWidth;
    // regular index
    protected int mIntegerPartIndexHeght;
    protected int mFractionalPartIndexHeght;
    protected int mUnitNameHeght;
    // btns
    protected LayoutInflater inflater;
    protected CyrotiaToggleButton mStartStopBtn;
    protected TextView mStartStopBtnCaption;
    protected ImageView mStartStopBtnDrawable;
    protected CyrotiaToggleButton mStartPauseBtn;
    protected TextView mStartPauseBtnCaption;
    protected ImageView mStartPauseBtnDrawable;
    protected Button mStopBtn;
    protected View.OnClickListener mStartStopClickListener;
    protected View.OnClickListener mStartPauseClickListener;
    protected View.OnClickListener mStopClickListener;
    protected View twoButtonView;
    protected View oneButtonView;
    private Index mainIndex = null;
    protected IndexAccess indexAccess = null;
    protected String alignParametersType = "left";
    protected ArrayList<Index> indexes = new ArrayList<Index>();
    /**
     * Reads the pause state from the button itself, not from the event, and passes it to
     * changeState with the new checked state.
     */
    protected CompoundButton.OnCheckedChangeListener mStartStopListener = new CompoundButton.OnCheckedChangeListener() {
        @Override
        public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
            changeState(mStartStopBtn.isPaused(), isChecked);
        }
    };
    /**
     * Ignores isChecked; only the button's pause state decides what the start/pause button shows.
     */
    protected CompoundButton.OnCheckedChangeListener mStartPauseListener = new CompoundButton.OnCheckedChangeListener() {
        @Override
        public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
            CyrotiaToggleButton btn = (CyrotiaToggleButton) compoundButton;
            changeStateStartPauseBtn(btn.isPaused());
        }
    };
    protected CyrotiaToggleButton.OnStateChangeListener mStartPauseStateListener = new CyrotiaToggleButton.OnStateChangeListener() {
        @Override
        public void onStateChanged(CompoundButton compoundButton, boolean isPaused, boolean isChecked) {
            CyrotiaToggleButton btn = (CyrotiaToggleButton) compoundButton;
            changeStateStartPauseBtn(btn.isPaused());
        }
    };
    /**
     * Unlike the start/pause listeners, it uses the pause flag carried by the event.
     */
    protected CyrotiaToggleButton.OnStateChangeListener mStateListener = new CyrotiaToggleButton.OnStateChangeListener() {
        @Override
        public void onStateChanged(CompoundButton compoundButton, boolean isPaused, boolean isChecked) {
            changeState(isPaused, isChecked);
        }
    };

    /**
     * Returns the list field itself, so callers see the replacements createIndex makes.
     */
    public ArrayList<Index> getIndexes() {
        return indexes;
    }

    public CyrotiaToggleButton getStartStopBtn() {
        return mStartStopBtn;
    }

    public Index getMainIndex() {
        return mainIndex;
    }

    public IndexAccess getAccessIndex() {
        return indexAccess;
    }

    /**
     * Checked and paused shows "pause", checked and running shows "stop", and unchecked shows
     * "start" whatever isPaused is. The caption always changes, but the icon only changes while
     * the fragment is attached, because getResources needs an attached fragment.
     */
    private void changeState(boolean isPaused, boolean isChecked) {
        if (isChecked) {
            if (isPaused) {
                mStartStopBtnCaption.setText(R.string.pause);
                if (isAdded()) {
                    mStartStopBtnDrawable.setImageDrawable(getResources().getDrawable(R.drawable.ic_pause));
                }
            } else {
                mStartStopBtnCaption.setText(R.string.stop);
                if (isAdded()) {
                    mStartStopBtnDrawable.setImageDrawable(getResources().getDrawable(R.drawable.ic_stop));
                }
            }
        } else {
            mStartStopBtnCaption.setText(R.string.start);
            if (isAdded()) {
                mStartStopBtnDrawable.setImageDrawable(getResources().getDrawable(R.drawable.ic_start));
            }
        }
    }

    /**
     * Running shows the "pause" caption with the pause_checked colour; paused shows "start" with
     * start_stop_unchecked. Colour and icon change only while the fragment is attached.
     */
    private void changeStateStartPauseBtn(boolean isPaused) {
        if (!isPaused) {
            mStartPauseBtnCaption.setText(R.string.pause);
            if (isAdded()) {
                mStartPauseBtn.setBackgroundColor(getResources().getColor(R.color.pause_checked));
                mStartPauseBtnDrawable.setImageDrawable(getResources().getDrawable(R.drawable.ic_pause));
            }
        } else {
            mStartPauseBtnCaption.setText(R.string.start);
            if (isAdded()) {
                mStartPauseBtn.setBackgroundColor(getResources().getColor(R.color.start_stop_unchecked));
                mStartPauseBtnDrawable.setImageDrawable(getResources().getDrawable(R.drawable.ic_start));
            }
        }
    }

    /**
     * Returns null and saves nothing if oldIndex is not in indexes; otherwise it saves the new
     * type, publishes all screen settings and builds the widget at the same list position.
     */
    public Index replaceIndex(Index oldIndex, Utils.INFO_TYPE newType, String sportType, boolean twoColumns, Context ctx, boolean withMainIndex, String typeInterval, String valueInterval) {
        Index index = null;
        int i = indexes.indexOf(oldIndex);
        if (i < 0) {
            return index;
        }
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(ctx);
        // The default chosen here is used only when the preference is unset. Run, snowboard and
        // AIR-category sports override the generic list, and the checks that follow override it
        // again by screen type.
        String defIndexes = "SPEED,DISTANCE,SP_AVG,CAL,NONE,TRACK_TIME,TIME";
        Utils.SPORT_TYPE_CATEGORY sportCategory = Utils.getSportTypeCategory(sportType, getActivity());
        if (sportType != null && sportType.equals("run")) {
            defIndexes = "PACE,DISTANCE,SP_AVG,CAL,NONE,TRACK_TIME,TIME";
        } else if (sportType != null && sportType.equals("snowboard")) {
            defIndexes = "SPEED,DISTANCE,SP_MAX,ALT,ALT_REL,TRACK_TIME,TIME";
        } else if (sportCategory == Utils.SPORT_TYPE_CATEGORY.AIR) {
            defIndexes = "SPEED,VAR,HEADING,ALT_REL,ALT,DISTANCE,TRACK_TIME";
        }
        // A null sportType makes the key end in "null", because string concatenation turns null
        // into that word.
        String pref_name = "main.screen.indexes." + sportType;
        if (this instanceof Fragment_Three_Rows) {
            defIndexes = "SPEED,DISTANCE,SP_AVG,TRACK_TIME,TIME";
        } else if (this instanceof Fragment_Map) {
            if (sportType != null && sportType.equals("run")) {
                defIndexes = "DISTANCE,PACE,TRACK_TIME";
            } else {
                defIndexes = "DISTANCE,SPEED,TRACK_TIME";
            }
            pref_name = "map.indexes." + sportType;
        }
        // Checked last, so the variometer defaults and key win over every sport and screen choice;
        // that key carries no sport type.
        if (!withMainIndex) {
            defIndexes = "ALT,SPEED,VAR,VAR_SPUTNIK";
            pref_name = "variometr.screen.indexes.";
        }
        String ind = sp.getString(pref_name, defIndexes);
        String[] aIndexes = ind.split(",");
        String value = newType.toString();
        // The interval is appended only when both parts are present; for example, SPEED with
        // "time" and "5" is stored as "SPEED:time:5".
        if (typeInterval != null && valueInterval != null) {
            value += ":" + typeInterval + ":" + valueInterval;
        }
        // Outside the two-column layout, the stored list is offset by two from indexes, so list
        // position 5 writes element 3.
        if (twoColumns) {
            aIndexes[i] = value;
        } else {
            aIndexes[i - 2] = value;
        }
        SharedPreferences.Editor editor = sp.edit();
        editor.putString(pref_name, TextUtils.join(",", aIndexes));
        editor.commit();
        // Builds one "key:value;" entry for each main-screen and map key that is set for each
        // sport in R.array.sport_types, for example "main.screen.indexes.run:PACE,DISTANCE,...;".
        // Unset keys and the variometer key are left out.
        String[] sport_types = ctx.getResources().getStringArray(R.array.sport_types);
        String uploadScreens = "";
        for (String type: sport_types) {
            pref_name = "main.screen.indexes." + type;
            String screen = sp.getString(pref_name,null);
            if (screen != null) {
                uploadScreens += pref_name+":"+screen+";";
            }
            pref_name = "map.indexes." + type;
            screen = sp.getString(pref_name,null);
            if (screen != null) {
                uploadScreens += pref_name+":"+screen+";";
            }
        }
        Log.d(TAG,"screens:"+uploadScreens);
        // The collected string is passed on only when the context is a MainActivity.
        if (ctx instanceof MainActivity) {
            MainActivity activity = (MainActivity) ctx;
            activity.setScreens(uploadScreens);
        }
        // Uses the unshifted list position i, because lViews and indexes are laid out by slot
        // position.
        index = createIndex(newType, i, oldIndex, twoColumns, withMainIndex, typeInterval, valueInterval);
        return index;
    }

    /**
     * Shorthand for a screen with a main index.
     */
    public Index createIndex(Utils.INFO_TYPE newType, int position, Index oldIndex, boolean twoColumns, String typeInterval, String valueInterval) {
        return createIndex(newType, position, oldIndex, twoColumns, true, typeInterval, valueInterval);
    }

    /**
     * A type missing from Utils.INFO_TYPE_CATEGORY is treated as NONE, so it gets an IndexAddNew
     * placeholder in any layout. Three layouts are handled: two columns, the main-index slot, and
     * regular slots. The first two positions of main-index screens always hold the sport-type and
     * access widgets.
     */
    public Index createIndex(Utils.INFO_TYPE newType, int position, Index oldIndex, boolean twoColumns, boolean withMainIndex, String typeInterval, String valueInterval) {
        Index index;
        Utils.INDEX_CATEGORY cat = Utils.INFO_TYPE_CATEGORY.get(newType);
        if (cat == null) {
            cat = Utils.INDEX_CATEGORY.NONE;
        }
        if (twoColumns) {
            switch (cat) {
                case TIME:
                    index = new IndexTimeForMap(inflater, mainIndexWidth, mainIndexHeght, (MainActivity) getActivity());
                    break;
                case FLOAT:
                    index = new IndexFloatForMap(inflater, mIntegerPartIndexHeght, mFractionalPartIndexHeght, mUnitNameHeght, (MainActivity) getActivity());
                    break;
                case INT:
                    index = new IndexIntForMap(inflater, mIntegerPartIndexHeght, mUnitNameHeght, (MainActivity) getActivity());
                    break;
                default:
                    index = new IndexAddNew(eListener, inflater);
                    break;
            }
            // When replacing, the new view takes the old view's child position in the row, so the
            // order does not change; without an old index it is appended.
            ViewGroup ll = lViews.get(position);
            if (oldIndex != null) {
                int vIndex = ll.indexOfChild(oldIndex.getItemView());
                ll.removeView(oldIndex.getItemView());
                ll.addView(index.getItemView(), vIndex);
                // Only replaced two-column widgets get the touch handler that lets the user change
                // the index.
                if (twoColumns) Utils.addChangeIndexTouchListener(getActivity(), ll, index, (IIndexEventsListener) getActivity());
            } else {
                ll.addView(index.getItemView());
            }
        } else {
            // The main row is cleared and holds only the new view. For a float, a max height of
            // 200 gives a fractional part of 170 and a unit of 50.
            if (position == 2 && withMainIndex) {
                switch (cat) {
                    case TIME:
                        index = new IndexMainTime(getActivity(), eListener, inflater, mIndent, mMainIndexValueMaxWidth, mMainIndexValueMaxHeight);
                        break;
                    case FLOAT:
                        index = new IndexMainFloat(getActivity(), eListener, inflater, mIndent, mMainIndexValueMaxHeight, (int) (mMainIndexValueMaxHeight * 0.85), (int) (mMainIndexValueMaxHeight * 0.25));
                        break;
                    case INT:
                        index = new IndexMainInt(getActivity(), eListener, inflater, mIndent, mMainIndexValueMaxHeight, (int) (mMainIndexValueMaxHeight * 0.25));
                        break;
                    default:
                        index = new IndexAddNew(eListener, inflater);
                        break;
                }
                mMainIndexRow.removeAllViews();
                mMainIndexRow.addView(index.getItemView());
                mainIndex = index;
            } else {
                // On screens with a main index, positions 0 and 1 always get the sport-type and
                // access widgets, whatever newType is. The variometer screen has no such slots.
                if (withMainIndex && (position == 0 || position == 1)) {
                    Indent curIndent;
                    if (position == 0) {
                        curIndent = lIndent;
                    } else {
                        curIndent = rIndent;
                    }
                    if (position == 0) {
                        index = new IndexSportType(getActivity(), eListener, inflater, curIndent);
                    } else {
                        index = new IndexAccess(getActivity(), eListener, inflater, curIndent);
                        // The shown access icon comes from the "track.access" preference, which
                        // defaults to "access_public", mapped through Utils.getAccessByKeyForShow.
                        String defLevel = PreferenceManager.getDefaultSharedPreferences(getActivity()).getString("track.access", "access_public");
                        int level = Utils.getAccessByKeyForShow(defLevel);
                        ((IndexAccess)index).setAccessIcon(level);
                    }
                    ViewGroup ll = lViews.get(position);
                    if (oldIndex != null) {
                        int vIndex = ll.indexOfChild(oldIndex.getItemView());
                        ll.removeView(oldIndex.getItemView());
                        ll.addView(index.getItemView(), vIndex);
                    } else {
                        ll.addView(index.getItemView());
                    }
                } else {
                    // Without a main index every slot uses varioIndent; otherwise position 4 gets
                    // rIndent and position 3 gets lIndent.
                    Indent curIndent = lIndent;
                    if (!withMainIndex) curIndent = varioIndent;
                    else if (position % 2 == 0) curIndent = rIndent;
                    switch (cat) {
                        case TIME:
                            // The time widget's main digits are 0.9 of the integer-part height, so
                            // 100 becomes 90.
                            index = new IndexTime(getActivity(), eListener, inflater, curIndent, (int) (mIntegerPartIndexHeght * 0.9), mFractionalPartIndexHeght);
                            break;
                        case FLOAT:
                            index = new IndexFloat(getActivity(), eListener, inflater, curIndent, mIntegerPartIndexHeght, mFractionalPartIndexHeght, mUnitNameHeght);
                            break;
                        case INT:
                            index = new IndexInt(getActivity(), eListener, inflater, curIndent, mIntegerPartIndexHeght, mUnitNameHeght);
                            break;
                        default:
                            index = new IndexAddNew(eListener, inflater);
                            break;
                    }
                    ViewGroup ll = lViews.get(position);
                    if (oldIndex != null) {
                        int vIndex = ll.indexOfChild(oldIndex.getItemView());
                        ll.removeView(oldIndex.getItemView());
                        ll.addView(index.getItemView(), vIndex);
                    } else {
                        ll.addView(index.getItemView());
                    }
                }
            }
        }
        // oldIndex must already be in indexes, because its position is looked up again here. A new
        // index with no oldIndex is not added to the list, so the caller must add it.
        if (oldIndex != null) {
            int i = indexes.indexOf(oldIndex);
            indexes.set(i, index);
        }
        // Type and intervals are set after the view is placed; setType's second argument is true
        // for every layout except two columns.
        index.setTypeInterval(typeInterval);
        index.setValueInterval(valueInterval);
        index.setType(newType, !twoColumns);
        // Every new widget follows the "main.screen.editable" preference, which defaults to true.
        boolean editable = PreferenceManager.getDefaultSharedPreferences(getActivity()).getBoolean("main.screen.editable", true);
        index.setChangeable(editable);
        return index;
    }

    /**
     * Re-reads the preference and applies it to every index in the list; a widget not yet added to
     * indexes is not affected.
     */
    protected void setChangeable() {
        boolean editable = PreferenceManager.getDefaultSharedPreferences(getActivity()).getBoolean("main.screen.editable", true);
        for (Index i: indexes) {
            i.setChangeable(editable);
        }
    }

    /**
     * These click listeners are only stored in fields; nothing shown here attaches them to a
     * button.
     */
    public void setStartStopClickListener(View.OnClickListener startStopClickListener) {
        mStartStopClickListener = startStopClickListener;
    }

    public void setStartPauseClickListener(View.OnClickListener mStartPauseClickListener) {
        this.mStartPauseClickListener = mStartPauseClickListener;
    }

    public void setStopClickListener(View.OnClickListener mStopClickListener) {
        this.mStopClickListener = mStopClickListener;
    }

    public TextView getStartStopBtnCaption() {
        return mStartStopBtnCaption;
    }

    public CyrotiaToggleButton getStartPauseBtn() {
        return mStartPauseBtn;
    }

    public Button getStopBtn() {
        return mStopBtn;
    }

    public View getTwoButtonView() {
        return twoButtonView;
    }

    public View getOneButtonView() {
        return oneButtonView;
    }

    public LinearLayout getBtnRow() {
        return btnRow;
    }
}
