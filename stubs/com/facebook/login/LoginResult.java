// Stands in for the Facebook SDK's LoginResult (the stand-in's login never succeeds, so none is made).
package com.facebook.login;

public class LoginResult {
  private LoginResult() {
  }
}
