package com.mivorio.dev128364.app129234;

import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.ContentResolver;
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
import android.support.v4.view.MenuItemCompat;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.LinearLayout;
import android.widget.Toast;

import java.util.Calendar;
import java.util.Date;

/**
 * An activity representing a list of items in an RSS feed. When an item is
 * selected, the activity given by {@link #getContentActivityClass()} is
 * launched, unless the link is opened in the browser.
 *
 * <p>All URL handling is performed asynchronously by the
 * {@link RssService}, and data received is supplied to the ContentProvider.
 *
 * <p>
 * This class implements a loader for the links list and shows or hides the
 * refresh progress while the feed is being downloaded.
 */
public abstract class RSSActivityBase extends MivorioRecyclerActivity
        implements LoaderManager.LoaderCallbacks,
                   ItemListener.ItemClickListener,
                   ItemListener.ItemShareListener {


    public enum ItemClickAction {
        SHOW_RSS_CONTENT,
        OPEN_LINK_IN_APP,
        OPEN_LINK_IN_BROWSER
    }
    /**
     * -1 means not yet resolved; onCreate fills it once.
     */
    int themeId = -1;
    private RSSStartReceiver startReceiver;
    private RSSResponseReceiver responseReceiver;
    /**
     * -1 until refreshFeed reads the channel row. The loader selection and the content intent use
     * whatever value it holds at that time.
     */
    private long channelId = -1;
    private MenuItem refreshItem;
    /**
     * Set when a refresh signal arrives before onCreateOptionsMenu has supplied refreshItem, so
     * the spinner can be shown once the menu exists.
     */
    private boolean refreshPending;
    /**
     * Held per instance. onCreate sets it, and both receivers compare broadcast URLs against
     * this instance's value.
     */
    private String feedUrl;

    protected abstract Class<?> getContentActivityClass();
    protected abstract Intent getLaunchIntent();
    protected abstract String getActivityTitle();
    protected abstract String getContentType();
    protected abstract void startRefreshing();
    protected abstract void stopRefreshing();
    protected abstract int getThemeResourceId();
    protected abstract ItemClickAction getItemClickAction();
    protected abstract boolean getShowThumbnails();
    protected abstract String getFeedUrl();

    /**
     * Callback method from {@link ItemListener.ItemClickListener}
     * indicating that the item at the given position was selected.
     */
    @Override
    public final void onItemClick(Cursor cursor, int position) {

        // Negative positions are ignored and nothing is launched.
        if(position >= 0) {
            int linkIndex = cursor.getColumnIndexOrThrow("link");
            String link = cursor.getString(linkIndex);

            Intent intent = null;
            switch (getItemClickAction()) {
                case SHOW_RSS_CONTENT: {
                    intent = new Intent(this, getContentActivityClass());
                    intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    intent.putExtra("OPEN_LINK_IN_APP", false);
                    break;
                }
                // This case leaves intent null, so the extras block below is skipped.
                case OPEN_LINK_IN_BROWSER: {
                    try {
                        BrowserLauncher.openUrl(this, link);
                    }
                    catch(ActivityNotFoundException e) {
                        Toast.makeText(this, R.string.error_loading_url, Toast.LENGTH_SHORT).show();
                    }
                    break;
                }
                case OPEN_LINK_IN_APP: {
                    intent = new Intent(this, getContentActivityClass());
                    intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    intent.putExtra("OPEN_LINK_IN_APP", true);
                    break;
                }
            }
            // RSSContentActivity.onCreate reads these keys back, so the key strings must match on
            // both sides.
            if(intent != null) {
                intent.putExtra("POSITION", position);
                intent.putExtra("CHANNELID", channelId);
                intent.putExtra("FEED_LIST_ACTIVITY_TITLE", AppInfo.getActivityTitle(this, themeId));
                intent.putExtra("SUPPRESS_ADMOB", false);
                intent.putExtra("SUPPRESS_ADS", false);
                intent.putExtra("UP_INTENT", getLaunchIntent());
                // false stops the content activity from filtering items by the refresh date stored
                // in preferences.
                intent.putExtra("ONLY_SHOW_ITEMS_IN_FEED", false);
                intent.putExtra("ThemeResourceId", getThemeResourceId());
                try {
                    IntentLauncher.launch(this, intent);
                } catch (ActivityNotFoundException ignored) {
                }
            }
        }
    }

    /**
     * BroadcastReceiver for receiving signals that the feed processing process has started so
     * a spinner can be displayed.
     */
    public class RSSStartReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Get extended data from result.
            String url = intent.getStringExtra("URL");
            if(url != null) {
                // Broadcasts for other feeds are ignored.
                if (url.equals(feedUrl)) {
                    showRefreshing();
                }
            }
        }
    };


    /**
     * BroadcastReceiver for receiving signals that the feed processing process has stopped so
     * we can revert to the initial state (no action or spinner).
     */
    public class RSSResponseReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Get extended data from result.
            String url = intent.getStringExtra("URL");
            boolean starting = intent.getBooleanExtra("STARTING", false);
            // A starting action shows the spinner whatever URL it carries.
            if(intent.getAction().equals("com.mivorio.dev128364.app129234.intent.action.FEED_STARTING")) {
                showRefreshing();
            }
            else {
                if (url != null) {
                    if (url.equals(feedUrl)) {
                        // STARTING defaults to false, so a processed broadcast without that extra
                        // counts as finished.
                        if (!starting) {
                            hideRefreshing();
                            // Unregistering clears responseReceiver, which is what lets the next
                            // refreshFeed call start a new download.
                            unregisterResponseReceiver();
                            // Update the database to show the time this feed was updated.
                            String dateTime = DateParser.currentDateString();
                            ContentResolver resolver = getContentResolver();
                            ContentValues values = new ContentValues();
                            values.put("last_update", dateTime);
                            String[] args = new String[1];
                            // The channel ID is bound as text for "_id=?", so 42 becomes "42".
                            args[0] = channelId + "";
                            resolver.update(FeedContract.ChannelsContract.CONTENT_URI, values, "_id=?", args);
                        } else {
                            showRefreshing();
                        }
                    }
                }
            }
        }
    };

    private void registerStartReceiver() {
        // The null check stops a double registration when onCreate is followed by onResume.
        if(startReceiver == null) {
            // The filter's action is the "feed starting" broadcast
            IntentFilter startIntentFilter = new IntentFilter("com.mivorio.dev128364.app129234.intent.action.FEED_STARTING");
            // Sets the filter's category to DEFAULT
            startIntentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            startReceiver = new RSSStartReceiver();
            // Register the broadcast receiver to receive status messages from the RSS service.
            registerReceiver(startReceiver, startIntentFilter);
        }
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return getContentType();
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getActivityTitle();
    }

    @Override
    public final void onItemShare(Cursor cursor, int position) {

        if(position >= 0) {
            // Send a short message.
            Intent sendIntent = new Intent(Intent.ACTION_SEND);
            sendIntent.setType("text/plain");
            int linkIndex = cursor.getColumnIndexOrThrow("link");
            String link = cursor.getString(linkIndex);
            String title = cursor.getString(cursor.getColumnIndexOrThrow("title"));
            // A non-empty title gets ": " appended, so "abc" becomes "abc: " before the link.
            if(!title.equals(""))
                title += ": ";
            sendIntent.putExtra(Intent.EXTRA_TEXT, title + link);
            startActivity(Intent.createChooser(sendIntent, getString(R.string.share_using)));
        }
    }

    /**
     * Method to start an update of the feed if we aren't already waiting for an
     * update to complete. The channel ID (primary key) is supplied so the service can
     * connect to the channel table as well as the items table.
     *
     * @param force if true a new feed download will be started irrespective
     *             of the feed's update date stamp.
     */
    public final void refreshFeed(boolean force) {
        // A non-null responseReceiver marks a download in progress. Any further call, forced ones
        // included, does nothing until the receiver is unregistered on completion or pause.
        if(responseReceiver == null) {
            // Only start a refresh if the feed url is valid and needs an update.
            if (feedUrl != null && !feedUrl.equals("")) {
                // First update or insert the channel record for this URL to get
                // a channel ID.
                ContentResolver resolver = getContentResolver();
                ContentValues values = new ContentValues();
                values.put("title", feedUrl);
                values.put("link", feedUrl);
                // The channel row is read back through the URI this insert returns, and its ID
                // becomes channelId. Both queries depend on that URI pointing at the row for this
                // URL.
                Uri result = resolver.insert(FeedContract.ChannelsContract.CONTENT_URI, values);
                String dateTime = DateParser.currentDateString();
                // Now read back the channel record so we can check the date of the last
                // download.
                Cursor cursor = resolver.query(result, null, null, null, null);
                boolean needsDownload = false;
                if (cursor != null) {
                    if (cursor.moveToFirst()) {
                        // If we were unable to find the channel record, leave need download as false so
                        // we don't start a service.
                        // Grab the channel ID.
                        channelId = ContentUris.parseId(result);
                        if (force)
                            needsDownload = true;
                        else {
                            int lastUpdateIndex = cursor.getColumnIndexOrThrow("last_update");
                            String lastUpdateStr = cursor.getString(lastUpdateIndex);
                            // An empty last_update is also what is written while a download runs.
                            // So a download that never reported completion is treated as never
                            // done and starts again.
                            if (lastUpdateStr == null || lastUpdateStr.equals(""))
                                needsDownload = true;
                            else {
                                Date lastUpdate = DateParser.parse(lastUpdateStr);
                                if (lastUpdate != null) {
                                    // If the last retrieved is older than now minus 5 minutes then update the data.
                                    Calendar requiredTime = Calendar.getInstance();
                                    requiredTime.setTime(lastUpdate);
                                    // Worked example: a last update at 10:00 gives 10:05. At 10:04
                                    // compareTo is positive, so there is no download. At 10:06 it
                                    // is negative, so a download starts. Exactly 10:05 does not
                                    // download.
                                    requiredTime.add(Calendar.MINUTE, 5);
                                    Date requiredDate = requiredTime.getTime();
                                    Date now = DateParser.parse(dateTime);
                                    // Starting at -1 means an unparsable current time still counts
                                    // as needing a download.
                                    int comparison = -1;
                                    if (requiredDate == null || now == null)
                                        needsDownload = true;
                                    else
                                        comparison = requiredDate.compareTo(now);
                                    if(comparison < 0) {
                                        needsDownload = true;
                                    }
                                } else
                                    needsDownload = true;
                            }
                        }
                        cursor.close();
                    }
                }
                if(needsDownload) {
                    // Only automatic refreshes call startRefreshing; the refresh menu item passes
                    // force and skips it.
                    if (!force)
                        startRefreshing();
                    // The filter's action is the "feed processed" broadcast
                    IntentFilter responseIntentFilter = new IntentFilter("com.mivorio.dev128364.app129234.intent.action.FEED_PROCESSED");
                    // Sets the filter's category to DEFAULT
                    responseIntentFilter.addCategory(Intent.CATEGORY_DEFAULT);
                    responseReceiver = new RSSResponseReceiver();
                    // Register the broadcast receiver to receive status messages from the RSS service.
                    registerReceiver(responseReceiver, responseIntentFilter);
                    // Clear the "last update" date for this feed in the channel table while
                    // the download is running.
                    values = new ContentValues();
                    // Cleared for as long as the download runs. The response receiver writes the
                    // new time only after the service reports this URL finished.
                    values.put("last_update", "");
                    String[] args = new String[1];
                    args[0] = channelId + "";
                    resolver.update(FeedContract.ChannelsContract.CONTENT_URI, values, "_id=?", args);
                    // Launch the RSS service specifying the RSS URL and the channel ID (so it
                    // knows which channel to process the RSS data for).
                    Intent rssLaunchIntent = new Intent(this, RssService.class);
                    rssLaunchIntent.putExtra("URL", feedUrl);
                    rssLaunchIntent.putExtra("CHANNEL_ID", channelId);
                    rssLaunchIntent.putExtra("MEDIA_SUPPORT", getShowThumbnails());
                    rssLaunchIntent.putExtra("REMOVE_ITEMS_NOT_IN_FEED", false);
                    startService(rssLaunchIntent);
                }
                // No download needed: make sure no response receiver is left registered.
                else {
                    unregisterResponseReceiver();
                }
            }
        }
    }

    protected final void unregisterResponseReceiver() {
        if(responseReceiver != null) {
            unregisterReceiver(responseReceiver);
            responseReceiver = null;
        }
    }

    /**
     * Display the loading symbol, or remember to do so once the menu exists.
     */
    protected final void showRefreshing() {
        boolean pending = true;
        if(refreshItem != null) {
            MenuItemCompat.expandActionView(refreshItem);
            pending = false;
        }
        // Stays true only when there was no menu item yet. onCreateOptionsMenu then replays
        // showRefreshing.
        refreshPending = pending;
    }

    protected final void hideRefreshing() {
        if(refreshItem != null) {
            MenuItemCompat.collapseActionView(refreshItem);
        }
        // stopRefreshing runs whether or not the menu exists.
        stopRefreshing();
        refreshPending = false;
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        feedUrl = getFeedUrl();
        if (themeId == -1) {
            themeId = AppInfo.getThemeId(this);
        }
        // The start receiver is registered before the first refresh so the spinner can react to
        // broadcasts from this launch.
        registerStartReceiver();
        // Starts the RSS service if the feed needs to be downloaded.
        refreshFeed(false);
        // Setup the loader to call populate the list UI when the loader recovers data
        // from the database.
        // Prepare the loader. Either re-connect with an existing one,
        // or start a new one.
        if(feedUrl != null && !feedUrl.equals(""))
            getSupportLoaderManager().initLoader(1, null, this);
        AdLoader.loadAd(this, (LinearLayout)findViewById(R.id.contentAdLayout), ViewUtils.ScrollDirection.NONE, false);
    }


    /**
     * Creates a new loader after the initLoader () call.
     */
    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
        // Define a projection that specifies the columns from the table we care about.
        String[] projection = {
                "_id",
                "title",
                "summary",
                "description",
                "content",
                "link",
                "media_link",
                "pubdate",
                "_data",
                "thumb"
        };
        // Which items to display: Only those with the current "channel ID" column.
        String selection = "channel_id = ?";
        // This defines a one-element String array to contain the selection argument.
        String[] selectionArgs = { Long.toString(channelId) };
        // Create the loader from the given URI with the required projection and selection.
        return new CursorLoader(this, FeedContract.ItemsContract.CONTENT_URI, projection, selection, selectionArgs, null);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        refreshItem = menu.findItem(R.id.refresh);
        // This replays a spinner request that arrived before the menu existed.
        if(refreshPending) {
            showRefreshing();
        }
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdLoader.loadAd(this, (LinearLayout)findViewById(R.id.contentAdLayout), ViewUtils.ScrollDirection.NONE, false);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onLoadFinished(Loader loader, Object dataSource) {
        Cursor data = (Cursor)dataSource;
        // Only loader ID 1 is handled, matching initLoader in onCreate.
        switch (loader.getId()) {
            case 1:
                swapCursor(data);
                break;
        }
    }

    /**
     * Clears out the adapter's reference to the Cursor.
     * This prevents memory leaks.
     */
    @Override
    public void onLoaderReset(Loader loader) {
        swapCursor(null);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle item selection
        switch (item.getItemId()) {
            case R.id.refresh:
                // Menu refreshes bypass the five-minute age check.
                refreshFeed(true);
                return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onPause() {
        super.onPause();
        // Unregister the receiver.
        if(startReceiver != null) {
            unregisterReceiver(startReceiver);
            startReceiver = null;
        }
        unregisterResponseReceiver();
        hideRefreshing();
        // Pausing unregisters both receivers and stops the service. onResume registers again and
        // calls refreshFeed, so a download cut short here restarts because last_update was left
        // empty.
        stopService(new Intent(this, RssService.class));
    }

    @Override
    public void onResume() {
        super.onResume();
        registerStartReceiver();
        refreshFeed(false);
    }

    @Override
    public void onStart() {
        super.onStart();
    }

    @Override
    public void onStop() {
        super.onStop();
    }

}
