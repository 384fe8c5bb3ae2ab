/*
 * Finds Wi-Fi kits on the local subnet by broadcasting a fixed UDP read message and listing each
 * reply. onCreate binds one DatagramSocket to the broadcast port, works out the subnet broadcast
 * address from the phone's Wi-Fi IP and starts a UDPAsyncTask; pull-to-refresh starts another. A
 * thread started in onStart reads replies on the same socket, parses them into KitBeans and passes
 * each to the static postHandler, which appends it to kitList on the UI thread. Each task clears
 * the list before it sends. Tapping a row opens KitMainActivity with that bean.
 */
package com.zenlebex.omniksolar.android.ui;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.AsyncTask;
import android.os.Build;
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
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshBase.OnRefreshListener;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.zenlebex.omniksolar.bean.KitBean;
import com.zenlebex.omniksolar.config.Config;
import com.zenlebex.omniksolar.util.ShowDialogHandler;
import com.zenlebex.omniksolar.util.ZenlebexUtil;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.SocketException;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.concurrent.atomic.AtomicBoolean;

@SuppressLint("HandlerLeak")
public class KitListActivity extends BaseActivity implements OnClickListener {

	private TextView tv_title;
	private Button btn_settings;
	private Button btn_back;

	private LinearLayout mListFootLoadingLayout;

	private PullToRefreshListView plantListView;
	private PlantListAdapter listAdapter;

	private ArrayList<KitBean> kitList;

	/**
	 * Built in init on the main thread, so its messages are handled there. The receiver thread
	 * posts to it. Being static, it is replaced each time a new instance runs init.
	 */
	private static Handler postHandler;
	
	/**
	 * When handled, PLANTLIST_POST sends a broadcast and reschedules itself after
	 * Config.REFRESH_INTERVAL. PLANTLIST_LOAD carries one KitBean in msg.obj.
	 */
	private static final int PLANTLIST_POST = 0;
	private static final int PLANTLIST_LOAD = 1;


	/**
	 * The socket is bound to this port and also sends to it, so it receives its own broadcast as
	 * well as the kits' replies.
	 */
	private static final int BROADCAST_PORT = 48899;
	private static final String UDP_SEND_MSG = "WIFIKIT-214028-READ";
	String ipAddress;
	/**
	 * Shared by every sender task and the receiver thread. It stays null if binding fails, and
	 * then doInBackground returns without sending.
	 */
	DatagramSocket ds = null;
	
	// thread control
	AtomicBoolean isRunning = new AtomicBoolean(false);
	
	/**
	 * Holds the most recent task; each refresh replaces it.
	 */
	private UDPAsyncTask sendTask = null;
	
	
	@SuppressLint("NewApi")
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		requestWindowFeature(Window.FEATURE_CUSTOM_TITLE);
	    setContentView(R.layout.kit_list);
	    getWindow().setFeatureInt(Window.FEATURE_CUSTOM_TITLE, R.layout.title);    

		init();
		
		// Binding fails, for example, if the port is already taken; the error is shown and the
		// screen still opens.
		try {
			if (null == ds)
				ds = new DatagramSocket(BROADCAST_PORT);
		} catch (SocketException e) {
			e.printStackTrace();
			ZenlebexUtil.showError(new ShowDialogHandler(), this, e.getMessage());
		}
		
		WifiManager wifimanage = (WifiManager) getSystemService(Context.WIFI_SERVICE);
		
		if (!wifimanage.isWifiEnabled())
			wifimanage.setWifiEnabled(true);

		// get the WifiInfo object
		WifiInfo wifiinfo = wifimanage.getConnectionInfo();
		ipAddress = ZenlebexUtil.intToIp(wifiinfo.getIpAddress());
		
