/*
 * Shows one solar plant's dashboard as five pages in a ViewFlipper: home figures, a chart page, a
 * paged error list, a map notice and an about list, switched by the bottom tab buttons. Intent
 * extras supply the credentials and plant details, and AsyncTasks fetch plant data, graph data and
 * errors through ZenlebexUtil and write the results into views on the UI thread. While the
 * activity is resumed, a Handler re-posts two messages every Config.REFRESH_INTERVAL to reload the
 * home data and redraw the chart. The chart page keeps a selected date and period type. Stepping
 * the date or swiping the ten-screen HorizontalPager fills an HTML template from assets with the
 * data and loads it into the current WebView.
 */
package com.zenlebex.omniksolar.android.ui;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.GestureDetector;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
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
import com.zenlebex.omniksolar.adapter.ErrorListAdapter;
import com.zenlebex.omniksolar.adapter.HomeListViewAdapter;
import com.zenlebex.omniksolar.bean.Data;
import com.zenlebex.omniksolar.bean.Graph;
import com.zenlebex.omniksolar.bean.Graphs;
import com.zenlebex.omniksolar.bean.PlantErrors;
import com.zenlebex.omniksolar.config.Config;
import com.zenlebex.omniksolar.util.ZenlebexUtil;
import com.zenlebex.omniksolar.util.ShowDialogHandler;

import java.io.InputStream;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;

import org.apache.http.util.EncodingUtils;

/**
 * The HandlerLeak suppression covers the anonymous Handler built in init. The class registers
 * itself as the click, radio-change and scroll listener of its views, so each callback tells its
 * sources apart by view id.
 */
