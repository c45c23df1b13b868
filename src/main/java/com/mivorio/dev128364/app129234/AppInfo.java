package com.mivorio.dev128364.app129234;

import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;

/** Settings of the app and its screens. */
public final class AppInfo {
    private AppInfo() {
    }

    /** The theme of the screen (its manifest theme, else the app's). */
    public static int getThemeId(Context context) {
        if (context instanceof Activity) {
            try {
                return context.getPackageManager().getActivityInfo(((Activity) context).getComponentName(), 0).getThemeResource();
            } catch (PackageManager.NameNotFoundException e) {
                // the app's theme below
            }
        }
        return context.getApplicationInfo().theme;
    }

    /** How screens show ads: 0, none, since this build's AdLoader is a stand-in. */
    public static int getAdMode(Context context) {
        return 0;
    }
}
