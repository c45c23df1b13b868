/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread
 * and reports each outcome through LocalBroadcastManager broadcasts. LOAD reads a saved playlist
 * with Playlist.Loader and rejects it when it is older than the allowed age; on success the
 * playlist goes into the static currentPlaylist. EXPAND builds a fuller playlist from
 * currentPlaylist and four string-array resources with Playlist.Expander, and can save the result.
 * SAVE writes currentPlaylist to a file. Each step records a PlaylistStatus both in a field and in
 * a private preference file, which the static helpers read back. CANCEL is caught in
 * onStartCommand on the main thread and flags the running loader or expander so the worker stops
 * early.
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
 * An {@link IntentService} subclass to handle load, expand and save operations on a background thread.
 */
public class Podcast7934_PlaylistManager extends IntentService {

    /**
     * Shared prefix for every action and broadcast name; with its trailing dot removed it also
     * names the preference file.
     */
    private static final String ACTION_PREFIX = "com.mivorio.dev128364.app129234.Podcast7934.PlaylistManager.";

    // --- Intent actions ---
    private static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
    private static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
    private static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
    private static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";

    // --- Broadcasts ---
    private static final String BROADCAST_PLAYLIST_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_LOADED";
    private static final String BROADCAST_PLAYLIST_NOT_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
    private static final String BROADCAST_PLAYLIST_EXPANDED = ACTION_PREFIX + "broadcast.PLAYLIST_EXPANDED";
    private static final String BROADCAST_PLAYLIST_SAVED = ACTION_PREFIX + "broadcast.PLAYLIST_SAVED";
    private static final String BROADCAST_ERROR = ACTION_PREFIX + "broadcast.ERROR";

    // --- Intent and broadcast parameters ---
    static final String EXTRA_FILENAME = "com.mivorio.dev128364.app129234.PlaylistManager.extra.FILENAME";
    static final String EXTRA_FILES_RES_ID = "com.mivorio.dev128364.app129234.PlaylistManager.extra.FILES_RES_ID";
    static final String EXTRA_TITLES_RES_ID = "com.mivorio.dev128364.app129234.PlaylistManager.extra.TITLES_RES_ID";
    static final String EXTRA_DESCRIPTIONS_RES_ID = "com.mivorio.dev128364.app129234.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    static final String EXTRA_TRACK_TYPES_RES_ID = "com.mivorio.dev128364.app129234.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    static final String EXTRA_STATUS = "com.mivorio.dev128364.app129234.PlaylistManager.extra.STATUS"; // Used in broadcast
    static final String EXTRA_PLAYLIST_ID = "com.mivorio.dev128364.app129234.PlaylistManager.extra.PLAYLIST_ID"; // Used in broadcast
    static final String EXTRA_SAVE_AFTER_EXPANDING = "com.mivorio.dev128364.app129234.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    /**
     * A LOAD with this value at 0 or below skips the age check; without the extra, 86400000 ms (24
     * hours) applies.
     */
    static final String EXTRA_MAX_AGE_MILLISECS = "com.mivorio.dev128364.app129234.PlaylistManager.extra.MAX_AGE_MILLISECS";

    private static final String PREFERENCE_FILE_NAME = ACTION_PREFIX.substring(0, ACTION_PREFIX.length() - 1);
    private static final String STATUS = "STATUS"; // Used in preference file

    /**
     * Set in onCreate, which runs before any intent is handled, so the send helpers can use it.
     */
    private LocalBroadcastManager broadcastManager;
    /**
     * Volatile because onStartCommand and onDestroy read these on the main thread while the worker
     * thread replaces them; the loader object is also used for saving, which is why onDestroy
     * checks status before cancelling it.
     */
    private volatile Playlist.Loader playlistLoader;
    private volatile Playlist.Expander playlistExpander;
    /**
     * Static so the playlist outlives a single service instance and is reachable through
     * getCurrentPlaylist and setCurrentPlaylist; the loaded and expanded broadcast helpers assign
     * it.
     */
    private static Playlist currentPlaylist;
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Set only by a CANCEL in onStartCommand and never cleared, so it affects all remaining work
     * of this instance.
     */
    private volatile boolean cancelled;

