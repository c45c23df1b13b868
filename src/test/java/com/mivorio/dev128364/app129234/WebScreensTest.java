/*
 * Robolectric tests for the four WebView screens listed in SCREENS, with each screen started the
 * way the home list starts it. tapOnHome builds HomeActivity and clicks the row at the index of
 * the screen's name in the class-name array, then returns the intent that was started. start loads
 * that intent's component class and runs it through setup. The tests then act on the screen
 * through the shadow WebView's client, download listener and history. They read back the URLs
 * loaded, the intents started, and any toasts or dialogs. Together they cover asset loading, which
 * start page wins, link routing, error recovery, refresh, back, downloads and a dead renderer.
 */
package com.mivorio.dev128364.app129234;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.content.ComponentName;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Looper;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.Toolbar;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ListView;

import java.io.InputStream;
import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWebView;

@RunWith(RobolectricTestRunner.class)
public class WebScreensTest {
    /**
     * Each name must match an entry in R.array.activity_000_classes and an asset folder of the
     * same name; a missing name makes indexOf return -1 in tapOnHome.
     */
    static final String[] SCREENS = {"Website123102", "Custompage71995", "Custompage926806", "Custompage926856"};

    /** Taps the screen's row on the home screen and returns the intent it starts. */
    static Intent tapOnHome(String screen) {
        HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
        String[] classes = home.getResources().getStringArray(R.array.activity_000_classes);
        ListView list = home.findViewById(R.id.list);
        // The row index is the name's position in the class-name array, so the tests follow the
        // home list's own order.
        shadowOf(list).performItemClick(Arrays.asList(classes).indexOf(screen));
        // getNextStartedActivity removes the intent it returns, so each call only sees activities
        // started since the previous call.
        return shadowOf(home).getNextStartedActivity();
    }

    static ActivityController<? extends Activity> start(Intent intent) throws Exception {
        // asSubclass throws ClassCastException if the named class is not an Activity, so a wrongly
        // mapped row fails here.
        Class<? extends Activity> cls = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
        // setup takes the screen through create, start, resume and visible, which is when each
        // screen loads its first page.
        return Robolectric.buildActivity(cls, intent).setup();
    }

    static WebView webView(Activity activity) {
        // All four screens use the webView1 id, which lets one helper serve every test.
        return activity.findViewById(R.id.webView1);
    }

    @Test
    public void eachWebScreenLoadsItsAssetPageFromHome() throws Exception {
        for (String screen : SCREENS) {
            Activity activity = start(tapOnHome(screen)).get();
            String url = shadowOf(webView(activity)).getLastLoadedUrl();
            // The expected URL is the asset folder named after the screen, followed by index.html.
            assertEquals("file:///android_asset/" + screen + "/index.html", url);
            try (InputStream page = activity.getAssets().open(screen + "/index.html")) {
                // read returns -1 for an empty file, so this also fails when the page exists but
                // has no content.
                assertTrue(page.read() > 0);
            }
            assertTrue(webView(activity).getSettings().getJavaScriptEnabled());
            assertTrue(webView(activity).getSettings().getDomStorageEnabled());
        }
    }

    @Test
    public void navigationPageWinsOverSavedStateWhichWinsOverContent() throws Exception {
        // The navigation extra is a path inside the screen's asset folder; here it is joined onto
        // the Custompage926806 folder.
        Intent intent = tapOnHome("Custompage926806").putExtra("com.mivorio.dev128364.app129234.NAVIGATION_PAGE", "/index.html");
        Activity activity = start(intent).get();
        assertEquals("file:///android_asset/Custompage926806/index.html", shadowOf(webView(activity)).getLastLoadedUrl());

        ActivityController<? extends Activity> first = start(tapOnHome("Website123102"));
        // The entry is pushed into the shadow history so that the saved state records a page other
        // than the default.
        shadowOf(webView(first.get())).pushEntryToHistory("file:///android_asset/Website123102/other.html");
        Bundle state = new Bundle();
        first.saveInstanceState(state);
        // Restoring from the bundle must load the saved page instead of index.html, even though
        // the intent is the same as before.
        Activity restored = Robolectric.buildActivity(Website123102.class, tapOnHome("Website123102")).setup(state).get();
        assertEquals("file:///android_asset/Website123102/other.html", shadowOf(webView(restored)).getLastLoadedUrl());

        // The views' own state is saved beside the WebView's.
        for (String screen : SCREENS) {
            Bundle saved = new Bundle();
            start(tapOnHome(screen)).saveInstanceState(saved);
            // Activity.onSaveInstanceState stores the view state under this key, so its presence
            // shows that each screen calls through to super.
            assertTrue(screen, saved.containsKey("android:viewHierarchyState"));
        }
    }

