// Stand-in for MPAndroidChart's LineChart (not served by any registry): draws its data sets as plain lines scaled to the view,
// with value labels on the enabled axes, dashed x grid, legend and description. No touch gestures (drag/scale flags are kept).
package com.github.mikephil.charting.charts;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.util.AttributeSet;
import android.view.View;

import com.github.mikephil.charting.components.Description;
import com.github.mikephil.charting.components.Legend;
import com.github.mikephil.charting.components.XAxis;
import com.github.mikephil.charting.components.YAxis;
import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.data.LineData;
import com.github.mikephil.charting.interfaces.datasets.ILineDataSet;

public class LineChart extends View {
	private static final int TICKS = 5;
	private final XAxis xAxis = new XAxis();
	private final YAxis axisLeft = new YAxis(), axisRight = new YAxis();
	private final Legend legend = new Legend();
	private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private Description description = new Description();
	private LineData data;
	private boolean touchEnabled = true, dragEnabled = true, scaleEnabled = true;

	public LineChart(Context context) { super(context); }

	public LineChart(Context context, AttributeSet attrs) { super(context, attrs); }

	public XAxis getXAxis() { return xAxis; }
	public YAxis getAxisRight() { return axisRight; }
	public Legend getLegend() { return legend; }
	public void setDescription(Description d) { description = d; }
	public void setData(LineData d) { data = d; invalidate(); }
	public LineData getData() { return data; }
	/**
	 * The three flags are only stored, and this view handles no touch, while MPAndroidChart uses
	 * them for highlighting, dragging and pinch zoom.
	 */
	public void setTouchEnabled(boolean enabled) { touchEnabled = enabled; }
	public void setDragEnabled(boolean enabled) { dragEnabled = enabled; }
	public void setScaleEnabled(boolean enabled) { scaleEnabled = enabled; }

