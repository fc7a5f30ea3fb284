// Stands in for the AppBrain SDK's entry class, under the obfuscated name the code calls it by
// (com.appbrain.c_2): a(Context) initializes, a().b(Context) shows an interstitial. The stand-in has
// no ads, so showing does nothing.
package com.appbrain;

import android.content.Context;

public final class c_2 {
  private static final c_2 INSTANCE = new c_2();

  private c_2() {
  }

  public static void a(Context context) {
  }

  public static c_2 a() {
    return INSTANCE;
  }

  public boolean b(Context context) {
    return false;
  }
}
