/*
 * An IntentService that loads, expands and saves playlists one request at a time on its worker
 * thread. It reports each outcome as a local broadcast. Every step goes through setStatus, which
 * keeps the status in a field and in shared preferences so readStatus and the is* helpers can
 * check progress from elsewhere. A cancel request is handled on the main thread in onStartCommand
 * and sets flags that the worker checks after each long call. The static currentPlaylist is filled
 * by a load, read and replaced by an expand, and written out by a save, so an expand or save needs
 * a prior load or setCurrentPlaylist.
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

public class Radio191251_PlaylistManager extends IntentService {
	/**
	 * These request actions are private. Of them, only LOAD has a factory here (createLoadIntent).
	 * The broadcast actions below are package-visible so that receivers can filter on them.
	 */
	private static final String ACTION_LOAD = "com.mivorio.dev666623.app682680.Radio191251.PlaylistManager.action.LOAD";
	private static final String ACTION_EXPAND = "com.mivorio.dev666623.app682680.Radio191251.PlaylistManager.action.EXPAND";
	private static final String ACTION_SAVE = "com.mivorio.dev666623.app682680.Radio191251.PlaylistManager.action.SAVE";
	private static final String ACTION_CANCEL = "com.mivorio.dev666623.app682680.Radio191251.PlaylistManager.action.CANCEL";
	static final String ACTION_PLAYLIST_LOADED = "com.mivorio.dev666623.app682680.Radio191251.PlaylistManager.broadcast.PLAYLIST_LOADED";
	static final String ACTION_PLAYLIST_NOT_LOADED = "com.mivorio.dev666623.app682680.Radio191251.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	static final String ACTION_PLAYLIST_EXPANDED = "com.mivorio.dev666623.app682680.Radio191251.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	static final String ACTION_PLAYLIST_SAVED = "com.mivorio.dev666623.app682680.Radio191251.PlaylistManager.broadcast.PLAYLIST_SAVED";
	public static final String ACTION_ERROR = "com.mivorio.dev666623.app682680.Radio191251.PlaylistManager.broadcast.ERROR";
	/**
	 * Both the request intents and the result broadcasts use these extras. EXTRA_STATUS always
	 * carries a PlaylistStatus name.
	 */
	public static final String EXTRA_FILENAME = "com.mivorio.dev666623.app682680.PlaylistManager.extra.FILENAME";
	public static final String EXTRA_MAX_AGE_MILLISECS = "com.mivorio.dev666623.app682680.PlaylistManager.extra.MAX_AGE_MILLISECS";
	public static final String EXTRA_STATUS = "com.mivorio.dev666623.app682680.PlaylistManager.extra.STATUS";
	public static final String EXTRA_PLAYLIST_ID = "com.mivorio.dev666623.app682680.PlaylistManager.extra.PLAYLIST_ID";
	public static final String EXTRA_FILES_RES_ID = "com.mivorio.dev666623.app682680.PlaylistManager.extra.FILES_RES_ID";
	public static final String EXTRA_TITLES_RES_ID = "com.mivorio.dev666623.app682680.PlaylistManager.extra.TITLES_RES_ID";
	public static final String EXTRA_DESCRIPTIONS_RES_ID = "com.mivorio.dev666623.app682680.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	public static final String EXTRA_TRACK_TYPES_RES_ID = "com.mivorio.dev666623.app682680.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	public static final String EXTRA_SAVE_AFTER_EXPANDING = "com.mivorio.dev666623.app682680.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	
	private static final String PREFS_NAME = "com.mivorio.dev666623.app682680.Radio191251.PlaylistManager";
	private static final String PREF_STATUS = "STATUS";
	
	/**
	 * 24*60*60*1000 = 86,400,000 ms. This fits in an int before widening to long. It applies only
	 * when a load intent lacks the max-age extra.
	 */
	private static final long DEFAULT_MAX_AGE_MILLISECS = (24 * 60 * 60 * 1000); // Anything older than 1 day is stale
	
	/**
	 * Declared volatile because the worker thread writes it while onDestroy reads it on the main
	 * thread.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Set only by onStartCommand and never cleared here, so it stays true for the rest of this
	 * service instance.
	 */
	private volatile boolean cancelled;
	/**
	 * The in-progress loader and expander are kept in fields so that a cancel arriving on the main
	 * thread can reach them.
	 */
	private volatile Playlist.PlaylistLoader fileHandler;
	private volatile Playlist.PlaylistExpander expander;
	/**
	 * Static, so it outlives a single service instance and getCurrentPlaylist callers can see it.
	 */
	private static Playlist currentPlaylist;
	private LocalBroadcastManager broadcastManager;
	

	/**
	 * A max age of 0 turns off the staleness check in loadPlaylist (its maxAgeMillis > 0 guard). A
	 * saved file is then accepted whatever its timestamp.
	 */
	static Intent createLoadIntent(Context context, String filename) {
		Intent intent = new Intent(ACTION_LOAD, null, context, Radio191251_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return intent;
	}
	
	public Radio191251_PlaylistManager() {
		super("Radio191251_PlaylistManager");
	}


	@Override
	public void onCreate() {
		super.onCreate();
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}


	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// This runs on the main thread before the intent is queued, so a cancel takes effect even
		// while the worker is busy. The cancel intent is still passed to super, and onHandleIntent
		// later ignores it.
		if(intent != null && ACTION_CANCEL.equals(intent.getAction())) {
			cancelled = true;
			if(fileHandler != null) {
				// The loader is cancelled by setting its state directly. loadPlaylist sees this
				// through isCancelled once load returns.
				fileHandler.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}
			if(expander != null) {
				expander.cancel();
			}
			stopSelf();
		}
		return super.onStartCommand(intent, flags, startId);
	}


	@Override
	public void onDestroy() {
		// A save in progress is left to finish, but the expander is cancelled in any case.
		if(status != PlaylistStatus.SAVING) {
			if(fileHandler != null && (fileHandler.isPending() || fileHandler.isRunning())) {
				fileHandler.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}
		}
		if(expander != null && (expander.isPending() || expander.isRunning())) {
			expander.cancel();
		}
		super.onDestroy();
	}
	
	/**
	 * This matches the prefix of the action names and PREFS_NAME, not the extras, which use a
	 * different prefix.
	 */
	public static String getPrefixString() {
		return "com.mivorio.dev666623.app682680.Radio191251.PlaylistManager.";
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			String action = intent.getAction();
			if(ACTION_LOAD.equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				// Defaults to one day when the intent has no max-age extra.
				long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DEFAULT_MAX_AGE_MILLISECS);
				if(filename != null && !"".equals(filename)) {
					Playlist playlist = loadPlaylist(filename, maxAgeMillis);
					// The result is dropped if any cancel was seen: the service flag, the loader,
					// or an expander left from an earlier expand in this instance.
					if(!cancelled && (fileHandler == null || !fileHandler.isCancelled()) && 
							(expander == null || !expander.isCancelled())) {
						if(playlist != null) {
							if(playlist != null) {
								Intent bintent = new Intent();
								bintent.setAction(ACTION_PLAYLIST_LOADED);
								bintent.addCategory(Intent.CATEGORY_DEFAULT);
								// currentPlaylist is set before the broadcast goes out, so
								// receivers that call getCurrentPlaylist see the new playlist.
								currentPlaylist = playlist;
								bintent.putExtra(EXTRA_FILENAME, filename);
								bintent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
								broadcastManager.sendBroadcast(bintent);
							}
							return;
						} else {
							Intent bintent = new Intent();
							bintent.setAction(ACTION_PLAYLIST_NOT_LOADED);
							bintent.addCategory(Intent.CATEGORY_DEFAULT);
							// Status here is STALE, NOT_FOUND or ERROR_LOADING.
							bintent.putExtra(EXTRA_STATUS, status.name());
							bintent.putExtra(EXTRA_FILENAME, filename);
							broadcastManager.sendBroadcast(bintent);
						}
					} else {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					}
				} else {
					// A missing or empty filename ends here. With a null filename, broadcastError
					// leaves the filename extra out.
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				}
			} else if(ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				Playlist playlist = currentPlaylist;
				if(playlist != null) {
					String playlistId = playlist.id;
					Playlist newPlaylist = null;
					// A missing resource-id extra defaults to 0, so the caller must supply all
					// four ids.
					int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);		
					int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);		
					int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);		
					int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);	
					String filename = intent.getStringExtra(EXTRA_FILENAME);
					boolean saveAfterExpanding = false;
					// A null filename passes this check. savePlaylist then rejects it and
					// broadcasts ERROR_SAVING.
					if(!"".equals(filename)) {
						saveAfterExpanding = intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
					}
					if(cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlist.id);
						return;
					} else {
						if(playlist != null) {
							Resources resources = getResources();
							if(resources != null) {
								// The expander is stored in the field before it runs, so
								// onStartCommand or onDestroy can cancel it mid-expansion. It
								// copies the current playlist's metadata.
								expander = new Playlist.PlaylistExpander(playlist.id, playlist.title);
								if(expander != null) {
									String[] files = resources.getStringArray(filesResId);
									String[] titles = resources.getStringArray(titlesResId);
									String[] descriptions = resources.getStringArray(descriptionsResId);
									String[] trackTypes = resources.getStringArray(trackTypesResId);
									expander.author = playlist.author;
									expander.category = playlist.category;
									expander.description = playlist.description;
									expander.imageUrl = playlist.imageUrl;
									newPlaylist = expander.expand(files, titles, descriptions, trackTypes).build();
								}
							}
						}
					}
					// Cancellation is checked after expand returns because cancel() may arrive
					// from the main thread during expansion. A cancelled result is discarded even
					// if one was built.
					if(expander != null && expander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
					} else if(newPlaylist != null) {
						setStatus(PlaylistStatus.EXPANDED);
						// Given the expanded playlist.
						AudioService.onPlaylistExpanded(newPlaylist);
						if(newPlaylist != null) {
							Intent bintent = new Intent();
							bintent.setAction(ACTION_PLAYLIST_EXPANDED);
							bintent.addCategory(Intent.CATEGORY_DEFAULT);
							currentPlaylist = newPlaylist;
							bintent.putExtra(EXTRA_PLAYLIST_ID, newPlaylist.id);
							broadcastManager.sendBroadcast(bintent);
						}
						// The save runs on this same worker call, so the status moves from
						// EXPANDED to SAVING and then to SAVED or ERROR_SAVING.
						if(saveAfterExpanding) {
							savePlaylist(newPlaylist, filename);
						}
					} else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, playlistId);
					}
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			} else if(ACTION_SAVE.equals(action)) { 
				setStatus(PlaylistStatus.SAVING);
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				// Saves whatever currentPlaylist holds. If none is set, savePlaylist reports
				// ERROR_SAVING.
				savePlaylist(currentPlaylist, filename);
			} else if(ACTION_CANCEL.equals(action)) {
				// Cancellation is handled in onStartCommand
			}
		}
	}
	
	private void savePlaylist(Playlist playlist, String filename) {
		if(playlist != null && filename != null && !"".equals(filename)) {
			setStatus(PlaylistStatus.SAVING);
			fileHandler = new Playlist.PlaylistLoader(playlist);
			if(fileHandler != null) {
				// Success returns early. An IOException falls through to the error status and
				// broadcast below.
				try {
					fileHandler.save(this, filename);
					setStatus(PlaylistStatus.SAVED);
					Intent bintent = new Intent();
					bintent.setAction(ACTION_PLAYLIST_SAVED);
					bintent.addCategory(Intent.CATEGORY_DEFAULT);
					bintent.putExtra(EXTRA_FILENAME, filename);
					broadcastManager.sendBroadcast(bintent);
					return;
				} catch(IOException ioe) {
					ioe.printStackTrace();
				}
			}
		}
		// Reached for a null playlist, a null or empty filename, or a failed save.
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}

	/**
	 * Returns a playlist only when the file loaded and was fresh enough, and sets the matching
	 * status on each path. A cancel without failure returns null and leaves the status at LOADING;
	 * the caller's cancel check then takes over.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillis) {
		fileHandler = new Playlist.PlaylistLoader();
		if(fileHandler != null) {
			Playlist playlist = null;
			try {
				// The time is taken before loading, so time spent reading does not add to the age.
				long now = System.currentTimeMillis();
				fileHandler.load(this, filename);
				if(fileHandler.isCancelled() || fileHandler.hasFailed()) {
					if(fileHandler.hasFailed()) {
						setStatus(PlaylistStatus.ERROR_LOADING);
					}
					return playlist;
				}
				// Example: with a max age of 86,400,000 and a timestamp 90,000,000 ms before now,
				// the age exceeds the limit and the result is STALE. A timestamp in the future
				// gives a negative age, which also counts as STALE.
				long age = now - fileHandler.timestamp;
				if(maxAgeMillis > 0 && (age < 0 || age > maxAgeMillis)) {
					setStatus(PlaylistStatus.STALE);
					return null;
				}
				playlist = fileHandler.getPlaylist(this);
				setStatus(PlaylistStatus.FRESH);
				// AudioService is told about the playlist before onHandleIntent sends the LOADED
				// broadcast.
				AudioService.onPlaylistLoaded(playlist);
				return playlist;
			} catch (FileNotFoundException e) {
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException ioe) {
				ioe.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return null;
	}
	
	/**
	 * commit() writes synchronously, so readStatus sees the new value at once. The value persists
	 * across service instances, so readStatus may report a status left by an earlier run.
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		SharedPreferences prefs = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
		if(prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if(editor != null) {
				editor.putString(PREF_STATUS, status.name());
				editor.commit();
			}
		}
	}

	/**
	 * The reason sent is the current status, so callers set the status first.
	 */
	private void broadcastError(String filename, String playlistId) {
		Intent bintent = new Intent();
		bintent.setAction(ACTION_ERROR);
		bintent.addCategory(Intent.CATEGORY_DEFAULT);
		bintent.putExtra(EXTRA_STATUS, status.name());
		if(filename != null) {
			bintent.putExtra(EXTRA_FILENAME, filename);
		}
		if(playlistId != null) {
			bintent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		broadcastManager.sendBroadcast(bintent);
	}

	/**
	 * Returns UNKNOWN if no status was ever written. valueOf throws IllegalArgumentException for a
	 * stored name that is not in the enum.
	 */
	static PlaylistStatus readStatus(ContextWrapper context) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		if(prefs != null && prefs.contains(PREF_STATUS)) {
			status = PlaylistStatus.valueOf(prefs.getString(PREF_STATUS, PlaylistStatus.UNKNOWN.name()));
		}
		return status;
	}
	
	/**
	 * EXPANDING counts as loading here and as saving in isSaving.
	 */
	static boolean isLoading(ContextWrapper context) {
		final PlaylistStatus status = readStatus(context);
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}
	
	static boolean isExpanding(ContextWrapper context) {
		return readStatus(context) == PlaylistStatus.EXPANDING;
	}
	
	static boolean isSaving(ContextWrapper context) {
		final PlaylistStatus status = readStatus(context);
		return status == PlaylistStatus.SAVING|| status == PlaylistStatus.EXPANDING;
	}
	
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}
	
	/**
	 * Lets callers provide the playlist that a later EXPAND or SAVE uses without going through a
	 * load.
	 */
	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}
}
