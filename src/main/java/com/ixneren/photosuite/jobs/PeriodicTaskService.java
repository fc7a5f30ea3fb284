/*
 * Runs as a Firebase JobDispatcher job: schedule posts either a recurring six hour job or a
 * one-shot forced job, and onStartJob runs runTasks on a background thread. Each run tries, in
 * order, a date content pack, a new photoshoot, the provider's immediate request, and then at most
 * one periodic notification. Each request handed to showNotification is sent and appended to
 * NotificationSchedulerPrefs, and that shared history decides when the next periodic notification
 * is due and which kind comes next.
 */
package com.ixneren.photosuite.jobs;

import android.content.Context;
import android.os.Bundle;
import android.os.Process;

import com.firebase.jobdispatcher.FirebaseJobDispatcher;
import com.firebase.jobdispatcher.GooglePlayDriver;
import com.firebase.jobdispatcher.Job;
import com.firebase.jobdispatcher.JobParameters;
import com.firebase.jobdispatcher.JobService;
import com.firebase.jobdispatcher.JobTrigger;
import com.firebase.jobdispatcher.Lifetime;
import com.firebase.jobdispatcher.Trigger;
import com.ixneren.common.Benchmark;
import com.ixneren.common.android.AndroidUtil;
import com.ixneren.common.android.DebugSettings;
import com.ixneren.common.android.HandledExceptionLogger;
import com.ixneren.common.android.HandledExceptionLoggerFactory;
import com.ixneren.common.android.Log;
import com.ixneren.common.android.notifications.NotificationRequest;
import com.ixneren.common.android.photoshoot.PhotoshootDetectionConfiguration;
import com.ixneren.common.android.photoshoot.PhotoshootDetectorManager;
import com.ixneren.content.packs.ContentPacksManager;
import com.ixneren.content.packs.ContentPacksUnlocker;
import com.ixneren.photosuite.PhotosuiteFlags;
import com.ixneren.photosuite.editor.providers.JobsProviderFactory;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.TimeUnit;

/**
 * A job that is run periodically to request photoshoot, content pack and provider notifications.
 */
public class PeriodicTaskService extends JobService {

    private static final String TAG = PeriodicTaskService.class.getSimpleName();
    /**
     * Six hours, 21600 seconds, used as both ends of the recurring execution window.
     */
    private static final int INTERVAL_SECONDS = (int) TimeUnit.HOURS.toSeconds(6);
    /**
     * Day gaps between periodic notifications, indexed by the position of the newest history
     * record; past its end the cadence switches to weekly.
     */
    private static final int[] DEFAULT_INTERVAL_DAYS = new int[]{1,2,2,2,2,2,2,2,2,2};
    /**
     * Resolved from the registry at class load; the checks below compare against these with ==.
     */
    private static final NotificationType NEW_PHOTOSHOOT_TYPE = NotificationType.get("NEW_PHOTOSHOOT");
    private static final NotificationType HISTORIC_PHOTOSHOOT_TYPE = NotificationType.get("HISTORIC_PHOTOSHOOT");
    private static final NotificationType DATE_CONTENT_PACK_TYPE = NotificationType.get("DATE_CONTENT_PACK");
    private static final NotificationType NON_DATE_CONTENT_PACK_TYPE = NotificationType.get("NON_DATE_CONTENT_PACK");
    private NotificationSchedulerPrefs prefs;
    private PhotoshootDetectorManager photoshootDetector;
    private ContentPacksUnlocker contentPacksUnlocker;
    private JobsProvider jobsProvider;

    private static class Parameters {
        private int [] intervalDays;

        /**
         * Without extras, or without an interval array in them, the default gaps are used.
         */
        Parameters(Bundle extras) {
            this.intervalDays = DEFAULT_INTERVAL_DAYS;
            if (extras != null) {
                forced = extras.getBoolean("ekii");
                intervalDays = extras.getIntArray("ekdbn");
                if (intervalDays == null) {
                    intervalDays = DEFAULT_INTERVAL_DAYS;
                }
            }
        }

        /**
         * Field initializers run before the constructor body whatever their textual place, so this
         * false does not overwrite the value read from extras. showNotification clears it after
         * the first sent notification, so only that one is forced.
         */
        private boolean forced = false;

        public int[] getIntervalDays() {
            return intervalDays;
        }
    }

