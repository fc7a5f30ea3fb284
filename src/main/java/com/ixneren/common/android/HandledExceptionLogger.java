/*
 * Sink for messages, key-value context and caught exceptions.
 */
package com.ixneren.common.android;

public interface HandledExceptionLogger {
	void logMessage(String message);
	void logKeyValue(String key, String value);
	void logException(Throwable t);
}
