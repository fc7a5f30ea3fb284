// Stands in for the CyleNo mediation SDK's error reporter: errors go to the log.
package com.cyleno.common.android;

import android.util.Log;

public final class ErrorReporter {
    private static final ErrorReporter INSTANCE = new ErrorReporter();

    private ErrorReporter() {
    }

    public static ErrorReporter getInstance() {
        return INSTANCE;
    }

    public void report(Throwable t) {
        Log.e("CyleNo", "reported error", t);
    }
}
