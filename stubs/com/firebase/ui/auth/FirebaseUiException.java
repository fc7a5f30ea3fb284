// Stands in for FirebaseUI Auth's FirebaseUiException: an error code and a message.
package com.firebase.ui.auth;

public class FirebaseUiException extends Exception {
  private final int errorCode;

  FirebaseUiException(int errorCode, String message) {
    super(message);
    this.errorCode = errorCode;
  }

  public int getErrorCode() {
    return errorCode;
  }
}
