/*
 * Parses a history response into HistoryModel items, pairing each measurement column with the
 * timestamp read from the record's LogDatum column.
 */
package com.cytelin.netview.http;

import com.cytelin.netview.model.HistoryModel;
import com.cytelin.netview.model.SensorData;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class JSONStationHistory extends JSONBasic {
	/**
	 * Pattern dd.MM.yyyy HH:mm:ss in the device locale; this single static instance is shared by
	 * all parser objects.
	 */
	private static final SimpleDateFormat sdf =
			new SimpleDateFormat("dd.MM.yyyy HH:mm:ss", Locale.getDefault());
	/**
	 * Carries the last parsed LogDatum time across columns and records. LogDatum must come before
	 * a record's measurement columns to be paired with them, and the field is null after a failed
	 * parse.
	 */
	private Calendar mCalendar;

	public JSONStationHistory(final ParserCallback cb) {
		mCallback = cb;
	}

	@Override
	public void getArrays(final JSONObject json) throws JSONException {
		final JSONArray records = json.getJSONArray(TAG_REC);
		final int length = records.length();

		for (int i = 0; i < length; i++) {
			final JSONArray columns = records.getJSONObject(i).getJSONArray(TAG_COLUMNS);
			final int columnslength = columns.length();

			for (int j = 0; j < columnslength; j++) {
				final JSONObject column = columns.getJSONObject(j);

				if (column.getString(TAG_ALIAS).equals("LogDatum")) {
					mCalendar = createCalendar(column.getString(TAG_VALUE));
				} else {
					final String alias = column.getString(TAG_ALIAS);
					final String unit = column.getString(TAG_UNIT);
					String value = column.getString(TAG_VALUE);
					if (value.contains(STRING_COMMA)) {
						// Decimal commas become points, e.g. "12,7" becomes "12.7".
						value = value.replace(COMMA, POINT);
					}

					final SensorData sd = new SensorData();
					sd.setAlias(alias);
					sd.setValue(value);
					sd.setUnit(unit);
					final HistoryModel newModel = new HistoryModel(mCalendar, sd);
					// Called for every non-date column of the first record, each time with the
					// record count.
					if (i == 0) HistoryModel.setSize(length);

					mCallback.onReceiveElement(newModel);
				}
			}
		}
	}

	/**
	 * On a parse error it sends the exception message as an error and returns null, so the models
	 * that follow get a null calendar.
	 */
	private Calendar createCalendar(final String value) {
		final Calendar cal = Calendar.getInstance();
		try {
			cal.setTime(sdf.parse(value));
			return cal;
		} catch (final ParseException e) {
			mCallback.onReceiveError(e.getMessage());
			return null;
		}
	}
}
