/*
 * Draws a looping three-cell animation in which a hand figure drags a square, pinches it larger
 * and twists it, with one cell active at a time. onSizeChanged splits the view into three cells,
 * side by side when it is wider than tall and stacked otherwise, and resets the clock. onDraw
 * works out the active cell and a rising-then-falling pulse from the wall clock. It builds each
 * square and hand into one scratch path through one scratch matrix, then calls invalidate so
 * drawing continues. The hand shapes are defined in unit space and scaled to the cell size on
 * every frame, and a touch-down is reported as a click.
 */
package com.ixneren.common.android;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import com.ixneren.common.math.Range2F;

/**
 * A view that shows, in three cells, a hand figure moving, scaling and rotating a square. Used in onboarding screens.
 */
public class MoveScaleRotateOnboardView extends View {

  private Paint strokePaint;
  private Paint fillPaint;
  private Paint squarePaint;
  private Paint dotPaint;

  /**
   * Hand template for the first cell in unit space (x about 0..1, y about 0..1.2), closed so it
   * can be filled; onDraw only ever copies it through a matrix into workPath.
   */
  private Path figurePath;
  /**
   * Hand template for the third cell, made of two open subpaths, each starting with its own
   * moveTo.
   */
  private Path figureOutlinePath;
  /**
   * Zero means the clock has not started; onSizeChanged sets it to zero and the next onDraw fills
   * it in.
   */
  private long animationStartTime;
  /**
   * The three cells are written only by onSizeChanged; until then they are empty, so R in onDraw
   * is 0 and everything is drawn at zero size.
   */
  private Rect firstCellRect;
  private Rect secondCellRect;
  private Rect thirdCellRect;
  /**
   * Matrix and workPath are scratch objects reset and reused for every shape of every frame
   * instead of being allocated inside onDraw.
   */
  private Matrix transformMatrix;
  private Path workPath;

  /**
   * All paints, rects, the matrix and the scratch path must exist before initPaintsAndPaths runs,
   * because it configures the paints in place.
   */
  public MoveScaleRotateOnboardView(Context context, AttributeSet attrs) {
    super(context, attrs);

    strokePaint = new Paint();
    fillPaint = new Paint();
    squarePaint = new Paint();
    dotPaint = new Paint();

    firstCellRect = new Rect();
    secondCellRect = new Rect();
    thirdCellRect = new Rect();
    transformMatrix = new Matrix();
    workPath = new Path();

    initPaintsAndPaths(context);
  }

