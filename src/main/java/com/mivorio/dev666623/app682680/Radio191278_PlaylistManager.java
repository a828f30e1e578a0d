/*
 * Runs playlist jobs on an IntentService worker thread: LOAD, EXPAND and SAVE intents are handled
 * one at a time in onHandleIntent, while CANCEL is caught in onStartCommand on the main thread so
 * it can flag the job already running. Each step records a PlaylistStatus both in the status field
 * and in shared preferences, so the static helpers such as getStatus and isLoadingOrExpanding can
 * read progress from any context. Results go out as local broadcasts carrying the filename,
 * playlist id or status name. A loaded or expanded playlist becomes the static currentPlaylist,
 * which EXPAND and SAVE read, so a LOAD or setCurrentPlaylist must come first.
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

public class Radio191278_PlaylistManager extends IntentService
{

    /**
     * Static, so a playlist loaded in one service run is still there for a later EXPAND or SAVE
     * run; it is set only after a successful load or expansion, or through setCurrentPlaylist.
     */
    private static Playlist currentPlaylist;
    /**
     * Volatile because onStartCommand and onDestroy read these on the main thread while
     * onHandleIntent replaces them on the worker thread.
     */
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistExpander expander;
    /**
     * Set by a CANCEL intent and checked after loading and before expanding; nothing in this class
     * sets it back to false.
     */
    private volatile boolean cancelled;
    private LocalBroadcastManager broadcastManager;
    /**
     * Holds the last value passed to setStatus; broadcastError and the PLAYLIST_NOT_LOADED
     * broadcast send its name so receivers learn why a job ended.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    public Radio191278_PlaylistManager()
    {
        super("Radio191278_PlaylistManager");
    }

    /**
     * A max age of 0 turns off the age check in loadPlaylist, so the default max age in
     * onHandleIntent never applies to intents built here.
     */
    static Intent createLoadIntent(Context context, String filename)
    {
        Intent intent = new Intent("com.mivorio.dev666623.app682680.Radio191278.PlaylistManager.action.LOAD", null, context, Radio191278_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev666623.app682680.PlaylistManager.extra.FILENAME", filename);
        intent.putExtra("com.mivorio.dev666623.app682680.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
        return intent;
    }

    /**
     * The new loader goes into the field before loading so CANCEL and onDestroy can flag it
     * mid-load. Returns the playlist only when loading succeeds and passes the age check;
     * otherwise returns null after setting STALE, NOT_FOUND or ERROR_LOADING. On success
     * AudioService is told before onHandleIntent sends its broadcast.
     */
    private Playlist loadPlaylist(String filename, long maxAge)
    {
        loader = new Playlist.PlaylistLoader();
        Playlist.PlaylistLoader current = loader;
        Playlist playlist = null;
        if (current != null)
        {
            PlaylistStatus failure;
            try
            {
                // The time is taken before loading, so time spent reading the file does not add to
                // the playlist's age.
                long now = System.currentTimeMillis();
                loader.load(this, filename);
                if (!loader.isCancelled() && !loader.hasFailed())
                {
                    // Example with maxAge 60000: a timestamp 10000 ms before now gives age 10000
                    // and is accepted; a timestamp 5000 ms after now gives age -5000 and is STALE.
                    long age = now - loader.timestamp;
                    // a positive max age rejects playlists that are too old or dated in the future
                    if (maxAge > 0L && (age < 0L || age > maxAge))
                    {
                        setStatus(PlaylistStatus.STALE);
                        return null;
                    }
                    playlist = loader.getPlaylist(this);
                    setStatus(PlaylistStatus.FRESH);
                    AudioService.onPlaylistLoaded(playlist);
                    return playlist;
                }
                // A cancelled loader returns null without setting a status here, leaving it for
                // onHandleIntent to report; a failed loader is reported as ERROR_LOADING.
                if (loader.hasFailed())
                    setStatus(PlaylistStatus.ERROR_LOADING);
                return playlist;
            }
            catch (FileNotFoundException notFound)
            {
                failure = PlaylistStatus.NOT_FOUND;
            }
            catch (IOException ioexception)
            {
                ioexception.printStackTrace();
                failure = PlaylistStatus.ERROR_LOADING;
            }
            // Reached only after a caught exception; no broadcast is sent here, as onHandleIntent
            // reports the null result with this status.
            setStatus(failure);
        }
        return playlist;
    }

    /**
     * Reads the persisted status, so it works from any ContextWrapper even when no service
     * instance is alive; UNKNOWN when nothing is stored. A stored string that is not a
     * PlaylistStatus name makes valueOf throw IllegalArgumentException.
     */
    static PlaylistStatus getStatus(ContextWrapper contextwrapper)
    {
        PlaylistStatus playliststatus = PlaylistStatus.UNKNOWN;
        SharedPreferences sharedpreferences = contextwrapper.getSharedPreferences("com.mivorio.dev666623.app682680.Radio191278.PlaylistManager", 0);
        if (sharedpreferences != null && sharedpreferences.contains("STATUS"))
            return PlaylistStatus.valueOf(sharedpreferences.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
        return playliststatus;
    }

    /**
     * Matches the start of every action and broadcast name used in this class, but not the extra
     * keys, which lack the Radio191278 segment.
     */
    public static String getActionPrefix()
    {
        return "com.mivorio.dev666623.app682680.Radio191278.PlaylistManager.";
    }

    static void setCurrentPlaylist(Playlist playlist)
    {
        currentPlaylist = playlist;
    }

    /**
     * A null playlist, a null or empty filename, or an IOException all end in ERROR_SAVING and an
     * ERROR broadcast; success sends PLAYLIST_SAVED with the filename. The loader field is reused
     * while status is SAVING, which keeps onDestroy from cancelling it.
     */
    private void savePlaylist(Playlist playlist, String filename)
    {
        if (playlist != null && filename != null && !"".equals(filename))
        {
            setStatus(PlaylistStatus.SAVING);
            loader = new Playlist.PlaylistLoader(playlist);
            if (loader == null)
                return;
            try
            {
                loader.save(this, filename);
                setStatus(PlaylistStatus.SAVED);
                Intent intent = new Intent();
                intent.setAction("com.mivorio.dev666623.app682680.Radio191278.PlaylistManager.broadcast.PLAYLIST_SAVED");
                intent.addCategory("android.intent.category.DEFAULT");
                intent.putExtra("com.mivorio.dev666623.app682680.PlaylistManager.extra.FILENAME", filename);
                broadcastManager.sendBroadcast(intent);
                return;
            }
            catch (IOException ioexception)
            {
                ioexception.printStackTrace();
            }
        }
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }

    private void setStatus(PlaylistStatus playliststatus)
    {
        // The field is set first so broadcastError, which reads it, reports the new value even if
        // the preferences cannot be written.
        status = playliststatus;
        SharedPreferences sharedpreferences = getSharedPreferences("com.mivorio.dev666623.app682680.Radio191278.PlaylistManager", 0);
        if (sharedpreferences != null)
        {
            SharedPreferences.Editor editor = sharedpreferences.edit();
            if (editor != null)
            {
                editor.putString("STATUS", playliststatus.name());
                // commit writes synchronously, so a getStatus call made right after sees this
                // value; the preference name matches the one getStatus reads.
                editor.commit();
            }
        }
    }

    private void broadcastError(String filename, String playlistId)
    {
        Intent intent = new Intent();
        intent.setAction("com.mivorio.dev666623.app682680.Radio191278.PlaylistManager.broadcast.ERROR");
        intent.addCategory("android.intent.category.DEFAULT");
        // The status sent is whatever setStatus stored last, so callers set the error status
        // before calling this method.
        intent.putExtra("com.mivorio.dev666623.app682680.PlaylistManager.extra.STATUS", status.name());
        if (filename != null)
            intent.putExtra("com.mivorio.dev666623.app682680.PlaylistManager.extra.FILENAME", filename);
        if (playlistId != null)
            intent.putExtra("com.mivorio.dev666623.app682680.PlaylistManager.extra.PLAYLIST_ID", playlistId);
        broadcastManager.sendBroadcast(intent);
    }

    static Playlist getCurrentPlaylist()
    {
        return currentPlaylist;
    }

    static boolean isExpanding(ContextWrapper contextwrapper)
    {
        return getStatus(contextwrapper) == PlaylistStatus.EXPANDING;
    }

    /**
     * These checks read the persisted status rather than the field, so they answer for whichever
     * instance last wrote it.
     */
    static boolean isLoadingOrExpanding(ContextWrapper contextwrapper)
    {
        PlaylistStatus playliststatus = getStatus(contextwrapper);
        return playliststatus == PlaylistStatus.LOADING || playliststatus == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(ContextWrapper contextwrapper)
    {
        PlaylistStatus playliststatus = getStatus(contextwrapper);
        return playliststatus == PlaylistStatus.SAVING || playliststatus == PlaylistStatus.EXPANDING;
    }

    @Override
    public void onCreate()
    {
        super.onCreate();
        // onCreate runs before any onHandleIntent call, so every broadcast below has a manager to
        // send through.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy()
    {
        // A save in progress is left to finish; a pending or running load is marked cancelled by
        // setting its state directly, and an active expander is cancelled.
        if (status != PlaylistStatus.SAVING && loader != null && (loader.isPending() || loader.isRunning()))
            loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        if (expander != null && (expander.isPending() || expander.isRunning()))
            expander.cancel();
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent)
    {
        if (intent != null)
        {
            String action = intent.getAction();
            if ("com.mivorio.dev666623.app682680.Radio191278.PlaylistManager.action.LOAD".equals(action))
            {
                // LOADING is recorded before the filename is checked, so isLoadingOrExpanding
                // turns true as soon as handling starts.
                setStatus(PlaylistStatus.LOADING);
                String filename = intent.getStringExtra("com.mivorio.dev666623.app682680.PlaylistManager.extra.FILENAME");
                // This default applies only when the extra is absent; createLoadIntent always
                // supplies 0.
                long maxAge = intent.getLongExtra("com.mivorio.dev666623.app682680.PlaylistManager.extra.MAX_AGE_MILLISECS", 0x5265c00L);
                if (filename == null || "".equals(filename))
                {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                    return;
                }

                Playlist playlist = loadPlaylist(filename, maxAge);
                // Cancellation is checked before the null result, so a cancelled load reports
                // CANCELLED_LOADING through an ERROR broadcast instead of PLAYLIST_NOT_LOADED. An
                // expander cancelled by an earlier EXPAND in the same instance also triggers this.
                if (cancelled || loader != null && loader.isCancelled() || expander != null && expander.isCancelled())
                {
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(filename, null);
                    return;
                }
                // A null result here carries STALE, NOT_FOUND or ERROR_LOADING in the status
                // extra, telling receivers which case occurred.
                if (playlist == null)
                {
                    Intent notLoaded = new Intent();
                    notLoaded.setAction("com.mivorio.dev666623.app682680.Radio191278.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
                    notLoaded.addCategory("android.intent.category.DEFAULT");
                    notLoaded.putExtra("com.mivorio.dev666623.app682680.PlaylistManager.extra.STATUS", status.name());
                    notLoaded.putExtra("com.mivorio.dev666623.app682680.PlaylistManager.extra.FILENAME", filename);
                    broadcastManager.sendBroadcast(notLoaded);
                    return;
                }
                if (playlist != null)
                {
                    Intent loaded = new Intent();
                    loaded.setAction("com.mivorio.dev666623.app682680.Radio191278.PlaylistManager.broadcast.PLAYLIST_LOADED");
                    loaded.addCategory("android.intent.category.DEFAULT");
                    // currentPlaylist is set before the broadcast, so receivers calling
                    // getCurrentPlaylist already see the new playlist.
                    currentPlaylist = playlist;
                    loaded.putExtra("com.mivorio.dev666623.app682680.PlaylistManager.extra.FILENAME", filename);
                    loaded.putExtra("com.mivorio.dev666623.app682680.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
                    broadcastManager.sendBroadcast(loaded);
                }
                return;
            }
            if ("com.mivorio.dev666623.app682680.Radio191278.PlaylistManager.action.EXPAND".equals(action))
            {
                setStatus(PlaylistStatus.EXPANDING);
                Playlist source = currentPlaylist;
                if (source == null)
                {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                    return;
                }
                String playlistId = source.id;
                // An absent id stays 0, which getStringArray cannot resolve and rejects with
                // Resources.NotFoundException.
                int filesResId = intent.getIntExtra("com.mivorio.dev666623.app682680.PlaylistManager.extra.FILES_RES_ID", 0);
                int titlesResId = intent.getIntExtra("com.mivorio.dev666623.app682680.PlaylistManager.extra.TITLES_RES_ID", 0);
                int descriptionsResId = intent.getIntExtra("com.mivorio.dev666623.app682680.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
                int trackTypesResId = intent.getIntExtra("com.mivorio.dev666623.app682680.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
                String filename = intent.getStringExtra("com.mivorio.dev666623.app682680.PlaylistManager.extra.FILENAME");
                boolean saveAfterExpanding;
                // Only an empty filename turns saving off; a null filename with the flag set
                // reaches savePlaylist, which reports ERROR_SAVING.
                if ("".equals(filename))
                    saveAfterExpanding = false;
                else
                    saveAfterExpanding = intent.getBooleanExtra("com.mivorio.dev666623.app682680.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
                Playlist expanded;
                if (cancelled)
                {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, source.id);
                    return;
                } else
                if (source != null)
                {
                    Resources resources = getResources();
                    if (resources != null)
                    {
                        expander = new Playlist.PlaylistExpander(source.id, source.title);
                        if (expander != null)
                        {
                            String files[] = resources.getStringArray(filesResId);
                            String titles[] = resources.getStringArray(titlesResId);
                            String descriptions[] = resources.getStringArray(descriptionsResId);
                            String trackTypes[] = resources.getStringArray(trackTypesResId);
                            // The expander's constructor takes only the id and title, so the other
                            // metadata is copied from the source before expanding with the four
                            // string arrays.
                            Playlist.PlaylistExpander playlistexpander = expander;
                            playlistexpander.description = source.description;
                            playlistexpander.imageUrl = source.imageUrl;
                            playlistexpander.author = source.author;
                            playlistexpander.category = source.category;
                            expanded = playlistexpander.expand(files, titles, descriptions, trackTypes).build();
                        } else
                        {
                            expanded = null;
                        }
                    } else
                    {
                        expanded = null;
                    }
                } else
                {
                    expanded = null;
                }
                // Checked after expanding, so a CANCEL that arrives during expansion discards the
                // built playlist.
                if (expander != null && expander.isCancelled())
                {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, playlistId);
                    return;
                }
                if (expanded != null)
                {
                    setStatus(PlaylistStatus.EXPANDED);
                    // AudioService receives the expanded playlist, which also becomes
                    // currentPlaylist.
                    AudioService.onPlaylistExpanded(expanded);
                    if (expanded != null)
                    {
                        Intent expandedIntent = new Intent();
                        expandedIntent.setAction("com.mivorio.dev666623.app682680.Radio191278.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
                        expandedIntent.addCategory("android.intent.category.DEFAULT");
                        currentPlaylist = expanded;
                        expandedIntent.putExtra("com.mivorio.dev666623.app682680.PlaylistManager.extra.PLAYLIST_ID", expanded.id);
                        broadcastManager.sendBroadcast(expandedIntent);
                    }
                    // Saving runs after the PLAYLIST_EXPANDED broadcast, moving the status through
                    // SAVING to SAVED or ERROR_SAVING.
                    if (saveAfterExpanding)
                    {
                        savePlaylist(expanded, filename);
                        return;
                    }
                } else
                {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, playlistId);
                }
                return;
            }
            if ("com.mivorio.dev666623.app682680.Radio191278.PlaylistManager.action.SAVE".equals(action))
            {
                setStatus(PlaylistStatus.SAVING);
                // Saves whatever currentPlaylist holds; a null playlist or filename ends in
                // ERROR_SAVING.
                savePlaylist(currentPlaylist, intent.getStringExtra("com.mivorio.dev666623.app682680.PlaylistManager.extra.FILENAME"));
                return;
            }
            if ("com.mivorio.dev666623.app682680.Radio191278.PlaylistManager.action.CANCEL".equals(action))
            {
                // cancelling is handled in onStartCommand
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        // Runs on the main thread when the intent arrives, before it is queued, so the flags reach
        // a job that is already running. The CANCEL intent is still passed on and queued, where
        // onHandleIntent ignores it.
        if (intent != null && "com.mivorio.dev666623.app682680.Radio191278.PlaylistManager.action.CANCEL".equals(intent.getAction()))
        {
            cancelled = true;
            if (loader != null)
                loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            if (expander != null)
                expander.cancel();
            stopSelf();
        }
        return super.onStartCommand(intent, flags, startId);
    }
}
