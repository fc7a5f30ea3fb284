// Stands in for Firebase Auth's FirebaseUser (no one can sign in with the stand-in, so none is made).
package com.google.firebase.auth;

public abstract class FirebaseUser {
  public abstract String getEmail();

  public abstract String getDisplayName();
}
