/*
 * Tests the station list screen against the fixture server: loading and pulling again, the case
 * with no settings, the two-pane layout on a wide screen, and three kinds of failure. lastError
 * reads errors from the broadcasts that the shadow application recorded. spinning reads the
 * pull-to-refresh spinner, which must stop after either data or an error.
 */
package com.cytelin.netview;

import static com.cytelin.netview.NetViewStart.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.support.v4.content.ContextCompat;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import com.cytelin.netview.http.HTTPService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

import java.net.ServerSocket;

@RunWith(RobolectricTestRunner.class)
public class StationListTest extends NetlogFixture {

    @Test
    public void listsEachStationOnceAndFetchesAgainOnPull() throws Exception {
        final StationListActivity activity = Robolectric.setupActivity(StationListActivity.class);
        final RecyclerView list = activity.findViewById(R.id.station_list);
        waitFor(() -> list.getAdapter().getItemCount() == 3);
        // The fixture lists Weir North twice, but it appears once, in the order of the user's
        // list.
        assertEquals("Weir North|Mill Bridge|Lake Outlet", rows(list, R.id.content));
        assertFalse(spinning(activity));

        activity.onRefresh();
        assertEquals(0, list.getAdapter().getItemCount());
        waitFor(() -> list.getAdapter().getItemCount() == 3);
        assertEquals("Weir North|Mill Bridge|Lake Outlet", rows(list, R.id.content));
    }

    @Test
    public void withoutSettingsNothingIsFetched() throws Exception {
        // With every setting cleared there is nothing to wait for, so the test pauses and idles
        // instead of waiting for a condition.
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit().clear().commit();
        final StationListActivity activity = Robolectric.setupActivity(StationListActivity.class);
        Thread.sleep(300);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(0, ((RecyclerView) activity.findViewById(R.id.station_list)).getAdapter().getItemCount());
        assertFalse(spinning(activity));

        ((SwipeRefreshLayout) activity.findViewById(R.id.swipe_refresh_station_list)).setRefreshing(true);
        // Without settings, a refresh must still turn off the spinner that the pull switched on.
        activity.onRefresh();
        assertFalse(spinning(activity));
    }

    private static boolean spinning(StationListActivity activity) {
        return ((SwipeRefreshLayout) activity.findViewById(R.id.swipe_refresh_station_list)).isRefreshing();
    }

    @Test
    @Config(qualifiers = "w1000dp-h600dp-land")
    public void twoPanesHighlightTheStationAndKeepItOnRecreation() throws Exception {
        final ActivityController<StationListActivity> controller =
                Robolectric.buildActivity(StationListActivity.class).setup();
        final RecyclerView list = controller.get().findViewById(R.id.station_list);
        waitFor(() -> list.getAdapter().getItemCount() == 3);

        list.getChildAt(1).performClick();
        waitFor(() -> sensorRows(controller.get()) == 2);
        assertEquals(ContextCompat.getColor(controller.get(), R.color.colorPrimary),
                ((ColorDrawable) list.getChildAt(1).getBackground()).getColor());
        assertEquals("Discharge|Battery", rows(controller.get().findViewById(R.id.sensor_list), R.id.alias));
        assertEquals("12,7|12.6", rows(controller.get().findViewById(R.id.sensor_list), R.id.value));

        controller.recreate();
        waitFor(() -> ((RecyclerView) controller.get().findViewById(R.id.station_list)).getAdapter().getItemCount() == 3);
        // After recreate this call fetches the sensor rows again, and the units show that the
        // station is still Mill Bridge.
        controller.get().getStationLatestData();
        waitFor(() -> sensorRows(controller.get()) == 2);
        assertEquals("m3/s|V", rows(controller.get().findViewById(R.id.sensor_list), R.id.unit));
    }

    @Test
    public void errorsReachTheScreensAsBroadcasts() throws Exception {
        NetViewStart.storeSettings(server.getAddress(), "anna", "wrong", "river");
        final StationListActivity activity = Robolectric.setupActivity(StationListActivity.class);
        waitFor(() -> lastError() != null);
        // A wrong password gives the login failure text as the broadcast message, not an HTTP
        // error.
        assertEquals("Login failed: wrong user name, password or group", lastError());
        assertFalse(spinning(activity));

        NetViewStart.storeSettings(server.getAddress() + "/elsewhere", "anna", "weir2026", "river");
        Robolectric.setupActivity(StationListActivity.class);
        // lastError already returns the login message here, so startsWith never sees null; it
        // waits until a later HTTP error replaces that message.
        waitFor(() -> lastError().startsWith("HTTP"));
        assertEquals("HTTP ERROR CODE: 404", lastError());

        final int port;
        // Port 0 lets the system choose a free port. The socket is closed before use, so nothing
        // listens there and the connection fails with the general network error.
        try (ServerSocket socket = new ServerSocket(0)) {
            port = socket.getLocalPort();
        }
        NetViewStart.storeSettings("127.0.0.1:" + port, "anna", "weir2026", "river");
        Robolectric.setupActivity(StationListActivity.class);
        final String networkError = RuntimeEnvironment.getApplication().getString(R.string.error_network_general);
        waitFor(() -> lastError().equals(networkError));
    }

    private static int sensorRows(StationListActivity activity) {
        final View sensors = activity.findViewById(R.id.sensor_list);
        // A single-pane layout has no sensor list, which counts as 0.
        return sensors == null ? 0 : ((RecyclerView) sensors).getAdapter().getItemCount();
    }

    private static String lastError() {
        final Application app = RuntimeEnvironment.getApplication();
        String message = null;
        // Every recorded broadcast is scanned and the last ERROR_MESSAGE wins, so the newest error
        // is returned; the message sits under the same key as the action.
        for (Intent intent : shadowOf(app).getBroadcastIntents()) {
            if (HTTPService.ERROR_MESSAGE.equals(intent.getAction())) {
                message = intent.getStringExtra(HTTPService.ERROR_MESSAGE);
            }
        }
        return message;
    }
}
