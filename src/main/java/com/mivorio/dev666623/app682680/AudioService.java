package com.mivorio.dev666623.app682680;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

/**
 * The player every station binds to and commands.
 */
public class AudioService extends Service {
    /** The running service, for the playlist managers' callbacks; null when none runs. */
    private static volatile AudioService runningService;

    private Playlist playlist;

    /**
     * A manager loaded a playlist: the running service takes it when it plays that playlist.
     */
    static void onPlaylistLoaded(Playlist loaded) {
        AudioService service = runningService;
        if (service != null && loaded != null && loaded.matches(service.playlist)) {
            loaded.setCurrentIndex(service.playlist.getCurrentIndex());
            service.playlist = loaded;
        }
    }

    /**
     * A manager expanded the given playlist anew; the station hands the result to the service
     * (setPlaylist) when it gets the PLAYLIST_EXPANDED broadcast.
     */
    static void onPlaylistExpanded(Playlist previous) {
    }

    @Override
    public void onCreate() {
        super.onCreate();
        runningService = this;
    }

    @Override
    public void onDestroy() {
        runningService = null;
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
