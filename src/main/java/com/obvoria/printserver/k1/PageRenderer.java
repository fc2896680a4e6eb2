/*
 * Renders a PrintJob to one page bitmap. Each part is first drawn to its own bitmap, so the page
 * height is known as their sum, and the bitmaps are then stacked top to bottom. boldLevel acts as
 * the stroke width of text, in dots.
 */
package com.obvoria.printserver.k1;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;

/** One white page 576 dots wide (80 mm at 203 dpi), the parts stacked. */
final class PageRenderer {
    static Bitmap render(PrintJob job, int boldLevel) {
        Bitmap[] images = new Bitmap[job.parts.size()];
        int height = 0;
        for (int i = 0; i < images.length; i++) {
            images[i] = draw(job.parts.get(i), boldLevel);
            height += images[i].getHeight();
        }
        Bitmap page = Bitmap.createBitmap(576, height, Bitmap.Config.ARGB_8888);
        page.eraseColor(Color.WHITE);
        Canvas canvas = new Canvas(page);
        for (Bitmap image : images) {
            canvas.drawBitmap(image, 0, 0, null);
            canvas.translate(0, image.getHeight());
        }
        return page;
    }

    private static Bitmap draw(PrintJob.Part part, int boldLevel) {
        if (part instanceof PrintJob.PngPart) {
            byte[] png = ((PrintJob.PngPart) part).png;
            Bitmap image = BitmapFactory.decodeByteArray(png, 0, png.length);
            int width = Math.min(576, image.getWidth());
            // Only shrinks, keeping the aspect ratio: 1152x400 becomes 576x200, while narrower
            // images keep their size and sit at the left.
            return Bitmap.createScaledBitmap(image, width, image.getHeight() * width / image.getWidth(), true);
        }
        if (part instanceof PrintJob.RasterPart) {
            PrintJob.RasterPart raster = (PrintJob.RasterPart) part;
            int[] pixels = new int[raster.widthBytes * 8 * raster.height];
            for (int i = 0; i < pixels.length; i++) {
                // Each byte holds 8 pixels, high bit first; shifting left by i % 8 moves pixel i's
                // bit to 0x80.
                pixels[i] = (raster.data[i / 8] << i % 8 & 0x80) != 0 ? Color.BLACK : Color.WHITE;
            }
            return Bitmap.createBitmap(pixels, raster.widthBytes * 8, raster.height, Bitmap.Config.ARGB_8888);
        }
        PrintJob.TextLine line = (PrintJob.TextLine) part;
        Paint paint = new Paint();
        // Font B is 15 px against 20. The scale ratio turns the height multiplier into a width
        // multiplier, so width 2 with height 1 draws 20 px text twice as wide.
        paint.setTextSize((line.fontB ? 15 : 20) * line.heightScale);
        paint.setTextScaleX((float) line.widthScale / line.heightScale);
        paint.setFakeBoldText(line.bold);
        paint.setUnderlineText(line.underline);
        paint.setStyle(Paint.Style.FILL_AND_STROKE);
        paint.setStrokeWidth(boldLevel);
        float width = paint.measureText(line.text) + boldLevel;
        float left = (576 - width) * line.align / 2;
        Bitmap image = Bitmap.createBitmap(576, (int) (paint.descent() - paint.ascent()) + boldLevel, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(image);
        if (line.reverse) {
            canvas.drawRect(left, 0, left + width, image.getHeight(), paint);
            paint.setColor(Color.WHITE);
        }
        canvas.drawText(line.text, left + boldLevel / 2f, boldLevel / 2f - paint.ascent(), paint);
        return image;
    }
}
