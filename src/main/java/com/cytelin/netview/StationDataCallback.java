/*
 * Callback through which a fragment asks its host for fresh data.
 */
package com.cytelin.netview;

public interface StationDataCallback {
    void getStationLatestData();
}
