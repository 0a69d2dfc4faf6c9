/*
 * Serves a stats page and a WAV file from a local HttpServer, points screen items at it, and opens
 * Track info through each row's context menu. trackInfo waits until the screen's pendingItem is
 * cleared, then returns the visible dialog texts joined with '|', or null when no info dialog
 * shows. The handlers share state with the tests: hits counts stats requests, changing page makes
 * the stats fail, and hold with release blocks the stats handler so a test can cancel while a
 * request is still open.
 */
package com.galmerio.alviadut;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.support.v7.widget.RecyclerView;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

import com.android.internal.view.menu.ContextMenuBuilder;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.atomic.AtomicInteger;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

// The 'Track info' item of a row's context menu on the three screens.
@RunWith(RobolectricTestRunner.class)
public class TrackInfoTest {
    /**
     * The expected stats from page's fields: listeners 3 with 5 unique, peak 7, max 50 and bitrate
     * 128. The last field, Night Song, appears in the title line instead.
     */
    private static final String STATS = "Server is online\nListeners: 3 (5 unique)\nPeak listeners: 7\n"
            + "Max listeners: 50\nBitrate: 128 kbps";

    private HttpServer server;
    /**
     * Incremented on the server's thread and read by the test, hence atomic; a count that does not
     * grow shows that a remembered result was reused.
     */
    private final AtomicInteger hits = new AtomicInteger();
    private final CountDownLatch release = new CountDownLatch(1);
    /**
     * hold and page are volatile because the server thread reads values the test thread writes.
     */
    private volatile boolean hold;
    private volatile String page = "<html><body>3,1,7,50,5,128,Night Song</body></html>";

