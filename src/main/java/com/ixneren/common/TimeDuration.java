package com.ixneren.common;

/**
 * A span of time in milliseconds, from start to end.
 */
public class TimeDuration {

	private final int start;
	private int end;

	public TimeDuration(int start, int end) {
		this.start = start;
		this.end = end;
	}

	public void setEnd(int end) {
		this.end = end;
	}
}
