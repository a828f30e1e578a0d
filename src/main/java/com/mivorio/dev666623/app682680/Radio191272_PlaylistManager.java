/*
 * Runs playlist load, expand and save jobs one at a time on the IntentService worker thread, and
 * reports each outcome as a local broadcast. Progress is kept as a PlaylistStatus in a volatile
 * field and is also written to private SharedPreferences, so the static getStatus helpers can read
 * it from any component without a service instance. A successful load or expand puts its playlist
 * in the static currentPlaylist. Expand and save both read that field, so they depend on an
 * earlier load or setCurrentPlaylist. Cancel intents are caught in onStartCommand on the main
 * thread, which flags the running loader or expander while onHandleIntent is still busy.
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

public class Radio191272_PlaylistManager extends IntentService {

	/**
	 * Preferences file that holds the last status under the key STATUS; setStatus writes it and
	 * getStatus reads it.
	 */
	private static final String PREFS_NAME = "com.mivorio.dev666623.app682680.Radio191272.PlaylistManager";
	private static final String PREFIX = "com.mivorio.dev666623.app682680.Radio191272.PlaylistManager.";
	private static final String STATUS = "STATUS";

	private static final String ACTION_LOAD = "com.mivorio.dev666623.app682680.Radio191272.PlaylistManager.action.LOAD";
	private static final String ACTION_EXPAND = "com.mivorio.dev666623.app682680.Radio191272.PlaylistManager.action.EXPAND";
	private static final String ACTION_SAVE = "com.mivorio.dev666623.app682680.Radio191272.PlaylistManager.action.SAVE";
	private static final String ACTION_CANCEL = "com.mivorio.dev666623.app682680.Radio191272.PlaylistManager.action.CANCEL";

	private static final String BROADCAST_PLAYLIST_LOADED = "com.mivorio.dev666623.app682680.Radio191272.PlaylistManager.broadcast.PLAYLIST_LOADED";
	private static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.mivorio.dev666623.app682680.Radio191272.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	private static final String BROADCAST_PLAYLIST_EXPANDED = "com.mivorio.dev666623.app682680.Radio191272.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	private static final String BROADCAST_PLAYLIST_SAVED = "com.mivorio.dev666623.app682680.Radio191272.PlaylistManager.broadcast.PLAYLIST_SAVED";
	private static final String BROADCAST_ERROR = "com.mivorio.dev666623.app682680.Radio191272.PlaylistManager.broadcast.ERROR";

	private static final String EXTRA_FILENAME = "com.mivorio.dev666623.app682680.PlaylistManager.extra.FILENAME";
	private static final String EXTRA_MAX_AGE_MILLISECS = "com.mivorio.dev666623.app682680.PlaylistManager.extra.MAX_AGE_MILLISECS";
	private static final String EXTRA_STATUS = "com.mivorio.dev666623.app682680.PlaylistManager.extra.STATUS";
	private static final String EXTRA_PLAYLIST_ID = "com.mivorio.dev666623.app682680.PlaylistManager.extra.PLAYLIST_ID";
	private static final String EXTRA_FILES_RES_ID = "com.mivorio.dev666623.app682680.PlaylistManager.extra.FILES_RES_ID";
	private static final String EXTRA_TITLES_RES_ID = "com.mivorio.dev666623.app682680.PlaylistManager.extra.TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.mivorio.dev666623.app682680.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID = "com.mivorio.dev666623.app682680.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.mivorio.dev666623.app682680.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

	/**
	 * 86,400,000 ms is 24 hours, used only when a load intent lacks the max-age extra;
	 * createLoadIntent passes 0, which turns the age check off.
	 */
	private static final long DEFAULT_MAX_AGE_MILLISECS = 86400000L;

	/**
	 * Volatile because onStartCommand and onDestroy run on the main thread and touch these while
	 * onHandleIntent works on the worker thread.
	 */
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistExpander expander;
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Set to true only in onStartCommand and never reset here, so once a cancel arrives, every
	 * later load or expand in this instance ends as cancelled.
	 */
	private volatile boolean cancelled;
	private LocalBroadcastManager broadcastManager;
	/**
	 * Static, so the playlist outlives the service instances IntentService creates and destroys
	 * between jobs.
	 */
	private static Playlist currentPlaylist;

	public Radio191272_PlaylistManager() {
		super("Radio191272_PlaylistManager");
	}

	/**
	 * These helpers go through getStatus, so they read the persisted value rather than a live
	 * instance's field.
	 */
	static boolean isExpanding(ContextWrapper context) {
		return (getStatus(context) == PlaylistStatus.EXPANDING);
	}

	static boolean isLoadingOrExpanding(ContextWrapper context) {
		final PlaylistStatus currStatus = getStatus(context);
		return (currStatus == PlaylistStatus.LOADING
				|| currStatus == PlaylistStatus.EXPANDING);
	}

	static boolean isSavingOrExpanding(ContextWrapper context) {
		final PlaylistStatus currStatus = getStatus(context);
		return (currStatus == PlaylistStatus.SAVING
				|| currStatus == PlaylistStatus.EXPANDING);
	}

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}
	
	static void setCurrentPlaylist(Playlist currentPlaylist) {
		Radio191272_PlaylistManager.currentPlaylist = currentPlaylist;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {		
		// A loader during SAVING wraps the playlist being written, so it is left alone; only
		// pending or running load and expand work is flagged cancelled.
		if (status != PlaylistStatus.SAVING && loader != null && (loader.isPending() || loader
				.isRunning())) {
			loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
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
			if (ACTION_LOAD.equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				// A missing extra falls back to the 24-hour default; a value of 0 or less skips
				// the age check in loadPlaylist.
				final long maxAge = intent.getLongExtra(
						EXTRA_MAX_AGE_MILLISECS, DEFAULT_MAX_AGE_MILLISECS);
				if (filename != null && !"".equals(filename)) {
					final Playlist myPlaylist = loadPlaylist(filename, maxAge);
					// Cancellation is checked before the result, so a cancel wins even if a
					// playlist was loaded.
					if (cancelled
							|| (loader != null && loader.isCancelled())
							|| (expander != null && expander.isCancelled())) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					} else if (myPlaylist != null) {
						if (myPlaylist != null) {
							Intent broadcast = new Intent();
							broadcast.setAction(BROADCAST_PLAYLIST_LOADED);
							broadcast.addCategory(Intent.CATEGORY_DEFAULT);
							currentPlaylist = myPlaylist;
							broadcast.putExtra(EXTRA_FILENAME, filename);							
							broadcast.putExtra(EXTRA_PLAYLIST_ID, myPlaylist.id);
							broadcastManager.sendBroadcast(broadcast);
						}
					} else {
						// loadPlaylist returned null without a cancel, so the status it set
						// (STALE, NOT_FOUND or ERROR_LOADING) is sent along to explain why.
						Intent broadcast = new Intent();
						broadcast.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
						broadcast.addCategory(Intent.CATEGORY_DEFAULT);
						broadcast.putExtra(EXTRA_STATUS, status.name());
						broadcast.putExtra(EXTRA_FILENAME, filename);
						broadcastManager.sendBroadcast(broadcast);
					}
				} else {
					// A null or empty filename never reaches the loader.
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				}
			} else if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				Playlist myPlaylist = null;
				// Snapshot of the static field, so a later setCurrentPlaylist cannot change the
				// source during the expand.
				final Playlist srcPlaylist = currentPlaylist;
				if (srcPlaylist != null) {
					final String plid = srcPlaylist.id;
					// Each resource id defaults to 0 when its extra is absent.
					int files_array = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					int titles_array = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					int descriptions_array = intent.getIntExtra(
							EXTRA_DESCRIPTIONS_RES_ID, 0);
					int types_array = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID,
							0);
					String filename = intent.getStringExtra(EXTRA_FILENAME);
					boolean save_after_expanding = false;
					// The save flag is read unless the filename is exactly empty; a null filename
					// still reads it, and savePlaylist then reports ERROR_SAVING.
					if (!"".equals(filename)) {
						save_after_expanding = intent.getBooleanExtra(
								EXTRA_SAVE_AFTER_EXPANDING, false);
					}
					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, srcPlaylist.id);
						return;
					} else if (srcPlaylist != null) {
						final Resources resources = getResources();
						if (resources != null) {
							expander = new Playlist.PlaylistExpander(
									srcPlaylist.id, srcPlaylist.title);
							if (expander != null) {
								final String[] filesArray = resources.getStringArray(files_array);
								final String[] titlesArray = resources.getStringArray(titles_array);
								final String[] descriptionsArray = resources.getStringArray(descriptions_array);
								final String[] typesArray = resources.getStringArray(types_array);
								// Metadata is copied from the source so the expanded playlist
								// keeps its title, description, author and artwork.
								expander.title = srcPlaylist.title;
								expander.description = srcPlaylist.description;
								expander.author = srcPlaylist.author;
								expander.artwork = srcPlaylist.artwork;
								Playlist tmpPlaylist = expander.expand(
									filesArray,
									titlesArray,
									descriptionsArray,
									typesArray).build();
								myPlaylist = tmpPlaylist;
							}
						}
					}
					// A cancel from onStartCommand or onDestroy during expand overrides any
					// playlist that was built.
					if (expander != null && expander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, plid);
					} else if (myPlaylist != null) {
						setStatus(PlaylistStatus.EXPANDED);
						// Called with the expanded playlist.
						AudioService.onPlaylistExpanded(myPlaylist);
						if (myPlaylist != null) {
							Intent broadcast = new Intent();
							broadcast.setAction(BROADCAST_PLAYLIST_EXPANDED);
							broadcast.addCategory(Intent.CATEGORY_DEFAULT);
							currentPlaylist = myPlaylist;
							broadcast.putExtra(EXTRA_PLAYLIST_ID, myPlaylist.id);
							broadcastManager.sendBroadcast(broadcast);
						}
						// Saving runs after the EXPANDED broadcast and moves the status on to
						// SAVING, then SAVED or ERROR_SAVING.
						if (save_after_expanding) {
							savePlaylist(myPlaylist, filename);
						}
					} else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, plid);
					}
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			} else if (ACTION_SAVE.equals(action)) {
				setStatus(PlaylistStatus.SAVING);
				// Saves whatever currentPlaylist holds; a null playlist or filename ends in
				// ERROR_SAVING with an error broadcast.
				savePlaylist(currentPlaylist,
						intent.getStringExtra(EXTRA_FILENAME));
			} else if (ACTION_CANCEL.equals(action)) {
				// cancellation is handled in onStartCommand
			}
		}
	}

	/**
	 * Returns a playlist only when the status ends as FRESH; on every other path it returns null,
	 * having set STALE, NOT_FOUND or ERROR_LOADING, or leaving LOADING when the loader was
	 * cancelled.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillis) {
		loader = new Playlist.PlaylistLoader();
		Playlist pl = null;
		Playlist newPlaylist = null;
		if (loader != null) {
			try {
				// The time is taken before loading, so the load's own duration does not count
				// toward the age.
				final long calc_time = System.currentTimeMillis();
				loader.load(this,
						filename);
				if (!loader.isCancelled() && !loader.hasFailed()) {
					// Example: with maxAge 86,400,000 and a timestamp 1,000 ms before calc_time,
					// the age is 1,000 and the playlist is FRESH. A timestamp after calc_time
					// gives a negative age and counts as STALE.
					long myAge = calc_time - loader.timestamp;
					if (maxAgeMillis > 0
							&& (myAge < 0 || myAge > maxAgeMillis)) {
						setStatus(PlaylistStatus.STALE);
					} else {
						newPlaylist = loader.getPlaylist(this);
						pl = newPlaylist;
						setStatus(PlaylistStatus.FRESH);						
						AudioService.onPlaylistLoaded(newPlaylist);						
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
		return pl;
	}

	/**
	 * Replaces the loader field with one wrapping the playlist. Every path that does not reach
	 * saved = true, including bad arguments and IOException, ends in ERROR_SAVING plus an error
	 * broadcast.
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		boolean saved = false;
		if (playlist != null && filename != null && !"".equals(filename)) {
			setStatus(PlaylistStatus.SAVING);
			loader = new Playlist.PlaylistLoader(playlist);
			if (loader != null) {
				try {
					loader.save(this,
							filename);
					saved = true;
					setStatus(PlaylistStatus.SAVED);
					Intent broadcast = new Intent();
					broadcast.setAction(BROADCAST_PLAYLIST_SAVED);
					broadcast.addCategory(Intent.CATEGORY_DEFAULT);
					broadcast.putExtra(EXTRA_FILENAME, filename);
					broadcastManager.sendBroadcast(broadcast);
				} catch (IOException e) {
					saved = false;
					e.printStackTrace();
				}
			}
		}
		if (!saved) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			if (ACTION_CANCEL.equals(intent.getAction())) {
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
		// The cancel intent is still queued here; onHandleIntent later ignores it.
		return super.onStartCommand(intent, flags, startId);
	}

	/**
	 * commit() writes synchronously, so a getStatus call right after this sees the new value.
	 */
	private void setStatus(PlaylistStatus newStatus) {
		status = newStatus;
		final SharedPreferences prefs = getSharedPreferences(
				PREFS_NAME, Context.MODE_PRIVATE);
		if (prefs != null) {
			final SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString(STATUS, newStatus.name());
				editor.commit();
			}
		}
	}

	static PlaylistStatus getStatus(ContextWrapper context) {
		// UNKNOWN is returned when no status has ever been stored.
		PlaylistStatus myStatus = PlaylistStatus.UNKNOWN;
		final SharedPreferences prefs = context.getSharedPreferences(
				PREFS_NAME, Context.MODE_PRIVATE);
		if (prefs != null && prefs.contains(STATUS)) {
			myStatus = PlaylistStatus.valueOf(prefs.getString(
					STATUS,
					PlaylistStatus.UNKNOWN.name()));
		}
		return myStatus;
	}

	private void broadcastError(String filename, String plid) {
		Intent broadcast = new Intent();
		broadcast.setAction(BROADCAST_ERROR);
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		// The status is read from the field, so callers set it first to report the right reason.
		broadcast.putExtra(EXTRA_STATUS, status.name());
		if (filename != null) {
			broadcast.putExtra(EXTRA_FILENAME, filename);
		}
		if (plid != null) {
			broadcast.putExtra(EXTRA_PLAYLIST_ID, plid);
		}
		broadcastManager.sendBroadcast(broadcast);
	}

	/**
	 * Builds an explicit intent for this service with the age check turned off.
	 */
	static Intent createLoadIntent(Context context, String filename) {
		Intent myIntent = new Intent(ACTION_LOAD, null, context,
				Radio191272_PlaylistManager.class);
		myIntent.putExtra(EXTRA_FILENAME, filename);
		myIntent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L); // 0 = don't check max
														// age
		return myIntent;
	}

	public static String getPrefix() {
		return PREFIX;
	}

}
