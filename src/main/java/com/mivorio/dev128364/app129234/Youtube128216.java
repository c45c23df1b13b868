/*
 * Shows a YouTube feed as a grid list by filling in the hooks of YouTubeActivityBase: layout
 * numbers, analytics strings, a feed URL taken from a string resource, and a FeedAdapter with 16:9
 * items. onCreate wires two gestures: a top pull calls refreshFeed and a bottom pull calls
 * loadFeed(true, true). The indicator hooks start and stop the matching spinners. The binding
 * helper and reachability checker are static, so every instance of this screen shares them.
 */
package com.mivorio.dev128364.app129234;

import android.os.Bundle;
import android.support.v4.widget.BottomSwipeRefreshLayout;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.RecyclerView;
import android.view.Menu;

public class Youtube128216 extends YouTubeActivityBase {
    /**
     * Created lazily on the first getItemBindingUtils call and kept for the life of the process,
     * so later instances reuse it.
     */
    private static ItemBindingUtils cachedItemBindingUtils;
    /**
     * Created when the class loads; isParentReachable asks it about "material" on each call.
     */
    private static MivorioActivity.ParentReachability materialChecker = new MivorioActivity.ParentReachability();

    /**
     * Both stay null when the layout has no view with the matching id, and every use below checks
     * for that.
     */
    private SwipeRefreshLayout swipeRefreshLayout = null;
    private BottomSwipeRefreshLayout bottomSwipeRefreshLayout = null;

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Youtube128216_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "YouTube";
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
        if (cachedItemBindingUtils == null) {
            cachedItemBindingUtils = new ItemBindingUtils();
        }
        return cachedItemBindingUtils;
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
        return 0.0f;
    }

    /**
     * Landscape allows 5 spans against 4 in portrait; since getLayoutMinSpans is also 4, the
     * portrait minimum and maximum are equal.
     */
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
        return 180.0f;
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
        // Read from the activity_000_classes array resource on every call, not cached.
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isParentReachable() {
        return materialChecker.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    public void onCreate(Bundle args) {
        // The view lookups follow super.onCreate; if a container is missing, its gesture is simply
        // not wired.
        super.onCreate(args);

        setToolbarTitle(R.string.Youtube128216_activity_title);

        swipeRefreshLayout = (SwipeRefreshLayout)findViewById(R.id.swipe_container);
        if (swipeRefreshLayout != null) {
            swipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
                @Override
                public final void onRefresh() {
                    // Reload the video list in response to the pull-down gesture
                    refreshFeed();
                }
            });
        }

        bottomSwipeRefreshLayout = (BottomSwipeRefreshLayout)findViewById(R.id.bottom_swipe_container);
        if (bottomSwipeRefreshLayout != null) {
            bottomSwipeRefreshLayout.setOnBottomRefreshListener(new BottomSwipeRefreshLayout.OnBottomRefreshListener() {
                @Override
                public final void onBottomRefresh() {
                    // The bottom pull loads through loadFeed with both flags true, unlike the top
                    // pull, which goes through refreshFeed.
                    loadFeed(true, true);
                }
            });
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflated before super, so the base class receives a menu that already holds these items;
        // its return value decides whether the menu shows.
        getMenuInflater().inflate(R.menu.youtube_list_options_menu, menu);

        return super.onCreateOptionsMenu(menu);
    }

    @Override
    protected void onRestoreInstanceState(Bundle state) {
        super.onRestoreInstanceState(state);
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onSaveInstanceState(Bundle state) {
        super.onSaveInstanceState(state);
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.youtube_main);
    }

    @Override
    protected final String getFeedUrl() {
        return getString(R.string.Youtube128216_youtube_feed_url);
    }

    @Override
    protected final void hideRefreshIndicators() {
        if (swipeRefreshLayout != null) {
            swipeRefreshLayout.setRefreshing(false);
        }
        // The bottom spinner is handled only while it is spinning and only if the inherited
        // recyclerView exists; otherwise it is left as it is.
        if (bottomSwipeRefreshLayout != null && bottomSwipeRefreshLayout.isRefreshing()) {
            if (recyclerView != null) {
                // After 350 ms the bottom spinner stops, and the list scrolls forward by 64 dp,
                // converted to pixels by DisplayUtils.dpToPx, so content further down comes into
                // view.
                recyclerView.postDelayed(new Runnable() {
                    @Override
                    public final void run() {
                        bottomSwipeRefreshLayout.setRefreshing(false);
                        recyclerView.smoothScrollBy(0, DisplayUtils.dpToPx(Youtube128216.this, 64.0f));
                    }
                }, 350);
            }
        }
    }

    @Override
    protected final void showRefreshIndicator() {
        if (swipeRefreshLayout != null) {
            swipeRefreshLayout.setRefreshing(true);
        }
    }

    @Override
    protected RecyclerView.Adapter createAdapter() {
        // Each call builds a new adapter bound to this activity with the ratio string "16:9".
        return new FeedAdapter(this, "16:9");
    }
}
