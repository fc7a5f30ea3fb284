// Stands in for FirebaseUI Auth's AuthUI: its sign-in intent opens the stand-in KickoffActivity, which
// answers that sign-in is not available; signing out succeeds at once (no one is signed in).
package com.firebase.ui.auth;

import android.content.Context;
import android.content.Intent;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;
import java.util.List;

public final class AuthUI {
  private static final AuthUI INSTANCE = new AuthUI();

  private AuthUI() {
  }

  public static AuthUI getInstance() {
    return INSTANCE;
  }

  public SignInIntentBuilder createSignInIntentBuilder() {
    return new SignInIntentBuilder();
  }

  /**
   * This stub's task completes at once and signs out of nothing, unlike AuthUI, whose task signs
   * the user out of Firebase Auth and the providers.
   */
  public Task<Void> signOut(Context context) {
    return Tasks.forResult(null);
  }

  public final class SignInIntentBuilder {
    private SignInIntentBuilder() {
    }

    /**
     * Smart Lock, logo and providers are all dropped, so the built intent carries none of them.
     */
    public SignInIntentBuilder setIsSmartLockEnabled(boolean enabled) {
      return this;
    }

    public SignInIntentBuilder setLogo(int logo) {
      return this;
    }

    public SignInIntentBuilder setAvailableProviders(List<IdpConfig> providers) {
      return this;
    }

    public Intent build() {
      return new Intent(KickoffActivity.ACTION_SIGN_IN);
    }
  }

  public static final class IdpConfig {
    private IdpConfig() {
    }

    public static final class GoogleBuilder {
      public IdpConfig build() {
        return new IdpConfig();
      }
    }

    public static final class FacebookBuilder {
      public IdpConfig build() {
        return new IdpConfig();
      }
    }

    public static final class EmailBuilder {
      public IdpConfig build() {
        return new IdpConfig();
      }
    }
  }
}
