/*
 * Application subclass that installs MultiDex, keeps static handles to the application context and
 * resources, and tracks whether any activity is visible. A lifecycle callback counts started
 * activities and notifies the foreground listener when the count moves from 0 to 1 or from 1 to 0.
 * That listener forwards the change to the consent and analytics code. Analytics, SDK setup and ad
 * loading are initialised in onCreate.
 */
package com.mivorio.dev128364.app129234;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.res.Resources;
import android.os.Bundle;
import android.support.multidex.MultiDex;

public class MivorioApplication extends AirBopApplication {

    public interface ForegroundListener {
        void onForegroundChanged(boolean foreground);
    }

    /**
     * The static context and resources are null until onCreate runs, so callers must not use the
     * getters earlier than that.
     */
    private static Context appContext;
    private static Resources resources;
    public static ForegroundListener foregroundListener;

    public static Resources getAppResources() {
        return resources;
    }

    /**
     * Going to the background also ends the analytics session, using the passed context rather
     * than the static one.
     */
    static void handleVisibilityChange(Context context, boolean foreground) {
        if (foreground) {
            Consent.onAppForeground();
            Analytics.onAppForeground(appContext);
        } else {
            Consent.onAppBackground(appContext);
            Analytics.onAppBackground(appContext);
            Analytics.endSession(context);
        }
    }

    /**
     * Number of activities between onStart and onStop; crossing the 0/1 boundary marks an
     * app-level foreground change.
     */
    public int startedActivityCount = 0;

    public static Context getAppContext() {
        return appContext;
    }

    @Override
    protected void attachBaseContext(Context base) {
        super.attachBaseContext(base);
        // MultiDex must be installed here, before onCreate, so that classes from secondary dex
        // files can be loaded later.
        MultiDex.install(this);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Assigned before the lifecycle callbacks are registered, so the first started activity
        // already reports a foreground change.
        foregroundListener = foreground -> handleVisibilityChange(this, foreground);

        registerActivityLifecycleCallbacks(new ActivityLifecycleCallbacks() {
            @Override
            public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
                // Nop
            }

            @Override
            public void onActivityStarted(Activity activity) {
                startedActivityCount++;
                // Only the first started activity signals the foreground; moving between
                // activities keeps the count above zero.
                if (startedActivityCount == 1 && foregroundListener != null) {
                    foregroundListener.onForegroundChanged(true);
                }
            }

            @Override
            public void onActivityResumed(Activity activity) {
                // Nop
            }

            @Override
            public void onActivityPaused(Activity activity) {
                // Nop
            }

            @Override
            public void onActivityStopped(Activity activity) {
                startedActivityCount--;
                // The background signal fires only when the last started activity stops.
                if (startedActivityCount == 0 && foregroundListener != null) {
                    foregroundListener.onForegroundChanged(false);
                }
            }

            @Override
            public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
                // Nop
            }

            @Override
            public void onActivityDestroyed(Activity activity) {
                // Nop
            }
        });

        resources = getResources();
        appContext = getApplicationContext();

        Analytics.init(this);
        SdkSetup.init();
        AdLoader.init(this);
    }

}
