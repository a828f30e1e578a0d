/*
 * Runs playlist work on the IntentService worker thread, one queued intent at a time: ACTION_LOAD
 * reads a stored playlist and checks its age, ACTION_EXPAND builds an expanded playlist from the
 * loaded one plus string-array resources, and ACTION_SAVE writes the current playlist to a file.
 * The steps hand their result on through the static loadedPlaylist, so expand and save end in an
 * error status unless a load or setLoadedPlaylist has filled it. Each step records its progress in
 * a PlaylistStatus that setStatus also commits to shared preferences, where the static getStatus,
 * isLoading, isSaving and isExpanding helpers read it. Outcomes go out as local broadcasts
 * carrying the file name, playlist id or status, while ACTION_CANCEL is caught in onStartCommand
 * on the main thread and flags the loader and expander as cancelled.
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
 * An {@link IntentService} subclass for loading, expanding and saving playlists.
 */
public class Radio191274_PlaylistManager extends IntentService {

    /**
     * The intent should carry EXTRA_FILENAME; EXTRA_MAX_AGE_MILLISECS falls back to 24 hours when
     * absent.
     */
    public static final String ACTION_LOAD = "com.mivorio.dev666623.app682680.Radio191274.PlaylistManager.action.LOAD";

    // after loading:
    public static final String ACTION_EXPAND = "com.mivorio.dev666623.app682680.Radio191274.PlaylistManager.action.EXPAND";
    /**
     * Writes whatever loadedPlaylist holds at that moment to the file named by EXTRA_FILENAME, so
     * after a successful expand it saves the expanded playlist.
     */
    public static final String ACTION_SAVE = "com.mivorio.dev666623.app682680.Radio191274.PlaylistManager.action.SAVE";

    // from another thread:
    public static final String ACTION_CANCEL = "com.mivorio.dev666623.app682680.Radio191274.PlaylistManager.action.CANCEL";

    /**
     * LOADED carries EXTRA_FILENAME and EXTRA_PLAYLIST_ID; NOT_LOADED carries EXTRA_STATUS, such
     * as NOT_FOUND, STALE or ERROR_LOADING, plus EXTRA_FILENAME.
     */
    public static final String BROADCAST_PLAYLIST_LOADED = "com.mivorio.dev666623.app682680.Radio191274.PlaylistManager.broadcast.PLAYLIST_LOADED";
    public static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.mivorio.dev666623.app682680.Radio191274.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    public static final String BROADCAST_PLAYLIST_EXPANDED = "com.mivorio.dev666623.app682680.Radio191274.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    public static final String BROADCAST_PLAYLIST_SAVED = "com.mivorio.dev666623.app682680.Radio191274.PlaylistManager.broadcast.PLAYLIST_SAVED";
    /**
     * Always carries EXTRA_STATUS with the status set just before sending, and EXTRA_FILENAME or
     * EXTRA_PLAYLIST_ID only when the failing step knew them.
     */
    public static final String BROADCAST_ERROR = "com.mivorio.dev666623.app682680.Radio191274.PlaylistManager.broadcast.ERROR";

    public static final String EXTRA_FILENAME = "com.mivorio.dev666623.app682680.PlaylistManager.extra.FILENAME";
    /**
     * A value of zero or less turns the staleness check in loadPlaylist off.
     */
    public static final String EXTRA_MAX_AGE_MILLISECS = "com.mivorio.dev666623.app682680.PlaylistManager.extra.MAX_AGE_MILLISECS";
    public static final String EXTRA_STATUS = "com.mivorio.dev666623.app682680.PlaylistManager.extra.STATUS";
    public static final String EXTRA_PLAYLIST_ID = "com.mivorio.dev666623.app682680.PlaylistManager.extra.PLAYLIST_ID";
    /**
     * Each of the four resource-id extras must name a string-array resource; their default of 0 is
     * not a valid resource id, so Resources.getStringArray throws for it.
     */
    public static final String EXTRA_FILES_RES_ID = "com.mivorio.dev666623.app682680.PlaylistManager.extra.FILES_RES_ID";
    public static final String EXTRA_TITLES_RES_ID = "com.mivorio.dev666623.app682680.PlaylistManager.extra.TITLES_RES_ID";
    public static final String EXTRA_DESCRIPTIONS_RES_ID = "com.mivorio.dev666623.app682680.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    public static final String EXTRA_TRACK_TYPES_RES_ID = "com.mivorio.dev666623.app682680.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    /**
     * With this flag set, an empty EXTRA_FILENAME skips the save, while a missing one still
     * reaches savePlaylist, which then reports ERROR_SAVING.
     */
    public static final String EXTRA_SAVE_AFTER_EXPANDING = "com.mivorio.dev666623.app682680.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

