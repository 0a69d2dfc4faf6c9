/*
 * Serves audio from an HTTP server on the loopback address. /error.mp3 fails with 500, /page.mp3
 * returns an HTML page, /long.mp3 streams 64 MB slowly, and any other path returns AUDIO. start
 * saves the screen's stored playlist with its first tracks pointed at this server, then opens the
 * screen. menu, groups and select build the track context menu the way the screen does and pick
 * entries from it by group. Each test checks files, cache statuses, the player, the download
 * notification and the groups offered afterwards.
 */
package com.galmerio.alviadut;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.MediaPlayer;
import android.support.v4.content.LocalBroadcastManager;
import android.view.MenuItem;

import com.android.internal.view.menu.ContextMenuBuilder;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

// Downloads for offline play, from the music screen's track menu, against a server on this machine.
@RunWith(RobolectricTestRunner.class)
public class AudioCacheTest {
    /**
     * 3000 bytes, all set to 7 in setUp; it is the body of an ordinary track and what a finished
     * download must contain.
     */
    private static final byte[] AUDIO = new byte[3000];

    private HttpServer server;
    private String base;
    private AudioCacheService cache;

    @Before
    public void setUp() throws IOException {
        Host.start();
        cache = Host.service(AudioCacheService.class);
        // Port 0 lets the system pick a free port; base is built from the port actually bound.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            String path = exchange.getRequestURI().getPath();
            // Only /page.mp3 is answered as text/html, to check that an HTML page is not accepted
            // as audio.
            boolean html = path.equals("/page.mp3");
            exchange.getResponseHeaders().set("Content-Type", html ? "text/html; charset=utf-8" : "audio/mpeg");
            try (OutputStream out = exchange.getResponseBody()) {
                if (path.equals("/error.mp3")) {
                    // A length of -1 sends the 500 with no body.
                    exchange.sendResponseHeaders(500, -1);
                } else if (path.equals("/long.mp3")) {
                    // 64 MB, slowly: long enough to be cancelled on the way
                    exchange.sendResponseHeaders(200, 1024 * 65536);
                    // 1024 chunks of 65536 bytes make 67,108,864 bytes, with a 5 ms pause after
                    // each chunk, so the transfer lasts over 5 seconds.
                    for (int i = 0; i < 1024; i++) {
                        out.write(new byte[65536]);
                        Thread.sleep(5);
                    }
                } else {
                    // Every path besides the three above gets AUDIO.
                    byte[] body = html ? "<html>Not found</html>".getBytes("UTF-8") : AUDIO;
                    exchange.sendResponseHeaders(200, body.length);
                    out.write(body);
                }
            } catch (IOException | InterruptedException e) {
                // the client went away (a cancelled download)
            }
        });
        server.start();
        base = "http://127.0.0.1:" + server.getAddress().getPort();
        // Filled after the server starts, but before any request, since requests come only from
        // the tests.
        Arrays.fill(AUDIO, (byte) 7);
    }

    @After
    public void tearDown() {
        server.stop(0);
    }

    // The screen, with its stored playlist's first tracks served here.
    private ActivityController<Audio573956> start(String... paths) throws IOException {
        // Built from the same resource arrays as the screen's own playlist, then saved under the
        // screen's file name so the screen finds it on start-up.
        Playlist playlist = new Playlist.Builder(Host.app()).addTracks(Host.app(), R.array.Audio573956_track_files,
                R.array.Audio573956_track_titles, R.array.Audio573956_track_descriptions,
                R.array.Audio573956_track_types).build();
        playlist.id = Audio573956.class.getName();
        // Only the first paths.length tracks are rewritten; each is typed AUDIO whatever its
        // resource entry said.
        for (int i = 0; i < paths.length; i++) {
            playlist.getItem(i).uri = base + paths[i];
            playlist.getItem(i).type = AudioItem.Type.AUDIO;
        }
        new Playlist.PlaylistLoader(playlist).save(Host.app(), "Audio573956_playlist.json");

        ActivityController<Audio573956> controller = Robolectric.buildActivity(Audio573956.class).setup();
        Host.settle();
        return controller;
    }

    // The track menu's download and playback entries (groups 11 to 19), as the screen shows them.
    private static List<MenuItem> menu(Audio573956 screen, int track) {
        // Builds a real context menu without a long press, so the entries are exactly those the
        // screen adds.
        ContextMenuBuilder menu = new ContextMenuBuilder(screen);
        screen.populateTrackMenu(menu, track);
        List<MenuItem> entries = new ArrayList<>();
        for (int i = 0; i < menu.size(); i++) {
            // Drops entries in groups below 11.
            if (menu.getItem(i).getGroupId() >= 11) {
                entries.add(menu.getItem(i));
            }
        }
        return entries;
    }

    private static List<Integer> groups(Audio573956 screen) {
        List<Integer> groups = new ArrayList<>();
        for (MenuItem entry : menu(screen, 0)) {
            groups.add(entry.getGroupId());
        }
        return groups;
    }

    /**
     * Uses the first entry of the group, requires the screen to report it handled, and fails
     * naming track and group if the menu lacks it.
     */
    private static void select(Audio573956 screen, int track, int group) {
        for (MenuItem entry : menu(screen, track)) {
            if (entry.getGroupId() == group) {
                assertTrue(screen.onContextItemSelected(entry));
                return;
            }
        }
        throw new AssertionError("no entry " + group + " for track " + track);
    }

    private void downloadAndPlay(boolean playerLostPlaylist) throws IOException {
        Audio573956 screen = start("/track.mp3").get();
        // Before a download, a track offers groups 11, 12 and 14; once downloaded it offers 19,
        // 16, 17 and 18 instead.
        assertEquals(Arrays.asList(11, 12, 14), groups(screen));

        // Group 11 is the entry that downloads and then plays.
        select(screen, 0, 11);
        AudioService player = Host.service(AudioService.class);
        if (playerLostPlaylist) {
            // The player's playlist is cleared after the request but before it is handled, so
            // playback must load the playlist again.
            player.setPlaylist(null);
        }
        Host.settle();

        File file = new File(cache.getItemPath(base + "/track.mp3"));
        // The cached file holds exactly the served bytes.
        assertArrayEquals(AUDIO, Files.readAllBytes(file.toPath()));
        assertTrue(player.isPlaying());
        assertEquals(base + "/track.mp3", player.getCurrentItem().uri);
        MediaPlayer mediaPlayer = ReflectionHelpers.getField(player, "player");
        // The player plays from the local file path, not from the server URL.
        assertEquals(DataSource.toDataSource(file.getPath()), shadowOf(mediaPlayer).getDataSource());
        assertEquals(Arrays.asList(19, 16, 17, 18), groups(screen));
    }

    @Test
    public void downloadAndPlayPlaysTheDownloadedFile() throws IOException {
        downloadAndPlay(false);
    }

    @Test
    public void downloadAndPlayLoadsThePlaylistIntoAPlayerThatLostIt() throws IOException {
        downloadAndPlay(true);
    }

    @Test
    public void theIndexIsKeptAcrossARestartWithTheScreensOldIndexMergedIn() throws IOException {
        String uri = base + "/track.mp3";
        String old = base + "/old.mp3";
        // An index in the old per-screen file, holding one entry the new index does not have.
        AudioCacheMap oldIndex = new AudioCacheMap(16, null);
        oldIndex.setStatus(old, CacheItem.CacheItemStatus.STOPPED);
        oldIndex.save(Host.app(), "Audio573956_cache.dat");

        ActivityController<Audio573956> controller = start("/track.mp3");
        select(controller.get(), 0, 12);
        Host.settle();
        // Tearing down the screen and the cache service must merge the old file into the shared
        // index and then remove it, which the await checks.
        controller.pause().stop().destroy();
        cache.onDestroy();
        Host.await(() -> !Host.app().getFileStreamPath("Audio573956_cache.dat").exists());

        // a new process: the index comes from its file
        ReflectionHelpers.setStaticField(AudioCacheService.class, "cacheRegistry", null);
        AudioCacheService restarted = Robolectric.buildService(AudioCacheService.class).create().get();
        restarted.switchToFile("audio_cache.dat");
        Host.settle();

        assertTrue(restarted.isItemDownloaded(uri));
        assertTrue(new File(restarted.getItemPath(uri)).exists());
        // The entry merged from the old index keeps its STOPPED status.
        assertEquals(CacheItem.CacheItemStatus.STOPPED, restarted.getItem(old).status);
    }

    @Test
    public void aDownloadWhoseFileIsGoneIsOfferedAgainWhenTheScreenComesBack() throws IOException {
        ActivityController<Audio573956> controller = start("/track.mp3");
        select(controller.get(), 0, 12);
        Host.settle();
        String uri = base + "/track.mp3";
        // The file is removed without telling the cache; restarting the screen must notice this
        // and offer the download again.
        assertTrue(new File(cache.getItemPath(uri)).delete());

        controller.pause().stop().restart().start().resume();
        Host.await(() -> !cache.isItemDownloaded(uri));
        assertEquals(Arrays.asList(11, 12, 14), groups(controller.get()));
    }

    @Test
    public void cancelStopsTheDownloadAndItsProgressNotification() throws IOException {
        Audio573956 screen = start("/long.mp3").get();
        select(screen, 0, 12);
        // the download runs on the downloader's own thread while the user looks at the menu
        Intent download = shadowOf(Host.app()).getNextStartedService();
        Host.service(FileDownloader.class).onStartCommand(download, 0, 1);
        NotificationManager notifications = Host.app().getSystemService(NotificationManager.class);
        // Waits until the notification reports some progress, which shows that bytes are arriving;
        // at that point the menu offers only 13 and 14.
        Host.await(() -> {
            Notification shown = shadowOf(notifications).getNotification(R.id.audio_download_notification);
            return shown != null && shown.extras.getInt(Notification.EXTRA_PROGRESS) > 0;
        });
        assertEquals(Arrays.asList(13, 14), groups(screen));

        // Group 13 cancels: the item becomes CANCELLED, its partial file is removed, and its
        // notification goes away.
        select(screen, 0, 13);
        Host.settle();

        String uri = base + "/long.mp3";
        assertEquals(CacheItem.CacheItemStatus.CANCELLED, cache.getItem(uri).status);
        assertFalse(new File(cache.getItemPath(uri)).exists());
        assertNull(shadowOf(notifications).getNotification(R.id.audio_download_notification));
        assertEquals(Arrays.asList(11, 12, 14), groups(screen));
    }

    @Test
    public void aDownloadRequestThatStartsNoDownloadLeavesNoNotification() throws IOException {
        select(start("/track.mp3").get(), 0, 12);
        Host.settle();
        NotificationManager notifications = Host.app().getSystemService(NotificationManager.class);

        // A track that is already downloaded returns true and an empty URI returns false; neither
        // posts a download notification.
        assertTrue("already downloaded", cache.download(base + "/track.mp3"));
        assertNull(shadowOf(notifications).getNotification(R.id.audio_download_notification));
        assertFalse(cache.download(""));
        assertNull(shadowOf(notifications).getNotification(R.id.audio_download_notification));
    }

    @Test
    public void aCancelOfAllDownloadsNeedsNoExtras() {
        List<Intent> cancelled = new ArrayList<>();
        // The cancel-all intent carries no extras, yet it must still produce exactly one CANCELLED
        // broadcast.
        IntentFilter filter = new IntentFilter("com.galmerio.alviadut.FileDownloader.broadcast.CANCELLED");
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(Host.app()).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                cancelled.add(intent);
            }
        }, filter);

        Host.service(FileDownloader.class).onStartCommand(
                new Intent("com.galmerio.alviadut.FileDownloader.action.CANCEL"), 0, 1);
        Host.settle();
        assertEquals(1, cancelled.size());
    }

    @Test
    public void removeDeletesTheDownloadedFile() throws IOException {
        Audio573956 screen = start("/track.mp3").get();
        select(screen, 0, 12);
        Host.settle();
        String uri = base + "/track.mp3";
        File file = new File(cache.getItemPath(uri));
        assertTrue(file.exists());

        // Group 19 removes the download; the test waits until the cache no longer lists it.
        select(screen, 0, 19);
        Host.await(() -> !cache.isItemDownloaded(uri));
        assertFalse(file.exists());
        assertEquals(Arrays.asList(11, 12, 14), groups(screen));
    }

    @Test
    public void aServerErrorOrAnHtmlPageIsNoDownload() throws IOException {
        List<String> errors = new ArrayList<>();
        // Collects the file text of each error broadcast; together they must mention both the 500
        // status and the text/html type.
        IntentFilter filter = new IntentFilter(AudioCacheService.Contract.BROADCAST_ERROR);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(Host.app()).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                errors.add(intent.getStringExtra(AudioCacheService.Contract.EXTRA_FILE));
            }
        }, filter);

        Audio573956 screen = start("/error.mp3", "/page.mp3").get();
        // Both downloads are requested before either is handled.
        select(screen, 0, 12);
        select(screen, 1, 12);
        Host.settle();

        for (String path : new String[] {"/error.mp3", "/page.mp3"}) {
            // Each failed download ends as ERROR and leaves no file behind.
            assertEquals(CacheItem.CacheItemStatus.ERROR, cache.getItem(base + path).status);
            assertFalse(new File(cache.getItemPath(base + path)).exists());
        }
        assertTrue(errors.toString(), errors.toString().contains("HTTP 500"));
        assertTrue(errors.toString(), errors.toString().contains("text/html"));
    }
}