    @Test
    public void tappedLinksGoWhereTheCodeSays() throws Exception {
        Activity page = start(tapOnHome("Custompage71995")).get();
        WebView view = webView(page);
        WebViewClient client = shadowOf(view).getWebViewClient();

        // A mivorio link names a screen and a page, and becomes an intent to that screen with the
        // path as its navigation extra. Returning true keeps the WebView from loading the link.
        assertTrue(client.shouldOverrideUrlLoading(view, "mivorio://Website123102/index.html"));
        Intent next = shadowOf(page).getNextStartedActivity();
        assertEquals(Website123102.class.getName(), next.getComponent().getClassName());
        assertEquals("/index.html", next.getStringExtra("com.mivorio.dev128364.app129234.NAVIGATION_PAGE"));
        Activity linked = start(next).get();
        assertEquals("file:///android_asset/Website123102/index.html", shadowOf(webView(linked)).getLastLoadedUrl());

        assertTrue(client.shouldOverrideUrlLoading(view, "tel://5550100"));
        Intent dial = shadowOf(page).getNextStartedActivity();
        assertEquals(Intent.ACTION_DIAL, dial.getAction());
        assertEquals("tel:5550100", dial.getDataString());

        // These schemes go out as ACTION_VIEW with the link unchanged.
        for (String link : new String[]{"mailto:info@example.com", "geo:0,0?q=x", "market://details?id=x", "whatsapp://send?text=hi"}) {
            assertTrue(client.shouldOverrideUrlLoading(view, link));
            Intent sent = shadowOf(page).getNextStartedActivity();
            assertEquals(Intent.ACTION_VIEW, sent.getAction());
            assertEquals(link, sent.getDataString());
        }
        // An http link returns false, so the WebView loads it itself.
        assertFalse(client.shouldOverrideUrlLoading(view, "http://localhost:8765/page.html"));

        // Website123102 keeps sms in its own branch and loads web links itself.
        Activity site = start(tapOnHome("Website123102")).get();
        WebViewClient siteClient = shadowOf(webView(site)).getWebViewClient();
        // On Website123102, smsto links take their own branch and are sent with ACTION_SENDTO
        // rather than a view intent.
        assertTrue(siteClient.shouldOverrideUrlLoading(webView(site), "smsto:5550100"));
        assertEquals(Intent.ACTION_SENDTO, shadowOf(site).getNextStartedActivity().getAction());
        assertFalse(siteClient.shouldOverrideUrlLoading(webView(site), "http://localhost:8765/"));
    }

