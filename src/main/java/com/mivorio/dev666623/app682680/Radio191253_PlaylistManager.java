/*
 * Runs playlist loading, expanding and saving one request at a time on a background worker, and
 * reports each result through local broadcasts. A load reads a stored playlist, may reject it as
 * stale, and publishes it in the shared static current playlist. An expand builds a larger
 * playlist from string-array resources named in the intent, then may save it. A save writes the
 * current playlist to a file. Each step's status is kept in a volatile field and also written to
 * private shared preferences, so the static query methods can read it from other components
 * without a service instance. A cancel request arriving through onStartCommand stops the work in
 * progress.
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

public class Radio191253_PlaylistManager extends IntentService {
	private static final String BROADCAST_PLAYLIST_LOADED = "com.mivorio.dev666623.app682680.Radio191253.PlaylistManager.broadcast.PLAYLIST_LOADED";
	private static final String BROADCAST_PLAYLIST_EXPANDED = "com.mivorio.dev666623.app682680.Radio191253.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    private static final String BROADCAST_PLAYLIST_SAVED = "com.mivorio.dev666623.app682680.Radio191253.PlaylistManager.broadcast.PLAYLIST_SAVED";
    private static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.mivorio.dev666623.app682680.Radio191253.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    private static final String BROADCAST_ERROR = "com.mivorio.dev666623.app682680.Radio191253.PlaylistManager.broadcast.ERROR";
	private static final String ACTION_LOAD = "com.mivorio.dev666623.app682680.Radio191253.PlaylistManager.action.LOAD";
	private static final String ACTION_EXPAND = "com.mivorio.dev666623.app682680.Radio191253.PlaylistManager.action.EXPAND";
    private static final String ACTION_CANCEL = "com.mivorio.dev666623.app682680.Radio191253.PlaylistManager.action.CANCEL";
    private static final String ACTION_SAVE = "com.mivorio.dev666623.app682680.Radio191253.PlaylistManager.action.SAVE";          

    /**
     * Holds the loader used by the current load or save; it is volatile because the main thread
     * reads and cancels it while the worker thread replaces it.
     */
    private volatile Playlist.PlaylistLoader playlistStore;
	private volatile Playlist.PlaylistExpander expander;
	/**
	 * Mirrors the last value passed to setStatus; broadcastError sends its name, so it must be set
	 * before each error broadcast.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Set only by a cancel request and never reset, so once it is true every later request on this
	 * instance sees it.
	 */
	private volatile boolean cancelled;
	private LocalBroadcastManager broadcastManager;
	
	/**
	 * Static, so the loaded or expanded playlist outlives a stopped service instance and can be
	 * shared with getCurrentPlaylist and setCurrentPlaylist.
	 */
	private static Playlist currentPlaylist;    
	public Radio191253_PlaylistManager() {
		super("Radio191253_PlaylistManager");
	}
		 
	static Intent createLoadIntent(Context context, String fileName) {
        Intent intent = new Intent(ACTION_LOAD, null, context, Radio191253_PlaylistManager.class);             
        intent.putExtra("com.mivorio.dev666623.app682680.PlaylistManager.extra.FILENAME", fileName);
		// A maximum age of 0 switches off the staleness check in loadPlaylist, so a playlist
		// loaded through this intent is never reported as STALE.
		intent.putExtra("com.mivorio.dev666623.app682680.PlaylistManager.extra.MAX_AGE_MILLISECS", 0l);              
		return intent;		
	}	
			
	public static String getActionPrefix(){
		return "com.mivorio.dev666623.app682680.Radio191253.PlaylistManager.";
	}
	
	@Override
	public void onCreate() {
		super.onCreate();
		this.broadcastManager = LocalBroadcastManager.getInstance(this);		
	}			
	
		    
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null){
			final String action = intent.getAction();
			if(ACTION_CANCEL.equals(action))	{
				cancelled = true;
				if (playlistStore != null){
		    		playlistStore.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		    	}
		    	if (expander != null){		    		
		    		expander.cancel();
		    	}
				stopSelf();
			}
		}
		// The cancel intent is still passed on and queued, but the CANCEL branch of onHandleIntent
		// does nothing with it.
		return super.onStartCommand(intent, flags, startId);
	}


	@Override
	public void onDestroy() {
		// A loader used for saving is left alone, so a save that is under way when the service is
		// destroyed is not marked cancelled.
		if (status != PlaylistStatus.SAVING && playlistStore != null && (playlistStore.isPending() || playlistStore.isRunning())){  
    		playlistStore.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;    		
		}
		if (expander != null){
			 if (expander.isPending() || expander.isRunning())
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
				final String fileName = intent.getStringExtra("com.mivorio.dev666623.app682680.PlaylistManager.extra.FILENAME");
				// When the extra is missing, the maximum age defaults to 86400000 ms, which is 24
				// hours.
				final long maxAgeMillisecs = intent.getLongExtra("com.mivorio.dev666623.app682680.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000L);								
				if (fileName != null && !"".equals(fileName)){
					final Playlist playlist = loadPlaylist(fileName, maxAgeMillisecs);
					// A cancel can arrive during loadPlaylist, so all three cancel signals are
					// checked again after it returns.
					if (!cancelled && (playlistStore == null || !playlistStore.isCancelled()) && 
							(expander == null || !expander.isCancelled())){					
						if (playlist != null){														
							if (playlist != null){
								Intent notifyIntent = new Intent();  
								notifyIntent.setAction(BROADCAST_PLAYLIST_LOADED);
								notifyIntent.addCategory(Intent.CATEGORY_DEFAULT);
								currentPlaylist = playlist;
								notifyIntent.putExtra("com.mivorio.dev666623.app682680.PlaylistManager.extra.FILENAME", fileName);
								notifyIntent.putExtra("com.mivorio.dev666623.app682680.PlaylistManager.extra.PLAYLIST_ID", playlist.id);								
								broadcastManager.sendBroadcast(notifyIntent);
							}					
						}
						else{
						 	Intent notifyIntent = new Intent();  
							notifyIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
							notifyIntent.addCategory(Intent.CATEGORY_DEFAULT);
							notifyIntent.putExtra("com.mivorio.dev666623.app682680.PlaylistManager.extra.STATUS", status.name());
							notifyIntent.putExtra("com.mivorio.dev666623.app682680.PlaylistManager.extra.FILENAME", fileName);
							broadcastManager.sendBroadcast(notifyIntent);
						}						
					}
					else{										
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(fileName, null);
					}
				}
				else{
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(fileName, null);
				}				
			} 
			else if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				Playlist playlist = currentPlaylist;
				if (playlist != null){
					String playlistId = playlist.id;
					// All four resource ids must be supplied: the default 0 is not a valid
					// resource id, and getStringArray would throw for it.
					int filesResId = intent.getIntExtra("com.mivorio.dev666623.app682680.PlaylistManager.extra.FILES_RES_ID", 0);
					int titlesResId = intent.getIntExtra("com.mivorio.dev666623.app682680.PlaylistManager.extra.TITLES_RES_ID", 0);
					int descriptionsResId = intent.getIntExtra("com.mivorio.dev666623.app682680.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
					int trackTypesResId = intent.getIntExtra("com.mivorio.dev666623.app682680.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
					String fileName = intent.getStringExtra("com.mivorio.dev666623.app682680.PlaylistManager.extra.FILENAME");
					// Only an empty name turns saving off. With a null name and the flag set,
					// savePlaylist runs and reports ERROR_SAVING.
					boolean saveAfterExpanding = !"".equals(fileName) &&
							intent.getBooleanExtra("com.mivorio.dev666623.app682680.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);  					
					if (cancelled){
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlist.id);
						return;
					}
					else{
						if (playlist == null){
							playlist = null;
						}
						else{
							Resources res = getResources();
							if (res == null){
								playlist = null;
							}
							else{
								// The new expander is stored in the field before expand runs, so
								// onStartCommand or onDestroy can cancel it part way through.
								expander = new Playlist.PlaylistExpander(playlist.id, playlist.title);
								if (expander == null){
									playlist = null;
								}
								else{
									String[] items = res.getStringArray(filesResId);
									String[] titles = res.getStringArray(titlesResId);
									String[] descriptions = res.getStringArray(descriptionsResId);
									String[] trackTypes = res.getStringArray(trackTypesResId);
									expander.url = playlist.url;
									expander.type = playlist.type;
									expander.description = playlist.description;
									expander.extra = playlist.extra;						
									playlist = expander.expand(items, titles, descriptions, trackTypes).build();							
								}									
							}												
						}
					}
					
					// Cancellation is checked first, so an expansion that was cancelled is
					// reported as CANCELLED_EXPANDING even when build returned a playlist.
					if (expander != null && expander.isCancelled()){								
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
					}
					else if (playlist != null){
						setStatus(PlaylistStatus.EXPANDED);
						// AudioService is told about the expanded playlist;
						// currentPlaylist is then replaced with the expanded one.
						AudioService.onPlaylistExpanded(playlist);
						if (playlist != null){
							Intent notifyIntent = new Intent();  
							notifyIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
							notifyIntent.addCategory(Intent.CATEGORY_DEFAULT);	
							currentPlaylist = playlist;
							notifyIntent.putExtra("com.mivorio.dev666623.app682680.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
							broadcastManager.sendBroadcast(notifyIntent);
						}
						if (saveAfterExpanding){
							savePlaylist(playlist, fileName);
						}
					}
					else{
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, playlistId);
					}
				}
				else{
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			}
			else if (ACTION_SAVE.equals(action)) {
				setStatus(PlaylistStatus.SAVING);
				// Saves whatever playlist was last loaded, expanded or set. If there is none,
				// savePlaylist reports ERROR_SAVING.
				final Playlist playlist = currentPlaylist;
				final String fileName = intent.getStringExtra("com.mivorio.dev666623.app682680.PlaylistManager.extra.FILENAME");
				savePlaylist(playlist, fileName);  								
			}
			else if (ACTION_CANCEL.equals(action)) {
				// cancellation is handled in onStartCommand
			}
		}
	}
	
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}
    
	/**
	 * Counts EXPANDING as loading as well, so during an expand both this and isExpanding return
	 * true.
	 */
	static boolean isLoading(ContextWrapper context){
		PlaylistStatus status = readStatus(context);
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}

	static boolean isExpanding(ContextWrapper context){
		PlaylistStatus status = readStatus(context);
		return status == PlaylistStatus.EXPANDING;
	}
	
	static boolean isBusy(ContextWrapper context){
		PlaylistStatus status = readStatus(context);
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}

	static void setCurrentPlaylist(Playlist playlist){
		currentPlaylist = playlist;
	}
	
	/**
	 * Returns null on cancel, failure, staleness or I/O error; status is set for each case except
	 * cancel.
	 */
	private Playlist loadPlaylist(String fileName, long maxAgeMillisecs){
		Playlist playlist = null;
		// Stored in the field before load runs, so a cancel from the main thread can mark this
		// loader's state as CANCELLED while it works.
		playlistStore = new Playlist.PlaylistLoader();			
		if (playlistStore != null){					
			try {	
				// The time is taken before load, so the age counts from when the request began,
				// not from after a slow read.
				long startTime = System.currentTimeMillis();				
				playlistStore.load(this, fileName);
				if (playlistStore.isCancelled() || playlistStore.hasFailed()){										
					if (playlistStore.hasFailed())
						setStatus(PlaylistStatus.ERROR_LOADING);
					return playlist;						
				}
				// Example: with a maximum age of 86400000 and a stored timestamp 90000000 ms
				// before the start time, the age is 90000000, which is greater than the limit, so
				// the result is STALE. A timestamp later than the start time gives a negative age,
				// which is also STALE.
				long age = startTime - playlistStore.timestamp;		
				if (maxAgeMillisecs > 0l && (age < 0 || age > maxAgeMillisecs)){								
					setStatus(PlaylistStatus.STALE);
					return null;
				}							
				playlist = playlistStore.getPlaylist(this);
				setStatus(PlaylistStatus.FRESH);
				// AudioService is told about the playlist here, before onHandleIntent checks for a
				// late cancel and publishes it as the current playlist.
				AudioService.onPlaylistLoaded(playlist);							
			} 
			catch (FileNotFoundException e) {
				status = PlaylistStatus.NOT_FOUND;
				setStatus(status);
			} 
			catch (IOException e) {
				e.printStackTrace();
				status = PlaylistStatus.ERROR_LOADING;
				setStatus(status);
			}
		}	
		return playlist;
	}
	
	private void savePlaylist(Playlist playlist, String filename){
		if (playlist == null || filename == null || "".equals(filename)){
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);		
		}
		else{
			setStatus(PlaylistStatus.SAVING);						
			// A new loader wrapping the playlist replaces playlistStore. While the status is
			// SAVING, onDestroy leaves that loader alone.
			playlistStore = new Playlist.PlaylistLoader(playlist);
			if (playlistStore == null){
				return;
			}				 
			try {
				playlistStore.save(this, filename);
				setStatus(PlaylistStatus.SAVED);
				Intent notifyIntent = new Intent();  
				notifyIntent.setAction(BROADCAST_PLAYLIST_SAVED);
				notifyIntent.addCategory(Intent.CATEGORY_DEFAULT);
				notifyIntent.putExtra("com.mivorio.dev666623.app682680.PlaylistManager.extra.FILENAME", filename);
				broadcastManager.sendBroadcast(notifyIntent);				
			}
			catch (IOException e) {						
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_SAVING);
				broadcastError(filename, null);		
			}		
		}
	}
		
	/**
	 * The file name and playlist id extras are added only when they are not null. Receivers must
	 * treat them as optional and rely on the STATUS extra.
	 */
	private void broadcastError(String fileName, String playlistId){
		Intent notifyIntent = new Intent();  
		notifyIntent.setAction(BROADCAST_ERROR);
		notifyIntent.addCategory(Intent.CATEGORY_DEFAULT);
		notifyIntent.putExtra("com.mivorio.dev666623.app682680.PlaylistManager.extra.STATUS", status.name());	
		if (fileName != null)
			notifyIntent.putExtra("com.mivorio.dev666623.app682680.PlaylistManager.extra.FILENAME", fileName);
		if (playlistId != null)
			notifyIntent.putExtra("com.mivorio.dev666623.app682680.PlaylistManager.extra.PLAYLIST_ID", playlistId);
		broadcastManager.sendBroadcast(notifyIntent);
	}
	
	private void setStatus(PlaylistStatus status){
		this.status = status;
		// commit writes the preferences before it returns, so readStatus called from another
		// component right afterwards sees the new status.
		SharedPreferences prefs = getSharedPreferences("com.mivorio.dev666623.app682680.Radio191253.PlaylistManager", MODE_PRIVATE);
		if (prefs == null){
			return;
		}
		SharedPreferences.Editor editor = prefs.edit();
		if (editor == null){
			return;
		}
		editor.putString("STATUS", status.name());
		editor.commit();
	}
	
	/**
	 * Returns UNKNOWN when no status has ever been stored, for example before the service first
	 * runs.
	 */
	static PlaylistStatus readStatus(ContextWrapper context){
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = context.getSharedPreferences("com.mivorio.dev666623.app682680.Radio191253.PlaylistManager", MODE_PRIVATE);
		if (prefs != null && prefs.contains("STATUS")){
			String statusName = prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name());
			status = PlaylistStatus.valueOf(statusName);
		}
		return status;
	}    	
}
