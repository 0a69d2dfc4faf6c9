package com.galmerio.alviadut;

import android.content.Context;

final class StationNameResolver {
    private StationNameResolver() {
    }

    // The station is the app itself: its label is the name in share texts.
    static int getDefaultId(Context context) {
        return context.getApplicationInfo().labelRes;
    }

    static String getName(Context context, int id) {
        return id != 0 ? context.getString(id) : context.getPackageName();
    }
}
