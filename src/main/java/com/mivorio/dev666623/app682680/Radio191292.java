/*
 * Drives a list screen that plays a bundled audio playlist through a bound playback service and a
 * bound download-cache service. The playlist comes from resource arrays. It is either built
 * directly or loaded, expanded and saved by a separate playlist-manager service that answers
 * through local broadcasts. When both sides describe the same list, the activity shares one
 * Playlist object with the playback service. Playback changes reach the screen through local
 * broadcasts and a one-second polling runnable, while a background task reconciles each row's
 * cache record with files on disk and with what is playing. Binding, receiver registration and
 * cache syncing start in onStart and are torn down in onStop, and auto-play waits until both the
 * playlist and the playback service are present.
 */
package com.mivorio.dev666623.app682680;

import android.app.Dialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.res.AssetFileDescriptor;
import android.graphics.PorterDuff;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewStub;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;

/**
 * The activity is its own click listener for the control buttons and its own row-click and
 * context-menu listener for the list adapter, so updateList passes this same instance to the
 * adapter in all three roles.
 */
public class Radio191292 extends MivorioActivity implements View.OnClickListener, AudioListAdapter.ItemClickListener, AudioListAdapter.ContextMenuListener {
    /**
     * A new instance is started each time the cache service connects, and it walks every playlist
     * row off the main thread to correct the cache records. doInBackground returns TRUE only when
     * at least one record was rewritten, so onPostExecute redraws the list only then. The loop
     * checks isCancelled between rows, which lets onStop end it early.
     */
    final class CacheSyncTask extends AsyncTask
    {
        /**
         * All state the task reads comes through this reference to the enclosing activity: the
         * playlist, both service references and the cached-file check.
         */
        private final Radio191292 activity = Radio191292.this;

        @Override
        protected final void onCancelled()
        {
        }

