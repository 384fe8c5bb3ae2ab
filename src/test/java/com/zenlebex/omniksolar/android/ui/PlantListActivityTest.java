package com.zenlebex.omniksolar.android.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.zenlebex.omniksolar.bean.Error;
import com.zenlebex.omniksolar.util.ZenlebexUtil;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class PlantListActivityTest {

	/**
	 * Set once per class; Stubs.startPortal also points Config.SERVER_URL at this process's port.
	 */
	private static Process portal;

	@BeforeClass
	public static void startPortal() throws Exception {
		portal = Stubs.startPortal();
	}

	@AfterClass
	public static void stopPortal() {
		portal.destroy();
	}

	/** Logs in with the demo button and opens the plant list it starts. */
	static PlantListActivity openPlantList() throws Exception {
		final LoginActivity login = Robolectric.setupActivity(LoginActivity.class);
		login.findViewById(R.id.btn_demo).performClick();
		// The login request runs off the main thread, so the test polls until an intent is queued;
		// peek leaves it there for getNextStartedActivity.
		Stubs.waitFor(() -> shadowOf(login).peekNextStartedActivity() != null);
		final PlantListActivity list = Robolectric.buildActivity(PlantListActivity.class,
				shadowOf(login).getNextStartedActivity()).setup().get();
		// The count includes the pull-to-refresh list's header and footer views, so they are
		// subtracted to count exactly two plant rows.
		Stubs.waitFor(() -> rows(list).getCount() - rows(list).getHeaderViewsCount()
				- rows(list).getFooterViewsCount() == 2);
		return list;
	}

	static ListView rows(PlantListActivity list) {
		return ((PullToRefreshListView) list.findViewById(R.id.plantListView)).getRefreshableView();
	}

	static String row(PlantListActivity list, int position) {
		// Positions count the header view at 0, so position 1 is the first plant.
		View view = rows(list).getAdapter().getView(position, null, rows(list));
		return ((TextView) view.findViewById(R.id.tv_station_title)).getText() + " / "
				+ ((TextView) view.findViewById(R.id.tv_station_power)).getText();
	}

	/** Opens the plant screen from the plant list's first plant. */
	static Intent openFirstPlant(PlantListActivity list) {
		// Position and id 1 skip the header and click the first plant.
		rows(list).performItemClick(null, 1, 1);
		return shadowOf(list).getNextStartedActivity();
	}

	@Test
	public void listsThePlantsWithTheirPowerAndKeepsTheirPictures() throws Exception {
		PlantListActivity list = openPlantList();
		assertEquals("1. Demo Roof / Power: 2200W", row(list, 1));
		assertEquals("2. Barn / Power: 2100W", row(list, 2));
		// Plant 1's picture is expected among the app's files and plant 2's is not.
		assertTrue(list.getFileStreamPath("plant1.png").exists());
		assertFalse(list.getFileStreamPath("plant2.png").exists());
	}

	@Test
	public void pullingDownReloadsTheList() throws Exception {
		final PlantListActivity list = openPlantList();
		final PullToRefreshListView view = (PullToRefreshListView) list.findViewById(R.id.plantListView);
		// The pull must put the list into refreshing at once, and the reload must end it.
		Stubs.pull(view);
		assertTrue(view.isRefreshing());
		Stubs.waitFor(() -> !view.isRefreshing());
		assertEquals("1. Demo Roof / Power: 2200W", row(list, 1));
	}

	@Test
	public void aRowOpensThePlantScreenWithThePlant() throws Exception {
		Intent intent = openFirstPlant(openPlantList());
		assertEquals(MainActivity.class.getName(), intent.getComponent().getClassName());
		assertEquals("1", intent.getStringExtra("stationID"));
		assertEquals("Demo Roof", intent.getStringExtra("name"));
		assertEquals("1", intent.getStringExtra("timezone"));
		assertEquals("plant1.png", intent.getStringExtra("pic"));
		assertEquals("guest", intent.getStringExtra("username"));
	}

	@Test
	public void settingsAndLogout() throws Exception {
		PlantListActivity list = openPlantList();
		list.findViewById(R.id.btn_right).performClick();
		assertEquals(SettingActivity.class.getName(),
				shadowOf(list).getNextStartedActivity().getComponent().getClassName());

		// Read before logout so that afterwards the test can check the portal no longer accepts
		// it.
		final String token = list.getIntent().getStringExtra("token");
		list.findViewById(R.id.btn_left).performClick();
		assertEquals(LoginActivity.class.getName(),
				shadowOf(list).getNextStartedActivity().getComponent().getClassName());
		assertTrue(list.isFinishing());
		// The token is ended in the background, so the test polls until a plant-list request with
		// it returns an Error.
		Stubs.waitFor(() -> ZenlebexUtil.getPlantList(list, "guest", token) instanceof Error);
	}
}
