/*
 * Runs playlist load, expand and save requests one at a time on an IntentService worker thread,
 * choosing the work from the intent action. Each step is recorded by setStatus, both in a volatile
 * field and in private SharedPreferences, so the static readStatus helpers can report progress to
 * other components without a service instance. Results go out as local broadcasts carrying the
 * file name, playlist id or status name. A loaded or expanded playlist is kept in the static
 * currentPlaylist, which later EXPAND and SAVE requests read. A CANCEL intent is caught in
 * onStartCommand on the main thread and marks the running loader and expander cancelled;
 * onHandleIntent checks for this after each step.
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

/**
 * This class takes care of Playlist loading and saving.
 */
public class Radio191280_PlaylistManager extends IntentService {
    private static final String PREFIX = "com.mivorio.dev666623.app682680.Radio191280.PlaylistManager.";
    /**
     * Name of the private preferences file that holds only the last status, under
     * STATUS_PREFERENCE, so the value outlives the service instance.
     */
    private static final String PREFERENCES_NAME = "com.mivorio.dev666623.app682680.Radio191280.PlaylistManager";
    private static final String STATUS_PREFERENCE = "STATUS";

    private static final String LOAD_ACTION = "com.mivorio.dev666623.app682680.Radio191280.PlaylistManager.action.LOAD";
    private static final String EXPAND_ACTION = "com.mivorio.dev666623.app682680.Radio191280.PlaylistManager.action.EXPAND";
    private static final String SAVE_ACTION = "com.mivorio.dev666623.app682680.Radio191280.PlaylistManager.action.SAVE";
    private static final String CANCEL_ACTION = "com.mivorio.dev666623.app682680.Radio191280.PlaylistManager.action.CANCEL";

    private static final String PLAYLIST_LOADED_BROADCAST = "com.mivorio.dev666623.app682680.Radio191280.PlaylistManager.broadcast.PLAYLIST_LOADED";
    private static final String PLAYLIST_NOT_LOADED_BROADCAST = "com.mivorio.dev666623.app682680.Radio191280.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    private static final String PLAYLIST_EXPANDED_BROADCAST = "com.mivorio.dev666623.app682680.Radio191280.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    private static final String PLAYLIST_SAVED_BROADCAST = "com.mivorio.dev666623.app682680.Radio191280.PlaylistManager.broadcast.PLAYLIST_SAVED";
    private static final String ERROR_BROADCAST = "com.mivorio.dev666623.app682680.Radio191280.PlaylistManager.broadcast.ERROR";

    private static final String FILENAME_EXTRA = "com.mivorio.dev666623.app682680.PlaylistManager.extra.FILENAME";
    private static final String MAX_AGE_MILLISECS_EXTRA = "com.mivorio.dev666623.app682680.PlaylistManager.extra.MAX_AGE_MILLISECS";
    private static final String STATUS_EXTRA = "com.mivorio.dev666623.app682680.PlaylistManager.extra.STATUS";
    private static final String PLAYLIST_ID_EXTRA = "com.mivorio.dev666623.app682680.PlaylistManager.extra.PLAYLIST_ID";
    private static final String FILES_RES_ID_EXTRA = "com.mivorio.dev666623.app682680.PlaylistManager.extra.FILES_RES_ID";
    private static final String TITLES_RES_ID_EXTRA = "com.mivorio.dev666623.app682680.PlaylistManager.extra.TITLES_RES_ID";
    private static final String DESCRIPTIONS_RES_ID_EXTRA = "com.mivorio.dev666623.app682680.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String TRACK_TYPES_RES_ID_EXTRA = "com.mivorio.dev666623.app682680.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    private static final String SAVE_AFTER_EXPANDING_EXTRA = "com.mivorio.dev666623.app682680.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

    /**
     * One day in milliseconds, the max age used when a LOAD intent has no MAX_AGE_MILLISECS_EXTRA.
     */
    private static final long DAY = 86400000L;

