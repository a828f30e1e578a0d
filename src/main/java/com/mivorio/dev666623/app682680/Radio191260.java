/*
 * Runs a radio-style track list screen. It builds a playlist from resources or gets one from the
 * playlist manager service, shows it in a RecyclerView, and turns play, pause, stop, previous and
 * next into intents for a bound AudioService. onStart binds the audio and cache services and
 * registers three local-broadcast receivers, and onStop undoes each of these and may ask the
 * manager to save. The activity and the service can share one Playlist object, and
 * isPlaylistActive, which checks that the two match, gates most UI updates coming from service
 * broadcasts. Track-info dialogs, ringtone/notification/alarm assignment with its permission
 * steps, and a background cache-state sync hang off the row context menu and the service
 * connections.
 */
package com.mivorio.dev666623.app682680;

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
 * Acts as its own click listener for the control buttons and as the list adapter's item-click and
 * context-menu listener, so a row tap ends in playTrack and a long-press menu choice ends in
 * onContextItemSelected.
 */
public class Radio191260 extends com.mivorio.dev666623.app682680.MivorioActivity implements View.OnClickListener, AudioListAdapter.ItemClickListener, AudioListAdapter.ContextMenuListener
{
  /**
   * Intent extra with a list index to play at launch; onCreate reads it only when there is no
   * saved state and defaults it to -1, meaning no request.
   */
  private final static String EXTRA_AUTOPLAY = "AutoPlayTrack";
  /**
   * When this extra is true, onCreate leaves autoPlayOnStart false, so opening the screen from a
   * notification does not start track 0.
   */
  private final static String EXTRA_FROM_NOTIFICATION = "fromNotification";
  /**
   * Keys in this activity's private preferences, written together by savePlaybackState on each
   * pause.
   */
  private final static String PREF_CURRENT_TRACK = "currentTrack";
  private final static String PREF_PLAYER_STATE = "playerState";
  /**
   * updateTrackList reads this back to scroll to the first fully visible row saved at the last
   * pause, with 0 as the default.
   */
  private final static String PREF_LIST_INDEX = "listIndex";

  /**
   * File name passed to the playlist manager for loading, saving and expanding this screen's
   * playlist.
   */
  private final static String PLAYLIST_DATA = "Radio191260_playlist.json";
  /**
   * Path given to every playlist built here, both the one built from resources in onCreate and the
   * one registered by expandPlaylist.
   */
  private final static String PLAYLIST_ID = "Radio191260/radio_playlist_682680_666623_191260";

  private static boolean firstRun = true;
  /**
   * One helper shared by all instances; isParentReachable asks it about this activity under the
   * "material" key.
   */
  private static MivorioActivity.ParentChecker themeHelper = new MivorioActivity.ParentChecker();

  private int swatchColor;
  /**
   * Last text sent to the track title view. It is kept in the instance state, and a stop blanks
   * the title only when this differs from the no_track string.
   */
  private String statusText;
  /**
   * Set from the binder in onServiceConnected and nulled in onDestroy; the playback paths check it
   * for null before use.
   */
  private AudioService audioService;
  private AudioServiceReceiver audioReceiver;
  private boolean cacheBound;
  private AudioCacheService cacheService;
  private SetRingtoneReceiver ringtoneReceiver;
  private PlaylistManagerReceiver playlistReceiver;
  private LocalBroadcastManager localBroadcast;
  /**
   * Started each time the cache service connects; onStop cancels it and clears this field.
   */
  private CacheSyncTask cacheTask;
  private View trackInfoView;
  /**
   * Contents of track-info dialog 2. showTrackInfo fills them, and they are saved in the instance
   * state so that onPrepareDialog can redraw the dialog after recreation.
   */
  int trackInfoScrollY;
  String trackInfoTitle;
  String trackInfoAlbum;
  String trackInfoArtist;
  String trackInfoYear;
  String trackInfoShoutcast;
  String trackInfoDescription;
  /**
   * Item whose info is being looked up for progress dialog 3. A non-null value in saved state
   * makes onCreate treat track info as pending.
   */
  AudioItem pendingItem;
  /**
   * The running info lookup. It is cancelled when the progress dialog is cancelled or the activity
   * is destroyed, and cleared by showTrackInfo.
   */
  TrackInfoTask pendingTask;
  /**
   * Restored from and saved to the instance state; isNewBadHtml compares a stream URI with it to
   * choose between a fresh stream lookup and showing empty info.
   */
  volatile String lastBadHtml;
  /**
   * True when the resource track list must be expanded by the playlist manager. The playlist then
   * arrives by broadcast instead of being built in onCreate, onStop saves it, and onRestart may
   * reload or re-expand it.
   */
  private boolean playlistExpandable;
  /**
   * Set in onCreate for a fresh launch that does not come from a notification. Whichever of
   * onServiceConnected or updateTrackList first sees both a playlist and a service plays track 0
   * if the service is idle, then clears this.
   */
  private boolean autoPlayOnStart;
  private boolean retainingInstance;
  protected RecyclerView recyclerView;
  protected LinearLayoutManager layoutManager;
  /**
   * The refresh menu item, or null when the menu has not been created or has no refresh entry.
   */
  private MenuItem refreshItem;
  /**
   * Records that a refresh spinner was asked for before the menu existed, so onCreateOptionsMenu
   * can start it once refreshItem is found; it is kept across recreation.
   */
  private boolean progressWanted;
  /**
   * Whether the options menu keeps its refresh item; only expandable playlists set it.
   */
  private boolean refreshNeeded;
  /**
   * True while dialog 2 should show track info; the dialog's OK and cancel handlers clear it.
   */
  boolean showingTrackInfo;
  /**
   * The playlist this screen lists. After onServiceConnected adopts a matching service playlist,
   * it is the same object the service plays.
   */
  private Playlist playlist;
  private CacheSession trackLoader;

  private SeekBar seekBar;
  private TextView currentTimeView;
  private TextView trackTitleView;
  private ImageButton playButton;
  private ImageButton pauseButton;
  private ImageButton stopButton;

  /**
   * -1 means not looked up yet; onCreate fills it from AppInfo once per instance, and the share
   * actions use it for their fallback text.
   */
  int appNameId = -1;
  /**
   * A sound request waiting on a permission prompt or the settings screen: type 1 ringtone, 2
   * notification, 3 alarm, plus the list position. Both go back to -1 once the request is handled,
   * declined or cancelled.
   */
  private int pendingSoundType = -1;
  private int pendingPosition = -1;
  private PlayerType playerType = PlayerType.STREAM;

  /**
   * Reused by showToast, so a new message replaces the one on screen instead of queueing another
   * toast.
   */
  private Toast toast = null;

  /**
   * Overwritten by applyThemeColor, which onCreate calls with -1 and onToolbarSwatchReady calls
   * with the body text colour.
   */
  private int themeColor = -536870913;
  private int themeTint = -536870913;

  /**
   * serviceBinding is set when a bind is requested and serviceBound when the connection arrives.
   * onStart checks both so it does not bind again while a bind is pending, and onStop clears both
   * only after a connection had arrived.
   */
  private boolean serviceBound = false;
  private boolean serviceBinding = false;

  /**
   * Gate both the context menu entries and their handling in onContextItemSelected for groups 1 to
   * 3.
   */
  private boolean ringtoneEnabled = false;
  private boolean notificationEnabled = false;
  private boolean alarmEnabled = false;

  /**
   * shareEnabled gates the row menu's share entry (group 4), and shareVisible decides whether the
   * toolbar keeps its share item.
   */
  private boolean shareEnabled = true;
  private boolean shareVisible = true;

  /**
   * Flipped on each blink tick. The view is shown when the flag was true and hidden when it was
   * false, so the first tick after start hides the time.
   */
  private boolean blinkVisible = false;

  /**
   * Created when the activity is constructed on the main thread, so runnables posted from lookup
   * callbacks run there and can touch views.
   */
  private final Handler handler = new Handler();

  private int initialRotation = -1;
  /**
   * Index to auto-play, or -1. It is used once, by whichever of onServiceConnected or
   * updateTrackList first sees both the playlist and the service.
   */
  private int autoPlayTrack = -1;

  private ServiceConnection audioConnection = new ServiceConnection()
  {
    @Override
    public void onServiceConnected(ComponentName className, IBinder service)
    {
      // Reads the service from the binder's serviceRef; the checks below guard against it coming
      // back null.
      ServiceBinder myService = (ServiceBinder) service;
      audioService = (AudioService)myService.serviceRef.get();
      serviceBound = true;
      // Draws the title, time and buttons at once instead of waiting for the next state broadcast.
      refreshPlaybackUi();
      // A service paused on this playlist makes the time text blink right away.
      if (audioService != null && isPlaylistActive() && audioService.getPlaybackState() == AudioService.PlaybackState.Paused)
      {
        startBlinking();
      }
      if (playlist != null && audioService != null)
      {
        Playlist servicePlaylist = audioService.getPlaylist();
        // A non-empty service playlist that matches ours is adopted, so both sides share the
        // current index and state. A non-empty one that does not match is left alone. A missing or
        // empty one is replaced by ours.
        if (servicePlaylist != null && servicePlaylist.size() != 0)
        {
          if (playlist.matches(servicePlaylist))
          {
            // From here on the activity and the service hold one Playlist object, so index changes
            // made by the service show in the list.
            playlist = servicePlaylist;
            audioService.playerType = 3;
            audioService.setAutoStart(false);
            AudioListAdapter listAdapter = (AudioListAdapter)recyclerView.getAdapter();
            if (listAdapter != null)
              listAdapter.setPlaylist(servicePlaylist);
          }
        }
        else
        {
          audioService.setPlaylist(playlist);
          audioService.playerType = 3;
          audioService.setAutoStart(false);
        }
        // An explicit start index from the intent wins over autoPlayOnStart, and both are cleared
        // so the auto-play happens once. For example, with autoPlayTrack 3 and the service paused
        // on another playlist, track 3 starts; paused on this one, it stays paused.
        if (autoPlayTrack >= 0)
        {
          if (audioService.isStopped() || (audioService.isPaused() && !isPlaylistActive()))
            playTrack(autoPlayTrack);
          autoPlayTrack = -1;
          autoPlayOnStart = false;
          return;
        }
        // Track 0 starts only if the service is stopped, or paused on a different playlist.
        if (autoPlayOnStart)
        {
          if (audioService.isStopped() || (audioService.isPaused() && !isPlaylistActive()))
            playTrack(0);
          autoPlayOnStart = false;
        }
      }
    }

    @Override
    public void onServiceDisconnected(ComponentName arg0)
    {
      serviceBound = false;
    }
  };

  private ServiceConnection cacheConnection = new ServiceConnection()
  {
    @Override
    public void onServiceConnected(ComponentName className, IBinder service)
    {
      ServiceBinder myService = (ServiceBinder) service;
      cacheService = (AudioCacheService)myService.serviceRef.get();
      cacheBound = true;
      // Selects the shared cache file and preloads this screen's file before the sync task starts,
      // so the task reads records from both.
      cacheService.selectFile("audio_cache.dat");
      cacheService.preloadCache("Radio191260_cache.dat");
      // A fresh task is started on each connection, and the task reads everything through its
      // activity field, set before execute.
      cacheTask = new CacheSyncTask();
      cacheTask.activity = Radio191260.this;
      cacheTask.execute();
    }

    @Override
    public void onServiceDisconnected(ComponentName arg0)
    {
      cacheBound = false;
      // trackLoader is dropped together with the connection.
      trackLoader = null;
    }
  };