    /**
     * Preferences file and key where setStatus persists the status name, so the static helpers can
     * read it without a service instance.
     */
    private static final String PREFS_PLAYLIST_MGR = "com.mivorio.dev666623.app682680.Radio191274.PlaylistManager";
    private static final String PREFS_STATUS = "STATUS";
    /**
     * In-memory copy of the latest status; volatile because onDestroy reads it on the main thread
     * while onHandleIntent writes it on the worker thread.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    /**
     * Replaced on each load, save and expand; onStartCommand and onDestroy reach the running
     * loader or expander through these fields to cancel them.
     */
    private volatile Playlist.PlaylistLoader playlistStorage;
    private volatile Playlist.PlaylistExpander playlistExpander;

    /**
     * Set by ACTION_CANCEL in onStartCommand and not cleared anywhere in this class, so once set
     * it stays set for this service instance.
     */
    private volatile boolean cancelled;

    /**
     * Static so it outlives a single intent: a load stores its result here, an expand reads and
     * replaces it, and a save reads it.
     */
    private static Playlist loadedPlaylist;

    public Radio191274_PlaylistManager() {
        super("Radio191274_PlaylistManager");
    }

    /**
     * A max age of 0 disables the age check in loadPlaylist, so any readable stored playlist is
     * accepted whatever its timestamp.
     */
    static Intent createLoadIntent(Context context, String playlistFilename) {
        Intent intent = new Intent(Radio191274_PlaylistManager.ACTION_LOAD, null, context, Radio191274_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, playlistFilename);
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }
    /**
     * Returns the playlist only when it was read and is fresh enough; every other path returns
     * null after setting NOT_FOUND, ERROR_LOADING or STALE, except a cancel, which leaves the
     * status for onHandleIntent to set.
     */
    private Playlist loadPlaylist(String playlistFilename, long maxAgeMillis) {
        PlaylistStatus newStatus;
        Playlist playlist = null;
        playlistStorage = new Playlist.PlaylistLoader();
        if (playlistStorage != null) {
            try {
                // Age is measured from the moment this load began, against the timestamp the
                // loader read from storage.
                long startTime = System.currentTimeMillis();
                playlistStorage.load(this, playlistFilename);
                // After a cancel inside read, this returns null without changing the status, and
                // after a failure it sets ERROR_LOADING; the caller then decides between
                // CANCELLED_LOADING and NOT_LOADED.
                if (playlistStorage.isCancelled() || playlistStorage.hasFailed()) {
                    if (!playlistStorage.isCancelled())
                        setStatus(PlaylistStatus.ERROR_LOADING);
                    return playlist;
                }
                long age = startTime - playlistStorage.timestamp;
                // A timestamp later than startTime gives a negative age and also counts as stale.
                // Example: maxAgeMillis 86400000 and a timestamp 90000000 ms before startTime give
                // age 90000000, above the limit, so the status is STALE and null is returned.
                if ((maxAgeMillis > 0) && ((age < 0) || (age > maxAgeMillis))) {
                    setStatus(PlaylistStatus.STALE);
                    return null;
                }
                playlist = playlistStorage.getPlaylist(this);
                setStatus(PlaylistStatus.FRESH);
                // AudioService hears about the playlist before onHandleIntent stores it in
                // loadedPlaylist and sends the LOADED broadcast.
                AudioService.onPlaylistLoaded(playlist);
                return playlist;
            } catch (FileNotFoundException e) {
                // FileNotFoundException is caught before its parent IOException so a missing file
                // is reported as NOT_FOUND rather than ERROR_LOADING.
                newStatus = PlaylistStatus.NOT_FOUND;
            } catch (IOException e) {
                e.printStackTrace();
                newStatus = PlaylistStatus.ERROR_LOADING;
            }
            setStatus(newStatus);
        }
        return playlist;
    }

