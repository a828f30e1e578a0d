/*
 * An IntentService that loads, expands and saves playlists on its worker thread and reports each
 * outcome as a local broadcast. onHandleIntent dispatches on the action. LOAD reads a stored
 * playlist through PlaylistLoader and checks its age, EXPAND builds a new playlist from the
 * current one plus four string-array resources through PlaylistExpander, and SAVE writes the
 * current playlist. setStatus records every PlaylistStatus both in a field and in private shared
 * preferences, so other components can poll it through readStatus and the isXxx helpers. The
 * static currentPlaylist is shared by all of these: LOAD and EXPAND replace it, while EXPAND and
 * SAVE read it. CANCEL is handled in onStartCommand, which sets a flag and cancels the active
 * loader or expander; onHandleIntent checks these afterwards.
 */
package com.mivorio.dev666623.app682680;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import com.mivorio.dev666623.app682680.Playlist.PlaylistExpander;
import com.mivorio.dev666623.app682680.Playlist.PlaylistLoader;
import com.mivorio.dev666623.app682680.Playlist.PlaylistLoader.LoaderState;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Radio191238_PlaylistManager extends IntentService {

  /**
   * Builds an explicit LOAD intent for this service. The max-age extra is 0, which loadPlaylist
   * treats as accepting any age; this overrides the one-day default that onHandleIntent uses when
   * the extra is absent.
   */
  static Intent createLoadIntent(Context context, final String filename) {
    final Intent intent =
        new Intent("com.mivorio.dev666623.app682680.Radio191238.PlaylistManager.action.LOAD", null, context, Radio191238_PlaylistManager.class);
    intent.putExtra("com.mivorio.dev666623.app682680.PlaylistManager.extra.FILENAME", filename);
    intent.putExtra("com.mivorio.dev666623.app682680.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
    return intent;
  }

  /**
   * Returns the playlist only if loading succeeded and its age fits maxAgeMs; otherwise it returns
   * null and leaves STALE, ERROR_LOADING or NOT_FOUND as the status. The loader is kept in the
   * field so that onStartCommand can cancel it mid-load.
   */
  private Playlist loadPlaylist(final String filename, final long maxAgeMs) {
    Playlist playlist = null;
    loader = new PlaylistLoader();
    if (loader != null) {
      try {
        final long now = System.currentTimeMillis();
        loader.load(this, filename);
        if (!loader.isCancelled() && !loader.hasFailed()) {
          // With maxAgeMs 86400000, a playlist stored 2 hours before now has age 7200000 and is
          // accepted, while one stored 25 hours ago is STALE. A timestamp in the future gives a
          // negative age, which is rejected unless the limit is non-positive.
          final long age = (now - loader.timestamp);
          // A non-positive maximum age accepts a stored playlist of any age.
          if ((maxAgeMs <= 0) || ((age >= 0) && (age <= maxAgeMs))) {
            playlist = loader.getPlaylist(this);
            setStatus(PlaylistStatus.FRESH);
            // The audio service is told of the playlist here, before onHandleIntent makes it
            // current and broadcasts it.
            AudioService.onPlaylistLoaded(playlist);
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
    return playlist;
  }

  /**
   * Process-wide current playlist, shared between these static accessors and the worker thread's
   * LOAD, EXPAND and SAVE handling.
   */
  static Playlist getCurrentPlaylist() {
    return currentPlaylist;
  }

  static void setCurrentPlaylist(final Playlist playlist) {
    currentPlaylist = playlist;
  }

  /**
   * Reads the status last written by setStatus from the same preference file, or returns UNKNOWN
   * if none is stored. valueOf throws IllegalArgumentException if the stored text is not a
   * constant name.
   */
  static PlaylistStatus readStatus(final ContextWrapper context) {
    PlaylistStatus status = PlaylistStatus.UNKNOWN;
    final SharedPreferences prefs = context.getSharedPreferences("com.mivorio.dev666623.app682680.Radio191238.PlaylistManager", MODE_PRIVATE);
    if (prefs != null) {
      if (prefs.contains(PREF_KEY_STATUS)) {
        status = PlaylistStatus.valueOf(prefs.getString(PREF_KEY_STATUS, PlaylistStatus.UNKNOWN.name()));
      }
    }
    return status;
  }

  /**
   * Returns the dotted prefix that begins this service's preference file name and its action and
   * broadcast names.
   */
  public static String getPrefix() {
    return "com.mivorio.dev666623.app682680.Radio191238.PlaylistManager.";
  }

  static boolean isExpanding(final ContextWrapper context) {
    return (readStatus(context) == PlaylistStatus.EXPANDING);
  }

  /**
   * Like the other helpers, this reads the persisted status, so it works from any component
   * without binding to the service.
   */
  static boolean isLoadingOrExpanding(final ContextWrapper context) {
    final PlaylistStatus s = readStatus(context);
    return ((s == PlaylistStatus.LOADING) || (s == PlaylistStatus.EXPANDING));
  }

  static boolean isSavingOrExpanding(final ContextWrapper context) {
    final PlaylistStatus s = readStatus(context);
    return ((s == PlaylistStatus.SAVING) || (s == PlaylistStatus.EXPANDING));
  }

  /**
   * IntentService uses this name for its worker thread.
   */
  public Radio191238_PlaylistManager() {
    super("Radio191238_PlaylistManager");
  }

  /**
   * Handles each queued intent in turn on the worker thread. Every path ends by setting a status
   * and sending one broadcast, except SAVE (which reports through savePlaylist) and CANCEL.
   */
  @Override
  protected void onHandleIntent(Intent intent) {
    if (intent != null) {
      final String action = intent.getAction();

      if ("com.mivorio.dev666623.app682680.Radio191238.PlaylistManager.action.LOAD".equals(action)) {
        setStatus(PlaylistStatus.LOADING);
        final String filename = intent.getStringExtra("com.mivorio.dev666623.app682680.PlaylistManager.extra.FILENAME");
        // If the extra is missing, the maximum age defaults to 86400000 ms, one day.
        final long maxAgeMs = intent.getLongExtra("com.mivorio.dev666623.app682680.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000L);
        // A null or empty filename skips loading and is reported as ERROR_LOADING.
        if ((filename != null) && !"".equals(filename)) {
          final Playlist playlist = loadPlaylist(filename, maxAgeMs);
          // A result is reported only if no cancel arrived, whether it came through the flag or
          // through the loader or expander.
          if (!cancelled &&
              ((loader == null) || !loader.isCancelled()) &&
              ((expander == null) || !expander.isCancelled())) {
            if (playlist != null) {
              Intent broadcastIntent = new Intent();
              broadcastIntent.setAction("com.mivorio.dev666623.app682680.Radio191238.PlaylistManager.broadcast.PLAYLIST_LOADED");
              broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
              if (playlist != null) {
                currentPlaylist = playlist;
                broadcastIntent.putExtra("com.mivorio.dev666623.app682680.PlaylistManager.extra.FILENAME", filename);
                broadcastIntent.putExtra("com.mivorio.dev666623.app682680.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
                broadcastManager.sendBroadcast(broadcastIntent);
              }
            } else {
              Intent broadcastIntent = new Intent();
              broadcastIntent.setAction("com.mivorio.dev666623.app682680.Radio191238.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
              broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
              // The status left by loadPlaylist, such as STALE or NOT_FOUND, tells receivers why
              // nothing was loaded.
              broadcastIntent.putExtra("com.mivorio.dev666623.app682680.PlaylistManager.extra.STATUS", status.name());
              broadcastIntent.putExtra("com.mivorio.dev666623.app682680.PlaylistManager.extra.FILENAME", filename);
              broadcastManager.sendBroadcast(broadcastIntent);
            }
          } else {
            setStatus(PlaylistStatus.CANCELLED_LOADING);
            broadcastError(filename, null);
          }
        } else {
          setStatus(PlaylistStatus.ERROR_LOADING);
          broadcastError(filename, null);
        }
      } else if ("com.mivorio.dev666623.app682680.Radio191238.PlaylistManager.action.EXPAND".equals(action)) {
        setStatus(PlaylistStatus.EXPANDING);
        // Expansion starts from the current playlist; with none, it fails with ERROR_EXPANDING and
        // an error broadcast that carries no ids.
        final Playlist source = currentPlaylist;
        if (source != null) {
          final String sourcePlaylistId = source.id;
          // All four array ids are required, since each one is passed to getStringArray.
          final int filesResId = intent.getIntExtra("com.mivorio.dev666623.app682680.PlaylistManager.extra.FILES_RES_ID", 0);
          final int titlesResId = intent.getIntExtra("com.mivorio.dev666623.app682680.PlaylistManager.extra.TITLES_RES_ID", 0);
          final int descriptionsResId = intent.getIntExtra("com.mivorio.dev666623.app682680.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
          final int trackTypesResId = intent.getIntExtra("com.mivorio.dev666623.app682680.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
          final String saveFilename = intent.getStringExtra("com.mivorio.dev666623.app682680.PlaylistManager.extra.FILENAME");
          // A null filename still passes the empty check, so saving is attempted; savePlaylist
          // then rejects it with ERROR_SAVING.
          final boolean saveFile = !"".equals(saveFilename) && intent.getBooleanExtra("com.mivorio.dev666623.app682680.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
          Playlist dest;
          // A cancel that arrived before expansion began is reported here, and the status it sets
          // stops a second report below.
          if (cancelled) {
            setStatus(PlaylistStatus.CANCELLED_EXPANDING);
            broadcastError(null, source.id);
            dest = null;
          } else if (source != null) {
            final Resources resources = getResources();
            if (resources != null) {
              expander = new PlaylistExpander(source.id, source.title);
              if (expander != null) {
                final String[] files = resources.getStringArray(filesResId);
                final String[] titles = resources.getStringArray(titlesResId);
                final String[] descriptions = resources.getStringArray(descriptionsResId);
                final String[] trackTypes = resources.getStringArray(trackTypesResId);
                // The local reference keeps this call on the same expander even if the field is
                // reassigned meanwhile.
                final PlaylistExpander currentExpander = expander;
                currentExpander.description = source.description;
                currentExpander.author = source.author;
                currentExpander.imageUrl = source.imageUrl;
                currentExpander.category = source.category;
                dest = currentExpander.expand(files, titles, descriptions, trackTypes).build();
              } else {
                dest = null;
              }
            } else {
              dest = null;
            }
          } else {
            dest = null;
          }
          if (status == PlaylistStatus.CANCELLED_EXPANDING) {
            // Cancellation was already reported above.
          } else if ((expander != null) && expander.isCancelled()) {
            setStatus(PlaylistStatus.CANCELLED_EXPANDING);
            broadcastError(null, sourcePlaylistId);
          } else if (dest != null) {
            setStatus(PlaylistStatus.EXPANDED);
            // The listener is given the expanded playlist, which replaces the source as current
            // just below.
            AudioService.onPlaylistExpanded(dest);
            if (dest != null) {
              Intent broadcastIntent = new Intent();
              broadcastIntent.setAction("com.mivorio.dev666623.app682680.Radio191238.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
              broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
              // Set before sending, so a receiver calling getCurrentPlaylist gets the playlist
              // whose id the broadcast carries.
              currentPlaylist = dest;
              broadcastIntent.putExtra("com.mivorio.dev666623.app682680.PlaylistManager.extra.PLAYLIST_ID", dest.id);
              broadcastManager.sendBroadcast(broadcastIntent);
            }
            // Saving replaces the loader field with a new PlaylistLoader wrapping the expanded
            // playlist.
            if (saveFile) {
              savePlaylist(dest, saveFilename);
            }
          } else {
            setStatus(PlaylistStatus.ERROR_EXPANDING);
            broadcastError(null, sourcePlaylistId);
          }
        } else {
          setStatus(PlaylistStatus.ERROR_EXPANDING);
          broadcastError(null, null);
        }
      } else if ("com.mivorio.dev666623.app682680.Radio191238.PlaylistManager.action.SAVE".equals(action)) {
        // savePlaylist itself handles a null current playlist or filename.
        setStatus(PlaylistStatus.SAVING);
        final Playlist playlist = currentPlaylist;
        final String filename = intent.getStringExtra("com.mivorio.dev666623.app682680.PlaylistManager.extra.FILENAME");
        savePlaylist(playlist, filename);
      } else if ("com.mivorio.dev666623.app682680.Radio191238.PlaylistManager.action.CANCEL".equals(action)) {
        //Handled in onStartCommand()
      }
    }
  }

  /**
   * Runs on the main thread as each intent arrives, so CANCEL takes effect while the worker is
   * still busy. The cancelled flag is not reset in this class, so later LOAD or EXPAND intents
   * handled by the same instance are reported as cancelled. The CANCEL intent is still queued
   * through super, and onHandleIntent ignores it.
   */
  @Override
  public int onStartCommand(final Intent intent, final int flags, final int startId) {
    final String action = ((intent == null) ? null : intent.getAction());
    if ("com.mivorio.dev666623.app682680.Radio191238.PlaylistManager.action.CANCEL".equals(action)) {
      cancelled = true;
      if (loader != null) {
        // The loader is cancelled by writing its state field directly.
        final LoaderState state = loader.state;
        if (state != LoaderState.CANCELLED) {
          loader.state = LoaderState.CANCELLED;
        }
      }
      if (expander != null) {
        expander.cancel();
      }
      stopSelf();
    }
    return super.onStartCommand(intent, flags, startId);
  }

  @Override
  public void onCreate() {
    super.onCreate();
    // Created before any intent is handled, so every broadcast method can use it.
    broadcastManager = LocalBroadcastManager.getInstance(this);
  }

  /**
   * Cancels loading or expansion that is still pending or running when the service stops.
   */
  @Override
  public void onDestroy() {
    // A loader that is still saving is left to finish.
    if (status != PlaylistStatus.SAVING && loader != null) {
      if (loader.isPending() || loader.isRunning()) {
        loader.state = LoaderState.CANCELLED;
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
   * Updates the field first, then persists the status with commit, which writes synchronously, so
   * readStatus in another component sees it once this returns.
   */
  private void setStatus(final PlaylistStatus status) {
    this.status = status;
    final SharedPreferences prefs = getSharedPreferences("com.mivorio.dev666623.app682680.Radio191238.PlaylistManager", MODE_PRIVATE);
    if (prefs != null) {
      final SharedPreferences.Editor editor = prefs.edit();
      if (editor != null) {
        editor.putString(PREF_KEY_STATUS, status.name());
        editor.commit();
      }
    }
  }


  /**
   * Sends ERROR with the current status name, adding the filename or playlist id only when it is
   * non-null.
   */
  private void broadcastError(final String filename, final String playlistId) {
    final Intent intent = new Intent();
    intent.setAction("com.mivorio.dev666623.app682680.Radio191238.PlaylistManager.broadcast.ERROR");
    intent.addCategory(Intent.CATEGORY_DEFAULT);
    intent.putExtra("com.mivorio.dev666623.app682680.PlaylistManager.extra.STATUS", status.name());
    if (filename != null) {
      intent.putExtra("com.mivorio.dev666623.app682680.PlaylistManager.extra.FILENAME", filename);
    }
    if (playlistId != null) {
      intent.putExtra("com.mivorio.dev666623.app682680.PlaylistManager.extra.PLAYLIST_ID", playlistId);
    }
    broadcastManager.sendBroadcast(intent);
  }

  /**
   * Fails at once on a null playlist or a null or empty filename. Otherwise it writes through a
   * new PlaylistLoader, reporting SAVED with a PLAYLIST_SAVED broadcast, or ERROR_SAVING if an
   * IOException occurs.
   */
  private void savePlaylist(final Playlist playlist, final String filename) {
    boolean fail = (playlist == null || filename == null || "".equals(filename));
    if (!fail) {
      setStatus(PlaylistStatus.SAVING);
      loader = new PlaylistLoader(playlist);
      if (loader == null) {
        return;
      }
      try {
        loader.save(this, filename);
        setStatus(PlaylistStatus.SAVED);
        final Intent intent = new Intent();
        intent.setAction("com.mivorio.dev666623.app682680.Radio191238.PlaylistManager.broadcast.PLAYLIST_SAVED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.mivorio.dev666623.app682680.PlaylistManager.extra.FILENAME", filename);
        broadcastManager.sendBroadcast(intent);
      } catch (IOException e) {
        e.printStackTrace();
        fail = true;
      }
    }
    if (fail) {
      setStatus(PlaylistStatus.ERROR_SAVING);
      broadcastError(filename, null);
    }
  }


  /**
   * Volatile because the worker thread writes it while onDestroy reads it on the main thread.
   */
  private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
  /**
   * Static, so it outlives any one service instance.
   */
  static private Playlist currentPlaylist;
  private LocalBroadcastManager broadcastManager;
  /**
   * The worker thread assigns this and the next two fields, while onStartCommand and onDestroy
   * read or change them on the main thread.
   */
  private volatile PlaylistLoader loader;
  private volatile PlaylistExpander expander;
  private volatile boolean cancelled;


  static private final String PREF_KEY_STATUS = "STATUS";

}
