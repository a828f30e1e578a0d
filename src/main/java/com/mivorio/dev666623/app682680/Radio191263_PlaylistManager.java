/*
 * Runs playlist work on the IntentService worker thread: onHandleIntent takes LOAD, EXPAND and
 * SAVE intents one at a time and hands them to loadPlaylist, to an in-place expansion from
 * string-array resources, or to savePlaylist. Each step records its progress through setStatus,
 * both in a volatile field and in private shared preferences, so the static helpers such as
 * getStatus and isExpanding can read it from any context without a service instance. Results go
 * out as local broadcasts carrying the filename, the playlist id or the status name. The loaded or
 * expanded playlist is kept in the static currentPlaylist, which EXPAND and SAVE read, so one of
 * those must have succeeded first. CANCEL is handled in onStartCommand on the main thread, which
 * flags the service and cancels the active loader or expander before stopping it.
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

/**
 An {@link IntentService} subclass for loading / expanding / saving a playlist in a background thread.
 */
public class Radio191263_PlaylistManager extends IntentService {
	/**
	 * Written by onStartCommand on the main thread and read by onHandleIntent on the worker
	 * thread, hence volatile; the shown code only ever sets it to true, and a new service instance
	 * starts with false.
	 */
	private volatile boolean cancelled;
	/**
	 * Static, so it survives the service stopping; EXPAND and SAVE both start from this value and
	 * do nothing useful while it is null.
	 */
	private static Playlist currentPlaylist;        // the most recently loaded or expanded playlist
	/**
	 * Mirrors the last setStatus value; broadcastError and the PLAYLIST_NOT_LOADED broadcast copy
	 * its name into the STATUS extra, and onDestroy checks it for SAVING.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Used both for loading and for saving, and volatile because onStartCommand and onDestroy set
	 * its state to CANCELLED from the main thread while the worker is using it.
	 */
	private volatile Playlist.PlaylistLoader playlistLoader;
	private volatile Playlist.PlaylistExpander playlistExpander;
	/**
	 * Assigned in onCreate; every broadcast in this class goes through it, so only receivers
	 * inside the app get them.
	 */
	private LocalBroadcastManager broadcastManager;

	// -----------------------------------------------------------------------------------------------------------------
	public Radio191263_PlaylistManager() {
		// The name given to the superclass names the worker thread.
		super("Radio191263_PlaylistManager");

	}

