package com.normetia.birdalarmclock.free;

import android.os.Bundle;
import android.preference.PreferenceActivity;

/**
 * The settings that the alarm screen reads from the default shared preferences.
 */
public class SettingsActivity extends PreferenceActivity {
    @Override
    protected void onCreate(Bundle icicle) {
        super.onCreate(icicle);
        addPreferencesFromResource(R.xml.preferences);
    }
}
