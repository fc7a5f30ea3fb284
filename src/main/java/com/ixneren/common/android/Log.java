/*
 * Static logging helpers that write warnings and errors to android.util.Log under one shared tag.
 * Failed assertions go to the handled-exception logger instead of being thrown. Debug logging and
 * the caller prefix have empty bodies, so they add nothing to the output.
 */
package com.ixneren.common.android;

import java.lang.reflect.Method;

/**
 * Logging wrapper around android's logging with a configurable tag.
 */
public class Log {

	private static String tag = "ixneren";
    private static Method getStackTraceMethod;
	
	static {
		try {
			// Looked up reflectively once, when the class loads; a failure is only printed and
			// leaves the field null.
			getStackTraceMethod = Throwable.class.getDeclaredMethod("getStackTrace");
			getStackTraceMethod.setAccessible(true);
		} catch (Exception ex) {
            ex.printStackTrace();
		}
	}

    public static void assertFailed(String message) {
        String
                callerPrefix = getCallerPrefix();
        String m  = callerPrefix + "Assertion failed: " + message;

        // The exception is only handed to the logger and never thrown, so execution continues
        // after a failed check.
        HandledExceptionLoggerFactory.getLogger().logException(new IllegalStateException("Assertion Failed. Message: " +m));
    }

	public static void mustBeTrue(boolean condition) {
		if (!condition) {
            assertFailed("A must-be-true check failed!");
		}
	}

    public static void mustBeTrueWithMessage(boolean condition, String message) {
        if (!condition) {
            assertFailed(message);
        }
    }

	
	public static void logTrace(String level, String message) {
		// Routes trace messages to the error level with no throwable.
		logError(level, message, null);
	}

    public static void setTag(String tag) {
        Log.tag = tag;
    }

    public static void logWarning(String level, String message) {
        logWarningWithThrowable(level, message, null);
    }

	public static void logWarningWithThrowable(String level, String message, Throwable t) {
        String
                callerPrefix = getCallerPrefix();
        // The caller's level text is discarded: null yields "TRACE: " and anything else ": ", so
        // logTrace("MediaUtil", "x") logs ": x".
        if (level == null) {
            level = "TRACE: ";
        } else {
            level = ": ";
        }
        android.util.Log.w(tag, callerPrefix+level+message, t);
	}

	public static void logError(String level, String message, Throwable t) {
        String callerPrefix = getCallerPrefix();
        if (level == null) {
            level = "TRACE: ";
        } else {
            level = ": ";
        }
        android.util.Log.e(tag, callerPrefix+level+message, t);
	}
	
	/**
	 * The tag parameter shadows the static tag, and the empty body drops every message.
	 */
	public static void logDebug(String tag, String message) {
		//intentional no-op
	}


    public static String getStackTraceString() {
        return "";
    }

    private static String getCallerPrefix() {
        return "";
    }

    public static void noOp() {}
    public static void noOpWithMessage(String message) {}
    public static void emptyCall() {}
}
