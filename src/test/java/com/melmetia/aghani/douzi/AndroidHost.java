/*
 * Test helper over Robolectric, where startService only records intents. run() takes each recorded
 * start, builds and creates the service the first time, delivers the start command and idles the
 * main looper. await() repeats this while other threads work, and broadcasts() filters the
 * recorded broadcasts by action.
 */
package com.melmetia.aghani.douzi;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Service;
import android.content.Intent;
import android.os.Looper;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

// Does Android's part in the tests: runs each started service, one instance a class, and idles
// the main looper so that broadcasts reach their receivers.
final class AndroidHost {

    final Application app = RuntimeEnvironment.getApplication();
    /**
     * Holds one controller per service class name, so repeated starts reach the same instance
     * until a test removes its entry.
     */
    final Map<String, ServiceController<? extends Service>> services = new HashMap<>();
    /**
     * Counts up across all starts, as real start IDs do.
     */
    private int startId;

    AndroidHost() {
        // Android points java.io.tmpdir at the app's cache directory when the app starts.
        System.setProperty("java.io.tmpdir", app.getCacheDir().getPath());
    }

    // Starts AudioCacheService with this intent, as an app does, and returns the running service.
    AudioCacheService send(Intent intent) {
        app.startService(intent.setClass(app, AudioCacheService.class));
        run();
        return (AudioCacheService) services.get(AudioCacheService.class.getName()).get();
    }

    AudioCacheService send(String action) {
        return send(new Intent(action));
    }

    // Runs every service start that waits, then delivers the broadcasts sent.
    void run() {
        Intent intent;
        while ((intent = shadowOf(app).getNextStartedService()) != null) {
            String name = intent.getComponent().getClassName();
            ServiceController<? extends Service> controller = services.get(name);
            try {
                if (controller == null) {
                    controller = Robolectric.buildService(Class.forName(name).asSubclass(Service.class), intent).create();
                    services.put(name, controller);
                }
            } catch (ClassNotFoundException e) {
                throw new AssertionError(e);
            }
            controller.withIntent(intent).startCommand(0, ++startId);
            // Idling after each start lets the broadcasts it caused reach their receivers; those
            // receivers may start further services, which this loop then picks up.
            shadowOf(Looper.getMainLooper()).idle();
        }
        // Runs anything posted to the main looper even when no service was started.
        shadowOf(Looper.getMainLooper()).idle();
    }

    // Runs services and delivers broadcasts until the condition holds, for ten seconds at most.
    void await(BooleanSupplier condition) throws InterruptedException {
        long end = System.currentTimeMillis() + 10000;
        // Polls every 10 ms and checks the condition only after a run, so results from other
        // threads are delivered before the check.
        for (run(); !condition.getAsBoolean(); run()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            Thread.sleep(10);
        }
    }

    List<Intent> broadcasts(String action) {
        List<Intent> sent = new ArrayList<>();
        // Reads a copy of the recorded list; an action that was never sent gives an empty list.
        for (Intent intent : new ArrayList<>(shadowOf(app).getBroadcastIntents())) {
            if (action.equals(intent.getAction())) {
                sent.add(intent);
            }
        }
        return sent;
    }
}
