package com.mivorio.dev666623.app682680;

import android.os.Environment;

/**
 * The audio cache's settings: the cache lives on external storage, so it is there only while
 * that storage is mounted.
 */
final class CacheSettings {
    private CacheSettings() {
    }

    /** Whether a downloaded mark is kept: only while the cached files can be there. */
    static boolean isCacheEnabled() {
        return isCacheAvailable();
    }

    /** Whether tracks left queued are downloaded again; on by default. */
    static boolean isAutoDownloadEnabled() {
        // A constant; no stored setting is read.
        return true;
    }

    static boolean isCacheAvailable() {
        // Only MEDIA_MOUNTED counts; a read-only mount (MEDIA_MOUNTED_READ_ONLY) leaves the cache
        // unavailable.
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }
}
