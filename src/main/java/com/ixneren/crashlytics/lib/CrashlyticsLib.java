/*
 * Routes the app's handled-error logging into Firebase Crashlytics. register installs one shared
 * logger: messages become Crashlytics log lines, key/value pairs become custom keys, and
 * throwables are recorded as non-fatal exceptions. Separate static helpers mark the session as a
 * paying user and set the Crashlytics user id.
 */
package com.ixneren.crashlytics.lib;

import android.content.Context;

import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.ixneren.common.android.InstallationId;
import com.ixneren.common.android.HandledExceptionLogger;
import com.ixneren.common.android.HandledExceptionLoggerFactory;
import com.ixneren.common.android.Log;

public class CrashlyticsLib {
    private static final String TAG = "CrashlyticsLib";

    /**
     * Of the three methods, only logException also writes a local trace through Log.logTrace
     * before handing off to Crashlytics.
     */
    private static HandledExceptionLogger logger = new HandledExceptionLogger() {
        @Override
        public void logMessage(String message) {
            new StringBuilder().append("Sent to crashlytics: ").append(message);
            FirebaseCrashlytics.getInstance().log(message);
        }

        @Override
        public void logKeyValue(String key, String value) {
            new StringBuilder().append("Traced in crashlytics: key [").append(key).append("] + value [").append(value)
                    .append("]");
            FirebaseCrashlytics.getInstance().setCustomKey(key, value);
        }

        @Override
        public void logException(Throwable e) {
            Log.logTrace(TAG, "Sent to crashlytics: " + e);
            FirebaseCrashlytics.getInstance().recordException(e);
        }
    };

    /**
     * Once installed, anything logged through HandledExceptionLoggerFactory.getLogger() reaches
     * Crashlytics.
     */
    public static void register(Context context) {
        HandledExceptionLoggerFactory.setLogger(logger);
    }


    /**
     * This is a log line, not a custom key, so it shows up in the log attached to the next
     * reported crash.
     */
    public static void logPayingUser() {
        FirebaseCrashlytics.getInstance().log("Is Paying User");
    }

    /**
     * The Crashlytics user id is always the device id from InstallationId.
     */
    public static void setDeviceUserId(Context context, String email) {
        FirebaseCrashlytics.getInstance().setUserId(InstallationId.getInstallationId(context));
    }
}
