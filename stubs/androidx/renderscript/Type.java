// Stands in for androidx.renderscript's Type: an allocation's width and height.
package androidx.renderscript;

public class Type {
  final int width;
  final int height;

  Type(int width, int height) {
    this.width = width;
    this.height = height;
  }
}
