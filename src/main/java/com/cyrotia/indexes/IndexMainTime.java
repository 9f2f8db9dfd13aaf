/*
 * Builds the main clock-style tile, which shows a time string and a smaller seconds view. It takes
 * no text height; it searches for the largest pixel size at which "00:00:00" fits the given width
 * and height limits. That size goes to the time view, and the seconds view gets 87% of it. The
 * alignment preference picks a left or centered layout, and the seconds view serves as both the
 * fractional and the unit part.
 */
package com.cyrotia.indexes;

import android.content.Context;
import android.graphics.Paint;
import android.graphics.Rect;
import android.preference.PreferenceManager;
import android.util.Log;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.cyrotia.R;
import com.cyrotia.custom.IIndexEventsListener;
import com.cyrotia.custom.Indent;
import com.cyrotia.custom.TextViewRobotoLight;
import com.cyrotia.custom.TextViewRobotoMedium;

public class IndexMainTime extends Index {

    // Integer part of display index
    private TextViewRobotoMedium mTimeView;

    // Fractional part of display index
    private TextViewRobotoMedium mSecondsView;

    // Display index name
    private TextViewRobotoLight label;

    /**
     * Pixel limits for the measured time text; getTimeTextSize reads them, so they must be
     * assigned before it runs.
     */
    private int mMainIndexValueMaxWidth;
    private int mMainIndexValueMaxHeight;

    public IndexMainTime(Context ctx, final IIndexEventsListener _listener, LayoutInflater _inflater,
                         Indent indent, int _mainIndexValueMaxWidth, int _mainIndexValueMaxHeight) {

        this.ctx = ctx;

        mListener = _listener;

        mMainIndexValueMaxWidth = _mainIndexValueMaxWidth;
        mMainIndexValueMaxHeight = _mainIndexValueMaxHeight;

        // Содержимое индекса
        // Content index
        LinearLayout.LayoutParams params =
                new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT);
        params.setMargins(indent.left, indent.top, indent.right, indent.bottom);
        prefs = PreferenceManager.getDefaultSharedPreferences(ctx);

        if(prefs.getString(ctx.getString(R.string.key_parameters_align),
                ctx.getString(R.string.val_parameters_align)).equals("left")) {
            mRootView = (RelativeLayout) _inflater.inflate(R.layout.index_main_time, null);
        }
        else {
            mRootView = (RelativeLayout) _inflater.inflate(R.layout.index_main_time_center, null);
        }

        mRootView.setLayoutParams(params);

        mTimeView = (TextViewRobotoMedium) mRootView.findViewById(R.id.time);
        // Must follow the lookup above: getTimeTextSize reads mTimeView's typeface, and a null
        // view would throw.
        mTimeView.setTextSize(TypedValue.COMPLEX_UNIT_PX, getTimeTextSize());
        mTimeView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // getClass() here is the anonymous listener's class, so the log tag names that
                // class rather than IndexMainTime.
                Log.d(getClass().getName(), "Time view height " + mTimeView.getHeight());
            }
        });
        mSecondsView = (TextViewRobotoMedium) mRootView.findViewById(R.id.seconds);
        // getTextSize returns the pixel size just set, so a 40px time gives seconds of 34.8px.
        mSecondsView.setTextSize(TypedValue.COMPLEX_UNIT_PX, (float)(mTimeView.getTextSize() * 0.87));
        label = (TextViewRobotoLight) mRootView.findViewById(R.id.index_name);

        addTouchListener();
    }

    // Largest text size at which "00:00:00" still fits into the maximum width and height
    private float getTimeTextSize() {
        Paint paint = new Paint();
        Rect bounds = new Rect();

        paint.setTypeface(mTimeView.getTypeface());
        float textSize = 1.f;
        paint.setTextSize(textSize);
        paint.getTextBounds("00:00:00", 0, "00:00:00".length(), bounds);
        Paint.FontMetrics metrics = paint.getFontMetrics();

        // Runs while the text is narrower than the width limit and its bounds height plus the
        // font's bottom extent stays below the height limit. The first size that fails either test
        // ends the loop.
        while(bounds.width() < mMainIndexValueMaxWidth && bounds.height() + metrics.bottom < mMainIndexValueMaxHeight) {
            textSize++;
            paint.setTextSize(textSize);
            paint.measureText("00:00:00");
            metrics = paint.getFontMetrics();
            paint.getTextBounds("00:00:00", 0, "00:00:00".length(), bounds);
        }
        // Steps back to the last size that fit: if 40px fits and 41px is too wide, the loop stops
        // at 41 and returns 40. If even 1px fails, 0 is returned.
        return (textSize - 1.f);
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
        // This is the same seconds view that getFractionPart returns; the tile has no separate
        // unit view.
        return mSecondsView;
    }

    @Override
    public TextView getLabel() {
        return label;
    }
}
