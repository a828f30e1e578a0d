/*
 * Runs playlist work on a background worker thread: LOAD reads a playlist file and rejects it when
 * it is older than a maximum age, EXPAND rebuilds the in-memory playlist from four string-array
 * resources and can then save it, and SAVE writes the held playlist to a file. Each step records
 * its stage in private shared preferences, so other components can query it through the static
 * status readers. Results go out as local broadcasts carrying filename, playlist id or status
 * extras. The static loadedPlaylist holds the current playlist between requests, and a CANCEL
 * intent is acted on in onStartCommand by flagging the loader and expander that onHandleIntent
 * checks afterwards.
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

public class Radio191273_PlaylistManager extends IntentService {
	private LocalBroadcastManager broadcaster;
	/**
	 * Set only by a CANCEL intent and never reset within this instance, so once it is set every
	 * later LOAD or EXPAND handled by the same instance reports cancellation.
	 */
	private volatile boolean cancelled;
	/**
	 * Volatile because the worker thread assigns it while onStartCommand and onDestroy read it on
	 * the main thread.
	 */
	private volatile Playlist.PlaylistLoader fileLoader;
	private volatile Playlist.PlaylistExpander expander;
	private volatile PlaylistStatus status;
	/**
	 * Static, so the playlist outlives each service instance and is shared with getLoadedPlaylist
	 * and setLoadedPlaylist.
	 */
	private static Playlist loadedPlaylist;
	
	public Radio191273_PlaylistManager() {
		super("Radio191273_PlaylistManager");
		status = PlaylistStatus.UNKNOWN;
	}

	/**
	 * Passes a max age of 0, which turns off the staleness check in loadPlaylist because that
	 * check needs maxAge > 0; an intent without the extra gets the one-day default instead.
	 */
	static Intent createLoadIntent(final Context context, final String filename) {
		Intent intent = new Intent("com.mivorio.dev666623.app682680.Radio191273.PlaylistManager.action.LOAD", null, context, Radio191273_PlaylistManager.class);
		intent.putExtra("com.mivorio.dev666623.app682680.PlaylistManager.extra.FILENAME", filename);
		intent.putExtra("com.mivorio.dev666623.app682680.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
		return intent;
	}
	
	/**
	 * Every action and broadcast name used here starts with this prefix, but the extra keys use a
	 * different one.
	 */
	public static String getActionPrefix() {
		return "com.mivorio.dev666623.app682680.Radio191273.PlaylistManager.";
	}
	
	/**
	 * @see android.app.IntentService#onCreate()
	 */
	@Override
	public void onCreate() {
		super.onCreate();
		// Must be set before any intent is handled, because every result and error is reported
		// through it.
		broadcaster = LocalBroadcastManager.getInstance(this);
	}

	/**
	 * @see android.app.Service#onDestroy()
	 */
	@Override
	public void onDestroy() {
		// While saving, fileLoader is the loader that is writing the file, so it is left running;
		// otherwise a pending or running load is marked cancelled.
		if (status != PlaylistStatus.SAVING) {
			if (fileLoader != null) {
				if (fileLoader.isPending() || fileLoader.isRunning()) {
					fileLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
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

	/**
	 * @see android.app.IntentService#onHandleIntent(Intent)
	 */
	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if ("com.mivorio.dev666623.app682680.Radio191273.PlaylistManager.action.LOAD".equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				final String filename = intent.getStringExtra("com.mivorio.dev666623.app682680.PlaylistManager.extra.FILENAME");
				// Falls back to 86400000 ms (24 hours) when the extra is absent.
				final long maxAge = intent.getLongExtra("com.mivorio.dev666623.app682680.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000L);
				if (filename != null && !"".equals(filename)) {
					Playlist playlist = loadPlaylist(filename, maxAge);
					// Any of the three cancel signals turns the result into CANCELLED_LOADING,
					// even if a playlist was read.
					if (!cancelled && (fileLoader == null || !fileLoader.isCancelled()) && (expander == null || !expander.isCancelled())) {
						if (playlist != null) {
							if (playlist != null) {
								Intent broadcastIntent = new Intent();
								broadcastIntent.setAction("com.mivorio.dev666623.app682680.Radio191273.PlaylistManager.broadcast.PLAYLIST_LOADED");
								broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
								// Stored before the broadcast goes out, so a receiver calling
								// getLoadedPlaylist sees the new playlist.
								loadedPlaylist = playlist;
								broadcastIntent.putExtra("com.mivorio.dev666623.app682680.PlaylistManager.extra.FILENAME", filename);
								broadcastIntent.putExtra("com.mivorio.dev666623.app682680.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
								broadcaster.sendBroadcast(broadcastIntent);
							}							
						} else {
							// A null playlist leaves the reason in status (STALE, NOT_FOUND or
							// ERROR_LOADING, set by loadPlaylist), so receivers can tell a file
							// that was too old from one that was missing.
							Intent broadcastIntent = new Intent();
							broadcastIntent.setAction("com.mivorio.dev666623.app682680.Radio191273.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
							broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
							broadcastIntent.putExtra("com.mivorio.dev666623.app682680.PlaylistManager.extra.STATUS", status.name());
							broadcastIntent.putExtra("com.mivorio.dev666623.app682680.PlaylistManager.extra.FILENAME", filename);
							broadcaster.sendBroadcast(broadcastIntent);
						}
					} else {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					}
				} else {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				}
			} else if ("com.mivorio.dev666623.app682680.Radio191273.PlaylistManager.action.EXPAND".equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				final Playlist currentPlaylist = loadedPlaylist;
				if (currentPlaylist != null) {					
					final String originalPlaylistId = currentPlaylist.id;
					final int filesResId = intent.getIntExtra("com.mivorio.dev666623.app682680.PlaylistManager.extra.FILES_RES_ID", 0); 
					final int titlesResId = intent.getIntExtra("com.mivorio.dev666623.app682680.PlaylistManager.extra.TITLES_RES_ID", 0); 
					final int descriptionsResId = intent.getIntExtra("com.mivorio.dev666623.app682680.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0); 
					final int trackTypesResId = intent.getIntExtra("com.mivorio.dev666623.app682680.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
					final String filename = intent.getStringExtra("com.mivorio.dev666623.app682680.PlaylistManager.extra.FILENAME");
					// Saving requires the flag and a non-empty filename; a null filename passes
					// this test, but savePlaylist then reports ERROR_SAVING.
					final boolean saveAfterExpanding = !"".equals(filename) && intent.getBooleanExtra(
							"com.mivorio.dev666623.app682680.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
					Playlist playlist = null;
					// The cancel flag is checked before any resources are read, so a cancelled
					// request skips the expansion work.
					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError((String) null, currentPlaylist.id);
						return;
					} else if (currentPlaylist != null) {
						final Resources res = getResources();
						if (res != null) {
							expander = new Playlist.PlaylistExpander(currentPlaylist.id, currentPlaylist.title);
							if (expander != null) {
								final String[] files = res.getStringArray(filesResId);
								final String[] titles = res.getStringArray(titlesResId);
								final String[] descriptions = res.getStringArray(descriptionsResId);
								final String[] trackTypes = res.getStringArray(trackTypesResId);
								// These four settings are copied from the current playlist so the
								// rebuilt playlist keeps them.
								expander.urlPattern = currentPlaylist.urlPattern;
								expander.specialTracksAtStart = currentPlaylist.specialTracksAtStart;
								expander.useQuestionMark = currentPlaylist.useQuestionMark;
								expander.saveAsTitles = currentPlaylist.saveAsTitles;
								playlist = expander.expand(files, titles, descriptions, trackTypes).build();
							}
						}
					}
					// Cancellation takes precedence, even when expand returned a playlist.
					if (expander != null && expander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError((String) null, originalPlaylistId);
					} else if (playlist != null) {
						setStatus(PlaylistStatus.EXPANDED);
						// AudioService is given the built playlist.
						AudioService.onPlaylistExpanded(playlist);							
						if (playlist != null) {
							Intent broadcastIntent = new Intent();
							broadcastIntent.setAction("com.mivorio.dev666623.app682680.Radio191273.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
							broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
							// The expanded playlist replaces the static one before the broadcast,
							// as in the load path.
							loadedPlaylist = playlist;
							broadcastIntent.putExtra("com.mivorio.dev666623.app682680.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
							broadcaster.sendBroadcast(broadcastIntent);								
						}
						// Saving runs only after the EXPANDED broadcast, and savePlaylist sends
						// its own SAVED or ERROR broadcast.
						if (saveAfterExpanding) {
							savePlaylist(playlist, filename);
						}
					} else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError((String) null, originalPlaylistId);
					}
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError((String) null, (String) null);					
				}
			} else if ("com.mivorio.dev666623.app682680.Radio191273.PlaylistManager.action.SAVE".equals(action)) {
				setStatus(PlaylistStatus.SAVING);
				// Writes whatever the static field holds; if it is null, savePlaylist reports
				// ERROR_SAVING.
				Playlist playlist = getLoadedPlaylist();
				final String filename = intent.getStringExtra("com.mivorio.dev666623.app682680.PlaylistManager.extra.FILENAME");
				savePlaylist(playlist, filename);
			} else if ("com.mivorio.dev666623.app682680.Radio191273.PlaylistManager.action.CANCEL".equals(action)) {
				// cancellation is handled in onStartCommand
			}
		}
	}
	
	/**
	 * @see android.app.Service#onStartCommand(Intent, int, int)
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			final String action = intent.getAction();
			// onStartCommand runs on the main thread before the intent is queued, so cancellation
			// reaches a loader or expander while the worker is still busy with an earlier intent.
			if ("com.mivorio.dev666623.app682680.Radio191273.PlaylistManager.action.CANCEL".equals(action)) {
				cancelled = true;
				if (fileLoader != null) {
					fileLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}
				if (expander != null) {
					expander.cancel();
				}
				stopSelf();
			}
		}
		return super.onStartCommand(intent, flags, startId);
	}
	
	/**
	 * commit writes synchronously, so readStatus in another component sees the new value as soon
	 * as this returns.
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		final SharedPreferences sp = getSharedPreferences("com.mivorio.dev666623.app682680.Radio191273.PlaylistManager", Context.MODE_PRIVATE);
		if (sp != null) {
			final SharedPreferences.Editor editor = sp.edit();
			if (editor != null) {
				editor.putString("STATUS", status.name());
				editor.commit();
			}
		}		
	}
	
	static boolean isExpanding(ContextWrapper contextWrapper) {
		return readStatus(contextWrapper) == PlaylistStatus.EXPANDING;
	}
	
	static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
		final PlaylistStatus status = readStatus(contextWrapper);
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;		
	}
	
	static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
		final PlaylistStatus status = readStatus(contextWrapper);
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;		
	}
	
	/**
	 * Returns UNKNOWN when no status was ever written; a stored value survives process restarts
	 * because it lives in preferences.
	 */
	static PlaylistStatus readStatus(ContextWrapper contextWrapper) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		final SharedPreferences sp = contextWrapper.getSharedPreferences("com.mivorio.dev666623.app682680.Radio191273.PlaylistManager", Context.MODE_PRIVATE);
		if (sp != null && sp.contains("STATUS")) {
			final String statusString = sp.getString("STATUS", PlaylistStatus.UNKNOWN.name());
			status = PlaylistStatus.valueOf(statusString);
		}
		return status;
	}
	
	static Playlist getLoadedPlaylist() {
		return loadedPlaylist;
	}
	
	static void setLoadedPlaylist(Playlist playlist) {
		loadedPlaylist = playlist;
	}
	
	/**
	 * The current status always goes in, so receivers can tell cancellation, missing files and
	 * failures apart; filename and id are added only when they are non-null.
	 */
	private void broadcastError(final String filename, final String id) {
		Intent intent = new Intent();
		intent.setAction("com.mivorio.dev666623.app682680.Radio191273.PlaylistManager.broadcast.ERROR");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.mivorio.dev666623.app682680.PlaylistManager.extra.STATUS", status.name());
		if (filename != null) {
			intent.putExtra("com.mivorio.dev666623.app682680.PlaylistManager.extra.FILENAME", filename);
		}
		if (id != null) {
			intent.putExtra("com.mivorio.dev666623.app682680.PlaylistManager.extra.PLAYLIST_ID", id);
		}
		broadcaster.sendBroadcast(intent);		
	}
	
	/**
	 * Returns a playlist only in the FRESH case; every other outcome returns null with the reason
	 * in status. Example: with maxAge 86400000 and a file written 25 hours ago, fileAge is
	 * 90000000, which is greater than maxAge, so the result is STALE; a timestamp in the future
	 * gives a negative age and is also STALE.
	 */
	private Playlist loadPlaylist(String filename, long maxAge) {
		Playlist playlist = null;
		fileLoader = new Playlist.PlaylistLoader();
		if (fileLoader != null) {
			try {
				// Taken before loading, so the time spent loading does not count toward the file's
				// age.
				final long now = System.currentTimeMillis();
				fileLoader.load(Radio191273_PlaylistManager.this, filename);
				if (fileLoader.isCancelled() || fileLoader.hasFailed()) {
					playlist = null;
					// A cancelled load leaves status at LOADING here; onHandleIntent then sets
					// CANCELLED_LOADING.
					if (!fileLoader.isCancelled()) {
						setStatus(PlaylistStatus.ERROR_LOADING);
					}
				} else {
					final long fileAge = now - fileLoader.timestamp;
					if (maxAge > 0 && (fileAge < 0 || fileAge > maxAge)) {
						setStatus(PlaylistStatus.STALE);
						playlist = null;
					} else {
						playlist = fileLoader.getPlaylist(Radio191273_PlaylistManager.this);
						setStatus(PlaylistStatus.FRESH);
						// AudioService is told only about playlists that passed the age check.
						AudioService.onPlaylistLoaded(playlist);
					}
				}
			} catch (FileNotFoundException e) {
				playlist = null;
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				playlist = null;
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return playlist;
	}
	
	private void savePlaylist(Playlist playlist, String filename) {
		if (playlist == null || filename == null || "".equals(filename)) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		} else {
			setStatus(PlaylistStatus.SAVING);
			// Stored in the field so that onDestroy, seeing status SAVING, does not cancel this
			// write.
			fileLoader = new Playlist.PlaylistLoader(playlist);
			if (fileLoader != null) {
				try {
					fileLoader.save(Radio191273_PlaylistManager.this, filename);
					setStatus(PlaylistStatus.SAVED);
					Intent intent = new Intent();
					intent.setAction("com.mivorio.dev666623.app682680.Radio191273.PlaylistManager.broadcast.PLAYLIST_SAVED");
					intent.addCategory(Intent.CATEGORY_DEFAULT);
					intent.putExtra("com.mivorio.dev666623.app682680.PlaylistManager.extra.FILENAME", filename);
					broadcaster.sendBroadcast(intent);
				} catch (IOException e) {
					e.printStackTrace();
					setStatus(PlaylistStatus.ERROR_SAVING);
					broadcastError(filename, null);
				}
			}
		}
	}
}
