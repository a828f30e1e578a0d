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
 * Background service that loads, expands and saves the shared playlist. An IntentService handles
 * one intent at a time on a worker thread, so LOAD, EXPAND and SAVE never overlap; only CANCEL
 * acts at once, in onStartCommand().
 */
public class Radio191288_PlaylistManager extends IntentService
{
    /**
     * Intent actions.  The Playlist Manager understands the following <code>Intent</code>-related actions:
     * {@link #ACTION_LOAD ACTION_LOAD},
     * {@link #ACTION_EXPAND ACTION_EXPAND},
     * {@link #ACTION_SAVE ACTION_SAVE},
     * {@link #ACTION_CANCEL ACTION_CANCEL},
     */
    final private static String ACTION_ROOT = getPackagePrefix() + "action.";
    final public static String ACTION_LOAD = ACTION_ROOT + "LOAD";
    final public static String ACTION_EXPAND = ACTION_ROOT + "EXPAND";
    final public static String ACTION_SAVE = ACTION_ROOT + "SAVE";
    final public static String ACTION_CANCEL = ACTION_ROOT + "CANCEL";

    /**
     * Intent <b>Extra</b> keys.  The Playlist Manager uses the following <b>Extras</b> keys:
     * {@link #FILENAME_KEY FILENAME_KEY},
     * {@link #PLAYLIST_ID_KEY PLAYLIST_ID_KEY},
     * {@link #STATUS_KEY STATUS_KEY},
     * <p>Some actions use further keys:</p>
     * <p>{@link #MAX_AGE_KEY MAX_AGE_KEY} (Used in an {@link #ACTION_LOAD ACTION_LOAD} transaction
     * only.)</p>
     * <p>{@link #FILES_RES_ID_KEY FILES_RES_ID_KEY},
     * {@link #TITLES_RES_ID_KEY TITLES_RES_ID_KEY},
     * {@link #DESCRIPTIONS_RES_ID_KEY DESCRIPTIONS_RES_ID_KEY},
     * {@link #TRACK_TYPES_RES_ID_KEY TRACK_TYPES_RES_ID_KEY},
     * {@link #SAVE_AFTER_EXPANDING SAVE_AFTER_EXPANDING}
     * (Used in an {@link #ACTION_EXPAND ACTION_EXPAND} transaction only.)</p>
     */
    final private static String EXTRAS_ROOT = "com.mivorio.dev666623.app682680.PlaylistManager.extra.";
    final private static String FILENAME_KEY = EXTRAS_ROOT + "FILENAME";
    final private static String STATUS_KEY = EXTRAS_ROOT + "STATUS";
    final private static String PLAYLIST_ID_KEY = EXTRAS_ROOT + "PLAYLIST_ID";
    final private static String MAX_AGE_KEY = EXTRAS_ROOT + "MAX_AGE_MILLISECS";
    final private static String FILES_RES_ID_KEY = EXTRAS_ROOT + "FILES_RES_ID";
    final private static String TITLES_RES_ID_KEY = EXTRAS_ROOT + "TITLES_RES_ID";
    final private static String DESCRIPTIONS_RES_ID_KEY = EXTRAS_ROOT + "DESCRIPTIONS_RES_ID";
    final private static String TRACK_TYPES_RES_ID_KEY = EXTRAS_ROOT + "TRACK_TYPES_RES_ID";
    final private static String SAVE_AFTER_EXPANDING = EXTRAS_ROOT + "SAVE_AFTER_EXPANDING";
    
    /**
     * Broadcasts.  The Playlist Manager sends the following local broadcasts
     * to report its various outcomes:
     * {@link #PLAYLIST_LOADED PLAYLIST_LOADED},
     * {@link #PLAYLIST_NOT_LOADED PLAYLIST_NOT_LOADED},
     * {@link #PLAYLIST_EXPANDED PLAYLIST_EXPANDED},
     * {@link #PLAYLIST_SAVED PLAYLIST_SAVED},
     * {@link #PLAYLIST_ERROR PLAYLIST_ERROR},
     */
    final private static String BROADCAST_ROOT = getPackagePrefix() + "broadcast.";
    final public static String PLAYLIST_LOADED = BROADCAST_ROOT + "PLAYLIST_LOADED";
    final public static String PLAYLIST_NOT_LOADED = BROADCAST_ROOT + "PLAYLIST_NOT_LOADED";
    final public static String PLAYLIST_EXPANDED = BROADCAST_ROOT + "PLAYLIST_EXPANDED";
    final public static String PLAYLIST_SAVED = BROADCAST_ROOT + "PLAYLIST_SAVED";
    final public static String PLAYLIST_ERROR = BROADCAST_ROOT + "ERROR";

