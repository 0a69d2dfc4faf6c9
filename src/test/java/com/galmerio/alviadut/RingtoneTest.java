/*
 * Drives Audio573956's context-menu sound actions under Robolectric and checks the local
 * broadcasts whose actions carry the SetRingtoneService prefix. setUp writes a saved three-track
 * playlist before the screen is built, then records each RINGTONE_SET or ERROR broadcast, with the
 * prefix stripped, in broadcasts. Each test picks an action with select(group, track). The refusal
 * messages and the URI types checked show group 1 as ringtone, 2 as notification and 3 as alarm,
 * and the track id is an index into the saved playlist.
 */
package com.galmerio.alviadut;

import android.Manifest;
import android.app.AlertDialog;
import android.app.AppOpsManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.os.Process;
import android.provider.Settings;
import android.support.v4.content.LocalBroadcastManager;
import android.telephony.TelephonyManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.InputStream;
import java.io.OutputStream;
import java.util.Arrays;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class RingtoneTest {
    /**
     * Built only after the playlist file is written, so it can start with those three tracks.
     */
    private Audio573956 screen;
    /**
     * Action suffixes in arrival order; its toString is the compared text, for example
     * [RINGTONE_SET].
     */
    private final List<String> broadcasts = new ArrayList<>();

    @Before
    public void setUp() throws Exception {
        Host.start();
        // A saved playlist: an asset, a live stream and an asset that is missing.
        try (OutputStream out = Host.app().openFileOutput("Audio573956_playlist.json", 0)) {
            // Index 0 is Sunrise, 1 is the live stream and 2 is the missing Gone file; the tests
            // select tracks by these indices.
            out.write(("{'id':'com.galmerio.alviadut.Audio573956','folder':'Audio573956/playlist_1',"
                    + "'repeatMode':'OFF','shuffleMode':'SEQUENTIAL','tracks':["
                    + "{'uri':'sunrise.wav','title':'Sunrise','type':'AUDIO'},"
                    + "{'uri':'http://localhost/live','title':'Live','type':'STREAM'},"
                    + "{'uri':'gone.wav','title':'Gone','type':'AUDIO'}]}").getBytes());
        }
        screen = Robolectric.buildActivity(Audio573956.class).setup().get();
        Host.settle();
        // Registered after the screen has settled, so only broadcasts caused by a test's own
        // selections are recorded.
        LocalBroadcastManager.getInstance(screen).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // Keeps only the part after the prefix, so an intent whose action ends in ERROR is
                // recorded as ERROR.
                broadcasts.add(intent.getAction().replace("com.galmerio.alviadut.SetRingtoneService.", ""));
            }
        }, new IntentFilter("com.galmerio.alviadut.SetRingtoneService.RINGTONE_SET") {{
            addAction("com.galmerio.alviadut.SetRingtoneService.ERROR");
            addCategory(Intent.CATEGORY_DEFAULT);
        }});
    }

    /**
     * Sets the mode the shadowed AppOpsManager holds for the write-settings op of this app's uid
     * and package: MODE_ERRORED makes the permission look refused and MODE_ALLOWED makes it look
     * granted.
     */
    private void allowWriteSettings(int mode) {
        shadowOf((AppOpsManager) screen.getSystemService(Context.APP_OPS_SERVICE)).setMode(
                AppOpsManager.OPSTR_WRITE_SETTINGS, Process.myUid(), screen.getPackageName(), mode);
    }

    private void grantStorage() {
        shadowOf(Host.app()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
    }

    private void select(int group, int track) {
        // The item id is the track index and the group is the sound type, passed straight to the
        // screen's handler as a long press would; select(3, 7) names a track past the three saved
        // ones.
        RoboMenuItem item = new RoboMenuItem(track);
        item.setGroupId(group);
        screen.onContextItemSelected(item);
        Host.settle();
    }

    @Test
    public void setsTrackAsRingtoneAfterBothRequests() throws Exception {
        // Write-settings starts refused, so the first selection has to ask before it does
        // anything.
        allowWriteSettings(AppOpsManager.MODE_ERRORED);
        select(1, 0);

        // The app may not write settings yet: it asks, and opens the system's page.
        AlertDialog ask = ShadowAlertDialog.getLatestAlertDialog();
        ask.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        Host.settle();
        // The page is started for a result, and that same intent is fed back below.
        Intent settings = shadowOf(screen).getNextStartedActivityForResult().intent;
        assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS, settings.getAction());

        allowWriteSettings(AppOpsManager.MODE_ALLOWED);
        // Result code 0 is RESULT_CANCELED, yet the flow still goes on to ask for storage; the op
        // mode was set to allowed just before, so what matters is the mode, not the code.
        shadowOf(screen).receiveResult(settings, 0, null);
        Host.settle();

        // Then it asks for storage.
        assertEquals(Manifest.permission.WRITE_EXTERNAL_STORAGE,
                shadowOf(screen).getLastRequestedPermission().requestedPermissions[0]);
        grantStorage();
        // grantStorage runs before this callback, so any storage check made after it also passes.
        screen.onRequestPermissionsResult(1, new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE },
                new int[] { PackageManager.PERMISSION_GRANTED });
        Host.settle();

        assertEquals("[RINGTONE_SET]", broadcasts.toString());
        Uri ringtone = RingtoneManager.getActualDefaultRingtoneUri(screen, RingtoneManager.TYPE_RINGTONE);
        try (InputStream in = screen.getContentResolver().openInputStream(ringtone)) {
            // The test relies on one read returning the whole file. An ID3v1 tag is the final 128
            // bytes, starting with TAG followed by the title, so 10 characters are TAG plus the 7
            // of Sunrise.
            byte[] tag = new byte[8300];
            int length = in.read(tag);
            assertEquals("TAGSunrise", new String(tag, length - 128, 10, StandardCharsets.ISO_8859_1));
        }
    }

    @Test
    public void refusesWhatCannotBeASound() {
        // Storage is granted first, so each selection reaches its own check instead of a
        // permission request.
        grantStorage();
        String[] refusals = new String[4];

        // Group 2, track 1: the notification sound from the live stream.
        select(2, 1);
        refusals[0] = ShadowToast.getTextOfLatestToast();
        // Track 7 does not exist in a three-track list, so looking up the item fails.
        select(3, 7);
        refusals[1] = ShadowToast.getTextOfLatestToast();
        // The phone type stays NONE for the rest of the test, but the last selection still gets
        // the storage message, so the notification path does not stop on the missing phone.
        shadowOf((TelephonyManager) screen.getSystemService(Context.TELEPHONY_SERVICE))
                .setPhoneType(TelephonyManager.PHONE_TYPE_NONE);
        select(1, 0);
        refusals[2] = ShadowToast.getTextOfLatestToast();
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_UNMOUNTED);
        select(2, 0);
        refusals[3] = ShadowToast.getTextOfLatestToast();

        assertEquals("[A live stream can't be set as the notification sound, Could not get the selected item, "
                + "This device has no phone: unable to set the ringtone, "
                + "No external storage: unable to set the notification sound]", Arrays.toString(refusals));
        // None of the refusals gets as far as sending a broadcast.
        assertEquals("[]", broadcasts.toString());
    }

    @Test
    public void missingTrackEndsInError() {
        grantStorage();
        // Alarm from Gone, the track whose asset does not exist.
        select(3, 2);

        assertEquals("[ERROR]", broadcasts.toString());
        // The alarm URI stays null, so the failed attempt set nothing.
        assertNull(RingtoneManager.getActualDefaultRingtoneUri(screen, RingtoneManager.TYPE_ALARM));
    }
}
