/*
 * Gives each subclass test a fresh fixture server, settings pointing at it and a bound
 * HTTPService, then stops the server afterwards. Weir North's records are built by weir, which
 * gives each record the same three columns, the first named after the station with the value
 * online. hoursAgo stamps records relative to the clock, so the recent ones stay recent whenever
 * the tests run. rows reads back what a list shows, for the assertions.
 */
package com.cytelin.netview;

import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import netlog.NetlogServer;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;

/**
 * Serves test data from the Netlog replacement, stores its settings and binds HTTPService before
 * each test. The user's stations are Weir North (listed twice, records around now and in March
 * 2026), Mill Bridge and Lake Outlet (no records).
 */
public abstract class NetlogFixture {
    protected NetlogServer server;

    @Before
    public void serve() throws Exception {
        // Station 11 appears twice in the user's list, and the list screens must show it only
        // once. Values use comma decimals except Mill Bridge's battery, 12.6, so both forms reach
        // the screens.
        server = new NetlogServer(new JSONObject("{'Users': [{'UserName': 'anna', 'Password': 'weir2026',"
                + " 'GroupName': 'river', 'Stations': ['11', '11', '12', '13']}], 'Stations': ["
                + "{'StationId': '11', 'DeviceId': 'D-11', 'StationName': 'Weir North', 'LoggerName': 'A', 'Records': ["
                + weir(hoursAgo(2), "1,25") + ", " + weir(hoursAgo(5), "1,21") + ", " + weir(hoursAgo(30), "1,10")
                + ", " + weir("12.03.2026 08:00:00", "0,90") + ", " + weir("20.03.2026 08:00:00", "0,95")
                + ", " + weir("25.03.2026 08:00:00", "0,99") + "]},"
                + "{'StationId': '12', 'DeviceId': 'D-12', 'StationName': 'Mill Bridge', 'LoggerName': 'B', 'Records': ["
                + "{'LogDatum': '" + hoursAgo(1) + "', 'Columns': [{'Alias': 'Discharge', 'Value': '12,7', 'Unit': 'm3/s'},"
                + " {'Alias': 'Battery', 'Value': '12.6', 'Unit': 'V'}]}]},"
                + "{'StationId': '13', 'DeviceId': 'D-13', 'StationName': 'Lake Outlet', 'LoggerName': 'C', 'Records': []}]}"));
        NetViewStart.storeSettings(server.getAddress(), "anna", "weir2026", "river");
        NetViewStart.bindService();
    }

    @After
    public void stop() {
        server.stop();
    }

    private static String weir(String logDatum, String level) {
        return "{'LogDatum': '" + logDatum + "', 'Columns': [{'Alias': 'Weir North', 'Value': 'online', 'Unit': ''},"
                + " {'Alias': 'Water level', 'Value': '" + level + "', 'Unit': 'm'},"
                + " {'Alias': 'Water temperature', 'Value': '4,5', 'Unit': 'C'}]}";
    }

    private static String hoursAgo(int hours) {
        final Calendar calendar = Calendar.getInstance();
        calendar.add(Calendar.HOUR_OF_DAY, -hours);
        // The stamp uses the server's own LOG_DATUM_FORMAT and the default locale. Subtracting
        // from HOUR_OF_DAY rolls back over day boundaries, so hoursAgo(30) lands on the previous
        // day.
        return new SimpleDateFormat(NetlogServer.LOG_DATUM_FORMAT, Locale.getDefault()).format(calendar.getTime());
    }

    /** The text of the view with this id in each row the list shows. */
    static String rows(View list, int id) {
        final RecyclerView recyclerView = (RecyclerView) list;
        final StringBuilder text = new StringBuilder();
        for (int i = 0; i < recyclerView.getChildCount(); i++) {
            // Only attached child views are read, so rows off screen are left out. Rows are joined
            // with |, giving for example Weir North|Mill Bridge|Lake Outlet.
            text.append(i == 0 ? "" : "|").append(((TextView) recyclerView.getChildAt(i).findViewById(id)).getText());
        }
        return text.toString();
    }
}
