package com.ixneren.common.android.instagram;

/**
 * The app's registration with the Instagram API.
 */
public interface InstagramClientAppConfig {
  String getClientId();

  String getSecretId();

  String getCallbackUrl();
}
