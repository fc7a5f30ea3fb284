/*
 * Decides which local notifications to send each time the service is triggered, and records every
 * one it sends. Each intent refreshes the shared singletons, reads the force flag from the "ekii"
 * extra, and then runs the steps. The periodic step finds when the next notification is due from
 * the stored records: a per-index gap in days from the "ekdbn" extra or DEFAULT_DAYS, then a
 * weekly Friday once the schedule runs out. It then picks an extra provider request, a non-date
 * content pack or a historic photoshoot, alternating by the last recorded type. Only the first
 * notification sent in a run carries the force flag.
 */
package com.ixneren.photosuite.jobs;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.text.format.DateUtils;

import com.ixneren.common.android.Log;
import com.ixneren.common.android.notifications.NotificationRequest;
import com.ixneren.common.android.photoshoot.PhotoshootDetectionConfiguration;
import com.ixneren.common.android.photoshoot.PhotoshootDetectorManager;
import com.ixneren.content.packs.ContentPacksManager;
import com.ixneren.content.packs.ContentPacksUnlocker;
import com.ixneren.photosuite.GlobalBroadcastReceiver;
import com.ixneren.photosuite.PhotosuiteFlags;
import com.ixneren.photosuite.editor.providers.JobsProviderFactory;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.List;

/**
 * Runs once per intent on the IntentService worker thread, in this order: date pack, new
 * photoshoot, dated extra notification, then the periodic notification. Each shown notification
 * adds a record to NotificationSchedulerPrefs.
 */
public class JobSchedulerService extends IntentService {
    private static final String TAG = JobSchedulerService.class.getSimpleName();

    /**
     * Gap in days that follows the record at each index: 1 day after the initial record, then 2
     * days. With ten entries, a store holding more than ten records switches to weekly.
     */
    private static final int[] DEFAULT_DAYS = new int[] { 1, 2, 2, 2, 2, 2, 2, 2, 2, 2 };

    /**
     * Looked up once by key and later compared by identity against stored record types.
     */
    private static final NotificationType NEW_PHOTOSHOOT_TYPE = NotificationType.get("NEW_PHOTOSHOOT");
    private static final NotificationType HISTORIC_PHOTOSHOOT_TYPE = NotificationType.get("HISTORIC_PHOTOSHOOT");
    private static final NotificationType DATE_CONTENT_PACK_TYPE = NotificationType.get("DATE_CONTENT_PACK");
    private static final NotificationType NON_DATE_CONTENT_PACK_TYPE = NotificationType.get("NON_DATE_CONTENT_PACK");

    private NotificationSchedulerPrefs notificationStore;
    private PhotoshootDetectorManager photoshootGenerator;
    private ContentPacksUnlocker contentPacks;
    private JobsProvider extraNotificationProvider;
    /**
     * Set from the intent and cleared by showNotification after the first notification, so later
     * steps in the same run are not forced.
     */
    private boolean forceNotify;

    public JobSchedulerService() {
        super(TAG);
    }

