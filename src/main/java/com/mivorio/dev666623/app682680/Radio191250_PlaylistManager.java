/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread,
 * recording each stage as a PlaylistStatus both in a field and in shared preferences so other
 * components can query it through the static helpers. Outcomes are announced through local
 * broadcasts carrying the filename, playlist id or status name. The playlist from the last
 * successful load or expansion is held in a static field, which EXPAND reads and replaces and SAVE
 * writes out, so those two actions depend on an earlier load or on setCurrentPlaylist. A CANCEL
 * intent is handled early in onStartCommand on the main thread, so it can reach the loader or
 * expander while queued work is still running.
 */
package com.mivorio.dev666623.app682680;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * An {@link IntentService} subclass for handling asynchronous task requests in
 * a service on a separate handler thread.
 */
public class Radio191250_PlaylistManager extends IntentService {
    /**
     * One prefix builds every action and broadcast name below, so they all share it and differ
     * only by suffix.
     */
    public static String getActionPrefix() {
        return "com.mivorio.dev666623.app682680.Radio191250.PlaylistManager.";
    }

    public static final String ACTION_LOAD = getActionPrefix() + "action.LOAD";
    public static final String ACTION_EXPAND = getActionPrefix() + "action.EXPAND";
    public static final String ACTION_SAVE = getActionPrefix() + "action.SAVE";
    public static final String ACTION_CANCEL = getActionPrefix() + "action.CANCEL";
	
	// Broadcast events
    public static final String BROADCAST_LOADED = getActionPrefix() + "broadcast.PLAYLIST_LOADED";
    public static final String BROADCAST_NOT_LOADED = getActionPrefix() + "broadcast.PLAYLIST_NOT_LOADED";
    public static final String BROADCAST_EXPANDED = getActionPrefix() + "broadcast.PLAYLIST_EXPANDED";
    public static final String BROADCAST_SAVED = getActionPrefix() + "broadcast.PLAYLIST_SAVED";
    public static final String BROADCAST_ERROR = getActionPrefix() + "broadcast.ERROR";

    // Extra key constants
    private static final String EXTRA_PREFIX = "com.mivorio.dev666623.app682680.PlaylistManager.extra.";
    /**
     * Request extras read by onHandleIntent; when MAX_AGE_MILLISECS is absent a load uses 86400000
     * ms (one day), and a value of zero or less accepts a file of any age.
     */
    public static final String EXTRA_FILENAME = EXTRA_PREFIX + "FILENAME";
    public static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "SAVE_AFTER_EXPANDING";
    public static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "FILES_RES_ID";
    public static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "TITLES_RES_ID";
    public static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "DESCRIPTIONS_RES_ID";
    public static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "TRACK_TYPES_RES_ID";
    public static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "MAX_AGE_MILLISECS";

    // Broadcast extra keys
    public static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "PLAYLIST_ID";
    /**
     * Carries PlaylistStatus.name(), so receivers can map it back with valueOf.
     */
    public static final String EXTRA_STATUS = EXTRA_PREFIX + "STATUS";

    /**
     * Preferences file whose "STATUS" key setStatus writes and getStatus reads, so the last status
     * outlives this service instance.
     */
    public static final String PLAYLIST_PREFS = "com.mivorio.dev666623.app682680.Radio191250.PlaylistManager";
    private android.support.v4.content.LocalBroadcastManager broadcastManager;
    /**
     * Volatile because the worker thread writes it while onDestroy, on the main thread, reads it.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    /**
     * Static, so a loaded or expanded playlist stays available after this service instance is
     * destroyed and is seen by the next one.
     */
    private static Playlist currentPlaylist;

    /**
     * Replaced by each load and each save; the main-thread cancel paths set its state directly.
     */
    private volatile Playlist.PlaylistLoader storage;
    private volatile Playlist.PlaylistExpander expander;
    /**
     * Only CANCEL sets this, and the shown code never clears it, so every later intent handled by
     * this instance is treated as cancelled.
     */
    private volatile boolean cancelled;

