/*
 * Parses a current-value response into SensorData items and reports each column of each record to
 * the callback on its own.
 */
package com.cytelin.netview.http;

import com.cytelin.netview.model.SensorData;
import com.cytelin.netview.model.StationInfo;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class JSONCurrentValue extends JSONBasic {
	private final StationInfo mStation;

	public JSONCurrentValue(final ParserCallback cb, final StationInfo station) {
		mCallback = cb;
		mStation = station;
	}

	@Override
	public void getArrays(final JSONObject json) throws JSONException {
		final JSONArray records = json.getJSONArray(TAG_REC);
		final int length = records.length();
		// An empty Records array is reported as the error "No data" rather than as zero elements.
		if (length == 0) {
			mCallback.onReceiveError("No data");
		} else {
			// Flattens records and columns, e.g. 2 records with 3 columns each give 6
			// onReceiveElement calls; values are passed on as text with commas unchanged.
			for (int i = 0; i < length; i++) {
				final JSONObject record = records.getJSONObject(i);
				final JSONArray columns = record.getJSONArray(TAG_COLUMNS);
				final int columnslength = columns.length();
				for (int j = 0; j < columnslength; j++) {
					final SensorData sensor = new SensorData();
					final JSONObject column = columns.getJSONObject(j);
					// A column missing Alias, Value or Unit throws JSONException, which stops the
					// loop after the items already sent.
					sensor.setAlias(column.getString(TAG_ALIAS));
					sensor.setValue(column.getString(TAG_VALUE));
					sensor.setUnit(column.getString(TAG_UNIT));
					mCallback.onReceiveElement(sensor);
				}
			}
		}
	}

	private float getValue(JSONObject column) throws JSONException {
		final String val = column.getString(TAG_VALUE);
		if (val.contains(STRING_COMMA)) {
			return Float.parseFloat(val.replace(COMMA, POINT));
		} else {
			return Float.NaN;
		}
	}

}