    public static Intent createIntent(Context context) {
        return new Intent(context, JobSchedulerService.class);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // Fetched for each intent; NotificationSchedulerPrefs takes the service as its Context,
        // which is attached by now but not in the constructor.
        notificationStore = NotificationSchedulerPrefs.getInstance(this);
        photoshootGenerator = PhotoshootDetectorManager.getInstance();
        contentPacks = ContentPacksManager.getInstance().getUnlocker();
        extraNotificationProvider = JobsProviderFactory.getJobsProvider();
        // Reset because one service instance handles queued intents one after another, and a true
        // left from the previous intent would carry over.
        forceNotify = false;

        if (intent != null) {
            // A missing extra leaves the flag false.
            forceNotify = intent.getBooleanExtra("ekii", false);
        }

        if (PhotosuiteFlags.isContentPacksEnabled()) {
            Log.logDebug(TAG, "Attempt to unlock date pack");
            unlockDatePack();
        } else {
            Log.logDebug(TAG, "Not attempting to unlock date pack because content packs activity is disabled");
        }


        // hasListener also decides, inside the periodic step, whether historic photoshoots are
        // tried.
        if (photoshootGenerator.hasListener()) {
            Log.logDebug(TAG, "Attempt to generate new photoshoot");
            generateNewPhotoshoot();
        } else {
            Log.logDebug(TAG, "Not attempting to generate new photoshoot because it is not supported in this app right now");
        }

        // Dated extra notifications
        if (extraNotificationProvider != null) {
            Log.logDebug(TAG, "Attempt to generate an extra dated notification");
            // A null request means there is nothing to show right now.
            NotificationRequest datedNotification = extraNotificationProvider.createImmediateRequest();
            if (datedNotification != null) {
                showNotification(datedNotification, extraNotificationProvider.getImmediateType());
            }
        }

        Log.logDebug(TAG, "Attempt to generate periodic notification");
        // Runs even when earlier steps sent notifications; if one of them cleared forceNotify, the
        // due-time check below applies.
        generatePeriodicNotification(intent);

        if (intent != null) {
            // Called last so that every step above has finished before GlobalBroadcastReceiver is
            // told this intent is complete.
            GlobalBroadcastReceiver.completeWakefulIntent(intent);
        }
    }

    private void generatePeriodicNotification(Intent intent) {
        int[] days = null;

        if (intent != null) {
            // An "ekdbn" array in the intent replaces the default day schedule.
            days = intent.getIntArrayExtra("ekdbn");
        }
        if (days == null) {
            days = DEFAULT_DAYS;
        }

        List<NotificationSchedulerPrefs.RequestedNotification> records = notificationStore.getNotifications();
        // The newest record's index also counts the notifications sent after the initial record,
        // and it picks the gap from days. Example: 3 records give index 2, so the gap is days[2],
        // 2 days with the defaults.
        int notificationIndex = records.size() - 1;

        if (!forceNotify) {
            // This should never be true, because we have a dummy initial data
            Log.mustBeTrueWithMessage(notificationIndex >= 0, "First one is a fake with the time of first run");

            long lastNotificationTime = records.get(notificationIndex).getTime();
            long nextNotificationTime;
            if (notificationIndex >= days.length) {
                // Past the end of the day schedule, notifications are weekly
                nextNotificationTime = getNextWeekTime(lastNotificationTime);
            } else {
                // Example: with only the initial record at time T, index 0 makes the next time T +
                // 1 day.
                nextNotificationTime = lastNotificationTime + (days[notificationIndex] * DateUtils.DAY_IN_MILLIS);
            }

            // The comparison is strict, so a notification falling exactly at the current time
            // counts as due.
            if (nextNotificationTime > System.currentTimeMillis()) {
                // Too soon to show a notification
                Log.logDebug(TAG, "Time to show periodic notification wasn't reached yet. Next notification time: " + SimpleDateFormat.getInstance().format(nextNotificationTime));
                return;
            }
        }
        // Periodic extra notifications
        if (extraNotificationProvider != null) {
            Log.logDebug(TAG, "Attempt to generate an extra periodic notification");
            NotificationRequest periodicNotification = extraNotificationProvider.createRequest(records);
            if (periodicNotification != null) {
                showNotification(periodicNotification, extraNotificationProvider.getRecurringType());
                return;
            }
        }

        // Only non-date pack and historic photoshoot records count, so date packs and new
        // photoshoots do not affect the alternation.
        NotificationType lastNotificationType = findLastNotificationType(records);

        // Periodic notification
        if (PhotosuiteFlags.isContentPacksEnabled() && (!photoshootGenerator.hasListener() ||
                (lastNotificationType == HISTORIC_PHOTOSHOOT_TYPE))) {
            Log.logDebug(TAG, "Attempt to unlock non date based pack");

            boolean hasContentPack = unlockNonDatePack();
            if (photoshootGenerator.hasListener() && !hasContentPack) {
                Log.logDebug(TAG, "Attempt to generate historic photoshoot");
                generateHistoricPhotoshoot();
            }
        } else if (photoshootGenerator.hasListener()) {
            Log.logDebug(TAG, "Attempt to generate historic photoshoot");
            boolean hasHistoric = generateHistoricPhotoshoot();

            if (PhotosuiteFlags.isContentPacksEnabled() && !hasHistoric) {
                Log.logDebug(TAG, "Attempt to unlock non date based pack");
                unlockNonDatePack();
            }
        }
    }

