package com.zenlebex.omniksolar.sql;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteDatabase.CursorFactory;
import android.database.sqlite.SQLiteOpenHelper;

import com.zenlebex.omniksolar.bean.Graph;
import com.zenlebex.omniksolar.bean.KitHistoryBean;

import java.util.ArrayList;
import java.util.List;

/**
 * The Wi-Fi kits' history: one row per read, kept in its own database file.
 */
public class MySqliteHelper extends SQLiteOpenHelper {

	private static final String DB_NAME = "kit_history.db";
	private static final String TABLE = "kit_history";
	// the last row of each day of a month
	private static final String LAST_OF_DAYS = "SELECT date, e_today FROM " + TABLE
			+ " WHERE _id IN (SELECT MAX(_id) FROM " + TABLE
			+ " WHERE sn = ? AND date LIKE ? GROUP BY date) ORDER BY date";

	public MySqliteHelper(Context context, String name, CursorFactory factory, int version) {
		super(context, DB_NAME, factory, version);
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		db.execSQL("CREATE TABLE " + TABLE + " (_id INTEGER PRIMARY KEY AUTOINCREMENT, sn TEXT, "
				+ "power TEXT, e_today TEXT, e_total TEXT, date TEXT, time TEXT)");
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
	}

	public long insertKitDataIntoDatabase(KitHistoryBean bean) {
		ContentValues values = new ContentValues();
		values.put("sn", bean.sn);
		values.put("power", bean.power);
		values.put("e_today", bean.e_today);
		values.put("e_total", bean.e_total);
		values.put("date", bean.date);
		values.put("time", bean.time);
		return getWritableDatabase().insert(TABLE, null, values);
	}

	/** That day's readings: time "HH:mm" and power in kW. */
	public List<Graph> getKitDataOfSN(String sn, String date) {
		Cursor c = getReadableDatabase().rawQuery("SELECT time, power FROM " + TABLE
				+ " WHERE sn = ? AND date = ? ORDER BY _id", new String[] { sn, date });
		return toGraphs(c);
	}

	/** The day's last E-Today, or null. */
	public String getLastEtodayOfSN(String sn, String date) {
		Cursor c = getReadableDatabase().rawQuery("SELECT e_today FROM " + TABLE
				+ " WHERE sn = ? AND date = ? ORDER BY _id DESC LIMIT 1", new String[] { sn, date });
		String etoday = c.moveToFirst() ? c.getString(0) : null;
		c.close();
		return etoday;
	}

	/** One point a day of the month ("yyyy-MM"): the day's last E-Today. */
	public List<Graph> getLastKitEtodayDataOfSN(String sn, String month) {
		return toGraphs(getReadableDatabase().rawQuery(LAST_OF_DAYS, new String[] { sn, month + "%" }));
	}

	/** The month's energy, the sum of its days' last E-Today ("%.2f"), or null. */
	public String getMonthPowerOfSN(String sn, String month) {
		List<Graph> days = getLastKitEtodayDataOfSN(sn, month);
		if (days.isEmpty()) {
			return null;
		}
		double sum = 0;
		for (Graph day : days) {
			sum += Double.parseDouble(day.power);
		}
		return String.format("%.2f", sum);
	}

	private List<Graph> toGraphs(Cursor c) {
		List<Graph> graphs = new ArrayList<Graph>();
		while (c.moveToNext()) {
			Graph graph = new Graph();
			graph.datetime = c.getString(0);
			graph.power = c.getString(1);
			graphs.add(graph);
		}
		c.close();
		return graphs;
	}
}
