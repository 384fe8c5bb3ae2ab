/*
 * Lists the user's plants in a pull-to-refresh list and opens the plant screen for a tapped row.
 * PlantListAsyncTask loads the list on start, on each pull and on every PLANTLIST_POST message,
 * which the handler re-posts each Config.REFRESH_INTERVAL ms until onDestroy; each load refills
 * plantList in place and notifies the adapter. username and token come from the starting intent
 * and go with every request and to the plant screen. The logout button starts LoginActivity, calls
 * finishAllActivity and sends the logout request in the background.
 */
package com.zenlebex.omniksolar.android.ui;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.format.DateUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshBase.OnRefreshListener;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.zenlebex.omniksolar.bean.Station;
import com.zenlebex.omniksolar.config.Config;
import com.zenlebex.omniksolar.util.ShowDialogHandler;
import com.zenlebex.omniksolar.util.ZenlebexUtil;

import java.util.ArrayList;
import java.util.List;

@SuppressLint("HandlerLeak")
public class PlantListActivity extends BaseActivity implements OnClickListener {

	private TextView tv_title;
	private Button btn_settings;
	private Button btn_logout;

	private PullToRefreshListView plantListView;
	private PlantListAdapter listAdapter;

	private ArrayList<Station> plantList;

	/**
	 * Static, so init of a later instance replaces it; onDestroy then removes messages from
	 * whichever handler is current.
	 */
	private static Handler postHandler;
	private static ShowDialogHandler handler;

	private static final int PLANTLIST_POST = 0;

	private String username;
	private String token;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// requestWindowFeature has to precede setContentView, and setFeatureInt follow it, for
		// R.layout.title to become the title bar.
		requestWindowFeature(Window.FEATURE_CUSTOM_TITLE);
		setContentView(R.layout.kit_list);
		getWindow().setFeatureInt(Window.FEATURE_CUSTOM_TITLE, R.layout.title);

		username = getIntent().getStringExtra("username");
		token = getIntent().getStringExtra("token");
		// init must run before the next lines: it creates postHandler and listAdapter, which the
		// timer and the task's onPostExecute use.
		init();

