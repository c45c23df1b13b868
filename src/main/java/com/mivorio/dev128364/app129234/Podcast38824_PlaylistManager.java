/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread
 * and reports each outcome through local broadcasts. Progress is kept as a PlaylistStatus that
 * setStatus writes both to a field and to a private SharedPreferences file, so the static helpers
 * can read it from any ContextWrapper without holding the service. The loaded or expanded playlist
 * sits in a static field shared with callers. Expand and save work on that field, so a load or
 * expansion must have filled it first. Cancel requests act in onStartCommand on the running loader
 * or expander instead of waiting in the queue.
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

/**
 * An {@link IntentService} subclass for handling asynchronous task requests in
 * a service on a separate handler thread.
 */
public class Podcast38824_PlaylistManager extends IntentService{
    /**
     * Prefix for the action names. Without its final dot it also names the status preferences
     * file.
     */
    private static final String PACKAGE_PREFIX = "com.mivorio.dev128364.app129234.Podcast38824."
            + "PlaylistManager.";

    private static final String ACTION_LOAD =
            PACKAGE_PREFIX + "action.LOAD";
    private static final String ACTION_SAVE =
            PACKAGE_PREFIX + "action.SAVE";
    private static final String ACTION_EXPAND =
            PACKAGE_PREFIX + "action.EXPAND";
    private static final String ACTION_CANCEL =
            PACKAGE_PREFIX + "action.CANCEL";

    private static final String ACTION_PLAYLIST_SAVED =
            PACKAGE_PREFIX + "broadcast.PLAYLIST_SAVED";
    private static final String ACTION_PLAYLIST_LOADED =
            PACKAGE_PREFIX + "broadcast.PLAYLIST_LOADED";
    private static final String ACTION_PLAYLIST_EXPANDED =
            PACKAGE_PREFIX + "broadcast.PLAYLIST_EXPANDED";
    private static final String ACTION_PLAYLIST_NOT_LOADED =
            PACKAGE_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
    private static final String ACTION_ERROR =
            PACKAGE_PREFIX + "broadcast.ERROR";

    private static final String EXTRA_PARAM_FILENAME =
            "com.mivorio.dev128364.app129234.PlaylistManager.extra.FILENAME";
    private static final String EXTRA_PARAM_MAX_AGE_MILLISECS =
            "com.mivorio.dev128364.app129234.PlaylistManager.extra.MAX_AGE_MILLISECS";
    private static final String EXTRA_FILES_RES_ID =
            "com.mivorio.dev128364.app129234.PlaylistManager.extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID =
            "com.mivorio.dev128364.app129234.PlaylistManager.extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID =
            "com.mivorio.dev128364.app129234.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID =
            "com.mivorio.dev128364.app129234.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    private static final String EXTRA_SAVE_AFTER_EXPANDING =
            "com.mivorio.dev128364.app129234.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    private static final String EXTRA_PLAYLIST_ID =
            "com.mivorio.dev128364.app129234.PlaylistManager.extra.PLAYLIST_ID";
    private static final String EXTRA_STATUS =
            "com.mivorio.dev128364.app129234.PlaylistManager.extra.STATUS";
	
	/**
	 * Drops the trailing dot of PACKAGE_PREFIX, giving the name of the private SharedPreferences
	 * file that holds the status.
	 */
	private static final String STATUS_PREF_NAME = PACKAGE_PREFIX.substring(0,
			PACKAGE_PREFIX.length() - 1);
	private static final String STATUS_PREF_KEY = "STATUS";

    /**
     * Static so the playlist outlives each service instance, which IntentService stops once its
     * queue is empty. Later expand and save requests and getCurrentPlaylist callers read it from
     * here.
     */
    private static Playlist currentPlaylist;

    /**
     * Mirrors the last value passed to setStatus. Each broadcast that carries EXTRA_STATUS copies
     * its name from here.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    /**
     * Volatile because cancel and onDestroy run on the main thread while onHandleIntent assigns
     * and uses these on the worker thread.
     */
    private volatile Playlist.Loader loader;
    private volatile Playlist.Expander expander;

    /**
     * Set only by cancel and never cleared here, so every later load or expand handled by this
     * instance ends as cancelled.
     */
    private volatile boolean cancelled;

    /**
     * Assigned in onCreate, which the service runs before any intent is handled. Every broadcast
     * helper depends on it.
     */
    private LocalBroadcastManager broadcastManager;

    // find out whether playlist is being loaded.
    static boolean isLoadingOrExpanding(ContextWrapper context) {
        // Reads the stored status rather than a field, so it works from any component and without
        // a running service.
        PlaylistStatus status = readStatus(context);
        return status == PlaylistStatus.LOADING ||
               status == PlaylistStatus.EXPANDING;
    }

