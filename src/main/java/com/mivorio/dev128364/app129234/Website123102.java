/*
 * An activity that shows web content in a WebView, sends special links to other apps, answers page
 * requests for location and recovers from load errors and renderer loss. onCreate sets up the
 * WebView and installs ChromeClient and PageClient before anything loads, then loads a bundled
 * asset page, a saved state or a default URL. PageClient keeps currentUrl and the loading flag up
 * to date, and these drive the refresh menu item, the retry dialog and refresh. A location prompt
 * stores its callback and origin in the pending fields, and onRequestPermissionsResult answers and
 * clears them. onPause and onResume pass pause and resume on to the WebView and switch cookie
 * syncing and the resumed flag that error handling reads.
 */
package com.mivorio.dev128364.app129234;

import android.Manifest;
import android.annotation.TargetApi;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.ViewGroup;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.webkit.DownloadListener;
import android.webkit.GeolocationPermissions;
import android.webkit.RenderProcessGoneDetail;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebStorage;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Toast;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

public class Website123102 extends MivorioActivity {

    /**
     * Static, so one instance is shared by every instance of this activity; only isParentReachable
     * uses it.
     */
    private static MivorioActivity.ParentReachability helper = new MivorioActivity.ParentReachability();
    /**
     * Holds the last page URL that started loading, never about:blank. Refresh and Retry reload
     * it, and load errors are acted on only when the failing URL equals it.
     */
    private String currentUrl;
    private int unusedIndex = -1;
    /**
     * Nothing in this class changes this flag. While it is false, sms and smsto links go to
     * openExternalUri and the custom-scheme branch of handleUrlOverride is skipped.
     */
    private boolean useCustomSchemes = false;
    /**
     * True from onPageStarted until onPageFinished; onCreateOptionsMenu reads it because the menu
     * can be built after a load has already started.
     */
    private boolean loading = false;
    /**
     * Controls both the WebView geolocation setting in onCreate and ChromeClient's answer; while
     * it is false every page request for location is refused.
     */
    private boolean geolocationEnabled = false;
    /**
     * One flag controls all five zoom and viewport settings in onCreate, so they change together.
     */
    private boolean zoomEnabled = true;
    /**
     * Null until onCreateOptionsMenu runs; its action view is expanded while a page loads and
     * collapsed when loading finishes.
     */
    MenuItem refreshItem;
    WebView webView;
    /**
     * -1 means not yet set; onCreate fills it in only in that case.
     */
    int themeId = -1;
    /**
     * True between onResume and onPause; handleLoadError shows its dialog only while it is true.
     */
    private boolean resumed;
    /**
     * Stored while a permission request or rationale dialog is open, and answered and cleared in
     * onRequestPermissionsResult. A second prompt before the first is answered overwrites both
     * fields.
     */
    private GeolocationPermissions.Callback pendingGeoCallback = null;
    private String pendingGeoOrigin = null;
    /**
     * Both location permissions are always requested together, with request code 1, which
     * onRequestPermissionsResult checks.
     */
    private static String[] locationPermissions = new String[]{
            Manifest.permission.ACCESS_FINE_LOCATION,
            Manifest.permission.ACCESS_COARSE_LOCATION
    };

    // Calls a no-argument WebView method by reflection, ignoring failures.
    private void invokeWebViewMethod(String name) {
        if (webView != null) {
            try {
                // getMethod finds only public methods with no parameters, so "onPause" resolves to
                // WebView.onPause(); when lookup or call fails, the call does nothing.
                Method method = WebView.class.getMethod(name);
                method.invoke(webView);

            } catch (NoSuchMethodException e) {

            } catch (IllegalAccessException e) {

            } catch (InvocationTargetException e) {

            }
        }
    }

    /**
     * WebChromeClient for this activity's WebView; it grants storage quota and decides geolocation
     * prompts.
     */
    final class ChromeClient extends WebChromeClient {
        private ChromeClient() {
        }

        public void onExceededDatabaseQuota(String url, String databaseIdentifier, long currentQuota, long estimatedSize, long totalUsedQuota, WebStorage.QuotaUpdater quotaUpdater) {
            // The quota granted is twice the size the page estimates it needs, so an estimate of 5
            // MB gives a 10 MB quota.
            quotaUpdater.updateQuota(estimatedSize * 2);
        }

