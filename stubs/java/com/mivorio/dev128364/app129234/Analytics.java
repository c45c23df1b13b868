// Stand-in for the app's analytics SDK wrapper. It sends nothing; it only keeps the state that
// the application and the screens tell it, so a run can see what the app reported.
package com.mivorio.dev128364.app129234;

import android.app.Activity;
import android.app.Application;
import android.content.Context;

public final class Analytics {
    static boolean initialized;
    static boolean inForeground;
    static int sessionsEnded;
    static String screen;
    static String lastEvent;

    private Analytics() {
    }

    public static void init(Application application) {
        initialized = true;
    }

    public static void onAppForeground(Context context) {
        inForeground = true;
    }

    public static void onAppBackground(Context context) {
        inForeground = false;
    }

    public static void endSession(Context context) {
        sessionsEnded++;
    }

    public static void startScreen(Activity activity, String name) {
        screen = name;
    }

    public static void stopScreen(Activity activity) {
        screen = null;
    }

    public static boolean isEnabled(Context context) {
        return false;
    }

    public static void trackEvent(String category, String action, String label) {
        lastEvent = category + "/" + action + "/" + label;
    }
}
