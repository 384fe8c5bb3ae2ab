/*
 * Shows the savings screen for one kit. onCreate sets up the custom title bar, takes the KitBean
 * from the "kitbean" extra and calls init, which fills every view once. The SN and IP come from
 * the kit. Capacity and the CO2 and tree factors come from default shared preferences. Today and
 * total energy are summed over the inverter list held by ZenlebexApplication, and each factor
 * multiplies those sums to give the four savings figures.
 */
package com.zenlebex.omniksolar.android.ui;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.widget.Button;
import android.widget.TextView;

import com.zenlebex.omniksolar.bean.Income;
import com.zenlebex.omniksolar.bean.InverterDetailBean;
import com.zenlebex.omniksolar.bean.KitBean;
import com.zenlebex.omniksolar.bean.Saving;

public class KitSavingActivity extends BaseActivity implements OnClickListener {

	private TextView tv_title;
	private Button btn_back;
	private Button btn_logout;

	private KitBean kitBean;
	private TextView tv_saving_name;
	private TextView tv_saving_IP;
	private TextView tv_saving_capacity;
	private TextView tv_saving_num;
	private TextView tv_saving_reduced_co2_today;
	private TextView tv_saving_reduced_co2_total;
	private TextView tv_saving_saved_trees_today;
	private TextView tv_saving_saved_trees_total;
	private Saving saving;
	private Income income;
	private String pic;
	private String name;
	private String unit;
	private ZenlebexApplication app;

	/**
	 * Running sums over all inverters, filled by the loop in init and read right after it.
	 */
	private double e_today = 0;
	private double e_total = 0;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The custom title feature has to be requested before setContentView, and the title layout
		// is set only after the content exists.
		requestWindowFeature(Window.FEATURE_CUSTOM_TITLE);
		setContentView(R.layout.kit_savings);
		getWindow().setFeatureInt(Window.FEATURE_CUSTOM_TITLE, R.layout.title);
		// The extra must be present, since init reads kitBean.sn and kitBean.ipAddr without a null
		// check.
		kitBean = (KitBean) getIntent().getSerializableExtra("kitbean");
		init();
	}

	private void init() {
		tv_title = (TextView) findViewById(R.id.tv_title);
		tv_title.setText(R.string.saving);
		btn_logout = (Button) findViewById(R.id.btn_right);
		// The logout button is hidden on this screen, so only back is shown.
		btn_logout.setVisibility(View.INVISIBLE);
		btn_logout.setOnClickListener(this);
		btn_back = (Button) findViewById(R.id.btn_left);
		btn_back.setVisibility(View.VISIBLE);
		btn_back.setOnClickListener(this);
		btn_back.setText(R.string.btn_back);

		tv_saving_name = (TextView) findViewById(R.id.tv_saving_sn);
		tv_saving_IP = (TextView) findViewById(R.id.tv_saving_ip);
		tv_saving_capacity = (TextView) findViewById(R.id.tv_saving_capacity);
		tv_saving_num = (TextView) findViewById(R.id.tv_saving_num);
		tv_saving_saved_trees_today = (TextView) findViewById(R.id.tv_saving_saved_trees_today);
		tv_saving_saved_trees_total = (TextView) findViewById(R.id.tv_saving_saved_trees_total);
		tv_saving_reduced_co2_today = (TextView) findViewById(R.id.tv_saving_reduced_co2_today);
		tv_saving_reduced_co2_total = (TextView) findViewById(R.id.tv_saving_reduced_co2_total);

		tv_saving_name.setText("SN: " + kitBean.sn);
		tv_saving_IP.setText("IP: " + kitBean.ipAddr);
		
		SharedPreferences sp = PreferenceManager
				.getDefaultSharedPreferences(this);
		
		// Capacity is shown as the stored string, falling back to "1" when the preference is
		// unset.
		tv_saving_capacity.setText(getResources().getString(R.string.capacity)
				+ ": " + sp.getString("capacity", "1") + "kW");
		
		app = ((ZenlebexApplication) getApplication());
		
		tv_saving_num.setText("Number of Inverters: "
				+ app.manual_inverterList.size());
		
		
		// Each E_Today and E_Total string must parse as a double, because Double.parseDouble
		// throws otherwise. With an empty list both sums stay 0, so every figure shows 0.00.
		for (int j = 0; j < app.manual_inverterList.size(); j++) {
			InverterDetailBean inverterDetailBean = app.manual_inverterList
					.get(j);
			e_today += Double.parseDouble(inverterDetailBean.E_Today);
			e_total += Double.parseDouble(inverterDetailBean.E_Total);
		}
		
		
		
		// Both factors default to 1.0, which shows the raw energy sums. Example: E_Today values
		// "2.5" and "3.0" sum to 5.5, and a co2 factor of 0.8 shows 4.40T.
		double co2 = Double.parseDouble(sp.getString("co2", "1.0"));
		double tree = Double.parseDouble(sp.getString("tree", "1.0"));

		tv_saving_saved_trees_today.setText(getResources().getString(
				R.string.saved_trees_today)
				+ ": " + String.format("%.2f", e_today * tree));
		tv_saving_saved_trees_total.setText(getResources().getString(
				R.string.saved_trees_total)
				+ ": " + String.format("%.2f", e_total * tree));
		tv_saving_reduced_co2_today.setText(getResources().getString(
				R.string.reduced_co2_today)
				+ ": " + String.format("%.2f", e_today * co2) + "T");
		tv_saving_reduced_co2_total.setText(getResources().getString(
				R.string.reduced_co2_total)
				+ ": " + String.format("%.2f", e_total * co2) + "T");

	}

	@Override
	public void onClick(View v) {
		// Dispatches on the title bar button id. The right button starts LoginActivity before
		// finishAllActivity, and the back button only calls finishCurrentActivity.
		if (v.getId() == R.id.btn_right) {
			// Logout, return to login activity
			Intent i = new Intent(this, LoginActivity.class);
			startActivity(i);
			finishAllActivity();
		} else if (v.getId() == R.id.btn_left) {
			finishCurrentActivity();
		}
	}

}
