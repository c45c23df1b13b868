/*
 * Loads, expands and saves playlists on IntentService's worker thread, one queued intent at a
 * time. onHandleIntent dispatches each action to loadPlaylist, the inline expansion or
 * savePlaylist. Each step commits a PlaylistStatus to private shared preferences through
 * putStatus, which other components read with getStatus, and reports its outcome as a local
 * broadcast. The static currentPlaylist carries the loaded or expanded playlist between requests,
 * and expand and save work on it. Cancellation arrives through onStartCommand on the main thread,
 * which sets flags that the worker checks after each step.
 */
package com.mivorio.dev128364.app129234;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Radio263006_PlaylistManager extends IntentService
{
	/**
	 * These are volatile because onStartCommand and onDestroy read and cancel them on the main
	 * thread, while onHandleIntent replaces them on the worker thread.
	 */
	private volatile Playlist.Loader          loader;
	private volatile Playlist.Expander        expander;
	/**
	 * In-memory copy of the last status committed; broadcastError and the not-loaded broadcast
	 * send its name, so it must be set before they run.
	 */
	private volatile PlaylistStatus           status = PlaylistStatus.UNKNOWN;
	/**
	 * Set only by an ACTION_CANCEL in onStartCommand and never cleared, so any later load or
	 * expand handled by this instance also ends as cancelled.
	 */
	private volatile boolean                  cancelled;
	private          LocalBroadcastManager    broadcastManager;
	/**
	 * Static, so it outlives a single service instance; only a successful load or expand replaces
	 * it here.
	 */
	private static   Playlist                 currentPlaylist = null;
	
	private static final String PREFIX      = "com.mivorio.dev128364.app129234.Radio263006.PlaylistManager.";
	private static final String EXTRA_PREFIX = "com.mivorio.dev128364.app129234.PlaylistManager.extra.";
	public  static final String EXTRA_FILENAME = EXTRA_PREFIX + "FILENAME";
	public  static final String EXTRA_MAX_AGE  = EXTRA_PREFIX + "MAX_AGE_MILLISECS";
	private static final String STATUS_KEY     = "STATUS";
	public  static final String EXTRA_STATUS = EXTRA_PREFIX + "STATUS";
	public  static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "PLAYLIST_ID";
	private static final String EXTRA_FILES_RES_ID         = EXTRA_PREFIX + "FILES_RES_ID";
	private static final String EXTRA_TITLES_RES_ID        = EXTRA_PREFIX + "TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID  = EXTRA_PREFIX + "DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID   = EXTRA_PREFIX + "TRACK_TYPES_RES_ID";
	private static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "SAVE_AFTER_EXPANDING";

	private static final String BROADCAST_PREFIX = PREFIX + "broadcast.";
	public  static final String BROADCAST_ERROR           = BROADCAST_PREFIX + "ERROR";
	public  static final String BROADCAST_PLAYLIST_LOADED = BROADCAST_PREFIX + "PLAYLIST_LOADED";
	public  static final String BROADCAST_PLAYLIST_NOT_LOADED = BROADCAST_PREFIX + "PLAYLIST_NOT_LOADED";
	public  static final String BROADCAST_PLAYLIST_SAVED  = BROADCAST_PREFIX + "PLAYLIST_SAVED";
	private static final String BROADCAST_PLAYLIST_EXPANDED = BROADCAST_PREFIX + "PLAYLIST_EXPANDED";
	
	private static final String ACTION_PREFIX = PREFIX + "action.";
	public  static final String ACTION_LOAD   = ACTION_PREFIX + "LOAD";
	public  static final String ACTION_EXPAND = ACTION_PREFIX + "EXPAND";
	public  static final String ACTION_SAVE   = ACTION_PREFIX + "SAVE";
	public  static final String ACTION_CANCEL = ACTION_PREFIX + "CANCEL";
	
	public static String getPrefix()
	{
		return PREFIX;
	}
	
	public Radio263006_PlaylistManager()
	{
		super("Radio263006_PlaylistManager");
	}
	
	/**
	 * A max age of 0 turns off the staleness check in loadPlaylist, so a file of any age is
	 * accepted; an intent without this extra gets the 24-hour default instead.
	 */
	static Intent createLoadIntent(Context context, String externalFilename)
	{
		Intent intent = new Intent(ACTION_LOAD, null, context, Radio263006_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, externalFilename);
		intent.putExtra(EXTRA_MAX_AGE,  0L);
		return intent;
	}
	
	/**
	 * Returns a playlist only when the load finished without cancel or failure and is fresh
	 * enough. Every other path returns null and leaves the reason in status: STALE, ERROR_LOADING,
	 * NOT_FOUND, or still LOADING after a cancel.
	 */
	private Playlist loadPlaylist(String externalFilename, long maxAgeMillisecs)
	{
		Playlist playlist = null;
		loader = new Playlist.Loader();
		if (loader != null)
		{
			try
			{
				// Taken before loading, so the age is measured against the moment of the request
				// rather than the end of a slow read.
				long whenWeAskedToLoad = System.currentTimeMillis();
				loader.load(this, externalFilename);
				// When the loader was cancelled or failed during the load, nothing is built and null
				// is returned; a failure sets ERROR_LOADING.
				if (!loader.isCancelled() && !loader.hasFailed())
				{
					long ageMillisecs = whenWeAskedToLoad - loader.timestamp;
					// Example: with the 24-hour default of 86,400,000 ms and a file stamped
					// 90,000,000 ms before the request, the age is over the limit, so the result
					// is STALE with no playlist. A timestamp later than the request gives a
					// negative age, which is also STALE.
					if ((maxAgeMillisecs> 0L) && ((ageMillisecs <  0L) || (ageMillisecs > maxAgeMillisecs)))
					{
						status = PlaylistStatus.STALE;
						putStatus(STATUS_KEY, status);
					}
					else
					{
						playlist = loader.getPlaylist(this);
						status = PlaylistStatus.FRESH;
						putStatus(STATUS_KEY, status);
						// The audio service gets the playlist before onHandleIntent stores it in
						// currentPlaylist and broadcasts it.
						AudioService.onPlaylistLoaded(playlist);

					}
				}
				else if (loader.hasFailed())
				{
					status = PlaylistStatus.ERROR_LOADING;
					putStatus(STATUS_KEY, status);
				}
			}
			catch (FileNotFoundException fnf)
			{
				// FileNotFoundException is a subclass of IOException, so this catch must come
				// first for a missing file to report NOT_FOUND rather than ERROR_LOADING.
				status = PlaylistStatus.NOT_FOUND;
				putStatus(STATUS_KEY, status);
			}
			catch (IOException ioe)
			{
				ioe.printStackTrace();
				status = PlaylistStatus.ERROR_LOADING;
				putStatus(STATUS_KEY, status);

			}
		}
		return playlist;
	}
	
	static Playlist getCurrentPlaylist()
	{
		return currentPlaylist;
	}

	/**
	 * Replaces the playlist that the next expand or save request will work on.
	 */
	static void setCurrentPlaylist(Playlist playlist)
	{
		Radio263006_PlaylistManager.currentPlaylist = playlist;
	}

	private static final String SHARED_PREFS_FILENAME =
		"com.mivorio.dev128364.app129234.Radio263006.PlaylistManager";
	
	/**
	 * Reads the status last committed by putStatus and returns UNKNOWN when none is stored;
	 * valueOf throws IllegalArgumentException if the stored text is not a PlaylistStatus name.
	 */
	static PlaylistStatus getStatus(ContextWrapper context)
	{
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = context.getSharedPreferences(SHARED_PREFS_FILENAME,
				Context.MODE_PRIVATE);
		if ((prefs != null) && prefs.contains(STATUS_KEY))
		{
			status = PlaylistStatus.valueOf(prefs.getString(STATUS_KEY, status.name()));
		}
		
		return status;
	}
	
	/**
	 * EXPANDING counts as both loading and busy, while SAVING counts only as busy.
	 */
	static boolean isLoading(ContextWrapper context)
	{
		PlaylistStatus status = getStatus(context);
		return (status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING);
	}

	static boolean isBusy(ContextWrapper context)
	{
		PlaylistStatus status = getStatus(context);
		return (status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING);
	}

	static boolean isExpanding(ContextWrapper context)
	{
		return getStatus(context) == PlaylistStatus.EXPANDING;
	}
	
	@Override
	public void onCreate()
	{
		super.onCreate();
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}
	
	@Override
	public void onDestroy()
	{
		// While status is SAVING the loader is left alone, so a save in progress is not cancelled;
		// otherwise a running or pending loader is marked CANCELLED.
		if ((status != PlaylistStatus.SAVING) && (loader != null) && (loader.isRunning() || loader.isPending()))
		{
			loader.state = Playlist.Loader.State.CANCELLED;
		}
		if (expander != null)
		{
			if (expander.isRunning() || expander.isPending())
			{
				expander.cancel();
			}
		}
		super.onDestroy();
	}
	
	@Override
	protected void onHandleIntent(Intent intent)
	{
		if (intent != null)
		{
			// Each action first commits its starting status, so getStatus callers see LOADING,
			// EXPANDING or SAVING while the work runs.
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action))
			{
				status = PlaylistStatus.LOADING;
				putStatus(STATUS_KEY, status);
				final String externalFilename = intent.getStringExtra(EXTRA_FILENAME);
				final long maxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE, 24L*60L*60L*1000L); // default 24 hours
				// A null or empty filename skips loading and ends as ERROR_LOADING with an error
				// broadcast.
				if ((externalFilename != null) && !"".equals(externalFilename))
				{
					Playlist playlist = loadPlaylist(externalFilename, maxAgeMillisecs);
					// A loader found cancelled after loadPlaylist makes the load cancelled, because
					// onStartCommand and onDestroy push the loader out of its running state.
					if (cancelled || ((loader != null) && loader.isCancelled()) || ((expander != null) && expander.isCancelled()))
					{
						status = PlaylistStatus.CANCELLED_LOADING;
						putStatus(STATUS_KEY, status);
						broadcastError(externalFilename, null);
					}
					else if (playlist != null)
					{
						Intent message = null;
						if (playlist != null)
						{
							message = new Intent();
							message.setAction(BROADCAST_PLAYLIST_LOADED);
							message.addCategory(Intent.CATEGORY_DEFAULT);
							// currentPlaylist is replaced only on a successful load, so a stale or
							// failed load keeps the previous playlist for later expand and save
							// requests.
							currentPlaylist = playlist;
							message.putExtra(EXTRA_FILENAME, externalFilename);
							message.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
							
							broadcastManager.sendBroadcast(message);
						}
					}
					else
					{
						// Reached for a stale, missing or unreadable file; receivers read the
						// reason from EXTRA_STATUS, which holds the status that loadPlaylist set.
						Intent message = new Intent();
						message.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
						message.addCategory(Intent.CATEGORY_DEFAULT);
						message.putExtra(EXTRA_STATUS, status.name());
						message.putExtra(EXTRA_FILENAME, externalFilename);
						broadcastManager.sendBroadcast(message);
					}
				}
				else
				{
					status = PlaylistStatus.ERROR_LOADING;
					putStatus(STATUS_KEY, status);
					broadcastError(externalFilename, null);
				}
			}
			else if (ACTION_EXPAND.equals(action))
			{
				status = PlaylistStatus.EXPANDING;
				putStatus(STATUS_KEY, status);
				// Expansion works on a snapshot of currentPlaylist; with none, the request ends as
				// ERROR_EXPANDING and its error broadcast carries neither filename nor id.
				Playlist base     = currentPlaylist;
				if (base != null)
				{
					Playlist playlist = null;
					String playlistId = base.id;
					int tracksFromFilesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0x00000000);
					int tracksFromTitlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0x00000000);
					int tracksFromDescriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0x00000000);
					int tracksFromTrackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0x00000000);
					final String externalFilename = intent.getStringExtra(EXTRA_FILENAME);
					// Only the empty string is excluded here, so a null filename with the flag set
					// still reaches savePlaylist, which then reports ERROR_SAVING.
					boolean saveAfterExpanding = !"".equals(externalFilename) &&
							intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
									
					// Expand the current playlist and put the expanded playlist into currentPlaylist.
					if (cancelled)
					{
						// A cancel received before expansion starts ends the request here,
						// skipping the expander and any save.
						status = PlaylistStatus.CANCELLED_EXPANDING;
						putStatus(STATUS_KEY, status);
						broadcastError(null, base.id);
						return;
					}
					else if (base != null)
					{
						// Expand the playlist...
						Resources resources = getResources();
						if (resources != null)
						{
							// The expander goes into the field before expand runs, so
							// onStartCommand or onDestroy can cancel it partway through.
							expander = new Playlist.Expander(base.id, base.name);
							if (expander != null)
							{
								// The four arrays come from the resource ids passed in the intent
								// and go to expand in the order files, titles, descriptions, track
								// types.
								String[] tracksFrom = resources.getStringArray(tracksFromFilesResId);
								String[] titles     = resources.getStringArray(tracksFromTitlesResId);
								String[] desc       = resources.getStringArray(tracksFromDescriptionsResId);
								String[] trackTypes = resources.getStringArray(tracksFromTrackTypesResId);
								// Copy the source information
								expander.sourceUrl    = base.sourceUrl;
								expander.sourceType   = base.sourceType;
								expander.sourceName   = base.sourceName;
								expander.sourceExtra  = base.sourceExtra;
								playlist = expander.expand(tracksFrom, titles, desc, trackTypes).build();
							}
						}
					}
					// Cancellation is checked before the result, so a cancelled expansion is
					// reported as CANCELLED_EXPANDING even if a playlist was built.
					if ((expander != null) && expander.isCancelled())
					{
						status = PlaylistStatus.CANCELLED_EXPANDING;
						putStatus(STATUS_KEY, status);
						broadcastError(null, playlistId);
					}
					else if (playlist != null)
					{
						status = PlaylistStatus.EXPANDED;
						putStatus(STATUS_KEY, status);
						
						// The audio service gets the expanded playlist, and only afterwards
						// does currentPlaylist become the expanded one.
						AudioService.onPlaylistExpanded(playlist);

						// Broadcast the new playlist
						Intent message = null;
						if (playlist != null)
						{
							message = new Intent();
							message.setAction(BROADCAST_PLAYLIST_EXPANDED);
							message.addCategory(Intent.CATEGORY_DEFAULT);
							currentPlaylist = playlist;
							message.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
							broadcastManager.sendBroadcast(message);
						}
						// The save runs after the EXPANDED broadcast, so listeners get that first,
						// then SAVED or an error from savePlaylist.
						if (saveAfterExpanding)
						{
							savePlaylist(playlist, externalFilename);
						}

					}
					else
					{
						status = PlaylistStatus.ERROR_EXPANDING;
						putStatus(STATUS_KEY, status);
						broadcastError(null, playlistId);
					}
				}
				else
				{
					status = PlaylistStatus.ERROR_EXPANDING;
					putStatus(STATUS_KEY, status);
					broadcastError(null, null);
				}
			}
			else if (ACTION_SAVE.equals(action))
			{
				status = PlaylistStatus.SAVING;
				putStatus(STATUS_KEY, status);
				// Saves whatever currentPlaylist holds at this moment; a null playlist or a
				// missing filename ends as ERROR_SAVING.
				Playlist playlist = currentPlaylist;
				final String playlistExternalFilename = intent.getStringExtra(EXTRA_FILENAME);
				savePlaylist(playlist, playlistExternalFilename);
			}
			else if (ACTION_CANCEL.equals(action))
			{
				// Cancellation is handled in onStartCommand.
			}
		}
	}
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{
		if ((intent != null) && (ACTION_CANCEL.equals(intent.getAction())))
		{
			cancelled = true;
			if (loader != null)
			{
				loader.state = Playlist.Loader.State.CANCELLED;
			}
			if (expander != null)
			{
				expander.cancel();
			}
			stopSelf();
		}
		
		return super.onStartCommand(intent, flags, startId);
	}

	/**
	 * Any path that does not complete the save ends as ERROR_SAVING with an error broadcast. That
	 * covers a null playlist, a null or empty filename, and an IOException.
	 */
	private void savePlaylist(Playlist playlist, String externalFilename)
	{
		boolean success = false;
		if ((playlist != null) && (externalFilename != null) && !"".equals(externalFilename))
		{
			status = PlaylistStatus.SAVING;
			putStatus(STATUS_KEY, status);
			// The new loader wraps the playlist and is stored in the field, which onDestroy does
			// not cancel while status is SAVING.
			loader = new Playlist.Loader(playlist);
			if (loader != null)
			{
				try
				{
					loader.save(this, externalFilename);
					// SAVED is committed before the broadcast, so a receiver that calls getStatus
					// sees it.
					status = PlaylistStatus.SAVED;
					putStatus(STATUS_KEY, status);
					success = true;
					broadcastSaved(externalFilename);
				}
				catch (IOException ioe)
				{
					ioe.printStackTrace();
				}
			}
		}
		if (success == false)
		{
			status = PlaylistStatus.ERROR_SAVING;
			putStatus(STATUS_KEY, status);
			broadcastError(externalFilename, null);
		}
	}

	/**
	 * commit() writes synchronously, so the status is stored before any broadcast that follows it;
	 * the wait falls on the worker thread.
	 */
	private void putStatus(String key, PlaylistStatus value)
	{
		SharedPreferences prefs = getSharedPreferences(SHARED_PREFS_FILENAME, Context.MODE_PRIVATE);
		if (prefs != null)
		{
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null)
			{
				editor.putString(key, value.name());
				editor.commit();
			}
		}
	}

	/**
	 * Sends the current status name along with whichever of filename and id is non-null. Load and
	 * save errors pass the filename, and expand errors pass the id.
	 */
	private void broadcastError(String playlistExternalFilename, String playlistId)
	{
		Intent message = new Intent();
		message.setAction(BROADCAST_ERROR);
		message.addCategory(Intent.CATEGORY_DEFAULT);
		message.putExtra(EXTRA_STATUS, status.name());
		if (playlistExternalFilename != null)
		{
			message.putExtra(EXTRA_FILENAME, playlistExternalFilename);
		}
		if (playlistId != null)
		{
			message.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		broadcastManager.sendBroadcast(message);
	}
	
	private void broadcastSaved(String filename)
	{
		Intent message = new Intent();
		message.setAction(BROADCAST_PLAYLIST_SAVED);
		message.addCategory(Intent.CATEGORY_DEFAULT);
		message.putExtra(EXTRA_FILENAME, filename);
		broadcastManager.sendBroadcast(message);
	}
}
