/*
 * Drives AudioService from the app's screens and from start intents, then checks its state, the
 * title and times shown, the seek bar and the highlighted row. Each test starts from Host.start,
 * which resets the device and binds the services, and then keeps the single AudioService instance
 * that Host hands both to screen bindings and to started intents, so the assertions on it see what
 * the screens did. Every helper that acts on a screen settles afterwards, so queued service starts
 * and looper messages have run before anything is checked. Media sources play for one second
 * unless a test sets another provider.
 */
package com.galmerio.alviadut;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.Intent;
import android.os.SystemClock;
import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.view.View;
import android.widget.SeekBar;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaPlayer;

import static com.galmerio.alviadut.AppStartTest.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

// Playing from the screens through AudioService, and the rules it rests on.
@RunWith(RobolectricTestRunner.class)
public class PlaybackTest {
    /**
     * The instance Host gives to the screens' bindings and to every started intent, so its state
     * reflects both.
     */
    private AudioService service;

    @Before
    public void setUp() {
        Host.start();
        // Taken after Host.start has cleared its service map, so this is the instance the new
        // bindings were made from.
        service = Host.service(AudioService.class);
    }

    /**
     * Settling after setup lets the screen's playlist manager and its service binding finish
     * before rows or state are read.
     */
    static <T extends Activity> T open(Class<T> type) {
        T screen = Robolectric.buildActivity(type).setup().get();
        Host.settle();
        return screen;
    }

    static void click(Activity screen, int id) {
        screen.findViewById(id).performClick();
        Host.settle();
    }

    /**
     * getChildAt counts laid-out children, so index i is the i-th row only while every row is on
     * screen and unscrolled.
     */
    static View row(Activity screen, int i) {
        return ((RecyclerView) screen.findViewById(R.id.recycler)).getChildAt(i);
    }

    static void tap(Activity screen, int i) {
        row(screen, i).performClick();
        Host.settle();
    }

    /**
     * The screen counts as showing playback only when pause is visible and play is gone; the tests
     * treat the negation as not playing.
     */
    static boolean showsPause(Activity screen) {
        return screen.findViewById(R.id.pause).getVisibility() == View.VISIBLE
                && screen.findViewById(R.id.play).getVisibility() == View.GONE;
    }

    // Tracks in the given asset folder; "gone.wav" is not there.
    static Playlist tracks(String id, String folder, String... files) {
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(id, id);
        expander.folder = folder;
        // The file names are passed as files, titles and descriptions alike, so each track's title
        // is its file name, which the now-playing checks below rely on; no track types are given.
        return expander.expand(files, files, files, new String[0]).build();
    }

    void send(String action) {
        Host.app().startService(new Intent("com.galmerio.alviadut.audio.action." + action, null,
                Host.app(), AudioService.class));
        Host.settle();
    }

    @Test
    public void tapARowPlaysItAndPauseStopsIt() {
        Audio573956 screen = open(Audio573956.class);

        tap(screen, 1);
        assertEquals(AudioService.State.Playing, service.getState());
        // Host's provider makes the track 1000 ms long, shown as 0:01; nothing has played yet, so
        // the current time is 0:00.
        assertEquals("Dawn 0:00 / 0:01", text(screen, R.id.track_title) + " " + text(screen, R.id.time_current)
                + " / " + text(screen, R.id.time_total));
        assertTrue(showsPause(screen) && row(screen, 1).isActivated());

        click(screen, R.id.pause);
        assertEquals(AudioService.State.Paused, service.getState());
        assertTrue(!showsPause(screen));
    }

