package com.sollevia.common.util;

import android.util.Log;

/**
 * Debug logging that the application can switch off as a whole.
 */
public final class DebugLog {

    private static final String TAG = "DebugLog";
    private static boolean sEnabled = true;

    private DebugLog() {
    }

    public static void setEnabled(boolean enabled) {
        sEnabled = enabled;
    }

    public static void d(String message) {
        if (sEnabled) {
            Log.d(TAG, message);
        }
    }
}
