/*
 * Receives a track-info task's result on the main thread; TrackInfoTask passes a null context.
 */
package com.galmerio.alviadut;

import android.content.Context;

interface TrackInfoTaskCallback {
    void setResult(Context context, Object result);
}