    /**
     * Static so that a playlist loaded or expanded by one service instance is still available to
     * EXPAND and SAVE intents after the IntentService has stopped and been created again.
     */
    private static Playlist currentPlaylist = null;
    private LocalBroadcastManager broadcastManager;
    /**
     * These fields are volatile because onStartCommand and onDestroy use them on the main thread
     * while onHandleIntent writes them on the worker thread.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    private volatile PlaylistLoader loader;
    private volatile PlaylistExpander expander;
    /**
     * Set by a CANCEL intent in onStartCommand and checked by the load and expand paths in
     * onHandleIntent.
     */
    private volatile boolean cancelled;

    public Radio191280_PlaylistManager() {
        super("Radio191280_PlaylistManager");
    }

    /**
     * A max age of 0 turns off the staleness check in loadPlaylist, so a file of any age loads;
     * without this extra, onHandleIntent would fall back to DAY.
     */
    static Intent createLoadIntent(Context ctx, final String fileName) {
        Intent intent = new Intent(LOAD_ACTION, null, ctx, Radio191280_PlaylistManager.class);
        intent.putExtra(FILENAME_EXTRA, fileName);
        intent.putExtra(MAX_AGE_MILLISECS_EXTRA, 0L);
        return intent;
    }

    /**
     * Loads a Playlist from a string fileName
     * and returns it.
     *
     * @param fileName name of file to load playlist from.
     * @param maxAge   maximum age of file (in ms) before
     *                 playlist is considered too old to load.
     * @return Playlist loaded from file, or null if it
     *         could not be loaded
     */
    private Playlist loadPlaylist(final String fileName,
                                  final long maxAge) {
        Playlist playlist = null;

        loader = new PlaylistLoader();
        if (loader != null) {
            try {
                // The time is taken before loading, so the age compares the file's timestamp with
                // the start of the request rather than the end of a slow load.
                final long now = System.currentTimeMillis();

                loader.load(this, fileName);

                // A cancelled open leaves playlist null and the status unchanged at LOADING, a
                // failed one sets ERROR_LOADING; onHandleIntent then reports the cancel or sends
                // NOT_LOADED.
                if (!loader.isCancelled() && !loader.hasFailed()) {
                    // For example, with maxAge = DAY (86,400,000) and a timestamp 100,000,000 ms
                    // before now, the age is 100,000,000, which is greater than maxAge, so the
                    // status becomes STALE and null is returned.
                    final long age = now - loader.timestamp;

                    // A negative age, meaning a timestamp ahead of the clock, also counts as
                    // stale, but only when a positive max age was requested.
                    if (maxAge > 0
                        && (age < 0 || age > maxAge)) {
                        setStatus(PlaylistStatus.STALE);
                    } else {
                        playlist = loader.getPlaylist(
                            this);

                        setStatus(PlaylistStatus.FRESH);

                        // AudioService receives the playlist here, inside loadPlaylist, before
                        // onHandleIntent sends the LOADED broadcast.
                        AudioService.onPlaylistLoaded(
                            playlist);
                    }
                } else if (loader.hasFailed()) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
            } catch (final FileNotFoundException fnfe) {
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (final IOException ioe) {
                ioe.printStackTrace();

                setStatus(
                    PlaylistStatus.ERROR_LOADING);
            }
        }

        return playlist;
    }

    /**
     * Parses the name stored by setStatus back with valueOf, and gives UNKNOWN when no status has
     * ever been stored.
     */
    static PlaylistStatus readStatus(ContextWrapper ctx) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        final SharedPreferences sp = ctx.getSharedPreferences(
            PREFERENCES_NAME,
                MODE_PRIVATE);

        if (sp != null
                && sp.contains(STATUS_PREFERENCE)) {
            status = PlaylistStatus.valueOf(
                    sp.getString(
                        STATUS_PREFERENCE,
                        PlaylistStatus.UNKNOWN.name()));
        }

        return status;
    }

