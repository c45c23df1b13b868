package com.mivorio.dev128364.app129234;

import android.net.Uri;

/** Rebuilds the links the web screens hand to other apps, keeping an empty "#" fragment (UrlBuilder). */
public final class UriBuilder {
    private UriBuilder() {
    }

    /** The link to hand to the app for its scheme; flags is the caller's link kind and leaves the URI as it is. */
    public static Uri build(Uri uri, int flags) {
        // Both methods pass the uri through UrlBuilder the same way; flags is not read, so build
        // and redirect give the same link.
        return Uri.parse(UrlBuilder.from(uri).toString());
    }

    /** The link for an outside app or browser when the WebView can't show it. */
    public static Uri redirect(Uri uri) {
        return Uri.parse(UrlBuilder.from(uri).toString());
    }
}
