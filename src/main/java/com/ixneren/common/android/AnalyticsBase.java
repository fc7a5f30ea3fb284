/*
 * Sends each tracked event to Flurry and, when enabled, to the Google, Facebook and Firebase
 * wrappers, so one call reaches every active back end. The constructor starts Flurry. Each init
 * method then fetches its wrapper and sets a matching flag; a Throwable there leaves that back end
 * off, so later calls skip it. The track methods build a parameter map with toParamMap and, for
 * Google, pick a send method by how many parameters were given. startSession and endSession
 * bracket a Flurry session and start or stop the Facebook wrapper.
 */
package com.ixneren.common.android;

import android.content.Context;

import com.facebook.FacebookSdk;
import com.flurry.android.FlurryAgent;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

public class AnalyticsBase {

	/**
	 * Each flag is false until its init method succeeds, and every sender checks the flag first,
	 * so the paired wrapper field may stay null.
	 */
	private boolean googleEnabled = false;
	private GoogleAnalytics googleAnalytics = null;
	private boolean facebookEnabled = false;
	private FacebookAnalytics facebookAnalytics = null;
	private boolean firebaseEnabled = false;
	private FirebaseAnalytics firebaseAnalytics;

	public enum EventType {
		USER_EVENT, NON_USER_EVENT
	};

	public static Map<String, String> toSingleValueMap(String singleValue) {
		Map<String, String> map = new HashMap<String, String>(1);
		map.put("value", singleValue);
		
		return map;
	}
	
	public static Map<String, String> toParamMap(String... paramPair) {		
		// One argument is stored under the key "value". Otherwise arguments alternate key and
		// value, and an odd trailing element is dropped: ("a","1","b") gives {a=1}, and no
		// arguments give an empty map.
		if (paramPair.length == 1) {
			//give this value a name
			return toSingleValueMap(paramPair[0]);
		}
		
		Map<String, String> params = new HashMap<String, String>((paramPair.length +1)/2);
		// Stopping before length - 1 keeps i+1 in range; for example, length 3 runs only i = 0.
		for(int i = 0; i < paramPair.length -1; i+=2) {				
			params.put(paramPair[i], paramPair[i+1]);
		}
		return params;
	}

	public boolean initFacebook(Context ctx) {
		try {
			facebookAnalytics = FacebookAnalytics.getInstance(ctx);
			// This runs after getInstance, so a failure in either call leaves facebookEnabled
			// false.
			FacebookSdk.setIsDebugEnabled(false);
			facebookEnabled = true;
		} catch(Throwable t) {
			facebookEnabled = false;
			Log.logError("Analytics", "Failed to start FBA", t);
		}
		return facebookEnabled;
	}

	public boolean initFirebase(Context ctx) {
		try {
			firebaseAnalytics = FirebaseAnalytics.getInstance(ctx);
			firebaseEnabled = true;
		} catch(Throwable t) {
			firebaseEnabled = false;
			Log.logError("Analytics", "Failed to start firebase analytics: ", t);
		}
		return firebaseEnabled;
	}

	public boolean initGoogleAnalytics(Context ctx, String gaKey, double sampleRate) {
		try {
			googleAnalytics = GoogleAnalytics.getInstance(ctx);
			googleAnalytics.initSampledTracker(gaKey, sampleRate);
			googleEnabled = true;
		} catch (Throwable t) {
			googleEnabled = false;
			Log.logError("Analytics", "Failed to start GA", t);
		}
		return googleEnabled;
	}

	/**
	 * Only Flurry is started here; the other back ends stay off until their init methods are
	 * called.
	 */
	public AnalyticsBase(Context ctx, String flurryKey) {		
		new FlurryAgent.Builder()
	        .withCaptureUncaughtExceptions(false)
	        .withLogEnabled(false)
	        .build(ctx, flurryKey);
	}
	
	public void setUserId(String id) {
		FlurryAgent.setUserId(id);
	}

