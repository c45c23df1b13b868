/*
 * Shows one podcast episode from a shared playlist and drives its playback and download through
 * two bound services: an audio player service and an audio cache service. onStart binds both
 * services and registers three local broadcast receivers; onStop saves the cache, unbinds and
 * unregisters them, so the service references are null whenever the screen is stopped. Playback
 * commands go to the audio service as intents. Download commands call the cache service directly
 * when it is bound and fall back to started-service intents otherwise. Broadcasts from the
 * services flow back into the seek bar, the status text, the blinking time label and menu
 * visibility, and trackIndex selects which playlist item every helper reads.
 */
package com.mivorio.dev128364.app129234;

import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.support.v4.content.LocalBroadcastManager;
import android.text.format.DateUtils;
import android.view.ContextMenu;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewStub;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.util.Date;

public class Podcast7934_Episode extends MivorioActivity {
	
	/**
	 * Starts the shown episode in the play mode that onStart read from preferences, then records a
	 * play event for analytics.
	 */
	final class PlayClickListener implements View.OnClickListener {
		@Override
		public void onClick(View v) {
			playEpisode(playbackMode);
			getActivityTitleForAnalytics();
			Analytics.trackEvent("Podcast Episode", "Play", "Podcast7934");
		}
	}
	/**
	 * A single instance is reused, so updateControlButtons can swap the buttons area between this
	 * listener and the pause listener.
	 */
	private PlayClickListener playClickListener = new PlayClickListener();
	
	/**
	 * Pause only takes effect when the service is on this screen's playlist at the shown track;
	 * see pausePlayback.
	 */
	final class PauseClickListener implements View.OnClickListener {
		@Override
		public void onClick(View v) {
			pausePlayback();
		}
	}
	private PauseClickListener pauseClickListener = new PauseClickListener();
	
	/**
	 * Reference to the bound player. It is null before the connection, after a disconnect and
	 * after onStop, so every use checks it first.
	 */
	private AudioService audioService;
	private boolean audioServiceBound;
	/**
	 * Set when bindService is called and cleared only in onStop, so onStart does not issue a
	 * second bind while the first one is still pending.
	 */
	private boolean audioServiceBinding;
	private boolean audioCacheServiceBound;
	/**
	 * Set when onStart starts and binds the cache service. Together with audioCacheServiceBound,
	 * it keeps onStart from starting and binding again.
	 */
	private boolean audioCacheServiceStarted;
	private LocalBroadcastManager localBroadcastManager;
	private AudioServiceReceiver audioServiceReceiver;
	private FileDownloaderReceiver fileDownloaderReceiver;
	private AudioCacheServiceReceiver audioCacheServiceReceiver;
	private boolean blinkVisible;
	private boolean shareEnabled = true;
	/**
	 * Static, so every instance of this screen shares it.
	 */
	private static ParentReachability navigationHelper = new ParentReachability();
	private static boolean downloadAllowed = true;
	
	/**
	 * -1 means not looked up yet. onCreate fills it from the app's activity index, and showTrack
	 * uses it to build the analytics category.
	 */
	int podcastId = -1;

	private ServiceConnection audioServiceConnection = new ServiceConnection() {

		@Override
		public void onServiceConnected(ComponentName className, IBinder binder) {
			// The binder holds only a reference to the service. When that reference has already
			// been cleared, the connection is ignored and audioServiceBound stays false.
			audioService = (AudioService) ((LocalBinder) binder).serviceReference.get();
			if (audioService == null)
				return;
			audioServiceBound = true;
			updateSeekBar();

			// If we have a playlist from intent then use that, otherwise see if
			// the service
			// already has a playlist that is ours
			if (playlist != null) {
				// The service has no playlist: it takes ours. The service has the same playlist:
				// we adopt the service's instance, so the current index and player state are
				// shared. The service holds a different playlist: it is replaced only if it is
				// idle, so another podcast that is preparing, playing or paused keeps going.
				Playlist currentPlaylist = audioService.getPlaylist();
				if (currentPlaylist == null || currentPlaylist.size() == 0) {
					audioService.setPlaylist(playlist);
					audioService.playerType = 2;
				} else if (playlist.isSameAs(currentPlaylist))
					playlist = currentPlaylist;
				else {
					AudioService.PlayerState serviceState = currentPlaylist.playerState;
					if (serviceState != AudioService.PlayerState.Preparing
							&& serviceState != AudioService.PlayerState.Playing
							&& serviceState != AudioService.PlayerState.Paused) {
						// If the currently playing playlist does not match
						// current playlist
						// and is not playing, preparing, or paused then
						// replace it.
						audioService.setPlaylist(playlist);
						audioService.playerType = 2;
					}
				}

				// Menu visibility depends on which playlist the service holds, so the menu is
				// rebuilt once that is decided.
				supportInvalidateOptionsMenu();

				// If the service is paused on the very track shown here, the current time label
				// starts blinking to mark the pause.
				if (audioService != null
						&& playlist.getCurrentIndex() == trackIndex
						&& audioService.getPlayerState() == AudioService.PlayerState.Paused) {
					AudioItem currentItem = playlist.getCurrentItem();
					if (currentItem != null
							&& currentItem.isSameAs(audioService.getCurrentItem()))
						startBlinking();
				}
			} else {
				// With no playlist of our own, the service's playlist is adopted only when this
				// screen created it. That means player type 2, plus an owner class name equal to
				// this class, or an owner name contained in it. The service's current track is
				// then shown.
				Playlist currentPlaylist = audioService.getPlaylist();
				if (currentPlaylist != null
						&& currentPlaylist.size() > 0
						&& audioService.getPlayerType() == 2) {
					String activityClassName = Podcast7934_Episode.this.getClass().getName();
					if (activityClassName.equals(currentPlaylist.ownerClassName)
							|| activityClassName
									.contains(currentPlaylist.ownerName)) {
						playlist = currentPlaylist;

						showTrack(playlist.getCurrentIndex());
					}
				}
			}
		}

		@Override
		public void onServiceDisconnected(ComponentName arg0) {
			// Clearing the reference makes every later call treat the player as absent.
			audioServiceBound = false;
			audioService = null;
		}
	};
	
	private ServiceConnection audioCacheServiceConnection = new ServiceConnection(){
		
		@Override
		public void onServiceConnected(ComponentName className, IBinder binder) {
			// The flag is set even if the reference is empty; the work below runs only when the
			// service is there.
			audioCacheService = (AudioCacheService) ((LocalBinder) binder).serviceReference.get();
			audioCacheServiceBound = true;
			if (audioCacheService != null){
				// Selects the shared cache index file and preloads the per-podcast one before any
				// status for the shown item is read.
				audioCacheService.switchFile("audio_cache.dat");
				audioCacheService.preloadFile("Podcast7934_cache.dat");
				if (playlist != null){
					AudioItem item = playlist.getItem(trackIndex);
					if (item != null){
						updateStatusFromCache(item.url);
						// The saved position from the cache is restored only when the service is
						// not on this exact track. Otherwise updateSeekBar already shows the live
						// position.
						if (audioService == null || 
								!playlist.isSameAs(audioService.getPlaylist()) || 
								audioService.trackIndex !=
								trackIndex)
							restoreDownloadProgress(item.url);
					}
					updateDownloadMenuItems();
				}
			}
		}

		@Override
		public void onServiceDisconnected(ComponentName arg0) {
			audioCacheServiceBound = false;
			audioCacheService = null;			
		}
		
	};
	
	/**
	 * Runs the delayed status refresh after a cached file is deleted.
	 */
	private final Handler handler = new Handler();

	private TextView timeCurrentView;
	private TextView timeTotalView;
	private TextView statusView;
	private ImageButton playButton;
	private ImageButton pauseButton;
	private View buttonsView;
	private ProgressBar downloadProgress;
	private int toolbarSwatchColor;
	private int toolbarTextColor = -536870913;
	/**
	 * Looks the seek bar up lazily. onStop clears the field, so the bar is found again after a
	 * restart.
	 */
	private SeekBar getSeekBar(){
		if (seekBar == null)
			seekBar = (SeekBar)findViewById(R.id.seekbar);
		return seekBar;
	}
	private SeekBar seekBar;

	/**
	 * Each run flips the current time label between visible and invisible; BlinkRunnable decides
	 * when it runs.
	 */
	private BlinkRunnable blinker = new BlinkRunnable(new Runnable(){

		@Override
		public void run() {
			if (timeCurrentView != null){
				if (blinkVisible)
					timeCurrentView.setVisibility(View.VISIBLE);
				else
					timeCurrentView.setVisibility(View.INVISIBLE);
				blinkVisible = !blinkVisible;
			}
		}
	});

	// Need to keep track of the current track so when they resume or if they
	// start another
	// we can know which track to show
	private int trackIndex = -1;
	private Playlist playlist;
	/**
	 * Used until onStart replaces it with the preferred mode from PodcastPreferences.
	 */
	private PlayMode playbackMode = PlayMode.STREAM;

	private AudioCacheService audioCacheService;

	/**
	 * Example: the cache reports DOWNLOADED and the preferred status is PLAYING, so the result is
	 * DOWNLOADED. If the cache reports NONE, or the cache service is unbound, the result is
	 * PLAYING.
	 */
	private CacheItem.CacheState resolveCacheStatus(String filePath, CacheItem.CacheState preferredStatus) {
		// Use the status from the cache if it has one, otherwise the
		// preferred status
		CacheItem.CacheState cacheStatus;
		if (audioCacheService != null)
			cacheStatus = audioCacheService.getStatus(filePath);
		else
			cacheStatus = CacheItem.CacheState.NONE;
		if (cacheStatus != CacheItem.CacheState.NONE) 
			return cacheStatus;
		else
			return preferredStatus;
	}

