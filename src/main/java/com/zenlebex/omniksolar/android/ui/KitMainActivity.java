/*
 * Shows live and stored solar readings for one kit, identified by the KitBean passed in the
 * intent. TCPAsyncTask builds a request frame with hexToByteArray and concatStringToSend and sends
 * it to the kit on port 8899. It then parses each reply into an InverterDetailBean, sums power and
 * energy, stores one history row through MySqliteHelper and fills the home page. The curve page
 * turns the selected date and mode (mYear/mMonth/mDay, currentCheckedRadio, type) into SQLite
 * queries in GraphAsyncTask, and initGraph draws the result into one of ten pager WebViews; the
 * error page is built from the inverterList left by the latest poll. postHandler repeats the poll
 * and the chart reload every Config.REFRESH_INTERVAL between onResume and onPause, and it is
 * created by init from onCreate, before onResume first uses it.
 */
package com.zenlebex.omniksolar.android.ui;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.AbsListView;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.ViewFlipper;

import com.zenlebex.omniksolar.adapter.AboutListViewAdapter;
import com.zenlebex.omniksolar.adapter.KitErrorListAdapter;
import com.zenlebex.omniksolar.adapter.KitHomeListViewAdapter;
import com.zenlebex.omniksolar.bean.Graph;
import com.zenlebex.omniksolar.bean.Graphs;
import com.zenlebex.omniksolar.bean.InverterDetailBean;
import com.zenlebex.omniksolar.bean.KitBean;
import com.zenlebex.omniksolar.bean.KitErrorBean;
import com.zenlebex.omniksolar.bean.KitHistoryBean;
import com.zenlebex.omniksolar.config.Config;
import com.zenlebex.omniksolar.sql.MySqliteHelper;
import com.zenlebex.omniksolar.util.ZenlebexUtil;
import com.zenlebex.omniksolar.util.ShowDialogHandler;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.Socket;
import java.net.UnknownHostException;
import java.nio.ByteBuffer;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;

import org.apache.http.util.EncodingUtils;

/**
 * The activity is itself the click, radio-change and scroll listener, so a single onClick
 * dispatches by view id for every tappable view registered in init.
 */
