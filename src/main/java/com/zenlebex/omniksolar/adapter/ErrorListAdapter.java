/*
 * Feeds a ListView with plant error rows built from PlantError beans. It inflates one error_cell
 * per row and reuses recycled cells through a ViewHolder kept in the view tag. Callers append
 * batches with initData, which grows the backing list and the row count together. timeZone must be
 * set before any row is drawn, because getView parses it for every date.
 */
package com.zenlebex.omniksolar.adapter;

import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.zenlebex.omniksolar.android.ui.R;
import com.zenlebex.omniksolar.bean.PlantError;
import com.zenlebex.omniksolar.bean.PlantErrors;
import com.zenlebex.omniksolar.util.ZenlebexUtil;

import java.util.ArrayList;
import java.util.List;

public class ErrorListAdapter extends BaseAdapter {

	private Context mContext;
	private LayoutInflater mInflater;
	private List<PlantError> plantErrorList;
	/**
	 * Row count reported to the list. getView indexes plantErrorList with positions below it, so
	 * this must not exceed the list's size; initData keeps the two in step.
	 */
	public int count = 0;
	/**
	 * Must be a decimal integer string such as "8" or "-5". Integer.parseInt throws
	 * NumberFormatException on null or any other text.
	 */
	public String timeZone;

	public ErrorListAdapter(Context context) {
		mContext = context;
		mInflater = LayoutInflater.from(context);
		plantErrorList = new ArrayList<PlantError>();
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
		// A null convertView means there is no recycled cell, so one is inflated and its five
		// TextViews are cached in the tag. Later reuses then skip findViewById.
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

		PlantError plant_error = plantErrorList.get(position);
		// Numbering is one-based: position 0 shows as "1." followed by the R.string.inverter
		// label, a colon and the inverter value.
		holder.tv_error_title.setText((position + 1) + "." + mContext.getResources().getString(R.string.inverter)
				+ ": " + plant_error.inverter);
		holder.tv_error_date.setText(ZenlebexUtil.formatDate(plant_error.DateTime, "yyyy-MM-dd HH:mm:ss",
				Integer.parseInt(timeZone)));
		holder.tv_error_state.setText(plant_error.state);
		setTextColor(plant_error.state, holder.tv_error_state);
		holder.tv_error_code.setText(plant_error.invErrorCode);
		holder.tv_error_text.setText(plant_error.text);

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
	 * Matches the exact, case-sensitive state text to a colour. An unmatched state leaves the
	 * TextView's current colour, which on a recycled cell is the previous row's, and a null state
	 * throws NullPointerException.
	 */
	private void setTextColor(String error, TextView tv) {
		if (error.equals("fault")) {
			tv.setTextColor(Color.RED);
		} else if (error.equals("normal")) {
			tv.setTextColor(mContext.getResources().getColor(R.color.fontGreen));
		} else if (error.equals("permanent fault")) {
			tv.setTextColor(Color.MAGENTA);
		} else if (error.equals("flash")) {
			tv.setTextColor(Color.BLUE);
		} else if (error.equals("waiting")) {
			tv.setTextColor(mContext.getResources().getColor(R.color.fontYellow));
		} else if (error.equals("connect")) {
			tv.setTextColor(Color.CYAN);
		}
	}

	/**
	 * Appends rather than replaces, so repeated calls accumulate rows. As with any BaseAdapter,
	 * notifyDataSetChanged is needed for an attached list to redraw.
	 */
	public void initData(PlantErrors plant_errors) {
		this.plantErrorList.addAll(plant_errors.plantErrorList);
		count += plant_errors.plantErrorList.size();
	}
}
