/*
 * Describes one print job as an ordered list of parts (styled text lines, PNG bytes or raster
 * rows) plus a drawerKick flag. Callers append parts to the mutable list in print order, and
 * consumers tell them apart by concrete class, since Part declares no methods. Part fields are
 * final, but the byte arrays and the list are held by reference.
 */
package com.obvoria.printserver.k1;

import java.util.ArrayList;
import java.util.List;

/** Ordered print parts: text lines and PNG/raster images. */
final class PrintJob {
    /**
     * Marker type with no methods; consumers must check each part's class to handle it.
     */
    interface Part {}

    static final class TextLine implements Part {
        /**
         * Values for align; the constructor accepts any int without checking.
         */
        static final int ALIGN_LEFT = 0;
        static final int ALIGN_CENTER = 1;
        static final int ALIGN_RIGHT = 2;

        final String text;
        final int align;
        final boolean bold;
        /**
         * Width and height multipliers, stored as given with no range check.
         */
        final int widthScale;
        final int heightScale;
        final boolean fontB;
        final boolean reverse;
        final boolean underline;

        TextLine(String text, int align, boolean bold, int widthScale, int heightScale, boolean fontB, boolean reverse, boolean underline) {
            this.text = text;
            this.align = align;
            this.bold = bold;
            this.widthScale = widthScale;
            this.heightScale = heightScale;
            this.fontB = fontB;
            this.reverse = reverse;
            this.underline = underline;
        }

        @Override
        public String toString() {
            // For logging; reverse and underline are left out.
            return "TextLine{'" + text + "', align=" + align
                + ", bold=" + bold
                + ", size=" + widthScale + "x" + heightScale
                + (fontB ? ", fontB" : "") + "}";
        }
    }

    static final class PngPart implements Part {
        /**
         * Held as passed in, with no copy and no check that the bytes form a PNG.
         */
        final byte[] png;

        PngPart(byte[] png) {
            this.png = png;
        }
    }

    static final class RasterPart implements Part {
        /**
         * The constructor does not check that data.length equals widthBytes * height.
         */
        final int widthBytes;
        final int height;
        final byte[] data;

        RasterPart(int widthBytes, int height, byte[] data) {
            this.widthBytes = widthBytes;
            this.height = height;
            this.data = data;
        }
    }

    /**
     * Iteration order is print order; isEmpty reports true when no parts were added, whatever
     * drawerKick is.
     */
    final List<Part> parts = new ArrayList<>();
    boolean drawerKick;

    boolean isEmpty() {
        return parts.isEmpty();
    }
}
