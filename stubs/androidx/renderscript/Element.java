// Stands in for androidx.renderscript's Element; the stand-in knows only U8_4 (one ARGB int a pixel).
package androidx.renderscript;

public class Element {
  private Element() {
  }

  public static Element U8_4(RenderScript rs) {
    return new Element();
  }
}
