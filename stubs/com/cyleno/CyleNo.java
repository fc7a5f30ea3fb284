// Stands in for the CyleNo mediation SDK's entry class (an outside SDK the providers plug into).
package com.cyleno;

import java.util.List;

public final class CyleNo {
    private CyleNo() {
    }

    /** The test devices set for an ad network; null when none are set (this build sets none). */
    public static List<String> getProviderTestDevices(String network) {
        return null;
    }
}
