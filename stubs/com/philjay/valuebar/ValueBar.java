// Stand-in for the ValueBar library's ValueBar (not served by any registry): a bar filled from min to the value in one colour,
// with the value text on it and optional min/max texts beside it. No touch (the interval and touch flag are kept).
package com.philjay.valuebar;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

import java.text.NumberFormat;

/**
 * Each redraw first draws the min and max texts at the two ends when they are enabled, which
 * narrows the bar between them. It then draws a grey track and a fill in the set colour covering
 * (value − min) / (max − min) of the track, then centres the value text on the bar. setValue
 * clamps into min..max, and max ≤ min leaves the fill empty.
 */
public class ValueBar extends View {
	private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private float min = 0, max = 100, value = 0, interval = 1, valueTextSize = 14, minMaxTextSize = 12, barLeft, barRight;
	private int color = Color.rgb(39, 140, 230);
	private boolean drawBorder = true, touchEnabled = true, drawMinMaxText = true;
	private ValueTextFormatter formatter;

	public ValueBar(Context context) { super(context); }

	public ValueBar(Context context, AttributeSet attrs) { super(context, attrs); }

	public void setMinMax(float min, float max) { this.min = min; this.max = max; invalidate(); }
	public void setValue(float value) { this.value = Math.max(min, Math.min(max, value)); invalidate(); }
	public float getValue() { return value; }
	public void setInterval(float interval) { this.interval = interval; }
	public void setDrawBorder(boolean draw) { drawBorder = draw; invalidate(); }
	public void setValueTextSize(float dp) { valueTextSize = dp; invalidate(); }
	public void setMinMaxTextSize(float dp) { minMaxTextSize = dp; invalidate(); }
	public void setColor(int color) { this.color = color; invalidate(); }
	public void setTouchEnabled(boolean enabled) { touchEnabled = enabled; }
	public void setDrawMinMaxText(boolean draw) { drawMinMaxText = draw; invalidate(); }
	public void setValueTextFormatter(ValueTextFormatter f) { formatter = f; invalidate(); }

	@Override
	protected void onMeasure(int wSpec, int hSpec) {
		setMeasuredDimension(getDefaultSize(getSuggestedMinimumWidth(), wSpec),
				resolveSize((int) (28 * getResources().getDisplayMetrics().density), hSpec));
	}

	@Override
	protected void onDraw(Canvas c) {
		float d = getResources().getDisplayMetrics().density, h = getHeight();
		barLeft = 0;
		barRight = getWidth();
		paint.setStyle(Paint.Style.FILL);
		paint.setTextSize(minMaxTextSize * d);
		paint.setColor(Color.DKGRAY);
		if (drawMinMaxText) {
			String a = formatter != null ? formatter.getMinVal(min) : text(min), b = formatter != null ? formatter.getMaxVal(max) : text(max);
			paint.setTextAlign(Paint.Align.LEFT);
			c.drawText(a, 0, h / 2 + paint.getTextSize() / 3, paint);
			paint.setTextAlign(Paint.Align.RIGHT);
			c.drawText(b, barRight, h / 2 + paint.getTextSize() / 3, paint);
			barLeft = paint.measureText(a) + 4 * d;
			barRight -= paint.measureText(b) + 4 * d;
		}
		paint.setColor(Color.rgb(221, 221, 221));
		c.drawRect(barLeft, 0, barRight, h, paint);
		paint.setColor(color);
		float f = max > min ? (value - min) / (max - min) : 0;
		c.drawRect(barLeft, 0, barLeft + f * (barRight - barLeft), h, paint);
		if (drawBorder) {
			paint.setStyle(Paint.Style.STROKE);
			paint.setStrokeWidth(d);
			paint.setColor(Color.DKGRAY);
			c.drawRect(barLeft, 0, barRight, h, paint);
			paint.setStyle(Paint.Style.FILL);
		}
		paint.setTextSize(valueTextSize * d);
		paint.setTextAlign(Paint.Align.CENTER);
		paint.setColor(Color.BLACK);
		c.drawText(formatter != null ? formatter.getValueText(value, max, min) : text(value), (barLeft + barRight) / 2, h / 2 + paint.getTextSize() / 3, paint);
	}

	private static String text(float v) { return NumberFormat.getInstance().format(v); }
}
