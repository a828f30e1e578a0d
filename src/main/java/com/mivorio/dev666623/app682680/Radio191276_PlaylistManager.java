/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread,
 * while cancel requests are caught in onStartCommand on the main thread and flip volatile fields
 * the worker checks. A load fills the static currentPlaylist, which a later expand reads, turns
 * into a full playlist from four string-array resources and writes back, optionally saving the
 * result. AudioService is told after a fresh load and after an expansion. Every state change goes
 * through setStatus, which also persists the status name in private SharedPreferences so the
 * static readStatus helpers can query it from other components. Results go out as local
 * broadcasts, and errors carry the current status name.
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
 * An {@link android.app.IntentService} subclass for managing playlist operations.
 */
public class Radio191276_PlaylistManager extends IntentService {
	/**
	 * Shared across service instances and with callers of getCurrentPlaylist and
	 * setCurrentPlaylist; set by a successful load or expansion and required by EXPAND.
	 */
	private static Playlist currentPlaylist;
	/**
	 * Set on the main thread by a cancel request and read on the worker thread, hence volatile; it
	 * is never reset, but each new service instance starts with it false.
	 */
	private volatile boolean cancelled;
	/**
	 * Last value given to setStatus; broadcastError copies its name into the error intent, so the
	 * status must be set before an error is broadcast.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Replaced on each loadPlaylist and savePlaylist call, and marked cancelled from the main
	 * thread by onStartCommand and onDestroy.
	 */
	private volatile PlaylistLoader playlistStore;
	private volatile PlaylistExpander playlistExpander;
	private LocalBroadcastManager broadcastManager;

	public Radio191276_PlaylistManager() {
		super("Radio191276_PlaylistManager");
	}

