/*
 * Runs playlist load, expand and save requests as a background service and reports each outcome
 * through local broadcasts. onHandleIntent takes the queued request intents one at a time on a
 * worker thread. A cancel intent is handled in onStartCommand on the main thread instead: it sets
 * the cancelled flag and cancels the current loader and expander. Status is kept both in a
 * volatile field and in shared preferences under "STATUS", so the static isLoading, isBusy and
 * isExpanding checks can read it from any context. The last loaded or expanded playlist sits in a
 * static field, and expand and save read it as their input, so a load or setLoadedPlaylist must
 * come first.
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

public class Radio191239_PlaylistManager extends IntentService {
	
	public static final String ACTION_PREFIX = "com.mivorio.dev666623.app682680.Radio191239.PlaylistManager.";
	
	// Broadcast actions
	public static final String BROADCAST_ACTION_PLAYLIST_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_LOADED";
	public static final String BROADCAST_ACTION_PLAYLIST_NOT_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
	public static final String BROADCAST_ACTION_PLAYLIST_EXPANDED = ACTION_PREFIX + "broadcast.PLAYLIST_EXPANDED";
	public static final String BROADCAST_ACTION_PLAYLIST_SAVED = ACTION_PREFIX + "broadcast.PLAYLIST_SAVED";
	public static final String BROADCAST_ACTION_ERROR = ACTION_PREFIX + "broadcast.ERROR";
	
	// Request actions
	private static final String ACTION_LOAD_PLAYLIST = ACTION_PREFIX + "action.LOAD";
	private static final String ACTION_EXPAND_PLAYLIST = ACTION_PREFIX + "action.EXPAND";
	private static final String ACTION_SAVE_PLAYLIST = ACTION_PREFIX + "action.SAVE";
	private static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";
	
	// Extras
	public static final String EXTRA_FILENAME = "com.mivorio.dev666623.app682680.PlaylistManager.extra.FILENAME";
	public static final String EXTRA_PLAYLIST_ID = "com.mivorio.dev666623.app682680.PlaylistManager.extra.PLAYLIST_ID";
	
	// Extras - for expand
	public static final String EXTRA_FILES_RES_ID = "com.mivorio.dev666623.app682680.PlaylistManager.extra.FILES_RES_ID";
	public static final String EXTRA_TITLES_RES_ID = "com.mivorio.dev666623.app682680.PlaylistManager.extra.TITLES_RES_ID";
	public static final String EXTRA_DESCRIPTIONS_RES_ID = "com.mivorio.dev666623.app682680.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	public static final String EXTRA_TRACK_TYPES_RES_ID = "com.mivorio.dev666623.app682680.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	public static final String EXTRA_SAVE_AFTER_EXPANDING = "com.mivorio.dev666623.app682680.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	
	// Extras - for load
	public static final String EXTRA_MAX_AGE_MILLISECS = "com.mivorio.dev666623.app682680.PlaylistManager.extra.MAX_AGE_MILLISECS";
	
	// Extras - common
	public static final String EXTRA_STATUS = "com.mivorio.dev666623.app682680.PlaylistManager.extra.STATUS";	

	/**
	 * Static, so it outlives this service instance and holds the base playlist for later expand
	 * and save requests while the process lives.
	 */
	private static Playlist loadedPlaylist;
	
	/**
	 * These are volatile because onStartCommand and onDestroy read them on the main thread while
	 * the worker thread replaces them.
	 */
	private volatile Playlist.PlaylistLoader playlistLoader;	
	private volatile Playlist.PlaylistExpander playlistExpander;
	private LocalBroadcastManager localBroadcastManager;
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Set only by the cancel action in onStartCommand, and checked after a load and before an
	 * expand.
	 */
	private volatile boolean cancelled;

	/**
	 * A max age of 0 makes loadPlaylist accept the file whatever its age, unlike the one-day
	 * default used when the extra is absent.
	 */
	static Intent createLoadIntent(Context context, String filename) {
		Intent loadIntent = new Intent(ACTION_LOAD_PLAYLIST, null, context, Radio191239_PlaylistManager.class);
		loadIntent.putExtra(EXTRA_FILENAME, filename);
        loadIntent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return loadIntent;
	}
	
	public Radio191239_PlaylistManager() {
		super("Radio191239_PlaylistManager");		
	}
	
	/**
	 * Returns the loaded playlist, or null after setting CANCELLED_LOADING, ERROR_LOADING, STALE
	 * or NOT_FOUND. Example: with maxAgeMs 86,400,000 and a timestamp 90,000,000 ms before now,
	 * the age is over the limit, so the status becomes STALE and null is returned. A timestamp
	 * later than now also counts as stale.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMs) {			
		playlistLoader = new Playlist.PlaylistLoader();
		Playlist pl = null;
		
		if (playlistLoader != null) {
			try {
				// Now is read before loading, so the time the load takes is not added to the
				// playlist's age.
				long now = System.currentTimeMillis();
				playlistLoader.load(this, filename);									
				
				// Do not go any further if the Loader was cancelled or failed to load.
				if (playlistLoader.isCancelled() || playlistLoader.hasFailed()) {					
					setStatus(playlistLoader.isCancelled() ? PlaylistStatus.CANCELLED_LOADING : PlaylistStatus.ERROR_LOADING);
					return pl;
				}
				
				long ageMs = now - playlistLoader.timestamp;
							
				// If max Age of 0 is passed in, the playlist will be loaded no matter what the age of it is.
				if (maxAgeMs > 0 && (ageMs < 0 || ageMs > maxAgeMs)) {
					// Playlist is too old.
					setStatus(PlaylistStatus.STALE);			
			
				} else {
					
					pl = playlistLoader.getPlaylist(this);
					setStatus(PlaylistStatus.FRESH);
					// AudioService gets the playlist before onHandleIntent sends its loaded
					// broadcast.
					AudioService.onPlaylistLoaded(pl);
				}
			} catch (FileNotFoundException e) {
				setStatus(PlaylistStatus.NOT_FOUND);				
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);				
			}
		} 
		
		return pl; 
	}
	
	/**
	 * Returns UNKNOWN when no status has been stored yet. Enum.valueOf throws on a stored string
	 * that is not a PlaylistStatus name.
	 */
	static PlaylistStatus getStatus(ContextWrapper cw)
	{
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		// Uses the same preference file name and key as setStatus, so the two must stay in step.
		SharedPreferences pref = cw.getSharedPreferences("com.mivorio.dev666623.app682680.Radio191239.PlaylistManager", 0);
		if (pref != null) {
			if (pref.contains("STATUS")) {
				status = PlaylistStatus.valueOf(pref.getString("STATUS", PlaylistStatus.UNKNOWN.name()));				
			}	
		}
		return status;
	}
	
	public static String getActionPrefix() {
		return ACTION_PREFIX;
	}
	
	static void setLoadedPlaylist(Playlist playlist) {
		loadedPlaylist = playlist;
	}

	/**
	 * A null playlist or a null or empty filename gives ERROR_SAVING and an error broadcast. On
	 * success the status becomes SAVED and PLAYLIST_SAVED is sent with the filename.
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		if (playlist != null && filename != null && !"".equals(filename)) {
			setStatus(PlaylistStatus.SAVING);
			// Replacing playlistLoader means onDestroy and cancel act on this saving loader from
			// now on.
			playlistLoader = new Playlist.PlaylistLoader(playlist);
			if (playlistLoader != null) {
				try {
					playlistLoader.save(this, filename);
					setStatus(PlaylistStatus.SAVED);
					Intent broadcastSaveIntent = new Intent();
					broadcastSaveIntent.setAction(BROADCAST_ACTION_PLAYLIST_SAVED);
					broadcastSaveIntent.addCategory(Intent.CATEGORY_DEFAULT);
					broadcastSaveIntent.putExtra(EXTRA_FILENAME, filename);
					this.localBroadcastManager.sendBroadcast(broadcastSaveIntent);					
				} catch (IOException e) {
					e.printStackTrace();
					setStatus(PlaylistStatus.ERROR_SAVING);
					broadcastError(filename, null);
				}				
			}
		} else {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		}
	}
	
	/**
	 * commit writes at once, so a getStatus call made after this returns sees the new value.
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		SharedPreferences pref = this.getSharedPreferences("com.mivorio.dev666623.app682680.Radio191239.PlaylistManager", 0);
		if (pref != null) {
			SharedPreferences.Editor e = pref.edit();
			if (e != null) {
				e.putString("STATUS", status.name());
				e.commit();
			}
		}
	}
	
	/**
	 * The broadcast carries the current status name, so each caller calls setStatus before this
	 * method.
	 */
	private void broadcastError(String filename, String presetName) {
		Intent broadcastErrorIntent = new Intent();
		broadcastErrorIntent.setAction(BROADCAST_ACTION_ERROR);
		broadcastErrorIntent.addCategory(Intent.CATEGORY_DEFAULT);		
		broadcastErrorIntent.putExtra(EXTRA_STATUS, this.status.name());
		if (filename != null) {
			broadcastErrorIntent.putExtra(EXTRA_FILENAME, filename);			
		}
		if (presetName != null) {
			broadcastErrorIntent.putExtra(EXTRA_PLAYLIST_ID, presetName);			
		}
		this.localBroadcastManager.sendBroadcast(broadcastErrorIntent);
	}
	
	static Playlist getLoadedPlaylist() {
		return loadedPlaylist;
	}
	
	static boolean isExpanding(ContextWrapper cw) {
		return getStatus(cw) == PlaylistStatus.EXPANDING;
	}
	
	/**
	 * EXPANDING also counts as loading here.
	 */
	static boolean isLoading(ContextWrapper cw) {
		PlaylistStatus status = getStatus(cw);
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;		
	}
	
	/**
	 * LOADING does not count as busy; only SAVING and EXPANDING do.
	 */
	static boolean isBusy(ContextWrapper cw) {
		PlaylistStatus status = getStatus(cw);
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;		
	}
	
	@Override
	public void onCreate() {		
		super.onCreate();
		// Every broadcast goes through this manager, and onCreate runs before any request is
		// handled.
		this.localBroadcastManager = LocalBroadcastManager.getInstance(this);
	}
	
	@Override
	public void onDestroy() {
	    // A loader is left running when the status is SAVING, so a save in progress can finish
	    // even while the service is destroyed.
	    if (this.status != PlaylistStatus.SAVING) {
	    	// A save in progress is left running.
		    if (playlistLoader != null) {
		    	if (playlistLoader.isPending() || playlistLoader.isRunning()) {
		    		playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		    	} 
		    }
	    }

	    if (playlistExpander != null) {
	    	if (playlistExpander.isPending() || playlistExpander.isRunning()) {
	    		playlistExpander.cancel();
	    	} 
	    }

	    super.onDestroy();
	}
	
	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			// LOADING is stored before any work starts, so isLoading is true for the whole load.
			if (ACTION_LOAD_PLAYLIST.equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				final String filename = intent.getStringExtra(EXTRA_FILENAME);				
				// When the extra is absent the default max age is one day, 24 * 60 * 60 * 1000 =
				// 86,400,000 ms.
				final long maxAgeMs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 24 * 60 * 60 * 1000);
								
				if (filename != null && !"".equals(filename)) {
					Playlist playlist = this.loadPlaylist(filename, maxAgeMs);					
					
					// Cancellation is checked after the load returns and wins over a result. A
					// playlist that did load is then dropped and reported as CANCELLED_LOADING.
					if (cancelled || (this.playlistLoader != null && this.playlistLoader.isCancelled()) || this.playlistExpander != null && this.playlistExpander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					} else if (playlist != null) {
						if (playlist != null) {
							Intent broadcastLoadIntent = new Intent();
							broadcastLoadIntent.setAction(BROADCAST_ACTION_PLAYLIST_LOADED);
							broadcastLoadIntent.addCategory(Intent.CATEGORY_DEFAULT);
							// The static playlist is set just before the broadcast, so receivers
							// can read it through getLoadedPlaylist.
							loadedPlaylist = playlist;
							broadcastLoadIntent.putExtra(EXTRA_FILENAME, filename);
							broadcastLoadIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
							this.localBroadcastManager.sendBroadcast(broadcastLoadIntent);					
						}
						return;
					} else {
						// EXTRA_STATUS carries the status set by loadPlaylist, such as STALE or
						// NOT_FOUND, so receivers can tell the causes apart.
						Intent broadcastNotLoadIntent = new Intent();
						broadcastNotLoadIntent.setAction(BROADCAST_ACTION_PLAYLIST_NOT_LOADED);
						broadcastNotLoadIntent.addCategory(Intent.CATEGORY_DEFAULT);
						broadcastNotLoadIntent.putExtra(EXTRA_STATUS, this.status.name());
						broadcastNotLoadIntent.putExtra(EXTRA_FILENAME, filename);
						this.localBroadcastManager.sendBroadcast(broadcastNotLoadIntent);
						return;
					}
				} else {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				}				
			} else if (ACTION_EXPAND_PLAYLIST.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				
				// The base for expanding is the static playlist. If it is null the branch ends
				// with ERROR_EXPANDING and an error broadcast with no ids.
				Playlist basePlaylist = loadedPlaylist;
				String newPlaylistName;
				
				Playlist newPlaylist = null;
				if (basePlaylist != null) {
					newPlaylistName = basePlaylist.id;
					// Each resource id defaults to 0 when its extra is absent, so callers supply
					// all four arrays.
					int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					String filename = intent.getStringExtra(EXTRA_FILENAME);
					// A null filename still passes this test. savePlaylist then reports
					// ERROR_SAVING for it.
					boolean saveAfterExpanding = !"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
							
					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, basePlaylist.id);
					} else if (basePlaylist != null) {
						Resources res = getResources();
						if (res != null) {
							// The expander is built from the base id and title, and the other
							// metadata is copied onto it before expand runs. As a result the new
							// playlist keeps the base playlist's id.
							playlistExpander = new Playlist.PlaylistExpander(basePlaylist.id, basePlaylist.title);					
							if (playlistExpander != null) {						
								String[] fileArr = res.getStringArray(filesResId);
								String[] titleArr = res.getStringArray(titlesResId);
								String[] descriptionArr = res.getStringArray(descriptionsResId);
								String[] trackTypeArr = res.getStringArray(trackTypesResId);							
				
								playlistExpander.description = basePlaylist.description;
								playlistExpander.imageUrl = basePlaylist.imageUrl;
								playlistExpander.author = basePlaylist.author;
								playlistExpander.link = basePlaylist.link;
									
								newPlaylist = playlistExpander.expand(fileArr, titleArr, descriptionArr, trackTypeArr).build();
							
							}						
						}
					}					
				 
					// CANCELLED_EXPANDING is set at this point only by the cancelled branch above,
					// which has already sent its error broadcast. This check keeps it from being
					// sent twice.
					if (this.status == PlaylistStatus.CANCELLED_EXPANDING) {
						// Cancellation was already reported above.
					} else if (this.playlistExpander != null && this.playlistExpander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, newPlaylistName);
					} else if (newPlaylist != null) {
						// The order on success is: AudioService is told, the static playlist is
						// replaced, the expanded broadcast goes out, and then the optional save
						// moves the status on to SAVING and then SAVED or ERROR_SAVING.
						setStatus(PlaylistStatus.EXPANDED);
						AudioService.onPlaylistExpanded(newPlaylist);
						
						if (newPlaylist != null) {
							Intent broadcastExpandIntent = new Intent();
							broadcastExpandIntent.setAction(BROADCAST_ACTION_PLAYLIST_EXPANDED);
							broadcastExpandIntent.addCategory(Intent.CATEGORY_DEFAULT);
							loadedPlaylist = newPlaylist;
							broadcastExpandIntent.putExtra(EXTRA_PLAYLIST_ID, newPlaylist.id);
							this.localBroadcastManager.sendBroadcast(broadcastExpandIntent);
						}
							
						if (saveAfterExpanding) {
							this.savePlaylist(newPlaylist, filename);
						}
					} else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, newPlaylistName);					
					}
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);					
				}
			} else if (ACTION_SAVE_PLAYLIST.equals(action)) {
				// SAVING is stored before the arguments are checked, and savePlaylist sets it
				// again once the checks pass.
				setStatus(PlaylistStatus.SAVING);
				final Playlist playlist = loadedPlaylist;
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				this.savePlaylist(playlist, filename);				
			} else if (ACTION_CANCEL.equals(action)) {
				
			}
		}
	}
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			final String action = intent.getAction();
			// Cancel is handled here because onHandleIntent works through its queue in order, so a
			// queued cancel would run only after the current work. The intent still reaches super,
			// which queues it for onHandleIntent, where it does nothing.
			if (ACTION_CANCEL.equals(action)) {
				this.cancelled = true;				
				if (playlistLoader != null) {
					playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}
				if (playlistExpander != null) {
					playlistExpander.cancel();
				}
				// Stopping the service runs onDestroy, which cancels again any loader or expander
				// that is still pending or running.
				this.stopSelf();
			}
		}
		
		return super.onStartCommand(intent, flags, startId);
	}
	
}
