/*
 * Shows one episode of a podcast playlist and drives its playback, download and cache state
 * through two bound services. onStart takes the playlist from Podcast14956_PlaylistManager,
 * redraws the chosen track with showTrack, binds AudioService and AudioCacheService and registers
 * three local broadcast receivers; onStop saves cache data and undoes each of these steps. Play,
 * pause, seek and the context and options menus send intents or make direct calls to the services.
 * The receivers feed state, position and download progress back into the status text, seek bar and
 * menu items. Most helpers read the shared fields trackIndex and playlist, through getCurrentFile,
 * to decide whether a service event or action concerns the episode on screen.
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

import com.mivorio.dev128364.app129234.AudioService.PlayerState;
import com.mivorio.dev128364.app129234.CacheItem.CacheState;

import java.util.Date;

/**
 * The small overrides at the top answer MivorioActivity's hooks; the rest is playback wiring, and
 * each service reference is non-null only between its onServiceConnected callback and onStop or a
 * disconnect.
 */
public class Podcast14956_Episode extends MivorioActivity
{
	/**
	 * Static, so one value is shared by all instances; it gates the download entries in
	 * onCreateContextMenu and in onPrepareOptionsMenu.
	 */
	private static boolean            downloadAllowed    = true;
    /**
     * Shared by all instances; isParentReachable passes each check to it with this activity and
     * the key "material".
     */
    private static ParentReachability parentReachability = new ParentReachability();

	/**
	 * AppInfo index for this screen, looked up once in onCreate while still -1; showTrack later
	 * uses it to fetch the playlist title sent with the Show Track analytics event.
	 */
	int appInfoId = -1;

	/**
	 * Bound-service reference; it is null until the ServiceConnection reports a live instance and
	 * is set back to null in onStop or on disconnect, so callers guard it directly or through
	 * isPlaylistActive and isPlayingTrack.
	 */
	private AudioService audioService;
	/**
	 * Receiver fields double as registration flags: onStart registers a receiver only while its
	 * field is null, and onStop unregisters it and nulls the field.
	 */
	private AudioServiceReceiver audioServiceReceiver;
	private FileDownloaderReceiver fileDownloaderReceiver;
    private AudioCacheService    audioCacheService;
    private AudioCacheServiceReceiver audioCacheServiceReceiver;

	/**
	 * Index in playlist of the episode on screen, or -1 before one is shown; showTrack sets it and
	 * onCreate restores it from the saved "Track" value, and getCurrentFile and the track checks
	 * read it.
	 */
	private int trackIndex = -1;
    /**
     * Last toolbar swatch color painted behind the controls and the header; it is kept only when a
     * value other than -1 arrives.
     */
    private int swatchColor;
    /**
     * When true the share item is pinned to the toolbar with its icon; when false
     * onCreateOptionsMenu removes it.
     */
    private boolean showShareMenu = true;
	/**
	 * Play mode used by the play button and the Play menu entry; onStart replaces this default
	 * with the saved preference, while Stream this always passes STREAM.
	 */
	private PlayMode playerType = PlayMode.STREAM;
	/**
	 * Handler created on the main thread; it runs the delayed status restore after a cached file
	 * is deleted.
	 */
	private final Handler handler = new Handler();
	/**
	 * Visibility the blinker applies to the current-time view on its next tick, flipped after each
	 * tick.
	 */
	private boolean blinkVisible;
	/**
	 * Color for the control icons and texts until applyTint replaces it with the toolbar theme's
	 * text color or the toolbar title color.
	 */
	private int tintColor = 0xDFFFFFFF;
    private Playlist playlist;
    /**
     * audioBound turns true once the connection holds a service; audioBinding is set as soon as a
     * bind is requested, so onStart does not bind a second time while the first bind is pending.
     */
    private boolean audioBound;
    private boolean audioBinding;

    /**
     * Options-menu items kept from onCreateOptionsMenu so their visibility can change later
     * without a lookup; they stay null until the menu exists, hence the null checks wherever they
     * are used.
     */
    private MenuItem gotoCurrentItem;
    private MenuItem downloadItem;
    private MenuItem cancelDownloadItem;
    private MenuItem deleteItem;
    /**
     * Views are found lazily on first use and then cached; statusView and seekBar are cleared in
     * onStop so the next use finds them again.
     */
    private ProgressBar downloadProgress;
	private TextView timeCurrentView;
	private TextView timeTotalView;
	private ImageButton playButton;
	private ImageButton pauseButton;
	private View buttonsView;
	private TextView statusView;
	private SeekBar seekBar;
	/**
	 * The listener instances are kept so updatePlayPauseButtons can hand the same objects to the
	 * buttons row as playback toggles.
	 */
	private PlayClickListener playClickListener = new PlayClickListener();
	private PauseClickListener pauseClickListener = new PauseClickListener();
    /**
     * Obtained in onCreate; all three receivers are registered with this in-process manager in
     * onStart and removed from it in onStop.
     */
    private LocalBroadcastManager localBroadcastManager;

    /**
     * Same pairing as audioBound and audioBinding, applied to the cache service.
     */
    private boolean cacheBound;
    private boolean cacheBindRequested;

