/*
 * Client-side helpers for the portal and the screens. Each portal call builds a GET query from
 * name/value pairs and reads the whole answer from under Config.SERVER_URL. It turns the JSON into
 * a bean or list by reflection, or into an Error on any failure or an errorMessage field, so
 * callers receive an Object and must test its type. The plant list call also downloads each
 * plant's picture into the app's private files, where loadImageFromLocal finds it by the same
 * name. The other helpers manage one shared progress dialog, post error dialogs through a handler,
 * and convert times, addresses and list heights.
 */
package com.zenlebex.omniksolar.util;

import android.app.ProgressDialog;
import android.content.Context;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Message;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListAdapter;
import android.widget.ListView;

import com.zenlebex.omniksolar.bean.Data;
import com.zenlebex.omniksolar.bean.Error;
import com.zenlebex.omniksolar.bean.Graphs;
import com.zenlebex.omniksolar.bean.Login;
import com.zenlebex.omniksolar.bean.PlantErrors;
import com.zenlebex.omniksolar.bean.Station;
import com.zenlebex.omniksolar.config.Config;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.lang.reflect.ParameterizedType;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.TimeZone;

public class ZenlebexUtil {

	/**
	 * The single progress dialog these static methods track; null once hidden.
	 */
	private static ProgressDialog waitingDialog;

	public static void showWaitingDialog(Context context, String message) {
		// Closing any earlier dialog first keeps at most one on screen, so the field never loses
		// track of a dialog that is still showing.
		hideWaitingDialog();
		// Indeterminate and cancelable, so the back key can close it; the field still holds it
		// until hideWaitingDialog runs.
		waitingDialog = ProgressDialog.show(context, null, message, true, true);
	}

	public static void hideWaitingDialog() {
		if (waitingDialog != null && waitingDialog.isShowing()) {
			waitingDialog.dismiss();
		}
		waitingDialog = null;
	}

	/** Hands the message on to the handler, which shows it in a dialog. */
	public static void showError(ShowDialogHandler handler, Context context, String message) {
		// The context goes in msg.obj and the text in the Bundle, the two places ShowDialogHandler
		// reads; sending through the handler lets a background thread raise the dialog on the
		// handler's own thread.
		Message msg = handler.obtainMessage(0, context);
		Bundle data = new Bundle();
		data.putString("message", message);
		msg.setData(data);
		handler.sendMessage(msg);
	}

	/** A portal time (UTC "yyyy-MM-dd HH:mm:ss") shown in the plant's zone. */
	public static String formatDate(String text, String pattern, int timezone) {
		SimpleDateFormat in = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		in.setTimeZone(TimeZone.getTimeZone("UTC"));
		SimpleDateFormat out = new SimpleDateFormat(pattern);
		// %+d always writes a sign, so timezone 8 gives GMT+8 and -5 gives GMT-5; 23:30:00 UTC
		// formatted as HH:mm with timezone 8 gives 07:30. Text that does not parse comes back
		// unchanged.
		out.setTimeZone(TimeZone.getTimeZone(String.format("GMT%+d", timezone)));
		try {
			return out.format(in.parse(text));
		} catch (ParseException e) {
			return text;
		}
	}

	/** WifiInfo's address, low byte first. */
	public static String intToIp(int i) {
		// Shifting and masking each byte reads the int from its lowest byte up, so 0x04030201
		// becomes 1.2.3.4.
		return (i & 0xFF) + "." + ((i >> 8) & 0xFF) + "." + ((i >> 16) & 0xFF) + "."
				+ ((i >> 24) & 0xFF);
	}

	/** Makes a list inside a scrolling page as tall as all its rows. */
	public static void setListViewHeightBasedOnChildren(ListView listView) {
		ListAdapter adapter = listView.getAdapter();
		if (adapter == null) {
			return;
		}
		int totalHeight = 0;
		for (int i = 0; i < adapter.getCount(); i++) {
			View item = adapter.getView(i, null, listView);
			// measure(0, 0) passes UNSPECIFIED for both sides, so each row reports its natural
			// height.
			item.measure(0, 0);
			totalHeight += item.getMeasuredHeight();
		}
		ViewGroup.LayoutParams params = listView.getLayoutParams();
		// Dividers sit only between rows: three rows of 40 px with a 2 px divider give 3 * 40 + 2
		// * 2 = 124, and an empty adapter gives 0.
		params.height = totalHeight + listView.getDividerHeight() * Math.max(adapter.getCount() - 1, 0);
		listView.setLayoutParams(params);
	}

	/** The plant's picture as the plant list kept it; null if there is none. */
	public static Drawable loadImageFromLocal(Context context, String pic) {
		// savePicture stored the picture under its own name, so the same name finds it here; a
		// null name or a missing file gives null.
		File file = pic == null ? null : context.getFileStreamPath(pic);
		return file == null || !file.exists() ? null : Drawable.createFromPath(file.getPath());
	}

	public static Object doLogin(Context context, String username, String password) {
		Object result = request("login", "username", username, "password", password);
		// Each portal call returns either the bean built from the answer or the Error from
		// request. An answer that does not fit the bean instead throws IllegalArgumentException
		// from toBean.
		return result instanceof JSONObject ? toBean((JSONObject) result, Login.class) : result;
	}

	public static Object doLogout(Context context, String username, String token) {
		return request("logout", "username", username, "token", token);
	}

