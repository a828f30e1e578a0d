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
 * An IntentService that loads, expands and saves a playlist on its worker thread, one intent at a
 * time. It keeps the last result in a static field and records progress both in memory and under
 * "STATUS" in shared preferences, so other components can poll it. Results go out as local
 * broadcasts.
 */
public class Radio191258_PlaylistManager extends IntentService
{
	static final String PACKAGE_PREFIX = "com.mivorio.dev666623.app682680.Radio191258.PlaylistManager.";

	public static final String ACTION_LOAD			= PACKAGE_PREFIX + "action.LOAD";
	public static final String ACTION_EXPAND		= PACKAGE_PREFIX + "action.EXPAND";
	public static final String ACTION_SAVE			= PACKAGE_PREFIX + "action.SAVE";
	public static final String ACTION_CANCEL		= PACKAGE_PREFIX + "action.CANCEL";
	
	public static final String BROADCAST_PLAYLIST_LOADED		= PACKAGE_PREFIX + "broadcast.PLAYLIST_LOADED";
	public static final String BROADCAST_PLAYLIST_NOT_LOADED	= PACKAGE_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
	public static final String BROADCAST_PLAYLIST_EXPANDED		= PACKAGE_PREFIX + "broadcast.PLAYLIST_EXPANDED";
	public static final String BROADCAST_PLAYLIST_SAVED			= PACKAGE_PREFIX + "broadcast.PLAYLIST_SAVED";
	public static final String BROADCAST_ERROR 					= PACKAGE_PREFIX + "broadcast.ERROR";
	
	public static final String EXTRA_STATUS 					= "com.mivorio.dev666623.app682680.PlaylistManager.extra.STATUS";
	public static final String EXTRA_FILENAME 					= "com.mivorio.dev666623.app682680.PlaylistManager.extra.FILENAME";
	public static final String EXTRA_PLAYLIST_ID 				= "com.mivorio.dev666623.app682680.PlaylistManager.extra.PLAYLIST_ID";
	public static final String EXTRA_FILES_RES_ID				= "com.mivorio.dev666623.app682680.PlaylistManager.extra.FILES_RES_ID";
	public static final String EXTRA_TITLES_RES_ID				= "com.mivorio.dev666623.app682680.PlaylistManager.extra.TITLES_RES_ID";
	public static final String EXTRA_DESCRIPTIONS_RES_ID		= "com.mivorio.dev666623.app682680.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	public static final String EXTRA_TRACK_TYPES_RES_ID			= "com.mivorio.dev666623.app682680.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	public static final String EXTRA_SAVE_AFTER_EXPANDING		= "com.mivorio.dev666623.app682680.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	public static final String EXTRA_MAX_AGE_MILLISECS 			= "com.mivorio.dev666623.app682680.PlaylistManager.extra.MAX_AGE_MILLISECS";
	
	// current playlist
	private static Playlist	currentPlaylist = null;

	// status
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN; 
	private LocalBroadcastManager broadcastManager;

	// loading
	private volatile Playlist.PlaylistLoader loader;
	
	// expanding
	private volatile Playlist.PlaylistExpander expander;

	// cancelling
	private volatile boolean cancelled;

	public Radio191258_PlaylistManager() 
	{
		super("Radio191258_PlaylistManager");
	}

