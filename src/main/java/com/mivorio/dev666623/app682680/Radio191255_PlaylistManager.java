/*
 * Loads a stored playlist, expands the loaded playlist from string-array resources and saves it,
 * handling one queued intent at a time on the IntentService worker thread. Each outcome goes out
 * as a local broadcast. The current status is kept in a volatile field and also written to private
 * shared preferences, so static helpers can read it from other components without a service
 * instance. The playlist passes between the load, expand and save actions through a static field,
 * so expand and save act on whatever a prior load or setLoadedPlaylist left there. Cancellation
 * arrives through onStartCommand on the main thread, which flags the in-flight loader or expander
 * while the worker is still running.
 */
package com.mivorio.dev666623.app682680;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Radio191255_PlaylistManager extends IntentService {
  // Intent actions
  protected static final String ACTION_PREFIX = "com.mivorio.dev666623.app682680.Radio191255.PlaylistManager.";  
  /**
   * ACTION_LOAD reads EXTRA_FILENAME and EXTRA_MAX_AGE_IN_MILLISECS. ACTION_EXPAND reads the four
   * resource-id extras plus the optional save extras. ACTION_SAVE reads EXTRA_FILENAME.
   */
  protected static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
  protected static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
  protected static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
  protected static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";

  // Broadcasts
  protected static final String BROADCAST_ERROR = ACTION_PREFIX + "broadcast.ERROR";
  protected static final String BROADCAST_PLAYLIST_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_LOADED";
  protected static final String BROADCAST_PLAYLIST_NOT_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
  protected static final String BROADCAST_PLAYLIST_EXPANDED = ACTION_PREFIX + "broadcast.PLAYLIST_EXPANDED";
  protected static final String BROADCAST_PLAYLIST_SAVED = ACTION_PREFIX + "broadcast.PLAYLIST_SAVED";

  // Broadcast intent fields
  protected static final String EXTRA_PREFIX = "com.mivorio.dev666623.app682680.PlaylistManager.extra.";
  /**
   * These are ids of string-array resources passed to getStringArray during expansion; callers
   * must supply all four.
   */
  protected static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "FILES_RES_ID";
  protected static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "TITLES_RES_ID";
  protected static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "DESCRIPTIONS_RES_ID";
  protected static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "TRACK_TYPES_RES_ID";
  protected static final String EXTRA_SAVE_AFTER_EXPANSION = EXTRA_PREFIX + "SAVE_AFTER_EXPANDING";
  protected static final String EXTRA_FILENAME = EXTRA_PREFIX + "FILENAME";
  protected static final String EXTRA_STATUS = EXTRA_PREFIX + "STATUS";
  protected static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "PLAYLIST_ID";
  protected static final String EXTRA_MAX_AGE_IN_MILLISECS = EXTRA_PREFIX + "MAX_AGE_MILLISECS";
  
  /**
   * 1000 * 60 * 60 * 24 = 86,400,000 ms, the default maximum age for a load when the intent has no
   * max-age extra.
   */
  protected static final long MILLISECS_PER_DAY = 1000l * 60l * 60l * 24l;

  private static final String SHARED_PREFS_NAME = "com.mivorio.dev666623.app682680.Radio191255.PlaylistManager";
  private static final String SHARED_PREFS_KEY_STATUS = "STATUS";  
  
  /**
   * Static, so it outlives a single service instance and is what getLoadedPlaylist returns to
   * other classes.
   */
  private static Playlist loadedPlaylist = null;
 
  private LocalBroadcastManager broadcastManager;
  
  /**
   * These fields are volatile because onStartCommand and onDestroy write them on the main thread
   * while onHandleIntent reads them on the worker thread.
   */
  private volatile PlaylistStatus status = null;
  private volatile boolean cancelled;
  private volatile Playlist.PlaylistLoader playlistFile;
  private volatile Playlist.PlaylistExpander playlistExpander;
  
  public Radio191255_PlaylistManager() {
    super("Radio191255_PlaylistManager");
    // UNKNOWN is set only in memory here; shared preferences keep the last status written by any
    // earlier instance.
    status = PlaylistStatus.UNKNOWN;
  }

  @Override
  protected void onHandleIntent(Intent intent) {
    // Dispatch on the action
    if(intent != null) {
      String action = intent.getAction();
      if(ACTION_LOAD.equals(action)) {
        setStatus(PlaylistStatus.LOADING);
        String filename = intent.getStringExtra(EXTRA_FILENAME);
        // createLoadIntent passes 0, which turns the staleness check off; an intent without the
        // extra gets one day.
        long maxAgeInMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_IN_MILLISECS, MILLISECS_PER_DAY);          
        if(filename != null && !"".equals(filename)) {
          Playlist playlist = null;      
          // Try to load the playlist from local storage
          playlist = loadPlaylist(filename, maxAgeInMillisecs);
          // Cancellation from any source wins over the load result and replaces whatever status
          // loadPlaylist set with CANCELLED_LOADING.
          if(cancelled || (playlistFile != null && playlistFile.isCancelled()) || (playlistExpander != null && playlistExpander.isCancelled())) {
            setStatus(PlaylistStatus.CANCELLED_LOADING);
            broadcastError(filename, null);
          }
          else if(playlist != null && playlist != null) {
            // Broadcast that the playlist was loaded
            Intent broadcastIntent = new Intent();
            broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
            // The static field is set before the broadcast, so receivers calling getLoadedPlaylist
            // see the new playlist.
            loadedPlaylist = playlist;
            broadcastIntent.putExtra(EXTRA_FILENAME, filename);
            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
            // Send the broadcast
            broadcastManager.sendBroadcast(broadcastIntent);
          }
          else {
            // Broadcast that the playlist was not loaded            
            Intent broadcastIntent = new Intent();
            broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
            // The status name lets receivers tell STALE apart from NOT_FOUND or ERROR_LOADING.
            broadcastIntent.putExtra(EXTRA_STATUS, status.name());
            broadcastIntent.putExtra(EXTRA_FILENAME, filename);
            // Send the broadcast
            broadcastManager.sendBroadcast(broadcastIntent);
          }
        }
        else {
          setStatus(PlaylistStatus.ERROR_LOADING);
          broadcastError(filename, null);
        }
      }
      else if(ACTION_EXPAND.equals(action)) {
        setStatus(PlaylistStatus.EXPANDING);      
        // Get the playlist ready for expanding
        Playlist playlistToExpand = loadedPlaylist;
        if(playlistToExpand != null) {
          Playlist playlist = null;
          String playlistId = playlistToExpand.id;
          // Get the various parameters required for expanding the playlist
          int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
          int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
          int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
          int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
          String saveFilename = intent.getStringExtra(EXTRA_FILENAME);
          // A null filename still passes this test, but savePlaylist then rejects it and reports
          // ERROR_SAVING. For example, a null filename with the flag true gives saveAfterExpanding
          // = true.
          boolean saveAfterExpanding = !"".equals(saveFilename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANSION, false);
          if(cancelled) {
            setStatus(PlaylistStatus.CANCELLED_EXPANDING);
            broadcastError(null, playlistToExpand.id);
            return;
          }
          else if(playlistToExpand != null) {
            Resources res = this.getResources();
            if(res != null) {
              // Position, repeat, shuffle and auto-play are copied onto the expander, so the
              // expanded playlist keeps the loaded playlist's playback state.
              playlistExpander = new Playlist.PlaylistExpander(playlistToExpand.id, playlistToExpand.title); 
              if(playlistExpander != null) {
                String[] filesArray = res.getStringArray(filesResId);
                String[] titlesArray = res.getStringArray(titlesResId);
                String[] descriptionsArray = res.getStringArray(descriptionsResId);
                String[] trackTypesArray = res.getStringArray(trackTypesResId);
                playlistExpander.currentIndex = playlistToExpand.currentIndex;
                playlistExpander.repeatMode = playlistToExpand.repeatMode;
                playlistExpander.shuffleMode = playlistToExpand.shuffleMode;
                playlistExpander.autoPlay = playlistToExpand.autoPlay;
                // Do the expanding
                playlist = playlistExpander.expand(filesArray, titlesArray, descriptionsArray, trackTypesArray).build();
              }
            }
          }
          // This is checked before the result, so an expansion cancelled from onStartCommand or
          // onDestroy is reported as cancelled even if build returned a playlist.
          if(playlistExpander != null && playlistExpander.isCancelled()) {
            setStatus(PlaylistStatus.CANCELLED_EXPANDING);
            broadcastError(null, playlistId);
          }
          else if(playlist != null) {
            setStatus(PlaylistStatus.EXPANDED);
            // AudioService receives the expanded playlist before the EXPANDED broadcast is sent.
            AudioService.onPlaylistExpanded(playlist);
            if(playlist != null) {
              Intent broadcastIntent = new Intent();
              broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
              broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
              loadedPlaylist = playlist;
              broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
              // Send the broadcast
              broadcastManager.sendBroadcast(broadcastIntent);
            }
            // The save runs after the EXPANDED broadcast, moving the status on to SAVING and then
            // SAVED or ERROR_SAVING.
            if(saveAfterExpanding)
              savePlaylist(playlist, saveFilename);
          }
          else {
            // Broadcast an error
            setStatus(PlaylistStatus.ERROR_EXPANDING);
            broadcastError(null, playlistId);
          }
        }
        else {
          // Nothing loaded to expand
          setStatus(PlaylistStatus.ERROR_EXPANDING);
          broadcastError(null, null);
        }
      }
      else if(ACTION_SAVE.equals(action)) {
        setStatus(PlaylistStatus.SAVING);
        String filename = intent.getStringExtra(EXTRA_FILENAME);
        // A null loaded playlist or an empty filename ends in ERROR_SAVING plus an error
        // broadcast.
        savePlaylist(loadedPlaylist, filename);
      }
      else if(ACTION_CANCEL.equals(action)) {
        // Cancellation is handled in onStartCommand
      }
    }
  }
  
  protected static Playlist getLoadedPlaylist() { return loadedPlaylist; }
  
  static void setLoadedPlaylist(Playlist playlist) { loadedPlaylist = playlist; }
  
  /**
   * These helpers read the persisted status, not the instance field, so the answer is the last
   * status written by any instance.
   */
  static boolean isExpanding(ContextWrapper context) { return (readStatus(context) == PlaylistStatus.EXPANDING); }
  
  static boolean isLoadingOrExpanding(ContextWrapper context) {
    PlaylistStatus status = readStatus(context);      
    return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
  }
  
  static boolean isSavingOrExpanding(ContextWrapper context) {
    PlaylistStatus status = readStatus(context);      
    return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
  }

  public static String getActionPrefix() { return ACTION_PREFIX; }

  @Override
  public void onCreate() {
    super.onCreate();
    // This is set in onCreate, which runs before any onHandleIntent, so every broadcast path has a
    // manager.
    broadcastManager = LocalBroadcastManager.getInstance(this);
  }

  @Override
  public void onDestroy() {
    // A loader is left alone while the status is SAVING. Otherwise a pending or running loader is
    // marked cancelled, and a pending or running expander is cancelled.
    if(status != PlaylistStatus.SAVING && playlistFile != null && (playlistFile.isPending() || playlistFile.isRunning()))
      playlistFile.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
    if(playlistExpander != null && (playlistExpander.isPending() == true || playlistExpander.isRunning() == true))
      playlistExpander.cancel();
    super.onDestroy();
  }

  @Override
  public int onStartCommand(Intent intent, int flags, int startId) {
    // Handle any cancellation
    if(intent != null) {
      String action = intent.getAction();
      if(ACTION_CANCEL.equals(action)) {
        // The flag is never cleared on this instance, so any LOAD or EXPAND this instance handles
        // afterwards also reports cancellation.
        cancelled = true;
        if(playlistFile != null)
          playlistFile.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        if(playlistExpander != null)
          playlistExpander.cancel();
        stopSelf();      
      }
    }
    // The super call queues the intent for onHandleIntent, including CANCEL, which onHandleIntent
    // ignores.
    return super.onStartCommand(intent, flags, startId);
  }
  
  static Intent createLoadIntent(Context context, String filename) {
    Intent intent = new Intent(ACTION_LOAD, null, context, Radio191255_PlaylistManager.class);
    intent.putExtra(EXTRA_FILENAME, filename);
    // A max age of 0 disables the staleness check, so any stored copy is accepted however old.
    intent.putExtra(EXTRA_MAX_AGE_IN_MILLISECS, 0L);
    return intent;
  }
  
  private Playlist loadPlaylist(String filename, long maxAgeInMillisecs) {
    Playlist playlist = null;            
    playlistFile = new Playlist.PlaylistLoader();              
    if(playlistFile != null) {              
      try {
        // Get the current time
        long nowInMillisecs = System.currentTimeMillis();
        // Try to open the file
        playlistFile.load(this, filename);
        // A cancelled load that has not failed leaves the status as LOADING; the caller's cancel
        // check then sets CANCELLED_LOADING.
        if(playlistFile.isCancelled() == true || playlistFile.hasFailed() == true) {
          if(playlistFile.hasFailed() == true)
            setStatus(PlaylistStatus.ERROR_LOADING);
          return playlist;          
        }
        // Age of the stored playlist
        long fileAgeInMillisecs = nowInMillisecs - playlistFile.timestamp;
        // See if the file is stale
        if(maxAgeInMillisecs > 0 && (fileAgeInMillisecs < 0 || fileAgeInMillisecs > maxAgeInMillisecs))
          setStatus(PlaylistStatus.STALE);
        else {
          // Try to get the playlist
          playlist = playlistFile.getPlaylist(this);
          setStatus(PlaylistStatus.FRESH);
          // Indicate that the new playlist is loaded
          AudioService.onPlaylistLoaded(playlist);
        }
      }
      catch(FileNotFoundException e) {
        // This catch sits above IOException because FileNotFoundException is its subclass; a
        // missing file is reported as NOT_FOUND rather than as an error.
        setStatus(PlaylistStatus.NOT_FOUND);
      }  
      catch(IOException e) {
        e.printStackTrace();
        setStatus(PlaylistStatus.ERROR_LOADING);
      }
    }
    return playlist;          
  }

  private void savePlaylist(Playlist playlist, String filename) {
    boolean errorOccurred = false;            
    if(playlist == null || filename == null || "".equals(filename))
      errorOccurred = true;
    else {
      setStatus(PlaylistStatus.SAVING);
      // playlistFile now refers to the saving loader, so a cancel during the save targets this
      // loader.
      playlistFile = new Playlist.PlaylistLoader(playlist);            
      if(playlistFile != null) {
        try {
          playlistFile.save(this, filename);
          setStatus(PlaylistStatus.SAVED);
          Intent intent = new Intent();
          intent.setAction(BROADCAST_PLAYLIST_SAVED);
          intent.addCategory(Intent.CATEGORY_DEFAULT);
          // Add the extras
          intent.putExtra(EXTRA_FILENAME, filename);
          // Broadcast the intent
          broadcastManager.sendBroadcast(intent);
        }
        catch(IOException e) {
          e.printStackTrace();
          errorOccurred = true;
        }        
      }
    }
    if(errorOccurred) {          
      // Every failure path reports the filename it was given, which may be null or empty.
      setStatus(PlaylistStatus.ERROR_SAVING);
      broadcastError(filename, null);
    }    
  }

  static PlaylistStatus readStatus(ContextWrapper context) {
    PlaylistStatus status = PlaylistStatus.UNKNOWN;      
    SharedPreferences sharedPrefs = context.getSharedPreferences(SHARED_PREFS_NAME, MODE_PRIVATE);
    if(sharedPrefs != null) {
      if(sharedPrefs.contains(SHARED_PREFS_KEY_STATUS))
        status = PlaylistStatus.valueOf(sharedPrefs.getString(SHARED_PREFS_KEY_STATUS, PlaylistStatus.UNKNOWN.name()));
    }
    return status;    
  }
  
  private void setStatus(PlaylistStatus status) {
    this.status = status;      
    SharedPreferences sharedPrefs = this.getSharedPreferences(SHARED_PREFS_NAME, MODE_PRIVATE);
    if(sharedPrefs != null) {
      SharedPreferences.Editor edit = sharedPrefs.edit(); 
      if(edit != null) {
        edit.putString(SHARED_PREFS_KEY_STATUS, status.name());        
        // commit writes synchronously, so a readStatus call made after setStatus returns sees the
        // new value.
        edit.commit();
      }
    }
  }
  
  private void broadcastError(String filename, String playlistId) {
    Intent intent = new Intent();
    intent.setAction(BROADCAST_ERROR);
    intent.addCategory(Intent.CATEGORY_DEFAULT);
    // Add the extras
    intent.putExtra(EXTRA_STATUS, status.name());
    if(filename != null)
      intent.putExtra(EXTRA_FILENAME, filename);
    if(playlistId != null)
      intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
    // Broadcast the intent
    broadcastManager.sendBroadcast(intent);    
  }
}
