/*
 * Keeps the bold level (default 1, the extra stroke width in dots) and the print density (default
 * 100, handed to the printer) in private shared preferences. apply writes in the background, but
 * the next read already sees the new value.
 */
package com.obvoria.printserver.k1;

import android.content.Context;
import android.content.SharedPreferences;

final class Settings {
    static int boldLevel(Context context) {
        return prefs(context).getInt("bold_level", 1);
    }

    static void setBoldLevel(Context context, int level) {
        prefs(context).edit().putInt("bold_level", level).apply();
    }

    static int density(Context context) {
        return prefs(context).getInt("density", 100);
    }

    static void setDensity(Context context, int density) {
        prefs(context).edit().putInt("density", density).apply();
    }

    private static SharedPreferences prefs(Context context) {
        return context.getSharedPreferences("settings", Context.MODE_PRIVATE);
    }
}
