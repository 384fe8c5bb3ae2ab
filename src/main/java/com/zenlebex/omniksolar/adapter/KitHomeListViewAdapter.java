/*
 * Shows the kit home's Detail and Saving rows and, on a tap, starts KitDetailActivity for row 0 or
 * KitSavingActivity otherwise, passing kitBean as its only extra, under "kitbean".
 */
package com.zenlebex.omniksolar.adapter;

import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.ArrayAdapter;

import com.zenlebex.omniksolar.android.ui.KitDetailActivity;
import com.zenlebex.omniksolar.android.ui.KitSavingActivity;
import com.zenlebex.omniksolar.android.ui.R;
import com.zenlebex.omniksolar.bean.KitBean;

/**
 * The kit home's rows Detail and Saving.
 */
public class KitHomeListViewAdapter extends ArrayAdapter<String> implements OnItemClickListener {

	private Context mContext;
	public KitBean kitBean;

	public KitHomeListViewAdapter(Context context) {
		super(context, android.R.layout.simple_list_item_1, new String[] {
				context.getString(R.string.detail), context.getString(R.string.saving) });
		mContext = context;
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		// Taps do nothing until the owner assigns the public kitBean field.
		if (kitBean == null) {
			return;
		}
		Intent i = new Intent(mContext, position == 0 ? KitDetailActivity.class : KitSavingActivity.class);
		i.putExtra("kitbean", kitBean);
		mContext.startActivity(i);
	}
}
