package com.mivorio.dev128364.app129234;

import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.support.v4.content.LocalBroadcastManager;
import android.text.format.DateUtils;
import android.view.ContextMenu;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewStub;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.mivorio.dev128364.app129234.CacheItem.CacheState;

import java.util.Date;

/**
 * Podcast Episode activity for a single audio file of the current podcast playlist,
 * with play, pause, seek and download controls.
 *
 * <p>When a new intent arrives through onNewIntent() it is stored with
 * <code>setIntent(intent)</code> so later calls to getIntent() return the latest intent.
 */

public class Podcast38824_Episode extends MivorioActivity {
    //
    // Private fields
    //

    // used to decide whether the parent activity can be reached
    private static MivorioActivity.ParentReachability navigationHelper =
            new MivorioActivity.ParentReachability();

    // configuration data
    private static boolean downloadEnabled = true;

    // context menu item ids
    private static final int CONTEXT_MENU_PLAY_DOWNLOAD = 11;
    private static final int CONTEXT_MENU_DOWNLOAD = 12;
    private static final int CONTEXT_MENU_CANCEL_DOWNLOAD = 13;
    private static final int CONTEXT_MENU_STREAM = 14;
    private static final int CONTEXT_MENU_PLAY = 15;
    private static final int CONTEXT_MENU_PAUSE = 16;
    private static final int CONTEXT_MENU_STOP = 17;
    private static final int CONTEXT_MENU_REWIND = 18;
    private static final int CONTEXT_MENU_DELETE = 19;

    // arguments for this instance
    int podcastId = -1;
    private int trackIndex = -1;
    private boolean showShareAction = true;

    // private data for this instance
    private PlayMode playMode = PlayMode.STREAM;
    private LocalBroadcastManager localBroadcastManager;
    private final Handler handler = new Handler();
    private Playlist playlist;
    // default tint until the toolbar theme or swatch supplies one
    private int tintColor = -536870913;
    private int toolbarColor;
    private boolean blinkVisible;

    // hidden menu items
    private MenuItem goToTrackItem;
    private MenuItem downloadItem;
    private MenuItem cancelDownloadItem;
    private MenuItem deleteItem;

    // views
    private ImageButton playButton;
    private ImageButton pauseButton;
    private TextView statusText;
    private View buttonsView;
    private TextView currentTimeText;
    private TextView totalTimeText;
    private SeekBar seekBar;
    private ProgressBar downloadProgress;

    // listeners
    private PlayClickListener playClickListener = new PlayClickListener();
    private PauseClickListener pauseClickListener = new PauseClickListener();

    // service objects
    private AudioService audioService;
    private boolean serviceConnecting;
    private boolean serviceBound;
    private AudioCacheService cacheService;
    private boolean cacheBound;
    private boolean cacheBindRequested;
    private AudioServiceReceiver audioServiceReceiver;
    private FileDownloaderReceiver fileDownloaderReceiver;
    private AudioCacheServiceReceiver audioCacheReceiver;

    //
    // Protected properties
    //