    // find out whether playlist is being expanded.
    static boolean isExpanding(ContextWrapper context) {
        return readStatus(context) == PlaylistStatus.EXPANDING;
    }
	
	static boolean isSavingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return status == PlaylistStatus.SAVING ||
			   status == PlaylistStatus.EXPANDING;
	}

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}
	
	static void setCurrentPlaylist(Playlist currentPlaylist) {
		Podcast38824_PlaylistManager.currentPlaylist = currentPlaylist;
	}
	
	/**
	 * Returns UNKNOWN when the key has never been written. Otherwise the stored enum name is
	 * turned back into a PlaylistStatus with valueOf, so after setStatus(EXPANDING) this returns
	 * EXPANDING and isExpanding reports true.
	 */
	static PlaylistStatus readStatus(ContextWrapper context) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		final SharedPreferences prefs = context.
				getSharedPreferences(STATUS_PREF_NAME, MODE_PRIVATE);
		if (null != prefs && prefs.contains(STATUS_PREF_KEY)) {
			status = PlaylistStatus.valueOf(prefs.getString(STATUS_PREF_KEY,
				PlaylistStatus.UNKNOWN.name()));
		}
		return status;
	}

    public Podcast38824_PlaylistManager() {
        super("Podcast38824_PlaylistManager");
    }

	static public String getPackagePrefix() {
		return PACKAGE_PREFIX;
	}

    // Creates an intent that loads the playlist from the given file without
    // any limit on its age.
    static Intent createLoadIntent(Context context, String file) {
        // Explicit intent addressed to this service, for use with startService.
        final Intent loadIntent = new Intent(ACTION_LOAD, null, context,
                Podcast38824_PlaylistManager.class);
        loadIntent.putExtra(EXTRA_PARAM_FILENAME, file);
        // A max age of 0 makes loadPlaylist accept the saved playlist however old it is. Without
        // this extra, onHandleIntent falls back to one day.
        loadIntent.putExtra(EXTRA_PARAM_MAX_AGE_MILLISECS, 0L);
        return loadIntent;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    /**
     * The IntentService calls this method from the default worker thread with
     * the intent that started the service. When this method returns, IntentService
     * stops the service, as appropriate.
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        // A null intent is ignored without changing the status.
        if (null == intent) return;

        final String action = intent.getAction();
        if (ACTION_LOAD.equals(action)) {
			// Written before any checks, so readers of the stored status see LOADING while the
			// file is read.
			setStatus(PlaylistStatus.LOADING);
            String file = intent.getStringExtra(EXTRA_PARAM_FILENAME);
            // default maximum age is one day
            long maxAge = intent.getLongExtra(EXTRA_PARAM_MAX_AGE_MILLISECS,
				86400000L);
            Playlist newPlaylist = null;
            // A null or empty filename ends the request as ERROR_LOADING. The error broadcast then
            // has no filename extra when the name was null.
            if (null != file && !"".equals(file)) {
                newPlaylist = loadPlaylist(file, maxAge);
            } else {
                setStatus(PlaylistStatus.ERROR_LOADING);
                broadcastError(file, null);
                return;
            }
            // Checked only after loadPlaylist returns. A cancel flag on the service, the loader or
            // a leftover expander turns the outcome into CANCELLED_LOADING, and neither the loaded
            // nor the not-loaded broadcast is sent.
            if (cancelled ||
                    (loader != null && loader.isCancelled()) ||
                    (null != expander && expander.isCancelled()))
            {
                // handle cancellation
                setStatus(PlaylistStatus.CANCELLED_LOADING);
                broadcastError(file, null);
                return;
            }
            // A null playlist here means loadPlaylist set STALE, NOT_FOUND or ERROR_LOADING, and
            // the not-loaded broadcast carries that status.
            if (null != newPlaylist) {
                broadcastPlaylistLoaded(newPlaylist, file);
            } else {
                broadcastPlaylistNotLoaded(file);
            }

        } else if (ACTION_EXPAND.equals(action)) {
			setStatus(PlaylistStatus.EXPANDING);
            // Expansion starts from the static playlist left by an earlier load or expansion. With
            // none there, it ends in ERROR_EXPANDING.
            final Playlist oldPlaylist = currentPlaylist;
            if (null == oldPlaylist) {
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError(null, null);
                return;
            }
            final String oldPlaylistId = oldPlaylist.id;
            Playlist newPlaylist = null;

            // Four string-array resource ids supply the parallel inputs passed to
            // Playlist.Expander.expand.
            final int filesResourceId =
                    intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
            final int titlesResourceId =
                    intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
            final int descriptionsResourceId =
                    intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
            final int trackTypesResourceId =
                    intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
            final String filename =
                    intent.getStringExtra(EXTRA_PARAM_FILENAME);
            // Saving after expansion needs the flag, and an empty filename turns it off here. A
            // null filename with the flag set keeps it on, and savePlaylist then rejects it with
            // ERROR_SAVING.
            boolean saveAfterExpanding =
                    !"".equals(filename) &&
                    intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

            // Cancellation before expansion broadcasts an error and returns without running the
            // expander check or the final branch below.
            if (cancelled) {
                // handle cancellation
                setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                broadcastError(null, oldPlaylist.id);
                return;
            } else if (oldPlaylist != null) {
                Resources resources = getResources();
                if (null != resources) {
                    // Stored in the volatile field before the work starts, so cancel and onDestroy
                    // can reach it while expand runs.
                    expander = new Playlist.Expander(oldPlaylist.id,
							oldPlaylist.name);
                    if (null != expander) {
                        String [] files = resources.getStringArray(filesResourceId);
                        String [] titles = resources.getStringArray(titlesResourceId);
                        String [] descriptions = resources.getStringArray(descriptionsResourceId);
                        String [] trackTypes = resources.getStringArray(trackTypesResourceId);
                        final Playlist.Expander currentExpander = expander;
                        // carry the playback options over to the expanded playlist
                        currentExpander.shuffleAll = oldPlaylist.shuffleAll;
                        currentExpander.shuffleWithinFeeds = oldPlaylist.shuffleWithinFeeds;
                        currentExpander.shuffleFeeds = oldPlaylist.shuffleFeeds;
                        currentExpander.continuousPlayback = oldPlaylist.continuousPlayback;
                        newPlaylist = currentExpander.expand(files, titles, descriptions, trackTypes).
								build();
                    }
                }
            }
            // The expander may be cancelled from the main thread during expand. Checking here,
            // before anything is published, drops a cancelled result with CANCELLED_EXPANDING.
            if (null != expander && expander.isCancelled()) {
                // handle cancellation
                setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                broadcastError(null, oldPlaylistId);
                return;
            }
            if (null != newPlaylist) {
				// Order matters: status becomes EXPANDED, AudioService is told, then the broadcast
				// helper replaces the static playlist. Only then does the optional save run,
				// moving the status on to SAVED or ERROR_SAVING.
				setStatus(PlaylistStatus.EXPANDED);
                AudioService.onPlaylistExpanded(newPlaylist);
                broadcastPlaylistExpanded(newPlaylist);
                if (saveAfterExpanding) {
                    savePlaylist(newPlaylist, filename);
                }
            } else {
                setStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError(null, oldPlaylistId);
            }
            
		} else if (ACTION_SAVE.equals(action)) {
			setStatus(PlaylistStatus.SAVING);
			// Saves whatever playlist the static field holds now. With none, or without a
			// filename, savePlaylist reports ERROR_SAVING.
			savePlaylist(currentPlaylist, intent.getStringExtra(EXTRA_PARAM_FILENAME));
			
        } else if (ACTION_CANCEL.equals(action)) {
            // cancellation is handled in onStartCommand
        }
    }

    /**
     * Writes a playlist through a Playlist.Loader kept in the loader field. Success gives status
     * SAVED and a saved broadcast. Bad input or an IOException gives ERROR_SAVING and an error
     * broadcast.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        if (null == playlist || null == filename || "".equals(filename)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
            return;
        }
        setStatus(PlaylistStatus.SAVING);
        // Replacing the loader means a later cancel targets this save. onDestroy leaves it running
        // while the status is SAVING.
        loader = new Playlist.Loader(playlist);
        if (null == loader) return;
        try {
            loader.save(this, filename);
            setStatus(PlaylistStatus.SAVED);
            broadcastPlaylistSaved(filename);
        } catch (IOException e) {
            e.printStackTrace();
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        }
    }

    /**
     * Error broadcasts carry the current status name, so receivers can tell cancelled requests
     * from failed ones. Filename and playlist id are added only when non-null.
     */
    private void broadcastError(String filename, String trackListId) {
        final Intent i = new Intent();
        i.setAction(ACTION_ERROR);
        i.addCategory(Intent.CATEGORY_DEFAULT);
        i.putExtra(EXTRA_STATUS, status.name());
        if (null != filename)
            i.putExtra(EXTRA_PARAM_FILENAME, filename);
        if (null != trackListId)
            i.putExtra(EXTRA_PLAYLIST_ID, trackListId);
        broadcastManager.sendBroadcast(i);
    }

    /**
     * Sent when loading ended without a usable playlist. The status extra says why, for example
     * STALE when the saved copy was older than the max age.
     */
    private void broadcastPlaylistNotLoaded(String filename) {
        final Intent i = new Intent();
        i.setAction(ACTION_PLAYLIST_NOT_LOADED);
        i.addCategory(Intent.CATEGORY_DEFAULT);
        i.putExtra(EXTRA_STATUS, status.name());
        i.putExtra(EXTRA_PARAM_FILENAME, filename);
        broadcastManager.sendBroadcast(i);
    }
	
    /**
     * The static field is updated before sending, so a receiver that calls getCurrentPlaylist sees
     * the new playlist.
     */
    private void broadcastPlaylistLoaded(Playlist newPlaylist, String filename) {
        final Intent i = new Intent();
        i.setAction(ACTION_PLAYLIST_LOADED);
        i.addCategory(Intent.CATEGORY_DEFAULT);
        setCurrentPlaylist(newPlaylist);
        i.putExtra(EXTRA_PARAM_FILENAME, filename);
        i.putExtra(EXTRA_PLAYLIST_ID, newPlaylist.id);
        broadcastManager.sendBroadcast(i);
	}
		
    private void broadcastPlaylistExpanded(Playlist newPlaylist) {
        final Intent i = new Intent();
        i.setAction(ACTION_PLAYLIST_EXPANDED);
        i.addCategory(Intent.CATEGORY_DEFAULT);
        setCurrentPlaylist(newPlaylist);
        i.putExtra(EXTRA_PLAYLIST_ID, newPlaylist.id);
        broadcastManager.sendBroadcast(i);
    }
	
	private void broadcastPlaylistSaved(String filename) {
        final Intent i = new Intent();
        i.setAction(ACTION_PLAYLIST_SAVED);
        i.addCategory(Intent.CATEGORY_DEFAULT);
        i.putExtra(EXTRA_PARAM_FILENAME, filename);
        broadcastManager.sendBroadcast(i);
	}

    /**
     * Loads a saved playlist and returns it only when it is fresh enough, recording each outcome
     * through setStatus. It returns null for stale, failed, missing or cancelled loads.
     */
    private Playlist loadPlaylist(String playlistAssetName, long maxAgeMs) {
        Playlist playlist = null;
        loader = new Playlist.Loader();
        if (null != loader) {
            try {
                // The clock is read before loading, so the age is measured from the start of the
                // request, not from the end of the read.
                long now = System.currentTimeMillis();
                loader.load(this, playlistAssetName);
                if (!loader.isCancelled() && !loader.hasFailed()) {
                    // Example: with the one-day default of 86400000 ms and a timestamp 90000000 ms
                    // before now, loadAge exceeds maxAgeMs, so the status becomes STALE and null
                    // is returned. A negative age from a future timestamp is also stale unless
                    // maxAgeMs is 0 or less.
                    final long loadAge = now - loader.timestamp;
                    if (maxAgeMs <= 0 ||
                        (loadAge >= 0 && loadAge <= maxAgeMs)) {
                        // use it only if no maximum age is given or the
						// saved playlist is not older than that
                        playlist = loader.getPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
						// AudioService receives the playlist before onHandleIntent sends the
						// loaded broadcast.
						AudioService.onPlaylistLoaded(playlist);
					} else {
						setStatus(PlaylistStatus.STALE);
					}
                } else if (loader.hasFailed()) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
            } catch (FileNotFoundException e) {
				// Caught before the wider IOException, so a missing file reports NOT_FOUND rather
				// than ERROR_LOADING.
				setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return playlist;
    }

    /**
     * Keeps the field and the stored copy in step. The stored one is what readStatus and the
     * static helpers see.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
		// also write the current status to permanent storage
		putStatusPref(STATUS_PREF_KEY, status);
    }

	private void putStatusPref(final String key, final PlaylistStatus value) {
		final SharedPreferences prefs = this.getSharedPreferences(STATUS_PREF_NAME, MODE_PRIVATE);
		if(null != prefs) {
			final SharedPreferences.Editor editor = prefs.edit();
			if(null != editor) {
				editor.putString(key, value.name());
				// commit writes synchronously on the worker thread, so the value is stored before
				// the next step or broadcast runs.
				editor.commit();
			}
		}
	}

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (null != intent) {
			if (ACTION_CANCEL.equals(intent.getAction())) {
				cancel();
			}
        }
        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * Marks the loader CANCELLED directly and asks the expander to cancel, so the worker thread
     * sees it at its next check. stopSelf then ends the service.
     */
    private void cancel() {
        cancelled = true;
        if (null != loader) {
            loader.state = Playlist.Loader.State.CANCELLED;
        }
        if (expander != null) expander.cancel();
		stopSelf();
    }

    @Override
    public void onDestroy() {
        // A save in progress is left alone. Only a running or pending load, or an expansion, is
        // cancelled when the service is destroyed.
        if (status != PlaylistStatus.SAVING && loader != null && (loader.isRunning()  || loader.isPending())) {
            loader.state = Playlist.Loader.State.CANCELLED;
        }
        if (null != expander && (expander.isPending() || expander.isRunning())) {
            expander.cancel();
        }
        super.onDestroy();
    }
}
