// Stand-in for MPAndroidChart's Legend (not served by any registry): where and how big the data set legend is drawn.
package com.github.mikephil.charting.components;

public class Legend {
	public enum LegendHorizontalAlignment { LEFT, CENTER, RIGHT }
	public enum LegendVerticalAlignment { TOP, BOTTOM }

	private LegendHorizontalAlignment horizontal = LegendHorizontalAlignment.LEFT;
	private LegendVerticalAlignment vertical = LegendVerticalAlignment.BOTTOM;
	private float formSize = 8f, xEntrySpace = 6f;

	public void setHorizontalAlignment(LegendHorizontalAlignment a) { horizontal = a; }
	public LegendHorizontalAlignment getHorizontalAlignment() { return horizontal; }
	public void setVerticalAlignment(LegendVerticalAlignment a) { vertical = a; }
	public LegendVerticalAlignment getVerticalAlignment() { return vertical; }
	public void setFormSize(float dp) { formSize = dp; }
	public float getFormSize() { return formSize; }
	public void setXEntrySpace(float dp) { xEntrySpace = dp; }
	public float getXEntrySpace() { return xEntrySpace; }
}
