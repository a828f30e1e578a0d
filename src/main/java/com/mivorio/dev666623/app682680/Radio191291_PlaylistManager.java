/*
 * Runs playlist loading, expansion and saving as queued background jobs, each started by an intent
 * whose action picks a branch in onHandleIntent, and reports each outcome to in-process receivers
 * through local broadcasts. Each step records a status both in a field and in shared preferences,
 * so the static helpers can tell from any context whether work is loading, expanding or saving,
 * without a service instance. A loaded or expanded playlist is kept in a static field that later
 * expand and save intents read. A load or setCurrentPlaylist must therefore come first, or those
 * intents end in error statuses. A cancel intent is acted on as soon as it arrives in
 * onStartCommand: it flags the service and cancels the active loader or expander, which the worker
 * notices after its current call returns.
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

public class Radio191291_PlaylistManager
extends IntentService {
    /**
     * Outbound actions sent through the local broadcast manager. Receivers read the FILENAME,
     * STATUS and PLAYLIST_ID extras, whose keys use a different prefix from these actions.
     */
    private static final String ACTION_BROADCAST_ERROR = "com.mivorio.dev666623.app682680.Radio191291.PlaylistManager.broadcast.ERROR";
    private static final String ACTION_BROADCAST_PLAYLIST_EXPANDED = "com.mivorio.dev666623.app682680.Radio191291.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    private static final String ACTION_BROADCAST_PLAYLIST_LOADED = "com.mivorio.dev666623.app682680.Radio191291.PlaylistManager.broadcast.PLAYLIST_LOADED";
    private static final String ACTION_BROADCAST_PLAYLIST_NOT_LOADED = "com.mivorio.dev666623.app682680.Radio191291.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    private static final String ACTION_BROADCAST_PLAYLIST_SAVED = "com.mivorio.dev666623.app682680.Radio191291.PlaylistManager.broadcast.PLAYLIST_SAVED";
    /**
     * Inbound actions this service accepts. onHandleIntent compares each against the intent
     * action, and CANCEL is acted on earlier, in onStartCommand.
     */
    private static final String ACTION_CANCEL = "com.mivorio.dev666623.app682680.Radio191291.PlaylistManager.action.CANCEL";
    private static final String ACTION_EXPAND = "com.mivorio.dev666623.app682680.Radio191291.PlaylistManager.action.EXPAND";
    private static final String ACTION_LOAD = "com.mivorio.dev666623.app682680.Radio191291.PlaylistManager.action.LOAD";
    private static final String ACTION_SAVE = "com.mivorio.dev666623.app682680.Radio191291.PlaylistManager.action.SAVE";
    /**
     * Static, so it outlives each service instance: a later EXPAND or SAVE intent, even in a new
     * instance, reads the playlist the last load or expansion stored here.
     */
    private static Playlist currentPlaylist = null;
    /**
     * Written by onStartCommand on the main thread and read by onHandleIntent on the worker
     * thread, hence volatile. Nothing here resets it, so once set, every later intent in this
     * instance sees it.
     */
    private volatile boolean cancelled;
    private LocalBroadcastManager broadcastManager;
    private volatile Playlist.PlaylistExpander expander;
    private volatile Playlist.PlaylistLoader loader;
    /**
     * Mirrors the last value passed to setStatus. Broadcasts take their STATUS extra from here,
     * while the static helpers read the persisted copy instead.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    /**
     * Builds a LOAD intent for this service. A max age of 0 turns off the staleness check in
     * loadPlaylist, so a saved playlist of any age is accepted.
     */
    static Intent createLoadIntent(Context context, String fileName) {
        Intent intent = new Intent("com.mivorio.dev666623.app682680.Radio191291.PlaylistManager.action.LOAD", null, context, Radio191291_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev666623.app682680.PlaylistManager.extra.FILENAME", fileName);
        intent.putExtra("com.mivorio.dev666623.app682680.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
        return intent;
    }

    /**
     * Returns the loaded playlist, or null when the file is missing, unreadable, too old or the
     * load was cancelled. Each null case except cancellation records its own status, which
     * onHandleIntent forwards in the not-loaded broadcast. Only on success is the audio service
     * notified.
     */
    private Playlist loadPlaylist(String fileName, long maxAgeMillis) {
        this.loader = new Playlist.PlaylistLoader();
        PlaylistStatus playlistStatus = null;
        Playlist playlist = null;
        if (this.loader != null) {
            try {
                // Taken before the load, so the age is measured from the moment loading began.
                long now = System.currentTimeMillis();
                this.loader.load(this, fileName);
                // A failed load sets ERROR_LOADING. A cancelled one leaves the status as LOADING,
                // so onHandleIntent must check the loader itself afterwards to report it.
                if (this.loader.hasFailed()) {
                    this.setStatus(PlaylistStatus.ERROR_LOADING);
                    return playlist;
                }
                if (this.loader.isCancelled()) return playlist;
                // Example: with maxAgeMillis 86400000 and a loader timestamp 90000000 ms before
                // now, age is 90000000, which is over the limit, so the status is STALE and null
                // is returned. A negative age, from a timestamp after now, also counts as stale.
                long age = now - this.loader.timestamp;
                if (maxAgeMillis > 0 && (age < 0 || age > maxAgeMillis)) {
                    this.setStatus(PlaylistStatus.STALE);
                    return null;
                }
                playlist = this.loader.getPlaylist(this);
                this.setStatus(PlaylistStatus.FRESH);
                AudioService.onPlaylistLoaded(playlist);
                return playlist;
            }
            catch (FileNotFoundException e) {
                // A missing file is caught ahead of the general IOException, so receivers can tell
                // NOT_FOUND apart from ERROR_LOADING.
                playlistStatus = PlaylistStatus.NOT_FOUND;
                this.setStatus(playlistStatus);
                return playlist;
            }
            catch (IOException e) {
                e.printStackTrace();
                playlistStatus = PlaylistStatus.ERROR_LOADING;
                this.setStatus(playlistStatus);
                return playlist;
            }
        }
        return playlist;
    }

    /**
     * Reads the status persisted by setStatus, so it works from any context, even when no service
     * is running, and yields UNKNOWN before the first write. A stored name that is not a
     * PlaylistStatus constant makes valueOf throw IllegalArgumentException.
     */
    static PlaylistStatus getStatus(ContextWrapper contextWrapper) {
        PlaylistStatus playlistStatus = PlaylistStatus.UNKNOWN;
        SharedPreferences sharedPreferences = contextWrapper.getSharedPreferences("com.mivorio.dev666623.app682680.Radio191291.PlaylistManager", 0);
        if (sharedPreferences != null && sharedPreferences.contains("STATUS")) {
            playlistStatus = PlaylistStatus.valueOf(sharedPreferences.getString("STATUS", playlistStatus.name()));
        }
        return playlistStatus;
    }

    /**
     * Every action constant in this class begins with this string, so other code can build or
     * match action names with it; the extra keys do not share it.
     */
    public static String getActionPrefix() {
        return "com.mivorio.dev666623.app682680.Radio191291.PlaylistManager.";
    }

    /**
     * Installs a playlist that later EXPAND and SAVE intents act on without loading one first.
     */
    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    /**
     * Writes the playlist by wrapping it in a loader and calling save. A null playlist, or a null
     * or empty name, ends as ERROR_SAVING before any write. An IOException also ends as
     * ERROR_SAVING, and both failures send the error broadcast; only success sends PLAYLIST_SAVED
     * with the file name.
     */
    private void savePlaylist(Playlist playlist, String fileName) {
        boolean saved = false;
        if (playlist == null || fileName == null || "".equals(fileName)) {
            this.setStatus(PlaylistStatus.ERROR_SAVING);
            this.broadcastError(fileName, null);
            return;
        }
        // Set here as well as in onHandleIntent because the expand branch calls this method
        // directly. While the status is SAVING, onDestroy does not mark the loader cancelled.
        this.setStatus(PlaylistStatus.SAVING);
        this.loader = new Playlist.PlaylistLoader(playlist);
        if (this.loader == null) return;
        try {
            this.loader.save(this, fileName);
            this.setStatus(PlaylistStatus.SAVED);
            saved = true;
        }
        catch (IOException e) {
            e.printStackTrace();
        }
        if (saved) {
            Intent intent = new Intent();
            intent.setAction(ACTION_BROADCAST_PLAYLIST_SAVED);
            intent.addCategory("android.intent.category.DEFAULT");
            intent.putExtra("com.mivorio.dev666623.app682680.PlaylistManager.extra.FILENAME", fileName);
            this.broadcastManager.sendBroadcast(intent);
            return;
        }
        this.setStatus(PlaylistStatus.ERROR_SAVING);
        this.broadcastError(fileName, null);
    }

    /**
     * Persists the name with commit, which writes synchronously, so a static status query made
     * right after this returns sees the new value.
     */
    private void setStatus(PlaylistStatus playlistStatus) {
        this.status = playlistStatus;
        SharedPreferences sharedPreferences = this.getSharedPreferences("com.mivorio.dev666623.app682680.Radio191291.PlaylistManager", 0);
        if (sharedPreferences != null) {
            SharedPreferences.Editor editor = sharedPreferences.edit();
            if (editor != null) {
                editor.putString("STATUS", playlistStatus.name());
                editor.commit();
            }
        }
    }

    /**
     * The STATUS extra is taken from the current field, so the final status must be set first;
     * every call in this class follows a setStatus call.
     */
    private void broadcastError(String fileName, String playlistId) {
        Intent intent = new Intent();
        intent.setAction(ACTION_BROADCAST_ERROR);
        intent.addCategory("android.intent.category.DEFAULT");
        intent.putExtra("com.mivorio.dev666623.app682680.PlaylistManager.extra.STATUS", this.status.name());
        if (fileName != null) {
            intent.putExtra("com.mivorio.dev666623.app682680.PlaylistManager.extra.FILENAME", fileName);
        }
        if (playlistId != null) {
            intent.putExtra("com.mivorio.dev666623.app682680.PlaylistManager.extra.PLAYLIST_ID", playlistId);
        }
        this.broadcastManager.sendBroadcast(intent);
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    static boolean isExpanding(ContextWrapper contextWrapper) {
        return Radio191291_PlaylistManager.getStatus(contextWrapper) == PlaylistStatus.EXPANDING;
    }

    /**
     * Counts EXPANDING as loading as well as LOADING itself.
     */
    static boolean isLoading(ContextWrapper contextWrapper) {
        PlaylistStatus playlistStatus = Radio191291_PlaylistManager.getStatus(contextWrapper);
        if (playlistStatus != PlaylistStatus.LOADING) {
            if (playlistStatus != PlaylistStatus.EXPANDING) return false;
        }
        return true;
    }

    /**
     * Treats SAVING and EXPANDING as busy, but not LOADING.
     */
    static boolean isBusy(ContextWrapper contextWrapper) {
        PlaylistStatus playlistStatus = Radio191291_PlaylistManager.getStatus(contextWrapper);
        if (playlistStatus != PlaylistStatus.SAVING) {
            if (playlistStatus != PlaylistStatus.EXPANDING) return false;
        }
        return true;
    }

    /**
     * IntentService uses this name for its worker thread.
     */
    public Radio191291_PlaylistManager() {
        super("Radio191291_PlaylistManager");
    }

    public void onCreate() {
        super.onCreate();
        // Created before any intent is handled, since every branch of onHandleIntent may
        // broadcast.
        this.broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    /**
     * Cancels unfinished work when the service stops. The loader is not marked cancelled while the
     * status is SAVING, so a stop does not mark a write in progress as cancelled.
     */
    public void onDestroy() {
        if (this.status != PlaylistStatus.SAVING && this.loader != null && (this.loader.isPending() || this.loader.isRunning())) {
            this.loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }
        if (this.expander != null && (this.expander.isPending() || this.expander.isRunning())) {
            this.expander.cancel();
        }
        super.onDestroy();
    }

    /**
     * Runs on the worker thread, one queued intent at a time, so these branches never overlap
     * within one instance.
     */
    protected void onHandleIntent(Intent intent) {
        if (intent == null) return;
        String action = intent.getAction();
        if (ACTION_LOAD.equals(action)) {
            this.setStatus(PlaylistStatus.LOADING);
            String fileName = intent.getStringExtra("com.mivorio.dev666623.app682680.PlaylistManager.extra.FILENAME");
            // 86400000 ms is one day. This default applies only when the intent lacks the extra,
            // and createLoadIntent always sets it to 0.
            long maxAgeMillis = intent.getLongExtra("com.mivorio.dev666623.app682680.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000);
            if (fileName != null && !"".equals(fileName)) {
                Playlist playlist = this.loadPlaylist(fileName, maxAgeMillis);
                // Ends as CANCELLED_LOADING when the service was cancelled or the loader was
                // cancelled. In both cases loadPlaylist returned without setting a final status.
                if (this.cancelled || this.loader != null && this.loader.isCancelled() || this.expander != null && this.expander.isCancelled()) {
                    this.setStatus(PlaylistStatus.CANCELLED_LOADING);
                    this.broadcastError(fileName, null);
                    return;
                }
                // Covers STALE, NOT_FOUND and ERROR_LOADING from loadPlaylist. These go out as
                // NOT_LOADED carrying the status, rather than as the error broadcast.
                if (playlist == null) {
                    Intent notLoadedIntent = new Intent();
                    notLoadedIntent.setAction(ACTION_BROADCAST_PLAYLIST_NOT_LOADED);
                    notLoadedIntent.addCategory("android.intent.category.DEFAULT");
                    notLoadedIntent.putExtra("com.mivorio.dev666623.app682680.PlaylistManager.extra.STATUS", this.status.name());
                    notLoadedIntent.putExtra("com.mivorio.dev666623.app682680.PlaylistManager.extra.FILENAME", fileName);
                    this.broadcastManager.sendBroadcast(notLoadedIntent);
                    return;
                }
                if (playlist == null) return;
                Intent loadedIntent = new Intent();
                loadedIntent.setAction(ACTION_BROADCAST_PLAYLIST_LOADED);
                loadedIntent.addCategory("android.intent.category.DEFAULT");
                // Stored before the broadcast is sent, so receivers handling it find the playlist
                // through getCurrentPlaylist.
                currentPlaylist = playlist;
                loadedIntent.putExtra("com.mivorio.dev666623.app682680.PlaylistManager.extra.FILENAME", fileName);
                loadedIntent.putExtra("com.mivorio.dev666623.app682680.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
                this.broadcastManager.sendBroadcast(loadedIntent);
                return;
            }
            // Reached when the intent has no file name or an empty one.
            this.setStatus(PlaylistStatus.ERROR_LOADING);
            this.broadcastError(fileName, null);
            return;
        }
        if (ACTION_EXPAND.equals(action)) {
            this.setStatus(PlaylistStatus.EXPANDING);
            // Expansion builds on the playlist kept from the last load, expansion or
            // setCurrentPlaylist. With none, the branch ends as ERROR_EXPANDING with no playlist
            // id.
            Playlist playlist = currentPlaylist;
            if (playlist != null) {
                String playlistId = playlist.id;
                // All four ids must name string-array resources. They default to 0, and
                // getStringArray throws Resources.NotFoundException for an id with no resource,
                // which nothing here catches.
                int filesResId = intent.getIntExtra("com.mivorio.dev666623.app682680.PlaylistManager.extra.FILES_RES_ID", 0);
                int titlesResId = intent.getIntExtra("com.mivorio.dev666623.app682680.PlaylistManager.extra.TITLES_RES_ID", 0);
                int descriptionsResId = intent.getIntExtra("com.mivorio.dev666623.app682680.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
                int trackTypesResId = intent.getIntExtra("com.mivorio.dev666623.app682680.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
                String fileName = intent.getStringExtra("com.mivorio.dev666623.app682680.PlaylistManager.extra.FILENAME");
                // An empty name disables saving, but a null name with the flag set still reaches
                // savePlaylist, which then records ERROR_SAVING.
                boolean saveAfterExpanding = !"".equals(fileName) && intent.getBooleanExtra("com.mivorio.dev666623.app682680.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
                Playlist expanded = null;
                // A cancel received before this point skips the expansion entirely.
                if (this.cancelled) {
                    this.setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    this.broadcastError(null, playlist.id);
                    return;
                } else {
                    if (playlist != null) {
                        Resources resources = this.getResources();
                        if (resources != null) {
                            this.expander = new Playlist.PlaylistExpander(playlist.id, playlist.title);
                            if (this.expander != null) {
                                String[] files = resources.getStringArray(filesResId);
                                String[] titles = resources.getStringArray(titlesResId);
                                String[] descriptions = resources.getStringArray(descriptionsResId);
                                String[] trackTypes = resources.getStringArray(trackTypesResId);
                                // The expander gets the id and title through its constructor and
                                // these four fields from the current playlist before it expands
                                // the resource arrays.
                                this.expander.baseUrl = playlist.baseUrl;
                                this.expander.cachePath = playlist.cachePath;
                                this.expander.format = playlist.format;
                                this.expander.version = playlist.version;
                                expanded = this.expander.expand(files, titles, descriptions, trackTypes).build();
                            }
                        }
                    }
                }
                // Checked after expand returns, because a cancel from onStartCommand or onDestroy
                // can arrive while it runs; any built result is then discarded.
                if (this.expander != null && this.expander.isCancelled()) {
                    this.setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    this.broadcastError(null, playlistId);
                    return;
                }
                if (expanded != null) {
                    this.setStatus(PlaylistStatus.EXPANDED);
                    // The audio service is passed the expanded playlist;
                    // currentPlaylist is switched to the expanded one only afterwards.
                    AudioService.onPlaylistExpanded(expanded);
                    if (expanded != null) {
                        Intent expandedIntent = new Intent();
                        expandedIntent.setAction(ACTION_BROADCAST_PLAYLIST_EXPANDED);
                        expandedIntent.addCategory("android.intent.category.DEFAULT");
                        currentPlaylist = expanded;
                        expandedIntent.putExtra("com.mivorio.dev666623.app682680.PlaylistManager.extra.PLAYLIST_ID", expanded.id);
                        this.broadcastManager.sendBroadcast(expandedIntent);
                    }
                    // Saving runs in the same job, after the EXPANDED broadcast. If the save
                    // fails, currentPlaylist already holds the expanded playlist, and the status
                    // becomes ERROR_SAVING.
                    if (!saveAfterExpanding) return;
                    this.savePlaylist(expanded, fileName);
                    return;
                }
                this.setStatus(PlaylistStatus.ERROR_EXPANDING);
                this.broadcastError(null, playlistId);
                return;
            }
            this.setStatus(PlaylistStatus.ERROR_EXPANDING);
            this.broadcastError(null, null);
            return;
        }
        if (ACTION_SAVE.equals(action)) {
            // savePlaylist sets SAVING again. A null current playlist or a missing FILENAME extra
            // ends as ERROR_SAVING.
            this.setStatus(PlaylistStatus.SAVING);
            this.savePlaylist(currentPlaylist, intent.getStringExtra("com.mivorio.dev666623.app682680.PlaylistManager.extra.FILENAME"));
            return;
        }
        // Cancellation is handled in onStartCommand.
        if (!ACTION_CANCEL.equals(action)) return;
    }

    /**
     * Runs on the main thread as each intent arrives, before it is queued, so a cancel takes
     * effect while a queued job is still working. The cancel intent itself is still passed on and
     * queued, and onHandleIntent then does nothing with it.
     */
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
            this.cancelled = true;
            if (this.loader != null) {
                this.loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
            if (this.expander != null) {
                this.expander.cancel();
            }
            // Stopping the service leads to onDestroy, which cancels anything still pending or
            // running.
            this.stopSelf();
        }
        return super.onStartCommand(intent, flags, startId);
    }
}
