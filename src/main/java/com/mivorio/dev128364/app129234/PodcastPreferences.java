/*
 * Hosts the podcast settings screen: it inflates a layout, places PodcastPreferencesFragment in
 * its content container, and uses the toolbar as an action bar whose up button closes the
 * activity. getDefaultPlayMode lets other code read the chosen play mode from the default shared
 * preferences, the same store the fragment edits, with STREAM as the fallback.
 */
package com.mivorio.dev128364.app129234;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.preference.PreferenceManager;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;

public class PodcastPreferences extends AppCompatActivity {

    protected Toolbar toolbar;

    /**
     * Reads the DEFAULT_PLAY_MODE key that the fragment's list preference writes; an absent key
     * gives STREAM, and a stored string that is not a PlayMode name makes valueOf throw.
     */
    public static PlayMode getDefaultPlayMode(Context appContext) {
        PlayMode defaultPlayMode = PlayMode.STREAM;

        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(appContext);
        if (pref != null) {
            defaultPlayMode = PlayMode.valueOf(pref.getString("DEFAULT_PLAY_MODE", PlayMode.STREAM.name()));
        }

        return defaultPlayMode;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.podcast_preferences_layout);
        getSupportFragmentManager()
                .beginTransaction()
                .replace(R.id.podcast_pref_content, new PodcastPreferencesFragment())
                .commit();

        toolbar = (Toolbar)findViewById(R.id.toolbar);
        if (toolbar != null) {
            setSupportActionBar(toolbar);
        }

        ActionBar actionBar = getSupportActionBar();
        if(actionBar != null) {
            actionBar.show();
            actionBar.setDisplayShowHomeEnabled(false);
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setHomeButtonEnabled(true);
            actionBar.setTitle(R.string.options_menu_preferences);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        // Up in the action bar just finishes this activity and returns to whatever started it.
        if (id == android.R.id.home) {
            finish();
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onStart() {
        // Screen tracking starts when the activity becomes visible and is stopped in onStop.
        super.onStart();
        Analytics.startScreen(this, "Podcast Settings");
    }

    @Override
    public void onStop() {
        super.onStop();
        // The screen is stopped after super.onStop, matching the order used in onStart.
        Analytics.stopScreen(this);
        Analytics.stopScreen(this);
    }

}
