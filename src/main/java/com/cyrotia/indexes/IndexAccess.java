/*
 * A tile that shows the track's access level next to a share button and passes taps to the
 * IIndexEventsListener: a tap on the tile calls changeAccess, and a tap on the share button calls
 * shareTrack. setAccessIcon uses the access value as an index into two parallel Utils arrays for
 * the icon and the label. It has no number, unit or label text views, so the base setType only
 * stores the type here.
 */
package com.cyrotia.indexes;

import android.content.Context;
import android.graphics.PorterDuff;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.cyrotia.R;
import com.cyrotia.Utils;
import com.cyrotia.custom.IIndexEventsListener;
import com.cyrotia.custom.Indent;
import com.cyrotia.custom.TextViewRobotoLight;

public class IndexAccess extends Index {

	private static final String TAG = "IndexAccess";
	private TextViewRobotoLight label;
	private ImageView shareTrackButton = null;

	public IndexAccess(Context ctx, IIndexEventsListener _listener, LayoutInflater _inflater, Indent indent) {
		this.ctx = ctx;
		this.mListener = _listener;

		LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT, 1.0f);
		params.setMargins(indent.left, indent.top, indent.right, indent.bottom);
		// Inflated with no parent, so the margins and weight have to be set through explicit
		// layout params.
		mRootView = (RelativeLayout) _inflater.inflate(R.layout.index_access, null);
		mRootView.setLayoutParams(params);
		this.label = (TextViewRobotoLight) mRootView.findViewById(R.id.index_access_name);
		shareTrackButton = (ImageView) mRootView.findViewById(R.id.btn_share_track);
		shareTrackButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				mListener.shareTrack();
			}
		});
		// The touch listener only tints the button and returns false, so the click listener set
		// above still receives the tap.
		setTouchListener(shareTrackButton);
		initListener();
	}

	/**
	 * access must be a valid index into both ACCESS_ICONS and ACCESS_LABELS.
	 */
	public void setAccessIcon(int access) {
		Log.d(TAG, "access:" + access);
		((ImageView) mRootView.findViewById(R.id.btn_key)).setImageResource(Utils.ACCESS_ICONS[access]);
		label.setText(Utils.ACCESS_LABELS[access]);
	}

	protected void initListener() {
		mRootView.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				mListener.changeAccess();
			}
		});
	}

	private void setTouchListener(final ImageView imageView) {
		imageView.setOnTouchListener(new View.OnTouchListener() {

			@Override
			public boolean onTouch(View v, MotionEvent event) {
				Log.d(TAG, "from on touch");
				switch (event.getAction()) {
					case MotionEvent.ACTION_DOWN: {
						Log.d(TAG, "from down");
						ImageView view = (ImageView) v;
						// The press tint is applied on down and cleared on up or cancel, so it
						// never outlives the gesture.
						view.getDrawable().setColorFilter(ctx.getResources().getColor(R.color.start_stop_unchecked), android.graphics.PorterDuff.Mode.SRC_ATOP);
						view.invalidate();
						break;
					}
					case MotionEvent.ACTION_UP:
					case MotionEvent.ACTION_CANCEL: {
						ImageView view = (ImageView) v;
						view.getDrawable().clearColorFilter();
						view.invalidate();
						break;
					}
					default:
						break;
				}
				return false;  // pass on to other listeners.
			}
		});
	}

	/**
	 * These getters return null, so the base setType writes no unit or label for this tile.
	 */
	public TextView getIntPart() {
		return null;
	}

	public TextView getFractionPart() {
		return null;
	}

	public TextView getUnitPart() {
		return null;
	}

	public TextView getLabel() {
		return null;
	}

	public ImageView getShareTrackButton() {
		return shareTrackButton;
	}
}
