/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread
 * and reports each outcome as a local broadcast. Each step moves a status through setStatus, which
 * keeps it in a field and also persists its name in private shared preferences, so the static
 * getStatus, isLoading, isSaving and isExpanding helpers can read it from any context. A
 * successful load or expansion becomes the static current playlist, which later expand and save
 * requests read, so an expand needs an earlier load or a call to setCurrentPlaylist. Loaded and
 * expanded playlists are also handed to AudioService. Cancel requests are handled on the main
 * thread in onStartCommand, which flags the service and cancels any loader or expander before the
 * worker checks for cancellation.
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
 * An {@link IntentService} that loads, expands and saves playlists on its
 * worker thread and reports the results through local broadcasts.
 */
public class Radio191277_PlaylistManager extends IntentService {

    /**
     * Preferences file holding the last status under the key "STATUS"; setStatus writes it and
     * getStatus reads it.
     */
    private static final String PREFS_FILE = "com.mivorio.dev666623.app682680.Radio191277.PlaylistManager";

    /**
     * Prefix shared by every request action and broadcast action; getActionPrefix returns it so
     * receivers can match on it.
     */
    public static final String ACTION_BASE = "com.mivorio.dev666623.app682680.Radio191277.PlaylistManager.";
    // Extras use a shorter prefix than actions and broadcasts.
    private static final String EXTRA_BASE = "com.mivorio.dev666623.app682680.PlaylistManager.";
    /**
     * Request actions read by onHandleIntent; CANCEL is acted on in onStartCommand instead.
     */
    public static final String ACTION_LOAD = ACTION_BASE + "action.LOAD";
    public static final String ACTION_EXPAND = ACTION_BASE + "action.EXPAND";
    public static final String ACTION_SAVE = ACTION_BASE + "action.SAVE";
    public static final String ACTION_CANCEL = ACTION_BASE + "action.CANCEL";

    /**
     * Sent through LocalBroadcastManager, so only receivers in this process get them; ERROR always
     * carries EXTRA_STATUS and, when known, the filename or playlist id.
     */
    public static final String ACTION_PLAYLIST_LOADED = ACTION_BASE + "broadcast.PLAYLIST_LOADED";
    public static final String ACTION_PLAYLIST_NOT_LOADED = ACTION_BASE + "broadcast.PLAYLIST_NOT_LOADED";
    public static final String ACTION_PLAYLIST_EXPANDED = ACTION_BASE + "broadcast.PLAYLIST_EXPANDED";
    public static final String ACTION_PLAYLIST_SAVED = ACTION_BASE + "broadcast.PLAYLIST_SAVED";
    public static final String ACTION_ERROR = ACTION_BASE + "broadcast.ERROR";

    public static final String EXTRA_FILENAME = EXTRA_BASE + "extra.FILENAME";
    public static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_BASE + "extra.MAX_AGE_MILLISECS";
    public static final String EXTRA_STATUS = EXTRA_BASE + "extra.STATUS";
    /**
     * The four RES_ID extras name string-array resources read during expansion; an absent extra
     * reads as 0.
     */
    public static final String EXTRA_FILES_RES_ID = EXTRA_BASE + "extra.FILES_RES_ID";
    public static final String EXTRA_TITLES_RES_ID = EXTRA_BASE + "extra.TITLES_RES_ID";
    public static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_BASE + "extra.DESCRIPTIONS_RES_ID";
    public static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_BASE + "extra.TRACK_TYPES_RES_ID";
    public static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_BASE + "extra.SAVE_AFTER_EXPANDING";
    public static final String EXTRA_PLAYLIST_ID = EXTRA_BASE + "extra.PLAYLIST_ID";

    /**
     * Set in onCreate and used by every broadcast, so it is ready before any intent is handled.
     */
    private LocalBroadcastManager broadcastManager;

    /**
     * These fields are volatile because onStartCommand and onDestroy run on the main thread while
     * onHandleIntent runs on the worker thread.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistExpander expander;
    /**
     * Set by a cancel request; checked after a load and before an expansion starts.
     */
    private volatile boolean cancelled;

    /**
     * Static, so the playlist outlives one service run and links a load to later expand and save
     * requests.
     */
    private static Playlist currentPlaylist;

    public Radio191277_PlaylistManager() {
        super("Radio191277_PlaylistManager");
    }

