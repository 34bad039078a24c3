/*
 * Shows the latest sensor readings of one station as a swipe-refreshable list, and opens a history
 * chart when a sensor row is tapped. The station comes in as a parcelable argument, or from saved
 * state, and is kept in mStationInfo. The list starts empty and is filled one row at a time
 * through addItem by whoever feeds the fragment. A resume or a swipe clears the rows, and a swipe
 * also asks the registered StationDataCallback for fresh data, whose readings come back through
 * addItem and stop the spinner. The two static helpers build the time bounds handed to the chart.
 */
package com.cytelin.netview;

import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.design.widget.CollapsingToolbarLayout;
import android.support.v4.app.Fragment;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.cytelin.netview.model.SensorData;
import com.cytelin.netview.model.StationInfo;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Locale;

/**
 * A fragment representing a single Station detail screen.
 * In two-pane mode it is shown inside {@link StationListActivity}.
 */
public class StationDetailFragment extends Fragment implements SwipeRefreshLayout.OnRefreshListener {
    /**
     * The fragment argument holding the station this fragment represents.
     */
    public static final String ARG_ITEM_ID = "item_id";
    /**
     * Station being shown; read by the toolbar title, the row click handler and
     * onSaveInstanceState.
     */
    private StationInfo mStationInfo;

    /**
     * The chart bundle is stored in the intent under KEY_HISTORY_BUNDLE, and the three keys below
     * name its entries.
     */
    public static final String KEY_HISTORY_BUNDLE = "history_bundle";
    public static final String KEY_SENSOR_NAME = "column_name";
    public static final String KEY_TIME_FROM = "time_from";
    public static final String KEY_TIME_TO = "time_to";
    private SensorAdapter mSensorAdapter;
    /**
     * Set from outside with setStationDataCallback; while it is null, a swipe only clears the
     * list.
     */
    private StationDataCallback mCallback;


    /**
     * Mandatory empty constructor for the fragment manager to instantiate the
     * fragment (e.g. upon screen orientation changes).
     */
    public StationDetailFragment() {
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The title can be set this early because onCreate runs after the fragment is attached, so
        // getActivity() already returns the host.
        if (getArguments().containsKey(ARG_ITEM_ID)) {
            mStationInfo = getArguments().getParcelable(ARG_ITEM_ID);
            setStationName();
        }
    }

    /**
     * Sets the collapsing toolbar title only if the hosting activity's layout contains one;
     * otherwise the title is left as it is.
     */
    private void setStationName() {
        CollapsingToolbarLayout appBarLayout = (CollapsingToolbarLayout) this.getActivity().findViewById(R.id.toolbar_layout);
        if (appBarLayout != null) {
            appBarLayout.setTitle(mStationInfo.getStationName());
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, final ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.station_detail, container, false);

        // A restored station replaces the argument one, matching what onSaveInstanceState stored.
        if(savedInstanceState != null){
            mStationInfo = savedInstanceState.getParcelable(StationListActivity.KEY_STATION_INFO);
            setStationName();
        }

        SwipeRefreshLayout swipeRefreshLayout = (SwipeRefreshLayout) rootView.findViewById(R.id.swipe_refresh_layout);
        swipeRefreshLayout.setOnRefreshListener(this);

        RecyclerView recyclerView = (RecyclerView) rootView.findViewById(R.id.sensor_list);
        setAdapter(recyclerView);

        return rootView;
    }

    /**
     * Each call builds a fresh empty adapter, so rows from before a view recreation are not kept.
     */
    private void setAdapter(RecyclerView recyclerView) {
        mSensorAdapter = new SensorAdapter(new ArrayList<SensorData>());
        recyclerView.setAdapter(mSensorAdapter);
    }

