/*
 * Shows the settings screen built from the settings XML, backed by the default shared preferences.
 * onCreate reads the six values, falling back to defaults, and shows each as a summary with its
 * unit. When a value changes, onPreferenceChange validates it and updates the summary. A changed
 * refresh interval is also written straight into Config.REFRESH_INTERVAL in milliseconds. The
 * title's done button closes the screen.
 */
package com.zenlebex.omniksolar.android.ui;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.EditTextPreference;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.Preference.OnPreferenceChangeListener;
import android.preference.PreferenceActivity;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.widget.Button;
import android.widget.TextView;

import com.zenlebex.omniksolar.config.Config;

public class SettingActivity extends PreferenceActivity implements
		OnPreferenceChangeListener, OnClickListener {

	public static final String EXCHANGE = "exchange";
	public static final String CAPACITY = "capacity";
	public static final String INCOME = "income";
	public static final String CO2 = "co2";
	public static final String TREE = "tree";
	public static final String INTERVAL = "interval";

	private ListPreference mExchangePreference;
	private EditTextPreference mCapacityPreference;
	private EditTextPreference mIncomePreference;
	private EditTextPreference mCo2Preference;
	private EditTextPreference mTreePreference;
	private EditTextPreference mIntervalPreference;

	private SharedPreferences sp;

	private TextView tv_title;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// The custom title must be requested before any content is set up, so this comes before
		// super.onCreate.
		requestWindowFeature(Window.FEATURE_CUSTOM_TITLE);
		super.onCreate(savedInstanceState);
		getWindow().setFeatureInt(Window.FEATURE_CUSTOM_TITLE, R.layout.title);
		addPreferencesFromResource(R.xml.settings);
		tv_title = (TextView) findViewById(R.id.tv_title);
		tv_title.setText(R.string.setting);

		Button doneBtn = (Button) findViewById(R.id.btn_right);
		doneBtn.setBackgroundResource(R.drawable.button_done);
		doneBtn.setVisibility(View.VISIBLE);
		doneBtn.setOnClickListener(this);
		doneBtn.setText(R.string.btn_done);

		mExchangePreference = (ListPreference) findPreference(EXCHANGE);
		mCapacityPreference = (EditTextPreference) findPreference(CAPACITY);
		mIncomePreference = (EditTextPreference) findPreference(INCOME);
		mCo2Preference = (EditTextPreference) findPreference(CO2);
		mTreePreference = (EditTextPreference) findPreference(TREE);
		mIntervalPreference = (EditTextPreference) findPreference(INTERVAL);

		sp = PreferenceManager.getDefaultSharedPreferences(this);
		// These defaults only feed the summaries when nothing is stored; they are not written
		// back.
		String exchange = sp.getString(EXCHANGE, "0");
		String capacity = sp.getString(CAPACITY, "1.0");
		String income = sp.getString(INCOME, "1");
		String co2 = sp.getString(CO2, "1.0");
		String tree = sp.getString(TREE, "1.0");
		// Converts the configured interval from milliseconds to whole minutes, e.g. 300000 gives
		// "5". Integer division truncates, so 90000 gives "1".
		String interval = sp.getString(INTERVAL, Config.REFRESH_INTERVAL/60/1000+"");

		// The stored exchange value is an index into the list entries, so the default "0" shows
		// the first entry.
		mExchangePreference
				.setSummary(mExchangePreference.getEntries()[Integer
						.parseInt(exchange)]);
		mCapacityPreference.setSummary(capacity + " kW");
		mIncomePreference.setSummary(income + " /kWh");
		mCo2Preference.setSummary(co2 + " T/kWh");
		mTreePreference.setSummary(tree + " /kWh");
		mIntervalPreference.setSummary(interval + " minute(s)");

		mExchangePreference.setOnPreferenceChangeListener(this);
		mCapacityPreference.setOnPreferenceChangeListener(this);
		mIncomePreference.setOnPreferenceChangeListener(this);
		mCo2Preference.setOnPreferenceChangeListener(this);
		mTreePreference.setOnPreferenceChangeListener(this);
		mIntervalPreference.setOnPreferenceChangeListener(this);
	}

	@Override
	public boolean onPreferenceChange(Preference preference, Object newValue) {
		String newSummary = "";
		boolean result = false;
		// Every text preference must parse as a number. Returning false rejects the edit, and
		// nothing is stored.
		if (preference instanceof EditTextPreference) {
			// an empty or non-numeric value is not taken: the kit screens parse it
			try {
				Double.parseDouble((String) newValue);
			} catch (NumberFormatException e) {
				return false;
			}
		}
		// The list's entry values are parsed as positions in getEntries, so they must be "0", "1",
		// ... in entry order.
		if (preference.getKey().equals(EXCHANGE)) {
			int index = Integer.parseInt((String) newValue);
			preference.setSummary(mExchangePreference.getEntries()[index]);
			result = true;
		} else if (preference.getKey().equals(CAPACITY)) {
			newSummary = newValue + " kW";
			preference.setSummary(newSummary);
			result = true;
		} else if (preference.getKey().equals(INCOME)) {
			newSummary = newValue + " /kWh";
			preference.setSummary(newSummary);
			result = true;
		} else if (preference.getKey().equals(CO2)) {
			newSummary = newValue + " T/kWh";
			preference.setSummary(newSummary);
			result = true;
		} else if (preference.getKey().equals(TREE)) {
			newSummary = newValue + " /kWh";
			preference.setSummary(newSummary);
			result = true;
		} else if (preference.getKey().equals(INTERVAL)) {
			try {
				// For example, "5" becomes 300000 ms. "2.5" passes the number check above but
				// fails parseInt here, so it is rejected. Config is updated at once, before the
				// preference stores the value.
				Config.REFRESH_INTERVAL = Integer.parseInt(newValue.toString()) * 60 * 1000;
			} catch (NumberFormatException e) {
				// an empty or non-integer interval is not taken
				return false;
			}
			newSummary = newValue + " minute(s)";
			preference.setSummary(newSummary);
			result = true;
		}
		// A key not matched above returns false, so its change is not stored.
		return result;
	}

	@Override
	public void onClick(View v) {
		// Each accepted change was already stored when it was made, so done only closes the
		// screen.
		finish();
	}
}
