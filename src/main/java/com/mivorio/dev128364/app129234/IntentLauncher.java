package com.mivorio.dev128364.app129234;

import android.app.Activity;
import android.content.Intent;

/** Starts the app's screens. */
public final class IntentLauncher {
    private IntentLauncher() {
    }

    /** Starts the intent from the activity; throws ActivityNotFoundException if nothing handles it. */
    public static void launch(Activity activity, Intent intent) {
        activity.startActivity(intent);
    }
}
