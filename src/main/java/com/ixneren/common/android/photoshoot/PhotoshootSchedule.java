package com.ixneren.common.android.photoshoot;

import java.util.concurrent.TimeUnit;

/**
 * When the detection alarm of {@link PhotoshootAlarmManager} fires: every 6 hours, the first time
 * one interval from now.
 */
public class PhotoshootSchedule {
    private static final long INTERVAL = TimeUnit.HOURS.toMillis(6);

    /**
     * Wall-clock time in ms of the first run.
     */
    public static long getStartTime() {
        return System.currentTimeMillis() + INTERVAL;
    }

    public static long getInterval() {
        return INTERVAL;
    }
}
