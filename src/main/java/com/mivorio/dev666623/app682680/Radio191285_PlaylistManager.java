/*
 * Runs playlist loading, expansion and saving as queued background work, started by LOAD, EXPAND,
 * SAVE and CANCEL intents. Each action moves a PlaylistStatus through setStatus, which also stores
 * it in private SharedPreferences, so the static getStatus and is… helpers can read it from other
 * components. A loaded or expanded Playlist becomes the shared static currentPlaylist, so EXPAND
 * and SAVE act on whatever the last LOAD or EXPAND produced, and need one of those to have run
 * first. Results go out as local broadcasts and, for loads and expansions, to AudioService. CANCEL
 * is caught in onStartCommand and flags the running loader or expander.
 */
package com.mivorio.dev666623.app682680;

import static com.mivorio.dev666623.app682680.PlaylistStatus.*;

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
 * As an IntentService, intents reach onHandleIntent one at a time on a worker thread, while
 * onStartCommand runs on the main thread as each intent arrives; that split is what lets a CANCEL
 * affect work that is already running.
 */
public class Radio191285_PlaylistManager extends IntentService {
	public Radio191285_PlaylistManager() {
		super("Radio191285_PlaylistManager");
	}

	/**
	 * Static so it outlives each service instance, which IntentService stops once its queue is
	 * empty; later EXPAND or SAVE intents read it.
	 */
	private static Playlist currentPlaylist = null;
	
	private LocalBroadcastManager broadcastManager;
	/**
	 * broadcastError and the PLAYLIST_NOT_LOADED broadcast read this field, so setStatus must run
	 * before them.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

	/**
	 * Written by onStartCommand on the main thread and read on the worker thread, hence volatile,
	 * like loader and expander, which onStartCommand and onDestroy also touch.
	 */
	private volatile boolean cancelled;
	private volatile PlaylistLoader loader;
	private volatile PlaylistExpander expander;

	/**
	 * Builds a LOAD intent for startService that names the file to read.
	 */
	static Intent createLoadIntent(Context ctx, String filename) {
		Intent loadIntent = new Intent("com.mivorio.dev666623.app682680.Radio191285.PlaylistManager.action.LOAD", null, ctx, Radio191285_PlaylistManager.class);
		loadIntent.putExtra("com.mivorio.dev666623.app682680.PlaylistManager.extra.FILENAME", filename);
		// A MAX_AGE_MILLISECS extra of zero means the loaded data is never
		// treated as stale
		loadIntent.putExtra("com.mivorio.dev666623.app682680.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
		return loadIntent;
	}

	// A null Playlist indicates a load error, a stale file or a cancelled load
	private Playlist loadPlaylist(String filename, long maxAgeMillis) {
		Playlist playlist = null;

		loader = new PlaylistLoader();
		if (loader != null) {
			try {
				// With maxAgeMillis 86400000, startTime 100000000 and loader.timestamp 10000000,
				// the age is 90000000, which is over the limit, so STALE is set and null returned.
				// A timestamp later than startTime gives a negative age, which also counts as
				// stale. A maxAgeMillis of 0 or less skips the check.
				long startTime = System.currentTimeMillis();
				loader.load(this, filename);
				// A load that was cancelled without failing leaves the status at LOADING and
				// returns null; onHandleIntent then sees loader.isCancelled() and records
				// CANCELLED_LOADING.
				if (!loader.isCancelled() && !loader.hasFailed()) {
					long loadAgeMillis = startTime - loader.timestamp;
					if ((maxAgeMillis > 0) && ((loadAgeMillis < 0) || (loadAgeMillis > maxAgeMillis))) {
						setStatus(STALE);
					} else {
						playlist = loader.getPlaylist(this);
						setStatus(FRESH);
						// Hand the loaded playlist on to AudioService
						AudioService.onPlaylistLoaded(playlist);
					}
				} else if (loader.hasFailed()) {
					setStatus(ERROR_LOADING);
				}
			} catch (FileNotFoundException fnfe) {
				setStatus(NOT_FOUND);
			} catch (IOException ioe) {
				ioe.printStackTrace();
				setStatus(ERROR_LOADING);
			}
		}

		return playlist;
	}

	/**
	 * Reads the status written by setStatus without needing a running service; a missing key
	 * yields UNKNOWN. valueOf throws if the stored text is not a PlaylistStatus name, but
	 * setStatus only ever stores enum names.
	 */
	static PlaylistStatus getStatus(ContextWrapper contextWrapper) {
		PlaylistStatus status = UNKNOWN;
		
		SharedPreferences statusPrefences = contextWrapper.getSharedPreferences("com.mivorio.dev666623.app682680.Radio191285.PlaylistManager", Context.MODE_PRIVATE);
		if ((statusPrefences != null) && statusPrefences.contains("STATUS")) {
			status = PlaylistStatus.valueOf(statusPrefences.getString("STATUS", UNKNOWN.name()));
		}
		
		return status;
	}
	
	/**
	 * Prefix shared by every action and broadcast string in this class, usable for building intent
	 * filters.
	 */
	public static String getActionPrefix() {
		return "com.mivorio.dev666623.app682680.Radio191285.PlaylistManager.";
	}
	
	/**
	 * Replaces the shared playlist that EXPAND expands and SAVE writes.
	 */
	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}

