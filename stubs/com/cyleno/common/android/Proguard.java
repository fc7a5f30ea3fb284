// Stands in for the CyleNo mediation SDK's Proguard markers.
package com.cyleno.common.android;

public final class Proguard {
    private Proguard() {
    }

    /** Marks a class whose methods the shrinker must keep (the mediation SDK calls them by name). */
    public interface KeepMethods {
    }
}
