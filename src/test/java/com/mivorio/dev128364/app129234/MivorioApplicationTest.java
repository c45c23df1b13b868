/*
 * Checks that the app's foreground state, as seen by both Analytics and Consent, follows its
 * screens as a whole. The state stays set while any HomeActivity is started, and it clears only
 * once the last one stops, ending one analytics session.
 */
package com.mivorio.dev128364.app129234;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class MivorioApplicationTest {
    @Test
    public void foregroundAndBackgroundReachConsentAndAnalytics() {
        // The static counter may already hold sessions ended by earlier tests in the same run, so
        // the checks compare against this baseline rather than zero.
        int ended = Analytics.sessionsEnded;
        ActivityController<HomeActivity> first = Robolectric.buildActivity(HomeActivity.class).setup();
        assertTrue(Analytics.inForeground);
        assertTrue(Consent.inForeground);

        // Moving to a second screen before the first stops keeps the app in the foreground.
        ActivityController<HomeActivity> second = Robolectric.buildActivity(HomeActivity.class).setup();
        // The second screen is still started, so stopping the first neither clears the flags nor
        // ends a session.
        first.pause().stop();
        assertTrue(Analytics.inForeground);
        assertEquals(ended, Analytics.sessionsEnded);

        // Now no screen is started, so both flags clear and the count rises by exactly one, for
        // example from 3 to 4.
        second.pause().stop();
        assertFalse(Analytics.inForeground);
        assertFalse(Consent.inForeground);
        assertEquals(ended + 1, Analytics.sessionsEnded);
    }
}
