package com.cytelin.netview;

import android.os.Bundle;
import android.preference.PreferenceActivity;

/**
 * Edits the server address (host:port), user, password and group that HTTPService reads.
 */
public class SettingsActivity extends PreferenceActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        addPreferencesFromResource(R.xml.preferences);
    }
}
