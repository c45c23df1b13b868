/*
 * Exercises the podcast services' rules without any screen: AudioCacheMap dropping the entry used
 * longest ago, FileDownloader refusing an HTML page and stopping on a cancel, and the Podcast38824
 * playlist manager judging a saved playlist by its age. Every broadcast of interest lands in one
 * list through a LocalBroadcastManager receiver registered in setUp, and actions() reduces each to
 * the last segment of its action for ordered asserts. Services are built with Robolectric and
 * their onHandleIntent is called on the test thread, or on a worker thread when a download must be
 * cancelled while it runs, and idle() delivers the broadcasts they queued.
 */
package com.mivorio.dev128364.app129234;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Environment;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;

/** The rules the podcast jobs rest on: the cache index, the downloader, the playlist manager's age check. */
@RunWith(RobolectricTestRunner.class)
public class PodcastRulesTest {
    /**
     * EXTRA prefixes the download and cache extras, and PM and PM_EXTRA prefix the playlist
     * manager's actions, broadcasts and extras; PM carries a Podcast38824 segment that PM_EXTRA
     * lacks.
     */
    private static final String EXTRA = "com.mivorio.dev128364.app129234.extra.";
    private static final String PM = "com.mivorio.dev128364.app129234.Podcast38824.PlaylistManager.";
    private static final String PM_EXTRA = "com.mivorio.dev128364.app129234.PlaylistManager.extra.";

    private Application app;
    /**
     * Filled by the receiver as LocalBroadcastManager delivers on the main looper and read only
     * after idle(); each test instance starts with it empty.
     */
    private final List<Intent> broadcasts = new ArrayList<>();

