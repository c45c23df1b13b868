package com.mivorio.dev128364.app129234;

import android.net.Uri;

/** Sorts the links a web screen is asked to open and words them for toasts. */
public final class UriUtils {
    private UriUtils() {
    }

    /** A link to a screen of this app: mivorio://ClassName/page.html. */
    public static boolean isAppLink(Uri uri) {
        return "mivorio".equals(uri.getScheme());
    }

    /** Pages the WebView shows itself. */
    public static boolean isLoadableInWebView(Uri uri) {
        // A null scheme matches none of these, so a relative link is not loadable.
        String scheme = uri.getScheme();
        return "http".equals(scheme) || "https".equals(scheme) || "file".equals(scheme)
                || "about".equals(scheme) || "data".equals(scheme) || "javascript".equals(scheme);
    }

    /** tel://123 and tel:123 both become tel:123, which the dialer takes. */
    public static Uri normalizePhoneUri(Uri uri) {
        String number = uri.getSchemeSpecificPart();
        if (number.startsWith("//")) {
            number = number.substring(2);
        }
        // fromParts takes the number unencoded, as getSchemeSpecificPart gives it.
        return Uri.fromParts("tel", number, null);
    }

    public static String toDisplayString(Uri uri) {
        // Decoded for reading only; "a%20b" shows as "a b" and may not parse back to the same
        // link.
        return Uri.decode(uri.toString());
    }

    /** Drops the http(s):// prefix and a trailing slash. */
    public static String formatDisplayString(String text) {
        String result = text.replaceFirst("^https?://", "");
        // Only one trailing slash goes: "example.com/" becomes "example.com", "a//" becomes "a/".
        return result.endsWith("/") ? result.substring(0, result.length() - 1) : result;
    }
}
