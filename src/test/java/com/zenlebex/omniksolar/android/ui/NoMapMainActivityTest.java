/*
 * Runs the shared plant-screen tests on NoMapMainActivity, whose map tab is expected to show only
 * a warning text, which the one extra test checks.
 */
package com.zenlebex.omniksolar.android.ui;

import static org.junit.Assert.assertEquals;

import android.app.Activity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class NoMapMainActivityTest extends PlantScreenJobs {

	@Override
	protected Class<? extends Activity> screenClass() {
		return NoMapMainActivity.class;
	}

	@Test
	public void mapTabShowsItsWarning() {
		click(R.id.btn_map);
		assertEquals(screen.getString(R.string.map_warning), text(R.id.tv_map_warning));
	}
}