    public enum Run {
        IMMEDIATELY,
        ON_SCHEDULE
    }

    /**
     * Requests a notification for historic photoshoots
     * @param p
     * @return Whether a notification was requested
     */

    private boolean showHistoricPhotoshoot(Parameters p) {
        PhotoshootDetectionConfiguration historicDetectionConfig = new PhotoshootDetectionConfiguration();
        NotificationRequest request = photoshootDetector.notifyHistoricPhotoshoots(PeriodicTaskService.this, historicDetectionConfig);

        showNotification(p, request, HISTORIC_PHOTOSHOOT_TYPE);
        return request != null;
    }

    private void showNewPhotoshoot(Parameters p) {
        PhotoshootDetectionConfiguration photoshootDetectionConfiguration = new PhotoshootDetectionConfiguration();
        NotificationRequest request = photoshootDetector.notifyNewPhotoshoots(PeriodicTaskService.this, photoshootDetectionConfiguration);

        showNotification(p, request, NEW_PHOTOSHOOT_TYPE);
    }

    /**
     * Checks whether the periodic slot is due, then prefers the provider's recurring request, else
     * alternates between a non-date content pack and a historic photoshoot.
     */
    private void showPeriodicNotification(Parameters p) {
        int[] intervalDays = p.getIntervalDays();
        final List<NotificationSchedulerPrefs.RequestedNotification> requestedNotifications = prefs.getNotifications();
        // The newest record's index equals the number of records after the first-run marker;
        // records of every type count, not only periodic ones.
        int lastNotificationIndex = requestedNotifications.size() - 1;

        // A forced run skips the due check, but forced is already false if an earlier step of this
        // run sent something.
        if (!p.forced) {
            boolean hasLastNotification = lastNotificationIndex >= 0;
            Log.mustBeTrueWithMessage(hasLastNotification, "First one is a fake with the time of first run");
            final long lastNotificationTime = requestedNotifications.get(lastNotificationIndex).getTime();
            long nextNotificationCandidate;
            // With the default ten gaps, a history of 11 or more records (index 10 and up) moves
            // to weekly Friday slots.
            if (lastNotificationIndex >= intervalDays.length) {
                nextNotificationCandidate = getNextWeekEndMillis(lastNotificationTime);
            } else {
                // With only the marker (index 0) the slot is 1 day after first load; after one
                // more record (index 1) it is 2 days after that record. The 24L keeps the product
                // long, so a 25 day gap (2160000000 ms) does not overflow int.
                nextNotificationCandidate = lastNotificationTime + intervalDays[lastNotificationIndex]*24L*60L*60L*1000L; //DAY IN MILLIS
            }
            // Not due yet, so nothing is sent this run.
            if (nextNotificationCandidate > System.currentTimeMillis()) {
                StringBuilder nextNotificationCandidateLog = new StringBuilder();
                nextNotificationCandidateLog.append("Time to show periodic notification wasn't reached yet. Next notification time: ");
                DateFormat format = SimpleDateFormat.getInstance();
                final String formattedDate = format.format((nextNotificationCandidate));
                nextNotificationCandidateLog.append(formattedDate);
                return;
            }
        }
        // A non-null recurring request from the provider takes the whole slot, and the alternation
        // below is skipped.
        if (jobsProvider != null) {
            NotificationRequest notificationRequest = jobsProvider.createRequest(requestedNotifications);
            if (notificationRequest != null) {
                showNotification(p, notificationRequest, jobsProvider.getRecurringType());
                return;
            }
        }
        NotificationType lastNotificationType;
        lastNotificationType = getLastNotificationType(requestedNotifications);

        // The content pack goes first when there is no photoshoot listener or the last of the pair
        // was a historic photoshoot; otherwise the historic photoshoot goes first, and each falls
        // back to the other when it yields nothing. With only the marker recorded and a listener
        // present, the last type is NON_DATE_CONTENT_PACK, so the photoshoot branch runs.
        if (PhotosuiteFlags.isContentPacksEnabled() && (!photoshootDetector.hasListener() || lastNotificationType == HISTORIC_PHOTOSHOOT_TYPE)) {
            boolean hasNonDateContentPackNotification = showNonDateContentPack(p);
            if (photoshootDetector.hasListener() && !hasNonDateContentPackNotification) {
                showHistoricPhotoshoot(p);
            }
        } else if (photoshootDetector.hasListener()) {
            boolean hasHistoricPhotoshootNotification = showHistoricPhotoshoot(p);
            if ((PhotosuiteFlags.isContentPacksEnabled() && !hasHistoricPhotoshootNotification)) {
                showNonDateContentPack(p);
            }
        }
    }

