/*
 * Runs playlist work on the IntentService worker thread, one intent at a time. LOAD reads a saved
 * playlist and judges it by age, EXPAND builds a new playlist from four string-array resources on
 * top of the current one, and SAVE writes the current playlist to a file. Each outcome goes out as
 * a LocalBroadcastManager broadcast carrying a file name, playlist id or status name. setStatus
 * also persists every status in SharedPreferences, so readStatus and the is... helpers can report
 * it to other components. The static current playlist links the actions: loads and expansions set
 * it, and EXPAND and SAVE read it, so one of those must have succeeded first.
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
 * An {@link android.app.IntentService} subclass for loading, expanding and
 * saving Playlists asynchronously.
 */
public class Podcast14956_PlaylistManager extends IntentService {
	/**
	 * Action and broadcast names start with this prefix, while extras use EXTRA_PREFIX;
	 * getActionPrefix returns it.
	 */
	private static final String DEFAULT_PREFIX = "com.mivorio.dev128364.app129234.Podcast14956.PlaylistManager.";
	private static final String PREFS_NAME = "com.mivorio.dev128364.app129234.Podcast14956.PlaylistManager";
	private static final String EXTRA_PREFIX = "com.mivorio.dev128364.app129234.PlaylistManager.extra.";
    public static final String ACTION_LOAD = DEFAULT_PREFIX + "action.LOAD";
    public static final String ACTION_EXPAND = DEFAULT_PREFIX + "action.EXPAND";
    public static final String ACTION_SAVE = DEFAULT_PREFIX + "action.SAVE";
    public static final String ACTION_CANCEL = DEFAULT_PREFIX + "action.CANCEL";

    public static final String EXTRA_FILENAME = EXTRA_PREFIX + "FILENAME";
    public static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "FILES_RES_ID";
    public static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "TITLES_RES_ID";
    public static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "DESCRIPTIONS_RES_ID";
    public static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "TRACK_TYPES_RES_ID";
    public static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "SAVE_AFTER_EXPANDING";
    public static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "PLAYLIST_ID";
    public static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "MAX_AGE_MILLISECS";
    public static final String EXTRA_STATUS = EXTRA_PREFIX + "STATUS";

    public static final String BROADCAST_PREFIX = DEFAULT_PREFIX + "broadcast.";
	public static final String BROADCAST_ERROR = BROADCAST_PREFIX + "ERROR";
	public static final String BROADCAST_PLAYLIST_LOADED = BROADCAST_PREFIX + "PLAYLIST_LOADED";
	public static final String BROADCAST_PLAYLIST_NOT_LOADED = BROADCAST_PREFIX + "PLAYLIST_NOT_LOADED";
	public static final String BROADCAST_PLAYLIST_EXPANDED = BROADCAST_PREFIX + "PLAYLIST_EXPANDED";
	public static final String BROADCAST_PLAYLIST_SAVED = BROADCAST_PREFIX + "PLAYLIST_SAVED";
	
	/**
	 * Set by ACTION_CANCEL and checked after a load and before an expansion. Nothing in this class
	 * resets it, so it stays set for the life of this service instance.
	 */
	private volatile boolean cancelled = false;
	/**
	 * These fields hold the latest worker objects so onStartCommand and onDestroy, which run on
	 * the main thread, can cancel them. Being volatile makes the worker thread's assignments
	 * visible there.
	 */
	private volatile Playlist.Loader loader;
	private volatile Playlist.Expander expander;
	/**
	 * Last value passed to setStatus. Error and not-loaded broadcasts copy its name, and onDestroy
	 * reads it so that a save in progress is not cancelled.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	private LocalBroadcastManager broadcastManager;
	/**
	 * Shared by every instance and by static callers. It is set only when a load or expansion is
	 * broadcast successfully, and it is read by EXPAND and SAVE.
	 */
	private static Playlist currentPlaylist;
	
	/**
	 * A max age of 0 turns off the freshness check in loadPlaylist, so a saved playlist of any age
	 * is accepted; without this extra, onHandleIntent would default to one day.
	 */
	static Intent createLoadIntent(Context context, String playlistFile) {
		Intent managerIntent = new Intent(ACTION_LOAD,
				null, context, Podcast14956_PlaylistManager.class);
		managerIntent.putExtra(EXTRA_FILENAME, playlistFile);
		managerIntent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return managerIntent;
	}
	
    public Podcast14956_PlaylistManager() {
        super("Podcast14956_PlaylistManager");
    }

