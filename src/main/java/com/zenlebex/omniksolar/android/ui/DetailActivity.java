/*
 * Shows one solar plant's details in three parts. A header shows power, income and energy figures
 * from an Income bean, and a short list shows address, commissioning, capacity and last-received
 * lines from a Detail bean. An expandable list then has one group per inverter, gathered from
 * every Wifi and GPRS unit of the plant into one list that the inner adapter indexes by group
 * position. All data arrives as intent extras in onCreate and is bound once in init, and expanding
 * or collapsing a group changes the expandable list's layout height by a fixed amount.
 */
package com.zenlebex.omniksolar.android.ui;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.ArrayAdapter;
import android.widget.BaseExpandableListAdapter;
import android.widget.Button;
import android.widget.ExpandableListView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.zenlebex.omniksolar.bean.Detail;
import com.zenlebex.omniksolar.bean.GPRS;
import com.zenlebex.omniksolar.bean.Income;
import com.zenlebex.omniksolar.bean.Inverter;
import com.zenlebex.omniksolar.bean.Wifi;
import com.zenlebex.omniksolar.util.ZenlebexUtil;

import java.util.ArrayList;
import java.util.List;

public class DetailActivity extends BaseActivity implements View.OnClickListener {

	private TextView tv_title;
	private Button btn_back;
	private Button btn_logout;
	private ImageView iv_detail_station;
	private TextView tv_detail_name;
	private TextView tv_detail_power;
	private TextView tv_detail_income;
	private TextView tv_detail_etoday;
	private TextView tv_detail_etotal;
	private ListView detail_listview;
	private ExpandableListView inverterListView;
	private MyExpandableListAdapter mInverterAdapter;
	private String country;
	private String province;
	private String city;
	private String street;
	private String pic;
	private String name;
	private String unit;
	/**
	 * Timezone extra as a decimal integer string. It is parsed with Integer.parseInt for every
	 * formatted date, so a missing or non-numeric extra throws.
	 */
	private String timeZone;
	/**
	 * Flattened inverters: all Wifi units' inverters first, then all GPRS units', each in list
	 * order. Group positions index this list.
	 */
	private List<Inverter> inverterList;

	private Detail detail;
	private Income income;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Android requires the custom title feature to be requested before setContentView, with
		// the title layout set after it.
		requestWindowFeature(Window.FEATURE_CUSTOM_TITLE);
		setContentView(R.layout.detail);
		getWindow().setFeatureInt(Window.FEATURE_CUSTOM_TITLE, R.layout.title);

		Intent i = getIntent();
		// income and detail are read without null checks. init dereferences both, so the launching
		// intent must carry them.
		income = (Income) i.getSerializableExtra("income");
		detail = (Detail) i.getSerializableExtra("detail");
		country = i.getStringExtra("country");
		province = i.getStringExtra("province");
		city = i.getStringExtra("city");
		street = i.getStringExtra("street");
		pic = i.getStringExtra("pic");
		name = i.getStringExtra("name");
		unit = i.getStringExtra("unit");
		timeZone = i.getStringExtra("timezone");

