/*
 * Drives the inverter settings screen under Robolectric against a kit server process on local TCP
 * 8899. It checks the result dialogs and the commands the kit logs. Each test reaches the screen
 * the way the app does, through the kit list and kit screen that KitJobsTest sets up, so a kit
 * process must be listening when a test starts. A test that stops the kit starts a new one before
 * it ends.
 */
package com.zenlebex.omniksolar.android.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.zenlebex.omniksolar.bean.KitBean;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.net.ServerSocket;
import java.nio.file.Files;
import java.nio.file.Paths;

/** Inverter settings, sent to the kit stand-in on 127.0.0.1 TCP 8899. */
@RunWith(RobolectricTestRunner.class)
public class InverterSettingActivityTest {

	/**
	 * Replaced whenever a test restarts the kit, so tearDown stops whichever instance is current.
	 */
	private static Process kit;

	private static Process startKit() throws Exception {
		return Stubs.start(8899, "stubs/kit/KitServer.java", "stubs/kit/kit.txt", "0");
	}

	@BeforeClass
	public static void setUp() throws Exception {
		kit = startKit();
	}

	@AfterClass
	public static void tearDown() throws Exception {
		kit.destroy();
		kit.waitFor();
	}

	/** The kit screen's right button opens the settings. */
	private static InverterSettingActivity openSettings() throws Exception {
		return settingsScreen().get();
	}

	/**
	 * Clicking the kit screen's right button only records the intent in the shadow; the settings
	 * activity is built from that intent and brought to resumed.
	 */
	private static ActivityController<InverterSettingActivity> settingsScreen() throws Exception {
		KitMainActivity screen = KitJobsTest.openKit();
		screen.findViewById(R.id.btn_right).performClick();
		return Robolectric.buildActivity(InverterSettingActivity.class,
				shadowOf(screen).getNextStartedActivity()).setup();
	}

	private static AlertDialog dialog() {
		return ShadowAlertDialog.getLatestAlertDialog();
	}

	/**
	 * Presses the positive button of the newest alert dialog, whether that is the input dialog or
	 * a result dialog.
	 */
	private static void run() {
		dialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
	}

	/**
	 * The commands the kit received are checked by searching this log text.
	 */
	private static String kitLog() throws Exception {
		return new String(Files.readAllBytes(Paths.get("target/KitServer.java.log")));
	}

	@Test
	public void setValueReachesTheKitAndRetryResendsTheSameCommand() throws Exception {
		InverterSettingActivity settings = openSettings();
		// Stopping the kit after the screen is open means the first send finds nothing on the
		// port.
		kit.destroy();
		kit.waitFor();
		settings.findViewById(R.id.setting_min_ac_voltage).performClick();
		((EditText) shadowOf(dialog()).getView()).setText("190");
		run();
		assertEquals("No Response Error", Stubs.dialogMessage());

		kit = startKit();
		// This press is on the error dialog; with the kit back, the test expects it to resend the
		// same 190 command, which the kit log then shows.
		run();
		assertEquals("Operation Success", Stubs.dialogMessage());
		assertTrue(kitLog().contains("set 12 04 = 190"));
	}

	@Test
	public void clearReachesTheKitAndTheNextReadHasNoErrors() throws Exception {
		openSettings().findViewById(R.id.setting_clear).performClick();
		run();
		assertEquals("Operation Success", Stubs.dialogMessage());

		KitMainActivity next = KitJobsTest.openKit();
		next.findViewById(R.id.btn_error).performClick();
		final ListView errors = (ListView) next.findViewById(R.id.errorListView);
		Stubs.waitFor(() -> errors.getEmptyView() != null);
		assertEquals("no error", ((TextView) errors.getEmptyView()).getText().toString());
	}

	@Test
	public void aCommandThatEndsWhileTheScreenIsAwayShowsItsResultOnReturn() throws Exception {
		ActivityController<InverterSettingActivity> settings = settingsScreen();
		kit.destroy();
		kit.waitFor();
		// a kit that takes the command and does not answer before the timeout
		ServerSocket silent = new ServerSocket(8899);
		try {
			settings.get().findViewById(R.id.setting_clear).performClick();
			run();
			// Running the main looper's queued tasks lets the send start before the screen is
			// paused and stopped.
			shadowOf(Looper.getMainLooper()).idle();
			settings.pause().stop();
			// The timeout result is expected to arrive while the screen is stopped.
			assertEquals("No Response Error", Stubs.dialogMessage());
		} finally {
			silent.close();
			// Restarting the kit in finally keeps port 8899 served for the following tests even if
			// an assertion fails.
			kit = startKit();
		}
		settings.restart().start().resume();
		// After the screen returns, no progress dialog may still be showing.
		assertFalse(ShadowDialog.getShownDialogs().stream()
				.anyMatch(d -> d instanceof ProgressDialog && d.isShowing()));
	}

	@Test
	public void aCommandTheKitRefusesShowsOperationFailed() throws Exception {
		KitBean other = new KitBean();
		other.ipAddr = "127.0.0.1";
		// A serial number one above the kit's own, for which the kit is expected to answer with a
		// refusal.
		other.sn = "1612345679";
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), InverterSettingActivity.class)
				.putExtra("kitBean", other);
		InverterSettingActivity settings = Robolectric.buildActivity(InverterSettingActivity.class, intent)
				.setup().get();
		settings.findViewById(R.id.setting_regulation).performClick();
		// The first list item is chosen, and no positive button press follows before the result is
		// read.
		shadowOf(dialog()).clickOnItem(0);
		assertEquals("Operation Failed", Stubs.dialogMessage());
	}

	@Test
	public void anEmptyOrZeroNumberIsRefusedAndNothingIsSent() throws Exception {
		InverterSettingActivity settings = openSettings();
		for (String input : new String[] { "", "0" }) {
			settings.findViewById(R.id.setting_max_ac_power).performClick();
			((EditText) shadowOf(dialog()).getView()).setText(input);
			run();
		}
		// Each refused input shows a toast, so two toasts mean both inputs were handled.
		Stubs.waitFor(() -> ShadowToast.shownToastCount() == 2);
		assertEquals("Please enter a number", ShadowToast.getTextOfLatestToast());
		// The pause gives any command that was sent anyway time to reach the kit log before the
		// log is checked.
		Thread.sleep(500);
		assertFalse(kitLog().contains("set 13 0b"));
	}
}
