package com.galmerio.alviadut;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Collection;
import java.util.Locale;

// Downloads a URL into a file over HTTP.
final class FileFetcher {

    interface ProgressListener {
        // How many bytes between two progress reports.
        int getChunkSize();

        void setTotalBytes(long totalBytes);

        // The bytes received so far; true cancels the download.
        boolean onProgress(long bytesSoFar);
    }

    private FileFetcher() {
    }

    // A non-2xx answer, or an answer of one of the unacceptable types (an HTML page instead of the audio),
    // is an IOException. A cancelled download returns quietly. The file is kept only when it is complete.
    static void download(String url, File file, String acceptHeader, Collection<String> unacceptableMimeTypes,
                         ProgressListener listener) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        boolean complete = false;
        try {
            if (acceptHeader != null) {
                connection.setRequestProperty("Accept", acceptHeader);
            }
            int code = connection.getResponseCode();
            if (code < 200 || code > 299) {
                throw new IOException("HTTP " + code + " " + connection.getResponseMessage() + ": " + url);
            }
            String type = connection.getContentType();
            if (type != null && unacceptableMimeTypes != null) {
                type = type.split(";")[0].trim().toLowerCase(Locale.ROOT);
                if (unacceptableMimeTypes.contains(type)) {
                    throw new IOException("Unacceptable content type " + type + ": " + url);
                }
            }

            listener.setTotalBytes(connection.getContentLength());
            int chunkSize = listener.getChunkSize();
            try (InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(file)) {
                byte[] buffer = new byte[8192];
                long bytes = 0;
                long reported = 0;
                for (int n; (n = in.read(buffer)) != -1; ) {
                    out.write(buffer, 0, n);
                    bytes += n;
                    if (bytes - reported >= chunkSize) {
                        reported = bytes;
                        if (listener.onProgress(bytes)) {
                            return;
                        }
                    }
                }
                complete = !listener.onProgress(bytes);
            }
        } finally {
            connection.disconnect();
            if (!complete) {
                file.delete();
            }
        }
    }
}
