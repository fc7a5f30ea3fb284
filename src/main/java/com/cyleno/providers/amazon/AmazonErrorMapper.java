/*
 * Translates the Amazon ads library's error code into one of the mediation's AdError constants
 * with a single switch; the class keeps no state and can't be instantiated.
 */
package com.cyleno.providers.amazon;

import com.cyleno.mediation.AdError;

/**
 * Maps an Amazon ad error to the mediation's error, by its code.
 */
final class AmazonErrorMapper {

    private AmazonErrorMapper() {
    }

    static AdError map(com.amazon.device.ads.AdError error) {
        // A null error, or a null code from it, throws NullPointerException here.
        switch (error.getCode()) {
            case NETWORK_ERROR:
                return AdError.NETWORK_ERROR;
            case NETWORK_TIMEOUT:
                return AdError.TIMEOUT;
            case NO_FILL:
                return AdError.NO_FILL;
            case INTERNAL_ERROR:
                return AdError.INTERNAL_ERROR;
            case REQUEST_ERROR:
                return AdError.INVALID_REQUEST;
            // Any other code becomes UNKNOWN rather than failing.
            default:
                return AdError.UNKNOWN;
        }
    }
}
