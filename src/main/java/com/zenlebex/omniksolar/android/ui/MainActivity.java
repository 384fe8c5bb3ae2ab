/*
 * Drives the main screen for one solar plant: a ViewFlipper holding home, curve, error list, map
 * and about pages, switched by five bottom-bar buttons whose highlight setButtonAlfa keeps in
 * step. Data arrives through AsyncTask subclasses that call ZenlebexUtil in the background and
 * fill views in onPostExecute, using the username, stationID and token read from the launching
 * Intent. The curve page keeps a selected date (mYear, mMonth, mDay) and a period type. Date
 * arrows, the picker, swipes and pager switches all change that date and then call
 * updateDateDisplay, which repositions a ten-page WebView pager and starts getGraph; initGraph
 * renders the result by filling placeholders in the chart.html asset. While the activity is
 * resumed, a Handler re-posts HOME_POST and GRAPH_POST messages every Config.REFRESH_INTERVAL to
 * refresh home data and the graph.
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
import android.net.Uri;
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
import android.widget.Toast;
import android.widget.ViewFlipper;

import com.google.android.maps.GeoPoint;
import com.google.android.maps.MapActivity;
import com.google.android.maps.MapController;
import com.google.android.maps.MapView;
import com.google.android.maps.Overlay;
import com.google.android.maps.OverlayItem;
import com.zenlebex.omniksolar.adapter.AboutListViewAdapter;
import com.zenlebex.omniksolar.adapter.ErrorListAdapter;
import com.zenlebex.omniksolar.adapter.HomeListViewAdapter;
import com.zenlebex.omniksolar.bean.Data;
import com.zenlebex.omniksolar.bean.Error;
import com.zenlebex.omniksolar.bean.Graph;
import com.zenlebex.omniksolar.bean.Graphs;
import com.zenlebex.omniksolar.bean.PlantErrors;
import com.zenlebex.omniksolar.bean.Station;
import com.zenlebex.omniksolar.config.Config;
import com.zenlebex.omniksolar.map.CustomizedOverlay;
import com.zenlebex.omniksolar.util.ZenlebexUtil;
import com.zenlebex.omniksolar.util.ShowDialogHandler;

import java.io.InputStream;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

import org.apache.http.util.EncodingUtils;

/**
 * The activity is itself the listener for clicks, touches, date-range radio changes and error-list
 * scrolling, so each callback below dispatches on the view or checked id it receives.
 */
