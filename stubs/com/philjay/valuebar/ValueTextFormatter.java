// Stand-in for the ValueBar library's ValueTextFormatter (not served by any registry): texts for a ValueBar's value, min and max.
package com.philjay.valuebar;

public interface ValueTextFormatter {
	String getValueText(float value, float maxVal, float minVal);
	String getMinVal(float minVal);
	String getMaxVal(float maxVal);
}
