package com.cytelin.netview;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.support.v7.widget.RecyclerView;
import android.widget.TextView;

import com.cytelin.netview.http.HTTPService;

import netlog.NetlogServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.function.BooleanSupplier;

/**
 * The start: serves stubs/netlog/sample.json, stores the settings a user would type, binds
 * HTTPService as Android would, launches StationListActivity and prints the stations it lists.
 * Run it with: mvn -q test -Dtest=NetViewStart
 */
@RunWith(RobolectricTestRunner.class)
public class NetViewStart {

    @Test
    public void start() throws Exception {
        final NetlogServer server = NetlogServer.load("stubs/netlog/sample.json");
        try {
            storeSettings(server.getAddress(), "anna", "weir2026", "river");
            bindService();
            final StationListActivity activity = Robolectric.setupActivity(StationListActivity.class);
            final RecyclerView list = activity.findViewById(R.id.station_list);
            waitFor(() -> list.getAdapter().getItemCount() > 0);
            for (int i = 0; i < list.getChildCount(); i++) {
                System.out.println(((TextView) list.getChildAt(i).findViewById(R.id.content)).getText());
            }
        } finally {
            server.stop();
        }
    }

    /** Stores what a user types into the settings screen. */
    static void storeSettings(String address, String user, String password, String group) {
        final Application app = RuntimeEnvironment.getApplication();
        PreferenceManager.getDefaultSharedPreferences(app).edit()
                .putString(app.getString(R.string.key_url), address)
                .putString(app.getString(R.string.key_usr), user)
                .putString(app.getString(R.string.key_pwd), password)
                .putString(app.getString(R.string.key_group), group)
                .commit();
    }

    /** Creates HTTPService and hands its binder to every bindService, as Android does. */
    static HTTPService bindService() {
        final HTTPService service = Robolectric.setupService(HTTPService.class);
        final Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).setComponentNameAndServiceForBindService(
                new ComponentName(app, HTTPService.class), service.onBind(null));
        return service;
    }

    /**
     * Runs the main looper until the condition holds, then lets the service's thread finish
     * what it is broadcasting and runs the looper once more.
     */
    static void waitFor(BooleanSupplier condition) throws InterruptedException {
        final long end = System.currentTimeMillis() + 10000;
        do {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) {
                Thread.sleep(100);
                shadowOf(Looper.getMainLooper()).idle();
                return;
            }
            Thread.sleep(10);
        } while (System.currentTimeMillis() < end);
        throw new AssertionError("timed out");
    }
}
