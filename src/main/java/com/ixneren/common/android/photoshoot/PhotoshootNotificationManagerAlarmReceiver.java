package com.ixneren.common.android.photoshoot;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Broadcast receiver that starts the photoshoot detection on its alarm broadcasts.
 */
public class PhotoshootNotificationManagerAlarmReceiver extends BroadcastReceiver {
    /**
     * The alarm starts a detection run, whose result receiver posts the notification.
     */
    @Override
    public void onReceive(Context context, Intent intent) {
        PhotoshootAlarmManager.startService(context);
    }
}