	public void setGoogleCustomDimension(int dimension, String value) {
		if(googleEnabled) {
			googleAnalytics.sendExperimentEvent(dimension, value);
		}
	}

	public void trackSimpleEvent(EventType eventType, String eventName) {
		Log.logDebug("onCreate", "tracking events from onCreate will not work as expected if you don't have a valid flurry session");
		
		HandledExceptionLoggerFactory.getLogger().logKeyValue(eventType.name(), eventName);
		
		FlurryAgent.logEvent(eventName);
	
		if(googleEnabled) {
			googleAnalytics.sendEvent(eventType, eventName);
		}
		
		if(facebookEnabled) {
			facebookAnalytics.logEvent(eventName);
		}

		if(firebaseEnabled) {
			firebaseAnalytics.logEvent(eventName);
		}
	}
	
	/**
	 * 
	 * @param eventType - will be sent to Google Analytics. If you don't understand what is the difference go with USER_EVENT
	 * @param eventName - the name of the event
	 * @param paramPair - key/value pairs, the values must be string but you can use String.valueof(..) and they will be interpreted as string. Example:
	 *  
	 * 	trackEventWithParams(EventType.USER_EVENT, "thumbnail_cropped", "aspectRatio", String.valueOf(ratio));
	 *  
	 *  or for an unnamed param:
	 *  
	 *  trackEventWithParams(EventType.USER_EVENT, "screen_shown", String.valueOf(renderDuration));
	 */	
	public void trackEventWithParams(EventType eventType, String eventName, String... paramPair) {		
		Log.logDebug("onCreate", "tracking events from onCreate will not work as expected if you don't have a valid flurry session");
		
		HandledExceptionLogger logger = HandledExceptionLoggerFactory.getLogger();
		logger.logKeyValue(eventType.name(), eventName);
		logger.logMessage("Tracked Event: " + eventType.name() + " : " + eventName + " : "+ Arrays.toString(paramPair));

		// Flurry always gets the event; the other back ends below each build their own map from
		// the same paramPair.
		FlurryAgent.logEvent(eventName, toParamMap(paramPair));
		
		if(googleEnabled) {
			// The parameter count picks the Google call. Zero or more than three parameters fail
			// an assertion and send nothing to Google, while Facebook and Firebase still get the
			// event.
			switch(paramPair.length) {
				case 1:
					googleAnalytics.sendEventWithAction(eventType, eventName, paramPair[0]);
					break;
				case 2:
					googleAnalytics.sendEventWithLabel(eventType, eventName, paramPair[0], paramPair[1]);
					break;
				case 3:
					try{
						// A third value such as "42" is sent as 42, but "4.2" only logs a warning
						// and drops the Google event.
						long value = Long.parseLong(paramPair[2]);
						googleAnalytics.sendEventWithValue(eventType, eventName, paramPair[0], paramPair[1], value);
					} catch(NumberFormatException e) {
						Log.logWarning("Analytics", "Could not send GA event, expecting numerical value, but got: " + paramPair[2]);
					}
					
					break;
				default:	
					Log.assertFailed("Invalid event sent to GA");
					break;
			}
		}

		if(facebookEnabled) {
			facebookAnalytics.logEvent(eventName, toParamMap(paramPair));
		}

		if(firebaseEnabled) {
			firebaseAnalytics.logEvent(eventName, toParamMap(paramPair));
		}
	}

	public void trackUserEvent(String eventName) {
		trackSimpleEvent(EventType.USER_EVENT, eventName);
	}	

	public void trackBooleanUserEvent(String eventName, boolean value){
		// The boolean becomes one unnamed parameter, so Flurry, Facebook and Firebase get
		// {value=true} and Google gets the single-parameter action form.
		trackUserEventWithParams(eventName, String.valueOf(value));
	}
	
	public void trackUserEventWithParams(String eventName, String... paramPair) {
		trackEventWithParams(EventType.USER_EVENT, eventName, paramPair);
	}
	
