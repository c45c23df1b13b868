/*
 * Hosts a single in-app web page in a WebView: onCreate configures the view, then loads a packaged
 * asset named by the launching intent, a saved WebView state, or a URL from a string resource, in
 * that order of preference. PageWebViewClient decides for each navigation whether the WebView
 * loads it or whether it is handed to another app through an intent, and it records the last URL
 * in lastUrl so an about:blank navigation can be redirected back to it. PageChromeClient answers
 * storage-quota and geolocation prompts. A pending geolocation prompt is parked in geoCallback and
 * geoOrigin until the user answers a rationale dialog or the runtime permission request with code
 * 1 returns to onRequestPermissionsResult. The lifecycle callbacks pause and resume the WebView
 * and cookie syncing, and the options menu's refresh item mirrors the loading flag.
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
import android.widget.LinearLayout;
import android.widget.Toast;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

@SuppressWarnings("all")
public class Custompage926856 extends MivorioActivity {

	/**
	 * Starts at -1 as an "unset" marker so onCreate fills it only once, from AppInfo.getAdMode.
	 */
	int windowColorMode = -1;

    private int pendingCode = -1;

    /**
     * When true, navigations to schemes other than the explicitly listed ones go through the
     * generic branch of handleUrlOverride. That branch then shadows the sms/smsto, webkit-asset
     * and about:blank branches after it.
     */
    private boolean handleSchemes = true;
    /**
     * True between onPageStarted and onPageFinished; onCreateOptionsMenu reads it because the menu
     * may be built after a load has already begun.
     */
    private boolean loading = false;
    private boolean geolocationEnabled = false;
    private boolean zoomEnabled = true;
    WebView webView;
    private String currentUrl;

    /**
     * Set in onResume and cleared in onPause; showNoConnectionDialog only shows its dialog while
     * this is true.
     */
    private boolean resumed;
    /**
     * Geolocation callback and origin held while a permission rationale dialog or runtime request
     * is outstanding. Both are cleared once onRequestPermissionsResult answers.
     */
    private GeolocationPermissions.Callback geoCallback = null;
    private String geoOrigin = null;
    /**
     * Both location permissions are requested together, and onRequestPermissionsResult grants
     * geolocation only if every entry in the result is granted.
     */
    private static String[] locationPermissions = { Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION };

    /**
     * Shared by every instance of this activity because it is static.
     */
    private static ParentReachability reachabilityChecker = new ParentReachability();

    @Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Custompage926856_activity_title);
	}

	@Override
	protected String getActivityTypeForAnalytics() {
		return "Custom Page";
	}

    @Override
	protected boolean getHandleCustomWindowColor() { return false; }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
	protected boolean isDetailActivity() {
		return false;
	}

    @Override
    protected boolean isParentReachable() {
        // The "material" key is passed unchanged to the shared checker.
        return reachabilityChecker.isReachable(this, "material");
    }

	@Override
	protected boolean isToolbarEnabled() { return true; }

	@Override
	public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

		// The -1 check keeps a value that is already set, so this line only fills the field when
		// it is still unset.
		if (windowColorMode == -1) {
			windowColorMode = AppInfo.getAdMode(this);
		}

		setToolbarTitle(R.string.Custompage926856_activity_title);

        // Creates the CookieSyncManager singleton before onResume, onPause and onPageFinished call
        // getInstance on it.
        CookieSyncManager.createInstance(this);

        // The layout inflated by setContentView must contain webView1, or every later call on
        // webView fails with a null reference.
        webView = (WebView) findViewById(R.id.webView1);
        webView.setWebChromeClient(new PageChromeClient());
        // Geolocation is switched on in the settings only when the flag is set; otherwise
        // PageChromeClient still refuses each prompt.
        if (geolocationEnabled) {
        	webView.getSettings().setGeolocationEnabled(true);
        }
        webView.setWebViewClient(new PageWebViewClient());
        webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
        webView.getSettings().setLightTouchEnabled(true);
        webView.getSettings().setDatabaseEnabled(true);
        // Builds the database directory from the package name, for example
        // /data/data/<package>/databases/.
        webView.getSettings().setDatabasePath("/data/data/"+this.getPackageName()+"/databases/");
        webView.getSettings().setDomStorageEnabled(true);

        // Mixed-content mode and third-party cookie acceptance exist only from API 21. Older
        // devices skip both calls.
        if (Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP) {
            webView.getSettings().setMixedContentMode(WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE);

            CookieManager cookieManager = CookieManager.getInstance();
            cookieManager.setAcceptThirdPartyCookies(webView, true);
        }

        // Plugin state is set only above API 7.
        if (Build.VERSION.SDK_INT > 7) {
            webView.getSettings().setPluginState(WebSettings.PluginState.ON);
        }

        // A single flag drives pinch zoom, zoom support, overview mode and wide viewport together.
        // The on-screen zoom buttons stay hidden either way.
        webView.getSettings().setBuiltInZoomControls(zoomEnabled);
        webView.getSettings().setDisplayZoomControls(false);
        webView.getSettings().setSupportZoom(zoomEnabled);
        webView.getSettings().setLoadWithOverviewMode(zoomEnabled);
        webView.getSettings().setUseWideViewPort(zoomEnabled);

        // A download is offered to any app that views the URL with its MIME type. If no app can
        // take it, the URL goes to BrowserLauncher.openUrl instead.
        webView.setDownloadListener(new DownloadListener() {
            @Override
            public final void onDownloadStart(final String url, final String userText, final String contentDisposition, final String mimetype,
                                              long contentLength) {
                Intent i = new Intent(Intent.ACTION_VIEW);
                i.setDataAndType(Uri.parse(url), mimetype);
                try {
                    startActivity(i);
                } catch (ActivityNotFoundException e) {
					BrowserLauncher.openUrl(webView.getContext(), url);
                }
            }
        });

        // Stays empty when there is no intent, and becomes null if the extra is absent; the check
        // below treats both as "no page".
        String pageFileName = "";

        Intent i = getIntent();
        if (i != null) {
            pageFileName = i.getStringExtra("com.mivorio.dev128364.app129234.NAVIGATION_PAGE");
        }

        // An intent page takes priority over saved state, so rotating the screen reloads the asset
        // instead of restoring the WebView's history.
        if (pageFileName != null && !pageFileName.equals("")) {
            String url = "file:///android_asset/Custompage926856" + pageFileName;
            webView.loadUrl(url);
        } else if (savedInstanceState != null) {
			// Restore the state
        	webView.restoreState(savedInstanceState);
		} else {
			// Load the default content from the string resource.
        	webView.loadUrl(getString(R.string.Custompage926856_webview_content));
		}

		// The ad is loaded into contentAdLayout after the page load has been started;
		// onDelayedAdLoad repeats the same call.
		AdLoader.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout), ViewUtils.ScrollDirection.NONE, false);
	}

	/**
	 * Answers WebView prompts that need the activity: storage-quota growth and geolocation
	 * permission.
	 */
	final class PageChromeClient extends WebChromeClient {

        @Override
        public void onExceededDatabaseQuota(String url, String databaseIdentifier, long quota, long estimatedDatabaseSize, long totalQuota, WebStorage.QuotaUpdater quotaUpdater)
        {
            // Grants twice the estimated size, so an estimate of 5,000,000 bytes requests a quota
            // of 10,000,000.
            final long requiredStorageBytes = estimatedDatabaseSize * 2;

            quotaUpdater.updateQuota(requiredStorageBytes);
        }

        @Override
        public void onGeolocationPermissionsShowPrompt(String origin, GeolocationPermissions.Callback callback) {
            // With the flag off, the else branch denies the origin at once, and the false third
            // argument means the refusal is not remembered.
            if (geolocationEnabled) {
                if (android.support.v4.content.ContextCompat.checkSelfPermission(Custompage926856.this, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED
                        && android.support.v4.content.ContextCompat.checkSelfPermission(Custompage926856.this, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
                    callback.invoke(origin, true, false);
                } else {
                    // The callback must outlive this method because the answer arrives later, from
                    // the dialog or from onRequestPermissionsResult.
                    geoCallback = callback;
                    geoOrigin = origin;

                    // Should we show an explanation?
                    if (ActivityCompat.shouldShowRequestPermissionRationale(Custompage926856.this, Manifest.permission.ACCESS_FINE_LOCATION) || ActivityCompat.shouldShowRequestPermissionRationale(Custompage926856.this, Manifest.permission.ACCESS_COARSE_LOCATION)) {
                        // Show an explanation to the user *asynchronously* -- don't block
                        // this thread waiting for the user's response! After the user
                        // sees the explanation, try again to request the permission.

                        String message = getString(R.string.location_permission_request);

                        DialogInterface.OnClickListener locationPermissionDialogListener;
                        locationPermissionDialogListener = new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                switch (which) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        // Request code 1 is the only code
                                        // onRequestPermissionsResult handles itself; other codes
                                        // go to the superclass.
                                        ActivityCompat.requestPermissions(Custompage926856.this, locationPermissions, 1);
                                        break;
                                    case DialogInterface.BUTTON_NEGATIVE:
                                        // Declining the rationale denies the page directly,
                                        // without a system permission request.
                                        geoCallback.invoke(geoOrigin, false, false);
                                        break;
                                }
                            }
                        };

                        new android.support.v7.app.AlertDialog.Builder(Custompage926856.this)
                                .setMessage(message)
                                .setPositiveButton(android.R.string.ok, locationPermissionDialogListener)
                                .setNegativeButton(android.R.string.cancel, locationPermissionDialogListener)
                                .setOnCancelListener(new DialogInterface.OnCancelListener() {
                                    @Override
                                    public void onCancel(DialogInterface dialog) {
                                        // Dismissing the dialog without a button, for example with
                                        // Back, is also treated as a denial so the page's request
                                        // does not stay unanswered.
                                        geoCallback.invoke(geoOrigin, false, false);
                                    }
                                })
                                .create()
                                .show();
                    } else {
                        // No explanation needed, we can request the permission.
                        ActivityCompat.requestPermissions(Custompage926856.this, locationPermissions, 1);
                    }
                }
            } else {
                // Denied without retaining, so the page is asked again on its next request.
                callback.invoke(origin, false, false);
            }
        }
    }

	/**
	 * Routes each navigation either into the WebView (returns false) or to an external app
	 * (returns true). It also turns load errors for the current page into a blank page with a
	 * retry dialog.
	 */
	final class PageWebViewClient extends WebViewClient {
        /**
         * The last URL this client loaded or dispatched. The about:blank branch replays it, so
         * every branch that handles a URL updates it first.
         */
        String lastUrl = "";

        /**
         * Reacts only to errors for the URL of the page being shown. Failures of other URLs, for
         * example a missing image, are ignored because they do not match currentUrl.
         */
        private void showNoConnectionDialog(final WebView view, final String url) {
            if (currentUrl != null && currentUrl.equals(url)) {

                // Replaces the error page; onPageStarted skips about:blank, so currentUrl keeps
                // the failed URL for Retry.
                view.loadUrl("about:blank");

                // The dialog is skipped while the activity is paused or finishing, but the blank
                // page is still loaded.
                if (resumed && !isFinishing()) {
                    android.support.v7.app.AlertDialog.Builder confirmationBox = new android.support.v7.app.AlertDialog.Builder(Custompage926856.this);

                    confirmationBox.setTitle("No Internet connection");
                    confirmationBox.setMessage("Please check your connection and try again.");
                    confirmationBox.setPositiveButton("Retry", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int id) {
                            // Retry reloads the page that failed, which was kept in currentUrl.
                            if (currentUrl != null) {
                                view.loadUrl(currentUrl);
                            }
                        }
                    });
                    confirmationBox.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int id) {
                            dialog.dismiss();
                        }
                    });

                    confirmationBox.create().show();
                }
            }
        }

        /**
         * Hands the URI to BrowserLauncher.createIntent and starts it, returning true on success.
         * Any exception, not only a missing activity, becomes a toast and a false result.
         */
        private boolean openWithIntent(Uri u, String scheme) {
            boolean result = false;

            lastUrl = u.toString();

            try {
				Intent intent = BrowserLauncher.createIntent(u, scheme);
				startActivity(intent);
                result = true;
            } catch (Exception e) {
                Toast.makeText(getApplicationContext(), R.string.no_app_found_to_open_url, Toast.LENGTH_SHORT)
                        .show();
            }

            return result;
        }

        /**
         * Each true result means the WebView must not load the URL itself. The branches are tested
         * in order, so app links and the fixed schemes are handled before the handleSchemes check.
         */
        private boolean handleUrlOverride(WebView view, Uri u) {

            String scheme = u.getScheme();
            String url = u.toString();

            // App links are always consumed, whether or not BrowserLauncher.openUri succeeds; a
            // failure only adds a toast.
            if (UriUtils.isAppLink(u)) {
				if (!BrowserLauncher.openUri(Custompage926856.this, u)) {
					Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, UriUtils.toDisplayString(u)), Toast.LENGTH_SHORT).show();
				}
                lastUrl = u.toString();
                return true;
            } else if ("tel".equals(scheme)) {
                // The number is normalized before being opened in the dialer, which only pre-fills
                // it and does not place the call.
                u = UriBuilder.build(UriUtils.normalizePhoneUri(u), 5432);
                startIntentWithFallback("android.intent.action.DIAL", u, R.string.dialer_not_available);
                return true;
            } else if (!handleSchemes && ("sms".equals(scheme) || "smsto".equals(scheme))) {
                // Reached only when handleSchemes is false, because the handleSchemes branch below
                // would otherwise not see these schemes.
                u = UriBuilder.build(u, 5432);
                openWithIntent(u, scheme);
                return true;
            } else if ("mailto".equals(scheme)) {
                // Handle mailto: links.
                u = UriBuilder.build(u, 5418);
                // Each fixed-scheme branch sets lastUrl through startIntentWithFallback and
                // consumes the URL even if no app accepted it.
                startIntentWithFallback("android.intent.action.VIEW", u, R.string.no_email_clients_configured);
                return true;
            } else if ("geo".equals(scheme)) {
                u = UriBuilder.build(u, 5418);
                startIntentWithFallback("android.intent.action.VIEW", u, R.string.no_app_found_to_open_map_location);
                return true;
            } else if ("market".equals(scheme)) {
                u = UriBuilder.build(u, 5432);
                startIntentWithFallback("android.intent.action.VIEW", u, R.string.no_app_found_to_open_market_link);
                return true;
            } else if ("vnd.youtube".equals(scheme)) {
                u = UriBuilder.build(u, 5383);
                startIntentWithFallback("android.intent.action.VIEW", u, R.string.no_app_found_to_open_url);
                return true;
            } else if (handleSchemes) {
                Uri fakeUri = null;
                String fakeUrl = null;
                try {
                    // Loadable URLs stay in the WebView; only other schemes continue to the
                    // external launch below.
                    if (UriUtils.isLoadableInWebView(u)) {
                        lastUrl = url;
                        return false;
                    }

                    // When UriBuilder.redirect throws, fakeUri stays null, and the catch block
                    // then reports the original URI.
                    fakeUri = UriBuilder.redirect(u);
                    fakeUrl = fakeUri.toString();

                    try {
                        BrowserLauncher.openUrl(view.getContext(), fakeUrl);
                    } catch (ActivityNotFoundException anfe) {
                        Toast.makeText(getApplicationContext(), R.string.no_app_found_to_open_url, Toast.LENGTH_SHORT).show();
                    }

                    // Records the launched URL so a later about:blank replays it instead of the
                    // original.
                    lastUrl = fakeUrl;
                    return true;
                } catch (Exception e1) {
                    // Loadable URLs are consumed here as well, so a URL that fails its loadability
                    // check is neither loaded nor retried.
                    if (UriUtils.isLoadableInWebView(u)) {
                        Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, UriUtils.formatDisplayString(UriUtils.toDisplayString(u))), Toast.LENGTH_SHORT).show();
                    } else if (fakeUri != null) {
                        Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, UriUtils.toDisplayString(fakeUri)), Toast.LENGTH_SHORT).show();
                        lastUrl = fakeUrl;
                        return true;
                    } else {
                        Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, UriUtils.toDisplayString(u)), Toast.LENGTH_SHORT).show();
                    }
                    lastUrl = url;
                    return true;
                }
            } else if ("file:///android_asset/webkit/".equals(url)) {
                return false;
            } else if ("about:blank".equalsIgnoreCase(url)) {
                // Restore the last valid URL.

                boolean storedUrlIsIntent = false;
                // lastUrl can be empty at this point; the scheme test below decides whether to
                // redispatch it as an intent or load it in the view.
                Uri lastUri = Uri.parse(lastUrl);
                if (lastUri != null) {
                    String lastUrlScheme = lastUri.getScheme();
                    storedUrlIsIntent = "mivorio".equals(lastUrlScheme)
                            || "tel".equals(lastUrlScheme)
                            || "mailto".equals(lastUrlScheme)
                            || "geo".equals(lastUrlScheme)
                            || "market".equals(lastUrlScheme)
                            || "vnd.youtube".equals(lastUrlScheme)
                            || "sms".equals(lastUrlScheme)
                            || "smsto".equals(lastUrlScheme);
                }

                // Intent-style schemes are sent back through this method so they are launched
                // again rather than loaded as a page.
                if (storedUrlIsIntent) {
                    handleUrlOverride(view, lastUri);
                } else {
                    view.loadUrl(lastUrl);
                }
                // about:blank itself is never loaded through this path.
                return true;
            } else {
                lastUrl = url;
                return false;
            }
        }

        /**
         * Same contract as openWithIntent, but it builds a plain intent from the action and URI,
         * and a message id of 0 suppresses the toast.
         */
        private boolean startIntentWithFallback(String action, Uri uri, int messageResId) {
            boolean result = false;

            lastUrl = uri.toString();

            try {
                Intent intent = new Intent(action, uri);
                startActivity(intent);
                result = true;
            } catch (Exception e) {
                // Don't show a toast if no string was specified.
                if (messageResId != 0) {
                    Toast.makeText(getApplicationContext(), messageResId, Toast.LENGTH_SHORT).show();
                }
            }

            return result;
        }

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            // Empty or null URLs are swallowed; lastUrl then holds that empty or null value.
            if (url == null || url.equals("")) {
                lastUrl = url;
                return true;
            } else {
            	return handleUrlOverride(view, Uri.parse(url));
            }
        }

        /**
         * API 24+ overload; it passes the request's URI into the same routing logic as the string
         * version.
         */
        @TargetApi(Build.VERSION_CODES.N)
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
            return handleUrlOverride(view, request.getUrl());
        }

        /**
         * Every error is treated as a lost connection, and showNoConnectionDialog filters out
         * errors that are not for currentUrl.
         */
        @Override
        public void onReceivedError(WebView view, int errorCode, String description, String urlForFailure) {
            showNoConnectionDialog(view, urlForFailure);
        }

        @TargetApi(Build.VERSION_CODES.N)
        @Override
        public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
            int errorCode = error.getErrorCode();

            showNoConnectionDialog(view, request.getUrl().toString());
        }

        @Override
        public void onLoadResource(WebView view, String url) {

        }

        @Override
        public void onPageFinished(WebView view, String url) {
            // Clears the loading state that onCreateOptionsMenu checks, and collapses the refresh
            // item's action view when the item exists.
            loading = false;

            // there is the possibility that the refresh item is NULL, which can crash the app
            if (refreshItem != null) {
                android.support.v4.view.MenuItemCompat.collapseActionView(refreshItem);
            }

            // Cookies from the finished page are pushed to storage right away instead of waiting
            // for the periodic sync.
            CookieSyncManager.getInstance().sync();

            // Clearing history on the blank error page keeps Back from landing on it.
            if (url.equals("about:blank")) {
                view.clearHistory();
            }
        }

        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            // about:blank is never stored, so currentUrl keeps the last real page for refresh and
            // retry.
            if (!url.equals("about:blank")) {
                currentUrl = url;
            }

            loading = true;
            // Expands the refresh item while loading; it does nothing if the menu has not been
            // built yet.
            updateRefreshItem();
        }

        @Override
        public boolean onRenderProcessGone(WebView view, RenderProcessGoneDetail detail) {
            // After the renderer is gone, the WebView is detached and destroyed, and the field is
            // set to null. Every later use of webView in this class checks for null first.
            if (webView != null) {
                ((ViewGroup) webView.getParent()).removeView(webView);
                webView.destroy();
                webView = null;
            }

            // Returning true tells the system the crash was handled, so the app process is not
            // killed along with the renderer.
            return true;
        }

        @Override
        public WebResourceResponse shouldInterceptRequest(WebView view, String url) {
            return super.shouldInterceptRequest(view, url);
        }
	}

	@Override
	protected void setContentView() {
		setContentView(R.layout.webview_main);
	}

    /**
     * Saves WebView history so onCreate can restore it when no asset page was passed in the
     * intent.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (webView != null) {
            webView.saveState(outState);
        }
    }

	@Override
	public void onDestroy() {
		super.onDestroy();
	}

	@Override
    public void onStart() {
        super.onStart();
    }

    @Override
    public void onDelayedAdLoad() {
    	super.onDelayedAdLoad();
    	AdLoader.loadAd(this, (LinearLayout)findViewById(R.id.contentAdLayout), ViewUtils.ScrollDirection.NONE, false);
    }

    @Override
    public void onStop()
    {
       super.onStop();
    }

    @Override
    public void onPause() {
        super.onPause();

        // The WebView's onPause is found and invoked by reflection; if the method is missing or
        // throws, the call is skipped without error.
        invokeWebViewMethod("onPause");

        CookieSyncManager.getInstance().stopSync();

        resumed = false;
    }

    @Override
    public void onResume() {
        super.onResume();

        invokeWebViewMethod("onResume");

        CookieSyncManager.getInstance().startSync();

        resumed = true;
    }

    /**
     * Looks up a public no-argument WebView method by name and calls it. A null webView, a missing
     * method, or an access or invocation failure just returns.
     */
    private void invokeWebViewMethod(String methodName) {
        if(webView == null) {
            return;
        }

        Method method;
        try {
            // getMethod only finds public methods, including inherited ones.
            method = WebView.class.getMethod(methodName);
        } catch (NoSuchMethodException e) {
            return;
        }

        try {
            method.invoke(webView);
        } catch (IllegalAccessException e) {
        } catch (InvocationTargetException e) {
        }
    }

    MenuItem refreshItem;

    /**
     * Both this method and onPageFinished check for null, because the page can start loading
     * before onCreateOptionsMenu has run.
     */
    protected final void updateRefreshItem() {
    	if (refreshItem != null) {
    		android.support.v4.view.MenuItemCompat.expandActionView(refreshItem);
    	}
    }

    @Override
	public boolean onCreateOptionsMenu(Menu menu)  {
    	MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.webview_options_menu, menu);
        // The item is kept so the WebView callbacks can expand or collapse its action view while
        // pages load.
        refreshItem = menu.findItem(R.id.refresh);
        // Catches up with a load that started before the menu existed.
        if (loading) {
        	updateRefreshItem();
        }
        return super.onCreateOptionsMenu(menu);
    }

    @Override
	public boolean onOptionsItemSelected(MenuItem aItem) {
    	// Refresh reloads currentUrl rather than calling reload, so after an error it fetches the
    	// failed page instead of the about:blank page now shown.
    	if (aItem.getItemId() == R.id.refresh) {
    		if (webView != null) {
                // currentUrl is null only if no page has started yet, so reload of whatever the
                // view holds is used instead.
                if (currentUrl != null) {
                    webView.loadUrl(currentUrl);
                } else {
	        	    webView.reload();
                }
    	    } else {
                // The WebView went with its renderer, so the screen starts again on its intent.
                startActivity(getIntent());
                // Finishing after restarting leaves a single copy of this screen on the back
                // stack.
                finish();
    	    }
    	    return true;
    	} else {
    		return super.onOptionsItemSelected(aItem);
    	}
    }

    /**
     * Back first walks the WebView's history; only when there is none does the activity handle the
     * key.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Check if the key event was the Back button and if there's history
        if ((keyCode == KeyEvent.KEYCODE_BACK) && webView != null && webView.canGoBack()) {
            webView.goBack();
            return true;
        }
        // If it wasn't the Back key or there's no web page history, bubble up to the default
        // system behavior (probably exit the activity)
        return super.onKeyDown(keyCode, event);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Completes the geolocation prompt held in geoCallback and geoOrigin once the location
     * permission request returns.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Results for other request codes, or results arriving with no pending prompt, are left to
        // the superclass.
        if (requestCode != 1 || geoCallback == null || geoOrigin == null) {
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
            return;
        }

        boolean grantedLocation = false;
        // An empty result array, as on a cancelled request, leaves grantedLocation false. With
        // results [GRANTED, DENIED] the loop stops at the second entry and also yields false.
        if (grantResults.length > 0) {
            grantedLocation = true;

            for (int grantResult : grantResults) {
                if (grantResult != PackageManager.PERMISSION_GRANTED) {
                    grantedLocation = false;
                    break;
                }
            }
        }

        // The grant is not retained, so the WebView asks again for the next geolocation request.
        geoCallback.invoke(geoOrigin, grantedLocation, false);
        // Clearing both fields means a repeated result for code 1 falls through to the superclass
        // instead of invoking a used callback.
        geoCallback = null;
        geoOrigin = null;
    }

}
