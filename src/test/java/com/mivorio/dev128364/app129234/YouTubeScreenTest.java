/*
 * Runs the YouTube list screens, each a YouTubeActivityBase subclass, against the local server.
 * open() taps the named entry on HomeActivity, builds whichever activity class the home screen
 * started, checks that the top spinner is already running, then executes the queued YouTubeService
 * load by hand and waits for the expected row count. The service never runs by itself, so every
 * reload in a test calls runService, and waitForRows lays out the bottom swipe container so rows
 * and touch targets have sizes. The tests cover channel, playlist and search screens, paging up
 * and reloading page one, opening videos, and how connection and API errors are shown.
 */
package com.mivorio.dev128364.app129234;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v4.widget.BottomSwipeRefreshLayout;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.Arrays;

/** The YouTube screens from the home screen, with YouTubeService and the stand-in API. */
@RunWith(RobolectricTestRunner.class)
public class YouTubeScreenTest {
    /**
     * Typed by wildcard because open() builds whichever subclass the home screen named.
     */
    private ActivityController<? extends YouTubeActivityBase> controller;
    private YouTubeActivityBase screen;
    private RecyclerView recycler;

    private void open(String name, int rows) throws Exception {
        RssFeedScreenTest.startLocalServer();
        // granted at install, as a normal permission; the service caches the lookup
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_NETWORK_STATE);
        // Resetting the flag makes the next check read the permission granted just above instead
        // of a result cached by an earlier test.
        NetworkUtils.permissionChecked = false;
        HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
        ListView list = home.findViewById(R.id.list);
        int position = Arrays.asList(home.getParentClassNamesArray()).indexOf(name);
        list.performItemClick(list.getAdapter().getView(position, null, list), position, position);
        Intent intent = shadowOf(home).getNextStartedActivity();
        // The class is taken from the started intent, so one helper opens any of the YouTube
        // screens; asSubclass throws at once if the home screen started something else.
        controller = Robolectric.buildActivity(Class.forName(intent.getComponent().getClassName()).asSubclass(YouTubeActivityBase.class), intent).setup();
        screen = controller.get();
        recycler = screen.findViewById(R.id.recycler);
        // The spinner must already be showing before any load runs, since the screen starts it
        // when it queues the first load.
        assertTrue(swipe().isRefreshing());
        runService();
        waitForRows(rows);
    }

    /** Runs the load that the screen started (there must be one). */
    private Intent runService() {
        Intent intent = shadowOf(screen).getNextStartedService();
        assertNotNull("no load started", intent);
        // getNextStartedService consumes the start, so each queued load is run once.
        return runService(intent);
    }

    /**
     * Also used with edited copies of a recorded intent, to run a load for a URL the screen did
     * not queue.
     */
    private static Intent runService(Intent intent) {
        // onHandleIntent runs on the test thread; idling the main looper then delivers the results
        // to the screen.
        Robolectric.buildService(YouTubeService.class, intent).create().get().onHandleIntent(intent);
        shadowOf(Looper.getMainLooper()).idle();
        return intent;
    }

    private void waitForRows(int rows) throws InterruptedException {
        // Up to 500 rounds of 10 ms, for results handed over from another thread.
        for (int i = 0; i < 500 && recycler.getAdapter().getItemCount() != rows; i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertEquals(rows, recycler.getAdapter().getItemCount());
        // The whole bottom container is measured at 1080 by 1600, so the pull-up below, from y
        // 1500 to 1000, falls inside it and the recycler lays out its rows.
        View bottom = screen.findViewById(R.id.bottom_swipe_container);
        bottom.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(1600, View.MeasureSpec.EXACTLY));
        bottom.layout(0, 0, 1080, 1600);
    }

    private String title(int position) {
        return ((TextView) recycler.getLayoutManager().findViewByPosition(position).findViewById(R.id.title)).getText().toString();
    }

    private SwipeRefreshLayout swipe() {
        return screen.findViewById(R.id.swipe_container);
    }

    @Test
    public void eachKindOfFeedShowsItsVideosNewestFirstAsCards() throws Exception {
        open("Youtube128216", 4);
        assertEquals("Videos 1 (channel)", screen.getSupportActionBar().getTitle());
        assertEquals("Garden club: June harvest", title(0));
        assertEquals("Garden club: planting out", title(3));
        View thumbnail = recycler.getLayoutManager().findViewByPosition(0).findViewById(R.id.thumbnail);
        // Card thumbnails keep a 16:9 shape: the height in the layout params must be the width
        // times 9 over 16, within one pixel; for a width of 1000 that is 562 by integer division,
        // so 561 to 563 pass.
        assertEquals(thumbnail.getWidth() * 9 / 16, thumbnail.getLayoutParams().height, 1);
        assertFalse(swipe().isRefreshing());

        // a playlist in its own order (part 1 first) and searches, shown newest first
        String[][] screens = {{"Youtube185358", "3", "Spring concert, part 3"},
                {"Youtube185359", "3", "Garden club: staking tomatoes"}, {"Youtube185360", "2", "Bike repair: brakes"}};
        // Each entry gives a screen name, its row count and its expected first title; each open
        // replaces controller, screen and recycler.
        for (String[] expected : screens) {
            open(expected[0], Integer.parseInt(expected[1]));
            assertEquals(expected[2], title(0));
            assertFalse(swipe().isRefreshing());
        }
    }

    @Test
    public void pullUpAppendsTheNextPageAndPullDownOrRefreshReloadsPageOne() throws Exception {
        open("Youtube128216", 4);
        // Page 1 was just loaded, so resuming must not queue a load.
        controller.pause().resume();
        assertNull("page 1 is fresh", shadowOf(screen).getNextStartedService());

        BottomSwipeRefreshLayout bottom = screen.findViewById(R.id.bottom_swipe_container);
        long now = SystemClock.uptimeMillis();
        // A down at y 1500, a move 500 pixels up to 1000 and a lift make a pull up from the
        // bottom, which must show the bottom spinner and queue a load with NEXT_PAGE set.
        bottom.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 540, 1500, 0));
        bottom.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_MOVE, 540, 1000, 0));
        bottom.dispatchTouchEvent(MotionEvent.obtain(now, now + 100, MotionEvent.ACTION_UP, 540, 1000, 0));
        assertTrue(bottom.isRefreshing());
        assertTrue(runService().getBooleanExtra("NEXT_PAGE", false));
        // Page 2 adds two rows after the four of page 1.
        waitForRows(6);
        assertEquals("Garden club: sowing tomatoes", title(5));
        // The bottom spinner is hidden after a delay, so the looper clock is moved 400 ms ahead
        // before checking it.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(400));
        assertFalse(bottom.isRefreshing());

        // the next reload is newer than every row, so the rows of page 2 go
        Thread.sleep(1100);
        // The menu refresh must queue page one, NEXT_PAGE false, and the list goes back to the
        // four rows of page 1.
        assertTrue(screen.onOptionsItemSelected(((Toolbar) screen.findViewById(R.id.toolbar)).getMenu().findItem(R.id.refresh)));
        Intent refresh = runService();
        assertFalse(refresh.getBooleanExtra("NEXT_PAGE", true));
        waitForRows(4);
        assertEquals("Garden club: June harvest", title(0));

        // The private listener is read by reflection and called as at the end of a pull down; the
        // queued load must name the screen's feed URL and ask for page one.
        Field listener = SwipeRefreshLayout.class.getDeclaredField("mListener");
        listener.setAccessible(true);
        ((SwipeRefreshLayout.OnRefreshListener) listener.get(swipe())).onRefresh();
        Intent pull = shadowOf(screen).getNextStartedService();
        assertEquals(screen.getString(R.string.Youtube128216_youtube_feed_url), pull.getStringExtra("URL"));
        assertFalse(pull.getBooleanExtra("NEXT_PAGE", true));
    }

    @Test
    public void tappingAVideoOpensItInTheAppElseInTheBrowser() throws Exception {
        open("Youtube128216", 4);
        // With no activity checks, the first tap is recorded with the vnd.youtube URI of the video
        // id, the form the YouTube app opens.
        recycler.getLayoutManager().findViewByPosition(1).performClick();
        Intent app = shadowOf(screen).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, app.getAction());
        assertEquals(Uri.parse("vnd.youtube:gardenclub5"), app.getData());

        // without the YouTube app, the browser opens the watch page
        Intent browser = new Intent(Intent.ACTION_VIEW, Uri.parse("https://www.youtube.com/watch?v=gardenclub5")).addCategory(Intent.CATEGORY_BROWSABLE);
        // A browser that resolves the https watch URL is registered, and checkActivities(true)
        // makes starting the vnd.youtube intent fail, so the screen must fall back to the watch
        // page.
        ResolveInfo info = new ResolveInfo();
        info.activityInfo = new ActivityInfo();
        info.activityInfo.packageName = "org.example.browser";
        info.activityInfo.name = "Browser";
        shadowOf(screen.getPackageManager()).addResolveInfoForIntent(browser, info);
        shadowOf(screen.getApplication()).checkActivities(true);
        recycler.getLayoutManager().findViewByPosition(1).performClick();
        assertEquals(browser.getData(), shadowOf(screen).getNextStartedActivity().getData());
    }

    @Test
    public void noConnectionOrAnApiErrorShowsTheToastAndKeepsTheList() throws Exception {
        open("Youtube128216", 4);
        ConnectivityManager connectivity = (ConnectivityManager) screen.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo network = connectivity.getActiveNetworkInfo();
        // Removing the active network makes the screen see no connection; the original is kept to
        // restore afterwards.
        shadowOf(connectivity).setActiveNetworkInfo(null);
        Thread.sleep(1100);
        screen.onOptionsItemSelected(new RoboMenuItem(R.id.refresh));
        // The load still runs, toasts no connection and keeps the four rows; its intent serves as
        // the template for the API failures below.
        Intent refresh = runService();
        assertEquals(screen.getString(R.string.no_data_connection), ShadowToast.getTextOfLatestToast());
        waitForRows(4);
        assertFalse(swipe().isRefreshing());

        shadowOf(connectivity).setActiveNetworkInfo(network);
        // Each pair is a request URL and the exact toast: the API's own message for the missing
        // playlist, the channel-not-found text, the generic error formatted with 51, and the
        // load-failed text when port 1 refuses the connection.
        String[][] failures = {
                {"http://localhost:8765/youtube/v3/playlistItems?part=snippet&playlistId=PLnone", "The playlist identified with the request's playlistId parameter cannot be found."},
                {"http://localhost:8765/youtube/v3/channels?part=contentDetails&id=UCnone", screen.getString(R.string.youtube_channel_not_found)},
                {"http://localhost:8765/youtube/v3/videos?id=gardenclub1", screen.getString(R.string.youtube_error, 51)},
                {"http://localhost:1/youtube/v3/search?q=repair", screen.getString(R.string.youtube_load_failed)}};
        for (String[] failure : failures) {
            // A copy of the refresh intent with its URL swapped runs each failure without touching
            // the screen's own URL.
            runService(new Intent(refresh).putExtra("URL", failure[0]));
            assertEquals(failure[1], ShadowToast.getTextOfLatestToast());
            // Every failure must keep the four rows.
            waitForRows(4);
        }
    }
}
