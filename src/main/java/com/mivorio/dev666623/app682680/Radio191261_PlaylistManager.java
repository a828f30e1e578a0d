/*
 * Runs playlist work on an IntentService worker thread: loading a playlist file, expanding the
 * current playlist from string-array resources, and saving it. Each step records a PlaylistStatus
 * both in a volatile field and in private SharedPreferences, so other components can poll it
 * through the static getStatus and is… helpers without binding. Results go out as local
 * broadcasts, and a loaded or expanded playlist becomes the static currentPlaylist, which later
 * EXPAND and SAVE intents read. A cancel is caught in onStartCommand on the main thread, which
 * flags the loader and expander that the worker is checking.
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

public class Radio191261_PlaylistManager extends IntentService {
private static final String PREFERENCES_NAME = "com.mivorio.dev666623.app682680.Radio191261.PlaylistManager";

private static final String FILENAME_EXTRA = "com.mivorio.dev666623.app682680.PlaylistManager.extra.FILENAME";

private static final String MAX_AGE_EXTRA = "com.mivorio.dev666623.app682680.PlaylistManager.extra.MAX_AGE_MILLISECS";

private static final String STATUS_EXTRA = "com.mivorio.dev666623.app682680.PlaylistManager.extra.STATUS";

private static final String FILES_RESOURCE_ID_EXTRA = "com.mivorio.dev666623.app682680.PlaylistManager.extra.FILES_RES_ID";

private static final String TITLES_RESOURCE_ID_EXTRA = "com.mivorio.dev666623.app682680.PlaylistManager.extra.TITLES_RES_ID";

private static final String DESCRIPTIONS_RESOURCE_ID_EXTRA = "com.mivorio.dev666623.app682680.PlaylistManager.extra.DESCRIPTIONS_RES_ID";

private static final String TYPES_RESOURCE_ID_EXTRA = "com.mivorio.dev666623.app682680.PlaylistManager.extra.TRACK_TYPES_RES_ID";

private static final String SAVE_EXTRA = "com.mivorio.dev666623.app682680.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

private static final String ACTION_LOAD = getActionPrefix () + "action.LOAD";

private static final String ACTION_SAVE = getActionPrefix () + "action.SAVE";

private static final String ACTION_EXPAND = getActionPrefix () + "action.EXPAND";

private static final String ACTION_CANCEL = getActionPrefix () + "action.CANCEL";

private static final String ACTION_LOAD_ERROR = getActionPrefix () + "broadcast.ERROR";

private static final String ACTION_PLAYLIST_LOADED = getActionPrefix () + "broadcast.PLAYLIST_LOADED";

private static final String ACTION_PLAYLIST_NOT_LOADED = getActionPrefix () + "broadcast.PLAYLIST_NOT_LOADED";

private static final String ACTION_PLAYLIST_SAVED = getActionPrefix () + "broadcast.PLAYLIST_SAVED";

// One day, used when the load intent carries no max age
private static final long DEFAULT_MAX_AGE = 86400000L;

private static final String STATUS_KEY = "STATUS";

/**
 * Static, so it outlives a single service instance and is shared by the static accessors and every
 * intent the service handles.
 */
private static Playlist currentPlaylist;

public Radio191261_PlaylistManager () {
	super("Radio191261_PlaylistManager");
}

private LocalBroadcastManager broadcastManager;

/**
 * Volatile because onDestroy and onStartCommand read it on the main thread while onHandleIntent
 * writes it on the worker.
 */
private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

/**
 * Replaced on every load and also by savePlaylist, so a cancel or onDestroy acts on whichever
 * operation started last.
 */
private volatile Playlist.PlaylistLoader loader;

private volatile Playlist.PlaylistExpander expander;

private volatile boolean cancelled;

static Intent createLoadIntent (Context context, String fileName) {
	Intent retval = new Intent (ACTION_LOAD, null, context, Radio191261_PlaylistManager.class);
	retval.putExtra (FILENAME_EXTRA, fileName);
	retval.putExtra (MAX_AGE_EXTRA, 0L);
	return retval;
}

/**
 * Returns null when the load is cancelled, fails, is stale, is not found or hits an I/O error. The
 * status is set on the failed, stale, not-found and error paths, but not when the loader reports
 * cancelled.
 */