    /**
     * Returns UNKNOWN when no status has been stored yet; stored values come from
     * PlaylistStatus.name() in setStatus, so valueOf maps them back to constants.
     */
    static PlaylistStatus getStatus(ContextWrapper context) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = context.getSharedPreferences(PREFS_PLAYLIST_MGR, Context.MODE_PRIVATE);
        if ((prefs != null) && prefs.contains(PREFS_STATUS)) {
            status = PlaylistStatus.valueOf(prefs.getString(PREFS_STATUS, PlaylistStatus.UNKNOWN.name()));
        }
        return status;
    }

    /**
     * Shared prefix of every ACTION_ and BROADCAST_ string; the EXTRA_ keys use a different prefix
     * and do not start with it.
     */
    public static String getActionPrefix() {
        return "com.mivorio.dev666623.app682680.Radio191274.PlaylistManager.";
    }

    /**
     * Lets other code supply the playlist that ACTION_EXPAND and ACTION_SAVE will work on.
     */
    static void setLoadedPlaylist(Playlist playlist) {
        loadedPlaylist = playlist;
    }

    /**
     * A null playlist or a null or empty filename fails at once with ERROR_SAVING and an error
     * broadcast; otherwise the status goes to SAVING, then to SAVED with a SAVED broadcast, or to
     * ERROR_SAVING on an IOException.
     */
    private void savePlaylist(Playlist playlist, String playlistFilename) {
        if ((playlist == null) || (playlistFilename == null) || ("".equals(playlistFilename))) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(playlistFilename, null);
            return;
        }
        setStatus(PlaylistStatus.SAVING);
        // Keeping the saving loader in playlistStorage lets onDestroy see it, but onDestroy leaves
        // it alone while the status is SAVING.
        playlistStorage = new Playlist.PlaylistLoader(playlist);
        if (playlistStorage != null)
            try {
                playlistStorage.save(this, playlistFilename);
                setStatus(PlaylistStatus.SAVED);
                Intent intent = new Intent().setAction(BROADCAST_PLAYLIST_SAVED)
                        .addCategory(Intent.CATEGORY_DEFAULT)
                        .putExtra(EXTRA_FILENAME, playlistFilename);
                broadcastManager.sendBroadcast(intent);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_SAVING);
                broadcastError(playlistFilename, null);
            }
    }

    /**
     * Commits synchronously, so a getStatus call right after sees the new value; callers set the
     * status before broadcastError because that method sends this field's value.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        SharedPreferences prefs = getSharedPreferences(PREFS_PLAYLIST_MGR, Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(PREFS_STATUS, status.name());
                editor.commit();
            }
        }
    }

    private void broadcastError(String playlistFilename, String playlistId) {
        Intent intent = new Intent().setAction(BROADCAST_ERROR)
                .addCategory(Intent.CATEGORY_DEFAULT)
                .putExtra(EXTRA_STATUS, status.name());
        if (playlistFilename != null)
            intent.putExtra(EXTRA_FILENAME, playlistFilename);
        if (playlistId != null)
            intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        broadcastManager.sendBroadcast(intent);
    }

    static Playlist getLoadedPlaylist() {
        return loadedPlaylist;
    }

    /**
     * EXPANDING counts as loading and as saving too, so isLoading, isSaving and isExpanding all
     * report true during an expansion.
     */
    static boolean isExpanding(ContextWrapper context) {
        return (getStatus(context) == PlaylistStatus.EXPANDING);
    }

    static boolean isLoading(ContextWrapper context) {
        PlaylistStatus status = getStatus(context);
        return ((status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING));
    }

    static boolean isSaving(ContextWrapper context) {
        PlaylistStatus status = getStatus(context);
        return ((status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING));
    }

    /**
     * Assigned in onCreate, which runs before any onHandleIntent, so every broadcast path can use
     * it.
     */
    private LocalBroadcastManager broadcastManager;

    // create & maintain broadcastManager ref
    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    // cancel any unfinished load or expansion on destruction
    @Override
    public void onDestroy() {
        // A loader that is saving is not marked cancelled, so a write already underway goes on; a
        // pending or running load is marked CANCELLED by setting its state directly.
        if ((status != PlaylistStatus.SAVING) && (playlistStorage != null)
                && (playlistStorage.isPending() || playlistStorage.isRunning())) {
            playlistStorage.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }
        if ((playlistExpander != null) && (playlistExpander.isPending() || playlistExpander.isRunning())) {
            playlistExpander.cancel();
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String actionStr;
        // Intents without an action are dropped with no status change and no broadcast.
        if ((intent == null) || ((actionStr = intent.getAction()) == null)) return;

        if (ACTION_LOAD.equals(actionStr)) {
            // LOADING is persisted first so isLoading reports true while the file is read.
            setStatus(PlaylistStatus.LOADING);
            final String playlistFilename = intent.getStringExtra(EXTRA_FILENAME);
            // defaults to 24 hours
            long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L);
            if ((playlistFilename == null) || ("".equals(playlistFilename))) {
                setStatus(PlaylistStatus.ERROR_LOADING);
                broadcastError(playlistFilename, null);
                return;
            }
            // load playlist:
            Playlist playlist = loadPlaylist(playlistFilename, maxAgeMillis);
            // Cancellation takes precedence: if the cancel flag, loader or expander shows a
            // cancel, the status becomes CANCELLED_LOADING even when a playlist came back.
            if (cancelled || ((playlistStorage != null) && playlistStorage.isCancelled())
                    || ((playlistExpander != null) && playlistExpander.isCancelled())) {
                setStatus(PlaylistStatus.CANCELLED_LOADING);
                broadcastError(playlistFilename, null);
            } else if (playlist != null) {
                if (playlist != null) {
                    Intent broadcastIntent = new Intent().setAction(Radio191274_PlaylistManager.BROADCAST_PLAYLIST_LOADED)
                            .addCategory(Intent.CATEGORY_DEFAULT);
                    loadedPlaylist = playlist;    // needed later in ACTION_EXPAND
                    broadcastIntent.putExtra(EXTRA_FILENAME, playlistFilename)
                            .putExtra(EXTRA_PLAYLIST_ID, playlist.id)
                    ;
                    broadcastManager.sendBroadcast(broadcastIntent);
                }
            } else {    // (playlist == null)
                // Reached when loadPlaylist returned null without a cancel; EXTRA_STATUS then
                // holds the reason it set, for example STALE or NOT_FOUND.
                Intent broadcastIntent = new Intent().setAction(Radio191274_PlaylistManager.BROADCAST_PLAYLIST_NOT_LOADED)
                        .addCategory(Intent.CATEGORY_DEFAULT)
                        .putExtra(EXTRA_STATUS, status.name())
                        .putExtra(EXTRA_FILENAME, playlistFilename);
                broadcastManager.sendBroadcast(broadcastIntent);
            }

        } else if (ACTION_EXPAND.equals(actionStr)) {
            // Works on the playlist that a previous load, expand or setLoadedPlaylist left in
            // loadedPlaylist.
            setStatus(PlaylistStatus.EXPANDING);
            // get base playlist info:
            Playlist playlist = loadedPlaylist;
            if (playlist == null) {     // not even a partial playlist to work with
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError(null, null);
                return;
            }
            String playlistId = playlist.id;
            int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
            int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
            int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
            int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
            // expand playlist:
            Playlist expandedPlaylist = null;
            String playlistFilename = intent.getStringExtra(EXTRA_FILENAME);
            // Example: an EXTRA_FILENAME of "" never saves, while a non-empty name with the flag
            // true saves after a successful expansion; the flag defaults to false.
            boolean save = !"".equals(playlistFilename)
                    && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
            // A cancel that arrived before this point ends the expansion before any resources are
            // read.
            if (cancelled) {
                setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                broadcastError(null, playlist.id);
                return;
            } else if (playlist != null) {
                Resources res = getResources();
                if (res != null) {
                    // The expander starts from the loaded playlist's id and title, copies its url,
                    // file name, type and description, and builds a new playlist from the four
                    // string arrays.
                    playlistExpander = new Playlist.PlaylistExpander(playlist.id, playlist.title);
                    if (playlistExpander != null) {
                        String[] filesArray = res.getStringArray(filesResId);
                        String[] titlesArray = res.getStringArray(titlesResId);
                        String[] descriptionsArray = res.getStringArray(descriptionsResId);
                        String[] trackTypesArray = res.getStringArray(trackTypesResId);
                        // copy properties from loaded playlist:
                        playlistExpander.url = playlist.url;
                        playlistExpander.fileName = playlist.fileName;
                        playlistExpander.type = playlist.type;
                        playlistExpander.description = playlist.description;
                        expandedPlaylist = playlistExpander
                                .expand(filesArray, titlesArray, descriptionsArray, trackTypesArray)
                                .build();
                    }
                }
            }
            // The cancel check comes before the result check, so a cancelled expansion is reported
            // as CANCELLED_EXPANDING even if build returned a playlist.
            if ((playlistExpander != null) && playlistExpander.isCancelled()) {
                setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                broadcastError(null, playlistId);
            } else if (expandedPlaylist != null) {
                setStatus(PlaylistStatus.EXPANDED);
                // On success AudioService hears first, then loadedPlaylist is replaced so a later
                // ACTION_SAVE writes the expanded version, and EXPANDED is broadcast with its id
                // before any save runs.
                AudioService.onPlaylistExpanded(expandedPlaylist);
                if (expandedPlaylist != null) {
                    Intent broadcastIntent = new Intent().setAction(Radio191274_PlaylistManager.BROADCAST_PLAYLIST_EXPANDED)
                            .addCategory(Intent.CATEGORY_DEFAULT);
                    loadedPlaylist = expandedPlaylist;    // needed later in ACTION_SAVE
                    broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
                    broadcastManager.sendBroadcast(broadcastIntent);
                }
                if (save)
                    savePlaylist(expandedPlaylist, playlistFilename);
            } else {
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError(null, playlistId);
            }

        } else if (ACTION_SAVE.equals(actionStr)) {
            // SAVING is set before savePlaylist, which may overwrite it at once with ERROR_SAVING
            // when loadedPlaylist or the filename is missing.
            setStatus(PlaylistStatus.SAVING);
            Playlist playlist = Radio191274_PlaylistManager.loadedPlaylist;
            String playlistFilename = intent.getStringExtra(EXTRA_FILENAME);
            savePlaylist(playlist, playlistFilename);

        } else if (ACTION_CANCEL.equals(actionStr)) {
	        // handled in onStartCommand()
        }
    }

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
        // Runs on the main thread when the intent arrives, before it is queued, so it can flag
        // work the worker thread is still doing; the intent still goes to super and later reaches
        // onHandleIntent, where it does nothing.
        if ((intent != null) && (ACTION_CANCEL.equals(intent.getAction()))) {
        	cancelled = true;
	        if (playlistStorage != null)
		        playlistStorage.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
	        if (playlistExpander != null)
		        playlistExpander.cancel();
	        // The flags are set before stopSelf, so onDestroy finds the loader and expander
	        // already marked cancelled.
	        stopSelf();
        }
		return super.onStartCommand(intent, flags, startId);
	}
}
