package com.galmerio.alviadut;

// The app's download settings: downloads are allowed, downloaded files are checked on disk,
// and queued downloads start by themselves.
final class NetworkSettings {
    private NetworkSettings() {
    }

    static boolean isDownloadAllowed() {
        return true;
    }

    static boolean isFileCheckEnabled() {
        return true;
    }

    static boolean isAutoDownloadEnabled() {
        return true;
    }
}
