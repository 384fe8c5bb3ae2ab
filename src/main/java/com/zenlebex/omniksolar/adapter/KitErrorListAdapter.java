/*
 * Feeds a ListView with kit error rows from KitErrorBean objects, using the same error_cell layout
 * and ViewHolder reuse as the plant error list. getView parses the bean's numeric mode and error
 * code strings and turns them into readable text through two fixed lookup tables. initData appends
 * batches and advances the row count by the same amount.
 */
package com.zenlebex.omniksolar.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.zenlebex.omniksolar.android.ui.R;
import com.zenlebex.omniksolar.bean.KitErrorBean;

import java.util.ArrayList;
import java.util.List;

public class KitErrorListAdapter extends BaseAdapter {

	private Context mContext;
	private LayoutInflater mInflater;
	public int count = 0;
	public String timeZone;
	/**
	 * Indexed by the parsed mode, so mode must be 0 to 3; for example, "2" shows as "Fault".
	 */
	private String[] stateArray = { "Wait", "Normal", "Fault", "Permanent Fault" };
	/**
	 * Holds 32 entries indexed directly by error code 0 to 31. "NA" fills codes that have no
	 * description, for example code 5.
	 */
	private String[] errorValueArray = { "GFCI Failure", "AC HCT Failure", "Ref 2.5V Fault",
			"Consistent Fault:DC inj. differs for M-S", "Consistent Fault:Ground I differs for M-S", "NA",
			"High DC Bus", "Device Fault", "NA", "Utility Loss", "Ground I Fault", "Bus Fault", "NA",
			"Over Temperature in Inverter", "NA", "PV Over Voltage", "Fan Lock", "AC Voltage out of Range",
			"Isolation Fault", "DC Injection High", "Consistent Fault:Fac,Vac differs for M-S", "NA",
			"Consistent Fault:Fac differs for M-S", "Consistent Fault:Vac differs for M-S", "AC Relay Failure",
			"AC Relay Check Fail", "AC HCT Device Failure", "GFCI Device Failure", "M-S Version Unmatched",
			"Fac Failure:Fac Out of Range", "EEPROM R/W Fail", "SPI Failure:Communication fails between M-S" };
	private List<KitErrorBean> kitErrorList;

	public KitErrorListAdapter(Context context) {
		mContext = context;
		mInflater = LayoutInflater.from(context);
		kitErrorList = new ArrayList<KitErrorBean>();
	}

	@Override
	public int getCount() {
		return count;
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
		ViewHolder holder = null;
		if (convertView == null) {
			holder = new ViewHolder();
			convertView = mInflater.inflate(R.layout.error_cell, null);
			holder.tv_error_title = (TextView) convertView.findViewById(R.id.tv_error_title);
			holder.tv_error_date = (TextView) convertView.findViewById(R.id.tv_error_date);
			holder.tv_error_state = (TextView) convertView.findViewById(R.id.tv_error_state);
			holder.tv_error_code = (TextView) convertView.findViewById(R.id.tv_error_errCode);
			holder.tv_error_text = (TextView) convertView.findViewById(R.id.tv_error_text);
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}

		KitErrorBean kit_error = kitErrorList.get(position);
		// One-based numbering: position 0 shows as "1.SN: " followed by the serial.
		holder.tv_error_title.setText((position + 1) + "." + "SN: " + kit_error.inverterSN);
		holder.tv_error_date.setText(kit_error.date);
		// mode and errorCode arrive as strings. A non-numeric value throws NumberFormatException,
		// and a value outside the table ranges throws ArrayIndexOutOfBoundsException.
		holder.tv_error_state.setText(stateArray[Integer.parseInt(kit_error.mode)]);
		int errorCode = Integer.parseInt(kit_error.errorCode);
		// Pads the code to two digits: 7 shows as "F07" and 23 as "F23".
		if(errorCode < 10) {
			holder.tv_error_code.setText("F0" + errorCode);
		} else {
			holder.tv_error_code.setText("F" + errorCode);
		}
		holder.tv_error_text.setText(errorValueArray[errorCode]);

		return convertView;
	}

	class ViewHolder {
		public TextView tv_error_title;
		public TextView tv_error_date;
		public TextView tv_error_state;
		public TextView tv_error_code;
		public TextView tv_error_text;
	}

	/**
	 * Adds to the existing rows. count grows by the batch size, so getCount stays equal to the
	 * list size.
	 */
	public void initData(ArrayList<KitErrorBean> kitErrorList) {
		this.kitErrorList.addAll(kitErrorList);
		count += kitErrorList.size();
	}
}
