/*
 * Runs playlist work on the IntentService worker thread. LOAD reads a saved playlist and checks
 * its age, EXPAND builds a new playlist from the current one plus four string-array resources, and
 * SAVE writes the current playlist to a file. Each step records a PlaylistStatus both in a field
 * and in shared preferences, so the static helpers can read progress from any context, and results
 * go out as local broadcasts. The static currentPlaylist links the actions: a successful LOAD or
 * EXPAND sets it, and EXPAND and SAVE read it. ACTION_CANCEL is acted on in onStartCommand, before
 * the intent reaches the queue.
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
 * This {@link IntentService} loads, expands and saves a {@link Playlist} in the background and
 * reports the outcome through local broadcasts; expanded playlists are handed to {@link AudioService}.
 */
public class Radio191268_PlaylistManager extends IntentService {
    /**
     * Builds a LOAD intent with a max age of 0, which turns off the age check in loadPlaylist, so
     * a saved playlist of any age is accepted; an intent without this extra gets the 86400000 ms
     * (24 hour) default in onHandleIntent instead.
     */
    static Intent createLoadIntent(Context context, String filename) {
        Intent intent = new Intent(context, Radio191268_PlaylistManager.class);
        intent.setAction(Radio191268_PlaylistManager.ACTION_LOAD);
        intent.putExtra(Radio191268_PlaylistManager.EXTRA_FILENAME, filename);
        intent.putExtra(Radio191268_PlaylistManager.EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    /**
     * Preferences file and key that hold the last status by its enum name; setStatus writes them
     * and readStatus reads them, so other components can see progress without a service instance.
     */
    private static final String PREFS_NAME = "com.mivorio.dev666623.app682680.Radio191268.PlaylistManager";
    private static final String PREF_STATUS = "STATUS";

    /**
     * Actions and broadcast names are built from getActionPrefix(), while the EXTRA_ keys below
     * are plain literals with their own prefix.
     */
    public static final String ACTION_LOAD = Radio191268_PlaylistManager.getActionPrefix() + "action.LOAD";
    public static final String ACTION_EXPAND = Radio191268_PlaylistManager.getActionPrefix() + "action.EXPAND";
    public static final String ACTION_SAVE = Radio191268_PlaylistManager.getActionPrefix() + "action.SAVE";
    public static final String ACTION_CANCEL = Radio191268_PlaylistManager.getActionPrefix() + "action.CANCEL";
    public static final String BROADCAST_PLAYLIST_LOADED = Radio191268_PlaylistManager.getActionPrefix() + "broadcast.PLAYLIST_LOADED";
    public static final String BROADCAST_PLAYLIST_NOT_LOADED = Radio191268_PlaylistManager.getActionPrefix() + "broadcast.PLAYLIST_NOT_LOADED";
    public static final String BROADCAST_PLAYLIST_EXPANDED = Radio191268_PlaylistManager.getActionPrefix() + "broadcast.PLAYLIST_EXPANDED";
    public static final String BROADCAST_PLAYLIST_SAVED = Radio191268_PlaylistManager.getActionPrefix() + "broadcast.PLAYLIST_SAVED";
    public static final String BROADCAST_ERROR = Radio191268_PlaylistManager.getActionPrefix() + "broadcast.ERROR";

    public static final String EXTRA_FILENAME = "com.mivorio.dev666623.app682680.PlaylistManager.extra.FILENAME";
    public static final String EXTRA_FILES_RES_ID = "com.mivorio.dev666623.app682680.PlaylistManager.extra.FILES_RES_ID";
    public static final String EXTRA_TITLES_RES_ID = "com.mivorio.dev666623.app682680.PlaylistManager.extra.TITLES_RES_ID";
    public static final String EXTRA_DESCRIPTIONS_RES_ID = "com.mivorio.dev666623.app682680.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    public static final String EXTRA_TRACK_TYPES_RES_ID = "com.mivorio.dev666623.app682680.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    public static final String EXTRA_PLAYLIST_ID = "com.mivorio.dev666623.app682680.PlaylistManager.extra.PLAYLIST_ID";
    public static final String EXTRA_SAVE_AFTER_EXPANDING = "com.mivorio.dev666623.app682680.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    public static final String EXTRA_MAX_AGE_MILLISECS = "com.mivorio.dev666623.app682680.PlaylistManager.extra.MAX_AGE_MILLISECS";
    public static final String EXTRA_STATUS = "com.mivorio.dev666623.app682680.PlaylistManager.extra.STATUS";

    /**
     * Static, so it outlives any one service instance: set after a successful load or expand, read
     * as the seed for EXPAND and as the playlist to write for SAVE.
     */
    private static Playlist currentPlaylist = null;

    /**
     * Volatile because onStartCommand and onDestroy run on the main thread while onHandleIntent
     * runs on the worker thread, and both sides read these to cancel work in progress; the fields
     * keep their last value across intents handled by the same instance.
     */
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistExpander expander;
    /**
     * Set only by ACTION_CANCEL and never cleared, so every later LOAD or EXPAND handled by this
     * instance ends as cancelled.
     */
    private volatile boolean cancelled;
    private LocalBroadcastManager broadcastManager;

    /**
     * Mirrors the persisted status; broadcastError and the not-loaded broadcast read this field,
     * so setStatus must run before them.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    public Radio191268_PlaylistManager() {
        // The name is given to the IntentService worker thread.
        super("Radio191268_PlaylistManager");
    }

    /**
     * Returns null when the load was cancelled, finished early, stale, missing or failed. In each
     * case except the early return on cancel, the status shows which one.
     */
    private Playlist loadPlaylist(String filename, long maxAge) {
        loader = new Playlist.PlaylistLoader();
        Playlist playlist = null;
        if (loader != null) {
            try {
                // Start time is taken before loading, so the age measures how old the saved
                // playlist was when this request began.
                long timeStart = System.currentTimeMillis();
                loader.load(this, filename);
                if (loader.isCancelled() || loader.hasFailed()) {
                    // A cancelled load returns without a new status, leaving LOADING in place;
                    // onHandleIntent then sees loader.isCancelled() and records CANCELLED_LOADING.
                    if (!loader.isCancelled()) {
                        this.setStatus(PlaylistStatus.ERROR_LOADING);
                    }
                    return null;
                }
                long age = timeStart - loader.timestamp;
                // The check runs only when maxAge is positive, and a timestamp in the future gives
                // a negative age that also counts as stale. Example: maxAge 86400000 and a
                // timestamp 90000000 ms before timeStart give age 90000000 > 86400000, so STALE
                // and null.
                if (maxAge > 0 && (age < 0 || age > maxAge)) {
                    this.setStatus(PlaylistStatus.STALE);
                    return null;
                }
                playlist = loader.getPlaylist(this);
                this.setStatus(PlaylistStatus.FRESH);
                // AudioService gets the playlist before this method returns, so ahead of the
                // loaded broadcast and before onHandleIntent replaces currentPlaylist.
                AudioService.onPlaylistLoaded(playlist);
            } catch (FileNotFoundException e) {
                this.setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                this.setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }

        return playlist;
    }

    private void savePlaylist(Playlist playlist, String filename) {
        // A null playlist or a null or empty filename skips the write and falls through to
        // ERROR_SAVING below.
        if (playlist != null && filename != null && !"".equals(filename)) {
            this.setStatus(PlaylistStatus.SAVING);
            // Stored in the loader field while SAVING is set, which makes onDestroy leave this
            // loader alone; an ACTION_CANCEL still marks it cancelled.
            loader = new Playlist.PlaylistLoader(playlist);
            if (loader != null) {
                try {
                    loader.save(this, filename);
                    this.setStatus(PlaylistStatus.SAVED);

                    // broadcast saved intent
                    Intent broadcast = new Intent();
                    broadcast.setAction(BROADCAST_PLAYLIST_SAVED);
                    broadcast.addCategory(Intent.CATEGORY_DEFAULT);

                    broadcast.putExtra(Radio191268_PlaylistManager.EXTRA_FILENAME, filename);

                    broadcastManager.sendBroadcast(broadcast);

                    // Returning here keeps the error tail for the failure paths only.
                    return;
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }

        // Reached on rejected input or an IOException; when filename is null the error broadcast
        // carries no filename extra.
        this.setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }

    private void setStatus(PlaylistStatus status) {
        this.status = status;
        SharedPreferences prefs = this.getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(PREF_STATUS, status.name());
                // commit() writes synchronously, so readStatus in another component sees the new
                // value once setStatus returns; its boolean result is not checked.
                editor.commit();
            }
        }
    }

    private void broadcastError(String filename, String playlistId) {
        // broadcast error intent
        Intent broadcast = new Intent();
        broadcast.setAction(BROADCAST_ERROR);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);

        // The status comes from the field, so each caller sets its error status before calling.
        broadcast.putExtra(Radio191268_PlaylistManager.EXTRA_STATUS, status.name());
        if (filename != null) {
            broadcast.putExtra(Radio191268_PlaylistManager.EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            broadcast.putExtra(Radio191268_PlaylistManager.EXTRA_PLAYLIST_ID, playlistId);
        }

        broadcastManager.sendBroadcast(broadcast);
    }

    /**
     * Returns UNKNOWN when no status was ever stored. setStatus stores name(), which valueOf maps
     * back; any other text makes valueOf throw IllegalArgumentException.
     */
    static PlaylistStatus readStatus(ContextWrapper ctx) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;

        SharedPreferences prefs = ctx.getSharedPreferences(Radio191268_PlaylistManager.PREFS_NAME, MODE_PRIVATE);
        if (prefs != null && prefs.contains(Radio191268_PlaylistManager.PREF_STATUS)) {
            String str = prefs.getString(Radio191268_PlaylistManager.PREF_STATUS,
                    PlaylistStatus.UNKNOWN.name());
            status = PlaylistStatus.valueOf(str);
        }

        return status;
    }

    public static String getActionPrefix() {
        return "com.mivorio.dev666623.app682680.Radio191268.PlaylistManager.";
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    /**
     * These three helpers read the persisted status, not the field, so they work from any
     * component and report the last status written even after the service has stopped.
     */
    static boolean isLoadingOrExpanding(ContextWrapper ctx) {
        PlaylistStatus status = Radio191268_PlaylistManager.readStatus(ctx);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(ContextWrapper ctx) {
        PlaylistStatus status = Radio191268_PlaylistManager.readStatus(ctx);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isExpanding(ContextWrapper ctx) {
        PlaylistStatus status = Radio191268_PlaylistManager.readStatus(ctx);
        return status == PlaylistStatus.EXPANDING;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Every broadcast goes through this manager; IntentService runs onCreate before handing
        // any intent to onHandleIntent.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // A save under way is not cancelled when the service is destroyed; other loads are marked
        // CANCELLED by setting the state directly.
        if (status != PlaylistStatus.SAVING) {
            if (loader != null && (loader.isPending() || loader.isRunning())) {
                loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
        }
        // An expander still pending or running is cancelled whatever the status.
        if (expander != null && (expander.isPending() || expander.isRunning())) {
            expander.cancel();
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null) {
            return;
        }

        String action = intent.getAction();
        if (Radio191268_PlaylistManager.ACTION_LOAD.equals(action)) {
            // LOADING is recorded before the filename is checked, so isLoadingOrExpanding reports
            // true from here on.
            this.setStatus(PlaylistStatus.LOADING);

            String filename = intent.getStringExtra(EXTRA_FILENAME);
            // A missing extra defaults to 86400000 ms, that is 24 hours; createLoadIntent sends 0,
            // which skips the age check.
            long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L);

            Playlist playlist = null;
            if (filename != null && !"".equals(filename)) {
                playlist = loadPlaylist(filename, maxAge);
            } else {
                this.setStatus(PlaylistStatus.ERROR_LOADING);
                broadcastError(filename, null);
                return;
            }

            // Checked after loading returns: the cancelled flag, a loader marked cancelled, or an
            // expander left cancelled by an earlier EXPAND on this instance each end the load
            // here, even if a playlist was read.
            if (this.cancelled
                    || loader != null && loader.isCancelled()
                    || expander != null && expander.isCancelled()) {
                this.setStatus(PlaylistStatus.CANCELLED_LOADING);
                broadcastError(filename, null);
                return;
            }

            if (playlist != null) {
                if (playlist != null) {
                    // broadcast loaded intent
                    Intent broadcast = new Intent();
                    broadcast.setAction(BROADCAST_PLAYLIST_LOADED);
                    broadcast.addCategory(Intent.CATEGORY_DEFAULT);

                    // currentPlaylist is replaced before sending, so receivers that call
                    // getCurrentPlaylist see the new playlist.
                    currentPlaylist = playlist;
                    broadcast.putExtra(EXTRA_FILENAME, filename);
                    broadcast.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                    broadcastManager.sendBroadcast(broadcast);
                }
            } else {
                // broadcast not loaded intent
                Intent broadcast = new Intent();
                broadcast.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                broadcast.addCategory(Intent.CATEGORY_DEFAULT);

                // The status extra tells receivers why nothing loaded, such as STALE, NOT_FOUND or
                // ERROR_LOADING as set in loadPlaylist.
                broadcast.putExtra(EXTRA_STATUS, status.name());
                broadcast.putExtra(EXTRA_FILENAME, filename);

                broadcastManager.sendBroadcast(broadcast);
            }
        } else if (Radio191268_PlaylistManager.ACTION_EXPAND.equals(action)) {
            this.setStatus(PlaylistStatus.EXPANDING);

            // The seed is the playlist last loaded or expanded; without one, expansion cannot
            // start.
            Playlist seedPlaylist = currentPlaylist;
            if (seedPlaylist == null) {
                this.setStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError(null, null);
                return;
            }
            String playlistId = seedPlaylist.id;

            // Each of the four extras must name a string-array resource; they default to 0 when
            // absent.
            int sourceFilesResId = intent.getIntExtra(Radio191268_PlaylistManager.EXTRA_FILES_RES_ID, 0);
            int sourceTitlesResId = intent.getIntExtra(Radio191268_PlaylistManager.EXTRA_TITLES_RES_ID, 0);
            int sourceDescriptionsResId = intent.getIntExtra(Radio191268_PlaylistManager.EXTRA_DESCRIPTIONS_RES_ID, 0);
            int sourceTrackTypesResId = intent.getIntExtra(Radio191268_PlaylistManager.EXTRA_TRACK_TYPES_RES_ID, 0);

            String filename = intent.getStringExtra(Radio191268_PlaylistManager.EXTRA_FILENAME);
            boolean saveAfterExpanding = false;
            // A null filename also passes this test; if saving was requested, savePlaylist then
            // rejects it with ERROR_SAVING.
            if (!"".equals(filename)) {
                saveAfterExpanding = intent.getBooleanExtra(Radio191268_PlaylistManager.EXTRA_SAVE_AFTER_EXPANDING, false);
            }

            Playlist playlist = null;
            // A cancel that arrived before this point stops expansion before any resource is read.
            if (cancelled) {
                this.setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                broadcastError(null, seedPlaylist.id);
                return;
            } else if (seedPlaylist != null) {
                Resources resources = this.getResources();
                if (resources != null) {
                    expander = new Playlist.PlaylistExpander(seedPlaylist.id, seedPlaylist.title);
                    if (expander != null) {
                        String[] sourceFiles = resources.getStringArray(sourceFilesResId);
                        String[] sourceTitles = resources.getStringArray(sourceTitlesResId);
                        String[] sourceDescriptions = resources.getStringArray(sourceDescriptionsResId);
                        String[] sourceTrackTypes = resources.getStringArray(sourceTrackTypesResId);
                        // The expander inherits the seed's base URL, URL, extension and type.
                        expander.baseUrl = seedPlaylist.baseUrl;
                        expander.url = seedPlaylist.url;
                        expander.extension = seedPlaylist.extension;
                        expander.type = seedPlaylist.type;
                        playlist = expander.expand(sourceFiles, sourceTitles, sourceDescriptions, sourceTrackTypes).build();
                    }
                }
            }

            // playlistId was taken from the seed, so the error names the playlist that was being
            // expanded.
            if (expander != null && expander.isCancelled()) {
                this.setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                broadcastError(null, playlistId);
                return;
            }

            if (playlist != null) {
                // EXPANDED is recorded before AudioService is told and before the broadcast goes
                // out.
                this.setStatus(PlaylistStatus.EXPANDED);

                // AudioService is handed the expanded playlist, and this happens
                // before currentPlaylist is replaced.
                AudioService.onPlaylistExpanded(playlist);

                // broadcast expanded intent
                if (playlist != null) {
                    Intent broadcast = new Intent();
                    broadcast.setAction(Radio191268_PlaylistManager.BROADCAST_PLAYLIST_EXPANDED);
                    broadcast.addCategory(Intent.CATEGORY_DEFAULT);

                    currentPlaylist = playlist;
                    broadcast.putExtra(Radio191268_PlaylistManager.EXTRA_PLAYLIST_ID, playlist.id);

                    broadcastManager.sendBroadcast(broadcast);
                }

                // Saving runs after the expanded broadcast, so receivers get EXPANDED first and
                // then a saved or error broadcast, and the status moves on to SAVED or
                // ERROR_SAVING.
                if (saveAfterExpanding) {
                    savePlaylist(playlist, filename);
                }
            } else {
                this.setStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError(null, playlistId);
            }
        } else if (ACTION_SAVE.equals(action)) {
            this.setStatus(PlaylistStatus.SAVING);

            // Saves whatever currentPlaylist holds; when it is null, savePlaylist records
            // ERROR_SAVING.
            Playlist playlist = currentPlaylist;
            String filename = intent.getStringExtra(Radio191268_PlaylistManager.EXTRA_FILENAME);
            savePlaylist(playlist, filename);

        } else if (ACTION_CANCEL.equals(action)) {
            // cancelling is handled in onStartCommand
            ;
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            String action = intent.getAction();
            // Runs on the main thread as soon as the intent arrives, not after earlier queued
            // intents, so a load or expand in progress on the worker thread sees the cancel.
            if (Radio191268_PlaylistManager.ACTION_CANCEL.equals(action)) {
                this.cancelled = true;

                if (loader != null) {
                    loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
                if (expander != null) {
                    expander.cancel();
                }

                // stopSelf() without a start id stops the service even if intents are still
                // queued; onDestroy then runs its own cancel checks.
                stopSelf();
            }
        }
        // The cancel intent is still passed on, so it reaches onHandleIntent, where it does
        // nothing.
        return super.onStartCommand(intent, flags, startId);
    }

}
