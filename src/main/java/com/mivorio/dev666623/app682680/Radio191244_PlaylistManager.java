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

/**
 * IntentService that loads, expands and saves the shared playlist on a worker thread, one intent
 * at a time, and reports each result by local broadcast with the status mirrored to shared
 * preferences.
 */
public class Radio191244_PlaylistManager extends IntentService {
	/** Name of the playlist file */
	public static final String EXTRA_FILENAME = "com.mivorio.dev666623.app682680.PlaylistManager.extra.FILENAME";
	public static final String EXTRA_PLAYLIST_ID = "com.mivorio.dev666623.app682680.PlaylistManager.extra.PLAYLIST_ID";
	public static final String EXTRA_FILES_RES_ID = "com.mivorio.dev666623.app682680.PlaylistManager.extra.FILES_RES_ID";
	public static final String EXTRA_TITLES_RES_ID = "com.mivorio.dev666623.app682680.PlaylistManager.extra.TITLES_RES_ID";
	public static final String EXTRA_DESCRIPTIONS_RES_ID = "com.mivorio.dev666623.app682680.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	public static final String EXTRA_TRACK_TYPES_RES_ID = "com.mivorio.dev666623.app682680.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	public static final String EXTRA_SAVE_AFTER_EXPANDING = "com.mivorio.dev666623.app682680.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	public static final String EXTRA_STATUS = "com.mivorio.dev666623.app682680.PlaylistManager.extra.STATUS";
	public static final String EXTRA_MAX_AGE_MILLISECS = "com.mivorio.dev666623.app682680.PlaylistManager.extra.MAX_AGE_MILLISECS";
	/** Action to load a playlist from a file. */
	private static final String ACTION_LOAD = getActionPrefix() + "action.LOAD";
	/** Action to expand the current playlist from resource arrays. */
	private static final String ACTION_EXPAND = getActionPrefix() + "action.EXPAND";
	/** Action to ask the playlist manager to write a playlist to a file. */
	private static final String ACTION_SAVE = getActionPrefix() + "action.SAVE";
	/** Action to ask the playlist manager to stop trying to do whatever it's doing. */
	private static final String ACTION_CANCEL = getActionPrefix() + "action.CANCEL";
	/** Action of the broadcast sent when the playlist manager succeeds in loading a playlist */
	public static final String BROADCAST_PLAYLIST_LOADED = getActionPrefix() + "broadcast.PLAYLIST_LOADED";
	/** Action of the broadcast sent when the playlist manager fails to load a playlist */
	public static final String BROADCAST_PLAYLIST_NOT_LOADED = getActionPrefix() + "broadcast.PLAYLIST_NOT_LOADED";
	/** Action of the broadcast sent when the playlist manager succeeds in expanding a playlist */
	public static final String BROADCAST_PLAYLIST_EXPANDED = getActionPrefix() + "broadcast.PLAYLIST_EXPANDED";
	/** Action of the broadcast sent when the playlist manager succeeds in saving a playlist */
	public static final String BROADCAST_PLAYLIST_SAVED = getActionPrefix() + "broadcast.PLAYLIST_SAVED";
	/** Action of the broadcast sent when something goes wrong with loading or saving a playlist */
	public static final String BROADCAST_ERROR = getActionPrefix() + "broadcast.ERROR";
	/**
	 * Default maximum age for a loaded playlist: 1000 * 60 * 60 * 24 = 86,400,000 ms, one day; a
	 * value of 0 disables the age check.
	 */
	private static final long DEFAULT_MAX_AGE_MILLISECS = 1000 * 60 * 60 * 24;
	/**
	 * Static so the loaded or expanded playlist outlives this service instance; receivers read it
	 * back through getCurrentPlaylist instead of an extra.
	 */
	private static Playlist currentPlaylist;
	/**
	 * The loader used for loading and saving the playlist so we can cancel it if necessary
	 */
	private volatile Playlist.PlaylistLoader playlistLoader;
	/**
	 * The expander used for expanding the current playlist so we can cancel it if necessary
	 */
	private volatile Playlist.PlaylistExpander playlistExpander;
	/** Flag indicating if we've been told to stop what we're doing */
	private volatile boolean cancelled;
	/** Local broadcast manager that we'll use to notify receivers in this application */
	private LocalBroadcastManager broadcaster;
	/**
	 * The in-memory copy of the last status; setStatus also persists it so static helpers can read
	 * it from any context.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	public Radio191244_PlaylistManager() {
		super("Radio191244_PlaylistManager");
	}
	/**
	 * Passes a max age of 0, so playlists loaded through this intent are never rejected as stale.
	 */
	static Intent buildLoadIntent(final Context context, final String filename) {
		final Intent intent = new Intent(ACTION_LOAD, null, context, Radio191244_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return intent;
	}
	/**
	 * Loads the playlist data from the given location, parse it and, if successful, return it.
	 * 
	 * @param filename the playlist file to load
	 * @param maxAgeMillisecs the maximum accepted age of the playlist, or 0 for no limit
	 * @return the loaded playlist or null if loading was not successful or not attempted
	 */
	
	private Playlist loadPlaylist(final String filename, final long maxAgeMillisecs) {
		// Stays null when the load fails, is cancelled or is stale; the caller uses null to send
		// the not-loaded broadcast.
		Playlist playlist = null;
		playlistLoader = new Playlist.PlaylistLoader();
		if (playlistLoader != null) {
			try {
				final long now = System.currentTimeMillis();
				playlistLoader.load(this, filename);
				if (!playlistLoader.isCancelled() && !playlistLoader.hasFailed()) {
					// A timestamp in the future gives a negative age, which is treated as stale as
					// well.
					final long playlistAge = now - playlistLoader.timestamp;
					if (maxAgeMillisecs > 0 && (playlistAge < 0 || playlistAge > maxAgeMillisecs)) {
						setStatus(PlaylistStatus.STALE);
						return null;
					}
					playlist = playlistLoader.getPlaylist(this);
					setStatus(PlaylistStatus.FRESH);
					// Only reached on a fresh load; stale, failed or cancelled loads never notify
					// AudioService.
					AudioService.onPlaylistLoaded(playlist);
				} else if (playlistLoader.hasFailed()) {
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
			} catch (final FileNotFoundException fnfe) {
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (final IOException ioe) {
				ioe.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return playlist;
	}
	static PlaylistStatus readStatus(final ContextWrapper context) {
		PlaylistStatus result = PlaylistStatus.UNKNOWN;
		// Preference file name is the action prefix without its trailing dot; setStatus must use
		// the same name or readers see UNKNOWN.
		final SharedPreferences saved = context.getSharedPreferences(getActionPrefix().substring(0, getActionPrefix().length()-1), MODE_PRIVATE);
		if (saved != null) {
			if (saved.contains("STATUS")) {
				// valueOf throws on a stored name that is not a PlaylistStatus constant, so
				// renaming a constant breaks any status already persisted.
				result = PlaylistStatus.valueOf(saved.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
			}
		}
		return result;
	}
	public static String getActionPrefix() {
		return "com.mivorio.dev666623.app682680.Radio191244.PlaylistManager.";
	}
	static void setCurrentPlaylist(final Playlist newPlaylist) {
		currentPlaylist = newPlaylist;
	}
	private void savePlaylist(final Playlist playlist, final String filename) {
		boolean success = false;
		// Null or empty playlist or filename skips the save and falls through to the ERROR_SAVING
		// path below.
		if (playlist != null && filename != null && !"".equals(filename)) {
			setStatus(PlaylistStatus.SAVING);
			playlistLoader = new Playlist.PlaylistLoader(playlist);
			if (playlistLoader != null) {
				try {
					playlistLoader.save(this, filename);
					success = true;
					setStatus(PlaylistStatus.SAVED);
					final Intent localIntent = new Intent();
					localIntent.setAction(BROADCAST_PLAYLIST_SAVED);
					localIntent.addCategory(Intent.CATEGORY_DEFAULT);
					localIntent.putExtra(EXTRA_FILENAME, filename);
					broadcaster.sendBroadcast(localIntent);
				} catch (final IOException ioe) {
					ioe.printStackTrace();
				}
			} else {
				return;
			}
		}
		if (!success) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		}
	}
	/**
	 * commit() writes synchronously so another component calling readStatus right after sees the
	 * new value.
	 */
	private void setStatus(final PlaylistStatus status) {
		this.status = status;
		final SharedPreferences saved = getSharedPreferences(getActionPrefix().substring(0, getActionPrefix().length()-1), MODE_PRIVATE);
		if (saved != null) {
			final SharedPreferences.Editor editor = saved.edit();
			if (editor != null) {
				editor.putString("STATUS", status.name());
				// Commit immediately rather than as soon as possible
				editor.commit();
			}
		}
	}
	private void broadcastError(final String filename, final String playlistId) {
		final Intent localIntent = new Intent();
		localIntent.setAction(BROADCAST_ERROR);
		localIntent.addCategory(Intent.CATEGORY_DEFAULT);
		// Sends the current status, so callers must call setStatus before this to report the right
		// reason.
		localIntent.putExtra(EXTRA_STATUS, status.name());
		if (filename != null) {
			localIntent.putExtra(EXTRA_FILENAME, filename);
		}
		if (playlistId != null) {
			localIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		broadcaster.sendBroadcast(localIntent);
	}
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}
	static boolean isExpanding(final ContextWrapper context) {
		return readStatus(context) == PlaylistStatus.EXPANDING;
	}
	static boolean isLoadingOrExpanding(final ContextWrapper context) {
		final PlaylistStatus status = readStatus(context);
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}
	static boolean isSavingOrExpanding(final ContextWrapper context) {
		final PlaylistStatus status = readStatus(context);
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}
	@Override
	public void onCreate() {
		super.onCreate();
		// Get a handle to the local broadcast manager so we can announce when we've found a playlist.
		broadcaster = LocalBroadcastManager.getInstance(this);
	}
	@Override
	public void onDestroy() {
		// A loader that is saving is left running on destroy so a write in progress is not cut
		// off.
		if (status != PlaylistStatus.SAVING && playlistLoader != null && (playlistLoader.isPending() || playlistLoader.isRunning())) {
			playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		}
		if (playlistExpander != null && (playlistExpander.isPending() || playlistExpander.isRunning())) {
			playlistExpander.cancel();
		}
		super.onDestroy();
	}
	/**
	 * See {@link IntentService#onHandleIntent(Intent)}
	 */
	
	@Override
	protected void onHandleIntent(final Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				// Missing extra means the one-day default applies; buildLoadIntent overrides it
				// with 0.
				final long maxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DEFAULT_MAX_AGE_MILLISECS);
				if (filename != null && !"".equals(filename)) {
					final Playlist playlist = loadPlaylist(filename, maxAgeMillisecs);
					// Cancellation is checked after the load returns, so a cancelled load reports
					// CANCELLED_LOADING even if a playlist was read.
					if (cancelled || playlistLoader != null && playlistLoader.isCancelled() || playlistExpander != null && playlistExpander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
						return;
					}
					if (playlist != null) {
						// Broadcasts the Intent to receivers in this application.
						if (playlist != null) {
							final Intent localIntent = new Intent();
							localIntent.setAction(BROADCAST_PLAYLIST_LOADED);
							localIntent.addCategory(Intent.CATEGORY_DEFAULT);
							// Save it locally so we don't have to pass it around as an Extra
							currentPlaylist = playlist;
							localIntent.putExtra(EXTRA_FILENAME, filename);
							localIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
							broadcaster.sendBroadcast(localIntent);
						}
					} else {
						final Intent localIntent = new Intent();
						localIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
						localIntent.addCategory(Intent.CATEGORY_DEFAULT);
						localIntent.putExtra(EXTRA_STATUS, status.name());
						localIntent.putExtra(EXTRA_FILENAME, filename);
						broadcaster.sendBroadcast(localIntent);
					}
				} else {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				}
			} else if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				final Playlist rawPlaylist = currentPlaylist;
				if (rawPlaylist != null) {
					final String rawPlaylistId = rawPlaylist.id;
					// Missing ids default to 0; getStringArray with 0 throws
					// Resources.NotFoundException, so callers must supply all four.
					final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					final String filename = intent.getStringExtra(EXTRA_FILENAME);
					// An empty filename disables saving; a null filename still passes here and is
					// rejected inside savePlaylist.
					final boolean saveAfterExpanding = !"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
					Playlist playlist = null;
					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, rawPlaylist.id);
					} else if (rawPlaylist != null) {
						final Resources resources = getResources();
						if (resources != null) {
							// We'll use the expander to check later if it's been cancelled.
							playlistExpander = new Playlist.PlaylistExpander(rawPlaylist.id, rawPlaylist.title);
							if (playlistExpander != null) {
								final String[] files = resources.getStringArray(filesResId);
								final String[] titles = resources.getStringArray(titlesResId);
								final String[] descriptions = resources.getStringArray(descriptionsResId);
								final String[] trackTypes = resources.getStringArray(trackTypesResId);
								playlistExpander.baseUrl = rawPlaylist.baseUrl;
								playlistExpander.format = rawPlaylist.format;
								playlistExpander.category = rawPlaylist.category;
								playlistExpander.extras = rawPlaylist.extras;
								playlist = playlistExpander.expand(files, titles, descriptions, trackTypes).build(); 
							}
						}
					}
					if (status == PlaylistStatus.CANCELLED_EXPANDING) {
						// Cancellation was already reported above.
					} else if (playlistExpander != null && playlistExpander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, rawPlaylistId);
					} else {
						if (playlist != null) {
							setStatus(PlaylistStatus.EXPANDED);
							// AudioService receives the expanded result.
							AudioService.onPlaylistExpanded(playlist);
							// Broadcasts the Intent to receivers in this application.
							if (playlist != null) {
								final Intent localIntent = new Intent();
								localIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
								localIntent.addCategory(Intent.CATEGORY_DEFAULT);
								// Save it locally so we don't have to pass it around as an Extra
								currentPlaylist = playlist;
								localIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
								broadcaster.sendBroadcast(localIntent);
							}
							if (saveAfterExpanding) {
								// Runs after EXPANDED is broadcast, so listeners may see EXPANDED
								// then SAVED or ERROR_SAVING.
								savePlaylist(playlist, filename);
							}
						} else {
							setStatus(PlaylistStatus.ERROR_EXPANDING);
							broadcastError(null, rawPlaylistId);
						}
					}
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			} else if (ACTION_SAVE.equals(action)) {
				// savePlaylist sets SAVING again when inputs are valid; this first call covers a
				// missing playlist or filename too.
				setStatus(PlaylistStatus.SAVING);
				final Playlist playlist = currentPlaylist;
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				savePlaylist(playlist, filename);
			} else if (ACTION_CANCEL.equals(action)) {
				// Handled in onStartCommand, which runs before the intent reaches onHandleIntent.
			}
		}
	}
	@Override
	public int onStartCommand(final Intent intent, final int flags, final int startId) {
		if (intent != null) {
			final String action = intent.getAction();
			// Cancel is acted on here because onStartCommand runs on the main thread while
			// onHandleIntent may still be busy with an earlier intent.
			if (ACTION_CANCEL.equals(action)) {
				cancelled = true;
				if (playlistLoader != null) {
					playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}
				if (playlistExpander != null) {
					playlistExpander.cancel();
				}
				// stopSelf triggers onDestroy, which cancels any pending loader or expander as
				// well.
				stopSelf();
			}
		}
		return super.onStartCommand(intent, flags, startId);
	}
}
