/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread,
 * reports each outcome through local broadcasts, and stores a PlaylistStatus in private shared
 * preferences so the static query methods can read it from any context. onHandleIntent dispatches
 * on the action: LOAD reads a file through Playlist.PlaylistLoader and checks its age, EXPAND
 * builds a larger playlist from four string-array resources through Playlist.PlaylistExpander, and
 * SAVE writes the current playlist. The loaded or expanded playlist sits in a static field shared
 * with callers. ACTION_CANCEL is acted on in onStartCommand, on the main thread, by setting a flag
 * and cancelling any live loader or expander.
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

public class Radio191282_PlaylistManager extends IntentService {
	final static private String PREFS = "com.mivorio.dev666623.app682680.Radio191282.PlaylistManager";
	/**
	 * One day: 1000 * 60 * 60 * 24 = 86,400,000 ms. It applies only when a LOAD intent lacks
	 * EXTRA_MAX_AGE_MILLISECS.
	 */
	final static private long DEFAULT_MAX_AGE_MILLISECS = 1000 * 60 * 60 * 24;
	final static private String PREFS_STATUS_KEY = "STATUS";
	final static public String EXTRA_STATUS = "com.mivorio.dev666623.app682680.PlaylistManager.extra.STATUS";
	final static public String EXTRA_FILENAME = "com.mivorio.dev666623.app682680.PlaylistManager.extra.FILENAME";
	final static public String EXTRA_PLAYLIST_ID = "com.mivorio.dev666623.app682680.PlaylistManager.extra.PLAYLIST_ID";
	final static public String EXTRA_MAX_AGE_MILLISECS = "com.mivorio.dev666623.app682680.PlaylistManager.extra.MAX_AGE_MILLISECS";
	final static public String ACTION_LOAD = "com.mivorio.dev666623.app682680.Radio191282.PlaylistManager.action.LOAD";
	final static public String ACTION_EXPAND = "com.mivorio.dev666623.app682680.Radio191282.PlaylistManager.action.EXPAND";
	final static public String ACTION_SAVE = "com.mivorio.dev666623.app682680.Radio191282.PlaylistManager.action.SAVE";
	final static public String ACTION_CANCEL = "com.mivorio.dev666623.app682680.Radio191282.PlaylistManager.action.CANCEL";
	final static public String BROADCAST_PLAYLIST_LOADED = "com.mivorio.dev666623.app682680.Radio191282.PlaylistManager.broadcast.PLAYLIST_LOADED";
	final static public String BROADCAST_PLAYLIST_NOT_LOADED = "com.mivorio.dev666623.app682680.Radio191282.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	final static public String BROADCAST_PLAYLIST_SAVED = "com.mivorio.dev666623.app682680.Radio191282.PlaylistManager.broadcast.PLAYLIST_SAVED";
	final static public String BROADCAST_PLAYLIST_EXPANDED = "com.mivorio.dev666623.app682680.Radio191282.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	final static public String BROADCAST_ERROR = "com.mivorio.dev666623.app682680.Radio191282.PlaylistManager.broadcast.ERROR";
	final static public String EXTRA_FILES_RES_ID = "com.mivorio.dev666623.app682680.PlaylistManager.extra.FILES_RES_ID";
	final static public String EXTRA_TITLES_RES_ID = "com.mivorio.dev666623.app682680.PlaylistManager.extra.TITLES_RES_ID";
	final static public String EXTRA_DESCRIPTIONS_RES_ID = "com.mivorio.dev666623.app682680.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	final static public String EXTRA_TRACK_TYPES_RES_ID = "com.mivorio.dev666623.app682680.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	final static public String EXTRA_SAVE_AFTER_EXPANDING = "com.mivorio.dev666623.app682680.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

	private LocalBroadcastManager broadcastManager;
	/**
	 * These fields are volatile because onHandleIntent writes them on the worker thread, while
	 * onStartCommand and onDestroy read them on the main thread to cancel work.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistExpander expander;
	/**
	 * Only ever set to true, so it stays set for the lifetime of this service instance.
	 */
	private volatile boolean cancelled;
	/**
	 * Static, so it outlives any one service instance and is visible to callers without a service
	 * reference.
	 */
	static private Playlist currentPlaylist;

	public Radio191282_PlaylistManager() {
		super("Radio191282_PlaylistManager");
	}

