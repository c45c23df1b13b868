/*
 * Each public loader ends in loadPage, which fetches one page through get, keeps the next-page
 * token per channel and inserts one entries row per video. loadChannels first makes one extra
 * request to find the channel's uploads playlist. A false result means errorMessage holds the
 * reason; get, loadChannels and reportError all write that shared field. The calls block on the
 * network, so they must run off the main thread.
 */
package com.mivorio.dev128364.app129234;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.net.Uri;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Date;

/**
 * Reads the videos of a YouTube Data API v3 channels, playlistItems or search URL into the
 * provider's entries of a channel row. The nextPageToken of each channel's last page is kept in
 * preferences, so a next-page load continues where the list ends.
 */
public class FeedLoader {
    private static final String PAGE_TOKENS = "com.mivorio.dev128364.app129234.YouTubePageTokens";

    private final Context context;
    /** The API key every request carries; null when the app has none. */
    public final String client;
    /** Why the last load failed. */
    public String errorMessage;

    public FeedLoader(Context context) {
        this.context = context;
        String key = context.getString(R.string.youtube_api_key);
        client = key.isEmpty() ? null : key;
        errorMessage = client == null ? context.getString(R.string.youtube_missing_api_key) : "";
    }

    /** A channels URL: the videos of the channel's uploads playlist. */
    public boolean loadChannels(Uri uri, long channelId, ContentResolver resolver, boolean nextPage) {
        JSONObject response = get(uri);
        if (response == null) {
            return false;
        }
        JSONArray items = response.optJSONArray("items");
        if (items == null || items.length() == 0) {
            errorMessage = context.getString(R.string.youtube_channel_not_found);
            return false;
        }
        // The uploads playlist id comes from the first channel found:
        // items[0].contentDetails.relatedPlaylists.uploads.
        String uploads = items.optJSONObject(0).optJSONObject("contentDetails")
                .optJSONObject("relatedPlaylists").optString("uploads");
        String path = uri.getPath();
        // Keeps the API's base path and swaps its last segment: "/youtube/v3/channels" has its
        // last '/' at index 11, so the path becomes "/youtube/v3/playlistItems"; clearQuery drops
        // the channel query before the playlist parameters go on.
        Uri.Builder playlist = uri.buildUpon().path(path.substring(0, path.lastIndexOf('/') + 1) + "playlistItems")
                .clearQuery().appendQueryParameter("part", "snippet").appendQueryParameter("playlistId", uploads);
        // maxResults is the only parameter of the channel URL carried over, since clearQuery
        // removed it with the rest.
        if (uri.getQueryParameter("maxResults") != null) {
            playlist.appendQueryParameter("maxResults", uri.getQueryParameter("maxResults"));
        }
        return loadPage(playlist.build(), channelId, resolver, nextPage, false);
    }

    public boolean loadPlaylistItems(Uri uri, long channelId, ContentResolver resolver, boolean nextPage) {
        return loadPage(uri, channelId, resolver, nextPage, false);
    }

    public boolean loadSearch(Uri uri, long channelId, ContentResolver resolver, boolean nextPage) {
        return loadPage(uri, channelId, resolver, nextPage, true);
    }

    public void reportError(int code) {
        errorMessage = context.getString(R.string.youtube_error, code);
    }

    /** Page 1 of uri, or the page after the last one read; true when nothing failed. */
    private boolean loadPage(Uri uri, long channelId, ContentResolver resolver, boolean nextPage, boolean search) {
        // Tokens are kept per channel id, in a preferences file of their own.
        SharedPreferences tokens = context.getSharedPreferences(PAGE_TOKENS, Context.MODE_PRIVATE);
        String key = String.valueOf(channelId);
        if (nextPage) {
            String token = tokens.getString(key, "");
            if (token.isEmpty()) {
                // the last page is already in the list
                return true;
            }
            uri = uri.buildUpon().appendQueryParameter("pageToken", token).build();
        }
        JSONObject response = get(uri);
        if (response == null) {
            return false;
        }
        // optString gives "" when there is no nextPageToken, so after the last page the token is
        // emptied and later next-page loads return at once. A first-page load also overwrites the
        // token, so paging starts again from page 2. commit writes before returning.
        tokens.edit().putString(key, response.optString("nextPageToken")).commit();
        JSONArray items = response.optJSONArray("items");
        for (int i = 0; items != null && i < items.length(); i++) {
            JSONObject item = items.optJSONObject(i);
            JSONObject snippet = item.optJSONObject("snippet");
            // Search results hold the video id at item.id.videoId, playlist items at
            // snippet.resourceId.videoId.
            JSONObject id = search ? item.optJSONObject("id") : snippet.optJSONObject("resourceId");
            String videoId = id == null ? "" : id.optString("videoId");
            if (videoId.isEmpty()) {
                // a search may also find channels and playlists
                continue;
            }
            ContentValues values = new ContentValues();
            values.put("channel_id", channelId);
            values.put("title", snippet.optString("title"));
            values.put("description", snippet.optString("description"));
            values.put("link", "https://www.youtube.com/watch?v=" + videoId);
            values.put("guid", videoId);
            // publishedAt is rewritten in the stored UTC form so entries sort by date as text; a
            // date DateParser can't read leaves pubdate unset.
            Date published = DateParser.parse(snippet.optString("publishedAt"));
            if (published != null) {
                values.put("pubdate", DateParser.format(published));
            }
            JSONObject thumbnails = snippet.optJSONObject("thumbnails");
            if (thumbnails != null) {
                // The thumbnail is the medium size when present, else high, else default; with
                // none the row has no thumb.
                JSONObject thumb = thumbnails.optJSONObject("medium");
                thumb = thumb != null ? thumb : thumbnails.optJSONObject("high");
                thumb = thumb != null ? thumb : thumbnails.optJSONObject("default");
                if (thumb != null) {
                    values.put("thumb", thumb.optString("url"));
                }
            }
            resolver.insert(FeedContract.ItemsContract.CONTENT_URI, values);
        }
        return true;
    }

    /** The JSON answer to uri with the API key, or null with errorMessage set. */
    private JSONObject get(Uri uri) {
        HttpURLConnection connection = null;
        try {
            // The API key is appended to every request here; connecting and reading may each take
            // at most 15 seconds.
            URL url = new URL(uri.buildUpon().appendQueryParameter("key", client).build().toString());
            connection = (HttpURLConnection) url.openConnection();
            connection.setConnectTimeout(15000);
            connection.setReadTimeout(15000);
            int status = connection.getResponseCode();
            // Statuses from 400 on carry their body on the error stream; a body that isn't JSON
            // ends in the JSONException branch.
            JSONObject body = new JSONObject(read(status < 400 ? connection.getInputStream() : connection.getErrorStream()));
            if (status >= 400) {
                JSONObject error = body.optJSONObject("error");
                // The API's own error message is preferred, else a generic text with the status
                // code.
                errorMessage = error != null ? error.optString("message") : context.getString(R.string.youtube_error, status);
                return null;
            }
            return body;
        } catch (IOException | JSONException e) {
            errorMessage = context.getString(R.string.youtube_load_failed);
            return null;
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    private static String read(InputStream in) throws IOException {
        if (in == null) {
            // Without a stream the body is "", which JSONObject rejects, so get reports a load
            // failure.
            return "";
        }
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[8192];
            // Reads until read returns -1 at the end of the stream, then decodes the bytes as
            // UTF-8; the stream is closed either way.
            for (int n; (n = in.read(buffer)) > 0; ) {
                out.write(buffer, 0, n);
            }
            return out.toString("UTF-8");
        } finally {
            in.close();
        }
    }
}
