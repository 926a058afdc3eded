/*
 * Puts one PreferenceFragment over the whole content view, and its widgets, inflated from
 * R.xml.preferences, write each setting as it changes.
 */
package com.ixvozo.flickuma;

import android.os.Bundle;
import android.preference.PreferenceFragment;
import android.support.v7.app.AppCompatActivity;

/**
 * The settings: play_sound, play_bgm and show_hint in the default SharedPreferences, each on by
 * default.
 */
public class FKMConfigActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Only on first creation: after a restart the fragment manager brings the fragment back
        // itself, and replacing it again would make a new one.
        if (savedInstanceState == null) {
            getFragmentManager().beginTransaction()
                    .replace(android.R.id.content, new ConfigFragment())
                    .commit();
        }
    }

    public static class ConfigFragment extends PreferenceFragment {
        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            addPreferencesFromResource(R.xml.preferences);
        }
    }
}
