/*
 * Shows a podcast episode list in a RecyclerView and drives playback and downloads through two
 * bound local services: the audio service and the audio cache service. Their references arrive in
 * the ServiceConnection callbacks and are cleared again in onStop, so most methods check them for
 * null. The playlist is either built directly from string-array resources or, when expandable,
 * loaded or expanded by the playlist manager service, whose results come back as local broadcasts.
 * onStart binds the services and registers four local receivers, and onStop saves, unbinds and
 * unregisters them, so service and broadcast handling is live only between those calls. Per-track
 * context menus encode the action in the group id and the track in the item id. Ringtone actions
 * pass through the write-settings and storage permission flows before running.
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
import android.text.format.DateUtils;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;
import java.util.Date;

public class Podcast7934 extends MivorioActivity
		implements View.OnClickListener, PlaylistAdapter.TrackClickListener,
 PlaylistAdapter.TrackContextMenuListener,
 PodcastListAdapter.OnPlaylistChangeListener,
 PodcastListAdapter.OnCacheChangeListener
{
	/**
	 * Static, so every instance shares one reachability helper; isParentReachable queries it with
	 * the "material" key.
	 */
	private static MivorioActivity.ParentReachability parentalControl = new MivorioActivity.ParentReachability();

	/**
	 * Static gate for the download entries in onCreateTrackContextMenu; this class never reassigns
	 * it, so they are offered whenever the cache state allows.
	 */
	private static boolean canDownload = true;

	protected LinearLayoutManager layoutManager;

	protected RecyclerView recyclerView;

	private AudioServiceReceiver audioServiceReceiver;

	private SetRingtoneReceiver ringtoneReceiver;

	private PlaylistManagerReceiver playlistReceiver;

	/**
	 * True from audioConnection's onServiceConnected until onStop unbinds or the connection is
	 * lost; onStop only calls unbindService while it is set.
	 */
	private boolean audioBound;

	private boolean cacheBound;

	/**
	 * Set as soon as a bind to the audio service is issued, so onStart and playTrack don't bind
	 * again while the connection is still pending; onStop clears it with audioBound.
	 */
	private boolean audioStartRequested;

	/**
	 * Same guard for the cache service: set when its start and bind are issued and cleared in
	 * onStop, so each visible period starts and binds it once.
	 */
	private boolean cacheStarted;

	/**
	 * When true, updateAdapter or the audio connection starts track 0 once both the playlist and
	 * the service exist; onCreate resets it to false.
	 */
	private boolean autoPlayOnResume;

	private LocalBroadcastManager broadcastManager;

	private AudioService audioService;

	private AudioCacheService audioCacheService;

	private Playlist playlist;

	private SeekBar seekBar;

	private TextView currentTimeView;

	private TextView trackTitleView;

	private int toolbarColor;

	private AudioCacheServiceReceiver audioCacheReceiver;

	private CacheManager cacheStatusSource;

	/**
	 * -1 means not yet resolved; onCreate fills it from AppInfo.getKey, and the share actions pass
	 * it to AppInfo.getAppName for the fallback text.
	 */
	int defaultNameRes = -1;

	/**
	 * Ringtone request parked across permission dialogs: 1 ringtone, 2 notification, 3 alarm, -1
	 * none. It is also used as the permission request code.
	 */
	private int pendingRequestCode = -1;

	/**
	 * Track index for the parked request; it is always set and reset together with
	 * pendingRequestCode, and -1 in either one means nothing is pending.
	 */
	private int pendingTrackIndex = -1;

	/**
	 * Kept so the title text can be written into onSaveInstanceState and shown again after
	 * recreation, even when the view was not found.
	 */
	private String statusText;

	private PlayMode playerType = PlayMode.STREAM;

	/**
	 * One Toast reused by setRepeatMode, so repeated taps on the repeat control replace the text
	 * instead of queuing several toasts.
	 */
	private Toast toast = null;
	private int defaultPosition = -536870913;
	private int defaultDuration = -536870913;
	/**
	 * Each of these four flags gates one context-menu group in onContextItemSelected: ringtone,
	 * notification, alarm, share. Only share starts enabled.
	 */
	private boolean ringtoneEnabled = false;
	private boolean notificationEnabled = false;
	private boolean alarmEnabled = false;
	private boolean shareEnabled = true;
	/**
	 * At most one sync runs at a time: every place that starts a new CacheSyncTask first cancels
	 * the previous one, and onStop cancels it.
	 */
	private CacheSyncTask cacheSyncTask;
	/**
	 * Toggled by blinkTask on each run to alternate the time label between visible and invisible.
	 */
	private boolean blinkOn = false;
	private final Handler handler = new Handler();
	/**
	 * Display rotation captured at the end of onCreate; it stays -1 if no default display was
	 * returned.
	 */
	private int displayRotation = -1;
	/**
	 * Whether the playlist comes from the playlist manager service rather than straight from
	 * resources. It decides loading in onCreate and onRestart and saving in onStop, and it
	 * survives recreation through the instance state.
	 */
	private boolean playlistExpandable;
	/**
	 * Null until onCreateOptionsMenu keeps the refresh item, and null again when that item is
	 * removed; startRefreshIndicator falls back to refreshProgressPending while it is null.
	 */
	private MenuItem refreshItem;
	/**
	 * Set in onRetainCustomNonConfigurationInstance, which runs only when the activity is
	 * recreated for a configuration change, and reset in onPause.
	 */
	private boolean configChanging;
	/**
	 * Set when the refresh spinner was requested before the menu existed; onCreateOptionsMenu
	 * applies it once refreshItem is found. It is saved across recreation.
	 */
	private boolean refreshProgressPending;
	/**
	 * Decides whether onCreateOptionsMenu keeps the refresh action. It is set only for expandable
	 * playlists, because only those can be re-expanded by refreshPlaylist.
	 */
	private boolean needRefreshAction;

	/**
	 * Track to play once, taken from the launch intent's "AutoPlayTrack" extra on a fresh start;
	 * it is reset to -1 after it has been used.
	 */
	private int autoPlayTrack = -1;



	/*
	 * Dialogs
	 */
	private View trackInfoView;
	/**
	 * Contents of the track-info dialog (id 2). These fields are filled by showTrackInfo and
	 * written to the instance state, so the dialog can be filled again after the activity is
	 * recreated.
	 */
	int trackInfoScrollY;
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	/**
	 * True from showTrackInfo until the dialog's OK button or cancel; while it is true,
	 * onPrepareDialog fills the view and onSaveInstanceState records the scroll offset.
	 */
	boolean showingTrackInfo;
	/**
	 * Item whose info is being fetched for the progress dialog (id 3). When it is restored from
	 * saved state, onCreate asks for a playlist load with zero maximum age.
	 */
	AudioItem trackInfoItem;
	TrackInfoTask trackInfoTask;
	/**
	 * URL compared in isNewTrackHtml. When a live stream's URL equals it, onPrepareDialog skips
	 * the metadata fetch and shows the info with empty stats. It is volatile because it is shared
	 * across threads.
	 */
	volatile String lastBadTrackHtml;
	private boolean showShareAction = true;


	/**
	 * The wrapped runnable flips the time label between visible and invisible on each run; it does
	 * nothing until the label has been looked up.
	 */
	private BlinkRunnable blinkTask = new BlinkRunnable(new Runnable()
	{
		@Override
		public void run()
		{
			if (currentTimeView != null)
			{
				currentTimeView.setVisibility(blinkOn ? View.VISIBLE : View.INVISIBLE);
				blinkOn = !blinkOn;
			}
		}
	});
	/**
	 * Copies the service's playback position into the seek bar and time label, then reposts itself
	 * one second later only while the service reports playing. It therefore stops by itself on
	 * pause or stop and must be posted again to resume. A position of -1 is passed to the seek bar
	 * and the label shows 0:00.
	 */
	private Runnable progressUpdater = new Runnable()
	{
		@Override
		public void run()
		{
			if (audioService != null && seekBar != null)
			{
				int pos = audioService.getPosition();
				if (pos != -1)
				{
					seekBar.setProgress(pos);
					if (currentTimeView == null)
					{
						// The label is looked up lazily and cached, because the runnable may run
						// before the view has been found.
						currentTimeView = (TextView) findViewById(R.id.time_current);
					}
					if (currentTimeView != null)
					{
						currentTimeView.setText(TimeFormatter.formatTime(pos));
					}
				}
				else
				{
					seekBar.setProgress(pos);
					if (currentTimeView == null)
					{
						currentTimeView = (TextView) findViewById(R.id.time_current);
					}
					if (currentTimeView != null)
					{
						String s = "0:00";
						currentTimeView.setText(s);
					}
				}
				if (audioService.isPlaying())
				{
					seekBar.postDelayed(progressUpdater, 1000);
				}
			}
		}
	};

	/**
	 * Wraps the play intent in a service PendingIntent. Android treats PendingIntents that differ
	 * only in extras as the same one, so callers pass a fresh requestCode to keep one per track,
	 * for example from IdGenerator.nextId().
	 */
	static PendingIntent createPlayPendingIntent(Context context, Playlist playlist, int track, String description, int requestCode)
	{
		return PendingIntent.getService(context, requestCode, createPlayIntent(context, playlist, track, description), 0);
	}

	/**
	 * Builds a PLAY intent for AudioService with the track index, player type 2, the optional
	 * playlist id, the manager's action prefix and a non-empty title. It also carries a
	 * PendingIntent that asks the playlist manager to load the saved playlist JSON file.
	 */
	private static Intent createPlayIntent(Context context, Playlist playlist, int track, String description)
	{
		Intent i = new Intent("com.mivorio.dev128364.app129234.audio.action.PLAY", null, context, AudioService.class);

		i.putExtra("com.mivorio.dev128364.app129234.extra.TRACK_INDEX", track);
		i.putExtra("com.mivorio.dev128364.app129234.extra.PLAYER_TYPE", 2);

		if (playlist != null)
		{
			i.putExtra("com.mivorio.dev128364.app129234.extra.PLAYLIST_ID", playlist.id);
		}

		i.putExtra("com.mivorio.dev128364.app129234.extra.PLAYLIST_MANAGER_PREFIX", Podcast7934_PlaylistManager.getActionPrefix());

		if (description != null && !description.isEmpty())
		{
			i.putExtra("com.mivorio.dev128364.app129234.extra.TITLE", description);
		}

		Intent loadIntent = Podcast7934_PlaylistManager.createLoadIntent(context, "Podcast7934_playlist.json");
		// A fresh id keeps this load PendingIntent distinct from every other one, whose extras
		// alone would not separate them.
		PendingIntent loadPending = PendingIntent.getService(context, IdGenerator.nextId(), loadIntent, 0);
		i.putExtra("com.mivorio.dev128364.app129234.extra.PLAYLIST_LOAD_INTENT", loadPending);

		return i;
	}

	/**
	 * Builds the share text "title (album, artist, date) url" from whichever parts are non-empty,
	 * then wraps it in the listening_to string. Example: title "Ep 1", artist "Ann", a year and no
	 * album give "Ep 1 (Ann, <date>) <url>". Without a title only the URL is used, and with
	 * neither the wrapped text is empty.
	 */
	private String describeTrack(AudioItem item)
	{
		String description = "";

		if (item != null)
		{
			String title = item.title;
			if (title != null && title.length() > 0)
			{
				String album = item.album;
				String artist = item.artist;
				String year = item.year;
				boolean haveAlbum = album != null && album.length() > 0;
				boolean haveArtist = artist != null && artist.length() > 0;
				boolean haveYear = year != null && year.length() > 0;

				if (haveAlbum || haveArtist || haveYear)
				{
					title += " (";
					if (haveAlbum)
					{
						title += album;
						if (haveArtist)
						{
							title += ", " + artist;
						}
						if (haveYear)
						{
							// The year field is parsed to a Date and formatted as an abbreviated
							// date in the device locale; the same step appears in each branch that
							// has a year.
							Date date = DateParser.parse(year);
							title += ", " + DateUtils.formatDateTime(this, date.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
						}
					}
					else if (haveArtist)
					{
						title += artist;
						if (haveYear)
						{
							Date date = DateParser.parse(year);
							title += ", " + DateUtils.formatDateTime(this, date.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
						}
					}
					else if (haveYear)
					{
						Date date = DateParser.parse(year);
						title += DateUtils.formatDateTime(this, date.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
					}

					title += ")";
				}
				if (title.length() > 0)
				{
					title += " ";
				}
				title += item.url;

				description = title;
			}
			else
			{
				String fileName = item.url;
				if (fileName != null && fileName.length() > 0)
				{
					description = item.url;
				}
			}
		}

		return getString(R.string.listening_to, description);
	}

	/**
	 * Code i selects 1 ringtone, 2 notification or 3 alarm, and doubles as the permission request
	 * code so onRequestPermissionsResult can map the result back. With storage permission already
	 * granted, it applies the sound at once and clears the pending state. Otherwise it shows a
	 * rationale dialog or requests the permission directly, and the work continues in the result
	 * callback.
	 */
	private void applyRingtoneWithPermission(int i, final int index)
	{
		pendingRequestCode = i;
		pendingTrackIndex = index;
		boolean haveRequest = false;

		int permissionCheck = ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE);

		if (permissionCheck != PackageManager.PERMISSION_GRANTED)
		{
			haveRequest = true;

			if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE))
			{
				String message = getString(R.string.file_save_permission_request);

				showPermissionRationale(message,
										new DialogInterface.OnClickListener()
										{
											public void onClick(DialogInterface dialog, int which)
											{
												switch (which)
												{
													// The positive button asks for the permission with
													// the parked code; every other button, like
													// cancelling the dialog, drops the parked request.
													case DialogInterface.BUTTON_POSITIVE:
														ActivityCompat
																.requestPermissions(Podcast7934.this, new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingRequestCode);
														break;
													case DialogInterface.BUTTON_NEGATIVE:
													default:
														pendingRequestCode = -1;
														pendingTrackIndex = -1;
														break;
												}
											}
										}, new DialogInterface.OnCancelListener()
											{
												@Override
												public void onCancel(DialogInterface dialog)
												{
													pendingRequestCode = -1;
													pendingTrackIndex = -1;
												}
											});
			}
			else
			{
				ActivityCompat.requestPermissions(this, new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE}, i);
			}
		}

		// While a permission request is outstanding the pending fields must survive, because
		// onRequestPermissionsResult reads pendingTrackIndex to finish the job.
		if (!haveRequest)
		{
			switch (i)
			{
				case 1:
					setRingtoneForItem(index, RingtoneManager.TYPE_RINGTONE);
					break;

				case 2:
					setRingtoneForItem(index, RingtoneManager.TYPE_NOTIFICATION);
					break;

				case 3:
					setRingtoneForItem(index, RingtoneManager.TYPE_ALARM);
					break;
			}
			pendingRequestCode = -1;
			pendingTrackIndex = -1;
		}
	}

	/**
	 * Asks the playlist manager service to load the saved playlist file no older than ageMs. The
	 * result comes back as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast, and the second one
	 * triggers refreshPlaylist.
	 */
	private void requestPlaylistLoad(long ageMs)
	{
		Intent intent = new Intent("com.mivorio.dev128364.app129234.Podcast7934.PlaylistManager.action.LOAD", null, this, Podcast7934_PlaylistManager.class);
		intent.putExtra("com.mivorio.dev128364.app129234.PlaylistManager.extra.FILENAME", "Podcast7934_playlist.json");
		intent.putExtra("com.mivorio.dev128364.app129234.PlaylistManager.extra.MAX_AGE_MILLISECS", ageMs);
		startService(intent);

	}

	/**
	 * Finishes a track-info request by posting to the handler, which was created with the activity
	 * on the main thread, so callers on other threads can use it. It clears the task and item
	 * first so a recreation does not restart the fetch. It then removes the progress dialog, fills
	 * the trackInfo fields and shows dialog 2.
	 */
	void showTrackInfo(final AudioItem item, final ListenerStats stats)
	{
		trackInfoTask = null;
		trackInfoItem = null;
		if (handler != null)
		{
			handler.post(new Runnable()
			{
				@Override
				public void run()
				{
					removeDialog(3);

					String shoutcast = "";
					// Stats are compared by identity with the empty sentinel. With real stats, the
					// song title is appended after a blank line and the status, listener counts,
					// peak, maximum and bitrate form the extra section.
					if (stats != null && stats != ListenerStats.empty())
					{
						String lineEnd = System.getProperty("line.separator");
						trackInfoTitle = stats.getSongTitle().length() > 0 ? item.title + lineEnd + lineEnd + stats.getSongTitle() : item.title;
						shoutcast =
								getString(stats.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) + lineEnd +
										getString(R.string.metadata_current_listeners, stats.currentListeners, stats.uniqueListeners) + lineEnd +
										getString(R.string.metadata_peak_listeners, stats.peakListeners) + lineEnd +
										getString(R.string.metadata_max_listeners, stats.maxListeners) + lineEnd +
										getString(R.string.metadata_bitrate, stats.bitrate);
					}
					else
					{
						trackInfoTitle = item.title;
					}
					trackInfoShoutcast = shoutcast;
					// Artist, album and year are blanked so onPrepareDialog hides those rows; this
					// path fills only the title, extra section and description.
					trackInfoArtist = "";
					trackInfoAlbum = "";
					trackInfoYear = "";
					trackInfoDescription = item.description;
					trackInfoScrollY = 0;

					showingTrackInfo = true;
					showDialog(2);

					Analytics.trackEvent("Podcast", "Show Track Info",
									isNewTrackHtml(item.url) ? "Valid 7.html" : "Invalid 7.html");
				}
			});
		}
	}

	/**
	 * Applies the repeat mode to the service and the playlist, stores its name under REPEAT_MODE
	 * in the shared preferences file, and shows a toast only for a non-empty message. The menu
	 * handlers pass null, so they change the mode without a toast. commit() writes synchronously.
	 */
	private void setRepeatMode(Playlist.RepeatMode mode, String toastMessage)
	{
		if (audioService != null)
		{
			audioService.setRepeatMode(mode);
		}
		if (playlist != null)
		{
			playlist.repeatMode = mode;
		}
		SharedPreferences prefs = getSharedPreferences("com.mivorio.dev128364.app129234.SoundBoardActivity", Context.MODE_PRIVATE);
		if (prefs != null)
		{
			SharedPreferences.Editor edit = prefs.edit();
			if (edit != null)
			{
				edit.putString("REPEAT_MODE", mode.name());
				edit.commit();
			}
		}
		if (toastMessage != null && toastMessage.length() > 0)
		{
			if (toastMessage != null && toastMessage.length() > 0)
			{
				if (toast == null)
				{
					toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
				}
				if (toast != null)
				{
					toast.setText(toastMessage);
					toast.show();
				}
			}
		}
	}

	/**
	 * Both buttons share one click listener, which tells them apart by the which argument;
	 * dismissing the dialog any other way calls cancelListener.
	 */
	private void showPermissionRationale(String message, DialogInterface.OnClickListener onClickListener, DialogInterface.OnCancelListener cancelListener)
	{
		new AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, onClickListener).setNegativeButton(android.R.string.cancel, onClickListener)
				.setOnCancelListener(cancelListener).create().show();
	}

	/**
	 * False for a null URI and for the URL that was last recorded as bad, so both skip the stream
	 * metadata fetch.
	 */
	private boolean isNewTrackHtml(String uri)
	{
		return uri != null && !uri.equals(lastBadTrackHtml);
	}

	private void setStatusText(String text)
	{
		statusText = text;
		if (trackTitleView == null)
		{
			trackTitleView = (TextView) findViewById(R.id.track_title);
		}
		if (trackTitleView != null)
		{
			trackTitleView.setText(text);
		}
	}

	/**
	 * From Android M, writing ringtone settings needs the user to enable it on the system screen
	 * for the app. The positive button opens that screen with request code 50, and
	 * onActivityResult resumes the parked request; any other choice or a cancel drops it.
	 */
	private void requestWriteSettingsPermission(int requestCode, int index)
	{
		pendingRequestCode = requestCode;
		pendingTrackIndex = index;
		String message = getString(R.string.write_settings_permission_request);
		showPermissionRationale(message, new DialogInterface.OnClickListener()
		{
			public void onClick(DialogInterface dialog, int which)
			{
				switch (which)
				{
					case DialogInterface.BUTTON_POSITIVE:
						Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
						intent.setData(Uri.parse("package:com.mivorio.dev128364.app129234"));
						startActivityForResult(intent, 50);
						break;
					default:
						pendingRequestCode = -1;
						pendingTrackIndex = -1;
						break;
				}
			}
		}, new DialogInterface.OnCancelListener()
				{
					@Override
					public void onCancel(DialogInterface dialog)
					{
						pendingRequestCode = -1;
						pendingTrackIndex = -1;
					}
				});
	}

	/**
	 * Marks index as current and finds its item through the adapter. It does nothing unless the
	 * audio service is connected. If the cache holds a stored position for the URL, SEEK_TO
	 * resumes from it. startService keeps playback alive beyond the binding, and the cached title
	 * view is dropped so it is looked up again.
	 */
	private void playTrack(int index)
	{
		if (playlist != null)
		{
			playlist.setCurrentIndex(index);
		}
		PodcastListAdapter adapter = (PodcastListAdapter) recyclerView.getAdapter();
		AudioItem item = adapter != null ? (AudioItem) adapter.getItem(index) : null;
		if (item != null)
		{
			if (audioService != null)
			{
				audioService.setPlaylist(playlist);
				audioService.playerType = 2;
				audioService.setAutoPlay(true);
				Intent i = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
				i.putExtra("com.mivorio.dev128364.app129234.extra.TRACK_INDEX", index);
				if (audioCacheService != null)
				{
					// Any value of 0 or more becomes the seek target; for example 0 restarts from
					// the beginning, while -1 adds no seek.
					int position = audioCacheService.getCacheIndex(item.url);
					if (position >= 0)
					{
						i.putExtra("com.mivorio.dev128364.app129234.extra.SEEK_TO", position);
					}
				}
				startService(i);
				trackTitleView = null;
				if (!audioBound)
				{
					audioStartRequested = true;
					bindService(i, audioConnection, Context.BIND_AUTO_CREATE);
				}
			}
		}
	}

	/**
	 * Checks run in this order: external storage mounted, playlist present, index valid, not a
	 * live stream, and, for the ringtone type only, a device with telephony. Each failure shows
	 * its own toast. On success the item, the playlist folder and the type go to
	 * SetRingtoneService, which reports back through SetRingtoneReceiver's actions.
	 */
	private void setRingtoneForItem(int index, int type)
	{
		if (isExternalStorageMounted())
		{
			if (playlist != null)
			{
				AudioItem item = null;
				if (playlist.isValidIndex(index))
				{
					item = playlist.getItem(index);
				}
				if (item != null)
				{
					if (item.type.isLiveStream())
					{
						String prompt = getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(type));
						Toast.makeText(this, prompt, Toast.LENGTH_LONG).show();
					}
					else if (!hasTelephony() && type == RingtoneManager.TYPE_RINGTONE)
					{
						Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
					}
					else
					{
						Intent i = new Intent(this, SetRingtoneService.class);
						i.putExtra("com.mivorio.dev128364.app129234.SetRingtoneService.AUDIO_ITEM", item);
						i.putExtra("com.mivorio.dev128364.app129234.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
						i.putExtra("com.mivorio.dev128364.app129234.SetRingtoneService.RINGTONE_TYPE", type);
						startService(i);
					}
				}
				else
				{
					Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
				}
			}
			else
			{
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		}
		else
		{
			String prompt = getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(type));
			Toast.makeText(this, prompt, Toast.LENGTH_LONG).show();
		}
	}

	/**
	 * Maps one of the three RingtoneManager type constants to its display name; any other value
	 * throws IllegalArgumentException, so callers pass only those three.
	 */
	private String getRingtoneTypeName(int type)
	{
		int resId = 0;
		switch (type)
		{
			case RingtoneManager.TYPE_RINGTONE:
				resId = R.string.ringtone;
				break;

			case RingtoneManager.TYPE_NOTIFICATION:
				resId = R.string.notification_sound;
				break;

			case RingtoneManager.TYPE_ALARM:
				resId = R.string.alarm_sound;
				break;

			default:
				throw new IllegalArgumentException("Invalid type: " + type);
		}
		return getString(resId);
	}

	private static String getAnalyticsEventName()
	{
		return "Podcast".toLowerCase() + "_event";
	}

	/**
	 * Builds an expander description with the path, manual expansion, repeat off and the Episode
	 * class as owner, and publishes it as the manager's current playlist before starting EXPAND.
	 * The manager gets the four resource arrays and the file name, and is told to save after
	 * expanding. The spinner runs until PLAYLIST_EXPANDED or ERROR_EXPANDING arrives.
	 */
	private void refreshPlaylist()
	{
		Intent intent = new Intent("com.mivorio.dev128364.app129234.Podcast7934.PlaylistManager.action.EXPAND", null, getApplicationContext(), Podcast7934_PlaylistManager.class);

		Playlist.Expander expander = new Playlist.Expander(this);
		expander.path = "Podcast7934/podcast_playlist_22";
		expander.expandMode = Playlist.ExpandMode.MANUAL;
		expander.shuffleMode = getPlayOrder();
		expander.repeatMode = Playlist.RepeatMode.OFF;
		expander.ownerClassName = "com.mivorio.dev128364.app129234.Podcast7934_Episode";

		Podcast7934_PlaylistManager.setCurrentPlaylist(expander.build());

		intent.putExtra("com.mivorio.dev128364.app129234.PlaylistManager.extra.FILES_RES_ID", R.array.Podcast7934_track_files);
		intent.putExtra("com.mivorio.dev128364.app129234.PlaylistManager.extra.TITLES_RES_ID", R.array.Podcast7934_track_titles);
		intent.putExtra("com.mivorio.dev128364.app129234.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Podcast7934_track_descriptions);
		intent.putExtra("com.mivorio.dev128364.app129234.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Podcast7934_track_types);
		intent.putExtra("com.mivorio.dev128364.app129234.PlaylistManager.extra.FILENAME", "Podcast7934_playlist.json");
		intent.putExtra("com.mivorio.dev128364.app129234.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(intent);
		startRefreshIndicator();
	}

	/**
	 * Creates the adapter the first time and afterwards only swaps in the current playlist and
	 * cache manager, then restores the saved scroll position. A pending autoPlayTrack plays only
	 * if the service is stopped, or paused on a different playlist, so playback of this playlist
	 * is not restarted; the request is used up either way. Without any auto-play request it
	 * returns before autoPlayOnResume is cleared.
	 */
	private void updateAdapter()
	{
		if (recyclerView == null)
		{
			return;
		}
		PlaylistAdapter.TrackClickListener trackClickListener = this;
		PlaylistAdapter.TrackContextMenuListener trackContextMenuListener = this;
		if (recyclerView.getAdapter() == null)
		{
			PodcastListAdapter adapter =
					new PodcastListAdapter(this, trackClickListener, trackContextMenuListener, playlist, audioCacheService, R.layout.podcast_list_row_podcast7934);
			recyclerView.setAdapter(adapter);
		}
		else
		{
			PodcastListAdapter adapter = (PodcastListAdapter) recyclerView.getAdapter();
			if (adapter != null)
			{
				adapter.setPlaylist(playlist);
				if (audioCacheService != null)
				{
					adapter.setCacheManager(audioCacheService);
				}
			}
		}

		// Scrolling comes after the adapter is set, so the saved index applies to the new rows.
		restoreScrollPosition();

		if (playlist != null && audioService != null)
		{
			if (autoPlayTrack >= 0)
			{
				boolean isSame = playlist.isSameAs(audioService.getPlaylist());
				if (audioService.isStopped() || (audioService.isPaused() && !isSame))
				{
					playTrack(autoPlayTrack);
				}
				autoPlayTrack = -1;
			}
			else if (autoPlayOnResume)
			{
				boolean isSame = playlist.isSameAs(audioService.getPlaylist());
				if (audioService.isStopped() || (audioService.isPaused() && !isSame))
				{
					playTrack(0);
				}
			}
			else
			{
				return;
			}

			autoPlayOnResume = false;
		}
	}

	/**
	 * Yields SEQUENTIAL, because the local starts at that value and the fallback branches run only
	 * when it is null.
	 */
	private Playlist.ShuffleMode getPlayOrder()
	{
		Playlist.ShuffleMode playOrder = Playlist.ShuffleMode.SEQUENTIAL;

		if (playOrder == null)
		{
			if (playlist != null)
			{
				playOrder = playlist.shuffleMode;
			}
			else if (audioService != null)
			{
				playOrder = audioService.getShuffleMode();
			}
			else
			{
				playOrder = Playlist.ShuffleMode.SEQUENTIAL;
			}
		}
		return playOrder;
	}

	/**
	 * Reads the index stored by saveListState in this activity's private preferences, defaulting
	 * to 0 when nothing has been stored.
	 */
	private void restoreScrollPosition()
	{
		SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
		if (prefs != null)
		{
			int index = prefs.getInt("listIndex", 0);
			if (layoutManager != null)
			{
				layoutManager.scrollToPosition(index);
			}
		}
	}

	/**
	 * Stores the first fully visible row, using 0 when none is fully visible (the layout manager
	 * returns -1), plus the playlist's player state and current track. It runs on every pause and
	 * before a refresh so updateAdapter can scroll back.
	 */
	private void saveListState()
	{
		if (layoutManager != null)
		{
			int index = layoutManager.findFirstCompletelyVisibleItemPosition();
			if (index == -1)
			{
				index = 0;
			}
			SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
			if (prefs != null)
			{
				SharedPreferences.Editor edit = prefs.edit();
				if (edit != null)
				{
					edit.putInt("listIndex", index);
					if (playlist != null)
					{
						edit.putString("playerState", playlist.playerState.name());
						edit.putInt("currentTrack", playlist.getCurrentIndex());
					}
					edit.commit();
				}
			}
		}
	}

	/**
	 * True only when both references are set and the service holds a playlist that isSameAs
	 * reports equal to this screen's.
	 */
	private boolean isPlayingThisPlaylist()
	{
		return audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist());
	}

	// Carries the service's current track and state over to a newly loaded playlist and hands it to the service.
	private void syncPlaylistWithService(Playlist newPlaylist)
	{
		if (audioService != null && newPlaylist != null)
		{
			Playlist other = audioService.getPlaylist();
			if (other != null)
			{
				// Playlist.checkConsistency() runs before the comparisons below.
				Playlist.checkConsistency();
				// If the service's playlist is still the old one, index fixing is skipped and only
				// the state is copied. If it is neither the old one nor the same as the new list,
				// the method returns and leaves the service untouched.
				if (!other.matches(playlist))
				{
					if (!other.isSameAs(newPlaylist))
					{
						return;
					}
					// The service's own index is kept only if its item is the one actually
					// playing. Otherwise the item is searched for in the new list by identity,
					// then by URL. Example: the service is at index 4 and the new list gained an
					// episode at the top, so the search finds the item at 5.
					int index = other.getCurrentIndex();
					if (index == -1 || !AudioItem.areSame(other.getItem(index), audioService.getCurrentItem()))
					{
						AudioItem current = audioService.getCurrentItem();
						if (current != null)
						{
							index = newPlaylist.indexOf(current);
							if (index == -1)
							{
								index = newPlaylist.indexOfUrl(current.url);
							}
						}
						else
						{
							index = -1;
						}
					}

					if (newPlaylist.isValidIndex(index))
					{
						newPlaylist.setCurrentIndex(index);
					}
				}
				// The player state is copied so that menus reading playlist.playerState match the
				// service.
				newPlaylist.playerState = audioService.getPlayerState();
			}
			audioService.setPlaylist(newPlaylist);
			audioService.playerType = 2;
		}
	}

	/**
	 * Opens the episode detail screen for the tapped track. A negative index is ignored. CLEAR_TOP
	 * reuses an existing detail instance, the playlist is handed over through the manager's static
	 * slot, and the launch is routed through AdLoader so an interstitial can be shown before
	 * ActivityStarter starts the activity.
	 */
	@Override
	public void onTrackClick(int track)
	{
		if (track < 0)
		{
			return;
		}

		Intent detailIntent = new Intent(this, Podcast7934_Episode.class);

		detailIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		detailIntent.putExtra("TRACK_INDEX", track);
		Podcast7934_PlaylistManager.setCurrentPlaylist(playlist);

		AdLoader.showInterstitial(this, new ActivityStarter(this, detailIntent));
	}

	/**
	 * The group id encodes the action and the item id the track index, and onContextItemSelected
	 * decodes both. Remote items whose file isn't ready get download and stream entries chosen by
	 * cache state. Other items get play, pause, stop, rewind and delete chosen by player state.
	 * Only the info and share entries work without the cache service.
	 */
	@Override
	public void onCreateTrackContextMenu(ContextMenu menu, int trackIndex)
	{
		if (playlist != null && playlist.isValidIndex(trackIndex))
		{
			AudioItem item = playlist.getItem(trackIndex);
			if (item != null)
			{
				menu.setHeaderTitle(item.title);
				menu.add(6, trackIndex, 0, R.string.audio_context_menu_track_info);
			}
			else
			{
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			}

			if (audioCacheService != null)
			{
				// The current track means the service is on this playlist and trackIndex is its
				// current index; only then are pause and stop offered.
				boolean isCurrentTrack = audioService != null && playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(trackIndex);
				boolean showPause = isCurrentTrack;

				if (item != null && item.isRemote() && !item.isLocalFile() && !audioCacheService.isFileReady(item.url))
				{
					if (canDownload)
					{
						CacheItem.CacheState downloadState = audioCacheService.getStatus(item.url);
						// Download entries appear only when the URL is not queued, downloading,
						// downloaded or playing; "download and play" is also hidden while the URL
						// is streaming.
						if (downloadState != CacheItem.CacheState.QUEUED &&
								downloadState != CacheItem.CacheState.DOWNLOADING &&
								downloadState != CacheItem.CacheState.DOWNLOADED &&
								downloadState != CacheItem.CacheState.PLAYING)
						{
							if (audioCacheService.getStatus(item.url) != CacheItem.CacheState.STREAMING)
							{
								menu.add(11, trackIndex, 0, R.string.audio_context_menu_download_and_play);
							}
							menu.add(12, trackIndex, 0, R.string.audio_context_menu_download);
						}
					}
					if (audioCacheService.getStatus(item.url) == CacheItem.CacheState.DOWNLOADING)
					{
						menu.add(13, trackIndex, 0, R.string.audio_context_menu_cancel_download);
					}
					CacheItem.CacheState streamState = audioCacheService.getStatus(item.url);
					if (streamState != CacheItem.CacheState.STREAMING &&
							streamState != CacheItem.CacheState.DOWNLOADING &&
							streamState != CacheItem.CacheState.DOWNLOADED &&
							streamState != CacheItem.CacheState.PLAYING)
					{
						// Streaming is offered unless the URL is already streaming, downloading,
						// downloaded or playing.
						menu.add(14, trackIndex, 0, R.string.audio_context_menu_stream);
					}
					if (showPause)
					{
						if (audioService.isPlaying())
						{
							menu.add(16, trackIndex, 0, R.string.audio_context_menu_pause);
						}
					}
					// For the current track, stop appears while playing or paused, and rewind when
					// the position is past 0. For other tracks rewind appears only if the cache
					// stores a position greater than 0.
					if (showPause && (audioService.isPlaying() || audioService.isPaused()))
					{
						menu.add(17, trackIndex, 0, R.string.audio_context_menu_stop);

						if (audioService != null && audioService.getPosition() > 0)
						{
							menu.add(18, trackIndex, 0, R.string.audio_context_menu_rewind);
						}
					}
					else
					{
						if (audioCacheService.getCacheIndex(item.url) > 0)
						{
							menu.add(18, trackIndex, 0, R.string.audio_context_menu_rewind);
						}
					}
				}
				else
				{
					// Uses the playlist's copy of the player state, which syncPlaylistWithService
					// keeps in step with the service, rather than asking the service directly.
					AudioService.PlayerState playerState = playlist.playerState;
					boolean isPlaying = playerState == AudioService.PlayerState.Playing;

					if (!isCurrentTrack || !isPlaying)
					{
						menu.add(15, trackIndex, 0, R.string.audio_context_menu_play);
					}
					if (isCurrentTrack)
					{
						if (isPlaying || playerState == AudioService.PlayerState.Preparing)
						{
							menu.add(16, trackIndex, 0, R.string.audio_context_menu_pause);
						}
						if (playerState != AudioService.PlayerState.Stopped)
						{
							menu.add(17, trackIndex, 0, R.string.audio_context_menu_stop);
						}

						if (audioService != null && audioService.getPosition() > 0)
						{
							menu.add(18, trackIndex, 0, R.string.audio_context_menu_rewind);
						}
					}
					else if (audioCacheService.getCacheIndex(item.url) > 0)
					{
						menu.add(18, trackIndex, 0, R.string.audio_context_menu_rewind);
					}

					// Delete is offered only when the cache reports the file ready.
					if (item != null && audioCacheService.isFileReady(item.url))
					{
						menu.add(19, trackIndex, 0, R.string.audio_context_menu_delete);
					}
				}
			}

			if (this.shareEnabled)
			{
				menu.add(4, trackIndex, 0, R.string.audio_context_menu_share);
			}
		}
	}

	@Override
	protected String getActivityTitleForAnalytics()
	{
		return getString(R.string.Podcast7934_activity_title);
	}

	@Override
	protected String getActivityTypeForAnalytics()
	{
		return "Podcast";
	}

	@Override
	protected boolean getHandleCustomWindowColor()
	{
		return false;
	}

	@Override
	public String[] getParentClassNamesArray()
	{
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	protected boolean isDetailActivity()
	{
		return false;
	}



	@Override
	protected boolean isParentReachable()
	{
		return parentalControl.isReachable(this, "material");
	}

	@Override
	protected boolean isToolbarEnabled()
	{
		return true;
	}

	/**
	 * Request 50 returns from the write-settings screen. The user may come back without enabling
	 * it, so the permission is checked again. A parked request then resumes through
	 * applyRingtoneWithPermission, which may still ask for storage permission; otherwise it is
	 * dropped.
	 */
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		switch (requestCode)
		{
			case 50:
			{
				if (canWriteSettings())
				{
					if (pendingRequestCode != -1 && pendingTrackIndex != -1)
					{
						applyRingtoneWithPermission(pendingRequestCode, pendingTrackIndex);
					}
				}
				else
				{
					pendingRequestCode = -1;
					pendingTrackIndex = -1;
				}
			}
			break;

			default:
				break;
		}

		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onBackPressed()
	{
		super.onBackPressed();
	}

	/**
	 * Handles the transport controls. Play hands the playlist to the service and plays the current
	 * index, or 0 without a playlist. Previous and next go to the service only when it is on this
	 * playlist; otherwise they just move the playlist cursor and redraw the rows, without playing
	 * anything. Repeat cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF, with a toast at each
	 * step.
	 */
	@Override
	public void onClick(View v)
	{
		if (v != null)
		{
			int viewId = v.getId();
			if (viewId == R.id.play)
			{
				if (audioService != null)
				{
					audioService.setPlaylist(playlist);
					audioService.playerType = 2;
					Intent i = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
					int trackIndex = playlist != null ? playlist.getCurrentIndex() : 0;
					i.putExtra("com.mivorio.dev128364.app129234.extra.TRACK_INDEX", trackIndex);
					i.putExtra("com.mivorio.dev128364.app129234.extra.PLAYER_TYPE", 2);
					startService(i);
					getAnalyticsEventName();
					getActivityTitleForAnalytics();
					Analytics.trackEvent("Podcast", "Play", "Podcast7934");
				}
			}
			else if (viewId == R.id.pause)
			{
				if (audioService != null)
				{
					Intent i = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
					startService(i);
				}
			}
			else if (viewId == R.id.stop)
			{
				if (audioService != null)
				{
					Intent i = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
					startService(i);
				}
			}
			else if (viewId == R.id.prev)
			{
				if (isPlayingThisPlaylist())
				{
					Intent i = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
					startService(i);
				}
				else if (playlist != null)
				{
					playlist.moveToPrevious();
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null)
					{
						adapter.notifyDataSetChanged();
					}
					return;
				}
				else
				{
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
			}
			else if (viewId == R.id.next)
			{
				if (isPlayingThisPlaylist())
				{
					Intent i = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
					startService(i);
				}
				else if (playlist != null)
				{
					playlist.moveToNext(Playlist.AdvanceReason.MANUAL);
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null)
					{
						adapter.notifyDataSetChanged();
					}
					return;
				}
				else
				{
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
			}
			else if (viewId == R.id.indicator_shuffle)
			{
				if (getPlayOrder() == Playlist.ShuffleMode.SEQUENTIAL)
				{
					Playlist.ShuffleMode order = Playlist.ShuffleMode.SHUFFLE;
					String toastMessage = getString(R.string.audio_shuffle_is_on);
				}
				else
				{
					Playlist.ShuffleMode order = Playlist.ShuffleMode.SEQUENTIAL;
					String toastMessage = getString(R.string.audio_shuffle_is_off);
				}
			}
			else if (viewId == R.id.indicator_repeat)
			{
				// Without a playlist the cycle starts from OFF, so the first tap selects
				// ONE_TRACK.
				Playlist.RepeatMode mode = playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
				switch (mode)
				{
					case OFF:
						setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
						break;

					case ONE_TRACK:
						setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
						return;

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
	 * Decodes the entries built by onCreateTrackContextMenu. Group 1 is ringtone, 2 notification,
	 * 3 alarm, 4 share, 6 track info, 11 download and play, 12 download, 13 cancel download, 14
	 * and 15 play, 16 pause, 17 stop, 18 rewind, 19 delete. Items with NO_ID and unknown groups go
	 * to the superclass.
	 */
	@Override
	public boolean onContextItemSelected(MenuItem item)
	{
		boolean consumed = true;

		int groupId = item.getGroupId();
		int trackIndex = item.getItemId();

		if (trackIndex != View.NO_ID)
		{
			switch (groupId)
			{
				case 1:
					if (ringtoneEnabled)
					{
						// Write-settings is checked first, and storage permission second inside
						// applyRingtoneWithPermission, so the two grants are collected one after
						// the other.
						if (canWriteSettings())
						{
							applyRingtoneWithPermission(1, trackIndex);
						}
						else
						{
							requestWriteSettingsPermission(1, trackIndex);
						}
					}
					break;

				case 2:
					if (notificationEnabled)
					{
						if (canWriteSettings())
						{
							applyRingtoneWithPermission(2, trackIndex);
						}
						else
						{
							requestWriteSettingsPermission(2, trackIndex);
						}
					}
					break;

				case 3:
					if (alarmEnabled)
					{
						if (canWriteSettings())
						{
							applyRingtoneWithPermission(3, trackIndex);
						}
						else
						{
							requestWriteSettingsPermission(3, trackIndex);
						}
					}
					break;

				case 4:
					if (shareEnabled)
					{
						Intent shareIntent = null;
						if (playlist != null)
						{
							AudioItem shareItem = playlist.getItem(trackIndex);
							if (shareItem != null)
							{
								// describeTrack wraps its text in the listening_to string; the
								// app-name text is used only when the result is empty.
								String description = describeTrack(shareItem);
								if (description.length() == 0)
								{
									description = getString(R.string.listening_to, AppInfo.getAppName(this, defaultNameRes));
								}

								shareIntent = new Intent(Intent.ACTION_SEND);
								shareIntent.setType("text/plain");
								shareIntent.putExtra(Intent.EXTRA_TEXT, description);
							}
							else
							{
								Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
							}
						}
						else
						{
							Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
						}
						if (shareIntent != null)
						{
							startActivity(shareIntent);
						}
					}
					break;

				case 11:
					if (playlist != null)
					{
						AudioItem audioItem = playlist.getItem(trackIndex);
						if (audioItem != null && audioItem.isRemote() && !audioItem.type.isLiveStream())
						{
							// A new request code per selection keeps each track's play
							// PendingIntent separate, so a later download does not replace an
							// earlier one's target.
							int requestCode = IdGenerator.nextId();
							PendingIntent intent = createPlayPendingIntent(this, playlist, trackIndex, audioItem.title, requestCode);
							if (intent != null)
							{
								// With the cache service bound, the download is queued directly
								// together with the play PendingIntent. Otherwise a DOWNLOAD
								// intent starts the service and carries the same PendingIntent in
								// AUTOPLAY_INTENT.
								if (audioCacheService != null)
								{
									audioCacheService.queueDownload(audioItem.url, false, true, intent);
								}
								else
								{
									Intent i = new Intent("com.mivorio.dev128364.app129234.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
									i.putExtra("com.mivorio.dev128364.app129234.extra.FROM_URI", audioItem.url);
									i.putExtra("com.mivorio.dev128364.app129234.extra.AUTOPLAY", true);
									i.putExtra("com.mivorio.dev128364.app129234.extra.AUTOPLAY_INTENT", intent);
									startService(i);
								}

								getAnalyticsEventName();
								getActivityTitleForAnalytics();
								Analytics.trackEvent("Podcast", "Play", "Podcast7934");
							}
							else
							{
								Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
							}
						}
					}
					break;

				case 12:
					if (playlist != null)
					{
						AudioItem audioItem = playlist.getItem(trackIndex);
						if (audioItem != null && audioItem.isRemote() && !audioItem.type.isLiveStream())
						{
							if (audioCacheService != null)
							{
								audioCacheService.startDownload(audioItem.url, false);
							}
							else
							{
								Intent i = new Intent("com.mivorio.dev128364.app129234.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
								i.putExtra("com.mivorio.dev128364.app129234.extra.FROM_URI", audioItem.url);
								i.putExtra("com.mivorio.dev128364.app129234.extra.AUTOPLAY", false);
								startService(i);
							}
						}
					}
					break;

				case 13:
					if (playlist != null && audioCacheService != null)
					{
						AudioItem audioItem = playlist.getItem(trackIndex);
						if (audioItem != null)
						{
							audioCacheService.cancelDownload(audioItem.url);
						}
					}
					break;

				case 15:
				case 14:
					playTrack(trackIndex);
					getAnalyticsEventName();
					getActivityTitleForAnalytics();
					Analytics.trackEvent("Podcast", "Play", "Podcast7934");
					break;

				case 16:
					// Pause and stop act only if the chosen row is the service's current track on
					// this playlist; otherwise the selection does nothing.
					if (audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(trackIndex))
					{

						audioService.playerType = 2;
						audioService.setAutoPlay(true);
						Intent i = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
						startService(i);
					}
					break;

				case 17:
					if (audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(trackIndex))
					{
						audioService.playerType = 2;
						audioService.setAutoPlay(true);
						Intent i = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
						startService(i);
					}
					break;

				case 18:
					if (audioService != null && playlist != null)
					{
						// For the current track, rewind seeks the service to 0 and clears the
						// cached progress. For any other track it clears only the cached progress,
						// which needs the cache service. seek ends up true whenever a row changed,
						// and that triggers a redraw.
						boolean seek = playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(trackIndex);

						if (seek)
						{
							audioService.playerType = 2;
							audioService.setAutoPlay(true);
							audioService.seekTo(0);
							if (audioCacheService != null)
							{
								audioCacheService.setProgress(playlist.getUrl(trackIndex), 0);
							}
						}
						else if (audioCacheService != null)
						{
							audioCacheService.setProgress(playlist.getUrl(trackIndex), 0);
							seek = true;
						}

						if (seek)
						{
							RecyclerView.Adapter adapter = recyclerView.getAdapter();
							if (adapter != null)
							{
								adapter.notifyDataSetChanged();
							}
						}
					}
					break;

				case 19:
					if (playlist != null)
					{
						AudioItem audioItem = playlist.getItem(trackIndex);
						if (audioItem != null)
						{
							if (audioCacheService != null)
							{
								audioCacheService.deleteCachedFile(audioItem.url);
							}
							else
							{
								Intent i = new Intent("com.mivorio.dev128364.app129234.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
								i.putExtra("com.mivorio.dev128364.app129234.extra.FROM_URI", audioItem.url);
								startService(i);
							}
						}
					}
					break;

				// Stores the item and shows the progress dialog; onPrepareDialog for id 3 then
				// starts the fetch that fills dialog 2.
				case 6:
					if (playlist != null)
					{
						AudioItem audioItem = playlist.getItem(trackIndex);
						if (audioItem != null)
						{
							trackInfoItem = audioItem;
							showDialog(3);
						}
					}
					break;

				default:
					consumed = super.onContextItemSelected(item);
					break;
			}
		}
		else
		{
			consumed = super.onContextItemSelected(item);
		}

		return consumed;
	}

	/**
	 * Sets up the list, restores the dialog and refresh state after recreation, and reads
	 * AutoPlayTrack only on a fresh launch. If the playlist manager is idle, an expandable
	 * playlist is requested from the saved file, while a fixed one is built from resources and
	 * shown at once. If the manager is busy, the activity waits for its broadcast and shows the
	 * spinner while it expands.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		broadcastManager = LocalBroadcastManager.getInstance(this);

		setToolbarTitle(R.string.Podcast7934_activity_title);

		recyclerView = (RecyclerView) findViewById(R.id.recycler);
		recyclerView.setHasFixedSize(true);
		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);

		if (defaultNameRes == -1)
		{
			defaultNameRes = AppInfo.getKey(this);
		}

		boolean autoLoadPlaylist = false;
		if (savedInstanceState != null)
		{
			showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			// A load is forced when the activity is recreated with the info dialog open or an info
			// fetch in progress, because those need the playlist back promptly.
			autoLoadPlaylist = showingTrackInfo;
			lastBadTrackHtml = savedInstanceState.getString("LastBad7Html");
			trackInfoItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
			if (trackInfoItem != null)
			{
				autoLoadPlaylist = true;
			}
			trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
			trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
			trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
			trackInfoYear = savedInstanceState.getString("TrackInfoYear");
			trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
			trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
			statusText = savedInstanceState.getString("StatusText");
			if (statusText != null)
			{
				setStatusText(statusText);
			}

			refreshProgressPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		}

		Intent intent = getIntent();
		if (intent != null && savedInstanceState == null)
		{
			autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
			intent.getBooleanExtra("fromNotification", false);
		}

		autoPlayOnResume = false;

		if (!Podcast7934_PlaylistManager.isLoadingOrExpanding(this))
		{
			playlistExpandable = Playlist.isExpandable(this, R.array.Podcast7934_track_types, R.array.Podcast7934_track_files);
			if (playlistExpandable)
			{
				needRefreshAction = true;
				// Maximum age is 0 when forced, otherwise 86400000 ms, which is 24 × 60 × 60 ×
				// 1000, one day.
				long maxAge = showingTrackInfo || autoLoadPlaylist ? 0L : 86400000L;
				requestPlaylistLoad(maxAge);
			}
			else
			{
				// A fixed playlist needs no service round trip: the expander is filled straight
				// from the four resource arrays and built on the main thread.
				Playlist.Expander expander = new Playlist.Expander(this);
				expander.path = "Podcast7934/podcast_playlist_22";
				expander = expander.fromResources(this, R.array.Podcast7934_track_files, R.array.Podcast7934_track_titles, R.array.Podcast7934_track_descriptions,
						R
								.array.Podcast7934_track_types);
				expander.expandMode = Playlist.ExpandMode.MANUAL;
				expander.shuffleMode = getPlayOrder();
				expander.repeatMode = Playlist.RepeatMode.OFF;
				expander.ownerClassName = "com.mivorio.dev128364.app129234.Podcast7934_Episode";

				playlist = expander.build();

				updateAdapter();
			}
		}
		else
		{
			if (savedInstanceState == null)
			{
				playlistExpandable = Playlist.isExpandable(this, R.array.Podcast7934_track_types, R.array.Podcast7934_track_files);
				needRefreshAction = playlistExpandable;
			}

			if (Podcast7934_PlaylistManager.isExpanding(this))
			{
				startRefreshIndicator();
			}
		}

		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		AdLoader.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout), ViewUtils.ScrollDirection.NONE, false);

		WindowManager windowManager = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
		Display display = windowManager.getDefaultDisplay();
		if (display != null)
		{
			displayRotation = display.getRotation();
		}
	}

	/**
	 * Dialogs created here are cached by the managed-dialog mechanism and set up again in
	 * onPrepareDialog each time they show. Id 3 is an indeterminate progress dialog; cancelling it
	 * cancels the fetch, forgets the item and removes the dialog so it is rebuilt next time. Id 2
	 * is the info dialog, whose inflated view is kept in trackInfoView for filling and scroll
	 * saving.
	 */
	@Override
	protected Dialog onCreateDialog(int id)
	{
		Dialog dialog;
		switch (id)
		{
			case 3:
				ProgressDialog progressDialog = new ProgressDialog(this);
				dialog = progressDialog;

				progressDialog.setMessage(getString(R.string.getting_track_info));
				progressDialog.setIndeterminate(true);
				progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener()
				{
					@Override
					public void onCancel(DialogInterface dialog)
					{
						if (trackInfoTask != null)
						{
							trackInfoTask.cancel(true);
							trackInfoTask = null;
							trackInfoItem = null;
							removeDialog(3);
						}
					}
				});
				break;

			case 2:
			{
				trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
				AlertDialog.Builder builder = new AlertDialog.Builder(this).setTitle(R.string.audio_context_menu_track_info).setView(trackInfoView).setPositiveButton(
						android.R.string.ok, new DialogInterface.OnClickListener()
						{
							@Override
							public void onClick(DialogInterface dialog, int which)
							{
								showingTrackInfo = false;
							}
						})
								.setOnCancelListener(new DialogInterface.OnCancelListener()
										{
											@Override
											public void onCancel(DialogInterface dialog)
											{
												showingTrackInfo = false;
											}
										});

				dialog = builder.create();
			}
			return dialog;

			default:
				dialog = super.onCreateDialog(id);
				break;
		}
		return dialog;
	}

	/**
	 * Share is pinned to the toolbar with its icon, or removed. Refresh is kept only when
	 * needRefreshAction is set, and a spinner requested before the menu existed is applied now
	 * that refreshItem is available.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.podcast_list_options_menu, menu);
		boolean visible = false;

		if (showShareAction)
		{
			MenuItem share = menu.findItem(R.id.share);
			if (share != null)
			{
				share.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				if (share != null)
				{
					share.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					share.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		}
		else
		{
			menu.removeItem(R.id.share);
		}

		if (needRefreshAction)
		{
			refreshItem = menu.findItem(R.id.refresh);
			if (refreshProgressPending)
			{
				startRefreshIndicator();
			}
		}
		else
		{
			refreshItem = null;
			menu.removeItem(R.id.refresh);
		}

		visible = true;
		return super.onCreateOptionsMenu(inflater, menu, visible);
	}

	@Override
	public void onDelayedAdLoad()
	{
		super.onDelayedAdLoad();
		AdLoader.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout), ViewUtils.ScrollDirection.NONE, false);
	}

	/**
	 * Cancels any info fetch still running and drops the service reference; unbinding itself
	 * already happened in onStop.
	 */
	@Override
	public void onDestroy()
	{
		if (trackInfoTask != null)
		{
			trackInfoTask.cancel(true);
			trackInfoTask = null;
		}
		trackInfoItem = null;
		audioService = null;
		super.onDestroy();
	}

	/**
	 * Actions that need a new screen set intent and are started after the switch.
	 * Go-to-current-track works only when the service plays this playlist and has a current index,
	 * otherwise it shows a toast. Refresh saves the list position first so updateAdapter can
	 * scroll back after the expanded playlist arrives. Unhandled items fall through to the
	 * superclass.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		boolean consumed = true;
		Intent intent = null;

		switch (item.getItemId())
		{
			case R.id.goto_current_track:
				if (playlist != null && audioService != null)
				{
					boolean isNow = playlist.isSameAs(audioService.getPlaylist());
					int currentTrack = playlist.getCurrentIndex();
					if (isNow && currentTrack != -1)
					{
						intent = new Intent(this, Podcast7934_Episode.class);
						intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
						intent.putExtra("TRACK_INDEX", currentTrack);
						Podcast7934_PlaylistManager.setCurrentPlaylist(playlist);
						break;
					}
				}
				Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
				break;

			case R.id.preferences:
				intent = new Intent(this, PodcastPreferences.class);
				break;


			case R.id.shuffle_mode_off:
			case R.id.shuffle_mode_on:
				Playlist.ShuffleMode order = item.getItemId() == R.id.shuffle_mode_off ? Playlist.ShuffleMode.SEQUENTIAL :
						Playlist.ShuffleMode.SHUFFLE;
				consumed = false;
				break;

			case R.id.repeat_mode_off:
				if (playlist != null)
				{
					setRepeatMode(Playlist.RepeatMode.OFF, null);
				}
				else
				{
					consumed = false;
				}
				break;

			case R.id.repeat_mode_single:
				if (playlist != null)
				{
					setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
				}
				else
				{
					consumed = false;
				}
				break;

			case R.id.repeat_mode_all:
				if (playlist != null)
				{
					setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
				}
				else
				{
					consumed = false;
				}
				break;

			case R.id.refresh:
			{
				saveListState();
				refreshPlaylist();

				getAnalyticsEventName();
				getActivityTitleForAnalytics();

				Analytics.trackEvent("Podcast", "Refresh", "Podcast7934");
				Analytics.trackEvent("Podcast", "Refresh", null);
			}
			break;

			case R.id.stop:
				if (audioService != null)
				{
					Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
					startService(stopIntent);
				}
				break;

			// With an active service, the share text is the now-playing title plus the current
			// item's URL; the no_track placeholder text is not used as a title. Otherwise the
			// playlist's current item is described. If either way yields no text, the app name is
			// used.
			case R.id.share:
				String description = "";
				if (audioService != null && audioService.isActive())
				{
					String title = audioService.getNowPlayingText();
					if (title != null && title.length() > 0)
					{
						if (!title.equals(getString(R.string.no_track)))
						{
							description = getString(R.string.listening_to, title);
						}
					}
					AudioItem audioItem = audioService.getCurrentItem();
					if (audioItem != null)
					{
						if (description.length() > 0)
						{
							description += " ";
						}
						description += audioItem.url;
					}
				}
				else if (playlist != null && playlist.getCurrentIndex() != -1)
				{
					AudioItem audioItem = playlist.getCurrentItem();
					description = describeTrack(audioItem);
				}
				if (description.length() == 0)
				{
					description = getString(R.string.listening_to, AppInfo.getAppName(this, defaultNameRes));
				}

				Intent shareIntent = new Intent(Intent.ACTION_SEND);
				shareIntent.setType("text/plain");
				shareIntent.putExtra(Intent.EXTRA_TEXT, description);
				startActivity(shareIntent);
				break;

			default:
				consumed = false;
				break;
		}

		if (intent != null)
		{
			startActivity(intent);
		}

		return consumed || super.onOptionsItemSelected(item);
	}

	/**
	 * The list position and player state are saved on every pause, so a later
	 * restoreScrollPosition or refresh sees fresh values.
	 */
	@Override
	public void onPause()
	{
		super.onPause();
		saveListState();
		configChanging = false;
	}

	/**
	 * Runs each time a managed dialog is shown. For id 3 it starts the fetch for trackInfoItem:
	 * stream metadata for live streams with a new URL, immediate info with empty stats for a URL
	 * recorded as bad, an asset descriptor task for bundled files, and a remote task otherwise. A
	 * missing item or an asset that can't be opened posts an error runnable instead.
	 */
	@Override
	protected void onPrepareDialog(int id, Dialog dialog)
	{
		super.onPrepareDialog(id, dialog);

		switch (id)
		{
			case 3:
			{
				AudioItem item = trackInfoItem;
				if (item != null)
				{
					if (item.type.isLiveStream())
					{
						if (isNewTrackHtml(item.url))
						{
							trackInfoItem = item;

							StreamMetadataTask.Receiver callback = new TrackInfoStreamCallback(this, item);

							StreamMetadataTask task = new StreamMetadataTask(callback);
							trackInfoTask = task;
							task.execute(item.url);
						}
						else
						{
							showTrackInfo(item, ListenerStats.empty());
						}
					}
					else
					{
						trackInfoItem = item;

						TrackInfoTask.OnCompleteListener callback = new MetadataLoadedCallback(this, item);
						if (item.isAsset())
						{
							AssetTrackInfoTask task = new AssetTrackInfoTask(callback);
							trackInfoTask = task;
							try
							{
								String uri = item.url;
								String assetFolder = playlist != null ? playlist.folder : null;
								// Asset path example: folder "podcasts" and url "ep1.mp3" give
								// "podcasts/ep1.mp3"; a null or empty folder leaves the url as it
								// is.
								String path = assetFolder != null && !"".equals(assetFolder) ? assetFolder + "/" + uri : uri;
								AssetFileDescriptor fd = getAssets().openFd(path);
								task.execute(fd);
							}
							catch (IOException e)
							{
								e.printStackTrace();
								trackInfoTask = null;
								trackInfoItem = null;
								if (handler != null)
								{
									handler.post(new ShowTrackInfoErrorRunnable(this, item));
								}
							}
						}
						else
						{
							RemoteTrackInfoTask task = new RemoteTrackInfoTask(callback);
							trackInfoTask = task;
							task.execute(item.url);
						}
					}
				}
				else
				{
					if (handler != null)
					{
						handler.post(new UnableToGetTrackInfoRunnable(this));
					}
					Analytics.trackEvent("Podcast", "Show Track Info", "Error (AudioItem null)");
				}
				return;
			}

			// Each section's heading, divider and text are shown only when the field is non-empty,
			// and set to GONE otherwise so no empty headings appear; an empty title falls back to
			// track_has_no_title.
			case 2:
				if (showingTrackInfo)
				{
					if (trackInfoView != null)
					{

						TextView title = (TextView) trackInfoView.findViewById(R.id.title_text);
						if (title != null)
						{
							title.setText(trackInfoTitle != null && trackInfoTitle.length() > 0 ? trackInfoTitle :
									getString(R.string.track_has_no_title));
						}
						View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
						View artistLine = trackInfoView.findViewById(R.id.artist_line);
						TextView artistText = (TextView) trackInfoView.findViewById(R.id.artist_text);

						if (trackInfoArtist != null && trackInfoArtist.length() > 0)
						{
							if (artistHeading != null)
							{
								artistHeading.setVisibility(View.VISIBLE);
							}
							if (artistLine != null)
							{
								artistLine.setVisibility(View.VISIBLE);
							}
							if (artistText != null)
							{
								artistText.setText(trackInfoArtist);
								artistText.setVisibility(View.VISIBLE);
							}
						}
						else
						{
							if (artistHeading != null)
							{
								artistHeading.setVisibility(View.GONE);
							}
							if (artistLine != null)
							{
								artistLine.setVisibility(View.GONE);
							}
							if (artistText != null)
							{
								artistText.setVisibility(View.GONE);
							}
						}

						View albumHeading = trackInfoView.findViewById(R.id.album_heading);
						View albumLine = trackInfoView.findViewById(R.id.album_line);
						TextView albumText = (TextView) trackInfoView.findViewById(R.id.album_text);

						if (trackInfoAlbum != null && trackInfoAlbum.length() > 0)
						{
							if (albumHeading != null)
							{
								albumHeading.setVisibility(View.VISIBLE);
							}
							if (albumLine != null)
							{
								albumLine.setVisibility(View.VISIBLE);
							}
							if (albumText != null)
							{
								albumText.setText(trackInfoAlbum);
								albumText.setVisibility(View.VISIBLE);
							}
						}
						else
						{
							if (albumHeading != null)
							{
								albumHeading.setVisibility(View.GONE);
							}
							if (albumLine != null)
							{
								albumLine.setVisibility(View.GONE);
							}
							if (albumText != null)
							{
								albumText.setVisibility(View.GONE);
							}
						}

						View yearHeading = trackInfoView.findViewById(R.id.year_heading);
						View yearLine = trackInfoView.findViewById(R.id.year_line);
						TextView yearText = (TextView) trackInfoView.findViewById(R.id.year_text);

						if (trackInfoYear != null && trackInfoYear.length() > 0)
						{

							if (yearHeading != null)
							{
								yearHeading.setVisibility(View.VISIBLE);
							}
							if (yearLine != null)
							{
								yearLine.setVisibility(View.VISIBLE);
							}
							if (yearText != null)
							{
								yearText.setText(trackInfoYear);
								yearText.setVisibility(View.VISIBLE);
							}
						}
						else
						{
							if (yearHeading != null)
							{
								yearHeading.setVisibility(View.GONE);
							}
							if (yearLine != null)
							{
								yearLine.setVisibility(View.GONE);
							}
							if (yearText != null)
							{
								yearText.setVisibility(View.GONE);
							}
						}

						View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
						View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
						TextView shoutcastText = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);

						if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0)
						{
							if (shoutcastHeading != null)
							{
								shoutcastHeading.setVisibility(View.VISIBLE);
							}
							if (shoutcastLine != null)
							{
								shoutcastLine.setVisibility(View.VISIBLE);
							}
							if (shoutcastText != null)
							{
								shoutcastText.setText(trackInfoShoutcast);
								shoutcastText.setVisibility(View.VISIBLE);
							}
						}
						else
						{
							if (shoutcastHeading != null)
							{
								shoutcastHeading.setVisibility(View.GONE);
							}
							if (shoutcastLine != null)
							{
								shoutcastLine.setVisibility(View.GONE);
							}
							if (shoutcastText != null)
							{
								shoutcastText.setVisibility(View.GONE);
							}
						}

						View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
						View descriptionLine = trackInfoView.findViewById(R.id.description_line);
						TextView descriptionText = (TextView) trackInfoView.findViewById(R.id.description_text);

						if (trackInfoDescription != null && trackInfoDescription.length() > 0)
						{
							if (descriptionHeading != null)
							{
								descriptionHeading.setVisibility(View.VISIBLE);
							}
							if (descriptionLine != null)
							{
								descriptionLine.setVisibility(View.VISIBLE);
							}
							if (descriptionText != null)
							{
								descriptionText.setText(trackInfoDescription);
								descriptionText.setVisibility(View.VISIBLE);

								final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
								if (scrollView != null)
								{
									// Posted so the scroll runs after layout; before the text has
									// been laid out the scroll view has no content height and the
									// saved offset would not apply.
									scrollView.post(new Runnable()
									{
										@Override
										public void run()
										{
											scrollView.scrollTo(0, trackInfoScrollY);
										}
									});
								}
							}
						}
						else
						{
							if (descriptionHeading != null)
							{
								descriptionHeading.setVisibility(View.GONE);
							}
							if (descriptionLine != null)
							{
								descriptionLine.setVisibility(View.GONE);
							}
							if (descriptionText != null)
							{
								descriptionText.setVisibility(View.GONE);
							}
						}
					}
				}
				return;
		}
	}

	/**
	 * Shows go-to-current-track under the same condition its handler checks.
	 * supportInvalidateOptionsMenu after a service connect or a playlist load makes this run
	 * again.
	 */
	@Override
	public boolean onPrepareOptionsMenu(Menu menu)
	{
		MenuItem gotoCurrentTrack = menu.findItem(R.id.goto_current_track);
		if (gotoCurrentTrack != null)
		{
			boolean visible = false;
			if (playlist != null && audioService != null)
			{
				boolean isNow = playlist.isSameAs(audioService.getPlaylist());
				int currentTrack = playlist.getCurrentIndex();
				if (isNow && currentTrack != -1)
				{
					visible = true;
				}
			}
			gotoCurrentTrack.setVisible(visible);
		}

		return super.onPrepareOptionsMenu(menu);
	}

	/**
	 * Codes 1 to 3 are the ringtone kinds passed as request codes. A grant finishes the job with
	 * the parked track index, and a denial does nothing. The parked request is cleared in every
	 * case, including codes handed to the superclass.
	 */
	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
	{
		switch (requestCode)
		{
			case 1:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
				{
					setRingtoneForItem(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
				}
				break;

			case 2:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
				{
					setRingtoneForItem(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
				}
				break;

			case 3:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
				{
					setRingtoneForItem(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
				}
				break;

			default:
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
				break;
		}
		pendingRequestCode = -1;
		pendingTrackIndex = -1;
	}

	/**
	 * On return to the foreground an expandable playlist is refreshed according to the manager's
	 * last recorded status: EXPANDED leads to a new expansion, SAVED to a load at most one day
	 * old. The ad timer is reset first.
	 */
	@Override
	protected void onRestart()
	{
		super.onRestart();

		if (playlistExpandable)
		{
			AdLoader.resetAdTimer();

			PlaylistStatus status = Podcast7934_PlaylistManager.readStatus(this);
			if (status == PlaylistStatus.EXPANDED)
			{
				refreshPlaylist();
			}
			else if (status == PlaylistStatus.SAVED)
			{
				requestPlaylistLoad(86400000L);
			}
		}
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
	public Object onRetainCustomNonConfigurationInstance()
	{
		configChanging = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	/**
	 * Writes every key that onCreate reads back. The dialog's scroll offset is taken live from its
	 * scroll view, but only while the info dialog is showing.
	 */
	@Override
	public void onSaveInstanceState(Bundle outState)
	{
		super.onSaveInstanceState(outState);
		if (trackInfoItem != null)
		{
			outState.putParcelable("GettingTrackInfo", trackInfoItem);
		}
		outState.putString("LastBad7Html", lastBadTrackHtml);
		outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
		if (showingTrackInfo)
		{
			if (trackInfoView != null)
			{
				View scrollView = trackInfoView.findViewById(R.id.scrollview);
				if (scrollView != null)
				{
					trackInfoScrollY = scrollView.getScrollY();
					outState.putInt("TrackInfoScrollY", trackInfoScrollY);
				}
			}
		}
		outState.putString("TrackInfoTitle", trackInfoTitle);
		outState.putString("TrackInfoAlbum", trackInfoAlbum);
		outState.putString("TrackInfoArtist", trackInfoArtist);
		outState.putString("TrackInfoYear", trackInfoYear);
		outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
		outState.putString("TrackInfoDescription", trackInfoDescription);
		outState.putBoolean("StartProgressWhenActionReady", refreshProgressPending);
		outState.putBoolean("NeedRefreshAction", needRefreshAction);
		outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
		outState.putString("StatusText", statusText);
	}

	/**
	 * Binds the audio service with a START intent without starting it; it is started later by the
	 * play intents. The cache service is both started and bound with BIND_IMPORTANT. The bind
	 * guards keep a pending connection from being bound twice. Each receiver is registered only if
	 * it is null, and LocalBroadcastManager keeps the broadcasts inside the app process.
	 */
	@Override
	public void onStart()
	{
		super.onStart();

		playerType = PodcastPreferences.getDefaultPlayMode(this);

		if (!audioBound && !audioStartRequested)
		{
			audioStartRequested = true;
			Intent i = new Intent("com.mivorio.dev128364.app129234.audio.action.START", null, this, AudioService.class);
			i.putExtra("com.mivorio.dev128364.app129234.extra.PLAYER_TYPE", 2);
			bindService(i, audioConnection, Context.BIND_AUTO_CREATE);
		}

		if (!cacheBound && !cacheStarted)
		{
			cacheStarted = true;
			Intent i = new Intent("com.mivorio.dev128364.app129234.AudioCache.action.START", null, getApplicationContext(), AudioCacheService.class);
			startService(i);
			bindService(i, cacheConnection, Context.BIND_AUTO_CREATE | Context.BIND_IMPORTANT);
		}
		else if (cacheBound)
		{
			// When the cache is already bound, the shared cache file is selected again and this
			// screen's file preloaded, just as the connection callback does.
			if (audioCacheService != null)
			{
				audioCacheService.switchFile("audio_cache.dat");
				audioCacheService.preloadFile("Podcast7934_cache.dat");
			}
		}

		if (audioCacheReceiver == null)
		{
			IntentFilter filter = new IntentFilter("com.mivorio.dev128364.app129234.AudioCache.broadcast.DOWNLOADED");
			filter.addAction("com.mivorio.dev128364.app129234.AudioCache.broadcast.STATUS_CHANGE");
			filter.addAction("com.mivorio.dev128364.app129234.AudioCache.broadcast.ALREADY_IN_CACHE");
			filter.addAction("com.mivorio.dev128364.app129234.AudioCache.broadcast.DELETED");
			filter.addAction("com.mivorio.dev128364.app129234.AudioCache.broadcast.LOADED");
			filter.addAction("com.mivorio.dev128364.app129234.AudioCache.broadcast.CANCELLED");
			filter.addAction("com.mivorio.dev128364.app129234.AudioCache.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			audioCacheReceiver = new AudioCacheServiceReceiver();

			if (audioCacheReceiver != null)
			{
				broadcastManager.registerReceiver(audioCacheReceiver, filter);
			}
		}

		if (audioServiceReceiver == null)
		{
			IntentFilter filter = new IntentFilter("com.mivorio.dev128364.app129234.broadcast.STATE_CHANGED");
			filter.addAction("com.mivorio.dev128364.app129234.broadcast.NOW_PLAYING_TEXT_CHANGED");
			filter.addAction("com.mivorio.dev128364.app129234.broadcast.POSITION_CHANGED");
			filter.addAction("com.mivorio.dev128364.app129234.broadcast.TRACK_CHANGED");
			filter.addAction("com.mivorio.dev128364.app129234.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			audioServiceReceiver = new AudioServiceReceiver();
			if (audioServiceReceiver != null)
			{
				broadcastManager.registerReceiver(audioServiceReceiver, filter);
			}
		}

		if (ringtoneReceiver == null)
		{
			IntentFilter filter = new IntentFilter("com.mivorio.dev128364.app129234.SetRingtoneService.RINGTONE_SET");
			filter.addAction("com.mivorio.dev128364.app129234.SetRingtoneService.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			ringtoneReceiver = new SetRingtoneReceiver();
			if (ringtoneReceiver != null)
			{
				broadcastManager.registerReceiver(ringtoneReceiver, filter);
			}
		}

		if (playlistReceiver == null)
		{
			IntentFilter filter = new IntentFilter("com.mivorio.dev128364.app129234.Podcast7934.PlaylistManager.broadcast.PLAYLIST_LOADED");
			filter.addAction("com.mivorio.dev128364.app129234.Podcast7934.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction("com.mivorio.dev128364.app129234.Podcast7934.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filter.addAction("com.mivorio.dev128364.app129234.Podcast7934.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filter.addAction("com.mivorio.dev128364.app129234.Podcast7934.PlaylistManager.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistReceiver = new PlaylistManagerReceiver();
			if (playlistReceiver != null)
			{
				broadcastManager.registerReceiver(playlistReceiver, filter);
			}
		}
	}

	/**
	 * Mirrors onStart. An expandable playlist is saved unless the manager is already saving or
	 * expanding, then the sync task is cancelled and both services unbound. The adapter drops its
	 * cache manager before the cache binding is released. Receivers are unregistered, cached views
	 * cleared and the spinner stopped.
	 */
	@Override
	public void onStop()
	{
		super.onStop();

		if (playlistExpandable && Podcast7934_PlaylistManager.isSavingOrExpanding(this) == false)
		{
			savePlaylist();
		}

		if (cacheSyncTask != null)
		{
			cacheSyncTask.cancel(true);
			cacheSyncTask = null;
		}

		if (audioBound)
		{
			unbindService(audioConnection);
			audioBound = false;
			audioStartRequested = false;
		}

		PodcastListAdapter adapter = (PodcastListAdapter) recyclerView.getAdapter();
		if (adapter != null)
		{
			adapter.setCacheManager((CacheManager) null);
		}

		// A cache save is requested with the current reference before the binding is dropped and
		// the field cleared.
		AudioCacheService.requestSave(this, audioCacheService);
		if (cacheBound)
		{
			unbindService(cacheConnection);
			cacheBound = false;
			cacheStarted = false;
			audioCacheService = null;
		}
		if (audioCacheReceiver != null)
		{
			broadcastManager.unregisterReceiver(audioCacheReceiver);
			audioCacheReceiver = null;
		}
		if (audioServiceReceiver != null)
		{
			broadcastManager.unregisterReceiver(audioServiceReceiver);
			audioServiceReceiver = null;
		}
		if (ringtoneReceiver != null)
		{
			broadcastManager.unregisterReceiver(ringtoneReceiver);
			ringtoneReceiver = null;
		}
		if (playlistReceiver != null)
		{
			broadcastManager.unregisterReceiver(playlistReceiver);
			playlistReceiver = null;
		}

		trackTitleView = null;
		seekBar = null;
		stopRefreshIndicator();
	}

	/**
	 * -1 means no swatch color was found, so the previous toolbar color is kept.
	 */
	@Override
	protected void onToolbarSwatchReady(int swatchColor, int swatchTextColor)
	{
		if (swatchColor != -1)
		{
			toolbarColor = swatchColor;
		}
	}

	@Override
	protected void onUserLeaveHint()
	{
	}

	/**
	 * Before Android M the permission to write settings is granted at install time, so only M and
	 * later ask the system.
	 */
	private boolean canWriteSettings()
	{
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
		{
			return Settings.System.canWrite(this);
		}
		else
		{
			return true;
		}
	}

	/**
	 * A null TelephonyManager counts as having telephony, so only a device that reports
	 * PHONE_TYPE_NONE is refused a ringtone.
	 */
	private boolean hasTelephony()
	{
		TelephonyManager manager = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
		return manager == null || manager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
	}

	@Override
	protected void setContentView()
	{
		setContentView(R.layout.audio_main);
	}

	private static boolean isExternalStorageMounted()
	{
		boolean mounted = Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
		return mounted;
	}

	/**
	 * Replaces the refresh action with the progress layout. If the menu hasn't been built yet, it
	 * leaves refreshProgressPending set, and onCreateOptionsMenu starts the spinner later.
	 */
	private void startRefreshIndicator()
	{
		boolean setPending = true;
		if (refreshItem != null)
		{
			MenuItemCompat.setActionView(refreshItem, R.layout.refresh_progress);
			setPending = false;
		}
		refreshProgressPending = setPending;
	}

	/**
	 * Clears the pending flag even when there is no menu item, so a later menu creation won't
	 * start a spinner after the work is done.
	 */
	private void stopRefreshIndicator()
	{
		if (refreshItem != null)
		{
			MenuItemCompat.setActionView(refreshItem, (View) null);
		}
		refreshProgressPending = false;
	}

	/**
	 * Publishes the playlist in the manager's static slot and then starts SAVE with the playlist
	 * file name.
	 */
	private void savePlaylist()
	{
		Intent intent = new Intent("com.mivorio.dev128364.app129234.Podcast7934.PlaylistManager.action.SAVE", null, this, Podcast7934_PlaylistManager.class);
		intent.putExtra("com.mivorio.dev128364.app129234.PlaylistManager.extra.FILENAME", "Podcast7934_playlist.json");
		Podcast7934_PlaylistManager.setCurrentPlaylist(playlist);
		startService(intent);
	}

	public class SetRingtoneReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();
			if ("com.mivorio.dev128364.app129234.SetRingtoneService.RINGTONE_SET".equals(action))
			{

			}
			else if ("com.mivorio.dev128364.app129234.SetRingtoneService.ERROR".equals(action))
			{

			}
		}
	}

	/**
	 * STATUS_CHANGE and LOADED redraw the rows. LOADED for either of the two cache files also
	 * restarts the sync task against the freshly loaded entries. DELETED shows a toast only when
	 * the URL belongs to this playlist, and ERROR shows the message when it is non-empty.
	 */
	public class AudioCacheServiceReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();
			if ("com.mivorio.dev128364.app129234.AudioCache.broadcast.STATUS_CHANGE".equals(action))
			{
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null)
				{
					adapter.notifyDataSetChanged();
				}
			}
			else if ("com.mivorio.dev128364.app129234.AudioCache.broadcast.DOWNLOADED".equals(action) || "com.mivorio.dev128364.app129234.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action))
			{
				String fromURI = intent.getStringExtra("com.mivorio.dev128364.app129234.extra.FROM_URI");
				if (fromURI != null && fromURI.length() > 0 && playlist != null)
				{
					playlist.indexOfUrl(fromURI);
				}
			}
			else if ("com.mivorio.dev128364.app129234.AudioCache.broadcast.DELETED".equals(action))
			{
				String fromURI = intent.getStringExtra("com.mivorio.dev128364.app129234.extra.FROM_URI");
				if (fromURI != null && fromURI.length() > 0 && playlist != null)
				{
					if (playlist.indexOfUrl(fromURI) != -1)
					{
						Toast.makeText(Podcast7934.this, R.string.downloaded_file_deleted, Toast.LENGTH_LONG).show();
					}
				}
			}
			else if ("com.mivorio.dev128364.app129234.AudioCache.broadcast.LOADED".equals(action))
			{
				String fileName = intent.getStringExtra("com.mivorio.dev128364.app129234.extra.FILENAME");
				if (fileName != null)
				{
					if (fileName.equals("audio_cache.dat") ||
							fileName.equals("Podcast7934_cache.dat"))
					{

						if (cacheSyncTask != null)
						{
							cacheSyncTask.cancel(true);
						}
						cacheSyncTask = new CacheSyncTask();
						if (cacheSyncTask != null)
						{
							cacheSyncTask.execute();
						}

						RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if (adapter != null)
						{
							adapter.notifyDataSetChanged();
						}
					}
				}
			}
			else if ("com.mivorio.dev128364.app129234.AudioCache.broadcast.CANCELLED".equals(action))
			{

			}
			else if ("com.mivorio.dev128364.app129234.AudioCache.broadcast.ERROR".equals(action))
			{
				String message = intent.getStringExtra("com.mivorio.dev128364.app129234.extra.ERROR_MESSAGE");
				if (message != null && message.length() > 0)
				{
					Toast.makeText(Podcast7934.this, message, Toast.LENGTH_LONG).show();
				}
			}
		}
	}

	/**
	 * Every broadcast is ignored unless the service is playing this playlist, so another screen's
	 * playback doesn't touch this list. STATE_CHANGED redraws the rows, POSITION_CHANGED moves the
	 * seek bar and time label, and ERROR puts the message in the title.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();
			if (!isPlayingThisPlaylist())
			{
				return;
			}
			if ("com.mivorio.dev128364.app129234.broadcast.STATE_CHANGED".equals(action))
			{
				String state = intent.getStringExtra("com.mivorio.dev128364.app129234.extra.STATE");
				int type = intent.getIntExtra("com.mivorio.dev128364.app129234.extra.PLAYER_TYPE", 0);

				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null)
				{
					adapter.notifyDataSetChanged();
				}
			}
			else if ("com.mivorio.dev128364.app129234.broadcast.POSITION_CHANGED".equals(action))
			{
				if (seekBar != null)
				{
					int position = intent.getIntExtra("com.mivorio.dev128364.app129234.extra.SEEK_POSITION", 0);
					seekBar.setProgress(position);
					if (currentTimeView == null)
					{
						currentTimeView = (TextView) findViewById(R.id.time_current);
					}
					if (currentTimeView != null)
					{
						currentTimeView.setText(TimeFormatter.formatTime(position));
					}
				}
			}
			else if ("com.mivorio.dev128364.app129234.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
			{

			}
			else if ("com.mivorio.dev128364.app129234.broadcast.TRACK_CHANGED".equals(action))
			{

			}
			else if ("com.mivorio.dev128364.app129234.broadcast.ERROR".equals(action))
			{
				String message = intent.getStringExtra("com.mivorio.dev128364.app129234.extra.ERROR_MESSAGE");
				if (message != null)
				{
					setStatusText(message);
				}
			}
		}
	}

	/**
	 * LOADED and EXPANDED adopt the manager's current playlist, force repeat OFF and the play
	 * order from getPlayOrder, reconcile it with the service and refresh the adapter. LOADED also
	 * saves it again. NOT_LOADED falls back to expanding from resources, and ERROR_EXPANDING stops
	 * the spinner.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();
			if ("com.mivorio.dev128364.app129234.Podcast7934.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
			{
				// Decided before the field is replaced, so it compares the service with the
				// playlist that was on screen until now.
				boolean continuePlaying = audioService != null &&
						(audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist));
				Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
				Playlist.ShuffleMode order = getPlayOrder();
				Playlist loadedList = Podcast7934_PlaylistManager.getCurrentPlaylist();
				if (loadedList != null)
				{

					playlist = loadedList;

					playlist.repeatMode = repeatMode;

					playlist.shuffleMode = order;
					syncPlaylistWithService(playlist);
					updateAdapter();
					savePlaylist();

					if (continuePlaying)
					{
						audioService.setPlaylist(playlist);
						audioService.playerType = 2;
					}

					supportInvalidateOptionsMenu();
				}
			}
			else if ("com.mivorio.dev128364.app129234.Podcast7934.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
			{
				refreshPlaylist();
			}
			else if ("com.mivorio.dev128364.app129234.Podcast7934.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
			{
				boolean continuePlaying = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist));
				Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
				Playlist.ShuffleMode order = getPlayOrder();
				Playlist loadedList = Podcast7934_PlaylistManager.getCurrentPlaylist();
				if (loadedList != null)
				{

					playlist = loadedList;

					playlist.repeatMode = repeatMode;

					playlist.shuffleMode = order;

					syncPlaylistWithService(playlist);
					updateAdapter();

					if (continuePlaying)
					{
						audioService.setPlaylist(playlist);
						audioService.playerType = 2;
					}

					supportInvalidateOptionsMenu();
				}
				stopRefreshIndicator();
			}
			else if ("com.mivorio.dev128364.app129234.Podcast7934.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action))
			{

			}
			else if ("com.mivorio.dev128364.app129234.Podcast7934.PlaylistManager.broadcast.ERROR".equals(action))
			{
				String status = intent.getStringExtra("com.mivorio.dev128364.app129234.PlaylistManager.extra.STATUS");
				if (status != null)
				{
					// valueOf throws IllegalArgumentException for a status name that is not a
					// PlaylistStatus constant.
					PlaylistStatus playlistStatus = PlaylistStatus.valueOf(status);

					switch (playlistStatus)
					{
						case EXPANDED:
							break;

						case SAVED:
							break;

						case ERROR_EXPANDING:
							stopRefreshIndicator();
							break;

						default:
							break;
					}
				}
			}
		}
	}

	/**
	 * Reconciles each cache entry of the playlist with the keep and auto-download settings on a
	 * background thread, and returns whether anything changed so onPostExecute can redraw. A kept
	 * entry loses its flag unless keep-downloads is on and its file exists. A downloaded, unkept
	 * entry becomes kept under the same test, or is reset to NONE. isCancelled is checked per item
	 * so a superseding task ends quickly.
	 */
	final class CacheSyncTask extends AsyncTask
	{
		@Override
		protected Object doInBackground(Object[] params)
		{
			// A local snapshot, so the loop keeps one service reference even if the field changes
			// while it runs.
			final AudioCacheService audioCacheService = Podcast7934.this.audioCacheService;
			boolean changed = false;
			if (playlist != null && audioCacheService != null)
			{
				boolean keepCacheFlagOn = CacheSettings.isKeepDownloadsEnabled();
				boolean queueDownloads = CacheSettings.isAutoDownloadEnabled();

				if (audioService != null)
				{
					boolean continuePlaying = playlist.isSameAs(audioService.getPlaylist());
					// When the service is on another playlist, the items are compared with the
					// empty placeholder item instead of a playing one.
					AudioItem playingItem = continuePlaying ? audioService.getCurrentItem() : AudioItem.empty();
					int count = playlist.size();
					for (int i = 0; i < count; i++)
					{
						if (isCancelled())
						{
							break;
						}
						AudioItem item = playlist.getItem(i);
						if (item != null)
						{
							String fileName = item.url;
							boolean isSame = item.isSameAs(playingItem);
							if (audioCacheService.isInCache(fileName))
							{
								CacheItem cacheItem = audioCacheService.getItem(fileName);
								if (cacheItem.keep)
								{
									boolean keepFile = keepCacheFlagOn && audioCacheService != null && cacheItem.fileName != null &&
											cacheItem.fileName.length() > 0 && new File(audioCacheService.getFilePath(cacheItem.fileName)).exists();
									if (!keepFile)
									{
										audioCacheService.setKeepFlag(fileName, false);
										changed = true;
									}
								}
								else
								{
									if (cacheItem.state == CacheItem.CacheState.DOWNLOADED)
									{
										boolean keepFile = keepCacheFlagOn && audioCacheService != null && cacheItem.fileName != null &&
												cacheItem.fileName.length() > 0 && new File(audioCacheService.getFilePath(cacheItem.fileName)).exists();
										if (keepFile)
										{
											audioCacheService.setKeepFlag(fileName, true);
										}
										else
										{
											audioCacheService.setStatus(fileName, CacheItem.CacheState.NONE);
										}
										changed = true;
									}
								}
								CacheItem.CacheState cacheState = cacheItem.state;
								// With auto-download on, queued remote non-live items are started.
								// Entries marked playing or streaming that are not the service's
								// current item become STOPPED.
								if (queueDownloads && cacheState == CacheItem.CacheState.QUEUED)
								{
									if (item.isRemote() && !item.type.isLiveStream())
									{
										audioCacheService.startDownload(item.url, false);
									}
								}
								else if (cacheState == CacheItem.CacheState.PLAYING || cacheState == CacheItem.CacheState.STREAMING)
								{
									if (!continuePlaying || !isSame)
									{
										audioCacheService.setStatus(fileName, CacheItem.CacheState.STOPPED);
										changed = true;
									}
								}
							}
							// The playing item's entry is set from the service: STREAMING or
							// PLAYING while playing, PAUSED while paused, and left alone in any
							// other state.
							if (continuePlaying && isSame)
							{
								CacheItem.CacheState state = null;
								if (audioService.isPlaying())
								{
									state = audioService.isStreaming() ? CacheItem.CacheState.STREAMING : CacheItem.CacheState.PLAYING;
								}
								else if (audioService.isPaused())
								{
									state = CacheItem.CacheState.PAUSED;
								}
								if (state != null)
								{
									audioCacheService.setStatus(fileName, state);
									changed = true;
								}
							}
						}
					}
				}
				else
				{
					int count = playlist.size();
					for (int i = 0; i < count; i++)
					{
						if (isCancelled())
						{
							break;
						}
						AudioItem item = playlist.getItem(i);
						if (item != null)
						{
							String fileName = item.url;
							if (audioCacheService.isInCache(fileName))
							{
								CacheItem cacheItem = audioCacheService.getItem(fileName);
								if (cacheItem.keep)
								{
									boolean keepFile = keepCacheFlagOn && audioCacheService != null && cacheItem.fileName != null &&
											cacheItem.fileName.length() > 0 && new File(audioCacheService.getFilePath(cacheItem.fileName)).exists();
									if (keepFile)
									{
										continue;
									}
									audioCacheService.setKeepFlag(fileName, false);
									changed = true;
								}
								else
								{
									if (cacheItem.state == CacheItem.CacheState.DOWNLOADED)
									{
										boolean keepFile = keepCacheFlagOn && audioCacheService != null && cacheItem.fileName != null &&
												cacheItem.fileName.length() > 0 && new File(audioCacheService.getFilePath(cacheItem.fileName)).exists();
										if (keepFile)
										{
											audioCacheService.setKeepFlag(fileName, true);
										}
										else
										{
											audioCacheService.setStatus(fileName, CacheItem.CacheState.NONE);
										}
										changed = true;
									}
								}
							}
						}
					}
				}
			}
			else if (playlist != null)
			{

			}
			return changed;
		}

		@Override
		protected void onCancelled()
		{
		}

		@Override
		protected void onPostExecute(Object result)
		{
			// The result is the Boolean returned by doInBackground; a cancelled task skips the
			// redraw, since a newer one will do it.
			if (!isCancelled() && (Boolean) result)
			{
				if (recyclerView != null)
				{
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null)
					{
						adapter.notifyDataSetChanged();
					}
				}
			}
		}
	}

	/**
	 * Takes the service from the LocalBinder's reference. A service with no playlist, or an empty
	 * one, receives this one. If it already holds the same playlist, the service's instance is
	 * adopted so the list and the player share state. A new sync is then started, and any pending
	 * auto-play is used up here if updateAdapter has not already done so.
	 */
	private ServiceConnection audioConnection = new ServiceConnection()
	{
		public void onServiceConnected(final ComponentName className, final IBinder service)
		{

			audioService = (AudioService) ((LocalBinder) service).serviceReference.get();
			audioBound = true;

			if (playlist != null && audioService != null)
			{
				Playlist otherPlaylist = audioService.getPlaylist();
				if (otherPlaylist == null || otherPlaylist.size() == 0)
				{

					audioService.setPlaylist(playlist);
					audioService.playerType = 2;
					audioService.setAutoPlay(true);
				}
				else if (playlist.isSameAs(otherPlaylist))
				{

					playlist = otherPlaylist;
					audioService.playerType = 2;
					audioService.setAutoPlay(true);
					PodcastListAdapter adapter = (PodcastListAdapter) recyclerView.getAdapter();
					if (adapter != null)
					{
						adapter.setPlaylist(otherPlaylist);
					}
				}

				if (cacheSyncTask != null)
				{
					cacheSyncTask.cancel(true);
				}
				cacheSyncTask = new CacheSyncTask();
				if (cacheSyncTask != null)
				{
					cacheSyncTask.execute();
				}

				if (autoPlayTrack >= 0)
				{
					playTrack(autoPlayTrack);
					autoPlayTrack = -1;
					autoPlayOnResume = false;
				}
				else if (autoPlayOnResume)
				{
					playTrack(0);
					autoPlayOnResume = false;
				}
			}
			supportInvalidateOptionsMenu();
		}

		// Called when the service connection is lost, not on unbind; only the bound flag is
		// cleared.
		public void onServiceDisconnected(final ComponentName arg0)
		{
			audioBound = false;
		}
	};

	/**
	 * Points the cache at the shared cache file and preloads this screen's file. Its LOADED
	 * broadcast later triggers another sync. The service is attached to the adapter so rows can
	 * show download states, and a first sync runs at once.
	 */
	private ServiceConnection cacheConnection = new ServiceConnection()
	{
		public void onServiceConnected(final ComponentName className, final IBinder service)
		{

			audioCacheService = (AudioCacheService) ((LocalBinder) service).serviceReference.get();
			cacheBound = true;

			audioCacheService.switchFile("audio_cache.dat");
			audioCacheService.preloadFile("Podcast7934_cache.dat");

			if (audioService != null && playlist != null)
			{
				if (playlist.isSameAs(audioService.getPlaylist()))
				{

					audioService.setAutoPlay(true);
				}
			}

			PodcastListAdapter adapter = (PodcastListAdapter) recyclerView.getAdapter();
			if (adapter != null)
			{
				adapter.setCacheManager(audioCacheService);
			}

			if (cacheSyncTask != null)
			{
				cacheSyncTask.cancel(true);
			}
			cacheSyncTask = new CacheSyncTask();
			if (cacheSyncTask != null)
			{
				cacheSyncTask.execute();
			}

		}

		// When the connection is lost the adapter stops asking the cache service for row states.
		public void onServiceDisconnected(final ComponentName arg0)
		{
			cacheBound = false;
			cacheStatusSource = null;
			PodcastListAdapter adapter = (PodcastListAdapter) recyclerView.getAdapter();
			if (adapter != null)
			{
				adapter.setCacheManager((CacheManager) null);
			}
		}
	};
}
