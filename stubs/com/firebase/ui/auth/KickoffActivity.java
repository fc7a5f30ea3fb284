// Stands in for FirebaseUI Auth's sign-in screen: no identity provider can be reached from this build,
// so it ends at once with a PROVIDER_ERROR response. (The app's manifest declares it for the action
// below, as FirebaseUI's own manifest would declare its screen.)
package com.firebase.ui.auth;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

public class KickoffActivity extends Activity {
  static final String ACTION_SIGN_IN = "com.firebase.ui.auth.SIGN_IN";

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setResult(RESULT_CANCELED, new Intent()
        .putExtra(IdpResponse.EXTRA_ERROR_CODE, ErrorCodes.PROVIDER_ERROR)
        .putExtra(IdpResponse.EXTRA_ERROR_MESSAGE, "Sign-in is not available in this build"));
    finish();
  }
}
