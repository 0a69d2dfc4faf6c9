/*
 * Holds the mutable state AudioCacheMap keeps for each track; its public fields rely on that map's
 * lock for ordering.
 */
package com.galmerio.alviadut;

// One track in the download cache.
public class CacheItem {
    public enum CacheItemStatus {
        NONE, QUEUED, DOWNLOADING, DOWNLOADED, READY, PLAYING, STREAMING, PAUSED, STOPPED, CANCELLED, ERROR
    }

    /**
     * A single shared instance that AudioCacheMap.getItem returns for absent keys.
     */
    private static final CacheItem EMPTY = new CacheItem("");

    public boolean downloaded;
    public String fileName;
    public String tempPath;
    public int order;
    public CacheItemStatus status = CacheItemStatus.NONE;

    public CacheItem(String fileName) {
        this.fileName = fileName;
    }

    public static CacheItem empty() {
        return EMPTY;
    }
}
