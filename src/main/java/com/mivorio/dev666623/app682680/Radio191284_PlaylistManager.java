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
 * An {@link IntentService} subclass for handling asynchronous loading, expanding and
 * saving tasks in a service on a separate handler thread.
 */
public class Radio191284_PlaylistManager extends IntentService {
	/**
	 * Static, so it outlives any one service instance and is shared with callers. Only LOAD
	 * success, EXPAND success and setCurrentPlaylist replace it.
	 */
	private static Playlist currentPlaylist;

    static Intent createLoadIntent(Context context, String filename) {
        Intent intent = new Intent(Radio191284_PlaylistManager.ACTION_LOAD, null, context,
                Radio191284_PlaylistManager.class);

        intent.putExtra(Radio191284_PlaylistManager.EXTRA_FILENAME, filename);
        // A maximum age of 0 turns off the staleness check in loadPlaylist. Without this extra the
        // handler would apply its one-day default.
        intent.putExtra(Radio191284_PlaylistManager.EXTRA_MAX_AGE_MILLISECS, 0l);

        return intent;
    }

    static void setCurrentPlaylist(Playlist playlist) {
    	Radio191284_PlaylistManager.currentPlaylist = playlist;
    }

	static Playlist getCurrentPlaylist() {
		return Radio191284_PlaylistManager.currentPlaylist;
	}

	public static String getActionPrefix() {
		return "com.mivorio.dev666623.app682680.Radio191284.PlaylistManager.";
	}

	static boolean isExpanding(ContextWrapper context) {
		PlaylistStatus currentStatus = Radio191284_PlaylistManager.readStatus(context);
		return currentStatus == PlaylistStatus.EXPANDING;
	}

	static boolean isLoadingOrExpanding(ContextWrapper context) {
		PlaylistStatus currentStatus = Radio191284_PlaylistManager.readStatus(context);
		return currentStatus == PlaylistStatus.LOADING
			|| currentStatus == PlaylistStatus.EXPANDING;
	}

	/**
	 * Returns UNKNOWN when no status has been stored yet. The stored name goes through valueOf, so
	 * a name that is not a PlaylistStatus constant throws IllegalArgumentException.
	 */
	static PlaylistStatus readStatus(ContextWrapper context) {
    	PlaylistStatus result = PlaylistStatus.UNKNOWN;
		SharedPreferences settings = context.getSharedPreferences(
				"com.mivorio.dev666623.app682680.Radio191284.PlaylistManager", Context.MODE_PRIVATE);
		if (settings != null && settings.contains(Radio191284_PlaylistManager.PLAYLIST_MANAGER_STATUS)) {
			result = PlaylistStatus.valueOf(settings.getString(
					Radio191284_PlaylistManager.PLAYLIST_MANAGER_STATUS,
					PlaylistStatus.UNKNOWN.name()));
		}
		return result;
	}
	
	static boolean isSavingOrExpanding(ContextWrapper context) {
		PlaylistStatus currentStatus = Radio191284_PlaylistManager.readStatus(context);
		return currentStatus == PlaylistStatus.SAVING
			|| currentStatus == PlaylistStatus.EXPANDING;
	}

    private static final String ACTION_CANCEL =
    		Radio191284_PlaylistManager.getActionPrefix() + "action.CANCEL";
    private static final String ACTION_SAVE =
    		Radio191284_PlaylistManager.getActionPrefix() + "action.SAVE";
	public static final String ACTION_EXPAND =
			Radio191284_PlaylistManager.getActionPrefix() + "action.EXPAND";
    private static final String ACTION_LOAD =
    		Radio191284_PlaylistManager.getActionPrefix() + "action.LOAD";

	public static final String PLAYLIST_LOADED =
			Radio191284_PlaylistManager.getActionPrefix() + "broadcast.PLAYLIST_LOADED";
	public static final String PLAYLIST_NOT_LOADED =
			Radio191284_PlaylistManager.getActionPrefix() + "broadcast.PLAYLIST_NOT_LOADED";
	public static final String PLAYLIST_EXPANDED =
			Radio191284_PlaylistManager.getActionPrefix() + "broadcast.PLAYLIST_EXPANDED";
	public static final String PLAYLIST_SAVED =
			Radio191284_PlaylistManager.getActionPrefix() + "broadcast.PLAYLIST_SAVED";
    private static final String PLAYLIST_ERROR =
    		Radio191284_PlaylistManager.getActionPrefix() + "broadcast.ERROR";

