package com.mivorio.dev128364.app129234;

import android.content.Context;

/**
 * Configuration values of the app.
 */
public final class AppInfo {
    private AppInfo() {
    }

    /** The app's theme resource id. */
    public static int getThemeId(Context context) {
        return context.getApplicationInfo().theme;
    }
}
