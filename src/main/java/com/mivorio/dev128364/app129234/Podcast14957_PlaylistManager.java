/*
 * Runs playlist load, expand and save jobs on the IntentService worker thread, one intent at a
 * time, and reports each outcome as a local broadcast whose action starts with the shared prefix.
 * The current status is kept both in a field and in private SharedPreferences, so static helpers
 * such as isLoading can read it without a service instance. A loaded or expanded playlist is held
 * in a static field shared by all instances. EXPAND and SAVE work on whatever LOAD or an earlier
 * EXPAND put there, so one of those must succeed first. CANCEL is caught in onStartCommand, ahead
 * of the queue, and flags the loader or expander that is running.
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

public class Podcast14957_PlaylistManager extends IntentService  {
    public Podcast14957_PlaylistManager() {
        super("Podcast14957_PlaylistManager");
    }

    /**
     * Shared across service instances and with callers through the static accessors. It is
     * replaced on a successful LOAD or EXPAND, read by EXPAND and SAVE, and stays null until one
     * of those succeeds.
     */
    private static Playlist loadedPlaylist = null;
    private static final String PREF = "com.mivorio.dev128364.app129234.Podcast14957.PlaylistManager";
    /**
     * Prefix for every intent action and broadcast action used here, for example prefix +
     * "action.LOAD" or prefix + "broadcast.ERROR".
     */
    private static final String NOTIFICATION_ACTIONS = "com.mivorio.dev128364.app129234.Podcast14957.PlaylistManager.";
    /**
     * Volatile because onStartCommand and onDestroy run on the main thread and cancel, through
     * these fields, the job the worker thread is running.
     */
    private volatile Playlist.Loader loader;
    private volatile Playlist.Expander expander;
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Set only by a CANCEL intent and never cleared in this class. Once set, every later LOAD and
     * EXPAND job on this instance ends as cancelled.
     */
    private volatile boolean cancelled;
    /**
     * Assigned in onCreate; every broadcast helper uses it, so they only work after onCreate.
     */
    private LocalBroadcastManager broadcastManager;

    public static String getActionPrefix() {
        return NOTIFICATION_ACTIONS;
    }

    static Playlist getLoadedPlaylist() {
        return loadedPlaylist;
    }

    static void setLoadedPlaylist(Playlist loadedPlaylist) {
        Podcast14957_PlaylistManager.loadedPlaylist = loadedPlaylist;
    }

    /**
     * Reads the persisted status rather than the field, so it works from any component; EXPANDING
     * counts as loading too.
     */
    static boolean isLoading(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return status == PlaylistStatus.EXPANDING;
    }

    /**
     * Both SAVING and EXPANDING count as saving here.
     */
    static boolean isSaving(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    /**
     * Returns UNKNOWN when nothing has been stored yet. A stored string that is not a constant
     * name makes valueOf throw IllegalArgumentException.
     */
    static PlaylistStatus readStatus(ContextWrapper context) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = context.getSharedPreferences(PREF, Context.MODE_PRIVATE);
        if (prefs != null) {
            if (prefs.contains("STATUS")) {
                status = PlaylistStatus.valueOf(prefs.getString(
                        "STATUS", PlaylistStatus.UNKNOWN.name()));
            }
        }
        return status;
    }

    private void storeStatus(String key, PlaylistStatus value) {
        SharedPreferences prefs = this.getSharedPreferences(PREF, Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(key, value.name());
                // commit writes synchronously, so the new status is persisted before the job
                // continues and a later readStatus from another component sees it.
                editor.commit();
            }
        }
    }

    /**
     * Keeps the field and the stored copy in step; every status change in the service goes through
     * here.
     */
    private void setStatus(PlaylistStatus newStatus) {
        status = newStatus;
        storeStatus("STATUS", status);
    }

    /**
     * Sets max age 0, which loadPlaylist treats as no age limit, so a file loaded through this
     * intent is accepted however old. Intents without the extra get the one-day default in
     * onHandleIntent.
     */
    static Intent createLoadIntent(Context ctx,
                                   String filename) {
        Intent intent = new Intent(
                NOTIFICATION_ACTIONS + "action.LOAD", null,
                ctx, Podcast14957_PlaylistManager.class);

        intent.putExtra("com.mivorio.dev128364.app129234.PlaylistManager.extra.FILENAME", filename);
        intent.putExtra("com.mivorio.dev128364.app129234.PlaylistManager.extra.MAX_AGE_MILLISECS",
                (long) 0);
        return intent;
    }

    /**
     * Sends the current status name so receivers can tell which step failed; filename and playlist
     * id are added only when non-null.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent broadcast = new Intent();
        broadcast.setAction(NOTIFICATION_ACTIONS +
                "broadcast.ERROR");
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra("com.mivorio.dev128364.app129234.PlaylistManager.extra.STATUS", status.name());
        if (filename != null) {
            broadcast.putExtra("com.mivorio.dev128364.app129234.PlaylistManager.extra.FILENAME", filename);
        }
        if (playlistId != null) {
            broadcast.putExtra("com.mivorio.dev128364.app129234.PlaylistManager.extra.PLAYLIST_ID", playlistId);
        }
        broadcastManager.sendBroadcast(broadcast);
    }

    /**
     * Returns the playlist only when the load finished, was not cancelled and is fresh enough.
     * Every other path returns null, after setting STALE, ERROR_LOADING or NOT_FOUND; a cancelled
     * load leaves the status at LOADING.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillis) {
        loader = new Playlist.Loader();
        Playlist loadedPlaylist = null;
        if (loader != null) {
            try {
                long start = System.currentTimeMillis();
                loader.load(this, filename);

                if (!loader.isCancelled() && !loader.hasFailed()) {
                    long loadedTime = loader.timestamp;
                    // Age of the stored data when loading began. With a timestamp 1,000 ms before
                    // start, elapsedTime is 1000, which passes the one-day default of 86,400,000.
                    // A timestamp later than start gives a negative value, which counts as stale
                    // unless maxAgeMillis is zero or less.
                    long elapsedTime = start - loadedTime;

                    if ((maxAgeMillis <= 0) ||
                            ((elapsedTime >= 0) && (elapsedTime <= maxAgeMillis))) {
                        loadedPlaylist = loader.getPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                        // The audio service receives the fresh playlist here, before
                        // onHandleIntent broadcasts PLAYLIST_LOADED.
                        AudioService.onPlaylistLoaded(loadedPlaylist);
                    } else {
                        setStatus(PlaylistStatus.STALE);
                    }
                } else if (loader.hasFailed()) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
            } catch (FileNotFoundException e) {
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return loadedPlaylist;
    }

    /**
     * On success sets SAVED and broadcasts PLAYLIST_SAVED. A null playlist, a null or empty
     * filename, or an IOException all fall through to ERROR_SAVING and an error broadcast carrying
     * the filename.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        if ((playlist != null) && (filename != null) && !"".equals(filename)) {
            setStatus(PlaylistStatus.SAVING);
            loader = new Playlist.Loader(playlist);
            if (loader == null) {
                return;
            } else {
                try {
                    loader.save(this, filename);
                    setStatus(PlaylistStatus.SAVED);
                    broadcastPlaylistSaved(filename);
                    // Returning here skips the error path below, which every other route reaches.
                    return;
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }

    private void broadcastPlaylistSaved(String filename) {
        Intent broadcast = new Intent();
        broadcast.setAction(NOTIFICATION_ACTIONS +
                "broadcast.PLAYLIST_SAVED");
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra("com.mivorio.dev128364.app129234.PlaylistManager.extra.FILENAME", filename);

        broadcastManager.sendBroadcast(broadcast);
    }

    @Override
    public void onCreate() {
        super.onCreate();

        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    /**
     * Runs on the main thread as each intent arrives, before it is queued for onHandleIntent, so
     * CANCEL takes effect while an earlier job is still running instead of waiting behind it.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            String action = intent.getAction();

            if ((NOTIFICATION_ACTIONS + "action.CANCEL").equals(action)) {
                cancelled = true;
                if (loader != null) {
                    // onHandleIntent checks both the cancelled flag and the loader after
                    // loadPlaylist returns.
                    loader.state = Playlist.Loader.State.CANCELLED;
                }
                if (expander != null) {
                    expander.cancel();
                }

                stopSelf();
            }
        }

        // The CANCEL intent is still passed on and queued; onHandleIntent then does nothing with
        // it.
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    public void onDestroy() {
        // While the status is SAVING the loader is left alone, so a save in progress is not marked
        // cancelled. A pending or running load and a pending or running expander are cancelled.
        if (status != PlaylistStatus.SAVING) {
            if (loader != null) {
                if (loader.isPending() || loader.isRunning())
                    loader.state = Playlist.Loader.State.CANCELLED;
            }
        }

        if (expander != null) {
            if (expander.isPending() || expander.isRunning()) {
                expander.cancel();
            }
        }

        super.onDestroy();
    }

    /**
     * Runs on the IntentService worker thread, one intent at a time in arrival order. Each branch
     * sets a starting status, does the work and ends with a broadcast.
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();

            if ((NOTIFICATION_ACTIONS + "action.LOAD").equals(action)) {
                setStatus(PlaylistStatus.LOADING);

                final String filename = intent.getStringExtra(
                        "com.mivorio.dev128364.app129234.PlaylistManager.extra.FILENAME");
                // Default maximum age is one day
                final long maxAgeMillis = intent.getLongExtra(
                        "com.mivorio.dev128364.app129234.PlaylistManager.extra.MAX_AGE_MILLISECS",
                        86400000L);

                // A null or empty filename is rejected before any loading is tried.
                if ((filename == null) || "".equals(filename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                } else {
                    final Playlist playlist = loadPlaylist(filename, maxAgeMillis);

                    // Any of three cancel signals wins over the load result, even a playlist that
                    // loaded: the service flag, the loader state, or the expander left from an
                    // earlier EXPAND job on this instance.
                    if (!cancelled && (loader == null || !loader.isCancelled()) && (expander == null || !expander.isCancelled())) {

                        if (playlist != null) {
                            if (playlist != null) {
                                Intent broadcast = new Intent();
                                broadcast.setAction(NOTIFICATION_ACTIONS +
                                        "broadcast.PLAYLIST_LOADED");
                                broadcast.addCategory(Intent.CATEGORY_DEFAULT);

                                // The static playlist is replaced just before PLAYLIST_LOADED goes
                                // out, so receivers can read it with getLoadedPlaylist.
                                loadedPlaylist = playlist;
                                broadcast.putExtra(
                                        "com.mivorio.dev128364.app129234.PlaylistManager.extra.FILENAME",
                                        filename);
                                broadcast.putExtra(
                                        "com.mivorio.dev128364.app129234.PlaylistManager.extra.PLAYLIST_ID",
                                        playlist.id);

                                broadcastManager.sendBroadcast(broadcast);
                            }
                        } else {
                            // A null result without a cancel covers STALE, NOT_FOUND and
                            // ERROR_LOADING; the status name tells receivers which one.
                            Intent broadcast = new Intent();
                            broadcast.setAction(NOTIFICATION_ACTIONS +
                                    "broadcast.PLAYLIST_NOT_LOADED");
                            broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                            broadcast.putExtra(
                                    "com.mivorio.dev128364.app129234.PlaylistManager.extra.STATUS",
                                    status.name());
                            broadcast.putExtra(
                                    "com.mivorio.dev128364.app129234.PlaylistManager.extra.FILENAME",
                                    filename);

                            broadcastManager.sendBroadcast(broadcast);
                        }
                    } else {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    }
                }
            } else if ((NOTIFICATION_ACTIONS + "action.EXPAND").equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);

                // EXPAND works on the playlist left by an earlier LOAD or EXPAND; with none it
                // reports ERROR_EXPANDING with neither filename nor id.
                final Playlist condensed = loadedPlaylist;
                if (condensed != null) {
                    final String playlistId = condensed.id;
                    Playlist expanded = null;

                    final int filesResId = intent.getIntExtra(
                            "com.mivorio.dev128364.app129234.PlaylistManager.extra.FILES_RES_ID", 0);
                    final int titlesResId = intent.getIntExtra(
                            "com.mivorio.dev128364.app129234.PlaylistManager.extra.TITLES_RES_ID", 0);
                    final int descriptionsResId = intent.getIntExtra(
                            "com.mivorio.dev128364.app129234.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
                    final int trackTypesResId = intent.getIntExtra(
                            "com.mivorio.dev128364.app129234.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
                    // Attempt to save the expanded playlist only if filename
                    // is non-empty
                    final String filename = intent.getStringExtra(
                            "com.mivorio.dev128364.app129234.PlaylistManager.extra.FILENAME");
                    // A null filename is not caught by this check and falls to the boolean extra;
                    // savePlaylist then rejects it and reports ERROR_SAVING.
                    final boolean saveAfterExpanding =
                            ("".equals(filename) ?
                                    false :
                                    intent.getBooleanExtra(
                                            "com.mivorio.dev128364.app129234.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false));

                    // A CANCEL that arrived earlier stops the job before any resources are read.
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, condensed.id);
                        return;
                    } else if (condensed != null) {
                        Resources r = getResources();

                        if (r != null) {
                            expander = new Playlist.Expander(condensed.id,
                                    condensed.title);
                            if (expander != null) {
                                // The four arrays come from resource ids passed in the intent and
                                // are handed to the expander together.
                                String files[] = r.getStringArray(filesResId);
                                String titles[] = r.getStringArray(titlesResId);
                                String descriptions[] = r.getStringArray(
                                        descriptionsResId);
                                String trackTypes[] = r.getStringArray(trackTypesResId);

                                // Metadata the expander constructor does not take is copied over
                                // from the condensed playlist, so the expanded one keeps it.
                                expander.description = condensed.description;
                                expander.artwork = condensed.artwork;
                                expander.author = condensed.author;
                                expander.link = condensed.link;
                                expanded = expander.
                                        expand(files, titles,
                                                descriptions, trackTypes).
                                        build();
                            }
                        }
                    }
                    // Cancel is checked before the result, so a cancel that lands during expand
                    // wins even if a playlist was built.
                    if ((expander != null) &&
                            expander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                    } else if (expanded != null) {
                        setStatus(PlaylistStatus.EXPANDED);
                        // The audio service is given the expanded playlist.
                        AudioService.onPlaylistExpanded(expanded);

                        if (expanded != null) {
                            Intent broadcast = new Intent();
                            broadcast.setAction(NOTIFICATION_ACTIONS +
                                    "broadcast.PLAYLIST_EXPANDED");
                            broadcast.addCategory(Intent.CATEGORY_DEFAULT);

                            // The expanded playlist replaces the condensed one in the static
                            // field, so a later SAVE writes the expanded form.
                            loadedPlaylist = expanded;
                            broadcast.putExtra(
                                    "com.mivorio.dev128364.app129234.PlaylistManager.extra.PLAYLIST_ID",
                                    expanded.id);

                            broadcastManager.sendBroadcast(broadcast);
                        }

                        // Saving runs after the EXPANDED broadcast and moves the status on to
                        // SAVING, then SAVED or ERROR_SAVING.
                        if (saveAfterExpanding) {
                            savePlaylist(expanded, filename);
                        }
                    } else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            } else if ((NOTIFICATION_ACTIONS + "action.SAVE").equals(action)) {
                // SAVE writes whatever playlist is in the static field; if none is there,
                // savePlaylist reports ERROR_SAVING.
                setStatus(PlaylistStatus.SAVING);
                final Playlist playlist = loadedPlaylist;
                final String filename = intent.getStringExtra(
                        "com.mivorio.dev128364.app129234.PlaylistManager.extra.FILENAME");

                savePlaylist(playlist, filename);
            } else if ((NOTIFICATION_ACTIONS + "action.CANCEL").equals(action)) {
                // Cancellation is handled in onStartCommand
            }
        }
    }


}
