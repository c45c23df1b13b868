/*
 * Configures a grid-style RSS list screen on top of RSSActivityBase: the overrides supply the feed
 * URL, title, theme, layout, span settings and item click action. onCreate sets the toolbar title
 * and wires pull-to-refresh to refreshFeed(true), while startRefreshing and stopRefreshing drive
 * the same refresh indicator.
 */
package com.mivorio.dev128364.app129234;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.RecyclerView;
import android.view.Menu;

public class Rss18516 extends RSSActivityBase {

    /**
     * Never changed after initialization, so thumbnails are shown and the adapter is always built
     * with the grid flag on.
     */
    private boolean gridEnabled = true;

    /**
     * Package-visible and returned unchanged by getItemClickAction, so editing it changes what a
     * tapped item does.
     */
    ItemClickAction contentType = ItemClickAction.SHOW_RSS_CONTENT;
    @Override
    protected final ItemClickAction getItemClickAction()         { return contentType; }

    private SwipeRefreshLayout swipeRefreshLayout;
    /**
     * Static, so a single instance is created on first request by getItemBindingUtils and shared
     * by every instance of this activity.
     */
    private static ItemBindingUtils itemBindingUtils;
    /**
     * Static, so all instances of this activity share one checker.
     */
    private static MivorioActivity.ParentReachability reachabilityChecker = new MivorioActivity.ParentReachability();

    @Override
    protected final String getFeedUrl()                      { return getString(R.string.Rss18516_rss_feed_url); }
    @Override
    protected final boolean getShowThumbnails()                  { return gridEnabled; }
    /**
     * Reads gridEnabled at call time, the same flag getShowThumbnails returns.
     */
    @Override
    protected RecyclerView.Adapter createAdapter()           { return new ItemListener(this, this, this, gridEnabled, "16:9"); }

    @Override
    protected final String getContentType()                     { return "RSS"; }
    @Override
    protected final String getActivityTitle()                { return getString(R.string.Rss18516_activity_title); }
    /**
     * Guarded because the view is looked up in onCreate and stays null when the layout has no
     * swipe_container.
     */
    @Override
    protected final void stopRefreshing()           {
        if (swipeRefreshLayout != null) {
            swipeRefreshLayout.setRefreshing(false);
        }
    }
    @Override
    protected final void startRefreshing()          {
        if (swipeRefreshLayout != null) {
            swipeRefreshLayout.setRefreshing(true);
        }
    }
    @Override
    protected float getDecorationSize() { return (float)4; }
    @Override
    protected int getDecorationType()   { return 1; }
    @Override
    protected boolean getHandleCustomWindowColor()   { return false; }

    @Override
    public ItemBindingUtilsProvider getItemBindingUtils() {
        // Created on the first call and reused on every later one.
        if (itemBindingUtils == null) {
            itemBindingUtils = new ItemBindingUtils();
        }
        return itemBindingUtils;
    }

    @Override
    protected int getLayoutColumns()               { return 4; }
    @Override
    protected boolean getLayoutMatchNaturalSpanSize() { return true; }
    @Override
    protected float getLayoutMaxSpanSize()         { return 0; }
    @Override
    protected int getLayoutMaxSpansLandscape()     { return 5; }
    @Override
    protected int getLayoutMaxSpansPortrait()      { return 4; }
    @Override
    protected float getLayoutMinSpanSize()         { return 180; }
    @Override
    protected int getLayoutMinSpans()              { return 4; }
    @Override
    protected int getLayoutStyle()                 { return 0; }
    /**
     * Parent activity class names come from a shared array resource, the same one Rss17275 uses.
     */
    @Override
    public String[] getParentClassNamesArray() { return getResources().getStringArray(R.array.activity_000_classes); }
    @Override
    protected final Class<?> getContentActivityClass()        { return RSSClassicContentActivity.class; }
    /**
     * The intent targets this class itself, not the class returned by getContentActivityClass.
     */
    @Override
    protected final Intent getLaunchIntent()         { return AppInfo.buildIntent(this, Rss18516.class); }
    @Override
    protected boolean isParentReachable()               { return reachabilityChecker.isReachable(this, "material"); }
    @Override
    protected final int getThemeResourceId() { return R.style.ActivityTheme_Rss18516; }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setToolbarTitle(R.string.Rss18516_activity_title);

        // Looked up after super.onCreate; if the view is absent, no refresh listener is set and
        // the start and stop methods do nothing.
        swipeRefreshLayout = (SwipeRefreshLayout) findViewById(R.id.swipe_container);
        if (swipeRefreshLayout != null) {
            swipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
                @Override
                public final void onRefresh() {
                    // start the loading process
                    Rss18516.this.refreshFeed(true);
                }
            });
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // The menu is inflated before calling super, so the base class receives a menu already
        // holding the list options entries.
        getMenuInflater().inflate(R.menu.rss_list_options_menu, menu);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    protected void setContentView() {
        // The layout must contain swipe_container for pull-to-refresh to be wired in onCreate.
        setContentView(R.layout.rss_main);
    }

    @Override
    protected void onRestoreInstanceState(Bundle inState) {
        super.onRestoreInstanceState(inState);
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
    }
}
