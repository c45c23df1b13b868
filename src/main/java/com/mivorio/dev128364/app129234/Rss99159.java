/*
 * Sets up one RSS feed list screen over RSSActivityBase. Overrides hand back this screen's feed
 * URL and title resources, theme, grid numbers and content activity class. onCreate hooks the
 * swipe_container SwipeRefreshLayout so that pulling it calls refreshFeed(true), and
 * startRefreshing and stopRefreshing just switch that spinner on or off. The binding helper and
 * the reachability checker are static, so all instances of this class share them.
 */
package com.mivorio.dev128364.app129234;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.RecyclerView;
import android.view.Menu;

public class Rss99159 extends RSSActivityBase {

	private SwipeRefreshLayout swipeRefresh;
	/**
	 * Shared by every Rss99159 instance; isParentReachable always asks it about this activity with
	 * the key "material".
	 */
	private static MivorioActivity.ParentReachability reachabilityChecker = new MivorioActivity.ParentReachability();
	private static ItemBindingUtils itemBindingUtils;
	/**
	 * Nothing in this class assigns it again, so thumbnails are on in both getShowThumbnails and
	 * the adapter.
	 */
	private boolean featureEnabled = true;
	/**
	 * Package code may change it, but it is not saved, so a new instance begins at
	 * SHOW_RSS_CONTENT.
	 */
	ItemClickAction contentMode = ItemClickAction.SHOW_RSS_CONTENT;
	@Override
	protected final ItemClickAction getItemClickAction() {
		return contentMode;
	}

	@Override
	protected final String getFeedUrl() {
		return getString(R.string.Rss99159_rss_feed_url);
	}

	@Override
	protected final boolean getShowThumbnails() {
		return featureEnabled;
	}

	@Override
	protected RecyclerView.Adapter createAdapter() {
		// Passes this activity three times and the aspect ratio string "16:9"; the flag passed is
		// the same one getShowThumbnails returns.
		return new ItemListener(this, this, this, featureEnabled,"16:9");
	}

	@Override
	protected final String getContentType() {
		return "RSS";
	}

	@Override
	protected final String getActivityTitle() {
		return getString(R.string.Rss99159_activity_title);
	}

	@Override
	protected final void stopRefreshing() {
        // Guards the case where onCreate has not yet run or found no swipe_container; without it
        // the call would throw a NullPointerException.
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
	protected float getDecorationSize() {
		return 4.0f;
	}

	@Override
	protected int getDecorationType() {
		return 1;
	}

	@Override
	protected boolean getHandleCustomWindowColor() {
		return false;
	}

	@Override
	public ItemBindingUtilsProvider getItemBindingUtils() {
		// Lazy creation: the first caller builds it, and later callers on any instance of this
		// class get that same object.
		if (itemBindingUtils == null) itemBindingUtils = new ItemBindingUtils();
		return itemBindingUtils;
	}

	@Override
	protected int getLayoutColumns() {
		return 4;
	}

	@Override
	protected boolean getLayoutMatchNaturalSpanSize() {
		return true;
	}

	@Override
	protected float getLayoutMaxSpanSize() {
		return 0;
	}

	@Override
	protected int getLayoutMaxSpansLandscape() {
		return 5;
	}

	@Override
	protected int getLayoutMaxSpansPortrait() {
		return 4;
	}

	@Override
	protected float getLayoutMinSpanSize() {
		return 180;
	}

	@Override
	protected int getLayoutMinSpans() {
		return 4;
	}

	@Override
	protected int getLayoutStyle() {
		return 0;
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
		// Targets Rss99159 itself, so a rename of the class must update this literal.
		return AppInfo.buildIntent(this, Rss99159.class);
	}

	@Override
	protected boolean isParentReachable() {
		return reachabilityChecker.isReachable(this, "material");
	}

	@Override
	protected final int getThemeResourceId() {
		return R.style.ActivityTheme_Rss99159;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setToolbarTitle(R.string.Rss99159_activity_title);
		// Looked up only after super.onCreate; if the current layout has no swipe_container the
		// result is null and no refresh listener is set.
		swipeRefresh = (SwipeRefreshLayout) findViewById(R.id.swipe_container);
        if (swipeRefresh != null) {
            swipeRefresh.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
                @Override
                public final void onRefresh() {
                    // Rss99159.this reaches the activity from inside the anonymous listener; each
                    // pull passes true.
                    Rss99159.this.refreshFeed(true);
                }
            });
        }
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflating before super adds these items first; the value super returns decides whether
		// the menu appears.
		getMenuInflater().inflate(R.menu.rss_list_options_menu, menu);
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
	}

	@Override
	public void onResume() {
		super.onResume();
	}

	@Override
	public void onSaveInstanceState(Bundle savedInstanceState) {
		super.onSaveInstanceState(savedInstanceState);
	}

	@Override
	protected void setContentView() {
		setContentView(R.layout.rss_main);
	}

}
