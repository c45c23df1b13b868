package com.mivorio.dev128364.app129234;

import android.support.v7.preference.ListPreference;
import android.support.v7.preference.PreferenceFragmentCompat;
import android.support.v7.preference.PreferenceGroup;

/** Builds the settings screens. */
public final class PreferenceHelper {
    private PreferenceHelper() {
    }

    /** The app settings: the only setting the app reads is the podcasts' default play mode. */
    public static void setupPreferences(PreferenceFragmentCompat fragment) {
        fragment.addPreferencesFromResource(R.xml.podcast_prefs);
        prepareFragment(fragment);
    }

    /** Each list shows its chosen entry as its summary, and the summary follows a new choice. */
    public static void prepareFragment(PreferenceFragmentCompat fragment) {
        PreferenceGroup screen = fragment.getPreferenceScreen();
        // Only the screen's direct children are looked at, so lists inside categories keep their
        // own summaries.
        for (int i = 0; i < screen.getPreferenceCount(); i++) {
            if (screen.getPreference(i) instanceof ListPreference) {
                ListPreference list = (ListPreference) screen.getPreference(i);
                // "%s" makes a ListPreference show its current entry, and the summary follows each
                // new choice.
                list.setSummary("%s");
            }
        }
    }
}
