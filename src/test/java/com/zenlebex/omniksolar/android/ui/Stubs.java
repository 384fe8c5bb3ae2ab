package com.zenlebex.omniksolar.android.ui;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.TextView;

import com.zenlebex.omniksolar.config.Config;

import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;
import java.lang.reflect.Method;
import java.net.ServerSocket;
import java.time.Duration;
import java.net.Socket;
import java.util.concurrent.Callable;

/** Starts the stand-ins of stubs/ as the README does, and waits for the app's work. */
public class Stubs {

	/** Runs java stubs/NAME as its own process and waits until it listens on port. */
	public static Process start(int port, String... command) throws Exception {
		// Runs the child on the same java as the tests. java FILE.java runs a single source file
		// without compiling it first.
		String[] cmd = new String[command.length + 1];
		cmd[0] = System.getProperty("java.home") + "/bin/java";
		System.arraycopy(command, 0, cmd, 1, command.length);
		// Output goes to a log named after the source file, e.g. target/PortalServer.java.log for
		// the portal.
		Process process = new ProcessBuilder(cmd).redirectErrorStream(true)
				.redirectOutput(new File("target/" + new File(command[0]).getName() + ".log")).start();
		// Up to 300 tries 100 ms apart, so about 30 s before giving up.
		for (int i = 0; i < 300; i++) {
			try {
				new Socket("127.0.0.1", port).close();
				return process;
			} catch (Exception e) {
				Thread.sleep(100);
			}
		}
		// The process is killed before failing, so no child is left running.
		process.destroy();
		throw new IllegalStateException("no stand-in on port " + port);
	}

	/** The portal stand-in on a free port, Config.SERVER_URL pointed at it. */
	public static Process startPortal() throws Exception {
		// Port 0 lets the system pick a free port. It is closed again so the child can bind that
		// port.
		ServerSocket free = new ServerSocket(0);
		int port = free.getLocalPort();
		free.close();
		// Set before the child starts, so the app's requests go to this process.
		Config.SERVER_URL = "http://127.0.0.1:" + port + "/";
		return start(port, "stubs/portal/PortalServer.java", "" + port, "stubs/portal/portal.txt");
	}

	/** Runs the main looper (and its frames) until the condition holds; the app's tasks run on real threads. */
	public static void waitFor(Callable<Boolean> condition) throws Exception {
		// 200 rounds of 20 ms looper time plus a 50 ms real sleep, so about 10 s of real time
		// before timing out.
		for (int i = 0; i < 200; i++) {
			// Idling runs the results and frames posted to the main looper. The sleep gives
			// background threads time to progress.
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
			if (condition.call()) {
				return;
			}
			Thread.sleep(50);
		}
		throw new AssertionError("timed out");
	}

	/** Waits for the dialog the app shows (not its progress dialog) and gives its message. */
	public static String dialogMessage() throws Exception {
		// A ProgressDialog is also an AlertDialog, so it is skipped to wait for the message
		// dialog.
		waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null
				&& !(ShadowAlertDialog.getLatestAlertDialog() instanceof ProgressDialog));
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		return shadowOf(dialog).getMessage().toString();
	}

	/** True once a page of the curve's pager shows a chart holding text. */
	public static boolean chartHolds(Activity screen, String text) {
		ViewGroup pager = (ViewGroup) screen.findViewById(R.id.day_curveViewFlipper);
		for (int i = 0; i < pager.getChildCount(); i++) {
			WebView page = (WebView) pager.getChildAt(i);
			// A page that has loaded nothing yet is skipped.
			if (shadowOf(page).getLastLoadDataWithBaseURL() != null
					&& shadowOf(page).getLastLoadDataWithBaseURL().data.contains(text)) {
				return true;
			}
		}
		return false;
	}

	/**
	 * What a tap on a curve's date does: showDialog(id) creates the dialog with
	 * onCreateDialog(id, args), which Robolectric's showDialog does not call; then the user
	 * sets a date.
	 */
	public static void pickDate(Activity screen, int year, int month, int day) throws Exception {
		// onCreateDialog is protected, hence the reflection. The cast requires the app to answer
		// id 1 with a DatePickerDialog.
		Method create = Activity.class.getDeclaredMethod("onCreateDialog", int.class, Bundle.class);
		create.setAccessible(true);
		DatePickerDialog picker = (DatePickerDialog) create.invoke(screen, 1, null);
		picker.show();
		// month counts from 0, as in Calendar.
		picker.updateDate(year, month, day);
		picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
	}

	/** The home screen's seven income places (tv_home_NAME_6 … _0), left to right. */
	public static String digits(Activity screen, String name) throws Exception {
		StringBuffer sb = new StringBuffer();
		for (int i = 6; i >= 0; i--) {
			// Ids are looked up by field name, tv_home_NAME_6 first. A missing id throws
			// NoSuchFieldException.
			sb.append(((TextView) screen.findViewById(R.id.class.getField("tv_home_" + name + "_" + i).getInt(null))).getText());
		}
		return sb.toString();
	}

	/** A finger pulling the list down from its top. */
	public static void pull(View list) {
		// 41 events 20 px apart, moving 800 px down at x 100: DOWN first, UP last, MOVE between.
		for (int y = 10; y <= 810; y += 20) {
			int action = y == 10 ? MotionEvent.ACTION_DOWN : y == 810 ? MotionEvent.ACTION_UP : MotionEvent.ACTION_MOVE;
			long now = SystemClock.uptimeMillis();
			list.dispatchTouchEvent(MotionEvent.obtain(now, now, action, 100, y, 0));
		}
	}
}
