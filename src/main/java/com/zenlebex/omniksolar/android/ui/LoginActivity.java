/*
 * Shows a login form whose username and password fields are prefilled from this activity's private
 * preferences when a user was remembered. On login the form is checked, and the password is hashed
 * unless it already equals the stored hash. A background task then runs the login and shows a
 * waiting dialog while it does. On success the task stores the returned token and opens the plant
 * list with the username and token. On an error it shows the message through a shared dialog
 * handler. The title bar's right button opens the kit list without logging in.
 */
package com.zenlebex.omniksolar.android.ui;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.CompoundButton.OnCheckedChangeListener;
import android.widget.EditText;
import android.widget.TextView;

import com.zenlebex.omniksolar.bean.Login;
import com.zenlebex.omniksolar.util.MD5EncodeUtil;
import com.zenlebex.omniksolar.util.ZenlebexUtil;
import com.zenlebex.omniksolar.util.ShowDialogHandler;

public class LoginActivity extends BaseActivity implements OnClickListener,
		OnCheckedChangeListener {

	private EditText et_username;
	private EditText et_pswd;
	private CheckBox ckbox_remember;
	private Button btn_login;
	private Button btn_demo;
	private SharedPreferences loginInfoPrefs;
	private String username;
	private String pswd;

	private TextView tv_title;

	private static final String USERNAME = "username";
	private static final String PASSWORD = "password_md5";
	private static final String TOKEN = "token";

	/**
	 * Static, but replaced with a new instance on every init; the login task passes it to
	 * showError.
	 */
	private static ShowDialogHandler handler;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// A custom title must be requested before setContentView; the title layout can only be set
		// after the content is in place.
		requestWindowFeature(Window.FEATURE_CUSTOM_TITLE);
		setContentView(R.layout.login);
		getWindow().setFeatureInt(Window.FEATURE_CUSTOM_TITLE, R.layout.title);
		init();
	}

	private void init() {
		handler = new ShowDialogHandler();
		tv_title = (TextView)findViewById(R.id.tv_title);
		tv_title.setText(R.string.login);
		Button manualBtn = (Button)findViewById(R.id.btn_right);
		manualBtn.setBackgroundResource(R.drawable.button_mm);
		manualBtn.setVisibility(View.VISIBLE);
		manualBtn.setOnClickListener(this);
		manualBtn.setText(R.string.btn_module);
		et_username = (EditText) findViewById(R.id.et_username);
		et_pswd = (EditText) findViewById(R.id.et_password);
		ckbox_remember = (CheckBox) findViewById(R.id.ckbox_remember);
		btn_login = (Button) findViewById(R.id.btn_login);
		btn_demo = (Button) findViewById(R.id.btn_demo);
		ckbox_remember.setOnCheckedChangeListener(this);
		btn_login.setOnClickListener(this);
		btn_demo.setOnClickListener(this);

		// getPreferences gives a file private to this activity, so the keys below are kept apart
		// from the app's default preferences.
		loginInfoPrefs = getPreferences(Activity.MODE_PRIVATE);
		// earlier versions kept the clear-text password
		loginInfoPrefs.edit().remove("password").commit();

		username = loginInfoPrefs.getString(USERNAME, "");
		// An empty username means nothing was remembered. Otherwise the password field gets the
		// stored MD5 string, which onClick recognises so it is not hashed again.
		if (!username.equals("")) {
			pswd = loginInfoPrefs.getString(PASSWORD, "");
			et_username.setText(username);
			et_pswd.setText(pswd);
			ckbox_remember.setChecked(true);
		}
	}

	/**
	 * The parameters are the username and the already-hashed password. The result is a Login, an
	 * Error, or null.
	 */
	private class LoginAyncTask extends AsyncTask<String, Void, Object> {

		@Override
		protected void onPreExecute() {
			ZenlebexUtil.showWaitingDialog(LoginActivity.this, null);
		}

		@Override
		protected Object doInBackground(String... params) {
			return ZenlebexUtil.doLogin(LoginActivity.this, params[0], params[1]);
		}

		@Override
		protected void onPostExecute(Object result) {
			ZenlebexUtil.hideWaitingDialog();
			// A null result only closes the waiting dialog and shows no message.
			if (null != result) {
				if (result instanceof Login) {
					String token = ((Login) result).token;
					loginInfoPrefs.edit().putString(TOKEN, token).commit();
					// login successful, go to plant list
					Intent i = new Intent(LoginActivity.this,
							PlantListActivity.class);
					i.putExtra(USERNAME, ((Login) result).userName);
					i.putExtra(TOKEN, token);
					startActivity(i);
					finishCurrentActivity();
				} else if (result instanceof com.zenlebex.omniksolar.bean.Error) {
					ZenlebexUtil.showError(handler, LoginActivity.this,
							((com.zenlebex.omniksolar.bean.Error) result).errorMessage);
				}
			}
		}
	}

	@Override
	public void onClick(View v) {
		if (v.getId() == R.id.btn_login) {
			username = et_username.getText().toString().trim();
			pswd = et_pswd.getText().toString().trim();
			if (isNull(username)) {
				et_username.setError(getResources().getString(
						R.string.err_user_null));
			} else if (isNull(pswd)) {
				et_pswd.setError(getResources().getString(R.string.err_pswd_null));
			} else {
				// a remembered password is kept as its MD5, the form the portal takes
				if (!pswd.equals(loginInfoPrefs.getString(PASSWORD, ""))) {
					pswd = MD5EncodeUtil.MD5Encode(pswd.getBytes());
				}
				// The task is started before saving, and the saved password is the same hash that
				// was sent, whatever the login result.
				new LoginAyncTask().execute(username, pswd);

				// save to preference
				if (ckbox_remember.isChecked()) {
					loginInfoPrefs.edit().putString(USERNAME, username)
							.putString(PASSWORD, pswd).commit();
				} else {
					// Unchecking clears both values to empty, so the next init finds an empty
					// username and prefills nothing.
					loginInfoPrefs.edit().putString(USERNAME, "")
							.putString(PASSWORD, "").commit();
				}
			}
		} else if (v.getId() == R.id.btn_demo) {
			// The demo login skips field validation and leaves the remembered values untouched.
			new LoginAyncTask().execute("guest", MD5EncodeUtil.MD5Encode("123456".getBytes()));
		} 
		else if (v.getId() == R.id.btn_right) {
			// go to manual station activity
			Intent i = new Intent(this, KitListActivity.class);
			startActivity(i);
		}
	}

	/**
	 * Callers trim the input first, so a whitespace-only entry counts as empty here.
	 */
	private boolean isNull(String s) {
		return s == null || "".equals(s);
	}

	/**
	 * Nothing happens on toggle; the checkbox state is read only when login is pressed.
	 */
	@Override
	public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
	}
}
