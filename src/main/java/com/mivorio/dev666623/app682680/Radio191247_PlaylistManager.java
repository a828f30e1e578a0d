/*
 * Runs playlist loading, expansion and saving one request at a time on the IntentService worker
 * thread, and reports each result in two ways: a status name stored in shared preferences, which
 * other components read through the static status helpers, and local broadcasts that carry the
 * filename, playlist id or status. A successful load or expansion replaces the static
 * currentPlaylist, which later EXPAND and SAVE requests work on, so a load (or setCurrentPlaylist)
 * has to happen before either of them. AudioService is told about each playlist that is loaded or
 * expanded. A cancel request is caught in onStartCommand on the main thread, so it takes effect
 * while earlier work is still running.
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
import com.mivorio.dev666623.app682680.Playlist.PlaylistLoader.LoaderState;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Loads, saves, and handles requests for background expansion for the current Playlist.
 * Handles intents with action ACTION_LOAD, ACTION_EXPAND, ACTION_SAVE, or ACTION_CANCEL.
 */
public class Radio191247_PlaylistManager extends IntentService {
	/**
	 * Holds only the "STATUS" key written by setStatus and read by getStatus.
	 */
	private static final String PREFERENCES_FILE = "com.mivorio.dev666623.app682680.Radio191247.PlaylistManager";
	private static final String ACTION_PREFIX = "com.mivorio.dev666623.app682680.Radio191247.PlaylistManager.";

	// IntentService actions
	private static final String
			ACTION_LOAD = ACTION_PREFIX + "action.LOAD",
			ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND",
			ACTION_SAVE = ACTION_PREFIX + "action.SAVE",
			ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";

	// Intent extras
	private static final String
			EXTRA_FILENAME = "com.mivorio.dev666623.app682680.PlaylistManager.extra.FILENAME",
			EXTRA_FILES_RES_ID = "com.mivorio.dev666623.app682680.PlaylistManager.extra.FILES_RES_ID",
			EXTRA_TITLES_RES_ID = "com.mivorio.dev666623.app682680.PlaylistManager.extra.TITLES_RES_ID",
			EXTRA_DESCRIPTIONS_RES_ID = "com.mivorio.dev666623.app682680.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
			EXTRA_TRACK_TYPES_RES_ID = "com.mivorio.dev666623.app682680.PlaylistManager.extra.TRACK_TYPES_RES_ID",
			EXTRA_SAVE_AFTER_EXPANDING = "com.mivorio.dev666623.app682680.PlaylistManager.extra.SAVE_AFTER_EXPANDING",
			EXTRA_STATUS = "com.mivorio.dev666623.app682680.PlaylistManager.extra.STATUS",
			EXTRA_PLAYLIST_ID = "com.mivorio.dev666623.app682680.PlaylistManager.extra.PLAYLIST_ID",
			EXTRA_MAX_AGE_MILLISECS = "com.mivorio.dev666623.app682680.PlaylistManager.extra.MAX_AGE_MILLISECS";

	// Broadcast actions
	private static final String
			BROADCAST_PLAYLIST_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_LOADED",
			BROADCAST_PLAYLIST_NOT_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_NOT_LOADED",
			BROADCAST_PLAYLIST_EXPANDED = ACTION_PREFIX + "broadcast.PLAYLIST_EXPANDED",
			BROADCAST_PLAYLIST_SAVED = ACTION_PREFIX + "broadcast.PLAYLIST_SAVED";

	// Default maximum playlist age: 24 hours in milliseconds
	private final static long NEW_STATION_LIST_TIME_DIFF = 1000 * 60 * 60 * 24;

	/**
	 * Static, so the playlist outlives any one service instance within the process; it is written
	 * on load success, on expand success and by setCurrentPlaylist.
	 */
	private static Playlist currentPlaylist;

	/**
	 * Mirrors the last value passed to setStatus; broadcasts send its name as EXTRA_STATUS, so it
	 * must be set before a broadcast is built.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	private volatile PlaylistLoader playlistLoader;
	private volatile PlaylistExpander playlistExpander;
	private LocalBroadcastManager broadcastManager;
	/**
	 * Set on the main thread by onStartCommand and read on the worker thread, hence volatile.
	 */
	private volatile boolean cancelled;

	public Radio191247_PlaylistManager() {
		super("Radio191247_PlaylistManager");
	}

