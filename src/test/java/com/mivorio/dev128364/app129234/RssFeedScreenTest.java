/*
 * Drives the RSS list screen end to end under Robolectric: before each test the local HTTP server
 * starts, Rss33774 is opened by tapping its entry in HomeActivity's list, the RssService download
 * the screen queued is run by hand, and the main looper is pumped until the recycler holds three
 * rows. The service never runs by itself here, so every step that should reload must be followed
 * by runService. waitForRows also measures and lays the recycler out, so row views exist for
 * findViewByPosition. The tests then check row order and content, refresh behaviour, the content
 * pager with share and up, sharing from the list, and how failed downloads are reported.
 */
package com.mivorio.dev128364.app129234;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;
import java.util.Arrays;

/** The RSS list screen from the home screen: load, refresh, open, share and a failed download. */
@RunWith(RobolectricTestRunner.class)
public class RssFeedScreenTest {
    /**
     * Kept so a test can replay lifecycle steps such as pause and resume on the same screen
     * instance.
     */
    private ActivityController<Rss33774> controller;
    private Rss33774 screen;
    private RecyclerView recycler;

    /**
     * Runs before every test, so each one starts with the server up, the screen open and its three
     * rows laid out.
     */
    @Before
    public void openFromHome() throws Exception {
        startLocalServer();
        HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
        ListView list = home.findViewById(R.id.list);
        // The entry is found by class name in the home screen's name array, so the home list's
        // order does not matter; a name that is absent gives -1.
        int position = Arrays.asList(home.getParentClassNamesArray()).indexOf("Rss33774");
        // Passing position as both position and id acts as a tap; the start intent is then read
        // back from the home shadow, so whatever extras the home screen sets reach Rss33774.
        list.performItemClick(list.getAdapter().getView(position, null, list), position, position);
        controller = Robolectric.buildActivity(Rss33774.class, shadowOf(home).getNextStartedActivity()).setup();
        screen = controller.get();
        recycler = screen.findViewById(R.id.recycler);
        // Robolectric only records the service start, so the download is run here before waiting
        // for the loader.
        runService(screen);
        waitForRows(3);
    }

    /** LocalServer is in the default package, which can't be imported. */
    static void startLocalServer() throws Exception {
        // start is a static method, hence the null receiver.
        Class.forName("LocalServer").getMethod("start").invoke(null);
    }

