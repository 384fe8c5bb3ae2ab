/*
 * Registers each activity on the shared stack when it is created and removes it when it is
 * destroyed, and offers helpers that pop entries and finish them. The back key pops the top entry
 * before default key handling runs.
 */
package com.zenlebex.omniksolar.android.ui;

import android.app.Activity;
import android.os.Bundle;
import android.view.KeyEvent;

public class BaseActivity extends Activity {

	private ActivityStack activityStack;

	/**
	 * Called when the activity is first created.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		activityStack = ActivityStack.getInstance();
		activityStack.pushActivity(this);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		activityStack.removeActivity(this);
	}

	/**
	 * 监听按键事件
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			// Pops before super handles the key, so the entry is already gone and a later
			// removeActivity from onDestroy finds nothing.
			activityStack.popActivity();
		}
		return super.onKeyDown(keyCode, event);
	}

	/**
	 * 关闭当前Activity
	 */
	public void finishCurrentActivity() {
		Activity activity = activityStack.popActivity();
		if (activity != null)
			activity.finish();
	}

	/**
	 * 关闭所有的Activity
	 */
	public void finishAllActivity() {
		// 关闭此应用中的所有Activity
		while (true) {
			// The loop ends because each finishCurrentActivity call pops one entry from a
			// non-empty stack.
			if (activityStack.isEmpty()) {
				break;
			}
			finishCurrentActivity();
		}
	}

	public void finishBackgroundActivity() {
		// 记住当前Activity
		Activity currentActivity = activityStack.popActivity();
		finishAllActivity();
		// 把当前Activity放回栈中
		if (currentActivity != null) {
			activityStack.pushActivity(currentActivity);
		}
	}
}
