/*
 * Runs playlist jobs queued as intents: load reads a saved playlist through Playlist.Loader and
 * checks its age, expand rebuilds the current playlist from four string-array resources through
 * Playlist.Expander and may then save it, and save writes the current playlist to a file. The
 * static current playlist is what expand and save read and what successful loads and expansions
 * replace. Each step records its PlaylistStatus in a field and in private shared preferences,
 * which the static status queries read, and reports its outcome as a local broadcast. Cancel
 * intents act in onStartCommand, ahead of the queue.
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

public class Radio263007_PlaylistManager extends IntentService {

    /**
     * Action and broadcast names share this prefix, and the preferences file name is derived from
     * it too, so changing it also changes where the stored status is kept.
     */
    private static final String ACTION_PREFIX = "com.mivorio.dev128364.app129234.Radio263007.PlaylistManager.";
    private static final String BROADCAST_PREFIX = ACTION_PREFIX + "broadcast.";
    /**
     * Extra keys use their own prefix, distinct from actions and broadcasts; senders and receivers
     * must use these same constants to find the values.
     */
    private static final String EXTRA_PREFIX = "com.mivorio.dev128364.app129234.PlaylistManager.extra.";

    private static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";

    private static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";

    private static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";

    private static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";

    /**
     * Drops the trailing dot of the action prefix to form the preferences file name.
     */
    private static final String PREFERENCES_FILE_NAME = ACTION_PREFIX.substring(0, ACTION_PREFIX.length() - 1);
    private static final String PREF_STATUS = "STATUS";

    private static final String BROADCAST_PLAYLIST_LOADED = BROADCAST_PREFIX + "PLAYLIST_LOADED";
    private static final String BROADCAST_PLAYLIST_NOT_LOADED = BROADCAST_PREFIX + "PLAYLIST_NOT_LOADED";
    private static final String BROADCAST_PLAYLIST_EXPANDED = BROADCAST_PREFIX + "PLAYLIST_EXPANDED";
    private static final String BROADCAST_PLAYLIST_SAVED = BROADCAST_PREFIX + "PLAYLIST_SAVED";
    private static final String BROADCAST_ERROR = BROADCAST_PREFIX + "ERROR";

    // extras used by the actions
    private static final String EXTRA_FILENAME = EXTRA_PREFIX + "FILENAME";
    private static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "PLAYLIST_ID";
    private static final String EXTRA_STATUS = EXTRA_PREFIX + "STATUS";
    private static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "MAX_AGE_MILLISECS";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "SAVE_AFTER_EXPANDING";
    private static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "TRACK_TYPES_RES_ID";

    /**
     * Static, so the playlist outlives each service instance and stays visible to
     * getCurrentPlaylist callers while the process lives; within this class it is replaced only
     * after an uncancelled successful load or a successful expand.
     */
    private static Playlist currentPlaylist = null;

    /**
     * Written by onStartCommand on the main thread and read by onHandleIntent on the worker
     * thread, hence volatile; nothing in this class resets it, so once set it stays set for the
     * rest of this instance.
     */
    private volatile boolean cancelled;
    /**
     * In-memory copy of the last status set; broadcasts report its name, while other components
     * read the copy kept in preferences.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    private LocalBroadcastManager broadcastManager;

    /**
     * Replaced for each load and each save; kept in a field so onStartCommand and onDestroy, on
     * the main thread, can cancel the one in progress.
     */
    private volatile Playlist.Loader loader;
    private volatile Playlist.Expander expander;

    /**
     * Builds a load request with a maximum age of 0, which loadPlaylist treats as no age limit, so
     * any playlist read without failure counts as fresh.
     */
    static Intent createLoadIntent(Context t_, String filename) {
        Intent rc = new Intent(ACTION_LOAD, null, t_, Radio263007_PlaylistManager.class);
        rc.putExtra(EXTRA_FILENAME, filename);
        rc.putExtra(EXTRA_MAX_AGE_MILLISECS, 0l);
        return rc;
    }

    /**
     * Reads the stored status rather than a live instance, so it works from any component and
     * after the service has stopped; returns UNKNOWN when nothing is stored yet. The stored string
     * must be a constant name as setStatus writes it, since valueOf throws otherwise.
     */
    static PlaylistStatus getStatus(ContextWrapper t_) {
        PlaylistStatus rc = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = t_.getSharedPreferences(PREFERENCES_FILE_NAME, MODE_PRIVATE);
        if (prefs != null) {
            if (prefs.contains(PREF_STATUS)) {
                rc = PlaylistStatus.valueOf(prefs.getString(PREF_STATUS, PlaylistStatus.UNKNOWN.name()));
            }
        }
        return rc;
    }

    public Radio263007_PlaylistManager() {
        // IntentService uses this name for its worker thread.
        super("Radio263007_PlaylistManager");
    }

    @Override
    public void onCreate() {
        super.onCreate();

        // remember our broadcast manager
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    /**
     * Stops a load or expand still in progress; the loader is left alone while status is SAVING,
     * because savePlaylist also uses the loader field and the write in progress should not be
     * cancelled.
     */
    @Override
    public void onDestroy() {
        // ensure that loading & expanding is stopped as soon as possible
        if (status != PlaylistStatus.SAVING) {
            if (loader != null) {
                if (loader.isRunning() || loader.isPending()) {
                    // Cancels by setting the loader's state directly, the same way onStartCommand
                    // does.
                    loader.state = Playlist.Loader.State.CANCELLED;
                }
            }
        }

        if (expander != null) {
            if (expander.isRunning() || expander.isPending()) {
                expander.cancel();
            }
        }

        super.onDestroy();
    }

    /**
     * Runs on the IntentService worker thread, one intent at a time in arrival order, so a load,
     * expand and save sent together execute in sequence and each sees the current playlist the
     * previous one left.
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        Playlist newPlaylist = null;
        String playlistId = null;
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                // starting loading
                setStatus(PlaylistStatus.LOADING);

                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // Without the extra, the age limit defaults to one day: 24 * 60 * 60 * 1000 =
                // 86,400,000 ms.
                final long maxAgeMilliSecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS,  24 * 60 * 60 * 1000);

                // A null or empty name skips loading entirely and reports ERROR_LOADING through
                // the error broadcast.
                if (filename != null && !"".equals(filename)) {
                    // we were given a file name, so try to load it
                    newPlaylist = loadPlaylist(filename, maxAgeMilliSecs);

                    // The load counts as cancelled if the service flag, the new loader or an
                    // expander left from an earlier expand reports cancellation; the result is
                    // then discarded, status becomes CANCELLED_LOADING and the error broadcast is
                    // sent.
                    if (!cancelled && (loader == null || !loader.isCancelled()) && (expander == null || !expander.isCancelled())) {
                        if (newPlaylist != null) {
                            // tell the world we just loaded a playlist
                            if (newPlaylist != null) {
                                Intent newIntent = new Intent();
                                newIntent.setAction(BROADCAST_PLAYLIST_LOADED);
                                newIntent.addCategory(Intent.CATEGORY_DEFAULT);
                                // The current playlist is replaced before the broadcast goes out,
                                // so receivers calling getCurrentPlaylist see the new one.
                                setCurrentPlaylist(newPlaylist);
                                newIntent.putExtra(EXTRA_FILENAME, filename);
                                newIntent.putExtra(EXTRA_PLAYLIST_ID, newPlaylist.id);
                                broadcastManager.sendBroadcast(newIntent);
                            }
                        } else {
                            // tell the world that we failed to load a playlist
                            Intent newIntent = new Intent();
                            newIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                            newIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // Carries whatever status loadPlaylist left, such as STALE, NOT_FOUND
                            // or ERROR_LOADING, so receivers can tell why nothing was loaded.
                            newIntent.putExtra(EXTRA_STATUS, status.name());
                            newIntent.putExtra(EXTRA_FILENAME, filename);
                            broadcastManager.sendBroadcast(newIntent);
                        }
                    } else {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    }
                } else {
                    // we were given an empty filename, so just tell the world
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                }
            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);

                // This local shadows the static field and holds the playlist as it was before
                // expansion.
                Playlist currentPlaylist = getCurrentPlaylist();

                if (currentPlaylist != null) {
                    playlistId = currentPlaylist.id;
                    boolean saveAfterExpanding = false;
                    // Each array ID defaults to 0; all four must be supplied, since getStringArray
                    // throws Resources.NotFoundException for an ID it cannot resolve.
                    final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    String filename = intent.getStringExtra(EXTRA_FILENAME);
                    // A null filename passes this test, so saving after expanding can be requested
                    // without a name; savePlaylist then reports ERROR_SAVING.
                    if (!"".equals(filename)) {
                        if (intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false)) {
                            saveAfterExpanding = true;
                        }
                    }

                    // The flag is checked before any work, so a cancel received earlier in this
                    // instance's life also ends this job with CANCELLED_EXPANDING.
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, currentPlaylist.id);
                        return;
                    } else if (currentPlaylist != null) {
                        final Resources resources_ = getResources();
                        if (resources_ != null) {
                            // The expander takes the current playlist's id and title, and below
                            // its author, artwork, album and genre, before expanding the four
                            // arrays.
                            expander = new Playlist.Expander(currentPlaylist.id, currentPlaylist.title);
                            if (expander != null) {
                                final String[] files = resources_.getStringArray(filesResId);
                                final String[] titles = resources_.getStringArray(titlesResId);
                                final String[] descriptions = resources_.getStringArray(descriptionsResId);
                                final String[] trackTypes = resources_.getStringArray(trackTypesResId);
                                expander.author = currentPlaylist.author;
                                expander.artwork = currentPlaylist.artwork;
                                expander.album = currentPlaylist.album;
                                expander.genre = currentPlaylist.genre;
                                newPlaylist = expander.expand(files, titles, descriptions, trackTypes).build();
                            }
                        }
                    }

                    // Only an expander reporting cancellation leads to CANCELLED_EXPANDING;
                    // otherwise a null result means ERROR_EXPANDING.
                    if (expander == null || !expander.isCancelled()) {
                        if (newPlaylist != null) {
                            // Order is status, AudioService callback, current playlist and
                            // broadcast, then the optional save; a save sets SAVING and then SAVED
                            // or ERROR_SAVING, so after a save request the stored status no longer
                            // reads EXPANDED.
                            setStatus(PlaylistStatus.EXPANDED);
                            // The callback receives the expanded playlist.
                            AudioService.onPlaylistExpanded(newPlaylist);

                            if (newPlaylist != null) {
                                // tell the world we just expanded a playlist
                                Intent newIntent = new Intent();
                                newIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
                                newIntent.addCategory(Intent.CATEGORY_DEFAULT);
                                setCurrentPlaylist(newPlaylist);
                                newIntent.putExtra(EXTRA_PLAYLIST_ID, newPlaylist.id);
                                broadcastManager.sendBroadcast(newIntent);
                            }

                            if (saveAfterExpanding) {
                                savePlaylist(newPlaylist, filename);
                            }
                        } else {
                            setStatus(PlaylistStatus.ERROR_EXPANDING);
                            broadcastError(null, playlistId);
                        }
                    } else {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            } else if (ACTION_SAVE.equals(action)) {
                // Saves whatever playlist is current when this intent is handled, not when it was
                // sent.
                setStatus(PlaylistStatus.SAVING);
                Playlist currentPlaylist = getCurrentPlaylist();
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                savePlaylist(currentPlaylist, filename);
            } else if (ACTION_CANCEL.equals(action)) {
                // cancelling is handled in onStartCommand
            }
        }
    }

    /**
     * Runs on the main thread before the intent is queued, so a cancel reaches a job already
     * running instead of waiting behind it; the cancel intent is still handed to super and queued,
     * where onHandleIntent ignores it.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            if (ACTION_CANCEL.equals(intent.getAction())) {
                cancelled = true;
                if (loader != null) {
                    loader.state = Playlist.Loader.State.CANCELLED;
                }
                if (expander != null) {
                    expander.cancel();
                }
                stopSelf();
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }

    public static String getActionPrefix() {
        return ACTION_PREFIX;
    }

    /**
     * Like the other static queries, reflects the last status written to preferences, even after
     * the service has stopped.
     */
    static boolean isLoadingOrExpanding(ContextWrapper t_) {
        PlaylistStatus localStatus = getStatus(t_);
        return localStatus == PlaylistStatus.LOADING || localStatus == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(ContextWrapper t_) {
        PlaylistStatus localStatus = getStatus(t_);
        return localStatus == PlaylistStatus.SAVING || localStatus == PlaylistStatus.EXPANDING;
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    static boolean isExpanding(ContextWrapper t_) {
        return getStatus(t_) == PlaylistStatus.EXPANDING;
    }

    /**
     * Other components can replace the shared playlist through this setter as well.
     */
    static void setCurrentPlaylist(Playlist playlist) {
        Radio263007_PlaylistManager.currentPlaylist = playlist;
    }

    /**
     * Returns a playlist only when the read neither failed nor was cancelled and the playlist is
     * young enough; every path sets a status. Example: maxAge 86,400,000 and a timestamp two hours
     * before now gives age 7,200,000, so FRESH; a timestamp after now gives a negative age and
     * STALE unless maxAge is 0 or less.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMilliSecs) {
        Playlist localPlaylist = null;

        loader = new Playlist.Loader();
        if (loader != null) {
            try {
                // Time is taken before the read, so age is measured against the start of the load.
                final long now = System.currentTimeMillis();
                loader.load(this, filename);
                if (!loader.isCancelled() && !loader.hasFailed()) {
                    final long ageMillis = now - loader.timestamp;
                    if (maxAgeMilliSecs <= 0 || (ageMillis >= 0 && ageMillis <= maxAgeMilliSecs)) {
                        localPlaylist = loader.getPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);

                        AudioService.onPlaylistLoaded(localPlaylist);
                    } else {
                        setStatus(PlaylistStatus.STALE);
                    }
                } else {
                    setStatus(loader.isCancelled() ? PlaylistStatus.CANCELLED_LOADING : PlaylistStatus.ERROR_LOADING);
                }
            } catch (FileNotFoundException e) {
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }

        return localPlaylist;
    }

    /**
     * A null playlist, a null or empty filename, or a write that throws IOException all fall
     * through to ERROR_SAVING and the error broadcast; success sends the saved broadcast and
     * returns early.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        if (playlist != null && filename != null && !"".equals(filename)) {
            setStatus(PlaylistStatus.SAVING);
            // The save reuses the loader field, which onDestroy checks together with the SAVING
            // status.
            loader = new Playlist.Loader(playlist);
            if (loader != null) {
                try {
                    loader.save(this, filename);
                    setStatus(PlaylistStatus.SAVED);
                    broadcastPlaylistSaved(filename);
                    return;
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }

        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }

    /**
     * Each status change goes to both the field and preferences; callers that broadcast errors
     * must call this first, since broadcastError reads status.
     */
    private void setStatus(PlaylistStatus newStatus) {
        status = newStatus;
        saveStatus(PREF_STATUS, newStatus);
    }

    private void saveStatus(String key, PlaylistStatus newStatus) {
        SharedPreferences prefs = getSharedPreferences(PREFERENCES_FILE_NAME, MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(key, newStatus.name());
                // commit writes synchronously, so the new status is stored before the worker moves
                // on and static queries from other components see it.
                editor.commit();
            }
        }
    }

    private void broadcastPlaylistSaved(String filename) {
        Intent newIntent = new Intent();
        newIntent.setAction(BROADCAST_PLAYLIST_SAVED);
        newIntent.addCategory(Intent.CATEGORY_DEFAULT);
        newIntent.putExtra(EXTRA_FILENAME, filename);
        broadcastManager.sendBroadcast(newIntent);
    }

    /**
     * Either identifier may be null and is then left out; the status extra is always present.
     */
    private void broadcastError(String filename, String id) {
        Intent newIntent = new Intent();
        newIntent.setAction(BROADCAST_ERROR);
        newIntent.addCategory(Intent.CATEGORY_DEFAULT);
        newIntent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
            newIntent.putExtra(EXTRA_FILENAME, filename);
        }
        if (id != null) {
            newIntent.putExtra(EXTRA_PLAYLIST_ID, id);
        }
        broadcastManager.sendBroadcast(newIntent);
    }
}
