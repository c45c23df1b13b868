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

    /** The key getAppName reads the app's name under: its string resource. */
    public static int getKey(Context context) {
        return R.string.app_name;
    }

    /** The app's name from the string resource key, or its label when key is -1. */
    public static String getAppName(Context context, int key) {
        return key != -1 ? context.getString(key) : String.valueOf(context.getApplicationInfo().loadLabel(context.getPackageManager()));
    }
}
