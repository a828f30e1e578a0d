/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread
 * and reports each outcome through local broadcasts. Each step stores the status name in shared
 * preferences, so readStatus and its helpers can query progress from any component. onStartCommand
 * sees every intent on the main thread before it is queued, so a cancel request can stop work that
 * is already running. A successful load or expand stores its result in the static currentPlaylist.
 * Later expand and save requests work on whatever currentPlaylist holds, whether it came from a
 * load, an expand or setCurrentPlaylist.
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

public class Radio191241_PlaylistManager extends IntentService {
    /**
     * Actions and outgoing broadcast names share ACTION_PREFIX, and getActionPrefix returns it to
     * callers outside the class.
     */
    private static final String ACTION_PREFIX = "com.mivorio.dev666623.app682680.Radio191241.PlaylistManager.";
    private static final String EXTRA_PREFIX = "com.mivorio.dev666623.app682680.PlaylistManager.";

    private static final String ACTION_LOAD_PLAYLIST = ACTION_PREFIX + "action.LOAD";
    private static final String ACTION_CANCEL_LOADING = ACTION_PREFIX + "action.CANCEL";
    private static final String ACTION_EXPAND_PLAYLIST = ACTION_PREFIX + "action.EXPAND";
    private static final String ACTION_SAVE_PLAYLIST = ACTION_PREFIX + "action.SAVE";

    private static final String BROADCAST_PLAYLIST_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_LOADED";
    private static final String BROADCAST_PLAYLIST_NOT_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
    private static final String BROADCAST_PLAYLIST_SAVED = ACTION_PREFIX + "broadcast.PLAYLIST_SAVED";
    private static final String BROADCAST_PLAYLIST_EXPANDED = ACTION_PREFIX + "broadcast.PLAYLIST_EXPANDED";
    private static final String BROADCAST_ERROR = ACTION_PREFIX + "broadcast.ERROR";

    /**
     * PLAYLIST_NAME is the shared preferences file and STATUS_MSG the key that holds the status
     * name, written by setStatus and read by readStatus.
     */
    protected static final String PLAYLIST_NAME = "com.mivorio.dev666623.app682680.Radio191241.PlaylistManager";
    protected static final String STATUS_MSG = "STATUS";
    /**
     * These public extra keys are used both on request intents and on the broadcasts this service
     * sends back.
     */
    public static final String FILENAME = EXTRA_PREFIX + "extra.FILENAME";
    public static final String PLAYLIST_ID = EXTRA_PREFIX + "extra.PLAYLIST_ID";
    public static final String MAX_AGE_MILLISECS = EXTRA_PREFIX + "extra.MAX_AGE_MILLISECS";
    public static final String FILES_RES_ID = EXTRA_PREFIX + "extra.FILES_RES_ID";
    public static final String TITLES_RES_ID = EXTRA_PREFIX + "extra.TITLES_RES_ID";
    public static final String DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "extra.DESCRIPTIONS_RES_ID";
    public static final String TRACK_TYPES_RES_ID = EXTRA_PREFIX + "extra.TRACK_TYPES_RES_ID";
    public static final String STATUS = EXTRA_PREFIX + "extra.STATUS";
    public static final String SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "extra.SAVE_AFTER_EXPANDING";

    /**
     * status is volatile because the worker thread writes it while onDestroy reads it on the main
     * thread.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    /**
     * currentPlaylist is static, so it outlives this service instance, which stops itself once its
     * queue is empty.
     */
    private static Playlist currentPlaylist;

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    static void setCurrentPlaylist(Playlist newValue) {
        currentPlaylist = newValue;
    }

    /**
     * These fields are volatile because onStartCommand and onDestroy cancel them from the main
     * thread while onHandleIntent uses them on the worker thread.
     */
    private volatile Playlist.PlaylistLoader playlistLoader;
    private volatile Playlist.PlaylistExpander playlistExpander;
    /**
     * cancelled is set only in onStartCommand and never cleared, so every later load or expand
     * handled by this instance is reported as cancelled.
     */
    private volatile boolean cancelled;

