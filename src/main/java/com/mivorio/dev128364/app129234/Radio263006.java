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
import android.content.res.AssetFileDescriptor;
import android.graphics.Color;
import android.graphics.PorterDuff;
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
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewStub;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;

/**
 * The activity is the click listener for the transport buttons and is passed three times to the
 * PlaylistAdapter constructor in refreshList, so row clicks and row context menus come back to the
 * methods below.
 */
public class Radio263006 extends MivorioActivity implements View.OnClickListener,
    PlaylistAdapter.TrackClickListener, PlaylistAdapter.TrackContextMenuListener,
    PodcastListAdapter.OnPlaylistChangeListener, PodcastListAdapter.OnCacheChangeListener {
  // CONSTANTS
  private static final int MENU_TRACK_INFO = 6;

  /**
   * Group ids for context-menu items. Each item is added with one of these as its group and the
   * row index as its item id, so onContextItemSelected can switch on the group and read the row
   * from the id. The values 11 to 19 are handled there, although onCreateTrackContextMenu adds
   * only the track-info, sound and share groups.
   */
  private static final int SET_AS_RINGTONE = 1;
  private static final int SET_AS_NOTIFICATION_SOUND = 2;
  private static final int SET_AS_ALARM_SOUND = 3;
  private static final int SHARE_TRACK = 4;
  private static final int QUEUE_FOR_DOWNLOAD = 11;
  private static final int START_DOWNLOAD = 12;
  private static final int CANCEL_DOWNLOAD = 13;
  private static final int PLAY_TRACK = 14;
  private static final int PLAY_TRACK_STREAM = 15;
  private static final int PAUSE_TRACK = 16;
  private static final int STOP_TRACK = 17;
  private static final int RESET_TRACK = 18;
  private static final int DELETE_FROM_CACHE = 19;

  /**
   * Request code for the system write-settings screen opened in requestWriteSettings;
   * onActivityResult compares against it before resuming the pending sound request.
   */
  private static final int REQUEST_CODE_CAN_WRITE_SETTINGS = 50;

  /**
   * Pending-request types that also serve as request codes for ActivityCompat.requestPermissions,
   * so onRequestPermissionsResult can map the code straight to a RingtoneManager type. They reuse
   * the values 1 to 3 of the SET_AS_* group ids but belong to a separate namespace.
   */
  private static final int SET_RINGTONE_PERMISSION = 1;
  private static final int SET_NOTIFICATION_SOUND_PERMISSION = 2;
  private static final int SET_ALARM_SOUND_PERMISSION = 3;

  // VARIABLES
  private static boolean debugEnabled = true;
  /**
   * A single static instance shared by every Radio263006; isParentReachable asks it about this
   * activity with the key "material".
   */
  private static MivorioActivity.ParentReachability parentReachability = new MivorioActivity.ParentReachability();

  /**
   * Filled from AppInfo.getKey in onCreate and used to look up the app name for the fallback share
   * text; -1 means it has not been read yet.
   */
  int appInfoKey = -1;
  private Playlist playlist;
  /**
   * Both are -1 when no sound request is pending. The request methods set them before asking the
   * user, and every denial, cancel or finished result puts both back to -1.
   */
  private int pendingPermissionType = -1;
  private int pendingTrackIndex = -1;

  /**
   * Stored by onToolbarSwatchReady and applied as the controls background; it keeps its previous
   * value when the swatch is white.
   */
  private int swatchColor;
  /**
   * The last text given to setTrackTitle. It is saved under "StatusText" and compared with the "no
   * track" string when the player stops.
   */
  private String statusText;
  /**
   * Assigned only in onServiceConnected and cleared in onDestroy. Most methods check it for null
   * because the bind completes asynchronously after onStart.
   */
  private AudioService audioService;
  private AudioServiceReceiver audioServiceReceiver;
  /**
   * Reloaded from PodcastPreferences on every onStart.
   */
  private PlayMode playerType = PlayMode.STREAM;
  /**
   * True from the moment showTrackInfo opens the info dialog until its OK button or a cancel. It
   * is saved in the bundle so a recreated activity refills the dialog, and for an expandable list
   * it makes onCreate request the playlist with an age of 0.
   */
  boolean trackInfoShowing;
  private LocalBroadcastManager localBroadcastManager;
  private SetRingtoneReceiver setRingtoneReceiver;
  private PlaylistManagerReceiver playlistManagerReceiver;
  private Toast toast = null;
  /**
   * Cleared when the cache service disconnects.
   */
  private CacheManager cacheManager;
  /**
   * Set when cacheConnection connects. The download, reset and delete menu actions call it
   * directly when it is non-null and otherwise send an intent to AudioCacheService.
   */
  private AudioCacheService cacheService;
  private boolean cacheBound;
  /**
   * Tint for the play, pause and stop icons and the title and time text, replaced by
   * applyToolbarColor, which also derives accentColor from it.
   */
  private int primaryColor = 0xDFFFFFFF;
  private int accentColor = 0xDFFFFFFF;
  /**
   * serviceBound means onServiceConnected has run, and serviceBinding means bindService was
   * called. onStart binds only when both are false, and onStop unbinds only when bound and then
   * clears both, so the next onStart binds again.
   */
  private boolean serviceBound = false;
  private boolean serviceBinding = false;
  /**
   * Each flag gates both the matching context-menu entry and its handler in onContextItemSelected;
   * with the default false, none of the three sound entries is offered.
   */
  private boolean canSetRingtone = false;
  private boolean canSetNotification = false;
  private boolean canSetAlarm = false;
  /**
   * Gates the per-track Share entry, while showShareAction decides in onCreateOptionsMenu whether
   * the toolbar Share item stays.
   */
  private boolean canShare = true;
  private boolean showShareAction = true;
  /**
   * Toggled on every blink tick: when true, the next tick shows the time view, and when false it
   * hides it.
   */
  private boolean blinkOn = false;

  /**
   * Looked up lazily in the Stopped branch of AudioServiceReceiver and cleared in onStop.
   * positionRunnable and the position broadcast use the seek bar when it is set and otherwise only
   * the time text.
   */
  private SeekBar seekBar;
  private TextView timeView;
  private TextView titleView;
  private ImageButton playButton;
  private ImageButton pauseButton;
  private ImageButton stopButton;

  protected RecyclerView recyclerView;
  protected LinearLayoutManager layoutManager;
  /**
   * Reconciles cache state off the UI thread; onStop cancels it and drops the reference.
   */
  private CacheSyncTask cacheSyncTask;
  /**
   * Created on the UI thread together with the activity, so runnables posted to it from track-info
   * callbacks run where dialogs and views may be touched.
   */
  private final Handler handler = new Handler();
  //
  // Track info.
  //
  private View trackInfoView;
  /**
   * Vertical scroll of the info dialog's content. It is captured in onSaveInstanceState while the
   * dialog shows, restored in onCreate and reapplied after layout in onPrepareDialog, and
   * showTrackInfo resets it to 0 for a new track.
   */
  int trackInfoScrollY;
  /**
   * Contents of the info dialog. Each is filled by showTrackInfo or restored from the bundle, and
   * a null or empty value hides that section.
   */
  String trackInfoTitle;
  String trackInfoAlbum;
  String trackInfoArtist;
  String trackInfoYear;
  String trackInfoShoutcast;
  String trackInfoDescription;
  /**
   * The item whose info is being fetched. It must be set before showDialog(3), because
   * onPrepareDialog reads it to choose and start a task, and it is saved as a parcelable so the
   * fetch can be started again after recreation.
   */
  AudioItem gettingTrackItem;
  /**
   * The running fetch, kept so the progress dialog's cancel listener and onDestroy can cancel it.
   */
  TrackInfoTask trackInfoTask;
  // URL whose 7.html was last found to be invalid.
  volatile String lastBadHtml;

  /**
   * The refresh toolbar item captured in onCreateOptionsMenu. It is null before the menu is built
   * or when refresh was removed, which is why showRefreshAction may have to defer.
   */
  private MenuItem refreshItem;
  /**
   * Set when the refresh spinner was requested before refreshItem existed; onCreateOptionsMenu
   * checks it and starts the spinner once the item is created.
   */
  private boolean startProgressWhenReady;
  /**
   * True when the playlist has non-local tracks and must go through the playlist manager; onStop
   * then saves the list, and onRestart may reload or re-expand it.
   */
  private boolean playlistExpandable;
  /**
   * Keeps the refresh item in the options menu; it is set together with playlistExpandable.
   */
  private boolean refreshNeeded;
  /**
   * True from onRetainCustomNonConfigurationInstance until the next onPause.
   */
  private boolean retaining;
  /**
   * Together with autoPlayTrack, decides whether refreshList or onServiceConnected starts playback
   * by itself. An autoPlayTrack of 0 or more plays that row, otherwise autoPlayFirst plays row 0,
   * and both are reset after one use.
   */
  private boolean autoPlayFirst;
  private int autoPlayTrack = -1;

  /**
   * Rotation of the default display, captured at the end of onCreate.
   */
  private int lastRotation = -1;

  /**
   * On connect, the service's playlist is compared with ours, the controls are refreshed, and then
   * any pending auto-play runs.
   */
  private ServiceConnection playerConnection = new ServiceConnection() {

    @Override
    public final void onServiceConnected(ComponentName className, IBinder service) {
      // The binder is a LocalBinder whose serviceReference yields the service; the null checks
      // below allow for that lookup returning null.
      audioService = (AudioService) ((LocalBinder) service).serviceReference.get();
      serviceBound = true;

      updateNowPlaying();

      // A service already paused on our list starts the blinking time display at once, as the
      // Paused broadcast would.
      if (audioService != null && isPlaylistActive() && audioService.getPlayerState() == AudioService.PlayerState.Paused) {
        if (blinkRunnable != null) {
          blinkRunnable.start();
        }
      }

      if (playlist != null && audioService != null) {
        final Playlist serviceList = audioService.getPlaylist();
        // Three cases: a non-empty service list that is the same list makes us adopt the service's
        // instance; a different non-empty list is left alone and we keep ours; a null or empty
        // list is replaced by ours.
        if (serviceList != null && serviceList.size() != 0) {
          // Adopting the service's instance means the adapter and the service share one list
          // object, so current-index and state changes made by either are seen by both.
          if (playlist.isSameAs(serviceList)) {
            // Use the service play list as our own.
            playlist = serviceList;

            audioService.playerType = 3;
            audioService.setAutoPlay(false);

            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
              adapter.setPlaylist(serviceList);
            }
          }
        } else {
          // Service knows nothing about play list, give it ours.
          audioService.setPlaylist(playlist);
          audioService.playerType = 3;
          audioService.setAutoPlay(false);
        }

        // An explicit track from the launch intent wins over autoPlayFirst, and returning right
        // after clearing both flags starts only one track. Example: with AutoPlayTrack 2, row 2
        // plays and row 0 is not started even if autoPlayFirst was true.
        if (autoPlayTrack >= 0) {
          playTrack(autoPlayTrack);

          autoPlayTrack = -1;
          autoPlayFirst = false;
          return;
        }
        if (autoPlayFirst) {
          playTrack(0);

          autoPlayFirst = false;
        }
      }
    }

    @Override
    public final void onServiceDisconnected(ComponentName arg0) {
      // Only the bound flag is cleared, so onStop skips unbindService; audioService keeps its last
      // reference until onDestroy.
      serviceBound = false;
    }
  };

  /**
   * Connection for AudioCacheService; the service it yields is what the download menu actions and
   * CacheSyncTask use.
   */
  private ServiceConnection cacheConnection = new ServiceConnection() {

    @Override
    public final void onServiceConnected(ComponentName className, IBinder service) {
      cacheService = (AudioCacheService) ((LocalBinder) service).serviceReference.get();
      cacheBound = true;
      // On each connect the service switches to the shared "audio_cache.dat" file first and then
      // preloads this activity's own cache file, in that order.
      cacheService.switchFile("audio_cache.dat");
      cacheService.preloadFile("Radio263006_cache.dat");
    }

    @Override
    public final void onServiceDisconnected(ComponentName arg0) {
      cacheBound = false;
      cacheManager = null;
    }
  };

  /**
   * Each run flips the time view's visibility, so a paused player shows a blinking time. It is
   * started on Paused and stopped, with the view forced visible, on Preparing, Playing and
   * Stopped.
   */
  private BlinkRunnable blinkRunnable = new BlinkRunnable(new Runnable() {
    @Override
    public final void run() {
      if (timeView != null) {
        timeView.setVisibility(blinkOn
            ? View.VISIBLE : View.INVISIBLE);
        blinkOn = !blinkOn;
      }
    }
  });

  /**
   * Polls the service position while it plays. Each run writes the position and then reposts
   * itself with a 1000 ms delay only if isPlaying is still true, so the loop ends by itself on
   * pause or stop.
   */
  private Runnable positionRunnable = new Runnable() {
    @Override
    public final void run() {
      if (audioService != null) {
        if (seekBar != null) {
          int position = audioService.getPosition();
          // A position of -1 means the service has none; it is shown as 0:00, and the seek bar,
          // which clamps progress to its range, shows 0.
          if (position != -1) {
            seekBar.setProgress(position);
            setTimeText(TimeFormatter.formatTime(position));
          } else {
            seekBar.setProgress(position);
            setTimeText("0:00");
          }
          if (audioService.isPlaying()) {
            seekBar.postDelayed(positionRunnable, 1000L);
          }
        } else {
          // Without a seek bar the loop is rescheduled on timeView, which setTimeText has just
          // looked up.
          int position = audioService.getPosition();
          if (position != -1) {
            setTimeText(TimeFormatter.formatTime(position));
          } else {
            setTimeText("0:00");
          }
          if (audioService.isPlaying()) {
            timeView.postDelayed(positionRunnable, 1000L);
          }
        }
      }
    }
  };

  @Override
  protected boolean isDetailActivity() {
    return false;
  }

  @Override
  protected String getActivityTypeForAnalytics() {
    // The same "Radio" category that every Analytics.trackEvent call in this class uses.
    return "Radio";
  }

  @Override
  protected String getActivityTitleForAnalytics() {
    return getString(R.string.Radio263006_activity_title);
  }

  @Override
  protected void setContentView() {
    setContentView(R.layout.audio_main);
  }

  @Override
  protected boolean isToolbarEnabled() {
    return true;
  }

  @Override
  protected boolean getHandleCustomWindowColor() {
    return false;
  }

  @Override
  protected boolean isParentReachable() {
    return parentReachability.isReachable(this, "material");
  }

  @Override
  public String[] getParentClassNamesArray() {
    return getResources().getStringArray(R.array.activity_000_classes);
  }

  /**
   * Color.WHITE (int -1) from the caller means no color was supplied, so the primary color is read
   * from the toolbar theme; any other value is used as is. The accent becomes the theme's
   * secondary text color, computed with the primary as an argument, and the icons and texts are
   * tinted with the primary. onCreate calls this with white and onToolbarSwatchReady with the
   * vibrant swatch.
   */
  private void applyToolbarColor(int toolbarPrimaryColor) {
    if (toolbarPrimaryColor == Color.WHITE) {
      // -1 means no toolbar color was given, so use the toolbar theme's color.
      int toolbarThemeResId = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
      // Without a toolbar theme attribute, primaryColor keeps whatever it held before, which on
      // the first call is the field's initial value.
      if (toolbarThemeResId != 0) {
        primaryColor = ThemeUtils.getPrimaryTextColor(ThemeUtils.getThemedContext(this, toolbarThemeResId));
      }
    } else {
      primaryColor = toolbarPrimaryColor;
    }

    accentColor = primaryColor;
    int toolbarThemeResId = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
    if (toolbarThemeResId != 0) {
      accentColor = ThemeUtils.getSecondaryTextColor(ThemeUtils.getThemedContext(this, toolbarThemeResId), primaryColor);
    }

    // Each view is looked up and null-checked because the controls come from a ViewStub that may
    // not have produced them.
    final ImageView playIcon = (ImageView)findViewById(R.id.play);
    if (playIcon != null) {
      playIcon.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
    }

    final ImageView pauseIcon = (ImageView)findViewById(R.id.pause);
    if (pauseIcon != null) {
      pauseIcon.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
    }

    final TextView trackTitleText = (TextView)findViewById(R.id.track_title);
    if (trackTitleText != null) {
      trackTitleText.setTextColor(primaryColor);
    }

    final TextView currentTimeText = (TextView)findViewById(R.id.time_current);
    if (currentTimeText != null) {
      currentTimeText.setTextColor(primaryColor);
    }

    final ImageView stopIcon = (ImageView)findViewById(R.id.stop);
    if (stopIcon != null) {
      stopIcon.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
    }
  }

  /**
   * Managed dialogs: id 2 is the track-info dialog and id 3 the progress dialog shown while info
   * is fetched; any other id goes to the superclass.
   */
  @Override
  protected Dialog onCreateDialog(int id) {
    Dialog dialog;

    switch (id) {
      case 2:
        //
        // Custom layout for track info.
        //
        final LayoutInflater inflater = LayoutInflater.from(this);
        // Inflated with a null parent and kept in trackInfoView, so onPrepareDialog can fill its
        // children and onSaveInstanceState can read the scroll offset.
        trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
        // Both OK and cancel clear trackInfoShowing, so a later save does not restore a dialog
        // that was closed.
        dialog = new AlertDialog.Builder(this).setTitle(R.string.audio_context_menu_track_info).setView(trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
          @Override
          public final void onClick(DialogInterface dialog, int which) {
            trackInfoShowing = false;
          }
        }).setOnCancelListener(new DialogInterface.OnCancelListener() {
          @Override
          public final void onCancel(DialogInterface dialog) {
            trackInfoShowing = false;
          }
        }).create();
        break;
      case 3:
        // Indeterminate because the fetch reports no progress; cancelling this dialog is how the
        // user stops the task.
        final ProgressDialog progressDialog = new ProgressDialog(this);
        dialog = progressDialog;
        progressDialog.setMessage(getString(R.string.getting_track_info));
        progressDialog.setIndeterminate(true);
        progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
          @Override
          public final void onCancel(DialogInterface dialog) {
            // Cancel interrupts the task and clears the item, and removeDialog(3) drops the
            // managed dialog so the next showDialog(3) builds it fresh. With no stored task, the
            // dialog just closes.
            if (trackInfoTask != null) {
              trackInfoTask.cancel(true);
              trackInfoTask = null;
              gettingTrackItem = null;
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
   * Runs on every showDialog, not only on creation. The info dialog is therefore refilled from the
   * trackInfo fields each time, and each showing of the progress dialog starts a new fetch.
   */
  @Override
  protected void onPrepareDialog(int id, Dialog dialog) {
    super.onPrepareDialog(id, dialog);

    switch (id) {
      case 2:
        // Filled only while trackInfoShowing is true. Each optional section (artist, album, year,
        // Shoutcast, description) shows its heading, rule and text together when its value is
        // non-empty and hides all three with GONE when it is null or empty. showTrackInfo sets
        // artist, album and year to "", so those three stay hidden after it.
        if (trackInfoShowing && trackInfoView != null) {
          TextView textView;
          //
          // Replace dummy text with track-specific info.
          //

          //
          // Title.
          //
          textView = (TextView)trackInfoView.findViewById(R.id.title_text);
          if (textView != null) {
            // A null or empty title falls back to the "track has no title" string instead of being
            // hidden.
            textView.setText(
                (trackInfoTitle != null && trackInfoTitle.length() > 0)
                    ? trackInfoTitle
                    : getString(R.string.track_has_no_title)
            );
          }

          //
          // Artist.
          //
          final View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
          final View artistLine = trackInfoView.findViewById(R.id.artist_line);
          final TextView artistText = (TextView)trackInfoView.findViewById(R.id.artist_text);
          if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
            if (artistHeading != null) {
              artistHeading.setVisibility(View.VISIBLE);
            }
            if (artistLine != null) {
              artistLine.setVisibility(View.VISIBLE);
            }
            if (artistText != null) {
              artistText.setText(trackInfoArtist);
              artistText.setVisibility(View.VISIBLE);
            }
          } else {
            if (artistHeading != null) {
              artistHeading.setVisibility(View.GONE);
            }
            if (artistLine != null) {
              artistLine.setVisibility(View.GONE);
            }
            if (artistText != null) {
              artistText.setVisibility(View.GONE);
            }
          }

          //
          // Album.
          //
          final View albumHeading = trackInfoView.findViewById(R.id.album_heading);
          final View albumLine = trackInfoView.findViewById(R.id.album_line);
          final TextView albumText = (TextView)trackInfoView.findViewById(R.id.album_text);
          if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
            if (albumHeading != null) {
              albumHeading.setVisibility(View.VISIBLE);
            }
            if (albumLine != null) {
              albumLine.setVisibility(View.VISIBLE);
            }
            if (albumText != null) {
              albumText.setText(trackInfoAlbum);
              albumText.setVisibility(View.VISIBLE);
            }
          } else {
            if (albumHeading != null) {
              albumHeading.setVisibility(View.GONE);
            }
            if (albumLine != null) {
              albumLine.setVisibility(View.GONE);
            }
            if (albumText != null) {
              albumText.setVisibility(View.GONE);
            }
          }

          //
          // Year.
          //
          final View yearHeading = trackInfoView.findViewById(R.id.year_heading);
          final View yearLine = trackInfoView.findViewById(R.id.year_line);
          final TextView yearText = (TextView)trackInfoView.findViewById(R.id.year_text);
          if (trackInfoYear != null && trackInfoYear.length() > 0) {
            if (yearHeading != null) {
              yearHeading.setVisibility(View.VISIBLE);
            }
            if (yearLine != null) {
              yearLine.setVisibility(View.VISIBLE);
            }
            if (yearText != null) {
              yearText.setText(trackInfoYear);
              yearText.setVisibility(View.VISIBLE);
            }
          } else {
            if (yearHeading != null) {
              yearHeading.setVisibility(View.GONE);
            }
            if (yearLine != null) {
              yearLine.setVisibility(View.GONE);
            }
            if (yearText != null) {
              yearText.setVisibility(View.GONE);
            }
          }

          //
          // Shoutcast server info.
          //
          final View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
          final View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
          final TextView shoutcastText = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
          // Holds the multi-line listener statistics built by showTrackInfo; it is "" when no
          // statistics were obtained, which hides the section.
          if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
            if (shoutcastHeading != null) {
              shoutcastHeading.setVisibility(View.VISIBLE);
            }
            if (shoutcastLine != null) {
              shoutcastLine.setVisibility(View.VISIBLE);
            }
            if (shoutcastText != null) {
              shoutcastText.setText(trackInfoShoutcast);
              shoutcastText.setVisibility(View.VISIBLE);
            }
          } else {
            if (shoutcastHeading != null) {
              shoutcastHeading.setVisibility(View.GONE);
            }
            if (shoutcastLine != null) {
              shoutcastLine.setVisibility(View.GONE);
            }
            if (shoutcastText != null) {
              shoutcastText.setVisibility(View.GONE);
            }
          }

          //
          // Description.
          //
          final View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
          final View descriptionLine = trackInfoView.findViewById(R.id.description_line);
          final TextView descriptionText = (TextView)trackInfoView.findViewById(R.id.description_text);
          if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
            if (descriptionHeading != null) {
              descriptionHeading.setVisibility(View.VISIBLE);
            }
            if (descriptionLine != null) {
              descriptionLine.setVisibility(View.VISIBLE);
            }
            if (descriptionText != null) {
              descriptionText.setText(trackInfoDescription);
              descriptionText.setVisibility(View.VISIBLE);

              // Posted so it runs after layout, when the scroll view knows its content height;
              // ScrollView clamps scrollTo to the content size, which is still zero before layout.
              final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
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
            if (descriptionLine != null) {
              descriptionLine.setVisibility(View.GONE);
            }
            if (descriptionText != null) {
              descriptionText.setVisibility(View.GONE);
            }
          }
        }
        break;
      case 3:
        // Picks one of three fetchers and stores it in trackInfoTask: live streams use
        // StreamMetadataTask on the URL, assets use AssetTrackInfoTask on an opened file
        // descriptor, and anything else uses RemoteTrackInfoTask on the URL. Each task gets a
        // callback object built from this activity and the item.
        final AudioItem trackItem = gettingTrackItem;
        if (trackItem != null) {
          if (trackItem.type.isLiveStream()) {
            // A URL equal to lastBadHtml is not queried again; the info dialog opens at once with
            // ListenerStats.empty(), which showTrackInfo treats as having no statistics. A null
            // URL also lands here, because isNewTrackInfo returns false for null.
            if (isNewTrackInfo(trackItem.url)) {
              gettingTrackItem = trackItem;
              StreamMetadataTask.Receiver metadataResultHandler = new TrackInfoCallback(this, trackItem);
              StreamMetadataTask metadataTask = new StreamMetadataTask(metadataResultHandler);
              trackInfoTask = metadataTask;
              metadataTask.execute(new String[]{trackItem.url});
            } else {
              // Already know this is an invalid stream, so don't try again.
              showTrackInfo(trackItem, ListenerStats.empty());
            }
          } else {
            gettingTrackItem = trackItem;
            TrackInfoTask.OnCompleteListener trackInfoResultHandler = new Radio263006_MetadataResultCallback(this, trackItem);
            // Asset paths are relative to the playlist folder when one is set. Example: folder
            // "radio" and url "a.mp3" open "radio/a.mp3", while a null or empty folder opens
            // "a.mp3" as is.
            if (trackItem.isAsset()) {
              AssetTrackInfoTask assetTask = new AssetTrackInfoTask(trackInfoResultHandler);
              trackInfoTask = assetTask;
              try {
                String filePath = trackItem.url;
                String folder = playlist != null ? playlist.folder : null;
                if (folder != null && !"".equals(folder)) {
                  filePath = folder + "/" + filePath;
                }
                // openFd throws IOException when the asset cannot be opened as a descriptor, for
                // instance when it is stored compressed, which leads to the catch below.
                assetTask.execute(new AssetFileDescriptor[]{getAssets().openFd(filePath)});
              } catch (IOException e) {
                e.printStackTrace();
                // The task and item are cleared so a later save does not restart a fetch that
                // failed, and the error runnable is posted so it runs after onPrepareDialog
                // returns.
                trackInfoTask = null;
                gettingTrackItem = null;
                if (handler != null) {
                  handler.post(new Radio263006_TrackInfoErrorRunnable(this, trackItem));
                }
              }
            } else {
              // Not local, could be a podcast
              RemoteTrackInfoTask remoteTask = new RemoteTrackInfoTask(trackInfoResultHandler);
              // Fetched from the item URL in the background, with the same callback object as the
              // asset path.
              trackInfoTask = remoteTask;
              remoteTask.execute(new String[]{trackItem.url});
            }
          }
        } else {
          // A missing track closes the progress dialog with a toast and records the failure in
          // analytics.
          if (handler != null) {
            handler.post(new Radio263006_UnableToGetTrackInfoRunnable(this));
          }
          Analytics.trackEvent("Radio", "Show Track Info", "Error (AudioItem null)");
        }
        break;
      default:
        break;
    }
  }

  @Override
  protected void onUserLeaveHint() {
  }

  /**
   * A white swatch means none was found, so the controls keep their background. The vibrant color
   * always goes to applyToolbarColor, where white again means the theme color is used.
   */
  @Override
  protected void onToolbarSwatchReady(int swatchColor, int vibrantColor) {
    if (swatchColor != Color.WHITE) {
      this.swatchColor = swatchColor;
      final LinearLayout controlsLayout = (LinearLayout)findViewById(R.id.music_controls);
      if (controlsLayout != null) {
        controlsLayout.setBackgroundColor(this.swatchColor);
      }
    }

    applyToolbarColor(vibrantColor);
  }

  /**
   * Builds the controls and list, restores saved dialog and menu state, reads a requested
   * auto-play track from the launch intent, and then either builds the static playlist immediately
   * or asks the playlist manager for it.
   */
  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);

    // Needed before onStart, which registers the three receivers through it.
    localBroadcastManager = LocalBroadcastManager.getInstance(this);
    setToolbarTitle(R.string.Radio263006_activity_title);

    // The controls placeholder is replaced by the radio_controls layout; with NO_ID as the
    // inflated id, the inflated root keeps the id from its own layout instead of taking the
    // stub's.
    final ViewStub stub = (ViewStub)findViewById(R.id.music_controls);
    if (stub != null) {
      stub.setLayoutResource(R.layout.radio_controls);
      stub.setInflatedId(View.NO_ID);
      final View inflated = stub.inflate();
      if (inflated == null) {
        stub.setVisibility(View.GONE);
      }
    }

    // Each button is looked up only once; updatePlayButtons follows the same lazy pattern.
    if (playButton == null) {
      playButton = (ImageButton)findViewById(R.id.play);
    }
    if (playButton != null) {
      playButton.setOnClickListener(this);
    }
    if (pauseButton == null) {
      pauseButton = (ImageButton)findViewById(R.id.pause);
    }
    if (pauseButton != null) {
      pauseButton.setOnClickListener(this);
    }
    if (stopButton == null) {
      stopButton = (ImageButton)findViewById(R.id.stop);
    }
    if (stopButton != null) {
      stopButton.setOnClickListener(this);
    }

    //
    // Set up recycler view.
    //
    recyclerView = (RecyclerView)findViewById(R.id.recycler);
    recyclerView.setHasFixedSize(true);
    layoutManager = new LinearLayoutManager(this);
    recyclerView.setLayoutManager(layoutManager);

    // Computed once; any value other than -1 means it was already set.
    if (appInfoKey == -1) {
      appInfoKey = AppInfo.getKey(this);
    }

    boolean showingTrackInfo = false, gettingTrackInfo = false;
    // Restores the fields written by onSaveInstanceState under the same keys; missing keys give
    // null, false or 0.
    if (savedInstanceState != null) {
      final Bundle bundle = savedInstanceState;

      showingTrackInfo = bundle.getBoolean("ShowingTrackInfo");
      trackInfoShowing = showingTrackInfo;
      // Restore the URL of the last unsuccessful attempt to read
      // Shoutcast server's 7.html.
      lastBadHtml = bundle.getString("LastBad7Html");

      // A non-null item means a fetch was in progress when the state was saved; like
      // trackInfoShowing, this later makes the playlist load with age 0.
      gettingTrackItem = (AudioItem) bundle.getParcelable("GettingTrackInfo");
      gettingTrackInfo = gettingTrackItem != null;

      // Restore contents of track info dialog.
      trackInfoTitle = bundle.getString("TrackInfoTitle");
      trackInfoAlbum = bundle.getString("TrackInfoAlbum");
      trackInfoArtist = bundle.getString("TrackInfoArtist");
      trackInfoYear = bundle.getString("TrackInfoYear");
      trackInfoShoutcast = bundle.getString("TrackInfoShoutcast");
      trackInfoDescription = bundle.getString("TrackInfoDescription");
      trackInfoScrollY = bundle.getInt("TrackInfoScrollY", 0);

      // Restore the status text.
      statusText = bundle.getString("StatusText");
      // Restores the title shown before recreation; setTrackTitle stores the same text back into
      // statusText.
      if (statusText != null) {
        setTrackTitle(statusText);
      }

      startProgressWhenReady = bundle.getBoolean("StartProgressWhenActionReady");
      refreshNeeded = bundle.getBoolean("NeedRefreshAction");
      playlistExpandable = bundle.getBoolean("PlaylistIsExpandable");
    }

    //
    // Check if started with desire to play a track immediately.
    //
    final Intent receivedIntent = getIntent();
    // The auto-play extra is read only on a first start, so recreation after a rotation does not
    // start the track again; -1 or a missing extra means no request.
    if (receivedIntent != null && savedInstanceState == null) {
      autoPlayTrack = receivedIntent.getIntExtra("AutoPlayTrack", -1);
      receivedIntent.getBooleanExtra("fromNotification", false);
    }

    // Cleared here, so in practice only autoPlayTrack from the intent can trigger auto-play in
    // refreshList or onServiceConnected.
    autoPlayFirst = false;
    // When the manager is already loading, its result will arrive by broadcast, so the else branch
    // only sets up the flags and the spinner.
    if (!Radio263006_PlaylistManager.isLoading(this)) {
      // Expandable playlists are loaded from the saved JSON through the manager; the other branch
      // builds the list straight from the resource arrays.
      playlistExpandable = Playlist.isExpandable(this,
          R.array.Radio263006_track_types, R.array.Radio263006_track_files);
      // An expandable list also keeps the refresh action. Its load is requested with a maximum age
      // of 0 while track info is showing or being fetched, and otherwise with 86400000 ms, which
      // is 24 hours.
      if (playlistExpandable) {
        // If playlist has any non-local tracks, we must periodically
        // refresh it to reflect any changes.
        refreshNeeded = true;

        // While track info is shown or being fetched, load the play list
        // regardless of its age.
        loadPlaylist((trackInfoShowing || gettingTrackInfo) ? 0L : 86400000L);
      } else {
        // Same path, modes and owner as expandPlaylist, but fromResources fills the tracks from
        // the four arrays, so the list is complete without the manager.
        final Playlist.Expander expander = new Playlist.Expander(this);
        expander.path = "Radio263006/radio_playlist_10";

        Playlist.Expander expanderWithResources = expander.fromResources(this,
            R.array.Radio263006_track_files,
            R.array.Radio263006_track_titles,
            R.array.Radio263006_track_descriptions,
            R.array.Radio263006_track_types);

        expanderWithResources.expandMode = Playlist.ExpandMode.AUTOMATIC;

        // The shuffle mode comes from getPlayOrder and repeat starts OFF.
        expanderWithResources.shuffleMode = getPlayOrder();
        expanderWithResources.repeatMode = Playlist.RepeatMode.OFF;
        expanderWithResources.ownerClassName = this.getClass().getName();
        playlist = expanderWithResources.build();

        // Installs the adapter and runs any pending auto-play, which needs the service to be bound
        // already; otherwise onServiceConnected does it.
        refreshList();
      }
    } else {
      //
      // Loading play list when activity restarts.
      //
      if (savedInstanceState == null) {
        // Only on a fresh start, because after recreation both flags were restored from the
        // bundle.
        refreshNeeded = playlistExpandable = Playlist.isExpandable(this,
            R.array.Radio263006_track_types, R.array.Radio263006_track_files);
      }

      // Starts the spinner if the manager is in the middle of an expansion; before the options
      // menu exists, this only sets startProgressWhenReady.
      if (Radio263006_PlaylistManager.isExpanding(this)) {
        showRefreshAction();
      }
    }

    //
    // Volume control should affect music.
    //
    setVolumeControlStream(AudioManager.STREAM_MUSIC);

    AdLoader.loadAd(this, (LinearLayout)findViewById(R.id.contentAdLayout), ViewUtils.ScrollDirection.NONE, false);

    final Display display = ((WindowManager)getSystemService(
        Context.WINDOW_SERVICE)).getDefaultDisplay();
    if (display != null) {
      lastRotation = display.getRotation();
    }

    // White makes applyToolbarColor use the toolbar theme colors until onToolbarSwatchReady
    // supplies a swatch.
    applyToolbarColor(Color.WHITE);
  }

  /**
   * The share item is pinned to the toolbar when showShareAction is true and removed otherwise.
   * Refresh stays only when refreshNeeded is true, and its MenuItem is kept in refreshItem for the
   * spinner.
   */
  @Override
  public boolean onCreateOptionsMenu(Menu menu) {
    final MenuInflater inflater = getMenuInflater();
    inflater.inflate(R.menu.radio_list_options_menu, menu);
    if (showShareAction) {
      final MenuItem shareItem = menu.findItem(R.id.share);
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

    // A spinner request that arrived before the menu existed is honored here, now that refreshItem
    // is known.
    if (refreshNeeded) {
      refreshItem = menu.findItem(R.id.refresh);
      if (startProgressWhenReady) {
        // We might have had to wait for Refresh to be created.
        showRefreshAction();
      }
    } else {
      refreshItem = null;
      menu.removeItem(R.id.refresh);
    }

    return super.onCreateOptionsMenu(inflater, menu, true);
  }

  @Override
  public void onDelayedAdLoad() {
    super.onDelayedAdLoad();
    AdLoader.loadAd(this, (LinearLayout)findViewById(R.id.contentAdLayout), ViewUtils.ScrollDirection.NONE, false);
  }

  @Override
  public boolean onOptionsItemSelected(MenuItem item) {
    boolean handled = true;

    switch (item.getItemId()) {
      // The list position is saved first so that refreshList, run when PLAYLIST_EXPANDED arrives,
      // can scroll back to it.
      case R.id.refresh:
        saveListPosition();
        expandPlaylist();

        getEventName();
        getActivityTitleForAnalytics();
        Analytics.trackEvent("Radio", "Refresh", "Radio263006");
        Analytics.trackEvent("Radio", "Refresh", null);
        break;
      case R.id.stop:
        // Stop playback.
        if (audioService != null) {
          startService(new Intent(audioService.getStopAction(),
              null, this, audioService.getClass()));
        }
        break;
      // The share text is taken, in this order, from the service's now-playing text plus the URL
      // of a remote current item, or from buildShareText of the selected track, or from "listening
      // to" with the app name when both give an empty string.
      case R.id.share:
        // Tell everybody what I'm listening to (if anything!).
        String audioInfo = "";
        if (audioService != null && audioService.isActive()) {
          // Get the current track.
          final String title = audioService.getNowPlayingText();
          // The "no track" placeholder is not shared as a title.
          if (title != null && title.length() > 0
              && !title.equals(getString(R.string.no_track))) {
            audioInfo = getString(R.string.listening_to, title);
          }
          AudioItem currentAudioItem = audioService.getCurrentItem();
          if (currentAudioItem != null && currentAudioItem.isRemote()) {
            if (audioInfo.length() > 0) {
              audioInfo += " ";
            }
            audioInfo += currentAudioItem.url;
          }
        } else if (playlist != null && playlist.getCurrentIndex() != -1) {
          // Get the selected track.
          audioInfo = buildShareText(playlist.getCurrentItem());
        }
        // Falls back to the app name when nothing above produced text, for example when the
        // service is active on a local track with no now-playing text.
        if (audioInfo.length() == 0) {
          audioInfo = getString(R.string.listening_to,
              AppInfo.getAppName(this, appInfoKey));
        }

        Intent shareIntent = new Intent(Intent.ACTION_SEND);
        shareIntent.setType("text/plain");
        shareIntent.putExtra(Intent.EXTRA_TEXT, audioInfo);
        startActivity(shareIntent);
        break;
      // Shuffle cases leave handled false, so the superclass also receives the item; repeat cases
      // do that only when there is no playlist.
      case R.id.shuffle_mode_on:
        setPlayOrder(Playlist.ShuffleMode.SHUFFLE, null);
        handled = false;
        break;
      case R.id.shuffle_mode_off:
        setPlayOrder(Playlist.ShuffleMode.SEQUENTIAL, null);
        handled = false;
        break;
      case R.id.repeat_mode_off:
        if (playlist != null) {
          setRepeatMode(Playlist.RepeatMode.OFF, null);
        } else {
          handled = false;
        }
        break;
      case R.id.repeat_mode_all:
        if (playlist != null) {
          setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
        } else {
          handled = false;
        }
        break;
      case R.id.repeat_mode_single:
        if (playlist != null) {
          setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
        } else {
          handled = false;
        }
        break;
      // This item only shows the "no current track" toast.
      case R.id.goto_current_track:
        Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG)
            .show();
        break;
      default:
        handled = false;
    }

    return handled || super.onOptionsItemSelected(item);
  }

  @Override
  public final void onTrackClick(int index) {
    // A negative index, such as RecyclerView's NO_POSITION of -1, is ignored.
    if (index < 0) {
      // Invalid index.
      return;
    }

    playTrack(index);

    getEventName();
    getActivityTitleForAnalytics();
    Analytics.trackEvent("Radio", "Play", "Radio263006");
  }

  /**
   * Only valid rows get entries. Each entry carries the row index as its item id and the action as
   * its group id.
   */
  @Override
  public final void onCreateTrackContextMenu(ContextMenu menu, int index) {
    if (playlist != null && playlist.isValidIndex(index)) {
      //
      // Set menu header.
      //
      final AudioItem pressedItem = playlist.getItem(index);
      if (pressedItem != null) {
        menu.setHeaderTitle(pressedItem.title);

        // Track info is offered only when the row has an item; a null item gets the generic header
        // instead.
        menu.add(MENU_TRACK_INFO, index, 0, R.string.audio_context_menu_track_info);
      } else {
        menu.setHeaderTitle(R.string.audio_context_menu_title);
      }

      //
      // Set as ringtone.
      //
      if (canSetRingtone && hasTelephony()) {
        // The ringtone entry also requires a phone radio, as reported by hasTelephony.
        menu.add(SET_AS_RINGTONE, index, 0, R.string.audio_context_menu_ringtone);
      }

      //
      // Make notification sound.
      //
      if (canSetNotification) {
        menu.add(SET_AS_NOTIFICATION_SOUND, index, 0,
            R.string.audio_context_menu_notification_sound);
      }

      //
      // Make alarm sound.
      //
      if (canSetAlarm) {
        menu.add(SET_AS_ALARM_SOUND, index, 0,
            R.string.audio_context_menu_alarm_sound);
      }

      //
      // Share.
      //
      if (canShare) {
        menu.add(SHARE_TRACK, index, 0, R.string.audio_context_menu_share);
      }
    }
  }

  /**
   * Reads the row index from the item id and dispatches on the group id.
   */
  @Override
  public boolean onContextItemSelected(MenuItem item) {
    final int index = item.getItemId();

    // An id of -1 is not a row, so the superclass handles the item.
    if (index == -1) {
      return super.onContextItemSelected(item);
    }

    switch (item.getGroupId()) {
      // gettingTrackItem must be set before showDialog(3), because onPrepareDialog for the
      // progress dialog reads it to start the fetch.
      case MENU_TRACK_INFO:
        if (playlist != null) {
          final AudioItem trackInfoAudioItem = playlist.getItem(index);
          if (trackInfoAudioItem != null) {
            gettingTrackItem = trackInfoAudioItem;
            showDialog(3);
          }
        }
        break;
      case SET_AS_RINGTONE:
        if (canSetRingtone) {
          // Two-step flow: without write-settings access, the system screen is opened first and
          // onActivityResult continues with requestStoragePermission, which then asks for storage
          // or calls setAsSound directly. Example: with both already granted, choosing Ringtone
          // calls setAsSound(index, TYPE_RINGTONE) immediately.
          if (canWriteSettings()) {
            requestStoragePermission(SET_RINGTONE_PERMISSION, index);
          } else {
            requestWriteSettings(SET_RINGTONE_PERMISSION, index);
          }
        }
        break;
      case SET_AS_NOTIFICATION_SOUND:
        if (canSetNotification) {
          if (canWriteSettings()) {
            requestStoragePermission(SET_NOTIFICATION_SOUND_PERMISSION, index);
          } else {
            requestWriteSettings(SET_NOTIFICATION_SOUND_PERMISSION, index);
          }
        }
        break;
      case SET_AS_ALARM_SOUND:
        if (canSetAlarm) {
          if (canWriteSettings()) {
            requestStoragePermission(SET_ALARM_SOUND_PERMISSION, index);
          } else {
            requestWriteSettings(SET_ALARM_SOUND_PERMISSION, index);
          }
        }
        break;
      // Shares one row: buildShareText gives the "listening to" sentence for that item, and a
      // missing item or playlist shows an error toast instead.
      case SHARE_TRACK:
        if (canShare) {
          Intent intent = null;
          // Tell everybody what I'm listening to (if anything!).
          if (playlist != null) {
            final AudioItem trackInfoAudioItem = playlist.getItem(index);
            if (trackInfoAudioItem != null) {
              String audioInfo = buildShareText(trackInfoAudioItem);
              if (audioInfo.length() == 0) {
                audioInfo = getString(R.string.listening_to,
                    AppInfo.getAppName(this, appInfoKey));
              }

              intent = new Intent(Intent.ACTION_SEND);
              intent.setType("text/plain");
              intent.putExtra(Intent.EXTRA_TEXT, audioInfo);
            } else {
              Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
            }
          } else {
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
          }
          if (intent != null) {
            startActivity(intent);
          }
        }
        break;
      // Queues a download together with a PLAY intent for this row. The intent carries the
      // playlist id, the manager prefix, the title and a PendingIntent that loads the playlist
      // JSON, and it is wrapped as the autoplay PendingIntent.
      case QUEUE_FOR_DOWNLOAD:
        if (playlist != null) {
          AudioItem selectedItem = playlist.getItem(index);
          // Live streams and items that are not downloadable are ignored here and in
          // START_DOWNLOAD.
          if (selectedItem != null && selectedItem.isDownloadable() && !selectedItem.type.isLiveStream()) {
            // Start download and play when available.
            int notificationIntentId = IdGenerator.nextId();
            final Playlist selectedPlaylist = playlist;
            final String selectedTitle = selectedItem.title;
            // Both PendingIntents get fresh IdGenerator request codes. PendingIntents that differ
            // only in extras would otherwise match an earlier one, and with flags 0 that earlier
            // one, with its old extras, is returned.
            final Intent playIntent = new Intent("com.mivorio.dev128364.app129234.audio.action.PLAY",
                null, this, AudioService.class);
            playIntent.putExtra("com.mivorio.dev128364.app129234.extra.TRACK_INDEX", index);
            playIntent.putExtra("com.mivorio.dev128364.app129234.extra.PLAYER_TYPE", 3);
            if (selectedPlaylist != null) {
              playIntent.putExtra("com.mivorio.dev128364.app129234.extra.PLAYLIST_ID", selectedPlaylist.id);
            }
            playIntent.putExtra("com.mivorio.dev128364.app129234.extra.PLAYLIST_MANAGER_PREFIX",
                Radio263006_PlaylistManager.getPrefix());
            if (selectedTitle != null && !selectedTitle.isEmpty()) {
              playIntent.putExtra("com.mivorio.dev128364.app129234.extra.TITLE", selectedTitle);
            }
            Intent refreshPlaylistIntent = Radio263006_PlaylistManager.createLoadIntent(this, "Radio263006_playlist.json");
            playIntent.putExtra("com.mivorio.dev128364.app129234.extra.PLAYLIST_LOAD_INTENT",
                PendingIntent.getService(this, IdGenerator.nextId(), refreshPlaylistIntent, 0));

            PendingIntent notificationIntent = PendingIntent.getService(this,
                notificationIntentId, playIntent, 0);
            if (notificationIntent != null) {
              // A bound cache service takes the download directly; otherwise the service is
              // started with a DOWNLOAD intent carrying the URL, autoplay true and the play
              // PendingIntent.
              if (cacheService != null) {
                cacheService.queueDownload(selectedItem.url, false, true, notificationIntent);
              } else {
                // Start the service.
                final Intent downloadIntent = new Intent("com.mivorio.dev128364.app129234.AudioCache.action.DOWNLOAD",
                    null, getApplicationContext(),
                    AudioCacheService.class);
                downloadIntent.putExtra("com.mivorio.dev128364.app129234.extra.FROM_URI", selectedItem.url);
                downloadIntent.putExtra("com.mivorio.dev128364.app129234.extra.AUTOPLAY", true);
                downloadIntent.putExtra("com.mivorio.dev128364.app129234.extra.AUTOPLAY_INTENT", notificationIntent);
                startService(downloadIntent);
              }
              getEventName();
              getActivityTitleForAnalytics();
              Analytics.trackEvent("Radio", "Play", "Radio263006");
            } else {
              Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
            }
          }
        }
        break;
      case START_DOWNLOAD:
        if (playlist != null) {
          AudioItem selectedItem = playlist.getItem(index);
          // Download only: autoplay is false and no play intent is attached.
          if (selectedItem != null && selectedItem.isDownloadable() && !selectedItem.type.isLiveStream()) {
            // Start download only.
            if (cacheService == null) {
              // Start the service.
              final Intent downloadIntent = new Intent("com.mivorio.dev128364.app129234.AudioCache.action.DOWNLOAD",
                  null, getApplicationContext(),
                  AudioCacheService.class);
              downloadIntent.putExtra("com.mivorio.dev128364.app129234.extra.FROM_URI", selectedItem.url);
              downloadIntent.putExtra("com.mivorio.dev128364.app129234.extra.AUTOPLAY", false);
              startService(downloadIntent);
            } else {
              cacheService.startDownload(selectedItem.url, false);
            }
          }
        }
        break;
      // Cancelling needs a bound cache service; without one nothing happens.
      case CANCEL_DOWNLOAD:
        if (playlist != null && cacheService != null) {
          AudioItem selectedItem = playlist.getItem(index);
          if (selectedItem != null) {
            cacheService.cancelDownload(selectedItem.url);
          }
        }
        break;
      case PLAY_TRACK:
      case PLAY_TRACK_STREAM:
        playTrack(index);
        getEventName();
        getActivityTitleForAnalytics();
        Analytics.trackEvent("Radio", "Play", "Radio263006");
        break;
      // Pause and stop act only on the row the service is playing, meaning the same list and the
      // current index; for any other row they do nothing.
      case PAUSE_TRACK:
        if (audioService != null && playlist != null
            && playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(index)) {
          audioService.playerType = 3;
          audioService.setAutoPlay(false);
          startService(new Intent(audioService.getPauseAction(), null,
              this, audioService.getClass()));
        }
        break;
      case STOP_TRACK:
        if (audioService != null && playlist != null
            && playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(index)) {
          audioService.playerType = 3;
          audioService.setAutoPlay(false);
          startService(new Intent(audioService.getStopAction(), null,
              this, audioService.getClass()));
        }
        break;
      // The current row is rewound in the player and its stored progress is set to zero. Any other
      // row only has its stored progress zeroed, and only when the cache service is bound. The
      // rows redraw only when something was reset.
      case RESET_TRACK:
        if (audioService != null && playlist != null) {
          boolean reset = false;
          if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(index)) {
            audioService.playerType = 3;
            audioService.setAutoPlay(false);
            audioService.seekTo(0);
            if (cacheService != null) {
              cacheService.setProgress(playlist.getUrl(index), 0);
            }
            reset = true;
          } else if (cacheService != null) {
            cacheService.setProgress(playlist.getUrl(index), 0);
            reset = true;
          }
          if (reset) {
            RecyclerView.Adapter adapter = recyclerView.getAdapter();
            if (adapter != null) {
              adapter.notifyDataSetChanged();
            }
          }
        }
        break;
      // Deletes the cached file directly through the bound service, or by starting
      // AudioCacheService with a DELETE intent.
      case DELETE_FROM_CACHE:
        if (playlist != null) {
          AudioItem selectedItem = playlist.getItem(index);
          if (selectedItem != null) {
            if (cacheService == null) {
              // Start the service.
              final Intent deleteIntent = new Intent("com.mivorio.dev128364.app129234.AudioCache.action.DELETE",
                  null, getApplicationContext(),
                  AudioCacheService.class);
              deleteIntent.putExtra("com.mivorio.dev128364.app129234.extra.FROM_URI", selectedItem.url);
              startService(deleteIntent);
            } else {
              cacheService.deleteCachedFile(selectedItem.url);
            }
          }
        }
        break;
      default:
        return super.onContextItemSelected(item);
    }

    return true;
  }

  @Override
  public void onPause() {
    super.onPause();
    //
    // Remember where we are in the list.
    //
    saveListPosition();
    // The list position was just saved; retaining, set by onRetainCustomNonConfigurationInstance,
    // is cleared on every pause.
    retaining = false;
  }

  /**
   * Binds the audio service, registers the three local receivers and refreshes the now-playing
   * controls; onStop undoes each of these steps.
   */
  @Override
  public void onStart() {
    super.onStart();

    playerType = PodcastPreferences.getDefaultPlayMode(this);

    // Bind to the audio service.
    if (!serviceBound && !serviceBinding) {
      // Marked before bindService, so a second onStart before the connection arrives does not bind
      // again.
      serviceBinding = true;
      Intent audioServiceBindIntent = new Intent("com.mivorio.dev128364.app129234.audio.action.START",
          null, this, AudioService.class);
      audioServiceBindIntent.putExtra("com.mivorio.dev128364.app129234.extra.PLAYER_TYPE", 3);
      bindService(audioServiceBindIntent, playerConnection, Context.BIND_AUTO_CREATE);
    }

    // Each receiver is created and registered only when its field is null, and onStop unregisters
    // it and sets the field to null, so each receiver is registered at most once at a time.
    if (audioServiceReceiver == null) {
      IntentFilter kIntentFilter =
          new IntentFilter("com.mivorio.dev128364.app129234.broadcast.STATE_CHANGED");
      kIntentFilter.addAction("com.mivorio.dev128364.app129234.broadcast.NOW_PLAYING_TEXT_CHANGED");
      kIntentFilter.addAction("com.mivorio.dev128364.app129234.broadcast.POSITION_CHANGED");
      kIntentFilter.addAction("com.mivorio.dev128364.app129234.broadcast.TRACK_CHANGED");
      kIntentFilter.addAction("com.mivorio.dev128364.app129234.broadcast.ERROR");
      kIntentFilter.addCategory(Intent.CATEGORY_DEFAULT);
      audioServiceReceiver = new AudioServiceReceiver();
      if (audioServiceReceiver != null) {
        localBroadcastManager.registerReceiver(audioServiceReceiver,
            kIntentFilter);
      }
    }

    if (setRingtoneReceiver == null) {
      IntentFilter kIntentFilter =
          new IntentFilter("com.mivorio.dev128364.app129234.SetRingtoneService.RINGTONE_SET");
      kIntentFilter.addAction("com.mivorio.dev128364.app129234.SetRingtoneService.ERROR");
      kIntentFilter.addCategory(Intent.CATEGORY_DEFAULT);
      setRingtoneReceiver = new SetRingtoneReceiver();
      if (setRingtoneReceiver != null) {
        localBroadcastManager.registerReceiver(setRingtoneReceiver,
            kIntentFilter);
      }
    }

    if (playlistManagerReceiver == null) {
      IntentFilter kIntentFilter =
          new IntentFilter("com.mivorio.dev128364.app129234.Radio263006.PlaylistManager.broadcast.PLAYLIST_LOADED");
      kIntentFilter.addAction("com.mivorio.dev128364.app129234.Radio263006.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
      kIntentFilter.addAction("com.mivorio.dev128364.app129234.Radio263006.PlaylistManager.broadcast.PLAYLIST_SAVED");
      kIntentFilter.addAction("com.mivorio.dev128364.app129234.Radio263006.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
      kIntentFilter.addAction("com.mivorio.dev128364.app129234.Radio263006.PlaylistManager.broadcast.ERROR");
      kIntentFilter.addCategory(Intent.CATEGORY_DEFAULT);
      playlistManagerReceiver = new PlaylistManagerReceiver();
      if (playlistManagerReceiver != null) {
        localBroadcastManager.registerReceiver(playlistManagerReceiver, kIntentFilter);
      }
    }

    // When audioService is still set from an earlier start, this redraws the controls now;
    // otherwise onServiceConnected does it after binding.
    updateNowPlaying();
  }

  // startProgressWhenReady remembers whether the refresh action item is
  // missing, so progress starts once the item has been created.
  private void showRefreshAction() {
    boolean waitForItem;
    // Setting the refresh_progress layout as the item's action view shows a spinner in place of
    // the refresh icon.
    if (refreshItem != null) {
      MenuItemCompat.setActionView(refreshItem, R.layout.refresh_progress);
      waitForItem = false;
    } else {
      waitForItem = true;
    }
    startProgressWhenReady = waitForItem;
  }

  /**
   * Removing the action view brings back the normal icon and also cancels any deferred spinner
   * start.
   */
  private void hideRefreshAction() {
    if (refreshItem != null) {
      MenuItemCompat.setActionView(refreshItem, (View) null);
    }

    startProgressWhenReady = false;
  }

  @Override
  public void onStop() {
    super.onStop();

    // An expandable list is written back through the manager, but the save is skipped while the
    // manager reports itself busy.
    if (playlistExpandable && !Radio263006_PlaylistManager.isBusy(this)) {
      savePlaylistFile();
    }

    if (cacheSyncTask != null) {
      cacheSyncTask.cancel(true);
      cacheSyncTask = null;
    }

    // serviceBound is false after an unexpected disconnect, and in that case unbinding is skipped.
    if (serviceBound) {
      unbindService(playerConnection);
      serviceBound = false;
      serviceBinding = false;
    }

    //
    // No longer need to forward Broadcast Intents.
    //
    if (audioServiceReceiver != null) {
      localBroadcastManager.unregisterReceiver(audioServiceReceiver);
      audioServiceReceiver = null;
    }
    if (setRingtoneReceiver != null) {
      localBroadcastManager.unregisterReceiver(setRingtoneReceiver);
      setRingtoneReceiver = null;
    }
    if (playlistManagerReceiver != null) {
      localBroadcastManager.unregisterReceiver(playlistManagerReceiver);
      playlistManagerReceiver = null;
    }

    // Dropping titleView makes the next updateNowPlaying reread the title from the service;
    // seekBar is looked up again on the next Stopped broadcast.
    titleView = null;
    seekBar = null;

    // The spinner is removed and any deferred start is cleared.
    hideRefreshAction();
  }

  @Override
  public void onDestroy() {
    if (trackInfoTask != null) {
      trackInfoTask.cancel(true);
      trackInfoTask = null;
    }
    gettingTrackItem = null;

    audioService = null;

    super.onDestroy();
  }

  /**
   * Called while the activity is being recreated for a configuration change; the flag stays true
   * until the next onPause.
   */
  @Override
  public Object onRetainCustomNonConfigurationInstance() {
    retaining = true;
    return super.onRetainCustomNonConfigurationInstance();
  }

  @Override
  protected void onRestoreInstanceState(Bundle savedInstanceState) {
    super.onRestoreInstanceState(savedInstanceState);
  }

  /**
   * Writes the keys that onCreate reads back. The scroll offset is stored only when the info
   * dialog is showing and has a scroll view; otherwise onCreate gets its default of 0.
   */
  @Override
  public void onSaveInstanceState(Bundle outState) {
    super.onSaveInstanceState(outState);

    // Stored only while a fetch is in progress; when the key is absent, the restore gives null.
    if (gettingTrackItem != null) {
      outState.putParcelable("GettingTrackInfo", gettingTrackItem);
    }
    // Saved so that a URL known to fail is not queried again after recreation.
    outState.putString("LastBad7Html", lastBadHtml);

    outState.putBoolean("ShowingTrackInfo", trackInfoShowing);

    // Save contents of track info dialog.
    if (trackInfoShowing && trackInfoView != null) {
      final View scrollView = trackInfoView.findViewById(R.id.scrollview);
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

    // These three flags restore the refresh item and the spinner without asking the manager again.
    outState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
    outState.putBoolean("NeedRefreshAction", refreshNeeded);
    outState.putBoolean("PlaylistIsExpandable", playlistExpandable);

    // Save the status text.
    outState.putString("StatusText", statusText);
  }

  @Override
  public void onResume() {
    super.onResume();
  }

  @Override
  public void onBackPressed() {
    super.onBackPressed();
  }

  /**
   * When coming back from stopped, an expandable list is refreshed according to the manager's
   * status. EXPANDED runs the expansion again and skips the load, SAVED reloads the saved JSON
   * with a maximum age of 86400000 ms (24 hours), and any other status does nothing here.
   */
  @Override
  protected void onRestart() {
    super.onRestart();

    if (playlistExpandable) {
      AdLoader.resetAdTimer();

      final PlaylistStatus pmStatus = Radio263006_PlaylistManager.getStatus(this);
      if (pmStatus == PlaylistStatus.EXPANDED) {
        expandPlaylist();
        return;
      }
      if (pmStatus == PlaylistStatus.SAVED) {
        loadPlaylist(86400000L);
      }
    }
  }

  /**
   * Creates the adapter on the first call and repoints it afterwards, restores the saved scroll
   * position, and then runs pending auto-play when both the playlist and the service are present.
   */
  private void refreshList() {
    if (recyclerView == null) {
      return;
    }

    if (recyclerView.getAdapter() == null) {
      recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_radio263006));
    } else {
      PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
      if (adapter != null) {
        adapter.setPlaylist(playlist);
      }
    }
    restoreListPosition();

    if (playlist != null && audioService != null) {
      if (autoPlayTrack >= 0) {
        boolean matches = playlist.isSameAs(audioService.getPlaylist());
        // Auto-play does not interrupt the service: it plays only when the service is stopped, or
        // paused on a different list. Example: if the service is paused on this same list, nothing
        // starts, but autoPlayTrack is still reset.
        if (audioService.isStopped() || (audioService.isPaused() && !matches)) {
          playTrack(autoPlayTrack);
        }
        autoPlayTrack = -1;
      } else {
        // Without any request this returns before clearing anything, and autoPlayFirst is already
        // false.
        if (!autoPlayFirst) {
          return;
        }
        boolean matches = playlist.isSameAs(audioService.getPlaylist());
        if (audioService.isStopped() || (audioService.isPaused() && !matches)) {
          playTrack(0);
        }
      }
      // After any auto-play attempt, both requests are used up.
      autoPlayFirst = false;
    }
  }

  /**
   * Return from the system write-settings screen. If access is now granted and a request is
   * pending, the flow continues to the storage-permission step; without access, the pending
   * request is dropped.
   */
  @Override
  public void onActivityResult(int requestCode, int resultCode, Intent data) {
    if (requestCode == REQUEST_CODE_CAN_WRITE_SETTINGS) {
      if (canWriteSettings()) {
        if (pendingPermissionType != -1 && pendingTrackIndex != -1) {
          requestStoragePermission(pendingPermissionType, pendingTrackIndex);
        }
      } else {
        pendingPermissionType = -1;
        pendingTrackIndex = -1;
      }
    }
    super.onActivityResult(requestCode, resultCode, data);
  }

  /**
   * The request code is the pending sound type, and grantResults[0] == 0 is
   * PackageManager.PERMISSION_GRANTED. setAsSound runs before the pending fields are reset,
   * because it receives pendingTrackIndex.
   */
  @Override
  public void onRequestPermissionsResult(int requestCode,
                                         String permissions[], int[] grantResults) {
    switch (requestCode) {
      case SET_RINGTONE_PERMISSION: {
        // If request is cancelled, the result arrays are empty.
        if (grantResults.length > 0
            && grantResults[0] == 0) {
          setAsSound(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
        }
        break;
      }
      case SET_NOTIFICATION_SOUND_PERMISSION: {
        if (grantResults.length > 0
            && grantResults[0] == 0) {
          setAsSound(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
        }
        break;
      }
      case SET_ALARM_SOUND_PERMISSION: {
        if (grantResults.length > 0
            && grantResults[0] == 0) {
          setAsSound(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
        }
        break;
      }
      default:
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        break;
    }
    // Cleared for every request code, including those handled by the superclass.
    pendingPermissionType = -1;
    pendingTrackIndex = -1;
  }

  /**
   * Background pass that brings the cache records into line with the files on disk and with what
   * the player is doing. It returns a Boolean that tells onPostExecute whether to redraw the rows,
   * and it reads the activity's playlist, services and settings from a worker thread.
   */
  final class CacheSyncTask extends AsyncTask {
    /**
     * Must be set before execute, because doInBackground and onPostExecute dereference it without
     * a check.
     */
    Radio263006 activity;

    @Override
    protected final void onCancelled() {
    }

    @Override
    protected final Object doInBackground(final Object[] params) {
      boolean changed = false;
      if (activity.playlist != null && activity.cacheService != null) {
        // The keep-downloads setting decides whether downloaded files count as present; the
        // auto-download setting decides whether queued items are started.
        boolean autoDownloadEnabled = CacheSettings.isKeepDownloadsEnabled();
        boolean autoDownloadAfterStart = CacheSettings.isAutoDownloadEnabled();

        if (activity.audioService != null) {
          // Is the playlist shown the one that is actually playing?
          boolean isPlaylistActive = activity.playlist
              .isSameAs(activity.audioService.getPlaylist());
          // When the shown list is not the one the service plays, no row counts as the current
          // track; AudioItem.empty() stands in so isSameAs has something to compare against.
          AudioItem currentTrack = isPlaylistActive
              ? activity.audioService.getCurrentItem() : AudioItem.empty();

          int count = activity.playlist.size();
          for (int i = 0; i < count && !isCancelled(); ++i) {
            // Check each track.
            AudioItem item = activity.playlist.getItem(i);
            if (item != null) {
              String url = item.url;
              boolean isCurrentTrack = item.isSameAs(currentTrack);

              if (activity.cacheService.isInCache(url)) {
                CacheItem cacheItem = activity.cacheService.getItem(url);
                // A kept item stays kept only if keep-downloads is enabled and its non-empty file
                // name resolves to a file that exists; otherwise the keep flag is dropped.
                // Example: a fileName of "" gives trackInCache false, so keep becomes false and
                // changed is set.
                if (cacheItem.keep) {
                  // Make sure that the file is actually there.
                  boolean trackInCache = autoDownloadEnabled
                      && activity.cacheService != null
                      && (cacheItem.fileName != null && cacheItem.fileName.length() > 0
                          && new File(activity.cacheService.getFilePath(cacheItem.fileName)).exists());
                  if (!trackInCache) {
                    // The track isn't in cache, clear its keep flag.
                    activity.cacheService.setKeepFlag(url, false);
                    changed = true;
                  }
                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                  // A downloaded item that is not kept becomes kept when its file exists and
                  // keep-downloads is on, and falls back to NONE otherwise; both outcomes count as
                  // a change.
                  boolean trackInCache = autoDownloadEnabled
                      && activity.cacheService != null
                      && (cacheItem.fileName != null && cacheItem.fileName.length() > 0
                          && new File(activity.cacheService.getFilePath(cacheItem.fileName)).exists());
                  if (trackInCache) {
                    activity.cacheService.setKeepFlag(url, true);
                  } else {
                    activity.cacheService.setStatus(url, CacheItem.CacheState.NONE);
                  }
                  changed = true;
                }

                CacheItem.CacheState state = cacheItem.state;
                // Queued items are started only when auto-download is on, skipping live streams
                // and items that cannot be downloaded. Items still marked PLAYING or STREAMING
                // that are not the player's current track are set to STOPPED.
                if (autoDownloadAfterStart && state == CacheItem.CacheState.QUEUED) {
                  if (item.isDownloadable() && !item.type.isLiveStream()) {
                    activity.cacheService.startDownload(item.url, false);
                  }
                } else if ((state == CacheItem.CacheState.PLAYING
                    || state == CacheItem.CacheState.STREAMING)
                    && (!isPlaylistActive || !isCurrentTrack)) {
                  activity.cacheService.setStatus(url, CacheItem.CacheState.STOPPED);
                  changed = true;
                }
              }

              // The player's current track gets its live state: STREAMING or PLAYING while
              // playing, and PAUSED when paused. A stopped player leaves the status as it was set
              // above.
              if (isPlaylistActive && isCurrentTrack) {
                if (activity.audioService.isPlaying()) {
                  if (activity.audioService.isStreaming()) {
                    activity.cacheService.setStatus(url,
                        CacheItem.CacheState.STREAMING);
                  } else {
                    activity.cacheService.setStatus(url,
                        CacheItem.CacheState.PLAYING);
                  }
                  changed = true;
                } else if (activity.audioService.isPaused()) {
                  activity.cacheService.setStatus(url,
                      CacheItem.CacheState.PAUSED);
                  changed = true;
                }
              }
            }
          }
        } else {
          //
          // No audio service - simplified checks!
          //
          int count = activity.playlist.size();
          // Without an audio service only the keep and DOWNLOADED checks run, and no play state is
          // changed.
          for (int i = 0; i < count && !isCancelled(); ++i) {
            // Check each track.
            final AudioItem item = activity.playlist.getItem(i);
            if (item != null) {
              String url = item.url;

              if (activity.cacheService.isInCache(url)) {
                CacheItem cacheItem = activity.cacheService.getItem(url);
                if (cacheItem.keep) {
                  // Make sure that the file is actually there.
                  boolean trackInCache = autoDownloadEnabled
                      && activity.cacheService != null
                      && (cacheItem.fileName != null && cacheItem.fileName.length() > 0
                          && new File(activity.cacheService.getFilePath(cacheItem.fileName)).exists());
                  if (!trackInCache) {
                    // The track isn't in cache, clear its keep flag.
                    activity.cacheService.setKeepFlag(url, false);
                    changed = true;
                  }
                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                  boolean trackInCache = autoDownloadEnabled
                      && activity.cacheService != null
                      && (cacheItem.fileName != null && cacheItem.fileName.length() > 0
                          && new File(activity.cacheService.getFilePath(cacheItem.fileName)).exists());
                  if (trackInCache) {
                    activity.cacheService.setKeepFlag(url, true);
                  } else {
                    activity.cacheService.setStatus(url, CacheItem.CacheState.NONE);
                  }
                  changed = true;
                }
              }
            }
          }
        }
      }
      return changed;
    }

    @Override
    protected final void onPostExecute(final Object resultObject) {
      // doInBackground always returns a boxed boolean, so the cast holds; the rows are redrawn
      // only when the task was not cancelled and something changed.
      final Boolean changed = (Boolean)resultObject;
      if (!isCancelled() && changed && activity.recyclerView != null) {
        // The state of our cache changed.
        RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
        if (adapter != null) {
          adapter.notifyDataSetChanged();
        }
      }
    }
  }

  public class AudioCacheServiceReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, final Intent intent) {
    }
  }

  /**
   * Asks the playlist manager to load the saved JSON, no older than the given age. The outcome
   * comes back as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED, and the latter triggers expandPlaylist.
   */
  private void loadPlaylist(long maxMillisecondsStale) {
    Intent intent = new Intent("com.mivorio.dev128364.app129234.Radio263006.PlaylistManager.action.LOAD", null, this,
        Radio263006_PlaylistManager.class);
    intent.putExtra("com.mivorio.dev128364.app129234.PlaylistManager.extra.FILENAME", "Radio263006_playlist.json");
    intent.putExtra("com.mivorio.dev128364.app129234.PlaylistManager.extra.MAX_AGE_MILLISECS", maxMillisecondsStale);
    startService(intent);
  }

  /**
   * Seeds the manager with a playlist built only from the expander settings (path, modes, owner,
   * without fromResources). It then starts expansion from the four resource arrays with
   * SAVE_AFTER_EXPANDING set and shows the spinner, which PLAYLIST_EXPANDED or an ERROR_EXPANDING
   * status hides.
   */
  private void expandPlaylist() {
    Intent intent = new Intent("com.mivorio.dev128364.app129234.Radio263006.PlaylistManager.action.EXPAND", null,
        getApplicationContext(), Radio263006_PlaylistManager.class);
    final Playlist.Expander expander = new Playlist.Expander(this);
    expander.path = "Radio263006/radio_playlist_10";
    expander.expandMode = Playlist.ExpandMode.AUTOMATIC;
    expander.shuffleMode = getPlayOrder();
    expander.repeatMode = Playlist.RepeatMode.OFF;
    expander.ownerClassName = this.getClass().getName();
    // setCurrentPlaylist is called before startService, so the seeded playlist is already in place
    // when the manager receives EXPAND.
    Radio263006_PlaylistManager.setCurrentPlaylist(expander.build());
    intent.putExtra("com.mivorio.dev128364.app129234.PlaylistManager.extra.FILES_RES_ID", R.array.Radio263006_track_files);
    intent.putExtra("com.mivorio.dev128364.app129234.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio263006_track_titles);
    intent.putExtra("com.mivorio.dev128364.app129234.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio263006_track_descriptions);
    intent.putExtra("com.mivorio.dev128364.app129234.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio263006_track_types);
    intent.putExtra("com.mivorio.dev128364.app129234.PlaylistManager.extra.FILENAME", "Radio263006_playlist.json");
    intent.putExtra("com.mivorio.dev128364.app129234.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

    startService(intent);

    showRefreshAction();
  }

  /**
   * The playlist reaches the manager through its static current-playlist slot, not through the
   * intent, so it is set before the SAVE starts; it may be null.
   */
  private void savePlaylistFile() {
    Intent saveIntent = new Intent("com.mivorio.dev128364.app129234.Radio263006.PlaylistManager.action.SAVE", null,
        this, Radio263006_PlaylistManager.class);
    saveIntent.putExtra("com.mivorio.dev128364.app129234.PlaylistManager.extra.FILENAME", "Radio263006_playlist.json");
    Radio263006_PlaylistManager.setCurrentPlaylist(playlist);
    startService(saveIntent);
  }

  private SharedPreferences getAudioPreferences() {
    return getSharedPreferences("com.mivorio.dev128364.app129234.AudioActivity", Context.MODE_PRIVATE);
  }

  /**
   * Returns "radio_event", which is "Radio" lowercased followed by "_event".
   */
  private static String getEventName() {
    return "Radio".toLowerCase() + "_event";
  }

  /**
   * Returns SEQUENTIAL: order starts non-null, so the fallback to the playlist or service mode is
   * not reached.
   */
  private Playlist.ShuffleMode getPlayOrder() {
    Playlist.ShuffleMode order = Playlist.ShuffleMode.SEQUENTIAL;
    if (order == null) {
      if (playlist != null) {
        order = playlist.shuffleMode;
      } else if (audioService != null) {
        order = audioService.getShuffleMode();
      } else {
        order = Playlist.ShuffleMode.SEQUENTIAL;
      }
    }
    return order;
  }

  /**
   * Applies the mode to our list and to the service's list, which may be the same object. It then
   * persists the mode as PLAYLIST_MODE with a synchronous commit and shows the toast if a message
   * was given.
   */
  private void setPlayOrder(Playlist.ShuffleMode playOrder, String toastMessage) {
    if (playlist != null) {
      playlist.shuffleMode = playOrder;
    }
    Playlist serviceList = null;
    if (audioService != null) {
      serviceList = audioService.getPlaylist();
    }
    if (serviceList != null) {
      serviceList.shuffleMode = playOrder;
    }
    SharedPreferences prefs = getAudioPreferences();
    if (prefs != null) {
      SharedPreferences.Editor editor = prefs.edit();
      if (editor != null) {
        // Update backing store.
        editor.putString("PLAYLIST_MODE", playOrder.name());
        editor.commit();
      }
    }

    if (toastMessage != null && toastMessage.length() > 0) {
      showToast(toastMessage);
    }
  }

  // Keeps the audio service's play list in step with a newly loaded one.
  private void syncServicePlaylist(Playlist newPlaylist) {
    // With a service and a new list, the service is switched to the new list. The current track
    // and player state are carried over when the service's list is the same logical list.
    if (audioService != null && newPlaylist != null) {
      Playlist servicePlaylist = audioService.getPlaylist();
      if (servicePlaylist != null) {
        Playlist.checkConsistency();
        // If the service list matches our current playlist, there is no index to carry over. A
        // service list that fails isSameAs with the new one makes the method return without
        // installing anything.
        if (!servicePlaylist.matches((Object) playlist)) {
          if (!servicePlaylist.isSameAs(newPlaylist)) {
            return;
          }
          // The service list's current index is trusted only when its item agrees with the
          // service's current item. Otherwise the current item is looked up in the new list by
          // equality and then by URL. Example: if the current item moved from row 3 to row 5 in
          // the reloaded list, indexOf gives 5, which becomes the new list's current index.
          int index = servicePlaylist.getCurrentIndex();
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
          // An index of -1 or one out of range leaves the new list's current index unchanged.
          if (newPlaylist.isValidIndex(index)) {
            newPlaylist.setCurrentIndex(index);
          }
        }
        // The new list takes the service's player state before it is installed.
        newPlaylist.playerState = audioService.getPlayerState();
      }
      audioService.setPlaylist(newPlaylist);
      audioService.playerType = 3;
    }
  }

  /**
   * Reads "listIndex" from this activity's private preferences, using 0 when it was never saved,
   * and scrolls there.
   */
  private void restoreListPosition() {
    SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
    if (prefs != null) {
      int savedPosition = prefs.getInt("listIndex", 0);

      if (layoutManager != null) {
        layoutManager.scrollToPosition(savedPosition);
      }
    }
  }

  private void saveListPosition() {
    if (layoutManager != null) {
      // Save focused playlist item position.
      int saveIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
      // -1 means no row is completely visible, and that is stored as 0.
      if (saveIndex == -1) {
        saveIndex = 0;
      }

      // Store location in shared preferences.
      SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
      if (prefs != null) {
        SharedPreferences.Editor editor = prefs.edit();
        if (editor != null) {
          editor.putInt("listIndex", saveIndex);
          // The player state and current track are saved alongside the scroll index.
          if (playlist != null) {
            editor.putString("playerState", playlist.playerState.name());
            editor.putInt("currentTrack", playlist.getCurrentIndex());
          }
          editor.commit();
        }
      }
    }
  }

  private boolean canWriteSettings() {
    boolean canWrite;
    // Before API 23 there is no runtime grant for writing system settings, so writing counts as
    // allowed.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
      canWrite = Settings.System.canWrite(this);
    } else {
      canWrite = true;
    }
    return canWrite;
  }

  /**
   * Every title change goes through here, so statusText always matches what was last set, even
   * when no title view exists.
   */
  private void setTrackTitle(String title) {
    statusText = title;
    if (titleView == null) {
      titleView = (TextView)findViewById(R.id.track_title);
    }
    if (titleView != null) {
      titleView.setText(title);
    }
  }

  private void setTimeText(String timeText) {
    if (timeView == null) {
      timeView = (TextView)findViewById(R.id.time_current);
    }
    if (timeView != null) {
      timeView.setText(timeText);
    }
  }

  private boolean hasTelephony() {
    final TelephonyManager telephonyManager = (TelephonyManager)getSystemService(TELEPHONY_SERVICE);
    boolean hasTelephony;
    if (telephonyManager != null) {
      // PHONE_TYPE_NONE, as on a Wi-Fi-only tablet, means no telephony; a missing TelephonyManager
      // is treated as having telephony.
      hasTelephony = telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    } else {
      hasTelephony = true;
    }
    return hasTelephony;
  }

  private static boolean isExternalStorageMounted() {
    final String kExternalStorageState = Environment.getExternalStorageState();
    // Only MEDIA_MOUNTED counts; a read-only mount does not.
    return (Environment.MEDIA_MOUNTED.equals(kExternalStorageState));
  }

  /**
   * Marks the row as current. Then, if the adapter has an item there and the service is set, it
   * hands the list to the service and starts its PLAY action with the row index. With no service,
   * only the current index changes.
   */
  private void playTrack(int index) {
    if (playlist != null) {
      playlist.setCurrentIndex(index);
    }

    // recyclerView must already exist, because it is dereferenced here.
    PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
    AudioItem item = adapter != null ? (AudioItem) adapter.getItem(index) : null;
    if (item != null && audioService != null) {
      audioService.setPlaylist(playlist);
      audioService.playerType = 3;
      audioService.setAutoPlay(false);
      final Intent audioServiceStart = new Intent(audioService.getPlayAction(),
          null, this, audioService.getClass());
      // Set the index of the item to play.
      audioServiceStart.putExtra("com.mivorio.dev128364.app129234.extra.TRACK_INDEX", index);

      startService(audioServiceStart);
      // Clearing titleView makes updateNowPlaying reread the title from the service.
      titleView = null;

      // If the service is not yet bound, the play intent doubles as the bind intent, and
      // onServiceConnected then updates the controls.
      if (!serviceBound) {
        serviceBinding = true;
        bindService(audioServiceStart, playerConnection, Context.BIND_AUTO_CREATE);
      } else {
        updateNowPlaying();
      }
    }
  }

  /**
   * Maps the three RingtoneManager types to display names for the error toasts in setAsSound; any
   * other value throws.
   */
  private String getSoundTypeName(int whichSound) {
    int nameResId;
    switch (whichSound) {
      case RingtoneManager.TYPE_RINGTONE:
        nameResId = R.string.ringtone;
        break;
      case RingtoneManager.TYPE_NOTIFICATION:
        nameResId = R.string.notification_sound;
        break;
      case RingtoneManager.TYPE_ALARM:
        nameResId = R.string.alarm_sound;
        break;
      default:
        throw new IllegalArgumentException("Invalid type: " + whichSound);
    }
    return getString(nameResId);
  }

  /**
   * Does nothing unless the service is playing our list. When the service is active, it shows the
   * title (only if titleView was cleared) and the position, and starts the polling loop while
   * playing; when inactive, it resets the time to 0:00.
   */
  private void updateNowPlaying() {
    if (audioService != null && isPlaylistActive()) {
      if (audioService.isActive()) {
        // The title is refreshed here only when titleView is null, which is the case after onStop
        // or playTrack cleared it; otherwise the broadcasts keep the title current.
        if (titleView == null) {
          setTrackTitle(audioService.getNowPlayingText());
        }

        int position = audioService.getPosition();
        setTimeText(position != -1 ? TimeFormatter.formatTime(position) : "0:00");

        // Starts the poll, and positionRunnable keeps rescheduling itself until the service stops
        // playing.
        if (audioService.isPlaying() && timeView != null) {
          timeView.postDelayed(positionRunnable, 1000L);
        }
      } else {
        setTimeText("0:00");
      }

      updatePlayButtons(audioService.isPlaying());
    }
  }

  private boolean isPlaylistActive() {
    return audioService != null && playlist != null &&
        playlist.isSameAs(audioService.getPlaylist());
  }

  private void updatePlayButtons(boolean isPlaying) {
    // Playing on another list counts as not playing, so this list keeps showing its play button.
    isPlaying = isPlaying && isPlaylistActive();

    if (playButton == null) {
      playButton = (ImageButton)findViewById(R.id.play);
    }
    if (playButton != null) {
      if (isPlaying) {
        playButton.setVisibility(View.GONE);
      } else {
        playButton.setVisibility(View.VISIBLE);
      }
    }
    if (pauseButton == null) {
      pauseButton = (ImageButton)findViewById(R.id.pause);
    }
    if (pauseButton != null) {
      if (isPlaying) {
        pauseButton.setVisibility(View.VISIBLE);
      } else {
        pauseButton.setVisibility(View.GONE);
      }
    }
  }

  // Receives broadcasts from AudioService and updates the controls.
  public class AudioServiceReceiver extends BroadcastReceiver {

    /**
     * Ignores every broadcast unless the service is playing our list, and otherwise updates the
     * controls according to the action.
     */
    @Override
    public void onReceive(Context context, final Intent intent) {
      final String action = intent.getAction();

      if (!isPlaylistActive()) {
        return;
      }

      if ("com.mivorio.dev128364.app129234.broadcast.STATE_CHANGED".equals(action)) {
        String newState = intent.getStringExtra("com.mivorio.dev128364.app129234.extra.STATE");
        intent.getIntExtra("com.mivorio.dev128364.app129234.extra.PLAYER_TYPE", 0);
        // The STATE extra must be the name of a PlayerState constant; valueOf throws for anything
        // else, including null.
        switch (AudioService.PlayerState.valueOf(newState)) {
          case Preparing:
            if (audioService != null) {
              setTrackTitle(audioService.getNowPlayingText());
            }
            // Preparing already shows the pause button, as if playing, and resets the time to
            // 0:00.
            updatePlayButtons(true);
            if (blinkRunnable != null && timeView != null) {
              blinkRunnable.stop();
              timeView.setVisibility(View.VISIBLE);
            }

            if (seekBar != null) {
              seekBar.setProgress(0);
            }
            setTimeText("0:00");
            break;
          case Stopped:
            if (seekBar == null) {
              seekBar = (SeekBar)findViewById(R.id.seekbar);
            }
            if (seekBar != null) {
              seekBar.setProgress(0);
            }

            setTimeText("0:00");

            updatePlayButtons(false);
            if (blinkRunnable != null && timeView != null) {
              blinkRunnable.stop();
              timeView.setVisibility(View.VISIBLE);
            }

            // After a stop the title is blanked, unless it is the "no track" placeholder.
            if (statusText != null &&
                !statusText.equals(getString(R.string.no_track))) {
              setTrackTitle("");
            }
            break;
          case Playing:
            // Restore our time display.
            updateNowPlaying();
            updatePlayButtons(true);
            if (blinkRunnable != null && timeView != null) {
              blinkRunnable.stop();
              timeView.setVisibility(View.VISIBLE);
            }
            break;
          // Paused shows the play button, hides the pause button and starts the blinking time.
          case Paused:
            updatePlayButtons(false);
            if (blinkRunnable != null) {
              blinkRunnable.start();
            }
            break;
          default:
            break;
        }

        // Every state change redraws the rows so each row can reflect the new player state.
        RecyclerView.Adapter adapter = recyclerView.getAdapter();
        if (adapter != null) {
          adapter.notifyDataSetChanged();
        }
      } else if ("com.mivorio.dev128364.app129234.broadcast.POSITION_CHANGED".equals(action)) {
        // seekTo position changed.
        if (seekBar != null) {
          // The extra defaults to 0 when absent.
          int position = intent.getIntExtra("com.mivorio.dev128364.app129234.extra.SEEK_POSITION", 0);
          seekBar.setProgress(position);
          setTimeText(TimeFormatter.formatTime(position));
        } else {
          int position = intent.getIntExtra("com.mivorio.dev128364.app129234.extra.SEEK_POSITION", 0);
          setTimeText(TimeFormatter.formatTime(position));
        }
      } else if ("com.mivorio.dev128364.app129234.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
        // Empty text becomes the "no track" placeholder. A real title that arrives while the
        // player is stopped is blanked, unless the placeholder is currently shown.
        String newTitle = intent.getStringExtra("com.mivorio.dev128364.app129234.extra.NOW_PLAYING_TEXT");
        if (newTitle == null || newTitle.length() == 0) {
          newTitle = getString(R.string.no_track);
        } else {
          if (audioService != null &&
              audioService.getPlayerState() == AudioService.PlayerState.Stopped &&
              statusText != null &&
              !statusText.equals(getString(R.string.no_track))) {
            // Clear the title while stopped.
            newTitle = "";
          }
        }

        setTrackTitle(newTitle);
      } else if (!"com.mivorio.dev128364.app129234.broadcast.TRACK_CHANGED".equals(action)
          && "com.mivorio.dev128364.app129234.broadcast.ERROR".equals(action)) {
        // Show error message.
        final String errorMessage = intent.getStringExtra("com.mivorio.dev128364.app129234.extra.ERROR_MESSAGE");
        // Only ERROR reaches this branch, and TRACK_CHANGED broadcasts pass through without
        // effect; a missing message leaves the title as it was.
        if (errorMessage != null) {
          setTrackTitle(errorMessage);
        }
      }
    }
  }

  // Receives broadcasts from the playlist manager.
  public class PlaylistManagerReceiver extends BroadcastReceiver {
    /**
     * Applies the manager's results: a loaded or expanded list replaces ours and is synced into
     * the service and the list view, a failed load starts an expansion, and an expansion error
     * stops the spinner.
     */
    @Override
    public void onReceive(Context context, final Intent intent) {

      final String action = intent.getAction();

      if ("com.mivorio.dev128364.app129234.Radio263006.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
        // If loaded play list matched what the audio service has,
        // then we will update the service to use this one.
        final boolean updateService = audioService != null &&
            (audioService.getPlaylist() == null ||
             audioService.getPlaylist().isSameAs(playlist));

        // updateService was decided just above, against the old playlist and before the new one
        // replaces it: it is true when the service has no list or holds the old one.
        final Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
        Playlist.ShuffleMode playOrder = getPlayOrder();
        Playlist tempPlaylist = Radio263006_PlaylistManager.getCurrentPlaylist();
        if (tempPlaylist != null) {
          // The list is taken from the manager's static slot and given repeat OFF and the mode
          // from getPlayOrder, whatever it was saved with.
          playlist = tempPlaylist;
          playlist.repeatMode = repeatMode;
          playlist.shuffleMode = playOrder;
          syncServicePlaylist(playlist);

          refreshList();
          // A loaded list is written back at once; the expanded branch does not do this, because
          // it asked the manager to save after expanding.
          savePlaylistFile();

          if (updateService) {
            audioService.setPlaylist(playlist);
            audioService.playerType = 3;
          }

          updateNowPlaying();
          // The same paused-blink rule as in onServiceConnected.
          if (audioService != null && isPlaylistActive()
              && audioService.getPlayerState() == AudioService.PlayerState.Paused) {
            if (blinkRunnable != null) {
              blinkRunnable.start();
            }
          }
        }
      } else if ("com.mivorio.dev128364.app129234.Radio263006.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
        // There is no usable saved list, so the list is rebuilt from resources.
        expandPlaylist();
      } else if ("com.mivorio.dev128364.app129234.Radio263006.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
        // If loaded play list matched what the audio service has,
        // then we will update the service to use this one.
        final boolean updateService = audioService != null &&
            (audioService.getPlaylist() == null ||
             audioService.getPlaylist().isSameAs(playlist));

        final Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
        Playlist.ShuffleMode playOrder = getPlayOrder();
        Playlist tempPlaylist = Radio263006_PlaylistManager.getCurrentPlaylist();
        if (tempPlaylist != null) {
          playlist = tempPlaylist;
          playlist.repeatMode = repeatMode;
          playlist.shuffleMode = playOrder;
          syncServicePlaylist(playlist);

          refreshList();

          if (updateService) {
            audioService.setPlaylist(playlist);
            audioService.playerType = 3;
          }
        }

        // The spinner is hidden even when the manager had no playlist to hand over.
        hideRefreshAction();
      } else if (!"com.mivorio.dev128364.app129234.Radio263006.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
          && "com.mivorio.dev128364.app129234.Radio263006.PlaylistManager.broadcast.ERROR".equals(action)) {
        // This local shadows the statusText field, which is not changed here. Only ERROR_EXPANDING
        // has an effect, and valueOf throws on a name that is not a PlaylistStatus constant.
        final String statusText = intent.getStringExtra("com.mivorio.dev128364.app129234.PlaylistManager.extra.STATUS");
        if (statusText != null) {
          final PlaylistStatus status = PlaylistStatus.valueOf(statusText);
          switch (status) {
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
   * Dispatches the control buttons. Play, pause and stop go to the service as start intents, while
   * prev and next move only our list when the service is not playing it.
   */
  @Override
  public void onClick(View view) {
    if (view != null) {
      switch (view.getId()) {
        case R.id.pause:
          if (audioService != null) {
            startService(new Intent(audioService.getPauseAction(),
                null, this, audioService.getClass()));
          }
          break;
        case R.id.play:
          if (audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.playerType = 3;

            final Intent audioServiceStart = new Intent(audioService.getPlayAction(),
                null, this, audioService.getClass());
            // The current index is sent as is, and 0 is sent when there is no playlist;
            // getCurrentIndex may return -1, as the share option checks.
            int currentIndex = playlist != null ? playlist.getCurrentIndex() : 0;

            // Set the index of the item to play.
            audioServiceStart.putExtra("com.mivorio.dev128364.app129234.extra.TRACK_INDEX", currentIndex);
            audioServiceStart.putExtra("com.mivorio.dev128364.app129234.extra.PLAYER_TYPE", 3);

            startService(audioServiceStart);

            getEventName();
            getActivityTitleForAnalytics();
            Analytics.trackEvent("Radio", "Play", "Radio263006");
          }
          break;
        case R.id.stop:
          if (audioService != null) {
            startService(new Intent(audioService.getStopAction(),
                null, this, audioService.getClass()));
          }
          break;
        case R.id.prev:
          // When the service is playing our list, it skips tracks itself. Otherwise only our
          // list's current index moves and the rows redraw, so nothing starts playing.
          if (isPlaylistActive()) {
            startService(new Intent(audioService.getPreviousAction(),
                null, this, audioService.getClass()));
          } else if (playlist != null) {
            playlist.moveToPrevious();

            RecyclerView.Adapter adapter = recyclerView.getAdapter();
            if (adapter != null) {
              adapter.notifyDataSetChanged();
            }
          } else {
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
          }
          break;
        case R.id.next:
          if (isPlaylistActive()) {
            startService(new Intent(audioService.getNextAction(),
                null, this, audioService.getClass()));
          } else if (playlist != null) {
            playlist.moveToNext(Playlist.AdvanceReason.MANUAL);

            RecyclerView.Adapter adapter = recyclerView.getAdapter();
            if (adapter != null) {
              adapter.notifyDataSetChanged();
            }
          } else {
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
          }
          break;
        // Toggles based on our list's mode, or on getPlayOrder when there is no list.
        case R.id.indicator_shuffle:
          // Toggle the shuffle state.
          if ((playlist != null ? playlist.shuffleMode : getPlayOrder()) == Playlist.ShuffleMode.SEQUENTIAL) {
            // Turn on shuffle.
            setPlayOrder(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
          } else {
            // Turn off shuffle.
            setPlayOrder(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
          }
          break;
        case R.id.indicator_repeat:
          // Each tap cycles from OFF to ONE_TRACK to ALL_TRACKS and back to OFF. With no playlist
          // the mode is read as OFF, so the first tap picks ONE_TRACK.
          Playlist.RepeatMode repeatMode = playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
          switch (repeatMode) {
            case OFF:
              // Turn on repeat single.
              setRepeatMode(Playlist.RepeatMode.ONE_TRACK,
                  getString(R.string.repeating_current_song));
              break;
            case ONE_TRACK:
              // Turn on repeat all.
              setRepeatMode(Playlist.RepeatMode.ALL_TRACKS,
                  getString(R.string.repeating_all_songs));
              break;
            case ALL_TRACKS:
              // Turn off repeat.
              setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
              break;
            default:
              break;
          }
          break;
      }
    }
  }

  /**
   * A single Toast is reused, so rapid toggles replace its message instead of queuing several
   * toasts.
   */
  private void showToast(String toastMessage) {
    if (toastMessage != null && toastMessage.length() > 0) {
      if (toast == null) {
        toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
      }
      if (toast != null) {
        toast.setText(toastMessage);
        toast.show();
      }
    }
  }

  /**
   * Updates the service, our list and the REPEAT_MODE preference, then shows the toast if a
   * message was given.
   */
  private void setRepeatMode(Playlist.RepeatMode repeatMode, String toastMessage) {
    if (audioService != null) {
      audioService.setRepeatMode(repeatMode);
    }
    if (playlist != null) {
      playlist.repeatMode = repeatMode;
    }
    SharedPreferences prefs = getAudioPreferences();
    if (prefs != null) {
      SharedPreferences.Editor editor = prefs.edit();
      if (editor != null) {
        // Update backing store.
        editor.putString("REPEAT_MODE", repeatMode.name());
        editor.commit();
      }
    }
    if (toastMessage != null && toastMessage.length() > 0) {
      showToast(toastMessage);
    }
  }

  public class SetRingtoneReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, final Intent intent) {
      String action = intent.getAction();
      if (!"com.mivorio.dev128364.app129234.SetRingtoneService.RINGTONE_SET".equals(action)) {
        "com.mivorio.dev128364.app129234.SetRingtoneService.ERROR".equals(action);
      }
    }
  }

  /**
   * Called when a fetch finishes. It clears the task state, then on the UI thread closes the
   * progress dialog, fills the info fields and shows the info dialog. A null or
   * ListenerStats.empty() argument gives the item's title and description with no statistics.
   */
  void showTrackInfo(final AudioItem trackInfoItem, final ListenerStats listenerStats) {
    // Done with the track info task.
    trackInfoTask = null;
    gettingTrackItem = null;

    if (handler != null) {
      handler.post(new Runnable() {
        @Override
        public final void run() {
          removeDialog(3);
          String stats;
          // Compared by reference with whatever ListenerStats.empty() returns, the same call
          // onPrepareDialog uses for URLs already known to be invalid.
          if (listenerStats != null && listenerStats != ListenerStats.empty()) {
            //
            // Format stream info.
            //
            final String breaks = System.getProperty("line.separator");

            // With a song title, the item title and the song are joined by two line separators.
            // Example: "Station" and "Song" give "Station", a blank line, and then "Song".
            if (listenerStats.getSongTitle().length() > 0) {
              trackInfoTitle = trackInfoItem.title + breaks + breaks + listenerStats.getSongTitle();
            } else {
              trackInfoTitle = trackInfoItem.title;
            }

            // A non-zero status shows online, followed by the current and unique listeners, the
            // peak, the maximum and the bitrate, one per line.
            stats = getString(listenerStats.status != 0
                ? R.string.metadata_status_online : R.string.metadata_status_offline)
                + breaks
                + getString(R.string.metadata_current_listeners,
                    listenerStats.currentListeners, listenerStats.uniqueListeners)
                + breaks
                + getString(R.string.metadata_peak_listeners, listenerStats.peakListeners)
                + breaks
                + getString(R.string.metadata_max_listeners, listenerStats.maxListeners)
                + breaks
                + getString(R.string.metadata_bitrate, listenerStats.bitrate);
          } else {
            trackInfoTitle = trackInfoItem.title;
            stats = "";
          }
          // Artist, album and year are set to "", which hides those sections; the description
          // comes from the item.
          trackInfoShoutcast = stats;
          trackInfoArtist = "";
          trackInfoAlbum = "";
          trackInfoYear = "";
          trackInfoDescription = trackInfoItem.description;

          // A new track starts its description at the top.
          trackInfoScrollY = 0;
          trackInfoShowing = true;
          showDialog(2);

          // The label depends on whether the URL equals lastBadHtml at the moment this runs.
          Analytics.trackEvent("Radio", "Show Track Info", isNewTrackInfo(trackInfoItem.url) ? "Valid 7.html" : "Invalid 7.html");
        }
      });
    }
  }

  @Override
  public boolean onPrepareOptionsMenu(Menu menu) {
    return super.onPrepareOptionsMenu(menu);
  }

  /**
   * Formats "title (album, artist, year)" from whichever parts are non-empty, appends the URL for
   * remote items, falls back to the URL when the title is empty, and wraps the result in the
   * listening_to string. Example: title "T", artist "B", year "Y" and no album give "T (B, Y)",
   * and title "T" alone gives "T".
   */
  private String buildShareText(AudioItem audioItem) {
    String audioInfo = "";
    if (audioItem != null) {
      final String title = audioItem.title;
      if (title != null && title.length() > 0) {
        final String album = audioItem.album;
        final String artist = audioItem.artist;
        final String year = audioItem.year;
        final boolean hasAlbum = album != null && album.length() > 0;
        final boolean hasArtist = artist != null && artist.length() > 0;
        final boolean hasYear = year != null && year.length() > 0;
        // The parts inside the brackets appear in the order album, artist, year, separated by ",
        // ".
        if (hasAlbum || hasArtist || hasYear) {
          audioInfo = title + " (";
          if (hasAlbum) {
            // Album is known.
            audioInfo += album;
            if (hasArtist) {
              // Artist info is known.
              audioInfo += ", " + artist;
            }
            if (hasYear) {
              // Year is known.
              audioInfo += ", " + year;
            }
          } else if (hasArtist) {
            // Artist info is known.
            audioInfo += artist;
            if (hasYear) {
              // Year is known.
              audioInfo += ", " + year;
            }
          } else if (hasYear) {
            // Year info is known.
            audioInfo += year;
          }
          audioInfo += ")";
        } else {
          // Show just title.
          audioInfo = title;
        }
        // Remote items get their URL after a space, so "T (B)" becomes "T (B)", a space, and then
        // the URL.
        if (audioItem.isRemote()) {
          if (audioInfo.length() > 0) {
            audioInfo += " ";
          }
          audioInfo += audioItem.url;
        }
      } else {
        // No title, show just url.
        final String url = audioItem.url;
        // With no title and no URL, the inner text stays "".
        if (url != null && url.length() > 0) {
          audioInfo = audioItem.url;
        }
      }
    }
    // The result always passes through listening_to, even when the inner text is empty.
    audioInfo = getString(R.string.listening_to, audioInfo);
    return audioInfo;
  }

  /** Is this track info different than what we last saved as an invalid Shoutcast server response?
   *
   * @param url 7.html URL whose validity we are querying.
   * @return True if it was not previously known to be invalid
   */
  private boolean isNewTrackInfo(String url) {
    // False for null as well as for the URL last found invalid.
    return url != null && !url.equals(lastBadHtml);
  }

  /**
   * Records the request and asks for WRITE_EXTERNAL_STORAGE if it is not yet granted, showing a
   * rationale dialog first when Android asks for one. The answer arrives in
   * onRequestPermissionsResult with the permission type as the request code. If permission is
   * already granted, the sound is set now and the request is cleared.
   */
  private void requestStoragePermission(final int permissionType, final int selectedIndex) {
    pendingPermissionType = permissionType;
    pendingTrackIndex = selectedIndex;
    // Make sure we have permission to write the sound file.
    if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)
        != 0) {
      // Should we show an explanation?
      if (ActivityCompat.shouldShowRequestPermissionRationale(this,
          Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
        // The positive button continues to the system request, while the negative button or back
        // clears the pending request.
        showConfirmDialog(getString(R.string.file_save_permission_request),
            new DialogInterface.OnClickListener() {
              @Override
              public final void onClick(DialogInterface dialog, int which) {
                switch (which) {
                  case Dialog.BUTTON_POSITIVE:
                    ActivityCompat.requestPermissions(Radio263006.this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        pendingPermissionType);
                    break;
                  default:
                    pendingPermissionType = -1;
                    pendingTrackIndex = -1;
                    break;
                }
              }
            }, new DialogInterface.OnCancelListener() {
              @Override
              public final void onCancel(DialogInterface dialog) {
                pendingPermissionType = -1;
                pendingTrackIndex = -1;
              }
            }
        );
        return;
      }
      // No explanation needed; request the permission.
      ActivityCompat.requestPermissions(this,
          new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
          permissionType);
      // The request code is the permission type, so onRequestPermissionsResult can pick the sound
      // type from it.
      return;
    }

    // We already have permission.
    switch (permissionType) {
      // Maps the type to its RingtoneManager constant; any other value does nothing but still
      // clears the request.
      case SET_RINGTONE_PERMISSION:
        setAsSound(selectedIndex, RingtoneManager.TYPE_RINGTONE);
        break;
      case SET_NOTIFICATION_SOUND_PERMISSION:
        setAsSound(selectedIndex, RingtoneManager.TYPE_NOTIFICATION);
        break;
      case SET_ALARM_SOUND_PERMISSION:
        setAsSound(selectedIndex, RingtoneManager.TYPE_ALARM);
        break;
      default:
        break;
    }
    pendingPermissionType = -1;
    pendingTrackIndex = -1;
  }

  /**
   * Checks, in order, that storage is mounted, the playlist exists, the index is valid, the item
   * is not a live stream and, for ringtones, that there is a phone radio; each failure shows its
   * own toast. On success, SetRingtoneService receives the item, the playlist folder and the type.
   */
  private void setAsSound(int selectedIndex, final int ringtoneType) {
    if (isExternalStorageMounted()) {
      Playlist currentPlaylist = playlist;
      if (currentPlaylist != null) {
        AudioItem audioItem = currentPlaylist.isValidIndex(selectedIndex)
            ? currentPlaylist.getItem(selectedIndex) : null;
        if (audioItem != null) {
          if (audioItem.type.isLiveStream()) {
            Toast.makeText(Radio263006.this,
                getString(R.string.unable_to_set_live_stream, getSoundTypeName(ringtoneType)),
                Toast.LENGTH_LONG).show();
            return;
          } else if (!hasTelephony() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
            Toast.makeText(Radio263006.this,
                R.string.unable_to_set_ringtone_on_wifi,
                Toast.LENGTH_LONG).show();
            return;
          }

          // The service's result comes back as a RINGTONE_SET or ERROR broadcast, which the
          // SetRingtoneReceiver registered in onStart receives.
          Intent setRingtoneService = new Intent(this, SetRingtoneService.class);
          setRingtoneService.putExtra("com.mivorio.dev128364.app129234.SetRingtoneService.AUDIO_ITEM", audioItem);
          setRingtoneService.putExtra("com.mivorio.dev128364.app129234.SetRingtoneService.AUDIO_FOLDER", currentPlaylist.folder);
          setRingtoneService.putExtra("com.mivorio.dev128364.app129234.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
          startService(setRingtoneService);
        } else {
          Toast.makeText(Radio263006.this, R.string.error_could_not_get_selected_item,
              Toast.LENGTH_LONG).show();
        }
      } else {
        Toast.makeText(Radio263006.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
      }
    } else {
      Toast.makeText(Radio263006.this,
          getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(ringtoneType)),
          Toast.LENGTH_LONG).show();
    }
  }

  /**
   * Stores the request, confirms with the user and opens the system manage-write-settings screen
   * for this package; the outcome is handled in onActivityResult under
   * REQUEST_CODE_CAN_WRITE_SETTINGS.
   */
  private void requestWriteSettings(final int permissionType, final int selectedIndex) {
    pendingPermissionType = permissionType;
    pendingTrackIndex = selectedIndex;
    showConfirmDialog(getString(R.string.write_settings_permission_request),
        new DialogInterface.OnClickListener() {
          @Override
          public final void onClick(DialogInterface dialog, int answer) {
            switch (answer) {
              case Dialog.BUTTON_POSITIVE:
                Intent requestWriteSettings = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                // The "package:" URI scopes the settings screen to this app.
                requestWriteSettings.setData(Uri.parse("package:com.mivorio.dev128364.app129234"));
                startActivityForResult(requestWriteSettings, REQUEST_CODE_CAN_WRITE_SETTINGS);
                break;
              default:
                pendingPermissionType = -1;
                pendingTrackIndex = -1;
                break;
            }
          }
        }, new DialogInterface.OnCancelListener() {
          @Override
          public final void onCancel(DialogInterface dialog) {
            pendingPermissionType = -1;
            pendingTrackIndex = -1;
          }
        }
    );
  }

  /**
   * One listener serves both OK and Cancel and tells them apart by the button id passed to it;
   * dismissing with back runs the cancel listener instead.
   */
  private void showConfirmDialog(String message, DialogInterface.OnClickListener clickListener,
                                 DialogInterface.OnCancelListener cancelListener) {
    new AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, clickListener).setNegativeButton(android.R.string.cancel, clickListener).setOnCancelListener(cancelListener).create().show();
  }
}
