/*
 * Runs playlist loading, expansion and saving on the IntentService worker thread, handling one
 * queued intent at a time, and reports each outcome through local broadcasts. The outcome is kept
 * as a PlaylistStatus both in a volatile field and in private SharedPreferences, so static helpers
 * such as getStatus and isLoading can read it from any context. A load stores its result in the
 * static currentPlaylist, which a later expand reads and replaces and a save writes out.
 * Cancellation arrives through onStartCommand on the main thread and flags the worker's loader and
 * expander, so those fields are volatile.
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

public class Radio191283_PlaylistManager extends IntentService {

	/**
	 * Static, so it outlives a single service instance; a successful load, a successful expand and
	 * setCurrentPlaylist replace it, while expand and save read it.
	 */
	private static Playlist currentPlaylist;

	/**
	 * Holds the loader of the running load and also of the running save, so onDestroy must look at
	 * status to tell the two apart.
	 */
	private volatile Playlist.PlaylistLoader loader;
	
	private volatile Playlist.PlaylistExpander expander;
	
	
	/**
	 * Set on the main thread by a cancel intent and read by the worker; nothing here resets it, so
	 * it stays set for the rest of this service instance.
	 */
	private volatile boolean cancelled;
	
	/**
	 * Mirrors the value that setStatus persists; broadcasts read this field to report which
	 * failure happened.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	
	private LocalBroadcastManager broadcastManager;
	
	public Radio191283_PlaylistManager() {
		super("Radio191283_PlaylistManager");
	}
	private static final String PREFS_NAME = "com.mivorio.dev666623.app682680.Radio191283.PlaylistManager";
	private static final String ACTION_PREFIX = "com.mivorio.dev666623.app682680.Radio191283.PlaylistManager" + ".";
	public static final String
	ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL",
	ACTION_LOAD = ACTION_PREFIX + "action.LOAD",
	ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND",
	ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
	
        public static final String
        BROADCAST_PLAYLIST_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_LOADED",
        BROADCAST_PLAYLIST_NOT_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_NOT_LOADED",
        BROADCAST_PLAYLIST_EXPANDED = ACTION_PREFIX + "broadcast.PLAYLIST_EXPANDED",
        BROADCAST_PLAYLIST_SAVED = ACTION_PREFIX + "broadcast.PLAYLIST_SAVED",
	BROADCAST_ERROR = ACTION_PREFIX + "broadcast.ERROR";
	private static final String
        EXTRA_PREFIX = "com.mivorio.dev666623.app682680.PlaylistManager.extra.",
        FILENAME_EXTRA = EXTRA_PREFIX + "FILENAME",
        MAX_AGE_EXTRA = EXTRA_PREFIX + "MAX_AGE_MILLISECS",
        FILES_EXTRA = EXTRA_PREFIX + "FILES_RES_ID",
        TITLES_EXTRA = EXTRA_PREFIX + "TITLES_RES_ID",
        DESCRIPTIONS_EXTRA = EXTRA_PREFIX + "DESCRIPTIONS_RES_ID",
        TRACK_TYPES_EXTRA = EXTRA_PREFIX + "TRACK_TYPES_RES_ID",
        SAVE_EXTRA = EXTRA_PREFIX + "SAVE_AFTER_EXPANDING",
        STATUS_EXTRA = EXTRA_PREFIX + "STATUS",
        PLAYLIST_ID_EXTRA = EXTRA_PREFIX + "PLAYLIST_ID";
	
	/**
	 * A max age of 0 turns off the staleness check in loadPlaylist, so a playlist loaded this way
	 * is never reported STALE.
	 */
	static Intent createLoadIntent(Context context, final String filename) {
		Intent intent = new Intent(ACTION_LOAD, null, context, Radio191283_PlaylistManager.class);
        	intent.putExtra(FILENAME_EXTRA, filename);
		intent.putExtra(MAX_AGE_EXTRA, 0L);
        return intent;
	}

    /**
     * Returns null on every path except a fresh, uncancelled, successful load, and leaves the
     * reason in status; a cancelled load returns null without changing status, and onHandleIntent
     * then marks it CANCELLED_LOADING.
     */
    private Playlist loadPlaylist(final String filename, final long maxAgeMillis) {
    	
    	
    	Playlist result = null;
    	
    	// NOT_FOUND

    	// ERROR_LOADING
    	// STALE
    	// otherwise FRESH
    	loader = new Playlist.PlaylistLoader();
    	if (loader != null) {
    		try {
    			// Taken before load starts, so the age is measured from when loading began.
    			long timeNow = System.currentTimeMillis();
    			loader.load(this, filename);
    			if (! loader.isCancelled()) {
    				if (loader.hasFailed()) {
    					setStatus(PlaylistStatus.ERROR_LOADING);
    				}
    				if (! loader.hasFailed()) {
    					
    					boolean stale = false;
    					
    					long age_millisecs = timeNow - loader.timestamp;
    					// A timestamp in the future gives a negative age and also counts as stale;
    					// with maxAge 86400000 and a timestamp 90000000 ms old, age exceeds the
    					// limit and the playlist is dropped.
    					if (maxAgeMillis > 0 && (age_millisecs < 0 || age_millisecs > maxAgeMillis)) {
        					setStatus(PlaylistStatus.STALE);
        					stale = true;
    					} 
    					
    					if (! stale) {
        					result = loader.getPlaylist(this);
        					setStatus(PlaylistStatus.FRESH);
        					// AudioService is told about the playlist here, before onHandleIntent
        					// stores it and broadcasts it.
        					AudioService.onPlaylistLoaded(result);
    					}
    					
    				}
    			}
    		} catch (FileNotFoundException e) {
    			setStatus(PlaylistStatus.NOT_FOUND);
    		} catch (IOException e) {
    			e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
    	}
    	
    	return result;
    }
    

    /**
     * Reads the persisted status, so it works from any context and returns UNKNOWN before anything
     * has been written.
     */
    static PlaylistStatus getStatus(android.content.ContextWrapper ctx) {
    	PlaylistStatus result = PlaylistStatus.UNKNOWN;
    	SharedPreferences prefs = ctx.getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
    	if (prefs != null && prefs.contains("STATUS")) {
    		result = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
    	}
    	return result;
    }
    
    public static String getActionPrefix() {
    	return ACTION_PREFIX;
    }

    static void setCurrentPlaylist(Playlist playlist) {
    	Radio191283_PlaylistManager.currentPlaylist = playlist;
    }
    
    
    /**
     * A null playlist, a null or empty filename, or an IOException all end in ERROR_SAVING with an
     * error broadcast; only success returns early.
     */
    private void savePlaylist(Playlist playlist_to_save, final String filename) {
    	if (playlist_to_save != null && filename != null && ! "".equals(filename)) {
    		
        	setStatus(PlaylistStatus.SAVING);

        	// Overwrites the loader field, which onDestroy checks together with SAVING status so
        	// it does not cancel this save.
        	loader = new Playlist.PlaylistLoader(playlist_to_save);
        	if (loader != null) {
        		try {
        			loader.save(this, filename);
        			setStatus(PlaylistStatus.SAVED);
					Intent intent = new Intent();
					intent.setAction(BROADCAST_PLAYLIST_SAVED);
					intent.addCategory(Intent.CATEGORY_DEFAULT);
					intent.putExtra(FILENAME_EXTRA, filename);
					broadcastManager.sendBroadcast(intent );
        			return; // WE'RE DONE HERE
        		} catch (IOException e) {
        			e.printStackTrace();
        		}
        	}
    	}
    	
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
    }
    
    
    /**
     * commit writes synchronously on the worker thread, so a status read straight after this call
     * sees the new value.
     */
    private void setStatus(PlaylistStatus new_status) {
    	status = new_status;

		SharedPreferences prefs = this.getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("STATUS", status.name());
				editor.commit();
			}
		}
    }   

    
    
    /**
     * Either identifier may be null and is then left out; the extras always carry the current
     * status name.
     */
    private void broadcastError(final String filename_bad, final String playlist_id_bad) {
		Intent intent = new Intent();
		intent.setAction(BROADCAST_ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(STATUS_EXTRA, status.name());
		if (filename_bad != null) {
		intent.putExtra(FILENAME_EXTRA, filename_bad);
		}
		if (playlist_id_bad != null) {
		intent.putExtra(PLAYLIST_ID_EXTRA, playlist_id_bad);
		}
		broadcastManager.sendBroadcast(intent);
    }

    static Playlist getCurrentPlaylist() {
    	return currentPlaylist;
    }

    static boolean isExpanding(ContextWrapper ctx) {
    	return getStatus(ctx) == PlaylistStatus.EXPANDING;
    }

    static boolean isLoading(ContextWrapper ctx) {
    	PlaylistStatus current = getStatus(ctx);
    	return current == PlaylistStatus.LOADING || current == PlaylistStatus.EXPANDING;
    }

    static boolean isSaving(ContextWrapper ctx) {
    	PlaylistStatus current = getStatus(ctx);
    	// EXPANDING is counted as saving as well as loading.
    	return current == PlaylistStatus.SAVING || current == PlaylistStatus.EXPANDING;
    }

    @Override
    public void onCreate() {
    	super.onCreate();
    	broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
    	// stop unfinished loading or expanding, but let a running save finish
    	if (status != PlaylistStatus.SAVING && loader != null && (loader.isPending() || loader.isRunning())) {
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
    		final String action = intent.getAction();
    		if (ACTION_LOAD.equals(action)) {
    			setStatus(PlaylistStatus.LOADING);
    			final String filename = intent.getStringExtra(FILENAME_EXTRA);
    			// Without the extra the default is one day in milliseconds (24 × 60 × 60 × 1000);
    			// createLoadIntent always sends 0 instead.
    			final long maxAgeMillis = intent.getLongExtra(MAX_AGE_EXTRA, 86400000L);
    			if (filename != null && ! "".equals(filename)) {
    				Playlist playlist = loadPlaylist(filename, maxAgeMillis);
    				// Cancellation can land on the main thread while the load runs, so all three
    				// flags are checked again before any result is published.
    				if (! cancelled && (loader == null || ! loader.isCancelled()) && (expander == null || ! expander.isCancelled())) {
    					if (playlist != null) {
    						Intent loadedIntent = new Intent();
    						loadedIntent.setAction(BROADCAST_PLAYLIST_LOADED);
    						loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
    						// Stored before the broadcast so receivers can fetch it through
    						// getCurrentPlaylist.
    						currentPlaylist = playlist;
    						loadedIntent.putExtra(FILENAME_EXTRA, filename);
    						loadedIntent.putExtra(PLAYLIST_ID_EXTRA, playlist.id);
    						broadcastManager.sendBroadcast(loadedIntent);
    					} else {
    						Intent notLoadedIntent = new Intent();
    						notLoadedIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
    						notLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
    						// The status here tells receivers why nothing loaded, such as
    						// NOT_FOUND, STALE or ERROR_LOADING.
    						notLoadedIntent.putExtra(STATUS_EXTRA, status.name());
    						notLoadedIntent.putExtra(FILENAME_EXTRA, filename);
    						broadcastManager.sendBroadcast(notLoadedIntent);
    					}
    				} else {
    					setStatus(PlaylistStatus.CANCELLED_LOADING);
    					broadcastError(filename, null);
    				}
    			} else {
    				setStatus(PlaylistStatus.ERROR_LOADING);
    				broadcastError(filename, null);
    			}
    		} else if (ACTION_EXPAND.equals(action)) {
    			setStatus(PlaylistStatus.EXPANDING);
    			Playlist playlist = currentPlaylist;
    			if (playlist != null) {
    				final String playlistId = playlist.id;
    				boolean saveAfterExpanding = false;
    				int filesResId = intent.getIntExtra(FILES_EXTRA, 0);
    				int titlesResId = intent.getIntExtra(TITLES_EXTRA, 0);
    				int descriptionsResId = intent.getIntExtra(DESCRIPTIONS_EXTRA, 0);
    				int trackTypesResId = intent.getIntExtra(TRACK_TYPES_EXTRA, 0);
    				final String filename = intent.getStringExtra(FILENAME_EXTRA);
    				// A null filename passes this test; savePlaylist then rejects it and reports
    				// ERROR_SAVING after the expand broadcast.
    				if (! "".equals(filename) && intent.getBooleanExtra(SAVE_EXTRA, false)) {
    					saveAfterExpanding = true;
    				}

    				Playlist expanded = null;
    				if (cancelled) {
    					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
    					broadcastError(null, playlist.id);
    					return;
    				} else {
    					Resources resources = getResources();
    					if (resources != null) {
    						// The expander gets the source playlist's id and title, and the lines
    						// below copy artist, image, album and genre so the expanded playlist
    						// keeps them.
    						expander = new Playlist.PlaylistExpander(playlist.id, playlist.title);
    						if (expander != null) {
    							// The four arrays come from resource ids passed as intent extras.
    							String[] files = resources.getStringArray(filesResId);
    							String[] titles = resources.getStringArray(titlesResId);
    							String[] descriptions = resources.getStringArray(descriptionsResId);
    							String[] trackTypes = resources.getStringArray(trackTypesResId);
    							// Uses a local copy because onStartCommand may act on the shared
    							// field while expand runs.
    							Playlist.PlaylistExpander currentExpander = expander;
    							currentExpander.artist = playlist.artist;
    							currentExpander.imageUrl = playlist.imageUrl;
    							currentExpander.album = playlist.album;
    							currentExpander.genre = playlist.genre;
    							expanded = currentExpander.expand(files, titles, descriptions, trackTypes).build();
    						}
    					}
    				}

    				// A cancel during expand is only seen here, after expand returns, so its
    				// result is thrown away.
    				if (expander != null && expander.isCancelled()) {
    					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
    					broadcastError(null, playlistId);
    					return;
    				}

    				if (expanded != null) {
    					setStatus(PlaylistStatus.EXPANDED);
    					// This passes the expanded playlist.
    					AudioService.onPlaylistExpanded(expanded);
    					Intent expandedIntent = new Intent();
    					expandedIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
    					expandedIntent.addCategory(Intent.CATEGORY_DEFAULT);
    					// Replaces the loaded playlist before broadcasting, so a later save or
    					// expand works on the expanded one.
    					currentPlaylist = expanded;
    					expandedIntent.putExtra(PLAYLIST_ID_EXTRA, expanded.id);
    					broadcastManager.sendBroadcast(expandedIntent);
    					if (saveAfterExpanding) {
    						savePlaylist(expanded, filename);
    					}
    				} else {
    					setStatus(PlaylistStatus.ERROR_EXPANDING);
    					broadcastError(null, playlistId);
    				}
    			} else {
    				setStatus(PlaylistStatus.ERROR_EXPANDING);
    				broadcastError(null, null);
    			}
    		} else if (ACTION_SAVE.equals(action)) {
    			setStatus(PlaylistStatus.SAVING);
    			// Saves whatever currentPlaylist holds now; if nothing was loaded, savePlaylist
    			// reports ERROR_SAVING.
    			savePlaylist(currentPlaylist, intent.getStringExtra(FILENAME_EXTRA));
    		}
    		// ACTION_CANCEL is handled in onStartCommand
    	}
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
    	// Runs on the main thread, unlike onHandleIntent, so it can flag work the worker is doing
    	// now; the cancel intent is still queued by super and then matches no action in
    	// onHandleIntent.
    	if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
    		cancelled = true;
    		if (loader != null) {
    			loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
    		}
    		if (expander != null) {
    			expander.cancel();
    		}
    		stopSelf();
    	}
    	return super.onStartCommand(intent, flags, startId);
    }
}
