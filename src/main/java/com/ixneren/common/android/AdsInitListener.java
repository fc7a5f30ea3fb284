/*
 * Singleton callback for Google Mobile Ads initialization; once initialization completes, it
 * passes the resulting status to IxnerenApplication for logging.
 */
package com.ixneren.common.android;

import com.google.android.gms.ads.initialization.InitializationStatus;
import com.google.android.gms.ads.initialization.OnInitializationCompleteListener;

public final class AdsInitListener implements OnInitializationCompleteListener {

    public static final AdsInitListener INSTANCE = new AdsInitListener();

	private AdsInitListener() {
	}

	@Override
	public final void onInitializationComplete(InitializationStatus initializationStatus) {
        IxnerenApplication.logInitializationStatus(initializationStatus);
	}

}
