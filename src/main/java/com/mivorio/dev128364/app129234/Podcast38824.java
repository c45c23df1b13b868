/*
 * Shows a podcast's episode list in a RecyclerView and drives playback and downloads through two
 * bound services: AudioService plays tracks and AudioCacheService downloads and tracks cached
 * files. The playlist is either built directly from resource arrays or loaded, expanded and saved
 * by the Podcast38824_PlaylistManager service, which hands results back through a static
 * current-playlist slot plus a local broadcast. onStart binds both services and registers four
 * local broadcast receivers, and onStop saves state, unbinds and unregisters them again. The
 * playlist field, the two service references and a single CacheSyncTask form the shared state that
 * callbacks, menus and the background sync all read. Context-menu group ids select the action,
 * track info is fetched behind managed dialog 3 and shown in dialog 2, and setting a ringtone runs
 * through write-settings and storage permission steps.
 */
package com.mivorio.dev128364.app129234;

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
import android.support.v4.view.MenuItemCompat;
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

public class Podcast38824 extends MivorioActivity implements View.OnClickListener, PlaylistAdapter.TrackClickListener, PlaylistAdapter.TrackContextMenuListener, PodcastListAdapter.OnPlaylistChangeListener, PodcastListAdapter.OnCacheChangeListener {
    /**
     * Static, so one value holds for every instance of this screen; it is read only by
     * onCreateTrackContextMenu when deciding whether to add the download and download-and-play
     * entries for a track that is not yet cached.
     */
    private static boolean showDownloadOptions = true; // Show download options in the item context menu when true
    /**
     * Wraps the play intent in a service PendingIntent. PendingIntents whose intents differ only
     * in extras are treated as the same one, so each caller passes a distinct requestCode, here
     * from IdGenerator.nextId(), to keep the track index and title of each request from being
     * merged with an earlier one. Flags 0 means neither FLAG_UPDATE_CURRENT nor
     * FLAG_CANCEL_CURRENT is applied.
     */
    static PendingIntent buildPendingPlayIntent(Context context, Playlist playlist, int requestedTrackIndex, String trackName, int requestCode) {
        Intent intent = buildPlayIntent(context, playlist, requestedTrackIndex, trackName);
        return PendingIntent.getService(context, requestCode, intent, 0);
    }
    /**
     * Builds an explicit PLAY intent for AudioService that carries the track index, player type 2,
     * the playlist id when there is a playlist, the playlist manager prefix and an optional title,
     * together with a nested PendingIntent that can load the saved playlist file. The service can
     * therefore rebuild the list when the intent fires long after this activity has gone.
     */
    private static Intent buildPlayIntent(Context context, Playlist playlist, int requestedTrackIndex, String trackName) {
        Intent intent = new Intent("com.mivorio.dev128364.app129234.audio.action.PLAY", null, context, AudioService.class);
        intent.putExtra("com.mivorio.dev128364.app129234.extra.TRACK_INDEX", requestedTrackIndex);
        intent.putExtra("com.mivorio.dev128364.app129234.extra.PLAYER_TYPE", 2);
        // With a null playlist the id extra is left out and the intent carries only the index and
        // the other extras.
        if (playlist != null) {
            intent.putExtra("com.mivorio.dev128364.app129234.extra.PLAYLIST_ID", playlist.id);
        }
        intent.putExtra("com.mivorio.dev128364.app129234.extra.PLAYLIST_MANAGER_PREFIX", Podcast38824_PlaylistManager.getPackagePrefix());
        // The title extra is added only when there is text, so an empty title is never sent to the
        // service.
        if (trackName != null && !trackName.isEmpty()) {
            intent.putExtra("com.mivorio.dev128364.app129234.extra.TITLE", trackName);
        }

        Intent loadPlaylistIntent;
        // Names the same JSON file that savePlaylist, loadPlaylist and expandPlaylist use, so the
        // nested load request reads whatever this screen last saved.
        loadPlaylistIntent = Podcast38824_PlaylistManager.createLoadIntent(context, "Podcast38824_playlist.json");
        // A fresh request code keeps this nested PendingIntent from matching, and being reused
        // for, one created by an earlier call.
        intent.putExtra("com.mivorio.dev128364.app129234.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(context, IdGenerator.nextId(), loadPlaylistIntent, 0));
        return intent;
    }
    /**
     * Shared by all instances; isParentReachable asks it whether the parent screen can be reached
     * for the "material" case.
     */
    private static MivorioActivity.ParentReachability parentNavigator = new MivorioActivity.ParentReachability();
    /**
     * -1 marks not yet set; onCreate fills it once from AppInfo.getKey, and the share paths pass
     * it to AppInfo.getAppName for their fallback text.
     */
    int defaultTitleRes = -1;
    /**
     * Request code of the pending sound change (1 ringtone, 2 notification, 3 alarm), carried
     * across the permission dialogs, the system write-settings screen and the permission result;
     * -1 means nothing is pending, and every exit path of those flows resets it.
     */
    private int pendingPermissionRequest = -1;
    /**
     * Track index that goes with pendingPermissionRequest; both are set together and reset to -1
     * together.
     */
    private int pendingPermissionSource = -1;
    private AudioService audioService;
    private Playlist playlist;
    private AudioCacheService audioCacheService;
    private CacheManager cacheListener;
    private LocalBroadcastManager localBroadcastManager;
    private AudioServiceReceiver audioServiceReceiver;
    private AudioCacheServiceReceiver audioCacheReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    private SeekBar seekBar;
    private TextView timeView;
    private TextView titleView;
    private String statusText;
    private int toolbarSwatch;
    private Toast toast = null;
    private int currentTrackIndex = -536870913;
    private int lastSeekIndex = -536870913;
    /**
     * Together with serviceStarting this stops onStart from binding AudioService a second time
     * while a bind is already in flight; both are cleared in onStop after unbinding.
     */
    private boolean serviceBound = false;
    private boolean serviceStarting = false;
    /**
     * cacheBound becomes true once the cache service connects; cacheStarted is set as soon as the
     * start and bind are issued, so onStart does not repeat them before the connection arrives.
     */
    private boolean cacheBound;
    private boolean cacheStarted;
    /**
     * At most one sync task is kept; each new one is created only after the previous one is
     * cancelled, and onStop cancels and drops it.
     */
    private CacheSyncTask cacheSyncTask;
    private boolean ringtoneEnabled = false;
    private boolean notificationEnabled = false;
    private boolean alarmEnabled = false;
    private boolean shareEnabled = true;
    private boolean shareMenuVisible = true;
    private boolean timeVisible = false;
    /**
     * Created while the activity object is constructed on the main thread, so everything posted
     * through it runs on the UI thread, which showTrackInfo relies on when it is called from task
     * callbacks.
     */
    private final Handler uiHandler = new Handler();
    private PlayMode streamMode = PlayMode.STREAM;
    /**
     * True while the track-info dialog (id 2) is meant to be shown; saved in instance state and
     * cleared by the dialog's OK button or by cancelling it.
     */
    boolean showingTrackInfo;
    private View trackInfoView;
    /**
     * These fields hold the text of the track-info dialog; showTrackInfo fills them,
     * onPrepareDialog reads them, and they are saved and restored so the dialog survives
     * recreation.
     */
    String trackInfoTitle;
    String trackInfoArtist;
    String trackInfoAlbum;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Vertical scroll of the track-info description, captured in onSaveInstanceState only while
     * the dialog is showing and reapplied after the next layout pass.
     */
    int trackInfoScrollY;
    /**
     * Item whose info is being fetched behind progress dialog 3; it is parcelled into instance
     * state so that after recreation the fetch is started again and the playlist is reloaded at
     * once.
     */
    AudioItem pendingTrackItem;
    TrackInfoTask trackInfoTask;
    /**
     * Compared against a track URL in isNewBadHtml and saved under "LastBad7Html"; volatile, so a
     * value written on any thread is seen by later reads on the UI thread.
     */
    volatile String lastBadHtml;
    /**
     * onCreate sets it false, and it is consumed by whichever of onServiceConnected or
     * refreshAdapter first finds both the playlist and the service ready.
     */
    private boolean autoPlayPending; // Play the first track once the playlist and the service are ready
    /**
     * Rotation of the default display, recorded at the end of onCreate.
     */
    private int displayRotation = -1;
    /**
     * Track index from the launching intent's "AutoPlayTrack" extra, read on first creation only;
     * -1 means none. It takes precedence over autoPlayPending and is reset to -1 once either
     * consumer has handled it.
     */
    private int autoPlayTrack = -1;
    /**
     * Set true when a non-configuration instance is being retained and false again in the next
     * onPause.
     */
    private boolean retainedInstance;
    // Recycler
    protected RecyclerView recyclerView;
    /**
     * Used to record the first fully visible row in savePlaybackState and to scroll back to it in
     * restoreListPosition.
     */
    protected LinearLayoutManager layoutManager; // The layout manager for the RecyclerView
    // Playlist generation
    private boolean playlistExpandable;
    /**
     * Set when the refresh spinner should run but no refresh menu item exists yet;
     * onCreateOptionsMenu starts the spinner once the item is inflated.
     */
    private boolean refreshActionReady;
    /**
     * Refresh item from the most recently inflated options menu, or null when the menu has no
     * refresh entry.
     */
    private MenuItem refreshMenuItem;
    /**
     * Decides whether onCreateOptionsMenu keeps the refresh item; it is true for generated
     * playlists and is saved across recreation.
     */
    private boolean needRefreshAction;
    /**
     * Connection to AudioService, made in onStart and playTrack and undone in onStop.
     */
    private ServiceConnection audioServiceConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName componentName, IBinder iBinder) {
            // The binder is this app's LocalBinder and the service is read from its reference; the
            // null check below covers an empty reference.
            audioService = (AudioService) ((LocalBinder) iBinder).serviceReference.get();
            serviceBound = true;
            // With no playlist yet, only the options menu is refreshed; the playlist broadcast
            // handlers later reconcile the list with the service through syncWithServicePlaylist.
            if (playlist != null) {
                if (audioService != null) {
                    Playlist servicePlaylist = audioService.getPlaylist();
                    // A service with no list, or an empty one, takes ours. If it already holds the
                    // same list, ours is replaced by the service's own instance so current index
                    // and player state are shared, and the adapter is pointed at it. A different
                    // list in the service is left alone and keeps playing.
                    if (servicePlaylist == null || servicePlaylist.size() == 0) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 2;
                        audioService.setAutoPlay(true);
                    } else if (playlist.isSameAs(servicePlaylist)) {
                        playlist = servicePlaylist;
                        audioService.playerType = 2;
                        audioService.setAutoPlay(true);
                        PodcastListAdapter adapter = (PodcastListAdapter) recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(servicePlaylist);
                        }
                    }
                    // Runs a cache/status sync on every connect. Any earlier task is cancelled
                    // first, so only the newest sync keeps running.
                    if (cacheSyncTask != null) {
                        cacheSyncTask.cancel(true);
                    }
                    cacheSyncTask = new CacheSyncTask();
                    if (cacheSyncTask != null) {
                        cacheSyncTask.execute();
                    }
                    // An explicit track from the launching intent wins over the pending
                    // first-track autoplay; both flags are cleared so refreshAdapter does not
                    // start the same track again.
                    if (autoPlayTrack >= 0) {
                        playTrack(autoPlayTrack);
                        autoPlayTrack = -1;
                        autoPlayPending = false;
                    } else if (autoPlayPending) {
                        playTrack(0);
                        autoPlayPending = false;
                    }
                }
            }
            // Rebuilding the menu lets onPrepareOptionsMenu recheck the goto-current-track entry
            // now that a service reference exists.
            supportInvalidateOptionsMenu();
        }

        @Override
        public final void onServiceDisconnected(ComponentName componentName) {
            // Only the bound flag is cleared; audioService keeps its last value until onDestroy
            // drops it.
            serviceBound = false;
        }
    };
    /**
     * Connection to AudioCacheService, made in onStart and undone in onStop.
     */
    private ServiceConnection cacheServiceConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName componentName, IBinder iBinder) {
            audioCacheService = (AudioCacheService) ((LocalBinder) iBinder).serviceReference.get();
            cacheBound = true;
            // Selects the shared cache file and preloads this podcast's own cache file; a LOADED
            // broadcast for either name later restarts the sync and redraws the list.
            audioCacheService.switchFile("audio_cache.dat");
            audioCacheService.preloadFile("Podcast38824_cache.dat");
            // If the service is already playing our list, autoplay is switched back on for it.
            if (audioService != null && playlist != null) {
                if (playlist.isSameAs(audioService.getPlaylist())) {
                    audioService.setAutoPlay(true);
                }
            }
            // Gives the adapter the cache manager so each row can show its download state.
            PodcastListAdapter adapter = (PodcastListAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setCacheManager(audioCacheService);
            }
            // The sync needs a bound cache service, so it is restarted now, cancelling any run
            // that started before the cache was available.
            if (cacheSyncTask != null) {
                cacheSyncTask.cancel(true);
            }
            cacheSyncTask = new CacheSyncTask();
            if (cacheSyncTask != null) {
                cacheSyncTask.execute();
            }
        }

        @Override
        public final void onServiceDisconnected(ComponentName componentName) {
            // Clears the bound flag and detaches the adapter from the cache; the audioCacheService
            // field itself is cleared only in onStop.
            cacheBound = false;
            cacheListener = null;
            PodcastListAdapter adapter = (PodcastListAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setCacheManager((CacheManager) null);
            }
        }
    };
    /**
     * Each run flips the time view between visible and invisible, giving a blinking clock; it does
     * nothing until timeView has been looked up.
     */
    private BlinkRunnable timeBlinker = new BlinkRunnable(new Runnable() {
        @Override
        public final void run() {
            if (timeView != null) {
                timeView.setVisibility(timeVisible ? View.VISIBLE : View.INVISIBLE);
                timeVisible = !timeVisible;
            }
        }
    });
    /**
     * Copies the service position into the seek bar and time label, then posts itself again after
     * 1000 ms only while the service is playing, so polling stops by itself once playback pauses
     * or stops. A position of -1 means none is known and the label shows "0:00".
     */
    private Runnable seekProgressUpdater = new Runnable() {
        @Override
        public final void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int currentPosition = audioService.getPosition();
                    if (currentPosition != -1) {
                        seekBar.setProgress(currentPosition);
                        if (timeView == null) {
                            timeView = (TextView) findViewById(R.id.time_current);
                        }
                        if (timeView != null) {
                            timeView.setText(TimeFormatter.formatTime(currentPosition));
                        }
                    } else {
                        seekBar.setProgress(currentPosition);
                        if (timeView == null) {
                            timeView = (TextView) findViewById(R.id.time_current);
                        }
                        if (timeView != null) {
                            timeView.setText("0:00");
                        }
                    }
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(seekProgressUpdater, 1000);
                    }
                }
            }
        }
    };

    /**
     * Builds the share text: the title, then any album, artist and formatted date in parentheses,
     * then the URL. For example title "Intro", album "Show" and artist "Host" with no year give
     * "Intro (Show, Host) " followed by the URL. Without a title only the URL is used, or nothing
     * when that is missing too; the result always goes through the listening_to format string.
     */
    private String describeTrack(AudioItem audioItem) {
        String text = "";
        if (audioItem != null) {
            // Build track info string
            String title = audioItem.title;
            if (title != null && title.length() > 0) {
                // Long track info
                String album = audioItem.album;
                String artist = audioItem.artist;
                String year = audioItem.year;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasYear = year != null && year.length() > 0;
                // The parenthesised part is added only when at least one of album, artist or year
                // has text, and commas appear only between parts that are present.
                if ((hasAlbum || hasArtist || hasYear)) {
                    title += " (";
                    if (hasAlbum) {
                        title += album;
                        if (hasArtist) title += ", " + artist;
                        if (hasYear) {
                            // The year string is parsed by DateParser and shown as an abbreviated,
                            // locale-formatted date.
                            Date date = DateParser.parse(year);
                            title += ", " + DateUtils.formatDateTime(this, date.getTime(), DateUtils.FORMAT_ABBREV_ALL | DateUtils.FORMAT_SHOW_DATE);
                        }
                    } else if (hasArtist) {
                        title += artist;
                        if (hasYear) {
                            Date date = DateParser.parse(year);
                            title += ", " + DateUtils.formatDateTime(this, date.getTime(), DateUtils.FORMAT_ABBREV_ALL | DateUtils.FORMAT_SHOW_DATE);
                        }
                    } else {
                        if (hasYear) {
                            Date date = DateParser.parse(year);
                            title += DateUtils.formatDateTime(this, date.getTime(), DateUtils.FORMAT_ABBREV_ALL | DateUtils.FORMAT_SHOW_DATE);
                        }
                    }
                    title += ")";
                }
                if (title.length() > 0) {
                    title += " ";
                }
                title += audioItem.url;
                text = title;
            } else {
                // With no title the URL stands alone; with neither a title nor a URL the inner
                // text stays empty.
                String streamUrl = audioItem.url;
                if (streamUrl != null && streamUrl.length() > 0) {
                    text = audioItem.url;
                }
            }
        }
        text = getString(R.string.listening_to, text);
        return text;
    }

    /**
     * Records the request code and track so that every later step of the flow can resume. Without
     * WRITE_EXTERNAL_STORAGE it either explains first (rationale dialog) or asks at once, and the
     * result returns through onRequestPermissionsResult under the same code. With the permission
     * it maps the code to a RingtoneManager type and starts the change right away.
     */
    private void setRingtoneWithPermission(int requestCode, int trackIndex) {
        int permState;

        pendingPermissionRequest = requestCode;
        pendingPermissionSource = trackIndex;

        permState = ContextCompat.checkSelfPermission(this, android.Manifest.permission.WRITE_EXTERNAL_STORAGE);
        if (permState != PackageManager.PERMISSION_GRANTED) { // Must have WRITE_EXTERNAL_STORAGE permission
            // The rationale dialog's OK button requests the permission using the code still stored
            // in pendingPermissionRequest when it is pressed.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, android.Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showChoiceDialog(getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                ActivityCompat.requestPermissions(Podcast38824.this, new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingPermissionRequest);
                                break;
                            // default falls through into BUTTON_NEGATIVE, so any button other than
                            // OK clears the pending request.
                            default:
                            case DialogInterface.BUTTON_NEGATIVE:
                                pendingPermissionRequest = -1;
                                pendingPermissionSource = -1;
                                break;
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialogInterface) {
                        pendingPermissionRequest = -1;
                        pendingPermissionSource = -1;
                    }
                });

                return;
            } else {
                // Ask for permission; the request code tells the result handler which sound type to set
                ActivityCompat.requestPermissions(this, new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE}, requestCode);

                return;
            }
        } else {
            // Codes 1, 2 and 3 map to ringtone, notification and alarm sounds; any other code
            // changes nothing, but the pending state is cleared either way.
            switch (requestCode) {
                default:
                    break;
                case 1:
                    setAsRingtone(trackIndex, RingtoneManager.TYPE_RINGTONE);
                    break;
                case 2:
                    setAsRingtone(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case 3:
                    setAsRingtone(trackIndex, RingtoneManager.TYPE_ALARM);
                    break;
            }
            pendingPermissionRequest = -1;
            pendingPermissionSource = -1;
        }
    }

    @Override
    public final void onTrackClick(int trackIndex) {
        if (trackIndex >= 0) {
            // Start activity to show the track details view
            final Intent intent = new Intent(this, Podcast38824_Episode.class);
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            intent.putExtra("TRACK_INDEX", trackIndex);
            Podcast38824_PlaylistManager.setCurrentPlaylist(playlist);
            AdLoader.showInterstitial(this, new ActivityStarter(this, intent));
        }
    }

    @Override
    public final void onCreateTrackContextMenu(ContextMenu contextMenu, int trackIndex) {
        Playlist playlist = this.playlist;
        if (playlist != null && playlist.isValidIndex(trackIndex)) {
            AudioItem audioItem = playlist.getItem(trackIndex);
            if (audioItem != null) {
                contextMenu.setHeaderTitle(audioItem.title);
                // Group 6 opens the track-info dialog.
                contextMenu.add(6, trackIndex, 0, R.string.audio_context_menu_track_info);
            } else {
                contextMenu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            // Play, download and delete entries appear only while the cache service is bound;
            // without it the menu holds just the info and share entries.
            if (audioCacheService != null) {
                // Remote, downloadable tracks whose file is not ready get the download-oriented
                // entries; local files, non-downloadable items and already cached files take the
                // playback branch further down.
                if ((audioItem != null) && audioItem.isDownloadable() &&
                        !audioItem.isLocalFile() && !audioCacheService.isFileReady(audioItem.url)) {
                    if (showDownloadOptions) {
                        CacheItem.CacheState status;
                        // Download (group 12) is offered unless the track is queued, downloading,
                        // downloaded or playing; download-and-play (group 11) is also hidden while
                        // the track is streaming.
                        if (audioCacheService != null
                                && (status = audioCacheService.getStatus(audioItem.url)) != CacheItem.CacheState.QUEUED
                                && status != CacheItem.CacheState.DOWNLOADING
                                && status != CacheItem.CacheState.DOWNLOADED
                                && status != CacheItem.CacheState.PLAYING) {
                            if (audioCacheService.getStatus(audioItem.url) != CacheItem.CacheState.STREAMING) {
                                contextMenu.add(11, trackIndex, 0, R.string.audio_context_menu_download_and_play);
                            }
                            contextMenu.add(12, trackIndex, 0, R.string.audio_context_menu_download);
                        }
                    }

                    // Cancel download (group 13) appears only while the download is in progress.
                    if (audioCacheService != null && audioCacheService.getStatus(audioItem.url) == CacheItem.CacheState.DOWNLOADING) {
                        contextMenu.add(13, trackIndex, 0, R.string.audio_context_menu_cancel_download);
                    }

                    CacheItem.CacheState streamStatus;
                    // Stream (group 14) is hidden while streaming, downloading, downloaded or
                    // playing; a queued track can still be streamed.
                    if (audioCacheService != null
                            && (streamStatus = audioCacheService.getStatus(audioItem.url)) != CacheItem.CacheState.STREAMING
                            && streamStatus != CacheItem.CacheState.DOWNLOADING
                            && streamStatus != CacheItem.CacheState.DOWNLOADED
                            && streamStatus != CacheItem.CacheState.PLAYING) {
                        contextMenu.add(14, trackIndex, 0, R.string.audio_context_menu_stream);
                    }

                    // A track counts as current only when the service holds our playlist and that
                    // index is its current one.
                    boolean canControl = (audioService != null) && playlist.isSameAs(audioService.getPlaylist());
                    boolean isCurrent = canControl && playlist.isCurrentIndex(trackIndex);
                    if (isCurrent && audioService.isPlaying()) {
                        contextMenu.add(16, trackIndex, 0, R.string.audio_context_menu_pause);
                    }

                    // Stop appears for a current track that is playing or paused, with rewind
                    // added once its position is past zero; a track that is not current gets
                    // rewind when the cache has stored a resume index above zero for it.
                    if (isCurrent && (audioService.isPlaying() || audioService.isPaused())) {
                        contextMenu.add(17, trackIndex, 0, R.string.audio_context_menu_stop);
                        if ((audioService != null) && (audioService.getPosition() > 0)) {
                            contextMenu.add(18, trackIndex, 0, R.string.audio_context_menu_rewind);
                        }
                    } else if (audioCacheService.getCacheIndex(audioItem.url) > 0) {
                        contextMenu.add(18, trackIndex, 0, R.string.audio_context_menu_rewind);
                    }
                } else {
                    boolean canControl = (audioService != null) && playlist.isSameAs(audioService.getPlaylist());
                    boolean isCurrent = canControl && playlist.isCurrentIndex(trackIndex);
                    // This branch reads the state copied into the playlist by
                    // syncWithServicePlaylist instead of querying the service.
                    AudioService.PlayerState state = playlist.playerState;

                    // Play is offered unless this exact track is current and playing, so a current
                    // track that is preparing still shows Play; Pause is shown for both Playing
                    // and Preparing, and Stop for any state but Stopped.
                    if (!isCurrent || (state != AudioService.PlayerState.Playing)) {
                        contextMenu.add(15, trackIndex, 0, R.string.audio_context_menu_play);
                    }

                    if (isCurrent) {
                        if ((state == AudioService.PlayerState.Playing) || (state == AudioService.PlayerState.Preparing)) {
                            contextMenu.add(16, trackIndex, 0, R.string.audio_context_menu_pause);
                        }
                        if (state != AudioService.PlayerState.Stopped) {
                            contextMenu.add(17, trackIndex, 0, R.string.audio_context_menu_stop);
                        }
                        if ((audioService != null) && (audioService.getPosition() > 0)) {
                            contextMenu.add(18, trackIndex, 0, R.string.audio_context_menu_rewind);
                        }
                    } else if (audioCacheService.getCacheIndex(audioItem.url) > 0) {
                        contextMenu.add(18, trackIndex, 0, R.string.audio_context_menu_rewind);
                    }

                    // Delete (group 19) appears once the cached file is ready.
                    if ((audioItem != null) && audioCacheService.isFileReady(audioItem.url)) {
                        contextMenu.add(19, trackIndex, 0, R.string.audio_context_menu_delete);
                    }
                }
            }
            // Share (group 4) is added for every valid track, whether or not the cache service is
            // bound.
            if (shareEnabled) {
                contextMenu.add(4, trackIndex, 0, R.string.audio_context_menu_share);
            }
        }
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Podcast38824_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        String activityType = " ";
        activityType = "Podcast".trim();
        if (activityType.length() == 0) {
            activityType = " ";
        }
        return activityType;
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

    @Override
    protected boolean isParentReachable() {
        return parentNavigator.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch (requestCode) {
            case 50:
                if (canWriteSettings()) {
                    if ((pendingPermissionRequest != -1) && (pendingPermissionSource != -1)) {
                        setRingtoneWithPermission(pendingPermissionRequest, pendingPermissionSource);
                    }
                } else {
                    pendingPermissionRequest = -1;
                    pendingPermissionSource = -1;
                }
                break;
            default:
                break;
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public void onClick(View v) {
        Intent intent;

        if (v != null) {
            switch (v.getId()) {
                case R.id.play:
                    // Play hands our playlist to the service and sends its PLAY action for the
                    // playlist's current index, or index 0 when there is no playlist; nothing
                    // happens until the service is connected.
                    if (audioService != null) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 2;
                        intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                        intent.putExtra("com.mivorio.dev128364.app129234.extra.TRACK_INDEX", (playlist != null) ? playlist.getCurrentIndex() : 0);
                        intent.putExtra("com.mivorio.dev128364.app129234.extra.PLAYER_TYPE", 2);
                        startService(intent);
                        eventName();
                        getActivityTitleForAnalytics();
                        Analytics.trackEvent("Podcast", "Play", "Podcast38824");
                    }
                    break;
                case R.id.pause:
                    if (audioService != null) {
                        intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                        startService(intent);
                    }
                    break;
                case R.id.stop:
                    if (audioService != null) {
                        intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                        startService(intent);
                    }
                    break;
                case R.id.prev:
                    // When the service is playing our list, previous and next are sent to the
                    // service; otherwise only the local cursor moves and the rows are redrawn,
                    // with a toast when there is no playlist.
                    if (isPlaybackActive()) {
                        intent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
                        startService(intent);
                    } else {
                        if (playlist != null) {
                            playlist.moveToPrevious();
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        } else {
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }
                    }
                    break;
                case R.id.next:
                    if (isPlaybackActive()) {
                        intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                        startService(intent);
                    } else {
                        if (playlist != null) {
                            playlist.moveToNext(Playlist.AdvanceReason.MANUAL);
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        } else {
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }
                    }
                    break;
                case R.id.indicator_shuffle:
                    if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                        Playlist.ShuffleMode mode = Playlist.ShuffleMode.SHUFFLE;
                        String message = getString(R.string.audio_shuffle_is_on);
                    } else {
                        Playlist.ShuffleMode mode = Playlist.ShuffleMode.SEQUENTIAL;
                        String message = getString(R.string.audio_shuffle_is_off);
                    }
                    break;
                case R.id.indicator_repeat:
                    // Each tap moves the repeat mode OFF to ONE_TRACK to ALL_TRACKS and back to
                    // OFF, with a toast naming the new mode. A missing playlist counts as OFF, so
                    // the first tap sets ONE_TRACK, and setRepeatMode accepts a null playlist.
                    Playlist.RepeatMode repeatMode = playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
                    switch (repeatMode) {
                        case OFF:
                            setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                            break;
                        case ONE_TRACK:
                            setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                            break;
                        case ALL_TRACKS:
                            setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                            break;
                        default:
                            break;
                    }
                    break;
                default:
                    break;
            }
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem menuItem) {
        Intent intent = null;

        int trackIndex = menuItem.getItemId();
        if (trackIndex != -1) {
            int groupId = menuItem.getGroupId();
            if (groupId != 6) {
                AudioItem audioItem = null;

                switch (groupId) {
                    case 1:
                        // Groups 1 to 3 run only when their flag is on. With write-settings access
                        // (always so before Android M) the storage permission step runs next;
                        // without it the user is sent to grant it first, and onActivityResult
                        // resumes the flow.
                        if (ringtoneEnabled) {
                            if (canWriteSettings()) {
                                setRingtoneWithPermission(1, trackIndex);
                            } else {
                                requestWriteSettingsPermission(1, trackIndex);
                            }
                        }
                        break;
                    case 2:
                        if (notificationEnabled) {
                            if (canWriteSettings()) {
                                setRingtoneWithPermission(2, trackIndex);
                            } else {
                                requestWriteSettingsPermission(2, trackIndex);
                            }
                        }
                        break;
                    case 3:
                        if (alarmEnabled) {
                            if (canWriteSettings()) {
                                setRingtoneWithPermission(3, trackIndex);
                            } else {
                                requestWriteSettingsPermission(3, trackIndex);
                            }
                        }
                        break;
                    case 4:
                        if (shareEnabled) {
                            if (playlist != null) {
                                audioItem = playlist.getItem(trackIndex);

                                if (audioItem != null) {
                                    String sharedText = "";
                                    sharedText = describeTrack(audioItem);
                                    // Falls back to a listening-to line built from the app name.
                                    if (sharedText.length() == 0) {
                                        sharedText = getString(R.string.listening_to, AppInfo.getAppName(this, defaultTitleRes));
                                    }
                                    intent = new Intent(Intent.ACTION_SEND);
                                    intent.setType("text/plain");
                                    intent.putExtra(Intent.EXTRA_TEXT, sharedText);
                                } else {
                                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                                }
                            } else {
                                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                            }
                            // The intent is null when the playlist or item was missing, so no
                            // share chooser opens in those cases.
                            if (intent != null) {
                                startActivity(intent);
                            }
                        }
                        break;
                    case 11:
                        // Download-and-play skips live streams. A pending play intent with a fresh
                        // request code is handed over so playback starts when the download
                        // completes, either directly through the bound cache service or, when
                        // unbound, inside a DOWNLOAD intent sent to the service.
                        if ((playlist != null) && ((audioItem = playlist.getItem(trackIndex)) != null)) {
                            if (audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                                int nextId = IdGenerator.nextId();
                                PendingIntent autoPlayIntent = buildPendingPlayIntent(this, playlist, trackIndex, audioItem.title, nextId);
                                if (autoPlayIntent != null) {
                                    if (audioCacheService != null) {
                                        audioCacheService.queueDownload(audioItem.url, false, true, autoPlayIntent);
                                    } else {
                                        intent = new Intent("com.mivorio.dev128364.app129234.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                        intent.putExtra("com.mivorio.dev128364.app129234.extra.FROM_URI", audioItem.url);
                                        intent.putExtra("com.mivorio.dev128364.app129234.extra.AUTOPLAY", true);
                                        intent.putExtra("com.mivorio.dev128364.app129234.extra.AUTOPLAY_INTENT", autoPlayIntent);
                                        startService(intent);
                                    }
                                    eventName();
                                    getActivityTitleForAnalytics();
                                    Analytics.trackEvent("Podcast", "Play", "Podcast38824");
                                } else {
                                    Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                                }
                            }
                        }
                        break;
                    case 12:
                        // Plain download skips live streams and asks for no autoplay, using the
                        // DOWNLOAD intent when the cache service is unbound.
                        if ((playlist != null) && ((audioItem = playlist.getItem(trackIndex)) != null)) {
                            if (audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                                if (audioCacheService == null) {
                                    intent = new Intent("com.mivorio.dev128364.app129234.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                    intent.putExtra("com.mivorio.dev128364.app129234.extra.FROM_URI", audioItem.url);
                                    intent.putExtra("com.mivorio.dev128364.app129234.extra.AUTOPLAY", false);
                                    startService(intent);
                                } else {
                                    audioCacheService.startDownload(audioItem.url, false);
                                }
                            }
                        }
                        break;
                    case 13:
                        // Cancelling needs a bound cache service; otherwise the selection is
                        // ignored.
                        if ((playlist != null) && (audioCacheService != null)) {
                            if ((audioItem = playlist.getItem(trackIndex)) != null) {
                                audioCacheService.cancelDownload(audioItem.url);
                            }
                        }
                        break;
                    // Stream and Play both start the track through playTrack.
                    case 14:
                    case 15:
                        playTrack(trackIndex);
                        eventName();
                        getActivityTitleForAnalytics();
                        Analytics.trackEvent("Podcast", "Play", "Podcast38824");
                        break;
                    case 16:
                        // Pause is sent only when the service holds our list and this is its
                        // current track; autoplay is turned back on before the action goes out.
                        if ((audioService != null) && (playlist != null)) {
                            boolean isCurrent = playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(trackIndex);
                            if (isCurrent) {
                                audioService.playerType = 2;
                                audioService.setAutoPlay(true);
                                intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                                startService(intent);
                            }
                        }
                        break;
                    case 17:
                        // Stop follows the same current-track rule as pause.
                        if ((audioService != null) && (playlist != null)) {
                            boolean isCurrent = playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(trackIndex);
                            if (isCurrent) {
                                audioService.playerType = 2;
                                audioService.setAutoPlay(true);
                                intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                                startService(intent);
                            }
                        }
                        break;
                    case 18:
                        // Rewind on the current track seeks the player to 0 and resets the cache
                        // progress; on any other track only the stored cache progress is reset,
                        // which is the index playTrack later sends as SEEK_TO. Rows are redrawn
                        // only when something changed, and the service must be connected even for
                        // the cache-only case.
                        if ((audioService != null) && (playlist != null)) {
                            boolean isCurrent = playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(trackIndex);
                            boolean update = false;
                            if (isCurrent) {
                                audioService.playerType = 2;
                                audioService.setAutoPlay(true);
                                audioService.seekTo(0);
                                if (audioCacheService != null) {
                                    audioCacheService.setProgress(playlist.getUrl(trackIndex), 0);
                                }
                                update = true;
                            } else if (audioCacheService != null) {
                                audioCacheService.setProgress(playlist.getUrl(trackIndex), 0);
                                update = true;
                            }
                            if (update) {
                                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                                if (adapter != null) {
                                    adapter.notifyDataSetChanged();
                                }
                            }
                        }
                        break;
                    case 19:
                        // Delete goes straight to the bound cache service or, when unbound, is
                        // sent as a DELETE intent carrying the URL.
                        if ((playlist != null) && ((audioItem = playlist.getItem(trackIndex)) != null)) {
                            if (audioCacheService == null) {
                                intent = new Intent("com.mivorio.dev128364.app129234.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.mivorio.dev128364.app129234.extra.FROM_URI", audioItem.url);
                                startService(intent);
                            } else {
                                audioCacheService.deleteCachedFile(audioItem.url);
                            }
                        }
                        break;
                    default:
                        return super.onContextItemSelected(menuItem);

                }
            } else {
                // Group 6 stores the item and opens the progress dialog; onPrepareDialog then
                // starts the info fetch for pendingTrackItem.
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(trackIndex);
                    if (audioItem != null) {
                        pendingTrackItem = audioItem;
                        showDialog(3);
                    }
                }
            }
            return true;
        }
        return super.onContextItemSelected(menuItem);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        boolean gettingTrackInfo;

        localBroadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Podcast38824_activity_title);

        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // The default title key is looked up only when still unset.
        if (defaultTitleRes == -1) {
            defaultTitleRes = AppInfo.getKey(this);
        }

        // Restores dialog, status and refresh state. A saved pendingTrackItem means an info fetch
        // was under way, so gettingTrackInfo becomes true and the playlist is reloaded with no age
        // allowance below.
        if (savedInstanceState != null) {
            gettingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            showingTrackInfo = gettingTrackInfo;
            // The key must match the one written in onSaveInstanceState.
            lastBadHtml = savedInstanceState.getString("LastBad7Html");

            pendingTrackItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingTrackItem != null) {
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
            if (statusText != null) {
                setStatusText(statusText);
            }
            refreshActionReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        } else {
            gettingTrackInfo = false;
        }

        Intent intent = getIntent();
        // The autoplay extra is read only on first creation, so a rotation does not start the
        // track again.
        if (intent != null && savedInstanceState == null) {
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }
        autoPlayPending = false;
        // If the manager is not already loading or expanding: a generated list is loaded from its
        // JSON file, and the result arrives as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast;
        // a plain list is built straight from the resource arrays and shown at once.
        if (!Podcast38824_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Podcast38824_track_types, R.array.Podcast38824_track_files);
            if (playlistExpandable) {
                needRefreshAction = true;
                long maxAgeMilliesecs;
                // A maximum age of 0 is passed while track info is shown or being fetched,
                // otherwise 86400000 ms, which is 24 hours.
                if (showingTrackInfo || gettingTrackInfo) {
                    maxAgeMilliesecs = 0L;
                } else {
                    maxAgeMilliesecs = 86400000L;
                }
                loadPlaylist(maxAgeMilliesecs);
            } else {
                Playlist.Expander expander = new Playlist.Expander(this);
                expander.path = "Podcast38824/podcast_playlist_23";
                Playlist.Expander trackExpander = expander.fromResources(this, R.array.Podcast38824_track_files, R.array.Podcast38824_track_titles, R.array.Podcast38824_track_descriptions, R.array.Podcast38824_track_types);
                trackExpander.expandMode = Playlist.ExpandMode.MANUAL;
                trackExpander.shuffleMode = getShuffleMode();
                trackExpander.repeatMode = Playlist.RepeatMode.OFF;
                trackExpander.ownerClassName = "com.mivorio.dev128364.app129234.Podcast38824_Episode";
                playlist = trackExpander.build();
                refreshAdapter();
            }
        } else {
            // While the manager is busy, the expandable and refresh flags are recomputed only on
            // first creation, since after recreation the restored values stand; during an
            // expansion the spinner is started or marked to start once the menu exists.
            if (savedInstanceState == null) {
                needRefreshAction = playlistExpandable = Playlist.isExpandable(this, R.array.Podcast38824_track_types, R.array.Podcast38824_track_files);
            }
            if (Podcast38824_PlaylistManager.isExpanding(this)) {
                updateRefreshVisibility();
            }
        }

        // Hardware volume keys then adjust the music stream while this screen is shown.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        LinearLayout adLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdLoader.loadAd(this, adLayout, ViewUtils.ScrollDirection.NONE, false);

        // Save orientation
        WindowManager wm = (WindowManager) getSystemService(WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();
        if (display != null) {
            displayRotation = display.getRotation();
        }
    }

    @Override
    protected Dialog onCreateDialog(int dialogId) {
        Dialog dialog = null;

        switch (dialogId) {
            case 2:
                LayoutInflater inflater = LayoutInflater.from(this);
                trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
                android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(this).setTitle(R.string.audio_context_menu_track_info);
                builder.setView(trackInfoView);
                builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Clearing the flag stops onSaveInstanceState from recording the dialog as
                        // open, so it is not reshown after recreation.
                        showingTrackInfo = false;
                    }
                });
                builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        showingTrackInfo = false;
                    }
                });
                dialog = builder.create();
                break;
            case 3:
                ProgressDialog progressDialog = new ProgressDialog(this);
                dialog = progressDialog;
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        // Cancelling stops the fetch and removes the dialog so the next
                        // showDialog(3) builds and prepares a fresh one; this happens only when a
                        // task exists.
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            pendingTrackItem = null;
                            removeDialog(3);
                        }
                    }
                });
                break;
            default:
                dialog = super.onCreateDialog(dialogId);
                break;
        }
        return dialog;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater menuInflater = getMenuInflater();
        menuInflater.inflate(R.menu.podcast_list_options_menu, menu);

        // Show actions
        if (shareMenuVisible) {
            // The share entry is pinned to the toolbar with its icon.
            MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null) {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (shareItem != null) {
                    shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }

        // Playlist generation
        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (refreshActionReady) {
                updateRefreshVisibility();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(menuInflater, menu, true);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        LinearLayout adLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdLoader.loadAd(this, adLayout, ViewUtils.ScrollDirection.NONE, false);
    }

    @Override
    public void onDestroy() {
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        pendingTrackItem = null;
        audioService = null;
        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem menuItem) {
        boolean handled = false;
        Intent intent;

        switch (menuItem.getItemId()) {
            case R.id.preferences:
                intent = new Intent(this, PodcastPreferences.class);
                startActivity(intent);
                handled = true;
                break;
            case R.id.repeat_mode_off:
                // Repeat mode chosen from the menu needs a playlist and shows no toast, since the
                // message passed is null.
                if (playlist != null) {
                    Playlist.RepeatMode mode = Playlist.RepeatMode.OFF;
                    setRepeatMode(mode, null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    Playlist.RepeatMode mode = Playlist.RepeatMode.ONE_TRACK;
                    setRepeatMode(mode, null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    Playlist.RepeatMode mode = Playlist.RepeatMode.ALL_TRACKS;
                    setRepeatMode(mode, null);
                    handled = true;
                }
                break;
            case R.id.shuffle_mode_off:
                Playlist.ShuffleMode mode = Playlist.ShuffleMode.SEQUENTIAL;
                break;
            case R.id.shuffle_mode_on:
                mode = Playlist.ShuffleMode.SHUFFLE;
                break;
            case R.id.goto_current_track:
            {
                int currentTrack = -1;
                boolean canControl = false;
                if ((playlist != null) && (audioService != null)) {
                    canControl = playlist.isSameAs(audioService.getPlaylist());
                    currentTrack = playlist.getCurrentIndex();
                    if (!canControl || (currentTrack == -1)) {
                        currentTrack = -1;
                    }
                }
                if (currentTrack != -1) {
                    Intent gotoIntent;
                    gotoIntent = new Intent(this, Podcast38824_Episode.class);
                    gotoIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    gotoIntent.putExtra("TRACK_INDEX", currentTrack);
                    Podcast38824_PlaylistManager.setCurrentPlaylist(playlist);
                    startActivity(gotoIntent);
                } else {
                    Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                }
                handled = true;
            }
            break;
            case R.id.stop:
                if (audioService != null) {
                    intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                handled = true;
                break;
            case R.id.share:
                // While the service is active, the text is its now-playing text (unless it equals
                // the no_track string) followed by a space and the current item's URL; otherwise
                // the local current track is described. If nothing was found, the app name is used
                // instead.
                String sharedText = "";

                // Get current playing track
                if ((audioService != null) && audioService.isActive()) {
                    String trackName = audioService.getNowPlayingText();
                    if (trackName != null && trackName.length() > 0 && !trackName.equals(getString(R.string.no_track))) {
                        sharedText = getString(R.string.listening_to, trackName);
                    }
                    AudioItem audioItem = audioService.getCurrentItem();
                    if (audioItem != null) {
                        if (sharedText.length() > 0) {
                            sharedText += " ";
                        }
                        sharedText += audioItem.url;
                    }
                } else {
                    if ((playlist != null) && (playlist.getCurrentIndex() != -1)) {
                        AudioItem audioItem = playlist.getCurrentItem();
                        sharedText = describeTrack(audioItem);
                    }
                }
                if (sharedText.length() == 0) {
                    sharedText = getString(R.string.listening_to, AppInfo.getAppName(this, defaultTitleRes));
                }

                intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, sharedText);
                startActivity(intent);
                handled = true;
                break;
            case R.id.refresh:
                // Scroll position and player state are saved before asking the manager to expand;
                // the spinner starts inside expandPlaylist and the result arrives as
                // PLAYLIST_EXPANDED.
                savePlaybackState();
                expandPlaylist();
                eventName();
                getActivityTitleForAnalytics();
                Analytics.trackEvent("Podcast", "Refresh", "Podcast38824");
                Analytics.trackEvent("Podcast", "Refresh", null);
                handled = true;
                break;
            default:
                break;
        }
        return handled || super.onOptionsItemSelected(menuItem);
    }

    @Override
    public void onPause() {
        super.onPause();

        savePlaybackState();
        retainedInstance = false;
    }

    @Override
    protected void onPrepareDialog(int dialogId, Dialog dialog) {
        super.onPrepareDialog(dialogId, dialog);

        switch (dialogId) {
            case 2:
                if (showingTrackInfo && (trackInfoView != null)) {
                    TextView textView;
                    textView = (TextView) trackInfoView.findViewById(R.id.title_text);
                    if (textView != null) {
                        CharSequence text = getString(R.string.track_has_no_title);
                        if (trackInfoTitle != null) {
                            if (trackInfoTitle.length() > 0) {
                                text = trackInfoTitle;
                            }
                        }
                        textView.setText(text);
                    }
                    View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                    View artistSeparator = trackInfoView.findViewById(R.id.artist_line);
                    textView = (TextView) trackInfoView.findViewById(R.id.artist_text);
                    if ((trackInfoArtist != null) && (trackInfoArtist.length() > 0)) {
                        if (artistHeading != null) {
                            artistHeading.setVisibility(View.VISIBLE);
                        }
                        if (artistSeparator != null) {
                            artistSeparator.setVisibility(View.VISIBLE);
                        }
                        if (textView != null) {
                            textView.setText(trackInfoArtist);
                            textView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (artistHeading != null) {
                            artistHeading.setVisibility(View.GONE);
                        }
                        if (artistSeparator != null) {
                            artistSeparator.setVisibility(View.GONE);
                        }
                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }
                    View albumHeading = trackInfoView.findViewById(R.id.album_heading);
                    View albumSeparator = trackInfoView.findViewById(R.id.album_line);
                    textView = (TextView) trackInfoView.findViewById(R.id.album_text);
                    if ((trackInfoAlbum != null) && (trackInfoAlbum.length() > 0)) {
                        if (albumHeading != null) {
                            albumHeading.setVisibility(View.VISIBLE);
                        }
                        if (albumSeparator != null) {
                            albumSeparator.setVisibility(View.VISIBLE);
                        }
                        if (textView != null) {
                            textView.setText(trackInfoAlbum);
                            textView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (albumHeading != null) {
                            albumHeading.setVisibility(View.GONE);
                        }
                        if (albumSeparator != null) {
                            albumSeparator.setVisibility(View.GONE);
                        }
                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }
                    View yearHeading = trackInfoView.findViewById(R.id.year_heading);
                    View yearSeparator = trackInfoView.findViewById(R.id.year_line);
                    textView = (TextView) trackInfoView.findViewById(R.id.year_text);
                    if ((trackInfoYear != null) && (trackInfoYear.length() > 0)) {
                        if (yearHeading != null) {
                            yearHeading.setVisibility(View.VISIBLE);
                        }
                        if (yearSeparator != null) {
                            yearSeparator.setVisibility(View.VISIBLE);
                        }
                        if (textView != null) {
                            textView.setText(trackInfoYear);
                            textView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (yearHeading != null) {
                            yearHeading.setVisibility(View.GONE);
                        }
                        if (yearSeparator != null) {
                            yearSeparator.setVisibility(View.GONE);
                        }
                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }
                    View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                    View shoutcastSeparator = trackInfoView.findViewById(R.id.shoutcast_line);
                    textView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                    if ((trackInfoShoutcast != null) && (trackInfoShoutcast.length() > 0)) {
                        if (shoutcastHeading != null) {
                            shoutcastHeading.setVisibility(View.VISIBLE);
                        }
                        if (shoutcastSeparator != null) {
                            shoutcastSeparator.setVisibility(View.VISIBLE);
                        }
                        if (textView != null) {
                            textView.setText(trackInfoShoutcast);
                            textView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (shoutcastHeading != null) {
                            shoutcastHeading.setVisibility(View.GONE);
                        }
                        if (shoutcastSeparator != null) {
                            shoutcastSeparator.setVisibility(View.GONE);
                        }
                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }
                    View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
                    View descriptionSeparator = trackInfoView.findViewById(R.id.description_line);
                    textView = (TextView) trackInfoView.findViewById(R.id.description_text);
                    if ((trackInfoDescription != null) && (trackInfoDescription.length() > 0)) {
                        if (descriptionHeading != null) {
                            descriptionHeading.setVisibility(View.VISIBLE);
                        }
                        if (descriptionSeparator != null) {
                            descriptionSeparator.setVisibility(View.VISIBLE);
                        }
                        if (textView != null) {
                            textView.setText(trackInfoDescription);
                            textView.setVisibility(View.VISIBLE);
                            // Restore the saved scroll position
                            final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                            if (scrollView != null) {
                                scrollView.post(new Runnable() {
                                    @Override
                                    public final void run() {
                                        scrollView.scrollTo(0, trackInfoScrollY);
                                    }
                                });
                            }
                        }
                    } else {
                        if (descriptionHeading != null) {
                            descriptionHeading.setVisibility(View.GONE);
                        }
                        if (descriptionSeparator != null) {
                            descriptionSeparator.setVisibility(View.GONE);
                        }
                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }
                }
                break;
            // For dialog 3 a fetch starts each time the dialog is prepared, including after
            // recreation, using pendingTrackItem.
            case 3: {
                final AudioItem audioItem = pendingTrackItem;
                if (audioItem != null) {
                    // For live streams, metadata is fetched only when the URL differs from
                    // lastBadHtml; otherwise the dialog opens at once with empty listener stats.
                    if (audioItem.type.isLiveStream()) {
                        boolean needToGet = isNewBadHtml(audioItem.url);
                        if (needToGet) {
                            pendingTrackItem = audioItem;
                            StreamMetadataTask.Receiver callback;
                            callback = new Podcast38824_TrackInfoStreamCallback(this, audioItem);
                            StreamMetadataTask task = new StreamMetadataTask(callback);
                            trackInfoTask = task;
                            task.execute(audioItem.url);
                        } else {
                            showTrackInfo(audioItem, ListenerStats.empty());
                        }
                    } else {
                        // Items packaged as assets are opened as file descriptors and read by
                        // AssetTrackInfoTask; all other items are fetched by URL with
                        // RemoteTrackInfoTask.
                        pendingTrackItem = audioItem;
                        TrackInfoTask.OnCompleteListener callback;
                        callback = new Podcast38824_MetadataResultCallback(this, audioItem);
                        RemoteTrackInfoTask task;
                        if (audioItem.isAsset()) {
                            AssetTrackInfoTask assetTask = new AssetTrackInfoTask(callback);
                            trackInfoTask = assetTask;
                            try {
                                String assetName = audioItem.url;
                                String assetFolder = playlist != null ? playlist.folder : null;
                                // The playlist folder prefixes the asset name; for example folder
                                // "audio" and URL "ep1.mp3" open "audio/ep1.mp3".
                                if ((assetFolder != null) && !"".equals(assetFolder)) {
                                    assetName = assetFolder + '/' + assetName;
                                }
                                AssetFileDescriptor descriptor = getAssets().openFd(assetName);
                                assetTask.execute(descriptor);
                            } catch (IOException e) {
                                e.printStackTrace();
                                trackInfoTask = null;
                                pendingTrackItem = null;
                                if (uiHandler != null) {
                                    uiHandler.post(new Podcast38824_TrackInfoFallbackRunnable(this, audioItem));
                                }
                            }
                        } else {
                            task = new RemoteTrackInfoTask(callback);
                            trackInfoTask = task;
                            task.execute(audioItem.url);
                        }
                    }
                } else {
                    // With no pending item, as after recreation without one, the dialog is removed
                    // (with a toast) on the next loop pass, since removing it during prepare is not
                    // done here.
                    if (uiHandler != null) {
                        uiHandler.post(new Podcast38824_UnableToGetTrackInfoRunnable(this));
                    }
                    Analytics.trackEvent("Podcast", "Show Track Info", "Error (AudioItem null)");
                }
                break;
            }
            default:
                break;
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem menuItem = menu.findItem(R.id.goto_current_track);
        if (menuItem != null) {
            boolean enable = false;
            if ((playlist != null) && (audioService != null)) {
                if (playlist.isSameAs(audioService.getPlaylist())) {
                    int currentTrack = playlist.getCurrentIndex();
                    if (currentTrack != -1) {
                        enable = true;
                    }
                }
            }
            menuItem.setVisible(enable);
        }
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case 1:
                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    setAsRingtone(pendingPermissionSource, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case 2:
                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    setAsRingtone(pendingPermissionSource, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case 3:
                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    setAsRingtone(pendingPermissionSource, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        pendingPermissionRequest = -1;
        pendingPermissionSource = -1;
    }

    @Override
    protected void onRestart() {
        super.onRestart();

        // Playlist generation
        if (playlistExpandable) {
            AdLoader.resetAdTimer();
            PlaylistStatus playlistStatus = Podcast38824_PlaylistManager.readStatus(this);
            if (playlistStatus == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (playlistStatus == PlaylistStatus.SAVED) {
                loadPlaylist(24 * 60 * 60 * 1000);
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle bundle) {
        super.onRestoreInstanceState(bundle);
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainedInstance = true;

        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // Dialog parameters
        if (pendingTrackItem != null) {
            outState.putParcelable("GettingTrackInfo", pendingTrackItem);
        }
        outState.putString("LastBad7Html", lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if (showingTrackInfo && (trackInfoView != null)) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                outState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        outState.putString("TrackInfoTitle", trackInfoTitle);
        outState.putString("TrackInfoAlbum", trackInfoAlbum);
        outState.putString("TrackInfoArtist", trackInfoArtist);
        outState.putString("TrackInfoYear", trackInfoYear);
        outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outState.putString("TrackInfoDescription", trackInfoDescription);

        // Generation
        outState.putBoolean("StartProgressWhenActionReady", refreshActionReady);
        outState.putBoolean("NeedRefreshAction", needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);

        // Status
        outState.putString("StatusText", statusText);
    }

    @Override
    public void onStart() {
        super.onStart();

        Intent intent;

        // Bind to service
        streamMode = PodcastPreferences.getDefaultPlayMode(this);

        if ((!serviceBound && !serviceStarting)) {
            serviceStarting = true;
            intent = new Intent("com.mivorio.dev128364.app129234.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.mivorio.dev128364.app129234.extra.PLAYER_TYPE", 2);
            bindService(intent, audioServiceConnection, BIND_AUTO_CREATE);
        }

        if (cacheBound || cacheStarted) {
            if (cacheBound && (audioCacheService != null)) {
                audioCacheService.switchFile("audio_cache.dat");
                audioCacheService.preloadFile("Podcast38824_cache.dat");
            }
        } else {
            cacheStarted = true;
            intent = new Intent("com.mivorio.dev128364.app129234.AudioCache.action.START", null, getApplicationContext(), AudioCacheService.class);
            startService(intent);
            bindService(intent, cacheServiceConnection, Context.BIND_AUTO_CREATE | Context.BIND_IMPORTANT);
        }

        // Audio cache service receiver
        if (audioCacheReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev128364.app129234.AudioCache.broadcast.DOWNLOADED");
            filter.addAction("com.mivorio.dev128364.app129234.AudioCache.broadcast.STATUS_CHANGE");
            filter.addAction("com.mivorio.dev128364.app129234.AudioCache.broadcast.ALREADY_IN_CACHE");
            filter.addAction("com.mivorio.dev128364.app129234.AudioCache.broadcast.DELETED");
            filter.addAction("com.mivorio.dev128364.app129234.AudioCache.broadcast.LOADED");
            filter.addAction("com.mivorio.dev128364.app129234.AudioCache.broadcast.CANCELLED");
            filter.addAction("com.mivorio.dev128364.app129234.AudioCache.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioCacheReceiver = new AudioCacheServiceReceiver();
            if (audioCacheReceiver != null) {
                localBroadcastManager.registerReceiver(audioCacheReceiver, filter);
            }
        }

        // Audio service receiver
        if (audioServiceReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev128364.app129234.broadcast.STATE_CHANGED");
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

        // SetRingtoneService messages
        if (ringtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev128364.app129234.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.mivorio.dev128364.app129234.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                localBroadcastManager.registerReceiver(ringtoneReceiver, filter);
            }
        }

        // PlaylistManager messages
        if (playlistReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev128364.app129234.Podcast38824.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.mivorio.dev128364.app129234.Podcast38824.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.mivorio.dev128364.app129234.Podcast38824.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.mivorio.dev128364.app129234.Podcast38824.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.mivorio.dev128364.app129234.Podcast38824.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                localBroadcastManager.registerReceiver(playlistReceiver, filter);
            }
        }
    }

    @Override
    public void onStop() {
        super.onStop();

        // Save the playlist unless it is already being saved or expanded
        if (playlistExpandable && !Podcast38824_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }

        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        // Unbind service
        if (serviceBound) {
            unbindService(audioServiceConnection);
            serviceBound = false;
            serviceStarting = false;
        }

        PodcastListAdapter adapter = (PodcastListAdapter) recyclerView.getAdapter();
        if (adapter != null) {
            adapter.setCacheManager((CacheManager) null);
        }

        // Runs before audioCacheService is nulled below, so the save request still receives the
        // live reference when one exists.
        AudioCacheService.requestSave(this, audioCacheService);
        if (cacheBound) {
            unbindService(cacheServiceConnection);
            cacheBound = false;
            cacheStarted = false;
            audioCacheService = null;
        }

        // Unregister broadcast receiver
        if (audioCacheReceiver != null) {
            localBroadcastManager.unregisterReceiver(audioCacheReceiver);
            audioCacheReceiver = null;
        }

        if (audioServiceReceiver != null) {
            localBroadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }

        if (ringtoneReceiver != null) {
            localBroadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }

        if (playlistReceiver != null) {
            localBroadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }

        // Clearing these views makes the next setStatusText or update look them up again.
        titleView = null;
        seekBar = null;

        hideRefreshAction();
    }

    @Override
    protected void onToolbarSwatchReady(int backgroundColor, int textColor) {
        if (backgroundColor != -1) {
            toolbarSwatch = backgroundColor;
        }
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    /**
     * Clears the fetch state at once, then posts the rest to the UI thread so it can be called
     * from a task callback and does not show a dialog while dialog 3 is being prepared. The posted
     * code removes the progress dialog, fills the info fields and shows dialog 2.
     */
    void showTrackInfo(final AudioItem audioItem, final ListenerStats stats) {
        trackInfoTask = null;
        pendingTrackItem = null;
        if (uiHandler != null) {
            uiHandler.post(new Runnable() {
                @Override
                public final void run() {
                    removeDialog(3);
                    String shoutcast = "";
                    // Real stream stats append the current song after two line breaks and build a
                    // status block of online state, listeners, peak, maximum and bitrate; the
                    // shared empty stats object skips all of that.
                    if ((stats != null) && (stats != ListenerStats.empty())) {
                        String newLine = System.getProperty("line.separator");
                        trackInfoTitle = audioItem.title;
                        if (stats.getSongTitle().length() > 0) {
                            trackInfoTitle += newLine + newLine + stats.getSongTitle();
                        }
                        shoutcast = getString(stats.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline);
                        shoutcast += newLine;
                        shoutcast += getString(R.string.metadata_current_listeners, stats.currentListeners, stats.uniqueListeners);
                        shoutcast += newLine;
                        shoutcast += getString(R.string.metadata_peak_listeners, stats.peakListeners);
                        shoutcast += newLine;
                        shoutcast += getString(R.string.metadata_max_listeners, stats.maxListeners);
                        shoutcast += newLine;
                        shoutcast += getString(R.string.metadata_bitrate, stats.bitrate);
                    } else {
                        trackInfoTitle = audioItem.title;
                    }
                    trackInfoShoutcast = shoutcast;
                    // Artist, album and year are cleared because this path only knows the title,
                    // the description and the stream stats.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = audioItem.description;
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(2);
                    // The analytics label depends on whether the URL differs from lastBadHtml at
                    // the time the dialog opens.
                    Analytics.trackEvent("Podcast", "Show Track Info", isNewBadHtml(audioItem.url) ? "Valid 7.html" : "Invalid 7.html");
                }
            });
        }
    }

    /**
     * Applies the mode to the service and the playlist, then stores the enum name under
     * "REPEAT_MODE" with a synchronous commit. One toast is reused, so quick repeated taps replace
     * its text instead of queueing new toasts.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String message) {
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }
        SharedPreferences prefs = getSharedPreferences("com.mivorio.dev128364.app129234.SoundBoardActivity", MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }
        if (message != null && message.length() > 0 && message != null && message.length() > 0) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(message);
                toast.show();
            }
        }
    }

    /**
     * OK and Cancel share one click listener, which tells them apart by the button argument.
     */
    private void showChoiceDialog(String message, DialogInterface.OnClickListener clickListener, DialogInterface.OnCancelListener cancelListener) {
        new android.support.v7.app.AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, clickListener).setNegativeButton(android.R.string.cancel, clickListener).setOnCancelListener(cancelListener).create().show();
    }

    /**
     * Resolves a cache file name to a path through the cache service and checks that the file
     * exists; a null or empty name, or no service, gives false. It reads the field once, which
     * matters because CacheSyncTask calls it off the UI thread.
     */
    private boolean cachedFileExists(String path) {
        AudioCacheService service = audioCacheService;
        return service != null && path != null && path.length() > 0 && new File(service.getFilePath(path)).exists();
    }

    /**
     * True for any non-null URL that differs from lastBadHtml, so while lastBadHtml is null every
     * non-null URL counts as new.
     */
    private boolean isNewBadHtml(String url) {
        return url != null && !url.equals(lastBadHtml);
    }

    /**
     * Keeps the text for instance state and shows it in the track_title view, looking the view up
     * on first use.
     */
    private void setStatusText(String statusText) {
        this.statusText = statusText;
        if (titleView == null) {
            titleView = (TextView) findViewById(R.id.track_title);
        }
        if (titleView != null) {
            titleView.setText(statusText);
        }
    }

    /**
     * Stores the pending request, explains why, and on OK opens the system write-settings screen
     * for this package with request code 50, which onActivityResult handles; any other answer or a
     * cancel drops the request.
     */
    private void requestWriteSettingsPermission(int requestCode, int trackIndex) {
        pendingPermissionRequest = requestCode;
        pendingPermissionSource = trackIndex;
        // Request write to settings permission
        showChoiceDialog(getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener() {
            @Override
            public final void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE:
                        Intent intent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
                        intent.setData(Uri.parse("package:com.mivorio.dev128364.app129234"));
                        startActivityForResult(intent, 50);
                        break;
                    default:
                    case DialogInterface.BUTTON_NEGATIVE:
                        pendingPermissionRequest = -1;
                        pendingPermissionSource = -1;
                        break;
                }
            }
        }, new DialogInterface.OnCancelListener() {
            @Override
            public final void onCancel(DialogInterface dialogInterface) {
                pendingPermissionRequest = -1;
                pendingPermissionSource = -1;
            }
        });
    }

    /**
     * Before a newly loaded or expanded list is handed to the service, it takes over the service's
     * current track and player state. If the service holds a list that matches neither our old
     * list nor the new one, the method returns without touching the service, so a different
     * podcast keeps playing.
     */
    private void syncWithServicePlaylist(Playlist newPlaylist) {
        if (audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.checkConsistency();
                if (!servicePlaylist.matches((Object) playlist)) {
                    if (!servicePlaylist.isSameAs(newPlaylist)) {
                        return;
                    }
                    int index = servicePlaylist.getCurrentIndex();
                    // The service's own index is kept unless it is -1 or points at a different
                    // item than the one actually playing; then the playing item is searched in the
                    // new list, first as an item and then by URL. For example, if the playing
                    // episode moved to position 2 in the new list, index becomes 2.
                    if (index == -1 || !AudioItem.areSame(servicePlaylist.getItem(index), audioService.getCurrentItem())) {
                        AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null) {
                            index = newPlaylist.indexOf(currentItem);
                            if (index == -1) {
                                index = newPlaylist.indexOfUrl(currentItem.url);
                            }
                        } else {
                            index = -1;
                        }
                    }
                    // An index that is not valid for the new list leaves its current index
                    // unchanged.
                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }
                newPlaylist.playerState = audioService.getPlayerState();
            }
            // The service gets the new list in every case that reaches here, including when it had
            // no list before.
            audioService.setPlaylist(newPlaylist);
            audioService.playerType = 2;
        }
    }

    /**
     * Needs mounted external storage, a valid non-live item and, for ringtones only, phone
     * hardware; notification and alarm sounds work without it. The item, folder and sound type are
     * handed to SetRingtoneService, which reports back through the RINGTONE_SET or ERROR
     * broadcast; each failed check shows a toast instead.
     */
    private void setAsRingtone(int trackIndex, int ringtoneType) {
        Intent intent;

        if (isExternalStorageMounted()) {
            if (playlist != null) {
                AudioItem audioItem = null;

                if (playlist.isValidIndex(trackIndex)) {
                    audioItem = playlist.getItem(trackIndex);
                }
                if (audioItem != null) {
                    if (audioItem.type.isLiveStream()) {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, ringtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
                    } else {
                        if (hasPhoneHardware() || (ringtoneType != RingtoneManager.TYPE_RINGTONE)) {
                            intent = new Intent(this, SetRingtoneService.class);
                            intent.putExtra("com.mivorio.dev128364.app129234.SetRingtoneService.AUDIO_ITEM", audioItem);
                            intent.putExtra("com.mivorio.dev128364.app129234.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                            intent.putExtra("com.mivorio.dev128364.app129234.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                            startService(intent);
                        } else {
                            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        }
                    }
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, ringtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Moves the playlist cursor, takes the item from the adapter, hands the list to the service
     * and sends PLAY for that index, adding SEEK_TO when the cache has stored a non-negative
     * resume index. Without an adapter item or a connected service nothing plays, though the
     * cursor has already moved.
     */
    private void playTrack(int position) {
        if (playlist != null) {
            playlist.setCurrentIndex(position);
        }
        PodcastListAdapter adapter = (PodcastListAdapter) recyclerView.getAdapter();
        AudioItem audioItem = (adapter != null) ? (AudioItem) adapter.getItem(position) : null;

        if ((audioItem != null) && (audioService != null)) {
            audioService.setPlaylist(playlist);
            audioService.playerType = 2;
            audioService.setAutoPlay(true);
            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("com.mivorio.dev128364.app129234.extra.TRACK_INDEX", position);
            int cacheIndex = -1;
            if (audioCacheService != null) {
                cacheIndex = audioCacheService.getCacheIndex(audioItem.url);
                if (cacheIndex >= 0) {
                    intent.putExtra("com.mivorio.dev128364.app129234.extra.SEEK_TO", cacheIndex);
                }
            }
            startService(intent);
            // Dropping the title view makes the next status update look it up again.
            titleView = null;
            if (!serviceBound) {
                serviceStarting = true;
                // Flag 1 is Context.BIND_AUTO_CREATE; it binds with the same play intent when no
                // binding exists yet.
                bindService(intent, audioServiceConnection, 1);
            }
        }
    }

    /**
     * Throws IllegalArgumentException for any type other than ringtone, notification or alarm, the
     * three setAsRingtone's callers pass in.
     */
    private String ringtoneTypeName(int ringtoneType) {
        String typeName = "";
        switch (ringtoneType) {
            default:
                throw new IllegalArgumentException("Invalid type: " + String.valueOf(ringtoneType));
            case RingtoneManager.TYPE_RINGTONE:
                typeName = getString(R.string.ringtone);
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                typeName = getString(R.string.notification_sound);
                break;
            case RingtoneManager.TYPE_ALARM:
                typeName = getString(R.string.alarm_sound);
                break;
        }
        return typeName;
    }

    /**
     * Returns "podcast_event".
     */
    private static String eventName() {
        String name = "Podcast";
        name = name.toLowerCase();
        return name + "_event";
    }

    /**
     * List management, generation, expansion, save, load
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.mivorio.dev128364.app129234.Podcast38824.PlaylistManager.action.EXPAND", null,
                getApplicationContext(), Podcast38824_PlaylistManager.class);

        Playlist.Expander expander = new Playlist.Expander(this);
        expander.path = "Podcast38824/podcast_playlist_23";
        expander.expandMode = Playlist.ExpandMode.MANUAL;
        expander.shuffleMode = getShuffleMode();
        expander.repeatMode = Playlist.RepeatMode.OFF;
        expander.ownerClassName = "com.mivorio.dev128364.app129234.Podcast38824_Episode";
        Podcast38824_PlaylistManager.setCurrentPlaylist(expander.build());

        intent.putExtra("com.mivorio.dev128364.app129234.PlaylistManager.extra.FILES_RES_ID", R.array.Podcast38824_track_files);
        intent.putExtra("com.mivorio.dev128364.app129234.PlaylistManager.extra.TITLES_RES_ID", R.array.Podcast38824_track_titles);
        intent.putExtra("com.mivorio.dev128364.app129234.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Podcast38824_track_descriptions);
        intent.putExtra("com.mivorio.dev128364.app129234.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Podcast38824_track_types);

        intent.putExtra("com.mivorio.dev128364.app129234.PlaylistManager.extra.FILENAME", "Podcast38824_playlist.json");
        intent.putExtra("com.mivorio.dev128364.app129234.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

        startService(intent);

        updateRefreshVisibility();
    }

    /**
     * Yields SEQUENTIAL for every caller; that is the shuffle mode given to built, loaded and
     * expanded playlists.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode mode = Playlist.ShuffleMode.SEQUENTIAL;
        if (mode == null) {
            if (playlist != null) {
                mode = playlist.shuffleMode;
            } else if (audioService != null) {
                mode = audioService.getShuffleMode();
            } else {
                mode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return mode;
    }

    /**
     * True only when the external storage state is exactly MEDIA_MOUNTED.
     */
    private static boolean isExternalStorageMounted() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    /**
     * Removes the spinner from the refresh item and clears any deferred start, so a later menu
     * build shows the plain refresh icon.
     */
    private void hideRefreshAction() {
        if (refreshMenuItem != null) {
            MenuItemCompat.setActionView(refreshMenuItem, (View) null);
        }
        refreshActionReady = false;
    }

    /**
     * The runtime write-settings check exists only from Android M on; earlier versions report
     * access as granted.
     */
    private boolean canWriteSettings() {
        boolean canWrite;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            canWrite = Settings.System.canWrite(this);
        } else {
            canWrite = true;
        }
        return canWrite;
    }

    /**
     * Treats a missing telephony service as having a phone; otherwise any phone type other than
     * PHONE_TYPE_NONE counts.
     */
    private boolean hasPhoneHardware() {
        TelephonyManager telephonyManager = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
        return (telephonyManager == null) || (telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
    }

    /**
     * Start the refresh action's progress on its menu item, or remember to do so once the item exists
     */
    private void updateRefreshVisibility() {
        // When called before the menu exists, as from onCreate during an expansion, the flag stays
        // true and onCreateOptionsMenu starts the spinner once the item is inflated.
        boolean canRefresh = true;
        if (refreshMenuItem != null) {
            MenuItemCompat.setActionView(refreshMenuItem, R.layout.refresh_progress);
            canRefresh = false;
        }
        refreshActionReady = canRefresh;
    }

    /**
     * Publishes the current playlist through the manager's static slot and then starts SAVE to the
     * shared JSON file.
     */
    private void savePlaylist() {
        Intent intent = new Intent("com.mivorio.dev128364.app129234.Podcast38824.PlaylistManager.action.SAVE", null, this, Podcast38824_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev128364.app129234.PlaylistManager.extra.FILENAME", "Podcast38824_playlist.json");
        Podcast38824_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    /**
     * Reacts only while the service holds our playlist, so broadcasts about another list are
     * ignored. A state change redraws the rows, a position change moves the seek bar and time
     * label, and an error message becomes the status text.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if (!isPlaybackActive()) {
                return;
            }

            if ("com.mivorio.dev128364.app129234.broadcast.STATE_CHANGED".equals(action)) {
                intent.getStringExtra("com.mivorio.dev128364.app129234.extra.STATE");
                intent.getIntExtra("com.mivorio.dev128364.app129234.extra.PLAYER_TYPE", 0);
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.mivorio.dev128364.app129234.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    int position = intent.getIntExtra("com.mivorio.dev128364.app129234.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    if (timeView == null) {
                        timeView = (TextView) findViewById(R.id.time_current);
                    }
                    if (timeView != null) {
                        timeView.setText(TimeFormatter.formatTime(position));
                    }
                }
            } else if ("com.mivorio.dev128364.app129234.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
            } else if ("com.mivorio.dev128364.app129234.broadcast.TRACK_CHANGED".equals(action)) {
            } else if ("com.mivorio.dev128364.app129234.broadcast.ERROR".equals(action)) {
                String strError = intent.getStringExtra("com.mivorio.dev128364.app129234.extra.ERROR_MESSAGE");
                if (strError != null) {
                    setStatusText(strError);
                }
            }
        }

    }

    /**
     * A status change redraws the rows, a deletion of one of our URLs shows a toast, a LOADED
     * broadcast for either cache file restarts the sync and redraws, and an error with text is
     * shown as a toast.
     */
    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev128364.app129234.AudioCache.broadcast.STATUS_CHANGE".equals(action)) {
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.mivorio.dev128364.app129234.AudioCache.broadcast.DOWNLOADED".equals(action)) {
                String fromUrl = intent.getStringExtra("com.mivorio.dev128364.app129234.extra.FROM_URI");
                if (fromUrl != null && fromUrl.length() > 0 && playlist != null) {
                    playlist.indexOfUrl(fromUrl);
                }
            } else if ("com.mivorio.dev128364.app129234.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action)) {
                String fromUrl = intent.getStringExtra("com.mivorio.dev128364.app129234.extra.FROM_URI");
                if (fromUrl != null && fromUrl.length() > 0 && playlist != null) {
                    playlist.indexOfUrl(fromUrl);
                }
            } else if ("com.mivorio.dev128364.app129234.AudioCache.broadcast.DELETED".equals(action)) {
                String fromUrl = intent.getStringExtra("com.mivorio.dev128364.app129234.extra.FROM_URI");
                if (fromUrl != null && fromUrl.length() > 0) {
                    if (playlist != null && playlist.indexOfUrl(fromUrl) != -1) {
                        Toast.makeText(Podcast38824.this, R.string.downloaded_file_deleted, Toast.LENGTH_LONG).show();
                    }
                }
            } else if ("com.mivorio.dev128364.app129234.AudioCache.broadcast.LOADED".equals(action)) {
                String filename = intent.getStringExtra("com.mivorio.dev128364.app129234.extra.FILENAME");
                if (filename != null) {
                    // These are the two file names selected by switchFile and preloadFile, so
                    // loads of other cache files are ignored.
                    if (filename.equals("audio_cache.dat") || filename.equals("Podcast38824_cache.dat")) {
                        // Files are loaded
                        if (cacheSyncTask != null) {
                            cacheSyncTask.cancel(true);
                        }
                        cacheSyncTask = new CacheSyncTask();
                        if (cacheSyncTask != null) {
                            cacheSyncTask.execute();
                        }
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
            } else if ("com.mivorio.dev128364.app129234.AudioCache.broadcast.CANCELLED".equals(action)) {
            } else if ("com.mivorio.dev128364.app129234.AudioCache.broadcast.ERROR".equals(action)) {
                String error = intent.getStringExtra("com.mivorio.dev128364.app129234.extra.ERROR_MESSAGE");
                if (error != null && error.length() > 0) {
                    Toast.makeText(Podcast38824.this, error, Toast.LENGTH_LONG).show();
                }
            }
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.mivorio.dev128364.app129234.SetRingtoneService.RINGTONE_SET".equals(action)) {
            } else if ("com.mivorio.dev128364.app129234.SetRingtoneService.ERROR".equals(action)) {
            }
        }
    }

    /**
     * Playlist manager messages
     *
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev128364.app129234.Podcast38824.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                Playlist playlist;
                Playlist.RepeatMode repeatMode;
                Playlist.ShuffleMode shuffleMode;
                boolean autoplay;
                // Autoplay is decided before our list is replaced: the service must be connected
                // and hold either no list or the same list we had.
                autoplay = (audioService != null) && ((audioService.getPlaylist() == null) || audioService.getPlaylist().isSameAs(Podcast38824.this.playlist));

                repeatMode = Playlist.RepeatMode.OFF;
                shuffleMode = getShuffleMode();

                // The result is read from the manager's static slot; a null there leaves the
                // screen unchanged.
                playlist = Podcast38824_PlaylistManager.getCurrentPlaylist();
                if (playlist != null) {
                    Podcast38824.this.playlist = playlist;
                    // Repeat is reset to OFF and shuffle taken from getShuffleMode whatever the
                    // loaded file held.
                    Podcast38824.this.playlist.repeatMode = repeatMode;
                    Podcast38824.this.playlist.shuffleMode = shuffleMode;
                    // The list is synced with the service, shown, then saved again so the file
                    // reflects any current index taken over from the service.
                    syncWithServicePlaylist(Podcast38824.this.playlist);
                    refreshAdapter();
                    savePlaylist();
                    if (autoplay) {
                        audioService.setPlaylist(Podcast38824.this.playlist);
                        audioService.playerType = 2;
                    }
                    supportInvalidateOptionsMenu();
                }
            } else if ("com.mivorio.dev128364.app129234.Podcast38824.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // When the manager reports that no list was loaded, a new one is generated by
                // expanding.
                expandPlaylist();
            } else if ("com.mivorio.dev128364.app129234.Podcast38824.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                Playlist playlist;
                Playlist.RepeatMode repeatMode;
                Playlist.ShuffleMode shuffleMode;
                boolean autoplay;
                // Handled like a load, except that no save is started here, since the expand
                // request already asked for one, and the spinner is hidden even when no list came
                // back.
                autoplay = (audioService != null) && ((audioService.getPlaylist() == null) || audioService.getPlaylist().isSameAs(Podcast38824.this.playlist));

                repeatMode = Playlist.RepeatMode.OFF;
                shuffleMode = getShuffleMode();

                playlist = Podcast38824_PlaylistManager.getCurrentPlaylist();
                if (playlist != null) {
                    Podcast38824.this.playlist = playlist;
                    Podcast38824.this.playlist.repeatMode = repeatMode;
                    Podcast38824.this.playlist.shuffleMode = shuffleMode;
                    syncWithServicePlaylist(Podcast38824.this.playlist);
                    refreshAdapter();
                    if (autoplay) {
                        audioService.setPlaylist(Podcast38824.this.playlist);
                        audioService.playerType = 2;
                    }
                    supportInvalidateOptionsMenu();
                }
                hideRefreshAction();
            } else if ("com.mivorio.dev128364.app129234.Podcast38824.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            } else if ("com.mivorio.dev128364.app129234.Podcast38824.PlaylistManager.broadcast.ERROR".equals(action)) {
                // The status extra is a PlaylistStatus name; Enum.valueOf throws
                // IllegalArgumentException for a name outside the enum. Only ERROR_EXPANDING
                // changes anything, by stopping the spinner.
                String strStatus = intent.getStringExtra("com.mivorio.dev128364.app129234.PlaylistManager.extra.STATUS");
                if (strStatus != null) {
                    PlaylistStatus playlistStatus = null;
                    playlistStatus = PlaylistStatus.valueOf(strStatus);

                    switch (playlistStatus) {
                        case ERROR_EXPANDING:
                            hideRefreshAction();
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }

    /**
     * Creates the adapter on first use, otherwise swaps in the current list and cache manager,
     * then restores the scroll position. It also consumes any pending autoplay, playing only when
     * the service is stopped, or paused on a different list; for example, a service paused on this
     * same list does not restart, yet both flags are still cleared.
     */
    private void refreshAdapter() {
        if (recyclerView == null) {
            return;
        }
        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new PodcastListAdapter(this, this, this, playlist, audioCacheService, R.layout.podcast_list_row_podcast38824));
        } else {
            PodcastListAdapter adapter = (PodcastListAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
                if (audioCacheService != null) {
                    adapter.setCacheManager(audioCacheService);
                }
            }
        }
        restoreListPosition();
        if ((playlist != null) && (audioService != null)) {
            boolean autoplay = false;
            if (autoPlayTrack >= 0) {
                boolean sameList = playlist.isSameAs(audioService.getPlaylist());
                autoplay = audioService.isStopped();
                if (!autoplay) {
                    autoplay = audioService.isPaused() && !sameList;
                }
                if (autoplay) {
                    playTrack(autoPlayTrack);
                }
                autoPlayTrack = -1;
                autoPlayPending = false;
            } else if (autoPlayPending) {
                boolean sameList = playlist.isSameAs(audioService.getPlaylist());
                autoplay = audioService.isStopped();
                if (!autoplay) {
                    autoplay = audioService.isPaused() && !sameList;
                }
                if (autoplay) {
                    playTrack(0);
                }
                autoPlayPending = false;
            }
        }
    }

    /**
     * Reads "listIndex" from this activity's own preferences, defaulting to the top row.
     */
    private void restoreListPosition() {
        SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
        if (prefs != null) {
            int listIndex = prefs.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(listIndex);
            }
        }
    }

    /**
     * Stores the first fully visible row (-1, when no row is fully visible, becomes 0) plus the
     * playlist's player state name and current index, committing synchronously. Nothing is written
     * while the layout manager is missing.
     */
    private void savePlaybackState() {
        if (layoutManager != null) {
            int newListIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (newListIndex == -1) {
                newListIndex = 0;
            }
            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", newListIndex);
                    if (playlist != null) {
                        editor.putString("playerState", playlist.playerState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    /**
     * True only while the service is connected and holds the same list as this screen.
     */
    private boolean isPlaybackActive() {
        return (audioService != null) && (playlist != null) && playlist.isSameAs(audioService.getPlaylist());
    }

    /**
     * The maximum age tells the manager how old the saved JSON may be; the outcome arrives as
     * PLAYLIST_LOADED or PLAYLIST_NOT_LOADED.
     */
    private void loadPlaylist(long maxAgeMillisecs) {
        Intent intent = new Intent("com.mivorio.dev128364.app129234.Podcast38824.PlaylistManager.action.LOAD", null, this, Podcast38824_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev128364.app129234.PlaylistManager.extra.FILENAME", "Podcast38824_playlist.json");
        intent.putExtra("com.mivorio.dev128364.app129234.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillisecs);
        startService(intent);
    }

    /**
     * Reconciles the cache records with the playlist and the player on a background thread and
     * returns whether anything changed; onPostExecute then redraws the rows only for an
     * uncancelled run that reported a change.
     */
    final class CacheSyncTask extends AsyncTask {
        public CacheSyncTask() {
        }

        @Override
        protected final Object doInBackground(Object[] params) {
            // Local copies, since the UI thread may clear the fields while this runs.
            final AudioCacheService audioCacheService = Podcast38824.this.audioCacheService;
            final AudioService audioService = Podcast38824.this.audioService;

            boolean changed = false;
            // Needs both a playlist and a bound cache service; the playlist field itself is read
            // each time rather than copied.
            if ((playlist != null) && (audioCacheService != null)) {
                boolean keepDownloads = CacheSettings.isKeepDownloadsEnabled();
                boolean autoDownload = CacheSettings.isAutoDownloadEnabled();
                if (audioService != null) {
                    boolean controlsPlaylist = playlist.isSameAs(audioService.getPlaylist());
                    // When the service plays another list, the empty item is used so no track
                    // counts as current.
                    AudioItem currentItem = controlsPlaylist ? audioService.getCurrentItem() : AudioItem.empty();
                    int n = playlist.size();
                    int i = 0;
                    while (true) {
                        // Cancellation is checked once per item, so cancel(true) from the UI
                        // thread ends the loop before the next track.
                        if ((i >= n) || isCancelled()) {
                            break;
                        }
                        AudioItem audioItem = playlist.getItem(i);
                        if (audioItem != null) {
                            String streamUrl = audioItem.url;
                            boolean isCurrentItem = audioItem.isSameAs(currentItem);
                            if (audioCacheService.isInCache(streamUrl)) {
                                CacheItem cacheItem = audioCacheService.getItem(streamUrl);
                                CacheItem.CacheState cacheState;
                                // A kept entry loses its keep flag unless keeping downloads is
                                // enabled and the file still exists. An unkept DOWNLOADED entry
                                // becomes kept when those conditions hold, otherwise it is reset
                                // to NONE; for example, with keep-downloads off a downloaded
                                // episode goes back to NONE.
                                if (cacheItem.keep) {
                                    boolean fileCached = keepDownloads && cachedFileExists(cacheItem.fileName);
                                    if (!fileCached) {
                                        // Disable keep flag
                                        audioCacheService.setKeepFlag(streamUrl, false);
                                        changed = true;
                                    }
                                } else {
                                    cacheState = cacheItem.state;
                                    if (cacheState == CacheItem.CacheState.DOWNLOADED) {
                                        boolean fileCached = keepDownloads && cachedFileExists(cacheItem.fileName);
                                        if (fileCached) {
                                            audioCacheService.setKeepFlag(streamUrl, true);
                                        } else {
                                            audioCacheService.setStatus(streamUrl, CacheItem.CacheState.NONE);
                                        }
                                        changed = true;
                                    }
                                }
                                cacheState = cacheItem.state;
                                // With auto-download enabled, a queued downloadable, non-live
                                // entry starts downloading; a PLAYING or STREAMING entry that is
                                // not the service's current track becomes STOPPED.
                                if (autoDownload && cacheState == CacheItem.CacheState.QUEUED) {
                                    if (audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                                        audioCacheService.startDownload(audioItem.url, false);
                                    }
                                } else if ((cacheState == CacheItem.CacheState.PLAYING) || (cacheState == CacheItem.CacheState.STREAMING)) {
                                    if (!controlsPlaylist || !isCurrentItem) {
                                        audioCacheService.setStatus(streamUrl, CacheItem.CacheState.STOPPED);
                                        changed = true;
                                    }
                                }
                            }
                            // The current track's status follows the service: STREAMING or PLAYING
                            // while playing, PAUSED while paused; a stopped player leaves it as it
                            // is.
                            if (controlsPlaylist && isCurrentItem) {
                                if (audioService.isPlaying()) {
                                    if (audioService.isStreaming()) {
                                        audioCacheService.setStatus(streamUrl, CacheItem.CacheState.STREAMING);
                                    } else {
                                        audioCacheService.setStatus(streamUrl, CacheItem.CacheState.PLAYING);
                                    }
                                    changed = true;
                                } else if (audioService.isPaused()) {
                                    audioCacheService.setStatus(streamUrl, CacheItem.CacheState.PAUSED);
                                    changed = true;
                                }
                            }
                        }

                        i++;
                    }
                } else {
                    // Without a connected service only the keep and downloaded reconciliation
                    // runs, and no play states are touched.
                    int n = playlist.size();
                    int i = 0;
                    while (true) {
                        if ((i >= n) || isCancelled()) {
                            break;
                        }
                        AudioItem audioItem = playlist.getItem(i);
                        if (audioItem != null) {
                            String streamUrl = audioItem.url;
                            if (audioCacheService.isInCache(streamUrl)) {
                                CacheItem cacheItem = audioCacheService.getItem(streamUrl);
                                CacheItem.CacheState cacheState;
                                if (cacheItem.keep) {
                                    boolean fileCached = keepDownloads && cachedFileExists(cacheItem.fileName);
                                    if (!fileCached) {
                                        // Disable keep flag
                                        audioCacheService.setKeepFlag(streamUrl, false);
                                        changed = true;
                                    }
                                } else {
                                    cacheState = cacheItem.state;
                                    if (cacheState == CacheItem.CacheState.DOWNLOADED) {
                                        boolean fileCached = keepDownloads && cachedFileExists(cacheItem.fileName);
                                        if (fileCached) {
                                            audioCacheService.setKeepFlag(streamUrl, true);
                                        } else {
                                            audioCacheService.setStatus(streamUrl, CacheItem.CacheState.NONE);
                                        }
                                        changed = true;
                                    }
                                }
                            }
                        }
                        i++;
                    }
                }
            } else if (playlist != null) {
                AudioCacheService service = audioCacheService;
            }
            return Boolean.valueOf(changed);
        }

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final void onPostExecute(Object result) {
            // doInBackground always returns a non-null Boolean, so unboxing here never meets null.
            Boolean changed = (Boolean) result;
            if (!isCancelled() && (changed == true) && (recyclerView != null)) {
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }
}
