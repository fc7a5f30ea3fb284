/*
 * Returns a static TermsUrlProvider field that this class itself never assigns.
 */
package com.ixneren.photosuite.editor.providers;

public class TermsUrlProviderFactory {

    private static TermsUrlProvider termsUrlProvider;
    
    public static TermsUrlProvider getTermsUrlProvider() {
        return termsUrlProvider;
    }
}
