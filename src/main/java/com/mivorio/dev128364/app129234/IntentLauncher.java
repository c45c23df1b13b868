package com.mivorio.dev128364.app129234;

import android.content.Context;
import android.content.pm.PackageManager;

public final class IntentLauncher {
    private IntentLauncher() {
    }

    /** The manifest's versionName, or "" if the package can't be read. */
    public static String getAppVersion(Context context) {
        try {
            return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            return "";
        }
    }
}