    /**
     * A max age of 0 turns off the staleness check in loadPlaylist. Without this extra,
     * onHandleIntent would default to one day (86,400,000 ms).
     */
    static Intent createLoadIntent(Context packageContext, String filename) {
        Intent intent = new Intent(Radio191241_PlaylistManager.ACTION_LOAD_PLAYLIST, null,
                packageContext, Radio191241_PlaylistManager.class);
        intent.putExtra(Radio191241_PlaylistManager.FILENAME, filename);
        intent.putExtra(Radio191241_PlaylistManager.MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    /**
     * @param filename the name of the file to load
     * @param maxAgeMsecs if positive, the maximum age in milliseconds
     * of the file to be loaded. Files older than this, or dated in the
     * future, are considered stale and are not returned.
     * @return a Playlist, or null
     */
    private Playlist loadPlaylist(String filename, long maxAgeMsecs) {
        Playlist ret = null;

        // The loader is kept in a field so onStartCommand or onDestroy can cancel it while load
        // runs.
        playlistLoader = new Playlist.PlaylistLoader();
        if (playlistLoader != null) {
            try {
                // now is taken before loading, so the time spent reading the file does not count
                // toward its age.
                final long now = System.currentTimeMillis();

                playlistLoader.load(this, filename);

                // If the loader was cancelled without failing, this returns null and leaves the
                // status as LOADING; onHandleIntent then reports the cancellation.
                if (!playlistLoader.isCancelled() && !playlistLoader.hasFailed()) {
                    boolean stale = false;

                    if (maxAgeMsecs > 0L) {
                        // For example, with maxAgeMsecs 86,400,000 and a timestamp two days old,
                        // age is 172,800,000, so the file is STALE and null is returned. A
                        // negative age means the timestamp is in the future.
                        long age = now - playlistLoader.timestamp;
                        stale = age < 0L || age > maxAgeMsecs;
                    }

                    if (stale) {
                        setStatus(PlaylistStatus.STALE);
                    } else {
                        ret = playlistLoader.getPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                        // AudioService is told about the playlist before onHandleIntent sends the
                        // loaded broadcast.
                        AudioService.onPlaylistLoaded(ret);
                    }
                } else if (playlistLoader.hasFailed()) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
            } catch (FileNotFoundException ex) {
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException ex) {
                ex.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }

        return ret;
    }

    /**
     * Returns UNKNOWN when no status has been stored. The stored name is turned back into a
     * constant with valueOf.
     */
    static PlaylistStatus readStatus(ContextWrapper contextWrapper) {
        PlaylistStatus ret = PlaylistStatus.UNKNOWN;

        SharedPreferences sharedPreferences =
                contextWrapper.getSharedPreferences(Radio191241_PlaylistManager.PLAYLIST_NAME, Context.MODE_PRIVATE);
        if (sharedPreferences != null && sharedPreferences.contains(Radio191241_PlaylistManager.STATUS_MSG)) {
            String name = sharedPreferences.getString(Radio191241_PlaylistManager.STATUS_MSG, PlaylistStatus.UNKNOWN.name());
            ret = PlaylistStatus.valueOf(name);
        }

        return ret;
    }

    static boolean isExpanding(ContextWrapper contextWrapper) {
        return readStatus(contextWrapper) == PlaylistStatus.EXPANDING;
    }

    /**
     * The helpers below each read the stored status once and compare it with two states.
     */
    static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus status = readStatus(contextWrapper);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus status = readStatus(contextWrapper);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    public static String getActionPrefix() {
        return ACTION_PREFIX;
    }

    /**
     * The name passed to super names the IntentService worker thread.
     */
    public Radio191241_PlaylistManager() {
        super("Radio191241_PlaylistManager");
    }

    private LocalBroadcastManager localBroadcastManager;

    @Override
    public void onCreate() {
        super.onCreate();
        // The broadcast manager is set up here, before any intent reaches onHandleIntent.
        localBroadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // Cancel any loading or expanding still in progress
        if (status != PlaylistStatus.SAVING && playlistLoader != null &&
                (playlistLoader.isPending() || playlistLoader.isRunning()))
        {
            // Cancellation is skipped while SAVING because savePlaylist reuses the playlistLoader
            // field for its write. The loader is cancelled by setting its state directly.
            playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }
        if (playlistExpander != null &&
                (playlistExpander.isPending() || playlistExpander.isRunning()))
        {
            playlistExpander.cancel();
        }

        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD_PLAYLIST.equals(action)) {
                // LOADING is stored before the filename is checked, so readers see the load as in
                // progress right away.
                setStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra(FILENAME);
                // If the extra is missing, files older than one day count as stale.
                final long maxAgeMsecs = intent.getLongExtra(MAX_AGE_MILLISECS, 1000L * 60 * 60 * 24);
                if (filename == null || "".equals(filename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                } else {
                    Playlist playlist = loadPlaylist(filename, maxAgeMsecs);
                    // Cancellation is checked after loadPlaylist returns. It covers the service
                    // flag, the loader, and an expander left from an earlier request.
                    if (cancelled || (playlistLoader != null && playlistLoader.isCancelled()) ||
                            (playlistExpander != null && playlistExpander.isCancelled()))
                    {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    } else if (playlist != null) {
                        if (playlist != null) {
                            Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);

                            // currentPlaylist is replaced only when the load succeeded and was not
                            // cancelled.
                            currentPlaylist = playlist;
                            broadcastIntent.putExtra(FILENAME, filename);
                            broadcastIntent.putExtra(PLAYLIST_ID, playlist.id);

                            localBroadcastManager.sendBroadcast(broadcastIntent);
                        }
                    } else {
                        Intent broadcastIntent = new Intent();
                        broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // STATUS gives the reason set by loadPlaylist, such as STALE, NOT_FOUND or
                        // ERROR_LOADING.
                        broadcastIntent.putExtra(STATUS, status.name());
                        broadcastIntent.putExtra(FILENAME, filename);

                        localBroadcastManager.sendBroadcast(broadcastIntent);
                    }
                }
            } else if (ACTION_EXPAND_PLAYLIST.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                // The static is copied once, so the rest of the expansion uses a single parent
                // playlist.
                Playlist playlist = currentPlaylist;
                if (playlist != null) {
                    String parentPlaylistId = playlist.id;
                    // Each of the four resource ids must be supplied. The default 0 is not a valid
                    // id for getStringArray.
                    int filesResId = intent.getIntExtra(FILES_RES_ID, 0);
                    int titlesResId = intent.getIntExtra(TITLES_RES_ID, 0);
                    int descriptionsResId = intent.getIntExtra(DESCRIPTIONS_RES_ID, 0);
                    int trackTypesResId = intent.getIntExtra(TRACK_TYPES_RES_ID, 0);
                    String filename = intent.getStringExtra(FILENAME);
                    // An empty filename turns off saving. A null filename does not, and
                    // savePlaylist then reports ERROR_SAVING.
                    boolean saveAfterExpanding = "".equals(filename) ? false : intent.getBooleanExtra(SAVE_AFTER_EXPANDING, false);

                    Playlist expandedPlaylist = null;
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlist.id);
                    } else if (playlist != null) {
                        Resources r = getResources();

                        if (r != null) {
                            // The expander takes the parent's id and title, and the lines below
                            // copy the parent's other metadata onto it.
                            playlistExpander = new Playlist.PlaylistExpander(playlist.id, playlist.title);
                            if (playlistExpander != null) {
                                String[] files = r.getStringArray(filesResId);
                                String[] titles = r.getStringArray(titlesResId);
                                String[] descriptions = r.getStringArray(descriptionsResId);
                                String[] trackTypes = r.getStringArray(trackTypesResId);

                                playlistExpander.author = playlist.author;
                                playlistExpander.imageUrl = playlist.imageUrl;
                                playlistExpander.description = playlist.description;
                                playlistExpander.link = playlist.link;

                                expandedPlaylist = playlistExpander.expand(files, titles, descriptions, trackTypes).build();
                            }
                        }
                    }

                    if (status == PlaylistStatus.CANCELLED_EXPANDING) {
                        // Cancellation was already reported above.
                    } else if (playlistExpander != null && playlistExpander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, parentPlaylistId);
                    } else if (expandedPlaylist != null) {
                        setStatus(PlaylistStatus.EXPANDED);
                        // The expanded playlist is passed here, not the parent one.
                        AudioService.onPlaylistExpanded(expandedPlaylist);

                        if (expandedPlaylist != null) {
                            Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);

                            // The expanded playlist replaces currentPlaylist, so a later save
                            // request writes the expanded version.
                            currentPlaylist = expandedPlaylist;
                            broadcastIntent.putExtra(PLAYLIST_ID, expandedPlaylist.id);
                            localBroadcastManager.sendBroadcast(broadcastIntent);
                        }

                        if (saveAfterExpanding) {
                            // Saving runs after the expanded broadcast, so the status moves from
                            // EXPANDED to SAVING and then to SAVED or ERROR_SAVING.
                            savePlaylist(expandedPlaylist, filename);
                        }
                    } else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, parentPlaylistId);
                    }
                } else {
                    // This is reached when there is no current playlist to expand. The error
                    // broadcast carries neither a filename nor an id.
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            } else if (ACTION_SAVE_PLAYLIST.equals(action)) {
                setStatus(PlaylistStatus.SAVING);
                // Saving writes whatever currentPlaylist holds at the moment this request is
                // handled.
                savePlaylist(currentPlaylist, intent.getStringExtra(FILENAME));
            } else if (ACTION_CANCEL_LOADING.equals(action)) {
                // cancelling is handled in onStartCommand
            }
        }
    }

    private void savePlaylist(Playlist playlist, String filename) {
        // A null playlist or a null or empty filename is reported as ERROR_SAVING without touching
        // any file.
        if (playlist == null || filename == null || "".equals(filename)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        } else {
            setStatus(PlaylistStatus.SAVING);
            // The loader wraps the playlist to write it out. Storing it in playlistLoader is why
            // onDestroy checks for SAVING before cancelling.
            playlistLoader = new Playlist.PlaylistLoader(playlist);
            if (playlistLoader != null) {
                try {
                    playlistLoader.save(this, filename);
                    setStatus(PlaylistStatus.SAVED);

                    Intent broadcastIntent = new Intent();
                    broadcastIntent.setAction(BROADCAST_PLAYLIST_SAVED);
                    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);

                    broadcastIntent.putExtra(FILENAME, filename);
                    localBroadcastManager.sendBroadcast(broadcastIntent);
                } catch (IOException ex) {
                    ex.printStackTrace();
                    setStatus(PlaylistStatus.ERROR_SAVING);
                    broadcastError(filename, null);
                }
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // onStartCommand runs on the main thread before the intent is queued, so a cancel takes
        // effect while onHandleIntent is still busy. The cancel intent is still passed to super
        // and does nothing when it is handled.
        if (intent != null && ACTION_CANCEL_LOADING.equals(intent.getAction())) {
            cancelled = true;
            if (playlistLoader != null) {
                playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
            if (playlistExpander != null) {
                playlistExpander.cancel();
            }

            // stopSelf with no start id ends the service even if other intents are queued, so
            // those are not handled. onDestroy then repeats the cancellation checks.
            stopSelf();
        }

        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * commit writes synchronously on the worker thread, so readStatus in any component sees the
     * new value once this returns.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        SharedPreferences sharedPreferences =
                getSharedPreferences(Radio191241_PlaylistManager.PLAYLIST_NAME, Context.MODE_PRIVATE);
        if (sharedPreferences != null) {
            SharedPreferences.Editor editor = sharedPreferences.edit();
            if (editor != null) {
                editor.putString(Radio191241_PlaylistManager.STATUS_MSG, status.name());
                editor.commit();
            }
        }
    }

    /**
     * The error broadcast carries the current status name. The filename and playlist id are added
     * only when they are not null.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(STATUS, status.name());
        if (filename != null)
            intent.putExtra(FILENAME, filename);
        if (playlistId != null)
            intent.putExtra(PLAYLIST_ID, playlistId);
        localBroadcastManager.sendBroadcast(intent);
    }
}
