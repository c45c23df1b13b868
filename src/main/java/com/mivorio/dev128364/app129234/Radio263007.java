/*
 * Shows a radio playlist in a RecyclerView and drives its playback through a bound AudioService,
 * sending play, pause, stop and skip requests as started-service intents and reading state back
 * from local broadcasts. The playlist comes either from resource arrays or from
 * Radio263007_PlaylistManager, whose load and expand results reach PlaylistManagerReceiver, which
 * installs the playlist, reconciles it with the service and rebuilds the list.
 * AudioServiceReceiver and updatePlaybackState keep the title, time text, seek bar and play/pause
 * buttons in step, but only while the service is playing this activity's playlist. Context-menu
 * entries set ringtones through a permission flow, share items, manage cached downloads and open
 * track-info dialogs. onCreate must create broadcastManager before onStart registers receivers
 * with it, and onStop undoes the binding and registrations that onStart makes.
 */
package com.mivorio.dev128364.app129234;

import android.Manifest;
import android.app.Dialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewStub;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;

public class Radio263007 extends MivorioActivity implements View.OnClickListener, PlaylistAdapter.TrackClickListener, PlaylistAdapter.TrackContextMenuListener, PodcastListAdapter.OnPlaylistChangeListener, PodcastListAdapter.OnCacheChangeListener
{
	/* *
	 * This connection discovers the AudioService if it is already started, and
	 * gets the current playlist from it.
	 */
	private ServiceConnection playerConnection = new ServiceConnection ()
	{
		// Runs when the bind from onStart or playTrack completes. It stores the service, refreshes
		// the controls, then reconciles playlists: a missing or empty service playlist is replaced
		// by this activity's playlist, while one that isSameAs it replaces the activity's own. Any
		// requested auto-play runs last, because playTrack needs audioService to be set.
		@Override
		public final void onServiceConnected (ComponentName className, IBinder service)
		{
			// Got the service - get the playlist from it.
			LocalBinder binder = (LocalBinder)service;
			// The binder reaches the service through serviceReference, and the result can be null,
			// so every later use below is guarded by a null check.
			audioService = (AudioService)binder.serviceReference.get ();
			serviceBound = true;

			// updatePlaybackState does nothing unless the service's playlist isSameAs this one, so
			// this is safe even when the service is busy with another screen's playlist.
			updatePlaybackState ();

			// If the service is paused on our playlist, blink the time display
			if (audioService != null && isPlayingThisPlaylist ())
			{
				if (audioService.getPlayerState () == AudioService.PlayerState.Paused)
				{
					if (timeBlinker != null)
					{
						timeBlinker.start ();
					}
				}
			}

			// Both objects are needed: the playlist may still be loading through the playlist
			// manager when the connection arrives, and in that case the receiver does the handover
			// later.
			if (playlist != null && audioService != null)
			{
				Playlist servicePlaylist = audioService.getPlaylist ();

				// The service has no playlist yet - set our playlist as the
				// playback playlist.
				if (servicePlaylist == null || servicePlaylist.size () == 0)
				{
					// An idle service takes this playlist without being told to play;
					// setAutoPlay(false) keeps the handover from starting playback.
					audioService.setPlaylist (playlist);

					audioService.playerType = 3;
					audioService.setAutoPlay (false);
				} else
				{
					// The service already has this playlist - use the service's copy.
					if (playlist.isSameAs (servicePlaylist))
					{
						// Adopting the service's instance makes the activity and the service share
						// one Playlist object, so index and mode changes made through either side
						// are seen by both.
						playlist = servicePlaylist;

						audioService.playerType = 3;
						audioService.setAutoPlay (false);

						// Also update the playlist in the adapter so it'll show
						// the currently playing item as playing now.
						PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter ();
						if (adapter != null)
						{
							adapter.setPlaylist (servicePlaylist);
						}
					}
				}

				// autoPlayTrack comes from the AutoPlayTrack intent extra and is -1 when none was
				// given. For example, an extra of 2 plays track 2 here and is then reset, so a
				// later reconnect does not replay it.
				if (autoPlayTrack >= 0)
				{
					// A specific track was requested to be auto-played - play
					// that track.
					playTrack (autoPlayTrack);

					autoPlayTrack = -1;
					autoPlayPending = false;
				} else
				{
					// With no explicit track, a pending auto-play request starts from the first
					// track, index 0.
					if (autoPlayPending)
					{
						playTrack (0);

						autoPlayPending = false;
					}
				}
			}
		}

		@Override
		public final void onServiceDisconnected (ComponentName arg0)
		{
			// Only the bound flag is cleared, so onStop will not call unbindService; audioService
			// keeps its last reference until onDestroy nulls it.
			serviceBound = false;
		}
	};

	/* *
	 * This connection discovers the AudioCacheService and tells it which cache
	 * files to use.
	 */
	private ServiceConnection cacheConnection = new ServiceConnection ()
	{
		@Override
		public final void onServiceConnected (ComponentName className, IBinder service)
		{
			// Stores the cache service and marks it bound, then selects and preloads the two cache
			// file names that are passed as they stand.
			LocalBinder binder = (LocalBinder)service;
			audioCacheService = (AudioCacheService)binder.serviceReference.get ();
			cacheBound = true;
			audioCacheService.switchFile ("audio_cache.dat");
			audioCacheService.preloadFile ("Radio263007_cache.dat");
		}

		@Override
		public final void onServiceDisconnected (ComponentName arg0)
		{
			// pendingLoader is dropped together with the connection, while audioCacheService keeps
			// its reference.
			cacheBound = false;
			pendingLoader = null;
		}
	};

	/**
	 * Registered in onStart and removed in onStop for the five audio-service actions. Every
	 * broadcast is ignored unless the service is playing this activity's playlist, so another
	 * screen's playback never changes these controls.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive (Context context, Intent intent)
		{
			String action = intent.getAction ();

			if (!isPlayingThisPlaylist ())
			{
				return;
			}

			if ("com.mivorio.dev128364.app129234.broadcast.STATE_CHANGED".equals (action))
			{
				String stateStr = intent.getStringExtra ("com.mivorio.dev128364.app129234.extra.STATE");
				int playType = intent.getIntExtra ("com.mivorio.dev128364.app129234.extra.PLAYER_TYPE", 0);

				// The STATE extra must hold the exact name of a PlayerState constant; Enum.valueOf
				// throws if the extra is missing or holds an unknown name.
				AudioService.PlayerState state = AudioService.PlayerState.valueOf (stateStr);

				switch (state)
				{
				// Playing refreshes title and time from the service, which also schedules
				// progressUpdater, and shows the pause button in place of the play button.
				case Playing:
					updatePlaybackState ();

					updatePlayButtons (true);

					// Stop blinking the time display
					if (timeBlinker != null && timeCurrentView != null)
					{
						// Stopping the blinker can leave the time text hidden in the middle of a
						// blink, so its visibility is forced back on.
						timeBlinker.stop ();
						timeCurrentView.setVisibility (View.VISIBLE);
					}

					break;

				// Paused keeps the last time text and blinks it; the play button comes back
				// because updatePlayButtons shows pause only while playing.
				case Paused:
					updatePlayButtons (false);

					// Blink the time display while paused
					if (timeBlinker != null)
					{
						timeBlinker.start ();
					}

					break;

				// Preparing means a new track is starting: the title comes from the service and
				// the seek bar and time text are reset to zero.
				case Preparing:
					if (audioService != null)
					{
						setTrackTitle (audioService.getNowPlayingText ());
					}

					updatePlayButtons (true);

					if (timeBlinker != null && timeCurrentView != null)
					{
						timeBlinker.stop ();
						timeCurrentView.setVisibility (View.VISIBLE);
					}

					if (seekBar != null)
					{
						seekBar.setProgress (0);
					}

					setTimeText ("0:00");

					break;

				case Stopped:
					// onStop clears seekBar, so it is looked up again before being reset.
					if (seekBar == null)
					{
						seekBar = (SeekBar)findViewById (R.id.seekbar);
					}

					if (seekBar != null)
					{
						seekBar.setProgress (0);
					}

					setTimeText ("0:00");

					updatePlayButtons (false);

					if (timeBlinker != null && timeCurrentView != null)
					{
						timeBlinker.stop ();
						timeCurrentView.setVisibility (View.VISIBLE);
					}

					// The player has stopped, clear the status display
					if (statusText != null && !statusText.equals (getString (R.string.no_track)))
					{
						// The title is blanked only when it is not already the no_track text,
						// leaving that placeholder in place.
						setTrackTitle ("");
					}

					break;

				default:
					break;
				}

				// The list shows the playing state of the items, so redraw it.
				RecyclerView.Adapter adapter = recyclerView.getAdapter ();
				// Each row draws its own play state, so the whole list is redrawn after any state
				// change.
				if (adapter != null)
				{
					adapter.notifyDataSetChanged ();
				}
			} else
			{
				// SEEK_POSITION is a position in milliseconds and defaults to 0 when absent; the
				// time text is updated even when the seek bar is gone, and the seek bar only when
				// present.
				if ("com.mivorio.dev128364.app129234.broadcast.POSITION_CHANGED".equals (action))
				{
					if (seekBar != null)
					{
						int position = intent.getIntExtra ("com.mivorio.dev128364.app129234.extra.SEEK_POSITION", 0);

						seekBar.setProgress (position);
						setTimeText (TimeFormatter.formatTime (position));
					} else
					{
						int position = intent.getIntExtra ("com.mivorio.dev128364.app129234.extra.SEEK_POSITION", 0);

						setTimeText (TimeFormatter.formatTime (position));
					}
				} else
				{
					if ("com.mivorio.dev128364.app129234.broadcast.NOW_PLAYING_TEXT_CHANGED".equals (action))
					{
						// An empty or missing text becomes the no_track string. A non-empty text
						// arriving while the service is stopped blanks the title unless it already
						// shows no_track; for example, status "Song A" plus new text "Song B"
						// while stopped gives an empty title.
						String statusText = intent.getStringExtra ("com.mivorio.dev128364.app129234.extra.NOW_PLAYING_TEXT");
						if (statusText == null || statusText.length () == 0)
						{
							statusText = getString (R.string.no_track);
						} else
						{
							if (audioService != null && audioService.getPlayerState () == AudioService.PlayerState.Stopped)
							{
								if (Radio263007.this.statusText != null && !Radio263007.this.statusText.equals (getString (R.string.no_track)))
								{
									statusText = "";
								}
							}
						}

						setTrackTitle (statusText);
					} else
					{
						// TRACK_CHANGED needs no handling here; matching it keeps it from reaching
						// the ERROR test.
						if ("com.mivorio.dev128364.app129234.broadcast.TRACK_CHANGED".equals (action))
						{
						} else
						{
							if ("com.mivorio.dev128364.app129234.broadcast.ERROR".equals (action))
							{
								// An error message replaces the title; a broadcast without a
								// message leaves the title unchanged.
								String msg = intent.getStringExtra ("com.mivorio.dev128364.app129234.extra.ERROR_MESSAGE");
								if (msg != null)
								{
									// There was an error - show the error in the
									// status field.
									setTrackTitle (msg);
								}
							}
						}
					}
				}
			}
		}
	}

	public class SetRingtoneReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive (Context context, Intent intent)
		{
			String action = intent.getAction ();

			if (!"com.mivorio.dev128364.app129234.SetRingtoneService.RINGTONE_SET".equals (action))
			{
				"com.mivorio.dev128364.app129234.SetRingtoneService.ERROR".equals (action);
			}
		}
	}

	public class AudioCacheServiceReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive (Context context, Intent intent)
		{
		}
	}

	/**
	 * Receives the results of the LOAD, EXPAND and SAVE requests sent to
	 * Radio263007_PlaylistManager, and reads the resulting playlist from the manager's static
	 * current playlist.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive (Context context, Intent intent)
		{
			String action = intent.getAction ();

			if ("com.mivorio.dev128364.app129234.Radio263007.PlaylistManager.broadcast.PLAYLIST_LOADED".equals (action))
			{
				// playlistMatches is computed against the old playlist before it is replaced: it
				// is true when the service has no playlist or is on the same one. When
				// audioService is null it stays false, which also guards the service call further
				// down.
				boolean playlistMatches = false;
				if (audioService != null)
				{
					Playlist servicePlaylist = audioService.getPlaylist ();
					playlistMatches = servicePlaylist == null || servicePlaylist.isSameAs (playlist);
				}

				// A loaded playlist always starts with repeat OFF, and its shuffle mode comes from
				// getPlaylistMode.
				Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
				Playlist.ShuffleMode playlistMode = getPlaylistMode ();

				// Get the playlist loaded by the Playlist Manager.
				Playlist loadedPlaylist = Radio263007_PlaylistManager.getCurrentPlaylist ();
				// A null result leaves the current playlist and list untouched.
				if (loadedPlaylist != null)
				{
					playlist = loadedPlaylist;

					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = playlistMode;

					// syncServicePlaylist is called after the field has been assigned, so inside
					// it playlist and newPlaylist are the same object.
					syncServicePlaylist (playlist);

					setupList ();

					// The loaded playlist, now carrying this activity's modes, is written back
					// through the manager's SAVE action.
					savePlaylist ();

					// Keep the service's playlist in step with the activity.
					if (playlistMatches)
					{
						// Reached only when playlistMatches is true, which implies audioService
						// was non-null when it was computed.
						audioService.setPlaylist (playlist);
						audioService.playerType = 3;
					}

					// The service may be paused on this playlist, so the controls and the blinker
					// are refreshed just as after a new connection.
					updatePlaybackState ();

					// If the service is paused on our playlist, blink the time display
					if (audioService != null && isPlayingThisPlaylist ())
					{
						if (audioService.getPlayerState () == AudioService.PlayerState.Paused)
						{
							if (timeBlinker != null)
							{
								timeBlinker.start ();
							}
						}
					}
				}
			} else
			{
				// When no saved playlist could be loaded, refreshPlaylist has the manager expand a
				// new one from the resource arrays; that request also saves the result.
				if ("com.mivorio.dev128364.app129234.Radio263007.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals (action))
				{
					// Can't load the saved playlist - have the Playlist Manager
					// expand a new one.
					refreshPlaylist ();
				} else
				{
					// Handled like PLAYLIST_LOADED except that nothing is saved here, because
					// refreshPlaylist already asks the manager to save after expanding; the
					// refresh spinner is hidden whether or not a playlist came back.
					if ("com.mivorio.dev128364.app129234.Radio263007.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals (action))
					{
						boolean playlistMatches = false;
						if (audioService != null)
						{
							Playlist servicePlaylist = audioService.getPlaylist ();
							playlistMatches = servicePlaylist == null || servicePlaylist.isSameAs (playlist);
						}

						Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
						Playlist.ShuffleMode playlistMode = getPlaylistMode ();

						// Get the playlist expanded by the Playlist Manager.
						Playlist loadedPlaylist = Radio263007_PlaylistManager.getCurrentPlaylist ();
						if (loadedPlaylist != null)
						{
							playlist = loadedPlaylist;

							playlist.repeatMode = repeatMode;
							playlist.shuffleMode = playlistMode;

							syncServicePlaylist (playlist);

							setupList ();

							// Keep the service's playlist in step with the activity.
							if (playlistMatches)
							{
								audioService.setPlaylist (playlist);
								audioService.playerType = 3;
							}
						}

						hideRefreshAction ();
					} else
					{
						// A completed save needs no user-interface change.
						if ("com.mivorio.dev128364.app129234.Radio263007.PlaylistManager.broadcast.PLAYLIST_SAVED".equals (action))
						{
						} else
						{
							if ("com.mivorio.dev128364.app129234.Radio263007.PlaylistManager.broadcast.ERROR".equals (action))
							{
								// The STATUS extra is parsed as a PlaylistStatus name; only
								// ERROR_EXPANDING stops the refresh spinner, and other errors
								// leave the controls as they are.
								String statusText = intent.getStringExtra ("com.mivorio.dev128364.app129234.PlaylistManager.extra.STATUS");
								if (statusText != null)
								{
									PlaylistStatus status = PlaylistStatus.valueOf (statusText);

									switch (status)
									{
									case ERROR_EXPANDING:
										hideRefreshAction ();
										break;

									default:
										break;
									}
								}
							}
						}
					}
				}
			}
		}
	}

	/**
	 * Background colour taken from the toolbar swatch in onToolbarSwatchReady and applied to the
	 * music controls.
	 */
	private int toolbarColor;
	/**
	 * -1 marks the accent colour as unset; onCreate fills it from AppInfo.getKey, and the share
	 * fallbacks pass it to AppInfo.getAppName.
	 */
	int accentColor = -1;
	private TextView titleView;
	/**
	 * Mirrors the text last given to setTrackTitle; it is compared with the no_track string and
	 * kept across recreation under the StatusText key.
	 */
	private String statusText;
	private ImageButton playButton;
	private ImageButton pauseButton;
	private ImageButton stopButton;
	/**
	 * Looked up lazily and nulled in onStop; progressUpdater and the position broadcast update it
	 * only when it is present.
	 */
	private SeekBar seekBar;
	private TextView timeCurrentView;

