package com.galmerio.alviadut;

import android.app.IntentService;
import android.content.Intent;

// SKELETON: filled in by a later issue.
public class SetRingtoneService extends IntentService {
    public SetRingtoneService() {
        super("SetRingtoneService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
    }
}
