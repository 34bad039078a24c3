/*
 * Plots one station sensor's history as a date-time area chart. Station, sensor and time range
 * come from the starting intent; onResume registers a broadcast receiver and binds HTTPService,
 * whose connection callback requests history while the series is empty. Each HistoryModel
 * broadcast is appended to the collection the AreaSeries is bound to, and the unit and title are
 * refreshed from it. Picking a range in TimePickerFragment clears the series and fetches again.
 * Most state is static, so it is shared by every instance of this activity and outlives each one.
 */
package com.cytelin.netview;

import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.IBinder;
import android.os.Parcelable;
import android.support.design.widget.AppBarLayout;
import android.support.design.widget.CollapsingToolbarLayout;
import android.support.design.widget.FloatingActionButton;
import android.support.v4.content.ContextCompat;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.util.TypedValue;
import android.view.View;
import android.view.WindowManager;
import android.widget.Toast;

import com.cytelin.netview.http.HTTPService;
import com.cytelin.netview.model.HistoryModel;
import com.cytelin.netview.model.SensorData;
import com.cytelin.netview.model.StationInfo;
import com.telerik.android.common.Function;
import com.telerik.android.common.ObservableCollection;
import com.telerik.android.common.Util;
import com.telerik.widget.chart.engine.axes.AxisTickModel;
import com.telerik.widget.chart.engine.axes.common.AxisLabelFitMode;
import com.telerik.widget.chart.engine.databinding.GenericDataPointBinding;
import com.telerik.widget.chart.visualization.behaviors.ChartPanAndZoomBehavior;
import com.telerik.widget.chart.visualization.behaviors.ChartTooltipBehavior;
import com.telerik.widget.chart.visualization.cartesianChart.CartesianChartGrid;
import com.telerik.widget.chart.visualization.cartesianChart.RadCartesianChartView;
import com.telerik.widget.chart.visualization.cartesianChart.axes.DateTimeContinuousAxis;
import com.telerik.widget.chart.visualization.cartesianChart.axes.LinearAxis;
import com.telerik.widget.chart.visualization.cartesianChart.series.categorical.AreaSeries;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;

/**
 * Shows chart with historical sensor data
 */
public class HistoryChartActivity extends AppCompatActivity implements SwipeRefreshLayout.OnRefreshListener {
    private static final String TAG = HistoryChartActivity.class.getSimpleName();

    /**
     * Looked up in onCreate and configured once by prepareChart.
     */
    private RadCartesianChartView chart;
    /**
     * Instance field, so every new activity object starts unbound, unlike the static fields below.
     */
    private boolean mServiceBound;

    public static final String KEY_SERIES = "series_list";
    /**
     * Replaced in each onCreate before prepareChart binds the series to it, so the chart follows
     * this collection's adds and clears.
     */
    private static ObservableCollection<HistoryModel> mSeriesList;
    /**
     * Set from the intent bundle or from saved state; used in the title and in every history
     * request.
     */
    private static StationInfo mStationInfo;
    private static String mSensorName;

    /**
     * Range strings as handed to getHistory; set from the intent or the time picker, and not
     * written to the saved state.
     */
    private static String mFrom;
    private static String mTo;
    // chart unit will be updated from time to time(based on newly fetched data)
    // otherwise it shows the unit of former series
    private static String mChartUnit = "";

    /**
     * Instance of the HTTP service
     */
    private static HTTPService mHttpService;

