package com.mivorio.dev128364.app129234;

import android.content.Context;
import android.content.Intent;

import java.util.Arrays;

/** Facts about the app's screens, which R.array.activity_000_classes lists by class name. */
public final class AppInfo {
    private AppInfo() {
    }

    /** The index of the context's screen in the app's list of screens, or -1. */
    public static int getThemeId(Context context) {
        // Matches on the simple class name, so the array holds names without their package.
        return Arrays.asList(context.getResources().getStringArray(R.array.activity_000_classes))
                .indexOf(context.getClass().getSimpleName());
    }

    /** The index of the screen of that class (full name) in the app's list of screens, or -1. */
    public static int getActivityIndex(Context context, String className) {
        return Arrays.asList(context.getResources().getStringArray(R.array.activity_000_classes))
                .indexOf(className.substring(className.lastIndexOf('.') + 1));
    }

    /** The title of the screen at that index of the app's list of screens ("" for none). */
    public static String getActivityTitle(Context context, int index) {
        String[] classNames = context.getResources().getStringArray(R.array.activity_000_classes);
        if (index < 0 || index >= classNames.length) {
            return "";
        }
        // Reads the string resource "<class>_activity_title". getIdentifier gives 0 when there is
        // none, and getString(0) then throws Resources.NotFoundException.
        return context.getString(context.getResources().getIdentifier(classNames[index] + "_activity_title", "string", context.getPackageName()));
    }

    /** An intent that returns to the open screen of that class (or opens it). */
    public static Intent buildIntent(Context context, Class<?> activityClass) {
        // CLEAR_TOP finishes the screens above an open instance, and SINGLE_TOP hands it the
        // intent through onNewIntent instead of recreating it.
        return new Intent(context, activityClass).addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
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
        // Pass -1 to get the label from the manifest instead.
        return key != -1 ? context.getString(key) : String.valueOf(context.getApplicationInfo().loadLabel(context.getPackageManager()));
    }
}
