/*
 * Renders a sample ticket from ESC/POS text: a centered, bold, double-size title, then, after ESC
 * @, the IP and a plain line.
 */
package com.obvoria.printserver.k1;

import android.graphics.Bitmap;

import java.nio.charset.StandardCharsets;

final class TestTicket {
    static Bitmap render(String title, String ip, String line) {
        String text = "\33a1\33E1\35!\21" + title + "\n\33@IP: " + ip + "\n" + line;
        return PageRenderer.render(EscPosParser.parse(text.getBytes(StandardCharsets.ISO_8859_1)), 0);
    }
}
