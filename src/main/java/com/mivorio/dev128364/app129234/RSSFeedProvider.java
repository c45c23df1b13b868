/*
 * Stores RSS channels and their entries in SQLite and serves them through content URIs for all
 * channels, one channel, all entries, one entry and one channel's entry list. The nested helper
 * creates and migrates the two tables, and each time it is constructed it trims overlong channels
 * along with their thumbnail files. insertInternal fills in default values and merges an incoming
 * entry into an existing row when one matches by guid or by title and thumbnail. Update and delete
 * map a URI onto a table and an optional _id filter. Most writes pass the affected URI to
 * addPendingNotification; merges that change only minor fields, or that repeat a known updated
 * tag, do not.
 */
package com.mivorio.dev128364.app129234;

import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.UriMatcher;
import android.content.res.Resources;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.database.sqlite.SQLiteQueryBuilder;
import android.database.sqlite.SQLiteStatement;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.text.TextUtils;

import java.io.File;
import java.io.FileNotFoundException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class RSSFeedProvider extends SQLiteContentProvider {
  /**
   * Codes returned by uriMatcher for the patterns registered in the static block; every switch in
   * this class dispatches on them.
   */
  private static final int CHANNELS = 1;
  private static final int CHANNELS_ID = 2;
  private static final int CHANNELS_THUMB = 7;
  private static final int ENTRIES = 3;
  private static final int ENTRIES_ID = 4;
  private static final int ENTRIES_CHANNEL = 5;

  private static final UriMatcher uriMatcher;
  /**
   * External cache directory, set by each DatabaseHelper construction; thumbnail paths are built
   * inside it, and a destructive upgrade empties it.
   */
  private static File thumbDir;

  private DatabaseHelper dbHelper;

  /**
   * Identity column maps for the list queries; SQLiteQueryBuilder uses them to decide which
   * requested column names are accepted.
   */
  private static HashMap<String, String> channelProjection;
  private static HashMap<String, String> entryProjection;

  /**
   * Opens rssfeed.db at schema version 4; its constructor also records the thumbnail directory and
   * prunes entries, so the database is opened as soon as the provider creates the helper.
   */
  static final class DatabaseHelper extends SQLiteOpenHelper {
    /**
     * Trims every channel with more than 200 entries down to its newest 100,
     * deleting the thumbnail files of the removed entries.
     */
    private void pruneOldEntries() {
      // Opening the writable database runs onCreate or onUpgrade first when the file is new or
      // older than version 4.
      SQLiteDatabase db = getWritableDatabase();

      Cursor c = db.rawQuery("SELECT * FROM rssfeed_channel", null);
      Cursor x = null;
      if (c != null) {
        if (c.moveToFirst()) {
          do {
            // Column 0 is _id, since the channel table declares it first.
            long channelId = c.getLong(0);
            SQLiteStatement countStatement = db.compileStatement("SELECT COUNT(*) FROM rssfeed_entry WHERE channel_id=" + String.valueOf(channelId));
            long count = countStatement.simpleQueryForLong();

            if (count > 200) {
              // The subquery sorts the channel's entries newest first and skips 100; LIMIT -1
              // means no limit, so for example 250 entries select the oldest 150.
              x = db.rawQuery("SELECT * FROM rssfeed_entry WHERE _id in" +
                      "( SELECT _id FROM rssfeed_entry WHERE channel_id=" + channelId +
                      " ORDER BY pubdate DESC" +
                      " LIMIT -1 OFFSET 100)", null);
              // Files are removed before the rows are deleted, while their _data paths can still
              // be read.
              if (x.moveToFirst()) {
                do {
                  // getColumnIndex returns -1 when the column is absent, and the file step is then
                  // skipped.
                  int fn = x.getColumnIndex("_data");
                  if (fn != -1) {
                    String fname = x.getString(fn);
                    File f = new File(fname);
                    if (f.exists()) {
                      f.delete();
                    }
                  }
                } while (x.moveToNext());
              }
              // Same subquery as the select above, so the rows deleted are the ones whose files
              // were just removed.
              db.execSQL("DELETE FROM rssfeed_entry WHERE _id in" +
                      "( SELECT _id FROM rssfeed_entry WHERE channel_id=" + channelId +
                      " ORDER BY pubdate DESC" +
                      " LIMIT -1 OFFSET 100)");
            }
          } while (c.moveToNext());
        }
      }
      if (c != null) {
        c.close();
      }
      if (x != null) {
        x.close();
      }
    }

    /**
     * Deletes each file listed directly inside thumbDir; subdirectories are not walked.
     */
    private static void deleteThumbnails() {
      if (thumbDir.isDirectory()) {
        String[] files = thumbDir.list();
        for (int i=0; i<files.length; i++) {
          File f1 = new File(thumbDir, files[i]);
          f1.delete();
        }
      }
    }

    DatabaseHelper(Context context) {
      super(context, "rssfeed.db", null, 4);
      // thumbDir is set before pruneOldEntries opens the database, because a drop-and-rebuild
      // upgrade triggered by that open calls deleteThumbnails.
      thumbDir = context.getExternalCacheDir();
      pruneOldEntries();
    }

    @Override
    public final void onCreate(SQLiteDatabase db) {
      // title and link are each UNIQUE, so a channel that repeats either one cannot be inserted,
      // even if the other value differs.
      db.execSQL("CREATE TABLE rssfeed_channel ("
              + "_id INTEGER PRIMARY KEY AUTOINCREMENT, "
              + "title TEXT UNIQUE,"
              + "link TEXT UNIQUE,"
              + "last_update TEXT);");

      // pubdate orders entry lists and drives pruning; _data holds the thumbnail path that
      // openFile reads.
      db.execSQL("CREATE TABLE rssfeed_entry ("
              + "_id INTEGER PRIMARY KEY AUTOINCREMENT, "
              + "channel_id INTEGER,"
              + "title TEXT,"
              + "description TEXT,"
              + "summary TEXT,"
              + "content TEXT,"
              + "link TEXT,"
              + "pubdate TEXT,"
              + "updated TEXT,"
              + "author TEXT,"
              + "thumb TEXT,"
              + "has_been_read boolean,"
              + "media_link TEXT,"
              + "guid TEXT,"
              + "last_update TEXT,"
              + "_data TEXT);");
    }

    @Override
    public final void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
      assert 4 == newVersion;
      // Only stored versions 1 through 4 are migrated in place; any other value takes the
      // drop-and-rebuild branch.
      if (4 == newVersion && oldVersion > 0 && oldVersion <= 4) {
        // each older version falls through to the later column additions
        switch (oldVersion) {
          case 1:
            // ALTER TABLE throws SQLException when the column already exists; ignoring it lets the
            // later steps still run, so starting from version 2 adds guid and then last_update.
            try {
              db.execSQL(
                      "ALTER TABLE rssfeed_entry ADD COLUMN media_link TEXT");
            } catch (SQLException ignored) {
            }
          case 2:
            try {
              db.execSQL(
                      "ALTER TABLE rssfeed_entry ADD COLUMN guid TEXT");
            } catch (SQLException ignored) {
            }
          case 3:
            try {
              db.execSQL(
                        "ALTER TABLE rssfeed_entry ADD COLUMN last_update TEXT");
              } catch (SQLException ignored) {
            }
          case 4:
        }
      } else {
        // Dropping both tables loses every stored channel and entry, so the thumbnails are deleted
        // along with them before the empty schema is recreated.
        db.execSQL("DROP TABLE IF EXISTS rssfeed_channel");
        db.execSQL("DROP TABLE IF EXISTS rssfeed_entry");

        deleteThumbnails();

        onCreate(db);
      }
    }
  }

  static {
    // All patterns share one authority; '#' matches a numeric segment, so channels/12 yields
    // CHANNELS_ID and channels/12/icon yields CHANNELS_THUMB.
    uriMatcher = new UriMatcher(UriMatcher.NO_MATCH);
    uriMatcher.addURI("com.mivorio.dev128364.app129234.provider.RSSFeed", "channels", CHANNELS);
    uriMatcher.addURI("com.mivorio.dev128364.app129234.provider.RSSFeed", "channels/#", CHANNELS_ID);
    uriMatcher.addURI("com.mivorio.dev128364.app129234.provider.RSSFeed", "channels/#/icon", CHANNELS_THUMB);
    uriMatcher.addURI("com.mivorio.dev128364.app129234.provider.RSSFeed", "entries", ENTRIES);
    uriMatcher.addURI("com.mivorio.dev128364.app129234.provider.RSSFeed", "entries/#", ENTRIES_ID);
    uriMatcher.addURI("com.mivorio.dev128364.app129234.provider.RSSFeed", "entrieslist/#", ENTRIES_CHANNEL);

    channelProjection = new HashMap<String, String>();
    channelProjection.put("_id", "_id");
    channelProjection.put("title", "title");
    channelProjection.put("last_update", "last_update");
    channelProjection.put("link", "link");

    entryProjection = new HashMap<String, String>();
    entryProjection.put("_id", "_id");
    entryProjection.put("channel_id", "channel_id");
    entryProjection.put("title", "title");
    entryProjection.put("description", "description");
    entryProjection.put("summary", "summary");
    entryProjection.put("content", "content");
    entryProjection.put("guid", "guid");
    entryProjection.put("link", "link");
    entryProjection.put("pubdate", "pubdate");
    entryProjection.put("updated", "updated");
    entryProjection.put("author", "author");
    entryProjection.put("thumb", "thumb");
    entryProjection.put("has_been_read", "has_been_read");
    entryProjection.put("last_update", "last_update");
    entryProjection.put("media_link", "media_link");
    entryProjection.put("_data", "_data");
  }

  /**
   * Returns the _id of the first channel whose title and link both match, or null when none does;
   * the cursor is closed even if the query throws.
   */
  private static Long findChannelId(SQLiteDatabase db, String title, String link) {
    Long result = null;

    Cursor c = null;
    try {
      c = db.rawQuery("SELECT * FROM rssfeed_channel WHERE title=? AND link=?",
              new String[]{title, link});
      if (c.moveToFirst()) {
        result = c.getLong(0);
      }
    } finally {
      if (c != null) {
        c.close();
      }
    }

    return result;
  }

  /**
   * Finds an entry of the channel by guid, narrowed by title when title is non-null. It returns
   * every column as a string keyed by column name, with _id taken from column 0. It returns null
   * when guid is null or empty, or when nothing matches.
   */
  @SuppressWarnings("unchecked")
  private static Map<String, String> findEntryByGuid(SQLiteDatabase db, long channelId,
                                                     String guid, String title) {
    Map<String, String> result = null;

    if (guid != null && guid.length() > 0) {
      Cursor c = null;
      try {
        List<String> whereArgs = new ArrayList<String>();
        String queryString = "SELECT * FROM rssfeed_entry" +
                " WHERE guid=? AND channel_id=?";
        whereArgs.add(guid);
        whereArgs.add(Long.toString(channelId));

        if (title != null) {
          // the title must match as well when one is given
          queryString += " AND title=?";
          whereArgs.add(title);
        }

        c = db.rawQuery(queryString, whereArgs.toArray(new String[whereArgs.size()]));
        if (c.moveToFirst()) {
          Long id = c.getLong(0);

          result = new HashMap<String, String>();
          result.put("_id", Long.toString(id));
          result.put("updated", c.getString(c.getColumnIndexOrThrow("updated")));
          // Starting at 1 skips _id, which is already stored above in decimal form.
          for (int i = 1; i < c.getColumnCount(); i++) {
            result.put(c.getColumnName(i), c.getString(i));
          }
        }
      } finally {
        if (c != null) {
          c.close();
        }
      }
    }

    return result;
  }

  /**
   * Fallback match on title, channel and thumb, narrowed by pubdate only when pubdate is non-null;
   * it returns the same map shape as findEntryByGuid, or null when nothing matches.
   */
  @SuppressWarnings("unchecked")
  private static Map<String, String> findEntryByTitleAndThumb(final SQLiteDatabase db, final long channelId,
                                                              final String pubdate, final String title,
                                                              final String thumb) {
    Map<String, String> result = null;

    Cursor c = null;
    try {
      List<String> whereArgs = new ArrayList<String>();
      String queryString = "SELECT * FROM rssfeed_entry" +
              " WHERE title=? AND channel_id=? AND thumb=?";
      whereArgs.add(title);
      whereArgs.add(Long.toString(channelId));
      whereArgs.add(thumb);

      if (pubdate != null) {
        queryString += " AND pubdate=?";
        whereArgs.add(pubdate);
      }

      c = db.rawQuery(queryString, whereArgs.toArray(new String[whereArgs.size()]));
      if (c.moveToFirst()) {
        Long id = c.getLong(0);

        result = new HashMap<String, String>();
        result.put("_id", Long.toString(id));
        result.put("updated", c.getString(c.getColumnIndexOrThrow("updated")));
        for (int i = 1; i < c.getColumnCount(); i++) {
          result.put(c.getColumnName(i), c.getString(i));
        }
      }
    } finally {
      if (c != null) {
        c.close();
      }
    }

    return result;
  }

  /**
   * Reports whether any listed column differs between the stored row and the new values. Two nulls
   * count as equal, a single null counts as a change, and otherwise String.equals decides. For
   * example, stored "a" against new "a" is unchanged, while stored null against new "" is changed.
   */
  private static boolean hasChangedFields(Map<String, String> data, ContentValues va,
                                          List<String> columns) {
    boolean changed = false;
    for (String column : columns) {
      String oldData = data.get(column);
      Object newData = va.get(column);
      boolean realFieldChange = oldData == null || newData == null ?
              oldData != newData : !oldData.equals(newData);
      if (realFieldChange) {
        changed = true;
      }
    }
    return changed;
  }

  @Override
  public final int updateInternal(Uri uri, ContentValues values, String selection,
      String[] selectionArgs) {
    SQLiteDatabase db = dbHelper.getWritableDatabase();

    String m;

    // The _ID forms read the id from path segment 1, narrow the selection, and fall through to the
    // table case.
    switch (uriMatcher.match(uri)) {
      case ENTRIES_ID:
        String entryId = uri.getPathSegments().get(1);
        // For entries/5 with selection has_been_read=0 this gives _id=5 AND (has_been_read=0); an
        // empty selection leaves just _id=5.
        selection = "_id" + "=" + entryId
            + (!TextUtils.isEmpty(selection) ? " AND (" + selection + ')' : "");
      case ENTRIES:
        m = "rssfeed_entry";
        break;

      case CHANNELS_ID:
        String channelId = uri.getPathSegments().get(1);
        selection = "_id" + "=" + channelId
            + (!TextUtils.isEmpty(selection) ? " AND (" + selection + ')' : "");
      case CHANNELS:
        m = "rssfeed_channel";
        break;

      // entrieslist/# and channels/#/icon cannot be updated and end here.
      default:
        throw new IllegalArgumentException("Unknown URI " + uri);
    }

    // Returns the row count from SQLiteDatabase.update; the URI is passed on even when zero rows
    // changed.
    final int result = db.update(m, values, selection, selectionArgs);
    addPendingNotification(uri);
    return result;
  }

  @Override
  public final int deleteInternal(Uri uri, String selection, String[] selectionArgs) {
    SQLiteDatabase db = dbHelper.getWritableDatabase();

    String m;

    // Same URI mapping as updateInternal. A null selection on a list URI makes
    // SQLiteDatabase.delete remove every row of that table.
    switch (uriMatcher.match(uri)) {
      case ENTRIES_ID:
        String entryId = uri.getPathSegments().get(1);
        selection = "_id" + "=" + entryId
            + (!TextUtils.isEmpty(selection) ? " AND (" + selection + ')' : "");
      case ENTRIES:
        m = "rssfeed_entry";
        break;

      case CHANNELS_ID:
        String channelId = uri.getPathSegments().get(1);
        selection = "_id" + "=" + channelId
            + (!TextUtils.isEmpty(selection) ? " AND (" + selection + ')' : "");
      case CHANNELS:
        m = "rssfeed_channel";
        break;

      default:
        throw new IllegalArgumentException("Unknown URI " + uri);
    }

    final int result = db.delete(m, selection, selectionArgs);
    addPendingNotification(uri);
    return result;
  }


  /**
   * Creates the helper once and returns the same instance on later calls; constructing it opens
   * and prunes the database.
   */
  @Override
  public final SQLiteOpenHelper createDbHelper(Context context) {
    if (this.dbHelper == null) {
      this.dbHelper = new DatabaseHelper(context);
    }

    return this.dbHelper;
  }

  /**
   * Inserts or merges a channel or an entry and returns the URI of the new or matched row, built
   * on FeedContract.ItemsContract for entries and FeedContract.ChannelsContract for channels.
   */
  @Override
  public final Uri insertInternal(Uri uri, ContentValues initialValues) {
    Uri uriResult = null;

    // has_date is a flag, not a column. When it is absent or null it counts as true, and it is
    // removed from the copied values before any write, so SQLite never sees it.
    Boolean bHasDate = initialValues != null ? initialValues.getAsBoolean("has_date") : null;
    boolean hasDate = bHasDate == null ? true : bHasDate;

    ContentValues realValues;
    if (initialValues != null) {
      // Working on a copy leaves the caller's ContentValues unchanged while defaults are added.
      realValues = new ContentValues(initialValues);
    } else {
      realValues = new ContentValues();
    }
    if (realValues.containsKey("has_date")) {
      realValues.remove("has_date");
    }

    long id = -1;

    int um = uriMatcher.match(uri);
    SQLiteDatabase db = dbHelper.getWritableDatabase();

    String tn;

    if (um == ENTRIES) {
      tn = "rssfeed_entry";

      // Missing entry fields get defaults: channel 0, the system untitled string, empty strings,
      // the current date for pubdate, and false for has_been_read.
      if (realValues.containsKey("channel_id") == false) {
        realValues.put("channel_id", 0);
      }

      if (realValues.containsKey("title") == false) {
        Resources r = Resources.getSystem();
        realValues.put("title", r.getString(android.R.string.untitled));
      }

      if (realValues.containsKey("description") == false) {
        realValues.put("description", "");
      }

      if (realValues.containsKey("summary") == false) {
        realValues.put("summary", "");
      }

      if (realValues.containsKey("content") == false) {
        realValues.put("content", "");
      }

      if (realValues.containsKey("link") == false) {
        realValues.put("link", "");
      }

      if (realValues.containsKey("pubdate") == false) {
        realValues.put("pubdate", DateParser.currentDateString());
      }

      if (realValues.containsKey("updated") == false) {
        realValues.put("updated", "");
      }

      if (realValues.containsKey("thumb") == false) {
        realValues.put("thumb", "");
      }

      if (realValues.containsKey("has_been_read") == false) {
        realValues.put("has_been_read", false);
      }

      // Computed after the default is filled in, so it is true only when the caller supplied a
      // non-empty updated value; it chooses which merge rule applies below.
      boolean updated = !realValues.get("updated").equals("");

      if (realValues.containsKey("media_link") == false) {
        realValues.put("media_link", "");
      }

      if (realValues.containsKey("guid") == false) {
        realValues.put("guid", "");
      }

      // Unlike the other fields, an empty last_update is also replaced with the current date.
      if (realValues.containsKey("last_update") == false ||
              realValues.get("last_update").equals("")) {
        realValues.put("last_update", DateParser.currentDateString());
      }

      Long chId = realValues.getAsLong("channel_id");
      String title = (String) realValues.get("title");
      String guid = (String) realValues.get("guid");
      String thumb = (String) realValues.get("thumb");

      // A match by guid and title is tried first; only if that finds nothing is an entry sought by
      // title and thumb, with pubdate added only when has_date is true.
      Map<String, String> foundDuplicate = findEntryByGuid(db, chId, guid, title);
      Long duplicateId = null;

      if (foundDuplicate == null) {
        String altThumb = null;
        if (hasDate) {
          altThumb = (String) realValues.get("pubdate");
        }
        foundDuplicate = findEntryByTitleAndThumb(db, chId, altThumb, title, thumb);
      }

      if (foundDuplicate == null) {
        try {
          // A negative row id signals a failed insert; that failure and any later exception are
          // rethrown as IllegalStateException with the original as cause.
          id = db.insert(tn, "title", realValues);
          if (id < 0) {
           throw new IllegalStateException("could not insert content values: " + realValues);
          }

          uriResult = ContentUris.withAppendedId(FeedContract.ItemsContract.CONTENT_URI, id);

          // The thumbnail path needs the new row id, so _data is written by a second update. For
          // example, id 42 gives thumb_42.bmp inside thumbDir. With no thumb or no cache dir, an
          // empty path is stored. Only the path is stored; no file is written here.
          if (thumb != null && !thumb.equals("") && thumbDir != null) {
            if (!thumbDir.exists()) {
              thumbDir.mkdirs();
            }
            File thumbFile = new File(thumbDir, "thumb_" + id + ".bmp");
            realValues.put("_data", thumbFile.getPath());
          } else {
            realValues.put("_data", "");
          }
          db.update(tn, realValues, "_id=?", new String[]{String.valueOf(id)});
          assert uriResult != null;
          addPendingNotification(uriResult);
          return uriResult;
        } catch (Exception e) {
          String message = e.getMessage();
          throw new IllegalStateException(message, e);
        }

      } else {
        String foundId = foundDuplicate.get("_id");
        if (foundId != null) {
          duplicateId = Long.parseLong(foundId);
        }

        // With an updated tag, the matched row is always overwritten. A notification follows only
        // when the stored tag is null or differs, so a stored "5" and a new "5" stay silent.
        if (updated && duplicateId != null) {
          // have a tag indicating last update, compare with the found duplicate
          String oldUpdatedTag = foundDuplicate.get("updated");
          String newUpdatedTag = (String) realValues.get("updated");

          {
            uriResult = ContentUris.withAppendedId(FeedContract.ItemsContract.CONTENT_URI, duplicateId);
            String uniqueId = String.valueOf(duplicateId);

            int updatedLines = db.update(tn, realValues, "_id=?",
                    new String[]{uniqueId});
            assert uriResult != null;

            boolean upda = oldUpdatedTag != null && oldUpdatedTag.equals(newUpdatedTag);
            if (oldUpdatedTag != null && upda) {
              // no real update
            } else {
              // changed, notify
              addPendingNotification(uriResult);
            }
          }
        } else {
          // Without an updated tag, the row is rewritten only if a listed field changed. Changes
          // to title, pubdate, updated, thumb or media_link also notify, while changes to
          // description, summary, content, link, author or last_update are saved silently.
          boolean relevantUpdate = hasChangedFields(foundDuplicate, realValues, Arrays.asList(
                  new String[]{"title", "pubdate", "updated", "thumb", "media_link"}));
          boolean passiveUpdate =
                  hasChangedFields(foundDuplicate, realValues, Arrays.asList(
                          new String[]{"description", "summary", "content",
                                  "link", "author", "last_update"}));
          if (relevantUpdate || passiveUpdate) {
            uriResult = ContentUris.withAppendedId(FeedContract.ItemsContract.CONTENT_URI, duplicateId);

            int updatedLines = db.update(tn, realValues, "_id=?",
                    new String[]{String.valueOf(duplicateId)});
            assert uriResult != null;

            if (relevantUpdate) {
              addPendingNotification(uriResult);
            }
          }
        }
      }

      // Reached only for merges, since a fresh insert returns above; the URI names the matched row
      // whether or not it was rewritten.
      uriResult = ContentUris.withAppendedId(FeedContract.ItemsContract.CONTENT_URI, duplicateId);
    } else if (um == CHANNELS) {
      tn = "rssfeed_channel";

      if (realValues.containsKey("title") == false) {
        Resources r = Resources.getSystem();
        realValues.put("title", r.getString(android.R.string.untitled));
      }

      if (realValues.containsKey("link") == false) {
        realValues.put("link", "");
      }

      if (realValues.containsKey("last_update") == false) {
        realValues.put("last_update", "");
      }

      String title = (String) realValues.get("title");
      String link = (String) realValues.get("link");
      // Channels are not merged: a matching title and link returns the existing row's URI with no
      // write and no notification.
      Long chId = findChannelId(db, title, link);
      if (chId == null) {
        id = db.insert(tn, "title", realValues);
        if (id < 0) {
          throw new IllegalStateException("could not insert content values: " + realValues);
        }

        uriResult = ContentUris.withAppendedId(FeedContract.ChannelsContract.CONTENT_URI, id);
        assert uriResult != null;
        addPendingNotification(uriResult);
      } else {
        uriResult = ContentUris.withAppendedId(FeedContract.ChannelsContract.CONTENT_URI, chId);
      }

    } else {
      // Only the channels and entries list URIs accept inserts.
      throw new IllegalArgumentException("Unknown URI " + uri);
    }

    return uriResult;
  }

  /**
   * Returns a MIME type for each matched pattern; entrieslist/# is a directory of entries, while
   * channels/#/icon has no type and throws like an unknown URI.
   */
  @Override
  public String getType(Uri uri) {
    String type = null;

    switch (uriMatcher.match(uri)) {
      case CHANNELS:
        type = "vnd.android.cursor.dir/vnd.mivorio.rssfeed.channel";
        break;
      case CHANNELS_ID:
        type = "vnd.android.cursor.item/vnd.mivorio.rssfeed.channel";
        break;
      case ENTRIES:
        type = "vnd.android.cursor.dir/vnd.mivorio.rssfeed.entry";
        break;
      case ENTRIES_ID:
        type = "vnd.android.cursor.item/vnd.mivorio.rssfeed.entry";
        break;
      case ENTRIES_CHANNEL:
        type = "vnd.android.cursor.dir/vnd.mivorio.rssfeed.entry";
        break;
      default:
        throw new IllegalArgumentException("Unknown URI " + uri);
    }

    return type;
  }

  @Override
  public ParcelFileDescriptor openFile(Uri uri, String mode)
      throws FileNotFoundException {
    int um = uriMatcher.match(uri);

    if (um == CHANNELS_THUMB) {
      throw new IllegalArgumentException("openFile only supported for entry id");
    }

    // Only single-entry URIs open a file. openFileHelper takes the path from the row's _data
    // column, which is why insertInternal stores the thumbnail path there.
    if (um == ENTRIES_ID) {
      try {
        ParcelFileDescriptor parcel = openFileHelper(uri, mode);
        return parcel;
      } catch (FileNotFoundException e) {
        // The rethrown exception carries no message.
        throw new FileNotFoundException();
      }
    }

    throw new IllegalArgumentException("openFile only supported for entry id");
  }

  @Override
  public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
    SQLiteQueryBuilder qb = new SQLiteQueryBuilder();
    String groupBy = null;
    String defaultOrderBy = null;
    String m;
    HashMap<String, String> pm;
    String iderer = null;

    // Single-row URIs set no projection map, so any column may be requested, and they restrict
    // rows with an _id clause taken from path segment 1; entrieslist/# restricts by channel_id
    // instead.
    switch (uriMatcher.match(uri)) {
      case CHANNELS:
        m = "rssfeed_channel";
        pm = channelProjection;
        qb.setTables(m);
        qb.setProjectionMap(pm);
        break;

      case CHANNELS_ID:
        m = "rssfeed_channel";
        iderer = uri.getPathSegments().get(1);
        qb.setTables(m);
        pm = null;
        qb.appendWhere("_id" + "=" + iderer);
        break;

      case ENTRIES_CHANNEL:
        m = "rssfeed_entry";
        iderer = uri.getPathSegments().get(1);
        qb.setTables(m);
        qb.appendWhere("channel_id" + "=" + iderer);
        pm = entryProjection;
        qb.setProjectionMap(pm);
        defaultOrderBy = "pubdate DESC";
        break;

      case ENTRIES:
        m = "rssfeed_entry";
        pm = entryProjection;
        qb.setTables(m);
        qb.setProjectionMap(pm);
        defaultOrderBy = "pubdate DESC";
        break;

      case ENTRIES_ID:
        m = "rssfeed_entry";
        iderer = uri.getPathSegments().get(1);
        qb.setTables(m);
        pm = null;

        qb.appendWhere("_id" + "=" + iderer);
        break;

      default:
        throw new IllegalArgumentException("Unknown URI " + uri);
    }

    String orderBy;
    // A caller's sortOrder wins. Otherwise entry lists sort by newest pubdate first, and channel
    // and single-row queries use no order.
    if (TextUtils.isEmpty(sortOrder)) {
      orderBy = defaultOrderBy;
    } else {
      orderBy = sortOrder;
    }

    SQLiteDatabase db = dbHelper.getReadableDatabase();
    Cursor c = qb.query(db, projection, selection, selectionArgs, groupBy, null, orderBy);

    // Registers the cursor to watch the queried URI, so it can be told about later changes posted
    // for that URI.
    c.setNotificationUri(getContext().getContentResolver(), uri);
    return c;
  }
}
