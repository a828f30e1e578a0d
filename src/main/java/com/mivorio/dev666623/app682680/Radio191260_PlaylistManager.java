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

/**
 * Runs each intent on one worker thread, one at a time. The status is also written to shared
 * preferences so the static is* checks can read it from other components without a bound instance.
 */
public class Radio191260_PlaylistManager extends IntentService {

    private static final String PREFS_NAME =
            "com.mivorio.dev666623.app682680.Radio191260.PlaylistManager";
    private static final String PREF_STATUS = "STATUS";

    private static final String ACTION_LOAD =
            "com.mivorio.dev666623.app682680.Radio191260.PlaylistManager.action.LOAD";
    private static final String ACTION_EXPAND =
            "com.mivorio.dev666623.app682680.Radio191260.PlaylistManager.action.EXPAND";
    private static final String ACTION_SAVE =
            "com.mivorio.dev666623.app682680.Radio191260.PlaylistManager.action.SAVE";
    private static final String ACTION_CANCEL =
            "com.mivorio.dev666623.app682680.Radio191260.PlaylistManager.action.CANCEL";

    private static final String BROADCAST_PLAYLIST_LOADED =
            "com.mivorio.dev666623.app682680.Radio191260.PlaylistManager.broadcast.PLAYLIST_LOADED";
    private static final String BROADCAST_PLAYLIST_NOT_LOADED =
            "com.mivorio.dev666623.app682680.Radio191260.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    private static final String BROADCAST_PLAYLIST_EXPANDED =
            "com.mivorio.dev666623.app682680.Radio191260.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    private static final String BROADCAST_PLAYLIST_SAVED =
            "com.mivorio.dev666623.app682680.Radio191260.PlaylistManager.broadcast.PLAYLIST_SAVED";
    private static final String BROADCAST_ERROR =
            "com.mivorio.dev666623.app682680.Radio191260.PlaylistManager.broadcast.ERROR";

    private static final String EXTRA_FILENAME =
            "com.mivorio.dev666623.app682680.PlaylistManager.extra.FILENAME";
    private static final String EXTRA_MAX_AGE_MILLISECS =
            "com.mivorio.dev666623.app682680.PlaylistManager.extra.MAX_AGE_MILLISECS";
    private static final String EXTRA_STATUS =
            "com.mivorio.dev666623.app682680.PlaylistManager.extra.STATUS";
    private static final String EXTRA_PLAYLIST_ID =
            "com.mivorio.dev666623.app682680.PlaylistManager.extra.PLAYLIST_ID";
    private static final String EXTRA_FILES_RES_ID =
            "com.mivorio.dev666623.app682680.PlaylistManager.extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID =
            "com.mivorio.dev666623.app682680.PlaylistManager.extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID =
            "com.mivorio.dev666623.app682680.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID =
            "com.mivorio.dev666623.app682680.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    private static final String EXTRA_SAVE_AFTER_EXPANDING =
            "com.mivorio.dev666623.app682680.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

    /** Playlist currently loaded. */
    private static Playlist currentPlaylist;

    /**
     * These are volatile because onStartCommand runs on the main thread and writes the cancel flag
     * and the loader and expander state while onHandleIntent may be using them on the worker
     * thread.
     */
    private volatile Playlist.PlaylistLoader playlistLoader;
    private volatile Playlist.PlaylistExpander playlistExpander;
    private volatile boolean cancelled;

    /** Local broadcast manager. */
    private LocalBroadcastManager broadcastManager;

    /**
     * Error and not-loaded broadcasts read this field, so it must be set before they are sent.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    /**
     * Create and return an intent for loading a playlist.
     *
     * @param context application context
     * @param filename filename of playlist to load
     *
     * @return load intent
     */
    static Intent createLoadIntent(final Context context, final String filename) {
        // create intent
        final Intent intent = new Intent(ACTION_LOAD, null, context,
                        Radio191260_PlaylistManager.class);

        // set intent extras; a max age of 0 accepts a playlist of any age
        intent.putExtra(EXTRA_FILENAME, filename);
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);

