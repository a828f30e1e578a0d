/*
 * An IntentService handles each start on one worker thread, one request at a time. The main
 * thread's onDestroy sets the cancelled flag, and the worker checks it only after the read, so a
 * map read after destruction is never registered. The outcome reaches the app only as a local
 * broadcast with the default category. The reply echoes the request's extras, so a receiver can
 * tell which load it answers and whether to merge.
 */
package com.mivorio.dev666623.app682680;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Reads the audio cache map saved under FILENAME, registers it with AudioCacheService under that
 * name and broadcasts LOADED; otherwise FILE_NOT_FOUND, ERROR, or CANCELLED when the service was
 * destroyed during the read. Each reply carries the request's FILENAME and MERGE_AND_DELETE.
 */
public class AudioCacheLoader extends IntentService {
    static final String EXTRA_FILENAME = "com.mivorio.dev666623.app682680.extra.FILENAME";
    static final String EXTRA_MERGE_AND_DELETE = "com.mivorio.dev666623.app682680.extra.MERGE_AND_DELETE";

    /**
     * Written on the main thread in onDestroy and read on the worker thread, so it must be
     * volatile for the worker to see the change.
     */
    private volatile boolean cancelled;

    public AudioCacheLoader() {
        super("AudioCacheLoader");
    }

    @Override
    public void onDestroy() {
        cancelled = true;
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String filename = intent.getStringExtra(EXTRA_FILENAME);
        String action;
        try {
            // A missing file throws FileNotFoundException, which is a subclass of IOException, so
            // its catch must come before the general one.
            AudioCacheMap map = AudioCacheMap.load(this, filename);
            if (cancelled) {
                action = "com.mivorio.dev666623.app682680.AudioCacheLoader.broadcast.CANCELLED";
            } else {
                // The map is registered before LOADED goes out, so a receiver can already fetch it
                // by filename through AudioCacheService.getCacheMap.
                AudioCacheService.putCacheMap(filename, map);
                action = "com.mivorio.dev666623.app682680.AudioCacheLoader.broadcast.LOADED";
            }
        } catch (FileNotFoundException e) {
            action = "com.mivorio.dev666623.app682680.AudioCacheLoader.broadcast.FILE_NOT_FOUND";
        } catch (IOException e) {
            e.printStackTrace();
            action = "com.mivorio.dev666623.app682680.AudioCacheLoader.broadcast.ERROR";
        }
        Intent send = new Intent(action);
        send.addCategory(Intent.CATEGORY_DEFAULT);
        send.putExtra(EXTRA_FILENAME, filename);
        // When the request has no MERGE_AND_DELETE extra, the reply carries false.
        send.putExtra(EXTRA_MERGE_AND_DELETE, intent.getBooleanExtra(EXTRA_MERGE_AND_DELETE, false));
        LocalBroadcastManager.getInstance(this).sendBroadcast(send);
    }
}
