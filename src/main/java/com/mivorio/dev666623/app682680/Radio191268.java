/*
 * Shows a radio-style playlist in a RecyclerView and controls playback through a bound
 * AudioService, with a bound AudioCacheService tracking downloaded files. onStart binds both
 * services and registers three local broadcast receivers, and onStop undoes all of it. The service
 * connection callbacks and the receivers keep the activity's playlist and the service's playlist
 * in step, and they update the title, the time text and the play/pause buttons. Playlists are
 * loaded, expanded from resource arrays or saved by sending intents to
 * Radio191268_PlaylistManager; the result comes back as a PLAYLIST_* broadcast together with the
 * manager's static current playlist. Track info comes from the context menu: it shows progress
 * dialog 3, which starts a fetch task; onTrackInfoLoaded then shows dialog 2. Setting a ringtone
 * passes the write-settings and storage permission checks first, and the pending type and target
 * fields carry the request across those screens.
 */
package com.mivorio.dev666623.app682680;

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
import android.graphics.PorterDuff;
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
 * Acts as the click listener for the transport buttons and as the adapter's row-click and
 * context-menu listener, so the adapter passes playlist indexes straight back into this activity.
 */
public class Radio191268 extends MivorioActivity
  implements View.OnClickListener, AudioListAdapter.ItemClickListener, AudioListAdapter.ContextMenuListener
{
  private static boolean initialized = true;
  /**
   * One checker is shared by every instance; isParentReachable asks it about the "material"
   * parent.
   */
  private static MivorioActivity.ParentChecker parentChecker = new MivorioActivity.ParentChecker();
  /**
   * Background colour received in onToolbarSwatchReady and painted onto the music controls layout.
   */
  private int toolbarColor;
  /**
   * -1 means not looked up yet; onCreate fills it once. It is used for the fallback share text
   * when there is no track to describe.
   */
  int appNameId = -1;
  /**
   * Sound type (1 ringtone, 2 notification, 3 alarm) that waits while a permission dialog or the
   * system settings screen is open; -1 means nothing is pending. Each completion and cancel path
   * sets it and pendingPermissionTarget back to -1.
   */
  private int pendingPermissionType = -1;
  /**
   * Playlist index of the row that the pending sound request applies to; -1 when nothing is
   * pending.
   */
  private int pendingPermissionTarget = -1;
  /**
   * Refreshed from PodcastPreferences in each onStart.
   */
  private PlayerType playerType = PlayerType.STREAM;
  /**
   * A single Toast is kept and reused, so a new message replaces the one on screen instead of
   * queuing behind it.
   */
  private Toast toast = null;
  private int toolbarThemeColor = -536870913;
  private int toolbarTextColor = -536870913;
  /**
   * True from onServiceConnected until onStop unbinds. playTrack checks it to decide whether it
   * still has to bind.
   */
  private boolean serviceBound = false;
  /**
   * Set when a bind request goes out, so onStart does not bind a second time while a connection is
   * pending; onStop clears it together with serviceBound.
   */
  private boolean serviceBinding = false;
  /**
   * This flag and the three after it decide which entries onCreateItemContextMenu adds and whether
   * onContextItemSelected acts on them.
   */
  private boolean ringtoneAllowed = false;
  private boolean notificationAllowed = false;
  private boolean alarmAllowed = false;
  private boolean shareAllowed = true;
  private boolean shareMenuShown = true;
  /**
   * Blink phase: the blinker flips it on each tick to show or hide the time text.
   */
  private boolean blinkVisible = false;
  private AudioServiceReceiver audioServiceReceiver;
  private SetRingtoneReceiver setRingtoneReceiver;
  private PlaylistManagerReceiver playlistManagerReceiver;
  private LocalBroadcastManager localBroadcastManager;
  /**
   * Last text passed to setTrackTitle. It is saved across recreation, and it is compared with the
   * no_track string to decide whether a stop should blank the title.
   */
  private String statusText;
  private CacheSession cacheTask;
  private CacheSyncTask cacheSyncTask;
  private AudioService audioService;
  private final Handler mainHandler = new Handler();
  /**
   * Rotation of the default display, recorded in onCreate.
   */
  private int displayRotation = -1;
  /**
   * Track that the launching intent's "AutoPlayTrack" extra asks for, read only on a fresh
   * creation; -1 means none. It is used once and then reset, either when the service connects or
   * in updateList.
   */
  private int autoPlayTrackIndex = -1;
  protected RecyclerView recyclerView;
  protected LinearLayoutManager layoutManager;
  /**
   * Set in onRetainCustomNonConfigurationInstance and cleared in onPause.
   */
  private boolean retainingInstance;
  /**
   * True only on a fresh launch that did not come from a notification; asks for track 0 to start
   * once the playlist and the service are both ready, and is then cleared.
   */
  private boolean autoPlayOnStart;
  /**
   * True when the resource arrays describe a playlist that has to be loaded or expanded through
   * the playlist manager rather than built on the spot.
   */
  private boolean playlistExpandable;
  private SeekBar seekBar;
  private TextView timeCurrentView;
  private TextView trackTitleView;
  private ImageButton playButton;
  private ImageButton pauseButton;
  private ImageButton stopButton;
  private MenuItem refreshMenuItem;
  /**
   * Records a request for the refresh spinner made before the refresh menu item existed;
   * onCreateOptionsMenu reads it and starts the spinner then.
   */
  private boolean progressWhenReady;
  /**
   * Keeps the refresh item in the options menu; set when the playlist is expandable.
   */
  private boolean needRefreshAction;
  /**
   * The activity's playlist. When the service already holds a matching playlist, this field is
   * replaced with the service's own instance so both share the current index and modes.
   */
  private Playlist playlist;

  /**
   * True while track info dialog 2 is open; onPrepareDialog fills the views only when it is set,
   * and it is saved across recreation.
   */
  boolean showingTrackInfo;
  /**
   * View inflated for dialog 2; onPrepareDialog fills it and onSaveInstanceState reads its scroll
   * offset.
   */
  private View trackInfoView;
  /**
   * Vertical scroll of the track info scroll view, restored after the description is laid out.
   */
  int trackInfoScrollY;
  String trackInfoTitle;
  String trackInfoAlbum;
  String trackInfoArtist;
  String trackInfoYear;
  String trackInfoShoutcast;
  String trackInfoDescription;
  /**
   * Item whose track info is being fetched. If it is still set at save time it is stored, and
   * onCreate treats its presence as a fetch in progress.
   */
  AudioItem pendingTrackItem;
  /**
   * Running fetch for the pending item; cancelled from the progress dialog's cancel listener and
   * in onDestroy.
   */
  TrackInfoTask trackInfoTask;
  /**
   * URL compared by isNewUrl; saved and restored under "LastBad7Html".
   */
  volatile String lastBad7Html;

  /**
   * Syncs the activity with AudioService when the bind completes: it stores the service, redraws
   * the controls, settles which playlist object both sides use, and runs any auto-play request.
   */
  private ServiceConnection audioServiceConnection = new ServiceConnection()
  {
    @Override
    public final void onServiceConnected(ComponentName name, IBinder binder)
    {
      audioService = (AudioService)((ServiceBinder)binder).serviceRef.get();
      serviceBound = true;
      // Redraws the controls before the playlist sync so the buttons and time reflect the service
      // right away.
      refreshPlaybackUi();
      // A paused service on this playlist resumes the blinking time display that the Paused
      // broadcast would otherwise start.
      if ((audioService != null) && (isPlayingThisPlaylist()) && (audioService.getPlaybackState() == AudioService.PlaybackState.Paused))
        startBlinking();
      if ((playlist != null) && (audioService != null))
      {
        Playlist servicePlaylist = audioService.getPlaylist();
        // If the service already has a non-empty playlist, it is adopted only when it matches this
        // one, and the adapter is pointed at it. A non-empty playlist that does not match is left
        // alone, so another screen's playback is not replaced.
        if ((servicePlaylist != null) && (servicePlaylist.size() != 0))
        {
          if (playlist.matches(servicePlaylist))
          {
            playlist = servicePlaylist;
            audioService.playerType = 3;
            audioService.setAutoStart(false);
            AudioListAdapter adapter = (AudioListAdapter)recyclerView.getAdapter();
            if (adapter != null)
              adapter.setPlaylist(servicePlaylist);
          }
        }
        else
        {
          // The service has no playlist, or an empty one, so it takes this activity's playlist.
          audioService.setPlaylist(playlist);
          audioService.playerType = 3;
          audioService.setAutoStart(false);
        }
        // An explicit track index from the launching intent wins over plain auto-start. Either
        // request plays only if the service is stopped, or is paused on a different playlist, and
        // both flags are cleared so the request runs once.
        if (autoPlayTrackIndex >= 0)
        {
          if ((audioService.isStopped()) || ((audioService.isPaused()) && (!isPlayingThisPlaylist())))
            playTrack(autoPlayTrackIndex);
          autoPlayTrackIndex = -1;
          autoPlayOnStart = false;
          return;
        }
        if (autoPlayOnStart)
        {
          if ((audioService.isStopped()) || ((audioService.isPaused()) && (!isPlayingThisPlaylist())))
            playTrack(0);
          autoPlayOnStart = false;
        }
      }
    }

    @Override
    public final void onServiceDisconnected(ComponentName name)
    {
      // Only the flag is cleared; audioService keeps its reference until onDestroy.
      serviceBound = false;
    }
  };
  private boolean cacheBound;
  /**
   * On connect, selects the cache data file, preloads this screen's cache file, and starts a
   * CacheSyncTask that checks cache records against the files on disk and the playback state.
   */
  private ServiceConnection cacheServiceConnection = new ServiceConnection()
  {
    @Override
    public final void onServiceConnected(ComponentName name, IBinder binder)
    {
      audioCacheService = (AudioCacheService)((ServiceBinder)binder).serviceRef.get();
      cacheBound = true;
      audioCacheService.selectFile("audio_cache.dat");
      audioCacheService.preloadCache("Radio191268_cache.dat");
      cacheSyncTask = new CacheSyncTask();
      cacheSyncTask.radio = Radio191268.this;
      cacheSyncTask.execute();
    }

    @Override
    public final void onServiceDisconnected(ComponentName name)
    {
      cacheBound = false;
      // Drops the cacheTask reference along with the bound flag.
      cacheTask = null;
    }
  };
  private AudioCacheService audioCacheService;
  /**
   * Runs while playback is paused and alternates the time text between VISIBLE (0) and INVISIBLE
   * (4); INVISIBLE keeps the view's layout space, so the controls do not shift on each blink.
   */
  private BlinkTimer blinker = new BlinkTimer(new Runnable()
  {
    @Override
    public final void run()
    {
      if (timeCurrentView != null)
      {
        if (blinkVisible)
          timeCurrentView.setVisibility(0);
        else
          timeCurrentView.setVisibility(4);
        blinkVisible = !blinkVisible;
      }
    }
  });
  /**
   * Moves the seek bar and the time text once a second while the service is playing; it re-posts
   * itself only when isPlaying() is true, so the loop ends by itself once playback stops or
   * pauses.
   */
  private Runnable positionUpdater = new Runnable()
  {
    @Override
    public final void run()
    {
      if (audioService == null)
        return;
      if (seekBar != null)
      {
        int position = audioService.getPosition();
        // A position of -1 means the service has no position, and the text falls back to "0:00".
        if (position != -1)
        {
          seekBar.setProgress(position);
          setTimeText(TimeFormatter.format(position));
        }
        else
        {
          seekBar.setProgress(position);
          setTimeText("0:00");
        }
        if (audioService.isPlaying())
          seekBar.postDelayed(positionUpdater, 1000L);
        return;
      }
      // Without a seek bar only the time text is updated, and the next tick is posted on that view
      // instead.
      int position = audioService.getPosition();
      if (position != -1)
        setTimeText(TimeFormatter.format(position));
      else
        setTimeText("0:00");
      if (audioService.isPlaying())
        timeCurrentView.postDelayed(positionUpdater, 1000L);
    }
  };

  /**
   * Builds the "listening to" share sentence from an item's tags. For example, title "Song",
   * artist "A", no album and year "1999" give "Song (A, 1999)"; with only a year the result is
   * "Song (1999)". A remote item has a space and its uri added after the title. An item with no
   * title falls back to the uri alone.
   */
  private String buildListeningTo(AudioItem item)
  {
    String text = "";
    if (item != null)
    {
      String title = item.title;
      if ((title != null) && (title.length() > 0))
      {
        String artist = item.artist;
        String album = item.album;
        String year = item.year;
        boolean hasArtist = (artist != null) && (artist.length() > 0);
        boolean hasAlbum = (album != null) && (album.length() > 0);
        boolean hasYear = (year != null) && (year.length() > 0);
        // The bracketed part is added only when at least one tag is present; with none, the bare
        // title is used.
        if (hasArtist || hasAlbum || hasYear)
        {
          String details = title + " (";
          if (hasArtist)
          {
            details = details + artist;
            if (hasAlbum)
              details = details + ", " + album;
            if (hasYear)
              details = details + ", " + year;
          }
          else if (!hasAlbum)
          {
            if (hasYear)
              details = details + year;
          }
          else
          {
            details = details + album;
            if (hasYear)
              details = details + ", " + year;
          }
          title = details + ")";
        }
        if (item.isRemote())
        {
          if (title.length() > 0)
            title = title + " ";
          text = title + item.uri;
        }
        else
        {
          text = title;
        }
      }
      else
      {
        String url = item.uri;
        if ((url != null) && (url.length() > 0))
          text = item.uri;
      }
    }
    // The assembled text, empty when item is null, is put into the listening_to string resource.
    return getString(R.string.listening_to, text);
  }

  /**
   * Runs a ringtone, notification or alarm request once external storage can be written. A
   * non-zero check result means the permission is not granted (PERMISSION_GRANTED is 0). The
   * request is then made with the type as the request code, so onRequestPermissionsResult can tell
   * which sound was asked for. When the permission is already granted, the type is mapped to a
   * sound type (1→1, 2→2, 3→4) and applied at once.
   */
  private void setSoundWithPermission(int type, int target)
  {
    this.pendingPermissionType = type;
    this.pendingPermissionTarget = target;
    if (ContextCompat.checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE") != 0)
    {
      // If the user has refused before, a yes/no dialog explains the request first; only "yes"
      // goes on to the system permission prompt.
      if (ActivityCompat.shouldShowRequestPermissionRationale(this, "android.permission.WRITE_EXTERNAL_STORAGE"))
      {
        showPermissionDialog(getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener()
        {
          @Override
          public final void onClick(DialogInterface dialog, int which)
          {
            switch (which)
            {
            // -1 is DialogInterface.BUTTON_POSITIVE and -2 is BUTTON_NEGATIVE. Any answer other
            // than yes drops the pending request.
            case -1:
              ActivityCompat.requestPermissions(Radio191268.this, new String[] { "android.permission.WRITE_EXTERNAL_STORAGE" }, Radio191268.this.pendingPermissionType);
              return;
            case -2:
            default:
              Radio191268.this.pendingPermissionType = -1;
              Radio191268.this.pendingPermissionTarget = -1;
            }
          }
        }
        , new DialogInterface.OnCancelListener()
        {
          @Override
          public final void onCancel(DialogInterface dialog)
          {
            Radio191268.this.pendingPermissionType = -1;
            Radio191268.this.pendingPermissionTarget = -1;
          }
        });
        return;
      }
      // On a first request, or after "don't ask again", the system prompt is shown directly. Its
      // result arrives asynchronously, so the pending fields stay set for the callback.
      ActivityCompat.requestPermissions(this, new String[] { "android.permission.WRITE_EXTERNAL_STORAGE" }, type);
      return;
    }
    switch (type)
    {
    case 1:
      setRingtoneSound(target, 1);
      break;
    case 2:
      setRingtoneSound(target, 2);
      break;
    case 3:
      setRingtoneSound(target, 4);
      break;
    default:
      break;
    }
    // Reached only when the permission was already granted and the sound was applied here, so
    // nothing stays pending.
    this.pendingPermissionType = -1;
    this.pendingPermissionTarget = -1;
  }

  /**
   * Asks the playlist manager service to load the saved JSON playlist. The max age, in
   * milliseconds, is passed along with the file name, and the outcome comes back as a
   * PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast.
   */
  private void loadPlaylist(long maxAgeMillis)
  {
    Intent intent = new Intent("com.mivorio.dev666623.app682680.Radio191268.PlaylistManager.action.LOAD", null, this, Radio191268_PlaylistManager.class);
    intent.putExtra("com.mivorio.dev666623.app682680.PlaylistManager.extra.FILENAME", "Radio191268_playlist.json");
    intent.putExtra("com.mivorio.dev666623.app682680.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
    startService(intent);
  }

  /**
   * Completion point of a track info fetch. The task and pending-item fields are cleared first, so
   * a state save from now on no longer records a fetch in progress. The dialog work is posted to
   * the main handler.
   */
  void onTrackInfoLoaded(final AudioItem item, final TrackInfo2 info)
  {
    this.trackInfoTask = null;
    this.pendingTrackItem = null;
    if (this.mainHandler != null)
      this.mainHandler.post(new Runnable()
      {
        @Override
        public final void run()
        {
          // Order matters: the progress dialog is removed, the fields are filled, and
          // showingTrackInfo is set before showDialog(2), because onPrepareDialog fills the views
          // only while that flag is true.
          removeDialog(3);
          setTrackInfo(item, info);
          trackInfoScrollY = 0;
          showingTrackInfo = true;
          showDialog(2);
          isNewUrl(item.uri);
        }
      });
  }

  /**
   * Fills the track info fields for dialog 2 from a stream metadata result. With metadata that has
   * a song title, the title becomes the item title, two line separators, then the song title; for
   * example "Station\n\nSong". The shoutcast text is five lines: online status, current/unique
   * listeners, peak, max and bitrate.
   */
  private void setTrackInfo(AudioItem item, TrackInfo2 info)
  {
    String shoutcast;
    // TrackInfo2.empty() is compared by identity and counts as "no info", the same as null.
    if ((info != null) && (info != TrackInfo2.empty()))
    {
      String separator = System.getProperty("line.separator");
      this.trackInfoTitle = info.getSongTitle().length() > 0 ? item.title + separator + separator + info.getSongTitle() : item.title;
      shoutcast = new StringBuilder()
          .append(getString(info.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline)).append(separator)
          .append(getString(R.string.metadata_current_listeners, Integer.valueOf(info.currentListeners), Integer.valueOf(info.uniqueListeners))).append(separator)
          .append(getString(R.string.metadata_peak_listeners, Integer.valueOf(info.peakListeners))).append(separator)
          .append(getString(R.string.metadata_max_listeners, Integer.valueOf(info.maxListeners))).append(separator)
          .append(getString(R.string.metadata_bitrate, Integer.valueOf(info.bitrate))).toString();
    }
    else
    {
      this.trackInfoTitle = item.title;
      shoutcast = "";
    }
    this.trackInfoShoutcast = shoutcast;
    // Artist, album and year are blanked, so onPrepareDialog hides those three sections for this
    // kind of result.
    this.trackInfoArtist = "";
    this.trackInfoAlbum = "";
    this.trackInfoYear = "";
    this.trackInfoDescription = item.description;
  }

  /**
   * Applies a shuffle mode to the activity playlist and to the service playlist, which may be the
   * same object. It stores the mode's name under PLAYLIST_MODE with a synchronous commit, and
   * shows the message only when one is given; the options menu passes null to skip the toast.
   */
  private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String message)
  {
    if (this.playlist != null)
      this.playlist.shuffleMode = shuffleMode;
    Playlist servicePlaylist;
    if (this.audioService != null)
      servicePlaylist = this.audioService.getPlaylist();
    else
      servicePlaylist = null;
    if (servicePlaylist != null)
      servicePlaylist.shuffleMode = shuffleMode;
    SharedPreferences preferences = getPrefs();
    if (preferences != null)
    {
      SharedPreferences.Editor editor = preferences.edit();
      if (editor != null)
      {
        editor.putString("PLAYLIST_MODE", shuffleMode.name());
        editor.commit();
      }
    }
    if ((message != null) && (message.length() > 0))
      showToast(message);
  }

  /**
   * Same pattern as setShuffleMode for repeat mode: the service gets it through setRepeatMode, and
   * the name is stored under REPEAT_MODE.
   */
  private void setRepeatMode(Playlist.RepeatMode repeatMode, String message)
  {
    if (this.audioService != null)
      this.audioService.setRepeatMode(repeatMode);
    if (this.playlist != null)
      this.playlist.repeatMode = repeatMode;
    SharedPreferences preferences = getPrefs();
    if (preferences != null)
    {
      SharedPreferences.Editor editor = preferences.edit();
      if (editor != null)
      {
        editor.putString("REPEAT_MODE", repeatMode.name());
        editor.commit();
      }
    }
    if ((message != null) && (message.length() > 0))
      showToast(message);
  }

  /**
   * Both buttons share one click listener, which tells them apart by the which argument;
   * dismissing with back goes to the cancel listener.
   */
  private void showPermissionDialog(String message, DialogInterface.OnClickListener clickListener, DialogInterface.OnCancelListener cancelListener)
  {
    new AlertDialog.Builder(this).setMessage(message).setPositiveButton(R.string.yes, clickListener).setNegativeButton(R.string.no, clickListener).setOnCancelListener(cancelListener).create().show();
  }

  /**
   * The pause button shows only when the service is playing and holds this playlist; otherwise
   * play shows. Setting GONE (8) on one and VISIBLE (0) on the other keeps exactly one in the
   * layout. Each button is looked up only while its cached field is null.
   */
  private void setPlayPauseVisible(boolean playing)
  {
    boolean showPause = (playing) && (isPlayingThisPlaylist());
    if (this.playButton == null)
      this.playButton = ((ImageButton)findViewById(R.id.play));
    if (this.playButton != null)
    {
      if (showPause)
        this.playButton.setVisibility(8);
      else
        this.playButton.setVisibility(0);
    }
    if (this.pauseButton == null)
      this.pauseButton = ((ImageButton)findViewById(R.id.pause));
    if (this.pauseButton != null)
    {
      if (showPause)
      {
        this.pauseButton.setVisibility(0);
        return;
      }
      this.pauseButton.setVisibility(8);
    }
  }

  /**
   * False for a null url or for the url equal to lastBad7Html. onPrepareDialog skips the network
   * fetch for a live stream when this returns false.
   */
  private boolean isNewUrl(String url)
  {
    return (url != null) && (!url.equals(this.lastBad7Html));
  }

  /**
   * Resolves the cache file name to a full path through the cache service and checks the file on
   * disk; false when the cache service is not bound or the name is null or empty.
   */
  private boolean isCachedFileAvailable(String path)
  {
    return (this.audioCacheService != null) && (path != null) && (path.length() > 0) && (new File(this.audioCacheService.getFilePath(path)).exists());
  }

  /**
   * Used on API 23+ when the app may not write system settings. "Yes" opens the system
   * MANAGE_WRITE_SETTINGS screen for this package with request code 50, and onActivityResult takes
   * up the pending request when the user returns.
   */
  private void requestWriteSettingsPermission(int type, int target)
  {
    this.pendingPermissionType = type;
    this.pendingPermissionTarget = target;
    showPermissionDialog(getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener()
    {
      @Override
      public final void onClick(DialogInterface dialog, int which)
      {
        switch (which)
        {
        case -1:
          Intent intent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
          intent.setData(Uri.parse("package:com.mivorio.dev666623.app682680"));
          Radio191268.this.startActivityForResult(intent, 50);
          return;
        case -2:
        default:
          Radio191268.this.pendingPermissionType = -1;
          Radio191268.this.pendingPermissionTarget = -1;
        }
      }
    }
    , new DialogInterface.OnCancelListener()
    {
      @Override
      public final void onCancel(DialogInterface dialog)
      {
        Radio191268.this.pendingPermissionType = -1;
        Radio191268.this.pendingPermissionTarget = -1;
      }
    });
  }

  /**
   * Brings a playlist that was just loaded or expanded in line with the service. If the service
   * holds a different object that matches, the current track carries over. The service's index is
   * used when it still points at the service's current item; otherwise the item is found in the
   * new list by identity, then by uri. Example: service index 3, but the playing item sits at 5 in
   * the new list, so indexOf returns 5 and that becomes current.
   */
  private void setPlaylistFromManager(Playlist newPlaylist)
  {
    if ((this.audioService != null) && (newPlaylist != null))
    {
      Playlist servicePlaylist = this.audioService.getPlaylist();
      if (servicePlaylist != null)
      {
        // Playlist.prepare() runs before the comparison.
        Playlist.prepare();
        if (servicePlaylist != newPlaylist)
        {
          // A service playlist that does not match belongs to other playback, so the method
          // returns without handing over the new list.
          if (!servicePlaylist.matches(newPlaylist))
            return;
          int index = servicePlaylist.getCurrentIndex();
          if ((index == -1) || (!AudioItem.areSame(servicePlaylist.getItem(index), this.audioService.getCurrentItem())))
          {
            AudioItem currentItem = this.audioService.getCurrentItem();
            if (currentItem != null)
            {
              index = newPlaylist.indexOf(currentItem);
              if (index == -1)
                index = newPlaylist.indexOfUri(currentItem.uri);
            }
            else
            {
              index = -1;
            }
          }
          // An index not found (-1) fails isValidIndex, and the new playlist's own current index
          // stays.
          if (newPlaylist.isValidIndex(index))
            newPlaylist.setCurrentIndex(index);
        }
        // The new playlist takes the service's playback state, so the list rows and saveListIndex
        // report the real state.
        newPlaylist.playerState = this.audioService.getPlaybackState();
      }
      // When the service has no playlist at all, it gets the new one directly.
      this.audioService.setPlaylist(newPlaylist);
      this.audioService.playerType = 3;
    }
  }

  /**
   * Empty or null messages are ignored. The Toast is created once, empty and short (0 is
   * LENGTH_SHORT), and its text is replaced for each message.
   */
  private void showToast(String message)
  {
    if ((message != null) && (message.length() > 0))
    {
      if (this.toast == null)
        this.toast = Toast.makeText(this, "", 0);
      if (this.toast != null)
      {
        this.toast.setText(message);
        this.toast.show();
      }
    }
  }

  /**
   * A colour of -1 means "take it from the theme": the toolbar_theme attribute is resolved and its
   * primary text colour is used. When that attribute resolves to 0, toolbarThemeColor keeps its
   * previous value. The chosen colour tints the control icons with SRC_IN, which keeps each icon's
   * shape and replaces its colour, and it also colours the title and time text.
   */
  private void applyToolbarTheme(int color)
  {
    if (color == -1)
    {
      int themeResId = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
      if (themeResId != 0)
      {
        color = ThemeUtils.getPrimaryColor(ThemeUtils.getTextColor(this, themeResId));
        this.toolbarThemeColor = color;
      }
    }
    else
    {
      this.toolbarThemeColor = color;
    }
    this.toolbarTextColor = this.toolbarThemeColor;
    int textThemeResId = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
    if (textThemeResId != 0)
      this.toolbarTextColor = ThemeUtils.getTintColor(ThemeUtils.getTextColor(this, textThemeResId), this.toolbarThemeColor);
    ImageView playView = (ImageView)findViewById(R.id.play);
    if (playView != null)
      playView.setColorFilter(this.toolbarThemeColor, PorterDuff.Mode.SRC_IN);
    ImageView pauseView = (ImageView)findViewById(R.id.pause);
    if (pauseView != null)
      pauseView.setColorFilter(this.toolbarThemeColor, PorterDuff.Mode.SRC_IN);
    TextView titleView = (TextView)findViewById(R.id.track_title);
    if (titleView != null)
      titleView.setTextColor(this.toolbarThemeColor);
    TextView timeView = (TextView)findViewById(R.id.time_current);
    if (timeView != null)
      timeView.setTextColor(this.toolbarThemeColor);
    ImageView stopView = (ImageView)findViewById(R.id.stop);
    if (stopView != null)
      stopView.setColorFilter(this.toolbarThemeColor, PorterDuff.Mode.SRC_IN);
  }

  /**
   * Checks, in order: external storage is mounted, a playlist exists, the index is valid, the item
   * is not a live stream, and a ringtone is not being set on a device without telephony. Each
   * failed check shows a long toast (1 is LENGTH_LONG). Then the item, the playlist folder and the
   * sound type go to SetRingtoneService, whose result is broadcast back. ringtoneType is 1, 2 or
   * 4, the values getTypeLabel accepts.
   */
  private void setRingtoneSound(int index, int ringtoneType)
  {
    if ("mounted".equals(Environment.getExternalStorageState()))
    {
      if (this.playlist != null)
      {
        AudioItem item;
        if (this.playlist.isValidIndex(index))
          item = this.playlist.getItem(index);
        else
          item = null;
        if (item != null)
        {
          if (item.type.isLiveStream())
          {
            Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getTypeLabel(ringtoneType)), 1).show();
            return;
          }
          if ((!hasPhone()) && (ringtoneType == 1))
          {
            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, 1).show();
            return;
          }
          Intent intent = new Intent(this, SetRingtoneService.class);
          intent.putExtra("com.mivorio.dev666623.app682680.SetRingtoneService.AUDIO_ITEM", item);
          intent.putExtra("com.mivorio.dev666623.app682680.SetRingtoneService.AUDIO_FOLDER", this.playlist.folder);
          intent.putExtra("com.mivorio.dev666623.app682680.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
          startService(intent);
          return;
        }
        Toast.makeText(this, R.string.error_could_not_get_selected_item, 1).show();
        return;
      }
      Toast.makeText(this, R.string.error_no_playlist, 1).show();
      return;
    }
    Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getTypeLabel(ringtoneType)), 1).show();
  }

  /**
   * Looks up the time view lazily; onStop does not clear this field, so the lookup normally
   * happens once.
   */
  private void setTimeText(String text)
  {
    if (this.timeCurrentView == null)
      this.timeCurrentView = ((TextView)findViewById(R.id.time_current));
    if (this.timeCurrentView != null)
      this.timeCurrentView.setText(text);
  }

  /**
   * Starts playback of one row. The index is set locally, then checked through the adapter so an
   * index with no row does nothing. The service gets the playlist and a play intent carrying
   * TRACK_INDEX; startService keeps playback running after this activity unbinds.
   */
  private void playTrack(int index)
  {
    if (this.playlist != null)
      this.playlist.setCurrentIndex(index);
    AudioListAdapter adapter = (AudioListAdapter)this.recyclerView.getAdapter();
    if (((adapter != null) ? adapter.getItem(index) : null) != null && (this.audioService != null))
    {
      this.audioService.setPlaylist(this.playlist);
      this.audioService.playerType = 3;
      this.audioService.setAutoStart(false);
      Intent intent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
      intent.putExtra("com.mivorio.dev666623.app682680.extra.TRACK_INDEX", index);
      startService(intent);
      // Clearing the cached title view makes refreshPlaybackUi set the now-playing text again,
      // since it writes the title only while this field is null.
      this.trackTitleView = null;
      // Without a live binding the UI refresh waits for onServiceConnected, which calls
      // refreshPlaybackUi itself.
      if (!this.serviceBound)
      {
        this.serviceBinding = true;
        bindService(intent, this.audioServiceConnection, 1);
        return;
      }
      refreshPlaybackUi();
    }
  }

  /**
   * statusText is recorded even when the view is missing, so onSaveInstanceState still has the
   * latest title.
   */
  private void setTrackTitle(String text)
  {
    this.statusText = text;
    if (this.trackTitleView == null)
      this.trackTitleView = ((TextView)findViewById(R.id.track_title));
    if (this.trackTitleView != null)
      this.trackTitleView.setText(text);
  }

  /**
   * Playlists taken from the manager in PlaylistManagerReceiver are reset to this value, while
   * their shuffle mode comes from getShuffleMode.
   */
  private static Playlist.RepeatMode getDefaultRepeatMode()
  {
    return Playlist.RepeatMode.OFF;
  }

  /**
   * Maps a sound type to its label: 1 ringtone, 2 notification, 4 alarm. Any other value throws
   * IllegalArgumentException.
   */
  private String getTypeLabel(int ringtoneType)
  {
    int labelId;
    switch (ringtoneType)
    {
    case 1:
      labelId = R.string.ringtone;
      break;
    case 2:
      labelId = R.string.notification_sound;
      break;
    case 4:
      labelId = R.string.alarm_sound;
      break;
    default:
      throw new IllegalArgumentException("Invalid type: " + ringtoneType);
    }
    return getString(labelId);
  }

  /**
   * Gives "radio_event".
   */
  private static String analyticsEventName()
  {
    return "Radio".toLowerCase() + "_event";
  }

  /**
   * Asks the playlist manager to rebuild the playlist from the four resource arrays and save it
   * afterwards. A playlist shell carrying folder, source, shuffle, repeat and id is published
   * through setCurrentPlaylist before the service starts, so the manager has it when it runs. The
   * refresh spinner runs until PLAYLIST_EXPANDED or an expand error arrives.
   */
  private void expandPlaylist()
  {
    Intent intent = new Intent("com.mivorio.dev666623.app682680.Radio191268.PlaylistManager.action.EXPAND", null, getApplicationContext(), Radio191268_PlaylistManager.class);
    Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
    expander.folder = "Radio191268/radio_playlist_682680_666623_191268";
    expander.source = Playlist.PlaylistSource.AUTOMATIC;
    expander.shuffleMode = getShuffleMode();
    expander.repeatMode = Playlist.RepeatMode.OFF;
    expander.id = getClass().getName();
    Radio191268_PlaylistManager.setCurrentPlaylist(expander.build());
    intent.putExtra("com.mivorio.dev666623.app682680.PlaylistManager.extra.FILES_RES_ID", R.array.Radio191268_track_files);
    intent.putExtra("com.mivorio.dev666623.app682680.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio191268_track_titles);
    intent.putExtra("com.mivorio.dev666623.app682680.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio191268_track_descriptions);
    intent.putExtra("com.mivorio.dev666623.app682680.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio191268_track_types);
    intent.putExtra("com.mivorio.dev666623.app682680.PlaylistManager.extra.FILENAME", "Radio191268_playlist.json");
    intent.putExtra("com.mivorio.dev666623.app682680.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
    startService(intent);
    startRefreshProgress();
  }

  /**
   * Shows the current playlist: the adapter is created on first use, and later calls swap the
   * playlist into it. The list then scrolls to the position saved under "listIndex" in this
   * activity's private preferences (mode 0).
   */
  private void updateList()
  {
    if (this.recyclerView == null)
      return;
    if (this.recyclerView.getAdapter() == null)
    {
      this.recyclerView.setAdapter(new AudioListAdapter(this, this, this, this.playlist, R.layout.audio_list_row_radio191268));
    }
    else
    {
      AudioListAdapter adapter = (AudioListAdapter)this.recyclerView.getAdapter();
      if (adapter != null)
        adapter.setPlaylist(this.playlist);
    }
    SharedPreferences preferences = getPreferences(0);
    if (preferences != null)
    {
      int listIndex = preferences.getInt("listIndex", 0);
      if (this.layoutManager != null)
        this.layoutManager.scrollToPosition(listIndex);
    }
    // Auto-play is handled here too, because the playlist may arrive after the service has
    // connected; onServiceConnected covers the opposite order.
    if ((this.playlist != null) && (this.audioService != null))
    {
      // A requested track index is played only while the service is stopped, or is paused on a
      // different playlist; otherwise the request is dropped so current playback is not
      // interrupted.
      if (this.autoPlayTrackIndex >= 0)
      {
        boolean samePlaylist = this.playlist.matches(this.audioService.getPlaylist());
        if ((this.audioService.isStopped()) || ((this.audioService.isPaused()) && (!samePlaylist)))
          playTrack(this.autoPlayTrackIndex);
        this.autoPlayTrackIndex = -1;
      }
      else
      {
        // Without a pending auto-start the method returns here, and autoPlayOnStart stays as it
        // is.
        if (!this.autoPlayOnStart)
          return;
        boolean samePlaylist = this.playlist.matches(this.audioService.getPlaylist());
        if ((this.audioService.isStopped()) || ((this.audioService.isPaused()) && (!samePlaylist)))
          playTrack(0);
      }
      this.autoPlayOnStart = false;
    }
  }

  /**
   * Named preferences file that holds PLAYLIST_MODE and REPEAT_MODE; it is separate from the
   * activity-private file used for "listIndex".
   */
  private SharedPreferences getPrefs()
  {
    return getSharedPreferences("com.mivorio.dev666623.app682680.AudioActivity", 0);
  }

  /**
   * The shuffle mode comes from the activity playlist if there is one, otherwise from the service,
   * otherwise SEQUENTIAL.
   */
  private Playlist.ShuffleMode getShuffleMode()
  {
    Playlist.ShuffleMode shuffleMode = null;
    if (shuffleMode == null)
    {
      if (this.playlist != null)
        return this.playlist.shuffleMode;
      if (this.audioService != null)
        return this.audioService.getShuffleMode();
      shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
    }
    return shuffleMode;
  }

  /**
   * Stores the first fully visible row, or 0 when none is fully visible (-1), together with the
   * playlist's player state name and current index. onPause and the refresh action call it.
   */
  private void saveListIndex()
  {
    if (this.layoutManager != null)
    {
      int position = this.layoutManager.findFirstCompletelyVisibleItemPosition();
      if (position == -1)
        position = 0;
      SharedPreferences preferences = getPreferences(0);
      if (preferences != null)
      {
        SharedPreferences.Editor editor = preferences.edit();
        if (editor != null)
        {
          editor.putInt("listIndex", position);
          if (this.playlist != null)
          {
            editor.putString("playerState", this.playlist.playerState.name());
            editor.putInt("currentTrack", this.playlist.getCurrentIndex());
          }
          editor.commit();
        }
      }
    }
  }

  /**
   * True when the service holds a playlist that matches this one, whether or not it is playing.
   * Most UI updates are gated on this, so playback started from another screen does not drive this
   * screen's controls.
   */
  private boolean isPlayingThisPlaylist()
  {
    return (this.audioService != null) && (this.playlist != null) && (this.playlist.matches(this.audioService.getPlaylist()));
  }

  /**
   * After the blinker stops, the time text is forced visible so it cannot stay hidden mid-blink.
   */
  private void stopBlinking()
  {
    if ((this.blinker != null) && (this.timeCurrentView != null))
    {
      this.blinker.stop();
      this.timeCurrentView.setVisibility(0);
    }
  }

  /**
   * From API 23, writing system settings needs a user grant checked by Settings.System.canWrite;
   * earlier versions need no grant.
   */
  private boolean canWriteSettings()
  {
    if (Build.VERSION.SDK_INT >= 23)
      return Settings.System.canWrite(this);
    return true;
  }

  /**
   * PHONE_TYPE_NONE is 0, so a device without telephony gives false. A null TelephonyManager
   * counts as having a phone.
   */
  private boolean hasPhone()
  {
    TelephonyManager telephonyManager = (TelephonyManager)getSystemService("phone");
    return (telephonyManager == null) || (telephonyManager.getPhoneType() != 0);
  }

  /**
   * If the refresh menu item exists, its action view becomes the refresh_progress layout at once.
   * Otherwise the request is kept in progressWhenReady for onCreateOptionsMenu.
   */
  private void startRefreshProgress()
  {
    boolean pending;
    if (this.refreshMenuItem != null)
    {
      MenuItemCompat.setActionView(this.refreshMenuItem, R.layout.refresh_progress);
      pending = false;
    }
    else
    {
      pending = true;
    }
    this.progressWhenReady = pending;
  }

  /**
   * Puts the seek bar at 0 and the time at "0:00"; the Stopped broadcast uses it.
   */
  private void resetProgress()
  {
    if (this.seekBar == null)
      this.seekBar = ((SeekBar)findViewById(R.id.seekbar));
    if (this.seekBar != null)
      this.seekBar.setProgress(0);
    setTimeText("0:00");
  }

  /**
   * A null action view puts the refresh icon back, and the deferred request is cleared so a later
   * menu build does not start the spinner again.
   */
  private void stopRefreshProgress()
  {
    if (this.refreshMenuItem != null)
      MenuItemCompat.setActionView(this.refreshMenuItem, (View) null);
    this.progressWhenReady = false;
  }

  /**
   * Redraws the controls from the service, but only when the service holds this playlist. The
   * title is rewritten only when the cached title view is null. If the service is playing, the
   * position updater starts one second later.
   */
  private void refreshPlaybackUi()
  {
    if ((this.audioService != null) && (isPlayingThisPlaylist()))
    {
      if (this.audioService.hasCurrentTrack())
      {
        if (this.trackTitleView == null)
          setTrackTitle(this.audioService.getNowPlayingText());
        int position = this.audioService.getPosition();
        setTimeText(position != -1 ? TimeFormatter.format(position) : "0:00");
        if ((this.audioService.isPlaying()) && (this.timeCurrentView != null))
          this.timeCurrentView.postDelayed(this.positionUpdater, 1000L);
      }
      else
      {
        setTimeText("0:00");
      }
      setPlayPauseVisible(this.audioService.isPlaying());
    }
  }

  /**
   * Publishes the current playlist through the manager's static setter, then asks the manager to
   * write it to the JSON file.
   */
  private void savePlaylist()
  {
    Intent intent = new Intent("com.mivorio.dev666623.app682680.Radio191268.PlaylistManager.action.SAVE", null, this, Radio191268_PlaylistManager.class);
    intent.putExtra("com.mivorio.dev666623.app682680.PlaylistManager.extra.FILENAME", "Radio191268_playlist.json");
    Radio191268_PlaylistManager.setCurrentPlaylist(this.playlist);
    startService(intent);
  }

  private void startBlinking()
  {
    if (this.blinker != null)
      this.blinker.start();
  }

  /**
   * A negative index (for example RecyclerView's NO_POSITION, -1) is ignored.
   */
  @Override
  public final void onItemClick(int index)
  {
    if (index < 0)
      return;
    playTrack(index);
    analyticsEventName();
    getActivityTitleForAnalytics();
  }

  /**
   * The row's playlist index becomes each entry's item id, so onContextItemSelected can find the
   * row again. Group ids pick the action: 6 track info, 1 ringtone (only on a device with
   * telephony), 2 notification, 3 alarm, 4 share.
   */
  @Override
  public final void onCreateItemContextMenu(ContextMenu menu, int index)
  {
    if ((this.playlist != null) && (this.playlist.isValidIndex(index)))
    {
      AudioItem item = this.playlist.getItem(index);
      if (item != null)
      {
        menu.setHeaderTitle(item.title);
        menu.add(6, index, 0, R.string.audio_context_menu_track_info);
      }
      else
      {
        menu.setHeaderTitle(R.string.audio_context_menu_title);
      }
      if ((this.ringtoneAllowed) && (hasPhone()))
        menu.add(1, index, 0, R.string.audio_context_menu_ringtone);
      if (this.notificationAllowed)
        menu.add(2, index, 0, R.string.audio_context_menu_notification_sound);
      if (this.alarmAllowed)
        menu.add(3, index, 0, R.string.audio_context_menu_alarm_sound);
      if (this.shareAllowed)
        menu.add(4, index, 0, R.string.audio_context_menu_share);
    }
  }

  @Override
  protected String getActivityTitleForAnalytics()
  {
    return getString(R.string.Radio191268_activity_title);
  }

  @Override
  protected String getActivityTypeForAnalytics()
  {
    return "Radio";
  }

  @Override
  protected boolean getHandleCustomWindowColor()
  {
    return false;
  }

  @Override
  public String[] getParentClassNamesArray()
  {
    return getResources().getStringArray(R.array.activity_000_classes);
  }

  @Override
  protected boolean isDetailActivity()
  {
    return false;
  }

  /**
   * Asks the shared checker whether the "material" parent can be reached from this activity.
   */
  @Override
  protected boolean isParentReachable()
  {
    return parentChecker.isReachable(this, "material");
  }

  @Override
  protected boolean isToolbarEnabled()
  {
    return true;
  }

  /**
   * Request code 50 is the write-settings screen opened by requestWriteSettingsPermission. If the
   * grant is now present, the pending sound request continues, and the next step is the storage
   * permission check. If not, the request is dropped.
   */
  @Override
  protected void onActivityResult(int requestCode, int resultCode, Intent data)
  {
    if (requestCode == 50)
    {
      if (canWriteSettings())
      {
        if ((this.pendingPermissionType != -1) && (this.pendingPermissionTarget != -1))
          setSoundWithPermission(this.pendingPermissionType, this.pendingPermissionTarget);
      }
      else
      {
        this.pendingPermissionType = -1;
        this.pendingPermissionTarget = -1;
      }
    }
    // The superclass still receives every result, including code 50.
    super.onActivityResult(requestCode, resultCode, data);
  }

  @Override
  public void onBackPressed()
  {
    super.onBackPressed();
  }

  /**
   * Handles the control buttons. Play gives the service this playlist and starts the current index
   * (0 without a playlist). Previous and next go to the service only when it holds this playlist;
   * otherwise they just move the local current index and redraw the list, with no playback.
   */
  @Override
  public void onClick(View view)
  {
    if (view == null)
      return;
    int id = view.getId();
    if (id == R.id.play)
    {
      if (this.audioService != null)
      {
        this.audioService.setPlaylist(this.playlist);
        this.audioService.playerType = 3;
        Intent intent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
        intent.putExtra("com.mivorio.dev666623.app682680.extra.TRACK_INDEX", this.playlist != null ? this.playlist.getCurrentIndex() : 0);
        // PLAYER_TYPE 3 is the same value written to audioService.playerType.
        intent.putExtra("com.mivorio.dev666623.app682680.extra.PLAYER_TYPE", 3);
        startService(intent);
        analyticsEventName();
        getActivityTitleForAnalytics();
      }
    }
    else if (id == R.id.pause)
    {
      if (this.audioService != null)
        startService(new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass()));
    }
    else if (id == R.id.stop)
    {
      if (this.audioService != null)
        startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
    }
    else if (id == R.id.prev)
    {
      if (isPlayingThisPlaylist())
      {
        startService(new Intent(this.audioService.getPreviousAction(), null, this, this.audioService.getClass()));
      }
      else if (this.playlist != null)
      {
        this.playlist.previous();
        RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
        if (adapter != null)
          adapter.notifyDataSetChanged();
      }
      else
      {
        Toast.makeText(this, R.string.error_no_playlist, 1).show();
      }
    }
    else if (id == R.id.next)
    {
      if (isPlayingThisPlaylist())
      {
        startService(new Intent(this.audioService.getNextAction(), null, this, this.audioService.getClass()));
      }
      else if (this.playlist != null)
      {
        this.playlist.advance(Playlist.AdvanceMode.MANUAL);
        RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
        if (adapter != null)
          adapter.notifyDataSetChanged();
      }
      else
      {
        Toast.makeText(this, R.string.error_no_playlist, 1).show();
      }
    }
    else if (id == R.id.indicator_shuffle)
    {
      // Shuffle toggles between SEQUENTIAL and SHUFFLE, and the toast reports the new state.
      if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL)
        setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
      else
        setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
    }
    else if (id == R.id.indicator_repeat)
    {
      // Repeat cycles OFF → ONE_TRACK → ALL_TRACKS → OFF. Without a playlist it starts from OFF,
      // so the first tap gives ONE_TRACK.
      Playlist.RepeatMode repeatMode = (this.playlist != null) ? this.playlist.repeatMode : getDefaultRepeatMode();
      switch (repeatMode)
      {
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
    }
  }

  /**
   * The item id is the playlist index set in onCreateItemContextMenu, and the group id selects the
   * action. Each handled group returns true even when nothing could be done, so the superclass
   * does not see the selection.
   */
  @Override
  public boolean onContextItemSelected(MenuItem menuItem)
  {
    int itemId = menuItem.getItemId();
    if (itemId == -1)
      return super.onContextItemSelected(menuItem);
    int groupId = menuItem.getGroupId();
    // Track info: the item is stored as pending and progress dialog 3 is shown; onPrepareDialog
    // for that dialog starts the actual fetch.
    if (groupId == 6)
    {
      if (this.playlist != null)
      {
        AudioItem item = this.playlist.getItem(itemId);
        if (item != null)
        {
          item.type.isLiveStream();
          this.pendingTrackItem = item;
          showDialog(3);
        }
      }
      return true;
    }
    switch (groupId)
    {
    case 1:
      // On API 23+ without a write-settings grant, the system settings screen is requested first;
      // otherwise the flow goes straight to the storage permission check.
      if (this.ringtoneAllowed)
      {
        if (canWriteSettings())
          setSoundWithPermission(1, itemId);
        else
          requestWriteSettingsPermission(1, itemId);
      }
      return true;
    case 2:
      if (this.notificationAllowed)
      {
        if (canWriteSettings())
          setSoundWithPermission(2, itemId);
        else
          requestWriteSettingsPermission(2, itemId);
      }
      return true;
    case 3:
      if (this.alarmAllowed)
      {
        if (canWriteSettings())
          setSoundWithPermission(3, itemId);
        else
          requestWriteSettingsPermission(3, itemId);
      }
      return true;
    case 4:
      if (this.shareAllowed)
      {
        Intent shareIntent = null;
        if (this.playlist != null)
        {
          AudioItem item = this.playlist.getItem(itemId);
          if (item != null)
          {
            String text = buildListeningTo(item);
            // If the built sentence is empty, the app name fills the listening_to string instead.
            String shareText = text.length() == 0 ? getString(R.string.listening_to, AppInfo.getAppName(this, this.appNameId)) : text;
            shareIntent = new Intent("android.intent.action.SEND");
            shareIntent.setType("text/plain");
            shareIntent.putExtra("android.intent.extra.TEXT", shareText);
          }
          else
          {
            Toast.makeText(this, R.string.error_could_not_get_selected_item, 1).show();
          }
        }
        else
        {
          Toast.makeText(this, R.string.error_no_playlist, 1).show();
        }
        if (shareIntent != null)
          startActivity(shareIntent);
      }
      return true;
    // Download, then play. The play request is packed into a PendingIntent for AudioService
    // carrying the track, player type, playlist id, manager action prefix, title, and a second
    // PendingIntent that reloads this playlist. The cache service fires it when the download
    // finishes. Each PendingIntent gets a fresh request code from IdGenerator, because
    // PendingIntents with the same request code and equal intents would be shared.
    case 11:
      if (this.playlist != null)
      {
        AudioItem item = this.playlist.getItem(itemId);
        if ((item != null) && (item.isDownloadable()) && (!item.type.isLiveStream()))
        {
          int requestCode = IdGenerator.next();
          Playlist currentPlaylist = this.playlist;
          String title = item.title;
          Intent playIntent = new Intent("com.mivorio.dev666623.app682680.audio.action.PLAY", null, this, AudioService.class);
          playIntent.putExtra("com.mivorio.dev666623.app682680.extra.TRACK_INDEX", itemId);
          playIntent.putExtra("com.mivorio.dev666623.app682680.extra.PLAYER_TYPE", 3);
          if (currentPlaylist != null)
            playIntent.putExtra("com.mivorio.dev666623.app682680.extra.PLAYLIST_ID", currentPlaylist.id);
          playIntent.putExtra("com.mivorio.dev666623.app682680.extra.PLAYLIST_MANAGER_PREFIX", Radio191268_PlaylistManager.getActionPrefix());
          if ((title != null) && (!title.isEmpty()))
            playIntent.putExtra("com.mivorio.dev666623.app682680.extra.TITLE", title);
          Intent loadIntent = Radio191268_PlaylistManager.createLoadIntent(this, "Radio191268_playlist.json");
          playIntent.putExtra("com.mivorio.dev666623.app682680.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0));
          PendingIntent playPendingIntent = PendingIntent.getService(this, requestCode, playIntent, 0);
          if (playPendingIntent != null)
          {
            // A bound cache service is called directly; otherwise the same request goes out as a
            // DOWNLOAD intent with AUTOPLAY set.
            if (this.audioCacheService != null)
            {
              this.audioCacheService.download(item.uri, false, true, playPendingIntent);
            }
            else
            {
              Intent downloadIntent = new Intent("com.mivorio.dev666623.app682680.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
              downloadIntent.putExtra("com.mivorio.dev666623.app682680.extra.FROM_URI", item.uri);
              downloadIntent.putExtra("com.mivorio.dev666623.app682680.extra.AUTOPLAY", true);
              downloadIntent.putExtra("com.mivorio.dev666623.app682680.extra.AUTOPLAY_INTENT", playPendingIntent);
              startService(downloadIntent);
            }
            analyticsEventName();
            getActivityTitleForAnalytics();
            return true;
          }
          // A null PendingIntent means the play request could not be built, so the download is not
          // started.
          Toast.makeText(this, R.string.error_unable_to_start_audio_service, 1).show();
          return true;
        }
      }
      return true;
    // Queues a download without auto-play; live streams and non-downloadable items are skipped.
    case 12:
      if (this.playlist != null)
      {
        AudioItem item = this.playlist.getItem(itemId);
        if ((item != null) && (item.isDownloadable()) && (!item.type.isLiveStream()))
        {
          if (this.audioCacheService != null)
          {
            this.audioCacheService.queueDownload(item.uri);
            return true;
          }
          Intent downloadIntent = new Intent("com.mivorio.dev666623.app682680.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
          downloadIntent.putExtra("com.mivorio.dev666623.app682680.extra.FROM_URI", item.uri);
          downloadIntent.putExtra("com.mivorio.dev666623.app682680.extra.AUTOPLAY", false);
          startService(downloadIntent);
          return true;
        }
      }
      return true;
    // Cancelling needs a bound cache service; without one the selection is consumed and nothing
    // happens.
    case 13:
      if ((this.playlist != null) && (this.audioCacheService != null))
      {
        AudioItem item = this.playlist.getItem(itemId);
        if (item != null)
        {
          this.audioCacheService.cancelDownload(item.uri);
          return true;
        }
      }
      return true;
    case 14:
    case 15:
      playTrack(itemId);
      analyticsEventName();
      getActivityTitleForAnalytics();
      return true;
    case 16:
      // Pause applies only when the row is the service's current track on this playlist.
      if ((this.audioService != null) && (this.playlist != null) && (this.playlist.matches(this.audioService.getPlaylist())) && (this.playlist.isCurrentIndex(itemId)))
      {
        this.audioService.playerType = 3;
        this.audioService.setAutoStart(false);
        startService(new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass()));
        return true;
      }
      return true;
    case 17:
      if ((this.audioService != null) && (this.playlist != null) && (this.playlist.matches(this.audioService.getPlaylist())) && (this.playlist.isCurrentIndex(itemId)))
      {
        this.audioService.playerType = 3;
        this.audioService.setAutoStart(false);
        startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
        return true;
      }
      return true;
    // Resets a track's saved progress to 0. If the row is currently playing, playback is stopped
    // first. The progress reset needs a bound cache service, and the list is redrawn only when
    // something changed.
    case 18:
      if ((this.audioService != null) && (this.playlist != null))
      {
        boolean changed = false;
        if ((this.playlist.matches(this.audioService.getPlaylist())) && (this.playlist.isCurrentIndex(itemId)))
        {
          this.audioService.playerType = 3;
          this.audioService.setAutoStart(false);
          this.audioService.stopPlayback();
          if (this.audioCacheService != null)
            this.audioCacheService.setItemProgress(this.playlist.getItemUri(itemId), 0);
          changed = true;
        }
        else if (this.audioCacheService != null)
        {
          this.audioCacheService.setItemProgress(this.playlist.getItemUri(itemId), 0);
          changed = true;
        }
        if (changed)
        {
          RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
          if (adapter != null)
            adapter.notifyDataSetChanged();
        }
      }
      return true;
    // Deletes the cached file, either directly or through a DELETE intent when the cache service
    // is not bound.
    case 19:
      if (this.playlist != null)
      {
        AudioItem item = this.playlist.getItem(itemId);
        if (item != null)
        {
          if (this.audioCacheService != null)
          {
            this.audioCacheService.deleteCachedFile(item.uri);
            return true;
          }
          Intent deleteIntent = new Intent("com.mivorio.dev666623.app682680.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
          deleteIntent.putExtra("com.mivorio.dev666623.app682680.extra.FROM_URI", item.uri);
          startService(deleteIntent);
          return true;
        }
      }
      return true;
    default:
      return super.onContextItemSelected(menuItem);
    }
  }

  /**
   * Sets up the views, restores saved state, reads the launch intent's auto-play request, and then
   * either builds the playlist on the spot or leaves it to the playlist manager.
   */
  @Override
  public void onCreate(Bundle bundle)
  {
    super.onCreate(bundle);
    this.localBroadcastManager = LocalBroadcastManager.getInstance(this);
    setToolbarTitle(R.string.Radio191268_activity_title);
    ViewStub controlsStub = (ViewStub)findViewById(R.id.music_controls);
    if (controlsStub != null)
    {
      controlsStub.setLayoutResource(R.layout.radio_controls);
      // -1 is View.NO_ID, so the inflated radio_controls layout keeps its own id instead of taking
      // a new one.
      controlsStub.setInflatedId(-1);
      if (controlsStub.inflate() == null)
        controlsStub.setVisibility(8);
    }
    if (this.playButton == null)
      this.playButton = ((ImageButton)findViewById(R.id.play));
    if (this.playButton != null)
      this.playButton.setOnClickListener(this);
    if (this.pauseButton == null)
      this.pauseButton = ((ImageButton)findViewById(R.id.pause));
    if (this.pauseButton != null)
      this.pauseButton.setOnClickListener(this);
    if (this.stopButton == null)
      this.stopButton = ((ImageButton)findViewById(R.id.stop));
    if (this.stopButton != null)
      this.stopButton.setOnClickListener(this);
    this.recyclerView = ((RecyclerView)findViewById(R.id.recycler));
    this.recyclerView.setHasFixedSize(true);
    this.layoutManager = new LinearLayoutManager(this);
    this.recyclerView.setLayoutManager(this.layoutManager);
    if (this.appNameId == -1)
      this.appNameId = AppInfo.getAppNameId(this);
    boolean gettingTrackInfo;
    // A saved pending item means a track info fetch was under way, and gettingTrackInfo records
    // that for the load below.
    if (bundle != null)
    {
      gettingTrackInfo = bundle.getBoolean("ShowingTrackInfo");
      this.showingTrackInfo = gettingTrackInfo;
      this.lastBad7Html = bundle.getString("LastBad7Html");
      this.pendingTrackItem = ((AudioItem)bundle.getParcelable("GettingTrackInfo"));
      if (this.pendingTrackItem != null)
        gettingTrackInfo = true;
      this.trackInfoTitle = bundle.getString("TrackInfoTitle");
      this.trackInfoAlbum = bundle.getString("TrackInfoAlbum");
      this.trackInfoArtist = bundle.getString("TrackInfoArtist");
      this.trackInfoYear = bundle.getString("TrackInfoYear");
      this.trackInfoShoutcast = bundle.getString("TrackInfoShoutcast");
      this.trackInfoDescription = bundle.getString("TrackInfoDescription");
      this.trackInfoScrollY = bundle.getInt("TrackInfoScrollY", 0);
      this.statusText = bundle.getString("StatusText");
      if (this.statusText != null)
        setTrackTitle(this.statusText);
      this.progressWhenReady = bundle.getBoolean("StartProgressWhenActionReady");
      this.needRefreshAction = bundle.getBoolean("NeedRefreshAction");
      this.playlistExpandable = bundle.getBoolean("PlaylistIsExpandable");
    }
    else
    {
      gettingTrackInfo = false;
    }
    Intent intent = getIntent();
    boolean fromNotification;
    if (intent != null)
    {
      // The auto-play track is read only on a fresh creation, so recreating after rotation does
      // not restart playback.
      this.autoPlayTrackIndex = (bundle == null) ? intent.getIntExtra("AutoPlayTrack", -1) : -1;
      fromNotification = intent.getBooleanExtra("fromNotification", false);
    }
    else
    {
      fromNotification = false;
    }
    this.autoPlayOnStart = (bundle == null) && (!fromNotification);
    // If the manager is already loading or expanding, no second request is sent; its broadcast
    // delivers the playlist.
    if (!Radio191268_PlaylistManager.isLoadingOrExpanding(this))
    {
      this.playlistExpandable = Playlist.isExpandable(this, R.array.Radio191268_track_types, R.array.Radio191268_track_files);
      if (this.playlistExpandable)
      {
        this.needRefreshAction = true;
        // The saved playlist may be one day (86400000 ms) old. When the track info dialog was open
        // or a fetch was pending, max age 0 is passed instead.
        loadPlaylist((!this.showingTrackInfo) && (!gettingTrackInfo) ? 86400000L : 0L);
      }
      else
      {
        // A non-expandable playlist is built directly from the four resource arrays, with the same
        // folder, source, modes and id that expandPlaylist uses, and shown at once.
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.folder = "Radio191268/radio_playlist_682680_666623_191268";
        Playlist.PlaylistExpander resourceExpander = expander.withResources(this, R.array.Radio191268_track_files, R.array.Radio191268_track_titles, R.array.Radio191268_track_descriptions, R.array.Radio191268_track_types);
        resourceExpander.source = Playlist.PlaylistSource.AUTOMATIC;
        resourceExpander.shuffleMode = getShuffleMode();
        resourceExpander.repeatMode = Playlist.RepeatMode.OFF;
        resourceExpander.id = getClass().getName();
        this.playlist = resourceExpander.build();
        updateList();
      }
    }
    else
    {
      // On a fresh start while the manager is busy, the expandable and refresh flags are still
      // computed so the menu has its refresh item.
      if (bundle == null)
        this.needRefreshAction = this.playlistExpandable = Playlist.isExpandable(this, R.array.Radio191268_track_types, R.array.Radio191268_track_files);
      if (Radio191268_PlaylistManager.isExpanding(this))
        startRefreshProgress();
    }
    // 3 is AudioManager.STREAM_MUSIC, so the hardware volume keys change media volume on this
    // screen.
    setVolumeControlStream(3);
    AdHelper.loadAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));
    Display display = ((WindowManager)getSystemService("window")).getDefaultDisplay();
    if (display != null)
      this.displayRotation = display.getRotation();
    // -1 makes applyToolbarTheme take its colour from the toolbar theme until a swatch colour
    // arrives.
    applyToolbarTheme(-1);
  }

  /**
   * Managed dialogs: each id is created here once and filled again in onPrepareDialog each time it
   * is shown. Dialog 2 is the track info view, and dialog 3 is the progress shown while the info
   * loads.
   */
  @Override
  protected Dialog onCreateDialog(int id)
  {
    switch (id)
    {
    case 2:
      // The inflated view is kept so onPrepareDialog can fill it and onSaveInstanceState can read
      // its scroll offset.
      this.trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
      return new AlertDialog.Builder(this).setTitle(R.string.track_info_title).setView(this.trackInfoView).setPositiveButton(R.string.ok, new DialogInterface.OnClickListener()
      {
        @Override
        public final void onClick(DialogInterface dialog, int which)
        {
          Radio191268.this.showingTrackInfo = false;
        }
      }).setOnCancelListener(new DialogInterface.OnCancelListener()
      {
        @Override
        public final void onCancel(DialogInterface dialog)
        {
          Radio191268.this.showingTrackInfo = false;
        }
      }).create();
    case 3:
      ProgressDialog progressDialog = new ProgressDialog(this);
      progressDialog.setMessage(getString(R.string.getting_track_info));
      progressDialog.setIndeterminate(true);
      progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener()
      {
        @Override
        public final void onCancel(DialogInterface dialog)
        {
          // Cancelling aborts the fetch and removes the dialog, so the next showDialog(3) builds a
          // new one and onPrepareDialog starts a new fetch.
          if (Radio191268.this.trackInfoTask != null)
          {
            Radio191268.this.trackInfoTask.cancel(true);
            Radio191268.this.trackInfoTask = null;
            Radio191268.this.pendingTrackItem = null;
            Radio191268.this.removeDialog(3);
          }
        }
      });
      return progressDialog;
    default:
      return super.onCreateDialog(id);
    }
  }

  /**
   * Builds the options menu. Share is kept as an always-visible action (2 is
   * SHOW_AS_ACTION_ALWAYS) or removed. The refresh item stays only for an expandable playlist, and
   * a spinner that was requested earlier starts here.
   */
  @Override
  public boolean onCreateOptionsMenu(Menu menu)
  {
    MenuInflater menuInflater = getMenuInflater();
    menuInflater.inflate(R.menu.radio_list_options_menu, menu);
    if (this.shareMenuShown)
    {
      MenuItem shareItem = menu.findItem(R.id.share);
      if (shareItem != null)
      {
        shareItem.setShowAsAction(2);
        if (shareItem != null)
        {
          shareItem.setShowAsAction(2);
          shareItem.setIcon(R.drawable.ic_share_black_24dp);
        }
      }
    }
    else
    {
      menu.removeItem(R.id.share);
    }
    if (this.needRefreshAction)
    {
      this.refreshMenuItem = menu.findItem(R.id.refresh);
      if (this.progressWhenReady)
        startRefreshProgress();
    }
    else
    {
      this.refreshMenuItem = null;
      menu.removeItem(R.id.refresh);
    }
    return super.onCreateOptionsMenu(menuInflater, menu, false);
  }

  @Override
  public void onDelayedAdLoad()
  {
    super.onDelayedAdLoad();
    AdHelper.loadAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));
  }

  @Override
  protected void onDestroy()
  {
    // Cancels a running fetch so its callback does not post dialog work for a destroyed activity.
    if (this.trackInfoTask != null)
    {
      this.trackInfoTask.cancel(true);
      this.trackInfoTask = null;
    }
    this.pendingTrackItem = null;
    this.audioService = null;
    super.onDestroy();
  }

  /**
   * Each handled item returns true; unhandled ones, and the two shuffle items, go on to the
   * superclass.
   */
  @Override
  public boolean onOptionsItemSelected(MenuItem menuItem)
  {
    boolean handled;
    switch (menuItem.getItemId())
    {
    case R.id.goto_current_track:
      // This item only shows the no_current_track toast.
      Toast.makeText(this, R.string.no_current_track, 1).show();
      handled = true;
      break;
    case R.id.refresh:
      // The scroll position is saved before the playlist is rebuilt, so updateList can restore it
      // once the expanded list arrives.
      saveListIndex();
      expandPlaylist();
      analyticsEventName();
      getActivityTitleForAnalytics();
      handled = true;
      break;
    case R.id.repeat_mode_all:
      if (this.playlist != null)
      {
        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
        handled = true;
        break;
      }
      handled = false;
      break;
    case R.id.repeat_mode_off:
      if (this.playlist != null)
      {
        setRepeatMode(Playlist.RepeatMode.OFF, null);
        handled = true;
        break;
      }
      handled = false;
      break;
    case R.id.repeat_mode_single:
      if (this.playlist != null)
      {
        setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
        handled = true;
        break;
      }
      handled = false;
      break;
    case R.id.share:
      // The share text comes first from the service's now-playing text, skipping the no_track
      // placeholder, with the uri added for a remote item. Without a current track in the service,
      // the playlist's current item is described by buildListeningTo. If both give nothing, the
      // app name is used.
      String text = "";
      if ((this.audioService != null) && (this.audioService.hasCurrentTrack()))
      {
        String trackTitle = this.audioService.getNowPlayingText();
        if ((trackTitle != null) && (trackTitle.length() > 0) && (!trackTitle.equals(getString(R.string.no_track))))
          text = getString(R.string.listening_to, trackTitle);
        AudioItem currentItem = this.audioService.getCurrentItem();
        if ((currentItem != null) && (currentItem.isRemote()))
        {
          if (text.length() > 0)
            text = text + " ";
          text = text + currentItem.uri;
        }
      }
      else if ((this.playlist != null) && (this.playlist.getCurrentIndex() != -1))
      {
        text = buildListeningTo(this.playlist.getCurrentItem());
      }
      String shareText = text.length() == 0 ? getString(R.string.listening_to, AppInfo.getAppName(this, this.appNameId)) : text;
      Intent shareIntent = new Intent("android.intent.action.SEND");
      shareIntent.setType("text/plain");
      shareIntent.putExtra("android.intent.extra.TEXT", shareText);
      startActivity(shareIntent);
      handled = true;
      break;
    case R.id.shuffle_mode_off:
      setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
      handled = false;
      break;
    case R.id.shuffle_mode_on:
      setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
      handled = false;
      break;
    case R.id.stop:
      if (this.audioService != null)
        startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
      handled = true;
      break;
    default:
      handled = false;
      break;
    }
    if (!handled)
      return super.onOptionsItemSelected(menuItem);
    return true;
  }

  /**
   * Saves the scroll position and playback state on each pause.
   */
  @Override
  protected void onPause()
  {
    super.onPause();
    saveListIndex();
    this.retainingInstance = false;
  }

  /**
   * Dialog 2 gets the title, then artist, album, year, shoutcast and description sections; each
   * section's heading, rule line and text appear only when its field is non-empty and are GONE (8)
   * otherwise. Dialog 3 starts the fetch that fits the pending item.
   */
  @Override
  protected void onPrepareDialog(int id, Dialog dialog)
  {
    super.onPrepareDialog(id, dialog);
    if (id == 2)
    {
      if ((this.showingTrackInfo) && (this.trackInfoView != null))
      {
        TextView titleView = (TextView)this.trackInfoView.findViewById(R.id.title_text);
        if (titleView != null)
          titleView.setText((this.trackInfoTitle != null) && (this.trackInfoTitle.length() > 0) ? this.trackInfoTitle : getString(R.string.track_has_no_title));

        View artistHeading = this.trackInfoView.findViewById(R.id.artist_heading);
        View artistLine = this.trackInfoView.findViewById(R.id.artist_line);
        TextView artistText = (TextView)this.trackInfoView.findViewById(R.id.artist_text);
        if ((this.trackInfoArtist != null) && (this.trackInfoArtist.length() > 0))
        {
          if (artistHeading != null)
            artistHeading.setVisibility(0);
          if (artistLine != null)
            artistLine.setVisibility(0);
          if (artistText != null)
          {
            artistText.setText(this.trackInfoArtist);
            artistText.setVisibility(0);
          }
        }
        else
        {
          if (artistHeading != null)
            artistHeading.setVisibility(8);
          if (artistLine != null)
            artistLine.setVisibility(8);
          if (artistText != null)
            artistText.setVisibility(8);
        }

        View albumHeading = this.trackInfoView.findViewById(R.id.album_heading);
        View albumLine = this.trackInfoView.findViewById(R.id.album_line);
        TextView albumText = (TextView)this.trackInfoView.findViewById(R.id.album_text);
        if ((this.trackInfoAlbum != null) && (this.trackInfoAlbum.length() > 0))
        {
          if (albumHeading != null)
            albumHeading.setVisibility(0);
          if (albumLine != null)
            albumLine.setVisibility(0);
          if (albumText != null)
          {
            albumText.setText(this.trackInfoAlbum);
            albumText.setVisibility(0);
          }
        }
        else
        {
          if (albumHeading != null)
            albumHeading.setVisibility(8);
          if (albumLine != null)
            albumLine.setVisibility(8);
          if (albumText != null)
            albumText.setVisibility(8);
        }

        View yearHeading = this.trackInfoView.findViewById(R.id.year_heading);
        View yearLine = this.trackInfoView.findViewById(R.id.year_line);
        TextView yearText = (TextView)this.trackInfoView.findViewById(R.id.year_text);
        if ((this.trackInfoYear != null) && (this.trackInfoYear.length() > 0))
        {
          if (yearHeading != null)
            yearHeading.setVisibility(0);
          if (yearLine != null)
            yearLine.setVisibility(0);
          if (yearText != null)
          {
            yearText.setText(this.trackInfoYear);
            yearText.setVisibility(0);
          }
        }
        else
        {
          if (yearHeading != null)
            yearHeading.setVisibility(8);
          if (yearLine != null)
            yearLine.setVisibility(8);
          if (yearText != null)
            yearText.setVisibility(8);
        }

        View shoutcastHeading = this.trackInfoView.findViewById(R.id.shoutcast_heading);
        View shoutcastLine = this.trackInfoView.findViewById(R.id.shoutcast_line);
        TextView shoutcastText = (TextView)this.trackInfoView.findViewById(R.id.shoutcast_text);
        if ((this.trackInfoShoutcast != null) && (this.trackInfoShoutcast.length() > 0))
        {
          if (shoutcastHeading != null)
            shoutcastHeading.setVisibility(0);
          if (shoutcastLine != null)
            shoutcastLine.setVisibility(0);
          if (shoutcastText != null)
          {
            shoutcastText.setText(this.trackInfoShoutcast);
            shoutcastText.setVisibility(0);
          }
        }
        else
        {
          if (shoutcastHeading != null)
            shoutcastHeading.setVisibility(8);
          if (shoutcastLine != null)
            shoutcastLine.setVisibility(8);
          if (shoutcastText != null)
            shoutcastText.setVisibility(8);
        }

        View descriptionHeading = this.trackInfoView.findViewById(R.id.description_heading);
        View descriptionLine = this.trackInfoView.findViewById(R.id.description_line);
        TextView descriptionText = (TextView)this.trackInfoView.findViewById(R.id.description_text);
        if ((this.trackInfoDescription != null) && (this.trackInfoDescription.length() > 0))
        {
          if (descriptionHeading != null)
            descriptionHeading.setVisibility(0);
          if (descriptionLine != null)
            descriptionLine.setVisibility(0);
          if (descriptionText != null)
          {
            descriptionText.setText(this.trackInfoDescription);
            descriptionText.setVisibility(0);
            // The scroll is restored in a posted runnable so it runs after the new text has been
            // laid out; scrolling earlier would be clamped to the old content height.
            final ScrollView scrollView = (ScrollView)this.trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null)
            {
              scrollView.post(new Runnable()
              {
                @Override
                public final void run()
                {
                  scrollView.scrollTo(0, Radio191268.this.trackInfoScrollY);
                }
              });
            }
            return;
          }
        }
        else
        {
          if (descriptionHeading != null)
            descriptionHeading.setVisibility(8);
          if (descriptionLine != null)
            descriptionLine.setVisibility(8);
          if (descriptionText != null)
            descriptionText.setVisibility(8);
        }
      }
    }
    else if (id == 3)
    {
      final AudioItem item = this.pendingTrackItem;
      if (item != null)
      {
        // Live streams get stream metadata from their url, unless isNewUrl rules the url out; in
        // that case the dialog gets empty info straight away with no network access.
        if (item.type.isLiveStream())
        {
          if (isNewUrl(item.uri))
          {
            this.pendingTrackItem = item;
            StreamInfoTask shoutcastTask = new StreamInfoTask(new Radio191268$15(this, item));
            this.trackInfoTask = shoutcastTask;
            shoutcastTask.execute(new String[] { item.uri });
            return;
          }
          onTrackInfoLoaded(item, TrackInfo2.empty());
          return;
        }
        this.pendingTrackItem = item;
        TrackInfoCallback fileListener = new Radio191268$16(this, item);
        // Asset items are opened from the APK's assets. The path is the playlist folder, "/" and
        // the item uri, for example "Radio191268/radio_playlist_682680_666623_191268/x.mp3"; with
        // no folder the uri alone is used.
        if (item.isAsset())
        {
          AssetInfoTask assetTask = new AssetInfoTask(fileListener);
          this.trackInfoTask = assetTask;
          try
          {
            String url = item.uri;
            String folder = (this.playlist != null) ? this.playlist.folder : null;
            String path = (folder != null) && (!"".equals(folder)) ? folder + "/" + url : url;
            assetTask.execute(new AssetFileDescriptor[] { getAssets().openFd(path) });
            return;
          }
          catch (IOException e)
          {
            // If the asset cannot be opened, the fetch state is cleared before the failure
            // runnable is posted, so a state save does not record a fetch in progress.
            e.printStackTrace();
            this.trackInfoTask = null;
            this.pendingTrackItem = null;
            if (this.mainHandler != null)
            {
              this.mainHandler.post(new Radio191268$17(this, item));
            }
            return;
          }
        }
        // Any other item is fetched from its uri by a RemoteInfoTask.
        RemoteInfoTask urlTask = new RemoteInfoTask(fileListener);
        this.trackInfoTask = urlTask;
        urlTask.execute(new String[] { item.uri });
        return;
      }
      // No pending item, such as after a restore where none was saved: the progress dialog is
      // closed and a toast says so.
      if (this.mainHandler != null)
      {
        this.mainHandler.post(new Radio191268$18(this));
      }
    }
  }

  @Override
  public boolean onPrepareOptionsMenu(Menu menu)
  {
    return super.onPrepareOptionsMenu(menu);
  }

  /**
   * The request code is the pending sound type from setSoundWithPermission. A first result of 0
   * (PERMISSION_GRANTED) applies the sound, with type 3 mapped to alarm sound 4. An empty result
   * array, which an interrupted request gives, applies nothing. The pending fields are cleared in
   * every case.
   */
  @Override
  public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
  {
    switch (requestCode)
    {
    case 1:
      if ((grantResults.length > 0) && (grantResults[0] == 0))
        setRingtoneSound(this.pendingPermissionTarget, 1);
      break;
    case 2:
      if ((grantResults.length > 0) && (grantResults[0] == 0))
        setRingtoneSound(this.pendingPermissionTarget, 2);
      break;
    case 3:
      if ((grantResults.length > 0) && (grantResults[0] == 0))
        setRingtoneSound(this.pendingPermissionTarget, 4);
      break;
    default:
      super.onRequestPermissionsResult(requestCode, permissions, grantResults);
      break;
    }
    this.pendingPermissionType = -1;
    this.pendingPermissionTarget = -1;
  }

  /**
   * Only expandable playlists react here: if the manager reports EXPANDED the playlist is expanded
   * again, and if SAVED it is reloaded with a one-day max age; any other status leaves it alone.
   */
  @Override
  protected void onRestart()
  {
    super.onRestart();
    if (this.playlistExpandable)
    {
      AdHelper.resume();
      PlaylistStatus status = Radio191268_PlaylistManager.readStatus(this);
      if (status == PlaylistStatus.EXPANDED)
      {
        expandPlaylist();
        return;
      }
      if (status == PlaylistStatus.SAVED)
        loadPlaylist(86400000L);
    }
  }

  @Override
  protected void onRestoreInstanceState(Bundle bundle)
  {
    super.onRestoreInstanceState(bundle);
  }

  @Override
  protected void onResume()
  {
    super.onResume();
  }

  /**
   * Marks a configuration-change restart in progress; onPause clears the flag.
   */
  @Override
  public Object onRetainCustomNonConfigurationInstance()
  {
    this.retainingInstance = true;
    return super.onRetainCustomNonConfigurationInstance();
  }

  /**
   * Saves track info and menu state for recreation. The pending item is stored only when set,
   * because onCreate treats its presence as a fetch in progress. The scroll offset is read from
   * the live view only while the dialog is showing.
   */
  @Override
  public void onSaveInstanceState(Bundle bundle)
  {
    super.onSaveInstanceState(bundle);
    if (this.pendingTrackItem != null)
      bundle.putParcelable("GettingTrackInfo", this.pendingTrackItem);
    bundle.putString("LastBad7Html", this.lastBad7Html);
    bundle.putBoolean("ShowingTrackInfo", this.showingTrackInfo);
    if ((this.showingTrackInfo) && (this.trackInfoView != null))
    {
      View scrollView = this.trackInfoView.findViewById(R.id.scrollview);
      if (scrollView != null)
      {
        this.trackInfoScrollY = scrollView.getScrollY();
        bundle.putInt("TrackInfoScrollY", this.trackInfoScrollY);
      }
    }
    bundle.putString("TrackInfoTitle", this.trackInfoTitle);
    bundle.putString("TrackInfoAlbum", this.trackInfoAlbum);
    bundle.putString("TrackInfoArtist", this.trackInfoArtist);
    bundle.putString("TrackInfoYear", this.trackInfoYear);
    bundle.putString("TrackInfoShoutcast", this.trackInfoShoutcast);
    bundle.putString("TrackInfoDescription", this.trackInfoDescription);
    bundle.putBoolean("StartProgressWhenActionReady", this.progressWhenReady);
    bundle.putBoolean("NeedRefreshAction", this.needRefreshAction);
    bundle.putBoolean("PlaylistIsExpandable", this.playlistExpandable);
    bundle.putString("StatusText", this.statusText);
  }

  /**
   * Binds AudioService with a START intent and PLAYER_TYPE 3, and binds AudioCacheService, both
   * under one guard so a pending bind is not repeated. Three receivers are registered with
   * LocalBroadcastManager, so they hear only this app's in-process broadcasts. Each receiver field
   * is null only after onStop or before the first start, so none is registered twice.
   */
  @Override
  protected void onStart()
  {
    super.onStart();
    this.playerType = PodcastPreferences.getPlayerType(this);
    if ((!this.serviceBound) && (!this.serviceBinding))
    {
      this.serviceBinding = true;
      Intent intent = new Intent("com.mivorio.dev666623.app682680.audio.action.START", null, this, AudioService.class);
      intent.putExtra("com.mivorio.dev666623.app682680.extra.PLAYER_TYPE", 3);
      bindService(intent, this.audioServiceConnection, 1);
      bindService(new Intent(this, AudioCacheService.class), this.cacheServiceConnection, Context.BIND_AUTO_CREATE);
    }
    if (this.audioServiceReceiver == null)
    {
      IntentFilter audioFilter = new IntentFilter("com.mivorio.dev666623.app682680.broadcast.STATE_CHANGED");
      audioFilter.addAction("com.mivorio.dev666623.app682680.broadcast.NOW_PLAYING_TEXT_CHANGED");
      audioFilter.addAction("com.mivorio.dev666623.app682680.broadcast.POSITION_CHANGED");
      audioFilter.addAction("com.mivorio.dev666623.app682680.broadcast.TRACK_CHANGED");
      audioFilter.addAction("com.mivorio.dev666623.app682680.broadcast.ERROR");
      audioFilter.addCategory("android.intent.category.DEFAULT");
      this.audioServiceReceiver = new AudioServiceReceiver();
      if (this.audioServiceReceiver != null)
        this.localBroadcastManager.registerReceiver(this.audioServiceReceiver, audioFilter);
    }
    if (this.setRingtoneReceiver == null)
    {
      IntentFilter ringtoneFilter = new IntentFilter("com.mivorio.dev666623.app682680.SetRingtoneService.RINGTONE_SET");
      ringtoneFilter.addAction("com.mivorio.dev666623.app682680.SetRingtoneService.ERROR");
      ringtoneFilter.addCategory("android.intent.category.DEFAULT");
      this.setRingtoneReceiver = new SetRingtoneReceiver();
      if (this.setRingtoneReceiver != null)
        this.localBroadcastManager.registerReceiver(this.setRingtoneReceiver, ringtoneFilter);
    }
    if (this.playlistManagerReceiver == null)
    {
      IntentFilter playlistFilter = new IntentFilter("com.mivorio.dev666623.app682680.Radio191268.PlaylistManager.broadcast.PLAYLIST_LOADED");
      playlistFilter.addAction("com.mivorio.dev666623.app682680.Radio191268.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
      playlistFilter.addAction("com.mivorio.dev666623.app682680.Radio191268.PlaylistManager.broadcast.PLAYLIST_SAVED");
      playlistFilter.addAction("com.mivorio.dev666623.app682680.Radio191268.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
      playlistFilter.addAction("com.mivorio.dev666623.app682680.Radio191268.PlaylistManager.broadcast.ERROR");
      playlistFilter.addCategory("android.intent.category.DEFAULT");
      this.playlistManagerReceiver = new PlaylistManagerReceiver();
      if (this.playlistManagerReceiver != null)
        this.localBroadcastManager.registerReceiver(this.playlistManagerReceiver, playlistFilter);
    }
    // Runs before the service connects as well; with audioService still null it has no effect.
    refreshPlaybackUi();
  }

  /**
   * Saves an expandable playlist unless the manager is already saving or expanding, cancels the
   * cache sync, and unbinds both services. The receivers are unregistered and set to null so
   * onStart registers them again.
   */
  @Override
  protected void onStop()
  {
    super.onStop();
    if ((this.playlistExpandable) && (!Radio191268_PlaylistManager.isSavingOrExpanding(this)))
      savePlaylist();
    if (this.cacheSyncTask != null)
    {
      this.cacheSyncTask.cancel(true);
      this.cacheSyncTask = null;
    }
    if (this.cacheBound)
    {
      unbindService(this.cacheServiceConnection);
      this.cacheBound = false;
    }
    if (this.serviceBound)
    {
      unbindService(this.audioServiceConnection);
      this.serviceBound = false;
      this.serviceBinding = false;
    }
    if (this.audioServiceReceiver != null)
    {
      this.localBroadcastManager.unregisterReceiver(this.audioServiceReceiver);
      this.audioServiceReceiver = null;
    }
    if (this.setRingtoneReceiver != null)
    {
      this.localBroadcastManager.unregisterReceiver(this.setRingtoneReceiver);
      this.setRingtoneReceiver = null;
    }
    if (this.playlistManagerReceiver != null)
    {
      this.localBroadcastManager.unregisterReceiver(this.playlistManagerReceiver);
      this.playlistManagerReceiver = null;
    }
    // Dropping the cached title and seek bar views makes them be looked up again; a null title
    // view also lets refreshPlaybackUi write the now-playing text after the restart.
    this.trackTitleView = null;
    this.seekBar = null;
    stopRefreshProgress();
  }

  /**
   * A background of -1 means no swatch colour, and the controls keep their background; the
   * foreground colour goes to applyToolbarTheme, where -1 again means the theme colour.
   */
  @Override
  protected void onToolbarSwatchReady(int backgroundColor, int foregroundColor)
  {
    if (backgroundColor != -1)
    {
      this.toolbarColor = backgroundColor;
      LinearLayout controlsLayout = (LinearLayout)findViewById(R.id.music_controls);
      if (controlsLayout != null)
        controlsLayout.setBackgroundColor(this.toolbarColor);
    }
    applyToolbarTheme(foregroundColor);
  }

  @Override
  protected void onUserLeaveHint()
  {
  }

  @Override
  protected void setContentView()
  {
    setContentView(R.layout.audio_main);
  }

  /**
   * Receives SetRingtoneService's result broadcasts, registered in onStart for RINGTONE_SET and
   * ERROR.
   */
  public class SetRingtoneReceiver extends BroadcastReceiver
  {
    @Override
    public void onReceive(Context context, Intent intent)
    {
      String action = intent.getAction();
      if (!"com.mivorio.dev666623.app682680.SetRingtoneService.RINGTONE_SET".equals(action))
        "com.mivorio.dev666623.app682680.SetRingtoneService.ERROR".equals(action);
    }
  }

  /**
   * Takes the playlist manager's results. A loaded or expanded playlist is read from the manager's
   * static current playlist, gets repeat OFF and the current shuffle mode, is brought in line with
   * the service, and is then shown. NOT_LOADED falls back to expanding from resources.
   */
  public class PlaylistManagerReceiver extends BroadcastReceiver
  {
    @Override
    public void onReceive(Context context, Intent intent)
    {
      String action = intent.getAction();
      boolean updateService = false;
      if ("com.mivorio.dev666623.app682680.Radio191268.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
      {
        // updateService is decided before playlist is replaced, because the match has to be
        // checked against the old playlist. A service with no playlist also takes the new one.
        if ((audioService != null) && ((audioService.getPlaylist() == null) || (audioService.getPlaylist().matches(playlist))))
          updateService = true;
        Playlist.RepeatMode repeatMode = getDefaultRepeatMode();
        Playlist.ShuffleMode shuffleMode = getShuffleMode();
        Playlist loadedPlaylist = Radio191268_PlaylistManager.getCurrentPlaylist();
        if (loadedPlaylist != null)
        {
          playlist = loadedPlaylist;
          playlist.repeatMode = repeatMode;
          playlist.shuffleMode = shuffleMode;
          setPlaylistFromManager(playlist);
          updateList();
          // The loaded playlist is saved again so the file reflects the modes just applied.
          savePlaylist();
          if (updateService)
          {
            audioService.setPlaylist(playlist);
            audioService.playerType = 3;
          }
          refreshPlaybackUi();
          // A service paused on this playlist starts the blinking time display, the same as after
          // a bind.
          if ((audioService != null) && (isPlayingThisPlaylist()) && (audioService.getPlaybackState() == AudioService.PlaybackState.Paused))
            startBlinking();
        }
        return;
      }
      if ("com.mivorio.dev666623.app682680.Radio191268.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
      {
        expandPlaylist();
        return;
      }
      // Expanded playlists are not saved here: expandPlaylist asked the manager to save after
      // expanding. The spinner stops whether or not a playlist came back.
      if ("com.mivorio.dev666623.app682680.Radio191268.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
      {
        if ((audioService != null) && ((audioService.getPlaylist() == null) || (audioService.getPlaylist().matches(playlist))))
          updateService = true;
        Playlist.RepeatMode repeatMode = getDefaultRepeatMode();
        Playlist.ShuffleMode shuffleMode = getShuffleMode();
        Playlist expandedPlaylist = Radio191268_PlaylistManager.getCurrentPlaylist();
        if (expandedPlaylist != null)
        {
          playlist = expandedPlaylist;
          playlist.repeatMode = repeatMode;
          playlist.shuffleMode = shuffleMode;
          setPlaylistFromManager(playlist);
          updateList();
          if (updateService)
          {
            audioService.setPlaylist(playlist);
            audioService.playerType = 3;
          }
        }
        stopRefreshProgress();
        return;
      }
      if ((!"com.mivorio.dev666623.app682680.Radio191268.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action))
          && ("com.mivorio.dev666623.app682680.Radio191268.PlaylistManager.broadcast.ERROR".equals(action)))
      {
        // The STATUS extra names a PlaylistStatus; PlaylistStatus.valueOf throws
        // IllegalArgumentException for a name that is not a constant. Only ERROR_EXPANDING has an
        // effect, stopping the refresh spinner.
        String status = intent.getStringExtra("com.mivorio.dev666623.app682680.PlaylistManager.extra.STATUS");
        if (status != null)
        {
          switch (PlaylistStatus.valueOf(status))
          {
          case ERROR_SAVING:
          case ERROR_LOADING:
            break;
          case ERROR_EXPANDING:
            stopRefreshProgress();
            return;
          default:
            return;
          }
        }
      }
    }
  }

  public class AudioCacheServiceReceiver extends BroadcastReceiver
  {
    @Override
    public void onReceive(Context context, Intent intent)
    {
    }
  }

  /**
   * Turns AudioService broadcasts into control updates. Every broadcast is ignored unless the
   * service holds this playlist.
   */
  public class AudioServiceReceiver extends BroadcastReceiver
  {
    @Override
    public void onReceive(Context context, Intent intent)
    {
      String action = intent.getAction();
      if (!isPlayingThisPlaylist())
        return;
      if ("com.mivorio.dev666623.app682680.broadcast.STATE_CHANGED".equals(action))
      {
        String state = intent.getStringExtra("com.mivorio.dev666623.app682680.extra.STATE");
        intent.getIntExtra("com.mivorio.dev666623.app682680.extra.PLAYER_TYPE", 0);
        switch (AudioService.PlaybackState.valueOf(state))
        {
        // Preparing shows the new title and the pause button and resets the position to 0.
        case Preparing:
          if (audioService != null)
            setTrackTitle(audioService.getNowPlayingText());
          setPlayPauseVisible(true);
          stopBlinking();
          if (seekBar != null)
            seekBar.setProgress(0);
          setTimeText("0:00");
          break;
        // Stopped resets the position, shows play and stops blinking. The title is blanked unless
        // it is already the no_track text.
        case Stopped:
          resetProgress();
          setPlayPauseVisible(false);
          stopBlinking();
          if ((statusText != null) && (!statusText.equals(getString(R.string.no_track))))
            setTrackTitle("");
          break;
        // Playing redraws from the service, which also starts the once-a-second position updater.
        case Playing:
          refreshPlaybackUi();
          setPlayPauseVisible(true);
          stopBlinking();
          break;
        case Paused:
          setPlayPauseVisible(false);
          startBlinking();
          break;
        default:
          break;
        }
        // The list is redrawn after each state change so the rows can show the new playback state.
        RecyclerView.Adapter adapter = recyclerView.getAdapter();
        if (adapter != null)
          adapter.notifyDataSetChanged();
        return;
      }
      if ("com.mivorio.dev666623.app682680.broadcast.POSITION_CHANGED".equals(action))
      {
        if (seekBar != null)
        {
          // SEEK_POSITION defaults to 0 when the extra is missing.
          int position = intent.getIntExtra("com.mivorio.dev666623.app682680.extra.SEEK_POSITION", 0);
          seekBar.setProgress(position);
          setTimeText(TimeFormatter.format(position));
          return;
        }
        int position = intent.getIntExtra("com.mivorio.dev666623.app682680.extra.SEEK_POSITION", 0);
        setTimeText(TimeFormatter.format(position));
        return;
      }
      if ("com.mivorio.dev666623.app682680.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
      {
        String nowPlaying = intent.getStringExtra("com.mivorio.dev666623.app682680.extra.NOW_PLAYING_TEXT");
        // An empty now-playing text becomes no_track. A real text that arrives while the service
        // is stopped is blanked, unless the title already shows no_track.
        if ((nowPlaying != null) && (nowPlaying.length() != 0))
        {
          if ((audioService != null) && (audioService.getPlaybackState() == AudioService.PlaybackState.Stopped) && (statusText != null) && (!statusText.equals(getString(R.string.no_track))))
            nowPlaying = "";
        }
        else
        {
          nowPlaying = getString(R.string.no_track);
        }
        setTrackTitle(nowPlaying);
        return;
      }
      if ((!"com.mivorio.dev666623.app682680.broadcast.TRACK_CHANGED".equals(action))
          && ("com.mivorio.dev666623.app682680.broadcast.ERROR".equals(action)))
      {
        // A service error replaces the title with its message; a missing message changes nothing.
        String errorMessage = intent.getStringExtra("com.mivorio.dev666623.app682680.extra.ERROR_MESSAGE");
        if (errorMessage != null)
          setTrackTitle(errorMessage);
      }
    }
  }

  /**
   * Runs off the main thread after the cache service binds. It checks each playlist item's cache
   * record against the file on disk and against the service's playback, and its result says
   * whether any record changed, so onPostExecute knows whether to redraw. radio must be set before
   * execute.
   */
  final class CacheSyncTask extends AsyncTask
  {
    Radio191268 radio;

    @Override
    protected final Object doInBackground(Object[] params)
    {
      Playlist currentPlaylist = radio.playlist;
      boolean changed = false;
      if ((currentPlaylist != null) && (radio.audioCacheService != null))
      {
        boolean cacheEnabled = CacheSettings.isCacheEnabled();
        boolean autoDownload = CacheSettings.isAutoDownloadEnabled();
        if (radio.audioService != null)
        {
          boolean isServicePlaylist = radio.playlist.matches(radio.audioService.getPlaylist());
          // When the service holds another playlist, AudioItem.empty() is compared instead of a
          // real current item, and the playback-state branch below does not run.
          AudioItem currentItem = isServicePlaylist ? radio.audioService.getCurrentItem() : AudioItem.empty();
          int count = radio.playlist.size();
          changed = false;
          for (int i = 0; (i < count) && (!isCancelled()); i++)
          {
            AudioItem item = radio.playlist.getItem(i);
            if (item != null)
            {
              String url = item.uri;
              boolean isCurrent = item.isSameAs(currentItem);
              if (radio.audioCacheService.isDownloaded(url))
              {
                CacheItem cacheItem = radio.audioCacheService.getItem(url);
                // A record marked downloaded is cleared when caching is off or the file is gone.
                // For example, with caching disabled, a downloaded record is set to not downloaded
                // and changed becomes true.
                if (cacheItem.downloaded)
                {
                  if (!((cacheEnabled) && (radio.isCachedFileAvailable(cacheItem.fileName))))
                  {
                    radio.audioCacheService.setItemDownloaded(url, false);
                    changed = true;
                  }
                }
                else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED)
                {
                  if ((cacheEnabled) && (radio.isCachedFileAvailable(cacheItem.fileName)))
                    radio.audioCacheService.setItemDownloaded(url, true);
                  else
                    radio.audioCacheService.setItemStatus(url, CacheItem.CacheState.NONE);
                  changed = true;
                }
                CacheItem.CacheState cacheState = cacheItem.state;
                // With auto-download on, items left in QUEUED are queued again, except live
                // streams and items that cannot be downloaded.
                if ((autoDownload) && (cacheState == CacheItem.CacheState.QUEUED))
                {
                  if ((item.isDownloadable()) && (!item.type.isLiveStream()))
                    radio.audioCacheService.queueDownload(item.uri);
                }
                else if (((cacheState == CacheItem.CacheState.PLAYING) || (cacheState == CacheItem.CacheState.STREAMING)) && ((!isServicePlaylist) || (!isCurrent)))
                {
                  radio.audioCacheService.setItemStatus(url, CacheItem.CacheState.STOPPED);
                  changed = true;
                }
              }
              // The service's current track gets STREAMING or PLAYING while it plays, and PAUSED
              // while paused. In any other state its record is left unchanged.
              if ((isServicePlaylist) && (isCurrent))
              {
                CacheItem.CacheState newState;
                if (radio.audioService.isPlaying())
                {
                  if (radio.audioService.isStreaming())
                    newState = CacheItem.CacheState.STREAMING;
                  else
                    newState = CacheItem.CacheState.PLAYING;
                }
                else
                {
                  if (!radio.audioService.isPaused())
                    continue;
                  newState = CacheItem.CacheState.PAUSED;
                }
                radio.audioCacheService.setItemStatus(url, newState);
                changed = true;
              }
            }
          }
        }
        else
        {
          // Without a bound audio service, only the file checks run; playback states are not
          // touched.
          int count = radio.playlist.size();
          changed = false;
          for (int i = 0; (i < count) && (!isCancelled()); i++)
          {
            AudioItem item = radio.playlist.getItem(i);
            if (item != null)
            {
              String url = item.uri;
              if (radio.audioCacheService.isDownloaded(url))
              {
                CacheItem cacheItem = radio.audioCacheService.getItem(url);
                if (cacheItem.downloaded)
                {
                  if ((cacheEnabled) && (radio.isCachedFileAvailable(cacheItem.fileName)))
                    continue;
                  radio.audioCacheService.setItemDownloaded(url, false);
                }
                else
                {
                  if (cacheItem.state != CacheItem.CacheState.DOWNLOADED)
                    continue;
                  if ((cacheEnabled) && (radio.isCachedFileAvailable(cacheItem.fileName)))
                    radio.audioCacheService.setItemDownloaded(url, true);
                  else
                    radio.audioCacheService.setItemStatus(url, CacheItem.CacheState.NONE);
                }
                changed = true;
              }
            }
          }
        }
      }
      return new Boolean(changed);
    }

    @Override
    protected final void onCancelled()
    {
    }

    @Override
    protected final void onPostExecute(Object result)
    {
      Boolean changed = (Boolean)result;
      // The list is redrawn only when the task was not cancelled, a record changed, and the
      // activity still has its list.
      if ((!isCancelled()) && (changed) && (radio.recyclerView != null))
      {
        RecyclerView.Adapter adapter = radio.recyclerView.getAdapter();
        if (adapter != null)
          adapter.notifyDataSetChanged();
      }
    }
  }
}
