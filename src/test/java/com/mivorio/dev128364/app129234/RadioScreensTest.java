package com.mivorio.dev128364.app129234;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.media.MediaMetadataRetriever;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import java.time.Duration;
import java.util.HashMap;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

/** The radio screens' jobs, each from the home screen, with the real managers and AudioService. */
@RunWith(RobolectricTestRunner.class)
public class RadioScreensTest extends AudioScreenTestBase {
    static final String LIVE = "http://localhost:8765/radio/sample.mp3?station=city";
    static final String TALK = "http://localhost:8765/radio/down/stream.mp3";
    static final String FILE = "http://localhost:8765/radio/sample.mp3";

    private static String rowTitle(Activity screen, int position) {
        return ((TextView) row(screen, position).findViewById(R.id.track_row_title)).getText().toString();
    }

    private static String text(Activity screen, int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    private Radio263005 openCityRadio() throws Exception {
        Radio263005 city = open(Radio263005.class);
        runStartedServices();
        return city;
    }

    @Test
    public void screensShowTheirStationsDirectlyOrThroughTheirManager() throws Exception {
        Radio263005 city = open(Radio263005.class);
        List<String> actions = runStartedServices();
        assertTrue(actions.contains("com.mivorio.dev128364.app129234.Radio263005.PlaylistManager.action.EXPAND"));
        assertEquals("City Live", rowTitle(city, 0));
        assertEquals("City Talk", rowTitle(city, 1));
        assertEquals("Station jingle", rowTitle(city, 2));
        assertEquals(PlaylistStatus.SAVED, Radio263005_PlaylistManager.readStatus(city));

        // The next start takes the saved playlist, which is under a day old, without expanding.
        Radio263005 again = open(Radio263005.class);
        actions = runStartedServices();
        assertFalse(actions.contains("com.mivorio.dev128364.app129234.Radio263005.PlaylistManager.action.EXPAND"));
        assertEquals("City Talk", rowTitle(again, 1));

        Radio263006 jazz = open(Radio263006.class); // built from its arrays, no manager runs
        idle();
        assertEquals("Late Jazz", rowTitle(jazz, 1));

        Radio263007 news = open(Radio263007.class);
        runStartedServices();
        assertEquals("News Night", rowTitle(news, 1));
    }

    @Test
    public void stationTapAndControlsDriveAudioService() throws Exception {
        Radio263005 city = openCityRadio();
        row(city, 0).performClick();
        runStartedServices();
        assertTrue(audio.get().isPlaying());
        assertEquals("City Live", text(city, R.id.track_title));
        assertEquals(View.VISIBLE, city.findViewById(R.id.pause).getVisibility());
        assertEquals(View.GONE, city.findViewById(R.id.play).getVisibility());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2100));
        assertEquals("0:02", text(city, R.id.time_current));

