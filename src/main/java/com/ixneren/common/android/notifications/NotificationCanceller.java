/*
 * Contract for cancelling the notification of a given NotificationIdType using a context.
 */
package com.ixneren.common.android.notifications;

import android.content.Context;

public interface NotificationCanceller {
	void cancel(Context context, NotificationIdType notificationType);
}