	private static final String EXTRA_SAVE_AFTER_EXPANDING =
			"com.mivorio.dev666623.app682680.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    public static final String EXTRA_FILES_RES_ID =
    		"com.mivorio.dev666623.app682680.PlaylistManager.extra.FILES_RES_ID";
	public static final String EXTRA_TITLES_RES_ID =
			"com.mivorio.dev666623.app682680.PlaylistManager.extra.TITLES_RES_ID";
	public static final String EXTRA_DESCRIPTIONS_RES_ID =
			"com.mivorio.dev666623.app682680.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	public static final String EXTRA_TRACK_TYPES_RES_ID =
			"com.mivorio.dev666623.app682680.PlaylistManager.extra.TRACK_TYPES_RES_ID";

    private static final String EXTRA_FILENAME =
    		"com.mivorio.dev666623.app682680.PlaylistManager.extra.FILENAME";
    private static final String EXTRA_MAX_AGE_MILLISECS =
    		"com.mivorio.dev666623.app682680.PlaylistManager.extra.MAX_AGE_MILLISECS";
    public static final String EXTRA_PLAYLIST_ID =
    		"com.mivorio.dev666623.app682680.PlaylistManager.extra.PLAYLIST_ID";
    public static final String EXTRA_STATUS =
    		"com.mivorio.dev666623.app682680.PlaylistManager.extra.STATUS";

	/**
	 * Key for the status entry. readStatus and setStatus must use the same preferences file name
	 * for this key to be found.
	 */
	private static final String PLAYLIST_MANAGER_STATUS = "STATUS";

	/**
	 * Volatile because onStartCommand and onDestroy run on the main thread while onHandleIntent
	 * runs on the worker thread.
	 */
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistExpander expander;
	private volatile boolean cancelled;
	private LocalBroadcastManager broadcastManager;
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    public Radio191284_PlaylistManager() {
        super("Radio191284_PlaylistManager");
    }

	@Override
	public void onCreate() {
		super.onCreate();
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// An in-progress save is not stopped.
		if (status != PlaylistStatus.SAVING) {
			if (loader != null) {
				// Mark a pending or running loader as cancelled
				if (loader.isPending() || loader.isRunning()) {
					loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}
			}
		}
		if (expander != null) {
			if (expander.isPending() || expander.isRunning()) {
				expander.cancel();
			}
		}
		super.onDestroy();
	}

