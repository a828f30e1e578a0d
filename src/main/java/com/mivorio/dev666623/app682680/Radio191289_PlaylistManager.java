/*
 * Runs playlist loading, expanding and saving as an IntentService, so queued intents are handled
 * one at a time on a worker thread, while a CANCEL intent is acted on as soon as it arrives, in
 * onStartCommand. Each step records a PlaylistStatus both in a field and in private
 * SharedPreferences, so the static helpers such as isLoading can read progress from any
 * ContextWrapper. Outcomes go out as local broadcasts whose actions start with the action prefix.
 * A loaded or expanded playlist becomes the static current playlist that EXPAND and SAVE then work
 * on, and it is also passed directly to AudioService.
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

public class Radio191289_PlaylistManager extends IntentService {

    /**
     * Loader for the latest load or save. It is volatile because onDestroy and onStartCommand run
     * on the main thread and mark it cancelled while the worker is using it.
     */
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistExpander expander;
    /**
     * Status most recently set through setStatus. broadcastError reports this value, and onDestroy
     * checks it so that a save in progress is left to finish.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    private LocalBroadcastManager broadcastManager;
    /**
     * Set by a CANCEL intent and never cleared in this class, so every later LOAD or EXPAND that
     * this instance handles ends as cancelled. SAVE does not check it.
     */
    private volatile boolean cancelled;

    /**
     * Static, so one value is shared across service instances and the rest of the app. It is set
     * when a load or expand succeeds and by setCurrentPlaylist, and it is read by EXPAND and SAVE.
     */
    private static Playlist currentPlaylist;

    public static String getActionPrefix() {
        return "com.mivorio.dev666623.app682680.Radio191289.PlaylistManager.";
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    /**
     * EXPANDING counts as loading here, alongside LOADING. isSaving also counts EXPANDING, so
     * during an expand both helpers return true.
     */
    static boolean isLoading(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return (status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING);
    }

    static boolean isExpanding(ContextWrapper context) {
        return readStatus(context) == PlaylistStatus.EXPANDING;
    }

    static boolean isSaving(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return (status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING);
    }

    /**
     * Returns the status that setStatus last committed, or UNKNOWN if none has been stored. If the
     * stored string is not the name of a PlaylistStatus constant, Enum.valueOf throws.
     */
    static PlaylistStatus readStatus(ContextWrapper context) {
        PlaylistStatus result = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = context.getSharedPreferences(
                "com.mivorio.dev666623.app682680.Radio191289.PlaylistManager", Context.MODE_PRIVATE);
        if (prefs != null && prefs.contains("STATUS")) {
            result = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
        }
        return result;
    }

    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    /**
     * Builds an explicit LOAD intent for this service. A max age of 0 turns off the staleness
     * check in loadPlaylist. A LOAD intent that lacks this extra gets a default of 86400000 ms,
     * which is one day.
     */
    static Intent createLoadIntent(Context context, String filename) {
        final String actionPrefix = getActionPrefix();
        Intent result = new Intent(actionPrefix + "action.LOAD", null, context, Radio191289_PlaylistManager.class);
        result.putExtra("com.mivorio.dev666623.app682680.PlaylistManager.extra.FILENAME", filename);
        result.putExtra("com.mivorio.dev666623.app682680.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
        return result;
    }

    public Radio191289_PlaylistManager() {
        // IntentService uses this string as the name of its worker thread.
        super("Radio191289_PlaylistManager");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Every broadcast method uses this manager, so no intent can be handled before onCreate
        // has run.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // A save in progress is allowed to finish; in any other state, a pending or running loader
        // is marked cancelled. A pending or running expander is cancelled whatever the status.
        if (status != PlaylistStatus.SAVING) {
            if (loader != null && (loader.isPending() || loader.isRunning())) {
                loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
        }
        if (expander != null && (expander.isPending() || expander.isRunning())) {
            expander.cancel();
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            final String actionPrefix = getActionPrefix();
            if ((actionPrefix + "action.LOAD").equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra("com.mivorio.dev666623.app682680.PlaylistManager.extra.FILENAME");
                final long maxAge = intent.getLongExtra(
                        "com.mivorio.dev666623.app682680.PlaylistManager.extra.MAX_AGE_MILLISECS",
                        86400000L);
                Playlist loadedPlaylist = null;
                // A null or empty filename ends the request with ERROR_LOADING. The filename extra
                // goes into the error broadcast only when the filename is non-null.
                if (filename != null && !"".equals(filename)) {
                    loadedPlaylist = loadPlaylist(filename, maxAge);
                } else {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                    return;
                }
                // This check runs after the load returns, so a cancel that arrived during the load
                // still discards the result. loadPlaylist may already have passed that result to
                // AudioService by this point.
                if (cancelled || ((loader != null) && loader.isCancelled()) || ((expander != null) && expander.isCancelled())) {
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(filename, null);
                    return;
                }
                // A null result carries the status that loadPlaylist set, for example STALE,
                // NOT_FOUND or ERROR_LOADING, to clients in the not-loaded broadcast.
                if (loadedPlaylist != null) {
                    // notify clients
                    notifyPlaylistLoadSuccess(filename, loadedPlaylist);
                } else {
                    // notify clients
                    notifyPlaylistLoadError(filename, status);
                }
            } else if ((actionPrefix + "action.EXPAND").equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                final Playlist playlist = currentPlaylist;
                if (playlist != null) {
                    // The id is kept so that the cancel and error broadcasts below can name the
                    // playlist being expanded.
                    final String originalPlaylistId = playlist.id;
                    Playlist expandedPlaylist = null;

                    // Each of these four extras must name a string-array resource. A missing extra
                    // defaults to 0, and getStringArray throws for that id.
                    final int filesResId = intent.getIntExtra("com.mivorio.dev666623.app682680.PlaylistManager.extra.FILES_RES_ID", 0);
                    final int titlesResId = intent.getIntExtra("com.mivorio.dev666623.app682680.PlaylistManager.extra.TITLES_RES_ID", 0);
                    final int descriptionsResId = intent.getIntExtra("com.mivorio.dev666623.app682680.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
                    final int trackTypesResId = intent.getIntExtra("com.mivorio.dev666623.app682680.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
                    final String filename = intent.getStringExtra("com.mivorio.dev666623.app682680.PlaylistManager.extra.FILENAME");
                    // Saving requires the flag and a filename other than "". A null filename also
                    // passes this test, but savePlaylist then reports ERROR_SAVING.
                    final boolean saveAfterExpanding = !"".equals(filename)
                            && intent.getBooleanExtra("com.mivorio.dev666623.app682680.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);

                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError((String) null, playlist.id);
                        return;
                    } else {
                        if (playlist != null) {
                            final Resources res = getResources();
                            if (res != null) {
                                // Storing the expander in the field lets a CANCEL that arrives
                                // during expand reach it. The playlist's metadata is copied onto
                                // the expander before expanding.
                                expander = new Playlist.PlaylistExpander(playlist.id, playlist.title);
                                if (expander != null) {
                                    final String[] files = res.getStringArray(filesResId);
                                    final String[] titles = res.getStringArray(titlesResId);
                                    final String[] descriptions = res.getStringArray(descriptionsResId);
                                    final String[] trackTypes = res.getStringArray(trackTypesResId);
                                    expander.author = playlist.author;
                                    expander.imageUrl = playlist.imageUrl;
                                    expander.description = playlist.description;
                                    expander.link = playlist.link;
                                    expandedPlaylist = expander.expand(files, titles, descriptions, trackTypes).build();
                                }
                            }
                        }
                    }
                    // A cancel takes precedence: even if expand produced a playlist, it is
                    // discarded and CANCELLED_EXPANDING is reported.
                    if (expander != null && expander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError((String) null, originalPlaylistId);
                    } else if (expandedPlaylist != null) {
                        setStatus(PlaylistStatus.EXPANDED);
                        // Receives the expanded playlist, as clients do.
                        AudioService.onPlaylistExpanded(expandedPlaylist);
                        if (expandedPlaylist != null) {
                            // notify clients
                            notifyPlaylistExpandSuccess(expandedPlaylist);
                        }
                        // Saving moves the status from EXPANDED to SAVING, then to SAVED or
                        // ERROR_SAVING, so after a save the final status is not EXPANDED.
                        if (saveAfterExpanding) {
                            savePlaylist(expandedPlaylist, filename);
                        }
                    } else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError((String) null, originalPlaylistId);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError((String) null, (String) null);
                }
            } else if ((actionPrefix + "action.SAVE").equals(action)) {
                setStatus(PlaylistStatus.SAVING);
                // If no playlist is current, or the filename extra is null or empty, the request
                // ends with ERROR_SAVING and an error broadcast.
                savePlaylist(currentPlaylist, intent.getStringExtra("com.mivorio.dev666623.app682680.PlaylistManager.extra.FILENAME"));
            } else if ((actionPrefix + "action.CANCEL").equals(action)) {
                // do nothing
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Runs on the main thread as each intent arrives, before IntentService queues it. This
        // lets a CANCEL reach the loader or expander that the worker is busy with. The CANCEL
        // intent is still passed to super, and onHandleIntent later treats it as a no-op.
        if (intent != null) {
            final String action = intent.getAction();
            if ((getActionPrefix() + "action.CANCEL").equals(action)) {
                cancelled = true;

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
     * Wraps the playlist in a loader stored in the field, so that onDestroy sees the status as
     * SAVING and lets the save finish. A null playlist, a null or empty filename, or an
     * IOException all fall through to ERROR_SAVING and an error broadcast.
     */
    private void savePlaylist(final Playlist playlist, final String filename) {
        if (playlist != null && filename != null && !"".equals(filename)) {
            setStatus(PlaylistStatus.SAVING);
            loader = new Playlist.PlaylistLoader(playlist);
            if (loader != null) {
                try {
                    loader.save(this, filename);
                    setStatus(PlaylistStatus.SAVED);
                    final Intent intent = new Intent();
                    intent.setAction(getActionPrefix() + "broadcast.PLAYLIST_SAVED");
                    intent.addCategory(Intent.CATEGORY_DEFAULT);
                    intent.putExtra("com.mivorio.dev666623.app682680.PlaylistManager.extra.FILENAME", filename);
                    broadcastManager.sendBroadcast(intent);
                    // Returning here skips the error handling below, which every failure path
                    // reaches.
                    return;
                } catch (IOException ex) {
                    ex.printStackTrace();
                }
            }
        }
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }

    private Playlist loadPlaylist(final String filename, final long maxAge) {
        Playlist result = null;
        loader = new Playlist.PlaylistLoader();
        if (loader != null) {
            try {
                // The time is taken before the load, so a slow read does not count toward the
                // playlist's age.
                final long loadedAt = System.currentTimeMillis();
                loader.load(this, filename);
                // A cancelled loader that has not failed matches neither branch: it returns null
                // and leaves the status at LOADING, and onHandleIntent then reports
                // CANCELLED_LOADING.
                if (!loader.isCancelled() && !loader.hasFailed()) {
                    final long age = loadedAt - loader.timestamp;
                    long latestAcceptableDate = maxAge;
                    // A positive maxAge rejects lists that are too old or have a future timestamp.
                    // For example, with maxAge 86400000, a timestamp 90000000 ms before loadedAt
                    // gives an age larger than maxAge, so the status becomes STALE. A timestamp
                    // later than loadedAt gives a negative age, which is also STALE. A maxAge of 0
                    // or less accepts any age.
                    if ((latestAcceptableDate > 0) && ((age < 0) || (age > latestAcceptableDate))) {
                        // list too old
                        setStatus(PlaylistStatus.STALE);
                    } else {
                        result = loader.getPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                        AudioService.onPlaylistLoaded(result);
                    }
                } else if (loader.hasFailed()) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
                return result;
            } catch (FileNotFoundException ex) {
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException ex) {
                ex.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return result;
    }

    private void notifyPlaylistLoadError(final String filename, final PlaylistStatus errorStatus) {
        final Intent intent = new Intent();
        intent.setAction(getActionPrefix() + "broadcast.PLAYLIST_NOT_LOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // errorStatus is the status field, which always has a value, so name() here has a non-null
        // receiver.
        intent.putExtra("com.mivorio.dev666623.app682680.PlaylistManager.extra.STATUS", errorStatus.name());
        intent.putExtra("com.mivorio.dev666623.app682680.PlaylistManager.extra.FILENAME", filename);
        broadcastManager.sendBroadcast(intent);
    }

    private void notifyPlaylistLoadSuccess(final String filename, final Playlist loadedPlaylist) {
        final Intent intent = new Intent();
        intent.setAction(getActionPrefix() + "broadcast.PLAYLIST_LOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // The current playlist is set before sending, so a receiver that calls getCurrentPlaylist
        // gets the playlist named by the PLAYLIST_ID extra.
        currentPlaylist = loadedPlaylist;
        intent.putExtra("com.mivorio.dev666623.app682680.PlaylistManager.extra.FILENAME", filename);
        intent.putExtra("com.mivorio.dev666623.app682680.PlaylistManager.extra.PLAYLIST_ID", loadedPlaylist.id);
        broadcastManager.sendBroadcast(intent);
    }

    private void notifyPlaylistExpandSuccess(final Playlist expandedPlaylist) {
        final Intent intent = new Intent();
        intent.setAction(getActionPrefix() + "broadcast.PLAYLIST_EXPANDED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        currentPlaylist = expandedPlaylist;
        intent.putExtra("com.mivorio.dev666623.app682680.PlaylistManager.extra.PLAYLIST_ID", expandedPlaylist.id);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Updates the field and writes the name under STATUS in the preferences file that readStatus
     * reads. commit writes synchronously, so other components see the new status as soon as this
     * returns.
     */
    private void setStatus(final PlaylistStatus status) {
        this.status = status;
        SharedPreferences prefs = getSharedPreferences(
                "com.mivorio.dev666623.app682680.Radio191289.PlaylistManager", Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor edit = prefs.edit();
            if (edit != null) {
                edit.putString("STATUS", status.name());
                edit.commit();
            }
        }
    }

    /**
     * Reports the status field as it currently stands, so each caller sets the error status before
     * calling this. The filename and playlist id extras are added only when they are non-null.
     */
    private void broadcastError(final String filename, final String originalPlaylistId) {
        final Intent intent = new Intent();
        intent.setAction(getActionPrefix() + "broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.mivorio.dev666623.app682680.PlaylistManager.extra.STATUS", status.name());
        if (filename != null) {
            intent.putExtra("com.mivorio.dev666623.app682680.PlaylistManager.extra.FILENAME", filename);
        }
        if (originalPlaylistId != null) {
            intent.putExtra("com.mivorio.dev666623.app682680.PlaylistManager.extra.PLAYLIST_ID", originalPlaylistId);
        }
        broadcastManager.sendBroadcast(intent);
    }

}
