package com.mivorio.dev666623.app682680;

import android.app.IntentService;
import android.app.Notification;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;

/**
 * Writes the map AudioCacheService registered under FILENAME to that file in the app's private
 * files and broadcasts SAVED; otherwise ERROR (no map registered, or the write failed), or
 * CANCELLED when the service was destroyed before the write. Each reply carries FILENAME.
 */
public class AudioCacheSaver extends IntentService {
    static final String EXTRA_FILENAME = "com.mivorio.dev666623.app682680.extra.FILENAME";

    /**
     * Set by onDestroy on the main thread and read on the worker thread.
     */
    private volatile boolean cancelled;

    public AudioCacheSaver() {
        super("AudioCacheSaver");
    }

    /**
     * The notification of the saver and the updater while they run in the foreground, on the
     * channel AudioCacheService creates.
     */
    static Notification buildNotification(Context context) {
        // The channel id must match the channel AudioCacheService creates.
        return new NotificationCompat.Builder(context, "audio_cache")
                .setContentTitle(context.getString(R.string.app_name))
                .setSmallIcon(android.R.drawable.stat_notify_sync)
                .setOnlyAlertOnce(true)
                .setShowWhen(false)
                .build();
    }

    /**
     * Started with startForegroundService, so every start enters the foreground at once.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Called on every start, before the intent is queued. A service started with
        // startForegroundService must call startForeground soon, or the system stops the app.
        startForeground(R.id.audio_cache_saver_notification, buildNotification(this));
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    public void onDestroy() {
        cancelled = true;
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String filename = intent.getStringExtra(EXTRA_FILENAME);
        AudioCacheMap map = AudioCacheService.getCacheMap(filename);
        String action = "com.mivorio.dev666623.app682680.AudioCacheSaver.broadcast.SAVED";
        // No map registered under the name means there is nothing to write, which is reported as
        // ERROR.
        if (map == null) {
            action = "com.mivorio.dev666623.app682680.AudioCacheSaver.broadcast.ERROR";
        } else if (cancelled) {
            action = "com.mivorio.dev666623.app682680.AudioCacheSaver.broadcast.CANCELLED";
        } else {
            try {
                // Changes made after save has built its text are not in the file.
                map.save(this, filename);
            } catch (IOException e) {
                e.printStackTrace();
                action = "com.mivorio.dev666623.app682680.AudioCacheSaver.broadcast.ERROR";
            }
        }
        Intent send = new Intent(action);
        send.addCategory(Intent.CATEGORY_DEFAULT);
        send.putExtra(EXTRA_FILENAME, filename);
        LocalBroadcastManager.getInstance(this).sendBroadcast(send);
    }
}
