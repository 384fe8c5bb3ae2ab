/*
 * Lays its children side by side, each as wide as the pager, and shows one at a time by scrolling
 * to its offset. A sideways drag past the system touch slop is taken from the children and scrolls
 * with the finger. On release it moves at most one child left or right, clamped to the ends.
 * currentScreen ties layout, dragging and setCurrentScreen together, and the listener hears only
 * of switches made by a swipe.
 */
package com.zenlebex.omniksolar.android.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;

/**
 * Shows one full-size child at a time; a swipe snaps to the next or previous child.
 */
public class HorizontalPager extends ViewGroup {

	public interface OnScreenSwitchListener {
		void onScreenSwitched(int screen);
	}

	private int currentScreen;
	private float downX;
	private OnScreenSwitchListener onScreenSwitchListener;
	/**
	 * System touch slop in pixels; smaller moves count as taps.
	 */
	private final int touchSlop;

	public HorizontalPager(Context context, AttributeSet attrs) {
		super(context, attrs);
		touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
	}

	public void setOnScreenSwitchListener(OnScreenSwitchListener listener) {
		onScreenSwitchListener = listener;
	}

	/** Moves to the screen without telling the listener. */
	public void setCurrentScreen(int screen, boolean animate) {
		// Clamps to the valid range: with three children, 5 becomes 2 and -1 becomes 0; with no
		// children the result is 0.
		currentScreen = Math.max(0, Math.min(screen, getChildCount() - 1));
		scrollTo(currentScreen * getWidth(), 0);
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		for (int i = 0; i < getChildCount(); i++) {
			getChildAt(i).measure(widthMeasureSpec, heightMeasureSpec);
		}
	}

	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		int width = r - l;
		for (int i = 0; i < getChildCount(); i++) {
			View child = getChildAt(i);
			child.layout(i * width, 0, (i + 1) * width, b - t);
		}
		// Scrolling again after layout keeps the same child in view when the width changes.
		scrollTo(currentScreen * width, 0);
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {
		if (ev.getAction() == MotionEvent.ACTION_DOWN) {
			downX = ev.getX();
		}
		// Takes over the gesture once the finger has moved more than the slop sideways; until then
		// the children keep their touches.
		return ev.getAction() == MotionEvent.ACTION_MOVE && Math.abs(ev.getX() - downX) > touchSlop;
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		switch (ev.getAction()) {
		case MotionEvent.ACTION_DOWN:
			downX = ev.getX();
			break;
		case MotionEvent.ACTION_MOVE:
			// Follows the finger: at screen 1 with width 400, moving 30 px left scrolls to 430.
			scrollTo(currentScreen * getWidth() + (int) (downX - ev.getX()), 0);
			break;
		case MotionEvent.ACTION_UP:
		case MotionEvent.ACTION_CANCEL:
			float dx = ev.getX() - downX;
			int screen = currentScreen;
			// A leftward swipe (negative dx) goes to the next child and a rightward one to the
			// previous; a move within the slop snaps back.
			if (dx < -touchSlop) {
				screen++;
			} else if (dx > touchSlop) {
				screen--;
			}
			setCurrentScreen(screen, true);
			// screen equals currentScreen only if clamping changed nothing, so swiping past the
			// first or last child notifies no one.
			if (Math.abs(dx) > touchSlop && screen == currentScreen && onScreenSwitchListener != null) {
				onScreenSwitchListener.onScreenSwitched(currentScreen);
			}
			break;
		}
		return true;
	}
}
