/*
 * Parses a station list response, turning each entry of the Stations array into a StationInfo sent
 * to the callback in array order.
 */
package com.cytelin.netview.http;

import com.cytelin.netview.model.StationInfo;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class JSONStationList extends JSONBasic {

	public JSONStationList(final ParserCallback cb) {
		mCallback = cb;
	}

	@Override
	public void getArrays(final JSONObject json) throws JSONException {
		final JSONArray stations = json.getJSONArray(TAG_STATIONS);
		int length = stations.length();

		for (int i = 0; i < length; i++) {
			final JSONObject station = stations.getJSONObject(i);
			// All four fields are required; a missing one throws JSONException, so earlier
			// stations stay delivered and the rest are not sent.
			final String stationId = station.getString(JSONBasic.TAG_STATION_ID);
			final String deviceId = station.getString(JSONBasic.TAG_DEVICE_ID);
			final String stationName = station.getString(JSONBasic.TAG_STATION_NAME);
			final String loggerName = station.getString(JSONBasic.TAG_LOG_NAME);

			final StationInfo si = new StationInfo(
					stationId,
					deviceId,
					stationName,
					loggerName);

			mCallback.onReceiveElement(si);
		}
	}

}
