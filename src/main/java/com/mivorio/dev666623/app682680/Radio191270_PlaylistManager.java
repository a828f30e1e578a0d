package com.mivorio.dev666623.app682680;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;
import android.text.format.DateUtils;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Loads, expands and saves playlists in the background.
 */
public class Radio191270_PlaylistManager extends IntentService {

    /**
     * Return the prefix used when broadcasting actions.
     */
    static public String getActionPrefix() {
        return "com.mivorio.dev666623.app682680.Radio191270.PlaylistManager.";
    }

	private static final String ACTION_CANCEL = getActionPrefix() +
	                                            "action.CANCEL";
    private static final String ACTION_EXPAND = getActionPrefix() +
                                                "action.EXPAND";
    private static final String ACTION_LOAD = getActionPrefix() +
                                              "action.LOAD";
	private static final String ACTION_SAVE = getActionPrefix() +
	                                          "action.SAVE";

	/**
	 * Broadcast to indicate that a playlist has been loaded.
	 *
	 * The intent will have the following extra fields:<br>
	 *    extra.FILENAME = The name of the file being loaded.<br>
	 *    extra.PLAYLIST_ID = The unique ID of the loaded playlist
	 * 
	 * To receive this broadcast, register a BroadcastReceiver with
	 * an intent filter with an action of
	 * com.mivorio.dev666623.app682680.Radio191270.PlaylistManager
	 * followed by .broadcast.PLAYLIST_LOADED
	 */
	private static final String BROADCAST_PLAYLIST_LOADED = getActionPrefix() +
                                                            "broadcast.PLAYLIST_LOADED";

    /**
     * Broadcast to indicate that a playlist could not be loaded.
     *
     * This could occur if the file being loaded does not exist, could
     * not be read or is too old.
     *
     * The intent will have the following extra fields:<br>
     *    extra.FILENAME = The name of the file being loaded.<br>
     *    extra.STATUS = The status of the playlist at the time the
     *                   intent is broadcast.
     */
    private static final String BROADCAST_PLAYLIST_NOT_LOADED = getActionPrefix() +
                                                                "broadcast.PLAYLIST_NOT_LOADED";

    /**
	 * Broadcast to indicate that a playlist has been expanded.
	 *
     * The intent will have the following extra fields:<br>
     *    extra.PLAYLIST_ID = The unique ID of the expanded playlist
     * 
	 * To receive this broadcast, register a broadcast receiver with
	 * an intent filter with an action of
	 * com.mivorio.dev666623.app682680.Radio191270.PlaylistManager
	 * followed by .broadcast.PLAYLIST_EXPANDED
	 */
	private static final String BROADCAST_PLAYLIST_EXPANDED = getActionPrefix() +
															  "broadcast.PLAYLIST_EXPANDED";

	/**
	 * Broadcast to indicate that a playlist has been saved.
	 *
     * The intent will have the following extra fields:<br>
     *    extra.FILENAME = The name of the file being saved.<br>
     * 
	 * To receive this broadcast, register a broadcast receiver with
	 * an intent filter with an action of
	 * com.mivorio.dev666623.app682680.Radio191270.PlaylistManager
	 * followed by .broadcast.PLAYLIST_SAVED
	 */
	private static final String BROADCAST_PLAYLIST_SAVED = getActionPrefix() +
														   "broadcast.PLAYLIST_SAVED";

    /**
     * Broadcast to indicate that saving, loading or expanding has been
     * cancelled or has failed for some reason.
     *
     * The Intent will have the following extra fields:<br>
     *    extra.STATUS = The status of the playlist at the time the
     *                   intent is broadcast.<br>
     *    extra.FILENAME = The name of the file being loaded or saved, set
     *                     only if loading was cancelled or failed, or
     *                     saving failed.<br>
     *    extra.PLAYLIST_ID = The unique ID of the expanded playlist, set
     *                        only if expanding was cancelled or failed.
     *
     * To receive this broadcast, register a BroadcastReceiver with an
     * intent filter with an action of
     * com.mivorio.dev666623.app682680.Radio191270.PlaylistManager
     * followed by .broadcast.ERROR
     */
    private static final String BROADCAST_ERROR = getActionPrefix() +
                                                  "broadcast.ERROR";

