package com.ixneren.common.android.billing.gplaylib;

/**
 * This class is a generic billing exception
 */
public class BillingException extends Exception {

    /**
     * This is a checked exception, so callers must catch or declare it.
     */
    public BillingException(String message) {
        super(message);
    }

}