	/**
	 * Runs on the worker thread, so a CANCEL intent queued here arrives after the work it was
	 * meant to stop. Cancelling therefore happens in onStartCommand.
	 */
	@Override
	protected void onHandleIntent(Intent intent) {
		// Only handle good intents
		if (intent != null) {
			final String action = intent.getAction();

			if (Radio191284_PlaylistManager.ACTION_LOAD.equals(action)) {
				// Load a playlist
				setStatus(PlaylistStatus.LOADING);
				Playlist playlist = null;
				final String filename = intent.getStringExtra(Radio191284_PlaylistManager.EXTRA_FILENAME);
				// Defaults to one day
				final long maximumAgeInMilliseconds = intent.getLongExtra(
						Radio191284_PlaylistManager.EXTRA_MAX_AGE_MILLISECS,
						86400000L);
				// If we have a filename then load the playlist
				if (filename != null && !"".equals(filename)) {
					// Load the playlist
					playlist = loadPlaylist(filename, maximumAgeInMilliseconds);

					// If we were cancelled, or the loader or expander was cancelled,
					// then report a cancellation instead of the result.
					if (this.cancelled || (this.loader != null && this.loader.isCancelled())
							|| (this.expander != null && this.expander.isCancelled())) {
						// We want to indicate that this process was cancelled
						this.setStatus(PlaylistStatus.CANCELLED_LOADING);
						this.broadcastError(filename, null);
					} else if (playlist != null) {
						// Now we've loaded it broadcast the result
						final Playlist loadedPlaylist = playlist;
						if (loadedPlaylist != null) {
							// Let everyone know the playlist is loaded
							Intent broadcastIntent = new Intent();
							broadcastIntent.setAction(Radio191284_PlaylistManager.PLAYLIST_LOADED);
							broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
							// Set before the broadcast goes out, so receivers that call
							// getCurrentPlaylist see the new playlist.
							Radio191284_PlaylistManager.currentPlaylist = loadedPlaylist;
							broadcastIntent.putExtra(Radio191284_PlaylistManager.EXTRA_FILENAME,
									filename);
							broadcastIntent.putExtra(Radio191284_PlaylistManager.EXTRA_PLAYLIST_ID,
									loadedPlaylist.id);
							broadcastManager.sendBroadcast(broadcastIntent);
						}
					} else {
						// Let everyone know there is not a loaded playlist
						Intent broadcastIntent = new Intent();
						broadcastIntent.setAction(Radio191284_PlaylistManager.PLAYLIST_NOT_LOADED);
						broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
						// The status here is whatever loadPlaylist set, for example STALE or
						// NOT_FOUND, so receivers can tell why nothing was loaded.
						broadcastIntent.putExtra(Radio191284_PlaylistManager.EXTRA_STATUS,
								status.name());
						broadcastIntent.putExtra(Radio191284_PlaylistManager.EXTRA_FILENAME,
								filename);
						broadcastManager.sendBroadcast(broadcastIntent);
					}
				} else {
					// No filename to load from
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				}
			} else if (Radio191284_PlaylistManager.ACTION_EXPAND.equals(action)) {
				// Expand something and maybe save it
				setStatus(PlaylistStatus.EXPANDING);
				Playlist expandedPlaylist = null;
				final Playlist myPlaylist = Radio191284_PlaylistManager.currentPlaylist;
				if (myPlaylist != null) {
					final String playlistId = myPlaylist.id;
					// Extract the extras
		            final int filesResId = intent.getIntExtra(
		            		Radio191284_PlaylistManager.EXTRA_FILES_RES_ID, 0);
		            final int titlesResId = intent.getIntExtra(
		            		Radio191284_PlaylistManager.EXTRA_TITLES_RES_ID, 0);
		            final int descriptionsResId = intent.getIntExtra(
		            		Radio191284_PlaylistManager.EXTRA_DESCRIPTIONS_RES_ID, 0);
		            final int trackTypesResId = intent.getIntExtra(
		            		Radio191284_PlaylistManager.EXTRA_TRACK_TYPES_RES_ID, 0);
		            final String filename = intent.getStringExtra(Radio191284_PlaylistManager.EXTRA_FILENAME);
		            // A null filename passes this test, but savePlaylist then rejects it with
		            // ERROR_SAVING.
		            final boolean saveAfterExpanding = !"".equals(filename) &&
		            		intent.getBooleanExtra(Radio191284_PlaylistManager.EXTRA_SAVE_AFTER_EXPANDING, false);
					if (this.cancelled) {
						// We want to indicate that this process was cancelled
						this.setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						this.broadcastError(null, myPlaylist.id);
						return;
					} else if (myPlaylist != null) {
						// Grab the resources
						final Resources resources =
								Radio191284_PlaylistManager.this.getResources();
						// If we have the resources then do the work
						if (resources != null) {
							// Create a new expander task and then set it off to start expanding
							this.expander = new Playlist.PlaylistExpander(
									myPlaylist.id, myPlaylist.title);
							if (this.expander != null) {
								// Read the resource arrays
								final String[] mediaFiles = resources.getStringArray(filesResId);
								final String[] mediaTitles = resources.getStringArray(titlesResId);
								final String[] descriptions = resources.getStringArray(descriptionsResId);
								final String[] trackTypes = resources.getStringArray(trackTypesResId);
								// Copy some info from the current playlist
								this.expander.author = myPlaylist.author;
								this.expander.imageUrl = myPlaylist.imageUrl;
								this.expander.description = myPlaylist.description;
								this.expander.link = myPlaylist.link;
								// Expand the resource items
								expandedPlaylist = this.expander.expand(mediaFiles, mediaTitles,
										descriptions, trackTypes)
										.build();
							}
						}
					}
					// If the expander hasn't been cancelled then we can succeed
					if (!(this.expander != null && this.expander.isCancelled())) {
						// If we have an expanded playlist then save the results
						if (expandedPlaylist != null) {
							setStatus(PlaylistStatus.EXPANDED);
							// Let the audio service know about the playlist
							AudioService.onPlaylistExpanded(expandedPlaylist);
							if (expandedPlaylist != null) {
								// Let everyone know the playlist has been expanded
								Intent broadcastIntent = new Intent();
								broadcastIntent.setAction(Radio191284_PlaylistManager.PLAYLIST_EXPANDED);
								broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
								Radio191284_PlaylistManager.currentPlaylist = expandedPlaylist;
								broadcastIntent.putExtra(Radio191284_PlaylistManager.EXTRA_PLAYLIST_ID,
										expandedPlaylist.id);
								broadcastManager.sendBroadcast(broadcastIntent);
							}
							// See if we are meant to save the results
							if (saveAfterExpanding) {
								this.savePlaylist(expandedPlaylist, filename);
							}
						} else {
							// Ooops, we failed
							setStatus(PlaylistStatus.ERROR_EXPANDING);
							final String nullFilename = null;
							broadcastError(nullFilename, playlistId);
						}
					} else {
						// Let's be consistent and say it was cancelled after all
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						final String nullFilename = null;
						broadcastError(nullFilename, playlistId);
					}
				} else {
					// There is no playlist to expand
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			} else if (Radio191284_PlaylistManager.ACTION_SAVE.equals(action)) {
				// Save something
				setStatus(PlaylistStatus.SAVING);
				final String filename = intent.getStringExtra(Radio191284_PlaylistManager.EXTRA_FILENAME);
				// Save the current playlist to the given file
				this.savePlaylist(Radio191284_PlaylistManager.currentPlaylist, filename);
			} else if (Radio191284_PlaylistManager.ACTION_CANCEL.equals(action)) {
				// Ignore this intent
			}
		}
	}

	/**
	 * Runs on the main thread as soon as the intent arrives, ahead of the queued work, which lets
	 * CANCEL interrupt a running task.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null && Radio191284_PlaylistManager.ACTION_CANCEL.equals(intent.getAction())) {
			// We want to quit ASAP
			cancelled = true;
			// Mark the loader as cancelled
			if (loader != null) {
				loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}
			if (expander != null) {
				// Stop the expander now
				expander.cancel();
			}
			// Kill the service now so we don't hang around taking up memory
			this.stopSelf();
		}
		// The CANCEL intent is still queued, and onHandleIntent ignores it.
		return super.onStartCommand(intent, flags, startId);
	}

	/**
	 * Returns null when cancelled, failed, stale, missing or unreadable. Each case except a cancel
	 * sets its own status.
	 */
	private Playlist loadPlaylist(String filename, long maximumAgeInMilliseconds) {
		Playlist result = null;

		this.loader = new Playlist.PlaylistLoader();
		if (this.loader != null) {
			try {
				// Read the current time
				long expiryTime = System.currentTimeMillis();
	
				this.loader.load(this, filename);
	
				// Make sure we weren't cancelled
				if (this.loader.isCancelled() || this.loader.hasFailed()) {
					result = null;
					if (this.loader.hasFailed())
						setStatus(PlaylistStatus.ERROR_LOADING);
				} else {
					// See if we have a deadline to check
					if (maximumAgeInMilliseconds > 0)
					{
						// Calculate the age of this file
						expiryTime =
								(expiryTime - this.loader.timestamp);
					    // A negative age means the clock is wrong, so it counts as stale too
					    if (expiryTime < 0 || expiryTime > maximumAgeInMilliseconds) {
							setStatus(PlaylistStatus.STALE);
					    	return null;
				    	}
					}
	
					// Load the information from the file
					result = this.loader.getPlaylist(this);
					setStatus(PlaylistStatus.FRESH);
					// Let the audio service know about the loaded playlist
					AudioService.onPlaylistLoaded(result);
				}
			} catch (FileNotFoundException e) {
				result = null;
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				result = null;
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}

		return result;
	}

	/**
	 * Replaces this.loader, so a later cancel marks the saving loader instead. onDestroy skips the
	 * loader while the status is SAVING.
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		if (playlist != null && filename != null && !"".equals(filename)) {
			// Create loader to save the playlist to the correct place
			this.setStatus(PlaylistStatus.SAVING);
			this.loader = new Playlist.PlaylistLoader(playlist);
			if (this.loader != null) {
				try {
					this.loader.save(this, filename);
					this.setStatus(PlaylistStatus.SAVED);
					// Broadcast the filename of the saved playlist
					Intent broadcastIntent = new Intent();
					broadcastIntent.setAction(Radio191284_PlaylistManager.PLAYLIST_SAVED);
					broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
					broadcastIntent.putExtra(Radio191284_PlaylistManager.EXTRA_FILENAME,
							filename);
					broadcastManager.sendBroadcast(broadcastIntent);
				} catch (IOException e) {
					e.printStackTrace();
					this.setStatus(PlaylistStatus.ERROR_SAVING);
					this.broadcastError(filename, null);
				}
			}
		} else {
			this.setStatus(PlaylistStatus.ERROR_SAVING);
			this.broadcastError(filename, null);
		}
	}

	private void broadcastError(String filename, String playlistId) {
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction(Radio191284_PlaylistManager.PLAYLIST_ERROR);
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		// The current status is always attached, so set the status before calling this.
		broadcastIntent.putExtra(Radio191284_PlaylistManager.EXTRA_STATUS, this.status.name());
		if (filename != null) {
			broadcastIntent.putExtra(Radio191284_PlaylistManager.EXTRA_FILENAME, filename);
		}
		if (playlistId != null) {
			broadcastIntent.putExtra(Radio191284_PlaylistManager.EXTRA_PLAYLIST_ID, playlistId);
		}
		broadcastManager.sendBroadcast(broadcastIntent);
	}

    /**
     * Keeps status in memory and in shared preferences. commit() writes synchronously so
     * readStatus from other components sees it at once.
     */
    private void setStatus(PlaylistStatus status) {
    	this.status = status;
		SharedPreferences settings = this.getSharedPreferences(
				"com.mivorio.dev666623.app682680.Radio191284.PlaylistManager", Context.MODE_PRIVATE);
		if (settings != null) {
			SharedPreferences.Editor editor = settings.edit();
			if (editor != null) {
				editor.putString(
						Radio191284_PlaylistManager.PLAYLIST_MANAGER_STATUS,
						status.name());
				editor.commit();		
			}
		}
    }

}