    /**
     * Return the title of this activity to itself (as activity_title)
     * and to the analytics tracker.
     * @return String containing the title of this activity.
     */
    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Podcast38824_activity_title);
    }

    /**
     * Return the string used for Analytics "category" for this activity.
     * @return String containing the Analytics "category" for this activity.
     */
    @Override
    protected String getActivityTypeForAnalytics() {
        return "Podcast Episode";
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    /**
     * Build an array of strings from the array of class names found as a string array resource.
     * @return String array
     */
    @Override
    public String[] getParentClassNamesArray() {
        return  getResources().getStringArray(R.array.activity_000_classes);
    }

    /**
     * Return true if this activity is a detail activity for its parent.
     * @return boolean true if this activity is a detail activity for its parent
     */
    @Override
    protected boolean isDetailActivity() {
        return true;
    }

    /**
     * Return true if the activity that will be the parent activity for this activity is reachable.
     * @return boolean true if the activity that will be the parent activity for this activity
     */
    @Override
    protected boolean isParentReachable() {
        return navigationHelper.isReachable(this, "material");
    }

    /**
     * Return true if this activity should have a toolbar instead of the action bar.
     * @return true if this activity should have a toolbar instead of the action bar
     */
    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    //
    // Private properties
    //

    private SeekBar getSeekBar() {
        if (seekBar == null) {
            seekBar = (SeekBar)findViewById(R.id.seekbar);
        }

        return seekBar;
    }

    //
    // Public methods
    //

    /**
     * Finish the activity when the Back button is pressed.
     */
    @Override
    public void onBackPressed() {
        // user is leaving, exit the activity
        finish();
        super.onBackPressed();
    }

    /**
     * Respond to clicks on the various menu items.
     * @param item A MenuItem that was clicked
     * @return true if we handled the click here, false if we did not
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {

        switch (item.getItemId()) {
            case CONTEXT_MENU_PLAY_DOWNLOAD:
                if (playlist != null) {
                    AudioItem audio = playlist.getItem(trackIndex);
                    if (audio != null) {
                        // get an id for the pending intent and create it
                        int requestId = IdGenerator.nextId();
                        // A PendingIntent match ignores extras. A request code that differs from
                        // earlier ones keeps this play intent from being taken as an existing one
                        // for another track.
                        PendingIntent intent = Podcast38824.buildPendingPlayIntent(this, playlist, trackIndex, audio.title, requestId);

                        // When the cache service is not bound, the same request goes out as a
                        // started-service intent. AUTOPLAY plus the pending intent ask for
                        // playback after the download.
                        if (cacheService != null) {
                            cacheService.queueDownload(getCurrentUrl(), false, true, intent);
                        } else {
                            // service isn't loaded, download using an intent
                            Intent cacheIntent = new Intent("com.mivorio.dev128364.app129234.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                            cacheIntent.putExtra("com.mivorio.dev128364.app129234.extra.FROM_URI", getCurrentUrl());
                            cacheIntent.putExtra("com.mivorio.dev128364.app129234.extra.AUTOPLAY", true);
                            cacheIntent.putExtra("com.mivorio.dev128364.app129234.extra.AUTOPLAY_INTENT", intent);
                            startService(cacheIntent);
                        }
                        break;
                    }
                }
                // With no playlist or no item for the track, nothing is queued and no analytics
                // event is sent.
                return true;

            case CONTEXT_MENU_DOWNLOAD:
                if (cacheService != null) {
                    cacheService.startDownload(getCurrentUrl(), false);
                } else {
                    Intent cacheIntent = new Intent("com.mivorio.dev128364.app129234.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                    cacheIntent.putExtra("com.mivorio.dev128364.app129234.extra.FROM_URI", getCurrentUrl());
                    cacheIntent.putExtra("com.mivorio.dev128364.app129234.extra.AUTOPLAY", false);
                    startService(cacheIntent);
                }
                return true;

            // Cancelling needs the bound cache service. Without it the item is consumed and does
            // nothing.
            case CONTEXT_MENU_CANCEL_DOWNLOAD:
                if (cacheService != null) {
                    cacheService.cancelDownload(getCurrentUrl());
                }
                return true;

            case CONTEXT_MENU_STREAM:
                startPlayback(PlayMode.STREAM);
                break;

            case CONTEXT_MENU_PLAY:
                startPlayback(playMode);
                break;

            case CONTEXT_MENU_PAUSE:
                if (isCurrentPlaying()) {
                    // if this is the current section, pause
                    pausePlayback();
                }
                return true;

            case CONTEXT_MENU_STOP:
                if (isPlaylistPlaying()) {
                    // stop the service
                    Intent stopIntent = new Intent("com.mivorio.dev128364.app129234.audio.action.STOP", null, getApplicationContext(), AudioService.class);
                    startService(stopIntent);
                }
                return true;

            case CONTEXT_MENU_REWIND:
                if (isPlaylistPlaying()) {
                    // set the main SeekBar position
                    audioService.seekTo(0);

                    // also store this in the section
                    if (cacheService != null && playlist != null) {
                        AudioItem audio = playlist.getCurrentItem();
                        if (audio != null) {
                            cacheService.setProgress(audio.url, 0);
                        }
                    }

                    // set the progress if the main SeekBar is available
                    if (getSeekBar() != null) {
                        if (isCurrentPlaying()) {
                            seekBar.setProgress(0);
                            setCurrentTime("0:00");
                        }
                    }
                }
                return true;

            case CONTEXT_MENU_DELETE:
                if (cacheService != null){
                    cacheService.deleteCachedFile(getCurrentUrl());
                }else{
                    // service isn't loaded, request the delete using an intent
                    Intent cacheIntent = new Intent("com.mivorio.dev128364.app129234.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                    cacheIntent.putExtra("com.mivorio.dev128364.app129234.extra.FROM_URI", getCurrentUrl());
                    startService(cacheIntent);
                }
                return true;

            default:
                // we didn't handle this item
                return super.onContextItemSelected(item);
        }

        // track the user selecting play
        getActivityTitleForAnalytics();
        // This point is reached only from Download and Play with an existing item, and from Stream
        // and Play. Every other case returns before it.
        Analytics.trackEvent("Podcast Episode",
                "Play",
                "Podcast38824");
        return true;
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        // get an instance of LocalBroadcastManager
        localBroadcastManager = LocalBroadcastManager.getInstance(this);

        // choose the toolbar title
        setToolbarTitle(R.string.Podcast38824_activity_title);

        // replace the stub with the proper view (which may be null)
        ViewStub stub = (ViewStub)findViewById(R.id.music_controls);
        if (stub != null) {
            // resolve the layout and id
            stub.setLayoutResource(R.layout.episode_controls);
            // With NO_ID the inflated root keeps the id from its own layout instead of being given
            // one here.
            stub.setInflatedId(View.NO_ID);

            // inflate the stub and hide it if nothing was inflated
            if (stub.inflate() == null) {
                stub.setVisibility(View.GONE);
            }
        }

        // get a reference to the play and pause buttons and set the click listener
        // also register these for a context menu with a long click
        if (playButton == null) {
            playButton = (ImageButton)findViewById(R.id.play);
        }
        if (playButton != null) {
            playButton.setOnClickListener(playClickListener);
            registerForContextMenu(playButton);
        }

        if (pauseButton == null) {
            pauseButton = (ImageButton)findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setOnClickListener(pauseClickListener);
            registerForContextMenu(pauseButton);
        }

        // get a reference to the buttons view and register for the context menu
        if (buttonsView == null) {
            buttonsView = findViewById(R.id.buttons);
        }
        if (buttonsView != null) {
            registerForContextMenu(buttonsView);
        }

        // get the podcast instance ID
        if (podcastId == -1) {
            // The podcast id is looked up once and kept for the life of the instance.
            podcastId = AppInfo.getActivityIndex(this, "com.mivorio.dev128364.app129234.Podcast38824");
        }

        // load all of the information
        if (savedInstanceState != null) {
            trackIndex = savedInstanceState.getInt("Track");
            if (playlist != null && trackIndex != -1) {
                loadTrack(trackIndex);
            }
        }

        // get the intent that launched us
        if (playlist != null && trackIndex == -1) {
            Intent launcherIntent = getIntent();
            if (launcherIntent != null) {
                int newTrackIndex = launcherIntent.getIntExtra("TRACK_INDEX", -1);
                playlist = Podcast38824_PlaylistManager.getCurrentPlaylist();
                loadTrack(newTrackIndex);
            }
        }

        // try to load the advertising  banner
        AdLoader.loadAd(this, (LinearLayout)findViewById(R.id.contentAdLayout), ViewUtils.ScrollDirection.NONE, false);

        // ensure the volume controls work, even when audio is paused
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        // use the default color
        applyToolbarTint(-1);
    }

    /**
     * Create a context menu for the playback controls.
     */
    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        super.onCreateContextMenu(menu, v, menuInfo);

        // if menu is null, abort here
        if (menu == null) {
            return;
        }

        // set the title
        menu.setHeaderTitle(R.string.audio_context_menu_title);

        // Without a cache service or a playlist, the menu has only its title.
        if (cacheService == null || playlist == null) {
            return;
        }

        // the context
        AudioItem audio = playlist.getItem(this.trackIndex);
        // Enclosures without a ready file get the download, cancel and stream options. Everything
        // else gets the play, pause and stop options.
        if ((audio != null && audio.isDownloadable()) && !cacheService.isFileReady(getCurrentUrl()) ) {
            // this is an enclosed audio, plus it's not downloaded (or cached)
            // if downloading is enabled show the Download and Play option
            // and/or the Download option
            if (downloadEnabled && canDownload(getCurrentUrl())) {
                addMenuItem(menu, CONTEXT_MENU_PLAY_DOWNLOAD, R.string.audio_context_menu_download_and_play);
                addMenuItem(menu, CONTEXT_MENU_DOWNLOAD, R.string.audio_context_menu_download);
            }

            // if downloading, can cancel the download
            if (isQueuedOrDownloading(getCurrentUrl())) {
                addMenuItem(menu, CONTEXT_MENU_CANCEL_DOWNLOAD, R.string.audio_context_menu_cancel_download);
            }

            // show the stream option
            boolean showStream;
            if (cacheService != null) {
                CacheState status = cacheService.getStatus(getCurrentUrl());
                // Streaming is offered only when the file is not already streaming, downloading,
                // downloaded, playing or paused.
                showStream = (status != CacheState.STREAMING) &&
                             (status != CacheState.DOWNLOADING) &&
                             (status != CacheState.DOWNLOADED) &&
                             (status != CacheState.PLAYING) &&
                             (status != CacheState.PAUSED);
            } else {
                showStream = false;
            }
            if (showStream) {
                addMenuItem(menu, CONTEXT_MENU_STREAM, R.string.audio_context_menu_stream);
            }

            // if this playlist is playing audio from this section, show the pause
            // item as an option
            if (isCurrentPlaying() && audioService.isPlaying()) {
                addMenuItem(menu, CONTEXT_MENU_PAUSE, R.string.audio_context_menu_pause);
            }

            // if this playlist is playing or paused at this section, show the stop
            // item as an option
            if (isCurrentPlaying() && (audioService.isPlaying() || audioService.isPaused())) {
                addMenuItem(menu, CONTEXT_MENU_STOP, R.string.audio_context_menu_stop);
            }

        } else if (audioService == null) {
            // no audio service, show the play context item
            if (!isCurrentPlaying() || !audioService.isPlaying()) {
                addMenuItem(menu, CONTEXT_MENU_PLAY, R.string.audio_context_menu_play);
            }

        } else {
            // there is an audio service, show play/pause/stop context items
            if (!isCurrentPlaying() || !audioService.isPlaying()) {
                addMenuItem(menu, CONTEXT_MENU_PLAY, R.string.audio_context_menu_play);
            }

            // if this playlist is playing audio from this section, show the pause
            // item as an option
            if (isCurrentPlaying() && audioService.isPlaying()) {
                addMenuItem(menu, CONTEXT_MENU_PAUSE, R.string.audio_context_menu_pause);
            }

            // if this playlist is playing or paused at this section, show the stop
            // item as an option
            if (isCurrentPlaying() && (audioService.isPlaying() || audioService.isPaused())) {
                addMenuItem(menu, CONTEXT_MENU_STOP, R.string.audio_context_menu_stop);
            }
        }

        // if the main SeekBar position is greater than zero, enable the "Go to Beginning" menu item
        if (seekBar != null && seekBar.getProgress() > 0) {
            addMenuItem(menu, CONTEXT_MENU_REWIND, R.string.audio_context_menu_rewind);
        }

        // if the file is downloaded then we can delete it
        if (cacheService.isFileReady(getCurrentUrl())) {
            addMenuItem(menu, CONTEXT_MENU_DELETE, R.string.audio_context_menu_delete);
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // inflate the menu
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.podcast_episode_options_menu, menu);

        // cache the menu items so we can change visibility or state later
        goToTrackItem = menu.findItem(R.id.goto_current_track);
        downloadItem = menu.findItem(R.id.download);
        cancelDownloadItem = menu.findItem(R.id.cancel_download);
        deleteItem = menu.findItem(R.id.delete);

        // show the "Share" icon in the title bar
        if (showShareAction) {
            MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null) {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (shareItem != null) {
                    shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            // remove the item
            menu.removeItem(R.id.share);
        }

        // call the parent method to show the overflow menu icon
        return super.onCreateOptionsMenu(inflater, menu, true);
    }

    /*
    * This method is called after a delayed ad loading attempt.
    */
    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdLoader.loadAd(this, (LinearLayout)findViewById(R.id.contentAdLayout), ViewUtils.ScrollDirection.NONE, false);
    }

    @Override
    public void onDestroy(){
        // call the superclass method
        super.onDestroy();
    }

    @Override
    public void onNewIntent(Intent intent) {
        // store the new intent so it will be returned by getIntent() later

        if (intent != null) {
            // Stored so that later getIntent() calls see this intent. The playlist changes only
            // when the manager returns one, and an index of -1 leaves the shown track alone.
            setIntent(intent);

            Playlist newList = Podcast38824_PlaylistManager.getCurrentPlaylist();

            if (newList != null) {
                playlist = newList;
            }

            int newIndex = intent.getIntExtra("TRACK_INDEX", -1);
            if (newIndex != -1) {
                loadTrack(newIndex);
            }
        }
    }

    /**
     * Respond to clicks on the various menu items.
     * @param item A MenuItem that was clicked
     * @return true if we handled the click here, false if we did not
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        switch (item.getItemId()) {
            case R.id.goto_current_track:
                // add action
                int index;

                if (playlist != null) {
                    index = playlist.getCurrentIndex();
                    // A current index of -1 means the playlist has no current track.
                    if (index != -1) {
                        loadTrack(index);
                    } else {
                        Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
                return true;

            case R.id.download:
                if (cacheService != null) {
                    cacheService.startDownload(getCurrentUrl(), false);
                } else {
                    Intent cacheIntent = new Intent("com.mivorio.dev128364.app129234.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                    cacheIntent.putExtra("com.mivorio.dev128364.app129234.extra.FROM_URI", getCurrentUrl());
                    cacheIntent.putExtra("com.mivorio.dev128364.app129234.extra.AUTOPLAY", false);
                    startService(cacheIntent);
                }
                return true;

            case R.id.cancel_download:
                if (cacheService != null) {
                    cacheService.cancelDownload(getCurrentUrl());
                }
                return true;

            case R.id.delete:
                if (cacheService != null) {
                    cacheService.deleteCachedFile(getCurrentUrl());
                } else {
                    // service isn't loaded, request the delete using an intent
                    Intent cacheIntent = new Intent("com.mivorio.dev128364.app129234.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                    cacheIntent.putExtra("com.mivorio.dev128364.app129234.extra.FROM_URI", getCurrentUrl());
                    startService(cacheIntent);
                }
                return true;

            case R.id.share:
                String text = "";
                String title = getTitle().toString();

                if (playlist != null) {
                    // get the current AudioItem and generate a detailed string for it
                    AudioItem audio = playlist.getItem(this.trackIndex);

                    // The shared text is the title, then a parenthesised list of author, album and
                    // date, then the url. For example: "Episode 5 (Ann, Radio)" followed by the
                    // url. An unparsable date is dropped.
                    if (audio != null) {
                        String itemTitle = audio.title;
                        String author = audio.artist;
                        String album = audio.album;
                        String pubDate = audio.year;
                        boolean hasAuthor = (author != null && author.length() > 0);
                        boolean hasAlbum = (album != null && album.length() > 0);
                        boolean hasDate = (pubDate != null && pubDate.length() > 0);

                        if (hasAuthor || hasAlbum || hasDate) {
                            String details = itemTitle + " (";
                            if (hasAuthor) {
                                details = details + author;
                                if (hasAlbum) {
                                    details = details + ", " + album;
                                }
                                if (hasDate) {
                                    Date date = DateParser.parse(pubDate);
                                    if (date != null) {
                                        details = details + ", " + DateUtils.formatDateTime(this, date.getTime(),
                                                DateUtils.FORMAT_ABBREV_ALL | DateUtils.FORMAT_SHOW_DATE);
                                    }
                                }
                            } else if (hasAlbum) {
                                details = details + album;
                                if (hasDate) {
                                    Date date = DateParser.parse(pubDate);
                                    if (date != null) {
                                        details = details + ", " + DateUtils.formatDateTime(this, date.getTime(),
                                                DateUtils.FORMAT_ABBREV_ALL | DateUtils.FORMAT_SHOW_DATE);
                                    }
                                }
                            } else if (hasDate) {
                                Date date = DateParser.parse(pubDate);
                                if (date != null) {
                                    details = details + DateUtils.formatDateTime(this, date.getTime(),
                                            DateUtils.FORMAT_ABBREV_ALL | DateUtils.FORMAT_SHOW_DATE);
                                }
                            }
                            itemTitle = details + ")";
                        }
                        text = itemTitle + " " + audio.url;
                    }
                    // With a playlist but no item for the track, the shared title becomes the
                    // empty text.
                    title = text;
                }

                // build the share message
                String message = getString(R.string.listening_to, title);

                Intent sendIntent = new Intent(Intent.ACTION_SEND);
                sendIntent.setType("text/plain");
                sendIntent.putExtra(Intent.EXTRA_TEXT, message);
                startActivity(sendIntent);
                return true;

            case R.id.preferences:
                sendIntent = new Intent(this, PodcastPreferences.class);
                startActivity(sendIntent);
                return true;

            case R.id.stop:
                if (isPlaylistPlaying()) {
                    // stop the service
                    Intent stopIntent = new Intent("com.mivorio.dev128364.app129234.audio.action.STOP", null, getApplicationContext(), AudioService.class);
                    startService(stopIntent);
                }
                return true;

            case R.id.rewind:
                if (isPlaylistPlaying()) {
                    // set the main SeekBar position
                    audioService.seekTo(0);

                    // also store this in the section
                    if (cacheService != null && playlist != null) {
                        AudioItem audio = playlist.getCurrentItem();
                        if (audio != null) {
                            cacheService.setProgress(audio.url, 0);
                        }
                    }

                    // set the progress if the main SeekBar is available
                    if (getSeekBar() != null) {
                        if (isCurrentPlaying()) {
                            seekBar.setProgress(0);
                            setCurrentTime("0:00");
                        }
                    }
                }
                return true;

            default:
                // if we didn't handle this item, let the superclass attempt to handle it
                return super.onOptionsItemSelected(item);
        }
    }

    @Override
    public void onPause(){
        // call the superclass method
        super.onPause();
    }

    /*
    * Respond to a request to prepare the menu for display.
    * @param menu The menu being displayed
    * @return boolean Return false if nothing is to be displayed, otherwise return true.
    */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        if (goToTrackItem != null) {
            // decide now whether we should show "Go to current track"
            if (playlist != null && audioService != null) {
                boolean isPlaylistPlaying = playlist.isSameAs(audioService.getPlaylist());
                int currentTrackIndex = playlist.getCurrentIndex();
                // "Go to current track" appears only while the service holds this playlist and its
                // current track is a different one.
                boolean showIt = (isPlaylistPlaying && currentTrackIndex != -1 && currentTrackIndex != trackIndex);
                goToTrackItem.setVisible(showIt);
            } else {
                goToTrackItem.setVisible(false);
            }
        }

        if (downloadEnabled && cacheService != null && playlist != null) {
            String fileUrl = getCurrentUrl();
            AudioItem audio = playlist.getItem(this.trackIndex);
            boolean showIt = (audio != null && audio.isDownloadable() && !cacheService.isFileReady(fileUrl));

            if (downloadItem != null) {
                downloadItem.setVisible(showIt && canDownload(fileUrl));
            }
            if (cancelDownloadItem != null) {
                cancelDownloadItem.setVisible(showIt && isQueuedOrDownloading(fileUrl));
            }
            if (deleteItem != null) {
                showIt = (audio != null && audio.isDownloadable() && cacheService.isFileReady(getCurrentUrl()));
                deleteItem.setVisible(showIt);
            }
        } else {
            // turn off all of these items since this is not enabled
            if (downloadItem != null) {
                downloadItem.setVisible(false);
            }
            if (cancelDownloadItem != null) {
                cancelDownloadItem.setVisible(false);
            }
            if (deleteItem != null) {
                deleteItem.setVisible(false);
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    public void onResume() {
        // call the superclass method
        super.onResume();
    }

    /**
     * Save the trackIndex value as the "Track".
     *
     * @param outState Bundle
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // This key is read back in onCreate. It lets the shown track survive recreation ahead of
        // the intent's TRACK_INDEX.
        outState.putInt("Track", trackIndex);
    }

    @Override
    public void onStart() {
        // call the superclass method
        super.onStart();

        // get the current playlist
        if (playlist == null) {
            playlist = Podcast38824_PlaylistManager.getCurrentPlaylist();
        }

        // load the intent track index
        if (playlist != null) {
            int newIndex;

            // A track already shown takes priority over the launch intent, so returning to the
            // activity does not jump back to the first requested track.
            if (trackIndex != -1) {
                newIndex = trackIndex;
                loadTrack(newIndex);
            } else {
                Intent launcherIntent = getIntent();
                if (launcherIntent != null) {
                    newIndex = launcherIntent.getIntExtra("TRACK_INDEX", -1);
                    if (newIndex != -1) {
                        loadTrack(newIndex);
                    }
                }
            }
        }

        // load the default play mode
        playMode = PodcastPreferences.getDefaultPlayMode(this);

        // serviceConnecting blocks a second bind when onStart runs again before the first
        // connection has been reported.
        if (!serviceBound && !serviceConnecting) {
            // bind the audio service
            serviceConnecting = true;
            Intent service = new Intent("com.mivorio.dev128364.app129234.audio.action.START", null, getApplicationContext(), AudioService.class);
            service.putExtra("com.mivorio.dev128364.app129234.extra.PLAYER_TYPE", 2);
            bindService(service, audioConnection, Context.BIND_AUTO_CREATE);
        }

        // The cache service is started as well as bound, so it keeps running after the unbind in
        // onStop. If it is already bound, only the cache files are reconfigured.
        if (!cacheBound && !cacheBindRequested) {
            // start and bind the cache service
            cacheBindRequested = true;
            Intent service = new Intent("com.mivorio.dev128364.app129234.AudioCache.action.START", null, getApplicationContext(), AudioCacheService.class);
            startService(service);
            bindService(service, cacheConnection, Context.BIND_IMPORTANT | Context.BIND_AUTO_CREATE);
        } else if (cacheBound && cacheService != null) {
            // configure the cache file if the service is already running
            cacheService.switchFile("audio_cache.dat");
            // request this activity's playlist so it will be updated
            cacheService.preloadFile("Podcast38824_cache.dat");
        }

        // Each receiver is registered only while its field is null. onStop unregisters it and
        // clears the field, so every start and stop pair registers exactly once.
        if (audioServiceReceiver == null) {
            // register for audio service broadcasts
            IntentFilter audioFilter = new IntentFilter("com.mivorio.dev128364.app129234.broadcast.STATE_CHANGED");
            audioFilter.addAction("com.mivorio.dev128364.app129234.broadcast.NOW_PLAYING_TEXT_CHANGED");
            audioFilter.addAction("com.mivorio.dev128364.app129234.broadcast.POSITION_CHANGED");
            audioFilter.addAction("com.mivorio.dev128364.app129234.broadcast.TRACK_CHANGED");
            audioFilter.addAction("com.mivorio.dev128364.app129234.broadcast.ERROR");
            audioFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                localBroadcastManager.registerReceiver(audioServiceReceiver, audioFilter);
            }
        }

        if (fileDownloaderReceiver == null) {
            // register for file downloader intents
            IntentFilter downloaderFilter = new IntentFilter("com.mivorio.dev128364.app129234.FileDownloader.broadcast.DOWNLOADED");
            downloaderFilter.addAction("com.mivorio.dev128364.app129234.FileDownloader.broadcast.PROGRESS");
            downloaderFilter.addAction("com.mivorio.dev128364.app129234.FileDownloader.broadcast.CANCELLED");
            downloaderFilter.addAction("com.mivorio.dev128364.app129234.FileDownloader.broadcast.ERROR");
            downloaderFilter.addCategory(Intent.CATEGORY_DEFAULT);
            fileDownloaderReceiver = new FileDownloaderReceiver();
            if (fileDownloaderReceiver != null) {
                localBroadcastManager.registerReceiver(fileDownloaderReceiver, downloaderFilter);
            }
        }

        if (audioCacheReceiver == null) {
            // register for audio cache service broadcasts
            IntentFilter cacheFilter = new IntentFilter("com.mivorio.dev128364.app129234.AudioCache.broadcast.DOWNLOADED");
            cacheFilter.addAction("com.mivorio.dev128364.app129234.AudioCache.broadcast.STATUS_CHANGE");
            cacheFilter.addAction("com.mivorio.dev128364.app129234.AudioCache.broadcast.ALREADY_IN_CACHE");
            cacheFilter.addAction("com.mivorio.dev128364.app129234.AudioCache.broadcast.DELETED");
            cacheFilter.addAction("com.mivorio.dev128364.app129234.AudioCache.broadcast.CANCELLED");
            cacheFilter.addAction("com.mivorio.dev128364.app129234.AudioCache.broadcast.ERROR");
            cacheFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioCacheReceiver = new AudioCacheServiceReceiver();
            if (audioCacheReceiver != null) {
                localBroadcastManager.registerReceiver(audioCacheReceiver, cacheFilter);
            }
        }

        // setup the UI with progress if the audio service is active
        updateProgressUi();
    }

    @Override
    public void onStop() {
        // call the superclass method
        super.onStop();

        // inform the service it should save the cache
        AudioCacheService.requestSave(this, cacheService);

        // unbind the service
        if (serviceBound) {
            unbindService(audioConnection);
            serviceBound = false;
            serviceConnecting = false;
            audioService = null;
        }

        // unbind the cache service
        if (cacheBound) {
            unbindService(cacheConnection);
            cacheBound = false;
            cacheBindRequested = false;
            cacheService = null;
        }

        // unsubscribe from the audio service broadcasts
        if (audioServiceReceiver != null) {
            localBroadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }

        // unsubscribe from the file downloader service broadcasts
        if (fileDownloaderReceiver != null) {
            localBroadcastManager.unregisterReceiver(fileDownloaderReceiver);
            fileDownloaderReceiver = null;
        }

        // unsubscribe from the audio cache service broadcasts
        if (audioCacheReceiver != null) {
            localBroadcastManager.unregisterReceiver(audioCacheReceiver);
            audioCacheReceiver = null;
        }

        // clear the cached view references
        statusText = null;
        seekBar = null;
    }

    /**
     * The method called when the toolbar is ready. If a background color
     * is supplied it is applied to the controls and header.
     *
     * @param backgroundColor  The background color value of the swatch.
     * @param bodyTextColor Body text value supplied by the swatch
     */
    @Override
    protected void onToolbarSwatchReady(int backgroundColor, int bodyTextColor) {
        // set the saved color
        if (backgroundColor != -1) {
            toolbarColor = backgroundColor;

            LinearLayout layout = (LinearLayout)findViewById(R.id.music_controls);
            if (layout != null) {
               layout.setBackgroundColor(toolbarColor);
            }

            layout = (LinearLayout)findViewById(R.id.episode_header);
            if (layout != null) {
               layout.setBackgroundColor(toolbarColor);
            }
        }

        // apply the new tint
        applyToolbarTint(bodyTextColor);
    }

    /**
     * Set the content view associated with this activity.
     */
    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_episode_main);
    }

    //
    // Private methods
    //

    private CacheState resolveCacheState(String fileUrl, CacheState fallback)
    {
        CacheState status = (cacheService != null) ? cacheService.getStatus(fileUrl) : CacheState.NONE;
        return (status != CacheState.NONE) ? status : fallback;
    }

    private void applyToolbarTint(int textColor) {
        // -1 selects the theme color. If the theme attribute resolves to 0, tintColor keeps its
        // previous value.
        if (textColor == -1) {
            // use the color of the toolbar theme
            int style = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
            if (style != 0) {
                Context toolbarStyle = ThemeUtils.getThemedContext(this, style);
                tintColor = ThemeUtils.getPrimaryTextColor(toolbarStyle);
            }
        } else {
            tintColor = textColor;
        }

        ImageView imageView = (ImageView)findViewById(R.id.play);
        if (imageView != null) {
            // set the new color
            imageView.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
        }

        imageView = (ImageView)findViewById(R.id.pause);
        if (imageView != null) {
            // set the new color
            imageView.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
        }

        TextView textView = (TextView)findViewById(R.id.time_current);
        if (textView != null) {
            // set the new color
            textView.setTextColor(tintColor);
        }

        textView = (TextView)findViewById(R.id.status_text);
        if (textView != null) {
            // set the new color
            textView.setTextColor(tintColor);
        }

        textView = (TextView)findViewById(R.id.time_total);
        if (textView != null) {
            // set the new color
            textView.setTextColor(tintColor);
        }

        textView = (TextView)findViewById(R.id.track_text);
        if (textView != null) {
            // set the new color
            textView.setTextColor(tintColor);
        }

        textView = (TextView)findViewById(R.id.date_text);
        if (textView != null) {
            // set the new color
            textView.setTextColor(tintColor);
        }
    }

    private void startAudioIntent(Intent intent) {
        // send the intent to the audio service
        startService(intent);

        // The service is bound with the same intent when it is not yet bound, so progress can be
        // monitored. When it is already bound, only the UI is refreshed.
        if (!serviceBound) {
            // start monitoring the service progress
            serviceConnecting = true;
            bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
        } else {
            // setup the UI with new progress
            updateProgressUi();
        }
    }

    // add a context menu item unless it is already there
    private static void addMenuItem(ContextMenu menu, int itemId, int resId) {
        // add if the item doesn't exist
        if (menu.findItem(itemId) == null) {
            // add the item
            menu.add(Menu.NONE, itemId, 0, resId);
        }
    }

    // show the label of a cache state, or nothing for stopped and ready
    private void showCacheStatus(CacheState status) {
        if (statusText == null) {
            statusText = (TextView)findViewById(R.id.status_text);
        }
        if (statusText != null) {
            // STOPPED and READY leave the status line empty. Every other state shows its label.
            switch (status) {
                case STOPPED:
                case READY:
                    statusText.setText("");
                    break;
                default:
                    statusText.setText(status.getDisplayText(this));
                    break;
            }
        }
    }

    // show a text in the status view
    private void showStatusMessage(String message) {
        if (statusText == null) {
            statusText = (TextView)findViewById(R.id.status_text);
        }
        if (statusText != null) {
            statusText.setText(message);
        }
    }

    // show the download progress bar while the download is incomplete
    private void updateDownloadProgress(int downloaded, int total) {
        if (downloadProgress == null) {
            downloadProgress = (ProgressBar)findViewById(R.id.download_progress);
        }

        if (downloadProgress != null) {
            // The maximum is set first so progress is not clamped to an old maximum. The bar shows
            // only while the download is incomplete: 40 of 100 is visible, 100 of 100 is hidden,
            // and 0 of 0 is hidden.
            downloadProgress.setMax(total);
            downloadProgress.setProgress(downloaded);
            downloadProgress.setVisibility((downloaded < total) ? View.VISIBLE : View.GONE);
        }
    }

    private void hideDownloadProgress() {
        if (downloadProgress == null) {
            downloadProgress = (ProgressBar)findViewById(R.id.download_progress);
        }

        if (downloadProgress != null) {
            downloadProgress.setVisibility(View.GONE);
        }
    }

    // restore the saved playback position of a file from the cache
    private void restoreDownloadProgress(String url) {
        if (cacheService != null) {
            // set the progress
            int position = cacheService.getCacheIndex(url);
            if (position > 0 && getSeekBar() != null) {
                seekBar.setProgress((int)(position));
                setCurrentTime(TimeFormatter.formatTime(position));
            }
        }
    }

    private void setTotalTime(String time) {
        if (totalTimeText == null) {
            totalTimeText = (TextView)findViewById(R.id.time_total);
        }
        if (totalTimeText != null) {
            totalTimeText.setText(time);
        }
    }

    private void setCurrentTime(String time) {
        if (currentTimeText == null) {
            currentTimeText = (TextView)findViewById(R.id.time_current);
        }
        if (currentTimeText != null) {
            currentTimeText.setText(time);
        }
    }

    // true if the shown track is the playlist's current track
    private boolean isCurrentTrack() {
        return (playlist != null) && (playlist.getCurrentIndex() == trackIndex);
    }

    // update the controls from the current state of the audio service
    private void syncWithService() {
        if (audioService != null) {
            updatePlayButtons(audioService.isPlaying());

            // update the cache status
            AudioService.PlayerState state = audioService.getPlayerState();
            if (state == AudioService.PlayerState.Playing) {
                updateProgressUi();
                stopBlink();
                // show the current status the file/track that is playing or streaming
                showCacheStatus(resolveCacheState(getCurrentUrl(), CacheState.PLAYING));

            } else if (state == AudioService.PlayerState.Paused) {
                startBlink();
                showCacheStatus(CacheState.PAUSED);

            } else if (state == AudioService.PlayerState.Stopped) {
                resetProgress();
                stopBlink();
                showCacheStatus(resolveCacheState(getCurrentUrl(), CacheState.STOPPED));

            } else if (state == AudioService.PlayerState.Preparing) {
                stopBlink();

                // "Buffering" is shown only for enclosures whose file is not ready in the cache,
                // or when there is no cache service.
                if (playlist != null) {
                    AudioItem audio = playlist.getItem(trackIndex);
                    if (audio != null) {
                        if (audio.isDownloadable() &&
                                ((cacheService == null) || (!(cacheService.isFileReady(audio.url)))) ) {
                            showStatusMessage(getString(R.string.buffering));
                        }
                    }
                }
            }
        }
    }

    // update the controls for a player state reported by the audio service
    private void applyPlayerState(AudioService.PlayerState state) {
        // Only Playing shows the Pause button. Preparing, Paused and Stopped show Play.
        updatePlayButtons(state == AudioService.PlayerState.Playing);

        if (state == AudioService.PlayerState.Playing) {
            updateProgressUi();
            stopBlink();
            showCacheStatus(resolveCacheState(getCurrentUrl(), CacheState.PLAYING));

        } else if (state == AudioService.PlayerState.Paused) {
            startBlink();
            showCacheStatus(CacheState.PAUSED);

        } else if (state == AudioService.PlayerState.Stopped) {
            resetProgress();
            stopBlink();
            showCacheStatus(resolveCacheState(getCurrentUrl(), CacheState.STOPPED));

        } else if (state == AudioService.PlayerState.Preparing) {
            stopBlink();

            if (playlist != null) {
                AudioItem audio = playlist.getItem(trackIndex);
                if (audio != null && audio.isDownloadable() &&
                        ((cacheService == null) || (!(cacheService.isFileReady(audio.url))))) {
                    showStatusMessage(getString(R.string.buffering));
                }
            }
        }
    }

    // store a cache state for a file, together with the player position if it plays this track
    private void setCacheStatusFor(String fileUrl, CacheState status) {
        if (fileUrl != null && cacheService != null && playlist != null) {
            int position = isCurrentPlaying() ? audioService.getPosition() : -1;
            if (position != -1) {
                cacheService.setProgressAndStatus(fileUrl, position, status);
                return;
            }
            cacheService.setStatus(fileUrl, status);
        }
    }

    // show either the play or the pause button
    private void updatePlayButtons(boolean playing) {
        if (playButton == null) {
            playButton = (ImageButton)findViewById(R.id.play);
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton)findViewById(R.id.pause);
        }
        if (buttonsView == null) {
            buttonsView = findViewById(R.id.buttons);
        }

        // a click on the buttons area pauses while playing, otherwise plays
        if (buttonsView != null) {
            // A click on the buttons area pauses while playing and plays otherwise. The listener
            // is swapped each time the state changes.
            buttonsView.setOnClickListener(playing ? pauseClickListener : playClickListener);
        }

        // hide/show play/pause button
        if (playButton != null) {
            playButton.setVisibility(playing ? View.GONE : View.VISIBLE);
        }
        if (pauseButton != null) {
            pauseButton.setVisibility(playing ? View.VISIBLE : View.GONE);
        }
    }

    /**
     * Returns false without a cache service, and for QUEUED, DOWNLOADING, DOWNLOADED and PLAYING.
     * Other states, such as NONE, CANCELLED, ERROR, PAUSED and STREAMING, allow a download.
     */
    private boolean canDownload(String fileUrl) {
        if (cacheService == null) {
            return false;
        }

        CacheState status = cacheService.getStatus(fileUrl);
        return (status != CacheState.QUEUED &&
                status != CacheState.DOWNLOADING &&
                status != CacheState.DOWNLOADED &&
                status != CacheState.PLAYING);
    }

    private boolean isQueuedOrDownloading(String fileUrl) {
        if (cacheService == null) {
            return false;
        }

        CacheState status = cacheService.getStatus(fileUrl);
        return (status == CacheState.QUEUED ||
                status == CacheState.DOWNLOADING);
    }

    private boolean isDownloading(String fileUrl) {
        if (cacheService == null) {
            return false;
        }

        CacheState status = cacheService.getStatus(fileUrl);
        return (status == CacheState.DOWNLOADING);
    }

    private CacheState getCacheStatus(String fileUrl) {
        return (cacheService != null) ? cacheService.getStatus(fileUrl) : CacheState.NONE;
    }

    // true if the audio service is playing this playlist
    private boolean isPlaylistPlaying() {
        return (audioService != null) && (playlist != null) && playlist.isSameAs(audioService.getPlaylist());
    }

    // true if the audio service is on the shown track of this playlist
    private boolean isCurrentPlaying() {
        return (audioService != null) &&
                (playlist != null) &&
                playlist.isSameAs(audioService.getPlaylist()) &&
                (audioService.trackIndex == trackIndex);
    }

    /**
     * A null or empty url never matches. Broadcasts without a file therefore never match a screen
     * that has no track loaded.
     */
    private boolean isCurrentFile(String url) {
        // test for url.length() then compare
        return (url != null && url.length() > 0) && url.equals(getCurrentUrl());
    }

    // url of the shown track, or an empty string
    private String getCurrentUrl() {
        String url = "";
        if (playlist != null) {
            AudioItem audio = playlist.getItem(trackIndex);
            if (audio != null) {
                url = audio.url;
            }
        }

        return url;
    }

    /**
     * An index with no item is ignored, and trackIndex keeps its old value. For example, index 0
     * of a 12-item playlist shows the 1 and 12 values in the x_of_y text.
     */
    private void loadTrack(int audioTrackIndex) {
        // set the title, description, etc.
        if (playlist != null) {
            AudioItem audio = playlist.getItem(audioTrackIndex);
            if (audio != null) {
                trackIndex = audioTrackIndex;
                String title = audio.title;
                String description = audio.description;
                String date = "";
                // podcast items have no artist to show
                String artist = "";

                // attempt to get a relative date string for view
                if (audio.year != null && audio.year.length() > 0) {
                    Date parsedDate = DateParser.parse(audio.year);
                    Date now = new Date();
                    // The date is shown relative to now at minute resolution. A date that cannot
                    // be parsed is shown as the raw text.
                    if (parsedDate != null) {
                        date = DateUtils.getRelativeTimeSpanString(parsedDate.getTime(),
                                now.getTime(),
                                DateUtils.MINUTE_IN_MILLIS,
                                DateUtils.FORMAT_ABBREV_RELATIVE | DateUtils.FORMAT_ABBREV_MONTH)
                                .toString();
                    } else {
                        date = audio.year;
                    }
                }

                TextView textView = (TextView)findViewById(R.id.title_text);
                if (textView != null) {
                    textView.setText(title);
                }

                textView = (TextView)findViewById(R.id.track_text);
                if (trackIndex != -1 && playlist != null) {
                    String progress = getString(R.string.x_of_y, (trackIndex + 1), playlist.size());
                    if (textView != null) {
                        textView.setText(progress);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }

                textView = (TextView)findViewById(R.id.date_text);
                if (date != null && date.length() > 0) {
                    if (textView != null) {
                        textView.setText(date);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }

                textView = (TextView)findViewById(R.id.description_text);
                if (textView != null) {
                    textView.setText((description == null) ? getString(R.string.no_description) : description);
                }

                textView = (TextView)findViewById(R.id.artist_heading);
                View lineView = findViewById(R.id.artist_line);
                TextView artistText = (TextView)findViewById(R.id.artist_text);
                if (artist.length() > 0) {
                    if (textView != null) {
                        textView.setVisibility(View.VISIBLE);
                    }
                    if (lineView != null) {
                        lineView.setVisibility(View.VISIBLE);
                    }
                    if (artistText != null) {
                        artistText.setText(artist);
                        artistText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                    if (lineView != null) {
                        lineView.setVisibility(View.GONE);
                    }
                    if (artistText != null) {
                        artistText.setVisibility(View.GONE);
                    }
                }

                // update the status/cache options
                updateCacheStatus(audio.url);
                // hide any download progress
                if (getCacheStatus(audio.url) != CacheState.DOWNLOADING) {
                    hideDownloadProgress();
                }
                // restore the saved position
                restoreDownloadProgress(audio.url);

                // set the total time if the duration is meaningful
                if (audio.duration > 0) {
                    setTotalTime(TimeFormatter.formatSeconds(audio.duration));
                    // set the duration of the SeekBar
                    if (getSeekBar() != null) {
                        // audio.duration is scaled by 1000 for the bar maximum. For example, 125
                        // gives a maximum of 125000, the same scale as the positions the service
                        // puts on this bar.
                        seekBar.setMax(audio.duration * 1000);
                    }
                }

                // enable/show the "Go to current track" menu item if applicable
                updateGoToTrackItem();
                // enable/show the download menu items if applicable
                updateDownloadMenuItems();
                // setup the playback UI if this is the section that is playing
                syncWithService();

                // track state information about the user selecting a track
                getActivityTitleForAnalytics();
                Analytics.trackEvent("Podcast (" + AppInfo.getActivityTitle(this, podcastId) + ")",
                        "Show Track",
                        title);
            }
        }
    }

    private void updateCacheStatus(String fileUrl) {
        if (cacheService != null) {
            CacheState status = cacheService.getStatus(fileUrl);
            showCacheStatus(status);
        }
    }

    private void updateGoToTrackItem() {
        // The menu is invalidated only when the visibility actually changes, so repeated track
        // loads do not rebuild it.
        if (goToTrackItem != null) {
            boolean currentlyShown = goToTrackItem.isVisible();
            boolean showIt = (audioService != null && trackIndex != -1 && isPlaylistPlaying() && !isCurrentTrack());

            if (currentlyShown != showIt) {
                goToTrackItem.setVisible(showIt);
                supportInvalidateOptionsMenu();
            }
        }
    }

    /**
     * Without a cache service or a playlist, every download item is hidden. In all cases the menu
     * is invalidated only when some visibility changed.
     */
    private void updateDownloadMenuItems() {
        if (cacheService == null || playlist == null) {
            // hide all the items
            boolean invalidate = false;

            if ((downloadItem != null) && (downloadItem.isVisible())) {
                downloadItem.setVisible(false);
                invalidate = true;
            }
            if ((cancelDownloadItem != null) && (cancelDownloadItem.isVisible())) {
                cancelDownloadItem.setVisible(false);
                invalidate = true;
            }
            if ((deleteItem != null) && (deleteItem.isVisible())) {
                deleteItem.setVisible(false);
                invalidate = true;
            }

            if (invalidate) {
                supportInvalidateOptionsMenu();
            }
            return;
        }

        // showIt limits the download items to enclosures whose file is not ready yet.
        boolean invalidate = false;
        String fileUrl = getCurrentUrl();
        AudioItem audio = playlist.getItem(this.trackIndex);
        boolean showIt = (audio != null && audio.isDownloadable() && !cacheService.isFileReady(fileUrl));

        if (downloadItem != null) {
            boolean currentlyShown = downloadItem.isVisible();
            boolean showDownload = (showIt && canDownload(fileUrl));
            if (currentlyShown != showDownload) {
                downloadItem.setVisible(showDownload);
                invalidate = true;
            }
        }
        if (cancelDownloadItem != null) {
            boolean currentlyShown = cancelDownloadItem.isVisible();
            boolean showCancel = (showIt && isDownloading(fileUrl));
            if (currentlyShown != showCancel) {
                cancelDownloadItem.setVisible(showCancel);
                invalidate = true;
            }
        }
        if (deleteItem != null) {
            boolean currentlyShown = deleteItem.isVisible();
            boolean showDelete = (audio != null && audio.isDownloadable() && cacheService.isFileReady(getCurrentUrl()));
            if (currentlyShown != showDelete) {
                deleteItem.setVisible(showDelete);
                invalidate = true;
            }
        }

        if (invalidate) {
            supportInvalidateOptionsMenu();
        }
    }

    // stop blinking the current time and leave it visible
    private void stopBlink() {
        // Leaving the text visible stops a blink that halted in its hidden phase from hiding the
        // time. Nothing happens until the time view has been looked up.
        if (blinkRunnable != null && currentTimeText != null) {
            blinkRunnable.stop();
            currentTimeText.setVisibility(View.VISIBLE);
        }
    }

    // start blinking the current time
    private void startBlink() {
        if (blinkRunnable != null) {
            blinkRunnable.start();
        }
    }

    private void pausePlayback() {
        if (audioService != null && playlist != null) {
            // Pausing applies only when the service is on this playlist and on the shown track.
            // The cache status is set to PAUSED before the PAUSE intent is sent.
            boolean isCurrent = (playlist.isSameAs(audioService.getPlaylist()) && (audioService.trackIndex == trackIndex));
            if (isCurrent) {
                if (cacheService != null) {
                    cacheService.setStatus(getCurrentUrl(), CacheState.PAUSED);
                }

                Intent pausingIntent = new Intent("com.mivorio.dev128364.app129234.audio.action.PAUSE", null, getApplicationContext(), AudioService.class);
                startService(pausingIntent);
            }
        }
    }

    private void startPlayback(PlayMode type) {
        // The track index must be valid for the playlist. Otherwise nothing is started, and no
        // status or analytics change.
        if (playlist == null || !playlist.isValidIndex(trackIndex)) {
            return;
        }

        // The playlist is handed to the service before the play intent, so the TRACK_INDEX extra
        // refers to this playlist.
        if (audioService != null) {
            // hand this playlist to the service before starting playback
            audioService.setPlaylist(playlist);
            audioService.playerType = 2;
            audioService.setAutoPlay(true);
        }

        AudioItem audio = playlist.getItem(trackIndex);

        if (audio != null) {
            // depending on the track type, choose between playing or downloading the file
            if (audio.isLocalFile() || audio.isAsset()) {
                // queue the play intent with the service
                Intent playIntent = new Intent("com.mivorio.dev128364.app129234.audio.action.PLAY", null, getApplicationContext(), AudioService.class);
                playIntent.putExtra("com.mivorio.dev128364.app129234.extra.TRACK_INDEX", trackIndex);
                playIntent.putExtra("com.mivorio.dev128364.app129234.extra.PLAYER_TYPE", 2);

                // The position is read from the bar, which was restored from the cache or dragged
                // by the user, so playback resumes where the bar shows. The same value is written
                // back to the cache for this url.
                int progress = getSeekPosition();
                playIntent.putExtra("com.mivorio.dev128364.app129234.extra.SEEK_TO", progress);
                if (cacheService != null) {
                    cacheService.setProgress(audio.url, progress);
                }

                showCacheStatus(CacheState.PLAYING);

                // now tell the service to play
                startAudioIntent(playIntent);

            } else if (!audio.type.isLiveStream() && audio.isDownloadable()) {
                // this is an audio track, enclosed file

                if (cacheService != null) {
                    boolean ready = cacheService.isFileReady(audio.url);

                    if (ready) {
                        // queue the play intent with the service
                        Intent playIntent = new Intent("com.mivorio.dev128364.app129234.audio.action.PLAY", null, getApplicationContext(), AudioService.class);
                        playIntent.putExtra("com.mivorio.dev128364.app129234.extra.TRACK_INDEX", trackIndex);
                        playIntent.putExtra("com.mivorio.dev128364.app129234.extra.PLAYER_TYPE", 2);

                        int progress = getSeekPosition();
                        playIntent.putExtra("com.mivorio.dev128364.app129234.extra.SEEK_TO", progress);
                        cacheService.setProgress(audio.url, progress);

                        CacheState status;
                        // The label reads STREAMING only when the service is already streaming
                        // this same file. Otherwise the ready file is shown as PLAYING.
                        if (audioService != null && audioService.getCurrentItem() != null && isCurrentFile(audioService.getCurrentItem().url) && audioService.isStreaming()) {
                            status = CacheState.STREAMING;
                        } else {
                            status = CacheState.PLAYING;
                        }
                        showCacheStatus(status);

                        // now tell the service to play
                        startAudioIntent(playIntent);
                    } else if (type == PlayMode.STREAM) {
                        // stream the track from its original location
                        // queue the play intent with the service
                        Intent playIntent = new Intent("com.mivorio.dev128364.app129234.audio.action.PLAY", null, getApplicationContext(), AudioService.class);
                        playIntent.putExtra("com.mivorio.dev128364.app129234.extra.TRACK_INDEX", trackIndex);
                        playIntent.putExtra("com.mivorio.dev128364.app129234.extra.PLAYER_TYPE", 2);

                        int progress = getSeekPosition();
                        playIntent.putExtra("com.mivorio.dev128364.app129234.extra.SEEK_TO", progress);
                        cacheService.setProgress(audio.url, progress);

                        CacheState status;
                        // This is the reverse of the ready case: the label reads PLAYING only when
                        // the service is already playing this file from the cache.
                        if (audioService != null && audioService.getCurrentItem() != null && isCurrentFile(audioService.getCurrentItem().url) && audioService.isPlayingFromCache()) {
                            status = CacheState.PLAYING;
                        } else {
                            status = CacheState.STREAMING;
                        }
                        showCacheStatus(status);

                        // now tell the service to play
                        startAudioIntent(playIntent);
                    } else { // download the track
                        // A download starts only if the state allows it, the url is non-empty and
                        // external storage is mounted. The seek position is stored first, so the
                        // saved position is in place before the download begins.
                        if (canDownload(audio.url)) {
                            String fileUrl = audio.url;

                            if (fileUrl != null && fileUrl.length() > 0) {
                                boolean mounted = CacheSettings.isStorageWritable();

                                if (mounted) {
                                    // set the seek position for the service
                                    cacheService.setProgress(audio.url, getSeekPosition());
                                    // start the download
                                    boolean okay = cacheService.queueDownload(fileUrl, false, true, Podcast38824.buildPendingPlayIntent(this, playlist, trackIndex, audio.title, IdGenerator.nextId()));
                                    if (!okay) {
                                        Toast.makeText(this, R.string.error_unable_to_start_download, Toast.LENGTH_LONG).show();
                                    }
                                } else {
                                    // tell the user about the problem
                                    Toast.makeText(this, R.string.error_external_storage_not_available, Toast.LENGTH_LONG).show();
                                }
                            }
                        }
                    }
                } else {
                    // tell the user there's a problem
                    Toast.makeText(this, R.string.error_unable_to_access_cache, Toast.LENGTH_LONG).show();
                }
            }
        }
    }

    // return the seek position for an audio track
    private int getSeekPosition() {
        int seekTo = 0;

        if (getSeekBar() != null) {
            seekTo = seekBar.getProgress();
        }

        return seekTo;
    }

    private void resetProgress() {
        if (seekBar == null) {
            seekBar = (SeekBar)findViewById(R.id.seekbar);
        }

        if (seekBar != null) {
            seekBar.setProgress(0);
        }

        setCurrentTime("0:00");
    }

    private void updateProgressUi() {
        seekBar = (SeekBar)findViewById(R.id.seekbar);

        if (seekBar != null) {
            // get a reference to the audio service and check if it's playing the current playlist
            AudioService current = audioService;
            if (current != null) {
                boolean same = (playlist != null && playlist.isSameAs(current.getPlaylist()));
                same = same && (current.trackIndex == trackIndex);

                // configure the bar to reflect this item
                if (current.isPrepared() && same) {
                    // The maximum is set before the progress, because a ProgressBar clamps
                    // progress to its current maximum.
                    seekBar.setMax(current.getDuration());

                    int position = current.getPosition();
                    if (position > 0) {
                        seekBar.setProgress(position);
                        setCurrentTime(TimeFormatter.formatTime(position));
                    } else {
                        seekBar.setProgress(0);
                        setCurrentTime("0:00");
                    }

                    // set the total duration or just zeroes if they aren't available
                    int duration = current.getDuration();
                    setTotalTime((duration > 0) ? TimeFormatter.formatTime(duration) : "0:00");

                    if (current.isPlaying()) {
                        // start progress bar updates
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                } else {
                    // the service isn't prepared for this track, show the saved position
                    // for this file if there is one

                    // get the audio
                    AudioItem audio = (playlist != null) ? playlist.getItem(trackIndex) : null;

                    if (cacheService != null && audio != null) {
                        int position = cacheService.getCacheIndex(audio.url);
                        if (position > 0) {
                            seekBar.setProgress(position);
                            setCurrentTime(TimeFormatter.formatTime(position));
                        } else {
                            seekBar.setProgress(0);
                            setCurrentTime("0:00");
                        }
                    } else {
                        seekBar.setProgress(0);
                    }
                }

                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public void onStartTrackingTouch(SeekBar seekBar) {
                        // NOTHING TO DO FOR THIS CALLBACK
                    }

                    @Override
                    public void onStopTrackingTouch(SeekBar seekBar) {
                        // NOTHING TO DO FOR THIS CALLBACK
                    }

                    @Override
                    public void onProgressChanged(SeekBar sBar, int progress, boolean fromTouch) {
                        // Programmatic setProgress calls from the updater and from broadcasts also
                        // reach this callback. Acting only on user touches keeps the service from
                        // being seeked back to positions it reported itself, and keeps the cache
                        // from being rewritten on every tick.
                        if (fromTouch) {
                            if (audioService != null) {
                                // only seek in the service when it is on the current track of the current Playlist
                                boolean isPlaying = (playlist != null && playlist.isSameAs(audioService.getPlaylist()));
                                boolean isCurrentTrack = (audioService.trackIndex == trackIndex);
                                // The service is seeked only when it holds this playlist on the
                                // shown track. Otherwise the dragged value is still shown and
                                // saved to the cache, so the next play of this track starts from
                                // it.
                                if (isPlaying && isCurrentTrack) {
                                    audioService.seekTo(progress);
                                }
                                // set the same progress in the time view
                                setCurrentTime(TimeFormatter.formatTime(progress));

                                // also store the progress in the section
                                if (cacheService != null) {
                                    cacheService.setProgress(getCurrentUrl(), progress);
                                }
                            }
                        }
                    }
                });

                // show the pause button only if the service is playing this track,
                // otherwise show the play button

                updatePlayButtons((audioService.isPlaying()) && (current != null) && same);
            }
        }
    }

    private ServiceConnection audioConnection = new ServiceConnection() {
        public void onServiceConnected(ComponentName name, IBinder binder) {
            // get() may return null. In that case the method returns before serviceBound is set,
            // and no other field changes.
            audioService = (AudioService)((LocalBinder)binder).serviceReference.get();

            // if the service is null, don't bother doing anything with it
            if (audioService == null) {
                return;
            }

            serviceBound = true;

            // setup the UI with progress if the audio service is active
            updateProgressUi();

            // if we have a valid playlist update the active playlist reference
            if (playlist != null) {
                Playlist newList = audioService.getPlaylist();
                // The service playlist is replaced when it is empty, or when it differs and is not
                // preparing, playing or paused. If it is the same playlist, the service's instance
                // is adopted so both sides share one object. A different playlist that is still
                // active is left alone.
                if (newList == null || newList.size() == 0) {
                    // changing playlist
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 2;

                } else if (playlist.isSameAs(newList)) {
                    // preserve the existing playlist
                    playlist = newList;

                } else if (newList.playerState != AudioService.PlayerState.Preparing &&
                           newList.playerState != AudioService.PlayerState.Playing &&
                           newList.playerState != AudioService.PlayerState.Paused) {
                    // changing playlist
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 2;
                }

                // invalidate the options menu so the buttons will be loaded
                supportInvalidateOptionsMenu();

                // if the current track is shown and it's paused start blinking
                if (audioService != null && playlist.getCurrentIndex() == trackIndex && audioService.getPlayerState() == AudioService.PlayerState.Paused) {
                    AudioItem audio = playlist.getCurrentItem();
                    if (audio != null) {
                        if (audio.isSameAs(audioService.getCurrentItem())) {
                            startBlink();
                        }
                    }
                }
            } else {
                // get the current playlist from the service and take it over if it belongs to this activity
                Playlist newList = audioService.getPlaylist();
                if (newList != null && newList.size() > 0) {
                    // Player type 2 is the value this activity passes in every play and start
                    // intent. A service playlist is taken over only if it carries that type and
                    // names this activity class, either in full or by key.
                    if (audioService.getPlayerType() == 2) {
                        // make sure this is this Activity. The audioService may be playing a different Activity and
                        // all the fields in this Activity should be left as they are
                        String classname = Podcast38824_Episode.this.getClass().getName();
                        if (classname.equals(newList.ownerClassName) ||
                                classname.contains(newList.ownerName)) {
                            // this is the same activity as was requested
                            playlist = newList;
                            // Loading the playlist's current index shows whatever track the
                            // service was on, instead of a track taken from the launch intent.
                            loadTrack(playlist.getCurrentIndex());
                        }
                    }
                }
            }
        }

        public void onServiceDisconnected(ComponentName name) {
            serviceBound = false;
            audioService = null;
        }
    };

    private ServiceConnection cacheConnection = new ServiceConnection() {
        public void onServiceConnected(ComponentName name, IBinder binder) {
            cacheService = (AudioCacheService)((LocalBinder)binder).serviceReference.get();
            cacheBound = true;
            // open the cache file
            if (cacheService != null) {
                cacheService.switchFile("audio_cache.dat");
                cacheService.preloadFile("Podcast38824_cache.dat");

                // load the status and progress of the current file
                if (playlist != null) {
                    AudioItem audio = playlist.getItem(trackIndex);
                    if (audio != null) {
                        // show the status
                        updateCacheStatus(audio.url);

                        // determine if this is the currently active audio track
                        boolean isCurrentAudio = (audioService != null) &&
                                playlist.isSameAs(audioService.getPlaylist()) &&
                                (audioService.trackIndex == trackIndex);

                        if (!isCurrentAudio) {
                            // restore the saved position
                            restoreDownloadProgress(audio.url);
                        }
                    }

                    updateDownloadMenuItems();
                }
            }
        }

        public void onServiceDisconnected(ComponentName name) {
            cacheBound = false;
            cacheService = null;
        }
    };

    /* This receiver processes "audio service" change notifications and updates the
       controls for the shown track. */
    public class AudioServiceReceiver extends BroadcastReceiver {
        /*
            * For BROADCAST_STATE_CHANGED these extras are read:
            *   EXTRA_STATE               String representation of PlayerState
            *   EXTRA_PLAYER_TYPE         int
            *   EXTRA_CURRENT_ITEM        AudioItem
            */
        @Override
        public void onReceive(Context localContext, Intent intent) {
            // get the broadcast action
            String action = intent.getAction();

            if ("com.mivorio.dev128364.app129234.broadcast.STATE_CHANGED".equals(action)) {
                // get the player state
                int playerType = intent.getIntExtra("com.mivorio.dev128364.app129234.extra.PLAYER_TYPE", 0);
                String audioState = intent.getStringExtra("com.mivorio.dev128364.app129234.extra.STATE");
                AudioItem currentItem = (AudioItem)intent.getParcelableExtra("com.mivorio.dev128364.app129234.extra.CURRENT_ITEM");

                // determine if this is the currently active audio track
                boolean isCurrentAudio = playerType == 2 &&
                                         playlist != null &&
                                         currentItem != null &&
                    (playlist.getCurrentIndex() == trackIndex) &&
                    currentItem.isSameAs(playlist.getCurrentItem());
                if (isCurrentAudio) {
                    // The STATE extra must be the exact name of a PlayerState constant.
                    // Enum.valueOf throws on null or on an unknown name.
                    applyPlayerState(AudioService.PlayerState.valueOf(audioState));
                    if((AudioService.PlayerState.valueOf(audioState) == AudioService.PlayerState.Playing)) {
                        updateGoToTrackItem();
                    }
                } else {
                    // this is the UI for another audio item, don't update it for them
                    // reset the progress
                    resetProgress();
                    // instead set the button to "Play" so selecting that will start audio
                    updatePlayButtons(false);
                    stopBlink();
                }

            } else if ("com.mivorio.dev128364.app129234.broadcast.POSITION_CHANGED".equals(action)) {
                // get the current track file
                String fileUrl = intent.getStringExtra("com.mivorio.dev128364.app129234.extra.FILE");
                // check if this is the currently loaded file
                if (isCurrentFile(fileUrl)) {
                    // set the main SeekBar position
                    int position = intent.getIntExtra("com.mivorio.dev128364.app129234.extra.SEEK_POSITION", 0);
                    if (getSeekBar() != null) {
                        seekBar.setProgress(position);
                        setCurrentTime(TimeFormatter.formatTime(position));
                    }
                    // also store this in the section
                    if (cacheService != null) {
                        // Positions reported by the service are also saved per url, so the bar can
                        // be restored after the track or the activity changes.
                        cacheService.setProgress(fileUrl, position);
                    }
                }

            } else if ("com.mivorio.dev128364.app129234.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                // nothing to update for the now playing text

            } else if ("com.mivorio.dev128364.app129234.broadcast.TRACK_CHANGED".equals(action)) {
                int index = intent.getIntExtra("com.mivorio.dev128364.app129234.extra.TRACK_INDEX", -1);

                // show the new track if this playlist is playing and it isn't the shown one
                if (index != trackIndex && isPlaylistPlaying()) {
                    loadTrack(index);
                }

            } else if ("com.mivorio.dev128364.app129234.broadcast.ERROR".equals(action)) {
                // The error status is shown only while the audio service is bound.
                if (audioService != null) {
                    // show the error status
                    showCacheStatus(CacheState.ERROR);
                }
            }
        }
    }

    /* This receiver processes "file downloader" intents. */
    public class FileDownloaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context localContext, Intent intent) {
            // get the broadcast action
            String action = intent.getAction();

            if ("com.mivorio.dev128364.app129234.FileDownloader.broadcast.PROGRESS".equals(action)) {
                // check if this is the currently loaded file
                String fileUrl = intent.getStringExtra("com.mivorio.dev128364.app129234.extra.FROM_URI");

                if (fileUrl != null && fileUrl.length() > 0) {
                    if (fileUrl.equals(getCurrentUrl())) {
                        // update the status message
                        long downloaded = intent.getLongExtra("com.mivorio.dev128364.app129234.extra.PROGRESS_BYTES", 0);
                        long total = intent.getLongExtra("com.mivorio.dev128364.app129234.extra.TOTAL_BYTES", 0);

                        // update the status view
                        if (total > 0) {
                            String status = TimeFormatter.formatByteProgress(localContext, downloaded, total, localContext.getString(R.string.downloading_x_of_y_bytesize));
                            showStatusMessage(status);
                            updateDownloadProgress(TimeFormatter.toProgressUnits(downloaded), TimeFormatter.toProgressUnits(total));
                        } else {
                            String status = TimeFormatter.formatByteCount(localContext, downloaded, localContext.getString(R.string.downloading_x_bytesize));
                            showStatusMessage(status);
                        }

                        // update the other menu items
                        updateDownloadMenuItems();
                    }
                }

            } else if ("com.mivorio.dev128364.app129234.FileDownloader.broadcast.CANCELLED".equals(action)) {
                // check if this is the currently loaded file
                String fileUrl = intent.getStringExtra("com.mivorio.dev128364.app129234.extra.FROM_URI");

                if (fileUrl != null && fileUrl.length() > 0) {
                    if (fileUrl.equals(getCurrentUrl())) {
                        // show current status
                        showCacheStatus(CacheState.CANCELLED);
                        // hide any download progress
                        hideDownloadProgress();
                        updateDownloadMenuItems();
                    }
                }

            } else if ("com.mivorio.dev128364.app129234.FileDownloader.broadcast.ERROR".equals(action)) {
                // check if this is the currently loaded file
                String fileUrl = intent.getStringExtra("com.mivorio.dev128364.app129234.extra.FROM_URI");

                if (fileUrl != null && fileUrl.length() > 0) {
                    if (fileUrl.equals(getCurrentUrl())) {
                        // update the status message
                        String errorMessage = intent.getStringExtra("com.mivorio.dev128364.app129234.extra.ERROR_MESSAGE");

                        // update the status view
                        if (errorMessage != null && errorMessage.length() > 0) {
                            showStatusMessage(localContext.getString(R.string.error_message, errorMessage));
                        } else {
                            showCacheStatus(CacheState.ERROR);
                        }
                        // hide any download progress
                        hideDownloadProgress();
                        updateDownloadMenuItems();
                    }
                }
            }
        }
    }

    /* This receiver processes "audio cache service" intent notifications. */
    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context localContext, Intent intent) {
            String action = intent.getAction();

            if ("com.mivorio.dev128364.app129234.AudioCache.broadcast.STATUS_CHANGE".equals(action)) {
                // check if this is the currently loaded file
                String fileUrl = intent.getStringExtra("com.mivorio.dev128364.app129234.extra.FILE");

                if (fileUrl != null && fileUrl.length() > 0) {
                    // check if its the current file
                    if (fileUrl.equals(getCurrentUrl())) {
                        String status = intent.getStringExtra("com.mivorio.dev128364.app129234.extra.STATUS");

                        if (status != null) {
                            // valueOf throws if the STATUS text is not the name of a CacheState
                            // constant. Only a null status is filtered out above.
                            CacheState cacheState = CacheState.valueOf(status);

                            showCacheStatus(cacheState);
                            updateDownloadMenuItems();
                        }
                    }
                }

            } else if ("com.mivorio.dev128364.app129234.AudioCache.broadcast.DOWNLOADING".equals(action)) {
                // check if this is the currently loaded file
                String fileUrl = intent.getStringExtra("com.mivorio.dev128364.app129234.extra.FROM_URI");

                if (fileUrl != null && fileUrl.length() > 0) {
                    // check if its the current file
                    if (fileUrl.equals(getCurrentUrl())) {
                        // update the menu items
                        updateDownloadMenuItems();
                    }
                }

            } else if ("com.mivorio.dev128364.app129234.AudioCache.broadcast.DOWNLOADED".equals(action) ||
                       "com.mivorio.dev128364.app129234.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action)) {
                // use the same action for both
                String fileUrl = intent.getStringExtra("com.mivorio.dev128364.app129234.extra.FROM_URI");

                if (fileUrl != null && fileUrl.length() > 0) {
                    // check if its the current file
                    if (fileUrl.equals(getCurrentUrl())) {
                        // hide any download progress
                        hideDownloadProgress();
                        updateDownloadMenuItems();

                        // update the status view
                        showCacheStatus(CacheState.DOWNLOADED);

                        // store the downloaded status for this file
                        setCacheStatusFor(fileUrl, CacheState.DOWNLOADED);
                    }
                }

            } else if ("com.mivorio.dev128364.app129234.AudioCache.broadcast.DELETED".equals(action)) {
                // check if this is the currently loaded file
                String fileUrl = intent.getStringExtra("com.mivorio.dev128364.app129234.extra.FROM_URI");

                if (fileUrl != null && fileUrl.length() > 0) {
                    // check if its the current file
                    if (fileUrl.equals(getCurrentUrl())) {
                        // update the status message
                        showStatusMessage(localContext.getString(R.string.status_deleted));
                        if (handler != null) {
                            // schedule the resetting of the status
                            handler.postDelayed(new Runnable() {
                                public void run() {
                                    CacheState cacheState;

                                    if (audioService != null) {
                                        if (audioService.isPlaying()) {
                                            cacheState = CacheState.PLAYING;
                                            showCacheStatus(cacheState);
                                        } else if (audioService.isPaused()) {
                                            cacheState = CacheState.PAUSED;
                                            showCacheStatus(cacheState);
                                        } else {
                                            if (cacheService != null) {
                                                cacheState = cacheService.getStatus(getCurrentUrl());
                                                showCacheStatus(cacheState);
                                            }
                                        }
                                    } else {
                                        if (cacheService != null) {
                                            cacheState = cacheService.getStatus(getCurrentUrl());
                                            showCacheStatus(cacheState);
                                        }
                                    }
                                    updateDownloadMenuItems();
                                }
                            }, 1500 * 3);
                        }

                        // tell the user the file has been deleted
                        Toast.makeText(Podcast38824_Episode.this, localContext.getString(R.string.downloaded_file_deleted), Toast.LENGTH_LONG).show();
                    }
                }

            } else if ("com.mivorio.dev128364.app129234.AudioCache.broadcast.CANCELLED".equals(action)) {
                // check if this is the currently loaded file
                String fileUrl = intent.getStringExtra("com.mivorio.dev128364.app129234.extra.FILENAME");

                if (fileUrl != null && fileUrl.length() > 0) {
                    // check if its the current file
                    if (fileUrl.equals(getCurrentUrl())) {
                        // show current status
                        showCacheStatus(CacheState.CANCELLED);

                        updateDownloadMenuItems();
                    }
                }
            } else if ("com.mivorio.dev128364.app129234.AudioCache.broadcast.ERROR".equals(action)) {
                // check if this is the currently loaded file
                String fileUrl = intent.getStringExtra("com.mivorio.dev128364.app129234.extra.FILE");

                if (fileUrl != null && fileUrl.length() > 0) {
                    // check if its the current file
                    if (fileUrl.equals(getCurrentUrl())) {
                        // update the status message
                        String errorMessage = intent.getStringExtra("com.mivorio.dev128364.app129234.extra.ERROR_MESSAGE");

                        // update the status view
                        if (errorMessage != null && errorMessage.length() > 0) {
                            showStatusMessage(localContext.getString(R.string.error_message, errorMessage));
                        } else {
                            showCacheStatus(CacheState.ERROR);
                        }
                        updateDownloadMenuItems();
                    }
                }

            } else if ("com.mivorio.dev128364.app129234.AudioCache.broadcast.LOADED".equals(action)) {
                // a cache file has been loaded
                String filename = intent.getStringExtra("com.mivorio.dev128364.app129234.extra.FILENAME");
                if (filename != null) {
                    if (filename.equals("audio_cache.dat") ||
                        filename.equals("Podcast38824_cache.dat")) {
                        updateDownloadMenuItems();
                    }
                }
            }
        }
    }

    //
    //
    // Private helper classes
    //
    //

    /**
     * The listener to manage clicks on the play icon.
     */
    final class PlayClickListener implements View.OnClickListener {
        @Override
        public final void onClick(View view) {
            // start playback
            startPlayback(playMode);
            // track state information about the user selecting play
            getActivityTitleForAnalytics();
            Analytics.trackEvent("Podcast Episode",
                    "Play",
                    "Podcast38824");
        }
    }

    /**
     * The listener to manage clicks on the pause icon.
     */
    final class PauseClickListener implements View.OnClickListener {
        @Override
        public final void onClick(View view) {
            // pause playback
            pausePlayback();
        }
    }

    /**
     * This runnable manages the update of the progress bar.
     */
    private Runnable progressUpdater = new Runnable() {
        public void run() {
            // this will restart itself as long as the audio is playing
            if (seekBar != null && audioService != null &&
                (audioService.isPlaying() || audioService.isPaused())) {
                // test the state of the audio to see if it's the right audio
                boolean sameAudio = true;
                if (audioService != null) {
                    boolean isPlaying = playlist != null && playlist.isSameAs(audioService.getPlaylist());
                    boolean isCurrentTrack = (audioService.trackIndex == trackIndex);
                    sameAudio = isPlaying && isCurrentTrack;
                }

                // update the progress if it's the right audio
                if (sameAudio) {
                    // mimic the code in the broadcast listener to set the time on the progress bar
                    int progress = audioService.getPosition();
                    // Zero or negative positions show as 0:00 at the start of the bar.
                    if (progress > 0) {
                        seekBar.setProgress(progress);
                        setCurrentTime(TimeFormatter.formatTime(progress));
                    } else {
                        seekBar.setProgress(0);
                        setCurrentTime("0:00");
                    }
                }

                // check again in 1 second if it's still playing, otherwise no further messages
                if (audioService.isPlaying()) {
                    seekBar.postDelayed(progressUpdater, 1000);
                }
            }
        }
    };

    /**
     * Blink the current time text.
     */
    private BlinkRunnable blinkRunnable = new BlinkRunnable(new Runnable() {
        public void run() {
            if (currentTimeText != null) {
                currentTimeText.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
                // The visibility flips on every run, alternating between visible and invisible.
                blinkVisible = !blinkVisible;
            }
        }
    });
}