    // to show the correct station name and unit in the action bar
    private void setStationName() {
        CollapsingToolbarLayout appBarLayout = (CollapsingToolbarLayout) findViewById(R.id.toolbar_layout);
        if (appBarLayout != null) {
            // For station "Alpha", sensor "temp" and unit "°C" the title is "Alpha\t(temp) in °C";
            // with an empty unit the " in ..." part is left out.
            appBarLayout.setTitle(mStationInfo.getStationName() + "\t(" + mSensorName + ')' +
                    (mChartUnit.isEmpty() ? "" : " in " + mChartUnit));
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.setContentView(R.layout.activity_history_chart);

        Toolbar toolbar = (Toolbar) findViewById(R.id.detail_toolbar);
        setSupportActionBar(toolbar);

        FloatingActionButton fab = (FloatingActionButton) findViewById(R.id.fab);
        fab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showTimePickerDialog();
            }
        });
        // Start with the app bar collapsed, animating the change.
        AppBarLayout ab = (AppBarLayout) findViewById(R.id.app_bar);
        ab.setExpanded(false, true);
        getHistorySwipeRefresh().setOnRefreshListener(this);
        // The spinner stays on until enough history points have arrived or the user swipes.
        showSwipeRefresh(true);

        // take station, sensor and time range from the caller if given
        Intent intent = getIntent();
        // Without the extra, station, sensor and range keep whatever the static fields already
        // hold.
        if (intent.hasExtra(StationDetailFragment.KEY_HISTORY_BUNDLE)) {
            extractDataFromIntent(intent);
        }

        // Must come before prepareChart, which binds the series to this collection.
        mSeriesList = new ObservableCollection<>();
        // After recreation the saved series is shown without a new fetch.
        if (savedInstanceState != null) {
            // restore our series list
            Parcelable[] historyArray = savedInstanceState.getParcelableArray(KEY_SERIES);
            // The array comes from onSaveInstanceState under KEY_SERIES; once parcelled it is a
            // Parcelable[], so each entry is cast on its own.
            for (Parcelable history : historyArray) {
                mSeriesList.add((HistoryModel) history);
            }

            // Only station and sensor are restored here; the range fields are not part of the
            // saved state.
            mStationInfo = savedInstanceState.getParcelable(StationListActivity.KEY_STATION_INFO);
            mSensorName = savedInstanceState.getString(StationDetailFragment.KEY_SENSOR_NAME);
            // The unit is re-derived from the restored points, since onPause cleared it.
            extractChartUnit();
        }

        // The chart view is nested inside the swipe-refresh layout.
        chart = Util.getLayoutPart(this.findViewById(R.id.swipe_refresh_history),
                R.id.chart,
                RadCartesianChartView.class);
        // Needs both the chart and the new series collection in place.
        prepareChart();

        setStationName();
    }

    // extract chart unit from our list of whatever(sensor most likely)
    private void extractChartUnit() {
        // take the unit from the first entry of the series
        if (mSeriesList.size() > 0) {
            // If the list is empty or the first entry or its data is null, the previous unit is
            // kept.
            HistoryModel histModel = mSeriesList.get(0);
            if (histModel != null) {
                SensorData sensorData = histModel.getValue();
                if (sensorData != null)
                    mChartUnit = sensorData.getUnit();
            }
        }
    }

    private void showTimePickerDialog() {
        TimePickerFragment fragment = new TimePickerFragment();

        // The callback sets the new range and clears the series.
        fragment.setCallback(mTimePickerCallback);
        fragment.show(getSupportFragmentManager(), "time_picker_frag");
    }

    /**
     * The {@link android.content.ServiceConnection} object
     */
    private final ServiceConnection mServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName componentName, IBinder service) {
            // The binder is local to this process, so the service object is taken directly from
            // it.
            mHttpService = ((HTTPService.LocalBinder) service).getService();
            // Fetches only for an empty series: the first range from the intent, or a range picked
            // before the service was connected. Later ranges come from the time picker.
            if (mSeriesList.size() == 0) {
                mHttpService.getHistory(mStationInfo, mSensorName, mFrom, mTo);
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName componentName) {
            // Set to null so the time picker callback skips fetching until the next connection.
            mHttpService = null;
        }
    };

    /**
     * Expects the StationDetailFragment.KEY_HISTORY_BUNDLE extra, holding the station, sensor name,
     * start and end under the fragment's keys.
     */
    private void extractDataFromIntent(Intent intent) {
        // The station, sensor and range fields are read straight from this bundle.
        Bundle data = intent.getBundleExtra(StationDetailFragment.KEY_HISTORY_BUNDLE);

        mStationInfo = data.getParcelable(StationListActivity.KEY_STATION_INFO);
        mSensorName = data.getString(StationDetailFragment.KEY_SENSOR_NAME);
        mFrom = data.getString(StationDetailFragment.KEY_TIME_FROM);
        mTo = data.getString(StationDetailFragment.KEY_TIME_TO);

        Log.i(TAG, mFrom);
        Log.i(TAG, mTo);
    }

    /**
     * The {@link BroadcastReceiver} should receive data from service layer
     */
    private final BroadcastReceiver mHTTPUpdateReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Added on every broadcast received and stays set for this window.
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

            // Only the two actions below are handled; any other action is ignored.
            switch (intent.getAction()) {
                case HTTPService.ACTION_DATA_AVAILABLE:
                    /*
                        There has been some data available from the HTTP service.
                        Categorize the data and do right things
                    */
                    Parcelable model = intent.getParcelableExtra(HTTPService.EXTRA_DATA);

                    // Other parcelable types, such as latest sensor data, are ignored by this
                    // screen.
                    if (model instanceof HistoryModel) {
                        HistoryModel historyModel = (HistoryModel)model;
                        mSeriesList.add(historyModel);
                        // when data ready: hide the refresh spinner
                        if (mSeriesList.size() >= HistoryModel.getSize()) {
                            // If HistoryModel.getSize() returns 100, the spinner hides when the
                            // hundredth point is added; later points keep adding without further
                            // change.
                            showSwipeRefresh(false);
                        }

                        // The unit comes from the first point, so every later point of the same
                        // series leaves it the same.
                        extractChartUnit();

                        // need to update our station name
                        setStationName();
                    }
                    break;

                case HTTPService.ERROR_MESSAGE:
                    // Only messages containing both "list" and "finish" are shown; other errors
                    // are dropped silently.
                    String msg = intent.getStringExtra(HTTPService.ERROR_MESSAGE);

                    // Service couldn't find a gateway or gateway list
                    if (msg.contains("list")
                            && msg.contains("finish")) {
                        Toast.makeText(getApplicationContext(), msg, Toast.LENGTH_SHORT).show();
                    }
                    break;
            }
        }
    };

    /**
     * A callback to be executed when time has been picked up from TimePickerFragment
     */
    private final TimePickerCallback mTimePickerCallback = new TimePickerCallback() {
        @Override
        public void onTimePicked(String from, String to) {
            // data will be available after the fetch. Now, spin the refresh spinner.
            showSwipeRefresh(true);
            // Clearing removes the old range from the chart and makes the series empty, so a later
            // onServiceConnected fetches this range.
            mSeriesList.clear();
            mFrom = from;
            mTo = to;
            // Before the service is connected, onServiceConnected fetches this range.
            if (mHttpService != null) {
                mHttpService.getHistory(mStationInfo, mSensorName, from, to);
            }
        }
    };

    @Override
    protected void onResume() {
        super.onResume();
        // Receiver and service live while the screen is resumed; mServiceBound lets onPause undo
        // this exactly once.
        if (!mServiceBound) {
            // Uses the same action filter as the station list.
            IntentFilter filter = StationListActivity.makeHTTPUpdateIntentFilter();
            registerReceiver(mHTTPUpdateReceiver, filter);

            Intent serviceIntent = new Intent(this, HTTPService.class);
            // Binding is asynchronous; the first fetch happens in onServiceConnected.
            bindService(serviceIntent, mServiceConnection, BIND_AUTO_CREATE);
            mServiceBound = true;
        }
    }

    @Override
    protected void onPause() {
        if (mServiceBound) {
            unregisterReceiver(mHTTPUpdateReceiver);
            // Unbinding does not call onServiceDisconnected, so mHttpService keeps its reference.
            unbindService(mServiceConnection);
            mServiceBound = false;
        }

        // Cleared when paused; extractChartUnit sets it again from restored or newly received
        // points.
        mChartUnit = "";
        super.onPause();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        outState.putParcelable(StationListActivity.KEY_STATION_INFO, mStationInfo);
        outState.putString(StationDetailFragment.KEY_SENSOR_NAME, mSensorName);

        // save the series incase of screen rotation
        HistoryModel[] seriesArray = new HistoryModel[mSeriesList.size()];
        // toArray fills the array sized to the list, giving the HistoryModel[] that onCreate reads
        // back as Parcelable[].
        outState.putParcelableArray(KEY_SERIES, mSeriesList.toArray(seriesArray));
    }

    private void prepareChart() {
        LinearAxis verticalAxis = new LinearAxis();
        // 5 dp converted to pixels for the current screen density.
        verticalAxis.setLabelMargin(Util.getDimen(TypedValue.COMPLEX_UNIT_DIP, 5));

        verticalAxis.setLabelValueToStringConverter(new Function<Object, String>() {
            @Override
            public String apply(Object dataItem) {
                AxisTickModel model = (AxisTickModel) dataItem;
                // The tick value is truncated toward zero and the unit appended with no space:
                // 23.7 with "°C" gives "23°C".
                int value = Double.valueOf(model.value()).intValue();
                return Integer.toString(value) + mChartUnit;
            }
        });

        chart.setVerticalAxis(verticalAxis);

        DateTimeContinuousAxis horizontalAxis = new DateTimeContinuousAxis();
        horizontalAxis.setLabelFitMode(AxisLabelFitMode.ROTATE);
        // At most 15 date labels, rotated when they do not fit.
        horizontalAxis.setMaximumTicks(15);
        // Gives labels such as "05. Mar 14:30:00" in the device locale.
        SimpleDateFormat dateFormat = new SimpleDateFormat("dd. MMM HH:mm:ss", Locale.getDefault());
        horizontalAxis.setDateTimeFormat(dateFormat);

        chart.setHorizontalAxis(horizontalAxis);

        GenericDataPointBinding<HistoryModel, Calendar> categoryBinding =
                new GenericDataPointBinding<>(new Function<HistoryModel, Calendar>() {
            @Override
            public Calendar apply(HistoryModel item) {
                // Each point is placed on the time axis by its Calendar.
                return item.getTime();
            }
        });

        GenericDataPointBinding<HistoryModel, Float> valueBinding =
                new GenericDataPointBinding<>(new Function<HistoryModel, Float>() {
            @Override
            public Float apply(HistoryModel item) {
                // The plotted height is the sensor data's numeric value.
                return item.getValue().getDigitValue();
            }
        });

        AreaSeries series = new AreaSeries();
        series.setCategoryBinding(categoryBinding);
        series.setValueBinding(valueBinding);

        // add data to series
        series.setData(mSeriesList);

        chart.getSeries().add(series);

        series.setStrokeColor(ContextCompat.getColor(this, R.color.colorPrimaryDark));
        series.setFillColor(ContextCompat.getColor(this, R.color.colorPrimary));

        CartesianChartGrid grid = new CartesianChartGrid();
        grid.setMajorYLinesRenderMode(7);
        grid.setMajorXLinesRenderMode(7);
        grid.setMajorLinesVisibility(3);
        grid.setCanApplyPalette(false);
        chart.setGrid(grid);

        ChartPanAndZoomBehavior panAndZoomBehavior = new ChartPanAndZoomBehavior();
        panAndZoomBehavior.setPanMode(3);
        panAndZoomBehavior.setZoomMode(3);
        chart.getBehaviors().add(panAndZoomBehavior);

        ChartTooltipBehavior chartTooltipBehavior = new ChartTooltipBehavior(this);
        chartTooltipBehavior.contentAdapter().setCategoryToStringConverter(new Function<Object, String>() {
            // One formatter per converter, reused for every tooltip.
            SimpleDateFormat dateFormat = new SimpleDateFormat("dd.MMM HH:mm", Locale.getDefault());
            @Override
            public String apply(Object o) {
                // Tooltip categories arrive as the Calendar given by the category binding.
                return dateFormat.format(((Calendar) o).getTime());
            }
        });

        chartTooltipBehavior.contentAdapter().setValueToStringConverter(new Function<Object, String>() {
            @Override
            public String apply(Object dataItem) {
                // One decimal in the device locale, then a space and the unit: 21.46 with "°C"
                // gives "21.5 °C".
                return String.format(Locale.getDefault(), "%.1f",
                        (Double) dataItem) + " " + mChartUnit;
            }
        });

        chart.getBehaviors().add(chartTooltipBehavior);
    }

    @Override
    public void onRefresh() {
        // A swipe only stops the spinner; it does not request new data.
        showSwipeRefresh(false);
    }

    private void showSwipeRefresh(boolean show) {
        getHistorySwipeRefresh().setRefreshing(show);
    }

    private SwipeRefreshLayout getHistorySwipeRefresh() {
        // Looked up again on each call rather than kept in a field.
        return (SwipeRefreshLayout) findViewById(R.id.swipe_refresh_history);
    }
}