    public Radio191250_PlaylistManager() {
        // The name passed to IntentService names its worker thread.
        super("Radio191250_PlaylistManager");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Local broadcasts stay inside the app's process; every result and error below is sent
        // through this manager.
        broadcastManager = android.support.v4.content.LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // A save in progress is left to finish when the service is destroyed, while a pending or
        // running load is marked cancelled through its state field.
        if (status != PlaylistStatus.SAVING) {
            if (storage != null && (storage.isPending() || storage.isRunning())) {
                storage.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
        }
        if (expander != null && (expander.isPending() || expander.isRunning())) {
            expander.cancel();
        }
        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_CANCEL.equals(action)) {
                cancelled = true;
                if (storage != null) {
                    storage.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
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
     * Creates an intent that asks this service to load the given playlist
     * file, regardless of its age.
     */
    static Intent createLoadIntent(Context context, String filename) {
        Intent intent = new Intent(ACTION_LOAD, null, context, Radio191250_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                final long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L);
                // A missing or empty filename fails at once with ERROR_LOADING; a null name is
                // left out of the error broadcast.
                if (filename == null || "".equals(filename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                } else {
                    Playlist playlist = loadPlaylist(filename, maxAgeMillis);
                    // Cancellation is checked after the load returns; the expander field may still
                    // hold one from an earlier EXPAND on this instance, and its cancelled state
                    // counts too.
                    if (cancelled || (storage != null && storage.isCancelled()) || (expander != null && expander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    } else if (playlist != null) {
                        if (playlist != null) {
                            Intent broadcast = new Intent();
                            broadcast.setAction(BROADCAST_LOADED);
                            broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                            // Stored before the broadcast is sent, so a receiver that calls
                            // getCurrentPlaylist already sees the new playlist.
                            Radio191250_PlaylistManager.currentPlaylist = playlist;
                            broadcast.putExtra(EXTRA_FILENAME, filename);
                            broadcast.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                            broadcastManager.sendBroadcast(broadcast);
                        }
                    } else {
                        // A null result without cancellation leaves the reason that loadPlaylist
                        // set (STALE, NOT_FOUND or ERROR_LOADING) in status, which is sent so
                        // receivers can tell the cases apart.
                        final Intent broadcast = new Intent();
                        broadcast.setAction(BROADCAST_NOT_LOADED);
                        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                        broadcast.putExtra(EXTRA_STATUS, status.name());
                        broadcast.putExtra(EXTRA_FILENAME, filename);
                        broadcastManager.sendBroadcast(broadcast);
                    }
                }
			} else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                // Expansion starts from the static current playlist; if nothing has been loaded or
                // set, the request ends in ERROR_EXPANDING.
                Playlist partialAudioList = currentPlaylist;
                if (partialAudioList != null) {
                    final String audioListPath = partialAudioList.id;
                    final int filesResId, titlesResId, descriptionsResId, typesResId;
                    final Resources resources;
                    // All four resource ids must be supplied; the default of 0 is not a valid
                    // resource id.
                    filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    typesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    final String filename = intent.getStringExtra(EXTRA_FILENAME);
                    final boolean saveAfterExpanding;
	                // A null filename passes this test (!"".equals(null) is true), so with the
	                // flag set, savePlaylist is still called and rejects it with ERROR_SAVING.
	                saveAfterExpanding = (!"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false));

                    Playlist audioList;
                    // Snapshot of the flag before expanding; a cancel that arrives during
                    // expansion reaches the expander instead and is caught by
                    // expander.isCancelled() below.
                    final boolean cancelledBeforeExpanding = cancelled;
                    if (cancelledBeforeExpanding) {
                        audioList = null;
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, partialAudioList.id);
                    } else if (partialAudioList != null
                            && (resources = getResources()) != null) {
                        // Id and title go to the constructor and the remaining metadata is copied
                        // across, so the built playlist keeps the partial playlist's identity and
                        // details.
                        expander = new Playlist.PlaylistExpander(partialAudioList.id, partialAudioList.title);
                        if (expander != null) {
                            final String[] urls, titles, descriptions, types;
                            urls = resources.getStringArray(filesResId);
                            titles = resources.getStringArray(titlesResId);
                            descriptions = resources.getStringArray(descriptionsResId);
                            types = resources.getStringArray(typesResId);
                            expander.description = 	partialAudioList.description;
                            expander.author =	partialAudioList.author;
                            expander.artwork = 	partialAudioList.artwork;
                            expander.category = 	partialAudioList.category;

                            audioList = expander.expand(urls, titles, descriptions, types).build();
                        } else {
                            audioList = null;
                        }
                    } else {
                        audioList = null;
                    }
                    if (cancelledBeforeExpanding) {
                        // Cancellation was already reported above.
                    } else if (expander != null && expander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, audioListPath);
                    } else if (audioList != null) {
                        // AudioService is notified before the EXPANDED broadcast goes out.
                        setStatus(PlaylistStatus.EXPANDED);
                        // The playlist passed is the expanded result.
                        AudioService.onPlaylistExpanded(audioList);
                        if (audioList != null) {

                            Intent broadcast = new Intent();
                            broadcast.setAction(BROADCAST_EXPANDED);
                            broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                            // Replaces the static playlist, so a later SAVE or EXPAND works on the
                            // expanded version.
                            currentPlaylist = audioList;
                            broadcast.putExtra(EXTRA_PLAYLIST_ID, audioList.id);
                            broadcastManager.sendBroadcast(broadcast);

                        }
                        if (saveAfterExpanding) {
                            // Saving reports its own SAVED or error broadcast after the EXPANDED
                            // one.
                            savePlaylist(audioList, filename);
                        }
                    } else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, audioListPath);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
			} else if (ACTION_SAVE.equals(action)) {
                setStatus(PlaylistStatus.SAVING);
                // Saves whatever the static playlist holds; savePlaylist validates the playlist
                // and filename and sets the status again itself.
                savePlaylist(currentPlaylist, intent.getStringExtra(EXTRA_FILENAME));
			} else if (ACTION_CANCEL.equals(action)) {
	        	// already handled
			}
        }
    }

    /**
     * Returns the playlist only when the file loads and is fresh enough, setting FRESH, STALE,
     * NOT_FOUND or ERROR_LOADING; on cancellation it returns null and leaves status at LOADING so
     * onHandleIntent can report CANCELLED_LOADING.
     */
    private Playlist loadPlaylist(final String filename, final long maxAgeMillis) {
        Playlist audioList = null;
        storage = new Playlist.PlaylistLoader();
        if (storage != null) {
            try {
                // Taken before loading, so time spent reading the file does not count toward its
                // age.
                final long now = System.currentTimeMillis();
                storage.load(this, filename);
                if (storage.isCancelled() || storage.hasFailed()) {
                    if (storage.hasFailed()) {
                        setStatus(PlaylistStatus.ERROR_LOADING);
                    }
                    return audioList;
                } else {
                    final long lastModified = storage.timestamp;
                    final long elapsed = now - lastModified;
                    // A max age of zero or less disables the staleness check
                    if (maxAgeMillis > 0L && (elapsed < 0L || elapsed > maxAgeMillis)) {
                        setStatus(PlaylistStatus.STALE);
                        return null;
                    } else {
                        audioList = storage.getPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
	        			AudioService.onPlaylistLoaded(audioList);
                        return audioList;
                    }
                }
            } catch (FileNotFoundException e) {
                // Caught before IOException because FileNotFoundException is a subclass of it; a
                // missing file is reported as NOT_FOUND without a stack trace.
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return audioList;
    }


    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }
    /**
     * Lets other components set the playlist that a later EXPAND or SAVE uses.
     */
    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }
    /**
     * Wraps the playlist in a new loader held in storage, so the status stays SAVING during the
     * write and onDestroy leaves it alone.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        if (playlist == null || filename == null || "".equals(filename)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        } else {
            setStatus(PlaylistStatus.SAVING);
            storage = new Playlist.PlaylistLoader(playlist);
            if (storage == null) {
                return;
            }
            try {
                storage.save(this, filename);
                setStatus(PlaylistStatus.SAVED);

                final Intent broadcast = new Intent();
                broadcast.setAction(BROADCAST_SAVED);
                broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                broadcast.putExtra(EXTRA_FILENAME, filename);
                broadcastManager.sendBroadcast(broadcast);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_SAVING);
                broadcastError(filename, null);
            }
        }
    }

    /**
     * Reads the persisted status, so callers can check progress without binding to the service;
     * returns UNKNOWN when nothing has been stored yet.
     */
    static PlaylistStatus getStatus(ContextWrapper c) {
        PlaylistStatus result = PlaylistStatus.UNKNOWN;
        final SharedPreferences prefs = c.getSharedPreferences(PLAYLIST_PREFS, 0);
        if (prefs != null) {
            if (prefs.contains("STATUS")) {
                result = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
            }
        }
        return result;
    }

    /**
     * Updates the field and the preferences together; commit writes synchronously, so getStatus
     * sees the new value once this returns.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        final SharedPreferences prefs = getSharedPreferences(PLAYLIST_PREFS, 0);
        if (prefs != null) {
            SharedPreferences.Editor prefsEditor = prefs.edit();
            if (prefsEditor != null) {
                prefsEditor.putString("STATUS", status.name());
                prefsEditor.commit();
            }
        }
    }
    
    /**
     * Sends the current status field, so every caller sets the failing status first; filename and
     * playlist id are added only when non-null.
     */
    private void broadcastError(String filename, String playlistId) {

        final Intent broadcast = new Intent();
        broadcast.setAction(BROADCAST_ERROR);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
            broadcast.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            broadcast.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        broadcastManager.sendBroadcast(broadcast);
    }

    /**
     * These checks reflect the last status any instance wrote, not whether the service is running
     * now.
     */
    static boolean isExpanding(ContextWrapper c) {
        return getStatus(c) == PlaylistStatus.EXPANDING;
    }

    static boolean isLoadingOrExpanding(ContextWrapper c) {
        PlaylistStatus s = getStatus(c);
        return s == PlaylistStatus.LOADING || s == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(ContextWrapper c) {
        PlaylistStatus s = getStatus(c);
        return s == PlaylistStatus.SAVING || s == PlaylistStatus.EXPANDING;
    }
}