    // A SHOUTcast server: its 7.html answers browsers only; a file answers a tail range.
    @Before
    public void setUp() throws Exception {
        Host.start();
        // Port 0 lets the system choose a free port, and url reads back the one it chose.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/7.html", exchange -> {
            hits.incrementAndGet();
            try {
                if (hold) {
                    release.await();
                }
            } catch (InterruptedException e) {
                // The handler may throw only IOException, so the interruption is rethrown as an
                // unchecked error.
                throw new AssertionError(e);
            }
            String agent = exchange.getRequestHeaders().getFirst("User-Agent");
            byte[] body = page.getBytes(StandardCharsets.UTF_8);
            // Both conditions must hold, so an empty page also gets a 404.
            boolean ok = page.length() > 0 && agent != null && agent.startsWith("Mozilla");
            // A length of -1 sends the headers with no response body.
            exchange.sendResponseHeaders(ok ? 200 : 404, ok ? body.length : -1);
            exchange.getResponseBody().write(ok ? body : new byte[0]);
            exchange.close();
        });
        server.createContext("/episode.wav", exchange -> {
            byte[] file = Files.readAllBytes(Paths.get("src/main/assets/Audio574971/playlist_1/episode_two.wav"));
            // Only this exact tail-range header gets the last 128 bytes, where the file's tag is;
            // any other request gets the whole file.
            if ("bytes=-128".equals(exchange.getRequestHeaders().getFirst("Range"))) {
                file = Arrays.copyOfRange(file, file.length - 128, file.length);
            }
            // The tail answer is marked 206 Partial Content and is recognised by its 128-byte
            // length.
            exchange.sendResponseHeaders(file.length == 128 ? 206 : 200, file.length);
            exchange.getResponseBody().write(file);
            exchange.close();
        });
        server.start();
    }

    @After
    public void tearDown() {
        // Opens the latch so a handler still waiting on it can finish, since stop(0) does not
        // wait.
        release.countDown();
        server.stop(0);
    }

    private String url(String path) {
        return "http://127.0.0.1:" + server.getAddress().getPort() + path;
    }

    private static <T extends Activity> T open(Class<T> type) {
        T screen = Robolectric.buildActivity(type).setup().get();
        Host.settle();
        return screen;
    }

    private static AudioItem item(Activity screen, int index) {
        RecyclerView list = screen.findViewById(R.id.recycler);
        // Tests change this object's type and uri in place and expect the screen to use the new
        // values.
        return (AudioItem) ((PlaylistAdapter) list.getAdapter()).getItem(index);
    }

    // Picks 'Track info' from the row's context menu, as a long press does.
    private static void select(Activity screen, int index) {
        ContextMenuBuilder menu = new ContextMenuBuilder(screen);
        ((RecyclerView) screen.findViewById(R.id.recycler)).getChildAt(index).createContextMenu(menu);
        MenuItem info = menu.getItem(0);
        // Checks that the first menu entry is the info item before selecting it.
        assertEquals("Track info", info.getTitle().toString());
        screen.onContextItemSelected(info);
    }

    // Selects the item, waits for the flow to end, gives the visible texts of the info dialog, presses OK.
    // A device prepares the info dialog at each showing; Robolectric only when it creates it.
    @SuppressWarnings("deprecation")
    private static String trackInfo(Activity screen, int index) {
        // Removing dialog 2 makes the screen create it again for this item.
        screen.removeDialog(2);
        select(screen, index);
        // pendingItem is private, so it is read by reflection; null means the flow has ended.
        Host.await(() -> ReflectionHelpers.getField(screen, "pendingItem") == null);
        Dialog dialog = ShadowDialog.getLatestDialog();
        // There is no info dialog if the latest one is closed, such as the progress dialog, or has
        // no info layout.
        if (!dialog.isShowing() || dialog.findViewById(R.id.title_text) == null) {
            return null;
        }
        StringBuilder shown = new StringBuilder();
        for (int id : new int[] { R.id.title_text, R.id.artist_text, R.id.album_text, R.id.year_text,
                R.id.shoutcast_text, R.id.description_text }) {
            TextView text = dialog.findViewById(id);
            if (text.getVisibility() == View.VISIBLE) {
                // Each visible text is followed by '|', so hidden fields drop out and the result
                // always ends in '|'.
                shown.append(text.getText()).append('|');
            }
        }
        ((AlertDialog) dialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Host.settle();
        return shown.toString();
    }

    @Test
    public void streamPageShownThenFailingPageRemembered() {
        Audio573956 screen = open(Audio573956.class);
        AudioItem sunrise = item(screen, 0);
        sunrise.type = AudioItem.Type.STREAM;
        sunrise.uri = url("/stream");

        // The song from the page joins the item's title after a blank line.
        assertEquals("Sunrise\n\nNight Song|" + STATS + "|A short tone.|", trackInfo(screen, 0));
        assertEquals(1, hits.get());

        page = "";
        // The empty page gets a 404, but the dialog still shows the title and description, without
        // stats.
        assertEquals("Sunrise|A short tone.|", trackInfo(screen, 0));
        assertEquals("Sunrise|A short tone.|", trackInfo(screen, 0));
        // Two hits after three views: the failure was remembered and the page was not requested
        // again.
        assertEquals(2, hits.get());
    }

    @Test
    public void otherScreenToastsFailureThenShowsWithoutStats() {
        Audio574980 screen = open(Audio574980.class);
        item(screen, 1).uri = url("/stream");

        assertEquals("Local radio\n\nNight Song|" + STATS + "|A live stream.|", trackInfo(screen, 1));

        page = "<html><body>Server busy</body></html>";
        // On a page that cannot be read, this screen shows no dialog, shows a toast and resets its
        // showing flag.
        assertNull(trackInfo(screen, 1));
        assertEquals("Unable to get track info", ShadowToast.getTextOfLatestToast());
        assertFalse(screen.showingTrackInfo);

        // The third view skips the server, as hits stays at 2, and shows the item without stats.
        assertEquals("Local radio|A live stream.|", trackInfo(screen, 1));
        assertEquals(2, hits.get());
    }

    @Test
    public void assetAndRemoteFileTagsShown() {
        Audio574971 screen = open(Audio574971.class);
        assertEquals("Episode one|Alviadut|Samples|2026|The first episode.|", trackInfo(screen, 0));

        item(screen, 1).uri = url("/episode.wav");
        // The tags shown are the served file's own, read from the local handler.
        assertEquals("Episode two|Alviadut|Samples|2026|The second episode.|", trackInfo(screen, 1));
    }

    @Test
    public void cancellingProgressCancelsTask() {
        // Set before the screen opens, so the first stats request blocks in the handler.
        hold = true;
        Audio574980 screen = open(Audio574980.class);
        item(screen, 1).uri = url("/stream");
        select(screen, 1);
        // One hit means the request is open and waiting on the latch, so the task is still
        // running.
        Host.await(() -> hits.get() == 1);
        TrackInfoTask task = screen.infoTask;

        // Cancelling the progress dialog must cancel the task and close the dialog.
        ShadowDialog.getLatestDialog().cancel();
        Host.settle();
        assertTrue(task.isCancelled());
        assertFalse(ShadowDialog.getLatestDialog().isShowing());

        // The request can only finish after the cancel; the ended task must then show no info and
        // no toast.
        release.countDown();
        Host.await(() -> task.getStatus() == AsyncTask.Status.FINISHED);
        assertFalse(screen.showingTrackInfo);
        assertNull(ShadowToast.getLatestToast());
    }
}
