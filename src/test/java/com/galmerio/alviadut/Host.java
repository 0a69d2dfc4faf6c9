package com.galmerio.alviadut;

import android.app.Application;
import android.app.IntentService;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;
import java.util.HashMap;
import java.util.Map;
import java.util.function.BooleanSupplier;

import static org.robolectric.Shadows.shadowOf;

// The app's host in tests and in the start command: Robolectric plays the device; this hands the
// started services their intents, binds the services the screens bind and lets the loopers run.
final class Host {
    /**
     * One instance per service class, so the service a test starts and the one the screens bind to
     * are the same object; cleared on each start.
     */
    private static final Map<Class<?>, Service> services = new HashMap<>();
    private static int startId;

    private Host() {
    }

    static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    // A device with shared storage, on which every media source plays for a second, as a decoder
    // would for the sample tracks.
    static void start() {
        services.clear();
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // Every source lasts 1000 ms, so a track completes after one second of clock; this is why
        // tests play 1100 ms to pass the end.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(1000, 0));
        // A new process: no cache index held in memory, no receivers left from the last test's services.
        ReflectionHelpers.setStaticField(AudioCacheService.class, "cacheRegistry", null);
        ReflectionHelpers.setStaticField(LocalBroadcastManager.class, "mInstance", null);
        bind(AudioService.class, "com.galmerio.alviadut.audio.action.START", "com.galmerio.alviadut.audio.action.PLAY");
        // bind() creates each service through service(), so the binder handed to the screens
        // belongs to the same instance that settle() later starts.
        bind(AudioCacheService.class, AudioCacheService.Contract.ACTION_START);
    }

    static void bind(Class<? extends Service> type, String... actions) {
        for (String action : actions) {
            Intent intent = new Intent(action, null, app(), type);
            // Bindings are matched per intent, so each action a screen binds with needs its own
            // entry.
            shadowOf(app()).setComponentNameAndServiceForBindServiceForIntent(intent,
                    new ComponentName(app(), type), service(type).onBind(intent));
        }
    }

    @SuppressWarnings("unchecked")
    static <T extends Service> T service(Class<T> type) {
        Service service = services.get(type);
        if (service == null) {
            service = Robolectric.buildService(type).create().get();
            services.put(type, service);
        }
        return (T) service;
    }

    // Runs the main looper and the started services until nothing is left to do.
    static void settle() {
        // At most 200 rounds, so services that keep starting each other can't loop forever; after
        // that it returns with work still queued.
        for (int round = 0; round < 200; round++) {
            shadowOf(Looper.getMainLooper()).idle();
            Intent intent = shadowOf(app()).getNextStartedService();
            if (intent == null) {
                return;
            }
            try {
                Service service = service(Class.forName(intent.getComponent().getClassName())
                        .asSubclass(Service.class));
                // The start id is static and only increases, across services and tests.
                service.onStartCommand(intent, 0, ++startId);
                if (service instanceof IntentService) {
                    // An IntentService handles intents on its own looper; idling that looper runs
                    // them now rather than leaving them queued.
                    shadowOf((Looper) ReflectionHelpers.getField(service, "mServiceLooper")).idle();
                }
            } catch (ClassNotFoundException e) {
                throw new AssertionError(e);
            }
        }
    }

    // Settles until the condition holds, for background tasks; fails after ten seconds.
    static void await(BooleanSupplier condition) {
        // Ten seconds of wall time; the 10 ms sleep gives background threads time between checks.
        long end = System.currentTimeMillis() + 10000;
        while (true) {
            settle();
            if (condition.getAsBoolean()) {
                return;
            }
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out");
            }
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    // Lets the device's clock run, so that tracks play on and complete.
    static void play(long millis) {
        // Advancing the main looper's clock fires delayed callbacks such as position updates and
        // completion; settling then runs any services those start.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
        settle();
    }
}
