/*
 * Runs playlist load, expand and save jobs one intent at a time on an IntentService worker thread,
 * and reports each outcome through local broadcasts. onHandleIntent picks the job by action. LOAD
 * reads a file through a loader and checks its age, EXPAND rebuilds the shared loaded playlist
 * from four string-array resources, and SAVE writes that shared playlist to a file. Each step
 * records its status in a volatile field and in SharedPreferences, so other components can query
 * it through the static getStatus helpers. CANCEL is handled in onStartCommand on the main thread,
 * which flags the running loader or expander and stops the service.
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

public class Radio191281_PlaylistManager extends IntentService
{
	///////////////////////////////////////////////////////////////////////////
	// Fields
	///////////////////////////////////////////////////////////////////////////
	
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Loader of the current load or save. It is volatile because onStartCommand and onDestroy run
	 * on the main thread and set its state while the worker thread is using it.
	 */
	private volatile Playlist.PlaylistLoader playlistFile;
	/**
	 * Expander of the current EXPAND job, also reachable from the main thread for cancelling.
	 */
	private volatile Playlist.PlaylistExpander playlistBuilder;
	/**
	 * Set only by CANCEL and only ever to true, so it stays set for the rest of this service
	 * instance.
	 */
	private volatile boolean cancelled;
	
	/**
	 * Static, so it outlives each service instance. LOAD sets it on success, EXPAND reads it as
	 * input and replaces it on success, and SAVE writes it out.
	 */
	private static Playlist loadedPlaylist;

	/**
	 * Assigned in onCreate, which runs before any intent is handled, so every broadcast below can
	 * use it.
	 */
	private LocalBroadcastManager broadcastManager;
	
	///////////////////////////////////////////////////////////////////////////
	// Methods
	///////////////////////////////////////////////////////////////////////////
	
	public Radio191281_PlaylistManager()
	{
		super("Radio191281_PlaylistManager");
	}
	
	/**
	 * The max-age extra of 0L turns the age check in loadPlaylist off. Intents without this extra
	 * fall back to the one-day default read in onHandleIntent.
	 */
	static Intent createLoadIntent(Context context, String filename)
	{
		Intent result = new Intent("com.mivorio.dev666623.app682680.Radio191281.PlaylistManager.action.LOAD", null, context, Radio191281_PlaylistManager.class);
		
		result.putExtra("com.mivorio.dev666623.app682680.PlaylistManager.extra.FILENAME", filename);
		result.putExtra("com.mivorio.dev666623.app682680.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);

		return result;
	}
	
	/**
	 * Loads a Playlist from the specified file.
	 *
	 * @param filename			the name of the file to read from
	 * @param maxAgeMillis		the maximum age (in milliseconds) of the file; a value of 0 or
	 *							less disables the age check
	 * @return the loaded Playlist, or null
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillis)
	{
		Playlist result = null;

		playlistFile = new Playlist.PlaylistLoader();

		if (playlistFile != null)
		{
			try
			{
				// The time is taken before reading, so the file age is measured against the start
				// of the load.
				long timeNow = System.currentTimeMillis();

				playlistFile.load(this, filename);
				
				// A cancelled load returns null without changing status (it stays LOADING).
				// onHandleIntent then sees isCancelled and reports CANCELLED_LOADING.
				if ((playlistFile.isCancelled()) ||
					(playlistFile.hasFailed()))
				{
					// Cancelled or failed, nothing to return.
					if (playlistFile.hasFailed())
					{
						setStatus(PlaylistStatus.ERROR_LOADING);
					}
				}
				else
				{
					// Example: a timestamp 1000 ms before timeNow with a maxAge of 86400000 gives
					// an age of 1000, which is accepted. A timestamp in the future gives a
					// negative age, which is rejected unless the check is disabled.
					long fileAge = timeNow - playlistFile.timestamp;
					
					if ((maxAgeMillis <= 0L) ||
						((fileAge >= 0L) && (fileAge <= maxAgeMillis)))
					{
						result = playlistFile.getPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
						// AudioService is told about the playlist before onHandleIntent sends the
						// PLAYLIST_LOADED broadcast.
						AudioService.onPlaylistLoaded(result);
					}
					else
					{
						setStatus(PlaylistStatus.STALE);
					}
				}
			}
			catch (FileNotFoundException e)
			{
				// This catch must stay before the IOException one because FileNotFoundException is
				// its subclass. Only a missing file is reported as NOT_FOUND.
				setStatus(PlaylistStatus.NOT_FOUND);
			}
			catch (IOException e)
			{
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		
		return result;
	}

	/**
	 * Validates its input, writes the playlist through a new loader wrapping it, and broadcasts
	 * PLAYLIST_SAVED with the filename on success.
	 */
	private void savePlaylist(Playlist playlist, String filename)
	{
		if ((playlist == null) ||
			(filename == null) ||
			("".equals(filename)))
		{
			setStatus(PlaylistStatus.ERROR_SAVING);
			// When filename is null, broadcastError leaves out the FILENAME extra.
			broadcastError(filename, null);
			return;
		}

		setStatus(PlaylistStatus.SAVING);

		// Replacing the shared loader means CANCEL and onDestroy now act on this save's loader.
		playlistFile = new Playlist.PlaylistLoader(playlist);

		if (playlistFile != null)
		{
			try
			{
				playlistFile.save(this, filename);
				setStatus(PlaylistStatus.SAVED);

                Intent intent = new Intent();

                intent.setAction("com.mivorio.dev666623.app682680.Radio191281.PlaylistManager.broadcast.PLAYLIST_SAVED");
                intent.addCategory(Intent.CATEGORY_DEFAULT);
                intent.putExtra("com.mivorio.dev666623.app682680.PlaylistManager.extra.FILENAME", filename);
                broadcastManager.sendBroadcast(intent);
			}
			catch (IOException e)
			{
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_SAVING);
				broadcastError(filename, null);
			}
		}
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
		// A running load or save is only cancelled here when the status is not SAVING.
		if (status != PlaylistStatus.SAVING)
		{
			if ((playlistFile != null) &&
				((playlistFile.isPending()) ||
				 (playlistFile.isRunning())))
			{
				// Cancelling...
				playlistFile.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}
		}

		// Unlike the loader, the expander is cancelled whatever the current status is.
		if ((playlistBuilder != null) &&
			(playlistBuilder.isPending() || playlistBuilder.isRunning()))
		{
			// Cancelling...
            playlistBuilder.cancel();
		}
		
		super.onDestroy(); 
	}
	
	/**
	 * These checks read the status persisted in preferences, not the instance field, so callers
	 * can use them without a running service instance.
	 */
	static boolean isLoadingOrExpanding(ContextWrapper context)
	{
		PlaylistStatus status = getStatus(context);
		
		return ((status == PlaylistStatus.LOADING) ||
				(status == PlaylistStatus.EXPANDING)
			    );			
	}

	static boolean isExpanding(ContextWrapper context)
	{
		PlaylistStatus status = getStatus(context);
		
		return ((status == PlaylistStatus.EXPANDING));			
	}
	
	static boolean isSavingOrExpanding(ContextWrapper context)
	{
		PlaylistStatus status = getStatus(context);
		
		return ((status == PlaylistStatus.SAVING) ||
				(status == PlaylistStatus.EXPANDING)
				);
	}

	/**
	 * Runs on the worker thread, so a new intent waits until the current job has finished.
	 */
	@Override
	protected void onHandleIntent(Intent intent)
	{
		if (intent != null)
		{
			String action = intent.getAction();
			
			if ("com.mivorio.dev666623.app682680.Radio191281.PlaylistManager.action.LOAD".equals(action))
			{
				setStatus(PlaylistStatus.LOADING);
				String filename = intent.getStringExtra("com.mivorio.dev666623.app682680.PlaylistManager.extra.FILENAME");
				// Without the extra, a file older than one day (86400000 ms) is treated as STALE.
				long maxAgeMillis = intent.getLongExtra("com.mivorio.dev666623.app682680.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000L);

				if ((filename != null) &&
					(!"".equals(filename)))
				{
					Playlist result = loadPlaylist(filename, maxAgeMillis);

					// Cancellation is checked after loadPlaylist returns, since CANCEL can arrive
					// on the main thread at any time during the load.
					if ((cancelled) ||
						((playlistFile != null) && (playlistFile.isCancelled())) ||
						((playlistBuilder != null) && (playlistBuilder.isCancelled())))
					{
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					}
					else
					{
						if (result != null)
						{
                            if (result != null)
                            {
                                Intent loadedIntent = new Intent();

                                loadedIntent.setAction("com.mivorio.dev666623.app682680.Radio191281.PlaylistManager.broadcast.PLAYLIST_LOADED");
                                loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                                // The shared playlist is replaced only on a successful load.
                                // Receivers get just its id and fetch the object through
                                // getLoadedPlaylist.
                                loadedPlaylist = result;
                                loadedIntent.putExtra("com.mivorio.dev666623.app682680.PlaylistManager.extra.FILENAME", filename);
                                loadedIntent.putExtra("com.mivorio.dev666623.app682680.PlaylistManager.extra.PLAYLIST_ID", result.id);
                                broadcastManager.sendBroadcast(loadedIntent);
                            }
						}
						else
						{
							Intent loadedIntent = new Intent();

							loadedIntent.setAction("com.mivorio.dev666623.app682680.Radio191281.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
							loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
							// Here the status carries the reason, for example NOT_FOUND, STALE or
							// ERROR_LOADING.
							loadedIntent.putExtra("com.mivorio.dev666623.app682680.PlaylistManager.extra.STATUS", status.name());
							loadedIntent.putExtra("com.mivorio.dev666623.app682680.PlaylistManager.extra.FILENAME", filename);
                            broadcastManager.sendBroadcast(loadedIntent);
						}
					}
				}
				else
				{
					// Reached when the FILENAME extra is missing or empty.
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				}
			}
			else if ("com.mivorio.dev666623.app682680.Radio191281.PlaylistManager.action.EXPAND".equals(action))
			{
				setStatus(PlaylistStatus.EXPANDING);
				
				// Expansion works on the static shared playlist, so a LOAD must have succeeded
				// earlier or setLoadedPlaylist must have been called. Otherwise the else branch
				// reports ERROR_EXPANDING.
				Playlist playlist = loadedPlaylist;
				
				if (playlist != null)
				{
					String playlistId						= playlist.id;
					int filesResourceId						= intent.getIntExtra("com.mivorio.dev666623.app682680.PlaylistManager.extra.FILES_RES_ID", 0);
					int titlesResourceId					= intent.getIntExtra("com.mivorio.dev666623.app682680.PlaylistManager.extra.TITLES_RES_ID", 0);
					int descriptionsResourceId				= intent.getIntExtra("com.mivorio.dev666623.app682680.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
					int trackTypesResourceId				= intent.getIntExtra("com.mivorio.dev666623.app682680.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
					String filename							= intent.getStringExtra("com.mivorio.dev666623.app682680.PlaylistManager.extra.FILENAME");
					boolean saveAfterExpanding				= intent.getBooleanExtra("com.mivorio.dev666623.app682680.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
					
					// Only an empty filename turns saving off here. A null filename still reaches
					// savePlaylist, which rejects it with ERROR_SAVING.
					if ("".equals(filename))
					{
						saveAfterExpanding = false;
					}
					
					Playlist result = null;

					if (cancelled)
					{
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlist.id);
					}
					else if (playlist != null)
					{
						Resources res = getResources();
						
						if (res != null)
						{
							playlistBuilder = new Playlist.PlaylistExpander(playlist.id, playlist.title);

							if (playlistBuilder != null)
							{
								String files[]		  = res.getStringArray(filesResourceId);
								String titles[]		  = res.getStringArray(titlesResourceId);
								String descriptions[] = res.getStringArray(descriptionsResourceId);
								String trackTypes[]	  = res.getStringArray(trackTypesResourceId);

								// The current index, modes and position are copied over, so
								// playback state survives the rebuild.
								playlistBuilder.currentIndex 		= playlist.currentIndex;
								playlistBuilder.shuffleMode 		= playlist.shuffleMode;
								playlistBuilder.repeatMode 			= playlist.repeatMode;
								playlistBuilder.currentPosition 	= playlist.currentPosition;

								result = playlistBuilder.expand(files, titles, descriptions, trackTypes).build();
							}
						}
					}
					
					// The cancelled branch above has already set this status and broadcast the
					// error. This check keeps it from being reported a second time.
					if (status == PlaylistStatus.CANCELLED_EXPANDING)
					{
						// Already reported before expanding.
					}
					else if ((playlistBuilder != null) &&
						(playlistBuilder.isCancelled()))
					{
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
					}
					else if (result != null)
					{
						setStatus(PlaylistStatus.EXPANDED);
						// AudioService gets the expanded playlist before the shared field is
						// replaced and the broadcast is sent.
						AudioService.onPlaylistExpanded(result);

						if (result != null)
						{
							Intent expandedIntent = new Intent();

							expandedIntent.setAction("com.mivorio.dev666623.app682680.Radio191281.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
							expandedIntent.addCategory(Intent.CATEGORY_DEFAULT);
							loadedPlaylist = result;
							expandedIntent.putExtra("com.mivorio.dev666623.app682680.PlaylistManager.extra.PLAYLIST_ID", result.id);
                            broadcastManager.sendBroadcast(expandedIntent);
						}

						if (saveAfterExpanding)
						{
							// The save runs after the EXPANDED broadcast, so status then moves on
							// through SAVING to SAVED or ERROR_SAVING.
							savePlaylist(result, filename);
						}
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
			else if ("com.mivorio.dev666623.app682680.Radio191281.PlaylistManager.action.SAVE".equals(action))
			{
				setStatus(PlaylistStatus.SAVING);
				// If nothing has been loaded, the null playlist makes savePlaylist report
				// ERROR_SAVING.
				savePlaylist(loadedPlaylist, intent.getStringExtra("com.mivorio.dev666623.app682680.PlaylistManager.extra.FILENAME"));
			}
			else if ("com.mivorio.dev666623.app682680.Radio191281.PlaylistManager.action.CANCEL".equals(action))
			{
				// Handled in onStartCommand().
			}
		}
	}

	/**
	 * Runs on the main thread as soon as the intent arrives, unlike onHandleIntent, whose intents
	 * are queued. That is why CANCEL can reach a job that is already running.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{
		if (intent != null)
		{
			String action = intent.getAction();
			
			if ("com.mivorio.dev666623.app682680.Radio191281.PlaylistManager.action.CANCEL".equals(action))
			{
				cancelled = true;
				
				if (playlistFile != null)
				{
                    playlistFile.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}

				if (playlistBuilder != null)
				{
					playlistBuilder.cancel();
				}

				stopSelf();
			}
		}

		// CANCEL is also passed on to the base class, which queues it, and onHandleIntent then
		// ignores it.
		return super.onStartCommand(intent, flags, startId);
	}

	/**
	 * Prefix of the Intent actions handled by this service.
	 */
	public static String getActionPrefix()
	{
		return "com.mivorio.dev666623.app682680.Radio191281.PlaylistManager.";
	}

	/**
	 * The STATUS extra is read from the current field, so callers must set the status before
	 * calling this.
	 */
	private void broadcastError(String filename, String playlistId)
	{
		Intent errorIntent = new Intent();
		
		errorIntent.setAction("com.mivorio.dev666623.app682680.Radio191281.PlaylistManager.broadcast.ERROR");
		errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
		
		// Carries the status name so receivers can tell which step failed.
		errorIntent.putExtra("com.mivorio.dev666623.app682680.PlaylistManager.extra.STATUS", status.name());
		
		if (filename != null)
		{
			errorIntent.putExtra("com.mivorio.dev666623.app682680.PlaylistManager.extra.FILENAME", filename);
		}

		if (playlistId != null)
		{
			errorIntent.putExtra("com.mivorio.dev666623.app682680.PlaylistManager.extra.PLAYLIST_ID", playlistId);
		}

        broadcastManager.sendBroadcast(errorIntent);
	}

	/**
	 * commit() writes synchronously, so getStatus called from another component right afterwards
	 * sees the new value.
	 */
	private void setStatus(PlaylistStatus status)
	{
		this.status = status;

		SharedPreferences prefs = getSharedPreferences("com.mivorio.dev666623.app682680.Radio191281.PlaylistManager", MODE_PRIVATE);

		if (prefs != null)
		{
			SharedPreferences.Editor edit = prefs.edit();

			if (edit != null)
			{
				edit.putString("STATUS", status.name());
				edit.commit();
			}
		}
	}

	/**
	 * Returns UNKNOWN when no status has been stored yet. Otherwise it converts the stored name
	 * back to the enum.
	 */
	static PlaylistStatus getStatus(ContextWrapper context)
	{
		PlaylistStatus result = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = context.getSharedPreferences("com.mivorio.dev666623.app682680.Radio191281.PlaylistManager", MODE_PRIVATE);

		if (prefs != null)
		{
			if (prefs.contains("STATUS"))
			{
				result = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
			}
		}

		return result;
	}

	/**
	 * Returns the playlist left by the last successful LOAD or EXPAND, which may be null.
	 */
	static Playlist getLoadedPlaylist()
	{
		return loadedPlaylist;
	}

	/**
	 * Lets other components supply the playlist that a later EXPAND or SAVE will use.
	 */
	static void setLoadedPlaylist(Playlist playlist)
	{
		loadedPlaylist = playlist;
	}

}
