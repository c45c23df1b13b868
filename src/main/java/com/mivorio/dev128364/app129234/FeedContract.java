/*
 * Builds the content URIs of the feed provider's two tables, channels and entries, from one
 * authority string; changing that string moves both URIs together.
 */
package com.mivorio.dev128364.app129234;

import android.net.Uri;

/** The URIs of RSSFeedProvider: feed channels and their entries. */
public final class FeedContract {
    public static final String AUTHORITY = "com.mivorio.dev128364.app129234.provider.RSSFeed";

    private FeedContract() {
    }

    public static final class ChannelsContract {
        public static final Uri CONTENT_URI = Uri.parse("content://" + AUTHORITY + "/channels");
    }

    public static final class ItemsContract {
        public static final Uri CONTENT_URI = Uri.parse("content://" + AUTHORITY + "/entries");
    }
}
