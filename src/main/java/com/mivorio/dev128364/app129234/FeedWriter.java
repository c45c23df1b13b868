package com.mivorio.dev128364.app129234;

import android.content.ContentResolver;
import android.content.ContentValues;

import java.util.ArrayList;
import java.util.Date;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Collects the items that the feed rules find in a feed and writes them to the channel's entries
 * in RSSFeedProvider on flush(). Dates are stored in DateParser's form; an item without a date is
 * written with has_date false.
 */
public class FeedWriter {
    /**
     * Captures the first quoted src of an img tag, in any case, with either quote style; `<IMG
     * alt="x" src='a.jpg'>` gives a.jpg. The URL ends at the first quote character.
     */
    private static final Pattern IMG_SRC = Pattern.compile("<img[^>]+src\\s*=\\s*[\"']([^\"']+)[\"']", Pattern.CASE_INSENSITIVE);

    private final ContentResolver contentResolver;
    private final long channelId;
    private final boolean mediaSupport;
    private final boolean isPinterest;
    private final ArrayList<ContentValues> items = new ArrayList<ContentValues>();
    private ContentValues item;
    private String htmlThumb;

    public FeedWriter(ContentResolver contentResolver, long channelId, boolean mediaSupport, boolean isPinterest) {
        this.contentResolver = contentResolver;
        this.channelId = channelId;
        this.mediaSupport = mediaSupport;
        this.isPinterest = isPinterest;
    }

    /** Begins a feed: nothing collected yet. */
    public void start() {
        items.clear();
        item = null;
    }

    public void startItem() {
        item = new ContentValues();
        htmlThumb = null;
    }

    public void endItem() {
        if (item == null) {
            return;
        }
        // endItem runs after the item's media was put, so the HTML image replaces a media
        // thumbnail only for Pinterest. Otherwise it is used only when the item has no thumbnail.
        if (htmlThumb != null && (isPinterest || !item.containsKey("thumb"))) {
            item.put("thumb", htmlThumb);
        }
        // An unparseable or missing pubdate is removed rather than kept raw, so has_date false
        // always means the column is absent.
        Date date = DateParser.parse(item.getAsString("pubdate"));
        if (date != null) {
            item.put("pubdate", DateParser.format(date));
        } else {
            item.remove("pubdate");
        }
        item.put("has_date", date != null);
        // Unlike pubdate, an unparseable updated value is kept as it came.
        Date updated = DateParser.parse(item.getAsString("updated"));
        if (updated != null) {
            item.put("updated", DateParser.format(updated));
        }
        item.put("channel_id", channelId);
        items.add(item);
        // Clearing item makes put calls between items do nothing.
        item = null;
    }

    /** Sets the column of the current item (outside an item, nothing). */
    public void put(String column, String value) {
        // A null value is dropped, so it never erases a value already set.
        if (item != null && value != null) {
            item.put(column, value);
        }
    }

    /** Sets the column of the current item unless it has a value already. */
    public void putDefault(String column, String value) {
        // putDefault with a null value leaves the column absent, because put ignores null.
        if (item != null && !item.containsKey(column)) {
            put(column, value);
        }
    }

    /** A media file of the item: images become its thumbnail, other files its media link. */
    public void putMedia(String url, String type) {
        if (!mediaSupport || url == null) {
            return;
        }
        if (type != null && type.startsWith("image")) {
            putDefault("thumb", url);
        } else {
            putDefault("media_link", url);
        }
    }

    /** Takes the first image in the item's HTML as its thumbnail when it has no other. */
    public void putHtmlImage(String html) {
        // html must not be null. Only the first image found in an item counts, because startItem
        // resets htmlThumb.
        Matcher matcher = IMG_SRC.matcher(html);
        if (htmlThumb == null && matcher.find()) {
            htmlThumb = matcher.group(1);
        }
    }

    /** Writes the collected items to the provider. */
    public void flush() {
        if (!items.isEmpty()) {
            contentResolver.bulkInsert(FeedContract.ItemsContract.CONTENT_URI, items.toArray(new ContentValues[items.size()]));
        }
        // Cleared in every case, so the same items are never inserted twice.
        items.clear();
    }
}
