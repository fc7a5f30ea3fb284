// Stands in for the CyleNo mediation SDK's ProviderException, thrown by a provider that can't start.
package com.cyleno.mediation;

public class ProviderException extends Exception {
    public ProviderException(String message) {
        super(message);
    }

    public ProviderException(String message, Throwable cause) {
        super(message, cause);
    }
}
