/*
 * Runs on the AsyncTask background thread. It asks the stream's server for /7.html and reads the
 * whole body into memory. The text is decoded as UTF-8 and parsed with StreamMetadata.parse. The
 * parsed metadata, or null, becomes the task result, which TrackInfoTask.onPostExecute hands to
 * the callback. When the result is null, errorCode records whether fetching or parsing failed.
 */
package com.galmerio.alviadut;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

// Fetches a live stream server's 7.html and parses it into StreamMetadata.
class TrackInfoDownloadTask extends TrackInfoTask {

    interface AudioLoaderListener {
        void onLoaded(StreamMetadata metadata);

        void onLoadError(String uri, int code);
    }

    static final int ERROR_FETCH = -1;
    static final int ERROR_PARSE = -3;

    // Why the last run gave no metadata.
    volatile int errorCode;

    TrackInfoDownloadTask(TrackInfoTaskCallback callback) {
        super(callback);
    }

    @Override
    protected Object doInBackground(Object... args) {
        HttpURLConnection connection = null;
        try {
            URL stream = new URL((String) args[0]);
            connection = (HttpURLConnection) new URL(stream, "/7.html").openConnection();
            // SHOUTcast servers answer 7.html to browsers only.
            connection.setRequestProperty("User-Agent", "Mozilla/5.0");
            // A 404, a 500 or a redirect all count as a fetch error.
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                errorCode = ERROR_FETCH;
                return null;
            }

            ByteArrayOutputStream out = new ByteArrayOutputStream();
            try (InputStream in = connection.getInputStream()) {
                byte[] buffer = new byte[4096];
                // Reads until read returns -1, so a body of any size is held in memory in full.
                for (int n; (n = in.read(buffer)) > 0; ) {
                    out.write(buffer, 0, n);
                }
            }
            StreamMetadata metadata = StreamMetadata.parse(out.toString("UTF-8"));
            // A successful parse leaves errorCode as it was.
            if (metadata == null) {
                errorCode = ERROR_PARSE;
            }
            return metadata;
        } catch (IOException e) {
            errorCode = ERROR_FETCH;
            return null;
        } finally {
            // The finally block releases the connection on every path, including early returns and
            // exceptions.
            if (connection != null) {
                connection.disconnect();
            }
        }
    }
}
