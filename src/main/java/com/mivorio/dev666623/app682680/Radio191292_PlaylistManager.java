/*
 * Runs playlist work one intent at a time on IntentService's worker thread. ACTION_LOAD reads a
 * playlist file and checks its age, ACTION_EXPAND builds a fuller playlist from four string-array
 * resources, and ACTION_SAVE writes the held playlist to a file. Each step records a
 * PlaylistStatus both in a volatile field and in private SharedPreferences, so the static helpers
 * such as isLoadingOrExpanding can check progress from any Context without a service instance.
 * Results reach listeners as local broadcasts carrying the filename, the playlist id or a status
 * name. The last loaded or expanded playlist lives in a static field, so an expand or save depends
 * on an earlier load or setLoadedPlaylist having filled it, while ACTION_CANCEL is acted on in
 * onStartCommand so it does not wait in the queue behind running work.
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

import static com.mivorio.dev666623.app682680.PlaylistStatus.*;

/**
 * A service that loads, expands and saves playlists in the background
 * and broadcasts the results.
 */
public class Radio191292_PlaylistManager extends IntentService {

	/**
	 * Shared prefix of the ACTION_ constants below, handed out through getActionPrefix.
	 */
	static final String ACTION_PREFIX = "com.mivorio.dev666623.app682680.Radio191292.PlaylistManager.";
	static final String ACTION_LOAD = "com.mivorio.dev666623.app682680.Radio191292.PlaylistManager.action.LOAD";
	static final String ACTION_EXPAND = "com.mivorio.dev666623.app682680.Radio191292.PlaylistManager.action.EXPAND";
	static final String ACTION_SAVE = "com.mivorio.dev666623.app682680.Radio191292.PlaylistManager.action.SAVE";
	static final String ACTION_CANCEL = "com.mivorio.dev666623.app682680.Radio191292.PlaylistManager.action.CANCEL";

	/**
	 * Results go through LocalBroadcastManager, so only receivers in this app's process get them;
	 * every broadcast also carries CATEGORY_DEFAULT.
	 */
	static final String BROADCAST_PLAYLIST_LOADED = "com.mivorio.dev666623.app682680.Radio191292.PlaylistManager.broadcast.PLAYLIST_LOADED";
	static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.mivorio.dev666623.app682680.Radio191292.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	static final String BROADCAST_PLAYLIST_EXPANDED = "com.mivorio.dev666623.app682680.Radio191292.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	static final String BROADCAST_PLAYLIST_SAVED = "com.mivorio.dev666623.app682680.Radio191292.PlaylistManager.broadcast.PLAYLIST_SAVED";
	static final String BROADCAST_ERROR = "com.mivorio.dev666623.app682680.Radio191292.PlaylistManager.broadcast.ERROR";

	static final String EXTRA_FILENAME = "com.mivorio.dev666623.app682680.PlaylistManager.extra.FILENAME";
	/**
	 * A value of 0 for this extra turns off the age check in loadPlaylist.
	 */
	static final String EXTRA_MAX_AGE_MILLISECS = "com.mivorio.dev666623.app682680.PlaylistManager.extra.MAX_AGE_MILLISECS";
	static final String EXTRA_STATUS = "com.mivorio.dev666623.app682680.PlaylistManager.extra.STATUS";
	static final String EXTRA_PLAYLIST_ID = "com.mivorio.dev666623.app682680.PlaylistManager.extra.PLAYLIST_ID";
	static final String EXTRA_FILES_RES_ID = "com.mivorio.dev666623.app682680.PlaylistManager.extra.FILES_RES_ID";
	static final String EXTRA_TITLES_RES_ID = "com.mivorio.dev666623.app682680.PlaylistManager.extra.TITLES_RES_ID";
	static final String EXTRA_DESCRIPTIONS_RES_ID = "com.mivorio.dev666623.app682680.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	static final String EXTRA_TRACK_TYPES_RES_ID = "com.mivorio.dev666623.app682680.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	static final String EXTRA_SAVE_AFTER_EXPANDING = "com.mivorio.dev666623.app682680.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

	/**
	 * Name of the private preferences file that holds the persisted status under PREF_STATUS.
	 */
	private static final String PREF_NAME = "com.mivorio.dev666623.app682680.Radio191292.PlaylistManager";
	private static final String PREF_STATUS = "STATUS";

	// One day
	private static final long DEFAULT_MAX_AGE_MILLISECS = 86400000L;

	/**
	 * Static so that it outlives each service instance; a successful load fills it, a successful
	 * expand replaces it, and a save writes whatever it holds.
	 */
	private static Playlist loadedPlaylist = null;