    private NotificationType findLastNotificationType(List<NotificationSchedulerPrefs.RequestedNotification> records) {
        // Find the last historic photoshoot or unlocking of a non date based pack
        records = new ArrayList<NotificationSchedulerPrefs.RequestedNotification>(records);
        Collections.reverse(records);
        for (NotificationSchedulerPrefs.RequestedNotification record : records) {
            NotificationType type = record.getType();
            // Types are compared by identity, so get must return one shared instance per key.
            if (type == NON_DATE_CONTENT_PACK_TYPE || type == HISTORIC_PHOTOSHOOT_TYPE) {
                return type;
            }
        }

        Log.assertFailed("We should never reach here, because the list in the prefs is initialized with a dummy first CONTENT_PACKS notification");
        // Fallback when no matching record exists, which makes the caller try a historic
        // photoshoot first.
        return NON_DATE_CONTENT_PACK_TYPE;
    }

    // Shows the notification and records the time it was created
    private void showNotification(NotificationRequest notification, NotificationType type) {
        if (notification != null) {
            // The stored time is what sendNotification returns. The record is added even if user
            // preferences later stop the notification from showing.
            saveNotificationTime(type, PhotosuiteNotificationManager.getInstance().sendNotification(this, type, notification, forceNotify));

            Log.logDebug(TAG, "Has notification of type " + type.getName() + " (might not be shown eventually due to user preferences)");
            // Clearing the flag limits forcing to the first notification of the run.
            forceNotify = false;
        } else {
            Log.logDebug(TAG, "Has no notifications of type " + type.getName());
        }
    }

    private void unlockDatePack() {
        // A null request means nothing was unlocked, so showNotification records nothing.
        NotificationRequest notification = ContentPacksUnlocker.createNotificationRequest(this, null, contentPacks.unlockDatePack());
        showNotification(notification, DATE_CONTENT_PACK_TYPE);
    }

    private boolean unlockNonDatePack() {
        NotificationRequest n = ContentPacksUnlocker.createNotificationRequest(this, null, contentPacks.unlockDayOfYearPack());
        showNotification(n, NON_DATE_CONTENT_PACK_TYPE);
        // True means a request existed, not that the notification was displayed.
        return n != null;
    }

    private void generateNewPhotoshoot() {
        NotificationRequest n = photoshootGenerator.notifyNewPhotoshoots(this, new PhotoshootDetectionConfiguration());
        showNotification(n, NEW_PHOTOSHOOT_TYPE);
    }

    private boolean generateHistoricPhotoshoot() {
        NotificationRequest n = photoshootGenerator.notifyHistoricPhotoshoots(this, new PhotoshootDetectionConfiguration());
        showNotification(n, HISTORIC_PHOTOSHOOT_TYPE);
        return n != null;
    }

    private void saveNotificationTime(NotificationType type, long currentTimeMillis) {
        notificationStore.addNotification(type, currentTimeMillis);
        // Saved after each addition so every record persists even if a later step fails.
        notificationStore.save(this);
    }

    /**
     * Keeps the time of day. Example: a Wednesday moves 7 days to the next Wednesday, then +2 days
     * to Friday, 9 days after t. A Saturday moves to the next Saturday, then -1 to Friday, 6 days
     * after t.
     */
    private static long getNextWeekTime(long t) {
        Calendar cal = Calendar.getInstance();
        cal.setTimeInMillis(t);
        // Move a week ahead, then to the Friday of that week
        cal.add(Calendar.DAY_OF_WEEK, 7);
        // Calendar numbers Sunday as 1 and Friday as 6, so the offset runs from +5 for Sunday down
        // to -1 for Saturday.
        return cal.getTimeInMillis() + (Calendar.FRIDAY - cal.get(Calendar.DAY_OF_WEEK)) * DateUtils.DAY_IN_MILLIS;
    }
}
