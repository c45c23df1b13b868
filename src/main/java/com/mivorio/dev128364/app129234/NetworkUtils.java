package com.mivorio.dev128364.app129234;

import android.content.Context;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;

/**
 * Permission and connectivity checks. Callers cache the ACCESS_NETWORK_STATE lookup in
 * permissionChecked/hasNetworkPermission.
 */
public final class NetworkUtils {
    public static boolean permissionChecked;
    public static boolean hasNetworkPermission;

    private NetworkUtils() {
    }

    public static boolean hasPermission(Context context, String permission) {
        // During an IPC call this checks the calling process, otherwise this app.
        return context.checkCallingOrSelfPermission(permission) == PackageManager.PERMISSION_GRANTED;
    }

    /** True when the device has a connected network. */
    public static boolean isNetworkAvailable(Context context) {
        // getActiveNetworkInfo needs ACCESS_NETWORK_STATE. A missing service counts as no network.
        ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = manager == null ? null : manager.getActiveNetworkInfo();
        return info != null && info.isConnected();
    }

    /** A file: URL or one on this device (localhost), which needs no network. */
    public static boolean isLocalUrl(String url) {
        Uri uri = Uri.parse(url);
        String host = uri.getHost();
        // Hosts must match exactly; other loopback addresses do not count. A URL with no host is
        // local only with the file scheme.
        return "file".equals(uri.getScheme()) || "localhost".equals(host) || "127.0.0.1".equals(host);
    }
}
