/*
 * Runs playlist load, expand and save requests one at a time on an IntentService worker thread,
 * and reports each outcome through local broadcasts. Each step records a PlaylistStatus both in a
 * field and in private shared preferences, so other components can query readStatus, isLoading and
 * the other helpers without binding to the service. A loaded or expanded playlist becomes the
 * static currentPlaylist, which the expand and save actions then read, so a load or
 * setCurrentPlaylist must come first. Cancel intents are acted on in onStartCommand, which sets
 * the volatile cancelled flag and marks the running loader or expander.
 */
package com.mivorio.dev666623.app682680;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import com.mivorio.dev666623.app682680.Playlist.PlaylistExpander;
import com.mivorio.dev666623.app682680.Playlist.PlaylistLoader;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * An {@link IntentService} subclass for handling asynchronous task requests in
 * a service on a separate handler thread.
 */
public class Radio191256_PlaylistManager extends IntentService {
	/**
	 * Builds a load request for the given file; because max age is zero, loadPlaylist accepts the
	 * file however old its timestamp is, unlike the limit onHandleIntent applies when the extra is
	 * absent.
	 */
	static Intent createLoadIntent(Context context, String filename) {
		Intent taskIntent = new Intent(ACTION_LOAD, null, context, Radio191256_PlaylistManager.class);
		taskIntent.putExtra(EXTRA_FILENAME, filename);
		// 0 disables the age check
		taskIntent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return taskIntent;
	}

	/**
	 * Loads filename through a fresh PlaylistLoader, kept in the field so a cancel or onDestroy
	 * can mark it cancelled, and returns the playlist or null. It sets STALE, FRESH, ERROR_LOADING
	 * or NOT_FOUND by outcome; a cancelled load returns null without changing status, and the
	 * caller detects it through the loader.
	 */
	private Playlist loadPlaylist(String filename, long maxAge) {
		Playlist playlist = null;

		playlistLoader = new PlaylistLoader();
		if (playlistLoader != null) {
			try {
				// Taken before the load, so the age is measured from when this request started.
				long now = System.currentTimeMillis();
				playlistLoader.load(this, filename);
				if (!playlistLoader.isCancelled()
					&& !playlistLoader.hasFailed()) {
					long ageMilliSecs = now - playlistLoader.timestamp;
					// Example: with maxAge 86400000 and a file stamped 90000000 ms before now, the
					// age exceeds the limit and the result is STALE; a timestamp in the future
					// gives a negative age and is rejected too. A maxAge of zero or less skips the
					// check.
					if (maxAge > 0 && (ageMilliSecs < 0 || ageMilliSecs > maxAge)) {
						// loaded file is too old
						playlist = null;
                        setStatus(PlaylistStatus.STALE);
					} else {
						playlist = playlistLoader.getPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                        // AudioService is told here, before onHandleIntent sets currentPlaylist
                        // and broadcasts the load.
                        AudioService.onPlaylistLoaded(playlist);
					}
				} else if (playlistLoader.hasFailed()) {
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
			} catch (FileNotFoundException fnfe) {
				// no saved playlist file found
                setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException ioe) {
				ioe.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}

		return playlist;
	}

	/**
	 * Reads the status last written by setStatus, so it works from any component with a context,
	 * even when the service is not running; returns UNKNOWN if nothing has been stored.
	 */
	static PlaylistStatus readStatus(ContextWrapper contextWrapper) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		final SharedPreferences sharedPrefs = contextWrapper.getSharedPreferences(PLAYLIST_MANAGER_PREFERENCES, Context.MODE_PRIVATE);
		if (sharedPrefs != null && sharedPrefs.contains(STATUS_KEY)) {
			// The stored string is an enum constant name, as setStatus writes it.
			status = PlaylistStatus.valueOf(sharedPrefs.getString(STATUS_KEY, PlaylistStatus.UNKNOWN.name()));
		}
		return status;
	}

	public static String getActionPrefix() {
		return ACTION_PREFIX;
	}

	/**
	 * Lets other components supply the playlist that the expand and save actions work on.
	 */
	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}

