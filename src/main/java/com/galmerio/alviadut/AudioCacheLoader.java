package com.galmerio.alviadut;

import android.app.IntentService;
import android.content.Intent;

// SKELETON: filled in by a later issue.
public class AudioCacheLoader extends IntentService {
    public AudioCacheLoader() {
        super("AudioCacheLoader");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
    }
}
