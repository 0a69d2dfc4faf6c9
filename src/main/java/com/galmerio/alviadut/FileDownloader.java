/*
 * Downloads one file per queued request on the IntentService worker thread and reports each stage
 * through local broadcasts that carry the request's extras. onHandleIntent reads the URL, target
 * path, accept header, rejected MIME types and overwrite flag, then downloadFile holds a Wi-Fi
 * lock while FileFetcher fetches the data and a ProgressReporter relays byte counts. Cancel
 * requests are caught in onStartCommand on the main thread and set volatile flags that the worker
 * thread checks.
 */
package com.galmerio.alviadut;

import android.app.IntentService;
import android.content.Intent;
import android.net.wifi.WifiManager;
import android.support.v4.content.LocalBroadcastManager;
import android.webkit.URLUtil;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;

public class FileDownloader extends IntentService {
    /**
     * Written on the main thread by a cancel request or onDestroy, and read by the worker thread
     * after the fetch returns.
     */
    private volatile boolean cancelled;
    /**
     * The URL and timestamp of the request being handled, kept so that a cancel request can be
     * matched against them.
     */
    private volatile String downloadUrl;
    private volatile long timestamp;
    ProgressReporter progressReporter;
    LocalBroadcastManager localBroadcastManager;

    final class ProgressReporter implements FileFetcher.ProgressListener {
        /**
         * Once set, onProgress stops broadcasting and returns true to the fetcher.
         */
        boolean cancelled;
        private Intent intent;
        private String url;
        private long totalBytes;

        ProgressReporter(String url, Intent intent) {
            this.url = url;
            this.intent = intent;
        }

        @Override
        public final int getChunkSize() {
            // Five percent of the total, but never under 2 MiB. A total of 104857600 gives
            // 5242880, while 10485760 gives 524288 and so 2097152. Before setTotalBytes the total
            // is 0, which also gives 2097152.
            return Math.max((int) (totalBytes * 0.05d), 2097152);
        }

        @Override
        public final void setTotalBytes(long totalBytes) {
            this.totalBytes = totalBytes;
        }

        @Override
        public final boolean onProgress(long bytesSoFar) {
            if (cancelled) return true;
            broadcastDownloadProgress(url, bytesSoFar, totalBytes, intent);
            return cancelled;
        }
    }

    public FileDownloader() {
        super("FileDownloader");
    }

    /**
     * Returns the file, or null when an argument is null or an IOException occurs. Only the
     * IOException case broadcasts an error.
     */
    private File downloadFile(String fromUrl, String toPath, String acceptHeader, Collection<String> unacceptableMimeTypes, boolean overwrite, Intent intent) {
        if (fromUrl == null || toPath == null) return null;
        File targetFile = new File(toPath);
        WifiManager.WifiLock fileDownloadLock = null;
        // A directory target gets a file name guessed from the URL. The exception below is thrown
        // before the try, so no error broadcast is sent for it.
        if (targetFile.isDirectory()) {
            String filename = URLUtil.guessFileName(fromUrl, null, null);
            if (filename == null) {
                throw new IllegalArgumentException(getString(R.string.unable_to_determine_filename));
            }
            targetFile = new File(targetFile, filename);
        }
        if (!overwrite && targetFile.exists()) {
            // Target file exists and overwrite set to false so just return existing file
            return targetFile;
        }

        WifiManager wifi = (WifiManager) getApplicationContext().getSystemService(WIFI_SERVICE);
        // Full Wi-Fi mode keeps the Wi-Fi radio awake during the transfer.
        fileDownloadLock = wifi.createWifiLock(WifiManager.WIFI_MODE_FULL, "Andromo-FileDownloader");

        try {
            if (fileDownloadLock != null) {
                // The lock is not reference counted, so the single release in finally frees it
                // however many times it was acquired.
                fileDownloadLock.setReferenceCounted(false);
                try {
                    fileDownloadLock.acquire();
                } catch (UnsupportedOperationException ex) {
                    // Failing to acquire the lock is not fatal; the download goes on without it.
                    ex.printStackTrace();
                }
            }

            final String targetPath = targetFile.getAbsolutePath();
            broadcastDownloadStarted(fromUrl, targetPath, intent);
            // The reporter keeps its own copy of the request intent, whose extras go into every
            // progress broadcast.
            progressReporter = new ProgressReporter(fromUrl, new Intent(intent));
            FileFetcher.download(fromUrl, targetFile, acceptHeader, unacceptableMimeTypes, progressReporter);
            return targetFile;
        } catch (IOException ex) {
            ex.printStackTrace();
            // The exception message becomes the ERROR_MESSAGE extra, and the method then falls
            // through to return null.
            broadcastDownloadError(fromUrl, ex.getMessage(), intent);
        } finally {
            // Released only if held, since acquire may have failed above.
            if (fileDownloadLock != null && fileDownloadLock.isHeld()) {
                fileDownloadLock.release();
            }
        }
        return null;
    }

