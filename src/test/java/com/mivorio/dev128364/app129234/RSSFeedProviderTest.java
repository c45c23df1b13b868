/*
 * Exercises RSSFeedProvider through the application's ContentResolver. Inserts act as upserts: a
 * match gives back the existing row's URI, updated in place, and no second row is added. Channels
 * match by title and link. Entries match by guid and title, or, without a guid, by title,
 * thumbnail and, where they have one, date. The tests also cover MIME types, update and delete by
 * id, the newest-first order, the thumbnail file behind an entry's _data column, and change
 * notifications. Each test builds its values with entry() and reads results through column() and
 * count(), whose cursors are closed after use.
 */
package com.mivorio.dev128364.app129234;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.ContentObserver;
import android.database.Cursor;
import android.net.Uri;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.FileInputStream;
import java.io.FileOutputStream;

/** RSSFeedProvider's URIs and its upsert and de-duplication rules. */
@RunWith(RobolectricTestRunner.class)
public class RSSFeedProviderTest {
    private final ContentResolver resolver = RuntimeEnvironment.getApplication().getContentResolver();
    private static final Uri ENTRIES = FeedContract.ItemsContract.CONTENT_URI;
    private static final Uri CHANNELS = FeedContract.ChannelsContract.CONTENT_URI;

    /**
     * Every entry goes to the same channel id; has_date tells whether pubdate should count when
     * rows without a guid are matched.
     */
    private static ContentValues entry(String guid, String title, String thumb, String pubdate, boolean hasDate) {
        ContentValues values = new ContentValues();
        values.put("channel_id", 7);
        values.put("guid", guid);
        values.put("title", title);
        values.put("thumb", thumb);
        values.put("pubdate", pubdate);
        values.put("has_date", hasDate);
        return values;
    }

    /**
     * Reads the first row only. moveToFirst fails the test on an empty result, and
     * getColumnIndexOrThrow throws IllegalArgumentException for an unknown column.
     */
    private String column(Uri uri, String column) {
        try (Cursor cursor = resolver.query(uri, null, null, null, null)) {
            assertTrue(cursor.moveToFirst());
            return cursor.getString(cursor.getColumnIndexOrThrow(column));
        }
    }

    private int count(Uri uri) {
        try (Cursor cursor = resolver.query(uri, null, null, null, null)) {
            return cursor.getCount();
        }
    }

    @Test
    public void channelsAreUpsertedByTitleAndLink() {
        ContentValues channel = new ContentValues();
        channel.put("title", "http://localhost:8765/rss/a.xml");
        channel.put("link", "http://localhost:8765/rss/a.xml");
        Uri first = resolver.insert(CHANNELS, channel);
        // Identical values insert to the same URI, and a new channel starts with an empty
        // last_update.
        assertEquals(first, resolver.insert(CHANNELS, channel));
        assertEquals("", column(first, "last_update"));
        assertEquals("vnd.android.cursor.item/vnd.mivorio.rssfeed.channel", resolver.getType(first));

        ContentValues update = new ContentValues();
        update.put("last_update", "2024-06-01T00:00:00Z");
        // The id is the URI's last segment, e.g. .../5 gives 5, used in the "_id=?" selection; one
        // row is changed.
        assertEquals(1, resolver.update(CHANNELS, update, "_id=?", new String[]{String.valueOf(ContentUris.parseId(first))}));
        assertEquals("2024-06-01T00:00:00Z", column(first, "last_update"));
        assertEquals(1, resolver.delete(first, null, null));
        assertEquals(0, count(CHANNELS));
    }

