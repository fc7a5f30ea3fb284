package com.ixneren.slideshow.paywall;

import com.ixneren.common.android.RemoteConfigProvider;
import com.ixneren.common.android.RemoteConfigProviderFactory;

import java.util.Arrays;
import java.util.Locale;

/**
 * Promo codes are handed out by the server: the valid ones are the comma-separated list in remote
 * config, which is empty by default, so no code is valid until the server names it.
 */
public class PromoCodes {
  static final String KEY_PROMO_CODES = "smPromoCodes";

  /**
   * Case-insensitive; an empty code is never valid.
   */
  public static boolean isValidPromoCode(String promoCode) {
    RemoteConfigProvider config = RemoteConfigProviderFactory.getProvider();
    if (config == null || promoCode.isEmpty()) {
      return false;
    }
    return Arrays.asList(config.getString(KEY_PROMO_CODES).toUpperCase(Locale.ENGLISH).split(","))
        .contains(promoCode.toUpperCase(Locale.ENGLISH));
  }
}
