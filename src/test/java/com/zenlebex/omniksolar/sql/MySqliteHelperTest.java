/*
 * Checks MySqliteHelper's saved kit history under Robolectric: save inserts one KitHistoryBean per
 * reading, and points turns a query's Graph list into "datetime=power" text so one assertEquals
 * covers it. Readings of two serial numbers are saved out of time order, so the assertions show
 * which rows each query keeps and in what order.
 */
package com.zenlebex.omniksolar.sql;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.zenlebex.omniksolar.bean.Graph;
import com.zenlebex.omniksolar.bean.KitHistoryBean;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class MySqliteHelperTest {

	private static void save(MySqliteHelper db, String sn, String date, String time, String power, String etoday) {
		KitHistoryBean bean = new KitHistoryBean();
		bean.sn = sn;
		bean.date = date;
		bean.time = time;
		bean.power = power;
		bean.e_today = etoday;
		bean.e_total = "100.00";
		db.insertKitDataIntoDatabase(bean);
	}

	/**
	 * The space after the last pair is trimmed, so an empty list gives "".
	 */
	private static String points(List<Graph> graphs) {
		StringBuffer sb = new StringBuffer();
		for (Graph graph : graphs) {
			sb.append(graph.datetime).append('=').append(graph.power).append(' ');
		}
		return sb.toString().trim();
	}

	@Test
	public void historyQueriesByDayAndMonth() {
		MySqliteHelper db = new MySqliteHelper(RuntimeEnvironment.getApplication(), null, null, 1);
		save(db, "1", "2026-11-30", "10:00", "1.000", "2.00");
		save(db, "1", "2026-11-30", "14:00", "0.500", "4.50");
		save(db, "2", "2026-12-01", "09:00", "2.000", "9.99");
		save(db, "1", "2026-12-03", "12:00", "0.700", "3.30");
		save(db, "1", "2026-12-01", "09:00", "0.800", "1.20");
		save(db, "1", "2026-12-03", "08:00", "0.200", "0.40");

		// a new helper, as the next kit screen makes, reads the same history
		MySqliteHelper next = new MySqliteHelper(RuntimeEnvironment.getApplication(), null, null, 1);
		assertEquals("10:00=1.000 14:00=0.500", points(next.getKitDataOfSN("1", "2026-11-30")));
		assertEquals("4.50", next.getLastEtodayOfSN("1", "2026-11-30"));
		// 0.40 comes from the 08:00 row, which was saved after the 12:00 row, so the last-saved
		// row wins, not the latest time.
		assertEquals("0.40", next.getLastEtodayOfSN("1", "2026-12-03"));
		assertNull(next.getLastEtodayOfSN("1", "2026-11-29"));
		// One point per day for serial 1, in date order even though 2026-12-03 was saved first;
		// serial 2's reading on 2026-12-01 is left out.
		assertEquals("2026-12-01=1.20 2026-12-03=0.40", points(next.getLastKitEtodayDataOfSN("1", "2026-12")));
		// 1.20 plus 0.40, the two days' last e_today values.
		assertEquals("1.60", next.getMonthPowerOfSN("1", "2026-12"));
		assertNull(next.getMonthPowerOfSN("1", "2026-10"));
	}
}
