package com.zenlebex.omniksolar.android.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.widget.ExpandableListView;
import android.widget.HeaderViewListAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.zenlebex.omniksolar.bean.Error;
import com.zenlebex.omniksolar.config.Config;
import com.zenlebex.omniksolar.util.ZenlebexUtil;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowInstrumentation;

import java.time.Duration;

/** The plant screen's jobs, run on MainActivity and NoMapMainActivity alike. */
public abstract class PlantScreenJobs {

	/**
	 * Static, so each subclass's test run starts and destroys its own portal.
	 */
	private static Process portal;
	/**
	 * Controller of the screen built before each test; the refresh test pauses and resumes it.
	 */
	protected ActivityController<? extends Activity> controller;
	/**
	 * The plant screen under test; the test of a plant above its capacity replaces it with the
	 * second plant's screen.
	 */
	protected Activity screen;

	protected abstract Class<? extends Activity> screenClass();

	@BeforeClass
	public static void startPortal() throws Exception {
		portal = Stubs.startPortal();
	}

	@AfterClass
	public static void stopPortal() {
		portal.destroy();
	}

	/** Login, plant list, first plant: the plant screen as the app opens it. */
	@Before
	public void openFirstPlant() throws Exception {
		PlantListActivity list = PlantListActivityTest.openPlantList();
		// The list starts MainActivity; setClass sends the same extras to the subclass's screen
		// class.
		Intent intent = PlantListActivityTest.openFirstPlant(list).setClass(list, screenClass());
		// a touch screen: without touch mode the error list follows its selected loading footer down and loads page 2 at once
		ShadowInstrumentation.getInstrumentation().setInTouchMode(true);
		controller = Robolectric.buildActivity(screenClass(), intent).setup();
		screen = controller.get();
		// Data arrives from the portal on another thread; a non-empty power text marks the first
		// load as done.
		Stubs.waitFor(() -> text(R.id.tv_home_power).length() > 0);
	}

	protected String text(int id) {
		return ((TextView) screen.findViewById(id)).getText().toString();
	}

	protected void click(int id) {
		screen.findViewById(id).performClick();
	}

	/**
	 * Joins the named figure's seven places from place 6 down to 0, so the result reads left to
	 * right.
	 */
	protected String digits(String name) throws Exception {
		return Stubs.digits(screen, name);
	}

	@Test
	public void homeShowsIncomePowerAndEnergy() throws Exception {
		assertEquals("Demo Roof", text(R.id.tv_home_name));
		assertEquals("€", text(R.id.tv_home_unit));
		// The today figure is shorter than seven places, so its leading places are blank and are
		// trimmed off.
		assertEquals("1.25", digits("today").trim());
		assertEquals("3128.33", digits("total"));
		// Power is shown in kW with three decimals: 2200 W gives 2.200.
		assertEquals("2.200", text(R.id.tv_home_power));
		// 2.2 kW of 3 kW: ceil(2.2 / 3 * 17)
		assertEquals(R.drawable.circle13,
				shadowOf(((ImageView) screen.findViewById(R.id.iv_home_power)).getDrawable()).getCreatedFromResId());
		assertEquals("E-Today: 5.70kWh", text(R.id.tv_home_etoday));
		assertEquals("E-Total: 14219.7kWh", text(R.id.tv_home_etotal));
	}

	@Test
	public void homeOfAPlantAboveItsCapacityWithAFiveDigitTotal() throws Exception {
		PlantListActivity list = PlantListActivityTest.openPlantList();
		// Position 2 is the second plant, Barn, after the header.
		PlantListActivityTest.rows(list).performItemClick(null, 2, 2);
		Intent intent = shadowOf(list).getNextStartedActivity().setClass(list, screenClass());
		screen = Robolectric.buildActivity(screenClass(), intent).setup().get();
		// Waits for Barn's power, 2100 W shown as 2.100.
		Stubs.waitFor(() -> text(R.id.tv_home_power).equals("2.100"));
		// 2.1 kW of 2 kW: the full circle
		assertEquals(R.drawable.circle17,
				shadowOf(((ImageView) screen.findViewById(R.id.iv_home_power)).getDrawable()).getCreatedFromResId());
		// 10920.00 in seven places: its last seven, the point where it always is
		assertEquals("0920.00", digits("total"));
	}

