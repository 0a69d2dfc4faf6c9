/*
 * Keeps one in-memory audio cache map per cache file name, downloads audio files into it and saves
 * or loads it through separate loader, saver, updater and downloader services. Requests arrive
 * through onStartCommand or bound calls, and each one starts a worker service with an intent. Four
 * local receivers turn the workers' result broadcasts back into status changes on the map and into
 * this service's own broadcasts. Maps are shared through the static registry keyed by file name,
 * so a map stays findable after the service that built it is destroyed. activeDownloads counts
 * foreground holds: requestDownload raises it, and finishDownload lowers it, saving a changed
 * cache and dropping the notification at zero.
 */
package com.galmerio.alviadut;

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

/**
 * Service that manages the audio file cache.
 */
public class AudioCacheService
        extends Service
        implements CacheItemHolder {

    /**
     * Receives all broadcasts concerning the downloading of a file
     */
    public class FileDownloaderReceiver
            extends BroadcastReceiver {

        /**
         * A downloader result is matched to the current cache in one of two ways: by the cache
         * file name that requestDownload put in the intent, or, if the cache was switched
         * meanwhile, by the current map still holding the URI. A DOWNLOADED result for another
         * cache file is handed to the updater so that file's map records it. Only DOWNLOADED,
         * CANCELLED and ERROR can end a foreground hold; DOWNLOADING and PROGRESS never call
         * finishDownload.
         */
        @Override
        public void onReceive(Context context, Intent srcIntent) {
            String action = srcIntent.getAction();

            String saveFilename = srcIntent.getStringExtra(Contract.EXTRA_AUDIO_CACHE_FILENAME);
            // Example: a download started while "a" was current carries "a". If the user has since
            // switched to "b", saveInCurrent is false and only cache.hasItem can still let the
            // result touch the current map. A missing extra also gives false.
            boolean saveInCurrent = (saveFilename != null) && saveFilename.equals(currentFilename);

            if ("com.galmerio.alviadut.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
                String fromUri = srcIntent.getStringExtra(Contract.EXTRA_FROM_URI);
                if ((fromUri != null) && (fromUri.length() > 0)) {

                    if (saveInCurrent ||
                            cache.hasItem(fromUri)) {

                        String toPath = srcIntent.getStringExtra(Contract.EXTRA_TO_PATH);
                        cache.setStatus(fromUri, CacheItem.CacheItemStatus.DOWNLOADING);
                        // Marking the URI pending here also covers downloads reported before
                        // requestDownload tracked them; the set keeps a single entry for a URI
                        // added twice.
                        trackPendingDownload(fromUri);
                        broadcastDownloading(fromUri, toPath);
                    }
                }
            } else if ("com.galmerio.alviadut.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
                String fromUri = srcIntent.getStringExtra(Contract.EXTRA_FROM_URI);
                if ((fromUri != null) && (fromUri.length() > 0)) {

                    if (saveInCurrent ||
                            cache.hasItem(fromUri)) {

                        String toPath = srcIntent.getStringExtra(Contract.EXTRA_TO_PATH);
                        cache.setDownloaded(fromUri, true);
                        cache.setStatus(fromUri, CacheItem.CacheItemStatus.DOWNLOADED);

                        // The autoplay target is started only after the current map has the item
                        // marked DOWNLOADED.
                        boolean autoplay = srcIntent.getBooleanExtra(Contract.EXTRA_AUTOPLAY, false);
                        if (autoplay) {
                            PendingIntent autoplayIntent = srcIntent.getParcelableExtra(Contract.EXTRA_AUTOPLAY_INTENT);
                            if (autoplayIntent != null) {
                                try {
                                    autoplayIntent.send();
                                } catch (PendingIntent.CanceledException e) {
                                    // The autoplay target is gone; nothing to start.
                                }
                            }
                        }

                        // This must be read before removePending below. Removing the URI first
                        // would make isPending false, and the foreground hold for a download begun
                        // under another cache file would never be released.
                        boolean finishedDownloadInCurrent = saveInCurrent ||
                                isPending(fromUri);

                        // Removing the URI here also keeps the updater's later SAVED broadcast for
                        // the same key from calling finishDownload a second time.
                        removePending(fromUri);
                        broadcastDownloaded(fromUri, toPath);

                        if (finishedDownloadInCurrent) {
                            finishDownload();
                        }
                    }

                    // A download that belongs to another cache file goes to the updater whether or
                    // not the current map also holds the URI. startUpdater does nothing when
                    // saveFilename or toPath is null or empty, so a missing extra drops the
                    // hand-off.
                    if (!saveInCurrent) {
                        String toPath = srcIntent.getStringExtra(Contract.EXTRA_TO_PATH);
                        startUpdater(saveFilename, fromUri, toPath, srcIntent);
                    }
                }
            } else if ("com.galmerio.alviadut.FileDownloader.broadcast.PROGRESS".equals(action)) {
                String fromUri = srcIntent.getStringExtra(Contract.EXTRA_FROM_URI);
                if ((fromUri != null) && (fromUri.length() > 0)) {
                    if (saveInCurrent ||
                            cache.hasItem(fromUri)) {

                        // Missing byte counts default to zero.
                        long size = srcIntent.getLongExtra("com.galmerio.alviadut.extra.PROGRESS_BYTES", 0);
                        long total = srcIntent.getLongExtra("com.galmerio.alviadut.extra.TOTAL_BYTES", 0);
                        String toPath = srcIntent.getStringExtra(Contract.EXTRA_TO_PATH);
                        String nowLoading = (toPath != null) ?
                                getFileName(toPath) :
                                "";

                        // Uses the same notification id as startForeground, so this replaces the
                        // foreground notification in place. setProgress takes ints, so the long
                        // byte counts are narrowed. The shared builder keeps this content text for
                        // later builds.
                        Notification notification = getNotificationBuilder()
                                .setContentText(nowLoading)
                                .setProgress((int) total, (int) size, false)
                                .build();
                        notificationManager.notify(R.id.audio_download_notification, notification);
                    }
                }
            } else if ("com.galmerio.alviadut.FileDownloader.broadcast.CANCELLED".equals(action)) {
                String fromUri = srcIntent.getStringExtra(Contract.EXTRA_FROM_URI);
                if ((fromUri != null) && (fromUri.length() > 0)) {
                    if (saveInCurrent ||
                            cache.hasItem(fromUri)) {

                        cache.setStatus(fromUri, CacheItem.CacheItemStatus.CANCELLED);
                        // The status is always recorded. The counter is lowered only when the
                        // download belongs to the current file or is still tracked as pending; a
                        // cancel for an untracked URI of another file only updates the status.
                        if (saveInCurrent ||
                                isPending(fromUri)) {

                            removePending(fromUri);
                            finishDownload();
                        }
                    }
                }
            } else if ("com.galmerio.alviadut.FileDownloader.broadcast.ERROR".equals(action)) {
                String fromUri = srcIntent.getStringExtra(Contract.EXTRA_FROM_URI);
                if ((fromUri != null) && (fromUri.length() > 0)) {
                    if (saveInCurrent ||
                            cache.hasItem(fromUri)) {
                        cache.setStatus(fromUri, CacheItem.CacheItemStatus.ERROR);

                        String errorMessage = srcIntent.getStringExtra("com.galmerio.alviadut.extra.ERROR_MESSAGE");
                        // An error text from the downloader is forwarded in the file extra by the
                        // one-argument broadcastErrorMessage. Without one, a plain error with an
                        // empty file extra is sent.
                        if ((errorMessage != null) && (errorMessage.length() > 0)) {
                            broadcastErrorMessage(errorMessage);
                        } else {
                            broadcastError();
                        }

                        if (saveInCurrent ||
                                isPending(fromUri)) {

                            removePending(fromUri);
                            finishDownload();
                        }
                    }
                }
            }
        }
    }

    /**
     * Receives all broadcasts concerning the saving of the cache to disk
     */
    public class AudioCacheSaverReceiver
            extends BroadcastReceiver {

        /**
         * Saver results count only for the file named in savingFilename. Results for any other
         * file are ignored, including those of a save that startSaver replaced by starting one for
         * a different name.
         */
        @Override
        public void onReceive(Context context, Intent srcIntent) {
            String action = srcIntent.getAction();

            if ("com.galmerio.alviadut.AudioCacheSaver.broadcast.SAVED".equals(action)) {
                String filename = srcIntent.getStringExtra(Contract.EXTRA_FILENAME);
                if ((filename != null) && filename.equals(savingFilename)) {
                    // lastSaveTime is stamped when this broadcast arrives, so every change stamped
                    // before that moment now counts as saved and hasUnsavedChanges turns false.
                    touchLastSave();
                    broadcastSaved(filename);

                    // Clearing savingFilename lets startSaver accept this file name again, since
                    // it refuses the name currently being saved. A queued load then starts now
                    // that the save has ended, whether it succeeded or not.
                    savingFilename = "";
                    startLoaderIfPending();
                }
            } else if ("com.galmerio.alviadut.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
                String filename = srcIntent.getStringExtra(Contract.EXTRA_FILENAME);
                if ((filename != null) && filename.equals(savingFilename)) {
                    broadcastCancelled(filename);

                    savingFilename = "";
                    startLoaderIfPending();
                }
            } else if ("com.galmerio.alviadut.AudioCacheSaver.broadcast.ERROR".equals(action)) {
                String filename = srcIntent.getStringExtra(Contract.EXTRA_FILENAME);
                if ((filename != null) && filename.equals(savingFilename)) {
                    broadcastError();

                    savingFilename = "";
                    startLoaderIfPending();
                }
            }
        }
    }

    /**
     * Receives all broadcasts concerning the loading of the cache from disk
     */
    public class AudioCacheLoaderReceiver
            extends BroadcastReceiver {

        /**
         * Loader results either finish a merge-and-delete request, flagged by the MERGE_AND_DELETE
         * extra, or finish a normal load. A normal LOADED result is applied only while its file is
         * still current. A load that finishes after a switch elsewhere leaves the current map
         * untouched and loadingFilename still set.
         */
        @Override
        public void onReceive(Context context, Intent srcIntent) {
            String action = srcIntent.getAction();

            if ("com.galmerio.alviadut.AudioCacheLoader.broadcast.LOADED".equals(action)) {
                String filename = srcIntent.getStringExtra(Contract.EXTRA_FILENAME);
                if ((filename != null) && (filename.length() > 0)) {
                    if (srcIntent.getBooleanExtra("com.galmerio.alviadut.extra.MERGE_AND_DELETE", false)) {
                        // When no map is registered under filename, mergeAndDelete returns false
                        // and nothing is broadcast.
                        if (mergeAndDelete(filename)) {
                            touchLastChange();
                            broadcastLoaded(filename);
                        }
                    } else if (filename.equals(currentFilename)) {
                        // loadingFilename still equals filename here. So if switchCache finds no
                        // registered map, its call to startLoader skips a second load of the same
                        // file; loadingFilename is cleared only afterwards.
                        switchCacheFromLoader(filename);

                        // Clears a queued request for the file just loaded, so
                        // startLoaderIfPending does not load it again.
                        if (filename.equals(pendingFilename)) {
                            pendingFilename = "";
                        }

                        touchLastChange();
                        broadcastLoaded(filename);
                        loadingFilename = "";
                    }
                }
            } else if ("com.galmerio.alviadut.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
                String filename = srcIntent.getStringExtra(Contract.EXTRA_FILENAME);
                if (   (filename != null)
                    && filename.equals(loadingFilename)) {

                    broadcastCancelled(filename);
                    loadingFilename = "";
                }
            } else if ("com.galmerio.alviadut.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {
                String filename = srcIntent.getStringExtra(Contract.EXTRA_FILENAME);
                // A missing merge source is remembered in preferences, so startMergeAndDelete
                // skips it from then on. markNotFound ignores a null or empty name.
                if (srcIntent.getBooleanExtra("com.galmerio.alviadut.extra.MERGE_AND_DELETE", false)) {
                    markNotFound(AudioCacheService.this, filename);
                } else if (   (filename != null)
                           && filename.equals(loadingFilename)) {

                    broadcastError();
                    loadingFilename = "";
                }
            } else if ("com.galmerio.alviadut.AudioCacheLoader.broadcast.ERROR".equals(action)) {
                String filename = srcIntent.getStringExtra(Contract.EXTRA_FILENAME);
                // Errors from a merge-and-delete load are dropped without any broadcast.
                if ((!srcIntent.getBooleanExtra("com.galmerio.alviadut.extra.MERGE_AND_DELETE", false)) &&
                        (filename != null) &&
                        filename.equals(loadingFilename)) {

                    broadcastError();
                    loadingFilename = "";
                }
            }
        }
    }

    /**
     * Receives all broadcasts concerning updating the cache in memory
     */
    public class AudioCacheUpdaterReceiver
            extends BroadcastReceiver {

        /**
         * Updater results finish a download that was handed off for another cache file. The key
         * extra holds the downloaded URI, as set by startUpdater.
         */
        @Override
        public void onReceive(Context context, Intent srcIntent) {
            String action = srcIntent.getAction();

            if ("com.galmerio.alviadut.AudioCacheUpdater.broadcast.SAVED".equals(action)) {
                String updateKey = srcIntent.getStringExtra(Contract.EXTRA_KEY);
                if ((updateKey != null) && (updateKey.length() > 0)) {
                    String toPath = srcIntent.getStringExtra(Contract.EXTRA_PATH);

                    boolean startAutoPlay = srcIntent.getBooleanExtra(Contract.EXTRA_AUTOPLAY, false);
                    if (startAutoPlay) {
                        PendingIntent autoPlayIntent = srcIntent.getParcelableExtra(Contract.EXTRA_AUTOPLAY_INTENT);
                        if (autoPlayIntent != null) {
                            try {
                                autoPlayIntent.send();
                            } catch (PendingIntent.CanceledException e) {
                                // The autoplay target is gone; nothing to start.
                            }
                        }
                    }

                    // Only a URI that is still pending holds a foreground slot. If the downloader
                    // receiver already handled the URI for the current map, clients get a second
                    // DOWNLOADED broadcast here.
                    if (isPending(updateKey)) {
                        removePending(updateKey);
                        broadcastDownloaded(updateKey, toPath);
                        finishDownload();
                    } else {
                        broadcastDownloaded(updateKey, toPath);
                    }
                }
            } else if ("com.galmerio.alviadut.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {
                String updateKey = srcIntent.getStringExtra(Contract.EXTRA_KEY);
                if ((updateKey != null) && (updateKey.length() > 0)) {
                    // Cancel and error only release a hold that is still pending; nothing is
                    // broadcast.
                    if (isPending(updateKey)) {
                        removePending(updateKey);
                        finishDownload();
                    }
                }
            } else if ("com.galmerio.alviadut.AudioCacheUpdater.broadcast.ERROR".equals(action)) {
                String updateKey = srcIntent.getStringExtra(Contract.EXTRA_KEY);
                if ((updateKey != null) && (updateKey.length() > 0)) {
                    if (isPending(updateKey)) {
                        removePending(updateKey);
                        finishDownload();
                    }
                }
            }
        }
    }

    /**
     * Data needed to implement caching.
     */
    private String currentFilename = "";
    /**
     * Name of the file a saver is currently writing, or empty. It is null until onCreate registers
     * the saver receiver, and startSaver refuses to start a second save with the same name.
     */
    private String savingFilename;
    /**
     * Name of the file a loader is currently reading, or empty. startLoader drops requests for
     * this name until a loader receiver clears it.
     */
    private String loadingFilename;
    /**
     * File name queued for loading after the current save ends. startLoaderIfPending consumes it,
     * and startLoader or a LOADED result clears it once that file is loaded.
     */
    private String pendingFilename = "";

    /**
     * Each receiver is created and registered once in onCreate, then unregistered and nulled in
     * onDestroy.
     */
    private AudioCacheSaverReceiver saverReceiver;
    private AudioCacheLoaderReceiver loaderReceiver;
    private AudioCacheUpdaterReceiver updaterReceiver;
    private FileDownloaderReceiver downloaderReceiver;

    private NotificationManager notificationManager;
    /**
     * Built lazily by getNotificationBuilder and reused for every download notification.
     */
    private NotificationCompat.Builder notificationBuilder;
    /**
     * URIs whose download has been started or reported as running and has not yet ended. A null
     * set counts as empty, because removePending drops the set once it empties.
     */
    private Set<String> pendingDownloads;
    /**
     * Foreground holds still open. startForegroundNotification raises it, and finishDownload
     * lowers it and clamps it at zero.
     */
    private int activeDownloads;

    /**
     * Wall-clock milliseconds compared by hasUnsavedChanges. Both start at zero, so a fresh
     * service has nothing unsaved.
     */
    private long lastChangeTime;
    private long lastSaveTime;

    /**
     * Mapped cache.
     */
    private static Map<String, AudioCacheMap> cacheRegistry;


    /**
     * Callback for delete result
     */
    private AudioCacheMap.DeleteCallback cacheDeleteListener =
            new AudioCacheMap.DeleteCallback() {

                // Reports the outcome of a deletion done by AudioCacheMap: success as a DELETED
                // broadcast, failure as an error carrying the key and a message with the path.
                @Override
                public void onDeleteResult(String key,
                                           String path,
                                           boolean result) {
                    if (result) {
                        broadcastDeleted(key, path);
                    } else {
                        broadcastErrorMessage(key, getString(R.string.unable_to_delete_file, path));
                    }
                }
            };
    /**
     * Field initializers run in textual order, so cacheDeleteListener above is already set when
     * this map is built. cacheStatusListener below is not yet set, so onCreate attaches it.
     */
    private AudioCacheMap cache = new AudioCacheMap(getCacheCapacity(), cacheDeleteListener);

    /**
     * Broadcaster for status changes.
     */
    private StatusCallback cacheStatusListener =
            new StatusCallback() {

                // Every status change on the current map stamps lastChangeTime, so the next
                // saveIfChanged writes the cache. The change is then broadcast with the status
                // name and key and forwarded to statusListener when one is set.
                @Override
                public void onStatusChanged(String key,
                                            CacheItem.CacheItemStatus status) {
                    touchLastChange();

                    /*
                     * Broadcast update to anyone listening.
                     */
                    Intent intent = new Intent();
                    intent.setAction(Contract.BROADCAST_STATUS_CHANGE);
                    intent.addCategory(Intent.CATEGORY_DEFAULT);
                    intent.putExtra(Contract.EXTRA_STATUS, status.name());
                    intent.putExtra(Contract.EXTRA_FILE, key);
                    localBroadcastManager.sendBroadcast(intent);

                    /*
                     * Call registered listener.
                     */
                    if (statusListener != null) {
                        statusListener.onStatusChanged(key, status);
                    }
                }
            };
    private CacheItemHolder.StatusCallback statusListener;


    /**
     * Set in onCreate. Every broadcast helper and receiver registration uses it, so none of them
     * may run before onCreate.
     */
    LocalBroadcastManager localBroadcastManager;


    /**
     * Sent by requestDownload instead of starting a download when the file is marked downloaded
     * and still exists on disk.
     */
    private void broadcastAlreadyInCache(String fromUri,
                                         String toPath) {
        Intent intent = new Intent();
        intent.setAction(Contract.ALREADY_IN_CACHE);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(Contract.EXTRA_FROM_URI, fromUri);
        intent.putExtra(Contract.EXTRA_TO_PATH, toPath);

        localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * Uses its own action string rather than a Contract constant, and is sent for cancelled saves
     * and cancelled loads alike.
     */
    private void broadcastCancelled(String filename) {
        Intent intent = new Intent();
        intent.setAction("com.galmerio.alviadut.AudioCache.broadcast.CANCELLED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(Contract.EXTRA_FILENAME, filename);

        localBroadcastManager.sendBroadcast(intent);
    }

    private void broadcastDeleted(String fromUri,
                                  String toPath) {
        Intent intent = new Intent();
        intent.setAction(Contract.BROADCAST_DELETED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(Contract.EXTRA_FROM_URI, fromUri);
        intent.putExtra(Contract.EXTRA_TO_PATH, toPath);

        localBroadcastManager.sendBroadcast(intent);
    }

    private void broadcastDownloaded(String fromUri,
                                     String toPath) {
        Intent intent = new Intent();
        intent.setAction(Contract.BROADCAST_DOWNLOADED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(Contract.EXTRA_FROM_URI, fromUri);
        intent.putExtra(Contract.EXTRA_TO_PATH, toPath);

        localBroadcastManager.sendBroadcast(intent);
    }

    private void broadcastDownloading(String fromUri,
                                      String toPath) {
        Intent intent = new Intent();
        intent.setAction(Contract.BROADCAST_DOWNLOADING);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(Contract.EXTRA_FROM_URI, fromUri);
        intent.putExtra(Contract.EXTRA_TO_PATH, toPath);

        localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * Error with an empty file extra, used when neither a message nor a key is known.
     */
    private void broadcastError() {
        Intent intent = new Intent();
        intent.setAction(Contract.BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(Contract.EXTRA_FILE, "");

        localBroadcastManager.sendBroadcast(intent);
    }

    /*
     * The downloader's error message is passed on in the file extra.
     */
    private void broadcastErrorMessage(String message) {
        Intent intent = new Intent();
        intent.setAction(Contract.BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(Contract.EXTRA_FILE, message);

        localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * Unlike the one-argument form, this puts the message in the error-message extra and the URI
     * in the file extra.
     */
    private void broadcastErrorMessage(String key,
                                       String message) {
        Intent intent = new Intent();
        intent.setAction(Contract.BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.galmerio.alviadut.extra.ERROR_MESSAGE", message);
        intent.putExtra(Contract.EXTRA_FILE, key);

        localBroadcastManager.sendBroadcast(intent);
    }

    private void broadcastLoaded(String filename) {
        Intent intent = new Intent();
        intent.setAction(Contract.BROADCAST_LOADED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(Contract.EXTRA_FILENAME, filename);

        localBroadcastManager.sendBroadcast(intent);
    }

    private void broadcastSaved(String filename) {
        Intent intent = new Intent();
        intent.setAction(Contract.BROADCAST_SAVED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(Contract.EXTRA_FILENAME, filename);

        localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * Ends one foreground hold. When the last hold ends, the counter is clamped at zero so an
     * extra call cannot drive it negative, a changed cache is saved and the notification is
     * removed. Example: two downloads raise the counter to 2; the first end leaves 1 and keeps the
     * service in the foreground, and the second saves and stops it.
     */
    private void finishDownload() {
        activeDownloads--;
        if (activeDownloads <= 0) {
            activeDownloads = 0;

            saveIfChanged();
            stopForeground(true);
        }
    }

    public final String getCacheDirectory() {
        // Gives an empty string while no map exists, which is the case after onDestroy.
        return ((cache != null) ? cache.getDirectory() : "");
    }

    /**
     * Capacity handed to every AudioCacheMap this service creates.
     */
    static int getCacheCapacity() {
        return 1024;
    }

    /**
     * Creates the builder on first use; later calls return the same builder. Fields set on it by
     * one caller therefore carry over to the next build.
     */
    private NotificationCompat.Builder getNotificationBuilder() {
        if (notificationBuilder == null) {
            notificationBuilder = new NotificationCompat.Builder(getApplicationContext(), Contract.AUDIO_CACHE_NOTIFICATION_CHANNEL)
                    .setContentTitle(getString(R.string.status_downloading))
                    .setCategory(Notification.CATEGORY_SERVICE)
                    .setSmallIcon(android.R.drawable.stat_sys_download)
                    .setTicker("")
                    .setOnlyAlertOnce(true)
                    .setOngoing(true)
                    .setShowWhen(false);
        }

        return notificationBuilder;
    }

    /**
     * Returns the part after the last slash, or after the last backslash only when the path has no
     * slash at all. Examples: "/x/track.mp3" gives "track.mp3", "a\b.ogg" gives "b.ogg", "a/b\c"
     * gives "b\c", "dir/" gives an empty string, "song" gives "song", and null gives an empty
     * string.
     */
    private static String getFileName(String path) {
        if (path == null) {
            return "";
        }

        int i = path.lastIndexOf('/');
        if (i < 0) {
            i = path.lastIndexOf('\\');
        }

        return (i >= 0) ?
                path.substring(i + 1) :
                path;
    }

    /**
     * Dropping an emptied set lets isPending and trackPendingDownload treat null as empty.
     * Removing a URI that is not in the set changes nothing.
     */
    private void removePending(String fromUri) {
        if (pendingDownloads != null) {
            pendingDownloads.remove(fromUri);
            if (pendingDownloads.isEmpty()) {
                pendingDownloads = null;
            }
        }
    }

    /**
     * Static, so every instance shares maps by file name. A null map removes the entry, a null or
     * empty name is ignored, and the map itself is created on first registration.
     */
    public static void registerCache(String filename, AudioCacheMap cache) {
        if (   (filename != null)
            && (filename.length() > 0)) {
            if (cacheRegistry == null) {
                cacheRegistry = new ConcurrentHashMap<>();
            }

            if (cacheRegistry != null) {
                if (cache != null) {
                    cacheRegistry.put(filename, cache);
                } else {
                    cacheRegistry.remove(filename);
                }
            }
        }
    }

    /**
     * Returns null for a null or empty name, for an unregistered name, or before anything has been
     * registered.
     */
    public static AudioCacheMap findCache(String filename) {
        if (   (filename != null)
            && (filename.length() > 0)
            && (cacheRegistry != null)) {
            return cacheRegistry.get(filename);
        }

        return null;
    }

    /**
     * Stores a per-file flag in private preferences under PREFS_NOT_FOUND_PREFIX plus the name, so
     * "x.cache" becomes "notfound_x.cache". apply writes to disk in the background, but readers
     * see the new value at once.
     */
    private static void markNotFound(Context context,
                                     String filename) {
        if (   (filename != null)
            && (filename.length() > 0)) {
            SharedPreferences preferences = context.getSharedPreferences(Contract.PREFS_FILE_NAME, Context.MODE_PRIVATE);
            if (preferences != null) {
                SharedPreferences.Editor editor = preferences.edit();
                if (editor != null) {
                    editor.putBoolean(Contract.PREFS_NOT_FOUND_PREFIX + filename, true);
                    editor.apply();
                }
            }
        }
    }

    /**
     * Gives false for a null or empty name and when no flag has been stored.
     */
    private static boolean isMarkedNotFound(Context context,
                                            String filename) {
        if (   (filename != null)
            && (filename.length() > 0)) {
            SharedPreferences preferences = context.getSharedPreferences(Contract.PREFS_FILE_NAME, Context.MODE_PRIVATE);
            if (preferences != null) {
                return preferences.getBoolean(Contract.PREFS_NOT_FOUND_PREFIX + filename, false);
            }
        }

        return false;
    }

    private boolean hasUnsavedChanges() {
        // The comparison is strictly greater, so a change stamped in the same millisecond as the
        // last save counts as saved.
        return (lastChangeTime > lastSaveTime);
    }

    /**
     * A null set or a null URI both give false.
     */
    final boolean isPending(String fromUri) {
        return (   (pendingDownloads != null)
                 && (fromUri != null)
                 && pendingDownloads.contains(fromUri));
    }

    /**
     * Merges a cache file loaded from disk into the current cache and then removes that file. It
     * acts only when a map is registered under filename. That map becomes the current one with
     * this service's callbacks, merge is called on it with the old current map, and it is
     * registered under currentFilename. Returns false for an empty name, for the current file, or
     * when no map is registered.
     */
    private boolean mergeAndDelete(String filename) {
        if (   (filename != null)
            && (filename.length() > 0)) {
            if (!filename.equals(currentFilename)) {

                AudioCacheMap filenameCache = findCache(filename);
                if (filenameCache != null) {
                    if (filenameCache != null) {
                        filenameCache.deleteCallback = cacheDeleteListener;
                        filenameCache.statusCallback = cacheStatusListener;
                        if ((filenameCache != cache) &&
                                (cache != null)) {
                            filenameCache.merge(cache);
                        }

                        cache = filenameCache;
                        // Registering the map under the current name lets the entry for filename
                        // be removed below without losing the map.
                        registerCache(currentFilename, cache);
                    }

                    // getFileStreamPath places the name in the app's private files directory and
                    // rejects names that contain a path separator.
                    File cacheFile = getFileStreamPath(filename);
                    String cachePath = cacheFile.getAbsolutePath();
                    if (cacheFile.exists()) {
                        FileDeleteTask deleteTask = new FileDeleteTask(
                                new FileDeleteTask.FileDeleteCallback() {

                                    @Override
                                    public void onFileDeleteResult(boolean result) {
                                        if (!result) {
                                            String message = getString(R.string.unable_to_delete_file, cachePath);
                                            broadcastErrorMessage(message);
                                        }
                                    }
                                });

                        deleteTask.execute(cachePath);
                    }

                    // Marking the file keeps a later startMergeAndDelete from loading it again,
                    // even if the delete above fails.
                    markNotFound(this, filename);

                    if ((filename != null) &&
                            (filename.length() > 0)) {
                        if (cacheRegistry != null) {
                            cacheRegistry.remove(filename);
                        }
                    }

                    return true;
                }
            }
        }

        return false;
    }

    private void saveCache(String filename) {
        startSaver(filename, cache);
    }

    private void saveCurrentCache() {
        registerCache(currentFilename, cache);
        saveCache(currentFilename);
    }

    /**
     * Called by finishDownload and onDestroy. It saves only when a change is newer than the last
     * save.
     */
    private void saveIfChanged() {
        if (hasUnsavedChanges()) {
            startSaver(currentFilename, cache);
        }
    }

    /**
     * Each call must be paired with one finishDownload. The counter is raised before
     * startForeground, so the hold is counted even for a download that ends at once.
     */
    private void startForegroundNotification(Notification notification) {
        activeDownloads++;
        startForeground(R.id.audio_download_notification, notification);
    }

    /**
     * Skips a name that is already being loaded. loadingFilename is set before the loader starts,
     * so repeat requests for that name are dropped until a loader receiver clears it.
     */
    final void startLoader(String filename) {
        if ((filename != null) &&
                (filename.length() > 0) &&
                (!filename.equals(loadingFilename))) {
            Intent intent = new Intent(this, AudioCacheLoader.class);
            intent.putExtra(Contract.EXTRA_FILENAME, filename);

            loadingFilename = filename;
            startService(intent);
            if (filename.equals(pendingFilename)) {
                pendingFilename = "";
            }
        }
    }

    /**
     * Loads the queued file, if any, once a save has ended; the queue holds a single name.
     */
    void startLoaderIfPending() {
        if (   (pendingFilename != null)
            && (pendingFilename.length() > 0)) {

            startLoader(pendingFilename);
            pendingFilename = "";
        }
    }

    /**
     * The map is registered under the file name before the saver starts, and only the name travels
     * in the intent. A request for the name already being saved is dropped. A different name
     * replaces savingFilename, so the saver receiver then ignores the earlier save's result. On
     * API 26 and later, startForegroundService requires the started service to call
     * startForeground promptly.
     */
    private void startSaver(String filename,
                            AudioCacheMap cacheToSave) {
        if (   (filename != null)
            && (filename.length() > 0)
            && (cacheToSave != null)
            && !filename.equals(savingFilename)) {
            Intent intent = new Intent(this, AudioCacheSaver.class);
            registerCache(filename, cacheToSave);

            intent.putExtra(Contract.EXTRA_FILENAME, filename);

            savingFilename = filename;
            ContextCompat.startForegroundService(this,intent);
        }
    }

    /**
     * The cache file name, key and path must all be non-empty. Every extra of the downloader's
     * broadcast, including the autoplay flag and intent, is copied first, and then the three
     * values are set under the updater's own extra names.
     */
    private void startUpdater(String updateCacheFilename,
                              String updateKey,
                              String toPath,
                              Intent srcIntent) {
        if (   (updateCacheFilename != null)
            && !updateCacheFilename.isEmpty()
            && (updateKey != null)
            && !updateKey.isEmpty()
            && (toPath != null)
            && !toPath.isEmpty()) {

            Intent updaterIntent = new Intent(Contract.ACTION_CACHE_UPDATE, null, getApplicationContext(), AudioCacheUpdater.class);
            if (srcIntent != null) {
                updaterIntent.putExtras(srcIntent.getExtras());
            }
            updaterIntent.putExtra(Contract.EXTRA_AUDIO_CACHE_FILENAME, updateCacheFilename);
            updaterIntent.putExtra(Contract.EXTRA_KEY, updateKey);
            updaterIntent.putExtra(Contract.EXTRA_PATH, toPath);

            ContextCompat.startForegroundService(this, updaterIntent);
        }
    }

    /**
     * A name with no registered map gets a fresh empty map, which is registered at once, and a
     * load of that file is started. A registered map is reused with this service's callbacks
     * attached and, when merge is set, is merged with the map being left. In both cases
     * currentFilename changes only at the end.
     */
    private void switchCache(String filename,
                             boolean merge) {
        AudioCacheMap filenameCache = findCache(filename);
        if (filenameCache == null) {
            cache = new AudioCacheMap(getCacheCapacity(),
                                      cacheDeleteListener);

            cache.statusCallback = cacheStatusListener;
            registerCache(filename, cache);
            startLoader(filename);
        } else {
            filenameCache.deleteCallback = cacheDeleteListener;
            filenameCache.statusCallback = cacheStatusListener;
            // A map is never merged with itself.
            if (merge &&
                (cache != null) &&
                (filenameCache != cache)) {
                filenameCache.merge(cache);
            }

            cache = filenameCache;
        }

        currentFilename = filename;
    }

    private void switchCacheFromLoader(String filename) {
        switchCache(filename, true);
    }

    private void touchLastChange() {
        lastChangeTime = System.currentTimeMillis();
    }

    private void touchLastSave() {
        lastSaveTime = System.currentTimeMillis();
    }

    /**
     * Created on demand; adding a URI twice keeps a single entry.
     */
    private void trackPendingDownload(String fromUri) {
        if (pendingDownloads == null) {
            pendingDownloads = new ArraySet<>();
        }

        pendingDownloads.add(fromUri);
    }

    /**
     * Set display order position of file in cache.
     *
     * @param fromUri URI of the file within the cache
     * @param itemOrder Display order of file within cache browser
     */
    @Override
    public final void setItemOrder(String fromUri, int itemOrder) {
        // This setter and the three below do nothing once onDestroy has nulled the cache.
        if (cache != null) {
            cache.setOrder(fromUri, itemOrder);
        }
    }

    /**
     * Set display order position of a cached file and its status.
     *
     * @param fromUri URI of the file within the cache
     * @param itemOrder Display order of file within cache browser
     * @param status New status of file within cache
     */
    @Override
    public final void setItemOrderAndStatus(String fromUri,
                                            int itemOrder,
                                            CacheItem.CacheItemStatus status) {
        if (cache != null) {
            cache.setOrderAndStatus(fromUri, itemOrder, status);
        }
    }

    /**
     * Set status of a cached file.
     *
     * @param fromUri URI of the file within the cache
     * @param status New status of file within cache
     */
    @Override
    public final void setItemStatus(String fromUri,
                                    CacheItem.CacheItemStatus status) {
        if (cache != null) {
            cache.setStatus(fromUri, status);
        }
    }

    /**
     * Flag a cached file as having been downloaded.
     *
     * @param fromUri URI of the file within the cache
     * @param downloaded True if the file has been downloaded
     */
    @Override
    public final void setItemDownloaded(String fromUri,
                                        boolean downloaded) {
        if (cache != null) {
            cache.setDownloaded(fromUri, downloaded);
        }
    }


    /**
     * Check file existence, then download it if needed.
     *
     * @param fromUri URI of the file to download
     * @param overwrite Overwrite any existing cached file
     * @param autoplay Start playback once the file is downloaded
     * @param autoplayIntent Intent sent to start playback
     * @return True if the file is already cached, already pending or its
     *         download was started, false otherwise
     */
    public final boolean requestDownload(String fromUri,
                                         boolean overwrite,
                                         boolean autoplay,
                                         PendingIntent autoplayIntent) {
        // A URI that is already pending returns at once without taking another foreground hold.
        if (isPending(fromUri)) {
            return true;
        }

        // The content text is reset because the shared builder may still hold the file name from
        // an earlier progress update.
        Notification notification = getNotificationBuilder()
                .setContentText("")
                .build();
        // Every path below either keeps this hold for a started download or releases it with
        // finishDownload before returning.
        startForegroundNotification(notification);

        if (   (cache != null)
            && (fromUri != null)
            && (fromUri.length() > 0)) {

            // Without overwrite, a downloaded item is reused only if its file still exists; if the
            // file is gone, the download runs again.
            if (   !overwrite
                && cache.isDownloaded(fromUri)) {

                String toPath = cache.getPath(fromUri);
                File file = new File(toPath);
                if (file.exists()) {
                    cache.setStatus(fromUri, CacheItem.CacheItemStatus.READY);
                    broadcastAlreadyInCache(fromUri, toPath);
                    finishDownload();

                    return true;
                }
            }

            // When downloads are not allowed, or the URI is null or empty, or no map exists,
            // control falls through to release the hold and return false.
            if (NetworkSettings.isDownloadAllowed()) {
                cache.setStatus(fromUri, CacheItem.CacheItemStatus.QUEUED);

                File cacheDirectoryFile = new File(cache.getDirectory());
                cacheDirectoryFile.mkdirs();

                // The temporary path is recorded on the item before the downloader runs, so
                // getItemTempPath can report it during the download.
                String temporaryPath = cache.newTempPath(fromUri);
                cache.setTempPath(fromUri, temporaryPath);

                Intent intent = new Intent(this, FileDownloader.class);

                intent.putExtra(Contract.EXTRA_FROM_URI, fromUri);
                // The final path comes from the map; the temporary path set above is not put in
                // the intent.
                intent.putExtra(Contract.EXTRA_TO_PATH, cache.getPath(fromUri));
                intent.putExtra("com.galmerio.alviadut.extra.ACCEPT_HEADER", Contract.PREFS_ACCEPT_HEADER);
                intent.putExtra(Contract.EXTRA_AUTOPLAY, autoplay);
                // The current cache file name travels with the download, so the receivers can tell
                // whether the cache was switched by the time the result comes back.
                intent.putExtra(Contract.EXTRA_AUDIO_CACHE_FILENAME, currentFilename);
                intent.putExtra("com.galmerio.alviadut.extra.TIMESTAMP", System.currentTimeMillis());
                if (autoplayIntent != null) {
                    intent.putExtra(Contract.EXTRA_AUTOPLAY_INTENT, autoplayIntent);
                }
                // The downloader always receives false here. An overwrite request takes effect
                // only by skipping the cached-file check above.
                intent.putExtra(Contract.EXTRA_OVERWRITE, false);

                /*
                 * Don't allow human-readable downloads (indicated by HTML).
                 */
                ArrayList<String> unacceptableTypes = new ArrayList<>();
                unacceptableTypes.add("text/html");
                intent.putStringArrayListExtra("com.galmerio.alviadut.extra.UNACCEPTABLE_MIME_TYPES", unacceptableTypes);

                startService(intent);

                // The hold stays open until a DOWNLOADED, CANCELLED or ERROR result, or the
                // updater's result, releases it.
                trackPendingDownload(fromUri);

                return true;
            }
        }

        finishDownload();
        return false;
    }

    /**
     * Download a file unless it is already cached.
     *
     * @param fromUri URI of the file to download
     * @return Result of {@link #requestDownload}
     */
    public final boolean download(String fromUri) {
        return requestDownload(fromUri, false, false, null);
    }

    /**
     * Cancel an active download.
     *
     * @param fromUri URI of the file to download
     */
    public final void cancelDownload(String fromUri) {
        // Only queued or running downloads are cancelled. The status change itself arrives later
        // through the downloader's CANCELLED broadcast.
        if (   (cache != null)
            && (fromUri != null)
            && (fromUri.length() > 0)) {

            CacheItem.CacheItemStatus status = cache.getStatus(fromUri);
            if (   (status == CacheItem.CacheItemStatus.QUEUED)
                || (status == CacheItem.CacheItemStatus.DOWNLOADING)) {

                Intent intent = new Intent("com.galmerio.alviadut.FileDownloader.action.CANCEL",
                        null,
                        this.getApplicationContext(),
                        FileDownloader.class);

                intent.putExtra(Contract.EXTRA_FROM_URI, fromUri);
                intent.putExtra("com.galmerio.alviadut.extra.TIMESTAMP", System.currentTimeMillis());
                intent.putExtra(Contract.EXTRA_AUDIO_CACHE_FILENAME, currentFilename);

                startService(intent);
            }
        }
    }

    /**
     * Remove a downloaded file from the cache.
     *
     * @param fromUri URI of the file to remove
     * @return True if the item was downloaded and is being removed, false otherwise
     */
    @Override
    public final boolean deleteItem(String fromUri) {
        // Returns true for any downloaded item, even when its path is empty and nothing changes.
        if (   (cache != null)
            && (fromUri != null)
            && (fromUri.length() > 0)
            && cache.isDownloaded(fromUri)) {

            final String path = cache.getPath(fromUri);
            if ((path != null) &&
                    (path.length() > 0)) {
                File file = new File(path);
                // An existing file is deleted in the background, and the item is reset only if the
                // delete succeeds. A file that is already gone is reset at once, without a DELETED
                // broadcast.
                if (file.exists()) {
                    FileDeleteTask deleteTask = new FileDeleteTask(
                            new FileDeleteTask.FileDeleteCallback() {

                                @Override
                                public void onFileDeleteResult(boolean result) {
                                    if (result) {
                                        cache.setDownloaded(fromUri, false);
                                        cache.setStatus(fromUri, CacheItem.CacheItemStatus.READY);
                                        broadcastDeleted(fromUri, path);
                                    } else {
                                        String message = getString(R.string.unable_to_delete_file, path);
                                        broadcastErrorMessage(fromUri, message);
                                    }
                                }
                            });

                    deleteTask.execute(path);
                } else {
                    cache.setDownloaded(fromUri, false);
                    cache.setStatus(fromUri, CacheItem.CacheItemStatus.READY);
                }
            }

            return true;
        }

        return false;
    }

    /**
     * Get metadata for a cache item.
     *
     * @param fromUri URI of the file to find
     * @return Metadata from the loaded cache, or an empty CacheItem object
     *         if no cache is loaded
     */
    @Override
    public final CacheItem getItem(String fromUri) {
        // This getter and the ones below fall back to an empty value once onDestroy has nulled the
        // cache.
        return ((cache != null) ?
                cache.getItem(fromUri) :
                CacheItem.empty());
    }

    /**
     * Find out if a given URI exists in the cache.
     *
     * @param fromUri URI of the remote file
     * @return True if it exists in the cache, false otherwise
     */
    @Override
    public final boolean hasItem(String fromUri) {
        return ((cache != null) ? cache.hasItem(fromUri) : false);
    }

    /**
     * Find out if a cached file has been downloaded.
     *
     * @param fromUri URI of the file in the cache
     * @return True if the file is downloaded, false otherwise
     */
    @Override
    public final boolean isItemDownloaded(String fromUri) {
        return (cache != null) ? cache.isDownloaded(fromUri) : false;
    }

    /**
     * Get absolute path of a file in the cache.
     *
     * @param fromUri URI of the file
     * @return Absolute path if file is in cache, or empty string.
     */
    @Override
    public final String getItemPath(String fromUri) {
        return (cache != null) ? cache.getPath(fromUri) : "";
    }

    /**
     * Get absolute path of the temporary file during download.
     *
     * @param fromUri URI of the file
     * @return Temporary file path, or empty string
     */
    @Override
    public final String getItemTempPath(String fromUri) {
        return (cache != null) ? cache.getTempPath(fromUri) : "";
    }

    /**
     * Merge a cached file with the currently loaded cache and delete the
     * other cached file.
     *
     * @param filename Filename of the cache to load
     */
    public final void startMergeAndDelete(String filename) {
        // Names marked not found and the current file are skipped. The result comes back as a
        // loader broadcast with the MERGE_AND_DELETE flag, and the loader receiver passes it to
        // mergeAndDelete.
        if ((filename.length() > 0) &&
                (!isMarkedNotFound(this, filename)) &&
                (!filename.equals(currentFilename))) {
            Intent intent = new Intent(this, AudioCacheLoader.class);
            intent.putExtra(Contract.EXTRA_FILENAME, filename);
            intent.putExtra("com.galmerio.alviadut.extra.MERGE_AND_DELETE", true);

            startService(intent);
        }
    }

    /**
     * Unload and save the currently loaded cache, then load a new cache.
     *
     * @param filename Filename of the cache to load
     */
    public final void switchToFile(String filename) {
        // With no map yet, the switch happens without merging. The same file does nothing. With a
        // map but no current name, the switch merges the unnamed map into an already registered
        // target. With a named current file, that file is saved first and the switch happens
        // without merging. Example: with currentFilename "a", switchToFile("b") saves "a" and then
        // makes "b" current.
        if (filename.length() > 0) {
            if (cache != null) {
                if (filename.equals(currentFilename)) {
                    return;
                }

                if ((currentFilename != null) &&
                        (currentFilename.length() > 0)) {
                    saveCurrentCache();
                } else {
                    switchCache(filename, true);
                    return;
                }
            }

            switchCache(filename, false);
        }
    }

    /**
     * Service lifecycle methods.
     */
    /**
     * Bind to a client.
     *
     * @param intent Binding intent
     * @return Binder used by the client to communicate with the service
     */
    @Override
    public IBinder onBind(Intent intent) {
        // A new binder is made for each bind.
        return new ServiceBinder<>(this);
    }

    /**
     * Start the service.
     */
    @Override
    public void onCreate() {
        super.onCreate();

        localBroadcastManager = LocalBroadcastManager.getInstance(this);
        // The directory is a static field of AudioCacheMap, so it is shared by all maps.
        AudioCacheMap.directory = new File(getFilesDir(), "audio_cache").getPath();

        notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        // Notification channels exist only from API 26; older versions use the builder settings
        // alone.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            CharSequence channelName = getString(R.string.audio_manager_notification_channel);
            NotificationChannel notificationChannel = new NotificationChannel(
                    Contract.AUDIO_CACHE_NOTIFICATION_CHANNEL,
                    channelName,
                    NotificationManager.IMPORTANCE_LOW);

            notificationChannel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            notificationChannel.setShowBadge(false);
            notificationChannel.enableLights(false);
            notificationChannel.enableVibration(false);

            notificationManager.createNotificationChannel(notificationChannel);
        }

        // The field initializer normally builds the map already; a new one replaces it only when
        // the map is missing or is AudioCacheMap.EMPTY.
        if ((cache == null) || (cache == AudioCacheMap.EMPTY)) {
            cache = new AudioCacheMap(getCacheCapacity(),
                                      cacheDeleteListener);
        }
        // Status callbacks are attached here because cacheStatusListener is not yet set when the
        // field initializer builds the map.
        cache.statusCallback = cacheStatusListener;

        /*
         * Register a broadcast event handler for downloaded files.
         */
        if (downloaderReceiver == null) {
            // Each receiver is created and registered only when its field is null, so it is never
            // registered twice.
            IntentFilter filter = new IntentFilter("com.galmerio.alviadut.FileDownloader.broadcast.DOWNLOADED");
            filter.addAction("com.galmerio.alviadut.FileDownloader.broadcast.DOWNLOADING");
            filter.addAction("com.galmerio.alviadut.FileDownloader.broadcast.PROGRESS");
            filter.addAction("com.galmerio.alviadut.FileDownloader.broadcast.CANCELLED");
            filter.addAction("com.galmerio.alviadut.FileDownloader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            downloaderReceiver = new FileDownloaderReceiver();
            if (downloaderReceiver != null) {
                localBroadcastManager.registerReceiver(downloaderReceiver, filter);
            }
        }

        /*
         * Register a broadcast event handler for saved files.
         */
        if (saverReceiver == null) {
            IntentFilter filter = new IntentFilter("com.galmerio.alviadut.AudioCacheSaver.broadcast.SAVED");
            filter.addAction("com.galmerio.alviadut.AudioCacheSaver.broadcast.CANCELLED");
            filter.addAction("com.galmerio.alviadut.AudioCacheSaver.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            saverReceiver = new AudioCacheSaverReceiver();
            if (saverReceiver != null) {
                localBroadcastManager.registerReceiver(saverReceiver, filter);
                // savingFilename and loadingFilename become empty only when their receivers are
                // registered.
                savingFilename = "";
            }
        }

        /*
         * Register a broadcast event handler for loaded files.
         */
        if (loaderReceiver == null) {
            IntentFilter filter = new IntentFilter("com.galmerio.alviadut.AudioCacheLoader.broadcast.LOADED");
            filter.addAction("com.galmerio.alviadut.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
            filter.addAction("com.galmerio.alviadut.AudioCacheLoader.broadcast.CANCELLED");
            filter.addAction("com.galmerio.alviadut.AudioCacheLoader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            loaderReceiver = new AudioCacheLoaderReceiver();
            if (loaderReceiver != null) {
                localBroadcastManager.registerReceiver(loaderReceiver, filter);
                loadingFilename = "";
            }
        }

        /*
         * Register a broadcast event handler for updated files.
         */
        if (updaterReceiver == null) {
            IntentFilter filter = new IntentFilter("com.galmerio.alviadut.AudioCacheUpdater.broadcast.SAVED");
            filter.addAction("com.galmerio.alviadut.AudioCacheUpdater.broadcast.CANCELLED");
            filter.addAction("com.galmerio.alviadut.AudioCacheUpdater.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            updaterReceiver = new AudioCacheUpdaterReceiver();
            if (updaterReceiver != null) {
                localBroadcastManager.registerReceiver(updaterReceiver, filter);
            }
        }
    }

    /**
     * Clean up persistent resources and save unsaved cache.
     */
    @Override
    public void onDestroy() {
        // Receivers are removed first, so results from workers still running are no longer handled
        // by this instance.
        if (downloaderReceiver != null) {
            localBroadcastManager.unregisterReceiver(downloaderReceiver);
            downloaderReceiver = null;
        }

        if (saverReceiver != null) {
            localBroadcastManager.unregisterReceiver(saverReceiver);
            saverReceiver = null;
            // savingFilename is reset before saveIfChanged below, so a save already running for
            // the current file does not block the final one.
            savingFilename = "";
        }

        if (loaderReceiver != null) {
            localBroadcastManager.unregisterReceiver(loaderReceiver);
            loaderReceiver = null;
            loadingFilename = "";
        }

        if (updaterReceiver != null) {
            localBroadcastManager.unregisterReceiver(updaterReceiver);
            updaterReceiver = null;
        }

        // This final save starts after the saver receiver is gone, so its SAVED result no longer
        // updates lastSaveTime here.
        saveIfChanged();

        // Detaching the callbacks keeps the map, which may remain in the static registry, from
        // calling into this destroyed service.
        if (cache != null) {
            cache.statusCallback = null;
            cache.deleteCallback = null;
        }

        cache = null;

        super.onDestroy();
    }

    /**
     * Called by the operating system when it needs to recover some RAM.
     */
    @Override
    public void onLowMemory() {
        super.onLowMemory();
    }

    /**
     * Called each time an intent is sent to the service; handles the
     * requested action.
     */
    @Override
    public int onStartCommand(Intent intent,
                              int flags,
                              final int startId) {
        String action = intent.getAction();

        // START and SET_ITEM only start the service.
        if (action.equals(Contract.ACTION_START)) {
        } else if (action.equals(Contract.ACTION_SAVE)) {
            String saveCacheFilename = intent.getStringExtra(Contract.EXTRA_FILENAME);
            // A missing or empty name falls back to the current file. If neither is set, saveCache
            // passes an empty or null name, which startSaver ignores.
            if (   ((saveCacheFilename == null) || (saveCacheFilename.length() == 0))
                && (currentFilename != null)
                && (currentFilename.length() > 0)) {
                saveCacheFilename = currentFilename;
            }

            // With ONLY_IF_CHANGED set, the save runs only when a change is newer than the last
            // save.
            if (   !intent.getBooleanExtra(Contract.EXTRA_ONLY_IF_CHANGED, false)
                || hasUnsavedChanges()) {

                saveCache(saveCacheFilename);
            }
        } else if (action.equals(Contract.ACTION_LOAD)) {
            String filename = intent.getStringExtra(Contract.EXTRA_FILENAME);

            // Falls back to the current file in the same way; startLoader ignores a name that is
            // still empty.
            if (   ((filename == null) || (filename.length() == 0))
                && (currentFilename != null)
                && (currentFilename.length() > 0)) {
                filename = currentFilename;
            }

            startLoader(filename);
        } else if (action.equals(Contract.ACTION_SET_ITEM)) {
        } else if (action.equals(Contract.ACTION_CACHE_DOWNLOAD)) {
            String fromUri = intent.getStringExtra(Contract.EXTRA_FROM_URI);
            boolean overwrite = intent.getBooleanExtra(Contract.EXTRA_OVERWRITE, false);
            boolean autoplay = intent.getBooleanExtra(Contract.EXTRA_AUTOPLAY, false);
            PendingIntent autoplayIntent = intent.getParcelableExtra(Contract.EXTRA_AUTOPLAY_INTENT);

            requestDownload(fromUri, overwrite, autoplay, autoplayIntent);
        } else if (action.equals(Contract.ACTION_CACHE_DELETE)) {
            String fromUri = intent.getStringExtra(Contract.EXTRA_FROM_URI);

            deleteItem(fromUri);
        }

        // After killing the service, the system does not recreate it unless start intents are
        // still waiting to be delivered.
        return Service.START_NOT_STICKY;
    }

    /**
     * Called by the operating system when a task of this application is
     * removed.
     */
    @Override
    public void onTaskRemoved(Intent rootIntent) {
        super.onTaskRemoved(rootIntent);
    }

    /**
     * Called by the operating system when all clients have disconnected
     * from this service.
     *
     * @param intent Original binding intent
     * @return True so that onRebind is called when clients bind again
     */
    @Override
    public boolean onUnbind(Intent intent) {
        return true;
    }

    /**
     * Defines the public API.
     */
    public static class Contract {

        /**
         * Action sent by broadcastAlreadyInCache.
         */
        public final static String ALREADY_IN_CACHE = "com.galmerio.alviadut.AudioCache.broadcast.ALREADY_IN_CACHE";
        /**
         * Channel id used both for the channel created in onCreate and for the notification
         * builder.
         */
        public final static String AUDIO_CACHE_NOTIFICATION_CHANNEL = "audio_cache";

        public final static String ACTION_START = "com.galmerio.alviadut.AudioCache.action.START";
        public final static String ACTION_SAVE = "com.galmerio.alviadut.AudioCache.action.SAVE_CACHE";
        public final static String ACTION_LOAD = "com.galmerio.alviadut.AudioCache.action.LOAD_CACHE";
        public final static String ACTION_SET_ITEM = "com.galmerio.alviadut.AudioCache.action.SET_ITEM";
        public final static String ACTION_CACHE_DOWNLOAD = "com.galmerio.alviadut.AudioCache.action.DOWNLOAD";
        public final static String ACTION_CACHE_DELETE = "com.galmerio.alviadut.AudioCache.action.DELETE";
        /**
         * Action of the intents that startUpdater sends to AudioCacheUpdater.
         */
        public final static String ACTION_CACHE_UPDATE = "com.galmerio.alviadut.AudioCacheUpdater.action.SET_DOWNLOADED";

        public final static String BROADCAST_DELETED = "com.galmerio.alviadut.AudioCache.broadcast.DELETED";
        public final static String BROADCAST_DOWNLOADED = "com.galmerio.alviadut.AudioCache.broadcast.DOWNLOADED";
        public final static String BROADCAST_DOWNLOADING = "com.galmerio.alviadut.AudioCache.broadcast.DOWNLOADING";
        public final static String BROADCAST_ERROR = "com.galmerio.alviadut.AudioCache.broadcast.ERROR";
        public final static String BROADCAST_LOADED = "com.galmerio.alviadut.AudioCache.broadcast.LOADED";
        public final static String BROADCAST_SAVED = "com.galmerio.alviadut.AudioCache.broadcast.SAVED";
        public final static String BROADCAST_STATUS_CHANGE = "com.galmerio.alviadut.AudioCache.broadcast.STATUS_CHANGE";

        public final static String EXTRA_FILENAME = "com.galmerio.alviadut.extra.FILENAME";
        /**
         * Holds the item key in status and keyed error broadcasts, or the error text in the
         * one-argument error broadcast.
         */
        public final static String EXTRA_FILE = "com.galmerio.alviadut.extra.FILE";
        public final static String EXTRA_FROM_URI = "com.galmerio.alviadut.extra.FROM_URI";
        public final static String EXTRA_TO_PATH = "com.galmerio.alviadut.extra.TO_PATH";
        public final static String EXTRA_OVERWRITE = "com.galmerio.alviadut.extra.OVERWRITE";
        public final static String EXTRA_AUTOPLAY = "com.galmerio.alviadut.extra.AUTOPLAY";
        public final static String EXTRA_AUTOPLAY_INTENT = "com.galmerio.alviadut.extra.AUTOPLAY_INTENT";
        public final static String EXTRA_ONLY_IF_CHANGED = "com.galmerio.alviadut.extra.ONLY_IF_CHANGED";
        /**
         * Names the cache file a download belongs to; FileDownloaderReceiver compares it with
         * currentFilename.
         */
        public final static String EXTRA_AUDIO_CACHE_FILENAME = "com.galmerio.alviadut.extra.AUDIO_CACHE_FILENAME";
        /**
         * Carries the status enum name in status-change broadcasts.
         */
        public final static String EXTRA_STATUS = "com.galmerio.alviadut.extra.STATUS";
        public final static String EXTRA_KEY = "com.galmerio.alviadut.extra.KEY";
        public final static String EXTRA_PATH = "com.galmerio.alviadut.extra.PATH";

        /**
         * Sent to the downloader as the Accept header value.
         */
        public final static String PREFS_ACCEPT_HEADER = "audio/*";
        public final static String PREFS_FILE_NAME = "AudioCacheService";
        /**
         * Prefix of the preference keys that flag a cache file as not found.
         */
        public final static String PREFS_NOT_FOUND_PREFIX = "notfound_";
    }
}
