/*
 * Shows the details of one kit, passed in through the launching Intent, above a list of inverters
 * held by the application object. onCreate sets up a custom title bar, reads the KitBean extra and
 * then calls init. init fills the header from the bean and the default shared preferences, then
 * binds InverterListAdapter to the list view. The header count and the adapter both read
 * app.manual_inverterList, so they show the same shared list. Each row sums three phase power
 * values and caps the result at the "capacity" preference.
 */
package com.zenlebex.omniksolar.android.ui;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import com.zenlebex.omniksolar.bean.InverterDetailBean;
import com.zenlebex.omniksolar.bean.KitBean;
import com.zenlebex.omniksolar.util.ZenlebexUtil;

public class KitDetailActivity extends BaseActivity implements
		OnClickListener {

	private TextView tv_title;
	private Button btn_back;
	private Button btn_logout;

	private TextView tv_detail_name;
	private TextView tv_detail_IP;
	private TextView tv_detail_capacity;
	private TextView tv_detail_num;
	
	private ListView inverterListView;
	private InverterListAdapter mInverterAdapter;
	
	/**
	 * Read from the "kitbean" extra in onCreate; init dereferences it at once, so the extra must
	 * be present.
	 */
	private KitBean kitBean;

	/**
	 * Shared by all rows: getView overwrites it for every row it binds, so it only holds the value
	 * of the last row drawn.
	 */
	private double actualPower = 0.0;
	private ZenlebexApplication app;

	
	
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		// Android requires the feature request before setContentView and setFeatureInt after it,
		// so these three calls must stay in this order.
		requestWindowFeature(Window.FEATURE_CUSTOM_TITLE);
	    setContentView(R.layout.kit_detail);   
	    getWindow().setFeatureInt(Window.FEATURE_CUSTOM_TITLE, R.layout.title);    
		
		Intent i = getIntent();
		kitBean = (KitBean) i.getSerializableExtra("kitbean");
		
		// Runs after kitBean is set, because init reads its fields.
		init();
	}
	
	private void init(){
		tv_title = (TextView) findViewById(R.id.tv_title);
		tv_title.setText(R.string.detail);
		btn_logout = (Button) findViewById(R.id.btn_right);
		btn_logout.setOnClickListener(this);
		// The right button keeps its listener but starts hidden, so onClick's btn_right branch
		// only runs if it is made visible.
		btn_logout.setVisibility(Button.INVISIBLE);
		btn_back = (Button) findViewById(R.id.btn_left);
		btn_back.setVisibility(View.VISIBLE);
		btn_back.setOnClickListener(this);
		btn_back.setText(R.string.btn_back);
		
		tv_detail_name = (TextView) findViewById(R.id.tv_detail_name);
		tv_detail_IP = (TextView) findViewById(R.id.tv_detail_IP);
		tv_detail_capacity = (TextView) findViewById(R.id.tv_detail_capacity);
		tv_detail_num = (TextView) findViewById(R.id.tv_detail_num);
		

		tv_detail_name.setText("SN: " + kitBean.sn);
		tv_detail_IP.setText("IP: " + kitBean.ipAddr);
		
		SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(KitDetailActivity.this);
		// Shows the stored string as it is; with no saved value this ends in "1kW", while getView
		// parses the default "1.0" to the same 1.0.
		tv_detail_capacity.setText(getResources().getString(R.string.capacity) + sp.getString("capacity", "1") + "kW");
		// app must be assigned before the adapter is created, since getCount reads
		// app.manual_inverterList.
		app = (ZenlebexApplication) getApplication();
		tv_detail_num.setText("Number of Inverters: " + app.manual_inverterList.size());
		
		inverterListView = (ListView) findViewById(R.id.listView_inverters);
		mInverterAdapter = new InverterListAdapter(this);
		inverterListView.setAdapter(mInverterAdapter);
		ZenlebexUtil.setListViewHeightBasedOnChildren(inverterListView);
	}
	

	@Override
	public void onClick(View v) {
		if(v.getId() == R.id.btn_right){
			// The login screen is started first and then finishAllActivity is called.
			Intent i = new Intent(KitDetailActivity.this, LoginActivity.class);
			startActivity(i);
			finishAllActivity();
		}else if(v.getId() == R.id.btn_left){
			finishCurrentActivity();
		}
	}
	
	
	/**
	 * Rows are bound by position straight from app.manual_inverterList; getItem and getItemId
	 * return fixed values, so callers can't get items or ids through the adapter.
	 */
	class InverterListAdapter extends BaseAdapter {
		private LayoutInflater mInflater;
		
		public InverterListAdapter(Context context) {
			mInflater = LayoutInflater.from(context);
		}
		
		@Override
		public int getCount() {
			return app.manual_inverterList.size();
		}

		@Override
		public Object getItem(int position) {
			return null;
		}

		@Override
		public long getItemId(int position) {
			return 0;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ViewHolder holder;
			// Recycled rows already carry a ViewHolder in their tag, so the lookups below run only
			// when a row is first inflated.
			if (convertView == null) {
				holder = new ViewHolder();
				convertView = mInflater.inflate(R.layout.kit_detail_cell, null);
				holder.tv_sn = (TextView) convertView.findViewById(R.id.tv_inverter_sn);
				holder.tv_power = (TextView) convertView.findViewById(R.id.tv_inverter_power);
				holder.tv_etoday = (TextView) convertView.findViewById(R.id.tv_inverter_etoday);
				holder.tv_etotal = (TextView) convertView.findViewById(R.id.tv_inverter_etotal);
				holder.tv_lastreceived = (TextView) convertView.findViewById(R.id.tv_inverter_lastrecvd);
				holder.tv_temp = (TextView) convertView.findViewById(R.id.tv_temp);
				holder.tv_htotal = (TextView) convertView.findViewById(R.id.tv_h_total);
				holder.tv_ipv1 = (TextView) convertView.findViewById(R.id.tv_ipv1);
				holder.tv_ipv2 = (TextView) convertView.findViewById(R.id.tv_ipv2);
				holder.tv_vpv1 = (TextView) convertView.findViewById(R.id.tv_vpv1);
				holder.tv_vpv2 = (TextView) convertView.findViewById(R.id.tv_vpv2);
				holder.tv_iacL1 = (TextView) convertView.findViewById(R.id.tv_IacL1);
				holder.tv_iacL2 = (TextView) convertView.findViewById(R.id.tv_IacL2);
				holder.tv_iacL3 = (TextView) convertView.findViewById(R.id.tv_IacL3);
				holder.tv_vacL1 = (TextView) convertView.findViewById(R.id.tv_VacL1);
				holder.tv_vacL2 = (TextView) convertView.findViewById(R.id.tv_VacL2);
				holder.tv_vacL3 = (TextView) convertView.findViewById(R.id.tv_VacL3);
				holder.tv_frequency = (TextView) convertView.findViewById(R.id.tv_frequency);
				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}
			
			InverterDetailBean inverter = app.manual_inverterList.get(position);
			// The label is 1-based: position 0 with sn "X" shows "1 X".
			holder.tv_sn.setText("" + (position + 1) + ' ' + inverter.sn);
			// Watts to kilowatts: "1500" + "1200" + "800" gives 3500 / 1000 = 3.5. A null or
			// non-numeric phase value makes parseDouble throw.
			actualPower = (Double.parseDouble(inverter.Pac_R) + Double.parseDouble(inverter.Pac_S) + Double.parseDouble(inverter.Pac_T)) / 1000;
			// The preference is read again for every row, so a changed capacity applies the next
			// time a row is drawn.
			String capacityString = PreferenceManager.getDefaultSharedPreferences(KitDetailActivity.this)
					.getString("capacity", "1.0");
			double capacity = Double.parseDouble(capacityString);
			
			// never show more than the configured capacity
			if (actualPower > capacity)
				actualPower = capacity;
			// Shows three decimals in the default locale; with capacity "3", the 3.5 above is
			// capped and shows "3.000kW".
			holder.tv_power.setText(getResources().getString(R.string.power) + ": " + String.format("%.3f", actualPower) + "kW");
			holder.tv_etoday.setText(getResources().getString(R.string.e_today) + ":  " + inverter.E_Today + "kWh");
			holder.tv_etotal.setText(getResources().getString(R.string.e_total) + ":  " + inverter.E_Total + "kWh");
			// The remaining fields are shown as they are stored, with no parsing or unit
			// conversion.
			holder.tv_lastreceived.setText(getResources().getString(R.string.last_received) + ": " + inverter.timeReceived);
			holder.tv_temp.setText("Temp: " + inverter.temperature + " ℃");
			holder.tv_htotal.setText("H-Total: " + inverter.h_Total + " h");
			
			holder.tv_ipv1.setText("Ipv1(A): " + inverter.Ipv1);
			holder.tv_ipv2.setText("Ipv2(A): " + inverter.Ipv2);
			holder.tv_vpv1.setText("Vpv1(V): " + inverter.Vpv1);
			holder.tv_vpv2.setText("Vpv2(V): " + inverter.Vpv2);
			
			// Phases R, S and T are labelled L1, L2 and L3, for both current and voltage.
			holder.tv_iacL1.setText("Iac_L1(A): " + inverter.Iac_R);
			holder.tv_iacL2.setText("Iac_L2(A): " + inverter.Iac_S);
			holder.tv_iacL3.setText("Iac_L3(A): " + inverter.Iac_T);
			holder.tv_vacL1.setText("Vac_L1(V): " + inverter.Vac_R);
			holder.tv_vacL2.setText("Vac_L2(V): " + inverter.Vac_S);
			holder.tv_vacL3.setText("Vac_L3(V): " + inverter.Vac_T);
			holder.tv_frequency.setText("Frequency(Hz): " + inverter.Fac);
			return convertView;
		}
	}
	
	/**
	 * Holds the 18 TextViews of one row, stored in the row's tag so recycled rows skip
	 * findViewById.
	 */
	public final class ViewHolder {
		public TextView tv_sn;
		public TextView tv_power;
		public TextView tv_etoday;
		public TextView tv_etotal;
		public TextView tv_lastreceived;
		public TextView tv_temp;
		public TextView tv_htotal;
		public TextView tv_ipv1;
		public TextView tv_ipv2;
		public TextView tv_vpv1;
		public TextView tv_vpv2;
		public TextView tv_iacL1;
		public TextView tv_iacL2;
		public TextView tv_iacL3;
		public TextView tv_vacL1;
		public TextView tv_vacL2;
		public TextView tv_vacL3;
		public TextView tv_frequency;
	}
}
