/*
 * Lists stations fetched by a bound HTTPService and routes the selected station's sensor readings
 * to a detail view. onResume binds the service and registers a broadcast receiver, and onPause
 * releases both. Results do not come back as return values but as broadcasts, which the receiver
 * turns into new station rows or into SensorData forwarded to the StationDetailFragment tagged
 * "detail_fragment". In two-pane layouts a tap highlights the station, remembers it in
 * mStationInfo, swaps in a new detail fragment and requests that station's latest data; in
 * single-pane layouts it opens StationDetailActivity. The detail fragment's swipe calls back into
 * getStationLatestData.
 */
package com.cytelin.netview;

import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.os.Build;
import android.os.Bundle;
import android.os.IBinder;
import android.os.Parcelable;
import android.support.annotation.NonNull;
import android.support.design.widget.Snackbar;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.CardView;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.TextView;
import android.widget.Toast;

import com.cytelin.netview.http.HTTPService;
import com.cytelin.netview.model.ComparativeArrayList;
import com.cytelin.netview.model.SensorData;
import com.cytelin.netview.model.StationInfo;

import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;

/**
 * An activity representing a list of Stations. In single-pane mode,
 * touching an item leads to a {@link StationDetailActivity} representing
 * item details. In two-pane mode, the activity presents the list of items and
 * item details side-by-side.
 */
public class StationListActivity extends AppCompatActivity implements SwipeRefreshLayout.OnRefreshListener, StationDataCallback {
    /**
     * Key for the selected station, used in this activity's saved state and, by
     * StationDetailFragment, in its own state and in the chart bundle.
     */
    public static final String KEY_STATION_INFO = "station_info";

