package com.zenlebex.omniksolar.android.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.zenlebex.omniksolar.bean.KitBean;
import com.zenlebex.omniksolar.config.Config;
import com.zenlebex.omniksolar.sql.MySqliteHelper;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowWifiInfo;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.text.SimpleDateFormat;
import java.time.Duration;
import java.util.Date;
import java.util.Locale;

/** The Wi-Fi kit's jobs, against the kit stand-in on 127.0.0.1 TCP 8899. */
@RunWith(RobolectricTestRunner.class)
public class KitJobsTest {

	/**
	 * The serial number the discovery answer reports, also used to look up history rows.
	 */
	static final String SN = "1612345678";
	private static Process kit;

	@BeforeClass
	public static void startKit() throws Exception {
		kit = Stubs.start(8899, "stubs/kit/KitServer.java", "stubs/kit/kit.txt", "0");
	}

	@AfterClass
	public static void stopKit() throws Exception {
		// the next class's kit takes the same port
		kit.destroy();
		kit.waitFor();
	}

	/** The login screen's module button on a Wi-Fi at 127.0.0.1; the kit's discovery answer sent. */
	static ActivityController<KitListActivity> kitList() throws Exception {
		WifiManager wifi = (WifiManager) RuntimeEnvironment.getApplication().getSystemService(Context.WIFI_SERVICE);
		WifiInfo info = ShadowWifiInfo.newInstance();
		shadowOf(info).setInetAddress(InetAddress.getByName("127.0.0.1"));
		shadowOf(wifi).setConnectionInfo(info);
		LoginActivity login = Robolectric.setupActivity(LoginActivity.class);
		// The right button starts the kit list; the shadow records the intent, which is then built
		// into a resumed activity.
		login.findViewById(R.id.btn_right).performClick();
		ActivityController<KitListActivity> list = Robolectric.buildActivity(KitListActivity.class,
				shadowOf(login).getNextStartedActivity()).setup();
		// The answer is sent only after the list is set up, so its socket on 48899 is expected to
		// be listening by then.
		answerDiscovery();
		return list;
	}

	static void answerDiscovery() throws Exception {
		// Three comma-separated fields: IP, a hex id and the serial number; the list row shows the
		// serial number and the IP.
		byte[] answer = ("127.0.0.1,ACCF23A1B2C3," + SN).getBytes();
		DatagramSocket kitSide = new DatagramSocket();
		// Sent from an unbound socket to local port 48899, where the kit list listens.
		kitSide.send(new DatagramPacket(answer, answer.length, InetAddress.getByName("127.0.0.1"), 48899));
		kitSide.close();
	}

	static ListView rows(KitListActivity list) {
		return ((PullToRefreshListView) list.findViewById(R.id.plantListView)).getRefreshableView();
	}

	static int kits(KitListActivity list) {
		// Header and footer rows are subtracted, so position 1 in the ListView is the first kit.
		return rows(list).getCount() - rows(list).getHeaderViewsCount() - rows(list).getFooterViewsCount();
	}

	/** Kit list, its first kit: the kit screen as the app opens it, after its first read. */
	static KitMainActivity openKit() throws Exception {
		return openKitScreen().get();
	}

	static ActivityController<KitMainActivity> openKitScreen() throws Exception {
		final ActivityController<KitListActivity> list = kitList();
		// Waits until discovery has added exactly one kit.
		Stubs.waitFor(() -> kits(list.get()) == 1);
		rows(list.get()).performItemClick(null, 1, 1);
		Intent intent = shadowOf(list.get()).getNextStartedActivity();
		// The list is torn down before the kit screen is built from the list's intent.
		list.pause().stop().destroy();
		final ActivityController<KitMainActivity> screen = Robolectric.buildActivity(KitMainActivity.class, intent).setup();
		// A non-empty power text marks the end of the first read, and only then is the screen
		// returned.
		Stubs.waitFor(() -> ((TextView) screen.get().findViewById(R.id.tv_home_power)).getText().length() > 0);
		return screen;
	}

	static int history(KitMainActivity screen) {
		// The helper's constructor ignores the name argument, so this opens the same history
		// database the app writes. Rows are matched on the exact yyyy-MM-dd date of today.
		return new MySqliteHelper(screen, null, null, 1).getKitDataOfSN(SN, today("yyyy-MM-dd")).size();
	}

	/** The app's connections to the kit's TCP 8899 that the kit has closed and the app has not (CLOSE_WAIT). */
	static int halfClosedKitConnections() throws Exception {
		int count = 0;
		for (String table : new String[] { "/proc/net/tcp", "/proc/net/tcp6" }) {
			for (String line : Files.readAllLines(Paths.get(table))) {
				String[] fields = line.trim().split("\\s+");
				// fields[2] is the remote address:port in hex and fields[3] the state; 22C3 is
				// 8899 (0x22 * 256 + 0xC3) and 08 is CLOSE_WAIT. The header line never matches.
				if (fields[2].endsWith(":22C3") && fields[3].equals("08")) {
					count++;
				}
			}
		}
		return count;
	}

