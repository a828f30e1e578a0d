/*
 * Runs playlist work on the IntentService worker thread. Load intents read a saved playlist and
 * check its age, expand intents build a new playlist from string-array resources around the
 * current one, and save intents write the current playlist to a file. Each step records a
 * PlaylistStatus in a volatile field and in private SharedPreferences, which the static readers
 * poll, and reports results as local broadcasts. The loaded or expanded playlist is kept in a
 * static field shared with callers. Cancel intents are caught in onStartCommand on the main
 * thread, which sets a flag and cancels the active loader and expander.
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

public class Radio191243_PlaylistManager extends IntentService {
	
	/**
	 * Every action is the shared prefix plus a suffix, so callers can match it against names built
	 * from getActionPrefix().
	 */
	public static final String ACTION_LOAD		 = Radio191243_PlaylistManager.getActionPrefix() + "action.LOAD";
	public static final String ACTION_EXPAND     = Radio191243_PlaylistManager.getActionPrefix() + "action.EXPAND";
	public static final String ACTION_SAVE       = Radio191243_PlaylistManager.getActionPrefix() + "action.SAVE";
	public static final String ACTION_CANCEL	 = Radio191243_PlaylistManager.getActionPrefix() + "action.CANCEL";
	
    /**
     * These go out only through LocalBroadcastManager, so only receivers in this process get them.
     */
    public static final String BROADCAST_PLAYLIST_LOADED = Radio191243_PlaylistManager.getActionPrefix() + "broadcast.PLAYLIST_LOADED";
    public static final String BROADCAST_PLAYLIST_NOT_LOADED  = Radio191243_PlaylistManager.getActionPrefix() + "broadcast.PLAYLIST_NOT_LOADED";
    public static final String BROADCAST_PLAYLIST_EXPANDED = Radio191243_PlaylistManager.getActionPrefix() + "broadcast.PLAYLIST_EXPANDED";
    public static final String BROADCAST_PLAYLIST_SAVED = Radio191243_PlaylistManager.getActionPrefix() + "broadcast.PLAYLIST_SAVED";
    public static final String BROADCAST_ERROR                 = Radio191243_PlaylistManager.getActionPrefix() + "broadcast.ERROR";

    static final String EXTRA_FILENAME           = "com.mivorio.dev666623.app682680.PlaylistManager.extra.FILENAME";
    static final String EXTRA_FILES_RES_ID       = "com.mivorio.dev666623.app682680.PlaylistManager.extra.FILES_RES_ID";
    static final String EXTRA_TITLES_RES_ID       = "com.mivorio.dev666623.app682680.PlaylistManager.extra.TITLES_RES_ID";
    static final String EXTRA_DESCRIPTIONS_RES_ID = "com.mivorio.dev666623.app682680.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    static final String EXTRA_TRACK_TYPES_RES_ID = "com.mivorio.dev666623.app682680.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    static final String EXTRA_SAVE_AFTER_EXPANDING = "com.mivorio.dev666623.app682680.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    static final String EXTRA_PLAYLIST_ID        = "com.mivorio.dev666623.app682680.PlaylistManager.extra.PLAYLIST_ID";
    static final String EXTRA_STATUS             = "com.mivorio.dev666623.app682680.PlaylistManager.extra.STATUS";
    /**
     * A value of 0 or less accepts a playlist of any age; when the extra is absent, onHandleIntent
     * uses one day.
     */
    static final String EXTRA_MAX_AGE_MILLISECS  = "com.mivorio.dev666623.app682680.PlaylistManager.extra.MAX_AGE_MILLISECS";

    /**
     * The file holds a single key, "STATUS", written by setStatus and read by readStatus.
     */
    private static final String PLAYLIST_MANAGER_PREFS = "com.mivorio.dev666623.app682680.Radio191243.PlaylistManager";

	private LocalBroadcastManager broadcaster;
    
    /**
     * These are volatile because onStartCommand and onDestroy run on the main thread and cancel
     * them while the worker thread is using them.
     */
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistExpander expander;
	
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * This is only ever set to true, in onStartCommand, so for the rest of this service instance
	 * later load and expand intents report cancellation.
	 */
	private volatile boolean cancelled;

    /**
     * This is static so the playlist outlives the service instance, which IntentService stops once
     * its queue is empty.
     */
    private static Playlist currentPlaylist;

	public Radio191243_PlaylistManager() {
		super("Radio191243_PlaylistManager");
	}
	
	static Intent createLoadIntent(Context context, String filename) {		
		Intent intent = new Intent(ACTION_LOAD, null, context, Radio191243_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME,  filename);
		//A maximum age of 0 accepts a saved playlist of any age
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return intent;
	}
	
    /**
     * The playlist is returned only if the load finished without being cancelled or failing and
     * its timestamp is within maxAge. For example, with maxAge 86,400,000 and a timestamp
     * 90,000,000 ms old, the status becomes STALE and null is returned. A timestamp in the future
     * gives a negative age and is also stale unless maxAge is 0 or less.
     */
    private Playlist loadPlaylist(String filename, long maxAge) {
        Playlist ret = null;
        
        this.loader = new Playlist.PlaylistLoader();
        
        if (loader != null) {
            try {                
                // The time is taken before loading, so the age is measured from when the load
                // began.
                long now = System.currentTimeMillis();
                loader.load(this, filename);
                if (!loader.isCancelled() && !loader.hasFailed()) {
                    long age = now - loader.timestamp;
                    if (maxAge <= 0 || (age >= 0 && age <= maxAge)) {
                        ret = loader.getPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                        // AudioService gets the playlist here, before onHandleIntent decides
                        // whether to broadcast it.
                        AudioService.onPlaylistLoaded(ret);
                    } else {
                        ret = null;
                        setStatus(PlaylistStatus.STALE);
                    }
                } else if (loader.hasFailed()) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
            } catch (FileNotFoundException e) {
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        
        return ret;
    }
	
	/**
	 * A null playlist, a null or empty filename, or an IOException all end in ERROR_SAVING and an
	 * error broadcast. Only success sends BROADCAST_PLAYLIST_SAVED with the filename.
	 */
	private void savePlaylist(Playlist playlist, String filename) {
	    if (playlist != null && filename != null && !"".equals(filename)) {
	        
	        setStatus(PlaylistStatus.SAVING);
	        this.loader = new Playlist.PlaylistLoader(playlist);
	        if (loader == null) {
	            return;
	        }
	        try {
	            loader.save(this, filename);
	            setStatus(PlaylistStatus.SAVED);
	
	            Intent message = new Intent();
                message.setAction(BROADCAST_PLAYLIST_SAVED);
                message.addCategory(Intent.CATEGORY_DEFAULT);
                message.putExtra(EXTRA_FILENAME, filename);
                broadcaster.sendBroadcast(message);
	            
	            // Returning here skips the error handling below.
	            return;
	        } catch (IOException e) {
	            e.printStackTrace();
	        }
	    }
	    //If the playlist couldn't be saved then send an error
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
	}
	

    /**
     * commit() writes synchronously, so readStatus sees the new value as soon as this returns.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        SharedPreferences prefs = getSharedPreferences(PLAYLIST_MANAGER_PREFS, Context.MODE_PRIVATE);
        if (prefs != null) {
            final SharedPreferences.Editor edit = prefs.edit();
            if (edit != null) {
                edit.putString("STATUS", status.name());
                edit.commit();
            }
        }
    }

    /**
     * Returns UNKNOWN when no status has been stored yet; otherwise it parses the enum name
     * written by setStatus.
     */
    static PlaylistStatus readStatus(ContextWrapper ctx) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = ctx.getSharedPreferences(PLAYLIST_MANAGER_PREFS, Context.MODE_PRIVATE);
        if (prefs != null && prefs.contains("STATUS")) {
            status = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
        }
        return status;
    }
	
    /**
     * The STATUS extra comes from the current status field, so callers set the status before
     * calling this.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent broadcast = new Intent();
        broadcast.setAction(BROADCAST_ERROR);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
            broadcast.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            broadcast.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        broadcaster.sendBroadcast(broadcast);
    }

    static boolean isExpanding(ContextWrapper ctx) {
	    return readStatus(ctx) == PlaylistStatus.EXPANDING;
	}
	
	static boolean isLoadingOrExpanding(ContextWrapper ctx) {
	    PlaylistStatus status = readStatus(ctx);
	    return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}

    static boolean isSavingOrExpanding(ContextWrapper ctx) {
        PlaylistStatus status = readStatus(ctx);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

	@Override
	public void onCreate() {
		super.onCreate();

		// The broadcaster is set here, before any intent is handled, because every handler path
		// uses it.
		broadcaster = LocalBroadcastManager.getInstance(this);
	}
	
	@Override
	public void onDestroy() {

        //Don't interrupt the saving of the file
	    if (status != PlaylistStatus.SAVING && loader != null) {
	        if (loader.isPending() || loader.isRunning()) {
	            // Only a pending or running loader is marked cancelled; a finished loader keeps
	            // its state.
	            loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
	        }
	    }

        if (expander != null) {
	        if (expander.isPending() || expander.isRunning()) {
	            expander.cancel();
	        }
	    }
		
		super.onDestroy();
	}
	
	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {
				
				// LOADING is stored before the filename is checked, so isLoadingOrExpanding is
				// true for the whole attempt.
				setStatus(PlaylistStatus.LOADING);
				
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				// The default is 24 × 60 × 60 × 1000 = 86,400,000 ms.
				long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 24L * 60L * 60L * 1000L);
				
				if (filename != null && !"".equals(filename)) {
				
    				//Load playlist
    				Playlist playlist = loadPlaylist(filename, maxAge);
    				
    				// If a cancel arrives during the load, the result is dropped and
    				// CANCELLED_LOADING is reported, even if loadPlaylist already set FRESH and
    				// notified AudioService.
    				if (!cancelled && (loader == null || !loader.isCancelled())
    				        && (expander == null || !expander.isCancelled())) {
    				    
    					if (playlist != null) {
    						
    						if (playlist != null) {
    							Intent broadcast = new Intent();
    							broadcast.setAction(BROADCAST_PLAYLIST_LOADED);
    							broadcast.addCategory(Intent.CATEGORY_DEFAULT);
    							// The shared playlist is replaced only when a load succeeds.
    							currentPlaylist = playlist;
                                broadcast.putExtra(EXTRA_FILENAME, filename);
    							broadcast.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
    							broadcaster.sendBroadcast(broadcast);
    						}
    					} else {
                            Intent broadcast = new Intent();
                            broadcast.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                            broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                            // The status here is STALE, NOT_FOUND or ERROR_LOADING, as set by
                            // loadPlaylist.
                            broadcast.putExtra(EXTRA_STATUS, status.name());
                            broadcast.putExtra(EXTRA_FILENAME, filename);
                            broadcaster.sendBroadcast(broadcast);
    					}
    					
    				} else {
    				    setStatus(PlaylistStatus.CANCELLED_LOADING);
    				    broadcastError(filename, null);
    				}
				} else {
				    //A missing or empty filename is an error
				    setStatus(PlaylistStatus.ERROR_LOADING);
				    broadcastError(filename, null);
				}
				
			} else if (ACTION_EXPAND.equals(action)) {
				
			    setStatus(PlaylistStatus.EXPANDING);
			    
			    Playlist playlist = null;

			    // A local copy is taken so that all the work uses one playlist even if
			    // setCurrentPlaylist runs at the same time.
			    Playlist originalPlaylist = currentPlaylist;
                if (originalPlaylist != null) {
                    
                    String originalId = originalPlaylist.id;
                    
                    int files_res_id = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    int titles_res_id = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    int descriptions_res_id = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    int track_types_res_id = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    String filename = intent.getStringExtra(EXTRA_FILENAME);
                    // Saving needs the flag and a filename that is not "". A null filename still
                    // passes this test, and savePlaylist then reports ERROR_SAVING.
                    boolean saveAfterExpanding = !"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
    
                    //Skip expanding if already cancelled
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, originalPlaylist.id);
                    } else {
                        
        				if (originalPlaylist != null) {
        					
        					Resources resources = getResources();
        					if (resources != null) {
        					    
        					    // The expander is kept in a field so that onStartCommand can
        					    // cancel it while expand runs.
        					    expander = new Playlist.PlaylistExpander(originalPlaylist.id, originalPlaylist.title);
        					    
        					    if (expander != null) {
        					        String[] filesArray = resources.getStringArray(files_res_id);
            					    String[] titlesArray = resources.getStringArray(titles_res_id);
            					    String[] descriptionsArray = resources.getStringArray(descriptions_res_id);
                                    String[] trackTypesArray = resources.getStringArray(track_types_res_id);

                                    //Copy the remaining playlist fields onto the expander
                                    expander.metadata = originalPlaylist.metadata;
                                    expander.properties = originalPlaylist.properties;
                                    expander.attributes = originalPlaylist.attributes;
                                    expander.options = originalPlaylist.options;
                                    
            					    playlist = expander.expand(filesArray, titlesArray, descriptionsArray, trackTypesArray).build();
        					    }
        						
        					}
        				}
    				}

    			    // The cancellation checks come before the success check, so a cancelled
    			    // expansion is never reported as expanded.
    			    if (status == PlaylistStatus.CANCELLED_EXPANDING) {
                        // Cancellation was already reported above.
    			    } else if (expander != null && expander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, originalId);
    			    } else if (playlist != null) {
                        setStatus(PlaylistStatus.EXPANDED);
                        // AudioService is told first, then currentPlaylist is replaced and
                        // EXPANDED is broadcast. Any save comes after that, so its broadcast
                        // follows the EXPANDED one.
                        AudioService.onPlaylistExpanded(playlist);
                        if (playlist != null) {
    				        Intent broadcast = new Intent();
    				        broadcast.setAction(BROADCAST_PLAYLIST_EXPANDED);
    				        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
    				        currentPlaylist = playlist;
                            broadcast.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                            broadcaster.sendBroadcast(broadcast);
                        }
                        
                        if (saveAfterExpanding) {
                            // savePlaylist replaces the EXPANDED status with SAVING and then SAVED
                            // or ERROR_SAVING.
                            savePlaylist(playlist, filename);
                        }
    				} else {
    				    setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, originalId);
    				}
				} else {
                    // With no current playlist there is no id to report, so the error broadcast
                    // carries neither a filename nor an id.
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
				}
				
				
			} else if (ACTION_SAVE.equals(action)) {
			    
			    setStatus(PlaylistStatus.SAVING);
			    
			    String filename = intent.getStringExtra(EXTRA_FILENAME);
			    // This saves the shared static playlist; if it is null, the result is
			    // ERROR_SAVING.
			    savePlaylist(currentPlaylist, filename);
			    
			} else if (ACTION_CANCEL.equals(action)) {
                //Cancelling is handled in onStartCommand()
	        }
			
		}
	}
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
	    //Cancel is handled here so it takes effect before queued intents are processed
	    if (intent != null) {
    	    final String action = intent.getAction();
    	    if (ACTION_CANCEL.equals(action)) {
    	        // Unlike onDestroy, this cancels the loader even while a save is in progress.
    	        cancelled = true;
    	        
    	        if (loader != null) {
    	            loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
    	        }
    	        if (expander != null) {
    	            expander.cancel();
    	        }
    	        // stopSelf() leads to onDestroy, which cancels the loader and expander again if
    	        // they are still pending or running.
    	        stopSelf();    				        				        
    	    }
	    }
	    
	    // Cancel intents are passed on and queued too, but onHandleIntent does nothing with them.
	    return super.onStartCommand(intent, flags, startId);
	}
	
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}
	
	public static String getActionPrefix() {
        return "com.mivorio.dev666623.app682680.Radio191243.PlaylistManager.";
    }
	
	/**
	 * This lets other code replace the shared playlist without starting the service.
	 */
	static void setCurrentPlaylist(Playlist currentPlaylist) {
	    Radio191243_PlaylistManager.currentPlaylist = currentPlaylist;
	}
}