private Playlist loadPlaylist (String fileName, long maxAge) {
	Playlist retval = null;

	// Published in the field before load runs, so a concurrent cancel can set its state while it
	// is loading.
	loader = new Playlist.PlaylistLoader ();
	if (loader != null) {

		try {
			// Taken before the read, so the age is measured from when the load began rather than
			// when it finished.
			long loadTime = System.currentTimeMillis ();
			loader.load (this, fileName);

			if (loader.isCancelled() || loader.hasFailed()) {
				if (loader.hasFailed()) {
					setStatus (PlaylistStatus.ERROR_LOADING);
				}
				return  retval;
			}

			// For example, with maxAge 86400000 and a file stamped two days earlier, age is
			// 172800000, which exceeds maxAge, so the result is STALE.
			long age = loadTime - loader.timestamp;

			// A positive max age rejects files that are older than it or dated in the future
			if (maxAge > 0L && (age < 0L || age > maxAge)) {

				setStatus (PlaylistStatus.STALE);

				return  retval;
			}

		retval = loader.getPlaylist (this);
		setStatus (PlaylistStatus.FRESH);

		// The service is notified here, but currentPlaylist is set only afterwards, by
		// onHandleIntent, and only when no cancel was seen.
		AudioService.onPlaylistLoaded (retval);

		} catch (FileNotFoundException fnfe) {
			setStatus (PlaylistStatus.NOT_FOUND);
		} catch (IOException ioe) {
			ioe.printStackTrace ();
			setStatus (PlaylistStatus.ERROR_LOADING);
		}
	}

	return retval;
}

private void savePlaylist (Playlist playlist, String fileName) {
	// A null or empty name, or a null playlist, yields ERROR_SAVING and an error broadcast instead
	// of a save attempt.
	if ( playlist == null || fileName == null || "".equals (fileName)) {
		setStatus (PlaylistStatus.ERROR_SAVING);
		broadcastError (fileName, null);
	} else {
		setStatus (PlaylistStatus.SAVING);

		// The loader is rebuilt around the given playlist because save is an instance method of
		// the loader.
		loader = new Playlist.PlaylistLoader (playlist);
		if (loader != null) {
			try {
				loader.save (this, fileName);
				setStatus (PlaylistStatus.SAVED);

				Intent saved = new Intent ();
				saved.setAction (ACTION_PLAYLIST_SAVED);
				saved.addCategory (Intent.CATEGORY_DEFAULT);
				saved.putExtra (FILENAME_EXTRA, fileName);
				broadcastManager.sendBroadcast (saved);
			} catch (IOException ioe) {
				ioe.printStackTrace ();

				setStatus (PlaylistStatus.ERROR_SAVING);
				broadcastError (fileName, null);
			}
		}
	}
}

public static String getActionPrefix () {
	return "com.mivorio.dev666623.app682680.Radio191261.PlaylistManager.";
}


static PlaylistStatus getStatus (ContextWrapper context) {
	PlaylistStatus retval = PlaylistStatus.UNKNOWN;

	SharedPreferences statusSettings = context.getSharedPreferences (PREFERENCES_NAME, MODE_PRIVATE);
	if (statusSettings != null && statusSettings.contains (STATUS_KEY)) {
		// The stored value must be a PlaylistStatus constant name; valueOf throws
		// IllegalArgumentException for any other string.
		retval = PlaylistStatus.valueOf (statusSettings.getString (STATUS_KEY, PlaylistStatus.UNKNOWN.name ()));
	}

	return retval;
}


static Playlist getCurrentPlaylist () {
	return currentPlaylist;
}


private void setStatus (PlaylistStatus status) {
	this.status = status;
	SharedPreferences statusSettings = getSharedPreferences (PREFERENCES_NAME, MODE_PRIVATE);
	if (statusSettings != null) {
		SharedPreferences.Editor editor = statusSettings.edit ();
		if (editor != null) {
			editor.putString (STATUS_KEY, status.name ());
			// commit writes synchronously, so a getStatus call from another component sees the new
			// value once this returns.
			editor.commit ();
		}
	}
}

private void broadcastError (String filename, String playlistId) {
	Intent error = new Intent ();
	error.setAction (ACTION_LOAD_ERROR);
	error.addCategory (Intent.CATEGORY_DEFAULT);
	// Reads the status field, so each caller sets the failing status before calling this.
	error.putExtra (STATUS_EXTRA, status.name ());
	if (filename != null) {
		error.putExtra (FILENAME_EXTRA, filename);
	}
	if (playlistId != null) {
		error.putExtra (PLAYLIST_ID_EXTRA, playlistId);
	}
	broadcastManager.sendBroadcast (error);
}