        city.findViewById(R.id.pause).performClick();
        runStartedServices();
        assertTrue(audio.get().isPaused());
        assertEquals(View.VISIBLE, city.findViewById(R.id.play).getVisibility());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600));
        assertEquals(View.INVISIBLE, city.findViewById(R.id.time_current).getVisibility());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        assertEquals(View.VISIBLE, city.findViewById(R.id.time_current).getVisibility());

        city.findViewById(R.id.next).performClick();
        runStartedServices();
        assertEquals(TALK, audio.get().getCurrentItem().url);
        assertEquals("City Talk", text(city, R.id.track_title));
        city.findViewById(R.id.prev).performClick();
        runStartedServices();
        assertEquals(LIVE, audio.get().getCurrentItem().url);

        city.findViewById(R.id.stop).performClick();
        runStartedServices();
        assertTrue(audio.get().isStopped());
        assertEquals("", text(city, R.id.track_title));
        assertEquals(View.VISIBLE, city.findViewById(R.id.play).getVisibility());

        city.findViewById(R.id.play).performClick();
        runStartedServices();
        assertTrue(audio.get().isPlaying());
        assertEquals(LIVE, audio.get().getCurrentItem().url);
    }

    @Test
    public void repeatAndShuffleCycleFromIndicatorsAndMenu() throws Exception {
        Radio263006 jazz = open(Radio263006.class);
        row(jazz, 0).performClick();
        runStartedServices();
        Playlist list = audio.get().getPlaylist();
        android.content.SharedPreferences prefs = app.getSharedPreferences("com.mivorio.dev128364.app129234.AudioActivity", Context.MODE_PRIVATE);

        jazz.findViewById(R.id.indicator_repeat).performClick();
        assertEquals(Playlist.RepeatMode.ONE_TRACK, list.repeatMode);
        assertEquals("Repeating the current song", ShadowToast.getTextOfLatestToast());
        jazz.findViewById(R.id.indicator_repeat).performClick();
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, list.repeatMode);
        jazz.findViewById(R.id.indicator_repeat).performClick();
        assertEquals(Playlist.RepeatMode.OFF, list.repeatMode);
        assertEquals("OFF", prefs.getString("REPEAT_MODE", null));

        jazz.findViewById(R.id.indicator_shuffle).performClick();
        assertEquals(Playlist.ShuffleMode.SHUFFLE, audio.get().getShuffleMode());
        jazz.findViewById(R.id.indicator_shuffle).performClick();
        assertEquals(Playlist.ShuffleMode.SEQUENTIAL, audio.get().getShuffleMode());
        assertEquals("Shuffle is off", ShadowToast.getTextOfLatestToast());

        shadowOf(jazz).clickMenuItem(R.id.repeat_mode_all);
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, list.repeatMode);
        shadowOf(jazz).clickMenuItem(R.id.shuffle_mode_on);
        assertEquals(Playlist.ShuffleMode.SHUFFLE, list.shuffleMode);
        assertEquals("SHUFFLE", prefs.getString("PLAYLIST_MODE", null));
    }

    /** Long-presses the row for its track info and returns the info dialog. */
    private static Dialog trackInfo(Activity screen, int position) throws InterruptedException {
        // Android prepares a managed dialog on every show; Robolectric only when it creates one.
        screen.removeDialog(2);
        contextMenu(screen, position, 6);
        return awaitInfoDialog();
    }

    private static String text(Dialog dialog, int id) {
        TextView view = dialog.findViewById(id);
        return view.getVisibility() == View.VISIBLE ? view.getText().toString() : null;
    }

    @Test
    public void trackInfoShowsStationStatsAndFileTags() throws Exception {
        DataSource file = DataSource.toDataSource(FILE, new HashMap<String, String>());
        ShadowMediaMetadataRetriever.addMetadata(file, MediaMetadataRetriever.METADATA_KEY_TITLE, "Station Jingle");
        ShadowMediaMetadataRetriever.addMetadata(file, MediaMetadataRetriever.METADATA_KEY_ARTIST, "City Radio");
        ShadowMediaMetadataRetriever.addMetadata(file, MediaMetadataRetriever.METADATA_KEY_ALBUM, "Jingles");
        ShadowMediaMetadataRetriever.addMetadata(file, MediaMetadataRetriever.METADATA_KEY_YEAR, "2024");

        Radio263005 city = openCityRadio();
        Dialog info = trackInfo(city, 0);
        assertEquals("City Live\n\nBlue Notes - Evening Set", text(info, R.id.title_text));
        assertEquals("Station is online\n12 listeners (9 unique)\nPeak: 40 listeners\nRoom for 100 listeners\n128 kbps",
                text(info, R.id.shoutcast_text));
        // A file: the helper keeps the row's title and description and adds the file's tags.
        info = trackInfo(city, 2);
        assertEquals("Station jingle", text(info, R.id.title_text));
        assertEquals("City Radio", text(info, R.id.artist_text));
        assertEquals("2024", text(info, R.id.year_text));
        assertEquals("The jingle as a file", text(info, R.id.description_text));
        assertNull(text(info, R.id.shoutcast_text));

        Radio263006 jazz = open(Radio263006.class);
        idle();
        assertEquals("Jingles", text(trackInfo(jazz, 2), R.id.album_text));

        Radio263007 news = open(Radio263007.class);
        runStartedServices();
        assertTrue(text(trackInfo(news, 0), R.id.shoutcast_text).startsWith("Station is online"));
        assertEquals("City Radio", text(trackInfo(news, 2), R.id.artist_text));
    }

    @Test
    public void trackInfoRemembersBadStatusPagesAndFallsBackOnErrors() throws Exception {
        Radio263005 city = openCityRadio();
        Dialog info = trackInfo(city, 1);
        assertEquals("City Talk", text(info, R.id.title_text));
        assertNull(text(info, R.id.shoutcast_text));
        assertEquals(TALK, city.lastBadTrackInfoHtml);
        assertEquals("Radio/Show Track Info/Invalid 7.html", Analytics.lastEvent);

        Radio263006 jazz = open(Radio263006.class);
        idle();
        trackInfo(jazz, 1);
        assertEquals(TALK, jazz.lastBadHtml);
        // A bundled file that can't be opened shows its title and description only.
        jazz.removeDialog(2);
        jazz.gettingTrackItem = new AudioItem("Theme", "Our theme tune", "missing/theme.mp3", AudioItem.Type.ASSET);
        jazz.showDialog(3);
        info = awaitInfoDialog();
        assertEquals("Theme", text(info, R.id.title_text));
        assertEquals("Our theme tune", text(info, R.id.description_text));
        assertEquals("Radio/Show Track Info/Error (AssetFileDescriptor)", Analytics.lastEvent);
        // No item to look up: the progress dialog closes with a toast.
        info.dismiss();
        jazz.showDialog(3);
        idle();
        assertNull(shadowOf(jazz).getDialogById(3));
        assertEquals("Unable to get the track info", ShadowToast.getTextOfLatestToast());

        Radio263007 news = open(Radio263007.class);
        runStartedServices();
        trackInfo(news, 1);
        assertEquals(TALK + "?station=news", news.lastBadHtml);
    }

    @Test
    public void shareRefreshAndGoToCurrentTrack() throws Exception {
        Radio263005 city = openCityRadio();
        row(city, 0).performClick();
        runStartedServices();
        shadowOf(city).clickMenuItem(R.id.share);
        Intent share = shadowOf(city).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertEquals("Listening to City Live " + LIVE, share.getStringExtra(Intent.EXTRA_TEXT));

        shadowOf(city).clickMenuItem(R.id.refresh);
        assertTrue(runStartedServices().contains("com.mivorio.dev128364.app129234.Radio263005.PlaylistManager.action.EXPAND"));
        assertEquals(PlaylistStatus.SAVED, Radio263005_PlaylistManager.readStatus(city));
        assertEquals("City Live", rowTitle(city, 0));

        shadowOf(city).clickMenuItem(R.id.goto_current_track);
        assertEquals("No current track", ShadowToast.getTextOfLatestToast());
    }
}
