/*
 * Checks the playlist managers that load, expand, save and cancel playlists, driven either by
 * starting a screen or by sending intents straight to a manager. A receiver registered in setUp
 * for every manager's broadcast actions records each broadcast as short text in seen, and takeSeen
 * drains it, so each assertion covers only the broadcasts since the previous one. Host.settle runs
 * the started managers and their own loopers. Intents sent by calling onStartCommand directly are
 * not picked up by settle, so that test idles the manager's looper itself. A loopback HTTP server
 * serves M3U and PLS files to test expansion over the network.
 */
package com.galmerio.alviadut;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import android.view.MenuItem;

import com.sun.net.httpserver.HttpServer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.util.ReflectionHelpers;

import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.Consumer;
import java.util.function.Supplier;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

// Playlists expanded from playlist files, saved and loaded again through the playlist managers.
@RunWith(RobolectricTestRunner.class)
public class PlaylistManagerTest {
    /**
     * One extra prefix serves all three managers; the intents to the Audio574971 and Audio574980
     * managers use it too.
     */
    private static final String EXTRA = "com.galmerio.alviadut.PlaylistManager.extra.";
    /**
     * The file the Audio573956 screen's manager saves its playlist to.
     */
    private static final String SAVED = "Audio573956_playlist.json";

    // The managers' broadcasts as "ACTION STATUS" (the status only where there is one).
    private final List<String> seen = new ArrayList<>();

