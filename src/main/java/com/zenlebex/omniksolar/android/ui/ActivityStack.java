/*
 * Keeps one process-wide stack of activities whose top is the most recently pushed; the static
 * fields mean every caller shares the same stack.
 */
package com.zenlebex.omniksolar.android.ui;

import android.app.Activity;

import java.util.Collections;
import java.util.Stack;

/**
 * Activity栈管理类
 * 
 */
public class ActivityStack {

	private static Stack<Activity> activityStack = new Stack<Activity>();
	private static ActivityStack instance = new ActivityStack();

	public static ActivityStack getInstance() {
		return instance;
	}

	public Activity getCurrentActivity() {
		Activity activity = null;
		// Returns null on an empty stack instead of letting lastElement throw.
		if (!activityStack.isEmpty())
			activity = activityStack.lastElement();
		return activity;
	}

	public Activity popActivity() {
		Activity activity = getCurrentActivity();
		if (activity != null) {
			// remove(Object) drops the first equal entry, so a duplicated activity loses its lower
			// copy, not the top one.
			activityStack.remove(activity);
		}
		return activity;
	}

	public void pushActivity(Activity activity) {
		activityStack.add(activity);
	}

	/** Drops a destroyed activity, wherever it stands. */
	public void removeActivity(Activity activity) {
		activityStack.removeAll(Collections.singleton(activity));
	}
	
	public boolean isEmpty() {
		return activityStack.isEmpty();
	}

}
