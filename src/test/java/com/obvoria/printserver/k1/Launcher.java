/*
 * A Robolectric harness that runs the real activity and service on the JVM. The launch test keeps
 * the app alive for launch.seconds (default 60) and prints the screen whenever it changes. It
 * takes test_print, bold_level and density from system properties. PrintServerTest reuses launch,
 * host, run and screen, and shares sService.
 */
package com.obvoria.printserver.k1;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.*;
import android.os.Looper;
import android.widget.TextView;

import java.time.Duration;
import java.util.function.BooleanSupplier;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.*;
import org.robolectric.android.controller.*;
import org.robolectric.shadows.ShadowApplication;

@RunWith(RobolectricTestRunner.class)
public class Launcher {
    static ServiceController<PrinterService> sService;

    @Test
    public void launch() throws InterruptedException {
        Intent intent = new Intent().putExtra("test_print", Boolean.getBoolean("test_print"));
        for (String extra : new String[] {"bold_level", "density"}) {
            // Only properties that are set become extras, so unset ones keep the app defaults.
            if (Integer.getInteger(extra) != null) intent.putExtra(extra, Integer.getInteger(extra));
        }
        MainActivity activity = launch(intent).get();
        String[] shown = {""};
        run(Long.getLong("launch.seconds", 60) * 1000, () -> {
            // A one-element array lets the lambda remember the last printed screen; returning
            // false keeps run going for the whole time.
            if (!screen(activity).equals(shown[0])) System.out.println(shown[0] = screen(activity));
            return false;
        });
    }

    static ActivityController<MainActivity> launch(Intent intent) {
        stopService();
        ConnectivityManager network = RuntimeEnvironment.getApplication().getSystemService(ConnectivityManager.class);
        LinkProperties link = new LinkProperties();
        link.addLinkAddress(new LinkAddress("127.0.0.1/8"));
        shadowOf(network).setLinkProperties(network.getActiveNetwork(), link);
        ActivityController<MainActivity> activity = Robolectric.buildActivity(MainActivity.class, intent).setup();
        host();
        return activity;
    }

    static void host() {
        ShadowApplication app = shadowOf(RuntimeEnvironment.getApplication());
        if (app.getNextStoppedService() != null) stopService();
        // Robolectric queues started services instead of running them, so each start intent is
        // delivered here, and the service is created only once.
        for (Intent intent; (intent = app.getNextStartedService()) != null; ) {
            if (sService == null) sService = Robolectric.buildService(PrinterService.class, intent).create();
            sService.withIntent(intent).startCommand(0, 1);
        }
        // Lets main-thread work, such as the status broadcasts, run.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
    }

    static void stopService() {
        if (sService != null) sService.destroy();
        sService = null;
    }

    static boolean run(long millis, BooleanSupplier done) throws InterruptedException {
        // host is called each round so service starts and broadcasts keep being processed. Returns
        // true as soon as done holds, false on timeout.
        for (long end = System.currentTimeMillis() + millis; System.currentTimeMillis() < end; Thread.sleep(50)) {
            host();
            if (done.getAsBoolean()) return true;
        }
        return false;
    }

    static String screen(MainActivity activity) {
        String screen = "";
        for (int id : new int[] {R.id.service_status_text, R.id.status_text, R.id.port_text, R.id.ip_address_text}) {
            screen += ((TextView) activity.findViewById(id)).getText() + "\n";
        }
        return screen;
    }
}