	/* Broadcast receiver for notifications from the audio service */
	private AudioServiceReceiver audioServiceReceiver;
	private SetRingtoneReceiver setRingtoneReceiver;
	/* Broadcast receiver for notifications from the playlist manager */
	private PlaylistManagerReceiver playlistManagerReceiver;
	/* Broadcast manager used to hook up and remove broadcast receivers */
	private LocalBroadcastManager broadcastManager;

	/*
	 * These are for the track info popup
	 */
	private View trackInfoView;
	/**
	 * The track-info fields feed onPrepareDialog for dialog 2 and are written and read under
	 * matching keys in onSaveInstanceState and onCreate, so the dialog can be refilled after
	 * recreation.
	 */
	int trackInfoScrollY;
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	/**
	 * True while the track-info dialog is up; its OK and cancel listeners clear it, and
	 * onSaveInstanceState captures the scroll position only while it is set.
	 */
	boolean showingTrackInfo;
	/**
	 * The item whose details are being fetched for the progress dialog; it is stored as a
	 * parcelable under GettingTrackInfo. lastBadHtml below is volatile, so a write from any thread
	 * is seen by the thread that reads it next.
	 */
	AudioItem pendingItem;
	// Last bad HTML page got for track info
	volatile String lastBadHtml;

	/**
	 * -1 means no sound request is pending. Otherwise the request holds 1, 2 or 3 for ringtone,
	 * notification or alarm, and the type holds the playlist index, carried across the permission
	 * dialog and the write-settings screen.
	 */
	private int pendingPermissionRequest = -1;
	private int pendingPermissionType = -1;
	/*
	 * Task used to get track info in background thread and report back
	 */
	TrackInfoTask currentTask;
	// Set when the playlist's expandable
	private boolean playlistExpandable;
	// Background task checking the cache status of the playlist items
	private Radio263007.CacheStatusTask syncTask;
	/**
	 * Asks setupList and the service connection to start the first track; both clear it once
	 * handled, and onCreate resets it to false.
	 */
	private boolean autoPlayPending;
	/**
	 * Set true in onRetainCustomNonConfigurationInstance and false in onPause.
	 */
	private boolean retainingInstance;
	/**
	 * The playlist being displayed; after a service connection it may be the same object as the
	 * service's playlist. currentTask, declared above, is cancelled when the progress dialog is
	 * cancelled or the activity is destroyed.
	 */
	private Playlist playlist;

	/* The playlist view */
	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;

	/**
	 * Keeps the refresh item in the options menu; set on start when the playlist can be expanded,
	 * and saved across recreation.
	 */
	private boolean refreshNeeded;
	/**
	 * True when a refresh spinner was requested before the refresh menu item existed;
	 * onCreateOptionsMenu consults it and starts the spinner then.
	 */
	private boolean refreshInProgress;
	/**
	 * Held only while refreshNeeded keeps the item in the menu; showRefreshAction and
	 * hideRefreshAction swap its action view.
	 */
	private MenuItem refreshMenuItem;

	/**
	 * Overwritten in onStart from PodcastPreferences.getDefaultPlayMode.
	 */
	private PlayMode streamMode = PlayMode.STREAM;

	/**
	 * One Toast is reused so each new message replaces the one on screen instead of queueing
	 * behind it.
	 */
	private Toast toast = null;

	/**
	 * Default colours until applyToolbarColors replaces them from the theme or the toolbar swatch.
	 */
	private int textColor = 0xdfffffff;
	private int secondaryColor = 0xdfffffff;

	/**
	 * serviceBound is true only after onServiceConnected; bindRequested is set as soon as
	 * bindService is called, so onStart does not bind a second time while the first bind is still
	 * pending.
	 */
	private boolean serviceBound = false;
	private boolean bindRequested = false;
	private AudioService audioService;
	private AudioCacheService audioCacheService;
	private boolean cacheBound;
	/**
	 * With these declared defaults, the track context menu offers the info and share entries, and
	 * the ringtone, notification and alarm entries stay hidden.
	 */
	private boolean ringtoneEnabled = false;
	private boolean notificationEnabled = false;
	private boolean alarmEnabled = false;
	private boolean shareEnabled = true;
	private boolean shareMenuEnabled = true;

	/**
	 * Which visibility the blinker applies next; it is flipped on each tick.
	 */
	private boolean timeBlinkState = false;

	/**
	 * The no-argument Handler binds to the looper of the thread that creates the activity, so
	 * runnables posted from background tasks run on the UI thread.
	 */
	private final Handler handler = new Handler ();
	private CacheManager pendingLoader;

	/**
	 * Display rotation recorded in onCreate.
	 */
	private int rotation = -1;

	// Track to autoplay, from the starting intent
	private int autoPlayTrack = -1;

	/**
	 * Static, so all instances share one reachability checker.
	 */
	private static MivorioActivity.ParentReachability parentReachability = new MivorioActivity.ParentReachability ();

	// Blinks the time display while the player is paused
	private BlinkRunnable timeBlinker = new BlinkRunnable (new Runnable ()
	{
		// Each tick toggles the time text, for example hidden, then shown, then hidden;
		// BlinkRunnable starts and stops the repetition, and nothing happens while timeCurrentView
		// is null.
		@Override
		public final void run ()
		{
			if (timeCurrentView != null)
			{
				if (timeBlinkState)
				{
					timeCurrentView.setVisibility (View.VISIBLE);
				} else
				{
					timeCurrentView.setVisibility (View.INVISIBLE);
				}
				timeBlinkState = !timeBlinkState;
			}
		}
	});

	/**
	 * Updates the time text every 1000 ms, and the seek bar when present, by reposting itself
	 * while the service reports playing; once playback stops the chain ends. A position of -1
	 * means the player has none, and the time text shows 0:00.
	 */
	private Runnable progressUpdater = new Runnable ()
	{
		@Override
		public final void run ()
		{
			if (audioService == null)
			{
				return;
			}

			if (seekBar != null)
			{
				// Position in milliseconds
				int position = audioService.getPosition ();

				// The seek bar receives the raw position, -1 included, while only valid positions
				// are formatted.
				if (position != -1)
				{
					seekBar.setProgress (position);
					setTimeText (TimeFormatter.formatTime (position));
				} else
				{
					seekBar.setProgress (position);
					setTimeText ("0:00");
				}

				// Keep updating while the player is playing.
				if (audioService.isPlaying ())
				{
					// The next update is posted on whichever view is present, so the chain
					// continues on the seek bar or, without it, on the time text.
					seekBar.postDelayed (progressUpdater, 1000);
				}
			} else
			{
				// Position in milliseconds
				int position = audioService.getPosition ();

				if (position != -1)
				{
					setTimeText (TimeFormatter.formatTime (position));
				} else
				{
					setTimeText ("0:00");
				}

				// Keep updating while the player is playing.
				if (audioService.isPlaying ())
				{
					timeCurrentView.postDelayed (progressUpdater, 1000);
				}
			}
		}
	};

	/**
	 * Builds the share text for an item. Without a title it uses the url; with a title it appends
	 * any artist, song title and album in parentheses, and adds the url for remote items. For
	 * example, title Morning, artist Ann and song Blue on a remote item give "Morning (Ann,
	 * Blue)", a space and the url, all wrapped in the listening_to string.
	 */
	private String describeItem (AudioItem audioItem)
	{
		String desc = "";

		if (audioItem != null)
		{
			String txt = audioItem.title;

			// A null or empty title falls back to the url alone, without metadata; with no url
			// either, the listening_to text is built around an empty string.
			if (txt == null || txt.length () <= 0)
			{
				// No title - use the URL if there is one
				String url = audioItem.url;
				if (url != null && url.length () > 0)
				{
					desc = audioItem.url;
				}
			} else
			{
				// Include the artist, title and album metadata if present.
				String artist = audioItem.artist;
				String title = audioItem.songTitle;
				String album = audioItem.album;
				boolean haveArtist = artist != null && artist.length () > 0;
				boolean haveTitle = title != null && title.length () > 0;
				boolean haveAlbum = album != null && album.length () > 0;

				// Only the parts that are present are joined with ", " so no empty slots or stray
				// commas appear.
				if (haveArtist || haveTitle || haveAlbum)
				{
					txt += " (";

					if (haveArtist)
					{
						txt += artist;
						if (haveTitle)
						{
							txt += ", " + title;
						}
						if (haveAlbum)
						{
							txt += ", " + album;
						}
					} else
					{
						if (haveTitle)
						{
							txt += title;
							if (haveAlbum)
							{
								txt += ", " + album;
							}
						} else
						{
							txt += album;
						}
					}

					txt += ")";
				}

				// Local items are not given their url, which is only meaningful for remote ones.
				if (audioItem.isRemote ())
				{
					if (txt.length () > 0)
					{
						txt += " ";
					}
					txt += audioItem.url;
				}

				desc = txt;
			}
		}

		// The result always passes through the listening_to format, even when desc is still empty.
		desc = getString (R.string.listening_to, desc);

		return desc;
	}

