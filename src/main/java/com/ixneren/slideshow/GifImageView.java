package com.ixneren.slideshow;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.os.SystemClock;
import android.util.AttributeSet;
import android.view.View;

import com.ixneren.common.android.AndroidUtil;

import java.io.IOException;

/**
 * Plays an animated GIF file, scaled to fit the view and centred. The file is decoded in the
 * background; a new source (or null) replaces the one playing.
 */
public class GifImageView extends View {
  private final Paint paint = new Paint(Paint.FILTER_BITMAP_FLAG);
  private final Matrix matrix = new Matrix();
  private String source;
  private Bitmap[] frames;
  private int[] delays;
  private int currentFrame;
  // Uptime at which the shown frame's delay ends; a draw before it shows the frame again, so extra
  // draws neither skip frames nor start more delayed redraws.
  private long nextFrameTime;

  public GifImageView(Context context, AttributeSet attrs) {
    super(context, attrs);
  }

  public void setSource(final String filePath) {
    source = filePath;
    frames = null;
    invalidate();
    if (filePath == null) {
      return;
    }
    AndroidUtil.runInBackground(new Runnable() {
      @Override
      public void run() {
        GifDecoder decoder = new GifDecoder();
        try {
          if (decoder.readFile(filePath) != GifDecoder.STATUS_OK) {
            return;
          }
        } catch (IOException e) {
          return;
        }
        final Bitmap[] decodedFrames = new Bitmap[decoder.getFrameCount()];
        final int[] decodedDelays = new int[decodedFrames.length];
        for (int i = 0; i < decodedFrames.length; i++) {
          decoder.advance();
          decodedFrames[i] = decoder.getNextFrame();
          decodedDelays[i] = decoder.getNextDelay();
        }
        post(new Runnable() {
          @Override
          public void run() {
            // a later setSource wins
            if (filePath.equals(source)) {
              frames = decodedFrames;
              delays = decodedDelays;
              currentFrame = 0;
              invalidate();
            }
          }
        });
      }
    });
  }

  @Override
  protected void onDraw(Canvas canvas) {
    super.onDraw(canvas);
    if (frames == null || frames.length == 0) {
      return;
    }
    Bitmap frame = frames[currentFrame];
    float scale = Math.min((float) getWidth() / frame.getWidth(), (float) getHeight() / frame.getHeight());
    matrix.setScale(scale, scale);
    matrix.postTranslate((getWidth() - frame.getWidth() * scale) / 2f, (getHeight() - frame.getHeight() * scale) / 2f);
    canvas.drawBitmap(frame, matrix, paint);

    if (frames.length > 1 && SystemClock.uptimeMillis() >= nextFrameTime) {
      // GIFs often say 0 for "as fast as possible"; browsers show those at 10 fps
      int delay = delays[currentFrame] > 10 ? delays[currentFrame] : 100;
      currentFrame = (currentFrame + 1) % frames.length;
      nextFrameTime = SystemClock.uptimeMillis() + delay;
      postInvalidateDelayed(delay);
    }
  }
}
