/*
 * Shows the app's settings: binds settings_layout, inflates its banner stub, sets the screen title
 * and puts a MivorioPreferencesFragment into R.id.settings_content if that container is still
 * empty.
 */
package com.mivorio.dev128364.app129234;

import android.databinding.DataBindingUtil;

import com.mivorio.dev128364.app129234.binding.SettingsLayoutBinding;

/** Hosts the app settings (MivorioPreferencesFragment) in the settings_layout shell; opened from the home screen's menu. */
public class MivorioSettingsActivity extends MivorioActivity {

    @Override
    protected void setContentView() {
        SettingsLayoutBinding binding = DataBindingUtil.setContentView(this, R.layout.settings_layout);
        binding.bannerStub.getViewStub().inflate();
        setTitle(R.string.options_menu_preferences);
        // When the activity is recreated, the fragment manager has already restored the fragment
        // here. Replacing it again would build a new one and drop the restored one's state.
        if (getSupportFragmentManager().findFragmentById(R.id.settings_content) == null) {
            getSupportFragmentManager().beginTransaction()
                    .replace(R.id.settings_content, new MivorioPreferencesFragment())
                    .commit();
        }
    }

    @Override
    protected boolean isDetailActivity() {
        return true;
    }

    @Override
    protected boolean isParentReachable() {
        return true;
    }
}
