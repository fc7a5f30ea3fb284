/*
 * Callback given a list of photoshoots and two flags; it returns a NotificationRequest.
 */
package com.ixneren.common.android.photoshoot;

import com.ixneren.common.android.notifications.NotificationRequest;

import java.util.List;

public interface PhotoshootListener {
	NotificationRequest onPhotoshoots(List<Photoshoot> viewedPhotoshoots,
			boolean equalsToLastViewed, boolean uiExposed);
}