    @Override
    public void onCreate() {
    	super.onCreate();
    	// Must be set before any broadcast, since all broadcast helpers send through it.
    	broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // A running save is left to finish, and only a pending or running load is marked
        // cancelled. An unfinished expansion is cancelled whatever the status.
        if(status != PlaylistStatus.SAVING) {
            if(loader != null && (loader.isPending() || loader.isRunning())) {
                loader.state = Playlist.Loader.State.CANCELLED;
            }
        }
        if(expander != null &&
                (expander.isPending() || expander.isRunning())) {
            expander.cancel();
        }
    	super.onDestroy();
    }

    /**
     * Runs on the main thread as soon as an intent arrives, before it waits in the worker queue.
     * This lets a cancel take effect while a long job is still running rather than after it.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if(intent != null) {
            String action = intent.getAction();
            if(ACTION_CANCEL.equals(action)) {
                cancelled = true;
                if(loader != null) {
                    loader.state = Playlist.Loader.State.CANCELLED;
                }
                if(expander != null) {
                    expander.cancel();
                }
                stopSelf();
            }
        }
        // Every intent, CANCEL included, is still handed to IntentService for queuing; a queued
        // CANCEL matches no branch in onHandleIntent and does nothing there.
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                final String playlistFile = intent.getStringExtra(EXTRA_FILENAME);
                // With no age extra, saved data older than 86400000 ms (one day) is treated as
                // stale.
                final long maxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS,
                        86400000L);
                // An empty or missing name fails at once with ERROR_LOADING, and when the name was
                // null the error broadcast carries no file extra.
                if(playlistFile == null || "".equals(playlistFile)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(playlistFile, null);
                    return;
                }
                Playlist p = loadPlaylist(playlistFile, maxAgeMillisecs);
                // Checked after the load returns, so a cancel that arrives mid-load wins over any
                // result, even one already passed to AudioService.
                if(cancelled ||
                        (loader != null && loader.isCancelled()) ||
                        (expander != null && expander.isCancelled())) {
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(playlistFile, null);
                    return;
                }
                // NOT_LOADED carries the status left by loadPlaylist, such as STALE, NOT_FOUND or
                // ERROR_LOADING, so receivers can tell why no playlist came back.
                if(p == null) {
                    broadcastPlaylistSavedV2(
                            BROADCAST_PLAYLIST_NOT_LOADED,
                            playlistFile, null);
                }
                else {
                    broadcastPlaylistSavedV2(
                            BROADCAST_PLAYLIST_LOADED,
                            playlistFile, p);
                }
            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                // Expansion builds on the playlist left by an earlier load or expansion. With
                // none, the action ends with ERROR_EXPANDING and an error broadcast that has no
                // playlist id.
                Playlist p = getCurrentPlaylist();
                Playlist expandedPlaylist = null;
                String playlistId = null;
                if(p != null) {
                    playlistId = p.id;
                    // Each id must name a string-array resource: getStringArray throws
                    // Resources.NotFoundException for an id that does not, including the default
                    // 0.
                    final int filesResId =
                            intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    final int titlesResId =
                            intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    final int descsResId =
                            intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    final int trackTypesResId =
                            intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    final String file = intent.getStringExtra(EXTRA_FILENAME);
                    // Saving needs the flag and a file name that is not empty. A null name still
                    // passes the empty-string test, and savePlaylist then rejects it with an
                    // ERROR_SAVING broadcast.
                    final boolean saveAfterExpanding =
                            intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false)
                            && !"".equals(file);
                    // don't expand if we've been cancelled by the time we get
                    // here
                    if(cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, p.id);
                        return;
                    }
                    else if(p != null) {
                        Resources resources = getResources();
                        if(resources != null) {
                            expander = new Playlist.Expander(p.id,
                                    p.title);
                            if(expander != null) {
                                String[] files = resources
                                        .getStringArray(filesResId);
                                String[] titles = resources
                                        .getStringArray(titlesResId);
                                String[] descriptions = resources
                                        .getStringArray(descsResId);
                                String[] trackTypes = resources
                                        .getStringArray(trackTypesResId);
                                // Copies the source playlist's provenance fields so the expanded
                                // playlist keeps them.
                                expander.cameFrom = p.cameFrom;
                                expander.location = p.location;
                                expander.sourcePlaylistFilename = p.sourcePlaylistFilename;
                                expander.artist = p.artist;
                                expandedPlaylist = expander
                                        .expand(files, titles,
                                                descriptions,
                                                trackTypes).build();
                            }
                        }
                    }
                    // A cancel that lands during expand() discards the result before it reaches
                    // AudioService or any receiver.
                    if(expander != null && expander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, p.id);
                        return;
                    }
                    if(expandedPlaylist != null) {
                        setStatus(PlaylistStatus.EXPANDED);
                        // AudioService is told before the broadcast, and the broadcast helper also
                        // makes the expanded playlist the current one.
                        AudioService.onPlaylistExpanded(expandedPlaylist);
                        if(expandedPlaylist != null) {
                            sendExpandedBroadcast(
                                    expandedPlaylist);
                        }
                        // The save runs after EXPANDED is broadcast, so receivers can see EXPANDED
                        // followed by SAVED or by an error.
                        if(saveAfterExpanding) {
                            savePlaylist(expandedPlaylist, file);
                        }
                    }
                    else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                    }
                }
                else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                }
                // Covers both the missing-playlist case and a failed expansion; in the first case
                // playlistId stays null.
                if(expandedPlaylist == null) {
                    broadcastError(null, playlistId);
                }
            }
            else if(ACTION_SAVE.equals(action)) {
                // SAVE writes whichever playlist the last load or expansion made current. With
                // none set, savePlaylist reports ERROR_SAVING.
                setStatus(PlaylistStatus.SAVING);
                Playlist playlistToSave = getCurrentPlaylist();
                final String file = intent.getStringExtra(EXTRA_FILENAME);
                savePlaylist(playlistToSave, file);
            }
        }
    }

    /**
     * Returns a playlist only when the file loads and passes the age test. Every other outcome
     * returns null and leaves the reason in status, which the caller then broadcasts.
     */
    private Playlist loadPlaylist(String playlistFile,
            long maxAgeMillisecs) {
        Playlist playlist = null;
        // The loader is stored in the field before loading starts so a concurrent cancel can mark
        // it.
        loader = new Playlist.Loader();
        if(loader != null) {
            try {
                long startTime = System.currentTimeMillis();
            	loader.load(this, playlistFile);
                if(loader.isCancelled() || loader.hasFailed()) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    return playlist;
                }
            	// Age is measured from the moment loading began, against the timestamp stored with
            	// the playlist.
            	long savedAgeMillisecs = startTime - loader.timestamp;
            	// Accepted when no limit is set (0 or negative) or when the age lies within
            	// 0..max. Example: with max 86400000, a file saved 7200000 ms before the start
            	// gives FRESH. A file saved 90000000 ms before, or one whose timestamp is after
            	// the start (negative age), gives STALE and null.
            	if(maxAgeMillisecs <= 0 ||
            			(savedAgeMillisecs >= 0 &&
            			savedAgeMillisecs <= maxAgeMillisecs)
                    ) {
                    playlist = loader.getPlaylist(this);
                    setStatus(PlaylistStatus.FRESH);
                    AudioService.onPlaylistLoaded(playlist);
            	}
            	else {
            		setStatus(PlaylistStatus.STALE);
            	}
            } catch (FileNotFoundException e) {
                // FileNotFoundException is caught before its superclass IOException, so a missing
                // file is reported as NOT_FOUND instead of ERROR_LOADING.
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
		return playlist;
	}
    
    /**
     * Needs a playlist and a file name that is not empty; on success it sends SAVED, and otherwise
     * it falls through to ERROR_SAVING with an error broadcast. The loader field is replaced by
     * one that wraps the playlist, which onDestroy leaves alone while the status is SAVING.
     */
    private void savePlaylist(Playlist playlistToSave, String file) {
        boolean saveOK = false;
        if(playlistToSave != null &&
                file != null && !"".equals(file)) {
            setStatus(PlaylistStatus.SAVING);
            loader = new Playlist.Loader(
                playlistToSave);
            if(loader != null) {
            	try {
            	    loader.save(this, file);
            	    setStatus(PlaylistStatus.SAVED);
            	    broadcastSaved(file);
                    saveOK = true;
            	} catch (IOException e) {
            		e.printStackTrace();
            	}
            }
            else {
                return;
            }
        }
        if(!saveOK) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(file, null);
        }
    }

