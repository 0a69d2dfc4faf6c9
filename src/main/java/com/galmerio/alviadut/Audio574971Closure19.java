package com.galmerio.alviadut;

import android.widget.Toast;

final class Audio574971Closure19 implements Runnable {
    final Audio574971 audio;

    Audio574971Closure19(Audio574971 audio) {
        this.audio = audio;
    }

    @Override
    public final void run() {
        audio.removeDialog(3);
        Toast.makeText(audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
