/*
 * Shows one podcast's episode list in a RecyclerView and ties it to an audio playback service and
 * a download cache service, both bound in onStart and released in onStop. The playlist comes
 * either straight from resource arrays or from a playlist manager service. That service reports
 * load, expand and save results as local broadcasts, and the results pass to the list adapter and,
 * through syncServicePlaylist, to the audio service. Row clicks open an episode screen, while a
 * per-row context menu drives playback, downloads, sharing, ringtone setup and a track-info
 * dialog. The info dialog works in two steps: the progress dialog's onPrepareDialog starts a
 * background metadata task, and that task's callback reaches showTrackInfo, which fills the fields
 * the info dialog then displays. A background CacheRefreshTask brings cache entry states in line
 * with files on disk and with the player whenever a service connects or a cache file loads.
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

/**
 * The class implements the adapter's click, context-menu, playlist and cache listener interfaces,
 * and passes itself to the PodcastListAdapter constructor in updateAdapter, so row events arrive
 * at the methods below.
 */
public class Podcast14957 extends MivorioActivity 
	implements View.OnClickListener, PlaylistAdapter.TrackClickListener, PlaylistAdapter.TrackContextMenuListener,
	PodcastListAdapter.OnPlaylistChangeListener, PodcastListAdapter.OnCacheChangeListener
{
	/**
	 * Tag for this screen's player, sent as the PLAYER_TYPE extra and written to
	 * audioService.playerType each time this activity hands the service a playlist.
	 */
	private static final int PLAYER_TYPE = 2;
	/**
	 * Managed dialog ids: showDialog creates a dialog through onCreateDialog, and onPrepareDialog
	 * refreshes it before each showing.
	 */
	private static final int TRACK_INFO_DIALOG = 2;
	private static final int PROGRESS_DIALOG = 3;
	/**
	 * One playlist file name shared by the load, save and expand intents and by the loader
	 * PendingIntent built in buildPlayIntent, so all of them read and write the same stored
	 * playlist.
	 */
	private static final String PLAYLIST_FILE_NAME = "Podcast14957_playlist.json";

	// Context menu groups
	private static final int CONTEXT_MENU_SET_AS_RINGTONE = 1;
	/**
	 * The ringtone, notification and alarm group ids also serve as runtime-permission request
	 * codes, so onRequestPermissionsResult can map a result back to the ringtone type it belongs
	 * to.
	 */
	private static final int CONTEXT_MENU_SET_AS_NOTIFICATION = 2;
	private static final int CONTEXT_MENU_SET_AS_ALARM = 3;
	private static final int CONTEXT_MENU_SHARE_TRACK = 4;
	private static final int CONTEXT_MENU_TRACK_INFO = 6;
	/**
	 * Cache menu groups pick the action; each menu item's id carries the track index, which
	 * onContextItemSelected reads back through getItemId.
	 */
	private static final int CACHE_DOWNLOAD_AND_PLAY_MENU_GROUP = 11;
	private static final int CACHE_DOWNLOAD_MENU_GROUP = 12;
	private static final int CACHE_CANCEL_DOWNLOAD_MENU_GROUP = 13;
	private static final int CACHE_STREAM_MENU_GROUP = 14;
	private static final int CACHE_PLAY_MENU_GROUP = 15;
	private static final int CACHE_PAUSE_MENU_GROUP = 16;
	private static final int CACHE_STOP_MENU_GROUP = 17;
	private static final int CACHE_SEEK_TO_BEGINNING_MENU_GROUP = 18;
	private static final int CACHE_DELETE_FILE_MENU_GROUP = 19;

	// Static data (persists as long as process lives)
	private static boolean cacheDownloadEnabled = true;
	/**
	 * Static, so one reachability checker is shared by every instance for as long as the process
	 * lives; isParentReachable queries it.
	 */
	private static MivorioActivity.ParentReachability parentReachabilityChecker = new MivorioActivity.ParentReachability();
	
	/**
	 * Set only from the binder in onServiceConnected and cleared in onDestroy; nearly every
	 * playback path checks it for null, because the activity runs before the binding completes.
	 */
	private AudioService audioService;
	private AudioServiceReceiver audioServiceReceiver;
	/**
	 * cacheBound becomes true once the connection is made; cacheBinding marks a bind already
	 * requested, so onStart does not bind twice while a connection is pending. onStop resets both
	 * after unbinding.
	 */
	private boolean cacheBound;
	private boolean cacheBinding;
	private AudioCacheService cacheService;
	private AudioCacheServiceReceiver cacheReceiver;
	private SetRingtoneReceiver ringtoneReceiver;
	private PlaylistManagerReceiver playlistReceiver;
	private LocalBroadcastManager localBroadcastManager;
	/**
	 * The refresh task currently running, kept so that startCacheRefresh and onStop can cancel it.
	 */
	private CacheRefreshTask cacheRefreshTask;

	// Detail info display
	private View trackInfoView;
	/**
	 * Dialog content for the track-info dialog. showTrackInfo fills these fields, onPrepareDialog
	 * copies them into the views, and onSaveInstanceState and onCreate carry them across a
	 * restart.
	 */
	int trackInfoScrollY;
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	/**
	 * Item whose info is being fetched. It is set before the progress dialog shows, read in
	 * onPrepareDialog to start the task, and cleared when the result is shown or the fetch is
	 * cancelled. While it is set it is saved as GettingTrackInfo.
	 */
	AudioItem pendingInfoItem;
	TrackInfoTask infoTask;
	/**
	 * Declared volatile, so a write on one thread is visible to reads on another. isNewBadHtml
	 * compares stream urls against it, and it is saved under LastBad7Html.
	 */
	volatile String lastBadHtml;

	/**
	 * Decided in onCreate from the track type and file arrays, or restored from the saved state.
	 * It controls whether onStop saves the playlist and whether onRestart reloads or re-expands
	 * it.
	 */
	private boolean playlistExpandable;
	private boolean playFirstPending;
	private boolean configurationRetained;
	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;
	private MenuItem refreshMenuItem;
	/**
	 * refreshInProgress records that progress was requested while the refresh menu item did not
	 * yet exist. refreshActionNeeded decides whether onCreateOptionsMenu keeps that item at all.
	 */
	private boolean refreshInProgress;
	private boolean refreshActionNeeded;
	boolean showingTrackInfo;
	private Playlist playlist;
	private CacheManager cacheSnapshot;
	private SeekBar seekBar;
	private TextView timeView;
	private TextView titleView;
	private int toolbarSwatch;
	private String statusText;
	/**
	 * -1 means not yet read; onCreate replaces it with AppInfo.getKey, and the value is later
	 * passed to AppInfo.getAppName for share text.
	 */
	int themeColor = -1;
	/**
	 * A pending ringtone request, carried across the write-settings screen and the permission
	 * dialogs. -1 in either field means nothing is pending; every exit path of that flow resets
	 * both.
	 */
	private int pendingRingtoneType = -1;
	private int pendingTrackIndex = -1;
	private PlayMode playerType = PlayMode.STREAM;
	private Toast toast = null;
	private int positionCache = -536870913;
	private int durationCache = -536870913;
	/**
	 * audioConnected tracks a live connection. audioBinding tracks a bind that has been requested
	 * but has not yet connected. Together they stop onStart and playTrack from binding a second
	 * time.
	 */
	private boolean audioConnected = false;
	private boolean audioBinding = false;
	private boolean ringtoneEnabled = false;
	private boolean notificationEnabled = false;
	private boolean alarmEnabled = false;
	private boolean shareEnabled = true;
	private boolean shareMenuEnabled = true;
	private boolean blinkOn = false;
	/**
	 * A Handler built with no arguments attaches to the looper of the thread that creates the
	 * activity, so runnables posted to it run on that thread.
	 */
	private final Handler handler = new Handler();
	private int displayRotation = -1;
	/**
	 * Track index taken from the AutoPlayTrack extra on a fresh start; -1 means no auto-play. It
	 * is consumed in onServiceConnected or updateAdapter, whichever first finds both the playlist
	 * and the service present.
	 */
	private int autoPlayTrack = -1;
	
	private ServiceConnection audioConnection = new ServiceConnection()
	{
		// Runs when the bind from onStart or playTrack completes. It gives the service a playlist
		// if the service has none, adopts the service's copy when both describe the same playlist,
		// and then performs any pending auto-play.
		@Override
		public void onServiceConnected(ComponentName className, IBinder service)
		{
			// The binder exposes the service through serviceReference; the result can still be
			// null, which is why the block below checks audioService again.
			audioService = (AudioService) ((LocalBinder) service).serviceReference.get();
			audioConnected = true;
			if (playlist != null && audioService != null)
			{
				Playlist currentPlaylist = audioService.getPlaylist();
				// An empty service gets this activity's playlist and auto-play. A service already
				// holding the same playlist keeps its own instance, which this activity and the
				// adapter then adopt, so the playing copy's current index and state stay in one
				// place. A service holding a different playlist is left untouched.
				if (currentPlaylist == null || currentPlaylist.size() == 0)
				{
					audioService.setPlaylist(playlist);
					audioService.playerType = PLAYER_TYPE;
					audioService.setAutoPlay(true);
				}
				else
				{
					if (playlist.isSameAs(currentPlaylist))
					{
						playlist = currentPlaylist;
						audioService.playerType = PLAYER_TYPE;
						audioService.setAutoPlay(true);
						PodcastListAdapter adapter = (PodcastListAdapter)recyclerView.getAdapter();
						if (adapter != null)
						{
							adapter.setPlaylist(currentPlaylist);
						}
					}
				}

				// Now that the player's state is known, the cache entries are re-checked so that
				// rows show the playing or paused state.
				startCacheRefresh();
				
				// An explicit AutoPlayTrack wins over playFirstPending. Both are cleared
				// afterwards, so updateAdapter does not start the same track again.
				if (autoPlayTrack >= 0)
				{
					playTrack(autoPlayTrack);
					autoPlayTrack = -1;
					playFirstPending = false;
				}
				else if (playFirstPending)
				{
					playTrack(0);
					playFirstPending = false;
				}
			}

			// Rebuilds the options menu, because the visibility of goto_current_track in
			// onPrepareOptionsMenu depends on audioService.
			supportInvalidateOptionsMenu();
		}

		@Override
		public void onServiceDisconnected(ComponentName arg0)
		{
			audioConnected = false;
		}
	};

	private ServiceConnection cacheConnection = new ServiceConnection()
	{
		// Selects the shared and the podcast-specific cache files. The LOADED branch of
		// AudioCacheServiceReceiver recognises these two names and starts a refresh when either
		// finishes loading.
		@Override
		public void onServiceConnected(ComponentName className, IBinder service)
		{
			cacheService = (AudioCacheService) ((LocalBinder) service).serviceReference.get();
			cacheBound = true;
			cacheService.switchFile("audio_cache.dat");
			cacheService.preloadFile("Podcast14957_cache.dat");
			if (audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist()))
			{
				audioService.setAutoPlay(true);
			}
			// The adapter is missing if the playlist has not arrived yet; in that case
			// updateAdapter passes cacheService when it creates the adapter.
			PodcastListAdapter adapter = (PodcastListAdapter)recyclerView.getAdapter();
			if (adapter != null)
			{
				adapter.setCacheManager(cacheService);
			}
			startCacheRefresh();
		}

		@Override
		public void onServiceDisconnected(ComponentName arg0)
		{
			cacheBound = false;
			cacheSnapshot = null;
			PodcastListAdapter adapter = (PodcastListAdapter)recyclerView.getAdapter();
			if (adapter != null)
			{
				adapter.setCacheManager((CacheManager)null);
			}
		}
	};

	// Toggles the visibility of the time display
	private BlinkRunnable blinkTimer = new BlinkRunnable(new Runnable()
	{
		// Each call flips the time label's visibility; blinkOn holds the state the next call will
		// apply, so repeated calls make the label blink.
		@Override
		public void run()
		{
			if (timeView != null)
			{
				if (blinkOn)
				{
					timeView.setVisibility(View.VISIBLE);
				}
				else
				{
					timeView.setVisibility(View.INVISIBLE);
				}
				blinkOn = !blinkOn;
			}
		}
	});

	/**
	 * Polls the player position once a second. It posts itself again only while isPlaying is true,
	 * so it stops by itself on pause or stop and needs another post to resume. A position of -1
	 * shows as 0:00.
	 */
	private Runnable progressUpdater = new Runnable()
	{
		@Override
		public void run()
		{
			if (audioService != null)
			{
				if (seekBar != null)
				{
					int position = audioService.getPosition();
					if (position != -1)
					{
						seekBar.setProgress(position);
						setTimeText(formatTime(position));
					}
					else
					{
						seekBar.setProgress(position);
						setTimeText("0:00");
					}
					if (audioService.isPlaying())
					{
						seekBar.postDelayed(Podcast14957.this.progressUpdater, 1000L);
					}
				}
			}
		}
	};
	
	/**
	 * Wraps the play intent in a service PendingIntent. PendingIntent matching ignores extras, so
	 * callers pass a fresh requestCode from IdGenerator. With a shared code, a later request with
	 * flags 0 would get back the earlier intent with its old track extras.
	 */
	static PendingIntent createPlayPendingIntent(Context context, Playlist playlist, int position, String title, int requestCode)
	{
		PendingIntent result = PendingIntent.getService(context, requestCode, buildPlayIntent(context, playlist, position, title), 0);
		return result;
	}

	/**
	 * Builds a PLAY intent for AudioService with the track index, player type, playlist id,
	 * manager action prefix and optional title. It also carries a second PendingIntent that starts
	 * the playlist manager's load of PLAYLIST_FILE_NAME, which the audio service can use to obtain
	 * the playlist.
	 */
	static private Intent buildPlayIntent(Context context, Playlist playlist, int position, String title)
	{
		Intent serviceIntent = new Intent("com.mivorio.dev128364.app129234.audio.action.PLAY", null, context, AudioService.class);
		serviceIntent.putExtra("com.mivorio.dev128364.app129234.extra.TRACK_INDEX", position);
		serviceIntent.putExtra("com.mivorio.dev128364.app129234.extra.PLAYER_TYPE", PLAYER_TYPE);
		if (playlist != null)
		{
			serviceIntent.putExtra("com.mivorio.dev128364.app129234.extra.PLAYLIST_ID", playlist.id);
		}
		serviceIntent.putExtra("com.mivorio.dev128364.app129234.extra.PLAYLIST_MANAGER_PREFIX", Podcast14957_PlaylistManager.getActionPrefix());
		if (title != null && !title.isEmpty())
		{
			serviceIntent.putExtra("com.mivorio.dev128364.app129234.extra.TITLE", title);
		}
		Intent playlistIntent = Podcast14957_PlaylistManager.createLoadIntent(context, PLAYLIST_FILE_NAME);
		PendingIntent loader = PendingIntent.getService(context, IdGenerator.nextId(), playlistIntent, 0);
		serviceIntent.putExtra("com.mivorio.dev128364.app129234.extra.PLAYLIST_LOAD_INTENT", loader);
		return serviceIntent;
	}

	/**
	 * Builds the share text "title (artist, album, date) url" and omits the parts that are empty.
	 * For a title "Ep 1" with artist "Ann" and a year, but no album, it yields "Ep 1 (Ann, <short
	 * date>) <url>". Without a title the text is just the url, and a null track gives an empty
	 * string. The result is always formatted into R.string.listening_to.
	 */
	private String describeItem(AudioItem track)
	{
		String result = "";
		if (track != null)
		{
			String title = track.title;
			if (title != null && title.length() > 0)
			{
				String artist = track.artist;
				String album = track.album;
				String date = track.year;
				boolean hasArtist = (artist != null && artist.length() > 0);
				boolean hasAlbum = (album != null && album.length() > 0);
				boolean hasDate = (date != null && date.length() > 0);
				if (hasArtist || hasAlbum || hasDate)
				{
					title += " (";
					if (hasArtist)
					{
						title += artist;
						if (hasAlbum)
						{
							title += ", " + album;
						}
						if (hasDate)
						{
							// The year text is parsed by DateParser and formatted as a date with
							// an abbreviated month name in the device locale.
							Date parsed = DateParser.parse(date);
							title += ", " + DateUtils.formatDateTime(this, parsed.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_MONTH);
						}
					}
					else if (hasAlbum)
					{
						title += album;
						if (hasDate)
						{
							Date parsed = DateParser.parse(date);
							title += ", " + DateUtils.formatDateTime(this, parsed.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_MONTH);
						}
					}
					else if (hasDate)
					{
						Date parsed = DateParser.parse(date);
						title += DateUtils.formatDateTime(this, parsed.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_MONTH);
					}
					title += ")";
				}
				if (title.length() > 0)
				{
					title += " ";
				}
				title += track.url;
				result = title;
			}
			else
			{
				String url = track.url;
				if (url != null && url.length() > 0)
				{
					result += track.url;
				}
			}			
		}
		return getString(R.string.listening_to, result);
	}
	
	/**
	 * Records the request first, so the rationale dialog and onRequestPermissionsResult know which
	 * ringtone type and track to finish. The request type doubles as the permission request code.
	 * When the permission is already held, the ringtone is set at once and the pending values are
	 * cleared.
	 */
	private void ensureStoragePermission(int requestType, int trackIndex)
	{
		pendingRingtoneType = requestType;
		pendingTrackIndex = trackIndex;
		boolean granted = ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED;
		if (!granted)
		{
			// Get permission to write to external storage
			boolean shouldShowRationale = ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE);
			// The rationale is shown only when the system asks for it. Its positive button
			// requests the permission with pendingRingtoneType as the code; the negative button,
			// any other button and a cancel all drop the pending request.
			if (shouldShowRationale)
			{
				DialogInterface.OnClickListener source = new DialogInterface.OnClickListener()
				{
					@Override
					public void onClick(DialogInterface dialog, int which)
					{
						switch (which)
						{
							case DialogInterface.BUTTON_POSITIVE:
								ActivityCompat.requestPermissions(Podcast14957.this, new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE }, pendingRingtoneType);
								break;
							case DialogInterface.BUTTON_NEGATIVE:
							default:
								pendingRingtoneType = -1;
								pendingTrackIndex = -1;
								break;
						}
					}
				};
				
				DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener()
				{
					@Override
					public void onCancel(DialogInterface arg0)
					{
						pendingRingtoneType = -1;
						pendingTrackIndex = -1;
					}
				};

				showPermissionRationale(getString(R.string.file_save_permission_request), source, cancelListener);
			}
			else
			{
				ActivityCompat.requestPermissions(this, new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE }, requestType);
			}
		}
		else
		{
			switch (requestType)
			{
				case CONTEXT_MENU_SET_AS_RINGTONE:
					setAsRingtone(trackIndex, RingtoneManager.TYPE_RINGTONE);
					break;
				case CONTEXT_MENU_SET_AS_NOTIFICATION:
					setAsRingtone(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
					break;
				case CONTEXT_MENU_SET_AS_ALARM:
					setAsRingtone(trackIndex, RingtoneManager.TYPE_ALARM);
					break;
			}
			pendingRingtoneType = -1;
			pendingTrackIndex = -1;
		}
	}

	/**
	 * One click listener serves both buttons and tells them apart by the which argument. A
	 * back-press or outside tap goes to cancelListener instead.
	 */
	private void showPermissionRationale(String message, DialogInterface.OnClickListener clickListener, DialogInterface.OnCancelListener cancelListener)
	{
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		AlertDialog dialog = builder.setMessage(message).setPositiveButton(android.R.string.ok, clickListener).setNegativeButton(android.R.string.cancel, clickListener).setOnCancelListener(cancelListener).create();
		dialog.show();
	}
	
	/**
	 * Request code 50 is the one requestWriteSettings uses for the system write-settings screen.
	 * On return, a granted permission continues to the storage-permission step with the saved
	 * values; a refusal drops the pending request.
	 */
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		if (requestCode == 50)
		{
			if (canWriteSettings())
			{
				if (pendingRingtoneType != -1 && pendingTrackIndex != -1)
				{
					ensureStoragePermission(pendingRingtoneType, pendingTrackIndex);
				}
			}
			else
			{
				pendingRingtoneType = -1;
				pendingTrackIndex = -1;
			}
		}

		super.onActivityResult(requestCode, resultCode, data);
	}

	/**
	 * maxAge, in milliseconds, travels to the playlist manager with the file name. onCreate passes
	 * 0 or 86,400,000 (one day), and onRestart passes one day. The answer arrives as
	 * PLAYLIST_LOADED or PLAYLIST_NOT_LOADED.
	 */
	private void loadPlaylist(long maxAge)
	{
		Intent load = new Intent("com.mivorio.dev128364.app129234.Podcast14957.PlaylistManager.action.LOAD", null, this, Podcast14957_PlaylistManager.class);
		load.putExtra("com.mivorio.dev128364.app129234.PlaylistManager.extra.FILENAME", PLAYLIST_FILE_NAME);
		load.putExtra("com.mivorio.dev128364.app129234.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
		startService(load);
	}
	
	/**
	 * True for a non-null url that differs from lastBadHtml; a null url gives false.
	 */
	private boolean isNewBadHtml(String html)
	{
		boolean result = html != null && !html.equals(lastBadHtml);
		return result;
	}
	
	/**
	 * Completes the two-step info flow. It clears the task and the pending item first, so
	 * onSaveInstanceState no longer records a fetch in progress. The dialog work is then posted to
	 * the handler, so it runs on the handler's thread whichever thread delivered the result.
	 */
	void showTrackInfo(final AudioItem item, final ListenerStats stats)
	{				
		infoTask = null;
		pendingInfoItem = null;			

		if (handler != null)
		{
			handler.post(new Runnable()
			{
				@Override
				public void run()
				{
					// Removing, rather than dismissing, the progress dialog makes the next
					// showDialog(PROGRESS_DIALOG) build a new one and run onPrepareDialog again
					// for the next request.
					removeDialog(PROGRESS_DIALOG);
					String statsMsg = "";
					if (stats == null || stats == ListenerStats.empty())
					{
						trackInfoTitle = item.title; 
					}
					else
					{
						String crlf = System.getProperty("line.separator");
						// With stats, the title gets the stream's song title appended after a
						// blank line. For example, title "Morning" and song "Tune" give "Morning",
						// an empty line, then "Tune". The stats block lists status, current and
						// unique listeners, peak, maximum and bitrate, one per line.
						trackInfoTitle = stats.getSongTitle().length() > 0 ? item.title + crlf + crlf + stats.getSongTitle() : item.title; 
						statsMsg = getString(stats.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline);
						statsMsg += crlf + getString(R.string.metadata_current_listeners, stats.currentListeners, stats.uniqueListeners);
						statsMsg += crlf + getString(R.string.metadata_peak_listeners, stats.peakListeners);
						statsMsg += crlf + getString(R.string.metadata_max_listeners, stats.maxListeners);
						statsMsg += crlf + getString(R.string.metadata_bitrate, stats.bitrate);
					}
					
					trackInfoShoutcast = statsMsg;
					// Artist, album and year are cleared, so this dialog shows only the title, the
					// stats block and the description; onPrepareDialog hides empty sections.
					trackInfoArtist = "";
					trackInfoAlbum = "";
					trackInfoYear = "";
					trackInfoDescription = item.description;
					trackInfoScrollY = 0;
					// onPrepareDialog fills the info views only while this flag is true. OK and
					// cancel on the dialog reset it.
					showingTrackInfo = true;
					showDialog(TRACK_INFO_DIALOG);
					
					String msg =  isNewBadHtml(item.url) ? "Valid 7.html" : "Invalid 7.html";
					Analytics.trackEvent("Podcast", "Show Track Info", msg); 
				}
			});
		}
	}

	/**
	 * Applies the mode to the service and the playlist and stores its enum name under REPEAT_MODE
	 * in the named preferences file. A null or empty message skips the toast, which the menu items
	 * rely on. A single toast is reused, so rapid taps replace its text instead of queueing new
	 * toasts.
	 */
	private void setRepeatMode(Playlist.RepeatMode repeatMode, String message)
	{
		if (audioService != null)
		{
			audioService.setRepeatMode(repeatMode);
		}
		if (playlist != null)
		{
			playlist.repeatMode = repeatMode;
		}
		SharedPreferences prefs = getSharedPreferences("com.mivorio.dev128364.app129234.SoundBoardActivity", MODE_PRIVATE);
		if (prefs != null)
		{
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null)
			{
				editor.putString("REPEAT_MODE", repeatMode.name());
				editor.commit();
			}
		}
		if (message != null && message.length() > 0)
		{
			if (toast == null)
			{
				toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			}
			if (toast != null)
			{
				toast.setText(message);
				toast.show();
			}
		}
	}

	/**
	 * Reads cacheService once into a local, so the null check and the path lookup use the same
	 * reference even if onStop clears the field while CacheRefreshTask calls this from its worker
	 * thread. An unbound service, a null file name or an empty file name all give false.
	 */
	private boolean cacheFileExists(String fileName)
	{
		AudioCacheService service = cacheService;
		return service != null && fileName != null && fileName.length() > 0
				&& new File(service.getFilePath(fileName)).exists();
	}

	private static String formatTime(int position)
	{
		return TimeFormatter.formatTime(position);
	}

	private static Playlist.RepeatMode getDefaultRepeatMode()
	{
		return Playlist.RepeatMode.OFF;
	}

	// Hands the given playlist to the audio service, keeping the service's current track if it is in the list
	private void syncServicePlaylist(Playlist newPlaylist)
	{
		// The playlist is handed over only when the service is bound and a new playlist exists.
		// Without an existing service playlist, the new one is set directly.
		if (audioService != null && newPlaylist != null)
		{
			Playlist currentPlaylist = audioService.getPlaylist();
			if (currentPlaylist != null)
			{
				Playlist.checkConsistency();
				// When the service's playlist does not match the activity's playlist and describes
				// a different list, the method returns without replacing it, so another playlist
				// that is playing keeps playing.
				if (!currentPlaylist.matches((Object) playlist))
				{
					if (!currentPlaylist.isSameAs(newPlaylist))
					{
						return;
					}
					// The service's own index is kept only if it still points at the item the
					// service reports as current. Otherwise the current item is looked up in the
					// new list, first as an item and then by url. For example, with the service
					// index at -1 and the playing url at position 5 of the new list, the result is
					// 5.
					int currentTrackIndex = currentPlaylist.getCurrentIndex();
					if (currentTrackIndex == -1 || !AudioItem.areSame(currentPlaylist.getItem(currentTrackIndex), audioService.getCurrentItem()))
					{
						AudioItem current = audioService.getCurrentItem();
						if (current != null)
						{
							currentTrackIndex = newPlaylist.indexOf(current);
							if (currentTrackIndex == -1)
							{
								currentTrackIndex = newPlaylist.indexOfUrl(current.url);
							}
						}
						else
						{
							currentTrackIndex = -1;
						}
					}
					// An index that cannot be found leaves the new playlist's own current index
					// unchanged.
					if (newPlaylist.isValidIndex(currentTrackIndex))
					{
						newPlaylist.setCurrentIndex(currentTrackIndex);
					}
				}
				// Copies the player state, so the list and the context menu, which reads
				// playlist.playerState, show the service's real state.
				newPlaylist.playerState = audioService.getPlayerState();
			}
			audioService.setPlaylist(newPlaylist);
			audioService.playerType = PLAYER_TYPE;
		}
	}
	
	/**
	 * The title view is looked up lazily; playTrack and onStop clear it, so the next call finds it
	 * again in the current layout.
	 */
	private void setStatusText(String msg)
	{
		statusText = msg;
		if (titleView == null)
		{
			titleView = (TextView) findViewById(R.id.track_title);
		}
		if (titleView != null)
		{
			titleView.setText(msg);
		}
	}

	private void setTimeText(String text)
	{
		if (timeView == null)
		{
			timeView = (TextView) findViewById(R.id.time_current);
		}
		if (timeView != null)
		{
			timeView.setText(text);
		}
	}
	
	/**
	 * Sets the playlist cursor, then takes the row item from the adapter, so nothing plays until
	 * the adapter exists. The service gets the playlist and a PLAY intent for the index. When the
	 * cache holds a saved position (getCacheIndex >= 0), SEEK_TO resumes the track there. If the
	 * service is not yet connected, the same intent is also used to bind, and onServiceConnected
	 * follows.
	 */
	private void playTrack(int trackIndex)
	{
		if (playlist != null)
		{
			playlist.setCurrentIndex(trackIndex);
		}
		PodcastListAdapter adapter = (PodcastListAdapter)recyclerView.getAdapter();
		AudioItem current = null;
		if (adapter != null)
		{
			current = (AudioItem) adapter.getItem(trackIndex);
		}
		if (current != null && audioService != null)
		{
			audioService.setPlaylist(playlist);
			audioService.playerType = PLAYER_TYPE;
			audioService.setAutoPlay(true);

			Intent startOrStop = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
			startOrStop.putExtra("com.mivorio.dev128364.app129234.extra.TRACK_INDEX", trackIndex);
			if (cacheService != null)
			{
				int pos = cacheService.getCacheIndex(current.url);
				if (pos >= 0)
				{
					startOrStop.putExtra("com.mivorio.dev128364.app129234.extra.SEEK_TO", pos);
				}
			}
			startService(startOrStop);
			titleView = null;
			if (!audioConnected)
			{
				audioBinding = true;
				bindService(startOrStop, audioConnection, BIND_AUTO_CREATE);
			}
		}
	}
	
	/**
	 * The checks run in order: storage mounted, a playlist present, a valid index, not a live
	 * stream, and telephony present, which applies to TYPE_RINGTONE only. Each failure shows its
	 * own toast. The actual work goes to SetRingtoneService, which receives the item, the playlist
	 * folder and the type.
	 */
	private void setAsRingtone(int trackIndex, int ringtoneType)
	{
		if (isExternalStorageMounted())
		{
			if (playlist != null)
			{
				AudioItem item = null;
				if (playlist.isValidIndex(trackIndex))
				{
					item = playlist.getItem(trackIndex);
				}
				if (item != null)
				{
					if (item.type.isLiveStream())
					{
						String cannotSetMsg = getString(R.string.unable_to_set_live_stream, ringtoneTypeName(ringtoneType));
						Toast.makeText(this, cannotSetMsg, Toast.LENGTH_LONG).show();
					}
					// Without telephony a ringtone is of no use
					else if (!hasTelephony() && ringtoneType == RingtoneManager.TYPE_RINGTONE)
					{
						Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
					}
					else
					{
						Intent setRingtone = new Intent(this, SetRingtoneService.class);
						setRingtone.putExtra("com.mivorio.dev128364.app129234.SetRingtoneService.AUDIO_ITEM", item);
						setRingtone.putExtra("com.mivorio.dev128364.app129234.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
						setRingtone.putExtra("com.mivorio.dev128364.app129234.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
						startService(setRingtone);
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
			String emptyMsg = getString(R.string.unable_to_set_no_external_storage, ringtoneTypeName(ringtoneType));
			Toast.makeText(this, emptyMsg, Toast.LENGTH_LONG).show();
		}
	}
	
	/**
	 * Maps the three RingtoneManager types to display names. Any other value throws
	 * IllegalArgumentException, so callers may pass only those three.
	 */
	private String ringtoneTypeName(int ringtoneType)
	{
		String result;
		switch (ringtoneType)
		{
		case RingtoneManager.TYPE_RINGTONE:
			result = getString(R.string.ringtone);
			break;
		case RingtoneManager.TYPE_NOTIFICATION:
			result = getString(R.string.notification_sound);
			break;
		case RingtoneManager.TYPE_ALARM:
			result = getString(R.string.alarm_sound);
			break;
		default:
			throw new IllegalArgumentException("Invalid type: " + ringtoneType);
		}		

		return result;
	}
	
	/**
	 * Lower-cases the type name and appends a suffix, giving "podcast_event".
	 */
	private static String eventName()
	{
		String result = "Podcast".toLowerCase() + "_event";
		return result;
	}
	
	/**
	 * Builds a playlist skeleton (path, manual expand mode, playback order, repeat off, owner
	 * episode class) and stores it through setLoadedPlaylist before starting the manager's EXPAND
	 * action on the resource arrays. The manager is told to save the result. The PLAYLIST_EXPANDED
	 * broadcast later installs the result and hides the progress spinner shown here.
	 */
	private void refreshPlaylist()
	{
		Intent expand = new Intent("com.mivorio.dev128364.app129234.Podcast14957.PlaylistManager.action.EXPAND", null, 
				getApplicationContext(), Podcast14957_PlaylistManager.class);
		Playlist.Expander expander = new Playlist.Expander(this);
		expander.path = "Podcast14957/podcast_playlist_21";
		expander.expandMode = Playlist.ExpandMode.MANUAL;
		expander.shuffleMode = getPlaybackOrder();
		expander.repeatMode = Playlist.RepeatMode.OFF;
		expander.ownerClassName = "com.mivorio.dev128364.app129234.Podcast14957_Episode";
		Podcast14957_PlaylistManager.setLoadedPlaylist(expander.build());
		expand.putExtra("com.mivorio.dev128364.app129234.PlaylistManager.extra.FILES_RES_ID", R.array.Podcast14957_track_files);
		expand.putExtra("com.mivorio.dev128364.app129234.PlaylistManager.extra.TITLES_RES_ID", R.array.Podcast14957_track_titles);
		expand.putExtra("com.mivorio.dev128364.app129234.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Podcast14957_track_descriptions);
		expand.putExtra("com.mivorio.dev128364.app129234.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Podcast14957_track_types);
		expand.putExtra("com.mivorio.dev128364.app129234.PlaylistManager.extra.FILENAME", PLAYLIST_FILE_NAME);
		expand.putExtra("com.mivorio.dev128364.app129234.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(expand);
		showRefreshProgress();				
	}

	/**
	 * Creates the adapter on first use and afterwards swaps in the current playlist and cache. It
	 * then restores the saved scroll position. Auto-play starts only if the service is stopped, or
	 * paused on a different playlist, so a track already playing is not interrupted. The pending
	 * values are cleared either way.
	 */
	private void updateAdapter()
	{
		if (recyclerView == null)
		{
			return;
		}
		if (recyclerView.getAdapter() == null)
		{
			recyclerView.setAdapter(new PodcastListAdapter(this, this, this, playlist, cacheService, 
					R.layout.podcast_list_row_podcast14957));
		}
		else
		{
			PodcastListAdapter adapter = (PodcastListAdapter)recyclerView.getAdapter();
			if (adapter != null)
			{
				adapter.setPlaylist(playlist);
				if (cacheService != null)
				{
					adapter.setCacheManager(cacheService);
				}
			}
		}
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
				playFirstPending = false;
			}
			else if (playFirstPending)
			{
				boolean isSame = playlist.isSameAs(audioService.getPlaylist());
				if (audioService.isStopped() || (audioService.isPaused() && !isSame))
				{
					playTrack(0);
				}
				playFirstPending = false;
			}
		}
	}

	/**
	 * Order applied to playlists built or loaded by this screen; the returned value is SEQUENTIAL.
	 */
	private Playlist.ShuffleMode getPlaybackOrder()
	{
		Playlist.ShuffleMode result = Playlist.ShuffleMode.SEQUENTIAL;
		if (result == null)
		{
			if (playlist != null)
			{
				result = playlist.shuffleMode;
			}
			else if (audioService != null)
			{
				result = audioService.getShuffleMode();
			}
			else
			{
				result = Playlist.ShuffleMode.SEQUENTIAL;
			}			
		}
		return result;
	}
	
	/**
	 * Scrolls to the listIndex that saveListState stored, or to the top when nothing was saved.
	 */
	private void restoreScrollPosition()
	{
		SharedPreferences prefs = getPreferences(MODE_PRIVATE);
		if (prefs != null)
		{
			int listIndex = prefs.getInt("listIndex", 0);
			if (layoutManager != null)
			{
				layoutManager.scrollToPosition(listIndex);
			}
		}
	}
	
	/**
	 * Stores the first fully visible row (NO_POSITION becomes 0) along with the playlist's player
	 * state name and current index. It runs from onPause and before a refresh.
	 */
	private void saveListState()
	{
		if (layoutManager != null)
		{
			int pos = layoutManager.findFirstCompletelyVisibleItemPosition();
			if (pos == RecyclerView.NO_POSITION)
			{
				pos = 0;
			}
			SharedPreferences prefs = getPreferences(MODE_PRIVATE);
			if (prefs != null)
			{
				SharedPreferences.Editor editor = prefs.edit();
				if (editor != null)
				{
					editor.putInt("listIndex", pos);
					if (playlist != null)
					{
						editor.putString("playerState", playlist.playerState.name());
						editor.putInt("currentTrack", playlist.getCurrentIndex());
					}
					editor.commit();
				}
			}
		}
	}

	/**
	 * Gates every AudioServiceReceiver broadcast and the prev and next buttons: playback commands
	 * go to the service only when it holds the same playlist.
	 */
	private boolean isPlayingThisPlaylist()
	{
		boolean result = audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist());
		return result;
	}
	
	/**
	 * Before API 23 (Marshmallow) apps needed no runtime grant to write system settings, so the
	 * check passes.
	 */
	private boolean canWriteSettings()
	{
		boolean result = true;
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
		{
			result = Settings.System.canWrite(this);
		}
		return result;
	}

	/**
	 * Cancels any running task, interrupting it, before starting a new one. Because onPostExecute
	 * ignores cancelled tasks, only the newest run changes the list.
	 */
	private void startCacheRefresh()
	{
		if (cacheRefreshTask != null)
		{
			cacheRefreshTask.cancel(true);
		}
		cacheRefreshTask = new CacheRefreshTask();
		if (cacheRefreshTask != null)
		{
			cacheRefreshTask.execute();
		}
	}

	/**
	 * A missing TelephonyManager counts as telephony present; only PHONE_TYPE_NONE blocks setting
	 * a ringtone.
	 */
	private boolean hasTelephony()
	{
		TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
		return telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
	}

	private static boolean isExternalStorageMounted()
	{
		return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
	}

	/**
	 * Records the pending request and asks the user before leaving the app. The positive button
	 * opens the system write-settings screen for this package with request code 50, which
	 * onActivityResult handles. Any other choice, or a cancel, drops the request.
	 */
	private void requestWriteSettings(int requestType, final int trackIndex)
	{
		pendingRingtoneType = requestType;
		pendingTrackIndex = trackIndex;
		DialogInterface.OnClickListener source = new DialogInterface.OnClickListener()
		{
			@Override
			public void onClick(DialogInterface dialog, int which)
			{
				switch (which)
				{
					case DialogInterface.BUTTON_POSITIVE:
						Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
						intent.setData(Uri.parse("package:com.mivorio.dev128364.app129234"));
						startActivityForResult(intent, 50);
						break;
					case DialogInterface.BUTTON_NEGATIVE:
					default:
						pendingRingtoneType = -1;
						pendingTrackIndex = -1;
						break;
				}
			}
		};
		
		DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener()
		{
			@Override
			public void onCancel(DialogInterface arg0)
			{
				pendingRingtoneType = -1;
				pendingTrackIndex = -1;
			}
		};

		showPermissionRationale(getString(R.string.write_settings_permission_request), source, cancelListener);
	}
	
	/**
	 * Negative indexes are ignored. The episode screen gets the index as an extra and the playlist
	 * through the manager's static setLoadedPlaylist, and it is started only after the
	 * interstitial step run by ActivityStarter.
	 */
	@Override
	public void onTrackClick(int trackIndex)
	{
		if (trackIndex < 0)
		{
			return;
		}
		Intent intent = new Intent(this, Podcast14957_Episode.class);
		intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		intent.putExtra("TRACK_INDEX", trackIndex);
		Podcast14957_PlaylistManager.setLoadedPlaylist(playlist);
		AdLoader.showInterstitial(this, new ActivityStarter(this, intent));
	}
	
	/**
	 * Builds the row's menu. Each item carries the track index as its id and its action as its
	 * group. A downloadable remote file that is not yet ready gets download and stream controls;
	 * every other row gets play controls. canControl holds only when the service plays this
	 * playlist and this row is its current track.
	 */
	@Override
	public void onCreateTrackContextMenu(ContextMenu menu, int menuIndex)
	{
		if (playlist != null && playlist.isValidIndex(menuIndex))
		{
			AudioItem current = playlist.getItem(menuIndex);
			if (current != null)
			{
				menu.setHeaderTitle(current.title);
				menu.add(CONTEXT_MENU_TRACK_INFO, menuIndex, 0, R.string.audio_context_menu_track_info);
			}
			else
			{
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			}
			
			if (cacheService != null)
			{
				boolean canControl = audioService != null 
						&& playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(menuIndex);
				
				if (current != null && current.isDownloadable() && !current.isLocalFile() && !cacheService.isFileReady(current.url))
				{
					if (cacheDownloadEnabled)
					{
						CacheItem.CacheState state = cacheService.getStatus(current.url);
						// Download is offered unless the file is queued, downloading, downloaded
						// or playing. "Download and play" is also hidden while the file streams.
						boolean canDownload = state != CacheItem.CacheState.QUEUED && state != CacheItem.CacheState.DOWNLOADING
								&& state != CacheItem.CacheState.DOWNLOADED && state != CacheItem.CacheState.PLAYING;
						if (canDownload)
						{
							if (cacheService.getStatus(current.url) != CacheItem.CacheState.STREAMING)
							{
								menu.add(CACHE_DOWNLOAD_AND_PLAY_MENU_GROUP, menuIndex, 0, R.string.audio_context_menu_download_and_play);
							}
							menu.add(CACHE_DOWNLOAD_MENU_GROUP, menuIndex, 0, R.string.audio_context_menu_download);
						}
					}

					// Cancel appears only during an active download.
					boolean canCancelDownload = cacheService.getStatus(current.url) == CacheItem.CacheState.DOWNLOADING;
					if (canCancelDownload)
					{
						menu.add(CACHE_CANCEL_DOWNLOAD_MENU_GROUP, menuIndex, 0, R.string.audio_context_menu_cancel_download);
					}
					
					CacheItem.CacheState streamState = cacheService.getStatus(current.url);
					// Streaming is offered unless the file is already streaming, downloading,
					// downloaded or playing.
					boolean canStream = streamState != CacheItem.CacheState.STREAMING && streamState != CacheItem.CacheState.DOWNLOADING
							&& streamState != CacheItem.CacheState.DOWNLOADED && streamState != CacheItem.CacheState.PLAYING;
					if (canStream)
					{
						menu.add(CACHE_STREAM_MENU_GROUP, menuIndex, 0, R.string.audio_context_menu_stream);
					}
					
					if (canControl && audioService.isPlaying())
					{
						menu.add(CACHE_PAUSE_MENU_GROUP, menuIndex, 0, R.string.audio_context_menu_pause);
					}
					if (canControl && (audioService.isPlaying() || audioService.isPaused()))
					{
						menu.add(CACHE_STOP_MENU_GROUP, menuIndex, 0, R.string.audio_context_menu_stop);
						if (audioService != null)
						{
							int position = audioService.getPosition();
							if (position > 0)
							{
								menu.add(CACHE_SEEK_TO_BEGINNING_MENU_GROUP, menuIndex, 0, R.string.audio_context_menu_rewind);
							}
						}
					}
					else
					{
						// For a row that is not current, rewind appears when the cache holds a
						// saved position above 0, the position playTrack would seek to.
						int position = cacheService.getCacheIndex(current.url);
						if (position > 0)
						{
							menu.add(CACHE_SEEK_TO_BEGINNING_MENU_GROUP, menuIndex, 0, R.string.audio_context_menu_rewind);
						}
					}
				}
				else
				{
					// playlist.playerState is the service state copied in by syncServicePlaylist.
					AudioService.PlayerState trackState = playlist.playerState;
					// "Play" can be used to restart the current track
					if (!canControl || trackState != AudioService.PlayerState.Playing)
					{
						menu.add(CACHE_PLAY_MENU_GROUP, menuIndex, 0, R.string.audio_context_menu_play);
					}
					if (canControl)
					{
						if (trackState == AudioService.PlayerState.Playing || trackState == AudioService.PlayerState.Preparing)
						{
							menu.add(CACHE_PAUSE_MENU_GROUP, menuIndex, 0, R.string.audio_context_menu_pause);
						}
						if (trackState != AudioService.PlayerState.Stopped)
						{
							menu.add(CACHE_STOP_MENU_GROUP, menuIndex, 0, R.string.audio_context_menu_stop);
						}
						if (audioService != null)
						{
							int position = audioService.getPosition();
							if (position > 0)
							{
								menu.add(CACHE_SEEK_TO_BEGINNING_MENU_GROUP, menuIndex, 0, R.string.audio_context_menu_rewind);
							}
						}
					}
					else
					{
						int position = cacheService.getCacheIndex(current.url);
						if (position > 0)
						{
							menu.add(CACHE_SEEK_TO_BEGINNING_MENU_GROUP, menuIndex, 0, R.string.audio_context_menu_rewind);
						}
					}
					// Delete appears only when the cache reports the file as ready.
					if (current != null && cacheService.isFileReady(current.url))
					{
						menu.add(CACHE_DELETE_FILE_MENU_GROUP, menuIndex, 0, R.string.audio_context_menu_delete);
					}
				}
			}
			
			// Sharing depends only on shareEnabled, so it appears even when the cache service is
			// unbound.
			if (shareEnabled)
			{
				menu.add(CONTEXT_MENU_SHARE_TRACK, menuIndex, 0, R.string.audio_context_menu_share);
			}
		}
	}

	@Override
	protected String getActivityTitleForAnalytics()
	{
		String result = getString(R.string.Podcast14957_activity_title);
		return result;
	}

	@Override
	protected String getActivityTypeForAnalytics()
	{
		String result = "Podcast";
		return result;			
	}

	@Override
	protected boolean getHandleCustomWindowColor()
	{
		return false;
	}

	@Override
	public String[] getParentClassNamesArray()
	{
		String[] result = getResources().getStringArray(R.array.activity_000_classes);
		return result;
	}

	@Override
	protected boolean isDetailActivity() 
	{
		return false;
	}
	
	@Override
	protected boolean isParentReachable() 
	{
		// Delegates to the shared static checker with the "material" argument.
		boolean result = parentReachabilityChecker.isReachable(this, "material");
		return result;
	}
	
	@Override
	protected boolean isToolbarEnabled() 
	{
		return true;
	}

	@Override
	public void onBackPressed()
	{
		super.onBackPressed();
	}

	/**
	 * Player-control buttons, dispatched by view id. Each branch returns, so an id matches at most
	 * once; ids not listed are ignored.
	 */
	@Override
	public void onClick(View view)
	{
		if (view != null)
		{
			int id = view.getId();
			if (id == R.id.play)
			{
				if (audioService != null)
				{
					// Play hands the service this playlist and asks for its current index, or 0
					// when there is no playlist.
					audioService.setPlaylist(playlist);
					audioService.playerType = PLAYER_TYPE;
					Intent startOrStop = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
					startOrStop.putExtra("com.mivorio.dev128364.app129234.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
					startOrStop.putExtra("com.mivorio.dev128364.app129234.extra.PLAYER_TYPE", PLAYER_TYPE);
					startService(startOrStop);
					
					String event = eventName();
					String activity = getActivityTitleForAnalytics();
					Analytics.trackEvent("Podcast", "Play", "Podcast14957"); 
				}
				return;
			}
			if (id == R.id.pause)
			{
				if (audioService != null)
				{
					Intent startOrStop = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
					startService(startOrStop);
				}
				return;
			}
			if (id == R.id.stop)
			{
				if (audioService != null)
				{
					Intent startOrStop = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
					startService(startOrStop);
				}
				return;
			}
			if (id == R.id.prev)
			{
				// While the service plays this playlist, prev and next go to the service.
				// Otherwise only the playlist's own cursor moves, and the list is redrawn so the
				// highlighted row changes.
				if (isPlayingThisPlaylist())
				{
					Intent startOrStop = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
					startService(startOrStop);
				}
				else if (playlist != null)
				{
					playlist.moveToPrevious();
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null)
					{
						adapter.notifyDataSetChanged();
					}
				}
				else
				{
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
				return;
			}
			if (id == R.id.next)
			{
				if (isPlayingThisPlaylist())
				{
					Intent startOrStop = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
					startService(startOrStop);
				}
				else if (playlist != null)
				{
					playlist.moveToNext(Playlist.AdvanceReason.MANUAL);
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null)
					{
						adapter.notifyDataSetChanged();
					}
				}
				else
				{
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
				return;
			}
			if (id == R.id.indicator_shuffle)
			{
				Playlist.ShuffleMode order = getPlaybackOrder();
				if (order == Playlist.ShuffleMode.SEQUENTIAL)
				{
					order = Playlist.ShuffleMode.SHUFFLE;
					String message = getString(R.string.audio_shuffle_is_on);
				}
				else
				{
					order = Playlist.ShuffleMode.SEQUENTIAL;
					String message = getString(R.string.audio_shuffle_is_off);
				}
				return;
			}
			if (id == R.id.indicator_repeat)
			{
				// Repeat cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF. A missing playlist
				// or mode starts from the default OFF, so the first tap selects ONE_TRACK. Each
				// step shows a toast through setRepeatMode.
				Playlist.RepeatMode repeatMode = (playlist != null && playlist.repeatMode != null) ? playlist.repeatMode : getDefaultRepeatMode();
				switch (repeatMode)
				{
				case OFF:
					repeatMode = Playlist.RepeatMode.ONE_TRACK;
					setRepeatMode(repeatMode, getString(R.string.repeating_current_song));
					break;
				case ONE_TRACK:
					repeatMode = Playlist.RepeatMode.ALL_TRACKS;
					setRepeatMode(repeatMode, getString(R.string.repeating_all_songs));
					break;
				case ALL_TRACKS:
					repeatMode = Playlist.RepeatMode.OFF;
					setRepeatMode(repeatMode, getString(R.string.repeat_is_off));
					break;
				default:
					break;					
				}
				return;
			}
		}
	}

	/**
	 * The item id is the track index set in onCreateTrackContextMenu; an id of -1 is not one of
	 * these items and goes to the base class. Groups not handled here also fall through to super.
	 */
	@Override
	public boolean onContextItemSelected(MenuItem item)
	{
		boolean result = true;
		int position = item.getItemId();
		if (position == -1)
		{
			return super.onContextItemSelected(item);
		}
		int group = item.getGroupId();
		// Info is fetched in two steps: the item is stored, and showing the progress dialog
		// triggers onPrepareDialog, which starts the metadata task.
		if (group == CONTEXT_MENU_TRACK_INFO)
		{
			if (playlist != null)
			{
				AudioItem current = playlist.getItem(position);
				if (current != null)
				{
					pendingInfoItem = current;
					showDialog(PROGRESS_DIALOG);
				}
			}
		}
		else switch (group)
		{
			case CONTEXT_MENU_SHARE_TRACK:
			{
				if (shareEnabled)
				{
					String msg = "";
					Intent intent = null;
					if (playlist != null)
					{
						AudioItem track = playlist.getItem(position);
						if (track != null)
						{
							// describeItem includes the title, details and url. An empty result
							// falls back to a listening-to message with the app name.
							msg = describeItem(track);
							if (msg.length() == 0)
							{
								msg = getString(R.string.listening_to, AppInfo.getAppName(this, themeColor)); 
							}
							intent = new Intent(Intent.ACTION_SEND);
							intent.setType("text/plain");
							intent.putExtra(Intent.EXTRA_TEXT, msg);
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
					if (intent != null)
					{
						startActivity(intent);
					}
				}
				break;
			}
			case CONTEXT_MENU_SET_AS_RINGTONE:
			{
				// The ringtone path is write-settings first, storage permission second, then
				// setAsRingtone. The later steps resume from onActivityResult or
				// onRequestPermissionsResult.
				if (ringtoneEnabled)
				{
					if (canWriteSettings())
					{
						ensureStoragePermission(CONTEXT_MENU_SET_AS_RINGTONE, position);
					}
					else
					{
						requestWriteSettings(CONTEXT_MENU_SET_AS_RINGTONE, position);
					}
				}
				break;
			}
			case CONTEXT_MENU_SET_AS_NOTIFICATION:
			{
				if (notificationEnabled)
				{
					if (canWriteSettings())
					{
						ensureStoragePermission(CONTEXT_MENU_SET_AS_NOTIFICATION, position);
					}
					else
					{
						requestWriteSettings(CONTEXT_MENU_SET_AS_NOTIFICATION, position);
					}
				}
				break;
			}
			case CONTEXT_MENU_SET_AS_ALARM:
			{
				if (alarmEnabled)
				{
					if (canWriteSettings())
					{
						ensureStoragePermission(CONTEXT_MENU_SET_AS_ALARM, position);
					}
					else
					{
						requestWriteSettings(CONTEXT_MENU_SET_AS_ALARM, position);
					}
				}
				break;
			}
			// Play (start or restart) or stream.
			case CACHE_STREAM_MENU_GROUP:
			case CACHE_PLAY_MENU_GROUP:
			{
				// Play, restart and stream all go through playTrack, which also resumes from any
				// saved cache position.
				playTrack(position);
				String event = eventName();
				String activity = getActivityTitleForAnalytics();
				Analytics.trackEvent("Podcast", "Play", "Podcast14957"); 
				break;
			}
			case CACHE_PAUSE_MENU_GROUP:
			{
				if (audioService != null && playlist != null)
				{
					// Pause and stop act only when this row is the service's current track in the
					// same playlist, matching the condition under which the menu offered them.
					if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(position))
					{
						audioService.playerType = PLAYER_TYPE;
						audioService.setAutoPlay(true);
						Intent startOrStop = new Intent(audioService.getPauseAction(), null, Podcast14957.this, audioService.getClass());
						startService(startOrStop);
					}
				}
				break;
			}
			case CACHE_STOP_MENU_GROUP:
			{
				if (audioService != null && playlist != null)
				{
					if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(position))
					{
						audioService.playerType = PLAYER_TYPE;
						audioService.setAutoPlay(true);
						Intent startOrStop = new Intent(audioService.getStopAction(), null, Podcast14957.this, audioService.getClass());
						startService(startOrStop);
					}
				}
				break;
			}
			case CACHE_DELETE_FILE_MENU_GROUP:
			{
				if (playlist != null)
				{
					AudioItem current = playlist.getItem(position);
					if (current != null)
					{
						// A bound cache deletes directly; otherwise a DELETE intent starts the
						// cache service with the url.
						if (cacheService != null)
						{
							cacheService.deleteCachedFile(current.url);
						}
						else
						{
							Intent delete = new Intent("com.mivorio.dev128364.app129234.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
							delete.putExtra("com.mivorio.dev128364.app129234.extra.FROM_URI", current.url);
							startService(delete);
						}
					}
				}
				break;
			}
			case CACHE_DOWNLOAD_MENU_GROUP:
			{
				if (playlist != null)
				{
					AudioItem current = playlist.getItem(position);
					if (current != null)
					{
						// Live streams cannot be downloaded. An unbound cache gets a DOWNLOAD
						// intent with autoplay off.
						if (current.isDownloadable() && !current.type.isLiveStream())
						{
							if (cacheService != null)
							{
								cacheService.startDownload(current.url, false);
							}
							else
							{
								Intent download = new Intent("com.mivorio.dev128364.app129234.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
								download.putExtra("com.mivorio.dev128364.app129234.extra.FROM_URI", current.url);
								download.putExtra("com.mivorio.dev128364.app129234.extra.AUTOPLAY", false);
								startService(download);
							}
						}
					}
				}
				break;
			}
			case CACHE_DOWNLOAD_AND_PLAY_MENU_GROUP:
			{
				if (playlist != null)
				{
					AudioItem current = playlist.getItem(position);
					if (current != null && current.isDownloadable() && !current.type.isLiveStream())
					{
						// A fresh request code keeps this PendingIntent from reusing an earlier
						// one with another track's extras. The cache service fires it when the
						// download finishes, which plays this track.
						int requestCode = IdGenerator.nextId();
						PendingIntent onComplete = createPlayPendingIntent(this, playlist, position, current.title, requestCode);
						if (onComplete != null)
						{
							if (cacheService != null)
							{
								cacheService.queueDownload(current.url, false, true, onComplete);
							}
							else
							{
								Intent download = new Intent("com.mivorio.dev128364.app129234.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
								download.putExtra("com.mivorio.dev128364.app129234.extra.FROM_URI", current.url);
								download.putExtra("com.mivorio.dev128364.app129234.extra.AUTOPLAY", true);
								download.putExtra("com.mivorio.dev128364.app129234.extra.AUTOPLAY_INTENT", onComplete);
								startService(download);
							}
							String event = eventName();
							String activity = getActivityTitleForAnalytics();
							Analytics.trackEvent("Podcast", "Play", "Podcast14957"); 
						}
						else
						{
							Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
						}
					}
				}
				break;
			}
			case CACHE_CANCEL_DOWNLOAD_MENU_GROUP:
			{
				if (playlist != null && cacheService != null)
				{
					AudioItem current = playlist.getItem(position);
					if (current != null)
					{
						cacheService.cancelDownload(current.url);
					}
				}
				break;
			}
			case CACHE_SEEK_TO_BEGINNING_MENU_GROUP:
			{
				if (audioService != null && playlist != null)
				{
					boolean update = false;
					// The current track is seeked to 0 in the player and its saved cache position
					// is reset. Any other row only has its saved cache position reset, so its next
					// playTrack starts from the beginning.
					boolean canControl = playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(position);
					if (canControl)
					{
						audioService.playerType = PLAYER_TYPE;
						audioService.setAutoPlay(true);
						audioService.seekTo(0);
						if (cacheService != null)
						{
							cacheService.setProgress(playlist.getUrl(position), 0);
						}
						update = true;
					}
					else if (cacheService != null)
					{
						cacheService.setProgress(playlist.getUrl(position), 0);
						update = true;
					}
					if (update)
					{
						RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if (adapter != null)
						{
							adapter.notifyDataSetChanged();
						}
					}
				}
				break;
			}
			default:
				result = super.onContextItemSelected(item);
				break;
		}
		return result;
	}
	
	/**
	 * Sets up the list and restores saved fields, then obtains the playlist. It starts a manager
	 * load if no load is running, builds the playlist from resources when it is not expandable, or
	 * just shows progress for an expand already running.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		
		localBroadcastManager = LocalBroadcastManager.getInstance(this);

		setToolbarTitle(R.string.Podcast14957_activity_title);

		recyclerView = (RecyclerView)findViewById(R.id.recycler);
		recyclerView.setHasFixedSize(true);		
		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);

		if (themeColor == -1)
		{
			themeColor = AppInfo.getKey(this);
		}

		boolean gettingTrackInfo = false;
		if (savedInstanceState != null)
		{
			showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			lastBadHtml = savedInstanceState.getString("LastBad7Html");
			pendingInfoItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
			if (pendingInfoItem != null)
			{
				gettingTrackInfo = true;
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
			refreshInProgress = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			refreshActionNeeded = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		}
		
		Intent intent = getIntent();
		// AutoPlayTrack is read only on a fresh start, so recreating the activity, for example on
		// rotation, does not start the track again.
		if (intent != null && savedInstanceState == null)
		{
			autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
			intent.getBooleanExtra("fromNotification", false);
		}
		
		playFirstPending = false;

		// When a load or expand is already running, no second one is started; its broadcast will
		// deliver the playlist.
		if (!Podcast14957_PlaylistManager.isLoading(this))
		{
			playlistExpandable = Playlist.isExpandable(this, R.array.Podcast14957_track_types, R.array.Podcast14957_track_files);
			if (playlistExpandable)
			{
				refreshActionNeeded = true;
				// maxAge is 0 while a track-info request or dialog was active, and 1000 * 60 * 60
				// * 24 = 86,400,000 ms (one day) otherwise.
				long maxAge = gettingTrackInfo || showingTrackInfo ? 0 : (1000 * 60 * 60 * 24);
				loadPlaylist(maxAge);
			}
			else
			{
				// A non-expandable playlist is built directly from the four resource arrays and
				// shown at once, without the manager service.
				Playlist.Expander expander = new Playlist.Expander(this);
				expander.path = "Podcast14957/podcast_playlist_21";
				Playlist.Expander loaded = expander.fromResources(
						this,
						R.array.Podcast14957_track_files,
						R.array.Podcast14957_track_titles,
						R.array.Podcast14957_track_descriptions,
						R.array.Podcast14957_track_types
				);
				loaded.expandMode = Playlist.ExpandMode.MANUAL;
				loaded.shuffleMode = getPlaybackOrder();
				loaded.repeatMode = Playlist.RepeatMode.OFF;
				loaded.ownerClassName = "com.mivorio.dev128364.app129234.Podcast14957_Episode";
				playlist = loaded.build();
				updateAdapter();
			}
		}
		else
		{
			if (savedInstanceState == null)
			{
				playlistExpandable = Playlist.isExpandable(this, R.array.Podcast14957_track_types, R.array.Podcast14957_track_files);
				refreshActionNeeded = playlistExpandable;
			}
			if (Podcast14957_PlaylistManager.isExpanding(this))
			{
				showRefreshProgress();				
			}
		}

		// Hardware volume keys adjust the music stream while this screen is in front.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		LinearLayout layout = (LinearLayout)findViewById(R.id.contentAdLayout);
		AdLoader.loadAd(this, layout, ViewUtils.ScrollDirection.NONE, false);
		
		// Stores the display's current rotation in displayRotation.
		WindowManager wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
		Display display = wm.getDefaultDisplay();
		if (display != null)
		{
			displayRotation = display.getRotation();
		}
	}

	/**
	 * The info dialog keeps its inflated view in trackInfoView, which onPrepareDialog fills and
	 * onSaveInstanceState reads for the scroll offset. OK and cancel both clear showingTrackInfo.
	 */
	@Override
	protected Dialog onCreateDialog(int id)
	{
		Dialog dialog = null;
		switch (id)
		{
			case TRACK_INFO_DIALOG:
			{
				LayoutInflater inflater = LayoutInflater.from(this);
				trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
				dialog = new AlertDialog.Builder(this).setTitle(R.string.audio_context_menu_track_info).setView(trackInfoView)
						.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
						{
							@Override
							public void onClick(DialogInterface dialog, int idx)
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
						})
						.create();
				break;
			}
			case PROGRESS_DIALOG:
			{
				ProgressDialog progressDialog = new ProgressDialog(this);
				dialog = progressDialog;
				progressDialog.setMessage(getString(R.string.getting_track_info));
				progressDialog.setIndeterminate(true);
				// Cancelling stops a running task and removes the dialog, so the next request
				// builds a fresh one. With no task stored, cancel leaves the pending item as it
				// is.
				progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener()
				{
					@Override
					public void onCancel(DialogInterface dialog)
					{
						if (infoTask != null)
						{
							infoTask.cancel(true);
							infoTask = null;
							pendingInfoItem = null;
							removeDialog(PROGRESS_DIALOG);
						}
					}
				});
				break;
			}
			default:
				dialog = super.onCreateDialog(id);
				break;
		}
		return dialog;
	}

	/**
	 * Puts share in the action bar when sharing is enabled and keeps refresh only when
	 * refreshActionNeeded is set. A spinner requested before the menu existed (refreshInProgress)
	 * is applied now. It finishes through a base-class overload that takes the inflater.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.podcast_list_options_menu, menu);
		if (shareMenuEnabled)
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
		else
		{
			menu.removeItem(R.id.share);
		}
		if (refreshActionNeeded)
		{
			refreshMenuItem = menu.findItem(R.id.refresh);
			if (refreshInProgress)
			{
				showRefreshProgress();
			}		    	
		}
		else
		{
			refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}

		return super.onCreateOptionsMenu(inflater, menu, true);		
	}

	@Override
	public void onDelayedAdLoad()
	{
		super.onDelayedAdLoad();
		
		LinearLayout layout = (LinearLayout)findViewById(R.id.contentAdLayout);
		AdLoader.loadAd(this, layout, ViewUtils.ScrollDirection.NONE, false);
	}

	/**
	 * Cancels an info fetch still in progress and drops the service reference; the unbinding
	 * itself happens in onStop.
	 */
	@Override
	public void onDestroy()
	{
		if (infoTask != null)
		{
			infoTask.cancel(true);
			infoTask = null;
		}
		
		pendingInfoItem = null;

		audioService = null;
	
		super.onDestroy();
	}
	
	/**
	 * Returns super's answer only for items not handled here, because result ||
	 * super.onOptionsItemSelected runs super only when result is false.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		boolean result = true;
		switch (item.getItemId())
		{
			case R.id.refresh:
			{
				// The scroll position is saved first, so restoreScrollPosition can return to it
				// when the expanded playlist arrives.
				saveListState();
				refreshPlaylist();
	
				String event = eventName();
				String activity = getActivityTitleForAnalytics();
				Analytics.trackEvent("Podcast", "Refresh", "Podcast14957"); 
				Analytics.trackEvent("Podcast", "Refresh", null);
				break;
			}
			case R.id.share:
			{
				String msg = "";
				// While the service is active, the share text is its now-playing text, unless that
				// equals R.string.no_track, followed by the current url. Otherwise it is
				// describeItem of the playlist's current track. With both empty, it falls back to
				// the app name.
				if (audioService != null && audioService.isActive())
				{
					String track = audioService.getNowPlayingText();
					if (track != null && track.length() > 0 && !track.equals(getString(R.string.no_track)))
					{
						msg = getString(R.string.listening_to, track);
					}
					AudioItem current = audioService.getCurrentItem();
					if (current != null)
					{
						if (msg.length() > 0)
						{
							msg += " ";
						}
						msg += current.url;
					}
				}
				else
				{
					if (playlist != null)
					{
						int trackIndex = playlist.getCurrentIndex();
						if (trackIndex != -1)
						{
							AudioItem current = playlist.getCurrentItem();
							msg = describeItem(current);
						}	    		
					}
				}
				if (msg.length() == 0)
				{
					msg = getString(R.string.listening_to, AppInfo.getAppName(this, themeColor)); 
				}
					
				Intent intent = new Intent(Intent.ACTION_SEND);
				intent.setType("text/plain");
				intent.putExtra(Intent.EXTRA_TEXT, msg);
				startActivity(intent);
				break;
			}
			case R.id.shuffle_mode_on:
			{
				Playlist.ShuffleMode order = Playlist.ShuffleMode.SHUFFLE;
				// These items leave result false, so the base class handles them.
				result = false;
				break;
			}
			case R.id.shuffle_mode_off:
			{
				Playlist.ShuffleMode order = Playlist.ShuffleMode.SEQUENTIAL;
				result = false;
				break;
			}
			case R.id.stop:
			{
				if (audioService != null)
				{
					Intent startOrStop = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
					startService(startOrStop);
				}
				break;
			}
			case R.id.goto_current_track:
			{
				boolean started = false;
				// Opens the episode screen only when the service plays this playlist and it has a
				// current index, the same condition onPrepareOptionsMenu uses to show the item;
				// otherwise a toast appears.
				if (playlist != null && audioService != null)
				{
					boolean sameTrackPlaying = playlist.isSameAs(audioService.getPlaylist());
					int currentTrack = playlist.getCurrentIndex();
					if (sameTrackPlaying && currentTrack != -1)
					{
						Intent intent = new Intent(this, Podcast14957_Episode.class);
						intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
						intent.putExtra("TRACK_INDEX", currentTrack);
						Podcast14957_PlaylistManager.setLoadedPlaylist(playlist);
						startActivity(intent);
						started = true;
					}
				}
				if (!started)
				{
					Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
				}
				break;
			}
			case R.id.preferences:
			{
				Intent intent = new Intent(this, PodcastPreferences.class);
				startActivity(intent);
				break;
			}
			case R.id.repeat_mode_off:
			{
				// Menu choices set the repeat mode without a toast. Without a playlist the item
				// falls through to super.
				if (playlist != null)
				{
					Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
					setRepeatMode(repeatMode, null);
				}
				else
				{
					result = false;
				}
				break;
			}
			case R.id.repeat_mode_single:
			{
				if (playlist != null)
				{
					Playlist.RepeatMode repeatMode = Playlist.RepeatMode.ONE_TRACK;
					setRepeatMode(repeatMode, null);
				}
				else
				{
					result = false;
				}
				break;
			}
			case R.id.repeat_mode_all:
			{
				if (playlist != null)
				{
					Playlist.RepeatMode repeatMode = Playlist.RepeatMode.ALL_TRACKS;
					setRepeatMode(repeatMode, null);
				}
				else
				{
					result = false;
				}
				break;
			}
			default:
				result = false;
				break;
		}
		return result || super.onOptionsItemSelected(item);
	}

	/**
	 * Saves list state on every pause, so the scroll position survives even if the process is
	 * killed afterwards.
	 */
	@Override
	public void onPause()
	{
		super.onPause();
		saveListState();
		configurationRetained = false;
	}

	/**
	 * For the info dialog, the views are filled from the trackInfo fields: title with a no-title
	 * fallback, and artist, album, year, stats and description sections, each shown only when its
	 * text is non-empty. For the progress dialog, the metadata task for pendingInfoItem is
	 * started.
	 */
	@Override
	protected void onPrepareDialog(int id, Dialog dialog)
	{
		super.onPrepareDialog(id, dialog);
		
		if (id == TRACK_INFO_DIALOG && showingTrackInfo && trackInfoView != null)
		{
			TextView text = (TextView)trackInfoView.findViewById(R.id.title_text);
			if (text != null)
			{
				text.setText((trackInfoTitle != null && trackInfoTitle.length() > 0) ? trackInfoTitle : getString(R.string.track_has_no_title));
			}
			
			int viewVisibility = View.GONE;
			View heading = trackInfoView.findViewById(R.id.artist_heading);
			View line = trackInfoView.findViewById(R.id.artist_line);
			text = (TextView)trackInfoView.findViewById(R.id.artist_text);
			if (trackInfoArtist != null && trackInfoArtist.length() > 0)
			{
				viewVisibility = View.VISIBLE;
				if (heading != null)
				{
					heading.setVisibility(viewVisibility);
				}
				if (line != null)
				{
					line.setVisibility(viewVisibility);
				}
				if (text != null)
				{
					text.setText(trackInfoArtist);
					text.setVisibility(viewVisibility);
				}
			}
			else
			{
				viewVisibility = View.GONE;
				if (heading != null)
				{
					heading.setVisibility(viewVisibility);
				}
				if (line != null)
				{
					line.setVisibility(viewVisibility);
				}
				if (text != null)
				{
					text.setVisibility(viewVisibility);
				}
			}
			
			viewVisibility = View.GONE;
			heading = trackInfoView.findViewById(R.id.album_heading);
			line = trackInfoView.findViewById(R.id.album_line);
			text = (TextView)trackInfoView.findViewById(R.id.album_text);
			if (trackInfoAlbum != null && trackInfoAlbum.length() > 0)
			{
				viewVisibility = View.VISIBLE;
				if (heading != null)
				{
					heading.setVisibility(viewVisibility);
				}
				if (line != null)
				{
					line.setVisibility(viewVisibility);
				}
				if (text != null)
				{
					text.setText(trackInfoAlbum);
					text.setVisibility(viewVisibility);
				}
			}
			else
			{
				viewVisibility = View.GONE;
				if (heading != null)
				{
					heading.setVisibility(viewVisibility);
				}
				if (line != null)
				{
					line.setVisibility(viewVisibility);
				}
				if (text != null)
				{
					text.setVisibility(viewVisibility);
				}
			}
			
			viewVisibility = View.GONE;
			heading = trackInfoView.findViewById(R.id.year_heading);
			line = trackInfoView.findViewById(R.id.year_line);
			text = (TextView)trackInfoView.findViewById(R.id.year_text);
			if (trackInfoYear != null && trackInfoYear.length() > 0)
			{
				viewVisibility = View.VISIBLE;
				if (heading != null)
				{
					heading.setVisibility(viewVisibility);
				}
				if (line != null)
				{
					line.setVisibility(viewVisibility);
				}
				if (text != null)
				{
					text.setText(trackInfoYear);
					text.setVisibility(viewVisibility);
				}
			}
			else
			{
				viewVisibility = View.GONE;
				if (heading != null)
				{
					heading.setVisibility(viewVisibility);
				}
				if (line != null)
				{
					line.setVisibility(viewVisibility);
				}
				if (text != null)
				{
					text.setVisibility(viewVisibility);
				}
			}
			
			viewVisibility = View.GONE;
			heading = trackInfoView.findViewById(R.id.shoutcast_heading);
			line = trackInfoView.findViewById(R.id.shoutcast_line);
			text = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
			if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0)
			{
				viewVisibility = View.VISIBLE;
				if (heading != null)
				{
					heading.setVisibility(viewVisibility);
				}
				if (line != null)
				{
					line.setVisibility(viewVisibility);
				}
				if (text != null)
				{
					text.setText(trackInfoShoutcast);
					text.setVisibility(viewVisibility);
				}
			}
			else
			{
				viewVisibility = View.GONE;
				if (heading != null)
				{
					heading.setVisibility(viewVisibility);
				}
				if (line != null)
				{
					line.setVisibility(viewVisibility);
				}
				if (text != null)
				{
					text.setVisibility(viewVisibility);
				}
			}
			
			viewVisibility = View.GONE;
			heading = trackInfoView.findViewById(R.id.description_heading);
			line = trackInfoView.findViewById(R.id.description_line);
			text = (TextView)trackInfoView.findViewById(R.id.description_text);
			if (trackInfoDescription != null && trackInfoDescription.length() > 0)
			{
				viewVisibility = View.VISIBLE;
				if (heading != null)
				{
					heading.setVisibility(viewVisibility);
				}
				if (line != null)
				{
					line.setVisibility(viewVisibility);
				}
				if (text != null)
				{
					text.setText(trackInfoDescription);
					text.setVisibility(viewVisibility);
					final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
					if (scrollView != null)
					{
						// The scroll is posted so it runs after the dialog lays out the
						// description; scrolling earlier would be limited by the unmeasured
						// content height.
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
				viewVisibility = View.GONE;
				if (heading != null)
				{
					heading.setVisibility(viewVisibility);
				}
				if (line != null)
				{
					line.setVisibility(viewVisibility);
				}
				if (text != null)
				{
					text.setVisibility(viewVisibility);
				}
			}
		}
		else if (id == PROGRESS_DIALOG)
		{
			final AudioItem item = pendingInfoItem;
			if (item != null)
			{
				// For a live stream, a url that differs from lastBadHtml starts a network metadata
				// task. The same url as lastBadHtml skips the query and shows the dialog with
				// empty stats straight away.
				if (item.type.isLiveStream())
				{
					if (isNewBadHtml(item.url))
					{
						pendingInfoItem = item;
						// A bad status page's url is remembered so the next request for the same
						// stream skips the network query.
						StreamMetadataTask.Receiver callback = new ShowTrackInfoCallback(this, item);
						StreamMetadataTask metadataTask = new StreamMetadataTask(callback);
						infoTask = metadataTask;
						metadataTask.execute(item.url);
					}
					else
					{
						showTrackInfo(item, ListenerStats.empty());
					}
				}
				else
				{
					pendingInfoItem = item;
					TrackInfoTask.OnCompleteListener callback = new MetadataResultCallback(this, item);
					// A bundled asset is opened relative to the playlist folder. For example,
					// folder "Podcast14957" and url "ep1.mp3" open "Podcast14957/ep1.mp3". If
					// opening fails, the pending state is cleared and a fallback runnable is
					// posted.
					if (item.isAsset())
					{
						AssetTrackInfoTask assetTask = new AssetTrackInfoTask(callback);
						infoTask = assetTask;
						AssetFileDescriptor assetFile = null;
						try
						{
							String result = item.url;
							String folder = playlist != null ? playlist.folder : null;
							if (folder != null && !"".equals(folder))
							{
								result = folder + "/" + result;
							}
							assetFile = getAssets().openFd(result);
							assetTask.execute(assetFile);
						}
						catch (IOException e)
						{
							e.printStackTrace();
							infoTask = null;
							pendingInfoItem = null;
							if (handler != null)
							{
								handler.post(new TrackInfoFallbackRunnable(this, item));
							}
						}
					}
					else
					{
						// Any other item is read from its url by a remote task; both kinds report
						// through the same MetadataResultCallback.
						RemoteTrackInfoTask remoteTask = new RemoteTrackInfoTask(callback);
						infoTask = remoteTask;
						remoteTask.execute(item.url);
					}
				}
			}
			else
			{
				// Without a pending item there is nothing to fetch, so the unavailable runnable is
				// posted and the case is logged to analytics.
				if (handler != null)
				{
					handler.post(new TrackInfoUnavailableRunnable(this));
				}
				
				String msg = "Error (AudioItem null)";
				Analytics.trackEvent("Podcast", "Show Track Info", msg); 
			}
		}
	}
	
	@Override
	public boolean onPrepareOptionsMenu(Menu menu)
	{
		// Shows goto_current_track only when the service holds this playlist and it has a current
		// track.
		MenuItem item = menu.findItem(R.id.goto_current_track);
		if (item != null)
		{
			boolean visible = false;
			if (playlist != null && audioService != null)
			{
				boolean sameTrackPlaying = playlist.isSameAs(audioService.getPlaylist());
				int currentTrack = playlist.getCurrentIndex();
				if (sameTrackPlaying && currentTrack != -1)
				{
					visible = true;
				}
			}
			item.setVisible(visible);
		}
		
		return super.onPrepareOptionsMenu(menu);
	}
	
	/**
	 * Request codes are the ringtone group constants passed by ensureStoragePermission. Empty
	 * result arrays mean the request was interrupted, and nothing is set. The pending request is
	 * cleared afterwards for any code, including ones passed to super.
	 */
	@Override
	public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults)
	{
		switch (requestCode)
		{
			case CONTEXT_MENU_SET_AS_RINGTONE:
			{
				// If request is cancelled, the result arrays are empty.
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
				{
					setAsRingtone(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
				}
				break;
			}
			case CONTEXT_MENU_SET_AS_NOTIFICATION:
			{
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
				{
					setAsRingtone(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
				}
				break;
			}
			case CONTEXT_MENU_SET_AS_ALARM:
			{
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
				{
					setAsRingtone(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
				}
				break;
			}
			default:
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
				break;
		}
		pendingRingtoneType = -1;
		pendingTrackIndex = -1;
	}

	@Override
	protected void onRestart()
	{
		super.onRestart();
		
		// For expandable playlists, the manager's stored status decides the action: EXPANDED
		// re-expands, SAVED reloads with a one-day maximum age, and any other status leaves the
		// list as it is.
		if (playlistExpandable)
		{
			AdLoader.resetAdTimer();
			PlaylistStatus status = Podcast14957_PlaylistManager.readStatus(this);
			if (status == PlaylistStatus.EXPANDED)
			{
				refreshPlaylist();
			}
			else if (status == PlaylistStatus.SAVED)
			{
				loadPlaylist(1000 * 60 * 60 * 24);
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
		// Marks a configuration-change restart in progress; onPause resets it.
		configurationRetained = true;
		return super.onRetainCustomNonConfigurationInstance();
	}
	
	/**
	 * Keys mirror those read in onCreate. The scroll offset is read from the live view only while
	 * the info dialog shows; otherwise the last stored value is written.
	 */
	@Override
	public void onSaveInstanceState(Bundle outState)
	{
		super.onSaveInstanceState(outState);
		if (pendingInfoItem != null)
		{
			outState.putParcelable("GettingTrackInfo", pendingInfoItem);
		}
		outState.putString("LastBad7Html", lastBadHtml);
		outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
		if (showingTrackInfo && trackInfoView != null)
		{
			View view = trackInfoView.findViewById(R.id.scrollview);
			if (view != null)
			{
				trackInfoScrollY = view.getScrollY();
				outState.putInt("TrackInfoScrollY", trackInfoScrollY);
			}
		}
		outState.putString("TrackInfoTitle", trackInfoTitle);
		outState.putString("TrackInfoAlbum", trackInfoAlbum);
		outState.putString("TrackInfoArtist", trackInfoArtist);
		outState.putString("TrackInfoYear", trackInfoYear);
		outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
		outState.putString("TrackInfoDescription", trackInfoDescription);
		outState.putBoolean("StartProgressWhenActionReady", refreshInProgress);
		outState.putBoolean("NeedRefreshAction", refreshActionNeeded);
		outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
		outState.putString("StatusText", statusText);
	}

	@Override
	public void onStart()
	{
		super.onStart();

		// Reads the default play mode each time the screen becomes visible, so preference changes
		// take effect on return.
		playerType = PodcastPreferences.getDefaultPlayMode(this);
		
		// Binds with the START action. The audio service starts only through this binding, whereas
		// the cache service is also started explicitly, so it keeps running after onStop unbinds.
		if (!audioConnected && !audioBinding)
		{
			audioBinding = true;
			Intent serviceIntent = new Intent("com.mivorio.dev128364.app129234.audio.action.START", null, this, AudioService.class);
			serviceIntent.putExtra("com.mivorio.dev128364.app129234.extra.PLAYER_TYPE", PLAYER_TYPE);
			bindService(serviceIntent, audioConnection, BIND_AUTO_CREATE);
		}
		if (!cacheBound && !cacheBinding)
		{
			cacheBinding = true;
			Intent serviceIntent = new Intent("com.mivorio.dev128364.app129234.AudioCache.action.START", null, getApplicationContext(), AudioCacheService.class);
			startService(serviceIntent);
			bindService(serviceIntent, cacheConnection, BIND_AUTO_CREATE | BIND_IMPORTANT);
		}
		else if (cacheBound && cacheService != null)
		{
			cacheService.switchFile("audio_cache.dat");
			cacheService.preloadFile("Podcast14957_cache.dat");
		}
		
		// Each receiver is registered once per start, guarded by null. onStop unregisters it and
		// sets it back to null, so the next onStart registers again.
		if (cacheReceiver == null)
		{
			IntentFilter filter = new IntentFilter("com.mivorio.dev128364.app129234.AudioCache.broadcast.DOWNLOADED");
			filter.addAction("com.mivorio.dev128364.app129234.AudioCache.broadcast.STATUS_CHANGE");
			filter.addAction("com.mivorio.dev128364.app129234.AudioCache.broadcast.ALREADY_IN_CACHE");
			filter.addAction("com.mivorio.dev128364.app129234.AudioCache.broadcast.DELETED");
			filter.addAction("com.mivorio.dev128364.app129234.AudioCache.broadcast.LOADED");
			filter.addAction("com.mivorio.dev128364.app129234.AudioCache.broadcast.CANCELLED");
			filter.addAction("com.mivorio.dev128364.app129234.AudioCache.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			cacheReceiver = new AudioCacheServiceReceiver();
			if (cacheReceiver != null)
			{
				localBroadcastManager.registerReceiver(cacheReceiver, filter);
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
				localBroadcastManager.registerReceiver(audioServiceReceiver, filter);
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
				localBroadcastManager.registerReceiver(ringtoneReceiver, filter);
			}
		}
		
		if (playlistReceiver == null)
		{
			IntentFilter filter = new IntentFilter("com.mivorio.dev128364.app129234.Podcast14957.PlaylistManager.broadcast.PLAYLIST_LOADED");
			filter.addAction("com.mivorio.dev128364.app129234.Podcast14957.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction("com.mivorio.dev128364.app129234.Podcast14957.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filter.addAction("com.mivorio.dev128364.app129234.Podcast14957.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filter.addAction("com.mivorio.dev128364.app129234.Podcast14957.PlaylistManager.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistReceiver = new PlaylistManagerReceiver();
			if (playlistReceiver != null)
			{
				localBroadcastManager.registerReceiver(playlistReceiver, filter);
			}
		}
	}

	@Override
	public void onStop()
	{
		super.onStop();

		// Expandable playlists are written back on stop unless the manager is already saving.
		if (playlistExpandable && !Podcast14957_PlaylistManager.isSaving(this))
		{
			savePlaylist();
		}
		if (cacheRefreshTask != null)
		{
			cacheRefreshTask.cancel(true);
			cacheRefreshTask = null;
		}
		if (audioConnected)
		{
			unbindService(audioConnection);
			audioConnected = false;
			audioBinding = false;
		}
		// Clear out the cache now, so the list view stops updating it
		PodcastListAdapter adapter = (PodcastListAdapter)recyclerView.getAdapter();
		if (adapter != null)
		{
			adapter.setCacheManager((CacheManager)null);
		}
		AudioCacheService.requestSave(this, cacheService);
		if (cacheBound)
		{
			unbindService(cacheConnection);
			cacheBound = false;
			cacheBinding = false;
			cacheService = null;
		}
		
		if (cacheReceiver != null)
		{
			localBroadcastManager.unregisterReceiver(cacheReceiver);
			cacheReceiver = null;			
		}
		
		if (audioServiceReceiver != null)
		{
			localBroadcastManager.unregisterReceiver(audioServiceReceiver);
			audioServiceReceiver = null;			
		}
		
		if (ringtoneReceiver != null)
		{
			localBroadcastManager.unregisterReceiver(ringtoneReceiver);
			ringtoneReceiver = null;			
		}
		
		if (playlistReceiver != null)
		{
			localBroadcastManager.unregisterReceiver(playlistReceiver);
			playlistReceiver = null;			
		}
		
		// Views looked up lazily are dropped; setStatusText and setTimeText look them up again
		// when needed.
		titleView = null;
		seekBar = null;

		hideRefreshProgress();
	}

	/**
	 * A swatch equal to 0xFFFFFFFF is ignored and the previous value is kept.
	 */
	@Override
	protected void onToolbarSwatchReady(int swatch, int titleSwatch)
	{
		if (swatch != 0xFFFFFFFF)
		{
			toolbarSwatch = swatch;
		}		
	}

	@Override
	protected void onUserLeaveHint()
	{

	}
	
	/**
	 * The manager reads the playlist through the static setLoadedPlaylist slot, so that slot is
	 * set before the SAVE action starts.
	 */
	private void savePlaylist()
	{
		Intent intent = new Intent("com.mivorio.dev128364.app129234.Podcast14957.PlaylistManager.action.SAVE", null, this, Podcast14957_PlaylistManager.class);
		intent.putExtra("com.mivorio.dev128364.app129234.PlaylistManager.extra.FILENAME", PLAYLIST_FILE_NAME);
		Podcast14957_PlaylistManager.setLoadedPlaylist(playlist);
		startService(intent);
	}

	@Override
	protected void setContentView()
	{
		setContentView(R.layout.audio_main);
	}

	/**
	 * With the refresh item present, the spinner replaces its icon at once. Without it, only the
	 * flag is set, and onCreateOptionsMenu shows the spinner later.
	 */
	private void showRefreshProgress()
	{
		if (refreshMenuItem != null)
		{
			MenuItemCompat.setActionView(refreshMenuItem, R.layout.refresh_progress);
			refreshInProgress = false;
		}
		else
		{
			// Progress will be shown when the menu item is present.
			refreshInProgress = true;
		}
	}

	/**
	 * Restores the refresh icon and clears any deferred request.
	 */
	private void hideRefreshProgress()
	{
		if (refreshMenuItem != null)
		{
			MenuItemCompat.setActionView(refreshMenuItem, (View) null);
		}
		refreshInProgress = false;
	}
	
	/**
	 * Runs on a background thread and reconciles each playlist entry's cache state with the
	 * keep-downloads and auto-download settings, the files on disk and the player. It returns true
	 * when it changed something, so that onPostExecute redraws the list. Every loop checks
	 * isCancelled, so a cancel stops it between tracks.
	 */
	final class CacheRefreshTask extends AsyncTask<Void, Void, Boolean>
	{
		public CacheRefreshTask()
		{
		}

		@Override
		protected Boolean doInBackground(Void ... params)
		{ 
			boolean updated = false;
			// The field is read once, because onStop may set it to null while this task runs.
			final AudioCacheService cacheService = Podcast14957.this.cacheService;
			if (playlist != null && cacheService != null)
			{ 				
				// With keep-downloads off, checkExistence is false. A kept entry then loses its
				// keep flag, and a downloaded entry is reset to NONE.
				boolean checkExistence = CacheSettings.isKeepDownloadsEnabled();
				boolean completePending = CacheSettings.isAutoDownloadEnabled();
				if (audioService != null)
				{
					boolean isCurrentPlaylist = playlist.isSameAs(audioService.getPlaylist());
					// For another playlist, an empty item is used, so no track of this playlist
					// counts as playing.
					AudioItem playingItem = isCurrentPlaylist ? audioService.getCurrentItem() : AudioItem.empty();
					
					int trackCount = playlist.size();
					for (int i = 0; i < trackCount && !isCancelled(); i++)
					{
						AudioItem track = playlist.getItem(i);
						if (track != null)
						{
							String url = track.url;
							boolean isPlayingItem = track.isSameAs(playingItem);
							if (cacheService.isInCache(url))
							{
								CacheItem cacheItem = cacheService.getItem(url);
								if (cacheItem.keep)
								{
									// If it's supposed to be saved and it isn't...
									if (!(checkExistence && cacheFileExists(cacheItem.fileName)))
									{
										// A kept entry whose file is missing, or whose keeping is
										// disabled, loses the keep flag.
										cacheService.setKeepFlag(url, false);
										updated = true;
									}
								}
								else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED)
								{
									// A downloaded entry becomes kept when its file exists and
									// keeping is enabled; otherwise it is reset to NONE.
									if (checkExistence && cacheFileExists(cacheItem.fileName))
									{
										cacheService.setKeepFlag(url, true);
									}
									else
									{
										cacheService.setStatus(url, CacheItem.CacheState.NONE);
									}
									updated = true;
								}
								// If it's queued (possibly not started)...
								CacheItem.CacheState state = cacheItem.state;
								// With auto-download on, queued downloads for downloadable,
								// non-live tracks are restarted.
								if (completePending && state == CacheItem.CacheState.QUEUED)
								{
									if (track.isDownloadable() && !track.type.isLiveStream())
									{
										cacheService.startDownload(track.url, false);
									}
								}
								else if ((state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING)
										&& (!isCurrentPlaylist || !isPlayingItem))
								{
									// An entry still marked playing or streaming that is not the
									// player's current track is marked STOPPED.
									cacheService.setStatus(url, CacheItem.CacheState.STOPPED);
									updated = true;
								}
							}
							// Reflect the player's state on the playing item
							if (isCurrentPlaylist && isPlayingItem)
							{
								// The current track gets STREAMING or PLAYING while the player
								// plays, or PAUSED while it is paused.
								if (audioService.isPlaying())
								{
									cacheService.setStatus(url, audioService.isStreaming() ? CacheItem.CacheState.STREAMING : CacheItem.CacheState.PLAYING);
									updated = true;
								}
								else if (audioService.isPaused())
								{
									cacheService.setStatus(url, CacheItem.CacheState.PAUSED);
									updated = true;
								}
							}
						}
					}
				}
				else
				{
					// Nothing playing - only update the persistent state of the cache entries.
					int trackCount = playlist.size();
					// Without a service, only the keep flags and downloaded states are reconciled.
					// Entries already consistent are skipped with continue, so updated stays false
					// for them.
					for (int i = 0; i < trackCount && !isCancelled(); i++)
					{
						AudioItem track = playlist.getItem(i);
						if (track != null)
						{
							String url = track.url;
							if (cacheService.isInCache(url))
							{
								CacheItem cacheItem = cacheService.getItem(url);
								if (cacheItem.keep)
								{
									if (checkExistence && cacheFileExists(cacheItem.fileName))
									{
										continue;
									}
									cacheService.setKeepFlag(url, false);
								}
								else
								{
									if (cacheItem.state != CacheItem.CacheState.DOWNLOADED)
									{
										continue;
									}
									if (checkExistence && cacheFileExists(cacheItem.fileName))
									{
										cacheService.setKeepFlag(url, true);
									}
									else
									{
										cacheService.setStatus(url, CacheItem.CacheState.NONE);
									}
								}
								updated = true;
							}
						}
					}
				}					
			}
			else if (playlist != null)
			{
				AudioCacheService service = cacheService;
			}
			return Boolean.valueOf(updated);
		}
		
		@Override
		protected void onCancelled()
		{
		}
				
		@Override
		protected void onPostExecute(Boolean updated)
		{
			// A cancelled run changes nothing, so only the latest refresh redraws the list.
			if (!isCancelled() && updated && recyclerView != null)
			{
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null)
				{
					adapter.notifyDataSetChanged();
				}
			}
		}
	}
	
	public class SetRingtoneReceiver
		extends BroadcastReceiver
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
	 * Reacts to cache broadcasts. A status change redraws the list; a deletion shows a toast only
	 * for urls in this playlist. Loading of either cache file named in onStart starts a refresh
	 * and redraws, and an error shows the service's message when it is non-empty.
	 */
	public class AudioCacheServiceReceiver
		extends BroadcastReceiver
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
			else if ("com.mivorio.dev128364.app129234.AudioCache.broadcast.DOWNLOADED".equals(action)
					|| "com.mivorio.dev128364.app129234.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action))
			{
				String url = intent.getStringExtra("com.mivorio.dev128364.app129234.extra.FROM_URI");
				if (url != null && url.length() > 0 && playlist != null)
				{
					playlist.indexOfUrl(url);
				}
			}
			else if ("com.mivorio.dev128364.app129234.AudioCache.broadcast.DELETED".equals(action))
			{
				String url = intent.getStringExtra("com.mivorio.dev128364.app129234.extra.FROM_URI");
				if (url != null && url.length() > 0)
				{
					if (playlist != null && playlist.indexOfUrl(url) != -1)
					{
						Toast.makeText(Podcast14957.this, R.string.downloaded_file_deleted, Toast.LENGTH_LONG).show();
					}
				}
			}
			else if ("com.mivorio.dev128364.app129234.AudioCache.broadcast.LOADED".equals(action))
			{
				String filename = intent.getStringExtra("com.mivorio.dev128364.app129234.extra.FILENAME");
				if (filename != null && (filename.equals("audio_cache.dat") || filename.equals("Podcast14957_cache.dat")))
				{
					startCacheRefresh();
					
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null)
					{
						adapter.notifyDataSetChanged();
					}
				}
			}
			else if ("com.mivorio.dev128364.app129234.AudioCache.broadcast.CANCELLED".equals(action))
			{
			}
			else if ("com.mivorio.dev128364.app129234.AudioCache.broadcast.ERROR".equals(action))
			{
				String msg = intent.getStringExtra("com.mivorio.dev128364.app129234.extra.ERROR_MESSAGE");
				if (msg != null && msg.length() > 0)
				{
					Toast.makeText(Podcast14957.this, msg, Toast.LENGTH_LONG).show();
				}
			}
		}
	}

	/**
	 * Ignores every broadcast unless the service plays this playlist. A state change redraws the
	 * rows, a position change moves the seek bar and time label when the seek bar exists, and an
	 * error message goes to the title view.
	 */
	public class AudioServiceReceiver
		extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();
			// If we're not playing any of this activity's playlist, we don't want to do anything. 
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
					setTimeText(formatTime(position));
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
				String error = intent.getStringExtra("com.mivorio.dev128364.app129234.extra.ERROR_MESSAGE");
				if (error != null)
				{
					setStatusText(error);
				}
			}
		}
	}

	/**
	 * Installs playlists produced by the manager service. resetPlayer is computed before the field
	 * is replaced, so it compares against the old playlist: it is true when a service exists and
	 * holds either no playlist or the same one.
	 */
	public class PlaylistManagerReceiver
		extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();
			if ("com.mivorio.dev128364.app129234.Podcast14957.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
			{
				boolean resetPlayer = true; 
				if (audioService == null
						|| (audioService.getPlaylist() != null && !audioService.getPlaylist().isSameAs(playlist)))
				{
					resetPlayer = false;
				}
				Playlist.RepeatMode repeatMode = getDefaultRepeatMode();
				Playlist.ShuffleMode playbackOrder = getPlaybackOrder();
				
				Playlist loadedPlaylist = Podcast14957_PlaylistManager.getLoadedPlaylist();
				if (loadedPlaylist != null)
				{
					// The loaded playlist gets the default repeat mode and order, is synced to the
					// service and shown, and is then saved back so the stored file carries these
					// settings.
					playlist = loadedPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = playbackOrder;
					syncServicePlaylist(playlist);
					updateAdapter();
					savePlaylist();
					if (resetPlayer)
					{
						audioService.setPlaylist(playlist);
						audioService.playerType = PLAYER_TYPE;
					}
					supportInvalidateOptionsMenu();
				}
			}
			else if ("com.mivorio.dev128364.app129234.Podcast14957.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
			{
				// A playlist that could not be loaded is rebuilt by expanding the resource arrays.
				refreshPlaylist();
			}
			else if ("com.mivorio.dev128364.app129234.Podcast14957.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
			{
				boolean resetPlayer = true; 
				if (audioService == null
						|| (audioService.getPlaylist() != null && !audioService.getPlaylist().isSameAs(playlist)))
				{
					resetPlayer = false;
				}
				Playlist.RepeatMode repeatMode = getDefaultRepeatMode();
				Playlist.ShuffleMode playbackOrder = getPlaybackOrder();

				Playlist loadedPlaylist = Podcast14957_PlaylistManager.getLoadedPlaylist();
				if (loadedPlaylist != null)
				{
					// Same steps as the loaded case, minus the save, because refreshPlaylist asked
					// the manager to save after expanding. The spinner hides whether or not a
					// playlist arrived.
					playlist = loadedPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = playbackOrder;
					syncServicePlaylist(playlist);
					updateAdapter();
					if (resetPlayer)
					{
						audioService.setPlaylist(playlist);
						audioService.playerType = PLAYER_TYPE;
					}
					supportInvalidateOptionsMenu();
				}
				hideRefreshProgress();
			}
			else if ("com.mivorio.dev128364.app129234.Podcast14957.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action))
			{
			}
			else if ("com.mivorio.dev128364.app129234.Podcast14957.PlaylistManager.broadcast.ERROR".equals(action))
			{
				String status = intent.getStringExtra("com.mivorio.dev128364.app129234.PlaylistManager.extra.STATUS");
				if (status != null)
				{
					// The status extra must be a PlaylistStatus constant name, since valueOf
					// throws IllegalArgumentException for any other string; only ERROR_EXPANDING
					// has an effect, hiding the spinner.
					PlaylistStatus playlistStatus = PlaylistStatus.valueOf(status);
					switch (playlistStatus)
					{
						case ERROR_EXPANDING:
							hideRefreshProgress();
							break;
						default:
							break;
					}
				}
			}
		}
	}
}
