/*
 * Runs the podcast screens from the home level with the base class's helpers and the real services
 * behind them. open starts a list screen, runStartedServices returns a list holding the actions of
 * the services the screens started, and row and contextMenu reach a list row. Tests cross into
 * episode screens through openEpisode and drive playback through buttons, the seek bar and menus.
 * They check both the texts shown and the state of AudioService (audio) and the audio cache
 * (cache). Within a test each step leaves state the next relies on, such as a saved playlist or a
 * downloaded copy, so the order of steps matters.
 */
package com.mivorio.dev128364.app129234;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;

import com.android.internal.view.menu.ContextMenuBuilder;

import java.io.File;
import java.lang.reflect.Method;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

/** The podcast screens' jobs, each from the home screen, with the real managers, AudioService and audio cache. */
@RunWith(RobolectricTestRunner.class)
public class PodcastScreensTest extends AudioScreenTestBase {
    /**
     * A format for a playlist manager's action prefix: String.format(PM, "Podcast14956") +
     * "EXPAND" gives "com.mivorio.dev128364.app129234.Podcast14956.PlaylistManager.action.EXPAND".
     */
    static final String PM = "com.mivorio.dev128364.app129234.%s.PlaylistManager.action.";
    static final String WALK_1 = "http://localhost:8765/podcast/episode.mp3?walk=1";
    static final String WALK_2 = "http://localhost:8765/podcast/episode.mp3?walk=2";


    /**
     * Casts the view with the given id in a list row to TextView, so an id of another view type
     * fails with ClassCastException.
     */
    private static String rowText(Activity screen, int position, int id) {
        return ((TextView) row(screen, position).findViewById(id)).getText().toString();
    }

