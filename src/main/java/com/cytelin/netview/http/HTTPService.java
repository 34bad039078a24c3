/*
 * Bound Android service that sends JSON POST requests to a station logging web API and turns the
 * parsed replies into broadcasts. isParameterValid must run first: it loads the host, user, group
 * and hashed password from default shared preferences into static fields. The static request
 * builders and URL getters read those fields. Each get method starts a one-thread executor, queues
 * a single task that runs at once, and shuts the executor down so its thread ends after that task.
 * Parsers report through parserCallback, which turns each model or error text into a broadcast
 * intent, and unbinding stops the current executor.
 */
package com.cytelin.netview.http;

import android.app.Service;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Binder;
import android.os.IBinder;
import android.preference.PreferenceManager;

import com.cytelin.netview.R;
import com.cytelin.netview.model.BasicModel;
import com.cytelin.netview.model.StationInfo;
import com.cytelin.netview.util.PreferencesTask;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.net.HttpURLConnection;
import java.net.URL;
import java.security.NoSuchAlgorithmException;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import org.json.JSONException;
import org.json.JSONObject;

public class HTTPService extends Service {

	public static final String ACTION_HTTP_CONNECTED = "com.cytelin.netview.ACTION_GATT_CONNECTED";

	public static final String ACTION_HTTP_DISCONNECTED = "com.cytelin.netview.ACTION_GATT_DISCONNECTED";

	/**
	 * Receivers of this action find the parsed model under EXTRA_DATA.
	 */
	public static final String ACTION_DATA_AVAILABLE = "com.cytelin.netview.ACTION_DATA_AVAILABLE";

	public final static String EXTRA_DATA = "com.cytelin.netview.EXTRA_DATA";

	/**
	 * Used both as the action of error broadcasts and as the key of their message extra.
	 */
	public final static String ERROR_MESSAGE = "com.cytelin.netview.ERROR_MESSAGE";

	public static final String URL_PREFIX = "https://";

	public static final String URL_ROOT = "/mo/api/Netlog/";
	private static final String STATION_CURRENT_URL = "netlogRequest";
	public static final String STATION_HISTORY_URL = "netlogProtocolColumnRequest";
	public static final String STATION_LIST_URL = "netlogUserStationRequest";

	/**
	 * Static so the static request builders can read them; they stay null until isParameterValid
	 * has run.
	 */
	private static String URL;
	private static String USER;
	/**
	 * Holds the result of PreferencesTask.md5 on the stored password, not the raw preference text.
	 */
	private static String PWD;
	private static String GROUP;

	/**
	 * Replaced by each get method, so close only reaches the executor created most recently.
	 */
	private ScheduledThreadPoolExecutor mPollExecutor;

	@Override
	public IBinder onBind(Intent intent) {
		return mBinder;
	}

	@Override
	public boolean onUnbind(Intent intent) {
		// Interrupts the current request executor once clients unbind.
		close();
		return super.onUnbind(intent);
	}

	private void broadcastUpdate(final BasicModel model) {
		final Intent intent = new Intent(ACTION_DATA_AVAILABLE);
		intent.putExtra(EXTRA_DATA, model);
		sendBroadcast(intent);
	}

	private void broadcastUpdate(final String errMsg) {
		final Intent intent = new Intent(ERROR_MESSAGE);
		intent.putExtra(ERROR_MESSAGE, errMsg);
		sendBroadcast(intent);
	}

	/**
	 * Lets a client in the same process get the service instance from the binder returned by
	 * onBind.
	 */
	public class LocalBinder extends Binder {
		public HTTPService getService() {
			return HTTPService.this;
		}
	}

	private final IBinder mBinder = new LocalBinder();

	/**
	 * shutdownNow drops queued tasks and interrupts a running one; the field is then nulled so a
	 * second call returns early.
	 */
	private void close() {
		if (mPollExecutor == null) {
			return;
		}
		mPollExecutor.shutdownNow();
		mPollExecutor = null;
	}

	/**
	 * Returns false when host, user or password is missing, while the group may be null. The
	 * static fields take the new values even when false is returned; PWD changes only on success.
	 */
	public boolean isParameterValid() throws NoSuchAlgorithmException {
		final SharedPreferences settings = PreferenceManager
				.getDefaultSharedPreferences(this);
		URL = settings.getString(getString(R.string.key_url), null);
		USER = settings.getString(getString(R.string.key_usr), null);
		String pwd = settings.getString(getString(R.string.key_pwd), null);
		GROUP = settings.getString(getString(R.string.key_group), null);

		if (URL == null || USER == null || pwd == null) {
			return false;
		}
		PWD = PreferencesTask.md5(pwd);
		return true;
	}

	public void getHistory(final StationInfo stationInfo,
			final String columnName, final String from, final String to) {
		// A fresh single-thread executor per request. The zero-second delay runs the task at once,
		// and shutdown still lets that queued task finish before the thread ends.
		mPollExecutor = new ScheduledThreadPoolExecutor(1);
		mPollExecutor.schedule(new StationHistoryTask(getApplicationContext(),
				parserCallback, stationInfo, columnName, from, to), 0L,
				TimeUnit.SECONDS);
		mPollExecutor.shutdown();
	}

	public void getStationLatestData(StationInfo stationInfo) {
		// This task is an inner class, so it reports through the outer service's parserCallback
		// directly.
		mPollExecutor = new ScheduledThreadPoolExecutor(1);
		mPollExecutor.schedule(new StationCurrentValueTask(stationInfo), 0L,
				TimeUnit.SECONDS);
		mPollExecutor.shutdown();
	}

