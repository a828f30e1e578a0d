/*
 * An IntentService that loads, saves and expands playlists on its worker thread, one intent at a
 * time, and reports each outcome through local broadcasts. Every step records a PlaylistStatus
 * both in the status field and in private SharedPreferences, so the static helpers such as
 * readStatus and isLoadingOrExpanding can query progress from other components. A playlist that is
 * loaded or expanded is kept in the static currentPlaylist, and later EXPAND and SAVE intents work
 * on it, so EXPAND needs a prior successful LOAD or a call to setCurrentPlaylist. A CANCEL intent
 * is handled in onStartCommand on the main thread, so it can flag the loader or expander while
 * onHandleIntent is still busy.
 */
package com.mivorio.dev666623.app682680;

import android.annotation.SuppressLint;
import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Radio191287_PlaylistManager extends IntentService {

	/**
	 * Max age used when a LOAD intent has no max-age extra: 86400000 ms is 24 hours. Intents from
	 * createLoadIntent pass 0 instead, which turns the staleness check off.
	 */
	private static final long DEFAULT_EXPIRY = 86400000;
	
	private static final String EXTRA_PREFIX = "com.mivorio.dev666623.app682680.PlaylistManager.";
	/**
	 * Name of the preferences file holding the last status under STATUS_KEY; both updateStatus and
	 * the static query helpers use it.
	 */
	private static final String PREFS_NAME = "com.mivorio.dev666623.app682680.Radio191287.PlaylistManager";
	private static final String STATUS_KEY = "STATUS";

	private static final String EXTRA_FILENAME = EXTRA_PREFIX + "extra.FILENAME";
	private static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "extra.MAX_AGE_MILLISECS";
	private static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "extra.FILES_RES_ID";
	private static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "extra.TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "extra.DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "extra.TRACK_TYPES_RES_ID";
	private static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "extra.SAVE_AFTER_EXPANDING";

	private static final String EXTRA_STATUS = EXTRA_PREFIX + "extra.STATUS";

	/**
	 * Package-visible so receivers can read the playlist id from PLAYLIST_LOADED,
	 * PLAYLIST_EXPANDED and ERROR broadcasts.
	 */
	static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "extra.PLAYLIST_ID";

	/**
	 * Action and broadcast names use getActionPrefix(), which differs from EXTRA_PREFIX, so
	 * receivers must match these constants and not a name built from the extras prefix.
	 */
	private static final String ACTION_LOAD = getActionPrefix() + "action.LOAD";
	private static final String ACTION_SAVE = getActionPrefix() + "action.SAVE";
	private static final String ACTION_EXPAND = getActionPrefix() + "action.EXPAND";
	private static final String ACTION_CANCEL = getActionPrefix() + "action.CANCEL";

	static final String PLAYLIST_LOADED = getActionPrefix() + "broadcast.PLAYLIST_LOADED";
	static final String PLAYLIST_NOT_LOADED = getActionPrefix() + "broadcast.PLAYLIST_NOT_LOADED";
	static final String PLAYLIST_SAVED = getActionPrefix() + "broadcast.PLAYLIST_SAVED";
	static final String PLAYLIST_EXPANDED = getActionPrefix() + "broadcast.PLAYLIST_EXPANDED";
	static final String ERROR = getActionPrefix() + "broadcast.ERROR";

	/**
	 * Volatile because onStartCommand and onDestroy read these on the main thread while
	 * onHandleIntent writes them on the worker thread.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistExpander expander;
	private volatile boolean cancelled;
	/**
	 * Static so the playlist stays available after this service instance stops, and so the static
	 * getter and setter can reach it.
	 */
	private static Playlist currentPlaylist;
	private LocalBroadcastManager broadcastManager;

	public Radio191287_PlaylistManager() {
		super("Radio191287_PlaylistManager");
	}

	/**
	 * Max age 0 makes the test maxAge > 0 in loadPlaylist fail, so the file is accepted as fresh
	 * however old its timestamp is.
	 */
	static Intent createLoadIntent(Context context, String filename) {
		Intent intent = new Intent(Radio191287_PlaylistManager.ACTION_LOAD, null, context, Radio191287_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return intent;
	}

	/**
	 * Returns the playlist only when the load finished and is recent enough; every other path
	 * returns null after setting a status. Example: maxAge 86400000, start time 100000000 and
	 * loader timestamp 10000000 give age 90000000, which is greater than maxAge, so the status
	 * becomes STALE. A timestamp later than the start time gives a negative age, which also counts
	 * as stale.
	 */
	private Playlist loadPlaylist(String filename, long maxAge) {
		Playlist playlist = null;
		loader = new Playlist.PlaylistLoader();

		if (loader != null) {
			try {
				long startTime = System.currentTimeMillis();
				loader.load(this, filename);

				if (!loader.isCancelled() && !loader.hasFailed()) {
					long age = startTime - loader.timestamp;
					if (maxAge > 0 && ((age < 0) || (age > maxAge))) {
						updateStatus(PlaylistStatus.STALE);
					} else {
						// Reached also when the loader is neither cancelled nor failed but the
						// playlist is fresh; a cancelled load leaves the status at LOADING and a
						// failed one sets ERROR_LOADING, and both return null.
						playlist = loader.getPlaylist(this);
						updateStatus(PlaylistStatus.FRESH);
						// AudioService hears of the playlist before onHandleIntent sends the
						// PLAYLIST_LOADED broadcast.
						AudioService.onPlaylistLoaded(playlist);
					}
				} else if (loader.hasFailed()) {
					updateStatus(PlaylistStatus.ERROR_LOADING);
				}

			} catch (FileNotFoundException e) {
				// Kept apart from ERROR_LOADING, so the PLAYLIST_NOT_LOADED broadcast tells a
				// missing file apart from a read error.
				updateStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				updateStatus(PlaylistStatus.ERROR_LOADING);
			}
		}

		return playlist;
	}

	/**
	 * Returns UNKNOWN when no status has been stored yet. The stored name goes through valueOf,
	 * which throws IllegalArgumentException if it matches no constant.
	 */
	static PlaylistStatus readStatus(ContextWrapper contextWrapper) {
		PlaylistStatus result = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = contextWrapper.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		if ((prefs != null) && prefs.contains(STATUS_KEY)) {
			String name = prefs.getString(STATUS_KEY, PlaylistStatus.UNKNOWN.name());
			result = PlaylistStatus.valueOf(name);
		}
		return result;
	}

	public static String getActionPrefix() {
		return "com.mivorio.dev666623.app682680.Radio191287.PlaylistManager.";
	}

	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}

	/**
	 * A null playlist, a null or empty filename, or an IOException during the write all lead to
	 * ERROR_SAVING and an ERROR broadcast. A successful save broadcasts PLAYLIST_SAVED with the
	 * filename and returns early.
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		if ((playlist != null) && (filename != null) && !"".equals(filename)) {
			updateStatus(PlaylistStatus.SAVING);

			// This replaces any earlier loader, and onDestroy skips cancelling the loader while
			// the status is SAVING, so a write in progress is left to finish.
			loader = new Playlist.PlaylistLoader(playlist);
			if (loader != null) {
				try {
					loader.save(this, filename);
					updateStatus(PlaylistStatus.SAVED);
					Intent broadcast = new Intent();
					broadcast.setAction(Radio191287_PlaylistManager.PLAYLIST_SAVED);
					broadcast.addCategory(Intent.CATEGORY_DEFAULT);
					broadcast.putExtra(Radio191287_PlaylistManager.EXTRA_FILENAME, filename);
					broadcastManager.sendBroadcast(broadcast);
					return;
				} catch (IOException e) {
					e.printStackTrace();
				}
			} else {
				return;
			}
		}

		updateStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}

	@SuppressLint("CommitPrefEdits")
	private void updateStatus(PlaylistStatus newStatus) {
		// The field is set first because broadcastError and the PLAYLIST_NOT_LOADED broadcast read
		// status to report the current state.
		status = newStatus;
		SharedPreferences prefs = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString(STATUS_KEY, status.name());
				editor.commit();
			}
		}
	}

	/**
	 * The broadcast always carries the current status name. The filename and playlist id are added
	 * only when they are non-null.
	 */
	private void broadcastError(String filename, String playlistId) {
		Intent broadcast = new Intent();
		broadcast.setAction(Radio191287_PlaylistManager.ERROR);
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		broadcast.putExtra(Radio191287_PlaylistManager.EXTRA_STATUS, status.name());
		if (filename != null) {
			broadcast.putExtra(Radio191287_PlaylistManager.EXTRA_FILENAME, filename);
		}
		if (playlistId != null) {
			broadcast.putExtra(Radio191287_PlaylistManager.EXTRA_PLAYLIST_ID, playlistId);
		}
		broadcastManager.sendBroadcast(broadcast);
	}

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	static boolean isExpanding(ContextWrapper contextWrapper) {
		PlaylistStatus status = readStatus(contextWrapper);
		return (status == PlaylistStatus.EXPANDING);
	}

	/**
	 * These read the persisted status and not the field, so any component can call them, and they
	 * report the last stored value even when no service is running.
	 */
	static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
		PlaylistStatus status = readStatus(contextWrapper);
		return (status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING);
	}

	static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
		PlaylistStatus status = readStatus(contextWrapper);
		return (status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING);
	}

	@Override
	public void onCreate() {
		super.onCreate();
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {

		// A save in progress is not cancelled. A pending or running load, or a pending or running
		// expansion, is cancelled.
		if (status != PlaylistStatus.SAVING) {

			if ((loader != null) && (loader.isPending() || loader.isRunning())) {
				loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}

		}

		if ((expander != null) && (expander.isPending() || expander.isRunning())) {
			expander.cancel();
		}

		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {

		if (intent != null) {
			final String action = intent.getAction();

			if (ACTION_LOAD.equals(action)) {

				// LOADING is stored before the filename check, so isLoadingOrExpanding reports
				// true for the whole load.
				updateStatus(PlaylistStatus.LOADING);
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				final long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DEFAULT_EXPIRY);

				if ((filename != null) && !"".equals(filename)) {
					final Playlist playlist = loadPlaylist(filename, maxAge);

					// Cancellation is checked before the result, so a cancel that arrives during
					// the load wins over a playlist that did load. The cancelled flag stays set
					// for the rest of this instance's life.
					if (cancelled || ((loader != null) && loader.isCancelled())
							|| ((expander != null) && expander.isCancelled())) {
						updateStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					} else if (playlist != null) {

						if (playlist != null) {
							Intent broadcast = new Intent();
							broadcast.setAction(Radio191287_PlaylistManager.PLAYLIST_LOADED);
							broadcast.addCategory(Intent.CATEGORY_DEFAULT);
							// currentPlaylist changes only after a successful load that was not
							// cancelled.
							currentPlaylist = playlist;
							broadcast.putExtra(Radio191287_PlaylistManager.EXTRA_FILENAME, filename);
							broadcast.putExtra(Radio191287_PlaylistManager.EXTRA_PLAYLIST_ID, playlist.id);
							broadcastManager.sendBroadcast(broadcast);
						}

					} else {
						// The status sent here is whatever loadPlaylist left, for example STALE,
						// NOT_FOUND or ERROR_LOADING.
						Intent broadcast = new Intent();
						broadcast.setAction(Radio191287_PlaylistManager.PLAYLIST_NOT_LOADED);
						broadcast.addCategory(Intent.CATEGORY_DEFAULT);
						broadcast.putExtra(Radio191287_PlaylistManager.EXTRA_STATUS, status.name());
						broadcast.putExtra(Radio191287_PlaylistManager.EXTRA_FILENAME, filename);
						broadcastManager.sendBroadcast(broadcast);

					}

				} else {
					updateStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				}

			} else if (ACTION_EXPAND.equals(action)) {
				// Expansion takes the id, title and playback state of currentPlaylist and combines
				// them with four string-array resources whose ids come from the intent.
				updateStatus(PlaylistStatus.EXPANDING);

				final Playlist pl = currentPlaylist;

				if (pl != null) {

					Playlist playlist = null;

					String playlistId = pl.id;

					// A missing extra yields 0, so callers must supply all four resource ids
					// before getStringArray is called below.
					final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					final String filename = intent.getStringExtra(EXTRA_FILENAME);
					// A null filename still passes this test. In that case savePlaylist rejects it
					// later and reports ERROR_SAVING.
					final boolean saveAfter = "".equals(filename) ? false : intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

					// The flag is checked only once, before expanding. A cancel that arrives
					// during the expansion is caught through expander.isCancelled() below.
					if (cancelled) {
						updateStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, pl.id);
						return;
					} else if (pl != null) {

						final Resources resources = getResources();

						if (resources != null) {
							expander = new Playlist.PlaylistExpander(pl.id, pl.title);

							if (expander != null) {
								final String[] files = resources.getStringArray(filesResId);
								final String[] titles = resources.getStringArray(titlesResId);
								final String[] descriptions = resources.getStringArray(descriptionsResId);
								final String[] trackTypes = resources.getStringArray(trackTypesResId);
								// The playback state is copied so the expanded playlist resumes at
								// the same track, position, shuffle and repeat settings.
								expander.shuffleMode = pl.shuffleMode;
								expander.currentIndex = pl.currentIndex;
								expander.repeatMode = pl.repeatMode;
								expander.currentPosition = pl.currentPosition;
								playlist = expander.expand(files, titles, descriptions, trackTypes).build();
							}

						}

					}

					// When the expansion is cancelled, currentPlaylist keeps the unexpanded
					// playlist and the error carries its id.
					if ((expander != null) && (expander.isCancelled())) {
						updateStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
					} else if (playlist != null) {
						updateStatus(PlaylistStatus.EXPANDED);

						AudioService.onPlaylistExpanded(playlist);

						if (playlist != null) {
							Intent broadcast = new Intent();
							broadcast.setAction(Radio191287_PlaylistManager.PLAYLIST_EXPANDED);
							broadcast.addCategory(Intent.CATEGORY_DEFAULT);
							currentPlaylist = playlist;
							broadcast.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
							broadcastManager.sendBroadcast(broadcast);
						}

						// savePlaylist then overwrites EXPANDED with SAVING and then SAVED or
						// ERROR_SAVING.
						if (saveAfter) {
							savePlaylist(playlist, filename);
						}

					} else {
						updateStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, playlistId);
					}

				} else {
					// With no current playlist, the error broadcast carries neither a filename nor
					// an id.
					updateStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}

			} else if (ACTION_SAVE.equals(action)) {
				updateStatus(PlaylistStatus.SAVING);
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				// The save uses whatever currentPlaylist holds, which can be null, and
				// savePlaylist then reports ERROR_SAVING.
				savePlaylist(currentPlaylist, filename);
			} else if (ACTION_CANCEL.equals(action)) {
				// do nothing
			}
		}

	}

	// on a cancel request, sets the cancelled flag and stops the service
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// The cancel intent is still handed to super and queued, so it also reaches
		// onHandleIntent, where it does nothing.
		if ((intent != null) && ACTION_CANCEL.equals(intent.getAction())) {
			cancelled = true;

			if (loader != null) {
				loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}
			if (expander != null) {
				expander.cancel();
			}
			// Stopping the service triggers onDestroy, which repeats the cancellation for a
			// pending or running expansion, and for a load unless the status is SAVING.
			stopSelf();
		}

		return super.onStartCommand(intent, flags, startId);
	}

}
