/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread
 * and reports each outcome through local broadcasts. A load reads a playlist file, rejects it when
 * it is older than the allowed age, and publishes it as the static shared playlist. An expand
 * builds a new playlist from that shared one plus four string-array resources and can chain into a
 * save; a save writes the shared playlist to a file. Every step records a PlaylistStatus both in a
 * field and in private SharedPreferences, so the static query helpers can read progress without a
 * service instance. A cancel intent is caught in onStartCommand on the main thread, where it sets
 * the cancel flag and stops the active loader or expander while the worker is still busy.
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

public class Radio191248_PlaylistManager extends IntentService {
	private static final String ACTION_PREFIX = "com.mivorio.dev666623.app682680.Radio191248.PlaylistManager.";
	public static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
	public static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
	public static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
	public static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";
	private static final String BROADCAST_PREFIX = ACTION_PREFIX + "broadcast.";
	public static final String BROADCAST_PLAYLIST_LOADED = BROADCAST_PREFIX + "PLAYLIST_LOADED";
	public static final String BROADCAST_PLAYLIST_NOT_LOADED = BROADCAST_PREFIX + "PLAYLIST_NOT_LOADED";
	public static final String BROADCAST_PLAYLIST_EXPANDED = BROADCAST_PREFIX + "PLAYLIST_EXPANDED";
	public static final String BROADCAST_PLAYLIST_SAVED = BROADCAST_PREFIX + "PLAYLIST_SAVED";
	public static final String BROADCAST_ERROR = BROADCAST_PREFIX + "ERROR";
	private static final String EXTRA_PREFIX = "com.mivorio.dev666623.app682680.PlaylistManager.extra.";
	public static final String EXTRA_FILENAME = EXTRA_PREFIX + "FILENAME";
	public static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "MAX_AGE_MILLISECS";
	public static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "FILES_RES_ID";
	public static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "TITLES_RES_ID";
	public static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "DESCRIPTIONS_RES_ID";
	public static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "TRACK_TYPES_RES_ID";
	public static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "SAVE_AFTER_EXPANDING";	
	public static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "PLAYLIST_ID";
	public static final String EXTRA_STATUS = EXTRA_PREFIX + "STATUS";
	/**
	 * Strips the trailing dot from ACTION_PREFIX, so the preferences file is named after the
	 * prefix without it.
	 */
	private static final String PREFS_NAME = ACTION_PREFIX.substring(0, ACTION_PREFIX.length() - 1);
	private static final String PFS_STATUS = "STATUS";
	/**
	 * Static, so a playlist set by a load outlives this service instance; it is the input to every
	 * expand and save request and is replaced only by a successful load or expand or by
	 * setSharedPlaylist.
	 */
	private static Playlist sharedPlaylist;
	private LocalBroadcastManager broadcastManager;
	/**
	 * These fields are volatile because onStartCommand and onDestroy read or write them on the
	 * main thread while onHandleIntent uses them on the worker thread.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	private volatile PlaylistLoader loader;
	private volatile PlaylistExpander expander;
	/**
	 * Set only by a cancel intent and never cleared, so it affects every later request this
	 * instance handles.
	 */
	private volatile boolean cancelled;

	public Radio191248_PlaylistManager() {
		super("Radio191248_PlaylistManager");
	}
	
	static Intent createLoadIntent(final Context context, final String playlistFilename) {
		final Intent intent = new Intent(ACTION_LOAD, null,
				context, Radio191248_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, playlistFilename);
		// A max age of zero turns off the staleness check in loadPlaylist, so a playlist loaded
		// through this intent is accepted however old it is.
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return intent;
	}
	
