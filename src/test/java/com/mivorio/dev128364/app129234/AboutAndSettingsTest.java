/*
 * Robolectric tests for the about screen and the two settings screens. Each screen is opened from
 * the home menu where it has an entry, and its texts, stored choices and Up navigation are
 * checked.
 */
package com.mivorio.dev128364.app129234;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.databinding.DataBindingUtil;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.preference.ListPreference;
import android.support.v7.preference.PreferenceFragmentCompat;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.mivorio.dev128364.app129234.binding.SettingsLayoutBinding;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class AboutAndSettingsTest {

    /** Picks an item of the home screen's options menu and returns the intent it starts. */
    static Intent pickOnHome(int itemId) {
        // The click must be handled for the test to go on; the started intent is then taken from
        // the shadow, so the target screen is never launched here.
        HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().visible().get();
        assertTrue(shadowOf(home).clickMenuItem(itemId));
        return shadowOf(home).getNextStartedActivity();
    }

    static String text(AppCompatActivity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    @Test
    public void aboutShowsTheAppAndItsLinksOpenTheBrowser() {
        Intent intent = pickOnHome(R.id.about);
        MivorioAboutActivity about = Robolectric.buildActivity(MivorioAboutActivity.class, intent).setup().get();

        assertEquals("About Mivorio", about.getSupportActionBar().getTitle().toString());
        assertEquals("Version 5.2.0", text(about, R.id.app_version));
        assertEquals("Developed by Sample Developer", text(about, R.id.app_developer));
        assertEquals("Build 5.2.0/2.0", text(about, R.id.build_version));
        assertEquals("Copyright 2020", text(about, R.id.copyright));
        assertEquals("Made with Mivorio", text(about, R.id.about_mivorio));
        // analytics is off and no consent is required, so the notice is hidden
        assertEquals(View.GONE, about.findViewById(R.id.analytics_notice).getVisibility());
        assertEquals(View.VISIBLE, about.findViewById(R.id.app_developer).getVisibility());

        // A tap on the banner must start an ACTION_VIEW intent; only the start of its address is
        // checked.
        about.findViewById(R.id.mivorio_banner).performClick();
        Intent link = shadowOf(about).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, link.getAction());
        assertTrue(link.getDataString().startsWith("http://www.mivorio.com/"));

        // Up is sent as the home item id and must leave the screen finishing.
        shadowOf(about).clickMenuItem(android.R.id.home);
        assertTrue(about.isFinishing());
    }

    @Test
    public void podcastPreferencesShowAndStoreTheDefaultPlayMode() {
        PodcastPreferences screen = Robolectric.buildActivity(PodcastPreferences.class).setup().get();
        // The preference list sits in a fragment in the podcast_pref_content container;
        // DEFAULT_PLAY_MODE is the key the play mode is stored under.
        PreferenceFragmentCompat fragment = (PreferenceFragmentCompat) screen.getSupportFragmentManager().findFragmentById(R.id.podcast_pref_content);
        ListPreference playMode = (ListPreference) fragment.findPreference("DEFAULT_PLAY_MODE");

        assertEquals("Settings", screen.getSupportActionBar().getTitle().toString());
        // With no stored value the list shows Stream and the getter returns STREAM, so the
        // preference's default and the getter's default agree.
        assertEquals("Stream", playMode.getSummary().toString());
        assertEquals(PlayMode.STREAM, PodcastPreferences.getDefaultPlayMode(screen));

        // setValue stores the choice, and reading it back through the application context shows
        // that any context can read it, not only this screen.
        playMode.setValue("CACHE");
        assertEquals("Download, then play", playMode.getSummary().toString());
        assertEquals(PlayMode.CACHE, PodcastPreferences.getDefaultPlayMode(RuntimeEnvironment.getApplication()));
    }

    @Test
    public void appSettingsOpenFromHomeInTheSettingsShell() {
        Intent intent = pickOnHome(R.id.settings);
        MivorioSettingsActivity settings = Robolectric.buildActivity(MivorioSettingsActivity.class, intent).setup().visible().get();

        PreferenceFragmentCompat fragment = (PreferenceFragmentCompat) settings.getSupportFragmentManager().findFragmentById(R.id.settings_content);
        // The settings shell must host the app's own preferences fragment, which shows the same
        // play-mode entry as the podcast screen.
        assertTrue(fragment instanceof MivorioPreferencesFragment);
        ListPreference playMode = (ListPreference) fragment.findPreference("DEFAULT_PLAY_MODE");
        assertEquals("Stream", playMode.getSummary().toString());
        // The summary follows a new choice.
        playMode.setValue("CACHE");
        assertEquals("Download, then play", playMode.getSummary().toString());
        assertEquals("Settings", settings.getSupportActionBar().getTitle().toString());
        // The first child of the content frame is the root the activity set; finding a
        // SettingsLayoutBinding on it shows the layout was set through data binding.
        View shell = ((ViewGroup) settings.findViewById(android.R.id.content)).getChildAt(0);
        assertTrue(DataBindingUtil.getBinding(shell) instanceof SettingsLayoutBinding);
        assertTrue(shadowOf(settings).clickMenuItem(android.R.id.home));
        assertTrue(settings.isFinishing());
    }
}
