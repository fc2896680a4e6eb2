/*
 * Tests the app end to end on Robolectric. Jobs go over loopback sockets to the running service.
 * Results are checked on the status screen, in System.out, where ThermalPrinter logs each page,
 * and in the PNG files it saves as files/printed/page-N.png, numbered from 1 within each test.
 */
package com.obvoria.printserver.k1;

import static com.obvoria.printserver.k1.Launcher.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.*;
import android.view.*;

import java.io.*;
import java.net.Socket;

import org.junit.*;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class PrintServerTest {
    private final ByteArrayOutputStream mOut = new ByteArrayOutputStream();
    private ActivityController<MainActivity> mController;
    private MainActivity mActivity;

    private void start(Intent intent) {
        // Redirected before launch, so printer output from the first job is captured.
        System.setOut(new PrintStream(mOut, true));
        mActivity = (mController = launch(intent)).get();
    }

    private static String send(int port, String data) throws IOException {
        Socket socket = new Socket("127.0.0.1", port);
        socket.getOutputStream().write(data.getBytes("ISO-8859-1"));
        // Shutting down output marks the end of a raw job. The read returns once the server closes
        // the socket after the job, so each send waits for its print. The raw port replies
        // nothing.
        socket.shutdownOutput();
        return new String(socket.getInputStream().readAllBytes());
    }

    private Bitmap page(int n) throws IOException {
        return BitmapFactory.decodeStream(new FileInputStream(mActivity.getFilesDir() + "/printed/page-" + n + ".png"));
    }

    private static int ink(Bitmap page, int left, int top, int right, int bottom) {
        int ink = 0, height = page.getHeight();
        for (int x = left; x < right; x++) {
            // Negative rows wrap to the bottom, so top -36 and bottom -16 cover rows 36 to 17
            // above the page end.
            for (int y = top; y < bottom; y++) ink += page.getPixel(x, (y + height) % height) == Color.WHITE ? 0 : 1;
        }
        return ink;
    }

    @Test
    public void statusScreen() {
        start(new Intent());
        assertEquals("Service Status: Running   Bold: 1\nWaiting for jobs\nPort: 9100 / 8080\nIP Address: 127.0.0.1\n", screen(mActivity));
        assertEquals("package:com.obvoria.printserver.k1#Intent;action=android.settings.REQUEST_IGNORE_BATTERY_OPTIMIZATIONS;end",
                shadowOf(mActivity).getNextStartedActivity().toUri(0));
        PrinterService before = sService.get();
        mActivity.findViewById(R.id.btn_restart_service).performClick();
        host();
        assertNotSame(before, sService.get());
        mActivity.onNewIntent(new Intent().putExtra("bold_level", 3).putExtra("density", 80));
        host();
        assertTrue(screen(mActivity).startsWith("Service Status: Running   Bold: 3") && Settings.density(mActivity) == 80);
    }

    @Test
    public void rawAndHttpPortsPrint() throws Exception {
        start(new Intent().putExtra("bold_level", 0).putExtra("density", 80));
        // Four parts: a centered, bold, double-size Title, Plain line, a right-aligned Right, and
        // a raster of 2 bytes by 16 rows of 0xFF. The raster is a 16x16 black square at the bottom
        // left, giving 256; GS V 0 cuts.
        send(9100, "\33a1\33E1\35!\21Title\n\33@Plain line\n\33a2Right\n\35v0\0\2\0\20\0" + "\377".repeat(32) + "\35V\0");
        assertTrue(run(2000, () -> screen(mActivity).contains("Printed 4 parts from 127.0.0.1")));
        Bitmap page = page(1);
        // The centered title leaves its sides blank, and the right-aligned line above the raster
        // leaves x below 400 blank.
        assertEquals(0, ink(page, 0, 0, 180, 20) + ink(page, 396, 0, 576, 20) + ink(page, 0, -36, 400, -16));
        assertTrue(ink(page, 180, 0, 396, 20) > 0 && ink(page, 500, -36, 576, -16) > 0 && ink(page, 0, -16, 16, 0) == 256);
        send(9100, "Bold level");
        // Settings are read per job, so page 3 is drawn with stroke width 3 and page 2 with 0.
        Settings.setBoldLevel(mActivity, 3);
        send(9100, "Bold level");
        assertTrue(ink(page(3), 0, 0, 576, 20) > ink(page(2), 0, 0, 576, 20) && mOut.toString().contains("density 80"));
        // ESC p with its three parameter bytes opens the drawer without printing.
        send(9100, "\33p\0\31\372");
        assertEquals("Opened drawer", PrinterService.lastMessage());
        send(9100, "");
        assertTrue(PrinterService.lastMessage().equals("Nothing to print") && !mOut.toString().contains("page-4"));
        assertEquals("HTTP/1.1 200 OK\r\nContent-Type: text/plain\r\n\r\nPrinted 1 parts from 127.0.0.1",
                send(8080, "POST / HTTP/1.1\r\nContent-Length: 4\r\n\r\nText"));
        // With no Content-Length the body is empty, so nothing prints.
        assertTrue(send(8080, "GET / HTTP/1.1\r\n\r\n").endsWith("\nNothing to print") && !mOut.toString().contains("page-5"));
    }

    @Test
    public void testPrint() throws Exception {
        start(new Intent().putExtra("test_print", true));
        View button = mActivity.findViewById(R.id.btn_test_print);
        assertTrue(run(5000, () -> mOut.toString().contains("page-1.png") && button.isEnabled()));
        // The page must match, pixel for pixel, a ticket rendered from the same texts.
        assertTrue(page(1).sameAs(TestTicket.render("ObvoRia Print Server K1", "127.0.0.1", "Bold level 1")));
        stopService();
        mController.pause().stop(); // no poll to replace the error
        button.performClick();
        assertTrue(run(8000, () -> screen(mActivity).contains("Test print could not reach port 9100: ") && button.isEnabled()));
    }

    @Test
    public void parserRules() throws Exception {
        // Each setter accepts ASCII '1'. The CR is dropped, and the line without LF is still
        // emitted.
        PrintJob.TextLine line = (PrintJob.TextLine) EscPosParser.parse("\33-1\33M1\35B1A\r".getBytes("ISO-8859-1")).parts.get(0);
        assertTrue(line.underline && line.fontB && line.reverse && line.text.equals("A"));
    }
}