    /**
     * Reads the persisted status rather than the instance field, so any context can ask without a
     * running service.
     */
    static boolean isLoadingOrExpanding(ContextWrapper ctx) {
        final PlaylistStatus status = readStatus(ctx);

        return (status == PlaylistStatus.LOADING)
                || (status == PlaylistStatus.EXPANDING);
    }

    static boolean isSavingOrExpanding(ContextWrapper ctx) {
        final PlaylistStatus status = readStatus(ctx);

        return (status == PlaylistStatus.SAVING)
                || (status == PlaylistStatus.EXPANDING);
    }

    static boolean isExpanding(ContextWrapper ctx) {
        return (readStatus(ctx)
                == PlaylistStatus.EXPANDING);
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    /**
     * Saves a Playlist to a string fileName and
     * broadcasts the result.
     *
     * @param playlist the playlist to save
     * @param fileName name of file to save playlist to.
     */
    private void savePlaylist(final Playlist playlist,
                              final String fileName) {
        // error starts true, so every exit other than a completed save ends in ERROR_SAVING and an
        // error broadcast: a null playlist, a null or empty name, or an IOException. For example,
        // fileName "" sends ERROR with the empty name in FILENAME_EXTRA.
        boolean error = true;

        if (playlist != null
                && fileName != null
                && !fileName.equals("")) {
            // SAVING is written only once the playlist and the name have passed the checks above.
            setStatus(PlaylistStatus.SAVING);

            loader = new PlaylistLoader(
                    playlist);

            if (loader != null) {
                try {
                    loader.save(this,
                            fileName);

                    // error is cleared only after save returns without throwing.
                    error = false;

                    setStatus(PlaylistStatus.SAVED);

                    final Intent intent = new Intent();

                    intent.setAction(
                        PLAYLIST_SAVED_BROADCAST);
                    intent.addCategory(
                        Intent.CATEGORY_DEFAULT);
                    intent.putExtra(FILENAME_EXTRA,
                            fileName);

                    // The SAVED broadcast carries the file name, so receivers can tell which save
                    // finished.
                    broadcastManager.sendBroadcast(
                        intent);
                } catch (final IOException ioe) {
                    ioe.printStackTrace();
                }
            }
        }

        if (error) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(fileName,
                    null);
        }
    }

    /**
     * Keeps the field and the persisted copy in step; commit writes synchronously, so a readStatus
     * call right after this sees the new value.
     */
    private void setStatus (final PlaylistStatus status) {
        this.status = status;

        final SharedPreferences sp = getSharedPreferences(
            PREFERENCES_NAME,
            MODE_PRIVATE);
        final SharedPreferences.Editor editor = (sp != null)
                ? sp.edit()
                    : null;

        if (editor != null) {
            editor.putString(
                STATUS_PREFERENCE,
                status.name());
            editor.commit();
        }
    }

    /**
     * This function broadcasts information about Playlist
     * processing error.
     *
     * @param fileName   name of file that broadcaster
     *                   attempted to load or save. This
     *                   may be null if no name is available.
     * @param playlistId Id of playlist that broadcaster
     *                   attempted to expand.
     */
    private void broadcastError (final String fileName,
                                 final String playlistId) {
        final Intent intent = new Intent();

        intent.setAction(ERROR_BROADCAST);
        intent.addCategory(
            Intent.CATEGORY_DEFAULT);
        // The status name comes from the field, so callers set the status first; every caller in
        // this class calls setStatus before broadcastError.
        intent.putExtra(STATUS_EXTRA,
            status.name());

        if (fileName != null) {
            intent.putExtra(
                FILENAME_EXTRA,
                fileName);
        }
        if (playlistId != null) {
            intent.putExtra(
                PLAYLIST_ID_EXTRA,
                playlistId);
        }

        broadcastManager.sendBroadcast(intent);
    }

    @Override
    public void onCreate () {
        super.onCreate();
        broadcastManager
            = LocalBroadcastManager.getInstance(
                this);
    }

