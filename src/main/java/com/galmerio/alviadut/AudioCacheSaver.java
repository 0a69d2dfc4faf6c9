package com.galmerio.alviadut;

import android.app.IntentService;
import android.app.Service;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;

// Writes the cache index registered under a file name to that file; answers SAVED or ERROR with the file name.
public class AudioCacheSaver extends IntentService {
    public AudioCacheSaver() {
        super("AudioCacheSaver");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        showForeground(this);
        String filename = intent.getStringExtra(AudioCacheService.Contract.EXTRA_FILENAME);
        AudioCacheMap cache = AudioCacheService.findCache(filename);
        String result = "SAVED";
        try {
            if (cache == null) {
                throw new IOException("No cache index " + filename);
            }
            cache.save(this, filename);
        } catch (IOException e) {
            e.printStackTrace();
            result = "ERROR";
        }

        Intent answer = new Intent("com.galmerio.alviadut.AudioCacheSaver.broadcast." + result);
        answer.addCategory(Intent.CATEGORY_DEFAULT);
        answer.putExtra(AudioCacheService.Contract.EXTRA_FILENAME, filename);
        LocalBroadcastManager.getInstance(this).sendBroadcast(answer);
    }

    // The cache service starts it with startForegroundService: from Android 8 on it must show a notification.
    static void showForeground(Service service) {
        service.startForeground(NotificationIds.nextId(), new NotificationCompat.Builder(service,
                AudioCacheService.Contract.AUDIO_CACHE_NOTIFICATION_CHANNEL)
                .setSmallIcon(android.R.drawable.stat_sys_download_done).build());
    }
}