	/**
	 * Creates an intent to load the playlist using Radio191247_PlaylistManager.
	 * 
	 * The intent starts the PlaylistManager service when passed to ContextWrapper's startService.
	 * 
	 * @see ContextWrapper#startService(android.content.Intent)
	 * 
	 * @param context
	 *            A context to use in creating the Intent
	 * @param filename
	 *            Name of file to load.
	 */
	static Intent createLoadIntent(Context context, String filename) {
		Intent intent = new Intent(ACTION_LOAD, null, context, Radio191247_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		// A max age of 0 makes loadPlaylist accept a playlist of any age; without this extra
		// onHandleIntent would fall back to the 24-hour default.
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return intent;
	}

	/**
	 * Returns the loaded playlist, or null after setting FRESH is skipped in favour of STALE,
	 * NOT_FOUND or ERROR_LOADING. Example: with the 86,400,000 ms default and a file stamped 25
	 * hours ago, timediff is 90,000,000, which is above the limit, so the result is STALE and
	 * null. A timestamp in the future gives a negative timediff and is also STALE.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillis) {
		Playlist result = null;
		playlistLoader = new PlaylistLoader();
		try {
			if (playlistLoader != null) {
				// The time is taken before the load, so a slow read does not make the file look
				// older.
				long now = System.currentTimeMillis();
				playlistLoader.load(this, filename);
				// A cancelled load leaves the status at LOADING and returns null; onHandleIntent
				// then reports CANCELLED_LOADING.
				if (!playlistLoader.isCancelled() && !playlistLoader.hasFailed()) {
					long timestamp = playlistLoader.timestamp;
					long timediff = now - timestamp;
					// A non-positive maximum age accepts a playlist of any age.
					if (maxAgeMillis <= 0L || (timediff >= 0 && timediff <= maxAgeMillis)) {
						result = playlistLoader.getPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
						AudioService.onPlaylistLoaded(result);
					}
					else {
						setStatus(PlaylistStatus.STALE);
					}
				}
				else if (playlistLoader.hasFailed()) {
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
			}
		}
		catch (FileNotFoundException fnfe) {
			setStatus(PlaylistStatus.NOT_FOUND);
		}
		catch (IOException ioe) {
			ioe.printStackTrace();
			setStatus(PlaylistStatus.ERROR_LOADING);
		}
		return result;
	}

	/**
	 * A convenience method to get the status stored in the shared preferences. Status changes
	 * are also reported by the broadcasts:
	 * <ul>
	 * <li>BROADCAST_PLAYLIST_LOADED
	 * <li>BROADCAST_PLAYLIST_NOT_LOADED
	 * <li>BROADCAST_PLAYLIST_EXPANDED
	 * <li>BROADCAST_PLAYLIST_SAVED
	 * <li>the error broadcast
	 * </ul>
	 * 
	 * @param context
	 *            The current context.
	 * @return The last stored status, or UNKNOWN if none was stored.
	 */
	static PlaylistStatus getStatus(ContextWrapper context) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = context.getSharedPreferences(PREFERENCES_FILE, Context.MODE_PRIVATE);
		if (prefs != null && prefs.contains("STATUS")) {
			// valueOf throws IllegalArgumentException if the stored name is not a PlaylistStatus
			// constant.
			status = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
		}
		return status;
	}

