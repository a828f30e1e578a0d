/*
 * Stations command the player with start intents (PLAY, PAUSE, STOP, NEXT, PREVIOUS) and read its
 * state through the bound ServiceBinder. Each change goes out as a local broadcast: TRACK_CHANGED,
 * STATE_CHANGED, NOW_PLAYING_TEXT_CHANGED, POSITION_CHANGED or ERROR. play releases the old
 * MediaPlayer and chooses a source: an asset descriptor, a downloaded file from the audio cache
 * map, or the track's address. It then prepares asynchronously; onPrepared starts playback and
 * onCompletion moves on. When a PLAY names a playlist the service does not hold, the service fires
 * the station's load intent and waits. The static runningService lets onPlaylistLoaded hand the
 * loaded playlist back.
 */
package com.mivorio.dev666623.app682680;

import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.IBinder;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.IOException;

/**
 * The player every station binds to and commands: it plays the current track of the playlist it
 * is given, with android.media.MediaPlayer, and reports through local broadcasts.
 */
public class AudioService extends Service implements MediaPlayer.OnPreparedListener,
        MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener {
    /**
     * Sent as name() in the STATE extra of STATE_CHANGED, so renaming a constant changes what
     * receivers get.
     */
    public enum PlaybackState { Preparing, Playing, Paused, Stopped }

    /**
     * Prefixes that are joined with a suffix; for example, ACTION + "PLAY" is the PLAY action that
     * onStartCommand matches.
     */
    private static final String ACTION = "com.mivorio.dev666623.app682680.audio.action.";
    private static final String EXTRA = "com.mivorio.dev666623.app682680.extra.";
    private static final String BROADCAST = "com.mivorio.dev666623.app682680.broadcast.";
    /** The audio cache file every station selects. */
    private static final String CACHE_FILE = "audio_cache.dat";

    /** The running service, for the playlist managers' callbacks; null when none runs. */
    private static volatile AudioService runningService;

    /** The kind of player a station asked for; the stations use 3. */
    int playerType;

    private Playlist playlist;
    private MediaPlayer player;
    /**
     * Every change goes through setState, so each one is also broadcast.
     */
    private PlaybackState state = PlaybackState.Stopped;
    private boolean autoStart;
    /**
     * Never null: setNowPlayingText turns null into "".
     */
    private String nowPlayingText = "";
    /** A PLAY that waits for its playlist to be loaded: the playlist id and track index. */
    private String pendingPlaylistId;
    /**
     * -1 when no index was given. play ignores an index the playlist does not accept.
     */
    private int pendingTrackIndex = -1;

    /**
     * A manager loaded a playlist: the running service takes it when it plays that playlist, or
     * waits for it to play a track of it.
     */
    static void onPlaylistLoaded(Playlist loaded) {
        // The volatile field is read once, so the checks and the calls below all use the same
        // instance.
        AudioService service = runningService;
        if (service == null || loaded == null) {
            return;
        }
        // A waiting PLAY wins: the loaded playlist replaces the current one and the waiting index
        // is played.
        if (loaded.id != null && loaded.id.equals(service.pendingPlaylistId)) {
            service.pendingPlaylistId = null;
            service.playlist = loaded;
            service.play(service.pendingTrackIndex);
        } else if (loaded.matches(service.playlist)) {
            // The current index is copied to the reloaded playlist, so swapping it in does not
            // move the playing track.
            loaded.setCurrentIndex(service.playlist.getCurrentIndex());
            service.playlist = loaded;
        }
    }

    /**
     * A manager expanded a playlist into the given one; the station hands it to the service
     * (setPlaylist) when it gets the PLAYLIST_EXPANDED broadcast.
     */
    static void onPlaylistExpanded(Playlist expanded) {
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Cleared again in onDestroy. Between the two, the static callbacks reach this instance.
        runningService = this;
    }

    @Override
    public void onDestroy() {
        // Cleared first, so a playlist callback during teardown finds no service to act on.
        runningService = null;
        releasePlayer();
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return new ServiceBinder<AudioService>(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A null intent leaves action null; no branch matches, and the call only returns
        // START_NOT_STICKY.
        String action = intent != null ? intent.getAction() : null;
        if (getPlayAction().equals(action)) {
            onPlay(intent);
        } else if (getPauseAction().equals(action)) {
            // PAUSE acts only while Playing. In Preparing, Paused or Stopped it does nothing.
            if (player != null && state == PlaybackState.Playing) {
                player.pause();
                setState(PlaybackState.Paused);
                broadcastPosition();
            }
        } else if (getStopAction().equals(action)) {
            stopPlayback();
        } else if (getNextAction().equals(action)) {
            if (playlist != null) {
                // The old index is kept so that playIfMoved restarts only when advance or previous
                // actually changed the track.
                int index = playlist.getCurrentIndex();
                playlist.advance(Playlist.AdvanceMode.MANUAL);
                playIfMoved(index);
            }
        } else if (getPreviousAction().equals(action)) {
            if (playlist != null) {
                int index = playlist.getCurrentIndex();
                playlist.previous();
                playIfMoved(index);
            }
        }
        // The system does not recreate the service after killing it, unless starts are still
        // pending.
        return START_NOT_STICKY;
    }

    private void onPlay(Intent intent) {
        // Without a PLAYER_TYPE extra, the previous value is kept.
        playerType = intent.getIntExtra(EXTRA + "PLAYER_TYPE", playerType);
        int index = intent.getIntExtra(EXTRA + "TRACK_INDEX", -1);
        String playlistId = intent.getStringExtra(EXTRA + "PLAYLIST_ID");
        PendingIntent loadIntent = intent.getParcelableExtra(EXTRA + "PLAYLIST_LOAD_INTENT");
        // The service waits for a load only when the PLAY names a playlist, carries a load intent,
        // and the playlist differs from the one held (or none is held).
        if (playlistId != null && loadIntent != null
                && (playlist == null || !playlistId.equals(playlist.id))) {
            // The station is gone: its manager loads the playlist, and onPlaylistLoaded plays it.
            pendingPlaylistId = playlistId;
            pendingTrackIndex = index;
            String title = intent.getStringExtra(EXTRA + "TITLE");
            // The title shows as now-playing text while the playlist loads.
            setNowPlayingText(title != null ? title : "");
            try {
                loadIntent.send();
            } catch (PendingIntent.CanceledException e) {
                // With the load intent cancelled, nothing would ever load, so the waiting request
                // is dropped and reported.
                pendingPlaylistId = null;
                broadcastError(e.toString());
            }
        } else if (state == PlaybackState.Paused && (index == -1 || playlist.isCurrentIndex(index))) {
            player.start();
            setState(PlaybackState.Playing);
        } else {
            // Falls back to the current index, then to -1. For example, no index with current
            // index 3 plays 3; with no playlist, play(-1) returns at once.
            play(index != -1 ? index : playlist != null ? playlist.getCurrentIndex() : -1);
        }
    }

    private void playIfMoved(int previousIndex) {
        if (playlist.getCurrentIndex() != previousIndex) {
            play(playlist.getCurrentIndex());
        }
    }

    /**
     * Starts the playlist's track at the index: Preparing, then Playing once the player is ready.
     */
    private void play(int index) {
        // Without a playlist or a valid index, nothing changes: the old player keeps playing.
        if (playlist == null || !playlist.isValidIndex(index)) {
            return;
        }
        // Only one MediaPlayer exists at a time. Releasing the old one also stops its callbacks
        // from reaching this service.
        releasePlayer();
        playlist.setCurrentIndex(index);
        AudioItem item = playlist.getItem(index);
        // Sent before the source is opened, so stations move their selection even when this track
        // then fails.
        LocalBroadcastManager.getInstance(this).sendBroadcast(new Intent(BROADCAST + "TRACK_CHANGED")
                .putExtra(EXTRA + "TRACK_INDEX", index));
        setNowPlayingText(item.title);
        player = new MediaPlayer();
        player.setAudioStreamType(AudioManager.STREAM_MUSIC);
        player.setOnPreparedListener(this);
        player.setOnCompletionListener(this);
        player.setOnErrorListener(this);
        try {
            // Only remote tracks look in the cache. An asset or live stream leaves cachedFile
            // null.
            String cachedFile = item.isDownloadable() ? getCachedFile(item.uri) : null;
            if (item.isAsset()) {
                AssetFileDescriptor fd = getAssets().openFd(item.getAssetPath(playlist.folder));
                player.setDataSource(fd.getFileDescriptor(), fd.getStartOffset(), fd.getLength());
                // MediaPlayer does not need the descriptor kept open after setDataSource returns,
                // so it is closed here.
                fd.close();
            } else if (cachedFile != null) {
                player.setDataSource(cachedFile);
            } else {
                player.setDataSource(item.uri);
            }
            // Set before prepareAsync, so a PAUSE that arrives while preparing is ignored.
            setState(PlaybackState.Preparing);
            player.prepareAsync();
        } catch (IOException | RuntimeException e) {
            // Any failure to open the source leaves no player and the state Stopped, and the error
            // names the track.
            releasePlayer();
            setState(PlaybackState.Stopped);
            broadcastError(getString(R.string.error_playing_track, item.title));
        }
    }

    /** The downloaded file the audio cache the stations select holds for the address, or null. */
    private static String getCachedFile(String uri) {
        // Null until AudioCacheService holds a map under CACHE_FILE. In that case every remote
        // track streams from its address.
        AudioCacheMap cache = AudioCacheService.getCacheMap(CACHE_FILE);
        String path = cache != null && cache.isCached(uri) ? cache.getFilePath(uri) : null;
        // A marked item whose file is gone from disk gives null, so the track plays from its
        // address instead.
        return path != null && new File(path).exists() ? path : null;
    }

    @Override
    public void onPrepared(MediaPlayer mp) {
        // Reached only through prepareAsync in play, so the state here is Preparing.
        mp.start();
        setState(PlaybackState.Playing);
        broadcastPosition();
    }

    /**
     * At a track's end: the same track again under ONE_TRACK, else the next one, or a stop at the
     * end of the list.
     */
    @Override
    public void onCompletion(MediaPlayer mp) {
        // Under ONE_TRACK the same index restarts. Otherwise an advance that leaves the index
        // unchanged means the list has ended, and playback stops.
        int index = playlist.getCurrentIndex();
        if (playlist.repeatMode == Playlist.RepeatMode.ONE_TRACK) {
            play(index);
            return;
        }
        playlist.advance(Playlist.AdvanceMode.MANUAL);
        if (playlist.getCurrentIndex() != index) {
            play(playlist.getCurrentIndex());
        } else {
            stopPlayback();
        }
    }

    @Override
    public boolean onError(MediaPlayer mp, int what, int extra) {
        // Read before the player is released, so the error can name the track.
        AudioItem item = getCurrentItem();
        releasePlayer();
        setState(PlaybackState.Stopped);
        broadcastError(getString(R.string.error_playing_track, item != null ? item.title : ""));
        // Returning true marks the error as handled, so MediaPlayer does not call onCompletion
        // afterwards.
        return true;
    }

    void stopPlayback() {
        releasePlayer();
        setState(PlaybackState.Stopped);
    }

    private void releasePlayer() {
        // Calling this again does nothing, so play, onError, stopPlayback and onDestroy can all
        // call it.
        if (player != null) {
            player.release();
            player = null;
        }
    }

    private void setState(PlaybackState newState) {
        state = newState;
        // The player type goes with each state, so a station can tell which kind of player
        // reported.
        LocalBroadcastManager.getInstance(this).sendBroadcast(new Intent(BROADCAST + "STATE_CHANGED")
                .putExtra(EXTRA + "STATE", newState.name()).putExtra(EXTRA + "PLAYER_TYPE", playerType));
    }

    private void setNowPlayingText(String text) {
        nowPlayingText = text != null ? text : "";
        LocalBroadcastManager.getInstance(this).sendBroadcast(new Intent(BROADCAST + "NOW_PLAYING_TEXT_CHANGED")
                .putExtra(EXTRA + "NOW_PLAYING_TEXT", nowPlayingText));
    }

    private void broadcastPosition() {
        // The position is -1 unless a track is Playing or Paused.
        LocalBroadcastManager.getInstance(this).sendBroadcast(new Intent(BROADCAST + "POSITION_CHANGED")
                .putExtra(EXTRA + "SEEK_POSITION", getPosition()));
    }

    private void broadcastError(String message) {
        LocalBroadcastManager.getInstance(this).sendBroadcast(new Intent(BROADCAST + "ERROR")
                .putExtra(EXTRA + "ERROR_MESSAGE", message));
    }

    Playlist getPlaylist() {
        return playlist;
    }

    /**
     * Takes a station's playlist; with auto-start on, its current track starts at once.
     */
    void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
        // Auto-start acts only when nothing is playing, so handing over a playlist never
        // interrupts a track.
        if (autoStart && state == PlaybackState.Stopped && playlist != null) {
            play(playlist.getCurrentIndex());
        }
    }

    void setAutoStart(boolean autoStart) {
        this.autoStart = autoStart;
    }

    AudioItem getCurrentItem() {
        return playlist != null ? playlist.getCurrentItem() : null;
    }

    Playlist.ShuffleMode getShuffleMode() {
        // SEQUENTIAL is reported when no playlist is held.
        return playlist != null ? playlist.shuffleMode : Playlist.ShuffleMode.SEQUENTIAL;
    }

    void setRepeatMode(Playlist.RepeatMode mode) {
        // Without a playlist the mode is dropped and not kept for a later one.
        if (playlist != null) {
            playlist.repeatMode = mode;
        }
    }

    PlaybackState getPlaybackState() {
        return state;
    }

    boolean isPlaying() {
        return state == PlaybackState.Playing;
    }

    boolean isPaused() {
        return state == PlaybackState.Paused;
    }

    boolean isStopped() {
        return state == PlaybackState.Stopped;
    }

    /** Whether the current track is a live stream. */
    boolean isStreaming() {
        AudioItem item = getCurrentItem();
        return item != null && item.type.isLiveStream();
    }

    boolean hasCurrentTrack() {
        // False when Stopped, even if the playlist still has a current item.
        return state != PlaybackState.Stopped && getCurrentItem() != null;
    }

    /** The position in ms, or -1 when no track is ready. */
    int getPosition() {
        // While Preparing or Stopped, the player may not have a position yet, so -1 is returned.
        return player != null && (state == PlaybackState.Playing || state == PlaybackState.Paused)
                ? player.getCurrentPosition() : -1;
    }

    String getNowPlayingText() {
        return nowPlayingText;
    }

    /**
     * The same strings build the stations' intents and are matched in onStartCommand, so both
     * sides stay in step.
     */
    String getPlayAction() {
        return ACTION + "PLAY";
    }

    String getPauseAction() {
        return ACTION + "PAUSE";
    }

    String getStopAction() {
        return ACTION + "STOP";
    }

    String getNextAction() {
        return ACTION + "NEXT";
    }

    String getPreviousAction() {
        return ACTION + "PREVIOUS";
    }
}