    private StationAdapter mStationAdapter;
    /**
     * True only when the layout has the detail container; it decides what a station tap does.
     */
    private boolean mTwoPane;
    /**
     * Set in onServiceConnected and reset to null in onServiceDisconnected.
     */
    private HTTPService mHttpService;
    /**
     * Station last chosen in two-pane mode, kept across recreation; getStationLatestData fetches
     * data for it.
     */
    private StationInfo mStationInfo;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_station_list);

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        toolbar.setTitle(getTitle());

        if (findViewById(R.id.swipe_refresh_detail) != null) {
            // The detail container view is present only in the
            // two-pane layouts.
            mTwoPane = true;
        }

        if (savedInstanceState != null) {
            mStationInfo = savedInstanceState.getParcelable(KEY_STATION_INFO);
        }

        SwipeRefreshLayout swipeRefreshLayout = getStationSwipeRefresh();
        swipeRefreshLayout.setOnRefreshListener(this);

        View recyclerView = findViewById(R.id.station_list);
        setupRecyclerView((RecyclerView) recyclerView);
    }



    private void setupRecyclerView(@NonNull RecyclerView recyclerView) {
        mStationAdapter = new StationAdapter(new ComparativeArrayList<StationInfo>());
        recyclerView.setAdapter(mStationAdapter);
    }

    @Override
    public void onRefresh() {
        // Stations arrive one broadcast at a time and are appended, so the list is emptied first
        // and the new fetch rebuilds it.
        mStationAdapter.clear();
        try {
            // isParameterValid can throw NoSuchAlgorithmException; the catch below stops the
            // spinner and reports wrong server settings.
            if (mHttpService != null && mHttpService.isParameterValid()){
                mHttpService.getStationList();
            } else {
                // Nothing is fetched, so no station will stop the spinner.
                getStationSwipeRefresh().setRefreshing(false);
            }
        } catch (NoSuchAlgorithmException e) {
            getStationSwipeRefresh().setRefreshing(false);
            Snackbar.make(findViewById(R.id.station_list), R.string.wrong_server_settings, Snackbar.LENGTH_LONG)
                    .setAction("Action", null).show();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Registration and binding happen here and are undone in onPause, so broadcasts are
        // handled only while the activity is in the foreground, and each resume binds again.
        registerReceiver(mHTTPUpdateReceiver, makeHTTPUpdateIntentFilter());
        Intent intent = new Intent(this, HTTPService.class);
        bindService(intent, mServiceConnection, Context.BIND_AUTO_CREATE);
    }

    @Override
    protected void onPause() {
        // Mirror of onResume; unregisterReceiver and unbindService throw if nothing was registered
        // or bound, so these two methods must stay paired.
        unregisterReceiver(mHTTPUpdateReceiver);
        unbindService(mServiceConnection);
        super.onPause();
    }

    private final ServiceConnection mServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName componentName, IBinder binder){
            mHttpService = ((HTTPService.LocalBinder) binder).getService();
            // Stations are loaded only when the list is empty, so rebinding after a pause keeps
            // the existing rows instead of fetching them again.
            if (mStationAdapter.getItemCount() <= 0){
                getStationList();
            }
        }
        @Override
        public void onServiceDisconnected(ComponentName componentName){
            // Once this is null, onRefresh and getStationLatestData skip their service calls.
            mHttpService = null;
        }
    };

    private final BroadcastReceiver mHTTPUpdateReceiver = new BroadcastReceiver(){
        @Override
        public void onReceive(Context context, Intent intent){
            final String action = intent.getAction();
            // Every broadcast this receiver gets, errors included, sets the keep-screen-on flag
            // for this window; nothing in this class clears it.
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
            // Only the error and data actions are handled; the connected and disconnected actions
            // in the filter reach the switch and do nothing.
            switch (action) {
                case HTTPService.ERROR_MESSAGE:
                    // A failed fetch brings no station, so the error stops the spinner.
                    getStationSwipeRefresh().setRefreshing(false);
                    final String errorMessage = intent.getStringExtra(HTTPService.ERROR_MESSAGE);
                    // Error texts are matched by substring: a message containing both "list" and
                    // "finish" is shown as it is, one containing "No data" is replaced by the
                    // station_no_data string, and any other error only stops the spinner.
                    if (errorMessage.contains("list") && errorMessage.contains("finish")) {
                        Toast.makeText(getApplicationContext(), errorMessage,
                                Toast.LENGTH_LONG).show();
                    } else if (errorMessage.contains("No data")){
                        Toast.makeText(getApplicationContext(), R.string.station_no_data,
                                Toast.LENGTH_LONG).show();
                    }
                    break;
                case HTTPService.ACTION_DATA_AVAILABLE:
                    // The payload type picks the route: a StationInfo becomes a new row in the
                    // station list, a SensorData goes to the open detail fragment, and any other
                    // type is ignored.
                    Parcelable data = intent.getParcelableExtra(HTTPService.EXTRA_DATA);
                    if (data instanceof StationInfo){
                        setStation((StationInfo) data);
                        SwipeRefreshLayout swipeRefreshLayout = getStationSwipeRefresh();
                        if (swipeRefreshLayout.isRefreshing()){
                            swipeRefreshLayout.setRefreshing(false);
                        }
                    } else if (data instanceof SensorData){
                        sendDataToFragment((SensorData) data);
                    }
                    break;
            }
        }

    };

    /**
     * Subscribes to the four HTTPService actions; it is static because it uses no activity state.
     */
    public static IntentFilter makeHTTPUpdateIntentFilter() {
        final IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction(HTTPService.ACTION_HTTP_CONNECTED);
        intentFilter.addAction(HTTPService.ACTION_HTTP_DISCONNECTED);
        intentFilter.addAction(HTTPService.ACTION_DATA_AVAILABLE);
        intentFilter.addAction(HTTPService.ERROR_MESSAGE);
        return intentFilter;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.main, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.action_settings){
            startSettingsActivity();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putParcelable(KEY_STATION_INFO, mStationInfo);
    }

    private void startSettingsActivity(){
        Intent intent = new Intent(this, SettingsActivity.class);
        startActivity(intent);
    }

    /**
     * Starts the first load after binding. The spinner is turned on by hand because no swipe
     * started it, and a station or error broadcast turns it off. It needs mHttpService to be
     * non-null, which onServiceConnected ensures. If the parameters are invalid, nothing is
     * fetched and the spinner stays off.
     */
    private void getStationList(){
        try {
            if (mHttpService.isParameterValid()){
                getStationSwipeRefresh().setRefreshing(true);
                mHttpService.getStationList();
            }
        } catch (NoSuchAlgorithmException e) {
            // This path reports the no_such_algorithm string, while onRefresh reports
            // wrong_server_settings for the same exception.
            Snackbar.make(findViewById(R.id.station_list), R.string.no_such_algorithm, Snackbar.LENGTH_LONG)
                    .setAction("Action", null).show();
        }
    }

    private void setStation(StationInfo stationInfo){
        mStationAdapter.addItem(stationInfo);
    }

    @Override
    public void getStationLatestData() {
        if (mHttpService != null) {
            mHttpService.getStationLatestData(this.mStationInfo);
        }
    }

    private void sendDataToFragment(SensorData data){
        // Uses the tag given in the two-pane tap handler. If no such fragment exists, as in
        // single-pane mode or before any station is chosen, the reading is dropped.
        StationDetailFragment fragment = (StationDetailFragment) getSupportFragmentManager().findFragmentByTag("detail_fragment");
        if (fragment != null){
            fragment.addItem(data);
        }
    }

    /**
     * Spinner of the station list, separate from the detail fragment's swipe_refresh_layout.
     */
    private SwipeRefreshLayout getStationSwipeRefresh(){
        return (SwipeRefreshLayout) findViewById(R.id.swipe_refresh_station_list);
    }

    public class StationAdapter
            extends RecyclerView.Adapter<StationAdapter.ViewHolder> {

        private final ArrayList<StationInfo> modelList;
        /**
         * Adapter position of the highlighted station; -1 means no station is highlighted.
         */
        private int mSelectedItem = -1;

        public StationAdapter(ArrayList<StationInfo> items) {
            modelList = items;
        }

        @Override
        public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View view = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.station_list_content, parent, false);
            return new ViewHolder(view);
        }

        @Override
        public void onBindViewHolder(final ViewHolder holder, final int position) {
            holder.mItem = modelList.get(position);
            holder.mContentView.setText(modelList.get(position).getStationName());
            // From API 23 (M) the activity's getColor is applied to the row view. Below that, the
            // row is cast to CardView and coloured through the resources' getColor.
            if (mSelectedItem == position) {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    holder.mView.setBackgroundColor(getColor(R.color.colorPrimary));
                } else {
                    ((CardView) holder.mView).setCardBackgroundColor(getResources().getColor(R.color.colorPrimary));
                }
            } else {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    holder.mView.setBackgroundColor(getColor(android.R.color.background_light));
                } else {
                    ((CardView) holder.mView).setCardBackgroundColor(getResources().getColor(android.R.color.background_light));
                }
            }

            holder.mView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (mTwoPane) {
                        // The tapped row's index is looked up from its item rather than taken from
                        // the bind-time position. Tapping the already highlighted station skips
                        // the repaint but still reloads its detail.
                        if (mSelectedItem != modelList.indexOf(holder.mItem)) {
                            // Updating old as well as new positions
                            notifyItemChanged(mSelectedItem);
                            mSelectedItem = modelList.indexOf(holder.mItem);
                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                                holder.mView.setBackgroundColor(getColor(R.color.colorPrimary));
                            } else {
                                ((CardView) holder.mView).setCardBackgroundColor(getResources().getColor(R.color.colorPrimary));
                            }
                        }
                        // Stored before the fragment is created, so getStationLatestData and saved
                        // state refer to this station.
                        mStationInfo = holder.mItem;
                        Bundle arguments = new Bundle();
                        arguments.putParcelable(StationDetailFragment.ARG_ITEM_ID, holder.mItem);
                        StationDetailFragment fragment = new StationDetailFragment();
                        fragment.setArguments(arguments);
                        fragment.setStationDataCallback(StationListActivity.this);
                        // sendDataToFragment looks for the tag "detail_fragment". replace discards
                        // the previous detail fragment together with its rows.
                        getSupportFragmentManager().beginTransaction()
                                .replace(R.id.swipe_refresh_detail, fragment, "detail_fragment")
                                .commit();
                        // Readings requested here come back as SensorData broadcasts and are
                        // passed to the fragment just added.
                        mHttpService.getStationLatestData(holder.mItem);
                    } else {
                        Context context = v.getContext();
                        Intent intent = new Intent(context, StationDetailActivity.class);
                        // The station travels as a parcelable extra under the fragment's argument
                        // key.
                        intent.putExtra(StationDetailFragment.ARG_ITEM_ID, holder.mItem);

                        context.startActivity(intent);
                    }

                }
            });
        }

        @Override
        public int getItemCount() {
            return modelList.size();
        }

        public void addItem(StationInfo stationInfo) {
            // Each delivered station is appended at the end, and every row is rebound.
            modelList.add(stationInfo);
            this.notifyDataSetChanged();
        }

        public class ViewHolder extends RecyclerView.ViewHolder {
            public final View mView;
            public final TextView mContentView;
            public StationInfo mItem;

            public ViewHolder(View view) {
                super(view);
                mView = view;
                mContentView = (TextView) view.findViewById(R.id.content);
            }

            @Override
            public String toString() {
                return super.toString() + " '" + mContentView.getText() + "'";
            }
        }

        /**
         * Empties the station rows; onRefresh calls it before each new fetch.
         */
        public void clear() {
            modelList.clear();
            notifyDataSetChanged();
        }

        @Override
        public long getItemId(int position) { return 0; }
    }
}