	public void trackNonUserEvent(String eventName) {
		trackSimpleEvent(EventType.NON_USER_EVENT, eventName);
	}
	
	/**
	 * track referrer information, split into its name/value pairs
	 * 
	 * @param ctx
	 * @param referrerStr - the raw referrer string, may be null
	 */
	public void trackReferrer(Context ctx, String referrerStr) {
		Map<String, String> referrerMap = new HashMap<String, String>();

		// A null referrer still sends a Referrer event with an empty map, and Google gets "NA".
		String referrer = "NA";
		if(referrerStr != null) {
			// unescape HTML-encoded ampersands
			referrerStr = referrerStr.replaceAll("&amp;", "&");
			// Google gets the whole unescaped string rather than the parsed pairs.
			referrer = referrerStr;
			// For example, "a=1&amp;b=x%20y" becomes "a=1&b=x%20y", splits on & or %26 into "a=1"
			// and "b=x%20y", then on = or %3D into {a=1, b=x y}.
			String[] referrerUtmList = referrerStr.split("%26|&");

			for (String referrerUtm : referrerUtmList) {
				String[] nameValuePair = referrerUtm.split("%3D|=");
				if (nameValuePair.length != 2) {
					// Parsing stops at the first piece that does not split into exactly two parts;
					// pairs before it are kept and later ones are dropped.
					break;
				} else {
					referrerMap.put(nameValuePair[0], 
							nameValuePair[1].replaceAll("%20", " "));
				}
			}
		}
		FlurryAgent.logEvent("Referrer", referrerMap);

		if(facebookEnabled) {
			facebookAnalytics.logEvent("Referrer", referrerMap);
		}
		
		if(googleEnabled) {
			googleAnalytics.sendReferrerScreen(referrer);
		}

		if(firebaseEnabled) {
			firebaseAnalytics.logEvent("Referrer", referrerMap);
		}

	}

	/**
	 * track a screen view, should be called only once per screen change, to avoid double counting
	 * 
	 * @param screenName - the name of the screen shown
	 */
	public void trackScreenView(String screenName) {
		
		HandledExceptionLoggerFactory.getLogger().logKeyValue("Screen View", screenName);

		FlurryAgent.onPageView();
		// Flurry, Facebook and Firebase receive this prefixed name, so "Settings" logs
		// "ScreenView_Settings"; Google gets it as a user interaction plus the bare screen name.
		String screenViewEventName = "ScreenView_" + screenName;
		FlurryAgent.logEvent(screenViewEventName);

		if(googleEnabled) {
			googleAnalytics.sendUserInteraction(screenViewEventName);
			googleAnalytics.sendScreenName(screenName);
		}

		if(facebookEnabled) {
			facebookAnalytics.logEvent(screenViewEventName);
		}

		if(firebaseEnabled) {
			firebaseAnalytics.logEvent(screenViewEventName);
		}
	}
	
	/**
	 * Errors are only logged here, and Google and Firebase get no session call.
	 */
	public void endSession(Context ctx) {
		try {
			FlurryAgent.onEndSession(ctx);
			if(facebookEnabled) {
				facebookAnalytics.onStop(ctx);
			}
		} catch (Throwable e) {
			Log.logTrace("Analytics", "Analitics exception: " + e);			
		}
	}

	public void startSession(Context ctx) {
		try{
			FlurryAgent.onStartSession(ctx);
			FlurryAgent.onPageView();
			// The screen is named after the context's class, so a MainActivity context logs
			// "ScreenView_MainActivity"; trackScreenView also calls onPageView again.
			trackScreenView(ctx.getClass().getSimpleName());
			if(facebookEnabled) {
				facebookAnalytics.onStart(ctx);
			}
		} catch (Throwable e) {
			e.printStackTrace();
			Log.logTrace("Analytics", "Analytics exception: " + e);
			
		}
	}

}
