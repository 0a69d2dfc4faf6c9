package com.galmerio.alviadut;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

// A download finished for an index that is no longer the current one: marks the item downloaded in that
// index (in memory if it is registered, else in its file) and saves it; answers SAVED or ERROR with the
// download's extras (key, path, autoplay).
public class AudioCacheUpdater extends IntentService {
    public AudioCacheUpdater() {
        super("AudioCacheUpdater");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        AudioCacheSaver.showForeground(this);
        String filename = intent.getStringExtra(AudioCacheService.Contract.EXTRA_AUDIO_CACHE_FILENAME);
        String key = intent.getStringExtra(AudioCacheService.Contract.EXTRA_KEY);
        String result = "SAVED";
        try {
            AudioCacheMap cache = AudioCacheService.findCache(filename);
            if (cache == null) {
                try {
                    cache = AudioCacheMap.load(this, filename);
                } catch (FileNotFoundException e) {
                    cache = new AudioCacheMap(AudioCacheService.getCacheCapacity(), null);
                }
            }
            cache.setDownloaded(key, true);
            cache.setStatus(key, CacheItem.CacheItemStatus.DOWNLOADED);
            cache.save(this, filename);
        } catch (IOException e) {
            e.printStackTrace();
            result = "ERROR";
        }

        Intent answer = new Intent("com.galmerio.alviadut.AudioCacheUpdater.broadcast." + result);
        answer.addCategory(Intent.CATEGORY_DEFAULT);
        answer.putExtras(intent);
        LocalBroadcastManager.getInstance(this).sendBroadcast(answer);
    }
}
