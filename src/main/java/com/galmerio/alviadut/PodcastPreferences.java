package com.galmerio.alviadut;

import android.content.Context;

final class PodcastPreferences {
    private PodcastPreferences() {
    }

    // The app has one player type: it streams or plays the track itself.
    static PlayerPreferenceType getPlayerType(Context context) {
        return PlayerPreferenceType.STREAM;
    }
}