    // Shared preferences in which the last status is stored.
    final private static String PREFS_NAME = "com.mivorio.dev666623.app682680.Radio191288.PlaylistManager";
    final private static String STATUS_PREF_KEY = "STATUS";

    // Default maximum playlist age for loading: one day.
    final private static long DEFAULT_MAX_AGE_MILLIS = 86400000L;

	public Radio191288_PlaylistManager()
	{
		super(Radio191288_PlaylistManager.class.getSimpleName());
	}

    /**
     * Volatile because onStartCommand() and onDestroy() run on the main thread while
     * onHandleIntent() runs on the worker thread.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    
    private volatile Playlist.PlaylistLoader loader;

    private volatile Playlist.PlaylistExpander expander;
    
	/**
	 * Static so the playlist outlives this service instance and can be read through
	 * getLoadedPlaylist() after the service stops.
	 */
	private static Playlist loadedPlaylist;
   	
    private LocalBroadcastManager broadcastManager;

    /**
     * Set only on the main thread by ACTION_CANCEL and never reset, so once set, every later
     * intent this instance handles is treated as cancelled.
     */
    private volatile boolean cancelled;
   
    static Intent newLoadIntent(Context context, String filename)
    {
        Intent loadIntent = new Intent(ACTION_LOAD, null, context, Radio191288_PlaylistManager.class);
        loadIntent.putExtra(FILENAME_KEY, filename);
        // A max age of 0 disables the age check in loadPlaylist(), so a playlist started this way
        // loads however old it is.
        loadIntent.putExtra(MAX_AGE_KEY, 0L);
        return loadIntent;
    }
    
