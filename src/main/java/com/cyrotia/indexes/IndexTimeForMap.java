/*
 * Builds the time readout shown on the map, sized to fill a given pixel box. The constructor
 * records the box, inflates the layout, and finds the time text size by growing a Paint until the
 * time mask no longer fits. The seconds view is then sized relative to the time view. Clicking the
 * triangle asks the activity, acting as the index listener, to choose another index. Both
 * getFractionPart and getUnitPart return the seconds view.
 */
package com.cyrotia.indexes;

import android.graphics.Paint;
import android.graphics.Rect;
import android.util.Log;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.cyrotia.MainActivity;
import com.cyrotia.R;
import com.cyrotia.Utils;
import com.cyrotia.custom.TextViewRobotoLight;
import com.cyrotia.custom.TextViewRobotoMedium;

public class IndexTimeForMap extends Index {
    private TextViewRobotoMedium mSecondsView;
    private TextViewRobotoMedium mTimeView;
    private TextViewRobotoLight label;

    private int mMainIndexValueMaxWidth;
    private int mMainIndexValueMaxHeight;

    public IndexTimeForMap(LayoutInflater _inflater, int _indexMaxWidth, int _indexMaxHeight, final MainActivity activity) {
        // The box must be stored before getTimeTextSize runs, because its loop compares against
        // these two fields.
        mMainIndexValueMaxWidth = _indexMaxWidth;
        mMainIndexValueMaxHeight = _indexMaxHeight;

        mListener = activity;


        RelativeLayout.LayoutParams params;
        params = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        params.addRule(RelativeLayout.CENTER_IN_PARENT, RelativeLayout.TRUE);
        mRootView = (RelativeLayout) _inflater.inflate(R.layout.index_time_for_map, null);
        mRootView.setLayoutParams(params);

        // mTimeView has to be found before getTimeTextSize is called, because the measurement
        // copies its typeface.
        mTimeView = (TextViewRobotoMedium) mRootView.findViewById(R.id.time);
        mTimeView.setTextSize(TypedValue.COMPLEX_UNIT_PX, (float)(getTimeTextSize() * 0.9));

        mSecondsView = (TextViewRobotoMedium) mRootView.findViewById(R.id.seconds);
        // getTextSize returns the pixel size just set, so the seconds are 80% of the time text.
        // For example, a fitted size of 55 gives 49.5 px for the time and 39.6 px for the seconds.
        mSecondsView.setTextSize(TypedValue.COMPLEX_UNIT_PX, (float)(mTimeView.getTextSize() * 0.8));

        setType(Utils.INFO_TYPE.TRACK_TIME);

        label = (TextViewRobotoLight) mRootView.findViewById(R.id.index_name);

        mRootView.findViewById(R.id.triangle).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                IndexTimeForMap.this.mListener.chooseIndex(IndexTimeForMap.this);
            }
        });
    }

    // Largest text size at which the time mask still fits the index bounds, minus a margin
    private float getTimeTextSize() {
        Paint p = new Paint();
        Rect bounds = new Rect();
        Paint.FontMetrics metrics;
        float textSize = 1;
        String mask = "00:00:00"; 
        String text = mask;
        p.setTypeface(mTimeView.getTypeface());
        p.setTextSize(textSize);
        p.getTextBounds(text, 0, text.length(), bounds);
        metrics = p.getFontMetrics();
        // Grows the size one unit at a time and re-measures the mask. It stops once the width
        // reaches the max width or the height plus the font's bottom metric reaches the max
        // height.
        while ( bounds.width() < mMainIndexValueMaxWidth &&
                bounds.height() + metrics.bottom < mMainIndexValueMaxHeight) {
            textSize++;
            p.setTextSize(textSize);
            p.measureText(text);
            metrics = p.getFontMetrics();
            Log.d(getClass().getName(), "FontMetrics bottom " + metrics.bottom);
            Log.d(getClass().getName(), "FontMetrics top " + metrics.top);
            p.getTextBounds(text, 0, text.length(), bounds);
        }
        // The loop exits on the first size that no longer fits. For example, if it stops at 60,
        // this returns 55, and the constructor then applies 90% of that.
        textSize -= 5;
        Log.d(getClass().getName(), "MainIndexValueMaxWidth " + mMainIndexValueMaxWidth);
        Log.d(getClass().getName(), "MainIndexValueMaxHeight " + mMainIndexValueMaxHeight);
        return textSize;
    }


    @Override
    public View getItemView() {
        return mRootView;
    }

    @Override
    public TextView getIntPart() {
        return mTimeView;
    }

    @Override
    public TextView getFractionPart() {
        return mSecondsView;
    }

    public TextView getSignPart() {
        return null;
    }

    @Override
    public TextView getUnitPart() {
        return mSecondsView;
    }

    @Override
    public TextView getLabel() {
        return label;
    }

}
