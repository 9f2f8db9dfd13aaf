// Stand-in for MPAndroidChart's ILineDataSet (not served by any registry): what LineChart reads from a line data set.
package com.github.mikephil.charting.interfaces.datasets;

import com.github.mikephil.charting.data.Entry;

public interface ILineDataSet {
	int getEntryCount();
	Entry getEntryForIndex(int i);
	String getLabel();
	int getColor();
	float getLineWidth();
	boolean isDrawCirclesEnabled();
}