    /** Runs the download that the screen started (there must be one). */
    static void runService(Activity activity) {
        // getNextStartedService consumes the recorded intent, so a second call with no new start
        // returns null, which the assertion reports.
        Intent intent = shadowOf(activity).getNextStartedService();
        assertNotNull("no download started", intent);
        // onHandleIntent is called directly, so the download runs on the test thread; idling the
        // main looper afterwards delivers what the service sent back to the screen.
        Robolectric.buildService(RssService.class, intent).create().get().onHandleIntent(intent);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Lets the loader deliver until the list shows that many rows. */
    void waitForRows(int rows) throws InterruptedException {
        // Polls at most 500 rounds of 10 ms, about five seconds, because the loader delivers from
        // another thread; the loop ends as soon as the count matches.
        for (int i = 0; i < 500 && recycler.getAdapter().getItemCount() != rows; i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertEquals(rows, recycler.getAdapter().getItemCount());
        // Without an exact measure and layout the RecyclerView has no child views and
        // findViewByPosition returns null; 1080 by 1920 gives the rows room to be laid out.
        recycler.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        recycler.layout(0, 0, 1080, 1920);
    }

    private String rowTitle(int position) {
        // Throws NullPointerException if the row at position was not laid out.
        return ((TextView) recycler.getLayoutManager().findViewByPosition(position).findViewById(R.id.title)).getText().toString();
    }

    @Test
    public void showsTheFeedNewestFirstAndStopsTheSpinner() {
        // Rows are checked in descending date order, with position 0 the newest entry of the
        // served feed.
        assertEquals("News 3 (Atom)", screen.getSupportActionBar().getTitle());
        assertEquals("Garden diary, week 22", rowTitle(0));
        assertEquals("Spring concert recording", rowTitle(1));
        assertEquals("Bike repair evening", rowTitle(2));
        View concert = recycler.getLayoutManager().findViewByPosition(1);
        // The concert row shows its thumbnail while the garden row's is GONE, not INVISIBLE, so
        // that row reserves no space for it.
        assertEquals(View.VISIBLE, concert.findViewById(R.id.thumbnail).getVisibility());
        assertEquals(View.GONE, recycler.getLayoutManager().findViewByPosition(0).findViewById(R.id.thumbnail).getVisibility());
        // The date passes either as an absolute date containing the year or as a relative text
        // ending in "ago", so the test holds whichever form the row picks for the item's age.
        assertTrue(((TextView) concert.findViewById(R.id.date)).getText().toString().matches(".*2024.*|.*ago"));
        // Both refresh indicators, the swipe spinner and the expanded action view of the refresh
        // menu item, must be cleared once loading ends.
        assertFalse(((SwipeRefreshLayout) screen.findViewById(R.id.swipe_container)).isRefreshing());
        assertFalse(refreshItem().isActionViewExpanded());
    }

    private MenuItem refreshItem() {
        return ((Toolbar) screen.findViewById(R.id.toolbar)).getMenu().findItem(R.id.refresh);
    }

    @Test
    public void pullAndRefreshReloadButAFreshFeedIsNotDownloadedOnResume() throws Exception {
        // A pause and resume right after a load must not queue a download, because the feed just
        // fetched is still fresh; getNextStartedService returns null when nothing was started.
        controller.pause().resume();
        assertNull(shadowOf(screen).getNextStartedService());

        // The menu refresh must be handled (true) and must queue a download, which is run so the
        // three rows are back before the pull is tried.
        assertTrue(screen.onOptionsItemSelected(refreshItem()));
        runService(screen);
        waitForRows(3);

        // SwipeRefreshLayout keeps its listener in a private field; reading it by reflection and
        // calling onRefresh is what the end of a pull gesture does.
        Field listener = SwipeRefreshLayout.class.getDeclaredField("mListener");
        listener.setAccessible(true);
        ((SwipeRefreshLayout.OnRefreshListener) listener.get(screen.findViewById(R.id.swipe_container))).onRefresh();
        Intent intent = shadowOf(screen).getNextStartedService();
        // The pull must ask the service for the feed URL taken from the screen's own string
        // resource.
        assertEquals(screen.getString(R.string.Rss33774_rss_feed_url), intent.getStringExtra("URL"));
    }

    @Test
    public void tappingAnItemPagesThroughTheChannelWithShareAndUp() throws Exception {
        // Tapping the second row starts the content activity, whose pager must open on index 1,
        // the tapped item, with all three channel items to page through.
        recycler.getLayoutManager().findViewByPosition(1).performClick();
        Intent intent = shadowOf(screen).getNextStartedActivity();
        RSSClassicContentActivity content = Robolectric.buildActivity(RSSClassicContentActivity.class, intent).setup().get();
        WebViewPager pager = content.findViewById(R.id.pager);
        // The pager's adapter is filled asynchronously, so this polls the same way waitForRows
        // does.
        for (int i = 0; i < 500 && pager.getAdapter().getCount() != 3; i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertEquals(3, pager.getAdapter().getCount());
        assertEquals(1, pager.getCurrentItem());
        assertEquals("News 3 (Atom)", content.getSupportActionBar().getTitle());

        // the web view scrolls sideways until its edge, then the pager turns the page
        ExtendedWebView wide = new ExtendedWebView(content) {
            @Override
            protected int computeHorizontalScrollRange() {
                // A range twice the visible extent leaves the view room to scroll sideways.
                return 2000;
            }

            @Override
            protected int computeHorizontalScrollExtent() {
                return 1000;
            }
        };
        // The view sits at scroll offset 0 with 1000 of 2000 pixels showing, so it can scroll in
        // one direction only: the drag with dx -10 stays with the web view, and the drag with dx
        // 10 goes to the pager.
        assertTrue(pager.canScroll(wide, true, -10, 0, 0));
        assertFalse(pager.canScroll(wide, true, 10, 0, 0));

        // Share acts on the current page, so moving to index 2 makes the text the bike repair
        // item's title and link, joined by a colon and a space.
        pager.setCurrentItem(2);
        content.onOptionsItemSelected(new RoboMenuItem(R.id.share));
        Intent share = shadowOf(content).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertEquals("Bike repair evening: http://localhost:8765/rss/bikes.html", share.getStringExtra(Intent.EXTRA_TEXT));

        // Up from the content screen must start the list screen again, checked by class name.
        content.onOptionsItemSelected(new RoboMenuItem(android.R.id.home));
        assertEquals(Rss33774.class.getName(), shadowOf(content).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void shareFromTheListSendsTitleAndLink() {
        // The share button inside a row works without opening the item; its intent is wrapped in a
        // chooser, so the inner ACTION_SEND intent is read from EXTRA_INTENT.
        recycler.getLayoutManager().findViewByPosition(0).findViewById(R.id.share).performClick();
        Intent chooser = shadowOf(screen).getNextStartedActivity();
        Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("Garden diary, week 22: http://localhost:8765/rss/garden-22.html", share.getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void aFailedDownloadShowsTheErrorAndTheListKeepsItsItems() throws Exception {
        // Three failures are tried: two addresses on the local server at 8765 that must end with
        // the XML parsing error message, and one at port 1, where the connection is refused and
        // the toast carries that exception text.
        for (String url : new String[]{"http://localhost:8765/rss/cut-off.xml", "http://localhost:8765/rss/missing.xml", "http://localhost:1/feed.xml"}) {
            screen.onOptionsItemSelected(refreshItem());
            // The refresh queues a download of the feed URL; its URL extra is replaced before the
            // service runs, so the service fetches the failing address while the screen keeps its
            // own URL.
            Intent intent = shadowOf(screen).getNextStartedService().putExtra("URL", url);
            Robolectric.buildService(RssService.class, intent).create().get().onHandleIntent(intent);
            shadowOf(Looper.getMainLooper()).idle();
            String toast = ShadowToast.getTextOfLatestToast();
            assertTrue(toast, url.contains("8765") ? toast.equals(screen.getString(R.string.error_parsing_xml)) : toast.contains("refused"));
            // A failed download must leave the three rows already shown.
            waitForRows(3);
            // the broadcasts name the other URL, so the screen still waits for its own
            screen.unregisterResponseReceiver();
        }
    }
}
