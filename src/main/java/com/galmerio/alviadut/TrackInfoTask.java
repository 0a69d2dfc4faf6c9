package com.galmerio.alviadut;

import android.os.AsyncTask;

import java.io.UnsupportedEncodingException;

// A background task that gets a track's info and hands it to its callback.
abstract class TrackInfoTask extends AsyncTask<Object, Void, Object> {
    private final TrackInfoTaskCallback callback;

    TrackInfoTask(TrackInfoTaskCallback callback) {
        this.callback = callback;
    }

    @Override
    protected void onPostExecute(Object result) {
        callback.setResult(null, result);
    }

    // The ID3v1 tag in a file's last 128 bytes; null when there is none.
    static ItemInfo readTag(byte[] tail) throws UnsupportedEncodingException {
        if (tail.length < 128 || tail[0] != 'T' || tail[1] != 'A' || tail[2] != 'G') {
            return null;
        }
        return new ItemInfo(field(tail, 33, 30), field(tail, 63, 30), field(tail, 93, 4));
    }

    private static String field(byte[] tag, int start, int length) throws UnsupportedEncodingException {
        int end = start;
        while (end < start + length && tag[end] != 0) {
            end++;
        }
        return new String(tag, start, end - start, "ISO-8859-1").trim();
    }
}