  /**
   * Tick action for the paused indicator: it alternates the current-time text between visible and
   * invisible. stopBlinking stops the timer and leaves the text visible.
   */
  private BlinkTimer blinker = new BlinkTimer(new Runnable()
  {
    @Override
    public void run()
    {
      if (currentTimeView != null)
      {
        if (blinkVisible)
          currentTimeView.setVisibility(View.VISIBLE);
        else
          currentTimeView.setVisibility(View.INVISIBLE);
        blinkVisible = !blinkVisible;
      }
    }
  });

  /**
   * Polls the service position about once a second and reposts itself only while isPlaying is
   * true, so polling ends by itself after a pause or stop.
   */
  private Runnable progressRunnable = new Runnable()
  {
    @Override
    public void run()
    {
      if (audioService != null)
      {
        if (seekBar != null)
        {
          int seekPosition = audioService.getPosition();
          // A position of -1 means none is known; the text then shows 0:00 instead of a formatted
          // time.
          if (seekPosition != -1)
          {
            seekBar.setProgress(seekPosition);
            setCurrentTimeText(getTimeText(seekPosition));
          }
          else
          {
            seekBar.setProgress(seekPosition);
            setCurrentTimeText("0:00");
          }
          if (audioService.isPlaying())
            seekBar.postDelayed(progressRunnable, 1000);
        }
        else
        {
          int seekPosition = audioService.getPosition();
          if (seekPosition != -1)
          {
            setCurrentTimeText(getTimeText(seekPosition));
          }
          else
          {
            setCurrentTimeText("0:00");
          }
          if (audioService.isPlaying())
            currentTimeView.postDelayed(progressRunnable, 1000);
        }
      }
    }
  };

  @Override
  public String [] getParentClassNamesArray()
  {
    return getResources().getStringArray(R.array.activity_000_classes);
  }

  @Override
  protected boolean isParentReachable()
  {
    return themeHelper.isReachable(this, "material");
  }

  @Override
  protected boolean getHandleCustomWindowColor()
  {
    return false;
  }

  @Override
  protected boolean isToolbarEnabled()
  {
    return true;
  }

