/*
 * Robolectric tests for the track-info dialog of the podcast screens, checking a file's tags, a
 * live stream's status text, the fallbacks on failure and the analytics event each case leaves.
 * Shadow metadata is registered first. Each screen is then opened and its services are run, and
 * the dialog is reached in one of two ways: through a row's context menu, or by storing an item in
 * the screen's pending field and calling showDialog(3). Podcast7934, Podcast14957 and Podcast38824
 * keep the pending item and the last bad status URL in fields with different names, so the shared
 * helpers take them as a Consumer and a Supplier. Podcast14956 gets only the file check.
 */
package com.mivorio.dev128364.app129234;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.media.MediaMetadataRetriever;
import android.view.View;
import android.widget.TextView;

import java.util.HashMap;
import java.util.function.Consumer;
import java.util.function.Supplier;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

/** Track info from the podcast screens: each step is done by the screen's own helper. */
@RunWith(RobolectricTestRunner.class)
public class PodcastTrackInfoTest extends AudioScreenTestBase {
    /**
     * Stream whose status page the tests expect to be read as valid, giving the listener and
     * bitrate lines that fileAndStream checks.
     */
    static final String LIVE = "http://localhost:8765/radio/sample.mp3?station=city";
    /**
     * Stream whose status page the tests expect to be rejected; errors checks that this exact URL
     * ends up in the screen's last-bad field.
     */
    static final String DOWN = "http://localhost:8765/radio/down/stream.mp3";

    /** Opens the screen from its row of the home list and lets its playlist manager fill it. */
    private <T extends Activity> T openFilled(Class<T> screen) throws Exception {
        T activity = open(screen);
        // The started services must run before the screen is handed back, or the rows the context
        // menu is opened on would not be there yet.
        runStartedServices();
        return activity;
    }

    /** Chooses "Track info" from the row's context menu, as a long press and a tap do. */
    private static Dialog trackInfo(Activity screen, int position) throws InterruptedException {
        // removeDialog discards any managed dialog 2 kept from an earlier call, so the next
        // request builds it again instead of reusing a stale one.
        screen.removeDialog(2);
        contextMenu(screen, position, 6);
        return awaitInfoDialog();
    }

    /** Asks for the track info of an item that isn't a row, as the screen does after a restart. */
    private static Dialog trackInfo(Activity screen, Consumer<AudioItem> pending, AudioItem item) throws InterruptedException {
        screen.removeDialog(2);
        // The item is stored before showDialog, because the screen reads the pending field when it
        // builds the dialog.
        pending.accept(item);
        screen.showDialog(3);
        return awaitInfoDialog();
    }

    /**
     * Hidden views map to null, so a field the screen hides can be checked with assertNull; the
     * down stream's status text is checked this way.
     */
    private static String text(Dialog dialog, int id) {
        TextView view = dialog.findViewById(id);
        return view.getVisibility() == View.VISIBLE ? view.getText().toString() : null;
    }