    @Override
    public void onRefresh() {
        // Cleared first so that readings delivered for this refresh replace the old rows instead
        // of being appended to them.
        mSensorAdapter.clear();
        if (mCallback != null){
            mCallback.getStationLatestData();
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        // Clearing on resume leaves the list empty until new readings are delivered through
        // addItem.
        mSensorAdapter.clear();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putParcelable(StationListActivity.KEY_STATION_INFO, mStationInfo);
    }

    /**
     * Called once per delivered reading; the first one stops the refresh spinner, and later calls
     * find it already stopped.
     */
    public void addItem(SensorData data) {
        mSensorAdapter.addItem(data);
        SwipeRefreshLayout swipeRefreshLayout = getSwipeView();
        if (swipeRefreshLayout.isRefreshing()){
            swipeRefreshLayout.setRefreshing(false);
        }
    }

    private SwipeRefreshLayout getSwipeView() {
        // Looked up through the activity rather than the fragment's root view, so it returns the
        // first view with this id in the whole window.
        return (SwipeRefreshLayout) this.getActivity().findViewById(R.id.swipe_refresh_layout);
    }

    public void setStationDataCallback(StationDataCallback callback){
        this.mCallback = callback;
    }


    public class SensorAdapter
            extends RecyclerView.Adapter<SensorAdapter.ViewHolder> {

        /**
         * The same list the caller passed in; every change is followed by notifyDataSetChanged,
         * which rebinds all rows.
         */
        private final ArrayList<SensorData> sensorList;


        public SensorAdapter(ArrayList<SensorData> items) {
            sensorList = items;
        }

        @Override
        public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View view = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.sensor_list_content, parent, false);
            return new ViewHolder(view);
        }

        @Override
        public void onBindViewHolder(final ViewHolder holder, final int position) {
            holder.mAliasView.setText(sensorList.get(position).getAlias());
            holder.mValueView.setText(sensorList.get(position).getValue());
            holder.mUnitView.setText(sensorList.get(position).getUnit());

            holder.mView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    TextView aliasView = (TextView) v.findViewById(R.id.alias);
                    // A row whose alias text equals the station name opens no chart.
                    if (aliasView.getText().equals(mStationInfo.getStationName())){ return; }
                    Intent intent = new Intent(getActivity(), HistoryChartActivity.class);
                    Bundle bundle = new Bundle();
                    bundle.putParcelable(StationListActivity.KEY_STATION_INFO, mStationInfo);
                    bundle.putString(KEY_SENSOR_NAME, aliasView.getText().toString());
                    // The chart range runs from one day before the tap to one day after it.
                    bundle.putString(KEY_TIME_FROM, createTimeMinus24());
                    bundle.putString(KEY_TIME_TO, createNowTime());
                    intent.putExtra(KEY_HISTORY_BUNDLE, bundle);
                    startActivity(intent);
                }
            });
        }

        @Override
        public int getItemCount() {
            return sensorList.size();
        }

        public void addItem(SensorData sensorData) {
            sensorList.add(sensorData);
            this.notifyDataSetChanged();
        }

        public class ViewHolder extends RecyclerView.ViewHolder {
            public final View mView;
            public final TextView mAliasView;
            public final TextView mValueView;
            public final TextView mUnitView;

            public ViewHolder(View view) {
                super(view);
                mView = view;
                mAliasView = (TextView) view.findViewById(R.id.alias);
                mValueView = (TextView) view.findViewById(R.id.value);
                mUnitView = (TextView) view.findViewById(R.id.unit);
            }

            @Override
            public String toString() {
                return super.toString() + " '" + mValueView.getText() + "'";
            }
        }

        public void clear() {
            sensorList.clear();
            this.notifyDataSetChanged();
        }

        @Override
        public long getItemId(int index){ return 0;  }

    }
    @NonNull
    private static SimpleDateFormat getTimeFormat(String s) {
        return new SimpleDateFormat(s, Locale.getDefault());
    }

    /**
     * Formats the current moment minus one day as date, a literal "T", then time of day, using the
     * device's default locale; the capacity 20 is only a size hint.
     */
    public static String createTimeMinus24() {
        Calendar calendar = Calendar.getInstance();
        SimpleDateFormat dayDate = getTimeFormat("yyy-MM-dd");
        SimpleDateFormat hourDate = getTimeFormat("HH:mm:ss");

        calendar.add(Calendar.DAY_OF_MONTH, -1);

        StringBuilder sb = new StringBuilder(20);
        sb.append(dayDate.format(calendar.getTime())).append("T").append(hourDate.format(calendar.getTime()));

        return sb.toString();
    }

    public static String createNowTime() {
        Calendar calendar = Calendar.getInstance();
        SimpleDateFormat dayDate = getTimeFormat("yyy-MM-dd");
        SimpleDateFormat hourDate = getTimeFormat("HH:mm:ss");

        // Moves one day forward, so this upper bound lies a full day after the current moment.
        calendar.add(Calendar.DAY_OF_MONTH, 1);

        StringBuilder sb = new StringBuilder(20);
        sb.append(dayDate.format(calendar.getTime())).append("T").append(hourDate.format(calendar.getTime()));

        return sb.toString();
    }

}