	static String text(Activity activity, int id) {
		return ((TextView) activity.findViewById(id)).getText().toString();
	}

	static String today(String pattern) {
		// Uses the default locale and time zone, so it matches only if the app stores dates the
		// same way.
		return new SimpleDateFormat(pattern).format(new Date());
	}

	@Test
	public void kitListFindsKitsByBroadcast() throws Exception {
		ActivityController<KitListActivity> controller = kitList();
		final KitListActivity list = controller.get();
		Stubs.waitFor(() -> kits(list) == 1);
		assertTrue(ShadowLog.getLogsForTag("KitListActivity").toString().contains("broadCastAddress: 127.0.0.255"));
		View row = rows(list).getAdapter().getView(1, null, rows(list));
		assertEquals("1. " + SN, ((TextView) row.findViewById(R.id.tv_station_title)).getText().toString());
		assertEquals("IP: 127.0.0.1", ((TextView) row.findViewById(R.id.tv_station_power)).getText().toString());

		PullToRefreshListView view = (PullToRefreshListView) list.findViewById(R.id.plantListView);
		Stubs.pull(view);
		// no kit answers this refresh: it ends all the same
		Stubs.waitFor(() -> kits(list) == 0 && !view.isRefreshing());
		// A second answer after the empty refresh brings the kit back.
		answerDiscovery();
		Stubs.waitFor(() -> kits(list) == 1 && !view.isRefreshing());

		rows(list).performItemClick(null, 1, 1);
		// The kit reaches the next screen as a serialized KitBean under the extra kitbean.
		KitBean kitBean = (KitBean) shadowOf(list).getNextStartedActivity().getSerializableExtra("kitbean");
		assertEquals(SN, kitBean.sn);
		assertEquals("127.0.0.1", kitBean.ipAddr);
		controller.pause().stop().destroy();
	}

	@Test
	public void kitListSaysWhyWhenItsPortIsTaken() throws Exception {
		// Holding the discovery port first makes the list's own bind fail, and the list is
		// expected to report that in a dialog.
		DatagramSocket other = new DatagramSocket(48899);
		try {
			ActivityController<KitListActivity> controller = kitList();
			assertTrue(Stubs.dialogMessage().contains("in use"));
			controller.pause().stop().destroy();
		} finally {
			other.close();
		}
	}

	@Test
	public void kitHomeReadsTheInvertersAndSavesTheirHistory() throws Exception {
		// Capacity 2.0 caps the shown power, and exchange 1 goes with the $ unit expected below.
		PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
				.putString("capacity", "2.0").putString("income", "0.5").putString("exchange", "1").commit();
		KitMainActivity screen = openKit();
		// 1180 W + 940 W, capped at the 2 kW capacity
		assertEquals("2.000", text(screen, R.id.tv_home_power));
		assertEquals(R.drawable.circle17,
				shadowOf(((ImageView) screen.findViewById(R.id.iv_home_power)).getDrawable()).getCreatedFromResId());
		assertEquals("E-Today: 5.68kWh", text(screen, R.id.tv_home_etoday));
		assertEquals("E-Total: 14219.70kWh", text(screen, R.id.tv_home_etotal));
		assertEquals("$", text(screen, R.id.tv_home_unit));
		assertEquals("4", text(screen, R.id.tv_home_today_0));
		assertEquals("8", text(screen, R.id.tv_home_today_1));
		assertEquals("2", text(screen, R.id.tv_home_today_3));
		// One read gives one history row, and the connection to the kit must also be closed on the
		// app's side.
		assertEquals(1, history(screen));
		assertEquals(0, halfClosedKitConnections());
	}

	@Test
	public void kitHomeReadsTheInvertersUnderACommaLocale() throws Exception {
		Locale locale = Locale.getDefault();
		// A German default locale writes decimals with a comma; the read must still show its
		// values and store its row.
		Locale.setDefault(Locale.GERMANY);
		try {
			KitMainActivity screen = openKit();
			assertEquals("E-Today: 5,68kWh", text(screen, R.id.tv_home_etoday));
			assertEquals(1, history(screen));
		} finally {
			Locale.setDefault(locale);
		}
	}

