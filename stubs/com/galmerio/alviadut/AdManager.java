package com.galmerio.alviadut;

import android.app.Activity;
import android.widget.LinearLayout;

// Stand-in for the ad service: the app shows no ads, so the banner space stays empty.
final class AdManager {
    private AdManager() {
    }

    static void loadBannerAd(Activity activity, LinearLayout layout) {
    }

    static void onActivityRestart() {
    }
}
