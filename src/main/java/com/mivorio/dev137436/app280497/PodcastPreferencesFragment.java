/*
 * Shows the podcast preference screen and keeps each list preference's summary equal to its chosen
 * entry. The screen comes from the podcast_preferences XML, and the play mode list is found by
 * PREF_PLAY_MODE, the same key PodcastPreferences.getPlayMode reads. A change listener on the
 * default shared preferences is registered in onResume and removed in onPause, so summaries follow
 * changes only while the fragment is resumed.
 */
package com.mivorio.dev137436.app280497;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v7.preference.ListPreference;
import android.support.v7.preference.Preference;
import android.support.v7.preference.PreferenceFragmentCompat;
import android.support.v7.preference.PreferenceScreen;

public class PodcastPreferencesFragment extends PreferenceFragmentCompat implements SharedPreferences.OnSharedPreferenceChangeListener {
    /**
     * The value stored under this key is a PlayMode constant name. Renaming the key would leave
     * already saved values unread.
     */
    public static final String PREF_PLAY_MODE = "DEFAULT_PLAY_MODE";
    private ListPreference playModePreference;

    // Inflates the preference screen, binds it and looks up the play mode preference
    @Override
    public final void onCreatePreferences(Bundle savedInstanceState, String rootKey) {
        addPreferencesFromResource(R.xml.podcast_preferences);
        playModePreference = (ListPreference) findPreference(PREF_PLAY_MODE);
    }

    public void onPause() {
        super.onPause();
        SharedPreferences sharedPreferences = android.support.v7.preference.PreferenceManager.getDefaultSharedPreferences(getActivity());
        if (sharedPreferences != null) {
            sharedPreferences.unregisterOnSharedPreferenceChangeListener(this);
        }
    }

    public void onResume() {
        super.onResume();
        // The summary is set here because the listener only reports later changes, not the value
        // already stored.
        playModePreference.setSummary(playModePreference.getEntry().toString());
        SharedPreferences sharedPreferences = android.support.v7.preference.PreferenceManager.getDefaultSharedPreferences(getActivity());
        if (sharedPreferences != null) {
            sharedPreferences.registerOnSharedPreferenceChangeListener(this);
        }
    }

    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
        // findPreference gives null for a key that is not on this screen, and instanceof skips
        // those as well as preferences that are not lists.
        Preference pref = findPreference(key);
        if (pref instanceof ListPreference) {
            pref.setSummary(((ListPreference) pref).getEntry());
        }
    }
}
