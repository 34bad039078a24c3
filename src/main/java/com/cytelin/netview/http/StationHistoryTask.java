/*
 * Fetches the recorded values of one sensor column of one station between two times. It reuses the
 * POST, read and error handling of StationListTask.run and swaps in only the history URL, a
 * request naming the station, device, column and range, and a history parser that reports through
 * the same callback.
 */
package com.cytelin.netview.http;

import android.content.Context;

import com.cytelin.netview.model.StationInfo;

import org.json.JSONObject;

/**
 * Task für die Ermittlung des Verlaufs einer Sensorspalte einer Station. <br>
 * Die Daten werden über den {@link ParserCallback} weitergegeben.
 */
public class StationHistoryTask extends StationListTask {
	private final StationInfo mStation;
	private final String mColumnName;
	private final String mFrom;
	private final String mTo;

	public StationHistoryTask(Context context, ParserCallback callback,
			StationInfo station, String columnName, String from, String to) {
		super(context, callback);
		this.mStation = station;
		this.mColumnName = columnName;
		this.mFrom = from;
		this.mTo = to;
	}

	@Override
	protected String getURL() {
		return HTTPService.getHistoryURL();
	}

	@Override
	protected JSONObject createRequest() {
		return HTTPService.createJsonHistoryRequest(mStation.getStationId(),
				mStation.getDeviceId(), mColumnName, mFrom, mTo);
	}

	@Override
	protected JSONBasic createParser() {
		return new JSONStationHistory(mCallback);
	}
}
