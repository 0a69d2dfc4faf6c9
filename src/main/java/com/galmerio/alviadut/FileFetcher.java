package com.galmerio.alviadut;

import java.io.File;
import java.io.IOException;
import java.util.Collection;

// SKELETON: filled in by issue 8.
final class FileFetcher {

    interface ProgressListener {
        int getChunkSize();

        void setTotalBytes(long totalBytes);

        boolean onProgress(long bytesSoFar);
    }

    private FileFetcher() {
    }

    static void download(String url, File file, String acceptHeader, Collection<String> unacceptableMimeTypes,
                         ProgressListener listener) throws IOException {
        throw new IOException("not yet");
    }
}
