/*
 * Robolectric checks of shared screen behaviour: the home list built from a class-name array, the
 * toolbar title and Up of a listed screen, and an audio screen's options menu.
 */
package com.mivorio.dev128364.app129234;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Intent;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.widget.ListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.fakes.RoboMenuItem;

@RunWith(RobolectricTestRunner.class)
public class MivorioActivityTest {
    @Test
    public void homeListsEveryBuiltScreenUnderItsTitle() {
        HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
        // The array holds simple class names, and each row's title is looked up by name. A missing
        // "<class>_activity_title" string makes getIdentifier return 0, and getString then throws.
        String[] classes = home.getResources().getStringArray(R.array.activity_000_classes);
        ListView list = home.findViewById(R.id.list);
        // The adapter must have exactly one row per class name, in the same order.
        assertEquals(classes.length, list.getAdapter().getCount());
        for (int i = 0; i < classes.length; i++) {
            int title = home.getResources().getIdentifier(classes[i] + "_activity_title", "string", home.getPackageName());
            assertEquals(home.getString(title), list.getAdapter().getItem(i));
        }
        // The home screen is no screen's child: it has no Up.
        assertFalse(home.isParentReachable());
    }

    @Test
    public void aListedScreenShowsItsTitleInTheToolbarAndGoesUpHome() {
        Website123102 screen = Robolectric.buildActivity(Website123102.class).setup().get();
        Toolbar toolbar = screen.findViewById(R.id.toolbar);
        assertEquals(screen.getString(R.string.Website123102_activity_title), toolbar.getTitle());
        // DISPLAY_HOME_AS_UP must be among the display options, so the Up arrow is shown.
        assertTrue((((AppCompatActivity) screen).getSupportActionBar().getDisplayOptions()
                & android.support.v7.app.ActionBar.DISPLAY_HOME_AS_UP) != 0);

        // Up must start the home screen with FLAG_ACTIVITY_CLEAR_TOP, which reuses an existing
        // home screen and closes those above it, and it must finish this screen.
        assertTrue(screen.onOptionsItemSelected(new RoboMenuItem(android.R.id.home)));
        Intent up = shadowOf(screen).getNextStartedActivity();
        assertEquals(HomeActivity.class.getName(), up.getComponent().getClassName());
        assertTrue((up.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0);
        assertTrue(screen.isFinishing());
    }

    @Test
    public void anAudioScreensMenuIsShownThroughTheCommonMenu() {
        // The radio screen binds to the audio service while it is set up. The service is therefore
        // created first, and its binder is registered for that component name.
        AudioService audio = Robolectric.buildService(AudioService.class).create().get();
        shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindService(
                new ComponentName(RuntimeEnvironment.getApplication(), AudioService.class), audio.onBind(null));
        Radio263006 screen = Robolectric.buildActivity(Radio263006.class).setup().get();
        RoboMenu menu = new RoboMenu(screen);
        // The share item must be in the menu the screen builds, and it must be visible.
        assertTrue(screen.onCreateOptionsMenu(menu));
        assertTrue(menu.findItem(R.id.share).isVisible());
    }
}