  /**
   * Repeats the base delayed load, then loads an ad into this layout's contentAdLayout container.
   */
  @Override
  public void onDelayedAdLoad()
  {
    super.onDelayedAdLoad();
    AdHelper.loadAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));
  }

  @Override
  protected boolean isDetailActivity()
  {
    return false;
  }

  /**
   * Builds text like "title (album, artist, year)", leaving out empty parts and adding the URI for
   * remote items; an item with no title gives its URI alone. For example title "Jazz", no album,
   * artist "Ann", year "1999" and remote URI "u" give "Jazz (Ann, 1999) u" inside the listening_to
   * string. A null item gives listening_to with an empty description.
   */
  private String getNowPlayingText(AudioItem item)
  {
    String description = "";

    if (item != null)
    {
      String title = item.title;
      if (title != null && title.length() > 0)
      {
        String album = item.album;
        String artist = item.artist;
        String year = item.year;
        // a, b and c flag which of album, artist and year are non-empty; the nested ifs put ", "
        // only between parts that are present, and the brackets appear only if at least one is.
        boolean a = album != null && album.length() > 0;
        boolean b = artist != null && artist.length() > 0;
        boolean c = year != null && year.length() > 0;
        description = title;
        if (a || b || c)
        {
          description += " (";
          if (a)
          {
            description += album;
            if (b)
            {
              description += ", " + artist;
            }
            if (c)
            {
              description += ", " + year;
            }
          }
          else if (b)
          {
            description += artist;
            if (c)
            {
              description += ", " + year;
            }
          }
          else if (c)
          {
            description += year;
          }
          description += ")";
        }
        // Remote items get their URI after a space, so a shared message names the stream.
        if (item.isRemote())
        {
          if (description.length() > 0)
            description += " ";
          description += item.uri;
        }
      }
      else
      {
        String uri = item.uri;
        if (uri != null && uri.length() > 0)
          description = item.uri;
      }
    }

    return getString(R.string.listening_to, description);
  }

  /**
   * Stores the request first, so a permission result or a dialog choice can replay or clear it.
   * With WRITE_EXTERNAL_STORAGE already granted, it calls setSound at once and clears the pending
   * pair.
   */
  private void setSoundWithPermission(final int type, final int position)
  {
    pendingSoundType = type;
    pendingPosition = position;
    if (ContextCompat.checkSelfPermission(this,
        Manifest.permission.WRITE_EXTERNAL_STORAGE)
        != PackageManager.PERMISSION_GRANTED)
    {
      // When the system says a rationale is due, the app's own yes/no dialog comes first, and only
      // "yes" leads to the system prompt; "no" or cancel clears the pending pair.
      if (ActivityCompat.shouldShowRequestPermissionRationale(this,
          Manifest.permission.WRITE_EXTERNAL_STORAGE))
      {
        DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener()
        {
          @Override
          public void onClick(DialogInterface dialog, int which)
          {
            switch (which)
            {
              case DialogInterface.BUTTON_POSITIVE:
              {
                ActivityCompat.requestPermissions(Radio191260.this,
                    new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                    pendingSoundType);
                break;
              }
              case DialogInterface.BUTTON_NEGATIVE:
              {
                pendingSoundType = -1;
                pendingPosition = -1;
                break;
              }
              default:
              {
                pendingSoundType = -1;
                pendingPosition = -1;
                break;
              }
            }
          }
        };
        DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener()
        {
          @Override
          public void onCancel(DialogInterface dialog)
          {
            pendingSoundType = -1;
            pendingPosition = -1;
          }
        };
        String message = getString(R.string.file_save_permission_request);
        showPermissionDialog(message, listener, cancelListener);
      }
      else
      {
        ActivityCompat.requestPermissions(this,
            new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
            type);
      }
      // Returns with the pending pair still set, because the permission callback needs
      // pendingPosition.
      return;
    }
    // Types 1, 2 and 3 map to RingtoneManager's ringtone, notification and alarm types; any other
    // type does nothing and just clears the pending pair.
    switch (type)
    {
      case 1:
      {
        setSound(position, RingtoneManager.TYPE_RINGTONE);
        break;
      }
      case 2:
      {
        setSound(position, RingtoneManager.TYPE_NOTIFICATION);
        break;
      }
      case 3:
      {
        setSound(position, RingtoneManager.TYPE_ALARM);
        break;
      }
    }
    pendingSoundType = -1;
    pendingPosition = -1;
  }

  /**
   * Sends the playlist manager service a LOAD intent with the playlist file name and the age limit
   * in milliseconds. PlaylistManagerReceiver handles the PLAYLIST_LOADED and PLAYLIST_NOT_LOADED
   * broadcasts, and on the latter it expands the playlist from resources.
   */
  private void loadPlaylistIfStale(long maxAgeMillis)
  {
    Intent intent = new Intent("com.mivorio.dev666623.app682680.Radio191260.PlaylistManager.action.LOAD",
        null, this, Radio191260_PlaylistManager.class);
    intent.putExtra("com.mivorio.dev666623.app682680.PlaylistManager.extra.FILENAME", PLAYLIST_DATA);
    intent.putExtra("com.mivorio.dev666623.app682680.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
    startService(intent);
  }

  /**
   * Receives a lookup result and clears the pending lookup first. Then, on the handler's thread,
   * it closes progress dialog 3, fills the track-info fields and opens dialog 2, whose
   * onPrepareDialog reads those fields.
   */
  void showTrackInfo(final AudioItem item, final TrackInfo2 trackInfo)
  {
    pendingTask = null;
    pendingItem = null;
    if (handler != null)
    {
      handler.post(new Runnable()
      {
        @Override
        public void run()
        {
          removeDialog(3);
          String trackDataText = "";
          // Stream stats are shown only for a result that is neither null nor the same object as
          // TrackInfo2.empty(); both of those leave just the item title.
          if (trackInfo != null && trackInfo != TrackInfo2.empty())
          {
            String line = System.getProperty("line.separator");
            String songTitle = trackInfo.getSongTitle();
            // When the stream reports a song, the title becomes the item title, a blank line and
            // then the song, e.g. "Station", two line separators, "Song".
            if (songTitle.length() > 0)
              trackInfoTitle = item.title + line + line + trackInfo.getSongTitle();
            else
              trackInfoTitle = item.title;
            // Status, current/unique listeners, peak, max and bitrate each take one line of the
            // shoutcast section, and artist, album and year are emptied so their rows hide.
            trackDataText += getString(trackInfo.status != 0 ?
                R.string.metadata_status_online : R.string.metadata_status_offline) + line;

            trackDataText += getString(R.string.metadata_current_listeners,
                trackInfo.currentListeners, trackInfo.uniqueListeners) + line;

            trackDataText += getString(R.string.metadata_peak_listeners,
                trackInfo.peakListeners) + line;

            trackDataText += getString(R.string.metadata_max_listeners,
                trackInfo.maxListeners) + line;

            trackDataText += getString(R.string.metadata_bitrate, trackInfo.bitrate);
          }
          else
          {
            trackInfoTitle = item.title;
          }
          trackInfoShoutcast = trackDataText;
          trackInfoArtist = "";
          trackInfoAlbum = "";
          trackInfoYear = "";
          trackInfoDescription = item.description;
          // Fresh info opens scrolled to the top; a saved offset only applies when the dialog is
          // restored after recreation.
          trackInfoScrollY = 0;
          showingTrackInfo = true;
          showDialog(2);
          isNewBadHtml(item.uri);
        }
      });
    }
  }

  /**
   * Sets the mode on both the activity's and the service's playlist objects, which may be the same
   * one, then stores it under PLAYLIST_MODE in the shared audio preferences. A null or empty
   * toastText shows no toast.
   */
  private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String toastText)
  {
    if (playlist != null)
    {
      playlist.shuffleMode = shuffleMode;
    }
    Playlist servicePlaylist = audioService != null ? audioService.getPlaylist() : null;
    if (servicePlaylist != null)
    {
      servicePlaylist.shuffleMode = shuffleMode;
    }
    SharedPreferences prefs = getAudioPreferences();
    if (prefs != null)
    {
      SharedPreferences.Editor editor = prefs.edit();
      if (editor != null)
      {
        editor.putString("PLAYLIST_MODE", shuffleMode.name());
        // commit writes synchronously, so the stored mode is in place before the method returns.
        editor.commit();
      }
    }
    if (toastText != null && toastText.length() > 0)
      showToast(toastText);
  }

  /**
   * Sends the mode through audioService.setRepeatMode instead of the service playlist, sets it on
   * this playlist, and stores it under REPEAT_MODE like the shuffle mode.
   */
  private void setRepeatMode(Playlist.RepeatMode repeatMode, String toastText)
  {
    if (audioService != null)
    {
      audioService.setRepeatMode(repeatMode);
    }
    if (playlist != null)
    {
      playlist.repeatMode = repeatMode;
    }
    SharedPreferences prefs = getAudioPreferences();
    if (prefs != null)
    {
      SharedPreferences.Editor editor = prefs.edit();
      if (editor != null)
      {
        editor.putString("REPEAT_MODE", repeatMode.name());
        editor.commit();
      }
    }
    if (toastText != null && toastText.length() > 0)
      showToast(toastText);
  }

  /**
   * Both buttons share one listener, which tells them apart by its which argument; back or an
   * outside tap runs cancelListener instead.
   */
  private void showPermissionDialog(String message, DialogInterface.OnClickListener listener,
      DialogInterface.OnCancelListener cancelListener)
  {
    new AlertDialog.Builder(this).setMessage(message).setPositiveButton(R.string.yes, listener).setNegativeButton(R.string.no, listener).setOnCancelListener(cancelListener).create().show();
  }

  /**
   * Shows pause and hides play only when the service is playing this playlist, so a service
   * playing another list leaves play visible here. The buttons are looked up again while their
   * cached references are null.
   */
  private void updatePlayPauseButtons(boolean playing)
  {
    playing = playing && isPlaylistActive();
    if (playButton == null)
      playButton = (ImageButton)findViewById(R.id.play);
    if (playButton != null)
    {
      if (playing)
        playButton.setVisibility(View.GONE);
      else
        playButton.setVisibility(View.VISIBLE);
    }
    if (pauseButton == null)
      pauseButton = (ImageButton)findViewById(R.id.pause);
    if (pauseButton != null)
    {
      if (playing)
        pauseButton.setVisibility(View.VISIBLE);
      else
        pauseButton.setVisibility(View.GONE);
    }
  }

  /**
   * True only with a bound cache service and a non-empty file name whose path from the cache
   * service exists on disk; the background sync task calls it for each downloaded record.
   */
  private boolean cachedFileExists(String fileName)
  {
    return cacheService != null && fileName != null && fileName.length() > 0
        && new File(cacheService.getFilePath(fileName)).exists();
  }

  /**
   * True for a non-null URI that differs from lastBadHtml; while lastBadHtml is null, any non-null
   * URI counts as new.
   */
  private boolean isNewBadHtml(String badHtml)
  {
    return badHtml != null && !badHtml.equals(lastBadHtml);
  }

  private static String getTimeText(int milliSeconds)
  {
    return TimeFormatter.format(milliSeconds);
  }

  /**
   * Used when Settings.System.canWrite is false. "Yes" opens the system write-settings screen for
   * this package with request code 50, and onActivityResult replays the pending request when the
   * user comes back; "no" or cancel clears it.
   */
  private void requestWriteSettingsAndSet(final int type, final int position)
  {
    pendingSoundType = type;
    pendingPosition = position;
    DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener()
    {
      @Override
      public void onClick(DialogInterface dialog, int which)
      {
        switch (which)
        {
          case DialogInterface.BUTTON_POSITIVE:
          {
            Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
            intent.setData(Uri.parse("package:com.mivorio.dev666623.app682680"));
            startActivityForResult(intent, 50);
            break;
          }
          case DialogInterface.BUTTON_NEGATIVE:
          default:
          {
            pendingSoundType = -1;
            pendingPosition = -1;
            break;
          }
        }
      }
    };
    DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener()
    {
      @Override
      public void onCancel(DialogInterface dialog)
      {
        pendingSoundType = -1;
        pendingPosition = -1;
      }
    };
    showPermissionDialog(getString(R.string.write_settings_permission_request), listener, cancelListener);
  }

  // Keeps the new playlist in step with the one the audio service is playing
  private void syncServicePlaylist(Playlist newPlaylist)
  {
    if (audioService != null && newPlaylist != null)
    {
      Playlist servicePlaylist = audioService.getPlaylist();
      if (servicePlaylist != null)
      {
        Playlist.prepare();
        // Nothing changes when the service already holds the new playlist itself. When it plays a
        // different playlist, the method returns before setPlaylist.
        if (servicePlaylist != newPlaylist)
        {
          if (!servicePlaylist.matches(newPlaylist))
            return;
          // Keeps the service's index while it still points at the item the service is playing.
          // Otherwise it finds the playing item in the new list, first by item and then by URI,
          // and uses -1 when nothing is playing.
          int position = servicePlaylist.getCurrentIndex();
          if (position == -1 ||
              !AudioItem.areSame(servicePlaylist.getItem(position), audioService.getCurrentItem()))
          {
            AudioItem nowPlayingItem = audioService.getCurrentItem();
            if (nowPlayingItem != null)
            {
              position = newPlaylist.indexOf(nowPlayingItem);
              if (position == -1)
                position = newPlaylist.indexOfUri(nowPlayingItem.uri);
            }
            else
            {
              position = -1;
            }
          }
          // When isValidIndex rejects the position, the new list keeps its own current index.
          if (newPlaylist.isValidIndex(position))
            newPlaylist.setCurrentIndex(position);
        }
        // The new list takes the service's playback state, so the buttons and blinking agree with
        // the service after a reload.
        newPlaylist.playerState = audioService.getPlaybackState();
      }
      // Also reached when the service has no playlist; the new one is then handed over without any
      // index or state sync.
      audioService.setPlaylist(newPlaylist);
      audioService.playerType = 3;
    }
  }

  /**
   * Ignores null or empty text; otherwise it changes the text of the one reused Toast and shows
   * it.
   */
  void showToast(String message)
  {
    if (message == null || message.length() <= 0)
      return;
    if (toast== null)
      toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
    if (toast != null)
    {
      toast.setText(message);
      toast.show();
    }
  }

  /**
   * -1 asks for a colour derived from the toolbar theme's text colour; if that theme attribute is
   * missing, themeColor keeps its earlier value. themeTint then follows themeColor or the theme's
   * tint, and themeColor is applied to the play, pause and stop icons and to the title and time
   * text.
   */
  private void applyThemeColor(int color)
  {
    if (color == -1)
    {
      int toolbarThemeId = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
      if (toolbarThemeId != 0)
      {
        color = ThemeUtils.getPrimaryColor(ThemeUtils.getTextColor(this, toolbarThemeId));
        themeColor = color;
      }
    }
    else
    {
      themeColor = color;
    }

    themeTint = themeColor;
    int toolbarThemeId = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
    if (toolbarThemeId != 0)
    {
      themeTint = ThemeUtils.getTintColor(ThemeUtils.getTextColor(this, toolbarThemeId), themeColor);
    }

    ImageView playButton = (ImageView)findViewById(R.id.play);
    if (playButton != null)
    {
      playButton.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
    }

    ImageView pauseButton = (ImageView)findViewById(R.id.pause);
    if (pauseButton != null)
    {
      pauseButton.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
    }

    TextView trackTitle = (TextView)findViewById(R.id.track_title);
    if (trackTitle != null)
    {
      trackTitle.setTextColor(themeColor);
    }

    TextView currentTime = (TextView)findViewById(R.id.time_current);
    if (currentTime != null)
    {
      currentTime.setTextColor(themeColor);
    }

    ImageView stopButton = (ImageView)findViewById(R.id.stop);
    if (stopButton != null)
    {
      stopButton.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
    }
  }

  /**
   * Checks in order that external storage is mounted, a playlist exists, the position gives an
   * item, the item is not a live stream, and, for ringtones, that the device has a phone radio.
   * Each failure ends in a long toast; only if all pass is SetRingtoneService started with the
   * item, the playlist folder and the type.
   */
  private void setSound(int position, int ringtoneType)
  {
    String status = Environment.getExternalStorageState();
    if (Environment.MEDIA_MOUNTED.equals(status))
    {
      if (playlist != null)
      {
        AudioItem item = playlist.isValidIndex(position) ? playlist.getItem(position) : null;
        if (item != null)
        {
          if (item.type.isLiveStream())
          {
            String text = getString(R.string.unable_to_set_live_stream,
                getSoundTypeName(ringtoneType));
            Toast.makeText(this, text, Toast.LENGTH_LONG).show();
            return;
          }
          // Ringtones are refused on devices that report PHONE_TYPE_NONE, while notification and
          // alarm sounds still go ahead.
          if (!isCellularDevice())
          {
            if (ringtoneType == RingtoneManager.TYPE_RINGTONE)
            {
              Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
              return;
            }
          }
          Intent intent = new Intent(this, SetRingtoneService.class);
          intent.putExtra("com.mivorio.dev666623.app682680.SetRingtoneService.AUDIO_ITEM", item);
          intent.putExtra("com.mivorio.dev666623.app682680.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
          intent.putExtra("com.mivorio.dev666623.app682680.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
          startService(intent);
        }
        else
        {
          Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
        }
      }
      else
      {
        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
      }
    }
    else
    {
      String text = getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(ringtoneType));
      Toast.makeText(this, text, Toast.LENGTH_LONG).show();
    }
  }

  private void setCurrentTimeText(String text)
  {
    if (currentTimeView == null)
      currentTimeView = (TextView)findViewById(R.id.time_current);
    if (currentTimeView != null)
      currentTimeView.setText(text);
  }

  /**
   * Marks index as current in this playlist. Only when the adapter has an item there and the
   * service is set does it hand over the playlist and send a play intent carrying TRACK_INDEX.
   */
  private void playTrack(int index)
  {
    if (playlist != null)
      playlist.setCurrentIndex(index);
    AudioListAdapter adapter = (AudioListAdapter)recyclerView.getAdapter();
    AudioItem item = adapter != null ? adapter.getItem(index) : null;
    if (item != null && audioService != null)
    {
      audioService.setPlaylist(playlist);
      audioService.playerType = 3;
      audioService.setAutoStart(false);
      Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
      intent.putExtra("com.mivorio.dev666623.app682680.extra.TRACK_INDEX", index);
      startService(intent);
      // Clearing the cached title view makes refreshPlaybackUi read the now-playing text from the
      // service again.
      trackTitleView = null;
      // When the connection has dropped, the play intent is also used to bind, and the UI refresh
      // then comes from onServiceConnected.
      if (!serviceBound)
      {
        serviceBinding = true;
        bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
        return;
      }
      refreshPlaybackUi();
    }
  }

  /**
   * Keeps the text in statusText even when the view is missing, so it can be saved and restored.
   */
  private void setTrackTitle(String text)
  {
    statusText = text;
    if (trackTitleView == null)
    {
      trackTitleView = (TextView)findViewById(R.id.track_title);
    }
    if (trackTitleView != null)
      trackTitleView.setText(text);
  }

  /**
   * Any type other than RingtoneManager's ringtone, notification or alarm throws
   * IllegalArgumentException; the callers in this class pass only those three.
   */
  private String getSoundTypeName(int ringtoneType)
  {
    String name;
    switch (ringtoneType)
    {
      case RingtoneManager.TYPE_RINGTONE:
      {
        name = getString(R.string.ringtone);
        break;
      }
      case RingtoneManager.TYPE_NOTIFICATION:
      {
        name = getString(R.string.notification_sound);
        break;
      }
      case RingtoneManager.TYPE_ALARM:
      {
        name = getString(R.string.alarm_sound);
        break;
      }
      default:
      {
        throw new IllegalArgumentException("Invalid type: " + ringtoneType);
      }
    }
    return name;
  }

  /**
   * Gives "radio_event".
   */
  private static String getAnalyticsEventName()
  {
    return "Radio".toLowerCase() + "_event";
  }

  /**
   * Registers a playlist shell with the manager's current-playlist slot, then sends EXPAND with
   * the four resource array ids, the file name and SAVE_AFTER_EXPANDING. The result comes back as
   * PLAYLIST_EXPANDED or an ERROR broadcast, and updateRefreshAction starts the spinner meanwhile.
   */
  private void expandPlaylist()
  {
    Intent expandIntent = new Intent("com.mivorio.dev666623.app682680.Radio191260.PlaylistManager.action.EXPAND",
        null, getApplicationContext(), Radio191260_PlaylistManager.class);
    Playlist.PlaylistExpander pe = new Playlist.PlaylistExpander(this);
    pe.path = PLAYLIST_ID;
    pe.source = Playlist.PlaylistSource.AUTOMATIC;
    pe.shuffleMode = getPlaylistMode();
    // Repeat is reset to OFF for each rebuilt playlist, while shuffle carries over from
    // getPlaylistMode.
    pe.repeatMode = Playlist.RepeatMode.OFF;
    pe.id = getClass().getName();
    Radio191260_PlaylistManager.setCurrentPlaylist(pe.build());
    expandIntent.putExtra("com.mivorio.dev666623.app682680.PlaylistManager.extra.FILES_RES_ID", R.array.Radio191260_track_files);
    expandIntent.putExtra("com.mivorio.dev666623.app682680.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio191260_track_titles);
    expandIntent.putExtra("com.mivorio.dev666623.app682680.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio191260_track_descriptions);
    expandIntent.putExtra("com.mivorio.dev666623.app682680.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio191260_track_types);
    expandIntent.putExtra("com.mivorio.dev666623.app682680.PlaylistManager.extra.FILENAME", PLAYLIST_DATA);
    expandIntent.putExtra("com.mivorio.dev666623.app682680.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
    startService(expandIntent);
    updateRefreshAction();
  }

  /**
   * Creates the adapter on the first call and later only swaps its playlist. It then restores the
   * saved scroll row and uses up any pending auto-play once both the playlist and the service
   * exist.
   */
  private void updateTrackList()
  {
    if (recyclerView == null)
      return;
    if (recyclerView.getAdapter() == null)
    {
      recyclerView.setAdapter(new AudioListAdapter(this, this, this, playlist, R.layout.audio_list_row_radio191260));
    }
    else
    {
      AudioListAdapter listAdapter = (AudioListAdapter) recyclerView.getAdapter();
      if (listAdapter != null)
        listAdapter.setPlaylist(playlist);
    }

    SharedPreferences prefs = getPreferences(MODE_PRIVATE);
    if (prefs != null)
    {
      int index = prefs.getInt(PREF_LIST_INDEX, 0);
      if (layoutManager != null)
        layoutManager.scrollToPosition(index);
    }

    if (playlist != null && audioService != null)
    {
      // Same rule as onServiceConnected: play only if the service is stopped, or paused on a
      // different playlist. For example, autoPlayTrack 2 with the service paused on this playlist
      // leaves it paused and just clears the request.
      if (autoPlayTrack >= 0)
      {
        boolean sameService = playlist.matches(audioService.getPlaylist());
        if (audioService.isStopped() ||
            (audioService.isPaused() && !sameService))
        {
          playTrack(autoPlayTrack);
        }
        autoPlayTrack = -1;
      }
      else if (autoPlayOnStart)
      {
        boolean sameService = playlist.matches(audioService.getPlaylist());
        if (audioService.isStopped() ||
            (audioService.isPaused() && !sameService))
        {
          playTrack(0);
        }
      }
      else
      {
        return;
      }
      // Cleared after either kind of request, so a start at index 0 cannot follow a handled
      // explicit index.
      autoPlayOnStart = false;
    }
  }

  /**
   * Shared audio preferences file that holds the shuffle and repeat modes, separate from this
   * activity's own getPreferences file.
   */
  private SharedPreferences getAudioPreferences()
  {
    return getSharedPreferences("com.mivorio.dev666623.app682680.AudioActivity", 0);
  }

  private Playlist.ShuffleMode getPlaylistMode()
  {
    // The playlist's mode comes first, then the service's, and SEQUENTIAL is the fallback.
    Playlist.ShuffleMode mode = null;
    if (mode == null)
    {
      if (playlist != null)
        return playlist.shuffleMode;
      if (audioService != null)
        return audioService.getShuffleMode();
      mode = Playlist.ShuffleMode.SEQUENTIAL;
    }
    return mode;
  }

  /**
   * Saves the first fully visible row, or 0 when no row is fully visible, plus the playlist's
   * state and current index. Nothing is saved before the layout manager exists.
   */
  private void savePlaybackState()
  {
    if (layoutManager != null)
    {
      int index = layoutManager.findFirstCompletelyVisibleItemPosition();
      if (index == -1)
        index = 0;
      SharedPreferences prefs = getPreferences(MODE_PRIVATE);
      if (prefs != null)
      {
        SharedPreferences.Editor editor = prefs.edit();
        if (editor != null)
        {
          editor.putInt(PREF_LIST_INDEX, index);
          if (playlist != null)
          {
            editor.putString(PREF_PLAYER_STATE, playlist.playerState.name());
            editor.putInt(PREF_CURRENT_TRACK, playlist.getCurrentIndex());
          }
          editor.commit();
        }
      }
    }
  }

  /**
   * True when the service is set and its playlist matches this screen's; the broadcast receiver
   * and the prev/next controls use it to tell this playlist's playback from another's.
   */
  private boolean isPlaylistActive()
  {
    return audioService != null && playlist != null && playlist.matches(audioService.getPlaylist());
  }

  /**
   * Leaves the time text visible, because the blinker may stop on a hidden tick.
   */
  private void stopBlinking()
  {
    if (blinker != null && currentTimeView != null)
    {
      blinker.stop();
      currentTimeView.setVisibility(View.VISIBLE);
    }
  }

  /**
   * On API 23 and later the answer comes from Settings.System.canWrite; earlier versions report
   * true.
   */
  private boolean canWriteSettings()
  {
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
      return Settings.System.canWrite(this);
    else
      return true;
  }

  /**
   * Counts a missing TelephonyManager as a phone; only PHONE_TYPE_NONE counts as non-cellular.
   */
  private boolean isCellularDevice()
  {
    TelephonyManager telephonyManager = (TelephonyManager)this.getSystemService(TELEPHONY_SERVICE);
    return telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
  }

  /**
   * Swaps the refresh item for a progress view when the menu exists; otherwise it records the wish
   * in progressWanted for onCreateOptionsMenu.
   */
  private void updateRefreshAction()
  {
    boolean wanted;
    if (refreshItem != null)
    {
      MenuItemCompat.setActionView(refreshItem, R.layout.refresh_progress);
      wanted = false;
    }
    else
    {
      wanted = true;
    }
    progressWanted = wanted;
  }

  private void resetProgress()
  {
    if (seekBar == null)
      seekBar = (SeekBar)findViewById(R.id.seekbar);
    if (seekBar != null)
      seekBar.setProgress(0);
    setCurrentTimeText("0:00");
  }

  /**
   * Brings back the plain refresh icon and drops any pending spinner request; onStop and the
   * expanded and expand-error broadcasts call it.
   */
  private void stopRefreshAnimation()
  {
    if (refreshItem != null)
    {
      MenuItemCompat.setActionView(refreshItem, (View) null);
    }
    progressWanted = false;
  }

  /**
   * Does nothing unless this playlist is the service's. With a current track it sets the title
   * only when no title view is cached, shows the position and starts the one-second poll while
   * playing; the buttons follow isPlaying.
   */
  private void refreshPlaybackUi()
  {
    if (audioService != null && isPlaylistActive())
    {
      if (audioService.hasCurrentTrack())
      {
        if (trackTitleView == null)
          setTrackTitle(audioService.getNowPlayingText());

        int seekPosition = audioService.getPosition();
        setCurrentTimeText(seekPosition != -1 ? getTimeText(seekPosition) : "0:00");

        if (audioService.isPlaying() && currentTimeView != null)
          currentTimeView.postDelayed(progressRunnable, 1000);
      }
      else
      {
        setCurrentTimeText("0:00");
      }
      updatePlayPauseButtons(audioService.isPlaying());
    }
  }

  /**
   * Hands the playlist over through setCurrentPlaylist instead of the intent, and sets it before
   * sending SAVE with the file name.
   */
  private void savePlaylist()
  {
    Intent intent = new Intent("com.mivorio.dev666623.app682680.Radio191260.PlaylistManager.action.SAVE",
        null, this, Radio191260_PlaylistManager.class);
    intent.putExtra("com.mivorio.dev666623.app682680.PlaylistManager.extra.FILENAME", PLAYLIST_DATA);
    Radio191260_PlaylistManager.setCurrentPlaylist(playlist);
    startService(intent);
  }

  private void startBlinking()
  {
    if (blinker != null)
      blinker.start();
  }

  /**
   * Negative positions, such as RecyclerView.NO_POSITION, are ignored.
   */
  @Override
  public final void onItemClick(int position)
  {
    if (position < 0)
      return;
    playTrack(position);
    getAnalyticsEventName();
    getActivityTitleForAnalytics();
  }

  /**
   * Each entry's group id is the action code (1 ringtone, 2 notification, 3 alarm, 4 share, 6
   * track info) and its item id is the list position; onContextItemSelected decodes both.
   */
  @Override
  public final void onCreateItemContextMenu(ContextMenu menu, int position)
  {
    if (playlist != null && playlist.isValidIndex(position))
    {
      AudioItem item = playlist.getItem(position);
      if (item != null)
      {
        menu.setHeaderTitle(item.title);
        menu.add(6, position, 0, R.string.audio_context_menu_track_info);
      }
      else
      {
        menu.setHeaderTitle(R.string.audio_context_menu_title);
      }
      // The ringtone entry also needs a phone radio, matching the check in setSound.
      if (ringtoneEnabled && isCellularDevice())
        menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
      if (notificationEnabled)
        menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
      if (alarmEnabled)
        menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
      if (shareEnabled)
        menu.add(4, position, 0, R.string.audio_context_menu_share);
    }
  }

  @Override
  protected String getActivityTitleForAnalytics()
  {
    return getString(R.string.Radio191260_activity_title);
  }

  @Override
  protected String getActivityTypeForAnalytics()
  {
    return "Radio";
  }

  @Override
  protected void onActivityResult(int requestCode, int resultCode, Intent data)
  {
    // Request code 50 comes from the write-settings screen opened by requestWriteSettingsAndSet.
    // The grant is checked again here, and if it is given, the pending request goes on to the
    // storage permission step.
    if (requestCode == 50)
    {
      if (canWriteSettings())
      {
        if ((pendingSoundType != -1) && (pendingPosition != -1))
        {
          setSoundWithPermission(pendingSoundType, pendingPosition);
        }
      }
      else
      {
        pendingSoundType = -1;
        pendingPosition = -1;
      }
    }
    super.onActivityResult(requestCode, resultCode, data);
  }

  @Override
  public void onBackPressed()
  {
    super.onBackPressed();
  }

  @Override
  public void onClick(View v)
  {
    if (v == null)
      return;
    switch (v.getId())
    {
      case R.id.play:
      {
        if (audioService != null)
        {
          // Play hands over this playlist and sends its current index, or 0 when there is no
          // playlist, with player type 3.
          audioService.setPlaylist(playlist);
          audioService.playerType = 3;
          Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
          int trackIndex = playlist != null ? playlist.getCurrentIndex() : 0;
          intent.putExtra("com.mivorio.dev666623.app682680.extra.TRACK_INDEX", trackIndex);
          intent.putExtra("com.mivorio.dev666623.app682680.extra.PLAYER_TYPE", 3);
          startService(intent);
          getAnalyticsEventName();
          getActivityTitleForAnalytics();
        }
        break;
      }
      case R.id.pause:
      {
        if (audioService != null)
        {
          Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
          startService(intent);
        }
        break;
      }
      case R.id.stop:
      {
        if (audioService != null)
        {
          Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
          startService(intent);
        }
        break;
      }
      // Prev and next go to the service only when it plays this playlist. Otherwise they only move
      // this list's current index and redraw the rows, without starting playback.
      case R.id.prev:
      {
        if (isPlaylistActive())
        {
          Intent intent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
          startService(intent);
        }
        else if (playlist != null)
        {
          playlist.previous();
          RecyclerView.Adapter adapter = recyclerView.getAdapter();
          if (adapter != null)
            adapter.notifyDataSetChanged();
        }
        else
        {
          Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        }
        break;
      }
      case R.id.next:
      {
        if (isPlaylistActive())
        {
          Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
          startService(intent);
        }
        else if (playlist != null)
        {
          playlist.advance(Playlist.AdvanceMode.MANUAL);
          RecyclerView.Adapter adapter = recyclerView.getAdapter();
          if (adapter != null)
            adapter.notifyDataSetChanged();
        }
        else
        {
          Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        }
        break;
      }
      case R.id.indicator_shuffle:
      {
        // Toggles: SEQUENTIAL becomes SHUFFLE, and any other mode becomes SEQUENTIAL, each with a
        // toast.
        if (getPlaylistMode() == Playlist.ShuffleMode.SEQUENTIAL)
          setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
        else
          setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
        break;
      }
      case R.id.indicator_repeat:
      {
        // The switch starts from the playlist's current mode, or from OFF without a playlist.
        switch (playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF)
        {
          // Each tap moves one step, OFF to ONE_TRACK to ALL_TRACKS and back to OFF, with a toast
          // naming the new mode.
          case OFF:
          {
            setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
            break;
          }
          case ONE_TRACK:
          {
            setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
            break;
          }
          case ALL_TRACKS:
          {
            setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
            break;
          }
        }
        break;
      }
    }
  }

  @Override
  public boolean onContextItemSelected(MenuItem menuItem)
  {
    // The item id carries the list position and the group id the action; an id of -1 is not tied
    // to a row and goes to the base class.
    int position = menuItem.getItemId();
    if (position == -1)
      return super.onContextItemSelected(menuItem);
    switch (menuItem.getGroupId())
    {
      case 1: // ringtone
      {
        // Groups 1 to 3 first need write-settings access through the settings screen, then storage
        // permission. A disabled type is still reported as handled.
        if (ringtoneEnabled)
        {
          if (!canWriteSettings())
          {
            requestWriteSettingsAndSet(1, position);
          }
          else
          {
            setSoundWithPermission(1, position);
          }
        }
        return true;
      }
      case 2: // notification sound
      {
        if (notificationEnabled)
        {
          if (!canWriteSettings())
          {
            requestWriteSettingsAndSet(2, position);
          }
          else
          {
            setSoundWithPermission(2, position);
          }
        }
        return true;
      }
      case 3: // alarm sound
      {
        if (alarmEnabled)
        {
          if (!canWriteSettings())
          {
            requestWriteSettingsAndSet(3, position);
          }
          else
          {
            setSoundWithPermission(3, position);
          }
        }
        return true;
      }
      case 4: // share
      {
        if (shareEnabled)
        {
          Intent intent = null;
          if (playlist != null)
          {
            AudioItem item = playlist.getItem(position);
            if (item != null)
            {
              // Shares the same "title (album, artist, year)" text used by the toolbar share, as
              // plain text through the chooser of ACTION_SEND handlers.
              String msg = getNowPlayingText(item);
              if (msg.length() == 0)
                msg = getString(R.string.listening_to, AppInfo.getAppName(this, appNameId));
              intent = new Intent(Intent.ACTION_SEND);
              intent.setType("text/plain");
              intent.putExtra(Intent.EXTRA_TEXT, msg);
            }
            else
            {
              Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
            }
          }
          else
          {
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
          }
          if (intent != null)
            startActivity(intent);
        }
        return true;
      }
      case 6: // track info
      {
        if (playlist != null)
        {
          AudioItem item = playlist.getItem(position);
          if (item != null)
          {
            item.type.isLiveStream();
            // Stores the item and opens progress dialog 3; onPrepareDialog starts the actual
            // lookup.
            pendingItem = item;
            showDialog(3);
          }
        }
        return true;
      }
      case 11: // download
      {
        if (playlist != null)
        {
          AudioItem item = playlist.getItem(position);
          if (item != null && item.isDownloadable() && !item.type.isLiveStream())
          {
            // Builds a PendingIntent that starts AudioService on this position. It carries a
            // second PendingIntent that reloads the saved playlist, and goes to the cache
            // service's download call. Without a bound cache service the same is sent as a
            // DOWNLOAD intent with AUTOPLAY.
            int pendingId = IdGenerator.next();
            String title = item.title;
            Intent startIntent = new Intent("com.mivorio.dev666623.app682680.audio.action.PLAY",
                null, this, AudioService.class);
            startIntent.putExtra("com.mivorio.dev666623.app682680.extra.TRACK_INDEX", position);
            startIntent.putExtra("com.mivorio.dev666623.app682680.extra.PLAYER_TYPE", 3);
            if (playlist != null)
              startIntent.putExtra("com.mivorio.dev666623.app682680.extra.PLAYLIST_ID", playlist.id);
            startIntent.putExtra("com.mivorio.dev666623.app682680.extra.PLAYLIST_MANAGER_PREFIX",
                    Radio191260_PlaylistManager.getActionPrefix());
            if (title != null && !title.isEmpty())
              startIntent.putExtra("com.mivorio.dev666623.app682680.extra.TITLE", title);
            Intent loadIntent = Radio191260_PlaylistManager.createLoadIntent(this, PLAYLIST_DATA);
            // Each PendingIntent gets its own request code from IdGenerator, so the system does
            // not hand back an earlier one with different extras.
            PendingIntent loadPlaylistIntent = PendingIntent.getService(this,
                    IdGenerator.next(), loadIntent, 0);
            startIntent.putExtra("com.mivorio.dev666623.app682680.extra.PLAYLIST_LOAD_INTENT", loadPlaylistIntent);
            PendingIntent pendingIntent = PendingIntent.getService(this, pendingId,
                    startIntent, 0);
            if (pendingIntent != null)
            {
              if (cacheService != null)
              {
                cacheService.download(item.uri, false, true, pendingIntent);
              }
              else
              {
                Intent intent = new Intent("com.mivorio.dev666623.app682680.AudioCache.action.DOWNLOAD",
                    null, getApplicationContext(), AudioCacheService.class);
                intent.putExtra("com.mivorio.dev666623.app682680.extra.FROM_URI", item.uri);
                intent.putExtra("com.mivorio.dev666623.app682680.extra.AUTOPLAY", true);
                intent.putExtra("com.mivorio.dev666623.app682680.extra.AUTOPLAY_INTENT", pendingIntent);
                startService(intent);
              }
              // Leaves the switch for the shared tail, which returns true; a null PendingIntent
              // shows an error toast instead.
              break;
            }
            Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
            return true;
          }
        }
        return true;
      }
      case 12: // stop downloading
      {
        if (playlist != null)
        {
          AudioItem item = playlist.getItem(position);
          if (item != null && item.isDownloadable() && !item.type.isLiveStream())
          {
            // Queues the item's URI with the cache service, or, when it is unbound, sends a
            // DOWNLOAD intent with AUTOPLAY false.
            if (cacheService != null)
            {
              cacheService.queueDownload(item.uri);
            }
            else
            {
              Intent intent = new Intent("com.mivorio.dev666623.app682680.AudioCache.action.DOWNLOAD",
                  null, getApplicationContext(), AudioCacheService.class);
              intent.putExtra("com.mivorio.dev666623.app682680.extra.FROM_URI", item.uri);
              intent.putExtra("com.mivorio.dev666623.app682680.extra.AUTOPLAY", false);
              startService(intent);
            }
          }
        }
        return true;
      }
      case 13: // cancel download
      {
        if (playlist != null && cacheService != null)
        {
          AudioItem item = playlist.getItem(position);
          if (item != null)
          {
            cacheService.cancelDownload(item.uri);
          }
        }
        return true;
      }
      // Both codes just play the row.
      case 14:
      case 15:
      {
        playTrack(position);
        break;
      }
      case 16: // play in background
      {
        // Sends the service's pause action, but only when it is playing this playlist at exactly
        // this row.
        if (audioService != null && playlist != null
            && playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(position))
        {
          audioService.playerType = 3;
          audioService.setAutoStart(false);
          Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
          startService(intent);
        }
        return true;
      }
      case 17: // stop playback
      {
        // Sends the stop action under the same rule: this playlist, this row.
        if (audioService != null && playlist != null
            && playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(position))
        {
          audioService.playerType = 3;
          audioService.setAutoStart(false);
          Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
          startService(intent);
        }
        return true;
      }
      case 18: // stop
      {
        // Stops the service when this row is what it plays. With a cache service the row's stored
        // progress is reset to 0 either way, and the list is redrawn when anything changed.
        if (audioService != null && playlist != null)
        {
          boolean changed = false;
          if (playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(position))
          {
            audioService.playerType = 3;
            audioService.setAutoStart(false);
            audioService.stopPlayback();
            if (cacheService != null)
              cacheService.setItemProgress(playlist.getItemUri(position), 0);
            changed = true;
          }
          else if (cacheService != null)
          {
            cacheService.setItemProgress(playlist.getItemUri(position), 0);
            changed = true;
          }
          if (changed)
          {
            RecyclerView.Adapter adapter = recyclerView.getAdapter();
            if (adapter != null)
              adapter.notifyDataSetChanged();
          }
        }
        return true;
      }
      case 19: // delete download
      {
        if (playlist != null)
        {
          AudioItem item = playlist.getItem(position);
          if (item != null)
          {
            // Deletes the cached copy through the bound service, or through a DELETE intent when
            // unbound.
            if (cacheService != null)
            {
              cacheService.deleteCachedFile(item.uri);
            }
            else
            {
              Intent intent = new Intent("com.mivorio.dev666623.app682680.AudioCache.action.DELETE",
                  null, getApplicationContext(), AudioCacheService.class);
              intent.putExtra("com.mivorio.dev666623.app682680.extra.FROM_URI", item.uri);
              startService(intent);
            }
          }
        }
        return true;
      }
      default:
      {
        return super.onContextItemSelected(menuItem);
      }
    }
    // Only cases that break out of the switch (a started download, 14 and 15) reach this tail.
    getAnalyticsEventName();
    getActivityTitleForAnalytics();
    return true;
  }

  @Override
  public void onCreate(Bundle savedInstanceState)
  {
    super.onCreate(savedInstanceState);

    localBroadcast = LocalBroadcastManager.getInstance(this);

    setToolbarTitle(R.string.Radio191260_activity_title);

    // Inflates the radio control bar into its stub before the buttons are looked up, so the
    // lookups below can find them.
    ViewStub v = (ViewStub)findViewById(R.id.music_controls);
    if (v != null)
    {
      v.setLayoutResource(R.layout.radio_controls);
      v.setInflatedId(View.NO_ID);
      View vInflated = v.inflate();
      if (vInflated == null)
      {
        v.setVisibility(View.GONE);
      }
    }

    if (playButton == null)
      playButton = (ImageButton)findViewById(R.id.play);
    if (playButton != null)
      playButton.setOnClickListener(this);
    if (pauseButton == null)
      pauseButton = (ImageButton)findViewById(R.id.pause);
    if (pauseButton != null)
      pauseButton.setOnClickListener(this);
    if (stopButton == null)
      stopButton = (ImageButton)findViewById(R.id.stop);
    if (stopButton != null)
      stopButton.setOnClickListener(this);

    // The list and its layout manager are set up before any playlist, because updateTrackList
    // needs both.
    recyclerView = (RecyclerView) findViewById(R.id.recycler);

    recyclerView.setHasFixedSize(true);

    layoutManager = new LinearLayoutManager(this);
    recyclerView.setLayoutManager(layoutManager);

    // The app name id is read only once per instance.
    if (appNameId == -1)
      appNameId = AppInfo.getAppNameId(this);

    boolean trackInfoPending = false;

    // Restores dialog, lookup, title and menu flags under the keys onSaveInstanceState writes. A
    // restored pendingItem marks track info as pending even when the dialog flag is false.
    if (savedInstanceState != null)
    {
      trackInfoPending = savedInstanceState.getBoolean("ShowingTrackInfo");
      showingTrackInfo = trackInfoPending;
      lastBadHtml = savedInstanceState.getString("LastBad7Html");
      pendingItem = (AudioItem)savedInstanceState.getParcelable("GettingTrackInfo");
      if (pendingItem != null)
        trackInfoPending = true;
      trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
      trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
      trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
      trackInfoYear = savedInstanceState.getString("TrackInfoYear");
      trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
      trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
      trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
      statusText = savedInstanceState.getString("StatusText");
      if (statusText != null)
        setTrackTitle(statusText);
      progressWanted = savedInstanceState.getBoolean("StartProgressWhenActionReady");
      refreshNeeded = savedInstanceState.getBoolean("NeedRefreshAction");
      playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
    }
    Intent intent = getIntent();
    boolean fromNotification = false;
    if (intent != null)
    {
      // The auto-play index is read only on a fresh start, so recreation does not replay a track.
      autoPlayTrack = savedInstanceState == null ? intent.getIntExtra(EXTRA_AUTOPLAY, -1) : -1;
      fromNotification = intent.getBooleanExtra(EXTRA_FROM_NOTIFICATION, false);
    }
    autoPlayOnStart = (savedInstanceState == null) && !fromNotification;
    // When the manager is already loading or expanding, the result arrives by broadcast and no new
    // request is sent here.
    if (!Radio191260_PlaylistManager.isLoadingOrExpanding(this))
    {
      playlistExpandable = Playlist.isExpandable(this, R.array.Radio191260_track_types, R.array.Radio191260_track_files);
      if (playlistExpandable)
      {
        refreshNeeded = true;
        // one day, unless track info is being shown or fetched
        loadPlaylistIfStale(!showingTrackInfo && !trackInfoPending ? 86400000L : 0L);
      }
      else
      {
        // A playlist that needs no expansion is built straight from the four resource arrays, with
        // repeat OFF and the current shuffle mode, and shown at once.
        Playlist.PlaylistExpander pe = new Playlist.PlaylistExpander(this);
        pe.path = PLAYLIST_ID;
        Playlist.PlaylistExpander tracksExpander = pe.withResources(this, R.array.Radio191260_track_files, R.array.Radio191260_track_titles,
                R.array.Radio191260_track_descriptions, R.array.Radio191260_track_types);
        tracksExpander.source = Playlist.PlaylistSource.AUTOMATIC;
        tracksExpander.shuffleMode = getPlaylistMode();
        tracksExpander.repeatMode = Playlist.RepeatMode.OFF;
        tracksExpander.id = getClass().getName();
        playlist = tracksExpander.build();
        updateTrackList();
      }
    }
    else
    {
      // The flags are recomputed only on a fresh start; after recreation the saved values stand,
      // and a running expansion restarts the spinner.
      if (savedInstanceState == null)
        refreshNeeded = playlistExpandable = Playlist.isExpandable(this, R.array.Radio191260_track_types, R.array.Radio191260_track_files);
      if (Radio191260_PlaylistManager.isExpanding(this))
        updateRefreshAction();
    }

    setVolumeControlStream(AudioManager.STREAM_MUSIC);

    AdHelper.loadAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));

    Display disp = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
    if (disp != null)
      initialRotation = disp.getRotation();

    // -1 takes the colour from the toolbar theme until onToolbarSwatchReady supplies one.
    applyThemeColor(-1);
  }

  @Override
  protected Dialog onCreateDialog(int id)
  {
    // Dialog 2 shows track info, and its contents are filled by onPrepareDialog each time it is
    // shown; dialog 3 is the cancellable progress spinner for a lookup.
    switch (id)
    {
      case 2:
      {
        trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
        return new AlertDialog.Builder(this).setTitle(R.string.track_info_title).setView(trackInfoView).setPositiveButton(R.string.ok, new DialogInterface.OnClickListener()
        {
          @Override
          public void onClick(DialogInterface dialogInterface, int i)
          {
            showingTrackInfo = false;
          }
        }).setOnCancelListener(new DialogInterface.OnCancelListener()
        {
          @Override
          public void onCancel(DialogInterface dialogInterface)
          {
            showingTrackInfo = false;
          }
        }).create();
      }
      case 3:
      {
        ProgressDialog dialog = new ProgressDialog(this);
        dialog.setMessage(getString(R.string.getting_track_info));
        dialog.setIndeterminate(true);
        dialog.setOnCancelListener(new DialogInterface.OnCancelListener()
        {
          @Override
          public void onCancel(DialogInterface dialogInterface)
          {
            // Cancelling the spinner cancels the lookup, clears the pending item and removes the
            // dialog, so a later showDialog(3) creates a new one.
            if (pendingTask != null)
            {
              pendingTask.cancel(true);
              pendingTask = null;
              pendingItem = null;
              removeDialog(3);
            }
          }
        });
        return dialog;
      }
    }
    return super.onCreateDialog(id);
  }

  @Override
  public boolean onCreateOptionsMenu(Menu menu)
  {
    MenuInflater inflater = getMenuInflater();

    inflater.inflate(R.menu.radio_list_options_menu, menu);
    // Keeps share as an always-visible action with its icon, or removes it when shareVisible is
    // false.
    if (shareVisible)
    {
      MenuItem shareItem = menu.findItem(R.id.share);
      if (shareItem != null)
      {
        shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
        if (shareItem != null)
        {
          shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
          shareItem.setIcon(R.drawable.ic_share_black_24dp);
        }
      }
    }
    else
    {
      menu.removeItem(R.id.share);
    }

    // The refresh item is kept only for expandable playlists, and a spinner asked for earlier is
    // started now that the item exists.
    if (refreshNeeded)
    {
      refreshItem = menu.findItem(R.id.refresh);
      if (progressWanted)
        updateRefreshAction();
    }
    else
    {
      refreshItem = null;
      menu.removeItem(R.id.refresh);
    }

    return super.onCreateOptionsMenu(inflater, menu, false);
  }

  @Override
  protected void onDestroy()
  {
    // Cancels a running lookup so its callback does not open dialogs on a destroyed activity.
    if (pendingTask != null)
    {
      pendingTask.cancel(true);
      pendingTask = null;
    }
    pendingItem = null;
    audioService = null;
    super.onDestroy();
  }

  @Override
  public boolean onOptionsItemSelected(MenuItem item)
  {
    boolean handled = false;

    switch (item.getItemId())
    {
      case R.id.goto_current_track:
      {
        Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
        handled = true;
        break;
      }
      case R.id.refresh:
      {
        // Saves the scroll position and state first, then rebuilds the playlist from resources
        // through the manager.
        savePlaybackState();
        expandPlaylist();
        getAnalyticsEventName();
        getActivityTitleForAnalytics();
        handled = true;
        break;
      }
      case R.id.repeat_mode_all:
      {
        if (playlist != null)
        {
          setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
          handled = true;
        }
        break;
      }
      case R.id.repeat_mode_off:
      {
        if (playlist != null)
        {
          setRepeatMode(Playlist.RepeatMode.OFF, null);
          handled = true;
        }
        break;
      }
      case R.id.repeat_mode_single:
      {
        if (playlist != null)
        {
          setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
          handled = true;
        }
        break;
      }
      case R.id.share:
      {
        // Prefers the service's now-playing text, ignoring the no_track placeholder, plus the URI
        // for remote items. Next comes this playlist's current item, and last the app name inside
        // listening_to.
        String statusText = "";
        if (audioService != null && audioService.hasCurrentTrack())
        {
          String title = audioService.getNowPlayingText();
          if (title != null && title.length() > 0 &&
              !title.equals(getString(R.string.no_track)))
          {
            statusText = getString(R.string.listening_to, title);
          }
          AudioItem nowPlaying = audioService.getCurrentItem();
          if (nowPlaying != null && nowPlaying.isRemote())
          {
            if (statusText.length() > 0)
              statusText = statusText + " ";
            statusText = statusText + nowPlaying.uri;
          }
        }
        else if (playlist != null && playlist.getCurrentIndex() != -1)
        {
          AudioItem playlistItem = playlist.getCurrentItem();
          statusText = getNowPlayingText(playlistItem);
        }
        if (statusText.length() == 0)
          statusText = getString(R.string.listening_to, AppInfo.getAppName(this, appNameId));
        Intent shareIntent = new Intent(Intent.ACTION_SEND);
        shareIntent.setType("text/plain");
        shareIntent.putExtra(Intent.EXTRA_TEXT, statusText);
        startActivity(shareIntent);
        handled = true;
        break;
      }
      // The shuffle cases leave handled false, so the base class also sees these items.
      case R.id.shuffle_mode_off:
      {
        setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
        break;
      }
      case R.id.shuffle_mode_on:
      {
        setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
        break;
      }
      case R.id.stop:
      {
        if (audioService != null)
        {
          Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
          startService(intent);
        }
        handled = true;
        break;
      }
    }

    if (!handled)
    {
      if (super.onOptionsItemSelected(item))
        return true;
      return false;
    }
    else
    {
      return true;
    }
  }

  @Override
  protected void onPause()
  {
    super.onPause();
    // Saves the scroll row and playback state on each pause, for updateTrackList to restore.
    savePlaybackState();
    retainingInstance = false;
  }

  @Override
  protected void onPrepareDialog(int id, Dialog dialog)
  {
    super.onPrepareDialog(id, dialog);
    switch (id)
    {
      case 2:
      {
        // Each optional section (artist, album, year, shoutcast, description) shows its heading,
        // divider and text only for a non-empty value, and otherwise hides all three; an empty
        // title shows track_has_no_title.
        if (showingTrackInfo && trackInfoView != null)
        {
          TextView textView;

          textView = (TextView)trackInfoView.findViewById(R.id.title_text);
          if (textView != null)
          {
            String title = trackInfoTitle != null && trackInfoTitle.length() > 0 ? trackInfoTitle : getString(R.string.track_has_no_title);
            textView.setText(title);
          }

          View heading = trackInfoView.findViewById(R.id.artist_heading);
          View line = trackInfoView.findViewById(R.id.artist_line);
          textView = (TextView)trackInfoView.findViewById(R.id.artist_text);
          if (trackInfoArtist != null && trackInfoArtist.length() > 0)
          {
            if (heading != null)
              heading.setVisibility(View.VISIBLE);
            if (line != null)
              line.setVisibility(View.VISIBLE);
            if (textView != null)
            {
              textView.setText(trackInfoArtist);
              textView.setVisibility(View.VISIBLE);
            }
          } else {
            if (heading != null)
              heading.setVisibility(View.GONE);
            if (line != null)
              line.setVisibility(View.GONE);
            if (textView != null)
              textView.setVisibility(View.GONE);
          }

          heading = trackInfoView.findViewById(R.id.album_heading);
          line = trackInfoView.findViewById(R.id.album_line);
          textView = (TextView)trackInfoView.findViewById(R.id.album_text);
          if (trackInfoAlbum != null && trackInfoAlbum.length() > 0)
          {
            if (heading != null)
              heading.setVisibility(View.VISIBLE);
            if (line != null)
              line.setVisibility(View.VISIBLE);
            if (textView != null)
            {
              textView.setText(trackInfoAlbum);
              textView.setVisibility(View.VISIBLE);
            }
          }
          else
          {
            if (heading != null)
              heading.setVisibility(View.GONE);
            if (line != null)
              line.setVisibility(View.GONE);
            if (textView != null)
              textView.setVisibility(View.GONE);
          }

          heading = trackInfoView.findViewById(R.id.year_heading);
          line = trackInfoView.findViewById(R.id.year_line);
          textView = (TextView)trackInfoView.findViewById(R.id.year_text);
          if (trackInfoYear != null && trackInfoYear.length() > 0)
          {
            if (heading != null)
              heading.setVisibility(View.VISIBLE);
            if (line != null)
              line.setVisibility(View.VISIBLE);
            if (textView != null)
            {
              textView.setText(trackInfoYear);
              textView.setVisibility(View.VISIBLE);
            }
          }
          else
          {
            if (heading != null)
              heading.setVisibility(View.GONE);
            if (line != null)
              line.setVisibility(View.GONE);
            if (textView != null)
              textView.setVisibility(View.GONE);
          }

          heading = trackInfoView.findViewById(R.id.shoutcast_heading);
          line = trackInfoView.findViewById(R.id.shoutcast_line);
          textView = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
          if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0)
          {
            if (heading != null)
              heading.setVisibility(View.VISIBLE);
            if (line != null)
              line.setVisibility(View.VISIBLE);
            if (textView != null)
            {
              textView.setText(trackInfoShoutcast);
              textView.setVisibility(View.VISIBLE);
            }
          }
          else
          {
            if (heading != null)
              heading.setVisibility(View.GONE);
            if (line != null)
              line.setVisibility(View.GONE);
            if (textView != null)
              textView.setVisibility(View.GONE);
          }

          heading = trackInfoView.findViewById(R.id.description_heading);
          line = trackInfoView.findViewById(R.id.description_line);
          textView = (TextView)trackInfoView.findViewById(R.id.description_text);
          if (trackInfoDescription != null && trackInfoDescription.length() > 0)
          {
            if (heading != null)
              heading.setVisibility(View.VISIBLE);
            if (line != null)
              line.setVisibility(View.VISIBLE);
            if (textView != null)
            {
              textView.setText(trackInfoDescription);
              textView.setVisibility(View.VISIBLE);
              final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
              if (scrollView != null)
              {
                // The scroll is posted, so it runs after layout and the saved offset can take
                // effect.
                scrollView.post(new Runnable()
                {
                  @Override
                  public void run()
                  {
                    scrollView.scrollTo(0, trackInfoScrollY);
                  }
                });
              }
            }
          }
          else
          {
            if (heading != null)
              heading.setVisibility(View.GONE);
            if (line != null)
              line.setVisibility(View.GONE);
            if (textView != null)
              textView.setVisibility(View.GONE);
          }
        }
        break;
      }
      case 3:
      {
        // Starts the lookup that fills dialog 2. A live stream whose URI differs from lastBadHtml
        // gets a stream lookup, and any other stream shows empty info at once. Other items read
        // asset metadata or fetch remote info, each through the callback classes shown here.
        final AudioItem item = pendingItem;
        if (item != null)
        {
          if (item.type.isLiveStream())
          {
            if (isNewBadHtml(item.uri))
            {
              pendingItem = item;
              StreamInfoTask streamTask = new StreamInfoTask(new Radio191260$15(this, item));
              pendingTask = streamTask;
              streamTask.execute(new String[]{item.uri});
            }
            else
            {
              showTrackInfo(item, TrackInfo2.empty());
            }
          }
          else
          {
            pendingItem = item;
            TrackInfoCallback callback = new Radio191260$16(this, item);
            if (item.isAsset())
            {
              AssetInfoTask assetTask = new AssetInfoTask(callback);
              pendingTask = assetTask;
              try
              {
                String trackFilename = item.uri;
                String albumId = playlist != null ? playlist.folder : null;
                // Assets in a playlist folder are opened as "folder/file"; folder "a" and URI
                // "t.mp3" give "a/t.mp3".
                if (albumId != null && !"".equals(albumId))
                  trackFilename = albumId + "/" + trackFilename;
                assetTask.execute(new AssetFileDescriptor[]{getAssets().openFd(trackFilename)});
              }
              catch (IOException exception)
              {
                exception.printStackTrace();
                // An asset that cannot be opened clears the pending lookup before the runnable is
                // posted.
                pendingTask = null;
                pendingItem = null;
                if (handler != null)
                {
                  handler.post(new Radio191260$17(this, item));
                }
              }
            }
            else
            {
              RemoteInfoTask remoteTask = new RemoteInfoTask(callback);
              pendingTask = remoteTask;
              remoteTask.execute(new String[]{item.uri});
            }
          }
        }
        else
        {
          // With no pending item, a runnable is posted instead of starting a lookup.
          if (handler != null)
          {
            handler.post(new Radio191260$18(this));
          }
        }
        break;
      }
    }
  }

  @Override
  public boolean onPrepareOptionsMenu(Menu menu)
  {
    return super.onPrepareOptionsMenu(menu);
  }

  @Override
  public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
  {
    // Request codes 1 to 3 are the sound types chosen in setSoundWithPermission. On a grant the
    // pending position is applied, and the pending pair is cleared whatever the outcome.
    switch (requestCode)
    {
      case 1:
      {
        if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
          setSound(pendingPosition, RingtoneManager.TYPE_RINGTONE);
        break;
      }
      case 2:
      {
        if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
          setSound(pendingPosition, RingtoneManager.TYPE_NOTIFICATION);
        break;
      }
      case 3:
      {
        if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
          setSound(pendingPosition, RingtoneManager.TYPE_ALARM);
        break;
      }
      default:
      {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        break;
      }
    }
    pendingSoundType = -1;
    pendingPosition = -1;
  }

  @Override
  protected void onRestart()
  {
    super.onRestart();
    // For expandable playlists, coming back re-expands when the manager's last status was
    // EXPANDED, or reloads the saved file with the one-day limit when it was SAVED.
    if (playlistExpandable)
    {
      AdHelper.resume();
      PlaylistStatus playlistStatus = Radio191260_PlaylistManager.getStatus(this);
      if (playlistStatus == PlaylistStatus.EXPANDED)
        expandPlaylist();
      else if (playlistStatus == PlaylistStatus.SAVED)
        loadPlaylistIfStale(86400000L);
    }
  }

  @Override
  protected void onRestoreInstanceState(Bundle savedInstanceState)
  {
    super.onRestoreInstanceState(savedInstanceState);
  }

  @Override
  protected void onResume()
  {
    super.onResume();
  }

  @Override
  public Object onRetainCustomNonConfigurationInstance()
  {
    retainingInstance = true;
    return super.onRetainCustomNonConfigurationInstance();
  }

  @Override
  public void onSaveInstanceState(Bundle outState)
  {
    super.onSaveInstanceState(outState);

    // The keys written here must match those onCreate reads; the live scroll offset is captured
    // only while dialog 2 is showing.
    if (pendingItem != null)
    {
      outState.putParcelable("GettingTrackInfo", pendingItem);
    }

    outState.putString("LastBad7Html", lastBadHtml);
    outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
    if (showingTrackInfo && trackInfoView != null)
    {
      View scrollView = trackInfoView.findViewById(R.id.scrollview);
      if (scrollView != null)
      {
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
    outState.putBoolean("StartProgressWhenActionReady", progressWanted);
    outState.putBoolean("NeedRefreshAction", refreshNeeded);
    outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
    outState.putString("StatusText", statusText);
  }

  @Override
  protected void onStart()
  {
    // Binding both services and registering the receivers happen here and are undone in onStop, so
    // service broadcasts are handled only between start and stop.
    super.onStart();
    playerType = PodcastPreferences.getPlayerType(this);
    // The cache service is bound only together with the audio service, inside this guard.
    if (!serviceBound && !serviceBinding)
    {
      serviceBinding = true;
      Intent intent = new Intent("com.mivorio.dev666623.app682680.audio.action.START", null, this,
          AudioService.class);
      intent.putExtra("com.mivorio.dev666623.app682680.extra.PLAYER_TYPE", 3);
      bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
      bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
    }
    if (audioReceiver == null)
    {
      IntentFilter filter = new IntentFilter("com.mivorio.dev666623.app682680.broadcast.STATE_CHANGED");
      filter.addAction("com.mivorio.dev666623.app682680.broadcast.NOW_PLAYING_TEXT_CHANGED");
      filter.addAction("com.mivorio.dev666623.app682680.broadcast.POSITION_CHANGED");
      filter.addAction("com.mivorio.dev666623.app682680.broadcast.TRACK_CHANGED");
      filter.addAction("com.mivorio.dev666623.app682680.broadcast.ERROR");
      filter.addCategory(Intent.CATEGORY_DEFAULT);
      audioReceiver = new AudioServiceReceiver();
      if (audioReceiver != null)
        localBroadcast.registerReceiver(audioReceiver, filter);
    }
    if (ringtoneReceiver == null)
    {
      IntentFilter filter = new IntentFilter("com.mivorio.dev666623.app682680.SetRingtoneService.RINGTONE_SET");
      filter.addAction("com.mivorio.dev666623.app682680.SetRingtoneService.ERROR");
      filter.addCategory(Intent.CATEGORY_DEFAULT);
      ringtoneReceiver = new SetRingtoneReceiver();
      if (ringtoneReceiver != null)
        localBroadcast.registerReceiver(ringtoneReceiver, filter);
    }
    if (playlistReceiver == null)
    {
      IntentFilter filter = new IntentFilter("com.mivorio.dev666623.app682680.Radio191260.PlaylistManager.broadcast.PLAYLIST_LOADED");
      filter.addAction("com.mivorio.dev666623.app682680.Radio191260.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
      filter.addAction("com.mivorio.dev666623.app682680.Radio191260.PlaylistManager.broadcast.PLAYLIST_SAVED");
      filter.addAction("com.mivorio.dev666623.app682680.Radio191260.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
      filter.addAction("com.mivorio.dev666623.app682680.Radio191260.PlaylistManager.broadcast.ERROR");
      filter.addCategory(Intent.CATEGORY_DEFAULT);
      playlistReceiver = new PlaylistManagerReceiver();
      if (playlistReceiver != null)
        localBroadcast.registerReceiver(playlistReceiver, filter);
    }
    // Redraws right away when the service is still bound from before.
    refreshPlaybackUi();
  }

  @Override
  protected void onStop()
  {
    super.onStop();
    // Saves the playlist unless the manager is already saving or expanding. It then cancels the
    // sync task, unbinds, unregisters and drops cached views; the audio service is unbound only
    // when its connection had arrived.
    if (playlistExpandable && !Radio191260_PlaylistManager.isSavingOrExpanding(this))
      savePlaylist();
    if (cacheTask != null)
    {
      cacheTask.cancel(true);
      cacheTask = null;
    }
    if (cacheBound)
    {
      unbindService(cacheConnection);
      cacheBound = false;
    }
    if (serviceBound)
    {
      unbindService(audioConnection);
      serviceBound = false;
      serviceBinding = false;
    }
    if (audioReceiver != null)
    {
      localBroadcast.unregisterReceiver(audioReceiver);
      audioReceiver = null;
    }
    if (ringtoneReceiver != null)
    {
      localBroadcast.unregisterReceiver(ringtoneReceiver);
      ringtoneReceiver = null;
    }
    if (playlistReceiver != null)
    {
      localBroadcast.unregisterReceiver(playlistReceiver);
      playlistReceiver = null;
    }
    // Dropping cached views makes the next start look them up again.
    trackTitleView = null;
    seekBar = null;
    stopRefreshAnimation();
  }

  @Override
  protected void onToolbarSwatchReady(int color, int bodyTextColor)
  {
    // A swatch colour other than -1 colours the control bar; the body text colour goes to
    // applyThemeColor in every case, where -1 means "use the toolbar theme".
    if (color != -1)
    {
      swatchColor = color;
      LinearLayout musicControls = (LinearLayout)findViewById(R.id.music_controls);
      if (musicControls != null)
        musicControls.setBackgroundColor(swatchColor);
    }
    applyThemeColor(bodyTextColor);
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

  public class SetRingtoneReceiver extends BroadcastReceiver
  {
    @Override
    public void onReceive(Context context, Intent intent)
    {
      String action = intent.getAction();
      if ("com.mivorio.dev666623.app682680.SetRingtoneService.RINGTONE_SET".equals(action))
      {
      }
      else if ("com.mivorio.dev666623.app682680.SetRingtoneService.ERROR".equals(action))
      {
      }
    }
  }

  /**
   * Handles the manager's results. A loaded or expanded playlist replaces this screen's with
   * repeat OFF and the current shuffle mode, then is synced to the service and shown; NOT_LOADED
   * falls back to expanding from resources.
   */
  public class PlaylistManagerReceiver extends BroadcastReceiver
  {
    @Override
    public void onReceive(Context context, Intent intent)
    {
      String action = intent.getAction();
      if ("com.mivorio.dev666623.app682680.Radio191260.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
      {
        // sameService is worked out before the swap: true when the service has no playlist or one
        // matching the old list, in which case the new list is handed to it.
        boolean sameService = audioService != null && (audioService.getPlaylist() == null ||
            audioService.getPlaylist().matches(playlist));
        Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
        Playlist.ShuffleMode shuffleMode = getPlaylistMode();
        Playlist newPlaylist = Radio191260_PlaylistManager.getCurrentPlaylist();
        if (newPlaylist != null)
        {
          playlist = newPlaylist;
          playlist.repeatMode = repeatMode;
          playlist.shuffleMode = shuffleMode;
          syncServicePlaylist(playlist);
          updateTrackList();
          // A loaded playlist is saved straight back, while an expanded one is not saved here.
          savePlaylist();
          if (sameService)
          {
            audioService.setPlaylist(playlist);
            audioService.playerType = 3;
          }
          refreshPlaybackUi();
          if (audioService != null && isPlaylistActive()
              && audioService.getPlaybackState() == AudioService.PlaybackState.Paused)
          {
            startBlinking();
          }
        }
      }
      else if ("com.mivorio.dev666623.app682680.Radio191260.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
      {
        expandPlaylist();
      }
      else if ("com.mivorio.dev666623.app682680.Radio191260.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
      {
        boolean sameService = audioService != null && (audioService.getPlaylist() == null ||
            audioService.getPlaylist().matches(playlist));
        Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
        Playlist.ShuffleMode shuffleMode = getPlaylistMode();
        Playlist newPlaylist = Radio191260_PlaylistManager.getCurrentPlaylist();
        if (newPlaylist != null)
        {
          playlist = newPlaylist;
          playlist.repeatMode = repeatMode;
          playlist.shuffleMode = shuffleMode;
          syncServicePlaylist(playlist);
          updateTrackList();
          if (sameService)
          {
            audioService.setPlaylist(playlist);
            audioService.playerType = 3;
          }
        }
        stopRefreshAnimation();
      }
      else if ("com.mivorio.dev666623.app682680.Radio191260.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action))
      {
      }
      else if ("com.mivorio.dev666623.app682680.Radio191260.PlaylistManager.broadcast.ERROR".equals(action))
      {
        String statusText = intent.getStringExtra("com.mivorio.dev666623.app682680.PlaylistManager.extra.STATUS");
        if (statusText != null)
        {
          // valueOf throws IllegalArgumentException for a name that is not a PlaylistStatus
          // constant.
          PlaylistStatus status = PlaylistStatus.valueOf(statusText);
          switch (status)
          {
            case ERROR_SAVING:
            case ERROR_LOADING:
            {
              break;
            }
            // Only an expansion failure stops the refresh spinner.
            case ERROR_EXPANDING:
            {
              stopRefreshAnimation();
              break;
            }
            default:
            {
              break;
            }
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

  public class AudioServiceReceiver extends BroadcastReceiver
  {
    @Override
    public void onReceive(Context context, Intent intent)
    {
      String action = intent.getAction();
      // Ignores all service broadcasts unless the service is playing this playlist.
      if (!isPlaylistActive())
        return;
      if ("com.mivorio.dev666623.app682680.broadcast.STATE_CHANGED".equals(action))
      {
        String stateString = intent.getStringExtra("com.mivorio.dev666623.app682680.extra.STATE");
        intent.getIntExtra("com.mivorio.dev666623.app682680.extra.PLAYER_TYPE", 0);
        // Preparing shows pause and the new title, and Stopped clears progress and title. Playing
        // restarts the poll, and Paused shows play and blinks the time. Every state change then
        // redraws the rows.
        switch (AudioService.PlaybackState.valueOf(stateString))
        {
          case Preparing:
          {
            if (audioService != null)
              setTrackTitle(audioService.getNowPlayingText());
            updatePlayPauseButtons(true);
            stopBlinking();
            if (seekBar != null)
              seekBar.setProgress(0);
            setCurrentTimeText("0:00");
            break;
          }
          case Stopped:
          {
            resetProgress();
            updatePlayPauseButtons(false);
            stopBlinking();
            // A title already equal to no_track is kept; any other title is blanked on stop.
            if (statusText != null && !statusText.equals(getString(R.string.no_track)))
              setTrackTitle("");
            break;
          }
          case Playing:
          {
            refreshPlaybackUi();
            updatePlayPauseButtons(true);
            stopBlinking();
            break;
          }
          case Paused:
          {
            updatePlayPauseButtons(false);
            startBlinking();
            break;
          }
          default:
          {
            break;
          }
        }
        RecyclerView.Adapter adapter = recyclerView.getAdapter();
        if (adapter != null)
          adapter.notifyDataSetChanged();
      }
      else if ("com.mivorio.dev666623.app682680.broadcast.POSITION_CHANGED".equals(action))
      {
        if (seekBar != null)
        {
          int seekPosition = intent.getIntExtra("com.mivorio.dev666623.app682680.extra.SEEK_POSITION", 0);
          seekBar.setProgress(seekPosition);
          setCurrentTimeText(getTimeText(seekPosition));
        }
        else
        {
          int seekPosition = intent.getIntExtra("com.mivorio.dev666623.app682680.extra.SEEK_POSITION", 0);
          setCurrentTimeText(getTimeText(seekPosition));
        }
      }
      else if ("com.mivorio.dev666623.app682680.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
      {
        String nowPlayingText = intent.getStringExtra("com.mivorio.dev666623.app682680.extra.NOW_PLAYING_TEXT");
        // Empty text shows the no_track string. While the service is stopped, real text is blanked
        // unless the title already shows no_track.
        if (nowPlayingText == null || nowPlayingText.length() == 0)
        {
          nowPlayingText = getString(R.string.no_track);
        }
        else if (audioService != null && audioService.getPlaybackState() == AudioService.PlaybackState.Stopped
            && statusText != null && !statusText.equals(getString(R.string.no_track)))
        {
          nowPlayingText = "";
        }
        setTrackTitle(nowPlayingText);
      }
      else if ("com.mivorio.dev666623.app682680.broadcast.TRACK_CHANGED".equals(action))
      {
      }
      else if ("com.mivorio.dev666623.app682680.broadcast.ERROR".equals(action))
      {
        // An error message replaces the track title; a missing one leaves it unchanged.
        String errorMessage = intent.getStringExtra("com.mivorio.dev666623.app682680.extra.ERROR_MESSAGE");
        if (errorMessage != null)
          setTrackTitle(errorMessage);
      }
    }
  }

  /**
   * Runs off the main thread to bring the cache service's records in line with the files on disk
   * and with the service's playback. Back on the main thread, it redraws the list when any record
   * changed.
   */
  final class CacheSyncTask extends AsyncTask<Object, Void, Boolean>
  {
    /**
     * Set by cacheConnection before execute; all state is read through it.
     */
    Radio191260 activity;

    @Override
    protected final void onCancelled()
    {
    }

    @Override
    protected final Boolean doInBackground(Object... params)
    {
      boolean isDirty = false;
      if (activity.playlist != null && activity.cacheService != null)
      {
        boolean cacheAudio = CacheSettings.isCacheEnabled();
        boolean cachePlaylist = CacheSettings.isAutoDownloadEnabled();
        if (activity.audioService != null)
        {
          // active says whether the service plays this list. When it does not, rows are compared
          // with AudioItem.empty(), and the play-state update below needs active anyway.
          boolean active = activity.playlist.matches(activity.audioService.getPlaylist());
          AudioItem nowPlayingItem = active ? activity.audioService.getCurrentItem() : AudioItem.empty();
          int count = activity.playlist.size();
          for (int i = 0; i < count && !isCancelled(); i++)
          {
            AudioItem item = activity.playlist.getItem(i);
            if (item != null)
            {
              String uri = item.uri;
              boolean isSame = item.isSameAs(nowPlayingItem);
              if (activity.cacheService.isDownloaded(uri))
              {
                CacheItem cacheItem = activity.cacheService.getItem(uri);
                // A record marked downloaded is unmarked when caching is off or its file is gone.
                // A DOWNLOADED-state record that is not marked is marked if its file exists, and
                // otherwise reset to NONE.
                if (cacheItem.downloaded)
                {
                  if (!(cacheAudio && activity.cachedFileExists(cacheItem.fileName)))
                  {
                    activity.cacheService.setItemDownloaded(uri, false);
                    isDirty = true;
                  }
                }
                else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED)
                {
                  if (cacheAudio && activity.cachedFileExists(cacheItem.fileName))
                    activity.cacheService.setItemDownloaded(uri, true);
                  else
                    activity.cacheService.setItemStatus(uri, CacheItem.CacheState.NONE);
                  isDirty = true;
                }
                CacheItem.CacheState status = cacheItem.state;
                // With auto download on, QUEUED items that are downloadable and not live are
                // queued again. PLAYING or STREAMING records for anything but the playing row
                // become STOPPED.
                if (cachePlaylist && status == CacheItem.CacheState.QUEUED)
                {
                  if (item.isDownloadable() && !item.type.isLiveStream())
                    activity.cacheService.queueDownload(item.uri);
                }
                else if ((status == CacheItem.CacheState.PLAYING || status == CacheItem.CacheState.STREAMING) &&
                    (!active || !isSame))
                {
                  activity.cacheService.setItemStatus(uri, CacheItem.CacheState.STOPPED);
                  isDirty = true;
                }
              }
              // The playing row gets STREAMING, PLAYING or PAUSED from the service; when the
              // service is neither playing nor paused, the row's record is left as it is.
              if (active && isSame)
              {
                CacheItem.CacheState playState;
                if (activity.audioService.isPlaying())
                {
                  if (activity.audioService.isStreaming())
                    playState = CacheItem.CacheState.STREAMING;
                  else
                    playState = CacheItem.CacheState.PLAYING;
                }
                else
                {
                  if (!activity.audioService.isPaused())
                    continue;
                  playState = CacheItem.CacheState.PAUSED;
                }
                activity.cacheService.setItemStatus(uri, playState);
                isDirty = true;
              }
            }
          }
        }
        else
        {
          // Without the audio service only the downloaded flags are checked, by the same rules as
          // above; play states are not touched.
          int count = activity.playlist.size();
          for (int i = 0; i < count && !isCancelled(); i++)
          {
            AudioItem item = activity.playlist.getItem(i);
            if (item != null)
            {
              String uri = item.uri;
              if (activity.cacheService.isDownloaded(uri))
              {
                CacheItem cacheItem = activity.cacheService.getItem(uri);
                if (cacheItem.downloaded)
                {
                  if (cacheAudio && activity.cachedFileExists(cacheItem.fileName))
                    continue;
                  activity.cacheService.setItemDownloaded(uri, false);
                }
                else
                {
                  if (cacheItem.state != CacheItem.CacheState.DOWNLOADED)
                    continue;
                  if (cacheAudio && activity.cachedFileExists(cacheItem.fileName))
                    activity.cacheService.setItemDownloaded(uri, true);
                  else
                    activity.cacheService.setItemStatus(uri, CacheItem.CacheState.NONE);
                }
                isDirty = true;
              }
            }
          }
        }
      }
      return new Boolean(isDirty);
    }

    @Override
    protected final void onPostExecute(Boolean result)
    {
      // Skipped after a cancel, so onStop's cancel also prevents a late redraw.
      if (!isCancelled() && result && activity.recyclerView != null)
      {
        RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
        if (adapter != null)
        {
          adapter.notifyDataSetChanged();
        }
      }
    }
  }
}
