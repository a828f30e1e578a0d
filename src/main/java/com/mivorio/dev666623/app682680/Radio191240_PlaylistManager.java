/*
 * Runs playlist load, expand and save jobs on the IntentService worker thread, one intent at a
 * time, and reports each outcome to in-app listeners as local broadcasts. Every status change is
 * written to private SharedPreferences, so the static helpers can tell other components whether a
 * load, expand or save is under way. A load sets the shared static current playlist. A later
 * expand or save intent reads that playlist, and an expand replaces it with the expanded one and
 * can save it straight away. A cancel intent is handled on the main thread in onStartCommand,
 * which flags the service and the active loader or expander; the worker checks those flags after
 * each step.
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

public class Radio191240_PlaylistManager extends IntentService {	
	/**
	 * Sets UNKNOWN in memory only. The persisted status stays as the previous instance left it
	 * until the first setStatus call.
	 */
	public Radio191240_PlaylistManager() {
		super("Radio191240_PlaylistManager");
		status = PlaylistStatus.UNKNOWN;
	}
	
	private static final String INTENT_ACTION_LOAD = "com.mivorio.dev666623.app682680.Radio191240.PlaylistManager.action.LOAD";
	private static final String INTENT_ACTION_EXPAND = "com.mivorio.dev666623.app682680.Radio191240.PlaylistManager.action.EXPAND";
	private static final String INTENT_ACTION_SAVE = "com.mivorio.dev666623.app682680.Radio191240.PlaylistManager.action.SAVE";
	private static final String INTENT_ACTION_CANCEL = "com.mivorio.dev666623.app682680.Radio191240.PlaylistManager.action.CANCEL";

	private static final String INTENT_EXTRA_FILENAME = "com.mivorio.dev666623.app682680.PlaylistManager.extra.FILENAME";
	private static final String INTENT_EXTRA_FILES_RES_ID = "com.mivorio.dev666623.app682680.PlaylistManager.extra.FILES_RES_ID";
	private static final String INTENT_EXTRA_TITLES_RES_ID = "com.mivorio.dev666623.app682680.PlaylistManager.extra.TITLES_RES_ID";
	private static final String INTENT_EXTRA_DESCRIPTIONS_RES_ID = "com.mivorio.dev666623.app682680.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	private static final String INTENT_EXTRA_TRACK_TYPES_RES_ID = "com.mivorio.dev666623.app682680.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	private static final String INTENT_EXTRA_SAVE_AFTER_EXPANDING = "com.mivorio.dev666623.app682680.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	private static final String INTENT_EXTRA_PLAYLIST_ID = "com.mivorio.dev666623.app682680.PlaylistManager.extra.PLAYLIST_ID";
	private static final String INTENT_EXTRA_STATUS = "com.mivorio.dev666623.app682680.PlaylistManager.extra.STATUS";
	private static final String INTENT_EXTRA_MAX_AGE_MILLISECS = "com.mivorio.dev666623.app682680.PlaylistManager.extra.MAX_AGE_MILLISECS";
	
	private static final String INTENT_BROADCAST_PLAYLIST_LOADED = "com.mivorio.dev666623.app682680.Radio191240.PlaylistManager.broadcast.PLAYLIST_LOADED";
	private static final String INTENT_BROADCAST_PLAYLIST_NOT_LOADED = "com.mivorio.dev666623.app682680.Radio191240.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	private static final String INTENT_BROADCAST_PLAYLIST_SAVED = "com.mivorio.dev666623.app682680.Radio191240.PlaylistManager.broadcast.PLAYLIST_SAVED";
	private static final String INTENT_BROADCAST_PLAYLIST_EXPANDED = "com.mivorio.dev666623.app682680.Radio191240.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	private static final String INTENT_BROADCAST_ERROR = "com.mivorio.dev666623.app682680.Radio191240.PlaylistManager.broadcast.ERROR";
	
	/**
	 * 24 × 60 × 60 × 1000 = 86,400,000 ms, which fits in an int. It applies only when a load
	 * intent carries no max-age extra.
	 */
	private static final int DEFAULT_MAX_PLAYLIST_AGE_MILLISECS = 24 * 60 * 60 * 1000;	// 1 day
	
	private static String ACTION_PREFIX = "com.mivorio.dev666623.app682680.Radio191240.PlaylistManager.";
	/**
	 * Drops the trailing dot from the prefix, so the preferences file name is the prefix without
	 * its final ".".
	 */
	private static String PREFS_NAME = ACTION_PREFIX.substring(0, ACTION_PREFIX.length() - 1);
	private static String PREFS_STATUS = "STATUS";

	/**
	 * Static, so it outlives each service instance. A load sets it, an expand reads and replaces
	 * it, and a save reads it.
	 */
	private static Playlist currentPlaylist = null;
	private LocalBroadcastManager broadcastManager;
	
	public static String getActionPrefix() { return ACTION_PREFIX; }
	static Playlist getCurrentPlaylist() { return currentPlaylist; }
	static void setCurrentPlaylist(Playlist p) { currentPlaylist = p; }
	
	/**
	 * Reads the status that setStatus persisted, so any component with a context can query it
	 * without binding to the service. It returns UNKNOWN when nothing has been stored yet.
	 */
	static PlaylistStatus readStatus(ContextWrapper cw) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = cw.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		if (prefs != null && prefs.contains(PREFS_STATUS)) {
			status = PlaylistStatus.valueOf(prefs.getString(PREFS_STATUS, PlaylistStatus.UNKNOWN.name()));
		}
		return status;
	}
	
	static boolean isExpanding(ContextWrapper cw) {
		PlaylistStatus status = readStatus(cw);
		return (status == PlaylistStatus.EXPANDING);
	}
	
	static boolean isLoadingOrExpanding(ContextWrapper cw) {
		PlaylistStatus status = readStatus(cw);
		return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
	}
	
	static boolean isSavingOrExpanding(ContextWrapper cw) {
		PlaylistStatus status = readStatus(cw);
		return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
	}
	
	static Intent createLoadIntent(Context context, String filename) {
		Intent result = new Intent(INTENT_ACTION_LOAD, null, 
				context, Radio191240_PlaylistManager.class);
		result.putExtra(INTENT_EXTRA_FILENAME, filename);
		// A max age of 0 turns off the staleness test in loadPlaylist, because that test needs
		// maxAgeMillis > 0. Intents built here therefore accept a saved playlist of any age.
		result.putExtra(INTENT_EXTRA_MAX_AGE_MILLISECS, 0L);
		return result;
	}
	
	/**
	 * These are volatile because onStartCommand writes cancelled, loader and expander on the main
	 * thread while onHandleIntent reads them on the worker thread.
	 */
	private volatile PlaylistStatus status;
	/**
	 * Only ever set to true in this class, so once set it stays set for the lifetime of this
	 * instance.
	 */
	private volatile boolean cancelled;
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistExpander expander;
	
	/**
	 * Updates the in-memory field first, because broadcastError reads it. commit writes
	 * synchronously, so readStatus sees the new value as soon as this returns.
	 */
	private void setStatus(PlaylistStatus value) {
		status = value;
		SharedPreferences prefs = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString(PREFS_STATUS, status.name());
				editor.commit();
			}
		}
	}
	
	/**
	 * Returns null when the playlist is stale, fails to load, is not found, or the loader was
	 * cancelled. A cancelled load leaves the status at LOADING, and the caller then sets
	 * CANCELLED_LOADING.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillis) {
		Playlist playlist = null;
		this.loader = new Playlist.PlaylistLoader();
		if (this.loader != null) {
			try {
				// The time is captured before loading, so the age is measured against the moment
				// the load started.
				long now = System.currentTimeMillis();
				this.loader.load(this, filename);
				if (!this.loader.isCancelled() && !this.loader.hasFailed()) {
					long diff = now - this.loader.timestamp;
					// The playlist counts as stale if its timestamp lies after now or is older
					// than the limit. For example, with a limit of 86,400,000 and a diff of
					// 90,000,000, the status becomes STALE, null is returned, and the caller
					// broadcasts NOT_LOADED with status STALE.
					if (maxAgeMillis > 0 && (diff < 0 || diff > maxAgeMillis)) {
						setStatus(PlaylistStatus.STALE);
						return null;
					}
					playlist = this.loader.getPlaylist(this);
					setStatus(PlaylistStatus.FRESH);
					AudioService.onPlaylistLoaded(playlist);
				} else if (this.loader.hasFailed()) {
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
			} catch (FileNotFoundException e) {
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return playlist;
	}
		
	private void savePlaylist(Playlist playlist, String filename) {
		boolean success = false;
		if (!(playlist == null || filename == null || "".equals(filename))) {
			setStatus(PlaylistStatus.SAVING);
			// This reuses the loader field, which is why onDestroy skips cancelling the loader
			// while the status is SAVING.
			loader = new Playlist.PlaylistLoader(playlist);
			if (loader != null) {
				try {
					loader.save(this, filename);
					success = true;
				} catch (IOException e) {
					e.printStackTrace();
				}
				if (success) {
					setStatus(PlaylistStatus.SAVED);
					Intent intent = new Intent();
					intent.setAction(INTENT_BROADCAST_PLAYLIST_SAVED);
					intent.addCategory(Intent.CATEGORY_DEFAULT);
					intent.putExtra(INTENT_EXTRA_FILENAME, filename);
					broadcastManager.sendBroadcast(intent);
				}
			}
		}
		// This covers a null playlist, a null or empty filename, and an IOException. Each ends as
		// ERROR_SAVING plus an error broadcast.
		if (!success) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		}
	}
	
	/**
	 * Sends the current status name, so callers must call setStatus before this. The filename and
	 * playlist id are added only when they are non-null.
	 */
	private void broadcastError(String filename, String playlistId) {
		Intent intent = new Intent();
		intent.setAction(INTENT_BROADCAST_ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(INTENT_EXTRA_STATUS, status.name());
		if (filename != null) {
			intent.putExtra(INTENT_EXTRA_FILENAME, filename);
		}
		if (playlistId != null) {
			intent.putExtra(INTENT_EXTRA_PLAYLIST_ID, playlistId);
		}
		broadcastManager.sendBroadcast(intent);
	}
	
	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if (INTENT_ACTION_LOAD.equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				String filename = intent.getStringExtra(INTENT_EXTRA_FILENAME);
				// The default of one day applies only when the extra is absent. createLoadIntent
				// always supplies 0.
				long maxAgeMillis = intent.getLongExtra(INTENT_EXTRA_MAX_AGE_MILLISECS, DEFAULT_MAX_PLAYLIST_AGE_MILLISECS);
				if (!(filename == null || "".equals(filename))) {
					Playlist playlist = loadPlaylist(filename, maxAgeMillis);
					// Any cancel, whether from the service flag, the loader or a leftover
					// expander, turns the result into CANCELLED_LOADING, even if a playlist was
					// loaded.
					if (!this.cancelled && (this.loader == null || !this.loader.isCancelled())
							&& (this.expander == null || !this.expander.isCancelled())) {
						if (playlist != null) {
							this.currentPlaylist = playlist;
							if (playlist != null) {
								Intent broadcastIntent = new Intent();
								broadcastIntent.setAction(INTENT_BROADCAST_PLAYLIST_LOADED);
								broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
								broadcastIntent.putExtra(INTENT_EXTRA_FILENAME, filename);
								broadcastIntent.putExtra(INTENT_EXTRA_PLAYLIST_ID, playlist.id);
								broadcastManager.sendBroadcast(broadcastIntent);
							}
						} else {
							Intent broadcastIntent = new Intent();
							broadcastIntent.setAction(INTENT_BROADCAST_PLAYLIST_NOT_LOADED);
							broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
							broadcastIntent.putExtra(INTENT_EXTRA_STATUS, status.name());
							broadcastIntent.putExtra(INTENT_EXTRA_FILENAME, filename);
							broadcastManager.sendBroadcast(broadcastIntent);
						}
					} else {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					}
				} else {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				}
			} else if (INTENT_ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				// Expanding needs a playlist that an earlier load or expand has set. Without one,
				// the expand fails at once.
				Playlist playlist = Radio191240_PlaylistManager.currentPlaylist;
				if (playlist == null) {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
					return;
				}
				String playlistId = playlist.id;
				// The four string-array resource ids come from the intent and default to 0 when
				// missing.
				int filesResId = intent.getIntExtra(INTENT_EXTRA_FILES_RES_ID, 0);
				int titlesResId = intent.getIntExtra(INTENT_EXTRA_TITLES_RES_ID, 0);
				int descriptionsResId = intent.getIntExtra(INTENT_EXTRA_DESCRIPTIONS_RES_ID, 0);
				int trackTypesResId = intent.getIntExtra(INTENT_EXTRA_TRACK_TYPES_RES_ID, 0);
				String filename = intent.getStringExtra(INTENT_EXTRA_FILENAME);
				// An empty filename disables the follow-up save. A null filename passes this test,
				// and savePlaylist then reports ERROR_SAVING.
				boolean saveAfterExpanding = (!"".equals(filename) && intent.getBooleanExtra(INTENT_EXTRA_SAVE_AFTER_EXPANDING, false));
				
				Playlist expandedPlaylist = null;
				
				if (this.cancelled) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, playlistId);
				} else if (playlist != null) {
					Resources res = getResources();
					if (res != null) {
						// Copies the metadata of the current playlist into the expander, so the
						// expanded playlist keeps the same id, title, description, creator and
						// URLs.
						this.expander = new Playlist.PlaylistExpander(playlist.id, playlist.title);
						if (this.expander != null) {
							String[] resourceFilenames = res.getStringArray(filesResId);
							String[] titles = res.getStringArray(titlesResId);
							String[] descriptions = res.getStringArray(descriptionsResId);
							String[] trackTypes = res.getStringArray(trackTypesResId);
							this.expander.description = playlist.description;
							this.expander.creator = playlist.creator;
							this.expander.imageUrl = playlist.imageUrl;
							this.expander.infoUrl = playlist.infoUrl;
							expandedPlaylist = this.expander.expand(resourceFilenames, titles, descriptions, trackTypes).build();
						}
					}
				}
				
				// The status separates a cancel seen before expanding started, which was already
				// broadcast, from one the expander noticed while running.
				if (this.status == PlaylistStatus.CANCELLED_EXPANDING) {
					// Cancellation was already reported above.
				} else if (this.expander != null && this.expander.isCancelled()) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, playlistId);
				} else {
					if (expandedPlaylist != null) {
						setStatus(PlaylistStatus.EXPANDED);
						// Notifies the audio service with the expanded playlist.
						AudioService.onPlaylistExpanded(expandedPlaylist);
					} else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, playlistId);
						return;
					}
					
					if (expandedPlaylist != null) {
						Intent broadcastIntent = new Intent();
						broadcastIntent.setAction(INTENT_BROADCAST_PLAYLIST_EXPANDED);
						broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
						// The shared playlist is replaced before the broadcast goes out, so
						// receivers calling getCurrentPlaylist get the expanded version.
						this.currentPlaylist = expandedPlaylist;
						broadcastIntent.putExtra(INTENT_EXTRA_PLAYLIST_ID, expandedPlaylist.id);
						broadcastManager.sendBroadcast(broadcastIntent);
					}
					
					// The save runs after the EXPANDED broadcast, so listeners get EXPANDED first
					// and then SAVED or ERROR.
					if (saveAfterExpanding) {
						savePlaylist(expandedPlaylist, filename);
					}
				}
			} else if (INTENT_ACTION_SAVE.equals(action)) {
				setStatus(PlaylistStatus.SAVING);
				Playlist playlist = Radio191240_PlaylistManager.currentPlaylist;
				String filename = intent.getStringExtra(INTENT_EXTRA_FILENAME);
				savePlaylist(playlist, filename);
			} else if (INTENT_ACTION_CANCEL.equals(action)) {
			}
		}
	};
	
	@Override
	public void onCreate() {
		super.onCreate();		
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}
	
	@Override
	public void onDestroy() {
		// A loader in use for saving is left alone, so destroying the service does not cut off a
		// write.
		if (status != PlaylistStatus.SAVING && loader != null) {
			if (loader.isPending() || loader.isRunning()) { 
				loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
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
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			final String action = intent.getAction();
			if (INTENT_ACTION_CANCEL.equals(action)) {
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
