package com.ixneren.common.android.notifications;

import android.content.Context;

public interface NotificationCanceller {
	void cancel2(Context context, NotificationIdType notificationType);
}