    private static String text(Activity screen, int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    @Test
    public void screensShowTheirEpisodesFromTheFeedThenFromTheSavedPlaylist() throws Exception {
        Podcast14956 walks = open(Podcast14956.class);
        List<String> actions = runStartedServices();
        // On the first start there is no saved playlist, so the screen expands the feed and the
        // manager then reports SAVED.
        assertTrue(actions.contains(String.format(PM, "Podcast14956") + "EXPAND"));
        assertEquals("Lost in town", rowText(walks, 0, R.id.track_row_title));
        assertEquals("The river path", rowText(walks, 2, R.id.track_row_title));
        // Durations show minutes and seconds, and "62:10" below shows that minutes past an hour
        // are not carried into hours.
        assertEquals("12:30", rowText(walks, 2, R.id.track_row_duration));
        assertEquals(PlaylistStatus.SAVED, Podcast14956_PlaylistManager.readStatus(walks));

        // The next start takes the saved playlist, which is under a day old, without expanding.
        Podcast14956 again = open(Podcast14956.class);
        actions = runStartedServices();
        assertTrue(actions.contains(String.format(PM, "Podcast14956") + "LOAD"));
        assertFalse(actions.contains(String.format(PM, "Podcast14956") + "EXPAND"));
        assertEquals("Up the hill", rowText(again, 1, R.id.track_row_title));

        Podcast14957 kitchen = open(Podcast14957.class);
        runStartedServices();
        assertEquals("Soup for two", rowText(kitchen, 0, R.id.track_row_title));
        assertEquals("62:10", rowText(kitchen, 0, R.id.track_row_duration));
        // An episode that the feed gives no description says so, also from the saved playlist.
        kitchen = open(Podcast14957.class);
        runStartedServices();
        Podcast14957_Episode tea = openEpisode(kitchen, 2, Podcast14957_Episode.class);
        runStartedServices();
        assertEquals(tea.getString(R.string.no_description), text(tea, R.id.description_text));
        // The two other podcast screens show their own feeds' titles the same way.
        Podcast38824 garden = open(Podcast38824.class);
        runStartedServices();
        assertEquals("Sowing beans", rowText(garden, 1, R.id.track_row_title));
        Podcast7934 night = open(Podcast7934.class);
        runStartedServices();
        assertEquals("The last train", rowText(night, 0, R.id.track_row_title));
        assertEquals("15:00", rowText(night, 0, R.id.track_row_duration));
    }

    /** Taps the row and opens the episode screen it starts. */
    private <T extends Activity> T openEpisode(Activity list, int position, Class<T> episode) {
        row(list, position).performClick();
        // The click only records an intent. The shadow hands it back, and the screen is built from
        // it, set up and made visible, so its views and menus are live.
        Intent intent = shadowOf(list).getNextStartedActivity();
        assertEquals(episode.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(episode, intent).setup().visible().get();
    }

    @Test
    public void episodeScreenShowsTheEpisodeAndItsControlsDriveAudioService() throws Exception {
        Podcast14956 walks = open(Podcast14956.class);
        runStartedServices();
        Podcast14956_Episode episode = openEpisode(walks, 2, Podcast14956_Episode.class);
        runStartedServices();
        assertEquals("The river path", text(episode, R.id.title_text));
        // Row position 2 is shown counted from one, out of the playlist's three episodes.
        assertEquals("3 of 3", text(episode, R.id.track_text));
        assertTrue(text(episode, R.id.date_text), text(episode, R.id.date_text).contains("2024"));
        assertEquals("Along the river at dawn.", text(episode, R.id.description_text));
        assertEquals("12:30", text(episode, R.id.time_total));

        episode.findViewById(R.id.play).performClick();
        runStartedServices();
        assertTrue(audio.get().isPlaying());
        assertTrue(audio.get().isStreaming());
        assertEquals(WALK_1, audio.get().getCurrentItem().url);
        assertEquals(View.VISIBLE, episode.findViewById(R.id.pause).getVisibility());
        assertEquals("Playing", text(episode, R.id.status_text));

        episode.findViewById(R.id.pause).performClick();
        runStartedServices();
        assertTrue(audio.get().isPaused());
        assertEquals("Paused", text(episode, R.id.status_text));

        SeekBar seekBar = episode.findViewById(R.id.seekbar);
        // The listener is called as a drag by the user would call it, with fromUser true. 90000 ms
        // is 90 s, shown as "1:30".
        shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, 90000, true);
        idle();
        assertEquals(90000, audio.get().getPosition());
        assertEquals("1:30", text(episode, R.id.time_current));
        // Rewind from the options menu returns the position to 0 and the shown time to "0:00".
        shadowOf(episode).clickMenuItem(R.id.rewind);
        idle();
        assertEquals(0, audio.get().getPosition());
        assertEquals("0:00", text(episode, R.id.time_current));
        shadowOf(episode).clickMenuItem(R.id.stop);
        runStartedServices();
        assertTrue(audio.get().isStopped());
        assertEquals(View.VISIBLE, episode.findViewById(R.id.play).getVisibility());

        // The list's context menu plays, pauses and stops an episode too.
        Podcast38824 garden = open(Podcast38824.class);
        runStartedServices();
        // The asserts after each contextMenu call show its effect: playing, then paused, then
        // another row playing, then stopped.
        contextMenu(garden, 1, 14);
        runStartedServices();
        assertTrue(audio.get().isPlaying());
        assertEquals("http://localhost:8765/podcast/episode.mp3?bed=1", audio.get().getCurrentItem().url);
        // The other list's track change leaves the episode screen on its own episode.
        assertEquals("The river path", text(episode, R.id.title_text));
        contextMenu(garden, 1, 16);
        runStartedServices();
        assertTrue(audio.get().isPaused());
        // Stream on another row plays that row, not the paused one.
        contextMenu(garden, 0, 14);
        runStartedServices();
        assertTrue(audio.get().isPlaying());
        // The new row's URL, BED_2, replaces the paused BED_1 rather than resuming it.
        assertEquals(BED_2, audio.get().getCurrentItem().url);
        contextMenu(garden, 0, 17);
        runStartedServices();
        assertTrue(audio.get().isStopped());
    }

    static final String BED_1 = "http://localhost:8765/podcast/episode.mp3?bed=1";
    static final String BED_2 = "http://localhost:8765/podcast/episode.mp3?bed=2";

    @Test
    public void downloadShowsOnTheEpisodeThenSurvivesARestartAndDeleteRemovesIt() throws Exception {
        Podcast38824 garden = open(Podcast38824.class);
        runStartedServices();
        contextMenu(garden, 1, 12);
        runStartedServices();
        // The copy is ready by the time runStartedServices returns, so the download finished
        // within it. Its 3425 bytes then back the Downloaded status on both the row and the
        // episode screen.
        assertTrue(cache.get().isFileReady(BED_1));
        File copy = new File(cache.get().getFilePath(BED_1));
        assertTrue(copy.exists());
        assertEquals(3425, copy.length());
        assertEquals("Downloaded", rowText(garden, 1, R.id.track_row_status));
        Podcast38824_Episode episode = openEpisode(garden, 1, Podcast38824_Episode.class);
        runStartedServices();
        assertEquals("Downloaded", text(episode, R.id.status_text));
        episode.findViewById(R.id.play).performClick();
        runStartedServices();
        assertTrue(audio.get().isPlayingFromCache());

        // With the play mode CACHE, Play on an episode not yet downloaded downloads it, then plays the copy.
        android.support.v7.preference.PreferenceManager.getDefaultSharedPreferences(app).edit().putString("DEFAULT_PLAY_MODE", "CACHE").commit();
        Podcast38824_Episode other = openEpisode(garden, 0, Podcast38824_Episode.class);
        runStartedServices();
        other.findViewById(R.id.play).performClick();
        runStartedServices();
        assertTrue(cache.get().isFileReady(BED_2));
        assertTrue(audio.get().isPlayingFromCache());
        assertEquals(BED_2, audio.get().getCurrentItem().url);

        // The episode screen's options menu offers Delete for the downloaded file.
        shadowOf(other).clickMenuItem(R.id.stop);
        runStartedServices();
        // The Delete item is taken from the toolbar's menu and is visible now that BED_2 has a
        // copy.
        MenuItem delete = ((Toolbar) other.findViewById(R.id.toolbar)).getMenu().findItem(R.id.delete);
        assertTrue(delete.isVisible());
        File otherCopy = new File(cache.get().getFilePath(BED_2));
        other.onOptionsItemSelected(delete);
        // The file may still exist when onOptionsItemSelected returns, so the test polls up to 100
        // times 20 ms, about two seconds, then idles to deliver what followed.
        for (int i = 0; i < 100 && otherCopy.exists(); i++) {
            Thread.sleep(20);
        }
        idle();
        assertFalse(otherCopy.exists());

        // A restart: the index comes back from audio_cache.dat through AudioCacheLoader.
        bindAudioServices();
        garden = open(Podcast38824.class);
        runStartedServices();
        assertTrue(cache.get().isFileReady(BED_1));

        // Deleting through the row's menu after the restart waits the same way; the toast confirms
        // it and the cache no longer reports BED_1 ready.
        contextMenu(garden, 1, 19);
        for (int i = 0; i < 100 && copy.exists(); i++) {
            Thread.sleep(20);
        }
        idle();
        assertFalse(copy.exists());
        assertFalse(cache.get().isFileReady(BED_1));
        assertEquals("The downloaded file was deleted", ShadowToast.getTextOfLatestToast());
    }

    static final String DISH_1 = "http://localhost:8765/podcast/episode.mp3?dish=1";
    static final String DISH_2 = "http://localhost:8765/podcast/slow/episode.mp3?dish=2";

    /** Chooses the entry of the episode screen's context menu (on its play button). */
    private static void episodeMenu(Activity episode, int id) {
        // ContextMenuBuilder is the platform's internal menu class. createContextMenu on the play
        // button fills it through the button's context-menu listener, and the chosen item goes to
        // the activity's onContextItemSelected as a tap would.
        ContextMenuBuilder menu = new ContextMenuBuilder(episode);
        episode.findViewById(R.id.play).createContextMenu(menu);
        assertNotNull("no context-menu entry " + id, menu.findItem(id));
        episode.onContextItemSelected(menu.findItem(id));
    }

    @Test
    public void downloadAndPlayPlaysTheCopyAndCancelStopsARunningDownload() throws Exception {
        Podcast14957 kitchen = open(Podcast14957.class);
        runStartedServices();
        // Playback from the cache right after runStartedServices shows that this entry both
        // downloaded DISH_1 and played the copy.
        contextMenu(kitchen, 1, 11);
        runStartedServices();
        assertTrue(audio.get().isPlayingFromCache());
        assertEquals(DISH_1, audio.get().getCurrentItem().url);

        Podcast14957_Episode episode = openEpisode(kitchen, 0, Podcast14957_Episode.class);
        runStartedServices();
        episodeMenu(episode, 12);
        idle();
        // This download is not left to runStartedServices. Its intent is taken and handed to a
        // downloader on a worker thread, so it can be cancelled while it runs.
        final Intent download = shadowOf(app).getNextStartedService();
        assertEquals(FileDownloader.class.getName(), download.getComponent().getClassName());
        final FileDownloader downloader = Robolectric.buildService(FileDownloader.class, download).create().get();
        final Method handle = FileDownloader.class.getDeclaredMethod("onHandleIntent", Intent.class);
        handle.setAccessible(true);
        Thread worker = new Thread(() -> {
            try {
                handle.invoke(downloader, download);
            } catch (Exception e) {
                throw new RuntimeException(e);
            }
        });
        worker.start();
        // Waits up to 200 rounds of 10 ms for the cache to report DOWNLOADING, then waits 200 ms
        // more and idles once more so the screen's status text has caught up.
        for (int i = 0; i < 200 && cache.get().getStatus(DISH_2) != CacheItem.CacheState.DOWNLOADING; i++) {
            Thread.sleep(10);
            idle();
        }
        Thread.sleep(200);
        idle();
        assertTrue(text(episode, R.id.status_text), text(episode, R.id.status_text).startsWith("Downloading"));

        episodeMenu(episode, 13);
        idle();
        // The cancel entry only starts a service. Its intent is delivered to the running
        // downloader's onStartCommand with start id 2 while the worker is still in onHandleIntent,
        // after which the worker ends.
        downloader.onStartCommand(shadowOf(app).getNextStartedService(), 0, 2);
        worker.join();
        // A short sleep, then idle, lets the broadcasts posted as the worker finished reach the
        // cache and the screen.
        Thread.sleep(100);
        idle();
        assertEquals(CacheItem.CacheState.CANCELLED, cache.get().getStatus(DISH_2));
        assertFalse(cache.get().isFileReady(DISH_2));
        assertEquals("Download cancelled", text(episode, R.id.status_text));

        // The cancelled download left no partial file, so the next one fetches the whole file.
        // The position of the other episode, playing meanwhile, is not stored for this one.
        Podcast14957_Episode playing = openEpisode(kitchen, 1, Podcast14957_Episode.class);
        runStartedServices();
        SeekBar seekBar = playing.findViewById(R.id.seekbar);
        // Row 1's screen is seeked to 90000 ms before row 0 downloads again, and the reopened row
        // 0 must still show "0:00".
        shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, 90000, true);
        idle();
        episodeMenu(episode, 12);
        runStartedServices();
        assertTrue(cache.get().isFileReady(DISH_2));
        assertEquals(3425, new File(cache.get().getFilePath(DISH_2)).length());
        assertEquals("0:00", text(openEpisode(kitchen, 0, Podcast14957_Episode.class), R.id.time_current));
    }

