// Stands in for firebase-encoders' EncodingException.
package com.google.firebase.encoders;

public final class EncodingException extends RuntimeException {
  public EncodingException(String message) {
    super(message);
  }
}