	@Test
	public void kitHomeRefreshesEveryIntervalOnlyWhileShown() throws Exception {
		PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
				.putString("income", "1").commit();
		ActivityController<KitMainActivity> controller = openKitScreen();
		final KitMainActivity screen = controller.get();
		// 14219.70 in seven places: its last seven, the point where it always is
		assertEquals("4219.70", Stubs.digits(screen, "total"));

		// While paused, two whole intervals pass on the main looper; the extra second and the
		// second idle give any started read time to finish and post back.
		controller.pause();
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2L * Config.REFRESH_INTERVAL));
		Thread.sleep(1000);
		shadowOf(Looper.getMainLooper()).idle();
		// Still one row, so no read ran while the screen was paused.
		assertEquals(1, history(screen));
		controller.resume();
		// After resume, one interval is enough for a second read and a second row.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(Config.REFRESH_INTERVAL));
		Stubs.waitFor(() -> history(screen) == 2);
	}

	@Test
	public void kitCurvesComeFromTheHistory() throws Exception {
		final KitMainActivity screen = openKit();
		screen.findViewById(R.id.btn_curve).performClick();
		// today's one read: its power capped at the 1 kW default capacity, its E-today
		Stubs.waitFor(() -> text(screen, R.id.tv_curve_datepower).equals("Σ:5.68kWh"));
		// Day view: today's single point at 1.000, labelled with the time of the read.
		assertTrue(Stubs.chartHolds(screen, "[0,1.000],[1,],"));
		assertTrue(Stubs.chartHolds(screen, "[0,\"" + today("HH:mm") + "\"],"));

		// Month view: one point per day, today's last E-Today of 5.68, labelled with today's day
		// of the month.
		screen.findViewById(R.id.radio_month).performClick();
		Stubs.waitFor(() -> Stubs.chartHolds(screen, "[0,5.68],[1,],"));
		assertEquals(today("yyyy-MM"), text(screen, R.id.tv_date));
		assertTrue(Stubs.chartHolds(screen, "[0,\"" + today("dd") + "\"],"));
		assertEquals("Σ:5.68kWh", text(screen, R.id.tv_curve_datepower));

		// The previous month has no history, and next returns to the current one.
		screen.findViewById(R.id.iv_pre).performClick();
		Stubs.waitFor(() -> text(screen, R.id.tv_curve_datepower).equals("no data"));
		screen.findViewById(R.id.iv_next).performClick();
		Stubs.waitFor(() -> text(screen, R.id.tv_curve_datepower).equals("Σ:5.68kWh"));
		// Month index 0 is January, so picking 2020, 0, 15 shows 2020-01, which has no rows.
		Stubs.pickDate(screen, 2020, 0, 15);
		Stubs.waitFor(() -> text(screen, R.id.tv_curve_datepower).equals("no data"));
		assertEquals("2020-01", text(screen, R.id.tv_date));
	}

	@Test
	public void kitErrorsListTheInvertersWithErrorBits() throws Exception {
		KitMainActivity screen = openKit();
		screen.findViewById(R.id.btn_error).performClick();
		final ListView errors = (ListView) screen.findViewById(R.id.errorListView);
		// Waits for two adapter rows; the first is the faulting inverter's.
		Stubs.waitFor(() -> errors.getAdapter().getCount() == 1 + 1);
		View row = errors.getAdapter().getView(0, null, errors);
		assertEquals("1.SN: NLDN2012A0001002", ((TextView) row.findViewById(R.id.tv_error_title)).getText().toString());
		assertEquals("Fault", ((TextView) row.findViewById(R.id.tv_error_state)).getText().toString());
		// bits 0x80004200: the lowest set one, 9
		assertEquals("F09", ((TextView) row.findViewById(R.id.tv_error_errCode)).getText().toString());
		assertEquals("Utility Loss", ((TextView) row.findViewById(R.id.tv_error_text)).getText().toString());
	}

	@Test
	public void kitHomeRowsOpenDetailAndSaving() throws Exception {
		KitMainActivity screen = openKit();
		ListView home = (ListView) screen.findViewById(R.id.home_subListView);
		// Home row 0 opens the detail screen and row 1 the saving screen, each built from the
		// recorded intent.
		home.performItemClick(null, 0, 0);
		Activity detail = Robolectric.buildActivity(KitDetailActivity.class,
				shadowOf(screen).getNextStartedActivity()).setup().get();
		assertEquals("SN: " + SN, text(detail, R.id.tv_detail_name));
		assertEquals("Number of Inverters: 2", text(detail, R.id.tv_detail_num));
		ListView inverters = (ListView) detail.findViewById(R.id.listView_inverters);
		View first = inverters.getAdapter().getView(0, null, inverters);
		assertEquals("Power: 1.000kW", ((TextView) first.findViewById(R.id.tv_inverter_power)).getText().toString());
		assertEquals("Temp: 38.5 ℃", ((TextView) first.findViewById(R.id.tv_temp)).getText().toString());
		assertEquals("Frequency(Hz): 50.01", ((TextView) first.findViewById(R.id.tv_frequency)).getText().toString());
		// FFFF, a value the inverter does not have, reads as zero
		assertEquals("Iac_L2(A): 0.0", ((TextView) first.findViewById(R.id.tv_IacL2)).getText().toString());

		home.performItemClick(null, 1, 1);
		Activity saving = Robolectric.buildActivity(KitSavingActivity.class,
				shadowOf(screen).getNextStartedActivity()).setup().get();
		assertEquals("Number of Inverters: 2", text(saving, R.id.tv_saving_num));
		// The saving screen shows the same E-Total as the home screen.
		assertTrue(text(saving, R.id.tv_saving_saved_trees_total).endsWith(": 14219.70"));
	}
}
