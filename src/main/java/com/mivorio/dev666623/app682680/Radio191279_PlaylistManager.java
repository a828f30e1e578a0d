/*
 * Runs playlist load, expand and save requests one at a time on an IntentService worker thread,
 * while cancel requests are caught in onStartCommand on the main thread so they can reach work
 * already in progress. Each step records a PlaylistStatus both in a volatile field and in private
 * SharedPreferences, so the static query helpers can read it from other components even after the
 * service has stopped. Results go out as local broadcasts carrying the status and the filename or
 * playlist id. The most recently loaded or expanded playlist is kept in a static field that expand
 * and save work on, so either one needs a playlist loaded or set beforehand.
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

public class Radio191279_PlaylistManager extends IntentService {

	/**
	 * Actions and extras use different prefixes, so receivers should match on these constants
	 * instead of rebuilding the strings.
	 */
	private static final String ACTION_PREFIX = "com.mivorio.dev666623.app682680.Radio191279.PlaylistManager.";

	private static final String EXTRA_PREFIX = "com.mivorio.dev666623.app682680.PlaylistManager.";

	/**
	 * Name of the private preferences file whose STATUS key setStatus writes and getStatus reads.
	 */
	private static final String PREFS_NAME = "com.mivorio.dev666623.app682680.Radio191279.PlaylistManager";
	
	public static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
	public static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
	public static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
	public static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";

	/**
	 * Sent on any failure or cancellation; it always carries EXTRA_STATUS, plus EXTRA_FILENAME or
	 * EXTRA_PLAYLIST_ID when broadcastError is given them.
	 */
	static final String BROADCAST_ERROR = ACTION_PREFIX + "broadcast.ERROR";
	public static final String BROADCAST_PLAYLIST_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_LOADED";
	public static final String BROADCAST_PLAYLIST_NOT_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
	public static final String BROADCAST_PLAYLIST_EXPANDED = ACTION_PREFIX + "broadcast.PLAYLIST_EXPANDED";
	public static final String BROADCAST_PLAYLIST_SAVED = ACTION_PREFIX + "broadcast.PLAYLIST_SAVED";
	
	public static final String EXTRA_FILENAME = EXTRA_PREFIX + "extra.FILENAME";
	public static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "extra.PLAYLIST_ID";
	public static final String EXTRA_STATUS = EXTRA_PREFIX + "extra.STATUS";
	public static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "extra.MAX_AGE_MILLISECS";
	public static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "extra.FILES_RES_ID";
	public static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "extra.TITLES_RES_ID";
	public static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "extra.DESCRIPTIONS_RES_ID";
	public static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "extra.TRACK_TYPES_RES_ID";
	public static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "extra.SAVE_AFTER_EXPANDING";

	/**
	 * Static so it outlives a single service instance; written by setLastPlaylist and by the
	 * loaded and expanded broadcasts, and read by expand and save.
	 */
	private static Playlist lastPlaylist = null;

	private LocalBroadcastManager broadcaster;

	/**
	 * Volatile because onStartCommand and onDestroy run on the main thread while onHandleIntent
	 * runs on the worker thread.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	private volatile Playlist.PlaylistLoader playlistLoader;
	private volatile Playlist.PlaylistExpander playlistExpander;
	/**
	 * Never reset, so after a cancel any later load or expand handled by this same instance
	 * reports cancellation.
	 */
	private volatile boolean cancelled;
	
	public static String getActionPrefix() {
		return ACTION_PREFIX;
	}
	
	/**
	 * A max age of 0 makes loadPlaylist accept a saved playlist however old; an intent without
	 * this extra falls back to one day in onHandleIntent.
	 */
	static Intent buildLoadIntent(Context context, String filename) {
		Intent intent = new Intent(ACTION_LOAD, null, context, Radio191279_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return intent;
	}
	
	/**
	 * Reads the persisted status, so the answer holds across instances; a missing key gives
	 * UNKNOWN. valueOf throws if the stored string is not a PlaylistStatus name, which setStatus
	 * never writes.
	 */
	static PlaylistStatus getStatus(ContextWrapper context) {
		PlaylistStatus result = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		if (prefs != null) {
			if (prefs.contains("STATUS")) {
				result = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
			}
		}
		return result;
	}
	
	static Playlist getLastPlaylist() {
		return lastPlaylist;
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
	
	static void setLastPlaylist(Playlist playlist) {
		Radio191279_PlaylistManager.lastPlaylist = playlist;
	}
	
	/**
	 * The name passed up is used by IntentService for its worker thread.
	 */
	public Radio191279_PlaylistManager() {
		super("Radio191279_PlaylistManager");
	}
	
	@Override
	public void onCreate() {
		super.onCreate();
		
		// Every broadcast helper sends through this, so it has to exist before onHandleIntent
		// runs.
		broadcaster = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// Cancel is handled here rather than in the queue because the queue would only deliver it
		// after the running request had finished. The loader is stopped by setting its state, the
		// expander through cancel().
		if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
			cancelled = true;
			if (playlistLoader != null) {
				playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}
			if (playlistExpander != null) {
				playlistExpander.cancel();
			}
			stopSelf();
		}
		// The cancel intent is still queued, but onHandleIntent ignores it.
		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		Playlist playlist;
		playlist = null;
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				// Without the extra the default is 1000 * 60 * 60 * 24 = 86,400,000 ms, one day.
				long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 1000 * 60 * 60 * 24);
				// A null or empty filename skips loading and ends in ERROR_LOADING with an error
				// broadcast.
				if (filename != null && !"".equals(filename)) {
					playlist = loadPlaylist(filename, maxAge);
					// Cancellation wins even when a playlist came back; loadPlaylist may already
					// have marked it FRESH and passed it to AudioService, but the status is
					// overwritten and no loaded broadcast is sent.
					if (cancelled
							|| (playlistLoader != null && playlistLoader.isCancelled())
							|| (playlistExpander != null && playlistExpander.isCancelled())) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					} else if (playlist != null) {
						broadcastPlaylistLoaded(filename, playlist);
					} else {
						// Carries whatever status loadPlaylist left, such as STALE, NOT_FOUND or
						// ERROR_LOADING, so receivers can tell why nothing was loaded.
						Intent broadcastIntent = new Intent();
						broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
						broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
						broadcastIntent.putExtra(EXTRA_STATUS, status.name());
						broadcastIntent.putExtra(EXTRA_FILENAME, filename);
						broadcaster.sendBroadcast(broadcastIntent);
					}
				} else {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				}
			} else if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				// A local copy keeps the whole expansion on one playlist even if the static field
				// is replaced meanwhile.
				Playlist lastPlaylist = Radio191279_PlaylistManager.lastPlaylist;
				if (lastPlaylist != null) {
					String laonPlaylistId = lastPlaylist.id;
					// All four resource ids must be supplied; a missing one stays 0, which
					// getStringArray rejects with Resources.NotFoundException.
					int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					String filename = intent.getStringExtra(EXTRA_FILENAME);
					// An empty filename turns saving off; a null one does not, and savePlaylist
					// then rejects it with ERROR_SAVING.
					boolean saveAfterExpanding = "".equals(filename) ? 
							false : intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
					// A cancel that arrived before expansion started is reported here, and the
					// later CANCELLED_EXPANDING check then skips a second report.
					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError((String) null, lastPlaylist.id);
					} else {
						if (lastPlaylist != null) {
							Resources res = getResources();
							if (res != null) {
								// The expander starts from the last playlist's id and title and
								// copies its description, author, image URL and link; expand takes
								// the four arrays and build returns the new playlist.
								playlistExpander = new Playlist.PlaylistExpander(lastPlaylist.id, lastPlaylist.title);
								if (playlistExpander != null) {
									String[] files = res.getStringArray(filesResId);
									String[] titles = res.getStringArray(titlesResId);
									String[] descriptions = res.getStringArray(descriptionsResId);
									String[] trackTypes = res.getStringArray(trackTypesResId);
									playlistExpander.description = lastPlaylist.description;
									playlistExpander.author = lastPlaylist.author;
									playlistExpander.imageUrl = lastPlaylist.imageUrl;
									playlistExpander.link = lastPlaylist.link;
									playlist = playlistExpander.expand(files, titles, descriptions, trackTypes).build();
								}
							}
						}
					}
					if (status == PlaylistStatus.CANCELLED_EXPANDING) {
						// already reported before expanding
					} else if ((playlistExpander != null && playlistExpander.isCancelled())) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError((String) null, laonPlaylistId);
					} else if (playlist != null) {
						setStatus(PlaylistStatus.EXPANDED);
						// The expanded playlist is passed to AudioService, broadcast and becomes
						// lastPlaylist.
						AudioService.onPlaylistExpanded(playlist);
						broadcastPlaylistExpanded(playlist);
						// Saving comes after the expanded broadcast, so the status moves on from
						// EXPANDED to SAVING and then SAVED or ERROR_SAVING.
						if (saveAfterExpanding) {
							savePlaylist(playlist, filename);
						}
					} else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError((String) null, laonPlaylistId);
					}
				} else {
					// With no playlist to expand, the error carries neither filename nor id.
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError((String) null, (String) null);
				}
			} else if (ACTION_SAVE.equals(action)) {
				// savePlaylist sets SAVING again after its checks; it saves the static
				// lastPlaylist, and a null one yields ERROR_SAVING.
				setStatus(PlaylistStatus.SAVING);
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				savePlaylist(lastPlaylist, filename);
			} else if (ACTION_CANCEL.equals(action)) {
				// do nothing, onStartCommand() will handle this action
			}
		}
	}

	private Playlist loadPlaylist(String filename, long maxAge) {
		// Stored in the field so onStartCommand and onDestroy can cancel the load while it runs.
		playlistLoader = new Playlist.PlaylistLoader();
		Playlist result = null;
		if (playlistLoader != null) {
			try {
				// Taken before loading, so time spent reading does not count toward the age. With
				// the one-day default, a playlist saved two hours earlier gives diff 7,200,000 ms
				// and is FRESH; one saved two days earlier gives 172,800,000 ms and is STALE, as
				// is one whose timestamp lies in the future.
				long now = System.currentTimeMillis();
				playlistLoader.load(this, filename);
				boolean stopped = playlistLoader.isCancelled() || playlistLoader.hasFailed();
				if (!stopped) {
					long diff = now - playlistLoader.timestamp;
					// a max age of zero or less accepts a saved playlist of any age
					if (maxAge <= 0 || (diff >= 0 && diff <= maxAge)) {
						result = playlistLoader.getPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
						// AudioService gets the playlist here, before onHandleIntent checks for
						// cancellation.
						AudioService.onPlaylistLoaded(result);
					} else {
						setStatus(PlaylistStatus.STALE);
					}
				} else if (playlistLoader.hasFailed()) {
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
			} catch (FileNotFoundException e) {
				// A missing file gets its own status, distinct from other read errors below.
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return result;
	}

	private void savePlaylist(Playlist playlist, String filename) {
		// Starts true and is cleared only after save returns, so bad arguments and an IOException
		// both end in ERROR_SAVING and an error broadcast.
		boolean error = true;
		if (playlist != null && filename != null && !"".equals(filename)) {
			setStatus(PlaylistStatus.SAVING);
			// Replacing the loader field lets onDestroy see this save; it leaves the loader alone
			// while status is SAVING.
			playlistLoader = new Playlist.PlaylistLoader(playlist);
			if (playlistLoader != null) {
				try {
					playlistLoader.save(this, filename);
					error = false;
					setStatus(PlaylistStatus.SAVED);
					Intent broadcastIntent = new Intent();
					broadcastIntent.setAction(BROADCAST_PLAYLIST_SAVED);
					broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
					broadcastIntent.putExtra(EXTRA_FILENAME, filename);
					broadcaster.sendBroadcast(broadcastIntent);
				} catch (IOException ex) {
					ex.printStackTrace();
				}
			}
		} 
		if (error) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		}
	}

	private void setStatus(PlaylistStatus status) {
		// The field feeds broadcasts from this instance; the preference feeds getStatus elsewhere.
		// commit writes synchronously, so readers see the new status once this returns, at the
		// cost of blocking the worker thread.
		this.status = status;
		SharedPreferences prefs = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("STATUS", status.name());
				editor.commit();
			}
		}
	}
	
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
		broadcaster.sendBroadcast(intent);
	}
	
	/**
	 * lastPlaylist is updated before sending so receivers calling getLastPlaylist get this
	 * playlist.
	 */
	private void broadcastPlaylistLoaded(String filename, Playlist playlist) {
		if (playlist != null) {
			Intent intent = new Intent();
			intent.setAction(BROADCAST_PLAYLIST_LOADED);
			intent.addCategory(Intent.CATEGORY_DEFAULT);
			lastPlaylist = playlist;
			intent.putExtra(EXTRA_FILENAME, filename);
			intent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
			broadcaster.sendBroadcast(intent);
		}
	}

	/**
	 * As with loading, lastPlaylist is set before the broadcast; only the id is sent, with no
	 * filename.
	 */
	private void broadcastPlaylistExpanded(Playlist playlist) {
		if (playlist != null) {
			Intent intent = new Intent();
			intent.setAction(BROADCAST_PLAYLIST_EXPANDED);
			intent.addCategory(Intent.CATEGORY_DEFAULT);
			lastPlaylist = playlist;
			intent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
			broadcaster.sendBroadcast(intent);
		}
	}

	@Override
	public void onDestroy() {
		// A loader still pending or running is cancelled unless a save is under way, so a save is
		// left to finish; the expander is cancelled whenever it is pending or running.
		if (status != PlaylistStatus.SAVING && playlistLoader != null && (playlistLoader.isPending() || playlistLoader.isRunning())) {
			playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		}
		if (playlistExpander != null) {
			if (playlistExpander.isPending() || playlistExpander.isRunning()) {
				playlistExpander.cancel();
			}
		}
		super.onDestroy();
	}
	
}
