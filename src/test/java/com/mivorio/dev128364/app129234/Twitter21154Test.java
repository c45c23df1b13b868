/*
 * Exercises the Twitter21154 list screen against the local server, which the setup method starts
 * through reflection before each test. open() taps the screen's entry on HomeActivity, builds the
 * started activity as visible, and waits for the screen's isLoading flag to clear; every later
 * action that loads, whether pull, menu refresh or scrolling to the end, is followed by the same
 * wait. waitFor both advances the main looper's clock and sleeps, because loading crosses threads
 * and posts back to the main thread. The tests cover the first page of twenty tweets, adding newer
 * and older tweets, tapping and long-pressing a tweet, the stored rate-limit retry time, and the
 * token and connection errors.
 */
package com.mivorio.dev128364.app129234;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import java.lang.reflect.Field;
import java.text.SimpleDateFormat;
import java.time.Duration;
import java.util.Arrays;
import java.util.function.BooleanSupplier;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class Twitter21154Test {
    /**
     * Set by open(); the tests read its adapter and isLoading flag directly.
     */
    private Twitter21154 screen;

    @Before
    public void startServer() throws Exception {
        // LocalServer is in the default package, so it is found by name; start is static, hence
        // the null receiver.
        Class.forName("LocalServer").getMethod("start").invoke(null);
    }

    /** Opens the screen from the home screen, as a user does, and waits for its first load. */
    private void open() {
        HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
        ListView list = home.findViewById(R.id.list);
        // performItemClick on the list's shadow fires the item click as a tap would, and the
        // intent it starts is used to build the screen.
        shadowOf(list).performItemClick(Arrays.asList(home.getParentClassNamesArray()).indexOf("Twitter21154"));
        Intent intent = shadowOf(home).getNextStartedActivity();
        // visible() makes the window visible so its views are laid out and the recycler binds the
        // rows that row() reads.
        screen = Robolectric.buildActivity(Twitter21154.class, intent).setup().visible().get();
        waitFor(() -> !screen.isLoading);
    }

    private static void waitFor(BooleanSupplier done) {
        // Polls up to 1000 rounds; each moves the main looper clock 10 ms ahead so delayed posts
        // run, and sleeps 10 ms of real time for work on other threads, about ten seconds at most.
        for (int i = 0; i < 1000 && !done.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        }
        // One last idle runs anything the finished load posted before the condition is checked a
        // final time, so a timeout fails the test here.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(done.getAsBoolean());
    }

    private View row(int position) {
        RecyclerView recycler = screen.findViewById(R.id.recycler);
        // findViewHolderForAdapterPosition returns null for a row that is not laid out, so this
        // throws for such a position.
        return recycler.findViewHolderForAdapterPosition(position).itemView;
    }

    private static String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    @Test
    public void showsTheListsTweetsWithNameDateAndAvatar() {
        open();
        // The first page holds twenty tweets, with the newest status id, 1026, at the top.
        assertEquals(20, screen.adapter.getItemCount());
        assertEquals(1026, screen.adapter.getTweet(0).getStatusId());
        View row = row(0);
        assertEquals("Harbour News", text(row, R.id.twitter_name));
        assertEquals("@harbour_news", text(row, R.id.twitter_screenname));
        assertEquals("Trains run every 15 minutes today.", text(row, R.id.twitter_description));
        // The date is shown as an age relative to the current time, not as a calendar date.
        assertEquals("37 minutes ago", text(row, R.id.twitter_date));
        ImageView avatar = row.findViewById(R.id.thumbnail);
        // The avatar is set asynchronously, so the test only waits until a drawable appears.
        waitFor(() -> avatar.getDrawable() != null);
    }

    /** The pull-down gesture ends by calling the listener that the screen set on swipe_container. */
    private void pullDown() throws Exception {
        Field listener = SwipeRefreshLayout.class.getDeclaredField("mListener");
        listener.setAccessible(true);
        ((SwipeRefreshLayout.OnRefreshListener) listener.get(screen.findViewById(R.id.swipe_container))).onRefresh();
        // The pull starts a load on another thread, so it waits the same way open() does.
        waitFor(() -> !screen.isLoading);
    }

    @Test
    public void pullDownAndRefreshAddNewerTweetsOnTopAndScrollingAddsOlder() throws Exception {
        open();
        // As if the three newest tweets were posted after the screen loaded.
        screen.adapter.tweets.subList(0, 3).clear();
        // notifyDataSetChanged keeps the recycler in step with the list edited directly above.
        screen.adapter.notifyDataSetChanged();
        pullDown();
        // The pull puts only tweets newer than the current top in front: with 1026 to 1024 removed
        // the list is back to twenty, with 1026 at 0 and 1024 at 2.
        assertEquals(20, screen.adapter.getItemCount());
        assertEquals(1026, screen.adapter.getTweet(0).getStatusId());
        assertEquals(1024, screen.adapter.getTweet(2).getStatusId());

        // The menu refresh must do the same: with 1026 removed, it comes back as the top row above
        // 1025.
        screen.adapter.tweets.remove(0);
        screen.adapter.notifyDataSetChanged();
        shadowOf(screen).clickMenuItem(R.id.refresh);
        waitFor(() -> !screen.isLoading);
        assertEquals(1026, screen.adapter.getTweet(0).getStatusId());
        assertEquals(1025, screen.adapter.getTweet(1).getStatusId());

        RecyclerView recycler = screen.findViewById(R.id.recycler);
        // Scrolling far past the end loads the next, older page; six tweets are added, 1006 down
        // to 1001 at indexes 20 to 25, giving 26 rows with 1007 still at 19.
        recycler.scrollBy(0, 100000);
        waitFor(() -> !screen.isLoading);
        assertEquals(26, screen.adapter.getItemCount());
        assertEquals(1007, screen.adapter.getTweet(19).getStatusId());
        assertEquals(1001, screen.adapter.getTweet(25).getStatusId());
    }

    @Test
    public void tappingATweetOpensItInTheTwitterAppElseTheBrowser() {
        open();
        row(0).performClick();
        Intent app = shadowOf(screen).getNextStartedActivity();
        assertEquals("twitter://tweet?status_id=1026", app.getDataString());
        assertEquals("com.twitter.android", app.getPackage());

        // checkActivities(true) makes starting an unresolvable intent fail, so the app intent
        // fails and the screen must fall back to the mobile web URL, which the browser registered
        // for https handles.
        shadowOf(screen.getApplication()).checkActivities(true);
        ComponentName browser = new ComponentName("com.android.browser", "com.android.browser.Browser");
        shadowOf(screen.getPackageManager()).addActivityIfNotPresent(browser);
        IntentFilter filter = new IntentFilter(Intent.ACTION_VIEW);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        filter.addDataScheme("https");
        shadowOf(screen.getPackageManager()).addIntentFilterForActivity(browser, filter);
        row(0).performClick();
        assertEquals("https://mobile.twitter.com/harbour_news/status/1026", shadowOf(screen).getNextStartedActivity().getDataString());
    }

    /** Long-presses the first row and picks the context menu's item at position. */
    private void longPressAndPick(int position) {
        // The long press opens an AlertDialog whose list holds Share first and a follow entry with
        // the tweet's screen name second; both labels are checked before each pick.
        row(0).performLongClick();
        ListView items = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
        assertEquals("Share", items.getAdapter().getItem(0).toString());
        assertEquals("Follow @harbour_news", items.getAdapter().getItem(1).toString());
        // performItemClick on the list's shadow runs the dialog's item handler, which starts the
        // chosen action.
        shadowOf(items).performItemClick(position);
    }

    @Test
    public void longPressOffersShareAndFollow() {
        open();
        longPressAndPick(0);
        // Share goes through a chooser; the text is the tweet, two dashes, then the name with the
        // @screen name in parentheses.
        Intent chooser = shadowOf(screen).getNextStartedActivity();
        Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("Trains run every 15 minutes today. -- Harbour News (@harbour_news)", share.getStringExtra(Intent.EXTRA_TEXT));

        longPressAndPick(1);
        // Follow opens the user by screen name in the Twitter app; activity checks are off here,
        // so the intent is recorded directly.
        assertEquals("twitter://user?screen_name=harbour_news", shadowOf(screen).getNextStartedActivity().getDataString());
    }

    @Test
    public void rateLimitStoresTheRetryTimeAndShowsTheMinutesUntilThen() throws Exception {
        // TwitterApi is in the default package, so its static limit field is set by reflection;
        // with 0 the first load meets the rate limit, and the finally block restores the value so
        // later tests load normally.
        Field limit = Class.forName("TwitterApi").getDeclaredField("limit");
        limit.setAccessible(true);
        int saved = limit.getInt(null);
        limit.setInt(null, 0);
        try {
            open();
        } finally {
            limit.setInt(null, saved);
        }
        // The screen stores the retry time as text in TWITTER_PREFS under RETRY_TIME; parsing it
        // with the same pattern gives the wait in whole minutes, which must be at least one.
        String retry = screen.getSharedPreferences("TWITTER_PREFS", 0).getString("RETRY_TIME", "");
        long minutes = (new SimpleDateFormat("yyyy-MM-dd HH:mm:ss Z").parse(retry).getTime() - System.currentTimeMillis()) / 60000;
        assertTrue(minutes >= 1);

        // A refresh while still limited leaves the list empty and toasts the minutes left, which
        // must equal the minutes computed here.
        shadowOf(screen).clickMenuItem(R.id.refresh);
        waitFor(() -> !screen.isLoading);
        assertEquals(screen.getString(R.string.twitter_rate_limit_exceeded_minutes, minutes), ShadowToast.getTextOfLatestToast());
        assertEquals(0, screen.adapter.getItemCount());
    }

    @Test
    public void tokenFailureAndNoConnectionShowTheirMessages() {
        // Every connection twitter4j makes goes to a closed port.
        System.setProperty("twitter4j.http.proxyHost", "localhost");
        System.setProperty("twitter4j.http.proxyPort", "9");
        // A device grants this normal permission at install.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_NETWORK_STATE);
        try {
            open();
            // With every connection failing, the first load ends with the missing-credentials
            // message.
            assertEquals(screen.getString(R.string.twitter_missing_oath_credentials), ShadowToast.getTextOfLatestToast());

            ConnectivityManager connectivity = (ConnectivityManager) screen.getSystemService(Context.CONNECTIVITY_SERVICE);
            // A null active network means no connection, so the refresh must stop with the
            // no-connection toast.
            shadowOf(connectivity).setActiveNetworkInfo(null);
            shadowOf(screen).clickMenuItem(R.id.refresh);
            waitFor(() -> !screen.isLoading);
            assertEquals(screen.getString(R.string.no_data_connection), ShadowToast.getTextOfLatestToast());
        } finally {
            // The proxy properties are cleared in finally so later tests in the same JVM reach the
            // server directly.
            System.clearProperty("twitter4j.http.proxyHost");
            System.clearProperty("twitter4j.http.proxyPort");
        }
    }
}