    private void showDateContentPack(Parameters p) {
        NotificationRequest request = ContentPacksUnlocker.createNotificationRequest(this, null, contentPacksUnlocker.unlockDatePack());
        showNotification(p, request, DATE_CONTENT_PACK_TYPE);
    }

    private boolean showNonDateContentPack(Parameters p) {
        NotificationRequest request = ContentPacksUnlocker.createNotificationRequest(this, null, contentPacksUnlocker.unlockDayOfYearPack());
        // True whenever a request was built, even if user preferences later keep it from showing.
        boolean wasPacksUnlocked = request != null;
        showNotification(p, request, NON_DATE_CONTENT_PACK_TYPE);
        return wasPacksUnlocked;
    }

    /**
     * Newest-first search for the latest of the two alternating types; other types are passed
     * over.
     */
    private NotificationType getLastNotificationType(List<NotificationSchedulerPrefs.RequestedNotification> requestedNotifications) {
        // Reverses a copy so the live prefs list keeps its order.
        List<NotificationSchedulerPrefs.RequestedNotification> reversed = new ArrayList<>(requestedNotifications);
        Collections.reverse(reversed);
        for (NotificationSchedulerPrefs.RequestedNotification requestedNotification : reversed){
            NotificationType type = requestedNotification.getType();
            if (type == NON_DATE_CONTENT_PACK_TYPE || type == HISTORIC_PHOTOSHOOT_TYPE) {
                return type;
            }
        }
        Log.assertFailed("We should never reach here, because the list in the prefs is initialized with a dummy first CONTENT_PACKS notification");
        return NON_DATE_CONTENT_PACK_TYPE;
    }

    /**
     * setReplaceCurrent replaces a scheduled job with the same tag, so the immediate run takes its
     * own tag and leaves the recurring job in place.
     */
    public static void schedule(Context context, Run runPeriod) {
        FirebaseJobDispatcher dispatcher = new FirebaseJobDispatcher(new GooglePlayDriver(context));

        String tag = "periodic-task-service";
        JobTrigger.ExecutionWindowTrigger schedule;
        Bundle extras = new Bundle();

        boolean isRecurring = true;
        int jobLifetime;
        if (runPeriod == Run.IMMEDIATELY) {
            // Runs once, about five seconds after scheduling, and only until the next reboot.
            schedule = Trigger.executionWindow(5, 5);
            extras.putBoolean("ekii", true);
            isRecurring = false;
            jobLifetime = Lifetime.UNTIL_NEXT_BOOT;
            tag = "debug-periodic-task-service";
        } else {
            // Survives reboots and fires every six hours.
            jobLifetime = Lifetime.FOREVER;
            schedule = Trigger.executionWindow(INTERVAL_SECONDS, INTERVAL_SECONDS);
        }

        // A debug setting can force notifications on recurring runs too.
        if (DebugSettings.PhotoSuiteLib.shouldForceNotifications()) {
            extras.putBoolean("ekii", true);
        }

        Job.Builder builder = dispatcher.newJobBuilder().setService(PeriodicTaskService.class).setRecurring(isRecurring).setLifetime(jobLifetime).setTag(tag)
                .setReplaceCurrent(true).setTrigger(schedule).setExtras(extras);
        Job job = builder.build();

        try {
            // mustSchedule throws on failure; the error is only logged, and the caller is not
            // told.
            dispatcher.mustSchedule(job);
            String showsToDifferentiate = String.format("Scheduled PeriodicTasks. Tag: %s Recurring: %s, caller: %s", tag, isRecurring, Log.getStackTraceString());
        } catch (FirebaseJobDispatcher.ScheduleFailedException e) {
            HandledExceptionLoggerFactory.getLogger().logException(e);
        }
    }

