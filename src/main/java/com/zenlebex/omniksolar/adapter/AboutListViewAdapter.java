/*
 * Shows two about rows, the app name with " 1.0" and the site address, and serves as the list's
 * click listener, opening a tapped row's LINKS entry with an ACTION_VIEW intent.
 */
package com.zenlebex.omniksolar.adapter;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.ArrayAdapter;

import com.zenlebex.omniksolar.android.ui.R;

/**
 * The about rows; a row with a link opens it.
 */
public class AboutListViewAdapter extends ArrayAdapter<String> implements OnItemClickListener {

	/**
	 * Indexed by row position, in step with the labels given to super; the null first entry makes
	 * a tap on the name row do nothing.
	 */
	private static final String[] LINKS = { null, "http://www.omniksolar.com" };
	private Context mContext;

	public AboutListViewAdapter(Context context) {
		super(context, android.R.layout.simple_list_item_1, new String[] {
				context.getString(R.string.app_name) + " 1.0", "www.omniksolar.com" });
		mContext = context;
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		if (LINKS[position] != null) {
			mContext.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(LINKS[position])));
		}
	}
}
