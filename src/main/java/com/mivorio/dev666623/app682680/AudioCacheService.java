/*
 * Keeps one audio cache map in memory as the current cache and drives the background services that
 * load it, save it, download files into it and record downloads for other cache files, exchanging
 * intents and local broadcasts with them. Public calls such as selectFile, download,
 * cancelDownload and deleteCachedFile, and the start-command actions, start those services. The
 * four inner receivers take the replies, update the map and the bookkeeping fields, and
 * rebroadcast results under AudioCache actions. Maps pass between services by file name through a
 * static registry: startSaver puts a map there before starting the saver, and the loader receiver
 * reads it from there when a load finishes. onCreate must run before anything else, because it
 * creates the broadcast manager that every broadcast and receiver registration uses.
 */
package com.mivorio.dev666623.app682680;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArraySet;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public class AudioCacheService extends Service implements CacheSession {
    /**
     * Name of the private preferences file. In this class it holds only the "notfound_" flags that
     * markNotFound writes and preloadCache reads.
     */
    private static final String PREFERENCES = "AudioCacheService";

    /**
     * Set in onCreate and used by every broadcast method and receiver registration, so nothing
     * here may broadcast before onCreate has run.
     */
    LocalBroadcastManager broadcastManager;

    /**
     * Optional outside listener that cacheListener forwards each status change to after
     * broadcasting it; while it is null nothing is forwarded.
     */
    private CacheSession.CacheListener listener;
    private FileDownloaderReceiver downloaderReceiver;
    private AudioCacheSaverReceiver saverReceiver;
    /**
     * Name of the cache file whose save is in flight, or empty. startSaver skips a second save of
     * that same name, and the saver receiver acts only on replies that match it.
     */
    private String savingFile;
    private AudioCacheLoaderReceiver loaderReceiver;
    /**
     * Name of the cache file whose normal load is in flight, or empty. startLoader skips a repeat
     * of that name, and cancel, error and not-found replies from the loader count only when they
     * match it.
     */
    private String loadingFile;
    private AudioCacheUpdaterReceiver updaterReceiver;
    /**
     * Name of the cache file that cacheMap belongs to, empty until a file is selected. Downloads
     * are tagged with it so that replies can be matched back to the cache they were made for.
     */
    private String currentFile = "";
    /**
     * Name of a cache file to load once the running save ends. The saver receiver starts it on
     * SAVED, CANCELLED or ERROR, and startLoader clears it when it loads that name.
     */
    private String nextFile = "";
    /**
     * URLs whose download results this service is waiting on. addPendingDownload creates the set
     * lazily, and it is set back to null when its last entry is removed, so isPending treats null
     * and empty the same way.
     */
    private Set<String> pendingDownloads;
    private NotificationManager notificationManager;
    private NotificationCompat.Builder notificationBuilder;
    /**
     * Milliseconds of the last change to the cache and of the last finished save;
     * hasUnsavedChanges compares the two.
     */
    private long lastChangeTime;
    private long lastSaveTime;
    /**
     * Number of downloads holding the foreground notification. download raises it once per call it
     * does not return early from. Each finish, cancel or error reply for a pending or current-file
     * key lowers it, and it is clamped at zero. Reaching zero saves the cache if it changed and
     * leaves the foreground.
     */
    private int activeDownloads;
    /**
     * Static registry of maps by cache file name. Because it is static it outlives any one service
     * instance and can be reached through the public static accessors.
     */
    private static Map<String, AudioCacheMap> cacheRegistry;

    /**
     * Given to every map this service makes current, so that a map's file deletions come back as
     * DELETED broadcasts or as an ERROR broadcast whose message names the file. It is declared
     * before cacheMap because field initializers run in order and the map below takes it.
     */
    private AudioCacheMap.DeleteCallback deleteCallback = new AudioCacheMap.DeleteCallback() {
        @Override
        public void onFileDeleted(String key, String outputFile, boolean success) {
            if (success) {
                broadcastDeleted(key, outputFile);
            } else {
                broadcastErrorFor(key, getString(R.string.unable_to_delete_file, outputFile));
            }
        }
    };

    /**
     * Created while the fields initialize, before cacheListener exists, so onCreate attaches the
     * listener afterwards. onCreate also replaces the map when it is null or the shared EMPTY map.
     */
    AudioCacheMap cacheMap = new AudioCacheMap(deleteCallback);

    /**
     * Attached to the current map. Each status change stamps lastChangeTime, which marks the cache
     * as unsaved, then is broadcast as STATUS_CHANGE and passed on to the optional listener.
     */
    private CacheSession.CacheListener cacheListener = new CacheSession.CacheListener() {
        @Override
        public void onStatusChanged(String filename, CacheItem.CacheState status) {
            lastChangeTime = System.currentTimeMillis();
            broadcastStatusChanged(filename, status);
            if (listener != null) {
                listener.onStatusChanged(filename, status);
            }
        }
    };

    /**
     * Registers a map under a cache file name, or unregisters the name when map is null. A null or
     * empty name is ignored. The registry is created on first use.
     */
    public static void putCacheMap(String filename, AudioCacheMap map) {
        if (filename != null && filename.length() > 0) {
            if (cacheRegistry == null) {
                cacheRegistry = new ConcurrentHashMap<>();
            }
            if (cacheRegistry != null) {
                if (map != null) {
                    cacheRegistry.put(filename, map);
                } else {
                    cacheRegistry.remove(filename);
                }
            }
        }
    }

    /**
     * Returns null for a null or empty name, for an unknown name, and before anything has been
     * registered.
     */
    public static AudioCacheMap getCacheMap(String filename) {
        if (filename != null && filename.length() > 0 && cacheRegistry != null) {
            return cacheRegistry.get(filename);
        }
        return null;
    }

    /**
     * Starts a save of the current map under currentFile only when a change came after the last
     * finished save. startSaver then ignores an empty currentFile.
     */
    private void saveIfChanged() {
        if (hasUnsavedChanges()) {
            startSaver(currentFile, cacheMap);
        }
    }

    /**
     * Records in private preferences that a cache file need not be preloaded again. The flag key
     * is "notfound_" plus the name, mode 0 is MODE_PRIVATE, and apply writes it asynchronously. A
     * null or empty name is ignored.
     */
    private static void markNotFound(Context context, String filename) {
        if (filename != null && filename.length() > 0) {
            SharedPreferences prefs = context.getSharedPreferences(PREFERENCES, 0);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putBoolean("notfound_" + filename, true);
                    editor.apply();
                }
            }
        }
    }

    /**
     * Handles replies from the loader service. A reply carrying MERGE_AND_DELETE answers
     * preloadCache. Any other reply answers startLoader, and it counts only when it names the
     * current file (LOADED) or the file being loaded (the other actions).
     */
    public class AudioCacheLoaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev666623.app682680.AudioCacheLoader.broadcast.LOADED".equals(action)) {
                String filename = intent.getStringExtra("com.mivorio.dev666623.app682680.extra.FILENAME");
                if (filename != null && filename.length() > 0) {
                    if (intent.getBooleanExtra("com.mivorio.dev666623.app682680.extra.MERGE_AND_DELETE", false)) {
                        // Merge the loaded cache into the current one, then drop its file
                        boolean reject = true;
                        // A preload that names the current file, or whose map is not in the
                        // registry, leaves reject set and is dropped without any broadcast.
                        if (filename != null && filename.length() > 0 && !filename.equals(currentFile)) {
                            AudioCacheMap map = getCacheMap(filename);
                            if (map != null) {
                                // The loaded map takes over this service's callbacks because it is
                                // about to become the current map.
                                map.deleteCallback = deleteCallback;
                                map.cacheListener = cacheListener;
                                if (map != cacheMap) {
                                    if (cacheMap != null) {
                                        // The map in use is passed to the loaded map's merge, and
                                        // the loaded map then becomes current. When both are the
                                        // same object, nothing is merged.
                                        map.merge(cacheMap);
                                    }
                                    cacheMap = map;
                                }
                                // Re-registers the now current map under the current name, so
                                // later lookups and saves under that name find it rather than the
                                // map it replaced. An empty currentFile makes this a no-op.
                                putCacheMap(currentFile, cacheMap);
                                // The preloaded file lives in the app's private files directory.
                                // It is deleted in the background, and the outcome of the delete
                                // is not used.
                                File file = getFileStreamPath(filename);
                                String outputFile = file.getAbsolutePath();
                                if (file.exists()) {
                                    FileDeleteTask task = new FileDeleteTask(new FileDeleteTask.FileDeleteCallback() {
                                        @Override
                                        public void onComplete(boolean success) {
                                            // The result is not used here.
                                        }
                                    });
                                    task.execute(outputFile);
                                }
                                // Flags the name so preloadCache skips it from now on, and drops
                                // its registry entry so the merged map stays reachable only under
                                // currentFile.
                                markNotFound(AudioCacheService.this, filename);
                                if (filename != null && filename.length() > 0 && cacheRegistry != null) {
                                    cacheRegistry.remove(filename);
                                }
                                reject = false;
                            }
                        }
                        if (!reject) {
                            // A successful merge changes the current cache, so it is stamped as
                            // unsaved before LOADED is broadcast.
                            lastChangeTime = System.currentTimeMillis();
                            broadcastLoaded(filename);
                        }
                    } else if (filename.equals(currentFile)) {
                        // Runs switchCache again for the current file. With setCurrentAsNext true,
                        // the map in use is passed to the registered map's merge before the
                        // registered map becomes current.
                        switchCache(filename, true);
                        // The file has now been loaded, so a queued load of the same name is
                        // dropped.
                        if (filename.equals(nextFile)) {
                            nextFile = "";
                        }
                        lastChangeTime = System.currentTimeMillis();
                        broadcastLoaded(filename);
                        loadingFile = "";
                    }
                }
            } else if ("com.mivorio.dev666623.app682680.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
                String filename = intent.getStringExtra("com.mivorio.dev666623.app682680.extra.FILENAME");
                // Cancel, error and not-found replies matter only for the load in flight. Each one
                // clears loadingFile so the same file can be loaded again later.
                if (filename != null && filename.equals(loadingFile)) {
                    broadcastCancelled(filename);
                    loadingFile = "";
                }
            } else if ("com.mivorio.dev666623.app682680.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {
                String filename = intent.getStringExtra("com.mivorio.dev666623.app682680.extra.FILENAME");
                // A missing preload file is only flagged so that later preloads skip it; no
                // broadcast is sent.
                if (intent.getBooleanExtra("com.mivorio.dev666623.app682680.extra.MERGE_AND_DELETE", false)) {
                    markNotFound(AudioCacheService.this, filename);
                } else {
                    if (filename != null && filename.equals(loadingFile)) {
                        broadcastError();
                        loadingFile = "";
                    }
                }
            } else if ("com.mivorio.dev666623.app682680.AudioCacheLoader.broadcast.ERROR".equals(action)) {
                // Errors from a preload are ignored entirely; only errors for a normal load are
                // reported.
                boolean merging = intent.getBooleanExtra("com.mivorio.dev666623.app682680.extra.MERGE_AND_DELETE", false);
                if (!merging) {
                    String filename = intent.getStringExtra("com.mivorio.dev666623.app682680.extra.FILENAME");
                    if (filename != null && filename.equals(loadingFile)) {
                        broadcastError();
                        loadingFile = "";
                    }
                }
            }
        }
    }

    /**
     * Handles replies from the updater service, which records downloads meant for a cache file
     * other than the current one. Each reply for a key that is still pending releases that key's
     * download slot, in the same way the downloader receiver does.
     */
    public class AudioCacheUpdaterReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev666623.app682680.AudioCacheUpdater.broadcast.SAVED".equals(action)) {
                String key = intent.getStringExtra("com.mivorio.dev666623.app682680.extra.KEY");
                if (key != null && key.length() > 0) {
                    String outputFile = intent.getStringExtra("com.mivorio.dev666623.app682680.extra.PATH");
                    // When the request asked for autoplay, the pending intent that came with it is
                    // fired. A cancelled intent is ignored.
                    if (intent.getBooleanExtra("com.mivorio.dev666623.app682680.extra.AUTOPLAY", false)) {
                        PendingIntent pending = intent.getParcelableExtra("com.mivorio.dev666623.app682680.extra.AUTOPLAY_INTENT");
                        if (pending != null) {
                            try {
                                pending.send();
                            } catch (PendingIntent.CanceledException ignored) {

                            }
                        }
                    }
                    // A key that is not pending holds no slot, so only the DOWNLOADED broadcast
                    // goes out for it.
                    boolean pending = isPending(key);
                    if (pending) {
                        if (pendingDownloads != null) {
                            // Removing the last key sets the set back to null, which isPending
                            // reads as empty.
                            pendingDownloads.remove(key);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }
                        broadcastDownloaded(key, outputFile);
                        // Releases the slot. For example, with two downloads active the count
                        // drops to 1 and the notification stays. At 0 the cache is saved if it
                        // changed, and stopForeground(true) also removes the notification.
                        activeDownloads--;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    } else {
                        broadcastDownloaded(key, outputFile);
                    }
                }
            } else if ("com.mivorio.dev666623.app682680.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {
                String key = intent.getStringExtra("com.mivorio.dev666623.app682680.extra.KEY");
                // A cancel only releases a slot for a key that is still pending; for other keys it
                // is ignored and nothing is broadcast.
                if (key != null && key.length() > 0 && isPending(key)) {
                    if (pendingDownloads != null) {
                        pendingDownloads.remove(key);
                        if (pendingDownloads.isEmpty()) {
                            pendingDownloads = null;
                        }
                    }
                    activeDownloads--;
                    if (activeDownloads <= 0) {
                        activeDownloads = 0;
                        saveIfChanged();
                        stopForeground(true);
                    }
                }
            } else if ("com.mivorio.dev666623.app682680.AudioCacheUpdater.broadcast.ERROR".equals(action)) {
                String key = intent.getStringExtra("com.mivorio.dev666623.app682680.extra.KEY");
                // Errors are handled like cancels: no broadcast, only the release of a pending
                // key's slot.
                if (key != null && key.length() > 0 && isPending(key)) {
                    if (pendingDownloads != null) {
                        pendingDownloads.remove(key);
                        if (pendingDownloads.isEmpty()) {
                            pendingDownloads = null;
                        }
                    }
                    activeDownloads--;
                    if (activeDownloads <= 0) {
                        activeDownloads = 0;
                        saveIfChanged();
                        stopForeground(true);
                    }
                }
            }
        }
    }

    /**
     * Handles replies from the saver service. Only a reply for the file in savingFile counts. It
     * clears savingFile so that a later save of that name can start, then starts the load queued
     * in nextFile, whether the save succeeded, was cancelled or failed.
     */
    public class AudioCacheSaverReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev666623.app682680.AudioCacheSaver.broadcast.SAVED".equals(action)) {
                String filename = intent.getStringExtra("com.mivorio.dev666623.app682680.extra.FILENAME");
                if (filename != null && filename.equals(savingFile)) {
                    // Only a successful save moves lastSaveTime, so after a cancel or an error the
                    // cache still counts as unsaved.
                    lastSaveTime = System.currentTimeMillis();
                    broadcastSaved(filename);
                    savingFile = "";
                    if (nextFile != null && nextFile.length() > 0) {
                        startLoader(nextFile);
                        nextFile = "";
                    }
                }
            } else if ("com.mivorio.dev666623.app682680.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
                String filename = intent.getStringExtra("com.mivorio.dev666623.app682680.extra.FILENAME");
                if (filename != null && filename.equals(savingFile)) {
                    broadcastCancelled(filename);
                    savingFile = "";
                    if (nextFile != null && nextFile.length() > 0) {
                        startLoader(nextFile);
                        nextFile = "";
                    }
                }
            } else if ("com.mivorio.dev666623.app682680.AudioCacheSaver.broadcast.ERROR".equals(action)) {
                String filename = intent.getStringExtra("com.mivorio.dev666623.app682680.extra.FILENAME");
                if (filename != null && filename.equals(savingFile)) {
                    broadcastError();
                    savingFile = "";
                    if (nextFile != null && nextFile.length() > 0) {
                        startLoader(nextFile);
                        nextFile = "";
                    }
                }
            }
        }
    }

    /**
     * Hands a map to the saver service by registering it under the file name and passing only the
     * name in the intent. Nothing happens for a null or empty name, a null map, or a name that is
     * already being saved. The saver is started as a foreground service, which on newer Android
     * versions must call startForeground soon after it starts.
     */
    private void startSaver(final String filename, AudioCacheMap map) {
        if (filename != null && filename.length() > 0 && map != null) {
            if (!filename.equals(savingFile)) {
                Intent send = new Intent(AudioCacheService.this,
                        AudioCacheSaver.class);
                putCacheMap(filename, map);
                send.putExtra("com.mivorio.dev666623.app682680.extra.FILENAME", filename);
                savingFile = filename;
                ContextCompat.startForegroundService(AudioCacheService.this, send);
            }
        }
    }

    /**
     * Makes the named file current. If no map is registered for it, a fresh empty map is
     * registered and made current, and a load is started; the loader receiver's LOADED handling
     * later calls this method again with setCurrentAsNext true. If a map is registered, it takes
     * over this service's callbacks and, when asked, has the previous map passed to its merge.
     */
    private void switchCache(final String filename, boolean setCurrentAsNext) {
        AudioCacheMap loaded = getCacheMap(filename);
        if (loaded == null) {
            cacheMap = new AudioCacheMap(deleteCallback);
            cacheMap.cacheListener = cacheListener;
            putCacheMap(filename, cacheMap);
            startLoader(filename);
        } else {
            loaded.deleteCallback = deleteCallback;
            loaded.cacheListener = cacheListener;
            if (setCurrentAsNext && cacheMap != null && loaded != cacheMap) {
                loaded.merge(cacheMap);
            }
            cacheMap = loaded;
        }
        // Set last. The loader receiver compares LOADED replies with currentFile, so it must hold
        // the new name by the time that reply is handled.
        currentFile = filename;
    }

    /**
     * Example: a change at 5000 ms after a save at 4000 ms gives true, and a save finishing at
     * 6000 ms gives false until the next change. Both times start at 0, so a fresh service reports
     * no changes.
     */
    private boolean hasUnsavedChanges() {
        return (lastChangeTime > lastSaveTime);
    }

    /**
     * Built once on the "audio_cache" channel that onCreate creates, then reused. download and the
     * progress handler change its text and progress before each build, so those settings carry
     * over from one notification to the next.
     */
    private NotificationCompat.Builder getNotificationBuilder() {
        if (notificationBuilder == null) {
            notificationBuilder = new NotificationCompat.Builder(getApplicationContext(), "audio_cache")
                    .setContentTitle(getString(R.string.status_downloading))
                    .setCategory(NotificationCompat.CATEGORY_SERVICE)
                    .setSmallIcon(android.R.drawable.stat_sys_download)
                    .setTicker("")
                    .setOnlyAlertOnce(true)
                    .setOngoing(true)
                    .setShowWhen(false);
        }
        return notificationBuilder;
    }

    /**
     * Saves the map in use under the given name. startSaver ignores a null or empty name and a
     * name already being saved.
     */
    private void saveCache(String filename) {
        startSaver(filename, cacheMap);
    }

    /**
     * Starts the loader service for a cache file unless the name is null, empty, or already
     * loading. Unlike the saver, it uses a plain startService. A matching nextFile is cleared
     * because that file is now being loaded.
     */
    final void startLoader(String filename) {
        if (filename != null && filename.length() > 0 && !filename.equals(loadingFile)) {
            Intent send = new Intent(AudioCacheService.this,
                    AudioCacheLoader.class);
            send.putExtra("com.mivorio.dev666623.app682680.extra.FILENAME", filename);
            loadingFile = filename;
            startService(send);
            if (filename.equals(nextFile)) {
                nextFile = "";
            }
        }
    }

    /**
     * Gives back one download slot. At zero it also saves the cache if it changed and leaves the
     * foreground. The clamp keeps the count from going negative after extra replies.
     */
    private void releaseDownloadSlot() {
        activeDownloads--;
        if (activeDownloads <= 0) {
            activeDownloads = 0;
            saveIfChanged();
            stopForeground(true);
        }
    }

    /**
     * Adding a URL that is already present leaves the set unchanged, so each URL is tracked once.
     */
    private void addPendingDownload(String url) {
        if (pendingDownloads == null) {
            pendingDownloads = new ArraySet<>();
        }
        pendingDownloads.add(url);
    }

    /**
     * Each broadcast goes through the local broadcast manager, so it reaches only receivers
     * registered in this app's process.
     */
    final void broadcastLoaded(String filename) {
        Intent send = new Intent();
        send.setAction("com.mivorio.dev666623.app682680.AudioCache.broadcast.LOADED");
        send.addCategory(Intent.CATEGORY_DEFAULT);
        send.putExtra("com.mivorio.dev666623.app682680.extra.FILENAME", filename);
        broadcastManager.sendBroadcast(send);
    }

    /**
     * Sends ERROR with an empty FILE extra, for failures that are not tied to one entry.
     * broadcastErrorFor adds a file and a message.
     */
    final void broadcastError() {
        Intent send = new Intent();
        send.setAction("com.mivorio.dev666623.app682680.AudioCache.broadcast.ERROR");
        send.addCategory(Intent.CATEGORY_DEFAULT);
        send.putExtra("com.mivorio.dev666623.app682680.extra.FILE", "");
        broadcastManager.sendBroadcast(send);
    }

    final void broadcastErrorFor(String filename, String message) {
        Intent send = new Intent();
        send.setAction("com.mivorio.dev666623.app682680.AudioCache.broadcast.ERROR");
        send.addCategory(Intent.CATEGORY_DEFAULT);
        send.putExtra("com.mivorio.dev666623.app682680.extra.ERROR_MESSAGE", message);
        send.putExtra("com.mivorio.dev666623.app682680.extra.FILE", filename);
        broadcastManager.sendBroadcast(send);
    }

    final void broadcastSaved(String filename) {
        Intent send = new Intent();
        send.setAction("com.mivorio.dev666623.app682680.AudioCache.broadcast.SAVED");
        send.addCategory(Intent.CATEGORY_DEFAULT);
        send.putExtra("com.mivorio.dev666623.app682680.extra.FILENAME", filename);
        broadcastManager.sendBroadcast(send);
    }

    final void broadcastCancelled(String filename) {
        Intent send = new Intent();
        send.setAction("com.mivorio.dev666623.app682680.AudioCache.broadcast.CANCELLED");
        send.addCategory(Intent.CATEGORY_DEFAULT);
        send.putExtra("com.mivorio.dev666623.app682680.extra.FILENAME", filename);
        broadcastManager.sendBroadcast(send);
    }

    /**
     * status must not be null, because its enum name is what gets sent.
     */
    final void broadcastStatusChanged(String filename, CacheItem.CacheState status) {
        Intent send = new Intent();
        send.setAction("com.mivorio.dev666623.app682680.AudioCache.broadcast.STATUS_CHANGE");
        send.addCategory(Intent.CATEGORY_DEFAULT);
        send.putExtra("com.mivorio.dev666623.app682680.extra.STATUS", status.name());
        send.putExtra("com.mivorio.dev666623.app682680.extra.FILE", filename);
        broadcastManager.sendBroadcast(send);
    }

    /**
     * key is the source URI and outputFile the local path. DELETED below uses the same two extras.
     */
    final void broadcastDownloaded(String key, String outputFile) {
        Intent send = new Intent();
        send.setAction("com.mivorio.dev666623.app682680.AudioCache.broadcast.DOWNLOADED");
        send.addCategory(Intent.CATEGORY_DEFAULT);
        send.putExtra("com.mivorio.dev666623.app682680.extra.FROM_URI", key);
        send.putExtra("com.mivorio.dev666623.app682680.extra.TO_PATH", outputFile);
        broadcastManager.sendBroadcast(send);
    }

    final void broadcastDeleted(String key, String outputFile) {
        Intent send = new Intent();
        send.setAction("com.mivorio.dev666623.app682680.AudioCache.broadcast.DELETED");
        send.addCategory(Intent.CATEGORY_DEFAULT);
        send.putExtra("com.mivorio.dev666623.app682680.extra.FROM_URI", key);
        send.putExtra("com.mivorio.dev666623.app682680.extra.TO_PATH", outputFile);
        broadcastManager.sendBroadcast(send);
    }

    /**
     * Asks the loader to read another cache file so that the loader receiver can merge it into the
     * current cache and delete its file. filename must not be null. Names already flagged by
     * markNotFound are skipped, as is the current file. loadingFile is not touched, so a preload
     * does not block or get blocked by a normal load.
     */
    @Override
    public final void preloadCache(String filename) {
        if (filename.length() > 0) {
            boolean notFound = false;
            if (filename.length() > 0) {
                SharedPreferences prefs = getSharedPreferences(PREFERENCES, 0);
                if (prefs != null) {
                    notFound = prefs.getBoolean("notfound_" + filename, false);
                }
            }
            if (!notFound && !filename.equals(currentFile)) {
                Intent send = new Intent(AudioCacheService.this,
                        AudioCacheLoader.class);
                send.putExtra("com.mivorio.dev666623.app682680.extra.FILENAME", filename);
                send.putExtra("com.mivorio.dev666623.app682680.extra.MERGE_AND_DELETE", true);
                startService(send);
            }
        }
    }

    /**
     * Switches the current cache to another file. If a current file is set, the map in use is
     * registered and saved under its old name, and the new file is then switched in without
     * merging. If no current file is set yet, the map in use is passed to the new file's map
     * merge. filename must not be null, and selecting the current file does nothing.
     */
    public final void selectFile(String filename) {
        if (filename.length() > 0) {
            if (cacheMap != null) {
                if (filename.equals(currentFile)) {
                    return;
                }
                if (currentFile != null && currentFile.length() > 0) {
                    putCacheMap(currentFile, cacheMap);
                    saveCache(currentFile);
                } else {
                    switchCache(filename, true);
                    return;
                }
            }
            switchCache(filename, false);
        }
    }

    /**
     * A null key, or no pending set, gives false.
     */
    final boolean isPending(String key) {
        return (pendingDownloads != null && key != null && pendingDownloads.contains(key));
    }

    /**
     * Queues a plain download: no overwrite and no autoplay.
     */
    @Override
    public final boolean queueDownload(String url) {
        return download(url, false, false, null);
    }

    /**
     * Starts a download of url into the current cache and returns whether it was accepted. A URL
     * that is already pending returns true at once and takes no extra slot. Otherwise one slot is
     * taken and the service goes foreground. After that, each path either releases the slot before
     * returning or leaves it to be released by a later reply.
     */
    public final boolean download(String url, boolean overwrite, boolean autoplay, PendingIntent autoplayIntent) {
        if (isPending(url)) {
            return true;
        }
        Notification notification = getNotificationBuilder()
                .setContentText("")
                .build();
        activeDownloads++;
        startForeground(R.id.audio_download_notification, notification);
        if (cacheMap != null) {
            if (url != null && url.length() > 0) {
                // Unless overwrite is set, an entry that is already cached and whose file is still
                // on disk is marked READY and announced as ALREADY_IN_CACHE, and its slot is
                // released at once.
                if (!overwrite && cacheMap.isCached(url)) {
                    String outputFile = cacheMap.getFilePath(url);
                    File file = new File(outputFile);
                    if (file.exists()) {
                        cacheMap.setItemStatus(url, CacheItem.CacheState.READY);
                        Intent send = new Intent();
                        send.setAction("com.mivorio.dev666623.app682680.AudioCache.broadcast.ALREADY_IN_CACHE");
                        send.addCategory(Intent.CATEGORY_DEFAULT);
                        send.putExtra("com.mivorio.dev666623.app682680.extra.FROM_URI", url);
                        send.putExtra("com.mivorio.dev666623.app682680.extra.TO_PATH", outputFile);
                        broadcastManager.sendBroadcast(send);
                        releaseDownloadSlot();
                        return true;
                    }
                }
                // Downloading needs CacheSettings to report the cache as available. If it does
                // not, and likewise for a null or empty url or a missing map, the slot is released
                // and false is returned.
                if (CacheSettings.isCacheAvailable()) {
                    cacheMap.setItemStatus(url, CacheItem.CacheState.QUEUED);
                    File dir = new File(cacheMap.getDirectory());
                    dir.mkdirs();
                    String filename = cacheMap.makeFilename(url);
                    cacheMap.setItemFilename(url, filename);
                    Intent intent = new Intent(AudioCacheService.this,
                            FileDownloader.class);
                    intent.putExtra("com.mivorio.dev666623.app682680.extra.FROM_URI", url);
                    String localPath = cacheMap.getFilePath(url);
                    intent.putExtra("com.mivorio.dev666623.app682680.extra.TO_PATH", localPath);
                    intent.putExtra("com.mivorio.dev666623.app682680.extra.ACCEPT_HEADER", "audio/*");
                    intent.putExtra("com.mivorio.dev666623.app682680.extra.AUTOPLAY", autoplay);
                    // Tags the request with the current cache file, so the downloader receiver can
                    // later tell whether a reply belongs to the cache in use or to one the user
                    // has since left.
                    intent.putExtra("com.mivorio.dev666623.app682680.extra.AUDIO_CACHE_FILENAME", currentFile);
                    intent.putExtra("com.mivorio.dev666623.app682680.extra.TIMESTAMP", System.currentTimeMillis());
                    if (autoplayIntent != null) {
                        intent.putExtra("com.mivorio.dev666623.app682680.extra.AUTOPLAY_INTENT", autoplayIntent);
                    }
                    intent.putExtra("com.mivorio.dev666623.app682680.extra.OVERWRITE", overwrite);
                    ArrayList<String> unacceptable = new ArrayList<>();
                    unacceptable.add("text/html");
                    intent.putStringArrayListExtra("com.mivorio.dev666623.app682680.extra.UNACCEPTABLE_MIME_TYPES", unacceptable);
                    startService(intent);
                    // The URL is recorded as pending after the downloader starts. Its slot stays
                    // held until a DOWNLOADED, CANCELLED or ERROR reply for it arrives.
                    addPendingDownload(url);
                    return true;
                }
            }
        }
        releaseDownloadSlot();
        return false;
    }

    /**
     * Asks the downloader to cancel only while the entry is QUEUED or DOWNLOADING. The slot is
     * released later, when the CANCELLED reply arrives, not here.
     */
    public final void cancelDownload(String url) {
        if (cacheMap != null) {
            if (url != null && url.length() > 0) {
                CacheItem.CacheState status = cacheMap.getItemStatus(url);
                if (status == CacheItem.CacheState.QUEUED
                        || status == CacheItem.CacheState.DOWNLOADING) {
                    Intent intent = new Intent("com.mivorio.dev666623.app682680.FileDownloader.action.CANCEL",
                            null, getApplicationContext(), FileDownloader.class);
                    intent.putExtra("com.mivorio.dev666623.app682680.extra.FROM_URI", url);
                    intent.putExtra("com.mivorio.dev666623.app682680.extra.TIMESTAMP", System.currentTimeMillis());
                    intent.putExtra("com.mivorio.dev666623.app682680.extra.AUDIO_CACHE_FILENAME", currentFile);
                    startService(intent);
                }
            }
        }
    }

    /**
     * Returns true whenever the entry is cached and the cache is available, whether or not a file
     * was found, and false otherwise. An existing file is deleted in the background, and the entry
     * is reset to not downloaded and READY only once that delete succeeds. A missing file resets
     * the entry at once, without any broadcast.
     */
    public final boolean deleteCachedFile(final String filename) {
        if (cacheMap != null) {
            if (filename != null && filename.length() > 0) {
                if (CacheSettings.isCacheAvailable()) {
                    if (cacheMap.isCached(filename)) {
                        final String outputFile = cacheMap.getFilePath(filename);
                        if (outputFile != null && outputFile.length() > 0) {
                            File file = new File(outputFile);
                            if (file.exists()) {
                                FileDeleteTask task = new FileDeleteTask(new FileDeleteTask.FileDeleteCallback() {
                                    @Override
                                    public void onComplete(boolean success) {
                                        if (success) {
                                            cacheMap.setItemDownloaded(filename, false);
                                            cacheMap.setItemStatus(filename, CacheItem.CacheState.READY);
                                            broadcastDeleted(filename, outputFile);
                                        } else {
                                            broadcastErrorFor(filename, getString(R.string.unable_to_delete_file, outputFile));
                                        }
                                    }
                                });
                                task.execute(outputFile);
                                return true;
                            } else {
                                cacheMap.setItemDownloaded(filename, false);
                                cacheMap.setItemStatus(filename, CacheItem.CacheState.READY);
                            }
                        }
                        return true;
                    }
                }
            }
        }
        return false;
    }

    /**
     * Falls back to CacheItem.empty() when there is no current map, as after onDestroy.
     */
    @Override
    public final CacheItem getItem(String filename) {
        if (cacheMap != null) {
            return cacheMap.getItem(filename);
        }
        return CacheItem.empty();
    }

    /**
     * Answers with hasItem, that is, whether the current map holds an entry for the name at all.
     */
    @Override
    public final boolean isDownloaded(String filename) {
        if (cacheMap != null) {
            return cacheMap.hasItem(filename);
        }
        return false;
    }

    @Override
    public final boolean isCached(String filename) {
        if (cacheMap != null) {
            return cacheMap.isCached(filename);
        }
        return false;
    }

    /**
     * Gives an empty path when there is no current map. The setters below do nothing in that case.
     */
    @Override
    public final String getFilePath(String filename) {
        if (cacheMap != null) {
            return cacheMap.getFilePath(filename);
        }
        return "";
    }

    @Override
    public final void setItemProgress(String filename, int position) {
        if (cacheMap != null) {
            cacheMap.setItemProgress(filename, position);
        }
    }

    @Override
    public final void setItemStatus(String filename, CacheItem.CacheState status) {
        if (cacheMap != null) {
            cacheMap.setItemStatus(filename, status);
        }
    }

    @Override
    public final void setItemDownloaded(String filename, boolean value) {
        if (cacheMap != null) {
            cacheMap.setItemDownloaded(filename, value);
        }
    }

    /**
     * Each bind returns a new ServiceBinder built around this service.
     */
    @Override
    public IBinder onBind(Intent intent) {
        IBinder binder = new ServiceBinder<>(this);
        return binder;
    }

    /**
     * Sets up the broadcast manager, the notification channel, the current map's listener and the
     * four reply receivers.
     */
    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
        notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);

        // Notification channels exist only from Android O onward, and the id "audio_cache" must
        // match the one getNotificationBuilder uses. The channel has low importance, no badge, no
        // lights and no vibration, and it is hidden on the lock screen.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel = new NotificationChannel(
                "audio_cache",
                getString(R.string.audio_manager_notification_channel),
                NotificationManager.IMPORTANCE_LOW
            );

            channel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            channel.setShowBadge(false);
            channel.enableLights(false);
            channel.enableVibration(false);

            notificationManager.createNotificationChannel(channel);
        }

        // A null map, or the shared EMPTY map, is replaced with a new map that this service owns
        // before the listener is attached.
        if (cacheMap == null || cacheMap == AudioCacheMap.EMPTY) {
            cacheMap = new AudioCacheMap(deleteCallback);
        }
        cacheMap.cacheListener = cacheListener;
        // Each receiver is created and registered only while its field is null. onDestroy
        // unregisters it and sets the field back to null.
        if (downloaderReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev666623.app682680.FileDownloader.broadcast.DOWNLOADED");
            filter.addAction("com.mivorio.dev666623.app682680.FileDownloader.broadcast.DOWNLOADING");
            filter.addAction("com.mivorio.dev666623.app682680.FileDownloader.broadcast.PROGRESS");
            filter.addAction("com.mivorio.dev666623.app682680.FileDownloader.broadcast.CANCELLED");
            filter.addAction("com.mivorio.dev666623.app682680.FileDownloader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            downloaderReceiver = new FileDownloaderReceiver();
            if (downloaderReceiver != null) {
                broadcastManager.registerReceiver(downloaderReceiver,
                        filter);
            }
        }
        if (saverReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev666623.app682680.AudioCacheSaver.broadcast.SAVED");
            filter.addAction("com.mivorio.dev666623.app682680.AudioCacheSaver.broadcast.CANCELLED");
            filter.addAction("com.mivorio.dev666623.app682680.AudioCacheSaver.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            saverReceiver = new AudioCacheSaverReceiver();
            if (saverReceiver != null) {
                broadcastManager.registerReceiver(saverReceiver,
                        filter);
                // The save and load names start out cleared at registration, so the first save and
                // the first load are not skipped.
                savingFile = "";
            }
        }

        if (loaderReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev666623.app682680.AudioCacheLoader.broadcast.LOADED");
            filter.addAction("com.mivorio.dev666623.app682680.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
            filter.addAction("com.mivorio.dev666623.app682680.AudioCacheLoader.broadcast.CANCELLED");
            filter.addAction("com.mivorio.dev666623.app682680.AudioCacheLoader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            loaderReceiver = new AudioCacheLoaderReceiver();
            if (loaderReceiver != null) {
                broadcastManager.registerReceiver(loaderReceiver,
                        filter);
                loadingFile = "";
            }
        }
        if (updaterReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev666623.app682680.AudioCacheUpdater.broadcast.SAVED");
            filter.addAction("com.mivorio.dev666623.app682680.AudioCacheUpdater.broadcast.CANCELLED");
            filter.addAction("com.mivorio.dev666623.app682680.AudioCacheUpdater.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            updaterReceiver = new AudioCacheUpdaterReceiver();
            if (updaterReceiver != null) {
                broadcastManager.registerReceiver(updaterReceiver,
                        filter);
            }
        }
    }

    /**
     * Unregisters all receivers first, so no reply arrives after the map is detached, then saves
     * the current map if it changed. The map loses its callbacks because the static registry can
     * still hold it after this service is gone. cacheMap is set to null so the CacheSession
     * methods fall back to their defaults.
     */
    @Override
    public void onDestroy() {
        if (downloaderReceiver != null) {
            broadcastManager.unregisterReceiver(downloaderReceiver);
            downloaderReceiver = null;
        }
        if (saverReceiver != null) {
            broadcastManager.unregisterReceiver(saverReceiver);
            saverReceiver = null;
            savingFile = "";
        }
        if (loaderReceiver != null) {
            broadcastManager.unregisterReceiver(loaderReceiver);
            loaderReceiver = null;
            loadingFile = "";
        }
        if (updaterReceiver != null) {
            broadcastManager.unregisterReceiver(updaterReceiver);
            updaterReceiver = null;
        }
        saveIfChanged();
        if (cacheMap != null) {
            cacheMap.cacheListener = null;
            cacheMap.deleteCallback = null;
        }
        cacheMap = null;
        super.onDestroy();
    }

    /**
     * Returning true asks the system to call onRebind when a client binds again later.
     */
    @Override
    public boolean onUnbind(Intent intent) {
        return true;
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        super.onTaskRemoved(rootIntent);
    }

    /**
     * Dispatches on the intent action, which must not be null. START and SET_ITEM do nothing
     * beyond starting the service. SAVE_CACHE and LOAD_CACHE use currentFile when no name is
     * given, and SAVE_CACHE with ONLY_IF_CHANGED saves only when hasUnsavedChanges is true.
     * START_NOT_STICKY keeps the system from restarting the service after it is killed unless
     * start intents are pending.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        String action = intent.getAction();
        String filename;
        if (action.equals("com.mivorio.dev666623.app682680.AudioCache.action.START")) {

        } else if (action.equals("com.mivorio.dev666623.app682680.AudioCache.action.SAVE_CACHE")) {
            filename = intent.getStringExtra("com.mivorio.dev666623.app682680.extra.FILENAME");
            if (filename == null || filename.length() == 0) {
                if (currentFile != null && currentFile.length() > 0) {
                    filename = currentFile;
                }
            }
            boolean onlyIfChanged = intent.getBooleanExtra("com.mivorio.dev666623.app682680.extra.ONLY_IF_CHANGED", false);
            if (onlyIfChanged) {
                if (hasUnsavedChanges()) {
                    saveCache(filename);
                }
            } else {
                saveCache(filename);
            }
        } else if (action.equals("com.mivorio.dev666623.app682680.AudioCache.action.LOAD_CACHE")) {
            filename = intent.getStringExtra("com.mivorio.dev666623.app682680.extra.FILENAME");
            if (filename == null || filename.length() == 0) {
                if (currentFile != null && currentFile.length() > 0) {
                    filename = currentFile;
                }
            }
            startLoader(filename);
        } else if (action.equals("com.mivorio.dev666623.app682680.AudioCache.action.SET_ITEM")) {

        } else if (action.equals("com.mivorio.dev666623.app682680.AudioCache.action.DOWNLOAD")) {
            String url = intent.getStringExtra("com.mivorio.dev666623.app682680.extra.FROM_URI");
            boolean overwrite = intent.getBooleanExtra("com.mivorio.dev666623.app682680.extra.OVERWRITE", false);
            boolean autoplayRequested = intent.getBooleanExtra("com.mivorio.dev666623.app682680.extra.AUTOPLAY", false);
            PendingIntent autoplayIntent = intent.getParcelableExtra("com.mivorio.dev666623.app682680.extra.AUTOPLAY_INTENT");
            // The return value of download is dropped here; callers learn the outcome through the
            // broadcasts.
            download(url, overwrite, autoplayRequested, autoplayIntent);
        } else if (action.equals("com.mivorio.dev666623.app682680.AudioCache.action.DELETE")) {
            String url = intent.getStringExtra("com.mivorio.dev666623.app682680.extra.FROM_URI");
            deleteCachedFile(url);
        }
        return Service.START_NOT_STICKY;
    }

    /**
     * Handles replies from the downloader. A reply counts when it is tagged with the current cache
     * file or when its URL already has an entry in the current map. Slots are released for such
     * replies when the file is current or the URL is pending. A finished download tagged with
     * another cache file is also handed to the updater service.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            String filename = intent.getStringExtra("com.mivorio.dev666623.app682680.extra.AUDIO_CACHE_FILENAME");
            boolean isCurrent = (filename != null && filename.equals(currentFile));
            // Marks the entry DOWNLOADING, tracks the URL as pending, and rebroadcasts the event
            // as AudioCache DOWNLOADING with the same URI and path.
            if ("com.mivorio.dev666623.app682680.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
                String key = intent.getStringExtra("com.mivorio.dev666623.app682680.extra.FROM_URI");
                if (key != null && key.length() > 0) {
                    if (isCurrent || cacheMap.hasItem(key)) {
                        String outputFile = intent.getStringExtra("com.mivorio.dev666623.app682680.extra.TO_PATH");
                        cacheMap.setItemStatus(key, CacheItem.CacheState.DOWNLOADING);
                        addPendingDownload(key);
                        Intent send = new Intent();
                        send.setAction("com.mivorio.dev666623.app682680.AudioCache.broadcast.DOWNLOADING");
                        send.addCategory(Intent.CATEGORY_DEFAULT);
                        send.putExtra("com.mivorio.dev666623.app682680.extra.FROM_URI", key);
                        send.putExtra("com.mivorio.dev666623.app682680.extra.TO_PATH", outputFile);
                        broadcastManager.sendBroadcast(send);
                    }
                }
            }
            if ("com.mivorio.dev666623.app682680.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
                String key = intent.getStringExtra("com.mivorio.dev666623.app682680.extra.FROM_URI");
                if (key != null && key.length() > 0) {
                    if (isCurrent || cacheMap.hasItem(key)) {
                        String outputFile = intent.getStringExtra("com.mivorio.dev666623.app682680.extra.TO_PATH");
                        cacheMap.setItemDownloaded(key, true);
                        cacheMap.setItemStatus(key, CacheItem.CacheState.DOWNLOADED);
                        if (intent.getBooleanExtra("com.mivorio.dev666623.app682680.extra.AUTOPLAY", false)) {
                            PendingIntent pending = intent.getParcelableExtra("com.mivorio.dev666623.app682680.extra.AUTOPLAY_INTENT");
                            if (pending != null) {
                                try {
                                    pending.send();
                                } catch (PendingIntent.CanceledException ignored) {

                                }
                            }
                        }
                        // A reply tagged with the current file releases a slot even if its key is
                        // no longer pending.
                        boolean pending = isCurrent || isPending(key);
                        if (pending) {
                            if (pendingDownloads != null) {
                                pendingDownloads.remove(key);
                                if (pendingDownloads.isEmpty()) {
                                    pendingDownloads = null;
                                }
                            }
                            broadcastDownloaded(key, outputFile);
                            activeDownloads--;
                            if (activeDownloads <= 0) {
                                activeDownloads = 0;
                                saveIfChanged();
                                stopForeground(true);
                            }
                        } else {
                            broadcastDownloaded(key, outputFile);
                        }
                    }
                    // This runs whether or not the block above applied the reply to the current
                    // map, so the updater receives the download either way.
                    if (!isCurrent) {
                        // The download belongs to another cache file, let the updater record it there
                        final String outputFile = intent.getStringExtra("com.mivorio.dev666623.app682680.extra.TO_PATH");
                        if (filename != null && filename.length() > 0 &&
                                key != null && key.length() > 0 &&
                                outputFile != null && outputFile.length() > 0) {
                            Intent updateIntent = new Intent("com.mivorio.dev666623.app682680.AudioCacheUpdater.action.SET_DOWNLOADED",
                                    null, getApplicationContext(), AudioCacheUpdater.class);
                            if (intent != null) {
                                // The updater receives all of the downloader's extras, including
                                // any autoplay flag and intent, plus the cache file name, KEY and
                                // PATH.
                                updateIntent.putExtras(intent.getExtras());
                            }
                            updateIntent.putExtra("com.mivorio.dev666623.app682680.extra.AUDIO_CACHE_FILENAME", filename);
                            updateIntent.putExtra("com.mivorio.dev666623.app682680.extra.KEY", key);
                            updateIntent.putExtra("com.mivorio.dev666623.app682680.extra.PATH", outputFile);
                            // Started as a foreground service. Replies with AudioCacheUpdater
                            // actions are handled by AudioCacheUpdaterReceiver.
                            ContextCompat.startForegroundService(AudioCacheService.this, updateIntent);
                        }
                    }
                }
            } else if ("com.mivorio.dev666623.app682680.FileDownloader.broadcast.PROGRESS".equals(action)) {
                String key = intent.getStringExtra("com.mivorio.dev666623.app682680.extra.FROM_URI");
                if (key != null && key.length() > 0) {
                    if (isCurrent || cacheMap.hasItem(key)) {
                        long progressBytes = intent.getLongExtra("com.mivorio.dev666623.app682680.extra.PROGRESS_BYTES", 0);
                        long totalBytes = intent.getLongExtra("com.mivorio.dev666623.app682680.extra.TOTAL_BYTES", 0);
                        String outputFile = intent.getStringExtra("com.mivorio.dev666623.app682680.extra.TO_PATH");
                        // Only the file name is shown. For example, "/files/cache/ab12.mp3" gives
                        // "ab12.mp3", and a path with neither separator is shown whole.
                        String basename = "";
                        if (outputFile != null) {
                            basename = outputFile;
                            int index = basename.lastIndexOf('/');
                            if (index < 0) {
                                index = basename.lastIndexOf('\\');
                            }
                            if (index >= 0) {
                                basename = basename.substring(index + 1);
                            }
                        }
                        // The byte counts are cast to int, so values above Integer.MAX_VALUE do
                        // not fit the progress bar. The notification uses the same id as
                        // startForeground, so the foreground notification itself is updated.
                        Notification notification = getNotificationBuilder()
                                .setContentText(basename)
                                .setProgress((int) totalBytes, (int) progressBytes, false)
                                .build();
                        notificationManager.notify(R.id.audio_download_notification, notification);
                    }
                }
            } else if ("com.mivorio.dev666623.app682680.FileDownloader.broadcast.CANCELLED".equals(action)) {
                String key = intent.getStringExtra("com.mivorio.dev666623.app682680.extra.FROM_URI");
                if (key != null && key.length() > 0) {
                    if (isCurrent || cacheMap.hasItem(key)) {
                        // The entry is marked CANCELLED, and the slot is released only for the
                        // current file or a pending key.
                        cacheMap.setItemStatus(key, CacheItem.CacheState.CANCELLED);
                        boolean pending = isCurrent || isPending(key);
                        if (pending) {
                            if (pendingDownloads != null) {
                                pendingDownloads.remove(key);
                                if (pendingDownloads.isEmpty()) {
                                    pendingDownloads = null;
                                }
                            }
                            activeDownloads--;
                            if (activeDownloads <= 0) {
                                activeDownloads = 0;
                                saveIfChanged();
                                stopForeground(true);
                            }
                        }
                    }
                }
            } else if ("com.mivorio.dev666623.app682680.FileDownloader.broadcast.ERROR".equals(action)) {
                String key = intent.getStringExtra("com.mivorio.dev666623.app682680.extra.FROM_URI");
                if (key != null && key.length() > 0) {
                    if (isCurrent || cacheMap.hasItem(key)) {
                        cacheMap.setItemStatus(key, CacheItem.CacheState.ERROR);
                        // A non-empty message is sent in the FILE extra of ERROR; without one,
                        // broadcastError sends an empty FILE.
                        String errorMessage = intent.getStringExtra("com.mivorio.dev666623.app682680.extra.ERROR_MESSAGE");
                        if (errorMessage != null && errorMessage.length() > 0) {
                            Intent send = new Intent();
                            send.setAction("com.mivorio.dev666623.app682680.AudioCache.broadcast.ERROR");
                            send.addCategory(Intent.CATEGORY_DEFAULT);
                            send.putExtra("com.mivorio.dev666623.app682680.extra.FILE", errorMessage);
                            broadcastManager.sendBroadcast(send);
                        } else {
                            broadcastError();
                        }
                        boolean pending = isCurrent || isPending(key);
                        if (pending) {
                            if (pendingDownloads != null) {
                                pendingDownloads.remove(key);
                                if (pendingDownloads.isEmpty()) {
                                    pendingDownloads = null;
                                }
                            }
                            activeDownloads--;
                            if (activeDownloads <= 0) {
                                activeDownloads = 0;
                                saveIfChanged();
                                stopForeground(true);
                            }
                        }
                    }
                }
            }
        }
    }

}
