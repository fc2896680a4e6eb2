/*
 * A foreground service that takes print jobs over TCP. Port 9100 reads raw bytes until the client
 * closes, and port 8080 reads an HTTP request body. Each port has its own accept thread. Each
 * connection is parsed, rendered with the stored settings, printed under the service lock and then
 * reported. Status is kept in static volatile fields and sent in a broadcast limited to this
 * package, so other components read it without binding.
 */
package com.obvoria.printserver.k1;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.ServerSocket;
import java.net.Socket;

public class PrinterService extends Service {
    private static volatile boolean sRunning;
    private static volatile String sLastMessage;

    private final ServerSocket[] mServers = new ServerSocket[2];
    private ThermalPrinter mPrinter;

    static boolean isRunning() {
        return sRunning;
    }

    static String lastMessage() {
        return sLastMessage;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // The channel must exist before startForeground posts a notification on it.
        getSystemService(NotificationManager.class).createNotificationChannel(
                new NotificationChannel("printer", "Print server", NotificationManager.IMPORTANCE_LOW));
        startForeground(1, new Notification.Builder(this, "printer").setSmallIcon(android.R.drawable.ic_menu_send).build());
        mPrinter = new ThermalPrinter(this);
        sRunning = true;
        sLastMessage = "Waiting for jobs";
        for (int i = 0; i < 2; i++) {
            int port = i == 0 ? 9100 : 8080;
            try {
                ServerSocket server = mServers[i] = new ServerSocket(port);
                new Thread(() -> {
                    // onDestroy closes the socket, which makes accept throw and ends this loop;
                    // connections on one port are served one at a time.
                    while (!server.isClosed()) {
                        try (Socket socket = server.accept()) {
                            serve(socket, port == 8080);
                        } catch (IOException ignored) {
                        }
                    }
                }).start();
            } catch (IOException e) {
                // mServers[i] stays null here, and onDestroy skips it.
                sLastMessage = "Cannot listen on port " + port;
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Repeats the last status on every start request, so a receiver registered since the last
        // broadcast still gets it.
        report(sLastMessage);
        return START_STICKY;
    }

    @Override
    public void onDestroy() {
        sRunning = false;
        try {
            for (ServerSocket server : mServers) if (server != null) server.close();
        } catch (IOException ignored) {
        }
        report("Service stopped");
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    /** A raw job ends when the client closes; over HTTP it is the body. */
    private void serve(Socket socket, boolean http) throws IOException {
        InputStream in = new BufferedInputStream(socket.getInputStream());
        String head = "";
        for (int b; http && !head.endsWith("\r\n\r\n") && (b = in.read()) >= 0; ) head += (char) b;
        // indexOf gives -1 when the header is absent, so at < 15 means there is no Content-Length
        // and the body is taken as empty, as for a plain GET.
        int at = head.toLowerCase().indexOf("content-length:") + 15;
        String message;
        try {
            // Raw jobs take everything up to the end of the stream. For HTTP, "Content-Length: 4"
            // yields " 4", which is trimmed to 4.
            int length = !http ? Integer.MAX_VALUE : at < 15 ? 0 : Integer.parseInt(head.substring(at, head.indexOf('\r', at)).trim());
            ByteArrayOutputStream data = new ByteArrayOutputStream();
            for (int b; data.size() < length && (b = in.read()) >= 0; ) data.write(b);
            // Both accept threads share one printer, so jobs are parsed and printed one at a time.
            synchronized (this) {
                PrintJob job = EscPosParser.parse(data.toByteArray());
                if (!job.isEmpty()) mPrinter.print(PageRenderer.render(job, Settings.boldLevel(this)), Settings.density(this));
                if (job.drawerKick) mPrinter.openDrawer();
                message = !job.isEmpty() ? "Printed " + job.parts.size() + " parts from " + socket.getInetAddress().getHostAddress()
                        : job.drawerKick ? "Opened drawer" : "Nothing to print";
            }
        } catch (Exception e) {
            // A bad Content-Length or malformed ESC/POS data lands here, and the HTTP client still
            // gets a reply.
            message = "Print failed: " + e.getMessage();
        }
        report(message);
        if (http) socket.getOutputStream().write(("HTTP/1.1 200 OK\r\nContent-Type: text/plain\r\n\r\n" + message).getBytes());
    }

    private void report(String message) {
        sLastMessage = message;
        sendBroadcast(new Intent("com.obvoria.printserver.k1.STATUS").setPackage(getPackageName())
                .putExtra("running", sRunning).putExtra("message", message));
    }
}
