/*
 * Base for the response parsers: it holds the JSON field names they read and the callback they
 * report to. It checks a response's error flag before handing the response to the subclass.
 */
package com.cytelin.netview.http;

import org.json.JSONException;
import org.json.JSONObject;

public abstract class JSONBasic {

	/**
	 * Used by subclasses to turn decimal commas into points, e.g. "3,5" becomes "3.5".
	 */
	static final String STRING_COMMA = ",";
	static final char COMMA = ',';
	static final char POINT = '.';

	/**
	 * {@code "StationName"}
	 */
	public static final String TAG_STATION_NAME = "StationName";
	/**
	 * {@code "LoggerName"}
	 */
	public static final String TAG_LOG_NAME = "LoggerName";
	/**
	 * {@code "StationId"}
	 */
	public static final String TAG_STATION_ID = "StationId";

	/**
	 * {@code "Alias"}
	 */
	public static final String TAG_ALIAS = "Alias";
	/**
	 * {@code "Unit"}
	 */
	public static final String TAG_UNIT = "Unit";
	/**
	 * {@code "Value"}
	 */
	public static final String TAG_VALUE = "Value";
	/**
	 * {@code "Columns"}
	 */
	public static final String TAG_COLUMNS = "Columns";
	
	/**
	 * {@code "Records"}
	 */
	public static final String TAG_REC = "Records";
	/**
	 * {@code "DeviceId"}
	 */
	public static final String TAG_DEVICE_ID = "DeviceId";
	/**
	 * {@code "Stations"}
	 */
	public static final String TAG_STATIONS = "Stations";

	/**
	 * Set by each subclass constructor; parseJSON and getArrays report through it.
	 */
	protected ParserCallback mCallback;

	public abstract void getArrays(JSONObject json) throws JSONException;
	
	/**
	 * A missing IsError field, or a missing Message when IsError is true, throws JSONException to
	 * the caller instead of reaching the callback.
	 */
	public void parseJSON(final JSONObject json) throws JSONException {
		final boolean error = json.getBoolean("IsError");
		if (error) {
			final String msg = json.getString("Message");
			mCallback.onReceiveError(msg);
		} else {
			getArrays(json);
		}
	}

}
