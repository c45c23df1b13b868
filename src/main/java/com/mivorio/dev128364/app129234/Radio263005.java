/*
 * Activity that shows one radio playlist, drives a bound audio playback service through intents
 * and mirrors the service's state in a play/pause/stop bar, a time label and the track list. The
 * playlist comes either from a playlist manager service, which loads, expands and saves it and
 * replies with local broadcasts, or is built directly from resource arrays when it is not
 * expandable. The service connection, the playlist manager receiver and the audio service receiver
 * all work on the shared playlist and audioService fields, and a play request stored in
 * autoPlayTrack or autoPlayPending waits until both exist. Context menu items open a track info
 * dialog, set ringtones after permission steps, share text and manage cache downloads. onStart
 * binds the service and registers the receivers, and onStop saves the playlist, unbinds and
 * unregisters, so the two must stay paired.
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
import android.support.v4.content.ContextCompat;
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

public class Radio263005 extends MivorioActivity implements
		View.OnClickListener, PlaylistAdapter.TrackClickListener,
		PlaylistAdapter.TrackContextMenuListener,
		PodcastListAdapter.OnPlaylistChangeListener,
		PodcastListAdapter.OnCacheChangeListener {
	private static boolean enabled = true;
	/**
	 * Shared by every instance of this screen; isParentReachable asks it about the "material" key.
	 */
	private static ParentReachability activityFlags = new ParentReachability();

	private int themeColor;
	private String statusText; // set by the broadcast receiver.

	private AudioService audioService;

	/** Broadcast receivers */
	private AudioServiceReceiver audioServiceReceiver;
	/**
	 * True between cacheConnection's connected and disconnected callbacks.
	 */
	private boolean cacheBound;
	private AudioCacheService audioCacheService;
	private SetRingtoneReceiver setRingtoneReceiver;
	private PlaylistManagerReceiver playlistManagerReceiver;
	private LocalBroadcastManager localBroadcastManager;

	/** Background thread task to synchronize cache flags */
	private CacheSyncTask cacheSyncTask;

	private View trackInfoView;

	/**
	 * The trackInfo fields hold the text of the track info dialog so it can be rebuilt after
	 * rotation; onSaveInstanceState writes them and onCreate reads them back.
	 */
	int trackInfoScrollY;
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	/**
	 * Item whose info is being fetched for the progress dialog; a non-null value survives rotation
	 * and makes onCreate treat the screen as busy fetching info.
	 */
	AudioItem gettingTrackInfo;
	/**
	 * Fetch running for the progress dialog; cancelling that dialog or destroying the activity
	 * cancels it.
	 */
	TrackInfoTask trackInfoTask;

	/**
	 * Location of the last stream found to have no usable status page; volatile so a write made
	 * from a fetch callback on another thread is seen by isNewBadHtml.
	 */
	volatile String lastBadTrackInfoHtml;

	/**
	 * True when the resource arrays describe a playlist that goes through the playlist manager; it
	 * decides whether onStop saves the list and onRestart reloads it.
	 */
	private boolean playlistExpandable;
	/**
	 * Request to start track 0 once both the playlist and the service exist; autoPlayTrack takes
	 * priority over it.
	 */
	private boolean autoPlayPending;
	/**
	 * Set by onRetainCustomNonConfigurationInstance and cleared again in onPause.
	 */
	private boolean retainingInstance;

	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;

	private MenuItem refreshMenuItem;
	/**
	 * True when the refresh spinner was asked for before the options menu existed;
	 * onCreateOptionsMenu shows it once the menu item is available.
	 */
	private boolean progressActionPending;
	/**
	 * Keeps the refresh item in the options menu; onCreateOptionsMenu removes the item when this
	 * is false.
	 */
	private boolean refreshActionNeeded;

	/**
	 * True while the track info dialog should be on screen; its OK button and cancel clear it, and
	 * onCreate uses it to pick a zero maximum playlist age.
	 */
	boolean showingTrackInfo;

	private Playlist playlist;

	/**
	 * Cleared when the cache service disconnects.
	 */
	private CacheManager playlistLoadTask;

	private SeekBar seekBar;
	private TextView timeCurrentView;
	private TextView trackTitleView;
	private ImageButton playButton;
	private ImageButton pauseButton;
	private ImageButton stopButton;

	/**
	 * -1 means not read yet; onCreate fills it from AppInfo.getKey and it is passed to
	 * AppInfo.getAppName for share text.
	 */
	int defaultColor = -1;

	/**
	 * -1 in both fields means no sound request is pending. The type is a menu mode (1 ringtone, 2
	 * notification, 3 alarm) and doubles as the permission request code; the target is the
	 * playlist index.
	 */
	private int requestPermissionType = -1;
	private int requestPermissionTarget = -1;

	/**
	 * Re-read from the podcast preferences on every onStart.
	 */
	private PlayMode playerMode = PlayMode.STREAM;

	/**
	 * One Toast is reused so a new message replaces the previous one instead of queuing behind it.
	 */
	private Toast toast = null;

	/**
	 * Overwritten by applyToolbarColor, which onCreate calls with -1.
	 */
	private int toolbarColor = -536870913;
	private int toolbarTextColor = -536870913;

	/**
	 * True from onServiceConnected until onStop unbinds.
	 */
	private boolean serviceBound = false;
	/**
	 * Set as soon as a bind is requested so onStart and playTrack do not bind a second time while
	 * the first connection is still pending; onStop resets it.
	 */
	private boolean serviceStartRequested = false;

	/**
	 * Each sound option is offered in the track context menu only when its flag is true; the
	 * ringtone option also needs telephony hardware.
	 */
	private boolean ringtoneAllowed = false;
	private boolean notificationSoundAllowed = false;
	private boolean alarmSoundAllowed = false;
	private boolean shareAllowed = true;
	private boolean shareMenuShown = true;

	/**
	 * Current blink phase of the time label, flipped on every blink tick.
	 */
	private boolean titleVisible = false;

	/**
	 * Created with the activity on the main thread, so posted runnables run on the main looper.
	 */
	private final Handler handler = new Handler();

	/**
	 * Screen rotation captured at the end of onCreate.
	 */
	private int lastRotation = -1;
	/**
	 * Index from the launching intent's AutoPlayTrack extra, read only on first creation; -1 means
	 * none. Whichever of onServiceConnected or refreshPlaylistAdapter first sees both a playlist
	 * and the service plays it and resets it.
	 */
	private int autoPlayTrack = -1;

	/**
	 * Runs when the playback service is bound: it refreshes the controls, reconciles this screen's
	 * playlist with the one the service holds, then starts any deferred auto-play.
	 */
	private ServiceConnection playerConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName className, IBinder service) {
			// The binder carries a reference from which the service object is taken; every later
			// call goes straight to that object.
			LocalBinder serviceBinder = (LocalBinder) service;
			audioService = (AudioService) serviceBinder.serviceReference.get();
			serviceBound = true;

			isTimeDisplayEnabled();
			syncPlaybackState();

			// A paused service that plays this list gets the blinking time label at once, without
			// waiting for a state broadcast.
			if (audioService != null && isPlayingPlaylist()
					&& audioService.getPlayerState() == AudioService.PlayerState.Paused) {
				startBlinking();
			}

			if (playlist != null && audioService != null) {
				Playlist serviceList = audioService.getPlaylist();

				// Switch to the service playlist if it is the same list.

				if (serviceList != null && serviceList.size() != 0) {
					// Adopting the service's own list object means this screen and the service
					// share one current index and player state from here on.
					if (playlist.isSameAs(serviceList)) {
						playlist = serviceList;

						audioService.playerType = 3;
						audioService.setAutoPlay(isCacheEnabled());
						isCacheEnabled();

						PlaylistAdapter adapter = (PlaylistAdapter) recyclerView
								.getAdapter();

						if (adapter != null) {
							adapter.setPlaylist(serviceList);
						}
					}
				} else {
					// The service has no list or an empty one, so it gets this screen's list.
					audioService.setPlaylist(playlist);
					audioService.playerType = 3;
					audioService.setAutoPlay(isCacheEnabled());
				}

				isCacheEnabled();

				// A specific track wins over the plain auto-play request; the return skips the
				// track-0 branch so only one play intent is sent.
				if (autoPlayTrack >= 0) {
					playTrack(autoPlayTrack);
					autoPlayTrack = -1;
					autoPlayPending = false;
					return;
				}

				if (autoPlayPending) {
					playTrack(0);
					autoPlayPending = false;
				}
			} // playlist and service bound
		}

		@Override
		public void onServiceDisconnected(ComponentName arg0) {
			// Only the flag is cleared; audioService keeps its last value until onDestroy sets it
			// to null.
			serviceBound = false;
		}
	};

	/**
	 * When the cache service binds, it is pointed at its data file and this screen's cache file is
	 * preloaded before the cache state is checked.
	 */
	private ServiceConnection cacheConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName className, IBinder service) {
			LocalBinder serviceBinder = (LocalBinder) service;
			audioCacheService = (AudioCacheService) serviceBinder.serviceReference.get();
			cacheBound = true;

			audioCacheService.switchFile("audio_cache.dat");
			audioCacheService.preloadFile("Radio263005_cache.dat");
			isCacheEnabled();
		}

		@Override
		public void onServiceDisconnected(ComponentName arg0) {
			cacheBound = false;
			playlistLoadTask = null;
			isCacheEnabled();
		}
	};

	// Toggles the elapsed time display while playback is paused.
	private BlinkRunnable blinkHelper = new BlinkRunnable(new Runnable() {
		// Each tick shows the label if it was hidden and hides it if it was shown, so repeated
		// ticks make it blink.
		public void run() {
			if (timeCurrentView != null) {
				if (titleVisible) {
					timeCurrentView.setVisibility(View.VISIBLE);
				} else {
					timeCurrentView.setVisibility(View.INVISIBLE);
				}

				titleVisible = !titleVisible;
			}
		}
	});

	/**
	 * Polls the service once a second while it plays; it reposts itself only while isPlaying is
	 * true, so it stops on pause or stop without any explicit removal.
	 */
	private Runnable progressRunnable = new Runnable() {
		public void run() {
			if (audioService != null) {
				if (seekBar != null) {
					int position = audioService.getPosition();

					// A position of -1 means the service has none; the bar gets -1, which a
					// SeekBar clamps to its minimum, and the label shows 0:00.
					if (position != -1) {
						seekBar.setProgress(position);
						setTimeText(TimeFormatter.formatTime(position));
					} else {
						seekBar.setProgress(position);
						setTimeText("0:00");
					}

					// With a seek bar the next tick is posted on the bar and the method returns;
					// without one it is posted on the time label below.
					if (audioService.isPlaying()) {
						seekBar.postDelayed(Radio263005.this.progressRunnable, 1000);
					}
					return;
				}

				isTimeDisplayEnabled();

				int position = audioService.getPosition();

				if (position != -1) {
					setTimeText(TimeFormatter.formatTime(position));
				} else {
					setTimeText("0:00");
				}

				if (audioService.isPlaying()) {
					timeCurrentView.postDelayed(Radio263005.this.progressRunnable, 1000);
				}
			}
		}
	};

	/**
	 * Builds the share line for a track: the title followed by whichever of album, artist and year
	 * are non-empty, in parentheses, then the URL for a remote item. With no title the URL alone
	 * is used. For example, title Jazz, no album, artist Ann, year 1999 gives "Jazz (Ann, 1999)".
	 * The result is wrapped in the listening_to string.
	 */
	private String getListeningText(AudioItem track) {
		String text = "";

		if (track != null) {
			if (track.title != null && track.title.length() > 0) {
				text = track.title;

				boolean hasAlbum = track.album != null && track.album.length() > 0;
				boolean hasArtist = track.artist != null && track.artist.length() > 0;
				boolean hasYear = track.year != null && track.year.length() > 0;

				// The parentheses are added only when at least one of album, artist or year is
				// present, so a bare title gets no empty "()".
				if (hasAlbum || hasArtist || hasYear) {
					text += " (";

					if (hasAlbum) {
						text += track.album;

						if (hasArtist) {
							text += ", " + track.artist;
						}

						if (hasYear) {
							text += ", " + track.year;
						}
					} else {
						if (hasArtist) {
							text += track.artist;

							if (hasYear) {
								text += ", " + track.year;
							}
						} else {
							if (hasYear) {
								text += track.year;
							}
						}
					}

					text += ")";
				}

				// Remote tracks also carry their URL so the shared text points at the stream.
				if (track.isRemote()) {
					if (text.length() > 0) {
						text += " ";
					}

					text += track.url;
				}
			} else {
				if (track.url != null && track.url.length() > 0) {
					text = track.url;
				}
			}
		}

		return getString(R.string.listening_to, text);
	}

	/**
	 * Applies a sound request once storage write permission is held; otherwise it stores the
	 * request and asks for permission. Mode 1, 2 or 3 maps to RingtoneManager TYPE_RINGTONE,
	 * TYPE_NOTIFICATION or TYPE_ALARM, and the mode itself is the permission request code that
	 * onRequestPermissionsResult maps back.
	 */
	private void requestRingtonePermission(int mode, int target) {
		requestPermissionType = mode;
		requestPermissionTarget = target;

		// Require WRITE_EXTERNAL_STORAGE permission in order to set file as
		// default sound

		if (ContextCompat.checkSelfPermission(this,
				Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
			// When the system asks for a rationale, the dialog is shown first and
			// requestPermissions is called only from its OK button; cancel, the negative button
			// and any other button drop the pending request.
			if (ActivityCompat.shouldShowRequestPermissionRationale(this,
					Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
				String message = getString(R.string.file_save_permission_request);

				showPermissionDialog(message,
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								switch (which) {
								case DialogInterface.BUTTON_NEGATIVE:
									requestPermissionType = -1;
									requestPermissionTarget = -1;
									break;

								case DialogInterface.BUTTON_POSITIVE:
									ActivityCompat.requestPermissions(
											Radio263005.this,
											new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE },
											requestPermissionType);
									break;

								default:
									requestPermissionType = -1;
									requestPermissionTarget = -1;
									break;
								}
							} // onClick
						}, new DialogInterface.OnCancelListener() {
							@Override
							public void onCancel(DialogInterface dialog) {
								requestPermissionType = -1;
								requestPermissionTarget = -1;
							}
						});
				return;
			}

			// Passing the mode as request code lets cases 1 to 3 of onRequestPermissionsResult
			// know which sound type to set.
			ActivityCompat.requestPermissions(this,
					new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE },
					mode);
			return;
		}

		// Permission has already been granted

		switch (mode) {
		case 1:
			setRingtone(target, RingtoneManager.TYPE_RINGTONE);
			break;

		case 2:
			setRingtone(target, RingtoneManager.TYPE_NOTIFICATION);
			break;

		case 3:
			setRingtone(target, RingtoneManager.TYPE_ALARM);
			break;

		default:
			break;
		}

		// The request is complete, so the pending state is cleared; a later permission result must
		// not reuse it.
		requestPermissionType = -1;
		requestPermissionTarget = -1;
	}

	/**
	 * Asks the playlist manager service to load the saved playlist file, accepting it only if it
	 * is no older than the given age; the outcome comes back as a PLAYLIST_LOADED or
	 * PLAYLIST_NOT_LOADED broadcast.
	 */
	private void loadPlaylistWithMaxAge(long maxAgeMillisecs) {
		Intent loadIntent = new Intent(
				"com.mivorio.dev128364.app129234.Radio263005.PlaylistManager.action.LOAD",
				null, this, Radio263005_PlaylistManager.class);

		loadIntent.putExtra(
				"com.mivorio.dev128364.app129234.PlaylistManager.extra.FILENAME",
				"Radio263005_playlist.json");

		loadIntent.putExtra(
				"com.mivorio.dev128364.app129234.PlaylistManager.extra.MAX_AGE_MILLISECS",
				maxAgeMillisecs);

		startService(loadIntent);
	}

	/**
	 * Ends a track info fetch by switching from the progress dialog to the info dialog. The task
	 * references are cleared first, so cancelling the progress dialog afterwards no longer touches
	 * the finished task. The dialog work is posted to the handler and runs on a later main-thread
	 * turn, after any dialog preparation in progress.
	 */
	void showTrackInfo(final AudioItem item, final ListenerStats metadata) {
		trackInfoTask = null;
		gettingTrackInfo = null;

		if (handler != null) {
			handler.post(new Runnable() {
				public void run() {
					// Removing dialog 3 instead of dismissing it means onCreateDialog builds a
					// fresh progress dialog, and onPrepareDialog starts a new fetch, the next time
					// it is requested.
					removeDialog(3);

					fillTrackInfo(item, metadata);
					// A new result always opens at the top; only a restored dialog scrolls back to
					// a saved position.
					trackInfoScrollY = 0;

					showingTrackInfo = true;

					Radio263005.this.showDialog(2);
					// The event label depends on whether the item's URL differs from the last
					// recorded bad location.
					Analytics.trackEvent(
							"Radio",
							"Show Track Info",
							isNewBadHtml(item.url) ? "Valid 7.html"
									: "Invalid 7.html");
				}
			});
		}
	}

	/**
	 * Fills the dialog fields from the item and optional stream statistics. With statistics the
	 * title gains the current song after a blank line, for example Station then an empty line then
	 * Tune, and the stream section lists status, current and unique listeners, peak, maximum and
	 * bitrate on separate lines. Artist, album and year are always cleared, so onPrepareDialog
	 * hides those sections.
	 */
	private void fillTrackInfo(AudioItem item, ListenerStats metadata) {
		String shoutcast;

		// Compared by reference, so only the exact object returned by ListenerStats.empty counts
		// as having no statistics.
		if (metadata != null && metadata != ListenerStats.empty()) {
			String nl = System.getProperty("line.separator");

			if (metadata.getSongTitle().length() > 0) {
				trackInfoTitle = item.title + nl + nl + metadata.getSongTitle();
			} else {
				trackInfoTitle = item.title;
			}

			shoutcast = getString(metadata.status != 0 ? R.string.metadata_status_online
					: R.string.metadata_status_offline)
					+ nl
					+ getString(R.string.metadata_current_listeners,
							metadata.currentListeners, metadata.uniqueListeners)
					+ nl
					+ getString(R.string.metadata_peak_listeners, metadata.peakListeners)
					+ nl
					+ getString(R.string.metadata_max_listeners, metadata.maxListeners)
					+ nl
					+ getString(R.string.metadata_bitrate, metadata.bitrate);
		} else {
			trackInfoTitle = item.title;
			shoutcast = "";
		}

		trackInfoShoutcast = shoutcast;
		trackInfoArtist = "";
		trackInfoAlbum = "";
		trackInfoYear = "";
		trackInfoDescription = item.description;
	}

	/**
	 * One listener serves both buttons; it tells them apart by the which argument. Cancelling the
	 * dialog goes to the separate cancel listener.
	 */
	private void showPermissionDialog(String message,
			DialogInterface.OnClickListener listener,
			DialogInterface.OnCancelListener cancelListener) {
		new AlertDialog.Builder(this).setMessage(message)
				.setPositiveButton(android.R.string.ok, listener).setNegativeButton(android.R.string.cancel, listener)
				.setOnCancelListener(cancelListener).create().show();
	}

	/**
	 * Shows pause instead of play only when the service is playing and the list it plays is this
	 * screen's list; in every other case play is shown. The buttons are looked up lazily because
	 * the fields are empty until found.
	 */
	private void updatePlayPauseButtons(boolean playing) {
		boolean show = playing && isPlayingPlaylist();

		if (playButton == null) {
			playButton = (ImageButton) findViewById(R.id.play);
		}

		if (playButton != null) {
			if (show) {
				playButton.setVisibility(View.GONE);
			} else {
				playButton.setVisibility(View.VISIBLE);
			}
		}

		if (pauseButton == null) {
			pauseButton = (ImageButton) findViewById(R.id.pause);
		}

		if (pauseButton != null) {
			if (show) {
				pauseButton.setVisibility(View.VISIBLE);
			} else {
				pauseButton.setVisibility(View.GONE);
			}
		}
	}

	/**
	 * Fixed setting for this screen: it reports no seek bar support.
	 */
	private static boolean isSeekBarEnabled() {
		return false;
	}

	/**
	 * Needs a bound cache service and a non-empty name, then checks that the cache's file path for
	 * that name exists on disk.
	 */
	private boolean isCachedFileAvailable(String fileName) {
		return audioCacheService != null && fileName != null
				&& fileName.length() > 0
				&& new File(audioCacheService.getFilePath(fileName)).exists();
	}

	/**
	 * True for a non-null location that differs from the last one recorded as having no usable
	 * status page; a null location gives false.
	 */
	private boolean isNewBadHtml(final String html) {
		return html != null && !html.equals(lastBadTrackInfoHtml);
	}

	/**
	 * Stores the pending sound request and explains the need for the system write-settings
	 * permission. OK opens the system screen for this package with request code 50, and
	 * onActivityResult continues the request from there; every other outcome drops it.
	 */
	private void requestWriteSettingsPermission(int playMode, int target) {
		requestPermissionType = playMode;
		requestPermissionTarget = target;

		String message = getString(R.string.write_settings_permission_request);

		showPermissionDialog(message, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				switch (which) {
				case DialogInterface.BUTTON_NEGATIVE:
					requestPermissionType = -1;
					requestPermissionTarget = -1;
					break;

				case DialogInterface.BUTTON_POSITIVE: {
					Intent goToSettings = new Intent(
							Settings.ACTION_MANAGE_WRITE_SETTINGS);

					goToSettings.setData(Uri.parse("package:com.mivorio.dev128364.app129234"));

					startActivityForResult(goToSettings, 50);
				}
					break;

				default:
					requestPermissionType = -1;
					requestPermissionTarget = -1;
					break;
				}
			} // onClick
		}, new DialogInterface.OnCancelListener() {
			@Override
			public void onCancel(DialogInterface dialog) {
				requestPermissionType = -1;
				requestPermissionTarget = -1;
			}
		});
	}

	/**
	 * Hands the given playlist to the audio service, keeping the current
	 * track and player state when the service already plays the same list.
	 */
	private void syncServicePlaylist(Playlist now) {
		// Nothing happens without a bound service or a list to hand over.
		if (audioService != null && now != null) {
			Playlist serviceList = audioService.getPlaylist();

			if (serviceList != null) {
				Playlist.checkConsistency();

				// When the service's list does not match this screen's current list, the new list
				// is only handed over if it is the same playlist; a different one leaves the
				// service untouched.
				if (!serviceList.matches((Object) playlist)) {
					if (!serviceList.isSameAs(now)) {
						return;
					}

					// Keeps the service's index while it still points at the service's current
					// item; otherwise the item is searched in the new list, first as an object and
					// then by URL. For example, if the playing URL sits at position 4 of the new
					// list, the new list's current index becomes 4.
					int index = serviceList.getCurrentIndex();

					if (index == -1
							|| !AudioItem.areSame(serviceList.getItem(index),
									audioService.getCurrentItem())) {
						AudioItem item = audioService.getCurrentItem();

						if (item != null) {
							index = now.indexOf(item);

							if (index == -1) {
								index = now.indexOfUrl(item.url);
							}
						} else {
							index = -1;
						}
					}

					// An index of -1 or one past the end of the new list leaves its current index
					// unchanged.
					if (now.isValidIndex(index)) {
						now.setCurrentIndex(index);
					}
				} // service not local

				// Copying the state keeps the new list showing paused or playing exactly as the
				// service does.
				now.playerState = audioService.getPlayerState();
			} // serviceList not null

			// Reached for any non-null service list that matched or was the same playlist, and
			// also when the service had no list at all.
			audioService.setPlaylist(now);
			audioService.playerType = 3;
		}
	}

	/**
	 * Ignores null or empty text. The Toast is created once with empty text and then only its text
	 * changes.
	 */
	private void showToast(String text) {
		if (text != null && text.length() > 0) {
			if (toast == null) {
				toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			}

			if (toast != null) {
				toast.setText(text);
				toast.show();
			}
		}
	}

	/**
	 * Fixed setting for this screen: the elapsed time label is always in use.
	 */
	private static boolean isTimeDisplayEnabled() {
		return true;
	}

	/**
	 * Colours the controls with the toolbar text colour. A value of -1 means take the primary text
	 * colour of the toolbar theme; if the theme attribute is missing, toolbarColor keeps its
	 * previous value. toolbarTextColor is then set to the theme's secondary colour derived from
	 * toolbarColor, or to toolbarColor itself when there is no toolbar theme.
	 */
	private void applyToolbarColor(int swatchColor) {
		if (swatchColor == -1) {
			int tResId = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);

			if (tResId != 0) {
				swatchColor = ThemeUtils.getPrimaryTextColor(ThemeUtils.getThemedContext(this, tResId));

				toolbarColor = swatchColor;
			}
		} else {
			toolbarColor = swatchColor;
		}

		toolbarTextColor = toolbarColor;

		// Find toolbar dialog theme color

		int tResId = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);

		if (tResId != 0) {
			toolbarTextColor = ThemeUtils.getSecondaryTextColor(
					ThemeUtils.getThemedContext(this, tResId), toolbarColor);
		}

		// Play, pause and stop icons are tinted with SRC_IN, so only their shapes keep their
		// outline and take the single colour.
		ImageView playImage = (ImageView) findViewById(R.id.play);

		if (playImage != null) {
			playImage.setColorFilter(toolbarColor, PorterDuff.Mode.SRC_IN);
		}

		ImageView pauseImage = (ImageView) findViewById(R.id.pause);

		if (pauseImage != null) {
			pauseImage.setColorFilter(toolbarColor, PorterDuff.Mode.SRC_IN);
		}

		TextView tView = (TextView) findViewById(R.id.track_title);

		if (tView != null) {
			tView.setTextColor(toolbarColor);
		}

		tView = (TextView) findViewById(R.id.time_current);

		if (tView != null) {
			tView.setTextColor(toolbarColor);
		}

		ImageView stopImage = (ImageView) findViewById(R.id.stop);

		if (stopImage != null) {
			stopImage.setColorFilter(toolbarColor, PorterDuff.Mode.SRC_IN);
		}
	}

	/**
	 * Starts the ringtone service for the track at pos after checks in this order: external
	 * storage mounted, a playlist present, a valid index, not a live stream, and telephony present
	 * for a ringtone. Each failed check shows its own long toast. type is a RingtoneManager
	 * constant, also used to name the sound in messages; the result arrives through the service's
	 * broadcasts.
	 */
	private void setRingtone(int pos, int type) {
		if (isExternalStorageMounted()) {
			if (playlist != null) {
				AudioItem track = null;
				if (playlist.isValidIndex(pos)) {
					track = playlist.getItem(pos);
				}

				if (track != null) {
					// A live stream has no file that could serve as a sound.
					if (track.type.isLiveStream()) {
						Toast.makeText(this,
								getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(type)),
								Toast.LENGTH_LONG).show();

						return;
					}

					// Only the ringtone type needs telephony; notification and alarm sounds go
					// ahead on devices without a phone.
					if (!hasPhone() && type == RingtoneManager.TYPE_RINGTONE) {
						Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi,
								Toast.LENGTH_LONG).show();
						return;
					}

					// The item, the playlist's folder and the type travel as extras, so the
					// service works without access to this screen's playlist.
					Intent setRingtoneIntent = new Intent(this, SetRingtoneService.class);
					setRingtoneIntent.putExtra("com.mivorio.dev128364.app129234.SetRingtoneService.AUDIO_ITEM",
							track);
					setRingtoneIntent.putExtra(
							"com.mivorio.dev128364.app129234.SetRingtoneService.AUDIO_FOLDER",
							playlist.folder);
					setRingtoneIntent.putExtra(
							"com.mivorio.dev128364.app129234.SetRingtoneService.RINGTONE_TYPE",
							type);

					startService(setRingtoneIntent);
				} else {
					Toast.makeText(this, R.string.error_could_not_get_selected_item,
							Toast.LENGTH_LONG).show();
				}
			} else {
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		} // mounted
		else {
			Toast.makeText(this,
					getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(type)),
					Toast.LENGTH_LONG).show();
		}
	}

	/**
	 * Finds the label lazily, since onCreate does not look it up and it may not exist in the
	 * layout.
	 */
	private void setTimeText(String text) {
		if (timeCurrentView == null) {
			timeCurrentView = (TextView) findViewById(R.id.time_current);
		}

		if (timeCurrentView != null) {
			timeCurrentView.setText(text);
		}
	}

	private static boolean isNowPlayingTextEnabled() {
		return true;
	}

	/**
	 * Sets the current index, then sends the service a play intent for that index. The track is
	 * taken from the list adapter, so nothing plays before refreshPlaylistAdapter has set one. If
	 * the service is not bound yet, the same intent is used to bind and the connection callback
	 * later syncs the controls.
	 */
	private void playTrack(int index) {
		if (playlist != null) {
			playlist.setCurrentIndex(index);
		}

		// Reads recyclerView without a null check, so it relies on onCreate having found the list
		// view.
		PlaylistAdapter pa = (PlaylistAdapter) recyclerView.getAdapter();

		AudioItem fromItem = null;

		if (pa != null) {
			fromItem = (AudioItem) pa.getItem(index);
		}

		if (fromItem != null && audioService != null) {
			audioService.setPlaylist(playlist);
			audioService.playerType = 3;
			// Auto-play is turned off so the service plays only the chosen track.
			audioService.setAutoPlay(false);

			Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
			intent.putExtra("com.mivorio.dev128364.app129234.extra.TRACK_INDEX", index);
			startService(intent);

			// Clearing the cached title view makes syncPlaybackState fetch the new now-playing
			// text, because it only sets the title when this view is null.
			trackTitleView = null;

			if (!serviceBound) {
				serviceStartRequested = true;
				bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
				return;
			}

			syncPlaybackState();
		}
	}

	/**
	 * Keeps the text in statusText so it survives rotation under StatusText and can be compared by
	 * the broadcast handlers.
	 */
	private void setTrackTitle(String statusText) {
		this.statusText = statusText;

		if (trackTitleView == null) {
			trackTitleView = (TextView) findViewById(R.id.track_title);
		}

		if (trackTitleView != null) {
			trackTitleView.setText(statusText);
		}
	}

	/**
	 * Fixed setting for this screen: caching is reported as off.
	 */
	private static boolean isCacheEnabled() {
		return false;
	}

	/**
	 * Fixed setting: new lists always get repeat OFF when they are loaded or expanded.
	 */
	private static Playlist.RepeatMode getRepeatMode() {
		return Playlist.RepeatMode.OFF;
	}

	/**
	 * Keys are RingtoneManager type constants 1, 2 and 4, not the menu modes 1 to 3; any other
	 * value throws IllegalArgumentException.
	 */
	private String getRingtoneTypeName(int type) {
		switch (type) {
		case 1:
			return getString(R.string.ringtone);

		case 2:
			return getString(R.string.notification_sound);

		case 4:
			return getString(R.string.alarm_sound);

		default:
			throw new IllegalArgumentException("Invalid type: " + String.valueOf(type));
		}
	}

	/**
	 * Gives the lower-cased screen type with an _event suffix, that is radio_event.
	 */
	private static String getEventName() {
		return "Radio".toLowerCase() + "_event";
	}

	/**
	 * Asks the playlist manager to rebuild the list from the resource arrays. A playlist is first
	 * built from the expander settings and stored as the manager's current playlist, then the
	 * EXPAND intent names the arrays and asks the manager to save after expanding. The refresh
	 * spinner stays on until a PLAYLIST_EXPANDED or expansion error broadcast hides it.
	 */
	private void requestPlaylistExpand() {
		Intent expandIntent = new Intent(
				"com.mivorio.dev128364.app129234.Radio263005.PlaylistManager.action.EXPAND",
				null, getApplicationContext(), Radio263005_PlaylistManager.class);

		Playlist.Expander expander = new Playlist.Expander(this);

		expander.path = "Radio263005/radio_playlist_9";
		expander.expandMode = Playlist.ExpandMode.AUTOMATIC;
		expander.shuffleMode = getPlaylistMode();
		expander.repeatMode = Playlist.RepeatMode.OFF;
		expander.ownerClassName = getClass().getName();

		// The manager takes its playlist from this static setter rather than from the intent, so
		// it must be set before the intent is sent.
		Radio263005_PlaylistManager.setCurrentPlaylist(expander.build());

		expandIntent.putExtra(
				"com.mivorio.dev128364.app129234.PlaylistManager.extra.FILES_RES_ID",
				R.array.Radio263005_track_files);

		expandIntent.putExtra(
				"com.mivorio.dev128364.app129234.PlaylistManager.extra.TITLES_RES_ID",
				R.array.Radio263005_track_titles);

		expandIntent.putExtra(
				"com.mivorio.dev128364.app129234.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
				R.array.Radio263005_track_descriptions);

		expandIntent.putExtra(
				"com.mivorio.dev128364.app129234.PlaylistManager.extra.TRACK_TYPES_RES_ID",
				R.array.Radio263005_track_types);

		expandIntent.putExtra(
				"com.mivorio.dev128364.app129234.PlaylistManager.extra.FILENAME",
				"Radio263005_playlist.json");

		expandIntent.putExtra(
				"com.mivorio.dev128364.app129234.PlaylistManager.extra.SAVE_AFTER_EXPANDING",
				true);

		startService(expandIntent);

		showRefreshAction();
	}

	/**
	 * Creates the list adapter on first use and afterwards only swaps its playlist, then scrolls
	 * to the saved position. It then plays the pending auto-play track, but only when the service
	 * is stopped or is paused on a different list. For example, with the service paused on this
	 * list and autoPlayTrack at 2, nothing plays and autoPlayTrack is reset to -1.
	 */
	private void refreshPlaylistAdapter() {
		if (recyclerView == null) {
			return;
		}

		// The adapter is created once and reused; this screen acts as both the click listener and
		// the context menu listener.
		if (recyclerView.getAdapter() == null) {
			// Create the list display adapter

			recyclerView.setAdapter(new PlaylistAdapter(this,
					Radio263005.this, Radio263005.this, playlist,
					R.layout.audio_list_row_radio263005));
		} else {
			PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();

			if (adapter != null) {
				adapter.setPlaylist(playlist);
			}
		}

		// Restores after the data change so the scroll lands on rows that exist.
		restoreListPosition();

		if (playlist != null && audioService != null) {
			// Play after data set is reset.
			if (autoPlayTrack >= 0) {
				boolean albumPlay = playlist.isSameAs(audioService.getPlaylist());

				if (audioService.isStopped()
						|| (audioService.isPaused() && !albumPlay)) {
					playTrack(autoPlayTrack);
				}

				autoPlayTrack = -1;
			} else {
				// Without a pending request there is nothing to play, so the method returns before
				// touching the flag.
				if (!autoPlayPending) {
					return;
				}

				boolean albumPlay = playlist.isSameAs(audioService.getPlaylist());

				if (audioService.isStopped()
						|| (audioService.isPaused() && !albumPlay)) {
					playTrack(0);
				}
			}

			autoPlayPending = false;
		}
	}

	/**
	 * Named preferences under AudioActivity, holding the PLAYLIST_MODE and REPEAT_MODE values
	 * written by setPlaylistMode and setRepeatMode.
	 */
	private SharedPreferences getPrefs() {
		return getSharedPreferences(
				"com.mivorio.dev128364.app129234.AudioActivity",
				Context.MODE_PRIVATE);
	}

	/**
	 * Returns SEQUENTIAL in every case because the local starts as SEQUENTIAL; lists built, loaded
	 * or expanded here are therefore set to sequential order.
	 */
	private Playlist.ShuffleMode getPlaylistMode() {
		Playlist.ShuffleMode shuffle = Playlist.ShuffleMode.SEQUENTIAL;

		if (shuffle == null) {
			if (playlist != null) {
				shuffle = playlist.shuffleMode;
			} else if (audioService != null) {
				shuffle = audioService.getShuffleMode();
			} else {
				shuffle = Playlist.ShuffleMode.SEQUENTIAL;
			}
		}

		return shuffle;
	}

	/**
	 * Reads the first visible row saved by saveListState from the activity's own preferences,
	 * starting at row 0 when nothing was saved.
	 */
	private void restoreListPosition() {
		SharedPreferences sp = getPreferences(0);

		if (sp != null) {
			int listIndex = sp.getInt("listIndex", 0);

			if (layoutManager != null) {
				layoutManager.scrollToPosition(listIndex);
			}
		}
	}

	/**
	 * Saves the first fully visible row, or 0 when none is fully visible (-1), together with the
	 * list's player state name and current index. commit writes synchronously, so the values are
	 * on disk before the method returns.
	 */
	private void saveListState() {
		if (layoutManager == null) {
			return;
		}

		int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();

		if (listIndex == -1) {
			listIndex = 0;
		}

		SharedPreferences sp = getPreferences(0);

		if (sp != null) {
			SharedPreferences.Editor e = sp.edit();

			if (e != null) {
				e.putInt("listIndex", listIndex);

				if (playlist != null) {
					e.putString("playerState", playlist.playerState.name());
					e.putInt("currentTrack", playlist.getCurrentIndex());
				}

				e.commit();
			}
		}
	}

	/**
	 * The label is made visible again because the blinking may have stopped during its hidden
	 * phase.
	 */
	private void stopBlinking() {
		if (blinkHelper != null && timeCurrentView != null) {
			blinkHelper.stop();
			timeCurrentView.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * True only when the service exists, this screen has a list and the service's list is the same
	 * playlist; most controls and all service broadcasts depend on it.
	 */
	private boolean isPlayingPlaylist() {
		return audioService != null
				&& playlist != null
				&& playlist.isSameAs(audioService.getPlaylist());
	}

	/**
	 * Below API 23 there is no runtime write-settings check, so the answer is true there.
	 */
	private boolean canWriteSystemSettings() {
		return Build.VERSION.SDK_INT < Build.VERSION_CODES.M || Settings.System.canWrite(this);
	}

	/**
	 * Used on stop: sets the bar to 0 and the label to 0:00, looking the bar up first if needed.
	 */
	private void resetProgress() {
		if (seekBar == null) {
			seekBar = (SeekBar) findViewById(R.id.seekbar);
		}

		if (seekBar != null) {
			seekBar.setProgress(0);
		}

		setTimeText("0:00");
	}

	/**
	 * Assumes a phone when the telephony service is unavailable; otherwise any phone type other
	 * than NONE counts.
	 */
	private boolean hasPhone() {
		boolean hasPhone = true;

		TelephonyManager tm = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);

		if (tm != null) {
			hasPhone = tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
		}

		return hasPhone;
	}

	private static boolean isExternalStorageMounted() {
		String state = Environment.getExternalStorageState();

		return Environment.MEDIA_MOUNTED.equals(state);
	}

	/**
	 * If the menu item does not exist yet, the request is remembered for onCreateOptionsMenu;
	 * otherwise the item's action view becomes the progress layout.
	 */
	private void showRefreshAction() {
		progressActionPending = refreshMenuItem == null;

		if (refreshMenuItem != null) {
			MenuItemCompat.setActionView(refreshMenuItem, R.layout.refresh_progress);
		}
	}

	/**
	 * Clears both the spinner and the pending flag, so a later menu rebuild does not bring the
	 * spinner back.
	 */
	private void hideRefreshAction() {
		if (refreshMenuItem != null) {
			MenuItemCompat.setActionView(refreshMenuItem, (View) null);
		}

		progressActionPending = false;
	}

	private void startBlinking() {
		if (blinkHelper != null) {
			blinkHelper.start();
		}
	}

	/**
	 * Brings the controls in line with the service, but only when the service plays this screen's
	 * list. An active service gives the time from its position, or 0:00 for -1, and starts polling
	 * one second later when playing; an inactive one shows 0:00.
	 */
	private void syncPlaybackState() {
		if (audioService != null) {
			if (isPlayingPlaylist()) {
				if (audioService.isActive()) {
					// The title is only fetched when the view field is empty; playTrack and onStop
					// clear it to force a refresh.
					if (trackTitleView == null) {
						setTrackTitle(audioService.getNowPlayingText());
					}

					int pos = audioService.getPosition();
					String timeText;

					if (pos != -1) {
						timeText = TimeFormatter.formatTime(pos);
					} else {
						timeText = "0:00";
					}

					setTimeText(timeText);

					if (audioService.isPlaying()) {
						if (timeCurrentView != null) {
							timeCurrentView.postDelayed(progressRunnable, 1000);
						}
					}
				} else {
					setTimeText("0:00");
				}

				updatePlayPauseButtons(audioService.isPlaying());
			} // playing our playlist
		}
	}

	/**
	 * Sends SAVE to the playlist manager for the playlist file; the list itself is passed through
	 * the manager's static current playlist set just before.
	 */
	private void savePlaylist() {
		Intent saveIntent = new Intent(
				"com.mivorio.dev128364.app129234.Radio263005.PlaylistManager.action.SAVE",
				null, this, Radio263005_PlaylistManager.class);

		saveIntent.putExtra(
				"com.mivorio.dev128364.app129234.PlaylistManager.extra.FILENAME",
				"Radio263005_playlist.json");

		Radio263005_PlaylistManager.setCurrentPlaylist(playlist);

		startService(saveIntent);
	}

	/**
	 * Applies the shuffle mode to this screen's list and to the service's list, which may be the
	 * same object, then stores its name in the shared preferences and shows the message if one is
	 * given.
	 */
	private void setPlaylistMode(Playlist.ShuffleMode mode, String message) {
		if (playlist != null) {
			playlist.shuffleMode = mode;
		}

		Playlist svcPlaylist = null;

		if (audioService != null) {
			svcPlaylist = audioService.getPlaylist();
		}

		if (svcPlaylist != null) {
			svcPlaylist.shuffleMode = mode;
		}

		SharedPreferences sp = getPrefs();

		if (sp != null) {
			SharedPreferences.Editor e = sp.edit();

			if (e != null) {
				e.putString("PLAYLIST_MODE", mode.name());
				e.commit();
			}
		}

		if (message != null && message.length() > 0) {
			showToast(message);
		}
	}

	/**
	 * Same pattern as setPlaylistMode for repeat: service, local list, stored REPEAT_MODE,
	 * optional toast.
	 */
	private void setRepeatMode(Playlist.RepeatMode mode, String message) {
		if (audioService != null) {
			audioService.setRepeatMode(mode);
		}

		if (playlist != null) {
			playlist.repeatMode = mode;
		}

		SharedPreferences sp = getPrefs();

		if (sp != null) {
			SharedPreferences.Editor e = sp.edit();

			if (e != null) {
				e.putString("REPEAT_MODE", mode.name());
				e.commit();
			}
		}

		if (message != null && message.length() > 0) {
			showToast(message);
		}
	}

	/**
	 * Plays the tapped row; negative positions, such as RecyclerView's no-position value -1, are
	 * ignored.
	 */
	@Override
	public void onTrackClick(final int pos) {
		if (pos < 0) {
			return;
		}

		playTrack(pos);

		getEventName();
		getActivityTitleForAnalytics();
		Analytics.trackEvent("Radio", "Play", "Radio263005");
	}

	/**
	 * Builds the per-track menu. Each item's group id names the action and its item id carries the
	 * track index, and onContextItemSelected decodes both. The track info entry appears only for a
	 * real item, while the sound and share entries depend on the feature flags.
	 */
	@Override
	public void onCreateTrackContextMenu(ContextMenu menu, int contextMenuIndex) {
		if (playlist != null && playlist.isValidIndex(contextMenuIndex)) {
			AudioItem item = playlist.getItem(contextMenuIndex);
			if (item != null) {
				menu.setHeaderTitle(item.title);

				menu.add(6, contextMenuIndex, 0, R.string.audio_context_menu_track_info);
			} else {
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			}

			// The ringtone entry also needs telephony, matching the check in setRingtone.
			if (ringtoneAllowed && hasPhone()) {
				menu.add(1, contextMenuIndex, 0, R.string.audio_context_menu_ringtone);
			}

			if (notificationSoundAllowed) {
				menu.add(2, contextMenuIndex, 0, R.string.audio_context_menu_notification_sound);
			}

			if (alarmSoundAllowed) {
				menu.add(3, contextMenuIndex, 0, R.string.audio_context_menu_alarm_sound);
			}

			if (shareAllowed) {
				menu.add(4, contextMenuIndex, 0, R.string.audio_context_menu_share);
			}
		}
	}

	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Radio263005_activity_title);
	}

	@Override
	protected String getActivityTypeForAnalytics() {
		return "Radio";
	}

	@Override
	protected boolean getHandleCustomWindowColor() {
		return false;
	}

	@Override
	public String[] getParentClassNamesArray() {
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	protected boolean isDetailActivity() {
		return false;
	}

	/**
	 * Reachability of the parent screen is decided by the shared flags for the material key.
	 */
	@Override
	protected boolean isParentReachable() {
		return activityFlags.isReachable(this, "material");
	}

	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}

	/**
	 * Request code 50 is the return from the system write-settings screen. If writing is now
	 * allowed and a request is pending, it continues with the storage permission step; if not, the
	 * pending request is dropped. The result is always passed on to the base class.
	 */
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (requestCode == 50) {
			if (canWriteSystemSettings()) {
				if (requestPermissionType != -1
						&& requestPermissionTarget != -1) {
					requestRingtonePermission(requestPermissionType,
							requestPermissionTarget);
				}
			} else {
				requestPermissionType = -1;
				requestPermissionTarget = -1;
			}
		}

		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	/**
	 * Handles the control bar and the shuffle and repeat indicators. Play, pause and stop go to
	 * the service as intents; previous and next go to the service only when it plays this list,
	 * and otherwise move this list's current index and redraw the rows.
	 */
	@Override
	public void onClick(View v) {
		if (v != null) {
			int id = v.getId();

			if (id == R.id.play) {
				if (audioService != null) {
					audioService.setPlaylist(playlist);
					audioService.playerType = 3;
					Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
					// Play resumes at the list's current index, or at 0 when there is no list.
					intent.putExtra("com.mivorio.dev128364.app129234.extra.TRACK_INDEX",
							playlist != null ? playlist.getCurrentIndex() : 0);
					intent.putExtra("com.mivorio.dev128364.app129234.extra.PLAYER_TYPE", 3);
					startService(intent);
					getEventName();
					getActivityTitleForAnalytics();
					Analytics.trackEvent("Radio", "Play", "Radio263005");
				} // play
				return;
			} else if (id == R.id.pause) {
				if (audioService != null) {
					startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
				} // pause
				return;
			} else if (id == R.id.stop) {
				if (audioService != null) {
					startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
				} // stop
				return;
			} else if (id == R.id.prev) {
				// When the service is on another list, the local current index moves instead, so
				// the change shows in the rows without starting playback.
				if (isPlayingPlaylist()) {
					startService(new Intent(audioService.getPreviousAction(), null, this, audioService.getClass()));
				} else if (playlist != null) {
					playlist.moveToPrevious();
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				} else {
					Toast.makeText(Radio263005.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
				return;
			} else if (id == R.id.next) {
				if (isPlayingPlaylist()) {
					startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
				} else if (playlist != null) {
					playlist.moveToNext(Playlist.AdvanceReason.MANUAL);
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				} else {
					Toast.makeText(Radio263005.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
				return;
			} else if (id == R.id.indicator_shuffle) {
				// Toggle shuffle order

				if ((playlist != null ? playlist.shuffleMode : getPlaylistMode()) == Playlist.ShuffleMode.SEQUENTIAL) {
					// Shuffle toggles between the two modes; any mode other than SEQUENTIAL turns
					// shuffle off.
					setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
				} else {
					setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
				}
				return;
			}

			if (id == R.id.indicator_repeat) {
				// Repeat cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF, with a toast at
				// each step.
				switch (playlist != null ? playlist.repeatMode : getRepeatMode()) {
				case OFF:
					setRepeatMode(Playlist.RepeatMode.ONE_TRACK,
							getString(R.string.repeating_current_song));
					break;
				case ONE_TRACK:
					setRepeatMode(Playlist.RepeatMode.ALL_TRACKS,
							getString(R.string.repeating_all_songs));
					break;
				case ALL_TRACKS:
					setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
					break;
				default:
					break;
				}
			}
		}
	}

	/**
	 * Dispatches a context menu choice by group id, using the item id as the track index. Groups:
	 * 6 track info, 1 to 3 sounds, 4 share, 11 download then play, 12 download, 13 cancel a
	 * download, 14 and 15 play, 16 pause, 17 stop, 18 reset the saved position, 19 delete the
	 * cached file.
	 */
	@Override
	public boolean onContextItemSelected(MenuItem item) {
		int contextMenuIndex = item.getItemId();

		// An item id of -1 is not a track entry and goes to the base class unchanged.
		if (contextMenuIndex == -1) {
			return super.onContextItemSelected(item);
		}

		int groupID = item.getGroupId();

		AudioItem audioItem;

		Intent intent;
		boolean refreshDisplay;

		switch (groupID) {

		case 6:
			if (playlist != null) {
				audioItem = playlist.getItem(contextMenuIndex);

				if (audioItem != null) {
					// Only records the item and requests the progress dialog; onPrepareDialog for
					// dialog 3 starts the fetch.
					gettingTrackInfo = audioItem;

					showDialog(3);
				}
			}
			break;

		// Each sound request first needs write-settings access; without it the request is routed
		// through the system settings screen before the storage permission step.
		case 1:
			if (ringtoneAllowed) {
				if (canWriteSystemSettings()) {
					requestRingtonePermission(1, contextMenuIndex);
				} else {
					requestWriteSettingsPermission(1, contextMenuIndex);
				}
			}
			break;

		case 2:
			if (notificationSoundAllowed) {
				if (canWriteSystemSettings()) {
					requestRingtonePermission(2, contextMenuIndex);
				} else {
					requestWriteSettingsPermission(2, contextMenuIndex);
				}
			}
			break;

		case 3:
			if (alarmSoundAllowed) {
				if (canWriteSystemSettings()) {
					requestRingtonePermission(3, contextMenuIndex);
				} else {
					requestWriteSettingsPermission(3, contextMenuIndex);
				}
			}
			break;

		case 4:
			if (!shareAllowed) {
				break;
			}

			intent = null;

			if (playlist != null) {
				audioItem = playlist.getItem(contextMenuIndex);

				if (audioItem != null) {
					String text = getListeningText(audioItem);

					// Falls back to a line naming the app when the track text comes out empty.
					if (text.length() == 0) {
						text = getString(R.string.listening_to,
								AppInfo.getAppName(this, defaultColor));
					}

					intent = new Intent(Intent.ACTION_SEND);
					intent.setType("text/plain");
					intent.putExtra(Intent.EXTRA_TEXT, text);
				} else {
					Toast.makeText(this, R.string.error_could_not_get_selected_item,
							Toast.LENGTH_LONG).show();
				}
			} else {
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG)
						.show();
			}

			if (intent != null) {
				startActivity(intent);
			}
			break;

		// Queues a download whose completion fires a pending play intent for this track, carrying
		// the playlist id, the manager's action prefix, the title and a pending intent that
		// reloads the saved playlist file.
		case 11: {
			// Download the track to the cache, then play it
			if (playlist == null) {
				break;
			}

			audioItem = playlist.getItem(contextMenuIndex);

			// Non-downloadable items and live streams are skipped without any message.
			if (audioItem == null || !audioItem.isDownloadable()
					|| audioItem.type.isLiveStream()) {
				break;
			}

			// Fresh request codes keep each PendingIntent separate; PendingIntent treats intents
			// that differ only in extras as equal, so a shared code would reuse an earlier
			// intent's extras.
			int trackIdNum = IdGenerator.nextId();

			Playlist serviceList = playlist;

			String title = audioItem.title;

			Intent startIntent = new Intent(
					"com.mivorio.dev128364.app129234.audio.action.PLAY",
					null, Radio263005.this, AudioService.class);

			startIntent.putExtra(
					"com.mivorio.dev128364.app129234.extra.TRACK_INDEX",
					contextMenuIndex);

			startIntent.putExtra(
					"com.mivorio.dev128364.app129234.extra.PLAYER_TYPE",
					3);

			if (serviceList != null) {
				startIntent.putExtra(
						"com.mivorio.dev128364.app129234.extra.PLAYLIST_ID",
						serviceList.id);
			}

			startIntent.putExtra(
					"com.mivorio.dev128364.app129234.extra.PLAYLIST_MANAGER_PREFIX",
					Radio263005_PlaylistManager.getActionPrefix());

			if (title != null && !title.isEmpty()) {
				startIntent.putExtra(
						"com.mivorio.dev128364.app129234.extra.TITLE",
						title);
			}

			Intent loadPlaylistIntent = Radio263005_PlaylistManager
					.createLoadIntent(Radio263005.this,
							"Radio263005_playlist.json");

			startIntent.putExtra(
					"com.mivorio.dev128364.app129234.extra.PLAYLIST_LOAD_INTENT",
					PendingIntent.getService(Radio263005.this,
							IdGenerator.nextId(),
							loadPlaylistIntent, 0));

			PendingIntent playIntent = PendingIntent.getService(
					Radio263005.this, trackIdNum, startIntent, 0);

			// A null pending intent means the play action cannot be built, so no download is
			// queued.
			if (playIntent == null) {
				Toast.makeText(Radio263005.this, R.string.error_unable_to_start_audio_service,
						Toast.LENGTH_LONG).show();
				break;
			}

			// A bound cache service takes the request directly; otherwise the same request goes as
			// a DOWNLOAD intent with the play intent as an extra.
			if (audioCacheService != null) {
				audioCacheService.queueDownload(audioItem.url, false, true, playIntent);
			} else {
				Intent cacheIntent = new Intent(
						"com.mivorio.dev128364.app129234.AudioCache.action.DOWNLOAD",
						null, getApplicationContext(), AudioCacheService.class);

				cacheIntent.putExtra("com.mivorio.dev128364.app129234.extra.FROM_URI", audioItem.url);

				cacheIntent.putExtra("com.mivorio.dev128364.app129234.extra.AUTOPLAY", true);

				cacheIntent.putExtra(
						"com.mivorio.dev128364.app129234.extra.AUTOPLAY_INTENT",
						playIntent);

				startService(cacheIntent);
			}

			getEventName();
			getActivityTitleForAnalytics();
			Analytics.trackEvent("Radio", "Play", "Radio263005");
		}
			break;

		case 12:
			// download file
			if (playlist == null) {
				break;
			}

			audioItem = playlist.getItem(contextMenuIndex);

			if (audioItem == null || !audioItem.isDownloadable()
					|| audioItem.type.isLiveStream()) {
				break;
			}

			// Plain download with no play afterwards, either directly or through a DOWNLOAD intent
			// with auto-play off.
			if (audioCacheService != null) {
				audioCacheService.startDownload(audioItem.url, false);
			} else {
				Intent cacheIntent = new Intent(
						"com.mivorio.dev128364.app129234.AudioCache.action.DOWNLOAD",
						null, getApplicationContext(),
						AudioCacheService.class);
				cacheIntent.putExtra(
						"com.mivorio.dev128364.app129234.extra.FROM_URI",
						audioItem.url);
				cacheIntent.putExtra(
						"com.mivorio.dev128364.app129234.extra.AUTOPLAY",
						false);
				startService(cacheIntent);
			}
			break;

		// Cancelling needs the bound cache service; without it the choice does nothing.
		case 13:
			if (playlist != null && audioCacheService != null) {
				audioItem = playlist.getItem(contextMenuIndex);

				if (audioItem != null) {
					audioCacheService.cancelDownload(audioItem.url);
				}
			}
			break;

		case 14:
		case 15:
			playTrack(contextMenuIndex);

			getEventName();
			getActivityTitleForAnalytics();
			Analytics.trackEvent("Radio", "Play", "Radio263005");
			break;

		case 16:
			// Pause and stop act only when the row is the current track of the list the service is
			// playing.
			if (audioService != null && playlist != null
					&& playlist.isSameAs(audioService.getPlaylist())
					&& playlist.isCurrentIndex(contextMenuIndex)) {
				audioService.playerType = 3;
				audioService.setAutoPlay(false);
				intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
				startService(intent);
			}
			break;

		case 17:
			if (audioService != null && playlist != null
					&& playlist.isSameAs(audioService.getPlaylist())
					&& playlist.isCurrentIndex(contextMenuIndex)) {
				audioService.playerType = 3;
				audioService.setAutoPlay(false);
				intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
				startService(intent);
			}
			break;

		case 18:
			// Reset the saved playback position of the track
			if (audioService != null && playlist != null) {
				// Rows are redrawn only when a saved position was actually reset.
				refreshDisplay = false;

				// For the track now playing the service also seeks to 0, so playback restarts as
				// well as the stored position.
				if (playlist.isSameAs(audioService.getPlaylist())
						&& playlist.isCurrentIndex(contextMenuIndex)) {
					audioService.playerType = 3;
					audioService.setAutoPlay(false);
					audioService.seekTo(0);

					if (audioCacheService != null) {
						audioCacheService.setProgress(
								playlist.getUrl(contextMenuIndex), 0);
					}

					refreshDisplay = true;
				} else if (audioCacheService != null) {
					audioCacheService.setProgress(
							playlist.getUrl(contextMenuIndex), 0);
					refreshDisplay = true;
				}

				if (refreshDisplay) {
					RecyclerView.Adapter adapter = recyclerView.getAdapter();

					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				}
			}
			break;

		case 19:
			if (playlist == null) {
				break;
			}

			audioItem = playlist.getItem(contextMenuIndex);

			if (audioItem == null) {
				break;
			}

			// Without a bound cache service the deletion is sent as a DELETE intent.
			if (audioCacheService == null) {
				intent = new Intent(
						"com.mivorio.dev128364.app129234.AudioCache.action.DELETE",
						null, getApplicationContext(),
						AudioCacheService.class);

				intent.putExtra(
						"com.mivorio.dev128364.app129234.extra.FROM_URI",
						audioItem.url);

				startService(intent);
			} else {
				audioCacheService.deleteCachedFile(audioItem.url);
			}
			break;

		default:
			return super.onContextItemSelected(item);

		} // groupID

		return true;
	}

	/**
	 * Sets up the controls and list, restores saved dialog and menu state, then picks a playlist
	 * source. If the manager is already loading or expanding, no new request is made. An
	 * expandable list is requested from the manager; otherwise it is built from the resource
	 * arrays and shown at once. The toolbar colour is applied last.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		localBroadcastManager = LocalBroadcastManager.getInstance(this);

		setToolbarTitle(R.string.Radio263005_activity_title);

		// Find controls

		ViewStub stub = (ViewStub) findViewById(R.id.music_controls);

		if (stub != null) {
			stub.setLayoutResource(R.layout.radio_controls);
			// -1 is View.NO_ID, so the inflated layout keeps the ids from its own XML and the
			// buttons are found below by their ids.
			stub.setInflatedId(-1);
			View v = stub.inflate();

			if (v == null) {
				stub.setVisibility(View.GONE);
			}
		}

		if (playButton == null) {
			playButton = (ImageButton) findViewById(R.id.play);
		}

		if (playButton != null) {
			playButton.setOnClickListener(this);
		}

		if (pauseButton == null) {
			pauseButton = (ImageButton) findViewById(R.id.pause);
		}

		if (pauseButton != null) {
			pauseButton.setOnClickListener(this);
		}

		if (stopButton == null) {
			stopButton = (ImageButton) findViewById(R.id.stop);
		}

		if (stopButton != null) {
			stopButton.setOnClickListener(this);
		}

		// The list view is used without a null check here and in later methods, so the layout must
		// contain it.
		recyclerView = (RecyclerView) findViewById(R.id.recycler);
		recyclerView.setHasFixedSize(true);

		layoutManager = new LinearLayoutManager(this);

		recyclerView.setLayoutManager(layoutManager);

		if (defaultColor == -1) {
			defaultColor = AppInfo.getKey(this);
		}

		// savedInstanceState will not be null if the screen rotates

		boolean gettingInfo;

		// A non-null bundle is saved state from a rotation or process restore; its keys mirror
		// onSaveInstanceState.
		if (savedInstanceState != null) {
			gettingInfo = savedInstanceState.getBoolean("ShowingTrackInfo");

			showingTrackInfo = gettingInfo;
			lastBadTrackInfoHtml = savedInstanceState.getString("LastBad7Html");
			gettingTrackInfo = (AudioItem) savedInstanceState
					.getParcelable("GettingTrackInfo");

			// An item that was still being fetched counts as getting info, which forces a fresh
			// playlist load below.
			if (gettingTrackInfo != null) {
				gettingInfo = true;
			}

			trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
			trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
			trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
			trackInfoYear = savedInstanceState.getString("TrackInfoYear");
			trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
			trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

			statusText = savedInstanceState.getString("StatusText");

			if (statusText != null) {
				setTrackTitle(statusText);
			}

			progressActionPending = savedInstanceState
					.getBoolean("StartProgressWhenActionReady");
			refreshActionNeeded = savedInstanceState
					.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState
					.getBoolean("PlaylistIsExpandable");
		} else {
			gettingInfo = false;
		}

		Intent intent = getIntent();

		// The auto-play extra is read only on first creation, so a rotation does not start the
		// track again.
		if (intent != null && savedInstanceState == null) {
			autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);

			intent.getBooleanExtra("fromNotification", false);
		}

		autoPlayPending = false;

		// If still loading or expanding last playlist, don't load
		// again.

		if (!Radio263005_PlaylistManager.isLoadingOrExpanding(Radio263005.this)) {
			playlistExpandable = Playlist.isExpandable(Radio263005.this,
					R.array.Radio263005_track_types,
					R.array.Radio263005_track_files);

			// The refresh item is kept only for expandable lists.
			if (playlistExpandable) {
				refreshActionNeeded = true;

				// Reload at once while track info is shown, otherwise accept
				// a saved playlist up to a day old.

				loadPlaylistWithMaxAge(!showingTrackInfo && !gettingInfo ? 86400000L : 0L);
			} else {
				// A non-expandable list needs no manager: it is built from the resource arrays and
				// shown at once.
				Playlist.Expander expander = new Playlist.Expander(this);

				expander.path = "Radio263005/radio_playlist_9";
				Playlist.Expander loaded = expander.fromResources(Radio263005.this,
						R.array.Radio263005_track_files,
						R.array.Radio263005_track_titles,
						R.array.Radio263005_track_descriptions,
						R.array.Radio263005_track_types);

				loaded.expandMode = Playlist.ExpandMode.AUTOMATIC;
				loaded.shuffleMode = getPlaylistMode();
				loaded.repeatMode = Playlist.RepeatMode.OFF;
				loaded.ownerClassName = getClass().getName();

				playlist = loaded.build();

				refreshPlaylistAdapter();
			}
		} // not expanding
		else {
			// While the manager is busy, the expandable flags are computed only on a fresh start;
			// after rotation they were restored from the bundle.
			if (savedInstanceState == null) {
				refreshActionNeeded = playlistExpandable = Playlist.isExpandable(
						Radio263005.this,
						R.array.Radio263005_track_types,
						R.array.Radio263005_track_files);
			}

			// An expansion in progress keeps the refresh spinner visible after rotation.
			if (Radio263005_PlaylistManager.isExpanding(Radio263005.this)) {
				showRefreshAction();
			}
		}

		// Allow on-screen volume adjustment based on media volume

		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		AdLoader.loadAd(Radio263005.this,
				(LinearLayout) findViewById(R.id.contentAdLayout), ViewUtils.ScrollDirection.NONE, false);

		// Keep track of the current screen orientation

		Display display = ((WindowManager) getSystemService(WINDOW_SERVICE))
				.getDefaultDisplay();

		if (display != null) {
			lastRotation = display.getRotation();
		}

		// Apply current theme color

		applyToolbarColor(-1);
	} // onCreate

	/**
	 * Builds dialog 2, the track info view, and dialog 3, the progress dialog; other ids go to the
	 * base class.
	 */
	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog;

		switch (id) {
		case 2: // Track info
			LayoutInflater factory = LayoutInflater.from(this);

			// The inflated view is kept so onPrepareDialog can fill it and onSaveInstanceState can
			// read its scroll position.
			trackInfoView = factory.inflate(R.layout.audio_track_info, null);

			dialog = new AlertDialog.Builder(this)
					.setTitle(R.string.audio_context_menu_track_info)
					.setView(trackInfoView)
					.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dlg, int which) {
							showingTrackInfo = false;
						}
					}).setOnCancelListener(new DialogInterface.OnCancelListener() {
						@Override
						public void onCancel(DialogInterface dialog) {
							showingTrackInfo = false;
						}
					}).create();
			break;

		// Cancelling the progress dialog cancels a running fetch and removes the dialog; when no
		// task is set, cancel leaves the fields as they are.
		case 3: { // Getting track info
			ProgressDialog pd = new ProgressDialog(this);
			dialog = pd;
			pd.setMessage(getString(R.string.getting_track_info));
			pd.setIndeterminate(true);
			pd.setOnCancelListener(new DialogInterface.OnCancelListener() {
				@Override
				public void onCancel(DialogInterface arg0) {
					if (trackInfoTask != null) {
						trackInfoTask.cancel(true);
						trackInfoTask = null;
						gettingTrackInfo = null;

						removeDialog(3);
					}
				} // onCancel
			});
			break;
		}

		default:
			dialog = super.onCreateDialog(id);
			break;
		} // id

		return dialog;
	} // onCreateDialog

	/**
	 * The share item is forced into the toolbar with its icon. The refresh item is kept only when
	 * refreshActionNeeded is set; its reference is stored so the spinner can attach, and a spinner
	 * requested earlier is applied now.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();

		inflater.inflate(R.menu.radio_list_options_menu, menu);

		if (shareMenuShown) {
			MenuItem item = menu.findItem(R.id.share);

			if (item != null) {
				item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

				if (item != null) {
					item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					item.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		} else {
			menu.removeItem(R.id.share);
		}

		if (refreshActionNeeded) {
			refreshMenuItem = menu.findItem(R.id.refresh);

			if (progressActionPending) {
				showRefreshAction();
			}
		} else {
			refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}

		return super.onCreateOptionsMenu(inflater, menu, true);
	}

	@Override
	public void onDelayedAdLoad() {
		super.onDelayedAdLoad();
		AdLoader.loadAd(this,
				(LinearLayout) findViewById(R.id.contentAdLayout), ViewUtils.ScrollDirection.NONE, false);
	}

	/**
	 * Cancels a running fetch so it does not deliver to a destroyed activity, and drops the
	 * service reference.
	 */
	@Override
	public void onDestroy() {
		if (trackInfoTask != null) {
			trackInfoTask.cancel(true);
			trackInfoTask = null;
		}

		gettingTrackInfo = null;

		audioService = null;

		super.onDestroy();
	} // onDestroy

	/**
	 * Handles the toolbar menu; items left unconsumed also go to the base class.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean consumed;

		switch (item.getItemId()) {

		case R.id.goto_current_track:
			Toast.makeText(this, R.string.no_current_track,
					Toast.LENGTH_LONG).show();

			consumed = true;
			break;

		// Saving the scroll position first lets the rebuilt list reopen at the same row.
		case R.id.refresh: {
			// Save the list position, then reload the playlist.

			saveListState();
			requestPlaylistExpand();

			getEventName();
			getActivityTitleForAnalytics();
			Analytics.trackEvent("Radio", "Refresh", "Radio263005");

			Analytics.trackEvent("Radio", "Refresh", null);
			consumed = true;
			break;
		}

		case R.id.repeat_mode_all:
			if (playlist != null) {
				setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
				consumed = true;
				break;
			}
			consumed = false;
			break;

		case R.id.repeat_mode_off:
			if (playlist != null) {
				setRepeatMode(Playlist.RepeatMode.OFF, null);
				consumed = true;
				break;
			}
			consumed = false;
			break;

		case R.id.repeat_mode_single:
			if (playlist != null) {
				setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
				consumed = true;
				break;
			}
			consumed = false;
			break;

		// Builds the share text. With an active service it uses the now-playing text, skipping the
		// no-track placeholder, plus the URL of a remote current item; otherwise it describes this
		// list's current track. An empty result falls back to a line naming the app.
		case R.id.share: {
			// Construct a message describing what we are listening to

			String statusMessage = "";

			if (audioService != null && audioService.isActive()) {
				// Describe the station

				String text = audioService.getNowPlayingText();

				if (text != null && text.length() > 0
						&& !text.equals(getString(R.string.no_track))) {
					statusMessage = getString(R.string.listening_to, text);
				}

				// Describe the song

				AudioItem currentItem = audioService.getCurrentItem();

				if (currentItem != null && currentItem.isRemote()) {
					if (statusMessage.length() > 0) {
						statusMessage += " ";
					}

					statusMessage += currentItem.url;
				}
			} else {
				if (playlist != null && playlist.getCurrentIndex() != -1) {
					statusMessage = getListeningText(playlist.getCurrentItem());
				}
			}

			if (statusMessage.length() == 0) {
				statusMessage = getString(R.string.listening_to,
						AppInfo.getAppName(this, defaultColor));
			}

			Intent shareIntent = new Intent(Intent.ACTION_SEND);
			shareIntent.setType("text/plain");
			shareIntent.putExtra(Intent.EXTRA_TEXT, statusMessage);

			startActivity(shareIntent);

			consumed = true;
		} // case share
			break;

		// The shuffle items apply the mode but report not consumed, so the base class also
		// receives them.
		case R.id.shuffle_mode_off:
			setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, null);
			consumed = false;
			break;

		case R.id.shuffle_mode_on:
			setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, null);
			consumed = false;
			break;

		case R.id.stop:
			if (audioService != null) {
				startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
			}

			consumed = true;
			break;

		default:
			consumed = false;
			break;
		}

		return consumed || super.onOptionsItemSelected(item);
	}

	/**
	 * Saves the list position on every pause so a later restore scrolls to it.
	 */
	@Override
	public void onPause() {
		super.onPause();

		saveListState();

		retainingInstance = false;
	}

	/**
	 * Fills the dialogs just before they show. For dialog 2 each section is shown only when its
	 * text is non-empty. For dialog 3 a fetch is started by item kind: a live stream gets a stream
	 * status query unless its location is known to have no usable page, an asset is read from the
	 * app's assets, and anything else is fetched remotely.
	 */
	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);

		switch (id) {
		case 2:
			// Does nothing unless the info dialog is meant to be showing and its view exists.
			if (!showingTrackInfo || trackInfoView == null) {
				return;
			}

			TextView titleTextView = (TextView) trackInfoView
					.findViewById(R.id.title_text);

			if (titleTextView != null) {
				String text;

				if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
					text = trackInfoTitle;
				} else {
					text = getString(R.string.track_has_no_title);
				}

				titleTextView.setText(text);
			}

			View vHeader = trackInfoView.findViewById(R.id.artist_heading);
			View vDividerLine = trackInfoView.findViewById(R.id.artist_line);
			TextView tv = (TextView) trackInfoView.findViewById(R.id.artist_text);

			if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
				if (vHeader != null) {
					vHeader.setVisibility(View.VISIBLE);
				}

				if (vDividerLine != null) {
					vDividerLine.setVisibility(View.VISIBLE);
				}

				if (tv != null) {
					tv.setText(trackInfoArtist);
					tv.setVisibility(View.VISIBLE);
				}
			} else {
				if (vHeader != null) {
					vHeader.setVisibility(View.GONE);
				}

				if (vDividerLine != null) {
					vDividerLine.setVisibility(View.GONE);
				}

				if (tv != null) {
					tv.setVisibility(View.GONE);
				}
			}

			vHeader = trackInfoView.findViewById(R.id.album_heading);
			vDividerLine = trackInfoView.findViewById(R.id.album_line);
			tv = (TextView) trackInfoView.findViewById(R.id.album_text);

			if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
				if (vHeader != null) {
					vHeader.setVisibility(View.VISIBLE);
				}

				if (vDividerLine != null) {
					vDividerLine.setVisibility(View.VISIBLE);
				}

				if (tv != null) {
					tv.setText(trackInfoAlbum);
					tv.setVisibility(View.VISIBLE);
				}
			} else {
				if (vHeader != null) {
					vHeader.setVisibility(View.GONE);
				}

				if (vDividerLine != null) {
					vDividerLine.setVisibility(View.GONE);
				}

				if (tv != null) {
					tv.setVisibility(View.GONE);
				}
			}

			vHeader = trackInfoView.findViewById(R.id.year_heading);
			vDividerLine = trackInfoView.findViewById(R.id.year_line);
			tv = (TextView) trackInfoView.findViewById(R.id.year_text);

			if (trackInfoYear != null && trackInfoYear.length() > 0) {
				if (vHeader != null) {
					vHeader.setVisibility(View.VISIBLE);
				}

				if (vDividerLine != null) {
					vDividerLine.setVisibility(View.VISIBLE);
				}

				if (tv != null) {
					tv.setText(trackInfoYear);
					tv.setVisibility(View.VISIBLE);
				}
			} else {
				if (vHeader != null) {
					vHeader.setVisibility(View.GONE);
				}

				if (vDividerLine != null) {
					vDividerLine.setVisibility(View.GONE);
				}

				if (tv != null) {
					tv.setVisibility(View.GONE);
				}
			}

			vHeader = trackInfoView.findViewById(R.id.shoutcast_heading);
			vDividerLine = trackInfoView.findViewById(R.id.shoutcast_line);
			tv = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);

			if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
				if (vHeader != null) {
					vHeader.setVisibility(View.VISIBLE);
				}

				if (vDividerLine != null) {
					vDividerLine.setVisibility(View.VISIBLE);
				}

				if (tv != null) {
					tv.setText(trackInfoShoutcast);
					tv.setVisibility(View.VISIBLE);
				}
			} else {
				if (vHeader != null) {
					vHeader.setVisibility(View.GONE);
				}

				if (vDividerLine != null) {
					vDividerLine.setVisibility(View.GONE);
				}

				if (tv != null) {
					tv.setVisibility(View.GONE);
				}
			}

			vHeader = trackInfoView.findViewById(R.id.description_heading);
			vDividerLine = trackInfoView.findViewById(R.id.description_line);
			tv = (TextView) trackInfoView.findViewById(R.id.description_text);

			if (trackInfoDescription != null
					&& trackInfoDescription.length() > 0) {
				if (vHeader != null) {
					vHeader.setVisibility(View.VISIBLE);
				}

				if (vDividerLine != null) {
					vDividerLine.setVisibility(View.VISIBLE);
				}

				if (tv != null) {
					tv.setText(trackInfoDescription);
					tv.setVisibility(View.VISIBLE);

					// Wait until all view assignments are complete before
					// scrolling back to the recorded position

					final ScrollView scrollView = (ScrollView) trackInfoView
							.findViewById(R.id.scrollview);

					// Scrolling is posted so it runs after the new texts are laid out; scrolling
					// at once would use the old content height.
					if (scrollView != null) {
						scrollView.post(new Runnable() {
							public void run() {
								scrollView.scrollTo(0, trackInfoScrollY);
							}
						});
					}
				}
			} else {
				if (vHeader != null) {
					vHeader.setVisibility(View.GONE);
				}

				if (vDividerLine != null) {
					vDividerLine.setVisibility(View.GONE);
				}

				if (tv != null) {
					tv.setVisibility(View.GONE);
				}
			}
			break;

		case 3:
			// The item is read once into a final local because the callbacks below capture it.
			final AudioItem item = gettingTrackInfo;

			// With no item to query, the progress dialog is removed (with a toast) on the next
			// handler turn rather than while it is still being prepared.
			if (item == null) {
				if (handler != null) {
					handler.post(new TrackInfoErrorRunnable(this));
				}

				Analytics.trackEvent("Radio",
						"Show Track Info", "Error (AudioItem null)");
			} else {
				// The live stream branch returns early and sets gettingTrackInfo only when it
				// starts a query.
				if (item.type.isLiveStream()) {
					// Only query stations whose status page was not already
					// found to be unusable.
					if (isNewBadHtml(item.url)) {
						gettingTrackInfo = item;

						// A null or empty result marks this location as having no usable status
						// page. isNewBadHtml then skips the query on later requests for it.
						StreamMetadataTask.Receiver receiver = new Radio263005_TrackInfoStreamCallback(this, item);

						StreamMetadataTask metadataTask = new StreamMetadataTask(receiver);

						trackInfoTask = metadataTask;
						metadataTask.execute(new String[] { item.url });
					} else {
						// A known bad location skips the network and shows the dialog with empty
						// statistics straight away.
						showTrackInfo(item, ListenerStats.empty());
					}

					return;
				}

				gettingTrackInfo = item;

				TrackInfoTask.OnCompleteListener callback = new MetadataTrackInfoCallback(this, item);

				if (item.isAsset()) {
					// Local file

					AssetTrackInfoTask assetTask = new AssetTrackInfoTask(callback);
					trackInfoTask = assetTask;

					try {
						String asset = item.url;

						String folder = playlist != null ? playlist.folder : null;

						// A non-empty playlist folder becomes a prefix of the asset path; for
						// example folder radio and url a.mp3 open radio/a.mp3.
						if (folder != null && !"".equals(folder)) {
							asset = folder + "/" + asset;
						}

						assetTask.execute(new AssetFileDescriptor[] { getAssets().openFd(asset) });
					} catch (IOException e1) {
						e1.printStackTrace();

						// If the asset cannot be opened, the fetch state is cleared and a fallback
						// runnable is posted for the item instead.
						trackInfoTask = null;
						gettingTrackInfo = null;

						if (handler != null) {
							handler.post(new Radio263005_TrackInfoFallbackRunnable(this, item));
						}
					}
				} else {
					// Online file

					RemoteTrackInfoTask remoteTask = new RemoteTrackInfoTask(callback);

					trackInfoTask = remoteTask;
					remoteTask.execute(new String[] { item.url });
				} // online
			} // not null
			break;

		default:
			break;
		} // id
	} // onPrepareDialog

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		return super.onPrepareOptionsMenu(menu);
	}

	/**
	 * Request codes 1 to 3 are the sound modes from requestRingtonePermission. An empty result
	 * array means the request was cancelled, and anything other than a grant sets nothing. The
	 * pending request is cleared in every case, including other codes passed to the base class.
	 */
	@Override
	public void onRequestPermissionsResult(int requestCode,
			String[] permissions, int[] grantResults) {
		switch (requestCode) {
		case 1:
			// If request is cancelled, the result arrays are empty.

			if (grantResults.length > 0
					&& grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				setRingtone(requestPermissionTarget, RingtoneManager.TYPE_RINGTONE);
			}
			break;

		case 2:
			if (grantResults.length > 0
					&& grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				setRingtone(requestPermissionTarget, RingtoneManager.TYPE_NOTIFICATION);
			}
			break;

		case 3:
			if (grantResults.length > 0
					&& grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				setRingtone(requestPermissionTarget, RingtoneManager.TYPE_ALARM);
			}
			break;

		default:
			super.onRequestPermissionsResult(requestCode, permissions,
					grantResults);
			break;
		}

		requestPermissionType = -1;
		requestPermissionTarget = -1;
	}

	@Override
	protected void onRestart() {
		super.onRestart();

		// Reload the playlist if it was unloaded while stopped.

		if (playlistExpandable) {
			// After a restart the list follows the manager's last status: EXPANDED triggers a new
			// expansion, SAVED loads the file if it is at most a day old, and any other status
			// does nothing.
			AdLoader.resetAdTimer();
			PlaylistStatus status = Radio263005_PlaylistManager.readStatus(Radio263005.this);

			if (status == PlaylistStatus.EXPANDED) {
				requestPlaylistExpand();
				return;
			}

			if (status == PlaylistStatus.SAVED) {
				loadPlaylistWithMaxAge(86400000L);
			}
		}
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedState) {
		super.onRestoreInstanceState(savedState);
	}

	@Override
	public void onResume() {
		super.onResume();
	}

	/**
	 * Marks that the activity is being recreated for a configuration change; onPause clears the
	 * mark.
	 */
	@Override
	public Object onRetainCustomNonConfigurationInstance() {
		retainingInstance = true;

		return super.onRetainCustomNonConfigurationInstance();
	}

	/**
	 * Saves the dialog texts, the fetch item, the last bad location, the menu flags and the title
	 * text under the keys onCreate reads back.
	 */
	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);

		if (gettingTrackInfo != null) {
			outState.putParcelable("GettingTrackInfo", gettingTrackInfo);
		}

		outState.putString("LastBad7Html", lastBadTrackInfoHtml);
		outState.putBoolean("ShowingTrackInfo", showingTrackInfo);

		// The scroll position is taken from the live dialog only while it shows; otherwise the
		// value kept in the field is not written.
		if (showingTrackInfo && trackInfoView != null) {
			View sv = trackInfoView.findViewById(R.id.scrollview);

			if (sv != null) {
				trackInfoScrollY = sv.getScrollY();

				outState.putInt("TrackInfoScrollY", trackInfoScrollY);
			}
		}

		outState.putString("TrackInfoTitle", trackInfoTitle);
		outState.putString("TrackInfoAlbum", trackInfoAlbum);
		outState.putString("TrackInfoArtist", trackInfoArtist);
		outState.putString("TrackInfoYear", trackInfoYear);
		outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
		outState.putString("TrackInfoDescription", trackInfoDescription);
		outState.putBoolean("StartProgressWhenActionReady", progressActionPending);
		outState.putBoolean("NeedRefreshAction", refreshActionNeeded);
		outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
		outState.putString("StatusText", statusText);
	}

	/**
	 * Binds the playback service once, with a START intent, and registers the three receivers once
	 * each. The null checks pair with onStop, which unregisters each receiver and sets its field
	 * to null. The controls are then synced with whatever the service already holds.
	 */
	@Override
	public void onStart() {
		super.onStart();

		// Re-read on each start so a changed preference applies.
		playerMode = PodcastPreferences.getDefaultPlayMode(this);

		if (!serviceBound && !serviceStartRequested) {
			serviceStartRequested = true;

			Intent startIntent = new Intent(
					"com.mivorio.dev128364.app129234.audio.action.START", null, this,
					AudioService.class);

			startIntent.putExtra("com.mivorio.dev128364.app129234.extra.PLAYER_TYPE", 3);

			// BIND_AUTO_CREATE creates the service if needed; playerConnection completes the setup
			// when it connects.
			bindService(startIntent, playerConnection, Context.BIND_AUTO_CREATE);
		} // service not bound

		if (audioServiceReceiver == null) {
			IntentFilter filter = new IntentFilter(
					"com.mivorio.dev128364.app129234.broadcast.STATE_CHANGED");

			filter.addAction("com.mivorio.dev128364.app129234.broadcast.NOW_PLAYING_TEXT_CHANGED");
			filter.addAction("com.mivorio.dev128364.app129234.broadcast.POSITION_CHANGED");
			filter.addAction("com.mivorio.dev128364.app129234.broadcast.TRACK_CHANGED");
			filter.addAction("com.mivorio.dev128364.app129234.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);

			audioServiceReceiver = new AudioServiceReceiver();

			if (audioServiceReceiver != null) {
				localBroadcastManager.registerReceiver(audioServiceReceiver, filter);
			}
		}

		if (setRingtoneReceiver == null) {
			IntentFilter filter = new IntentFilter(
					"com.mivorio.dev128364.app129234.SetRingtoneService.RINGTONE_SET");

			filter.addAction("com.mivorio.dev128364.app129234.SetRingtoneService.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);

			setRingtoneReceiver = new SetRingtoneReceiver();

			if (setRingtoneReceiver != null) {
				localBroadcastManager.registerReceiver(setRingtoneReceiver, filter);
			}
		}

		if (playlistManagerReceiver == null) {
			IntentFilter filter = new IntentFilter(
					"com.mivorio.dev128364.app129234.Radio263005.PlaylistManager.broadcast.PLAYLIST_LOADED");

			filter.addAction("com.mivorio.dev128364.app129234.Radio263005.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction("com.mivorio.dev128364.app129234.Radio263005.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filter.addAction("com.mivorio.dev128364.app129234.Radio263005.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filter.addAction("com.mivorio.dev128364.app129234.Radio263005.PlaylistManager.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);

			playlistManagerReceiver = new PlaylistManagerReceiver();

			if (playlistManagerReceiver != null) {
				localBroadcastManager.registerReceiver(playlistManagerReceiver, filter);
			}
		}

		syncPlaybackState();
	} // onStart

	/**
	 * Saves an expandable list unless the manager is already saving or expanding it, cancels cache
	 * syncing, unbinds the service and resets both bind flags so onStart binds again, and
	 * unregisters all receivers. The cached views are cleared so they are looked up again, and the
	 * spinner is hidden.
	 */
	@Override
	public void onStop() {
		super.onStop();

		if (playlistExpandable
				&& !Radio263005_PlaylistManager.isSavingOrExpanding(Radio263005.this)) {
			savePlaylist();
		}

		if (cacheSyncTask != null) {
			cacheSyncTask.cancel(true);
			cacheSyncTask = null;
		}

		if (serviceBound) {
			unbindService(playerConnection);
			serviceBound = false;
			serviceStartRequested = false;
		}

		if (audioServiceReceiver != null) {
			localBroadcastManager.unregisterReceiver(audioServiceReceiver);
			audioServiceReceiver = null;
		}

		if (setRingtoneReceiver != null) {
			localBroadcastManager.unregisterReceiver(setRingtoneReceiver);
			setRingtoneReceiver = null;
		}

		if (playlistManagerReceiver != null) {
			localBroadcastManager.unregisterReceiver(playlistManagerReceiver);
			playlistManagerReceiver = null;
		}

		trackTitleView = null;
		seekBar = null;

		hideRefreshAction();
	}

	/**
	 * A real swatch colour becomes the background of the control bar; the text colour goes to
	 * applyToolbarColor, where -1 selects the theme colour.
	 */
	@Override
	protected void onToolbarSwatchReady(int swatchColor, int textColor) {
		if (swatchColor != -1) {
			themeColor = swatchColor;

			LinearLayout musicControls = (LinearLayout) findViewById(R.id.music_controls);

			if (musicControls != null) {
				musicControls.setBackgroundColor(themeColor);
			}
		}

		applyToolbarColor(textColor);
	}

	@Override
	protected void onUserLeaveHint() {
	}

	@Override
	protected void setContentView() {
		setContentView(R.layout.audio_main);
	}

	public class SetRingtoneReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();

			if (!"com.mivorio.dev128364.app129234.SetRingtoneService.RINGTONE_SET".equals(action)) {
				"com.mivorio.dev128364.app129234.SetRingtoneService.ERROR".equals(action);
			}
		} // onReceive
	} // SetRingtoneReceiver

	/**
	 * Handles the playlist manager's replies. LOADED and EXPANDED adopt the manager's current list
	 * with the screen's fixed repeat and shuffle modes, sync it with the service and refresh the
	 * list; LOADED also saves it. NOT_LOADED starts an expansion from resources, and an ERROR
	 * carrying the ERROR_EXPANDING status hides the spinner.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();

			if ("com.mivorio.dev128364.app129234.Radio263005.PlaylistManager.broadcast.PLAYLIST_LOADED"
					.equals(action)) {
				// Computed before the list is replaced: true when the service has no list or holds
				// the same playlist as the old one, in which case the service is handed the new
				// list below.
				boolean is = audioService != null
						&& (audioService.getPlaylist() == null
								|| audioService.getPlaylist().isSameAs(playlist));

				Playlist.RepeatMode repeatMode = getRepeatMode();
				Playlist.ShuffleMode shuffle = getPlaylistMode();
				Playlist newPlaylist = Radio263005_PlaylistManager.getCurrentPlaylist();

				if (newPlaylist != null) {
					playlist = newPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffle;

					syncServicePlaylist(playlist);

					refreshPlaylistAdapter();

					// Saving right after a load writes the list back to the file, including the
					// repeat and shuffle modes just applied.
					savePlaylist();

					if (is) {
						audioService.setPlaylist(playlist);
						audioService.playerType = 3;
					}

					isSeekBarEnabled();
					isTimeDisplayEnabled();
					syncPlaybackState();

					if (audioService != null
							&& isPlayingPlaylist()
							&& audioService.getPlayerState() == AudioService.PlayerState.Paused) {
						startBlinking();
					}

					isCacheEnabled();
				} // newList not null
				return;
			}

			if ("com.mivorio.dev128364.app129234.Radio263005.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED"
					.equals(action)) {
				requestPlaylistExpand();
				return;
			}

			// No save is sent here because the expand request asked the manager to save after
			// expanding.
			if ("com.mivorio.dev128364.app129234.Radio263005.PlaylistManager.broadcast.PLAYLIST_EXPANDED"
					.equals(action)) {
				boolean is = audioService != null
						&& (audioService.getPlaylist() == null
								|| audioService.getPlaylist().isSameAs(playlist));

				Playlist.RepeatMode repeatMode = getRepeatMode();
				Playlist.ShuffleMode shuffle = getPlaylistMode();
				Playlist newPlaylist = Radio263005_PlaylistManager.getCurrentPlaylist();

				if (newPlaylist != null) {
					playlist = newPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffle;

					syncServicePlaylist(playlist);

					refreshPlaylistAdapter();

					if (is) {
						audioService.setPlaylist(playlist);
						audioService.playerType = 3;
					}

					isCacheEnabled();
				} // newList not null

				hideRefreshAction();
				return;
			}

			// Only ERROR is handled among the remaining actions; PLAYLIST_SAVED needs no UI
			// change.
			if (!"com.mivorio.dev128364.app129234.Radio263005.PlaylistManager.broadcast.PLAYLIST_SAVED"
					.equals(action)
					&& "com.mivorio.dev128364.app129234.Radio263005.PlaylistManager.broadcast.ERROR"
							.equals(action)) {
				String s = intent.getStringExtra(
						"com.mivorio.dev128364.app129234.PlaylistManager.extra.STATUS");

				if (s != null) {
					// valueOf throws IllegalArgumentException for a status name the enum does not
					// have.
					PlaylistStatus status = PlaylistStatus.valueOf(s);

					switch (status) {
					case ERROR_EXPANDING:
						hideRefreshAction();
						break;
					default:
						break;
					}
				}
			}
		} // onReceive
	} // PlaylistManagerReceiver

	public class AudioCacheServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			isCacheEnabled();
		}
	}

	/**
	 * Updates the controls from playback broadcasts, but only while the service plays this
	 * screen's list; every broadcast about another list is ignored.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();

			if (!isPlayingPlaylist()) {
				return;
			}

			if ("com.mivorio.dev128364.app129234.broadcast.STATE_CHANGED".equals(action)) {
				String state = intent.getStringExtra("com.mivorio.dev128364.app129234.extra.STATE");
				intent.getIntExtra("com.mivorio.dev128364.app129234.extra.PLAYER_TYPE", 0);

				// The state extra must name a PlayerState constant; a missing extra makes valueOf
				// throw.
				switch (AudioService.PlayerState.valueOf(state)) {
				// Preparing shows pause at once and resets the time, so the controls react before
				// playback starts.
				case Preparing:
					if (audioService != null) {
						setTrackTitle(audioService.getNowPlayingText());
					}

					updatePlayPauseButtons(true);
					stopBlinking();

					if (seekBar != null) {
						seekBar.setProgress(0);
					}

					setTimeText("0:00");
					break;

				case Stopped:
					resetProgress();
					updatePlayPauseButtons(false);
					stopBlinking();

					// On stop a real title is cleared, while the no-track placeholder is left in
					// place.
					if (statusText != null
							&& !statusText.equals(getString(R.string.no_track))) {
						setTrackTitle("");
					}
					break;

				case Playing:
					isSeekBarEnabled();
					isTimeDisplayEnabled();
					syncPlaybackState();
					updatePlayPauseButtons(true);
					stopBlinking();
					break;

				case Paused:
					updatePlayPauseButtons(false);
					startBlinking();
					break;

				default:
					break;
				}

				// Rows are redrawn after every state change so the current track shows its new
				// state.
				RecyclerView.Adapter adapter = recyclerView.getAdapter();

				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
				return;
			}

			if ("com.mivorio.dev128364.app129234.broadcast.POSITION_CHANGED".equals(action)) {
				if (seekBar != null) {
					int position = intent.getIntExtra("com.mivorio.dev128364.app129234.extra.SEEK_POSITION", 0);
					seekBar.setProgress(position);
					setTimeText(TimeFormatter.formatTime(position));
					return;
				}

				isTimeDisplayEnabled();

				int position = intent.getIntExtra("com.mivorio.dev128364.app129234.extra.SEEK_POSITION", 0);
				setTimeText(TimeFormatter.formatTime(position));
				return;
			}

			if ("com.mivorio.dev128364.app129234.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
				isNowPlayingTextEnabled();

				String text = intent.getStringExtra("com.mivorio.dev128364.app129234.extra.NOW_PLAYING_TEXT");

				// An empty text shows the no-track placeholder; a new title arriving after a stop
				// is blanked so the title stays cleared.
				if (text != null && text.length() != 0) {
					// Keep the title cleared once playback has stopped.
					if (audioService != null
							&& audioService.getPlayerState() == AudioService.PlayerState.Stopped
							&& statusText != null
							&& !statusText.equals(getString(R.string.no_track))) {
						text = "";
					}
				} else {
					text = getString(R.string.no_track);
				}

				setTrackTitle(text);
				return;
			}

			// Only ERROR has an effect here; its message replaces the title.
			if (!"com.mivorio.dev128364.app129234.broadcast.TRACK_CHANGED".equals(action)
					&& "com.mivorio.dev128364.app129234.broadcast.ERROR".equals(action)) {
				String message = intent.getStringExtra("com.mivorio.dev128364.app129234.extra.ERROR_MESSAGE");

				if (message != null) {
					setTrackTitle(message);
				}
			}
		}
	}

	/**
	 * Background pass that brings cache flags in line with settings and playback. A kept file
	 * loses its keep flag when offline mode is off or the file is missing, and a downloaded file
	 * becomes kept or is reset to NONE. With a service, queued items start downloading when
	 * auto-download is on, stale PLAYING or STREAMING marks become STOPPED, and the playing track
	 * is marked STREAMING, PLAYING or PAUSED.
	 */
	final class CacheSyncTask extends AsyncTask<Void, Void, Boolean> {
		/**
		 * Screen whose list and services are read; it must be set before the task runs.
		 */
		Radio263005 owner;

		@Override
		protected Boolean doInBackground(Void... params) {
			Playlist list = owner.playlist;
			boolean updated = false;

			if (list != null && owner.audioCacheService != null) {
				boolean allowOfflineMode = CacheSettings.isKeepDownloadsEnabled();
				boolean autoDownload = CacheSettings.isAutoDownloadEnabled();

				if (owner.audioService != null) {
					boolean isPlayingPlaylist = owner.playlist
							.isSameAs(owner.audioService.getPlaylist());

					// When the service plays another list, AudioItem.empty() is used as the
					// comparison item.
					AudioItem playingItem = isPlayingPlaylist ? owner.audioService
							.getCurrentItem() : AudioItem.empty();

					int playlistSize = owner.playlist.size();

					// The loop checks isCancelled on every row, so the cancel in onStop ends it
					// early.
					for (int i = 0; i < playlistSize && !isCancelled(); i++) {
						AudioItem audioItem = owner.playlist.getItem(i);

						if (audioItem != null) {
							String from = audioItem.url;

							boolean isSame = audioItem.isSameAs(playingItem);

							if (owner.audioCacheService.isInCache(from)) {
								CacheItem cx = owner.audioCacheService.getItem(from);

								// The downloaded branch sets updated in both outcomes, since the
								// item's flags change either way.
								if (cx.keep) {
									if (!(allowOfflineMode && owner.isCachedFileAvailable(cx.fileName))) {
										owner.audioCacheService.setKeepFlag(from, false);
										updated = true;
									}
								} // keep
								else if (cx.state == CacheItem.CacheState.DOWNLOADED) {
									if (allowOfflineMode && owner.isCachedFileAvailable(cx.fileName)) {
										owner.audioCacheService.setKeepFlag(from, true);
									} else {
										owner.audioCacheService.setStatus(from,
												CacheItem.CacheState.NONE);
									}

									updated = true;
								}

								CacheItem.CacheState status = cx.state;

								// Only QUEUED items start downloading, and only downloadable,
								// non-live ones.
								if (autoDownload && status == CacheItem.CacheState.QUEUED) {
									if (audioItem.isDownloadable()
											&& !audioItem.type.isLiveStream()) {
										owner.audioCacheService.startDownload(
												audioItem.url, false);
									}
								} else if ((status == CacheItem.CacheState.PLAYING
										|| status == CacheItem.CacheState.STREAMING)
										&& (!isPlayingPlaylist || !isSame)) {
									owner.audioCacheService.setStatus(from,
											CacheItem.CacheState.STOPPED);
									updated = true;
								}
							}

							// The playing track's mark is rewritten on each pass; a stopped
							// service changes nothing here.
							if (isPlayingPlaylist && isSame) {
								if (owner.audioService.isPlaying()) {
									if (owner.audioService.isStreaming()) {
										owner.audioCacheService.setStatus(from,
												CacheItem.CacheState.STREAMING);
									} else {
										owner.audioCacheService.setStatus(from,
												CacheItem.CacheState.PLAYING);
									}
									updated = true;
								} else if (owner.audioService.isPaused()) {
									owner.audioCacheService.setStatus(from,
											CacheItem.CacheState.PAUSED);
									updated = true;
								}
							}
						}
					}
				}
				// No service
				else {
					int playlistSize = owner.playlist.size();

					for (int i = 0; i < playlistSize && !isCancelled(); i++) {
						AudioItem audioItem = owner.playlist.getItem(i);

						if (audioItem != null) {
							String from = audioItem.url;

							if (owner.audioCacheService.isInCache(from)) {
								CacheItem cx = owner.audioCacheService.getItem(from);

								// A kept file that is still allowed and present is skipped, so it
								// does not count as an update.
								if (cx.keep) {
									if (allowOfflineMode && owner.isCachedFileAvailable(cx.fileName)) {
										continue;
									}

									owner.audioCacheService.setKeepFlag(from, false);
								} // keep
								else {
									// Only DOWNLOADED items are reconciled when there is no
									// service; other states are left unchanged.
									if (cx.state != CacheItem.CacheState.DOWNLOADED) {
										continue;
									}

									if (allowOfflineMode && owner.isCachedFileAvailable(cx.fileName)) {
										owner.audioCacheService.setKeepFlag(from, true);
									} else {
										owner.audioCacheService.setStatus(from,
												CacheItem.CacheState.NONE);
									}
								}

								updated = true;
							}
						}
					}
				} // no service
			}

			return updated;
		} // doInBackground

		@Override
		protected void onCancelled() {
		}

		@Override
		protected void onPostExecute(Boolean result) {
			// Rows are redrawn only when the pass changed something and the task was not
			// cancelled.
			if (!isCancelled() && result && owner.recyclerView != null) {
				RecyclerView.Adapter adapter = owner.recyclerView.getAdapter();

				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
		} // onPostExecute
	}
}