		ZenlebexUtil.showWaitingDialog(this, null);
		// The waiting dialog shown above is hidden by onPostExecute whatever the result.
		new PlantListAsyncTask().execute();
		// With the 300000 ms default, reloads then follow about 5, 10 and 15 minutes after start,
		// each one posting the next.
		postHandler.sendEmptyMessageDelayed(PLANTLIST_POST, Config.REFRESH_INTERVAL);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		postHandler.removeMessages(PLANTLIST_POST);
	}

	private void init() {
		handler = new ShowDialogHandler();
		postHandler = new Handler() {
			public void handleMessage(Message msg) {
				super.handleMessage(msg);
				if (msg.what == PLANTLIST_POST) {
					Log.d("PlantListActivity", "--- post plantlist ---");
					new PlantListAsyncTask().execute();
					// REFRESH_INTERVAL is read again on each round, so a changed value takes
					// effect from the next re-post.
					postHandler.sendEmptyMessageDelayed(PLANTLIST_POST, Config.REFRESH_INTERVAL);
				}
			}
		};

		plantList = new ArrayList<Station>();

		tv_title = (TextView) findViewById(R.id.tv_title);
		tv_title.setText(R.string.plantlist);
		btn_settings = (Button) findViewById(R.id.btn_right);
		btn_settings.setBackgroundResource(R.drawable.button_settings);
		btn_settings.setText(R.string.btn_settings);
		btn_logout = (Button) findViewById(R.id.btn_left);
		btn_logout.setVisibility(View.VISIBLE);
		btn_logout.setText(R.string.btn_logout);

		btn_logout.setOnClickListener(this);
		btn_settings.setOnClickListener(this);
		plantListView = (PullToRefreshListView) findViewById(R.id.plantListView);
		listAdapter = new PlantListAdapter(this);
		plantListView.setAdapter(listAdapter);
		plantListView.setOnItemClickListener(listAdapter);

		// A pull stamps the current date and time as the header label and reloads; it does not
		// reset the timer.
		plantListView.setOnRefreshListener(new OnRefreshListener<ListView>() {
			@Override
			public void onRefresh(PullToRefreshBase<ListView> refreshView) {
				String label = DateUtils.formatDateTime(getApplicationContext(),
						System.currentTimeMillis(),
						DateUtils.FORMAT_SHOW_TIME | DateUtils.FORMAT_SHOW_DATE
								| DateUtils.FORMAT_ABBREV_ALL);
				refreshView.getLoadingLayoutProxy().setLastUpdatedLabel(label);
				new PlantListAsyncTask().execute();
			}
		});
	}

	@Override
	public void onClick(View v) {
		if (v.getId() == R.id.btn_right) {
			Intent i = new Intent(PlantListActivity.this, SettingActivity.class);
			startActivity(i);
		} else if (v.getId() == R.id.btn_left) {
			// logout
			Intent i = new Intent(this, LoginActivity.class);
			startActivity(i);
			finishAllActivity();
			// Sent last and not awaited: LogoutAyncTask has no onPostExecute, so its result is
			// dropped.
			new LogoutAyncTask().execute();
		}
	}

	/**
	 * Reads plantList directly, so after notifyDataSetChanged its rows match the list's current
	 * content; it also handles row taps.
	 */
	class PlantListAdapter extends BaseAdapter implements OnItemClickListener {
		private LayoutInflater mInflater;

		public PlantListAdapter(Context context) {
			mInflater = LayoutInflater.from(context);
		}

		@Override
		public int getCount() {
			return plantList.size();
		}

		@Override
		public Object getItem(int position) {
			return plantList.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ViewHolder holder;
			// Recycled rows keep their TextViews in the tag, so inflation and findViewById happen
			// only for new rows.
			if (convertView == null) {
				holder = new ViewHolder();
				convertView = mInflater.inflate(R.layout.kit, null);
				holder.tv_station_title = (TextView) convertView
						.findViewById(R.id.tv_station_title);
				holder.tv_station_power = (TextView) convertView
						.findViewById(R.id.tv_station_power);
				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}

			Station station = plantList.get(position);
			// Rows count from 1: position 0 with name "Roof" and power "1200" shows "1. Roof" and
			// "<power label>: 1200W".
			holder.tv_station_title.setText("" + (position + 1) + ". " + station.name);
			holder.tv_station_power.setText(getResources().getString(R.string.power) + ": "
					+ station.power + "W");
			return convertView;
		}

		@Override
		public void onItemClick(AdapterView<?> adapterView, View view,
				int position, long id) {
			Log.v("PlantListActivity", "pos: " + position);
			Class<?> main;
			// Probes for the Maps add-on: if MapActivity cannot be loaded, any Throwable, such as
			// ClassNotFoundException, picks NoMapMainActivity instead.
			try {
				Class.forName("com.google.android.maps.MapActivity");
				main = MainActivity.class;
			} catch (Throwable t) {
				main = NoMapMainActivity.class;
			}
			// the pull-to-refresh header occupies the first row
			Station station = plantList.get(position - 1);
			Intent i = new Intent(PlantListActivity.this, main);
			// The plant screen gets the credentials and the station's fields; power, longitude and
			// latitude are not passed.
			i.putExtra("username", username);
			i.putExtra("token", token);
			i.putExtra("stationID", station.stationID);
			i.putExtra("name", station.name);
			i.putExtra("timezone", station.timezone);
			i.putExtra("country", station.country);
			i.putExtra("province", station.province);
			i.putExtra("city", station.city);
			i.putExtra("street", station.street);
			i.putExtra("pic", station.pic);
			i.putExtra("unit", station.unit);
			PlantListActivity.this.startActivity(i);
		}
	}

	/**
	 * Runs getPlantList off the main thread; its result is a List of Station, an Error, or
	 * anything else, which changes no rows.
	 */
	private class PlantListAsyncTask extends AsyncTask<Void, Void, Object> {

		@Override
		protected Object doInBackground(Void... params) {
			return ZenlebexUtil.getPlantList(PlantListActivity.this, username, token);
		}

		@SuppressWarnings("unchecked")
		@Override
		protected void onPostExecute(Object result) {
			ZenlebexUtil.hideWaitingDialog();
			// Null or any other type skips both branches and keeps the rows shown before.
			if (result instanceof List) {
				// Refilled in place rather than replaced, because the adapter reads this same list
				// object.
				plantList.clear();
				plantList.addAll((List<Station>) result);
				listAdapter.notifyDataSetChanged();
			} else if (result instanceof com.zenlebex.omniksolar.bean.Error) {
				// errorMessage goes to showError with the ShowDialogHandler and this activity; the
				// rows stay as they were.
				ZenlebexUtil.showError(handler, PlantListActivity.this,
						((com.zenlebex.omniksolar.bean.Error) result).errorMessage);
			}
			// Runs in every branch, so a pull's spinner stops on errors and unknown results too.
			plantListView.onRefreshComplete();
		}
	}

	private class LogoutAyncTask extends AsyncTask<Void, Void, Object> {
		@Override
		protected Object doInBackground(Void... params) {
			return ZenlebexUtil.doLogout(PlantListActivity.this, username, token);
		}
	}

	public final static class ViewHolder {
		public TextView tv_station_title;
		public TextView tv_station_power;
	}
}
