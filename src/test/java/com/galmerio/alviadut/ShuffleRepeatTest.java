/*
 * Helpers read what a user sees: lit compares an indicator's color filter with the play button's,
 * showsRepeatOne checks the repeat indicator's drawable, and checked rebuilds the toolbar menu
 * before reading a check mark. The first test sets the modes through the indicators and the menu,
 * then closes the screen and opens a new one to see the modes restored and applied to
 * AudioService. The later tests drive AudioService and Playlist directly to check wrapping,
 * stopping and shuffle order.
 */
package com.galmerio.alviadut;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.ImageView;
import android.widget.Toolbar;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;

import static com.galmerio.alviadut.AppStartTest.text;
import static com.galmerio.alviadut.PlaybackTest.click;
import static com.galmerio.alviadut.PlaybackTest.open;
import static com.galmerio.alviadut.PlaybackTest.tap;
import static com.galmerio.alviadut.PlaybackTest.tracks;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

// The shuffle and repeat modes on Audio573956, kept in the preferences, and their play order.
@RunWith(RobolectricTestRunner.class)
public class ShuffleRepeatTest {

    @Before
    public void setUp() {
        Host.start();
    }

    static boolean lit(Activity screen, int id) {
        return ((ImageView) screen.findViewById(id)).getColorFilter()
                .equals(((ImageView) screen.findViewById(R.id.play)).getColorFilter());
    }

    static boolean showsRepeatOne(Activity screen) {
        return shadowOf(((ImageView) screen.findViewById(R.id.indicator_repeat)).getDrawable())
                .getCreatedFromResId() == R.drawable.ic_repeat_one_black_24dp;
    }

    static boolean checked(Activity screen, int id) {
        // Invalidating and settling rebuilds the menu from the current modes, so isChecked does
        // not report a stale state.
        screen.invalidateOptionsMenu();
        Host.settle();
        return ((Toolbar) screen.findViewById(R.id.toolbar)).getMenu().findItem(id).isChecked();
    }

    @Test
    public void theIndicatorsAndMenuSetTheModesAndTheNextStartShowsThem() {
        ActivityController<Audio573956> first = Robolectric.buildActivity(Audio573956.class).setup();
        Host.settle();
        Audio573956 screen = first.get();
        // The defaults are both modes off, shown unlit on the indicators and checked as off in the
        // menu.
        assertFalse(lit(screen, R.id.indicator_shuffle) || lit(screen, R.id.indicator_repeat));
        assertTrue(checked(screen, R.id.shuffle_mode_off) && checked(screen, R.id.repeat_mode_off));

        click(screen, R.id.indicator_shuffle);
        assertEquals("Shuffle is on", ShadowToast.getTextOfLatestToast());
        // Repeat cycles off, one, all: the first click gives repeat-one and the second gives
        // repeat-all.
        click(screen, R.id.indicator_repeat);
        assertEquals("Repeating current song", ShadowToast.getTextOfLatestToast());
        assertTrue(showsRepeatOne(screen));
        click(screen, R.id.indicator_repeat);
        assertEquals("Repeating all songs", ShadowToast.getTextOfLatestToast());
        assertTrue(checked(screen, R.id.shuffle_mode_on) && checked(screen, R.id.repeat_mode_all));

        ((Toolbar) screen.findViewById(R.id.toolbar)).getMenu().performIdentifierAction(R.id.repeat_mode_single, 0);
        // The menu item also sets the mode: it switches from all back to single and updates the
        // indicator to match.
        assertTrue(showsRepeatOne(screen) && checked(screen, R.id.repeat_mode_single));

        // The first screen is fully destroyed, so the next screen has only the stored modes to go
        // on.
        first.pause().stop().destroy();
        Host.start();
        Audio573956 next = open(Audio573956.class);
        assertTrue(lit(next, R.id.indicator_shuffle) && lit(next, R.id.indicator_repeat) && showsRepeatOne(next));
        assertEquals(Playlist.ShuffleMode.SHUFFLE, Host.service(AudioService.class).getShuffleMode());

        // Row 1 is Dawn; with repeat-one on, the same title must still be playing after
        // Host.play(1100) instead of moving on.
        tap(next, 1);
        Host.play(1100);
        assertEquals("repeat one replays the track", "Dawn", text(next, R.id.track_title));
        assertEquals(AudioService.State.Playing, Host.service(AudioService.class).getState());
    }

    @Test
    public void theOtherScreensHideTheIndicatorsWithTheirWords() {
        Audio574971 podcasts = open(Audio574971.class);
        assertEquals(View.GONE, podcasts.findViewById(R.id.shuffle_control).getVisibility());
        assertEquals(View.GONE, podcasts.findViewById(R.id.repeat_control).getVisibility());
    }

    @Test
    public void repeatAllWrapsAndOffStopsAfterTheLast() {
        AudioService service = Host.service(AudioService.class);
        Playlist list = tracks("p", "Audio573956/playlist_1", "dawn.wav", "noon.wav");
        service.setPlaylist(list);
        service.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS);
        // Index 1 starts on noon.wav, the last of the two tracks. When it ends under ALL_TRACKS,
        // playback wraps to index 0, dawn.wav.
        Host.app().startService(new Intent(service.getPlayAction(), null, Host.app(), AudioService.class)
                .putExtra("com.galmerio.alviadut.extra.TRACK_INDEX", 1));
        Host.settle();
        Host.play(1100);
        assertEquals("dawn.wav", service.getNowPlayingText());

        // With OFF, playback goes from dawn to noon, and after noon the service stops instead of
        // wrapping.
        service.setRepeatMode(Playlist.RepeatMode.OFF);
        Host.play(1000);
        assertEquals("noon.wav", service.getNowPlayingText());
        Host.play(1000);
        assertEquals(AudioService.State.Stopped, service.getState());
        // Checked on the list itself: at the last index next fails, previous moves from 1 to 0,
        // and then previous fails at the first track.
        assertFalse("no next after the last", list.next(Playlist.ChangeReason.COMPLETED));
        assertTrue(list.previous());
        assertFalse("none before the first", list.previous());
    }

    @Test
    public void shuffleOrderPlaysEveryTrackOnce() {
        // Six tracks with indices 0 to 5; the modes are set on the list's fields directly, with no
        // service involved.
        Playlist list = tracks("p", "", "a", "b", "c", "d", "e", "f");
        list.shuffleMode = Playlist.ShuffleMode.SHUFFLE;
        for (int start : new int[] { 2, 5 }) {
            list.setCurrentIndex(start);
            // The order starts with the current track, so next has to return each of the five
            // others once and then return false.
            List<Integer> order = new ArrayList<>(Arrays.asList(start));
            while (list.next(Playlist.ChangeReason.MANUAL)) {
                order.add(list.getCurrentIndex());
            }
            assertEquals(6, order.size());
            assertEquals(new HashSet<>(Arrays.asList(0, 1, 2, 3, 4, 5)), new HashSet<>(order));

            // The current track is order.get(5), so previous lands on order.get(4).
            assertTrue(list.previous());
            assertEquals(order.get(4), Integer.valueOf(list.getCurrentIndex()));
            list.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
            // From order.get(4), the first next reaches order.get(5) and the second wraps under
            // ALL_TRACKS to the start index, the first in the order.
            list.next(Playlist.ChangeReason.MANUAL);
            assertTrue(list.next(Playlist.ChangeReason.MANUAL));
            assertEquals("all wraps to the order's first", start, list.getCurrentIndex());
            // Reset so that the next start's while loop can end when next returns false.
            list.repeatMode = Playlist.RepeatMode.OFF;
        }
    }
}
