package com.mivorio.dev128364.app129234;

import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.IOException;

/**
 * Plays the items of a playlist with a MediaPlayer. Screens bind it to hand over their playlist and
 * read its state, and start it with its actions (play, pause, stop, previous, next); it tells what
 * happens through local broadcasts (STATE_CHANGED, NOW_PLAYING_TEXT_CHANGED, POSITION_CHANGED,
 * TRACK_CHANGED, ERROR).
 */
public class AudioService extends Service implements MediaPlayer.OnPreparedListener,
		MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener, MediaPlayer.OnSeekCompleteListener {

	/**
	 * These names are sent as the STATE extra of STATE_CHANGED.
	 */
	public enum PlayerState { Preparing, Playing, Paused, Stopped }

	static final String ACTION_PREFIX = "com.mivorio.dev128364.app129234.audio.action.";
	static final String ACTION_START = ACTION_PREFIX + "START";
	static final String ACTION_PLAY = ACTION_PREFIX + "PLAY";
	static final String ACTION_PAUSE = ACTION_PREFIX + "PAUSE";
	static final String ACTION_STOP = ACTION_PREFIX + "STOP";
	static final String ACTION_NEXT = ACTION_PREFIX + "NEXT";
	static final String ACTION_PREVIOUS = ACTION_PREFIX + "PREVIOUS";

	static final String EXTRA_PREFIX = "com.mivorio.dev128364.app129234.extra.";
	static final String BROADCAST_PREFIX = "com.mivorio.dev128364.app129234.broadcast.";

	/** The running instance, for the playlist managers' static calls. */
	private static AudioService instance;

	/** What kind of screen plays through the service (e.g. 2 podcast, 3 radio). */
	public int playerType;
	/** The playlist index of the item in the player (preparing, playing or paused), -1 for none. */
	public int trackIndex = -1;

	/** The audio cache's shared index file, which the audio screens make current. */
	private static final String CACHE_FILE = "audio_cache.dat";

	private MediaPlayer player;
	private Playlist playlist;
	private PlayerState state = PlayerState.Stopped;
	private AudioItem currentItem;
	private String nowPlayingText = "";
	private boolean autoPlay;
	private boolean playingFromCache;
	/** Where a PLAY asked (SEEK_TO) to start the item once it is prepared, in ms. */
	private int startPosition;

	/** A PLAY that waits for its playlist to be loaded by a playlist manager. */
	private String pendingPlaylistId;
	private int pendingTrackIndex = -1;

	private LocalBroadcastManager broadcastManager;
	/**
	 * Posts to the main looper, so handOver changes state on the same thread as onStartCommand and
	 * the player callbacks.
	 */
	private final Handler handler = new Handler(Looper.getMainLooper());

	@Override
	public void onCreate() {
		super.onCreate();
		broadcastManager = LocalBroadcastManager.getInstance(this);
		instance = this;
	}

	@Override
	public void onDestroy() {
		releasePlayer();
		// A newer instance may already have replaced this one.
		if (instance == this) {
			instance = null;
		}
		super.onDestroy();
	}

	@Override
	public IBinder onBind(Intent intent) {
		return new LocalBinder<AudioService>(this);
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// Guards against a null intent. With START_NOT_STICKY the service is not restarted after
		// being killed.
		String action = intent != null ? intent.getAction() : null;
		// PLAYER_TYPE is only changed when the extra is present.
		if (intent != null && intent.hasExtra(EXTRA_PREFIX + "PLAYER_TYPE")) {
			playerType = intent.getIntExtra(EXTRA_PREFIX + "PLAYER_TYPE", playerType);
		}
		if (ACTION_PLAY.equals(action)) {
			onPlay(intent);
		} else if (ACTION_PAUSE.equals(action)) {
			pause();
		} else if (ACTION_STOP.equals(action)) {
			stop();
		} else if (ACTION_NEXT.equals(action)) {
			if (playlist != null && playlist.moveToNext(Playlist.AdvanceReason.MANUAL)) {
				play(playlist.getCurrentIndex());
			}
		} else if (ACTION_PREVIOUS.equals(action)) {
			if (playlist != null && playlist.moveToPrevious()) {
				play(playlist.getCurrentIndex());
			}
		}
		return START_NOT_STICKY;
	}

	private void onPlay(Intent intent) {
		// -1 means "the playlist's current item".
		int index = intent.getIntExtra(EXTRA_PREFIX + "TRACK_INDEX", -1);
		startPosition = intent.getIntExtra(EXTRA_PREFIX + "SEEK_TO", 0);
		String playlistId = intent.getStringExtra(EXTRA_PREFIX + "PLAYLIST_ID");
		PendingIntent loadIntent = intent.getParcelableExtra(EXTRA_PREFIX + "PLAYLIST_LOAD_INTENT");

		// A PLAY for a list the service doesn't hold has the list loaded first; the manager's
		// onPlaylistLoaded then plays the track.
		if (playlistId != null && loadIntent != null && (playlist == null || !playlistId.equals(playlist.id))) {
			// Only the latest waiting PLAY is kept. startPosition stays set for when it finally
			// plays.
			pendingPlaylistId = playlistId;
			pendingTrackIndex = index;
			try {
				// If sending fails, ERROR is broadcast but the pending PLAY stays set.
				loadIntent.send();
			} catch (PendingIntent.CanceledException e) {
				broadcastError(e.toString());
			}
			return;
		}

		// Resumes without reloading only when paused with a playlist and no other track asked for.
		if (state == PlayerState.Paused && playlist != null && (index < 0 || index == trackIndex)) {
			player.start();
			setState(PlayerState.Playing);
		} else {
			// Without an index the current one is used, or 0 when it is -1. Without a playlist,
			// play reports no_track.
			play(index >= 0 || playlist == null ? index : Math.max(playlist.getCurrentIndex(), 0));
		}
	}

	/** Starts the playlist's item at index; the player starts once it is prepared. */
	private void play(int index) {
		AudioItem item = playlist != null ? playlist.getItem(index) : null;
		if (item == null) {
			broadcastError(getString(R.string.no_track));
			return;
		}
		// Both indexes are set before loading. On a failure trackIndex goes back to -1, but the
		// playlist keeps its new index.
		playlist.setCurrentIndex(index);
		trackIndex = index;
		// Releasing first means callbacks from the old player fail the mp == player checks.
		releasePlayer();
		currentItem = item;
		// A file the audio cache holds plays from its downloaded copy.
		String cached = getCachedPath(item.url);
		playingFromCache = cached != null;
		player = new MediaPlayer();
		player.setAudioStreamType(AudioManager.STREAM_MUSIC);
		player.setOnPreparedListener(this);
		player.setOnCompletionListener(this);
		player.setOnErrorListener(this);
		player.setOnSeekCompleteListener(this);
		try {
			if (item.isAsset()) {
				// Asset paths are taken relative to the playlist's folder: folder "a" and url
				// "b.mp3" give "a/b.mp3". openFd throws for an asset stored compressed.
				String path = playlist.folder != null && playlist.folder.length() > 0 ? playlist.folder + "/" + item.url : item.url;
				AssetFileDescriptor afd = getAssets().openFd(path);
				player.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
				afd.close();
			} else {
				player.setDataSource(playingFromCache ? cached : item.url);
			}
			// Screens are told of the new track before it is prepared, so they can show it while
			// it loads.
			setState(PlayerState.Preparing);
			setNowPlayingText(item.title);
			Intent changed = new Intent(BROADCAST_PREFIX + "TRACK_CHANGED");
			changed.putExtra(EXTRA_PREFIX + "TRACK_INDEX", index);
			broadcastManager.sendBroadcast(changed);
			player.prepareAsync();
		} catch (IOException | RuntimeException e) {
			releasePlayer();
			trackIndex = -1;
			setState(PlayerState.Stopped);
			broadcastError(e.getMessage() != null ? e.getMessage() : e.toString());
		}
	}

	private void pause() {
		if (state == PlayerState.Playing) {
			// The position goes out before the state change, so receivers can keep the resume
			// point first.
			player.pause();
			broadcastPosition(getPosition());
			setState(PlayerState.Paused);
		}
	}

	private void stop() {
		if (state == PlayerState.Playing || state == PlayerState.Paused) {
			// Only a prepared item has a position; otherwise getPosition gives -1.
			broadcastPosition(getPosition());
		}
		releasePlayer();
		trackIndex = -1;
		setState(PlayerState.Stopped);
	}

	private void releasePlayer() {
		if (player != null) {
			player.release();
			player = null;
		}
	}

	private void setState(PlayerState newState) {
		state = newState;
		if (playlist != null) {
			// The playlist keeps a copy of the state so it can be read without the service.
			playlist.playerState = newState;
		}
		Intent intent = new Intent(BROADCAST_PREFIX + "STATE_CHANGED");
		intent.putExtra(EXTRA_PREFIX + "STATE", newState.name());
		intent.putExtra(EXTRA_PREFIX + "PLAYER_TYPE", playerType);
		// null until an item has been played.
		intent.putExtra(EXTRA_PREFIX + "CURRENT_ITEM", currentItem);
		broadcastManager.sendBroadcast(intent);
	}

	private void setNowPlayingText(String text) {
		nowPlayingText = text != null ? text : "";
		Intent intent = new Intent(BROADCAST_PREFIX + "NOW_PLAYING_TEXT_CHANGED");
		intent.putExtra(EXTRA_PREFIX + "NOW_PLAYING_TEXT", nowPlayingText);
		broadcastManager.sendBroadcast(intent);
	}

	private void broadcastError(String message) {
		Intent intent = new Intent(BROADCAST_PREFIX + "ERROR");
		intent.putExtra(EXTRA_PREFIX + "ERROR_MESSAGE", message);
		broadcastManager.sendBroadcast(intent);
	}

	@Override
	public void onPrepared(MediaPlayer mp) {
		// Ignores callbacks from a player already replaced.
		if (mp == player) {
			// Seeks before starting and clears the value, so a later track starts from 0.
			if (startPosition > 0) {
				mp.seekTo(startPosition);
				startPosition = 0;
			}
			mp.start();
			setState(PlayerState.Playing);
		}
	}

	/**
	 * A finished track is followed by the next one when auto-play is on or a repeat mode is set;
	 * otherwise playback stops.
	 */
	@Override
	public void onCompletion(MediaPlayer mp) {
		if (mp != player) {
			return;
		}
		// When moveToNext refuses, playback stops.
		if (playlist != null && (autoPlay || playlist.repeatMode != Playlist.RepeatMode.OFF)
				&& playlist.moveToNext(Playlist.AdvanceReason.AUTOMATIC)) {
			play(playlist.getCurrentIndex());
		} else {
			stop();
		}
	}

	@Override
	public boolean onError(MediaPlayer mp, int what, int extra) {
		releasePlayer();
		trackIndex = -1;
		setState(PlayerState.Stopped);
		broadcastError(getString(R.string.error_playing_track, currentItem != null ? currentItem.title : ""));
		return true;
	}

	@Override
	public void onSeekComplete(MediaPlayer mp) {
		// Every finished seek reports the position, including the one made in onPrepared.
		broadcastPosition(getPosition());
	}

	/** Tells the position in the current item's file (FILE), so screens can keep it for resuming. */
	private void broadcastPosition(int position) {
		Intent intent = new Intent(BROADCAST_PREFIX + "POSITION_CHANGED");
		intent.putExtra(EXTRA_PREFIX + "SEEK_POSITION", position);
		intent.putExtra(EXTRA_PREFIX + "FILE", currentItem != null ? currentItem.url : "");
		broadcastManager.sendBroadcast(intent);
	}

	/** The downloaded copy of url in the audio cache, or null when it has none. */
	private static String getCachedPath(String url) {
		// Only the shared index file's map is asked. When it is not loaded, the item plays from
		// its URL.
		AudioCacheMap cache = AudioCacheService.getCacheMap(CACHE_FILE);
		if (cache == null || !cache.isDownloaded(url)) {
			return null;
		}
		String path = cache.getFilePath(url);
		// An entry marked downloaded whose file is gone falls back to the URL.
		return path.length() > 0 && new File(path).exists() ? path : null;
	}

	/** Hands a playlist that a manager loaded to the service when a PLAY waits for it. */
	public static void onPlaylistLoaded(Playlist loaded) {
		handOver(loaded);
	}

	/** Called with the list a manager expanded; a PLAY waiting for that list plays when it holds the track. */
	public static void onPlaylistExpanded(Playlist expanded) {
		handOver(expanded);
	}

	private static void handOver(final Playlist list) {
		// Reads the static field once, so the posted task works on the same instance it checked.
		final AudioService service = instance;
		if (service == null || list == null) {
			return;
		}
		service.handler.post(new Runnable() {
			@Override
			public void run() {
				// A list that isn't the awaited one, or lacks the track yet (e.g. a first page of
				// a longer list), is ignored and the PLAY keeps waiting.
				if (list.id.equals(service.pendingPlaylistId) && list.isValidIndex(service.pendingTrackIndex)) {
					int index = service.pendingTrackIndex;
					// Cleared before playing, so a second hand-over of the same list doesn't start
					// the track again.
					service.pendingPlaylistId = null;
					service.pendingTrackIndex = -1;
					service.setPlaylist(list);
					service.play(index);
				}
			}
		});
	}

	public Playlist getPlaylist() {
		return playlist;
	}

	public void setPlaylist(Playlist playlist) {
		// Does not stop what plays; trackIndex still refers to the list played before.
		this.playlist = playlist;
	}

	public PlayerState getPlayerState() {
		return state;
	}

	/** Whether a finished track is followed by the next one even with repeat off. */
	public void setAutoPlay(boolean autoPlay) {
		this.autoPlay = autoPlay;
	}

	public String getPlayAction() {
		return ACTION_PLAY;
	}

	public String getPauseAction() {
		return ACTION_PAUSE;
	}

	public String getStopAction() {
		return ACTION_STOP;
	}

	public String getNextAction() {
		return ACTION_NEXT;
	}

	public String getPreviousAction() {
		return ACTION_PREVIOUS;
	}

	/** The item playing, paused or being prepared; null when none has been played. */
	public AudioItem getCurrentItem() {
		return currentItem;
	}

	/** The title of what plays; "" before anything played. */
	public String getNowPlayingText() {
		return nowPlayingText;
	}

	/** The playing position in ms, or -1 when nothing is playing or paused. */
	public int getPosition() {
		// Also -1 while the item is being prepared.
		return player != null && (state == PlayerState.Playing || state == PlayerState.Paused) ? player.getCurrentPosition() : -1;
	}

	public boolean isPlaying() {
		return state == PlayerState.Playing;
	}

	public boolean isPaused() {
		return state == PlayerState.Paused;
	}

	public boolean isStopped() {
		return state == PlayerState.Stopped;
	}

	/** True while an item is being prepared, played or paused. */
	public boolean isActive() {
		return state != PlayerState.Stopped;
	}

	/** True while the item in play comes over the network. */
	public boolean isStreaming() {
		// Also true while preparing. Assets never count as streaming.
		return isActive() && currentItem != null && !currentItem.isAsset() && !playingFromCache;
	}

	/** True while the item in play comes from its downloaded copy in the audio cache. */
	public boolean isPlayingFromCache() {
		return isActive() && playingFromCache;
	}

	/** True while the player holds a prepared item (playing or paused). */
	public boolean isPrepared() {
		return player != null && (state == PlayerState.Playing || state == PlayerState.Paused);
	}

	/** The length of the prepared item in ms, 0 when none is prepared. */
	public int getDuration() {
		return isPrepared() ? player.getDuration() : 0;
	}

	public int getPlayerType() {
		return playerType;
	}

	public void seekTo(int ms) {
		// Ignored while preparing or stopped; SEEK_TO in a PLAY sets the start point instead.
		if (player != null && (state == PlayerState.Playing || state == PlayerState.Paused)) {
			player.seekTo(ms);
		}
	}

	public void setRepeatMode(Playlist.RepeatMode mode) {
		if (playlist != null) {
			// Without a playlist the mode is dropped.
			playlist.repeatMode = mode;
		}
	}

	public Playlist.ShuffleMode getShuffleMode() {
		return playlist != null ? playlist.shuffleMode : Playlist.ShuffleMode.SEQUENTIAL;
	}
}
