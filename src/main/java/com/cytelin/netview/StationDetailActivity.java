package com.cytelin.netview;

import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.IBinder;
import android.os.Parcelable;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.WindowManager;
import android.widget.Toast;

import com.cytelin.netview.http.HTTPService;
import com.cytelin.netview.model.SensorData;
import com.cytelin.netview.model.StationInfo;

/**
 * An activity representing a single Station detail screen.
 */
public class StationDetailActivity extends AppCompatActivity implements StationDataCallback {
    private StationInfo mStationInfo;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_station_detail);

        Toolbar toolbar = (Toolbar) findViewById(R.id.detail_toolbar);
        setSupportActionBar(toolbar);

        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
        }

        // On a fresh start the station comes from the ARG_ITEM_ID extra and is handed to a new
        // detail fragment.
        if (savedInstanceState == null) {
            mStationInfo = getIntent().getParcelableExtra(StationDetailFragment.ARG_ITEM_ID);

            Bundle arguments = new Bundle();
            arguments.putParcelable(StationDetailFragment.ARG_ITEM_ID, mStationInfo);

            StationDetailFragment fragment = new StationDetailFragment();
            // The callback is not kept across recreation, so the restore branch sets it again.
            fragment.setStationDataCallback(this);
            fragment.setArguments(arguments);
            // The tag "detail_fragment" is what the restore branch and sendDataToFragment look up.
            getSupportFragmentManager().beginTransaction().
                    add(R.id.swipe_refresh_detail, fragment, "detail_fragment").commit();
        } else {
            // we are currently handling a screen rotation here
            mStationInfo = savedInstanceState.getParcelable(StationListActivity.KEY_STATION_INFO);

            // get current instance of the detail fragment and set our callback to it
            StationDetailFragment frgDetail = (StationDetailFragment) getSupportFragmentManager().findFragmentByTag("detail_fragment");
            // Assumes the framework re-created the tagged fragment, which is then pointed at this
            // new activity.
            frgDetail.setStationDataCallback(this);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        if (id == android.R.id.home) {
            // The Up button navigates back to the station list.
            navigateUpTo(new Intent(this, StationListActivity.class));
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    private HTTPService mHttpService;

    @Override
    public void onResume() {
        super.onResume();

        // Registration and binding run on every resume and are undone in onPause, so the pairs
        // must stay symmetric.
        registerReceiver(mHTTPUpdateReceiver, StationListActivity.makeHTTPUpdateIntentFilter());
        Intent serviceIntent = new Intent(this, HTTPService.class);
        // Each connection triggers getStationLatestData, so every resume refetches.
        bindService(serviceIntent, mServiceConnection, BIND_AUTO_CREATE);
    }

    @Override
    public void onPause() {
        // Must mirror onResume exactly; unregistering or unbinding without a matching registration
        // throws.
        unregisterReceiver(mHTTPUpdateReceiver);
        unbindService(mServiceConnection);

        super.onPause();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putParcelable(StationListActivity.KEY_STATION_INFO, mStationInfo);
    }

    /**
     * The {@link BroadcastReceiver} should receive data from service layer
     */
    private final BroadcastReceiver mHTTPUpdateReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Once any broadcast arrives, the screen is kept on.
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

            switch (intent.getAction()) {
                case HTTPService.ACTION_DATA_AVAILABLE:
                    // There has been some data available from the HTTP service.
                    // Categorize the data and do right things
                    Parcelable model = intent.getParcelableExtra(HTTPService.EXTRA_DATA);

                    // Only SensorData goes to the fragment; other models are ignored.
                    if (model instanceof SensorData) {
                        sendDataToFragment((SensorData)model);
                    }
                    break;

                case HTTPService.ERROR_MESSAGE:
                    String msg = intent.getStringExtra(HTTPService.ERROR_MESSAGE);

                    // Service couldn't find a gateway or gateway list
                    if (msg.contains("list")
                            && msg.contains("finish")) {
                        Toast.makeText(getApplicationContext(), msg, Toast.LENGTH_SHORT).show();
                    }
                    else if (msg.contains("No data")) {
                        Toast.makeText(getApplicationContext(), R.string.station_no_data, Toast.LENGTH_LONG).show();
                    }
                    break;
            }
        }
    };

    private void sendDataToFragment(SensorData data) {
        // if there is an instance of detail fragment, pass the data to it
        StationDetailFragment frgDetail = (StationDetailFragment) getSupportFragmentManager().findFragmentByTag("detail_fragment");

        // With no fragment attached the data is dropped.
        if (frgDetail != null) {
            frgDetail.addItem(data);
        }
    }

    /**
     * The {@link android.content.ServiceConnection} object
     */
    private final ServiceConnection mServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName componentName, IBinder service) {
            mHttpService = ((HTTPService.LocalBinder) service).getService();
            getStationLatestData();
        }

        @Override
        public void onServiceDisconnected(ComponentName componentName) {
            mHttpService = null;
        }
    };

    @Override
    public void getStationLatestData() {
        // Called from onServiceConnected and through the fragment's callback; before the service
        // is connected, onServiceConnected fetches.
        if (mHttpService != null) {
            mHttpService.getStationLatestData(mStationInfo);
        }
    }
}