    private void broadcastDownloadCancelled(String fromUrl, Intent originalIntent) {
        Intent intent = new Intent();
        intent.setAction("com.galmerio.alviadut.FileDownloader.broadcast.CANCELLED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);

        if (originalIntent != null) {
            // Request extras go in first, so the FROM_URI put below replaces any value they carry.
            // This lets a cancel request without a URL still report the running download's URL.
            intent.putExtras(originalIntent);
        }

        intent.putExtra("com.galmerio.alviadut.extra.FROM_URI", fromUrl);

        localBroadcastManager.sendBroadcast(intent);
    }

    private void broadcastDownloadProgress(String url, long progressBytes, long totalBytes, Intent originalIntent) {
        Intent intent = new Intent();
        intent.setAction("com.galmerio.alviadut.FileDownloader.broadcast.PROGRESS");
        intent.addCategory(Intent.CATEGORY_DEFAULT);

        if (originalIntent != null) {
            intent.putExtras(originalIntent.getExtras());
        }

        intent.putExtra("com.galmerio.alviadut.extra.FROM_URI", url);
        intent.putExtra("com.galmerio.alviadut.extra.PROGRESS_BYTES", progressBytes);
        intent.putExtra("com.galmerio.alviadut.extra.TOTAL_BYTES", totalBytes);
        localBroadcastManager.sendBroadcast(intent);
    }

    private void broadcastDownloadError(String fromUrl, String error, Intent originalIntent) {
        Intent intent = new Intent();
        intent.setAction("com.galmerio.alviadut.FileDownloader.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);

        if (originalIntent != null) {
            intent.putExtras(originalIntent.getExtras());
        }

        intent.putExtra("com.galmerio.alviadut.extra.FROM_URI", fromUrl);
        intent.putExtra("com.galmerio.alviadut.extra.ERROR_MESSAGE", error);
        localBroadcastManager.sendBroadcast(intent);
    }

    private void broadcastDownloadStarted(String fromUrl, String absolutePath, Intent originalIntent) {
        Intent intent = new Intent();
        intent.setAction("com.galmerio.alviadut.FileDownloader.broadcast.DOWNLOADING");
        intent.addCategory(Intent.CATEGORY_DEFAULT);

        if (originalIntent != null) {
            intent.putExtras(originalIntent.getExtras());
        }

        intent.putExtra("com.galmerio.alviadut.extra.FROM_URI", fromUrl);
        intent.putExtra("com.galmerio.alviadut.extra.TO_PATH", absolutePath);
        localBroadcastManager.sendBroadcast(intent);
    }

    private void broadcastDownloadFinished(String fromUrl, String absolutePath, Intent originalIntent) {
        Intent intent = new Intent();
        intent.setAction("com.galmerio.alviadut.FileDownloader.broadcast.DOWNLOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);

        if (originalIntent != null) {
            intent.putExtras(originalIntent.getExtras());
        }

        intent.putExtra("com.galmerio.alviadut.extra.FROM_URI", fromUrl);
        intent.putExtra("com.galmerio.alviadut.extra.TO_PATH", absolutePath);
        localBroadcastManager.sendBroadcast(intent);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        localBroadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // The service is going away mid-download. The worker thread reports cancellation once the
        // fetch returns, and the reporter stops broadcasting.
        cancelled = true;
        if (progressReporter != null) progressReporter.cancelled = true;
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        downloadUrl = intent.getStringExtra("com.galmerio.alviadut.extra.FROM_URI");
        // A missing timestamp reads as 0, which makes any cancel request for this URL pass the
        // timestamp check.
        timestamp = intent.getLongExtra("com.galmerio.alviadut.extra.TIMESTAMP", 0L);
        String toPath = intent.getStringExtra("com.galmerio.alviadut.extra.TO_PATH");
        String acceptHeader = intent.getStringExtra("com.galmerio.alviadut.extra.ACCEPT_HEADER");
        ArrayList<String> unacceptableMimeTypes = intent.getStringArrayListExtra("com.galmerio.alviadut.extra.UNACCEPTABLE_MIME_TYPES");
        // Overwrite defaults to true, so an existing file is fetched again unless the request says
        // otherwise.
        boolean overwrite = intent.getBooleanExtra("com.galmerio.alviadut.extra.OVERWRITE", true);

        if (downloadUrl == null || toPath == null) {
            broadcastDownloadError(downloadUrl, getString(R.string.error_invalid_parameters), intent);
            return;
        }

        File targetFile = downloadFile(downloadUrl, toPath, acceptHeader, unacceptableMimeTypes, overwrite, intent);
        // Cancellation is checked first, so a download stopped midway is reported as cancelled
        // even if a file was returned. Otherwise a null file means an error broadcast was already
        // sent.
        if (cancelled) {
            broadcastDownloadCancelled(downloadUrl, intent);
        } else if (targetFile != null) {
            broadcastDownloadFinished(downloadUrl, targetFile.getAbsolutePath(), intent);
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            final String action = intent.getAction();
            // Cancel requests are handled here on the main thread and return without calling
            // super, so they never join the worker queue behind the download they target.
            if (action != null && action.equals("com.galmerio.alviadut.FileDownloader.action.CANCEL")) {
                String url = intent.getStringExtra("com.galmerio.alviadut.extra.FROM_URI");
                long timestamp = intent.getLongExtra("com.galmerio.alviadut.extra.TIMESTAMP", 0L);
                // A cancel request older than the running download is ignored
                boolean acceptableTimeStampCheck = timestamp == 0 || this.timestamp == 0 || timestamp >= this.timestamp;
                // A null URL cancels whatever is running. A non-empty URL must equal the current
                // one and pass the timestamp check: a running timestamp of 500 accepts a cancel at
                // 0 or 600 but ignores one at 400. An empty URL cancels nothing.
                if (url == null || (url.length() > 0 && url.equals(downloadUrl) && acceptableTimeStampCheck)) {
                    cancelled = true;
                    if (progressReporter != null) progressReporter.cancelled = true;
                    broadcastDownloadCancelled(downloadUrl, intent);
                    stopSelf();
                }
                return START_NOT_STICKY;
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }
}