	@Override
	protected void onDraw(Canvas c) {
		float d = getResources().getDisplayMetrics().density, w = getWidth(), h = getHeight();
		paint.setTextSize(10 * d);
		paint.setStyle(Paint.Style.FILL);
		paint.setColor(Color.DKGRAY);
		float xMin = Float.MAX_VALUE, xMax = -Float.MAX_VALUE, yMin = Float.MAX_VALUE, yMax = -Float.MAX_VALUE;
		if (data != null) for (ILineDataSet s : data.getDataSets()) for (int i = 0; i < s.getEntryCount(); i++) {
			Entry e = s.getEntryForIndex(i);
			xMin = Math.min(xMin, e.getX()); xMax = Math.max(xMax, e.getX());
			yMin = Math.min(yMin, e.getY()); yMax = Math.max(yMax, e.getY());
		}
		if (xMin > xMax) {
			paint.setTextAlign(Paint.Align.CENTER);
			c.drawText("No chart data available.", w / 2, h / 2, paint);
			return;
		}
		if (xMax == xMin) { xMin -= 1; xMax += 1; }
		if (yMax == yMin) { yMin -= 1; yMax += 1; }
		float textH = paint.getTextSize() + 4 * d, legendH = legend.getFormSize() * d + 8 * d, pad = 4 * d;
		float left = pad + (axisLeft.isEnabled() ? labelWidth(axisLeft, yMin, yMax) + pad : 0);
		float right = w - pad - (axisRight.isEnabled() ? labelWidth(axisRight, yMin, yMax) + pad : 0);
		boolean legendTop = legend.getVerticalAlignment() == Legend.LegendVerticalAlignment.TOP;
		boolean xTop = xAxis.getPosition() == XAxis.XAxisPosition.TOP;
		float top = pad + textH / 2 + (legendTop ? legendH : 0) + (xAxis.isEnabled() && xTop ? textH : 0);
		float bottom = h - pad - (legendTop ? textH / 2 : legendH) - (xAxis.isEnabled() && !xTop ? textH : 0);
		// grid and axis labels
		paint.setStrokeWidth(1);
		for (int k = 0; k < TICKS; k++) {
			// Labels sit at five evenly spaced values from the data minimum to the maximum, while
			// MPAndroidChart picks rounded intervals and by default pads the y range.
			float yv = yMin + (yMax - yMin) * k / (TICKS - 1), y = bottom - (bottom - top) * k / (TICKS - 1);
			paint.setColor(Color.LTGRAY);
			c.drawLine(left, y, right, y, paint);
			paint.setColor(Color.DKGRAY);
			paint.setTextAlign(Paint.Align.RIGHT);
			if (axisLeft.isEnabled()) c.drawText(axisLeft.getFormattedLabel(yv), left - pad, y + paint.getTextSize() / 3, paint);
			paint.setTextAlign(Paint.Align.LEFT);
			if (axisRight.isEnabled()) c.drawText(axisRight.getFormattedLabel(yv), right + pad, y + paint.getTextSize() / 3, paint);
			if (!xAxis.isEnabled()) continue;
			float xv = xMin + (xMax - xMin) * k / (TICKS - 1), x = left + (right - left) * k / (TICKS - 1);
			paint.setColor(Color.LTGRAY);
			paint.setPathEffect(xAxis.getGridDashPathEffect());
			Path p = new Path();
			p.moveTo(x, top);
			p.lineTo(x, bottom);
			paint.setStyle(Paint.Style.STROKE);
			c.drawPath(p, paint);
			paint.setStyle(Paint.Style.FILL);
			paint.setPathEffect(null);
			paint.setColor(Color.DKGRAY);
			paint.setTextAlign(k == 0 ? Paint.Align.LEFT : k == TICKS - 1 ? Paint.Align.RIGHT : Paint.Align.CENTER);
			c.drawText(xAxis.getFormattedLabel(xv), x, xTop ? top - pad : bottom + textH - pad, paint);
		}
		// data sets
		paint.setStyle(Paint.Style.STROKE);
		for (ILineDataSet s : data.getDataSets()) {
			paint.setColor(s.getColor());
			paint.setStrokeWidth(s.getLineWidth() * d);
			Path path = new Path();
			for (int i = 0; i < s.getEntryCount(); i++) {
				Entry e = s.getEntryForIndex(i);
				float x = left + (e.getX() - xMin) / (xMax - xMin) * (right - left);
				float y = bottom - (e.getY() - yMin) / (yMax - yMin) * (bottom - top);
				if (i == 0) path.moveTo(x, y); else path.lineTo(x, y);
				if (s.isDrawCirclesEnabled()) c.drawCircle(x, y, 2 * d, paint);
			}
			c.drawPath(path, paint);
		}
		// legend and description
		paint.setStyle(Paint.Style.FILL);
		paint.setTextAlign(Paint.Align.LEFT);
		float form = legend.getFormSize() * d, space = legend.getXEntrySpace() * d, total = 0;
		for (ILineDataSet s : data.getDataSets()) total += form + pad + paint.measureText(String.valueOf(s.getLabel())) + space;
		Legend.LegendHorizontalAlignment ha = legend.getHorizontalAlignment();
		float lx = ha == Legend.LegendHorizontalAlignment.LEFT ? pad : ha == Legend.LegendHorizontalAlignment.RIGHT ? w - pad - total : (w - total) / 2;
		float ly = legendTop ? pad + legendH / 2 : h - pad - legendH / 2;
		for (ILineDataSet s : data.getDataSets()) {
			paint.setColor(s.getColor());
			c.drawRect(lx, ly - form / 2, lx + form, ly + form / 2, paint);
			lx += form + pad;
			paint.setColor(Color.DKGRAY);
			c.drawText(String.valueOf(s.getLabel()), lx, ly + paint.getTextSize() / 3, paint);
			lx += paint.measureText(String.valueOf(s.getLabel())) + space;
		}
		if (description != null && description.getText() != null && description.getText().length() > 0) {
			paint.setTextAlign(Paint.Align.RIGHT);
			c.drawText(description.getText(), w - pad, h - pad, paint);
		}
	}

	private float labelWidth(YAxis axis, float min, float max) {
		return Math.max(paint.measureText(axis.getFormattedLabel(min)), paint.measureText(axis.getFormattedLabel(max)));
	}
}
