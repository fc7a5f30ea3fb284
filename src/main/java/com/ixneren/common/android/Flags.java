/*
 * Keeps process-wide boolean flags by name in a single in-memory map that starts empty on each
 * launch.
 */
package com.ixneren.common.android;

import java.util.HashMap;
import java.util.Map;

public class Flags {

	private static Flags instance = new Flags();
	
	private Map<String, Object> flags = new HashMap<String, Object>();
			
	private Flags() {
		
	}
	
	public static Flags getInstance() {
		return instance;
	}
	
	/**
	 * Returns defaultValue when the key was never set or was set to null.
	 */
	public boolean getFlag(String key, boolean defaultValue) {
		Boolean v = (Boolean) flags.get(key);
		if (v == null) {
			return defaultValue;
		}
		return v;
	}

	public void setFlag(String key, Boolean value) {
		flags.put(key, value);
	}
	
	
}