    static final String STORY_1 = "http://localhost:8765/podcast/episode.mp3?story=1";

    @Test
    public void shareRepeatGoToCurrentTrackAndRefresh() throws Exception {
        Podcast7934 night = open(Podcast7934.class);
        runStartedServices();
        // Starting row 1 gives the options menu's Share and Go to current track a current track to
        // act on.
        contextMenu(night, 1, 14);
        runStartedServices();
        assertTrue(audio.get().isPlaying());

        shadowOf(night).clickMenuItem(R.id.share);
        Intent share = shadowOf(night).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertEquals("Listening to The lighthouse " + STORY_1, share.getStringExtra(Intent.EXTRA_TEXT));
        // From a row's menu, Share also puts the episode's date in parentheses; the regex only
        // requires 2024 inside them.
        contextMenu(night, 0, 4);
        share = shadowOf(night).getNextStartedActivity();
        assertTrue(share.getStringExtra(Intent.EXTRA_TEXT), share.getStringExtra(Intent.EXTRA_TEXT)
                .matches("Listening to The last train \\(.*2024\\) http://localhost:8765/podcast/episode.mp3\\?story=2"));

        shadowOf(night).clickMenuItem(R.id.repeat_mode_all);
        // repeatMode is read from AudioService's playlist, which shows that the menu choice
        // reaches the service.
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, audio.get().getPlaylist().repeatMode);

