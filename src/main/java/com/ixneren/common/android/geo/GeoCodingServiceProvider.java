/*
 * Turns a latitude/longitude pair into a locality name and records each outcome as a
 * "GeoCodingStatus" analytics event. getLocality is the entry point: it rejects (0,0) and offline
 * requests, then holds a Wi-Fi lock while it tries the platform Geocoder first. If that gives
 * nothing, it tries GoogleMapsGeocoder, but only when the remote config flag
 * "googleMapDecodingAllowed" is true. The single instance keeps both geocoders, which are built on
 * first use and reused after that.
 */
package com.ixneren.common.android.geo;

import android.content.Context;
import android.location.Address;
import android.location.Geocoder;
import android.net.wifi.WifiManager;

import com.ixneren.common.android.AnalyticsFactory;
import com.ixneren.common.android.HandledExceptionLoggerFactory;
import com.ixneren.common.android.Log;
import com.ixneren.common.android.NetworkUtil;
import com.ixneren.common.android.RemoteConfigProviderFactory;

import java.util.List;
import java.util.Locale;

public class GeoCodingServiceProvider {
	private static final String TAG = GeoCodingServiceProvider.class.getSimpleName();
	/**
	 * Created by the first getInstance call and reused for every later call.
	 */
	private static GeoCodingServiceProvider instance = null;
	private GoogleMapsGeocoder googleMapsGeocoder;
    private Geocoder geocoder;

    /**
     * Each label is sent as the parameter value of a "GeoCodingStatus" event.
     */
    private enum EVENT_TYPE {
		NO_NETWORK("NoNetwork"),
		ZERO_COORDINATES("ZeroCoordinates"),
		GEOCODER_ERROR("GeocoderError"),
		GOOGLE_MAPS_ERROR("GoogleMapsError"),
		GOOGLE_MAPS_DISALLOWED("GoogleMapsDisallowed"),
		GEOCODER_SUCCESS("GeocoderSuccess"),
		GOOGLE_MAPS_SUCCESS("GoogleMapsSuccess");
		
		private String label;
		
		EVENT_TYPE(String label) {
			this.label = label;
		}
	}
	
	private GeoCodingServiceProvider() {}
	
	/**
	 * Returns the first address's sub-locality, or its locality when the sub-locality is null, so
	 * a neighbourhood name wins over a city name. Returns null when there is no address or when
	 * any exception is thrown; the exception is logged.
	 */
	private String getLocalityFromGeocoder(Context c, double latitude, double longitude) {
		Log.noOp();
		try {
            if (geocoder == null) {
                geocoder = new Geocoder(c, Locale.getDefault());
            }
			// Asks for at most one result, so only the best match is examined.
			List<Address> addresses = geocoder.getFromLocation(latitude, longitude, 1);

			if (addresses.size() > 0) {
				Address address = addresses.get(0);
				String locality = address.getSubLocality();
				if (locality == null) {
					locality = address.getLocality();
				}
				
				return locality;
			}
		} catch (Exception e) {
			HandledExceptionLoggerFactory.getLogger().logException(e);
		}
		
		return null;
	}
	
	/**
	 * Returns null when the web lookup finds no locality or fails.
	 */
	private String getLocalityFromGoogleMaps(double latitude, double longitude) {
		Log.noOp();
		if (googleMapsGeocoder == null) {
			googleMapsGeocoder = new GoogleMapsGeocoder();
		}
		
		return googleMapsGeocoder.getLocality(latitude, longitude);
	}
	
	public static GeoCodingServiceProvider getInstance() {
		if (instance == null) {
			instance = new GeoCodingServiceProvider();
		}
		
		return instance;
	}
	
	/**
	 * The key/value pair the remote config is expected to provide, matching the key that
	 * getLocality reads.
	 */
	public static String[] getRequestParams() {
		return new String[]{"googleMapDecodingAllowed","true"};
	}
		
	/**
	 * Should not be called from the UI thread.
	 */
	public String getLocality(Context c, double latitude, double longitude) {
		Log.noOp();
		// An exact (0,0) is taken to mean the photo has no geo data, so no lookup is attempted.
		if (latitude == 0 && longitude == 0) {
			
			AnalyticsFactory.getAnalytics().trackUserEventWithParams("GeoCodingStatus", EVENT_TYPE.ZERO_COORDINATES.label);
			Log.logWarning(TAG, "Zero coordinates. Is your camera configured to store geo info on the photos?");
			return null;
		}
		
		if (!NetworkUtil.isNetworkAvailable(c)) {
			
			AnalyticsFactory.getAnalytics().trackUserEventWithParams("GeoCodingStatus", EVENT_TYPE.NO_NETWORK.label);
			Log.logWarning(TAG, "Can't decode coordinates while not in network");
			return null;
		}
		
		// Declared outside the try so the finally block can release it, and released only if it is
		// still held.
		WifiManager.WifiLock wifiLock = null;		
		try {
			WifiManager wm = (WifiManager) c.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
			wifiLock = wm.createWifiLock(WifiManager.WIFI_MODE_FULL, "fdm");
			wifiLock.acquire();

			String locality = getLocalityFromGeocoder(c, latitude, longitude);
			if (locality != null) {
				AnalyticsFactory.getAnalytics().trackUserEventWithParams("GeoCodingStatus", EVENT_TYPE.GEOCODER_SUCCESS.label);
				return locality;
			}
			
			// GEOCODER_ERROR is tracked only when the fallback is allowed. When it is disallowed,
			// only GOOGLE_MAPS_DISALLOWED is tracked after the Geocoder miss.
			if (RemoteConfigProviderFactory.getProvider().getBoolean("googleMapDecodingAllowed")) {
				
				AnalyticsFactory.getAnalytics().trackUserEventWithParams("GeoCodingStatus", EVENT_TYPE.GEOCODER_ERROR.label);
				
				locality = getLocalityFromGoogleMaps(latitude, longitude);
				
				if (locality != null) {
					
					AnalyticsFactory.getAnalytics().trackUserEventWithParams("GeoCodingStatus", EVENT_TYPE.GOOGLE_MAPS_SUCCESS.label);
					
					return locality;
				} else {
					
					AnalyticsFactory.getAnalytics().trackUserEventWithParams("GeoCodingStatus", EVENT_TYPE.GOOGLE_MAPS_ERROR.label);
				}
			} else {
				
				AnalyticsFactory.getAnalytics().trackUserEventWithParams("GeoCodingStatus", EVENT_TYPE.GOOGLE_MAPS_DISALLOWED.label);
			}
			
			return null;
		} finally {
			if (wifiLock != null && wifiLock.isHeld()) {
				wifiLock.release();
			}
		}
	}
}