  /**
   * Sets up the four paints: white outline, grey fill for the hands, square fill whose colour is
   * chosen per frame, and dot fill. It also builds the unit-space hand templates.
   */
  private void initPaintsAndPaths(Context context) {
    strokePaint.setStyle(Paint.Style.STROKE);
    strokePaint.setColor(0xFFFFFFFF);

    fillPaint.setStyle(Paint.Style.FILL);
    fillPaint.setColor(0xFFC0C0C0);

    // The width is 2 dp passed through UnitsHelper.dpToPx, so the outline keeps the same physical
    // thickness on any screen density.
    strokePaint.setStrokeWidth(UnitsHelper.dpToPx(context, 2.0f));

    squarePaint.setStyle(Paint.Style.FILL);
    dotPaint.setStyle(Paint.Style.FILL);
    dotPaint.setColor(0xFFFFC107);

    // The contour starts at the bottom edge and runs around the fingers with cubic segments;
    // close() joins it back to the start so the fill has no gap.
    figurePath = new Path();
    figurePath.moveTo(0.403f, 1.191f);
    figurePath.lineTo(0.757f, 1.194f);

    figurePath.cubicTo(0.757f, 1.194f, 0.823f, 1.037f, 0.846f, 1.007f);
    figurePath.cubicTo(0.869f, 0.978f, 0.908f, 0.902f, 0.928f, 0.860f);
    figurePath.cubicTo(0.948f, 0.817f, 1.000f, 0.568f, 0.957f, 0.509f);
    figurePath.cubicTo(0.915f, 0.450f, 0.839f, 0.464f, 0.820f, 0.486f);
    figurePath.cubicTo(0.802f, 0.508f, 0.804f, 0.546f, 0.804f, 0.546f);
    figurePath.cubicTo(0.804f, 0.546f, 0.819f, 0.427f, 0.787f, 0.401f);
    figurePath.cubicTo(0.755f, 0.375f, 0.731f, 0.362f, 0.688f, 0.370f);
    figurePath.cubicTo(0.645f, 0.379f, 0.625f, 0.405f, 0.625f, 0.438f);
    figurePath.cubicTo(0.625f, 0.471f, 0.635f, 0.544f, 0.635f, 0.544f);
    figurePath.cubicTo(0.635f, 0.544f, 0.632f, 0.378f, 0.594f, 0.341f);
    figurePath.cubicTo(0.556f, 0.304f, 0.526f, 0.303f, 0.494f, 0.314f);
    figurePath.cubicTo(0.462f, 0.325f, 0.443f, 0.376f, 0.444f, 0.417f);
    figurePath.cubicTo(0.445f, 0.458f, 0.449f, 0.565f, 0.449f, 0.565f);
    figurePath.cubicTo(0.449f, 0.565f, 0.450f, 0.289f, 0.428f, 0.212f);
    figurePath.cubicTo(0.406f, 0.134f, 0.392f, 0.010f, 0.317f, 0.005f);
    figurePath.cubicTo(0.242f, 0.000f, 0.247f, 0.151f, 0.250f, 0.276f);
    figurePath.cubicTo(0.252f, 0.400f, 0.267f, 0.633f, 0.271f, 0.664f);
    figurePath.cubicTo(0.274f, 0.695f, 0.303f, 0.749f, 0.303f, 0.749f);
    figurePath.cubicTo(0.303f, 0.749f, 0.160f, 0.558f, 0.114f, 0.549f);
    figurePath.cubicTo(0.069f, 0.539f, 0.033f, 0.552f, 0.020f, 0.583f);
    figurePath.cubicTo(0.006f, 0.614f, 0.000f, 0.675f, 0.032f, 0.715f);
    figurePath.cubicTo(0.064f, 0.754f, 0.216f, 0.887f, 0.252f, 0.935f);
    figurePath.cubicTo(0.288f, 0.983f, 0.402f, 1.186f, 0.402f, 1.186f);
    figurePath.close();

    figureOutlinePath = new Path();
    // First subpath: an open contour from the base up the right side and over two fingers, ending
    // mid-hand.
    figureOutlinePath.moveTo(0.517f, 1.036f);
    figureOutlinePath.lineTo(0.823f, 1.015f);
    figureOutlinePath.cubicTo(0.823f, 1.015f, 0.946f, 0.840f, 0.961f, 0.790f);
    figureOutlinePath.cubicTo(0.976f, 0.739f, 1.000f, 0.564f, 0.989f, 0.493f);
    figureOutlinePath.cubicTo(0.984f, 0.461f, 0.959f, 0.412f, 0.938f, 0.397f);
    figureOutlinePath.cubicTo(0.917f, 0.382f, 0.885f, 0.378f, 0.859f, 0.408f);
    figureOutlinePath.cubicTo(0.847f, 0.422f, 0.857f, 0.480f, 0.857f, 0.480f);
    figureOutlinePath.cubicTo(0.857f, 0.480f, 0.859f, 0.392f, 0.825f, 0.356f);
    figureOutlinePath.cubicTo(0.792f, 0.320f, 0.784f, 0.315f, 0.752f, 0.318f);
    figureOutlinePath.cubicTo(0.720f, 0.322f, 0.716f, 0.333f, 0.713f, 0.348f);
    figureOutlinePath.cubicTo(0.709f, 0.363f, 0.713f, 0.454f, 0.713f, 0.454f);
    figureOutlinePath.cubicTo(0.713f, 0.454f, 0.722f, 0.330f, 0.698f, 0.296f);
    figureOutlinePath.cubicTo(0.673f, 0.262f, 0.665f, 0.248f, 0.639f, 0.243f);
    figureOutlinePath.cubicTo(0.612f, 0.238f, 0.589f, 0.244f, 0.577f, 0.254f);
    figureOutlinePath.cubicTo(0.571f, 0.261f, 0.562f, 0.292f, 0.562f, 0.300f);
    figureOutlinePath.cubicTo(0.562f, 0.307f, 0.566f, 0.373f, 0.570f, 0.397f);
    figureOutlinePath.cubicTo(0.574f, 0.422f, 0.574f, 0.450f, 0.574f, 0.450f);

    // Second subpath starts back at the base and traces the left side and raised finger; this is
    // the same shape onDraw rebuilds with offsets for the second cell.
    figureOutlinePath.moveTo(0.515f, 1.037f);
    figureOutlinePath.cubicTo(0.515f, 1.037f, 0.324f, 0.924f, 0.270f, 0.865f);
    figureOutlinePath.cubicTo(0.217f, 0.806f, 0.110f, 0.699f, 0.101f, 0.659f);
    figureOutlinePath.cubicTo(0.093f, 0.620f, 0.000f, 0.518f, 0.011f, 0.487f);
    figureOutlinePath.cubicTo(0.023f, 0.456f, 0.104f, 0.426f, 0.175f, 0.491f);
    figureOutlinePath.cubicTo(0.245f, 0.556f, 0.259f, 0.590f, 0.259f, 0.590f);
    figureOutlinePath.lineTo(0.197f, 0.594f);
    figureOutlinePath.cubicTo(0.197f, 0.594f, 0.261f, 0.576f, 0.293f, 0.611f);
    figureOutlinePath.cubicTo(0.323f, 0.644f, 0.363f, 0.715f, 0.397f, 0.690f);
    figureOutlinePath.cubicTo(0.431f, 0.665f, 0.437f, 0.579f, 0.424f, 0.472f);
    figureOutlinePath.cubicTo(0.412f, 0.368f, 0.363f, 0.208f, 0.363f, 0.208f);
    figureOutlinePath.lineTo(0.354f, 0.177f);
    figureOutlinePath.cubicTo(0.354f, 0.177f, 0.321f, 0.158f, 0.315f, 0.113f);
    figureOutlinePath.cubicTo(0.308f, 0.069f, 0.345f, 0.000f, 0.397f, 0.020f);
    figureOutlinePath.cubicTo(0.451f, 0.040f, 0.500f, 0.096f, 0.519f, 0.166f);
    figureOutlinePath.cubicTo(0.519f, 0.168f, 0.569f, 0.344f, 0.572f, 0.380f);
    figureOutlinePath.cubicTo(0.575f, 0.417f, 0.577f, 0.459f, 0.577f, 0.459f);

    figureOutlinePath = new Path();
    figureOutlinePath.moveTo(0.517f, 1.036f);
    figureOutlinePath.lineTo(0.823f, 1.015f);
    figureOutlinePath.cubicTo(0.823f, 1.015f, 0.946f, 0.840f, 0.961f, 0.790f);
    figureOutlinePath.cubicTo(0.976f, 0.739f, 1.000f, 0.564f, 0.989f, 0.493f);
    figureOutlinePath.cubicTo(0.984f, 0.461f, 0.959f, 0.412f, 0.938f, 0.397f);
    figureOutlinePath.cubicTo(0.917f, 0.382f, 0.885f, 0.378f, 0.859f, 0.408f);
    figureOutlinePath.cubicTo(0.847f, 0.422f, 0.857f, 0.480f, 0.857f, 0.480f);
    figureOutlinePath.cubicTo(0.857f, 0.480f, 0.859f, 0.392f, 0.825f, 0.356f);
    figureOutlinePath.cubicTo(0.792f, 0.320f, 0.784f, 0.315f, 0.752f, 0.318f);
    figureOutlinePath.cubicTo(0.720f, 0.322f, 0.716f, 0.333f, 0.713f, 0.348f);
    figureOutlinePath.cubicTo(0.709f, 0.363f, 0.713f, 0.454f, 0.713f, 0.454f);
    figureOutlinePath.cubicTo(0.713f, 0.454f, 0.722f, 0.330f, 0.698f, 0.296f);
    figureOutlinePath.cubicTo(0.673f, 0.262f, 0.665f, 0.248f, 0.639f, 0.243f);
    figureOutlinePath.cubicTo(0.612f, 0.238f, 0.589f, 0.244f, 0.577f, 0.254f);
    figureOutlinePath.cubicTo(0.571f, 0.261f, 0.562f, 0.292f, 0.562f, 0.300f);
    figureOutlinePath.cubicTo(0.562f, 0.307f, 0.566f, 0.373f, 0.570f, 0.397f);
    figureOutlinePath.cubicTo(0.574f, 0.422f, 0.574f, 0.450f, 0.574f, 0.450f);

    figureOutlinePath.moveTo(0.515f, 1.037f);
    figureOutlinePath.cubicTo(0.515f, 1.037f, 0.324f, 0.924f, 0.270f, 0.865f);
    figureOutlinePath.cubicTo(0.217f, 0.806f, 0.110f, 0.699f, 0.101f, 0.659f);
    figureOutlinePath.cubicTo(0.093f, 0.620f, 0.000f, 0.518f, 0.011f, 0.487f);
    figureOutlinePath.cubicTo(0.023f, 0.456f, 0.104f, 0.426f, 0.175f, 0.491f);
    figureOutlinePath.cubicTo(0.245f, 0.556f, 0.259f, 0.590f, 0.259f, 0.590f);
    figureOutlinePath.lineTo(0.197f, 0.594f);
    figureOutlinePath.cubicTo(0.197f, 0.594f, 0.261f, 0.576f, 0.293f, 0.611f);
    figureOutlinePath.cubicTo(0.323f, 0.644f, 0.363f, 0.715f, 0.397f, 0.690f);
    figureOutlinePath.cubicTo(0.431f, 0.665f, 0.437f, 0.579f, 0.424f, 0.472f);
    figureOutlinePath.cubicTo(0.412f, 0.368f, 0.363f, 0.208f, 0.363f, 0.208f);
    figureOutlinePath.lineTo(0.354f, 0.177f);
    figureOutlinePath.cubicTo(0.354f, 0.177f, 0.321f, 0.158f, 0.315f, 0.113f);
    figureOutlinePath.cubicTo(0.308f, 0.069f, 0.345f, 0.000f, 0.397f, 0.020f);
    figureOutlinePath.cubicTo(0.451f, 0.040f, 0.500f, 0.096f, 0.519f, 0.166f);
    figureOutlinePath.cubicTo(0.519f, 0.168f, 0.569f, 0.344f, 0.572f, 0.380f);
    figureOutlinePath.cubicTo(0.575f, 0.417f, 0.577f, 0.459f, 0.577f, 0.459f);
  }

