/*
 * Runs playlist jobs one queued intent at a time on the IntentService worker thread. LOAD reads a
 * playlist file, EXPAND builds a larger playlist from string-array resources on top of the current
 * one, and SAVE writes the current playlist to a file. Each step records a PlaylistStatus in a
 * volatile field and in private SharedPreferences, so the static query helpers can read it from
 * any ContextWrapper. Outcomes go out as local broadcasts carrying filename, playlist id or status
 * extras, while the playlist object itself stays in a static field. CANCEL is handled in
 * onStartCommand on the main thread, where it can flag a loader or expander that the worker thread
 * is still using.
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

/**
 * An {@link IntentService} subclass for handling asynchronous task requests in
 * a service on a separate handler thread.
 */
public class Radio191275_PlaylistManager extends IntentService {

    private LocalBroadcastManager broadcastManager;
    /**
     * Volatile because the worker thread assigns these and the main thread reads and cancels them
     * in onStartCommand and onDestroy.
     */
    private volatile Playlist.PlaylistLoader playlistLoader;
    private volatile Playlist.PlaylistExpander playlistExpander;
    /**
     * Mirrors the last value passed to setStatus; onDestroy reads it to leave a save running, and
     * broadcasts copy its name.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Set only by a CANCEL in onStartCommand and never cleared, so every later LOAD or EXPAND
     * handled by this instance ends as cancelled.
     */
    private volatile boolean cancelled;
    /**
     * Static so it outlives each service instance; EXPAND and SAVE read it, and successful LOAD
     * and EXPAND replace it.
     */
    private static Playlist currentPlaylist;
    private static final String PREFIX = "com.mivorio.dev666623.app682680.Radio191275.PlaylistManager.";
    /**
     * Extras use this shorter prefix, while actions and broadcasts use PREFIX.
     */
    private static final String EXTRA_PREFIX = "com.mivorio.dev666623.app682680.PlaylistManager.";

    // actions
    private static final String ACTION_LOAD = PREFIX + "action.LOAD";
    private static final String ACTION_EXPAND = PREFIX + "action.EXPAND";
    private static final String ACTION_SAVE = PREFIX + "action.SAVE";
    private static final String ACTION_CANCEL = PREFIX + "action.CANCEL";
    /**
     * Public so receivers registered with LocalBroadcastManager can match these actions.
     */
    public static final String BROADCAST_PLAYLIST_LOADED = PREFIX + "broadcast.PLAYLIST_LOADED";
    public static final String BROADCAST_PLAYLIST_EXPANDED = PREFIX + "broadcast.PLAYLIST_EXPANDED";
    public static final String BROADCAST_PLAYLIST_SAVED = PREFIX + "broadcast.PLAYLIST_SAVED";
    public static final String BROADCAST_PLAYLIST_NOT_LOADED = PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
    public static final String BROADCAST_ERROR = PREFIX + "broadcast.ERROR";
    // intent extras
    static final String EXTRA_STATUS = EXTRA_PREFIX + "extra.STATUS";
    static final String EXTRA_FILENAME = EXTRA_PREFIX + "extra.FILENAME";
    static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "extra.MAX_AGE_MILLISECS";
    static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "extra.TRACK_TYPES_RES_ID";
    static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "extra.DESCRIPTIONS_RES_ID";
    static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "extra.TITLES_RES_ID";
    static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "extra.FILES_RES_ID";
    static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "extra.SAVE_AFTER_EXPANDING";
    static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "extra.PLAYLIST_ID";

	public static String getPrefix() {
		return PREFIX;
	}

    /**
     * IntentService uses this name for its worker thread.
     */
    public Radio191275_PlaylistManager() {
        super("Radio191275_PlaylistManager");
    }

