package com.galmerio.alviadut;

import android.app.IntentService;
import android.content.Intent;

// SKELETON: filled in by a later issue.
public class AudioCacheSaver extends IntentService {
    public AudioCacheSaver() {
        super("AudioCacheSaver");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
    }
}
