// Stand-in for the MultiSlider library's MultiSlider (not served by any registry): a track with thumbs holding int values in
// scaleMin..scaleMax; touch moves the nearest thumb (kept between its neighbours); a changed value tells the listener.
// Layout attributes read by name: thumbNumber (default 1), scaleMin (default 0), scaleMax (default 100).
package io.apptik.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import java.util.ArrayList;
import java.util.List;

public class MultiSlider extends View {
	public interface OnThumbValueChangeListener {
		void onValueChanged(MultiSlider multiSlider, Thumb thumb, int thumbIndex, int value);
	}

	public static class SimpleOnThumbValueChangeListener implements OnThumbValueChangeListener {
		@Override
		public void onValueChanged(MultiSlider multiSlider, Thumb thumb, int thumbIndex, int value) {
		}
	}

	public class Thumb {
		private int value;

		public int getValue() { return value; }

		public Thumb setValue(int v) {
			int old = value;
			value = Math.max(min, Math.min(max, v));
			invalidate();
			if (value != old && listener != null) listener.onValueChanged(MultiSlider.this, this, thumbs.indexOf(this), value);
			return this;
		}
	}

	private final List<Thumb> thumbs = new ArrayList<>();
	private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private int min = 0, max = 100, dragged = -1;
	private OnThumbValueChangeListener listener;

	public MultiSlider(Context context) { this(context, null); }

	public MultiSlider(Context context, AttributeSet attrs) {
		super(context, attrs);
		int n = 1;
		for (int i = 0; attrs != null && i < attrs.getAttributeCount(); i++) {
			String name = attrs.getAttributeName(i);
			if ("thumbNumber".equals(name)) n = attrs.getAttributeIntValue(i, n);
			else if ("scaleMin".equals(name)) min = attrs.getAttributeIntValue(i, min);
			else if ("scaleMax".equals(name)) max = attrs.getAttributeIntValue(i, max);
		}
		for (int i = 0; i < n; i++) thumbs.add(new Thumb().setValue(n == 1 ? min : min + (max - min) * i / (n - 1)));
	}

	public Thumb getThumb(int i) { return thumbs.get(i); }

	public void setOnThumbValueChangeListener(OnThumbValueChangeListener l) { listener = l; }

	private float radius() { return 10 * getResources().getDisplayMetrics().density; }

	private float xOf(int v) { return radius() + (getWidth() - 2 * radius()) * (v - min) / Math.max(1, max - min); }

	@Override
	protected void onMeasure(int wSpec, int hSpec) {
		setMeasuredDimension(getDefaultSize(getSuggestedMinimumWidth(), wSpec), resolveSize((int) (3 * radius()), hSpec));
	}

	@Override
	protected void onDraw(Canvas c) {
		float r = radius(), y = getHeight() / 2f;
		paint.setStrokeWidth(r / 4);
		paint.setColor(Color.LTGRAY);
		c.drawLine(r, y, getWidth() - r, y, paint);
		paint.setColor(Color.rgb(0, 150, 136));
		if (thumbs.size() > 1) c.drawLine(xOf(thumbs.get(0).value), y, xOf(thumbs.get(thumbs.size() - 1).value), y, paint);
		for (Thumb t : thumbs) c.drawCircle(xOf(t.value), y, r * (thumbs.indexOf(t) == dragged ? 1f : 0.8f), paint);
	}

	@Override
	public boolean onTouchEvent(MotionEvent e) {
		if (!isEnabled() || thumbs.isEmpty() || getWidth() <= 2 * radius()) return false;
		float x = e.getX();
		switch (e.getActionMasked()) {
			case MotionEvent.ACTION_DOWN:
				dragged = 0;
				for (int i = 1; i < thumbs.size(); i++)
					if (Math.abs(xOf(thumbs.get(i).value) - x) < Math.abs(xOf(thumbs.get(dragged).value) - x)) dragged = i;
				if (getParent() != null) getParent().requestDisallowInterceptTouchEvent(true);
				// falls through: the picked thumb moves to the touch at once
			case MotionEvent.ACTION_MOVE:
				if (dragged < 0) return false;
				int v = min + Math.round((x - radius()) / (getWidth() - 2 * radius()) * (max - min));
				if (dragged > 0) v = Math.max(v, thumbs.get(dragged - 1).value);
				if (dragged < thumbs.size() - 1) v = Math.min(v, thumbs.get(dragged + 1).value);
				Thumb t = thumbs.get(dragged);
				t.setValue(v);
				return true;
			default:
				dragged = -1;
				invalidate();
				return true;
		}
	}
}
