package com.mivorio.dev128364.app129234;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;

/** Opens links outside the app. */
public final class BrowserLauncher {
    private BrowserLauncher() {
    }

    /** Opens the URL in the app that views it; throws ActivityNotFoundException if there is none. */
    public static void openUrl(Context context, String url) {
        context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
    }
}
