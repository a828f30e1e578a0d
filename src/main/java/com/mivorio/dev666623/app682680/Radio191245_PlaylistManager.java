/*
 * Runs playlist load, expand and save requests one at a time on an IntentService worker thread,
 * chosen by action strings built from getActionPrefix. Load reads a named file through
 * Playlist.PlaylistLoader and may reject it by age, expand builds a larger playlist from four
 * string-array resources through Playlist.PlaylistExpander, and save writes the static shared
 * playlist to a file. Each step records a PlaylistStatus both in the instance field and in private
 * SharedPreferences, so the static helpers can read progress from any context. Results and
 * failures go out as local broadcasts, and a successful load or expand replaces the shared
 * playlist.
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

public class Radio191245_PlaylistManager extends IntentService
	{
	/**
	 * Handed between requests: load and expand write it, and expand and save read it as input.
	 * Being static, it outlives each service instance.
	 */
	private static Playlist sharedPlaylist;

	/**
	 * Loader and expander of the request in progress. They are volatile because onStartCommand and
	 * onDestroy run on the main thread while onHandleIntent reads them on the worker thread.
	 */
	private volatile Playlist.PlaylistLoader playlistLoader;
	private volatile Playlist.PlaylistExpander playlistExpander;
	/**
	 * Set by a CANCEL intent and not reset anywhere here, so every later check in this instance
	 * reports cancellation.
	 */
	private volatile boolean cancelled;
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	private LocalBroadcastManager broadcastManager;

	public Radio191245_PlaylistManager()
		{
		super("Radio191245_PlaylistManager");
		}

	/**
	 * Sets a maximum age of 0, which loadPlaylist treats as no limit, so the file is accepted
	 * however old its timestamp is.
	 */
	static Intent createLoadIntent(Context packageContext, String filename)
		{
		Intent intent = new Intent(packageContext, Radio191245_PlaylistManager.class);
		intent.setAction(getActionPrefix() + "action.LOAD");
		intent.putExtra("com.mivorio.dev666623.app682680.PlaylistManager.extra.FILENAME", filename);
		intent.putExtra("com.mivorio.dev666623.app682680.PlaylistManager.extra.MAX_AGE_MILLISECS", (long)0);
		return intent;
		}

	/**
	 * Returns a playlist only when the loader neither failed nor was cancelled and the age check
	 * passes. Otherwise it returns null with status STALE, NOT_FOUND or ERROR_LOADING, or left at
	 * LOADING for a cancelled loader.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillisecs)
		{
		Playlist playlist = null;
		// Also stored in the field so that onStartCommand and onDestroy can cancel this load while
		// load() runs.
		Playlist.PlaylistLoader playlistLoader = this.playlistLoader = new Playlist.PlaylistLoader();
		if (playlistLoader != null)
			{
			try
				{
				// Captured before load(), so the age below is measured from the start of the
				// request.
				long now = System.currentTimeMillis();
				playlistLoader.load(this, filename);
				if (!playlistLoader.isCancelled() && !playlistLoader.hasFailed())
					{
					long playlistAge = now - this.playlistLoader.timestamp;
					// A max of 0 or less disables the check; otherwise the age must lie in [0,
					// max]. For example, with the 86,400,000 ms default a file stamped 90,000,000
					// ms before now is STALE, and a timestamp later than now gives a negative age
					// and is also rejected.
					if (maxAgeMillisecs <= 0 || (playlistAge >= 0 && playlistAge <= maxAgeMillisecs))
						{
						playlist = playlistLoader.getPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
						AudioService.onPlaylistLoaded(playlist);
						}
					else
						{
						setStatus(PlaylistStatus.STALE);
						}
					}
				else if (playlistLoader.hasFailed())
					{
					// A loader that was cancelled but did not fail reaches neither branch, so
					// status stays LOADING and onHandleIntent reports the cancellation.
					setStatus(PlaylistStatus.ERROR_LOADING);
					}
				}
			catch (FileNotFoundException fnfe)
				{
				// FileNotFoundException extends IOException, so this catch must stay above the
				// general one for NOT_FOUND to be reported.
				setStatus(PlaylistStatus.NOT_FOUND);
				}
			catch (IOException ioe)
				{
				ioe.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
				}
			}
		return playlist;
		}

	/**
	 * Reads the status last persisted by any instance, or UNKNOWN if none was stored. valueOf
	 * throws IllegalArgumentException if the stored string names no PlaylistStatus constant.
	 */
	static PlaylistStatus getStatus(ContextWrapper contextWrapper)
		{
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences sharedPreferences = contextWrapper.getSharedPreferences("com.mivorio.dev666623.app682680.Radio191245.PlaylistManager", Context.MODE_PRIVATE);
		if (sharedPreferences != null && sharedPreferences.contains("STATUS"))
			{
			status = PlaylistStatus.valueOf(sharedPreferences.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
			}
		return status;
		}

	/**
	 * Every action and broadcast name starts with this, so senders and receivers must build their
	 * strings from it to match.
	 */
	public static String getActionPrefix()
		{
		return "com.mivorio.dev666623.app682680.Radio191245.PlaylistManager.";
		}

	static void setSharedPlaylist(Playlist playlist)
		{
		sharedPlaylist = playlist;
		}

	/**
	 * Saves only a non-null playlist to a non-empty filename. Any other input, or an IOException
	 * from save(), ends in ERROR_SAVING and an error broadcast.
	 */
	private void savePlaylist(Playlist playlist, String filename)
		{
		boolean saved = false;
		if (playlist != null && filename != null && !"".equals(filename))
			{
			setStatus(PlaylistStatus.SAVING);
			// Replaces the loader field, so a CANCEL arriving now marks this saving loader, while
			// onDestroy leaves it alone while status is SAVING.
			playlistLoader = new Playlist.PlaylistLoader(playlist);
			if (playlistLoader != null)
				{
				try
					{
					playlistLoader.save(this, filename);
					saved = true;
					setStatus(PlaylistStatus.SAVED);

					Intent intent = new Intent();
					intent.setAction(getActionPrefix() + "broadcast.PLAYLIST_SAVED");
					intent.addCategory(Intent.CATEGORY_DEFAULT);
					intent.putExtra("com.mivorio.dev666623.app682680.PlaylistManager.extra.FILENAME", filename);
					broadcastManager.sendBroadcast(intent);
					}
				catch (IOException ioe)
					{
					ioe.printStackTrace();
					}
				}
			}
		if (!saved)
			{
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
			}
		}

	/**
	 * commit() writes synchronously, so the status is stored before the broadcast that follows it
	 * and the static readers see it at once.
	 */
	private void setStatus(PlaylistStatus status)
		{
		this.status = status;
		SharedPreferences sharedPreferences = getSharedPreferences("com.mivorio.dev666623.app682680.Radio191245.PlaylistManager", Context.MODE_PRIVATE);
		if (sharedPreferences != null)
			{
			SharedPreferences.Editor editor = sharedPreferences.edit();
			if (editor != null)
				{
				editor.putString("STATUS", status.name());
				editor.commit();
				}
			}
		}

	/**
	 * The STATUS extra is read from the status field, so callers must set the failure status
	 * before calling this.
	 */
	private void broadcastError(String filename, String playlistId)
		{
		Intent intent = new Intent();
		intent.setAction(getActionPrefix() + "broadcast.ERROR");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.mivorio.dev666623.app682680.PlaylistManager.extra.STATUS", status.name());
		if (filename != null)
			{
			intent.putExtra("com.mivorio.dev666623.app682680.PlaylistManager.extra.FILENAME", filename);
			}
		if (playlistId != null)
			{
			intent.putExtra("com.mivorio.dev666623.app682680.PlaylistManager.extra.PLAYLIST_ID", playlistId);
			}
		broadcastManager.sendBroadcast(intent);
		}

	static Playlist getSharedPlaylist()
		{
		return sharedPlaylist;
		}

	static boolean isExpanding(ContextWrapper contextWrapper)
		{
		return getStatus(contextWrapper) == PlaylistStatus.EXPANDING;
		}

	/**
	 * These checks read the persisted status rather than the field, so they reflect the last
	 * status written even after the instance has gone.
	 */
	static boolean isLoadingOrExpanding(ContextWrapper contextWrapper)
		{
		PlaylistStatus status = getStatus(contextWrapper);
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
		}

	static boolean isSavingOrExpanding(ContextWrapper contextWrapper)
		{
		PlaylistStatus status = getStatus(contextWrapper);
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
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
		// A loader used for saving is not cancelled, so a save in progress is not cut off by
		// destruction.
		if (status != PlaylistStatus.SAVING)
			{
			if (playlistLoader != null && (playlistLoader.isPending() || playlistLoader.isRunning()))
				{
				playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}
			}
		if (playlistExpander != null && (playlistExpander.isPending() || playlistExpander.isRunning()))
			{
			playlistExpander.cancel();
			}
		super.onDestroy();
		}

	@Override
	protected void onHandleIntent(Intent intent)
		{
		if (intent != null)
			{
			final String action = intent.getAction();
			// IntentService hands intents to this method one at a time, so a LOAD, EXPAND or SAVE
			// never overlaps another in the same service.
			if ((getActionPrefix() + "action.LOAD").equals(action))
				{
				setStatus(PlaylistStatus.LOADING);
				final String filename = intent.getStringExtra("com.mivorio.dev666623.app682680.PlaylistManager.extra.FILENAME");
				// The 24-hour default (86,400,000 ms) applies only when the extra is absent,
				// because createLoadIntent always supplies 0.
				long maxAgeMillisecs = intent.getLongExtra("com.mivorio.dev666623.app682680.PlaylistManager.extra.MAX_AGE_MILLISECS", 24L * 60L * 60L * 1000L);
				if (filename != null && !"".equals(filename))
					{
					Playlist playlist = loadPlaylist(filename, maxAgeMillisecs);
					// Cancellation is checked first, so a playlist that finished loading just
					// before a CANCEL is discarded and reported as CANCELLED_LOADING.
					if (cancelled || (playlistLoader != null && playlistLoader.isCancelled()) || (playlistExpander != null && playlistExpander.isCancelled()))
						{
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
						}
					else if (playlist != null)
						{
						if (playlist != null)
							{
							Intent broadcast = new Intent();
							broadcast.setAction(getActionPrefix() + "broadcast.PLAYLIST_LOADED");
							broadcast.addCategory(Intent.CATEGORY_DEFAULT);
							// Replaced before the broadcast is sent, so receivers calling
							// getSharedPlaylist see the new playlist.
							sharedPlaylist = playlist;
							broadcast.putExtra("com.mivorio.dev666623.app682680.PlaylistManager.extra.FILENAME", filename);
							broadcast.putExtra("com.mivorio.dev666623.app682680.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
							broadcastManager.sendBroadcast(broadcast);
							}
						}
					else
						{
						Intent broadcast = new Intent();
						broadcast.setAction(getActionPrefix() + "broadcast.PLAYLIST_NOT_LOADED");
						broadcast.addCategory(Intent.CATEGORY_DEFAULT);
						// Tells receivers why the load failed, using the status that loadPlaylist
						// left.
						broadcast.putExtra("com.mivorio.dev666623.app682680.PlaylistManager.extra.STATUS", status.name());
						broadcast.putExtra("com.mivorio.dev666623.app682680.PlaylistManager.extra.FILENAME", filename);
						broadcastManager.sendBroadcast(broadcast);
						}
					return;
					}
				// Reached only for a null or empty filename.
				setStatus(PlaylistStatus.ERROR_LOADING);
				broadcastError(filename, null);
				}
			else if ((getActionPrefix() + "action.EXPAND").equals(action))
				{
				setStatus(PlaylistStatus.EXPANDING);
				Playlist playlist = null;
				// Expands whatever load, expand or setSharedPlaylist stored last, and fails at
				// once if nothing was stored.
				Playlist inputPlaylist = sharedPlaylist;
				if (inputPlaylist == null)
					{
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
					return;
					}
				String playlistId = inputPlaylist.id;
				// Each id defaults to 0 when absent, and getStringArray throws
				// Resources.NotFoundException for an invalid id, so callers must supply all four.
				int filesArrayId = intent.getIntExtra("com.mivorio.dev666623.app682680.PlaylistManager.extra.FILES_RES_ID", 0);
				int titlesArrayId = intent.getIntExtra("com.mivorio.dev666623.app682680.PlaylistManager.extra.TITLES_RES_ID", 0);
				int descriptionsArrayId = intent.getIntExtra("com.mivorio.dev666623.app682680.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
				int tracktypesArrayId = intent.getIntExtra("com.mivorio.dev666623.app682680.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
				String filename = intent.getStringExtra("com.mivorio.dev666623.app682680.PlaylistManager.extra.FILENAME");
				// A null filename still passes this test and is then rejected by savePlaylist with
				// ERROR_SAVING.
				boolean saveAfterExpanding = (!("".equals(filename)) && intent.getBooleanExtra("com.mivorio.dev666623.app682680.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false));

				if (cancelled)
					{
					// Cancelled before expanding began
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, inputPlaylist.id);
					return;
					}
				else
					{
					if (inputPlaylist != null)
						{
						Resources resources = getResources();
						if (resources != null)
							{
							playlistExpander = new Playlist.PlaylistExpander(inputPlaylist.id, inputPlaylist.title);
							if (playlistExpander != null)
								{
								String[] playlistFiles = resources.getStringArray(filesArrayId);
								String[] playlistTitles = resources.getStringArray(titlesArrayId);
								String[] playlistDescriptions = resources.getStringArray(descriptionsArrayId);
								String[] playlistTrackTypes = resources.getStringArray(tracktypesArrayId);
								// Copies the input playlist's metadata onto the expander, then
								// builds the result from the four parallel arrays.
								playlistExpander.title = inputPlaylist.title;
								playlistExpander.trackType = inputPlaylist.trackType;
								playlistExpander.description = inputPlaylist.description;
								playlistExpander.extra = inputPlaylist.extra;
								playlist = playlistExpander.expand(playlistFiles, playlistTitles, playlistDescriptions, playlistTrackTypes).build();
								}
							}
						}
					}

				// Checked after expand returns, so a CANCEL received during expansion discards its
				// result.
				if (playlistExpander != null && playlistExpander.isCancelled())
					{
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, inputPlaylist.id);
					return;
					}

				if (playlist != null)
					{
					// AudioService is told first, then the shared playlist is replaced and
					// announced, and only then is it saved, so the save writes the expanded
					// playlist.
					setStatus(PlaylistStatus.EXPANDED);
					// Passed the expanded result.
					AudioService.onPlaylistExpanded(playlist);

					if (playlist != null)
						{
						Intent broadcast = new Intent();
						broadcast.setAction(getActionPrefix() + "broadcast.PLAYLIST_EXPANDED");
						broadcast.addCategory(Intent.CATEGORY_DEFAULT);
						sharedPlaylist = playlist;
						broadcast.putExtra("com.mivorio.dev666623.app682680.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
						broadcastManager.sendBroadcast(broadcast);
						}

					if (saveAfterExpanding)
						{
						// Moves status on to SAVING and then SAVED or ERROR_SAVING, overwriting
						// EXPANDED.
						savePlaylist(playlist, filename);
						}
					}
				else
					{
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, playlistId);
					}

				return;
				}
			else if ((getActionPrefix() + "action.SAVE").equals(action))
				{
				// A null shared playlist leads to ERROR_SAVING inside savePlaylist.
				setStatus(PlaylistStatus.SAVING);
				Playlist inputPlaylist = sharedPlaylist;
				String filename = intent.getStringExtra("com.mivorio.dev666623.app682680.PlaylistManager.extra.FILENAME");
				savePlaylist(inputPlaylist, filename);
				}
			else if ((getActionPrefix() + "action.CANCEL").equals(action))
				{
				}
			}
		}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
		{
		if (intent != null)
			{
			final String action = intent.getAction();
			if ((getActionPrefix() + "action.CANCEL").equals(action))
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
				// Lets the system destroy the service, and onDestroy then cancels the loader and
				// expander again.
				stopSelf();
				}
			}
		return super.onStartCommand(intent, flags, startId);
		}

	}