@SuppressLint("HandlerLeak")
public class KitMainActivity extends Activity implements View.OnClickListener, 
		RadioGroup.OnCheckedChangeListener, AbsListView.OnScrollListener {
	private static final String TAG = "KitMainActivity";
	private static final String HTML_FILE_NAME = "chart.html";
	private static final int DATE_DIALOG_ID = 1;
	/**
	 * Message codes for postHandler; each one reschedules itself after handling, so both loops
	 * keep repeating until onPause or onDestroy removes them.
	 */
	private static final int GRAPH_POST = 1;
	private static final int HOME_POST = 0;
	/**
	 * Number of x-axis slots initGraph aims for: the day chart gets about this many labels, and a
	 * chart with fewer points is padded up to this count.
	 */
	private static final int TOTAL_COLUMN = 6;
	
	/**
	 * Values held in currentCheckedRadio; the total choice stores -1 instead, which
	 * getPreorNextDate and updateDateDisplay treat as having no date unit.
	 */
	private static final int RADIO_DAY = 0;
	private static final int RADIO_MONTH = 1;
	private static final int RADIO_YEAR = 2;
	
	// activities stack
	private ActivityStack activityStack;
	
	private static ShowDialogHandler handler;

	private static Drawable drawable_home;
	private static Drawable drawable_home_pressed;
	private static Drawable drawable_map_pressed;
	private static Drawable drawable_curve;
	private static Drawable drawable_curve_pressed;
	private static Drawable drawable_error;
	private static Drawable drawable_error_pressed;
	private static Drawable drawable_about;
	private static Drawable drawable_about_pressed;
	
	private TextView tv_title;
	private TextView tv_home_unit;
	private TextView tv_home_unit1;
	private TextView tv_home_power;
	private TextView tv_home_etoday;
	private TextView tv_home_etotal;
	private TextView tv_home_today_6;
	private TextView tv_home_today_5;
	private TextView tv_home_today_4;
	private TextView tv_home_today_3;
	private TextView tv_home_today_2;
	private TextView tv_home_today_1;
	private TextView tv_home_today_0;
	private TextView tv_home_total_6;
	private TextView tv_home_total_5;
	private TextView tv_home_total_4;
	private TextView tv_home_total_3;
	private TextView tv_home_total_2;
	private TextView tv_home_total_1;
	private TextView tv_home_total_0;
	private ImageView iv_home_power;
	private Button btn_logout;
	private Button btn_back;
	private Button btn_home;
	private Button btn_map;
	private Button btn_curve;
	private Button btn_error;
	private Button btn_about;
	
	private View aboutRate;
	
	/**
	 * Eighteen gauge images indexed 0 to 17; onPostExecute picks one from power as a fraction of
	 * capacity, and capping power at capacity keeps the index at 17 or below.
	 */
	private static int[] circleArray = {R.drawable.circle0, R.drawable.circle1, R.drawable.circle2, R.drawable.circle3,
		R.drawable.circle4, R.drawable.circle5, R.drawable.circle6, R.drawable.circle7,
		R.drawable.circle8, R.drawable.circle9, R.drawable.circle10, R.drawable.circle11,
		R.drawable.circle12, R.drawable.circle13, R.drawable.circle14, R.drawable.circle15, 
		R.drawable.circle16, R.drawable.circle17};
	
	private ViewFlipper flipper;
	private KitHomeListViewAdapter homeListAdapter;
	private ListView home_subListView;
	private ListView aboutListView;
	private KitBean kitBean;
	private ArrayList<InverterDetailBean> inverterList;
	
	/**
	 * Sums over every inverter in the latest poll; onPreExecute resets them to zero and the
	 * background thread accumulates them before onPostExecute displays them.
	 */
	private double actualPower = 0;
	private double e_today = 0;
	private double e_total = 0;
	
	/**
	 * Character cells for the odometer-style income display; index 0 is the rightmost cell.
	 */
	private TextView[] todaysIncome = new TextView[7];
	private TextView[] totalIncome = new TextView[7];
	
	private String username;
	private String token;
	private String timeZone;
	private String name;
	private String stationID;
	
	// kit_curve
	private LinearLayout layout_curve_loading;
	/**
	 * Holds only the latest chart load; getGraph cancels any previous task before starting a new
	 * one.
	 */
	private GraphAsyncTask graphTask = null;
	private int type = 1;// 1:day; 2:month; 3:year; 4:total;
	private HashMap<String, GraphHolder> dayViewMap = new HashMap<String, GraphHolder>();
	private HashMap<String, GraphHolder> monthViewMap = new HashMap<String, GraphHolder>();
	private HashMap<String, GraphHolder> yearViewMap = new HashMap<String, GraphHolder>();
	private HashMap<String, GraphHolder> totalViewMap = new HashMap<String, GraphHolder>();
	private static HashMap<String, GraphHolder> currentCurveViewMap;
	private TextView tv_datePower;
	private ImageView iv_pre;
	private ImageView iv_next;
	/**
	 * Stays false until the first timed HOME_POST, and TCPAsyncTask shows a waiting dialog only
	 * while it is false; nothing in this class sets it back, so later polls run without the
	 * dialog.
	 */
	private boolean isAuto = false;
	/**
	 * The WebView the next chart is drawn into; onScreenSwitched and updateDateDisplay keep it
	 * equal to the pager child at currentPage.
	 */
	private WebView currentWebView;
	private HorizontalPager graphPager;
	private int currentPage;
	/**
	 * A swipe to a lower page moves the date back one unit of the current mode and a swipe to a
	 * higher page moves it forward, then the chart reloads; a switch to the same page does
	 * nothing. updateDateDisplay may still move the pager afterwards.
	 */
	private final HorizontalPager.OnScreenSwitchListener onScreenSwitchListener = new HorizontalPager.OnScreenSwitchListener() {

		@Override
		public void onScreenSwitched(int screen) {
			if (screen < currentPage) {
				currentWebView = (WebView) graphPager.getChildAt(screen);
				currentPage = screen;
				getPreorNextDate(-1);
				updateDateDisplay();
			} else if (screen > currentPage) {
				currentWebView = (WebView) graphPager.getChildAt(screen);
				currentPage = screen;
				getPreorNextDate(1);
				updateDateDisplay();
			}
		}
	};
	
	// curve page
	private boolean isFirstLoad;
	
	// curve datepickerDialog
	private int mYear;
    /**
     * Together with mYear, the selected date in Calendar form (zero-based month); it starts as
     * today and is shared by the picker, the arrows, swipes and the graph queries.
     */
    private int mMonth;
    private int mDay;
    /**
     * A picked date replaces the selection and reloads the chart without going through
     * getPreorNextDate, so the pager page only changes by updateDateDisplay's rules.
     */
    private DatePickerDialog.OnDateSetListener mDateSetListener =
            new DatePickerDialog.OnDateSetListener() {
                public void onDateSet(DatePicker view, int year, 
                                      int monthOfYear, int dayOfMonth) {
                    mYear = year;
                    mMonth = monthOfYear;
                    mDay = dayOfMonth;
                    updateDateDisplay();
                }
            };
    
    private TextView tv_date;
	// curve date Radio Group
	private SegmentedRadioGroup mDateRadioGroup;
	/**
	 * Starts at 0, which is RADIO_DAY, so the curve page is in day mode before any radio is
	 * touched.
	 */
	private int currentCheckedRadio;
	private LinearLayout mDateLayout;
	
	// kit_error
	private MySqliteHelper mySqliteHelper;
	private ListView mErrorListView;
	private LinearLayout mListLoadingLayout;
	private boolean isErrorLoading;
	/**
	 * 0 means the error tab has never been opened; onClick then loads once and sets it to 1, and a
	 * non-empty result increments it.
	 */
	private int page;
	private KitErrorListAdapter errorListAdapter;
	private ArrayList<KitErrorBean> kitErrorList;
	
	/**
	 * Static and created in init; onPause and onDestroy remove its pending messages so no poll
	 * runs while the activity is not resumed.
	 */
	private static Handler postHandler;
	
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		// The custom title feature has to be requested before setContentView, and the title layout
		// can only be set after it.
		this.requestWindowFeature(Window.FEATURE_CUSTOM_TITLE);
		setContentView(R.layout.kit_main);
		getWindow().setFeatureInt(Window.FEATURE_CUSTOM_TITLE, R.layout.title);
		
		// add activity to stack.
		activityStack = ActivityStack.getInstance();
		// Registered so the back key, finishCurrentActivity and finishAllActivity can pop it;
		// onDestroy removes it again.
		activityStack.pushActivity(this);
		
		// One helper serves both the poll task's inserts and the graph task's queries.
		mySqliteHelper = new MySqliteHelper(this, null, null, 1);
		init();
	}
	
	/**
	 * Splits a hex string into two-character pairs, most significant first, padding an odd length
	 * with a leading 0. For "abc" it pads to "0abc" and returns ["0a","bc"]; an empty string gives
	 * an empty list.
	 */
	private ArrayList<String> hexToByteArray(String hexString) {
		int len = hexString.length();
		if (len % 2 != 0) {
			StringBuffer sb = new StringBuffer(len + 1);
			sb.append("0");
			sb.append(hexString);
			hexString = sb.toString();
			len = hexString.length();
		}
		ArrayList<String> returnList = new ArrayList<String>(len / 2);
		for (int i = 0; i < len; i += 2) {
			String subString = hexString.substring(i, i + 2);
			Log.d("KitMainActivity", subString);
			returnList.add(subString);
		}
		return returnList;
	}
	
	// Request frame: header, serial number bytes reversed (twice), "01 00", checksum byte, end byte 16.
	private String concatStringToSend(ArrayList<String> stringList) {
		StringBuffer sb = new StringBuffer();
		sb.append("68 02 40 30 ");
		// The checksum starts from 0x72, adds every serial byte (each counted twice because it is
		// sent twice) plus the 01, and keeps the last two hex digits. For serial bytes 12 34 56
		// 78: 114 + 2 × (0x78+0x56+0x34+0x12) + 1 = 114 + 552 + 1 = 667 = 0x29b, giving "9b" and
		// the frame 68 02 40 30 78 56 34 12 78 56 34 12 01 00 9b 16.
		int headInt = Integer.parseInt("72", 16);
		int len = stringList.size();
		for (int i = len - 1; i >= 0; i--) {
			String subString = stringList.get(i);
			headInt += Integer.parseInt(subString, 16);
			sb.append(subString + " ");
		}
		for (int i = len - 1; i >= 0; i--) {
			String subString = stringList.get(i);
			headInt += Integer.parseInt(subString, 16);
			sb.append(subString + " ");
		}
		sb.append("01 00 ");
		headInt += 1;
		String cs = Integer.toHexString(headInt);
		// headInt is at least 0x73, so its hex form always has two or more digits and this keeps
		// only the low byte.
		cs = cs.substring(cs.length() - 2, cs.length());
		Log.d("KitMainActivity", "cs: " + cs);
		sb.append(cs + " 16");
		return sb.toString();
	}

	/**
	 * Pairs the target WebView with its period total; GraphAsyncTask carries it from getGraph to
	 * onPostExecute, so the chart lands in the page that was current when the load started.
	 */
	class GraphHolder {
		public String datePower;
		public WebView webView;
	}

	@Override
	protected void onStart() {
		super.onStart();
	}

	@Override
	protected void onStop() {
		super.onStop();
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Both loops start one interval after resuming; init has already run one poll.
		postHandler.sendEmptyMessageDelayed(HOME_POST, Config.REFRESH_INTERVAL);
		postHandler.sendEmptyMessageDelayed(GRAPH_POST, Config.REFRESH_INTERVAL);
	}

	@Override
	protected void onPause() {
		super.onPause();
		// Removing the pending messages stops both self-rescheduling loops while the activity is
		// in the background; onResume starts them again.
		postHandler.removeMessages(HOME_POST);
		postHandler.removeMessages(GRAPH_POST);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		postHandler.removeMessages(HOME_POST);
		postHandler.removeMessages(GRAPH_POST);
		activityStack.removeActivity(this);
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Only pops the top of the stack without finishing anything; the default handling in super
		// then finishes this activity.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			activityStack.popActivity();
		}
		return super.onKeyDown(keyCode, event);
	}
	
	public void finishCurrentActivity() {
		// Finishes whichever activity is on top of the shared stack, which need not be this one; a
		// null result is skipped.
		Activity activity = activityStack.popActivity();
		if (activity != null) {
			activity.finish();
		}
	}
	
	public void finishAllActivity() {
		// Pops and finishes until the stack reports empty, closing every activity registered
		// there.
		while(!activityStack.isEmpty()) {
			finishCurrentActivity();
		}
	}

	/**
	 * Sets up the intent extras, the tab buttons and the four flipper pages. kitBean must be in
	 * the intent because its sn is read at once. The first TCPAsyncTask starts before the curve
	 * and error views exist, but its onPostExecute runs on the UI thread after init returns, so
	 * every view is built by then.
	 */
	private void init() {
		handler = new ShowDialogHandler();
		
		postHandler = new Handler() {
			@Override
			public void handleMessage(Message msg) {
				super.handleMessage(msg);
				switch (msg.what) {
				case HOME_POST:
					// Marks this and every later poll as automatic, so none of them shows the
					// waiting dialog.
					isAuto = true;
					TCPAsyncTask tcpTask = new TCPAsyncTask();
					tcpTask.execute();
					sendEmptyMessageDelayed(HOME_POST, Config.REFRESH_INTERVAL);
					break;
					
				case GRAPH_POST:
					// Reloads the chart for the selected date so the day curve picks up rows that
					// the polls have inserted in the meantime.
					updateDateDisplay();
					sendEmptyMessageDelayed(GRAPH_POST, Config.REFRESH_INTERVAL);
					break;
				}
			}
		};
		
		Intent intent = getIntent();
		username = intent.getStringExtra("username");
		stationID = intent.getStringExtra("stationID");
		name = intent.getStringExtra("name");
		timeZone = intent.getStringExtra("timezone");
		token = intent.getStringExtra("token");
		kitBean = (KitBean) intent.getSerializableExtra("kitbean");
		inverterList = new ArrayList<InverterDetailBean>();
		kitErrorList = new ArrayList<KitErrorBean>();

		tv_title = (TextView) findViewById(R.id.tv_title);
		tv_title.setText("SN:" + kitBean.sn);
		btn_logout = (Button) findViewById(R.id.btn_right);
		btn_logout.setBackgroundResource(R.drawable.button_settings);
		btn_logout.setVisibility(View.VISIBLE);
		btn_logout.setOnClickListener(this);
		btn_logout.setText(R.string.btn_settings);
		btn_back = (Button) findViewById(R.id.btn_left);
		btn_back.setBackgroundResource(R.drawable.button_wifilist);
		btn_back.setVisibility(View.VISIBLE);
		btn_back.setOnClickListener(this);
		btn_back.setText(R.string.btn_wifi);
		
		Resources resources = getResources();
		drawable_home = resources.getDrawable(R.drawable.home);
		drawable_home_pressed = resources.getDrawable(R.drawable.home_pressed);
		drawable_curve = resources.getDrawable(R.drawable.curve);
		drawable_curve_pressed = resources.getDrawable(R.drawable.curve_pressed);
		drawable_error = resources.getDrawable(R.drawable.errors);
		drawable_error_pressed = resources.getDrawable(R.drawable.errors_pressed);
		drawable_about = resources.getDrawable(R.drawable.about);
		drawable_about_pressed = resources.getDrawable(R.drawable.about_pressed);
		
		btn_home = (Button) findViewById(R.id.btn_home);
		btn_curve = (Button) findViewById(R.id.btn_curve);
		btn_error = (Button) findViewById(R.id.btn_error);
		btn_about = (Button) findViewById(R.id.btn_about);
		btn_home.setOnClickListener(this);
		btn_curve.setOnClickListener(this);
		btn_error.setOnClickListener(this);
		btn_about.setOnClickListener(this);
		// Highlights the home tab to match the flipper's first child, which is shown at the end of
		// init.
		setButtonAlfa(btn_home);
		
		flipper = (ViewFlipper) findViewById(R.id.flipper);
		LayoutInflater layoutInflater = this.getLayoutInflater();
		// home view
		View homeView = layoutInflater.inflate(R.layout.kit_home, null);
		
		tv_home_unit = (TextView) homeView.findViewById(R.id.tv_home_unit);
		tv_home_unit1 = (TextView) homeView.findViewById(R.id.tv_home_unit1);
		tv_home_today_6 = (TextView) homeView
				.findViewById(R.id.tv_home_today_6);
		tv_home_today_5 = (TextView) homeView
				.findViewById(R.id.tv_home_today_5);
		tv_home_today_4 = (TextView) homeView
				.findViewById(R.id.tv_home_today_4);
		tv_home_today_3 = (TextView) homeView
				.findViewById(R.id.tv_home_today_3);
		tv_home_today_2 = (TextView) homeView
				.findViewById(R.id.tv_home_today_2);
		tv_home_today_1 = (TextView) homeView
				.findViewById(R.id.tv_home_today_1);
		tv_home_today_0 = (TextView) homeView
				.findViewById(R.id.tv_home_today_0);

		iv_home_power = (ImageView) homeView.findViewById(R.id.iv_home_power);
		tv_home_power = (TextView) homeView.findViewById(R.id.tv_home_power);

		tv_home_total_6 = (TextView) homeView
				.findViewById(R.id.tv_home_total_6);
		tv_home_total_5 = (TextView) homeView
				.findViewById(R.id.tv_home_total_5);
		tv_home_total_4 = (TextView) homeView
				.findViewById(R.id.tv_home_total_4);
		tv_home_total_3 = (TextView) homeView
				.findViewById(R.id.tv_home_total_3);
		tv_home_total_2 = (TextView) homeView
				.findViewById(R.id.tv_home_total_2);
		tv_home_total_1 = (TextView) homeView
				.findViewById(R.id.tv_home_total_1);
		tv_home_total_0 = (TextView) homeView
				.findViewById(R.id.tv_home_total_0);

		tv_home_etotal = (TextView) homeView.findViewById(R.id.tv_home_etotal);
		tv_home_etoday = (TextView) homeView.findViewById(R.id.tv_home_etoday);

		todaysIncome[0] = tv_home_today_0;
		todaysIncome[1] = tv_home_today_1;
		todaysIncome[2] = tv_home_today_2;
		todaysIncome[3] = tv_home_today_3;
		todaysIncome[4] = tv_home_today_4;
		todaysIncome[5] = tv_home_today_5;
		todaysIncome[6] = tv_home_today_6;
		
		totalIncome[0] = tv_home_total_0;
		totalIncome[1] = tv_home_total_1;
		totalIncome[2] = tv_home_total_2;
		totalIncome[3] = tv_home_total_3;
		totalIncome[4] = tv_home_total_4;
		totalIncome[5] = tv_home_total_5;
		totalIncome[6] = tv_home_total_6;
		
		home_subListView = (ListView) homeView
				.findViewById(R.id.home_subListView);
		homeListAdapter = new KitHomeListViewAdapter(
				home_subListView.getContext());
		home_subListView.setAdapter(homeListAdapter);
		home_subListView.setOnItemClickListener(homeListAdapter);
		
		ZenlebexUtil.setListViewHeightBasedOnChildren(home_subListView);
		TCPAsyncTask tcpTask = new TCPAsyncTask();
		// This first poll runs while isAuto is still false, so it shows the waiting dialog.
		tcpTask.execute("");

		// default today
		Calendar c = Calendar.getInstance();
        mYear = c.get(Calendar.YEAR);
        mMonth = c.get(Calendar.MONTH);
        mDay = c.get(Calendar.DAY_OF_MONTH);
        // kit curve page
        View curveView = layoutInflater.inflate(R.layout.kit_curve, null);
        
        graphPager = (HorizontalPager) curveView.findViewById(R.id.day_curveViewFlipper);
        graphPager.setOnScreenSwitchListener(onScreenSwitchListener);
		
		// Ten chart pages with the last one current, so the view starts at the right edge on today
		// and can only be swiped back; updateDateDisplay recenters to page 5 when needed to keep
		// both directions open.
		for (int i = 0; i < 10; i++) {
			WebView webView = createWebView();
			graphPager.addView(webView);
			if (i == 9) {
				currentWebView = webView;
				currentPage = i;
			}
		}
		graphPager.setCurrentScreen(currentPage, false);
		// Makes the first visit to the curve tab load a chart; onClick clears the flag after that
		// visit.
		isFirstLoad = true;
        
        currentCurveViewMap = dayViewMap;
        
        tv_date = (TextView) curveView.findViewById(R.id.tv_date);
        tv_date.setOnClickListener(this);
        tv_datePower = (TextView) curveView.findViewById(R.id.tv_curve_datepower);
        layout_curve_loading = (LinearLayout) curveView.findViewById(R.id.layout_curve_loading);
        iv_pre = (ImageView) curveView.findViewById(R.id.iv_pre);
        iv_next = (ImageView) curveView.findViewById(R.id.iv_next);
        iv_pre.setOnClickListener(this);
        iv_next.setOnClickListener(this);
        mDateRadioGroup = (SegmentedRadioGroup) curveView.findViewById(R.id.radioGroup_date);
		mDateRadioGroup.setOnCheckedChangeListener(this);
		mDateLayout = (LinearLayout) curveView.findViewById(R.id.dateLayout);
		
		// kit error page
		View errorView = layoutInflater.inflate(R.layout.error_list, null);
		mErrorListView = (ListView) errorView.findViewById(R.id.errorListView);
		errorListAdapter = new KitErrorListAdapter(this);
		// The footer is added before setAdapter, which older ListView versions require;
		// ErrorAsyncTask shows and hides it.
		mListLoadingLayout = (LinearLayout) layoutInflater.inflate(R.layout.error_list_foot_view, null);
		mErrorListView.addFooterView(mListLoadingLayout);
		mErrorListView.setAdapter(errorListAdapter);
		mErrorListView.setOnScrollListener(this);
		
		// about page.
		View aboutView = layoutInflater.inflate(R.layout.about, null);
		aboutRate = aboutView.findViewById(R.id.about_rate);
		aboutRate.setOnClickListener(this);
		aboutListView = (ListView) aboutView
				.findViewById(R.id.aboutListView);
		AboutListViewAdapter aboutListAdapter = new AboutListViewAdapter(
				aboutView.getContext());
		aboutListView.setAdapter(aboutListAdapter);
		aboutListView.setOnItemClickListener(aboutListAdapter);

		// The order of the children fixes the indexes onClick passes to setDisplayedChild: 0 home,
		// 1 curve, 2 error, 3 about.
		flipper.addView(homeView);
		flipper.addView(curveView);
		flipper.addView(errorView);
		flipper.addView(aboutView);

		flipper.setDisplayedChild(0);
	}

	@Override
	public void onClick(View v) {
		if (v.getId() == R.id.btn_right) {
			Intent i = new Intent(this, InverterSettingActivity.class);
			i.putExtra("kitBean", kitBean);
			startActivity(i);
		} else if (v.getId() == R.id.btn_left) {
			// The left title button finishes the top activity of the shared stack.
			finishCurrentActivity();
		} else if (v.getId() == R.id.btn_home) {
			setButtonAlfa(btn_home);
			tv_title.setText("SN:" + kitBean.sn);
			flipper.setDisplayedChild(0);
		} else if (v.getId() == R.id.btn_curve) {
			setButtonAlfa(btn_curve);
			tv_title.setText("SN:" + kitBean.sn);
			flipper.setDisplayedChild(1);
			
			// The chart is loaded only on the first visit; later visits keep what the timer and
			// date changes have drawn.
			if (isFirstLoad) {
				updateDateDisplay();
			}
			isFirstLoad = false;
		} else if (v.getId() == R.id.btn_error) {
			setButtonAlfa(btn_error);
			tv_title.setText(R.string.error);
			flipper.setDisplayedChild(2);
			// The error list is built only on the first visit, from inverterList as the most
			// recent poll left it.
			if (page == 0) {
				page = 1;
				ErrorAsyncTask errAsyncTask = new ErrorAsyncTask();
				errAsyncTask.execute(page);
			}
		} else if (v.getId() == R.id.btn_about) {
			setButtonAlfa(btn_about);
			tv_title.setText(R.string.about);
			flipper.setDisplayedChild(3);
		} else if (v.getId() == R.id.tv_date) {
			// onCreateDialog builds the picker the first time and onPrepareDialog resets it to the
			// current selection on each show.
			showDialog(DATE_DIALOG_ID);
		} else if (v.getId() == R.id.iv_pre) {
			getPreorNextDate(-1);
			updateDateDisplay();
		} else if (v.getId() == R.id.iv_next) {
			getPreorNextDate(1);			
			updateDateDisplay();
		} else if (v.getId() == R.id.about_rate) {
			Uri uri = Uri.parse(getResources().getString(R.string.rate_addr));
			startActivity(new Intent(Intent.ACTION_VIEW, uri));
		}
	}
	
	/**
	 * Shifts the selected date by interval units of the current mode and lets Calendar carry
	 * across month and year boundaries. One day back from the first of a month gives the last day
	 * of the previous month, and one month forward from day 31 clamps to the last day of a shorter
	 * month. In total mode (-1) the date stays unchanged.
	 */
	private void getPreorNextDate(int interval) {
		Calendar c = Calendar.getInstance();
		c.set(mYear, mMonth, mDay);
		switch (currentCheckedRadio) {
		case RADIO_DAY:
			c.add(Calendar.DATE, interval);
			break;
		case RADIO_MONTH:
			c.add(Calendar.MONTH, interval);
			break;
		case RADIO_YEAR:
			c.add(Calendar.YEAR, interval);
			break;

		default:
			break;
		}
		mYear = c.get(Calendar.YEAR);
		mMonth = c.get(Calendar.MONTH);
		mDay = c.get(Calendar.DAY_OF_MONTH);
	}
	
	/**
	 * Resets all four tabs to a transparent background, the normal icon and gray text, then marks
	 * the given tab with background alpha 70, its pressed icon and white text.
	 */
	private void setButtonAlfa(Button btn) {
		btn_home.getBackground().setAlpha(0);
		btn_home.setCompoundDrawablesWithIntrinsicBounds(null, drawable_home, null, null);
		btn_home.setTextColor(Color.GRAY);
		btn_home.invalidate();

		btn_curve.getBackground().setAlpha(0);
		btn_curve.setCompoundDrawablesWithIntrinsicBounds(null, drawable_curve, null, null);
		btn_curve.setTextColor(Color.GRAY);
		btn_curve.invalidate();

		btn_error.getBackground().setAlpha(0);
		btn_error.setCompoundDrawablesWithIntrinsicBounds(null, drawable_error, null, null);
		btn_error.setTextColor(Color.GRAY);
		btn_error.invalidate();

		btn_about.getBackground().setAlpha(0);
		btn_about.setCompoundDrawablesWithIntrinsicBounds(null, drawable_about, null, null);
		btn_about.setTextColor(Color.GRAY);
		btn_about.invalidate();

		btn.getBackground().setAlpha(70);
		if (btn == btn_home) {
			btn.setCompoundDrawablesWithIntrinsicBounds(null, drawable_home_pressed, null, null);
		} else if (btn == btn_curve) {
			btn.setCompoundDrawablesWithIntrinsicBounds(null, drawable_curve_pressed, null, null);
		} else if (btn == btn_error) {
			btn.setCompoundDrawablesWithIntrinsicBounds(null, drawable_error_pressed, null, null);
		} else if (btn == btn_map) {
			btn.setCompoundDrawablesWithIntrinsicBounds(null, drawable_map_pressed, null, null);
		} else if (btn == btn_about) {
			btn.setCompoundDrawablesWithIntrinsicBounds(null, drawable_about_pressed, null, null);
		}

		btn.setTextColor(Color.WHITE);

	}
	
	/**
	 * Shows the selected date, picks the pager page and then reloads the chart through getGraph.
	 * Day mode shows yyyy-MM-dd and month mode yyyy-MM; year and total leave the label empty and
	 * never count as current.
	 */
	private void updateDateDisplay() {
		boolean isCurrentDate = false;

        StringBuffer sb = new StringBuffer();
        String formatString;
        switch (currentCheckedRadio) {
		case RADIO_DAY:
			formatString = formatDate(mYear, mMonth, mDay, "yyyy-MM-dd");
			SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd");
			// Comparing formatted strings means only the calendar day matters, not the time of
			// day.
			if (dateFormat.format(new Date()).equals(formatString)) {
				isCurrentDate = true;
			}
			
			sb.append(formatString);
			break;
			
		case RADIO_MONTH:
			formatString = formatDate(mYear, mMonth, mDay, "yyyy-MM");
			sb.append(formatString);
			
        	SimpleDateFormat dateFormat1 = new SimpleDateFormat("yyyy-MM");
			if (dateFormat1.format(new Date()).equals(formatString)) {
				isCurrentDate = true;
			}
			break;

		default:
			break;
		}
        tv_date.setText(sb);

        // On the current period the next arrow is disabled and dimmed, and the pager is pinned to
        // the last page so there is nothing to swipe forward to.
        if (isCurrentDate) {
			iv_next.setEnabled(false);
			iv_next.setAlpha(100);
			if (currentPage != 9) {
				currentPage = 9;
				graphPager.setCurrentScreen(currentPage, false);
				currentWebView = (WebView) graphPager.getChildAt(currentPage);
			}
		} else {
			iv_next.setEnabled(true);
			iv_next.setAlpha(255);
			// Away from the current period, leaving the last page recenters to page 5 so a forward
			// swipe is possible.
			if (currentPage == 9) {
				currentPage = 5;
				graphPager.setCurrentScreen(currentPage, false);
				currentWebView = (WebView) graphPager.getChildAt(currentPage);
			}
		}
        // Reaching the first page also recenters to 5 so backward swipes keep working, which means
        // a page number never stands for a fixed date. Example: on today at page 9, the previous
        // arrow moves back a day, the date is no longer current, and the pager jumps to page 5.
        if (currentPage == 0) {
			currentPage = 5;
			graphPager.setCurrentScreen(currentPage, false);
			currentWebView = (WebView) graphPager.getChildAt(currentPage);
		}
        getGraph();
	}
	
	@Override
	protected Dialog onCreateDialog(int id, Bundle args) {
        // Every dialog id gets the date picker, initialised to the current selection.
        return new DatePickerDialog(this, mDateSetListener, mYear, mMonth, mDay);
	}

	@Override
	protected void onPrepareDialog(int id, Dialog dialog, Bundle args) {
		 switch (id) {
         case DATE_DIALOG_ID:
             ((DatePickerDialog) dialog).updateDate(mYear, mMonth, mDay);
             break;
         }
	}

	/**
	 * Switches the date unit, the type read by the graph code and the view map, then reloads. The
	 * total radio sets type 4 and falls through to default, which also sets currentCheckedRadio to
	 * -1 and hides the date row; an unknown id does the same without changing type.
	 */
	@Override
	public void onCheckedChanged(RadioGroup group, int checkId) {
    	// Shows the date row again when leaving total mode.
    	if (mDateLayout.getVisibility() == View.INVISIBLE) {
			mDateLayout.setVisibility(View.VISIBLE);
		}
    	switch (checkId) {
		case R.id.radio_day:
			currentCheckedRadio = RADIO_DAY;
			type = 1;
			currentCurveViewMap = dayViewMap;
			break;
		case R.id.radio_month:
			currentCheckedRadio = RADIO_MONTH;
			type = 2;
			currentCurveViewMap = monthViewMap;
			break;
		case R.id.radio_year:
			currentCheckedRadio = RADIO_YEAR;
			type = 3;
			currentCurveViewMap = yearViewMap;
			break;
		case R.id.radio_total:
			type = 4;
			currentCurveViewMap = totalViewMap;
		default:
			currentCheckedRadio = -1;
			mDateLayout.setVisibility(View.INVISIBLE);
			break;
		}
    	updateDateDisplay();
	}
	
	/**
	 * Both scroll callbacks are empty; the error list loads only when its tab is first opened.
	 */
	@Override
	public void onScroll(AbsListView view, int firstVisibleItem,
			int visibleItemCount, int totalItemCount) {
		
	}

	@Override
	public void onScrollStateChanged(AbsListView view, int scrollState) {
		
	}
	
	@Override 
	public boolean dispatchTouchEvent(MotionEvent ev) {
		return super.dispatchTouchEvent(ev);
	}
	
	/**
	 * Runs ZenlebexUtil.doLogout with the stored user name and token off the main thread and
	 * ignores its result.
	 */
	private class LogoutAyncTask extends AsyncTask<Void, Void, Object> {
		@Override
		protected Object doInBackground(Void... params) {
			return ZenlebexUtil.doLogout(KitMainActivity.this, username, token);
		}
	}
	
	/**
	 * Builds one KitErrorBean per inverter that has an error code, copying its serial, code, mode
	 * and receive time from inverterList.
	 */
	private class ErrorAsyncTask extends AsyncTask<Integer, Void, Object> {

		@Override
		protected Object doInBackground(Integer... arg) {
			// kitErrorList is reused between runs, so it is cleared first to keep older entries
			// from piling up.
			kitErrorList.clear();
			for (int i = 0; i < inverterList.size(); i++) {
				InverterDetailBean inverterDetailBean = inverterList.get(i);
				// An inverter with no error bit set has a null errorMsg and is skipped.
				if (inverterDetailBean.errorMsg == null || "".equals(inverterDetailBean.errorMsg)) {
					continue;
				}
				KitErrorBean errorBean = new KitErrorBean();
				errorBean.inverterSN = inverterDetailBean.sn;
				errorBean.errorCode = inverterDetailBean.errorMsg;
				errorBean.mode = inverterDetailBean.mode;
				errorBean.date = inverterDetailBean.timeReceived;
				kitErrorList.add(errorBean);
			}
			
			return kitErrorList;
		}

		@Override
		protected void onPostExecute(Object result) {
			ArrayList<KitErrorBean> errors = (ArrayList<KitErrorBean>)result;
			// With errors, the adapter gets the list and the time zone. With none, the footer is
			// removed and a centred "no error" text is added to the list's parent and used as its
			// empty view.
			if (errors != null && errors.size() > 0) { 
				errorListAdapter.initData(errors);
				errorListAdapter.timeZone = timeZone;
				errorListAdapter.notifyDataSetChanged();
				page++;
				Log.d("MainActivity", "--- page: " + page);
				isErrorLoading = false;
			} else {
			    mErrorListView.removeFooterView(mListLoadingLayout);
			    TextView t = new TextView(KitMainActivity.this);
			    t.setText("no error");
			    t.setGravity(Gravity.CENTER);
			    ((ViewGroup) mErrorListView.getParent()).addView(t, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.FILL_PARENT));
			    mErrorListView.setEmptyView(t);
			}
			// The loading footer is hidden in both cases.
			mListLoadingLayout.setVisibility(View.GONE);
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			mListLoadingLayout.setVisibility(View.VISIBLE);
		}
		
	}
	
	/**
	 * Polls the kit's inverters over TCP and returns 0 when the end frame arrives after at least
	 * one inverter frame and the result is saved; every other outcome returns -1.
	 */
	private class TCPAsyncTask extends AsyncTask<String, Void, Integer> {
		private Socket socket = null;
		
		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			if (!isAuto) {
				ZenlebexUtil.showWaitingDialog(KitMainActivity.this, "");	
			}
			// The list and totals are cleared on the UI thread before the background read refills
			// them; the same list object is handed to the application and read by ErrorAsyncTask.
			inverterList.clear();
			
			actualPower = 0;
			e_today = 0;
			e_total = 0;
		}
		
		@Override
		protected Integer doInBackground(String... params) {
			try {
				InetAddress serverAddr = InetAddress.getByName(kitBean.ipAddr);
				
				socket = new Socket(serverAddr, 8899);
				// A read that waits longer than 5 seconds throws SocketTimeoutException, an
				// IOException, so the catch below closes the socket and the task returns -1
				// instead of blocking.
				socket.setSoTimeout(5000);
				
				// The decimal serial must fit in an int; it is turned into hex, split into bytes
				// and framed, as traced at concatStringToSend.
				String hexSN = Integer.toHexString(Integer.parseInt(kitBean.sn));
				Log.d(TAG, hexSN);
				String sendString = concatStringToSend(hexToByteArray(hexSN));
				String[] componets = sendString.split(" ");
				int comp_size = componets.length;
				// Sixteen bytes is the frame length for a four-byte serial; a shorter serial
				// leaves trailing zero bytes, and the whole array is written.
				ByteBuffer bbBuffer = ByteBuffer.allocate(16);
				for (int i = 0; i < comp_size; i++) {
					int temp = Integer.parseInt(componets[i], 16);
					Log.d(TAG, temp + "");
					bbBuffer.put((byte) temp);
				}
				Log.d(TAG, sendString);
				
				InputStream is = socket.getInputStream();
				OutputStream os = socket.getOutputStream();
			
				os.write(bbBuffer.array());
				os.flush();
				
				// Each read is handled as one frame of up to 1024 bytes. End of stream (-1) closes
				// everything and returns -1 even if inverters were parsed, so only the short end
				// frame yields success.
				while(true) {
					Log.d(TAG, "--- reading --- " + is.available());
					byte[] buffer = new byte[1024];
					int read_length = is.read(buffer);
					
					ArrayList<String> recvData = new ArrayList<String>();
					Log.i(TAG, "received number: " + read_length);
					if (read_length <= 0) {
						is.close();
						os.close();
						socket.close();
						break;
					}
					for (int i = 0; i < read_length; i++) {
						String s = String.format("%02x", buffer[i]);
						// a frame length below 32 marks the end of the inverter data
						if (i == 1) {
							// The check runs at the chunk's second byte while the chunk is being
							// converted; when it fires, the rest of that chunk is not used.
							int tempInt = Integer.parseInt(s, 16);
							if (tempInt < 32) {
								// An end frame with no inverter frame before it counts as no data.
								if (inverterList.size() == 0) {
									Log.d(TAG, "no data");
									socket.close();
									return -1;
								}
								Log.d(TAG, "data end");
								for (int j = 0; j < inverterList.size(); j++) {
									InverterDetailBean inverterDetailBean = inverterList.get(j);
									// Pac values were stored as plain integers and E_Today/E_Total
									// were formatted with Locale.US, so parseDouble reads them
									// back whatever the device locale.
									actualPower += Double.parseDouble(inverterDetailBean.Pac_R) 
											+ Double.parseDouble(inverterDetailBean.Pac_S) 
											+ Double.parseDouble(inverterDetailBean.Pac_T);
									e_today += Double.parseDouble(inverterDetailBean.E_Today);
									e_total += Double.parseDouble(inverterDetailBean.E_Total);
								}
								//Save e_today to SQLite.
								actualPower = actualPower / 1000;
								
								Date now = new Date();
							    SimpleDateFormat date_format = new SimpleDateFormat("yyyy-MM-dd");
							    String dateString = date_format.format(now);
							    
							    SimpleDateFormat time_format = new SimpleDateFormat("HH:mm");
							    String timeString = time_format.format(now);
							    
							    SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(KitMainActivity.this);
							    // The power summed over three phases and all inverters has been
							    // divided by 1000 and is capped here at the capacity preference
							    // (default 1.0). Example: inverters reporting 1200 and 900 on one
							    // phase each give 2.1, stored as 1.000 with capacity 1.0.
							    double capacity = Double.parseDouble(sp.getString("capacity", "1.0"));
							    if (actualPower > capacity) {
							    	actualPower = capacity;
							    }
							    
								// One history row is written per successful poll; the curve page
								// queries the same helper by this serial and the same yyyy-MM-dd
								// date format.
								KitHistoryBean kitHistoryBean = new KitHistoryBean();
								kitHistoryBean._id = 0;
								kitHistoryBean.sn = kitBean.sn;
								kitHistoryBean.power = String.format(Locale.US, "%.3f", actualPower);
								kitHistoryBean.e_today = String.format(Locale.US, "%.2f", e_today);
								kitHistoryBean.e_total = String.format(Locale.US, "%.2f", e_total);
								kitHistoryBean.date = dateString;
								kitHistoryBean.time = timeString;
								long returnValue = mySqliteHelper.insertKitDataIntoDatabase(kitHistoryBean);
								Log.d(TAG, "insert return value: " + returnValue);
								ZenlebexApplication app = (ZenlebexApplication) getApplication();
								// The application keeps a reference to this same list, which the
								// next poll clears in onPreExecute.
								app.manual_inverterList = inverterList;
								socket.close();
								return 0;
							}
						}
						recvData.add(s);
					}
					
					// an inverter data frame carries at least 97 bytes (up to the error code)
					if (recvData.size() < 97) {
						Log.d(TAG, "incomplete frame: " + recvData.size());
						continue;
					}
					// Fixed offsets in the frame: bytes 15 to 30 are the inverter serial as
					// characters, then come two-byte big-endian fields. A field made entirely of
					// FF bytes is read as 0.
					InverterDetailBean inverter = new InverterDetailBean();
					char[] chars = new char[16];
					for (int k = 15; k < 31; k++) {
						char c = (char)Integer.parseInt(recvData.get(k), 16);
						chars[k - 15] = c;
					}
					inverter.sn = new String(chars);
					Log.d(TAG, "sn: " + inverter.sn);
					// Tenths: bytes 01 2c give 0x012c = 300, shown as 30.0.
					String temperatureStr = recvData.get(31) + recvData.get(32);
					if (temperatureStr.equalsIgnoreCase("FFFF")) {
						temperatureStr = "0000";
					}
					int tempInt = Integer.parseInt(temperatureStr, 16);
					double temperature = tempInt * 0.1;
					Log.d(TAG, temperatureStr + " -- " + temperature);
					inverter.temperature = String.format("%.1f", temperature);
					
					String vpv1Str = recvData.get(33) + recvData.get(34);
					if (vpv1Str.equalsIgnoreCase("FFFF")) {
						vpv1Str = "0000";
					}
					int vpv1Int = Integer.parseInt(vpv1Str, 16);
					double vpv1 = vpv1Int * 0.1;
					inverter.Vpv1 = String.format("%.1f", vpv1);
					
					String vpv2Str = recvData.get(35) + recvData.get(36);
					if (vpv2Str.equalsIgnoreCase("FFFF")) {
						vpv2Str = "0000";
					}
					int vpv2Int = Integer.parseInt(vpv2Str, 16);
					double vpv2 = vpv2Int * 0.1;
					inverter.Vpv2 = String.format("%.1f", vpv2);
					
					String ipv1Str = recvData.get(39) + recvData.get(40);
					if (ipv1Str.equalsIgnoreCase("FFFF")) {
						ipv1Str = "0000";
					}
					int ipv1Int = Integer.parseInt(ipv1Str, 16);
					double ipv1 = ipv1Int * 0.1;
					inverter.Ipv1 = String.format("%.1f", ipv1);
					
					String ipv2Str = recvData.get(41) + recvData.get(42);
					if (ipv2Str.equalsIgnoreCase("FFFF")) {
						ipv2Str = "0000";
					}
					int ipv2Int = Integer.parseInt(ipv2Str, 16);
					double ipv2 = ipv2Int * 0.1;
					inverter.Ipv2 = String.format("%.1f", ipv2);
					
					String IacRStr = recvData.get(45) + recvData.get(46);
					if (IacRStr.equalsIgnoreCase("FFFF")) {
						IacRStr = "0000";
					}
					int IacRInt = Integer.parseInt(IacRStr, 16);
					double IacR = IacRInt * 0.1;
					inverter.Iac_R = String.format("%.1f", IacR);
					
					String IacSStr = recvData.get(47) + recvData.get(48);
					if (IacSStr.equalsIgnoreCase("FFFF")) {
						IacSStr = "0000";
					}
					int IacSInt = Integer.parseInt(IacSStr, 16);
					double IacS = IacSInt * 0.1;
					inverter.Iac_S = String.format("%.1f", IacS);
					
					String IacTStr = recvData.get(49) + recvData.get(50);
					if (IacTStr.equalsIgnoreCase("FFFF")) {
						IacTStr = "0000";
					}
					int IacTInt = Integer.parseInt(IacTStr, 16);
					double IacT = IacTInt * 0.1;
					inverter.Iac_T = String.format("%.1f", IacT);
					
					String VacRStr = recvData.get(51) + recvData.get(52);
					if (VacRStr.equalsIgnoreCase("FFFF")) {
						VacRStr = "0000";
					}
					int VacRInt = Integer.parseInt(VacRStr, 16);
					double VacR = VacRInt * 0.1;
					inverter.Vac_R = String.format("%.1f", VacR);
					
					String VacSStr = recvData.get(53) + recvData.get(54);
					if (VacSStr.equalsIgnoreCase("FFFF")) {
						VacSStr = "0000";
					}
					int VacSInt = Integer.parseInt(VacSStr, 16);
					double VacS = VacSInt * 0.1;
					inverter.Vac_S = String.format("%.1f", VacS);
					
					String VacTStr = recvData.get(55) + recvData.get(56);
					if (VacTStr.equalsIgnoreCase("FFFF")) {
						VacTStr = "0000";
					}
					int VacTInt = Integer.parseInt(VacTStr, 16);
					double VacT = VacTInt * 0.1;
					inverter.Vac_T = String.format("%.1f", VacT);
					
					String FacStr = recvData.get(57) + recvData.get(58);
					if (FacStr.equalsIgnoreCase("FFFF")) {
						FacStr = "0000";
					}
					// Hundredths: bytes 13 88 give 5000, shown as 50.00.
					double Fac = Integer.parseInt(FacStr, 16) * 0.01;
					inverter.Fac = String.format("%.2f", Fac);
					
					String Pac_RStr = recvData.get(59) + recvData.get(60);
					if (Pac_RStr.equalsIgnoreCase("FFFF")) {
						Pac_RStr = "0000";
					}
					// The Pac fields stay unscaled integers; the success path divides their sum by
					// 1000.
					int Pac_R = Integer.parseInt(Pac_RStr, 16);
					inverter.Pac_R = Pac_R + "";
					
					String Pac_SStr = recvData.get(61) + recvData.get(62);
					if (Pac_SStr.equalsIgnoreCase("FFFF")) {
						Pac_SStr = "0000";
					}
					int Pac_S = Integer.parseInt(Pac_SStr, 16);
					inverter.Pac_S = Pac_S + "";
					
					String Pac_TStr = recvData.get(63) + recvData.get(64);
					if (Pac_TStr.equalsIgnoreCase("FFFF")) {
						Pac_TStr = "0000";
					}
					int Pac_T = Integer.parseInt(Pac_TStr, 16);
					inverter.Pac_T = Pac_T + "";
					
					String E_TodayStr = recvData.get(69) + recvData.get(70);
					if (E_TodayStr.equalsIgnoreCase("FFFF")) {
						E_TodayStr = "0000";
					}
					// Hundredths formatted with Locale.US: bytes 04 d2 give 1234, stored as
					// "12.34" and summed later with parseDouble.
					double E_Today = Integer.parseInt(E_TodayStr, 16) * 0.01;
					inverter.E_Today = String.format(Locale.US, "%.2f", E_Today);
					
					// A four-byte counter in tenths; all FF bytes are replaced by "0000".
					String E_TotalStr = recvData.get(71) + recvData.get(72) + recvData.get(73) + recvData.get(74);
					if (E_TotalStr.equalsIgnoreCase("FFFFFFFF")) {
						E_TotalStr = "0000";
					}
					double E_Total = Integer.parseInt(E_TotalStr, 16) * 0.1;
					inverter.E_Total = String.format(Locale.US, "%.1f", E_Total);
					
					String H_TotalStr = recvData.get(75) + recvData.get(76) + recvData.get(77) + recvData.get(78);
					if (H_TotalStr.equalsIgnoreCase("FFFFFFFF")) {
						H_TotalStr = "0000";
					}
					int H_Total = Integer.parseInt(H_TotalStr, 16);
					inverter.h_Total = H_Total + "";
					
					String modeStr = recvData.get(79) + recvData.get(80);
					if (modeStr.equalsIgnoreCase("FFFF")) {
						modeStr = "0000";
					}
					int mode = Integer.parseInt(modeStr, 16);
					inverter.mode = mode + "";
					
					String gvStr = recvData.get(81) + recvData.get(82);
					if (gvStr.equalsIgnoreCase("FFFF")) {
						gvStr = "0000";
					}
					int gvInt = Integer.parseInt(gvStr, 16);
					double gv = gvInt * 0.1;
					inverter.GVFaultValue = gv + "";
					
					String gfStr = recvData.get(83) + recvData.get(84);
					if (gfStr.equalsIgnoreCase("FFFF")) {
						gfStr = "0000";
					}
					int gfInt = Integer.parseInt(gfStr, 16);
					double gf = gfInt * 0.01;
					inverter.GFFaultValue = gf + "";
					
					String gzStr = recvData.get(85) + recvData.get(86);
					if (gzStr.equalsIgnoreCase("FFFF")) {
						gzStr = "0000";
					}
					int gzInt = Integer.parseInt(gzStr, 16);
					double gz = gzInt * 0.001;
					inverter.GZFaultValue = gz + "";
					
					String tmpStr = recvData.get(87) + recvData.get(88);
					if (tmpStr.equalsIgnoreCase("FFFF")) {
						tmpStr = "0000";
					}
					int tmpInt = Integer.parseInt(tmpStr, 16);
					double tmp = tmpInt * 0.1;
					inverter.TmpFaultValue = tmp + "";
					
					String pvStr = recvData.get(89) + recvData.get(90);
					if (pvStr.equalsIgnoreCase("FFFF")) {
						pvStr = "0000";
					}
					int pvInt = Integer.parseInt(pvStr, 16);
					double pv = pvInt * 0.1;
					inverter.PVFaultValue = pv + "";
					
					String gfciStr = recvData.get(91) + recvData.get(92);
					if (gfciStr.equalsIgnoreCase("FFFF")) {
						gfciStr = "0000";
					}
					int gfciInt = Integer.parseInt(gfciStr, 16);
					double gfci = gfciInt * 0.001;
					inverter.GFCIFaultValue = gfci + "";
					// the error code is the position of the lowest set bit
					String errorStr = recvData.get(93) + recvData.get(94) + recvData.get(95) + recvData.get(96);
					// Bytes 00 00 00 14 give binary 10100, reversed 00101, so the code is 2.
					// All-zero bytes give "0", which has no 1, so errorMsg becomes null.
					String binaryString = Long.toBinaryString(Long.parseLong(errorStr, 16));
					String reversedBinaryStr = new StringBuffer(binaryString).reverse().toString();
					int index = reversedBinaryStr.indexOf("1");
					if (index == -1) {
						inverter.errorMsg = null;
					} else {
						inverter.errorMsg = index + "";
					}
					
					Date now = new Date();
				    SimpleDateFormat date_format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
				    String dateString = date_format.format(now);
				    // Local receive time, later copied into the error list.
				    inverter.timeReceived = dateString;
				    inverterList.add(inverter);
				}
			} catch (UnknownHostException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
				if (socket != null && !socket.isClosed()) {
					try {
						socket.close();
					} catch (IOException e1) {
						e1.printStackTrace();
					}
				}
			}
			return -1;
		}

		@Override
		protected void onPostExecute(Integer result) {
			super.onPostExecute(result);
			// Home values are redrawn only for a successful poll; on -1 the old display stays and
			// only the dialog is hidden.
			if (result == 0) {
				tv_title.setText("SN:" + kitBean.sn);
				for (int i = 0; i < todaysIncome.length; i++) {
					TextView tv = todaysIncome[i];
					tv.setText("");
				}
				
				for (int i = 0; i < totalIncome.length; i++) {
					TextView tv = totalIncome[i];
					tv.setText("");
				}
				
				SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(KitMainActivity.this);
				// The exchange preference is an index into the unit names, and income is the price
				// per kWh, defaulting to 1.
				String unit = sp.getString("exchange", "0");
				int unitIndex = Integer.parseInt(unit);
				unit = getResources().getStringArray(R.array.exchange_unit_entries)[unitIndex];

				String incomePerKwhStr = sp.getString("income", "1");
				double incomePerKwh = Double.parseDouble(incomePerKwhStr);
				
				double today_income = incomePerKwh * e_today;
				double total_income = incomePerKwh * e_total;

				tv_home_unit.setText(unit);
				tv_home_unit1.setText(unit);
				
				// The formatted amount fills the cells from the right, one character each, dot
				// included, and the cells cleared above stay blank. Example: 12.34 puts 4, 3, .,
				// 2, 1 into cells 0 to 4 and leaves 5 and 6 empty; a string longer than seven
				// characters shows only its last seven.
				int pos = 0;
				char[] chars = String.format("%.2f", today_income).toCharArray();
				int length;
				if (chars.length > todaysIncome.length) {
					length = todaysIncome.length;
				} else {
					length = chars.length;
				}
				for (int i = chars.length - 1; i >= chars.length - length; i--) {
					todaysIncome[pos].setText(chars[i] + "");
					pos++;
				}
				
				pos = 0;
				chars = String.format("%.2f", total_income).toCharArray();
				// todaysIncome.length is used here too; both arrays hold 7 cells.
				if (chars.length > todaysIncome.length) {
					length = todaysIncome.length;
				} else {
					length = chars.length;
				}
				for (int i = chars.length - 1; i >= chars.length - length; i--) {
					totalIncome[pos].setText(chars[i] + "");
					pos++;
				}
				tv_home_etoday.setText(getResources().getString(R.string.e_today) + ": " + String.format("%.2f", e_today) + "kWh");
				tv_home_etotal.setText(getResources().getString(R.string.e_total) + ": " + String.format("%.2f", e_total) + "kWh");
				tv_home_power.setText(String.format("%.3f", actualPower));
				
				double capacity = Double.parseDouble(sp.getString("capacity", "1.0"));
				// Rounds the fraction of capacity up to one of 18 steps: half of capacity gives
				// ceil(8.5) = 9, zero gives circle0 and full capacity gives 17.
				int powerIntValue = (int) Math.ceil(actualPower / capacity * 17);
				
				iv_home_power.setImageResource(circleArray[powerIntValue]);
			}
			// Runs for every result, so the sub-list adapter always gets the current kitBean.
			homeListAdapter.kitBean = kitBean;
			ZenlebexUtil.hideWaitingDialog();
		}
	}
	
	/**
	 * The month is zero-based as in Calendar, and the deprecated Date constructor counts years
	 * from 1900, hence year - 1900.
	 */
	private String formatDate(int year, int month, int day, String pattern) {
		SimpleDateFormat sdf = new SimpleDateFormat(pattern);
		Date date = new Date(year - 1900, month, day);
		return sdf.format(date);
	}
	
	/**
	 * Reads the whole asset in one read sized by available() and decodes it as UTF-8; on any
	 * exception it prints the trace and returns an empty string.
	 */
	public String getFromAssets(String fileName){
		String result = "";
		try {
			InputStream in = getResources().getAssets().open(fileName);
			int length = in.available();
			byte [] buffer = new byte[length];
			in.read(buffer);
			in.close();
			result = EncodingUtils.getString(buffer, "UTF-8");
		} catch (Exception e) {
			e.printStackTrace();
		}
		return result;
	}
	

	/**
	 * A small spinner centred in a layout is added as the WebView's first child and hidden when a
	 * page finishes loading; nothing shows it again, so later reloads of the same WebView have no
	 * spinner. JavaScript is enabled for the chart page.
	 */
	private WebView createWebView() {
		WebView webView = new WebView(this);
		LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
				ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.FILL_PARENT);
		LinearLayout.LayoutParams lp1 = new LinearLayout.LayoutParams(
				ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
		webView.setFocusable(false);
		webView.setVerticalScrollBarEnabled(false);
		webView.setHorizontalScrollBarEnabled(false);
		ProgressBar pb = new ProgressBar(this, null, android.R.attr.progressBarStyleSmall);
		pb.setLayoutParams(lp1);
		final LinearLayout linear = new LinearLayout(this);
		linear.setOrientation(LinearLayout.VERTICAL);
		linear.setGravity(Gravity.CENTER);
		linear.setLayoutParams(lp);
		linear.addView(pb);
		webView.addView(linear, 0);
		WebSettings webSettings = webView.getSettings();
		webSettings.setJavaScriptEnabled(true);
		webView.setWebViewClient(new WebViewClient(){
			@Override
			public void onPageStarted(WebView view, String url, Bitmap favicon) {
				super.onPageStarted(view, url, favicon);
			}
			
			@Override
			public void onPageFinished(WebView view, String url) {
				super.onPageFinished(view, url);
				linear.setVisibility(View.GONE);
			}
			
		});
		return webView;
	}
	
	/**
	 * Copies currentWebView into the holder before the task starts, so later page changes do not
	 * redirect this load. A cancelled AsyncTask does not call onPostExecute, so a slower earlier
	 * query cannot overwrite the newer chart.
	 */
	private void getGraph() {
		GraphHolder graphHolder = new GraphHolder();
		graphHolder.webView = currentWebView;
		if (graphTask != null) {
			graphTask.cancel(true);
			graphTask = null;
		}
		
		graphTask = new GraphAsyncTask();
		graphTask.execute(graphHolder);
	}
	
	/**
	 * Builds the chart page from the chart.html asset by replacing its ##...## placeholders with
	 * point data, axis labels, the WebView's size and the chart style, then loads it. Type 1 draws
	 * a line in kW; every other type draws bars in kWh.
	 */
	private void initGraph(Graphs graphs, WebView webView) {
		int size = 0;
		if (graphs != null && graphs.graphList != null) {
			size = graphs.graphList.size();
		}
		String myHtml = getFromAssets(HTML_FILE_NAME);
		StringBuffer tmpStringBuffer = new StringBuffer();
		StringBuffer tmpLabelStringBuffer = new StringBuffer();
		
		// The day chart labels every total_x-th point to get about TOTAL_COLUMN labels, plus the
		// last point when size divides evenly. Size 20: total_x 4, left_index 2, labels at 0, 4,
		// 8, 12, 16. Size 18: total_x 3, left_index 0, labels at 0, 3, 6, 9, 12, 15 and 17.
		int total_x = (int) Math.ceil(size * 1.0 / TOTAL_COLUMN);
		int left_index = size % TOTAL_COLUMN;
		// True only for size 0 or 1, where it keeps the step no larger than the number of points.
		if (total_x >= size) {
			total_x = size;
		}
		int m = 0;
		for (int i = 0; i < size; i++) {
			Graph graph = graphs.graphList.get(i);
			Double.parseDouble(graph.power);
			if (i == size - 1) {
				tmpStringBuffer.append("[" + i + "," + graph.power + "]");
			} else {
				tmpStringBuffer.append("[" + i + "," + graph.power + "],");
			}
			if (type == 1) {
				if (i == m || (left_index == 0 && i == size - 1)) {
					m += total_x;
					String dateString = graph.datetime;
					tmpLabelStringBuffer.append("[" + i + ",\"" + dateString + "\"],");
				}
				
			} else if (type == 2) {
				// Month charts label every bar with datetime from character index 8 on, which for
				// a yyyy-MM-dd value is the day.
				tmpLabelStringBuffer.append("[" + i + ",\"" + graph.datetime.substring(8) + "\"],");
			}
		}

		
		// GraphAsyncTask turns a null total into "0.00", so both a missing total and a real zero
		// total show "no data" in red.
		if (graphs.datepower.equals("0.00")) {
			tv_datePower.setText("no data");
			tv_datePower.setTextColor(Color.RED);
		} else {
			tv_datePower.setTextColor(Color.BLACK);
			tv_datePower.setText("Σ:" + graphs.datepower + "kWh");
		}
		
		// Fewer than TOTAL_COLUMN points are padded with empty x positions so the axis keeps six
		// slots; size 4 appends ,[4,],[5,], after the last point.
		if (size < TOTAL_COLUMN) {
			for (int i = 0; i < TOTAL_COLUMN - size; i++) {
				if (i == 0) {
					tmpStringBuffer.append(",[" + (size + i) + ",],");
				} else {
					tmpStringBuffer.append("[" + (size + i) + ",],");
				}
				
			}
		}
		myHtml = myHtml.replaceAll("##label##", tmpLabelStringBuffer.toString());
		// The chart div is sized from the WebView's current pixel size, 20 narrower and 10
		// shorter.
		myHtml = myHtml.replaceAll("##divwidth##", webView.getWidth() - 20 + "px");
		myHtml = myHtml.replaceAll("##divheight##", webView.getHeight() - 10 + "px");
		myHtml = myHtml.replaceAll("##data##", tmpStringBuffer.toString());
		if (type == 1) {
			myHtml = myHtml.replaceAll("##showbar##", "false");
			myHtml = myHtml.replaceAll("##showline##", "true");
			myHtml = myHtml.replaceAll("##unit##", "kW");
		} else {
			myHtml = myHtml.replaceAll("##showbar##", "true");
			myHtml = myHtml.replaceAll("##showline##", "false");
			myHtml = myHtml.replaceAll("##unit##", "kWh");
		}
		// Relative references in the page resolve against the assets folder.
		webView.loadDataWithBaseURL("file:///android_asset/", myHtml, "text/html", "utf-8", null);
		
	}
	
	/**
	 * Loads chart data for the selected date from SQLite off the UI thread and passes it to
	 * initGraph. Only type 2 uses the month queries with a yyyy-MM key; every other type, 3 and 4
	 * included, queries by the full yyyy-MM-dd date.
	 */
	private class GraphAsyncTask extends AsyncTask<Object, Void, Object> {
		private GraphHolder mGraphHolder;
		
		@Override
		protected void onPreExecute() {
			super.onPreExecute();
		}
		
		@Override
		protected Object doInBackground(Object... params) {
			Graphs graphs = new Graphs();
			Log.d(TAG, "type: " + type);
			if (type == 2) {
				String dateString = formatDate(mYear, mMonth, mDay, "yyyy-MM");
				graphs.graphList = mySqliteHelper.getLastKitEtodayDataOfSN(kitBean.sn, dateString);
				graphs.datepower = mySqliteHelper.getMonthPowerOfSN(kitBean.sn, dateString);
			} else {
				String dateString = formatDate(mYear, mMonth, mDay, "yyyy-MM-dd");
				graphs.graphList = mySqliteHelper.getKitDataOfSN(kitBean.sn, dateString);
				graphs.datepower = mySqliteHelper.getLastEtodayOfSN(kitBean.sn, dateString);
			}
			// Set here and read in onPostExecute, which runs only after doInBackground returns.
			mGraphHolder = (GraphHolder) params[0];
			return graphs;
		}

		@Override
		protected void onPostExecute(Object result) {
			Graphs graphs = (Graphs) result;
			// A missing total becomes "0.00", which initGraph shows as no data.
			if (graphs.datepower == null) {
				graphs.datepower = "0.00";
			}
			mGraphHolder.datePower = graphs.datepower;
			
			initGraph(graphs, mGraphHolder.webView);
		}
	}
}
