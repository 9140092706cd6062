package com.pridario.CallLog;

import android.os.Bundle;
import android.preference.PreferenceActivity;

/**
 * The settings screen. Its check box "contactIdentity" (on by default) is stored in the default
 * shared preferences; the lists read it to decide whether to show contact names and photos.
 */
public class SettingsActivity extends PreferenceActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        addPreferencesFromResource(R.xml.settings);
    }
}