    @Before
    public void setUp() throws Exception {
        // The server class is looked up by name and its static start() invoked by reflection; if
        // the class is absent, setUp fails with ClassNotFoundException.
        Class.forName("LocalServer").getMethod("start").invoke(null);
        app = RuntimeEnvironment.getApplication();
        AudioScreenTestBase.resetLocalBroadcasts();
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        IntentFilter filter = new IntentFilter();
        // FileDownloader.broadcast.ERROR and AudioCache.broadcast.ERROR both end in ERROR, so
        // actions() cannot tell them apart, and a test that needs to checks the full action.
        for (String action : new String[] {"DOWNLOADING", "PROGRESS", "DOWNLOADED", "ERROR", "CANCELLED"}) {
            filter.addAction("com.mivorio.dev128364.app129234.FileDownloader.broadcast." + action);
        }
        filter.addAction("com.mivorio.dev128364.app129234.AudioCache.broadcast.ERROR");
        for (String action : new String[] {"PLAYLIST_LOADED", "PLAYLIST_NOT_LOADED", "PLAYLIST_EXPANDED", "PLAYLIST_SAVED", "ERROR"}) {
            filter.addAction(PM + "broadcast." + action);
        }
        // A filter accepts an intent only if every category the intent carries is listed, and
        // intents with no category still match; adding DEFAULT lets broadcasts that carry it
        // through as well.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                broadcasts.add(intent);
            }
        }, filter);
    }

    /**
     * An intent with action "...FileDownloader.broadcast.PROGRESS" yields "PROGRESS". The list
     * keeps the order of delivery.
     */
    private List<String> actions() {
        List<String> names = new ArrayList<>();
        for (Intent intent : broadcasts) {
            names.add(intent.getAction().substring(intent.getAction().lastIndexOf('.') + 1));
        }
        return names;
    }

    /**
     * LocalBroadcastManager posts its deliveries to the main looper, so nothing reaches the
     * receiver until this runs the messages queued there.
     */
    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void cacheMapDropsTheEntryUsedLongestAgoWithItsFileAndReportsStatusChanges() throws Exception {
        final List<String> deleted = new ArrayList<>();
        final List<String> changes = new ArrayList<>();
        // The map is given a size of two, and the listener records the key of each dropped entry
        // with the flag it is called with.
        AudioCacheMap map = new AudioCacheMap(2, (key, file, success) -> deleted.add(key + " " + success));
        map.statusListener = (key, status) -> changes.add(key + " " + status);
        // The copy sits under the name the map itself derives for the URL, inside the map's
        // directory, so dropping the entry can find and delete it.
        File copy = new File(map.getDirectory(), map.createFilename("http://a/one.mp3"));
        copy.getParentFile().mkdirs();
        Files.write(copy.toPath(), new byte[] {1, 2, 3});
        // Neither setFilename nor setDownloaded reaches statusListener: the expected changes below
        // hold only the two calls that pass a CacheState.
        map.setFilename("http://a/one.mp3", copy.getName());
        map.setDownloaded("http://a/one.mp3", true);
        map.setStatus("http://a/two.mp3", CacheItem.CacheState.QUEUED);
        // getFilePath accepts either the URL or the bare file name and gives the same absolute
        // path for both.
        assertEquals(copy.getAbsolutePath(), map.getFilePath("http://a/one.mp3"));
        assertEquals(copy.getAbsolutePath(), map.getFilePath(copy.getName()));

        map.getStatus("http://a/two.mp3"); // one.mp3 is now the one used longest ago
        map.setProgress("http://a/three.mp3", 5000, CacheItem.CacheState.PAUSED);
        assertFalse(map.contains("http://a/one.mp3"));
        assertFalse(copy.exists());
        assertEquals(List.of("http://a/one.mp3 true"), deleted);
        assertTrue(map.contains("http://a/two.mp3"));
        // indexOf gives back the 5000 that was passed to setProgress.
        assertEquals(5000, map.indexOf("http://a/three.mp3"));
        assertEquals(List.of("http://a/two.mp3 QUEUED", "http://a/three.mp3 PAUSED"), changes);
    }

    /**
     * onHandleIntent is not public, so reflection opens it. Calling it here runs the download
     * synchronously on the calling thread instead of on a service worker, and any exception comes
     * back wrapped in InvocationTargetException.
     */
    private void download(FileDownloader downloader, Intent intent) throws Exception {
        Method handle = FileDownloader.class.getDeclaredMethod("onHandleIntent", Intent.class);
        handle.setAccessible(true);
        handle.invoke(downloader, intent);
    }

    @Test
    public void downloaderRefusesAnHtmlPageAndTheCacheTellsWhy() throws Exception {
        // startDownload only starts a FileDownloader service; the intent it started is taken from
        // the shadow application and handed to a downloader built from it.
        AudioCacheService cache = Robolectric.buildService(AudioCacheService.class).create().get();
        String page = "http://localhost:8765/podcast/gone.html";
        assertTrue(cache.startDownload(page, false));
        Intent request = shadowOf(app).getNextStartedService();
        download(Robolectric.buildService(FileDownloader.class, request).create().get(), request);
        // Three broadcasts are delivered here. DOWNLOADING comes first, then the downloader's
        // ERROR at index 1, then the cache's own ERROR at index 2, which repeats the message and
        // names the URL.
        idle();
        assertEquals(List.of("DOWNLOADING", "ERROR", "ERROR"), actions());
        assertEquals("Unacceptable content-type.", broadcasts.get(1).getStringExtra(EXTRA + "ERROR_MESSAGE"));
        Intent told = broadcasts.get(2);
        assertEquals("com.mivorio.dev128364.app129234.AudioCache.broadcast.ERROR", told.getAction());
        assertEquals("Unacceptable content-type.", told.getStringExtra(EXTRA + "ERROR_MESSAGE"));
        assertEquals(page, told.getStringExtra(EXTRA + "FILE"));
        assertEquals(CacheItem.CacheState.ERROR, cache.getStatus(page));
        assertFalse(new File(request.getStringExtra(EXTRA + "TO_PATH")).exists());
    }

    @Test
    public void aCancelStopsTheRunningDownloadAndIsNoDownloadItself() throws Exception {
        String slow = "http://localhost:8765/podcast/slow/episode.mp3";
        File target = new File(app.getCacheDir(), "slow.mp3");
        final Intent request = new Intent(app, FileDownloader.class).putExtra(EXTRA + "FROM_URI", slow)
                .putExtra(EXTRA + "TO_PATH", target.getAbsolutePath()).putExtra(EXTRA + "TIMESTAMP", 1L);
        final FileDownloader downloader = Robolectric.buildService(FileDownloader.class, request).create().get();
        // onHandleIntent blocks until the transfer ends, so it runs on its own thread while the
        // test thread delivers broadcasts and sends the cancel.
        Thread worker = new Thread(() -> {
            try {
                download(downloader, request);
            } catch (Exception e) {
                throw new RuntimeException(e);
            }
        });
        worker.start();
        // Polls for at most 200 rounds of 10 ms, about two seconds, idling each round so PROGRESS
        // broadcasts posted from the worker reach the list; the cancel then arrives with a
        // transfer under way.
        for (int i = 0; i < 200 && !actions().contains("PROGRESS"); i++) {
            Thread.sleep(10);
            idle();
        }
        Intent cancel = new Intent(FileDownloader.ACTION_CANCEL, null, app, FileDownloader.class)
                .putExtra(EXTRA + "FROM_URI", slow).putExtra(EXTRA + "TIMESTAMP", 2L);
        // The cancel goes through onStartCommand on the test thread while the worker is still
        // inside onHandleIntent; it carries a later timestamp and start id 2, and the worker is
        // then awaited.
        downloader.onStartCommand(cancel, 0, 2);
        worker.join();
        download(downloader, cancel); // where the service's queue hands the cancel on
        idle();
        assertTrue(actions().toString(), actions().contains("CANCELLED"));
        assertFalse(actions().toString(), actions().contains("ERROR"));
        assertFalse(actions().toString(), actions().contains("DOWNLOADED"));
        // 3425 bytes is the length PodcastScreensTest expects of a finished copy from the slow
        // path. A shorter file shows that the transfer stopped early, and so does no file at all,
        // since File.length gives 0 for a missing file.
        assertTrue(target.length() < 3425);
    }

    /**
     * Drives the playlist manager like a started service. The action becomes PM + "action." +
     * name, e.g. "...Podcast38824.PlaylistManager.action.LOAD". onHandleIntent runs synchronously,
     * the broadcasts are delivered, and the status readStatus reports is returned.
     */
    private PlaylistStatus run(String action, Intent extras) {
        Intent intent = new Intent(PM + "action." + action, null, app, Podcast38824_PlaylistManager.class).putExtras(extras);
        Podcast38824_PlaylistManager manager = Robolectric.buildService(Podcast38824_PlaylistManager.class, intent).create().get();
        manager.onHandleIntent(intent);
        idle();
        return Podcast38824_PlaylistManager.readStatus(app);
    }

    /**
     * Throws IndexOutOfBoundsException if nothing has been broadcast yet.
     */
    private String lastBroadcast() {
        return actions().get(actions().size() - 1);
    }

    @Test
    public void managerLoadsASavedPlaylistOnlyWhileItIsUnderADayOld() throws Exception {
        Intent file = new Intent().putExtra(PM_EXTRA + "FILENAME", "Podcast38824_playlist.json");
        // With no saved file yet, LOAD reports NOT_FOUND.
        assertEquals(PlaylistStatus.NOT_FOUND, run("LOAD", file));
        assertEquals("PLAYLIST_NOT_LOADED", lastBroadcast());

        // An Expander holding only a path becomes the current playlist. EXPAND then fills it from
        // the four resource arrays and, because SAVE_AFTER_EXPANDING is set, saves it under the
        // same FILENAME.
        Playlist.Expander template = new Playlist.Expander(app);
        template.path = "Podcast38824/podcast_playlist_23";
        Podcast38824_PlaylistManager.setCurrentPlaylist(template.build());
        Intent arrays = new Intent(file).putExtra(PM_EXTRA + "FILES_RES_ID", R.array.Podcast38824_track_files)
                .putExtra(PM_EXTRA + "TITLES_RES_ID", R.array.Podcast38824_track_titles)
                .putExtra(PM_EXTRA + "DESCRIPTIONS_RES_ID", R.array.Podcast38824_track_descriptions)
                .putExtra(PM_EXTRA + "TRACK_TYPES_RES_ID", R.array.Podcast38824_track_types)
                .putExtra(PM_EXTRA + "SAVE_AFTER_EXPANDING", true);
        assertEquals(PlaylistStatus.SAVED, run("EXPAND", arrays));

        // With the in-memory playlist cleared, the playlist read below can only be what LOAD found
        // in the saved file.
        Podcast38824_PlaylistManager.setCurrentPlaylist(null);
        assertEquals(PlaylistStatus.FRESH, run("LOAD", file));
        assertEquals("PLAYLIST_LOADED", lastBroadcast());
        AudioItem episode = Podcast38824_PlaylistManager.getCurrentPlaylist().getItem(0);
        assertEquals("Rain barrels", episode.title);
        // The field named year holds the feed's full date text, and duration counts seconds: 25 *
        // 60 + 40 = 1540 for 25:40.
        assertEquals("Wed, 12 Jun 2024 09:00:00 +0000", episode.year);
        assertEquals(25 * 60 + 40, episode.duration);
        assertEquals("http://localhost:8765/podcast/episode.mp3?bed=2", episode.url);

        // Saved two days ago: too old for the default day, so the screen expands the feed again.
        File saved = new File(app.getFilesDir(), "Podcast38824_playlist.json");
        JSONObject json = new JSONObject(new String(Files.readAllBytes(saved.toPath()), StandardCharsets.UTF_8));
        // The saved time is in milliseconds: 2 * 86400000 = 172800000 ms back dates the file by
        // two days.
        json.put("saved", System.currentTimeMillis() - 2 * 86400000L);
        try (FileOutputStream out = new FileOutputStream(saved)) {
            out.write(json.toString().getBytes(StandardCharsets.UTF_8));
        }
        assertEquals(PlaylistStatus.STALE, run("LOAD", file));
        assertEquals("PLAYLIST_NOT_LOADED", lastBroadcast());
    }
}
