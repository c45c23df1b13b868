package com.mivorio.dev128364.app129234;

import android.content.BroadcastReceiver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.view.MenuItem;
import android.widget.LinearLayout;

import java.util.Date;

/**
 * A grid of the videos of one YouTube feed. The videos are read by {@link YouTubeService} into
 * RSSFeedProvider under a channel row for the feed URL, and a loader shows them here, newest
 * first. The subclass shows and hides the refresh spinners.
 */
public abstract class YouTubeActivityBase extends MivorioRecyclerActivity
        implements LoaderManager.LoaderCallbacks<Cursor> {
    private static final String FEED_STARTING = "com.mivorio.dev128364.app129234.intent.action.FEED_STARTING";
    private static final String FEED_PROCESSED = "com.mivorio.dev128364.app129234.intent.action.FEED_PROCESSED";
    /** A page 1 read less than this long ago is not read again unless forced. */
    private static final long REFRESH_INTERVAL_MS = 5 * 60 * 1000;

    private String feedUrl;
    /**
     * Stays -1 when there is no feed URL; the loader is only started once the insert has set it.
     */
    private long channelId = -1;
    private BroadcastReceiver startReceiver;
    /** Registered while a load this screen started is running. */
    private BroadcastReceiver responseReceiver;

    protected abstract String getFeedUrl();

    protected abstract void showRefreshIndicator();

    protected abstract void hideRefreshIndicators();

    /** Pull down and Refresh: page 1 again. */
    protected void refreshFeed() {
        loadFeed(true, false);
    }

    /**
     * Starts the service for page 1 (or the next page), unless a load is running or, without
     * force, page 1 was read in the last five minutes (the service writes that date).
     */
    protected void loadFeed(boolean force, boolean nextPage) {
        // A non-null responseReceiver means this screen's load is still running, so only one runs
        // at a time.
        if (responseReceiver != null || feedUrl == null || feedUrl.equals("")) {
            return;
        }
        if (!force) {
            String refreshed = getSharedPreferences("com.mivorio.dev128364.app129234.YouTubeRefreshDates", Context.MODE_PRIVATE)
                    .getString(String.valueOf(channelId), null);
            Date date = DateParser.parse(refreshed);
            // 5 * 60 * 1000 = 300000 ms. A stored date later than now also counts as fresh and
            // skips the load.
            if (date != null && new Date().getTime() - date.getTime() < REFRESH_INTERVAL_MS) {
                return;
            }
        }
        IntentFilter filter = new IntentFilter(FEED_PROCESSED);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        responseReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // FEED_PROCESSED for other feeds, or one flagged STARTING, leaves this load
                // running.
                if (feedUrl.equals(intent.getStringExtra("URL")) && !intent.getBooleanExtra("STARTING", false)) {
                    unregisterResponseReceiver();
                    hideRefreshIndicators();
                }
            }
        };
        // Registered before the service starts, so the reply can't arrive with no receiver.
        registerReceiver(responseReceiver, filter);
        Intent intent = new Intent(this, YouTubeService.class);
        intent.putExtra("URL", feedUrl);
        intent.putExtra("CHANNEL_ID", channelId);
        intent.putExtra("NEXT_PAGE", nextPage);
        // Page 1 replaces the stored list; a next page only adds to it.
        intent.putExtra("REMOVE_ITEMS_NOT_IN_FEED", !nextPage);
        startService(intent);
        showRefreshIndicator();
    }

    private void unregisterResponseReceiver() {
        if (responseReceiver != null) {
            unregisterReceiver(responseReceiver);
            responseReceiver = null;
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        feedUrl = getFeedUrl();
        if (feedUrl != null && !feedUrl.equals("")) {
            // the feed's channel row, whose id the service stores the videos under
            ContentValues values = new ContentValues();
            values.put("title", feedUrl);
            values.put("link", feedUrl);
            Uri channel = getContentResolver().insert(FeedContract.ChannelsContract.CONTENT_URI, values);
            channelId = ContentUris.parseId(channel);
            // channelId must be set first, since onCreateLoader puts it in the query.
            getSupportLoaderManager().initLoader(1, null, this);
        }
        AdLoader.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout), ViewUtils.ScrollDirection.NONE, false);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Shows the spinner for loads of this feed that this screen didn't start.
        if (startReceiver == null) {
            IntentFilter filter = new IntentFilter(FEED_STARTING);
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            startReceiver = new BroadcastReceiver() {
                @Override
                public void onReceive(Context context, Intent intent) {
                    if (feedUrl != null && feedUrl.equals(intent.getStringExtra("URL"))) {
                        showRefreshIndicator();
                    }
                }
            };
            registerReceiver(startReceiver, filter);
        }
        // Runs after the start receiver is registered; without force it is skipped within five
        // minutes of the last page 1.
        loadFeed(false, false);
    }

    @Override
    public void onPause() {
        super.onPause();
        if (startReceiver != null) {
            unregisterReceiver(startReceiver);
            startReceiver = null;
        }
        // the service goes on with queued loads; a later resume shows the result
        unregisterResponseReceiver();
        // No receiver is left to hide the spinners later, so they go now.
        hideRefreshIndicators();
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdLoader.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout), ViewUtils.ScrollDirection.NONE, false);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.refresh) {
            refreshFeed();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
        String[] projection = {"_id", "title", "description", "link", "guid", "pubdate", "thumb"};
        return new CursorLoader(this, FeedContract.ItemsContract.CONTENT_URI, projection,
                "channel_id = ?", new String[]{Long.toString(channelId)}, "pubdate DESC");
    }

    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor data) {
        swapCursor(data);
    }

    @Override
    public void onLoaderReset(Loader<Cursor> loader) {
        swapCursor(null);
    }
}
