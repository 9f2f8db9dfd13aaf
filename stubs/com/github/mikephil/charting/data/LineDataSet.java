// Stand-in for MPAndroidChart's LineDataSet (not served by any registry): entries, label and line style.
// Value texts and fills are not drawn by the stand-in LineChart; their settings are only kept.
package com.github.mikephil.charting.data;

import android.graphics.Color;

import com.github.mikephil.charting.interfaces.datasets.ILineDataSet;

import java.util.List;

public class LineDataSet implements ILineDataSet {
	private final List<Entry> entries;
	private final String label;
	private int color = Color.rgb(140, 234, 255), fillColor = color, fillAlpha = 85;
	private float lineWidth = 1f, valueTextSize = 9f;
	private boolean drawCircles = true;

	public LineDataSet(List<Entry> entries, String label) {
		this.entries = entries;
		this.label = label;
	}

	public int getEntryCount() { return entries.size(); }
	public Entry getEntryForIndex(int i) { return entries.get(i); }
	public String getLabel() { return label; }
	public int getColor() { return color; }
	public float getLineWidth() { return lineWidth; }
	public boolean isDrawCirclesEnabled() { return drawCircles; }

	public void setColor(int color) { this.color = color; }
	public void setLineWidth(float width) { lineWidth = width; }
	public void setDrawCircles(boolean enabled) { drawCircles = enabled; }
	public void setValueTextSize(float size) { valueTextSize = size; }
	public void setFillAlpha(int alpha) { fillAlpha = alpha; }
	public void setFillColor(int color) { fillColor = color; }
}
