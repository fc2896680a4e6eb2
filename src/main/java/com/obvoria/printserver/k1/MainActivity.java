package com.obvoria.printserver.k1;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.net.ConnectivityManager;
import android.net.LinkAddress;
import android.net.LinkProperties;
import android.net.Network;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.PowerManager;
import android.widget.Button;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;

import java.io.ByteArrayOutputStream;
import java.io.OutputStream;
import java.net.ConnectException;
import java.net.Inet4Address;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/** Status screen for the K1 print server. */
public class MainActivity extends AppCompatActivity {

    /** Intent extras carrying settings and test-print requests. */
    public static final String EXTRA_BOLD_LEVEL = "bold_level";
    public static final String EXTRA_DENSITY    = "density";
    public static final String EXTRA_TEST_PRINT = "test_print"; // boolean

    private TextView mServiceStatusText;
    private TextView mStatusText;
    private Button mTestPrintButton;

    /**
     * One worker thread, so queued test prints run one after another in submission order; it is
     * shut down in onDestroy.
     */
    private final ExecutorService mExecutor = Executors.newSingleThreadExecutor();
    private final Handler mHandler = new Handler(Looper.getMainLooper());
    /** Polls the service status once a second while the activity is visible. */
    private final Runnable mStatusPoller = new Runnable() {
        @Override
        public void run() {
            showStatus(PrinterService.isRunning(), PrinterService.lastMessage());
            // Reschedules itself, so after the first post in onStart it keeps running until onStop
            // removes it.
            mHandler.postDelayed(this, 1_000);
        }
    };

    private final BroadcastReceiver mStatusReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // A missing "running" extra reads as stopped, and a missing "message" passes null to
            // the status text.
            showStatus(intent.getBooleanExtra("running", false),
                    intent.getStringExtra("message"));
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        mServiceStatusText = findViewById(R.id.service_status_text);
        mStatusText = findViewById(R.id.status_text);
        mTestPrintButton = findViewById(R.id.btn_test_print);

        mTestPrintButton.setOnClickListener(v -> testPrint());
        findViewById(R.id.btn_restart_service).setOnClickListener(v -> restartService());
        ((TextView) findViewById(R.id.port_text)).setText("Port: 9100 / 8080");

