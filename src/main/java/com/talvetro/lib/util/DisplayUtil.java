/*
 * Reads the screen's density bucket, unlike the measured value from GameCenterConfig.getScreenDpi.
 */
package com.talvetro.lib.util;

import android.content.Context;

public final class DisplayUtil {
    private DisplayUtil() {
    }

    /** The screen's density bucket in dots per inch, e.g. 240 for hdpi. */
    public static int getDensityDpi(final Context context) {
        return context.getResources().getDisplayMetrics().densityDpi;
    }
}
