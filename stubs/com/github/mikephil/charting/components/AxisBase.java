// Stand-in for MPAndroidChart's AxisBase (not served by any registry): enabled flag, grid dash and label formatter of an axis.
package com.github.mikephil.charting.components;

import android.graphics.DashPathEffect;

import com.github.mikephil.charting.formatter.IAxisValueFormatter;

import java.text.DecimalFormat;

public class AxisBase {
	private boolean enabled = true;
	private DashPathEffect gridDash;
	private IAxisValueFormatter formatter;

	public void setEnabled(boolean enabled) { this.enabled = enabled; }
	public boolean isEnabled() { return enabled; }

	public void enableGridDashedLine(float lineLength, float spaceLength, float phase) {
		gridDash = new DashPathEffect(new float[]{lineLength, spaceLength}, phase);
	}
	public DashPathEffect getGridDashPathEffect() { return gridDash; }

	public void setValueFormatter(IAxisValueFormatter f) { formatter = f; }

	/** The label of value v: through the formatter if one is set, else the number with at most one decimal. */
	public String getFormattedLabel(float v) {
		return formatter != null ? formatter.getFormattedValue(v, this) : new DecimalFormat("#.#").format(v);
	}
}