    @Override
    protected String getActivityTitleForAnalytics() {
        // Analytics title, taken from the same string resource onCreate uses for the toolbar
        // title.
        return getString(R.string.Podcast14956_activity_title);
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
	public String[] getParentClassNamesArray()
	{
		// Parent class names come from a string-array resource.
		return getResources().getStringArray(R.array.activity_000_classes);
	}

    @Override
	protected boolean isDetailActivity()
	{
		return true;
	}

	@Override
	public void onBackPressed() {
		// The activity is finished first, and the default back handling then runs as well.
		finish();
		super.onBackPressed();
	}

    @Override
    protected boolean isParentReachable() {
        // The check is delegated to the shared ParentReachability instance with the key
        // "material".
        return parentReachability.isReachable(this, "material");
    }

    @Override
	protected boolean isToolbarEnabled()
	{
		return true;
	}

	@Override
	public boolean onContextItemSelected(MenuItem item)
	{
		// Ids 11 to 19 are the literal ids onCreateContextMenu gives its entries through
		// addMenuItem, so both places must keep the same numbers; any other id goes to the
		// superclass.
		switch (item.getItemId())
		{
			case 11: // Download and play
				if (playlist != null)
				{
					final AudioItem audioItem = playlist.getItem(trackIndex);
					if (audioItem != null)
					{
                        // A fresh request code per request keeps this PendingIntent apart from
                        // earlier ones, since Android returns an existing PendingIntent when the
                        // request code and intent match.
                        final int requestCode = IdGenerator.nextId();
						// Built by Podcast14956 from this playlist and track; the cache service
						// fires it when the download ends so playback starts at that point.
						final PendingIntent onFinishedIntent = Podcast14956.createPlayPendingIntent(this, playlist, trackIndex, audioItem.title, requestCode);
                        // With the cache service bound the download is queued directly; otherwise
                        // the same file and pending intent travel as extras of a DOWNLOAD intent,
                        // so the request still works before the bind completes.
                        if (audioCacheService != null)
                        {
                            audioCacheService.queueDownload(getCurrentFile(), false, true, onFinishedIntent);
                        }
                        else
                        {
                            final Intent intent = new Intent("com.mivorio.dev128364.app129234.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.mivorio.dev128364.app129234.extra.FROM_URI", getCurrentFile());
                            intent.putExtra("com.mivorio.dev128364.app129234.extra.AUTOPLAY", true);
                            intent.putExtra("com.mivorio.dev128364.app129234.extra.AUTOPLAY_INTENT", onFinishedIntent);
                            startService(intent);
                        }
						getActivityTitleForAnalytics();
                        Analytics.trackEvent("Podcast Episode", "Play", "Podcast14956");
					}
				}
				break;

			case 12: // Download
                // Same routing as Download and play, but AUTOPLAY is false and no pending intent
                // is attached, so the file is only fetched.
                if (audioCacheService != null)
                {
                    audioCacheService.startDownload(getCurrentFile(), false);
                }
                else
                {
                    final Intent intent = new Intent("com.mivorio.dev128364.app129234.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                    intent.putExtra("com.mivorio.dev128364.app129234.extra.FROM_URI", getCurrentFile());
                    intent.putExtra("com.mivorio.dev128364.app129234.extra.AUTOPLAY", false);
                    startService(intent);
                }
				break;

			case 13: // Cancel download
				// Cancelling needs the bound service; without it the menu choice does nothing.
				if (audioCacheService != null)
				{
					audioCacheService.cancelDownload(getCurrentFile());
				}
				break;

			case 14: // Stream this
				// Forces streaming, whatever the saved play mode is.
				playTrack(PlayMode.STREAM);
				getActivityTitleForAnalytics();
                Analytics.trackEvent("Podcast Episode", "Play", "Podcast14956");
				break;

			case 15: // Play
				// Uses the play mode loaded from preferences in onStart, the same path the play
				// button takes.
				playTrack(playerType);
				getActivityTitleForAnalytics();
                Analytics.trackEvent("Podcast Episode", "Play", "Podcast14956");
				break;

            case 16: // Pause
                // Pause only applies when the service is on this playlist at the shown track;
                // pausePlayback checks the same conditions again.
                if (isPlayingTrack())
                {
                    pausePlayback();
                }
                break;

			case 17: // Stop
				// Stop is sent as an intent, and only while the service holds this playlist, so
				// playback started from another playlist is left alone.
				if (isPlaylistActive())
				{
					final Intent intent = new Intent("com.mivorio.dev128364.app129234.audio.action.STOP", null, getApplicationContext(), AudioService.class);
					startService(intent);
				}
				break;

			case 18: // Rewind
				if (isPlaylistActive())
				{
					// isPlaylistActive guarantees audioService here. The stored position is reset
					// for the playlist's current item, while the seek bar and time text are reset
					// only when that item is the one on screen.
					audioService.seekTo(0);
                    if (audioCacheService != null && playlist != null)
                    {
                        final AudioItem audioItem = playlist.getCurrentItem();
                        if (audioItem != null)
                        {
                            audioCacheService.setProgress(audioItem.url, 0);
                        }
                    }
					if (getSeekBar() != null && isPlayingTrack())
					{
						seekBar.setProgress(0);
						setCurrentTime("0:00");
					}
				}
				break;

			case 19: // Delete
				if (audioCacheService != null)
				{
					// Deletion falls back to a DELETE intent when the cache service is not bound,
					// as the download entries do.
					audioCacheService.deleteCachedFile(getCurrentFile());
				}
				else
				{
					final Intent intent = new Intent("com.mivorio.dev128364.app129234.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
					intent.putExtra("com.mivorio.dev128364.app129234.extra.FROM_URI", getCurrentFile());
					startService(intent);
				}
				break;

			default:
				return super.onContextItemSelected(item);
		}
		// Returning true marks the item as handled.
		return true;
	}

	@Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        // Obtained first, because onStart registers the receivers with it.
        localBroadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Podcast14956_activity_title);

		// The controls layout is swapped into the stub here; setInflatedId(-1) passes View.NO_ID,
		// so the inflated root keeps the id from its own layout, and a null result hides the stub.
		final ViewStub viewStub = (ViewStub) findViewById(R.id.music_controls);
		if (viewStub != null) {
			viewStub.setLayoutResource(R.layout.episode_controls);
			viewStub.setInflatedId(-1);
			final View inflatedView = viewStub.inflate();
			if (inflatedView == null)
				viewStub.setVisibility(View.GONE);
		}

		// Play, pause and the buttons row are registered for context menus, so a long press opens
		// the menu built in onCreateContextMenu while a tap plays or pauses.
		if (playButton == null)
			playButton = (ImageButton)findViewById(R.id.play);
		if (playButton != null) {
			playButton.setOnClickListener(playClickListener);
			registerForContextMenu(playButton);
		}
		if (pauseButton == null)
			pauseButton = (ImageButton)findViewById(R.id.pause);
		if (pauseButton != null) {
			pauseButton.setOnClickListener(pauseClickListener);
			registerForContextMenu(pauseButton);
		}
		if (buttonsView == null)
			buttonsView = findViewById(R.id.buttons);
		if (buttonsView != null)
			registerForContextMenu(buttonsView);

        // The index is looked up only once per instance, while it still holds -1.
        if (appInfoId == -1)
        {
            appInfoId = AppInfo.getActivityIndex(this, "com.mivorio.dev128364.app129234.Podcast14956");
        }

		if (savedInstanceState != null)
		{
			// Reads back the index onSaveInstanceState stored under "Track"; since trackIndex is
			// then no longer -1, onStart draws that track once it has a playlist.
			trackIndex = savedInstanceState.getInt("Track");
			if (playlist != null && trackIndex != -1)
			{
				showTrack(trackIndex);
			}
		}

		if (playlist != null && trackIndex == -1)
		{
			final Intent intent = getIntent();
			if (intent != null)
			{
				final int trackIndex = intent.getIntExtra("TRACK_INDEX", -1);
                playlist = Podcast14956_PlaylistManager.getCurrentPlaylist();
				showTrack(trackIndex);
			}
		}

		// The ad is loaded into the content ad layout now, and again whenever onDelayedAdLoad
		// runs.
		final LinearLayout adLayout = (LinearLayout)findViewById(R.id.contentAdLayout);
		AdLoader.loadAd(this, adLayout, ViewUtils.ScrollDirection.NONE, false);

		// Hardware volume keys adjust the music stream while this screen is in front.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

        // -1 makes applyTint use the toolbar theme's text color, because no toolbar swatch is
        // known yet.
        applyTint(-1);
    }

	@Override
	public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo)
	{
		// After the superclass entries, the menu is filled only when both the cache service and a
		// playlist are present; otherwise only the header title is set.
		super.onCreateContextMenu(menu, v, menuInfo);
		if (menu == null)
			return;

		menu.setHeaderTitle(R.string.audio_context_menu_title);

		if (audioCacheService != null && playlist != null)
		{
            final AudioItem audioItem = playlist.getItem(trackIndex);
			// Remote episodes not yet ready in the cache get download and streaming choices. For
			// example, a remote file with status NONE passes isDownloadable and isStreamable but
			// not isQueuedOrDownloading, so the menu shows Download and play, Download, and Stream
			// this.
			if (audioItem != null && audioItem.isRemote() && !audioCacheService.isFileReady(getCurrentFile()))
			{
				if (downloadAllowed && isDownloadable(getCurrentFile()))
				{
					addMenuItem(menu, 11, R.string.audio_context_menu_download_and_play);
					addMenuItem(menu, 12, R.string.audio_context_menu_download);
				}
				if (isQueuedOrDownloading(getCurrentFile()))
				{
					addMenuItem(menu, 13, R.string.audio_context_menu_cancel_download);
				}
				if (isStreamable(getCurrentFile()))
				{
					addMenuItem(menu, 14, R.string.audio_context_menu_stream);
				}
				// isPlayingTrack already ensures audioService is non-null before isPlaying is
				// called.
				if (isPlayingTrack() && audioService.isPlaying())
				{
					addMenuItem(menu, 16, R.string.audio_context_menu_pause);
				}
				if (isPlayingTrack() && (audioService.isPlaying() || audioService.isPaused()))
				{
					addMenuItem(menu, 17, R.string.audio_context_menu_stop);
				}
			}
			else
			{
				if (audioService == null)
				{
					if (!isPlayingTrack() || !audioService.isPlaying())
					{
						addMenuItem(menu, 15, R.string.audio_context_menu_play);
					}
				}
				else
				{
					// Local or cached episodes get Play unless this track is already playing, plus
					// Pause and Stop while the service is on this track.
					if (!isPlayingTrack() || !audioService.isPlaying())
					{
						addMenuItem(menu, 15, R.string.audio_context_menu_play);
					}
					if (isPlayingTrack() && audioService.isPlaying())
					{
						addMenuItem(menu, 16, R.string.audio_context_menu_pause);
					}
					if (isPlayingTrack() && (audioService.isPlaying() || audioService.isPaused()))
					{
						addMenuItem(menu, 17, R.string.audio_context_menu_stop);
					}
				}
			}

			// Rewind appears only after the seek bar has moved past zero, and Delete only when the
			// cache holds the file.
			if (seekBar != null && seekBar.getProgress() > 0)
			{
				addMenuItem(menu, 18, R.string.audio_context_menu_rewind);
			}
			if (audioCacheService.isFileReady(getCurrentFile()))
			{
				addMenuItem(menu, 19, R.string.audio_context_menu_delete);
			}
		}
	}

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // The inflated items are kept in fields so onPrepareOptionsMenu and refreshMenuItems can
        // change their visibility later.
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.podcast_episode_options_menu, menu);

        gotoCurrentItem = menu.findItem(R.id.goto_current_track);
        downloadItem = menu.findItem(R.id.download);
        cancelDownloadItem = menu.findItem(R.id.cancel_download);
        deleteItem = menu.findItem(R.id.delete);
        // With showShareMenu set, the share item is always shown in the toolbar with a share icon;
        // otherwise it is removed from the menu entirely.
        if (showShareMenu)
        {
            MenuItem item = menu.findItem(R.id.share);
            if (item != null)
            {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (item != null)
                {
                    item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    item.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        }
        else {
            menu.removeItem(R.id.share);
        }
        return super.onCreateOptionsMenu(inflater, menu, true);
    }
	@Override
	public void onDelayedAdLoad()
	{
		// Reloads the ad into the same layout onCreate used.
		super.onDelayedAdLoad();

		final LinearLayout adLayout = (LinearLayout)findViewById(R.id.contentAdLayout);
		AdLoader.loadAd(this, adLayout, ViewUtils.ScrollDirection.NONE, false);
	}

	@Override
	public void onDestroy()
	{
		super.onDestroy();
	}

    @Override
    public void onNewIntent(Intent intent)
    {
        // A new intent sent to this running activity becomes its current intent, so later
        // getIntent calls in onStart see its extras. The playlist is replaced only when the
        // manager has one, and a missing TRACK_INDEX (-1) keeps the shown track.
        if (intent != null)
        {
            setIntent(intent);
            final Playlist newPlaylist = Podcast14956_PlaylistManager.getCurrentPlaylist();
            if (newPlaylist != null)
            {
                playlist = newPlaylist;
            }
            final int trackIndex = intent.getIntExtra("TRACK_INDEX", -1);
            if (trackIndex != -1)
            {
                showTrack(trackIndex);
            }
        }
    }

    @Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		Intent intent;
		switch (item.getItemId())
		{
			case R.id.download:
				// Same download routing as the context menu's Download entry.
				if (audioCacheService != null) {
					audioCacheService.startDownload(getCurrentFile(), false);
				}
				else
				{
					intent = new Intent("com.mivorio.dev128364.app129234.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
					intent.putExtra("com.mivorio.dev128364.app129234.extra.FROM_URI", getCurrentFile());
					intent.putExtra("com.mivorio.dev128364.app129234.extra.AUTOPLAY", false);
					startService(intent);
				}
				break;

			case R.id.cancel_download:
				if (audioCacheService != null) {
					audioCacheService.cancelDownload(getCurrentFile());
				}
				break;

			case R.id.delete:
				if (audioCacheService != null) {
					audioCacheService.deleteCachedFile(getCurrentFile());
				}
				else
				{
					intent = new Intent("com.mivorio.dev128364.app129234.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
					intent.putExtra("com.mivorio.dev128364.app129234.extra.FROM_URI", getCurrentFile());
					startService(intent);
				}
				break;

			case R.id.goto_current_track:
                // Jumps to the track the playlist marks as current; otherwise a toast says there
                // is no current track or no playlist.
                if (playlist != null)
                {
                    final int currentTrackIndex = playlist.getCurrentIndex();
                    if (currentTrackIndex != -1)
                    {
                        showTrack(currentTrackIndex);
                    }
                    else
                    {
                        Toast.makeText(Podcast14956_Episode.this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                    }
                }
                else
                {
                    Toast.makeText(Podcast14956_Episode.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
				break;

            case R.id.preferences:
                // Opens the preferences screen; onStart reads the play mode chosen there again
                // when this screen returns.
                intent = new Intent(this, PodcastPreferences.class);
                startActivity(intent);
                break;

			case R.id.rewind:
				// Same steps as the context menu's Rewind entry.
				if (isPlaylistActive())
				{
					audioService.seekTo(0);
                    if (audioCacheService != null && playlist != null)
                    {
                        final AudioItem audioItem = playlist.getCurrentItem();
                        if (audioItem != null)
                        {
                            audioCacheService.setProgress(audioItem.url, 0);
                        }
                    }
					if (getSeekBar() != null && isPlayingTrack())
					{
						seekBar.setProgress(0);
						setCurrentTime("0:00");
					}
				}
				break;

			case R.id.share:
                // Without a playlist the shared text is the activity title. With a track it
                // becomes the title, then the non-empty artist, album and date in parentheses
                // joined by commas, then the URL; for example title T, artist A, no album and a
                // readable year give "T (A, <abbreviated date>) <url>".
                String nowPlaying = "";
                String title = getTitle().toString();
                if (playlist != null)
				{
					final AudioItem track = playlist.getItem(trackIndex);
					if (track != null) {
						final String trackTitle = track.title;
						final String artist = track.artist;
						final String album = track.album;
						final String dateString = track.year;
                        final boolean hasArtist = artist != null && artist.length() > 0;
                        final boolean hasAlbum = album != null && album.length() > 0;
                        final boolean hasDate = dateString != null && dateString.length() > 0;
						nowPlaying = trackTitle;
						if (hasArtist || hasAlbum || hasDate) {
							nowPlaying += " (";
							if (hasArtist)
							{
								nowPlaying += artist;
								if (hasAlbum)
								{
									nowPlaying += ", " + album;
								}
								if (hasDate)
								{
									// Dates that DateParser cannot read are left out of the text.
									Date date = DateParser.parse(dateString);
									if (date != null)
									{
										nowPlaying += ", " + DateUtils.formatDateTime(this, date.getTime(), DateUtils.FORMAT_ABBREV_ALL | DateUtils.FORMAT_SHOW_DATE);
									}
								}
							}
							else if (hasAlbum)
							{
								nowPlaying += album;
								if (hasDate)
								{
									Date date = DateParser.parse(dateString);
									if (date != null)
									{
										nowPlaying += ", " + DateUtils.formatDateTime(this, date.getTime(), DateUtils.FORMAT_ABBREV_ALL | DateUtils.FORMAT_SHOW_DATE);
									}
								}
							}
							else if (hasDate)
							{
								final Date date = DateParser.parse(dateString);
								if (date != null) {
									nowPlaying += DateUtils.formatDateTime(this, date.getTime(), DateUtils.FORMAT_ABBREV_ALL | DateUtils.FORMAT_SHOW_DATE);
								}
							}
							nowPlaying += ")";
						}
						nowPlaying += " ";
						nowPlaying += track.url;
					}
					title = nowPlaying;
				}
				// The text goes out through a plain-text ACTION_SEND intent, wrapped in the
				// listening_to string.
				intent = new Intent(Intent.ACTION_SEND);
				intent.setType("text/plain");
				intent.putExtra(Intent.EXTRA_TEXT, getString(R.string.listening_to, title));
				startActivity(intent);
                break;

			case R.id.stop:
				// Stop is sent only while the service holds this playlist.
				if (isPlaylistActive())
				{
					intent = new Intent("com.mivorio.dev128364.app129234.audio.action.STOP", null, getApplicationContext(), AudioService.class);
					startService(intent);
				}
				break;

			default:
				return super.onOptionsItemSelected(item);
		}

		return true;
	}

	@Override
	public void onPause()
	{
		super.onPause();
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		// Runs before the menu is shown. Go to current is visible only when the service holds this
		// playlist, the playlist has a current index, and that index differs from the shown one;
		// for example, showing track 2 while track 5 plays makes it visible.
		if (gotoCurrentItem != null)
		{
			if (playlist != null && audioService != null)
			{
				final boolean isPlaying = playlist.isSameAs(audioService.getPlaylist());
				final int currentIndex = playlist.getCurrentIndex();
				gotoCurrentItem.setVisible(isPlaying && currentIndex != -1 && currentIndex != trackIndex);
			}
			else
			{
				gotoCurrentItem.setVisible(false);
			}
		}

		if (downloadAllowed && audioCacheService != null && playlist != null)
		{
			final String currentFile = getCurrentFile();
            final AudioItem audioItem = playlist.getItem(trackIndex);
			// Download and cancel show only for remote items that are not ready in the cache;
			// delete shows for remote items that are.
			final boolean offlineAllowed = audioItem != null && audioItem.isRemote() && !audioCacheService.isFileReady(currentFile);
			if (downloadItem != null)
			{
				downloadItem.setVisible(offlineAllowed && isDownloadable(currentFile));
			}
			if (cancelDownloadItem != null)
			{
				// Here cancel shows for both the QUEUED and the DOWNLOADING state, whereas
				// refreshMenuItems shows it only for DOWNLOADING.
				cancelDownloadItem.setVisible(offlineAllowed && isQueuedOrDownloading(currentFile));
			}
			if (deleteItem != null)
			{
				deleteItem.setVisible(audioItem != null && audioItem.isRemote() && audioCacheService.isFileReady(getCurrentFile()));
			}
		}
		else
		{
			// Without download permission, a bound cache service or a playlist, all three cache
			// entries are hidden.
			if (downloadItem != null)
			{
				downloadItem.setVisible(false);
			}
			if (cancelDownloadItem != null)
			{
				cancelDownloadItem.setVisible(false);
			}
			if (deleteItem != null)
			{
				deleteItem.setVisible(false);
			}
		}

		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState)
	{
		super.onRestoreInstanceState(savedInstanceState);
	}

	@Override
	public void onResume()
	{
		super.onResume();
	}

	@Override
	public void onSaveInstanceState(Bundle outState)
	{
		super.onSaveInstanceState(outState);
		// The shown index is saved under "Track", the key onCreate reads back.
		outState.putInt("Track", trackIndex);
	}

	@Override
	public void onStart()
	{
		super.onStart();

        // The playlist comes from the shared playlist manager when this instance has none; a known
        // trackIndex wins over the intent's TRACK_INDEX extra.
        if (playlist == null) {
            playlist = Podcast14956_PlaylistManager.getCurrentPlaylist();
        }
		if (playlist != null)
		{
			if (trackIndex != -1)
			{
                showTrack(trackIndex);
            }
            else
            {
                final Intent intent = getIntent();
                if (intent != null)
                {
                    final int intentTrackIndex = intent.getIntExtra("TRACK_INDEX", -1);
                    if (intentTrackIndex != -1)
                    {
                        showTrack(intentTrackIndex);
                    }
                }
            }
        }

		// The play-mode preference is read on each start, so a change made in the preferences
		// screen applies on return.
		playerType = PodcastPreferences.getDefaultPlayMode(this);

		if (!audioBound && !audioBinding)
		{
            // Binding with BIND_AUTO_CREATE creates the audio service if needed, and audioBinding
            // blocks a second bind until onStop clears it; the START intent carries PLAYER_TYPE 2,
            // the value playTrack also passes.
            audioBinding = true;
            final Intent intent = new Intent("com.mivorio.dev128364.app129234.audio.action.START", null, getApplicationContext(), AudioService.class);
            intent.putExtra("com.mivorio.dev128364.app129234.extra.PLAYER_TYPE", 2);
			bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
		}

        // The cache service is started as well as bound, so it keeps running after onStop unbinds.
        // When it is already bound, the two cache files are selected again in the same order
        // cacheConnection uses.
        if (!cacheBound && !cacheBindRequested)
        {
            cacheBindRequested = true;
            Intent intent = new Intent("com.mivorio.dev128364.app129234.AudioCache.action.START", null, getApplicationContext(), AudioCacheService.class);
            startService(intent);
            bindService(intent, cacheConnection, Context.BIND_AUTO_CREATE | Context.BIND_IMPORTANT);
        }
        else if (cacheBound && audioCacheService != null)
        {
            audioCacheService.switchFile("audio_cache.dat");
            audioCacheService.preloadFile("Podcast14956_cache.dat");
        }

		if (audioServiceReceiver == null)
		{
			// Each receiver is registered only while its field is null, which onStop restores, so
			// a start after a stop registers afresh and no receiver is registered twice.
			IntentFilter intentFilter = new IntentFilter("com.mivorio.dev128364.app129234.broadcast.STATE_CHANGED");
			intentFilter.addAction("com.mivorio.dev128364.app129234.broadcast.NOW_PLAYING_TEXT_CHANGED");
			intentFilter.addAction("com.mivorio.dev128364.app129234.broadcast.POSITION_CHANGED");
			intentFilter.addAction("com.mivorio.dev128364.app129234.broadcast.TRACK_CHANGED");
			intentFilter.addAction("com.mivorio.dev128364.app129234.broadcast.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                localBroadcastManager.registerReceiver(audioServiceReceiver, intentFilter);
            }
        }

		if (fileDownloaderReceiver == null)
		{
			final IntentFilter intentFilter = new IntentFilter("com.mivorio.dev128364.app129234.FileDownloader.broadcast.DOWNLOADED");
			intentFilter.addAction("com.mivorio.dev128364.app129234.FileDownloader.broadcast.PROGRESS");
			intentFilter.addAction("com.mivorio.dev128364.app129234.FileDownloader.broadcast.CANCELLED");
			intentFilter.addAction("com.mivorio.dev128364.app129234.FileDownloader.broadcast.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			fileDownloaderReceiver = new FileDownloaderReceiver();
            if (fileDownloaderReceiver != null) {
                localBroadcastManager.registerReceiver(fileDownloaderReceiver, intentFilter);
            }
        }

        if (audioCacheServiceReceiver == null)
        {
            final IntentFilter intentFilter = new IntentFilter("com.mivorio.dev128364.app129234.AudioCache.broadcast.DOWNLOADED");
            intentFilter.addAction("com.mivorio.dev128364.app129234.AudioCache.broadcast.STATUS_CHANGE");
            intentFilter.addAction("com.mivorio.dev128364.app129234.AudioCache.broadcast.ALREADY_IN_CACHE");
            intentFilter.addAction("com.mivorio.dev128364.app129234.AudioCache.broadcast.DELETED");
            intentFilter.addAction("com.mivorio.dev128364.app129234.AudioCache.broadcast.CANCELLED");
            intentFilter.addAction("com.mivorio.dev128364.app129234.AudioCache.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioCacheServiceReceiver = new AudioCacheServiceReceiver();
            if (audioCacheServiceReceiver != null)
            {
                localBroadcastManager.registerReceiver(audioCacheServiceReceiver, intentFilter);
            }
        }

		// Brings the seek bar up to date from whatever the bound service or the cache already
		// knows; before binding completes, this only finds the seek bar.
		updateSeekBar();
	}

    @Override
    public void onStop() {
        super.onStop();

        // Cache data is saved first, while audioCacheService still holds the bound reference that
        // is cleared below.
        AudioCacheService.requestSave(this, audioCacheService);

        if (audioBound) {
            // Unbinding resets both flags, so the next onStart binds again.
            unbindService(audioConnection);
            audioBound = false;
            audioBinding = false;
            audioService = null;
        }

        if (cacheBound) {
            unbindService(cacheConnection);
            cacheBound = false;
            cacheBindRequested = false;
            audioCacheService = null;
        }

        if (audioServiceReceiver != null) {
            // Receivers are unregistered and their fields nulled, which lets onStart register them
            // again.
            localBroadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }
        if (fileDownloaderReceiver != null) {
            localBroadcastManager.unregisterReceiver(fileDownloaderReceiver);
            fileDownloaderReceiver = null;
        }
        if (audioCacheServiceReceiver != null) {
            localBroadcastManager.unregisterReceiver(audioCacheServiceReceiver);
            audioCacheServiceReceiver = null;
        }

        // These cached views are cleared so lookups start fresh on the next start; clearing
        // seekBar also ends the progressUpdater loop, whose next run finds it null.
        statusView = null;
        seekBar = null;
    }

    @Override
    protected void onToolbarSwatchReady(final int swatchColor, final int titleColor) {
        // -1 means no swatch color; then only the tint is applied, and applyTint with -1 falls
        // back to the toolbar theme's text color.
        if (swatchColor != -1) {
            this.swatchColor = swatchColor;
            final LinearLayout musicControlsLayout = (LinearLayout)findViewById(R.id.music_controls);
            if (musicControlsLayout != null) {
                musicControlsLayout.setBackgroundColor(this.swatchColor);
            }
            final LinearLayout episodeHeaderLayout = (LinearLayout)findViewById(R.id.episode_header);
            if (episodeHeaderLayout != null) {
                episodeHeaderLayout.setBackgroundColor(this.swatchColor);
            }
        }
        applyTint(titleColor);
    }

    @Override
    protected void setContentView()
    {
        // Supplies the layout this activity inflates as its content.
        setContentView(R.layout.audio_episode_main);
    }

    private final ServiceConnection audioConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName name, IBinder service) {
			// The binder holds a reference to the service; if it yields null, the callback returns
			// without marking the service bound.
			audioService = (AudioService) ((LocalBinder)service).serviceReference.get();
			if (audioService == null) return;

			audioBound = true;
			updateSeekBar();

            // Reconciles the service's playlist with this one. An empty or missing service
            // playlist takes this one, and the same playlist is adopted from the service so this
            // screen uses its instance. A different one is replaced only if the service is not
            // Preparing, Playing or Paused, so other playback is not cut off here.
            if (playlist != null) {
                Playlist audioServicePlaylist = audioService.getPlaylist();
                if (audioServicePlaylist == null || audioServicePlaylist.size() == 0) {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 2;
                }
                else if (playlist.isSameAs(audioServicePlaylist)) {
                    playlist = audioServicePlaylist;
                }
                else if (audioServicePlaylist.playerState != PlayerState.Preparing &&
                        audioServicePlaylist.playerState != PlayerState.Playing &&
                        audioServicePlaylist.playerState != PlayerState.Paused) {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 2;
                }
                // The menu is rebuilt, since go to current depends on the service's playlist.
                supportInvalidateOptionsMenu();

                if (audioService != null) {
                    // If the service is paused on the shown track, the time text starts blinking
                    // at once instead of waiting for a state broadcast.
                    if (playlist.getCurrentIndex() == trackIndex && audioService.getPlayerState() == PlayerState.Paused) {
                        AudioItem item = playlist.getCurrentItem();
                        if (item != null) {
                            if (item.isSameAs(audioService.getCurrentItem())) {
                                startBlink();
                            }
                        }
                    }
                }
            }
            else {
                // Without its own playlist, the screen adopts the service's playlist only when it
                // is non-empty, uses the player type value this screen sets, and names this class
                // as owner, either exactly or through an ownerName contained in the class name;
                // the service's current index is then shown.
                Playlist audioServicePlaylist = audioService.getPlaylist();
                if (audioServicePlaylist != null && audioServicePlaylist.size() > 0 && audioService.getPlayerType() == 2) {
                    final String className = getClass().getName();
                    if (className.equals(audioServicePlaylist.ownerClassName) || className.contains(audioServicePlaylist.ownerName)) {
                        playlist = audioServicePlaylist;
                        showTrack(playlist.getCurrentIndex());
                    }
                }
            }
        }

		@Override
		public void onServiceDisconnected(ComponentName name) {
			audioBound = false;
			audioService = null;
		}
	};

    private final ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            audioCacheService = (AudioCacheService) ((LocalBinder)service).serviceReference.get();
            cacheBound = true;
            if (audioCacheService != null) {
                // Cache files are selected with switchFile before preloadFile, the same order
                // onStart uses when the service is already bound.
                audioCacheService.switchFile("audio_cache.dat");
                audioCacheService.preloadFile("Podcast14956_cache.dat");

                // The status text comes from the cache. The saved position is applied only when
                // the service is not on this very track, because there the live position from
                // updateSeekBar and progressUpdater applies.
                if (playlist != null) {
                    final AudioItem audioItem = playlist.getItem(trackIndex);
                    if (audioItem != null) {
                        refreshCacheState(audioItem.url);
                        boolean trackingCurrent = audioService != null && playlist.isSameAs(audioService.getPlaylist()) && audioService.trackIndex == trackIndex;
                        if (!trackingCurrent) {
                            restoreProgress(audioItem.url);
                        }
                    }
                    refreshMenuItems();
                }
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            cacheBound = false;
            audioCacheService = null;
        }
    };

    // Toggles the current time view on each tick while playback is paused.
    private BlinkRunnable blinker = new BlinkRunnable(new Runnable() {
		@Override
		public void run() {
			// The time view may not have been found yet, since setCurrentTime looks it up lazily;
			// until then ticks change nothing.
			if (timeCurrentView != null) {
				timeCurrentView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
				blinkVisible = !blinkVisible;
			}
		}
	});

	public class AudioServiceReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			final String action = intent.getAction();
			// STATE_CHANGED is acted on only when the service reports player type 2, this
			// playlist's current index is the shown track, and the broadcast item is that current
			// item; any other broadcast resets the controls to not playing.
			if ("com.mivorio.dev128364.app129234.broadcast.STATE_CHANGED".equals(action))
			{
				final String state = intent.getStringExtra("com.mivorio.dev128364.app129234.extra.STATE");
				final int playerType = intent.getIntExtra("com.mivorio.dev128364.app129234.extra.PLAYER_TYPE", 0);
				final AudioItem item = intent.getParcelableExtra("com.mivorio.dev128364.app129234.extra.CURRENT_ITEM");
                if (playerType == 2 && playlist != null && item != null && playlist.getCurrentIndex() == trackIndex && item.isSameAs(playlist.getCurrentItem()))
                {
                    // The STATE extra must be the exact name of a PlayerState constant, since
                    // Enum.valueOf throws otherwise.
                    final PlayerState playerState = AudioService.PlayerState.valueOf(state);
                    updatePlayPauseButtons(playerState == AudioService.PlayerState.Playing);
                    if (playerState == AudioService.PlayerState.Playing) {
                        updateSeekBar();
                        stopBlink();
                        // Playing shows the file's cache status when it has one, and PLAYING
                        // otherwise.
                        final CacheState cacheState = resolveState(getCurrentFile(), CacheState.PLAYING);
                        setStatusText(cacheState);
                    }
                    else if (playerState == AudioService.PlayerState.Paused) {
                        startBlink();
                        setStatusText(CacheState.PAUSED);
                    }
                    else if (playerState == AudioService.PlayerState.Stopped) {
                        resetSeekBar();
                        stopBlink();
                        final CacheState cacheState = resolveState(getCurrentFile(), CacheState.STOPPED);
                        setStatusText(cacheState);
                    }
                    else if (playerState == AudioService.PlayerState.Preparing) {
                        stopBlink();
                        if (playlist != null) {
                            final AudioItem audioItem = playlist.getItem(trackIndex);
                            if (audioItem != null)
                            {
								// Buffering is shown only for remote items the cache does not yet
								// hold.
								if (audioItem.isRemote() && (audioCacheService == null || !audioCacheService.isFileReady(audioItem.url)))
								{
									setStatusMessage(getString(R.string.buffering));
								}
                            }
                        }
                    }
					// Go to current is rechecked whenever playback starts on the shown track.
					if (AudioService.PlayerState.valueOf(state) == AudioService.PlayerState.Playing)
					{
						refreshGotoItem();
					}
				}
				else {
					resetSeekBar();
					updatePlayPauseButtons(false);
					stopBlink();
				}
			}
			else if ("com.mivorio.dev128364.app129234.broadcast.POSITION_CHANGED".equals(action)) {
                // Positions are matched by the FILE extra against the shown episode's URL; each
                // match moves the seek bar, updates the time, and is stored in the cache so that
                // reopening the episode restores it.
                final String actionFile = intent.getStringExtra("com.mivorio.dev128364.app129234.extra.FILE");
                if (isCurrentFile(actionFile)) {
                    int seekPosition = intent.getIntExtra("com.mivorio.dev128364.app129234.extra.SEEK_POSITION", 0);
                    if (getSeekBar() != null) {
                        seekBar.setProgress(seekPosition);
                        setCurrentTime(TimeFormatter.formatTime(seekPosition));
                    }
                    if (audioCacheService != null)
                    {
                        audioCacheService.setProgress(actionFile, seekPosition);
                    }
                }
            }
			else if ("com.mivorio.dev128364.app129234.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
				// Nothing to update for this broadcast.
			}
			else if ("com.mivorio.dev128364.app129234.broadcast.TRACK_CHANGED".equals(action)) {
				final int trackIndex = intent.getIntExtra("com.mivorio.dev128364.app129234.extra.TRACK_INDEX", -1);
				// A redraw happens only when the service, holding this playlist, moves to a
				// different index from the one shown.
				if (isPlaylistActive() && trackIndex != Podcast14956_Episode.this.trackIndex) {
					showTrack(trackIndex);
				}
			}
            else if ("com.mivorio.dev128364.app129234.broadcast.ERROR".equals(action)) {
                // Errors are shown only while the audio service is bound; this broadcast is not
                // matched against a file.
                if (audioService != null) {
                    setStatusText(CacheState.ERROR);
                }
            }
		}
	}

	public class FileDownloaderReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			final String action = intent.getAction();
			if ("com.mivorio.dev128364.app129234.FileDownloader.broadcast.PROGRESS".equals(action))
			{
				final String fromUri = intent.getStringExtra("com.mivorio.dev128364.app129234.extra.FROM_URI");
				// Each download broadcast is applied only when FROM_URI is non-empty and equals
				// the shown episode's URL.
				if (fromUri != null && fromUri.length() > 0 && fromUri.equals(getCurrentFile()))
				{
					final long progressBytes = intent.getLongExtra("com.mivorio.dev128364.app129234.extra.PROGRESS_BYTES", 0);
					final long totalBytes = intent.getLongExtra("com.mivorio.dev128364.app129234.extra.TOTAL_BYTES", 0);
					// With a known size, the text shows the bytes done out of the total, and the
					// bar is scaled by toProgressUnits and hidden once progress reaches max; an
					// unknown size (0) shows only the bytes received.
					if (totalBytes > 0)
					{
						setStatusMessage(TimeFormatter.formatByteProgress(context, progressBytes, totalBytes, context.getString(R.string.downloading_x_of_y_bytesize)));
						final int progress = TimeFormatter.toProgressUnits(progressBytes);
						final int max = TimeFormatter.toProgressUnits(totalBytes);
						if (downloadProgress == null)
							downloadProgress = (ProgressBar) findViewById(R.id.download_progress);
						if (downloadProgress != null)
						{
							downloadProgress.setMax(max);
							downloadProgress.setProgress(progress);
							downloadProgress.setVisibility(progress < max ? View.VISIBLE : View.GONE);
						}
					}
					else
					{
						setStatusMessage(TimeFormatter.formatByteCount(context, progressBytes, context.getString(R.string.downloading_x_bytesize)));
					}
					// Download, cancel and delete visibility can change as a download moves on.
					refreshMenuItems();
				}
			}
			else if ("com.mivorio.dev128364.app129234.FileDownloader.broadcast.CANCELLED".equals(action))
			{
				final String fromUri = intent.getStringExtra("com.mivorio.dev128364.app129234.extra.FROM_URI");
				if (fromUri != null && fromUri.length() > 0 && fromUri.equals(getCurrentFile()))
				{
					// Cancel and error both hide the progress bar and refresh the menu entries.
					setStatusText(CacheState.CANCELLED);
					hideDownloadProgress();
					refreshMenuItems();
				}
			}
			else if ("com.mivorio.dev128364.app129234.FileDownloader.broadcast.ERROR".equals(action))
			{
				final String fromUri = intent.getStringExtra("com.mivorio.dev128364.app129234.extra.FROM_URI");
				if (fromUri != null && fromUri.length() > 0 && fromUri.equals(getCurrentFile()))
				{
					final String errorMessage = intent.getStringExtra("com.mivorio.dev128364.app129234.extra.ERROR_MESSAGE");
					if (errorMessage != null && errorMessage.length() > 0)
					{
						setStatusMessage(context.getString(R.string.error_message, errorMessage));
					}
					else
					{
						setStatusText(CacheState.ERROR);
					}
					hideDownloadProgress();
					refreshMenuItems();
				}
			}
		}
	}

    public class AudioCacheServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            final String action = intent.getAction();
            if ("com.mivorio.dev128364.app129234.AudioCache.broadcast.LOADED".equals(action))
            {
                final String fileName = intent.getStringExtra("com.mivorio.dev128364.app129234.extra.FILENAME");
                // LOADED is acted on only for the two cache files this screen selects, after which
                // menu visibility is recomputed.
                if (fileName != null && (fileName.equals("audio_cache.dat") || fileName.equals("Podcast14956_cache.dat")))
                {
                    refreshMenuItems();
                }
            }
            else if ("com.mivorio.dev128364.app129234.AudioCache.broadcast.DOWNLOADING".equals(action))
            {
                final String fromUri = intent.getStringExtra("com.mivorio.dev128364.app129234.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0 && fromUri.equals(getCurrentFile()))
                {
                    refreshMenuItems();
                }
            }
            else if ("com.mivorio.dev128364.app129234.AudioCache.broadcast.DOWNLOADED".equals(action) ||
                    "com.mivorio.dev128364.app129234.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action))
            {
                final String fromUri = intent.getStringExtra("com.mivorio.dev128364.app129234.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0 && fromUri.equals(getCurrentFile()))
                {
                    // DOWNLOADED and ALREADY_IN_CACHE are treated alike: the progress bar goes,
                    // the menu updates and the status becomes DOWNLOADED.
                    hideDownloadProgress();
                    refreshMenuItems();
                    setStatusText(CacheState.DOWNLOADED);
                    // A position of -1 means no position from a player on this track. Then only the
                    // DOWNLOADED status is stored and any saved progress is left as it was.
                    if (fromUri != null && audioCacheService != null && playlist != null)
                    {
                        int currentPosition = -1;
                        if (isPlayingTrack())
                        {
                            // isPlayingTrack guarantees audioService here, so the position is read
                            // only from a player on the shown track.
                            currentPosition = audioService.getPosition();
                        }
                        if (currentPosition != -1)
                        {
                            audioCacheService.setProgressAndStatus(fromUri, currentPosition, CacheState.DOWNLOADED);
                        }
                        else
                        {
                            audioCacheService.setStatus(fromUri, CacheState.DOWNLOADED);
                        }
                    }
                }
            }
            else if ("com.mivorio.dev128364.app129234.AudioCache.broadcast.DELETED".equals(action))
            {
                final String fromUri = intent.getStringExtra("com.mivorio.dev128364.app129234.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0 && fromUri.equals(getCurrentFile()))
                {
                    // Deletion first shows a deleted message; 4500 ms later the handler restores a
                    // status, PLAYING or PAUSED from the player when bound and otherwise the
                    // cache's status for the shown file, then refreshes the menu.
                    setStatusMessage(context.getString(R.string.status_deleted));
                    if (handler != null)
                    {
                        handler.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                if (audioService != null)
                                {
                                    if (audioService.isPlaying())
                                    {
                                        setStatusText(CacheState.PLAYING);
                                    }
                                    else if (audioService.isPaused())
                                    {
                                        setStatusText(CacheState.PAUSED);
                                    }
                                    else if (audioCacheService != null)
                                    {
                                        // getCurrentFile is read when the runnable runs, so it
                                        // reflects the track shown at that moment, not at
                                        // deletion.
                                        setStatusText(audioCacheService.getStatus(getCurrentFile()));
                                    }
                                }
                                else if (audioCacheService != null)
                                {
                                    setStatusText(audioCacheService.getStatus(getCurrentFile()));
                                }
                                refreshMenuItems();
                            }
                        }, 4500);
                    }
                    Toast.makeText(Podcast14956_Episode.this, context.getString(R.string.downloaded_file_deleted), Toast.LENGTH_LONG).show();
                }
            }
            else if ("com.mivorio.dev128364.app129234.AudioCache.broadcast.CANCELLED".equals(action))
            {
                // This broadcast names the file in FILENAME, while ERROR and STATUS_CHANGE below
                // use FILE and the other download broadcasts use FROM_URI.
                final String fromUri = intent.getStringExtra("com.mivorio.dev128364.app129234.extra.FILENAME");
                if (fromUri != null && fromUri.length() > 0 && fromUri.equals(getCurrentFile()))
                {
                    setStatusText(CacheState.CANCELLED);
                    refreshMenuItems();
                }
            }
            else if ("com.mivorio.dev128364.app129234.AudioCache.broadcast.ERROR".equals(action))
            {
                final String fromUri = intent.getStringExtra("com.mivorio.dev128364.app129234.extra.FILE");
                if (fromUri != null && fromUri.length() > 0 && fromUri.equals(getCurrentFile()))
                {
                    final String errorMessage = intent.getStringExtra("com.mivorio.dev128364.app129234.extra.ERROR_MESSAGE");
                    if (errorMessage != null && errorMessage.length() > 0)
                    {
                        setStatusMessage(context.getString(R.string.error_message, errorMessage));
                    }
                    else
                    {
                        setStatusText(CacheState.ERROR);
                    }
                    refreshMenuItems();
                }
            }
            else if ("com.mivorio.dev128364.app129234.AudioCache.broadcast.STATUS_CHANGE".equals(action))
            {
                final String fromUri = intent.getStringExtra("com.mivorio.dev128364.app129234.extra.FILE");
                if (fromUri != null && fromUri.length() > 0 && fromUri.equals(getCurrentFile()))
                {
                    final String downloadStateString = intent.getStringExtra("com.mivorio.dev128364.app129234.extra.STATUS");
                    if (downloadStateString != null)
                    {
                        // STATUS must name a CacheState constant exactly, as valueOf throws
                        // otherwise; a missing STATUS is ignored.
                        final CacheState state = CacheState.valueOf(downloadStateString);
                        setStatusText(state);
                        refreshMenuItems();
                    }
                }
            }
        }
    }

    /**
     * Prefers the cache's status for the file and falls back to defaultState only when that status
     * is NONE or the cache service is unbound; for example, a downloaded file that starts playing
     * shows DOWNLOADED, not PLAYING.
     */
    private CacheState resolveState(String currentFile, CacheState defaultState) {
        CacheState cacheState = audioCacheService != null ? audioCacheService.getStatus(currentFile) : CacheState.NONE;
        if (cacheState != CacheState.NONE) return cacheState;
        return defaultState;
    }

    /**
     * Tap handler for the pause button and, while playing, for the buttons row.
     */
    final class PauseClickListener implements View.OnClickListener
	{
		@Override
		public void onClick(View v) {
			pausePlayback();
		}
	}

	/**
	 * Tap handler for the play button and, while not playing, for the buttons row; it plays in the
	 * preferred mode and logs a Play event.
	 */
	final class PlayClickListener implements View.OnClickListener
	{
		@Override
		public void onClick(View v) {
			playTrack(playerType);
			getActivityTitleForAnalytics();
            Analytics.trackEvent("Podcast Episode", "Play", "Podcast14956");
		}
	}

    /**
     * -1 picks the primary text color of the toolbar theme, keeping the previous color if the
     * theme attribute is unset (0); any other value is used directly. Icons get an SRC_IN filter,
     * which paints their opaque pixels in that color, and the text views get it as their text
     * color.
     */
    private void applyTint(final int tintColor) {
        if (tintColor == -1) {
            final int tintTheme = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
            if (tintTheme != 0) {
                this.tintColor = ThemeUtils.getPrimaryTextColor(ThemeUtils.getThemedContext(this, tintTheme));
            }
        }
        else {
            this.tintColor = tintColor;
        }
        ImageView playView = (ImageView)findViewById(R.id.play);
        if (playView != null) {
            playView.setColorFilter(this.tintColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView pauseView = (ImageView)findViewById(R.id.pause);
        if (pauseView != null) {
            pauseView.setColorFilter(this.tintColor, PorterDuff.Mode.SRC_IN);
        }
        TextView timeCurrentView = (TextView)findViewById(R.id.time_current);
        if (timeCurrentView != null) {
            timeCurrentView.setTextColor(this.tintColor);
        }
        final TextView statusTextView = (TextView) findViewById(R.id.status_text);
        if (statusTextView != null) {
            statusTextView.setTextColor(this.tintColor);
        }
        TextView timeTotalView = (TextView)findViewById(R.id.time_total);
        if (timeTotalView != null) {
            timeTotalView.setTextColor(this.tintColor);
        }
        TextView trackView = (TextView)findViewById(R.id.track_text);
        if (trackView != null) {
            trackView.setTextColor(this.tintColor);
        }
        TextView dateView = (TextView)findViewById(R.id.date_text);
        if (dateView != null) {
            dateView.setTextColor(this.tintColor);
        }
    }

    /**
     * The service is always started, so playback continues after this screen unbinds. When not yet
     * bound it is also bound, and the connection callback refreshes the seek bar; when already
     * bound, the refresh happens now.
     */
    private void startAudioService(Intent intent) {
        startService(intent);
        if (!audioBound) {
            audioBinding = true;
            bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
            return;
        }
        updateSeekBar();
    }

    private void playTrack(PlayMode playMode)
    {
        // Nothing plays without a playlist or with a trackIndex the playlist rejects.
        if (playlist == null || !playlist.isValidIndex(trackIndex))
            return;

        // The service gets this playlist, player type 2 and autoplay before the PLAY intent, so
        // the TRACK_INDEX extra refers to this playlist.
        if (audioService != null)
        {
            audioService.setPlaylist(playlist);
            audioService.playerType = 2;
            audioService.setAutoPlay(true);
        }

        final AudioItem audioItem = playlist.getItem(trackIndex);
        if (audioItem == null)
            return;

        // Local files and assets play at once from the seek bar's position, which is also stored
        // as the cache progress.
        if (audioItem.isLocalFile() || audioItem.isAsset())
        {
            final Intent intent = new Intent("com.mivorio.dev128364.app129234.audio.action.PLAY", null, getApplicationContext(), AudioService.class);
            intent.putExtra("com.mivorio.dev128364.app129234.extra.TRACK_INDEX", trackIndex);
            intent.putExtra("com.mivorio.dev128364.app129234.extra.PLAYER_TYPE", 2);
            final int seekTo = getSeekProgress();
            intent.putExtra("com.mivorio.dev128364.app129234.extra.SEEK_TO", seekTo);
            if (audioCacheService != null)
            {
                audioCacheService.setProgress(audioItem.url, seekTo);
            }
            setStatusText(CacheState.PLAYING);
            startAudioService(intent);
        }
        else if (!audioItem.type.isLiveStream() && audioItem.isRemote())
        {
            if (audioCacheService == null)
            {
                Toast.makeText(this, R.string.error_unable_to_access_cache, Toast.LENGTH_LONG).show();
            }
            else if (audioCacheService.isFileReady(audioItem.url))
            {
                final Intent intent = new Intent("com.mivorio.dev128364.app129234.audio.action.PLAY", null, getApplicationContext(), AudioService.class);
                intent.putExtra("com.mivorio.dev128364.app129234.extra.TRACK_INDEX", trackIndex);
                intent.putExtra("com.mivorio.dev128364.app129234.extra.PLAYER_TYPE", 2);
                final int seekTo = getSeekProgress();
                intent.putExtra("com.mivorio.dev128364.app129234.extra.SEEK_TO", seekTo);
                audioCacheService.setProgress(audioItem.url, seekTo);
                // The label is STREAMING only when the service is already streaming this very
                // file, and PLAYING otherwise.
                setStatusText(audioService != null && audioService.getCurrentItem() != null && isCurrentFile(audioService.getCurrentItem().url) && audioService.isStreaming()
                        ? CacheState.STREAMING : CacheState.PLAYING);
                startAudioService(intent);
            }
            else if (playMode == PlayMode.STREAM)
            {
                final Intent intent = new Intent("com.mivorio.dev128364.app129234.audio.action.PLAY", null, getApplicationContext(), AudioService.class);
                intent.putExtra("com.mivorio.dev128364.app129234.extra.TRACK_INDEX", trackIndex);
                intent.putExtra("com.mivorio.dev128364.app129234.extra.PLAYER_TYPE", 2);
                final int seekTo = getSeekProgress();
                intent.putExtra("com.mivorio.dev128364.app129234.extra.SEEK_TO", seekTo);
                audioCacheService.setProgress(audioItem.url, seekTo);
                // Here the default is STREAMING, switching to PLAYING only when the service
                // already plays this file from the cache.
                setStatusText(audioService != null && audioService.getCurrentItem() != null && isCurrentFile(audioService.getCurrentItem().url) && audioService.isPlayingFromCache()
                        ? CacheState.PLAYING : CacheState.STREAMING);
                startAudioService(intent);
            }
            else if (isDownloadable(audioItem.url))
            {
                final String url = audioItem.url;
                if (url != null && url.length() > 0)
                {
                    // The position is stored before queueing, and the download waits for writable
                    // storage; a false return from queueDownload and unwritable storage each raise
                    // a toast.
                    if (CacheSettings.isStorageWritable())
                    {
                        audioCacheService.setProgress(audioItem.url, getSeekProgress());
                        if (!audioCacheService.queueDownload(url, false, true, Podcast14956.createPlayPendingIntent(this, playlist, trackIndex, audioItem.title, IdGenerator.nextId())))
                        {
                            Toast.makeText(this, R.string.error_unable_to_start_download, Toast.LENGTH_LONG).show();
                        }
                    }
                    else
                    {
                        Toast.makeText(this, R.string.error_external_storage_not_available, Toast.LENGTH_LONG).show();
                    }
                }
            }
        }
    }

    /**
     * A download can start unless the file is QUEUED, DOWNLOADING, DOWNLOADED or PLAYING; other
     * states such as NONE or ERROR allow it, and an unbound cache allows nothing.
     */
    private boolean isDownloadable(String fromUri) {
        if (audioCacheService == null) return false;
        final CacheState cacheState = audioCacheService.getStatus(fromUri);
        return !(cacheState == CacheState.QUEUED || cacheState == CacheState.DOWNLOADING || cacheState == CacheState.DOWNLOADED || cacheState == CacheState.PLAYING);
    }

    /**
     * Finds the seek bar on first use after onStop has cleared it, returning null if the layout
     * has none.
     */
    private SeekBar getSeekBar() {
        if (seekBar == null)
            seekBar = (SeekBar)findViewById(R.id.seekbar);
        return seekBar;
    }

    /**
     * Returns the seek bar position, or 0 without a seek bar; playTrack passes it as SEEK_TO so
     * playback resumes where the bar sits.
     */
    private int getSeekProgress() {
        if (getSeekBar() != null)
            return seekBar.getProgress();
        return 0;
    }

    /**
     * An id already in the menu is not added again, so each entry appears at most once.
     */
    private void addMenuItem(ContextMenu menu, int itemId, int stringId) {
        if (menu.findItem(itemId) == null)
            menu.add(0, itemId, 0, stringId);

    }

    /**
     * Only the service's current track of this playlist is paused; the cache status is set to
     * PAUSED before the PAUSE intent is sent.
     */
    private void pausePlayback() {
        if (audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist())) {
            if (audioService.trackIndex == trackIndex) {
                if (audioCacheService != null)
                {
                    audioCacheService.setStatus(getCurrentFile(), CacheState.PAUSED);
                }
                Intent intent = new Intent("com.mivorio.dev128364.app129234.audio.action.PAUSE", null, getApplicationContext(), AudioService.class);
                startService(intent);
            }
        }
    }

    /**
     * Streaming is offered unless the file is already STREAMING, DOWNLOADING, DOWNLOADED, PLAYING
     * or PAUSED; a QUEUED file still allows it.
     */
    private boolean isStreamable(String fromFile) {
        if (audioCacheService == null) return false;
        final CacheState cacheState = audioCacheService.getStatus(fromFile);
        return !(cacheState == CacheState.STREAMING || cacheState == CacheState.DOWNLOADING || cacheState == CacheState.DOWNLOADED || cacheState == CacheState.PLAYING || cacheState == CacheState.PAUSED);
    }

    /**
     * STOPPED and READY clear the status line; every other state shows its display text.
     */
    private void setStatusText(CacheState cacheState) {
        if (statusView == null)
            statusView = (TextView)findViewById(R.id.status_text);
        if (statusView != null) {
            if (cacheState == CacheState.STOPPED || cacheState == CacheState.READY) {
                statusView.setText("");
            }
            else {
                statusView.setText(cacheState.getDisplayText(this));
            }
        }
    }

    /**
     * Exactly one of play and pause is visible, and a tap on the buttons row does the opposite of
     * the current state: pause while playing, play otherwise.
     */
    private void updatePlayPauseButtons(boolean isPlaying) {
        if (this.playButton == null) {
            this.playButton = (ImageButton)this.findViewById(R.id.play);
        }
        if (this.pauseButton == null) {
            this.pauseButton = (ImageButton)this.findViewById(R.id.pause);
        }
        if (this.buttonsView == null) {
            this.buttonsView = this.findViewById(R.id.buttons);
        }
        if (this.buttonsView != null) {
            this.buttonsView.setOnClickListener(isPlaying ? this.pauseClickListener : this.playClickListener);
        }
        if (this.playButton != null) {
            this.playButton.setVisibility(isPlaying ? View.GONE : View.VISIBLE);
        }
        if (this.pauseButton != null) {
            this.pauseButton.setVisibility(isPlaying ? View.VISIBLE : View.GONE);
        }
    }

	/**
	 * Nothing changes for a missing playlist or an index with no item, so trackIndex keeps its old
	 * value in that case.
	 */
	private void showTrack(int index)
	{
		if (playlist == null) return;
        final AudioItem audioItem = playlist.getItem(index);
		if (audioItem == null) return;
		final String title = audioItem.title;
		final String description = audioItem.description;
		final String pubDate = audioItem.year;

		trackIndex = index;

        String relativeDate = "";
		// pubDate is shown relative to now at minute resolution, with abbreviated words and month;
		// text DateParser cannot read is shown as given, and an empty value hides the date row.
		if (pubDate != null && pubDate.length() > 0) {
			final Date date = DateParser.parse(pubDate);
			final Date now = new Date();
			if (date != null) {
				final int flags = DateUtils.FORMAT_ABBREV_RELATIVE | DateUtils.FORMAT_ABBREV_MONTH;
				relativeDate = DateUtils.getRelativeTimeSpanString(date.getTime(), now.getTime(), DateUtils.MINUTE_IN_MILLIS, flags).toString();
			} else {
				relativeDate = pubDate;
			}
		}

        TextView titleView = (TextView)findViewById(R.id.title_text);
		if (titleView != null)
		{
			titleView.setText(title);
		}

        TextView trackView = (TextView)findViewById(R.id.track_text);
		// The position line counts from one: index 0 of a ten-item playlist reads as 1 of 10
		// through the x_of_y string.
		if (trackIndex != -1 && playlist != null)
		{
			final String trackString = getString(R.string.x_of_y, trackIndex + 1, playlist.size());
			if (trackView != null)
			{
				trackView.setText(trackString);
				trackView.setVisibility(View.VISIBLE);
			}
		}
		else
		{
			if (trackView != null)
			{
				trackView.setVisibility(View.GONE);
			}
		}
        TextView dateView = (TextView)findViewById(R.id.date_text);
		if (relativeDate != null && relativeDate.length() > 0)
		{
			if (dateView != null)
			{
				dateView.setText(relativeDate);
				dateView.setVisibility(View.VISIBLE);
			}
		}
		else
		{
			if (dateView != null)
			{
				dateView.setVisibility(View.GONE);
			}
		}

        TextView descriptionView = (TextView)findViewById(R.id.description_text);
		if (descriptionView != null)
		{
			// A missing description is replaced by the no_description string.
			descriptionView.setText(description != null ? description : getString(R.string.no_description));
		}

        // The artist heading, rule and text are hidden for every episode.
        TextView artistHeadingView = (TextView)findViewById(R.id.artist_heading);
        View artistLineView = findViewById(R.id.artist_line);
        TextView artistView = (TextView)findViewById(R.id.artist_text);

        if (false)
        {
            if (artistHeadingView != null)
            {
                artistHeadingView.setVisibility(View.VISIBLE);
            }
            if (artistLineView != null)
            {
                artistLineView.setVisibility(View.VISIBLE);
            }
            if (artistView != null)
            {
                artistView.setText("");
                artistView.setVisibility(View.VISIBLE);
            }
        }
        else
        {
            if (artistHeadingView != null)
            {
                artistHeadingView.setVisibility(View.GONE);
            }
            if (artistLineView != null)
            {
                artistLineView.setVisibility(View.GONE);
            }
            if (artistView != null)
            {
                artistView.setVisibility(View.GONE);
            }
        }

        // Order matters here. The cache status is shown first, the progress bar is hidden unless
        // the file is downloading, and the saved position is restored; syncPlaybackState runs last
        // so the player's state overrides the status text.
        refreshCacheState(audioItem.url);
        if (getCacheState(audioItem.url) != CacheState.DOWNLOADING)
        {
            hideDownloadProgress();
        }
        restoreProgress(audioItem.url);

        // The duration is in seconds while the seek bar counts milliseconds; for example, 1800 s
        // gives a maximum of 1,800,000.
        int totalTime = audioItem.duration;
		if (totalTime > 0)
		{
			setTotalTime(TimeFormatter.formatSeconds(totalTime));
			if (getSeekBar() != null)
			{
				seekBar.setMax(totalTime * 1000);
			}
		}

		refreshGotoItem();
        refreshMenuItems();
        syncPlaybackState();

		getActivityTitleForAnalytics();
        // The Show Track event is labelled with the playlist title looked up through appInfoId.
        final String playlistTitle = AppInfo.getActivityTitle(this, appInfoId);
        Analytics.trackEvent("Podcast (" + playlistTitle + ")", "Show Track", title);
	}

    /**
     * Go to current is visible when the service holds this playlist, a track is shown, and the
     * playlist's current index differs from it; the menu is invalidated only when the visibility
     * actually changes.
     */
    private void refreshGotoItem() {
        if (gotoCurrentItem != null)
        {
            boolean oldVisible = gotoCurrentItem.isVisible();
            boolean currentVisible = audioService != null && trackIndex != -1 && isPlaylistActive() && !isPlaylistAtTrack();
            if (oldVisible != currentVisible)
            {
                gotoCurrentItem.setVisible(currentVisible);
                supportInvalidateOptionsMenu();
            }
        }
    }

    private void setCurrentTime(String text) {
		if (timeCurrentView == null)
		{
			timeCurrentView = (TextView) findViewById(R.id.time_current);
		}
		if (timeCurrentView != null)
		{
			timeCurrentView.setText(text);
		}
	}

    /**
     * Starts the blinker, which toggles the current-time view while playback is paused.
     */
    private void startBlink() {
		if (blinker != null)
		{
			blinker.start();
		}
	}

    /**
     * Stopping also forces the time view visible so the last tick cannot leave it hidden; nothing
     * happens before the time view has been found.
     */
    private void stopBlink() {
		if (blinker != null && timeCurrentView != null)
		{
			blinker.stop();
			timeCurrentView.setVisibility(View.VISIBLE);
		}
	}

    /**
     * Finds the download bar lazily and hides it if the layout has one.
     */
    private void hideDownloadProgress() {
        if (downloadProgress == null)
            downloadProgress = (ProgressBar)findViewById(R.id.download_progress);
        if (downloadProgress != null) {
            downloadProgress.setVisibility(View.GONE);
        }
    }

    /**
     * Recomputes the three cache entries and rebuilds the menu only if any visibility changed.
     * Cancel shows here only while DOWNLOADING, and without a cache service or playlist all three
     * are hidden.
     */
    private void refreshMenuItems() {
		boolean invalidateOptions = false;
		if (audioCacheService != null && playlist != null)
		{
			final String currentFile = getCurrentFile();
            final AudioItem audioItem = playlist.getItem(trackIndex);
			final boolean offlineAllowed = audioItem != null && audioItem.isRemote() && !audioCacheService.isFileReady(currentFile);
			if (downloadItem != null)
			{
				boolean itemVisible = downloadItem.isVisible();
				boolean itemEnabled = offlineAllowed && isDownloadable(currentFile);
				if (itemVisible != itemEnabled)
				{
					downloadItem.setVisible(itemEnabled);
					invalidateOptions = true;
				}
			}
			if (cancelDownloadItem != null)
			{
				boolean itemVisible = cancelDownloadItem.isVisible();
				boolean itemEnabled = offlineAllowed && isDownloading(currentFile);
				if (itemVisible != itemEnabled)
				{
					cancelDownloadItem.setVisible(itemEnabled);
					invalidateOptions = true;
				}
			}
			if (deleteItem != null)
			{
				boolean itemVisible = deleteItem.isVisible();
				boolean itemEnabled = audioItem != null && audioItem.isRemote() && audioCacheService.isFileReady(getCurrentFile());
				if (itemVisible != itemEnabled)
				{
					deleteItem.setVisible(itemEnabled);
					invalidateOptions = true;
				}
			}
		}
		else
		{
			if (downloadItem != null && downloadItem.isVisible())
			{
				downloadItem.setVisible(false);
				invalidateOptions = true;
			}
			if (cancelDownloadItem != null && cancelDownloadItem.isVisible())
			{
				cancelDownloadItem.setVisible(false);
				invalidateOptions = true;
			}
			if (deleteItem != null && deleteItem.isVisible())
			{
				deleteItem.setVisible(false);
				invalidateOptions = true;
			}
		}
		if (invalidateOptions)
		{
			supportInvalidateOptionsMenu();
		}
	}

    /**
     * A null or empty name never matches, so broadcasts without a file name are ignored.
     */
    private boolean isCurrentFile(String fromCacheUri) {
        String currentFile = getCurrentFile();
        return (fromCacheUri != null && fromCacheUri.length() > 0 && fromCacheUri.equals(currentFile));
    }

    /**
     * Shows the cache's stored status for the file, and does nothing while the cache service is
     * unbound.
     */
    private void refreshCacheState(String fromFile) {
        if (audioCacheService != null) {
            final CacheState cacheState = audioCacheService.getStatus(fromFile);
            setStatusText(cacheState);
        }
    }

    /**
     * Applies the cache's stored position only when it is above 0, so a zero or missing value
     * leaves the seek bar as it was.
     */
    private void restoreProgress(String fromFile) {
        if (audioCacheService != null) {
            final int progress = audioCacheService.getCacheIndex(fromFile);
            if (progress > 0 && getSeekBar() != null) {
                seekBar.setProgress(progress);
                setCurrentTime(TimeFormatter.formatTime(progress));
            }
        }
    }

    /**
     * Mirrors the STATE_CHANGED handling but reads the player's state directly, so a freshly shown
     * track gets matching controls without waiting for a broadcast.
     */
    private void syncPlaybackState() {
        if (audioService != null) {
            updatePlayPauseButtons(audioService.isPlaying());
            PlayerState state = audioService.getPlayerState();
            if (state == PlayerState.Playing) {
                updateSeekBar();
                stopBlink();
                CacheState cacheState = resolveState(getCurrentFile(), CacheState.PLAYING);
                setStatusText(cacheState);
            }
            else if (state == PlayerState.Paused) {
                startBlink();
                setStatusText(CacheState.PAUSED);
            }
            else if (state == PlayerState.Stopped) {
                resetSeekBar();
                stopBlink();
                CacheState cacheState = resolveState(getCurrentFile(), CacheState.STOPPED);
                setStatusText(cacheState);
            }
            else if (state == PlayerState.Preparing) {
                stopBlink();
                if (playlist != null) {
                    final AudioItem audioItem = playlist.getItem(trackIndex);
                    if (audioItem != null) {
                        if (audioItem.isRemote() && (audioCacheService == null || !audioCacheService.isFileReady(audioItem.url))) {
                            setStatusMessage(getString(R.string.buffering));
                        }
                    }
                }
            }
        }
    }


    /**
     * Finds the total-time view lazily and sets its text.
     */
    private void setTotalTime(String text) {
		if (timeTotalView == null) {
			timeTotalView = (TextView) findViewById(R.id.time_total);
		}
		if (timeTotalView != null) {
			timeTotalView.setText(text);
		}
	}

    /**
     * The seek bar is looked up every time, because onStop clears it. When the service is prepared
     * on the shown track, its duration and position drive the bar; otherwise the cache's stored
     * position does, and without one the bar goes to 0.
     */
    private void updateSeekBar() {
        seekBar = (SeekBar)findViewById(R.id.seekbar);
        if (seekBar != null && audioService != null) {
            boolean isPlaylistPlaying = playlist != null && playlist.isSameAs(audioService.getPlaylist());
            boolean isCurrentTrack = isPlaylistPlaying && audioService.trackIndex == trackIndex;

            // The service's duration replaces the maximum showTrack set from the item's duration.
            if (audioService.isPrepared() && isCurrentTrack) {
                seekBar.setMax(audioService.getDuration());
                String seekPositionText;
                int seekPosition = audioService.getPosition();
                if (seekPosition > 0) {
                    seekBar.setProgress(seekPosition);
                    seekPositionText = TimeFormatter.formatTime(seekPosition);
                } else {
                    seekBar.setProgress(0);
                    seekPositionText = "0:00";
                }
                setCurrentTime(seekPositionText);

                int duration = audioService.getDuration();
                String durationText;
                if (duration > 0)
                    durationText = TimeFormatter.formatTime(duration);
                else
                    durationText = "0:00";
                setTotalTime(durationText);
                // While playing, progressUpdater is scheduled one second ahead and then keeps
                // rescheduling itself.
                if (audioService.isPlaying()) {
                    seekBar.postDelayed(progressUpdater, 1000);
                }
            }
            else {
                int seekPosition = -1;
                String seekPositionText;
                AudioItem audioItem = null;
                if (playlist != null)
                {
                    audioItem = playlist.getItem(trackIndex);
                }
                if (audioCacheService != null && audioItem != null)
                {
                    seekPosition = audioCacheService.getCacheIndex(audioItem.url);
                    if (seekPosition > 0) {
                        seekBar.setProgress(seekPosition);
                        seekPositionText = TimeFormatter.formatTime(seekPosition);
                    } else {
                        seekBar.setProgress(0);
                        seekPositionText = "0:00";
                    }
                    setCurrentTime(seekPositionText);
                }
                else {
                    seekBar.setProgress(0);
                }
            }

            // A drag seeks the service only when it is on the shown track, but the time text and
            // stored cache progress update for any shown track, so a later play starts from the
            // dragged point.
            seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

                @Override
                public void onStopTrackingTouch(SeekBar seekBar) {
                }

                @Override
                public void onStartTrackingTouch(SeekBar seekBar) {
                }

                @Override
                public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                    if (fromUser && audioService != null) {
                        boolean isPlaylistPlaying = playlist != null && playlist.isSameAs(audioService.getPlaylist());
                        boolean isCurrentTrack = isPlaylistPlaying && audioService.trackIndex == trackIndex;
                        if (isCurrentTrack) {
                            audioService.seekTo(progress);
                        }
                        setCurrentTime(TimeFormatter.formatTime(progress));
                        if (audioCacheService != null)
                        {
                            audioCacheService.setProgress(getCurrentFile(), progress);
                        }
                    }
                }
            });

            // The buttons show pause only when the service is playing the shown track.
            boolean playing = audioService.isPlaying() && isCurrentTrack;
            updatePlayPauseButtons(playing);
        }
	}

    /**
     * Puts the seek bar and time text back to zero.
     */
    private void resetSeekBar() {
        if (seekBar == null) {
            seekBar = (SeekBar)findViewById(R.id.seekbar);
        }

        if (seekBar != null) {
            seekBar.setProgress(0);
        }
        setCurrentTime("0:00");
    }

    /**
     * Free-text counterpart of setStatusText, used for buffering, byte progress, deletion and
     * error messages.
     */
    private void setStatusMessage(String text) {
        if (statusView == null) {
            statusView = (TextView)findViewById(R.id.status_text);
        }
        if (statusView != null) {
            statusView.setText(text);
        }
    }

    /**
     * True for QUEUED or DOWNLOADING, and false while the cache service is unbound.
     */
    private boolean isQueuedOrDownloading(String fromFile) {
        if (audioCacheService == null) return false;
        CacheItem.CacheState cacheState = audioCacheService.getStatus(fromFile);
        return cacheState == CacheItem.CacheState.QUEUED || cacheState == CacheItem.CacheState.DOWNLOADING;
    }

    /**
     * True only for DOWNLOADING, and false while the cache service is unbound.
     */
    private boolean isDownloading(String fromFile) {
        if (audioCacheService == null) return false;
        return audioCacheService.getStatus(fromFile) == CacheItem.CacheState.DOWNLOADING;
    }

    /**
     * NONE stands in for any file while the cache service is unbound.
     */
    private CacheItem.CacheState getCacheState(String fromFile) {
        if (audioCacheService != null)
        {
            return audioCacheService.getStatus(fromFile);
        }
        return CacheItem.CacheState.NONE;
    }

    /**
     * Three related checks: isPlaylistActive needs only the service on this playlist,
     * isPlaylistAtTrack needs only this playlist's current index on the shown track, and
     * isPlayingTrack also needs the service's own index on the shown track.
     */
    private boolean isPlaylistActive() {
        return audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist());
    }

    private boolean isPlaylistAtTrack() {
		return playlist != null && playlist.getCurrentIndex() == trackIndex;
    }

    private boolean isPlayingTrack() {
        return audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist()) && audioService.trackIndex == trackIndex;
    }

    /**
     * URL of the shown item, or an empty string when there is no playlist or no item; it is the
     * key for the cache calls and broadcast matches that use the shown episode.
     */
    private String getCurrentFile() {
        String currentFile = "";
        if (playlist != null) {
            AudioItem audioItem = playlist.getItem(trackIndex);
            if (audioItem != null) {
                currentFile = audioItem.url;
            }
        }
        return currentFile;
    }

    /**
     * Runs once a second while the service plays. It copies the position onto the seek bar when
     * the service is on the shown track and reschedules only while playing, so a pause ends the
     * loop after one more run; a null seekBar, as after onStop, also ends it.
     */
    private final Runnable progressUpdater = new Runnable() {
		@Override
		public void run() {
			if (seekBar != null && audioService != null && (audioService.isPlaying() || audioService.isPaused())) {

				boolean isPlaylistPlaying = playlist != null && playlist.isSameAs(audioService.getPlaylist());
				boolean isCurrentTrack = isPlaylistPlaying && audioService.trackIndex == trackIndex;

				if (isCurrentTrack) {
                    int seekPosition = audioService.getPosition();
                    if (seekPosition > 0) {
                        seekBar.setProgress(seekPosition);
                        setCurrentTime(TimeFormatter.formatTime(seekPosition));
                    }
                    else {
                        seekBar.setProgress(0);
                        setCurrentTime("0:00");
                    }
                }

				if (audioService.isPlaying()) {
					seekBar.postDelayed(progressUpdater, 1000);
				}
			}
		}
	};
}