@SuppressLint("HandlerLeak")
public class MainActivity extends MapActivity implements View.OnClickListener, View.OnTouchListener,
                RadioGroup.OnCheckedChangeListener, AbsListView.OnScrollListener {
  /**
   * Base URL for both the blank placeholder pages and the rendered chart, so relative references
   * inside chart.html resolve against the app's assets folder.
   */
  private static final String HTML_PATH = "file:///android_asset/";
  private static final String HTML_FILE_NAME = "chart.html";
  /**
   * Only id passed to showDialog; onCreateDialog builds the same date picker whatever id it is
   * given.
   */
  private static final int DATE_DIALOG_ID = 1;
  /**
   * What-codes for postHandler messages; each handled message re-posts itself with the same code,
   * and onPause and onDestroy remove pending ones by code.
   */
  private static final int GRAPH_POST = 1;
  private static final int HOME_POST = 0;
  /**
   * Target number of x-axis labels in initGraph and also the minimum number of data slots; shorter
   * series are padded up to this count.
   */
  private static final int TOTAL_COLUMN = 6;
  /**
   * Values of currentCheckedRadio that choose the Calendar field getPreorNextDate steps and the
   * pattern updateDateDisplay shows; the total view uses -1, which matches none of them.
   */
  private static final int RADIO_DAY = 0;
  private static final int RADIO_MONTH = 1;
  private static final int RADIO_YEAR = 2;

  /**
   * Horizontal distance, in MotionEvent pixel coordinates, that a fling must cover before
   * MyGestureListener treats it as a date step.
   */
  private static final int FLING_MIN_DISTANCE = 100;

  /**
   * Digit slots filled right to left by HomeAsyncTask: index 0 holds the last character of the
   * income string, so at most seven trailing characters are shown.
   */
  private TextView[] todaysIncome = new TextView[7];
  private TextView[] totalIncome = new TextView[7];
  private ListView home_subListView;
  /**
   * Static, so each instance's init replaces the handlers it shares with other instances; the most
   * recent init wins.
   */
  private static ShowDialogHandler handler;
  /**
   * Graph request in flight, or null; getGraph cancels it before starting another so only the
   * latest request renders.
   */
  private GraphAsyncTask graphTask = null;
  private SegmentedRadioGroup mDateRadioGroup;
  /**
   * One of RADIO_DAY, RADIO_MONTH, RADIO_YEAR, or -1 for the total view; it starts at 0, so the
   * day view applies before any radio is checked.
   */
  private int currentCheckedRadio;
  // when first load curve, display current date value. mark isFirstLoad
  private boolean isFirstLoad;
  private LinearLayout mDateLayout;

  /**
   * Period code sent to getPlantGraph and tested in initGraph: 1 day, 2 month, 3 year, 4 total,
   * set by onCheckedChanged.
   */
  private int type = 1;
  private static Handler postHandler;
  private HashMap<String, GraphHolder> dayViewMap = new HashMap<String, GraphHolder>();
  private HashMap<String, GraphHolder> monthViewMap = new HashMap<String, GraphHolder>();
  private HashMap<String, GraphHolder> yearViewMap = new HashMap<String, GraphHolder>();
  private HashMap<String, GraphHolder> totalViewMap = new HashMap<String, GraphHolder>();
  private static HashMap<String, GraphHolder> currentCurveViewMap;

  private GestureDetector detector;
  private LinearLayout layout_curve_loading;
  /**
   * Pairs the WebView a graph request targets with the period total it produced, captured at
   * request time so the result lands in that page even if currentWebView changes meanwhile.
   */
  class GraphHolder {
    public WebView webView;
    public String datePower;
  }

  private WebView currentWebView;
  /**
   * Index of currentWebView among the pager's ten pages (0 to 9); page 9 is kept for the current
   * period, and updateDateDisplay moves away from pages 0 and 9 to leave room for swiping both
   * ways.
   */
  private int currentPage;

  /**
   * Set by the first HOME_POST and never cleared, so only the initial load started in init shows
   * the waiting dialog.
   */
  private boolean isAuto = false;

  // map
  private MapView mMapView;
  /**
   * Set to true in initMap after the zoom controls and the popup are set up; later initMap calls
   * skip that setup and only add overlays.
   */
  private boolean isMapInit;
  private GeoPoint cityLocPoint;
  private View popView;

  // error list
  private int page;
  private ListView mErrorListView;
  private LinearLayout mListLoadingLayout;
  private ErrorListAdapter errorListAdapter;
  /**
   * True from ErrorAsyncTask.onPreExecute until a page loads successfully; onScroll loads only
   * while it is false, and after a failed load it stays true, so no further pages are requested.
   */
  private boolean isErrorLoading;

  // home
  private TextView tv_home_name;
  private TextView tv_home_etoday;
  private TextView tv_home_etotal;
  private HomeListViewAdapter homeListAdapter;
  private TextView tv_date;
  private TextView tv_datePower;
  private TextView tv_home_power;
  private TextView tv_home_unit, tv_home_unit1;
  private ImageView iv_home_power;
  /**
   * Eighteen gauge images; HomeAsyncTask picks index 0 to 17 from the ratio of current power to
   * capacity.
   */
  private static int[] circleArray = { R.drawable.circle0, R.drawable.circle1, R.drawable.circle2,
      R.drawable.circle3, R.drawable.circle4, R.drawable.circle5, R.drawable.circle6,
      R.drawable.circle7, R.drawable.circle8, R.drawable.circle9, R.drawable.circle10,
      R.drawable.circle11, R.drawable.circle12, R.drawable.circle13, R.drawable.circle14,
      R.drawable.circle15, R.drawable.circle16, R.drawable.circle17 };
  private ViewFlipper flipper;
  private TextView tv_title;
  private ImageView iv_pre;
  private ImageView iv_next;

  private TextView tv_home_today_0;
  private TextView tv_home_today_1;
  private TextView tv_home_today_2;
  private TextView tv_home_today_3;
  private TextView tv_home_today_4;
  private TextView tv_home_today_5;
  private TextView tv_home_today_6;

  private TextView tv_home_total_0;
  private TextView tv_home_total_1;
  private TextView tv_home_total_2;
  private TextView tv_home_total_3;
  private TextView tv_home_total_4;
  private TextView tv_home_total_5;
  private TextView tv_home_total_6;

  private Button btn_logout;

  private Button btn_back;

  /**
   * Selected curve date in Calendar terms, so mMonth is 0-based; it starts at today and is changed
   * by the arrows, swipes, pager switches and the date picker.
   */
  private int mYear;
  private int mMonth;
  private int mDay;

  private Button btn_home;
  private Button btn_curve;
  private Button btn_error;
  private Button btn_map;
  private Button btn_about;

  /**
   * Static drawables loaded in init and reused by setButtonAlfa for the normal and selected look
   * of each tab.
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

  private View aboutRate;
  private ListView aboutListView;

  private ActivityStack activityStack;
  // data from previous activity
  private String username;
  /**
   * Intent extras read in init; username, stationID and token go with every ZenlebexUtil request,
   * and timeZone must parse as an integer where initGraph formats labels.
   */
  private String stationID;
  private String name;
  private String timeZone;
  private String token;

  private String country;
  private String province;
  private String city;
  private String street;
  private String pic;
  private String unit;

  /**
   * Required by MapActivity; no route is drawn on this map.
   */
  @Override
  protected boolean isRouteDisplayed() {
    return false;
  }

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    // request title
    requestWindowFeature(Window.FEATURE_CUSTOM_TITLE);
    // Window features must be requested before setContentView, and the custom title layout can
    // only be applied with setFeatureInt after that.
    setContentView(R.layout.main);
    getWindow().setFeatureInt(Window.FEATURE_CUSTOM_TITLE, R.layout.title);

    // Registers this activity on the shared stack so the logout and back paths can pop and finish
    // it.
    activityStack = ActivityStack.getInstance();
    activityStack.pushActivity(this);
    init();
  }

  @Override
  protected void onResume() {
    super.onResume();
    // Also runs right after onCreate, so the first automatic refresh of home data and graph comes
    // one REFRESH_INTERVAL after the screen appears; each handled message then schedules the next
    // one.
    postHandler.sendEmptyMessageDelayed(HOME_POST, Config.REFRESH_INTERVAL);
    postHandler.sendEmptyMessageDelayed(GRAPH_POST, Config.REFRESH_INTERVAL);
  }

  @Override
  protected void onPause() {
    super.onPause();
    // Drops pending refreshes while the screen is hidden; onResume queues them again.
    postHandler.removeMessages(HOME_POST);
    postHandler.removeMessages(GRAPH_POST);
  }

  @Override
  protected void onDestroy() {
    super.onDestroy();
    postHandler.removeMessages(HOME_POST);
    postHandler.removeMessages(GRAPH_POST);
    // Takes this instance off the shared stack so later pops do not return a destroyed activity.
    activityStack.removeActivity(this);
  }

  @Override
  public boolean onKeyDown(int keyCode, KeyEvent event) {
    // Back pops the stack entry first, then the default handling finishes the activity.
    if (keyCode == KeyEvent.KEYCODE_BACK) {
      activityStack.popActivity();
    }
    return super.onKeyDown(keyCode, event);
  }

  /**
   * Pops the top of the stack and finishes whichever activity it returns; a null result is
   * skipped.
   */
  public void finishCurrentActivity() {
    Activity activity = activityStack.popActivity();
    if (null != activity) {
      activity.finish();
    }
  }
  public void finishAllActivity() {
    // Repeats until the stack reports empty; each pass pops one entry.
    while (!activityStack.isEmpty()) {
      finishCurrentActivity();
    }
  }

  /**
   * init views.
   */
  private void init() {
    // Both handlers are created first because onResume, which follows onCreate, posts to
    // postHandler.
    handler = new ShowDialogHandler();
    postHandler = new Handler() {
      @Override
      public void handleMessage(Message msg) {
        super.handleMessage(msg);
        switch (msg.what) {
          case HOME_POST:
            // Marks later home loads as automatic so HomeAsyncTask skips its waiting dialog.
            isAuto = true;
            new HomeAsyncTask().execute();
            this.sendEmptyMessageDelayed(HOME_POST, Config.REFRESH_INTERVAL);
            break;
          case GRAPH_POST:
            // Reloads the graph for the selected date even while another tab is showing.
            updateDateDisplay();
            this.sendEmptyMessageDelayed(GRAPH_POST, Config.REFRESH_INTERVAL);
            break;
          default:
            break;
        }
      }
    };

    // get intent
    Intent intent = this.getIntent();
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

    // title
    tv_title = (TextView) findViewById(R.id.tv_title);
    tv_title.setText(name);
    btn_logout = (Button) findViewById(R.id.btn_right);
    btn_back = (Button) findViewById(R.id.btn_left);
    // The left title button becomes the back-to-plant-list button; the right one logs out.
    btn_back.setBackgroundResource(R.drawable.button_plantlist);
    btn_back.setVisibility(View.VISIBLE);
    btn_back.setText(R.string.btn_plant);
    btn_logout.setOnClickListener(this);
    btn_back.setOnClickListener(this);

    // bottom bar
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


    // Home is the initial tab, matching setDisplayedChild(0) at the end of init.
    setButtonAlfa(btn_home);
    flipper = (ViewFlipper) findViewById(R.id.flipper);
    LayoutInflater layoutInflater = getLayoutInflater();
    // home view
    View homeView = layoutInflater.inflate(R.layout.home, null);
    tv_home_name = (TextView) homeView.findViewById(R.id.tv_home_name);
    tv_home_unit = (TextView) homeView.findViewById(R.id.tv_home_unit);
    tv_home_unit1 = (TextView) homeView.findViewById(R.id.tv_home_unit1);
    tv_home_today_6 = (TextView) homeView.findViewById(R.id.tv_home_today_6);
    tv_home_today_5 = (TextView) homeView.findViewById(R.id.tv_home_today_5);
    tv_home_today_4 = (TextView) homeView.findViewById(R.id.tv_home_today_4);
    tv_home_today_3 = (TextView) homeView.findViewById(R.id.tv_home_today_3);
    tv_home_today_2 = (TextView) homeView.findViewById(R.id.tv_home_today_2);
    tv_home_today_1 = (TextView) homeView.findViewById(R.id.tv_home_today_1);
    tv_home_today_0 = (TextView) homeView.findViewById(R.id.tv_home_today_0);

    iv_home_power = (ImageView) homeView.findViewById(R.id.iv_home_power);
    tv_home_power = (TextView) homeView.findViewById(R.id.tv_home_power);
    tv_home_total_6 = (TextView) homeView.findViewById(R.id.tv_home_total_6);
    tv_home_total_5 = (TextView) homeView.findViewById(R.id.tv_home_total_5);
    tv_home_total_4 = (TextView) homeView.findViewById(R.id.tv_home_total_4);
    tv_home_total_3 = (TextView) homeView.findViewById(R.id.tv_home_total_3);
    tv_home_total_2 = (TextView) homeView.findViewById(R.id.tv_home_total_2);
    tv_home_total_1 = (TextView) homeView.findViewById(R.id.tv_home_total_1);
    tv_home_total_0 = (TextView) homeView.findViewById(R.id.tv_home_total_0);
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

    home_subListView = (ListView) homeView.findViewById(R.id.home_subListView);
    homeListAdapter = new HomeListViewAdapter(home_subListView.getContext());
    home_subListView.setAdapter(homeListAdapter);
    home_subListView.setOnItemClickListener(homeListAdapter);
    ZenlebexUtil.setListViewHeightBasedOnChildren(home_subListView);
    // send data request
    new HomeAsyncTask().execute();

    // curve view
    final Calendar c = Calendar.getInstance();
    // The curve date starts at today in the device's calendar.
    mYear = c.get(Calendar.YEAR);
    mMonth = c.get(Calendar.MONTH);
    mDay = c.get(Calendar.DAY_OF_MONTH);

    View curveView = layoutInflater.inflate(R.layout.curve, null);

    // Pager switches reach onScreenSwitchListener, which turns a move to a lower or higher page
    // into a step back or forward in date.
    graphPager = (HorizontalPager) curveView.findViewById(R.id.day_curveViewFlipper);
    graphPager.setOnScreenSwitchListener(onScreenSwitchListener);

    // Ten pages are added and the last one (page 9) becomes current, leaving nine pages to its
    // left for stepping back in time.
    for (int i = 0; i < 10; i ++) {
        WebView wv = createWebView();
        graphPager.addView(wv);
        if (i == 9) {
            currentWebView = wv;
            currentPage = i;
        }
    }
    // Shown without animation; no graph is requested here, only when the curve tab is first opened
    // or GRAPH_POST fires.
    graphPager.setCurrentScreen(currentPage, false);
    currentCurveViewMap = dayViewMap;
    detector = new GestureDetector(curveView.getContext(), new MyGestureListener());
    tv_date = (TextView) curveView.findViewById(R.id.tv_date);
    tv_date.setOnClickListener(this);

    tv_datePower = (TextView) curveView.findViewById(R.id.tv_curve_datepower);
    layout_curve_loading = (LinearLayout) curveView.findViewById(R.id.layout_curve_loading);
    iv_pre = (ImageView) curveView.findViewById(R.id.iv_pre);
    iv_next = (ImageView) curveView.findViewById(R.id.iv_next);
    iv_pre.setOnClickListener(this);
    iv_next.setOnClickListener(this);
    // Radio changes set the period type and then call updateDateDisplay.
    mDateRadioGroup = (SegmentedRadioGroup) curveView.findViewById(R.id.radioGroup_date);
    mDateRadioGroup.setOnCheckedChangeListener(this);
    mDateLayout = (LinearLayout) curveView.findViewById(R.id.dateLayout);
    isFirstLoad = true;

    // error list view
    View errorView = layoutInflater.inflate(R.layout.error_list, null);
    mErrorListView = (ListView) errorView.findViewById(R.id.errorListView);
    errorListAdapter = new ErrorListAdapter(this);
    // Footer shown under the list while more pages may follow; ErrorAsyncTask removes it after a
    // failed load.
    mListLoadingLayout = (LinearLayout) layoutInflater.inflate(R.layout.error_list_foot_view, null);
    mErrorListView.addFooterView(mListLoadingLayout);
    mErrorListView.setAdapter(errorListAdapter);
    // Scrolling to the end of the list triggers the next page load through onScroll.
    mErrorListView.setOnScrollListener(this);

    // map view
    View mapView = layoutInflater.inflate(R.layout.map, null);
    mMapView = (MapView) mapView.findViewById(R.id.mapView);
    // about view
    View aboutView = layoutInflater.inflate(R.layout.about, null);
    aboutRate = aboutView.findViewById(R.id.about_rate);
    aboutRate.setOnClickListener(this);
    aboutListView = (ListView) aboutView.findViewById(R.id.aboutListView);
    AboutListViewAdapter aboutListAdapter = new AboutListViewAdapter(aboutView.getContext());
    aboutListView.setAdapter(aboutListAdapter);
    aboutListView.setOnItemClickListener(aboutListAdapter);
    // add view to viewFlipper
    flipper.addView(homeView);
    flipper.addView(curveView);
    flipper.addView(errorView);
    flipper.addView(mapView);
    flipper.addView(aboutView);
    // The add order above fixes the child indices onClick uses: 0 home, 1 curve, 2 errors, 3 map,
    // 4 about.
    flipper.setDisplayedChild(0);
  }

  // init map poup view
  private void initPopView() {
    // The popup is inflated once and attached to the map hidden at bottom centre, and initMap
    // hands it to CustomizedOverlay; if inflation throws, popView stays null and the exception
    // message is toasted.
    if (this.popView == null) {
      try {
        this.popView = getLayoutInflater().inflate(R.layout.overlay_popup, null);
        this.mMapView.addView(
            this.popView, new MapView.LayoutParams(MapView.LayoutParams.WRAP_CONTENT,
                MapView.LayoutParams.WRAP_CONTENT, null, MapView.LayoutParams.BOTTOM_CENTER));
        this.popView.setVisibility(View.GONE);

      } catch (Exception e) {
        Toast.makeText(this, e.getMessage(), Toast.LENGTH_LONG).show();
      }
    }
  }

  @Override
  public void onClick(View v) {
    // Logout starts the login screen first, finishes every stacked activity, then runs the logout
    // request in the background.
    if (v.getId() == R.id.btn_right) {
      // logout
      Intent i = new Intent(this, LoginActivity.class);
      startActivity(i);
      finishAllActivity();
      new LogoutAyncTask().execute();
    } else if (v.getId() == R.id.btn_left) {
      // back to station list
      finishCurrentActivity();
    } else if (v.getId() == R.id.btn_home) {
      // home
      setButtonAlfa(btn_home);
      tv_title.setText(name);
      flipper.setDisplayedChild(0);
    } else if (v.getId() == R.id.btn_curve) {
      // curve
      setButtonAlfa(btn_curve);
      tv_title.setText(name);
      flipper.setDisplayedChild(1);
      // The first visit to the curve tab loads the graph for the selected date; later loads come
      // from date changes and GRAPH_POST.
      if (isFirstLoad) {
        updateDateDisplay();
      }
      isFirstLoad = false;
    } else if (v.getId() == R.id.btn_error) {
      // error list
      setButtonAlfa(btn_error);
      tv_title.setText(R.string.error);
      flipper.setDisplayedChild(2);
      // page is 0 only before the first visit, so the first page is requested here exactly once;
      // later pages come from onScroll.
      if (page == 0) {
    	  page = 1;
    	  new ErrorAsyncTask().execute(page);
      }
    } else if (v.getId() == R.id.btn_map) {
      // map
      setButtonAlfa(btn_map);
      tv_title.setText(R.string.map);
      flipper.setDisplayedChild(3);
      // Checks that the Google Maps classes can be loaded; if not, a toast is shown and no
      // location request is made.
      try {
	      Class.forName("com.google.android.maps.MapActivity");
      } catch (Exception e) {
    	  Toast.makeText(this, getResources().getString(R.string.error_map), Toast.LENGTH_SHORT).show();
    	  return;
      }
      // Location is requested on each visit until initMap has run; after isMapInit is set, later
      // visits show the existing map.
      if (!isMapInit) {
        new MapAsyncTask().execute();
      }
    } else if (v.getId() == R.id.btn_about) {
      // about view
      setButtonAlfa(btn_about);
      tv_title.setText(R.string.about);
      flipper.setDisplayedChild(4);
    } else if (v.getId() == R.id.tv_date) {
      // Opens the date picker; onPrepareDialog loads the current date into it each time it opens.
      showDialog(DATE_DIALOG_ID);
    } else if (v.getId() == R.id.iv_pre) {
      // The arrows step the date by one unit of the selected period and then reload the graph.
      getPreorNextDate(-1);
      updateDateDisplay();
    } else if (v.getId() == R.id.iv_next) {
      getPreorNextDate(1);
      updateDateDisplay();
    } else if (v.getId() == R.id.about_rate) {
      // open app rate page
      Uri uri = Uri.parse(getResources().getString(R.string.rate_addr));
      startActivity(new Intent(Intent.ACTION_VIEW, uri));
    } else if (v.getId() == R.id.mapView) {
      Log.d("MainActivity", "--- map View clicked ---");
      // Tapping the map hides the station popup, which initPopView creates.
      this.popView.setVisibility(View.GONE);
    }
  }

  /**
   * get Previous or next date.
   *
   * @param interval pre is -1. next is 1
   */
  private void getPreorNextDate(int interval) {
    // Steps the date with Calendar.add, which handles month and year boundaries; from day 31, one
    // month forward lands on the last day of a shorter month, such as 30. With currentCheckedRadio
    // at -1 the date stays unchanged.
    final Calendar c = Calendar.getInstance();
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
   * Resets all five tabs to a transparent background, normal icon and gray text, then gives btn a
   * partly visible background (alpha 70 of 255), its pressed icon and white text.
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
    btn_map.getBackground().setAlpha(0);
    btn_map.setCompoundDrawablesWithIntrinsicBounds(null, drawable_map, null, null);
    btn_map.setTextColor(Color.GRAY);
    btn_map.invalidate();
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

  @Override
  public boolean onTouch(View v, MotionEvent event) {
    return !detector.onTouchEvent(event);
  }

  private void updateDateDisplay() {
    // Builds the date label for the selected period, compares it with today in the same pattern to
    // decide whether the next arrow is usable, repositions the pager, and then requests the graph.
    String formatString;
    StringBuffer sb = new StringBuffer();
    SimpleDateFormat dateFormat;
    boolean isCurrentDate = false;
    // match case because we need get current date
    switch (currentCheckedRadio) {
      case RADIO_DAY:
        // mMonth is 0-based, so month 0 formats as 01; the day is marked current when its string
        // equals today's string in the same pattern.
        formatString = formatDate(mYear, mMonth, mDay, "yyyy-MM-dd");
        dateFormat = new SimpleDateFormat("yyyy-MM-dd");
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
        // The year label is the raw year number; formatString serves only the comparison with
        // today.
        sb.append(mYear);
        formatString = formatDate(mYear, mMonth, mDay, "yyyy");
        dateFormat = new SimpleDateFormat("yyyy");
        if (dateFormat.format(new Date()).equals(formatString)) {
          isCurrentDate = true;
        }
        break;
      // For the total view (-1) the label stays empty and isCurrentDate stays false.
      default:
        break;
    }

    tv_date.setText(sb);
    // if isCurrentDate arrow next is can not click
    if (isCurrentDate) {
      iv_next.setEnabled(false);
      // ImageView.setAlpha takes 0 to 255, so 100 dims the disabled arrow and 255 restores it.
      iv_next.setAlpha(100);
      // The current period always sits on the last page, so there is no page to swipe forward to.
      if (currentPage != 9) {
          currentPage = 9;
          graphPager.setCurrentScreen(currentPage, false);
          currentWebView = (WebView)graphPager.getChildAt(currentPage);
      }
    } else {
      iv_next.setEnabled(true);
      iv_next.setAlpha(255);
      // Leaving the current period moves from page 9 to page 5, so swipes in both directions reach
      // a page.
      if (currentPage == 9) {
          currentPage = 5;
          graphPager.setCurrentScreen(currentPage, false);
          currentWebView = (WebView)graphPager.getChildAt(currentPage);
      }
    }

    // Page 0 has nothing to its left; jumping to page 5 lets the user keep swiping back.
    if (currentPage == 0) {
        currentPage = 5;
        graphPager.setCurrentScreen(currentPage, false);
        currentWebView = (WebView)graphPager.getChildAt(currentPage);
    }
    // The graph is always requested for currentWebView as finally positioned above.
    getGraph();
  }

  @Override
  protected Dialog onCreateDialog(int id, Bundle args) {
    // Built with the current date; Android keeps the dialog after the first showDialog, so later
    // openings rely on onPrepareDialog.
    return new DatePickerDialog(this, mDateSetListener, mYear, mMonth, mDay);
  }

  @Override
  protected void onPrepareDialog(int id, Dialog dialog, Bundle args) {
    // Refreshes the kept picker to the date as it has changed since the dialog was created.
    switch (id) {
      case DATE_DIALOG_ID:
        ((DatePickerDialog) dialog).updateDate(mYear, mMonth, mDay);
        break;
    }
  }

  /**
   * data picker dialog listener.
   */
  private DatePickerDialog.OnDateSetListener mDateSetListener =
      new DatePickerDialog.OnDateSetListener() {
        public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
          // Picker months are 0-based like Calendar, so they are stored unchanged.
          mYear = year;
          mMonth = monthOfYear;
          mDay = dayOfMonth;
          updateDateDisplay();
        }
      };

  @Override
  public void onCheckedChanged(RadioGroup group, int checkId) {
    // Shows the date row again if the total view hid it.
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
      // The total case has no break: it falls into default, which sets currentCheckedRadio to -1
      // and hides the date row, while type 4 and totalViewMap stay in effect.
      case R.id.radio_total:
        type = 4;
        currentCurveViewMap = totalViewMap;
      default:
        currentCheckedRadio = -1;
        mDateLayout.setVisibility(View.INVISIBLE);
        break;
    }
    // Reloads the graph for the new period at the same stored date.
    updateDateDisplay();
  }

  /*
   * (non-Javadoc)
   *
   * @see
   * android.widget.AbsListView.OnScrollListener#onScroll(android.widget.
   * AbsListView, int, int, int)
   */
  @Override
  public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount,
      int totalItemCount) {
    // Fires when the last row, loading footer included, is visible and no load is running; it
    // requests page, which a successful load then advances.
    if (firstVisibleItem + visibleItemCount == totalItemCount && isErrorLoading == false) {
		new ErrorAsyncTask().execute(page);
    }
  }

  /*
   * (non-Javadoc)
   *
   * @see
   * android.widget.AbsListView.OnScrollListener#onScrollStateChanged(android
   * .widget.AbsListView, int)
   */
  @Override
  public void onScrollStateChanged(AbsListView view, int scrollState) {
	  
  }

  //---------------------------
  private HorizontalPager graphPager;

  private final HorizontalPager.OnScreenSwitchListener onScreenSwitchListener = new HorizontalPager.OnScreenSwitchListener() {

    @Override
    public void onScreenSwitched(int screen) {
      // A move to a lower page steps the date back one unit and a higher page steps it forward;
      // the same page does nothing. The page index is updated before updateDateDisplay, which may
      // move it again.
      if (screen < currentPage) {
        currentWebView = (WebView) graphPager.getChildAt(screen);
        currentPage = screen;
        getPreorNextDate(-1);
        updateDateDisplay();
      }
      else if (screen > currentPage) {
    	currentWebView = (WebView) graphPager.getChildAt(screen);
        currentPage = screen;
        getPreorNextDate(1);
        updateDateDisplay();
      }
    }
  };

  /**
   * A fling whose start lies more than 100 pixels right of its end steps the date forward, one
   * more than 100 pixels left steps it back, and smaller moves return false.
   */
  class MyGestureListener extends GestureDetector.SimpleOnGestureListener {
    // 返回滑动是否有效
    @Override
    public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
      boolean validMove = true;
      if (e1.getX() - e2.getX() > FLING_MIN_DISTANCE) {
        getPreorNextDate(1);
        updateDateDisplay();
      } else if (e1.getX() - e2.getX() < -FLING_MIN_DISTANCE) {
        getPreorNextDate(-1);
        updateDateDisplay();
      } else {
        validMove = false;
      }
      return validMove;
    }
  }

  @Override
  public boolean dispatchTouchEvent(MotionEvent ev) {
    return super.dispatchTouchEvent(ev);
  }


  //------------------- map init --------------------------------
  /**
   * init maps .
   * @param name station name.
   * @param longitude .
   * @param latitude .
   */
  private void initMap(String name, String longitude, String latitude) {
    // Setup runs once, but each call still adds a new overlay, so every station passed in gets its
    // own marker.
    if (!isMapInit) {
      Log.d("MainActivity", "---- isMapInit = false ----");
      mMapView.setBuiltInZoomControls(true);
      mMapView.displayZoomControls(true);
      initPopView(); // init map poup view (show plant info)
      isMapInit = true;
    }
    MapController mapController = mMapView.getController();
    Drawable drawable = this.getResources().getDrawable(R.drawable.location_place);
    // create overlay
    CustomizedOverlay mapOverlay = new CustomizedOverlay(drawable, this, mMapView, popView, mapController);
    List<Overlay> mapOverlays = mMapView.getOverlays();
    // config latituate and longitude
    double lon = Double.parseDouble(longitude);
    // Non-numeric coordinate strings throw NumberFormatException here.
    double lat = Double.parseDouble(latitude);
    // Degrees become the integer microdegrees GeoPoint takes, e.g. latitude 52.5 becomes 52500000.
    cityLocPoint = new GeoPoint((int) (lat * 1e6), (int) (lon * 1e6));
    OverlayItem overlay_item_1 = new OverlayItem(cityLocPoint, name, null);
    mapOverlay.addOverlay(overlay_item_1);
    mapOverlays.add(mapOverlay);
    // Zoom and centring happen on every call, so with several stations the map ends centred on the
    // last one.
    mapController.setZoom(16);
    // move point to centre
    mapController.animateTo(cityLocPoint);
  }

  /**
   * format date print style.
   */
  private String formatDate(int year, int month, int day, String string) {
    // The Date constructor takes years since 1900 and a 0-based month, so Calendar values pass
    // straight in; the device's default time zone applies.
    SimpleDateFormat sdf = new SimpleDateFormat(string);
    Date date = new Date(year - 1900, month, day);
    return sdf.format(date);
  }

  /**
   * read an asset file as UTF-8 text.
   */
  public String getFromAssets(String fileName) {
    // Returns an empty string if opening or reading the asset throws; the file is read in a single
    // call sized by available().
    String result = "";
    try {
      InputStream in = getResources().getAssets().open(fileName);
      // 获取文件长度
      int length = in.available();
      byte[] buffer = new byte[length];
      in.read(buffer);
      in.close();
      // 将buffer 按照UTF-8编码输出
      result = EncodingUtils.getString(buffer, "UTF-8");
    } catch (Exception e) {
      e.printStackTrace();
    }
    return result;
  }

  private WebView createWebView() {
    // Each page is a WebView with a centred small spinner overlay at child index 0; GraphAsyncTask
    // shows it before a request and onPageFinished hides it once a page has loaded.
    WebView webView = new WebView(this);
    LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.FILL_PARENT);
    LinearLayout.LayoutParams lp1 = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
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
    // JavaScript is enabled so the chart script in chart.html can run.
    webView.getSettings().setJavaScriptEnabled(true);
    webView.setWebViewClient(new WebViewClient() {
      @Override
      public void onPageStarted(WebView view, String url, Bitmap favicon) {
        super.onPageStarted(view, url, favicon);
      }

      public void onPageFinished(WebView view, String url) {
        super.onPageFinished(view, url);
        linear.setVisibility(View.GONE);
      }
    });

    // An empty document is loaded with the asset base URL, so each page stays blank until
    // initGraph loads a chart into it.
    for (int i = 0; i < 2; i++) {
        webView.loadDataWithBaseURL(HTML_PATH, "", "text/html", "utf-8", null);
    }
    return webView;
}

  private void getGraph() {
    // The holder captures currentWebView now, so the result draws into the page that was current
    // when the request was made.
    GraphHolder graphHolder = new GraphHolder();
    graphHolder.webView = currentWebView;
    // cancel(true) keeps the old task from reaching onPostExecute, so a slower earlier request
    // cannot overwrite a newer graph.
    if (graphTask != null) {
        graphTask.cancel(true);
        graphTask = null;
    }
    graphTask = new GraphAsyncTask();
    graphTask.execute(graphHolder);
  }

  private void initGraph(Graphs graphs, WebView webView) {
    // A null graphs or graphList gives size 0 and an empty series, but graphs itself must be
    // non-null because datepower is read below.
    int size = 0;
    if (graphs != null && graphs.graphList != null) {
      size = graphs.graphList.size();
    }
    String myHtml = getFromAssets(HTML_FILE_NAME);
    StringBuffer tmpStringBuffer = new StringBuffer();
    StringBuffer tmpLabelStringBuffer = new StringBuffer();
    int m = 0;
    // total_x is the step between labelled points so that about TOTAL_COLUMN labels appear. For 24
    // points total_x is 4 and left_index 0, labelling 0, 4, 8, 12, 16, 20 and the last point 23;
    // for 25 points total_x is 5 and left_index 1, labelling 0, 5, 10, 15 and 20.
    int total_x = (int) Math.ceil(size * 1.0 / TOTAL_COLUMN);// MAX column
    int left_index = size % TOTAL_COLUMN;
    total_x = total_x >= size ? size : total_x;
    String datetime = null;
    int i;
    for (i = 0; i < size; i++) {
      Graph graph = graphs.graphList.get(i);
      double dPower = Double.parseDouble(graph.power);
      // Day values are divided by 1000 and rounded to two decimals with US symbols, e.g. 1534
      // becomes 1.53; the rewritten string goes into the data array.
      if (type == 1) {
		DecimalFormat df = new DecimalFormat("##0.00", new DecimalFormatSymbols(Locale.US));
		graph.power = df.format(dPower / 1000f);
      }
      if (i == size - 1) {
        // Points are written as [index,value] pairs separated by commas, with no comma after the
        // last one.
        tmpStringBuffer.append("[" + i + "," + graph.power + "]");
      } else {
        tmpStringBuffer.append("[" + i + "," + graph.power + "],");
      }
      if (type == 1) {
          if (i == m || (left_index == 0 && i == size - 1)) {
              m += total_x;
              // Day labels come from ZenlebexUtil.formatDate with pattern HH:mm and the parsed
              // timeZone offset.
              datetime = ZenlebexUtil.formatDate(graph.datetime, "HH:mm", Integer.parseInt(timeZone));
              tmpLabelStringBuffer.append("[" + i + ",\"" + datetime + "\"],");
          }
      } else if (type == 2) {
    	  if (i == m || (left_index == 0 && i == size - 1)) {
              m += total_x;
              // Month labels are day numbers counted from 1 by position, not read from the point's
              // datetime.
              tmpLabelStringBuffer.append("[" + i + ",\"" + (i + 1) + "\"]" + ",");
          }
      } else if (type == 3) {
          // Year and total views label every point, with the month number or the year
          // respectively.
          datetime = ZenlebexUtil.formatDate(graph.datetime, "M", Integer.parseInt(timeZone));
          tmpLabelStringBuffer.append("[" + i + ",\"" + datetime + "\"],");
      } else if (type == 4) {
          datetime = ZenlebexUtil.formatDate(graph.datetime, "yyyy", Integer.parseInt(timeZone));
          tmpLabelStringBuffer.append("[" + i + ",\"" + datetime + "\"],");
      }
    }

    // The summary shows 'no data' in red when the two-decimal total is exactly 0.00, the form
    // GraphAsyncTask normalises it to.
    if (graphs.datepower.equals("0.00")) {
        tv_datePower.setText("no data");
        tv_datePower.setTextColor(Color.RED);
    } else {
        tv_datePower.setTextColor(Color.BLACK);
        tv_datePower.setText("Σ:" + graphs.datepower + "kWh");
    }

    // Series shorter than TOTAL_COLUMN are padded with empty [index,] slots up to six entries: for
    // 3 points the data reads [0,v0],[1,v1],[2,v2] followed by ,[3,],[4,],[5,], and with 0 points
    // it begins with the comma.
    if (size < TOTAL_COLUMN) {
      for (i = 0; i < TOTAL_COLUMN - size; i++) {
        if (i == 0) {
          tmpStringBuffer.append(",[" + (size + i) + ",],");
        } else {
          tmpStringBuffer.append("[" + (size + i) + ",],");
        }

      }
    }
    Log.d("MainActivity", "height: " + webView.getHeight() + "px");
    // Placeholders in chart.html are replaced with replaceAll; the plot size is the WebView's
    // current size less 20 px of width and 10 px of height.
    myHtml = myHtml.replaceAll("##label##", tmpLabelStringBuffer.toString());
    myHtml = myHtml.replaceAll("##divwidth##", (webView.getWidth() - 20) + "px");
    myHtml = myHtml.replaceAll("##divheight##", (webView.getHeight() - 10) + "px");//减去padding
    myHtml = myHtml.replaceAll("##data##", tmpStringBuffer.toString());
    // The day view draws a line in kW; other periods draw bars in kWh.
    if (type == 1) {
      myHtml = myHtml.replaceAll("##showbar##", "false");
      myHtml = myHtml.replaceAll("##showline##", "true");
      myHtml = myHtml.replaceAll("##unit##", "kW");
    } else {
      myHtml = myHtml.replaceAll("##showbar##", "true");
      myHtml = myHtml.replaceAll("##showline##", "false");
      myHtml = myHtml.replaceAll("##unit##", "kWh");
    }
    webView.loadDataWithBaseURL(HTML_PATH, myHtml, "text/html", "utf-8", null);
  }
  /**
   * set plant info.
   *
   */
  private class HomeAsyncTask extends AsyncTask<Void, Void, Object> {
    @Override
    protected void onPreExecute() {
      // Only non-automatic loads show the waiting dialog; onPostExecute hides it in every case.
      if (!isAuto) {
        ZenlebexUtil.showWaitingDialog(MainActivity.this, "");
      }
    }

    @Override
    protected Object doInBackground(Void... params) {
      // Runs off the UI thread; onPostExecute acts only on a Data or Error result and otherwise
      // just hides the dialog.
      return ZenlebexUtil.getPlantData(MainActivity.this, username, stationID, token);
    }

    @Override
    protected void onPostExecute(Object result) {
      if (result instanceof Data) {
        Data plantData = (Data) result;
        tv_home_name.setText(name);
        tv_home_unit.setText(unit);
        tv_home_unit1.setText(unit);
        int pos = 0;
        int i;
        // Income is shown one character per slot from the right: for 1234, slots 0 to 3 show 4, 3,
        // 2, 1 and slots 4 to 6 keep their previous text. Strings longer than seven characters
        // lose their leading characters.
        char[] chars = plantData.income.todayIncome.toCharArray();
        int length = chars.length > todaysIncome.length ? todaysIncome.length : chars.length;
        for (i = chars.length - 1; i >= chars.length - length; i--) {
          todaysIncome[pos].setText(chars[i] + "");
          pos++;
        }

        pos = 0;
        chars = plantData.income.totalIncome.toCharArray();
        // Capped at seven as well, since both arrays hold seven views.
        length = chars.length > todaysIncome.length ? todaysIncome.length : chars.length;
        for (i = chars.length - 1; i >= chars.length - length; i--) {
          totalIncome[pos].setText(chars[i] + "");
          pos++;
        }

        tv_home_etoday.setText(getResources().getString(R.string.e_today) + ": "
            + plantData.income.etoday + "kWh");
        tv_home_etotal.setText(getResources().getString(R.string.e_total) + ": "
            + plantData.income.etotal + "kWh");
        // actualPower is divided by 1000 and shown with three decimals and a '.' separator in
        // every locale.
        double powerDoubleValue =
            Double.parseDouble(plantData.income.actualPower) / 1000;
        DecimalFormat df = new DecimalFormat("##0.000", 
        		new DecimalFormatSymbols(Locale.US));
        
        tv_home_power.setText(df.format(powerDoubleValue));///实时发电量
        double capacity = Double.parseDouble(plantData.detail.capacity);
        // The gauge index is the power-to-capacity ratio scaled to 17 and rounded up, then clamped
        // to 0..17: power 2.5 with capacity 5 gives ceil(8.5) = 9. A capacity of 0 gives infinity,
        // clamped to 17, or NaN, which casts to 0.
        int powerIntValue = (int) Math.ceil((powerDoubleValue / capacity) * 17);
        // keep the index inside the circle images
        if (powerIntValue > circleArray.length - 1) {
          powerIntValue = circleArray.length - 1;
        } else if (powerIntValue < 0) {
          powerIntValue = 0;
        }
        iv_home_power.setImageResource(circleArray[powerIntValue]);

        // Saving figures are parsed and rewritten in the same three-decimal US format before the
        // adapter receives them.
        double today_reduced_co2 = Double.parseDouble(plantData.saving.today_reducedCo2);
        plantData.saving.today_reducedCo2 = df.format(today_reduced_co2);
        double total_reduced_co2 = Double.parseDouble(plantData.saving.total_reducedCo2);
        plantData.saving.total_reducedCo2 = df.format(total_reduced_co2);
        double today_savedTrees = Double.parseDouble(plantData.saving.today_savedTrees);
        plantData.saving.today_savedTrees = df.format(today_savedTrees);
        double total_savedTrees = Double.parseDouble(plantData.saving.total_savedTrees);
        plantData.saving.total_savedTrees = df.format(total_savedTrees);



        // Hands the parsed sections and the Intent extras to the home list adapter's public
        // fields.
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
      } else if (result instanceof Error) {
        // Errors are reported through the shared ShowDialogHandler.
        ZenlebexUtil.showError(handler,
                MainActivity.this, ((Error) result).errorMessage);
      }
      ZenlebexUtil.hideWaitingDialog();
    }
  }

  /**
   * logout function.
   *
   */
  private class LogoutAyncTask extends AsyncTask<Void, Void, Object> {
    @Override
    protected Object doInBackground(Void... params) {
      // The result is ignored; the login screen was already started before this task runs.
      return ZenlebexUtil.doLogout(MainActivity.this, username, token);
    }
  }

  /**
   * get plant location.
   *
   */
  private class MapAsyncTask extends AsyncTask<Void, Void, Object> {

    @Override
    protected Object doInBackground(Void... params) {
      // Requests the station location list for this plant in the background.
      return ZenlebexUtil.getPlantLocation(MainActivity.this, username, stationID, token);
    }

    @Override
    protected void onPreExecute() {
    }

    @SuppressWarnings("unchecked")
    @Override
    protected void onPostExecute(Object result) {
      // Each Station in the list goes through initMap, adding one marker per station.
      if (result instanceof List) {
        List<Station> stations = (List<Station>) result;
        for (int i = 0; i < stations.size(); i++) {
          Station station = stations.get(i);
          initMap(station.name, station.longitude, station.latitude);
        }
      } else if (result instanceof Error) {
        ZenlebexUtil.showError(handler, MainActivity.this, ((Error) result).errorMessage);
      }
    }
  }

  /**
   * get plant error code.
   *
   */
  private class ErrorAsyncTask extends AsyncTask<Integer, Void, Object> {
    @Override
    protected Object doInBackground(Integer... arg) {
      // Requests page arg[0] with 20 entries per page.
      return ZenlebexUtil.getPlantError(MainActivity.this, username, stationID, token, arg[0], 20);
    }

    @Override
    protected void onPostExecute(Object result) {
      // A PlantErrors with status 'false' becomes an Error carrying its message, so it takes the
      // failure path below.
      if (result instanceof PlantErrors && "false".equals(((PlantErrors) result).status)) {
        Error error = new Error();
        error.errorMessage = ((PlantErrors) result).errorMsg;
        result = error;
      }
  	  // On success the page goes to the adapter, page advances, and isErrorLoading is cleared so
  	  // the next end-of-list scroll can load more.
  	  if (result instanceof PlantErrors) {
  		PlantErrors errors = (PlantErrors) result;
    	  errorListAdapter.initData(errors);
    	  errorListAdapter.timeZone = timeZone;
          errorListAdapter.notifyDataSetChanged();
          page += 1;
          Log.d("MainActivity", "--- page: " + page);
          isErrorLoading = false;
  	  } else if (result instanceof Error) {
  		// On failure the loading footer is removed and a centred message, added to the list's
  		// parent, becomes the list's empty view; isErrorLoading stays true, so onScroll requests
  		// nothing further.
  		mErrorListView.removeFooterView(mListLoadingLayout);
  		Log.d("MainActivity", "-- result instanceof Error --");
  		ZenlebexUtil.showError(handler, MainActivity.this, ((Error) result).errorMessage);
  		TextView t = new TextView(MainActivity.this);
  		t.setText(((Error) result).errorMessage);
  		t.setGravity(Gravity.CENTER);
  		ViewGroup viewGroup = (ViewGroup) mErrorListView.getParent();
  		viewGroup.addView(t, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT,
  				ViewGroup.LayoutParams.FILL_PARENT));
  		mErrorListView.setEmptyView(t);
  	  }
	}

	@Override
	protected void onPreExecute() {
		super.onPreExecute();
		// Set on the UI thread before the request starts, so onScroll callbacks that arrive
		// meanwhile do not start duplicates.
		isErrorLoading = true;
	}
  }

  /**
   * get graph value.
   *
   */
  private class GraphAsyncTask extends AsyncTask<Object, Void, Object> {
    private GraphHolder mGraphHolder;


    @Override
    protected void onPreExecute() {
      super.onPreExecute();
      // Shows the spinner overlay of the page that is current when the task starts.
      currentWebView.getChildAt(0).setVisibility(View.VISIBLE);
    }

    @Override
    protected Object doInBackground(Object... params) {
      mGraphHolder = (GraphHolder) params[0];
      // Reads mYear, mMonth, mDay and type when the background work runs; the date is sent as
      // yyyy-MM-dd for every period.
      return ZenlebexUtil.getPlantGraph(MainActivity.this, username, stationID, token,
          formatDate(mYear, mMonth, mDay, "yyyy-MM-dd"), type);
    }

    @Override
    protected void onPostExecute(Object result) {
      if (result instanceof Graphs) {
        Graphs graphs = (Graphs) result;
        // A missing total counts as zero; the total is then rounded to two decimals with a '.'
        // separator, e.g. 7.5 becomes 7.50, which initGraph compares with 0.00.
        if (graphs.datepower == null) {
            graphs.datepower = "0.00";
        }
        float f = Float.parseFloat(graphs.datepower);
        String datePower = String.format(Locale.US, "%.2f", f);// 用于四舍五入保留两位
        graphs.datepower = datePower;
        mGraphHolder.datePower = graphs.datepower;
        initGraph(graphs, mGraphHolder.webView);

      } else if (result instanceof Error) {
    	// On error the spinner is hidden and an empty chart is drawn whose 0.00 total shows 'no
    	// data'.
    	currentWebView.getChildAt(0).setVisibility(View.GONE);
        Graphs graphs = new Graphs();
        graphs.datepower = "0.00";
        initGraph(graphs, mGraphHolder.webView);
      }
      // Cleared so that getGraph does not cancel a finished task.
      graphTask = null;
    }
  }
}
