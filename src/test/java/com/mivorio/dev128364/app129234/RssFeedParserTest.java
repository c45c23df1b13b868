package com.mivorio.dev128364.app129234;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.DatabaseUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/** RssService reads each feed format into the provider's entries; DateParser's rules. */
@RunWith(RobolectricTestRunner.class)
public class RssFeedParserTest {

    /** Downloads the feed at that path as a channel of its own and returns its entries, newest first. */
    private static List<ContentValues> load(String path, boolean mediaSupport) throws Exception {
        // The feed URL below points at port 8765, so the local server has to be running before the
        // service downloads anything.
        RssFeedScreenTest.startLocalServer();
        String url = "http://localhost:8765/rss/" + path;
        ContentResolver resolver = RuntimeEnvironment.getApplication().getContentResolver();
        ContentValues channel = new ContentValues();
        channel.put("title", url);
        channel.put("link", url);
        // Every call inserts a fresh channel, so a second load of the same file gets its own rows;
        // the query below keeps only this channel's items.
        long channelId = ContentUris.parseId(resolver.insert(FeedContract.ChannelsContract.CONTENT_URI, channel));
        Intent intent = new Intent().putExtra("URL", url).putExtra("CHANNEL_ID", channelId).putExtra("MEDIA_SUPPORT", mediaSupport);
        // onHandleIntent is called directly on the test thread, so the download and the inserts
        // are done before the query runs.
        Robolectric.buildService(RssService.class, intent).create().get().onHandleIntent(intent);
        List<ContentValues> rows = new ArrayList<ContentValues>();
        // No sort order is passed; the tests rely on the provider's default order, newest first.
        try (Cursor cursor = resolver.query(FeedContract.ItemsContract.CONTENT_URI, null, "channel_id = ?",
                new String[]{String.valueOf(channelId)}, null)) {
            while (cursor.moveToNext()) {
                ContentValues row = new ContentValues();
                DatabaseUtils.cursorRowToContentValues(cursor, row);
                rows.add(row);
            }
        }
        return rows;
    }

    @Test
    public void rss2() throws Exception {
        List<ContentValues> rows = load("rss2.xml", true);
        assertEquals(3, rows.size());
        // Newest first, the three items are library, harbour and river.
        ContentValues library = rows.get(0), harbour = rows.get(1), river = rows.get(2);
        assertEquals("Library opens a new reading room", library.getAsString("title"));
        assertEquals("http://localhost:8765/rss/thumb.png?library", library.getAsString("thumb"));
        assertEquals("<p>The new room has <b>forty</b> quiet desks.</p>", library.getAsString("content"));
        assertEquals("2024-06-03T07:30:00Z", harbour.getAsString("pubdate"));
        assertEquals("rss2-harbour", harbour.getAsString("guid"));
        assertEquals("Ann Lee", harbour.getAsString("author"));
        assertEquals("http://localhost:8765/rss/harbour.html", harbour.getAsString("link"));
        assertEquals("http://localhost:8765/rss/thumb.png", harbour.getAsString("thumb"));
        assertTrue(harbour.getAsString("description").startsWith("The harbour is open again"));
        assertEquals("http://localhost:8765/rss/river.mp3", river.getAsString("media_link"));
        assertEquals("<p>Forty minutes along the river.</p>", river.getAsString("description"));
        // An item with no thumbnail stores an empty string, not null.
        assertEquals("", river.getAsString("thumb"));

        // without media support an item has no thumbnail or media file
        assertEquals("", load("rss2.xml?plain", false).get(1).getAsString("thumb"));
    }

    @Test
    public void rdf() throws Exception {
        List<ContentValues> rows = load("rdf.xml", true);
        assertEquals(3, rows.size());
        // an item without a date is dated when it is first stored
        assertEquals("Notice board rules", rows.get(0).getAsString("title"));
        ContentValues market = rows.get(1), council = rows.get(2);
        assertEquals("2024-06-01T05:45:12Z", market.getAsString("pubdate"));
        assertEquals("<p>From June the market is on the square.</p>", market.getAsString("content"));
        assertEquals("http://localhost:8765/rss/notes/1", council.getAsString("guid"));
        assertEquals("http://localhost:8765/rss/notes/1.html", council.getAsString("link"));
        assertEquals("Town desk", council.getAsString("author"));
        assertEquals("The agenda has three points.", council.getAsString("description"));
    }

    @Test
    public void atom() throws Exception {
        List<ContentValues> rows = load("atom.xml", true);
        assertEquals(3, rows.size());
        ContentValues garden = rows.get(0), concert = rows.get(1), bikes = rows.get(2);
        assertEquals("<div><p>Beans are up &amp; the <b>peas</b> flower.</p></div>", garden.getAsString("content"));
        assertEquals("2024-06-04T06:30:00Z", garden.getAsString("pubdate"));
        assertEquals("http://localhost:8765/rss/concert.html", concert.getAsString("link"));
        assertEquals("http://localhost:8765/rss/concert.mp4", concert.getAsString("media_link"));
        assertEquals("http://localhost:8765/rss/thumb.png?concert", concert.getAsString("thumb"));
        assertEquals("2024-06-03T19:00:00Z", concert.getAsString("pubdate"));
        assertEquals("2024-06-05T12:00:00Z", concert.getAsString("updated"));
        assertEquals("urn:sample:concert", concert.getAsString("guid"));
        assertEquals("Music school", concert.getAsString("author"));
        assertEquals("The full recording of the spring concert.", concert.getAsString("summary"));
        assertEquals("<p>Bring your bike on Friday.</p>", bikes.getAsString("content"));
    }

    @Test
    public void datesAreReadInFeedFormsAndStoredSortable() {
        String stored = "2024-06-03T07:30:00Z";
        // 09:30 at +0200 is two hours ahead of UTC, so it is stored as 07:30Z.
        assertEquals(stored, DateParser.format(DateParser.parse("Mon, 03 Jun 2024 09:30:00 +0200")));
        assertEquals(stored, DateParser.format(DateParser.parse("3 Jun 2024 07:30:00 GMT")));
        // EDT is UTC-4, so 03:30 EDT is 07:30Z; the seconds are missing and count as zero.
        assertEquals("2024-06-03T07:30:00Z", DateParser.format(DateParser.parse("Mon, 03 Jun 2024 03:30 EDT")));
        // Microseconds are accepted on input, but the stored form keeps whole seconds only.
        assertEquals(stored, DateParser.format(DateParser.parse("2024-06-03T09:30:00.123456+02:00")));
        assertEquals(stored, DateParser.format(DateParser.parse(stored)));
        assertNull(DateParser.parse("yesterday"));
        assertNull(DateParser.parse(""));

        // The stored form is fixed-width and always in UTC, so comparing strings orders them by
        // time; the compareTo below depends on that.
        String now = DateParser.currentDateString();
        // Two seconds covers the fraction of a second the stored form drops and the time between
        // the two calls.
        assertTrue(Math.abs(DateParser.parse(now).getTime() - new Date().getTime()) < 2000);
        assertTrue(stored.compareTo(now) < 0);
    }
}
