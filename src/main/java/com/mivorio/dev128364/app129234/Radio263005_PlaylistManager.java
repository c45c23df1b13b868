/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread,
 * keyed by the ACTION_* intent actions. Each step records a PlaylistStatus both in the status
 * field and in a private preferences file, so other components can poll it through readStatus and
 * the is… helpers. Outcomes go out as local broadcasts whose actions start with ACTION_BROADCAST.
 * The static currentPlaylist is the shared result: successful load and expand broadcasts replace
 * it, and ACTION_SAVE writes it out. A cancel intent is seen in onStartCommand on the main thread,
 * before queued work runs, and cancels the running loader or expander.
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

public class Radio263005_PlaylistManager extends IntentService {
	/**
	 * Prefix for the four request actions and for ACTION_BROADCAST; getActionPrefix hands it out
	 * so receivers can match broadcast actions.
	 */
	protected static final String ACTION = "com.mivorio.dev128364.app129234.Radio263005.PlaylistManager.";

	protected static final String ACTION_EXPAND = ACTION + "action.EXPAND";
	protected static final String ACTION_SAVE = ACTION + "action.SAVE";
	protected static final String ACTION_LOAD = ACTION + "action.LOAD";
	protected static final String ACTION_CANCEL = ACTION + "action.CANCEL";

	protected static final String EXTRA_FILES_RES_ID = "com.mivorio.dev128364.app129234.PlaylistManager.extra.FILES_RES_ID";
	protected static final String EXTRA_TITLES_RES_ID = "com.mivorio.dev128364.app129234.PlaylistManager.extra.TITLES_RES_ID";
	protected static final String EXTRA_DESCRIPTIONS_RES_ID = "com.mivorio.dev128364.app129234.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	protected static final String EXTRA_TRACK_TYPES_RES_ID = "com.mivorio.dev128364.app129234.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	protected static final String EXTRA_FILENAME = "com.mivorio.dev128364.app129234.PlaylistManager.extra.FILENAME";
	protected static final String EXTRA_MAX_AGE_MILLISECS = "com.mivorio.dev128364.app129234.PlaylistManager.extra.MAX_AGE_MILLISECS";
	protected static final String EXTRA_SAVE_AFTER_EXPANDING = "com.mivorio.dev128364.app129234.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

	protected static final String ACTION_BROADCAST = ACTION + "broadcast.";
	protected static final String EXTRA_PLAYLIST_ID = "com.mivorio.dev128364.app129234.PlaylistManager.extra.PLAYLIST_ID";
	protected static final String EXTRA_STATUS = "com.mivorio.dev128364.app129234.PlaylistManager.extra.STATUS";

	protected static final String PREF_NAME = "com.mivorio.dev128364.app129234.Radio263005.PlaylistManager";
	protected static final String PREF_STATUS = "STATUS";

	/**
	 * Static, so it outlives any one service instance and is read and replaced both from the
	 * worker thread and through the static accessors.
	 */
	private static Playlist currentPlaylist = null;

	private LocalBroadcastManager broadcaster;
	/**
	 * These fields are volatile because onStartCommand and onDestroy touch them on the main thread
	 * while onHandleIntent uses them on the worker thread.
	 */
	private volatile Playlist.Loader loader;
	private volatile Playlist.Expander expander;
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	private volatile boolean cancelled;


	public Radio263005_PlaylistManager() {
		super("Radio263005_PlaylistManager"); // this name is used to name the worker thread
	}

	/**
	 * Returns UNKNOWN when nothing has been stored yet; stored values are always written by
	 * storeStatus as enum names, so valueOf can parse them back.
	 */
	static PlaylistStatus readStatus(ContextWrapper context) {
		PlaylistStatus result = PlaylistStatus.UNKNOWN;

		SharedPreferences pref = context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
		if (pref != null && pref.contains(PREF_STATUS))
			result = PlaylistStatus.valueOf(pref.getString(PREF_STATUS, PlaylistStatus.UNKNOWN.name()));

		return result;
	}

