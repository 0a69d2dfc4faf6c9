/*
 * Finds every activity in the app's own package that answers the launcher intent. Each one is
 * built through its full start-up lifecycle with Robolectric. From each screen the test takes its
 * title, the row titles of its list and its track title and time labels. The collected lines must
 * equal three fixed lines, in the order the package manager returned the screens.
 */
package com.galmerio.alviadut;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.support.v7.widget.RecyclerView;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertEquals;

// The start command: launches each launcher screen of the manifest in the host and prints what it shows.
@RunWith(RobolectricTestRunner.class)
public class AppStartTest {

    @Before
    public void setUp() {
        Host.start();
    }

    /**
     * Reads only the rows the RecyclerView currently has as child views, that is the laid-out
     * ones, not every item in its adapter.
     */
    static List<String> rows(Activity screen) {
        RecyclerView list = screen.findViewById(R.id.recycler);
        List<String> rows = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) {
            rows.add(((TextView) list.getChildAt(i).findViewById(R.id.title)).getText().toString());
        }
        return rows;
    }

    static String text(Activity screen, int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    @Test
    public void startsEachLauncherScreen() throws Exception {
        // setPackage limits the query to this app's own launcher activities.
        Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setPackage(Host.app().getPackageName());
        List<String> shown = new ArrayList<>();

        for (ResolveInfo info : Host.app().getPackageManager().queryIntentActivities(launcher, 0)) {
            // setup() runs create, start, resume and makes the screen visible before the text is
            // read.
            Activity screen = Robolectric.buildActivity(
                    Class.forName(info.activityInfo.name).asSubclass(Activity.class)).setup().get();
            Host.settle();

            // Each screen gives one line, for example "Music: [Sunrise, Dawn, Noon] | No track
            // 0:00 / 0:00".
            String shows = screen.getTitle() + ": " + rows(screen) + " | " + text(screen, R.id.track_title)
                    + " " + text(screen, R.id.time_current) + " / " + text(screen, R.id.time_total);
            System.out.println(shows);
            shown.add(shows);
        }

        // Every screen is expected to start with no track chosen and both times at 0:00.
        assertEquals(Arrays.asList(
                "Music: [Sunrise, Dawn, Noon] | No track 0:00 / 0:00",
                "Podcasts: [Episode one, Episode two] | No track 0:00 / 0:00",
                "Radio: [Chime, Local radio] | No track 0:00 / 0:00"), shown);
    }
}