	// -----------------------------------------------------------------------------------------------------------------
	// builds an intent that makes the service load the given playlist file; a max age of zero accepts any age
	static Intent buildLoadIntent(Context context, String filename) {
		// These strings must match the ones onHandleIntent compares against, character for
		// character; the explicit 0L replaces the one-day default that onHandleIntent would
		// otherwise use.
		String action = "com.mivorio.dev666623.app682680.Radio191263.PlaylistManager.action.LOAD";
		Intent intent = new Intent(action, null, context, Radio191263_PlaylistManager.class);
		intent.putExtra("com.mivorio.dev666623.app682680.PlaylistManager.extra.FILENAME", filename);
		intent.putExtra("com.mivorio.dev666623.app682680.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
		return intent;
	}

	// -----------------------------------------------------------------------------------------------------------------
	private Playlist loadPlaylist(String filename, long maxAgeMillis) {
		// Returns a playlist only when the loader succeeds and the data passes the age check;
		// otherwise it returns null and the status records why. The do/while(false) lets each
		// failure break out to the single return at the end.
		Playlist playlist = null;

		// try to load the new playlist from the given file
		playlistLoader = new Playlist.PlaylistLoader();
		if (playlistLoader != null) {
			try {
				// The clock is read before loading starts, and age is measured from it back to the
				// loader's timestamp. For example, with maxAgeMillis 86400000 and data stamped
				// three hours earlier, age is 10800000 and the load is FRESH. A timestamp later
				// than the clock gives a negative age, which counts as STALE unless maxAgeMillis
				// is 0 or less.
				long freshness = System.currentTimeMillis();
				playlistLoader.load(this, filename);
				do {
					// A cancelled loader breaks out without changing the status, so LOADING stays
					// in place until onHandleIntent's cancel check reports CANCELLED_LOADING.
					if (playlistLoader.isCancelled()) {
						break;
					}

					if (playlistLoader.hasFailed()) {
						setStatus(PlaylistStatus.ERROR_LOADING);
						break;
					}

					// check the age (freshness) of the playlist
					long age = freshness - playlistLoader.timestamp;
					if (maxAgeMillis <= 0 || (age >= 0 && age <= maxAgeMillis)) {
						// build the playlist from the loaded data
						playlist = playlistLoader.getPlaylist(this);

						setStatus(PlaylistStatus.FRESH);
						// AudioService is told before the method returns, while currentPlaylist is
						// only updated later by onHandleIntent, and only if the load was not
						// cancelled.
						AudioService.onPlaylistLoaded(playlist);

						return playlist;
					} else {
						// The playlist stays null, so onHandleIntent sends PLAYLIST_NOT_LOADED
						// with STALE as its status.
						setStatus(PlaylistStatus.STALE);
					}
				} while (false);
			} catch (FileNotFoundException e) {
				// This catch must come before the IOException one because FileNotFoundException is
				// a subclass; in the other order a missing file would be reported as
				// ERROR_LOADING.
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}

		return playlist;
	}

	// the value of the current status is stored in shared preferences.  use this to get the status.
	static PlaylistStatus getStatus(ContextWrapper context) {
		// Reads the same preferences file and STATUS key that setStatus writes, and returns
		// UNKNOWN when the key is absent. A stored name that is not a PlaylistStatus constant
		// makes valueOf throw IllegalArgumentException.
		PlaylistStatus result = PlaylistStatus.UNKNOWN;
		SharedPreferences preferences = context.getSharedPreferences("com.mivorio.dev666623.app682680.Radio191263.PlaylistManager", MODE_PRIVATE);
		if (preferences != null) {
			if (preferences.contains("STATUS")) {
				String name = preferences.getString("STATUS", PlaylistStatus.UNKNOWN.name());
				result = PlaylistStatus.valueOf(name);
			}
		}
		return result;
	}

	// -----------------------------------------------------------------------------------------------------------------
	public static String getActionPrefix() {
		// Action and broadcast strings in this class start with this prefix, for example the LOAD
		// action and the ERROR broadcast. The extra keys use a different prefix without the
		// Radio191263 segment.
		return "com.mivorio.dev666623.app682680.Radio191263.PlaylistManager.";
	}

	// -----------------------------------------------------------------------------------------------------------------
	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}

	// -----------------------------------------------------------------------------------------------------------------
	private void savePlaylist(Playlist playlist, String filename) {
		// Requires a non-null playlist and a non-empty filename; when either check fails, or save
		// throws IOException, success stays false and control falls through to ERROR_SAVING and an
		// error broadcast.
		boolean success = false;

		if (playlist != null && filename != null && !"".equals(filename)) {
			setStatus(PlaylistStatus.SAVING);

			// first create the writer for this playlist
			playlistLoader = new Playlist.PlaylistLoader(playlist);
			if (playlistLoader != null) {
				try {
					playlistLoader.save(this, filename);
					setStatus(PlaylistStatus.SAVED);
					success = true;
				} catch (IOException e) {
					e.printStackTrace();
				}
			} else {
				return;
			}

			if (success) {
				Intent updateIntent = new Intent();
				updateIntent.setAction("com.mivorio.dev666623.app682680.Radio191263.PlaylistManager.broadcast.PLAYLIST_SAVED");
				updateIntent.addCategory(Intent.CATEGORY_DEFAULT);
				updateIntent.putExtra("com.mivorio.dev666623.app682680.PlaylistManager.extra.FILENAME", filename);
				broadcastManager.sendBroadcast(updateIntent);
				return;
			}
		}

		// there was an error of some kind
		setStatus(PlaylistStatus.ERROR_SAVING);
		// The filename may be null here when that was the reason for failing, and broadcastError
		// then leaves the FILENAME extra out.
		broadcastError(filename, null);
		return;
	}

	// -----------------------------------------------------------------------------------------------------------------
	private void setStatus(PlaylistStatus status) {
		// The field is updated first, and the value is then persisted with commit, which writes
		// synchronously, so a getStatus call elsewhere sees the new value once this returns.
		this.status = status;

		SharedPreferences preferences = getSharedPreferences("com.mivorio.dev666623.app682680.Radio191263.PlaylistManager", MODE_PRIVATE);
		SharedPreferences.Editor editor = preferences != null ? preferences.edit() : null;
		if (editor != null) {
			editor.putString("STATUS", status.name());
			editor.commit();
		}
	}

	// -----------------------------------------------------------------------------------------------------------------
	private void broadcastError(String filename, String playlistId) {
		// The STATUS extra comes from the field, so each caller sets the specific error status
		// before calling this; the FILENAME and PLAYLIST_ID extras are added only when non-null.
		Intent updateIntent = new Intent();
		updateIntent.setAction("com.mivorio.dev666623.app682680.Radio191263.PlaylistManager.broadcast.ERROR");
		updateIntent.addCategory(Intent.CATEGORY_DEFAULT);
		updateIntent.putExtra("com.mivorio.dev666623.app682680.PlaylistManager.extra.STATUS", status.name());
		if (filename != null) {
			updateIntent.putExtra("com.mivorio.dev666623.app682680.PlaylistManager.extra.FILENAME", filename);
		}
		if (playlistId != null) {
			updateIntent.putExtra("com.mivorio.dev666623.app682680.PlaylistManager.extra.PLAYLIST_ID", playlistId);
		}
		broadcastManager.sendBroadcast(updateIntent);
	}

	// -----------------------------------------------------------------------------------------------------------------
	// has access to the results of the load / expand operation that just finished
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	// -----------------------------------------------------------------------------------------------------------------
	static boolean isExpanding(ContextWrapper context) {
		// These checks read the persisted status, not the field, so a status left behind by an
		// earlier service instance still counts until setStatus overwrites it.
		PlaylistStatus status = getStatus(context);
		return (status == PlaylistStatus.EXPANDING);
	}

	// -----------------------------------------------------------------------------------------------------------------
	static boolean isLoadingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = getStatus(context);
		return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
	}