    @Test
    public void entriesWithAGuidAreMatchedByGuidAndTitle() {
        // A one-element array lets the anonymous observer set a flag the test reads. Idling the
        // main looper lets any notice queued there run before the check.
        final boolean[] notified = {false};
        resolver.registerContentObserver(ENTRIES, true, new ContentObserver(null) {
            @Override
            public void onChange(boolean selfChange) {
                notified[0] = true;
            }
        });
        Uri first = resolver.insert(ENTRIES, entry("g1", "Title", "", "2024-06-01T00:00:00Z", true));
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(notified[0]);

        ContentValues changed = entry("g1", "Title", "", "2024-06-01T00:00:00Z", true);
        changed.put("description", "new text");
        // Same guid and title: the existing row is updated in place and takes the new description.
        assertEquals(first, resolver.insert(ENTRIES, changed));
        assertEquals("new text", column(first, "description"));

        ContentValues updated = entry("g1", "Title", "", "2024-06-02T00:00:00Z", true);
        updated.put("updated", "2024-06-02T00:00:00Z");
        // A later pubdate sent with updated replaces the stored pubdate of the same row.
        assertEquals(first, resolver.insert(ENTRIES, updated));
        assertEquals("2024-06-02T00:00:00Z", column(first, "pubdate"));

        // Same guid under another title counts as a different entry and adds a row.
        assertNotEquals(first, resolver.insert(ENTRIES, entry("g1", "Other title", "", "2024-06-01T00:00:00Z", true)));
        assertEquals(2, count(ENTRIES));
    }

    @Test
    public void entriesWithoutAGuidAreMatchedByTitleThumbAndDateIfTheyHaveOne() {
        Uri dated = resolver.insert(ENTRIES, entry("", "Title", "http://t/1.png", "2024-06-01T00:00:00Z", true));
        assertEquals(dated, resolver.insert(ENTRIES, entry("", "Title", "http://t/1.png", "2024-06-01T00:00:00Z", true)));
        Uri later = resolver.insert(ENTRIES, entry("", "Title", "http://t/1.png", "2024-06-02T00:00:00Z", true));
        assertNotEquals(dated, later);
        // an entry without a date matches any with its title and thumbnail
        assertEquals(dated, resolver.insert(ENTRIES, entry("", "Title", "http://t/1.png", "2024-06-03T00:00:00Z", false)));
        assertEquals(2, count(ENTRIES));
        // Another thumbnail makes a new row even with the same title and date.
        assertNotEquals(later, resolver.insert(ENTRIES, entry("", "Title", "http://t/2.png", "2024-06-02T00:00:00Z", true)));
        assertEquals(3, count(ENTRIES));
    }

    @Test
    public void entriesAreListedNewestFirstAndOpenTheirThumbnailFile() throws Exception {
        resolver.insert(ENTRIES, entry("a", "Older", "", "2024-05-01T00:00:00Z", true));
        Uri newer = resolver.insert(ENTRIES, entry("b", "Newer", "http://t/1.png", "2024-06-01T00:00:00Z", true));
        // column() reads the first row, so "Newer" coming first shows the June entry sorted ahead
        // of the May one.
        assertEquals("Newer", column(ENTRIES, "title"));
        assertEquals("vnd.android.cursor.dir/vnd.mivorio.rssfeed.entry", resolver.getType(ENTRIES));

        String data = column(newer, "_data");
        // The path ends in thumb_<id>.bmp, e.g. thumb_2.bmp for id 2. Writing byte 42 there and
        // reading it back through openFileDescriptor shows that the provider opens that very file.
        assertTrue(data, data.endsWith("/thumb_" + ContentUris.parseId(newer) + ".bmp"));
        try (FileOutputStream out = new FileOutputStream(data)) {
            out.write(42);
        }
        // (closing a descriptor under Robolectric needs java.io opened to it, so it stays open)
        assertEquals(42, new FileInputStream(resolver.openFileDescriptor(newer, "r").getFileDescriptor()).read());
        try {
            // A channel icon path is refused with IllegalArgumentException; fail() catches the
            // case where it opens.
            resolver.openInputStream(Uri.withAppendedPath(CHANNELS, "1/icon"));
            fail();
        } catch (IllegalArgumentException expected) {
        }

        ContentValues read = new ContentValues();
        read.put("has_been_read", true);
        assertEquals(1, resolver.update(newer, read, null, null));
        // The boolean comes back from the cursor as the string "1".
        assertEquals("1", column(newer, "has_been_read"));
        assertEquals(1, resolver.delete(newer, null, null));
        // Deleting one of the two entries leaves one.
        assertEquals(1, count(ENTRIES));
    }
}