		sendTask = new UDPAsyncTask();
        // From Honeycomb on, plain execute() runs AsyncTasks one after another, so the thread pool
        // is used to let a send run alongside other tasks.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
        	sendTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, (Void[]) null);
		} else {
			sendTask.execute();
		}
	}
	
	@Override
	public void onStart() {
		super.onStart();
		Log.d("KitListActivity", "--- on start() ---");
		
		// each receiver stops on its own flag, so one left blocked in receive ends after it
		final AtomicBoolean running = isRunning = new AtomicBoolean(false);
		Thread background = new Thread(new Runnable() {
			public void run() {
				try {
					while (running.get()) {
						Log.d("KitListActivity", "receiving......");
						byte[] recevieData = new byte[1024];
						DatagramPacket dp = new DatagramPacket(recevieData, recevieData.length);
						// A short pause before each blocking read.
						Thread.sleep(100);
						// Blocks until a datagram arrives. Clearing the flag does not interrupt
						// this call, so the thread ends only after the next packet, or when
						// closing the socket makes receive throw.
						ds.receive(dp);
						// Decodes only the bytes actually received, not the whole 1024-byte
						// buffer.
						String data = new String(recevieData, 0, dp.getLength());
						Log.d("KitListActivity", "receive:" + data);
						
						// skip our own broadcast; replies are "ip,mac,sn"
						if (!data.equals(UDP_SEND_MSG)) {
							String[] element = data.split(",");
							// A reply "a,b,c" becomes ipAddr a, macAddr b, sn c. Replies with any
							// other number of fields are dropped.
							if (element.length == 3) {
								KitBean kitBean = new KitBean();
								kitBean.ipAddr = element[0];
								kitBean.macAddr = element[1];
								kitBean.sn = element[2];
								// the list is the adapter's: it changes on the UI thread
								postHandler.obtainMessage(PLANTLIST_LOAD, kitBean).sendToTarget();
							}
						}
					}
				}
				catch (Throwable t) {
					t.printStackTrace();
				}
			}
		});
		
		// Set before start so the new thread enters its loop.
		isRunning.set(true);
		background.start();
	}
	
	@Override
	public void onStop() {
		super.onStop();
		Log.d("KitListActivity", "--- onStop() ---");
		// Stops only the thread that was started with the current flag.
		isRunning.set(false);
	}
	
	@Override
	protected void onResume() {
		super.onResume();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Closing the socket also ends a receiver still blocked in receive.
		postHandler.removeMessages(PLANTLIST_POST);
		if (null != ds && !ds.isClosed())
			ds.close();
	}

	@SuppressLint("NewApi")
	private void init() {
		postHandler = new Handler() {
			public void handleMessage(Message msg) {
				super.handleMessage(msg);
				switch(msg.what) {
					case PLANTLIST_POST:
						Log.d("PlantListActivity", "--- post plantlist ---");
						new UDPAsyncTask().execute();
						// Re-posting from inside the handler keeps the broadcast repeating until
						// onDestroy removes the pending message.
						postHandler.sendEmptyMessageDelayed(PLANTLIST_POST, Config.REFRESH_INTERVAL);
						break;
					case PLANTLIST_LOAD:
						// Runs on the main thread, so the adapter's list never changes while the
						// ListView reads it.
						kitList.add((KitBean) msg.obj);
						listAdapter.notifyDataSetChanged();
						plantListView.onRefreshComplete();
						break;
				}
			}
		};

		// Must exist before any task or adapter call, because onPreExecute and getCount both read
		// it.
		kitList = new ArrayList<KitBean>();

		tv_title = (TextView) findViewById(R.id.tv_title);
		tv_title.setText(R.string.wifilist);
		btn_settings = (Button) findViewById(R.id.btn_right);
		btn_settings.setBackgroundResource(R.drawable.button_settings);
		btn_back = (Button) findViewById(R.id.btn_left);
		btn_back.setBackgroundResource(R.drawable.button_back);
		btn_back.setVisibility(View.VISIBLE);
		btn_back.setText(R.string.btn_back);
		mListFootLoadingLayout = (LinearLayout) findViewById(R.id.layout_list_loading);

		btn_back.setOnClickListener(this);
		btn_settings.setOnClickListener(this);
		btn_settings.setText(R.string.btn_settings);
		plantListView = (PullToRefreshListView) findViewById(R.id.plantListView);
		listAdapter = new PlantListAdapter(this);
		plantListView.setAdapter(listAdapter);
		plantListView.setOnItemClickListener(listAdapter);

		// A pull stamps the time in the header and starts a fresh broadcast, which first clears
		// the list.
		plantListView.setOnRefreshListener(new OnRefreshListener<ListView>() {
			@Override
			public void onRefresh(PullToRefreshBase<ListView> refreshView) {
				String label = DateUtils.formatDateTime(getApplicationContext(),
						System.currentTimeMillis(),
						DateUtils.FORMAT_SHOW_TIME | DateUtils.FORMAT_SHOW_DATE
								| DateUtils.FORMAT_ABBREV_ALL);
				refreshView.getLoadingLayoutProxy().setLastUpdatedLabel(label);
				sendTask = new UDPAsyncTask();
		        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
		        	sendTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, (Void[]) null);
				} else {
					sendTask.execute();
				}
			}
		});

	}

	
	@Override
	public void onClick(View v) {
		if(v.getId() == R.id.btn_right){
			Intent i = new Intent(KitListActivity.this, SettingActivity.class);
			startActivity(i);
		}else if(v.getId() == R.id.btn_left){
			finishCurrentActivity();
		}				
	}

	class PlantListAdapter extends BaseAdapter implements OnItemClickListener {
		private LayoutInflater mInflater;

		public PlantListAdapter(Context context) {
			mInflater = LayoutInflater.from(context);
		}

		@Override
		public int getCount() {
			return kitList.size();
		}

		@Override
		public Object getItem(int position) {
			return kitList.get(position);
		}

		@Override
		public long getItemId(int position) {
			// Row ids are just positions, so they change whenever the list is cleared.
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ViewHolder holder;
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

			KitBean kitBean = kitList.get(position);
			// Numbering starts at one; position 0 shows "1. " followed by the serial number.
			holder.tv_station_title.setText("" + (position + 1) + ". " + kitBean.sn);
			holder.tv_station_power.setText("IP: " + kitBean.ipAddr);
			return convertView;
		}

		@Override
		public void onItemClick(AdapterView<?> adapterView, View view,
				int position, long id) {
			Log.v("PlantListActivity", "pos: " + position);
			// With the header at position 0, tapping the first kit gives position 1, which reads
			// index 0.
			Intent i = new Intent(KitListActivity.this, KitMainActivity.class);
			// the pull-to-refresh header occupies the first row
			KitBean kitBean = kitList.get(position-1);
			i.putExtra("kitbean", kitBean);
			KitListActivity.this.startActivity(i);
		}

	}

	/**
	 * Each task clears the list on the UI thread, sends one broadcast in the background, and ends
	 * the refresh spinner.
	 */
	class UDPAsyncTask extends AsyncTask<Void, Void, Void> {

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			// Replies that arrive after this point fill the list again.
			kitList.clear();
			listAdapter.notifyDataSetChanged();
			Log.d("KitListActivity", "--- onPreExecute() ---");
		}
		
		@Override
		protected Void doInBackground(Void... params) {
			Log.d("KitListActivity", "--- doInBackground() ---");
			if (null == ds) {
				return null;
			}
			try {
				InetAddress serverAddr;
				String broadCastAddress = "";
				if (null != ipAddress && !"".equals(ipAddress)) {
					String ipHeader = ipAddress.substring(0, ipAddress.lastIndexOf("."));
					broadCastAddress = ipHeader + ".255";
				}
				Log.d("KitListActivity", "broadCastAddress: " + broadCastAddress);
				serverAddr = InetAddress.getByName(broadCastAddress);
				// The character count is used as the byte length, which is the same for this ASCII
				// message.
				DatagramPacket dp = new DatagramPacket(UDP_SEND_MSG.getBytes(), UDP_SEND_MSG.length(), serverAddr, BROADCAST_PORT);
				try {
					// A failed send is only logged; the list stays empty until a later refresh
					// gets replies.
					ds.send(dp);
				} catch (IOException e) {
					e.printStackTrace();
				}
			} catch (UnknownHostException e) {
				e.printStackTrace();
			}

			return null;
		}
		
		@Override
		protected void onPostExecute(Void result) {
			super.onPostExecute(result);
			Log.d("KitListActivity", "--- onPostExecute() ---");
			// replies come to the receiver; a refresh that none answers ends here
			plantListView.onRefreshComplete();
		}

	}

	/**
	 * Caches the two row TextViews in the view's tag, so getView skips findViewById on reused
	 * rows.
	 */
	public final static class ViewHolder {
		public TextView tv_station_title;
		public TextView tv_station_power;
	}
}
