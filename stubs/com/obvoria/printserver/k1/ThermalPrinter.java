// Stand-in for the device's thermal printer head: keeps each page as a PNG file in files/printed.
package com.obvoria.printserver.k1;

import android.content.Context;
import android.graphics.Bitmap;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

final class ThermalPrinter {
    private final File mDir;

    ThermalPrinter(Context context) {
        mDir = new File(context.getFilesDir(), "printed");
    }

    void print(Bitmap page, int density) throws IOException {
        mDir.mkdirs();
        File file = new File(mDir, "page-" + (mDir.list().length + 1) + ".png");
        try (FileOutputStream out = new FileOutputStream(file)) {
            page.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Printed " + file + " " + page.getWidth() + "x" + page.getHeight() + " density " + density);
    }

    void openDrawer() {
        System.out.println("Drawer opened");
    }
}