	static Intent createLoadIntent(Context context, String filename)
	{
		Intent intent = new Intent(ACTION_LOAD, null, context, Radio191258_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		// A max age of 0 switches off the staleness check in loadPlaylist. Without this extra,
		// onHandleIntent falls back to 24 hours.
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return intent;
	}
	
	/**
	 * Reads the status persisted by setStatus and returns UNKNOWN if none was ever written. The
	 * preference file name must match the one in setStatus.
	 */
	static PlaylistStatus readStatus(ContextWrapper context)
	{
		PlaylistStatus status = PlaylistStatus.UNKNOWN;

		SharedPreferences prefs = 
			context.getSharedPreferences("com.mivorio.dev666623.app682680.Radio191258.PlaylistManager", Context.MODE_PRIVATE);
		
		if ((prefs != null) && prefs.contains("STATUS"))
		{
			// valueOf throws if the stored name is no longer a PlaylistStatus constant.
			status = PlaylistStatus.valueOf(
					prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
		}		
		
		return status;
	}
	
	static Playlist getCurrentPlaylist()
	{
		return currentPlaylist;
	}

	static void setCurrentPlaylist(Playlist playlist)
	{
		currentPlaylist = playlist;
	}

	static boolean isLoadingOrExpanding(ContextWrapper context)
	{
		PlaylistStatus status = readStatus(context);
		return ((status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING));		
	}
	
	static boolean isExpanding(ContextWrapper context)
	{
		PlaylistStatus status = readStatus(context);
		return (status == PlaylistStatus.EXPANDING);		
	}
	
	static boolean isSavingOrExpanding(ContextWrapper context)
	{
		PlaylistStatus status = readStatus(context);
		return ((status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING));		
	}
	
	@Override
	public void onCreate() 
	{
		super.onCreate();
	    broadcastManager = LocalBroadcastManager.getInstance(this);		
	}

	/**
	 * A loader that is saving is left alone so the write can finish. Otherwise the loader is
	 * flagged as cancelled by setting its state directly.
	 */
	@Override
	public void onDestroy() 
	{
		// cancel any existing loader
		if ((status != PlaylistStatus.SAVING) && (loader != null) && (loader.isPending() || loader.isRunning()))
		{
			// flag as cancelled
			loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		}
		
		// cancel any existing expander
		if ((expander != null) && (expander.isPending() || expander.isRunning()))
		{
			// cancel now
			expander.cancel();
		}		
		
		super.onDestroy();
	}

	/**
	 * Uses commit, not apply, so the status is on disk before any broadcast that follows. Callers
	 * of readStatus then see it.
	 */
	private void setStatus(PlaylistStatus status)
	{
		this.status = status;

		// save status to shared prefs
		SharedPreferences prefs = 
			getSharedPreferences("com.mivorio.dev666623.app682680.Radio191258.PlaylistManager", Context.MODE_PRIVATE);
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

	/**
	 * CANCEL has to be handled here, on the main thread. The worker thread handles intents one by
	 * one, so a queued CANCEL would only run after the current work finished. Setting the flags
	 * here lets the running load or expand notice the cancel. The intent is still passed to super,
	 * which queues it, and onHandleIntent ignores it.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) 
	{
		// special case: stop service
		if ((intent != null) && ACTION_CANCEL.equals(intent.getAction()))
		{
			cancelled = true;
			
			// cancel any existing loader
			if (loader != null)
			{
				loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}
			
			// cancel any existing expander
			if (expander != null)
			{
				expander.cancel();
			}

			stopSelf();
		}
		
		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	protected void onHandleIntent(Intent intent) 
	{
		if (intent == null)
		{
			return;
		}
		
		// LOAD
		String action = intent.getAction();
		if (ACTION_LOAD.equals(action))
		{
			// The LOADING status is persisted first so that isLoadingOrExpanding reports true
			// while the load runs.
			setStatus(PlaylistStatus.LOADING);
			
			String filename = intent.getStringExtra(EXTRA_FILENAME);
			
			// maximum allowed age of the file we're intending to load in millisecs
			long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 24 * 60 * 60 * 1000);
			
			// ensure have everything we need
			if ((filename == null) || "".equals(filename))
			{
				setStatus(PlaylistStatus.ERROR_LOADING);
				broadcastError(filename, null);
				return;
			}

			// load	
			Playlist playlist = loadPlaylist(filename, maxAgeMillis);
			
			// if loader is cancelled or we are cancelled
			if (cancelled
				|| 
				((loader != null) && loader.isCancelled()) 
				||
				((expander != null) && expander.isCancelled()))
			{
				// The cancel check comes before the null check. Otherwise a cancelled load would
				// be reported as NOT_LOADED rather than as an error.
				setStatus(PlaylistStatus.CANCELLED_LOADING);
				broadcastError(filename, null);
				return;
			}

			// if unable to load, bail
			if (playlist == null)
			{
				// announce not loaded
				Intent notLoadedIntent = new Intent();
				notLoadedIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
				notLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
				// status here holds whatever loadPlaylist set, such as STALE, NOT_FOUND or
				// ERROR_LOADING. Receivers can use it to tell the reasons apart.
				notLoadedIntent.putExtra(EXTRA_STATUS, status.name());
				notLoadedIntent.putExtra(EXTRA_FILENAME, filename);
				broadcastManager.sendBroadcast(notLoadedIntent);
				return;
			}

			// all done
			
			// announce we're done
			Intent playlistLoadedIntent = new Intent();
			playlistLoadedIntent.setAction(BROADCAST_PLAYLIST_LOADED);
			playlistLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
			
			// save to local copy, too			
			currentPlaylist = playlist;
			
			playlistLoadedIntent.putExtra(EXTRA_FILENAME, filename);
			playlistLoadedIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
		
			broadcastManager.sendBroadcast(playlistLoadedIntent);
		}
		// EXPAND
		else if (ACTION_EXPAND.equals(action))
		{
			setStatus(PlaylistStatus.EXPANDING);

			// use the current playlist as the source
			final Playlist source = currentPlaylist;
			
			// playlist ID to include if we have to broadcast an error
			String newPlaylistId;
	
			// if source is null
			if (source == null)
			{
				setStatus(PlaylistStatus.ERROR_EXPANDING);
				newPlaylistId = null;
				broadcastError((String) null, newPlaylistId);
				return;
			}

			// get the ID of the source
			String sourceId = source.id;
			
			// set the new playlist id to the same for error publishing - as we don't have it yet
			newPlaylistId = sourceId;
			
			// grab the ids of the resources that have the tracks to load
			int filesResId 				= intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
			// A resource id missing from the intent stays 0. getStringArray then throws instead of
			// returning an empty array.
			int titlesResId 			= intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
			int	descriptionsResId 		= intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
			int trackTypesResId 		= intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
			
			// grab the filename
			String filename = intent.getStringExtra(EXTRA_FILENAME);
	
			// whether we will be saving the expanded playlist after we expand it
			boolean saveAfterExpanding = false;
			
			// A null filename does not disable saving here. savePlaylist later rejects it with
			// ERROR_SAVING.
			if (("".equals(filename)) || 
					!intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false))
			{
				saveAfterExpanding = false;
			} 
			else
			{
				saveAfterExpanding = true;
			}
			
			// ready to load from resources
			Playlist expandedPlaylist = null;

			// if cancelled then don't expand
			if (cancelled)
			{
				setStatus(PlaylistStatus.CANCELLED_EXPANDING);
				newPlaylistId = source.id;
				broadcastError((String) null, newPlaylistId);
				return;
			}
			// expand from resources if possible
			else if (source != null)
			{
				// get resources
				Resources resources = getResources();
				if (resources != null)
				{
					// create expander
					expander = new Playlist.PlaylistExpander(source.id, source.title);
					if (expander != null)
					{
						String[] files = resources.getStringArray(filesResId);
						String[] titles = resources.getStringArray(titlesResId);
						String[] descriptions = resources.getStringArray(descriptionsResId);
						String[] trackTypes = resources.getStringArray(trackTypesResId);				
						
						// copy the sources to the expander before expanding
						expander.filesSource = source.filesSource;
						expander.titlesSource = source.titlesSource;
						expander.descriptionsSource = source.descriptionsSource;
						expander.trackTypesSource = source.trackTypesSource;
						
						// expand, then build the expanded playlist
						expandedPlaylist = expander.expand(files, titles, descriptions, trackTypes).build();
					}
				}
			}
	
			// if expander is cancelled, then bail
			if ((expander != null) && expander.isCancelled())
			{				
				setStatus(PlaylistStatus.CANCELLED_EXPANDING);
				newPlaylistId = source.id;				
				broadcastError((String) null, newPlaylistId);
				return;
			}
	
			// if unable to expand, bail
			if (expandedPlaylist == null)
			{
				setStatus(PlaylistStatus.ERROR_EXPANDING);
				newPlaylistId = source.id;
				broadcastError((String) null, newPlaylistId);
				return;
			}
			
			// passed everything!
	
			// announce we're done expanding
			setStatus(PlaylistStatus.EXPANDED);
			
			// inform our player that we're expanded
			AudioService.onPlaylistExpanded(expandedPlaylist);
			
			if (expandedPlaylist != null)
			{
				Intent playlistExpandedIntent = new Intent();
				playlistExpandedIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
				playlistExpandedIntent.addCategory(Intent.CATEGORY_DEFAULT);
				
				// make the result the current playlist
				currentPlaylist = expandedPlaylist;
				String playlistId = expandedPlaylist.id;
				playlistExpandedIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
				// and announce we've done it
				broadcastManager.sendBroadcast(playlistExpandedIntent);
			}

			if (saveAfterExpanding && (expandedPlaylist != null))
			{
				// save using the filename passed in with the intent
				savePlaylist(expandedPlaylist, filename);
			}
		}
		// SAVE
		else if (ACTION_SAVE.equals(action))
		{
			setStatus(PlaylistStatus.SAVING);

			// use the current playlist as the source
			final Playlist source = currentPlaylist;
			
			// grab the filename
			String filename = intent.getStringExtra(EXTRA_FILENAME);

			// A null source or filename is reported as ERROR_SAVING by savePlaylist.
			savePlaylist(source, filename);
		}
		// CANCEL
		else if (ACTION_CANCEL.equals(action))
		{
			// handled in onStartCommand
		}
	}

	// read a playlist from a file
	private Playlist loadPlaylist(String filename, long maxAgeMillis) 
	{
		Playlist playlist = null;
		
		loader = new Playlist.PlaylistLoader();		
		if (loader != null)
		{
			try
			{
				// current time, to work out the file's age
				long currentTimeMillis = System.currentTimeMillis();				
				
				loader.load(this, filename);
				
				if (loader.isCancelled() || loader.hasFailed())
				{
					if (!loader.isCancelled())
					{
						setStatus(PlaylistStatus.ERROR_LOADING);
					}
					return playlist;
				}					
				
				// how old is the file in milliseconds?
				long ageMillis = currentTimeMillis - loader.timestamp;
				
				// if a max age has been specified
				if (maxAgeMillis > 0)
				{
					// if file is too old, flag it as stale
					if ((ageMillis < 0) || (ageMillis > maxAgeMillis))
					{
						setStatus(PlaylistStatus.STALE);						
						return null;
					}
				}

				playlist = loader.getPlaylist(this);				
				setStatus(PlaylistStatus.FRESH);

				// notify player that a new playlist has been loaded
				AudioService.onPlaylistLoaded(playlist);

			}
			catch (FileNotFoundException e)
			{
				setStatus(PlaylistStatus.NOT_FOUND);
			}
			catch (IOException e)
			{
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}			
		
		return playlist;
	}

	// write a playlist to a file
	private void savePlaylist(final Playlist playlist, final String filename) 
	{
		if ((playlist == null) || (filename == null) || ("".equals(filename)))
		{
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
			return;
		}

		setStatus(PlaylistStatus.SAVING);

		// The loader field is reused for writing. This is why onDestroy checks for SAVING and
		// leaves the write alone.
		loader = new Playlist.PlaylistLoader(playlist);
		if (loader != null)
		{
			try
			{
				loader.save(this, filename);			
				setStatus(PlaylistStatus.SAVED);

				// announce we've saved				
				Intent savedIntent = new Intent();
				savedIntent.setAction(BROADCAST_PLAYLIST_SAVED);
				savedIntent.addCategory(Intent.CATEGORY_DEFAULT);
				savedIntent.putExtra(EXTRA_FILENAME, filename);
				broadcastManager.sendBroadcast(savedIntent);				
			}
			catch (IOException e)
			{
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_SAVING);
				broadcastError(filename, null);
			}
		}			
	}
	
	/**
	 * The current status is always attached. The filename and playlist id are added only when they
	 * are non-null.
	 */
	private void broadcastError(String filename, String playlistId)
	{
		Intent errorIntent = new Intent();
		errorIntent.setAction(BROADCAST_ERROR);
		errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
		errorIntent.putExtra(EXTRA_STATUS, status.name());
		
		if (filename != null)
		{
			errorIntent.putExtra(EXTRA_FILENAME, filename);
		}
		if (playlistId != null)
		{
			errorIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		
		broadcastManager.sendBroadcast(errorIntent);				
	}

	public static String getPackagePrefix() 
	{
		return PACKAGE_PREFIX;
	}
}