        @Override
        protected final Object doInBackground(Object aobj[])
        {
            Playlist current = activity.playlist;
            // Becomes the task result; it is set whenever any record is written, either its
            // downloaded flag or its state.
            boolean flag = false;
            // With no playlist or no bound cache service there is nothing to reconcile, and the
            // task returns FALSE.
            if (current != null && activity.audioCacheService != null)
            {
                // Both cache settings are read once per run, so a change made while the loop is
                // running only takes effect on the next task.
                boolean flag1 = CacheSettings.isCacheEnabled();
                boolean flag2 = CacheSettings.isAutoDownloadEnabled();
                // With the playback service bound, the loop also syncs each row's playing state.
                // Without it, the else branch below only reconciles downloaded flags.
                if (activity.audioService != null) {
                    // isCurrent is only acted on together with playingThis: the STOPPED rule below
                    // fires whenever playingThis is false, and the current-row block needs
                    // playingThis. So whatever AudioItem.empty() compares equal to cannot change
                    // the outcome when another list is playing.
                    boolean playingThis = activity.playlist.matches(activity.audioService.getPlaylist());
                    AudioItem currentItem = playingThis ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    int totalItems = activity.playlist.size();
                    flag = false;
                    // The row count is taken once before the loop, and cancellation is checked
                    // before each row.
                    for (int i = 0; i < totalItems && !isCancelled(); i++)
                    {
                        AudioItem audioitem = activity.playlist.getItem(i);
                        // Rows the playlist cannot return are skipped without touching the flag.
                        if (audioitem == null)
                            continue;
                        String uri = audioitem.uri;
                        boolean isCurrent = audioitem.isSameAs(currentItem);
                        // Only rows the cache service reports as downloaded have their records
                        // checked here. The current-item block further down runs for every row,
                        // downloaded or not.
                        if (activity.audioCacheService.isDownloaded(uri))
                        {
                            CacheItem cacheitem = activity.audioCacheService.getItem(uri);
                            // A record flagged downloaded is kept only while caching is enabled
                            // and its file still exists; otherwise the flag is cleared. A record
                            // not flagged but in state DOWNLOADED gets the flag set when the file
                            // exists, or is reset to NONE when it doesn't. Either correction marks
                            // the run as changed.
                            if (cacheitem.downloaded) {
                                if (!(flag1 && activity.isCachedFileAvailable(cacheitem.fileName))) {
                                    activity.audioCacheService.setItemDownloaded(uri, false);
                                    flag = true;
                                }
                            } else if (cacheitem.state == CacheItem.CacheState.DOWNLOADED) {
                                if (flag1 && activity.isCachedFileAvailable(cacheitem.fileName)) {
                                    activity.audioCacheService.setItemDownloaded(uri, true);
                                } else {
                                    activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.NONE);
                                }
                                flag = true;
                            }
                            // The state is read from the same CacheItem object fetched above for
                            // this row.
                            CacheItem.CacheState cachestate = cacheitem.state;
                            // With auto-download on, a QUEUED row is put on the download queue
                            // unless it is a live stream or not downloadable. A row still marked
                            // PLAYING or STREAMING that is not the service's current item in this
                            // list is set to STOPPED. Neither branch applies to rows outside the
                            // downloaded set.
                            if (flag2 && cachestate == CacheItem.CacheState.QUEUED)
                            {
                                if (audioitem.isDownloadable() && !audioitem.type.isLiveStream())
                                    activity.audioCacheService.queueDownload(audioitem.uri);
                            } else if ((cachestate == CacheItem.CacheState.PLAYING || cachestate == CacheItem.CacheState.STREAMING) && (!playingThis || !isCurrent))
                            {
                                activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.STOPPED);
                                flag = true;
                            }
                        }
                        // The current row's record mirrors the service: STREAMING or PLAYING while
                        // it plays, PAUSED while it is paused. When the service is neither playing
                        // nor paused, continue skips the write and leaves the flag as it was.
                        if (playingThis && isCurrent) {
                            AudioCacheService service;
                            CacheItem.CacheState newState;
                            if (activity.audioService.isPlaying()) {
                                if (activity.audioService.isStreaming()) {
                                    service = activity.audioCacheService;
                                    newState = CacheItem.CacheState.STREAMING;
                                } else {
                                    service = activity.audioCacheService;
                                    newState = CacheItem.CacheState.PLAYING;
                                }
                            } else {
                                if (!activity.audioService.isPaused()) {
                                    continue;
                                }
                                service = activity.audioCacheService;
                                newState = CacheItem.CacheState.PAUSED;
                            }
                            service.setItemStatus(uri, newState);
                            flag = true;
                        }
                    }
                } else {
                    // The same downloaded-flag reconciliation as above, with no playing-state
                    // handling. Each continue skips a row whose record is already consistent, so
                    // flag turns true only when something is actually written.
                    int totalItems = activity.playlist.size();
                    flag = false;

                    for (int i = 0; i < totalItems && !isCancelled(); i++) {
                        AudioItem audioitem = activity.playlist.getItem(i);
                        if (audioitem == null) {
                            continue;
                        }
                        String uri = audioitem.uri;
                        if (activity.audioCacheService.isDownloaded(uri)) {
                            CacheItem cacheitem = activity.audioCacheService.getItem(uri);
                            if (cacheitem.downloaded) {
                                if (flag1 && activity.isCachedFileAvailable(cacheitem.fileName)) {
                                    continue;
                                }
                                activity.audioCacheService.setItemDownloaded(uri, false);
                            } else {
                                if (cacheitem.state != CacheItem.CacheState.DOWNLOADED) {
                                    continue;
                                }
                                if (flag1 && activity.isCachedFileAvailable(cacheitem.fileName)) {
                                    activity.audioCacheService.setItemDownloaded(uri, true);
                                } else {
                                    activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.NONE);
                                }
                            }
                            flag = true;
                        }
                    }
                }
            } else if (activity.playlist != null)
            {
                AudioCacheService service = activity.audioCacheService;
            }
            // The flag is boxed because AsyncTask is used here with raw Object types, and
            // onPostExecute casts it back.
            return new Boolean(flag);
        }

        @Override
        protected final void onPostExecute(Object obj)
        {
            // The whole list is redrawn only if the task ran to completion, changed a record, and
            // the list view exists.
            Boolean result = (Boolean) obj;
            if (!isCancelled() && result && activity.recyclerView != null)
            {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null)
                    adapter.notifyDataSetChanged();
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver
    {

        @Override
        public void onReceive(Context context, Intent intent)
        {
            isCacheSyncEnabled();
        }
    }

    /**
     * Handles the playback service's local broadcasts registered in onStart, updating the title,
     * time text, seek bar, play/pause buttons and blinking. Every broadcast is ignored unless the
     * service's playlist matches this screen's playlist.
     */
    public class AudioServiceReceiver extends BroadcastReceiver
    {

        @Override
        public void onReceive(Context context, Intent intent) {
            String s = intent.getAction();
            if (!isPlayingThisPlaylist()) {
                return;
            }
            // The STATE extra must name a PlaybackState constant. Enum.valueOf throws
            // NullPointerException when the extra is missing and IllegalArgumentException for an
            // unknown name.
            if ("com.mivorio.dev666623.app682680.broadcast.STATE_CHANGED".equals(s)) {
                String state = intent.getStringExtra("com.mivorio.dev666623.app682680.extra.STATE");
                intent.getIntExtra("com.mivorio.dev666623.app682680.extra.PLAYER_TYPE", 0);
                switch (AudioService.PlaybackState.valueOf(state)) {
                    // Preparing shows the service's now-playing text, shows the pause button,
                    // stops any blinking and puts the time at 0:00 for the new track.
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        updatePlayPauseButtons(true);
                        stopBlinking();
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setTimeText("0:00");
                        break;

                    // Stopped resets progress and shows play. The title is blanked unless it
                    // already shows the no-track string, so that message stays visible after a
                    // stop.
                    case Stopped:
                        resetProgress();
                        updatePlayPauseButtons(false);
                        stopBlinking();
                        if (statusText != null &&
                                !statusText.equals(getString(com.mivorio.dev666623.app682680.R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;

                    // Playing runs refreshPlaybackUi, which reschedules the one-second progress
                    // poller, and brings back a steady time display after a pause.
                    case Playing:
                        isPodcast();
                        isLiveRadio();
                        refreshPlaybackUi();
                        updatePlayPauseButtons(true);
                        stopBlinking();
                        break;

                    // Paused shows play and makes the time text blink until the next Preparing,
                    // Stopped or Playing broadcast stops it.
                    case Paused:
                        updatePlayPauseButtons(false);
                        startBlinking();
                        break;

                    default:
                        break;
                }
                // Every state broadcast redraws all rows so the adapter can mark the current
                // track. recyclerView is used without a null check and is set in onCreate.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null)
                    adapter.notifyDataSetChanged();
                return;
            }
            // With a seek bar, the broadcast position moves both the bar and the time text.
            // Without one, only the formatted time text changes.
            if ("com.mivorio.dev666623.app682680.broadcast.POSITION_CHANGED".equals(s)) {
                if (seekBar != null) {
                    int i = intent.getIntExtra("com.mivorio.dev666623.app682680.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(i);
                    setTimeText(TimeFormatter.format(i));
                    return;
                }
                isLiveRadio();
                int i1 = intent.getIntExtra("com.mivorio.dev666623.app682680.extra.SEEK_POSITION", 0);
                setTimeText(TimeFormatter.format(i1));
                return;
            }
            // A missing or empty text becomes the no-track string. A real text is replaced by an
            // empty title only while the service is stopped and the title shows something other
            // than the no-track string. For example, when stopped with the title showing the
            // no-track string, the new text is displayed as is.
            if ("com.mivorio.dev666623.app682680.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(s)) {
                showsNowPlayingText();
                String s1 = intent.getStringExtra("com.mivorio.dev666623.app682680.extra.NOW_PLAYING_TEXT");
                if (s1 != null && s1.length() != 0) {
                    if (audioService != null && audioService.getPlaybackState() == AudioService.PlaybackState.Stopped
                            && statusText != null
                            && !statusText.equals(getString(com.mivorio.dev666623.app682680.R.string.no_track))) {
                        s1 = "";
                    }
                } else {
                    s1 = getString(com.mivorio.dev666623.app682680.R.string.no_track);
                }
                setTrackTitle(s1);
                return;
            }
            // TRACK_CHANGED passes the filter but leads to nothing here. Only ERROR reaches the
            // body, which shows the message extra as the track title when it is present.
            if (!"com.mivorio.dev666623.app682680.broadcast.TRACK_CHANGED".equals(s)
                    && "com.mivorio.dev666623.app682680.broadcast.ERROR".equals(s)) {
                String s2 = intent.getStringExtra("com.mivorio.dev666623.app682680.extra.ERROR_MESSAGE");
                if (s2 != null) {
                    setTrackTitle(s2);
                }
            }
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver
    {

        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            if (!"com.mivorio.dev666623.app682680.SetRingtoneService.RINGTONE_SET".equals(action)) {
                "com.mivorio.dev666623.app682680.SetRingtoneService.ERROR".equals(action);
            }
        }
    }

    /**
     * Applies the playlist manager's results. LOADED and EXPANDED swap in the manager's playlist,
     * NOT_LOADED starts an expansion from resources, and an expansion error stops the refresh
     * spinner.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver
    {

        @Override
        public void onReceive(Context context, Intent intent)
        {
            String s = intent.getAction();
            boolean flag = false;
            if ("com.mivorio.dev666623.app682680.Radio191292.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(s))
            {
                // flag is set when the service has no playlist yet or already holds one matching
                // this screen's. Only then is the new instance given to the service below, so a
                // service playing another list is left alone.
                if (audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().matches(playlist)))
                    flag = true;
                // The modes are read before playlist is replaced, because getPlaylistMode reads
                // the current field. The new playlist therefore inherits shuffle from the old one,
                // and repeat becomes OFF, the only value getPlaylistRepeatMode returns.
                Playlist.RepeatMode repeatmode = getPlaylistRepeatMode();
                Playlist.ShuffleMode shufflemode = getPlaylistMode();
                // The manager hands its result over through a static slot. A null there means the
                // broadcast changes nothing apart from returning.
                Playlist loaded = Radio191292_PlaylistManager.getLoadedPlaylist();
                if (loaded != null)
                {
                    playlist = loaded;
                    playlist.repeatMode = repeatmode;
                    playlist.shuffleMode = shufflemode;
                    // The service's current track index is carried over to the new instance before
                    // the list redraws, so the playing row stays highlighted.
                    syncServicePlaylist(playlist);
                    updateList();
                    // Saving straight after the load writes the playlist back through the manager
                    // with the carried-over modes.
                    savePlaylist();
                    if (flag)
                    {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                    isPodcast();
                    isLiveRadio();
                    refreshPlaybackUi();
                    // Loading does not pass through a state broadcast, so the paused blink is
                    // restored here when the service is paused on this list.
                    if (audioService != null && isPlayingThisPlaylist() &&
                            audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                        startBlinking();
                    }
                    isCacheSyncEnabled();
                }
                return;
            }
            if ("com.mivorio.dev666623.app682680.Radio191292.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(s))
            {
                // When the manager could not load a saved playlist, expandPlaylist rebuilds it
                // from resources. Its result arrives as another broadcast handled by this
                // receiver.
                expandPlaylist();
                return;
            }
            // Same as LOADED, except that there is no explicit save, because the expand intent
            // asked the manager to save, and no UI refresh or blink restore. The spinner is
            // stopped even when no playlist came back.
            if ("com.mivorio.dev666623.app682680.Radio191292.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(s))
            {
                if (audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().matches(playlist)))
                    flag = true;
                Playlist.RepeatMode repeatmode1 = getPlaylistRepeatMode();
                Playlist.ShuffleMode shufflemode1 = getPlaylistMode();
                Playlist loaded = Radio191292_PlaylistManager.getLoadedPlaylist();
                if (loaded != null)
                {
                    playlist = loaded;
                    playlist.repeatMode = repeatmode1;
                    playlist.shuffleMode = shufflemode1;
                    syncServicePlaylist(playlist);
                    updateList();
                    if (flag)
                    {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                    isCacheSyncEnabled();
                }
                stopRefreshProgress();
                return;
            }
            // PLAYLIST_SAVED needs no action. For ERROR, the STATUS extra must name a
            // PlaylistStatus constant, and only ERROR_EXPANDING has an effect: it stops the
            // spinner started by expandPlaylist.
            if (!"com.mivorio.dev666623.app682680.Radio191292.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(s)
                    && "com.mivorio.dev666623.app682680.Radio191292.PlaylistManager.broadcast.ERROR".equals(s))
            {
                String status = intent.getStringExtra("com.mivorio.dev666623.app682680.PlaylistManager.extra.STATUS");
                if (status != null)
                {
                    PlaylistStatus playliststatus = PlaylistStatus.valueOf(status);
                    switch (playliststatus)
                    {
                    case ERROR_SAVING:
                    case ERROR_LOADING:
                        break;

                    case ERROR_EXPANDING:
                        stopRefreshProgress();
                        return;

                    default:
                        return;
                    }
                }
            }
        }
    }

    /**
     * Sets defaults before onCreate runs. A value of -1 in appNameId, the pending-permission pair,
     * lastRotation and autoPlayTrack means none. Of the four context-menu sound/share actions,
     * only sharing starts enabled, and the share toolbar action is shown. The constructor also
     * builds the two service connections, the blink timer and the progress poller, each of which
     * captures this instance.
     */
    public Radio191292()
    {
        appNameId = -1;
        pendingPermissionType = -1;
        pendingPermissionTarget = -1;
        playbackMode = PlayerType.STREAM;
        toast = null;
        toolbarTextColor = 0xdfffffff;
        toolbarColor = 0xdfffffff;
        serviceBound = false;
        bindRequested = false;
        ringtoneAllowed = false;
        notificationAllowed = false;
        alarmAllowed = false;
        shareAllowed = true;
        shareMenuShown = true;
        blinkVisible = false;
        // A Handler made with no arguments binds to the looper of the constructing thread, which
        // for an activity is the main thread. showTrackInfo and the track-info error paths post
        // their UI work through it.
        handler = new Handler();
        lastRotation = -1;
        autoPlayTrack = -1;
        // Connection to the playback service. It is bound in onStart, or in playTrack when no
        // connection exists yet.
        audioConnection = new ServiceConnection() {

            @Override
            public final void onServiceConnected(ComponentName componentname, IBinder ibinder)
            {
                // The binder must be the app's ServiceBinder, or the cast throws. serviceRef.get()
                // yields the service instance that all later calls use.
                audioService = (AudioService)((ServiceBinder)ibinder).serviceRef.get();
                serviceBound = true;
                isLiveRadio();
                // The UI is refreshed at once, so a screen reopened during playback shows the
                // title, time and correct button before any broadcast arrives.
                refreshPlaybackUi();
                if (audioService != null && isPlayingThisPlaylist() && audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                    startBlinking();
                }
                // If the service already holds a non-empty list matching ours, this screen adopts
                // the service's instance and points the adapter at it, so both sides edit one
                // object. If the service holds nothing, it receives ours. A non-empty list that
                // doesn't match is left playing.
                if (playlist != null && audioService != null)
                {
                    Playlist current = audioService.getPlaylist();
                    if (current != null && current.size() != 0)
                    {
                        if (playlist.matches(current)) {
                            playlist = current;
                            audioService.playerType = 3;
                            // setAutoStart receives false here, because isCacheSyncEnabled always
                            // returns false.
                            audioService.setAutoStart(isCacheSyncEnabled());
                            isCacheSyncEnabled();
                            AudioListAdapter adapter = (AudioListAdapter)recyclerView.getAdapter();
                            if (adapter != null)
                                adapter.setPlaylist(current);
                        }
                    } else
                    {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                        audioService.setAutoStart(isCacheSyncEnabled());
                    }
                    isCacheSyncEnabled();
                    // A row from the launch intent's AutoPlayTrack extra takes precedence over
                    // plain auto-play of row 0. Either plays only when the service is stopped, or
                    // is paused on a different list, because && binds tighter than ||. Both
                    // markers are then cleared so a later reconnect doesn't start playback again.
                    if (autoPlayTrack >= 0)
                    {
                        if (audioService.isStopped() || audioService.isPaused() && !isPlayingThisPlaylist())
                            playTrack(autoPlayTrack);
                        autoPlayTrack = -1;
                        shouldAutoPlay = false;
                        return;
                    }
                    if (shouldAutoPlay)
                    {
                        if (audioService.isStopped() || audioService.isPaused() && !isPlayingThisPlaylist())
                            playTrack(0);
                        shouldAutoPlay = false;
                    }
                }
            }

            @Override
            public final void onServiceDisconnected(ComponentName componentname)
            {
                // Only the bound flag is cleared. audioService keeps its last reference until
                // onDestroy sets it to null.
                serviceBound = false;
            }

        }
;
        // Connection to the cache service. Once connected, the service is pointed at its data
        // files, and then a fresh CacheSyncTask reconciles the rows. The task returns FALSE
        // without audioCacheService, which is why it is started here rather than in onStart.
        cacheConnection = new ServiceConnection() {

            @Override
            public final void onServiceConnected(ComponentName componentname, IBinder ibinder)
            {
                audioCacheService = (AudioCacheService)((ServiceBinder)ibinder).serviceRef.get();
                cacheBound = true;
                audioCacheService.selectFile("audio_cache.dat");
                audioCacheService.preloadCache("Radio191292_cache.dat");
                cacheTask = new CacheSyncTask();
                cacheTask.execute();
                isCacheSyncEnabled();
            }

            @Override
            public final void onServiceDisconnected(ComponentName componentname)
            {
                cacheBound = false;
                // Losing the cache service also drops the CacheSession reference.
                playbackConnector = null;
                isCacheSyncEnabled();
            }

        }
;
        // Each tick flips the time text between VISIBLE (0) and INVISIBLE (4). blinkVisible holds
        // the state the next tick applies, so starting from false the first tick hides the text.
        // stopBlinking forces it back to VISIBLE.
        blinker = new BlinkTimer(new Runnable() {

            @Override
            public final void run()
            {
                if (timeCurrentView != null)
                {
                    TextView textview = timeCurrentView;
                    int i;
                    if (blinkVisible)
                        i = 0;
                    else
                        i = 4;
                    textview.setVisibility(i);
                    blinkVisible = !blinkVisible;
                }
            }
        }
);
        // Reads the service position and shows it, with a position of -1 shown as 0:00. It reposts
        // itself one second later only while the service is playing, so polling ends by itself
        // after a pause or stop. It posts on the seek bar when there is one, and on the time view
        // otherwise.
        progressUpdater = new Runnable() {

            @Override
            public final void run()
            {
                if (audioService != null) {
                    if (seekBar != null) {
                        int i = audioService.getPosition();
                        if (i != -1) {
                            seekBar.setProgress(i);
                            setTimeText(TimeFormatter.format(i));
                        } else {
                            seekBar.setProgress(i);
                            setTimeText("0:00");
                        }
                        if (audioService.isPlaying()) {
                            seekBar.postDelayed(progressUpdater, 1000L);
                        }
                        return;
                    }
                    isLiveRadio();
                    int i = audioService.getPosition();
                    if (i != -1) {
                        setTimeText(TimeFormatter.format(i));
                    } else {
                        setTimeText("0:00");
                    }
                    if (audioService.isPlaying()) {
                        timeCurrentView.postDelayed(progressUpdater, 1000L);
                    }
                }
            }

        }
;
    }

    /**
     * Builds the "listening to" text for an item. The title is followed, in parentheses and
     * comma-separated, by whichever of artist, album and year are non-empty, in that order. For
     * example, title T, artist A, no album and year Y gives "T (A, Y)", and album B alone gives "T
     * (B)". Remote items get a space and their uri appended. An item without a title uses its uri
     * alone, and a null item, or one with neither, formats the string with an empty argument.
     */
    private String buildShareText(AudioItem audioitem)
    {
        String s = "";
        if (audioitem != null)
        {
            String title = audioitem.title;
            if (title != null && title.length() > 0)
            {
                String s1 = audioitem.artist;
                String s2 = audioitem.album;
                String s3 = audioitem.year;
                boolean flag = s1 != null && s1.length() > 0;
                boolean flag1 = s2 != null && s2.length() > 0;
                boolean flag2 = s3 != null && s3.length() > 0;
                if (flag || flag1 || flag2)
                {
                    String text = title + " (";
                    if (flag)
                    {
                        text = text + s1;
                        if (flag1)
                            text = text + ", " + s2;
                        if (flag2)
                            text = text + ", " + s3;
                    } else if (!flag1)
                    {
                        if (flag2)
                            text = text + s3;
                    } else
                    {
                        text = text + s2;
                        if (flag2)
                            text = text + ", " + s3;
                    }
                    title = text + ")";
                }
                s = audioitem.isRemote() ? (title.length() > 0 ? title + " " : title) + audioitem.uri : title;
            } else if (audioitem.uri != null && audioitem.uri.length() > 0)
            {
                s = audioitem.uri;
            }
        }
        return getString(com.mivorio.dev666623.app682680.R.string.listening_to, s);
    }

    /**
     * Carries out set-as-sound for row j once storage permission is held. i is the context-menu
     * group (1 ringtone, 2 notification, 3 alarm) and doubles as the permission request code, so
     * onRequestPermissionsResult can tell the requests apart. The pair is stored first so it
     * survives the asynchronous dialog or system request, and it is reset to -1 once handled or
     * refused.
     */
    private void requestSetAsSound(int i, int j)
    {
        pendingPermissionType = i;
        pendingPermissionTarget = j;
        // 0 is PackageManager.PERMISSION_GRANTED, so this branch runs only while the permission is
        // missing.
        if (ContextCompat.checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE") != 0)
        {
            // When the system advises explaining the request, the app's own yes/no dialog comes
            // first. Otherwise the system prompt is shown directly, with the group as its request
            // code.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, "android.permission.WRITE_EXTERNAL_STORAGE"))
            {
                showPermissionDialog(getString(com.mivorio.dev666623.app682680.R.string.file_save_permission_request), new DialogInterface.OnClickListener() {

                    @Override
                    public final void onClick(DialogInterface dialoginterface, int k)
                    {
                        // -1 is the positive button and leads to the system request. Any other
                        // button, including the negative one (-2), drops the pending pair.
                        switch (k)
                        {
                        case -1:
                            ActivityCompat.requestPermissions(Radio191292.this, new String[] {
                                "android.permission.WRITE_EXTERNAL_STORAGE"
                            }, pendingPermissionType);
                            return;

                        default:
                            pendingPermissionType = -1;
                            pendingPermissionTarget = -1;
                            return;

                        case -2:
                            break;
                        }
                        pendingPermissionType = -1;
                        pendingPermissionTarget = -1;
                    }

                }
, new DialogInterface.OnCancelListener() {

                    @Override
                    public final void onCancel(DialogInterface dialoginterface)
                    {
                        pendingPermissionType = -1;
                        pendingPermissionTarget = -1;
                    }

                }
);
                return;
            } else
            {
                ActivityCompat.requestPermissions(this, new String[] {
                    "android.permission.WRITE_EXTERNAL_STORAGE"
                }, i);
                return;
            }
        }
        // Group number to sound type: 1 gives 1, 2 gives 2 and 3 gives 4, matching
        // getSoundTypeName, where 4 is the alarm.
        switch (i)
        {
        case 2:
            setItemAsSound(j, 2);
            break;

        case 3:
            setItemAsSound(j, 4);
            break;

        case 1:
            setItemAsSound(j, 1);
            break;

        default:
            break;
        }
        pendingPermissionType = -1;
        pendingPermissionTarget = -1;
    }

    /**
     * Used when Settings.System.canWrite reports false. After a yes, it opens the system screen
     * for this package's write-settings permission with request code 50. onActivityResult then
     * resumes requestSetAsSound with the stored pair if the permission was granted, and any other
     * answer or a cancel drops the pair.
     */
    private void requestWriteSettings(int i, int j)
    {
        pendingPermissionType = i;
        pendingPermissionTarget = j;
        showPermissionDialog(getString(com.mivorio.dev666623.app682680.R.string.write_settings_permission_request), new DialogInterface.OnClickListener() {

            @Override
            public final void onClick(DialogInterface dialoginterface, int k)
            {
                switch (k)
                {
                case -1:
                    Intent intent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
                    // The package: URI must name this app's own package, or the settings screen
                    // opens for a different app.
                    intent.setData(Uri.parse("package:com.mivorio.dev666623.app682680"));
                    startActivityForResult(intent, 50);
                    return;

                default:
                    pendingPermissionType = -1;
                    pendingPermissionTarget = -1;
                    return;
                }
            }

        }
, new DialogInterface.OnCancelListener() {

            @Override
            public final void onCancel(DialogInterface dialoginterface)
            {
                pendingPermissionType = -1;
                pendingPermissionTarget = -1;
            }

        }
);
    }

    /**
     * Asks the playlist manager to load the saved JSON playlist, passing l as the maximum age in
     * milliseconds. onCreate passes one day (86400000) normally and 0 while a track-info dialog is
     * being restored, and onRestart passes one day. The outcome is handled by
     * PlaylistManagerReceiver.
     */
    private void loadPlaylist(long l)
    {
        Intent intent = new Intent("com.mivorio.dev666623.app682680.Radio191292.PlaylistManager.action.LOAD", null, this, Radio191292_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev666623.app682680.PlaylistManager.extra.FILENAME", "Radio191292_playlist.json");
        intent.putExtra("com.mivorio.dev666623.app682680.PlaylistManager.extra.MAX_AGE_MILLISECS", l);
        startService(intent);
    }

    /**
     * Clears the pending lookup fields at once. Then, on the handler's thread, it removes progress
     * dialog 3, fills the info fields, resets the saved scroll to the top and shows info dialog 2.
     * The final items are captured by the posted runnable.
     */
    void showTrackInfo(final AudioItem remoteitem, final TrackInfo2 trackinfo)
    {
        pendingTask = null;
        pendingTrackItem = null;
        if (handler != null)
            handler.post(new Runnable() {

                @Override
                public final void run()
                {
                    removeDialog(3);
                    fillTrackInfo(remoteitem, trackinfo);
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(2);
                    hasNewHtml(remoteitem.uri);
                }

            }
);
    }

    /**
     * Applies the mode to both this screen's playlist and the service's, which may be the same
     * object. It stores the mode's name under PLAYLIST_MODE in the audio preferences and shows s
     * as a toast when non-empty. The options-menu items pass null so they stay silent.
     */
    private void setShuffleMode(Playlist.ShuffleMode shufflemode, String s)
    {
        if (playlist != null)
            playlist.shuffleMode = shufflemode;
        Playlist servicePlaylist;
        if (audioService != null)
            servicePlaylist = audioService.getPlaylist();
        else
            servicePlaylist = null;
        if (servicePlaylist != null)
            servicePlaylist.shuffleMode = shufflemode;
        SharedPreferences preferences = getAudioPreferences();
        if (preferences != null)
        {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null)
            {
                editor.putString("PLAYLIST_MODE", shufflemode.name());
                // commit writes the preferences synchronously on the calling thread and returns
                // only when done.
                editor.commit();
            }
        }
        if (s != null && s.length() > 0)
            showToast(s);
    }

    /**
     * Repeat goes to the service through its setter rather than into its playlist directly. It
     * then goes to this playlist and is stored under REPEAT_MODE in the audio preferences, with an
     * optional toast as for shuffle.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatmode, String s)
    {
        if (audioService != null)
            audioService.setRepeatMode(repeatmode);
        if (playlist != null)
            playlist.repeatMode = repeatmode;
        SharedPreferences preferences = getAudioPreferences();
        if (preferences != null)
        {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null)
            {
                editor.putString("REPEAT_MODE", repeatmode.name());
                editor.commit();
            }
        }
        if (s != null && s.length() > 0)
            showToast(s);
    }

    /**
     * Fills the fields that onPrepareDialog shows in dialog 2. With stream metadata, the title
     * gains a blank line and the stream's song title when one is reported, and the status text
     * lists on separate lines the online state, current and unique listeners, peak, maximum and
     * bitrate. Without metadata, only the item title and description remain. Artist, album and
     * year are always blanked here, so their rows are hidden.
     */
    private void fillTrackInfo(AudioItem item, TrackInfo2 trackinfo)
    {
        String s;
        // The identity comparison with TrackInfo2.empty() relies on empty() returning the same
        // instance each time.
        if (trackinfo != null && trackinfo != TrackInfo2.empty())
        {
            String separator = System.getProperty("line.separator");
            trackInfoTitle = trackinfo.getSongTitle().length() > 0 ? item.title + separator + separator + trackinfo.getSongTitle() : item.title;
            // A status of 0 selects the offline string, and any other value selects online.
            s = new StringBuilder()
                    .append(getString(trackinfo.status != 0 ? com.mivorio.dev666623.app682680.R.string.metadata_status_online
                            : com.mivorio.dev666623.app682680.R.string.metadata_status_offline)).append(separator)
                    .append(getString(com.mivorio.dev666623.app682680.R.string.metadata_current_listeners,
                            Integer.valueOf(trackinfo.currentListeners), Integer.valueOf(trackinfo.uniqueListeners))).append(separator)
                    .append(getString(com.mivorio.dev666623.app682680.R.string.metadata_peak_listeners,
                            Integer.valueOf(trackinfo.peakListeners))).append(separator)
                    .append(getString(com.mivorio.dev666623.app682680.R.string.metadata_max_listeners,
                            Integer.valueOf(trackinfo.maxListeners))).append(separator)
                    .append(getString(com.mivorio.dev666623.app682680.R.string.metadata_bitrate,
                            Integer.valueOf(trackinfo.bitrate))).toString();
        } else
        {
            trackInfoTitle = item.title;
            s = "";
        }
        trackInfoShoutcast = s;
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoDescription = item.description;
    }

    /**
     * Both buttons share one click listener, which tells them apart by the which code. The cancel
     * listener covers dismissal by back or an outside tap.
     */
    private void showPermissionDialog(String s, DialogInterface.OnClickListener onclicklistener, DialogInterface.OnCancelListener oncancellistener)
    {
        new AlertDialog.Builder(this).setMessage(s).setPositiveButton(com.mivorio.dev666623.app682680.R.string.yes, onclicklistener).setNegativeButton(com.mivorio.dev666623.app682680.R.string.no, onclicklistener).setOnCancelListener(oncancellistener).create().show();
    }

    /**
     * Shows exactly one of play and pause. Pause appears only when flag is true and the service is
     * on this playlist, and play appears otherwise. GONE (8) frees the space, so the visible
     * button takes the slot. Each button is looked up only while not cached yet.
     */
    private void updatePlayPauseButtons(boolean flag) {
        boolean playing = flag && isPlayingThisPlaylist();
        if (playButton == null)
            playButton = (ImageButton)findViewById(com.mivorio.dev666623.app682680.R.id.play);
        if (playButton != null) {
            if (playing) {
                playButton.setVisibility(8);
            } else {
                playButton.setVisibility(0);
            }
        }
        if (pauseButton == null)
            pauseButton = (ImageButton)findViewById(com.mivorio.dev666623.app682680.R.id.pause);
        if (pauseButton != null) {
            if (playing) {
                pauseButton.setVisibility(0);
                return;
            }
            pauseButton.setVisibility(8);
        }
    }

    private static boolean isPodcast()
    {
        return false;
    }

    /**
     * True only for a non-empty file name whose path, resolved by the cache service, exists on
     * disk. It is false while the cache service is unbound.
     */
    private boolean isCachedFileAvailable(String s)
    {
        return audioCacheService != null && s != null && s.length() > 0 && new File(audioCacheService.getFilePath(s)).exists();
    }

    /**
     * False for null and for the uri remembered in lastBadHtml. onPrepareDialog uses this to skip
     * fetching stream info for that uri and to show the dialog without metadata.
     */
    private boolean hasNewHtml(String s)
    {
        return s != null && !s.equals(lastBadHtml);
    }

    // Points the audio service at the new playlist, keeping its current track where possible.
    private void syncServicePlaylist(Playlist newPlaylist)
    {
        // Does nothing without a service or a new playlist. If the service has no playlist,
        // newPlaylist is handed over directly.
        if (audioService != null && newPlaylist != null)
        {
            Playlist current = audioService.getPlaylist();
            if (current != null)
            {
                Playlist.prepare();
                // When the service already holds this very object, only the state copy and the
                // handoff below remain.
                if (current != newPlaylist)
                {
                    // A service playing a different list keeps it: returning here skips the
                    // handoff entirely.
                    if (!current.matches(newPlaylist))
                        return;
                    // The service list's index is kept when it still points at the service's
                    // current item. Otherwise that item is looked up in newPlaylist by indexOf,
                    // then by uri. For example, if index 4 holds the playing item, it stays 4; if
                    // not, and the item's uri sits at row 2, the new index is 2. With no match, or
                    // no current item, the index is -1, and isValidIndex leaves newPlaylist's own
                    // index unchanged.
                    int index = current.getCurrentIndex();
                    if (index == -1 || !AudioItem.areSame(current.getItem(index), audioService.getCurrentItem()))
                    {
                        AudioItem item = audioService.getCurrentItem();
                        if (item != null)
                        {
                            index = newPlaylist.indexOf(item);
                            if (index == -1)
                                index = newPlaylist.indexOfUri(item.uri);
                        } else
                        {
                            index = -1;
                        }
                    }
                    if (newPlaylist.isValidIndex(index))
                        newPlaylist.setCurrentIndex(index);
                }
                // The playback state is copied so that playerState, which savePlaybackState
                // stores, reflects the service.
                newPlaylist.playerState = audioService.getPlaybackState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.playerType = 3;
        }
    }

    /**
     * A single Toast is reused, so a new message replaces the text of one already showing instead
     * of queuing another.
     */
    private void showToast(String s)
    {
        if (s != null && s.length() > 0)
        {
            if (toast == null)
                toast = Toast.makeText(this, "", 0);
            if (toast != null)
            {
                toast.setText(s);
                toast.show();
            }
        }
    }

    private static boolean isLiveRadio()
    {
        return true;
    }

    /**
     * -1 asks for the text color derived from the toolbar theme attribute; if that attribute is
     * missing, the previous toolbarTextColor stays. Any other value is used as given. toolbarColor
     * becomes a tint computed from the theme's text color and toolbarTextColor, or equals
     * toolbarTextColor without the theme. The text color then goes to the play, pause and stop
     * icons, where SRC_IN keeps each icon's shape, and to the title and time texts.
     */
    private void applyToolbarColor(int color)
    {
        if (color == -1)
        {
            int themeId = ThemeUtils.getThemeResId(this, com.mivorio.dev666623.app682680.R.attr.toolbar_theme);
            if (themeId != 0)
            {
                color = ThemeUtils.getPrimaryColor(ThemeUtils.getTextColor(this, themeId));
                toolbarTextColor = color;
            }
        } else
        {
            toolbarTextColor = color;
        }
        toolbarColor = toolbarTextColor;
        int themeId = ThemeUtils.getThemeResId(this, com.mivorio.dev666623.app682680.R.attr.toolbar_theme);
        if (themeId != 0)
            toolbarColor = ThemeUtils.getTintColor(ThemeUtils.getTextColor(this, themeId), toolbarTextColor);
        ImageView playView = (ImageView)findViewById(com.mivorio.dev666623.app682680.R.id.play);
        if (playView != null)
            playView.setColorFilter(toolbarTextColor, PorterDuff.Mode.SRC_IN);
        ImageView pauseView = (ImageView)findViewById(com.mivorio.dev666623.app682680.R.id.pause);
        if (pauseView != null)
            pauseView.setColorFilter(toolbarTextColor, PorterDuff.Mode.SRC_IN);
        TextView titleView = (TextView)findViewById(com.mivorio.dev666623.app682680.R.id.track_title);
        if (titleView != null)
            titleView.setTextColor(toolbarTextColor);
        TextView timeView = (TextView)findViewById(com.mivorio.dev666623.app682680.R.id.time_current);
        if (timeView != null)
            timeView.setTextColor(toolbarTextColor);
        ImageView stopView = (ImageView)findViewById(com.mivorio.dev666623.app682680.R.id.stop);
        if (stopView != null)
            stopView.setColorFilter(toolbarTextColor, PorterDuff.Mode.SRC_IN);
    }

    /**
     * Checks in order that external storage is mounted, a playlist exists, the row is valid, the
     * row is not a live stream, and, for ringtones (type 1), that hasTelephony is true. Each
     * failure shows a long toast naming the problem. On success, SetRingtoneService receives the
     * item, the playlist folder and the type, and its broadcasts go to SetRingtoneReceiver.
     */
    private void setItemAsSound(int i, int type)
    {
        if ("mounted".equals(Environment.getExternalStorageState()))
        {
            if (playlist != null)
            {
                AudioItem audioitem;
                if (playlist.isValidIndex(i))
                    audioitem = playlist.getItem(i);
                else
                    audioitem = null;
                if (audioitem != null)
                {
                    if (audioitem.type.isLiveStream())
                    {
                        Toast.makeText(this, getString(com.mivorio.dev666623.app682680.R.string.unable_to_set_live_stream, getSoundTypeName(type)), 1).show();
                        return;
                    }
                    if (!hasTelephony() && type == 1)
                    {
                        Toast.makeText(this, com.mivorio.dev666623.app682680.R.string.unable_to_set_ringtone_on_wifi, 1).show();
                        return;
                    }
                    Intent intent = new Intent(this, SetRingtoneService.class);
                    intent.putExtra("com.mivorio.dev666623.app682680.SetRingtoneService.AUDIO_ITEM", audioitem);
                    intent.putExtra("com.mivorio.dev666623.app682680.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                    intent.putExtra("com.mivorio.dev666623.app682680.SetRingtoneService.RINGTONE_TYPE", type);
                    startService(intent);
                    return;
                }
                Toast.makeText(this, com.mivorio.dev666623.app682680.R.string.error_could_not_get_selected_item, 1).show();
                return;
            }
            Toast.makeText(this, com.mivorio.dev666623.app682680.R.string.error_no_playlist, 1).show();
            return;
        }
        Toast.makeText(this, getString(com.mivorio.dev666623.app682680.R.string.unable_to_set_no_external_storage, getSoundTypeName(type)), 1).show();
    }

    /**
     * The time view is looked up only while not cached. Without it, the text is silently dropped.
     */
    private void setTimeText(String s)
    {
        if (timeCurrentView == null)
            timeCurrentView = (TextView)findViewById(com.mivorio.dev666623.app682680.R.id.time_current);
        if (timeCurrentView != null)
            timeCurrentView.setText(s);
    }

    private static boolean showsNowPlayingText()
    {
        return true;
    }

    /**
     * Moves the playlist cursor to i. Then, if the adapter has that row and the service exists, it
     * hands the playlist to the service and starts it with the track index. trackTitleView is
     * dropped so that refreshPlaybackUi takes the title from the service. If no connection exists
     * yet, the same intent is used to bind, and the connection callback refreshes the UI;
     * otherwise the refresh happens here.
     */
    private void playTrack(int i)
    {
        if (playlist != null)
            playlist.setCurrentIndex(i);
        AudioListAdapter adapter = (AudioListAdapter)recyclerView.getAdapter();
        if ((adapter != null ? adapter.getItem(i) : null) != null && audioService != null)
        {
            audioService.setPlaylist(playlist);
            audioService.playerType = 3;
            audioService.setAutoStart(false);
            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("com.mivorio.dev666623.app682680.extra.TRACK_INDEX", i);
            startService(intent);
            trackTitleView = null;
            if (!serviceBound)
            {
                bindRequested = true;
                bindService(intent, audioConnection, 1);
                return;
            }
            refreshPlaybackUi();
        }
    }

    /**
     * statusText keeps the text even when the view is missing. It is what onSaveInstanceState
     * stores and what the receivers compare against the no-track string.
     */
    private void setTrackTitle(String s)
    {
        statusText = s;
        if (trackTitleView == null)
            trackTitleView = (TextView)findViewById(com.mivorio.dev666623.app682680.R.id.track_title);
        if (trackTitleView != null)
            trackTitleView.setText(s);
    }

    /**
     * Always returns false, so every setAutoStart call that uses it passes false.
     */
    private static boolean isCacheSyncEnabled()
    {
        return false;
    }

    /**
     * Always OFF, so every playlist taken from the manager starts with repeat off, whatever the
     * previous list had.
     */
    private static Playlist.RepeatMode getPlaylistRepeatMode()
    {
        return Playlist.RepeatMode.OFF;
    }

    /**
     * Maps a sound type to its label: 1 ringtone, 2 notification, 4 alarm. 3 or any other value
     * throws IllegalArgumentException, so callers must pass the converted type, not the
     * context-menu group.
     */
    private String getSoundTypeName(int i)
    {
        int resId;
        if (i != 4)
        {
            switch (i)
            {
            case 1:
                resId = com.mivorio.dev666623.app682680.R.string.ringtone;
                break;

            case 2:
                resId = com.mivorio.dev666623.app682680.R.string.notification_sound;
                break;

            default:
                throw new IllegalArgumentException("Invalid type: " + i);
            }
        } else
        {
            resId = com.mivorio.dev666623.app682680.R.string.alarm_sound;
        }
        return getString(resId);
    }

    /**
     * Evaluates to "radio_event".
     */
    private static String getEventName()
    {
        return "Radio".toLowerCase() + "_event";
    }

    /**
     * Asks the manager to rebuild the playlist from the four resource arrays and to save it
     * afterwards. A seed playlist, with this class name as id, the current shuffle mode and repeat
     * OFF, is stored in the manager's static slot first; the intent itself carries only the
     * resource ids, the file name and the save flag. The spinner started here is stopped by
     * EXPANDED or ERROR_EXPANDING.
     */
    private void expandPlaylist()
    {
        Intent intent = new Intent("com.mivorio.dev666623.app682680.Radio191292.PlaylistManager.action.EXPAND", null, getApplicationContext(), Radio191292_PlaylistManager.class);
        Playlist.PlaylistExpander config = new Playlist.PlaylistExpander(this);
        config.path = "Radio191292/radio_playlist_682680_666623_191292";
        config.source = Playlist.PlaylistSource.AUTOMATIC;
        config.shuffleMode = getPlaylistMode();
        config.repeatMode = Playlist.RepeatMode.OFF;
        config.id = getClass().getName();
        Radio191292_PlaylistManager.setLoadedPlaylist(config.build());
        intent.putExtra("com.mivorio.dev666623.app682680.PlaylistManager.extra.FILES_RES_ID", com.mivorio.dev666623.app682680.R.array.Radio191292_track_files);
        intent.putExtra("com.mivorio.dev666623.app682680.PlaylistManager.extra.TITLES_RES_ID", com.mivorio.dev666623.app682680.R.array.Radio191292_track_titles);
        intent.putExtra("com.mivorio.dev666623.app682680.PlaylistManager.extra.DESCRIPTIONS_RES_ID", com.mivorio.dev666623.app682680.R.array.Radio191292_track_descriptions);
        intent.putExtra("com.mivorio.dev666623.app682680.PlaylistManager.extra.TRACK_TYPES_RES_ID", com.mivorio.dev666623.app682680.R.array.Radio191292_track_types);
        intent.putExtra("com.mivorio.dev666623.app682680.PlaylistManager.extra.FILENAME", "Radio191292_playlist.json");
        intent.putExtra("com.mivorio.dev666623.app682680.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        startRefreshProgress();
    }

    /**
     * Creates the adapter on first use and afterwards only swaps its playlist, then scrolls to the
     * row that savePlaybackState stored under listIndex, or 0. With both playlist and service
     * present, it runs the same auto-play rule as the service connection, so whichever of the two
     * arrives last starts playback. The markers are cleared only in that case.
     */
    private void updateList()
    {
        if (recyclerView == null)
            return;
        if (recyclerView.getAdapter() == null)
        {
            // The adapter receives this activity as context and as both listeners, the playlist,
            // and the row layout for this screen.
            recyclerView.setAdapter(new AudioListAdapter(this, this, this, playlist, com.mivorio.dev666623.app682680.R.layout.audio_list_row_radio191292));
        } else
        {
            AudioListAdapter adapter = (AudioListAdapter)recyclerView.getAdapter();
            if (adapter != null)
                adapter.setPlaylist(playlist);
        }
        SharedPreferences preferences = getPreferences(0);
        if (preferences != null)
        {
            int i = preferences.getInt("listIndex", 0);
            if (layoutManager != null)
                layoutManager.scrollToPosition(i);
        }
        if (playlist != null && audioService != null)
        {
            if (autoPlayTrack >= 0)
            {
                boolean same = playlist.matches(audioService.getPlaylist());
                if (audioService.isStopped() || audioService.isPaused() && !same)
                    playTrack(autoPlayTrack);
                autoPlayTrack = -1;
            } else
            {
                if (!shouldAutoPlay)
                    return;
                boolean same = playlist.matches(audioService.getPlaylist());
                if (audioService.isStopped() || audioService.isPaused() && !same)
                    playTrack(0);
            }
            shouldAutoPlay = false;
        }
    }

    /**
     * A named preferences file in private mode (0) holding PLAYLIST_MODE and REPEAT_MODE. It is
     * separate from getPreferences, which keeps the scroll row and player state.
     */
    private SharedPreferences getAudioPreferences()
    {
        return getSharedPreferences("com.mivorio.dev666623.app682680.AudioActivity", 0);
    }

    /**
     * Returns the playlist's mode, else the service's mode, else SEQUENTIAL.
     */
    private Playlist.ShuffleMode getPlaylistMode()
    {
        Playlist.ShuffleMode mode = null;
        if (mode == null)
        {
            if (playlist != null)
                return playlist.shuffleMode;
            if (audioService != null)
                return audioService.getShuffleMode();
            mode = Playlist.ShuffleMode.SEQUENTIAL;
        }
        return mode;
    }

    /**
     * Stores the first fully visible row, or 0 when none is fully visible. With a playlist, it
     * also stores the player state name and current index, all in this activity's private
     * preferences. It does nothing before onCreate has made the layout manager.
     */
    private void savePlaybackState()
    {
        if (layoutManager != null)
        {
            int position = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (position == -1)
                position = 0;
            SharedPreferences preferences = getPreferences(0);
            if (preferences != null)
            {
                SharedPreferences.Editor editor = preferences.edit();
                if (editor != null)
                {
                    editor.putInt("listIndex", position);
                    if (playlist != null)
                    {
                        editor.putString("playerState", playlist.playerState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    /**
     * The gate used by the broadcast receiver and the UI refreshers. It is true only when both
     * objects exist and this playlist matches the service's, with the match rule belonging to
     * Playlist.
     */
    private boolean isPlayingThisPlaylist()
    {
        return audioService != null && playlist != null && playlist.matches(audioService.getPlaylist());
    }

    /**
     * Stopping the timer alone could leave the text hidden mid-blink, so visibility is forced back
     * to VISIBLE.
     */
    private void stopBlinking()
    {
        if (blinker != null && timeCurrentView != null)
        {
            blinker.stop();
            timeCurrentView.setVisibility(0);
        }
    }

    /**
     * Android 6.0 (API 23) introduced the runtime check for writing system settings. Below it,
     * writing is allowed without asking.
     */
    private boolean canWriteSettings()
    {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
            return Settings.System.canWrite(this);
        else
            return true;
    }

    /**
     * Returns true if this device reports a telephony radio, or if no telephony service is available.
     */
    private boolean hasTelephony() {
        TelephonyManager telMgr = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        return (telMgr == null || telMgr.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
    }

    /**
     * Replaces the refresh action with a progress view. Before onCreateOptionsMenu has found the
     * item, progressWhenReady is set instead, and that callback starts the spinner when it runs.
     * The flag is also saved across recreation.
     */
    private void startRefreshProgress()
    {
        boolean pending;
        if (refreshMenuItem != null)
        {
            MenuItemCompat.setActionView(refreshMenuItem, com.mivorio.dev666623.app682680.R.layout.refresh_progress);
            pending = false;
        } else
        {
            pending = true;
        }
        progressWhenReady = pending;
    }

    /**
     * Puts the seek bar and the time text back to the start, looking the bar up only while not
     * cached.
     */
    private void resetProgress()
    {
        if (seekBar == null)
            seekBar = (SeekBar)findViewById(com.mivorio.dev666623.app682680.R.id.seekbar);
        if (seekBar != null)
            seekBar.setProgress(0);
        setTimeText("0:00");
    }

    /**
     * Removes the progress view from the refresh action and clears the deferred flag, so a later
     * menu creation doesn't restart the spinner.
     */
    private void stopRefreshProgress()
    {
        if (refreshMenuItem != null)
            MenuItemCompat.setActionView(refreshMenuItem, (View) null);
        progressWhenReady = false;
    }

    /**
     * Brings the controls in line with the service, but only when the service is on this playlist.
     * The title is taken from the service only when no title view is cached, as after playTrack or
     * onStop dropped it. A playing service also schedules progressUpdater, which then keeps itself
     * running.
     */
    private void refreshPlaybackUi()
    {
        if (audioService != null && isPlayingThisPlaylist())
        {
            if (audioService.hasCurrentTrack())
            {
                if (trackTitleView == null)
                    setTrackTitle(audioService.getNowPlayingText());
                int i = audioService.getPosition();
                setTimeText(i != -1 ? TimeFormatter.format(i) : "0:00");
                if (audioService.isPlaying() && timeCurrentView != null)
                    timeCurrentView.postDelayed(progressUpdater, 1000L);
            } else
            {
                setTimeText("0:00");
            }
            updatePlayPauseButtons(audioService.isPlaying());
        }
    }

    /**
     * The playlist is handed to the manager through its static slot, and the SAVE intent names
     * only the file.
     */
    private void savePlaylist()
    {
        Intent intent = new Intent("com.mivorio.dev666623.app682680.Radio191292.PlaylistManager.action.SAVE", null, this, Radio191292_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev666623.app682680.PlaylistManager.extra.FILENAME", "Radio191292_playlist.json");
        Radio191292_PlaylistManager.setLoadedPlaylist(playlist);
        startService(intent);
    }

    /**
     * Starts the timer whose runnable toggles the time text's visibility.
     */
    private void startBlinking()
    {
        if (blinker != null)
            blinker.start();
    }

    @Override
    protected String getActivityTitleForAnalytics()
    {
        return getString(com.mivorio.dev666623.app682680.R.string.Radio191292_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics()
    {
        return "Radio";
    }

    @Override
    protected boolean getHandleCustomWindowColor()
    {
        return false;
    }

    @Override
    public String[] getParentClassNamesArray()
    {
        return getResources().getStringArray(com.mivorio.dev666623.app682680.R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity()
    {
        return false;
    }

    /**
     * Delegates to the class-wide ParentChecker with the "material" key.
     */
    @Override
    protected boolean isParentReachable()
    {
        return themeHelper.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled()
    {
        return true;
    }

    /**
     * Request code 50 comes back from the write-settings screen opened by requestWriteSettings.
     * The result code is not used; the permission is checked again directly. If it is granted and
     * a request is pending, set-as-sound resumes and may still ask for storage permission;
     * otherwise the pending pair is dropped.
     */
    @Override
    protected void onActivityResult(int i, int j, Intent intent)
    {
        if (i == 50) {
            if (canWriteSettings()) {
                if (pendingPermissionType != -1 && pendingPermissionTarget != -1) {
                    requestSetAsSound(pendingPermissionType, pendingPermissionTarget);
                }
            } else {
                pendingPermissionType = -1;
                pendingPermissionTarget = -1;
            }
        }
        super.onActivityResult(i, j, intent);
    }

    @Override
    public void onBackPressed()
    {
        super.onBackPressed();
    }

    /**
     * Group ids encode the action (6 info, 1 ringtone, 2 notification, 3 alarm, 4 share), and the
     * item id carries row i, which onContextItemSelected reads back. Sound items appear only when
     * their flag allows, and the ringtone also needs telephony. With the constructor's values,
     * sharing is the only one of these four added. An invalid row gets no menu entries.
     */
    @Override
    public void onCreateItemContextMenu(ContextMenu contextmenu, int i)
    {
        if (playlist != null && playlist.isValidIndex(i))
        {
            AudioItem audioitem = playlist.getItem(i);
            if (audioitem != null)
            {
                contextmenu.setHeaderTitle(audioitem.title);
                contextmenu.add(6, i, 0, com.mivorio.dev666623.app682680.R.string.audio_context_menu_track_info);
            } else
            {
                contextmenu.setHeaderTitle(com.mivorio.dev666623.app682680.R.string.audio_context_menu_title);
            }
            if (ringtoneAllowed && hasTelephony())
                contextmenu.add(1, i, 0, com.mivorio.dev666623.app682680.R.string.audio_context_menu_ringtone);
            if (notificationAllowed)
                contextmenu.add(2, i, 0, com.mivorio.dev666623.app682680.R.string.audio_context_menu_notification_sound);
            if (alarmAllowed)
                contextmenu.add(3, i, 0, com.mivorio.dev666623.app682680.R.string.audio_context_menu_alarm_sound);
            if (shareAllowed)
                contextmenu.add(4, i, 0, com.mivorio.dev666623.app682680.R.string.audio_context_menu_share);
        }
    }

    /**
     * Routes the control-bar and indicator taps. Play hands the playlist to the service and starts
     * its current index, or 0 without a playlist. Pause and stop go to the service as intents.
     * Prev and next go to the service when it plays this list; otherwise they move only the local
     * cursor and redraw, or toast when there is no playlist.
     */
    @Override
    public void onClick(View view)
    {
        if (view != null)
        {
            int i = view.getId();
            if (i == com.mivorio.dev666623.app682680.R.id.play)
            {
                if (audioService != null)
                {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    int j;
                    if (playlist != null)
                        j = playlist.getCurrentIndex();
                    else
                        j = 0;
                    intent.putExtra("com.mivorio.dev666623.app682680.extra.TRACK_INDEX", j);
                    intent.putExtra("com.mivorio.dev666623.app682680.extra.PLAYER_TYPE", 3);
                    startService(intent);
                    getEventName();
                    getActivityTitleForAnalytics();
                }
            } else
            if (i == com.mivorio.dev666623.app682680.R.id.pause)
            {
                if (audioService != null)
                    startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
            } else
            if (i == com.mivorio.dev666623.app682680.R.id.stop)
            {
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
            } else
            if (i == com.mivorio.dev666623.app682680.R.id.prev)
            {
                if (isPlayingThisPlaylist())
                {
                    startService(new Intent(audioService.getPreviousAction(), null, this, audioService.getClass()));
                } else
                if (playlist != null)
                {
                    playlist.previous();
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null)
                        adapter.notifyDataSetChanged();
                } else
                {
                    Toast.makeText(this, com.mivorio.dev666623.app682680.R.string.error_no_playlist, 1).show();
                }
            } else
            if (i == com.mivorio.dev666623.app682680.R.id.next)
            {
                if (isPlayingThisPlaylist())
                {
                    startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
                } else
                if (playlist != null)
                {
                    playlist.advance(Playlist.AdvanceMode.MANUAL);
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null)
                        adapter.notifyDataSetChanged();
                } else
                {
                    Toast.makeText(this, com.mivorio.dev666623.app682680.R.string.error_no_playlist, 1).show();
                }
            } else
            {
                if (i == com.mivorio.dev666623.app682680.R.id.indicator_shuffle)
                {
                    // Toggles shuffle: SEQUENTIAL becomes SHUFFLE, and any other mode becomes
                    // SEQUENTIAL, each with a toast.
                    if (getPlaylistMode() == Playlist.ShuffleMode.SEQUENTIAL)
                        setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(com.mivorio.dev666623.app682680.R.string.audio_shuffle_is_on));
                    else
                        setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(com.mivorio.dev666623.app682680.R.string.audio_shuffle_is_off));
                    return;
                }

                if (i == com.mivorio.dev666623.app682680.R.id.indicator_repeat)
                {
                    // Each tap moves from the playlist's repeat mode to the next one.
                    Playlist.RepeatMode repeatmode = playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
                    switch (repeatmode)
                    {
                    case OFF:
                        setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(com.mivorio.dev666623.app682680.R.string.repeating_current_song));
                        break;

                    case ONE_TRACK:
                        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(com.mivorio.dev666623.app682680.R.string.repeating_all_songs));
                        return;

                    case ALL_TRACKS:
                        setRepeatMode(Playlist.RepeatMode.OFF, getString(com.mivorio.dev666623.app682680.R.string.repeat_is_off));
                        return;

                    default:
                        return;
                    }
                }
            }
        }
    }

    /**
     * The item id is the row index set when the menu was built, with -1 meaning no row, and the
     * group id picks the action. Groups 1 to 3 check canWriteSettings first and then go through
     * the storage-permission path. Each group the switch handles reports true even when nothing
     * could be done, and unknown groups go to the superclass.
     */
    @Override
    public boolean onContextItemSelected(MenuItem menuitem)
    {
        int k = menuitem.getItemId();
        if (k == -1)
            return super.onContextItemSelected(menuitem);
        int j = menuitem.getGroupId();
        // Group 6 stores the row's item and shows progress dialog 3. onPrepareDialog then starts
        // the lookup for pendingTrackItem.
        if (j == 6)
        {
            if (playlist != null)
            {
                AudioItem audioitem1 = playlist.getItem(k);
                if (audioitem1 != null)
                {
                    audioitem1.type.isLiveStream();
                    pendingTrackItem = audioitem1;
                    showDialog(3);
                }
            }
            return true;
        }
        // For each sound action, a flag that is off makes the click a silent no-op that is still
        // reported as consumed.
        switch (j)
        {
        case 1:
            if (ringtoneAllowed)
            {
                if (canWriteSettings())
                    requestSetAsSound(1, k);
                else
                    requestWriteSettings(1, k);
            }
            return true;

        case 2:
            if (notificationAllowed)
            {
                if (canWriteSettings())
                    requestSetAsSound(2, k);
                else
                    requestWriteSettings(2, k);
            }
            return true;

        case 3:
            if (alarmAllowed)
            {
                if (canWriteSettings())
                    requestSetAsSound(3, k);
                else
                    requestWriteSettings(3, k);
            }
            return true;

        case 4:
            // Shares the row's buildShareText output as plain text through the system chooser,
            // falling back to the app name when the text is empty. A missing playlist or row only
            // shows a toast.
            if (shareAllowed)
            {
                Intent intent = null;
                if (playlist != null)
                {
                    AudioItem audioitem = playlist.getItem(k);
                    if (audioitem != null)
                    {
                        String text = buildShareText(audioitem);
                        String s = text.length() == 0
                                ? getString(com.mivorio.dev666623.app682680.R.string.listening_to, AppInfo.getAppName(this, appNameId))
                                : text;
                        intent = new Intent("android.intent.action.SEND");
                        intent.setType("text/plain");
                        intent.putExtra("android.intent.extra.TEXT", s);
                    } else
                    {
                        Toast.makeText(this, com.mivorio.dev666623.app682680.R.string.error_could_not_get_selected_item, 1).show();
                    }
                } else
                {
                    Toast.makeText(this, com.mivorio.dev666623.app682680.R.string.error_no_playlist, 1).show();
                }
                if (intent != null)
                    startActivity(intent);
            }
            return true;

        // Downloads the row and plays it afterwards. A PendingIntent wraps a PLAY intent carrying
        // the row index, playlist id, manager prefix, title, and a second PendingIntent that loads
        // the saved playlist file. With the cache service bound, the download goes through it;
        // otherwise a DOWNLOAD intent with AUTOPLAY true is sent.
        case 11:
            if (playlist != null)
            {
                AudioItem audioitem2 = playlist.getItem(k);
                if (audioitem2 != null && audioitem2.isDownloadable() && !audioitem2.type.isLiveStream())
                {
                    // Each PendingIntent gets its own request code from IdGenerator.next(), so the
                    // play and load intents are not merged into one pending intent by the system.
                    int requestCode = IdGenerator.next();
                    Playlist currentPlaylist = playlist;
                    String title = audioitem2.title;
                    Intent playIntent = new Intent("com.mivorio.dev666623.app682680.audio.action.PLAY", null, this, AudioService.class);
                    playIntent.putExtra("com.mivorio.dev666623.app682680.extra.TRACK_INDEX", k);
                    playIntent.putExtra("com.mivorio.dev666623.app682680.extra.PLAYER_TYPE", 3);
                    if (currentPlaylist != null)
                        playIntent.putExtra("com.mivorio.dev666623.app682680.extra.PLAYLIST_ID", currentPlaylist.id);
                    playIntent.putExtra("com.mivorio.dev666623.app682680.extra.PLAYLIST_MANAGER_PREFIX", Radio191292_PlaylistManager.getActionPrefix());
                    if (title != null && !title.isEmpty())
                        playIntent.putExtra("com.mivorio.dev666623.app682680.extra.TITLE", title);
                    Intent loadIntent = Radio191292_PlaylistManager.createLoadIntent(this, "Radio191292_playlist.json");
                    playIntent.putExtra("com.mivorio.dev666623.app682680.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0));
                    PendingIntent pendingintent = PendingIntent.getService(this, requestCode, playIntent, 0);
                    if (pendingintent != null)
                    {
                        if (audioCacheService != null)
                        {
                            audioCacheService.download(audioitem2.uri, false, true, pendingintent);
                        } else
                        {
                            Intent downloadIntent = new Intent("com.mivorio.dev666623.app682680.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                            downloadIntent.putExtra("com.mivorio.dev666623.app682680.extra.FROM_URI", audioitem2.uri);
                            downloadIntent.putExtra("com.mivorio.dev666623.app682680.extra.AUTOPLAY", true);
                            downloadIntent.putExtra("com.mivorio.dev666623.app682680.extra.AUTOPLAY_INTENT", pendingintent);
                            startService(downloadIntent);
                        }
                        getEventName();
                        getActivityTitleForAnalytics();
                        return true;
                    }
                    Toast.makeText(this, com.mivorio.dev666623.app682680.R.string.error_unable_to_start_audio_service, 1).show();
                    return true;
                }
            }
            return true;

        // Queues the row for download without autoplay, through the bound service or a DOWNLOAD
        // intent. Live streams and non-downloadable rows are ignored.
        case 12:
            if (playlist != null)
            {
                AudioItem audioitem3 = playlist.getItem(k);
                if (audioitem3 != null && audioitem3.isDownloadable() && !audioitem3.type.isLiveStream())
                {
                    if (audioCacheService != null)
                    {
                        audioCacheService.queueDownload(audioitem3.uri);
                        return true;
                    }
                    Intent downloadIntent = new Intent("com.mivorio.dev666623.app682680.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                    downloadIntent.putExtra("com.mivorio.dev666623.app682680.extra.FROM_URI", audioitem3.uri);
                    downloadIntent.putExtra("com.mivorio.dev666623.app682680.extra.AUTOPLAY", false);
                    startService(downloadIntent);
                    return true;
                }
            }
            return true;

        // Cancelling needs the bound cache service. Without it, the click does nothing.
        case 13:
            if (playlist != null && audioCacheService != null)
            {
                AudioItem audioitem4 = playlist.getItem(k);
                if (audioitem4 != null)
                {
                    audioCacheService.cancelDownload(audioitem4.uri);
                    return true;
                }
            }
            return true;

        // Both groups simply play the row, as a list tap does.
        case 14:
        case 15:
            playTrack(k);
            getEventName();
            getActivityTitleForAnalytics();
            return true;

        // Pause and stop act only when the row is the current one of the list the service is
        // playing, with autostart switched off first.
        case 16:
            if (audioService != null && playlist != null && playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(k))
            {
                audioService.playerType = 3;
                audioService.setAutoStart(false);
                startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                return true;
            }
            return true;

        case 17:
            if (audioService != null && playlist != null && playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(k))
            {
                audioService.playerType = 3;
                audioService.setAutoStart(false);
                startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                return true;
            }
            return true;

        // Rewinds a row. If it is the row playing, playback stops and its stored progress is set
        // to 0; any other row only has its progress reset, which needs the cache service. The list
        // is redrawn only when something changed.
        case 18:
            if (audioService != null && playlist != null)
            {
                boolean changed = false;
                if (playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(k))
                {
                    audioService.playerType = 3;
                    audioService.setAutoStart(false);
                    audioService.stopPlayback();
                    if (audioCacheService != null)
                        audioCacheService.setItemProgress(playlist.getItemUri(k), 0);
                    changed = true;
                } else if (audioCacheService != null)
                {
                    audioCacheService.setItemProgress(playlist.getItemUri(k), 0);
                    changed = true;
                }
                if (changed)
                {
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null)
                    {
                        adapter.notifyDataSetChanged();
                        return true;
                    }
                }
            }
            return true;

        // Deletes the row's cached file through the bound service, or through a DELETE intent to
        // the cache service when it is not bound.
        case 19:
            if (playlist != null)
            {
                AudioItem audioitem = playlist.getItem(k);
                if (audioitem != null)
                {
                    if (audioCacheService != null)
                    {
                        audioCacheService.deleteCachedFile(audioitem.uri);
                        return true;
                    }
                    Intent deleteIntent = new Intent("com.mivorio.dev666623.app682680.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                    deleteIntent.putExtra("com.mivorio.dev666623.app682680.extra.FROM_URI", audioitem.uri);
                    startService(deleteIntent);
                    return true;
                }
            }
            return true;

        default:
            return super.onContextItemSelected(menuitem);
        }
    }

    /**
     * Inflates the controls, wires the buttons and the list, and restores the dialog, title and
     * menu state from the bundle. It then obtains the playlist. Nothing new starts while the
     * manager is still loading or expanding, an expandable playlist is loaded from its saved file,
     * and a plain one is built from the resource arrays at once.
     */
    @Override
    protected void onCreate(Bundle bundle)
    {
        super.onCreate(bundle);
        broadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(com.mivorio.dev666623.app682680.R.string.Radio191292_activity_title);
        ViewStub viewstub = (ViewStub)findViewById(com.mivorio.dev666623.app682680.R.id.music_controls);
        if (viewstub != null)
        {
            viewstub.setLayoutResource(com.mivorio.dev666623.app682680.R.layout.radio_controls);
            // -1 is View.NO_ID, which leaves the inflated controls layout with its own id.
            viewstub.setInflatedId(-1);
            if (viewstub.inflate() == null)
                viewstub.setVisibility(8);
        }
        if (playButton == null)
            playButton = (ImageButton)findViewById(com.mivorio.dev666623.app682680.R.id.play);
        if (playButton != null)
            playButton.setOnClickListener(this);
        if (pauseButton == null)
            pauseButton = (ImageButton)findViewById(com.mivorio.dev666623.app682680.R.id.pause);
        if (pauseButton != null)
            pauseButton.setOnClickListener(this);
        if (stopButton == null)
            stopButton = (ImageButton)findViewById(com.mivorio.dev666623.app682680.R.id.stop);
        if (stopButton != null)
            stopButton.setOnClickListener(this);
        // The list view is assumed present in the layout; several methods use recyclerView without
        // a null check.
        recyclerView = (RecyclerView)findViewById(com.mivorio.dev666623.app682680.R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);
        if (appNameId == -1)
            appNameId = AppInfo.getAppNameId(this);
        boolean flag;
        if (bundle != null)
        {
            // flag is true when a track-info dialog was showing or a lookup was pending. It makes
            // the load below ask for a maximum age of 0.
            flag = bundle.getBoolean("ShowingTrackInfo");
            showingTrackInfo = flag;
            lastBadHtml = bundle.getString("LastBad7Html");
            pendingTrackItem = (AudioItem)bundle.getParcelable("GettingTrackInfo");
            if (pendingTrackItem != null)
                flag = true;
            trackInfoTitle = bundle.getString("TrackInfoTitle");
            trackInfoAlbum = bundle.getString("TrackInfoAlbum");
            trackInfoArtist = bundle.getString("TrackInfoArtist");
            trackInfoYear = bundle.getString("TrackInfoYear");
            trackInfoShoutcast = bundle.getString("TrackInfoShoutcast");
            trackInfoDescription = bundle.getString("TrackInfoDescription");
            trackInfoScrollY = bundle.getInt("TrackInfoScrollY", 0);
            statusText = bundle.getString("StatusText");
            if (statusText != null)
                setTrackTitle(statusText);
            progressWhenReady = bundle.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = bundle.getBoolean("NeedRefreshAction");
            playlistExpandable = bundle.getBoolean("PlaylistIsExpandable");
        } else
        {
            flag = false;
        }
        boolean flag2 = false;
        Intent intent = getIntent();
        if (intent != null)
        {
            // AutoPlayTrack is honoured only on a fresh start, so recreation after rotation
            // doesn't start the row again.
            autoPlayTrack = bundle == null ? intent.getIntExtra("AutoPlayTrack", -1) : -1;
            flag2 = intent.getBooleanExtra("fromNotification", false);
        }
        // Plain auto-play of row 0 applies only on a fresh start that did not come from the
        // notification.
        shouldAutoPlay = bundle == null && !flag2;
        // A load or expansion started earlier is still running, and its result comes through
        // PlaylistManagerReceiver. Only the flags are set, and only on a fresh start; the spinner
        // restarts when the running job is an expansion.
        if (Radio191292_PlaylistManager.isLoadingOrExpanding(this))
        {
            if (bundle == null)
            {
                playlistExpandable = Playlist.isExpandable(this, com.mivorio.dev666623.app682680.R.array.Radio191292_track_types, com.mivorio.dev666623.app682680.R.array.Radio191292_track_files);
                needRefreshAction = playlistExpandable;
            }
            if (Radio191292_PlaylistManager.isExpanding(this))
                startRefreshProgress();
        } else
        {
            playlistExpandable = Playlist.isExpandable(this, com.mivorio.dev666623.app682680.R.array.Radio191292_track_types, com.mivorio.dev666623.app682680.R.array.Radio191292_track_files);
            if (playlistExpandable)
            {
                needRefreshAction = true;
                long maxAge;
                // 86400000 ms is one day.
                if (!showingTrackInfo && !flag)
                {
                    maxAge = 86400000L;
                } else
                {
                    maxAge = 0L;
                }
                loadPlaylist(maxAge);
            } else
            {
                // A playlist that needs no expansion is built from the resource arrays at once,
                // with this class name as id and repeat OFF, and shown immediately.
                Playlist.PlaylistExpander config = new Playlist.PlaylistExpander(this);
                config.path = "Radio191292/radio_playlist_682680_666623_191292";
                Playlist.PlaylistExpander currentConfig = config.withResources(this, com.mivorio.dev666623.app682680.R.array.Radio191292_track_files, com.mivorio.dev666623.app682680.R.array.Radio191292_track_titles, com.mivorio.dev666623.app682680.R.array.Radio191292_track_descriptions, com.mivorio.dev666623.app682680.R.array.Radio191292_track_types);
                currentConfig.source = Playlist.PlaylistSource.AUTOMATIC;
                currentConfig.shuffleMode = getPlaylistMode();
                currentConfig.repeatMode = Playlist.RepeatMode.OFF;
                currentConfig.id = getClass().getName();
                playlist = currentConfig.build();
                updateList();
            }
        }
        // 3 is AudioManager.STREAM_MUSIC, so the hardware volume keys adjust media volume on this
        // screen.
        setVolumeControlStream(3);
        AdHelper.loadAd(this, (LinearLayout)findViewById(com.mivorio.dev666623.app682680.R.id.contentAdLayout));
        // The rotation at creation is kept in lastRotation.
        Display display = ((WindowManager)getSystemService("window")).getDefaultDisplay();
        if (display != null)
            lastRotation = display.getRotation();

        // -1 makes the control colors come from the toolbar theme until onToolbarSwatchReady
        // supplies one.
        applyToolbarColor(-1);
    }

    /**
     * Dialog 2 is the track-info dialog. It is built around an inflated view kept in trackInfoView
     * for onPrepareDialog and onSaveInstanceState, and closing it by OK or cancel clears
     * showingTrackInfo. Dialog 3 is an indeterminate progress dialog whose cancel aborts the
     * running lookup.
     */
    @Override
    protected Dialog onCreateDialog(int i)
    {
        switch (i)
        {
        case 2:
            trackInfoView = LayoutInflater.from(this).inflate(com.mivorio.dev666623.app682680.R.layout.audio_track_info, null);
            return new AlertDialog.Builder(this).setTitle(com.mivorio.dev666623.app682680.R.string.track_info_title).setView(trackInfoView).setPositiveButton(com.mivorio.dev666623.app682680.R.string.ok, new DialogInterface.OnClickListener() {

                @Override
                public final void onClick(DialogInterface dialoginterface, int j)
                {
                    showingTrackInfo = false;
                }

            }
).setOnCancelListener(new DialogInterface.OnCancelListener() {

                @Override
                public final void onCancel(DialogInterface dialoginterface)
                {
                    showingTrackInfo = false;
                }

            }
).create();

        case 3:
            ProgressDialog progressdialog = new ProgressDialog(this);
            progressdialog.setMessage(getString(com.mivorio.dev666623.app682680.R.string.getting_track_info));
            progressdialog.setIndeterminate(true);
            progressdialog.setOnCancelListener(new DialogInterface.OnCancelListener() {

                @Override
                public final void onCancel(DialogInterface dialoginterface)
                {
                    // Cancelling interrupts the lookup task and removes the dialog, so the next
                    // showDialog(3) builds and prepares it afresh. Without a task, the cancel does
                    // nothing further here.
                    if (pendingTask != null)
                    {
                        pendingTask.cancel(true);
                        pendingTask = null;
                        pendingTrackItem = null;
                        removeDialog(3);
                    }
                }

            }
);
            return progressdialog;

        default:
            return super.onCreateDialog(i);
        }
    }

    /**
     * The share action is pinned to the toolbar with 2 (SHOW_AS_ACTION_ALWAYS). The refresh item
     * is kept only when needRefreshAction is set, and a spinner that was requested before the menu
     * existed is started now.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        MenuInflater menuinflater = getMenuInflater();
        menuinflater.inflate(com.mivorio.dev666623.app682680.R.menu.radio_list_options_menu, menu);
        if (shareMenuShown)
        {
            MenuItem menuitem = menu.findItem(com.mivorio.dev666623.app682680.R.id.share);
            if (menuitem != null)
            {
                menuitem.setShowAsAction(2);
                if (menuitem != null)
                {
                    menuitem.setShowAsAction(2);
                    menuitem.setIcon(com.mivorio.dev666623.app682680.R.drawable.ic_share_black_24dp);
                }
            }
        } else
        {
            menu.removeItem(com.mivorio.dev666623.app682680.R.id.share);
        }
        // refreshMenuItem is set only here, which is why startRefreshProgress may have to defer.
        if (needRefreshAction)
        {
            refreshMenuItem = menu.findItem(com.mivorio.dev666623.app682680.R.id.refresh);
            if (progressWhenReady)
                startRefreshProgress();
        } else
        {
            refreshMenuItem = null;
            menu.removeItem(com.mivorio.dev666623.app682680.R.id.refresh);
        }
        return super.onCreateOptionsMenu(menuinflater, menu, false);
    }

    @Override
    public void onDelayedAdLoad()
    {
        super.onDelayedAdLoad();
        AdHelper.loadAd(this, (LinearLayout)findViewById(com.mivorio.dev666623.app682680.R.id.contentAdLayout));
    }

    /**
     * The lookup task is cancelled with interruption, and the service reference is dropped so it
     * isn't used after destruction.
     */
    @Override
    protected void onDestroy()
    {
        if (pendingTask != null)
        {
            pendingTask.cancel(true);
            pendingTask = null;
        }
        pendingTrackItem = null;
        audioService = null;
        super.onDestroy();
    }

    /**
     * Negative positions, such as RecyclerView.NO_POSITION, are ignored.
     */
    @Override
    public void onItemClick(int i)
    {
        if (i < 0) {
            return;
        }
        playTrack(i);
        getEventName();
        getActivityTitleForAnalytics();
    }

    /**
     * flag marks the item as consumed. When it is false, the superclass also gets the item.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem menuitem)
    {
        boolean flag;
        switch (menuitem.getItemId())
        {
        // This item only shows a toast saying there is no current track.
        case com.mivorio.dev666623.app682680.R.id.goto_current_track:
            Toast.makeText(this, com.mivorio.dev666623.app682680.R.string.no_current_track, 1).show();
            flag = true;
            break;

        // The scroll row and player state are saved before expansion replaces the list.
        case com.mivorio.dev666623.app682680.R.id.refresh:
            savePlaybackState();
            expandPlaylist();
            getEventName();
            getActivityTitleForAnalytics();
            flag = true;
            break;

        case com.mivorio.dev666623.app682680.R.id.repeat_mode_all:
            if (playlist != null)
            {
                setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                flag = true;
                break;
            }
            flag = false;
            break;

        case com.mivorio.dev666623.app682680.R.id.repeat_mode_off:
            if (playlist != null)
            {
                setRepeatMode(Playlist.RepeatMode.OFF, null);
                flag = true;
                break;
            }
            flag = false;
            break;

        case com.mivorio.dev666623.app682680.R.id.repeat_mode_single:
            if (playlist != null)
            {
                setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                flag = true;
                break;
            }
            flag = false;
            break;

        // With a current service track, the text is "listening to" plus the now-playing text,
        // skipped when that is the no-track string, with the uri appended for remote items.
        // Otherwise the playlist's current item goes through buildShareText. An empty result falls
        // back to the app name.
        case com.mivorio.dev666623.app682680.R.id.share:
        {
            String s = "";
            if (audioService != null && audioService.hasCurrentTrack())
            {
                String s1 = audioService.getNowPlayingText();
                if (s1 != null && s1.length() > 0 && !s1.equals(getString(com.mivorio.dev666623.app682680.R.string.no_track)))
                    s = getString(com.mivorio.dev666623.app682680.R.string.listening_to, s1);
                AudioItem audioitem = audioService.getCurrentItem();
                if (audioitem != null && audioitem.isRemote())
                {
                    if (s.length() > 0)
                        s = s + " ";
                    s = s + audioitem.uri;
                }
            } else if (playlist != null && playlist.getCurrentIndex() != -1)
            {
                s = buildShareText(playlist.getCurrentItem());
            }
            String s2 = s.length() == 0
                    ? getString(com.mivorio.dev666623.app682680.R.string.listening_to, AppInfo.getAppName(this, appNameId))
                    : s;
            Intent intent = new Intent("android.intent.action.SEND");
            intent.setType("text/plain");
            intent.putExtra("android.intent.extra.TEXT", s2);
            startActivity(intent);
            flag = true;
            break;
        }

        // The shuffle items leave flag false after changing the mode, so the superclass sees them
        // as well.
        case com.mivorio.dev666623.app682680.R.id.shuffle_mode_off:
            setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
            flag = false;
            break;

        case com.mivorio.dev666623.app682680.R.id.shuffle_mode_on:
            setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
            flag = false;
            break;

        case com.mivorio.dev666623.app682680.R.id.stop:
            if (audioService != null)
                startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
            flag = true;
            break;

        default:
            flag = false;
            break;
        }
        if (!flag)
        {
            return super.onOptionsItemSelected(menuitem);
        }
        return true;
    }

    /**
     * Saves the scroll row and player state each time the screen leaves the foreground.
     * retainingConfig returns to false after onRetainCustomNonConfigurationInstance set it.
     */
    @Override
    protected void onPause()
    {
        super.onPause();
        savePlaybackState();
        retainingConfig = false;
    }

    /**
     * For dialog 2, it copies the stored fields into the view. The heading, divider and text of an
     * empty section are hidden with GONE (8), and a filled section is shown with VISIBLE (0); the
     * title falls back to a no-title string. For dialog 3, it starts the lookup that matches the
     * pending item's kind.
     */
    @Override
    protected void onPrepareDialog(int i, Dialog dialog)
    {
        super.onPrepareDialog(i, dialog);
        if (i == 2)
        {
            // The view is filled only while the dialog is meant to be showing and its view has
            // been built.
            if (!showingTrackInfo || trackInfoView == null)
                return;
            TextView titleView = (TextView)trackInfoView.findViewById(com.mivorio.dev666623.app682680.R.id.title_text);
            if (titleView != null)
            {
                titleView.setText(trackInfoTitle != null && trackInfoTitle.length() > 0 ? trackInfoTitle
                        : getString(com.mivorio.dev666623.app682680.R.string.track_has_no_title));
            }
            View view = trackInfoView.findViewById(com.mivorio.dev666623.app682680.R.id.artist_heading);
            View view1 = trackInfoView.findViewById(com.mivorio.dev666623.app682680.R.id.artist_line);
            TextView textview = (TextView)trackInfoView.findViewById(com.mivorio.dev666623.app682680.R.id.artist_text);
            if (trackInfoArtist != null && trackInfoArtist.length() > 0)
            {
                if (view != null)
                    view.setVisibility(0);
                if (view1 != null)
                    view1.setVisibility(0);
                if (textview != null)
                {
                    textview.setText(trackInfoArtist);
                    textview.setVisibility(0);
                }
            } else
            {
                if (view != null)
                    view.setVisibility(8);
                if (view1 != null)
                    view1.setVisibility(8);
                if (textview != null)
                    textview.setVisibility(8);
            }
            view = trackInfoView.findViewById(com.mivorio.dev666623.app682680.R.id.album_heading);
            view1 = trackInfoView.findViewById(com.mivorio.dev666623.app682680.R.id.album_line);
            textview = (TextView)trackInfoView.findViewById(com.mivorio.dev666623.app682680.R.id.album_text);
            if (trackInfoAlbum != null && trackInfoAlbum.length() > 0)
            {
                if (view != null)
                    view.setVisibility(0);
                if (view1 != null)
                    view1.setVisibility(0);
                if (textview != null)
                {
                    textview.setText(trackInfoAlbum);
                    textview.setVisibility(0);
                }
            } else
            {
                if (view != null)
                    view.setVisibility(8);
                if (view1 != null)
                    view1.setVisibility(8);
                if (textview != null)
                    textview.setVisibility(8);
            }
            view = trackInfoView.findViewById(com.mivorio.dev666623.app682680.R.id.year_heading);
            view1 = trackInfoView.findViewById(com.mivorio.dev666623.app682680.R.id.year_line);
            textview = (TextView)trackInfoView.findViewById(com.mivorio.dev666623.app682680.R.id.year_text);
            if (trackInfoYear != null && trackInfoYear.length() > 0)
            {
                if (view != null)
                    view.setVisibility(0);
                if (view1 != null)
                    view1.setVisibility(0);
                if (textview != null)
                {
                    textview.setText(trackInfoYear);
                    textview.setVisibility(0);
                }
            } else
            {
                if (view != null)
                    view.setVisibility(8);
                if (view1 != null)
                    view1.setVisibility(8);
                if (textview != null)
                    textview.setVisibility(8);
            }
            view = trackInfoView.findViewById(com.mivorio.dev666623.app682680.R.id.shoutcast_heading);
            view1 = trackInfoView.findViewById(com.mivorio.dev666623.app682680.R.id.shoutcast_line);
            textview = (TextView)trackInfoView.findViewById(com.mivorio.dev666623.app682680.R.id.shoutcast_text);
            if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0)
            {
                if (view != null)
                    view.setVisibility(0);
                if (view1 != null)
                    view1.setVisibility(0);
                if (textview != null)
                {
                    textview.setText(trackInfoShoutcast);
                    textview.setVisibility(0);
                }
            } else
            {
                if (view != null)
                    view.setVisibility(8);
                if (view1 != null)
                    view1.setVisibility(8);
                if (textview != null)
                    textview.setVisibility(8);
            }
            View view2 = trackInfoView.findViewById(com.mivorio.dev666623.app682680.R.id.description_heading);
            view = trackInfoView.findViewById(com.mivorio.dev666623.app682680.R.id.description_line);
            textview = (TextView)trackInfoView.findViewById(com.mivorio.dev666623.app682680.R.id.description_text);
            if (trackInfoDescription != null && trackInfoDescription.length() > 0)
            {
                if (view2 != null)
                    view2.setVisibility(0);
                if (view != null)
                    view.setVisibility(0);
                if (textview != null)
                {
                    textview.setText(trackInfoDescription);
                    textview.setVisibility(0);
                    // The saved scroll offset is applied in a post, so it runs after the text has
                    // been laid out.
                    final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(com.mivorio.dev666623.app682680.R.id.scrollview);
                    if (scrollView != null)
                        scrollView.post(new Runnable() {

                            @Override
                            public final void run()
                            {
                                scrollView.scrollTo(0, trackInfoScrollY);
                            }

                        }
);
                }
            } else
            {
                if (view2 != null)
                    view2.setVisibility(8);
                if (view != null)
                    view.setVisibility(8);
                if (textview != null)
                    textview.setVisibility(8);
            }
            return;
        }
        if (i == 3)
        {
            // Live streams use StreamInfoTask unless their uri is lastBadHtml, in which case the
            // dialog shows without metadata. Assets use AssetInfoTask on an opened file
            // descriptor, and everything else uses RemoteInfoTask. The running task is kept in
            // pendingTask so cancel and onDestroy can stop it.
            final AudioItem pending = pendingTrackItem;
            if (pending != null)
            {
                if (pending.type.isLiveStream())
                {
                    if (hasNewHtml(pending.uri))
                    {
                        pendingTrackItem = pending;
                        StreamInfoTask streaminfotask = new StreamInfoTask(new Radio191292TrackLoadHandler(this, pending));
                        pendingTask = streaminfotask;
                        streaminfotask.execute(new String[] {
                                pending.uri
                        });
                        return;
                    }
                    showTrackInfo(pending, TrackInfo2.empty());
                    return;
                }
                pendingTrackItem = pending;
                TrackInfoCallback listener = new Radio191292TrackInfoHandler(this, pending);
                if (pending.isAsset())
                {
                    AssetInfoTask assetinfotask = new AssetInfoTask(listener);
                    pendingTask = assetinfotask;
                    try
                    {
                        String s2 = pending.uri;
                        String s1 = playlist != null ? playlist.folder : null;
                        // The asset path prefixes the playlist folder when it is non-empty. For
                        // example, folder "sounds" and uri "a.ogg" open "sounds/a.ogg", and a null
                        // or empty folder opens the uri itself.
                        String path = s1 != null && !"".equals(s1) ? s1 + "/" + s2 : s2;
                        assetinfotask.execute(new AssetFileDescriptor[] {
                                getAssets().openFd(path)
                        });
                        return;
                    }
                    catch (IOException e)
                    {
                        // When the asset can't be opened, the lookup state is cleared and a
                        // fallback runnable is posted in place of the task result.
                        e.printStackTrace();
                        pendingTask = null;
                        pendingTrackItem = null;
                        if (handler != null)
                            handler.post(new Radio191292TrackInfoFallback(this, pending));
                        return;
                    }
                }
                RemoteInfoTask remoteinfotask = new RemoteInfoTask(listener);
                pendingTask = remoteinfotask;
                remoteinfotask.execute(new String[] {
                        pending.uri
                });
                return;
            }
            // With nothing pending, for example after a restore, the progress dialog is removed
            // and a toast says so.
            if (handler != null)
                handler.post(new Radio191292TrackInfoErrorToast(this));
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu)
    {
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Request codes are the context-menu groups that requestSetAsSound used. A granted first
     * result (0) runs setItemAsSound on the stored row with the converted type, where group 3
     * becomes type 4. A denied or empty result does nothing, and the pending pair is cleared in
     * every case, including codes the superclass handles.
     */
    @Override
    public void onRequestPermissionsResult(int i, String as[], int ai[])
    {
        switch (i)
        {
        case 1:
            if (ai.length > 0 && ai[0] == 0)
                setItemAsSound(pendingPermissionTarget, 1);
            break;

        case 2:
            if (ai.length > 0 && ai[0] == 0)
                setItemAsSound(pendingPermissionTarget, 2);
            break;

        case 3:
            if (ai.length > 0 && ai[0] == 0)
                setItemAsSound(pendingPermissionTarget, 4);
            break;

        default:
            super.onRequestPermissionsResult(i, as, ai);
            break;
        }
        pendingPermissionType = -1;
        pendingPermissionTarget = -1;
    }

    /**
     * Coming back from the background with an expandable playlist re-reads the manager's stored
     * status. After an expansion, the list is expanded again; after a save, it is reloaded with a
     * one-day maximum age. Any other status leaves the list as it is.
     */
    @Override
    protected void onRestart()
    {
        super.onRestart();
        if (playlistExpandable) {
            AdHelper.resume();
            PlaylistStatus playliststatus = Radio191292_PlaylistManager.readStatus(this);
            if (playliststatus == PlaylistStatus.EXPANDED) {
                expandPlaylist();
                return;
            }
            if (playliststatus == PlaylistStatus.SAVED) {
                loadPlaylist(86400000L);
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle bundle)
    {
        super.onRestoreInstanceState(bundle);
    }

    @Override
    protected void onResume()
    {
        super.onResume();
    }

    /**
     * Marks that the activity is being kept across a configuration change; onPause clears the
     * mark.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance()
    {
        retainingConfig = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Every key written here is read back in onCreate. pendingTrackItem is stored only when a
     * lookup is pending, so its absence restores as null.
     */
    @Override
    public void onSaveInstanceState(Bundle bundle)
    {
        super.onSaveInstanceState(bundle);
        if (pendingTrackItem != null)
            bundle.putParcelable("GettingTrackInfo", pendingTrackItem);
        bundle.putString("LastBad7Html", lastBadHtml);
        bundle.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The scroll offset is taken from the live view only while the dialog is showing.
        // Otherwise no offset is written, and onCreate falls back to 0.
        if (showingTrackInfo && trackInfoView != null)
        {
            View view = trackInfoView.findViewById(com.mivorio.dev666623.app682680.R.id.scrollview);
            if (view != null)
            {
                trackInfoScrollY = view.getScrollY();
                bundle.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        bundle.putString("TrackInfoTitle", trackInfoTitle);
        bundle.putString("TrackInfoAlbum", trackInfoAlbum);
        bundle.putString("TrackInfoArtist", trackInfoArtist);
        bundle.putString("TrackInfoYear", trackInfoYear);
        bundle.putString("TrackInfoShoutcast", trackInfoShoutcast);
        bundle.putString("TrackInfoDescription", trackInfoDescription);
        bundle.putBoolean("StartProgressWhenActionReady", progressWhenReady);
        bundle.putBoolean("NeedRefreshAction", needRefreshAction);
        bundle.putBoolean("PlaylistIsExpandable", playlistExpandable);
        bundle.putString("StatusText", statusText);
    }

    /**
     * Binds the playback service (START action) and the cache service. bindRequested blocks a
     * second bind while the first connection is pending, and onStop clears it together with
     * serviceBound. Each receiver is created and registered only when null, mirroring onStop's
     * unregister-and-null, so each start registers each receiver once. The final refresh uses the
     * last connected service reference, which onStop does not clear.
     */
    @Override
    protected void onStart()
    {
        super.onStart();
        playbackMode = PodcastPreferences.getPlayerType(this);
        if (!serviceBound && !bindRequested)
        {
            bindRequested = true;
            Intent intent = new Intent("com.mivorio.dev666623.app682680.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.mivorio.dev666623.app682680.extra.PLAYER_TYPE", 3);
            bindService(intent, audioConnection, 1);
            // BIND_AUTO_CREATE creates the service if it isn't running. The audio bind's flag 1 is
            // the same constant.
            bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
        }
        if (audioServiceReceiver == null)
        {
            IntentFilter intentfilter = new IntentFilter("com.mivorio.dev666623.app682680.broadcast.STATE_CHANGED");
            intentfilter.addAction("com.mivorio.dev666623.app682680.broadcast.NOW_PLAYING_TEXT_CHANGED");
            intentfilter.addAction("com.mivorio.dev666623.app682680.broadcast.POSITION_CHANGED");
            intentfilter.addAction("com.mivorio.dev666623.app682680.broadcast.TRACK_CHANGED");
            intentfilter.addAction("com.mivorio.dev666623.app682680.broadcast.ERROR");
            intentfilter.addCategory("android.intent.category.DEFAULT");
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null)
                broadcastManager.registerReceiver(audioServiceReceiver, intentfilter);
        }
        if (setRingtoneReceiver == null)
        {
            IntentFilter intentfilter = new IntentFilter("com.mivorio.dev666623.app682680.SetRingtoneService.RINGTONE_SET");
            intentfilter.addAction("com.mivorio.dev666623.app682680.SetRingtoneService.ERROR");
            intentfilter.addCategory("android.intent.category.DEFAULT");
            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null)
                broadcastManager.registerReceiver(setRingtoneReceiver, intentfilter);
        }
        if (playlistManagerReceiver == null)
        {
            IntentFilter intentfilter1 = new IntentFilter("com.mivorio.dev666623.app682680.Radio191292.PlaylistManager.broadcast.PLAYLIST_LOADED");
            intentfilter1.addAction("com.mivorio.dev666623.app682680.Radio191292.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            intentfilter1.addAction("com.mivorio.dev666623.app682680.Radio191292.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intentfilter1.addAction("com.mivorio.dev666623.app682680.Radio191292.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            intentfilter1.addAction("com.mivorio.dev666623.app682680.Radio191292.PlaylistManager.broadcast.ERROR");
            intentfilter1.addCategory("android.intent.category.DEFAULT");
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null)
                broadcastManager.registerReceiver(playlistManagerReceiver, intentfilter1);
        }
        refreshPlaybackUi();
    }

    /**
     * Saves an expandable playlist unless the manager is already saving or expanding. It then
     * cancels the cache task, unbinds only the connections that completed, unregisters the three
     * receivers, and drops cached views so the next start looks them up again. The spinner is
     * stopped last.
     */
    @Override
    protected void onStop()
    {
        super.onStop();
        if (playlistExpandable && !Radio191292_PlaylistManager.isSavingOrExpanding(this))
            savePlaylist();
        if (cacheTask != null)
        {
            cacheTask.cancel(true);
            cacheTask = null;
        }
        if (cacheBound)
        {
            unbindService(cacheConnection);
            cacheBound = false;
        }
        if (serviceBound)
        {
            unbindService(audioConnection);
            serviceBound = false;
            bindRequested = false;
        }
        if (audioServiceReceiver != null)
        {
            broadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }
        if (setRingtoneReceiver != null)
        {
            broadcastManager.unregisterReceiver(setRingtoneReceiver);
            setRingtoneReceiver = null;
        }
        if (playlistManagerReceiver != null)
        {
            broadcastManager.unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }
        trackTitleView = null;
        seekBar = null;
        stopRefreshProgress();
    }

    /**
     * i colors the control bar's background unless it is -1. j goes to applyToolbarColor, where -1
     * means deriving the color from the theme.
     */
    @Override
    protected void onToolbarSwatchReady(int i, int j)
    {
        if (i != -1)
        {
            swatchColor = i;
            LinearLayout linearlayout = (LinearLayout)findViewById(com.mivorio.dev666623.app682680.R.id.music_controls);
            if (linearlayout != null)
                linearlayout.setBackgroundColor(swatchColor);
        }
        applyToolbarColor(j);
    }

    @Override
    protected void onUserLeaveHint()
    {
    }

    /**
     * The hook through which the base class sets the layout, which must contain the list, the
     * controls stub and the ad container used in onCreate.
     */
    @Override
    protected void setContentView()
    {
        setContentView(com.mivorio.dev666623.app682680.R.layout.audio_main);
    }

    private static boolean defaultEnabled = true;
    /**
     * Shared by all instances; isParentReachable asks it about the "material" parent.
     */
    private static MivorioActivity.ParentChecker themeHelper = new MivorioActivity.ParentChecker();

    /**
     * A stream uri for which no info is fetched. hasNewHtml compares against it, and it is saved
     * across recreation. volatile makes writes from other threads visible to the main thread.
     */
    volatile String lastBadHtml;

    /**
     * Set when the playback connection completes and kept after unbinding until onDestroy.
     */
    private AudioService audioService;

    private View trackInfoView;

    /**
     * Whether the playlist goes through the manager service. It decides loading in onCreate,
     * saving in onStop and reloading in onRestart.
     */
    private boolean playlistExpandable;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    private boolean retainingConfig;
    private MenuItem refreshMenuItem;
    private BlinkTimer blinker;
    /**
     * Set when the spinner was requested before the refresh menu item existed.
     */
    private boolean progressWhenReady;
    /**
     * Whether the options menu keeps the refresh item.
     */
    private boolean needRefreshAction;
    /**
     * The last text given to setTrackTitle, restored on recreation.
     */
    private String statusText;
    private AudioServiceReceiver audioServiceReceiver;

    /**
     * The context-menu group (1 to 3) of a set-as-sound request awaiting permission, or -1.
     */
    private int pendingPermissionType;
    /**
     * The row of that request, or -1.
     */
    private int pendingPermissionTarget;
    /**
     * Whether row 0 should start once both the playlist and the service are present.
     */
    private boolean shouldAutoPlay;
    private AudioCacheService audioCacheService;
    private boolean cacheBound;
    /**
     * The screen's playlist. After a matching connection or handoff, it is the same object the
     * service plays.
     */
    private Playlist playlist;
    private Radio191292.CacheSyncTask cacheTask;
    private PlayerType playbackMode;
    private CacheSession playbackConnector;
    private SeekBar seekBar;
    /**
     * Looked up lazily. It is the blink target and the host for progressUpdater when there is no
     * seek bar.
     */
    private TextView timeCurrentView;
    /**
     * A null value makes refreshPlaybackUi take the title from the service.
     */
    private TextView trackTitleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageButton stopButton;
    private Toast toast;
    int appNameId;
    /**
     * The vertical scroll of the track-info text, captured on save and applied in onPrepareDialog.
     */
    int trackInfoScrollY;
    private int toolbarTextColor;
    private int toolbarColor;
    /**
     * The title shown in dialog 2. This and the following info fields are filled by fillTrackInfo
     * and saved across recreation.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * The item whose info dialog 3 is fetching. It is non-null only while a lookup is wanted or
     * running.
     */
    AudioItem pendingTrackItem;
    /**
     * The running info lookup, kept so that cancelling the dialog or destroying the activity can
     * stop it.
     */
    TrackInfoTask pendingTask;
    /**
     * True only between the playback connection's connect callback and either a disconnect or
     * onStop.
     */
    private boolean serviceBound;
    /**
     * True from the moment a playback bind is issued until onStop unbinds, blocking duplicate
     * binds.
     */
    private boolean bindRequested;
    /**
     * Whether dialog 2 should be showing. It is cleared by its OK or cancel, and a true value
     * forces a fresh playlist load on recreation.
     */
    boolean showingTrackInfo;
    private boolean ringtoneAllowed;
    private boolean notificationAllowed;
    private boolean alarmAllowed;
    private boolean shareAllowed;
    private boolean shareMenuShown;
    /**
     * The visibility the next blink tick applies: true shows the time text, false hides it.
     */
    private boolean blinkVisible;
    private final Handler handler;
    private int lastRotation;
    /**
     * A row to auto-play from the launch intent, or -1 for none.
     */
    private int autoPlayTrack;
    private ServiceConnection audioConnection;
    private ServiceConnection cacheConnection;
    private LocalBroadcastManager broadcastManager;
    private PlaylistManagerReceiver playlistManagerReceiver;
    private SetRingtoneReceiver setRingtoneReceiver;
    private int swatchColor;
    /**
     * The self-reposting one-second poller built in the constructor.
     */
    private Runnable progressUpdater;
}
