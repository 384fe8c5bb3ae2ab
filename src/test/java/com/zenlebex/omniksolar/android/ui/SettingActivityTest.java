/*
 * Checks the settings screen by calling each preference's change listener as a confirmed dialog
 * would, then reading the summaries and Config.REFRESH_INTERVAL. An exchange value of 1 must show
 * as $, capacity in kW and the interval in minutes, with 2 minutes stored as 120000 ms. An empty
 * or too large interval must be refused and leave both unchanged.
 */
package com.zenlebex.omniksolar.android.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.preference.Preference;

import com.zenlebex.omniksolar.config.Config;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SettingActivityTest {

	// as the preference's dialog does when the user confirms a value
	private static void change(Preference preference, String value) {
		// Calls the listener directly, so only what the listener does is tested; its accept or
		// refuse result is dropped here.
		preference.getOnPreferenceChangeListener().onPreferenceChange(preference, value);
	}

	@Test
	public void changedValuesShowInTheirSummaryAndTheIntervalIsUsed() {
		SettingActivity activity = Robolectric.setupActivity(SettingActivity.class);
		Preference exchange = activity.findPreference(SettingActivity.EXCHANGE);
		Preference capacity = activity.findPreference(SettingActivity.CAPACITY);
		Preference interval = activity.findPreference(SettingActivity.INTERVAL);
		// The summary shown before any change.
		assertEquals("€", exchange.getSummary().toString());

		change(exchange, "1");
		change(capacity, "4.5");
		change(interval, "2");
		assertEquals("$", exchange.getSummary().toString());
		assertEquals("4.5 kW", capacity.getSummary().toString());
		assertEquals("2 minute(s)", interval.getSummary().toString());
		// Minutes are stored as milliseconds: 2 × 60 × 1000 = 120000.
		assertEquals(2 * 60 * 1000, Config.REFRESH_INTERVAL);

		// an emptied field or a number past an int is not taken: the last values stay
		assertFalse(interval.getOnPreferenceChangeListener().onPreferenceChange(interval, ""));
		assertFalse(interval.getOnPreferenceChangeListener().onPreferenceChange(interval, "99999999999"));
		assertEquals("2 minute(s)", interval.getSummary().toString());
		assertEquals(2 * 60 * 1000, Config.REFRESH_INTERVAL);
	}
}