    private static void tags(String url) {
        // The key is built from the URL with empty headers, so the tags apply only when the screen
        // reads that same URL.
        DataSource file = DataSource.toDataSource(url, new HashMap<String, String>());
        ShadowMediaMetadataRetriever.addMetadata(file, MediaMetadataRetriever.METADATA_KEY_TITLE, "Episode 2");
        ShadowMediaMetadataRetriever.addMetadata(file, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Sam Reed");
        ShadowMediaMetadataRetriever.addMetadata(file, MediaMetadataRetriever.METADATA_KEY_YEAR, "2024");
    }

    /** An episode file's tags under the row's own title and description, then a live stream's status. */
    private static void fileAndStream(Activity screen, Consumer<AudioItem> pending, String title, String description) throws InterruptedException {
        Dialog info = trackInfo(screen, 0);
        assertEquals(title, text(info, R.id.title_text));
        assertEquals("Sam Reed", text(info, R.id.artist_text));
        assertEquals("2024", text(info, R.id.year_text));
        assertEquals(description, text(info, R.id.description_text));
        assertEquals("Podcast/Show Track Info/MediaMetadata", Analytics.lastEvent);

        info = trackInfo(screen, pending, new AudioItem("City Live", "", LIVE, AudioItem.Type.STREAM));
        // The title view holds the station name, a blank line, then the now-playing text from the
        // status page.
        assertEquals("City Live\n\nBlue Notes - Evening Set", text(info, R.id.title_text));
        assertEquals("Station is online\n12 listeners (9 unique)\nPeak: 40 listeners\nRoom for 100 listeners\n128 kbps",
                text(info, R.id.shoutcast_text));
        assertEquals("Podcast/Show Track Info/Valid 7.html", Analytics.lastEvent);
    }

    @Test
    public void trackInfoShowsAFilesTagsAndAStreamsStatusPage() throws Exception {
        // All four episode URLs get the same tags before any screen opens, and the artist and year
        // assertions below depend on them.
        tags("http://localhost:8765/podcast/episode.mp3?story=2");
        tags("http://localhost:8765/podcast/slow/episode.mp3?dish=2");
        tags("http://localhost:8765/podcast/episode.mp3?bed=2");
        tags("http://localhost:8765/podcast/episode.mp3?walk=2");
        Podcast7934 night = openFilled(Podcast7934.class);
        fileAndStream(night, item -> night.trackInfoItem = item, "The last train", "A station at midnight.");
        Podcast14957 kitchen = openFilled(Podcast14957.class);
        fileAndStream(kitchen, item -> kitchen.pendingInfoItem = item, "Soup for two", "A pot that lasts two days.");
        Podcast38824 garden = openFilled(Podcast38824.class);
        fileAndStream(garden, item -> garden.pendingTrackItem = item, "Rain barrels", "Keeping the water.");

        // Here row 1 is used rather than row 0, and this screen is checked only for file tags,
        // with no stream or error cases.
        Dialog info = trackInfo(openFilled(Podcast14956.class), 1);
        assertEquals("Up the hill", text(info, R.id.title_text));
        assertEquals("Sam Reed", text(info, R.id.artist_text));
        assertEquals("2024", text(info, R.id.year_text));
        assertEquals("A steep start to the day.", text(info, R.id.description_text));
    }

    /**
     * A stream whose status page is bad is remembered and shown by title; a bundled file that
     * can't be opened shows its title and description; with no item the progress closes with a toast.
     */
    private static void errors(Activity screen, Consumer<AudioItem> pending, Supplier<String> lastBad) throws InterruptedException {
        // The bad stream still shows its own title, but its status view is hidden.
        Dialog info = trackInfo(screen, pending, new AudioItem("City Talk", "", DOWN, AudioItem.Type.STREAM));
        assertEquals("City Talk", text(info, R.id.title_text));
        assertNull(text(info, R.id.shoutcast_text));
        assertEquals(DOWN, lastBad.get());
        assertEquals("Podcast/Show Track Info/Invalid 7.html", Analytics.lastEvent);

        // The asset path cannot be opened, so only the item's own title and description are shown
        // and the artist view stays hidden.
        info = trackInfo(screen, pending, new AudioItem("Theme", "Our theme tune", "missing/theme.mp3", AudioItem.Type.ASSET));
        assertEquals("Theme", text(info, R.id.title_text));
        assertNull(text(info, R.id.artist_text));
        assertEquals("Our theme tune", text(info, R.id.description_text));
        assertEquals("Podcast/Show Track Info/Error (AssetFileDescriptor)", Analytics.lastEvent);

        // The info dialog is dismissed first, so the check below only sees what a request with a
        // null item does.
        info.dismiss();
        pending.accept(null);
        screen.showDialog(3);
        // Idling lets the screen's queued work finish, which closes dialog 3 and posts the toast.
        idle();
        assertNull(shadowOf(screen).getDialogById(3));
        assertEquals("Unable to get the track info", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void trackInfoRemembersBadStatusPagesAndFallsBackOnErrors() throws Exception {
        Podcast7934 night = openFilled(Podcast7934.class);
        // Each screen is paired with its own pending-item and last-bad field names; the checks
        // themselves are identical.
        errors(night, item -> night.trackInfoItem = item, () -> night.lastBadTrackHtml);
        Podcast14957 kitchen = openFilled(Podcast14957.class);
        errors(kitchen, item -> kitchen.pendingInfoItem = item, () -> kitchen.lastBadHtml);
        Podcast38824 garden = openFilled(Podcast38824.class);
        errors(garden, item -> garden.pendingTrackItem = item, () -> garden.lastBadHtml);
    }
}
