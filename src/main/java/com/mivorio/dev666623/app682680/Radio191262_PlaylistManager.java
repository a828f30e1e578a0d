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
 * An {@link IntentService} subclass that loads, expands and saves playlists in a background
 * thread.
 * Requests to perform playlist management tasks can be sent to this class in the form of 
 * load, expand, cancel, and save intents.  Results are broadcast using the 
 * {@link LocalBroadcastManager} so they don't leave the process.
 */
public class Radio191262_PlaylistManager extends IntentService {
    // Intent actions: input
	public static final String ACTION_LOAD = "com.mivorio.dev666623.app682680.Radio191262.PlaylistManager.action.LOAD";
    static final String ACTION_EXPAND = "com.mivorio.dev666623.app682680.Radio191262.PlaylistManager.action.EXPAND";
    static final String ACTION_CANCEL = "com.mivorio.dev666623.app682680.Radio191262.PlaylistManager.action.CANCEL";
    public static final String ACTION_SAVE = "com.mivorio.dev666623.app682680.Radio191262.PlaylistManager.action.SAVE";
    
    // Intent actions: output
    static final String BROADCAST_PLAYLIST_LOADED = "com.mivorio.dev666623.app682680.Radio191262.PlaylistManager.broadcast.PLAYLIST_LOADED"; 
    static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.mivorio.dev666623.app682680.Radio191262.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    static final String BROADCAST_PLAYLIST_EXPANDED = "com.mivorio.dev666623.app682680.Radio191262.PlaylistManager.broadcast.PLAYLIST_EXPANDED"; 
    static final String BROADCAST_PLAYLIST_SAVED = "com.mivorio.dev666623.app682680.Radio191262.PlaylistManager.broadcast.PLAYLIST_SAVED";
    static final String BROADCAST_PLAYLIST_ERROR = "com.mivorio.dev666623.app682680.Radio191262.PlaylistManager.broadcast.ERROR";

    // extra data keys
    public static final String EXTRA_FILENAME = "com.mivorio.dev666623.app682680.PlaylistManager.extra.FILENAME";
    public static final String EXTRA_PLAYLIST_ID = "com.mivorio.dev666623.app682680.PlaylistManager.extra.PLAYLIST_ID";
    public static final String EXTRA_STATUS = "com.mivorio.dev666623.app682680.PlaylistManager.extra.STATUS";

    // extra data keys: input
    public static final String EXTRA_MAX_AGE_MILLISECS = "com.mivorio.dev666623.app682680.PlaylistManager.extra.MAX_AGE_MILLISECS";
    /**
     * One day: 24 h x 60 min x 60 s x 1000 ms = 86,400,000 ms. Used only when a load intent
     * carries no max-age extra.
     */
    static final long DEFAULT_MAX_AGE_MILLISECS = 24 * 60 * 60 * 1000;
    static final String EXTRA_FILES_RES_ID = "com.mivorio.dev666623.app682680.PlaylistManager.extra.FILES_RES_ID";
    static final String EXTRA_TITLES_RES_ID = "com.mivorio.dev666623.app682680.PlaylistManager.extra.TITLES_RES_ID";
    static final String EXTRA_DESCRIPTIONS_RES_ID = "com.mivorio.dev666623.app682680.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    static final String EXTRA_TRACK_TYPES_RES_ID = "com.mivorio.dev666623.app682680.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    static final String EXTRA_SAVE_AFTER_EXPANDING = "com.mivorio.dev666623.app682680.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

    // shared preference keys
    static final String PREFS_NAME = "com.mivorio.dev666623.app682680.Radio191262.PlaylistManager";
    static final String PREFS_KEY_PLAYLIST_STATUS = "STATUS";

    /**
     * Static so that a playlist loaded by one intent is still reachable by later expand and save
     * intents handled in this process.
     */
    private static Playlist currentPlaylist = null;

    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistExpander expander;
    private LocalBroadcastManager broadcastManager;

    private volatile boolean cancelled;

    /**
     * Kept in memory and mirrored to shared preferences by setStatus, so other components can read
     * it through readStatus.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    /**
     * Creates a Radio191262_PlaylistManager.  Invoked by the Android system.
     */
    public Radio191262_PlaylistManager() {
        super("Radio191262_PlaylistManager");
    }

