/*
 * Holds one key string, set at construction and returned unchanged by getKey.
 */
package com.ixneren.common.android.billing;

public class IapKeysProvider {
    private String key;
    public IapKeysProvider(String key, String publicKeyHeader, String privateKeyHeader, String privateKeyFooter) {
        this.key = key;
    }

    public String getKey() {
        return key;
    }
}
