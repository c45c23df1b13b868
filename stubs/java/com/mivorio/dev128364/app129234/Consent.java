// Stand-in for the app's user-consent SDK wrapper. No consent form is shown; it only keeps
// whether the app told it that it is in the foreground.
package com.mivorio.dev128364.app129234;

import android.content.Context;

public final class Consent {
    static boolean inForeground;

    private Consent() {
    }

    public static void onAppForeground() {
        inForeground = true;
    }

    public static void onAppBackground(Context context) {
        inForeground = false;
    }

    public static boolean isRequired() {
        return false;
    }
}