	// -----------------------------------------------------------------------------------------------------------------
	static boolean isSavingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = getStatus(context);
		return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
	}

	// -----------------------------------------------------------------------------------------------------------------
	@Override
	public void onCreate() {
		super.onCreate();

		// Created here because onHandleIntent, which sends every broadcast, only runs after
		// onCreate.
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	// -----------------------------------------------------------------------------------------------------------------
	@Override
	public void onDestroy() {
		// While a save is in progress the loader's state is left untouched, so the save keeps
		// running; a running or pending expander is cancelled regardless of status.
		if (status != PlaylistStatus.SAVING) {
			if (playlistLoader != null && (playlistLoader.isPending() || playlistLoader.isRunning())) {
				playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}
		}
		if (playlistExpander != null && (playlistExpander.isPending() || playlistExpander.isRunning())) {
			playlistExpander.cancel();
		}

		super.onDestroy();
	}

	// -----------------------------------------------------------------------------------------------------------------
	@Override
	protected void onHandleIntent(Intent intent) {
		// The superclass calls this on its worker thread, one queued intent at a time.
		if (intent != null) {
			String action = intent.getAction();

			if ("com.mivorio.dev666623.app682680.Radio191263.PlaylistManager.action.LOAD".equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				String filename = intent.getStringExtra("com.mivorio.dev666623.app682680.PlaylistManager.extra.FILENAME");
				// defaults to one day
				long maxAgeMillis = intent.getLongExtra("com.mivorio.dev666623.app682680.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000L);
				Playlist playlist = null;
				// A missing or empty filename is reported as ERROR_LOADING through an error
				// broadcast, and no load is attempted.
				if (filename != null && !"".equals(filename)) {
					playlist = loadPlaylist(filename, maxAgeMillis);
				} else {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
					return;
				}
				// if the user cancelled loading, report that instead of the result
				if (cancelled || (playlistLoader != null && playlistLoader.isCancelled())
						|| (playlistExpander != null && playlistExpander.isCancelled())) {
					// A cancel wins even if a playlist was loaded: the result is dropped and
					// currentPlaylist keeps its previous value.
					setStatus(PlaylistStatus.CANCELLED_LOADING);
					broadcastError(filename, null);
					return;
				}
				if (playlist != null) {
					if (playlist != null) {
						Intent updateIntent = new Intent();
						updateIntent.setAction("com.mivorio.dev666623.app682680.Radio191263.PlaylistManager.broadcast.PLAYLIST_LOADED");
						updateIntent.addCategory(Intent.CATEGORY_DEFAULT);
						// currentPlaylist is set before the broadcast goes out, so a receiver that
						// calls getCurrentPlaylist gets this playlist.
						setCurrentPlaylist(playlist);
						updateIntent.putExtra("com.mivorio.dev666623.app682680.PlaylistManager.extra.FILENAME", filename);
						updateIntent.putExtra("com.mivorio.dev666623.app682680.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
						broadcastManager.sendBroadcast(updateIntent);
					}
					return;
				} else {
					Intent updateIntent = new Intent();
					updateIntent.setAction("com.mivorio.dev666623.app682680.Radio191263.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
					updateIntent.addCategory(Intent.CATEGORY_DEFAULT);
					// Here the status is the one loadPlaylist left behind, which is STALE,
					// NOT_FOUND or ERROR_LOADING.
					updateIntent.putExtra("com.mivorio.dev666623.app682680.PlaylistManager.extra.STATUS", status.name());
					updateIntent.putExtra("com.mivorio.dev666623.app682680.PlaylistManager.extra.FILENAME", filename);
					broadcastManager.sendBroadcast(updateIntent);
					return;
				}
			} else if ("com.mivorio.dev666623.app682680.Radio191263.PlaylistManager.action.EXPAND".equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);

				// EXPAND needs an earlier successful load or expansion; when currentPlaylist is
				// null it is reported as ERROR_EXPANDING with neither a filename nor an id.
				Playlist sourcePlaylist = currentPlaylist;
				if (sourcePlaylist != null) {
					String playlistId = sourcePlaylist.id;
					// A missing resource id defaults to 0, and getStringArray throws
					// Resources.NotFoundException for an id it cannot find.
					int filesResId = intent.getIntExtra("com.mivorio.dev666623.app682680.PlaylistManager.extra.FILES_RES_ID", 0);
					int titlesResId = intent.getIntExtra("com.mivorio.dev666623.app682680.PlaylistManager.extra.TITLES_RES_ID", 0);
					int descriptionsResId = intent.getIntExtra("com.mivorio.dev666623.app682680.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
					int trackTypesResId = intent.getIntExtra("com.mivorio.dev666623.app682680.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
					String filename = intent.getStringExtra("com.mivorio.dev666623.app682680.PlaylistManager.extra.FILENAME");
					// A null filename passes the emptiness test, so a true SAVE_AFTER_EXPANDING
					// flag with no filename reaches savePlaylist, which then reports ERROR_SAVING.
					boolean saveAfterExpanding = ((!"".equals(filename) && intent.getBooleanExtra("com.mivorio.dev666623.app682680.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false)));

					Playlist playlist = null;
					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, sourcePlaylist.id);
						return;
					} else if (sourcePlaylist != null) {
						Resources resources = getResources();
						if (resources != null) {
							playlistExpander = new Playlist.PlaylistExpander(sourcePlaylist.id, sourcePlaylist.title);
							if (playlistExpander != null) {
								String[] files = resources.getStringArray(filesResId);
								String[] titles = resources.getStringArray(titlesResId);
								String[] descriptions = resources.getStringArray(descriptionsResId);
								String[] trackTypes = resources.getStringArray(trackTypesResId);
								// build the expanded playlist from the resource arrays
								playlistExpander.creator = sourcePlaylist.creator;
								playlistExpander.image = sourcePlaylist.image;
								playlistExpander.info = sourcePlaylist.info;
								playlistExpander.location = sourcePlaylist.location;
								playlist = playlistExpander.expand(files, titles, descriptions, trackTypes).build();
							}
						}
					}

					// don't save playlist if the user cancels
					if (playlistExpander != null && playlistExpander.isCancelled()) {
						// This check runs before EXPANDED is set, so a cancelled expansion is
						// never reported as expanded and is never saved.
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
						return;
					}

					// now that we have successfully expanded the current playlist, save it as the new current playlist
					if (playlist != null) {
						setStatus(PlaylistStatus.EXPANDED);
						// The expanded playlist is passed.
						AudioService.onPlaylistExpanded(playlist);
					} else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, playlistId);
						return;
					}

					if (playlist != null) {
						Intent updateIntent = new Intent();
						updateIntent.setAction("com.mivorio.dev666623.app682680.Radio191263.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
						updateIntent.addCategory(Intent.CATEGORY_DEFAULT);
						// Replacing currentPlaylist means a later SAVE or EXPAND works on the
						// expanded list. PLAYLIST_EXPANDED goes out before the optional save, so a
						// receiver may see the status already switched to SAVING.
						currentPlaylist = playlist;
						updateIntent.putExtra("com.mivorio.dev666623.app682680.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
						broadcastManager.sendBroadcast(updateIntent);
					}
					if (saveAfterExpanding) {
						savePlaylist(playlist, filename);
					}
					return;
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
					return;
				}
			} else if ("com.mivorio.dev666623.app682680.Radio191263.PlaylistManager.action.SAVE".equals(action)) {
				// SAVE writes whatever currentPlaylist holds; if that is null, savePlaylist
				// reports ERROR_SAVING.
				setStatus(PlaylistStatus.SAVING);
				Playlist playlist = currentPlaylist;
				String filename = intent.getStringExtra("com.mivorio.dev666623.app682680.PlaylistManager.extra.FILENAME");
				savePlaylist(playlist, filename);
				return;
			} else if ("com.mivorio.dev666623.app682680.Radio191263.PlaylistManager.action.CANCEL".equals(action)) {
				// When a CANCEL intent reaches the worker, there is nothing left to do here; its
				// effect already happened in onStartCommand.
				return;
			}
		}
	}

	// -----------------------------------------------------------------------------------------------------------------
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			String action = intent.getAction();
			// onStartCommand runs on the main thread before the intent is queued, so CANCEL can
			// act while another job is still running on the worker. The super call still queues
			// the CANCEL intent afterwards.
			if ("com.mivorio.dev666623.app682680.Radio191263.PlaylistManager.action.CANCEL".equals(action)) {
				cancelled = true;
				if (playlistLoader != null) {
					playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}
				if (playlistExpander != null) {
					playlistExpander.cancel();
				}
				stopSelf();
			}
		}
		return super.onStartCommand(intent, flags, startId);
	}
}
