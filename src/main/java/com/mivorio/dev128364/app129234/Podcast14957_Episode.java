/*
 * Shows one episode from a shared podcast playlist and controls its playback and its offline copy
 * through two bound services: an audio player and an audio cache. onStart loads the playlist and
 * track, binds both services and registers three local broadcast receivers. onStop saves the
 * cache, unbinds and unregisters, so every service call here first checks for a null service.
 * Broadcasts from the player, the cache and the downloader are matched to the shown track by URL
 * or index, then passed to shared helpers that set the status line, seek bar, play/pause buttons
 * and menu items. Playback commands go to the player as intents. Cache actions call the bound
 * cache service, or send a service intent when it is not bound.
 */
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

import java.util.Date;

public class Podcast14957_Episode extends MivorioActivity {
    /**
     * Item ids for the long-press context menu. onCreateContextMenu adds items with these ids and
     * onContextItemSelected switches on them; any other id is passed to the superclass.
     */
    private static final int CONTEXT_DOWNLOAD_AND_PLAY = 11;
    private static final int CONTEXT_DOWNLOAD = 12;
    private static final int CONTEXT_CANCEL_DOWNLOAD = 13;
    private static final int CONTEXT_STREAM = 14;
    private static final int CONTEXT_PLAY = 15;
    private static final int CONTEXT_PAUSE = 16;
    private static final int CONTEXT_STOP = 17;
    private static final int CONTEXT_REWIND = 18;
    private static final int CONTEXT_DELETE = 19;

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected boolean isDetailActivity() {
        return true;
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_episode_main);
    }

    /**
     * Static, so every instance of this screen shares one checker. isParentReachable asks it
     * whether the parent screen can be reached, passing this activity and a fixed key.
     */
    private static ParentReachability parentChecker = new ParentReachability();
    @Override
    protected boolean isParentReachable() {
        return parentChecker.isReachable(this, "material");
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected void onToolbarSwatchReady(int swatch, int textColor) {
        // A swatch of -1 means no palette color arrived. The stored toolbar color and the two
        // header backgrounds then stay as they were, but the text color below is still applied.
        if (swatch != -1) {
            toolbarColor = swatch;
            LinearLayout buttons = (LinearLayout) findViewById(R.id.music_controls);
            if (buttons != null) {
                buttons.setBackgroundColor(toolbarColor);
            }
            LinearLayout episodeHeader = (LinearLayout) findViewById(R.id.episode_header);
            if (episodeHeader != null) {
                episodeHeader.setBackgroundColor(toolbarColor);
            }
        }
        applyThemeColor(textColor);
    }

    private SeekBar getSeekBar() {
        // Looked up lazily and cached. onStop sets seekBar to null, so the first call after a
        // restart finds the view again.
        if(seekBar == null) {
            seekBar = (SeekBar) findViewById(R.id.seekbar);
        }
        return seekBar;
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    /**
     * Static and never reassigned in this class, so downloads stay enabled. onCreateContextMenu
     * and onPrepareOptionsMenu check it before offering download items.
     */
    private static boolean downloadsEnabled = true;

    /**
     * Read by onCreateOptionsMenu. When false, the share item is removed from the inflated menu.
     */
    private boolean showShareOption = true;

    /**
     * Handles the long-press menu built in onCreateContextMenu. Most cases return true straight
     * away. PLAY, STREAM and a DOWNLOAD_AND_PLAY that finds its item break out of the switch
     * instead, so only those reach the play event tracked after it.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case CONTEXT_DOWNLOAD:
            {
                // Uses the bound cache service when there is one. Otherwise it sends a DOWNLOAD
                // intent with autoplay off, and startService creates the cache service if it is
                // not running.
                if(audioCacheService != null) {
                    audioCacheService.startDownload(getCurrentFile(), false);
                }
                else {
                    Intent remoteIntent = new Intent("com.mivorio.dev128364.app129234.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                    remoteIntent.putExtra("com.mivorio.dev128364.app129234.extra.FROM_URI", getCurrentFile());
                    remoteIntent.putExtra("com.mivorio.dev128364.app129234.extra.AUTOPLAY", false);
                    startService(remoteIntent);
                }
                return true;
            }
            case CONTEXT_PLAY:
            {
                // Plays in the default mode that onStart reads from preferences on each start.
                playEpisode(playerType);
                break;
            }
            case CONTEXT_STREAM:
            {
                // Forces stream mode whatever the preference. playEpisode still plays a copy that
                // is already ready in the cache.
                playEpisode(PlayMode.STREAM);
                break;
            }
            case CONTEXT_DOWNLOAD_AND_PLAY:
            {
                // Builds a play pending intent for this track with a fresh request code from
                // IdGenerator, and passes it with autoplay on so the download can start playback
                // when it finishes. If the playlist or the item is missing, true is returned
                // without any download or tracking.
                if(playlist != null) {
                    AudioItem audioItem = playlist.getItem(trackIndex);
                    if (audioItem != null) {
                        int requestCode = IdGenerator.nextId();
                        PendingIntent callbackIntent = Podcast14957.createPlayPendingIntent(this, playlist, trackIndex, audioItem.title, requestCode);
                        if (audioCacheService != null) {
                            audioCacheService.queueDownload(getCurrentFile(), false, true, callbackIntent);
                        } else {
                            Intent remoteIntent = new Intent("com.mivorio.dev128364.app129234.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                            remoteIntent.putExtra("com.mivorio.dev128364.app129234.extra.FROM_URI", getCurrentFile());
                            remoteIntent.putExtra("com.mivorio.dev128364.app129234.extra.AUTOPLAY", true);
                            remoteIntent.putExtra("com.mivorio.dev128364.app129234.extra.AUTOPLAY_INTENT", callbackIntent);
                            startService(remoteIntent);
                        }
                        break;
                    }
                }
                return true;
            }
            case CONTEXT_PAUSE:
            {
                // Acts only when the player holds this playlist and is on this track.
                // pausePlayback repeats that check itself.
                if(isPlayingCurrentTrack()) {
                    pausePlayback();
                }
                return true;
            }
            case CONTEXT_REWIND:
            {
                // Seeks the player to 0 whenever it holds this playlist, even if it is on another
                // track, and clears the stored progress of the playlist's current item. The seek
                // bar and time text are reset only when the player is on the shown track.
                if(isPlaylistActive()) {
                    audioService.seekTo(0);
                    if(audioCacheService != null && playlist != null) {
                        AudioItem audioItem = playlist.getCurrentItem();
                        if (audioItem != null) {
                            audioCacheService.setProgress(audioItem.url, 0);
                        }
                    }
                    if(getSeekBar() != null) {
                        if(isPlayingCurrentTrack()) {
                            seekBar.setProgress(0);
                            setCurrentTime("0:00");
                        }
                    }
                }
                return true;
            }
            case CONTEXT_CANCEL_DOWNLOAD:
            {
                if(audioCacheService != null) {
                    audioCacheService.cancelDownload(getCurrentFile());
                }
                return true;
            }
            case CONTEXT_STOP:
            {
                // STOP goes to the player as a service intent rather than a direct call, and only
                // while the player holds this playlist.
                if(isPlaylistActive()) {
                    Intent remoteIntent = new Intent("com.mivorio.dev128364.app129234.audio.action.STOP", null, getApplicationContext(), AudioService.class);
                    startService(remoteIntent);
                }
                return true;
            }
            case CONTEXT_DELETE:
            {
                // Deletes through the bound cache service, or sends a DELETE intent that starts
                // the service when it is not bound.
                if(audioCacheService != null) {
                    audioCacheService.deleteCachedFile(getCurrentFile());
                }
                else {
                    Intent remoteIntent = new Intent("com.mivorio.dev128364.app129234.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                    remoteIntent.putExtra("com.mivorio.dev128364.app129234.extra.FROM_URI", getCurrentFile());
                    startService(remoteIntent);
                }
                return true;
            }
            default:
            {
                return super.onContextItemSelected(item);
            }
        }
        getActivityTitleForAnalytics();
        // Reached only from the cases that break out of the switch above.
        Analytics.trackEvent("Podcast Episode", "Play", "Podcast14957");
        return true;
    }

    /**
     * Sets up the views, click listeners, ad and volume stream. The playlist and services are left
     * to onStart, which runs after this method on every start.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Kept in a field because onStart registers the receivers with it and onStop unregisters
        // them.
        localBroadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Podcast14957_activity_title);

        // The controls layout is inflated into the stub at runtime. With setInflatedId(NO_ID) the
        // inflated root keeps the id from its own layout. The stub is hidden if inflation returns
        // no view.
        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.episode_controls);
            stub.setInflatedId(View.NO_ID);
            View inflatedControls = stub.inflate();
            if (inflatedControls == null) {
                stub.setVisibility(View.GONE);
            }
        }

        // The play and pause buttons and the shared buttons area get click handlers here. All
        // three are registered for the long-press menu built in onCreateContextMenu.
        if(playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if(playButton != null) {
            playButton.setOnClickListener(playClickListener);
            registerForContextMenu(playButton);
        }

        if(pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if(pauseButton != null) {
            pauseButton.setOnClickListener(pauseClickListener);
            registerForContextMenu(pauseButton);
        }

        if(buttonsView == null) {
            buttonsView = findViewById(R.id.buttons);
        }
        if(buttonsView != null) {
            registerForContextMenu(buttonsView);
        }

        // Looked up only while still -1. loadTrack uses it to name the podcast in its analytics
        // label.
        if(podcastId == -1) {
            podcastId = AppInfo.getActivityIndex(this, "com.mivorio.dev128364.app129234.Podcast14957");
        }

        // Restores the index saved by onSaveInstanceState. The track is drawn here only if a
        // playlist is already set; otherwise onStart draws it from trackIndex.
        if(savedInstanceState != null) {
            trackIndex = savedInstanceState.getInt("Track");
            if(playlist != null && trackIndex != -1) {
                loadTrack(trackIndex);
            }
        }

        // With a playlist but no restored track, the index comes from the launching intent's
        // TRACK_INDEX extra. The playlist is replaced by the one the playlist manager has loaded.
        if(playlist != null && trackIndex == -1) {
            Intent intent = getIntent();
            if(intent != null) {
                int intentTrackIndex = intent.getIntExtra("TRACK_INDEX", -1);
                playlist = Podcast14957_PlaylistManager.getLoadedPlaylist();
                loadTrack(intentTrackIndex);
            }
        }

        LinearLayout adLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
        // Loads an ad into the content area with no scroll direction. onDelayedAdLoad repeats the
        // same call.
        AdLoader.loadAd(this, adLayout, ViewUtils.ScrollDirection.NONE, false);

        // Hardware volume keys then adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        // Passing -1 makes applyThemeColor take the text color from the toolbar theme until a
        // swatch arrives.
        applyThemeColor(-1);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdLoader.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout), ViewUtils.ScrollDirection.NONE, false);
    }

    @Override
    protected String getActivityTitleForAnalytics() { return getString(R.string.Podcast14957_activity_title);  }

    @Override
    protected String getActivityTypeForAnalytics() { return "Podcast Episode"; }

    /**
     * Skips an id that is already in the menu, so a repeated request never adds a duplicate item.
     */
    private static void addMenuItemIfAbsent(ContextMenu menu, int id, int stringId) {
        if(menu.findItem(id) == null) {
            menu.add(Menu.NONE, id, Menu.NONE, stringId);
        }
    }

    /**
     * Resolves the icon color and tints the play and pause icons and the header texts with it. A
     * toolbarTextColor of -1 means no color was given, so the primary text color of the themed
     * toolbar context is used. If the theme has no toolbar_theme attribute, the previous
     * toolbarIconColor is kept.
     */
    private void applyThemeColor(int toolbarTextColor) {
        if(toolbarTextColor == -1) {
            int toolbarThemeColorAttr = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
            if(toolbarThemeColorAttr != 0) {
                Context toolbarThemeColor = ThemeUtils.getThemedContext(this, toolbarThemeColorAttr);
                toolbarTextColor = ThemeUtils.getPrimaryTextColor(toolbarThemeColor);
                toolbarIconColor = toolbarTextColor;
            }
        }
        else {
            toolbarIconColor = toolbarTextColor;
        }

        // SRC_IN keeps only each icon's shape and fills it with the icon color. The time, status,
        // track and date texts get the same color as plain text.
        ImageView playImage = (ImageView) findViewById(R.id.play);
        if(playImage != null) {
            playImage.setColorFilter(toolbarIconColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView pauseImage = (ImageView) findViewById(R.id.pause);
        if(pauseImage != null) {
            pauseImage.setColorFilter(toolbarIconColor, PorterDuff.Mode.SRC_IN);
        }
        TextView currentTimeTextView = (TextView) findViewById(R.id.time_current);
        if(currentTimeTextView != null) {
            currentTimeTextView.setTextColor(toolbarIconColor);
        }
        TextView statusTextView = (TextView) findViewById(R.id.status_text);
        if(statusTextView != null) {
            statusTextView.setTextColor(toolbarIconColor);
        }
        TextView totalTimeTextView = (TextView) findViewById(R.id.time_total);
        if(totalTimeTextView != null) {
            totalTimeTextView.setTextColor(toolbarIconColor);
        }
        TextView track_text = (TextView) findViewById(R.id.track_text);
        if(track_text != null) {
            track_text.setTextColor(toolbarIconColor);
        }
        TextView date_text = (TextView) findViewById(R.id.date_text);
        if(date_text != null) {
            date_text.setTextColor(toolbarIconColor);
        }
    }

    /**
     * Set from a palette swatch in onToolbarSwatchReady and used as the background of the controls
     * and the episode header.
     */
    private int toolbarColor;

    /**
     * Color of the control icons and header texts. It keeps this starting value until
     * applyThemeColor replaces it.
     */
    private int toolbarIconColor = 0xdfffffff;

    /**
     * Inflates the episode menu and keeps four of its items in fields. updateMenuItems and
     * onPrepareOptionsMenu change their visibility later without finding them again.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.podcast_episode_options_menu, menu);
        gotoTrackItem = menu.findItem(R.id.goto_current_track);
        downloadItem = menu.findItem(R.id.download);
        cancelDownloadItem = menu.findItem(R.id.cancel_download);
        deleteItem = menu.findItem(R.id.delete);
        // Share is either removed or pinned as an always-visible action with its own icon.
        if(!showShareOption) {
            menu.removeItem(R.id.share);
        }
        else {
            MenuItem shareOption = menu.findItem(R.id.share);
            if(shareOption != null) {
                shareOption.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if(shareOption != null) {
                    shareOption.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareOption.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        }
        return super.onCreateOptionsMenu(inflater, menu, true);
    }

    private MenuItem gotoTrackItem;

    private MenuItem downloadItem;

    private MenuItem cancelDownloadItem;

    private MenuItem deleteItem;

    /**
     * Rebuilds the long-press menu from the current player and cache state each time it opens.
     * Only the header is set unless the cache service is bound and a playlist is loaded.
     */
    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo)
    {
        super.onCreateContextMenu(menu, v, menuInfo);

        if(menu == null) { return; }

        menu.setHeaderTitle(R.string.audio_context_menu_title);

        if(audioCacheService != null) {
            if(playlist != null) {
                AudioItem playlistItem = playlist.getItem(trackIndex);
                // First branch: a downloadable track whose file is not yet ready in the cache.
                // Download items need downloads enabled and a state that canDownload accepts.
                // Cancel appears only while the file is queued or downloading.
                if (playlistItem != null && playlistItem.isDownloadable() && !audioCacheService.isFileReady(getCurrentFile())) {
                    if(downloadsEnabled && canDownload(getCurrentFile())) {
                        addMenuItemIfAbsent(menu, CONTEXT_DOWNLOAD_AND_PLAY, R.string.audio_context_menu_download_and_play);
                        addMenuItemIfAbsent(menu, CONTEXT_DOWNLOAD, R.string.audio_context_menu_download);
                    }
                    if(isQueuedOrDownloading(getCurrentFile())) {
                        addMenuItemIfAbsent(menu, CONTEXT_CANCEL_DOWNLOAD, R.string.audio_context_menu_cancel_download);
                    }
                    // Stream is offered only when the cache state is none of STREAMING,
                    // DOWNLOADING, DOWNLOADED, PLAYING or PAUSED. NONE, QUEUED or ERROR, for
                    // example, still allow it.
                    CacheItem.CacheState cacheState = getCacheStatus(getCurrentFile());
                    if(cacheState != CacheItem.CacheState.STREAMING &&
                            cacheState != CacheItem.CacheState.DOWNLOADING &&
                            cacheState != CacheItem.CacheState.DOWNLOADED &&
                            cacheState != CacheItem.CacheState.PLAYING &&
                            cacheState != CacheItem.CacheState.PAUSED) {
                        addMenuItemIfAbsent(menu, CONTEXT_STREAM, R.string.audio_context_menu_stream);
                    }
                    // isPlayingCurrentTrack is false when audioService is null. The isPlaying call
                    // after it is therefore never reached without a service.
                    if (isPlayingCurrentTrack() && audioService.isPlaying()) {
                        addMenuItemIfAbsent(menu, CONTEXT_PAUSE, R.string.audio_context_menu_pause);
                    }
                    if (isPlayingCurrentTrack() && (audioService.isPlaying() || audioService.isPaused())) {
                        addMenuItemIfAbsent(menu, CONTEXT_STOP, R.string.audio_context_menu_stop);
                    }
                }
                else {
                    // Second branch: tracks that are not downloadable or whose file is already
                    // ready. Play is offered unless this track is the one playing now.
                    if (audioService != null) {
                        if (!isPlayingCurrentTrack() || !audioService.isPlaying()) {
                            addMenuItemIfAbsent(menu, CONTEXT_PLAY, R.string.audio_context_menu_play);
                        }
                        if (isPlayingCurrentTrack() && audioService.isPlaying()) {
                            addMenuItemIfAbsent(menu, CONTEXT_PAUSE, R.string.audio_context_menu_pause);
                        }
                        if (isPlayingCurrentTrack() && (audioService.isPlaying() || audioService.isPaused())) {
                            addMenuItemIfAbsent(menu, CONTEXT_STOP, R.string.audio_context_menu_stop);
                        }
                    }
                    else {
                        // Without a bound player, isPlayingCurrentTrack returns false. Play is
                        // then always added and audioService is never dereferenced.
                        if (!isPlayingCurrentTrack() || !audioService.isPlaying()) {
                            addMenuItemIfAbsent(menu, CONTEXT_PLAY, R.string.audio_context_menu_play);
                        }
                    }
                }
                // Rewind needs a position above 0. seekBar is null after onStop, and then no
                // rewind item is added.
                if (seekBar != null && seekBar.getProgress() > 0) {
                    addMenuItemIfAbsent(menu, CONTEXT_REWIND, R.string.audio_context_menu_rewind);
                }
                // Delete is offered whenever the cache has the file ready, whichever branch ran
                // above.
                if(audioCacheService.isFileReady(getCurrentFile())) {
                    addMenuItemIfAbsent(menu, CONTEXT_DELETE, R.string.audio_context_menu_delete);
                }
            }
        }
    }

    private ImageButton playButton;

    private ImageButton pauseButton;

    private View buttonsView;

    /**
     * Acts only when the player holds this playlist and its track index equals the shown one. The
     * cache entry is marked PAUSED before the PAUSE intent goes out, so the cache already reads
     * PAUSED when status is next looked up.
     */
    private void pausePlayback() {
        if(audioService == null) { return; }
        if(playlist == null) { return; }
        boolean isCurrentPlaylist = playlist.isSameAs(audioService.getPlaylist());
        boolean isCurrentTrack = isCurrentPlaylist && (audioService.trackIndex == trackIndex);
        if(isCurrentTrack) {
            if(audioCacheService != null) {
                audioCacheService.setStatus(getCurrentFile(), CacheItem.CacheState.PAUSED);
            }
            Intent remoteIntent = new Intent("com.mivorio.dev128364.app129234.audio.action.PAUSE", null, getApplicationContext(), AudioService.class);
            startService(remoteIntent);
        }
    }

    /**
     * Returns 0 when there is no seek bar. The value uses the seek bar's scale, which loadTrack
     * sets to the item duration times 1000.
     */
    private int getSeekProgress() {
        int progress = 0;
        if(getSeekBar() != null) {
            progress = seekBar.getProgress();
        }
        return progress;
    }

    /**
     * Chooses how to play the shown track. Local files and assets play directly. A downloadable
     * item that is not a live stream plays from the cache when its file is ready; otherwise it
     * streams or downloads first, depending on playType. Each PLAY intent carries the track index,
     * player type 2 and the current seek bar position, and that position is also saved with
     * setProgress.
     */
    private void playEpisode(PlayMode playType) {
        if(playlist == null) { return; }
        int currentTrack = trackIndex;
        if(!playlist.isValidIndex(currentTrack)) {
            return;
        }

        // The bound player gets this playlist, player type 2 and autoplay before any PLAY intent
        // is sent.
        if(audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.playerType = 2;
            audioService.setAutoPlay(true);
        }

        final AudioItem currentItem = playlist.getItem(currentTrack);
        if(currentItem == null) {
            return;
        }

        // Local and asset items skip every cache check, so they play even when the cache service
        // is not bound.
        if (currentItem.isLocalFile() || currentItem.isAsset()) {
            Intent remoteIntent = new Intent("com.mivorio.dev128364.app129234.audio.action.PLAY", null, getApplicationContext(), AudioService.class);
            remoteIntent.putExtra("com.mivorio.dev128364.app129234.extra.TRACK_INDEX", currentTrack);
            remoteIntent.putExtra("com.mivorio.dev128364.app129234.extra.PLAYER_TYPE", 2);
            int seekto = getSeekProgress();
            remoteIntent.putExtra("com.mivorio.dev128364.app129234.extra.SEEK_TO", seekto);
            if(audioCacheService != null) {
                audioCacheService.setProgress(currentItem.url, seekto);
            }
            setStatusState(CacheItem.CacheState.PLAYING);
            startAudioService(remoteIntent);
        }
        else if(!currentItem.type.isLiveStream() && currentItem.isDownloadable()) {
            if(audioCacheService != null) {
                // A ready cached copy plays even when STREAM was requested. The status reads
                // STREAMING only if the player is already streaming this same file, and PLAYING
                // otherwise.
                if(audioCacheService.isFileReady(currentItem.url)) {  // downloaded file ready
                    Intent remoteIntent = new Intent("com.mivorio.dev128364.app129234.audio.action.PLAY", null, getApplicationContext(), AudioService.class);
                    remoteIntent.putExtra("com.mivorio.dev128364.app129234.extra.TRACK_INDEX", currentTrack);
                    remoteIntent.putExtra("com.mivorio.dev128364.app129234.extra.PLAYER_TYPE", 2);
                    int seekto = getSeekProgress();
                    remoteIntent.putExtra("com.mivorio.dev128364.app129234.extra.SEEK_TO", seekto);
                    audioCacheService.setProgress(currentItem.url, seekto);
                    if(audioService != null && audioService.getCurrentItem() != null && isCurrentFile(audioService.getCurrentItem().url) && audioService.isStreaming())
                        setStatusState(CacheItem.CacheState.STREAMING);
                    else
                        setStatusState(CacheItem.CacheState.PLAYING);
                    startAudioService(remoteIntent);
                }
                else {
                    // Not cached and STREAM requested: the status reads PLAYING only if the player
                    // is already playing this file from the cache, and STREAMING otherwise.
                    if(playType == PlayMode.STREAM) { // stream file
                        Intent remoteIntent = new Intent("com.mivorio.dev128364.app129234.audio.action.PLAY", null, getApplicationContext(), AudioService.class);
                        remoteIntent.putExtra("com.mivorio.dev128364.app129234.extra.TRACK_INDEX", currentTrack);
                        remoteIntent.putExtra("com.mivorio.dev128364.app129234.extra.PLAYER_TYPE", 2);
                        int seekto = getSeekProgress();
                        remoteIntent.putExtra("com.mivorio.dev128364.app129234.extra.SEEK_TO", seekto);
                        audioCacheService.setProgress(currentItem.url, seekto);
                        if(audioService != null && audioService.getCurrentItem() != null && isCurrentFile(audioService.getCurrentItem().url) && audioService.isPlayingFromCache())
                            setStatusState(CacheItem.CacheState.PLAYING);
                        else
                            setStatusState(CacheItem.CacheState.STREAMING);
                        startAudioService(remoteIntent);
                    }
                    else {  // download and play file
                        // Download-then-play does nothing when canDownload rejects the state, for
                        // example when the file is already QUEUED or DOWNLOADING, or when the URL
                        // is empty.
                        if (canDownload(currentItem.url)) {
                            String fileUrl = currentItem.url;
                            if (fileUrl != null && fileUrl.length() > 0) {
                                // Storage must be writable before a download is queued; otherwise
                                // a toast reports it. The seek position is saved first, so
                                // playback after the download can start there.
                                if(CacheSettings.isStorageWritable()) {
                                    audioCacheService.setProgress(currentItem.url, getSeekProgress());
                                    // The play intent asks for playback once the download
                                    // finishes. A false return means the download did not start.
                                    if(!audioCacheService.queueDownload(fileUrl, false, true, Podcast14957.createPlayPendingIntent(this, playlist, trackIndex, currentItem.title, IdGenerator.nextId()))) {
                                        Toast.makeText(this,
                                                R.string.error_unable_to_start_download, Toast.LENGTH_LONG).show();
                                    }
                                }
                                else {
                                    Toast.makeText(this,
                                            R.string.error_external_storage_not_available, Toast.LENGTH_LONG).show();
                                }
                            }
                        }
                    }
                }
            }
            else {
                // Every path for a downloadable item uses the cache service, so without it only an
                // error toast is shown.
                Toast.makeText(this,
                        R.string.error_unable_to_access_cache, Toast.LENGTH_LONG).show();
            }
        }
    }

    /**
     * False without a cache service, or when the file is QUEUED, DOWNLOADING, DOWNLOADED or
     * PLAYING. Any other state, including NONE, allows a download.
     */
    private boolean canDownload(String fileUrl) {
        if(audioCacheService == null)
            return false;
        CacheItem.CacheState state = audioCacheService.getStatus(fileUrl);
        boolean validState = (state != CacheItem.CacheState.QUEUED) &&
                (state != CacheItem.CacheState.DOWNLOADING) &&
                (state != CacheItem.CacheState.DOWNLOADED) &&
                (state != CacheItem.CacheState.PLAYING);
        return validState;
    }

    /**
     * True only for QUEUED or DOWNLOADING. The context menu and onPrepareOptionsMenu use it to
     * decide whether to offer cancel.
     */
    private boolean isQueuedOrDownloading(String fileUrl) {
        if(audioCacheService == null)
            return false;
        CacheItem.CacheState state = audioCacheService.getStatus(fileUrl);
        boolean validState = (state == CacheItem.CacheState.QUEUED) || (state == CacheItem.CacheState.DOWNLOADING);
        return validState;
    }

    /**
     * Makes the given index the shown track and refreshes everything that depends on it: header
     * texts, cache status and position, duration, menus and controls. If getItem returns null for
     * the index, trackIndex and the screen stay unchanged.
     */
    private void loadTrack(int trackIndex) {
        if (playlist != null) {
            AudioItem audioItem = playlist.getItem(trackIndex);
            if (audioItem != null) {
                this.trackIndex = trackIndex;
                String title = audioItem.title;
                String description = audioItem.description;
                String date = "";
                // The year field is parsed as a date and shown relative to now, abbreviated, with
                // minute resolution. If it cannot be parsed, the raw text is shown instead.
                if(audioItem.year != null && audioItem.year.length() > 0) {
                    Date pubDate = DateParser.parse(audioItem.year);
                    Date currentDate = new Date();
                    if(pubDate != null) {
                        date = DateUtils.getRelativeTimeSpanString(
                                pubDate.getTime(), currentDate.getTime(),
                                DateUtils.MINUTE_IN_MILLIS, DateUtils.FORMAT_ABBREV_RELATIVE | DateUtils.FORMAT_ABBREV_MONTH
                        ).toString();
                    }
                    else {
                        date = audioItem.year;
                    }
                }

                TextView titleTextView = (TextView) findViewById(R.id.title_text);
                if (titleTextView != null) {
                    titleTextView.setText(title);
                }
                TextView trackTextView = (TextView) findViewById(R.id.track_text);
                String trackName = "";
                // x_of_y gets a one-based position. Index 2 in a 10-item playlist is formatted
                // with 3 and 10.
                if (this.trackIndex != -1 && playlist != null) {
                    trackName = getString(R.string.x_of_y, this.trackIndex + 1, playlist.size());
                    if (trackTextView != null) {
                        trackTextView.setText(trackName);
                        trackTextView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (trackTextView != null) {
                        trackTextView.setVisibility(View.GONE);
                    }
                }
                TextView dateTextView = (TextView) findViewById(R.id.date_text);
                // An empty date hides the date view instead of leaving a blank line.
                if (date != null && date.length() > 0) {
                    if (dateTextView != null) {
                        dateTextView.setText(date);
                        dateTextView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (dateTextView != null) {
                        dateTextView.setVisibility(View.GONE);
                    }
                }
                TextView descriptionTextView = (TextView) findViewById(R.id.description_text);
                if (descriptionTextView != null) {
                    // A null description shows the no_description string instead.
                    descriptionTextView.setText(description == null ? getString(R.string.no_description) : description);
                }

                // Artist
                TextView artistHeader = (TextView) findViewById(R.id.artist_heading);
                View artistDelimiter = (View) findViewById(R.id.artist_line);
                String artist = "";
                TextView artistTextView = (TextView) findViewById(R.id.artist_text);
                if (artist.length() > 0) {
                    if (artistHeader != null) {
                        artistHeader.setVisibility(View.VISIBLE);
                    }
                    if (artistDelimiter != null) {
                        artistDelimiter.setVisibility(View.VISIBLE);
                    }
                    if (artistTextView != null) {
                        artistTextView.setText(artist);
                        artistTextView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (artistHeader != null) {
                        artistHeader.setVisibility(View.GONE);
                    }
                    if (artistDelimiter != null) {
                        artistDelimiter.setVisibility(View.GONE);
                    }
                    if (artistTextView != null) {
                        artistTextView.setVisibility(View.GONE);
                    }
                }

                // Status comes from the cache. The download bar stays visible only while the cache
                // reports DOWNLOADING. A saved position above 0 is put back on the seek bar.
                updateStatusFromCache(audioItem.url);
                if(getCacheStatus(audioItem.url) != CacheItem.CacheState.DOWNLOADING) {
                    hideDownloadProgress();
                }
                restoreCacheProgress(audioItem.url);

                // The seek bar range is the duration times 1000, so a duration of 125 gives a max
                // of 125000. Items with no positive duration keep the previous range and total
                // time.
                if (audioItem.duration > 0) {
                    setTotalTime(TimeFormatter.formatSeconds(audioItem.duration));
                    if (getSeekBar() != null) {
                        seekBar.setMax(audioItem.duration * 1000);
                    }
                }

                // These run last, after trackIndex is set, because all three read it.
                updateGotoTrackItem();
                updateMenuItems();
                updateControls();

                getActivityTitleForAnalytics();
                // The label names the podcast through podcastId, and the event carries the track
                // title.
                String analyticsLabel = "Podcast (" + AppInfo.getActivityTitle(this, podcastId) + ")";
                Analytics.trackEvent(analyticsLabel, "Show Track", title);
            }
        }
    }

    /**
     * True when the bound player holds this same playlist, whatever track it is on.
     */
    private boolean isPlaylistActive() {
        return audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist());
    }

    /**
     * Stricter than isPlaylistActive: the player's track index must also equal the shown one. Both
     * return false while the player is unbound.
     */
    private boolean isPlayingCurrentTrack() {
        return audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist()) && audioService.trackIndex == trackIndex;
    }

    private boolean isDownloading(String fileUrl) {
        if(audioCacheService == null)
            return false;
        return audioCacheService.getStatus(fileUrl) == CacheItem.CacheState.DOWNLOADING;
    }

    /**
     * Null or empty URLs never match. A broadcast with no file is therefore never taken for the
     * current track, even when getCurrentFile returns its empty default.
     */
    private boolean isCurrentFile(String fileUrl) {
        return fileUrl != null && fileUrl.length() > 0 && fileUrl.equals(getCurrentFile());
    }

    /**
     * Returns an empty string when there is no playlist or no item at trackIndex, for example
     * while trackIndex is -1.
     */
    private String getCurrentFile() {
        String currentFile = "";
        if(playlist != null) {
            AudioItem currentItem = playlist.getItem(trackIndex);
            if (currentItem != null) {
                currentFile = currentItem.url;
            }
        }
        return currentFile;
    }

    /**
     * Returns NONE while the cache service is unbound, so callers treat an unbound cache like a
     * file the cache does not know.
     */
    private CacheItem.CacheState getCacheStatus(String fileUrl) {
        if(audioCacheService != null)
            return audioCacheService.getStatus(fileUrl);
        return CacheItem.CacheState.NONE;
    }

    private void updateStatusFromCache(String fileUrl) {
        if(audioCacheService != null) {
            CacheItem.CacheState state = audioCacheService.getStatus(fileUrl);
            setStatusState(state);
        }
    }

    /**
     * STOPPED and READY clear the status text. Every other state shows its own display text.
     */
    private void setStatusState(CacheItem.CacheState state) {
        if(statusTextView == null) {
            statusTextView = (TextView) findViewById(R.id.status_text);
        }
        if (statusTextView != null) {
            if (state == CacheItem.CacheState.STOPPED || state == CacheItem.CacheState.READY) {
                statusTextView.setText("");
            } else {
                String message = state.getDisplayText(this);
                statusTextView.setText(message);
            }
        }
    }

    /**
     * Shows free text, such as progress or error messages, without mapping a state to text. The
     * next setStatusState call replaces it.
     */
    private void setStatusMessage(String message) {
        if(statusTextView == null) {
            statusTextView = (TextView) findViewById(R.id.status_text);
        }
        if (statusTextView != null) {
            statusTextView.setText(message);
        }
    }

    private ProgressBar downloadProgressBar;

    /**
     * Created and registered in onStart, then unregistered and set back to null in onStop.
     */
    private FileDownloaderReceiver fileDownloaderReceiver = null;

    private void hideDownloadProgress() {
        if(downloadProgressBar == null) {
            downloadProgressBar = (ProgressBar) findViewById(R.id.download_progress);
        }
        if (downloadProgressBar != null) {
            downloadProgressBar.setVisibility(View.GONE);
        }
    }

    /**
     * Puts a saved position above 0 on the seek bar and time label. A value of 0 or below leaves
     * both as they are.
     */
    private void restoreCacheProgress(String fileUrl) {
        if(audioCacheService != null) {
            int cacheProgress = audioCacheService.getCacheIndex(fileUrl);
            if(cacheProgress > 0) {
                if(getSeekBar() != null) {
                    seekBar.setProgress(cacheProgress);
                    setCurrentTime(TimeFormatter.formatTime(cacheProgress));
                }
            }
        }
    }

    /**
     * Shows the go-to-current item when a player is bound, a track is shown, this playlist is
     * active and its current index is a different track. The options menu is invalidated only when
     * visibility actually changes.
     */
    private void updateGotoTrackItem() {
        if(gotoTrackItem != null) {
            boolean visible = gotoTrackItem.isVisible();
            boolean makeVisible = false;
            if(audioService != null && trackIndex != -1) {
                if (isPlaylistActive() && !isCurrentTrack()) {
                    makeVisible = true;
                }
            }
            if(visible != makeVisible) {
                gotoTrackItem.setVisible(makeVisible);
                supportInvalidateOptionsMenu();
            }
        }
    }

    private boolean isCurrentTrack() {
        return playlist != null && playlist.getCurrentIndex() == trackIndex;
    }

    /**
     * Keeps the download, cancel and delete items in line with the cache state of the shown file.
     * Changes are collected so the menu is invalidated at most once per call. Without a cache
     * service or a playlist, all three items are hidden.
     */
    private void updateMenuItems() {
        if(audioCacheService != null && playlist != null) {
            boolean invalidateOptionsMenu = false;
            String currentFile = getCurrentFile();
            AudioItem audioItem = playlist.getItem(trackIndex);
            boolean isCachable = audioItem != null && audioItem.isDownloadable();
            // There is nothing to download or cancel for a missing item, an item that is not
            // downloadable, or a file that is already ready.
            if(audioItem == null || !isCachable || audioCacheService.isFileReady(currentFile)) {
                if(downloadItem != null && downloadItem.isVisible()) {
                    downloadItem.setVisible(false);
                    invalidateOptionsMenu = true;
                }
                if(cancelDownloadItem != null && cancelDownloadItem.isVisible()) {
                    cancelDownloadItem.setVisible(false);
                    invalidateOptionsMenu = true;
                }
            }
            else {
                if(downloadItem != null) {
                    // Download shows exactly when canDownload allows it. Cancel here shows only
                    // while the file is DOWNLOADING.
                    boolean canDownload = true && canDownload(currentFile);
                    boolean visible = downloadItem.isVisible();
                    if(visible != canDownload) {
                        downloadItem.setVisible(canDownload);
                        invalidateOptionsMenu = true;
                    }
                }
                if(cancelDownloadItem != null) {
                    boolean canCancel = true && isDownloading(currentFile);
                    boolean visible = cancelDownloadItem.isVisible();
                    if(visible != canCancel) {
                        cancelDownloadItem.setVisible(canCancel);
                        invalidateOptionsMenu = true;
                    }
                }
            }
            if(deleteItem != null) {
                boolean visible = deleteItem.isVisible();
                // Delete needs a downloadable item whose file is ready in the cache.
                boolean makeVisible = (isCachable && audioCacheService.isFileReady(getCurrentFile()));
                if(visible != makeVisible) {
                    deleteItem.setVisible(makeVisible);
                    invalidateOptionsMenu = true;
                }
            }
            // A single invalidation makes onPrepareOptionsMenu run again, and it recomputes the
            // same visibility.
            if (invalidateOptionsMenu) {
                supportInvalidateOptionsMenu();
            }
        }
        else {
            boolean invalidateOptionsMenu = false;
            if(downloadItem != null && downloadItem.isVisible()) {
                downloadItem.setVisible(false);
                invalidateOptionsMenu = true;
            }
            if(cancelDownloadItem != null && cancelDownloadItem.isVisible()) {
                cancelDownloadItem.setVisible(false);
                invalidateOptionsMenu = true;
            }
            if(deleteItem != null && deleteItem.isVisible()) {
                deleteItem.setVisible(false);
                invalidateOptionsMenu = true;
            }
            if(invalidateOptionsMenu) {
                supportInvalidateOptionsMenu();
            }
        }
    }

    private LocalBroadcastManager localBroadcastManager;

    private TextView currentTimeView;

    private TextView totalTimeView;

    private TextView statusTextView;

    /**
     * Set by serviceConnection and cleared on disconnect and in onStop. Every use checks it for
     * null first.
     */
    private AudioService audioService;

    /**
     * serviceBound and serviceStarting stop onStart from binding twice. serviceStarting is set
     * when a bind is requested, and onStop clears both.
     */
    private boolean serviceBound;

    private boolean serviceStarting;

    private AudioCacheService audioCacheService;

    private boolean cacheServiceBound;

    private boolean cacheServiceStarting;

    /**
     * Stays -1 until onCreate looks it up by activity class name.
     */
    int podcastId = -1;

    /**
     * -1 means no track is shown yet. onStart then reads TRACK_INDEX from the intent instead.
     */
    private int trackIndex = -1;

    /**
     * Play mode used by the play button and the context menu's Play. onStart reloads it from
     * preferences each time.
     */
    private PlayMode playerType = PlayMode.STREAM;

    /**
     * The playlist from the playlist manager. onServiceConnected may replace it with the player's
     * own instance when that instance holds the same list, or adopt the player's list when none is
     * loaded.
     */
    private Playlist playlist;

    private SeekBar seekBar;

    /**
     * Created with the activity on the main thread and used to delay the status reset after a
     * delete.
     */
    private final Handler handler = new Handler();

    /**
     * Play handler. updatePlayPauseButtons also sets it on the buttons area while nothing is
     * playing.
     */
    final class PlayClickListener implements View.OnClickListener {
        @Override
        public void onClick(View v) {
            playEpisode(playerType);
            getActivityTitleForAnalytics();
            Analytics.trackEvent("Podcast Episode", "Play", "Podcast14957");
        }
    }

    private PlayClickListener playClickListener = new PlayClickListener();

    /**
     * Pause handler, set on the buttons area while the player is playing.
     */
    final class PauseClickListener implements View.OnClickListener {
        @Override
        public void onClick(View v) {
            pausePlayback();
        }
    }

    private PauseClickListener pauseClickListener = new PauseClickListener();

    /**
     * Connection to the player service. Binding is requested in onStart or startAudioService, and
     * unbinding happens in onStop.
     */
    private ServiceConnection serviceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            // The binder exposes the service through serviceReference. A null result returns early
            // and leaves serviceBound false.
            LocalBinder binder = (LocalBinder) service;
            audioService = (AudioService) binder.serviceReference.get();
            if (audioService == null) {
                return;
            }
            serviceBound = true;
            // The seek bar and buttons are synced as soon as the player can be reached.
            updateSeekBar();
            if (playlist != null) {
                boolean sendTracks = false;
                Playlist serverPlaylist = audioService.getPlaylist();
                // The player gets this playlist when it has none, or when it holds another list
                // that is not Preparing, Playing or Paused, so an active session on another list
                // is left alone. When it holds the same list, the player's instance is taken over
                // so the current index and state are shared.
                if (serverPlaylist == null || serverPlaylist.size() == 0) {
                    sendTracks = true;
                } else {
                    if(playlist.isSameAs(serverPlaylist)) {
                        playlist = serverPlaylist;
                    }
                    else {
                        if (serverPlaylist.playerState != AudioService.PlayerState.Preparing &&
                                serverPlaylist.playerState != AudioService.PlayerState.Playing &&
                                serverPlaylist.playerState != AudioService.PlayerState.Paused) {
                            sendTracks = true;
                        }
                    }
                }
                if (sendTracks) {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 2;
                }
                supportInvalidateOptionsMenu();
                // If the player is paused on this track, the time starts blinking, the same as for
                // a Paused broadcast.
                if(audioService != null && playlist.getCurrentIndex() == trackIndex && audioService.getPlayerState() == AudioService.PlayerState.Paused) {
                    AudioItem audioItem = playlist.getCurrentItem();
                    if (audioItem != null && audioItem.isSameAs(audioService.getCurrentItem())) {
                        startTimeBlink();
                    }
                }
            } else {
                // With no playlist of its own, the screen takes the player's list when the player
                // type is 2 and the list's owner matches this class by full name, or by the class
                // name containing the owner name. It then shows the player's current track.
                Playlist serverPlaylist = audioService.getPlaylist();
                if (serverPlaylist != null && serverPlaylist.size() > 0) {
                    if (audioService.getPlayerType() == 2) {
                        String localClass = Podcast14957_Episode.this.getClass().getName();
                        if (localClass.equals(serverPlaylist.ownerClassName) || localClass.contains(serverPlaylist.ownerName)) {
                            playlist = serverPlaylist;
                            loadTrack(playlist.getCurrentIndex());
                        }
                    }
                }
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            // Clears the reference, so every guarded call treats the player as absent.
            serviceBound = false;
            audioService = null;
        }
    };

    /**
     * Starting the service before binding keeps it running after this screen unbinds. A bind is
     * requested only when not yet bound; otherwise the seek bar is refreshed at once.
     */
    private void startAudioService(Intent intent) {
        startService(intent);
        if(!serviceBound) {
            serviceStarting = true;
            bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
        }
        else {
            updateSeekBar();
        }
    }

    /**
     * Toggled by the blinker on each tick. It holds whether the next tick shows the time view.
     */
    private boolean statusVisible;

    // Toggles the current-time view on each tick so it blinks.
    private BlinkRunnable blinker = new BlinkRunnable(new Runnable() {
        @Override
        public void run() {
            // Does nothing until setCurrentTime has looked up the time view.
            if(currentTimeView != null) {
                if(statusVisible) {
                    currentTimeView.setVisibility(View.VISIBLE);
                }
                else {
                    currentTimeView.setVisibility(View.INVISIBLE);
                }
                statusVisible = !statusVisible;
            }
        }
    });

    private ServiceConnection cacheServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            // The result may be null, but cacheServiceBound is set anyway, so onStop still
            // unbinds.
            audioCacheService = (AudioCacheService) ((LocalBinder) service).serviceReference.get();
            cacheServiceBound = true;
            if(audioCacheService != null) {
                // These are the two file names the LOADED handler checks for. onStart repeats both
                // calls when the service is already bound.
                audioCacheService.switchFile("audio_cache.dat");
                audioCacheService.preloadFile("Podcast14957_cache.dat");

                if(playlist != null) {
                    AudioItem currentItem = playlist.getItem(trackIndex);
                    if(currentItem != null) {
                        updateStatusFromCache(currentItem.url);
                        // A saved cache position is restored only when the player is not on this
                        // track; otherwise updateSeekBar shows the live position.
                        boolean playingCurrent = false;
                        if(audioService != null) {
                            playingCurrent = playlist.isSameAs(audioService.getPlaylist()) && (audioService.trackIndex == trackIndex);
                        }
                        if(!playingCurrent) {
                            restoreCacheProgress(currentItem.url);
                        }
                    }
                    updateMenuItems();
                }
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            cacheServiceBound = false;
            audioCacheService = null;
        }
    };

    private AudioServiceReceiver audioServiceReceiver;

    private AudioCacheServiceReceiver audioCacheServiceReceiver;

    /**
     * Handles cache broadcasts. Each branch first matches the broadcast's file to the shown
     * track's URL and ignores any other file.
     */
    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(final Context context, Intent intent) {
            String action = intent.getAction();
            // LOADED refreshes the menus only for the two file names set in
            // cacheServiceConnection.
            if ("com.mivorio.dev128364.app129234.AudioCache.broadcast.LOADED".equals(action)) {
                String filename = intent.getStringExtra("com.mivorio.dev128364.app129234.extra.FILENAME");
                if(filename != null) {
                    if(filename.equals("audio_cache.dat") || filename.equals("Podcast14957_cache.dat")) {
                        updateMenuItems();
                    }
                }
            }
            else if ("com.mivorio.dev128364.app129234.AudioCache.broadcast.DOWNLOADING".equals(action)) {
                String fileUrl = intent.getStringExtra("com.mivorio.dev128364.app129234.extra.FROM_URI");
                if(fileUrl != null && fileUrl.length() > 0 && fileUrl.equals(getCurrentFile())) {
                    updateMenuItems();
                }
            }
            else if(("com.mivorio.dev128364.app129234.AudioCache.broadcast.DOWNLOADED".equals(action)) || ("com.mivorio.dev128364.app129234.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action))) {
                // A finished download or a file already in the cache hides the bar, refreshes the
                // menus and status, and records DOWNLOADED in the cache.
                String fileUrl = intent.getStringExtra("com.mivorio.dev128364.app129234.extra.FROM_URI");
                if(fileUrl != null && fileUrl.length() > 0 && fileUrl.equals(getCurrentFile())) {
                    hideDownloadProgress();
                    updateMenuItems();
                    setStatusState(CacheItem.CacheState.DOWNLOADED);
                    if(audioCacheService != null && playlist != null) {
                        // -1 stands for no bound player holding this track. In that case only the
                        // DOWNLOADED status is written, and the stored position is left as it was.
                        int seekto = -1;
                        if(isPlayingCurrentTrack()) {
                            // When the player is on this track, its live position is saved
                            // together with the status.
                            seekto = audioService.getPosition();
                        }
                        if(seekto != -1) {
                            audioCacheService.setProgressAndStatus(fileUrl, seekto, CacheItem.CacheState.DOWNLOADED);
                        }
                        else {
                            audioCacheService.setStatus(fileUrl, CacheItem.CacheState.DOWNLOADED);
                        }
                    }
                }
            }
            else if ("com.mivorio.dev128364.app129234.AudioCache.broadcast.DELETED".equals(action)) {
                // DELETED shows the deleted text and a toast now. After 4.5 seconds the status is
                // restored from the player when it is playing or paused, otherwise from the cache,
                // and the menus are refreshed.
                String fileUrl = intent.getStringExtra("com.mivorio.dev128364.app129234.extra.FROM_URI");
                if (fileUrl != null && fileUrl.length() > 0 && fileUrl.equals(getCurrentFile())) {
                    setStatusMessage(context.getString(R.string.status_deleted));
                    if (handler != null) {
                        handler.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                // reset state
                                if (audioService != null) {
                                    if (audioService.isPlaying()) {
                                        setStatusState(CacheItem.CacheState.PLAYING);
                                    } else if (audioService.isPaused()) {
                                        setStatusState(CacheItem.CacheState.PAUSED);
                                    } else if (audioCacheService != null) {
                                        CacheItem.CacheState state = audioCacheService.getStatus(getCurrentFile());
                                        setStatusState(state);
                                    }
                                }
                                else if(audioCacheService != null) {
                                    CacheItem.CacheState state = audioCacheService.getStatus(getCurrentFile());
                                    setStatusState(state);
                                }
                                updateMenuItems();
                            }
                        }, 4500);
                    }
                    Toast.makeText(Podcast14957_Episode.this, context.getString(R.string.downloaded_file_deleted), Toast.LENGTH_LONG).show();
                }
            }
            else if ("com.mivorio.dev128364.app129234.AudioCache.broadcast.CANCELLED".equals(action)) {
                // CANCELLED from the cache reads the URL from the FILENAME extra rather than
                // FROM_URI.
                String fileUrl = intent.getStringExtra("com.mivorio.dev128364.app129234.extra.FILENAME");
                if(fileUrl != null && fileUrl.length() > 0 && fileUrl.equals(getCurrentFile())) {
                    setStatusState(CacheItem.CacheState.CANCELLED);
                    updateMenuItems();
                }
            }
            else if ("com.mivorio.dev128364.app129234.AudioCache.broadcast.ERROR".equals(action)) {
                // ERROR and STATUS_CHANGE read the URL from the FILE extra. An error message, when
                // present, replaces the generic ERROR text.
                String fileUrl = intent.getStringExtra("com.mivorio.dev128364.app129234.extra.FILE");
                if(fileUrl != null && fileUrl.length() > 0 && fileUrl.equals(getCurrentFile())) {
                    String message = intent.getStringExtra("com.mivorio.dev128364.app129234.extra.ERROR_MESSAGE");
                    if(message != null && message.length() > 0) {
                        setStatusMessage(context.getString(R.string.error_message, message));
                    }
                    else {
                        setStatusState(CacheItem.CacheState.ERROR);
                    }
                    updateMenuItems();
                }
            }
            else if ("com.mivorio.dev128364.app129234.AudioCache.broadcast.STATUS_CHANGE".equals(action)) {
                String fileUrl = intent.getStringExtra("com.mivorio.dev128364.app129234.extra.FILE");
                if(fileUrl != null && fileUrl.length() > 0 && fileUrl.equals(getCurrentFile())) {
                    String statusName = intent.getStringExtra("com.mivorio.dev128364.app129234.extra.STATUS");
                    if (statusName != null) {
                        // statusName must be the name of a CacheState constant; Enum.valueOf
                        // throws IllegalArgumentException for any other name.
                        CacheItem.CacheState state = CacheItem.CacheState.valueOf(statusName);
                        setStatusState(state);
                        updateMenuItems();
                    }
                }
            }
        }
    }

    /**
     * Handles player broadcasts: state, position, track changes and errors. Each applies only when
     * it concerns the shown track.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev128364.app129234.broadcast.STATE_CHANGED".equals(action)) {
                String stateName = intent.getStringExtra("com.mivorio.dev128364.app129234.extra.STATE");
                int playerTypeValue = intent.getIntExtra("com.mivorio.dev128364.app129234.extra.PLAYER_TYPE", 0);
                AudioItem currentItem = (AudioItem) intent.getParcelableExtra("com.mivorio.dev128364.app129234.extra.CURRENT_ITEM");
                // A state change is applied only when the player type is 2, this playlist's
                // current index is the shown track and the broadcast item is that current item.
                // Any other state broadcast resets the seek bar, shows play and stops blinking.
                if(playerTypeValue == 2 &&
                        playlist != null &&
                        currentItem != null &&
                        playlist.getCurrentIndex() == trackIndex &&
                        currentItem.isSameAs(playlist.getCurrentItem())) {
                    // stateName must be the name of a PlayerState constant, or valueOf throws.
                    AudioService.PlayerState state = AudioService.PlayerState.valueOf(stateName);
                    boolean playing = state == AudioService.PlayerState.Playing;
                    updatePlayPauseButtons(playing);
                    if (state == AudioService.PlayerState.Playing) {
                        updateSeekBar();
                        stopTimeBlink();
                        // resolveCacheState prefers the cache's own state. A cached file that is
                        // playing can therefore read DOWNLOADED rather than PLAYING.
                        setStatusState(resolveCacheState(getCurrentFile(), CacheItem.CacheState.PLAYING));
                    }
                    else if (state == AudioService.PlayerState.Paused) {
                        // A paused track blinks its time until a Playing, Stopped or Preparing
                        // state stops it.
                        startTimeBlink();
                        setStatusState(CacheItem.CacheState.PAUSED);
                    } else if (state == AudioService.PlayerState.Stopped) {
                        resetSeekBar();
                        stopTimeBlink();
                        setStatusState(resolveCacheState(getCurrentFile(), CacheItem.CacheState.STOPPED));
                    } else if (state == AudioService.PlayerState.Preparing) {
                        // Buffering text appears only for downloadable items whose file is not yet
                        // ready. Other items keep their previous status.
                        stopTimeBlink();
                        if (playlist != null) {
                            AudioItem audioItem = playlist.getItem(trackIndex);
                            if (audioItem != null) {
                                if (audioItem.isDownloadable()) {
                                    boolean isCached = audioCacheService != null && audioCacheService.isFileReady(audioItem.url);
                                    if (!isCached) {
                                        setStatusMessage(getString(R.string.buffering));
                                    }
                                }
                            }
                        }
                    }
                    // The go-to item is rechecked only when the state becomes Playing.
                    if (state == AudioService.PlayerState.Playing) {
                        updateGotoTrackItem();
                    }
                }
                else {
                    resetSeekBar();
                    updatePlayPauseButtons(false);
                    stopTimeBlink();
                }
            }
            else if ("com.mivorio.dev128364.app129234.broadcast.POSITION_CHANGED".equals(action)) {
                // Position updates for the shown file move the seek bar and time label, and save
                // the position in the cache.
                String filename = intent.getStringExtra("com.mivorio.dev128364.app129234.extra.FILE");
                if(isCurrentFile(filename)) {
                    int seekPos = intent.getIntExtra("com.mivorio.dev128364.app129234.extra.SEEK_POSITION", 0);
                    if(getSeekBar() != null) {
                        seekBar.setProgress(seekPos);
                        setCurrentTime(TimeFormatter.formatTime(seekPos));
                    }
                    if (audioCacheService != null) {
                        audioCacheService.setProgress(filename, seekPos);
                    }
                }
            }
            else if ("com.mivorio.dev128364.app129234.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                // now-playing text is not shown on this screen
            }
            else if ("com.mivorio.dev128364.app129234.broadcast.TRACK_CHANGED".equals(action)) {
                // Follows the player to its new track only while it plays this playlist and the
                // index differs from the shown one.
                int newTrackIndex = intent.getIntExtra("com.mivorio.dev128364.app129234.extra.TRACK_INDEX", -1);
                if(isPlaylistActive() && newTrackIndex != trackIndex) {
                    loadTrack(newTrackIndex);
                }
            }
            else if ("com.mivorio.dev128364.app129234.broadcast.ERROR".equals(action)) {
                // Player errors change the status only while a player is bound.
                if(audioService != null) {
                    setStatusState(CacheItem.CacheState.ERROR);
                }
            }
        }
    }

    /**
     * Returns the cache's state for the file unless it is NONE or the service is unbound; then
     * defaultState is returned. NONE with default STOPPED gives STOPPED; DOWNLOADED with the same
     * default gives DOWNLOADED.
     */
    private CacheItem.CacheState resolveCacheState(String fileUrl, CacheItem.CacheState defaultState) {
        CacheItem.CacheState state = CacheItem.CacheState.NONE;
        if(audioCacheService != null) {
            state = audioCacheService.getStatus(fileUrl);
        }
        return state != CacheItem.CacheState.NONE ? state : defaultState;
    }

    /**
     * Starting needs only the blinker. stopTimeBlink also needs the time view, which it makes
     * visible again so that blinking does not leave it hidden.
     */
    private void startTimeBlink() {
        if(blinker != null) {
            blinker.start();
        }
    }

    private void stopTimeBlink() {
        if(blinker != null && currentTimeView != null) {
            blinker.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * true shows pause and sends a tap on the buttons area to pause; false does the opposite.
     * Missing views are looked up first.
     */
    private void updatePlayPauseButtons(boolean playing) {
        if(playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if(pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if(buttonsView == null) {
            buttonsView = (View) findViewById(R.id.buttons);
        }
        if(buttonsView != null) {
            buttonsView.setOnClickListener(playing ? pauseClickListener : playClickListener);
        }
        if(playButton != null) {
            playButton.setVisibility(playing ? View.GONE : View.VISIBLE);
        }
        if(pauseButton != null) {
            pauseButton.setVisibility(playing ? View.VISIBLE : View.GONE);
        }
    }

    /**
     * Applies the bound player's current state to the buttons, seek bar, blinking and status, with
     * the same handling as a state broadcast. It does nothing when the player is unbound.
     */
    private void updateControls() {
        if (audioService != null) {
            boolean playing = audioService.isPlaying();
            updatePlayPauseButtons(playing);

            AudioService.PlayerState playerState = audioService.getPlayerState();
            if (playerState == AudioService.PlayerState.Playing) {
                updateSeekBar();
                stopTimeBlink();
                setStatusState(resolveCacheState(getCurrentFile(), CacheItem.CacheState.PLAYING));
            }
            else if (playerState == AudioService.PlayerState.Paused) {
                startTimeBlink();
                setStatusState(CacheItem.CacheState.PAUSED);
            } else if (playerState == AudioService.PlayerState.Stopped) {
                resetSeekBar();
                stopTimeBlink();
                setStatusState(resolveCacheState(getCurrentFile(), CacheItem.CacheState.STOPPED));
            } else if (playerState == AudioService.PlayerState.Preparing) {
                stopTimeBlink();
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(trackIndex);
                    if (audioItem != null) {
                        if (audioItem.isDownloadable()) {
                            boolean isCached = audioCacheService != null && audioCacheService.isFileReady(audioItem.url);
                            if (!isCached) {
                                setStatusMessage(getString(R.string.buffering));
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * The time label is reset even when there is no seek bar.
     */
    private void resetSeekBar() {
        if(getSeekBar() != null) {
            seekBar.setProgress(0);
        }
        setCurrentTime("0:00");
    }

    /**
     * Always looks up the view again, since onStop sets seekBar to null. With the player prepared
     * on this track, the range and position come from the player, and progressRunnable is posted
     * for one second later if it is playing. Otherwise the saved cache position, or 0, is shown.
     */
    private void updateSeekBar() {
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null && audioService != null) {
            boolean sameTrack = false;
            if(playlist != null && playlist.isSameAs(audioService.getPlaylist())) {
                sameTrack = audioService.trackIndex == trackIndex;
            }
            if(audioService.isPrepared() && sameTrack) {
                seekBar.setMax(audioService.getDuration());
                int currentPos = audioService.getPosition();
                if (currentPos > 0) {
                    seekBar.setProgress(currentPos);
                    setCurrentTime(TimeFormatter.formatTime(currentPos));
                }
                else {
                    seekBar.setProgress(0);
                    setCurrentTime("0:00");
                }
                int totalTime = audioService.getDuration();
                if(totalTime > 0) {
                    setTotalTime(TimeFormatter.formatTime(totalTime));
                }
                else {
                    setTotalTime("0:00");
                }
                if(audioService.isPlaying()) {
                    seekBar.postDelayed(progressRunnable, 1000);
                }
            }
            else {
                AudioItem audioItem = null;
                if(playlist != null) {
                    audioItem = playlist.getItem(trackIndex);
                }
                if(audioCacheService != null && audioItem != null) {
                    int cacheProgress = audioCacheService.getCacheIndex(audioItem.url);
                    if (cacheProgress > 0) {
                        seekBar.setProgress(cacheProgress);
                        setCurrentTime(TimeFormatter.formatTime(cacheProgress));
                    }
                    else {
                        seekBar.setProgress(0);
                        setCurrentTime("0:00");
                    }
                }
                else {
                    seekBar.setProgress(0);
                }
            }

            // The listener is replaced on every call. Only user drags act, and only while a player
            // is bound: they seek the player if it is on this track, and always update the time
            // text and the saved progress.
            seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                @Override
                public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                    if (fromUser) {
                        if (audioService != null) {
                            boolean sameTrack = false;
                            if(playlist != null) {
                                sameTrack = playlist.isSameAs(audioService.getPlaylist()) && (audioService.trackIndex == trackIndex);
                            }
                            if(sameTrack) {
                                audioService.seekTo(progress);
                            }
                            setCurrentTime(TimeFormatter.formatTime(progress));
                            if(audioCacheService != null) {
                                audioCacheService.setProgress(getCurrentFile(), progress);
                            }
                        }
                    }
                }

                @Override
                public void onStartTrackingTouch(SeekBar seekBar) {
                }

                @Override
                public void onStopTrackingTouch(SeekBar seekBar) {
                }
            });

            // The buttons show pause only while the player is playing this track.
            boolean isPlaying = audioService.isPlaying() && sameTrack;
            updatePlayPauseButtons(isPlaying);
        }
    }

    /**
     * Posts itself again every 1000 ms while the player plays. A paused player gets one last
     * update and the chain ends until updateSeekBar posts it again.
     */
    private Runnable progressRunnable = new Runnable() {
        @Override
        public void run() {
            if (seekBar != null && audioService != null) {
                if (audioService.isPlaying() || audioService.isPaused()) {
                    boolean sameTrack = false;
                    if(playlist != null) {
                        sameTrack = playlist.isSameAs(audioService.getPlaylist()) && (audioService.trackIndex == trackIndex);
                    }
                    if(sameTrack) {
                        int currentPos = audioService.getPosition();
                        if (currentPos > 0) {
                            seekBar.setProgress(currentPos);
                            setCurrentTime(TimeFormatter.formatTime(currentPos));
                        } else {
                            seekBar.setProgress(0);
                            setCurrentTime("0:00");
                        }
                    }
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressRunnable, 1000);
                    }
                }
            }
        }
    };

    /**
     * Looked up lazily. onStop does not clear this view, so it is reused after a restart.
     */
    private void setCurrentTime(String time) {
        if(currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(time);
        }
    }

    /**
     * Same lazy lookup as setCurrentTime, but for the total time label.
     */
    private void setTotalTime(String time) {
        if(totalTimeView == null) {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(time);
        }
    }

    /**
     * Handles the options menu. Only the preferences case breaks out to the startActivity after
     * the switch; every other case returns inside it.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        Intent remoteIntent;
        switch (item.getItemId()) {
            case R.id.goto_current_track:
            {
                // Jumps to the playlist's current track. If its index is -1 it toasts
                // no_current_track, and without a playlist it toasts error_no_playlist.
                String message = null;
                if(playlist != null) {
                    int currentTrackIndex = playlist.getCurrentIndex();
                    if (currentTrackIndex != -1) {
                        loadTrack(currentTrackIndex);
                        return true;
                    }
                    else {
                        message = getString(R.string.no_current_track);
                    }
                }
                else {
                    message = getString(R.string.error_no_playlist);
                }
                Toast.makeText(this, message, Toast.LENGTH_LONG).show();
                return true;
            }
            case R.id.share:
            {
                // Builds the text as title (artist, album, date) url from whichever parts are
                // present. Artist A, no album and a parseable date give title (A, date) url; only
                // an album Album gives title (Album) url. An unparseable date adds nothing, so a
                // date alone then gives title () url.
                String title = "";
                String link = getTitle().toString();
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(trackIndex);
                    if (audioItem != null) {
                        String name = audioItem.title;
                        String artist = audioItem.artist;
                        String album = audioItem.album;
                        String date = audioItem.year;
                        boolean hasArtist = artist != null && artist.length() > 0;
                        boolean hasAlbum = album != null && album.length() > 0;
                        boolean hasDate = date != null && date.length() > 0;
                        if(hasArtist || hasAlbum || hasDate) {
                            name += " (";
                            if(hasArtist) {
                                name += artist;
                                if(hasAlbum) {
                                    name += ", " + album;
                                }
                                if(hasDate) {
                                    Date dateTime = DateParser.parse(date);
                                    if(dateTime != null) {
                                        name += ", " + DateUtils.formatDateTime(this,
                                                dateTime.getTime(),
                                                DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
                                    }
                                }
                            }
                            else if(hasAlbum) {
                                name += album;
                                if(hasDate) {
                                    Date dateTime = DateParser.parse(date);
                                    if(dateTime != null) {
                                        name += ", " + DateUtils.formatDateTime(this,
                                                dateTime.getTime(),
                                                DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
                                    }
                                }
                            }
                            else if(hasDate) {
                                Date dateTime = DateParser.parse(date);
                                if(dateTime != null) {
                                    name += DateUtils.formatDateTime(this,
                                            dateTime.getTime(),
                                            DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
                                }
                            }
                            name += ")";
                        }
                        name += " ";
                        title = name + audioItem.url;
                    }
                    // With a playlist but no item at trackIndex, link becomes the empty title.
                    // Without a playlist, the activity title is shared.
                    link = title;
                }
                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                // Sent as plain text, wrapped in the listening_to string.
                intent.putExtra(Intent.EXTRA_TEXT, getString(R.string.listening_to, link));
                startActivity(intent);
                return true;
            }
            case R.id.preferences:
            {
                // The only case that reaches the startActivity after the switch.
                remoteIntent = new Intent(this, PodcastPreferences.class);
                break;
            }
            case R.id.download:
            {
                // Same as the context menu's download: the bound service, or a DOWNLOAD intent
                // with autoplay off.
                if(audioCacheService != null) {
                    audioCacheService.startDownload(getCurrentFile(), false);
                }
                else {
                    Intent ri = new Intent("com.mivorio.dev128364.app129234.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                    ri.putExtra("com.mivorio.dev128364.app129234.extra.FROM_URI", getCurrentFile());
                    ri.putExtra("com.mivorio.dev128364.app129234.extra.AUTOPLAY", false);
                    startService(ri);
                }
                return true;
            }
            case R.id.cancel_download:
            {
                if(audioCacheService != null) {
                    audioCacheService.cancelDownload(getCurrentFile());
                }
                return true;
            }
            case R.id.delete:
            {
                if(audioCacheService != null) {
                    audioCacheService.deleteCachedFile(getCurrentFile());
                }
                else {
                    Intent ri = new Intent("com.mivorio.dev128364.app129234.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                    ri.putExtra("com.mivorio.dev128364.app129234.extra.FROM_URI", getCurrentFile());
                    startService(ri);
                }
                return true;
            }
            case R.id.rewind:
            {
                // Same as the context menu's rewind: it seeks whenever this playlist is active,
                // but resets the bar only for the track that is playing.
                if(isPlaylistActive()) {
                    audioService.seekTo(0);
                    if(audioCacheService != null && playlist != null) {
                        AudioItem audioItem = playlist.getCurrentItem();
                        if (audioItem != null) {
                            audioCacheService.setProgress(audioItem.url, 0);
                        }
                    }
                    if(getSeekBar() != null) {
                        if(isPlayingCurrentTrack()) {
                            seekBar.setProgress(0);
                            setCurrentTime("0:00");
                        }
                    }
                }
                return true;
            }
            case R.id.stop:
            {
                if(isPlaylistActive()) {
                    remoteIntent = new Intent("com.mivorio.dev128364.app129234.audio.action.STOP", null, getApplicationContext(), AudioService.class);
                    startService(remoteIntent);
                }
                return true;
            }
            default:
            {
                return super.onOptionsItemSelected(item);
            }
        }
        startActivity(remoteIntent);
        return true;
    }

    /**
     * Recomputes the visibility of every tracked item before each display. Go-to shows when the
     * player holds this playlist and its current index is set and differs from the shown track.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        if (gotoTrackItem != null) {
            if (playlist != null && audioService != null) {
                boolean isCurrentPlaylist = playlist.isSameAs(audioService.getPlaylist());
                int currentTrackIndex = playlist.getCurrentIndex();
                boolean visible = isCurrentPlaylist && (currentTrackIndex != -1) && (currentTrackIndex != trackIndex);
                gotoTrackItem.setVisible(visible);
            } else {
                gotoTrackItem.setVisible(false);
            }
        }
        // Download items need downloads enabled, a bound cache and a playlist; otherwise all three
        // are hidden.
        if(downloadsEnabled && audioCacheService != null && playlist != null) {
            String currentFile = getCurrentFile();
            boolean visible;
            AudioItem playlistItem = playlist.getItem(trackIndex);
            boolean isCachable = playlistItem != null && playlistItem.isDownloadable();
            // Download needs a downloadable file that is not ready and a state canDownload
            // accepts. Cancel shows while the file is queued or downloading. Delete needs a ready
            // file.
            if(isCachable && !audioCacheService.isFileReady(currentFile)) {
                if(downloadItem != null) {
                    visible = true && canDownload(currentFile);
                    downloadItem.setVisible(visible);
                }
                if(cancelDownloadItem != null) {
                    visible = true && isQueuedOrDownloading(currentFile);
                    cancelDownloadItem.setVisible(visible);
                }
            }
            else {
                if(downloadItem != null) {
                    downloadItem.setVisible(false);
                }
                if(cancelDownloadItem != null) {
                    cancelDownloadItem.setVisible(false);
                }
            }
            if(deleteItem != null) {
                visible = isCachable && audioCacheService.isFileReady(getCurrentFile());
                deleteItem.setVisible(visible);
            }
        }
        else {
            if(downloadItem != null) {
                downloadItem.setVisible(false);
            }
            if(cancelDownloadItem != null) {
                cancelDownloadItem.setVisible(false);
            }
            if(deleteItem != null) {
                deleteItem.setVisible(false);
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Reuses this screen for a new track. The intent replaces getIntent(), the playlist is
     * refreshed from the manager when it has one, and a TRACK_INDEX of -1 keeps the shown track.
     */
    @Override
    public void onNewIntent(Intent intent) {
        if (intent != null) {
            setIntent(intent);
            Playlist loadedPlaylist = Podcast14957_PlaylistManager.getLoadedPlaylist();
            if (loadedPlaylist != null) {
                playlist = loadedPlaylist;
            }
            int intentTrackIndex = intent.getIntExtra("TRACK_INDEX", -1);
            if (intentTrackIndex != -1) {
                loadTrack(intentTrackIndex);
            }
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Read back in onCreate to show the same track again.
        outState.putInt("Track", trackIndex);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    /**
     * Shows the playlist and track before binding the services, so onServiceConnected finds a
     * playlist and takes the player's list only when none could be loaded.
     */
    @Override
    public void onStart() {
        super.onStart();
        if(playlist == null) {
            playlist = Podcast14957_PlaylistManager.getLoadedPlaylist();
        }
        if(playlist != null) {
            int localTrackIndex = 0;
            // An existing trackIndex wins over the intent, which covers restarts and restored
            // state.
            if (trackIndex != -1) {
                localTrackIndex = trackIndex;
                loadTrack(localTrackIndex);
            }
            else {
                Intent intent = getIntent();
                if(intent != null) {
                    localTrackIndex = intent.getIntExtra("TRACK_INDEX", -1);
                    if(localTrackIndex != -1) {
                        loadTrack(localTrackIndex);
                    }
                }
            }
        }
        // Reloaded on each start, so a preference change applies on return to this screen.
        playerType = PodcastPreferences.getDefaultPlayMode(this);
        // The player is only bound here with BIND_AUTO_CREATE, not started; startAudioService
        // starts it later. The flags prevent a second bind while one is pending.
        if (!serviceBound && !serviceStarting) {
            serviceStarting = true;
            Intent intent = new Intent("com.mivorio.dev128364.app129234.audio.action.START", null, getApplicationContext(), AudioService.class);
            intent.putExtra("com.mivorio.dev128364.app129234.extra.PLAYER_TYPE", 2);
            bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
        }
        // The cache service is started and then bound with BIND_IMPORTANT. If it is already bound,
        // its files are switched and preloaded again.
        if (!cacheServiceBound && !cacheServiceStarting) {
            cacheServiceStarting = true;
            Intent csi = new Intent("com.mivorio.dev128364.app129234.AudioCache.action.START", null, getApplicationContext(), AudioCacheService.class);
            startService(csi);
            bindService(csi, cacheServiceConnection, Context.BIND_AUTO_CREATE | Context.BIND_IMPORTANT);
        }
        else if (cacheServiceBound && audioCacheService != null) {
            audioCacheService.switchFile("audio_cache.dat");
            audioCacheService.preloadFile("Podcast14957_cache.dat");
        }
        // Receivers are created only when null, and onStop unregisters them and sets them back to
        // null, so each start registers each receiver once.
        if (audioServiceReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.mivorio.dev128364.app129234.broadcast.STATE_CHANGED");
            intentFilter.addAction("com.mivorio.dev128364.app129234.broadcast.NOW_PLAYING_TEXT_CHANGED");
            intentFilter.addAction("com.mivorio.dev128364.app129234.broadcast.POSITION_CHANGED");
            intentFilter.addAction("com.mivorio.dev128364.app129234.broadcast.TRACK_CHANGED");
            intentFilter.addAction("com.mivorio.dev128364.app129234.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                localBroadcastManager.registerReceiver(audioServiceReceiver, intentFilter);
            }
        }
        if (fileDownloaderReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.mivorio.dev128364.app129234.FileDownloader.broadcast.DOWNLOADED");
            intentFilter.addAction("com.mivorio.dev128364.app129234.FileDownloader.broadcast.PROGRESS");
            intentFilter.addAction("com.mivorio.dev128364.app129234.FileDownloader.broadcast.CANCELLED");
            intentFilter.addAction("com.mivorio.dev128364.app129234.FileDownloader.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            fileDownloaderReceiver = new FileDownloaderReceiver();
            if (fileDownloaderReceiver != null) {
                localBroadcastManager.registerReceiver(fileDownloaderReceiver, intentFilter);
            }
        }
        if (audioCacheServiceReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.mivorio.dev128364.app129234.AudioCache.broadcast.DOWNLOADED");
            intentFilter.addAction("com.mivorio.dev128364.app129234.AudioCache.broadcast.STATUS_CHANGE");
            intentFilter.addAction("com.mivorio.dev128364.app129234.AudioCache.broadcast.ALREADY_IN_CACHE");
            intentFilter.addAction("com.mivorio.dev128364.app129234.AudioCache.broadcast.DELETED");
            intentFilter.addAction("com.mivorio.dev128364.app129234.AudioCache.broadcast.CANCELLED");
            intentFilter.addAction("com.mivorio.dev128364.app129234.AudioCache.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioCacheServiceReceiver = new AudioCacheServiceReceiver();
            if (audioCacheServiceReceiver != null) {
                localBroadcastManager.registerReceiver(audioCacheServiceReceiver, intentFilter);
            }
        }
        // Syncs the seek bar with a player that is already bound. When binding is still pending,
        // onServiceConnected repeats this call.
        updateSeekBar();
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    /**
     * Undoes what onStart set up: it saves the cache, unbinds both services, unregisters the
     * receivers and drops cached views.
     */
    @Override
    public void onStop() {
        super.onStop();
        // The cache is asked to save while the service reference is still held.
        AudioCacheService.requestSave(this, audioCacheService);
        // Clearing the starting flags lets the next onStart bind again.
        if (serviceBound) {
            unbindService(serviceConnection);
            serviceBound = false;
            serviceStarting = false;
            audioService = null;
        }
        if (cacheServiceBound) {
            unbindService(cacheServiceConnection);
            cacheServiceBound = false;
            cacheServiceStarting = false;
            audioCacheService = null;
        }
        if (audioServiceReceiver != null) {
            localBroadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }
        if (fileDownloaderReceiver != null) {
            localBroadcastManager.unregisterReceiver(fileDownloaderReceiver);
            fileDownloaderReceiver = null;
        }
        if (audioCacheServiceReceiver != null) {
            localBroadcastManager.unregisterReceiver(audioCacheServiceReceiver);
            audioCacheServiceReceiver = null;
        }
        // Dropped so the status view and seek bar are looked up again after a restart.
        statusTextView = null;
        seekBar = null;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    /**
     * Handles downloader broadcasts for the shown file's URL: progress, cancel and error.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(final Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev128364.app129234.FileDownloader.broadcast.PROGRESS".equals(action)) {
                String fileUrl = intent.getStringExtra("com.mivorio.dev128364.app129234.extra.FROM_URI");
                if (fileUrl != null && fileUrl.length() > 0 && fileUrl.equals(getCurrentFile())) {
                    long progressBytes = intent.getLongExtra("com.mivorio.dev128364.app129234.extra.PROGRESS_BYTES", 0);
                    long totalBytes = intent.getLongExtra("com.mivorio.dev128364.app129234.extra.TOTAL_BYTES", 0);
                    // With a known total, the text shows progress out of the total and both byte
                    // counts are converted with toProgressUnits for the bar. With a total of 0,
                    // only the byte count so far is shown.
                    if (totalBytes > 0) {
                        String progressMessage = TimeFormatter.formatByteProgress(context, progressBytes, totalBytes, context.getString(R.string.downloading_x_of_y_bytesize));
                        setStatusMessage(progressMessage);
                        int progress = TimeFormatter.toProgressUnits(progressBytes);
                        int max = TimeFormatter.toProgressUnits(totalBytes);
                        if (downloadProgressBar == null) {
                            downloadProgressBar = (ProgressBar) findViewById(R.id.download_progress);
                        }
                        if (downloadProgressBar != null) {
                            downloadProgressBar.setMax(max);
                            downloadProgressBar.setProgress(progress);
                            // The bar hides once progress reaches max, so a finished download
                            // leaves no full bar behind.
                            downloadProgressBar.setVisibility(progress < max ? View.VISIBLE : View.GONE);
                        }
                    } else {
                        String progressMessage = TimeFormatter.formatByteCount(context, progressBytes, context.getString(R.string.downloading_x_bytesize));
                        setStatusMessage(progressMessage);
                    }
                    updateMenuItems();
                }
            }
            else if ("com.mivorio.dev128364.app129234.FileDownloader.broadcast.CANCELLED".equals(action)) {
                // The downloader's CANCELLED reads FROM_URI, and it also hides the download bar.
                String fileUrl = intent.getStringExtra("com.mivorio.dev128364.app129234.extra.FROM_URI");
                if(fileUrl != null && fileUrl.length() > 0 && fileUrl.equals(getCurrentFile())) {
                    setStatusState(CacheItem.CacheState.CANCELLED);
                    hideDownloadProgress();
                    updateMenuItems();
                }
            }
            else if ("com.mivorio.dev128364.app129234.FileDownloader.broadcast.ERROR".equals(action)) {
                String fileUrl = intent.getStringExtra("com.mivorio.dev128364.app129234.extra.FROM_URI");
                // A downloader error shows its message when present, otherwise the ERROR state
                // text, and then hides the bar.
                if(fileUrl != null && fileUrl.length() > 0 && fileUrl.equals(getCurrentFile())) {
                    String message = intent.getStringExtra("com.mivorio.dev128364.app129234.extra.ERROR_MESSAGE");
                    if(message != null && message.length() > 0) {
                        setStatusMessage(context.getString(R.string.error_message, message));
                    }
                    else {
                        setStatusState(CacheItem.CacheState.ERROR);
                    }
                    hideDownloadProgress();
                    updateMenuItems();
                }
            }
        }
    }

    @Override
    public void onBackPressed() {
        finish();
        super.onBackPressed();
    }
}
