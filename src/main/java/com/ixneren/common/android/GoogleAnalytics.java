/*
 * Wraps the Google Analytics SDK in a lazily created singleton holding two trackers. mainTracker
 * is built from the R.xml.analytics configuration in the constructor and serves sendUserEvent and
 * sendScreen, which skip silently when it is missing. defaultTracker exists only after
 * initSampledTracker and serves the other send methods, which report a missing tracker through
 * Log.assertFailed. SDK exceptions in the send paths are caught and logged, so they do not reach
 * callers.
 */
package com.ixneren.common.android;

import android.content.Context;

import com.google.android.gms.analytics.HitBuilders.EventBuilder;
import com.google.android.gms.analytics.HitBuilders.ScreenViewBuilder;
import com.google.android.gms.analytics.Tracker;
import com.ixneren.android.common.lib.R;
import com.ixneren.common.android.AnalyticsBase.EventType;

public class GoogleAnalytics {
    private static final String TAG = GoogleAnalytics.class.getSimpleName();

    private static GoogleAnalytics instance;
    private Context appContext;
    private Tracker mainTracker;
    private Tracker defaultTracker;

    private GoogleAnalytics(Context context) {
        // Keeps the application context rather than the caller's, since the singleton outlives any
        // single activity.
        this.appContext = context.getApplicationContext();
        com.google.android.gms.analytics.GoogleAnalytics analytics = com.google.android.gms.analytics.GoogleAnalytics.getInstance(context);

        analytics.getLogger().setLogLevel(2);

        try {
            mainTracker = analytics.newTracker(R.xml.analytics);
            mainTracker.enableAdvertisingIdCollection(true);
        } catch (Throwable e) {
            HandledExceptionLoggerFactory.getLogger().logException(e);
        }
    }

    /**
     * The first caller's context creates the instance; later contexts are ignored.
     */
    public static GoogleAnalytics getInstance(Context context) {
        if (instance == null) {
            instance = new GoogleAnalytics(context);
        }

        return instance;
    }

    /**
     * Category is always set; action, label and value are added only when non-null. NON_USER_EVENT
     * hits are marked non-interaction.
     */
    private static void sendEventHit(Context context, EventType eventType, Tracker tracker, String category, String action, String label, Long value) {
        try {
            if (tracker != null) {
                EventBuilder event = new EventBuilder();
                event.setCategory(category);
                if (action != null) {
                    event.setAction(action);
                }
                if (label != null) {
                    event.setLabel(label);
                }
                if (value != null) {
                    event.setValue(value);
                }
                if (eventType == EventType.NON_USER_EVENT) {
                    event.setNonInteraction(true);
                }

                tracker.send(event.build());
            } else {
                com.ixneren.common.android.Log.assertFailed("Tracker is null. One must be set before using GA");
            }
        } catch (Throwable e) {
            com.ixneren.common.android.Log.logError(TAG, "GA throw exception ", e);
        }
    }

    private static void sendScreenView(Context context, Tracker tracker, String screenName) {
        try {
            if (tracker != null) {
                // The screen name is set on the tracker itself, so it stays attached to later hits
                // from that tracker.
                tracker.setScreenName(screenName);
                tracker.send(new ScreenViewBuilder().build());
            } else {
                Log.assertFailed("Tracker is null. One must be set before using GA");
            }

        } catch (Throwable e) {
            Log.logError(TAG, "GA throw exception ", e);
        }
    }

    /**
     * Must run before the defaultTracker methods. Unlike the send methods, it does not catch
     * exceptions, and calling it again replaces the tracker.
     */
    public void initSampledTracker(String propertyId, double sampleRate) {
        defaultTracker = com.google.android.gms.analytics.GoogleAnalytics.getInstance(appContext).newTracker(propertyId);
        defaultTracker.setSampleRate(sampleRate);
        defaultTracker.enableAdvertisingIdCollection(true);
    }

    public void sendUserEvent(String category, String action, String label, Long value) {
        if (mainTracker != null) {
            sendEventHit(appContext, EventType.USER_EVENT, mainTracker, category, action, label, value);
        }
    }

    public void sendScreen(String screenName) {
        if (mainTracker != null) {
            sendScreenView(appContext, mainTracker, screenName);
        }
    }

    /**
     * Sends category experiment_event with action slot_value, and puts the same value in custom
     * dimension number slot. For example, slot 3 and "B" give action "3_B".
     */
    public void sendExperimentEvent(int slot, String value) {
        try {
            if (defaultTracker != null) {
                defaultTracker.send(new EventBuilder("experiment_event", String.valueOf(slot) + "_" + value)
                        .setCustomDimension(slot, value)
                        .build());
            } else {
                Log.assertFailed("Tracker is null. One must be set before using GA");
            }
        } catch (Throwable e) {
            Log.logError(TAG, "GA throw exception ", e);
        }
    }

    /**
     * sendEvent through sendEventWithValue differ only in how many optional fields they pass; null
     * fields are left out of the hit.
     */
    public void sendEvent(EventType eventType, String category) {
        sendEventHit(appContext, eventType, defaultTracker, category, null, null, null);
    }

    public void sendEventWithAction(EventType eventType, String category, String action) {
        sendEventHit(appContext, eventType, defaultTracker, category, action, null, null);
    }

    public void sendEventWithLabel(EventType eventType, String category, String action, String label) {
        sendEventHit(appContext, eventType, defaultTracker, category, action, label, null);
    }

    public void sendEventWithValue(EventType eventType, String category, String action, String label, Long value) {
        sendEventHit(appContext, eventType, defaultTracker, category, action, label, value);
    }

    public void sendUserInteraction(String category) {
        sendEventHit(appContext, EventType.USER_EVENT, defaultTracker, category, null, null, null);
    }

    /**
     * Sets the referrer on the tracker and sends a screen view whose campaign parameters are
     * parsed from the same string.
     */
    public void sendReferrerScreen(String referrerStr) {
        try {
            if (defaultTracker != null) {
                defaultTracker.setReferrer(referrerStr);
                defaultTracker.send(new ScreenViewBuilder().setCampaignParamsFromUrl(referrerStr).build());
            } else {
                Log.assertFailed("Tracker is null. One must be set before using GA");
            }
        } catch (Throwable e) {
            Log.logError(TAG, "GA throw exception ", e);
        }
    }

    /**
     * Unlike sendScreen, this goes to defaultTracker.
     */
    public void sendScreenName(String name) {
        sendScreenView(appContext, defaultTracker, name);
    }

}