	private MenuItem gotoCurrentTrackItem;

	/**
	 * -1 means use the primary text color of the toolbar theme; when that theme attribute is
	 * missing, the current toolbarTextColor is kept. The chosen color then tints the play and
	 * pause icons and the time, status, track and date labels.
	 */
	private void applyToolbarColor(int color) {
		if (color == -1) {
			int titleTextResId = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
			if (titleTextResId != 0) {
				toolbarTextColor = ThemeUtils.getPrimaryTextColor(ThemeUtils.getThemedContext(this, titleTextResId));
			}
		} else
			toolbarTextColor = color;

		ImageView playView = (ImageView) findViewById(R.id.play);
		if (playView != null)
			playView.setColorFilter(toolbarTextColor,
					PorterDuff.Mode.SRC_IN);

		ImageView pauseView = (ImageView) findViewById(R.id.pause);
		if (pauseView != null)
			pauseView.setColorFilter(toolbarTextColor,
					PorterDuff.Mode.SRC_IN);

		TextView currentView = (TextView) findViewById(R.id.time_current);
		if (currentView != null)
			currentView.setTextColor(toolbarTextColor);
		TextView statusTextView = (TextView) findViewById(R.id.status_text);
		if (statusTextView != null)
			statusTextView.setTextColor(toolbarTextColor);
		TextView totalView = (TextView) findViewById(R.id.time_total);
		if (totalView != null)
			totalView.setTextColor(toolbarTextColor);

		TextView trackView = (TextView) findViewById(R.id.track_text);
		if (trackView != null)
			trackView.setTextColor(toolbarTextColor);
		TextView dateView = (TextView) findViewById(R.id.date_text);
		if (dateView != null)
			dateView.setTextColor(toolbarTextColor);
	}

	/**
	 * Starting the service keeps it running after this screen unbinds. A bind is only requested
	 * when not bound yet; an already bound service just gets the seek bar refreshed.
	 */
	private void startAudioService(Intent serviceIntent) {
		startService(serviceIntent);
		if (audioServiceBound)
			updateSeekBar();
		else {
			audioServiceBinding = true;
			bindService(serviceIntent, audioServiceConnection,
					Context.BIND_AUTO_CREATE);
		}
	}

	private static void addMenuItem(ContextMenu menu, int id, int nameId) {
		// Only add the item if the menu does not have it yet
		MenuItem item = menu.findItem(id);
		if (item == null)
			menu.add(0, id, 0, nameId);
	}

	private void updateStatusText(CacheItem.CacheState status) {
		if (statusView == null)
			statusView = (TextView) findViewById(R.id.status_text);
		if (statusView != null) {
			// STOPPED and READY show an empty status line; every other state shows its display
			// text.
			if (status != CacheItem.CacheState.STOPPED && status != CacheItem.CacheState.READY)
				statusView.setText(status.getDisplayText(this));
			else
				statusView.setText("");
		}
	}

	private void playEpisode(PlayMode playerType) {
		// Local and cached files are played directly. Remote files are
		// played from the cache when ready, streamed in stream mode, or
		// otherwise downloaded if external storage is available.
		if (playlist == null || !playlist.isValidIndex(trackIndex))
			return;


		// Handing our playlist to the service, with autoplay on, makes the PLAY intent's track
		// index refer to this screen's playlist.
		if (audioService != null){
			audioService.setPlaylist(playlist);
			audioService.playerType = 2;
			audioService.setAutoPlay(true);
		}
		AudioItem item = playlist.getItem(trackIndex);
		if (item == null)
			return;

		if (item.isLocalFile() || item.isAsset()) {
			Intent serviceIntent = new Intent("com.mivorio.dev128364.app129234.audio.action.PLAY", null,
					getApplicationContext(), AudioService.class);
			serviceIntent.putExtra("com.mivorio.dev128364.app129234.extra.TRACK_INDEX", trackIndex);
			serviceIntent.putExtra("com.mivorio.dev128364.app129234.extra.PLAYER_TYPE",
					2);

			// resume from the position shown on the seek bar
			int seekPosition = getSeekPosition();
			serviceIntent.putExtra("com.mivorio.dev128364.app129234.extra.SEEK_TO", seekPosition);

			// Storing the sent seek position as the file's progress lets restoreDownloadProgress
			// show it again the next time this track is displayed.
			if (audioCacheService != null)
				audioCacheService.setProgress(item.url, seekPosition);

			updateStatusText(CacheItem.CacheState.PLAYING);
			// Download or cache complete - just play it
			
			startAudioService(serviceIntent);
		} else if (item.type.isLiveStream()) {
			// nothing to play for this item
		} else if (item.isRemote()) {
			// Every remote branch below needs the cache service, so without it a toast is shown
			// and nothing starts.
			if (audioCacheService == null) {
				Toast
						.makeText(
								this,
								R.string.error_unable_to_access_cache,
								Toast.LENGTH_LONG)
						.show();
				return;
			}
			if (audioCacheService.isFileReady(item.url)) {
				Intent serviceIntent = new Intent(
				"com.mivorio.dev128364.app129234.audio.action.PLAY", null, getApplicationContext(),
				AudioService.class);
				serviceIntent.putExtra("com.mivorio.dev128364.app129234.extra.TRACK_INDEX",
				trackIndex);
				serviceIntent.putExtra("com.mivorio.dev128364.app129234.extra.PLAYER_TYPE",
				2);
				
				// resume from the position shown on the seek bar
				int seekPosition = getSeekPosition();
				serviceIntent.putExtra("com.mivorio.dev128364.app129234.extra.SEEK_TO",
						seekPosition);
					
				audioCacheService.setProgress(item.url, seekPosition);
				
				// Cached file: the status shows STREAMING only when the service is already
				// streaming this same file; otherwise it shows PLAYING.
				final CacheItem.CacheState preferredStatus;
				if (audioService != null && audioService.getCurrentItem() != null && isCurrentTrackFile(audioService.getCurrentItem().url) && audioService.isStreaming())
					preferredStatus = CacheItem.CacheState.STREAMING;
				else
					preferredStatus = CacheItem.CacheState.PLAYING;
				
					updateStatusText(preferredStatus);
					startAudioService(serviceIntent);
				
			} else if (playerType == PlayMode.STREAM) {
				Intent serviceIntent = new Intent(
				"com.mivorio.dev128364.app129234.audio.action.PLAY", null, getApplicationContext(),
				AudioService.class);
				serviceIntent.putExtra("com.mivorio.dev128364.app129234.extra.TRACK_INDEX",
				trackIndex);
				serviceIntent.putExtra("com.mivorio.dev128364.app129234.extra.PLAYER_TYPE",
				2);
				
				// resume from the position shown on the seek bar
				int seekPosition = getSeekPosition();
				serviceIntent.putExtra("com.mivorio.dev128364.app129234.extra.SEEK_TO",
						seekPosition);
					
				audioCacheService.setProgress(item.url, seekPosition);

				// If the service is already playing this file locally
				// then it is PLAYING, otherwise STREAMING
				final CacheItem.CacheState preferredStatus;
				// In stream mode the service may already be playing this file from the cache. In
				// that case PLAYING is shown; otherwise STREAMING.
				if (audioService != null && audioService.getCurrentItem() != null && isCurrentTrackFile(audioService.getCurrentItem().url) && audioService.isPlayingFromCache())
					preferredStatus = CacheItem.CacheState.PLAYING;
				else
					preferredStatus = CacheItem.CacheState.STREAMING;

				updateStatusText(preferredStatus);
				startAudioService(serviceIntent);
			} else {
				// Download mode: a download is queued only when the cache does not report the file
				// as queued, downloading, downloaded or playing. The pending intent built for this
				// track and title is handed to the queue.
				if (isDownloadable(item.url)) {
					String uri = item.url;
					if (uri == null || uri.length() <= 0)
						return;
					if (CacheSettings.isStorageWritable()) {
						audioCacheService.setProgress(item.url, getSeekPosition());

						// A false result means the download could not be queued, and a toast says
						// so.
						if (!audioCacheService.queueDownload(uri, false, true, Podcast7934.createPlayPendingIntent(this, playlist, trackIndex, item.title, IdGenerator.nextId())))
							Toast
									.makeText(
											this,
											R.string.error_unable_to_start_download,
											Toast.LENGTH_LONG).show();
					} else
						Toast
								.makeText(
										this,
										R.string.error_external_storage_not_available,
										Toast.LENGTH_LONG).show();
				}
			}
		}
	}

	/**
	 * While playing, the pause button shows, play hides and a click on the buttons area pauses;
	 * otherwise the reverse. Views are looked up once and kept in fields.
	 */
	private void updateControlButtons(boolean isPlaying) {
		if (playButton == null)
			playButton = (ImageButton) findViewById(R.id.play);
		if (pauseButton == null)
			pauseButton = (ImageButton) findViewById(R.id.pause);
		if (buttonsView == null)
			buttonsView = findViewById(R.id.buttons);
		if (buttonsView != null)
			buttonsView
					.setOnClickListener(isPlaying ? pauseClickListener
							: playClickListener);
		if (playButton != null)
			playButton.setVisibility(isPlaying ? View.GONE : View.VISIBLE);
		if (pauseButton != null)
			pauseButton.setVisibility(isPlaying ? View.VISIBLE : View.GONE);
	}