private static final String ACTION_PLAYLIST_EXPANDED = getActionPrefix () + "broadcast.PLAYLIST_EXPANDED";

private static final String PLAYLIST_ID_EXTRA = "com.mivorio.dev666623.app682680.PlaylistManager.extra.PLAYLIST_ID";

@Override
public void onCreate() {
	super.onCreate();

	// onCreate runs before any intent is handled, so every broadcast path can rely on this being
	// set.
	broadcastManager = LocalBroadcastManager.getInstance (this);
}

@Override
protected void onHandleIntent (Intent intent) {
	if (intent != null) {
		final String action = intent.getAction ();

		if (ACTION_LOAD.equals (action)) {

		setStatus (PlaylistStatus.LOADING);

			final String fileName = intent.getStringExtra (FILENAME_EXTRA);
			// maxAge 0 or less accepts a file of any age; see the check in loadPlaylist.
			final long  maxAge = intent.getLongExtra (MAX_AGE_EXTRA, DEFAULT_MAX_AGE);
			if ( fileName != null && !"".equals (fileName)) {
				Playlist playlist = loadPlaylist (fileName, maxAge);
				// Checks the cancel flag and both workers; an expander left over from an earlier
				// EXPAND is included as well.
				if (!cancelled && (loader == null ||  !loader.isCancelled())
							   && (expander == null || !expander.isCancelled())) {
					if (playlist != null) {
						if (playlist != null) {
							Intent loaded = new Intent ();
							loaded.setAction (ACTION_PLAYLIST_LOADED);
							loaded.addCategory (Intent.CATEGORY_DEFAULT);
							currentPlaylist = playlist;
							loaded.putExtra (FILENAME_EXTRA, fileName);
							loaded.putExtra (PLAYLIST_ID_EXTRA, playlist.id);
							broadcastManager.sendBroadcast (loaded);
						}
					} else {
						// The status extra tells receivers why nothing loaded: STALE, NOT_FOUND or
						// ERROR_LOADING, as set in loadPlaylist.
						Intent notLoaded = new Intent ();
						notLoaded.setAction (ACTION_PLAYLIST_NOT_LOADED);
						notLoaded.addCategory (Intent.CATEGORY_DEFAULT);
						notLoaded.putExtra (STATUS_EXTRA, status.name());
						notLoaded.putExtra (FILENAME_EXTRA, fileName);
						broadcastManager.sendBroadcast (notLoaded);
					}
				} else {
					setStatus (PlaylistStatus.CANCELLED_LOADING);
					broadcastError (fileName, null);
				}
			} else {
				setStatus (PlaylistStatus.ERROR_LOADING);
				broadcastError (fileName, null);
			}
		} else if (ACTION_EXPAND.equals (action)) {

		setStatus (PlaylistStatus.EXPANDING);

			// EXPAND works only on a playlist already set by a LOAD or by setCurrentPlaylist;
			// otherwise it goes to ERROR_EXPANDING below.
			final Playlist playlist = currentPlaylist;
			if (playlist != null) {
				final String id = playlist.id;
				// Each resource id defaults to 0, so the caller must supply all four, because
				// getStringArray throws Resources.NotFoundException for an id it cannot resolve.
				final int filesResId = intent.getIntExtra (FILES_RESOURCE_ID_EXTRA, 0);
				final int titlesResId = intent.getIntExtra (TITLES_RESOURCE_ID_EXTRA, 0);
				final int descriptionsResId = intent.getIntExtra (DESCRIPTIONS_RESOURCE_ID_EXTRA, 0);

				final int trackTypesResId = intent.getIntExtra (TYPES_RESOURCE_ID_EXTRA, 0);
				final String destination = intent.getStringExtra (FILENAME_EXTRA);

				// A missing destination is null, which still passes the empty-string test, so save
				// can be true; savePlaylist then reports ERROR_SAVING for the null name.
				final boolean save = (!"".equals (destination) &&
									  intent.getBooleanExtra (SAVE_EXTRA, false ));

				Playlist expanded = null;

				if (cancelled) {
					setStatus (PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError (null, playlist.id);
					return;
				} else {
					if (playlist != null) {
						Resources res = getResources ();
						if (res == null) {
							expanded = null;
						} else {
							expander = new Playlist.PlaylistExpander (playlist.id, playlist.title);
							if (expander != null) {
								String[] files = res.getStringArray (filesResId);
								String[] titles = res.getStringArray (titlesResId);
								String[] descriptions = res.getStringArray (descriptionsResId);
								String[] types = res.getStringArray (trackTypesResId);

								// Album-level fields are copied from the source playlist because
								// the expander is built only from its id and title.
								expander.artist = playlist.artist;
								expander.imageUrl = playlist.imageUrl;

								expander.album = playlist.album;
								expander.genre = playlist.genre;

								expanded = expander.expand (files, titles, descriptions, types).build ();
							}
						}
					}
				}
				// A cancel that arrives while expanding is reported here; one seen before expanding
				// was reported above.
				if (expander != null && expander.isCancelled()) {
					setStatus (PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError (null, id);
				} else {
					if (expanded != null) {
						setStatus (PlaylistStatus.EXPANDED);

						// AudioService receives the expanded playlist, which currentPlaylist
						// below also becomes.
						AudioService.onPlaylistExpanded (expanded);

						if (expanded != null) {
							Intent playlistExpanded = new Intent ();
							playlistExpanded.setAction (ACTION_PLAYLIST_EXPANDED);
							playlistExpanded.addCategory (Intent.CATEGORY_DEFAULT);
							currentPlaylist = expanded;
							playlistExpanded.putExtra (PLAYLIST_ID_EXTRA, expanded.id);
							broadcastManager.sendBroadcast (playlistExpanded);
						}

						if (save) {
							savePlaylist (expanded, destination);
						}
					} else {
						setStatus (PlaylistStatus.ERROR_EXPANDING);
						broadcastError (null, id);
					}
				}
			} else {
				setStatus (PlaylistStatus.ERROR_EXPANDING);
				broadcastError (null, null);
			}
		} else if (ACTION_SAVE.equals (action)) {
			// savePlaylist sets SAVING again itself; a null currentPlaylist or destination ends in
			// ERROR_SAVING.
			setStatus (PlaylistStatus.SAVING);

			final Playlist playlist = currentPlaylist;
			final String destination = intent.getStringExtra (FILENAME_EXTRA);
			savePlaylist (playlist, destination);
		} else  if (ACTION_CANCEL.equals (action)) {
			// Cancellation is handled in onStartCommand
		}
	}
}




static boolean isExpanding (ContextWrapper context) {
	return getStatus (context) == PlaylistStatus.EXPANDING;
}

static boolean isLoadingOrExpanding (ContextWrapper context) {
	PlaylistStatus status = getStatus (context);
	return status == PlaylistStatus.LOADING ||
		 status == PlaylistStatus.EXPANDING;
}

static boolean isSavingOrExpanding (ContextWrapper context) {
	PlaylistStatus status = getStatus (context);
	return status == PlaylistStatus.SAVING ||
		 status == PlaylistStatus.EXPANDING;
}

static void setCurrentPlaylist (Playlist playlist) {
	currentPlaylist = playlist;
}

@Override
public int onStartCommand(Intent intent, int flags, int startId) {
	// This runs on the main thread before the intent is queued, so a cancel reaches a load or
	// expand that is still running on the worker.
	if (intent != null) {
		final String action = intent.getAction();
		if (ACTION_CANCEL.equals(action)) {
			cancelled = true;
			if (loader != null) {
				loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}
			if (expander != null) {
				expander.cancel ();
			}
			// Once the cancel is handled, super still queues the intent, and onHandleIntent treats
			// it as a no-op.
			stopSelf ();
		}
	}
	return super.onStartCommand(intent, flags, startId);
}

@Override
public void onDestroy() {
	// Stop unfinished work, but let a save in progress complete
	if (status != PlaylistStatus.SAVING) {
		// The loader is left alone during SAVING because save runs through it, while the expander
		// is cancelled in any status.
		if (loader != null && (loader.isPending () || loader.isRunning ())) {
			loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		}
	}

	if (expander != null && (expander.isPending() || expander.isRunning())) {
		expander.cancel();
	}

	super.onDestroy();
}
}