	private Playlist loadPlaylist(String filename, long maxAge) {
		Playlist result = null;

		// Kept in the field before load starts so a cancel arriving on the main thread can reach
		// this loader.
		loader = new Playlist.Loader();
		if (loader != null) {
			try {
				long start = System.currentTimeMillis();
				loader.load(this, filename);

				if (!loader.isCancelled() && !loader.hasFailed()) {
					long age = start - loader.timestamp;
					// Example: with maxAge 86,400,000 and a timestamp 86,400,001 ms before start,
					// age exceeds maxAge and the file is STALE, returning null; a negative age
					// (timestamp after start) is also stale, and maxAge 0 skips the check
					// entirely.
					if (maxAge > 0 && (age < 0 || age > maxAge)) {
						setStatus(PlaylistStatus.STALE);
					} else {
						result = loader.getPlaylist(this);

						// make the new status available in the preferences file
						setStatus(PlaylistStatus.FRESH);

						// AudioService sees the playlist before the loaded broadcast replaces
						// currentPlaylist.
						AudioService.onPlaylistLoaded(result);
					}
				} else if (loader.hasFailed()) {
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
			} catch (FileNotFoundException e) {
				// this isn't considered an error
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}

		return result;
	}

	private void savePlaylist(Playlist playlist, String filename) {
		// A null or empty target fails at once with ERROR_SAVING; broadcastError drops a null
		// filename from the intent.
		if (playlist == null || filename == null || "".equals(filename)) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		} else {
			setStatus(PlaylistStatus.SAVING);
			// Stored in the loader field while status is SAVING, which onDestroy checks so it does
			// not cancel a save.
			loader = new Playlist.Loader(playlist);

			if (loader != null) {
				try {
					loader.save(this, filename);
					setStatus(PlaylistStatus.SAVED);
					broadcastSaved(filename);
				} catch (IOException e) {
					e.printStackTrace();
					setStatus(PlaylistStatus.ERROR_SAVING);
					broadcastError(filename, null);
				}
			}
		}
	}

	/**
	 * The field feeds the STATUS extra of broadcasts; the preference copy is what other components
	 * read.
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		storeStatus(PREF_STATUS, status);
	}

	private void storeStatus(String key, PlaylistStatus value) {
		SharedPreferences pref = getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
		if (pref != null) {
			SharedPreferences.Editor editor = pref.edit();
			if (editor != null) {
				editor.putString(key, value.name());
				// commit writes synchronously, so a readStatus call made after setStatus returns
				// sees the new value.
				editor.commit();
			}
		}
	}

	static public String getActionPrefix() {
		return ACTION;
	}

	static Intent createLoadIntent(Context context, String filename) {
		Intent intent = new Intent(ACTION_LOAD, null, context, Radio263005_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);

		// A maxAge of 0 turns off the staleness check in loadPlaylist, so any readable file is
		// accepted.
		long maxAge = 0L;

		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, maxAge);

		return intent;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		broadcaster = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// Only an unfinished load is cancelled; a loader in use for saving is left to finish.
		if (status != PlaylistStatus.SAVING && loader != null && (loader.isPending() || loader.isRunning()))
			loader.state = Playlist.Loader.State.CANCELLED;
		if (expander != null && (expander.isPending() || expander.isRunning()))
			expander.cancel();

		super.onDestroy();
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// Runs on the main thread before the intent is queued, which lets a cancel reach work
		// already running in onHandleIntent.
		if (intent != null) {
			String action = intent.getAction();
			if (ACTION_CANCEL.equals(action)) {
				cancelled = true;
				if (loader != null)
					loader.state = Playlist.Loader.State.CANCELLED;
				if (expander != null)
					expander.cancel();

				stopSelf();
			}
		}

		return super.onStartCommand(intent, flags, startId);
	}

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}

	static boolean isLoadingOrExpanding(ContextWrapper context) {
		final PlaylistStatus status = readStatus(context);
		return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
	}

	static boolean isSavingOrExpanding(ContextWrapper context) {
		final PlaylistStatus status = readStatus(context);
		return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
	}

	static boolean isExpanding(ContextWrapper context) {
		final PlaylistStatus status = readStatus(context);
		return (status == PlaylistStatus.EXPANDING);
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		// this code runs in a worker thread
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {
				setStatus(PlaylistStatus.LOADING);

				String filename = intent.getStringExtra(EXTRA_FILENAME);
				// The one-day default applies only when the extra is absent; createLoadIntent
				// always supplies 0.
				long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 24L * 60L * 60L * 1000L);

				if (filename == null || "".equals(filename)) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				} else {
					Playlist playlist = loadPlaylist(filename, maxAge);
					// Cancellation wins over the result: a load cancelled midway reports
					// CANCELLED_LOADING even when loadPlaylist returned null.
					if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					} else if (playlist == null) {
						// the current playlist is left unchanged
						broadcastNotLoaded(filename);
					} else {
						// broadcastLoaded also makes this playlist the currentPlaylist.
						broadcastLoaded(filename, playlist);
					}
				}
			} else if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);

				Playlist playlist = null;
				String newPlaylistId = null;
				// Local snapshot so the static field can change without affecting this expansion.
				Playlist current = currentPlaylist;

				if (current != null) {
					newPlaylistId = current.id;
					// Each of these ids must name a string array resource, since all four are
					// passed to getStringArray.
					int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					String filename = intent.getStringExtra(EXTRA_FILENAME);
					// Only an empty filename disables saving; a null filename still passes and
					// savePlaylist then reports ERROR_SAVING.
					boolean saveAfterExpanding = (!"".equals(filename) &&
							intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false));

					// A cancel seen before any work ends the request here with one error broadcast
					// and no expander.
					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, current.id);
						return;
					} else if (current != null) {
						Resources resources = getResources();
						if (resources != null) {
							expander = new Playlist.Expander(current.id, current.name);

							if (expander != null) {
								String[] files = resources.getStringArray(filesResId);
								String[] titles = resources.getStringArray(titlesResId);
								String[] descriptions = resources.getStringArray(descriptionsResId);
								String[] trackTypes = resources.getStringArray(trackTypesResId);

								expander.title = current.title;
								expander.author = current.author;
								expander.description = current.description;
								expander.artwork = current.artwork;

								// The expander carries over the current playlist's id, name and
								// metadata, so only the track list comes from the resources.
								playlist = expander.expand(files, titles, descriptions, trackTypes).build();
							}
						}
					}

					// Checked before the result, so a cancelled expansion is never published even
					// if a playlist was built.
					if (expander != null && expander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, newPlaylistId);
					} else if (playlist != null) {
						setStatus(PlaylistStatus.EXPANDED);

						// AudioService is told first; broadcastExpanded then replaces
						// currentPlaylist.
						AudioService.onPlaylistExpanded(playlist);
						broadcastExpanded(playlist);

						// When saving follows, status moves on from EXPANDED to SAVING and then
						// SAVED or ERROR_SAVING.
						if (saveAfterExpanding)
							savePlaylist(playlist, filename);
					} else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, newPlaylistId);
					}
				} else {
					// With no current playlist, newPlaylistId is still null, so the error
					// broadcast carries only the status.
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, newPlaylistId);
				}
			} else if (ACTION_SAVE.equals(action)) {
				setStatus(PlaylistStatus.SAVING);

				String filename = intent.getStringExtra(EXTRA_FILENAME);
				// Saves whatever is current; a null currentPlaylist yields ERROR_SAVING.
				savePlaylist(currentPlaylist, filename);
			}
		}
	}

	/**
	 * Replaces currentPlaylist as a side effect; with a null playlist nothing is sent and the
	 * current one stays.
	 */
	private void broadcastLoaded(String filename, Playlist playlist) {
		Intent intent = new Intent();
		intent.setAction(ACTION_BROADCAST + "PLAYLIST_LOADED");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		if (playlist != null) {
			currentPlaylist = playlist;
			intent.putExtra(EXTRA_FILENAME, filename);
			intent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
			broadcaster.sendBroadcast(intent);
		}
	}

	private void broadcastNotLoaded(String filename) {
		Intent intent = new Intent();
		intent.setAction(ACTION_BROADCAST + "PLAYLIST_NOT_LOADED");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		// The status tells receivers why nothing loaded, for example STALE, NOT_FOUND or
		// ERROR_LOADING.
		intent.putExtra(EXTRA_STATUS, status.name());
		intent.putExtra(EXTRA_FILENAME, filename);
		broadcaster.sendBroadcast(intent);
	}

	private void broadcastExpanded(Playlist playlist) {
		Intent intent = new Intent();
		intent.setAction(ACTION_BROADCAST + "PLAYLIST_EXPANDED");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		if (playlist != null) {
			currentPlaylist = playlist;
			intent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
			broadcaster.sendBroadcast(intent);
		}
	}

	/**
	 * The filename and playlist id extras are added only when non-null; the status is always
	 * included.
	 */
	private void broadcastError(String filename, String newPlaylistId) {
		Intent intent = new Intent();
		intent.setAction(ACTION_BROADCAST + "ERROR");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_STATUS, status.name());
		if (filename != null)
			intent.putExtra(EXTRA_FILENAME, filename);
		if (newPlaylistId != null)
			intent.putExtra(EXTRA_PLAYLIST_ID, newPlaylistId);

		broadcaster.sendBroadcast(intent);
	}

	private void broadcastSaved(String filename) {
		Intent intent = new Intent();
		intent.setAction(ACTION_BROADCAST + "PLAYLIST_SAVED");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_FILENAME, filename);

		broadcaster.sendBroadcast(intent);
	}
}