	/**
	 * A null playlist or a null or empty filename ends in ERROR_SAVING and an ERROR broadcast.
	 * Otherwise the status goes to SAVING, then to SAVED with a PLAYLIST_SAVED broadcast, or to
	 * ERROR_SAVING if the write throws.
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		if ((playlist == null) || (filename == null) || "".equals(filename)) {
			setStatus(ERROR_SAVING);
			broadcastError(filename, null);
		} else {
			setStatus(SAVING);
			loader = new PlaylistLoader(playlist);
			if (loader == null) {
				return;
			}
			
			try {
				loader.save(this, filename);
				setStatus(SAVED);
				// Send a PLAYLIST_SAVED broadcast to listeners now
				// that the Playlist has been saved to a file.
				Intent saved = new Intent();
				saved.setAction("com.mivorio.dev666623.app682680.Radio191285.PlaylistManager.broadcast.PLAYLIST_SAVED");
				saved.addCategory(Intent.CATEGORY_DEFAULT);
				saved.putExtra("com.mivorio.dev666623.app682680.PlaylistManager.extra.FILENAME", filename);
				broadcastManager.sendBroadcast(saved);
			} catch (IOException ioe) {
				ioe.printStackTrace();
				setStatus(ERROR_SAVING);
				broadcastError(filename, null);
			}
		}
	}

	/**
	 * The field is updated first, for broadcastError. commit writes synchronously, so a getStatus
	 * call right afterwards already sees the new value.
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		SharedPreferences statusPreferences = getSharedPreferences("com.mivorio.dev666623.app682680.Radio191285.PlaylistManager", Context.MODE_PRIVATE); 
		if (statusPreferences != null) {
			SharedPreferences.Editor editor = statusPreferences.edit();
			if (editor != null) {
				editor.putString("STATUS", status.name());
				editor.commit();
			}
		}
	}

	/**
	 * Listeners learn the kind of failure only from the STATUS extra, which copies the status
	 * field, so callers must set the status first.
	 */
	private void broadcastError(String filename, String playlistId) {
		// Send an ERROR Broadcast with the current status and any known
		// filename or playlist id as extras.
		Intent error = new Intent();
		error.setAction("com.mivorio.dev666623.app682680.Radio191285.PlaylistManager.broadcast.ERROR");
		error.addCategory(Intent.CATEGORY_DEFAULT);
		error.putExtra("com.mivorio.dev666623.app682680.PlaylistManager.extra.STATUS", status.name());
		if (filename != null) {
			error.putExtra("com.mivorio.dev666623.app682680.PlaylistManager.extra.FILENAME", filename);
		}
		if (playlistId != null) {
			error.putExtra("com.mivorio.dev666623.app682680.PlaylistManager.extra.PLAYLIST_ID", playlistId);
		}
		broadcastManager.sendBroadcast(error);
	}
	
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}
	
	/**
	 * These helpers test the stored status, so they reflect the last state written by any
	 * instance, even after the service has stopped.
	 */
	static boolean isExpanding(ContextWrapper contextWrapper) {
		return getStatus(contextWrapper) == EXPANDING;
	}
	
	static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
		PlaylistStatus status = getStatus(contextWrapper);
		return ((status == LOADING) || (status == EXPANDING));
	}
	
	static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
		PlaylistStatus status = getStatus(contextWrapper);
		return ((status == SAVING) || (status == EXPANDING));
	}

	@Override
	public void onCreate() {
		// broadcastManager is set here, before any intent is handled, because every broadcast goes
		// through it.
		super.onCreate();
		// Get handle to LocalBroadcastManager
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// Cancel any busy PlaylistLoader before we go away.
		if ((status != SAVING) && (loader != null) && (loader.isPending() || loader.isRunning())) {
			loader.state = PlaylistLoader.LoaderState.CANCELLED;
		}
		
		// Cancel any busy PlaylistExpander before we go away.
		if ((expander != null) && (expander.isPending() || expander.isRunning())) {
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

		if ("com.mivorio.dev666623.app682680.Radio191285.PlaylistManager.action.LOAD".equals(action)) {
			setStatus(LOADING);
			String filename = intent.getStringExtra("com.mivorio.dev666623.app682680.PlaylistManager.extra.FILENAME");
			// A missing max-age extra falls back to 86400000 ms, which is 24 hours.
			long maxAgeMillis = intent.getLongExtra("com.mivorio.dev666623.app682680.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000L);
			if ((filename == null) || "".equals(filename)) {
				setStatus(ERROR_LOADING);
				broadcastError(filename, null);
				return;
			}

			Playlist playlist = loadPlaylist(filename, maxAgeMillis);

			// If load was cancelled, set status to CANCELLED_LOADING
			if (cancelled || ((loader != null) && loader.isCancelled()) || ((expander != null) && expander.isCancelled())) {
				setStatus(CANCELLED_LOADING);
				broadcastError(filename, null);
				return;
			}

			if (playlist != null) {
				if (playlist != null) {
					// Send a PLAYLIST_LOADED broadcast to listeners now that
					// we've successfully
					// loaded a Playlist.
					Intent loaded = new Intent();
					loaded.setAction("com.mivorio.dev666623.app682680.Radio191285.PlaylistManager.broadcast.PLAYLIST_LOADED");
					loaded.addCategory(Intent.CATEGORY_DEFAULT);
					// currentPlaylist is replaced only on success; a failed or stale load keeps
					// the previous playlist.
					currentPlaylist = playlist;
					loaded.putExtra("com.mivorio.dev666623.app682680.PlaylistManager.extra.FILENAME", filename);
					loaded.putExtra("com.mivorio.dev666623.app682680.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
					broadcastManager.sendBroadcast(loaded);
				}
			} else {
				// Send a PLAYLIST_NOT_LOADED broadcast to listeners now that
				// no Playlist could be loaded.
				Intent loaded = new Intent();
				loaded.setAction("com.mivorio.dev666623.app682680.Radio191285.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
				loaded.addCategory(Intent.CATEGORY_DEFAULT);
				// STATUS tells listeners why no playlist came back, for example NOT_FOUND or STALE
				// as set in loadPlaylist.
				loaded.putExtra("com.mivorio.dev666623.app682680.PlaylistManager.extra.STATUS", status.name());
				loaded.putExtra("com.mivorio.dev666623.app682680.PlaylistManager.extra.FILENAME", filename);
				broadcastManager.sendBroadcast(loaded);
			}
		} else if ("com.mivorio.dev666623.app682680.Radio191285.PlaylistManager.action.EXPAND".equals(action)) {
			setStatus(EXPANDING);
			// The flat Playlist to expand is the one held in memory.
			Playlist flatPlaylist = currentPlaylist;
			String flatPlaylistId = null;
			Playlist expandedPlaylist = null;
			if (flatPlaylist != null) {
				flatPlaylistId = flatPlaylist.id;
				// Each resource id is 0 when its extra is absent; the four arrays go to expand
				// together as filenames, titles, descriptions and track types.
				int filesResId = intent.getIntExtra("com.mivorio.dev666623.app682680.PlaylistManager.extra.FILES_RES_ID", 0);
				int titlesResId = intent.getIntExtra("com.mivorio.dev666623.app682680.PlaylistManager.extra.TITLES_RES_ID", 0);
				int descriptionsResId = intent.getIntExtra("com.mivorio.dev666623.app682680.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
				int trackTypesResId = intent.getIntExtra("com.mivorio.dev666623.app682680.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
				String filename = intent.getStringExtra("com.mivorio.dev666623.app682680.PlaylistManager.extra.FILENAME");
				// A null filename passes the empty-string test, so SAVE_AFTER_EXPANDING without a
				// filename still reaches savePlaylist, which then reports ERROR_SAVING.
				boolean saveFlag = ((!"".equals(filename)) && intent.getBooleanExtra("com.mivorio.dev666623.app682680.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false));
	
				// Don't expand if a CANCEL action has been received
				if (cancelled) {
					setStatus(CANCELLED_EXPANDING);
					broadcastError(null, flatPlaylist.id);
					return;
				} else if (flatPlaylist != null) {
					Resources resources = getResources();
					if (resources != null) {
						// The expander starts from the flat playlist's id and title and is given
						// its author, image, description and link.
						expander = new PlaylistExpander(flatPlaylist.id, flatPlaylist.title);
						if (expander != null) {
							String[] filenames = resources.getStringArray(filesResId);
							String[] titles = resources.getStringArray(titlesResId);
							String[] descriptions = resources.getStringArray(descriptionsResId);
							String[] trackTypes = resources.getStringArray(trackTypesResId);
							expander.author = flatPlaylist.author;
							expander.imageUrl = flatPlaylist.imageUrl;
							expander.description = flatPlaylist.description;
							expander.link = flatPlaylist.link;
							Playlist expandedTempPlaylist = expander.expand(filenames, titles, descriptions, trackTypes).build();
							expandedPlaylist = expandedTempPlaylist;
						}
					}
				}
	
				// If expanding was cancelled, set status to CANCELLED_EXPANDING and broadcast ERROR
				if ((expander != null) && expander.isCancelled()) {
					setStatus(CANCELLED_EXPANDING);
					broadcastError(null, flatPlaylistId);
					return;
				}
				
				if (expandedPlaylist != null) {
					// The status ends at EXPANDED, or goes on to SAVING and then SAVED or
					// ERROR_SAVING when saveFlag is set.
					setStatus(EXPANDED);
					// Pass the expanded Playlist on to AudioService.
					AudioService.onPlaylistExpanded(expandedPlaylist);
					// Send a PLAYLIST_EXPANDED broadcast to listeners now that we've successfully
					// expanded the Playlist.
					Intent expanded = new Intent();
					expanded.setAction("com.mivorio.dev666623.app682680.Radio191285.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
					expanded.addCategory(Intent.CATEGORY_DEFAULT);
					if (expandedPlaylist != null) {
						currentPlaylist = expandedPlaylist;
						expanded.putExtra("com.mivorio.dev666623.app682680.PlaylistManager.extra.PLAYLIST_ID", expandedPlaylist.id);
						broadcastManager.sendBroadcast(expanded);
					}
					
					if (saveFlag) {
						savePlaylist(expandedPlaylist, filename);
					}
				} else {
					setStatus(ERROR_EXPANDING);
					broadcastError(null, flatPlaylistId);
				}
			} else {
				// With no playlist in memory there is nothing to expand, so the error broadcast
				// carries neither a filename nor an id.
				setStatus(ERROR_EXPANDING);
				broadcastError(null, null);
			}
		} else if ("com.mivorio.dev666623.app682680.Radio191285.PlaylistManager.action.SAVE".equals(action)) {
			setStatus(SAVING);
			// SAVE writes the shared currentPlaylist; savePlaylist handles the case where it is
			// null.
			Playlist playlist = currentPlaylist;
			String filename = intent.getStringExtra("com.mivorio.dev666623.app682680.PlaylistManager.extra.FILENAME");
			savePlaylist(playlist, filename);
		} else if ("com.mivorio.dev666623.app682680.Radio191285.PlaylistManager.action.CANCEL".equals(action)) {
			// Nothing to do here; the CANCEL Action is handled in onStartCommand.
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// CANCEL is handled here on the main thread because onHandleIntent would only see it after
		// the running intent finished; the flag and the cancel calls reach the worker thread
		// through the volatile fields.
		if ((intent != null) && "com.mivorio.dev666623.app682680.Radio191285.PlaylistManager.action.CANCEL".equals(intent.getAction())) {
			cancelled = true;
			// Tell any PlaylistLoader that's currently working to cancel
			// asap.
			if (loader != null) {
				loader.state = PlaylistLoader.LoaderState.CANCELLED;
			}

			// Tell any PlaylistExpander that's currently working to
			// cancel asap.
			if (expander != null) {
				expander.cancel();
			}
			stopSelf();
		}
		// The CANCEL intent is still passed on and queued, but onHandleIntent takes no action for
		// it.
		return super.onStartCommand(intent, flags, startId);
	}

}
