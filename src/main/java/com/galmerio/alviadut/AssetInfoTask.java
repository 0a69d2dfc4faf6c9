/*
 * Reads an asset's last 128 bytes through its AssetFileDescriptor in the background and passes
 * them to readTag; the callback then gets the tag, or null.
 */
package com.galmerio.alviadut;

import android.content.res.AssetFileDescriptor;

import java.io.FileInputStream;
import java.io.IOException;

// Reads an asset's tags.
class AssetInfoTask extends TrackInfoTask {

    AssetInfoTask(TrackInfoTaskCallback callback) {
        super(callback);
    }

    @Override
    protected Object doInBackground(Object... args) {
        AssetFileDescriptor afd = (AssetFileDescriptor) args[0];
        try (FileInputStream in = afd.createInputStream()) {
            byte[] tail = new byte[128];
            long length = afd.getLength();
            // An asset shorter than a tag, or a skip that stops short of the tail, gives null.
            if (length < tail.length || in.skip(length - tail.length) != length - tail.length) {
                return null;
            }
            int read = 0;
            // read may return fewer bytes than asked for, so the loop fills the buffer over
            // several calls.
            for (int n; read < tail.length && (n = in.read(tail, read, tail.length - read)) > 0; ) {
                read += n;
            }
            return readTag(tail);
        } catch (IOException e) {
            e.printStackTrace();
            return null;
        }
    }
}