    @Test
    public void linksNoAppCanOpenShowAToast() throws Exception {
        // With activity checking on, startActivity throws when nothing can handle the intent,
        // which drives each screen into its toast branches.
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
        Activity page = start(tapOnHome("Custompage926856")).get();
        WebViewClient client = shadowOf(webView(page)).getWebViewClient();

        client.shouldOverrideUrlLoading(webView(page), "mailto:info@example.com");
        assertEquals(page.getString(R.string.no_email_clients_configured), ShadowToast.getTextOfLatestToast());
        client.shouldOverrideUrlLoading(webView(page), "whatsapp://send");
        assertEquals(page.getString(R.string.no_app_found_to_open_url), ShadowToast.getTextOfLatestToast());
        client.shouldOverrideUrlLoading(webView(page), "mivorio://NoSuchScreen/index.html");
        // The failure message is formatted with the link itself, so the expected text is built the
        // same way.
        assertEquals(page.getString(R.string.failed_to_open_url, "mivorio://NoSuchScreen/index.html"), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void refreshRetryAndBack() throws Exception {
        ActivityController<? extends Activity> controller = start(tapOnHome("Custompage926806"));
        Activity page = controller.get();
        WebView view = webView(page);
        ShadowWebView shadow = shadowOf(view);
        String url = "file:///android_asset/Custompage926806/index.html";
        controller.visible();
        MenuItem refresh = ((Toolbar) page.findViewById(R.id.toolbar)).getMenu().findItem(R.id.refresh);
        shadow.getWebViewClient().onPageStarted(view, url, null);
        // Starting a page load expands the refresh item's action view, and finishing the load
        // collapses it again.
        assertTrue(refresh.isActionViewExpanded());
        shadow.getWebViewClient().onPageFinished(view, url);
        assertFalse(refresh.isActionViewExpanded());

        // A failed load of the page swaps in about:blank and offers Retry, which reloads the page.
        shadow.getWebViewClient().onReceivedError(view, -2, "offline", url);
        // A failure on the page URL itself replaces the content with about:blank before the Retry
        // dialog is shown.
        assertEquals("about:blank", shadow.getLastLoadedUrl());
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        dialog.getButton(Dialog.BUTTON_POSITIVE).performClick();
        // Retry's reload is posted to the main looper, so the looper has to idle before the load
        // can be seen.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(url, shadow.getLastLoadedUrl());

        // Refresh reloads the real page, not the blank one.
        view.loadUrl("about:blank");
        assertTrue(shadowOf(page).clickMenuItem(R.id.refresh));
        // The WebView is left on about:blank, yet Refresh reloads the page that was last
        // requested, so the screen must keep that URL apart from the view's current one.
        assertEquals(url, shadow.getLastLoadedUrl());

        // Back walks the WebView history first, then leaves.
        shadow.setCanGoBack(true);
        pressBack(page);
        // While the WebView can go back, back calls goBack once and the screen stays open; once it
        // cannot, back finishes the screen.
        assertEquals(1, shadow.getGoBackInvocations());
        assertFalse(page.isFinishing());
        shadow.setCanGoBack(false);
        pressBack(page);
        assertTrue(page.isFinishing());

        // onPause/onResume reach the WebView.
        ActivityController<? extends Activity> other = start(tapOnHome("Website123102"));
        other.pause();
        // Pausing the screen must also pause the WebView.
        assertTrue(shadowOf(webView(other.get())).wasOnPauseCalled());
    }

    @Test
    public void aFailedLoadWhilePausedShowsNoDialog() throws Exception {
        ActivityController<? extends Activity> controller = start(tapOnHome("Website123102"));
        WebView view = webView(controller.get());
        shadowOf(view).getWebViewClient().onPageStarted(view, "file:///android_asset/Website123102/index.html", null);
        controller.pause();
        shadowOf(view).getWebViewClient().onReceivedError(view, -2, "offline", "file:///android_asset/Website123102/index.html");
        // The page is still blanked while paused, but no dialog is shown.
        assertEquals("about:blank", shadowOf(view).getLastLoadedUrl());
        assertEquals(null, ShadowDialog.getLatestDialog());
        // a failed image of the page is no page failure
        controller.resume();
        // The failing URL is not the page's URL, so it is not treated as a page failure and no
        // dialog appears.
        shadowOf(view).getWebViewClient().onReceivedError(view, -2, "offline", "http://localhost:8765/missing.png");
        assertEquals(null, ShadowDialog.getLatestDialog());
    }

    @Test
    public void downloadGoesToAViewerElseTheBrowser() throws Exception {
        Activity page = start(tapOnHome("Custompage926856")).get();
        String url = "http://localhost:8765/file.pdf";
        // Before activity checking is turned on, the first download is sent as a typed
        // ACTION_VIEW, which a PDF viewer would receive.
        shadowOf(webView(page)).getDownloadListener().onDownloadStart(url, "ua", "attachment", "application/pdf", 10);
        Intent viewer = shadowOf(page).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, viewer.getAction());
        assertEquals("application/pdf", viewer.getType());
        assertEquals(url, viewer.getDataString());

        // From here only a browser that handles plain http VIEW intents is registered, so the
        // typed intent resolves to nothing.
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
        ComponentName browser = new ComponentName("browser", "browser.Main");
        IntentFilter links = new IntentFilter(Intent.ACTION_VIEW);
        links.addCategory(Intent.CATEGORY_DEFAULT);
        links.addCategory(Intent.CATEGORY_BROWSABLE);
        links.addDataScheme("http");
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addActivityIfNotPresent(browser);
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addIntentFilterForActivity(browser, links);
        shadowOf(webView(page)).getDownloadListener().onDownloadStart(url, "ua", "attachment", "application/pdf", 10);
        Intent fallback = shadowOf(page).getNextStartedActivity();
        // With no viewer for the type, the screen falls back to an untyped view intent on the same
        // URL, which the browser can open.
        assertEquals(url, fallback.getDataString());
        assertEquals(null, fallback.getType());
    }

    @Test
    public void afterTheRendererDiedBackLeavesAndRefreshStartsTheScreenAgain() throws Exception {
        Activity page = start(tapOnHome("Custompage71995")).get();
        WebView view = webView(page);
        shadowOf(view).setCanGoBack(true);
        // After the renderer dies, back finishes the screen even though the WebView reports
        // history.
        shadowOf(view).getWebViewClient().onRenderProcessGone(view, null);
        pressBack(page);
        assertTrue(page.isFinishing());

        for (String screen : SCREENS) {
            Intent intent = tapOnHome(screen);
            page = start(intent).get();
            view = webView(page);
            shadowOf(view).getWebViewClient().onRenderProcessGone(view, null);
            // Each screen detaches the dead WebView from its parent.
            assertEquals(null, view.getParent());
            assertTrue(shadowOf(page).clickMenuItem(R.id.refresh));
            // Refresh restarts the same screen component and finishes the current one, since its
            // WebView can no longer be used.
            assertEquals(intent.getComponent(), shadowOf(page).getNextStartedActivity().getComponent());
            assertTrue(screen, page.isFinishing());
        }
    }

    static void pressBack(Activity activity) {
        // Both key-down and key-up are sent, so back is handled whichever of the two events the
        // screen reacts to.
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
    }
}