@SuppressLint("HandlerLeak")
public class NoMapMainActivity extends Activity implements View.OnClickListener, View.OnTouchListener,
        RadioGroup.OnCheckedChangeListener, AbsListView.OnScrollListener {

	/**
	 * Asset file holding the chart template; initGraph reads it and replaces its ##name##
	 * placeholders.
	 */
	private static final String HTML_FILE_NAME = "chart.html";
	/**
	 * Id passed to showDialog from the date label and checked in onPrepareDialog.
	 */
	private static final int DATE_DIALOG_ID = 1;
	/**
	 * Message codes for postHandler: HOME_POST reloads the home figures and GRAPH_POST redraws the
	 * chart for the selected date.
	 */
	private static final int HOME_POST = 0;
	private static final int GRAPH_POST = 1;
	/**
	 * Values of currentCheckedRadio that pick which Calendar field getPreorNextDate steps; total
	 * mode stores -1, which none of these match.
	 */
	private static final int RADIO_DAY = 0;
	private static final int RADIO_MONTH = 1;
	private static final int RADIO_YEAR = 2;
	private static final int FLING_MIN_DISTANCE = 100;
	/**
	 * Minimum column count of the chart, and the divisor initGraph uses to space x-axis labels.
	 */
	private static final int TOTAL_COLUMN = 6;
	/**
	 * Passed to ZenlebexUtil.showError by every task that reports a failure.
	 */
	private static ShowDialogHandler handler;
	/**
	 * Created in init, primed in onResume and emptied in onPause and onDestroy, so the refresh
	 * loop runs only while the activity is in front.
	 */
	private static Handler postHandler;
	private GestureDetector detector;
	private ViewFlipper flipper;

	/**
	 * Holds the ten chart WebViews; currentPage is the index of the screen shown, and
	 * currentWebView is the one the next graph request draws into.
	 */
	private HorizontalPager graphPager;
	private int currentPage;
	private WebView currentWebView;

	private Button btn_logout;
	private Button btn_back;
	private TextView tv_title;

	private Button btn_home;
	private Button btn_curve;
	private Button btn_error;
	private Button btn_map;
	private Button btn_about;

	/**
	 * Normal and pressed tab icons, loaded once in init and swapped in by setButtonAlfa.
	 */
	private static Drawable drawable_home;
	private static Drawable drawable_home_pressed;
	private static Drawable drawable_curve;
	private static Drawable drawable_curve_pressed;
	private static Drawable drawable_error;
	private static Drawable drawable_error_pressed;
	private static Drawable drawable_map;
	private static Drawable drawable_map_pressed;
	private static Drawable drawable_about;
	private static Drawable drawable_about_pressed;

	private TextView tv_home_name;
	private TextView tv_home_unit;
	private TextView tv_home_unit1;
	private TextView tv_home_today_6;
	private TextView tv_home_today_5;
	private TextView tv_home_today_4;
	private TextView tv_home_today_3;
	private TextView tv_home_today_2;
	private TextView tv_home_today_1;
	private TextView tv_home_today_0;
	
	private ImageView iv_home_power;
	private TextView tv_home_power;
	private TextView tv_home_total_6;
	private TextView tv_home_total_5;
	private TextView tv_home_total_4;
	private TextView tv_home_total_3;
	private TextView tv_home_total_2;
	private TextView tv_home_total_1;
	private TextView tv_home_total_0;
	
	private TextView tv_home_etotal;
	private TextView tv_home_etoday;
	private ListView home_subListView;
	private HomeListViewAdapter homeListAdapter;
	/**
	 * Digit cells for the income figures; index 0 holds the rightmost character, filled right to
	 * left by HomeAsyncTask.
	 */
	private TextView[] todaysIncome = new TextView[7];
	private TextView[] totalIncome = new TextView[7];

	private ListView aboutListView;

	/**
	 * The graph request in flight, if any; getGraph cancels it before starting another, and
	 * onPostExecute clears it.
	 */
	private GraphAsyncTask graphTask = null;

	/**
	 * Period code sent to getPlantGraph and read by initGraph: 1 day, 2 month, 3 year, 4 total.
	 * The default 1 matches the day radio and the day map chosen in init.
	 */
	private int type = 1;
	/**
	 * Points at one of the four per-period maps, reassigned in init and onCheckedChanged.
	 */
	private static HashMap<String, GraphHolder> currentCurveViewMap;
	private HashMap<String, GraphHolder> dayViewMap = new HashMap<String, GraphHolder>();
	private HashMap<String, GraphHolder> monthViewMap = new HashMap<String, GraphHolder>();
	private HashMap<String, GraphHolder> yearViewMap = new HashMap<String, GraphHolder>();
	private HashMap<String, GraphHolder> totalViewMap = new HashMap<String, GraphHolder>();

	/**
	 * Eighteen gauge images, indexed 0 to 17 by the ratio of current power to plant capacity.
	 */
	private static int[] circleArray = { R.drawable.circle0, R.drawable.circle1,
	        R.drawable.circle2, R.drawable.circle3, R.drawable.circle4,
	        R.drawable.circle5, R.drawable.circle6, R.drawable.circle7,
	        R.drawable.circle8, R.drawable.circle9, R.drawable.circle10,
	        R.drawable.circle11, R.drawable.circle12, R.drawable.circle13,
	        R.drawable.circle14, R.drawable.circle15, R.drawable.circle16,
	        R.drawable.circle17 };
	/**
	 * False for the first home load in init, so that load shows a waiting dialog; the first
	 * HOME_POST sets it true and later loads run without one.
	 */
	private boolean isAuto = false;
	private LinearLayout mDateLayout;
	private SegmentedRadioGroup mDateRadioGroup;
	/**
	 * Starts at 0, which is RADIO_DAY, matching the initial day mode.
	 */
	private int currentCheckedRadio;
	private TextView tv_date;
	private TextView tv_datePower;
	private LinearLayout layout_curve_loading;

	private ActivityStack activityStack;
	private String username;
	private String token;
	private String stationID;
	private String name;
	private String timeZone;
	private String country;
	private String province;
	private String city;
	private String street;
	private String pic;
	private String unit;

	/**
	 * A swipe to a lower screen steps the date back one period and a swipe to a higher screen
	 * steps it forward, each followed by a reload; settling on the same screen changes nothing.
	 */
	private final HorizontalPager.OnScreenSwitchListener onScreenSwitchListener = new HorizontalPager.OnScreenSwitchListener() {
		@Override
		public void onScreenSwitched(final int screen) {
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

	private ErrorListAdapter errorListAdapter;
	private ListView mErrorListView;
	private LinearLayout mListLoadingLayout;
	/**
	 * True while an error page is loading, so onScroll does not start overlapping requests.
	 */
	private boolean isErrorLoading;
	private boolean isMapInit;
	private TextView tv_mapWarning;

	private ImageView iv_pre;
	private ImageView iv_next;

	/**
	 * Next error page to request. Zero means the list was never loaded; the error tab then sets it
	 * to 1, and each successful load adds one.
	 */
	private int page;
	/**
	 * The chart loads when the chart tab is first opened, not at start-up.
	 */
	private boolean isFirstLoad;

	/**
	 * Selected chart date. mMonth is zero-based, like Calendar.MONTH, DatePickerDialog and the
	 * Date constructor in formatDate.
	 */
	private int mYear;
	private int mMonth;
	private int mDay;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// A custom title must be requested before setContentView and its layout set afterwards;
		// the Window API rejects the other order.
		requestWindowFeature(Window.FEATURE_CUSTOM_TITLE);
		setContentView(R.layout.main);
		getWindow().setFeatureInt(Window.FEATURE_CUSTOM_TITLE, R.layout.title);
		activityStack = ActivityStack.getInstance();
		// Registering here lets finishCurrentActivity and finishAllActivity reach this activity
		// through the shared stack.
		activityStack.pushActivity(this);
		init();
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Each message first fires one interval after resuming, and the handler then re-posts it
		// itself.
		postHandler.sendEmptyMessageDelayed(HOME_POST,
		        Config.REFRESH_INTERVAL);
		postHandler.sendEmptyMessageDelayed(GRAPH_POST,
		        Config.REFRESH_INTERVAL);
	}

	@Override
	protected void onPause() {
		super.onPause();
		// Removing pending messages breaks the self-rescheduling loop while the activity is
		// hidden.
		postHandler.removeMessages(HOME_POST);
		postHandler.removeMessages(GRAPH_POST);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		postHandler.removeMessages(HOME_POST);
		postHandler.removeMessages(GRAPH_POST);
		// Drops this activity from the shared stack so later pops do not return a destroyed
		// activity.
		activityStack.removeActivity(this);
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {

		if (keyCode == KeyEvent.KEYCODE_BACK) {
			// Pops the top of the stack before the default back handling finishes the activity.
			activityStack.popActivity();
		}

		return super.onKeyDown(keyCode, event);
	}

	public void finishCurrentActivity() {
		// Pops the top of the shared stack and finishes it; a null pop on an empty stack does
		// nothing.
		Activity activity = activityStack.popActivity();
		if (activity != null) {
			activity.finish();
		}
	}

	public void finishAllActivity() {
		// Each pass pops one entry, so the loop ends once the stack is empty.
		while (!activityStack.isEmpty()) {
			finishCurrentActivity();
		}
	}

	private void init() {

		handler = new ShowDialogHandler();

		// Each message re-posts itself after handling, so once primed each one repeats every
		// REFRESH_INTERVAL until it is removed.
		postHandler = new Handler() {
			@Override
			public void handleMessage(Message msg) {
				super.handleMessage(msg);
				switch (msg.what) {
				case HOME_POST:
					// Set before execute so onPreExecute skips the waiting dialog for timed
					// refreshes.
					isAuto = true;
					new HomeAsyncTask().execute();
					sendEmptyMessageDelayed(HOME_POST, Config.REFRESH_INTERVAL);
					break;
				case GRAPH_POST:
					// Redraws the chart on each tick even while another tab is shown.
					updateDateDisplay();
					sendEmptyMessageDelayed(GRAPH_POST, Config.REFRESH_INTERVAL);
					break;
				default:
					break;
				}
			}
		};

		Intent intent = getIntent();
		// Absent extras give null. timezone is later parsed with Integer.parseInt, and name, unit
		// and the address fields are copied into views and the home adapter.
		username = intent.getStringExtra("username");
		stationID = intent.getStringExtra("stationID");
		name = intent.getStringExtra("name");
		timeZone = intent.getStringExtra("timezone");
		token = intent.getStringExtra("token");

		country = intent.getStringExtra("country");
		province = intent.getStringExtra("province");
		city = intent.getStringExtra("city");
		street = intent.getStringExtra("street");
		pic = intent.getStringExtra("pic");
		unit = intent.getStringExtra("unit");

		tv_title = (TextView) findViewById(R.id.tv_title);
		tv_title.setText(name);
		
		// The title bar's right button logs out and the left one returns to the plant list;
		// onClick tells them apart by the ids btn_right and btn_left.
		btn_logout = (Button) findViewById(R.id.btn_right);
		btn_back = (Button) findViewById(R.id.btn_left);
		btn_back.setBackgroundResource(R.drawable.button_plantlist);
		btn_back.setVisibility(View.VISIBLE);
		btn_back.setText(R.string.btn_plant);

		btn_logout.setOnClickListener(this);
		btn_back.setOnClickListener(this);

		Resources res = getResources();
		drawable_home = res.getDrawable(R.drawable.home);
		drawable_home_pressed = res.getDrawable(R.drawable.home_pressed);
		drawable_curve = res.getDrawable(R.drawable.curve);
		drawable_curve_pressed = res.getDrawable(R.drawable.curve_pressed);
		drawable_error = res.getDrawable(R.drawable.errors);
		drawable_error_pressed = res.getDrawable(R.drawable.errors_pressed);
		drawable_map = res.getDrawable(R.drawable.map);
		drawable_map_pressed = res.getDrawable(R.drawable.map_pressed);
		drawable_about = res.getDrawable(R.drawable.about);
		drawable_about_pressed = res.getDrawable(R.drawable.about_pressed);

		btn_home = (Button) findViewById(R.id.btn_home);
		btn_curve = (Button) findViewById(R.id.btn_curve);
		btn_error = (Button) findViewById(R.id.btn_error);
		btn_map = (Button) findViewById(R.id.btn_map);
		btn_about = (Button) findViewById(R.id.btn_about);
		btn_home.setOnClickListener(this);
		btn_curve.setOnClickListener(this);
		btn_error.setOnClickListener(this);
		btn_map.setOnClickListener(this);
		btn_about.setOnClickListener(this);
		// The home tab starts highlighted, matching flipper child 0 shown at the end of init.
		setButtonAlfa(btn_home);

		// 页面容器
		flipper = (ViewFlipper) findViewById(R.id.flipper);

		// Pages are inflated without a parent and added to the flipper at the end of init in the
		// order home, curve, error, map, about. That order gives the child indices 0 to 4 that
		// onClick passes to setDisplayedChild.
		LayoutInflater inflater = getLayoutInflater();
		View homeView = inflater.inflate(R.layout.home, null);
		tv_home_name = (TextView) homeView.findViewById(R.id.tv_home_name);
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

		// Collecting the digit cells in arrays lets HomeAsyncTask fill them by position in a loop.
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
		homeListAdapter = new HomeListViewAdapter(
		        home_subListView.getContext());
		home_subListView.setAdapter(homeListAdapter);
		home_subListView.setOnItemClickListener(homeListAdapter);
		ZenlebexUtil.setListViewHeightBasedOnChildren(home_subListView);

		// First home load; isAuto is still false, so a waiting dialog is shown.
		new HomeAsyncTask().execute();

		// The chart date starts at today.
		Calendar c = Calendar.getInstance();
		mYear = c.get(Calendar.YEAR);
		mMonth = c.get(Calendar.MONTH);
		mDay = c.get(Calendar.DAY_OF_MONTH);

		View curveView = inflater.inflate(R.layout.curve, null);

		graphPager = (HorizontalPager) curveView
		        .findViewById(R.id.day_curveViewFlipper);
		graphPager.setOnScreenSwitchListener(onScreenSwitchListener);
		// Ten screens are added and the last one, index 9, becomes current, so today's chart sits
		// at the right edge and swipes go back in time. updateDateDisplay later moves to 9 for the
		// current period and to 5 otherwise.
		for (int i = 0; i < 10; i++) {
			WebView webView = createWebView();
			graphPager.addView(webView);
			if (i == 9) {
				currentWebView = webView;
				currentPage = i;
			}
		}
		graphPager.setCurrentScreen(currentPage, false);
		// Starts in day mode, consistent with type 1 and currentCheckedRadio 0.
		currentCurveViewMap = dayViewMap;

		tv_date = (TextView) curveView.findViewById(R.id.tv_date);
		tv_date.setOnClickListener(this);

		tv_datePower = (TextView) curveView.findViewById(R.id.tv_curve_datepower);
		layout_curve_loading = (LinearLayout)curveView.findViewById(R.id.layout_curve_loading);

		iv_pre = (ImageView) curveView.findViewById(R.id.iv_pre);
		iv_next = (ImageView) curveView.findViewById(R.id.iv_next);
		iv_pre.setOnClickListener(this);
		iv_next.setOnClickListener(this);

		mDateRadioGroup = (SegmentedRadioGroup) curveView
		        .findViewById(R.id.radioGroup_date);
		mDateRadioGroup.setOnCheckedChangeListener(this);
		mDateLayout = (LinearLayout) curveView
		        .findViewById(R.id.dateLayout);

		isFirstLoad = true;

		View errorView = inflater.inflate(R.layout.error_list, null);
		mErrorListView = (ListView) errorView.findViewById(R.id.errorListView);
		errorListAdapter = new ErrorListAdapter(this);
		// The footer stays at the list end while pages load; the error paths of ErrorAsyncTask
		// remove it.
		mListLoadingLayout = (LinearLayout) inflater.inflate(
		        R.layout.error_list_foot_view, null);
		mErrorListView.addFooterView(mListLoadingLayout);
		mErrorListView.setAdapter(errorListAdapter);
		// onScroll uses this listener to fetch the next page when the list end comes into view.
		mErrorListView.setOnScrollListener(this);

		View mapView = inflater.inflate(R.layout.nomap, null);
		tv_mapWarning = (TextView) mapView.findViewById(R.id.tv_map_warning);

		View aboutView = inflater.inflate(R.layout.about, null);
		aboutListView = (ListView) aboutView.findViewById(R.id.aboutListView);
		AboutListViewAdapter aboutListAdapter = new AboutListViewAdapter(
		        aboutView.getContext());
		aboutListView.setAdapter(aboutListAdapter);
		aboutListView.setOnItemClickListener(aboutListAdapter);

		flipper.addView(homeView);
		flipper.addView(curveView);
		flipper.addView(errorView);
		flipper.addView(mapView);
		flipper.addView(aboutView);
		flipper.setDisplayedChild(0);
	}

	@Override
	public void onClick(View v) {
		// Starts LoginActivity and finishes every stacked activity, then runs the server logout in
		// the background using the username and token still held in fields.
		if (v.getId() == R.id.btn_right) {
			Intent i = new Intent(this, LoginActivity.class);
			startActivity(i);
			finishAllActivity();
			new LogoutAyncTask().execute();
		} else if (v.getId() == R.id.btn_left) {
			// Finishes the top of the stack, returning to the plant list.
			finishCurrentActivity();
		} else if (v.getId() == R.id.btn_home) {
			setButtonAlfa(btn_home);
			tv_title.setText(name);
			flipper.setDisplayedChild(0);
		} else if (v.getId() == R.id.btn_curve) {
			setButtonAlfa(btn_curve);
			tv_title.setText(name);
			flipper.setDisplayedChild(1);
			// Only the first visit to the chart tab triggers a load; later loads come from date
			// changes, the radio group and the timed GRAPH_POST.
			if (isFirstLoad) {
				updateDateDisplay();
			}
			isFirstLoad = false;
		} else if (v.getId() == R.id.btn_error) {
			setButtonAlfa(btn_error);
			tv_title.setText(R.string.error);
			flipper.setDisplayedChild(2);
			// Requests page 1 only on the first visit; later pages come from onScroll.
			if (page == 0) {
				page = 1;
				new ErrorAsyncTask().execute(page);
			}
		} else if (v.getId() == R.id.btn_map) {
			setButtonAlfa(btn_map);
			tv_title.setText(R.string.map);
			flipper.setDisplayedChild(3);
			// Only checks whether the Google Maps library is available
			try {
				// Class.forName throws when the maps library class is absent, and the catch then
				// replaces the notice with a red message; when the class is present, the text from
				// the layout stays.
				Class.forName("com.google.android.maps.MapActivity");
			} catch (Exception e) {
				tv_mapWarning.setText("Oop! google map not found!");
				tv_mapWarning.setTextColor(Color.RED);
			}
		} else if (v.getId() == R.id.btn_about) {
			setButtonAlfa(btn_about);
			tv_title.setText(R.string.about);
			flipper.setDisplayedChild(4);
		} else if (v.getId() == R.id.tv_date) {
			// Opens the date picker built in onCreateDialog and refreshed in onPrepareDialog.
			showDialog(DATE_DIALOG_ID);
		} else if (v.getId() == R.id.iv_pre) {
			// The arrows step the date by one period of the current mode, then reload the chart.
			getPreorNextDate(-1);
			updateDateDisplay();
		} else if (v.getId() == R.id.iv_next) {
			getPreorNextDate(1);
			updateDateDisplay();
		}
	}

	/**
	 * Builds a Calendar from the selected date, adds the interval in the unit of the current mode
	 * and reads back the normalised fields. Calendar.add rolls over and clamps, so day 31 plus one
	 * month in a 30-day month gives day 30. In total mode (-1) no case matches and the date stays
	 * unchanged.
	 */
	private void getPreorNextDate(final int interval) {
		Calendar c = Calendar.getInstance();
		c.set(mYear, mMonth, mDay);

		switch (currentCheckedRadio) {
		case RADIO_DAY:
			c.add(Calendar.DAY_OF_MONTH, interval);
			break;
		case RADIO_MONTH:
			c.add(Calendar.MONTH, interval);
			break;
		case RADIO_YEAR:
			c.add(Calendar.YEAR, interval);
			break;
		}
		mYear = c.get(Calendar.YEAR);
		mMonth = c.get(Calendar.MONTH);
		mDay = c.get(Calendar.DAY_OF_MONTH);
	}

	/**
	 * Resets all five tabs to a transparent background, normal icon and gray text, then highlights
	 * the given button with background alpha 70, its pressed icon and white text. A button other
	 * than the five tabs would get only the alpha and the white text.
	 */
	private void setButtonAlfa(Button btn) {
		btn_home.getBackground().setAlpha(0);
		btn_home.setCompoundDrawablesWithIntrinsicBounds(null, drawable_home,
		        null, null);
		btn_home.setTextColor(Color.GRAY);
		btn_home.invalidate();

		btn_curve.getBackground().setAlpha(0);
		btn_curve.setCompoundDrawablesWithIntrinsicBounds(null, drawable_curve,
		        null, null);
		btn_curve.setTextColor(Color.GRAY);
		btn_curve.invalidate();

		btn_error.getBackground().setAlpha(0);
		btn_error.setCompoundDrawablesWithIntrinsicBounds(null, drawable_error,
		        null, null);
		btn_error.setTextColor(Color.GRAY);
		btn_error.invalidate();

		btn_map.getBackground().setAlpha(0);
		btn_map.setCompoundDrawablesWithIntrinsicBounds(null, drawable_map,
		        null, null);
		btn_map.setTextColor(Color.GRAY);
		btn_map.invalidate();

		btn_about.getBackground().setAlpha(0);
		btn_about.setCompoundDrawablesWithIntrinsicBounds(null,
		        drawable_about, null, null);
		btn_about.setTextColor(Color.GRAY);
		btn_about.invalidate();

		btn.getBackground().setAlpha(70);
		if (btn == btn_home) {
			btn.setCompoundDrawablesWithIntrinsicBounds(null,
			        drawable_home_pressed, null, null);
		} else if (btn == btn_curve) {
			btn.setCompoundDrawablesWithIntrinsicBounds(null,
			        drawable_curve_pressed, null, null);
		} else if (btn == btn_error) {
			btn.setCompoundDrawablesWithIntrinsicBounds(null,
			        drawable_error_pressed, null, null);
		} else if (btn == btn_map) {
			btn.setCompoundDrawablesWithIntrinsicBounds(null,
			        drawable_map_pressed, null, null);
		} else if (btn == btn_about) {
			btn.setCompoundDrawablesWithIntrinsicBounds(null,
			        drawable_about_pressed, null, null);
		}
		btn.setTextColor(Color.WHITE);

	}

	@Override
	public boolean onTouch(View v, MotionEvent event) {
		return !this.detector.onTouchEvent(event);
	}

	/**
	 * Formats the selected date for the current mode into tv_date and compares it with today in
	 * the same pattern. It then settles the pager screen and the next-arrow state, and finally
	 * reloads the chart through getGraph. In total mode no case matches, so the label is empty,
	 * isCurrentDate stays false and the next arrow is enabled.
	 */
	private void updateDateDisplay() {

		boolean isCurrentDate = false;

		StringBuffer sb = new StringBuffer();
		String formatString = null;
		switch (currentCheckedRadio) {
		case RADIO_DAY:
			formatString = formatDate(mYear, mMonth, mDay, "yyyy-MM-dd");
			// Both sides of the comparison use the same pattern and the default locale and time
			// zone, so only matching period strings compare equal.
			SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd");
			if (dateFormat.format(new Date()).equals(formatString)) {
				isCurrentDate = true;
			}
			sb.append(formatString);
			break;
		case RADIO_MONTH:
			formatString = formatDate(mYear, mMonth, mDay, "yyyy-MM");
			sb.append(formatString);
			dateFormat = new SimpleDateFormat("yyyy-MM");
			if (dateFormat.format(new Date()).equals(formatString)) {
				isCurrentDate = true;
			}
			break;
		case RADIO_YEAR:
			// Year mode shows the raw int, while the comparison below uses the formatted year.
			sb.append(mYear);
			formatString = formatDate(mYear, mMonth, mDay, "yyyy");
			dateFormat = new SimpleDateFormat("yyyy");
			if (dateFormat.format(new Date()).equals(formatString)) {
				isCurrentDate = true;
			}
			break;
		}
		tv_date.setText(sb);

		/*
		 * If current date , disable next button and make it lighter ,and also
		 * locate target to the current day
		 */
		if (isCurrentDate) {
			// On the current period the next arrow is disabled and dimmed to alpha 100 of 255, and
			// the pager jumps without animation to the last screen.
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
			// Leaving the current period from screen 9 moves to screen 5, which leaves room to
			// swipe both ways.
			if (currentPage == 9) {
				currentPage = 5;
				graphPager.setCurrentScreen(currentPage, false);
				currentWebView = (WebView) graphPager.getChildAt(currentPage);
			}
		}
		// Screen 0 has no lower neighbour for a further back-swipe, so the pager jumps to 5
		// without animation.
		if (currentPage == 0) {
			currentPage = 5;
			graphPager.setCurrentScreen(currentPage, false);
			currentWebView = (WebView) graphPager.getChildAt(currentPage);
		}
		getGraph();

	}

	@Override
	protected Dialog onCreateDialog(int id, Bundle args) {
		// Ignores id and always builds a date picker opened at the selected date.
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

	private DatePickerDialog.OnDateSetListener mDateSetListener = new DatePickerDialog.OnDateSetListener() {
		@Override
		public void onDateSet(DatePicker view, int year, int monthOfYear,
		        int dayOfMonth) {
			// The picker month is zero-based, matching mMonth.
			mYear = year;
			mMonth = monthOfYear;
			mDay = dayOfMonth;
			updateDateDisplay();
		}
	};

	@Override
	public void onCheckedChanged(RadioGroup group, int checkId) {
		// Any choice first restores the date row that total mode hides.
		if (mDateLayout.getVisibility() == View.INVISIBLE)
			mDateLayout.setVisibility(View.VISIBLE);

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
		// Total has no break, so it sets type 4 and the total map, then falls into default, which
		// sets currentCheckedRadio to -1 and hides the date row.
		case R.id.radio_total:
			type = 4;
			currentCurveViewMap = totalViewMap;
		default:
			currentCheckedRadio = -1;
			mDateLayout.setVisibility(View.INVISIBLE);
			break;
		}
		// Every radio change reloads the chart with the new type and the current date.
		updateDateDisplay();
	}

	/**
	 * Loads the plant's live figures in the background. The result is either a Data bean rendered
	 * into the home page or an Error bean reported through showError.
	 */
	private class HomeAsyncTask extends AsyncTask<Void, Void, Object> {

		@Override
		protected void onPreExecute() {
			if (!isAuto) {
				// Shows the waiting dialog only for loads the user started; onPostExecute hides it
				// in every outcome.
				ZenlebexUtil.showWaitingDialog(NoMapMainActivity.this, "");
			}
		}

		@Override
		protected Object doInBackground(Void... params) {
			return ZenlebexUtil.getPlantData(NoMapMainActivity.this, username,
			        stationID, token);
		}

		@Override
		protected void onPostExecute(Object result) {
			if (result instanceof Data) {
				Data plantData = (Data) result;

				tv_home_name.setText(name);
				tv_home_unit.setText(unit);
				tv_home_unit1.setText(unit);

				// Copies up to seven characters from the right end of the income string, the last
				// character going to cell 0. For "1234.5", '5' lands in cell 0, '.' in cell 1 and
				// '1' in cell 5, leaving cell 6 untouched. A nine-character string shows only its
				// last seven characters.
				int pos = 0;
				char chars[] = plantData.income.todayIncome.toCharArray();
				int length = chars.length > todaysIncome.length ? todaysIncome.length
				        : chars.length;
				for (int i = chars.length - 1; i >= chars.length - length; i--) {
					todaysIncome[pos].setText(chars[i] + "");
					pos++;
				}
				pos = 0;
				chars = plantData.income.totalIncome.toCharArray();
				// Both digit arrays hold seven cells, so this cap also fits totalIncome.
				length = chars.length > todaysIncome.length ? todaysIncome.length
				        : chars.length;
				for (int i = chars.length - 1; i >= chars.length - length; i--) {
					totalIncome[pos].setText(chars[i] + "");
					pos++;
				}
				tv_home_etoday.setText(getResources().getString(
				        R.string.e_today)
				        + ": " + plantData.income.etoday + "kWh");
				tv_home_etotal.setText(getResources().getString(
				        R.string.e_total)
				        + ": " + plantData.income.etotal + "kWh");

				/* Calculate imageView of power index */
				double powerDoubleValue = Double
				        .parseDouble(plantData.income.actualPower) / 1000;
				DecimalFormat df = new DecimalFormat("##0.000",
				        new DecimalFormatSymbols(Locale.US));
				tv_home_power.setText(df.format(powerDoubleValue));

				double capacity = Double.parseDouble(plantData.detail.capacity);
				// Gauge index is ceil(power / capacity * 17), clamped to 0 to 17. For power 2.5
				// and capacity 5: 0.5 * 17 = 8.5, ceil gives 9, so circle9 is shown.
				int powerIntValue = (int) Math.ceil((powerDoubleValue
				        / capacity * 17));
				// keep the index inside the circle images
				if (powerIntValue > circleArray.length - 1) {
					powerIntValue = circleArray.length - 1;
				} else if (powerIntValue < 0) {
					powerIntValue = 0;
				}
				iv_home_power.setImageResource(circleArray[powerIntValue]);

				double today_reduced_co2 = Double
				        .parseDouble(plantData.saving.today_reducedCo2);
				plantData.saving.today_reducedCo2 = df.format(today_reduced_co2);
				double total_reduced_co2 = Double
				        .parseDouble(plantData.saving.total_reducedCo2);
				plantData.saving.total_reducedCo2 = df.format(total_reduced_co2);
				double today_savedTrees = Double
				        .parseDouble(plantData.saving.today_savedTrees);
				plantData.saving.today_savedTrees = df.format(today_savedTrees);
				double total_savedTrees = Double
				        .parseDouble(plantData.saving.total_savedTrees);
				plantData.saving.total_savedTrees = df.format(total_savedTrees);

				// Update home top listviews
				homeListAdapter.income = plantData.income;
				homeListAdapter.detail = plantData.detail;
				homeListAdapter.saving = plantData.saving;
				homeListAdapter.country = country;
				homeListAdapter.province = province;
				homeListAdapter.city = city;
				homeListAdapter.street = street;
				homeListAdapter.pic = pic;
				homeListAdapter.name = name;
				homeListAdapter.timeZone = timeZone;
				homeListAdapter.unit = unit;

			} else if (result instanceof com.zenlebex.omniksolar.bean.Error) {
				ZenlebexUtil.showError(handler, NoMapMainActivity.this,
				        ((com.zenlebex.omniksolar.bean.Error) result).errorMessage);
			}
			ZenlebexUtil.hideWaitingDialog();
		}
	}

	/**
	 * Fetches graph data for the selected date and type and draws it into the WebView named by the
	 * GraphHolder passed in, rather than whatever screen is current when the task finishes.
	 */
	private class GraphAsyncTask extends AsyncTask<Object, Void, Object> {

		private GraphHolder mGraphHolder;

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			
			// Child 0 is the progress overlay added in createWebView; it is shown again before
			// each load and hidden in onPageFinished.
			currentWebView.getChildAt(0).setVisibility(View.VISIBLE);
		}

		@Override
		protected Object doInBackground(Object... params) {
			mGraphHolder = (GraphHolder) params[0];

			// Date and type are read from the activity fields when the background work runs, with
			// the date always formatted as a full day.
			return ZenlebexUtil.getPlantGraph(NoMapMainActivity.this, username,
			        stationID, token, formatDate(mYear, mMonth, mDay,
			                "yyyy-MM-dd"), type);
		}

		@Override
		protected void onPostExecute(Object result) {
			if (result instanceof Graphs) {
				Graphs graphs = (Graphs) result;
				
				// Determine if it is no power data on that day
				if(graphs.datepower == null) {
					// A missing total becomes "0.00", which initGraph shows as "no data".
					graphs.datepower = "0.00";
				}
				mGraphHolder.datePower = graphs.datepower;
				initGraph(graphs, mGraphHolder.webView);
			} else if (result instanceof com.zenlebex.omniksolar.bean.Error) {
				// On failure the overlay is hidden and an empty chart with a zero total is drawn
				// into the requested WebView.
				currentWebView.getChildAt(0).setVisibility(View.GONE);
				
				Graphs graphs = new Graphs();
				graphs.datepower = "0.00";
				initGraph(graphs, mGraphHolder.webView);
			}
			// Clearing the field tells getGraph that no request is pending.
			graphTask = null;
		}
	}

	private class LogoutAyncTask extends AsyncTask<Void, Void, Object> {

		@Override
		protected Object doInBackground(Void... params) {
			// The logout result is not used.
			return ZenlebexUtil.doLogout(NoMapMainActivity.this, username, token);
		}
	}

	private class ErrorAsyncTask extends AsyncTask<Integer, Void, Object> {
		@Override
		protected Object doInBackground(Integer... arg) {
			// Requests page arg[0] with 20 entries per page.
			return ZenlebexUtil.getPlantError(NoMapMainActivity.this, username,
			        stationID, token, arg[0], 20);
		}

		@Override
		protected void onPostExecute(Object result) {
			if (result instanceof PlantErrors) {
				PlantErrors errors = (PlantErrors) result;

				// A status of "false" means the server reported a failure. The message is shown,
				// the loading footer removed, and a centred TextView added to the list's parent as
				// its empty view. isErrorLoading stays true here, so onScroll starts no further
				// requests.
				if ("false".equals(errors.status)) {

					ZenlebexUtil.showError(handler, NoMapMainActivity.this, errors.errorMsg);
					mErrorListView.removeFooterView(mListLoadingLayout);
					TextView t = new TextView(NoMapMainActivity.this);
					t.setText(errors.errorMsg);
					t.setGravity(Gravity.CENTER);
					((ViewGroup) mErrorListView.getParent()).addView(t, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.FILL_PARENT));
					mErrorListView.setEmptyView(t);

				} else {
					// After a good page, page moves on and isErrorLoading is released so the next
					// scroll to the end fetches the following page.
					errorListAdapter.initData(errors);
					errorListAdapter.timeZone = timeZone;
					errorListAdapter.notifyDataSetChanged();
					page++;
					Log.d("MainActivity", "--- page: " + page);
					isErrorLoading = false;
				}
			}else if (result instanceof com.zenlebex.omniksolar.bean.Error) {
				ZenlebexUtil.showError(handler, NoMapMainActivity.this,
				        ((com.zenlebex.omniksolar.bean.Error) result).errorMessage);
				mErrorListView.removeFooterView(mListLoadingLayout);
				TextView t = new TextView(NoMapMainActivity.this);
				t.setText(((com.zenlebex.omniksolar.bean.Error) result).errorMessage);
				t.setGravity(Gravity.CENTER);
				((ViewGroup) mErrorListView.getParent()).addView(t, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.FILL_PARENT));
				mErrorListView.setEmptyView(t);
			}
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			// Set before the background work starts so onScroll cannot start a second request for
			// the same page.
			isErrorLoading = true;
		}

	}

	@Override
	public void onScroll(AbsListView view, int firstVisibleItem,
	        int visibleItemCount, int totalItemCount) {
		// Load the next page once the end of the list is reached
		if (firstVisibleItem + visibleItemCount == totalItemCount
		        && !isErrorLoading) {
			new ErrorAsyncTask().execute(page);
		}
	}

	@Override
	public void onScrollStateChanged(AbsListView view, int scrollState) {
	}

	@Override
	public boolean dispatchTouchEvent(MotionEvent ev) {

		return super.dispatchTouchEvent(ev);
	}

	/**
	 * The deprecated Date constructor takes years since 1900 and a zero-based month, matching the
	 * fields; a year of 2000 is passed as 100. Formatting uses the default locale and time zone.
	 */
	private String formatDate(int year, int month, int day, String pattern) {
		SimpleDateFormat sdf = new SimpleDateFormat(pattern);
		Date date = new Date(year - 1900, month, day);
		return sdf.format(date);
	}

	/**
	 * Reads the named asset into a buffer sized by available() and decodes it as UTF-8. Any
	 * exception is printed, and the empty string is returned.
	 */
	public String getFromAssets(String fileName) {

		String result = "";
		try {
			InputStream in = getResources().getAssets().open(fileName);
			// 获取文件的字节数
			int lenght = in.available();
			// 创建byte数组
			byte[] buffer = new byte[lenght];
			// 将文件中的数据读到byte数组中
			in.read(buffer);
			in.close();
			result = EncodingUtils.getString(buffer, "UTF-8");
		} catch (Exception e) {
			e.printStackTrace();
		}

		return result;
	}

	/**
	 * Builds one chart screen: non-focusable, without scrollbars and with JavaScript enabled. A
	 * centred small ProgressBar in a LinearLayout is inserted as child 0 to serve as the loading
	 * overlay.
	 */
	private WebView createWebView() {
		WebView webView = new WebView(this);
		final LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
		        ViewGroup.LayoutParams.FILL_PARENT,
		        ViewGroup.LayoutParams.FILL_PARENT);
		LinearLayout.LayoutParams lp1 = new LinearLayout.LayoutParams(
		        ViewGroup.LayoutParams.WRAP_CONTENT,
		        ViewGroup.LayoutParams.WRAP_CONTENT);
		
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
		
		webView.addView(linear,0);		
		
		webView.getSettings().setJavaScriptEnabled(true);
		webView.setWebViewClient(new WebViewClient(){

			@Override
			public void onPageStarted(WebView view, String url, Bitmap favicon) {
				super.onPageStarted(view, url, favicon);
			}

			@Override
			public void onPageFinished(WebView view, String url) {
				super.onPageFinished(view, url);
				
				// Hides the overlay once the chart HTML has loaded.
				linear.setVisibility(View.GONE);
			}
		});
		
		return webView;
	}

	private void getGraph() {
		// Captures the current WebView now, so a late result still lands on the screen that was
		// current when it was requested.
		GraphHolder graphHolder = new GraphHolder();
		graphHolder.webView = currentWebView;

		if (graphTask != null) {
			// cancel(true) interrupts the older request, and AsyncTask then skips its
			// onPostExecute, so it cannot draw over the newer one.
			graphTask.cancel(true);
			graphTask = null;
		}
		graphTask = new GraphAsyncTask();
		graphTask.execute(graphHolder);

	}

	/**
	 * Turns the graph list into a data series of "[index,power]" entries and a label series of
	 * "[index,\"text\"]" entries, pads short series to six columns, sets the total label,
	 * substitutes all template placeholders and loads the page. A null graphs or graph list counts
	 * as size 0.
	 */
	private void initGraph(Graphs graphs, WebView webView) {

		int size = (graphs == null || graphs.graphList == null) ? 0
		        : graphs.graphList.size();

		String tmpString = getFromAssets(HTML_FILE_NAME);
		StringBuffer tmpStringBuffer = new StringBuffer();
		StringBuffer tmpLabelStringBuffer = new StringBuffer();

		/* calculate index need to be drawn */
		int total_x = (int) Math.ceil((size * 1.0 / TOTAL_COLUMN));
		int left_index = size % TOTAL_COLUMN;
		if (total_x >= size) {
			total_x = size;
		}
		int m = 0;
		for (int i = 0; i < size; i++) {
			Graph graph = graphs.graphList.get(i);
			double dPower = Double.parseDouble(graph.power);
			// Day mode converts each power value to kW with two decimals, so 1234 becomes "1.23";
			// other modes keep the server value.
			if (type == 1) {
				DecimalFormat df = new DecimalFormat("##0.00",
						new DecimalFormatSymbols(Locale.US));
				graph.power = df.format(dPower / 1000);
			}
			// The data series has no comma after its last point, while every label entry ends with
			// one.
			if (i == size - 1) {
				tmpStringBuffer.append("[").append(i).append(",")
				.append(graph.power).append("]");
			} else {
				tmpStringBuffer.append("[").append(i).append(",")
				.append(graph.power).append("],");
			}
			if (type == 1) {
				if (i == m) {
					m += total_x;
					String dateString = ZenlebexUtil.formatDate(graph.datetime,
					        "HH:mm", Integer.parseInt(timeZone));
					tmpLabelStringBuffer.append("[").append(i).append(",\"")
					        .append(dateString).append("\"],");
				} else if (left_index == 0 && i == size - 1) {
					m += total_x;
					String dateString = ZenlebexUtil.formatDate(graph.datetime,
					        "HH:mm", Integer.parseInt(timeZone));
					tmpLabelStringBuffer.append("[").append(i).append(",\"")
					        .append(dateString).append("\"],");
				}
			} else if (type == 2) {
				if (i == m) {
					m += total_x;
					// Month labels are one-based point numbers, i + 1.
					tmpLabelStringBuffer.append("[").append(i).append(",\"")
					        .append((i + 1)).append("\"],");
				} else if (left_index == 0 && i == size - 1) {
					m += total_x;
					tmpLabelStringBuffer.append("[").append(i).append(",\"")
					        .append((i + 1)).append("\"],");
				}
			} else if (type == 3) {
				// Year and total modes label every point, with the month number and the year
				// respectively.
				String dateString = ZenlebexUtil.formatDate(graph.datetime, "M",
				        Integer.parseInt(timeZone));
				tmpLabelStringBuffer.append("[").append(i).append(",\"")
				        .append(dateString).append("\"],");
			} else if (type == 4) {
				String dateString = ZenlebexUtil.formatDate(graph.datetime, "yyyy",
				        Integer.parseInt(timeZone));
				tmpLabelStringBuffer.append("[").append(i).append(",\"")
				        .append(dateString).append("\"],");
			}
		}
		
		// Only the exact string "0.00", which the graph task uses for a missing total, shows "no
		// data" in red; any other text is shown as a kWh sum.
		if("0.00".equals(graphs.datepower)) {
			tv_datePower.setText("no data");
			tv_datePower.setTextColor(Color.RED);
		}else {
			tv_datePower.setTextColor(Color.BLACK);
			tv_datePower.setText("Σ:"+graphs.datepower+"kWh");
		}

		// Pad with empty points so the chart always has at least six columns
		if(size < TOTAL_COLUMN) {
			for(int i=0; i<TOTAL_COLUMN-size; i++) {
				if(i == 0) {
					tmpStringBuffer.append(",[").append((size+i)).append(",],");
				}else {
					tmpStringBuffer.append("[").append((size+i)).append(",],");
				}
			}
		}
		
		// The chart size comes from the WebView's current size, less 10 px in height and 20 px in
		// width.
		Log.d("MainActivity","height: " + webView.getHeight() + "px");
		// replaceAll treats each placeholder as a regular expression; these contain no special
		// characters, so each matches literally.
		tmpString = tmpString.replaceAll("##label##",
		        tmpLabelStringBuffer.toString());
		tmpString = tmpString.replaceAll("##divheight##", (webView.getHeight()-10) + "px");
		tmpString = tmpString.replaceAll("##divwidth##", (webView.getWidth()-20) + "px");
		tmpString = tmpString.replaceAll("##data##", tmpStringBuffer.toString());
		// Day mode draws a line in kW, and every other mode draws bars in kWh.
		if (type == 1) {
			tmpString = tmpString.replaceAll("##showbar##", "false");
			tmpString = tmpString.replaceAll("##showline##", "true");
			tmpString = tmpString.replaceAll("##unit##", "kW");
		} else {
			tmpString = tmpString.replaceAll("##showbar##", "true");
			tmpString = tmpString.replaceAll("##showline##", "false");
			tmpString = tmpString.replaceAll("##unit##", "kWh");
		}


		// The asset base URL lets the template load other asset files by relative path.
		webView.loadDataWithBaseURL("file:///android_asset/", tmpString, "text/html", "utf-8", null);

	}

	/**
	 * Pairs a graph request with the WebView it targets and the period total that was returned.
	 */
	class GraphHolder {
		public WebView webView;
		public String datePower;
	}

}
