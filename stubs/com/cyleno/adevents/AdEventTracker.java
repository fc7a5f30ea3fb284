// Stands in for the CyleNo mediation SDK's ad event tracker: it writes each event to the log instead
// of sending it to the mediation server.
package com.cyleno.adevents;

import android.util.Log;

public final class AdEventTracker {
    private static final AdEventTracker INSTANCE = new AdEventTracker();

    private AdEventTracker() {
    }

    public static AdEventTracker getInstance() {
        return INSTANCE;
    }

    public void trackEvent(AdEventType type, String placementId) {
        Log.d("AdEventTracker", type + " " + placementId);
    }
}
