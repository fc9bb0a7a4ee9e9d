package com.obvavik.animalbirdsounds;

import android.content.Context;
import android.content.res.Configuration;
import android.util.DisplayMetrics;

// Screen facts for laying out the track grid.
public final class ScreenUtils {

    private ScreenUtils() {
    }

    // Columns adapt to the width in landscape; in portrait the base count is kept.
    public static boolean useAdaptiveColumns(Context context) {
        return (context.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE);
    }

    // The width the base column count is made for: the screen's width in portrait, its shorter side, in pixels.
    public static int getReferenceWidth(Context context) {
        DisplayMetrics metrics = context.getResources().getDisplayMetrics();
        return (Math.min(metrics.widthPixels, metrics.heightPixels));
    }
}
