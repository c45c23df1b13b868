// Stand-in for the app's ad SDK wrapper. It loads and shows no ads.
package com.mivorio.dev128364.app129234;

import android.app.Activity;
import android.app.Application;
import android.widget.LinearLayout;

public final class AdLoader {
    private AdLoader() {
    }

    public static void init(Application application) {
    }

    /** The one banner call: loads nothing and leaves the layout empty. */
    public static void loadAd(Activity activity, LinearLayout layout, ViewUtils.ScrollDirection direction, boolean aligned) {
    }

    /** Shows no interstitial; runs the action at once. */
    public static void showInterstitial(Activity activity, Runnable action) {
        action.run();
    }

    /** Called when a screen comes back; there is no ad timer to reset. */
    public static void resetAdTimer() {
    }
}