	private static final String EXTRA_PREFIX = "com.mivorio.dev666623.app682680.PlaylistManager.extra";
    private static final String EXTRA_FILES = EXTRA_PREFIX + ".FILES_RES_ID";
    private static final String EXTRA_TITLES = EXTRA_PREFIX + ".TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS = EXTRA_PREFIX + ".DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES = EXTRA_PREFIX + ".TRACK_TYPES_RES_ID";
    private static final String EXTRA_FILENAME = EXTRA_PREFIX + ".FILENAME";
    private static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + ".PLAYLIST_ID";
	private static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX
															 + ".SAVE_AFTER_EXPANDING";
	private static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + ".MAX_AGE_MILLISECS";

	private static final String EXTRA_STATUS = EXTRA_PREFIX + ".STATUS";

    private static final String PREFS_NAME = "com.mivorio.dev666623.app682680.Radio191270.PlaylistManager";
    private static final String PREFS_STATUS = "STATUS";

    /**
     * Holds the last playlist loaded or expanded, shared by every instance of the service. Load
     * and expand replace it, save reads it, and expand fails when it is null.
     */
    private static Playlist loadedPlaylist = null;

    static Playlist getLoadedPlaylist() {
        return loadedPlaylist;
    }

    /**
     * Reads the status saved by setStatus. Other components use it to learn what the service is
     * doing. Returns UNKNOWN when the key has never been written. valueOf throws if the stored
     * text is not a PlaylistStatus name.
     */
    static PlaylistStatus getStatus(ContextWrapper context) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME,
                                                               Context.MODE_PRIVATE);
        if (prefs != null) {
            if (prefs.contains(PREFS_STATUS)) {
                status = PlaylistStatus.valueOf(prefs.getString(PREFS_STATUS,
                                                                PlaylistStatus.UNKNOWN.name()));
            }
        }
        return status;
    }

    static boolean isExpanding(ContextWrapper context) {
        return getStatus(context) == PlaylistStatus.EXPANDING;
    }

    static boolean isLoadingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = getStatus(context);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

	static boolean isSavingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = getStatus(context);
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}

    static void setLoadedPlaylist(Playlist playlist) {
        loadedPlaylist = playlist;
    }

    /**
     * Set from onStartCommand on the main thread and read from onHandleIntent on the worker
     * thread, so these fields are volatile. Once cancelled is set, it stays set for the life of
     * this instance.
     */
    private volatile boolean cancelled = false;
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    private volatile Playlist.PlaylistLoader fileStore = null;
    private volatile Playlist.PlaylistExpander expander = null;
	private LocalBroadcastManager broadcastManager;

    public Radio191270_PlaylistManager() {
        super("Radio191270_PlaylistManager");
    }

    static Intent createLoadIntent(Context context,
                                   String filename) {
        Intent intent = new Intent(ACTION_LOAD,
                                   null, context,
                                   Radio191270_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        // Zero disables the age check in loadPlaylist, so a file loaded through this intent is
        // never marked stale.
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0l);
        return intent;
    }

    /**
     * Load an existing playlist from a file.
     * 
     * @param filename The file that contains the playlist to be loaded.
     * @param maxAgeMillis The maximum age for the playlist file in milliseconds or
     *                     0 if no maximum
     */
    private Playlist loadPlaylist(String filename,
                                  long maxAgeMillis) {
        fileStore = new Playlist.PlaylistLoader();
        Playlist playlist = null;
        if (fileStore != null) {
            try {
                long loadStart=System.currentTimeMillis();
                fileStore.load(this, filename);
                // When the load is cancelled, no status is set here; a failed load sets
                // ERROR_LOADING. The caller decides what to do from the cancel flags or the null
                // result.
                boolean problem = fileStore.isCancelled() || fileStore.hasFailed();
                if (!problem) {
                    // Despite its name, this is the age of the stored file: the load start time
                    // minus the timestamp recorded in the file. For example, a start of 10,000 ms
                    // and a timestamp of 4,000 ms give 6,000 ms. A negative value means the
                    // timestamp lies in the future, and it is treated as stale like an over-age
                    // file.
                    long loadDurationMillis = loadStart - fileStore.timestamp;
                    if (maxAgeMillis > 0 &&
                        (loadDurationMillis < 0 || loadDurationMillis > maxAgeMillis)) {
                        // A stale file leaves the playlist null, so the caller broadcasts
                        // PLAYLIST_NOT_LOADED with status STALE.
                        setStatus(PlaylistStatus.STALE);
                    }
                    else {
                        playlist = fileStore.getPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                        AudioService.onPlaylistLoaded(playlist);
                    }
                }
                else if (fileStore.hasFailed()) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
            }
            catch (FileNotFoundException e) {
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
	 * Save a playlist to a file.
	 * @param playlist The playlist to be saved.
	 * @param filename The filename to save the playlist to.
	 */
	private void savePlaylist(Playlist playlist,
	                          String filename) {
		// A null playlist or an empty filename falls through to ERROR_SAVING and the error
		// broadcast below.
		if (playlist != null &&
		    filename != null && !"".equals(filename)) {
			setStatus(PlaylistStatus.SAVING);
			fileStore = new Playlist.PlaylistLoader(playlist);
			if (fileStore == null) {
				return;
			}
			try {
				fileStore.save(this, filename);
				setStatus(PlaylistStatus.SAVED);

				Intent intent = new Intent();
				intent.setAction(BROADCAST_PLAYLIST_SAVED);
				intent.addCategory(Intent.CATEGORY_DEFAULT);
				intent.putExtra(EXTRA_FILENAME, filename);
				broadcastManager.sendBroadcast(intent);
				// The early return keeps a successful save from reaching the error path.
				return;
			}
			catch (IOException e) {
				e.printStackTrace();
			}
		}
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}

	/**
	 * Keeps the in-memory status, used in broadcasts, and the stored status, read by getStatus, in
	 * step. commit writes synchronously, so the stored value is visible before any broadcast that
	 * follows.
	 */
	private void setStatus(PlaylistStatus newStatus) {
        status = newStatus;
        SharedPreferences prefs = this.getSharedPreferences(PREFS_NAME,
                                                            Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(PREFS_STATUS, newStatus.name());
                editor.commit();
            }
        }
    }

    private void broadcastError(String filename, String playlistId) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // The status sent is whatever setStatus stored last, so callers must set the status before
        // broadcasting.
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
    public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // Stop load or expand when the service is destroyed.
        if (status != PlaylistStatus.SAVING) {
            if (fileStore != null) {
                if (fileStore.isPending() || fileStore.isRunning()) {
                    fileStore.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
            }
        }
        if (expander != null) {
            if (expander.isPending() || expander.isRunning()) {
                expander.cancel();
            }
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // createLoadIntent always supplies 0. The one-day default applies only to intents
                // built without this extra.
                final long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS,
                                                                DateUtils.DAY_IN_MILLIS);
                if (filename != null && !"".equals(filename)) {
                    Playlist playlist = loadPlaylist(filename,
                                                     maxAgeMillis);
                    // A cancel can arrive while the load is running. The check runs after the
                    // load, so the cancel is reported instead of any result.
                    if (cancelled ||
                        (fileStore != null && fileStore.isCancelled()) ||
                        (expander != null && expander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    }
                    else if (playlist != null) {
                        Intent broadcast = new Intent();
                        broadcast.setAction(BROADCAST_PLAYLIST_LOADED);
                        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                        loadedPlaylist = playlist;
                        broadcast.putExtra(EXTRA_FILENAME, filename);
                        broadcast.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                        broadcastManager.sendBroadcast(broadcast);
                    }
                    else {
                        Intent broadcast = new Intent();
                        broadcast.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                        broadcast.putExtra(EXTRA_STATUS, status.name());
                        broadcast.putExtra(EXTRA_FILENAME, filename);
                        broadcastManager.sendBroadcast(broadcast);
                    }
                }
                else {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                }
            }
            else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                // Expansion works on the playlist loaded earlier. With nothing loaded, it fails at
                // once with no playlist ID.
                final Playlist unexpanded = loadedPlaylist;
                if (unexpanded != null) {
                    String unexpandedPlaylistId = unexpanded.id;
                    // A missing extra becomes resource ID 0, and getStringArray then throws
                    // Resources.NotFoundException.
                    final int filesResId = intent.getIntExtra(EXTRA_FILES, 0);
                    final int titlesResId = intent.getIntExtra(EXTRA_TITLES, 0);
                    final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS, 0);
                    final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES, 0);
					final String filename = intent.getStringExtra(EXTRA_FILENAME);
					// A null filename passes this check. In that case savePlaylist rejects it and
					// reports ERROR_SAVING.
					final boolean saveAfterExpand = !"".equals(filename) &&
					                                intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING,
					                                                       false);
					Playlist savable = null;
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, unexpandedPlaylistId);
                        return;
                    }
                    else if (unexpanded != null) {
                        Resources resources = getResources();
                        if (resources != null) {
                            expander = new Playlist.PlaylistExpander(unexpanded.id, unexpanded.title);
                            if (expander != null) {
                                String[] files = resources.getStringArray(filesResId);
                                String[] titles = resources.getStringArray(titlesResId);
                                String[] descriptions = resources.getStringArray(descriptionsResId);
                                String[] trackTypes = resources.getStringArray(trackTypesResId);
                                expander.description = unexpanded.description;
                                expander.imageUrl = unexpanded.imageUrl;
                                expander.creator = unexpanded.creator;
                                expander.info = unexpanded.info;
                                savable = expander.expand(files,
                                                          titles,
                                                          descriptions,
                                                          trackTypes).build();
                            }
                        }
                    }
                    if (expander != null && expander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, unexpandedPlaylistId);
                    }
                    else if (savable != null) {
                        setStatus(PlaylistStatus.EXPANDED);
                        // The expanded playlist is handed over here, and it also
                        // replaces loadedPlaylist below.
                        AudioService.onPlaylistExpanded(savable);
                        if (savable != null) {
                            Intent broadcast = new Intent();
                            broadcast.setAction(BROADCAST_PLAYLIST_EXPANDED);
                            broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                            // The expanded playlist replaces the loaded one before the broadcast,
                            // so receivers that call getLoadedPlaylist see the new playlist.
                            loadedPlaylist = savable;
                            broadcast.putExtra(EXTRA_PLAYLIST_ID, savable.id);
                            broadcastManager.sendBroadcast(broadcast);
                        }
						if (saveAfterExpand) {
							savePlaylist(savable, filename);
						}
                    }
                    else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, unexpandedPlaylistId);
                    }
                }
                else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            }
			else if (ACTION_SAVE.equals(action)) {
				// savePlaylist sets SAVING again when its inputs are valid. This earlier call also
				// covers the case where they are not.
				setStatus(PlaylistStatus.SAVING);
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				savePlaylist(loadedPlaylist, filename);
			}
			else if (ACTION_CANCEL.equals(action)) {
                // Cancelling is handled in onStartCommand.
            }
        }
    }

    /**
     * Cancel is handled here rather than in onHandleIntent. IntentService queues intents one at a
     * time, so a queued cancel would only run after the current job had finished.
     */
    @Override
    public int onStartCommand(Intent intent,
                              int flags,
                              int startId) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_CANCEL.equals(action)) {
                cancelled = true;
                if (fileStore != null) {
                    fileStore.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
                if (expander != null) {
                    expander.cancel();
                }
                // stopSelf also leads to onDestroy, which cancels any work still pending.
                stopSelf();
            }
        }
        return super.onStartCommand(intent,
                                    flags,
                                    startId);
    }
}