    @Before
    public void setUp() {
        // Host.start clears the LocalBroadcastManager singleton, so the receiver must be
        // registered afterwards, on the new instance the managers will use.
        Host.start();
        IntentFilter filter = new IntentFilter();
        for (String screen : new String[] { "Audio573956", "Audio574971", "Audio574980" }) {
            for (String name : new String[] { "PLAYLIST_LOADED", "PLAYLIST_NOT_LOADED", "PLAYLIST_EXPANDED",
                    "PLAYLIST_SAVED", "ERROR" }) {
                // Three screens times five names gives fifteen actions in one filter.
                filter.addAction("com.galmerio.alviadut." + screen + ".PlaylistManager.broadcast." + name);
            }
        }
        // A filter matches only if every category an intent carries is in it, so broadcasts sent
        // with the default category need it here.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(Host.app()).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                String status = intent.getStringExtra(EXTRA + "STATUS");
                String action = intent.getAction();
                // The text after the last dot plus any status; for example
                // "...broadcast.PLAYLIST_NOT_LOADED" with status NOT_FOUND becomes
                // "PLAYLIST_NOT_LOADED NOT_FOUND".
                seen.add(action.substring(action.lastIndexOf('.') + 1) + (status != null ? " " + status : ""));
            }
        }, filter);
    }

    private List<String> takeSeen() {
        // Copied before clearing, so the returned list is kept once seen is emptied.
        List<String> taken = new ArrayList<>(seen);
        seen.clear();
        return taken;
    }

    private static ActivityController<Audio573956> startScreen() {
        ActivityController<Audio573956> screen = Robolectric.buildActivity(Audio573956.class).setup();
        Host.settle();
        return screen;
    }

    private static MenuItem refreshItem(ActivityController<Audio573956> screen) {
        return shadowOf(screen.get()).getOptionsMenu().findItem(R.id.refresh);
    }

    @Test
    public void screenExpandsOnFirstStartThenLoadsTheSavedFileAndRefreshes() {
        ActivityController<Audio573956> first = startScreen();
        // No saved file on the first start, so the load reports NOT_FOUND and the manager expands
        // the playlist and saves it.
        assertEquals(Arrays.asList("PLAYLIST_NOT_LOADED NOT_FOUND", "PLAYLIST_EXPANDED", "PLAYLIST_SAVED"), takeSeen());
        assertEquals(Arrays.asList("Sunrise", "Dawn", "Noon"), AppStartTest.rows(first.get()));
        assertTrue(Host.app().getFileStreamPath(SAVED).exists());

        // Destroying the screen saves once more.
        first.pause().stop().destroy();
        Host.settle();
        assertEquals(Arrays.asList("PLAYLIST_SAVED"), takeSeen());

        ActivityController<Audio573956> next = startScreen();
        // The second start finds the file, loads it, then saves again.
        assertEquals(Arrays.asList("PLAYLIST_LOADED", "PLAYLIST_SAVED"), takeSeen());
        assertEquals(Arrays.asList("Sunrise", "Dawn", "Noon"), AppStartTest.rows(next.get()));

        MenuItem refresh = refreshItem(next);
        // Selecting refresh sets the progress action view at once; the expansion itself runs only
        // in the settle that follows.
        next.get().onOptionsItemSelected(refresh);
        assertNotNull("progress shown while expanding", refresh.getActionView());
        Host.settle();
        assertEquals(Arrays.asList("PLAYLIST_EXPANDED", "PLAYLIST_SAVED"), takeSeen());
        assertNull("progress hidden once expanded", refresh.getActionView());
    }

    @Test
    public void staleFileIsExpandedAgainAndAnUnreadablePlaylistFileHidesTheProgress() {
        startScreen().pause().stop().destroy();
        Host.settle();
        // Backdated by one day and one minute, so the next load reports the file as STALE and
        // expands again.
        assertTrue(Host.app().getFileStreamPath(SAVED).setLastModified(System.currentTimeMillis() - 86460000L));
        // Drains the first screen's broadcasts.
        takeSeen();

        ActivityController<Audio573956> screen = startScreen();
        assertEquals(Arrays.asList("PLAYLIST_NOT_LOADED STALE", "PLAYLIST_EXPANDED", "PLAYLIST_SAVED"), takeSeen());

        // Refresh, with the playlist's folder gone: its playlist file can't be read.
        MenuItem refresh = refreshItem(screen);
        screen.get().onOptionsItemSelected(refresh);
        // Set after the refresh is requested but before settle runs the manager, so the expansion
        // reads from the missing folder.
        Audio573956_PlaylistManager.getLoadedPlaylist().folder = "Audio573956/gone";
        assertNotNull(refresh.getActionView());
        Host.settle();
        assertEquals(Arrays.asList("ERROR ERROR_EXPANDING"), takeSeen());
        assertNull("progress hidden on the error", refresh.getActionView());
        // The error leaves the rows that were already shown.
        assertEquals(Arrays.asList("Sunrise", "Dawn", "Noon"), AppStartTest.rows(screen.get()));
    }

    @Test
    public void cancelArrivingWhileExpandingStopsTheExpansion() {
        // The playlist is set directly, with no screen, for the manager to expand.
        Audio573956_PlaylistManager.setLoadedPlaylist(source());
        Audio573956_PlaylistManager manager = Host.service(Audio573956_PlaylistManager.class);

        String action = "com.galmerio.alviadut.Audio573956.PlaylistManager.action.";
        // Both commands are delivered before the manager's looper runs, so the cancel is already
        // in hand when the expansion starts.
        manager.onStartCommand(expandIntent(action + "EXPAND", Audio573956_PlaylistManager.class), 0, 1);
        manager.onStartCommand(new Intent(action + "CANCEL", null, Host.app(), Audio573956_PlaylistManager.class), 0, 2);
        // These commands were not started through the application, so settle would not run them;
        // the manager's looper is idled directly.
        shadowOf((Looper) ReflectionHelpers.getField(manager, "mServiceLooper")).idle();
        Host.settle();

        List<String> broadcasts = takeSeen();
        // The cancel error comes first, and no expansion is ever reported.
        assertEquals("ERROR CANCELLED_EXPANDING", broadcasts.get(0));
        assertFalse(broadcasts.contains("PLAYLIST_EXPANDED"));
        assertFalse(Host.app().getFileStreamPath(SAVED).exists());
    }

    @Test
    public void otherManagersLoadExpandAndSaveKeepingWhatTheyCopyAcross() {
        // Audio574971's manager keeps description, artwork, category and extras but not artist,
        // genre, album or year; Audio574980's keeps the reverse.
        assertEquals("Morning|desc|art|cat|ext|null|null|null|null",
                expandSaveAndLoad(Audio574971_PlaylistManager.getActionPrefix(), Audio574971_PlaylistManager.class,
                        Audio574971_PlaylistManager::setCurrentPlaylist, Audio574971_PlaylistManager::getCurrentPlaylist));
        assertEquals("Morning|null|null|null|null|artist|genre|album|year",
                expandSaveAndLoad(Audio574980_PlaylistManager.getActionPrefix(), Audio574980_PlaylistManager.class,
                        Audio574980_PlaylistManager::setCurrentPlaylist, Audio574980_PlaylistManager::getCurrentPlaylist));
    }

    // As a screen does: load (none yet), expand and save, save again on stop, then load the file.
    private String expandSaveAndLoad(String prefix, Class<?> manager, Consumer<Playlist> setCurrent,
                                     Supplier<Playlist> current) {
        // Used for both loads, with a maximum age of one day.
        Intent load = new Intent(prefix + "action.LOAD", null, Host.app(), manager)
                .putExtra(EXTRA + "FILENAME", "list.json").putExtra(EXTRA + "MAX_AGE_MILLISECS", 86400000L);
        // Deleted so the first load reports NOT_FOUND.
        Host.app().getFileStreamPath("list.json").delete();
        Host.app().startService(load);
        Host.settle();

        setCurrent.accept(source());
        Host.app().startService(expandIntent(prefix + "action.EXPAND", manager));
        Host.settle();

        // Repeat and shuffle are set after expansion to check that they survive the save and the
        // later load.
        current.get().repeatMode = Playlist.RepeatMode.ALL_TRACKS;
        current.get().shuffleMode = Playlist.ShuffleMode.SHUFFLE;
        Host.app().startService(new Intent(prefix + "action.SAVE", null, Host.app(), manager)
                .putExtra(EXTRA + "FILENAME", "list.json"));
        Host.settle();

        // Cleared so the last load has to come from the file.
        setCurrent.accept(null);
        Host.app().startService(load);
        Host.settle();
        // Load fails, expand, save after expanding, explicit save, then the load.
        assertEquals(Arrays.asList("PLAYLIST_NOT_LOADED NOT_FOUND", "PLAYLIST_EXPANDED", "PLAYLIST_SAVED",
                "PLAYLIST_SAVED", "PLAYLIST_LOADED"), takeSeen());

        Playlist p = current.get();
        assertEquals("list", p.id);
        // Two sources, an audio file and a playlist file, expand into three tracks, the playlist
        // file giving the last two.
        assertEquals("[sunrise.wav, morning.m3u] [audio, playlist]",
                Arrays.toString(p.sourceFiles) + " " + Arrays.toString(p.sourceTypes));
        assertEquals("[sunrise.wav Sunrise, dawn.wav Dawn, noon.wav Noon]", tracks(p).toString());
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, p.repeatMode);
        assertEquals(Playlist.ShuffleMode.SHUFFLE, p.shuffleMode);
        return String.join("|", p.title, p.description, p.artwork, p.category, p.extras,
                p.artist, p.genre, p.album, p.year);
    }

    // A screen's unexpanded playlist of the sample sources, with every metadata field set.
    private static Playlist source() {
        Playlist.Builder builder = new Playlist.Builder(Host.app());
        builder.cacheFolderName = "Audio573956/playlist_1";
        builder.idStringSource = "list";
        Playlist p = builder.build();
        p.title = "Morning";
        p.description = "desc"; p.artwork = "art"; p.category = "cat"; p.extras = "ext";
        p.artist = "artist"; p.genre = "genre"; p.album = "album"; p.year = "year";
        return p;
    }

    private static List<String> tracks(Playlist playlist) {
        List<String> tracks = new ArrayList<>();
        for (int i = 0; i < playlist.size(); i++) {
            tracks.add(playlist.getItem(i).uri + " " + playlist.getItem(i).title);
        }
        return tracks;
    }

    @Test
    public void playlistFilesServedOverHttpExpandIntoTheirTracks() throws Exception {
        // Port 0 lets the system pick a free port, read back below for the URLs.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        serve(server, "/lists/set.m3u", "#EXTM3U\n#EXTINF:5,One\none.mp3\n");
        serve(server, "/lists/more.pls", "[playlist]\nFile1=three.mp3\nTitle1=Three\nNumberOfEntries=1\n");
        server.start();
        try {
            String base = "http://127.0.0.1:" + server.getAddress().getPort() + "/lists/";
            // Playlist-typed sources are fetched and parsed; relative entries resolve against the
            // playlist's URL, so one.mp3 becomes base plus one.mp3, titled by the M3U EXTINF line
            // or the PLS Title1, while the audio source keeps its given title.
            Playlist playlist = new Playlist.PlaylistExpander("list", "Served").expand(
                    new String[] { base + "set.m3u", "tone.wav", base + "more.pls" },
                    new String[] { "Set", "Tone", "More" }, new String[] { "", "", "" },
                    new String[] { "playlist", "audio", "playlist" }).build();
            assertEquals(Arrays.asList(base + "one.mp3 One", "tone.wav Tone", base + "three.mp3 Three"),
                    tracks(playlist));

            // No context serves gone.m3u, so the fetch fails and build returns null.
            assertNull("a playlist file the server doesn't have", new Playlist.PlaylistExpander("list", "Gone")
                    .expand(new String[] { base + "gone.m3u" }, new String[] { "Gone" }, new String[] { "" },
                            new String[] { "playlist" }).build());
        } finally {
            // Stopped in finally so the port is released even when an assertion fails.
            server.stop(0);
        }
    }

    private static void serve(HttpServer server, String path, String body) {
        server.createContext(path, exchange -> {
            byte[] bytes = body.getBytes("UTF-8");
            // The exact length is sent up front, and closing the body ends the exchange.
            exchange.sendResponseHeaders(200, bytes.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(bytes);
            }
        });
    }

    /**
     * Every manager is given the Audio573956 resource arrays; saving after expanding produces the
     * first of the two PLAYLIST_SAVED broadcasts in expandSaveAndLoad.
     */
    private static Intent expandIntent(String action, Class<?> manager) {
        return new Intent(action, null, Host.app(), manager)
                .putExtra(EXTRA + "FILES_RES_ID", R.array.Audio573956_track_files)
                .putExtra(EXTRA + "TITLES_RES_ID", R.array.Audio573956_track_titles)
                .putExtra(EXTRA + "DESCRIPTIONS_RES_ID", R.array.Audio573956_track_descriptions)
                .putExtra(EXTRA + "TRACK_TYPES_RES_ID", R.array.Audio573956_track_types)
                .putExtra(EXTRA + "FILENAME", "list.json")
                .putExtra(EXTRA + "SAVE_AFTER_EXPANDING", true);
    }
}