    /**
     * A max age of 0 turns off the freshness check in loadPlaylist, so any readable file is
     * accepted; without this extra onHandleIntent would use the one-day default.
     */
    static Intent createLoadIntent(Context context, String filename) {
        Intent i = new Intent(ACTION_LOAD, null, context, Radio191277_PlaylistManager.class);
        i.putExtra(EXTRA_FILENAME, filename);
        i.putExtra(EXTRA_MAX_AGE_MILLISECS, (long) 0);

        return i;
    }

    /**
     * Returns the playlist only if the loader ends neither cancelled nor failed and its timestamp
     * is fresh enough, else null with the status recording why. Example: maxAge 86400000 and a
     * timestamp 90000000 ms before now gives age 90000000, which exceeds maxAge, so status becomes
     * STALE and null is returned. A timestamp in the future gives a negative age, also STALE when
     * maxAge is above 0.
     */
    private Playlist loadPlaylist(final String fileName, final long maxAge) {
        Playlist p = null;

        loader = new Playlist.PlaylistLoader();
        if (loader != null) {
            try {
                // Taken before loading, so time spent reading the file does not count towards the
                // age.
                long now = System.currentTimeMillis();

                loader.load(this, fileName);
                if (!loader.isCancelled() && !loader.hasFailed()) {
                    long age = now - loader.timestamp;
                    if (maxAge <= 0 || (age >= 0 && age <= maxAge)) {
                        p = loader.getPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);

                        AudioService.onPlaylistLoaded(p);
                    } else {
                        setStatus(PlaylistStatus.STALE);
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

        return p;
    }

    public static String getActionPrefix() {
        return ACTION_BASE;
    }

    static void setCurrentPlaylist(Playlist cPlaylist) {
        currentPlaylist = cPlaylist;
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    /**
     * Reads the persisted status, so it works from other components and after the service has
     * stopped; UNKNOWN if nothing was stored. valueOf throws if the stored text is not a constant
     * name.
     */
    static PlaylistStatus getStatus(ContextWrapper context) {
        PlaylistStatus result = PlaylistStatus.UNKNOWN;

        SharedPreferences prefs = context.getSharedPreferences(PREFS_FILE, MODE_PRIVATE);
        if (prefs != null) {
            if (prefs.contains("STATUS")) {
                result = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
            }
        }

        return result;
    }

    /**
     * EXPANDING counts for both isLoading and isSaving.
     */
    static boolean isLoading(ContextWrapper context) {
        PlaylistStatus status = getStatus(context);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isSaving(ContextWrapper context) {
        PlaylistStatus status = getStatus(context);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isExpanding(ContextWrapper context) {
        return getStatus(context) == PlaylistStatus.EXPANDING;
    }

    @Override
    public void onCreate() {
        super.onCreate();

        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // While SAVING, the loader is the one writing the file, so it is not marked cancelled; a
        // pending or running expander is cancelled regardless of status.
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

    /**
     * A null playlist or a null or empty filename goes straight to ERROR_SAVING; success sends
     * PLAYLIST_SAVED with the filename and returns before the error path.
     */
    private void savePlaylist(Playlist p, String filename) {
        if (p != null && filename != null && !"".equals(filename)) {
            setStatus(PlaylistStatus.SAVING);
            // Replaces the loader field, so a cancel or onDestroy during the save sees this save
            // loader.
            loader = new Playlist.PlaylistLoader(p);

            if (loader == null) {
                return;
            }

            try {
                loader.save(this, filename);
                setStatus(PlaylistStatus.SAVED);

                Intent intent = new Intent();
                intent.setAction(ACTION_PLAYLIST_SAVED);
                intent.addCategory(Intent.CATEGORY_DEFAULT);
                intent.putExtra(EXTRA_FILENAME, filename);

                broadcastManager.sendBroadcast(intent);

                return;
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        // Reached for rejected input or an IOException during the write.
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }

    /**
     * The field is set first so broadcastError reads the new status; commit writes synchronously,
     * so getStatus sees the value as soon as this returns.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        SharedPreferences prefs = getSharedPreferences(PREFS_FILE, MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("STATUS", status.name());
                editor.commit();
            }
        }
    }

    /**
     * The status name tells receivers which step failed, for example NOT_FOUND versus
     * CANCELLED_LOADING.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent intent = new Intent();
        intent.setAction(ACTION_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
            intent.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }

        broadcastManager.sendBroadcast(intent);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            Playlist p = null;

            if (ACTION_LOAD.equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                final String fileName = intent.getStringExtra(EXTRA_FILENAME);
                // Defaults to one day
                final long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L);

                // An empty or missing filename is reported at once and no load is tried.
                if (fileName == null || "".equals(fileName)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(fileName, null);
                    return;
                } else {
                    p = loadPlaylist(fileName, maxAge);
                }

                // Cancellation outranks the result: a playlist that did load is dropped if the
                // flag is set or the loader or a leftover expander reports cancelled.
                if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(fileName, null);
                    return;
                } else if (p != null) {
                    if (p != null) {
                        Intent broadcastIntent = new Intent();
                        broadcastIntent.setAction(ACTION_PLAYLIST_LOADED);
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // The current playlist changes only on a successful load.
                        currentPlaylist = p;
                        broadcastIntent.putExtra(EXTRA_FILENAME, fileName);
                        broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, p.id);

                        broadcastManager.sendBroadcast(broadcastIntent);
                    }
                } else {
                    Intent broadcastIntent = new Intent();
                    broadcastIntent.setAction(ACTION_PLAYLIST_NOT_LOADED);
                    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    // The status left by loadPlaylist, such as STALE, NOT_FOUND or ERROR_LOADING,
                    // tells receivers why nothing was loaded.
                    broadcastIntent.putExtra(EXTRA_STATUS, status.name());
                    broadcastIntent.putExtra(EXTRA_FILENAME, fileName);

                    broadcastManager.sendBroadcast(broadcastIntent);
                }
            } else if (ACTION_EXPAND.equals(action)) {
                // Expansion builds on the current playlist; with none, an error with no filename
                // or id is sent.
                setStatus(PlaylistStatus.EXPANDING);
                Playlist current = getCurrentPlaylist();
                String playlistId = null;

                if (current != null) {
                    playlistId = current.id;
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                    return;
                }

                // An absent extra reads as 0, which is not a valid resource id, so getStringArray
                // would throw Resources.NotFoundException.
                final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                boolean saveAfterExpanding = false;

                // Only an empty filename suppresses the save flag; a null filename still reads it,
                // and savePlaylist then reports ERROR_SAVING for that null name.
                if (!"".equals(filename)) {
                    saveAfterExpanding = intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
                }

                if (cancelled) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, current.id);
                    return;
                } else if (current != null) {
                    final Resources res = getResources();
                    if (res != null) {
                        // The expander takes the current id, title, description, image, author and
                        // genre, so the expanded playlist keeps them while its tracks come from
                        // the four arrays.
                        expander = new Playlist.PlaylistExpander(current.id, current.title);

                        if (expander != null) {
                            String[] files = res.getStringArray(filesResId);
                            String[] titles = res.getStringArray(titlesResId);
                            String[] descriptions = res.getStringArray(descriptionsResId);
                            String[] trackTypes = res.getStringArray(trackTypesResId);

                            expander.description = current.description;
                            expander.imageUrl = current.imageUrl;
                            expander.author = current.author;
                            expander.genre = current.genre;

                            p = expander.expand(files, titles, descriptions, trackTypes).build();
                        }
                    }
                }

                // A cancelled expander outranks any playlist it built.
                if (expander != null && expander.isCancelled()) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, playlistId);
                    return;
                } else if (p != null) {
                    // EXPANDED is stored before AudioService and the broadcast see the playlist,
                    // which then replaces the current one.
                    setStatus(PlaylistStatus.EXPANDED);

                    // Receives the expanded playlist.
                    AudioService.onPlaylistExpanded(p);

                    if (p != null) {
                        Intent broadcastIntent = new Intent();
                        broadcastIntent.setAction(ACTION_PLAYLIST_EXPANDED);
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        currentPlaylist = p;
                        broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, p.id);

                        broadcastManager.sendBroadcast(broadcastIntent);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, playlistId);
                    return;
                }

                // Runs after the EXPANDED broadcast on the same worker thread, so status moves on
                // to SAVING and then SAVED or ERROR_SAVING.
                if (saveAfterExpanding) {
                    savePlaylist(p, filename);
                }
            } else if (ACTION_SAVE.equals(action)) {
                // SAVING is stored before any checks; savePlaylist overwrites it with ERROR_SAVING
                // if there is no current playlist or no filename.
                setStatus(PlaylistStatus.SAVING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                p = getCurrentPlaylist();

                savePlaylist(p, filename);
            } else if (ACTION_CANCEL.equals(action)) {
                // Do nothing since we've already handled the cancel
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_CANCEL.equals(action)) {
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
}