  @Override
  protected void onDraw(Canvas canvas) {
    super.onDraw(canvas);
    int w = getWidth();
    int h = getHeight();

    // A zero-sized view has no cells to draw into, and skipping here also skips the invalidate at
    // the end.
    if (w == 0 || h == 0) {
      return;
    }

    // Every size derives from the first cell, so all three cells share one scale. With R = 300,
    // smallR is 150, the square is 180 wide (half 90) and each dot has radius 18.
    float R = Math.min(firstCellRect.width(), firstCellRect.height());
    float smallR = R * 0.5f;
    float squareWidth = R * 0.6f;
    float squareHalfWidth = squareWidth * 0.5f;
    float dotR = R * 0.06f;

    long time = System.currentTimeMillis();
    // The first frame after a reset schedules the start one second ahead. For that second elapsed
    // is negative and all cells show idle.
    if (animationStartTime == 0) {
      animationStartTime = time + 1000;
    }
    long elapsed = time - animationStartTime;

    // Each of the three cells animates in turn for one second; -1 before the start delay ends
    int animationState = (int) (elapsed % (3000)) / 1000;
    // With negative elapsed, Java's % keeps the sign. For example, -500 gives -500 / 1000 = 0,
    // which would mark the first cell active during the delay, so the state is forced to -1.
    if (elapsed < 0) {
      animationState = -1;
    }

    float animPercent;
    // animPercent is remapped from 0..500 ms onto 0..1 and from 500..1000 ms back onto 1..0, so it
    // peaks mid-second. Both t = 250 and t = 750 give 0.5. During the delay t is negative, but
    // every effect that reads animPercent is gated on animationState.
    float preciseTime = elapsed % 1000;
    int t = (int) preciseTime;
    if (t <= 500) {
      animPercent = Range2F.remap(0, 500, t, 0, 1);
    } else {
      animPercent = Range2F.remap(500, 1000, t, 1, 0);
    }

    float x = 0;
    // The drag shift peaks at 0.6 of the half width, which is 54 px when R = 300, and it is added
    // to both square and hand so they move together.
    if (animationState == 0) {
      x = (animPercent * 0.6f * squareHalfWidth);
    }

    // The square is built centred on the origin so that the later scale and rotate act about its
    // centre before the translate puts it in the cell.
    workPath.reset();
    workPath.moveTo(-squareHalfWidth, -squareHalfWidth);
    workPath.lineTo(squareHalfWidth, -squareHalfWidth);
    workPath.lineTo(squareHalfWidth, squareHalfWidth);
    workPath.lineTo(-squareHalfWidth, squareHalfWidth);
    workPath.close();
    transformMatrix.reset();
    transformMatrix.postTranslate(x + firstCellRect.exactCenterX(), firstCellRect.exactCenterY());
    workPath.transform(transformMatrix);
    // The active cell's square gets one fill colour and the two idle squares share the other.
    squarePaint.setColor((animationState == 0) ? 0xFFC8C8E0 : 0xFFB0B0B0);
    canvas.drawPath(workPath, squarePaint);

    // The dot is transformed by the square's matrix, so it sits at the square's centre and moves
    // with it.
    if (animationState == 0) {
      workPath.reset();
      workPath.addCircle(0, 0, dotR, Path.Direction.CCW);
      workPath.transform(transformMatrix);
      canvas.drawPath(workPath, dotPaint);
    }

    // post* calls apply in call order: the unit hand is shifted left by 0.28, then scaled to
    // smallR, then moved to the cell centre plus the drag offset. At smallR = 150 this puts it 42
    // px left of centre.
    transformMatrix.reset();
    transformMatrix.postTranslate(-0.28f, 0.0f);
    transformMatrix.postScale(smallR, smallR);
    transformMatrix.postTranslate(x + firstCellRect.exactCenterX(), firstCellRect.exactCenterY());
    // The two-argument transform writes into workPath and leaves the figurePath template unchanged
    // for the next frame.
    figurePath.transform(transformMatrix, workPath);
    // Fill is drawn before stroke so the white outline stays visible over the grey body.
    canvas.drawPath(workPath, fillPaint);
    canvas.drawPath(workPath, strokePaint);

    float s = 1;
    // s goes from 1 to 1.25 and back, so at the peak the square's half width of 90 px grows to
    // 112.5 px.
    if (animationState == 1) {
      s += 0.25f * animPercent;
    }

    workPath.reset();
    workPath.moveTo(-squareHalfWidth, -squareHalfWidth);
    workPath.lineTo(squareHalfWidth, -squareHalfWidth);
    workPath.lineTo(squareHalfWidth, squareHalfWidth);
    workPath.lineTo(-squareHalfWidth, squareHalfWidth);
    workPath.close();
    transformMatrix.reset();
    // Scaling before translating grows the square about its own centre rather than about the view
    // origin.
    transformMatrix.postScale(s, s);
    transformMatrix.postTranslate(secondCellRect.exactCenterX(), secondCellRect.exactCenterY());
    workPath.transform(transformMatrix);
    squarePaint.setColor((animationState == 1) ? 0xFFC8C8E0 : 0xFFB0B0B0);
    canvas.drawPath(workPath, squarePaint);

    if (animationState == 1) {
      workPath.reset();
      // The two dots are given in square-local coordinates and scaled by the same matrix, so they
      // move apart as the square grows.
      workPath.addCircle(-0.3f * squareHalfWidth, 0.35f * squareHalfWidth, dotR, Path.Direction.CCW);
      workPath.addCircle(0.2f * squareHalfWidth, -0.2f * squareHalfWidth, dotR, Path.Direction.CCW);
      workPath.transform(transformMatrix);
      canvas.drawPath(workPath, dotPaint);
    }

    // Spread of the pinching fingers, following the scale of the square
    float d = 0.3f * (s - 1 - 0.125f);
    // This hand is rebuilt every frame because its control points depend on d. Its first subpath
    // copies the template's first subpath without offsets.
    workPath.reset();
    workPath.moveTo(0.517f, 1.036f);
    workPath.lineTo(0.823f, 1.015f);

    workPath.cubicTo(0.823f, 1.015f, 0.946f, 0.840f, 0.961f, 0.790f);
    workPath.cubicTo(0.976f, 0.739f, 1.000f, 0.564f, 0.989f, 0.493f);
    workPath.cubicTo(0.984f, 0.461f, 0.959f, 0.412f, 0.938f, 0.397f);
    workPath.cubicTo(0.917f, 0.382f, 0.885f, 0.378f, 0.859f, 0.408f);
    workPath.cubicTo(0.847f, 0.422f, 0.857f, 0.480f, 0.857f, 0.480f);
    workPath.cubicTo(0.857f, 0.480f, 0.859f, 0.392f, 0.825f, 0.356f);
    workPath.cubicTo(0.792f, 0.320f, 0.784f, 0.315f, 0.752f, 0.318f);
    workPath.cubicTo(0.720f, 0.322f, 0.716f, 0.333f, 0.713f, 0.348f);
    workPath.cubicTo(0.709f, 0.363f, 0.713f, 0.454f, 0.713f, 0.454f);
    workPath.cubicTo(0.713f, 0.454f, 0.722f, 0.330f, 0.698f, 0.296f);
    workPath.cubicTo(0.673f, 0.262f, 0.665f, 0.248f, 0.639f, 0.243f);
    workPath.cubicTo(0.612f, 0.238f, 0.589f, 0.244f, 0.577f, 0.254f);
    workPath.cubicTo(0.571f, 0.261f, 0.562f, 0.292f, 0.562f, 0.300f);
    workPath.cubicTo(0.562f, 0.307f, 0.566f, 0.373f, 0.570f, 0.397f);
    workPath.cubicTo(0.574f, 0.422f, 0.574f, 0.450f, 0.574f, 0.450f);

    // Points nearer the fingertips take larger shares of d (0.4, 0.5, 0.75, then full d), so the
    // tips travel furthest. While the second cell is idle, s = 1 and d = -0.0375.
    float d2 = d * 0.4f;
    float d3 = d * 0.5f;
    float d4 = d * 0.75f;
    // Points on the lower-left finger move by (-k, +k) and those on the upper-right finger by (+k,
    // -k), so positive d separates them along the diagonal and negative d draws them together.
    workPath.moveTo(0.515f, 1.037f);
    workPath.cubicTo(0.515f - d2, 1.037f + d2, 0.324f - d2, 0.924f + d2, 0.270f - d2, 0.865f + d2);
    workPath.cubicTo(0.217f - d3, 0.806f + d3, 0.110f - d3, 0.699f + d3, 0.101f - d3, 0.659f + d3);
    workPath
        .cubicTo(0.093f - d, 0.620f + d, 0.000f - d, 0.518f + d, 0.011f - d, 0.487f + d);
    workPath.cubicTo(0.023f - d, 0.456f + d, 0.104f - d4, 0.426f + d4, 0.175f - d3, 0.491f + d3);
    workPath.cubicTo(0.245f - d3, 0.556f + d3, 0.259f - d3, 0.590f + d3, 0.259f - d3, 0.590f + d3);
    workPath.lineTo(0.197f - d3, 0.594f + d3);
    // The endpoints between the two fingers are left unshifted, so the hand's palm stays fixed
    // while the fingers open and close.
    workPath.cubicTo(0.197f - d2, 0.594f + d2, 0.261f - d2, 0.576f + d2, 0.293f, 0.611f);
    workPath.cubicTo(0.323f, 0.644f, 0.363f, 0.715f, 0.397f, 0.690f);
    workPath.cubicTo(0.431f + d2, 0.665f - d2, 0.437f + d2, 0.579f - d2, 0.424f + d2, 0.472f - d2);
    workPath.cubicTo(0.412f + d3, 0.368f - d3, 0.363f + d3, 0.208f - d3, 0.363f + d3, 0.208f - d3);
    workPath.lineTo(0.354f + d4, 0.177f - d4);
    workPath.cubicTo(0.354f + d, 0.177f - d, 0.321f + d, 0.158f - d, 0.315f + d, 0.113f - d);
    workPath.cubicTo(0.308f + d, 0.069f - d, 0.345f + d, 0.000f - d, 0.397f + d, 0.020f - d);
    workPath.cubicTo(0.451f + d4, 0.040f - d4, 0.500f + d4, 0.096f - d4, 0.519f + d4, 0.166f - d4);
    workPath.cubicTo(0.519f + d3, 0.168f - d3, 0.569f + d3, 0.344f - d3, 0.572f + d3, 0.380f - d3);
    workPath.cubicTo(0.575f, 0.417f, 0.577f, 0.459f, 0.577f, 0.459f);

    transformMatrix.reset();
    // The unit hand is shifted up-left by 0.2 before scaling, which puts the gap between its
    // fingers over the square.
    transformMatrix.postTranslate(-0.2f, -0.2f);
    transformMatrix.postScale(smallR, smallR);
    transformMatrix.postTranslate(secondCellRect.exactCenterX(), secondCellRect.exactCenterY());
    workPath.transform(transformMatrix);
    canvas.drawPath(workPath, fillPaint);
    canvas.drawPath(workPath, strokePaint);

    float angle = 0;
    if (animationState == 2) {
      // The rotation swings from 0 to 25 degrees and back.
      angle = 25 * animPercent;
    }

    workPath.reset();
    workPath.moveTo(-squareHalfWidth, -squareHalfWidth);
    workPath.lineTo(squareHalfWidth, -squareHalfWidth);
    workPath.lineTo(squareHalfWidth, squareHalfWidth);
    workPath.lineTo(-squareHalfWidth, squareHalfWidth);
    workPath.close();
    transformMatrix.reset();
    // Rotating before translating turns the square about its centre, and the dots drawn next share
    // this matrix so they turn with it.
    transformMatrix.postRotate(angle);
    transformMatrix.postTranslate(thirdCellRect.exactCenterX(), thirdCellRect.exactCenterY());
    workPath.transform(transformMatrix);
    squarePaint.setColor((animationState == 2) ? 0xFFC8C8E0 : 0xFFB0B0B0);
    canvas.drawPath(workPath, squarePaint);

    if (animationState == 2) {
      workPath.reset();
      workPath.addCircle(0, 0, dotR, Path.Direction.CCW);
      workPath.addCircle(squareHalfWidth * 0.6f, -0.66f * squareHalfWidth, dotR, Path.Direction.CCW);
      workPath.transform(transformMatrix);
      canvas.drawPath(workPath, dotPaint);
    }

    transformMatrix.reset();
    // Shifting by -0.45 before rotating makes the hand turn about the unit point (0, 0.45). It
    // turns 1.1 times the square's angle, up to 27.5 degrees.
    transformMatrix.postTranslate(0.0f, -0.45f);
    transformMatrix.postRotate(angle * 1.1f);
    transformMatrix.postScale(smallR, smallR);
    transformMatrix.postTranslate(thirdCellRect.exactCenterX(), thirdCellRect.exactCenterY());
    figureOutlinePath.transform(transformMatrix, workPath);
    canvas.drawPath(workPath, fillPaint);
    canvas.drawPath(workPath, strokePaint);

    // Requesting another frame at the end of every draw keeps the animation running for as long as
    // the view is drawn.
    invalidate();
  }

