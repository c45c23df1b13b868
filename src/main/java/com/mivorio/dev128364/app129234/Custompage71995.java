/*
 * Shows a web page in a WebView inside a toolbar activity with an ad area below it. The page comes
 * from a navigation extra that points into the bundled assets, from saved state, or from a string
 * resource. The inner WebViewClient routes each link: special schemes go to other apps through
 * intents, loadable URLs stay in the view, and a failed main page is replaced by about:blank with
 * a retry dialog. The fields currentUrl, lastUrl, loading and resumed link the page callbacks to
 * the refresh menu item, the retry dialog and the lifecycle. The chrome client grants geolocation
 * only when it is enabled and both location permissions are held, keeping the callback and origin
 * until onRequestPermissionsResult answers. If the renderer dies, the WebView is removed and set
 * to null, and refresh then restarts the activity.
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
import android.support.annotation.NonNull;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.view.KeyEvent;
import android.view.Menu;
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

public class Custompage71995 extends MivorioActivity {
	/**
	 * Static, so every instance shares one reachability helper. isParentReachable asks it about
	 * the key "material".
	 */
	private static MivorioActivity.ParentReachability reachability = new MivorioActivity.ParentReachability();
	WebView webView;
	/**
	 * -1 means not yet read. onCreate fills it from AppInfo only while it still holds -1.
	 */
	int adMode = -1;
	private int pageIndex = -1;
	/**
	 * Holds the last URL that started loading, other than about:blank. Refresh reloads it, and
	 * showRetryDialog reacts only to errors on this URL.
	 */
	private String currentUrl;
	/**
	 * True between onResume and onPause. The retry dialog is only shown while it is true.
	 */
	private boolean resumed;
	/**
	 * When true, handleUrl sends URLs the WebView cannot load out through BrowserLauncher. When
	 * false, sms/smsto go through openExternal, and the asset and about:blank branches become
	 * reachable.
	 */
	private boolean externalSchemes = true;
	/**
	 * Set by onPageStarted and cleared by onPageFinished. If the menu is built during a load,
	 * onCreateOptionsMenu uses it to show the loading state at once.
	 */
	private boolean loading = false;
	/**
	 * While false, onCreate leaves the geolocation setting off and every page prompt is answered
	 * with a denial.
	 */
	private boolean geolocationEnabled = false;
	private boolean zoomEnabled = true;
	/**
	 * Requested together under request code 1, which onRequestPermissionsResult matches.
	 */
	private static String[] locationPermissions = {
			Manifest.permission.ACCESS_FINE_LOCATION,
			Manifest.permission.ACCESS_COARSE_LOCATION
	};
	/**
	 * Null until onCreateOptionsMenu runs, so every use checks for null first.
	 */
	MenuItem refreshItem;
	/**
	 * Pending geolocation answer, kept with geoOrigin while a permission request or rationale
	 * dialog is open. onRequestPermissionsResult clears both.
	 */
	private GeolocationPermissions.Callback geoCallback = null;
	private String geoOrigin = null;

	// Calls a no-argument WebView method by name, ignoring failures.
	private void invokeWebViewMethod(String name) {
		// webView becomes null after a renderer crash, so lifecycle forwarding then does nothing.
		if (webView == null) return;
		try {
			// Looks the method up by name at runtime. If it does not exist, the catch blocks
			// simply skip the call.
			Method method = WebView.class.getMethod(name);
			method.invoke(webView);
		} catch (NoSuchMethodException e) {
			// Ignore
		} catch (IllegalAccessException e) {
			// Ignore
		} catch (InvocationTargetException e) {
			// Ignore
		}
	}

	protected final void updateRefreshIcon() {
		if (refreshItem != null) {
			// Expanding the refresh item's action view marks a load in progress. onPageFinished
			// collapses it again.
			android.support.v4.view.MenuItemCompat.expandActionView(refreshItem);
		}
	}

	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Custompage71995_activity_title);
	}

	@Override
	protected String getActivityTypeForAnalytics() {
		return "Custom Page";
	}

	@Override
	protected boolean getHandleCustomWindowColor() {
		return false;
	}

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
		return reachability.isReachable(this, "material");
	}

	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		if (adMode == -1) {
			adMode = AppInfo.getAdMode(this);
		}

		setToolbarTitle(R.string.Custompage71995_activity_title);
		// Must run before the CookieSyncManager.getInstance calls in onResume, onPause and
		// onPageFinished. getInstance throws if no instance was created.
		CookieSyncManager.createInstance(this);

		webView = (WebView) findViewById(R.id.webView1);

		webView.setWebChromeClient(new PageChromeClient());
		if (geolocationEnabled) {
			webView.getSettings().setGeolocationEnabled(true);
		}

		webView.setWebViewClient(new PageWebViewClient());

		webView.getSettings().setJavaScriptEnabled(true);
		webView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
		webView.getSettings().setLightTouchEnabled(true);
		webView.getSettings().setDatabaseEnabled(true);
		// The database path is built from the package name, e.g. the app's own databases directory
		// under /data/data.
		webView.getSettings().setDatabasePath("/data/data/" + getPackageName() + "/databases/");
		webView.getSettings().setDomStorageEnabled(true);

		// Mixed-content mode and third-party cookie control exist only from API 21, so older
		// versions skip both.
		if (Build.VERSION.SDK_INT >= 21) {
			webView.getSettings().setMixedContentMode(WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE);
			CookieManager.getInstance().setAcceptThirdPartyCookies(webView, true);
		}

		if (Build.VERSION.SDK_INT > 7){
			webView.getSettings().setPluginState(WebSettings.PluginState.ON);
		}
		// zoomEnabled drives four zoom and viewport settings together. The on-screen zoom buttons
		// stay hidden, so only pinch zoom shows.
		webView.getSettings().setBuiltInZoomControls(zoomEnabled);
		webView.getSettings().setDisplayZoomControls(false);
		webView.getSettings().setSupportZoom(zoomEnabled);

		webView.getSettings().setLoadWithOverviewMode(zoomEnabled);
		webView.getSettings().setUseWideViewPort(zoomEnabled);

		// Each download is handed to an app that views the URL with its MIME type. If no app
		// matches, BrowserLauncher opens the plain URL instead.
		webView.setDownloadListener(new DownloadListener() {
			public void onDownloadStart(String url, String userAgent, String contentDisposition, String mimetype, long contentLength) {
				Intent i = new Intent(Intent.ACTION_VIEW);
				i.setDataAndType(Uri.parse(url), mimetype);
				try {
					startActivity(i);
				} catch (ActivityNotFoundException e) {
					BrowserLauncher.openUrl(webView.getContext(), url);
				}
			}
		});

		String navPage = "";
		Intent intent = getIntent();
		if (intent != null) {
			navPage = intent.getStringExtra("com.mivorio.dev128364.app129234.NAVIGATION_PAGE");
		}
		if (navPage != null && !navPage.equals("")) {
			String url = "file:///android_asset/Custompage71995" + navPage;
			webView.loadUrl(url);
		} else if (savedInstanceState != null) {
			webView.restoreState(savedInstanceState);
		} else {
			webView.loadUrl(getString(R.string.Custompage71995_webview_content));
		}

		// onDelayedAdLoad repeats this same call into contentAdLayout.
		AdLoader.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout), ViewUtils.ScrollDirection.NONE, false);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.webview_options_menu, menu);
		refreshItem = menu.findItem(R.id.refresh);
		// If a page is already loading when the menu is built, the refresh item shows the loading
		// state straight away.
		if (loading) {
			updateRefreshIcon();
		}
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public void onDelayedAdLoad() {
		super.onDelayedAdLoad();
		AdLoader.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout), ViewUtils.ScrollDirection.NONE, false);
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back first walks the WebView history and reaches super only when there is nothing to go
		// back to. The null check covers a renderer crash.
		if ((keyCode == KeyEvent.KEYCODE_BACK) && webView != null && webView.canGoBack()) {
			webView.goBack();
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if (item.getItemId() != R.id.refresh) {
			return super.onOptionsItemSelected(item);
		}

		// Prefers currentUrl over reload(). After an error the view shows about:blank, so reload()
		// would only reload the blank page.
		if (webView != null) {
			if (currentUrl != null) {
				webView.loadUrl(currentUrl);
			} else {
				webView.reload();
			}
		} else {
			// The WebView went with its renderer, so the screen starts again on its intent.
			startActivity(getIntent());
			finish();
		}
		return true;
	}

	@Override
	public void onPause() {
		super.onPause();
		invokeWebViewMethod("onPause");
		CookieSyncManager.getInstance().stopSync();
		resumed = false;
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
		// Only request code 1 with a pending geolocation callback is handled here. Any other
		// result goes to the base class.
		if (requestCode != 1 || geoCallback == null || geoOrigin == null) {
			super.onRequestPermissionsResult(requestCode, permissions, grantResults);
			return;
		}

		// Counts as granted only if the array is non-empty and every entry is granted. For
		// example, [GRANTED, DENIED] gives false, and an empty array also gives false.
		boolean granted = false;
		if (grantResults.length > 0) {
			granted = true;
			for (int result : grantResults) {
				if (result != PackageManager.PERMISSION_GRANTED) {
					granted = false;
					break;
				}
			}
		}

		// The last argument false asks WebView not to remember the decision, so a later prompt
		// asks again.
		geoCallback.invoke(geoOrigin, granted, false);
		// Cleared so that a later, unrelated result falls through to super.
		geoCallback = null;
		geoOrigin = null;
	}

	@Override
	public void onResume() {
		super.onResume();
		invokeWebViewMethod("onResume");
		CookieSyncManager.getInstance().startSync();
		resumed = true;
	}

	@Override
	public void onSaveInstanceState(Bundle savedInstanceState) {
		super.onSaveInstanceState(savedInstanceState);
		// The saved history lets onCreate restore the page when it is recreated without a
		// navigation extra.
		if (webView != null) {
			webView.saveState(savedInstanceState);
		}
	}

	@Override
	public void onStart() {
		super.onStart();
	}

	@Override
	public void onStop() {
		super.onStop();
	}

	@Override
	protected void setContentView() {
		// This layout supplies the webView1 and contentAdLayout views that onCreate looks up.
		setContentView(R.layout.webview_main);
	}

	final class PageChromeClient extends WebChromeClient {
		@Override
		public void onExceededDatabaseQuota(String url, String databaseIdentifier, long currentQuota, long estimatedSize, long totalUsedQuota, WebStorage.QuotaUpdater quotaUpdater) {
			// Grants twice the estimated size. For example, an estimate of 5 MB gives a 10 MB
			// quota.
			quotaUpdater.updateQuota(estimatedSize * 2);
		}

		@Override
		public void onGeolocationPermissionsShowPrompt(String origin, GeolocationPermissions.Callback callback) {
			if (geolocationEnabled) {
				// Grants at once only when both fine and coarse location are already held.
				if (ContextCompat.checkSelfPermission(Custompage71995.this, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED &&
					ContextCompat.checkSelfPermission(Custompage71995.this, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
					callback.invoke(origin, true, false);
				} else {
					// Keeps the callback and origin so the dialog buttons or
					// onRequestPermissionsResult can answer later.
					geoCallback = callback;
					geoOrigin = origin;

					// Shows an explanation dialog first when the system says a rationale is due
					// for either permission. Otherwise it requests directly.
					if (ActivityCompat.shouldShowRequestPermissionRationale(Custompage71995.this, Manifest.permission.ACCESS_FINE_LOCATION) ||
						ActivityCompat.shouldShowRequestPermissionRationale(Custompage71995.this, Manifest.permission.ACCESS_COARSE_LOCATION)) {
						String message = getString(R.string.location_permission_request);
						DialogInterface.OnClickListener buttonListener = new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								switch (which) {
									case DialogInterface.BUTTON_POSITIVE:
										ActivityCompat.requestPermissions(Custompage71995.this, locationPermissions, 1);
										break;
									case DialogInterface.BUTTON_NEGATIVE:
										// Cancel or dismiss answers the page with a denial without
										// requesting the permissions.
										geoCallback.invoke(geoOrigin, false, false);
										break;
								}
							}
						};
						DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
							@Override
							public void onCancel(DialogInterface dialog) {
								geoCallback.invoke(geoOrigin, false, false);
							}
						};
						new android.support.v7.app.AlertDialog.Builder(Custompage71995.this)
							.setMessage(message)
							.setPositiveButton(android.R.string.ok, buttonListener)
							.setNegativeButton(android.R.string.cancel, buttonListener)
							.setOnCancelListener(cancelListener)
							.create().show();
					} else {
						ActivityCompat.requestPermissions(Custompage71995.this, locationPermissions, 1);
					}
				}
			} else {
				// With geolocation disabled, every page request is denied at once.
				callback.invoke(origin, false, false);
			}
		}
	}

	final class PageWebViewClient extends WebViewClient {
		/**
		 * Records the last URL that was handled, handed off or loaded. When about:blank arrives,
		 * it decides whether to replay a special link or reload a page.
		 */
		String lastUrl = "";

		private void showRetryDialog(final WebView view, final String errorUrl) {
			// Only a failure of the main page (currentUrl) counts. Errors for other URLs, such as
			// sub-resources, are ignored.
			if (currentUrl == null || !currentUrl.equals(errorUrl)) return;
			// The blank page replaces the error page even when no dialog is shown. Since
			// onPageStarted skips about:blank, currentUrl still points at the failed page for
			// Retry.
			view.loadUrl("about:blank");
			// The dialog is only shown while the activity is in the foreground and not finishing.
			if (!resumed || isFinishing()) return;
			android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(Custompage71995.this);
			builder.setTitle("No Internet connection");
			builder.setMessage("Please check your connection and try again.");
			builder.setPositiveButton("Retry", new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int id) {
					if (currentUrl != null) {
						view.loadUrl(currentUrl);
					}
				}
			});
			builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int id) {
					dialog.dismiss();
				}
			});
			builder.create().show();
		}

		/**
		 * Records lastUrl before trying, so an about:blank that follows can replay the link. On
		 * failure it shows a toast and returns false.
		 */
		private boolean openExternal(Uri uri, String scheme) {
			lastUrl = uri.toString();
			try {
				Intent intent = BrowserLauncher.createIntent(uri, scheme);
				startActivity(intent);
				return true;
			} catch (Exception e) {
				Toast.makeText(Custompage71995.this.getApplicationContext(), R.string.no_app_found_to_open_url, Toast.LENGTH_SHORT).show();
			}
			return false;
		}

		/**
		 * Returns true when the URL has been consumed and the WebView must not load it, or false
		 * to let the WebView load it. The order of the checks decides which branch wins, e.g. an
		 * app link is handled before any scheme test.
		 */
		private boolean handleUrl(WebView view, Uri uri) {
			Uri intentUri;
			String scheme = uri.getScheme();
			String uriStr = uri.toString();
			if (UriUtils.isAppLink(uri)) {
				if (!BrowserLauncher.openUri(Custompage71995.this, uri)) {
					Toast.makeText(Custompage71995.this.getApplicationContext(), getString(R.string.failed_to_open_url, new Object[] {UriUtils.toDisplayString(uri)}), Toast.LENGTH_SHORT).show();
				}
				lastUrl = uri.toString();
				return true;
			} else if ("tel".equals(scheme)) {
				// Phone links open the dialer (DIAL, not CALL) with a normalized number.
				startIntent("android.intent.action.DIAL", UriBuilder.build(UriUtils.normalizePhoneUri(uri), 5432), R.string.dialer_not_available);
				return true;
			} else if (!externalSchemes && ("sms".equals(scheme) || "smsto".equals(scheme))) {
				openExternal(UriBuilder.build(uri, 5432), scheme);
				return true;
			} else if ("mailto".equals(scheme)) {
				startIntent("android.intent.action.VIEW", UriBuilder.build(uri, 5418), R.string.no_email_clients_configured);
				return true;
			} else if ("geo".equals(scheme)) {
				startIntent("android.intent.action.VIEW", UriBuilder.build(uri, 5418), R.string.no_app_found_to_open_map_location);
				return true;
			} else if ("market".equals(scheme)) {
				startIntent("android.intent.action.VIEW", UriBuilder.build(uri, 5432), R.string.no_app_found_to_open_market_link);
				return true;
			} else if ("vnd.youtube".equals(scheme)) {
				startIntent("android.intent.action.VIEW", UriBuilder.build(uri, 5383), R.string.no_app_found_to_open_url);
				return true;
			} else if (externalSchemes) {
				String uriStrToLoad = null;
				intentUri = null;
				try {
					if (UriUtils.isLoadableInWebView(uri)) {
						lastUrl = uriStr;
						return false;
					}
					// A URL the WebView cannot load is rewritten by UriBuilder.redirect and opened
					// outside the app. A missing handler only produces a toast.
					intentUri = UriBuilder.redirect(uri);
					uriStrToLoad = intentUri.toString();
					try {
						BrowserLauncher.openUrl(view.getContext(), uriStrToLoad);
					} catch (ActivityNotFoundException e) {
						Toast.makeText(Custompage71995.this.getApplicationContext(), R.string.no_app_found_to_open_url, Toast.LENGTH_SHORT).show();
					}
					lastUrl = uriStrToLoad;
					return true;
				} catch (Exception e) {
					// The toast names the loadable URL, else the original URL if redirect failed
					// before producing intentUri, else the redirected URL.
					if (UriUtils.isLoadableInWebView(uri)) {
						Toast.makeText(Custompage71995.this.getApplicationContext(), getString(R.string.failed_to_open_url, new Object[]{UriUtils.formatDisplayString(UriUtils.toDisplayString(uri))}), Toast.LENGTH_SHORT).show();
					} else if (intentUri == null) {
						Toast.makeText(Custompage71995.this.getApplicationContext(), getString(R.string.failed_to_open_url, new Object[]{UriUtils.toDisplayString(uri)}), Toast.LENGTH_SHORT).show();
					} else {
						Toast.makeText(Custompage71995.this.getApplicationContext(), getString(R.string.failed_to_open_url, new Object[]{UriUtils.toDisplayString(intentUri)}), Toast.LENGTH_SHORT).show();
						lastUrl = uriStrToLoad;
						return true;
					}
					lastUrl = uriStr;
					return true;
				}
			} else if ("file:///android_asset/webkit/".equals(uriStr)) {
				return false;
			} else if ("about:blank".equalsIgnoreCase(uriStr)) {
				// A blank page after a handled special link: re-handle that link, otherwise reload the last URL.
				boolean restoreLastMivorioUrl = false;
				intentUri = Uri.parse(lastUrl);
				if (intentUri != null) {
					scheme = intentUri.getScheme();
					restoreLastMivorioUrl = "mivorio".equals(scheme) ||
											"tel".equals(scheme) ||
											"mailto".equals(scheme) ||
											"geo".equals(scheme) ||
											"market".equals(scheme) ||
											"vnd.youtube".equals(scheme) ||
											"sms".equals(scheme) ||
											"smsto".equals(scheme);
				}
				if (restoreLastMivorioUrl) {
					handleUrl(view, intentUri);
				} else {
					view.loadUrl(lastUrl);
				}
				return true;
			} else {
				// Any other URL loads in the WebView and becomes lastUrl.
				lastUrl = uriStr;
				return false;
			}
		}

		/**
		 * Records lastUrl before starting, so an about:blank that follows can replay the intent.
		 * An errorMsgId of 0 suppresses the failure toast.
		 */
		private boolean startIntent(String action, Uri uri, int errorMsgId) {
			lastUrl = uri.toString();
			try {
				Intent intent = new Intent(action, uri);
				startActivity(intent);
				return true;
			} catch (Exception e) {
				if (errorMsgId != 0) {
					Toast.makeText(Custompage71995.this.getApplicationContext(), errorMsgId, Toast.LENGTH_SHORT).show();
				}
				return false;
			}
		}

		@Override
		public void onLoadResource(WebView view, String url) {
		}

		@Override
		public void onPageFinished(WebView view, String url) {
			loading = false;
			if (refreshItem != null) {
				android.support.v4.view.MenuItemCompat.collapseActionView(refreshItem);
			}
			// Flushes cookies after each finished page.
			CookieSyncManager.getInstance().sync();
			// Once the blank error page finishes, the whole back history is cleared, so Back does
			// not lead back to the blank or failed page.
			if (url.equals("about:blank")) {
                view.clearHistory();
            }
		}

		@Override
		public void onPageStarted(WebView view, String url, Bitmap favicon) {
			// about:blank does not overwrite currentUrl, so refresh and Retry still target the
			// real page.
			if (!url.equals("about:blank")) {
                currentUrl = url;
            }
			loading = true;
			updateRefreshIcon();
		}

		@Override
		public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
			// Both error callbacks funnel into showRetryDialog. The request form also fires for
			// sub-resources, which the URL match there filters out.
			showRetryDialog(view, failingUrl);
		}

		@TargetApi(24)
		@Override
		public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
			int errorCode = error.getErrorCode();
			showRetryDialog(view, request.getUrl().toString());
		}

		@Override
		public boolean onRenderProcessGone(WebView view, RenderProcessGoneDetail detail) {
			// Removes and destroys the dead WebView and leaves webView null. Every later use
			// checks for null, and refresh recreates the activity. Returning true tells the system
			// the crash was handled, so the process is not killed.
			if (webView != null) {
				((ViewGroup) webView.getParent()).removeView(webView);
				webView.destroy();
				webView = null;
			}
			return true;
		}

		@Override
		public WebResourceResponse shouldInterceptRequest(WebView view, String url) {
			return super.shouldInterceptRequest(view, url);
		}

		@TargetApi(24)
		@Override
		public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
			// Both overloads route through handleUrl, so the same scheme rules apply on every API
			// level.
			return handleUrl(view, request.getUrl());
		}

		@Override
		public boolean shouldOverrideUrlLoading(WebView view, String url) {
			// A null or empty URL is consumed without loading anything, and lastUrl takes that
			// value.
			if (url == null || url.equals("")) {
				lastUrl = url;
				return true;
			}
			return handleUrl(view, Uri.parse(url));
		}
	}
}