	public static String getActionPrefix() {
		return ACTION_PREFIX;
	}

	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}

	/**
	 * A null playlist or a null or empty filename skips the save entirely and ends in ERROR_SAVING
	 * with an error broadcast. The SAVED broadcast is sent only if save returned without throwing.
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		boolean saved = false;
		if (playlist != null && filename != null && !"".equals(filename)) {
			setStatus(PlaylistStatus.SAVING);
			playlistLoader = new PlaylistLoader(playlist);
			try {
				if (playlistLoader != null) {
					playlistLoader.save(this, filename);
					saved = true;
					setStatus(PlaylistStatus.SAVED);
					Intent i = new Intent();
					i.setAction(BROADCAST_PLAYLIST_SAVED);
					i.addCategory(Intent.CATEGORY_DEFAULT);
					i.putExtra(EXTRA_FILENAME, filename);
					broadcastManager.sendBroadcast(i);
				}
			}
			catch (IOException ioe) {
				saved = false;
				ioe.printStackTrace();
			}
		}
		if (!saved) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		}
	}

	private void setStatus(PlaylistStatus status) {
		this.status = status;
		SharedPreferences prefs = getSharedPreferences(PREFERENCES_FILE, Context.MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor e = prefs.edit();
			if (e != null) {
				e.putString("STATUS", status.name());
				// commit writes synchronously, so a getStatus call made right after this sees the
				// new value.
				e.commit();
			}
		}
	}

	private void broadcastError(String filename, String playlistId) {
		Intent i = new Intent();
		// Receivers learn what failed from EXTRA_STATUS, so callers set the error status before
		// calling this.
		i.setAction(ACTION_PREFIX + "broadcast.ERROR");
		i.addCategory(Intent.CATEGORY_DEFAULT);
		i.putExtra(EXTRA_STATUS, status.name());
		if (filename != null) {
			i.putExtra(EXTRA_FILENAME, filename);
		}
		if (playlistId != null) {
			i.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		broadcastManager.sendBroadcast(i);
	}

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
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

	@Override
	public void onCreate() {
		super.onCreate();
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// A running save is not cancelled on destroy, so the file is not left half written; an
		// expansion is cancelled whatever the status.
		if (status != PlaylistStatus.SAVING) {
			if (playlistLoader != null && (playlistLoader.isPending() || playlistLoader.isRunning())) {
				playlistLoader.state = LoaderState.CANCELLED;
			}
		}
		if (playlistExpander != null && (playlistExpander.isPending() || playlistExpander.isRunning())) {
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
				// The 24-hour limit applies only when the intent carries no max-age extra.
				long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, NEW_STATION_LIST_TIME_DIFF);
				if (filename != null && !"".equals(filename)) {
					Playlist pl = loadPlaylist(filename, maxAgeMillis);
					// Cancellation is tested before the null check because a cancelled load also
					// returns null and would otherwise be reported as NOT_LOADED.
					if (cancelled || (playlistLoader != null && playlistLoader.isCancelled()) || 
							(playlistExpander != null && playlistExpander.isCancelled())) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					}
					else if (pl == null) {
						Intent i = new Intent();
						i.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
						i.addCategory(Intent.CATEGORY_DEFAULT);
						i.putExtra(EXTRA_STATUS, status.name());
						i.putExtra(EXTRA_FILENAME, filename);
						broadcastManager.sendBroadcast(i);
					}
					else {
						if (pl != null) {
							Intent i = new Intent();
							i.setAction(BROADCAST_PLAYLIST_LOADED);
							i.addCategory(Intent.CATEGORY_DEFAULT);
							// Set before the broadcast so that receivers calling
							// getCurrentPlaylist get the new playlist.
							currentPlaylist = pl;
							i.putExtra(EXTRA_FILENAME, filename);
							i.putExtra(EXTRA_PLAYLIST_ID, pl.id);
							broadcastManager.sendBroadcast(i);
						}
					}
				}
				else {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				}
			}
			else if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				// Works on a snapshot of the shared playlist; with none loaded, the request ends
				// in ERROR_EXPANDING without ids.
				Playlist playlist = currentPlaylist;
				if (playlist != null) {
					final String playlistId = playlist.id;
					Playlist expanded = null;
					// A missing extra gives id 0, so the caller has to supply all four array
					// resource ids.
					int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					String filename = intent.getStringExtra(EXTRA_FILENAME);
					// An empty filename disables saving; a null filename does not, and then
					// savePlaylist ends in ERROR_SAVING.
					boolean saveAfterExpanding = !"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlist.id);
						return;
					}
					else {
						if (playlist != null) {
							Resources resources = getResources();
							if (resources != null) {
								// The expander starts from the current id and title, and the
								// metadata copied below carries over into the expanded playlist.
								playlistExpander = new PlaylistExpander(playlist.id, playlist.title);
								if (playlistExpander != null) {
									String[] files = resources.getStringArray(filesResId);
									String[] titles = resources.getStringArray(titlesResId);
									String[] descriptions = resources.getStringArray(descriptionsResId);
									String[] trackTypes = resources.getStringArray(trackTypesResId);
									playlistExpander.title = playlist.title;
									playlistExpander.author = playlist.author;
									playlistExpander.description = playlist.description;
									playlistExpander.imageUrl = playlist.imageUrl;
									expanded = playlistExpander.expand(files, titles, descriptions, trackTypes).build();
								}
								else {
									expanded = null;
								}
							}
							else {
								expanded = null;
							}
						}
						else {
							expanded = null;
						}
					}
					// Checked first because a cancel can arrive while expand is running, and a
					// cancelled expansion must not replace the current playlist.
					if (playlistExpander != null && playlistExpander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
					}
					else if (expanded != null) {
						setStatus(PlaylistStatus.EXPANDED);
						// AudioService receives the expanded playlist;
						// currentPlaylist is switched to the expanded one just below.
						AudioService.onPlaylistExpanded(expanded);
						if (expanded != null) {
							Intent i = new Intent();
							i.setAction(BROADCAST_PLAYLIST_EXPANDED);
							i.addCategory(Intent.CATEGORY_DEFAULT);
							// Replacing the shared playlist means a later SAVE writes the expanded
							// version.
							currentPlaylist = expanded;
							i.putExtra(EXTRA_PLAYLIST_ID, expanded.id);
							broadcastManager.sendBroadcast(i);
						}
						// The status goes from EXPANDED through SAVING to SAVED or ERROR_SAVING.
						if (saveAfterExpanding) {
							savePlaylist(expanded, filename);
						}
					}
					else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, playlistId);
					}
				}
				else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			}
			else if (ACTION_SAVE.equals(action)) {
				// Saves whatever the shared playlist holds at this moment; if it is null, the
				// result is ERROR_SAVING.
				setStatus(PlaylistStatus.SAVING);
				Playlist playlist = currentPlaylist;
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				savePlaylist(playlist, filename);
			}
			else if (ACTION_CANCEL.equals(action)) {
				// Cancellation is handled in onStartCommand.
			}
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			final String action = intent.getAction();
			// Handled here because onStartCommand runs on the main thread as soon as the intent
			// arrives, while onHandleIntent would only see it after the running work ends.
			// Cancelling the loader and expander stops work in progress, and stopSelf ends the
			// service.
			if (ACTION_CANCEL.equals(action)) {
				cancelled = true;
				if (playlistLoader != null) {
					playlistLoader.state = LoaderState.CANCELLED;
				}
				if (playlistExpander != null) {
					playlistExpander.cancel();
				}
				stopSelf();
			}
		}
		// The superclass queues every intent, cancel included, for onHandleIntent, which ignores a
		// cancel.
		return super.onStartCommand(intent, flags, startId);
	}
}
