/*
 * Hosts the podcast settings screen and offers a static reader for the stored play mode. onCreate
 * inflates the layout, puts a PodcastPreferencesFragment into the podcast_pref_content container,
 * and sets the toolbar up as an action bar with an Up button. onOptionsItemSelected answers Up by
 * finishing the activity. getPlayMode reads the same default shared preferences that the fragment
 * edits, under the fragment's PREF_PLAY_MODE key, so both must agree on that key and on storing
 * PlayMode constant names.
 */
package com.mivorio.dev137436.app280497;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;

public class PodcastPreferences extends AppCompatActivity {

    protected Toolbar toolbar;

    /**
     * Returns STREAM when nothing is stored. A stored string that is not a PlayMode constant name
     * makes valueOf throw IllegalArgumentException.
     */
    public static PlayMode getPlayMode(Context context) {
        PlayMode playMode = PlayMode.STREAM;
        String mode = PlayMode.STREAM.name();
        SharedPreferences sharedPreferences = android.support.v7.preference.PreferenceManager.getDefaultSharedPreferences(context);
        if (sharedPreferences != null) {
            mode = sharedPreferences.getString(PodcastPreferencesFragment.PREF_PLAY_MODE, PlayMode.STREAM.name());
            playMode = PlayMode.valueOf(mode);
        }
        return playMode;
    }

    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.podcast_preferences_layout);
        // replace swaps out any fragment already in the container, so only one preferences
        // fragment is shown there.
        getSupportFragmentManager().beginTransaction().replace(R.id.podcast_pref_content, new PodcastPreferencesFragment()).commit();
        this.toolbar = (Toolbar) findViewById(R.id.toolbar);
        if (this.toolbar != null) {
            setSupportActionBar(this.toolbar);
        }
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayShowHomeEnabled(true);
            actionBar.setDisplayUseLogoEnabled(false);
            actionBar.setHomeButtonEnabled(true);
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setDisplayShowTitleEnabled(true);
            actionBar.setTitle(R.string.options_menu_preferences);
        }
    }

    public boolean onOptionsItemSelected(MenuItem item) {
        // Up closes this screen, but the item is still passed to the base class.
        if (item.getItemId() == android.R.id.home) {
            finish();
        }
        return super.onOptionsItemSelected(item);
    }

    protected void onStart() {
        super.onStart();
    }

    protected void onResume() {
        super.onResume();
    }

    protected void onStop() {
        super.onStop();
        // Reports the stop to AdLoader after the base class has handled it.
        AdLoader.onActivityStop(this);
    }
}
