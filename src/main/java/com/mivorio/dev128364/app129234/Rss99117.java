/*
 * Configures one RSS list screen by overriding RSSActivityBase hooks. The feed URL, title and
 * theme come from resources named after this class, and the layout, decoration and thumbnail
 * settings are fixed values. onCreate runs the base setup first, then sets the toolbar title and
 * looks up the swipe container. startRefreshing and stopRefreshing drive that container's spinner,
 * and a pull gesture calls refreshFeed(true). The binding helper and reachability checker are
 * static, so all instances of this class share one of each.
 */
package com.mivorio.dev128364.app129234;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.RecyclerView;
import android.view.Menu;

public class Rss99117 extends RSSActivityBase {
	/**
	 * Created on the first getItemBindingUtils call, then reused by every instance of this class
	 * because the field is static.
	 */
	private static ItemBindingUtils itemBindingUtils = null;
	private static MivorioActivity.ParentReachability reachabilityChecker = new MivorioActivity.ParentReachability();
	private SwipeRefreshLayout swipeRefresh;

	/**
	 * Private and never reassigned in this class, so getShowThumbnails and the adapter from
	 * createAdapter both always see true.
	 */
	private boolean showThumbnails = true;

	/**
	 * Package-private, so other code in the package can change it; getItemClickAction returns
	 * whatever it holds at call time.
	 */
	ItemClickAction displayMode = ItemClickAction.SHOW_RSS_CONTENT;

	@Override
	protected final ItemClickAction getItemClickAction() {
		return displayMode;
	}

	@Override
	public ItemBindingUtilsProvider getItemBindingUtils() {
		if (itemBindingUtils == null) {
			itemBindingUtils = new ItemBindingUtils();
		}
		return itemBindingUtils;
	}

	@Override
	protected final String getFeedUrl() {
		return getString(R.string.Rss99117_rss_feed_url);
	}

	@Override
	protected float getDecorationSize(){
		return 4.0f;
	}

	@Override
	protected int getDecorationType(){
		return 1;
	}

	@Override
	protected boolean getHandleCustomWindowColor(){
		return false;
	}

	@Override
	protected int getLayoutColumns(){
		return 4;
	}

	@Override
	protected boolean getLayoutMatchNaturalSpanSize(){
		return true;
	}

	@Override
	protected float getLayoutMaxSpanSize(){
		return 0.0f;
	}

	@Override
	protected int getLayoutMaxSpansPortrait(){
		return 4;
	}

	@Override
	protected int getLayoutMaxSpansLandscape(){
		return 5;
	}

	@Override
	protected float getLayoutMinSpanSize(){
		return 180.0f;
	}

	@Override
	protected int getLayoutMinSpans(){
		return 4;
	}

	@Override
	protected int getLayoutStyle(){
		return 0;
	}

	@Override
	protected final boolean getShowThumbnails() {
		return showThumbnails;
	}

	/**
	 * Builds a fresh adapter on each call, passing this activity for three parameters, the current
	 * thumbnail flag and the fixed "16:9" string.
	 */
	@Override
	protected RecyclerView.Adapter createAdapter() {
		return new ItemListener(this, this, this, showThumbnails, "16:9");
	}

	// Type of the feed shown by this activity
	@Override
	protected final String getContentType() {
		return "RSS";
	}

	@Override
	protected final String getActivityTitle() {
		return getString(R.string.Rss99117_activity_title);
	}

	/**
	 * The null check makes this a no-op if it runs before onCreate assigns the field, or if the
	 * layout has no swipe_container.
	 */
	@Override
	protected final void stopRefreshing() {
		if (swipeRefresh != null) {
			swipeRefresh.setRefreshing(false);
		}
	}

	@Override
	protected final void startRefreshing() {
		if (swipeRefresh != null) {
			swipeRefresh.setRefreshing(true);
		}
	}

	@Override
	public String[] getParentClassNamesArray() {
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	protected final Class<?> getContentActivityClass() {
		return RSSClassicContentActivity.class;
	}

	@Override
	protected final Intent getLaunchIntent() {
		return AppInfo.buildIntent(this, Rss99117.class);
	}

	@Override
	protected boolean isParentReachable() {
		// Uses the checker shared by all instances, with the fixed key "material".
		return reachabilityChecker.isReachable(this, "material");
	}

	@Override
	protected final int getThemeResourceId() {
		return R.style.ActivityTheme_Rss99117;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		// The view lookup below needs the layout already in place, so it comes after the base
		// onCreate.
		super.onCreate(savedInstanceState);
		setToolbarTitle(R.string.Rss99117_activity_title);
		// If rss_main lacks swipe_container the result is null and pull-to-refresh is never wired.
		swipeRefresh = (SwipeRefreshLayout) findViewById(R.id.swipe_container);
		if (swipeRefresh != null) {
			// Pull-to-refresh reloads the feed
			swipeRefresh.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
				@Override
				public final void onRefresh() {
					// The qualified this is needed because a plain this inside the anonymous
					// listener is the listener itself.
					Rss99117.this.refreshFeed(true);
				}
			});
		}
	}

	@Override
	public boolean onCreateOptionsMenu(final Menu menu) {
		getMenuInflater().inflate(R.menu.rss_list_options_menu, menu);
		// Adds the list menu items before the base class sees the menu, then returns the base's
		// answer; on Android, true shows the menu.
		return super.onCreateOptionsMenu(menu);
	}

	/**
	 * This override and the two below only forward to the base class and add no behaviour.
	 */
	@Override
	protected void onRestoreInstanceState(final Bundle bundle) {
		super.onRestoreInstanceState(bundle);
	}

	@Override
	public void onResume() {
		super.onResume();
	}

	@Override
	public void onSaveInstanceState(final Bundle bundle) {
		super.onSaveInstanceState(bundle);
	}
	@Override
	protected void setContentView() {
		// The layout named here must contain swipe_container for onCreate to attach the refresh
		// listener.
		setContentView(R.layout.rss_main);
	}
}