    public Podcast7934_PlaylistManager() {
        super(Podcast7934_PlaylistManager.class.getSimpleName());
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // While saving, playlistLoader holds the save loader, so it is left alone to let the write
        // finish; an active expander is cancelled whatever the status.
        if (status != PlaylistStatus.SAVING) {
            if (playlistLoader != null) {
                if (playlistLoader.isPending() || playlistLoader.isRunning()) {
                    // Mark the loader as cancelled.
                    playlistLoader.state = Playlist.Loader.State.CANCELLED;
                }
            }
        }

        if (playlistExpander != null) {
            if (playlistExpander.isPending() || playlistExpander.isRunning()) {
                playlistExpander.cancel();
            }
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if ( intent == null) return;

        final String action = intent.getAction();
        if (ACTION_LOAD.equals(action)) {
            updateStatus(PlaylistStatus.LOADING);
            final String playlistFilename = intent.getStringExtra(EXTRA_FILENAME);
            long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS,
                                              86400000L);
            Playlist newPlaylist = null;
            if (playlistFilename != null && !"".equals(playlistFilename)) {

                newPlaylist = loadPlaylist(playlistFilename, maxAge);
                // loadPlaylist returns null on cancellation as well as on failure, so cancellation
                // is checked first to report CANCELLED_LOADING instead of the not-loaded
                // broadcast.
                if (cancelled
                        || (playlistLoader != null && playlistLoader.isCancelled())
                        || (playlistExpander != null && playlistExpander.isCancelled())) {
                    // Load cancelled
                    updateStatus(PlaylistStatus.CANCELLED_LOADING);
                    sendErrorBroadcast(playlistFilename, (String)null);
                } else {
                    if (newPlaylist != null) {
                        sendPlaylistLoadedBroadcast(newPlaylist, playlistFilename);
                    } else {
                        // Null here means not found, stale or failed; the broadcast carries the
                        // status loadPlaylist recorded so receivers can tell which.
                        sendPlaylistNotLoadedBroadcast(playlistFilename);
                    }
                }
            } else {
                // No valid file name
                updateStatus(PlaylistStatus.ERROR_LOADING);
                sendErrorBroadcast(playlistFilename, (String)null);
            }

        } else if (ACTION_EXPAND.equals(action)) {
            updateStatus(PlaylistStatus.EXPANDING);
            Playlist expandedPlaylist = null;
            // No validation - if loaded then the playlist
            // will be in currentPlaylist.

            Playlist unexpandedPlaylist = currentPlaylist;
            // The static is copied into a local first, so this whole expansion works on one
            // playlist object even if setCurrentPlaylist is called meanwhile.
            if (unexpandedPlaylist != null) {
                String playlistId = unexpandedPlaylist.id;
                // Missing extras default to resource id 0, which getStringArray rejects, so
                // callers must pass all four array ids.
                int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                int descsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                String saveAfterExpandingPlaylistFilename = intent.getStringExtra(EXTRA_FILENAME);

                boolean saveAfterExpanding = false;
                // An empty filename disables the save; a null one still lets the flag through, and
                // savePlaylist then reports ERROR_SAVING.
                if (!"".equals(saveAfterExpandingPlaylistFilename)) {
                    saveAfterExpanding = intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
                }

                // A CANCEL that arrived before this point returns without creating an expander.
                if (cancelled) {
                    // Expansion cancelled
                    updateStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    sendErrorBroadcast((String)null, unexpandedPlaylist.id);
                    return;
                } else {
                    Resources resources = getResources();
                    if (resources != null) {
                        playlistExpander = new Playlist.Expander(unexpandedPlaylist.id,
                                                                         unexpandedPlaylist.title);

                        if (playlistExpander != null) {
                            String[] files = resources.getStringArray(filesResId);
                            String[] titles = resources.getStringArray(titlesResId);
                            String[] descriptions = resources.getStringArray(descsResId);
                            String[] trackTypes = resources.getStringArray(trackTypesResId);

                            // The unexpanded playlist's metadata is copied onto the expander so
                            // the built playlist keeps it, while its tracks come from the resource
                            // arrays.
                            playlistExpander.description = unexpandedPlaylist.description;
                            playlistExpander.author = unexpandedPlaylist.author;
                            playlistExpander.artwork = unexpandedPlaylist.artwork;
                            playlistExpander.link = unexpandedPlaylist.link;
                            expandedPlaylist = playlistExpander.expand(files, titles,
                                                                          descriptions,
                                                                          trackTypes).build();
                        }
                    }
                }

                // Cancellation seen after expand takes precedence over any playlist that was
                // built.
                if (playlistExpander != null && playlistExpander.isCancelled()) {
                    // Expansion cancelled.
                    updateStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    sendErrorBroadcast((String)null, playlistId);
                } else {
                    if (expandedPlaylist != null) {
                        updateStatus(PlaylistStatus.EXPANDED);

                        // This receives the expanded playlist.
                        AudioService.onPlaylistExpanded(expandedPlaylist);

                        // This helper also makes the expanded playlist the currentPlaylist, so the
                        // save below and any later SAVE write the expanded version.
                        sendPlaylistExpandedBroadcast(expandedPlaylist);

                        if (saveAfterExpanding) {
                            savePlaylist(expandedPlaylist, saveAfterExpandingPlaylistFilename);
                        }
                    } else {
                        updateStatus(PlaylistStatus.ERROR_EXPANDING);
                        sendErrorBroadcast((String)null, playlistId);
                    }
                }
            } else {
                // Nothing loaded to expand
                updateStatus(PlaylistStatus.ERROR_EXPANDING);
                sendErrorBroadcast((String)null, (String)null);
            }

        } else if (ACTION_SAVE.equals(action)) {
            updateStatus(PlaylistStatus.SAVING);
            String playlistFilename = intent.getStringExtra(EXTRA_FILENAME);
            // Saves whatever currentPlaylist holds; with nothing loaded, savePlaylist falls
            // through to ERROR_SAVING.
            savePlaylist(currentPlaylist, playlistFilename);

        } else if (ACTION_CANCEL.equals(action)) {
            // Cancellation is handled in onStartCommand.
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {

        // Runs on the main thread before the intent is queued, so a CANCEL can reach work already
        // running in onHandleIntent; the intent still goes to super and is ignored there.
        if ( intent != null) {

                final String action = intent.getAction();

                if ( ACTION_CANCEL.equals(action)) {

                cancelled = true;
                if (playlistLoader != null) {
                    // Mark the loader as cancelled.
                    playlistLoader.state = Playlist.Loader.State.CANCELLED;
                }
                if (playlistExpander != null) {
                    playlistExpander.cancel();
                }

                stopSelf();
            }
        }

        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * Returns the playlist only when loading succeeded and it is fresh; every other outcome
     * returns null with the reason left in status.
     */
    private Playlist loadPlaylist(final String filename, long maxAgeMillisecs) {
        Playlist playlist = null;

        playlistLoader = new Playlist.Loader();
        if (playlistLoader != null) {
            try {
                // The time is taken before loading, so the load's own duration does not count
                // toward the playlist's age.
                long now = System.currentTimeMillis();
                playlistLoader.load(this, filename);
                if (!playlistLoader.isCancelled()
                        && !playlistLoader.hasFailed()) {

                    long timeSinceSaving = now - playlistLoader.timestamp;
                    // With maxAge 86400000 and a file saved 90000000 ms before now,
                    // timeSinceSaving exceeds the limit, so the playlist is marked STALE and not
                    // returned; a negative age, from a timestamp after now, also counts as stale.
                    if (maxAgeMillisecs > 0
                            && (timeSinceSaving < 0L || timeSinceSaving > maxAgeMillisecs)) {
                        updateStatus(PlaylistStatus.STALE);
                    } else {
                        playlist = playlistLoader.getPlaylist(this);
                        updateStatus(PlaylistStatus.FRESH);

                        // AudioService gets the playlist here, before onHandleIntent sends the
                        // loaded broadcast.
                        AudioService.onPlaylistLoaded(playlist);
                    }
                } else if (playlistLoader.hasFailed()) {
                    updateStatus(PlaylistStatus.ERROR_LOADING);
                }

            } catch (FileNotFoundException fnf) {
                // FileNotFoundException is caught before its parent IOException so a missing file
                // reports NOT_FOUND rather than ERROR_LOADING.
                updateStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException ioe) {
                ioe.printStackTrace();
                updateStatus(PlaylistStatus.ERROR_LOADING);
            }
        }

        return playlist;
    }

    /**
     * Requires a playlist and a non-empty filename; a missing input or an IOException ends in
     * ERROR_SAVING with an error broadcast, while success returns early after the SAVED broadcast.
     */
    private void savePlaylist(Playlist playlist, String playlistFilename) {
        if (playlist != null && playlistFilename != null && !"".equals(playlistFilename)) {
            updateStatus(PlaylistStatus.SAVING);
            // The save reuses the playlistLoader field, which onDestroy leaves running while
            // status is SAVING.
            playlistLoader = new Playlist.Loader(playlist);
            if (playlistLoader != null) {
                try {
                    playlistLoader.save(this, playlistFilename);
                    updateStatus(PlaylistStatus.SAVED);
                    sendPlaylistSavedBroadcast(playlistFilename);
                    return;
                } catch (IOException ioex) {
                    ioex.printStackTrace();
                }
            }
        }

        // Error has occurred by this point.
        updateStatus(PlaylistStatus.ERROR_SAVING);
        sendErrorBroadcast(playlistFilename, (String)null);
    }

    /**
     * Keeps the field and the preference file in step; commit writes synchronously, which suits
     * the worker thread and lets readStatus see the new value at once.
     */
    private void updateStatus(PlaylistStatus newStatus) {
        status = newStatus;
        putStatusPreference(STATUS, newStatus);
    }

    private void putStatusPreference(String key, PlaylistStatus newStatus) {
        SharedPreferences pref = getSharedPreferences(PREFERENCE_FILE_NAME, Context.MODE_PRIVATE);
        if (pref != null) {
            SharedPreferences.Editor prefEditor = pref.edit();
            if (prefEditor != null) {
                prefEditor.putString(key, newStatus.name());
                prefEditor.commit();
            }
        }
    }

    /**
     * Assigning currentPlaylist here means only loads that succeed and are not cancelled replace
     * the shared playlist.
     */
    private void sendPlaylistLoadedBroadcast(Playlist loadedPlaylist, String fullPlaylistFileName) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_PLAYLIST_LOADED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        currentPlaylist = loadedPlaylist;
        intent.putExtra(EXTRA_FILENAME, fullPlaylistFileName);
        intent.putExtra(EXTRA_PLAYLIST_ID, loadedPlaylist.id);
        broadcastManager.sendBroadcast(intent);
    }

    private void sendPlaylistSavedBroadcast(String fullPlaylistFileName) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_PLAYLIST_SAVED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILENAME, fullPlaylistFileName);
        broadcastManager.sendBroadcast(intent);
    }

