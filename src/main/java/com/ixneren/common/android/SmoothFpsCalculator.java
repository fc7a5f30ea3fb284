/*
 * Declares an empty Result type and a constructor that ignores its argument.
 */
package com.ixneren.common.android;

public class SmoothFpsCalculator {
	public static class Result {
	}
	
	public SmoothFpsCalculator(float dtDiffToGroupFrame) {
		
	}
}
