/*
 * Loads, expands and saves a playlist on the IntentService worker thread, choosing the work by
 * each intent's action. Every step records a PlaylistStatus both in the status field and in
 * private SharedPreferences under "STATUS", which readStatus and the isLoading, isExpanding and
 * isSaving checks read from any context. Results go out as local broadcasts: PLAYLIST_LOADED,
 * PLAYLIST_NOT_LOADED, PLAYLIST_EXPANDED, PLAYLIST_SAVED or ERROR. The static currentPlaylist
 * links the steps: a successful load or expansion sets it, and EXPAND and SAVE act on whatever it
 * holds, so a load, an expansion or setCurrentPlaylist must come first. CANCEL is seen in
 * onStartCommand, which marks the running loader or expander cancelled and stops the service.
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

public class Radio191257_PlaylistManager extends IntentService {
	/**
	 * Static, so it outlives each service instance; the worker thread and setCurrentPlaylist write
	 * it, and getCurrentPlaylist reads it.
	 */
	private static Playlist currentPlaylist;
	/**
	 * Volatile because onHandleIntent writes it on the worker thread while onDestroy reads it on
	 * the main thread.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Stored in fields before their work starts so that onStartCommand and onDestroy, on the main
	 * thread, can reach and cancel the one in progress.
	 */
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistExpander expander;
	/**
	 * Set only by a CANCEL in onStartCommand; the LOAD and EXPAND branches check it after or
	 * before their work.
	 */
	private volatile boolean cancelled;
	private LocalBroadcastManager broadcastManager;

	public Radio191257_PlaylistManager() {
		super("Radio191257_PlaylistManager");
	}

	/**
	 * A max age of 0 makes loadPlaylist accept the saved playlist whatever its age; without this
	 * extra onHandleIntent falls back to 86400000 ms, that is 24 * 60 * 60 * 1000, one day.
	 */
	static Intent createLoadIntent(Context context, String filename) {
		Intent result = new Intent(
				"com.mivorio.dev666623.app682680.Radio191257."
						+ "PlaylistManager.action.LOAD", null, context,
				Radio191257_PlaylistManager.class);
		result.putExtra("com.mivorio.dev666623.app682680.PlaylistManager."
				+ "extra.FILENAME", filename);
		result.putExtra("com.mivorio.dev666623.app682680.PlaylistManager."
				+ "extra.MAX_AGE_MILLISECS", 0l);
		return result;
	}

	/**
	 * Returns null when the file is missing, unreadable, cancelled, failed or too old, and records
	 * the matching status except on cancel, where LOADING is left in place.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillis) {
		Playlist result = null;
		// Assigned to the field before load runs so a CANCEL arriving mid-load can set its state.
		loader = new Playlist.PlaylistLoader();
		if (loader != null) {
			try {
				// The age is measured from the moment before loading. For example, with
				// maxAgeMillis 86400000 and a timestamp two hours old, age is 7200000 and the
				// playlist is used; a timestamp later than now gives a negative age, which is
				// STALE unless maxAgeMillis is 0 or less.
				long now = System.currentTimeMillis();
				loader.load(this, filename);
				if (!loader.isCancelled() && !loader.hasFailed()) {
					/* playlist has been loaded */
					long age = now - loader.timestamp;
					/*
					 * if maxAge is specified as 0, then we don't require the
					 * pl to be any particular age for it to be loaded. normally
					 * we will want to specify maxAge as some number of
					 * days/hours after which time a pl should be refreshed.
					 * the age is taken from the loader's creationTime, which
					 * reflects the ACTUAL creation time of the loaded pl
					 */
					if (maxAgeMillis <= 0 || (age >= 0 && age <= maxAgeMillis)) {
						/*
						 * either there's no max age OR the age of the playlist
						 * is between now and the specified max age so it's ok
						 * to use it (load it).
						 */
						result = loader.getPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
						// AudioService is told only about FRESH playlists, and before
						// onHandleIntent sends PLAYLIST_LOADED.
						AudioService.onPlaylistLoaded(result);
					} else {
						/* the playlist is too old to use */
						result = null;
						setStatus(PlaylistStatus.STALE);
					}
				} else {
					/* playlist load was cancelled or failed */
					result = null;
					if (loader.hasFailed()) {
						setStatus(PlaylistStatus.ERROR_LOADING);
					}
				}
			} catch (FileNotFoundException e) {
				/* unable to load playlist */
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				/* unable to load playlist */
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return result;
	}

	/**
	 * Reading the persisted value lets other components learn the service's state even when no
	 * instance is running; a missing key gives UNKNOWN, and a stored name is converted with
	 * valueOf, so it must match a PlaylistStatus constant.
	 */
	static PlaylistStatus readStatus(ContextWrapper context) {
		PlaylistStatus result = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = context.getSharedPreferences(
				"com.mivorio.dev666623.app682680.Radio191257."
						+ "PlaylistManager", Context.MODE_PRIVATE);
		if (prefs != null && prefs.contains("STATUS")) {
			result = PlaylistStatus.valueOf(prefs.getString("STATUS",
					PlaylistStatus.UNKNOWN.name()));
		}
		return result;
	}

	public static String getActionPrefix() {
		return "com.mivorio.dev666623.app682680.Radio191257."
				+ "PlaylistManager.";
	}

	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}

	/**
	 * A null playlist or a null or empty filename skips saving and ends in ERROR_SAVING with an
	 * error broadcast, as does an IOException from save.
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		if (playlist != null && filename != null && !"".equals(filename)) {
			setStatus(PlaylistStatus.SAVING);
			loader = new Playlist.PlaylistLoader(playlist);
			if (loader != null) {
				try {
					loader.save(this, filename);
					setStatus(PlaylistStatus.SAVED);
					Intent broadcast = new Intent();
					broadcast
							.setAction("com.mivorio.dev666623.app682680."
									+ "Radio191257.PlaylistManager.broadcast.PLAYLIST_SAVED");
					broadcast.addCategory(Intent.CATEGORY_DEFAULT);
					broadcast
							.putExtra(
									"com.mivorio.dev666623.app682680."
											+ "PlaylistManager.extra.FILENAME",
									filename);
					broadcastManager.sendBroadcast(broadcast);
					// Returning here keeps a successful save from falling through to the error
					// status and broadcast below.
					return;
				} catch (IOException e) {
					/* unable to save playlist */
					e.printStackTrace();
				}
			}
		}
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}

	/**
	 * The field is set first, then the value is committed synchronously, so a readStatus call made
	 * right after already sees it.
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		SharedPreferences prefs = this
				.getSharedPreferences(
						"com.mivorio.dev666623.app682680.Radio191257."
								+ "PlaylistManager", Context.MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("STATUS", status.name());
				editor.commit();
			}
		}
	}

	/**
	 * The STATUS extra is taken from the status field, so every caller sets the matching status
	 * before calling this.
	 */
	private void broadcastError(String filename, String plId) {
		Intent broadcast = new Intent();
		broadcast
				.setAction("com.mivorio.dev666623.app682680."
						+ "Radio191257.PlaylistManager.broadcast.ERROR");
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		broadcast.putExtra(
				"com.mivorio.dev666623.app682680."
						+ "PlaylistManager.extra.STATUS", status.name());
		if (filename != null) {
			broadcast.putExtra(
					"com.mivorio.dev666623.app682680."
							+ "PlaylistManager.extra.FILENAME", filename);
		}
		if (plId != null) {
			broadcast.putExtra(
					"com.mivorio.dev666623.app682680."
							+ "PlaylistManager.extra.PLAYLIST_ID", plId);
		}
		broadcastManager.sendBroadcast(broadcast);
	}

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	static boolean isExpanding(ContextWrapper context) {
		return readStatus(context) == PlaylistStatus.EXPANDING;
	}

	/**
	 * EXPANDING counts as loading here.
	 */
	static boolean isLoading(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return status == PlaylistStatus.LOADING
				|| status == PlaylistStatus.EXPANDING;
	}

	/**
	 * EXPANDING also counts as saving, so during an expansion isLoading, isSaving and isExpanding
	 * all return true.
	 */
	static boolean isSaving(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return status == PlaylistStatus.SAVING
				|| status == PlaylistStatus.EXPANDING;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		// onHandleIntent sends through this manager, so it must be set here, before any intent is
		// handled.
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// A save in progress is left to finish; a loader is only marked cancelled while it is
		// still pending or running.
		if (status != PlaylistStatus.SAVING && loader != null
				&& (loader.isPending() || loader.isRunning())) {
			loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		}
		if (expander != null && (expander.isPending() || expander.isRunning())) {
			expander.cancel();
		}
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			String action = intent.getAction();
			if (("com.mivorio.dev666623.app682680."
					+ "Radio191257.PlaylistManager.action.LOAD").equals(action)) {
				// LOADING is recorded before the filename is checked, so isLoading reports true
				// for the whole request.
				setStatus(PlaylistStatus.LOADING);
				String filename = intent.getStringExtra("com.mivorio.dev666623."
						+ "app682680.PlaylistManager.extra.FILENAME");
				long maxAge = intent.getLongExtra("com.mivorio.dev666623."
						+ "app682680.PlaylistManager.extra.MAX_AGE_MILLISECS",
						86400000L);
				if (filename != null && !"".equals(filename)) {
					Playlist playlist = loadPlaylist(filename, maxAge);

					// Either the service-wide flag or a cancelled loader or expander turns the
					// outcome into CANCELLED_LOADING, whatever loadPlaylist returned.
					if (!cancelled) {
						if ((loader == null || !loader.isCancelled())
								&& (expander == null || !expander.isCancelled())) {
							if (playlist != null) {
								if (playlist != null) {
									Intent broadcast = new Intent();
									broadcast
											.setAction("com.mivorio.dev666623."
													+ "app682680.Radio191257.PlaylistManager."
													+ "broadcast.PLAYLIST_LOADED");
									broadcast
											.addCategory(Intent.CATEGORY_DEFAULT);
									// currentPlaylist changes only on a successful load, so a
									// failed or stale load keeps the previous playlist for EXPAND
									// and SAVE.
									currentPlaylist = playlist;
									broadcast
											.putExtra(
													"com.mivorio.dev666623."
															+ "app682680.PlaylistManager.extra.FILENAME",
													filename);
									broadcast
											.putExtra(
													"com.mivorio.dev666623."
															+ "app682680.PlaylistManager.extra.PLAYLIST_ID",
													playlist.id);
									broadcastManager.sendBroadcast(broadcast);
								}
							} else {
								Intent broadcast = new Intent();
								broadcast
										.setAction("com.mivorio.dev666623."
												+ "app682680.Radio191257.PlaylistManager."
												+ "broadcast.PLAYLIST_NOT_LOADED");
								broadcast
										.addCategory(Intent.CATEGORY_DEFAULT);
								// status here is whatever loadPlaylist set: STALE, NOT_FOUND or
								// ERROR_LOADING, the last also when the loader failed without an
								// exception.
								broadcast
										.putExtra(
												"com.mivorio.dev666623."
														+ "app682680.PlaylistManager.extra.STATUS",
												status.name());
								broadcast
										.putExtra(
												"com.mivorio.dev666623."
														+ "app682680.PlaylistManager.extra.FILENAME",
												filename);
								broadcastManager.sendBroadcast(broadcast);
							}
						} else {
							/* cancelled loading */
							setStatus(PlaylistStatus.CANCELLED_LOADING);
							broadcastError(filename, null);
						}
					} else {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					}
				} else {
					/*
					 * no filename is an error which needs handling (should
					 * never happen!)
					 */
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				}
			} else if (("com.mivorio.dev666623.app682680."
					+ "Radio191257.PlaylistManager.action.EXPAND")
					.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				// Taken once as a local, so the whole expansion works on one playlist even if
				// currentPlaylist is replaced meanwhile.
				Playlist playlist = currentPlaylist;
				if (playlist != null) {
					String plId = playlist.id;
					Playlist expandedPlaylist = null;
					// Each of the four extras names a string-array resource read with
					// getStringArray below, so each must be given; the default of 0 names no
					// resource.
					int filesId = intent.getIntExtra("com.mivorio.dev666623."
							+ "app682680.PlaylistManager.extra.FILES_RES_ID", 0);
					int titlesId = intent
							.getIntExtra(
									"com.mivorio.dev666623."
											+ "app682680.PlaylistManager.extra.TITLES_RES_ID",
									0);
					int descriptionsId = intent.getIntExtra(
							"com.mivorio.dev666623."
									+ "app682680.PlaylistManager.extra."
									+ "DESCRIPTIONS_RES_ID", 0);
					int trackTypesId = intent
							.getIntExtra("com.mivorio.dev666623."
									+ "app682680.PlaylistManager.extra."
									+ "TRACK_TYPES_RES_ID", 0);
					String filename = intent
							.getStringExtra("com.mivorio.dev666623."
									+ "app682680.PlaylistManager.extra.FILENAME");
					// True only when the flag extra is set and the filename is not the empty
					// string.
					boolean saveAfterExpanding = !"".equals(filename)
							&& intent.getBooleanExtra("com.mivorio.dev666623."
									+ "app682680.PlaylistManager.extra."
									+ "SAVE_AFTER_EXPANDING", false);

					/*
					 * we check to see if this operation has been cancelled or
					 * if the current playlist is invalid...
					 */
					if (!cancelled && playlist != null) {
						Resources resources = this.getResources();
						if (resources != null) {
							// Stored in the field before expand runs so that CANCEL or onDestroy
							// can call cancel on it.
							expander = new Playlist.PlaylistExpander(
									playlist.id, playlist.title);
							if (expander != null) {
								String[] arrFiles = resources.getStringArray(filesId);
								String[] arrTitles = resources.getStringArray(titlesId);
								String[] arrDescriptions = resources.getStringArray(descriptionsId);
								String[] arrTrackTypes = resources.getStringArray(trackTypesId);
								expander.description = playlist.description;
								expander.author = playlist.author;
								expander.category = playlist.category;
								expander.imageUrl = playlist.imageUrl;
								expandedPlaylist = expander.expand(arrFiles, arrTitles, arrDescriptions, arrTrackTypes).build();
							}
						}
					} else {
						/* we got a cancel before starting expansion */
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlist.id);
						return;
					}
					// Cancellation is checked before the result, so a cancelled expander yields
					// CANCELLED_EXPANDING even if a playlist was built.
					if (expander != null && expander.isCancelled()) {
						/* playlist expansion has been cancelled */
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, plId);
					} else if (expandedPlaylist != null) {
						/* playlist expansion has been completed */
						setStatus(PlaylistStatus.EXPANDED);
						// AudioService is told before the broadcast goes out and before the
						// optional save, which then moves status on to SAVING and SAVED or
						// ERROR_SAVING.
						AudioService.onPlaylistExpanded(expandedPlaylist);

						if (expandedPlaylist != null) {
							Intent broadcast = new Intent();
							broadcast
									.setAction("com.mivorio.dev666623."
											+ "app682680.Radio191257.PlaylistManager."
											+ "broadcast.PLAYLIST_EXPANDED");
							broadcast.addCategory(Intent.CATEGORY_DEFAULT);
							currentPlaylist = expandedPlaylist;
							broadcast
									.putExtra(
											"com.mivorio.dev666623."
													+ "app682680.PlaylistManager.extra.PLAYLIST_ID",
											expandedPlaylist.id);
							broadcastManager.sendBroadcast(broadcast);
						}
						if (saveAfterExpanding) {
							savePlaylist(expandedPlaylist, filename);
						}
					} else if (expandedPlaylist == null) {
						/* got an error while expanding */
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, plId);
					}
				} else {
					/* no current playlist to expand */
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			} else if (("com.mivorio.dev666623.app682680."
					+ "Radio191257.PlaylistManager.action.SAVE").equals(action)) {
				// SAVE writes whatever currentPlaylist holds; when it is null, savePlaylist
				// reports ERROR_SAVING.
				setStatus(PlaylistStatus.SAVING);
				String filename = intent.getStringExtra("com.mivorio.dev666623."
						+ "app682680.PlaylistManager.extra.FILENAME");
				Playlist playlist = currentPlaylist;
				savePlaylist(playlist, filename);
			} else if (("com.mivorio.dev666623.app682680."
					+ "Radio191257.PlaylistManager.action.CANCEL")
					.equals(action)) {
				/* cancelling is handled in onStartCommand */
			}
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// Runs on the main thread when the intent arrives, before it is queued, so CANCEL can
		// reach work already running on the worker thread; the intent is still passed to super and
		// later reaches onHandleIntent, which does nothing for it.
		if (intent != null) {
			if (("com.mivorio.dev666623.app682680.Radio191257."
					+ "PlaylistManager.action.CANCEL").equals(intent
					.getAction())) {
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