	/**
	 * Volatile because onStartCommand and onDestroy run on the main thread while onHandleIntent
	 * replaces these objects on the worker thread; cancelling works by reaching into whichever
	 * loader or expander is current.
	 */
	private volatile PlaylistLoader playlistLoader;
	private volatile PlaylistExpander playlistExpander;

	/**
	 * In-memory copy of the last status; broadcastError and the NOT_LOADED broadcast read it, so
	 * setStatus has to run before either of them.
	 */
	private volatile PlaylistStatus status = UNKNOWN;

	/**
	 * Set by ACTION_CANCEL in onStartCommand and read on the worker thread after a load and before
	 * an expand starts.
	 */
	private volatile boolean cancelled;

	private LocalBroadcastManager broadcastManager;

	public Radio191292_PlaylistManager() {
		super("Radio191292_PlaylistManager");
	}

	/**
	 * Builds a load intent with a max age of 0, so loadPlaylist accepts a file of any age; an
	 * ACTION_LOAD intent that lacks this extra gets the one-day default instead.
	 */
	static Intent createLoadIntent(Context context, String playlistFilename)
	{
		// Construct an intent to load the playlist from the given file
		Intent playlistLoadingIntent = new Intent(ACTION_LOAD, null, context, Radio191292_PlaylistManager.class);
		playlistLoadingIntent.putExtra(EXTRA_FILENAME, playlistFilename);
		playlistLoadingIntent.putExtra(EXTRA_MAX_AGE_MILLISECS, (long) 0);

		return playlistLoadingIntent;
	}

    /**
     * Loads the playlist from the given file, unless it is older than maxAgeMillis
     * (a maxAgeMillis of 0 accepts any age).
     *
     * @return the loaded playlist, or null if it could not be loaded
     */
    private Playlist loadPlaylist(String playlistFilename, long maxAgeMillis) {

        Playlist playlist = null;

        // Stored in the field before loading so that a cancel from onStartCommand or onDestroy can
        // mark this loader cancelled while it runs.
        playlistLoader = new PlaylistLoader();

        if (playlistLoader != null)
        {
            try {
                // Taken before load so that the age is measured from when this request started,
                // not from when reading finished.
                long loadStartTime = System.currentTimeMillis();

                playlistLoader.load(this, playlistFilename);

                // A cancelled load returns null without setting a status, so the status stays
                // LOADING until the caller decides; a failed load is reported as ERROR_LOADING.
                if (playlistLoader.hasFailed() && !playlistLoader.isCancelled())
                    setStatus(ERROR_LOADING);
                if (playlistLoader.isCancelled() || playlistLoader.hasFailed())
                    return null;

                // Example: with maxAgeMillis 86400000 and a file stamped 90000000 ms before
                // loadStartTime, ageMillis is 90000000 and the result is STALE; a timestamp later
                // than loadStartTime gives a negative age and is also STALE, and maxAgeMillis 0
                // skips both tests.
                long ageMillis = loadStartTime - playlistLoader.timestamp;
                if ((maxAgeMillis > 0) && ((ageMillis < 0) || (ageMillis > maxAgeMillis))) {
                    setStatus(STALE);
                    return null;
                }

                playlist = playlistLoader.getPlaylist(this);

                setStatus(FRESH);

                // AudioService is told only after the status becomes FRESH, so a stale, failed or
                // cancelled load never reaches it.
                AudioService.onPlaylistLoaded(playlist);

            } catch (FileNotFoundException ex) {
                setStatus(NOT_FOUND);
            } catch (IOException ex) {
                ex.printStackTrace();
                setStatus(ERROR_LOADING);
            }
        }

		return playlist;
	}

	/**
	 * Reads the persisted status rather than the instance field, so any ContextWrapper can call
	 * it; it returns UNKNOWN when nothing is stored, and valueOf throws IllegalArgumentException
	 * if the stored text is not a PlaylistStatus name.
	 */
	static PlaylistStatus readStatus(ContextWrapper contextWrapper) {
		PlaylistStatus status = UNKNOWN;
		SharedPreferences prefs = contextWrapper.getSharedPreferences(PREF_NAME, MODE_PRIVATE);

		if (prefs != null) {
			if (prefs.contains(PREF_STATUS))
				status = PlaylistStatus.valueOf(prefs.getString(PREF_STATUS, UNKNOWN.name()));
		}
		return status;
	}

    public static String getActionPrefix() {
        return ACTION_PREFIX;
    }

    /**
     * Lets other code supply the playlist that a later ACTION_EXPAND or ACTION_SAVE will use,
     * without going through a load.
     */
    static void setLoadedPlaylist(Playlist playlist) {
        loadedPlaylist = playlist;
    }

