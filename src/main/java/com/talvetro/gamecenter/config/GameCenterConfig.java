/*
 * Fixed SDK constants, plus two screen measures read from the context's display metrics.
 */
package com.talvetro.gamecenter.config;

import android.content.Context;

/**
 * The SDK's fixed settings and screen measures.
 */
public final class GameCenterConfig {
    /** Folder under assets/skynet/ that holds the built-in resources. */
    public static final String RESOURCE_DIR = "dgc";

    public static final boolean DEBUG = false;

    private GameCenterConfig() {
    }

    /** Physical dots per inch across the screen. */
    public static float getScreenDpi(final Context context) {
        // xdpi is the measured horizontal density, unlike the rounded bucket that DisplayUtil
        // returns.
        return context.getResources().getDisplayMetrics().xdpi;
    }

    /** Display density, 1.0 at 160 dpi. */
    public static float getDensity(final Context context) {
        // E.g. 1.5 on a 240 dpi bucket screen; multiplying dp by it gives pixels.
        return context.getResources().getDisplayMetrics().density;
    }
}
