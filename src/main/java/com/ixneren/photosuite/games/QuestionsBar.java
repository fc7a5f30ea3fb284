/*
 * Draws a horizontal bar of numbered tiles, one per question, coloured by status, each tile
 * pointing into the next like a chevron. setQuestions stores the statuses, and layoutTiles
 * computes tile geometry from setQuestions or onSizeChanged once the view has a size. onDraw then
 * paints fills, separator lines and labels in three passes over that geometry.
 */
package com.ixneren.photosuite.games;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.view.View;

import androidx.core.content.ContextCompat;

import com.ixneren.common.android.TextHelper;
import com.ixneren.common.android.UnitsHelper;
import com.ixneren.common.math.MathF;
import com.ixneren.photosuite.lib.R;

public class QuestionsBar extends View {

  /**
   * Ordinals index statusColors and statusTextColors, so reordering constants changes colours.
   */
  public enum Status {
    SOLVED('s'),
    WRONG_ANSWER('w'),
    ACTIVE('a'),
    INACTIVE('i');

    private char symbol;

    Status(char symbol) {
      this.symbol = symbol;
    }

    /**
     * Returns null for a character matching no symbol.
     */
    public static Status fromSymbol(char ch) {
      for (final Status s : Status.values()) {
        if (s.symbol == ch) {
          return s;
        }
      }

      return null;
    }

    public char getSymbol() {
      return this.symbol;
    }
  }

  private Path path = new Path();
  private Paint fillPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
  private Paint strokePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
  private Paint textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);

  private Status[] statuses;
  private TileInfo[] tiles;

  private int tileGap;
  private int tileWidth;


  /**
   * Shared by all instances; initColors overwrites the SOLVED and WRONG_ANSWER entries from
   * resources.
   */
  private static final int[] statusColors = {0xff00ff00, 0xffff0000, 0xff333333, 0xffe0e0e0};
  private static final int[] statusTextColors = {0xffffffff, 0xffcccccc, 0xffffffff, 0xff888888};

  private void layoutTiles() {
    final int w = getWidth();
    final int h = getHeight();

    tileGap = h / 4;

    // Gap is the larger of a quarter of the height and a fifth of each tile's share of the width.
    // Example: w=500, h=40 and five tiles give max(10, 20) = 20 and tileWidth (500 - 80) / 5 = 84.
    tileGap = Math.max(tileGap, w / statuses.length / 5);

    tileWidth = (w - (tileGap * (statuses.length - 1))) / statuses.length;

    float textSizePx = UnitsHelper.dpToPx(getContext(), 16);
    // Text is capped at 80% of the tile width so labels fit narrow tiles.
    textSizePx = MathF.minFloat(textSizePx, tileWidth * 0.8f);

    textPaint.setTextSize(textSizePx);
    textPaint.setTypeface(Typeface.DEFAULT);

    tiles = new TileInfo[statuses.length];

    int currentX = 0;
    for (int i = 0; i < statuses.length; i++) {
      final boolean firstTile = (i == 0);
      final boolean lastTile = (i == statuses.length - 1);

      tiles[i] = new TileInfo();
      // Non-first tiles start tileGap earlier, at the previous tile's right edge, so their notch
      // fits that tile's point; in the example tile 1 spans 84 to 188.
      tiles[i].left = firstTile ? currentX : currentX - tileGap;
      // The last tile stretches to w, absorbing the remainder of the integer division.
      tiles[i].right = lastTile ? w : (currentX + tileWidth);

      tiles[i].label = Integer.toString(i + 1);
      // Labels are centred on the tile body, not on the widened left..right span.
      tiles[i].textX = TextHelper.getTextX(currentX, currentX + tileWidth, TextHelper.HAlign.CENTER, textPaint, tiles[i].label);
      tiles[i].textY = TextHelper.getTextY(0, h, TextHelper.VAlign.CENTER, textPaint);

      currentX += tileWidth + tileGap;
    }
  }

  private void initColors(Context context) {
    fillPaint.setStyle(Paint.Style.FILL);

    strokePaint.setStrokeWidth(UnitsHelper.dpToPx(context, 1));
    strokePaint.setColor(0xc0c0c0c0);

    statusColors[Status.SOLVED.ordinal()] = ContextCompat.getColor(context, R.color.quiz_solved);
    statusColors[Status.WRONG_ANSWER.ordinal()] = ContextCompat.getColor(context, R.color.quiz_wrong_answer);
  }

  @Override
  protected void onDraw(Canvas canvas) {
    super.onDraw(canvas);

    if (statuses == null || statuses.length == 0) {
      return;
    }

    if (getWidth() == 0 || getHeight() == 0) {
      return;
    }

    final int w = getWidth();
    final int h = getHeight();


    for (int i = 0; i < tiles.length; i++) {
      TileInfo tileInfo = tiles[i];
      Status status = statuses[i];
      boolean firstTile = i == 0;
      boolean lastTile = i == tiles.length - 1;

      // Outline runs from bottom-left, through a mid-height notch for non-first tiles, across the
      // top, to a point tileGap past the right edge for non-last tiles, and back to bottom-right.
      path.reset();
      path.moveTo(tileInfo.left, h);
      if (!firstTile) {
        path.lineTo(tileInfo.left + tileGap, h / 2);
      }

      path.lineTo(tileInfo.left, 0);
      path.lineTo(tileInfo.right, 0);
      if (!lastTile) {
        path.lineTo(tileInfo.right + tileGap, h / 2);
      }
      path.lineTo(tileInfo.right, h);
      path.close();

      fillPaint.setColor(statusColors[status.ordinal()]);
      canvas.drawPath(path, fillPaint);
    }

    // Separator lines follow all fills so no later tile covers them.
    for (int i = 0; i < tiles.length; i++) {
      TileInfo tileInfo = tiles[i];

      canvas.drawLine(tileInfo.right, 0, tileInfo.right + tileGap, h / 2, strokePaint);
      canvas.drawLine(tileInfo.right + tileGap, h / 2, tileInfo.right, h, strokePaint);
    }

    for (int i = 0; i < tiles.length; i++) {
      TileInfo tileInfo = tiles[i];
      Status status = statuses[i];

      textPaint.setColor(statusTextColors[status.ordinal()]);

      // Set on every label because textPaint is shared across tiles.
      if (status == Status.ACTIVE) {
        textPaint.setTypeface(Typeface.DEFAULT_BOLD);
      } else {
        textPaint.setTypeface(Typeface.DEFAULT);
      }

      canvas.drawText(tileInfo.label, tileInfo.textX, tileInfo.textY, textPaint);
    }
  }

  @Override
  protected void onSizeChanged(int w, int h, int oldw, int oldh) {
    super.onSizeChanged(w, h, oldw, oldh);

    if (statuses != null && statuses.length > 0) {
      layoutTiles();
    }
  }

  public QuestionsBar(Context context, AttributeSet attrs) {
    super(context, attrs);

    initColors(context);
  }

  public void setQuestions(Status[] statuses) {
    // The array is kept by reference; tiles are rebuilt only when the count changes and the view
    // has a size, otherwise onSizeChanged does it.
    boolean questionCountChanged = this.statuses == null || this.statuses.length != statuses.length;

    this.statuses = statuses;

    if (questionCountChanged && statuses.length > 0 && getWidth() > 0 && getHeight() > 0) {
      layoutTiles();
    }

    invalidate();
  }

  static class TileInfo {
    int left;
    int right;

    String label;
    float textX;
    float textY;
  }
}
