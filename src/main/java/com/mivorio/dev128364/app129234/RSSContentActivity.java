/*
 * Shows the items of one RSS channel in a swipeable pager, starting at the position the list
 * screen passed. onCreate reads the launch extras and builds the pager through the subclass hooks
 * getPager and createPagerAdapter. It then starts loader 1, whose cursor is swapped into the
 * adapter before the pager jumps to the requested position. The channel ID and the
 * only-show-items-in-feed flag decide the query. The up intent and the current page drive the
 * options menu, and subclasses supply the pager, adapter and menu resource.
 */
package com.mivorio.dev128364.app129234;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.os.Bundle;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.support.v4.view.ViewPager;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.LinearLayout;

/**
 * An activity that pages through the items of one RSS channel.
 */
public abstract class RSSContentActivity extends MivorioActivity implements
        LoaderManager.LoaderCallbacks,
        ViewPager.OnPageChangeListener {

    /**
     * Reports the feed list title from the launch extras, which stays empty before onCreate runs
     * or when the extra is absent.
     */
    @Override
    protected String getActivityTitleForAnalytics() {
        return activityTitle;
    }

    /**
     * Title of the feed list activity, shown in the toolbar.
     */
    String activityTitle = "";

    protected ViewPager pager;
    protected CursorPagerAdapter pagerAdapter;
    /**
     * Set from the launch extra; subclasses read it to build fragments and to choose the menu.
     */
    boolean openLinkInApp = false;
    int itemIndex = -1;
    /**
     * These defaults hold only when the activity starts with no extras at all; with extras
     * present, a missing channel ID becomes -1 and a missing position becomes 0.
     */
    private long channelId = 0;
    private int position = -1;
    private boolean suppressAdMob;
    private boolean suppressAds;
    private Intent upIntent;
    private boolean onlyShowItemsInFeed = false;

    /**
     * Picks the first non-empty of content, description and summary, treating null as empty. For
     * example, null content, empty description and summary "abc" yield "abc"; if all three are
     * empty the result is an empty string, never null.
     */
    protected static String getContentText(Cursor cursor) {
        String text = cursor.getString(cursor.getColumnIndexOrThrow("content"));
        if (text == null)
            text = "";
        if (text.equals("")) {
            text = cursor.getString(cursor.getColumnIndexOrThrow("description"));
            if (text == null)
                text = "";
        }
        if (text.equals("")) {
            text = cursor.getString(cursor.getColumnIndexOrThrow("summary"));
            if (text == null)
                text = "";
        }
        return text;
    }

    /**
     * This should return a valid cursor adapter that can be bound to the pager.
     */
    protected abstract CursorPagerAdapter createPagerAdapter();

    protected abstract int getMenuResource();

    protected abstract ViewPager getPager();

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    public void onClick(View v) {
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle extras = getIntent().getExtras();
        if(extras != null) {
            position = extras.getInt("POSITION", 0);
            channelId = extras.getLong("CHANNELID", -1);
            activityTitle = extras.getString("FEED_LIST_ACTIVITY_TITLE");
            openLinkInApp = extras.getBoolean("OPEN_LINK_IN_APP", false);
            suppressAdMob = extras.getBoolean("SUPPRESS_ADMOB", false);
            suppressAds = extras.getBoolean("SUPPRESS_ADS", false);
            // Stays null when the extra is absent, which makes Up fall through to the share code
            // in onOptionsItemSelected.
            upIntent = extras.getParcelable("UP_INTENT");
            onlyShowItemsInFeed = extras.getBoolean("ONLY_SHOW_ITEMS_IN_FEED", false);
        }
        // getString returns null for a missing key, so the title is normalised before it reaches
        // the toolbar and analytics.
        if(activityTitle == null)
            activityTitle = "";
        setToolbarTitle(activityTitle);
        pager = getPager();
        // Keeps two pages on each side of the visible one alive, so neighbouring fragments are not
        // rebuilt on every swipe.
        pager.setOffscreenPageLimit(2);
        // The adapter is created and attached before initLoader, because onLoadFinished swaps the
        // loaded cursor into pagerAdapter and then moves pager.
        pagerAdapter = createPagerAdapter();
        pager.setAdapter(pagerAdapter);
        pager.setOnPageChangeListener(this);
        // Setup the loader to call populate the list UI when the loader recovers data
        // from the database.
        // Prepare the loader. Either re-connect with an existing one,
        // or start a new one.
        getSupportLoaderManager().initLoader(1, null, this);
        // suppressAds skips the ad entirely, while suppressAdMob is only passed through to
        // AdLoader.
        if(!suppressAds) {
            AdLoader.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout), ViewUtils.ScrollDirection.NONE, suppressAdMob);
        }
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
        String channelIdText = Long.toString(channelId);
        // This defines a one-element String array to contain the selection argument.
        String selection = "channel_id = ?";
        String[] selectionArgs = { channelIdText };
        // With onlyShowItemsInFeed set, a refresh date stored under the channel ID key in the
        // RssRefreshDates preferences narrows the query to rows whose last_update is at or after
        // it. With no stored date, the channel filter alone applies.
        if(onlyShowItemsInFeed) {
            String lastUpdate = null;
            SharedPreferences sp = getSharedPreferences("com.mivorio.dev128364.app129234.RssRefreshDates", Context.MODE_PRIVATE);
            if(sp != null)
                lastUpdate = sp.getString(channelIdText, null);
            if(lastUpdate != null) {
                selection += " AND last_update >= ?";
                String[] newSelectionArgs = {channelIdText, lastUpdate};
                selectionArgs = newSelectionArgs;
            }
        }
        // Create the loader from the given URI with the required projection and selection.
        return new CursorLoader(this, FeedContract.ItemsContract.CONTENT_URI, projection, selection, selectionArgs, null);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        int menuId = getMenuResource();
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(menuId, menu);
        // The share item is added in code after the subclass menu is inflated, so every menu
        // variant gets it, always shown as an action with a share icon.
        MenuItem shareItem = menu.add(0, R.id.share, 0, R.string.options_menu_share);
        if (shareItem != null) {
            shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
            if (shareItem != null) {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                shareItem.setIcon(R.drawable.ic_share_black_24dp);
            }
        }
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        if(!suppressAds) {
            AdLoader.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout), ViewUtils.ScrollDirection.NONE, suppressAdMob);
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onLoadFinished(Loader loader, Object dataSource) {
        Cursor data = (Cursor)dataSource;
        switch (loader.getId()) {
            case 1:
                if(pagerAdapter != null) {
                    pagerAdapter.swapCursor(data);
                }
                // Jumps without animation to the launch position on every load result, so a
                // reloaded cursor also returns the pager to that position.
                if(pager != null)
                    pager.setCurrentItem(position, false);
                break;
        }
    }

    /**
     * Clears out the adapter's reference to the Cursor.
     * This prevents memory leaks.
     */
    @Override
    public void onLoaderReset(Loader loader) {
        pagerAdapter.swapCursor(null);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle item selection
        int itemId = item.getItemId();
        // Up launches the stored up intent when there is one. Without one, control drops through
        // to the share code below, and any item other than share goes to the superclass.
        if (itemId == android.R.id.home) {
            if(upIntent != null) {
                IntentLauncher.launch(this, upIntent);
                return true;
            }
        }
        else if (itemId != R.id.share) {
            return super.onOptionsItemSelected(item);
        }
        // Share the current item (also reached from Up when there is no up intent).
        int currentItem = pager.getCurrentItem();
        Intent sendIntent = null;
        Cursor cursor = pagerAdapter.getCursor();
        // Sharing requires a cursor with rows; the row at the pager's current page supplies the
        // title and link.
        if(currentItem >= 0 && cursor != null && cursor.getCount() > 0) {
            cursor.moveToPosition(currentItem);
            String title = cursor.getString(cursor.getColumnIndexOrThrow("title"));
            String link = cursor.getString(cursor.getColumnIndexOrThrow("link"));
            sendIntent = new Intent(Intent.ACTION_SEND);
            sendIntent.setType("text/plain");
            // A title "abc" with link L produces "abc: L"; an empty title leaves just the link.
            String titleText = String.valueOf(title);
            if(!titleText.equals(""))
                titleText += ": ";
            sendIntent.putExtra(Intent.EXTRA_TEXT, titleText + link);
        }
        // The send intent is started directly without a chooser, and true is returned even when
        // nothing was shared.
        if(sendIntent != null)
            startActivity(sendIntent);
        return true;
    }


    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onStart() {
        super.onStart();
    }

    @Override
    public void onStop() {
        super.onStop();
    }

    /**
     * The page listener callbacks are final and empty, so subclasses cannot react to page changes
     * through them.
     */
    @Override
    public final void onPageSelected(int page) {

    }

    @Override
    public final void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

    }

    @Override
    public final void onPageScrollStateChanged(int page) {

    }

}