        startPrinterService();
        requestBatteryExemption();
        // onNewIntent only covers later intents, so the launching intent is handled here.
        handleIntent(getIntent()); // honor extras on cold start as well
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Registration here is paired with the unregister in onStop; RECEIVER_NOT_EXPORTED keeps
        // broadcasts from other apps out.
        ContextCompat.registerReceiver(this, mStatusReceiver,
                new IntentFilter("com.obvoria.printserver.k1.STATUS"),
                ContextCompat.RECEIVER_NOT_EXPORTED);
        // Refresh the IP every time the screen comes back.
        ((TextView) findViewById(R.id.ip_address_text)).setText("IP Address: " + getIpAddress(this));
        mHandler.post(mStatusPoller); // refresh immediately, then once a second while visible
    }

    @Override
    protected void onStop() {
        // Removing the poller first stops it firing while hidden; unregisterReceiver throws
        // IllegalArgumentException if the receiver was not registered, which the onStart pairing
        // prevents.
        mHandler.removeCallbacks(mStatusPoller);
        unregisterReceiver(mStatusReceiver);
        super.onStop();
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        handleIntent(intent);
    }

    @Override
    protected void onDestroy() {
        mExecutor.shutdown();
        super.onDestroy();
    }

    /** Applies settings and test-print requests carried as intent extras. */
    private void handleIntent(Intent intent) {
        if (intent == null) return;
        if (intent.hasExtra(EXTRA_BOLD_LEVEL)) {
            Settings.setBoldLevel(this, intent.getIntExtra(EXTRA_BOLD_LEVEL, 1));
            // Removing the extra means a second handleIntent on the same Intent object does not
            // apply the value again.
            intent.removeExtra(EXTRA_BOLD_LEVEL);
            startPrinterService();
        }
        if (intent.hasExtra(EXTRA_DENSITY)) {
            Settings.setDensity(this, intent.getIntExtra(EXTRA_DENSITY, 100));
            intent.removeExtra(EXTRA_DENSITY);
            startPrinterService();
        }
        // Only a true boolean triggers a print; the extra is cleared before printing for the same
        // reason as the settings extras.
        if (intent.getBooleanExtra(EXTRA_TEST_PRINT, false)) {
            intent.removeExtra(EXTRA_TEST_PRINT);
            testPrint();
        }
    }

    /** Asks the user to exempt the app from battery optimizations. No-op when already exempt. */
    private void requestBatteryExemption() {
        PowerManager pm = (PowerManager) getSystemService(Context.POWER_SERVICE);
        // Returns early when the service is unavailable or the exemption is already granted.
        if (pm == null || pm.isIgnoringBatteryOptimizations(getPackageName())) return;
        // startActivity throws if no activity handles this action, and any such failure is
        // swallowed so startup continues.
        try {
            startActivity(new Intent("android.settings.REQUEST_IGNORE_BATTERY_OPTIMIZATIONS")
                    .setData(Uri.parse("package:" + getPackageName())));
        } catch (Exception ignored) {
        }
    }

    private void startPrinterService() {
        Intent intent = new Intent(this, PrinterService.class);
        // ContextCompat uses startForegroundService where the platform requires it and plain
        // startService on older versions.
        ContextCompat.startForegroundService(this, intent);
    }

    private void restartService() {
        // Stop then start, so the service goes through a fresh start.
        stopService(new Intent(this, PrinterService.class));
        startPrinterService();
    }

    private void showStatus(boolean running, String message) {
        // Bold level is read from Settings on every call, so a changed value shows by the next
        // poll.
        mServiceStatusText.setText("Service Status: " + (running ? "Running" : "Stopped")
                + "   Bold: " + Settings.boldLevel(this));
        mStatusText.setText(message);
    }

    /**
     * Renders the test page off the UI thread and sends it to the local raw
     * port 9100, retrying briefly if the connection is refused.
     */
    private void testPrint() {
        // The button stays disabled until the worker's UI callback re-enables it.
        mTestPrintButton.setEnabled(false);
        mStatusText.setText("Sending test ticket...");
        // The IP is looked up before queuing and printed on the page.
        String ip = getIpAddress(this);
        mExecutor.execute(() -> {
            String error = null;
            try {
                Bitmap page = TestTicket.render("ObvoRia Print Server K1", ip,
                        "Bold level " + Settings.boldLevel(this));
                ByteArrayOutputStream png = new ByteArrayOutputStream();
                // PNG is lossless, so the quality argument of 100 has no effect; the bitmap is
                // recycled once its bytes are in the stream.
                page.compress(Bitmap.CompressFormat.PNG, 100, png);
                page.recycle();
                sendToRawPort(png.toByteArray());
            } catch (Exception e) {
                // Render, compress and send failures all end up with this one message.
                error = "Test print could not reach port 9100: " + e.getMessage();
            }
            String finalError = error;
            runOnUiThread(() -> {
                // On success the status text is left as it is.
                if (finalError != null) mStatusText.setText(finalError);
                mTestPrintButton.setEnabled(true);
            });
        });
    }

    private static void sendToRawPort(byte[] payload) throws Exception {
        Exception last = null;
        // Only ConnectException (refused) is retried, up to 10 tries 500 ms apart, about 5 s in
        // all; a connect timeout after 2 s or a write error propagates at once.
        for (int attempt = 0; attempt < 10; attempt++) {
            try (Socket socket = new Socket()) {
                socket.connect(new InetSocketAddress("127.0.0.1", 9100), 2_000);
                OutputStream out = socket.getOutputStream();
                out.write(payload);
                out.flush();
                return;
            } catch (ConnectException e) {
                last = e;
                Thread.sleep(500);
            }
        }
        // Reached only after ten refusals, each of which set last, so last is not null here.
        throw last;
    }

    /**
     * Returns the first IPv4 address of the active network, skipping IPv6, or "--" when there is
     * no service, network, link properties or IPv4 address.
     */
    static String getIpAddress(Context context) {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        if (cm == null) {
            return "--";
        }
        Network network = cm.getActiveNetwork();
        LinkProperties props = network == null ? null : cm.getLinkProperties(network);
        if (props == null) {
            return "--";
        }
        for (LinkAddress address : props.getLinkAddresses()) {
            if (address.getAddress() instanceof Inet4Address) {
                return address.getAddress().getHostAddress();
            }
        }
        return "--";
    }
}
