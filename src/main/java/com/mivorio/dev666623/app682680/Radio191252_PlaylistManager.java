/*
 * Loads, expands and saves one shared playlist on the IntentService worker thread, one queued
 * intent at a time, keeping the current result in a static field that other classes read through
 * the static getters. Each step records its outcome with setStatus, which also writes it to
 * private shared preferences so getStatus and the is… helpers can read it from outside. Outcomes
 * go out as local broadcasts carrying the filename, playlist id or status name. A CANCEL intent is
 * acted on in onStartCommand on the calling thread, setting flags on the running loader or
 * expander that onHandleIntent checks after each step.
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

public class Radio191252_PlaylistManager extends IntentService {
	/**
	 * Shared by every instance of the service: set after a successful load, replaced after
	 * expansion or by setLoadedPlaylist, and used as the input for EXPAND and SAVE.
	 */
	private static Playlist loadedPlaylist;
	/**
	 * broadcastError reads this field, so each path calls setStatus before broadcastError to send
	 * the right status name.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	private LocalBroadcastManager broadcaster;
	/**
	 * The loader, expander and cancelled flag are volatile because onStartCommand writes them on
	 * the calling thread while onHandleIntent reads them on the worker thread.
	 */
	private volatile PlaylistLoader loader;
	private volatile PlaylistExpander expander;
	private volatile boolean cancelled;

	public Radio191252_PlaylistManager() {
		super("Radio191252_PlaylistManager");
	}
	
	@Override
	public void onCreate() {
		super.onCreate();
		broadcaster = LocalBroadcastManager.getInstance(this);
	}
	
	@Override
	public void onDestroy() {
		// While status is SAVING the loader was created by savePlaylist, so it is left uncancelled
		// and an in-progress save is not marked cancelled.
		if ( status != PlaylistStatus.SAVING && this.loader != null
				&& ( this.loader.isPending() || this.loader.isRunning() ) ) {
			this.loader.state = PlaylistLoader.LoaderState.CANCELLED;
		}
		if ( this.expander != null
				&& ( this.expander.isPending() || this.expander.isRunning() ) ) {
			this.expander.cancel();
		}
		super.onDestroy();
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// Cancel is handled here because a CANCEL intent queued through super would only reach
		// onHandleIntent after the running job had finished; the intent is still passed on, where
		// onHandleIntent ignores it.
		if ( intent != null ) {
			final String action = intent.getAction();
			if ( Radio191252_PlaylistManager.ACTION_CANCEL.equals(action) ) {
				cancelled = true;
				if ( this.loader != null ) {
					this.loader.state = PlaylistLoader.LoaderState.CANCELLED;
				}
				if ( this.expander != null ) {
					this.expander.cancel();
				}
				this.stopSelf();
			}
		}
		return super.onStartCommand(intent, flags, startId);
	}
	
	@Override
	protected void onHandleIntent(Intent intent) {
		if ( intent != null ) {
			final String action = intent.getAction();
			if ( Radio191252_PlaylistManager.ACTION_LOAD.equals(action) ) {
				this.setStatus(PlaylistStatus.LOADING);
				final String filename = intent.getStringExtra(
						Radio191252_PlaylistManager.EXTRA_FILENAME);
				// Without the extra the maximum age is 86,400,000 ms, which is 24 hours;
				// createLoadIntent passes 0, which turns the check off.
				final long maxAgeMilliSecs = intent.getLongExtra(
						Radio191252_PlaylistManager.EXTRA_MAX_AGE_MILLISECS,
						86400000L);
				// A null filename gives an error broadcast with no filename extra, since
				// broadcastError skips null values.
				if ( filename == null || "".equals(filename) ) {
					this.setStatus(PlaylistStatus.ERROR_LOADING);
					this.broadcastError(filename, null);
					return;
				}
				final Playlist playlist = this.loadPlaylist(filename,
						maxAgeMilliSecs);
				// Cancellation is checked before the result, so a playlist that finished loading
				// just before a cancel is discarded and reported as CANCELLED_LOADING.
				if ( this.cancelled ||
						( this.loader != null && this.loader.isCancelled() )
						|| ( this.expander != null && this.expander.isCancelled() ) ) {
					this.setStatus(PlaylistStatus.CANCELLED_LOADING);
					this.broadcastError(filename, null);
				} else if ( playlist != null ) {
					if ( filename != null 
							&& !"".equals(filename) ) {
						Intent broadcastIntent = new Intent();
						broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
						broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
						// The static field is set before sending, so a receiver calling
						// getLoadedPlaylist sees this playlist; the broadcast itself only carries
						// its id.
						Radio191252_PlaylistManager.loadedPlaylist = playlist;
						broadcastIntent.putExtra(
								Radio191252_PlaylistManager.EXTRA_FILENAME,
								filename);
						broadcastIntent.putExtra(
								Radio191252_PlaylistManager.EXTRA_PLAYLIST_ID,
								playlist.id);
						broadcaster.sendBroadcast(broadcastIntent);
					}
				} else {
					// Reached when loadPlaylist returned null without a cancel; status then holds
					// NOT_FOUND, STALE or ERROR_LOADING as set there, and its name goes into the
					// extra.
					Intent broadcastIntent = new Intent();
					broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
					broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
					broadcastIntent.putExtra(
							Radio191252_PlaylistManager.EXTRA_STATUS,
							status.name());
					broadcastIntent.putExtra(
							Radio191252_PlaylistManager.EXTRA_FILENAME,
							filename);
					broadcaster.sendBroadcast(broadcastIntent);
				}
			} else if ( Radio191252_PlaylistManager.ACTION_EXPAND.equals(action) ) {
				this.setStatus(PlaylistStatus.EXPANDING);
				Playlist expandedPlaylist = null;
				// Working from a local copy keeps the whole expansion on one playlist even if the
				// static field is replaced meanwhile.
				final Playlist playlist = loadedPlaylist;
				if ( playlist == null ) {
					this.setStatus(PlaylistStatus.ERROR_EXPANDING);
					this.broadcastError(null, null);
					return;
				} 
				final String playlistId = playlist.id;

				// A missing id defaults to 0, and getStringArray throws
				// Resources.NotFoundException for an id it cannot find, so callers must supply all
				// four ids.
				final int filesResId = intent.getIntExtra(
						Radio191252_PlaylistManager.EXTRA_FILES_RES_ID,
						0);
				final int titlesResId = intent.getIntExtra(
						Radio191252_PlaylistManager.EXTRA_TITLES_RES_ID,
						0);
				final int descriptionsResId = intent.getIntExtra(
						Radio191252_PlaylistManager.EXTRA_DESCRIPTIONS_RES_ID,
						0);
				final int trackTypesResId = intent.getIntExtra(
						Radio191252_PlaylistManager.EXTRA_TRACK_TYPES_RES_ID,
						0);
				final String newFilename = intent.getStringExtra(
						Radio191252_PlaylistManager.EXTRA_FILENAME);
				// Saving needs the flag set and a non-empty filename; a null filename passes this
				// test but savePlaylist then reports ERROR_SAVING.
				final boolean saveAfterExpanding = !"".equals(newFilename)
						&& intent.getBooleanExtra(
						Radio191252_PlaylistManager.
						EXTRA_SAVE_AFTER_EXPANDING,
						false);
				if ( this.cancelled ) {
					this.setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					this.broadcastError(null, playlist.id);
					return;
				} else {
					if ( playlist != null ) {
						final Resources res = this.getResources();
						if ( res != null ) {
							// The expander copies the id, title, creator, image URL, description
							// and category from the loaded playlist, and build() yields the
							// expanded playlist.
							this.expander = new PlaylistExpander(
									playlist.id, playlist.title);
							if ( this.expander != null ) {
								final String[] files =
										res.getStringArray(filesResId);
								final String[] titles =
										res.getStringArray(titlesResId);
								final String[] descriptions =
										res.getStringArray(descriptionsResId);
								final String[] types =
										res.getStringArray(trackTypesResId);
								this.expander.creator 
								= playlist.creator;
								this.expander.imageUrl 
								= playlist.imageUrl;
								this.expander.description 
								= playlist.description;
								this.expander.category 
								= playlist.category;
								expandedPlaylist = this.expander.expand(
										files, titles,
										descriptions, types).build();
							}
						}
					}
				}
				// As with loading, a cancel seen here wins over a finished expansion.
				if ( this.expander != null && this.expander.isCancelled() ) {
					this.setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					this.broadcastError(null, playlist.id);
				} else if ( expandedPlaylist != null ) {
					// Order: the status is set, the player is notified, the static field is
					// replaced, the broadcast is sent, and only then the optional save runs on
					// expandedPlaylist directly.
					this.setStatus(PlaylistStatus.EXPANDED);
					// The expanded playlist is passed here; loadedPlaylist is replaced by it below.
					AudioService.onPlaylistExpanded(expandedPlaylist);
					// Broadcast message when a playlist has completed
					// expanding.
					if ( expandedPlaylist != null ) {
						Intent broadcastIntent = new Intent();
						broadcastIntent.setAction(
								Radio191252_PlaylistManager.BROADCAST_PLAYLIST_EXPANDED);
						broadcastIntent.addCategory(
								Intent.CATEGORY_DEFAULT);
						Radio191252_PlaylistManager.loadedPlaylist = expandedPlaylist;
						broadcastIntent.putExtra(
								Radio191252_PlaylistManager.EXTRA_PLAYLIST_ID,
								expandedPlaylist.id);
						broadcaster.sendBroadcast(broadcastIntent);
					}
					if ( saveAfterExpanding ) {
						this.savePlaylist(expandedPlaylist, newFilename);
					}
				} else {
					this.setStatus(PlaylistStatus.ERROR_EXPANDING);
					this.broadcastError(null, playlistId);
				}
			} else if ( Radio191252_PlaylistManager.ACTION_SAVE.equals(action) ) {
				// Saves whatever playlist is currently stored; if none is stored, savePlaylist
				// reports ERROR_SAVING.
				this.setStatus(PlaylistStatus.SAVING);
				this.savePlaylist(loadedPlaylist,
						intent.getStringExtra(
						EXTRA_FILENAME));
			} else if ( Radio191252_PlaylistManager.ACTION_CANCEL.equals(action) ) {
				// Cancelling is handled in onStartCommand().
			}
		}
	}
	
	/**
	 * Each action string is getActionPrefix() followed by "action." and a verb; extras use
	 * EXTRA_PREFIX, which has a different stem.
	 */
	public static final String ACTION_LOAD =
			"com.mivorio.dev666623.app682680.Radio191252.PlaylistManager.action.LOAD";
	public static final String ACTION_EXPAND =
			"com.mivorio.dev666623.app682680.Radio191252.PlaylistManager.action.EXPAND";
	public static final String ACTION_SAVE =
			"com.mivorio.dev666623.app682680.Radio191252.PlaylistManager.action.SAVE";
	public static final String ACTION_CANCEL =
			"com.mivorio.dev666623.app682680.Radio191252.PlaylistManager.action.CANCEL";
	
	public static final String EXTRA_PREFIX =
			"com.mivorio.dev666623.app682680.PlaylistManager.extra.";
	
	public static final String EXTRA_FILENAME =
			EXTRA_PREFIX + "FILENAME";
	public static final String EXTRA_PLAYLIST_ID =
			EXTRA_PREFIX + "PLAYLIST_ID";
	public static final String EXTRA_FILES_RES_ID =
			EXTRA_PREFIX + "FILES_RES_ID";
	public static final String EXTRA_TITLES_RES_ID =
			EXTRA_PREFIX + "TITLES_RES_ID";
	public static final String EXTRA_DESCRIPTIONS_RES_ID =
			EXTRA_PREFIX + "DESCRIPTIONS_RES_ID";
	public static final String EXTRA_TRACK_TYPES_RES_ID =
			EXTRA_PREFIX + "TRACK_TYPES_RES_ID";
	public static final String EXTRA_SAVE_AFTER_EXPANDING =
			EXTRA_PREFIX + "SAVE_AFTER_EXPANDING";
	public static final String EXTRA_STATUS =
			EXTRA_PREFIX + "STATUS";
	public static final String EXTRA_MAX_AGE_MILLISECS =
			EXTRA_PREFIX + "MAX_AGE_MILLISECS";
	
	public static final String BROADCAST_PREFIX =
			"com.mivorio.dev666623.app682680.Radio191252.PlaylistManager.broadcast.";
	
	public static final String BROADCAST_PLAYLIST_LOADED =
			BROADCAST_PREFIX + "PLAYLIST_LOADED";
	public static final String BROADCAST_PLAYLIST_NOT_LOADED =
			BROADCAST_PREFIX + "PLAYLIST_NOT_LOADED";
	public static final String BROADCAST_PLAYLIST_EXPANDED =
			BROADCAST_PREFIX + "PLAYLIST_EXPANDED";
	public static final String BROADCAST_PLAYLIST_SAVED =
			BROADCAST_PREFIX + "PLAYLIST_SAVED";
	public static final String BROADCAST_ERROR =
			BROADCAST_PREFIX + "ERROR";

	/**
	 * Returns null on cancel, failure, missing file or staleness, leaving the reason in status; a
	 * cancel leaves status at LOADING for the caller to replace.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMilliSecs) {
		Playlist loadedPlaylist = null;
		this.loader = new PlaylistLoader();
		if ( this.loader != null ) {
			try {
				// The clock is read before loading, so the age is measured from when the load
				// started.
				final long time = System.currentTimeMillis();
				this.loader.load(this, filename);
				if ( this.loader.isCancelled() || this.loader.hasFailed() ) {
					if ( this.loader.hasFailed() ) {
						this.setStatus(PlaylistStatus.ERROR_LOADING);
					}
					return loadedPlaylist;
				}
				// Example: timestamp 1,000, time 90,000,000 and maximum 86,400,000 give age
				// 89,999,000, which is over the limit, so the result is STALE and null; a
				// timestamp later than time gives a negative age and is stale too.
				long age =
						time - this.loader.timestamp;
				// A non-positive maximum age disables the staleness check.
				if ( maxAgeMilliSecs <= 0 ? false :
							( age < 0 || age > maxAgeMilliSecs ) ) {
					this.setStatus(PlaylistStatus.STALE);
					return null;
				}
				loadedPlaylist = this.loader.getPlaylist(this);
				this.setStatus(PlaylistStatus.FRESH);
				// The player is told about the new playlist before the caller stores it in the
				// static field and broadcasts.
				AudioService.onPlaylistLoaded(loadedPlaylist);
			} catch ( FileNotFoundException fnfe ) {
				this.setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException ioe) {
				ioe.printStackTrace();
				this.setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return loadedPlaylist;
	}
	
	/**
	 * Returns UNKNOWN when nothing was stored; a stored string that is not a constant name makes
	 * valueOf throw IllegalArgumentException.
	 */
	static PlaylistStatus getStatus(ContextWrapper context) {
		PlaylistStatus playlistStatus = PlaylistStatus.UNKNOWN;
		final SharedPreferences prefs = context.getSharedPreferences(
				PLAY_LIST_MANAGER_PREFS_PREFIX,
				Context.MODE_PRIVATE);
		if ( prefs != null && prefs.contains(STATUS_KEY) ) {
			playlistStatus = PlaylistStatus.valueOf(
					prefs.getString(STATUS_KEY, PlaylistStatus.UNKNOWN.name()));
		}
		return playlistStatus;
	}
	
	private static final String STATUS_KEY =
			"STATUS";
	
	public static String getActionPrefix() {
		return "com.mivorio.dev666623.app682680.Radio191252.PlaylistManager.";
	}
	
	private static final String PLAY_LIST_MANAGER_PREFS_PREFIX = 
			"com.mivorio.dev666623.app682680.Radio191252.PlaylistManager";

	/**
	 * Lets other classes supply the playlist that a later EXPAND or SAVE works on.
	 */
	static void setLoadedPlaylist(Playlist loadedPlaylist) {
		Radio191252_PlaylistManager.loadedPlaylist = loadedPlaylist;
	}

	/**
	 * savePlaylist replaces the loader with one wrapping the playlist, which is why onDestroy
	 * spares it while SAVING. A null playlist, a null or empty filename, or an IOException all end
	 * in ERROR_SAVING plus an error broadcast.
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		boolean saved = false;
		if ( playlist != null && filename != null 
				&& ! "".equals(filename) ) {
			this.setStatus(PlaylistStatus.SAVING);
			this.loader = new PlaylistLoader(playlist);
			if ( this.loader != null ) {
				try {
					this.loader.save(this, filename);
					this.setStatus(PlaylistStatus.SAVED);
					Intent broadcastIntent = new Intent();
					broadcastIntent.setAction(BROADCAST_PLAYLIST_SAVED);
					broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
					broadcastIntent.putExtra(EXTRA_FILENAME, filename);
					broadcaster.sendBroadcast(broadcastIntent);
					saved = true;
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
		if ( ! saved ) {
			this.setStatus(PlaylistStatus.ERROR_SAVING);
			this.broadcastError(filename, null);
		}
	}
	/**
	 * commit() writes synchronously, so the new status is stored before this returns and before
	 * any broadcast that follows.
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		SharedPreferences prefs = this.getSharedPreferences(
				PLAY_LIST_MANAGER_PREFS_PREFIX,
				Context.MODE_PRIVATE);
		if ( prefs != null ) {
			SharedPreferences.Editor editor = prefs.edit();
			if ( editor != null ) {
				editor.putString(STATUS_KEY, status.name());
				editor.commit();
			}
		}
	}

	/**
	 * Sends the current status name; the filename and playlist id are added only when non-null.
	 */
	private void broadcastError(String filename, String playlistId) {
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction(Radio191252_PlaylistManager.BROADCAST_ERROR);
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastIntent.putExtra(
				Radio191252_PlaylistManager.EXTRA_STATUS,
				status.name());
		if ( filename != null ) {
			broadcastIntent.putExtra(
					Radio191252_PlaylistManager.EXTRA_FILENAME,
					filename);
		}
		if ( playlistId != null ) {
			broadcastIntent.putExtra(
					Radio191252_PlaylistManager.EXTRA_PLAYLIST_ID,
					playlistId);					
		}
		broadcaster.sendBroadcast(broadcastIntent);
	}

	static Playlist getLoadedPlaylist() {
		return loadedPlaylist;
	}

	/**
	 * These helpers read the stored status rather than the field, so they work from any Context
	 * without an instance of the service.
	 */
	static boolean isExpanding(ContextWrapper context) {
		final PlaylistStatus status = getStatus(context);
		return status == PlaylistStatus.EXPANDING;
	}

	static boolean isLoadingOrExpanding(ContextWrapper context) {
		final PlaylistStatus status = getStatus(context);
		return status == PlaylistStatus.LOADING ||
				status == PlaylistStatus.EXPANDING;
	}

	static boolean isSavingOrExpanding(ContextWrapper context) {
		final PlaylistStatus status = getStatus(context);
		return status == PlaylistStatus.SAVING ||
				status == PlaylistStatus.EXPANDING;
	}

	/**
	 * The zero maximum age turns off the staleness check, so a load started from this intent never
	 * ends as STALE.
	 */
	static Intent createLoadIntent(Context context,
			String filename) {
		Intent intent = new Intent(ACTION_LOAD, null, context,
				Radio191252_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename); 
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return intent;
	}
	
}