    @Test
    public void theControlsDriveTheService() {
        Audio573956 screen = open(Audio573956.class);
        tap(screen, 0);

        SeekBar bar = screen.findViewById(R.id.seekbar);
        long t = SystemClock.uptimeMillis();
        // A press and release at 70% of the bar's width seek the one-second track; the check only
        // asks for a position past its middle.
        bar.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, bar.getWidth() * 0.7f, 1, 0));
        bar.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_UP, bar.getWidth() * 0.7f, 1, 0));
        Host.settle();
        assertTrue(service.getCurrentPosition() > 500);
        assertEquals(service.getCurrentPosition(), bar.getProgress());

        click(screen, R.id.pause);
        View time = screen.findViewById(R.id.time_current);
        // With the clock advanced 10 ms and then 500 ms more while paused, the current time's
        // visibility must differ between the two readings.
        Host.play(10);
        int shown = time.getVisibility();
        Host.play(500);
        assertTrue("blinks while paused", shown != time.getVisibility());
        click(screen, R.id.play);
        assertEquals(View.VISIBLE, time.getVisibility());
        assertEquals("Sunrise", text(screen, R.id.track_title));

        click(screen, R.id.next);
        assertEquals("Dawn", text(screen, R.id.track_title));
        click(screen, R.id.prev);
        assertEquals("Sunrise", text(screen, R.id.track_title));
        click(screen, R.id.prev);
        // A second prev at index 0 leaves the index at 0.
        assertEquals("no previous track at the first", 0, service.getPlaylist().getCurrentIndex());

        shadowOf(screen).clickMenuItem(R.id.stop);
        Host.settle();
        assertEquals(AudioService.State.Stopped, service.getState());
        assertTrue(!showsPause(screen));
    }

    /**
     * The radio row is a stream; once it is paused, next on the podcasts screen moves only that
     * screen's highlighted row, while the service still holds the radio as its now-playing text.
     */
    @Test
    public void otherScreensPlayTheirListAndMoveTheRowWhileAnotherPlays() {
        Audio574980 radio = open(Audio574980.class);
        tap(radio, 1);
        assertEquals("Local radio", text(radio, R.id.track_title));
        assertTrue(service.isStreaming() && showsPause(radio));
        click(radio, R.id.pause);

        Audio574971 podcasts = open(Audio574971.class);
        click(podcasts, R.id.next);
        assertTrue(row(podcasts, 0).isActivated());
        assertEquals("Local radio", service.getNowPlayingText());

        tap(podcasts, 1);
        assertEquals("Episode two", text(podcasts, R.id.track_title));
        assertEquals(AudioService.State.Playing, service.getState());
        // 1100 ms runs past the end of the one-second episode; with repeat off the service stops
        // rather than wrapping.
        Host.play(1100);
        assertEquals("off stops after the last", AudioService.State.Stopped, service.getState());
    }

    @Test
    public void theTimeAndSeekBarMoveWhileATrackPlays() {
        // Five-second tracks, so 2.1 s of play is mid-track instead of past the end.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(5000, 0));
        Audio574971 podcasts = open(Audio574971.class);
        SeekBar bar = podcasts.findViewById(R.id.seekbar);

        tap(podcasts, 0);
        Host.play(2100);
        assertEquals("0:02 / 0:05", text(podcasts, R.id.time_current) + " / " + text(podcasts, R.id.time_total));
        // Progress is compared in milliseconds with 100 ms of slack for the 2100 ms actually run.
        assertEquals(2000, bar.getProgress(), 100);

        click(podcasts, R.id.pause);
        int paused = bar.getProgress();
        // Two more seconds of clock while paused must move neither the time text nor the bar.
        Host.play(2000);
        assertEquals("0:02", text(podcasts, R.id.time_current));
        assertEquals(paused, bar.getProgress());
    }

    @Test
    public void aMissingTrackShowsTheErrorOnTheScreen() throws Exception {
        // Saving under the file name this screen loads makes it show this playlist, with the
        // missing track first, instead of expanding its own.
        Playlist saved = tracks(Audio573956.class.getName(), "Audio573956/playlist_1", "gone.wav", "dawn.wav");
        new Playlist.PlaylistLoader(saved).save(Host.app(), "Audio573956_playlist.json");
        Audio573956 screen = open(Audio573956.class);

        tap(screen, 0);
        assertEquals("Unable to play gone.wav", text(screen, R.id.track_title));
        assertEquals(AudioService.State.Stopped, service.getState());
        assertEquals(1, service.errorCount);
    }

    @Test
    public void afterACompletionAMissingTrackIsSkipped() {
        // Set straight on the service with no screen: dawn plays for one second, the completion
        // moves to gone.wav, which fails and is skipped to noon.wav, counting one error.
        service.setPlaylist(tracks("p", "Audio573956/playlist_1", "dawn.wav", "gone.wav", "noon.wav"));
        send("PLAY");
        Host.play(1100);
        assertEquals("noon.wav", service.getNowPlayingText());
        assertEquals(AudioService.State.Playing, service.getState());
        assertEquals(1, service.errorCount);

        send("NEXT");
        // next at the last index leaves it at 2.
        assertEquals("no next track at the last", 2, service.getPlaylist().getCurrentIndex());
    }

    @Test
    public void playingAnotherStoredPlaylistWithNoTrackGivenStartsItsFirstTrack() throws Exception {
        // The PLAY intent names only the playlist id and a pending intent that asks the manager to
        // load saved.json; with no track index given, playback starts at its first track,
        // noon.wav.
        new Playlist.PlaylistLoader(tracks("saved", "Audio573956/playlist_1", "noon.wav", "dawn.wav"))
                .save(Host.app(), "saved.json");
        Intent play = new Intent("com.galmerio.alviadut.audio.action.PLAY", null, Host.app(), AudioService.class);
        play.putExtra("com.galmerio.alviadut.extra.PLAYLIST_ID", "saved");
        play.putExtra("com.galmerio.alviadut.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(Host.app(), 0,
                Audio573956_PlaylistManager.newLoadIntent(Host.app(), "saved.json"), 0));
        Host.app().startService(play);
        Host.settle();

        assertEquals(AudioService.State.Playing, service.getState());
        assertEquals("noon.wav", service.getNowPlayingText());
    }
}