  @Override
  protected void onSizeChanged(int w, int h, int oldw, int oldh) {
    super.onSizeChanged(w, h, oldw, oldh);

    if (w == 0 || h == 0) {
      return;
    }

    animationStartTime = 0;

    // Cells split the longer side into thirds and the last cell takes the remainder. With w = 1000
    // and h = 300 the columns are 0..333, 333..666 and 666..1000, all full height.
    if (w > h) {
      int cellWidth = w / 3;
      int secondCellLeft = cellWidth;
      int thirdCellLeft = cellWidth * 2;

      firstCellRect.top = 0;
      secondCellRect.top = 0;
      thirdCellRect.top = 0;

      firstCellRect.bottom = h;
      secondCellRect.bottom = h;
      thirdCellRect.bottom = h;

      firstCellRect.left = 0;
      secondCellRect.left = secondCellLeft;
      thirdCellRect.left = thirdCellLeft;

      firstCellRect.right = secondCellLeft;
      secondCellRect.right = thirdCellLeft;
      thirdCellRect.right = w;
    } else {
      int cellHeight = h / 3;
      int secondCellTop = cellHeight;
      int thirdCellTop = cellHeight * 2;

      firstCellRect.left = 0;
      secondCellRect.left = 0;
      thirdCellRect.left = 0;

      firstCellRect.right = w;
      secondCellRect.right = w;
      thirdCellRect.right = w;

      firstCellRect.top = 0;
      secondCellRect.top = secondCellTop;
      thirdCellRect.top = thirdCellTop;

      firstCellRect.bottom = secondCellTop;
      secondCellRect.bottom = thirdCellTop;
      thirdCellRect.bottom = h;
    }
  }

  @Override
  public boolean onTouchEvent(MotionEvent event) {
    // A touch-down is reported through performClick and returning true claims the gesture; every
    // other action falls through to the default View handling.
    if (event.getActionMasked() == MotionEvent.ACTION_DOWN) {
      performClick();
      return true;
    } else{
      return super.onTouchEvent(event);
    }

  }
}
