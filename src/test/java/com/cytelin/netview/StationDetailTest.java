/*
 * Exercises the station detail screen against the fixture server and reaches it the way a user
 * does: the list is loaded, a station row is tapped, and the intent that tap starts builds
 * StationDetailActivity. openStation and sensors are shared with HistoryChartTest, which starts
 * from the same detail screen. The tests check that the sensor rows show the newest record and
 * that a pull fetches again. They also check that the station survives recreation and that an
 * early pull and a station without records are handled.
 */
package com.cytelin.netview;

import static com.cytelin.netview.NetViewStart.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.support.design.widget.CollapsingToolbarLayout;
import android.support.v7.widget.RecyclerView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class StationDetailTest extends NetlogFixture {

    /** Opens the detail screen of the station at this position of the list. */
    static ActivityController<StationDetailActivity> openStation(int position) throws InterruptedException {
        return Robolectric.buildActivity(StationDetailActivity.class, tapStation(position)).setup();
    }

    /** Taps the station at this position of the list and returns the intent it starts. */
    private static Intent tapStation(int position) throws InterruptedException {
        final ActivityController<StationListActivity> list =
                Robolectric.buildActivity(StationListActivity.class).setup();
        final RecyclerView stations = list.get().findViewById(R.id.station_list);
        // There are three rows although the user's list names four stations, because the duplicate
        // is shown once; waiting for all three keeps the tapped position valid.
        waitFor(() -> stations.getAdapter().getItemCount() == 3);
        stations.getChildAt(position).performClick();
        // The list is paused and stopped, as it would be when the new screen covers it, before the
        // started intent is read.
        list.pause().stop();
        final Intent intent = shadowOf(list.get()).getNextStartedActivity();
        assertEquals(StationDetailActivity.class.getName(), intent.getComponent().getClassName());
        return intent;
    }

    static RecyclerView sensors(ActivityController<StationDetailActivity> controller) {
        return controller.get().findViewById(R.id.sensor_list);
    }

    @Test
    public void showsTheLatestValuesAndFetchesAgainOnPull() throws Exception {
        final ActivityController<StationDetailActivity> controller = openStation(0);
        waitFor(() -> sensors(controller).getAdapter().getItemCount() == 3);
        assertEquals("Weir North", ((CollapsingToolbarLayout) controller.get().findViewById(R.id.toolbar_layout)).getTitle());
        assertEquals("Weir North|Water level|Water temperature", rows(sensors(controller), R.id.alias));
        // The values come from the record that is two hours old, the newest of Weir North's six,
        // and the first row is the station-named column with the value online.
        assertEquals("online|1,25|4,5", rows(sensors(controller), R.id.value));
        // Units are joined with |, so the empty unit of the first row leaves the string starting
        // with the separator.
        assertEquals("|m|C", rows(sensors(controller), R.id.unit));

        final StationDetailFragment fragment = (StationDetailFragment)
                controller.get().getSupportFragmentManager().findFragmentByTag("detail_fragment");
        fragment.onRefresh();
        // onRefresh empties the adapter at once, before the new reply arrives, which is why the
        // count is 0 without waiting.
        assertEquals(0, sensors(controller).getAdapter().getItemCount());
        waitFor(() -> sensors(controller).getAdapter().getItemCount() == 3);

        // Robolectric does not carry out navigateUpTo; the Up item is at least taken by the screen.
        assertTrue(controller.get().onOptionsItemSelected(new RoboMenuItem(android.R.id.home)));
    }

    @Test
    public void keepsItsStationOnRecreation() throws Exception {
        final ActivityController<StationDetailActivity> controller = openStation(1);
        // Mill Bridge has two columns, so it shows two rows.
        waitFor(() -> sensors(controller).getAdapter().getItemCount() == 2);
        controller.recreate();
        waitFor(() -> sensors(controller).getAdapter().getItemCount() == 2);
        assertEquals("Discharge|Battery", rows(sensors(controller), R.id.alias));
        assertEquals("Mill Bridge", ((CollapsingToolbarLayout) controller.get().findViewById(R.id.toolbar_layout)).getTitle());
    }

    @Test
    public void aPullBeforeTheServiceIsBoundWaitsForIt() throws Exception {
        // Only create and start run here, so the refresh is asked for before resume; the rows must
        // still arrive once the screen resumes.
        final ActivityController<StationDetailActivity> controller =
                Robolectric.buildActivity(StationDetailActivity.class, tapStation(0)).create().start();
        ((StationDetailFragment) controller.get().getSupportFragmentManager().findFragmentByTag("detail_fragment")).onRefresh();
        controller.resume();
        waitFor(() -> sensors(controller).getAdapter().getItemCount() == 3);
    }

    @Test
    public void aStationWithoutRecordsGivesTheNoDataToast() throws Exception {
        openStation(2);
        final String noData = RuntimeEnvironment.getApplication().getString(R.string.station_no_data);
        // Lake Outlet has no records, so the detail screen must show the station_no_data text as a
        // toast.
        waitFor(() -> noData.equals(ShadowToast.getTextOfLatestToast()));
    }
}
