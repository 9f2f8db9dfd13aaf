package com.cyrotia.custom;

import android.content.Context;
import android.os.Parcelable;
import android.util.AttributeSet;
import android.widget.CompoundButton;
import android.widget.ToggleButton;

import com.cyrotia.MainActivity;
import com.cyrotia.R;

/**
 * ToggleButton with an extra paused state. The state is exposed to drawables as
 * R.attr.state_pause, so a selector can draw paused separately from checked or unchecked.
 */
public class CyrotiaToggleButton extends ToggleButton {
	private static final String TAG = "CyrotiaToggleButton";
	
	private boolean mPaused;
    private boolean mBroadcasting;
    /**
     * Interface definition for a callback to be invoked when the paused state
     * of the button changes.
     */
    public static interface OnStateChangeListener {
        /**
         * Called when the paused state of the button has changed.
         *
         * @param button The button view whose state has changed.
         * @param isPaused The paused state of the button.
         * @param isOn The checked state of the button.
         */
        void onStateChanged(CompoundButton button, boolean isPaused, boolean isOn);
    }

    public CyrotiaToggleButton(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public CyrotiaToggleButton(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public CyrotiaToggleButton(Context context) {
        super(context);
    }

    private static final int[] PAUSED_STATE_SET = {R.attr.state_pause};
    
    @Override
    protected int[] onCreateDrawableState(int extraSpace) {
        // Asks for one extra slot, which mergeDrawableStates needs to append state_pause.
        final int[] drawableState = super.onCreateDrawableState(extraSpace + 1);
        if (isPaused()) {
            mergeDrawableStates(drawableState, PAUSED_STATE_SET);
        }
        return drawableState;
    }

    private OnStateChangeListener mOnStateChangeListener;

    /**
     * Get the paused state of the button.
     *
     * @return The paused state of the button
     */
    public boolean isPaused() {
        return mPaused;
    }

    /**
     * Set the paused state of the button.
     *
     * @param paused The paused state of the button
     */
    public void setPaused(boolean paused) {
        // Setting the current value is a no-op, with no redraw and no callback.
        if (mPaused != paused) {
            mPaused = paused;
            refreshDrawableState();

            // Avoid infinite recursions if setPaused() is called from a listener
            if (mBroadcasting) {
                return;
            }

            mBroadcasting = true;
            if (mOnStateChangeListener != null) {
                mOnStateChangeListener.onStateChanged(this, mPaused, isChecked());
            }
            mBroadcasting = false;
        }
    }
    
    /**
     * Register a callback to be invoked when the paused state of the button changes.
     *
     * @param listener the callback to call on paused state change
     */
    public void setOnStateChangeListener(OnStateChangeListener listener) {
        mOnStateChangeListener = listener;
    }
    
    @Override
    public void onRestoreInstanceState(Parcelable state) {
        // Overrides the restored checked state with MainActivity's current logging state, so the
        // button follows logging. Other contexts keep the restored value.
        super.onRestoreInstanceState(state);
        
        if (getContext() instanceof MainActivity)
        {
        	setChecked(((MainActivity)getContext()).getLogging());
        }
    }
}
