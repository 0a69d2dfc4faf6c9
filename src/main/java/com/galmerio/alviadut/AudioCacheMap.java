package com.galmerio.alviadut;

// SKELETON: filled in by issue 8.
public class AudioCacheMap {

    interface DeleteCallback {
        void onDeleteResult(String key, String path, boolean result);
    }

    public static final AudioCacheMap EMPTY = new AudioCacheMap(0, null);

    public DeleteCallback deleteCallback;
    public CacheItemHolder.StatusCallback statusCallback;

    public AudioCacheMap(int capacity, DeleteCallback deleteCallback) {
        this.deleteCallback = deleteCallback;
    }

    public void merge(AudioCacheMap other) {
    }

    public String getDirectory() {
        return "";
    }

    public CacheItem.CacheItemStatus getStatus(String key) {
        return CacheItem.CacheItemStatus.NONE;
    }

    public void setStatus(String key, CacheItem.CacheItemStatus status) {
    }

    public void setDownloaded(String key, boolean downloaded) {
    }

    public boolean isDownloaded(String key) {
        return false;
    }

    public boolean hasItem(String key) {
        return false;
    }

    public CacheItem getItem(String key) {
        return CacheItem.empty();
    }

    public String getPath(String key) {
        return "";
    }

    public String newTempPath(String key) {
        return "";
    }

    public String getTempPath(String key) {
        return "";
    }

    public void setTempPath(String key, String path) {
    }

    public void setOrder(String key, int order) {
    }

    public void setOrderAndStatus(String key, int order, CacheItem.CacheItemStatus status) {
    }
}
