/*
 * Runs playlist load, expand and save requests on the IntentService worker thread, one intent at a
 * time, and reports each outcome as a local broadcast. Each step's status is kept both in a field
 * and in shared preferences, so the static helpers can answer from any component without a running
 * service. Playlists pass between requests through a static field: a load stores the simple
 * playlist, an expand reads it and replaces it with the expanded one, and a save writes whichever
 * is stored, so expand and save depend on an earlier load. Cancel requests are handled in
 * onStartCommand on the main thread, ahead of the queue.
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

public class Radio191290_PlaylistManager extends IntentService {
    static final String ACTION_LOAD_PLAYLIST = "com.mivorio.dev666623.app682680.Radio191290.PlaylistManager.action.LOAD";
    static final String ACTION_SAVE_EXPANDED_PLAYLIST = "com.mivorio.dev666623.app682680.Radio191290.PlaylistManager.action.SAVE";
    static final String ACTION_EXPAND_PLAYLIST = "com.mivorio.dev666623.app682680.Radio191290.PlaylistManager.action.EXPAND";
    static final String ACTION_CANCEL_OPERATION = "com.mivorio.dev666623.app682680.Radio191290.PlaylistManager.action.CANCEL";

    static final String BROADCAST_PLAYLIST_LOADED = "com.mivorio.dev666623.app682680.Radio191290.PlaylistManager.broadcast.PLAYLIST_LOADED";
    static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.mivorio.dev666623.app682680.Radio191290.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    static final String BROADCAST_PLAYLIST_SAVED = "com.mivorio.dev666623.app682680.Radio191290.PlaylistManager.broadcast.PLAYLIST_SAVED";
    static final String BROADCAST_PLAYLIST_EXPANDED = "com.mivorio.dev666623.app682680.Radio191290.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    static final String BROADCAST_ERROR_OCCURRED = "com.mivorio.dev666623.app682680.Radio191290.PlaylistManager.broadcast.ERROR";

    static final String EXTRA_FILENAME = "com.mivorio.dev666623.app682680.PlaylistManager.extra.FILENAME";
    static final String EXTRA_FILES_RES_ID = "com.mivorio.dev666623.app682680.PlaylistManager.extra.FILES_RES_ID";
    static final String EXTRA_TITLES_RES_ID = "com.mivorio.dev666623.app682680.PlaylistManager.extra.TITLES_RES_ID";
    static final String EXTRA_DESCRIPTIONS_RES_ID = "com.mivorio.dev666623.app682680.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    static final String EXTRA_TRACK_TYPES_RES_ID = "com.mivorio.dev666623.app682680.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    static final String EXTRA_SAVE_AFTER_EXPANDING = "com.mivorio.dev666623.app682680.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    static final String EXTRA_STATUS = "com.mivorio.dev666623.app682680.PlaylistManager.extra.STATUS";
    static final String EXTRA_PLAYLIST_ID = "com.mivorio.dev666623.app682680.PlaylistManager.extra.PLAYLIST_ID";
    static final String EXTRA_MAX_AGE_MILLISECS = "com.mivorio.dev666623.app682680.PlaylistManager.extra.MAX_AGE_MILLISECS";

    /**
     * Status is stored in this preferences file under KEY_STATUS as the enum constant's name,
     * written only by setStatus and read only by readStatus.
     */
    private static final String PREFS_NAME = "com.mivorio.dev666623.app682680.Radio191290.PlaylistManager";
    private static final String KEY_STATUS = "STATUS";

    /**
     * Written by the worker thread and read on the main thread in onDestroy, hence volatile;
     * setStatus keeps it equal to the stored preference.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Set only by a cancel request and never cleared here, so once set, every later load or expand
     * in this service instance reports itself cancelled.
     */
    private volatile boolean cancelled;
    /**
     * Latest loader and expander, kept so that cancel requests and onDestroy can stop them from
     * the main thread while the worker uses them.
     */
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistExpander expander;
    private LocalBroadcastManager broadcaster;

    /**
     * Hand-off point between requests and for other components; being static, it outlives a
     * service instance within the process.
     */
    private static Playlist sharedPlaylist;

    /**
     * Common prefix of the ACTION_ and BROADCAST_ strings; the EXTRA_ strings use a different one.
     */
    public static String getActionPrefix() {
        return "com.mivorio.dev666623.app682680.Radio191290.PlaylistManager.";
    }

    public Radio191290_PlaylistManager() {
        super("Radio191290_PlaylistManager");
    }

    /**
     * Returns UNKNOWN when nothing is stored; a stored value that is not an enum constant name
     * would make valueOf throw IllegalArgumentException.
     */
    static PlaylistStatus readStatus(ContextWrapper context) {
        PlaylistStatus resultStatus = PlaylistStatus.UNKNOWN;
        SharedPreferences settings = context.getSharedPreferences(PREFS_NAME, 0);
        if (settings != null && settings.contains(KEY_STATUS)) {
            String statusString = settings.getString(KEY_STATUS, PlaylistStatus.UNKNOWN.name());
            resultStatus = PlaylistStatus.valueOf(statusString);
        }
        return resultStatus;
    }

    /**
     * Reads the stored status, so it reflects the last state any service instance wrote.
     */
    static boolean isLoadingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        switch (status) {
            case LOADING:
            case EXPANDING:
                return true;
        }
        return false;
    }

    /**
     * Is the playlist manager currently expanding the playlist
     * @return Returns true if the playlist manager is expanding the playlist
     */
    static boolean isExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return status == PlaylistStatus.EXPANDING;
    }

    /**
     * EXPANDING counts because an expand request can go on to save its result.
     */
    static boolean isSavingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        switch (status) {
            case SAVING:
            case EXPANDING:
                return true;
        }
        return false;
    }

    /**
     * A max age of 0 turns off the staleness check in loadPlaylist, so loads started with this
     * intent accept a playlist of any age; the one-day default in onHandleIntent applies only to
     * intents that lack the extra.
     */
    static Intent createLoadIntent(Context context, String filename) {
        Intent intent = new Intent(ACTION_LOAD_PLAYLIST, null, context, Radio191290_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        long maxAgeMilliseconds = 0;
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, maxAgeMilliseconds);
        return intent;
    }

    static Playlist getSharedPlaylist() {
        return sharedPlaylist;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Every branch of onHandleIntent broadcasts through this, so it must exist before the
        // first intent is handled.
        broadcaster = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // Stop any unfinished load or expansion, but let a save run to completion.
        if (status != PlaylistStatus.SAVING && loader != null && (loader.isPending() || loader.isRunning())) {
            // The loader is stopped by setting its state directly, while the expander has its own
            // cancel method.
            loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }
        if (expander != null && (expander.isPending() || expander.isRunning())) {
            expander.cancel();
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // Each action sets its status first, before validating its extras, so readers of the
        // stored status see the request as underway.
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD_PLAYLIST.equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // 86400000 ms is one day (24 × 60 × 60 × 1000).
                final long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L);
                if (filename == null || "".equals(filename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                } else {
                    final Playlist playlist = loadPlaylist(filename, maxAgeMillis);
                    // Any of three sources marks the load cancelled, including an expander kept
                    // from an earlier expand in this instance; this check wins even over a loaded
                    // playlist and overwrites the FRESH status loadPlaylist set.
                    if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    } else if (playlist != null) {
                        if (playlist != null) {
                            Intent newIntent = new Intent();
                            newIntent.setAction(BROADCAST_PLAYLIST_LOADED);
                            newIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // The shared playlist is stored before the broadcast so receivers can
                            // fetch it with getSharedPlaylist; the status stays FRESH as
                            // loadPlaylist left it.
                            setSharedPlaylist(playlist);
                            newIntent.putExtra(EXTRA_FILENAME, filename);
                            newIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                            broadcaster.sendBroadcast(newIntent);
                        }
                    } else {
                        // The status extra carries what loadPlaylist left, such as STALE,
                        // NOT_FOUND or ERROR_LOADING, so receivers can tell why nothing was
                        // loaded.
                        Intent newIntent = new Intent();
                        newIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                        newIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        newIntent.putExtra(EXTRA_STATUS, status.name());
                        newIntent.putExtra(EXTRA_FILENAME, filename);
                        broadcaster.sendBroadcast(newIntent);
                    }
                }
            } else if (ACTION_EXPAND_PLAYLIST.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                // With no stored playlist the expand fails at once with ERROR_EXPANDING and an
                // error broadcast carrying neither filename nor playlist id.
                final Playlist simplePlaylist = getSharedPlaylist();
                final String playlistId;
                if (simplePlaylist != null) {
                    playlistId = simplePlaylist.id;
                    final Playlist playlist;
                    // Resource ids default to 0, which is not a valid resource, so callers must
                    // supply all four arrays.
                    final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    final String filename = intent.getStringExtra(EXTRA_FILENAME);
                    // A null filename passes this test; savePlaylist then reports ERROR_SAVING
                    // after the expansion succeeds.
                    final boolean savePlaylist = !"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

                    // A cancel that arrived before expansion starts skips the work entirely.
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, simplePlaylist.id);
                        return;
                    } else if (simplePlaylist == null) {
                        playlist = null;
                    } else {
                        final Resources resources = getResources();
                        if (resources == null) {
                            playlist = null;
                        } else {
                            // The expander is stored in the field before it runs so a cancel
                            // request on the main thread can stop it mid-expansion; it takes the
                            // id, title, base URL, prefix, folder and tag of the simple playlist.
                            expander = new Playlist.PlaylistExpander(simplePlaylist.id, simplePlaylist.title);
                            if (expander == null) {
                                playlist = null;
                            } else {
                                final String[] files = resources.getStringArray(filesResId);
                                final String[] titles = resources.getStringArray(titlesResId);
                                final String[] descriptions = resources.getStringArray(descriptionsResId);
                                final String[] trackTypes = resources.getStringArray(trackTypesResId);

                                expander.baseUrl = simplePlaylist.baseUrl;
                                expander.prefix = simplePlaylist.prefix;
                                expander.folder = simplePlaylist.folder;
                                expander.tag = simplePlaylist.tag;
                                // expand works from the four resource arrays and build produces
                                // the new playlist.
                                playlist = this.expander.expand(files, titles, descriptions, trackTypes).build();
                            }
                        }
                    }

                    // Cancellation is checked before the result, so a playlist built by a
                    // cancelled expander is dropped.
                    if (expander != null && expander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                    } else if (playlist != null) {
                        setStatus(PlaylistStatus.EXPANDED);
                        // AudioService is told about the expanded playlist, and this happens
                        // before the shared playlist is replaced by the expanded one.
                        AudioService.onPlaylistExpanded(playlist);
                        if (playlist != null) {
                            Intent newIntent = new Intent();
                            newIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
                            newIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // From here getSharedPlaylist returns the expanded playlist, which a
                            // later save request writes.
                            setSharedPlaylist(playlist);
                            newIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                            broadcaster.sendBroadcast(newIntent);
                        }
                        // The chained save sets SAVING and then SAVED or ERROR_SAVING, so the
                        // final stored status reflects the save, and a saved or error broadcast
                        // follows the expanded one.
                        if (savePlaylist) {
                            savePlaylist(playlist, filename);
                        }
                    } else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            } else if (ACTION_SAVE_EXPANDED_PLAYLIST.equals(action)) {
                setStatus(PlaylistStatus.SAVING);
                final Playlist expandedPlaylist = getSharedPlaylist();
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // With nothing stored, or no filename, savePlaylist reports ERROR_SAVING.
                savePlaylist(expandedPlaylist, filename);
            } else if (ACTION_CANCEL_OPERATION.equals(action)) {
                //Ignore since that is handled in onStartCommand instead.
            }
        }
    }

    /**
     * Validates its inputs, wraps the playlist in a loader and writes it to filename, ending in
     * SAVED with a saved broadcast or ERROR_SAVING with an error broadcast. The loader goes into
     * the field; onDestroy leaves it alone while the status is SAVING, but a cancel request still
     * marks it cancelled.
     */
    private void savePlaylist(Playlist expandedPlaylist, String filename) {
        if (expandedPlaylist == null || filename == null || "".equals(filename)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        } else {
            // Set here as well for the chained save from expand, which does not set SAVING itself.
            setStatus(PlaylistStatus.SAVING);
            final Playlist.PlaylistLoader expandedPlaylistLoader = new Playlist.PlaylistLoader(expandedPlaylist);
            loader = expandedPlaylistLoader;
            if (expandedPlaylistLoader == null) {
                return;
            } else {
                try {
                    expandedPlaylistLoader.save(Radio191290_PlaylistManager.this, filename);
                    setStatus(PlaylistStatus.SAVED);
                    Intent newIntent = new Intent();
                    newIntent.setAction(BROADCAST_PLAYLIST_SAVED);
                    newIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    newIntent.putExtra(EXTRA_FILENAME, filename);
                    broadcaster.sendBroadcast(newIntent);
                    // Returning here means the error lines below run only after an IOException;
                    // other exceptions leave the method uncaught.
                    return;
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        }
    }

    /**
     * Reads the status from the field, so each caller sets the status first; the filename and
     * playlist id extras are added only when non-null.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent newIntent = new Intent();
        newIntent.setAction(BROADCAST_ERROR_OCCURRED);
        newIntent.addCategory(Intent.CATEGORY_DEFAULT);
        newIntent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
            newIntent.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            newIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        broadcaster.sendBroadcast(newIntent);
    }

    /**
     * A plain static assignment with no locking.
     */
    static void setSharedPlaylist(Playlist playlist) {
        sharedPlaylist = playlist;
    }

    /**
     * The field is updated first; commit writes the preference synchronously on the calling
     * thread, so the stored status is in place before any following broadcast. The boolean result
     * of commit is ignored.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        SharedPreferences settings = getSharedPreferences(PREFS_NAME, 0);
        if (settings != null) {
            SharedPreferences.Editor preferencesEditor = settings.edit();
            if (preferencesEditor != null) {
                preferencesEditor.putString(KEY_STATUS, status.name());
                preferencesEditor.commit();
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_CANCEL_OPERATION.equals(action)) {
                cancelled = true;
                //User has canceled the operation so stop the service.
                if (loader != null) {
                    loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
                if (expander != null) {
                    expander.cancel();
                }
                stopSelf();
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * Returns the loaded playlist only when it is neither cancelled, failed nor stale, and null
     * otherwise, with the status telling which case occurred.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillis) {
        Playlist result = null;
        Playlist.PlaylistLoader currentLoader = new Playlist.PlaylistLoader();
        loader = currentLoader;
        if (currentLoader != null) {
            try {
                // The time is taken before loading, so age is measured from when the request
                // began.
                final long currentTime = System.currentTimeMillis();
                loader.load(Radio191290_PlaylistManager.this, filename);
                if (!(loader.isCancelled() || loader.hasFailed())) {
                    //We got a valid playlist so check to see if it meets the age requirement.
                    final long timeDiff = currentTime - loader.timestamp;
                    // Example: with maxAgeMillis 86400000 and a timestamp 90000000 ms before
                    // currentTime, timeDiff is 90000000, above the limit, so the status is STALE
                    // and null is returned; a timestamp later than currentTime gives a negative
                    // timeDiff and is also stale. A maxAgeMillis of 0 skips the check.
                    if (maxAgeMillis > 0 && (timeDiff < 0 || timeDiff > maxAgeMillis)) {
                        setStatus(PlaylistStatus.STALE);
                    } else {
                        //Return the valid playlist.
                        result = loader.getPlaylist(Radio191290_PlaylistManager.this);
                        setStatus(PlaylistStatus.FRESH);
                        // AudioService hears of the new playlist before the caller stores it as
                        // shared and broadcasts.
                        AudioService.onPlaylistLoaded(result);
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
        return result;
    }

}
