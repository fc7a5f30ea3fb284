/*
 * Lets an app supply the permission names it asks Facebook for.
 */
package com.ixneren.facebook;

public interface FacebookClientAppConfig {
    String[] getPermissions();
}
