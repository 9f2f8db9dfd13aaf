// Stand-in for MPAndroidChart's YAxis (not served by any registry): the left or right value axis of a chart.
package com.github.mikephil.charting.components;

public class YAxis extends AxisBase {
}
