package com.zenlebex.omniksolar.android.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.widget.CheckBox;
import android.widget.EditText;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class LoginActivityTest {

	@Test
	public void emptyUserNameIsRefusedOnItsField() {
		LoginActivity activity = Robolectric.setupActivity(LoginActivity.class);
		((EditText) activity.findViewById(R.id.et_password)).setText("secret");
		activity.findViewById(R.id.btn_login).performClick();
		assertEquals(activity.getString(R.string.err_user_null),
				((EditText) activity.findViewById(R.id.et_username)).getError().toString());
		assertNull(shadowOf(activity).getNextStartedActivity());
	}
}
