package com.ixneren.photosuite.editor.providers;

/**
 * Declares no members. It is the type that TermsUrlProviderFactory returns.
 */
public class TermsUrlProvider {
}
