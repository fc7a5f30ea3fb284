/*
 * Enumerates the places an app launch can come from, pairs each with a string label, and indexes
 * the constants by that label in a static map.
 */
package com.ixneren.common.android;

import java.util.HashMap;
import java.util.Map;

public enum LaunchedFrom {
    MAIN("Main"),
    EDIT("editIntent"),
    SHARE("shareIntent"),
    VIDEO_NOTIFICATION("videoNotification"),
    MARKETING_NOTIFICATION("marketingNotification"),
    SEARCH("search"),
    CONTENT_NOTIFICATION("contentNotification")
    ;
	
	public String label;
	LaunchedFrom(String label) {
		this.label = label;
	}
	
	private static Map<String, LaunchedFrom> BY_LABEL;
	static {
		LaunchedFrom[] froms =   LaunchedFrom.values();
        BY_LABEL = new HashMap<String, LaunchedFrom>(froms.length);
        for (LaunchedFrom e: froms) {
            BY_LABEL.put(e.label, e);
        }
	}
}
