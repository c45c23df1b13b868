/*
 * Supplies the settings that RSSActivityBase asks for on one feed screen. The feed URL, title and
 * theme come from resources, and the other hooks return fixed values for thumbnails, grid columns
 * and spans, item decoration and the detail activity. onCreate runs the base class first, then
 * finds the swipe container and turns a pull gesture into refreshFeed(true). startRefreshing and
 * stopRefreshing drive that same container's spinner.
 */
package com.mivorio.dev128364.app129234;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.RecyclerView;
import android.view.Menu;

public class Rss99379 extends RSSActivityBase {

	/**
	 * Null until onCreate finds it, and it stays null if the layout has no view with id
	 * swipe_container, so every use checks for null first.
	 */
	private SwipeRefreshLayout swipeRefresh;
	private boolean enabled = true;
	/**
	 * Static, so every instance of this screen shares one checker.
	 */
	private static MivorioActivity.ParentReachability parentChecker = new MivorioActivity.ParentReachability();
	/**
	 * Static and created on the first getItemBindingUtils call, so every later instance gets the
	 * same object.
	 */
	private static ItemBindingUtils itemBindingUtils = null;
	ItemClickAction contentMode = ItemClickAction.SHOW_RSS_CONTENT;

	@Override
	protected final ItemClickAction getItemClickAction() {
		return contentMode;
	}

	@Override
	protected final String getFeedUrl() {
		return getString(R.string.Rss99379_rss_feed_url);
	}

	@Override
	protected final boolean getShowThumbnails() {
		return enabled;
	}

	@Override
	protected RecyclerView.Adapter createAdapter() {
		// Passes the same enabled flag that getShowThumbnails returns, so the adapter and the
		// thumbnail setting agree; the ratio string is handed over as it stands.
		return new ItemListener(this, this, this, enabled, "16:9");
	}

	@Override
	protected final String getContentType() {
		return "RSS";
	}

	@Override
	protected final String getActivityTitle() {
		return getString(R.string.Rss99379_activity_title);
	}

	@Override
	protected final void stopRefreshing() {
		// Before onCreate has run, or when the layout has no swipe container, this call and
		// startRefreshing do nothing.
		if (swipeRefresh!=null) {
			swipeRefresh.setRefreshing(false);
		}
	}

	@Override
	protected final void startRefreshing() {
		if (swipeRefresh!=null) {
			swipeRefresh.setRefreshing(true);
		}
	}

	@Override
	protected float getDecorationSize() {
		return 4;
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
		// Created once on the first call; from then on, every instance of this class gets the same
		// static object.
		if (itemBindingUtils==null) {
			itemBindingUtils = new ItemBindingUtils();
		}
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
		return AppInfo.buildIntent(this, Rss99379.class);
	}

	@Override
	protected boolean isParentReachable() {
		// The result comes from the shared static checker, with this activity and the fixed tag
		// "material" passed through unchanged.
		return parentChecker.isReachable(this, "material");
	}

	@Override
	protected final int getThemeResourceId() {
		return R.style.ActivityTheme_Rss99379;
	}

	@Override
	protected void setContentView() {
		this.setContentView(R.layout.rss_main);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setToolbarTitle(R.string.Rss99379_activity_title);

		// The lookup runs after super.onCreate, so it finds the view only if the base class has
		// already set a layout holding swipe_container.
		swipeRefresh = (SwipeRefreshLayout) findViewById(R.id.swipe_container);
		// Without this view the screen still opens but offers no pull-to-refresh gesture.
		if (swipeRefresh!=null) {
			swipeRefresh.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
				@Override
				public void onRefresh() {
					refreshFeed(true);
				}
			});
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.rss_list_options_menu, menu);
		// Returns the base class result, so RSSActivityBase decides whether the inflated menu is
		// shown.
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
}
