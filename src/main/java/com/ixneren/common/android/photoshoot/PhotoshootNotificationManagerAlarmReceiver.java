package com.ixneren.common.android.photoshoot;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Broadcast receiver that forwards its alarm broadcasts to the PhotoshootNotificationManager.
 */
public class PhotoshootNotificationManagerAlarmReceiver extends BroadcastReceiver {
    /**
     * The intent is passed unchanged to the singleton notification manager.
     */
    @Override
    public void onReceive(Context context, Intent intent) {
        PhotoshootNotificationManager.getInstance().handleAlarm(context, intent);
    }
}
