// Stand-in for the SlidingMenu library's SlidingMenu (not served by any registry): a FrameLayout holding the content and a
// menu view that is shown over the content (leaving behindOffset of it uncovered) or hidden. No animation; while the menu
// shows, the content is dimmed by the fade degree, the shadow drawable lies along the menu's edge, and a touch on the
// content closes the menu. Touch mode above lets a swipe from the edge (margin) or anywhere (fullscreen) open it.
package com.jeremyfeinstein.slidingmenu.lib;

import android.app.Activity;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.FrameLayout;

/**
 * Unlike the library, showMenu, showContent and toggle change the menu's visibility at once, so
 * OnClosedListener runs inside showContent instead of after a closing animation.
 */
public class SlidingMenu extends FrameLayout {
	/**
	 * The library also has a LEFT_RIGHT mode; here any mode other than LEFT puts the menu on the
	 * right.
	 */
	public static final int LEFT = 0, RIGHT = 1;
	public static final int SLIDING_WINDOW = 0, SLIDING_CONTENT = 1;
	public static final int TOUCHMODE_MARGIN = 0, TOUCHMODE_FULLSCREEN = 1, TOUCHMODE_NONE = 2;

	public interface OnClosedListener {
		void onClosed();
	}

	private View menu;
	private Drawable shadow;
	private int mode = LEFT, touchModeAbove = TOUCHMODE_MARGIN, shadowWidth, behindOffset;
	private float fadeDegree, downX = -1;
	private OnClosedListener closedListener;

	public SlidingMenu(Context context) { this(context, null); }

	public SlidingMenu(Context context, AttributeSet attrs) {
		super(context, attrs);
		setWillNotDraw(false);
	}

	/** Moves the activity's content (SLIDING_CONTENT) or its whole window view (SLIDING_WINDOW) into this view. */
	public void attachToActivity(Activity activity, int slideStyle) {
		ViewGroup parent = slideStyle == SLIDING_WINDOW ? (ViewGroup) activity.getWindow().getDecorView()
				: (ViewGroup) activity.findViewById(android.R.id.content);
		for (int i = 0; parent.getChildCount() > 0; i++) {
			View child = parent.getChildAt(0);
			parent.removeViewAt(0);
			addView(child, i, child.getLayoutParams());
		}
		parent.addView(this, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
	}

	public void setMenu(int layoutRes) { setMenu(LayoutInflater.from(getContext()).inflate(layoutRes, null)); }

	public void setMenu(View v) {
		if (menu != null) removeView(menu);
		menu = v;
		v.setVisibility(GONE);
		v.setClickable(true);
		addView(v);
		placeMenu();
	}

	public View getMenu() { return menu; }

	public void setMode(int mode) { this.mode = mode; placeMenu(); }

	public void setBehindOffsetRes(int resId) { behindOffset = getResources().getDimensionPixelSize(resId); placeMenu(); }

	public void setShadowWidth(int pixels) { shadowWidth = pixels; invalidate(); }

	public void setShadowDrawable(int resId) { shadow = getContext().getDrawable(resId); invalidate(); }

	public void setFadeDegree(float degree) { fadeDegree = degree; invalidate(); }

	public void setTouchModeAbove(int mode) { touchModeAbove = mode; }

	public void setOnClosedListener(OnClosedListener l) { closedListener = l; }

	public boolean isMenuShowing() { return menu != null && menu.getVisibility() == VISIBLE; }

	public void showMenu() { if (menu != null) menu.setVisibility(VISIBLE); }

	public void showContent() {
		if (!isMenuShowing()) return;
		menu.setVisibility(GONE);
		if (closedListener != null) closedListener.onClosed();
	}

	public void toggle() { if (isMenuShowing()) showContent(); else showMenu(); }

	private void placeMenu() {
		if (menu == null) return;
		LayoutParams lp = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT, mode == LEFT ? Gravity.LEFT : Gravity.RIGHT);
		if (mode == LEFT) lp.rightMargin = behindOffset; else lp.leftMargin = behindOffset;
		menu.setLayoutParams(lp);
	}

	@Override
	protected boolean drawChild(Canvas canvas, View child, long drawingTime) {
		if (child == menu && isMenuShowing()) {
			canvas.drawColor(Color.argb(Math.round(fadeDegree * 255), 0, 0, 0));
			if (shadow != null) {
				int edge = mode == LEFT ? menu.getRight() : menu.getLeft();
				shadow.setBounds(mode == LEFT ? edge : edge - shadowWidth, 0, mode == LEFT ? edge + shadowWidth : edge, getHeight());
				shadow.draw(canvas);
			}
		}
		return super.drawChild(canvas, child, drawingTime);
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent e) {
		float x = e.getX();
		if (isMenuShowing()) {
			if (e.getActionMasked() != MotionEvent.ACTION_DOWN || (x >= menu.getLeft() && x <= menu.getRight())) return false;
			showContent();
			return true;
		}
		if (menu == null || touchModeAbove == TOUCHMODE_NONE) return false;
		if (e.getActionMasked() == MotionEvent.ACTION_DOWN) {
			float margin = 48 * getResources().getDisplayMetrics().density;
			boolean atEdge = mode == LEFT ? x < margin : x > getWidth() - margin;
			downX = touchModeAbove == TOUCHMODE_FULLSCREEN || atEdge ? x : -1;
		} else if (e.getActionMasked() == MotionEvent.ACTION_MOVE && downX >= 0
				&& Math.abs(x - downX) > ViewConfiguration.get(getContext()).getScaledTouchSlop() && (x > downX) == (mode == LEFT)) {
			downX = -1;
			showMenu();
			return true;
		}
		return false;
	}
}
