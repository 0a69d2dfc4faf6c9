/*
 * Reads a track, a folder and a sound type from the intent and copies the track's bytes into a new
 * MediaStore audio row. That row is filed under the Ringtones, Notifications or Alarms folder to
 * match the type. Only after the copy completes does the service make the row the system default
 * for that type. Any failure deletes the row. In either case the outcome goes out as a local
 * broadcast.
 */
package com.galmerio.alviadut;

import android.app.IntentService;
import android.content.ContentValues;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URLConnection;

// Adds a track to the media store in shared storage and sets it as the default sound of a type.
public class SetRingtoneService extends IntentService {
    /**
     * Both the extra keys and the two broadcast actions are this prefix plus a suffix, for example
     * the prefix plus "RINGTONE_SET".
     */
    private static final String EXTRA_PREFIX = "com.galmerio.alviadut.SetRingtoneService.";

    public SetRingtoneService() {
        super("SetRingtoneService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        AudioItem item = intent.getParcelableExtra(EXTRA_PREFIX + "AUDIO_ITEM");
        String folder = intent.getStringExtra(EXTRA_PREFIX + "AUDIO_FOLDER");
        // With no type extra, the track becomes the phone ringtone.
        int type = intent.getIntExtra(EXTRA_PREFIX + "RINGTONE_TYPE", RingtoneManager.TYPE_RINGTONE);

        // Starts as ERROR so that every path that throws broadcasts the error action.
        String result = "ERROR";
        Uri uri = null;
        // The input stream is closed when the copy ends or fails; openTrack throwing lands in the
        // same catch.
        try (InputStream in = openTrack(item, folder)) {
            // The file name is the last segment of the item's URI, for example "song.mp3" from
            // ".../tracks/song.mp3". The MIME type is guessed from that name's extension and is
            // null when the extension is not known.
            String name = Uri.parse(item.uri).getLastPathSegment();
            ContentValues values = new ContentValues();
            values.put(MediaStore.MediaColumns.DISPLAY_NAME, name);
            values.put(MediaStore.MediaColumns.TITLE, item.title);
            values.put(MediaStore.MediaColumns.MIME_TYPE, URLConnection.guessContentTypeFromName(name));
            // Alarm and notification types go to their own folders; any other type, including the
            // default, goes to Ringtones.
            values.put(MediaStore.MediaColumns.RELATIVE_PATH,
                    type == RingtoneManager.TYPE_NOTIFICATION ? Environment.DIRECTORY_NOTIFICATIONS :
                    type == RingtoneManager.TYPE_ALARM ? Environment.DIRECTORY_ALARMS :
                            Environment.DIRECTORY_RINGTONES);
            // For each of the three known types exactly one of these flags is true; any other type
            // leaves all three false.
            values.put(MediaStore.Audio.Media.IS_RINGTONE, type == RingtoneManager.TYPE_RINGTONE);
            values.put(MediaStore.Audio.Media.IS_NOTIFICATION, type == RingtoneManager.TYPE_NOTIFICATION);
            values.put(MediaStore.Audio.Media.IS_ALARM, type == RingtoneManager.TYPE_ALARM);

            // The row is inserted before the copy, and its URI is kept outside the try so the
            // catch can remove it if the copy fails.
            uri = getContentResolver().insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, values);
            try (OutputStream out = getContentResolver().openOutputStream(uri)) {
                byte[] buffer = new byte[8192];
                for (int n; (n = in.read(buffer)) > 0; ) {
                    out.write(buffer, 0, n);
                }
            }
            // The default is changed only after every byte has been written.
            RingtoneManager.setActualDefaultRingtoneUri(this, type, uri);
            result = "RINGTONE_SET";
        } catch (IOException | RuntimeException e) {
            e.printStackTrace();
            if (uri != null) {
                // Deletes the row that was inserted, so a failed copy leaves no partial entry in
                // the media store.
                getContentResolver().delete(uri, null, null);
            }
        }

        Intent broadcast = new Intent(EXTRA_PREFIX + result);
        // Receivers that register a filter with the default category need it on the intent to
        // match.
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
    }

    // The track is an asset in the playlist's folder, or its downloaded file.
    private InputStream openTrack(AudioItem item, String folder) throws IOException {
        // An asset's path is folder/uri when a non-empty folder is given, otherwise just the uri.
        if (item.isAsset()) {
            return getAssets().open(folder != null && folder.length() > 0 ? folder + "/" + item.uri : item.uri);
        }
        // Any non-asset track must already be in the cache registered under "audio_cache.dat". A
        // missing cache or a track that was not downloaded raises IOException, which makes
        // onHandleIntent broadcast ERROR.
        AudioCacheMap cache = AudioCacheService.findCache("audio_cache.dat");
        if (cache == null || !cache.isDownloaded(item.uri)) {
            throw new IOException("Not downloaded: " + item.uri);
        }
        return new FileInputStream(cache.getPath(item.uri));
    }
}
