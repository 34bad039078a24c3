/*
 * Checks the settings path: the list screen's menu item starts SettingsActivity, values typed into
 * its preference dialogs reach HTTPService trimmed, and PreferencesTask.keyValid rejects a missing
 * or wrong key. It also checks that the plot screen and the time pick dialog build. No fixture
 * server runs here, so the first test binds the service itself and only inspects the URL and the
 * request it would send.
 */
package com.cytelin.netview;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.app.FragmentActivity;
import android.widget.EditText;
import android.widget.ListView;

import com.cytelin.netview.http.HTTPService;
import com.cytelin.netview.util.PreferencesTask;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class SettingsTest {

    @Test
    public void theSettingsItemOpensSettingsWhoseTrimmedValuesTheServiceSends() throws Exception {
        final HTTPService service = NetViewStart.bindService();
        final StationListActivity list = Robolectric.setupActivity(StationListActivity.class);
        shadowOf(list).clickMenuItem(R.id.action_settings);
        final Intent intent = shadowOf(list).getNextStartedActivity();
        assertEquals(SettingsActivity.class.getName(), intent.getComponent().getClassName());

        final SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class, intent).setup().get();
        // The values carry leading and trailing blanks on purpose and follow the order of the
        // preference rows: address, user, password, group. The assertions below expect them
        // trimmed.
        final String[] typed = {" 127.0.0.1:8080 ", " anna", "weir2026  ", " river "};
        for (int position = 0; position < typed.length; position++) {
            final ListView preferences = settings.getListView();
            // Each click opens that row's edit dialog. Pressing the positive button stores the
            // text, and the idle lets the change apply before the next row.
            preferences.performItemClick(null, position, position);
            final AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
            ((EditText) dialog.findViewById(android.R.id.edit)).setText(typed[position]);
            dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
            shadowOf(Looper.getMainLooper()).idle();
        }

        assertTrue(service.isParameterValid());
        // The address is turned into an https URL with the fixed station request path.
        assertEquals("https://127.0.0.1:8080/mo/api/Netlog/netlogUserStationRequest", HTTPService.getStationListURL());
        final JSONObject request = HTTPService.createStationListRequest();
        assertEquals("anna", request.getString("UserName"));
        assertEquals("river", request.getString("GroupName"));
        // The password is not sent as typed; the request carries this 32-character hex string
        // instead.
        assertEquals("ebe9d9370bb63e48bed3894732ac131d", request.getString("Password"));
    }

    @Test
    public void theKeyCheckRefusesANullAndAWrongKey() throws Exception {
        final SettingsActivity context = Robolectric.setupActivity(SettingsActivity.class);
        assertFalse(PreferencesTask.keyValid(context, "127.0.0.1:8080", null));
        assertFalse(PreferencesTask.keyValid(context, "127.0.0.1:8080", "0123456789abcdef0123456789abcdef"));
    }

    @Test
    public void thePlotScreenOpensAndTheTimePickDialogShowsTheStationList() {
        assertNotNull(Robolectric.setupActivity(SensorPlotActivity.class));
        final FragmentActivity activity = Robolectric.setupActivity(FragmentActivity.class);
        final HistoryTimePickDialog dialog = new HistoryTimePickDialog();
        dialog.show(activity.getSupportFragmentManager(), "dialog");
        shadowOf(Looper.getMainLooper()).idle();
        assertNotNull(dialog.getView().findViewById(R.id.station_list));
    }
}
