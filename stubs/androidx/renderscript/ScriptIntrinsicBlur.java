// Stands in for androidx.renderscript's ScriptIntrinsicBlur: a Gaussian blur of the given radius,
// done in Java as two passes (rows, then columns) over each of the four channels.
package androidx.renderscript;

public class ScriptIntrinsicBlur {
  private float radius = 5f;
  private Allocation input;

  private ScriptIntrinsicBlur() {
  }

  public static ScriptIntrinsicBlur create(RenderScript rs, Element e) {
    return new ScriptIntrinsicBlur();
  }

  /** Like the intrinsic, takes a radius above 0 and up to 25. */
  public void setRadius(float radius) {
    if (radius <= 0 || radius > 25) {
      throw new RSRuntimeException("Radius out of range (0 < r <= 25): " + radius);
    }
    this.radius = radius;
  }

  public void setInput(Allocation input) {
    this.input = input;
  }

  /** Holds no native memory, so there is nothing to free. */
  public void destroy() {
  }

  public void forEach(Allocation output) {
    int w = input.type.width;
    int h = input.type.height;
    float[] kernel = kernel(radius);
    int[] rows = new int[w * h];
    pass(input.pixels, rows, w, h, kernel, 1, w);
    pass(rows, output.pixels, h, w, kernel, w, 1);
  }

  /** Normalized Gaussian weights over [-r, r], with the intrinsic's sigma for a radius. */
  private static float[] kernel(float radius) {
    int r = (int) Math.ceil(radius);
    float sigma = 0.4f * radius + 0.6f;
    float[] k = new float[2 * r + 1];
    float sum = 0;
    for (int i = -r; i <= r; i++) {
      k[i + r] = (float) Math.exp(-(i * i) / (2 * sigma * sigma));
      sum += k[i + r];
    }
    for (int i = 0; i < k.length; i++) {
      k[i] /= sum;
    }
    return k;
  }

  /**
   * Blurs lines of length n (count of them: lines), where neighbours along a line lie step apart and
   * lines start lineStep apart; edge pixels repeat past the border.
   */
  private static void pass(int[] in, int[] out, int n, int lines, float[] k, int step, int lineStep) {
    int r = k.length / 2;
    for (int line = 0; line < lines; line++) {
      int base = line * lineStep;
      for (int i = 0; i < n; i++) {
        float a = 0;
        float red = 0;
        float g = 0;
        float b = 0;
        for (int j = -r; j <= r; j++) {
          int p = in[base + Math.min(n - 1, Math.max(0, i + j)) * step];
          float weight = k[j + r];
          a += weight * (p >>> 24);
          red += weight * ((p >> 16) & 0xff);
          g += weight * ((p >> 8) & 0xff);
          b += weight * (p & 0xff);
        }
        out[base + i * step] = (Math.round(a) << 24) | (Math.round(red) << 16) | (Math.round(g) << 8) | Math.round(b);
      }
    }
  }
}
