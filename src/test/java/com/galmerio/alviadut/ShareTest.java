/*
 * Checks the text Audio573956 shares from its options menu: the station name while nothing plays,
 * and the track title once a row is tapped. It also reads Glide's private decodeFormat field by
 * reflection to check which format the singleton holds.
 */
package com.galmerio.alviadut;

import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.view.Menu;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.DecodeFormat;

import java.lang.reflect.Field;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class ShareTest {

    /**
     * Calls the menu handler directly and takes the next started intent, which consumes it, so
     * each call reads only the share it caused.
     */
    private static String share(Audio573956 screen) {
        Menu menu = shadowOf(screen).getOptionsMenu();
        screen.onOptionsItemSelected(menu.findItem(R.id.share));
        Intent sent = shadowOf(screen).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, sent.getAction());
        return sent.getStringExtra(Intent.EXTRA_TEXT);
    }

    @Test
    public void sharesPlayingTrackElseStation() {
        Host.start();
        Audio573956 screen = Robolectric.buildActivity(Audio573956.class).setup().get();
        Host.settle();

        assertEquals("Listening to Alviadut", share(screen));

        ((RecyclerView) screen.findViewById(R.id.recycler)).getChildAt(1).performClick();
        Host.settle();
        // Row 1 is Dawn, so after the tap the shared text names that track instead of the station.
        assertEquals("Listening to Dawn", share(screen));
    }

    @Test
    public void manifestModuleSetsDecodeFormat() throws Exception {
        Field decodeFormat = Glide.class.getDeclaredField("decodeFormat");
        decodeFormat.setAccessible(true);
        // Glide.get builds the singleton if it does not exist yet, so the field holds the format
        // applied when Glide was set up.
        assertEquals(DecodeFormat.PREFER_ARGB_8888, decodeFormat.get(Glide.get(Host.app())));
    }
}
