/*
 * Runs a radio playlist screen. It builds the playlist from resources or has the playlist manager
 * service load or expand it, shows it in a RecyclerView, and sends play, pause, stop, previous and
 * next to a bound AudioService as service intents. Playback and playlist events come back as local
 * broadcasts to AudioServiceReceiver and PlaylistManagerReceiver, which update the title line,
 * seek bar, time text, play and pause buttons and list rows. onStart binds the audio and cache
 * services and registers the receivers; onStop saves an expandable playlist, cancels the cache
 * sync, unbinds and unregisters, so the service fields may be null at almost any time. A per-row
 * context menu opens a track info dialog, sets a track as ringtone, notification or alarm sound
 * after permission checks, shares it, and drives cache downloads.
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

public class Radio191242
  extends MivorioActivity
  implements View.OnClickListener, AudioListAdapter.ItemClickListener, AudioListAdapter.ContextMenuListener
{
  private PlayerType playerType = PlayerType.STREAM;
  /**
   * Set by audioServiceConnection once the binding completes and cleared in onDestroy. Because
   * binding is asynchronous, nearly every use checks it for null first.
   */
  private AudioService audioService;
  private AudioServiceReceiver audioServiceReceiver;
  private PlaylistManagerReceiver playlistManagerReceiver;
  /**
   * Text sections of the track info dialog. setTrackInfo fills them, onSaveInstanceState and
   * onCreate carry them across restarts, and onPrepareDialog hides any section whose text is null
   * or empty.
   */
  String trackInfoTitle;
  String trackInfoAlbum;
  String trackInfoArtist;
  String trackInfoYear;
  String trackInfoShoutcast;
  String trackInfoDescription;
  private View trackInfoView;
  /**
   * Scroll offset of the track info dialog. onSaveInstanceState captures it, onPrepareDialog
   * reapplies it, and showTrackInfo resets it to 0 for new content.
   */
  int trackInfoScrollY;
  /**
   * Item whose info dialog 3 is fetching. The context menu sets it before showDialog(3), it
   * survives a restart as a parcelable under "GettingTrackInfo", and showTrackInfo or cancelling
   * the progress dialog clears it.
   */
  AudioItem pendingTrackItem;
  /**
   * Running info fetch. The progress dialog's cancel listener and onDestroy cancel it, and
   * showTrackInfo drops the reference once results arrive.
   */
  TrackInfoTask trackInfoTask;
  private SetRingtoneReceiver setRingtoneReceiver;
  private CacheSession cacheTask;
  private CacheSyncTask cacheSyncTask;
  /**
   * True between the cache connection callback and onStop's unbind, so onStop unbinds only a
   * connection that was made.
   */
  private boolean cacheBound;
  private AudioCacheService audioCacheService;
  /**
   * True when the track resources can be expanded by the playlist manager. In that case the list
   * is loaded from or expanded into the JSON file, saved in onStop and reloaded in onRestart
   * instead of being built directly in onCreate.
   */
  private boolean playlistExpandable;
  /**
   * -1 means the app name resource id has not been looked up yet; onCreate fills it once and
   * sharing uses it for the fallback text.
   */
  int appNameId = -1;
  private Toast toast = null;
  private LocalBroadcastManager lbm;
  /**
   * Initial colours are replaced by applyToolbarTheme, which runs at the end of onCreate and again
   * when the toolbar swatch is ready.
   */
  private int toolbarThemeColor = -536870913;
  private int toolbarTextColor = -536870913;
  /**
   * serviceBinding marks a bind request in flight, so onStart does not bind again before the
   * connection callback sets serviceBound; onStop clears both after unbinding.
   */
  private boolean serviceBound = false;
  private boolean serviceBinding = false;
  /**
   * These flags gate the matching context menu entries and their handlers. As declared, the
   * ringtone, notification and alarm entries start off and sharing starts on.
   */
  private boolean ringtoneAllowed = false;
  private boolean notificationAllowed = false;
  private boolean alarmAllowed = false;
  private boolean shareAllowed = true;
  private boolean shareMenuShown = true;
  protected RecyclerView recyclerView;
  protected LinearLayoutManager layoutManager;
  /**
   * Decides in onCreateOptionsMenu whether the refresh item stays in the menu; it is set when the
   * playlist is expandable.
   */
  private boolean needRefreshAction;
  private MenuItem refreshMenuItem;
  /**
   * Remembers that an expand started before the options menu existed, so onCreateOptionsMenu can
   * show the spinner as soon as it finds the refresh item.
   */
  private boolean progressWhenReady;
  private TextView trackTitleView;
  private TextView timeCurrentView;
  /**
   * Toggled on each blinker tick to flash the time text while paused.
   */
  private boolean blinkVisible = false;
  private SeekBar seekBar;
  /**
   * Last text given to the title line. It is compared with the no_track string so a stopped player
   * can blank the line, and it is saved as "StatusText" to restore the title after a restart.
   */
  private String statusText;
  /**
   * One-shot autoplay requests. autoPlayTrackIndex asks for a given row (-1 for none) and
   * autoPlayOnStart for row 0. Whichever of the service connection and refreshTrackList first runs
   * with both a playlist and a service consumes them.
   */
  private boolean autoPlayOnStart;
  private int autoPlayTrackIndex = -1;
  private Playlist playlist;
  /**
   * Created while the activity is constructed, so posted work runs on the main thread; track info
   * results go through it to touch dialogs.
   */
  private final Handler mainHandler = new Handler();
  /**
   * Compared by isNewUrl: a live stream whose URI equals this value gets empty info straight away
   * instead of a stream query. It is saved and restored with the instance state.
   */
  volatile String lastBad7Html;
  /**
   * True while the track info dialog is open or being restored; both dialog buttons and its cancel
   * clear it, and onCreate uses it to choose a playlist load age of 0.
   */
  boolean showingTrackInfo;
  private int toolbarColor;
  /**
   * Static, so one checker serves every instance of this screen for isParentReachable.
   */
  private static MivorioActivity.ParentChecker themeChecker = new MivorioActivity.ParentChecker();
  private ImageButton playButton;
  private ImageButton pauseButton;
  private ImageButton stopButton;
  /**
   * Rotation of the default display, read once in onCreate.
   */
  private int displayRotation = -1;
  private static boolean showIntro = true;

  /**
   * Mirrors the audio service's local broadcasts onto the control bar. Each broadcast is dropped
   * unless the service's playlist matches this screen's playlist, so playback of a different list
   * does not move these views.
   */
  public class AudioServiceReceiver extends BroadcastReceiver
  {
    @Override
    public void onReceive(Context paramContext, Intent paramIntent)
    {
      String str=paramIntent.getAction();
      if(!Radio191242.this.isPlayingCurrentPlaylist())
      {
        return;
      }
      if("com.mivorio.dev666623.app682680.broadcast.STATE_CHANGED".equals(str))
      {
        // PlaybackState.valueOf throws IllegalArgumentException for a string that is not a state
        // name, and NullPointerException when the extra is missing.
        String str2=paramIntent.getStringExtra("com.mivorio.dev666623.app682680.extra.STATE");
        paramIntent.getIntExtra("com.mivorio.dev666623.app682680.extra.PLAYER_TYPE",0);
        switch(AudioService.PlaybackState.valueOf(str2))
        {
        // A new track is starting: the title comes from the service, the pause button shows,
        // blinking stops and the position resets to 0:00.
        case Preparing:
          if(Radio191242.this.audioService!=null)
          {
            Radio191242.this.setTrackTitle(Radio191242.this.audioService.getNowPlayingText());
          }
          Radio191242.this.setPlayControlsVisible(true);
          Radio191242.stopBlinking(Radio191242.this);
          if(Radio191242.this.seekBar!=null)
          {
            Radio191242.this.seekBar.setProgress(0);
          }
          Radio191242.this.setCurrentTimeText("0:00");
          break;
        // Clears the title only when it holds something other than the no_track text, so a stopped
        // player shows a blank line rather than the last track, while a no_track message stays.
        case Stopped:
          Radio191242.resetSeekBar(Radio191242.this);
          Radio191242.this.setPlayControlsVisible(false);
          Radio191242.stopBlinking(Radio191242.this);
          if((Radio191242.this.statusText!=null)&&(!Radio191242.this.statusText.equals(Radio191242.this.getString(R.string.no_track))))
          {
            Radio191242.this.setTrackTitle("");
          }
          break;
        // updatePlaybackViews also posts the one-second progress poll, which restarts the time
        // display after a pause.
        case Playing:
          Radio191242.this.updatePlaybackViews();
          Radio191242.this.setPlayControlsVisible(true);
          Radio191242.stopBlinking(Radio191242.this);
          break;
        // The play button returns and the time text starts flashing until a later state stops the
        // blinker.
        case Paused:
          Radio191242.this.setPlayControlsVisible(false);
          Radio191242.startBlinking(Radio191242.this);
          break;
        default:
          break;
        }
        // Rows are rebuilt after every state change so their display follows the new playback
        // state.
        RecyclerView.Adapter adapter=Radio191242.this.recyclerView.getAdapter();
        if(adapter!=null)
        {
          adapter.notifyDataSetChanged();
        }
        return;
      }
      // Without a seek bar only the time text is updated; both branches format the same position
      // extra, which defaults to 0.
      if("com.mivorio.dev666623.app682680.broadcast.POSITION_CHANGED".equals(str))
      {
        if(Radio191242.this.seekBar!=null)
        {
          int i=paramIntent.getIntExtra("com.mivorio.dev666623.app682680.extra.SEEK_POSITION",0);
          Radio191242.this.seekBar.setProgress(i);
          Radio191242.this.setCurrentTimeText(TimeFormatter.format(i));
          return;
        }
        int j=paramIntent.getIntExtra("com.mivorio.dev666623.app682680.extra.SEEK_POSITION",0);
        Radio191242.this.setCurrentTimeText(TimeFormatter.format(j));
        return;
      }
      // An empty text becomes the no_track string. While the service is stopped, any other text is
      // replaced by an empty line, matching the Stopped case above.
      if("com.mivorio.dev666623.app682680.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(str))
      {
        str=paramIntent.getStringExtra("com.mivorio.dev666623.app682680.extra.NOW_PLAYING_TEXT");
        if((str==null)||(str.length()==0))
        {
          str=Radio191242.this.getString(R.string.no_track);
        }
        else if((Radio191242.this.audioService!=null)&&(Radio191242.this.audioService.getPlaybackState()==AudioService.PlaybackState.Stopped)&&(Radio191242.this.statusText!=null)&&(!Radio191242.this.statusText.equals(Radio191242.this.getString(R.string.no_track))))
        {
          str="";
        }
        Radio191242.this.setTrackTitle(str);
        return;
      }
      // A TRACK_CHANGED broadcast takes no action here; for ERROR a non-null message replaces the
      // title line.
      if((!"com.mivorio.dev666623.app682680.broadcast.TRACK_CHANGED".equals(str))&&("com.mivorio.dev666623.app682680.broadcast.ERROR".equals(str)))
      {
        str=paramIntent.getStringExtra("com.mivorio.dev666623.app682680.extra.ERROR_MESSAGE");
        if(str!=null)
        {
          Radio191242.this.setTrackTitle(str);
        }
      }
    }
  }

  /**
   * Installs playlists that the playlist manager service publishes through
   * Radio191242_PlaylistManager.getCurrentPlaylist() after a load or an expand, and starts an
   * expand when no saved playlist could be loaded.
   */
  public class PlaylistManagerReceiver extends BroadcastReceiver
  {
    @Override
    public void onReceive(Context paramContext, Intent paramIntent)
    {
      boolean autoPlay;
      String str=paramIntent.getAction();
      if("com.mivorio.dev666623.app682680.Radio191242.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(str))
      {
        // Computed before this.playlist is replaced: the service gets the new list only when it
        // has none or already holds a list matching the old one, so a different list in the
        // service is left alone.
        autoPlay=(Radio191242.this.audioService!=null)&&((Radio191242.this.audioService.getPlaylist()==null)||(Radio191242.this.audioService.getPlaylist().matches(Radio191242.this.playlist)));
        // Repeat is forced OFF, while getShuffleMode still reads the old playlist first, so the
        // shuffle choice carries over into the loaded list.
        Playlist.RepeatMode rm2=Playlist.RepeatMode.OFF;
        Playlist.ShuffleMode sm2=Radio191242.this.getShuffleMode();
        Playlist playlist=Radio191242_PlaylistManager.getCurrentPlaylist();
        if(playlist!=null)
        {
          Radio191242.this.playlist=playlist;
          Radio191242.this.playlist.repeatMode=rm2;
          Radio191242.this.playlist.shuffleMode=sm2;
          // applyPlaylist keeps the service's current track selected in the new object before the
          // list is shown and saved back through the manager's SAVE action.
          Radio191242.applyPlaylist(Radio191242.this,Radio191242.this.playlist);
          Radio191242.this.refreshTrackList();
          Radio191242.this.savePlaylist();
          if(autoPlay)
          {
            Radio191242.this.audioService.setPlaylist(Radio191242.this.playlist);
            Radio191242.this.audioService.playerType=3;
          }
          Radio191242.this.updatePlaybackViews();
          // A paused service playing this list resumes the blinking time text, which a fresh list
          // install would otherwise leave steady.
          if((Radio191242.this.audioService!=null)&&(Radio191242.this.isPlayingCurrentPlaylist())&&(Radio191242.this.audioService.getPlaybackState()==AudioService.PlaybackState.Paused))
          {
            Radio191242.startBlinking(Radio191242.this);
          }
        }
        return;
      }
      if("com.mivorio.dev666623.app682680.Radio191242.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(str))
      {
        // Nothing could be loaded from the saved file, so the list is rebuilt from resources; the
        // result returns as PLAYLIST_EXPANDED.
        Radio191242.this.expandPlaylist();
        return;
      }
      // Same install as PLAYLIST_LOADED, but without a save, since expandPlaylist asks the manager
      // to save after expanding. The spinner is hidden even when no playlist came back.
      if("com.mivorio.dev666623.app682680.Radio191242.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(str))
      {
        autoPlay=(Radio191242.this.audioService!=null)&&((Radio191242.this.audioService.getPlaylist()==null)||(Radio191242.this.audioService.getPlaylist().matches(Radio191242.this.playlist)));
        Playlist.RepeatMode rm2=Playlist.RepeatMode.OFF;
        Playlist.ShuffleMode sm2=Radio191242.this.getShuffleMode();
        Playlist playlist=Radio191242_PlaylistManager.getCurrentPlaylist();
        if(playlist!=null)
        {
          Radio191242.this.playlist=playlist;
          Radio191242.this.playlist.repeatMode=rm2;
          Radio191242.this.playlist.shuffleMode=sm2;
          Radio191242.applyPlaylist(Radio191242.this,Radio191242.this.playlist);
          Radio191242.this.refreshTrackList();
          if(autoPlay)
          {
            Radio191242.this.audioService.setPlaylist(Radio191242.this.playlist);
            Radio191242.this.audioService.playerType=3;
          }
        }
        Radio191242.this.hideRefreshProgress();
        return;
      }
      // Only ERROR_EXPANDING changes anything, by hiding the refresh spinner;
      // PlaylistStatus.valueOf throws for a status string it does not know.
      if((!"com.mivorio.dev666623.app682680.Radio191242.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(str))&&("com.mivorio.dev666623.app682680.Radio191242.PlaylistManager.broadcast.ERROR".equals(str)))
      {
        str=paramIntent.getStringExtra("com.mivorio.dev666623.app682680.PlaylistManager.extra.STATUS");
        if(str!=null)
        {
          switch(PlaylistStatus.valueOf(str))
          {
            case ERROR_SAVING:
            case ERROR_LOADING:
              break;
            case ERROR_EXPANDING:
              Radio191242.this.hideRefreshProgress();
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
    public void onReceive(Context paramContext, Intent paramIntent)
    {
    }
  }

  public class SetRingtoneReceiver extends BroadcastReceiver
  {
    @Override
    public void onReceive(Context paramContext, Intent paramIntent)
    {
      String str=paramIntent.getAction();
      if("com.mivorio.dev666623.app682680.SetRingtoneService.RINGTONE_SET".equals(str))
      {
      }
      else if("com.mivorio.dev666623.app682680.SetRingtoneService.ERROR".equals(str))
      {}
    }
  }

  /** Brings the cache state of each playlist item in line with the files on disk and the player. */
  final class CacheSyncTask
  extends AsyncTask
  {
    /**
     * Must be set before execute(), because doInBackground dereferences it without a check.
     */
    Radio191242 radio;

    @Override
    final protected Object doInBackground(Object[] paramArrayOfObject)
    {
      boolean updateUi=false;
      if((this.radio.playlist!=null)&&(this.radio.audioCacheService!=null))
      {
        // autoDownload holds whether caching is enabled and decides whether a downloaded flag is
        // trusted; autoQueue holds the auto-download setting and decides whether queued items are
        // queued again.
        boolean autoDownload=CacheSettings.isCacheEnabled();
        boolean autoQueue=CacheSettings.isAutoDownloadEnabled();
        if(this.radio.audioService!=null)
        {
          // The live item is taken only when the service plays this list; otherwise the
          // placeholder from AudioItem.empty() is compared, so no row is treated as the one
          // playing.
          boolean currentPlaylist=this.radio.playlist.matches(this.radio.audioService.getPlaylist());
          AudioItem current=currentPlaylist?this.radio.audioService.getCurrentItem():AudioItem.empty();
          int count1=this.radio.playlist.size();
          updateUi=false;
          for(int i=0;(i<count1)&&(!isCancelled());i++)
          {
            AudioItem item=this.radio.playlist.getItem(i);
            if(item!=null)
            {
              String fromUri=item.uri;
              boolean isCurrent=item.isSameAs(current);
              // A downloaded flag survives only with caching on and the file still on disk. For
              // example, with caching off every downloaded row is flagged false and the task
              // reports a redraw.
              if(this.radio.audioCacheService.isDownloaded(fromUri))
              {
                CacheItem cacheItem1=this.radio.audioCacheService.getItem(fromUri);
                if(cacheItem1.downloaded)
                {
                  if((!autoDownload)||(!Radio191242.isCachedFile(this.radio,cacheItem1.fileName)))
                  {
                    this.radio.audioCacheService.setItemDownloaded(fromUri,false);
                    updateUi=true;
                  }
                }
                else if(cacheItem1.state==CacheItem.CacheState.DOWNLOADED)
                {
                  if((autoDownload)&&(Radio191242.isCachedFile(this.radio,cacheItem1.fileName)))
                  {
                    this.radio.audioCacheService.setItemDownloaded(fromUri,true);
                  }
                  else
                  {
                    this.radio.audioCacheService.setItemStatus(fromUri,CacheItem.CacheState.NONE);
                  }
                  updateUi=true;
                }
                CacheItem.CacheState cacheState1=cacheItem1.state;
                // Queued rows are queued again with the cache service when auto-download is on,
                // skipping rows that cannot be downloaded and live streams.
                if((autoQueue)&&(cacheState1==CacheItem.CacheState.QUEUED))
                {
                  if(item.isDownloadable())
                  {
                    if(!item.type.isLiveStream())
                    {
                      this.radio.audioCacheService.queueDownload(item.uri);
                    }
                  }
                }
                else if(((cacheState1==CacheItem.CacheState.PLAYING)||(cacheState1==CacheItem.CacheState.STREAMING))&&((!currentPlaylist)||(!isCurrent)))
                {
                  this.radio.audioCacheService.setItemStatus(fromUri,CacheItem.CacheState.STOPPED);
                  updateUi=true;
                }
              }
              // The service's current row takes its state from the live player: STREAMING or
              // PLAYING while playing, PAUSED while paused. This is done whether or not the row
              // was marked as downloaded.
              if(currentPlaylist)
              {
                if(isCurrent)
                {
                  if(this.radio.audioService.isPlaying())
                  {
                    if(this.radio.audioService.isStreaming())
                    {
                      this.radio.audioCacheService.setItemStatus(fromUri,CacheItem.CacheState.STREAMING);
                    }
                    else
                    {
                      this.radio.audioCacheService.setItemStatus(fromUri,CacheItem.CacheState.PLAYING);
                    }
                    updateUi=true;
                  }
                  else if(this.radio.audioService.isPaused())
                  {
                    this.radio.audioCacheService.setItemStatus(fromUri,CacheItem.CacheState.PAUSED);
                    updateUi=true;
                  }
                }
              }
            }
          }
        }
        else
        {
          // Without the audio service only the downloaded flags are checked against the disk; play
          // states are left as they are.
          int count1=this.radio.playlist.size();
          updateUi=false;
          for(int i=0;(i<count1)&&(!isCancelled());i++)
          {
            AudioItem item=this.radio.playlist.getItem(i);
            if(item!=null)
            {
              String fromUri=item.uri;
              if(this.radio.audioCacheService.isDownloaded(fromUri))
              {
                CacheItem cacheItem1=this.radio.audioCacheService.getItem(fromUri);
                if(cacheItem1.downloaded)
                {
                  if((autoDownload)&&(Radio191242.isCachedFile(this.radio,cacheItem1.fileName)))
                  {
                    // continue skips the redraw flag for rows that are already consistent.
                    continue;
                  }
                  this.radio.audioCacheService.setItemDownloaded(fromUri,false);
                }
                else
                {
                  // Rows in any state other than DOWNLOADED need no change.
                  if(cacheItem1.state!=CacheItem.CacheState.DOWNLOADED)
                  {
                    continue;
                  }
                  if((autoDownload)&&(Radio191242.isCachedFile(this.radio,cacheItem1.fileName)))
                  {
                    this.radio.audioCacheService.setItemDownloaded(fromUri,true);
                  }
                  else
                  {
                    this.radio.audioCacheService.setItemStatus(fromUri,CacheItem.CacheState.NONE);
                  }
                }
                updateUi=true;
              }
            }
          }
        }
      }
      else if(this.radio.playlist!=null)
      {
        AudioCacheService audioCacheService=this.radio.audioCacheService;
      }
      Boolean bool=new Boolean(updateUi);
      return bool;
    }

    @Override
    final protected void onCancelled()
    {
    }

    @Override
    final protected void onPostExecute(Object paramObject)
    {
      // Runs on the main thread; it is skipped when the task was cancelled or the recycler view is
      // gone.
      boolean updateUi=((Boolean)paramObject).booleanValue();
      if((!isCancelled())&&(updateUi)&&(this.radio.recyclerView!=null))
      {
        RecyclerView.Adapter adapter1=this.radio.recyclerView.getAdapter();
        if(adapter1!=null)
        {
          adapter1.notifyDataSetChanged();
        }
      }
    }
  }

  /**
   * On connect it selects and preloads the two cache files named below, then starts a
   * CacheSyncTask; the task starts here because it needs audioCacheService to be non-null.
   */
  private ServiceConnection cacheServiceConnection=new ServiceConnection()
  {
    @Override
    public final void onServiceConnected(ComponentName paramComponentName, IBinder paramIBinder)
    {
      Radio191242.this.audioCacheService=(AudioCacheService)((ServiceBinder)paramIBinder).serviceRef.get();
      Radio191242.this.cacheBound=true;
      Radio191242.this.audioCacheService.selectFile("audio_cache.dat");
      Radio191242.this.audioCacheService.preloadCache("Radio191242_cache.dat");
      Radio191242.this.cacheSyncTask=new CacheSyncTask();
      Radio191242.this.cacheSyncTask.radio=Radio191242.this;
      Radio191242.this.cacheSyncTask.execute();
    }

    @Override
    public final void onServiceDisconnected(ComponentName paramComponentName)
    {
      // The system calls this only when the connection is lost, not on unbind; audioCacheService
      // keeps its reference.
      Radio191242.this.cacheBound=false;
      Radio191242.this.cacheTask=null;
    }
  };

  /**
   * Once connected it refreshes the views, then reconciles the playlists: a matching non-empty
   * service list replaces this one so both share one object, an empty or missing service list
   * receives this one, and a different non-empty list is left alone. Any pending autoplay request
   * is then consumed.
   */
  private ServiceConnection audioServiceConnection=new ServiceConnection()
  {
    @Override
    public final void onServiceConnected(ComponentName paramComponentName, IBinder paramIBinder)
    {
      Radio191242.this.audioService=(AudioService)((ServiceBinder)paramIBinder).serviceRef.get();
      Radio191242.this.serviceBound=true;
      Radio191242.this.updatePlaybackViews();
      if((Radio191242.this.audioService!=null)&&(Radio191242.this.isPlayingCurrentPlaylist())&&(Radio191242.this.audioService.getPlaybackState()==AudioService.PlaybackState.Paused))
      {
        Radio191242.startBlinking(Radio191242.this);
      }
      if((Radio191242.this.playlist!=null)&&(Radio191242.this.audioService!=null))
      {
        Playlist playlist=Radio191242.this.audioService.getPlaylist();
        if((playlist!=null)&&(playlist.size()!=0))
        {
          // Adopting the service's object means index and state changes made by either side are
          // seen by both.
          if(Radio191242.this.playlist.matches(playlist))
          {
            Radio191242.this.playlist=playlist;
            Radio191242.this.audioService.playerType=3;
            Radio191242.this.audioService.setAutoStart(false);
            AudioListAdapter audioListAdapter=(AudioListAdapter)Radio191242.this.recyclerView.getAdapter();
            if(audioListAdapter!=null)
            {
              audioListAdapter.setPlaylist(playlist);
            }
          }
        }
        else
        {
          Radio191242.this.audioService.setPlaylist(Radio191242.this.playlist);
          Radio191242.this.audioService.playerType=3;
          Radio191242.this.audioService.setAutoStart(false);
        }
        // The requested row plays only when the service is stopped, or paused on another list, so
        // ongoing playback is not interrupted. For example, a launch with AutoPlayTrack 4 while
        // the service is stopped plays row 4; while it is playing, nothing starts. Both requests
        // are cleared either way.
        if(Radio191242.this.autoPlayTrackIndex>=0)
        {
          if((Radio191242.this.audioService.isStopped())||((Radio191242.this.audioService.isPaused())&&(!Radio191242.this.playlist.matches(Radio191242.this.audioService.getPlaylist()))))
          {
            Radio191242.this.playTrackAt(Radio191242.this.autoPlayTrackIndex);
          }
          Radio191242.this.autoPlayTrackIndex=-1;
          Radio191242.this.autoPlayOnStart=false;
          return;
        }
        // The same rule applies to a fresh launch without a given row, which starts at row 0.
        if(Radio191242.this.autoPlayOnStart)
        {
          if((Radio191242.this.audioService.isStopped())||((Radio191242.this.audioService.isPaused())&&(!Radio191242.this.playlist.matches(Radio191242.this.audioService.getPlaylist()))))
          {
            Radio191242.this.playTrackAt(0);
          }
          Radio191242.this.autoPlayOnStart=false;
        }
      }
    }

    @Override
    public final void onServiceDisconnected(ComponentName paramComponentName)
    {
      Radio191242.this.serviceBound=false;
    }
  };
  /**
   * Polls the service once a second and reposts itself only while the service is playing, so the
   * poll stops by itself on pause or stop. A position of -1 means none and shows 0:00.
   */
  private Runnable updateProgressRunnable=new Runnable()
  {
    @Override
    public final void run()
    {
      if(Radio191242.this.audioService!=null)
      {
        if(Radio191242.this.seekBar!=null)
        {
          int i=Radio191242.this.audioService.getPosition();
          if(i!=-1)
          {
            Radio191242.this.seekBar.setProgress(i);
            Radio191242.this.setCurrentTimeText(TimeFormatter.format(i));
          }
          else
          {
            Radio191242.this.seekBar.setProgress(i);
            Radio191242.this.setCurrentTimeText("0:00");
          }
          if(Radio191242.this.audioService.isPlaying())
          {
            Radio191242.this.seekBar.postDelayed(Radio191242.this.updateProgressRunnable,1000L);
          }
          return;
        }
        int i=Radio191242.this.audioService.getPosition();
        if(i!=-1)
        {
          Radio191242.this.setCurrentTimeText(TimeFormatter.format(i));
        }
        else
        {
          Radio191242.this.setCurrentTimeText("0:00");
        }
        if(Radio191242.this.audioService.isPlaying())
        {
          Radio191242.this.timeCurrentView.postDelayed(Radio191242.this.updateProgressRunnable,1000L);
        }
      }
    }
  };
  /**
   * Context menu group (1 ringtone, 2 notification, 3 alarm) and row index waiting on a permission
   * decision, -1 for none. They carry the request across the settings screen and the permission
   * dialog, and each path that ends the request resets both to -1.
   */
  private int pendingPermissionType = -1;
  private int pendingPermissionTarget = -1;
  /**
   * Each tick flips the time text between visible and invisible; stopBlinking stops the timer and
   * leaves the text visible.
   */
  private BlinkTimer blinker = new BlinkTimer(new Runnable()
   {
     @Override
     public final void run() {
       if (Radio191242.this.timeCurrentView != null)
       {
         Radio191242.this.timeCurrentView.setVisibility(Radio191242.this.blinkVisible ? View.VISIBLE : View.INVISIBLE);
         Radio191242.this.blinkVisible = (!Radio191242.this.blinkVisible);
       }
     }
   });
  private boolean retainingInstance;

  /**
   * Builds the share text for an item. Album, artist and year that are present go in parentheses
   * after the title, a remote item appends its URI after a space, and an item with no title uses
   * its URI alone. Example: title "Song", no album, artist "Band", year "1999" gives "Song (Band,
   * 1999)". The result is wrapped in the listening_to string.
   */
  private String getNowPlayingText(AudioItem paramAudioItem)
  {
    String nowPlaying = "";
    if (paramAudioItem != null) {
      String title = paramAudioItem.title;
      if ((title != null) && (title.length() > 0)) {
        String album = paramAudioItem.album;
        String artist = paramAudioItem.artist;
        String year = paramAudioItem.year;
        boolean hasAlbum = (album != null) && (album.length() > 0);
        boolean hasArtist = (artist != null) && (artist.length() > 0);
        boolean hasYear = (year != null) && (year.length() > 0);
        if (hasAlbum || hasArtist || hasYear) {
          String info = title + " (";
          if (hasAlbum) {
            info += album;
            if (hasArtist)
              info += ", " + artist;
            if (hasYear)
              info += ", " + year;
          }
          else if (hasArtist) {
            info += artist;
            if (hasYear)
              info += ", " + year;
          }
          else if (hasYear) {
            info += year;
          }
          title = info + ")";
        }
        if (paramAudioItem.isRemote())
          nowPlaying = (title.length() > 0 ? title + " " : title) + paramAudioItem.uri;
        else
          nowPlaying = title;
      } else {
        String fromUri = paramAudioItem.uri;
        if ((fromUri != null) && (fromUri.length() > 0))
          nowPlaying = paramAudioItem.uri;
      }
    }
    return getString(R.string.listening_to, nowPlaying);
  }

  /**
   * Setting a sound needs the external storage write permission. When it is missing, the method
   * shows an explanation dialog if Android asks for one, or requests the permission directly, and
   * onRequestPermissionsResult finishes the job. When it is granted, groups 1, 2 and 3 map to
   * RingtoneManager types 1, 2 and 4 (ringtone, notification, alarm).
   */
  private void setSoundWithPermission(int paramInt1, int paramInt2)
  {
    this.pendingPermissionType =paramInt1;
    this.pendingPermissionTarget=paramInt2;
    String str="android.permission.WRITE_EXTERNAL_STORAGE";
    if(ContextCompat.checkSelfPermission(this,str)!=PackageManager.PERMISSION_GRANTED)
    {
      if(ActivityCompat.shouldShowRequestPermissionRationale(this,str))
      {
        showPermissionDialog(getString(R.string.file_save_permission_request),new DialogInterface.OnClickListener()
        {
          @Override
          public final void onClick(DialogInterface paramAnonymousDialogInterface, int paramAnonymousInt)
          {
            switch(paramAnonymousInt)
            {
            case Dialog.BUTTON_POSITIVE:
              {
                // The pending group is used as the request code so onRequestPermissionsResult can
                // pick the sound type.
                ActivityCompat.requestPermissions(Radio191242.this,new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"},Radio191242.this.pendingPermissionType);
                return;
              }
            case Dialog.BUTTON_NEGATIVE:
              {
                Radio191242.this.pendingPermissionType=-1;
                Radio191242.this.pendingPermissionTarget=-1;
                return;
              }
            default:
              {
                Radio191242.this.pendingPermissionType=-1;
                Radio191242.this.pendingPermissionTarget=-1;
                return;
              }
            }
          }
        },new DialogInterface.OnCancelListener()
        {
          @Override
          public final void onCancel(DialogInterface paramAnonymousDialogInterface)
          {
            Radio191242.this.pendingPermissionType = -1;
            Radio191242.this.pendingPermissionTarget = -1;
          }
        });
        return;
      }
      ActivityCompat.requestPermissions(this,new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"},paramInt1);
      return;
    }
    // Permission is already granted, so the sound is set now and the pending request is cleared.
    switch(paramInt1)
    {
      case 1:
        startSetRingtone(paramInt2,1);
        break;
      case 2:
        startSetRingtone(paramInt2,2);
        break;
      case 3:
        startSetRingtone(paramInt2,4);
        break;
      default:
        break;
    }
    this.pendingPermissionType=-1;
    this.pendingPermissionTarget=-1;
  }

  /**
   * Asks the playlist manager service to load the saved JSON file; maxAge is passed through as
   * MAX_AGE_MILLISECS. The answer arrives as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED.
   */
  private void startPlaylistLoad(long maxAge)
  {
    Intent localIntent=new Intent("com.mivorio.dev666623.app682680.Radio191242.PlaylistManager.action.LOAD",null,this,Radio191242_PlaylistManager.class);
    localIntent.putExtra("com.mivorio.dev666623.app682680.PlaylistManager.extra.FILENAME","Radio191242_playlist.json");
    localIntent.putExtra("com.mivorio.dev666623.app682680.PlaylistManager.extra.MAX_AGE_MILLISECS",maxAge);
    startService(localIntent);
  }

  /**
   * Receives fetched info for the dialog. The task and pending item are cleared first, so a later
   * restart does not fetch again, and the dialog work is posted to the main handler so callers on
   * any thread can use it. Posted work swaps progress dialog 3 for info dialog 2.
   */
  void showTrackInfo(final AudioItem audioItem, final TrackInfo2 trackInfo)
  {
    this.trackInfoTask=null;
    this.pendingTrackItem=null;
    if(this.mainHandler!=null)
    {
      this.mainHandler.post(new Runnable()
      {
        @Override
        public final void run()
        {
          Radio191242.this.removeDialog(3);
          Radio191242.this.setTrackInfo(audioItem,trackInfo);
          Radio191242.this.trackInfoScrollY=0;
          Radio191242.this.showingTrackInfo=true;
          Radio191242.this.showDialog(2);
          Radio191242.this.isNewUrl(audioItem.uri);
        }
      });
    }
  }

  /**
   * Applies the mode to both this playlist and the service's, which may be different objects, and
   * stores its name under PLAYLIST_MODE. commit() writes synchronously. A null or empty message
   * shows no toast.
   */
  private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String message)
  {
    if(this.playlist!=null)
    {
      this.playlist.shuffleMode=shuffleMode;
    }
    Playlist servicePlaylist;
    if(this.audioService!=null)
    {
      servicePlaylist=this.audioService.getPlaylist();
    }
    else
    {
      servicePlaylist=null;
    }
    if(servicePlaylist!=null)
    {
      servicePlaylist.shuffleMode=shuffleMode;
    }
    SharedPreferences prefs=getPlayerPreferences();
    if(prefs!=null)
    {
      SharedPreferences.Editor edit=prefs.edit();
      if(edit!=null)
      {
        edit.putString("PLAYLIST_MODE",shuffleMode.name());
        edit.commit();
      }
    }
    if((message!=null)&&(message.length()>0))
    {
      showToast(message);
    }
  }

  /**
   * The service gets the mode through its own setter, the local playlist gets it directly, and its
   * name is stored under REPEAT_MODE.
   */
  private void setRepeatMode(Playlist.RepeatMode repeatMode, String message)
  {
    if(this.audioService!=null)
    {
      this.audioService.setRepeatMode(repeatMode);
    }
    if(this.playlist!=null)
    {
      this.playlist.repeatMode=repeatMode;
    }
    SharedPreferences prefs=getPlayerPreferences();
    if(prefs!=null)
    {
      SharedPreferences.Editor edit=prefs.edit();
      if(edit!=null)
      {
        edit.putString("REPEAT_MODE",repeatMode.name());
        edit.commit();
      }
    }
    if((message!=null)&&(message.length()>0))
    {
      showToast(message);
    }
  }

  /**
   * With stream metadata (a non-empty TrackInfo2 by reference), the title gets the song title
   * after a blank line, and the stream section lists status, current and unique listeners, peak,
   * maximum and bitrate, one per line. For example, "Station" and song "Tune" give "Station", a
   * blank line, then "Tune". Artist, album and year are always blanked, so those dialog sections
   * stay hidden.
   */
  private void setTrackInfo(AudioItem audioItem, TrackInfo2 trackInfo)
  {
    String shoutcast;
    if((trackInfo!=null)&&(trackInfo!=TrackInfo2.empty()))
    {
      String property=System.getProperty("line.separator");
      this.trackInfoTitle=trackInfo.getSongTitle().length()>0?audioItem.title+property+property+trackInfo.getSongTitle():audioItem.title;
      shoutcast=new StringBuilder()
          .append(getString(trackInfo.status!=0?R.string.metadata_status_online:R.string.metadata_status_offline)).append(property)
          .append(getString(R.string.metadata_current_listeners,Integer.valueOf(trackInfo.currentListeners),Integer.valueOf(trackInfo.uniqueListeners))).append(property)
          .append(getString(R.string.metadata_peak_listeners,Integer.valueOf(trackInfo.peakListeners))).append(property)
          .append(getString(R.string.metadata_max_listeners,Integer.valueOf(trackInfo.maxListeners))).append(property)
          .append(getString(R.string.metadata_bitrate,Integer.valueOf(trackInfo.bitrate))).toString();
    }
    else
    {
      this.trackInfoTitle=audioItem.title;
      shoutcast="";
    }
    this.trackInfoShoutcast=shoutcast;
    this.trackInfoArtist="";
    this.trackInfoAlbum="";
    this.trackInfoYear="";
    this.trackInfoDescription=audioItem.description;
  }

  /**
   * One listener serves both buttons; it tells them apart by the button argument.
   */
  private void showPermissionDialog(String message, DialogInterface.OnClickListener clickListener, DialogInterface.OnCancelListener cancelListener)
  {
    new AlertDialog.Builder(this).setMessage(message).setPositiveButton(R.string.yes, clickListener).setNegativeButton(R.string.no, clickListener).setOnCancelListener(cancelListener).create().show();
  }

  /**
   * Pause shows only when playing and the service's list is this one; otherwise play shows.
   * Buttons are looked up lazily and cached.
   */
  private void setPlayControlsVisible(boolean playing)
  {
    boolean showPause=playing&&isPlayingCurrentPlaylist();
    if(this.playButton==null)
    {
      this.playButton=((ImageButton)findViewById(R.id.play));
    }
    if(this.playButton!=null)
    {
      if(showPause)
      {
        this.playButton.setVisibility(View.GONE);
      }
      else
      {
        this.playButton.setVisibility(View.VISIBLE);
      }
    }
    if(this.pauseButton==null)
    {
      this.pauseButton=((ImageButton)findViewById(R.id.pause));
    }
    if(this.pauseButton!=null)
    {
      if(showPause)
      {
        this.pauseButton.setVisibility(View.VISIBLE);
        return;
      }
      this.pauseButton.setVisibility(View.GONE);
    }
  }

  /**
   * False when the cache service is not bound or the name is null or empty; otherwise true only if
   * the service's path for the name exists on disk.
   */
  static boolean isCachedFile(Radio191242 activity, String path)
  {
    return (activity.audioCacheService!=null)&&(path!=null)&&(path.length()>0)&&(new File(activity.audioCacheService.getFilePath(path)).exists());
  }

  /**
   * True for any non-null URL other than lastBad7Html; while that field is null, every non-null
   * URL counts as new.
   */
  private boolean isNewUrl(String url)
  {
    return (url!=null)&&(!url.equals(this.lastBad7Html));
  }

  /**
   * The explanation dialog leads to the system screen that lets this package write settings, with
   * request code 50; onActivityResult picks the request up again from the pending fields.
   */
  private void requestWriteSettingsPermission(int paramInt1, int paramInt2)
  {
    this.pendingPermissionType=paramInt1;
    this.pendingPermissionTarget=paramInt2;
    showPermissionDialog(getString(R.string.write_settings_permission_request),new DialogInterface.OnClickListener()
    {
      @Override
      public final void onClick(DialogInterface paramAnonymousDialogInterface, int paramAnonymousInt)
      {
        switch(paramAnonymousInt)
        {
        case Dialog.BUTTON_POSITIVE:
          {
            Intent intent=new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
            intent.setData(Uri.parse("package:com.mivorio.dev666623.app682680"));
            Radio191242.this.startActivityForResult(intent,50);
            return;
          }
        case Dialog.BUTTON_NEGATIVE:
          {
            Radio191242.this.pendingPermissionType=-1;
            Radio191242.this.pendingPermissionTarget=-1;
            return;
          }
        default:
          {
            Radio191242.this.pendingPermissionType=-1;
            Radio191242.this.pendingPermissionTarget=-1;
            return;
          }
        }
      }
    },new DialogInterface.OnCancelListener()
    {
      @Override
      public final void onCancel(DialogInterface paramAnonymousDialogInterface)
      {
        Radio191242.this.pendingPermissionType=-1;
        Radio191242.this.pendingPermissionTarget=-1;
      }
    });
  }

  /** Hands the playlist to the audio service, keeping the service's current track selected. */
  static void applyPlaylist(Radio191242 activity, Playlist playlist)
  {
    // Nothing happens without both a service and a playlist.
    if((activity.audioService!=null)&&(playlist!=null))
    {
      Playlist current=activity.audioService.getPlaylist();
      if(current!=null)
      {
        Playlist.prepare();
        // When the service holds another object, the current track is found again in the new
        // list, first by item and then by URI, so playback position is kept.
        if(current!=playlist)
        {
          if(!current.matches(playlist))
          {
            // A service list that does not match is left in place, and the new list is not handed
            // over.
            return;
          }
          int index=current.getCurrentIndex();
          if((index==-1)||(!AudioItem.areSame(current.getItem(index),activity.audioService.getCurrentItem())))
          {
            AudioItem item=activity.audioService.getCurrentItem();
            if(item!=null)
            {
              index=playlist.indexOf(item);
              if(index==-1)
              {
                index=playlist.indexOfUri(item.uri);
              }
            }
            else
            {
              index=-1;
            }
          }
          // When the item cannot be found (index -1), the new list keeps its own current index.
          if(playlist.isValidIndex(index))
          {
            playlist.setCurrentIndex(index);
          }
        }
        // Copies the service's state into the list, so savePlaybackState records what the player
        // is doing.
        playlist.playerState=activity.audioService.getPlaybackState();
      }
      activity.audioService.setPlaylist(playlist);
      activity.audioService.playerType=3;
    }
  }

  /**
   * One Toast is reused, so quick messages replace each other instead of queuing.
   */
  private void showToast(String message)
  {
    if((message!=null)&&(message.length()>0))
    {
      if(this.toast==null)
      {
        this.toast=Toast.makeText(this,"",Toast.LENGTH_SHORT);
      }
      if(this.toast!=null)
      {
        this.toast.setText(message);
        this.toast.show();
      }
    }
  }

  /**
   * -1 means derive the colour from the toolbar theme's text colour; if no theme is found, the
   * previous colour stays. The chosen colour tints the play, pause and stop icons and the title
   * and time texts.
   */
  private void applyToolbarTheme(int colorOverride)
  {
    if (colorOverride == -1) {
      int toolbarTheme = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
      if (toolbarTheme != 0)
      {
        colorOverride = ThemeUtils.getPrimaryColor(ThemeUtils.getTextColor(this, toolbarTheme));
        this.toolbarThemeColor = colorOverride;
      }
    } else {
      this.toolbarThemeColor = colorOverride;
    }
    this.toolbarTextColor = this.toolbarThemeColor;
    int toolbarTheme = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
    if (toolbarTheme != 0) {
      this.toolbarTextColor = ThemeUtils.getTintColor(ThemeUtils.getTextColor(this, toolbarTheme), this.toolbarThemeColor);
    }
    ImageView playIcon = (ImageView)findViewById(R.id.play);
    if (playIcon != null)
    {
      playIcon.setColorFilter(this.toolbarThemeColor, PorterDuff.Mode.SRC_IN);
    }
    ImageView pauseIcon = (ImageView)findViewById(R.id.pause);
    if (pauseIcon != null)
    {
      pauseIcon.setColorFilter(this.toolbarThemeColor, PorterDuff.Mode.SRC_IN);
    }
    TextView titleView = (TextView)findViewById(R.id.track_title);
    if (titleView != null)
    {
      titleView.setTextColor(this.toolbarThemeColor);
    }
    TextView timeView = (TextView)findViewById(R.id.time_current);
    if (timeView != null)
    {
      timeView.setTextColor(this.toolbarThemeColor);
    }
    ImageView stopIcon = (ImageView)findViewById(R.id.stop);
    if (stopIcon != null)
    {
      stopIcon.setColorFilter(this.toolbarThemeColor, PorterDuff.Mode.SRC_IN);
    }
  }

  /**
   * Checks in order: storage mounted, a playlist present, a valid row, not a live stream, and a
   * phone device for ringtones. Each failure shows a long toast. The item, playlist folder and
   * type then go to SetRingtoneService, which reports back by broadcast.
   */
  private void startSetRingtone(int paramInt1, int paramInt2)
  {
    if("mounted".equals(Environment.getExternalStorageState()))
    {
      if(this.playlist!=null)
      {
        AudioItem audioItem=null;
        if(this.playlist.isValidIndex(paramInt1))
        {
          audioItem=this.playlist.getItem(paramInt1);
        }
        if(audioItem!=null)
        {
          if(audioItem.type.isLiveStream())
          {
            String str = getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(paramInt2));
            Toast.makeText(this, str, Toast.LENGTH_LONG).show();
            return;
          }
          else if((!isPhoneDevice())&&(paramInt2==RingtoneManager.TYPE_RINGTONE))
          {
            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
            return;
          }
          Intent intent = new Intent(this, SetRingtoneService.class);
          intent.putExtra("com.mivorio.dev666623.app682680.SetRingtoneService.AUDIO_ITEM", audioItem);
          intent.putExtra("com.mivorio.dev666623.app682680.SetRingtoneService.AUDIO_FOLDER", this.playlist.folder);
          intent.putExtra("com.mivorio.dev666623.app682680.SetRingtoneService.RINGTONE_TYPE", paramInt2);
          startService(intent);
          return;
        }
        else
        {
          Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
          return;
        }
      }
      else
      {
        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        return;
      }
    }
    Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(paramInt2)), Toast.LENGTH_LONG).show();
  }

  /**
   * Looks the view up only until it is found, then reuses it.
   */
  private void setCurrentTimeText(String text) {
    if (this.timeCurrentView == null)
      this.timeCurrentView = ((TextView)findViewById(R.id.time_current));
    if (this.timeCurrentView != null)
      this.timeCurrentView.setText(text);
  }

  /**
   * Moves the local index and then starts the service's play action for the row, but only when the
   * adapter has an item there and the service is bound. Clearing trackTitleView makes
   * updatePlaybackViews fetch a fresh title. If not yet bound, the same intent is used to bind,
   * and the connection callback updates the views.
   */
  private void playTrackAt(int paramInt)
  {
    if(this.playlist!=null)
    {
      this.playlist.setCurrentIndex(paramInt);
    }
    AudioListAdapter audioListAdapter=(AudioListAdapter)this.recyclerView.getAdapter();
    AudioItem audioItem=null;
    if(audioListAdapter!=null)
    {
      audioItem=audioListAdapter.getItem(paramInt);
    }
    if((audioItem!=null)&&(this.audioService!=null))
    {
      this.audioService.setPlaylist(this.playlist);
      this.audioService.playerType=3;
      this.audioService.setAutoStart(false);
      Intent intent=new Intent(this.audioService.getPlayAction(),null,this,this.audioService.getClass());
      intent.putExtra("com.mivorio.dev666623.app682680.extra.TRACK_INDEX",paramInt);
      startService(intent);
      this.trackTitleView=null;
      if(!this.serviceBound)
      {
        this.serviceBinding=true;
        bindService(intent,this.audioServiceConnection,1);
        return;
      }
      updatePlaybackViews();
    }
  }

  /**
   * Records the text in statusText even when the view is missing, so it is still saved and
   * compared.
   */
  private void setTrackTitle(String paramString)
  {
    this.statusText=paramString;
    if(this.trackTitleView==null)
    {
      this.trackTitleView=((TextView)findViewById(R.id.track_title));
    }
    if(this.trackTitleView!=null)
    {
      this.trackTitleView.setText(paramString);
    }
  }

  /**
   * Accepts only RingtoneManager ringtone, notification and alarm types; any other value throws
   * IllegalArgumentException.
   */
  private String getRingtoneTypeName(int paramInt)
  {
    int i;
    switch(paramInt)
    {
    case RingtoneManager.TYPE_RINGTONE:
      i=R.string.ringtone;
      break;
    case RingtoneManager.TYPE_NOTIFICATION:
      i=R.string.notification_sound;
      break;
    case RingtoneManager.TYPE_ALARM:
      i=R.string.alarm_sound;
      break;
    default:
      throw new IllegalArgumentException("Invalid type: " + paramInt);
    }
    return getString(i);
  }

  /**
   * Evaluates to "radio_event".
   */
  private static String getEventName()
  {
    return "Radio".toLowerCase() + "_event";
  }

  /**
   * Registers a placeholder playlist for the asset path, with the current shuffle and repeat OFF,
   * as the manager's current list before sending the EXPAND intent with the resource array ids.
   * The manager saves after expanding and answers with PLAYLIST_EXPANDED or ERROR; the spinner
   * shows meanwhile.
   */
  private void expandPlaylist()
  {
    Intent localIntent=new Intent("com.mivorio.dev666623.app682680.Radio191242.PlaylistManager.action.EXPAND",null,getApplicationContext(),Radio191242_PlaylistManager.class);
    Playlist.PlaylistExpander localb = new Playlist.PlaylistExpander(this);
    localb.path = "Radio191242/radio_playlist_682680_666623_191242";
    localb.source = Playlist.PlaylistSource.AUTOMATIC;
    localb.shuffleMode = getShuffleMode();
    localb.repeatMode = Playlist.RepeatMode.OFF;
    localb.id = getClass().getName();
    Radio191242_PlaylistManager.setCurrentPlaylist(localb.build());
    localIntent.putExtra("com.mivorio.dev666623.app682680.PlaylistManager.extra.FILES_RES_ID",R.array.Radio191242_track_files);
    localIntent.putExtra("com.mivorio.dev666623.app682680.PlaylistManager.extra.TITLES_RES_ID",R.array.Radio191242_track_titles);
    localIntent.putExtra("com.mivorio.dev666623.app682680.PlaylistManager.extra.DESCRIPTIONS_RES_ID",R.array.Radio191242_track_descriptions);
    localIntent.putExtra("com.mivorio.dev666623.app682680.PlaylistManager.extra.TRACK_TYPES_RES_ID",R.array.Radio191242_track_types);
    localIntent.putExtra("com.mivorio.dev666623.app682680.PlaylistManager.extra.FILENAME","Radio191242_playlist.json");
    localIntent.putExtra("com.mivorio.dev666623.app682680.PlaylistManager.extra.SAVE_AFTER_EXPANDING",true);
    startService(localIntent);
    updateRefreshProgress();
  }

  /**
   * Creates the adapter on the first call and otherwise swaps in the new playlist, then scrolls to
   * the row savePlaybackState stored. With both a playlist and a service it consumes the autoplay
   * requests under the same rule as the service connection; both requests end cleared.
   */
  private void refreshTrackList()
  {
    if(this.recyclerView==null)
    {
      return;
    }
    if(this.recyclerView.getAdapter()==null)
    {
      this.recyclerView.setAdapter(new AudioListAdapter(this,this,this,this.playlist,R.layout.audio_list_row_radio191242));
    }
    else
    {
      AudioListAdapter audioListAdapter=(AudioListAdapter)this.recyclerView.getAdapter();
      if(audioListAdapter!=null)
      {
        audioListAdapter.setPlaylist(this.playlist);
      }
    }
    SharedPreferences prefs = getPreferences(0);
    if (prefs != null) {
      int i = prefs.getInt("listIndex", 0);
      if (this.layoutManager != null)
      {
        this.layoutManager.scrollToPosition(i);
      }
    }
    if ((this.playlist == null) || (this.audioService == null)) {
      return;
    }
    if (this.autoPlayTrackIndex >= 0) {
      boolean match = this.playlist.matches(this.audioService.getPlaylist());
      if ((this.audioService.isStopped()) || ((this.audioService.isPaused()) && (!match)))
      {
        playTrackAt(this.autoPlayTrackIndex);
      }
      this.autoPlayTrackIndex = -1;
    } else {
      if (!this.autoPlayOnStart) {
        return;
      }
      boolean match = this.playlist.matches(this.audioService.getPlaylist());
      if ((this.audioService.isStopped()) || ((this.audioService.isPaused()) && (!match)))
      {
        playTrackAt(0);
      }
    }
    this.autoPlayOnStart = false;
  }

  /**
   * Named preferences file that holds the shuffle and repeat modes, separate from the
   * getPreferences(0) file used for list position.
   */
  private SharedPreferences getPlayerPreferences()
  {
    return super.getSharedPreferences("com.mivorio.dev666623.app682680.AudioActivity", 0);
  }

  /**
   * Priority is this playlist's mode, then the service's, then SEQUENTIAL.
   */
  private Playlist.ShuffleMode getShuffleMode()
  {
    Playlist.ShuffleMode shuffleMode = null;
    if (shuffleMode == null)
    {
      if (this.playlist != null)
      {
        return this.playlist.shuffleMode;
      }
      if (this.audioService != null)
      {
        return this.audioService.getShuffleMode();
      }
      shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
    }
    return shuffleMode;
  }

  /**
   * Stores the first fully visible row, using 0 when none is fully visible (for example a row
   * taller than the screen), together with the playlist's player state and current index for the
   * next start.
   */
  private void savePlaybackState()
  {
    if (this.layoutManager == null)
    {
      return;
    }
    int firstCompletelyVisibleItemPosition = this.layoutManager.findFirstCompletelyVisibleItemPosition();
    if (firstCompletelyVisibleItemPosition == -1)
    {
      firstCompletelyVisibleItemPosition = 0;
    }
    SharedPreferences prefs = getPreferences(0);
    if (prefs == null)
    {
      return;
    }
    SharedPreferences.Editor edit = prefs.edit();
    if (edit == null)
    {
      return;
    }
    edit.putInt("listIndex", firstCompletelyVisibleItemPosition);
    if (this.playlist != null)
    {
      edit.putString("playerState", this.playlist.playerState.name());
      edit.putInt("currentTrack", this.playlist.getCurrentIndex());
    }
    edit.commit();
  }

  /**
   * Uses matches() rather than identity, so a reloaded copy of the same list still counts as the
   * one playing.
   */
  private boolean isPlayingCurrentPlaylist()
  {
    return (this.audioService != null) && (this.playlist != null) && (this.playlist.matches(this.audioService.getPlaylist()));
  }

  static void stopBlinking(Radio191242 activity)
  {
    if ((activity.blinker != null) && (activity.timeCurrentView != null))
    {
      activity.blinker.stop();
      activity.timeCurrentView.setVisibility(View.VISIBLE);
    }
  }

  /**
   * Before API 23 the settings permission is granted at install time, so no check is needed.
   */
  private boolean canWriteSettings() {
    if (Build.VERSION.SDK_INT >= 23)
    {
      return Settings.System.canWrite(this);
    }
    return true;
  }

  /**
   * A missing TelephonyManager counts as a phone; phone type 0 (PHONE_TYPE_NONE) does not.
   */
  private boolean isPhoneDevice() {
    TelephonyManager telephonyManager = (TelephonyManager)getSystemService("phone");
    return (telephonyManager == null) || (telephonyManager.getPhoneType() != 0);
  }

  /**
   * Replaces the refresh icon with a progress view, or defers that until the menu exists.
   */
  private void updateRefreshProgress()
  {
    if (this.refreshMenuItem != null) {
      MenuItemCompat.setActionView(this.refreshMenuItem, R.layout.refresh_progress);
      this.progressWhenReady = false;
    } else {
      this.progressWhenReady = true;
    }
  }

  /**
   * Finds and caches the seek bar if needed, then sets it and the time text to zero.
   */
  static void resetSeekBar(Radio191242 activity) {
    if (activity.seekBar == null) {
      activity.seekBar = ((SeekBar)activity.findViewById(R.id.seekbar));
    }
    if (activity.seekBar != null) {
      activity.seekBar.setProgress(0);
    }
    activity.setCurrentTimeText("0:00");
  }

  /**
   * Clearing the action view brings back the plain refresh icon.
   */
  private void hideRefreshProgress() {
    if (this.refreshMenuItem != null)
      MenuItemCompat.setActionView(this.refreshMenuItem, (View) null);
    this.progressWhenReady = false;
  }

  /**
   * Does nothing unless the service plays this list. The title is refreshed only when
   * trackTitleView is not cached, which playTrackAt and onStop arrange. While playing, it posts
   * the one-second poll.
   */
  private void updatePlaybackViews()
  {
    if ((this.audioService != null) && (isPlayingCurrentPlaylist()))
    {
      if (this.audioService.hasCurrentTrack()) {
        if (this.trackTitleView == null) {
          setTrackTitle(this.audioService.getNowPlayingText());
        }

        int i = this.audioService.getPosition();
        if (i != -1) {
          setCurrentTimeText(TimeFormatter.format(i));
        }
        else {
          setCurrentTimeText("0:00");
        }

        if ((this.audioService.isPlaying()) && (this.timeCurrentView != null))
        {
          this.timeCurrentView.postDelayed(this.updateProgressRunnable, 1000L);
        }
      } else {
        setCurrentTimeText("0:00");
      }

      setPlayControlsVisible(this.audioService.isPlaying());
    }
  }

  /**
   * The list is registered as the manager's current list before the SAVE intent, because the
   * intent carries only the file name.
   */
  private void savePlaylist() {
    Intent localIntent = new Intent("com.mivorio.dev666623.app682680.Radio191242.PlaylistManager.action.SAVE", null, this, Radio191242_PlaylistManager.class);
    localIntent.putExtra("com.mivorio.dev666623.app682680.PlaylistManager.extra.FILENAME", "Radio191242_playlist.json");
    Radio191242_PlaylistManager.setCurrentPlaylist(this.playlist);
    startService(localIntent);
  }

  static void startBlinking(Radio191242 activity) {
    if (activity.blinker != null)
      activity.blinker.start();
  }

  /**
   * Negative positions are ignored.
   */
  @Override
  public final void onItemClick(int paramInt)
  {
    if(paramInt<0)
    {
      return;
    }
    playTrackAt(paramInt);
    getEventName();
    getActivityTitleForAnalytics();
  }

  /**
   * The menu group encodes the action and the item id carries the row index, which
   * onContextItemSelected decodes. The info entry is added only when the row's item exists, and
   * the ringtone entry also needs a phone device.
   */
  @Override
  public final void onCreateItemContextMenu(ContextMenu paramContextMenu, int paramInt)
  {
    if((this.playlist!=null)&&(this.playlist.isValidIndex(paramInt)))
    {
      AudioItem audioItem=this.playlist.getItem(paramInt);
      if(audioItem!=null)
      {
        paramContextMenu.setHeaderTitle(audioItem.title);
        paramContextMenu.add(6,paramInt,0,R.string.audio_context_menu_track_info);
      }
      else
      {
        paramContextMenu.setHeaderTitle(R.string.audio_context_menu_title);
      }
      if((this.ringtoneAllowed)&&(isPhoneDevice()))
      {
        paramContextMenu.add(1,paramInt,0,R.string.audio_context_menu_ringtone);
      }
      if(this.notificationAllowed)
      {
        paramContextMenu.add(2,paramInt,0,R.string.audio_context_menu_notification_sound);
      }
      if(this.alarmAllowed)
      {
        paramContextMenu.add(3,paramInt,0,R.string.audio_context_menu_alarm_sound);
      }
      if(this.shareAllowed)
      {
        paramContextMenu.add(4,paramInt,0,R.string.audio_context_menu_share);
      }
    }
  }

  @Override
  protected String getActivityTitleForAnalytics()
  {
    return getString(R.string.Radio191242_activity_title);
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

  @Override
  protected boolean isParentReachable()
  {
    return themeChecker.isReachable(this, "material");
  }

  @Override
  protected boolean isToolbarEnabled()
  {
    return true;
  }

  /**
   * Request 50 returns from the write-settings screen. If the permission is now granted, the
   * pending sound request resumes; otherwise it is dropped.
   */
  @Override
  protected void onActivityResult(int paramInt1, int paramInt2, Intent paramIntent)
  {
    if(paramInt1==50)
    {
      if(this.canWriteSettings())
      {
        if((this.pendingPermissionType!=-1)&&(this.pendingPermissionTarget!=-1))
        {
          this.setSoundWithPermission(this.pendingPermissionType,this.pendingPermissionTarget);
        }
      }
      else
      {
        this.pendingPermissionType=-1;
        this.pendingPermissionTarget=-1;
      }
    }
    super.onActivityResult(paramInt1,paramInt2,paramIntent);
  }

  @Override
  public void onBackPressed()
  {
    super.onBackPressed();
  }

  /**
   * Play resends this playlist to the service with its current index, or 0 without a playlist.
   * Previous and next go through the service when it plays this list, and otherwise only move the
   * local index and redraw the rows.
   */
  @Override
  public void onClick(View view) {
    if (view != null)
    {
      int i = view.getId();
      Intent intent;
      if (i == R.id.play) {
        if (this.audioService != null) {
          this.audioService.setPlaylist(this.playlist);
          this.audioService.playerType = 3;
          intent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
          int trackIndex = this.playlist != null ? this.playlist.getCurrentIndex() : 0;
          intent.putExtra("com.mivorio.dev666623.app682680.extra.TRACK_INDEX", trackIndex);
          intent.putExtra("com.mivorio.dev666623.app682680.extra.PLAYER_TYPE", 3);
          startService(intent);
          getEventName();
          getActivityTitleForAnalytics();
        }
      } else if (i == R.id.pause) {
        if (this.audioService != null) {
          Intent pauseIntent = new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass());
          startService(pauseIntent);
        }
      } else if (i == R.id.stop) {
        if (this.audioService != null) {
          Intent stopIntent = new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass());
          startService(stopIntent);
        }
      } else if (i == R.id.prev) {
        if (isPlayingCurrentPlaylist()) {
          Intent prevIntent = new Intent(this.audioService.getPreviousAction(), null, this, this.audioService.getClass());
          startService(prevIntent);
        } else if (this.playlist != null) {
          this.playlist.previous();
          RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
          if (adapter != null)
            adapter.notifyDataSetChanged();
        } else {
          Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        }
      } else if (i == R.id.next) {
        if (isPlayingCurrentPlaylist()) {
          Intent nextIntent = new Intent(this.audioService.getNextAction(), null, this, this.audioService.getClass());
          startService(nextIntent);
        } else if (this.playlist != null) {
          this.playlist.advance(Playlist.AdvanceMode.MANUAL);
          RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
          if (adapter != null)
            adapter.notifyDataSetChanged();
        } else {
          Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        }
      } else if (i == R.id.indicator_shuffle) {
        // Toggles between sequential and shuffle, with a toast naming the new mode.
        if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL)
          setShuffleMode(Playlist.ShuffleMode.SHUFFLE,
            getString(R.string.audio_shuffle_is_on));
        else {
          setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL,
            getString(R.string.audio_shuffle_is_off));
        }
      } else if (i == R.id.indicator_repeat) {
        // Cycles OFF, one track, all tracks, then back to OFF; with no playlist the cycle starts
        // from OFF.
        Playlist.RepeatMode repeatMode = (this.playlist != null) ? this.playlist.repeatMode : Playlist.RepeatMode.OFF;
        switch (repeatMode) {
          case OFF:
            setRepeatMode(Playlist.RepeatMode.ONE_TRACK,
              getString(R.string.repeating_current_song));
            return;
          case ONE_TRACK:
            setRepeatMode(Playlist.RepeatMode.ALL_TRACKS,
              getString(R.string.repeating_all_songs));
            return;
          case ALL_TRACKS:
            setRepeatMode(Playlist.RepeatMode.OFF,
              getString(R.string.repeat_is_off));
            return;
          default:
            return;
        }
      }
    }
  }

  /**
   * Item id -1 goes to the superclass. Otherwise the group picks the action for row i: 6 info, 1
   * to 3 sounds, 4 share, 11 download then play, 12 queue, 13 cancel, 14 and 15 play, 16 pause, 17
   * stop, 18 reset progress, 19 delete the cached file.
   */
  @Override
  public boolean onContextItemSelected(MenuItem paramMenuItem)
  {
    int i=paramMenuItem.getItemId();
    if(i==-1)
    {
      return super.onContextItemSelected(paramMenuItem);
    }
    AudioItem audioItem;
    Intent intent;
    switch(paramMenuItem.getGroupId())
    {
      case 6:
        if(this.playlist!=null)
        {
          audioItem=this.playlist.getItem(i);
          if(audioItem!=null)
          {
            audioItem.type.isLiveStream();
            // Set before showDialog(3), because onPrepareDialog reads it to start the fetch.
            this.pendingTrackItem = audioItem;
            showDialog(3);
          }
        }
        return true;
      case 1:
        // Without the settings permission the user is sent to the settings screen first;
        // onActivityResult then calls setSoundWithPermission.
        if(this.ringtoneAllowed)
        {
          if(this.canWriteSettings())
          {
            this.setSoundWithPermission(1,i);
          }
          else
          {
            this.requestWriteSettingsPermission(1,i);
          }
        }
        return true;
      case 2:
        if(this.notificationAllowed)
        {
          if(this.canWriteSettings())
          {
            this.setSoundWithPermission(2,i);
          }
          else
          {
            this.requestWriteSettingsPermission(2,i);
          }
        }
        return true;
      case 3:
        if(this.alarmAllowed)
        {
          if(this.canWriteSettings())
          {
            this.setSoundWithPermission(3,i);
          }
          else
          {
            this.requestWriteSettingsPermission(3,i);
          }
        }
        return true;
      case 4:
        if(this.shareAllowed)
        {
          intent=null;
          if(this.playlist!=null)
          {
            audioItem=this.playlist.getItem(i);
            if(audioItem!=null)
            {
              String trackInfoText=getNowPlayingText(audioItem);
              if(trackInfoText.length()==0)
              {
                // Fallback share text built from the app name.
                trackInfoText=getString(R.string.listening_to,AppInfo.getAppName(this, this.appNameId));
              }
              Intent shareIntent=new Intent("android.intent.action.SEND");
              shareIntent.setType("text/plain");
              shareIntent.putExtra("android.intent.extra.TEXT",trackInfoText);
              intent=shareIntent;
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
          if(intent!=null)
          {
            startActivity(intent);
          }
        }
        return true;
      case 11:
        if(this.playlist!=null)
        {
          audioItem=this.playlist.getItem(i);
          if((audioItem!=null)&&(audioItem.isDownloadable())&&(!audioItem.type.isLiveStream()))
          {
            // A fresh id is used as the PendingIntent request code, so each download gets its own
            // play intent instead of replacing an earlier one with the same request code.
            int notificationId=IdGenerator.next();
            Playlist playlist=this.playlist;
            String trackTitle=audioItem.title;
            Intent playIntent=new Intent("com.mivorio.dev666623.app682680.audio.action.PLAY",null,this,AudioService.class);
            playIntent.putExtra("com.mivorio.dev666623.app682680.extra.TRACK_INDEX",i);
            playIntent.putExtra("com.mivorio.dev666623.app682680.extra.PLAYER_TYPE",3);
            if(playlist!=null)
            {
              playIntent.putExtra("com.mivorio.dev666623.app682680.extra.PLAYLIST_ID",playlist.id);
            }
            playIntent.putExtra("com.mivorio.dev666623.app682680.extra.PLAYLIST_MANAGER_PREFIX",Radio191242_PlaylistManager.getActionPrefix());
            if((trackTitle!=null)&&(!trackTitle.isEmpty()))
            {
              playIntent.putExtra("com.mivorio.dev666623.app682680.extra.TITLE",trackTitle);
            }
            Intent loadIntent=Radio191242_PlaylistManager.createLoadIntent(this,"Radio191242_playlist.json");
            // Attaches a second PendingIntent, with its own request code, that runs the manager's
            // load of the playlist file.
            playIntent.putExtra("com.mivorio.dev666623.app682680.extra.PLAYLIST_LOAD_INTENT",PendingIntent.getService(this,IdGenerator.next(),loadIntent,0));
            PendingIntent pendingIntent=PendingIntent.getService(this,notificationId,playIntent,0);
            if(pendingIntent!=null)
            {
              // A bound cache service is called directly; otherwise the same request goes out as a
              // DOWNLOAD intent that starts the service.
              if(this.audioCacheService!=null)
              {
                this.audioCacheService.download(audioItem.uri,false,true,pendingIntent);
              }
              else
              {
                intent=new Intent("com.mivorio.dev666623.app682680.AudioCache.action.DOWNLOAD",null,getApplicationContext(),AudioCacheService.class);
                intent.putExtra("com.mivorio.dev666623.app682680.extra.FROM_URI",audioItem.uri);
                intent.putExtra("com.mivorio.dev666623.app682680.extra.AUTOPLAY",true);
                intent.putExtra("com.mivorio.dev666623.app682680.extra.AUTOPLAY_INTENT",pendingIntent);
                startService(intent);
              }
              getEventName();
              getActivityTitleForAnalytics();
              return true;
            }
            Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
            return true;
          }
        }
        return true;
      case 12:
        if(this.playlist!=null)
        {
          audioItem=this.playlist.getItem(i);
          if((audioItem!=null)&&(audioItem.isDownloadable())&&(!audioItem.type.isLiveStream()))
          {
            if(this.audioCacheService!=null)
            {
              this.audioCacheService.queueDownload(audioItem.uri);
              return true;
            }
            intent=new Intent("com.mivorio.dev666623.app682680.AudioCache.action.DOWNLOAD",null,getApplicationContext(),AudioCacheService.class);
            intent.putExtra("com.mivorio.dev666623.app682680.extra.FROM_URI",audioItem.uri);
            intent.putExtra("com.mivorio.dev666623.app682680.extra.AUTOPLAY",false);
            startService(intent);
            return true;
          }
        }
        return true;
      case 13:
        if((this.playlist!=null)&&(this.audioCacheService!=null))
        {
          audioItem=this.playlist.getItem(i);
          if(audioItem!=null)
          {
            this.audioCacheService.cancelDownload(audioItem.uri);
          }
        }
        return true;
      case 14:
      case 15:
        playTrackAt(i);
        getEventName();
        getActivityTitleForAnalytics();
        return true;
      case 16:
        // Pause and stop apply only when the row is the current track of this list in the service.
        if((this.audioService!=null)&&(this.playlist!=null)&&(this.playlist.matches(this.audioService.getPlaylist()))&&(this.playlist.isCurrentIndex(i)))
        {
          this.audioService.playerType=3;
          this.audioService.setAutoStart(false);
          Intent intent3=new Intent(this.audioService.getPauseAction(),null,this,this.audioService.getClass());
          startService(intent3);
        }
        return true;
      case 17:
        if((this.audioService!=null)&&(this.playlist!=null)&&(this.playlist.matches(this.audioService.getPlaylist()))&&(this.playlist.isCurrentIndex(i)))
        {
          this.audioService.playerType=3;
          this.audioService.setAutoStart(false);
          Intent intent2=new Intent(this.audioService.getStopAction(),null,this,this.audioService.getClass());
          startService(intent2);
        }
        return true;
      case 18:
        if((this.audioService!=null)&&(this.playlist!=null))
        {
          boolean task=false;
          // Resetting the current track stops playback first; any row's cached progress goes to 0
          // when the cache service is bound, followed by a redraw.
          if(this.playlist.matches(this.audioService.getPlaylist())&&this.playlist.isCurrentIndex(i))
          {
            this.audioService.playerType=3;
            this.audioService.setAutoStart(false);
            this.audioService.stopPlayback();
            if(this.audioCacheService!=null)
            {
              this.audioCacheService.setItemProgress(this.playlist.getItemUri(i),0);
            }
            task=true;
          }
          else if(this.audioCacheService!=null)
          {
            this.audioCacheService.setItemProgress(this.playlist.getItemUri(i),0);
            task=true;
          }
          if(task)
          {
            RecyclerView.Adapter adapter=this.recyclerView.getAdapter();
            if(adapter!=null)
            {
              adapter.notifyDataSetChanged();
            }
          }
        }
        return true;
      case 19:
        if(this.playlist!=null)
        {
          audioItem=this.playlist.getItem(i);
          if(audioItem!=null)
          {
            if(this.audioCacheService!=null)
            {
              this.audioCacheService.deleteCachedFile(audioItem.uri);
              return true;
            }
            intent=new Intent("com.mivorio.dev666623.app682680.AudioCache.action.DELETE",null,getApplicationContext(),AudioCacheService.class);
            intent.putExtra("com.mivorio.dev666623.app682680.extra.FROM_URI",audioItem.uri);
            startService(intent);
          }
        }
        return true;
      default:
        return super.onContextItemSelected(paramMenuItem);
    }
  }

  @Override
  public void onCreate(Bundle paramBundle)
  {
    super.onCreate(paramBundle);
    this.lbm=LocalBroadcastManager.getInstance(this);
    setToolbarTitle(R.string.Radio191242_activity_title);
    ViewStub stub=(ViewStub)findViewById(R.id.music_controls);
    if(stub!=null)
    {
      stub.setLayoutResource(R.layout.radio_controls);
      // -1 is View.NO_ID, so the inflated layout keeps its own root id.
      stub.setInflatedId(-1);
      if(stub.inflate()==null)
      {
        stub.setVisibility(View.GONE);
      }
    }
    if(this.playButton==null)
    {
      this.playButton=((ImageButton)findViewById(R.id.play));
    }
    if(this.playButton!=null)
    {
      this.playButton.setOnClickListener(this);
    }
    if(this.pauseButton==null)
    {
      this.pauseButton=((ImageButton)findViewById(R.id.pause));
    }
    if(this.pauseButton!=null)
    {
      this.pauseButton.setOnClickListener(this);
    }
    if(this.stopButton==null)
    {
      this.stopButton=((ImageButton)findViewById(R.id.stop));
    }
    if(this.stopButton!=null)
    {
      this.stopButton.setOnClickListener(this);
    }
    this.recyclerView=((RecyclerView)findViewById(R.id.recycler));
    this.recyclerView.setHasFixedSize(true);
    this.layoutManager=new LinearLayoutManager(this);
    this.recyclerView.setLayoutManager(this.layoutManager);
    if(this.appNameId==-1)
    {
      this.appNameId=AppInfo.getAppNameId(this);
    }
    boolean booTrackInfoShowing;
    if(paramBundle!=null)
    {
      booTrackInfoShowing=paramBundle.getBoolean("ShowingTrackInfo");
      this.showingTrackInfo=booTrackInfoShowing;
      this.lastBad7Html=paramBundle.getString("LastBad7Html");
      this.pendingTrackItem=(AudioItem)paramBundle.getParcelable("GettingTrackInfo");
      if(this.pendingTrackItem!=null)
      {
        // A fetch still pending counts as an open dialog, so the playlist load below uses age 0.
        booTrackInfoShowing=true;
      }
      this.trackInfoTitle=paramBundle.getString("TrackInfoTitle");
      this.trackInfoAlbum=paramBundle.getString("TrackInfoAlbum");
      this.trackInfoArtist=paramBundle.getString("TrackInfoArtist");
      this.trackInfoYear=paramBundle.getString("TrackInfoYear");
      this.trackInfoShoutcast=paramBundle.getString("TrackInfoShoutcast");
      this.trackInfoDescription=paramBundle.getString("TrackInfoDescription");
      this.trackInfoScrollY=paramBundle.getInt("TrackInfoScrollY",0);
      this.statusText=paramBundle.getString("StatusText");
      if(this.statusText!=null)
      {
        setTrackTitle(this.statusText);
      }
      this.progressWhenReady=paramBundle.getBoolean("StartProgressWhenActionReady");
      this.needRefreshAction=paramBundle.getBoolean("NeedRefreshAction");
      this.playlistExpandable=paramBundle.getBoolean("PlaylistIsExpandable");
    }
    else
    {
      booTrackInfoShowing=false;
    }
    Intent intent=getIntent();
    boolean booOpenedFromNotification;
    if(intent!=null)
    {
      // AutoPlayTrack is honoured only without saved state, so a rotation does not start the track
      // again.
      this.autoPlayTrackIndex=(paramBundle==null)?intent.getIntExtra("AutoPlayTrack",-1):-1;
      booOpenedFromNotification=intent.getBooleanExtra("fromNotification",false);
    }
    else
    {
      booOpenedFromNotification=false;
    }
    this.autoPlayOnStart=(paramBundle==null)&&(!booOpenedFromNotification);
    // When the manager is already loading, nothing new starts; the expandable flags come from
    // saved state or are recomputed, and a running expand shows the spinner.
    if(!Radio191242_PlaylistManager.isLoading(this))
    {
      this.playlistExpandable=Playlist.isExpandable(this,R.array.Radio191242_track_types,R.array.Radio191242_track_files);
      if(this.playlistExpandable)
      {
        this.needRefreshAction=true;
        // A load age of one day (86400000 ms) normally, and 0 while the track info dialog is being
        // restored.
        long maxAge = (!this.showingTrackInfo && !booTrackInfoShowing) ? 86400000L : 0L;
        startPlaylistLoad(maxAge);
      }
      else
      {
        // Non-expandable lists are built synchronously from the resource arrays and shown at once,
        // without the manager.
        Playlist.PlaylistExpander localb= new Playlist.PlaylistExpander(this);
        localb.path = "Radio191242/radio_playlist_682680_666623_191242";
        Playlist.PlaylistExpander builder = localb.withResources(this, R.array.Radio191242_track_files, R.array.Radio191242_track_titles, R.array.Radio191242_track_descriptions, R.array.Radio191242_track_types);
        builder.source = Playlist.PlaylistSource.AUTOMATIC;
        builder.shuffleMode = getShuffleMode();
        builder.repeatMode = Playlist.RepeatMode.OFF;
        builder.id = getClass().getName();
        this.playlist = builder.build();
        refreshTrackList();
      }
    }
    else
    {
      if(paramBundle==null)
      {
        this.needRefreshAction=this.playlistExpandable=Playlist.isExpandable(this,R.array.Radio191242_track_types,R.array.Radio191242_track_files);
      }
      if(Radio191242_PlaylistManager.isExpanding(this))
      {
        updateRefreshProgress();
      }
    }
    this.setVolumeControlStream(AudioManager.STREAM_MUSIC);
    AdHelper.loadAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));
    Display display = ((WindowManager)getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
    if (display != null)
    {
      this.displayRotation = display.getRotation();
    }
    // -1 derives the toolbar colour from the theme until the swatch callback supplies one.
    this.applyToolbarTheme(-1);
  }

  @Override
  protected Dialog onCreateDialog(int id)
  {
    switch(id)
    {
      case 2:
        this.trackInfoView=LayoutInflater.from(this).inflate(R.layout.audio_track_info,null);
        return new AlertDialog.Builder(this).setTitle(R.string.track_info_title).setView(this.trackInfoView).setPositiveButton(R.string.ok, new DialogInterface.OnClickListener()
        {
          @Override
          public final void onClick(DialogInterface paramAnonymousDialogInterface, int paramAnonymousInt)
          {
            Radio191242.this.showingTrackInfo=false;
          }
        }).setOnCancelListener(new DialogInterface.OnCancelListener()
        {
          @Override
          public final void onCancel(DialogInterface paramAnonymousDialogInterface)
          {
            Radio191242.this.showingTrackInfo=false;
          }
        }).create();
      case 3:
        ProgressDialog progressDialog=new ProgressDialog(this);
        progressDialog.setMessage(getString(R.string.getting_track_info));
        progressDialog.setIndeterminate(true);
        progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener()
        {
          @Override
          public final void onCancel(DialogInterface paramAnonymousDialogInterface)
          {
            if(Radio191242.this.trackInfoTask!=null)
            {
              Radio191242.this.trackInfoTask.cancel(true);
              Radio191242.this.trackInfoTask=null;
              Radio191242.this.pendingTrackItem=null;
              Radio191242.this.removeDialog(3);
            }
          }
        });
        return progressDialog;
      default:
        return super.onCreateDialog(id);
    }
  }

  @Override
  public boolean onCreateOptionsMenu(Menu menu)
  {
    MenuInflater inflater = getMenuInflater();
    inflater.inflate(R.menu.radio_list_options_menu, menu);
    MenuItem shareMenuItem;
    if (shareMenuShown)
    {
      shareMenuItem = menu.findItem(R.id.share);
      if (shareMenuItem != null)
      {
        shareMenuItem.setShowAsAction(2);
        if (shareMenuItem != null) {
          shareMenuItem.setShowAsAction(2);
          shareMenuItem.setIcon(R.drawable.ic_share_black_24dp);
        }
      }
    }
    else
    {
      menu.removeItem(R.id.share);
    }
    if (this.needRefreshAction) {
      this.refreshMenuItem = menu.findItem(R.id.refresh);
      if (this.progressWhenReady)
        updateRefreshProgress();
    }
    else
    {
      this.refreshMenuItem = null;
      menu.removeItem(R.id.refresh);
    }
    return super.onCreateOptionsMenu(inflater, menu, false);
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
    if (this.trackInfoTask != null) {
      this.trackInfoTask.cancel(true);
      this.trackInfoTask = null;
    }
    this.pendingTrackItem = null;
    this.audioService = null;
    super.onDestroy();
  }

  @Override
  public boolean onOptionsItemSelected(MenuItem item)
  {
    boolean handled;
    switch(item.getItemId())
    {
    case R.id.goto_current_track:
      {
        Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
        handled=true;
        break;
      }
    case R.id.refresh:
      {
        savePlaybackState();
        expandPlaylist();
        getEventName();
        getActivityTitleForAnalytics();
        handled=true;
        break;
      }
    case R.id.repeat_mode_all:
      {
        if(this.playlist!=null)
        {
          setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
          handled=true;
          break;
        }
        handled=false;
        break;
      }
    case R.id.repeat_mode_off:
      {
        if(this.playlist!=null)
        {
          setRepeatMode(Playlist.RepeatMode.OFF, null);
          handled=true;
          break;
        }
        handled=false;
        break;
      }
    case R.id.repeat_mode_single:
      {
        if(this.playlist!=null)
        {
          setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
          handled=true;
          break;
        }
        handled=false;
        break;
      }
    case R.id.share:
      {
        String text="";
        if ((this.audioService != null) && (this.audioService.hasCurrentTrack()))
        {
          String nowPlaying=this.audioService.getNowPlayingText();
          if((nowPlaying!=null)&&(nowPlaying.length()>0)&&(!nowPlaying.equals(getString(R.string.no_track))))
          {
            text=getString(R.string.listening_to,nowPlaying);
          }
          AudioItem audioItem1=this.audioService.getCurrentItem();
          if((audioItem1!=null)&&(audioItem1.isRemote()))
          {
            if(text.length()>0)
            {
              text=text + " ";
            }
            text=text+audioItem1.uri;
          }
        }
        else if((this.playlist!=null)&&(this.playlist.getCurrentIndex()!=-1))
        {
          text=getNowPlayingText(this.playlist.getCurrentItem());
        }
        String sharetext=text.length()==0?getString(R.string.listening_to,AppInfo.getAppName(this, this.appNameId)):text;
        Intent intent = new Intent("android.intent.action.SEND");
        intent.setType("text/plain");
        intent.putExtra("android.intent.extra.TEXT", sharetext);
        startActivity(intent);
        handled=true;
        break;
      }
    case R.id.shuffle_mode_off:
      {
        setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
        handled=false;
        break;
      }
    case R.id.shuffle_mode_on:
      {
        setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
        handled=false;
        break;
      }
    case R.id.stop:
      {
        if(this.audioService!=null)
        {
          Intent intent=new Intent(this.audioService.getStopAction(),null,this,this.audioService.getClass());
          startService(intent);
        }
        handled=true;
        break;
      }
    default:
      handled=false;
      break;
    }
    if (!handled)
    {
      return super.onOptionsItemSelected(item);
    }
    return true;
  }

  @Override
  protected void onPause()
  {
    super.onPause();
    savePlaybackState();
    this.retainingInstance = false;
  }

  @Override
  protected void onPrepareDialog(int paramInt, Dialog paramDialog)
  {
    super.onPrepareDialog(paramInt, paramDialog);
    View view;
    TextView contentTextView;
    if(paramInt==2)
    {
      if((this.showingTrackInfo)&&(this.trackInfoView!=null))
      {
        contentTextView=(TextView)this.trackInfoView.findViewById(R.id.title_text);
        if(contentTextView!=null)
        {
          if((this.trackInfoTitle!=null)&&(this.trackInfoTitle.length()>0))
          {
            contentTextView.setText(this.trackInfoTitle);
          }
          else
          {
            contentTextView.setText(getString(R.string.track_has_no_title));
          }
        }
        view=this.trackInfoView.findViewById(R.id.artist_heading);
        View view2=this.trackInfoView.findViewById(R.id.artist_line);
        TextView view3=(TextView)this.trackInfoView.findViewById(R.id.artist_text);
        if((this.trackInfoArtist!=null)&&(this.trackInfoArtist.length()>0))
        {
          if(view!=null)
          {
            view.setVisibility(View.VISIBLE);
          }
          if(view2!=null)
          {
            view2.setVisibility(View.VISIBLE);
          }
          if(view3!=null)
          {
            view3.setText(this.trackInfoArtist);
            view3.setVisibility(View.VISIBLE);
          }
        }
        else
        {
          if(view!=null)
          {
            view.setVisibility(View.GONE);
          }
          if(view2!=null)
          {
            view2.setVisibility(View.GONE);
          }
          if(view3!=null)
          {
            view3.setVisibility(View.GONE);
          }
        }
        view=this.trackInfoView.findViewById(R.id.album_heading);
        view2=this.trackInfoView.findViewById(R.id.album_line);
        view3=(TextView)this.trackInfoView.findViewById(R.id.album_text);
        if((this.trackInfoAlbum!=null)&&(this.trackInfoAlbum.length()>0))
        {
          if(view!=null)
          {
            view.setVisibility(View.VISIBLE);
          }
          if(view2!=null)
          {
            view2.setVisibility(View.VISIBLE);
          }
          if(view3!=null)
          {
            view3.setText(this.trackInfoAlbum);
            view3.setVisibility(View.VISIBLE);
          }
        }
        else
        {
          if(view!=null)
          {
            view.setVisibility(View.GONE);
          }
          if(view2!=null)
          {
            view2.setVisibility(View.GONE);
          }
          if(view3!=null)
          {
            view3.setVisibility(View.GONE);
          }
        }
        view=this.trackInfoView.findViewById(R.id.year_heading);
        view2=this.trackInfoView.findViewById(R.id.year_line);
        view3=(TextView)this.trackInfoView.findViewById(R.id.year_text);
        if((this.trackInfoYear!=null)&&(this.trackInfoYear.length()>0))
        {
          if(view!=null)
          {
            view.setVisibility(View.VISIBLE);
          }
          if(view2!=null)
          {
            view2.setVisibility(View.VISIBLE);
          }
          if(view3!=null)
          {
            view3.setText(this.trackInfoYear);
            view3.setVisibility(View.VISIBLE);
          }
        }
        else
        {
          if(view!=null)
          {
            view.setVisibility(View.GONE);
          }
          if(view2!=null)
          {
            view2.setVisibility(View.GONE);
          }
          if(view3!=null)
          {
            view3.setVisibility(View.GONE);
          }
        }
        view=this.trackInfoView.findViewById(R.id.shoutcast_heading);
        view2=this.trackInfoView.findViewById(R.id.shoutcast_line);
        view3=(TextView)this.trackInfoView.findViewById(R.id.shoutcast_text);
        if((this.trackInfoShoutcast!=null)&&(this.trackInfoShoutcast.length()>0))
        {
          if(view!=null)
          {
            view.setVisibility(View.VISIBLE);
          }
          if(view2!=null)
          {
            view2.setVisibility(View.VISIBLE);
          }
          if(view3!=null)
          {
            view3.setText(this.trackInfoShoutcast);
            view3.setVisibility(View.VISIBLE);
          }
        }
        else
        {
          if(view!=null)
          {
            view.setVisibility(View.GONE);
          }
          if(view2!=null)
          {
            view2.setVisibility(View.GONE);
          }
          if(view3!=null)
          {
            view3.setVisibility(View.GONE);
          }
        }
        view=this.trackInfoView.findViewById(R.id.description_heading);
        view2=this.trackInfoView.findViewById(R.id.description_line);
        view3=(TextView)this.trackInfoView.findViewById(R.id.description_text);
        if((this.trackInfoDescription!=null)&&(this.trackInfoDescription.length()>0))
        {
          if(view!=null)
          {
            view.setVisibility(View.VISIBLE);
          }
          if(view2!=null)
          {
            view2.setVisibility(View.VISIBLE);
          }
          if(view3!=null)
          {
            view3.setText(this.trackInfoDescription);
            view3.setVisibility(View.VISIBLE);
            final ScrollView scroller = (ScrollView) this.trackInfoView.findViewById(R.id.scrollview);
            if (scroller != null) {
              scroller.post(new Runnable()
              {
                @Override
                public final void run() {
                  scroller.scrollTo(0, Radio191242.this.trackInfoScrollY);
                }
              });
            }
            return;
          }
        }
        else
        {
          if(view!=null)
          {
            view.setVisibility(View.GONE);
          }
          if(view2!=null)
          {
            view2.setVisibility(View.GONE);
          }
          if(view3!=null)
          {
            view3.setVisibility(View.GONE);
          }
        }
        return;
      }
    }
    else if(paramInt==3)
    {
      final AudioItem audioItem=this.pendingTrackItem;
      if(audioItem!=null)
      {
        // Live streams are queried with StreamInfoTask unless isNewUrl rejects the URI, in which
        // case empty info is shown at once.
        if(audioItem.type.isLiveStream())
        {
          if(this.isNewUrl(audioItem.uri))
          {
            this.pendingTrackItem=audioItem;
            StreamInfoTask task=new StreamInfoTask(new Radio191242TrackLoadListener(this,audioItem));
            this.trackInfoTask=task;
            task.execute(new String[]{audioItem.uri});
            return;
          }
          showTrackInfo(audioItem,TrackInfo2.empty());
          return;
        }
        this.pendingTrackItem=audioItem;
        TrackInfoCallback listener=new Radio191242TrackInfoCallback(this,audioItem);
        if(audioItem.isAsset())
        {
          AssetInfoTask assetTask = new AssetInfoTask(listener);
          this.trackInfoTask = assetTask;
          try
          {
            String str1 = audioItem.uri;
            // Asset paths are relative to the playlist folder when there is one.
            String folder = (this.playlist != null) ? this.playlist.folder : null;
            String assetFile;
            if ((folder != null) && (!"".equals(folder)))
            {
              assetFile = folder + "/" + str1;
            }
            else
            {
              assetFile = str1;
            }
            assetTask.execute(new AssetFileDescriptor[]{getAssets().openFd(assetFile)});
            return;
          }
          catch(IOException e)
          {
            e.printStackTrace();
            this.trackInfoTask=null;
            this.pendingTrackItem=null;
            // The fallback is posted, so the dialog is not shown while it is still being prepared.
            if(this.mainHandler!=null)
            {
              this.mainHandler.post(new Radio191242ClearTrackInfo(this,audioItem));
            }
            return;
          }
        }
        // Items that are neither live streams nor assets are fetched by URI with RemoteInfoTask.
        RemoteInfoTask remoteTask = new RemoteInfoTask(listener);
        this.trackInfoTask = remoteTask;
        remoteTask.execute(new String[]{audioItem.uri});
        return;
      }
      // There is no pending item, for example after a process restart. The empty progress dialog
      // is removed on the next loop and a toast says so.
      if (this.mainHandler != null)
      {
        this.mainHandler.post(new Radio191242TrackInfoError(this));
      }
    }
  }

  @Override
  public boolean onPrepareOptionsMenu(Menu menu)
  {
    return super.onPrepareOptionsMenu(menu);
  }

  @Override
  public void onRequestPermissionsResult(int paramInt, String[] permissions, int[] grantResults)
  {
    switch(paramInt)
    {
      case 1:
        if((grantResults.length>0)&&(grantResults[0]==PackageManager.PERMISSION_GRANTED))
        {
          startSetRingtone(this.pendingPermissionTarget,1);
        }
        break;
      case 2:
        if((grantResults.length>0)&&(grantResults[0]==PackageManager.PERMISSION_GRANTED))
        {
          startSetRingtone(this.pendingPermissionTarget,2);
        }
        break;
      case 3:
        if((grantResults.length>0)&&(grantResults[0]==PackageManager.PERMISSION_GRANTED))
        {
          startSetRingtone(this.pendingPermissionTarget,4);
        }
        break;
      default:
        super.onRequestPermissionsResult(paramInt,permissions,grantResults);
        break;
    }
    this.pendingPermissionType=-1;
    this.pendingPermissionTarget=-1;
  }

  @Override
  protected void onRestart()
  {
    super.onRestart();
    if(this.playlistExpandable)
    {
      AdHelper.resume();
      PlaylistStatus status=Radio191242_PlaylistManager.getStatus(this);
      if(status==PlaylistStatus.EXPANDED)
      {
        this.expandPlaylist();
        return;
      }
      if(status==PlaylistStatus.SAVED)
      {
        this.startPlaylistLoad(86400000L);
      }
    }
  }

  @Override
  protected void onRestoreInstanceState(Bundle paramBundle)
  {
    super.onRestoreInstanceState(paramBundle);
  }

  @Override
  protected void onResume()
  {
    super.onResume();
  }

  @Override
  public Object onRetainCustomNonConfigurationInstance()
  {
    this.retainingInstance=true;
    return super.onRetainCustomNonConfigurationInstance();
  }

  @Override
  public void onSaveInstanceState(Bundle paramBundle)
  {
    super.onSaveInstanceState(paramBundle);
    if(this.pendingTrackItem!=null)
    {
      paramBundle.putParcelable("GettingTrackInfo",this.pendingTrackItem);
    }
    paramBundle.putString("LastBad7Html",this.lastBad7Html);
    paramBundle.putBoolean("ShowingTrackInfo",this.showingTrackInfo);
    if((this.showingTrackInfo)&&(this.trackInfoView!=null))
    {
      View scrollView=this.trackInfoView.findViewById(R.id.scrollview);
      if(scrollView!=null)
      {
        this.trackInfoScrollY=scrollView.getScrollY();
        paramBundle.putInt("TrackInfoScrollY",this.trackInfoScrollY);
      }
    }
    paramBundle.putString("TrackInfoTitle",this.trackInfoTitle);
    paramBundle.putString("TrackInfoAlbum",this.trackInfoAlbum);
    paramBundle.putString("TrackInfoArtist",this.trackInfoArtist);
    paramBundle.putString("TrackInfoYear",this.trackInfoYear);
    paramBundle.putString("TrackInfoShoutcast",this.trackInfoShoutcast);
    paramBundle.putString("TrackInfoDescription",this.trackInfoDescription);
    paramBundle.putBoolean("StartProgressWhenActionReady",this.progressWhenReady);
    paramBundle.putBoolean("NeedRefreshAction",this.needRefreshAction);
    paramBundle.putBoolean("PlaylistIsExpandable",this.playlistExpandable);
    paramBundle.putString("StatusText",this.statusText);
  }

  @Override
  protected void onStart()
  {
    super.onStart();
    this.playerType = PodcastPreferences.getPlayerType(this);
    if((!this.serviceBound)&&(!this.serviceBinding))
    {
      this.serviceBinding=true;
      Intent start=new Intent("com.mivorio.dev666623.app682680.audio.action.START",null,this,AudioService.class);
      start.putExtra("com.mivorio.dev666623.app682680.extra.PLAYER_TYPE",3);
      bindService(start,this.audioServiceConnection,1);
      bindService(new Intent(this,AudioCacheService.class),this.cacheServiceConnection,Context.BIND_AUTO_CREATE);
    }
    if(this.audioServiceReceiver==null)
    {
      IntentFilter filter=new IntentFilter("com.mivorio.dev666623.app682680.broadcast.STATE_CHANGED");
      filter.addAction("com.mivorio.dev666623.app682680.broadcast.NOW_PLAYING_TEXT_CHANGED");
      filter.addAction("com.mivorio.dev666623.app682680.broadcast.POSITION_CHANGED");
      filter.addAction("com.mivorio.dev666623.app682680.broadcast.TRACK_CHANGED");
      filter.addAction("com.mivorio.dev666623.app682680.broadcast.ERROR");
      filter.addCategory("android.intent.category.DEFAULT");
      this.audioServiceReceiver=new AudioServiceReceiver();
      if(this.audioServiceReceiver!=null)
      {
        this.lbm.registerReceiver(this.audioServiceReceiver,filter);
      }
    }
    if(this.setRingtoneReceiver==null)
    {
      IntentFilter filter=new IntentFilter("com.mivorio.dev666623.app682680.SetRingtoneService.RINGTONE_SET");
      filter.addAction("com.mivorio.dev666623.app682680.SetRingtoneService.ERROR");
      filter.addCategory("android.intent.category.DEFAULT");
      this.setRingtoneReceiver=new SetRingtoneReceiver();
      if(this.setRingtoneReceiver!=null)
      {
        this.lbm.registerReceiver(this.setRingtoneReceiver,filter);
      }
    }
    if(this.playlistManagerReceiver==null)
    {
      IntentFilter filter=new IntentFilter("com.mivorio.dev666623.app682680.Radio191242.PlaylistManager.broadcast.PLAYLIST_LOADED");
      filter.addAction("com.mivorio.dev666623.app682680.Radio191242.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
      filter.addAction("com.mivorio.dev666623.app682680.Radio191242.PlaylistManager.broadcast.PLAYLIST_SAVED");
      filter.addAction("com.mivorio.dev666623.app682680.Radio191242.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
      filter.addAction("com.mivorio.dev666623.app682680.Radio191242.PlaylistManager.broadcast.ERROR");
      filter.addCategory("android.intent.category.DEFAULT");
      this.playlistManagerReceiver=new PlaylistManagerReceiver();
      if(this.playlistManagerReceiver!=null)
      {
        this.lbm.registerReceiver(this.playlistManagerReceiver,filter);
      }
    }
    updatePlaybackViews();
  }

  @Override
  protected void onStop()
  {
    super.onStop();
    if((this.playlistExpandable)&&(!Radio191242_PlaylistManager.isSavingOrExpanding(this)))
    {
      savePlaylist();
    }
    if(this.cacheSyncTask!=null)
    {
      this.cacheSyncTask.cancel(true);
      this.cacheSyncTask=null;
    }
    if(this.cacheBound)
    {
      unbindService(cacheServiceConnection);
      this.cacheBound=false;
    }
    if(this.serviceBound)
    {
      unbindService(audioServiceConnection);
      this.serviceBound=false;
      this.serviceBinding=false;
    }
    if(this.audioServiceReceiver!=null)
    {
      this.lbm.unregisterReceiver(this.audioServiceReceiver);
      this.audioServiceReceiver=null;
    }
    if(this.setRingtoneReceiver!=null)
    {
      this.lbm.unregisterReceiver(this.setRingtoneReceiver);
      this.setRingtoneReceiver=null;
    }
    if(this.playlistManagerReceiver!=null)
    {
      this.lbm.unregisterReceiver(this.playlistManagerReceiver);
      this.playlistManagerReceiver=null;
    }
    this.trackTitleView=null;
    this.seekBar=null;
    hideRefreshProgress();
  }

  @Override
  protected void onToolbarSwatchReady(int paramInt1, int paramInt2)
  {
    if(paramInt1!=-1)
    {
      this.toolbarColor=paramInt1;
      LinearLayout linearLayout=(LinearLayout)findViewById(R.id.music_controls);
      if(linearLayout!=null)
      {
        linearLayout.setBackgroundColor(this.toolbarColor);
      }
    }
    applyToolbarTheme(paramInt2);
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
}
