/*
 * Schedules and launches the photoshoot detector service, and keeps in static fields the result
 * receiver and image cap that every launch passes along. schedule() must run first: it stores both
 * values, then either starts the service at once in debug mode or sets an alarm from
 * PhotoshootSchedule's start time and interval. On each broadcast, onReceive checks the stored
 * receiver and the user's preference before starting the service as a wakeful service. The service
 * releases that wake lock when it finishes.
 */
package com.ixneren.common.android.photoshoot;

import android.content.Context;
import android.content.Intent;
import android.os.ResultReceiver;
import android.os.SystemClock;
import androidx.legacy.content.WakefulBroadcastReceiver;

import com.ixneren.common.TimeUtil;
import com.ixneren.common.android.AndroidUtil;
import com.ixneren.common.android.HandledExceptionLoggerFactory;
import com.ixneren.common.android.DebugSettings;
import com.ixneren.common.android.Log;

import java.util.Locale;

/**
 * This class handles the scheduling and execution of the {@link PhotoshootDetectorService}.
 */
public class PhotoshootAlarmManager extends WakefulBroadcastReceiver {
    private static final String logTag = PhotoshootAlarmManager.class.getSimpleName();

    /**
     * These are static, so they last only as long as the process. A new process has null here and
     * zero below until schedule() runs again.
     */
    private static ResultReceiver resultReceiver;
    private static int maxImagesToProcess;
    
    /**
     * Uses the values from the last schedule() call. maxImagesToProcess travels as the service's "emitp"
     * extra and becomes its maximum image count.
     */
    public static void startService(Context context) {
        Intent detectorServiceIntent = PhotoshootDetectorService.createIntent(context, resultReceiver, maxImagesToProcess);
        Log.logDebug(logTag, "Starting service @ " + SystemClock.elapsedRealtime());

        // startWakefulService holds a wake lock until the service calls completeWakefulIntent with
        // this intent.
        startWakefulService(context, detectorServiceIntent);
    } 
    
    /**
     * Schedules the first run. An alarm is scheduled to check for new photoshoots.
     */
    public static void schedule(Context context, ResultReceiver resultReceiver, int maxImagesToProcess) {
    	PhotoshootAlarmManager.resultReceiver = resultReceiver;
    	PhotoshootAlarmManager.maxImagesToProcess = maxImagesToProcess;

        if (DebugSettings.PhotoshootDetector.isEnabled()) {
            Log.logDebug(logTag, "Forcing PhotoshootDetector start");
            startService(context);
        } else {
            Log.logDebug(logTag, "Scheduling for: " + TimeUtil.formatShort(Locale.ENGLISH, PhotoshootSchedule.getInterval()));
            // Prefixing the alarm name with the package name keeps it distinct for each app that
            // uses this code.
            final String name =  AndroidUtil.getPackageName(context) + ".PHOTOSHOOT_DETECTOR_ALARM";
            AndroidUtil.scheduleAlarm(context, name, PhotoshootSchedule.getStartTime(), PhotoshootSchedule.getInterval());
        }
    }

    /**
     * Starts {@link PhotoshootDetectorService} if it should run.
     */
    @Override
    public void onReceive(Context context, Intent intent) {
        Log.mustBeTrueWithMessage(resultReceiver != null, "Must set resultReceiver first! Did you set it in Application::onCreate?");
        // Without a receiver the service would have nowhere to send results. The run is skipped,
        // and the missing setup is reported along with the process name.
        if (resultReceiver == null) {
            HandledExceptionLoggerFactory.getLogger().logException(new IllegalStateException("Must set resultReceiver first! Did you set it in Application::onCreate?" + 
                    "procName:" + AndroidUtil.getProcessName(context)));
            return;
        }

        // The preference is read on every broadcast, so turning it off stops detection runs
        // without cancelling the alarm.
        boolean shouldRun = PhotoshootPrefs.getInstance(context).isSpnEnabled();
        if (shouldRun) {
            startService(context);
        } else {
            Log.logDebug(logTag, "User turned off photoshoot auto processing");
        }
    }
}