	/**
	 * A max age of 0 makes loadPlaylist skip the staleness check, so a saved file is accepted
	 * whatever its timestamp.
	 */
	static Intent createLoadIntent(Context context, String filename) {
		Intent intent = new Intent(ACTION_LOAD, null, context, Radio191282_PlaylistManager.class);

		intent.putExtra(EXTRA_FILENAME, filename);
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return intent;
	}

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}

	/**
	 * Returns UNKNOWN when nothing has been stored yet. setStatus stores stat.name(), which
	 * valueOf maps back to the enum.
	 */
	static PlaylistStatus getStatus(ContextWrapper context) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences sharedPreferences = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);

		if (sharedPreferences != null && sharedPreferences.contains(PREFS_STATUS_KEY)) {
			status = PlaylistStatus.valueOf(sharedPreferences.getString(PREFS_STATUS_KEY, PlaylistStatus.UNKNOWN.name()));
		}
		return status;
	}

	static boolean isExpanding(ContextWrapper context) {
		return getStatus(context) == PlaylistStatus.EXPANDING;
	}

	static boolean isLoadingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = getStatus(context);
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}

	static boolean isSavingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = getStatus(context);
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}

	/**
	 * This is the common prefix of the ACTION_ and BROADCAST_ strings. The EXTRA_ constants lack
	 * the "Radio191282." segment and do not share it.
	 */
	static public String getPrefix() {
		return "com.mivorio.dev666623.app682680.Radio191282.PlaylistManager.";
	}

	@Override
	public void onCreate() {
		super.onCreate();
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// The loader is left alone while SAVING, so destroying the service does not abandon a save
		// in progress. A load or expansion still pending or running is cancelled.
		if (status != PlaylistStatus.SAVING && loader != null && (loader.isPending() || loader.isRunning())) {
			loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		}
		if (expander != null && (expander.isPending() || expander.isRunning())) {
			expander.cancel();
		}
		super.onDestroy();
	}

	/**
	 * Returns null when the file is stale, missing, failed or cancelled, and records the matching
	 * status. Example: with maxAgeMillis 86,400,000 and a file stamped 25 hours before timeNow,
	 * age is 90,000,000 and the result is STALE. A timestamp in the future gives a negative age
	 * and is also STALE. When the load is cancelled, no status is set here, and the status stays
	 * LOADING.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillis) {
		Playlist playlist = null;

		loader = new Playlist.PlaylistLoader();
		if (loader != null) {
			try {
				long timeNow = System.currentTimeMillis();

				loader.load(this, filename);
				if (!loader.isCancelled() && !loader.hasFailed()) {
					long age = timeNow - loader.timestamp;
					if (maxAgeMillis > 0 && (age < 0 || age > maxAgeMillis)) {
						setStatus(PlaylistStatus.STALE);
						playlist = null;
					}
					else {
						playlist = loader.getPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
						// AudioService is told before the caller sends BROADCAST_PLAYLIST_LOADED.
						AudioService.onPlaylistLoaded(playlist);
					}
				}
				else if (loader.hasFailed()) {
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
			} catch (FileNotFoundException fnf) {
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return playlist;
	}
	
	/**
	 * On success it broadcasts PLAYLIST_SAVED and returns early. A null playlist, a null or empty
	 * filename, or an IOException all end in ERROR_SAVING and an error broadcast carrying the
	 * filename, which may be null. The SAVING status set here is what onDestroy checks to spare
	 * the saving loader.
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		if (playlist != null && filename != null && !"".equals(filename)) {
			setStatus(PlaylistStatus.SAVING);
			loader = new Playlist.PlaylistLoader(playlist);
			if (loader != null) {
				try {
					loader.save(this, filename);
					setStatus(PlaylistStatus.SAVED);

					Intent intent = new Intent();
					intent.setAction(BROADCAST_PLAYLIST_SAVED);
					intent.addCategory(Intent.CATEGORY_DEFAULT);
					intent.putExtra(EXTRA_FILENAME, filename);
					broadcastManager.sendBroadcast(intent);
					return;
				}
				catch (IOException io) {
					io.printStackTrace();
				}
			}
			setStatus(PlaylistStatus.ERROR_SAVING);
		}
		else {
			setStatus(PlaylistStatus.ERROR_SAVING);
		}
		broadcastError(filename, null);
	}
	
	/**
	 * commit() writes synchronously, so a getStatus call made right after this returns already
	 * sees the new value.
	 */
	private void setStatus(PlaylistStatus stat) {
		status = stat;
		SharedPreferences sharedPreferences = getSharedPreferences(PREFS, Context.MODE_PRIVATE);
		if (sharedPreferences != null) {
			SharedPreferences.Editor editor = sharedPreferences.edit();
			if (editor != null) {
				editor.putString(PREFS_STATUS_KEY, stat.name());
				editor.commit();
			}
		}
	}
	
	/**
	 * The status name lets receivers tell which failure happened. The filename and playlist id are
	 * added only when they are non-null.
	 */
	private void broadcastError(String filename, String playlistId) {
		Intent intent = new Intent();
		intent.setAction(BROADCAST_ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_STATUS, status.name());
		if (filename != null) {
			intent.putExtra(EXTRA_FILENAME, filename);
		}
		if (playlistId != null) {
			intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		broadcastManager.sendBroadcast(intent);
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();

			if (ACTION_LOAD.equals(action)) {
				// Setting LOADING first makes isLoadingOrExpanding report true for the whole load.
				setStatus(PlaylistStatus.LOADING);
				
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				final long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DEFAULT_MAX_AGE_MILLISECS);

				if (filename == null || "".equals(filename)) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
					return;
				}
				Playlist playlist = loadPlaylist(filename, maxAgeMillis);
				// This check runs after loading, so a cancelled load reports CANCELLED_LOADING in
				// place of whatever loadPlaylist set. An expander cancelled earlier in this
				// instance also counts.
				if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
					setStatus(PlaylistStatus.CANCELLED_LOADING);
					broadcastError(filename, null);
					return;
				}
				if (playlist != null) {
					if (playlist != null) {
						Intent loadedI = new Intent();
						loadedI.setAction(BROADCAST_PLAYLIST_LOADED);
						loadedI.addCategory(Intent.CATEGORY_DEFAULT);
						// The shared current playlist is replaced only when a load succeeds.
						currentPlaylist = playlist;
						loadedI.putExtra(EXTRA_FILENAME, filename);
						loadedI.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
						broadcastManager.sendBroadcast(loadedI);
					}
				}
				else {
					Intent notLoadedI = new Intent();
					notLoadedI.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
					notLoadedI.addCategory(Intent.CATEGORY_DEFAULT);
					// The status tells receivers why nothing loaded, for example STALE, NOT_FOUND
					// or ERROR_LOADING.
					notLoadedI.putExtra(EXTRA_STATUS, status.name());
					notLoadedI.putExtra(EXTRA_FILENAME, filename);
					broadcastManager.sendBroadcast(notLoadedI);
					return;
				}
			}
			else if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				
				// Expansion needs a playlist that an earlier LOAD or setCurrentPlaylist left in
				// the static field.
				Playlist playlist = getCurrentPlaylist();
				Playlist expandedPlaylist = null;
				String playlistId = null;
				boolean save = false;
				String filename = null;

				if (playlist == null) {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
					return;
				}
				playlistId = playlist.id;

				// Each id defaults to 0 when the extra is missing. Callers must supply all four
				// ids for getStringArray to find real arrays.
				int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
				int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
				int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
				int typesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
				filename = intent.getStringExtra(EXTRA_FILENAME);
				// A missing filename extra gives null, which passes this test. If save is
				// requested, savePlaylist then rejects the null filename with ERROR_SAVING.
				if (!"".equals(filename)) {
					save = intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
				}
				if (cancelled) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, playlist.id);
					return;
				}
				else if (playlist != null) {
					Resources resources = getResources();
					if (resources != null) {
						// The expander is stored in the field so a CANCEL or onDestroy can stop it
						// mid-expansion. It takes the source playlist's id, title, group, category
						// and description.
						expander = new Playlist.PlaylistExpander(playlist.id, playlist.title);
						if (expander != null) {
							String[] files = resources.getStringArray(filesResId);
							String[] titles = resources.getStringArray(titlesResId);
							String[] descriptions = resources.getStringArray(descriptionsResId);
							String[] types = resources.getStringArray(typesResId);
							expander.playlistGroupId = playlist.playlistGroupId;
							expander.category = playlist.category;
							expander.groupName = playlist.groupName;
							expander.description = playlist.description;

							expandedPlaylist = expander
								.expand(files, titles, descriptions, types)
								.build();
						}
					}
				}
				// A cancellation during expansion wins even if build() returned a playlist.
				if (expander != null && expander.isCancelled()) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, playlistId);
					return;
				}
				if (expandedPlaylist != null) {
					// The order is: status EXPANDED, AudioService notified, shared playlist
					// replaced, broadcast sent, then an optional save that moves the status on to
					// SAVING and then SAVED or ERROR_SAVING.
					setStatus(PlaylistStatus.EXPANDED);
					// The playlist passed here is the expanded one, expandedPlaylist.
					AudioService.onPlaylistExpanded(expandedPlaylist);
					if (expandedPlaylist != null) {
						Intent loadedIntent = new Intent();
						loadedIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
						loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
						currentPlaylist = expandedPlaylist;
						loadedIntent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
						broadcastManager.sendBroadcast(loadedIntent);
					}
					if (save) {
						savePlaylist(expandedPlaylist, filename);
						return;
					}
				}
				else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, playlistId);
					return;
				}
			}
			else if (ACTION_SAVE.equals(action)) {	
				// savePlaylist sets SAVING again itself. Setting it here only matters if it
				// rejects its arguments at once.
				setStatus(PlaylistStatus.SAVING);
				
				savePlaylist(
						getCurrentPlaylist(),
						intent.getStringExtra(EXTRA_FILENAME));
			}
			else if (ACTION_CANCEL.equals(action)) {
				// cancelling is handled in onStartCommand
			}
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// onStartCommand runs on the main thread before the intent joins the worker queue. This
		// lets CANCEL act while an earlier intent is still being handled. super still queues the
		// CANCEL intent, and onHandleIntent ignores it.
		if (intent != null) {
			final String action = intent.getAction();
			
			if (ACTION_CANCEL.equals(action)) {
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
