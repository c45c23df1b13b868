package com.mivorio.dev128364.app129234;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;

/** Starts the app's screens and tells the app's version. */
public final class IntentLauncher {
    private IntentLauncher() {
    }

    /** The manifest's versionName, or "" if the package can't be read. */
    public static String getAppVersion(Context context) {
        try {
            // versionName is null when the manifest declares none.
            return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            return "";
        }
    }

    /** Starts the intent from the activity; throws ActivityNotFoundException if nothing handles it. */
    public static void launch(Activity activity, Intent intent) {
        activity.startActivity(intent);
    }
}
