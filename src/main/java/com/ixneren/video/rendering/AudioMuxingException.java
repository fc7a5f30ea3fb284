/*
 * Reports an audio muxing failure and can carry a return value that isIgnorable checks against a
 * fixed list. Only the three-argument constructor sets that value; the other constructors leave it
 * at "unknown", which is not on the list.
 */
package com.ixneren.video.rendering;

import java.util.Arrays;

public class AudioMuxingException extends Exception {
	private static final String[] ignoredRetvals = new String[] { "2692" };
	private String retval = "unknown";

	String getRetval() {
		return retval;
	}
	
	public boolean isIgnorable() {
		return Arrays.asList(ignoredRetvals).contains(retval);
	}

	AudioMuxingException(String message) {
		super(message);
	}

	AudioMuxingException(String message, Throwable cause) {
		super(message, cause);
	}

	AudioMuxingException(String message, String retval, String description) {
		super("Message:" + message + " Retval: " + retval + " Description ["
				+ ((description == null) ? "Unavailable" : description) + "]");
		this.retval = retval;
	}

}
