/*
 * Preference screen whose preference setup is delegated entirely to PreferenceHelper; the rootKey
 * argument is ignored.
 */
package com.mivorio.dev128364.app129234;

import android.os.Bundle;
import android.support.v7.preference.PreferenceFragmentCompat;

public class MivorioPreferencesFragment extends PreferenceFragmentCompat {

    @Override
    public final void onCreatePreferences(Bundle savedInstanceState, String rootKey) {
        PreferenceHelper.setupPreferences(this);
    }
}