	/**
	 * Returns false when the cache service is unbound, so no download is offered without it.
	 */
	private boolean isDownloadable(String fileUrl) {
		if (audioCacheService == null)
			return false;

		CacheItem.CacheState status = audioCacheService.getStatus(fileUrl);
		return status != CacheItem.CacheState.QUEUED
				&& status != CacheItem.CacheState.DOWNLOADING
				&& status != CacheItem.CacheState.DOWNLOADED
				&& status != CacheItem.CacheState.PLAYING;
	}

	/**
	 * Returns without touching trackIndex when there is no playlist or no item at the index, so
	 * the previous track stays on screen.
	 */
	private void showTrack(int trackIndex) {
		if (playlist == null)
			return;
				
		AudioItem item = playlist.getItem(trackIndex);
		if (item == null)
			return;
		
		this.trackIndex = trackIndex;
		
		String title = item.title;
		String description = item.description;
		String date = "";
		// A year that parses is shown as an abbreviated span relative to now, at minute
		// resolution. A year that does not parse is shown as its raw text, and an empty year hides
		// the date view.
		if (item.year != null && item.year.length() > 0){
			Date dt = DateParser.parse(item.year);
			Date now = new Date();
			if (dt != null)
				date = DateUtils.getRelativeTimeSpanString(dt.getTime(), now.getTime(), DateUtils.MINUTE_IN_MILLIS, DateUtils.FORMAT_ABBREV_RELATIVE | DateUtils.FORMAT_ABBREV_MONTH).toString();
			else
				date = item.year;
		}
		
		TextView titleView = (TextView) findViewById(R.id.title_text);
		if (titleView != null)
			titleView.setText(title);
		
		TextView trackText = (TextView)findViewById(R.id.track_text);
		if (this.trackIndex != -1 && playlist != null){
			// Example: trackIndex 2 in a playlist of 5 passes 3 and 5 to the x_of_y string.
			String x_of_y = getString(R.string.x_of_y, this.trackIndex + 1, playlist.size());
			if (trackText != null){
				trackText.setText(x_of_y);
				trackText.setVisibility(View.VISIBLE);
			}
		} else {
			if (trackText != null){
				trackText.setVisibility(View.GONE);
			}
		}

		TextView dateText = (TextView) findViewById(R.id.date_text);
		if (date == null || date.length() <= 0) {
			if (dateText != null)
				dateText.setVisibility(View.GONE);
		} else {
			if (dateText != null) {
				dateText.setText(date);
				dateText.setVisibility(View.VISIBLE);
			}
		}

		TextView descriptionText = (TextView) findViewById(R.id.description_text);
		if (descriptionText != null)
			descriptionText.setText(description == null ? getString(R.string.no_description) : description);
		
		TextView artistHeading = (TextView) findViewById(R.id.artist_heading);
		View artistLine = findViewById(R.id.artist_line);
		TextView artistText = (TextView) findViewById(R.id.artist_text);
		final String artist = "";
		if (artist.length() > 0) {
			if (artistHeading != null)
				artistHeading.setVisibility(View.VISIBLE);
			if (artistLine != null)
				artistLine.setVisibility(View.VISIBLE);
			if (artistText != null) {
				artistText.setText(artist);
				artistText.setVisibility(View.VISIBLE);
			}
		} else {
			if (artistHeading != null)
				artistHeading.setVisibility(View.GONE);
			if (artistLine != null)
				artistLine.setVisibility(View.GONE);
			if (artistText != null)
				artistText.setVisibility(View.GONE);
		}
		

		// Status, progress bar and saved position come from the cache first. syncWithService,
		// called at the end, then overrides the status text when the player is bound.
		updateStatusFromCache(item.url);
		CacheItem.CacheState cacheStatus = getCacheStatus(item.url);
		// The progress bar stays only while this file is downloading; the next PROGRESS broadcast
		// makes it visible again.
		if (cacheStatus != CacheItem.CacheState.DOWNLOADING)
			hideDownloadProgress();

		restoreDownloadProgress(item.url);
		
		// A duration of 0 or less leaves the total time and the seek bar max unchanged. Example: a
		// duration of 90 sets the max to 90000.
		if (item.duration > 0){
			setTotalTimeText(TimeFormatter.formatSeconds(item.duration));
			if (getSeekBar() != null)
				seekBar.setMax(item.duration * 1000);
		}
		
		updateGotoItem();
		updateDownloadMenuItems();
		syncWithService();

		getActivityTitleForAnalytics();
		String category = "Podcast (" + AppInfo.getActivityTitle(this, podcastId) + ")";
		
		Analytics.trackEvent(category, "Show Track", title);
	}

	/**
	 * True when the bound service holds this screen's playlist, whatever track it is on.
	 */
	private boolean isPlaylistActive(){
		return audioService != null && playlist != null
				&& playlist.isSameAs(audioService.getPlaylist());
	}
	
	private boolean isDownloading(String fileUrl) {
		if (audioCacheService == null)
			return false;

		return audioCacheService.getStatus(fileUrl) == CacheItem.CacheState.DOWNLOADING;
	}
	
	/**
	 * Compares the playlist's own current index with the shown track; the service is not
	 * consulted.
	 */
	private boolean isCurrentTrack() {
		return playlist != null 
					&& playlist.getCurrentIndex() == trackIndex;
	}
	
	private boolean isQueuedOrDownloading(String fileUrl) {
		if (audioCacheService == null)
			return false;

		CacheItem.CacheState status = audioCacheService.getStatus(fileUrl);
		return status == CacheItem.CacheState.QUEUED
				|| status == CacheItem.CacheState.DOWNLOADING;
	}
		
	/**
	 * True only when the service holds this playlist and is on the shown track, playing or not.
	 */
	private boolean isPlayingCurrentTrack(){
		return audioService != null && playlist != null
				&& playlist.isSameAs(audioService.getPlaylist())
				&& audioService.trackIndex == trackIndex;
	}
	
	/**
	 * The empty URL returned when nothing is shown never matches.
	 */
	private boolean isCurrentTrackFile(String fileUrl){
		return fileUrl != null && fileUrl.length() > 0 && fileUrl.equals(getCurrentFileUrl());
	}
	
	private CacheItem.CacheState getCacheStatus(String fileUrl) {
		if (audioCacheService != null)
			return audioCacheService.getStatus(fileUrl);
		else
			return CacheItem.CacheState.NONE;
	}

	/**
	 * The cache status is set to PAUSED before the PAUSE intent goes to the service. Nothing
	 * happens when the service is on another playlist or track.
	 */
	private void pausePlayback() {
		if (audioService != null && playlist != null
				&& playlist.isSameAs(audioService.getPlaylist())
				&& audioService.trackIndex == trackIndex) {
			if (audioCacheService != null)
				audioCacheService.setStatus(getCurrentFileUrl(),
						CacheItem.CacheState.PAUSED);
			
			Intent serviceIntent = new Intent("com.mivorio.dev128364.app129234.audio.action.PAUSE", null,
					getApplicationContext(), AudioService.class);
			startService(serviceIntent);
		}
	}

	/**
	 * Returns 0 when the seek bar cannot be found.
	 */
	private int getSeekPosition() {
		int seekPosition = 0;
		if (getSeekBar() != null)
			seekPosition = seekBar
					.getProgress();
		return seekPosition;
	}

	private void setStatusMessage(String message) {
		if (statusView == null)
			statusView = (TextView) findViewById(R.id.status_text);
		if (statusView != null)
			statusView.setText(message);
	}

	/**
	 * Returns "" instead of null when there is no playlist or no item at trackIndex, so callers
	 * can pass the result straight to the cache and to equals checks.
	 */
	private String getCurrentFileUrl() {
		if (playlist != null) {
			AudioItem item = playlist.getItem(trackIndex);
			if (item != null)
				return item.url;
		}
		return "";
	}

	private void updateStatusFromCache(String fileUrl) {
		if (audioCacheService != null)
			updateStatusText(audioCacheService.getStatus(fileUrl));
	}

	private void hideDownloadProgress() {
		if (downloadProgress == null)
			downloadProgress = (ProgressBar) findViewById(R.id.download_progress);
		if (downloadProgress != null)
			downloadProgress.setVisibility(View.GONE);
	}

	/**
	 * A stored position of 0 or less leaves the seek bar and time text untouched, so a fresh track
	 * keeps whatever resetProgress or updateSeekBar set.
	 */
	private void restoreDownloadProgress(String fileUrl) {
		if (audioCacheService != null) {
			int cacheIndex = audioCacheService
					.getCacheIndex(fileUrl);
			if (cacheIndex > 0) {
				if (getSeekBar() != null){
					seekBar.setProgress(cacheIndex);
					setCurrentTimeText(TimeFormatter
							.formatTime(cacheIndex));
				}
			}
		}
	}

	/**
	 * Visible only when the service plays our playlist and its current item differs from the shown
	 * track. The menu is invalidated only when the visibility actually changes.
	 */
	private void updateGotoItem() {
		if (gotoCurrentTrackItem != null) {
			boolean currentVisibility = gotoCurrentTrackItem.isVisible();
			boolean newVisibility = audioService != null
					&& trackIndex != -1
					&& isPlaylistActive() && !isCurrentTrack();
			if (currentVisibility != newVisibility) {
				gotoCurrentTrackItem.setVisible(newVisibility);
				supportInvalidateOptionsMenu();
			}
		}
	}

	private void setTotalTimeText(String totalTime) {
		if (timeTotalView == null)
			timeTotalView = (TextView) findViewById(R.id.time_total);
		if (timeTotalView != null)
			timeTotalView.setText(totalTime);
	}

	private MenuItem downloadItem;
	private MenuItem cancelDownloadItem;
	private MenuItem deleteItem;
	
