package com.mivorio.dev666623.app682680;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Records a finished download in a cache map file that is not the current one: in the map
 * AudioCacheService registered under AUDIO_CACHE_FILENAME, else in the one saved in that file (an
 * empty map if there is none), the item KEY gets PATH's file name, the downloaded mark and state
 * DOWNLOADED, and the map is written to the file. It broadcasts SAVED, ERROR, or CANCELLED when
 * the service was destroyed first, each with the request's extras (KEY, PATH, AUTOPLAY,
 * AUTOPLAY_INTENT ...).
 */
public class AudioCacheUpdater extends IntentService {
    private volatile boolean cancelled;

    public AudioCacheUpdater() {
        super("AudioCacheUpdater");
    }

    /**
     * Started with startForegroundService, so every start enters the foreground at once.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Called on every start, before the intent is queued, as startForegroundService requires.
        startForeground(R.id.audio_cache_updater_notification, AudioCacheSaver.buildNotification(this));
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    public void onDestroy() {
        cancelled = true;
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String filename = intent.getStringExtra("com.mivorio.dev666623.app682680.extra.AUDIO_CACHE_FILENAME");
        String key = intent.getStringExtra("com.mivorio.dev666623.app682680.extra.KEY");
        String path = intent.getStringExtra("com.mivorio.dev666623.app682680.extra.PATH");
        String action = "com.mivorio.dev666623.app682680.AudioCacheUpdater.broadcast.SAVED";
        try {
            // The registered map is preferred, so the copy in memory gets the update and is the
            // one written.
            AudioCacheMap map = AudioCacheService.getCacheMap(filename);
            if (map == null) {
                try {
                    map = AudioCacheMap.load(this, filename);
                } catch (FileNotFoundException e) {
                    // With no saved file, the item goes into a new map that has no callbacks.
                    map = new AudioCacheMap(null);
                }
            }
            if (cancelled) {
                action = "com.mivorio.dev666623.app682680.AudioCacheUpdater.broadcast.CANCELLED";
            } else {
                // The status is set last, so a listener told of DOWNLOADED finds the file name and
                // the mark already set.
                map.setItemFilename(key, new File(path).getName());
                map.setItemDownloaded(key, true);
                map.setItemStatus(key, CacheItem.CacheState.DOWNLOADED);
                map.save(this, filename);
            }
        } catch (IOException e) {
            e.printStackTrace();
            action = "com.mivorio.dev666623.app682680.AudioCacheUpdater.broadcast.ERROR";
        }
        Intent send = new Intent(action);
        send.addCategory(Intent.CATEGORY_DEFAULT);
        // All request extras are echoed, so the receiver gets KEY, PATH and the autoplay extras
        // back.
        send.putExtras(intent.getExtras());
        LocalBroadcastManager.getInstance(this).sendBroadcast(send);
    }
}