	@Test
	public void homeRefreshesEveryIntervalOnlyWhileShown() throws Exception {
		((TextView) screen.findViewById(R.id.tv_home_power)).setText("");
		// While paused, two whole intervals of main-looper time must not bring a reload that
		// refills the cleared text.
		controller.pause();
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2L * Config.REFRESH_INTERVAL));
		// The real sleep gives a request started on another thread time to finish before the
		// looper runs again, so a late update would still be seen.
		Thread.sleep(1000);
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("", text(R.id.tv_home_power));

		controller.resume();
		// After resume, one interval of looper time is enough for a reload to refill the text.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(Config.REFRESH_INTERVAL));
		Stubs.waitFor(() -> text(R.id.tv_home_power).equals("2.200"));
	}

	@Test
	public void homeRowsOpenDetailAndSaving() throws Exception {
		ListView rows = (ListView) screen.findViewById(R.id.home_subListView);
		// Row 0 of the home list opens the detail screen and row 1 the saving screen.
		rows.performItemClick(null, 0, 0);
		Activity detail = Robolectric.buildActivity(DetailActivity.class,
				shadowOf(screen).getNextStartedActivity()).setup().get();
		assertEquals("Power:2200W", ((TextView) detail.findViewById(R.id.tv_detail_power)).getText().toString());
		ListView lines = (ListView) detail.findViewById(R.id.listView_detail);
		assertEquals("Dam 1, Amsterdam, Netherlands", lines.getAdapter().getItem(0));
		assertEquals("Commissioning 2012-05-01", lines.getAdapter().getItem(1));
		assertEquals("Last received 2026-12-01 12:00", lines.getAdapter().getItem(3));
		// One group per inverter, two for this plant.
		assertEquals(2, ((ExpandableListView) detail.findViewById(R.id.listView_inverters))
				.getExpandableListAdapter().getGroupCount());
		assertNotNull(((ImageView) detail.findViewById(R.id.iv_detail_station)).getDrawable());

		rows.performItemClick(null, 1, 1);
		Activity saving = Robolectric.buildActivity(SavingActivity.class,
				shadowOf(screen).getNextStartedActivity()).setup().get();
		assertEquals("Saved trees total: 388.198",
				((TextView) saving.findViewById(R.id.tv_saving_saved_trees_total)).getText().toString());
		assertEquals("Reduced CO2 total: 11.162T",
				((TextView) saving.findViewById(R.id.tv_saving_reduced_co2_total)).getText().toString());
	}

	@Test
	public void curvesForAPickedDayAndItsMonthYearAndTotal() throws Exception {
		click(R.id.btn_curve);
		// DatePickerDialog months start at 0, so 11 is December and the picked day is 2026-12-01.
		Stubs.pickDate(screen, 2026, 11, 1);
		Stubs.waitFor(() -> text(R.id.tv_curve_datepower).equals("Σ:5.70kWh"));
		assertEquals("2026-12-01", text(R.id.tv_date));
		// readings in W as kW, labelled in the plant's zone (UTC+1)
		assertTrue(Stubs.chartHolds(screen, "[0,0.40],[1,1.60],[2,2.60],[3,2.20],[4,],[5,],"));
		assertTrue(Stubs.chartHolds(screen, "[0,\"09:00\"],[1,\"10:00\"],[2,\"11:00\"],[3,\"12:00\"],"));

		click(R.id.iv_pre);
		// iv_pre steps back one day, to 2026-11-30.
		Stubs.waitFor(() -> text(R.id.tv_curve_datepower).equals("Σ:4.50kWh"));
		assertEquals("2026-11-30", text(R.id.tv_date));

		click(R.id.radio_month);
		// After switching to the month view, waits until a chart holds its first two bars.
		Stubs.waitFor(() -> Stubs.chartHolds(screen, "[0,0.00],[1,0.00],"));
		assertEquals("2026-11", text(R.id.tv_date));
		// one bar a day from the 1st: the 30th's readings on bar 29
		assertTrue(Stubs.chartHolds(screen, "[28,0.00],[29,4.50]"));
		assertTrue(Stubs.chartHolds(screen, "[25,\"26\"],[29,\"30\"],"));
		click(R.id.radio_year);
		Stubs.waitFor(() -> text(R.id.tv_curve_datepower).equals("Σ:10.20kWh"));
		// Year bars are labelled by month and, below, the total's bars by year.
		assertTrue(Stubs.chartHolds(screen, "[0,\"11\"],[1,\"12\"],"));
		click(R.id.radio_total);
		Stubs.waitFor(() -> text(R.id.tv_curve_datepower).equals("Σ:28.10kWh"));
		assertTrue(Stubs.chartHolds(screen, "[0,\"2025\"],[1,\"2026\"],"));
	}

	/**
	 * The list's adapter is a HeaderViewListAdapter wrapping the error rows, so counting the
	 * wrapped adapter leaves out the loading footer.
	 */
	private static int rowsOf(ListView list) {
		return ((HeaderViewListAdapter) list.getAdapter()).getWrappedAdapter().getCount();
	}

	@Test
	public void errorsArePagedUntilThePortalHasNoMore() throws Exception {
		click(R.id.btn_error);
		final ListView errors = (ListView) screen.findViewById(R.id.errorListView);
		// The first page holds 20 errors.
		Stubs.waitFor(() -> rowsOf(errors) == 20);
		android.view.View first = errors.getAdapter().getView(0, null, errors);
		assertEquals("1.Inverter: NLDN2012A0001002",
				((TextView) first.findViewById(R.id.tv_error_title)).getText().toString());
		assertEquals("2026-11-24 08:10:00", ((TextView) first.findViewById(R.id.tv_error_date)).getText().toString());

		// Position 20 is the loading footer after the 20 rows; selecting it asks for the next
		// page, which brings three more.
		errors.setSelection(20);
		Stubs.waitFor(() -> rowsOf(errors) == 23);
		// With all 23 rows loaded, moving to the end again must show the no-more dialog instead of
		// loading a further page.
		errors.setSelection(22);
		assertEquals("No more errors", Stubs.dialogMessage());
	}

	@Test
	public void aboutRowWithALinkOpensIt() {
		click(R.id.btn_about);
		ListView rows = (ListView) screen.findViewById(R.id.aboutListView);
		// Two about rows, of which only the second carries a link.
		assertEquals(2, rows.getAdapter().getCount());
		rows.performItemClick(null, 0, 0);
		assertNull(shadowOf(screen).getNextStartedActivity());
		rows.performItemClick(null, 1, 1);
		assertEquals("http://www.omniksolar.com", shadowOf(screen).getNextStartedActivity().getDataString());
	}

	@Test
	public void logoutGoesBackToLoginAndEndsTheToken() throws Exception {
		// Read before logout so that afterwards the test can check the portal refuses it.
		final String token = screen.getIntent().getStringExtra("token");
		click(R.id.btn_right);
		assertEquals(LoginActivity.class.getName(),
				shadowOf(screen).getNextStartedActivity().getComponent().getClassName());
		assertTrue(screen.isFinishing());
		// The token is ended in the background, so the test polls until a plant-data request with
		// it fails with an Error.
		Stubs.waitFor(() -> ZenlebexUtil.getPlantData(screen, "guest", "1", token) instanceof Error);
	}
}
