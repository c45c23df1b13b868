/*
 * Runs a podcast episode list screen: it builds or loads a Playlist, shows it in a RecyclerView
 * through PodcastListAdapter, and turns taps, menu picks and context-menu picks into Intents for
 * AudioService, AudioCacheService, SetRingtoneService and Podcast14956_PlaylistManager. onStart
 * binds the audio and cache services and registers four local broadcast receivers, and onStop
 * unbinds and unregisters them, so between those calls each service or receiver field can be null
 * and most handlers test for that first. Loading and expansion of the playlist run in the manager
 * service, and their results come back as broadcasts that PlaylistManagerReceiver turns into a new
 * playlist, an adapter update and a hand-over to the audio service. CacheSyncTask reconciles cache
 * entries with the playlist whenever either service connects or a cache file finishes loading.
 * Track-info dialogs and permission prompts keep their progress in fields that onSaveInstanceState
 * and onCreate carry across recreation.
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
import android.content.res.Resources;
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
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.MenuItemCompat;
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
 * The adapter reports row taps and context-menu creation back through the listener interfaces,
 * because updateAdapter passes this activity to the PodcastListAdapter constructor for three
 * listener roles.
 */
public class Podcast14956 extends MivorioActivity implements View.OnClickListener,
        PlaylistAdapter.TrackClickListener, PlaylistAdapter.TrackContextMenuListener,
        PodcastListAdapter.OnPlaylistChangeListener, PodcastListAdapter.OnCacheChangeListener {
    /**
     * Shared by every instance; when true, onCreateTrackContextMenu may offer the download entries
     * for remote items whose cache state allows it.
     */
    private static boolean downloadEnabled = true;
    /**
     * One reachability helper for all instances, queried by isParentReachable with the "material"
     * key.
     */
    private static MivorioActivity.ParentReachability parentReachability = new MivorioActivity.ParentReachability();

    /**
     * Set from the LocalBinder in onServiceConnected and cleared in onDestroy; null while the
     * service is not connected, so every use checks it first.
     */
    private AudioService audioService;
    /**
     * Set in onCacheServiceConnected and cleared in onStop after unbinding; when it is null,
     * download and delete actions fall back to sending Intents to AudioCacheService.
     */
    private AudioCacheService audioCacheService;
    /**
     * Each receiver field is non-null only between onStart and onStop, which lets onStart register
     * each one exactly once per start.
     */
    private AudioServiceReceiver audioServiceReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    private AudioCacheServiceReceiver cacheReceiver;
    private SetRingtoneReceiver ringtoneReceiver;

    /**
     * Obtained in onCreate; all four receivers use this local broadcast manager for both
     * registration and unregistration.
     */
    private LocalBroadcastManager localBroadcastManager;

    /**
     * serviceBound becomes true when the connection reports in, while serviceBinding is set as
     * soon as bindService is called, so onStart does not issue a second bind while the first is
     * pending.
     */
    private boolean serviceBound = false;
    /**
     * Same pair of flags for the cache service; onStop clears both after it unbinds.
     */
    private boolean cacheBound = false;
    private boolean serviceBinding = false;
    private boolean cacheBinding = false;

    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;

    /**
     * At most one reconcile task is kept; each restart cancels the previous one before creating a
     * new one.
     */
    private CacheSyncTask cacheSyncTask;

    /**
     * Stays -1 until onCreate looks up AppInfo.getKey; the share actions use it to fall back to
     * the app name.
     */
    int appInfoIndex = -1;
    /**
     * Auto-play requests are consumed by whichever of onServiceConnected or updateAdapter first
     * sees both the playlist and the service, and are then reset so they fire only once.
     */
    private boolean autoPlayFirst;
    /**
     * Track index taken from the "AutoPlayTrack" extra on a fresh start; -1 means no auto-play
     * request.
     */
    private int autoPlayTrack = -1;
    /**
     * Ringtone request waiting for a permission: type 1 is ringtone, 2 notification and 3 alarm,
     * and index is the playlist position; -1 in either field means nothing is pending.
     */
    private int pendingType = -1;
    private int pendingIndex = -1;

    /**
     * True when the playlist comes from the manager service and is saved to file; false when
     * onCreate builds it directly from resource arrays.
     */
    private boolean playlistExpandable;
    private Playlist playlist;

    /**
     * Refresh menu item, kept only when needRefresh left it in the menu; null otherwise, which
     * makes showRefreshProgress defer the spinner.
     */
    private MenuItem refreshItem;
    /**
     * Records that the spinner was asked for before the refresh item existed, so
     * onCreateOptionsMenu can show it once the menu is built.
     */
    private boolean startProgress;
    /**
     * Decides whether the refresh item stays in the options menu; saved and restored with instance
     * state.
     */
    private boolean needRefresh;
    /**
     * Last text shown in the track title label, kept so it can be saved and restored with instance
     * state.
     */
    private String statusText;

    /**
     * Inflated body of the track-info dialog (id 2), reused by onPrepareDialog and read by
     * onSaveInstanceState for its scroll offset.
     */
    private View trackInfoView;
    /**
     * Scroll offset of the track-info dialog, saved with instance state and applied again in
     * onPrepareDialog; showTrackInfo resets it to 0 for each new item.
     */
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Item whose info is being fetched; non-null while the progress dialog (id 3) is up, which
     * onCreate uses to tell that a fetch was interrupted by recreation.
     */
    AudioItem gettingTrackInfo;
    TrackInfoTask trackInfoTask;
    /**
     * URL whose stream metadata last came back empty; isValidTrack compares against it to skip
     * another metadata fetch for the same stream.
     */
    volatile String lastBad7Html;
    /**
     * True while the track-info dialog is meant to be visible; the dialog's OK and cancel handlers
     * set it back to false.
     */
    boolean showingTrackInfo;
    private boolean retainingInstance;
    private PlayMode playMode = PlayMode.STREAM;

    private TextView trackTitleView;

    private CacheManager cacheHandle;

    private TextView timeView;
    /**
     * A single Toast is reused by setRepeatMode, so quick repeated taps replace its text instead
     * of queuing more toasts.
     */
    private Toast toast = null;
    private int pendingSeek = -536870913;
    private int lastSeek = -536870913;
    private int toolbarColor;
    private boolean ringtonePending = false;
    private boolean notificationPending = false;
    private boolean alarmPending = false;

    private boolean blinkOn = false;

    private SeekBar seekBar;
    /**
     * Created with the activity on the main thread; task callbacks post dialog changes through it
     * so they run there after the current callback returns.
     */
    private final Handler handler = new Handler();
    /**
     * Refreshes the seek bar and elapsed-time label from the service position, then reschedules
     * itself one second later only while the service is playing; it stops when the service or seek
     * bar is missing or playback stops.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            if (audioService == null)
                return;

            if (seekBar != null) {
                int location = audioService.getPosition();
                // A position of -1 means the service has none; the bar still receives -1 and the
                // label shows "0:00".
                if (location != -1) {
                    seekBar.setProgress(location);
                    // The time label is looked up lazily and cached; onStop does not clear it.
                    if (timeView == null)
                        timeView = (TextView) findViewById(R.id.time_current);
                    if (timeView != null)
                        timeView.setText(TimeFormatter.formatTime(location));
                } else {
                    seekBar.setProgress(location);
                    if (timeView == null)
                        timeView = (TextView) findViewById(R.id.time_current);
                    if (timeView != null)
                        timeView.setText("0:00");
                }
                if (audioService.isPlaying())
                    seekBar.postDelayed(progressUpdater, 1000);
            }
        }
    };

    private boolean contextShareEnabled = true;
    private boolean shareOptionEnabled = true;
    private int displayRotation = -1;

    private static final String PLAYER_STATE = "playerState";
    /**
     * 1000 * 60 * 60 * 24 = 86,400,000 ms, one day, passed as the maximum age when loading the
     * saved playlist file.
     */
    private static final int DEFAULT_AUTO_REFRESH_PERIOD = 1000 * 60 * 60 * 24;

    /**
     * Each run flips the time label between visible and invisible, alternating through blinkOn.
     */
    private BlinkRunnable blinker = new BlinkRunnable(new Runnable() {
        public void run() {
            if (timeView != null) {
                timeView.setVisibility(blinkOn ? View.VISIBLE : View.INVISIBLE);
                blinkOn = !blinkOn;
            }
        }
    });

    /**
     * Wraps a play request for one track in a service PendingIntent; case 11 hands it to the cache
     * service as the action to run once a download completes. With flags 0, PendingIntent returns
     * an existing matching PendingIntent for the same request code rather than creating a new one.
     */
    static PendingIntent createPlayPendingIntent(Context context,
                                                 Playlist playlist, int index, String trackTitle, int requestCode) {
        Intent intent = createPlayIntent(context, playlist, index, trackTitle);
        return PendingIntent.getService(context, requestCode, intent, 0);
    }

    /**
     * Builds the PLAY Intent for AudioService with the track index, player type 2, playlist id,
     * manager action prefix and optional title, plus a nested PendingIntent that asks
     * Podcast14956_PlaylistManager to load "Podcast14956_playlist.json".
     */
    private static Intent createPlayIntent(Context context, Playlist playlist, int index, String trackTitle) {
        Intent intent = new Intent("com.mivorio.dev128364.app129234.audio.action.PLAY", null, context,
                AudioService.class);
        intent.putExtra("com.mivorio.dev128364.app129234.extra.TRACK_INDEX", index);
        // Player type 2 is the value this screen sets on every request to AudioService and on
        // audioService.playerType.
        intent.putExtra("com.mivorio.dev128364.app129234.extra.PLAYER_TYPE", 2);
        if (playlist != null)
            intent.putExtra("com.mivorio.dev128364.app129234.extra.PLAYLIST_ID", playlist.id);
        String actionPrefix = Podcast14956_PlaylistManager.getActionPrefix();
        intent.putExtra("com.mivorio.dev128364.app129234.extra.PLAYLIST_MANAGER_PREFIX", actionPrefix);
        // The title extra is added only when non-empty, so a null or empty title leaves it out of
        // the Intent.
        if (trackTitle != null && !trackTitle.isEmpty()) {
            intent.putExtra("com.mivorio.dev128364.app129234.extra.TITLE", trackTitle);
        }

        String filename = "Podcast14956_playlist.json";
        Intent getIntent = Podcast14956_PlaylistManager.createLoadIntent(context, filename);
        int requestCode = IdGenerator.nextId();
        PendingIntent pending = PendingIntent.getService(context, requestCode, getIntent, 0);
        intent.putExtra("com.mivorio.dev128364.app129234.extra.PLAYLIST_LOAD_INTENT", pending);
        return intent;
    }

    /**
     * Builds the "listening to" sentence used for sharing: the title, then any of artist, album
     * and formatted year in parentheses, then the URL. For example title "T", artist "A", album
     * "B", no year and url "u" give "T (A, B) u" inside R.string.listening_to. With no title it
     * uses the URL alone, and with neither it formats an empty string.
     */
    private String trackDescription(AudioItem audioItem) {
        String description = "";
        if (audioItem != null && audioItem.title != null && audioItem.title.length() > 0) {
            String title = audioItem.title;
            String artist = audioItem.artist;
            String album = audioItem.album;
            String year = audioItem.year;
            boolean hasArtist = artist != null && artist.length() > 0;
            boolean hasAlbum = album != null && album.length() > 0;
            boolean hasYear = year != null && year.length() > 0;
            if (hasArtist || hasAlbum || hasYear) {
                title += " (";
                if (hasArtist)
                    title += artist;
                if (hasAlbum)
                    title += (hasArtist ? ", " : "") + album;
                if (hasYear) {
                    // The year string is parsed into a Date and printed as an abbreviated date in
                    // the device's locale.
                    Date date = DateParser.parse(year);
                    title += (hasArtist || hasAlbum ? ", " : "") + DateUtils.formatDateTime(this,
                            date.getTime(),
                            DateUtils.FORMAT_ABBREV_ALL | DateUtils.FORMAT_SHOW_DATE);
                }
                title += ")";
            }
            if (title.length() > 0)
                description = title + " " + audioItem.url;
            else
                description = title + audioItem.url;
        } else if (audioItem != null && audioItem.url != null && audioItem.url.length() > 0) {
            description = audioItem.url;
        }
        return getString(R.string.listening_to, description);
    }

    /**
     * Stores the request, then checks WRITE_EXTERNAL_STORAGE. If it is missing, it either shows a
     * rationale dialog or asks directly, using the ringtone type as the request code so
     * onRequestPermissionsResult can finish the job; if it is granted, setRingtone runs now and
     * the pending request is cleared.
     */
    private void setRingtoneWithPermission(int type, int index) {
        pendingType = type;
        pendingIndex = index;
        int result = PackageManager.PERMISSION_GRANTED;

        if (android.support.v4.content.ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != result) {
            // The rationale dialog appears only when the platform says an explanation is due, for
            // example after the user denied once; otherwise the system prompt is requested
            // straight away.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                DialogInterface.OnClickListener onClickListener = new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        String permission = Manifest.permission.WRITE_EXTERNAL_STORAGE;
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                // The request code is the pending type (1, 2 or 3), which
                                // onRequestPermissionsResult maps back to a RingtoneManager type.
                                ActivityCompat.requestPermissions(Podcast14956.this, new String[]{permission}, pendingType);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                                // Declining or dismissing the rationale drops the pending request,
                                // so a later permission result cannot apply a stale index.
                                pendingType = -1;
                                pendingIndex = -1;
                                break;
                            default:
                                pendingType = -1;
                                pendingIndex = -1;
                                break;
                        }
                    }
                };

                DialogInterface.OnCancelListener onCancelListener = new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingType = -1;
                        pendingIndex = -1;
                    }
                };

                String permissionRequest = getString(R.string.file_save_permission_request);
                showPermissionDialog(permissionRequest, onClickListener, onCancelListener);
            } else {
                ActivityCompat.requestPermissions(this, new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE}, type);
            }
        } else {
            // Maps type 1, 2 and 3 to the ringtone, notification and alarm types; any other value
            // does nothing, but the pending fields are still cleared below.
            switch (type) {
                case 1:
                    setRingtone(index, RingtoneManager.TYPE_RINGTONE);
                    break;
                case 2:
                    setRingtone(index, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case 3:
                    setRingtone(index, RingtoneManager.TYPE_ALARM);
                    break;
            }
            pendingType = -1;
            pendingIndex = -1;
        }
    }

    @Override
    protected boolean isParentReachable() {
        return parentReachability.isReachable(this, "material");
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * The menu item id carries the track index and the group id chooses the action, matching the
     * groups added in onCreateTrackContextMenu: 4 share, 6 track info, 11 download and play, 12
     * download, 13 cancel download, 14 and 15 play, 16 pause, 17 stop, 18 rewind and 19 delete.
     * Handled groups return true; unknown groups and an id of -1 go to the superclass.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        int index = item.getItemId();
        if (index != -1) {
            int group = item.getGroupId();
            switch (group) {
                case 1:
                    // Ringtone-type groups first need WRITE_SETTINGS; when it is missing,
                    // requestWriteSettings stores the request and continues through
                    // onActivityResult.
                    if (ringtonePending) {
                        if (canWriteSettings()) {
                            setRingtoneWithPermission(1, index);
                        } else {
                            requestWriteSettings(1, index);
                        }
                    }
                    break;
                case 2:
                    if (notificationPending) {
                        if (canWriteSettings()) {
                            setRingtoneWithPermission(2, index);
                        } else {
                            requestWriteSettings(2, index);
                        }
                    }
                    break;
                case 3:
                    if (alarmPending) {
                        if (canWriteSettings()) {
                            setRingtoneWithPermission(3, index);
                        } else {
                            requestWriteSettings(3, index);
                        }
                    }
                    break;
                case 4: {    // Share
                    if (contextShareEnabled) {
                        Intent intent = null;
                        if (playlist != null) {
                            AudioItem audioItem = playlist.getItem(index);
                            if (audioItem != null) {
                                String title = trackDescription(audioItem);
                                // When no description could be built, the share text falls back to
                                // "listening to" with the app name.
                                if (title.length() == 0)
                                    title = getString(R.string.listening_to, AppInfo.getAppName(this, appInfoIndex));
                                intent = new Intent(Intent.ACTION_SEND);
                                intent.setType("text/plain");
                                intent.putExtra(Intent.EXTRA_TEXT, title);
                            } else {
                                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                            }
                        } else {
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }
                        if (intent != null)
                            startActivity(intent);
                    }
                }
                break;
                case 6: {
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(index);
                        if (audioItem != null) {
                            // The item is stored before showDialog(3) because onPrepareDialog
                            // reads gettingTrackInfo to start the matching fetch task.
                            gettingTrackInfo = audioItem;
                            showDialog(3);
                        }
                    }
                }
                break;
                case 11: {    // Download and play
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(index);
                        // Live streams and items that cannot be downloaded are ignored without any
                        // message.
                        if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                            int requestCode = IdGenerator.nextId();
                            PendingIntent pending = createPlayPendingIntent(this, playlist, index, audioItem.title, requestCode);
                            if (pending != null) {
                                // A bound cache service queues the download directly; otherwise a
                                // DOWNLOAD Intent starts the service with the URL, the autoplay
                                // flag and the play PendingIntent to run when the file is ready.
                                if (audioCacheService != null) {
                                    audioCacheService.queueDownload(audioItem.url, false, true, pending);
                                } else {
                                    Intent intent = new Intent("com.mivorio.dev128364.app129234.AudioCache.action.DOWNLOAD", null,
                                            getApplicationContext(), AudioCacheService.class);
                                    intent.putExtra("com.mivorio.dev128364.app129234.extra.FROM_URI", audioItem.url);
                                    intent.putExtra("com.mivorio.dev128364.app129234.extra.AUTOPLAY", true);
                                    intent.putExtra("com.mivorio.dev128364.app129234.extra.AUTOPLAY_INTENT", pending);
                                    startService(intent);
                                }
                                eventCategory();
                                getActivityTitleForAnalytics();
                                Analytics.trackEvent("Podcast", "Play", "Podcast14956");
                            } else {
                                Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                            }
                        }
                    }
                }
                break;
                case 12: {    // Download but do not play
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(index);
                        // The break leaves the whole switch, so this group still returns true even
                        // when nothing was started.
                        if (audioItem == null || !audioItem.isDownloadable() || audioItem.type.isLiveStream()) {
                            break;
                        } else if (audioCacheService == null) {
                            Intent intent = new Intent("com.mivorio.dev128364.app129234.AudioCache.action.DOWNLOAD", null,
                                    getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.mivorio.dev128364.app129234.extra.FROM_URI", audioItem.url);
                            intent.putExtra("com.mivorio.dev128364.app129234.extra.AUTOPLAY", false);
                            startService(intent);
                        } else {
                            audioCacheService.startDownload(audioItem.url, false);
                        }
                    }
                }
                break;
                case 13: {    // Cancel download
                    // Cancelling needs the bound cache service; there is no Intent fallback as
                    // there is for download and delete.
                    if (playlist != null && audioCacheService != null) {
                        AudioItem audioItem = playlist.getItem(index);
                        if (audioItem != null) {
                            audioCacheService.cancelDownload(audioItem.url);
                        }
                    }
                }
                break;
                case 14:    // Stream
                // Stream and play share one path; playTrack seeks to any progress the cache
                // service remembers for the URL.
                case 15: {    // Play
                    playTrack(index);
                    eventCategory();
                    getActivityTitleForAnalytics();
                    Analytics.trackEvent("Podcast", "Play", "Podcast14956");
                }
                break;
                case 16: {    // Pause
                    boolean currentTrack = false;
                    // Pause, stop and rewind act on the service only when its playlist is this one
                    // and the chosen row is the current index, so picking another row cannot pause
                    // unrelated audio.
                    if (audioService != null && playlist != null)
                        currentTrack = playlist.isSameAs(audioService.getPlaylist()) &&
                                playlist.isCurrentIndex(index);
                    if (currentTrack) {
                        audioService.playerType = 2;
                        audioService.setAutoPlay(true);
                        // The Intent is built from the service's own pause action and class, so it
                        // reaches the bound instance through startService.
                        Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                        startService(intent);
                    }
                }
                break;
                case 17: {    // Stop
                    boolean currentTrack = false;
                    if (audioService != null && playlist != null)
                        currentTrack = playlist.isSameAs(audioService.getPlaylist()) &&
                                playlist.isCurrentIndex(index);
                    if (currentTrack) {
                        audioService.playerType = 2;
                        audioService.setAutoPlay(true);
                        Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                        startService(intent);
                    }
                }
                break;
                case 18: {
                    // Rewind
                    boolean currentTrack = false;
                    // A current track is seeked to 0 and its stored progress reset; any other
                    // track only has its stored progress reset. Either way the list redraws so the
                    // rewind state shown in the row updates, and without a cache service a
                    // non-current row sends nothing.
                    boolean rewindSent = false;
                    if (audioService != null && playlist != null) {
                        currentTrack = playlist.isSameAs(audioService.getPlaylist()) &&
                                playlist.isCurrentIndex(index);
                        if (currentTrack) {
                            audioService.playerType = 2;
                            audioService.setAutoPlay(true);
                            audioService.seekTo(0);
                            if (audioCacheService != null)
                                audioCacheService.setProgress(playlist.getUrl(index), 0);
                            rewindSent = true;
                        } else if (audioCacheService != null) {
                            audioCacheService.setProgress(playlist.getUrl(index), 0);
                            rewindSent = true;
                        }
                        if (rewindSent) {
                            RecyclerView.Adapter adapter =
                                    recyclerView.getAdapter();
                            if (adapter != null)
                                adapter.notifyDataSetChanged();
                        }
                    }
                }
                break;
                case 19: {    // Delete file
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(index);
                        if (audioItem != null) {
                            if (audioCacheService != null) {
                                audioCacheService.deleteCachedFile(audioItem.url);
                            } else {
                                // Without a bound cache service, deletion is sent as a DELETE
                                // Intent carrying the URL.
                                Intent intent = new Intent("com.mivorio.dev128364.app129234.AudioCache.action.DELETE", null,
                                        getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.mivorio.dev128364.app129234.extra.FROM_URI", audioItem.url);
                                startService(intent);
                            }
                        }
                    }
                }
                break;
                default:
                    return super.onContextItemSelected(item);
            }
            return true;
        }
        return super.onContextItemSelected(item);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        localBroadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Podcast14956_activity_title);
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);
        // The app info key is looked up only once per instance.
        if (appInfoIndex == -1)
            appInfoIndex = AppInfo.getKey(this);

        boolean activating = false;
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            lastBad7Html = savedInstanceState.getString("LastBad7Html");
            gettingTrackInfo = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            // A non-null saved item means a track-info fetch was under way when the activity was
            // recreated.
            activating = gettingTrackInfo != null;
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null)
                setStatusText(statusText);

            startProgress = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefresh = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        Intent intent = getIntent();
        // Extras are read only on a fresh start, so recreation after a rotation does not repeat
        // the auto-play request.
        if (intent != null && savedInstanceState == null) {
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }
        autoPlayFirst = false;

        if (!Podcast14956_PlaylistManager.isLoadingOrExpanding(this)) {
            // Only if not already in progress
            playlistExpandable = Playlist.isExpandable(this, R.array
                    .Podcast14956_track_types, R.array.Podcast14956_track_files);
            if (playlistExpandable) {
                // Try to load playlist in case it was saved already
                needRefresh = true;
                // When a track-info fetch or dialog is being restored the maximum age passed is 0
                // instead of one day.
                loadPlaylistService(activating || showingTrackInfo ? 0 : DEFAULT_AUTO_REFRESH_PERIOD);
            } else {
                // Expand playlist synchronously if not expandable
                Playlist.Expander expander = new Playlist.Expander(this);
                // The non-expandable playlist is built in place from the track file, title,
                // description and type arrays, with repeat off and the shuffle mode from
                // currentOrder.
                expander.path = "Podcast14956/podcast_playlist_20";
                expander = expander.fromResources(this, R.array.Podcast14956_track_files, R.array
                        .Podcast14956_track_titles, R.array.Podcast14956_track_descriptions,
                        R.array.Podcast14956_track_types);
                expander.expandMode = Playlist.ExpandMode.MANUAL;
                expander.shuffleMode = currentOrder();
                expander.repeatMode = Playlist.RepeatMode.OFF;
                expander.ownerClassName = "com.mivorio.dev128364.app129234.Podcast14956_Episode";
                playlist = expander.build();
                updateAdapter();
            }
        } else {
            // Here if was loading or expanding already
            if (savedInstanceState == null) {
                // On a fresh start while the manager is busy, the flags are rebuilt from
                // resources; after recreation the restored values are kept.
                playlistExpandable = Playlist.isExpandable(this, R.array
                        .Podcast14956_track_types, R.array.Podcast14956_track_files);
                needRefresh = playlistExpandable;
            }
            if (Podcast14956_PlaylistManager.isExpanding(this))
                showRefreshProgress();
        }

        // Hardware volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdLoader.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout), ViewUtils.ScrollDirection.NONE, false);

        WindowManager wm = (WindowManager) getSystemService(WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();
        if (display != null)
            displayRotation = display.getRotation();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (gettingTrackInfo != null)
            outState.putParcelable("GettingTrackInfo", gettingTrackInfo);
        outState.putString("LastBad7Html", lastBad7Html);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if (showingTrackInfo && trackInfoView != null) {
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
        outState.putBoolean("StartProgressWhenActionReady", startProgress);
        outState.putBoolean("NeedRefreshAction", needRefresh);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onDestroy() {
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        gettingTrackInfo = null;
        audioService = null;
        super.onDestroy();
    }

    @Override
    public void onStart() {
        super.onStart();

        playMode = PodcastPreferences.getDefaultPlayMode(this);

        if (!serviceBound && !serviceBinding) {
            serviceBinding = true;
            Intent intent = new Intent("com.mivorio.dev128364.app129234.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.mivorio.dev128364.app129234.extra.PLAYER_TYPE", 2);
            bindService(intent, audioConnection, BIND_AUTO_CREATE);
        }

        if (!cacheBound && !cacheBinding) {
            cacheBinding = true;
            Intent intent = new Intent("com.mivorio.dev128364.app129234.AudioCache.action.START", null,
                    getApplicationContext(), AudioCacheService.class);
            startService(intent);
            bindService(intent, cacheConnection, BIND_AUTO_CREATE | BIND_IMPORTANT);
        } else if (cacheBound && audioCacheService != null) {
            audioCacheService.switchFile("audio_cache.dat");
            audioCacheService.preloadFile("Podcast14956_cache.dat");
        }

        if (cacheReceiver == null) {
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
                localBroadcastManager.registerReceiver(cacheReceiver, filter);
        }

        if (audioServiceReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev128364.app129234.broadcast.STATE_CHANGED");
            filter.addAction("com.mivorio.dev128364.app129234.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.mivorio.dev128364.app129234.broadcast.POSITION_CHANGED");
            filter.addAction("com.mivorio.dev128364.app129234.broadcast.TRACK_CHANGED");
            filter.addAction("com.mivorio.dev128364.app129234.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null)
                localBroadcastManager.registerReceiver(audioServiceReceiver, filter);
        }

        if (ringtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev128364.app129234.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.mivorio.dev128364.app129234.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null)
                localBroadcastManager.registerReceiver(ringtoneReceiver, filter);
        }

        if (playlistReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev128364.app129234.Podcast14956.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.mivorio.dev128364.app129234.Podcast14956.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.mivorio.dev128364.app129234.Podcast14956.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.mivorio.dev128364.app129234.Podcast14956.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.mivorio.dev128364.app129234.Podcast14956.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null)
                localBroadcastManager.registerReceiver(playlistReceiver, filter);
        }
    }

    @Override
    public void onStop() {
        super.onStop();
        if (playlistExpandable && !Podcast14956_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylistToFile();
        }

        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        if (serviceBound) {
            unbindService(audioConnection);
            serviceBound = false;
            serviceBinding = false;
        }

        PodcastListAdapter adapter = (PodcastListAdapter) recyclerView.getAdapter();
        if (adapter != null)
            adapter.setCacheManager((CacheManager) null);

        // Asks the cache service to save before unbinding; the field may already be null here and
        // is passed as is.
        AudioCacheService.requestSave(this, audioCacheService);

        if (cacheBound) {
            unbindService(cacheConnection);
            cacheBound = false;
            cacheBinding = false;
            audioCacheService = null;
        }

        if (cacheReceiver != null) {
            localBroadcastManager.unregisterReceiver(cacheReceiver);
            cacheReceiver = null;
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

        // Cached views are dropped so they are looked up again after the next start.
        trackTitleView = null;
        seekBar = null;
        hideRefreshProgress();
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected void onToolbarSwatchReady(int bgColor, int textColor) {
        if (bgColor != -1)
            toolbarColor = bgColor;
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        if (playlistExpandable) {
            AdLoader.resetAdTimer();

            PlaylistStatus status = Podcast14956_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                refreshPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                loadPlaylistService(DEFAULT_AUTO_REFRESH_PERIOD);
            }
        }
    }

    @Override
    public void onPause() {
        // Saves the list position and playlist state on every pause so restoreScroll can reuse
        // them.
        super.onPause();
        saveScroll();
        retainingInstance = false;
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == 50) {
            if (canWriteSettings()) {
                if (pendingType != -1 && pendingIndex != -1) {
                    setRingtoneWithPermission(pendingType, pendingIndex);
                }
            } else {
                pendingType = -1;
                pendingIndex = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions,
                                           int[] grantResults) {
        switch (requestCode) {
            case 1: {
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(pendingIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            }
            case 2: {
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(pendingIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            }
            case 3: {
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(pendingIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            }
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        pendingType = -1;
        pendingIndex = -1;
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Podcast";
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Podcast14956_activity_title);
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    public String[] getParentClassNamesArray() {
        Resources res = getResources();
        String[] names = res.getStringArray(R.array.activity_000_classes);
        return names;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.podcast_list_options_menu, menu);

        if (shareOptionEnabled) {
            MenuItem item = menu.findItem(R.id.share);
            if (item != null) {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (item != null) {
                    item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    item.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }

        if (needRefresh) {
            refreshItem = menu.findItem(R.id.refresh);
            if (startProgress)
                showRefreshProgress();
        } else {
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, true);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem item;

        item = menu.findItem(R.id.goto_current_track);
        if (item != null) {
            boolean gotoState = false;
            if (playlist != null && audioService != null) {
                boolean samePlaylist = playlist.isSameAs(audioService.getPlaylist());
                int current = playlist.getCurrentIndex();
                if (samePlaylist && current != -1)
                    gotoState = true;

            }
            item.setVisible(gotoState);
        }
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        Intent intent;
        boolean handled = false;
        switch (item.getItemId()) {
            case R.id.preferences:
                intent = new Intent(this, PodcastPreferences.class);
                startActivity(intent);
                handled = true;
                break;
            case R.id.repeat_mode_off:
                // The repeat choices apply only with a playlist present; without one the pick
                // falls through to the superclass.
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }
                break;
            case R.id.refresh:
                // The scroll position is saved before expanding so updateAdapter can restore it
                // when the new playlist arrives.
                saveScroll();
                refreshPlaylist();
                eventCategory();
                getActivityTitleForAnalytics();
                Analytics.trackEvent("Podcast", "Refresh", "Podcast14956");
                Analytics.trackEvent("Podcast", "Refresh", null);
                handled = true;
                break;
            case R.id.share:
                String title = "";
                // While the service is active, the share text is the "listening to" now-playing
                // text plus the playing item's URL; a text equal to R.string.no_track is treated
                // as empty.
                if (audioService != null && audioService.isActive()) {
                    title = audioService.getNowPlayingText();
                    if (title != null && title.length() > 0 &&
                            !title.equals(getString(R.string.no_track)))
                        title = getString(R.string.listening_to, title);
                    else
                        title = "";
                    AudioItem playingItem = audioService.getCurrentItem();
                    if (playingItem != null) {
                        if (title.length() > 0)
                            title += " ";
                        title += playingItem.url;
                    }
                } else {
                    // When nothing is active, the playlist's current item is described instead,
                    // using trackDescription.
                    if (playlist != null && playlist.getCurrentIndex() != -1) {
                        AudioItem audioItem = playlist.getCurrentItem();
                        title = trackDescription(audioItem);
                    }
                }

                if (title.length() == 0)
                    title = getString(R.string.listening_to, AppInfo.getAppName(this, appInfoIndex));
                Intent shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(Intent.EXTRA_TEXT, title);
                startActivity(shareIntent);
                handled = true;
                break;
            // Hands this playlist to Podcast14956_PlaylistManager.setCurrentPlaylist before
            // opening the episode screen for the current index; if there is no current track, it
            // shows a toast instead and still counts the item as handled.
            case R.id.goto_current_track:
                if (playlist != null && audioService != null) {
                    boolean samePlaylist = playlist.isSameAs(audioService.getPlaylist());
                    int current = playlist.getCurrentIndex();
                    if (samePlaylist && current != -1) {
                        intent = new Intent(this, Podcast14956_Episode.class);
                        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                        intent.putExtra("TRACK_INDEX", current);
                        Podcast14956_PlaylistManager.setCurrentPlaylist(playlist);
                        startActivity(intent);
                        handled = true;
                        break;
                    }
                }

                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
            case R.id.shuffle_mode_off:
                Playlist.ShuffleMode sequential = Playlist.ShuffleMode.SEQUENTIAL;
                break;
            case R.id.shuffle_mode_on:
                Playlist.ShuffleMode shuffle = Playlist.ShuffleMode.SHUFFLE;
                break;
            case R.id.stop:
                if (audioService != null) {
                    Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(stopIntent);
                }
                handled = true;
                break;
        }
        return handled || super.onOptionsItemSelected(item);
    }

    @Override
    public void onClick(View view) {
        Intent intent;
        if (view == null)
            return;
        switch (view.getId()) {
            case R.id.play: {
                if (audioService != null) {
                    // Play hands this playlist to the service and starts the playlist's current
                    // index, or index 0 when there is no playlist.
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 2;
                    Intent playIntent;
                    playIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    playIntent.putExtra("com.mivorio.dev128364.app129234.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
                    playIntent.putExtra("com.mivorio.dev128364.app129234.extra.PLAYER_TYPE", 2);
                    startService(playIntent);
                    eventCategory();
                    getActivityTitleForAnalytics();
                    Analytics.trackEvent("Podcast", "Play", "Podcast14956");
                }
            }
            break;
            case R.id.pause: {
                if (audioService != null) {
                    Intent pauseIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(pauseIntent);
                }
            }
            break;
            case R.id.stop: {
                if (audioService != null) {
                    Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(stopIntent);
                }
            }
            break;
            case R.id.prev: {
                // When the service is playing this playlist it moves to the previous track itself;
                // otherwise only the local cursor moves and the list redraws to show it.
                if (isPlayingPlaylist()) {
                    intent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
                    startService(intent);
                } else if (playlist != null) {
                    playlist.moveToPrevious();
                    RecyclerView.Adapter adapter =
                            recyclerView.getAdapter();
                    if (adapter != null)
                        adapter.notifyDataSetChanged();
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }
            break;
            case R.id.next: {
                if (isPlayingPlaylist()) {
                    intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                    startService(intent);
                } else if (playlist != null) {
                    playlist.moveToNext(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter =
                            recyclerView.getAdapter();
                    if (adapter != null)
                        adapter.notifyDataSetChanged();
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }
            break;
            case R.id.indicator_shuffle: {
                if (currentOrder() == Playlist.ShuffleMode.SEQUENTIAL) {
                    Playlist.ShuffleMode shuffleMode = Playlist.ShuffleMode.SHUFFLE;
                    getString(R.string.audio_shuffle_is_on);
                } else {
                    Playlist.ShuffleMode sequential = Playlist.ShuffleMode.SEQUENTIAL;
                    getString(R.string.audio_shuffle_is_off);
                }
                break;
            }
            case R.id.indicator_repeat: {
                // A missing playlist or repeat mode counts as OFF, so the cycle is OFF to
                // ONE_TRACK to ALL_TRACKS and back to OFF, with a toast for each step.
                Playlist.RepeatMode mode = playlist != null && playlist.repeatMode != null
                        ? playlist.repeatMode : Playlist.RepeatMode.OFF;
                switch (mode) {
                    case OFF:
                        mode = Playlist.RepeatMode.ONE_TRACK;
                        setRepeatMode(mode, getString(R.string.repeating_current_song));
                        break;
                    case ONE_TRACK:
                        mode = Playlist.RepeatMode.ALL_TRACKS;
                        setRepeatMode(mode, getString(R.string.repeating_all_songs));
                        break;
                    case ALL_TRACKS:
                        mode = Playlist.RepeatMode.OFF;
                        setRepeatMode(mode, getString(R.string.repeat_is_off));
                        break;
                    default:
                        break;
                }
            }
            break;
        }
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdLoader.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout), ViewUtils.ScrollDirection.NONE, false);
    }

    @Override
    public final void onTrackClick(int index) {
        if (index < 0)
            return;

        Intent intent;
        intent = new Intent(this, Podcast14956_Episode.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        intent.putExtra("TRACK_INDEX", index);
        Podcast14956_PlaylistManager.setCurrentPlaylist(playlist);
        AdLoader.showInterstitial(this, new ActivityStarter(this, intent));
    }

    @Override
    public final void onCreateTrackContextMenu(ContextMenu menu, int index) {
        int itemId = index;
        if (playlist == null || !playlist.isValidIndex(index))
            return;
        AudioItem audioItem = playlist.getItem(index);
        if (audioItem != null) {
            menu.setHeaderTitle(audioItem.title);
            menu.add(6, index, 0, R.string.audio_context_menu_track_info);
        } else
            menu.setHeaderTitle(R.string.audio_context_menu_title);

        // Without a bound cache service only track info and share are offered.
        if (audioCacheService != null) {
            // This branch covers items that are local files, already downloaded or not
            // downloadable; they get play, pause, stop, rewind and delete entries instead of
            // download entries.
            if (audioItem == null || audioItem != null && (!audioItem.isDownloadable() ||
                    audioItem.isLocalFile() || audioCacheService.isFileReady(audioItem.url))) {
                // Local, downloaded or not playable item
                boolean currentTrack;
                if (audioService != null)
                    currentTrack = playlist.isSameAs(audioService.getPlaylist()) &&
                            playlist.isCurrentIndex(index);
                else
                    currentTrack = false;
                // The playlist's recorded player state, not a live query, decides which playback
                // entries appear.
                AudioService.PlayerState playerState = playlist.playerState;
                if (!currentTrack || playerState != AudioService.PlayerState.Playing)
                    menu.add(15, itemId, 0, R.string.audio_context_menu_play);
                if (currentTrack) {
                    if (playerState == AudioService.PlayerState.Playing || playerState == AudioService.PlayerState.Preparing)
                        menu.add(16, itemId, 0, R.string.audio_context_menu_pause);
                    if (playerState != AudioService.PlayerState.Stopped)
                        menu.add(17, itemId, 0, R.string.audio_context_menu_stop);
                    // Rewind for the current track appears only once playback has moved past
                    // position 0.
                    if (audioService != null && audioService.getPosition() > 0)
                        menu.add(18, itemId, 0, R.string.audio_context_menu_rewind);
                } else {
                    // For other tracks the cache index is the saved resume position that playTrack
                    // also uses as SEEK_TO, so rewind appears only when that position is above 0.
                    int cacheIndex = audioCacheService.getCacheIndex(audioItem.url);
                    if (cacheIndex > 0)
                        menu.add(18, itemId, 0, R.string.audio_context_menu_rewind);
                }
                if (audioItem != null && audioCacheService.isFileReady(audioItem.url)) {
                    // Downloaded file
                    menu.add(19, itemId, 0, R.string.audio_context_menu_delete);
                }
            } else {    // Remote item that can be downloaded or streamed
                // Download entries are hidden once the item is queued, downloading, downloaded or
                // playing from cache; download-and-play is also hidden while it streams.
                boolean canDownload = false;
                if (downloadEnabled) {
                    canDownload = true;
                    String uri = audioItem.url;
                    if (audioCacheService != null) {
                        CacheItem.CacheState cacheStatus =
                                audioCacheService.getStatus(uri);
                        if (cacheStatus == CacheItem.CacheState.QUEUED ||
                                cacheStatus == CacheItem.CacheState.DOWNLOADING ||
                                cacheStatus == CacheItem.CacheState.DOWNLOADED ||
                                cacheStatus == CacheItem.CacheState.PLAYING)
                            canDownload = false;
                    }
                    if (canDownload) {
                        if (audioCacheService.getStatus(audioItem.url) !=
                                CacheItem.CacheState.STREAMING) {
                            menu.add(11, itemId, 0, R.string.audio_context_menu_download_and_play);
                        }
                        menu.add(12, itemId, 0, R.string.audio_context_menu_download);
                    }
                }
                String uri = audioItem.url;
                boolean showCancelDownload = audioCacheService != null &&
                        audioCacheService.getStatus(uri) == CacheItem.CacheState.DOWNLOADING;
                if (showCancelDownload) {
                    menu.add(13, itemId, 0, R.string.audio_context_menu_cancel_download);
                }
                uri = audioItem.url;
                // Streaming is offered unless the item is already streaming, downloading,
                // downloaded or playing.
                boolean canStream = true;
                if (audioCacheService != null) {
                    CacheItem.CacheState cacheStatus = audioCacheService.getStatus(uri);
                    if (cacheStatus == CacheItem.CacheState.STREAMING ||
                            cacheStatus == CacheItem.CacheState.DOWNLOADING ||
                            cacheStatus == CacheItem.CacheState.DOWNLOADED ||
                            cacheStatus == CacheItem.CacheState.PLAYING)
                        canStream = false;
                }
                if (canStream) {
                    menu.add(14, itemId, 0, R.string.audio_context_menu_stream);
                }
                boolean currentTrack;
                if (audioService != null) {
                    currentTrack = playlist.isSameAs(audioService.getPlaylist()) &&
                            playlist.isCurrentIndex(index);
                } else {
                    currentTrack = false;
                }
                // For remote items, pause, stop and rewind follow the live service state rather
                // than the playlist's stored state.
                if (currentTrack && audioService.isPlaying()) {
                    menu.add(16, itemId, 0, R.string.audio_context_menu_pause);
                }
                if (currentTrack && (audioService.isPlaying() || audioService.isPaused())) {
                    menu.add(17, itemId, 0, R.string.audio_context_menu_stop);
                    if (audioService != null && audioService.getPosition() > 0) {
                        menu.add(18, itemId, 0, R.string.audio_context_menu_rewind);
                    }
                } else {
                    int cacheIndex = audioCacheService.getCacheIndex(audioItem.url);
                    if (cacheIndex > 0)
                        menu.add(18, itemId, 0, R.string.audio_context_menu_rewind);
                }
            }

        }

        if (contextShareEnabled)
            menu.add(4, itemId, 0, R.string.audio_context_menu_share);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        switch (id) {
            case 2:
                // Each section is shown with its heading and underline only when its text is
                // non-empty, and hidden with GONE otherwise; an empty title is replaced by
                // R.string.track_has_no_title.
                if (showingTrackInfo && trackInfoView != null) {
                    TextView textView;

                    textView = (TextView) trackInfoView.findViewById(R.id.title_text);
                    if (textView != null) {
                        String title = trackInfoTitle;
                        if (title == null || title != null && title.length() == 0)
                            title = getString(R.string.track_has_no_title);
                        textView.setText(title);
                    }

                    View heading = trackInfoView.findViewById(R.id.artist_heading);
                    View underline = trackInfoView.findViewById(R.id.artist_line);
                    textView = (TextView) trackInfoView.findViewById(R.id.artist_text);
                    if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                        if (heading != null)
                            heading.setVisibility(View.VISIBLE);
                        if (underline != null)
                            underline.setVisibility(View.VISIBLE);
                        if (textView != null) {
                            textView.setText(trackInfoArtist);
                            textView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (heading != null)
                            heading.setVisibility(View.GONE);
                        if (underline != null)
                            underline.setVisibility(View.GONE);
                        if (textView != null)
                            textView.setVisibility(View.GONE);
                    }

                    heading = trackInfoView.findViewById(R.id.album_heading);
                    underline = trackInfoView.findViewById(R.id.album_line);
                    textView = (TextView) trackInfoView.findViewById(R.id.album_text);
                    if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                        if (heading != null)
                            heading.setVisibility(View.VISIBLE);
                        if (underline != null)
                            underline.setVisibility(View.VISIBLE);
                        if (textView != null) {
                            textView.setText(trackInfoAlbum);
                            textView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (heading != null)
                            heading.setVisibility(View.GONE);
                        if (underline != null)
                            underline.setVisibility(View.GONE);
                        if (textView != null)
                            textView.setVisibility(View.GONE);
                    }

                    heading = trackInfoView.findViewById(R.id.year_heading);
                    underline = trackInfoView.findViewById(R.id.year_line);
                    textView = (TextView) trackInfoView.findViewById(R.id.year_text);
                    if (trackInfoYear != null && trackInfoYear.length() > 0) {
                        if (heading != null)
                            heading.setVisibility(View.VISIBLE);
                        if (underline != null)
                            underline.setVisibility(View.VISIBLE);
                        if (textView != null) {
                            textView.setText(trackInfoYear);
                            textView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (heading != null)
                            heading.setVisibility(View.GONE);
                        if (underline != null)
                            underline.setVisibility(View.GONE);
                        if (textView != null)
                            textView.setVisibility(View.GONE);
                    }

                    heading = trackInfoView.findViewById(R.id.shoutcast_heading);
                    underline = trackInfoView.findViewById(R.id.shoutcast_line);
                    textView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                    if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                        if (heading != null)
                            heading.setVisibility(View.VISIBLE);
                        if (underline != null)
                            underline.setVisibility(View.VISIBLE);
                        if (textView != null) {
                            textView.setText(trackInfoShoutcast);
                            textView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (heading != null)
                            heading.setVisibility(View.GONE);
                        if (underline != null)
                            underline.setVisibility(View.GONE);
                        if (textView != null)
                            textView.setVisibility(View.GONE);
                    }

                    heading = trackInfoView.findViewById(R.id.description_heading);
                    underline = trackInfoView.findViewById(R.id.description_line);
                    textView = (TextView) trackInfoView.findViewById(R.id.description_text);
                    if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                        if (heading != null)
                            heading.setVisibility(View.VISIBLE);
                        if (underline != null)
                            underline.setVisibility(View.VISIBLE);
                        if (textView != null) {
                            textView.setText(trackInfoDescription);
                            textView.setVisibility(View.VISIBLE);
                            final ScrollView scrollView =
                                    (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                            if (scrollView != null) {
                                // The scroll is posted so it runs after the dialog lays out its
                                // text; scrolling earlier would have no content height to scroll
                                // within.
                                scrollView.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        scrollView.scrollTo(0, trackInfoScrollY);
                                    }
                                });
                            }
                        }
                    } else {
                        if (heading != null)
                            heading.setVisibility(View.GONE);
                        if (underline != null)
                            underline.setVisibility(View.GONE);
                        if (textView != null)
                            textView.setVisibility(View.GONE);
                    }
                }
                break;
            case 3:
                // Live streams fetch stream metadata unless the URL already failed; bundled assets
                // read tags from an asset file descriptor; anything else fetches tags remotely.
                // Every path ends in showTrackInfo or in removal of the progress dialog.
                final AudioItem audioItem = gettingTrackInfo;
                if (audioItem != null) {
                    if (audioItem.type.isLiveStream()) {
                        if (isValidTrack(audioItem.url)) {
                            gettingTrackInfo = audioItem;
                            StreamMetadataTask.Receiver listener = new StreamMetadataTask.Receiver() {
                                @Override
                                public void onMetadataReceived(String url, ListenerStats metadata) {
                                    // The metadata is compared by reference with
                                    // ListenerStats.empty(); an empty answer records the URL in
                                    // lastBad7Html so the next request skips the fetch, and the
                                    // dialog shows only the item's own details.
                                    if (metadata != ListenerStats.empty()) {
                                        showTrackInfo(audioItem, metadata, null);
                                        return;
                                    }
                                    lastBad7Html = audioItem.url;
                                    showTrackInfo(audioItem, ListenerStats.empty(), null);
                                }
                            };
                            StreamMetadataTask task = new StreamMetadataTask(listener);
                            trackInfoTask = task;
                            task.execute(new String[]{audioItem.url});
                        } else {
                            showTrackInfo(audioItem, ListenerStats.empty(), null);
                        }
                    } else {
                        gettingTrackInfo = audioItem;
                        TrackInfoTask.OnCompleteListener listener = new TrackInfoTask.OnCompleteListener() {
                            @Override
                            public void onTrackInfoComplete(Bundle result) {
                                showTrackInfo(audioItem, ListenerStats.empty(), result);
                            }
                        };
                        if (audioItem.isAsset()) {
                            AssetTrackInfoTask task = new AssetTrackInfoTask(listener);
                            trackInfoTask = task;
                            try {
                                String filename = audioItem.url;
                                String folder = playlist != null ? playlist.folder : null;
                                // The asset path is prefixed with the playlist folder when there
                                // is one, so folder "audio" and url "a.mp3" open "audio/a.mp3".
                                if (folder != null && !"".equals(folder))
                                    filename = folder + "/" + filename;
                                AssetFileDescriptor fd = getAssets().openFd(filename);
                                task.execute(new AssetFileDescriptor[]{fd});
                            } catch (IOException e) {
                                e.printStackTrace();
                                trackInfoTask = null;
                                gettingTrackInfo = null;
                                // An unreadable asset clears the fetch state and removes the
                                // progress dialog; the removal is posted so it runs after
                                // onPrepareDialog returns.
                                if (handler != null) {
                                    handler.post(new Runnable() {
                                        public void run() {
                                            removeDialog(3);
                                        }
                                    });
                                }
                            }
                        } else {
                            RemoteTrackInfoTask task = new RemoteTrackInfoTask(listener);
                            trackInfoTask = task;
                            task.execute(new String[]{audioItem.url});
                        }
                    }
                } else {
                    // With no item to fetch, the progress dialog is removed on the next loop pass
                    // and the failure is logged to analytics.
                    if (handler != null) {
                        handler.post(new Runnable() {
                            public void run() {
                                removeDialog(3);
                            }
                        });
                    }
                    Analytics.trackEvent("Podcast", "Show Track Info", "Error (AudioItem " +
                            "null)");
                }
                break;
        }
    }

    private void setStatusText(String text) {
        // The text is stored even when the label cannot be found, so it survives in saved state.
        statusText = text;
        if (trackTitleView == null)
            trackTitleView = (TextView) findViewById(R.id.track_title);
        if (trackTitleView != null)
            trackTitleView.setText(text);
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;
        switch (id) {
            case 2:
                LayoutInflater inflater = LayoutInflater.from(this);
                trackInfoView =
                        inflater.inflate(R.layout.audio_track_info, null);
                dialog = new android.support.v7.app.AlertDialog.Builder(this).setTitle(R.string.audio_context_menu_track_info).setView(trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        showingTrackInfo = false;
                    }
                }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                    public void onCancel(DialogInterface dialog) {
                        showingTrackInfo = false;
                    }
                }).create();
                break;
            case 3:
                ProgressDialog progress = new ProgressDialog(this);
                dialog = progress;
                progress.setMessage(getString(R.string.getting_track_info));
                progress.setIndeterminate(true);
                progress.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    public void onCancel(DialogInterface dialog) {
                        // Cancelling only acts while a task is running; after showTrackInfo has
                        // cleared trackInfoTask, a cancel does nothing here.
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            gettingTrackInfo = null;
                            removeDialog(3);
                        }
                    }
                });
                break;
            default:
                dialog = super.onCreateDialog(id);
                break;
        }
        return dialog;
    }

    /**
     * If the service already holds a non-empty playlist that matches this one, the activity adopts
     * the service's instance so both share the same current index and state; if the service holds
     * none, it receives this playlist. Then the cache reconcile restarts and a pending auto-play
     * request is consumed.
     */
    private void onServiceConnected(ComponentName className, IBinder service) {
        audioService = (AudioService) ((LocalBinder) service).serviceReference.get();
        serviceBound = true;
        if (playlist != null && audioService != null) {
            Playlist playlist = audioService.getPlaylist();
            if (playlist != null && playlist.size() != 0) {
                // A different non-empty playlist in the service is left untouched, so playback of
                // another screen's list continues.
                if (this.playlist.isSameAs(playlist)) {
                    this.playlist = playlist;
                    audioService.playerType = 2;
                    audioService.setAutoPlay(true);
                    PodcastListAdapter adapter =
                            (PodcastListAdapter) recyclerView.getAdapter();
                    if (adapter != null)
                        adapter.setPlaylist(playlist);
                }
            } else {
                audioService.setPlaylist(this.playlist);
                audioService.playerType = 2;
                audioService.setAutoPlay(true);
            }
            if (cacheSyncTask != null)
                cacheSyncTask.cancel(true);
            cacheSyncTask = new CacheSyncTask();
            if (cacheSyncTask != null)
                cacheSyncTask.execute();
            if (autoPlayTrack >= 0) {
                playTrack(autoPlayTrack);
                autoPlayTrack = -1;
                autoPlayFirst = false;
            } else if (autoPlayFirst) {
                playTrack(0);
                autoPlayFirst = false;
            }
        }
        // The menu is rebuilt on every connection so the "go to current track" item reflects the
        // new service state.
        supportInvalidateOptionsMenu();
    }

    private void onServiceDisconnected(ComponentName className) {
        serviceBound = false;
    }

    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // All broadcasts are ignored unless the service is playing this screen's playlist, so
            // another screen's playback does not change this list.
            String action = intent.getAction();
            if (!isPlayingPlaylist())
                return;

            if ("com.mivorio.dev128364.app129234.broadcast.STATE_CHANGED".equals(action)) {
                intent.getStringExtra("com.mivorio.dev128364.app129234.extra.STATE");
                intent.getIntExtra("com.mivorio.dev128364.app129234.extra.PLAYER_TYPE", 0);
                RecyclerView.Adapter adapter =
                        recyclerView.getAdapter();
                if (adapter != null)
                    adapter.notifyDataSetChanged();
            } else if ("com.mivorio.dev128364.app129234.broadcast.POSITION_CHANGED".equals(action)) {
                // Position broadcasts move the seek bar and time label directly, in addition to
                // the polling in progressUpdater.
                if (seekBar != null) {
                    int position =
                            intent.getIntExtra("com.mivorio.dev128364.app129234.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    if (timeView == null)
                        timeView = (TextView) findViewById(R.id.time_current);
                    if (timeView != null)
                        timeView.setText(TimeFormatter.formatTime(position));
                }
            } else if ("com.mivorio.dev128364.app129234.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
            } else if ("com.mivorio.dev128364.app129234.broadcast.TRACK_CHANGED".equals(action)) {
            } else if ("com.mivorio.dev128364.app129234.broadcast.ERROR".equals(action)) {
                // Service errors replace the track title text and are saved with the status text.
                String message = intent.getStringExtra("com.mivorio.dev128364.app129234.extra.ERROR_MESSAGE");
                if (message != null) {
                    setStatusText(message);
                }
            }
        }
    }

    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Loaded and expanded playlists replace the playlist field, get repeat OFF and the
            // current shuffle mode, are synced with the service and shown; only a loaded playlist
            // is saved back to file. A failed load starts an expansion, and an expansion error
            // hides the spinner.
            String action = intent.getAction();
            if ("com.mivorio.dev128364.app129234.Podcast14956.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Computed before the field is replaced, so it compares the service against the
                // old playlist; true also when the service has no playlist, in which case the new
                // one is handed over.
                boolean samePlaylist = audioService != null &&
                        (audioService.getPlaylist() == null ||
                                audioService.getPlaylist().isSameAs(playlist));
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffle = currentOrder();
                Playlist loadedPlaylist = Podcast14956_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffle;
                    syncWithServicePlaylist(playlist);
                    updateAdapter();
                    savePlaylistToFile();
                    if (samePlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 2;
                    }
                    supportInvalidateOptionsMenu();
                }
            } else if ("com.mivorio.dev128364.app129234.Podcast14956.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(
                    action)) {
                refreshPlaylist();
            } else if ("com.mivorio.dev128364.app129234.Podcast14956.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                boolean samePlaylist = audioService != null &&
                        (audioService.getPlaylist() == null ||
                                audioService.getPlaylist().isSameAs(playlist));
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffle = currentOrder();
                Playlist loadedPlaylist = Podcast14956_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffle;
                    syncWithServicePlaylist(playlist);
                    updateAdapter();
                    if (samePlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 2;
                    }
                    supportInvalidateOptionsMenu();
                }
                hideRefreshProgress();
            } else if (!"com.mivorio.dev128364.app129234.Podcast14956.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
                if ("com.mivorio.dev128364.app129234.Podcast14956.PlaylistManager.broadcast.ERROR".equals(action)) {
                    String playlistStatus = intent.getStringExtra("com.mivorio.dev128364.app129234.PlaylistManager.extra.STATUS");
                    if (playlistStatus != null) {
                        // valueOf throws IllegalArgumentException if the extra does not hold the
                        // name of a PlaylistStatus constant.
                        PlaylistStatus status = PlaylistStatus.valueOf(playlistStatus);
                        switch (status) {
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

    /**
     * Reconciles cache records with the playlist off the main thread: kept entries lose the keep
     * flag when keep-downloads is off or the file is gone, downloaded entries become kept or reset
     * to NONE, queued entries start when auto-download is on, and the service's current item gets
     * its live play state. The return value says whether any record changed.
     */
    final class CacheSyncTask extends AsyncTask<Void, Void, Boolean> {
        @Override
        protected Boolean doInBackground(Void... params) {
            // The field is read once into a local, so the loop keeps one reference even if onStop
            // clears the field during the run.
            final AudioCacheService audioCacheService = Podcast14956.this.audioCacheService;
            if (playlist == null || audioCacheService == null)
                return false;

            boolean modified = false;
            boolean playing = false;
            boolean keepDownloads = CacheSettings.isKeepDownloadsEnabled();
            boolean autoDownload = CacheSettings.isAutoDownloadEnabled();
            if (audioService != null) {
                playing = playlist.isSameAs(audioService.getPlaylist());
                // When the service plays another playlist, AudioItem.empty() stands in for the
                // current item, so no row matches it.
                AudioItem current = playing ? audioService.getCurrentItem() : AudioItem.empty();
                int n = playlist.size();
                // Cancellation is checked on every iteration, so a restarted task stops walking
                // the playlist early.
                for (int i = 0; i < n && !isCancelled(); ++i) {
                    AudioItem audioItem = playlist.getItem(i);
                    if (audioItem == null)
                        continue;
                    String target = audioItem.url;
                    boolean isCurrent = audioItem.isSameAs(current);
                    boolean inCache = audioCacheService.isInCache(target);
                    if (inCache) {
                        CacheItem cacheItem =
                                audioCacheService.getItem(target);
                        if (cacheItem.keep) {
                            // A file counts as ready only with keep-downloads enabled, a non-empty
                            // cache file name and an existing file at the service's path for that
                            // name.
                            boolean fileReady = keepDownloads && audioCacheService != null &&
                                    cacheItem.fileName != null &&
                                    cacheItem.fileName.length() > 0 &&
                                    new File(audioCacheService.getFilePath
                                            (cacheItem.fileName)).exists();
                            if (!fileReady) {
                                audioCacheService.setKeepFlag(target, false);
                                modified = true;
                            }
                        } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                            boolean fileReady = keepDownloads && audioCacheService != null &&
                                    cacheItem.fileName != null &&
                                    cacheItem.fileName.length() > 0 &&
                                    new File(audioCacheService.getFilePath
                                            (cacheItem.fileName)).exists();
                            if (fileReady) {
                                audioCacheService.setKeepFlag(target, true);
                            } else {
                                audioCacheService.setStatus(target, CacheItem.CacheState.NONE);
                            }
                            modified = true;
                        }
                        CacheItem.CacheState cacheState = cacheItem.state;
                        if (autoDownload && cacheState == CacheItem.CacheState.QUEUED) {
                            if (audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                                audioCacheService.startDownload(audioItem.url, false);
                            }
                        } else if ((cacheState == CacheItem.CacheState.PLAYING
                                || cacheState == CacheItem.CacheState.STREAMING)
                                && (!playing || !isCurrent)
                                ) {
                            audioCacheService.setStatus(target, CacheItem.CacheState.STOPPED);
                            modified = true;
                        }
                    }
                    // The current item mirrors the service: streaming gives STREAMING, other
                    // playback PLAYING, pause PAUSED; any other service state skips the write.
                    if (playing && isCurrent) {
                        CacheItem.CacheState currentState = CacheItem.CacheState.NONE;
                        if (audioService.isPlaying()) {
                            if (audioService.isStreaming())
                                currentState = CacheItem.CacheState.STREAMING;
                            else
                                currentState = CacheItem.CacheState.PLAYING;
                        } else if (audioService.isPaused()) {
                            currentState = CacheItem.CacheState.PAUSED;
                        } else {
                            continue;
                        }
                        audioCacheService.setStatus(target, currentState);
                        modified = true;
                    }
                }
            } else {
                // With no audio service, only the keep and downloaded reconciliation runs, with
                // the same file-ready test.
                int n = playlist.size();
                for (int i = 0; i < n && !isCancelled(); ++i) {
                    AudioItem audioItem = playlist.getItem(i);
                    if (audioItem == null)
                        continue;
                    String target = audioItem.url;
                    boolean inCache = audioCacheService.isInCache(target);
                    if (inCache) {
                        CacheItem cacheItem =
                                audioCacheService.getItem(target);
                        if (cacheItem.keep) {
                            boolean fileReady = keepDownloads && audioCacheService != null &&
                                    cacheItem.fileName != null &&
                                    cacheItem.fileName.length() > 0 &&
                                    new File(audioCacheService.getFilePath
                                            (cacheItem.fileName)).exists();
                            if (fileReady)
                                continue;
                            audioCacheService.setKeepFlag(target, false);
                        } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                            boolean fileReady = keepDownloads && audioCacheService != null &&
                                    cacheItem.fileName != null &&
                                    cacheItem.fileName.length() > 0 &&
                                    new File(audioCacheService.getFilePath
                                            (cacheItem.fileName)).exists();
                            if (fileReady) {
                                audioCacheService.setKeepFlag(target, true);
                            } else {
                                audioCacheService.setStatus(target, CacheItem.CacheState.NONE);
                            }
                        } else {
                            continue;
                        }
                        modified = true;
                    }
                }
            }

            return modified;
        }

        @Override
        protected void onCancelled() {
        }

        @Override
        protected void onPostExecute(Boolean modified) {
            // The list is redrawn only when a record changed and the task was not cancelled;
            // onPostExecute runs on the main thread.
            if (!isCancelled() && modified) {
                if (recyclerView != null) {
                    RecyclerView.Adapter adapter =
                            recyclerView.getAdapter();
                    if (adapter != null)
                        adapter.notifyDataSetChanged();
                }
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Cache status changes redraw the list, deletion of a listed URL shows a toast,
            // loading either cache file restarts the reconcile task, and errors with a non-empty
            // message show a toast.
            String action = intent.getAction();
            if ("com.mivorio.dev128364.app129234.AudioCache.broadcast.STATUS_CHANGE".equals(action)) {
                RecyclerView.Adapter adapter =
                        recyclerView.getAdapter();
                if (adapter != null)
                    adapter.notifyDataSetChanged();
            } else if ("com.mivorio.dev128364.app129234.AudioCache.broadcast.DOWNLOADED".equals(action) ||
                    "com.mivorio.dev128364.app129234.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action)) {
                String uri = intent.getStringExtra("com.mivorio.dev128364.app129234.extra.FROM_URI");
                if (uri != null && uri.length() > 0 && playlist != null) {
                    playlist.indexOfUrl(uri);
                }
            } else if ("com.mivorio.dev128364.app129234.AudioCache.broadcast.DELETED".equals(action)) {
                String uri = intent.getStringExtra("com.mivorio.dev128364.app129234.extra.FROM_URI");
                if (uri != null && uri.length() > 0 && playlist != null) {
                    int index = playlist.indexOfUrl(uri);
                    if (index != -1) {
                        Toast.makeText(Podcast14956.this, R.string.downloaded_file_deleted,
                                Toast.LENGTH_LONG).show();
                    }
                }
            } else if ("com.mivorio.dev128364.app129234.AudioCache.broadcast.LOADED".equals(action)) {
                String filename = intent.getStringExtra("com.mivorio.dev128364.app129234.extra.FILENAME");
                // Only the two files this screen uses, the shared cache and
                // "Podcast14956_cache.dat", restart the reconcile.
                if (filename != null && (filename.equals("audio_cache.dat") ||
                        filename.equals("Podcast14956_cache.dat"))) {
                    if (cacheSyncTask != null)
                        cacheSyncTask.cancel(true);
                    cacheSyncTask = new CacheSyncTask();
                    if (cacheSyncTask != null)
                        cacheSyncTask.execute();
                    RecyclerView.Adapter adapter =
                            recyclerView.getAdapter();
                    if (adapter != null)
                        adapter.notifyDataSetChanged();
                }
            } else if ("com.mivorio.dev128364.app129234.AudioCache.broadcast.CANCELLED".equals(action)) {
            } else if ("com.mivorio.dev128364.app129234.AudioCache.broadcast.ERROR".equals(action)) {
                String error = intent.getStringExtra("com.mivorio.dev128364.app129234.extra.ERROR_MESSAGE");
                if (error != null && error.length() > 0) {
                    Toast.makeText(Podcast14956.this, error, Toast.LENGTH_LONG).show();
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
     * Asks the manager to load "Podcast14956_playlist.json", passing refreshAfter as the maximum
     * age in milliseconds; the outcome arrives as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED
     * broadcast.
     */
    private void loadPlaylistService(long refreshAfter) {
        Intent intent = new Intent("com.mivorio.dev128364.app129234.Podcast14956.PlaylistManager.action.LOAD",
                null, this, Podcast14956_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev128364.app129234.PlaylistManager.extra.FILENAME", "Podcast14956_playlist.json");
        intent.putExtra("com.mivorio.dev128364.app129234.PlaylistManager.extra.MAX_AGE_MILLISECS", refreshAfter);
        startService(intent);
    }

    /**
     * Returns ShuffleMode.SEQUENTIAL, since the local starts non-null.
     */
    private Playlist.ShuffleMode currentOrder() {
        Playlist.ShuffleMode shuffle = Playlist.ShuffleMode.SEQUENTIAL;
        if (shuffle == null) {
            if (playlist != null)
                shuffle = playlist.shuffleMode;
            else if (audioService != null)
                shuffle = audioService.getShuffleMode();
            else
                shuffle = Playlist.ShuffleMode.SEQUENTIAL;
        }
        return shuffle;
    }

    /**
     * Loaded and expanded playlists are reset to this repeat mode, OFF.
     */
    private static Playlist.RepeatMode getRepeatMode() {
        return Playlist.RepeatMode.OFF;
    }

    /**
     * Yields "podcast_event".
     */
    private static String eventCategory() {
        return "Podcast".toLowerCase() + "_event";
    }

    /**
     * Applies the mode to the service and the playlist, stores its enum name under "REPEAT_MODE"
     * with a synchronous commit, and shows the message in the reused toast when one is given.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String message) {
        if (audioService != null)
            audioService.setRepeatMode(mode);
        if (playlist != null)
            playlist.repeatMode = mode;
        SharedPreferences prefs = getSharedPreferences("com.mivorio.dev128364.app129234.SoundBoardActivity",
                Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }
        if (message != null && message.length() > 0) {
            if (toast == null)
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            if (toast != null) {
                toast.setText(message);
                toast.show();
            }
        }
    }

    // Moves the service's current position and state onto a newly loaded playlist
    private void syncWithServicePlaylist(Playlist newPlaylist) {
        // Nothing happens without a service or a new playlist; when the service holds no playlist,
        // the new one is handed over directly.
        if (audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.checkConsistency();
                // When the service's playlist no longer matches the playlist field but is the same
                // list as the new one, the service's position moves across; a different list
                // leaves the service untouched.
                if (!servicePlaylist.matches((Object) playlist)) {
                    if (!servicePlaylist.isSameAs(newPlaylist))
                        return;
                    int current = servicePlaylist.getCurrentIndex();
                    // If the service's index is unset or points at another item than the one
                    // playing, the playing item is searched in the new playlist, first as an item
                    // and then by URL; for example an item playing at position 2 of the new list
                    // gives index 2.
                    if (current == -1 || !AudioItem.areSame(servicePlaylist.getItem(current), audioService.getCurrentItem())) {
                        AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null) {
                            current = newPlaylist.indexOf(currentItem);
                            if (current == -1)
                                current = newPlaylist.indexOfUrl(currentItem.url);
                        } else {
                            current = -1;
                        }
                    }
                    if (newPlaylist.isValidIndex(current))
                        newPlaylist.setCurrentIndex(current);
                }
                newPlaylist.playerState = audioService.getPlayerState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.playerType = 2;
        }
    }

    /**
     * Marks the index current, then asks the service to play it, seeking to the position the cache
     * service remembers for its URL; a position of 0 is sent, -1 is not. Nothing is sent without
     * an adapter item or a service, though the playlist index has already changed.
     */
    private void playTrack(int index) {
        if (playlist != null)
            playlist.setCurrentIndex(index);
        PodcastListAdapter adapter = (PodcastListAdapter) recyclerView.getAdapter();
        AudioItem audioItem;
        if (adapter != null)
            audioItem = (AudioItem) adapter.getItem(index);
        else
            audioItem = null;
        if (audioItem != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.playerType = 2;
            audioService.setAutoPlay(true);
            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("com.mivorio.dev128364.app129234.extra.TRACK_INDEX", index);
            if (audioCacheService != null) {
                int position = audioCacheService.getCacheIndex(audioItem.url);
                if (position >= 0)
                    intent.putExtra("com.mivorio.dev128364.app129234.extra.SEEK_TO", position);
            }
            startService(intent);
            // Clearing the cached title view makes setStatusText look it up again.
            trackTitleView = null;
            // If the service is not bound yet, the same play Intent is used to bind it.
            if (!serviceBound) {
                serviceBinding = true;
                bindService(intent, audioConnection, BIND_AUTO_CREATE);
            }
        }
    }

    /**
     * Creates the adapter on first use and afterwards only swaps its playlist and cache manager,
     * then restores the scroll position and consumes any pending auto-play request.
     */
    private void updateAdapter() {
        if (recyclerView == null)
            return;
        if (recyclerView.getAdapter() == null) {
            PodcastListAdapter adapter = new PodcastListAdapter(
                    this, this, this, playlist, audioCacheService,
                    R.layout.podcast_list_row_podcast14956);
            recyclerView.setAdapter(adapter);
        } else {
            PodcastListAdapter adapter = (PodcastListAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
                if (audioCacheService != null)
                    adapter.setCacheManager(audioCacheService);
            }
        }

        restoreScroll();

        if (playlist != null && audioService != null) {
            if (autoPlayTrack >= 0) {
                boolean samePlaylist = playlist.isSameAs(audioService.getPlaylist());
                // Auto play starts the track only if the service is stopped, or paused on
                // another playlist; a playlist already playing is left alone.
                if (audioService.isStopped() || audioService.isPaused() && !samePlaylist)
                    playTrack(autoPlayTrack);
                // The request is cleared even when playback was not started, so it never fires
                // later.
                autoPlayTrack = -1;
                autoPlayFirst = false;
            } else if (autoPlayFirst) {
                boolean samePlaylist = playlist.isSameAs(audioService.getPlaylist());
                if (audioService.isStopped() || audioService.isPaused() && !samePlaylist)
                    playTrack(0);

                autoPlayFirst = false;
            }
        }
    }

    /**
     * Points the cache service at the shared cache file and preloads this screen's file, gives the
     * adapter the cache manager and restarts the reconcile task; autoplay is re-enabled when the
     * service is already on this playlist.
     */
    private void onCacheServiceConnected(ComponentName className, IBinder service) {
        audioCacheService = (AudioCacheService) ((LocalBinder) service).serviceReference.get();
        cacheBound = true;
        audioCacheService.switchFile("audio_cache.dat");
        audioCacheService.preloadFile("Podcast14956_cache.dat");
        if (audioService != null && playlist != null &&
                playlist.isSameAs(audioService.getPlaylist())) {
            audioService.setAutoPlay(true);
        }
        PodcastListAdapter adapter =
                (PodcastListAdapter) recyclerView.getAdapter();
        if (adapter != null)
            adapter.setCacheManager(audioCacheService);

        if (cacheSyncTask != null)
            cacheSyncTask.cancel(true);
        cacheSyncTask = new CacheSyncTask();
        if (cacheSyncTask != null)
            cacheSyncTask.execute();
    }

    /**
     * Both connections forward to the activity's own methods, which update the bound flags and the
     * service fields.
     */
    private ServiceConnection audioConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            Podcast14956.this.onServiceConnected(className, service);
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            Podcast14956.this.onServiceDisconnected(className);
        }
    };

    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            Podcast14956.this.onCacheServiceConnected(className, service);
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            Podcast14956.this.onCacheServiceDisconnected(className);
        }
    };

    /**
     * Saves the first fully visible row (0 when none is fully visible) and, with a playlist, its
     * player state name and current index, using a synchronous commit.
     */
    private void saveScroll() {
        if (layoutManager != null) {
            int pos = layoutManager.findFirstCompletelyVisibleItemPosition();
            pos = pos == -1 ? 0 : pos;

            SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", pos);
                    if (playlist != null) {
                        editor.putString(PLAYER_STATE, playlist.playerState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    /**
     * Scrolls to the saved row, or to row 0 when none was saved.
     */
    private void restoreScroll() {
        SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
        if (prefs != null) {
            int pos = prefs.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(pos);
            }
        }
    }

    /**
     * True only when both exist and the service's playlist is the same list as this one.
     */
    private boolean isPlayingPlaylist() {
        return audioService != null && playlist != null &&
                playlist.isSameAs(audioService.getPlaylist());
    }

    /**
     * Detaches the cache manager from the adapter so rows stop querying a gone service; the
     * service field itself is cleared in onStop.
     */
    private void onCacheServiceDisconnected(ComponentName className) {
        cacheBound = false;
        cacheHandle = null;
        PodcastListAdapter adapter =
                (PodcastListAdapter) recyclerView.getAdapter();
        if (adapter != null)
            adapter.setCacheManager((CacheManager) null);
    }

    // True when the URL is set and is not the one whose stream metadata last failed
    private boolean isValidTrack(String url) {
        return url != null && !url.equals(lastBad7Html);
    }

    /**
     * Before API level 23 there is no runtime check for writing system settings, so the answer is
     * true.
     */
    private boolean canWriteSettings() {
        boolean hasPermission = true;
        if (Build.VERSION.SDK_INT >= 23) {
            hasPermission = Settings.System.canWrite(this);
        }

        return hasPermission;
    }

    /**
     * Stores the pending request and explains why it is needed; OK opens the system write-settings
     * screen for this package with request code 50, and any other choice or a cancel drops the
     * request.
     */
    private void requestWriteSettings(int type, final int index) {
        pendingType = type;
        pendingIndex = index;
        String msg = getString(R.string.write_settings_permission_request);
        DialogInterface.OnClickListener onClickListener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE:
                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        intent.setData(Uri.parse("package:com.mivorio.dev128364.app129234"));
                        startActivityForResult(intent, 50);
                        break;
                    case DialogInterface.BUTTON_NEGATIVE:
                        pendingType = -1;
                        pendingIndex = -1;
                        break;
                    default:
                        pendingType = -1;
                        pendingIndex = -1;
                        break;
                }
            }
        };

        DialogInterface.OnCancelListener onCancelListener = new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                pendingType = -1;
                pendingIndex = -1;
            }
        };

        showPermissionDialog(msg, onClickListener, onCancelListener);
    }

    /**
     * Clears the fetch state at once, then on the main thread swaps the progress dialog for the
     * info dialog, filled from the item, metadata and tags with the scroll reset to the top, and
     * logs whether the URL still counts as valid.
     */
    private void showTrackInfo(final AudioItem audioItem, final ListenerStats metadata, final Bundle tags) {
        trackInfoTask = null;
        gettingTrackInfo = null;
        if (handler != null) {
            handler.post(new Runnable() {
                public void run() {
                    removeDialog(3);
                    fillTrackInfo(audioItem, metadata, tags);
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(2);
                    String result = isValidTrack(audioItem.url) ? "Valid 7.html" : "Invalid 7.html";
                    Analytics.trackEvent("Podcast", "Show Track Info", result);
                }
            });
        }
    }

    /**
     * With real stream metadata the title gains two line breaks and the song title when one is
     * set, and the stream section lists online status, current and unique listeners, peak, maximum
     * and bitrate, one per line; otherwise the stream section is empty.
     */
    private void fillTrackInfo(AudioItem audioItem, ListenerStats metadata, Bundle tags) {
        String shoutcast;
        if (metadata != null && metadata != ListenerStats.empty()) {
            String newline = System.getProperty("line.separator");
            trackInfoTitle = metadata.getSongTitle().length() > 0
                    ? audioItem.title + newline + newline + metadata.getSongTitle() : audioItem.title;
            // A status of 0 shows the offline string; any other value shows online.
            shoutcast = getString(metadata.status != 0
                    ? R.string.metadata_status_online : R.string.metadata_status_offline) + newline
                    + getString(R.string.metadata_current_listeners,
                    Integer.valueOf(metadata.currentListeners), Integer.valueOf(metadata.uniqueListeners)) + newline
                    + getString(R.string.metadata_peak_listeners, Integer.valueOf(metadata.peakListeners)) + newline
                    + getString(R.string.metadata_max_listeners, Integer.valueOf(metadata.maxListeners)) + newline
                    + getString(R.string.metadata_bitrate, Integer.valueOf(metadata.bitrate));
        } else {
            trackInfoTitle = audioItem.title;
            shoutcast = "";
        }
        trackInfoShoutcast = shoutcast;
        // Artist, album and year come from a file's tags; without them their sections are hidden.
        trackInfoArtist = tags != null ? tags.getString(TrackInfoTask.ARTIST) : "";
        trackInfoAlbum = tags != null ? tags.getString(TrackInfoTask.ALBUM) : "";
        trackInfoYear = tags != null ? tags.getString(TrackInfoTask.YEAR) : "";
        trackInfoDescription = audioItem.description;
    }

    /**
     * The same click listener serves OK and Cancel, telling them apart by the button value it
     * receives.
     */
    private void showPermissionDialog(String msg,
                    DialogInterface.OnClickListener onClickListener,
                    DialogInterface.OnCancelListener onCancelListener) {
        android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(this);
        android.support.v7.app.AlertDialog alert = builder
                .setMessage(msg)
                .setPositiveButton(android.R.string.ok, onClickListener)
                .setNegativeButton(android.R.string.cancel, onClickListener)
                .setOnCancelListener(onCancelListener)
                .create();
        alert.show();
    }

    /**
     * Checks in order for mounted external storage, a playlist, a valid index, a non-live item
     * and, for ringtones only, a phone radio, showing a toast for the first failed check;
     * otherwise it sends the item, folder and type to SetRingtoneService.
     */
    private void setRingtone(int index, int type) {
        if (isExternalStorageMounted()) {
            AudioItem audioItem = null;
            if (playlist != null) {
                if (playlist.isValidIndex(index))
                    audioItem = playlist.getItem(index);
                else
                    audioItem = null;
                if (audioItem != null) {
                    if (audioItem.type.isLiveStream()) {
                        Toast.makeText(this,
                                getString(R.string.unable_to_set_live_stream, ringtoneLabel
                                        (type)), Toast.LENGTH_LONG).show();

                    } else {
                        if (!hasPhoneService() && type == RingtoneManager.TYPE_RINGTONE) {
                            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        } else {
                            Intent intent = new Intent(this, SetRingtoneService.class);
                            intent.putExtra("com.mivorio.dev128364.app129234.SetRingtoneService.AUDIO_ITEM", audioItem);
                            intent.putExtra("com.mivorio.dev128364.app129234.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                            intent.putExtra("com.mivorio.dev128364.app129234.SetRingtoneService.RINGTONE_TYPE", type);
                            startService(intent);
                        }
                    }
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage,
                    ringtoneLabel(type)), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Maps a RingtoneManager type to its label; any other type throws IllegalArgumentException.
     */
    private String ringtoneLabel(int type) {
        int resId;
        switch (type) {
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

    private static boolean isExternalStorageMounted() {
        String state = Environment.getExternalStorageState();
        return Environment.MEDIA_MOUNTED.equals(state);
    }

    /**
     * Hands the manager a bare playlist built with this screen's path and modes, then asks it to
     * expand the track resource arrays into "Podcast14956_playlist.json" and save afterwards; the
     * result arrives as PLAYLIST_EXPANDED and the spinner shows until then.
     */
    private void refreshPlaylist() {
        Intent intent = new Intent("com.mivorio.dev128364.app129234.Podcast14956.PlaylistManager.action.EXPAND", null,
                getApplicationContext(), Podcast14956_PlaylistManager.class);
        Playlist.Expander expander = new Playlist.Expander(this);
        expander.path = "Podcast14956/podcast_playlist_20";
        expander.expandMode = Playlist.ExpandMode.MANUAL;
        expander.shuffleMode = currentOrder();
        expander.repeatMode = Playlist.RepeatMode.OFF;
        expander.ownerClassName = "com.mivorio.dev128364.app129234.Podcast14956_Episode";
        Playlist playlist = expander.build();
        Podcast14956_PlaylistManager.setCurrentPlaylist(playlist);
        intent.putExtra("com.mivorio.dev128364.app129234.PlaylistManager.extra.FILES_RES_ID", R.array
                .Podcast14956_track_files);
        intent.putExtra("com.mivorio.dev128364.app129234.PlaylistManager.extra.TITLES_RES_ID", R.array
                .Podcast14956_track_titles);
        intent.putExtra("com.mivorio.dev128364.app129234.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array
                .Podcast14956_track_descriptions);
        intent.putExtra("com.mivorio.dev128364.app129234.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array
                .Podcast14956_track_types);
        intent.putExtra("com.mivorio.dev128364.app129234.PlaylistManager.extra.FILENAME", "Podcast14956_playlist.json");
        intent.putExtra("com.mivorio.dev128364.app129234.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        showRefreshProgress();
    }

    /**
     * A missing TelephonyManager counts as having phone service; only PHONE_TYPE_NONE returns
     * false.
     */
    private boolean hasPhoneService() {
        TelephonyManager tm = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
        return tm == null || tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * Without a refresh item, the request is remembered in startProgress and applied by
     * onCreateOptionsMenu.
     */
    private void showRefreshProgress() {
        if (refreshItem != null) {
            MenuItemCompat.setActionView(refreshItem, R.layout.refresh_progress);
            startProgress = false;
        } else {
            startProgress = true;
        }
    }

    private void hideRefreshProgress() {
        if (refreshItem != null) {
            MenuItemCompat.setActionView(refreshItem, (View) null);
        }
        startProgress = false;
    }

    /**
     * The Intent carries only the file name, so the playlist itself is handed over through
     * setCurrentPlaylist just before the SAVE request is sent.
     */
    private void savePlaylistToFile() {
        Intent intent = new Intent("com.mivorio.dev128364.app129234.Podcast14956.PlaylistManager.action.SAVE",
                null, this, Podcast14956_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev128364.app129234.PlaylistManager.extra.FILENAME", "Podcast14956_playlist.json");
        Podcast14956_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }
}
