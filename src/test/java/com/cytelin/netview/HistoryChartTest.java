/*
 * Drives the history chart of the Weir North water level sensor end to end against the fixture
 * server. A tap on a sensor row of the detail screen yields the intent, HistoryChartActivity
 * fetches and plots the records in its range, and the floating button's date picker replaces that
 * range with fourteen days from the picked day. The helpers read the chart's first series, the
 * pull-to-refresh spinner and the toolbar title, so each test checks what the screen shows. Picks
 * go through the real dialog buttons, and the main looper is idled after each click so the posted
 * work has run before the assertions.
 */
package com.cytelin.netview;

import static com.cytelin.netview.NetViewStart.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.DatePickerDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Looper;
import android.os.Parcel;
import android.support.design.widget.CollapsingToolbarLayout;
import android.support.v4.app.FragmentActivity;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.RecyclerView;

import com.cytelin.netview.http.HTTPService;
import com.cytelin.netview.model.HistoryModel;
import com.telerik.widget.chart.visualization.cartesianChart.RadCartesianChartView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

@RunWith(RobolectricTestRunner.class)
public class HistoryChartTest extends NetlogFixture {

    /** Opens Weir North's detail and taps the sensor row at this position. */
    private static Intent tapSensor(int position) throws InterruptedException {
        // Position 0 is the row named after the station, 1 the water level and 2 the temperature,
        // in the order of the fixture's columns.
        final ActivityController<StationDetailActivity> detail = StationDetailTest.openStation(0);
        final RecyclerView sensors = StationDetailTest.sensors(detail);
        waitFor(() -> sensors.getAdapter().getItemCount() == 3);
        sensors.getChildAt(position).performClick();
        // The detail screen is paused and stopped before the started intent is read. When the
        // tapped row starts nothing the result is null, which
        // theRowNamedAfterTheStationOpensNoChart relies on.
        detail.pause().stop();
        return shadowOf(detail.get()).getNextStartedActivity();
    }

    private static ActivityController<HistoryChartActivity> openChart() throws InterruptedException {
        return Robolectric.buildActivity(HistoryChartActivity.class, tapSensor(1)).setup();
    }

    /** The points of the series bound to the chart, as their values. */
    private static List<Float> points(HistoryChartActivity activity) {
        final List<Float> values = new ArrayList<>();
        for (Object point : ((RadCartesianChartView) activity.findViewById(R.id.chart)).getSeries().get(0).getData()) {
            // Each point is a HistoryModel, and the fixture's comma decimals such as 1,25 come
            // back as the float 1.25.
            values.add(((HistoryModel) point).getValue().getDigitValue());
        }
        return values;
    }

    private static boolean spinning(HistoryChartActivity activity) {
        return ((SwipeRefreshLayout) activity.findViewById(R.id.swipe_refresh_history)).isRefreshing();
    }

    private static CharSequence title(HistoryChartActivity activity) {
        return ((CollapsingToolbarLayout) activity.findViewById(R.id.toolbar_layout)).getTitle();
    }

    @Test
    public void chartsTheSensorOfTheLastDayAndAheadAndKeepsItOnRecreation() throws Exception {
        final Intent intent = tapSensor(1);
        final Bundle bundle = intent.getBundleExtra(StationDetailFragment.KEY_HISTORY_BUNDLE);
        assertEquals(HistoryChartActivity.class.getName(), intent.getComponent().getClassName());
        assertEquals("Water level", bundle.getString(StationDetailFragment.KEY_SENSOR_NAME));
        assertTrue(bundle.getString(StationDetailFragment.KEY_TIME_FROM).matches("\\d{4}-\\d\\d-\\d\\dT\\d\\d:\\d\\d:\\d\\d"));
        final SimpleDateFormat range = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss", Locale.getDefault());
        // The range must span two days, within one hour either way. Within it the chart shows the
        // records that are 2 and 5 hours old but not the one that is 30 hours old, so exactly two
        // points.
        final long days = range.parse(bundle.getString(StationDetailFragment.KEY_TIME_TO)).getTime()
                - range.parse(bundle.getString(StationDetailFragment.KEY_TIME_FROM)).getTime();
        assertEquals(2 * 24 * 3600 * 1000L, days, 3600 * 1000L);

        final ActivityController<HistoryChartActivity> controller =
                Robolectric.buildActivity(HistoryChartActivity.class, intent).setup();
        waitFor(() -> points(controller.get()).size() == 2);
        assertEquals("[1.25, 1.21]", points(controller.get()).toString());
        assertFalse(spinning(controller.get()));
        // The title joins the station name, a tab, the sensor name in brackets and its unit.
        assertEquals("Weir North\t(Water level) in m", title(controller.get()));

        // After recreate the points and title are asserted without waiting, so they must be back
        // as soon as the new activity is set up.
        controller.recreate();
        assertEquals("[1.25, 1.21]", points(controller.get()).toString());
        assertEquals("Weir North\t(Water level) in m", title(controller.get()));
    }

    @Test
    public void theRowNamedAfterTheStationOpensNoChart() throws Exception {
        assertNull(tapSensor(0));
    }

