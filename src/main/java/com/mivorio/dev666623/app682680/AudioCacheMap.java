package com.mivorio.dev666623.app682680;

import android.content.Context;
import android.os.Environment;
import android.webkit.URLUtil;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

/**
 * The audio cache's records (CacheItem), keyed by track address, and the directory their files
 * are downloaded to. A map is saved as JSON in the app's private files, one object per address:
 * {"items": {"http://host/a.mp3": {"state": "DOWNLOADED", "downloaded": true, "fileName": "a.mp3",
 * "progress": 0}}}. The methods are synchronized: the loader, saver and updater services use maps
 * on their worker threads.
 */
public class AudioCacheMap {
    /**
     * A shared empty map that AudioCacheService treats like no map at all.
     */
    static final AudioCacheMap EMPTY = new AudioCacheMap(null);

    /**
     * Keyed by track address and guarded by this map's lock.
     */
    private final Map<String, CacheItem> items = new HashMap<>();
    /**
     * Told about each file merge deletes; may be null.
     */
    DeleteCallback deleteCallback;
    /**
     * Told about each state change; may be null.
     */
    CacheSession.CacheListener cacheListener;

    interface DeleteCallback {
        void onFileDeleted(String key, String outputFile, boolean success);
    }

    AudioCacheMap(DeleteCallback deleteCallback) {
        this.deleteCallback = deleteCallback;
    }

    /**
     * Reads the map saved as filename in the app's private files; a missing file throws
     * FileNotFoundException, an unreadable one IOException. The map has no callbacks.
     */
    static AudioCacheMap load(Context context, String filename) throws IOException {
        // A missing file makes openFileInput throw FileNotFoundException, which passes through
        // unwrapped so the loader can tell it apart.
        try (InputStream in = context.openFileInput(filename)) {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            byte[] buffer = new byte[8192];
            for (int n; (n = in.read(buffer)) > 0; ) {
                bytes.write(buffer, 0, n);
            }
            // Decoded as UTF-8, the encoding save writes.
            JSONObject json = new JSONObject(bytes.toString("UTF-8")).getJSONObject("items");
            AudioCacheMap map = new AudioCacheMap(null);
            for (Iterator<String> keys = json.keys(); keys.hasNext(); ) {
                String key = keys.next();
                JSONObject item = json.getJSONObject(key);
                // An unknown state name makes valueOf throw IllegalArgumentException, which is
                // turned into IOException below.
                map.items.put(key, new CacheItem(CacheItem.CacheState.valueOf(item.getString("state")),
                        item.getBoolean("downloaded"), item.getString("fileName"), item.getInt("progress")));
            }
            return map;
        } catch (JSONException | IllegalArgumentException e) {
            throw new IOException(e);
        }
    }

    /**
     * Writes the map as filename in the app's private files.
     */
    void save(Context context, String filename) throws IOException {
        String text;
        try {
            // toJson holds the lock only while it builds the text; the file write runs outside the
            // lock.
            text = toJson().toString();
        } catch (JSONException e) {
            throw new IOException(e);
        }
        // MODE_PRIVATE replaces whatever the file held before.
        try (OutputStream out = context.openFileOutput(filename, Context.MODE_PRIVATE)) {
            out.write(text.getBytes("UTF-8"));
        }
    }

    private synchronized JSONObject toJson() throws JSONException {
        JSONObject json = new JSONObject();
        for (Map.Entry<String, CacheItem> entry : items.entrySet()) {
            CacheItem item = entry.getValue();
            json.put(entry.getKey(), new JSONObject().put("state", item.state.name())
                    .put("downloaded", item.downloaded).put("fileName", item.fileName)
                    .put("progress", item.progress));
        }
        return new JSONObject().put("items", json);
    }

    /**
     * Takes in the other map's items. Where both hold an address the other's item wins, except
     * that this map's downloaded file is kept when the other's item has none; a downloaded file
     * that no item names any more is deleted and reported to deleteCallback.
     */
    synchronized void merge(AudioCacheMap other) {
        Map<String, CacheItem> others;
        // The other map's items are copied under its lock, so that lock isn't held while this map
        // merges them.
        synchronized (other) {
            others = new HashMap<>(other.items);
        }
        for (Map.Entry<String, CacheItem> entry : others.entrySet()) {
            String key = entry.getKey();
            CacheItem item = entry.getValue();
            CacheItem old = items.get(key);
            if (old != null && old.downloaded) {
                // Example: the old item is downloaded as a.mp3 and the new one is not downloaded.
                // The result keeps a.mp3 and the downloaded mark, with the new state and progress.
                if (!item.downloaded) {
                    item = new CacheItem(item.state, true, old.fileName, item.progress);
                } else if (!old.fileName.equals(item.fileName)) {
                    // When both are downloaded under different names, the old file goes.
                    // getDirectory ends in a separator, so the concatenation is a path.
                    deleteFile(key, getDirectory() + old.fileName);
                }
            }
            items.put(key, item);
        }
    }

