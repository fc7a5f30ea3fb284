/*
 * Keeps a repeating alarm registered and turns its firings into notifications. An alarm broadcast
 * shows the notification only when AlarmScheduler reports one is due. A package-replaced broadcast
 * for this app's own package, or any other action this receiver gets, calls scheduleAlarm again.
 */
package com.ixneren.slideshow;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.ixneren.common.android.AlarmScheduler;
import com.ixneren.common.android.Log;
import com.ixneren.common.android.NotificationHelper;

public class GlobalBroadcastReceiver extends BroadcastReceiver {

	public static void scheduleAlarm(Context context) {
		// Passes 5 * 60 * 1000 = 300000 ms and 4 * 60 * 60 * 1000 = 14400000 ms to the scheduler.
		AlarmScheduler.schedule(context, getAlarmAction(context), 5 * 60 * 1000L, 4 * 60 * 60 * 1000L);
	}

	/**
	 * Scheduling and matching in onReceive both build the action here, so the two always agree.
	 */
	private static String getAlarmAction(Context context) {
		return AlarmScheduler.getActionPrefix(context) + ".ALARM";
	}

	@Override
	public void onReceive(final Context context, final Intent intent) {
		Log.logDebug("OnPhoneInitializedReceiver",
				"OnPhoneInitializedReceiver called with: " + intent.getAction());
		final String alarmAction = getAlarmAction(context);
		Log.logDebug("OnPhoneInitializedReceiver", "Alarm intent: " + alarmAction);
		if (intent.getAction().equals(alarmAction)) {
			if (AlarmScheduler.isNotificationDue(context)) {
				NotificationHelper.getInstance().show(context, R.drawable.notification_icon);
			}
		} else if (Intent.ACTION_PACKAGE_REPLACED.equals(intent.getAction())) {
			// The package name is the data URI's scheme-specific part, so replacements of other
			// apps are ignored.
			if (intent.getData().getSchemeSpecificPart().equals(context.getPackageName())) {
				scheduleAlarm(context);
			} else {
				Log.logDebug("OnPhoneInitializedReceiver",
						"Received PACKAGE_REPLACED for another app, ignoring.");
			}
		} else {
			scheduleAlarm(context);
		}
	}

}
