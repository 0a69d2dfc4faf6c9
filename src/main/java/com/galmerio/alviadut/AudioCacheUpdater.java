package com.galmerio.alviadut;

import android.app.IntentService;
import android.content.Intent;

// SKELETON: filled in by a later issue.
public class AudioCacheUpdater extends IntentService {
    public AudioCacheUpdater() {
        super("AudioCacheUpdater");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
    }
}