    private void deleteFile(final String key, final String outputFile) {
        // A file that is already gone is not reported to deleteCallback.
        if (new File(outputFile).exists()) {
            new FileDeleteTask(new FileDeleteTask.FileDeleteCallback() {
                @Override
                public void onComplete(boolean success) {
                    // deleteCallback is read when the delete completes, not when the delete was
                    // asked for.
                    if (deleteCallback != null) {
                        deleteCallback.onFileDeleted(key, outputFile, success);
                    }
                }
            }).execute(outputFile);
        }
    }

    synchronized boolean hasItem(String key) {
        return items.containsKey(key);
    }

    /**
     * Whether the item's file is marked downloaded.
     */
    synchronized boolean isCached(String key) {
        return getItem(key).downloaded;
    }

    synchronized CacheItem getItem(String key) {
        CacheItem item = items.get(key);
        return item != null ? item : CacheItem.empty();
    }

    synchronized CacheItem.CacheState getItemStatus(String key) {
        return getItem(key).state;
    }

    /**
     * Adds the item if missing. Only a change of state is told to cacheListener.
     */
    synchronized void setItemStatus(String key, CacheItem.CacheState state) {
        CacheItem item = items.get(key);
        if (item == null || item.state != state) {
            // Uses getItem rather than the null item, so a missing key starts from
            // CacheItem.empty()'s fields.
            item = getItem(key);
            // Each setter puts a new CacheItem instead of changing the held one, so an item merge
            // took from another map stays as it is there.
            items.put(key, new CacheItem(state, item.downloaded, item.fileName, item.progress));
            if (cacheListener != null) {
                // Called while this map's lock is held.
                cacheListener.onStatusChanged(key, state);
            }
        }
    }

    synchronized void setItemDownloaded(String key, boolean downloaded) {
        CacheItem item = getItem(key);
        items.put(key, new CacheItem(item.state, downloaded, item.fileName, item.progress));
    }

    synchronized void setItemProgress(String key, int progress) {
        CacheItem item = getItem(key);
        items.put(key, new CacheItem(item.state, item.downloaded, item.fileName, progress));
    }

    synchronized void setItemFilename(String key, String fileName) {
        CacheItem item = getItem(key);
        items.put(key, new CacheItem(item.state, item.downloaded, fileName, item.progress));
    }

    /**
     * The full path of the item's file. A key the map does not hold is taken as a file name in
     * the cache directory, as the activities pass CacheItem.fileName here.
     */
    synchronized String getFilePath(String key) {
        CacheItem item = items.get(key);
        return getDirectory() + (item != null ? item.fileName : key);
    }

    /**
     * The cache directory, ending in a separator: Android/data/com.mivorio.dev666623.app682680/cache/
     * on external storage.
     */
    String getDirectory() {
        return new File(Environment.getExternalStorageDirectory(),
                "Android/data/com.mivorio.dev666623.app682680/cache").getPath() + File.separator;
    }

    /**
     * A file name for the address's download: the name guessed from the address, with _1, _2 ...
     * put before its extension while a file in the cache directory or another item has it.
     */
    synchronized String makeFilename(String url) {
        String name = URLUtil.guessFileName(url, null, null);
        int dot = name.lastIndexOf('.');
        String candidate = name;
        // Example: with a.mp3 taken, a_1.mp3 is tried, then a_2.mp3; a name without a dot gets the
        // suffix at its end.
        for (int i = 1; isTaken(url, candidate); i++) {
            candidate = dot >= 0 ? name.substring(0, dot) + "_" + i + name.substring(dot) : name + "_" + i;
        }
        return candidate;
    }

    private boolean isTaken(String url, String fileName) {
        if (new File(getDirectory(), fileName).exists()) {
            return true;
        }
        for (Map.Entry<String, CacheItem> entry : items.entrySet()) {
            // The address's own item doesn't count, but a file of that name in the directory still
            // does.
            if (!entry.getKey().equals(url) && entry.getValue().fileName.equals(fileName)) {
                return true;
            }
        }
        return false;
    }
}
