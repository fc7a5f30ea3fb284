// Stands in for androidx.renderscript's Allocation: a 2D block of ARGB pixels held in Java memory.
package androidx.renderscript;

import android.graphics.Bitmap;

public class Allocation {
  public static final int USAGE_SCRIPT = 1;

  public enum MipmapControl { MIPMAP_NONE }

  final Type type;
  final int[] pixels;

  private Allocation(Type type) {
    this.type = type;
    this.pixels = new int[type.width * type.height];
  }

  public static Allocation createFromBitmap(RenderScript rs, Bitmap bitmap, MipmapControl mips, int usage) {
    Allocation a = new Allocation(new Type(bitmap.getWidth(), bitmap.getHeight()));
    bitmap.getPixels(a.pixels, 0, a.type.width, 0, 0, a.type.width, a.type.height);
    return a;
  }

  public static Allocation createTyped(RenderScript rs, Type type) {
    return new Allocation(type);
  }

  public Type getType() {
    return type;
  }

  public void copyTo(Bitmap bitmap) {
    if (bitmap.getWidth() != type.width || bitmap.getHeight() != type.height) {
      throw new RSRuntimeException("Bitmap size doesn't match the allocation");
    }
    bitmap.setPixels(pixels, 0, type.width, 0, 0, type.width, type.height);
  }

  /** The pixels are Java memory, so there is nothing native to free. */
  public void destroy() {
  }
}
