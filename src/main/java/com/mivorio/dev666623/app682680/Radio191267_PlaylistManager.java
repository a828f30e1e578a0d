/*
 * Background worker that loads, expands and saves playlists, handling LOAD, EXPAND, SAVE and
 * CANCEL intents one at a time on the IntentService worker thread. Loading and expansion leave
 * their result in the static current playlist, which expansion and saving then read, so a LOAD or
 * EXPAND must succeed before EXPAND or SAVE has anything to work on. Each step records its status
 * both in a field and in shared preferences, where other components read it through readStatus and
 * the is... helpers. Outcomes go out as local broadcasts, and error broadcasts carry the status
 * name. CANCEL is caught in onStartCommand on the main thread, which flags the running loader or
 * expander and stops the service.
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

public class Radio191267_PlaylistManager extends IntentService
{
	/**
	 * Shared prefix for action and broadcast names; with its trailing dot removed it is also the
	 * name of the shared-preferences file that holds the status.
	 */
	public static String getActionPrefix()
	{
		return "com.mivorio.dev666623.app682680.Radio191267.PlaylistManager.";
	}
	public static final String ACTION_LOAD = getActionPrefix() + "action.LOAD";
	public static final String ACTION_EXPAND = getActionPrefix() + "action.EXPAND";
	public static final String ACTION_SAVE = getActionPrefix() + "action.SAVE";
	public static final String ACTION_CANCEL = getActionPrefix() + "action.CANCEL";
	public static final String EXTRA_FILENAME = "com.mivorio.dev666623.app682680.PlaylistManager.extra.FILENAME";	
	public static final String EXTRA_STATUS = "com.mivorio.dev666623.app682680.PlaylistManager.extra.STATUS";	
	public static final String EXTRA_FILES_RES_ID = "com.mivorio.dev666623.app682680.PlaylistManager.extra.FILES_RES_ID";	
	public static final String EXTRA_TITLES_RES_ID = "com.mivorio.dev666623.app682680.PlaylistManager.extra.TITLES_RES_ID";	
	public static final String EXTRA_DESCRIPTIONS_RES_ID = "com.mivorio.dev666623.app682680.PlaylistManager.extra.DESCRIPTIONS_RES_ID";	
	public static final String EXTRA_TRACK_TYPES_RES_ID = "com.mivorio.dev666623.app682680.PlaylistManager.extra.TRACK_TYPES_RES_ID";	
	public static final String EXTRA_PLAYLIST_ID = "com.mivorio.dev666623.app682680.PlaylistManager.extra.PLAYLIST_ID";	
	public static final String EXTRA_MAX_AGE_MILLISECS = "com.mivorio.dev666623.app682680.PlaylistManager.extra.MAX_AGE_MILLISECS";		
	public static final String EXTRA_SAVE_AFTER_EXPANDING = "com.mivorio.dev666623.app682680.PlaylistManager.extra.SAVE_AFTER_EXPANDING";	
	/**
	 * Static, so it outlives each service instance. LOAD and EXPAND replace it, EXPAND and SAVE
	 * read it, and other classes reach it through the accessors.
	 */
	private static Playlist currentPlaylist;
	/**
	 * Volatile because onStartCommand and onDestroy run on the main thread and touch these fields
	 * while onHandleIntent runs on the worker thread.
	 */
	private volatile Playlist.PlaylistLoader playlistLoader;
	private volatile Playlist.PlaylistExpander playlistExpander;
	/**
	 * Last value passed to setStatus; broadcastError and the not-loaded broadcast send its name.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	private LocalBroadcastManager broadcastManager;
	/**
	 * Set by a CANCEL intent and checked after loading and before expansion.
	 */
	private volatile boolean cancelled;
	
	public Radio191267_PlaylistManager()
	{
		super("Radio191267_PlaylistManager");		
	}
    
	/**
	 * A max age of 0 turns off the staleness check in loadPlaylist, which only applies a limit
	 * greater than zero.
	 */
	static Intent createLoadIntent(Context context, String filename)
	{
		Intent result = new Intent(ACTION_LOAD, null, context, Radio191267_PlaylistManager.class);
		result.putExtra(EXTRA_FILENAME, filename);
		result.putExtra(EXTRA_MAX_AGE_MILLISECS, (long) 0);
		return result;
	}
	
    /**
     * Returns the playlist only when the file reads, the loader neither fails nor is cancelled,
     * and the data is young enough. Otherwise it returns null and stores NOT_FOUND, STALE or
     * ERROR_LOADING, or leaves the status unchanged on cancel. On success it stores FRESH and
     * hands the playlist to AudioService before the caller broadcasts.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillisecs)
    {
    	PlaylistStatus errorStatus = null;
    	playlistLoader = new Playlist.PlaylistLoader();
		Playlist result = null; 
		if (playlistLoader != null)
		{
			try
			{
				// Taken before the load, so the time spent reading does not count toward the age.
				long now = System.currentTimeMillis();
				playlistLoader.load(this, filename);
				// A cancelled loader yields null with no status change, so the caller's cancel check
				// decides the outcome; a failed loader yields null with ERROR_LOADING stored.
				if (playlistLoader.isCancelled() || playlistLoader.hasFailed())
				{
					if (!playlistLoader.isCancelled())
						setStatus(PlaylistStatus.ERROR_LOADING);
					return result;
				}
				// Example with the one-day limit: a timestamp 2 hours before now gives 7,200,000
				// ms, under 86,400,000, so the playlist is used. A timestamp after now gives a
				// negative age and is treated as STALE, as is any age over the limit.
				long age = now - playlistLoader.timestamp;
				if (maxAgeMillisecs > 0 && (age < 0 || age > maxAgeMillisecs))
				{
					errorStatus = PlaylistStatus.STALE;
				}
				else
				{
					// Request has succeeded, now we can build the playlist.
					result = playlistLoader.getPlaylist(this);
	        		setStatus(PlaylistStatus.FRESH);
	    			AudioService.onPlaylistLoaded(result);
				}
			}
			catch (FileNotFoundException e)
			{		
				// FileNotFoundException is caught before IOException because it is a subclass of
				// it.
				errorStatus = PlaylistStatus.NOT_FOUND;
			}
			catch (IOException e)
			{
				e.printStackTrace();
				errorStatus = PlaylistStatus.ERROR_LOADING;
			}	
			if (errorStatus != null)
			{
				setStatus(errorStatus);
			}
		}
		return result;
    }

    /**
     * Reads the status written by setStatus, so it reflects the last write from any instance, and
     * gives UNKNOWN when nothing has been stored. valueOf throws IllegalArgumentException if the
     * stored string is not a PlaylistStatus name.
     */
    static PlaylistStatus readStatus(ContextWrapper context)
    {
		PlaylistStatus result = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = context.getSharedPreferences(getActionPrefix().substring(0, getActionPrefix().length() - 1), MODE_PRIVATE);
		if (prefs != null)
		{
			if (prefs.contains("STATUS"))
			{
				result = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
			}
		}
		return result;    	
    }
    
    static boolean isSavingOrExpanding(ContextWrapper context)
    {
    	PlaylistStatus status = readStatus(context);
    	return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }
    
    static boolean isLoadingOrExpanding(ContextWrapper context)
    {
    	PlaylistStatus status = readStatus(context);
    	return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }
    
    static boolean isExpanding(ContextWrapper context)
    {
    	PlaylistStatus status = readStatus(context);
    	return status == PlaylistStatus.EXPANDING;
    }
    
    static Playlist getCurrentPlaylist()
    {
    	return currentPlaylist;
    }
	
    static void setCurrentPlaylist(Playlist playlist)
    {
    	currentPlaylist = playlist;
    }
    
	@Override
	public void onCreate()
	{
		super.onCreate();
	    broadcastManager = LocalBroadcastManager.getInstance(this);
	}
	
	/**
	 * Updates the field and then writes the name with commit, which blocks until it is written, so
	 * a readStatus from another component sees it at once.
	 */
	private void setStatus(PlaylistStatus newStatus)
	{
		status = newStatus;
   		SharedPreferences prefs = this.getSharedPreferences(getActionPrefix().substring(0, getActionPrefix().length() - 1), MODE_PRIVATE);
   		if (prefs != null)
   		{
   			SharedPreferences.Editor editor = prefs.edit();
   			if (editor != null)
   			{
   				editor.putString("STATUS", status.name());
   				editor.commit();
   			}
   		}
	}
	
	@Override
	public void onDestroy()
	{
		// A pending or running loader is marked cancelled unless a save is under way, so
		// destroying the service does not interrupt a write. The expander is cancelled whatever
		// the status is.
		if (status != PlaylistStatus.SAVING && playlistLoader != null)
		{
			if (playlistLoader.isPending() || playlistLoader.isRunning())
				playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		}
		if (playlistExpander != null)
		{
			if (playlistExpander.isPending() || playlistExpander.isRunning())
				playlistExpander.cancel();			
		}
		
		super.onDestroy();
	}
	
    /**
     * A null playlist or a null or empty filename skips straight to ERROR_SAVING and an error
     * broadcast. On success the status becomes SAVED and PLAYLIST_SAVED is broadcast with the
     * filename. An IOException is printed and also ends in ERROR_SAVING.
     */
    private void savePlaylist(Playlist playlist, String filename)
	{
		boolean success = false;
		if (playlist != null && filename != null && !"".equals(filename))
		{
			setStatus(PlaylistStatus.SAVING);
			// Saving goes through the same loader field, so onStartCommand and onDestroy see this
			// loader; onDestroy leaves it alone while the status is SAVING.
			playlistLoader = new Playlist.PlaylistLoader(playlist);
			if (playlistLoader == null)
				return;
			try
			{	
				playlistLoader.save(this, filename);
				// Request has succeeded.
				success = true;
				setStatus(PlaylistStatus.SAVED);
				final Intent intent = new Intent();
		        intent.setAction(getActionPrefix() + "broadcast.PLAYLIST_SAVED");
		        intent.addCategory(Intent.CATEGORY_DEFAULT);
				intent.putExtra(EXTRA_FILENAME, filename);
				broadcastManager.sendBroadcast(intent);
			}
			catch (IOException e)
			{
				e.printStackTrace();
			}			
		}	
		if (!success)
		{
			PlaylistStatus errorStatus = PlaylistStatus.ERROR_SAVING;
			setStatus(errorStatus);
			broadcastError(filename, null);
		}
	}
	
    /**
     * Sends the generic error broadcast with the current status, so callers must set the failing
     * status first. The filename and playlist id are added only when non-null.
     */
    private void broadcastError(String filename, String playlistId)
    {
		final Intent intent = new Intent();
        intent.setAction(getActionPrefix() + "broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_STATUS, status.name());
		if (filename != null)
			intent.putExtra(EXTRA_FILENAME, filename);
		if (playlistId != null)	
			intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		broadcastManager.sendBroadcast(intent);	
    }
    
	@Override
	protected void onHandleIntent(Intent intent)
	{
		if (intent == null)
			return; 
        
		String action = intent.getAction();
        if (ACTION_LOAD.equals(action))        
        {
        	setStatus(PlaylistStatus.LOADING);			
			String filename = intent.getStringExtra(EXTRA_FILENAME);
			// When the extra is missing the limit defaults to one day (86,400,000 ms).
			long maxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 1000 * 60 * 60 * 24);
        	if (filename != null && !"".equals(filename))
        	{
        		Playlist playlist = loadPlaylist(filename, maxAgeMillisecs);
        		// Cancellation wins over the load result: any of the three flags turns the outcome
        		// into CANCELLED_LOADING, even if a playlist came back.
        		if (cancelled || (playlistLoader != null && playlistLoader.isCancelled()) || (playlistExpander != null && playlistExpander.isCancelled()))
        		{
	        		setStatus(PlaylistStatus.CANCELLED_LOADING);
        			broadcastError(filename, null);
            		return;
        		}
        		if (playlist != null)
        		{
                	// Now notify our GUI that the playlist items may be ready.
        			if (playlist != null)
                	{
        				final Intent intent2 = new Intent();
        		        intent2.setAction(getActionPrefix() + "broadcast.PLAYLIST_LOADED");
        		        intent2.addCategory(Intent.CATEGORY_DEFAULT);
        				// Stored before the broadcast, so receivers that call getCurrentPlaylist
        				// get the new playlist.
        				currentPlaylist = playlist;
        				intent2.putExtra(EXTRA_FILENAME, filename);
        				intent2.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
        				broadcastManager.sendBroadcast(intent2);
                	}        			
        		}
        		else
        		{
                	// Notify listeners that the playlist could not be loaded.
        			final Intent intent2 = new Intent();
       		        intent2.setAction(getActionPrefix() + "broadcast.PLAYLIST_NOT_LOADED");
       		        intent2.addCategory(Intent.CATEGORY_DEFAULT);
        			// Carries the status that loadPlaylist stored, such as STALE, NOT_FOUND or
        			// ERROR_LOADING, so receivers can tell why the load failed.
        			intent2.putExtra(EXTRA_STATUS, status.name());
        			intent2.putExtra(EXTRA_FILENAME, filename);
        			broadcastManager.sendBroadcast(intent2);        			
        		}
        	}
        	else
    		{
        		// A null or empty filename is reported as ERROR_LOADING without touching the
        		// loader.
        		PlaylistStatus errorStatus = PlaylistStatus.ERROR_LOADING;
        		setStatus(errorStatus);
    			broadcastError(filename, null);
    		}
        }
        else if (ACTION_EXPAND.equals(action))
        {
    		setStatus(PlaylistStatus.EXPANDING);
    		// Expansion works on the playlist left by an earlier LOAD or EXPAND; with none there
    		// is nothing to expand.
    		Playlist playlistToExpand  = currentPlaylist;
    		if (playlistToExpand == null)
    		{
    			setStatus(PlaylistStatus.ERROR_EXPANDING);
    			broadcastError(null, null);
    			return;
    		}
			Playlist playlist = null;
			String playlistId = playlistToExpand.id;
			// Each id must name a string-array resource. The 0 default is not a valid resource id,
			// so getStringArray throws Resources.NotFoundException when an extra is missing.
			int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
			int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
			int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
			int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
			String filename = intent.getStringExtra(EXTRA_FILENAME);			
			// A null filename passes this test, and savePlaylist then reports ERROR_SAVING.
			boolean saveAfterExpanding = !"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
			if (cancelled)
			{
				setStatus(PlaylistStatus.CANCELLED_EXPANDING);
				broadcastError(null, playlistId);
				return;
			}			
			else
			{
				Resources res = getResources();
				if (res != null)
				{
					// Stored in the field before expanding, so a CANCEL that arrives meanwhile can
					// reach it.
					playlistExpander = new Playlist.PlaylistExpander(playlistToExpand.id, playlistToExpand.title);
					if (playlistExpander != null)
					{
						String[] namesFromPlaylist = null;
						String[] titlesFromPlaylist = null;
						String[] descsFromPlaylist = null;
						String[] trackTypesFromPlaylist = null;
						namesFromPlaylist = res.getStringArray(filesResId); // NOT the same as the playlist name!
						titlesFromPlaylist = res.getStringArray(titlesResId);
						descsFromPlaylist = res.getStringArray(descriptionsResId);
						trackTypesFromPlaylist = res.getStringArray(trackTypesResId);
						playlistExpander.baseUrl = playlistToExpand.baseUrl;
						playlistExpander.folder = playlistToExpand.folder;
						playlistExpander.title = playlistToExpand.title;
						playlistExpander.type = playlistToExpand.type;
						playlist = playlistExpander.
							expand(namesFromPlaylist, titlesFromPlaylist, descsFromPlaylist, trackTypesFromPlaylist).
							build();
					}
				}
			}
			// Checked after expand returns, so a cancel during expansion discards the result.
			if (playlistExpander != null && playlistExpander.isCancelled())
			{
				setStatus(PlaylistStatus.CANCELLED_EXPANDING);
				broadcastError(null, playlistId);
        		return;			
			}
			if (playlist != null)
        	{
				// Status, AudioService, the current playlist and the broadcast are all updated
				// before the optional save. A failed save therefore leaves the expanded playlist
				// current and only changes the status to ERROR_SAVING.
				setStatus(PlaylistStatus.EXPANDED);
				// The service is notified with the expanded result.
				AudioService.onPlaylistExpanded(playlist);
				if (playlist != null)
                {
    				final Intent intent2 = new Intent();
    		        intent2.setAction(getActionPrefix() + "broadcast.PLAYLIST_EXPANDED");
    		        intent2.addCategory(Intent.CATEGORY_DEFAULT);
    		        currentPlaylist = playlist;
    				intent2.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
    				broadcastManager.sendBroadcast(intent2);
                }
				if (saveAfterExpanding)
				{
					savePlaylist(playlist, filename);
				}
        	}
			else
			{
				PlaylistStatus errorStatus = PlaylistStatus.ERROR_EXPANDING;
        		setStatus(errorStatus);
    			broadcastError(null, playlistId);        			
			}
        }
        else if (ACTION_SAVE.equals(action))
        {
        	setStatus(PlaylistStatus.SAVING);
        	String filename = intent.getStringExtra(EXTRA_FILENAME);
        	// A null current playlist makes savePlaylist report ERROR_SAVING.
        	savePlaylist(currentPlaylist, filename);
        }
        else if (ACTION_CANCEL.equals(action))
        {
        	// Cancellation is handled in onStartCommand.
       	}
	}
	
	/**
	 * Runs on the main thread as each intent arrives, before super queues it for onHandleIntent,
	 * so CANCEL takes effect at once rather than after the queued work. It sets the flag, marks
	 * the loader cancelled, cancels the expander and calls stopSelf; the intent is still handed to
	 * super.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{
		if (intent != null)
		{
			String action = intent.getAction();
			if (ACTION_CANCEL.equals(action))
			{
				cancelled = true;
				if (playlistLoader != null)
				{
					playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}
				if (playlistExpander != null)
				{
					playlistExpander.cancel();
				}
				stopSelf();
			}
		}
		return super.onStartCommand(intent, flags, startId);
	}	
}
