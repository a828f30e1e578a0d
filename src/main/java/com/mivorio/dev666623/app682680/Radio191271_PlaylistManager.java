/*
 * Handles playlist load, expand and save requests on the IntentService worker thread, one intent
 * at a time, and reports each outcome as a LocalBroadcastManager broadcast. Every step records a
 * PlaylistStatus in a volatile field and also in private SharedPreferences, so other components
 * can poll it through readStatus and the is* helpers. The static currentPlaylist is shared state:
 * a successful load or expand sets it, expand reads it as its input, and save writes it out, so an
 * expand needs a prior load or setCurrentPlaylist. Cancel intents act in onStartCommand on the
 * main thread, flagging the running loader or expander, which the worker checks after each step.
 */
package com.mivorio.dev666623.app682680;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;
import android.text.format.DateUtils;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Radio191271_PlaylistManager extends IntentService {
	// ================== BEGIN PlaylistManager actions == ==========
	private static final String KEY_PLAYLIST_MANAGER = "com.mivorio.dev666623.app682680.Radio191271.PlaylistManager";
	// Extras use a prefix without the radio id.
	private static final String KEY_PLAYLIST_MANAGER_EXTRAS = "com.mivorio.dev666623.app682680.PlaylistManager";
	/**
	 * Actions and broadcasts carry the radio-specific prefix that getActionPrefix returns.
	 */
	static final String ACTION_LOAD = KEY_PLAYLIST_MANAGER + ".action.LOAD";
	static final String ACTION_SAVE = KEY_PLAYLIST_MANAGER + ".action.SAVE";
	private static final String ACTION_EXPAND = KEY_PLAYLIST_MANAGER + ".action.EXPAND";
	private static final String ACTION_CANCEL = KEY_PLAYLIST_MANAGER + ".action.CANCEL";
	private static final String BROADCAST_ERROR = KEY_PLAYLIST_MANAGER + ".broadcast.ERROR";
	private static final String BROADCAST_PLAYLIST_LOADED = KEY_PLAYLIST_MANAGER + ".broadcast.PLAYLIST_LOADED";
	private static final String BROADCAST_PLAYLIST_NOT_LOADED = KEY_PLAYLIST_MANAGER + ".broadcast.PLAYLIST_NOT_LOADED";
	private static final String BROADCAST_PLAYLIST_SAVED = KEY_PLAYLIST_MANAGER + ".broadcast.PLAYLIST_SAVED";
	private static final String BROADCAST_PLAYLIST_EXPANDED = KEY_PLAYLIST_MANAGER + ".broadcast.PLAYLIST_EXPANDED";
	/**
	 * Key of the persisted status inside the SharedPreferences file named KEY_PLAYLIST_MANAGER.
	 */
	private static final String STATE_STATUS = "STATUS";
	
	public static String getActionPrefix() {
		return KEY_PLAYLIST_MANAGER + ".";
	}
	
	static final String EXTRA_STATUS = KEY_PLAYLIST_MANAGER_EXTRAS + ".extra.STATUS";
	static final String EXTRA_FILENAME = KEY_PLAYLIST_MANAGER_EXTRAS + ".extra.FILENAME";
	/**
	 * When this extra is absent a load allows a one-day age, and a value of 0 or less turns the
	 * age check off.
	 */
	static final String EXTRA_MAX_AGE_MILLISECS = KEY_PLAYLIST_MANAGER_EXTRAS + ".extra.MAX_AGE_MILLISECS";
	
	/**
	 * Resource ids of the four string arrays read by an expand; any missing extra is read as 0.
	 */
	private static final String EXTRA_FILES_RES_ID = KEY_PLAYLIST_MANAGER_EXTRAS + ".extra.FILES_RES_ID";
	private static final String EXTRA_TITLES_RES_ID = KEY_PLAYLIST_MANAGER_EXTRAS + ".extra.TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID = KEY_PLAYLIST_MANAGER_EXTRAS + ".extra.DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID = KEY_PLAYLIST_MANAGER_EXTRAS + ".extra.TRACK_TYPES_RES_ID";
	static final String EXTRA_PLAYLIST_ID = KEY_PLAYLIST_MANAGER_EXTRAS + ".extra.PLAYLIST_ID";
	/**
	 * Honoured only when the expand intent's filename is not the empty string.
	 */
	static final String EXTRA_SAVE_AFTER_EXPANDING = KEY_PLAYLIST_MANAGER_EXTRAS + ".extra.SAVE_AFTER_EXPANDING";

	private LocalBroadcastManager broadcastManager;
	/**
	 * These fields are volatile because onStartCommand and onDestroy run on the main thread while
	 * onHandleIntent runs on the worker thread.
	 */
	private volatile Playlist.PlaylistExpander expander;
	private volatile Playlist.PlaylistLoader loader;
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	private volatile boolean cancelled;
	
	/**
	 * Static, so the playlist outlives each short-lived service instance and can be reached
	 * through getCurrentPlaylist.
	 */
	private static Playlist currentPlaylist;
	
	public Radio191271_PlaylistManager() {
		super("Radio191271_PlaylistManager");
	}
	
    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
   		// During a save the loader field holds the saving loader built in savePlaylist, so it is
   		// only marked cancelled when the status is not SAVING.
   		if (status != PlaylistStatus.SAVING && loader != null && (loader.isPending() || loader.isRunning())) {
    		loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
    	}
   		if (expander != null && (expander.isPending() || expander.isRunning()))
   			expander.cancel();
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
            	// The status is written before any checks, so pollers see LOADING for the whole
            	// attempt, including the error paths.
            	setStatus(PlaylistStatus.LOADING);
            	final String filename = intent.getStringExtra(EXTRA_FILENAME);
            	final long maxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DateUtils.DAY_IN_MILLIS);
                Playlist playlist = null;
                // A null or empty filename fails at once with ERROR_LOADING; a null name adds no
                // filename extra to the error broadcast.
                if (filename == null || "".equals(filename)) {
                	setStatus(PlaylistStatus.ERROR_LOADING);
                	broadcastError(filename, null);
                	return;
                }
             	playlist = loadPlaylist(filename, maxAgeMillisecs);
               	// Cancellation is checked only after loadPlaylist returns, through the service
               	// flag, the loader and any expander left by an earlier expand on this instance.
               	if (cancelled || ((loader != null) && loader.isCancelled()) || ((expander != null) && expander.isCancelled())) {
            		setStatus(PlaylistStatus.CANCELLED_LOADING);
                	broadcastError(filename, null);
               	} else {
               		if (playlist != null)	{
               			if (playlist != null) {
	               			Intent broadcast = new Intent();
		        			broadcast.setAction(BROADCAST_PLAYLIST_LOADED);
		        			broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		        			// currentPlaylist is replaced only by a load that succeeds and is not
		        			// cancelled.
		        			currentPlaylist = playlist;
		        			broadcast.putExtra(EXTRA_FILENAME, filename);
		        			broadcast.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
		        			broadcastManager.sendBroadcast(broadcast);
               			}
               		}  
               		else {
    	    			// The broadcast carries whatever status loadPlaylist left, such as STALE,
    	    			// NOT_FOUND or ERROR_LOADING, so receivers can tell why there is no
    	    			// playlist.
    	    			Intent broadcast = new Intent();
    					broadcast.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
    					broadcast.addCategory(Intent.CATEGORY_DEFAULT);
    					broadcast.putExtra(EXTRA_STATUS, status.name());
    					broadcast.putExtra(EXTRA_FILENAME, filename);
    					broadcastManager.sendBroadcast(broadcast);
    				}
            	}
                return;            
            } 
            else if (ACTION_EXPAND.equals(action)) {
            	setStatus(PlaylistStatus.EXPANDING);
            	Playlist playlist = null;
        		// Expanding builds on the currently held playlist; with none held it fails with
        		// ERROR_EXPANDING before any resources are read.
        		Playlist oldPlaylist = currentPlaylist;
    			if (oldPlaylist == null) {
    	        	setStatus(PlaylistStatus.ERROR_EXPANDING);
                	broadcastError(null, null);
            		return;
                }
        		// The id is captured up front so that every later error broadcast can name the
        		// playlist.
        		final String shortName = oldPlaylist.id;
        		Resources resources = null;
        		final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
           		final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
           		final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
           		final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
           		final String filename = intent.getStringExtra(EXTRA_FILENAME);
           		// An empty filename turns saving off here, while a null one still reads the extra,
           		// so savePlaylist then rejects it and ends with ERROR_SAVING.
           		final boolean saveAfterExpanding = !"".equals(filename) ? intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false) : false;
        		
        		if (cancelled) {
        			setStatus(PlaylistStatus.CANCELLED_EXPANDING);
        			broadcastError(null, oldPlaylist.id);
        			return;
        		}
        		else {
        			resources = getResources();
            		if (resources != null) {
                		// The new expander keeps the old playlist's id and title and copies its
                		// type, logo, description and url before expanding the resource arrays.
                		expander = new Playlist.PlaylistExpander(oldPlaylist.id, oldPlaylist.title);
                		if (expander != null) {
                			final String[] filenames = resources.getStringArray(filesResId);
            				final String[] titles = resources.getStringArray(titlesResId);
            				final String[] descriptions = resources.getStringArray(descriptionsResId);
            				final String[] trackTypes = resources.getStringArray(trackTypesResId);
            				expander.type = oldPlaylist.type;
            				expander.logo = oldPlaylist.logo;
            				expander.description = oldPlaylist.description;
                			expander.url = oldPlaylist.url;
                			playlist = expander.expand(filenames, titles, descriptions, trackTypes).build();
                		}
            		}
        		}
               	// A cancel that arrives during expand is detected only after expand returns, and
               	// the expanded result is then discarded.
               	if ((expander != null) && expander.isCancelled()) {
            		setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                	broadcastError(null, shortName); 
                	return;
               	}
                if (playlist != null) {
                	setStatus(PlaylistStatus.EXPANDED);
	                // The service is told with the expanded playlist.
	                AudioService.onPlaylistExpanded(playlist);
	                if (playlist != null)	{
           				Intent broadcast = new Intent();
	        			broadcast.setAction(BROADCAST_PLAYLIST_EXPANDED);
	        			broadcast.addCategory(Intent.CATEGORY_DEFAULT);
	        			currentPlaylist = playlist;
	        			broadcast.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
	        			broadcastManager.sendBroadcast(broadcast);
               		}   		
               	// Saving overwrites the EXPANDED status with SAVING and then SAVED or
               	// ERROR_SAVING.
               	if (saveAfterExpanding) {
                		savePlaylist(playlist, filename);
                		return;
	                	}
                } 
                else {
                	setStatus(PlaylistStatus.ERROR_EXPANDING);
                	broadcastError(null, shortName);
                }
                return;
            }
            else if (ACTION_SAVE.equals(action)) {
            	setStatus(PlaylistStatus.SAVING);
            	final String filename = intent.getStringExtra(EXTRA_FILENAME);
            	// A null current playlist or a null or empty filename makes savePlaylist report
            	// ERROR_SAVING.
            	savePlaylist(getCurrentPlaylist(), filename);
            }
            else if (ACTION_CANCEL.equals(action)) {
            	// Cancelling is handled in onStartCommand.
            }
        }
    }

    /**
     * Returns a playlist only when loading succeeds and its timestamp is within maxAgeMillisecs;
     * otherwise it returns null after setting ERROR_LOADING, STALE or NOT_FOUND. A cancelled load
     * leaves the status at LOADING.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillisecs) {
    	Playlist playlist = null;
    	loader = new Playlist.PlaylistLoader();
    	if (loader == null)
    		return playlist;
		try {
			// The clock is read before load, so the time spent loading does not count toward the
			// playlist's age.
			final long now = System.currentTimeMillis();
			loader.load(this, filename);
    		if (loader.isCancelled() || loader.hasFailed()) { // Cancelled or failed.
    			if (loader.hasFailed())
    				setStatus(PlaylistStatus.ERROR_LOADING);
    			return playlist;
    		}
			else {
				// For example, with maxAgeMillisecs 86400000 and a timestamp 90000000 ms before
				// now, the age exceeds the limit and the playlist is STALE; a timestamp in the
				// future gives a negative age, which is also STALE.
				final long ageMillisecs = now - loader.timestamp;
				if (maxAgeMillisecs > 0 && (ageMillisecs < 0 || ageMillisecs> maxAgeMillisecs)) {
					setStatus(PlaylistStatus.STALE);
					return null;
				}
				else {
					playlist = loader.getPlaylist(this);
					setStatus(PlaylistStatus.FRESH);
					// AudioService hears only about fresh playlists, never stale or failed ones.
					AudioService.onPlaylistLoaded(playlist);
				}
    		}
		} 
		catch (FileNotFoundException e) {
			setStatus(PlaylistStatus.NOT_FOUND);
		}
		catch (IOException e) {
			e.printStackTrace();
			setStatus(PlaylistStatus.ERROR_LOADING);
		}
		return playlist;
    }
    
	/**
	 * Reads the status last persisted by setStatus, or UNKNOWN if none has been written yet.
	 */
	static PlaylistStatus readStatus(ContextWrapper context)	{
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences settings = context.getSharedPreferences(KEY_PLAYLIST_MANAGER, Context.MODE_PRIVATE);
		if ((settings != null) && settings.contains(STATE_STATUS))	{
			status = PlaylistStatus.valueOf(settings.getString(STATE_STATUS, PlaylistStatus.UNKNOWN.name()));
		}			
		return status;
	}

	/**
	 * Replaces the loader field with one wrapping the playlist and saves it to filename. Success
	 * broadcasts SAVED with the filename, while bad arguments or an IOException fall through to
	 * ERROR_SAVING and an error broadcast.
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		if ((playlist != null) && (filename != null) && !"".equals(filename)) {
			setStatus(PlaylistStatus.SAVING);
			loader = new Playlist.PlaylistLoader(playlist);
    		if (loader == null)
    			return;
    		try {
    			loader.save(this, filename);
    			setStatus(PlaylistStatus.SAVED);
    			Intent broadcast = new Intent();
    			broadcast.setAction(BROADCAST_PLAYLIST_SAVED);
    			broadcast.addCategory(Intent.CATEGORY_DEFAULT);
    			broadcast.putExtra(EXTRA_FILENAME, filename);
    			broadcastManager.sendBroadcast(broadcast);
    			return;
    		}
    		catch (IOException e) {
    			e.printStackTrace();
    		} 
		}
		// If we got here then saving failed
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}
	
	/**
	 * Persisted with commit, which writes synchronously, so a readStatus call made after this
	 * returns sees the new value.
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		SharedPreferences settings = getSharedPreferences(KEY_PLAYLIST_MANAGER, Context.MODE_PRIVATE);
		if (settings != null) {
			SharedPreferences.Editor editor = settings.edit();
			if (editor != null) {
				editor.putString(STATE_STATUS, status.name());
				editor.commit();
			}
		}
	}
	
    /**
     * The status extra comes from the field, so callers must call setStatus first; filename and id
     * extras are added only when they are non-null.
     */
    private void broadcastError(String filename, String shortName) {
    	Intent broadcast = new Intent();
		broadcast.setAction(BROADCAST_ERROR);
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		broadcast.putExtra(EXTRA_STATUS, status.name());
		if (filename != null)	{
			broadcast.putExtra(EXTRA_FILENAME, filename);
		}
		if (shortName != null)	{
			broadcast.putExtra(EXTRA_PLAYLIST_ID, shortName);
		}
		broadcastManager.sendBroadcast(broadcast);
	}
	
    static Intent newLoadIntent(Context context, String filename) {
    	Intent intent = new Intent(ACTION_LOAD, null, context, Radio191271_PlaylistManager.class);
    	intent.putExtra(EXTRA_FILENAME, filename);
    	// A max age of 0 makes ACTION_LOAD accept a stored playlist of any age.
    	intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
    	return intent;
    }
    
	/**
	 * Each of these helpers reads the persisted status, so it works without a reference to the
	 * running service.
	 */
	static boolean isLoadingOrExpanding(ContextWrapper context) {
		final PlaylistStatus status = readStatus(context);
		return (status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING);
	}

	static boolean isSavingOrExpanding(ContextWrapper context) {
		final PlaylistStatus status = readStatus(context);
		return (status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING);
	}

	static boolean isExpanding(ContextWrapper context) {
		return readStatus(context) == PlaylistStatus.EXPANDING;
	}

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if ((intent != null) && ACTION_CANCEL.equals(intent.getAction())) {
			cancelled = true;
        	Playlist.PlaylistLoader loaderRef = loader;
        	if (loaderRef != null)
        		loaderRef.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        	Playlist.PlaylistExpander expanderRef = expander;
        	if (expanderRef != null)
        		expanderRef.cancel();
        	stopSelf();
		}
		// The cancel intent is still queued through super, where onHandleIntent treats it as a
		// no-op.
		return super.onStartCommand(intent, flags, startId);
    }
}
