// Stands in for Firebase Auth's FirebaseAuth: the sign-in service can't be had in this build, so no
// user is signed in and a password reset fails.
package com.google.firebase.auth;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

public final class FirebaseAuth {
  private static final FirebaseAuth INSTANCE = new FirebaseAuth();

  private FirebaseAuth() {
  }

  public static FirebaseAuth getInstance() {
    return INSTANCE;
  }

  public FirebaseUser getCurrentUser() {
    return null;
  }

  public Task<Void> sendPasswordResetEmail(String email) {
    return Tasks.forException(new Exception("Firebase Auth is not available in this build"));
  }
}
