// Stand-in for MPAndroidChart's LineData (not served by any registry): the data sets of one LineChart.
package com.github.mikephil.charting.data;

import com.github.mikephil.charting.interfaces.datasets.ILineDataSet;

import java.util.List;

public class LineData {
	private final List<ILineDataSet> sets;

	public LineData(List<ILineDataSet> sets) {
		this.sets = sets;
	}

	public List<ILineDataSet> getDataSets() { return sets; }
}