    private void sendPlaylistNotLoadedBroadcast(String fullPlaylistFileName) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_STATUS, status.name());
        intent.putExtra(EXTRA_FILENAME, fullPlaylistFileName);
        broadcastManager.sendBroadcast(intent);
    }

    private void sendPlaylistExpandedBroadcast(Playlist expandedPlaylist) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_PLAYLIST_EXPANDED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        currentPlaylist = expandedPlaylist;
        intent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
        broadcastManager.sendBroadcast(intent);
    }
    /**
     * The status name lets receivers tell cancellation from failure; filename and id extras are
     * added only when known.
     */
    private void sendErrorBroadcast(String fullPlaylistFileName, String playlistId) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_STATUS, status.name());
        if (fullPlaylistFileName != null) {
            intent.putExtra(EXTRA_FILENAME, fullPlaylistFileName);
        }
        if (playlistId != null) {
            intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        broadcastManager.sendBroadcast(intent);
    }


    /**
     * Returns UNKNOWN when nothing is stored; stored values come from PlaylistStatus.name(), which
     * valueOf maps back, while any other string would make valueOf throw.
     */
    static PlaylistStatus readStatus(ContextWrapper context) {
        PlaylistStatus readStatus = PlaylistStatus.UNKNOWN;

        SharedPreferences pref = context.getSharedPreferences(PREFERENCE_FILE_NAME, Context.MODE_PRIVATE);
        if (pref != null && pref.contains(STATUS)) {
            readStatus = PlaylistStatus.valueOf(pref.getString(STATUS, PlaylistStatus.UNKNOWN.name()));
        }

        return readStatus;
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    /**
     * Reads the persisted status rather than the field, so it needs no service instance and
     * reflects the last recorded step even after the service is gone.
     */
    static boolean isLoadingOrExpanding(ContextWrapper context) {
        boolean loadingOrExpanding = false;

        PlaylistStatus readStatus = readStatus(context);
        loadingOrExpanding = (readStatus == PlaylistStatus.LOADING) || (readStatus == PlaylistStatus.EXPANDING);

        return loadingOrExpanding;
    }

    static boolean isSavingOrExpanding(ContextWrapper context) {
        boolean loadingOrExpanding = false;

        PlaylistStatus readStatus = readStatus(context);
        loadingOrExpanding = (readStatus == PlaylistStatus.SAVING) || (readStatus == PlaylistStatus.EXPANDING);

        return loadingOrExpanding;
    }

    static boolean isExpanding(ContextWrapper context) {
        boolean expanding = false;

        PlaylistStatus readStatus = readStatus(context);
        expanding = (readStatus == PlaylistStatus.EXPANDING);

        return expanding;
    }

    /**
     * A max age of 0 disables the staleness check, so a load from this intent accepts a playlist
     * of any age.
     */
    static Intent createLoadIntent(Context context, String filename) {
        Intent loadIntent = new Intent(ACTION_LOAD, null, context, Podcast7934_PlaylistManager.class);
        loadIntent.putExtra(EXTRA_FILENAME, filename);
        loadIntent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return loadIntent;
    }

    static public String getActionPrefix() {
        return ACTION_PREFIX;
    }

}
