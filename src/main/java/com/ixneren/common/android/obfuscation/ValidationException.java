package com.ixneren.common.android.obfuscation;

/**
 * Thrown when an obfuscated value fails validation.
 */
public class ValidationException extends Exception {
    public ValidationException(String s) {
        super(s);
    }
}
