// Stand-in for MPAndroidChart's XAxis (not served by any registry): an axis whose labels sit above or below the chart.
package com.github.mikephil.charting.components;

public class XAxis extends AxisBase {
	public enum XAxisPosition { TOP, BOTTOM }

	private XAxisPosition position = XAxisPosition.TOP;

	public void setPosition(XAxisPosition p) { position = p; }
	public XAxisPosition getPosition() { return position; }
}