    @Override
    public void onDestroy () {
        // Cancel activity if possible
        if ((status != PlaylistStatus.SAVING)
            && (loader != null)
            && (loader.isPending() || loader.isRunning())) {
            loader.state = LoaderState.CANCELLED;
        }

        if (expander != null
            && (expander.isPending() || expander.isRunning())) {
            expander.cancel();
        }

        super.onDestroy();
    }

    public static String getPrefix () {
        return PREFIX;
    }

    @Override
    protected void onHandleIntent (final Intent intent) {
        // A null intent is ignored without any change of status.
        if (intent == null) {
            return;
        }

        String action = intent.getAction();

        if (LOAD_ACTION.equals(action)) {
            // LOADING is written before the name is checked, so readers see that the request was
            // taken; an empty or null name switches the status to ERROR_LOADING at once.
            setStatus(PlaylistStatus.LOADING);

            final String fileName = intent.getStringExtra(FILENAME_EXTRA);
            final long maxAge = intent.getLongExtra(MAX_AGE_MILLISECS_EXTRA, DAY);

            if (fileName == null
                || "".equals (fileName)) {
                setStatus(
                        PlaylistStatus.ERROR_LOADING);
                broadcastError (fileName,
                        null);

                return;
            }

            Playlist playlist = loadPlaylist(fileName,
                    maxAge);

            // Any cancel source takes priority even when a playlist was read: the status becomes
            // CANCELLED_LOADING, an error broadcast goes out, and currentPlaylist is left as it
            // was.
            if (cancelled
                || (loader != null
                    && loader.isCancelled())
                || (expander != null
                    && expander.isCancelled())) {
                setStatus(PlaylistStatus.CANCELLED_LOADING);
                broadcastError (fileName,
                        null);

                return;
            }

            if (playlist == null) {
                Intent i = new Intent();

                i.setAction(PLAYLIST_NOT_LOADED_BROADCAST);
                i.addCategory(
                        Intent.CATEGORY_DEFAULT);
                // status here is STALE, NOT_FOUND or ERROR_LOADING from loadPlaylist.
                i.putExtra(STATUS_EXTRA, status.name());
                i.putExtra(FILENAME_EXTRA,
                        fileName);

                broadcastManager.sendBroadcast(i);
            } else {
                if (playlist != null) {
                    Intent i = new Intent();

                    i.setAction(PLAYLIST_LOADED_BROADCAST);
                    i.addCategory(
                            Intent.CATEGORY_DEFAULT);

                    // Stored before the broadcast is sent, so a receiver calling
                    // getCurrentPlaylist gets the new playlist.
                    currentPlaylist = playlist;

                    i.putExtra(FILENAME_EXTRA,
                            fileName);
                    i.putExtra(
                            PLAYLIST_ID_EXTRA,
                            playlist.id);

                    broadcastManager.sendBroadcast(i);
                }

            }
        } else if (EXPAND_ACTION.equals(action)) {
            // Persisting EXPANDING makes isExpanding, isLoadingOrExpanding and isSavingOrExpanding
            // all true until the request ends.
            setStatus(PlaylistStatus.EXPANDING);

            // Create new expanded playlist using existing current playlist
            Playlist playlist = null;
            final Playlist existingPlaylist = getCurrentPlaylist();

            // Expansion only works on a playlist already in currentPlaylist; without one, the
            // error broadcast carries neither a file name nor an id.
            if (existingPlaylist == null) {
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError (null,
                        null);

                return;
            }

            String playlistId = existingPlaylist.id;

            // The string-array resource ids arrive as int extras and default to 0 when absent.
            int filesId = intent.getIntExtra(FILES_RES_ID_EXTRA, 0);
            int titlesId = intent.getIntExtra(TITLES_RES_ID_EXTRA, 0);
            int descriptionsId = intent.getIntExtra(DESCRIPTIONS_RES_ID_EXTRA, 0);
            int trackTypesId = intent.getIntExtra(TRACK_TYPES_RES_ID_EXTRA, 0);
            String fileName = intent.getStringExtra(FILENAME_EXTRA);
            // A save follows the expansion only when SAVE_AFTER_EXPANDING_EXTRA is true and the
            // file name is not the empty string.
            boolean saveAfterExpand = !"".equals(fileName)
                && intent.getBooleanExtra(SAVE_AFTER_EXPANDING_EXTRA, false);

            if (cancelled) {
                setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                broadcastError (null,
                        playlistId);

                return;
            } else {
                Resources resources = getResources();

                if (resources != null) {
                    expander = new PlaylistExpander(
                            existingPlaylist.id,
                            existingPlaylist.title);

                    if (expander != null) {
                        String[] files = resources.getStringArray(filesId);
                        String[] titles = resources.getStringArray(titlesId);
                        String[] descriptions = resources.getStringArray(descriptionsId);
                        String[] trackTypes = resources.getStringArray(trackTypesId);
                        // The expander receives the existing playlist's source arrays, while the
                        // resource arrays from the intent are passed to expand, so the result
                        // draws on both.
                        expander.files = existingPlaylist.filesSource;
                        expander.titles = existingPlaylist.titlesSource;
                        expander.descriptions = existingPlaylist.descriptionsSource;
                        expander.trackTypes = existingPlaylist.trackTypesSource;

                        playlist = expander.expand(files,
                                titles,
                                descriptions,
                                trackTypes).build();
                    }
                }
            }

            // Checked after expand because a CANCEL handled on the main thread can call
            // expander.cancel while expand is running here.
            if ((expander != null
                    && expander.isCancelled())) {
                setStatus(
                    PlaylistStatus.CANCELLED_EXPANDING);
                broadcastError (null,
                        playlistId);

                return;
            }

            if (playlist == null) {
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError (null,
                        playlistId);

                return;
            }

            // EXPANDED is recorded before AudioService is notified and before the broadcast is
            // sent.
            setStatus(PlaylistStatus.EXPANDED);

            // The AudioService is told about the new expanded playlist.
            AudioService.onPlaylistExpanded(
                    playlist);

            // Broadcast the successful expansion
            if (playlist != null) {
                final Intent i = new Intent();

                i.setAction(
                    PLAYLIST_EXPANDED_BROADCAST);
                i.addCategory(
                        Intent.CATEGORY_DEFAULT);

                currentPlaylist = playlist;

                i.putExtra(
                        PLAYLIST_ID_EXTRA,
                        playlist.id);

                broadcastManager.sendBroadcast(i);
            }

            // savePlaylist then moves the status on to SAVING and to SAVED or ERROR_SAVING, and
            // sends its own broadcast.
            if (saveAfterExpand) {
                // Save the expanded playlist to the requested file
                savePlaylist(playlist,
                        fileName);
            }
        } else if (SAVE_ACTION.equals(action)) {
            // SAVING is set ahead of time; savePlaylist replaces it with ERROR_SAVING if there is
            // no current playlist or no file name.
            setStatus(PlaylistStatus.SAVING);
            savePlaylist(getCurrentPlaylist(),
                    intent.getStringExtra(FILENAME_EXTRA));
        } else if (CANCEL_ACTION.equals (action)) {
            // Cancellation is handled in onStartCommand
        }
    }

    @Override
    public int onStartCommand (final Intent intent,
                               final int flags,
                               final int startId) {
        // Runs on the main thread before the intent is queued, so a cancel reaches the work
        // currently running on the worker thread instead of waiting behind it.
        if (intent != null
                && CANCEL_ACTION.equals (
                    intent.getAction())) {
            cancelled = true;

            if (loader != null) {
                loader.state = LoaderState.CANCELLED;
            }

            if (expander != null) {
                expander.cancel();
            }

            stopSelf();
        }

        // The CANCEL intent is still passed on and queued, and onHandleIntent does nothing with
        // it.
        return super.onStartCommand(
            intent,
            flags,
            startId);
    }
}