    private void broadcastSaved(String file) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(BROADCAST_PLAYLIST_SAVED);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra(EXTRA_FILENAME, file);
        broadcastManager.sendBroadcast(broadcastIntent);
    }
    
    /**
     * Used for both load outcomes. A playlist becomes current and its id is added, while null adds
     * the status name instead; both forms carry the file name.
     */
    private void broadcastPlaylistSavedV2(String action, String filename,
            Playlist playlist) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(action);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        if(playlist != null) {
            setCurrentPlaylist(playlist);
            broadcastIntent.putExtra(EXTRA_FILENAME, filename);
            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
        }
        else {
            broadcastIntent.putExtra(EXTRA_STATUS, status.name());
            broadcastIntent.putExtra(EXTRA_FILENAME, filename);
        }
        broadcastManager.sendBroadcast(broadcastIntent);
    }

    /**
     * Makes the playlist current before sending, so a receiver that calls getCurrentPlaylist gets
     * it.
     */
    private void sendExpandedBroadcast(Playlist playlist) {
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		setCurrentPlaylist(playlist);
		broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
        broadcastManager.sendBroadcast(broadcastIntent);
	}

	/**
	 * Sends the status as it stands, so callers set the failing status first. File and id are
	 * added only when they are not null.
	 */
	private void broadcastError(String playlistFile,
            String playlistId) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(BROADCAST_ERROR);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra(EXTRA_STATUS, status.name());
        if(playlistFile != null) {
            broadcastIntent.putExtra(EXTRA_FILENAME, playlistFile);
        }
        if(playlistId != null) {
            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        broadcastManager.sendBroadcast(broadcastIntent);
    }

    /**
     * Updates the in-memory field and the persisted copy together, so static readers in other
     * components see the same value.
     */
    private void setStatus(PlaylistStatus status) {
    	this.status = status;
    	saveStatus("STATUS", status);
    }
    
    private void saveStatus(String key, PlaylistStatus value) {
        SharedPreferences sharedPreferences = getSharedPreferences(
        		PREFS_NAME, Context.MODE_PRIVATE);
        if(sharedPreferences != null) {
            SharedPreferences.Editor editor = sharedPreferences.edit();
            if(editor != null) {
                editor.putString(key, value.name());
                // commit() writes synchronously on the worker thread, so the stored status is in
                // place before the next broadcast is sent.
                editor.commit();
            }
        }
    }

    /**
     * Returns UNKNOWN when no status has been stored. A stored string that names no PlaylistStatus
     * constant makes valueOf throw IllegalArgumentException.
     */
    static PlaylistStatus readStatus(
			ContextWrapper cw) {
		PlaylistStatus result = PlaylistStatus.UNKNOWN;
		SharedPreferences sharedPreferences = cw
                .getSharedPreferences(
				PREFS_NAME, Context.MODE_PRIVATE);
		if(sharedPreferences != null) {
			if(sharedPreferences.contains("STATUS")) {
				result = PlaylistStatus.valueOf(
						sharedPreferences.getString(
								"STATUS", 
								PlaylistStatus.UNKNOWN.name()));
			}
		}
        return result;
	}

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}
    
	static void setCurrentPlaylist(Playlist currentPlaylist) {
		Podcast14956_PlaylistManager.currentPlaylist = currentPlaylist;
	}

    /**
     * Reads the same preference as readStatus and returns true only while the last persisted
     * status is EXPANDING.
     */
    static boolean isExpanding(android.content.ContextWrapper cw) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences sharedPreferences = cw.getSharedPreferences(
        		PREFS_NAME, Context.MODE_PRIVATE);
        if(sharedPreferences != null) {
        	if(sharedPreferences.contains("STATUS")) {
        		status = PlaylistStatus.valueOf(sharedPreferences
        				.getString("STATUS", 
        						PlaylistStatus.UNKNOWN.name()));
        	}
        }
		return (status == PlaylistStatus.EXPANDING);
    }

	/**
	 * The status is persisted by the service, so these checks reflect the last setStatus call even
	 * when made from another component.
	 */
	static boolean isSavingOrExpanding(
			ContextWrapper cw) {
		PlaylistStatus status = readStatus(cw);
		return (status == PlaylistStatus.SAVING ||
				status == PlaylistStatus.EXPANDING);
	}

	static boolean isLoadingOrExpanding(
			ContextWrapper cw) {
		PlaylistStatus status = readStatus(cw);
		return (status == PlaylistStatus.LOADING ||
				status == PlaylistStatus.EXPANDING);
	}

	/**
	 * Returns the prefix shared by the action and broadcast names.
	 */
	public static String getActionPrefix() {
		return DEFAULT_PREFIX;
	}

}
