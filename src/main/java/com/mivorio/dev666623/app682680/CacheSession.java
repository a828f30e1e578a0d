package com.mivorio.dev666623.app682680;

/**
 * What the activities ask of the audio cache (AudioCacheService), item by item, keyed by the
 * track's address.
 */
public interface CacheSession {
    /**
     * Told about every change of an item's state.
     */
    interface CacheListener {
        /**
         * filename holds the track's address, the key every method of this interface takes.
         */
        void onStatusChanged(String filename, CacheItem.CacheState status);
    }

    /**
     * Merges the cache map saved under filename into the current one.
     */
    void preloadCache(String filename);

    boolean queueDownload(String url);

    CacheItem getItem(String filename);

    /**
     * Whether the cache holds an item for this address.
     */
    boolean isDownloaded(String filename);

    /**
     * Whether the item's file is marked downloaded.
     */
    boolean isCached(String filename);

    String getFilePath(String filename);

    /**
     * position is stored as the item's progress; see CacheItem.progress.
     */
    void setItemProgress(String filename, int position);

    void setItemStatus(String filename, CacheItem.CacheState status);

    void setItemDownloaded(String filename, boolean value);
}