    /**
     * Load a playlist into the Playlist Manager.
     */
    private Playlist loadPlaylist(String filename, long maxAge)
    {
        Playlist theNewPlaylist = null;
        loader = new Playlist.PlaylistLoader();
        if (loader != null)
        {
            try
            {
                // The time is taken before the load, so a long load does not count towards the
                // playlist's age.
                long nowTime = System.currentTimeMillis();
                loader.load(this, filename);
                // Only use the loaded playlist if the loader was neither cancelled nor failed.
                if (!loader.isCancelled() && !loader.hasFailed())
                {
                    long playlistAge = nowTime - loader.timestamp;
                    // A non-positive maxAge accepts any age. A negative age, meaning a timestamp
                    // in the future, is treated as stale.
                    if (maxAge <= 0L || ((playlistAge >= 0L) && (playlistAge <= maxAge)))
                    {
                        theNewPlaylist = loader.getPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
	                    // Reported to AudioService before the PLAYLIST_LOADED broadcast goes out
	                    // in onHandleIntent().
	                    AudioService.onPlaylistLoaded(theNewPlaylist);
                    }
                    else
                    {
                        // The playlist is stale, so null is returned.
                        setStatus(PlaylistStatus.STALE);
                    }
                }
                else if (loader.hasFailed())
                {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
            }
            catch(FileNotFoundException e)
            {
                setStatus(PlaylistStatus.NOT_FOUND);
            }
            catch(IOException e)
            {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return theNewPlaylist;
    }
    
	/**
	 * Sends PLAYLIST_SAVED on success and PLAYLIST_ERROR with status ERROR_SAVING on bad input or
	 * an IOException.
	 */
	private void savePlaylist(Playlist playlist, String filename)
	{                           
        if ( (playlist == null) ||
             (filename == null) ||
             ("".equals(filename)) )
        {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
            return;
        }
        
        // SAVING must be set before the save so onDestroy() does not cancel the loader in the
        // middle of writing.
        setStatus(PlaylistStatus.SAVING);
        loader = new Playlist.PlaylistLoader(playlist);
        if (loader != null)
        {
	        try
	        {
	        	loader.save(this, filename);
	            setStatus(PlaylistStatus.SAVED);
	                                                
		        Intent broadcastIntent = new Intent();
		        broadcastIntent.setAction(PLAYLIST_SAVED);
		        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		        broadcastIntent.putExtra(FILENAME_KEY, filename);
		        broadcastManager.sendBroadcast(broadcastIntent);
	        }
	        catch(IOException e)
	        {
	        	e.printStackTrace();
	            setStatus(PlaylistStatus.ERROR_SAVING);
	            broadcastError(filename, null);
	        }
        }
	}
    
    /**
     * Writes the status both to the field and to shared preferences, so other components can read
     * it through readStatus() without a reference to the service. commit() blocks this worker
     * thread until the write is done.
     */
    private void setStatus(PlaylistStatus newStatus)
    {
        status = newStatus;
        SharedPreferences prefs = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
        if (prefs != null)
        {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null)
            {
                editor.putString(STATUS_PREF_KEY, newStatus.name());
                editor.commit();
            }
        }
    }
    
    /**
     * Returns UNKNOWN when nothing has been stored yet. valueOf() throws if the stored name
     * matches no PlaylistStatus constant.
     */
    private static PlaylistStatus readStatus(ContextWrapper context)
    {
        PlaylistStatus lastStatus = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
        if ( (prefs != null) && (prefs.contains(STATUS_PREF_KEY)) )
        {
            lastStatus = PlaylistStatus.valueOf(prefs.getString(STATUS_PREF_KEY, PlaylistStatus.UNKNOWN.name()));
        }             
        return lastStatus;
    }

    /**
     * <p>
     * Report an error.
     * This method sends a local broadcast with the action {@link #PLAYLIST_ERROR PLAYLIST_ERROR}.
     * The <code>Intent</code> bears the following information:
     * <ul>
     * <li>A status string which may be obtained from the 'key' {@link #STATUS_KEY STATUS_KEY}.
     * <li>If a filename was supplied, that filename under the 'key' {@link #FILENAME_KEY FILENAME_KEY}.
     * <li>If a playlist ID was supplied, that ID under the 'key' {@link #PLAYLIST_ID_KEY PLAYLIST_ID_KEY}.
     * </ul>
     * </p>
     * 
     * @param filename The filename which was being <code>LOAD</code>ed or <code>SAVE</code>d, or null.
     * @param playlistId The ID of the playlist concerned, or null.
     */
    private void broadcastError(String filename, String playlistId)
    {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(PLAYLIST_ERROR);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        // Uses the status field, so callers must call setStatus() before broadcasting.
        broadcastIntent.putExtra(STATUS_KEY, status.name());
        if (filename != null)
        	broadcastIntent.putExtra(FILENAME_KEY, filename);
        if (playlistId != null)
        	broadcastIntent.putExtra(PLAYLIST_ID_KEY, playlistId);
        broadcastManager.sendBroadcast(broadcastIntent);
    }
    
	/**
	 * Is a playlist loading or being expanded?
	 * @param context The context whose stored status is read.
	 * @return <code>true</code> or <code>false</code> accordingly.
	 */
	static boolean isLoadingOrExpanding(ContextWrapper context)
	{
        PlaylistStatus theStatus = readStatus(context);
        return ( (theStatus == PlaylistStatus.LOADING) ||
                 (theStatus == PlaylistStatus.EXPANDING) );
	}

	/**
	 * Is a playlist being expanded?
	 * @param context The context whose stored status is read.
	 * @return <code>true</code> or <code>false</code> accordingly.
	 */
	static boolean isExpanding(ContextWrapper context)
	{
        PlaylistStatus theStatus = readStatus(context);
        return (theStatus == PlaylistStatus.EXPANDING);
	}

	/**
	 * Is a playlist being saved or expanded?
	 * @param context The context whose stored status is read.
	 * @return <code>true</code> or <code>false</code> accordingly.
	 */
	static boolean isSavingOrExpanding(ContextWrapper context)
	{
        PlaylistStatus theStatus = readStatus(context);
        return ( (theStatus == PlaylistStatus.SAVING) ||
                 (theStatus == PlaylistStatus.EXPANDING) );
	}

	/**
     * Get the <i>last loaded playlist</i>.
     *
	 * @return The most recently loaded or expanded playlist.
     */
	static Playlist getLoadedPlaylist()
	{
		return loadedPlaylist;
	}

	static void setLoadedPlaylist(Playlist thePlaylist)
	{
		loadedPlaylist = thePlaylist;
	}

    @Override
	public void onCreate()
	{
		super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
	}
	
	@Override
	public void onDestroy()
	{
        // Don't cancel the loader if we're saving!
        if ( (status != PlaylistStatus.SAVING) && (loader != null) && (loader.isPending() || loader.isRunning()) )
            loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        if ( (expander != null) && (expander.isPending() || expander.isRunning()) )
            expander.cancel();
		super.onDestroy();
	}
	
	@Override
	protected void onHandleIntent(Intent intent)
	{
		if (intent != null)
		{
			final String action = intent.getAction();
			
			if ( ACTION_LOAD.equals(action) )
			{
				// Set before validating the filename, so a bad request still ends in ERROR_LOADING
				// rather than LOADING.
				setStatus(PlaylistStatus.LOADING);
				Playlist newPlaylist = null;
				final String filename = intent.getStringExtra(FILENAME_KEY);
				final long maxAge = intent.getLongExtra(MAX_AGE_KEY, DEFAULT_MAX_AGE_MILLIS);
                // Check the filename!
	            if ( (filename == null) || ("".equals(filename)) )
	            {
	                setStatus(PlaylistStatus.ERROR_LOADING);
	                broadcastError(filename, null);
	                return;
	            }

                newPlaylist = loadPlaylist(filename, maxAge);
                // If loading or expanding was cancelled, 'newPlaylist' is not used.
                if ( (cancelled) ||
                     ( (loader != null) && (loader.isCancelled()) ) ||
                     ((expander != null) && (expander.isCancelled())) )
                {
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(filename, null);
                    return;
                }

                if (newPlaylist != null)
                {
	                if (newPlaylist != null)
	                {
	                    Intent broadcastIntent = new Intent();
	                    broadcastIntent.setAction(PLAYLIST_LOADED);
	                    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
	                    // The static playlist is replaced only after the cancel check above, so a
	                    // cancelled load keeps the previous playlist.
	                    loadedPlaylist = newPlaylist;
	                    broadcastIntent.putExtra(FILENAME_KEY, filename);
	            		broadcastIntent.putExtra(PLAYLIST_ID_KEY, loadedPlaylist.id);
	                    broadcastManager.sendBroadcast(broadcastIntent);
	                }
	            }
                else
                {
                    // Nothing was loaded (stale, not found or failed);
                    // the status tells the receiver which.
                    Intent broadcastIntent = new Intent();
                    broadcastIntent.setAction(PLAYLIST_NOT_LOADED);
                    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    broadcastIntent.putExtra(STATUS_KEY, status.name());
                    broadcastIntent.putExtra(FILENAME_KEY, filename);
                    broadcastManager.sendBroadcast(broadcastIntent);
				}
			}
			else if ( ACTION_EXPAND.equals(action) )
			{
                setStatus(PlaylistStatus.EXPANDING);
	            Playlist newPlaylist = null;
	            // The static field is copied once, so the whole expansion works from one playlist
	            // even if the field is replaced meanwhile.
	            final Playlist currentPlaylist = loadedPlaylist;
	            if (currentPlaylist != null)
	            {
                    String playlistId = currentPlaylist.id;
                    // Pick up the intent's extras...
                    int filesResId = intent.getIntExtra(FILES_RES_ID_KEY, 0);
                    int titlesResId = intent.getIntExtra(TITLES_RES_ID_KEY, 0);
                    int descriptionsResId = intent.getIntExtra(DESCRIPTIONS_RES_ID_KEY, 0);
                    int trackTypesResId = intent.getIntExtra(TRACK_TYPES_RES_ID_KEY, 0);
                    String filename = intent.getStringExtra(FILENAME_KEY);
                    boolean saveAfterExpanding = false;
                    // A null filename passes this check, which leads to ERROR_SAVING later if
                    // saving is requested.
                    if (! "".equals(filename))
                    	saveAfterExpanding = intent.getBooleanExtra(SAVE_AFTER_EXPANDING, false);
	                if (cancelled)
	                {
	                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
	                    broadcastError(null, currentPlaylist.id);
	                    return;
	                }
		            else if (currentPlaylist != null)
		            {
			            final Resources resources = getResources();
			            if (resources != null)
			            {
			            	expander = new Playlist.PlaylistExpander(currentPlaylist.id, currentPlaylist.title);
			            	if (expander != null)
			            	{
			                    final String[] files = resources.getStringArray(filesResId);
			                    final String[] titles = resources.getStringArray(titlesResId);
			                    final String[] descriptions = resources.getStringArray(descriptionsResId);
			                    final String[] trackTypes = resources.getStringArray(trackTypesResId);
			                    final Playlist.PlaylistExpander theExpander = expander;
			                    theExpander.baseUrl = currentPlaylist.baseUrl;
			                    theExpander.artworkUrl = currentPlaylist.artworkUrl;
			                    theExpander.description = currentPlaylist.description;
			                    theExpander.author = currentPlaylist.author;
                                // The four arrays come straight from resources, and their lengths
                                // are not compared here.
                                newPlaylist = theExpander.expand(files, titles, descriptions, trackTypes)
                                                         .build();
			            	}
			            }
		            }
	                if ( (expander != null) && (expander.isCancelled()) )
	                {
	                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
	                    broadcastError(null, playlistId);
	                    return;
	                }
	                // We have a new playlist...
	                if (newPlaylist != null)
	                {
	                	setStatus(PlaylistStatus.EXPANDED);
                        // AudioService is given the expanded playlist, newPlaylist.
                        AudioService.onPlaylistExpanded(newPlaylist);
	                    if (newPlaylist != null)
	                    {
				            Intent broadcastIntent = new Intent();
				            broadcastIntent.setAction(PLAYLIST_EXPANDED);
				            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		                    loadedPlaylist = newPlaylist;
		            		broadcastIntent.putExtra(PLAYLIST_ID_KEY, loadedPlaylist.id);
				            broadcastManager.sendBroadcast(broadcastIntent);
	                    }
	                    // Saving happens after the EXPANDED broadcast, so receivers see the
	                    // expanded playlist before it is written to disk.
	                    if (saveAfterExpanding)
	                    	savePlaylist(newPlaylist, filename);
	                }
	                else
	                {
	                	setStatus(PlaylistStatus.ERROR_EXPANDING);
	                	broadcastError(null, playlistId);
	                }
	            }
	            else
	            {
	            	setStatus(PlaylistStatus.ERROR_EXPANDING);
	            	broadcastError(null, null);
	            }
			}
			else if ( ACTION_SAVE.equals(action) )
			{
				setStatus(PlaylistStatus.SAVING);
				final Playlist playlist = loadedPlaylist;
				final String filename = intent.getStringExtra(FILENAME_KEY);
				savePlaylist(playlist, filename);
			}
			else if (ACTION_CANCEL.equals(action))
			{
				// Cancelling is handled in onStartCommand().
			}
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{
		// This runs on the main thread, so a cancel reaches a load or expansion already running on
		// the worker thread.
		final String action = (intent != null)? intent.getAction() : null;
		if (ACTION_CANCEL.equals(action))
		{
			cancelled = true;
			if (loader != null)
				loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			if (expander != null)
				expander.cancel();
			// The CANCEL intent is still passed to super and queued, but onHandleIntent() ignores
			// it.
			this.stopSelf();
		}
		return super.onStartCommand(intent, flags, startId);
	}

    public static String getPackagePrefix()
    {
    	return "com.mivorio.dev666623.app682680.Radio191288" + ".PlaylistManager.";
    }
	
}