		init();
	}

	private void init() {
		tv_title = (TextView) findViewById(R.id.tv_title);
		tv_title.setText(R.string.detail);

		btn_logout = (Button) findViewById(R.id.btn_right);
		btn_logout.setOnClickListener(this);
		btn_logout.setText(R.string.btn_logout);
		// INVISIBLE still reserves the button's space in the title bar.
		btn_logout.setVisibility(View.INVISIBLE);

		btn_back = (Button) findViewById(R.id.btn_left);
		btn_back.setVisibility(View.VISIBLE);
		btn_back.setOnClickListener(this);
		btn_back.setText(R.string.btn_back);

		iv_detail_station = (ImageView) findViewById(R.id.iv_detail_station);
		tv_detail_name = (TextView) findViewById(R.id.tv_detail_name);
		tv_detail_power = (TextView) findViewById(R.id.tv_detail_power);
		tv_detail_income = (TextView) findViewById(R.id.tv_detail_income);
		tv_detail_etoday = (TextView) findViewById(R.id.tv_detail_etoday);
		tv_detail_etotal = (TextView) findViewById(R.id.tv_detail_etotal);

		iv_detail_station.setImageDrawable(ZenlebexUtil.loadImageFromLocal(this, pic));
		tv_detail_name.setText(name);
		tv_detail_power.setText(getResources().getString(R.string.power) + ":"
				+ income.actualPower + "W");
		tv_detail_income.setText(getResources().getString(R.string.income)
				+ ":" + income.totalIncome + unit);
		tv_detail_etoday.setText(getResources().getString(R.string.e_today)
				+ ":" + income.etoday + "kWh");
		tv_detail_etotal.setText(getResources().getString(R.string.e_total)
				+ ":" + income.etotal + "kWh");

		detail_listview = (ListView) findViewById(R.id.listView_detail);
		// Each string from getDetailData becomes one detail_cell row, in order: address,
		// commissioning date, capacity, then last received time.
		detail_listview.setAdapter(new ArrayAdapter<String>(this,
				R.layout.detail_cell, getDetailData()));

		ZenlebexUtil.setListViewHeightBasedOnChildren(detail_listview);

		// Must run before the adapter is attached, because getGroupCount reads inverterList and
		// would throw while it is null.
		getInverterData();
		inverterListView = (ExpandableListView) findViewById(R.id.listView_inverters);
		mInverterAdapter = new MyExpandableListAdapter(this);
		inverterListView.setAdapter(mInverterAdapter);
		// The adapter itself listens for expand and collapse, so it can change the list's height.
		inverterListView.setOnGroupExpandListener(mInverterAdapter);
		inverterListView.setOnGroupCollapseListener(mInverterAdapter);

		ZenlebexUtil.setListViewHeightBasedOnChildren(inverterListView);
	}

	private List<String> getDetailData() {
		List<String> data = new ArrayList<String>();
		// The address line joins street, city and country.
		data.add(street + ", " + city + ", " + country);
		data.add(getResources().getString(R.string.commissioning) + " "
				+ ZenlebexUtil.formatDate(detail.commissioning, "yyyy-MM-dd",
						Integer.parseInt(timeZone)));
		data.add(getResources().getString(R.string.capacity) + " "
				+ detail.capacity + "kW");
		data.add(getResources().getString(R.string.last_received) + " "
				+ ZenlebexUtil.formatDate(detail.lastupdated, "yyyy-MM-dd HH:mm",
						Integer.parseInt(timeZone)));
		return data;
	}

	/**
	 * Rebuilds inverterList from scratch on each call, so detail.wifiList and detail.gprsList must
	 * be non-null. Each unit's inverters are appended whole: two Wifi units with 3 and 2 inverters
	 * plus one GPRS unit with 1 give 6 groups, with the GPRS one last.
	 */
	private void getInverterData() {
		inverterList = new ArrayList<Inverter>();

		int size = detail.wifiList.size();
		if (size > 0) {
			for (int i = 0; i < size; i++) {
				Wifi wifi = detail.wifiList.get(i);
				inverterList.addAll(wifi.inverters);
			}
		}

		size = detail.gprsList.size();
		if (size > 0) {
			for (int i = 0; i < size; i++) {
				GPRS gprs = detail.gprsList.get(i);
				inverterList.addAll(gprs.inverters);
			}
		}

	}

	@Override
	public void onClick(View v) {
		// Branches on the view id, because both title buttons share this listener.
		if (v.getId() == R.id.btn_right) {
			// logout
			Intent i = new Intent(this, LoginActivity.class);
			startActivity(i);
			finishAllActivity();
		} else if (v.getId() == R.id.btn_left) {
			finishCurrentActivity();
		}
	}

	/**
	 * Presents inverterList as groups, one per inverter, each with exactly one child showing that
	 * inverter's readings. Group and child ids are their positions, and hasStableIds reports them
	 * as stable.
	 */
	class MyExpandableListAdapter extends BaseExpandableListAdapter implements
			ExpandableListView.OnGroupExpandListener,
			ExpandableListView.OnGroupCollapseListener {

		private LayoutInflater mInflater;

		public MyExpandableListAdapter(Context context) {
			mInflater = LayoutInflater.from(context);
		}

		@Override
		public Object getChild(int groupPosition, int childPosition) {
			// childPosition is ignored, because every group has exactly one child, which shows the
			// group's own inverter.
			return inverterList.get(groupPosition);
		}

		@Override
		public long getChildId(int groupPosition, int childPosition) {
			return childPosition;
		}

		@Override
		public View getChildView(int groupPosition, int childPosition,
				boolean isLastChild, View convertView, ViewGroup parent) {
			ViewHolder holder = null;
			// Child rows use the inverter_detail layout and fill only the reading fields of the
			// shared ViewHolder.
			if (convertView == null) {
				holder = new ViewHolder();
				convertView = mInflater.inflate(R.layout.inverter_detail, null);
				holder.tv_id = (TextView) convertView
						.findViewById(R.id.tv_inverter_id);
				holder.tv_status = (TextView) convertView
						.findViewById(R.id.tv_inverter_status);
				holder.tv_power = (TextView) convertView
						.findViewById(R.id.tv_inverter_power);
				holder.tv_etoday = (TextView) convertView
						.findViewById(R.id.tv_inverter_etoday);
				holder.tv_etotal = (TextView) convertView
						.findViewById(R.id.tv_inverter_etotal);
				holder.tv_lastupdated = (TextView) convertView
						.findViewById(R.id.tv_inverter_lastupdated);
				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}

			Inverter inverter = inverterList.get(groupPosition);
			holder.tv_id.setText("ID:  " + inverter.id);
			holder.tv_status.setText(getResources().getString(
					R.string.error_state)
					+ inverter.status);
			holder.tv_power
					.setText(getResources().getString(R.string.power)
							+ ":  " + inverter.power + "kW");
			holder.tv_etoday.setText(getResources().getString(R.string.e_today)
					+ ":  " + inverter.eToday + "kWh");
			holder.tv_etotal.setText(getResources().getString(R.string.e_total)
					+ ":  " + inverter.eTotal + "kWh");
			holder.tv_lastupdated.setText(getResources().getString(
					R.string.last_received)
					+ ":  "
					+ ZenlebexUtil.formatDate(inverter.lastupdated,
							"yyyy-MM-dd HH:mm", Integer.parseInt(timeZone)));

			return convertView;

		}

		@Override
		public int getChildrenCount(int groupPosition) {
			return 1;
		}

		@Override
		public Object getGroup(int groupPosition) {
			return inverterList.get(groupPosition);
		}

		@Override
		public int getGroupCount() {
			return inverterList.size();
		}

		@Override
		public long getGroupId(int groupPosition) {
			return groupPosition;
		}

		@Override
		public View getGroupView(int groupPosition, boolean isExpanded,
				View convertView, ViewGroup parent) {
			ViewHolder holder = null;
			if (convertView == null) {
				holder = new ViewHolder();
				convertView = mInflater.inflate(R.layout.inverter, null);
				holder.iv_type = (ImageView) convertView
						.findViewById(R.id.iv_inverter_type);
				holder.tv_sn = (TextView) convertView
						.findViewById(R.id.tv_inverter_sn);
				holder.iv_expand = (ImageView) convertView
						.findViewById(R.id.iv_inverter_icon);
				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}

			Inverter inverter = inverterList.get(groupPosition);
			// Type 0 shows the Wifi icon and type 1 the GPRS icon. Any other value sets no image,
			// so a reused row keeps its previous icon.
			if (inverter.type == 0) {
				holder.iv_type.setImageResource(R.drawable.wifi);
			} else if (inverter.type == 1) {
				holder.iv_type.setImageResource(R.drawable.gprs);
			}
			holder.tv_sn.setText(inverter.sn);
			// The arrow icon follows isExpanded on each bind and points down while the child row
			// is open.
			if (isExpanded) {
				holder.iv_expand.setImageResource(R.drawable.nav_next_down);
			} else {
				holder.iv_expand.setImageResource(R.drawable.nav_next);
			}

			return convertView;

		}

		@Override
		public boolean hasStableIds() {
			return true;
		}

		@Override
		public boolean isChildSelectable(int groupPosition, int childPosition) {
			return true;
		}

		@Override
		public void onGroupCollapse(int groupPosition) {
			ViewGroup.LayoutParams params = inverterListView.getLayoutParams();
			// Subtracts the same 209 pixels that onGroupExpand adds, so the height returns to its
			// earlier value only while expands and collapses stay paired.
			params.height -= 209;
			inverterListView.setLayoutParams(params);
		}

		@Override
		public void onGroupExpand(int groupPosition) {
			// grow the list by the height of one detail child
			ViewGroup.LayoutParams params = inverterListView.getLayoutParams();
			// With two groups expanded, 418 is added to whatever height the list had.
			// setLayoutParams is what applies the new height and requests a layout pass.
			params.height += 209;
			inverterListView.setLayoutParams(params);
		}
	}

	/**
	 * One holder type serves both row kinds. Group rows set iv_type, tv_sn and iv_expand, child
	 * rows set tv_id through tv_lastupdated, and every other field stays null in each.
	 */
	public final class ViewHolder {
		public ImageView iv_type;
		public TextView tv_sn;
		public ImageView iv_expand;
		public LinearLayout layout_extra;
		public TextView tv_id;
		public TextView tv_status;
		public TextView tv_power;
		public TextView tv_etoday;
		public TextView tv_etotal;
		public TextView tv_lastupdated;
	}

}
