package com.mivorio.dev128364.app129234;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

/** Opens links outside the WebView: in other apps, in the browser, or (mivorio: links) in this app's screens. */
public final class BrowserLauncher {
    private BrowserLauncher() {
    }

    /** sms:/smsto: links: smsto writes a message to the number, sms views it. */
    public static Intent createIntent(Uri uri, String scheme) {
        return new Intent("smsto".equals(scheme) ? Intent.ACTION_SENDTO : Intent.ACTION_VIEW, uri);
    }

    /**
     * mivorio://ClassName/page.html opens the screen ClassName with the NAVIGATION_PAGE extra
     * "/page.html". Returns false when the app has no such screen.
     */
    public static boolean openUri(Activity activity, Uri uri) {
        Intent intent = new Intent().setClassName(activity, activity.getPackageName() + "." + uri.getAuthority());
        String path = uri.getPath();
        // An empty path or a bare "/" adds no page extra, so the screen opens at its default page.
        if (path != null && !path.isEmpty() && !path.equals("/")) {
            intent.putExtra("com.mivorio.dev128364.app129234.NAVIGATION_PAGE", path);
        }
        // Checked only after the intent is built: with no authority the class name would end in
        // ".null".
        if (uri.getAuthority() == null || activity.getPackageManager().resolveActivity(intent, 0) == null) {
            return false;
        }
        try {
            activity.startActivity(intent);
            return true;
        } catch (ActivityNotFoundException e) {
            return false;
        }
    }

    /** Any app that views the link. */
    public static void openUrl(Context context, String url) {
        context.startActivity(newTaskIfNeeded(context, new Intent(Intent.ACTION_VIEW, Uri.parse(url))));
    }

    /** The browser. */
    public static void openInBrowser(Context context, String url) {
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url)).addCategory(Intent.CATEGORY_BROWSABLE);
        context.startActivity(newTaskIfNeeded(context, intent));
    }

    private static Intent newTaskIfNeeded(Context context, Intent intent) {
        // A context that is not an activity can only start an activity in a new task.
        return context instanceof Activity ? intent : intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
    }
}