    @Test
    public void thePickedDayFetchesFourteenDaysAndCancelChangesNothing() throws Exception {
        final ActivityController<HistoryChartActivity> controller = openChart();
        waitFor(() -> points(controller.get()).size() == 2);

        final List<String> spinnerAtEachPoint = new ArrayList<>();
        // The receiver is registered on the activity itself. It records the spinner and the points
        // at each ACTION_DATA_AVAILABLE broadcast, in the order the broadcasts arrive.
        controller.get().registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                spinnerAtEachPoint.add(spinning(controller.get()) + " " + points(controller.get()));
            }
        }, new IntentFilter(HTTPService.ACTION_DATA_AVAILABLE));
        // Month 2 is zero-based, as DatePickerDialog uses. Day 10 plus fourteen days ends on day
        // 24, which takes in the fixture's 0,90 and 0,95 records and leaves out the 0,99 record on
        // day 25.
        pick(openPicker(controller.get()), 2026, 2, 10, DialogInterface.BUTTON_POSITIVE);
        waitFor(() -> spinnerAtEachPoint.size() == 2);
        // The first broadcast already plots one point while the spinner still runs; only the
        // second, with both points, stops it.
        assertEquals("[true [0.95], false [0.95, 0.9]]", spinnerAtEachPoint.toString());

        pick(openPicker(controller.get()), 2026, 2, 24, DialogInterface.BUTTON_NEGATIVE);
        // Cancel gives no condition to wait for, so a fixed pause and an idle give any stray fetch
        // the chance to show before the unchanged points are checked.
        Thread.sleep(300);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("[0.95, 0.9]", points(controller.get()).toString());
        assertFalse(spinning(controller.get()));
    }

    @Test
    public void aPickedRangeIsFetchedAfterLeavingRecreationAndProcessDeath() throws Exception {
        final ActivityController<HistoryChartActivity> controller = openChart();
        waitFor(() -> points(controller.get()).size() == 2);
        // Going through stop and restart first checks that the picker still fetches after the
        // screen has been in the background.
        controller.pause().stop().restart().start().resume();
        pick(openPicker(controller.get()), 2026, 2, 10, DialogInterface.BUTTON_POSITIVE);
        waitFor(() -> points(controller.get()).size() == 2);
        assertEquals("[0.95, 0.9]", points(controller.get()).toString());

        controller.recreate();
        pick(openPicker(controller.get()), 2026, 2, 24, DialogInterface.BUTTON_POSITIVE);
        // Day 24 plus fourteen days keeps only the day-25 record, so a single point proves that
        // the new range replaced the old one after recreate.
        waitFor(() -> points(controller.get()).size() == 1);
        assertEquals("[0.99]", points(controller.get()).toString());

        final Bundle saved = new Bundle();
        controller.pause().saveInstanceState(saved).stop().destroy();
        final Parcel parcel = Parcel.obtain();
        // Writing the saved bundle into a Parcel and reading it back makes everything in it go
        // through parceling, as it would if the process died.
        parcel.writeBundle(saved);
        parcel.setDataPosition(0);
        final ActivityController<HistoryChartActivity> restored = Robolectric.buildActivity(
                HistoryChartActivity.class, controller.getIntent()).setup(parcel.readBundle(getClass().getClassLoader()));
        // This is checked right after setup, without waitFor, so the point must come from the
        // restored state.
        assertEquals("[0.99]", points(restored.get()).toString());
    }

    @Test
    public void theRangeEndCarriesIntoTheNextMonthAndYear() throws Exception {
        final FragmentActivity activity = Robolectric.setupActivity(FragmentActivity.class);
        final List<String> ranges = new ArrayList<>();
        // Month indexes 0 and 11 with day 25 put the end fourteen days later, into the following
        // month and the following year.
        for (int[] day : new int[][] {{2026, 0, 25}, {2026, 11, 25}}) {
            final TimePickerFragment fragment = new TimePickerFragment();
            fragment.setCallback((from, to) -> ranges.add(from + " " + to));
            fragment.show(activity.getSupportFragmentManager(), "picker");
            shadowOf(Looper.getMainLooper()).idle();
            pick(fragment, day[0], day[1], day[2], DialogInterface.BUTTON_POSITIVE);
        }
        assertEquals("[2026-01-25T00:00:00 2026-02-08T00:00:00, 2026-12-25T00:00:00 2027-01-08T00:00:00]",
                ranges.toString());
    }

    /** Taps the floating button and returns the date picker it opens. */
    private static TimePickerFragment openPicker(HistoryChartActivity activity) {
        activity.findViewById(R.id.fab).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // A picker added under any other tag makes this return null.
        return (TimePickerFragment) activity.getSupportFragmentManager().findFragmentByTag("time_picker_frag");
    }

    /** Picks the day and presses the button given. */
    private static void pick(TimePickerFragment fragment, int year, int month, int day, int button) {
        final DatePickerDialog dialog = (DatePickerDialog) fragment.getDialog();
        // updateDate only moves the dialog's fields; the chosen button then delivers them, and the
        // idle lets the resulting work run.
        dialog.updateDate(year, month, day);
        dialog.getButton(button).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }
}
