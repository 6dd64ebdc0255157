/*
 * Tells whether the running Android version is at least Honeycomb MR1 or at least KitKat, from
 * Build.VERSION.SDK_INT.
 */
package com.soldelia.management;

import android.os.Build;

/**
 * Platform version checks.
 */
public class Utils {

    public static boolean hasHoneycombMR1() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB_MR1;
    }

    public static boolean hasKitKat() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT;
    }
}
