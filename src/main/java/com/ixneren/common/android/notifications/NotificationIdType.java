/*
 * Gives each notification kind a fixed id of its index plus 15000, so TYPE_PHOTOSHOOT maps to
 * 15001.
 */
package com.ixneren.common.android.notifications;

public enum NotificationIdType {
    TYPE_CONTENT(0),
    TYPE_PHOTOSHOOT(1),
    TYPE_FACE_CHANGER_GAME(2);

    private int notificationId;

    NotificationIdType(int index) {
        this.notificationId = index + 15000;
    }

    public int getNotificationId() {
        return notificationId;
    }
}
