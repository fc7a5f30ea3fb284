package com.ixneren.slideshow.paywall;

import com.ixneren.common.android.RemoteConfigProvider;

import java.util.Arrays;
import java.util.Locale;

/**
 * The countries where the paywall is off, as a comma-separated list of ISO country codes in
 * remote config. The default list is empty, so the paywall is on everywhere until remote config
 * says otherwise.
 */
public class PayWallCountryExempt {
  private static final String KEY_EXEMPT_COUNTRIES = "smPwExemptCountries";

  /**
   * Remote-config key/value defaults.
   */
  public static String[] getExemptCountryCodes() {
    return new String[] {KEY_EXEMPT_COUNTRIES, ""};
  }

  /**
   * True when the device's country is in the remote list.
   */
  static boolean isExempt(RemoteConfigProvider config) {
    String country = Locale.getDefault().getCountry();
    return !country.isEmpty() && Arrays.asList(config.getString(KEY_EXEMPT_COUNTRIES).toUpperCase(Locale.ENGLISH).split(","))
        .contains(country.toUpperCase(Locale.ENGLISH));
  }
}
