// Stands in for FirebaseUI Auth's IdpResponse: what the sign-in screen hands back.
package com.firebase.ui.auth;

import android.content.Intent;

public class IdpResponse {
  static final String EXTRA_ERROR_CODE = "com.firebase.ui.auth.ERROR_CODE";
  static final String EXTRA_ERROR_MESSAGE = "com.firebase.ui.auth.ERROR_MESSAGE";

  private final FirebaseUiException error;

  private IdpResponse(FirebaseUiException error) {
    this.error = error;
  }

  /** Null when the sign-in screen was left without a result (e.g. with the back button). */
  public static IdpResponse fromResultIntent(Intent data) {
    if (data == null || !data.hasExtra(EXTRA_ERROR_CODE)) {
      return null;
    }
    return new IdpResponse(new FirebaseUiException(data.getIntExtra(EXTRA_ERROR_CODE, ErrorCodes.UNKNOWN_ERROR),
        data.getStringExtra(EXTRA_ERROR_MESSAGE)));
  }

  public FirebaseUiException getError() {
    return error;
  }

  /** The signed-in user's email; the stand-in never signs anyone in. */
  public String getEmail() {
    return null;
  }
}
