// Stands in for the Facebook SDK's AccessToken: no one can log in with the stand-in, so there is none.
package com.facebook;

public final class AccessToken {
  private AccessToken() {
  }

  public static AccessToken getCurrentAccessToken() {
    return null;
  }
}
