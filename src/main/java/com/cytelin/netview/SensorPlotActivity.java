/*
 * Activity with no behaviour beyond AppCompatActivity's own.
 */
package com.cytelin.netview;

import android.support.v7.app.AppCompatActivity;

public class SensorPlotActivity extends AppCompatActivity {

}
