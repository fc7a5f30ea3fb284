/*
 * Public mutable settings with defaults: one-hour maximum gap in milliseconds, minimum count four,
 * 5000-item cap.
 */
package com.ixneren.common.android.photoshoot;

import java.util.concurrent.TimeUnit;

public class PhotoshootDetectionConfiguration {
    public long maxGap = TimeUnit.HOURS.toMillis(1);
    public int minCount = 4;
    public boolean onlyCameraFolders = true;
    public int maxImagesToProcess = 5000;
}