	/**
	 * Each item's visibility is set, and the menu invalidated, only on a real change, so frequent
	 * progress broadcasts do not rebuild the menu every time.
	 */
	private void updateDownloadMenuItems() {
		boolean changed = false;
		// Without the cache service or a playlist, all three download items are hidden.
		if (audioCacheService == null || playlist == null) {
			if (downloadItem != null && downloadItem.isVisible()) {
				downloadItem.setVisible(false);
				changed = true;
			}
			if (cancelDownloadItem != null && cancelDownloadItem.isVisible()){
				cancelDownloadItem.setVisible(false);
				changed = true;
			}
			if (deleteItem != null && deleteItem.isVisible()){
				deleteItem.setVisible(false);
				changed = true;
			}
		} else {
			String currentFileUrl = getCurrentFileUrl();
			
			AudioItem item = playlist.getItem(trackIndex);
			// Download and cancel apply only to remote items not yet fully cached, delete to cached ones.
			boolean canDownload = item != null && item.isRemote() && !audioCacheService.isFileReady(currentFileUrl);
			
			// Download shows for a remote file that is not fully cached and that the cache does
			// not report as queued, downloading, downloaded or playing.
			if (downloadItem != null) {
				boolean intendedVisibility = 
						canDownload &&
						isDownloadable(currentFileUrl);
				boolean currentVisibility = downloadItem.isVisible();
				if (currentVisibility != intendedVisibility) {
					downloadItem.setVisible(intendedVisibility);
					changed = true;
				}
			}

			// Cancel shows only while the cache reports DOWNLOADING; onPrepareOptionsMenu also
			// shows it for QUEUED.
			if (cancelDownloadItem != null) {
				boolean intendedVisibility = 
						canDownload && 
						isDownloading(currentFileUrl);
				boolean currentVisibility = cancelDownloadItem.isVisible();
				if (currentVisibility != intendedVisibility){
					cancelDownloadItem.setVisible(intendedVisibility);
					changed = true;
				}
			}
			
			boolean intendedVisibility;
			// Delete shows only for a remote file that is fully cached.
			if (deleteItem != null){
				boolean currentVisibility = deleteItem.isVisible();
				intendedVisibility = item != null && item.isRemote() && audioCacheService.isFileReady(getCurrentFileUrl());
				if (currentVisibility != intendedVisibility){
					deleteItem.setVisible(intendedVisibility);
					changed = true;
				}
			}
		}
		
		if (changed)
			supportInvalidateOptionsMenu();
	}

	private void setCurrentTimeText(String currentTime) {
		if (timeCurrentView == null)
			timeCurrentView = (TextView) findViewById(R.id.time_current);
		if (timeCurrentView != null)
			timeCurrentView.setText(currentTime);
	}

	/**
	 * Reads the bound service's state and applies the same status, button and blinking rules as
	 * updatePlaybackState. Does nothing when the player is unbound.
	 */
	private void syncWithService() {
		if (audioService == null)
			return;
		
		updateControlButtons(audioService.isPlaying());
		AudioService.PlayerState state = audioService.getPlayerState();
		if (state == AudioService.PlayerState.Playing) {
			updateSeekBar();
			stopBlinking(); 
			// While playing, the cache status wins if there is one; for example, DOWNLOADED stays
			// shown instead of PLAYING.
			updateStatusText(resolveCacheStatus(getCurrentFileUrl(), 
					CacheItem.CacheState.PLAYING));
		} else if (state == AudioService.PlayerState.Paused) {
			startBlinking(); 
			updateStatusText(CacheItem.CacheState.PAUSED);
		} else if (state == AudioService.PlayerState.Stopped) {
			resetProgress();
			stopBlinking();
			updateStatusText(resolveCacheStatus(getCurrentFileUrl(), 
					CacheItem.CacheState.STOPPED));
		} else if (state == AudioService.PlayerState.Preparing) {
			stopBlinking();
			// Preparing a remote file that is not cached shows the buffering text; a cached or
			// local file leaves the status as it was.
			if (playlist != null){
				AudioItem item = playlist.getItem(trackIndex);
				if (item != null
						&& item.isRemote()
						&& (audioCacheService == null || !audioCacheService.isFileReady(item.url)))
					setStatusMessage(getString(R.string.buffering));
			}
		}
	}

	/**
	 * Applies a state received in a broadcast rather than read from the service. Buttons show
	 * pause only for Playing.
	 */
	private void updatePlaybackState(AudioService.PlayerState state) {
		updateControlButtons(state == AudioService.PlayerState.Playing);
		if (state == AudioService.PlayerState.Playing) {
			updateSeekBar();
			stopBlinking();
			updateStatusText(resolveCacheStatus(getCurrentFileUrl(),
					CacheItem.CacheState.PLAYING));
		} else if (state == AudioService.PlayerState.Paused) {
			startBlinking();
			updateStatusText(CacheItem.CacheState.PAUSED);
		} else if (state == AudioService.PlayerState.Stopped) {
			resetProgress();
			stopBlinking();
			updateStatusText(resolveCacheStatus(getCurrentFileUrl(),
					CacheItem.CacheState.STOPPED));
		} else if (state == AudioService.PlayerState.Preparing) {
			stopBlinking();
			if (playlist != null){
				AudioItem item = playlist.getItem(trackIndex);
				if (item != null
						&& item.isRemote()
						&& (audioCacheService == null || !audioCacheService.isFileReady(item.url)))
					setStatusMessage(getString(R.string.buffering));
			}
		}
	}

	private void resetProgress() {
		if (seekBar == null)
			seekBar = (SeekBar) findViewById(R.id.seekbar);
		if (seekBar != null)
			seekBar.setProgress(0);
		setCurrentTimeText("0:00");
	}

	/**
	 * Re-posts itself every 1000 ms while the service is playing. A pause or stop ends the chain
	 * until updateSeekBar starts it again. Only the shown track moves the seek bar; another track
	 * just keeps the loop alive.
	 */
	private Runnable progressUpdater = new Runnable() {

		@Override
		public void run() {
			if (seekBar == null || audioService == null
					|| (!audioService.isPlaying() && !audioService.isPaused()))
				return;

			boolean currentSong = playlist != null
					&& playlist.isSameAs(audioService.getPlaylist())
					&& audioService.trackIndex == trackIndex;
			// If this is the current song then the seek bar gets updated
			// by the position of the audioService
			if (currentSong) {
				int position = audioService.getPosition();
				if (position > 0) {
					seekBar.setProgress(position);
					setCurrentTimeText(TimeFormatter.formatTime(position));
				} else {
					seekBar.setProgress(0);
					setCurrentTimeText("0:00");
				}
			}
			if (audioService.isPlaying())
				seekBar.postDelayed(progressUpdater, 1000);
		}
	};

