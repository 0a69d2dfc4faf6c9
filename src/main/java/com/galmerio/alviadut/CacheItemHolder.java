/*
 * Declares the operations on download-cache items, each addressed by the track URI passed as
 * fromUri: setting order, status and downloaded flag, lookup and deletion, and the file and
 * temporary paths; StatusCallback reports a key's new status.
 */
package com.galmerio.alviadut;

// Holds the download cache's items, keyed by the track's URI.
public interface CacheItemHolder {

    interface StatusCallback {
        void onStatusChanged(String key, CacheItem.CacheItemStatus status);
    }

    void setItemOrder(String fromUri, int itemOrder);

    void setItemOrderAndStatus(String fromUri, int itemOrder, CacheItem.CacheItemStatus status);

    void setItemStatus(String fromUri, CacheItem.CacheItemStatus status);

    void setItemDownloaded(String fromUri, boolean downloaded);

    boolean deleteItem(String fromUri);

    CacheItem getItem(String fromUri);

    boolean hasItem(String fromUri);

    boolean isItemDownloaded(String fromUri);

    String getItemPath(String fromUri);

    String getItemTempPath(String fromUri);
}