	/**
	 * Returns null when cancelled, failed, stale, missing or unreadable; each case except cancel
	 * records its own status.
	 */
	private Playlist loadPlaylist(final String playlistFilename, final long maxAgeMillis) {
		Playlist playlist = null;
		loader = new PlaylistLoader();
		if (loader != null) {
			try {
				// Taken before loading, so the time spent reading the file does not count toward
				// the playlist's age.
				final long now = System.currentTimeMillis();
				loader.load(this, playlistFilename);
				// A cancelled load returns null without touching the status; onHandleIntent sees
				// loader.isCancelled() and records CANCELLED_LOADING there.
				if (loader.isCancelled() || loader.hasFailed()) {
					if (loader.hasFailed()) {
						setStatus(PlaylistStatus.ERROR_LOADING);
					}
					return playlist;
				}
				// Example: with the default max age of 86,400,000 ms and a loader timestamp
				// 90,000,000 ms before now, the age exceeds the limit and the result is STALE; a
				// timestamp later than now gives a negative age and is stale too.
				final long age = now - loader.timestamp;
				if (maxAgeMillis > 0L && (age < 0L || age > maxAgeMillis)) {
					setStatus(PlaylistStatus.STALE);
					return null;
				}
				playlist = loader.getPlaylist(this);
				setStatus(PlaylistStatus.FRESH);
				AudioService.onPlaylistLoaded(playlist);
			} catch (FileNotFoundException e) {
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return playlist;
	}

	/**
	 * Falls back to UNKNOWN when no status has been stored yet; the stored text must match a
	 * PlaylistStatus constant, because valueOf throws IllegalArgumentException otherwise.
	 */
	static PlaylistStatus getStatus(final ContextWrapper context) {
		final PlaylistStatus defaultStatus = PlaylistStatus.UNKNOWN;
		final SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		if (prefs != null && prefs.contains(PFS_STATUS)) {
			String statusName = prefs.getString(PFS_STATUS, defaultStatus.name());
			return PlaylistStatus.valueOf(statusName);
		}
		return defaultStatus;
	}

	public static String getActionPrefix() {
		return ACTION_PREFIX;
	}

	static void setSharedPlaylist(Playlist playlist) {
		sharedPlaylist = playlist;
	}

	/**
	 * Rejects a null playlist or a null or empty filename with ERROR_SAVING; otherwise writes the
	 * playlist through a new loader and announces SAVED with the filename, or ERROR_SAVING when an
	 * IOException is thrown.
	 */
	private void savePlaylist(final Playlist playlist, final String playlistFilename) {
		if (playlist == null
				|| playlistFilename == null
				|| "".equals(playlistFilename)) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(playlistFilename, null);
		} else {
			setStatus(PlaylistStatus.SAVING);
			// Storing the save loader in the shared field exposes it to onDestroy, which leaves it
			// running because the status is SAVING.
			loader = new PlaylistLoader(playlist);
			if (loader != null) {
				try {
					loader.save(this, playlistFilename);
						
					setStatus(PlaylistStatus.SAVED);
					final Intent intent = new Intent();
					intent.setAction(BROADCAST_PLAYLIST_SAVED);
					intent.addCategory(Intent.CATEGORY_DEFAULT);
					intent.putExtra(EXTRA_FILENAME, playlistFilename);
					broadcastManager.sendBroadcast(intent);
				} catch (IOException e) {
					e.printStackTrace();
					setStatus(PlaylistStatus.ERROR_SAVING);
					broadcastError(playlistFilename, null);
				}
			}
		}
	}
	
	private void setStatus(final PlaylistStatus status) {
		this.status = status;
		// commit() writes synchronously, so getStatus called from another component right after
		// this returns sees the new value.
		final SharedPreferences prefs = this.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString(PFS_STATUS, status.name());
				editor.commit();
			}
		}
	}
	
	/**
	 * Carries the current status name, so each caller sets the status before calling; filename and
	 * id are added only when non-null.
	 */
	private void broadcastError(final String filename, final String id) {
		final Intent intent = new Intent();
		intent.setAction(BROADCAST_ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_STATUS, status.name());
		if (filename != null) {
			intent.putExtra(EXTRA_FILENAME, filename);
		}
		if (id != null) {
			intent.putExtra(EXTRA_PLAYLIST_ID, id);
		}
		broadcastManager.sendBroadcast(intent);
	}

	static Playlist getSharedPlaylist() {
		return sharedPlaylist;
	}

	/**
	 * These helpers read only the persisted status, so they report the last status any instance
	 * recorded, even after the service has stopped.
	 */
	static boolean isExpanding(final ContextWrapper context) {
		return getStatus(context) == PlaylistStatus.EXPANDING;
	}

	static boolean isLoadingOrExpanding(final ContextWrapper context) {
		final PlaylistStatus playlistStatus = getStatus(context);
		return (playlistStatus == PlaylistStatus.LOADING || playlistStatus == PlaylistStatus.EXPANDING);
	}

	static boolean isSavingOrExpanding(final ContextWrapper context) {
		final PlaylistStatus playlistStatus = getStatus(context);
		return (playlistStatus == PlaylistStatus.SAVING || playlistStatus == PlaylistStatus.EXPANDING);
	}

	@Override
	public void onCreate() {
		super.onCreate();
		// Every broadcast in this class goes through this manager, and onCreate runs before any
		// intent is handled.
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// A loader is left alone while saving so a write in progress is not interrupted; a pending
		// or running expander is always cancelled.
		if (status != PlaylistStatus.SAVING
				&& loader != null
				&& (loader.isPending() || loader.isRunning()))
		{
			loader.state = PlaylistLoader.LoaderState.CANCELLED;
		}
		if (expander != null
				&& (expander.isPending() || expander.isRunning())) {
			expander.cancel();
		}
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {
				// Recorded up front so isLoadingOrExpanding is true for the whole load.
				setStatus(PlaylistStatus.LOADING);
				final String playlistFilename = intent.getStringExtra(EXTRA_FILENAME);
				// A missing extra defaults to 24 hours: 24 × 60 × 60 × 1000 = 86,400,000 ms.
				final long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 24L * 60L * 60L * 1000L);
				if (playlistFilename != null
						&& !"".equals(playlistFilename)) {
					final Playlist playlist = loadPlaylist(playlistFilename, maxAgeMillis);
					// Any of the three signals turns the request into CANCELLED_LOADING with an
					// error broadcast, even when a playlist was read.
					boolean shouldCancel =
							cancelled
							|| ((loader != null) && loader.isCancelled())
							|| ((expander != null) && expander.isCancelled());
					if (!shouldCancel) {
						if (playlist != null) {
							if (playlist != null) {
								final Intent broadcast = new Intent();
								broadcast.setAction(BROADCAST_PLAYLIST_LOADED);
								broadcast.addCategory(Intent.CATEGORY_DEFAULT);
								// Published before the broadcast, so receivers calling
								// getSharedPlaylist get the new playlist.
								sharedPlaylist = playlist;
								broadcast.putExtra(EXTRA_FILENAME, playlistFilename);
								broadcast.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
								broadcastManager.sendBroadcast(broadcast);
							}
						} else {
							final Intent broadcast = new Intent();
							broadcast.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
							broadcast.addCategory(Intent.CATEGORY_DEFAULT);
							// Carries the status loadPlaylist recorded, such as STALE, NOT_FOUND
							// or ERROR_LOADING.
							broadcast.putExtra(EXTRA_STATUS, status.name());
							broadcast.putExtra(EXTRA_FILENAME, playlistFilename);
							broadcastManager.sendBroadcast(broadcast);
						}
					} else {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(playlistFilename, null);
					}
				} else {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(playlistFilename, null);
				}
			} else if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				String playlistFilename = null;
				Playlist playlist = null;
				// Keeps the original id for error broadcasts, since sharedPlaylist may be replaced
				// later.
				String ps = null;
				// Expansion needs a shared playlist from an earlier load or setSharedPlaylist;
				// without one it fails with ERROR_EXPANDING and no id.
				if (sharedPlaylist != null) {
					ps = sharedPlaylist.id;
					int filesResId =
							intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					int titlesResId =
							intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					int descriptionsResId =
							intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					int trackTypesResId =
							intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					playlistFilename = intent.getStringExtra(EXTRA_FILENAME);
					// An empty filename turns saving off; otherwise the extra decides, defaulting
					// to false.
					final boolean shouldSave = ("".equals(playlistFilename) ? false : intent
							.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false));
					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, sharedPlaylist.id);
						return;
					} else if (sharedPlaylist != null) {
						final Resources resources = this.getResources();
						if (resources != null) {
							// The expander starts from the shared playlist's id and title and
							// copies its base URL, format and last-modified value, so the built
							// playlist keeps those while its entries come from the four resource
							// arrays.
							expander = new PlaylistExpander(sharedPlaylist.id, sharedPlaylist.title);
							if (expander != null) {
								final String[] files = resources
										.getStringArray(filesResId);	    							
								final String[] titles = resources
										.getStringArray(titlesResId);	    							
								final String[] descriptions = resources
										.getStringArray(descriptionsResId);	    							
								final String[] trackTypes = resources
										.getStringArray(trackTypesResId);	    							
								expander.baseUrl = sharedPlaylist.baseUrl;
								expander.title = sharedPlaylist.title;
								expander.format = sharedPlaylist.format;
								expander.lastModified = sharedPlaylist.lastModified;
								playlist = expander
			    						.expand(files, titles, descriptions, trackTypes)
			    						.build();
							}
						}
					}
					// onStartCommand may cancel the expander during expansion; the built result is
					// then dropped and CANCELLED_EXPANDING is reported with the original id.
					if (expander != null && expander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, ps);
						return;
					}
					if (playlist != null) {
						setStatus(PlaylistStatus.EXPANDED);
						// Hands over the expanded playlist before it replaces the shared one.
						AudioService.onPlaylistExpanded(playlist);
						if (playlist != null) {
							final Intent broadcast = new Intent();
							broadcast.setAction(BROADCAST_PLAYLIST_EXPANDED);
							broadcast.addCategory(Intent.CATEGORY_DEFAULT);
							sharedPlaylist = playlist;
							broadcast.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
							broadcastManager.sendBroadcast(broadcast);
						}
						// Runs on the same worker thread right after the expanded broadcast and
						// saves the new playlist directly.
						if (shouldSave) {
							this.savePlaylist(playlist, playlistFilename);
						}		    						
					} else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, ps);
					}
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			} else if (ACTION_SAVE.equals(action)) {
				setStatus(PlaylistStatus.SAVING);
				// Saves whatever is currently shared; savePlaylist reports ERROR_SAVING when
				// nothing is shared.
				final Playlist playlist = sharedPlaylist;
				final String playlistFilename = intent.getStringExtra(EXTRA_FILENAME);
				savePlaylist(playlist, playlistFilename);
			} else if (ACTION_CANCEL.equals(action)) {
				// do nothing
			}
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// Runs on the main thread before the intent is queued, so cancelling takes effect while
		// the worker is still busy with an earlier request; the cancel intent is still passed to
		// super and queued.
		if (intent != null
				&& ACTION_CANCEL.equals(intent.getAction())) {
			cancelled = true;
			if (loader != null) {
				loader.state = PlaylistLoader.LoaderState.CANCELLED;
			}
			if (expander != null) {
				expander.cancel();
			}
			this.stopSelf();
		}
		return super.onStartCommand(intent, flags, startId);
	}
}
