package com.mivorio.dev666623.app682680;

/**
 * The audio cache's record of one track: its state, whether its file is downloaded, the file's
 * name in the cache directory and a playback position. Records are never changed in place;
 * AudioCacheMap replaces them.
 */
public final class CacheItem {
    enum CacheState {
        NONE, READY, QUEUED, STREAMING, DOWNLOADING, DOWNLOADED, PLAYING, PAUSED, STOPPED, CANCELLED, ERROR
    }

    /**
     * Shared by every empty() call; all fields are final, so no holder can alter it.
     */
    private static final CacheItem EMPTY = new CacheItem(CacheState.NONE, false, "", 0);

    final CacheState state;
    final boolean downloaded;
    /**
     * The file's name inside AudioCacheMap.getDirectory(), without the directory; empty when none.
     */
    final String fileName;
    /**
     * The position set through setItemProgress.
     */
    final int progress;

    /**
     * No checks: state and fileName are stored as given, so a null reaches readers unchanged.
     */
    CacheItem(CacheState state, boolean downloaded, String fileName, int progress) {
        this.state = state;
        this.downloaded = downloaded;
        this.fileName = fileName;
        this.progress = progress;
    }

    /**
     * The record of an address the cache does not hold: NONE, not downloaded, no file.
     */
    static CacheItem empty() {
        return EMPTY;
    }
}
