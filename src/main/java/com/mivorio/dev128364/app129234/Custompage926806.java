/*
 * Shows one web page in a WebView on top of MivorioActivity and decides where each link the page
 * follows should go. onCreate sets up the WebView and attaches two clients. PageChromeClient
 * answers geolocation prompts and storage quota requests. PageWebViewClient tracks loading, turns
 * failures into a retry dialog and routes links through handleUrl. The first page comes from the
 * launching intent's asset path, then saved state, then a URL string resource. Location permission
 * spans the prompt and onRequestPermissionsResult through the pending callback and origin fields,
 * using request code 1.
 */
package com.mivorio.dev128364.app129234;

import android.Manifest;
import android.annotation.TargetApi;
import android.app.Dialog;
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

public class Custompage926806 extends MivorioActivity {
	/**
	 * -1 means not yet resolved; onCreate fills it from AppInfo.getAdMode only while it still
	 * holds -1.
	 */
	int adMode = -1;

	/**
	 * Requested together under request code 1. onRequestPermissionsResult allows location only
	 * when every entry in this array was granted.
	 */
	private static String[] locationPermissions = new String[] {
			Manifest.permission.ACCESS_FINE_LOCATION,
			Manifest.permission.ACCESS_COARSE_LOCATION };

	WebView webView;
	MenuItem refreshItem;

	/**
	 * Static, so every instance of this screen shares it; isParentReachable asks it with
	 * "material".
	 */
	private static MivorioActivity.ParentReachability appHelper = new MivorioActivity.ParentReachability();

	private int requestCode = -1;
	/**
	 * When true, handleUrl keeps WebView-loadable links in the page and sends other links to a
	 * browser. When false, sms and smsto go to startExternalIntent, and other links fall through
	 * to the asset and about:blank checks.
	 */
	private boolean externalLinks = true;
	/**
	 * Set in onPageStarted and cleared in onPageFinished. onCreateOptionsMenu reads it so that a
	 * menu built during a load still shows the refresh animation.
	 */
	private boolean pageLoading = false;
	/**
	 * Last non-blank URL that started loading. Refresh and Retry reload it, and showErrorPage
	 * reacts only to failures of this exact URL.
	 */
	private String currentUrl;
	/**
	 * True between onResume and onPause; showErrorPage shows its dialog only while this is set.
	 */
	private boolean resumed;
	/**
	 * While false, every page geolocation prompt is denied at once and onCreate never turns on the
	 * WebView's geolocation setting.
	 */
	private boolean geolocationEnabled = false;
	private boolean zoomEnabled = true;
	/**
	 * Hold the WebView's geolocation request while a rationale or system permission dialog is
	 * open; whichever handler answers the callback first uses these.
	 */
	private GeolocationPermissions.Callback pendingGeoCallback = null;
	private String pendingGeoOrigin = null;

	// Calls a no-argument WebView method by name, ignoring any failure.
	private void invokeWebViewMethod(String name) {
		if (webView != null) {
			try {
				Method m = WebView.class.getMethod(name);
				m.invoke(webView);
			} catch (NoSuchMethodException | IllegalAccessException
					| InvocationTargetException e) {
			}
		}
	}

