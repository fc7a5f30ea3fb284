// Stands in for androidx.renderscript's RenderScript context (the support RenderScript library is not
// on Maven Central, and RenderScript is deprecated): the stand-in scripts run in plain Java.
package androidx.renderscript;

import android.content.Context;

public class RenderScript {
  private RenderScript() {
  }

  public static RenderScript create(Context context) {
    return new RenderScript();
  }
}