        return intent;
    }

    /**
     * Constructor.
     */
    public Radio191260_PlaylistManager() {
        super("Radio191260_PlaylistManager");
    }

    /**
     * Load a playlist from file.
     *
     * @param filename filename of playlist to load
     * @param maxAge maximum age of playlist in milliseconds; 0 or less to accept any age
     *
     * @return playlist
     */
    private Playlist loadPlaylist(final String filename, final long maxAge) {
        // initialize
        Playlist playlist = null;
        playlistLoader = new Playlist.PlaylistLoader();

        // check for null loader
        if(playlistLoader == null) {
            return playlist;
        }

        // set playlist load status
        PlaylistStatus status;

        // load playlist
        try {
            // get current time
            final long currentTimeMillis = System.currentTimeMillis();

            // load playlist
            playlistLoader.load(this, filename);

            // check if loading was cancelled or failed
            if(playlistLoader.isCancelled() || playlistLoader.hasFailed()) {
                // Returns null. A failure that was not cancelled sets ERROR_LOADING, and the caller
                // then decides between cancelled and not loaded.
                if(!playlistLoader.isCancelled()) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
                return playlist;
            }

            // get age of playlist
            final long age = currentTimeMillis - playlistLoader.timestamp;

            // check if playlist is too old
            if(maxAge > 0L && (age < 0L || age > maxAge)) {
                // set status to stale
                setStatus(PlaylistStatus.STALE);

                // A timestamp in the future counts as stale. For example, with maxAge 86400000 and
                // a file saved 25 hours ago, age is 90000000, which is greater than maxAge, so
                // this returns null. The caller then broadcasts PLAYLIST_NOT_LOADED with status
                // STALE.
                return null;
            }

            // get playlist from loader
            playlist = playlistLoader.getPlaylist(this);
            // FRESH is stored before the audio service is told, so anything it triggers already
            // sees the new status.
            setStatus(PlaylistStatus.FRESH);

            // set playlist in audio service
            AudioService.onPlaylistLoaded(playlist);

            return playlist;
        }
        catch(final FileNotFoundException e) {
            // A missing file is kept apart from other read failures, so receivers can tell the two
            // cases apart by the status extra.
            status = PlaylistStatus.NOT_FOUND;
        }
        catch(final IOException e) {
            e.printStackTrace();

            status = PlaylistStatus.ERROR_LOADING;
        }

        // set new status
        setStatus(status);

        return playlist;
    }

    /**
     * Get current status value.
     *
     * @param contextWrapper context to access shared preferences
     *
     * @return current status value
     */
    static PlaylistStatus getStatus(final ContextWrapper contextWrapper) {
        // initialize
        PlaylistStatus status = PlaylistStatus.UNKNOWN;

        // get stored value and convert it
        final SharedPreferences preferences =
                        contextWrapper.getSharedPreferences(PREFS_NAME, 0);

        if(preferences != null &&
           preferences.contains(PREF_STATUS)) {
            // valueOf throws if the stored string is not a PlaylistStatus name. setStatus only
            // ever writes status.name(), which keeps the two in step.
            status =
                PlaylistStatus.valueOf(preferences.getString(PREF_STATUS,
                                                            PlaylistStatus.UNKNOWN.name()));
        }

        return status;
    }

    /**
     * Get playlist manager intent prefix.
     *
     * @return intent prefix
     */
    public static String getActionPrefix() {
        // This matches the start of the action and broadcast strings only. The extra keys use a
        // different prefix.
        return "com.mivorio.dev666623.app682680.Radio191260.PlaylistManager.";
    }

    /**
     * Set playlist to be managed by playlist manager.
     *
     * @param playlist current playlist
     */
    static void setCurrentPlaylist(final Playlist playlist) {
        // set current playlist
        currentPlaylist = playlist;
    }

    /**
     * Save playlist to file.
     *
     * @param playlist playlist to save
     * @param filename filename to save playlist as
     */
    private void savePlaylist(final Playlist playlist,
                              final String filename) {
        // check for null filename
        if(playlist == null || filename == null || "".equals(filename)) {
            // set error status
            setStatus(PlaylistStatus.ERROR_SAVING);

            // send broadcast
            broadcastError(filename, null);

            // The filename may be null here, and broadcastError then leaves out the filename
            // extra.
            return;
        }

        // set saving status
        setStatus(PlaylistStatus.SAVING);

        // create loader
        playlistLoader = new Playlist.PlaylistLoader(playlist);

        // check for null loader
        if(playlistLoader == null) {
            return;
        }

        // save playlist to file
        try {
            // save playlist
            playlistLoader.save(this, filename);

            // set saved status
            setStatus(PlaylistStatus.SAVED);

            // create an intent for sending a broadcast
            final Intent broadcast = new Intent();

            // set intent fields
            broadcast.setAction(BROADCAST_PLAYLIST_SAVED);
            broadcast.addCategory(Intent.CATEGORY_DEFAULT);

            // set intent extras
            broadcast.putExtra(EXTRA_FILENAME, filename);

            // send broadcast
            broadcastManager.sendBroadcast(broadcast);

            return;
        }
        catch(final IOException e) {
            e.printStackTrace();
        }

        // set error status
        setStatus(PlaylistStatus.ERROR_SAVING);

        // send broadcast
        broadcastError(filename, null);
    }

    /**
     * Set current status and save it to shared preferences.
     *
     * @param status new status
     */
    private void setStatus(final PlaylistStatus status) {
        // set instance value
        this.status = status;

        // get preferences
        final SharedPreferences preferences =
                        getSharedPreferences(PREFS_NAME, 0);
        if(preferences == null) {
            return;
        }

        // get editor
        final SharedPreferences.Editor editor = preferences.edit();
        if(editor == null) {
            return;
        }

        // set preference
        editor.putString(PREF_STATUS, status.name());
        // commit writes synchronously, so other readers see the new status before any broadcast
        // that follows.
        editor.commit();
    }

    /**
     * Send error broadcast.
     *
     * @param filename filename
     * @param playlistId playlist ID
     */
    private void broadcastError(final String filename,
                                final String playlistId) {
        // create an intent for sending a broadcast
        final Intent broadcast = new Intent();

        // set intent fields
        broadcast.setAction(BROADCAST_ERROR);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);

        // set intent extras
        broadcast.putExtra(EXTRA_STATUS, status.name());

        if(filename != null) {
            broadcast.putExtra(EXTRA_FILENAME, filename);
        }

        if(playlistId != null) {
            broadcast.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }

        // send broadcast
        broadcastManager.sendBroadcast(broadcast);
    }

    /**
     * Get currently loaded playlist.
     *
     * @return current playlist
     */
    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    /**
     * Check if playlist is being expanded.
     *
     * @param contextWrapper context to access shared preferences
     *
     * @return true if playlist is being expanded; otherwise false
     */
    static boolean isExpanding(final ContextWrapper contextWrapper) {
        // get status
        final PlaylistStatus status = getStatus(contextWrapper);

        return(status == PlaylistStatus.EXPANDING);
    }

    /**
     * Check if a playlist is being loaded or expanded.
     *
     * @param contextWrapper context to access shared preferences
     *
     * @return true if playlist is being loaded or expanded; otherwise false
     */
    static boolean isLoadingOrExpanding(final ContextWrapper contextWrapper) {
        // get status
        final PlaylistStatus status = getStatus(contextWrapper);

        return(status == PlaylistStatus.LOADING ||
               status == PlaylistStatus.EXPANDING);
    }

    /**
     * Check if a playlist is being saved or expanded.
     *
     * @param contextWrapper context to access shared preferences
     *
     * @return true if playlist is being saved or expanded; otherwise false
     */
    static boolean isSavingOrExpanding(final ContextWrapper contextWrapper) {
        // get status
        final PlaylistStatus status = getStatus(contextWrapper);

        return(status == PlaylistStatus.SAVING ||
               status == PlaylistStatus.EXPANDING);
    }

    /* (non-Javadoc)
     * @see android.app.IntentService#onCreate()
     */
    @Override
    public void onCreate() {
        super.onCreate();

        // get local broadcast manager
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    /* (non-Javadoc)
     * @see android.app.IntentService#onDestroy()
     */
    @Override
    public void onDestroy() {
        // cancel loader and expander
        if(status != PlaylistStatus.SAVING &&
           playlistLoader != null &&
           (playlistLoader.isPending() || playlistLoader.isRunning())) {
            // A running save is left alone so that destroying the service does not mark the save
            // as cancelled.
            playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }

        if(playlistExpander != null &&
           (playlistExpander.isPending() || playlistExpander.isRunning())) {
            playlistExpander.cancel();
        }

        super.onDestroy();
    }

    /* (non-Javadoc)
     * @see android.app.IntentService#onHandleIntent(android.content.Intent)
     */
    @Override
    protected void onHandleIntent(final Intent intent) {
        // check for null intent
        if(intent == null) {
            return;
        }

        // get action from intent
        final String action = intent.getAction();

        // check for load playlist intent
        if(ACTION_LOAD.equals(action)) {
            // get intent extras
            setStatus(PlaylistStatus.LOADING);
            // The default of 86400000 is 24 * 60 * 60 * 1000 milliseconds. createLoadIntent always
            // passes 0, which accepts a playlist of any age.
            String filename = intent.getStringExtra(EXTRA_FILENAME);
            // default maximum age is one day
            long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS,
                                              86400000L);

            // check for null or empty filename
            if(filename == null || "".equals(filename)) {
                // set error status
                setStatus(PlaylistStatus.ERROR_LOADING);

                // send broadcast
                broadcastError(filename, null);

                return;
            }

            // load playlist
            final Playlist playlist = loadPlaylist(filename, maxAge);

            // check if loading was cancelled
            if(cancelled ||
               (playlistLoader != null && playlistLoader.isCancelled()) ||
               (playlistExpander != null && playlistExpander.isCancelled())) {
                // set cancelled status
                setStatus(PlaylistStatus.CANCELLED_LOADING);

                // send broadcast
                broadcastError(filename, null);

                return;
            }

            // check if playlist was loaded
            if(playlist == null) {
                // create an intent for sending a broadcast
                final Intent broadcast = new Intent();

                // set intent fields
                broadcast.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                broadcast.addCategory(Intent.CATEGORY_DEFAULT);

                // set intent extras
                broadcast.putExtra(EXTRA_STATUS, status.name());
                broadcast.putExtra(EXTRA_FILENAME, filename);

                // send broadcast
                broadcastManager.sendBroadcast(broadcast);

                return;
            }

            // create an intent for sending a broadcast
            final Intent broadcast = new Intent();

            // set intent fields
            broadcast.setAction(BROADCAST_PLAYLIST_LOADED);
            broadcast.addCategory(Intent.CATEGORY_DEFAULT);

            // set manager instance
            currentPlaylist = playlist;

            // set intent extras
            broadcast.putExtra(EXTRA_FILENAME, filename);
            broadcast.putExtra(EXTRA_PLAYLIST_ID, playlist.id);

            // send broadcast
            broadcastManager.sendBroadcast(broadcast);

            return;
        }
        // check for expand playlist intent
        else if(ACTION_EXPAND.equals(action)) {
            // set status to expanding
            setStatus(PlaylistStatus.EXPANDING);

            // get current playlist
            final Playlist currentPlaylist = Radio191260_PlaylistManager.currentPlaylist;

            // get playlist ID
            final String playlistId = (currentPlaylist != null) ?
                                       currentPlaylist.id : null;

            // check for null current playlist
            if(currentPlaylist == null) {
                // set status to error expanding
                setStatus(PlaylistStatus.ERROR_EXPANDING);

                // send broadcast
                broadcastError(null, null);

                return;
            }

            // initialize expanded playlist
            final Playlist expandedPlaylist;

            // get intent extras
            final int filesId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
            final int titlesId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
            final int descriptionsId =
                    intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
            final int trackTypesId =
                    intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
            final String filename = intent.getStringExtra(EXTRA_FILENAME);
            // A null filename still passes the empty-string check. In that case savePlaylist
            // rejects it and broadcasts ERROR_SAVING.
            final boolean saveAfterExpanding =
                    !"".equals(filename) &&
                    intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

            // check if cancelled
            if(cancelled) {
                // set status to cancelled expanding
                setStatus(PlaylistStatus.CANCELLED_EXPANDING);

                // send broadcast
                broadcastError(null, currentPlaylist.id);

                return;
            }
            // check if we have a current playlist
            else if(currentPlaylist != null) {
                // get resources
                final Resources resources = getResources();

                // check for null resources
                if(resources != null) {
                    // create playlist expander
                    playlistExpander =
                            new Playlist.PlaylistExpander(currentPlaylist.id,
                                                          currentPlaylist.title);
                    if(playlistExpander != null) {
                        // get arrays
                        final String[] files = resources.getStringArray(filesId);
                        final String[] titles = resources.getStringArray(titlesId);
                        final String[] descriptions =
                                resources.getStringArray(descriptionsId);
                        final String[] trackTypes =
                                resources.getStringArray(trackTypesId);

                        // set properties
                        playlistExpander.description = currentPlaylist.description;
                        playlistExpander.category = currentPlaylist.category;
                        playlistExpander.author = currentPlaylist.author;
                        playlistExpander.imageUrl = currentPlaylist.imageUrl;

                        // expand playlist
                        expandedPlaylist =
                            playlistExpander.expand(files, titles, descriptions, trackTypes).build();
                    }
                    else {
                        expandedPlaylist = null;
                    }
                }
                else {
                    expandedPlaylist = null;
                }
            }
            else {
                expandedPlaylist = null;
            }

            // check if expansion was cancelled
            if(playlistExpander != null && playlistExpander.isCancelled()) {
                // set cancelled status
                setStatus(PlaylistStatus.CANCELLED_EXPANDING);

                // send broadcast
                broadcastError(null, playlistId);

                return;
            }

            // check if playlist was expanded
            if(expandedPlaylist == null) {
                // set error status
                setStatus(PlaylistStatus.ERROR_EXPANDING);

                // send broadcast
                broadcastError(null, playlistId);

                return;
            }

            // set expanded status
            setStatus(PlaylistStatus.EXPANDED);

            // notify audio service with the expanded playlist
            AudioService.onPlaylistExpanded(expandedPlaylist);

            // create an intent for sending a broadcast
            final Intent broadcast = new Intent();

            // set intent fields
            broadcast.setAction(BROADCAST_PLAYLIST_EXPANDED);
            broadcast.addCategory(Intent.CATEGORY_DEFAULT);

            // set instance value
            Radio191260_PlaylistManager.currentPlaylist = expandedPlaylist;

            // set intent extras
            broadcast.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);

            // send broadcast
            broadcastManager.sendBroadcast(broadcast);

            // check if playlist should be saved
            if(saveAfterExpanding) {
                // Saving happens after the expanded broadcast. A failed save sends its own error
                // broadcast and does not undo the expansion.
                savePlaylist(expandedPlaylist, filename);
            }

            return;
        }
        // check for save playlist intent
        else if(ACTION_SAVE.equals(action)) {
            // set saving status
            setStatus(PlaylistStatus.SAVING);

            // get playlist and filename
            final Playlist currentPlaylist = Radio191260_PlaylistManager.currentPlaylist;
            final String filename = intent.getStringExtra(EXTRA_FILENAME);

            // save playlist
            savePlaylist(currentPlaylist, filename);

            return;
        }
        // check for cancel intent
        else if(ACTION_CANCEL.equals(action)) {
            // cancellation is handled in onStartCommand
        }
    }

    /* (non-Javadoc)
     * @see android.app.IntentService#onStartCommand(android.content.Intent, int, int)
     */
    @Override
    public int onStartCommand(final Intent intent, final int flags,
                              final int startId) {
        // check for null intent
        if(intent == null) {
            return super.onStartCommand(intent, flags, startId);
        }

        // get action from intent
        final String action = intent.getAction();

        // check for cancel intent
        if(ACTION_CANCEL.equals(action)) {
            // set cancel flag
            cancelled = true;

            // cancel any processing
            if(playlistLoader != null) {
                playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }

            if(playlistExpander != null) {
                playlistExpander.cancel();
            }

            // stop service
            stopSelf();
        }

        return super.onStartCommand(intent, flags, startId);
    }
}
