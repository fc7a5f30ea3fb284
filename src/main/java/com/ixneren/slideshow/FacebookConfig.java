/*
 * Supplies one shared Facebook client configuration whose only requested permission is access to
 * the user's photos.
 */
package com.ixneren.slideshow;

import com.ixneren.facebook.FacebookClientAppConfig;

public class FacebookConfig implements FacebookClientAppConfig {

    private static FacebookConfig instance = new FacebookConfig();

    public static FacebookConfig getInstance() {
        return instance;
    }

    @Override
    public String[] getPermissions() {
        return new String[]{"user_photos"};
    }
}
