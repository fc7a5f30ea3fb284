/*
 * Animates a looping pinch-to-scale gesture: a paper shape grows and shrinks about the view center
 * while two touch points move with it and a hand's fingers spread apart. Scale follows a sine of
 * the 2000 ms loop position. The hand outline is rebuilt every frame, because part of it is offset
 * by a spread value derived from the current scale. All drawing goes through one reused matrix and
 * scratch path, in units of the shorter view side.
 */
package com.ixneren.common.android;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Path;
import android.graphics.Rect;
import android.util.AttributeSet;

import com.ixneren.common.math.Range2F;

/**
 * A view that animates a scale gesture.
 */
public class OnboardAnimationGestureScaleView extends OnboardAnimationGestureView {
  private Rect bounds = new Rect();
  private Path scratchPath = new Path();
  private Matrix matrix = new Matrix();
  
  public OnboardAnimationGestureScaleView(Context context, AttributeSet attrs) {
    super(context, attrs);
  }

  @Override
  protected void onDraw(Canvas canvas) {
    super.onDraw(canvas);

    float restBoxSize = Math.min(bounds.width(), bounds.height());
    float handSize = restBoxSize * 0.36f;
    float paperHeight = restBoxSize * 0.25f;
    float touchPointR = restBoxSize * 0.05f;

    long timeSinceStart = System.currentTimeMillis() - getAnimationStartTime();
    int timeSinceLoopStart = timeSinceStart < 0 ? 0 : (int) (timeSinceStart % 2000);
    float t = timeSinceLoopStart / (float) 2000.0;
    float v = (float) Math.sin(t * Math.PI * 2.0);
    // The scale swings between 1 at v = -1 and 1.25 at v = 1, e.g. t = 0.25 gives v = 1 and the
    // largest paper.
    float scale = Range2F.remap(-1f, 1f, v, 1, 1.25f);

    addPaperShape(scratchPath, paperHeight);
    matrix.reset();
    matrix.postScale(scale, scale);
    matrix.postTranslate(bounds.exactCenterX(), bounds.exactCenterY());
    
    scratchPath.transform(matrix);
    canvas.drawPath(scratchPath, getPaperPaint());

    scratchPath.reset();
    // These points are transformed by the paper's scale matrix, so they move apart as the paper
    // grows.
    scratchPath.addCircle(-0.25f * paperHeight, 0.35f * paperHeight, touchPointR, Path.Direction.CCW);
    scratchPath.addCircle(0.2f * paperHeight, -0.2f * paperHeight, touchPointR, Path.Direction.CCW);
    
    scratchPath.transform(matrix);
    canvas.drawPath(scratchPath, getTouchPointPaint());

    // k is the finger spread: -0.025 at scale 1 and 0.045 at scale 1.25. Its sign flips within the
    // swing, so at rest the offsets go the opposite way and the two parts draw together.
    float k = Range2F.remap(1.0f, 1.25f, scale, -0.025f, 0.045f);

    // The hand is rebuilt from scratch each frame, and scratchPath must be reset since it still
    // holds the touch points. Only the second subpath depends on k.
    scratchPath.reset();
    scratchPath.moveTo(0.517f, 1.036f);
    scratchPath.lineTo(0.823f, 1.015f);
    scratchPath.cubicTo(0.823f, 1.015f, 0.946f, 0.84f, 0.961f, 0.79f);
    scratchPath.cubicTo(0.976f, 0.739f, 1.0f, 0.564f, 0.989f, 0.493f);
    scratchPath.cubicTo(0.984f, 0.461f, 0.959f, 0.412f, 0.938f, 0.397f);
    scratchPath.cubicTo(0.917f, 0.382f, 0.885f, 0.378f, 0.859f, 0.408f);
    scratchPath.cubicTo(0.847f, 0.422f, 0.857f, 0.48f, 0.857f, 0.48f);
    scratchPath.cubicTo(0.857f, 0.48f, 0.859f, 0.392f, 0.825f, 0.356f);
    scratchPath.cubicTo(0.792f, 0.32f, 0.784f, 0.315f, 0.752f, 0.318f);
    scratchPath.cubicTo(0.72f, 0.322f, 0.716f, 0.333f, 0.713f, 0.348f);
    scratchPath.cubicTo(0.709f, 0.363f, 0.713f, 0.454f, 0.713f, 0.454f);
    scratchPath.cubicTo(0.713f, 0.454f, 0.722f, 0.33f, 0.698f, 0.296f);
    scratchPath.cubicTo(0.673f, 0.262f, 0.665f, 0.248f, 0.639f, 0.243f);
    scratchPath.cubicTo(0.612f, 0.238f, 0.589f, 0.244f, 0.577f, 0.254f);
    scratchPath.cubicTo(0.571f, 0.261f, 0.562f, 0.292f, 0.562f, 0.3f);
    scratchPath.cubicTo(0.562f, 0.307f, 0.566f, 0.373f, 0.57f, 0.397f);
    scratchPath.cubicTo(0.574f, 0.422f, 0.574f, 0.45f, 0.574f, 0.45f);
    // In this subpath the earlier points move by (-w·k, +w·k) and the later ones by (+w·k, -w·k),
    // with weights w from 0.4 to 1. The points at (0.293, 0.611), (0.397, 0.69) and the final
    // point stay fixed, so the two stretches bend apart as k grows.
    scratchPath.moveTo(0.515f, 1.037f);
    scratchPath.cubicTo(0.515f - 0.4f*k, 1.037f + 0.4f*k, 0.324f - 0.4f*k, 0.924f + 0.4f*k, 0.27f - 0.4f*k, 0.865f + 0.4f *k);
    scratchPath.cubicTo(0.217f - 0.5f*k, 0.806f + 0.5f*k, 0.11f - 0.5f*k, 0.699f + 0.5f*k, 0.101f - 0.5f*k, 0.659f+0.5f*k);
    scratchPath.cubicTo(0.093f - k, 0.62f + k, 0f - k, 0.518f + k, 0.011f - k, 0.487f + k);
    scratchPath.cubicTo(0.023f - k, 0.456f + k, 0.104f - 0.75f*k, 0.426f + 0.75f*k, 0.175f - 0.5f*k, 0.491f + 0.5f*k);
    scratchPath.cubicTo(0.245f - 0.5f*k, 0.556f + 0.5f*k, 0.259f - 0.5f*k, 0.59f + 0.5f*k, 0.259f - 0.5f*k, 0.59f + 0.5f*k);
    scratchPath.lineTo(0.197f - 0.5f*k, 0.594f + 0.5f*k);
    scratchPath.cubicTo(0.197f - 0.4f*k, 0.594f + 0.4f*k, 0.261f - 0.4f*k, 0.576f + 0.4f*k, 0.293f, 0.611f);
    scratchPath.cubicTo(0.323f, 0.644f, 0.363f, 0.715f, 0.397f, 0.69f);
    scratchPath.cubicTo(0.431f + 0.4f*k, 0.665f - 0.4f*k, 0.437f + 0.4f*k, 0.579f - 0.4f*k, 0.424f + 0.4f*k, 0.472f - 0.4f*k);
    scratchPath.cubicTo(0.412f + 0.5f*k, 0.368f - 0.5f*k, 0.363f + 0.5f*k, 0.208f - 0.5f*k, 0.363f + 0.5f*k, 0.208f - 0.5f*k);
    scratchPath.lineTo(0.354f + 0.75f*k, 0.177f - 0.75f*k);
    scratchPath.cubicTo(0.354f + k, 0.177f - k, 0.321f + k, 0.158f - k, 0.315f + k, 0.113f - k);
    scratchPath.cubicTo(0.308f + k, 0.069f - k, 0.345f + k, 0f - k, 0.397f + k, 0.02f - k);
    scratchPath.cubicTo(0.451f + 0.75f*k, 0.04f - 0.75f*k, 0.5f + 0.75f*k, 0.096f - 0.75f*k, 0.519f + 0.75f*k, 0.166f - 0.75f*k);
    scratchPath.cubicTo(0.519f + 0.5f*k, 0.168f - 0.5f*k, 0.569f + 0.5f*k, 0.344f - 0.5f*k, 0.572f + 0.5f*k, 0.38f - 0.5f*k);
    scratchPath.cubicTo(0.575f, 0.417f, 0.577f, 0.459f, 0.577f, 0.459f);

    matrix.reset();
    // Translating before scaling keeps the offset in hand units: -0.2 × handSize pixels on each
    // axis from the view center.
    matrix.postTranslate(-0.2f, -0.2f);
    matrix.postScale(handSize, handSize);
    matrix.postTranslate(bounds.exactCenterX(), bounds.exactCenterY());
    scratchPath.transform(matrix);
    canvas.drawPath(scratchPath, getHandFillPaint());
    canvas.drawPath(scratchPath, getStrokePaint());    
    
    // Schedules the next frame so the loop keeps playing.
    invalidate();
  }
  
  @Override
  protected void onSizeChanged(int w, int h, int oldw, int oldh) {
    super.onSizeChanged(w, h, oldw, oldh);

    // Ignore sizes with a zero dimension
    if (w == 0 || h == 0) {
      return;
    }
    
    bounds.top = 0;
    bounds.left = 0;
    bounds.bottom = h;
    bounds.right = w;
  }
}
