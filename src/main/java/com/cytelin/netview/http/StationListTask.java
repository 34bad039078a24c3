/*
 * Posts a JSON request to the server on whichever thread runs it, then hands the JSON reply to a
 * parser that reports through the callback. run drives the exchange and calls three hooks, getURL,
 * createRequest and createParser, which subclasses override to fetch other data with the same
 * code. Failures also go to the callback: a status other than 200 as the text HTTP ERROR CODE with
 * the number, and any I/O or JSON error as the app's general network message.
 */
package com.cytelin.netview.http;

import android.content.Context;

import com.cytelin.netview.R;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.net.HttpURLConnection;
import java.net.URL;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Task für die Ermittlung der Stationen des Benutzers. <br>
 * Die Daten werden über den {@link ParserCallback} weitergegeben.
 */
public class StationListTask implements Runnable {
	private final Context mContext;
	protected final ParserCallback mCallback;

	public StationListTask(Context context, ParserCallback callback) {
		this.mContext = context;
		this.mCallback = callback;
	}

	protected String getURL() {
		return HTTPService.getStationListURL();
	}

	protected JSONObject createRequest() {
		return HTTPService.createStationListRequest();
	}

	protected JSONBasic createParser() {
		return new JSONStationList(mCallback);
	}

	@Override
	public void run() {
		try {
			final HttpURLConnection conn = (HttpURLConnection) new URL(
					getURL()).openConnection();

			conn.setRequestMethod("POST");
			conn.setDoInput(true);
			conn.setDoOutput(true);
			conn.setUseCaches(false);
			conn.setRequestProperty("Content-Type",
					"application/json;charset=utf-8");
			conn.connect();

			final OutputStreamWriter osw = new OutputStreamWriter(
					conn.getOutputStream());
			osw.write(createRequest().toString());
			osw.flush();
			osw.close();

			// Reading the status first means that a 404 reply, for example, becomes "HTTP ERROR
			// CODE: 404" and its body is never read.
			final int respCode = conn.getResponseCode();
			if (respCode != HttpURLConnection.HTTP_OK) {
				mCallback.onReceiveError("HTTP ERROR CODE: " + respCode);
			} else {
				final StringBuilder sb = new StringBuilder();
				final BufferedReader br = new BufferedReader(
						new InputStreamReader(conn.getInputStream(), "utf-8"));
				String line = null;
				while ((line = br.readLine()) != null) {
					sb.append(line);
				}
				br.close();

				// The lines are joined without separators, so the whole body must form one JSON
				// object; anything else throws JSONException and ends in the general network
				// message.
				createParser().parseJSON(new JSONObject(sb.toString()));
			}

		} catch (IOException | JSONException e) {
			mCallback.onReceiveError(mContext.getString(R.string.error_network_general));
		}
	}
}
