/*
 * An ArrayList of GlVideoProvider whose add refuses any element already present by equals.
 */
package com.ixneren.common.android.video;

import java.util.ArrayList;

public class VideoProviderSet extends ArrayList<GlVideoProvider> {
    @Override
    public boolean add(GlVideoProvider object) {
        if (contains(object)) {
            return false;
        }

        return super.add(object);
    }
}