	/**
	 * A null playlist or a null or empty filename writes nothing and ends in ERROR_SAVING with an
	 * error broadcast carrying only the filename.
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		if ((playlist == null) || (filename == null) || ("".equals(filename))) {
			setStatus(ERROR_SAVING);
			broadcastError(filename, null);
			return;
		}

		setStatus(SAVING);
		// Replacing the field lets onDestroy see this saver, but onDestroy leaves it running while
		// the status is SAVING.
		playlistLoader = new PlaylistLoader(playlist);
        if (playlistLoader != null) {
            try {
                playlistLoader.save(this, filename);
                setStatus(SAVED);

                Intent intent = new Intent();
                // Set the action appropriately so that the receiver can filter-on it
                intent.setAction(BROADCAST_PLAYLIST_SAVED);
                intent.addCategory(Intent.CATEGORY_DEFAULT);
                intent.putExtra(EXTRA_FILENAME, filename);
                broadcastManager.sendBroadcast(intent);
            } catch (IOException ex) {
                ex.printStackTrace();
                setStatus(ERROR_SAVING);
                broadcastError(filename, null);
            }
        }
    }

	/**
	 * Updates the field and commits to preferences synchronously, so a static reader on another
	 * thread sees the new status as soon as this returns.
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		SharedPreferences prefs = getSharedPreferences(PREF_NAME, MODE_PRIVATE);

		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString(PREF_STATUS, status.name());
				editor.commit();
			}
		}
	}

	/**
	 * Sends the current status name, so the status set just before the call tells the receiver
	 * which step failed; filename and playlist id are added only when non-null.
	 */
	private void broadcastError(String filename, String playlistId) {
		Intent intent = new Intent();
		// Set the action appropriately so that the receiver can filter-on it
		intent.setAction(BROADCAST_ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_STATUS, status.name());

		if (filename != null)
			intent.putExtra(EXTRA_FILENAME, filename);
		if (playlistId != null)
			intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		broadcastManager.sendBroadcast(intent);
	}

	static Playlist getLoadedPlaylist() {
		return loadedPlaylist;
	}

    /**
     * These helpers see only the persisted status, so they reflect whatever the last setStatus
     * stored, even after the service instance is gone.
     */
    static boolean isExpanding(ContextWrapper contextWrapper) {
        return readStatus(contextWrapper) == EXPANDING;
    }