    /**
     * Creates an Intent for asking the PlaylistManager to load a saved playlist.
     * @param context The context that will be sending the intent.
     * @param f The filename containing the playlist to load.
     * @return An Intent for asking the PlaylistManager to load the playlist in f. 
     */
    static Intent createLoadIntent(Context context, String f) {
        Intent intent = new Intent(ACTION_LOAD, null, context, Radio191262_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, f);
        // A max age of 0 means no age limit, so loads made through this helper are never rejected
        // as stale.
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    /**
     * Loads a playlist from the given file if it is saved to persistent storage and not too old.
     * @param f The file containing the playlist.
     * @param maxAgeMillis The maximum age for load to succeed, or 0 for no limit.
     * @return A Playlist object if the file exists in persistent storage and is not too old,
     * else returns null.
     */
    private Playlist loadPlaylist(String f, long maxAgeMillis) {
        Playlist result = null;
        this.loader = new Playlist.PlaylistLoader();
        if (this.loader != null) {
            long startTime = System.currentTimeMillis();
            try {
                this.loader.load(this, f);
                if ((this.loader.isCancelled()) || (this.loader.hasFailed())) {
                    // The loader didn't load a playlist.  Record a failure and return.
                    if (!this.loader.isCancelled()) {
                        setStatus(PlaylistStatus.ERROR_LOADING);
                    }
                } else {
                    // Age is measured from when loading started, so time spent reading the file
                    // does not make a playlist stale.
                    long age = startTime - this.loader.timestamp;
                    // A zero limit disables the age check; a negative age (saved time later than
                    // the start time, as after a clock change) counts as stale, not fresh.
                    if ((maxAgeMillis > 0) && ((age < 0) || (age > maxAgeMillis))) {
                        setStatus(PlaylistStatus.STALE);
                    } else {
                        result = this.loader.getPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                        AudioService.onPlaylistLoaded(result);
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
     * Retrieves the current PlaylistStatus from a context's shared preferences.
     * @param context : The context whose preferences are to be searched for the status.
     * @return The current PlaylistStatus, as a PlaylistStatus constant.
     */
    static PlaylistStatus readStatus(ContextWrapper context) {
        PlaylistStatus result = PlaylistStatus.UNKNOWN;
        SharedPreferences sharedPref = context.getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
        if ((sharedPref != null) && sharedPref.contains(PREFS_KEY_PLAYLIST_STATUS)) {
            String status = sharedPref.getString(PREFS_KEY_PLAYLIST_STATUS, PlaylistStatus.UNKNOWN.name());
            // valueOf throws if the stored string is not a PlaylistStatus constant name.
            result = PlaylistStatus.valueOf(status);
        }
        return result;
    }

    public static String getActionPrefix() {
        return "com.mivorio.dev666623.app682680.Radio191262.PlaylistManager.";
    }
    
    /**
     * Provides a path to retrieve a Playlist object that can be operated on in another thread.
     * @param playlist The Playlist to be allowed to be retrieved with getCurrentPlaylist.
     */
    static void setCurrentPlaylist(Playlist playlist) {
        Radio191262_PlaylistManager.currentPlaylist = playlist;
    }

    /**
     * Saves the given Playlist p to the file named f.
     * @param p The Playlist to be saved.
     * @param f The name of the file to store it in.
     */
    private void savePlaylist(Playlist p, String f) {
        boolean success = false;
        PlaylistStatus finalStatus = PlaylistStatus.ERROR_SAVING;

        // A null or empty playlist or filename skips the save and ends in ERROR_SAVING with an
        // error broadcast.
        if ((p != null) && (f != null) && !"".equals(f)) {
            setStatus(PlaylistStatus.SAVING);
            this.loader = new Playlist.PlaylistLoader(p);
            if (this.loader != null) {
                try {
                    this.loader.save(this, f);
                    success = true;
                    finalStatus = PlaylistStatus.SAVED;
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        setStatus(finalStatus);
        if (success) {
            // Send a message to broadcast receivers in calling applications indicating the playlist was saved. 
            Intent broadcastIntent = new Intent();
            broadcastIntent.setAction(BROADCAST_PLAYLIST_SAVED);
            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
            broadcastIntent.putExtra(EXTRA_FILENAME, f);
            this.broadcastManager.sendBroadcast(broadcastIntent);
        } else {
            broadcastError(f, null);
        }
    }

    /**
     * Modifies the current PlaylistStatus in this object as well as in the shared preferences.
     * @param newStatus The status to store.
     */
    private void setStatus(PlaylistStatus newStatus) {
        this.status = newStatus;
        SharedPreferences sharedPref = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
        if (sharedPref != null) {
            SharedPreferences.Editor editor = sharedPref.edit();
            if (editor != null) {
                editor.putString(PREFS_KEY_PLAYLIST_STATUS, newStatus.name());
                // commit writes synchronously, so a status read straight after this call sees the
                // new value.
                editor.commit();
            }
        }
    }

    /**
     * Broadcasts an error message about playlist handling to receivers in applications using this
     * service.
     * @param f The file name involved, or null.
     * @param id The playlist id involved, or null.
     */
    private void broadcastError(String f, String id) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(BROADCAST_PLAYLIST_ERROR);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        // The broadcast carries whatever status was set last, so callers must set the error status
        // before calling this.
        broadcastIntent.putExtra(EXTRA_STATUS, this.status.name());
        if (f != null) {
            broadcastIntent.putExtra(EXTRA_FILENAME, f);
        }
        if (id != null) {
            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, id);
        }
        this.broadcastManager.sendBroadcast(broadcastIntent);
    }

    /**
     * Provides a path for a client to get a Playlist object that can be operated on by a
     * different invocation of this service.
     * @return Returns the Playlist previously passed to setCurrentPlaylist.
     */
    static Playlist getCurrentPlaylist() { return currentPlaylist; }

    /**
     * 
     * @param context : The calling application's context wrapper.
     * @return : True if the current playlist is being expanded, else false.
     */
    static boolean isExpanding(ContextWrapper context) {
        return readStatus(context) == PlaylistStatus.EXPANDING;
    }

    /**
     * 
     * @param context : The calling application's context wrapper.
     * @return : True if the current playlist is being loaded or expanded, else false.
     */
    static boolean isLoading(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        // EXPANDING counts as loading because an expansion can be followed by a save.
        return ((status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING));
    }

    /**
     * 
     * @param context : The calling application's context wrapper.
     * @return : True if the current playlist is being saved or expanded, else false.
     */
    static boolean isSaving(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        // EXPANDING counts as saving because an expansion may end with a save.
        return ((status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING));
    }

    @Override
    public void onCreate() {
        super.onCreate();
        this.broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // Cancel unfinished loader and expander work, unless a save is in progress.
        if ((this.status != PlaylistStatus.SAVING) && (this.loader != null) && 
                (this.loader.isPending() || this.loader.isRunning())) {
            this.loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }
        if ((this.expander != null) && (this.expander.isPending() || this.expander.isRunning())) {
            this.expander.cancel();
        }
        super.onDestroy();
    }

    /**
     * Called when the service starts to process an Intent.  Actions handled include load, expand,
     * and save, indicated in the Intent's action string.
     */   
    @Override
    protected void onHandleIntent(Intent intent) {
        Playlist playlist = null;
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                final String f = intent.getStringExtra(EXTRA_FILENAME);
                if ((f != null) && !"".equals(f)) {
                    playlist = loadPlaylist(f, intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DEFAULT_MAX_AGE_MILLISECS));
                    // Cancellation is checked after loading finishes, because a cancel can arrive
                    // from the main thread at any point during the load.
                    if (this.cancelled || ((this.loader != null) && this.loader.isCancelled()) ||
                                ((this.expander != null) && this.expander.isCancelled())) {
                       // Cancelled by another thread
                       setStatus(PlaylistStatus.CANCELLED_LOADING);
                       broadcastError(f, null);
                    } else if (playlist != null) {
                        if (playlist != null) {
                            // Send a message to broadcast receivers in calling applications indicating the playlist was loaded. 
                            Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // The static current playlist is replaced only on success, so a failed
                            // or cancelled load leaves the previous one in place.
                            currentPlaylist = playlist;
                            broadcastIntent.putExtra(EXTRA_FILENAME, f);
                            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                            this.broadcastManager.sendBroadcast(broadcastIntent);
                        }
                    } else {
                        // Loading failed.
                        // Send a message to broadcast receivers in calling applications indicating that the playlist requested was not loaded.
                        Intent broadcastIntent = new Intent();
                        broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        broadcastIntent.putExtra(EXTRA_STATUS, this.status.name());
                        broadcastIntent.putExtra(EXTRA_FILENAME, f);
                        this.broadcastManager.sendBroadcast(broadcastIntent);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(f, null);
                }
            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                // Expansion works on the playlist left by an earlier load or setCurrentPlaylist;
                // with none, it fails with ERROR_EXPANDING and no id.
                final Playlist oldPlaylist = Radio191262_PlaylistManager.currentPlaylist;
                if (oldPlaylist != null) {
                    final String id = oldPlaylist.id;
                    playlist = null;
                    // A missing resource id defaults to 0, which getStringArray cannot resolve.
                    final int filesResID = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    final int titlesResID = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    final int descriptionsResID = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    final int trackTypesResID = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    final String f = intent.getStringExtra(EXTRA_FILENAME); 
                    // Saving after expanding is off when the filename extra is the empty string; a
                    // missing (null) filename does not turn it off here.
                    final boolean saveAfterExpanding = !"".equals(f) ? intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false) : false;
                    if (this.cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, oldPlaylist.id);
                        return;
                    } else if (oldPlaylist != null) {
                        final Resources res = getResources();
                        if (res != null) {
                            this.expander = new Playlist.PlaylistExpander(oldPlaylist.id, oldPlaylist.title);
                            if (this.expander != null) {
                                final String [] files = res.getStringArray(filesResID);
                                final String [] titles = res.getStringArray(titlesResID);
                                final String [] descriptions = res.getStringArray(descriptionsResID);
                                final String [] trackTypeArray = res.getStringArray(trackTypesResID);
                                Playlist.PlaylistExpander pe = this.expander;
                                pe.attributes = oldPlaylist.attributes;
                                pe.properties = oldPlaylist.properties;
                                pe.options = oldPlaylist.options;
                                pe.extras = oldPlaylist.extras;
                                playlist = pe.expand(files, titles, descriptions, trackTypeArray).build();
                            }
                        }
                    }
                    // The expander may be cancelled while expand() runs; that result is dropped
                    // even if a playlist came back.
                    if ((this.expander != null) && this.expander.isCancelled()) {
                        // Cancelled after expanding
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, id);
                    } else if (playlist != null) {
                        setStatus(PlaylistStatus.EXPANDED);
                        AudioService.onPlaylistExpanded(playlist);
                        if (playlist != null) {
                            // Send a message to broadcast receivers in calling applications indicating the playlist was expanded.
                            Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // The expanded playlist becomes current before a save, so a later save
                            // intent writes the expanded version.
                            currentPlaylist = playlist;
                            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                            this.broadcastManager.sendBroadcast(broadcastIntent);
                        }
                        if (saveAfterExpanding) {
                            savePlaylist(playlist, f);
                        }
                    } else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, id);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            } else if (ACTION_SAVE.equals(action)) {
                setStatus(PlaylistStatus.SAVING);
                savePlaylist(currentPlaylist, intent.getStringExtra(EXTRA_FILENAME));
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if ((intent != null) && ACTION_CANCEL.equals(intent.getAction())) {
            // onStartCommand runs on the main thread while onHandleIntent runs on the worker
            // thread, which is why cancelled, loader and expander are volatile.
            this.cancelled = true;
            if (this.loader != null) {
                this.loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
            if (this.expander != null) {
                this.expander.cancel();
            }
            // A cancel intent is still passed to the superclass and queued, but onHandleIntent
            // ignores its action.
            stopSelf();
        }
        return super.onStartCommand(intent, flags, startId);
    }

}