	/**
	 * Writes playlist to filename and broadcasts PLAYLIST_SAVED with the filename; a null
	 * playlist, a null or empty filename, or an IOException ends in ERROR_SAVING and an error
	 * broadcast instead.
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		if (playlist == null || filename == null || "".equals(filename)) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
			return;
		}

		// While the status is SAVING, onDestroy leaves this loader alone.
		setStatus(PlaylistStatus.SAVING);

		playlistLoader = new PlaylistLoader(playlist);
		if (playlistLoader != null) {
			try {
				playlistLoader.save(this, filename);
				setStatus(PlaylistStatus.SAVED);

				Intent bcastIntent = new Intent();
				bcastIntent.setAction(BCAST_PLAYLIST_SAVED_ACTION);
				bcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                bcastIntent.putExtra(EXTRA_FILENAME, filename);
				broadcastManager.sendBroadcast(bcastIntent);
			} catch (IOException ioe) {
				ioe.printStackTrace();
				setStatus(PlaylistStatus.ERROR_SAVING);
				broadcastError(filename, null);
			}
		}
	}

	/**
	 * Keeps the status in the field for broadcasts and persists it with a synchronous commit, so
	 * readStatus in another component sees the new value as soon as this returns.
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		final SharedPreferences sharedPrefs = getSharedPreferences(PLAYLIST_MANAGER_PREFERENCES, Context.MODE_PRIVATE);
		if (sharedPrefs != null) {
			SharedPreferences.Editor editor = sharedPrefs.edit();
			if (editor != null) {
				editor.putString(STATUS_KEY, status.name());
				editor.commit();
			}
		}
	}

	/**
	 * Sends the ERROR broadcast with the current status name, which tells receivers which
	 * operation failed or was cancelled; filename and playlist id are added only when non-null.
	 */
	private void broadcastError(String filename, String playlistId) {
		Intent bcastIntent = new Intent();
		bcastIntent.setAction(BCAST_ERROR_ACTION);
		bcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		bcastIntent.putExtra(EXTRA_STATUS, status.name());
		if (filename != null) {
			bcastIntent.putExtra(EXTRA_FILENAME, filename);
		}
		if (playlistId != null) {
			bcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		broadcastManager.sendBroadcast(bcastIntent);
	}

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	static boolean isExpanding(ContextWrapper contextWrapper) {
		return readStatus(contextWrapper) == PlaylistStatus.EXPANDING;
	}

	/**
	 * LOADING and EXPANDING both count as loading.
	 */
	static boolean isLoading(ContextWrapper contextWrapper) {
		PlaylistStatus status = readStatus(contextWrapper);
		return status == PlaylistStatus.LOADING ||
			status == PlaylistStatus.EXPANDING;
	}

    /**
     * During a saved expansion the status moves from EXPANDING through EXPANDED to SAVING, so this
     * stays true across both phases except for the brief EXPANDED step.
     */
    static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus status = readStatus(contextWrapper);
        return status == PlaylistStatus.SAVING ||
               status == PlaylistStatus.EXPANDING;
    }

	public Radio191256_PlaylistManager() {
		super("Radio191256_PlaylistManager");
	}