        /**
         * Decision order: flag off means deny; both permissions held means allow; otherwise the
         * callback is kept and permission is asked for, with a rationale dialog first when the
         * system says one should be shown.
         */
        public void onGeolocationPermissionsShowPrompt(final String origin, final GeolocationPermissions.Callback callback) {
            if (geolocationEnabled) {
                // Missing either permission counts as not granted, so both must be held before the
                // page gets its location.
                if (ActivityCompat.checkSelfPermission(Website123102.this, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED || ActivityCompat.checkSelfPermission(Website123102.this, Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
                    pendingGeoCallback = callback;
                    pendingGeoOrigin = origin;
                    if (ActivityCompat.shouldShowRequestPermissionRationale(Website123102.this, Manifest.permission.ACCESS_FINE_LOCATION) || ActivityCompat.shouldShowRequestPermissionRationale(Website123102.this, Manifest.permission.ACCESS_COARSE_LOCATION)) {
                        String message = Website123102.this.getString(R.string.location_permission_request);
                        DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int i) {
                                // OK asks the system for permission, and the answer later reaches
                                // onRequestPermissionsResult; Cancel refuses the page straight
                                // away.
                                switch (i) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        ActivityCompat.requestPermissions(Website123102.this, locationPermissions, 1);
                                        break;
                                    case DialogInterface.BUTTON_NEGATIVE:
                                        pendingGeoCallback.invoke(pendingGeoOrigin, false, false);
                                        break;
                                }
                            }
                        };
                        new android.support.v7.app.AlertDialog.Builder(Website123102.this)
                                .setMessage(message)
                                .setPositiveButton(android.R.string.ok, listener)
                                .setNegativeButton(android.R.string.cancel, listener)
                                .setOnCancelListener(new DialogInterface.OnCancelListener() {
                                    // Dismissing the dialog with Back or a tap outside refuses the
                                    // page, the same as Cancel.
                                    @Override
                                    public void onCancel(DialogInterface dialogInterface) {
                                        pendingGeoCallback.invoke(pendingGeoOrigin, false, false);
                                    }
                                })
                                .create()
                                .show();
                    } else {
                        // No rationale is needed, so the system dialog is shown directly; the
                        // answer arrives in onRequestPermissionsResult with code 1.
                        ActivityCompat.requestPermissions(Website123102.this, locationPermissions, 1);
                    }
                } else {
                    // The third argument, false, means the WebView does not remember this answer,
                    // so the next prompt from the same origin comes back here.
                    callback.invoke(origin, true, false);
                }
            } else {
                callback.invoke(origin, false, false);
            }
        }
    }

    /**
     * WebViewClient that decides where each navigation goes and reacts to page start, finish,
     * errors and renderer loss. lastUrl is the most recent URL it handled, and an about:blank
     * navigation replays it.
     */
    final class PageClient extends WebViewClient {
        String lastUrl = "";

        PageClient() {
        }

        /**
         * Returns true when an activity starts with the action and URI; any exception shows the
         * message as a toast unless the message is 0, and returns false. lastUrl is set before the
         * attempt, so a later about:blank replays it even if the launch failed.
         */
        private boolean launchIntentWithFallback(String intentAction, Uri uri, int fallbackMessage) {
            lastUrl = uri.toString();
            try {
                Intent intent = new Intent(intentAction, uri);
                Website123102.this.startActivity(intent);
                return true;
            } catch (Exception e) {
                if (fallbackMessage != 0) {
                    Toast.makeText(Website123102.this.getApplicationContext(), fallbackMessage, Toast.LENGTH_SHORT).show();
                }
                return false;
            }
        }

        /**
         * BrowserLauncher builds the intent from the URI and its scheme; if starting it throws, a
         * generic toast is shown and false is returned.
         */
        private boolean openExternalUri(Uri uri, String scheme) {
            lastUrl = uri.toString();
            try {
                Intent intent = BrowserLauncher.createIntent(uri, scheme);
                Website123102.this.startActivity(intent);
                return true;
            } catch (Exception e) {
                Toast.makeText(Website123102.this.getApplicationContext(), R.string.no_app_found_to_open_url, Toast.LENGTH_SHORT).show();
                return false;
            }
        }

        /**
         * The result follows the WebView rule: true means the app handled the URL and the WebView
         * does not load it, false lets the WebView load it. Checks run in order: app links, tel,
         * sms and smsto, mailto, geo, market, vnd.youtube, then the custom-scheme branch or the
         * final cases. Each special-scheme branch returns true whether or not its launch worked.
         */
        private boolean handleUrlOverride(WebView view, Uri uri) {
            String scheme = uri.getScheme();
            String uriString = uri.toString();

            // App links are given to BrowserLauncher; if it reports failure, a toast shows the
            // link in readable form.
            if (UriUtils.isAppLink(uri)) {
                if (!BrowserLauncher.openUri(Website123102.this, uri)) {
                    Toast.makeText(Website123102.this.getApplicationContext(), Website123102.this.getString(R.string.failed_to_open_url, UriUtils.toDisplayString(uri)), Toast.LENGTH_SHORT).show();
                }
                lastUrl = uri.toString();
                return true;
            }

            if ("tel".equals(scheme)) {
                // Phone numbers are normalized first; ACTION_DIAL opens the dialer with the number
                // filled in and places no call.
                this.launchIntentWithFallback(Intent.ACTION_DIAL, UriBuilder.build(UriUtils.normalizePhoneUri(uri), 5432), R.string.dialer_not_available);
                return true;
            }

            // When custom schemes are enabled, sms links skip this branch and go on to the
            // custom-scheme branch below.
            if (!useCustomSchemes && ("sms".equals(scheme) || "smsto".equals(scheme))) {
                this.openExternalUri(UriBuilder.build(uri, 5432), scheme);
                return true;
            }

            if ("mailto".equals(scheme)) {
                this.launchIntentWithFallback(Intent.ACTION_VIEW, UriBuilder.build(uri, 5418), R.string.no_email_clients_configured);
                return true;
            }

            if ("geo".equals(scheme)) {
                this.launchIntentWithFallback(Intent.ACTION_VIEW, UriBuilder.build(uri, 5418), R.string.no_app_found_to_open_map_location);
                return true;
            }

            if ("market".equals(scheme)) {
                this.launchIntentWithFallback(Intent.ACTION_VIEW, UriBuilder.build(uri, 5432), R.string.no_app_found_to_open_market_link);
                return true;
            }

            if ("vnd.youtube".equals(scheme)) {
                this.launchIntentWithFallback(Intent.ACTION_VIEW, UriBuilder.build(uri, 5383), R.string.no_app_found_to_open_url);
                return true;
            }

            if (useCustomSchemes) {
                Uri redirectUri = null;
                String redirectUriString = null;
                // Pages the WebView can show stay inside it; anything else is handed to an outside app.
                try {
                    // A URL the WebView can show is recorded and left to the WebView to load.
                    if (UriUtils.isLoadableInWebView(uri)) {
                        lastUrl = uriString;
                        return false;
                    }

                    // Any exception thrown from here to the end of the try block, other than the
                    // ActivityNotFoundException handled inside it, goes to the toasts below.
                    redirectUri = UriBuilder.redirect(uri);
                    redirectUriString = redirectUri.toString();

                    try {
                        BrowserLauncher.openInBrowser(view.getContext(), redirectUriString);
                    } catch (ActivityNotFoundException e) {
                        Toast.makeText(Website123102.this.getApplicationContext(), R.string.no_app_found_to_open_url, Toast.LENGTH_SHORT).show();
                    }
                    lastUrl = redirectUriString;
                    return true;

                } catch (Exception e) {
                }

                // After a failure: a URL the WebView can show gets a formatted toast; else, if a
                // redirect was built, that URL is shown and recorded; else the original URL is
                // shown. Every path returns true, so the WebView loads nothing.
                if (UriUtils.isLoadableInWebView(uri)) {
                    Toast.makeText(
                            Website123102.this.getApplicationContext(),
                            Website123102.this.getString(
                                    R.string.failed_to_open_url,
                                    UriUtils.formatDisplayString(UriUtils.toDisplayString(uri))), Toast.LENGTH_SHORT).show();
                } else if (redirectUri != null) {
                    Toast.makeText(Website123102.this.getApplicationContext(), Website123102.this.getString(R.string.failed_to_open_url, UriUtils.toDisplayString(redirectUri)), Toast.LENGTH_SHORT).show();
                    lastUrl = redirectUriString;
                    return true;
                } else {
                    Toast.makeText(Website123102.this.getApplicationContext(), Website123102.this.getString(R.string.failed_to_open_url, UriUtils.toDisplayString(uri)), Toast.LENGTH_SHORT).show();
                }

                lastUrl = uriString;
                return true;

            } else if ("file:///android_asset/webkit/".equals(uriString)) {
                // This asset directory URL is always left to the WebView to load.
                return false;
            } else if ("about:blank".equalsIgnoreCase(uriString)) {
                // A blank page replaces the last link: handle that link again if it used a special scheme, else reload it.
                Uri lastReceivedUri = Uri.parse(this.lastUrl);
                boolean handleLastReceivedOverride = false;
                if (lastReceivedUri != null) {
                    String lastReceivedScheme = lastReceivedUri.getScheme();
                    // Only these schemes cause a replay through handleUrlOverride; any other last
                    // URL is loaded straight into the WebView.
                    if ("mivorio".equals(lastReceivedScheme)
                            || "tel".equals(lastReceivedScheme)
                            || "mailto".equals(lastReceivedScheme)
                            || "geo".equals(lastReceivedScheme)
                            || "market".equals(lastReceivedScheme)
                            || "vnd.youtube".equals(lastReceivedScheme)
                            || "sms".equals(lastReceivedScheme)
                            || "smsto".equals(lastReceivedScheme)) {
                        handleLastReceivedOverride = true;
                    }
                }
                if (handleLastReceivedOverride) {
                    this.handleUrlOverride(view, lastReceivedUri);
                } else {
                    view.loadUrl(this.lastUrl);
                }

                // Returning true stops about:blank itself from loading through this path.
                return true;
            } else {
                // An ordinary URL is recorded and loaded by the WebView.
                lastUrl = uriString;
                return false;
            }
        }

        public void onLoadResource(WebView view, String url) {
        }

        public void onPageFinished(WebView view, String url) {
            // Clears the loading flag, collapses the refresh indicator and syncs cookies to
            // storage.
            loading = false;
            if (refreshItem != null) {
                android.support.v4.view.MenuItemCompat.collapseActionView(refreshItem);
            }
            CookieSyncManager.getInstance().sync();
            // Clearing history once about:blank finishes means the Back key can no longer step
            // back past the blank page to earlier pages.
            if (url.equals("about:blank")) {
                view.clearHistory();
            }
        }

        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            // about:blank is not recorded, so after an error replaces the page with it, currentUrl
            // still names the page that failed.
            if (!url.equals("about:blank")) {
                currentUrl = url;
            }
            loading = true;
            updateRefreshItem();
        }

        /**
         * Acts only when the failing URL equals currentUrl, so errors for other URLs, such as a
         * page's resources, are ignored. The page is replaced by about:blank, and the retry dialog
         * appears only while the activity is resumed and not finishing.
         */
        private void handleLoadError(WebView webView, String url) {
            if (currentUrl != null && currentUrl.equals(url)) {
                webView.loadUrl("about:blank");
                if (resumed && !isFinishing()) {
                    android.support.v7.app.AlertDialog.Builder alertBuilder = new android.support.v7.app.AlertDialog.Builder(Website123102.this);
                    alertBuilder.setTitle("No Internet connection");
                    alertBuilder.setMessage("Please check your connection and try again.");
                    alertBuilder.setPositiveButton("Retry", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialogInterface, int i) {
                            if (currentUrl != null) {
                                // currentUrl is still the failed page, because onPageStarted skips
                                // about:blank.
                                webView.loadUrl(currentUrl);
                            }
                        }
                    });
                    alertBuilder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialogInterface, int i) {
                            dialogInterface.dismiss();
                        }
                    });
                    alertBuilder.create().show();
                }
            }
        }

        /**
         * Both onReceivedError overloads send the failing URL to handleLoadError.
         */
        public void onReceivedError(WebView webView, int errorCode, String description, String failingUrl) {
            this.handleLoadError(webView, failingUrl);
        }

        @TargetApi(24)
        public void onReceivedError(WebView webView, WebResourceRequest req, WebResourceError err) {
            int errorCode = err.getErrorCode();
            Uri failingUri = req.getUrl();
            String url = failingUri.toString();
            this.handleLoadError(webView, url);
        }

        /**
         * The WebView is destroyed and the field cleared, and returning true keeps the app process
         * alive. After this, webView is null, so code that reads it must check for null.
         */
        public boolean onRenderProcessGone(WebView view, RenderProcessGoneDetail detail) {
            // The WebView is taken out of its parent view before destroy() is called.
            if (webView != null) {
                ((ViewGroup) webView.getParent()).removeView(webView);
                webView.destroy();
                webView = null;
            }
            return true;
        }

        public WebResourceResponse shouldInterceptRequest(WebView view, String url) {
            return super.shouldInterceptRequest(view, url);
        }

        /**
         * Both shouldOverrideUrlLoading overloads, the request form and the string form, route
         * through handleUrlOverride.
         */
        @TargetApi(24)
        public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
            Uri uri = request.getUrl();
            return this.handleUrlOverride(view, uri);
        }

        public boolean shouldOverrideUrlLoading(WebView view, String urlString) {
            // A null or empty URL is recorded in lastUrl, and the load is cancelled by returning
            // true.
            if (urlString != null && !urlString.equals("")) {
                Uri uri = Uri.parse(urlString);
                return this.handleUrlOverride(view, uri);
            } else {
                lastUrl = urlString;
                return true;
            }

        }
    }

    /**
     * Expanding the refresh item's action view shows that a page is loading; onPageFinished
     * collapses it again.
     */
    protected final void updateRefreshItem() {
        if (this.refreshItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(this.refreshItem);
        }
    }

    protected String getActivityTitleForAnalytics() {
        return this.getString(R.string.Website123102_activity_title);
    }

    protected String getActivityTypeForAnalytics() {
        return "Website";
    }

    public String[] getParentClassNamesArray() {
        // The parent class names come from an array resource, not from code.
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    protected boolean isDetailActivity() {
        return false;
    }

    protected boolean isToolbarEnabled() {
        return true;
    }

    protected boolean isParentReachable() {
        // Asks the shared helper, passing this activity and the key "material".
        return helper.isReachable(this, "material");
    }

    public void onBackPressed() {
        super.onBackPressed();
    }

    protected void setContentView() {
        setContentView(R.layout.webview_main);
    }

    /**
     * Order matters: CookieSyncManager.createInstance runs before any getInstance call in
     * onResume, onPause or onPageFinished, and both clients are installed before the first load so
     * that the first navigation is handled too.
     */
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (this.themeId == -1) {
            this.themeId = AppInfo.getThemeId(this);
        }
        setToolbarTitle(R.string.Website123102_activity_title);

        CookieSyncManager.createInstance(this);

        this.webView = (WebView) this.findViewById(R.id.webView1);

        this.webView.setWebChromeClient(new ChromeClient());
        // The WebView geolocation setting is turned on only when the flag is set; ChromeClient
        // also checks the flag.
        if (this.geolocationEnabled) {
            this.webView.getSettings().setGeolocationEnabled(true);
        }

        this.webView.setWebViewClient(new PageClient());

        this.webView.getSettings().setJavaScriptEnabled(true);

        this.webView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
        this.webView.getSettings().setLightTouchEnabled(true);
        this.webView.getSettings().setDatabaseEnabled(true);
        this.webView.getSettings().setDatabasePath("/data/data/" + this.getPackageName() + "/databases/");
        this.webView.getSettings().setDomStorageEnabled(true);
        // Mixed content compatibility mode and third-party cookies are set only on Lollipop and
        // later.
        if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            this.webView.getSettings().setMixedContentMode(WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE);
            CookieManager.getInstance().setAcceptThirdPartyCookies(this.webView, true);
        }
        // Plugin support is turned on only when the SDK level is above 7.
        if (android.os.Build.VERSION.SDK_INT > 7) {
            this.webView.getSettings().setPluginState(WebSettings.PluginState.ON);
        }

        // Pinch zoom is on while the on-screen zoom buttons stay hidden; with zoomEnabled true,
        // pages also lay out at full width and start zoomed out to fit the screen.
        this.webView.getSettings().setBuiltInZoomControls(zoomEnabled);
        this.webView.getSettings().setDisplayZoomControls(false);
        this.webView.getSettings().setSupportZoom(zoomEnabled);

        this.webView.getSettings().setLoadWithOverviewMode(zoomEnabled);
        this.webView.getSettings().setUseWideViewPort(zoomEnabled);
        this.webView.setDownloadListener(new DownloadListener() {
            // A download is first offered to an app that can view its URL and MIME type; if no
            // such activity exists, the URL opens in a browser.
            public void onDownloadStart(String url, String userAgent, String contentDisposition, String mimetype,
                                        long contentLength) {
                Intent i = new Intent(Intent.ACTION_VIEW);
                i.setDataAndType(Uri.parse(url), mimetype);
                try {
                    Website123102.this.startActivity(i);
                } catch (ActivityNotFoundException e) {
                    BrowserLauncher.openInBrowser(webView.getContext(), url);
                }
            }
        });

        String uriDetail = "";
        Intent intent = this.getIntent();
        if (intent != null) {
            uriDetail = intent.getStringExtra("com.mivorio.dev128364.app129234.NAVIGATION_PAGE");
        }

        if (uriDetail != null && !uriDetail.equals("")) {
            String url = "file:///android_asset/Website123102".concat(uriDetail);
            this.webView.loadUrl(url);
        } else if (savedInstanceState != null) {
            this.webView.restoreState(savedInstanceState);
        } else {
            String url = this.getString(R.string.Website123102_webview_content);
            this.webView.loadUrl(url);
        }
    }

    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = this.getMenuInflater();
        inflater.inflate(R.menu.webview_options_menu, menu);
        // If a page is already loading, the indicator is expanded now, because the call in
        // onPageStarted came while refreshItem was still null.
        this.refreshItem = menu.findItem(R.id.refresh);
        if (this.loading) {
            this.updateRefreshItem();
        }

        return super.onCreateOptionsMenu(menu);
    }

    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
    }

    public void onDestroy() {
        super.onDestroy();
    }

    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back steps through WebView history first and falls through to the activity otherwise;
        // the null check covers a WebView lost with its renderer.
        if (keyCode == KeyEvent.KEYCODE_BACK && this.webView != null && this.webView.canGoBack()) {
            this.webView.goBack();
            return true;
        } else {
            return super.onKeyDown(keyCode, event);
        }
    }

    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.refresh) {
            if (this.webView != null) {
                if (this.currentUrl != null) {
                    // Loading currentUrl, rather than calling reload(), brings back the failed
                    // page after an error left about:blank showing; reload() is used only when no
                    // page has started yet.
                    this.webView.loadUrl(this.currentUrl);
                } else {
                    this.webView.reload();
                }
            } else {
                // The WebView went with its renderer, so the screen starts again on its intent.
                this.startActivity(this.getIntent());
                this.finish();
            }
            return true;
        } else {
            return super.onOptionsItemSelected(item);
        }
    }

    public void onPause() {
        // Pauses the WebView, stops cookie syncing and clears resumed, so no error dialog opens
        // while in the background.
        super.onPause();
        this.invokeWebViewMethod("onPause");
        CookieSyncManager.getInstance().stopSync();

        this.resumed = false;
    }

    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Only answers a location request from this activity that is still pending; other request
        // codes go to the superclass.
        if (requestCode == 1 && pendingGeoCallback != null && pendingGeoOrigin != null) {
            boolean granted = false;
            // Granted only if at least one result came back and every result is granted; an empty
            // array, which comes back when the request was interrupted, denies. For example,
            // {GRANTED, DENIED} gives false.
            if (grantResults.length > 0) {
                granted = true;
                for (int result : grantResults) {
                    if (result != PackageManager.PERMISSION_GRANTED) {
                        granted = false;
                        break;
                    }
                }
            }
            pendingGeoCallback.invoke(pendingGeoOrigin, granted, false);
            // Clearing the pending pair stops the same callback from being answered a second time.
            pendingGeoCallback = null;
            pendingGeoOrigin = null;
        } else {
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }

    public void onResume() {
        super.onResume();
        // Mirrors onPause in reverse: resumes the WebView, restarts cookie syncing and allows
        // error dialogs again.
        this.invokeWebViewMethod("onResume");
        CookieSyncManager.getInstance().startSync();

        this.resumed = true;
    }

    /**
     * The WebView state is saved beside the superclass state. It is used in onCreate only when
     * there is no NAVIGATION_PAGE extra.
     */
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (this.webView != null) {
            this.webView.saveState(outState);
        }
    }

    public void onStart() {
        super.onStart();
    }

    public void onStop() {
        super.onStop();
    }
}