	/**
	 * Looks the seek bar up again on each call. When the service is prepared on the shown track,
	 * the max, position and total time come from the service. Otherwise the position stored in the
	 * cache for the shown item is used, or 0.
	 */
	private void updateSeekBar() {
		seekBar = (SeekBar) findViewById(R.id.seekbar);
		if (seekBar == null || audioService == null)
			return;

		boolean currentSong = false;
		if (playlist != null && playlist.isSameAs(audioService.getPlaylist()))
			currentSong = audioService.trackIndex == trackIndex;
		if (audioService.isPrepared() && currentSong) {
			seekBar.setMax(audioService.getDuration());
			int position = audioService.getPosition();
			if (position > 0) {
				seekBar.setProgress(position);
				setCurrentTimeText(TimeFormatter
						.formatTime(position));
			} else {
				seekBar.setProgress(0);
				setCurrentTimeText("0:00");
			}
			int duration = audioService.getDuration();
			setTotalTimeText(duration > 0 ? TimeFormatter
					.formatTime(duration) : "0:00");
			// The 1000 ms progress loop starts only while playing.
			if (audioService.isPlaying())
				seekBar.postDelayed(progressUpdater, 1000);
		} else {
			AudioItem currentItem = null;
			if (playlist != null)
				currentItem = playlist.getItem(trackIndex);
			if (audioCacheService != null && currentItem != null) {
				int cacheIndex = audioCacheService
						.getCacheIndex(currentItem.url);
				if (cacheIndex > 0) {
					seekBar.setProgress(cacheIndex);
					setCurrentTimeText(TimeFormatter
							.formatTime(cacheIndex));
				} else {
					seekBar.setProgress(0);
					setCurrentTimeText("0:00");
				}
			} else
				seekBar.setProgress(0);
		}
		// The listener is replaced on every call. A user drag seeks the service only when it is on
		// this track, but the time text and the cached progress always update, so a later play
		// resumes from the dragged position.
		seekBar
				.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

					@Override
					public void onProgressChanged(SeekBar arg0,
							int progress, boolean fromUser) {
						if (fromUser && audioService != null) {
							boolean currentSong = playlist != null
									&& playlist
											.isSameAs(audioService
													.getPlaylist())
									&& audioService.trackIndex == trackIndex;
							if (currentSong) {
								audioService.seekTo(progress);
							}
							setCurrentTimeText(TimeFormatter
									.formatTime(progress));
							if (audioCacheService != null)
								audioCacheService.setProgress(
										getCurrentFileUrl(), progress);
						}
					}

					@Override
					public void onStartTrackingTouch(SeekBar arg0) {
					}

					@Override
					public void onStopTrackingTouch(SeekBar arg0) {
					}
				});
		
		// Pause appears only when the service is playing this exact track.
		updateControlButtons(audioService.isPlaying() && currentSong);
	}

	private void startBlinking() {
		if (blinker != null)
			blinker.start();
	}

	/**
	 * Leaves the label visible so a stop never freezes it mid-blink. Nothing happens before the
	 * label has been looked up.
	 */
	private void stopBlinking() {
		if (blinker != null && timeCurrentView != null) {
			blinker.stop();
			timeCurrentView.setVisibility(View.VISIBLE);
		}
	}

	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Podcast7934_activity_title);
	}
	
	@Override
	protected String getActivityTypeForAnalytics() {
		return "Podcast Episode";
	}

	@Override
	protected boolean getHandleCustomWindowColor() {
		return false;
	}
	
	@Override
	protected void onToolbarSwatchReady(int bgColor, int textColor){
		// A background of -1 leaves both bars uncolored. The text color is always applied, and -1
		// there falls back to the theme color.
		if (bgColor != -1){
			toolbarSwatchColor = bgColor;
			
			//  colored bar behind episode info
			LinearLayout controlsLayout = (LinearLayout)findViewById(R.id.music_controls);
			if (controlsLayout != null){
				controlsLayout.setBackgroundColor(toolbarSwatchColor);
			}
			//  colored bar behind episode header info
			LinearLayout headerLayout = (LinearLayout)findViewById(R.id.episode_header);
			if (headerLayout != null){
				headerLayout.setBackgroundColor(toolbarSwatchColor);
			}
		}
		applyToolbarColor(textColor);
	
		
	}
	
	@Override
	protected boolean isParentReachable() {
		return navigationHelper.isReachable(this, "material");
	}

	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}

	@Override
	protected boolean isDetailActivity() {
		return true;
	}

	@Override
	public String[] getParentClassNamesArray() {
		return getResources().getStringArray(
				R.array.activity_000_classes);
	}

	@Override
	protected void setContentView() {
		setContentView(R.layout.audio_episode_main);
	}

	@Override
	public void onBackPressed() {
		finish();
		super.onBackPressed();
	}

	/**
	 * Ids 11 to 19 match onCreateContextMenu: download and play, download, cancel, stream, play,
	 * pause, stop, rewind and delete. Only 11, 14 and 15 reach the analytics event at the end; the
	 * others return directly.
	 */
	@Override
	public boolean onContextItemSelected(MenuItem item) {

		Intent serviceIntent;
		switch (item.getItemId()) {
		case 11:
			if (playlist == null)
				return true;
			AudioItem episode = playlist.getItem(trackIndex);
			if (episode == null)
				return true;

			// A fresh id for each request goes into the pending intent that plays this track.
			int intentId = IdGenerator.nextId();
			
			// Specify the PendingIntent for the download
			PendingIntent pendingNotification = Podcast7934
					.createPlayPendingIntent(
							this,
							playlist, trackIndex, episode.title,
							intentId);
			// With the cache bound, the download is queued directly. Otherwise a DOWNLOAD intent
			// with AUTOPLAY true and the same pending intent starts the cache service.
			if (audioCacheService != null)
				audioCacheService.queueDownload(getCurrentFileUrl(),
						false, true, pendingNotification);
			else {
				serviceIntent = new Intent(
						"com.mivorio.dev128364.app129234.AudioCache.action.DOWNLOAD", null,
						getApplicationContext(), AudioCacheService.class);
				serviceIntent.putExtra(
						"com.mivorio.dev128364.app129234.extra.FROM_URI",
						getCurrentFileUrl());
				serviceIntent.putExtra(
						"com.mivorio.dev128364.app129234.extra.AUTOPLAY", true);
				serviceIntent
						.putExtra(
								"com.mivorio.dev128364.app129234.extra.AUTOPLAY_INTENT",
								pendingNotification);
				startService(serviceIntent);
			}
			break;

		// Plain download: no pending intent, and AUTOPLAY is false when an intent is sent.
		case 12:
			if (audioCacheService != null)
				audioCacheService.startDownload(
						getCurrentFileUrl(), false);
			else {
				serviceIntent = new Intent(
						"com.mivorio.dev128364.app129234.AudioCache.action.DOWNLOAD", null,
						getApplicationContext(), AudioCacheService.class);
				serviceIntent.putExtra(
						"com.mivorio.dev128364.app129234.extra.FROM_URI",
						getCurrentFileUrl());
				serviceIntent.putExtra(
						"com.mivorio.dev128364.app129234.extra.AUTOPLAY", false);
				startService(serviceIntent);
			}
			return true;

		case 13:
			if (audioCacheService != null)
				audioCacheService.cancelDownload(getCurrentFileUrl());
			return true;
			
		case 14:
			// Stream always forces STREAM mode, while play (15) uses the mode read from
			// preferences.
			playEpisode(PlayMode.STREAM);
			break;

		case 15:
			playEpisode(playbackMode);
			break;

		case 16:
			if (isPlayingCurrentTrack())
				pausePlayback();
			return true;

		case 17:
			if (isPlaylistActive()) {
				serviceIntent = new Intent("com.mivorio.dev128364.app129234.audio.action.STOP", null,
						getApplicationContext(), AudioService.class);
				startService(serviceIntent);
			}
			return true;

		case 18:
			// Rewind seeks the service to 0 and clears the stored progress of the playlist's
			// current item. The seek bar itself is reset only when the service is on the shown
			// track.
			if (isPlaylistActive()) {
				audioService.seekTo(0);
				if (audioCacheService != null && playlist != null) {
					AudioItem currentItem = playlist.getCurrentItem();
					if (currentItem != null)
						audioCacheService.setProgress(currentItem.url, 0);
				}
				if (getSeekBar() != null && isPlayingCurrentTrack()) {
					seekBar.setProgress(0);
					setCurrentTimeText("0:00");
				}
			}
			return true;
			
		case 19:
			if (audioCacheService != null) {
				audioCacheService.deleteCachedFile(getCurrentFileUrl());
			} else {
				serviceIntent = new Intent(
						"com.mivorio.dev128364.app129234.AudioCache.action.DELETE", null,
						getApplicationContext(), AudioCacheService.class);
				serviceIntent.putExtra(
						"com.mivorio.dev128364.app129234.extra.FROM_URI",
						getCurrentFileUrl());
				startService(serviceIntent);
			}
			return true;

		default:
			return super.onContextItemSelected(item);
		}

		getActivityTitleForAnalytics();
		String category = "Podcast Episode";
		Analytics.trackEvent(category, "Play", "Podcast7934");

		return true;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		// Obtained here because onStart registers the receivers through it.
		localBroadcastManager = LocalBroadcastManager.getInstance(this);

		setToolbarTitle(R.string.Podcast7934_activity_title);
		// The controls stub is filled with the episode controls layout. NO_ID lets the inflated
		// root keep its own id from that layout.
		ViewStub audioControlsStub = (ViewStub) findViewById(R.id.music_controls);
		if (audioControlsStub != null) {
			audioControlsStub.setLayoutResource(R.layout.episode_controls);
			audioControlsStub.setInflatedId(ViewStub.NO_ID);
			View audioControlsView = audioControlsStub.inflate();
			if (audioControlsView == null)
				audioControlsStub.setVisibility(View.GONE);
		}
		if (playButton == null)
			playButton = (ImageButton) findViewById(R.id.play);
		if (playButton != null) {
			playButton.setOnClickListener(playClickListener);
			// Registering the buttons gives a long press the playback and download context menu.
			registerForContextMenu(playButton);
		}
		if (pauseButton == null)
			pauseButton = (ImageButton) findViewById(R.id.pause);
		if (pauseButton != null) {
			pauseButton.setOnClickListener(pauseClickListener);
			registerForContextMenu(pauseButton);
		}
		if (buttonsView == null)
			buttonsView = findViewById(R.id.buttons);
		if (buttonsView != null) {
			registerForContextMenu(buttonsView);
		}

		if (this.podcastId == -1)
			this.podcastId = AppInfo.getActivityIndex(this, "com.mivorio.dev128364.app129234.Podcast7934");
		
		if (savedInstanceState != null) {
			// Restores the index that onSaveInstanceState wrote under "Track".
			trackIndex = savedInstanceState.getInt("Track");
			if (playlist != null && trackIndex != -1)
				showTrack(trackIndex);
		}

		if (playlist != null && trackIndex == -1) {
			Intent intent = getIntent();
			if (intent != null) {
				int trackIndex = intent != null ? intent.getIntExtra(
						"TRACK_INDEX", -1)
						: -1;
				playlist = Podcast7934_PlaylistManager.getCurrentPlaylist();
				showTrack(trackIndex);
			}
		}
		
		AdLoader.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout), ViewUtils.ScrollDirection.NONE, false);
		// Hardware volume keys adjust the music stream while this screen is shown.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);
		applyToolbarColor(-1);
	}
	
	/**
	 * Nothing is added without both the cache service and a playlist. Remote files that are not
	 * yet cached get download, cancel and stream choices. Cached or non-remote files get play.
	 * Pause and stop appear only when the service is on the shown track.
	 */
	@Override
	public void onCreateContextMenu(ContextMenu menu, View v,
			ContextMenu.ContextMenuInfo menuInfo) {
		super.onCreateContextMenu(menu, v, menuInfo);

		if (menu == null)
			return;

		// Context menu items based on cached state
		// This tells us if we need DOWNLOAD/DELETE/CANCEL DOWNLOAD
		
		menu.setHeaderTitle(R.string.audio_context_menu_title);
		if (audioCacheService != null && playlist != null) {
			AudioItem item = playlist.getItem(trackIndex);
			if (item != null && item.isRemote()
					&& !audioCacheService.isFileReady(getCurrentFileUrl())) {
				// Not cached
				if (downloadAllowed && isDownloadable(getCurrentFileUrl())) {
					addMenuItem(menu,
							11,
							R.string.audio_context_menu_download_and_play);
					addMenuItem(menu,
							12,
							R.string.audio_context_menu_download);
				}
				if (isQueuedOrDownloading(getCurrentFileUrl()))
					addMenuItem(menu,
							13,
							R.string.audio_context_menu_cancel_download);
				String fileUrl = getCurrentFileUrl();
				// Stream is offered unless the cache reports STREAMING, DOWNLOADING, DOWNLOADED,
				// PLAYING or PAUSED for this file.
				boolean canStream = false;
				if (audioCacheService != null) {
					CacheItem.CacheState status = audioCacheService.getStatus(fileUrl);
					canStream = status != CacheItem.CacheState.STREAMING
							&& status != CacheItem.CacheState.DOWNLOADING
							&& status != CacheItem.CacheState.DOWNLOADED
							&& status != CacheItem.CacheState.PLAYING
							&& status != CacheItem.CacheState.PAUSED;
				}

				if (canStream) {
					addMenuItem(menu,
							14,
							R.string.audio_context_menu_stream);
				}
				if (isPlayingCurrentTrack() && audioService.isPlaying()) {
					addMenuItem(menu,
							16, R.string.audio_context_menu_pause);
				}
				if (isPlayingCurrentTrack()
						&& (audioService.isPlaying() || audioService.isPaused())) {
					addMenuItem(menu,
							17, R.string.audio_context_menu_stop);
				}
			} else {
				// Cached or not downloadable
				if (audioService == null) {
					if(!isPlayingCurrentTrack() || !audioService.isPlaying())
						addMenuItem(menu,
								15, R.string.audio_context_menu_play);
				} else {
					if(!isPlayingCurrentTrack() || !audioService.isPlaying())
						addMenuItem(menu,
								15, R.string.audio_context_menu_play);
					if (isPlayingCurrentTrack()
							&& audioService.isPlaying()) {
						addMenuItem(menu,
								16, R.string.audio_context_menu_pause);
					}
					if (isPlayingCurrentTrack()
							&& (audioService.isPlaying() || audioService
									.isPaused())) {
						addMenuItem(menu,
								17, R.string.audio_context_menu_stop);
					}
				}
			}
			// Rewind is offered only once the seek bar has moved past 0.
			if (seekBar != null && seekBar.getProgress() > 0){
				addMenuItem(menu,
						18, R.string.audio_context_menu_rewind);
			}
			// Delete is offered only when the file is fully cached.
			if (audioCacheService.isFileReady(getCurrentFileUrl())){
				addMenuItem(menu,
						19, R.string.audio_context_menu_delete);
			}
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.podcast_episode_options_menu, menu);

		// Items are kept in fields so updateGotoItem and updateDownloadMenuItems can change their
		// visibility later.
		gotoCurrentTrackItem = menu.findItem(R.id.goto_current_track);
		downloadItem = menu.findItem(R.id.download);
		cancelDownloadItem = menu.findItem(R.id.cancel_download);
		deleteItem = menu.findItem(R.id.delete);
		
		// Show or hide the share button
		if (shareEnabled)
		{
			MenuItem share = menu.findItem(R.id.share);
			
			if (share != null){
				share.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				
				if (share != null)
				{
					share.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					share.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		}else
		{
			menu.removeItem(R.id.share);
		}

		// The base class receives the inflater and the populated menu.
		return super.onCreateOptionsMenu(inflater, menu, true);
	}

	@Override
	public void onDelayedAdLoad() {
		super.onDelayedAdLoad();
		AdLoader.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout), ViewUtils.ScrollDirection.NONE, false);
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
	}

	/**
	 * The new intent replaces the stored one, so onStart later reads its TRACK_INDEX. A missing
	 * index (-1) keeps the current track on screen.
	 */
	@Override
	public void onNewIntent(Intent intent) {
		if (intent != null) {
			this.setIntent(intent);
			Playlist intentPlaylist = Podcast7934_PlaylistManager.getCurrentPlaylist();
			if (intentPlaylist != null)
				this.playlist = intentPlaylist;
			int trackIndex = intent.getIntExtra(
					"TRACK_INDEX", -1);
			if (trackIndex != -1)
				showTrack(trackIndex);
		}
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case R.id.goto_current_track:
			// Shows the playlist's current item. When there is none, the toast names either the
			// missing current track or the missing playlist.
			int current = playlist != null ? playlist.getCurrentIndex() : -1;
			if (current != -1)
				showTrack(current);
			else
				Toast
						.makeText(
								this,
								playlist != null ? R.string.no_current_track
										: R.string.error_no_playlist,
								Toast.LENGTH_LONG).show();
			return true;
		case R.id.download:
			if (audioCacheService != null)
				audioCacheService.startDownload(getCurrentFileUrl(),
						false);
			else {
				Intent serviceIntent = new Intent(
						"com.mivorio.dev128364.app129234.AudioCache.action.DOWNLOAD", null,
						getApplicationContext(), AudioCacheService.class);
				serviceIntent.putExtra(
						"com.mivorio.dev128364.app129234.extra.FROM_URI",
						getCurrentFileUrl());
				serviceIntent.putExtra(
						"com.mivorio.dev128364.app129234.extra.AUTOPLAY", false);
				startService(serviceIntent);
			}
			return true;
		case R.id.cancel_download:
			if (audioCacheService != null)
				audioCacheService.cancelDownload(getCurrentFileUrl());
			return true;
		case R.id.delete:
			if (audioCacheService != null)
				audioCacheService.deleteCachedFile(getCurrentFileUrl());
			else {
				Intent serviceIntent = new Intent("com.mivorio.dev128364.app129234.AudioCache.action.DELETE", null,
						getApplicationContext(), AudioCacheService.class);
				serviceIntent.putExtra(
						"com.mivorio.dev128364.app129234.extra.FROM_URI",
						getCurrentFileUrl());
				startService(serviceIntent);
			}
			return true;
		case R.id.rewind:
			if (isPlaylistActive()) {
				audioService.seekTo(0);
				if (audioCacheService != null && playlist != null) {
					AudioItem currentItem = playlist.getCurrentItem();
					if (currentItem != null)
						audioCacheService.setProgress(currentItem.url, 0);
				}
				if (getSeekBar() != null && isPlayingCurrentTrack()) {
					seekBar.setProgress(0);
					setCurrentTimeText("0:00");
				}
			}
			return true;
		case R.id.stop:
			if (isPlaylistActive()) {
				Intent stopIntent = new Intent("com.mivorio.dev128364.app129234.audio.action.STOP", null,
						getApplicationContext(), AudioService.class);
				startService(stopIntent);
			}
			return true;
		case R.id.share:
			// Builds the title, optional details in parentheses, then the episode URL; the result
			// fills the listening_to string. Example: title "Ep 5", no artist and a parseable year
			// give "Ep 5 (short date) url". Without an item, the activity title is shared.
			String status = "";
			String title = getTitle().toString();
			if (playlist != null){
				AudioItem episodeItem = playlist.getItem(trackIndex);
				if (episodeItem != null){
					status = episodeItem.title;
				
					String artist = episodeItem.artist;
					String composer = episodeItem.artist;
					String date = episodeItem.year;
					boolean hasArtist = artist != null && artist.length() > 0;
					boolean hasComposer = composer != null && composer.length() > 0;
					boolean hasDate = date != null && date.length() > 0;
					
					if (hasArtist || hasComposer || hasDate){
						status = status + " (";
						if (hasArtist){
							status = status + artist;
							if (hasComposer){
								status = status + ", " + composer;
							}
							if(hasDate){
								Date dt = DateParser.parse(date);
								if (dt != null){
									status = status + ", " + DateUtils.formatDateTime(this, dt.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL); 
								}
							}
						} else if (hasComposer){
							status = status + composer;
							if (hasDate){
								Date dt = DateParser.parse(date);
								if (dt != null){
									status = status + ", " + DateUtils.formatDateTime(this, dt.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL); 
								}
							}
						} else if (hasDate){
							Date dt = DateParser.parse(date);
							if (dt != null){
								status = status + DateUtils.formatDateTime(this, dt.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
							}
						}
						status = status + ")";
					}
					
					status = status + " ";
					
					status = status + episodeItem.url;
				}
				
				title = status;
			}
			
			Intent sendIntent = new Intent(android.content.Intent.ACTION_SEND);
			sendIntent.setType("text/plain");
			sendIntent.putExtra(android.content.Intent.EXTRA_TEXT,
					getString(R.string.listening_to, title));
			startActivity(sendIntent);
			return true;
			
		case R.id.preferences:
			Intent prefsIntent = new Intent(this,
					PodcastPreferences.class);
			startActivity(prefsIntent);
			return true;

		default:
			return super.onOptionsItemSelected(item);
		}
	}

	@Override
	public void onPause() {
		super.onPause();
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {

		// Every item is recomputed on each preparation rather than only on change.
		if (gotoCurrentTrackItem != null) {
			// Goto is visible when the service holds this playlist and its current index is set
			// and differs from the shown track.
			if (playlist != null && audioService != null) {
				int current = playlist.getCurrentIndex();
				boolean isCurrentTrackPlaying = playlist
						.isSameAs(audioService.getPlaylist());
				gotoCurrentTrackItem.setVisible(isCurrentTrackPlaying
						&& current != -1 && current != trackIndex);
			} else
				gotoCurrentTrackItem.setVisible(false);
		}

		// All download items hide when downloads are not allowed or the cache or playlist is
		// missing.
		if (!downloadAllowed || audioCacheService == null || playlist == null) {
			if (downloadItem != null)
				downloadItem.setVisible(false);
			if (cancelDownloadItem != null)
				cancelDownloadItem.setVisible(false);
			if (deleteItem != null)
				deleteItem.setVisible(false);
		} else {
			// Update the download and cancel download menu items based on the
			// state of the cache
			String currentFileUrl = getCurrentFileUrl();
			
			AudioItem item = playlist.getItem(trackIndex);
			boolean canDownload = item != null && item.isRemote() && !audioCacheService.isFileReady(currentFileUrl);

			if (downloadItem != null)
				downloadItem.setVisible(canDownload
						&& isDownloadable(currentFileUrl));
			// Unlike updateDownloadMenuItems, cancel also shows while the file is only QUEUED.
			if (cancelDownloadItem != null)
				cancelDownloadItem.setVisible(canDownload
						&& isQueuedOrDownloading(currentFileUrl));
			if (deleteItem != null){
				deleteItem.setVisible(item != null && item.isRemote()
						&& audioCacheService.isFileReady(getCurrentFileUrl()));
			}
		}

		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	protected void onRestoreInstanceState(Bundle state) {
		super.onRestoreInstanceState(state);
	}

	@Override
	public void onResume() {
		super.onResume();
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// Read back in onCreate, so the shown track survives recreation.
		outState.putInt("Track", trackIndex);
	}

	@Override
	public void onStart() {
		super.onStart();
		
		// When none is held, the playlist comes from Podcast7934_PlaylistManager. An already
		// chosen trackIndex wins over the intent's TRACK_INDEX.
		if (playlist == null)
			playlist = Podcast7934_PlaylistManager.getCurrentPlaylist();
		if (playlist != null){
			if (trackIndex != -1){
				showTrack(trackIndex);
			} else {
				Intent intent = getIntent();
				if (intent != null){
					int trackIndex = intent.getIntExtra("TRACK_INDEX", -1);
					if (trackIndex != -1)
						showTrack(trackIndex);
				}
			}
		}

		playbackMode = PodcastPreferences.getDefaultPlayMode(this);
		
		// Binds with a START intent carrying player type 2. audioServiceBinding stays true until
		// onStop, so a pending bind is not repeated.
		if (!audioServiceBound && !audioServiceBinding) {
			audioServiceBinding = true;
			Intent serviceIntent = new Intent("com.mivorio.dev128364.app129234.audio.action.START", null,
					getApplicationContext(), AudioService.class);
			serviceIntent.putExtra("com.mivorio.dev128364.app129234.extra.PLAYER_TYPE",
					2);
			bindService(serviceIntent, audioServiceConnection,
					Context.BIND_AUTO_CREATE);
		}
		
		// The cache service is both started and bound; BIND_ABOVE_CLIENT ranks it above this
		// activity. If it is still bound, the index files are switched and preloaded again, as in
		// onServiceConnected.
		if (!audioCacheServiceBound && !audioCacheServiceStarted){
			audioCacheServiceStarted = true;
			Intent audioCacheIntent = new Intent(
					"com.mivorio.dev128364.app129234.AudioCache.action.START", null,
					getApplicationContext(), AudioCacheService.class);
			startService(audioCacheIntent);
			bindService(audioCacheIntent, audioCacheServiceConnection, 
					Context.BIND_AUTO_CREATE | 
					Context.BIND_ABOVE_CLIENT);
			
		} else if (audioCacheServiceBound && audioCacheService != null){
			audioCacheService.switchFile("audio_cache.dat");
			audioCacheService.preloadFile("Podcast7934_cache.dat");
		}
		
		// Each receiver is created and registered only while its field is null. onStop unregisters
		// it and clears the field, so each start registers it once.
		if (audioServiceReceiver == null) {
			IntentFilter intentFilter = new IntentFilter(
					"com.mivorio.dev128364.app129234.broadcast.STATE_CHANGED");
			intentFilter
					.addAction("com.mivorio.dev128364.app129234.broadcast.NOW_PLAYING_TEXT_CHANGED");
			intentFilter.addAction("com.mivorio.dev128364.app129234.broadcast.POSITION_CHANGED");
			intentFilter.addAction("com.mivorio.dev128364.app129234.broadcast.TRACK_CHANGED");
			intentFilter.addAction("com.mivorio.dev128364.app129234.broadcast.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			audioServiceReceiver = new AudioServiceReceiver();
			if (audioServiceReceiver != null) {
				localBroadcastManager.registerReceiver(
						audioServiceReceiver, intentFilter);
			}
		}
		
		if (fileDownloaderReceiver == null){
			IntentFilter intentFilter = new IntentFilter(
					"com.mivorio.dev128364.app129234.FileDownloader.broadcast.DOWNLOADED");
			intentFilter.addAction("com.mivorio.dev128364.app129234.FileDownloader.broadcast.PROGRESS");
			intentFilter.addAction("com.mivorio.dev128364.app129234.FileDownloader.broadcast.CANCELLED");
			intentFilter.addAction("com.mivorio.dev128364.app129234.FileDownloader.broadcast.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			fileDownloaderReceiver = new FileDownloaderReceiver();
			if (fileDownloaderReceiver != null) {
				localBroadcastManager.registerReceiver(
						fileDownloaderReceiver, intentFilter);
			}	
		}

		if (audioCacheServiceReceiver == null){
			IntentFilter intentFilter = new IntentFilter(
					"com.mivorio.dev128364.app129234.AudioCache.broadcast.DOWNLOADED");
			intentFilter.addAction("com.mivorio.dev128364.app129234.AudioCache.broadcast.STATUS_CHANGE");
			intentFilter.addAction("com.mivorio.dev128364.app129234.AudioCache.broadcast.ALREADY_IN_CACHE");
			intentFilter.addAction("com.mivorio.dev128364.app129234.AudioCache.broadcast.DELETED");
			intentFilter.addAction("com.mivorio.dev128364.app129234.AudioCache.broadcast.CANCELLED");
			intentFilter.addAction("com.mivorio.dev128364.app129234.AudioCache.broadcast.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			audioCacheServiceReceiver = new AudioCacheServiceReceiver();
			if (audioCacheServiceReceiver != null) {
				localBroadcastManager.registerReceiver(
						audioCacheServiceReceiver, intentFilter);
			}	
		}
		
		// Returns at once while the player is not yet bound; onServiceConnected calls it again
		// after binding.
		updateSeekBar();
	}

	@Override
	public void onStop() {
		super.onStop();
		
		// The cache is saved first, while its reference is still set. After unbinding, the flags
		// are reset so the next onStart binds afresh, and the cached status and seek bar views are
		// dropped.
		AudioCacheService.requestSave(this, audioCacheService);

		if (audioServiceBound) {
			unbindService(audioServiceConnection);
			audioServiceBound = false;
			audioServiceBinding = false;
			audioService = null;
		}
		if (audioCacheServiceBound){
			unbindService(audioCacheServiceConnection);
			audioCacheServiceBound = false;
			audioCacheServiceStarted = false;
			audioCacheService = null;
		}
		if (audioServiceReceiver != null) {
			localBroadcastManager
					.unregisterReceiver(audioServiceReceiver);
			audioServiceReceiver = null;
		}
		if (fileDownloaderReceiver != null) {
			localBroadcastManager
					.unregisterReceiver(fileDownloaderReceiver);
			fileDownloaderReceiver = null;
		}
		if (audioCacheServiceReceiver != null) {
			localBroadcastManager
					.unregisterReceiver(audioCacheServiceReceiver);
			audioCacheServiceReceiver = null;
		}
		statusView = null;
		seekBar = null;
	}

	/**
	 * Handles player broadcasts: state changes, positions, track changes and errors, each checked
	 * against the shown track.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			
			if ("com.mivorio.dev128364.app129234.broadcast.STATE_CHANGED".equals(action)) {
				String stateString = intent
						.getStringExtra("com.mivorio.dev128364.app129234.extra.STATE");
				int playerType = intent.getIntExtra(
						"com.mivorio.dev128364.app129234.extra.PLAYER_TYPE",
						0);
				AudioItem currentItem = intent.getParcelableExtra("com.mivorio.dev128364.app129234.extra.CURRENT_ITEM");
				
				// A state is applied only when it is for player type 2 and for the playlist's
				// current item, and that item is the one shown. Any other state resets the seek
				// bar, shows the play button and stops blinking.
				if (playerType == 2
						&& playlist != null
						&& currentItem != null
						&& playlist.getCurrentIndex() == trackIndex
						&& currentItem.isSameAs(playlist.getCurrentItem())){
					
					// The STATE extra must be the exact name of an AudioService.PlayerState constant.
					// Enum valueOf throws on any other string or on null.
					AudioService.PlayerState newState = AudioService.PlayerState.valueOf(stateString);
					
					updatePlaybackState(newState);
					
					if (newState == AudioService.PlayerState.Playing)
						updateGotoItem();
				} else {
					resetProgress();
					updateControlButtons(false);
					stopBlinking();
				}
			} else if ("com.mivorio.dev128364.app129234.broadcast.POSITION_CHANGED".equals(action)) {
				String fileUrl = intent
						.getStringExtra("com.mivorio.dev128364.app129234.extra.FILE");
				// Positions for other files are ignored. For the shown file, the seek bar follows
				// and the position is saved in the cache.
				if (isCurrentTrackFile(fileUrl)) {
					int position = intent.getIntExtra("com.mivorio.dev128364.app129234.extra.SEEK_POSITION", 0);
					
					if (getSeekBar() != null) {
						seekBar.setProgress(position);
						setCurrentTimeText(TimeFormatter.formatTime(position));
					}
					
					if (audioCacheService != null) {
						audioCacheService.setProgress(
								fileUrl, position);
					}
				}
			} else if ("com.mivorio.dev128364.app129234.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
				// nothing to update for now playing text
			} else if ("com.mivorio.dev128364.app129234.broadcast.TRACK_CHANGED".equals(action)) {
				int trackIndex = intent.getIntExtra("com.mivorio.dev128364.app129234.extra.TRACK_INDEX", -1);
				// A new track of this playlist is shown only when it differs from the current one.
				if (isPlaylistActive() && trackIndex !=
						Podcast7934_Episode.this.trackIndex) {
					showTrack(trackIndex);
				}
			} else if ("com.mivorio.dev128364.app129234.broadcast.ERROR".equals(action)) {
				// Errors are shown only while the player is bound.
				if (audioService == null)
					return;
				updateStatusText(CacheItem.CacheState.ERROR);
			}
		}
	};

	/**
	 * Handles downloader broadcasts, each filtered to the shown file's URL, and refreshes the
	 * download menu items after each one.
	 */
	public class FileDownloaderReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			
			if ("com.mivorio.dev128364.app129234.FileDownloader.broadcast.PROGRESS".equals(action)) {
				// If download progress is for this view
				String fileUrl = intent
						.getStringExtra("com.mivorio.dev128364.app129234.extra.FROM_URI");
				if (fileUrl != null && fileUrl.length() > 0
						&& fileUrl.equals(getCurrentFileUrl())) {
					long progressBytes = intent.getLongExtra(
							"com.mivorio.dev128364.app129234.extra.PROGRESS_BYTES", 0);
					long totalBytes = intent.getLongExtra(
							"com.mivorio.dev128364.app129234.extra.TOTAL_BYTES", 0);
					// With a known total, the bar shows progress out of total in toProgressUnits
					// units and hides once progress reaches the total. An unknown total of 0 or
					// less shows only the byte count.
					if (totalBytes > 0) {
						setStatusMessage(TimeFormatter.formatByteProgress(context,
								progressBytes, totalBytes, context.getString(R.string.downloading_x_of_y_bytesize)));
						int progress = TimeFormatter.toProgressUnits(progressBytes);
						int total = TimeFormatter.toProgressUnits(totalBytes);

						if (downloadProgress == null)
							downloadProgress = (ProgressBar) findViewById(R.id.download_progress);
						if (downloadProgress != null) {
							downloadProgress.setMax(total);
							downloadProgress.setProgress(progress);
							downloadProgress
									.setVisibility(progress < total ? View.VISIBLE
											: View.GONE);
						}
					} else {
						setStatusMessage(TimeFormatter
								.formatByteCount(context, progressBytes, context.getString(R.string.downloading_x_bytesize)));
					}
					updateDownloadMenuItems();

				}
			} else if ("com.mivorio.dev128364.app129234.FileDownloader.broadcast.CANCELLED"
					.equals(action)) {
				String fileUrl = intent
						.getStringExtra("com.mivorio.dev128364.app129234.extra.FROM_URI");
				if (fileUrl != null && fileUrl.length() > 0
						&& fileUrl.equals(getCurrentFileUrl())) {
					updateStatusText(CacheItem.CacheState.CANCELLED);
					hideDownloadProgress();
					updateDownloadMenuItems();
				}
			} else if ("com.mivorio.dev128364.app129234.FileDownloader.broadcast.ERROR".equals(action)) {
				String fileUrl = intent
						.getStringExtra("com.mivorio.dev128364.app129234.extra.FROM_URI");
				if (fileUrl != null && fileUrl.length() > 0
						&& fileUrl.equals(getCurrentFileUrl())) {
					String errorMessage = intent
							.getStringExtra("com.mivorio.dev128364.app129234.extra.ERROR_MESSAGE");
					// A non-empty message is shown in the error text; otherwise the generic ERROR
					// status is used.
					if (errorMessage != null && errorMessage.length() > 0)
						setStatusMessage(context.getString(
								R.string.error_message, errorMessage));
					else
						updateStatusText(CacheItem.CacheState.ERROR);
					hideDownloadProgress();
					updateDownloadMenuItems();
				}
			}
		}
	};

	/**
	 * Handles cache broadcasts for the shown file: finished or already cached downloads, status
	 * changes, deletions, cancellations and errors.
	 */
	public class AudioCacheServiceReceiver extends BroadcastReceiver{
		
		@Override
		public void onReceive(Context context, Intent intent){
			String action = intent.getAction();
			
			if ("com.mivorio.dev128364.app129234.AudioCache.broadcast.DOWNLOADED".equals(action)
					|| "com.mivorio.dev128364.app129234.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action)){
				String fileUrl = intent
						.getStringExtra("com.mivorio.dev128364.app129234.extra.FROM_URI");
				if (fileUrl != null && fileUrl.length() > 0
						&& fileUrl.equals(getCurrentFileUrl())) {
					hideDownloadProgress();
					updateDownloadMenuItems();
					updateStatusText(CacheItem.CacheState.DOWNLOADED);
					
					if (fileUrl != null
							&& audioCacheService != null
							&& playlist != null) {
						// Store the current playback position with the status
						int position;
						// When the service is on this track, its live position is stored along
						// with DOWNLOADED; otherwise only the status changes and the saved
						// position stays.
						if (isPlayingCurrentTrack())
						{
							position = audioService
							.getPosition();
						}
						else
						{
							position = -1;
						}
						if (position != -1) {
							audioCacheService.setProgressAndStatus(fileUrl,
									position,
									CacheItem.CacheState.DOWNLOADED);
						} else
							audioCacheService.setStatus(fileUrl,
									CacheItem.CacheState.DOWNLOADED);
					}
				}
			} else if ("com.mivorio.dev128364.app129234.AudioCache.broadcast.DOWNLOADING".equals(action)){
				String fileUrl = intent
						.getStringExtra("com.mivorio.dev128364.app129234.extra.FROM_URI");
				
				if (fileUrl != null && fileUrl.length() > 0 
						&& fileUrl.equals(getCurrentFileUrl())){
					updateDownloadMenuItems();
				}
			} else if ("com.mivorio.dev128364.app129234.AudioCache.broadcast.STATUS_CHANGE".equals(action)){
				String fileUrl = intent
						.getStringExtra("com.mivorio.dev128364.app129234.extra.FILE");
				if (fileUrl != null && fileUrl.length() > 0
						&& fileUrl.equals(getCurrentFileUrl())){
					String status = intent.getStringExtra("com.mivorio.dev128364.app129234.extra.STATUS");
					if (status != null){
						// The STATUS extra must be the exact name of a CacheItem.CacheState constant,
						// or valueOf throws. A null extra is skipped above.
						CacheItem.CacheState item = CacheItem.CacheState.valueOf(status);
						updateStatusText(item);
						updateDownloadMenuItems();
					}
				}
			} else if ("com.mivorio.dev128364.app129234.AudioCache.broadcast.DELETED".equals(action)){
				String fileUrl = intent
						.getStringExtra("com.mivorio.dev128364.app129234.extra.FROM_URI");
				if (fileUrl != null && fileUrl.length() > 0
						&& fileUrl.equals(getCurrentFileUrl())){
					// The deleted message stays for 4500 ms. The status is then recomputed:
					// playing or paused from the service, otherwise the cache status, and the menu
					// items are refreshed.
					setStatusMessage(context.getString(R.string.status_deleted));
					if (handler != null){
						handler.postDelayed(new Runnable(){

							@Override
							public void run() {
								if (audioService != null){
									if (audioService.isPlaying())
										updateStatusText(CacheItem.CacheState.PLAYING);
									else if (audioService.isPaused())
										updateStatusText(CacheItem.CacheState.PAUSED);
									else if (audioCacheService != null){
										updateStatusText(audioCacheService.getStatus(getCurrentFileUrl()));
									}
								} else if (audioCacheService != null){
									updateStatusText(audioCacheService.getStatus(getCurrentFileUrl()));
								}
								updateDownloadMenuItems();
							}
							
						}, 4500);
					}
					
					Toast.makeText(Podcast7934_Episode.this, context.getString(R.string.downloaded_file_deleted), Toast.LENGTH_LONG).show();
				}
			} else if ("com.mivorio.dev128364.app129234.AudioCache.broadcast.CANCELLED".equals(action)){
				String fileUrl = intent
							.getStringExtra("com.mivorio.dev128364.app129234.extra.FILENAME");
				// This broadcast carries its URL under FILENAME rather than FROM_URI.
				if (fileUrl != null && fileUrl.length() > 0
						&& fileUrl.equals(getCurrentFileUrl())){
					updateStatusText(CacheItem.CacheState.CANCELLED);
					updateDownloadMenuItems();
				}
			} else if ("com.mivorio.dev128364.app129234.AudioCache.broadcast.ERROR".equals(action)){
				String fileUrl = intent
						.getStringExtra("com.mivorio.dev128364.app129234.extra.FILE");
				if (fileUrl != null && fileUrl.length() > 0
						&& fileUrl.equals(getCurrentFileUrl())){
					String errorMessage = intent
					.getStringExtra("com.mivorio.dev128364.app129234.extra.ERROR_MESSAGE");
					if (errorMessage != null && errorMessage.length() > 0)
						setStatusMessage(context.getString(
							R.string.error_message, errorMessage));
					else
						updateStatusText(CacheItem.CacheState.ERROR);
					
					updateDownloadMenuItems();
				}
			} else if ("com.mivorio.dev128364.app129234.AudioCache.broadcast.LOADED".equals(action)){
				String fileName = intent.getStringExtra("com.mivorio.dev128364.app129234.extra.FILENAME");
				if (fileName != null){
					if (fileName.equals("audio_cache.dat") || fileName.equals("Podcast7934_cache.dat"))
						updateDownloadMenuItems();
				}
			}
		}
		
	}
}
