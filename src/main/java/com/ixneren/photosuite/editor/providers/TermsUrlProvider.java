package com.ixneren.photosuite.editor.providers;

import com.ixneren.common.android.RemoteConfigProvider;

/**
 * The type that TermsUrlProviderFactory returns: tells TermsActivity which page to show.
 */
public abstract class TermsUrlProvider {
  public abstract String getTermsUrl(RemoteConfigProvider remoteConfigProvider);
}