    /**
     * Fetches the shared singletons each run, then sends in a fixed order; the order matters
     * because the first sent notification clears forced and each send lengthens the history that
     * paces the periodic slot.
     */
    private void runTasks(Parameters p) {
        Log.noOp();
        Benchmark benchmark = Benchmark.start("PeriodTasks");
        try {
            prefs = NotificationSchedulerPrefs.getInstance(this);
            photoshootDetector = PhotoshootDetectorManager.getInstance();
            contentPacksUnlocker = ContentPacksManager.getInstance().getUnlocker();
            // Without an unlocker nothing is sent: the problem is logged when a logger exists,
            // otherwise thrown, and the finally in onStartJob still ends the job.
            if (contentPacksUnlocker == null) {
                HandledExceptionLogger logger = HandledExceptionLoggerFactory.getLogger();
                if (logger != null) {
                    logger.logKeyValue("Process Name", AndroidUtil.getProcessName(getBaseContext()));
                    logger.logException(new IllegalStateException("No Content Pack Unlocker, assuming the Application didn't initialize correctly"));
                } else {
                    throw new IllegalStateException("Null contentPacksUnlocker. Process:" + AndroidUtil.getProcessName(this) + " Application:" + getApplication().getPackageName());
                }
                return;
            }
            jobsProvider = JobsProviderFactory.getJobsProvider();
            if (PhotosuiteFlags.isContentPacksEnabled()) {
                showDateContentPack(p);
            }
            if (photoshootDetector.hasListener()) {
                showNewPhotoshoot(p);
            }
            if (jobsProvider != null) {
                NotificationRequest imageQuizNotificationRequest = jobsProvider.createImmediateRequest();
                if (imageQuizNotificationRequest != null) {
                    showNotification(p, imageQuizNotificationRequest, jobsProvider.getImmediateType());
                }
            }
            // Runs last, so records added earlier in this run already count; if one was added, the
            // newest time is now and an unforced periodic slot is not due.
            showPeriodicNotification(p);

        } finally {
            StringBuilder taskDone = new StringBuilder();
            taskDone.append("Done: ").append(benchmark.stop().toString());
        }
    }

    /**
     * Moves fromTime forward by the whole days until the next Friday, 7 when it is already a Friday.
     * From a Monday (2), that is 6 - 2 = 4 days later. Adding 7 days does not change the day of week read back.
     */
    private static long getNextWeekEndMillis(long fromTime) {
        // From a Wednesday (4), (6 - 4 + 6) % 7 + 1 = 2 whole days of 24 hours are added to
        // fromTime.
        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(fromTime);
        calendar.add(Calendar.DAY_OF_WEEK, 7);
        return fromTime + 24L*60L*60L*1000L*((Calendar.FRIDAY - calendar.get(Calendar.DAY_OF_WEEK) + 6) % 7 + 1);
    }

    /**
     * A null request means nothing is sent or recorded. The time returned by the manager is what
     * gets stored.
     */
    private void showNotification(Parameters p, NotificationRequest request, NotificationType type) {
        if (request != null) {
            final long timeShown = PhotosuiteNotificationManager.getInstance().sendNotification(this,type, request, p.forced);
            recordNotification(type, timeShown);
            StringBuilder sb = new StringBuilder();
            sb.append("Has notification of type ").append(type.getName()).append(" (might not be shown eventually due to user preferences)");
            p.forced = false;
        } else {
            StringBuilder sb = new StringBuilder();
            sb.append("Has no notifications of type ").append(type.getName());
        }
    }

    /**
     * Saves right after each add, so the history survives if the process dies later in the run.
     */
    private void recordNotification(NotificationType runType, long currentTimeMillis) {
        prefs.addNotification(runType, currentTimeMillis);
        prefs.save(this);
    }

    @Override
    public boolean onStartJob(final JobParameters jobParameters) {
        Log.noOp();
        // onStartJob returns true to say the work goes on in this thread; jobFinished in the
        // finally ends the job even when runTasks throws, never asking for a reschedule.
        Thread t = new Thread("PeriodicTask") {
            public void run() {
                // Lowers the thread to background priority so the work yields to foreground
                // threads.
                Process.setThreadPriority(Process.THREAD_PRIORITY_BACKGROUND);

                boolean needToReschedule = false;
                try {
                    Parameters p = new Parameters(jobParameters.getExtras());
                    runTasks(p);
                } finally {
                    jobFinished(jobParameters, needToReschedule);
                }
            }
        };
        t.start();
        return true;
    }

    /**
     * Returning false tells the dispatcher not to retry a stopped run.
     */
    @Override
    public boolean onStopJob(JobParameters jobParameters) {
        return false;
    }
}
