/*
 * Holds one process-wide HandledExceptionLogger that callers fetch through getLogger. Until
 * setLogger installs one, a fallback writes each call to Log marked "not set".
 */
package com.ixneren.common.android;

public class HandledExceptionLoggerFactory {
	private static final String TAG = HandledExceptionLoggerFactory.class.getSimpleName();
	
	private static HandledExceptionLogger logger = new HandledExceptionLogger() {
		@Override
		public void logMessage(String message) {
			Log.logTrace(TAG, "not set. would message: " + message);
		}
		
		@Override
		public void logKeyValue(String key, String value) {
			Log.logTrace(TAG, String.format("not set. would set %s -> %s", key, value));
		}
		
		@Override
		public void logException(Throwable t) {
			Log.logError(TAG, "not set. wants to log: ", t);	
		}
	};
	
	public static HandledExceptionLogger getLogger() {
		return logger;
	}
	
	/**
	 * Affects later getLogger calls; references already fetched keep the old logger.
	 */
	public static void setLogger(HandledExceptionLogger l) {
		logger = l;
	}

}