	public void getStationList() {
		// Same one-shot executor pattern as getHistory.
		mPollExecutor = new ScheduledThreadPoolExecutor(1);
		mPollExecutor.schedule(new StationListTask(this.getApplicationContext(),
				parserCallback), 0L, TimeUnit.SECONDS);
		mPollExecutor.shutdown();
	}

	/**
	 * Shared by all parsers created here. Each element becomes an ACTION_DATA_AVAILABLE broadcast
	 * and each error an ERROR_MESSAGE broadcast, in the order the parser reports them.
	 */
	private final ParserCallback parserCallback = new ParserCallback() {
		@Override
		public void onReceiveElement(final BasicModel model) {
			broadcastUpdate(model);
		}

		@Override
		public void onReceiveError(final String msg) {
			broadcastUpdate(msg);
		}
	};

	/**
	 * Task für die Ermittlung der aktuellen Sensordaten einer Station. <br>
	 * Die Daten werden über den {@link ParserCallback} weitergegeben.
	 */
	private class StationCurrentValueTask implements Runnable {
		private final StationInfo station;
		private JSONCurrentValue mCurrentValueJSON;

		public StationCurrentValueTask(StationInfo station) {
			this.station = station;
		}

		@Override
		public void run() {
			try {
				// The address depends on the static host, so this needs isParameterValid to have
				// run.
				final HttpURLConnection conn = (HttpURLConnection) new URL(
						getURL() + STATION_CURRENT_URL).openConnection();

				conn.setRequestMethod("POST");
				conn.setDoInput(true);
				conn.setDoOutput(true);
				conn.setUseCaches(false);
				conn.setRequestProperty("Content-Type",
						"application/json;charset=utf-8");
				conn.connect();

				final JSONObject json = createCurrentValue(station
						.getStationId());

				final OutputStreamWriter osw = new OutputStreamWriter(
						conn.getOutputStream());
				osw.write(json.toString());
				osw.flush();
				osw.close();

				// Any status but 200 is reported as text and the body is not read; for example, a
				// 500 reply broadcasts "HTTP ERROR CODE: 500".
				final int respCode = conn.getResponseCode();
				if (respCode != HttpURLConnection.HTTP_OK) {
					broadcastUpdate("HTTP ERROR CODE: " + respCode);
				} else {
					final StringBuilder sb = new StringBuilder();
					final BufferedReader br = new BufferedReader(
							new InputStreamReader(conn.getInputStream(),
									"utf-8"));
					String line = null;
					// readLine strips line breaks, so the body is joined without them; this only
					// removes whitespace between JSON tokens.
					while ((line = br.readLine()) != null) {
						sb.append(line);
					}
					br.close();

					mCurrentValueJSON = new JSONCurrentValue(parserCallback,
							station);
					final JSONObject jsonObject = new JSONObject(sb.toString());
					// parseJSON either reports the server's Message as an error or emits one
					// SensorData per column through parserCallback.
					mCurrentValueJSON.parseJSON(jsonObject);
				}

			} catch (IOException | JSONException e) {
				// Network failures and malformed or incomplete JSON, including fields missing
				// inside the parser, all end as the same generic error string.
				broadcastUpdate(getString(R.string.error_network_general));
			}
		}
	}

	/**
	 * Body for the station list endpoint with only the credentials. A null GROUP leaves out
	 * GroupName, because JSONObject.put removes the key for a null value.
	 */
	public static JSONObject createStationListRequest() {
		final JSONObject json = new JSONObject();

		try {
			json.put("GroupName", GROUP);
			json.put("UserName", USER);
			json.put("Password", PWD);

		} catch (JSONException e) {
			e.printStackTrace();
		}
		return json;
	}

	/**
	 * Asks for the latest record of one station; Latest is the string "true" and the From and To
	 * values are fixed.
	 */
	private static JSONObject createCurrentValue(String stationId) {
		final JSONObject json = new JSONObject();
		try {
			json.put("GroupName", GROUP);
			json.put("UserName", USER);
			json.put("Password", PWD);
			json.put(JSONBasic.TAG_STATION_ID, stationId);
			json.put("From", "2014-03-18T00:00:00");
			json.put("To", "2014-03-18T00:00:00");
			json.put("Latest", "true");
			json.put("Sort", "LogDatumDESC");

		} catch (JSONException e) {
			e.printStackTrace();
		}
		return json;
	}

	/**
	 * Same credentials plus station, device, column and the caller's time range, with Latest set
	 * to the string "false".
	 */
	public static JSONObject createJsonHistoryRequest(String stationId,
			String deviceId, String columnName, String from, String to) {
		final JSONObject json = new JSONObject();
		try {
			json.put("GroupName", GROUP);
			json.put("UserName", USER);
			json.put("Password", PWD);
			json.put(JSONBasic.TAG_STATION_ID, stationId);
			json.put("From", from);
			json.put("To", to);
			json.put("Latest", "false");
			json.put("Sort", "LogDatum DESC");
			json.put(JSONBasic.TAG_DEVICE_ID, deviceId);
			json.put("ColumnName", columnName);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return json;
	}

	public static String getURL() {
		return URL_PREFIX + URL + URL_ROOT;
	}

	public static String getStationListURL() {
		return getURL() + STATION_LIST_URL;
	}

	public static String getHistoryURL() {
		return getURL() + STATION_HISTORY_URL;
	}
}
