/*
 * Checked exception that carries only a message string.
 */
package com.ixneren.common;

public class Base64DecoderException extends Exception {
    public Base64DecoderException(String s) {
        super(s);
    }
}
