// Stands in for the ironSource SDK's IronSource class, under the obfuscated name the code calls it by
// (com.ironsource.c.g_2): a(Activity) is onResume, b(Activity) is onPause. The stand-in has nothing to
// resume or pause.
package com.ironsource.c;

import android.app.Activity;

public final class g_2 {
  private g_2() {
  }

  public static void a(Activity activity) {
  }

  public static void b(Activity activity) {
  }
}
