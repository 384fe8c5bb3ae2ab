package com.zenlebex.omniksolar.android.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.CheckBox;
import android.widget.EditText;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class PortalLoginTest {

	private static Process portal;

	@BeforeClass
	public static void startPortal() throws Exception {
		portal = Stubs.startPortal();
	}

	@AfterClass
	public static void stopPortal() {
		portal.destroy();
	}

	/**
	 * Fills both fields and clicks login without waiting; callers wait for the intent or the
	 * dialog themselves.
	 */
	private static LoginActivity login(String user, String password) {
		LoginActivity activity = Robolectric.setupActivity(LoginActivity.class);
		((EditText) activity.findViewById(R.id.et_username)).setText(user);
		((EditText) activity.findViewById(R.id.et_password)).setText(password);
		activity.findViewById(R.id.btn_login).performClick();
		return activity;
	}

	@Test
	public void knownUserOpensThePlantList() throws Exception {
		final LoginActivity activity = login("alice", "sunshine");
		Stubs.waitFor(() -> shadowOf(activity).peekNextStartedActivity() != null);
		Intent next = shadowOf(activity).getNextStartedActivity();
		assertEquals(PlantListActivity.class.getName(), next.getComponent().getClassName());
		assertEquals("alice", next.getStringExtra("username"));
		// Only the token's length is fixed; its value comes from the portal.
		assertEquals(32, next.getStringExtra("token").length());
	}

	@Test
	public void rememberedLoginKeepsNoClearPasswordAndLogsInAgain() throws Exception {
		final LoginActivity first = Robolectric.setupActivity(LoginActivity.class);
		((EditText) first.findViewById(R.id.et_username)).setText("alice");
		((EditText) first.findViewById(R.id.et_password)).setText("sunshine");
		((CheckBox) first.findViewById(R.id.ckbox_remember)).setChecked(true);
		first.findViewById(R.id.btn_login).performClick();
		Stubs.waitFor(() -> shadowOf(first).peekNextStartedActivity() != null);
		// The saved preferences must not hold the password as it was typed.
		assertFalse(first.getPreferences(0).getAll().toString().contains("sunshine"));

		// A new screen is expected to be filled from the saved login, so clicking login without
		// typing must succeed for the same user.
		final LoginActivity next = Robolectric.setupActivity(LoginActivity.class);
		assertEquals("alice", ((EditText) next.findViewById(R.id.et_username)).getText().toString());
		assertTrue(((CheckBox) next.findViewById(R.id.ckbox_remember)).isChecked());
		next.findViewById(R.id.btn_login).performClick();
		Stubs.waitFor(() -> shadowOf(next).peekNextStartedActivity() != null);
		assertEquals("alice", shadowOf(next).getNextStartedActivity().getStringExtra("username"));
	}

	@Test
	public void wrongPasswordShowsThePortalsMessage() throws Exception {
		login("alice", "rain");
		// dialogMessage skips the progress dialog and waits for the alert the failed login shows.
		assertEquals("Wrong user name or password", Stubs.dialogMessage());
	}

	@Test
	public void demoLogsInAsGuest() throws Exception {
		final LoginActivity activity = Robolectric.setupActivity(LoginActivity.class);
		activity.findViewById(R.id.btn_demo).performClick();
		Stubs.waitFor(() -> shadowOf(activity).peekNextStartedActivity() != null);
		assertEquals("guest", shadowOf(activity).getNextStartedActivity().getStringExtra("username"));
	}
}
