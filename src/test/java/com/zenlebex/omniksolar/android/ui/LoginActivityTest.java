package com.zenlebex.omniksolar.android.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.widget.EditText;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class LoginActivityTest {

	/**
	 * Looks the id up on the activity and casts it, so a view that is not an EditText fails the
	 * test with a ClassCastException.
	 */
	private static EditText field(LoginActivity activity, int id) {
		return (EditText) activity.findViewById(id);
	}

	@Test
	public void emptyFieldsAreRefusedOnTheirFieldAndNothingIsSent() {
		LoginActivity activity = Robolectric.setupActivity(LoginActivity.class);
		field(activity, R.id.et_password).setText("secret");
		activity.findViewById(R.id.btn_login).performClick();
		assertEquals(activity.getString(R.string.err_user_null),
				field(activity, R.id.et_username).getError().toString());

		field(activity, R.id.et_username).setText("alice");
		// A password of two spaces is expected to be refused like an empty one.
		field(activity, R.id.et_password).setText("  ");
		activity.findViewById(R.id.btn_login).performClick();
		assertEquals(activity.getString(R.string.err_pswd_null),
				field(activity, R.id.et_password).getError().toString());
		// Neither refused click may start another screen or write the login to the activity's
		// preferences.
		assertNull(shadowOf(activity).getNextStartedActivity());
		assertTrue(activity.getPreferences(0).getAll().isEmpty());
	}

	@Test
	public void aRecreatedScreenLeavesNoStaleEntryOnTheActivityStack() {
		ActivityController<LoginActivity> controller = Robolectric.buildActivity(LoginActivity.class).setup();
		LoginActivity first = controller.get();
		controller.recreate();
		ActivityStack stack = ActivityStack.getInstance();
		// The recreated instance is expected on top; once it is popped, the entry beneath must not
		// be the first, destroyed instance.
		assertSame(controller.get(), stack.popActivity());
		assertNotSame(first, stack.getCurrentActivity());
	}
}