    /**
    Used as a convenience to create an Intent that can be used to start
    the ACTION_LOAD action.
    */
    static Intent createLoadIntent(Context thisContext, String openFileName) {

        // An explicit intent aimed at this service, which the caller must start.
        Intent intent = new Intent(ACTION_LOAD, null, thisContext, Radio191275_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, openFileName);
        // loadPlaylist checks age only when this value is above zero, so 0 turns the check off;
        // without this extra, onHandleIntent would use a one-day limit.
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);  // age check disabled
        return intent;
    }

    /**
     * Loads an existing playlist if available
     *
     * @return  the loaded playlist, or null if no playlist available (file may or may not exist; check status)
     */
    private Playlist loadPlaylist(String openFileName, long maxAgeMilliSeconds) {

        Playlist playlist = null;
        playlistLoader = new Playlist.PlaylistLoader();
        if (playlistLoader != null) {
            try {
                // Taken before the load, so the file's age is measured from the start of the call.
                long now = System.currentTimeMillis();

                // open the playlist file
                playlistLoader.load(this, openFileName);
                // A cancelled loader returns null here, and the status set earlier stays as it was;
                // a failed one returns null with ERROR_LOADING.
                if (playlistLoader.isCancelled() || playlistLoader.hasFailed()) {
                    if (playlistLoader.hasFailed())
                        setStatus(PlaylistStatus.ERROR_LOADING);
                    return playlist;
                }

                // check if file is too old
                long age = now - playlistLoader.timestamp;
                // Example: with a limit of 86,400,000 ms, a file written 90,000,000 ms ago is
                // STALE. A timestamp in the future also gives a negative age, which is treated as
                // STALE.
                if (maxAgeMilliSeconds > 0 && (age < 0 || age > maxAgeMilliSeconds)) {
                    setStatus(PlaylistStatus.STALE);
                    return null;
                }

                // read the playlist
                playlist = playlistLoader.getPlaylist(this);
                // FRESH is stored before AudioService is told, and the broadcast follows later in
                // onHandleIntent.
                setStatus(PlaylistStatus.FRESH);

                AudioService.onPlaylistLoaded(playlist);
            }
            catch (FileNotFoundException e) {
                // This catch must stay above the IOException one, because FileNotFoundException is
                // a subclass of IOException.
                setStatus(PlaylistStatus.NOT_FOUND);
            }
            catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return playlist;
    }

    /**
     *
     * @param context the context to get preferences from
     * @return the current playlist query status
     */
    static PlaylistStatus getStatus(ContextWrapper context) {

        // Static and driven only by preferences, so it works without a running service. It returns
        // UNKNOWN when no status has been stored, and valueOf throws if the stored text is not an
        // enum constant name.
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = context.getSharedPreferences("com.mivorio.dev666623.app682680.Radio191275.PlaylistManager", Context.MODE_PRIVATE);
        if (prefs != null && prefs.contains("STATUS"))
            status = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
        return status;
    }

    /**
     * Sets the current playlist query status in preferences
     * @param status the current status
     */
    private void setStatus(PlaylistStatus status) {

        this.status = status;
        SharedPreferences prefs = getSharedPreferences("com.mivorio.dev666623.app682680.Radio191275.PlaylistManager", Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor edit = prefs.edit();
            if (edit != null) {
                edit.putString("STATUS", status.name());
                // commit writes synchronously, so the new status is persisted before the worker
                // thread goes on.
                edit.commit();
            }
        }
    }

    /**
     * Broadcast error
     * @param playlistId id of the current playlist
     */
    private void broadcastError(String fileName, String playlistId) {

        Intent i = new Intent();
        i.setAction(BROADCAST_ERROR);
        i.addCategory(Intent.CATEGORY_DEFAULT);
        // The status name comes from the field, so each caller runs setStatus before calling this.
        i.putExtra(EXTRA_STATUS, status.name());
        if (fileName != null)
            i.putExtra(EXTRA_FILENAME, fileName);
        if (playlistId != null)
            i.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        // broadcastManager is set in onCreate, which runs before any intent is handled.
        broadcastManager.sendBroadcast(i);
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    /**
     * These helpers read the persisted status, so they report the last value written even after
     * the service has stopped.
     */
    static boolean isExpanding(ContextWrapper contextWrapper) {
        return (getStatus(contextWrapper) == PlaylistStatus.EXPANDING);
    }

    static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus status = getStatus(contextWrapper);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus status = getStatus(contextWrapper);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Must exist before onHandleIntent or savePlaylist sends a broadcast.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // cancel the loader on exit if still busy (don't cancel saving in progress)
        if (status != PlaylistStatus.SAVING && playlistLoader != null && (playlistLoader.isPending() || playlistLoader.isRunning())) {
            playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }
        if (playlistExpander != null && (playlistExpander.isPending() || playlistExpander.isRunning())) {
            playlistExpander.cancel();
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // IntentService can pass null here when the service is restarted after its process was
        // lost.
        if (intent == null)
            return;

        final String action = intent.getAction();
        if (ACTION_LOAD.equals(action)) {

            // start loading
            setStatus(PlaylistStatus.LOADING);

            // get the filename
            String filename = intent.getStringExtra(Radio191275_PlaylistManager.EXTRA_FILENAME);

            // get the max age
            final long defaultMaxAgeMS = 24 * 60 * 60 * 1000; // 1 day
            // The default applies only when the extra is absent: 24*60*60*1000 = 86,400,000 ms,
            // which still fits in int arithmetic before widening.
            long maxAgeMS = intent.getLongExtra(Radio191275_PlaylistManager.EXTRA_MAX_AGE_MILLISECS, defaultMaxAgeMS);

            // load the playlist
            Playlist playlist = null;
            // A missing or empty filename fails at once, with ERROR_LOADING and an error broadcast
            // that has no playlist id.
            if (filename == null || "".equals(filename)) {
                setStatus(PlaylistStatus.ERROR_LOADING); // bad filename
                broadcastError(filename, null);
                return;
            }
            playlist = loadPlaylist(filename, maxAgeMS);
            // This runs after loadPlaylist returns. A cancel flag, a cancelled loader or a cancelled
            // expander all end up as CANCELLED_LOADING, even when a playlist was read.
            if (cancelled
            || (playlistLoader != null && playlistLoader.isCancelled())
            || (playlistExpander != null && playlistExpander.isCancelled())) {
                setStatus(PlaylistStatus.CANCELLED_LOADING);
                broadcastError(filename, null);
                return;
            }

            // broadcast the result
            if (playlist != null) {
                // playlist loaded
                if (playlist != null) {
                    Intent i = new Intent();
                    i.setAction(BROADCAST_PLAYLIST_LOADED);
                    i.addCategory(Intent.CATEGORY_DEFAULT);
                    // The static playlist is replaced only when a playlist was actually read.
                    currentPlaylist = playlist;
                    i.putExtra(EXTRA_FILENAME, filename);
                    i.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                    broadcastManager.sendBroadcast(i);
                }
            }
            else {
                // no playlist
                Intent i = new Intent();
                i.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                i.addCategory(Intent.CATEGORY_DEFAULT);
                // The status tells receivers why, for example NOT_FOUND, STALE or ERROR_LOADING as
                // set by loadPlaylist.
                i.putExtra(EXTRA_STATUS, status.name());
                i.putExtra(EXTRA_FILENAME, filename);
                broadcastManager.sendBroadcast(i);
            }
            return;
        }
        else if (ACTION_EXPAND.equals(action)) {
            // start expanding
            setStatus(PlaylistStatus.EXPANDING);

            // expand the current playlist
            final Playlist playlist = currentPlaylist;
            if (playlist == null) {
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError(null, null);
                return;
            }
            // Kept so later error broadcasts can name the source playlist.
            final String playlistId = playlist.id;

            // get the resource ids
            int filesResId = intent.getIntExtra(Radio191275_PlaylistManager.EXTRA_FILES_RES_ID, 0);
            int titlesResId = intent.getIntExtra(Radio191275_PlaylistManager.EXTRA_TITLES_RES_ID, 0);
            int descriptionsResId = intent.getIntExtra(Radio191275_PlaylistManager.EXTRA_DESCRIPTIONS_RES_ID, 0);
            int trackTypesResId = intent.getIntExtra(Radio191275_PlaylistManager.EXTRA_TRACK_TYPES_RES_ID, 0);
            String filename = intent.getStringExtra(Radio191275_PlaylistManager.EXTRA_FILENAME);
            // A save follows only when the flag is set and the filename is not empty. A null
            // filename still passes this test and later reaches savePlaylist, which rejects it
            // with ERROR_SAVING.
            boolean saveAfterExpand = ! "".equals(filename)
                && intent.getBooleanExtra(Radio191275_PlaylistManager.EXTRA_SAVE_AFTER_EXPANDING, false);

            // expand the current playlist
            Playlist expandedPlaylist =null;
            if (cancelled) {
                setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                broadcastError(null, playlist.id);
                return;
            }
            else if (playlist != null) {
                Resources r = getResources();
                if (r != null) {
                    // Stored in the shared field so onStartCommand or onDestroy can cancel it
                    // during expand.
                    playlistExpander = new Playlist.PlaylistExpander(playlist.id, playlist.title);
                    if (playlistExpander != null) {
                        String[] files = r.getStringArray(filesResId);
                        String[] titles = r.getStringArray(titlesResId);
                        String[] descriptions = r.getStringArray(descriptionsResId);
                        String[] trackTypes = r.getStringArray(trackTypesResId);
                        // The expander is built with only id and title, so the other header fields
                        // are copied from the current playlist.
                        playlistExpander.baseUrl = playlist.baseUrl;
                        playlistExpander.logoUrl = playlist.logoUrl;
                        playlistExpander.streamUrl = playlist.streamUrl;
                        playlistExpander.description = playlist.description;
                        expandedPlaylist = playlistExpander.expand(files, titles, descriptions, trackTypes).build();
                    }
                }
            }
            // Checked after expand returns, so a playlist built before the cancel took effect is
            // discarded.
            if (playlistExpander != null && playlistExpander.isCancelled()) {
                setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                broadcastError(null, playlistId);
                return;
            }

            // broadcast the result
            if (expandedPlaylist != null) {
                // EXPANDED is set before AudioService is notified; a following save moves the
                // status on to SAVING and then SAVED or ERROR_SAVING.
                setStatus(PlaylistStatus.EXPANDED);
                // The playlist passed here is the expanded result.
                AudioService.onPlaylistExpanded(expandedPlaylist);

                // expanded playlist loaded
                if (expandedPlaylist != null) {
                    Intent i = new Intent();
                    i.setAction(BROADCAST_PLAYLIST_EXPANDED);
                    i.addCategory(Intent.CATEGORY_DEFAULT);
                    // The expanded playlist replaces the current one before the broadcast, so
                    // receivers can read it through getCurrentPlaylist.
                    currentPlaylist = expandedPlaylist;
                    i.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
                    broadcastManager.sendBroadcast(i);
                }

                // save it
                if (saveAfterExpand)
                    savePlaylist(expandedPlaylist, filename);
                return;
            }
            else {
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError(null, playlistId);
                return;
            }
        }
        else if (ACTION_SAVE.equals(action)) {
            // start saving
            setStatus(PlaylistStatus.SAVING);

            // save the current playlist
            String filename = intent.getStringExtra(Radio191275_PlaylistManager.EXTRA_FILENAME);
            // Saves whatever playlist is current when this intent runs; if there is none,
            // savePlaylist ends in ERROR_SAVING.
            savePlaylist(currentPlaylist, filename);
            return;
        }
        else if (ACTION_CANCEL.equals(action)) {
            // idle (no action)
        	return;
        }
    }

    /**
     * Saves a playlist
     * @param playlist  the playlist to save (will not be validated)
     * @param filename  the name of the file to save to
     */
    private void savePlaylist(Playlist playlist, String filename) {

        // validate the args/input
        if (playlist == null || filename == null || "".equals(filename)) {
            // Rejected input gets an error broadcast that carries only the filename.
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
            return;
        }

        // build playlist file
        setStatus(PlaylistStatus.SAVING);
        // A loader wrapping the playlist does the writing, stored in the shared field that
        // onDestroy checks.
        playlistLoader = new Playlist.PlaylistLoader(playlist);
        if (playlistLoader == null)
            return;

        // save it
        try {
            // save the playlist
            playlistLoader.save(this, filename);
            // SAVED is recorded only after save returns without an IOException.
            setStatus(PlaylistStatus.SAVED);

            // broadcast the result
            Intent i = new Intent();
            i.setAction(BROADCAST_PLAYLIST_SAVED);
            i.addCategory(Intent.CATEGORY_DEFAULT);
            i.putExtra(EXTRA_FILENAME, filename);
            broadcastManager.sendBroadcast(i);
        }
        catch (IOException e) {
            e.printStackTrace();
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // onStartCommand runs on the main thread before the intent is queued, so a CANCEL reaches
        // a loader or expander that is busy on the worker thread. The CANCEL intent is still
        // passed to super, and onHandleIntent then ignores it.
        if (intent != null) {
            String action = intent.getAction();
            if (ACTION_CANCEL.equals(action)) {
                cancelled = true;
                if (playlistLoader != null)
                    playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                if (playlistExpander != null)
                    playlistExpander.cancel();
                // Stopping the service leads to onDestroy, which also cancels a pending or running
                // expander.
                stopSelf();
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }
}