	/** The plants, each plant's picture kept in the app's files. */
	public static Object getPlantList(Context context, String username, String token) {
		Object result = request("plants", "username", username, "token", token);
		if (!(result instanceof JSONObject)) {
			return result;
		}
		List<Station> stations = toList(((JSONObject) result).optJSONArray("stations"), Station.class);
		for (Station station : stations) {
			// Empty or absent names are skipped. A picture that fails to download is only logged,
			// and the stations are still returned.
			if (station.pic != null && !"".equals(station.pic)) {
				savePicture(context, station.pic);
			}
		}
		return stations;
	}

	public static Object getPlantData(Context context, String username, String stationID, String token) {
		Object result = request("data", "username", username, "token", token, "stationID", stationID);
		return result instanceof JSONObject ? toBean((JSONObject) result, Data.class) : result;
	}

	public static Object getPlantLocation(Context context, String username, String stationID, String token) {
		Object result = request("location", "username", username, "token", token, "stationID", stationID);
		return result instanceof JSONObject
				? toList(((JSONObject) result).optJSONArray("stations"), Station.class) : result;
	}

	public static Object getPlantError(Context context, String username, String stationID, String token,
			int page, int size) {
		Object result = request("errors", "username", username, "token", token, "stationID", stationID,
				"page", page + "", "size", size + "");
		return result instanceof JSONObject ? toBean((JSONObject) result, PlantErrors.class) : result;
	}

	public static Object getPlantGraph(Context context, String username, String stationID, String token,
			String date, int type) {
		Object result = request("graph", "username", username, "token", token, "stationID", stationID,
				"date", date, "type", type + "");
		return result instanceof JSONObject ? toBean((JSONObject) result, Graphs.class) : result;
	}

	private static byte[] get(String path) throws Exception {
		HttpURLConnection conn = (HttpURLConnection) new URL(Config.SERVER_URL + path).openConnection();
		// Connecting waits up to 10 s and each read up to 20 s; a timeout throws, and request
		// turns that into an Error.
		conn.setConnectTimeout(10000);
		conn.setReadTimeout(20000);
		try {
			InputStream in = conn.getInputStream();
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			byte[] buffer = new byte[4096];
			int n;
			while ((n = in.read(buffer)) > 0) {
				out.write(buffer, 0, n);
			}
			in.close();
			return out.toByteArray();
		} finally {
			conn.disconnect();
		}
	}

	/** GET call?name=value&...; the JSON answer, or an Error. */
	private static Object request(String call, String... params) {
		Error error = new Error();
		try {
			StringBuffer query = new StringBuffer(call).append('?');
			// Params come in name, value pairs, and only the values are URL-encoded;
			// request("logout", "username", "a b", "token", "t1") builds
			// logout?username=a+b&token=t1.
			for (int i = 0; i < params.length; i += 2) {
				query.append(i == 0 ? "" : "&").append(params[i]).append('=')
						.append(URLEncoder.encode(params[i + 1], "UTF-8"));
			}
			JSONObject json = new JSONObject(new String(get(query.toString()), "UTF-8"));
			// Any JSON object without an errorMessage key counts as success; with one, the
			// portal's message becomes the Error's.
			if (!json.has("errorMessage")) {
				return json;
			}
			error.errorMessage = json.getString("errorMessage");
		} catch (Exception e) {
			// Connection, HTTP status and JSON parse failures all end here, with the exception's
			// message kept after the prefix.
			error.errorMessage = "Network error: " + e.getMessage();
		}
		return error;
	}

	private static void savePicture(Context context, String pic) {
		try {
			byte[] bytes = get("pictures/" + URLEncoder.encode(pic, "UTF-8"));
			// MODE_PRIVATE replaces any earlier file of that name, so each list load refreshes the
			// stored picture.
			FileOutputStream out = context.openFileOutput(pic, Context.MODE_PRIVATE);
			try {
				out.write(bytes);
			} finally {
				out.close();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/** Fills the bean's public fields from the JSON values of the same names. */
	private static <T> T toBean(JSONObject json, Class<T> cls) {
		try {
			T bean = cls.newInstance();
			// Only public fields are filled, inherited ones included; newInstance needs the bean
			// class to have an accessible no-argument constructor.
			for (Field field : cls.getFields()) {
				Class<?> type = field.getType();
				// A list field takes its element type from the generic signature. It is filled
				// even when the key is missing, and then holds an empty list.
				if (type == List.class) {
					Class<?> item = (Class<?>) ((ParameterizedType) field.getGenericType())
							.getActualTypeArguments()[0];
					field.set(bean, toList(json.optJSONArray(field.getName()), item));
				} else if (!json.has(field.getName()) || json.isNull(field.getName())) {
					continue;
				} else if (type == String.class) {
					field.set(bean, json.getString(field.getName()));
				} else if (type == int.class) {
					field.setInt(bean, json.getInt(field.getName()));
				} else {
					// Any other field type is read as a nested JSON object and filled the same
					// way; a value that is not an object fails the whole conversion.
					field.set(bean, toBean(json.getJSONObject(field.getName()), type));
				}
			}
			return bean;
		} catch (Exception e) {
			// Reflection and JSON failures become an unchecked exception, so callers see a
			// malformed answer as an exception rather than as an Error.
			throw new IllegalArgumentException(e);
		}
	}

	private static <T> List<T> toList(JSONArray array, Class<T> cls) {
		List<T> list = new ArrayList<T>();
		// A null array, which optJSONArray gives for a missing key, yields an empty list.
		for (int i = 0; array != null && i < array.length(); i++) {
			list.add(toBean(array.optJSONObject(i), cls));
		}
		return list;
	}
}