    static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus status = readStatus(contextWrapper);
        return (status == LOADING || status == EXPANDING);
    }

    static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus status = readStatus(contextWrapper);
        return (status == SAVING || status == EXPANDING);
    }

	@Override
	public void onCreate() {
		super.onCreate();

		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// A save in progress is left alone so the file is not cut short; a pending or running load
		// is stopped by setting its state directly.
		if ((status != SAVING) && (playlistLoader != null) && (playlistLoader.isPending() || playlistLoader.isRunning()))
			playlistLoader.state = PlaylistLoader.LoaderState.CANCELLED;

		if ((playlistExpander != null) && (playlistExpander.isPending() || playlistExpander.isRunning()))
			playlistExpander.cancel();

		super.onDestroy();
	}

	/**
	 * This gets called when an intent containing an action with any of the following actions
	 * are queued:
	 *       {@link #ACTION_LOAD, #ACTION_EXPAND, #ACTION_SAVE}
	 *
	 * @param intent The Intent fully qualifying the action, and with extras explaining more.
	 */
	@Override
	protected void onHandleIntent(Intent intent) {

		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {
				setStatus(LOADING);
				String playlistFilename = intent.getStringExtra(EXTRA_FILENAME);
				// A missing extra means one day; an explicit 0 accepts any age.
				long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DEFAULT_MAX_AGE_MILLISECS);

				if ((playlistFilename == null) || ("".equals(playlistFilename))) {
					setStatus(ERROR_LOADING);
					broadcastError(playlistFilename, null);
					return;
				}

				Playlist playlist = loadPlaylist(playlistFilename, maxAgeMillis);

				// Cancellation wins over a result: even when a playlist came back, a set cancel
				// flag or a cancelled loader or expander yields CANCELLED_LOADING and no LOADED
				// broadcast.
				if ((cancelled)
						|| ((playlistLoader != null) && playlistLoader.isCancelled())
                            || ((playlistExpander != null) && playlistExpander.isCancelled())) {
					setStatus(CANCELLED_LOADING);
					broadcastError(playlistFilename, null);

				} else if (playlist != null) {

					if (playlist != null) {
						Intent broadcastIntent = new Intent();
						// Set the action appropriately so that the receiver can filter-on it
						broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
						broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
						// Stored before the broadcast is sent so that a receiver calling
						// getLoadedPlaylist finds the new playlist.
						loadedPlaylist = playlist;
						broadcastIntent.putExtra(EXTRA_FILENAME, playlistFilename);
						broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
						broadcastManager.sendBroadcast(broadcastIntent);
					}

				} else {
					Intent broadcastIntent = new Intent();
					// Set the action appropriately so that the receiver can filter-on it
					broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
					broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
					// The status name tells receivers why nothing was loaded, as set by
					// loadPlaylist, such as NOT_FOUND, ERROR_LOADING or STALE.
					broadcastIntent.putExtra(EXTRA_STATUS, status.name());
					broadcastIntent.putExtra(EXTRA_FILENAME, playlistFilename);
					broadcastManager.sendBroadcast(broadcastIntent);
				}

			} else if (ACTION_EXPAND.equals(action)) {
				setStatus(EXPANDING);
				// Expands whatever the static field holds, so an earlier load or setLoadedPlaylist
				// must have run.
				Playlist playlist = loadedPlaylist;

                if (playlist == null) {
					setStatus(ERROR_EXPANDING);
					broadcastError((String) null, null);
					return;
				}
				String playlistId = playlist.id;
				// All four ids default to 0, and getStringArray throws Resources.NotFoundException
				// for an id it cannot find, so callers must pass every array.
				int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
				int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
				int descriptionssResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
				int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				// Only an empty filename forces saving off; a null filename passes this test, so
				// the flag is read and savePlaylist then reports ERROR_SAVING for the missing
				// name.
				boolean saveAfterExpanding = false;
				if (!"".equals(filename))
					saveAfterExpanding = intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

				Playlist expandedPlaylist = null;

				if (cancelled) {
					setStatus(CANCELLED_EXPANDING);
					broadcastError((String) null, playlist.id);
					return;
				}
				else if (playlist != null) {
					Resources resources = getResources();
					if (resources != null) {
						String files[] = null;
						String titles[] = null;
						String descriptions[] = null;
						String trackTypes[] = null;

						// Kept in the field before expanding so onStartCommand or onDestroy can
						// cancel it mid-run; the source playlist's author, image, description and
						// link are copied onto it so the built result keeps them.
						playlistExpander = new PlaylistExpander(playlist.id, playlist.title);
						if (playlistExpander != null) {
							files = resources.getStringArray(filesResId);
							titles = resources.getStringArray(titlesResId);
							descriptions = resources.getStringArray(descriptionssResId);
							trackTypes = resources.getStringArray(trackTypesResId);

							playlistExpander.author = playlist.author;
							playlistExpander.imageUrl = playlist.imageUrl;
							playlistExpander.description = playlist.description;
							playlistExpander.link = playlist.link;
							expandedPlaylist = playlistExpander.expand(files, titles, descriptions, trackTypes).build();
						}
					}
				}

				// Checked before the result, so a cancelled expander reports CANCELLED_EXPANDING
				// even if build returned a playlist.
				if ((playlistExpander != null) && (playlistExpander.isCancelled())) {
					setStatus(CANCELLED_EXPANDING);
					broadcastError((String) null, playlistId);

				} else if (expandedPlaylist != null) {
					setStatus(EXPANDED);
                    AudioService.onPlaylistExpanded(expandedPlaylist);

					if (expandedPlaylist != null) {
						Intent broadcastIntent = new Intent();
						// Set the action appropriately so that the receiver can filter-on it
						broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
						broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
						// The expanded playlist replaces the loaded one, so a later ACTION_SAVE
						// writes the expanded form.
						loadedPlaylist = expandedPlaylist;
						broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
						broadcastManager.sendBroadcast(broadcastIntent);
					}

					// The save runs after the EXPANDED broadcast, so receivers see EXPANDED first
					// and then SAVED or an error.
					if (saveAfterExpanding)
						savePlaylist(expandedPlaylist, filename);

				} else {
					setStatus(ERROR_EXPANDING);
					broadcastError((String) null, playlistId);
				}

			} else if (ACTION_SAVE.equals(action)) {
				// savePlaylist sets SAVING again; this earlier call only makes the status visible
				// before its argument checks run.
				setStatus(SAVING);
				savePlaylist(loadedPlaylist, intent.getStringExtra(EXTRA_FILENAME));

			} else if (ACTION_CANCEL.equals(action)) {
				// Cancelling is handled in onStartCommand
			}
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// IntentService would queue this intent behind the running one, so the cancel is applied
		// here on the main thread before it is passed on, and onHandleIntent then ignores
		// ACTION_CANCEL.
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_CANCEL.equals(action)) {
				cancelled = true;
				if (playlistLoader != null)
					playlistLoader.state = PlaylistLoader.LoaderState.CANCELLED;
				if (playlistExpander != null)
					playlistExpander.cancel();
				// Asks the service to stop; its onDestroy then cancels any loader or expander
				// still pending or running.
				this.stopSelf();
			}
		}
		return super.onStartCommand(intent, flags, startId);
	}

}