        shadowOf(night).clickMenuItem(R.id.goto_current_track);
        Intent episode = shadowOf(night).getNextStartedActivity();
        assertEquals(Podcast7934_Episode.class.getName(), episode.getComponent().getClassName());
        // TRACK_INDEX 1 is the row started above; -1 is the default, used only when the extra is
        // missing.
        assertEquals(1, episode.getIntExtra("TRACK_INDEX", -1));

        shadowOf(night).clickMenuItem(R.id.refresh);
        // Refresh expands the feed again and saves it, and playback carries on through it.
        assertTrue(runStartedServices().contains(String.format(PM, "Podcast7934") + "EXPAND"));
        assertEquals(PlaylistStatus.SAVED, Podcast7934_PlaylistManager.readStatus(night));
        assertEquals("The lighthouse", rowText(night, 1, R.id.track_row_title));
        assertTrue(audio.get().isPlaying());
    }

    @Test
    public void anEpisodePlayedAgainResumesWhereItWasLeft() throws Exception {
        Podcast7934 night = open(Podcast7934.class);
        runStartedServices();
        Podcast7934_Episode episode = openEpisode(night, 1, Podcast7934_Episode.class);
        runStartedServices();
        episode.findViewById(R.id.play).performClick();
        runStartedServices();
        SeekBar seekBar = episode.findViewById(R.id.seekbar);
        // 120000 ms is 2:00. After pause and stop that position is kept for this episode, shown on
        // the reopened screen and resumed by Play; ">=" allows for play time that has passed
        // since.
        shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, 120000, true);
        idle();
        episode.findViewById(R.id.pause).performClick();
        runStartedServices();
        shadowOf(episode).clickMenuItem(R.id.stop);
        runStartedServices();
        assertTrue(audio.get().isStopped());

        Podcast7934_Episode again = openEpisode(night, 1, Podcast7934_Episode.class);
        runStartedServices();
        assertEquals("2:00", text(again, R.id.time_current));
        again.findViewById(R.id.play).performClick();
        runStartedServices();
        assertTrue(audio.get().isPlaying());
        assertTrue(String.valueOf(audio.get().getPosition()), audio.get().getPosition() >= 120000);

        // The list's context menu resumes there too.
        shadowOf(again).clickMenuItem(R.id.stop);
        runStartedServices();
        contextMenu(night, 1, 14);
        runStartedServices();
        assertTrue(String.valueOf(audio.get().getPosition()), audio.get().getPosition() >= 120000);
    }
}
