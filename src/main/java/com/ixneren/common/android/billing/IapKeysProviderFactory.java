/*
 * Keeps one process-wide IapKeysProvider in a static field; getInstance returns null until
 * setInstance has been called.
 */
package com.ixneren.common.android.billing;

public class IapKeysProviderFactory {
    private static IapKeysProvider instance;

    public static IapKeysProvider getInstance() {
        return instance;
    }

    public static void setInstance(IapKeysProvider instance) {
        IapKeysProviderFactory.instance = instance;
    }
}
