// Stands in for the CyleNo mediation SDK's DisplayUtils.
package com.cyleno.common.android;

import android.app.Activity;
import android.util.DisplayMetrics;

public final class DisplayUtils {
    private DisplayUtils() {
    }

    /** A banner's height in px: 90dp on screens at least 728dp wide, else 50dp. */
    public static int getAdHeight(Activity activity) {
        DisplayMetrics metrics = activity.getResources().getDisplayMetrics();
        int heightDp = metrics.widthPixels / metrics.density >= 728 ? 90 : 50;
        return Math.round(heightDp * metrics.density);
    }
}
