/*
 * Shows the rows Detail and Saving and, as the list's click listener, starts DetailActivity for
 * row 0 and SavingActivity for any other row, handing every public field over as an intent extra.
 * The owning screen must fill these fields first, since the activity is started with whatever they
 * hold at tap time.
 */
package com.zenlebex.omniksolar.adapter;

import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.ArrayAdapter;

import com.zenlebex.omniksolar.android.ui.DetailActivity;
import com.zenlebex.omniksolar.android.ui.R;
import com.zenlebex.omniksolar.android.ui.SavingActivity;
import com.zenlebex.omniksolar.bean.Detail;
import com.zenlebex.omniksolar.bean.Income;
import com.zenlebex.omniksolar.bean.Saving;

/**
 * The plant home's rows Detail and Saving; the plant screen sets its fields.
 */
public class HomeListViewAdapter extends ArrayAdapter<String> implements OnItemClickListener {

	private Context mContext;
	public Income income;
	public Detail detail;
	public Saving saving;
	public String country;
	public String province;
	public String city;
	public String street;
	public String pic;
	public String name;
	public String timeZone;
	public String unit;

	public HomeListViewAdapter(Context context) {
		super(context, android.R.layout.simple_list_item_1, new String[] {
				context.getString(R.string.detail), context.getString(R.string.saving) });
		mContext = context;
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		// Only income gates the tap, so rows stay inert while it is null; the other fields are
		// sent even when null.
		if (income == null) {
			return;
		}
		Intent i = new Intent(mContext, position == 0 ? DetailActivity.class : SavingActivity.class);
		i.putExtra("income", income);
		i.putExtra("detail", detail);
		i.putExtra("saving", saving);
		i.putExtra("country", country);
		i.putExtra("province", province);
		i.putExtra("city", city);
		i.putExtra("street", street);
		i.putExtra("pic", pic);
		i.putExtra("name", name);
		// The key is "timezone" in lowercase, unlike the field name, and receivers must read that
		// key.
		i.putExtra("timezone", timeZone);
		i.putExtra("unit", unit);
		mContext.startActivity(i);
	}
}
