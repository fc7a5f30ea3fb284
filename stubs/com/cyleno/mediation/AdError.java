// Stands in for the CyleNo mediation SDK's AdError: why an ad network gave no ad.
package com.cyleno.mediation;

public enum AdError {
    UNKNOWN, NO_FILL, NETWORK_ERROR, TIMEOUT, INTERNAL_ERROR, INVALID_REQUEST
}
