/*
 * Turns raw printer bytes into a PrintJob. A payload that starts with the PNG signature becomes
 * one image part. Otherwise plain characters gather into a line, which is emitted with the current
 * style at each LF, while ESC and GS sequences change that style, flag a drawer kick or add a
 * raster image.
 */
package com.obvoria.printserver.k1;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;

final class EscPosParser {
    static PrintJob parse(byte[] data) {
        PrintJob job = new PrintJob();
        // ISO-8859-1 maps each byte to one char, so char indexes equal byte indexes, and the
        // raster copy from data relies on that.
        String in = new String(data, StandardCharsets.ISO_8859_1);
        if (in.startsWith("\u0089PNG\r\n\u001a\n")) {
            job.parts.add(new PrintJob.PngPart(data));
            return job;
        }
        int align = 0, size = 0, bold = 0, underline = 0, fontB = 0, reverse = 0;
        StringBuilder text = new StringBuilder();
        // past the end, a last line without LF
        for (int i = 0; i < in.length() || text.length() > 0; ) {
            char c = i < in.length() ? in.charAt(i) : '\n';
            i++;
            if (c == '\n') {
                job.parts.add(new PrintJob.TextLine(text.toString(), align, bold > 0, (size >> 4) + 1, (size & 15) + 1,
                        fontB > 0, reverse > 0, underline > 0));
                text.setLength(0);
            } else if (c != 0x1B && c != 0x1D) {
                if (c != '\r') text.append(c);
            } else {
                // GS commands get 0x100 added so they stay apart from ESC commands with the same
                // letter; n is the parameter byte, which skip steps past.
                int command = in.charAt(i++) | (c == 0x1D ? 0x100 : 0);
                int n = i < in.length() ? in.charAt(i) : 0;
                int skip = 1;
                switch (command) {
                    case '@': align = size = bold = underline = fontB = reverse = skip = 0; break;
                    // n % '0' accepts an ASCII or a raw digit: '1' (49) and 1 both give 1.
                    case 'a': align = n % '0'; break;
                    case 'E': bold = n & 1; break;
                    case '-': underline = n % '0'; break;
                    case 'M': fontB = n & 1; break;
                    case 0x100 | 'B': reverse = n & 1; break;
                    case 0x100 | '!': size = n; break;
                    case 'p': job.drawerKick = true; skip = 3; break;
                    case 0x100 | 'v':
                        int widthBytes = in.charAt(i + 2) + 256 * in.charAt(i + 3);
                        int height = in.charAt(i + 4) + 256 * in.charAt(i + 5);
                        // Skips '0', m, the four size bytes and the data: widthBytes 2 and height
                        // 16 give 6 + 32 = 38.
                        skip = 6 + widthBytes * height;
                        job.parts.add(new PrintJob.RasterPart(widthBytes, height, Arrays.copyOfRange(data, i + 6, i + skip)));
                        break;
                    case 0x100 | 'V': if (n == 65 || n == 66) skip = 2; break;
                    case '2': skip = 0;
                }
                i += skip;
            }
        }
        return job;
    }
}
