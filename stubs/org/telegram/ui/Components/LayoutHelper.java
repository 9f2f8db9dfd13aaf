// Stand-in for Telegram's LayoutHelper (not served by any registry): builds RelativeLayout params with one rule.
package org.telegram.ui.Components;

import android.view.ViewGroup;
import android.widget.RelativeLayout;

public class LayoutHelper {
	public static final int MATCH_PARENT = ViewGroup.LayoutParams.MATCH_PARENT;
	public static final int WRAP_CONTENT = ViewGroup.LayoutParams.WRAP_CONTENT;

	public static RelativeLayout.LayoutParams createRelative(int width, int height, int rule) {
		RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(width, height);
		lp.addRule(rule);
		return lp;
	}
}