	@Override
	public void onCreate() {
		super.onCreate();
		// Every broadcast in this class goes through this manager, and onCreate runs before any
		// intent is handled.
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	/**
	 * Stops work still in progress when the service is torn down: a pending or running loader is
	 * marked cancelled unless a save is under way, so a save is left to finish, while a pending or
	 * running expander is cancelled whatever the status.
	 */
	@Override
	public void onDestroy() {

		// Perform cleanup, if required, save not allowed for cancel.

		if (status != PlaylistStatus.SAVING) {
			if ((playlistStore != null) &&
				(playlistStore.isPending() || playlistStore.isRunning()))
			{
				playlistStore.state = PlaylistLoader.LoaderState.CANCELLED;
			}
		}
		if ((playlistExpander != null) &&
			(playlistExpander.isPending() || playlistExpander.isRunning()))
		{
			playlistExpander.cancel();
		}

		super.onDestroy();
	}

	/**
	 * Runs on the worker thread, one intent at a time, dispatching on the action and reporting
	 * each outcome as a broadcast; a null intent or an unknown action does nothing.
	 */
	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				final String filename = 
					intent.getStringExtra(EXTRA_FILENAME);
				// Defaults to one day when the extra is absent; 0 turns off the age check in
				// loadPlaylist.
				final long maxAgeMillis =
					intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS,
										DEFAULT_MAX_AGE_MILLISECS);
				// A null or empty name fails at once with ERROR_LOADING; broadcastError leaves the
				// filename extra out when it is null.
				if ((filename == null) || "".equals(filename)) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				}
				else {
    				final Playlist playlist =
    					loadPlaylist(filename, maxAgeMillis);
    				// Any cancellation, whether the service flag, the loader or the expander, wins
    				// over the load result, so even a loaded playlist is reported as
    				// CANCELLED_LOADING.
    				if (cancelled ||
    					((playlistStore != null) &&
    					 playlistStore.isCancelled()) ||
    					((playlistExpander != null) &&
    					 playlistExpander.isCancelled()))
    				{
    					setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
    				}
    				else if (playlist != null) {
    					// Broadcast load.
    					if (playlist != null) {
    						final Intent loadedIntent = new Intent();
    						loadedIntent.setAction(ACTION_PLAYLIST_LOADED);
    						loadedIntent.addCategory(
    							Intent.CATEGORY_DEFAULT);
    						// Stored before broadcasting so receivers that call getCurrentPlaylist
    						// see the new playlist.
    						currentPlaylist = playlist;
    						loadedIntent.putExtra(EXTRA_FILENAME, filename);
    						loadedIntent.putExtra(EXTRA_PLAYLIST_ID,
    											  playlist.id);
    						broadcastManager.sendBroadcast(loadedIntent);
    					}
    				}
    				else {
    					// Reached when loadPlaylist returned null, with the reason, such as STALE,
    					// NOT_FOUND or ERROR_LOADING, left in status and sent as EXTRA_STATUS.
    					final Intent notLoadedIntent = new Intent();
    					notLoadedIntent.setAction(
    						ACTION_PLAYLIST_NOT_LOADED);
    					notLoadedIntent.addCategory(
    						Intent.CATEGORY_DEFAULT);
    					notLoadedIntent.putExtra(EXTRA_STATUS, 
    											 status.name());
    					notLoadedIntent.putExtra(EXTRA_FILENAME, filename);
    					broadcastManager.sendBroadcast(notLoadedIntent);
    				}
				}
			}
			else if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				
				// Expansion works on whatever the last load or setCurrentPlaylist left here; with
				// nothing there it fails with ERROR_EXPANDING and carries neither filename nor id.
				final Playlist unexpandedPlaylist = currentPlaylist;
				if (unexpandedPlaylist == null) {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError((String) null, (String) null);
				}
				else {
					final String id = unexpandedPlaylist.id;
					// The four array resource ids default to 0 when their extras are absent, so an
					// EXPAND intent needs all four to name string arrays for getStringArray to
					// return data.
					final int filesResId = 
						intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					final int titlesResId = 
						intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					final int descriptionsResId = 
						intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 
										   0);
					final int trackTypesResId =
						intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					final String filename = 
						intent.getStringExtra(EXTRA_FILENAME);
					// Saving is off for an empty filename; a null filename keeps the extra's
					// value, and savePlaylist then reports ERROR_SAVING.
					final boolean saveAfterExpanding =
						("".equals(filename))
						? false : intent.getBooleanExtra(
									EXTRA_SAVE_AFTER_EXPANDING, 
									false);

					Playlist playlist = null;

					// A cancel that arrived before expansion starts is reported here, and the
					// CANCELLED_EXPANDING status it sets makes the later check skip a second
					// report.
					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError((String) null, id);
					}
					else if (unexpandedPlaylist != null) {

						// Expand playlist

						final Resources resources = getResources();
						if (resources != null) {
							// Kept in the field before expanding so onStartCommand and onDestroy
							// can cancel it from the main thread while expand runs.
							playlistExpander = new PlaylistExpander(
								unexpandedPlaylist.id,
								unexpandedPlaylist.title);

							if (playlistExpander != null) {
								final String[] files = 
									resources.getStringArray(
										filesResId);

								final String[] titles =
									resources.getStringArray(
										titlesResId);

								final String[] descriptions = 
									resources.getStringArray(
										descriptionsResId);

								final String[] trackTypes = 
									resources.getStringArray(
										trackTypesResId);

								// Set expander's properties from the playlist.

								playlistExpander.author = 
									unexpandedPlaylist.author;
								playlistExpander.artwork = 
									unexpandedPlaylist.artwork;
								playlistExpander.album = 
									unexpandedPlaylist.album;
								playlistExpander.genre = 
									unexpandedPlaylist.genre;

								// The arrays are passed in the order files, titles, descriptions,
								// track types, and build turns the expander's result into the
								// playlist.
								playlist = 
									playlistExpander.expand(
										files, titles, 
										descriptions, trackTypes).build();
							}
						}
					}
					if (status == PlaylistStatus.CANCELLED_EXPANDING) {
						// Already reported before expanding.
					}
					else if ((playlistExpander != null) &&
						 playlistExpander.isCancelled())
					{
						// A cancel that landed while expand was running shows up as a cancelled
						// expander and is reported with the playlist id.
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError((String) null, id);
					}
					else if (playlist != null) {
						setStatus(PlaylistStatus.EXPANDED);
						// AudioService is told with the expanded playlist, which also replaces
						// currentPlaylist.
						AudioService.onPlaylistExpanded(playlist);

						if (playlist != null) {
							// Broadcast expansion elsewhere.

							final Intent expandedIntent = new Intent();
							expandedIntent.setAction(
								ACTION_PLAYLIST_EXPANDED);
							expandedIntent.addCategory(
								Intent.CATEGORY_DEFAULT);    
							currentPlaylist = playlist;
							expandedIntent.putExtra(
								EXTRA_PLAYLIST_ID, playlist.id);    
							broadcastManager.sendBroadcast(expandedIntent);
						}
						// The save runs only after the expanded broadcast, and its outcome is
						// reported separately as PLAYLIST_SAVED or an error.
						if (saveAfterExpanding) {
							savePlaylist(playlist, filename);
						}
					}
					else {
						// Covers a null build result and the case where getResources gave null.
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError((String) null, id);
					}
				}
			}
			else if (ACTION_SAVE.equals(action)) {
				// SAVING is set before the save so onDestroy leaves the loader alone; a null
				// currentPlaylist or filename ends in ERROR_SAVING.
				setStatus(PlaylistStatus.SAVING);
				savePlaylist(currentPlaylist, 
							 intent.getStringExtra(EXTRA_FILENAME));
			}
			else if (ACTION_CANCEL.equals(action)) {
				// Intended for onStartCmd.
			}
		}
	}

	/**
	 * Runs on the main thread as each intent arrives, before it is queued for onHandleIntent, so a
	 * cancel reaches the loader and expander while the worker is busy; the cancel intent still
	 * goes to super and is later ignored by onHandleIntent.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// Handle cancel and stop service.
		
		boolean stopService = false;
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_CANCEL.equals(action)) {
				stopService = true;
				
				cancelled = true;

				if (playlistStore != null) {
					playlistStore.state = PlaylistLoader.LoaderState.CANCELLED;
				}
				
				if (playlistExpander != null) {
					playlistExpander.cancel();
				}
			}
		}
		
		if (stopService) {
			stopSelf();
		}
		return super.onStartCommand(intent, flags, startId);
	}
	
	/**
	 * Returns the playlist only when the load was neither cancelled, failed nor stale, otherwise
	 * null with the reason in status; a cancel leaves status at LOADING for the caller to detect.
	 */
	private Playlist loadPlaylist(final String filename, 
								  final long maxAgeMillis)
	{
		Playlist playlist = null;
		playlistStore = new PlaylistLoader();
		if (playlistStore != null) {
			try {
				// Taken before loading so the age is measured from when the request started.
				final long timeBeforeLoad = System.currentTimeMillis();
				playlistStore.load(this, filename);
				if (!playlistStore.isCancelled() && !playlistStore.hasFailed()) {
					// With the default one-day limit, a playlist stamped 36 hours before the load
					// gives 129,600,000 ms, above 86,400,000, so it is STALE; a timestamp later
					// than now gives a negative age, also stale, and a limit of 0 or less skips
					// the check.
					final long loadDelta = timeBeforeLoad
										 - playlistStore.timestamp;
					if ((maxAgeMillis > 0L) &&
						((loadDelta < 0L) || 
						 (loadDelta > maxAgeMillis)))
					{
						setStatus(PlaylistStatus.STALE);
					}
					else {
						playlist = playlistStore.getPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
						// AudioService hears only of fresh loads; the caller stores
						// currentPlaylist and broadcasts.
						AudioService.onPlaylistLoaded(playlist);
					}
				}
				else if (playlistStore.hasFailed()) {
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
			} catch (final FileNotFoundException notFound) {
				// Caught before its superclass IOException so a missing file gets its own
				// NOT_FOUND status.
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (final IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return playlist;
	}

	/**
	 * Writes the playlist through a new loader built from it and broadcasts PLAYLIST_SAVED; a null
	 * playlist, a null or empty filename or an IOException falls through to ERROR_SAVING and an
	 * error broadcast with the filename.
	 */
	private void savePlaylist(final Playlist playlist, 
							  final String filename)
	{
		try {
			if ((playlist != null) &&
				(filename != null) &&
				!"".equals(filename))
			{
				setStatus(PlaylistStatus.SAVING);
				
				playlistStore = new PlaylistLoader(playlist);
				if (playlistStore != null) {
					playlistStore.save(this, filename);

					setStatus(PlaylistStatus.SAVED);

					// Send Intent to broadcast save.
					
					final Intent intent = new Intent();
					intent.setAction(ACTION_PLAYLIST_SAVED);
					intent.addCategory(Intent.CATEGORY_DEFAULT);
					intent.putExtra(EXTRA_FILENAME, filename);
					broadcastManager.sendBroadcast(intent);
					// Returns early so the failure tail below runs only when the save did not
					// complete.
					return;
				}
			}
		} catch (final IOException e) {
			e.printStackTrace();
		}
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}

	/**
	 * Updates the field and persists the name under STATUS with commit, which writes
	 * synchronously, so the value is stored before this returns and readStatus can pick it up.
	 */
	private void setStatus(PlaylistStatus newStatus) {
		status = newStatus;
		final SharedPreferences prefs =
			getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
		if (prefs != null) {
			final SharedPreferences.Editor prefsEditor = prefs.edit();
			if (prefsEditor != null) {
				prefsEditor.putString("STATUS", 
									  newStatus.name());
				prefsEditor.commit();
			}
		}
	}

	/**
	 * Filename and id extras are added only when non-null, so receivers must treat both as
	 * optional.
	 */
	private void broadcastError(String filename, String id) {
		final Intent intent = new Intent();
		intent.setAction(ACTION_ERROR);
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

	/**
	 * Builds an explicit LOAD intent for this service with a max age of 0, which disables the
	 * staleness check so a stored playlist of any age loads.
	 */
	static Intent createLoadIntent(final Context context,
								   final String filename)
	{
		final Intent intent = 
			new Intent(ACTION_LOAD, null, context,
					   Radio191276_PlaylistManager.class);
		
		// Load filename.

		intent.putExtra(EXTRA_FILENAME, filename);
		
		// Don't check playlist age.

		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 
						(long) 0);
		
		return intent;
	}

	public static String getPrefsName() {
		return PREFS_NAME + ".";
	}

	/**
	 * Gives UNKNOWN when nothing was stored; valueOf throws IllegalArgumentException if the stored
	 * string is not a PlaylistStatus name.
	 */
	static PlaylistStatus readStatus(ContextWrapper context) {
		PlaylistStatus dflt = PlaylistStatus.UNKNOWN;
		final SharedPreferences prefs =
			context.getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
		if ((prefs != null) && prefs.contains("STATUS")) {
			return PlaylistStatus.valueOf(
				prefs.getString("STATUS", 
								PlaylistStatus.UNKNOWN.name()));
		}
		return dflt;
	}
	
	/**
	 * Reads the persisted status, so it reflects the last setStatus call even after the service
	 * has stopped.
	 */
	static boolean isLoadingOrExpanding(ContextWrapper context) {
		final PlaylistStatus status = readStatus(context);
		return ((status == PlaylistStatus.LOADING) ||
				(status == PlaylistStatus.EXPANDING));
	}

	static boolean isExpanding(ContextWrapper context) {
		final PlaylistStatus status = readStatus(context);
		return (status == PlaylistStatus.EXPANDING);
	}

	static boolean isSavingOrExpanding(ContextWrapper context) {
		final PlaylistStatus status = readStatus(context);
		return ((status == PlaylistStatus.SAVING) ||
				(status == PlaylistStatus.EXPANDING));
	}

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	static void setCurrentPlaylist(final Playlist playlist) {
		currentPlaylist = playlist;
	}

	/**
	 * 24 * 3600 * 1000 = 86,400,000 ms, one day; the product fits in an int before the cast to
	 * long.
	 */
	public static final long DEFAULT_MAX_AGE_MILLISECS = 
		(long) (24 * 3600 * 1000);
	private static final String ACTION_LOAD =
		"com.mivorio.dev666623.app682680.Radio191276.PlaylistManager.action.LOAD";
	/**
	 * Preferences file that holds the persisted STATUS key.
	 */
	private static final String PREFS_NAME =
		"com.mivorio.dev666623.app682680.Radio191276.PlaylistManager";

	// Intent actions for events sent to this service.

	private static final String ACTION_EXPAND =
		"com.mivorio.dev666623.app682680.Radio191276.PlaylistManager.action.EXPAND";
	/**
	 * Handled in onStartCommand, not in onHandleIntent.
	 */
	private static final String ACTION_CANCEL =
		"com.mivorio.dev666623.app682680.Radio191276.PlaylistManager.action.CANCEL";
	private static final String ACTION_SAVE =
		"com.mivorio.dev666623.app682680.Radio191276.PlaylistManager.action.SAVE";

	// Intent extra data for events sent to this service.

	public static final String EXTRA_FILES_RES_ID =
		"com.mivorio.dev666623.app682680.PlaylistManager.extra.FILES_RES_ID";
	public static final String EXTRA_TITLES_RES_ID =
		"com.mivorio.dev666623.app682680.PlaylistManager.extra.TITLES_RES_ID";
	public static final String EXTRA_DESCRIPTIONS_RES_ID =
		"com.mivorio.dev666623.app682680.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	public static final String EXTRA_TRACK_TYPES_RES_ID =
		"com.mivorio.dev666623.app682680.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	public static final String EXTRA_FILENAME =
		"com.mivorio.dev666623.app682680.PlaylistManager.extra.FILENAME";
	public static final String EXTRA_MAX_AGE_MILLISECS =
		"com.mivorio.dev666623.app682680.PlaylistManager.extra.MAX_AGE_MILLISECS";
	public static final String EXTRA_SAVE_AFTER_EXPANDING =
		"com.mivorio.dev666623.app682680.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

	// Intent actions for broadcasts sent by this service.

	public static final String ACTION_ERROR =
		"com.mivorio.dev666623.app682680.Radio191276.PlaylistManager.broadcast.ERROR";
	public static final String ACTION_PLAYLIST_NOT_LOADED =
		"com.mivorio.dev666623.app682680.Radio191276.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	public static final String ACTION_PLAYLIST_LOADED =
		"com.mivorio.dev666623.app682680.Radio191276.PlaylistManager.broadcast.PLAYLIST_LOADED";
	public static final String ACTION_PLAYLIST_EXPANDED =
		"com.mivorio.dev666623.app682680.Radio191276.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	public static final String ACTION_PLAYLIST_SAVED =
		"com.mivorio.dev666623.app682680.Radio191276.PlaylistManager.broadcast.PLAYLIST_SAVED";

	// For broadcasted status.

	public static final String EXTRA_STATUS = 
		"com.mivorio.dev666623.app682680.PlaylistManager.extra.STATUS";

	// For broadcasted errors.

	public static final String EXTRA_PLAYLIST_ID = 
		"com.mivorio.dev666623.app682680.PlaylistManager.extra.PLAYLIST_ID";
}
