package com.ixneren.common;

public class SystemUtil {

	public static void sleep(long millis) {
		try {
			// Thread.sleep clears the interrupt flag when it throws, and it is restored below. The
			// sleep may end early.
			Thread.sleep(millis);
		} catch (InterruptedException ie) {
			ie.printStackTrace();
			Thread.currentThread().interrupt();
		}
	}

}