	@Override
	public void onCreate() {
		super.onCreate();
		// Must be set before any intent is handled, since every broadcast goes through this
		// manager.
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// A save in progress is left to finish; only a pending or running load is marked
		// cancelled, while an active expander is cancelled in any case.
		if (status != PlaylistStatus.SAVING) {
			if (playlistLoader != null &&
				(playlistLoader.isPending() || playlistLoader.isRunning())) {
				playlistLoader.state = PlaylistLoader.LoaderState.CANCELLED;
			}
		}
		if (playlistExpander != null &&
			(playlistExpander.isPending() || playlistExpander.isRunning())) {
			playlistExpander.cancel();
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
				// default: one day
				final long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L);
				Playlist playlist = null;
				if (filename == null || "".equals(filename)) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
					return;
				} else {
					playlist = loadPlaylist(filename, maxAge);
				}
				// Checked after the load returns: a cancel arriving through onStartCommand turns
				// the result into CANCELLED_LOADING, even if a playlist was read.
				if (cancelled
					|| (playlistLoader != null && playlistLoader.isCancelled())
					|| (playlistExpander != null && playlistExpander.isCancelled())) {
					setStatus(PlaylistStatus.CANCELLED_LOADING);
					broadcastError(filename, null);
				} else if (playlist != null) {
					if (playlist != null) {
						Intent bcastIntent = new Intent();
						bcastIntent.setAction(BCAST_PLAYLIST_LOADED_ACTION);
						bcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
						// currentPlaylist is replaced before the broadcast, so receivers calling
						// getCurrentPlaylist see the new playlist.
						currentPlaylist = playlist;
						bcastIntent.putExtra(EXTRA_FILENAME, filename);
						bcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);

						broadcastManager.sendBroadcast(bcastIntent);
					}
				} else {
					// Don't broadcast the error, notify via bcast below
					Intent bcastIntent = new Intent();
					bcastIntent.setAction(BCAST_PLAYLIST_NOT_LOADED_ACTION);
					bcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
					// The status is whatever loadPlaylist left, such as STALE or NOT_FOUND, so
					// receivers can tell why nothing loaded.
					bcastIntent.putExtra(EXTRA_STATUS, status.name());
					bcastIntent.putExtra(EXTRA_FILENAME, filename);
					broadcastManager.sendBroadcast(bcastIntent);
				}
			} else if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				int filesResId = 0;
				int titlesResId = 0;
				int descrResId = 0;
				int typesResId = 0;
				boolean saveAfterExpanding = false;
				String outFilename = null;
				final Resources myResources = getResources();
				String origPlaylistId = null;
				// Expansion works on the current playlist; without one it fails at once with
				// ERROR_EXPANDING.
				Playlist origPlaylist = Radio191256_PlaylistManager.getCurrentPlaylist();
				if (origPlaylist != null) {
					origPlaylistId = origPlaylist.id;
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
					return;
				}
				Playlist expandedPlaylist = null;
				if (!cancelled) {
					if (origPlaylist != null && myResources != null) {
						// Each extra names a string-array resource holding file URLs, titles,
						// descriptions or track types, which are read below and passed to the
						// expander.
						filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
						titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
						descrResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
						typesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
						outFilename = intent.getStringExtra(EXTRA_FILENAME);
						// Saving needs the flag set and a filename that is not empty; a null
						// filename passes this test and is then rejected by savePlaylist.
						saveAfterExpanding = (!"".equals(outFilename)) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
						// Kept in the field so a cancel or onDestroy can stop it while expand
						// runs.
						playlistExpander = new PlaylistExpander(origPlaylist.id, origPlaylist.title);
						if (playlistExpander != null) {
							String fileUrls[] = myResources.getStringArray(filesResId);
							String titles[] = myResources.getStringArray(titlesResId);
							String descrs[] = myResources.getStringArray(descrResId);
							String types[] = myResources.getStringArray(typesResId);

							// Copy the track sources from the original playlist
							playlistExpander.titleSource = origPlaylist.titleSource;
							playlistExpander.fileSource = origPlaylist.fileSource;
							playlistExpander.descriptionSource = origPlaylist.descriptionSource;
							playlistExpander.typeSource = origPlaylist.typeSource;

							PlaylistExpander resultExpander = playlistExpander.expand(fileUrls,
								titles, descrs, types);
							expandedPlaylist = resultExpander.build();
						}
					}
				} else {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, origPlaylistId);
					return;
				}
				// A cancel during expand is caught here, so nothing is broadcast as expanded or
				// saved.
				if (playlistExpander != null && playlistExpander.isCancelled()) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, origPlaylistId);
					return;
				} else if (expandedPlaylist != null) {
					setStatus(PlaylistStatus.EXPANDED);
					AudioService.onPlaylistExpanded(expandedPlaylist);
					if (expandedPlaylist != null) {
						Intent bcastIntent = new Intent();
						bcastIntent.setAction(BCAST_PLAYLIST_EXPANDED_ACTION);
						bcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
						// As with loading, currentPlaylist is updated before the broadcast goes
						// out.
						currentPlaylist = expandedPlaylist;
						bcastIntent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);

						broadcastManager.sendBroadcast(bcastIntent);
					}
					// savePlaylist sets SAVING and then SAVED or ERROR_SAVING, replacing EXPANDED.
					if (saveAfterExpanding) {
						savePlaylist(expandedPlaylist, outFilename);
					}
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, origPlaylistId);
				}
			} else if (ACTION_SAVE.equals(action)) {
				// Saves whatever currentPlaylist holds; savePlaylist reports an error if it is
				// null.
				setStatus(PlaylistStatus.SAVING);
				savePlaylist(currentPlaylist, intent.getStringExtra(EXTRA_FILENAME));
			} else if (ACTION_CANCEL.equals(action)) {
				// cancelling is handled in onStartCommand
			}
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_CANCEL.equals(action)) {
				cancelled = true;
				if (playlistLoader != null) {
					playlistLoader.state = PlaylistLoader.LoaderState.CANCELLED;
				}
				if (playlistExpander != null) {
					playlistExpander.cancel();
				}
				stopSelf();
			}
		}
		return super.onStartCommand(intent, flags, startId);
	}

	/**
	 * Private preferences file that holds the status under STATUS_KEY.
	 */
	private static final String PLAYLIST_MANAGER_PREFERENCES = "com.mivorio.dev666623.app682680.Radio191256.PlaylistManager";
	private static final String STATUS_KEY = "STATUS";
	private static final String ACTION_PREFIX = "com.mivorio.dev666623.app682680.Radio191256.PlaylistManager.";
	private static final String BCAST_PREFIX = ACTION_PREFIX + "broadcast.";
	private static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
	private static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
	private static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
	private static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";

	public static final String EXTRA_PREFIX = "com.mivorio.dev666623.app682680.PlaylistManager.extra.";
	public static final String EXTRA_FILENAME = EXTRA_PREFIX + "FILENAME";
	public static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "MAX_AGE_MILLISECS";
	public static final String EXTRA_STATUS = EXTRA_PREFIX + "STATUS";
	public static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "FILES_RES_ID";
	public static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "TITLES_RES_ID";
	public static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "DESCRIPTIONS_RES_ID";
	public static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "TRACK_TYPES_RES_ID";
	public static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "SAVE_AFTER_EXPANDING";
	public static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "PLAYLIST_ID";

	public static final String BCAST_PLAYLIST_LOADED_ACTION = BCAST_PREFIX + "PLAYLIST_LOADED";
	public static final String BCAST_PLAYLIST_NOT_LOADED_ACTION = BCAST_PREFIX + "PLAYLIST_NOT_LOADED";
	public static final String BCAST_PLAYLIST_EXPANDED_ACTION = BCAST_PREFIX + "PLAYLIST_EXPANDED";
	public static final String BCAST_PLAYLIST_SAVED_ACTION = BCAST_PREFIX + "PLAYLIST_SAVED";
	public static final String BCAST_ERROR_ACTION = BCAST_PREFIX + "ERROR";

	private LocalBroadcastManager broadcastManager;
	/**
	 * Mirrors the persisted status; broadcastError and onDestroy read it.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	private volatile PlaylistLoader playlistLoader;
	private volatile PlaylistExpander playlistExpander;
	/**
	 * Set once a cancel intent arrives and checked by both load and expand.
	 */
	private volatile boolean cancelled;
	/**
	 * Static, so it outlives the service; holds the last loaded or expanded playlist, or one set
	 * through setCurrentPlaylist.
	 */
	private static Playlist currentPlaylist;
}