	/**
	 * Records the request code and item index first, so the dialog callbacks and
	 * onRequestPermissionsResult can find them. With storage permission already granted it applies
	 * the sound at once and clears them; otherwise it shows a rationale dialog or asks the system
	 * directly, and the answer arrives in onRequestPermissionsResult.
	 */
	private void applySoundWithPermission (int requestCode, int sound)
	{
		this.pendingPermissionRequest = requestCode;
		this.pendingPermissionType = sound;

		// Check if we have write permission
		int permission = ActivityCompat.checkSelfPermission (this, Manifest.permission.WRITE_EXTERNAL_STORAGE);

		if (permission != PackageManager.PERMISSION_GRANTED)
		{
			// We don't have permission so prompt the user
			if (ActivityCompat.shouldShowRequestPermissionRationale (this, Manifest.permission.WRITE_EXTERNAL_STORAGE))
			{
				// showConfirmDialog uses one listener for both buttons, so the choice is read from
				// which; cancel and negative both clear the pending request.
				showConfirmDialog (getString (R.string.file_save_permission_request), new DialogInterface.OnClickListener ()
				{
					@Override
					public final void onClick (DialogInterface dialog, int which)
					{
						switch (which)
						{
						case DialogInterface.BUTTON_POSITIVE:
							ActivityCompat.requestPermissions (Radio263007.this, new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE }, Radio263007.this.pendingPermissionRequest);
							break;

						case DialogInterface.BUTTON_NEGATIVE:
							Radio263007.this.pendingPermissionRequest = -1;
							Radio263007.this.pendingPermissionType = -1;
							break;

						default:
							Radio263007.this.pendingPermissionRequest = -1;
							Radio263007.this.pendingPermissionType = -1;
							break;
						}
					}
				}, new DialogInterface.OnCancelListener ()
				{
					@Override
					public final void onCancel (DialogInterface dialogFace)
					{
						Radio263007.this.pendingPermissionRequest = -1;
						Radio263007.this.pendingPermissionType = -1;
					}
				});
			} else
			{
				// Without a rationale to show, the system request is made at once with the same
				// code, which onRequestPermissionsResult maps back to the sound type.
				ActivityCompat.requestPermissions (this, new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE }, requestCode);
			}
		} else
		{
			// Codes 1, 2 and 3 select ringtone, notification and alarm; any other code applies
			// nothing but still clears the pending state.
			switch (requestCode)
			{
			case 1:
				setRingtoneFromItem (sound, RingtoneManager.TYPE_RINGTONE);
				break;

			case 2:
				setRingtoneFromItem (sound, RingtoneManager.TYPE_NOTIFICATION);
				break;

			case 3:
				setRingtoneFromItem (sound, RingtoneManager.TYPE_ALARM);
				break;
			}

			this.pendingPermissionRequest = -1;
			this.pendingPermissionType = -1;
		}
	}

	/**
	 * Asks the playlist manager service to load the saved playlist file; maxAge is in
	 * milliseconds, and the outcome comes back as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED to
	 * PlaylistManagerReceiver.
	 */
	private void loadPlaylist (long maxAge)
	{
		// Have the playlist manager load it on a background thread.  The
		// receiver will get the broadcast when the load is done.
		Intent messageIntent = new Intent ("com.mivorio.dev128364.app129234.Radio263007.PlaylistManager.action.LOAD", null, this, Radio263007_PlaylistManager.class);
		messageIntent.putExtra ("com.mivorio.dev128364.app129234.PlaylistManager.extra.FILENAME", "Radio263007_playlist.json");
		messageIntent.putExtra ("com.mivorio.dev128364.app129234.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
		startService (messageIntent);
	}

	/**
	 * Called when a track-info fetch finishes, possibly off the UI thread. It clears currentTask
	 * and pendingItem at once so a later cancel does not touch a finished task, then posts the
	 * dialog work to the handler so views are changed on the UI thread.
	 */
	void showTrackInfo (final AudioItem item, final ListenerStats stats)
	{
		// Do this as a Runnable because it can be called from the tasks that
		// retrieve the info
		currentTask = null;
		pendingItem = null;
		if (handler != null)
		{
			handler.post (new Runnable ()
			{
				@Override
				public final void run ()
				{
					// The progress dialog is removed before the info dialog is shown, so the two
					// never stack.
					removeDialog (3);

					// Artist, album and year are reset to empty here, so onPrepareDialog hides
					// those sections for information shown this way.
					trackInfoTitle = "";
					trackInfoArtist = "";
					trackInfoAlbum = "";
					trackInfoYear = "";
					trackInfoShoutcast = "";

					// Add the stats if they're present
					if (stats != null && stats != ListenerStats.empty ())
					{
						// stats is compared by reference with ListenerStats.empty(). With a stream
						// song title, the title becomes the item title, two line separators and
						// that song title.
						String separator = System.getProperty ("line.separator");

						trackInfoTitle = item.title;
						if (stats.getSongTitle ().length () > 0)
						{
							trackInfoTitle += separator + separator + stats.getSongTitle ();
						}

						// status 0 shows offline and any other value online, followed by lines for
						// listeners, peak, maximum and bitrate.
						trackInfoShoutcast = getString (stats.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) + separator +
								getString (R.string.metadata_current_listeners, stats.currentListeners, stats.uniqueListeners) + separator +
								getString (R.string.metadata_peak_listeners, stats.peakListeners) + separator +
								getString (R.string.metadata_max_listeners, stats.maxListeners) + separator +
								getString (R.string.metadata_bitrate, stats.bitrate);
					} else
					{
						trackInfoTitle = item.title;
					}

					trackInfoDescription = item.description;

					// Scroll to top
					trackInfoScrollY = 0;

					// The flag must be set before showDialog, because onPrepareDialog fills the
					// views only while it is true.
					showingTrackInfo = true;
					showDialog (2);

					// The analytics label records whether the item's url differs from lastBadHtml.
					Analytics.trackEvent ("Radio", "Show Track Info", isNewTrackInfo (item.url) ? "Valid 7.html" : "Invalid 7.html");
				}
			});
		}
	}

	/**
	 * Applies the shuffle mode to both the displayed playlist and the service's playlist, which
	 * may be one object, then stores it in the shared audio preferences under PLAYLIST_MODE. The
	 * toast appears only for a non-empty message, so menu callers pass null to stay silent.
	 */
	private void setPlaylistMode (Playlist.ShuffleMode playMode, String msg)
	{
		// Set the mode in the playlist being displayed
		if (playlist != null)
		{
			playlist.shuffleMode = playMode;
		}

		// Set the mode in the playlist being played by the player
		Playlist currentPlaylist = null;
		if (audioService != null)
		{
			currentPlaylist = audioService.getPlaylist ();
		}

		if (currentPlaylist != null)
		{
			currentPlaylist.shuffleMode = playMode;
		}

		// Save it in the shared audio preferences
		SharedPreferences prefs = getAudioPrefs ();
		if (prefs != null)
		{
			SharedPreferences.Editor editor = prefs.edit ();
			if (editor != null)
			{
				editor.putString ("PLAYLIST_MODE", playMode.name ());
				// commit writes synchronously, so the value is on disk before this method returns.
				editor.commit ();
			}
		}

		if (msg != null && msg.length () > 0)
		{
			showToast (msg);
		}
	}

	/**
	 * Like setPlaylistMode, but the service is updated through its own setter and the preference
	 * key is REPEAT_MODE.
	 */
	private void setRepeatMode (Playlist.RepeatMode repeatMode, String msg)
	{
		// Set the mode in the playlist being played by the player
		if (audioService != null)
		{
			audioService.setRepeatMode (repeatMode);
		}

		// Set the mode in the playlist being displayed
		if (playlist != null)
		{
			playlist.repeatMode = repeatMode;
		}

		// Save it in the shared audio preferences
		SharedPreferences prefs = getAudioPrefs ();
		if (prefs != null)
		{
			SharedPreferences.Editor editor = prefs.edit ();
			if (editor != null)
			{
				editor.putString ("REPEAT_MODE", repeatMode.name ());
				editor.commit ();
			}
		}

		if (msg != null && msg.length () > 0)
		{
			showToast (msg);
		}
	}

	private void showConfirmDialog (String message, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener)
	{
		AlertDialog.Builder builder = new AlertDialog.Builder (this);
		// The same click listener serves OK and Cancel, and the cancel listener covers dismissal
		// with the back key.
		builder.setMessage (message).setPositiveButton (android.R.string.ok, listener).setNegativeButton (android.R.string.cancel, listener).setOnCancelListener (cancelListener).create ().show ();
	}

	/* *
	 * Update the play and pause button visibility.
	 *
	 * @param playing
	 *            true if the current player state is 'playing'
	 */
	private void updatePlayButtons (boolean playing)
	{
		// If this playlist is playing in the service then show the pause button
		boolean isPlayingService = playing && isPlayingThisPlaylist ();

		// Exactly one of play and pause is visible: pause only while playing this activity's
		// playlist, play otherwise. The buttons are looked up lazily if still missing.
		if (playButton == null)
		{
			playButton = (ImageButton)findViewById (R.id.play);
		}

		if (playButton != null)
		{
			if (isPlayingService)
			{
				playButton.setVisibility (View.GONE);
			} else
			{
				playButton.setVisibility (View.VISIBLE);
			}
		}

		if (pauseButton == null)
		{
			pauseButton = (ImageButton)findViewById (R.id.pause);
		}

		if (pauseButton != null)
		{
			if (isPlayingService)
			{
				pauseButton.setVisibility (View.VISIBLE);
			} else
			{
				pauseButton.setVisibility (View.GONE);
			}
		}
	}

	// True if the cache file with the given name exists
	private boolean cachedFileExists (String fileName)
	{
		// False when there is no cache service or the name is null or empty; otherwise the file at
		// the cache service's path for that name must exist.
		return audioCacheService != null && fileName != null && fileName.length () > 0 && new File (audioCacheService.getFilePath (fileName)).exists ();
	}

	/**
	 * True only for a non-null value that differs from lastBadHtml. For example, with lastBadHtml
	 * null any url counts as new, while a null url never does.
	 */
	private boolean isNewTrackInfo (String html)
	{
		boolean isNew = false;

		if (html != null)
		{
			if (!html.equals (lastBadHtml))
			{
				isNew = true;
			}
		}

		return isNew;
	}

	/**
	 * Used when the app may not change system settings. It records the pending sound, asks for
	 * confirmation, and on OK opens the system write-settings screen for this package;
	 * onActivityResult resumes the flow under request code 50.
	 */
	private void requestWriteSettingsPermission (int requestCode, int sound)
	{
		this.pendingPermissionRequest = requestCode;
		this.pendingPermissionType = sound;

		showConfirmDialog (getString (R.string.write_settings_permission_request), new DialogInterface.OnClickListener ()
		{
			@Override
			public final void onClick (DialogInterface dialog, int which)
			{
				switch (which)
				{
				case DialogInterface.BUTTON_POSITIVE:
					Intent intent = new Intent (Settings.ACTION_MANAGE_WRITE_SETTINGS);
					intent.setData (Uri.parse ("package:com.mivorio.dev128364.app129234"));
					startActivityForResult (intent, 50);
					break;

				case DialogInterface.BUTTON_NEGATIVE:
					Radio263007.this.pendingPermissionRequest = -1;
					Radio263007.this.pendingPermissionType = -1;
					break;

				default:
					Radio263007.this.pendingPermissionRequest = -1;
					Radio263007.this.pendingPermissionType = -1;
					break;
				}
			}
		}, new DialogInterface.OnCancelListener ()
		{
			@Override
			public final void onCancel (DialogInterface dialogFace)
			{
				Radio263007.this.pendingPermissionRequest = -1;
				Radio263007.this.pendingPermissionType = -1;
			}
		});
	}

	/* *
	 * Bring the given playlist in line with the one the service is playing
	 * and hand it to the service.
	 */
	private void syncServicePlaylist (Playlist newPlaylist)
	{
		// Reconciles a newly installed playlist with the one the service holds. When the service
		// holds a different but isSameAs playlist, the service's current track is carried over, by
		// index if that still points at the playing item, otherwise by item and then by url. A
		// service playlist that is not the same list is left alone, and the method returns without
		// handing over.
		if (audioService != null && newPlaylist != null)
		{
			Playlist servicePlaylist = audioService.getPlaylist ();
			if (servicePlaylist != null)
			{
				// Callers assign the field first, so playlist and newPlaylist are the same object
				// here and matches compares the service playlist with the new one.
				Playlist.checkConsistency ();
				if (!servicePlaylist.matches ((Object)playlist))
				{
					if (!servicePlaylist.isSameAs (newPlaylist))
					{
						return;
					}

					int index = servicePlaylist.getCurrentIndex ();
					// For example, a service index of 4 is kept when item 4 is still the playing
					// item; if the playing item now sits at 2, the lookups return 2.
					if (index == -1 || !AudioItem.areSame (servicePlaylist.getItem (index), audioService.getCurrentItem ()))
					{
						AudioItem currentItem = audioService.getCurrentItem ();
						if (currentItem != null)
						{
							index = newPlaylist.indexOf (currentItem);
							if (index == -1)
							{
								index = newPlaylist.indexOfUrl (currentItem.url);
							}
						} else
						{
							index = -1;
						}
					}

					// isValidIndex rejects -1 and out-of-range values, so an unmatched item leaves
					// newPlaylist's own index unchanged.
					if (newPlaylist.isValidIndex (index))
					{
						newPlaylist.setCurrentIndex (index);
					}
				}

				// The player state is copied whenever the service had a playlist, so saveListState
				// records what the service was doing.
				newPlaylist.playerState = audioService.getPlayerState ();
			}

			// Reached when the service had no playlist or had the same list, so the service then
			// plays from the new instance.
			audioService.setPlaylist (newPlaylist);
			audioService.playerType = 3;
		}
	}

	private void showToast (String msg)
	{
		if (msg != null && msg.length () > 0)
		{
			// Created once with empty text and reused; messages that are null or empty are never
			// shown.
			if (toast == null)
			{
				toast = Toast.makeText (this, "", Toast.LENGTH_SHORT);
			}
			if (toast != null)
			{
				toast.setText (msg);
				toast.show ();
			}
		}
	}

	private void applyToolbarColors (int swatchTextColor)
	{
		// A swatch text colour of -1 means none: the toolbar theme's primary text colour is used,
		// and without that theme textColor keeps its current value.
		if (swatchTextColor == -1)
		{
			// No swatch text color - use the toolbar theme's text color if
			// there is one.
			int themeId = ThemeUtils.getThemeResId (this, R.attr.toolbar_theme);
			if (themeId != 0)
			{
				int color = ThemeUtils.getPrimaryTextColor (ThemeUtils.getThemedContext (this, themeId));

				textColor = color;
			}
		} else
		{
			// The swatch supplied the text color to use - use it.
			textColor = swatchTextColor;
		}

		// The secondary colour defaults to the primary one and is derived from the toolbar theme
		// when that theme exists.
		secondaryColor = textColor;

		int themeId = ThemeUtils.getThemeResId (this, R.attr.toolbar_theme);
		if (themeId != 0)
		{
			secondaryColor = ThemeUtils.getSecondaryTextColor (ThemeUtils.getThemedContext (this, themeId), textColor);
		}

		ImageView playButton = (ImageView)findViewById (R.id.play);
		if (playButton != null)
		{
			// SRC_IN tints the icon's opaque pixels with the text colour and leaves its shape
			// intact.
			playButton.setColorFilter (textColor, PorterDuff.Mode.SRC_IN);
		}

		ImageView pauseButton = (ImageView)findViewById (R.id.pause);
		if (pauseButton != null)
		{
			pauseButton.setColorFilter (textColor, PorterDuff.Mode.SRC_IN);
		}

		TextView statusTextView = (TextView)findViewById (R.id.track_title);
		if (statusTextView != null)
		{
			statusTextView.setTextColor (textColor);
		}

		TextView timeCurrentTextView = (TextView)findViewById (R.id.time_current);
		if (timeCurrentTextView != null)
		{
			timeCurrentTextView.setTextColor (textColor);
		}

		ImageView stopButton = (ImageView)findViewById (R.id.stop);
		if (stopButton != null)
		{
			stopButton.setColorFilter (textColor, PorterDuff.Mode.SRC_IN);
		}
	}

	/**
	 * Checks run in a fixed order, each with its own toast: mounted storage, a playlist, a valid
	 * index, not a live stream, and for ringtones a telephony device. Only then is
	 * SetRingtoneService started with the item, folder and type; for example, a device without
	 * telephony asking for a ringtone is refused, while a notification sound proceeds.
	 */
	private void setRingtoneFromItem (int index, int type)
	{
		if (isExternalStorageMounted ())
		{
			if (playlist != null)
			{
				AudioItem audioItem = null;
				if (playlist.isValidIndex (index))
				{
					audioItem = playlist.getItem (index);
				}

				if (audioItem != null)
				{
					if (audioItem.type.isLiveStream ())
					{
						Toast.makeText (this, getString (R.string.unable_to_set_live_stream, ringtoneTypeName (type)), Toast.LENGTH_LONG).show ();
					} else
					{
						if (!isPhone () && type == RingtoneManager.TYPE_RINGTONE)
						{
							Toast.makeText (this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show ();
						} else
						{
							Intent intent = new Intent (this, SetRingtoneService.class);
							intent.putExtra ("com.mivorio.dev128364.app129234.SetRingtoneService.AUDIO_ITEM", audioItem);
							intent.putExtra ("com.mivorio.dev128364.app129234.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
							intent.putExtra ("com.mivorio.dev128364.app129234.SetRingtoneService.RINGTONE_TYPE", type);
							startService (intent);
						}
					}
				} else
				{
					Toast.makeText (this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show ();
				}
			} else
			{
				Toast.makeText (this, R.string.error_no_playlist, Toast.LENGTH_LONG).show ();
			}
		} else
		{
			Toast.makeText (this, getString (R.string.unable_to_set_no_external_storage, ringtoneTypeName (type)), Toast.LENGTH_LONG).show ();
		}
	}

	/**
	 * The time view is looked up lazily, so calls made before layout or after onStop do nothing
	 * instead of failing.
	 */
	private void setTimeText (String text)
	{
		if (timeCurrentView == null)
		{
			timeCurrentView = (TextView)findViewById (R.id.time_current);
		}
		if (timeCurrentView != null)
		{
			timeCurrentView.setText (text);
		}
	}

	/* *
	 * Set the track title in the media controls.
	 */
	private void setTrackTitle (String title)
	{
		// statusText is stored even when the view is missing, so the text survives into
		// onSaveInstanceState.
		statusText = title;

		if (titleView == null)
		{
			titleView = (TextView)findViewById (R.id.track_title);
		}
		if (titleView != null)
		{
			titleView.setText (title);
		}
	}

	/**
	 * Sets the playlist's current index, then takes the item for that index from the adapter.
	 * Nothing is played without both an item and a service; otherwise the playlist is handed to
	 * the service and a play intent is sent, followed by a bind if not yet bound or a
	 * user-interface refresh if bound.
	 */
	private void playTrack (int trackIndex)
	{
		// Move to the track in the playlist
		if (playlist != null)
		{
			playlist.setCurrentIndex (trackIndex);
		}

		// Get the selected track from the adapter.
		PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter ();
		AudioItem audioItem = null;
		if (adapter != null)
		{
			audioItem = (AudioItem)adapter.getItem (trackIndex);
		}

		if (audioItem != null && audioService != null)
		{
			// Let the audio service know what the current playlist is
			audioService.setPlaylist (playlist);

			audioService.playerType = 3;

			audioService.setAutoPlay (false);

			// Start the player on the track
			Intent intent = new Intent (audioService.getPlayAction (), null, this, audioService.getClass ());
			// TRACK_INDEX tells the service which track of the handed-over playlist to play.
			intent.putExtra ("com.mivorio.dev128364.app129234.extra.TRACK_INDEX", trackIndex);
			startService (intent);

			// Forget the title view so the next update will look it up again.
			titleView = null;

			// The play intent doubles as the bind intent; when the connection arrives,
			// onServiceConnected refreshes the controls. Clearing titleView just above makes
			// updatePlaybackState fetch the title from the service again.
			if (!serviceBound)
			{
				bindRequested = true;
				bindService (intent, playerConnection, Context.BIND_AUTO_CREATE);
			} else
			{
				updatePlaybackState ();
			}
		}
	}

	private void setTrackTitleFromIntentTypeCheck ()
	{
	}

	/**
	 * Maps a RingtoneManager type to its display name; any other type throws
	 * IllegalArgumentException.
	 */
	private String ringtoneTypeName (int type)
	{
		String ringtoneTypeName = null;

		switch (type)
		{
		case RingtoneManager.TYPE_RINGTONE:
			ringtoneTypeName = getString (R.string.ringtone);
			break;

		case RingtoneManager.TYPE_NOTIFICATION:
			ringtoneTypeName = getString (R.string.notification_sound);
			break;

		case RingtoneManager.TYPE_ALARM:
			ringtoneTypeName = getString (R.string.alarm_sound);
			break;

		default:
			throw new IllegalArgumentException ("Invalid type: " + type);
		}

		return ringtoneTypeName;
	}

	/**
	 * Produces radio_event: "Radio" lower-cased is "radio", followed by "_event".
	 */
	private static String analyticsEventName ()
	{
		String activityStr = "Radio".toLowerCase () + "_event";
		return activityStr;
	}

	///////////////////////////////////////////////////////////////////////////
	//
	// PlaylistAdapter.TrackClickListener interface.
	//
	///////////////////////////////////////////////////////////////////////////

	@Override
	public final void onTrackClick (int trackIndex)
	{
		// Negative indexes are ignored.
		if (trackIndex < 0)
		{
			return;
		}

		playTrack (trackIndex);

		String event = analyticsEventName ();
		String activity = getActivityTitleForAnalytics ();
		Analytics.trackEvent ("Radio", "Play", "Radio263007");
	}

	/**
	 * Asks the shared reachability checker about the parent screen, using the "material" key.
	 */
	@Override
	protected boolean isParentReachable ()
	{
		return parentReachability.isReachable (this, "material");
	}

	@Override
	protected String getActivityTitleForAnalytics ()
	{
		return getString (R.string.Radio263007_activity_title);
	}

	@Override
	protected String getActivityTypeForAnalytics ()
	{
		return "Radio";
	}

	@Override
	protected boolean getHandleCustomWindowColor ()
	{
		return false;
	}

	@Override
	protected boolean isToolbarEnabled ()
	{
		return true;
	}

	@Override
	protected boolean isDetailActivity ()
	{
		return false;
	}

	@Override
	public String[] getParentClassNamesArray ()
	{
		return getResources ().getStringArray (R.array.activity_000_classes);
	}

	/**
	 * Each entry's group id encodes the action and its item id holds the playlist index, which
	 * onContextItemSelected reads back. Group 6 is track info, and 1, 2, 3 and 4 are ringtone,
	 * notification, alarm and share.
	 */
	@Override
	public final void onCreateTrackContextMenu (ContextMenu menu, int menuItemIndex)
	{
		// Populate the context menu
		if (playlist != null && playlist.isValidIndex (menuItemIndex))
		{
			AudioItem audioItem = playlist.getItem (menuItemIndex);
			if (audioItem != null)
			{
				menu.setHeaderTitle (audioItem.title);

				// Track info is offered only when the index resolves to an item; otherwise a
				// generic header title is shown.
				menu.add (6, menuItemIndex, 0, R.string.audio_context_menu_track_info);
			} else
			{
				menu.setHeaderTitle (R.string.audio_context_menu_title);
			}

			// The ringtone entry also requires telephony, matching the check in
			// setRingtoneFromItem.
			if (ringtoneEnabled && isPhone ())
			{
				menu.add (1, menuItemIndex, 0, R.string.audio_context_menu_ringtone);
			}

			if (notificationEnabled)
			{
				menu.add (2, menuItemIndex, 0, R.string.audio_context_menu_notification_sound);
			}

			if (alarmEnabled)
			{
				menu.add (3, menuItemIndex, 0, R.string.audio_context_menu_alarm_sound);
			}

			if (shareEnabled)
			{
				menu.add (4, menuItemIndex, 0, R.string.audio_context_menu_share);
			}
		}
	}

	/* *
	 * Checks the cache records of the playlist items against the cached files
	 * and the player state, and corrects them.
	 */
	final class CacheStatusTask extends AsyncTask
	{
		/**
		 * Must be set before execute, because doInBackground reads the playlist and services
		 * through it.
		 */
		Radio263007 activity;

		/**
		 * Walks the playlist on a background thread, reconciles each cache record with the storage
		 * setting, the file on disk and the player state, and returns whether anything changed;
		 * isCancelled is checked on every pass, so cancelling in onStop stops the walk early.
		 */
		@Override
		protected final Object doInBackground (Object[] params)
		{
			boolean updateNeeded = false;

			if (activity.playlist != null && activity.audioCacheService != null)
			{
				// Get the current cache settings
				boolean storageEnabled = CacheSettings.isKeepDownloadsEnabled ();

				// Is auto download on?
				boolean autoDownload = CacheSettings.isAutoDownloadEnabled ();

				if (activity.audioService != null)
				{
					// Check whether the audio service is playing the activity's playlist
					boolean isPlayingThis = activity.playlist.isSameAs (activity.audioService.getPlaylist ());
					// When the service plays another list, the empty item stands in, so no item
					// counts as current.
					AudioItem currentServiceItem = isPlayingThis ? activity.audioService.getCurrentItem () : AudioItem.empty ();

					int size = activity.playlist.size ();
					for (int i = 0; i < size && !isCancelled (); i++)
					{
						AudioItem audioItem = activity.playlist.getItem (i);
						if (audioItem != null)
						{
							String itemPath = audioItem.url;
							boolean isCurrentItem = audioItem.isSameAs (currentServiceItem);

							if (activity.audioCacheService.isInCache (itemPath))
							{
								CacheItem cachedItem = activity.audioCacheService.getItem (itemPath);

								// A kept record loses its flag when keeping downloads is off or
								// its file is gone; for example, keeping enabled with the file
								// deleted clears keep and marks an update.
								if (cachedItem.keep)
								{
									if (!(storageEnabled && activity.cachedFileExists (cachedItem.fileName)))
									{
										activity.audioCacheService.setKeepFlag (itemPath, false);
										updateNeeded = true;
									}
								} else if (cachedItem.state == CacheItem.CacheState.DOWNLOADED)
								{
									// A downloaded record that is not kept becomes kept when its
									// file survives and keeping is enabled, otherwise it drops
									// back to NONE.
									if (storageEnabled && activity.cachedFileExists (cachedItem.fileName))
									{
										activity.audioCacheService.setKeepFlag (itemPath, true);
									} else
									{
										activity.audioCacheService.setStatus (itemPath, CacheItem.CacheState.NONE);
									}

									updateNeeded = true;
								}

								// A queued download is restarted when auto-download is on, but
								// only for downloadable items that are not live streams.
								CacheItem.CacheState itemStatus = cachedItem.state;
								if (autoDownload && itemStatus == CacheItem.CacheState.QUEUED)
								{
									// Restart the queued download
									if (audioItem.isDownloadable () && !audioItem.type.isLiveStream ())
									{
										activity.audioCacheService.startDownload (audioItem.url, false);
									}
								} else if ((itemStatus == CacheItem.CacheState.PLAYING || itemStatus == CacheItem.CacheState.STREAMING) && (!isPlayingThis || !isCurrentItem))
								{
									// It's marked as playing but it isn't
									activity.audioCacheService.setStatus (itemPath, CacheItem.CacheState.STOPPED);

									updateNeeded = true;
								}
							}

							// The service's current item gets STREAMING, PLAYING or PAUSED; when
							// the service is neither playing nor paused, continue moves to the
							// next item and the record is left as it was.
							if (isPlayingThis && isCurrentItem)
							{
								// Set the play status of the current item.
								CacheItem.CacheState currentStatus;
								if (activity.audioService.isPlaying ())
								{
									if (activity.audioService.isStreaming ())
									{
										currentStatus = CacheItem.CacheState.STREAMING;
									} else
									{
										currentStatus = CacheItem.CacheState.PLAYING;
									}
								} else
								{
									if (!activity.audioService.isPaused ())
									{
										continue;
									}
									currentStatus = CacheItem.CacheState.PAUSED;
								}

								activity.audioCacheService.setStatus (itemPath, currentStatus);

								updateNeeded = true;
							}
						}
					}
				} else
				{
					// Without an audio service only the keep and downloaded checks run; nothing is
					// marked as playing.
					int size = activity.playlist.size ();
					for (int i = 0; i < size && !isCancelled (); i++)
					{
						AudioItem audioItem = activity.playlist.getItem (i);
						if (audioItem != null)
						{
							String itemPath = audioItem.url;
							if (activity.audioCacheService.isInCache (itemPath))
							{
								CacheItem cachedItem = activity.audioCacheService.getItem (itemPath);
								if (cachedItem.keep)
								{
									if (storageEnabled && activity.cachedFileExists (cachedItem.fileName))
									{
										continue;
									}
									activity.audioCacheService.setKeepFlag (itemPath, false);
								} else
								{
									if (cachedItem.state != CacheItem.CacheState.DOWNLOADED)
									{
										continue;
									}
									if (storageEnabled && activity.cachedFileExists (cachedItem.fileName))
									{
										activity.audioCacheService.setKeepFlag (itemPath, true);
									} else
									{
										activity.audioCacheService.setStatus (itemPath, CacheItem.CacheState.NONE);
									}
								}
								updateNeeded = true;
							}
						}
					}
				}
			}

			// The result is boxed as a Boolean and unboxed in onPostExecute.
			return updateNeeded;
		}

		@Override
		protected final void onCancelled ()
		{
		}

		@Override
		protected final void onPostExecute (Object result)
		{
			Boolean data = (Boolean)result;
			// A cancelled task or an unchanged cache skips the redraw.
			if (!isCancelled () && data && activity.recyclerView != null)
			{
				RecyclerView.Adapter adapter = activity.recyclerView.getAdapter ();
				if (adapter != null)
				{
					adapter.notifyDataSetChanged ();
				}
			}
		}
	}

	/**
	 * The item id carries the playlist index and the group id the action. Groups 1, 2 and 3 start
	 * the sound flow, 4 shares, 6 fetches track info, and 11 to 19 handle downloads and playback.
	 * Handled groups return true even when a guard made them do nothing.
	 */
	@Override
	public boolean onContextItemSelected (MenuItem menuItem)
	{
		// An id of -1 means no playlist index, so the base class handles it.
		int index = menuItem.getItemId ();
		if (index == -1)
		{
			return super.onContextItemSelected (menuItem);
		}

		switch (menuItem.getGroupId ())
		{
		// pendingItem must be set before showDialog(3), because onPrepareDialog starts the fetch
		// from it.
		case 6:
			if (this.playlist != null)
			{
				AudioItem audioItem = this.playlist.getItem (index);
				if (audioItem != null)
				{
					this.pendingItem = audioItem;
					this.showDialog (3);
				}
			}
			break;

		case 1:
			if (this.ringtoneEnabled)
			{
				// Without system-settings access the write-settings screen comes first;
				// onActivityResult then continues into the storage-permission step.
				if (this.canWriteSettings ())
				{
					this.applySoundWithPermission (1, index);
				} else
				{
					this.requestWriteSettingsPermission (1, index);
				}
			}
			break;

		case 2:
			if (this.notificationEnabled)
			{
				if (this.canWriteSettings ())
				{
					this.applySoundWithPermission (2, index);
				} else
				{
					this.requestWriteSettingsPermission (2, index);
				}
			}
			break;

		case 3:
			if (this.alarmEnabled)
			{
				if (this.canWriteSettings ())
				{
					this.applySoundWithPermission (3, index);
				} else
				{
					this.requestWriteSettingsPermission (3, index);
				}
			}
			break;

		case 4:
			if (this.shareEnabled)
			{
				Intent sendIntent = null;

				if (this.playlist != null)
				{
					AudioItem audioItem = this.playlist.getItem (index);
					if (audioItem != null)
					{
						String desc = describeItem (audioItem);

						// If that didn't work, send a generic message.
						if (desc.length () == 0)
						{
							// The fallback names the app instead of a track.
							desc = getString (R.string.listening_to, AppInfo.getAppName (this, this.accentColor));
						}

						sendIntent = new Intent (Intent.ACTION_SEND);
						sendIntent.setType ("text/plain");
						sendIntent.putExtra (Intent.EXTRA_TEXT, desc);
					} else
					{
						Toast.makeText (Radio263007.this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show ();
					}
				} else
				{
					Toast.makeText (Radio263007.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show ();
				}

				if (sendIntent != null)
				{
					startActivity (sendIntent);
				}
			}
			break;

		// Builds a PLAY intent for this track and playlist, wrapped in a PendingIntent the cache
		// service starts after the download, plus a PendingIntent that makes the playlist manager
		// reload the playlist file. Fresh request codes from IdGenerator keep these PendingIntents
		// apart from earlier ones that differ only in extras.
		case 11:
			if (this.playlist != null)
			{
				AudioItem audioItem = this.playlist.getItem (index);
				if (audioItem != null && audioItem.isDownloadable () && !audioItem.type.isLiveStream ())
				{
					// Queue a download and play the track when it's downloaded
					int autoPlayRequestCode = IdGenerator.nextId ();

					Playlist mediaItems = this.playlist;
					String resultTitle = audioItem.title;
					Intent receiverIntent = new Intent ("com.mivorio.dev128364.app129234.audio.action.PLAY", null, this, AudioService.class);
					receiverIntent.putExtra ("com.mivorio.dev128364.app129234.extra.TRACK_INDEX", index);
					receiverIntent.putExtra ("com.mivorio.dev128364.app129234.extra.PLAYER_TYPE", 3);
					if (mediaItems != null)
					{
						receiverIntent.putExtra ("com.mivorio.dev128364.app129234.extra.PLAYLIST_ID", mediaItems.id);
					}
					receiverIntent.putExtra ("com.mivorio.dev128364.app129234.extra.PLAYLIST_MANAGER_PREFIX", Radio263007_PlaylistManager.getActionPrefix ());
					if (resultTitle != null && !resultTitle.isEmpty ())
					{
						receiverIntent.putExtra ("com.mivorio.dev128364.app129234.extra.TITLE", resultTitle);
					}
					Intent plmIntent = Radio263007_PlaylistManager.createLoadIntent (this, "Radio263007_playlist.json");
					receiverIntent.putExtra ("com.mivorio.dev128364.app129234.extra.PLAYLIST_LOAD_INTENT",
											 PendingIntent.getService (this, IdGenerator.nextId (), plmIntent, 0));

					PendingIntent receiverPendingIntent = PendingIntent.getService (
						this,
						autoPlayRequestCode,
						receiverIntent,
						0);

					if (receiverPendingIntent != null)
					{
						// A bound cache service takes the request directly; otherwise a DOWNLOAD
						// intent with the auto-play PendingIntent starts the service.
						if (this.audioCacheService != null)
						{
							// The cache service starts the PendingIntent once the
							// download finishes
							this.audioCacheService.queueDownload (audioItem.url, false, true, receiverPendingIntent);
						} else
						{
							Intent intent = new Intent ("com.mivorio.dev128364.app129234.AudioCache.action.DOWNLOAD", null, this.getApplicationContext (), AudioCacheService.class);
							intent.putExtra ("com.mivorio.dev128364.app129234.extra.FROM_URI", audioItem.url);
							intent.putExtra ("com.mivorio.dev128364.app129234.extra.AUTOPLAY", true);
							intent.putExtra ("com.mivorio.dev128364.app129234.extra.AUTOPLAY_INTENT", receiverPendingIntent);
							this.startService (intent);
						}

						String event = analyticsEventName ();
						String activity = getActivityTitleForAnalytics ();
						Analytics.trackEvent ("Radio", "Play", "Radio263007");
					} else
					{
						Toast.makeText (this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show ();
					}
				}
			}
			break;

		// Downloads without playing; like group 11 it skips live streams and items that are not
		// downloadable.
		case 12:
			// Download without playing
			if (this.playlist != null)
			{
				AudioItem audioItem = this.playlist.getItem (index);
				if (audioItem != null && audioItem.isDownloadable () && !audioItem.type.isLiveStream ())
				{
					if (this.audioCacheService == null)
					{
						Intent intent = new Intent ("com.mivorio.dev128364.app129234.AudioCache.action.DOWNLOAD", null, this.getApplicationContext (), AudioCacheService.class);
						intent.putExtra ("com.mivorio.dev128364.app129234.extra.FROM_URI", audioItem.url);
						intent.putExtra ("com.mivorio.dev128364.app129234.extra.AUTOPLAY", false);
						this.startService (intent);
					} else
					{
						this.audioCacheService.startDownload (audioItem.url, false);
					}
				}
			}
			break;

		case 13:
			if (this.playlist != null && this.audioCacheService != null)
			{
				AudioItem audioItem = this.playlist.getItem (index);
				if (audioItem != null)
				{
					this.audioCacheService.cancelDownload (audioItem.url);
				}
			}
			break;

		// Groups 14 and 15 both play the chosen track and record the same analytics event.
		case 14:
		case 15:
		{
			playTrack (index);

			String event = analyticsEventName ();
			String activity = getActivityTitleForAnalytics ();
			Analytics.trackEvent ("Radio", "Play", "Radio263007");
		}
		break;

		// Pause and stop act only when the chosen row is the current item of the service's
		// matching playlist, so other rows cannot pause unrelated playback.
		case 16:
			if (this.audioService != null && this.playlist != null
					&& playlist.isSameAs (audioService.getPlaylist ()) && playlist.isCurrentIndex (index))
			{
				this.audioService.playerType = 3;
				this.audioService.setAutoPlay (false);

				Intent intent = new Intent (this.audioService.getPauseAction (), null, this, this.audioService.getClass ());
				this.startService (intent);
			}
			break;

		case 17:
			if (this.audioService != null && this.playlist != null
					&& playlist.isSameAs (audioService.getPlaylist ()) && playlist.isCurrentIndex (index))
			{
				this.audioService.playerType = 3;
				this.audioService.setAutoPlay (false);

				Intent intent = new Intent (this.audioService.getStopAction (), null, this, this.audioService.getClass ());
				this.startService (intent);
			}
			break;

		// Resets the item's stored progress to 0; the service also seeks to 0 when the item is the
		// one playing, and the list is redrawn so the row shows the reset.
		case 18:
			if (this.audioService != null && this.playlist != null)
			{
				// Reset the item's play position to 0
				boolean updateCache = false;
				if (playlist.isSameAs (audioService.getPlaylist ()) && playlist.isCurrentIndex (index))
				{
					audioService.playerType = 3;
					audioService.setAutoPlay (false);
					audioService.seekTo (0);

					if (this.audioCacheService != null)
					{
						this.audioCacheService.setProgress (this.playlist.getUrl (index), 0);
					}

					updateCache = true;
				} else if (this.audioCacheService != null)
				{
					this.audioCacheService.setProgress (this.playlist.getUrl (index), 0);

					updateCache = true;
				}

				if (updateCache)
				{
					RecyclerView.Adapter adapter = recyclerView.getAdapter ();
					if (adapter != null)
					{
						adapter.notifyDataSetChanged ();
					}
				}
			}
			break;

		// Deletion goes to the bound cache service, or through a DELETE intent that starts it.
		case 19:
			if (this.playlist != null)
			{
				// Delete the cached file
				AudioItem audioItem = this.playlist.getItem (index);
				if (audioItem != null)
				{
					if (this.audioCacheService == null)
					{
						Intent intent = new Intent ("com.mivorio.dev128364.app129234.AudioCache.action.DELETE", null, this.getApplicationContext (), AudioCacheService.class);
						intent.putExtra ("com.mivorio.dev128364.app129234.extra.FROM_URI", audioItem.url);
						this.startService (intent);
					} else
					{
						this.audioCacheService.deleteCachedFile (audioItem.url);
					}
				}
			}
			break;

		default:
			return super.onContextItemSelected (menuItem);
		}

		// Every handled group ends here and reports the item as consumed.
		return true;
	}

	/**
	 * Reports a phone unless a TelephonyManager exists and reports PHONE_TYPE_NONE; with no
	 * TelephonyManager the device is treated as a phone.
	 */
	private boolean isPhone ()
	{
		boolean isPhone = true;

		TelephonyManager telephonyManager = (TelephonyManager)getSystemService (Context.TELEPHONY_SERVICE);
		if (telephonyManager != null)
		{
			if (telephonyManager.getPhoneType () == TelephonyManager.PHONE_TYPE_NONE)
			{
				isPhone = false;
			}
		}

		return isPhone;
	}

	/* *
	 * Check whether this app can change system settings.  Only restricted on
	 * Android 6+.
	 */
	private boolean canWriteSettings ()
	{
		boolean canWriteSettings = true;

		// Below API 23 the check always passes; from 23 on, Settings.System.canWrite decides.
		if (Build.VERSION.SDK_INT >= 23)
		{
			canWriteSettings = Settings.System.canWrite (this);
		}

		return canWriteSettings;
	}

	/* *
	 * Check that external storage exists and is mounted.
	 */
	private static boolean isExternalStorageMounted ()
	{
		boolean externalStorageMounted = false;

		String externalStorageState = Environment.getExternalStorageState ();
		// Only MEDIA_MOUNTED counts, so read-only or absent storage fails.
		if (Environment.MEDIA_MOUNTED.equals (externalStorageState))
		{
			externalStorageMounted = true;
		}

		return externalStorageMounted;
	}

	/**
	 * With the menu item present the spinner is installed and the flag cleared; without it the
	 * flag is set so onCreateOptionsMenu calls this again once the item exists.
	 */
	private void showRefreshAction ()
	{
		// If the menu item isn't there yet, set the flag so that the menu
		// creation can show it.
		boolean needCallback = false;

		if (refreshMenuItem != null)
		{
			MenuItemCompat.setActionView (refreshMenuItem, R.layout.refresh_progress);
		} else
		{
			needCallback = true;
		}

		this.refreshInProgress = needCallback;
	}

	/**
	 * Clears the spinner and the deferred request, so a recreated menu will not restart it.
	 */
	private void hideRefreshAction ()
	{
		if (refreshMenuItem != null)
		{
			MenuItemCompat.setActionView (refreshMenuItem, (View) null);
		}

		this.refreshInProgress = false;
	}

	/* *
	 * Update the user interface from the player state: the track title, the
	 * elapsed time and the play / pause buttons.
	 */
	private void updatePlaybackState ()
	{
		// Nothing is updated unless the service plays this activity's playlist.
		if (this.audioService != null && isPlayingThisPlaylist ())
		{
			if (audioService.isActive ())
			{
				// The title is taken from the service only when titleView is null, that is on
				// first use or after playTrack or onStop cleared it.
				if (this.titleView == null)
				{
					setTrackTitle (audioService.getNowPlayingText ());
				}

				// Position in milliseconds
				int position = audioService.getPosition ();

				if (position != -1)
				{
					setTimeText (TimeFormatter.formatTime (position));
				} else
				{
					setTimeText ("0:00");
				}

				// Keep updating while the player is playing.
				if (audioService.isPlaying () && timeCurrentView != null)
				{
					// Starts the progressUpdater chain while playing.
					timeCurrentView.postDelayed (progressUpdater, 1000);
				}
			} else
			{
				setTimeText ("0:00");
			}

			// Buttons follow the service's actual playing state, not the broadcast that led here.
			updatePlayButtons (audioService.isPlaying ());
		}
	}

	@Override
	public boolean onPrepareOptionsMenu (Menu menu)
	{
		return super.onPrepareOptionsMenu (menu);
	}

	/**
	 * Dialog 2 is the track-info dialog; its inflated view is kept in trackInfoView for
	 * onPrepareDialog. Dialog 3 is the indeterminate progress shown while the details are fetched.
	 */
	@Override
	protected Dialog onCreateDialog (int id)
	{
		Dialog dialog = null;

		switch (id)
		{
		case 2:
		{
			LayoutInflater layoutInflater = LayoutInflater.from (this);
			trackInfoView = layoutInflater.inflate (R.layout.audio_track_info, null);
			dialog = new AlertDialog.Builder (this).setTitle (R.string.audio_context_menu_track_info).setView (trackInfoView).setPositiveButton (android.R.string.ok, new DialogInterface.OnClickListener ()
			{
				@Override
				public final void onClick (DialogInterface dialog, int which)
				{
					showingTrackInfo = false;
				}
			}).setOnCancelListener (new DialogInterface.OnCancelListener ()
			{
				@Override
				public final void onCancel (DialogInterface dialogFace)
				{
					showingTrackInfo = false;
				}
			}).create ();
		}
		break;

		case 3:
			ProgressDialog progressDialog = new ProgressDialog (this);
			dialog = progressDialog;
			progressDialog.setMessage (getString (R.string.getting_track_info));
			progressDialog.setIndeterminate (true);
			progressDialog.setOnCancelListener (new DialogInterface.OnCancelListener ()
			{
				// Cancel the track info task if it's running, then remove the
				// progress dialog.
				@Override
				public final void onCancel (DialogInterface dialog)
				{
					// Cancelling the progress dialog cancels the running fetch and removes the
					// dialog, so the next showDialog(3) creates it again.
					if (currentTask != null)
					{
						currentTask.cancel (true);
						currentTask = null;
						pendingItem = null;

						removeDialog (3);
					}
				}
			});
			break;

		default:
			dialog = super.onCreateDialog (id);
			break;
		}

		return dialog;
	}

	/**
	 * Refills dialog 2 from the trackInfo fields each time it is shown. For dialog 3 it starts the
	 * fetch for pendingItem, so every showing begins a new task.
	 */
	@Override
	protected void onPrepareDialog (int id, Dialog dialog)
	{
		super.onPrepareDialog (id, dialog);

		switch (id)
		{
		case 2:
			// Each section's heading, divider and text appear only when the field is non-empty; an
			// empty title falls back to track_has_no_title.
			if (showingTrackInfo && trackInfoView != null)
			{
				TextView textView = (TextView)trackInfoView.findViewById (R.id.title_text);
				if (textView != null)
				{
					String txt = trackInfoTitle;
					if (txt == null || txt.length () <= 0)
					{
						txt = getString (R.string.track_has_no_title);
					}

					textView.setText (txt);
				}

				View artistHeader = trackInfoView.findViewById (R.id.artist_heading);
				View artistDivider = trackInfoView.findViewById (R.id.artist_line);

				textView = (TextView)trackInfoView.findViewById (R.id.artist_text);
				if (trackInfoArtist != null && trackInfoArtist.length () > 0)
				{
					if (artistHeader != null)
					{
						artistHeader.setVisibility (View.VISIBLE);
					}
					if (artistDivider != null)
					{
						artistDivider.setVisibility (View.VISIBLE);
					}
					if (textView != null)
					{
						textView.setText (trackInfoArtist);
						textView.setVisibility (View.VISIBLE);
					}
				} else
				{
					if (artistHeader != null)
					{
						artistHeader.setVisibility (View.GONE);
					}
					if (artistDivider != null)
					{
						artistDivider.setVisibility (View.GONE);
					}
					if (textView != null)
					{
						textView.setVisibility (View.GONE);
					}
				}

				View albumHeader = trackInfoView.findViewById (R.id.album_heading);
				View albumDivider = trackInfoView.findViewById (R.id.album_line);

				textView = (TextView)trackInfoView.findViewById (R.id.album_text);
				if (trackInfoAlbum != null && trackInfoAlbum.length () > 0)
				{
					if (albumHeader != null)
					{
						albumHeader.setVisibility (View.VISIBLE);
					}
					if (albumDivider != null)
					{
						albumDivider.setVisibility (View.VISIBLE);
					}
					if (textView != null)
					{
						textView.setText (trackInfoAlbum);
						textView.setVisibility (View.VISIBLE);
					}
				} else
				{
					if (albumHeader != null)
					{
						albumHeader.setVisibility (View.GONE);
					}
					if (albumDivider != null)
					{
						albumDivider.setVisibility (View.GONE);
					}
					if (textView != null)
					{
						textView.setVisibility (View.GONE);
					}
				}

				View yearHeader = trackInfoView.findViewById (R.id.year_heading);
				View yearDivider = trackInfoView.findViewById (R.id.year_line);

				textView = (TextView)trackInfoView.findViewById (R.id.year_text);
				if (trackInfoYear != null && trackInfoYear.length () > 0)
				{
					if (yearHeader != null)
					{
						yearHeader.setVisibility (View.VISIBLE);
					}
					if (yearDivider != null)
					{
						yearDivider.setVisibility (View.VISIBLE);
					}
					if (textView != null)
					{
						textView.setText (trackInfoYear);
						textView.setVisibility (View.VISIBLE);
					}
				} else
				{
					if (yearHeader != null)
					{
						yearHeader.setVisibility (View.GONE);
					}
					if (yearDivider != null)
					{
						yearDivider.setVisibility (View.GONE);
					}
					if (textView != null)
					{
						textView.setVisibility (View.GONE);
					}
				}

				View shoutcastHeader = trackInfoView.findViewById (R.id.shoutcast_heading);
				View shoutcastDivider = trackInfoView.findViewById (R.id.shoutcast_line);

				textView = (TextView)trackInfoView.findViewById (R.id.shoutcast_text);
				if (trackInfoShoutcast != null && trackInfoShoutcast.length () > 0)
				{
					if (shoutcastHeader != null)
					{
						shoutcastHeader.setVisibility (View.VISIBLE);
					}
					if (shoutcastDivider != null)
					{
						shoutcastDivider.setVisibility (View.VISIBLE);
					}
					if (textView != null)
					{
						textView.setText (trackInfoShoutcast);
						textView.setVisibility (View.VISIBLE);
					}
				} else
				{
					if (shoutcastHeader != null)
					{
						shoutcastHeader.setVisibility (View.GONE);
					}
					if (shoutcastDivider != null)
					{
						shoutcastDivider.setVisibility (View.GONE);
					}
					if (textView != null)
					{
						textView.setVisibility (View.GONE);
					}
				}

				View descriptionHeader = trackInfoView.findViewById (R.id.description_heading);
				View descriptionDivider = trackInfoView.findViewById (R.id.description_line);

				textView = (TextView)trackInfoView.findViewById (R.id.description_text);
				if (trackInfoDescription != null && trackInfoDescription.length () > 0)
				{
					if (descriptionHeader != null)
					{
						descriptionHeader.setVisibility (View.VISIBLE);
					}
					if (descriptionDivider != null)
					{
						descriptionDivider.setVisibility (View.VISIBLE);
					}
					if (textView != null)
					{
						textView.setText (trackInfoDescription);
						textView.setVisibility (View.VISIBLE);

						// Scroll to remembered position
						final ScrollView scrollView = (ScrollView)trackInfoView.findViewById (R.id.scrollview);
						if (scrollView != null)
						{
							// The scroll is posted so it runs after the text has been laid out;
							// scrolling earlier would be clamped to the old content height.
							scrollView.post (new Runnable ()
							{
								@Override
								public final void run ()
								{
									scrollView.scrollTo (0, trackInfoScrollY);
								}
							});
						}
					}
				} else
				{
					if (descriptionHeader != null)
					{
						descriptionHeader.setVisibility (View.GONE);
					}
					if (descriptionDivider != null)
					{
						descriptionDivider.setVisibility (View.GONE);
					}
					if (textView != null)
					{
						textView.setVisibility (View.GONE);
					}
				}
			}
			break;

		case 3:
		{
			final AudioItem audioItem = pendingItem;
			if (audioItem != null)
			{
				// Live stream item - get the stream metadata
				if (audioItem.type.isLiveStream ())
				{
					// A stream url equal to lastBadHtml skips the fetch and shows the info at once
					// with empty statistics.
					if (!isNewTrackInfo (audioItem.url))
					{
						showTrackInfo (audioItem, ListenerStats.empty ());
					} else
					{
						pendingItem = audioItem;
						// Stream metadata is fetched by StreamMetadataTask, with the callback
						// bound to this activity and item.
						StreamMetadataTask.Receiver trackInfoReceiver = new Radio263007_TrackInfoCallback (this, audioItem);

						StreamMetadataTask task = new StreamMetadataTask (trackInfoReceiver);

						currentTask = task;

						task.execute (audioItem.url);
					}
				} else
				{
					pendingItem = audioItem;
					TrackInfoTask.OnCompleteListener trackInfoReceiver = new MetadataCallbackImpl (this, audioItem);

					// Assets are opened through the AssetManager, and a playlist folder is
					// prefixed with a slash; for example, folder radio and url a.mp3 give
					// radio/a.mp3.
					if (audioItem.isAsset ())
					{
						String filePath = audioItem.url;

						// The asset path includes the playlist's folder if set.
						String absolutePath;
						String folderPath = playlist != null ? playlist.folder : null;
						if (folderPath != null && !"".equals (folderPath))
						{
							absolutePath = folderPath + "/" + filePath;
						} else
						{
							absolutePath = filePath;
						}

						AssetTrackInfoTask task = new AssetTrackInfoTask (trackInfoReceiver);

						currentTask = task;

						// Open the asset and get a read file descriptor for it.
						try
						{
							AssetFileDescriptor afd = getAssets ().openFd (absolutePath);
							task.execute (afd);
						} catch (IOException e)
						{
							e.printStackTrace ();

							// When the asset cannot be opened, the task state is cleared and a
							// fallback runnable is posted to the handler instead.
							currentTask = null;
							pendingItem = null;

							if (handler != null)
							{
								handler.post (new TrackInfoFallbackTask (this, audioItem));
							}
						}
					} else
					{
						// Items that are neither live streams nor assets are fetched from their
						// url by RemoteTrackInfoTask.
						RemoteTrackInfoTask task = new RemoteTrackInfoTask (trackInfoReceiver);

						currentTask = task;

						task.execute (audioItem.url);
					}
				}
			} else
			{
				// A null pendingItem posts an error toast and logs the failure.
				if (handler != null)
				{
					handler.post (new ToastErrorTask (this));
				}

				Analytics.trackEvent ("Radio", "Show Track Info", "Error (AudioItem null)");
			}
		}
		break;
		}
	}

	/**
	 * Request codes 1, 2 and 3 match applySoundWithPermission; a grant applies the stored index
	 * with the matching type, while a denial or an empty result does nothing.
	 */
	@Override
	public void onRequestPermissionsResult (int requestCode, String[] permissions, int[] grantResults)
	{
		switch (requestCode)
		{
		case 1:
			if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
			{
				setRingtoneFromItem (this.pendingPermissionType, RingtoneManager.TYPE_RINGTONE);
			}
			break;

		case 2:
			if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
			{
				setRingtoneFromItem (this.pendingPermissionType, RingtoneManager.TYPE_NOTIFICATION);
			}
			break;

		case 3:
			if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
			{
				setRingtoneFromItem (this.pendingPermissionType, RingtoneManager.TYPE_ALARM);
			}
			break;

		default:
			super.onRequestPermissionsResult (requestCode, permissions, grantResults);
			break;
		}

		// Forget about it
		this.pendingPermissionRequest = -1;
		// The pending state is cleared on every path, the base-class case included.
		this.pendingPermissionType = -1;
	}

	/**
	 * Request code 50 marks the return from the write-settings screen opened in
	 * requestWriteSettingsPermission.
	 */
	@Override
	public void onActivityResult (int requestCode, int resultCode, Intent data)
	{
		// Returning from the write settings screen
		if (requestCode == 50)
		{
			if (canWriteSettings ())
			{
				// If the right was granted and a sound request survived, the flow continues with
				// the storage-permission step.
				if (pendingPermissionRequest != -1 && pendingPermissionType != -1)
				{
					applySoundWithPermission (pendingPermissionRequest, pendingPermissionType);
				}
			} else
			{
				pendingPermissionRequest = -1;
				pendingPermissionType = -1;
			}
		}

		// The base class sees every result, including code 50.
		super.onActivityResult (requestCode, resultCode, data);
	}

	/**
	 * Inflates audio_main, the layout whose music_controls stub, recycler and ad container
	 * onCreate looks up.
	 */
	@Override
	protected void setContentView ()
	{
		setContentView (R.layout.audio_main);
	}

	@Override
	public void onStart ()
	{
		super.onStart ();

		// The default play mode is read again on each start.
		streamMode = PodcastPreferences.getDefaultPlayMode (this);

		// Bind to the audio player service
		if (!serviceBound && !bindRequested)
		{
			// bindRequested is set before bindService so a second onStart before the connection
			// arrives does not bind twice.
			bindRequested = true;
			Intent intent = new Intent ("com.mivorio.dev128364.app129234.audio.action.START", null, this, AudioService.class);
			intent.putExtra ("com.mivorio.dev128364.app129234.extra.PLAYER_TYPE", 3);
			bindService (intent, playerConnection, Context.BIND_AUTO_CREATE);
		}

		// Each receiver is created and registered only when null, and onStop nulls them, so a
		// start never registers a receiver twice.
		if (audioServiceReceiver == null)
		{
			IntentFilter filter = new IntentFilter ("com.mivorio.dev128364.app129234.broadcast.STATE_CHANGED");
			filter.addAction ("com.mivorio.dev128364.app129234.broadcast.NOW_PLAYING_TEXT_CHANGED");
			filter.addAction ("com.mivorio.dev128364.app129234.broadcast.POSITION_CHANGED");
			filter.addAction ("com.mivorio.dev128364.app129234.broadcast.TRACK_CHANGED");
			filter.addAction ("com.mivorio.dev128364.app129234.broadcast.ERROR");
			filter.addCategory (Intent.CATEGORY_DEFAULT);
			audioServiceReceiver = new AudioServiceReceiver ();
			if (audioServiceReceiver != null)
			{
				// broadcastManager is created in onCreate, which always runs before onStart.
				broadcastManager.registerReceiver (audioServiceReceiver, filter);
			}
		}

		if (setRingtoneReceiver == null)
		{
			IntentFilter filter = new IntentFilter ("com.mivorio.dev128364.app129234.SetRingtoneService.RINGTONE_SET");
			filter.addAction ("com.mivorio.dev128364.app129234.SetRingtoneService.ERROR");
			filter.addCategory (Intent.CATEGORY_DEFAULT);
			setRingtoneReceiver = new SetRingtoneReceiver ();
			if (setRingtoneReceiver != null)
			{
				broadcastManager.registerReceiver (setRingtoneReceiver, filter);
			}
		}

		// These actions are the ones PlaylistManagerReceiver compares against.
		if (playlistManagerReceiver == null)
		{
			IntentFilter filter = new IntentFilter ("com.mivorio.dev128364.app129234.Radio263007.PlaylistManager.broadcast.PLAYLIST_LOADED");
			filter.addAction ("com.mivorio.dev128364.app129234.Radio263007.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction ("com.mivorio.dev128364.app129234.Radio263007.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filter.addAction ("com.mivorio.dev128364.app129234.Radio263007.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filter.addAction ("com.mivorio.dev128364.app129234.Radio263007.PlaylistManager.broadcast.ERROR");
			filter.addCategory (Intent.CATEGORY_DEFAULT);
			playlistManagerReceiver = new PlaylistManagerReceiver ();
			if (playlistManagerReceiver != null)
			{
				broadcastManager.registerReceiver (playlistManagerReceiver, filter);
			}
		}

		// Update the currently playing info.
		updatePlaybackState ();
	}

	@Override
	public void onStop ()
	{
		super.onStop ();

		// The playlist is saved on stop only when it can be expanded and the manager is neither
		// saving nor expanding.
		if (playlistExpandable && !Radio263007_PlaylistManager.isSavingOrExpanding (this))
		{
			savePlaylist ();
		}

		// The cache check is cancelled so it cannot redraw the list after the activity stops.
		if (syncTask != null)
		{
			syncTask.cancel (true);
			syncTask = null;
		}

		// Unbinding only when bound keeps unbindService from being called for a connection that
		// never completed.
		if (serviceBound)
		{
			unbindService (playerConnection);
			serviceBound = false;
			bindRequested = false;
		}

		// Unregister our service broadcast receiver
		if (audioServiceReceiver != null)
		{
			broadcastManager.unregisterReceiver (audioServiceReceiver);
			audioServiceReceiver = null;
		}

		// Unregister our set ringtone service broadcast receiver
		if (setRingtoneReceiver != null)
		{
			broadcastManager.unregisterReceiver (setRingtoneReceiver);
			setRingtoneReceiver = null;
		}

		// Unregister our playlist manager broadcast receiver
		if (playlistManagerReceiver != null)
		{
			broadcastManager.unregisterReceiver (playlistManagerReceiver);
			playlistManagerReceiver = null;
		}

		// Don't hold view references
		titleView = null;
		// Clearing the cached views makes the lazy lookups find them again after restart.
		seekBar = null;

		// The menu item may not survive, so the spinner and its deferred flag are cleared.
		hideRefreshAction ();
	}

	@Override
	public void onDestroy ()
	{
		if (currentTask != null)
		{
			currentTask.cancel (true);
			currentTask = null;
		}
		pendingItem = null;
		// audioService is dropped before super.onDestroy so later callbacks see no service.
		audioService = null;

		super.onDestroy ();
	}

	@Override
	public void onSaveInstanceState (Bundle outState)
	{
		super.onSaveInstanceState (outState);

		// A fetch in progress is saved as a parcelable so onCreate can tell a recreation happened
		// mid-fetch.
		if (pendingItem != null)
		{
			outState.putParcelable ("GettingTrackInfo", pendingItem);
		}
		outState.putString ("LastBad7Html", lastBadHtml);

		outState.putBoolean ("ShowingTrackInfo", showingTrackInfo);
		if (showingTrackInfo && trackInfoView != null)
		{
			View scrollView = trackInfoView.findViewById (R.id.scrollview);
			if (scrollView != null)
			{
				// The scroll position is read from the live view only while the dialog is showing;
				// otherwise the key is not written and onCreate defaults to 0.
				trackInfoScrollY = scrollView.getScrollY ();
				outState.putInt ("TrackInfoScrollY", trackInfoScrollY);
			}
		}

		outState.putString ("TrackInfoTitle", trackInfoTitle);
		outState.putString ("TrackInfoAlbum", trackInfoAlbum);
		outState.putString ("TrackInfoArtist", trackInfoArtist);
		outState.putString ("TrackInfoYear", trackInfoYear);
		outState.putString ("TrackInfoShoutcast", trackInfoShoutcast);
		outState.putString ("TrackInfoDescription", trackInfoDescription);

		// These keys must match those read in onCreate.
		outState.putBoolean ("StartProgressWhenActionReady", refreshInProgress);
		outState.putBoolean ("NeedRefreshAction", refreshNeeded);
		outState.putBoolean ("PlaylistIsExpandable", playlistExpandable);

		outState.putString ("StatusText", statusText);
	}

	@Override
	protected void onRestoreInstanceState (Bundle savedInstanceState)
	{
		super.onRestoreInstanceState (savedInstanceState);
	}

	/**
	 * Sets up views and listeners, restores saved state, takes the auto-play track from the
	 * intent, and picks the playlist source: the manager when the playlist can be expanded, or the
	 * resource arrays directly when it cannot. Color setup comes last.
	 */
	@Override
	public void onCreate (Bundle savedInstanceState)
	{
		super.onCreate (savedInstanceState);

		// Created first, because onStart registers receivers with it.
		broadcastManager = LocalBroadcastManager.getInstance (this);

		setToolbarTitle (R.string.Radio263007_activity_title);

		// Inflate the radio controls into the music controls stub
		ViewStub controlsStub = (ViewStub)findViewById (R.id.music_controls);
		if (controlsStub != null)
		{
			controlsStub.setLayoutResource (R.layout.radio_controls);
			// With NO_ID the inflated view keeps the id from its own layout.
			controlsStub.setInflatedId (View.NO_ID);
			// If inflation returns no view the stub is hidden.
			if (controlsStub.inflate () == null)
			{
				controlsStub.setVisibility (View.GONE);
			}
		}

		if (playButton == null)
		{
			playButton = (ImageButton)findViewById (R.id.play);
		}
		if (playButton != null)
		{
			playButton.setOnClickListener (this);
		}

		if (pauseButton == null)
		{
			pauseButton = (ImageButton)findViewById (R.id.pause);
		}
		if (pauseButton != null)
		{
			pauseButton.setOnClickListener (this);
		}

		if (stopButton == null)
		{
			stopButton = (ImageButton)findViewById (R.id.stop);
		}
		if (stopButton != null)
		{
			stopButton.setOnClickListener (this);
		}

		// The recycler must exist in audio_main; it is used without a null check, and setupList
		// gives it an adapter later.
		recyclerView = (RecyclerView)findViewById (R.id.recycler);
		recyclerView.setHasFixedSize (true);

		layoutManager = new LinearLayoutManager (this);
		recyclerView.setLayoutManager (layoutManager);

		// Filled only while unset, so a value already present is kept.
		if (accentColor == -1)
		{
			accentColor = AppInfo.getKey (this);
		}

		boolean showingInfo = false;
		boolean getInfo = false;
		// Restore the state if the activity's being recreated
		if (savedInstanceState != null)
		{
			// Restores the track-info and refresh state saved in onSaveInstanceState, using the
			// same keys.
			showingInfo = savedInstanceState.getBoolean ("ShowingTrackInfo");
			showingTrackInfo = showingInfo;

			lastBadHtml = savedInstanceState.getString ("LastBad7Html");

			// A saved pending item means a fetch was under way; getInfo then forces a fresh
			// playlist load below.
			pendingItem = (AudioItem)savedInstanceState.getParcelable ("GettingTrackInfo");
			if (pendingItem != null)
			{
				getInfo = true;
			}

			trackInfoTitle = savedInstanceState.getString ("TrackInfoTitle");
			trackInfoAlbum = savedInstanceState.getString ("TrackInfoAlbum");
			trackInfoArtist = savedInstanceState.getString ("TrackInfoArtist");
			trackInfoYear = savedInstanceState.getString ("TrackInfoYear");
			trackInfoShoutcast = savedInstanceState.getString ("TrackInfoShoutcast");
			trackInfoDescription = savedInstanceState.getString ("TrackInfoDescription");

			trackInfoScrollY = savedInstanceState.getInt ("TrackInfoScrollY", 0);

			// The saved title is restored before any service update can overwrite it.
			statusText = savedInstanceState.getString ("StatusText");
			if (statusText != null)
			{
				setTrackTitle (statusText);
			}

			refreshInProgress = savedInstanceState.getBoolean ("StartProgressWhenActionReady");
			refreshNeeded = savedInstanceState.getBoolean ("NeedRefreshAction");
			playlistExpandable = savedInstanceState.getBoolean ("PlaylistIsExpandable");
		}

		// Get the track to autoplay from the starting intent
		Intent intent = getIntent ();
		// The auto-play track is read only on a fresh start, so a recreation does not replay it.
		if (intent != null && savedInstanceState == null)
		{
			autoPlayTrack = intent.getIntExtra ("AutoPlayTrack", -1);
			intent.getBooleanExtra ("fromNotification", false);
		}

		// Auto-play of the first track is not requested from here.
		autoPlayPending = false;

		// While a load or expansion runs, expandability is worked out only on a fresh start. A
		// recreation keeps the saved flags.
		if (Radio263007_PlaylistManager.isLoadingOrExpanding (this))
		{
			// While a load or expansion runs, the expandable and refresh flags are recomputed only
			// on a fresh start; a recreation keeps the saved ones, and a running expansion shows
			// the spinner.
			if (savedInstanceState == null)
			{
				playlistExpandable = Playlist.isExpandable (this, R.array.Radio263007_track_types, R.array.Radio263007_track_files);
				refreshNeeded = playlistExpandable;
			}

			if (Radio263007_PlaylistManager.isExpanding (this))
			{
				showRefreshAction ();
			}
		} else
		{
			// Are we expandable?
			playlistExpandable = Playlist.isExpandable (this, R.array.Radio263007_track_types, R.array.Radio263007_track_files);
			// An expandable playlist is loaded through the manager and arrives by broadcast;
			// otherwise it is built here and shown at once.
			if (playlistExpandable)
			{
				refreshNeeded = true;

				// The maximum age is 0 while a track-info dialog was showing or a fetch was
				// pending, otherwise 1000*60*60*24 = 86,400,000 ms, or 24 hours.
				loadPlaylist (showingInfo || getInfo ? 0 : 1000 * 60 * 60 * 24 /* 24 hours*/);
			} else
			{
				// Can't expand playlist - show items defined in the string arrays
				Playlist.Expander expander = new Playlist.Expander (this);
				// The same expander settings are used in refreshPlaylist, so both paths build an
				// equivalent playlist.
				String playlistName = "Radio263007/radio_playlist_11";
				expander.path = playlistName;

				expander = expander.fromResources (this, R.array.Radio263007_track_files, R.array.Radio263007_track_titles, R.array.Radio263007_track_descriptions, R.array.Radio263007_track_types);

				expander.expandMode = Playlist.ExpandMode.AUTOMATIC;

				Playlist.ShuffleMode defaultMode = this.getPlaylistMode ();
				expander.shuffleMode = defaultMode;

				expander.repeatMode = Playlist.RepeatMode.OFF;

				expander.ownerClassName = this.getClass ().getName ();
				// ownerClassName records this activity's class on the playlist.
				playlist = expander.build ();

				setupList ();
			}
		}

		// The volume keys adjust the music stream while this screen is shown.
		setVolumeControlStream (AudioManager.STREAM_MUSIC);

		LinearLayout adView = (LinearLayout)findViewById (R.id.contentAdLayout);
		AdLoader.loadAd (this, adView, ViewUtils.ScrollDirection.NONE, false);

		WindowManager wm = (WindowManager)getSystemService (WINDOW_SERVICE);
		Display display = wm.getDefaultDisplay ();
		if (display != null)
		{
			// getDefaultDisplay may return null, in which case rotation stays -1.
			rotation = display.getRotation ();
		}

		// Set the default text and button colors according to the theme
		this.applyToolbarColors (-1);
	}

	/**
	 * Repeats the ad load when the base class triggers a delayed load.
	 */
	@Override
	public void onDelayedAdLoad ()
	{
		super.onDelayedAdLoad ();

		LinearLayout adView = (LinearLayout)findViewById (R.id.contentAdLayout);
		AdLoader.loadAd (this, adView, ViewUtils.ScrollDirection.NONE, false);
	}

	@Override
	public void onPause ()
	{
		super.onPause ();

		// The list position is saved on every pause, so restoreListPosition can return to it.
		saveListState ();

		retainingInstance = false;
	}

	@Override
	public void onResume ()
	{
		super.onResume ();
	}

	@Override
	protected void onUserLeaveHint ()
	{
	}

	@Override
	public void onBackPressed ()
	{
		super.onBackPressed ();
	}

	/**
	 * On restart an expandable playlist is checked: EXPANDED status triggers a fresh expansion,
	 * SAVED reloads the file if it is at most 86,400,000 ms (24 hours) old, and other statuses do
	 * nothing.
	 */
	@Override
	protected void onRestart ()
	{
		super.onRestart ();

		// See if the playlist needs to be refreshed
		if (playlistExpandable)
		{
			AdLoader.resetAdTimer ();

			PlaylistStatus status = Radio263007_PlaylistManager.getStatus (this);

			if (status == PlaylistStatus.EXPANDED)
			{
				refreshPlaylist ();
			} else
			{
				if (status == PlaylistStatus.SAVED)
				{
					// Reload the saved playlist if it's not too old.
					loadPlaylist (86400000L/*24 hours*/);
				}
			}
		}
	}

	@Override
	public Object onRetainCustomNonConfigurationInstance ()
	{
		// Set here and cleared in onPause.
		retainingInstance = true;
		return super.onRetainCustomNonConfigurationInstance ();
	}

	/**
	 * Share stays pinned as an action when enabled. The refresh item is kept and remembered only
	 * while refreshNeeded, and a spinner requested before the menu existed starts now.
	 */
	@Override
	public boolean onCreateOptionsMenu (Menu menu)
	{
		final MenuInflater inflater = getMenuInflater ();
		inflater.inflate (R.menu.radio_list_options_menu, menu);

		if (shareMenuEnabled)
		{
			MenuItem shareItem = menu.findItem (R.id.share);
			if (shareItem != null)
			{
				shareItem.setShowAsAction (MenuItem.SHOW_AS_ACTION_ALWAYS);

				if (shareItem != null)
				{
					shareItem.setShowAsAction (MenuItem.SHOW_AS_ACTION_ALWAYS);
					shareItem.setIcon (R.drawable.ic_share_black_24dp);
				}
			}
		} else
		{
			menu.removeItem (R.id.share);
		}

		if (refreshNeeded)
		{
			refreshMenuItem = menu.findItem (R.id.refresh);

			if (refreshInProgress)
			{
				showRefreshAction ();
			}
		} else
		{
			refreshMenuItem = null;

			menu.removeItem (R.id.refresh);
		}

		// Hands the inflater and menu to the base class's three-argument overload.
		return super.onCreateOptionsMenu (inflater, menu, true);
	}

	/**
	 * Handled items return true; anything unhandled falls back to the base class.
	 */
	@Override
	public boolean onOptionsItemSelected (MenuItem menuItem)
	{
		boolean handled = false;

		switch (menuItem.getItemId ())
		{
		case R.id.goto_current_track:
			Toast.makeText (this, R.string.no_current_track, Toast.LENGTH_LONG).show ();
			handled = true;
			break;

		// The list position is saved before refreshing, because rebuilding the list would
		// otherwise lose it.
		case R.id.refresh:
		{
			saveListState ();

			// Show the progress in the action, refresh the playlist
			refreshPlaylist ();

			String event = analyticsEventName ();
			String activity = getActivityTitleForAnalytics ();
			Analytics.trackEvent ("Radio", "Refresh", "Radio263007");
			Analytics.trackEvent ("Radio", "Refresh", null);
		}
		handled = true;
		break;

		// The stop menu entry sends the stop action straight to the service, whatever playlist it
		// is playing.
		case R.id.stop:
			if (this.audioService != null)
			{
				Intent intent = new Intent (this.audioService.getStopAction (), null, this, this.audioService.getClass ());
				this.startService (intent);
			}

			handled = true;
			break;

		case R.id.repeat_mode_off:
			if (playlist != null)
			{
				setRepeatMode (Playlist.RepeatMode.OFF, null);
				handled = true;
			}
			break;

		case R.id.repeat_mode_single:
			if (playlist != null)
			{
				setRepeatMode (Playlist.RepeatMode.ONE_TRACK, null);
				handled = true;
			}
			break;

		case R.id.repeat_mode_all:
			if (playlist != null)
			{
				setRepeatMode (Playlist.RepeatMode.ALL_TRACKS, null);
				handled = true;
			}
			break;

		// The shuffle entries apply the mode and still fall through to the base handler, because
		// handled stays false.
		case R.id.shuffle_mode_on:
			setPlaylistMode (Playlist.ShuffleMode.SHUFFLE, null);
			handled = false;
			break;

		case R.id.shuffle_mode_off:
			setPlaylistMode (Playlist.ShuffleMode.SEQUENTIAL, null);
			handled = false;
			break;

		// With an active service, the text is the service's now-playing title plus the url for
		// remote items; otherwise it describes the playlist's current item.
		case R.id.share:
		{
			String info = "";

			// Get the current track info if the player has a track
			if (audioService != null && audioService.isActive ())
			{
				// The no_track placeholder is not shared as a title.
				String itemTitle = audioService.getNowPlayingText ();

				if (itemTitle != null && itemTitle.length () > 0 && ! itemTitle.equals (getString (R.string.no_track)))
				{
					info = getString (R.string.listening_to, itemTitle);
				}

				AudioItem audioItem = audioService.getCurrentItem ();

				if (audioItem != null)
				{
					if (audioItem.isRemote ())
					{
						if (info.length () > 0)
						{
							info += " ";
						}
						info += audioItem.url;
					}
				}
			} else
			{
				// Get the selected item's info
				if (playlist != null && playlist.getCurrentIndex () != -1)
				{
					// Only a playlist with a current index is described.
					info = describeItem (playlist.getCurrentItem ());
				}
			}

			// If there's no info, send a generic message.
			if (info.length () == 0)
			{
				// With nothing else available, the app name is shared.
				info = getString (R.string.listening_to, AppInfo.getAppName (this, accentColor));
			}

			Intent sendIntent = new Intent (Intent.ACTION_SEND);
			sendIntent.setType ("text/plain");
			sendIntent.putExtra (Intent.EXTRA_TEXT, info);

			startActivity (sendIntent);
		}
		handled = true;
		break;
		}

		if (!handled)
		{
			handled = super.onOptionsItemSelected (menuItem);
		}

		return handled;
	}

	/**
	 * A named preferences file, separate from this activity's own getPreferences store, holds the
	 * shuffle and repeat modes.
	 */
	private SharedPreferences getAudioPrefs ()
	{
		// The audio preferences are shared with the other audio activities.
		SharedPreferences prefs = getSharedPreferences ("com.mivorio.dev128364.app129234.AudioActivity", Context.MODE_PRIVATE);
		return prefs;
	}

	private Playlist.ShuffleMode getPlaylistMode ()
	{
		// playMode is initialised to SEQUENTIAL before the null test, so that value is what this
		// method returns.
		Playlist.ShuffleMode playMode = Playlist.ShuffleMode.SEQUENTIAL;

		if (playMode == null)
		{
			if (playlist != null)
			{
				playMode = playlist.shuffleMode;
			} else
			{
				if (audioService != null)
				{
					playMode = audioService.getShuffleMode ();
				} else
				{
					playMode = Playlist.ShuffleMode.SEQUENTIAL;
				}
			}
		}

		return playMode;
	}

	private void restoreListPosition ()
	{
		SharedPreferences prefs = getPreferences (Context.MODE_PRIVATE);
		if (prefs != null)
		{
			// The first visible row saved by saveListState, or 0 when nothing is saved.
			int index = prefs.getInt ("listIndex", 0);
			if (this.layoutManager != null)
			{
				this.layoutManager.scrollToPosition (index);
			}
		}
	}

	private void saveListState ()
	{
		// Save the current position in the list so we can get back to it.
		if (this.layoutManager != null)
		{
			// -1 means no row is completely visible, for example in an empty list, and is stored
			// as 0.
			int listIndex = this.layoutManager.findFirstCompletelyVisibleItemPosition ();
			if (listIndex == -1)
			{
				listIndex = 0;
			}

			SharedPreferences prefs = getPreferences (Context.MODE_PRIVATE);
			if (prefs != null)
			{
				SharedPreferences.Editor prefsEditor = prefs.edit ();
				if (prefsEditor != null)
				{
					// The number of the first visible entry in the list.
					prefsEditor.putInt ("listIndex", listIndex);
					if (playlist != null)
					{
						// The playlist's player state is stored by name along with its current
						// index.
						prefsEditor.putString ("playerState", playlist.playerState.name ());
						prefsEditor.putInt ("currentTrack", playlist.getCurrentIndex ());
					}
					prefsEditor.commit ();
				}
			}
		}
	}

	/**
	 * Return true if the current audio service playlist is the same as this
	 * activity's, false if not or if no service.
	 */
	private boolean isPlayingThisPlaylist ()
	{
		boolean isPlaying = false;

		if (audioService != null && playlist != null)
		{
			isPlaying = playlist.isSameAs (audioService.getPlaylist ());
		}

		return isPlaying;
	}

	/**
	 * Play hands the playlist to the service and plays its current index, or 0 without a playlist.
	 * Prev and next go through the service when it plays this playlist and otherwise move the
	 * local index and redraw. Shuffle toggles, and repeat cycles OFF, ONE_TRACK, ALL_TRACKS, then
	 * back to OFF.
	 */
	@Override
	public void onClick (View view)
	{
		if (view == null)
		{
			return;
		}

		Intent intent;
		switch (view.getId ())
		{
		case R.id.play:
			if (audioService != null)
			{
				audioService.setPlaylist (playlist);

				audioService.playerType = 3;

				intent = new Intent (audioService.getPlayAction (), null, this, audioService.getClass ());
				// PLAYER_TYPE is sent along so the service knows which player started playback.
				intent.putExtra ("com.mivorio.dev128364.app129234.extra.TRACK_INDEX", this.playlist != null ? this.playlist.getCurrentIndex () : 0);
				intent.putExtra ("com.mivorio.dev128364.app129234.extra.PLAYER_TYPE", 3);
				this.startService (intent);

				String event = analyticsEventName ();
				String activity = getActivityTitleForAnalytics ();
				Analytics.trackEvent ("Radio", "Play", "Radio263007");
			}
			break;

		case R.id.pause:
			if (audioService != null)
			{
				intent = new Intent (audioService.getPauseAction (), null, this, audioService.getClass ());
				this.startService (intent);
			}
			break;

		case R.id.stop:
			if (audioService != null)
			{
				intent = new Intent (audioService.getStopAction (), null, this, audioService.getClass ());
				this.startService (intent);
			}
			break;

		// When the service is on another playlist, only the highlighted row moves and nothing
		// plays.
		case R.id.prev:
			if (isPlayingThisPlaylist ())
			{
				intent = new Intent (this.audioService.getPreviousAction (), null, this, this.audioService.getClass ());
				startService (intent);
			} else
			{
				if (playlist != null)
				{
					playlist.moveToPrevious ();
					RecyclerView.Adapter adapter = recyclerView.getAdapter ();
					if (adapter != null)
					{
						adapter.notifyDataSetChanged ();
					}
				} else
				{
					Toast.makeText (this, R.string.error_no_playlist, Toast.LENGTH_LONG).show ();
				}
			}
			break;

		case R.id.next:
			if (isPlayingThisPlaylist ())
			{
				intent = new Intent (this.audioService.getNextAction (), null, this, this.audioService.getClass ());
				startService (intent);
			} else
			{
				if (playlist != null)
				{
					playlist.moveToNext (Playlist.AdvanceReason.MANUAL);
					RecyclerView.Adapter adapter = recyclerView.getAdapter ();
					if (adapter != null)
					{
						adapter.notifyDataSetChanged ();
					}
				} else
				{
					Toast.makeText (this, R.string.error_no_playlist, Toast.LENGTH_LONG).show ();
				}
			}
			break;

		// Without a playlist the current mode comes from getPlaylistMode.
		case R.id.indicator_shuffle:
			if ((playlist != null ? playlist.shuffleMode : getPlaylistMode ()) == Playlist.ShuffleMode.SEQUENTIAL)
			{
				setPlaylistMode (Playlist.ShuffleMode.SHUFFLE, getString (R.string.audio_shuffle_is_on));
			} else
			{
				setPlaylistMode (Playlist.ShuffleMode.SEQUENTIAL, getString (R.string.audio_shuffle_is_off));
			}
			break;

		case R.id.indicator_repeat:
			// Three-way transition - not repeating, repeating this track, repeating
			// all tracks.
			Playlist.RepeatMode currentMode = playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
			// Each press moves one step; for example, ONE_TRACK goes to ALL_TRACKS with a toast.
			switch (currentMode)
			{
			case OFF:
				setRepeatMode (Playlist.RepeatMode.ONE_TRACK, getString (R.string.repeating_current_song));
				break;
			case ONE_TRACK:
				setRepeatMode (Playlist.RepeatMode.ALL_TRACKS, getString (R.string.repeating_all_songs));
				break;
			case ALL_TRACKS:
				setRepeatMode (Playlist.RepeatMode.OFF, getString (R.string.repeat_is_off));
				break;
			default:
				break;
			}
			break;
		}
	}

	/**
	 * Creates the adapter on first use and later only swaps its playlist, then restores the scroll
	 * position. Auto-play needs both a playlist and a service; when the service is not yet
	 * connected, onServiceConnected performs it instead.
	 */
	private void setupList ()
	{
		if (recyclerView == null)
		{
			return;
		}

		if (recyclerView.getAdapter () == null)
		{
			recyclerView.setAdapter (new PlaylistAdapter (this, (PlaylistAdapter.TrackClickListener)this, (PlaylistAdapter.TrackContextMenuListener)this, playlist, R.layout.audio_list_row_radio263007));
		} else
		{
			PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter ();
			if (adapter != null)
			{
				adapter.setPlaylist (playlist);
			}
		}

		restoreListPosition ();

		if (playlist != null && audioService != null)
		{
			if (autoPlayTrack >= 0)
			{
				// A specific track was requested to be auto-played - play
				// that track if the service isn't busy with this playlist.
				boolean playlistMatches = playlist.isSameAs (audioService.getPlaylist ());

				// A requested track plays when the service is stopped, or when it is paused on
				// another playlist; a service playing or paused on this playlist is left alone.
				if (audioService.isStopped ())
				{
					playTrack (autoPlayTrack);
				} else
				{
					if (audioService.isPaused ())
					{
						// Service is paused on a different playlist
						if (!playlistMatches)
						{
							playTrack (autoPlayTrack);
						}
					}
				}

				// Cleared whether or not it played; for example, AutoPlayTrack 3 with the service
				// paused on this playlist plays nothing and is still consumed.
				autoPlayTrack = -1;
			} else
			{
				// With neither an explicit track nor a pending request there is nothing to start.
				if (!autoPlayPending)
				{
					return;
				}

				boolean playlistMatches = playlist.isSameAs (audioService.getPlaylist ());

				if (audioService.isStopped ())
				{
					playTrack (0);
				} else
				{
					if (audioService.isPaused ())
					{
						// Service is paused on a different playlist
						if (!playlistMatches)
						{
							playTrack (0);
						}
					}
				}
			}

			// Reached only after one of the auto-play branches.
			autoPlayPending = false;
		}
	}

	/**
	 * Builds a base playlist with the same settings used in onCreate, makes it the manager's
	 * current playlist, then asks the manager to expand from the resource arrays. The result comes
	 * back as PLAYLIST_EXPANDED.
	 */
	private void refreshPlaylist ()
	{
		// Have the PlaylistManager expand a new playlist and save it.
		Intent messageIntent = new Intent ("com.mivorio.dev128364.app129234.Radio263007.PlaylistManager.action.EXPAND", null, getApplicationContext (), Radio263007_PlaylistManager.class);

		Playlist.Expander expander = new Playlist.Expander (this);
		String playlistName = "Radio263007/radio_playlist_11";
		expander.path = playlistName;

		expander.expandMode = Playlist.ExpandMode.AUTOMATIC;

		Playlist.ShuffleMode defaultMode = this.getPlaylistMode ();
		expander.shuffleMode = defaultMode;

		expander.repeatMode = Playlist.RepeatMode.OFF;

		expander.ownerClassName = this.getClass ().getName ();
		Radio263007_PlaylistManager.setCurrentPlaylist (expander.build ());

		messageIntent.putExtra ("com.mivorio.dev128364.app129234.PlaylistManager.extra.FILES_RES_ID", R.array.Radio263007_track_files);
		messageIntent.putExtra ("com.mivorio.dev128364.app129234.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio263007_track_titles);
		messageIntent.putExtra ("com.mivorio.dev128364.app129234.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio263007_track_descriptions);
		messageIntent.putExtra ("com.mivorio.dev128364.app129234.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio263007_track_types);
		messageIntent.putExtra ("com.mivorio.dev128364.app129234.PlaylistManager.extra.FILENAME", "Radio263007_playlist.json");

		// Replace any existing saved playlist with the new one.
		messageIntent.putExtra ("com.mivorio.dev128364.app129234.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		// SAVE_AFTER_EXPANDING replaces the saved file with the new expansion.
		startService (messageIntent);

		// The spinner runs until the expanded or error broadcast calls hideRefreshAction.
		showRefreshAction ();
	}

	private void savePlaylist ()
	{
		// Have the playlist manager save the playlist on a background thread.
		Intent messageIntent = new Intent ("com.mivorio.dev128364.app129234.Radio263007.PlaylistManager.action.SAVE", null, this, Radio263007_PlaylistManager.class);
		messageIntent.putExtra ("com.mivorio.dev128364.app129234.PlaylistManager.extra.FILENAME", "Radio263007_playlist.json");

		// Assign the playlist to save to the Playlist Manager.
		Radio263007_PlaylistManager.setCurrentPlaylist (playlist);

		// The playlist is handed to the manager before the request is started, so the manager
		// finds it when the SAVE request is handled.
		startService (messageIntent);
	}

	@Override
	protected void onToolbarSwatchReady (int bgSwatchColor, int swatchTextColor)
	{
		// A background of -1 means no swatch colour, and the controls keep their background; text
		// colours are still applied, with the theme fallback when the swatch text colour is also
		// -1.
		if (bgSwatchColor != -1)
		{
			this.toolbarColor = bgSwatchColor;

			LinearLayout musicControls = (LinearLayout)findViewById (R.id.music_controls);
			if (musicControls != null)
			{
				musicControls.setBackgroundColor (this.toolbarColor);
			}
		}

		applyToolbarColors (swatchTextColor);
	}
}
