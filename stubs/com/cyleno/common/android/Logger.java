// Stands in for the CyleNo mediation SDK's Logger: writes to the log, tagged with the calling method.
package com.cyleno.common.android;

import android.util.Log;

public final class Logger {
    private static final String TAG = "CyleNo";

    private Logger() {
    }

    public static void log() {
        Log.d(TAG, caller());
    }

    public static void log(String message) {
        Log.d(TAG, caller() + ": " + message);
    }

    public static void log(String message, Throwable t) {
        Log.d(TAG, caller() + ": " + message, t);
    }

    private static String caller() {
        StackTraceElement e = new Throwable().getStackTrace()[2];
        return e.getClassName() + "." + e.getMethodName();
    }
}
