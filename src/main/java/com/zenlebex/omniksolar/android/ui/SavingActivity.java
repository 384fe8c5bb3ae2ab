/*
 * Shows the savings screen for one station using only values handed over in the launching intent.
 * onCreate sets up the custom title bar and reads the Income and Saving objects and the pic, name
 * and unit strings. It then calls init, which binds them to the views once. Power, income and
 * energy come from Income with fixed units, while trees and CO2 come from Saving. None of the
 * numbers is recalculated or rounded here.
 */
package com.zenlebex.omniksolar.android.ui;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.zenlebex.omniksolar.bean.Income;
import com.zenlebex.omniksolar.bean.Saving;
import com.zenlebex.omniksolar.util.ZenlebexUtil;

public class SavingActivity extends BaseActivity implements OnClickListener {

	private TextView tv_title;
	private Button btn_back;
	private Button btn_logout;
	
	/**
	 * These are set from intent extras in onCreate before init runs. init dereferences income and
	 * saving, so both extras must be present.
	 */
	private Saving saving;
	private Income income;
	private String pic;
	private String name;
	private String unit;
	
    private ImageView iv_saving_station;
	private TextView tv_saving_name;
	private TextView tv_saving_power;
	private TextView tv_saving_income;
	private TextView tv_saving_etoday;
	private TextView tv_saving_etotal;
	private TextView tv_saving_reduced_co2_today;
	private TextView tv_saving_reduced_co2_total;
	private TextView tv_saving_saved_trees_today;
	private TextView tv_saving_saved_trees_total;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The custom title must be requested before setContentView, and the title layout is
		// installed afterwards.
		requestWindowFeature(Window.FEATURE_CUSTOM_TITLE);
		setContentView(R.layout.savings);
		getWindow().setFeatureInt(Window.FEATURE_CUSTOM_TITLE, R.layout.title);
		Intent i = getIntent();
		income = (Income) i.getSerializableExtra("income");
		saving = (Saving) i.getSerializableExtra("saving");
		pic = i.getStringExtra("pic");
		name = i.getStringExtra("name");
		unit = i.getStringExtra("unit");
		init();
	}

	private void init(){
		tv_title = (TextView)findViewById(R.id.tv_title);
		tv_title.setText(R.string.saving);
		btn_logout = (Button)findViewById(R.id.btn_right);
		// Logout stays hidden here, leaving only the back button visible.
		btn_logout.setVisibility(View.INVISIBLE);
		btn_logout.setOnClickListener(this);
		btn_back = (Button)findViewById(R.id.btn_left);
		btn_back.setVisibility(View.VISIBLE);
		btn_back.setOnClickListener(this);
		btn_back.setText(R.string.btn_back);
		
		iv_saving_station = (ImageView)findViewById(R.id.iv_saving_station);
		tv_saving_name = (TextView)findViewById(R.id.tv_saving_name);
		tv_saving_power = (TextView)findViewById(R.id.tv_saving_power);
		tv_saving_income = (TextView)findViewById(R.id.tv_saving_income);
		tv_saving_etoday = (TextView)findViewById(R.id.tv_saving_etoday);
		tv_saving_etotal = (TextView)findViewById(R.id.tv_saving_etotal);
		tv_saving_saved_trees_today = (TextView)findViewById(R.id.tv_saving_saved_trees_today);
		tv_saving_saved_trees_total = (TextView)findViewById(R.id.tv_saving_saved_trees_total);
		tv_saving_reduced_co2_today = (TextView)findViewById(R.id.tv_saving_reduced_co2_today);
		tv_saving_reduced_co2_total = (TextView)findViewById(R.id.tv_saving_reduced_co2_total);
		
		iv_saving_station.setImageDrawable(ZenlebexUtil.loadImageFromLocal(this, pic));
		tv_saving_name.setText(name);
		tv_saving_power.setText(getResources().getString(R.string.power)+":"+income.actualPower+"W");
		// The unit extra is appended right after the income value, so totalIncome 12.5 with unit
		// "$" shows the income label followed by ":12.5$".
		tv_saving_income.setText(getResources().getString(R.string.income)+":"+income.totalIncome+unit);
		tv_saving_etoday.setText(getResources().getString(R.string.e_today)+":"+income.etoday+"kWh");
		tv_saving_etotal.setText(getResources().getString(R.string.e_total)+":"+income.etotal+"kWh");
		// Saving values follow the label directly with no separator, and the CO2 lines add a T
		// suffix.
		tv_saving_saved_trees_today.setText(getResources().getString(R.string.saved_trees_today)+saving.today_savedTrees);
		tv_saving_saved_trees_total.setText(getResources().getString(R.string.saved_trees_total)+saving.total_savedTrees);
		tv_saving_reduced_co2_today.setText(getResources().getString(R.string.reduced_co2_today)+saving.today_reducedCo2+"T");
		tv_saving_reduced_co2_total.setText(getResources().getString(R.string.reduced_co2_total)+saving.total_reducedCo2+"T");
	}

	@Override
	public void onClick(View v) {
		// The right button starts LoginActivity before finishAllActivity, and the left button only
		// closes this screen through finishCurrentActivity.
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
