package com.mivorio.dev137436.app280497;

import android.content.SharedPreferences;
import android.support.v7.preference.ListPreference;
import android.support.v7.preference.Preference;
import android.support.v7.preference.PreferenceFragmentCompat;
import android.support.v7.preference.PreferenceScreen;

/**
 * Keeps each list preference's summary showing its current value. It listens for changes only
 * between onResume and onPause.
 */
public class PodcastPreferencesFragment extends PreferenceFragmentCompat implements SharedPreferences.OnSharedPreferenceChangeListener {
    public static final String PREF_PLAY_MODE = "DEFAULT_PLAY_MODE";
    private ListPreference playModePreference;

    // Inflates the preference screen, binds it and looks up the play mode preference
    public final void a() {
        // The exception message gives the rule: call this only after super.onCreate, while a_4 is
        // still null.
        if (this.a_4 == null) {
            throw new RuntimeException("This should be called after super.onCreate.");
        }
        PreferenceScreen screen = this.a_4.a(d_3, this.a_4.c_3);
        boolean screenChanged;
        // The old screen gets l() and is replaced only when inflation returns a different screen.
        // screenChanged gates the message posted below.
        if (screen != this.a_4.c_3) {
            android.support.v7.preference.d manager = this.a_4;
            if (manager.c_3 != null) {
                manager.c_3.l();
            }
            manager.c_3 = screen;
            screenChanged = true;
        } else {
            screenChanged = false;
        }
        if (screenChanged && screen != null) {
            b = true;
            // The hasMessages check keeps at most one message 1 queued at a time.
            if (c_3 && !e.hasMessages(1)) {
                e.obtainMessage(1).sendToTarget();
            }
        }
        // onResume dereferences this field, so the screen must hold a ListPreference keyed
        // PREF_PLAY_MODE.
        playModePreference = (ListPreference) this.a_4.c_3.b(PREF_PLAY_MODE);
    }

    public void onPause() {
        super.onPause();
        SharedPreferences sharedPreferences = android.support.v7.preference.d.a(getActivity());
        if (sharedPreferences != null) {
            // Keep this paired with the registration in onResume, so the listener is never
            // attached twice or left attached while paused.
            sharedPreferences.unregisterOnSharedPreferenceChangeListener(this);
        }
    }

    public void onResume() {
        super.onResume();
        playModePreference.a((CharSequence) playModePreference.f().toString());
        SharedPreferences sharedPreferences = android.support.v7.preference.d.a(getActivity());
        if (sharedPreferences != null) {
            sharedPreferences.registerOnSharedPreferenceChangeListener(this);
        }
    }

    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
        Preference pref = a(key);
        // This also skips a null result, for a key that has no preference on this screen.
        if (pref instanceof ListPreference) {
            pref.a(((ListPreference) pref).f());
        }
    }
}