	/**
	 * Decides page geolocation requests from geolocationEnabled and the runtime location
	 * permissions, and raises the web database quota when asked.
	 */
	final class PageChromeClient extends WebChromeClient {
		@Override
		public void onGeolocationPermissionsShowPrompt(final String origin,
				GeolocationPermissions.Callback callback) {
			if (geolocationEnabled) {
				// Both fine and coarse location must already be granted to allow at once; if
				// either is missing, the request is parked in the pending fields.
				if ((android.support.v4.content.ContextCompat.checkSelfPermission(Custompage926806.this,
						Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED)
						|| (android.support.v4.content.ContextCompat.checkSelfPermission(Custompage926806.this,
								Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED)) {
					pendingGeoCallback = callback;
					pendingGeoOrigin = origin;
					// If the system wants a rationale for either permission, an explanation dialog
					// comes first; otherwise the system request starts directly.
					if (ActivityCompat
							.shouldShowRequestPermissionRationale(
									Custompage926806.this,
									Manifest.permission.ACCESS_FINE_LOCATION)
							|| ActivityCompat
									.shouldShowRequestPermissionRationale(
											Custompage926806.this,
											Manifest.permission.ACCESS_COARSE_LOCATION)) {

						String request = getString(R.string.location_permission_request);

						DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {

							@Override
							public void onClick(DialogInterface dialog,
									int which) {
								// Cancel denies immediately. OK starts the system request, whose
								// answer arrives in onRequestPermissionsResult. Denials pass
								// retain false, so the origin is asked again next time.
								switch (which) {
								case Dialog.BUTTON_NEGATIVE:
									pendingGeoCallback.invoke(pendingGeoOrigin,
											false, false);
									break;
								case Dialog.BUTTON_POSITIVE:
									ActivityCompat.requestPermissions(
											Custompage926806.this,
											locationPermissions, 1);
									break;
								}
							}

						};

						// Dismissing the dialog without pressing a button also denies, so the
						// WebView's callback still gets an answer.
						DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {

							@Override
							public void onCancel(DialogInterface dialogInterface) {
								pendingGeoCallback.invoke(pendingGeoOrigin,
										false, false);
							}

						};

						new android.support.v7.app.AlertDialog.Builder(Custompage926806.this)
								.setMessage(request).setPositiveButton(android.R.string.ok, listener).setNegativeButton(android.R.string.cancel, listener)
								.setOnCancelListener(cancelListener).create().show();

					} else {
						ActivityCompat.requestPermissions(
								Custompage926806.this, locationPermissions, 1);
					}
				} else {
					// Arguments are origin, allow, retain; retain false means the grant is not
					// remembered and each later prompt checks again.
					callback.invoke(origin, true, false);
				}
			} else {
				callback.invoke(origin, false, false);
			}
		}

		@Override
		public void onExceededDatabaseQuota(String url,
				String databaseIdentifier, long currentQuota,
				long estimatedSize, long totalUsedQuota, WebStorage.QuotaUpdater quotaUpdater) {
			// Each request is granted twice the estimated size, e.g. an estimate of 5,000,000
			// bytes sets the quota to 10,000,000.
			quotaUpdater.updateQuota(estimatedSize * 2);
		}
	};

	/**
	 * Drives the refresh item from load progress, replaces a failed main page with a retry dialog
	 * and routes navigations through handleUrl. lastUrl holds the most recent navigation target
	 * and is replayed when about:blank is requested.
	 */
	final class PageWebViewClient extends WebViewClient {
		String lastUrl = "";

		@Override
		public void onLoadResource(WebView view, String url) {
		}

		@Override
		public void onPageFinished(WebView view, String url) {
			pageLoading = false;
			if (refreshItem != null) {
				android.support.v4.view.MenuItemCompat.collapseActionView(refreshItem);
			}
			// Writes the cookies gathered during the page to persistent storage.
			CookieSyncManager.getInstance().sync();
			// The blank page loaded by showErrorPage clears the history behind it, so afterwards
			// canGoBack is false and Back in onKeyDown goes to the activity.
			if (url.equals("about:blank")) {
				view.clearHistory();
			}
		}

		@Override
		public void onPageStarted(WebView view, String url, Bitmap favicon) {
			// about:blank is not recorded, so currentUrl keeps naming the failed page that Refresh
			// and Retry reload.
			if (!url.equals("about:blank")) {
				currentUrl = url;
			}
			pageLoading = true;
			startRefreshAnimation();
		}

		@SuppressWarnings("deprecation")
		@Override
		public void onReceivedError(WebView view, int errorCode,
				String description, String failingUrl) {
			showErrorPage(view, failingUrl);
		}

		@TargetApi(24)
		@Override
		public void onReceivedError(WebView view, WebResourceRequest request,
				WebResourceError error) {
			error.getErrorCode();
			// Whether this is the main page is decided in showErrorPage by comparing the URL with
			// currentUrl.
			showErrorPage(view, request.getUrl().toString());
		}

		@Override
		public boolean onRenderProcessGone(WebView view,
				RenderProcessGoneDetail detail) {
			// A WebView whose renderer died can't be used again; it is detached, destroyed and
			// nulled, and onKeyDown, the refresh item and onSaveInstanceState check for null.
			// Returning true reports the loss as handled so the app process is not ended.
			if (webView != null) {
				((ViewGroup) webView.getParent()).removeView(webView);
				webView.destroy();
				webView = null;
			}
			return true;
		}

		@Override
		@SuppressWarnings("deprecation")
		public WebResourceResponse shouldInterceptRequest(WebView view,
				String url) {
			return super.shouldInterceptRequest(view, url);
		}

		@TargetApi(24)
		@Override
		public boolean shouldOverrideUrlLoading(WebView view,
				WebResourceRequest request) {
			// Returning true keeps the WebView from loading the request itself; false lets it
			// load.
			return handleUrl(view, request.getUrl());
		}

		@SuppressWarnings("deprecation")
		@Override
		public boolean shouldOverrideUrlLoading(WebView view, String url) {
			// A non-empty URL is parsed and routed; a null or empty one is recorded and blocked.
			if (url != null && !url.equals("")) {
				return handleUrl(view, Uri.parse(url));
			}
			lastUrl = url;
			return true;
		}

		/**
		 * Records the target and starts an activity for the action. On any failure it shows
		 * errorId as a toast unless errorId is 0 and returns false.
		 */
		private boolean launchActivity(String action, Uri uri, int errorId) {
			lastUrl = uri.toString();
			try {
				Intent intent = new Intent(action, uri);

				startActivity(intent);
				return true;
			} catch (Exception ex) {
				if (errorId != 0) {
					Toast.makeText(getApplicationContext(), errorId,
							Toast.LENGTH_SHORT).show();
				}
				return false;
			}
		}

		/**
		 * Like launchActivity, but builds the intent with BrowserLauncher.createIntent for the
		 * scheme and always shows the no-app toast on failure.
		 */
		private boolean startExternalIntent(Uri uri, String scheme) {

			lastUrl = uri.toString();
			try {
				Intent intent = BrowserLauncher.createIntent(uri, scheme);

				startActivity(intent);
				return true;
			} catch (Exception ex) {
				Toast.makeText(getApplicationContext(),
						R.string.no_app_found_to_open_url, Toast.LENGTH_SHORT)
						.show();
				return false;
			}
		}

		/**
		 * Checks run in order: app links, tel, sms when externalLinks is off, mailto, geo, market,
		 * vnd.youtube, the externalLinks policy, the bundled webkit URL, then about:blank. True
		 * means handled here; false means the WebView loads it. For example, "mailto:x" matches
		 * mailto before the policy check.
		 */
		private boolean handleUrl(WebView view, Uri uri) {
			String scheme = uri.getScheme();
			String url = uri.toString();
			String libUrl = "file:///android_asset/webkit/";
			// A failed app link shows a toast but still returns true, so the WebView never tries
			// to load it.
			if (UriUtils.isAppLink(uri)) {
				if(!BrowserLauncher.openUri(Custompage926806.this, uri)){
					Toast.makeText(
							getApplicationContext(),
							getString(R.string.failed_to_open_url,
								UriUtils.toDisplayString(uri)), Toast.LENGTH_SHORT)
							.show();
				}
				lastUrl = uri.toString();
				return true;
			}
			if ("tel".equals(scheme)) {
				// Phone links are normalized, then dialed whatever externalLinks says.
				Uri tel = UriBuilder.build(UriUtils.normalizePhoneUri(uri), 5432);
				launchActivity(Intent.ACTION_DIAL, tel,
						R.string.dialer_not_available);
				return true;
			}
			if (!externalLinks
					&& ("sms".equals(scheme) || "smsto".equals(scheme))) {
				startExternalIntent(UriBuilder.build(uri, 5432), scheme);
				return true;
			}
			if ("mailto".equals(scheme)) {
				Uri email = UriBuilder.build(uri, 5418);
				launchActivity(Intent.ACTION_VIEW, email,
						R.string.no_email_clients_configured);
				return true;
			}
			if ("geo".equals(scheme)) {
				Uri geo = UriBuilder.build(uri, 5418);
				launchActivity(Intent.ACTION_VIEW, geo,
						R.string.no_app_found_to_open_map_location);
				return true;
			}
			if ("market".equals(scheme)) {
				Uri market = UriBuilder.build(uri, 5432);
				launchActivity(Intent.ACTION_VIEW, market,
						R.string.no_app_found_to_open_market_link);
				return true;
			}
			if ("vnd.youtube".equals(scheme)) {
				Uri video = UriBuilder.build(uri, 5383);
				launchActivity(Intent.ACTION_VIEW, video,
						R.string.no_app_found_to_open_url);
				return true;
			}
			// Every path in this branch returns, so the checks after it run only when
			// externalLinks is false.
			if (externalLinks) {
				Uri browser = null;
				try {
					if (UriUtils.isLoadableInWebView(uri)) {
						lastUrl = url;
						return false;
					}
					// Links the WebView can't load are rewritten by UriBuilder.redirect and opened
					// in a browser; a missing browser gives a toast but still returns true.
					browser = UriBuilder.redirect(uri);
					String browserUrl = browser.toString();
					try {
						BrowserLauncher.openInBrowser(view.getContext(), browserUrl);
					} catch (ActivityNotFoundException ex) {
						Toast.makeText(getApplicationContext(),
								R.string.no_app_found_to_open_url,
								Toast.LENGTH_SHORT).show();
					}
					lastUrl = browserUrl;
					return true;
				} catch (Exception e) {
				}

				// Reached only when the try block threw. The toast names the original URI if it is
				// WebView-loadable, else the redirected URI if one was built; every path returns
				// true.
				if (UriUtils.isLoadableInWebView(uri)) {
					Toast.makeText(
							getApplicationContext(),
							getString(R.string.failed_to_open_url,
									UriUtils.formatDisplayString(UriUtils.toDisplayString(uri))),
							Toast.LENGTH_SHORT).show();
				} else if (browser != null) {
					Toast.makeText(
							getApplicationContext(),
							getString(R.string.failed_to_open_url,
									UriUtils.toDisplayString(browser)), Toast.LENGTH_SHORT)
							.show();
					lastUrl = browser.toString();
					return true;
				} else {
					Toast.makeText(
							getApplicationContext(),
							getString(R.string.failed_to_open_url,
									UriUtils.toDisplayString(uri)), Toast.LENGTH_SHORT)
							.show();
				}
				lastUrl = url;
				return true;
			}

			// The bundled webkit asset folder URL is always left to the WebView.
			if (libUrl.equals(url)) {
				return false;
			}

			// A blank page replays lastUrl. A previous target with one of the listed schemes is
			// routed through handleUrl again; any other is loaded in the WebView. For example,
			// lastUrl "tel:123" dials again.
			if ("about:blank".equalsIgnoreCase(url)) {
				Uri re = Uri.parse(lastUrl);
				boolean handle = false;
				if (re != null) {
					String reScheme = re.getScheme();
					if ("mivorio".equals(reScheme) || "tel".equals(reScheme)
							|| "mailto".equals(reScheme)
							|| "geo".equals(reScheme)
							|| "market".equals(reScheme)
							|| "vnd.youtube".equals(reScheme)
							|| "sms".equals(reScheme)
							|| "smsto".equals(reScheme)) {

						handle = true;
					}
				}
				if (handle) {
					handleUrl(view, re);
				} else {
					view.loadUrl(lastUrl);
				}

				return true;
			}
			// Any other URL is recorded and loaded in the WebView.
			lastUrl = url;
			return false;
		}

		/**
		 * Acts only when the failing URL is the page itself. It swaps in about:blank and asks to
		 * retry only while the activity is resumed and not finishing, so no dialog opens on a
		 * hidden or closing window.
		 */
		private void showErrorPage(WebView view, String failingUrl) {
			if (currentUrl != null && currentUrl.equals(failingUrl)) {
				view.loadUrl("about:blank");

				if (resumed && !isFinishing()) {
					android.support.v7.app.AlertDialog.Builder dialog = new android.support.v7.app.AlertDialog.Builder(Custompage926806.this);
					dialog.setTitle("No Internet connection");
					dialog.setMessage("Please check your connection and try again.");
					dialog.setPositiveButton("Retry", new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialogInterface,
								int i) {
							if (currentUrl != null) {
								// Retry reloads currentUrl, which the blank page did not
								// overwrite.
								view.loadUrl(currentUrl);
							}
						}
					});
					dialog.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialogInterface,
								int i) {
							dialogInterface.dismiss();
						}
					});
					dialog.create().show();
				}
			}
		}
	}

	/**
	 * Expands the refresh item's action view; onPageFinished collapses it. Before the menu exists
	 * refreshItem is null, and onCreateOptionsMenu catches up using pageLoading.
	 */
	protected final void startRefreshAnimation() {
		if (refreshItem != null) {
			android.support.v4.view.MenuItemCompat.expandActionView(refreshItem);
		}
	}

	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Custompage926806_activity_title);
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
		return Custompage926806.appHelper.isReachable(Custompage926806.this,
				"material");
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

		setToolbarTitle(R.string.Custompage926806_activity_title);

		// The CookieSyncManager instance has to exist before onPageFinished, onPause and onResume
		// call getInstance.
		CookieSyncManager.createInstance(this);

		webView = (WebView) findViewById(R.id.webView1);

		// Both clients are attached before the first loadUrl so that the first page's callbacks
		// reach them.
		webView.setWebChromeClient(new PageChromeClient());
		if (geolocationEnabled) {
			webView.getSettings().setGeolocationEnabled(true);
		}

		webView.setWebViewClient(new PageWebViewClient());

		webView.getSettings().setJavaScriptEnabled(true);
		webView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
		webView.getSettings().setLightTouchEnabled(true);
		webView.getSettings().setDatabaseEnabled(true);
		webView.getSettings().setDatabasePath(
				"/data/data/" + getPackageName() + "/databases/");

		webView.getSettings().setDomStorageEnabled(true);
		// Mixed content mode and third-party cookies are set only on API 21 and later.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
			webView.getSettings().setMixedContentMode(
					WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE);
			CookieManager.getInstance()
					.setAcceptThirdPartyCookies(webView, true);
		}
		if (Build.VERSION.SDK_INT > 7) {
			webView.getSettings().setPluginState(WebSettings.PluginState.ON);
		}

		// One flag drives built-in zoom, zoom support, overview mode and wide viewport together;
		// on-screen zoom buttons stay hidden.
		webView.getSettings().setBuiltInZoomControls(zoomEnabled);
		webView.getSettings().setDisplayZoomControls(false);
		webView.getSettings().setSupportZoom(zoomEnabled);
		webView.getSettings().setLoadWithOverviewMode(zoomEnabled);
		webView.getSettings().setUseWideViewPort(zoomEnabled);

		// Downloads go to an app that views the URL with its MIME type; if no such app exists the
		// URL is opened in a browser.
		webView.setDownloadListener(new DownloadListener() {
			@Override
			public void onDownloadStart(String url, String userAgent,
					String contentDisposition, String mimetype,
					long contentLength) {
				Intent i = new Intent(Intent.ACTION_VIEW);
				i.setDataAndType(Uri.parse(url), mimetype);
				try {
					startActivity(i);
				} catch (ActivityNotFoundException ex) {
					BrowserLauncher.openInBrowser(webView.getContext(), url);
				}
			}
		});

		String webUrl;
		String uri = "";
		Intent intent = getIntent();
		if (intent != null) {
			uri = intent.getStringExtra("com.mivorio.dev128364.app129234.NAVIGATION_PAGE");
		}

		// Precedence: intent page path, then saved state, then the default URL. Saved state is
		// restored only when the extra is absent or empty.
		if (uri == null || uri.equals("")) {
			if (savedInstanceState != null) {
				webView.restoreState(savedInstanceState);
			} else {
				webUrl = getString(R.string.Custompage926806_webview_content);
				webView.loadUrl(webUrl);
			}
		} else {
			webUrl = "file:///android_asset/Custompage926806".concat(uri);
			webView.loadUrl(webUrl);
		}

		ViewUtils.ScrollDirection adAlignment = ViewUtils.ScrollDirection.NONE;
		AdLoader.loadAd(this,
				(LinearLayout) findViewById(R.id.contentAdLayout), adAlignment,
				false);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.webview_options_menu, menu);
		// Cached for startRefreshAnimation and onPageFinished.
		refreshItem = menu.findItem(R.id.refresh);
		if (pageLoading) {
			startRefreshAnimation();
		}
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public void onDelayedAdLoad() {
		super.onDelayedAdLoad();
		ViewUtils.ScrollDirection adAlignment = ViewUtils.ScrollDirection.NONE;
		AdLoader.loadAd(this,
				(LinearLayout) findViewById(R.id.contentAdLayout), adAlignment,
				false);
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back walks the WebView's history first; the activity handles it only when no page is
		// left to go back to.
		if ((keyCode == KeyEvent.KEYCODE_BACK) && webView != null && webView.canGoBack()) {
			webView.goBack();
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case R.id.refresh:
			if (webView != null) {
				// After an error the WebView shows about:blank, so loading currentUrl returns to
				// the failed page where reload would only reload the blank.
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
		default:
			return super.onOptionsItemSelected(item);
		}
	}

	@Override
	public void onPause() {
		super.onPause();
		// Pauses the WebView by name; cookie syncing stops until onResume starts it again.
		invokeWebViewMethod("onPause");
		CookieSyncManager.getInstance().stopSync();
		resumed = false;
	}

	@Override
	public void onRequestPermissionsResult(int requestCode,
			String[] permissions, int[] grantResults) {
		// Only request code 1 with a pending prompt is answered here; anything else goes to the
		// superclass.
		if (requestCode != 1 || pendingGeoCallback == null
				|| pendingGeoOrigin == null) {
			super.onRequestPermissionsResult(requestCode, permissions,
					grantResults);
			return;
		}

		boolean granted = true;
		// An empty result array, as from an interrupted request, counts as denial.
		if (grantResults.length > 0) {
			for (int result : grantResults) {
				if (result != PackageManager.PERMISSION_GRANTED) {
					granted = false;
					break;
				}
			}
		} else {
			granted = false;
		}
		pendingGeoCallback.invoke(pendingGeoOrigin, granted, false);
		// Cleared so a later result can't answer the same prompt twice.
		pendingGeoCallback = null;
		pendingGeoOrigin = null;
	}

	@Override
	public void onResume() {
		super.onResume();
		invokeWebViewMethod("onResume");
		CookieSyncManager.getInstance().startSync();
		resumed = true;
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		if (webView != null) {
			// The saved history is restored in onCreate only when no page extra is present.
			webView.saveState(outState);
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
		setContentView(R.layout.webview_main);
	}
}
