/*
 * The constructor reads the application context without storing it, and testCapabilities has an
 * empty body.
 */
package com.ixneren.video.rendering;

import android.content.Context;

public class DeviceVideoCapabilitiesTester {

	public DeviceVideoCapabilitiesTester(Context context) {
	    context.getApplicationContext();
	}

    public void testCapabilities(final Context context) {
    }
}
