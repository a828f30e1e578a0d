/*
 * Runs playlist load, expand and save jobs one at a time on the IntentService worker thread,
 * choosing the job from the intent action. A load reads a file through Playlist.PlaylistLoader and
 * rejects it when it is older than the requested age. An expand rebuilds the current playlist from
 * four string-array resources through Playlist.PlaylistExpander, and a save writes the current
 * playlist to a file. The static currentPlaylist carries each job's result to the next, while
 * every step stores its PlaylistStatus in a private preferences file for the static is... helpers
 * and reports its outcome in a local broadcast. A cancel intent is caught in onStartCommand on the
 * main thread and flags the loader and expander the worker is using.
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

public class Radio191242_PlaylistManager extends IntentService
{
   // Preference file
   private static final String PREFS_FILENAME = "com.mivorio.dev666623.app682680.Radio191242.PlaylistManager";

   // Preference keys
   private static final String PREF_STATUS = "STATUS";

   // Prefix applied to all intent actions handled by this class
   private static final String ACTION_PREFIX = "com.mivorio.dev666623.app682680.Radio191242.PlaylistManager.";

   // Actions handled directly by this class
   private static final String ACTION_LOAD 	= ACTION_PREFIX + "action.LOAD";
   private static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
   private static final String ACTION_SAVE 	= ACTION_PREFIX + "action.SAVE";
   private static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";

   // Intent extras
   private static final String EXTRA_FILENAME							= "com.mivorio.dev666623.app682680.PlaylistManager.extra.FILENAME";
   private static final String EXTRA_MAX_AGE_MILLISECS					= "com.mivorio.dev666623.app682680.PlaylistManager.extra.MAX_AGE_MILLISECS";
   private static final String EXTRA_PLAYLIST_ID						= "com.mivorio.dev666623.app682680.PlaylistManager.extra.PLAYLIST_ID";

   private static final String EXTRA_FILES_RES_ID						= "com.mivorio.dev666623.app682680.PlaylistManager.extra.FILES_RES_ID";
   private static final String EXTRA_TITLES_RES_ID						= "com.mivorio.dev666623.app682680.PlaylistManager.extra.TITLES_RES_ID";
   private static final String EXTRA_DESCRIPTIONS_RES_ID				= "com.mivorio.dev666623.app682680.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
   private static final String EXTRA_TRACK_TYPES_RES_ID				    = "com.mivorio.dev666623.app682680.PlaylistManager.extra.TRACK_TYPES_RES_ID";
   private static final String EXTRA_SAVE_AFTER_EXPANDING				= "com.mivorio.dev666623.app682680.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
   private static final String EXTRA_STATUS								= "com.mivorio.dev666623.app682680.PlaylistManager.extra.STATUS";

   private static final String ACTION_PLAYLIST_LOADED			= "com.mivorio.dev666623.app682680.Radio191242.PlaylistManager.broadcast.PLAYLIST_LOADED";
   private static final String ACTION_PLAYLIST_NOT_LOADED		= "com.mivorio.dev666623.app682680.Radio191242.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
   private static final String ACTION_PLAYLIST_EXPANDED			= "com.mivorio.dev666623.app682680.Radio191242.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
   private static final String ACTION_PLAYLIST_SAVED				= "com.mivorio.dev666623.app682680.Radio191242.PlaylistManager.broadcast.PLAYLIST_SAVED";
   private static final String ACTION_ERROR 					= "com.mivorio.dev666623.app682680.Radio191242.PlaylistManager.broadcast.ERROR";

   /**
    * Static, so it outlives this service instance and is shared with setCurrentPlaylist and
    * getCurrentPlaylist; EXPAND and SAVE read it, and LOAD and EXPAND replace it on success.
    */
   private static Playlist currentPlaylist;

   // Run state of the service
   private volatile PlaylistStatus status;
   private volatile boolean cancelled;

   /**
    * Kept in fields, not locals, so a cancel arriving on the main thread can reach the object the
    * worker is running.
    */
   private volatile Playlist.PlaylistLoader loader;
   private volatile Playlist.PlaylistExpander expander;

   private LocalBroadcastManager broadcaster;


   public Radio191242_PlaylistManager()
   {
      // The name labels the worker thread; status starts as UNKNOWN in memory only and is not
      // written to preferences until setStatus runs.
      super(Radio191242_PlaylistManager.class.getSimpleName());
      this.status = PlaylistStatus.UNKNOWN;
   }

   @Override
   public void onCreate()
   {
      super.onCreate();

      // Instantiate our local broadcast manager
      broadcaster = LocalBroadcastManager.getInstance(this);
   }

   @Override
   public void onDestroy()
   {
      // A loader is not marked cancelled while status is SAVING, so a save in progress is left to
      // finish.
      if (status != PlaylistStatus.SAVING && loader != null && (loader.isPending() || loader.isRunning()))
         loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;

      if (expander != null && (expander.isPending() || expander.isRunning()))
         expander.cancel();

      super.onDestroy();
   }

   /**
    * A max age of 0 turns the staleness check in loadPlaylist off, because that check only runs
    * when maxAgeMillisecs is above 0.
    */
   static Intent createLoadIntent(final Context context, final String filename)
   {
      Intent loadIntent = new Intent(ACTION_LOAD, null, context, Radio191242_PlaylistManager.class);
      loadIntent.putExtra(EXTRA_FILENAME, filename);
      loadIntent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);

      return loadIntent;
   }

   @Override
   protected void onHandleIntent(Intent intent)
   {
      if (intent != null)
      {
         final String action = intent.getAction();
         if (ACTION_LOAD.equals(action))
         {
            setStatus(PlaylistStatus.LOADING);
            final String filename = intent.getStringExtra(EXTRA_FILENAME);

            // The default applies only when the extra is missing; intents from createLoadIntent
            // always carry 0.
            long maxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L);

            if (filename != null && !"".equals(filename))
            {
               Playlist playlist = loadPlaylist(filename, maxAgeMillisecs);

               // The cancelled flag or a cancelled loader yields CANCELLED_LOADING; a cancelled
               // loader makes loadPlaylist return null without setting a status of its own, so the
               // status is set here.
               if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled()))
               {
                  setStatus(PlaylistStatus.CANCELLED_LOADING);
                  broadcastError(filename, null);
               }
               else if (playlist != null)
               {
                  if (playlist != null)
                  {
                     Intent localIntent = new Intent();
                     localIntent.setAction(ACTION_PLAYLIST_LOADED);
                     localIntent.addCategory(Intent.CATEGORY_DEFAULT);
                     currentPlaylist = playlist;
                     localIntent.putExtra(EXTRA_FILENAME, filename);
                     localIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);

                     broadcaster.sendBroadcast(localIntent);
                  }
               }
               else
               {
                  Intent localIntent = new Intent();
                  localIntent.setAction(ACTION_PLAYLIST_NOT_LOADED);
                  localIntent.addCategory(Intent.CATEGORY_DEFAULT);
                  // The status tells receivers why no playlist came back, for example NOT_FOUND,
                  // STALE or ERROR_LOADING as set by loadPlaylist.
                  localIntent.putExtra(EXTRA_STATUS, status.name());
                  localIntent.putExtra(EXTRA_FILENAME, filename);

                  broadcaster.sendBroadcast(localIntent);
               }
            }
            else
            {
               // A null or empty filename is reported without trying to load; a null filename is
               // left out of the error broadcast.
               setStatus(PlaylistStatus.ERROR_LOADING);
               broadcastError(filename, null);
            }
         }
         else if (ACTION_EXPAND.equals(action))
         {
            setStatus(PlaylistStatus.EXPANDING);

            // Each ID must name a string-array resource, because a missing extra reads as 0 and
            // getStringArray throws Resources.NotFoundException for an ID that does not exist.
            final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
            final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
            final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
            final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);

            String filename = intent.getStringExtra(EXTRA_FILENAME);
            // An empty filename turns saving off, but a null filename does not; in that case
            // savePlaylist rejects it and reports ERROR_SAVING.
            boolean saveAfterExpanding = !"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, Boolean.FALSE);

            // Expanding needs a playlist already placed in currentPlaylist by a load or
            // setCurrentPlaylist; with none, the else branch reports ERROR_EXPANDING with no
            // filename or ID.
            Playlist inPlaylist = currentPlaylist;
            if (inPlaylist != null)
            {
               // The ID is captured before expanding so every error broadcast names the input
               // playlist, even when no expanded playlist is built.
               String playlistId = inPlaylist.id;
               Playlist expandedPlaylist = null;

               if (cancelled)
               {
                  setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                  broadcastError(null, inPlaylist.id);
               }
               else if (inPlaylist != null)
               {
                  Resources res = getResources();
                  if (res != null)
                  {
                     // The expander starts from the input playlist's ID and title, and the lines
                     // below copy its other metadata so the rebuilt playlist keeps it.
                     this.expander = new Playlist.PlaylistExpander(inPlaylist.id, inPlaylist.title);
                     if (this.expander != null)
                     {
                        final String[] files = res.getStringArray(filesResId);
                        final String[] titles = res.getStringArray(titlesResId);
                        final String[] descriptions = res.getStringArray(descriptionsResId);
                        final String[] trackTypeValues = res.getStringArray(trackTypesResId);

                        expander.description = inPlaylist.description;
                        expander.author = inPlaylist.author;
                        expander.artworkUrl = inPlaylist.artworkUrl;
                        expander.genre = inPlaylist.genre;

                        expandedPlaylist = this.expander.expand(files, titles, descriptions, trackTypeValues).build();
                     }
                  }
               }

               // Skips the report when the cancelled flag already led to CANCELLED_EXPANDING
               // above, so only one error is broadcast.
               if (status == PlaylistStatus.CANCELLED_EXPANDING)
               {
                  // Cancellation was already reported above.
               }
               else if (this.expander != null && this.expander.isCancelled())
               {
                  // If the expander was cancelled then report the cancellation via an error
                  setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                  broadcastError(null, playlistId);
               }
               else if (expandedPlaylist != null)
               {
                  setStatus(PlaylistStatus.EXPANDED);

                  // Notify the audio service that the playlist has been expanded
                  AudioService.onPlaylistExpanded(expandedPlaylist);

                  if (expandedPlaylist != null)
                  {
                     Intent localIntent = new Intent();
                     localIntent.setAction(ACTION_PLAYLIST_EXPANDED);
                     localIntent.addCategory(Intent.CATEGORY_DEFAULT);
                     // The expanded playlist replaces the input, so a later SAVE or EXPAND works
                     // on the expanded version.
                     currentPlaylist = expandedPlaylist;
                     localIntent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);

                     broadcaster.sendBroadcast(localIntent);
                  }

                  if (saveAfterExpanding)
                  {
                     // Immediately save the expanded playlist
                     savePlaylist(expandedPlaylist, filename);
                  }
               }
               else
               {
                  setStatus(PlaylistStatus.ERROR_EXPANDING);
                  broadcastError(null, playlistId);
               }
            }
            else
            {
               setStatus(PlaylistStatus.ERROR_EXPANDING);
               broadcastError(null, null);
            }
         }
         else if (ACTION_SAVE.equals(action))
         {
            // Saves whatever currentPlaylist holds; a null playlist or a missing filename ends in
            // ERROR_SAVING and an error broadcast.
            setStatus(PlaylistStatus.SAVING);
            final String filename = intent.getStringExtra(EXTRA_FILENAME);
            Playlist playlist = currentPlaylist;

            savePlaylist(playlist, filename);
         }
         else if (ACTION_CANCEL.equals(action))
         {
            // Cancellation is handled in onStartCommand
         }
      }
   }

   @Override
   public int onStartCommand(Intent intent, int flags, int startId)
   {
      if (intent != null)
      {
         if (ACTION_CANCEL.equals(intent.getAction()))
         {
            cancelled = true;

            if (loader != null)
               loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;

            if (expander != null)
               expander.cancel();

            stopSelf();
         }
      }

      // The super call still queues the intent, so a cancel intent also reaches onHandleIntent,
      // where it does nothing.
      return super.onStartCommand(intent, flags, startId);
   }

   public static String getActionPrefix()
   {
      return ACTION_PREFIX;
   }

   /**
    * The stored string is a name written by setStatus and is turned back into the enum by valueOf;
    * without a stored value the result is UNKNOWN.
    */
   static PlaylistStatus getStatus(ContextWrapper context)
   {
      PlaylistStatus status = PlaylistStatus.UNKNOWN;
      SharedPreferences preferences = context.getSharedPreferences(PREFS_FILENAME, Context.MODE_PRIVATE);
      if (preferences != null && preferences.contains(PREF_STATUS))
         status = PlaylistStatus.valueOf(preferences.getString(PREF_STATUS, PlaylistStatus.UNKNOWN.name()));
      return status;
   }

   /**
    * EXPANDING counts as loading here as well as LOADING.
    */
   static boolean isLoading(ContextWrapper context)
   {
      PlaylistStatus status = getStatus(context);

      return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
   }

   static boolean isExpanding(ContextWrapper context)
   {
      PlaylistStatus status = getStatus(context);

      return status == PlaylistStatus.EXPANDING;
   }

   static boolean isSavingOrExpanding(ContextWrapper context)
   {
      PlaylistStatus status = getStatus(context);

      return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
   }

   /**
    * Returns the loaded playlist only when the loader neither failed nor was cancelled and the
    * data is fresh enough; every other path returns null with the reason left in status.
    */
   private Playlist loadPlaylist(final String filename, final long maxAgeMillisecs)
   {
      Playlist playlist = null;

      try
      {
         loader = new Playlist.PlaylistLoader();

         if (loader != null)
         {
            // Time is taken before load runs, so the load's own duration is not counted in the
            // age.
            long now = System.currentTimeMillis();
            loader.load(this, filename);

            // A cancelled or failed loader yields no playlist; a failed one sets ERROR_LOADING
            if (loader.hasFailed())
               setStatus(PlaylistStatus.ERROR_LOADING);
            if (loader.isCancelled() || loader.hasFailed())
               return null;

            // Example: now 10,000 and timestamp 4,000 give an age of 6,000; with a max age of
            // 5,000 the playlist is STALE and null is returned. A negative age, from a timestamp
            // after now, is treated as stale too.
            long age = (now - loader.timestamp);
            if (maxAgeMillisecs > 0 && (age < 0 || age > maxAgeMillisecs))
            {
               setStatus(PlaylistStatus.STALE);
               return null;
            }

            playlist = loader.getPlaylist(this);

            // FRESH is set, and AudioService is told below, before onHandleIntent sends its
            // PLAYLIST_LOADED broadcast.
            setStatus(PlaylistStatus.FRESH);

            // Notify the audio service that a playlist has been loaded
            AudioService.onPlaylistLoaded(playlist);

            return playlist;
         }
      }
      catch (FileNotFoundException e)
      {
         setStatus(PlaylistStatus.NOT_FOUND);
      }
      catch (IOException e)
      {
         e.printStackTrace();
         setStatus(PlaylistStatus.ERROR_LOADING);
      }
      // Reached only after one of the exceptions above, so the value is still null.
      return playlist;
   }


   /**
    * Lets other code supply the playlist that the next EXPAND or SAVE intent will use.
    */
   static void setCurrentPlaylist(Playlist playlist)
   {
      currentPlaylist = playlist;
   }

   /**
    * Wraps the playlist in a loader to write it and keeps that loader in the field, where
    * onDestroy sees SAVING and leaves it running. Success sets SAVED and broadcasts
    * PLAYLIST_SAVED; a null playlist, a null or empty filename, or an IOException falls through to
    * ERROR_SAVING.
    */
   private void savePlaylist(Playlist playlist, String filename)
   {
      if (playlist != null && filename != null && !"".equals(filename))
      {
         setStatus(PlaylistStatus.SAVING);
         loader = new Playlist.PlaylistLoader(playlist);
         if (loader == null)
            return;

         try
         {
            loader.save(this, filename);

            setStatus(PlaylistStatus.SAVED);

            Intent localIntent = new Intent();
            localIntent.setAction(ACTION_PLAYLIST_SAVED);
            localIntent.addCategory(Intent.CATEGORY_DEFAULT);
            localIntent.putExtra(EXTRA_FILENAME, filename);

            broadcaster.sendBroadcast(localIntent);

            return;
         }
         catch (IOException e)
         {
            e.printStackTrace();
         }
      }
      setStatus(PlaylistStatus.ERROR_SAVING);
      broadcastError(filename, null);
   }



   /**
    * Updates the in-memory field and the preferences copy; commit writes synchronously, so a
    * getStatus call made after this returns sees the new value.
    */
   private void setStatus(PlaylistStatus newStatus)
   {
      status = newStatus;

      SharedPreferences preferences = getSharedPreferences(PREFS_FILENAME, Context.MODE_PRIVATE);
      if (preferences != null)
      {
         SharedPreferences.Editor editor = preferences.edit();
         if (editor != null)
         {
            editor.putString(PREF_STATUS, newStatus.name());
            editor.commit();
         }
      }
   }

   /**
    * Sends the current status name, so callers set the status first; the filename and ID are added
    * only when not null.
    */
   private void broadcastError(String filename, String playlistId)
   {
      Intent localIntent = new Intent();
      localIntent.setAction(ACTION_ERROR);
      localIntent.addCategory(Intent.CATEGORY_DEFAULT);
      localIntent.putExtra(EXTRA_STATUS, status.name());
      if (filename != null)
         localIntent.putExtra(EXTRA_FILENAME, filename);
      if (playlistId != null)
         localIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);

      broadcaster.sendBroadcast(localIntent);
   }

   static Playlist getCurrentPlaylist()
   {
      return currentPlaylist;
   }
}
