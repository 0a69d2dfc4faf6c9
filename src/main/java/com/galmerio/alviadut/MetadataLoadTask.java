/*
 * Requests the end of a URL with an HTTP suffix range in the background and passes at most its
 * last 128 bytes to readTag; the callback gets the ItemInfo or null.
 */
package com.galmerio.alviadut;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Arrays;

// Reads a remote file's tags from its last 128 bytes.
class MetadataLoadTask extends TrackInfoTask {

    MetadataLoadTask(TrackInfoTaskCallback callback) {
        super(callback);
    }

    @Override
    protected Object doInBackground(Object... args) {
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL((String) args[0]).openConnection();
            // bytes=-128 asks for the final 128 bytes. A server that ignores ranges answers 200
            // with the whole file, so both 200 and 206 are accepted.
            connection.setRequestProperty("Range", "bytes=-128");
            int code = connection.getResponseCode();
            if (code != HttpURLConnection.HTTP_OK && code != HttpURLConnection.HTTP_PARTIAL) {
                return null;
            }

            ByteArrayOutputStream out = new ByteArrayOutputStream();
            try (InputStream in = connection.getInputStream()) {
                byte[] buffer = new byte[8192];
                // Cancelling the task ends the read loop early.
                for (int n; !isCancelled() && (n = in.read(buffer)) > 0; ) {
                    out.write(buffer, 0, n);
                }
            }
            byte[] data = out.toByteArray();
            // Keeping only the last 128 bytes makes a whole 200 body and a 206 body give the same
            // tail; a shorter body makes readTag return null.
            return readTag(Arrays.copyOfRange(data, Math.max(0, data.length - 128), data.length));
        } catch (IOException e) {
            e.printStackTrace();
            return null;
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }
}
