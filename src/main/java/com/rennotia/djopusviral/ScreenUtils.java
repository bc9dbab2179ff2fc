/*
 * Reads the screen's size class and pixel dimensions from the context's resources.
 */
package com.rennotia.djopusviral;

import android.content.Context;
import android.content.res.Configuration;
import android.util.DisplayMetrics;

/**
 * Screen facts for layouts.
 */
final class ScreenUtils {

    private ScreenUtils() {
    }

    /**
     * True for large and extra-large screens.
     */
    static boolean isTablet(Context context) {
        int size = context.getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK;
        // The size constants rise from small through xlarge, so large and xlarge pass, while an
        // undefined size, 0, does not.
        return size >= Configuration.SCREENLAYOUT_SIZE_LARGE;
    }

    /**
     * The screen's width held upright, in pixels: the shorter side, in either orientation.
     */
    static int getScreenWidth(Context context) {
        DisplayMetrics metrics = context.getResources().getDisplayMetrics();
        // 1080x1920 in portrait and 1920x1080 in landscape both give 1080.
        return Math.min(metrics.widthPixels, metrics.heightPixels);
    }
}
