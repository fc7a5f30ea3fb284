package com.fenrivex;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;

import com.fenrivex.soundfile.CheapSoundFile;

/**
 * Draws the frame gains of a sound file as a waveform, with the selection between the start and
 * end positions, the playback position and a mark every second. Positions are pixels at the
 * current zoom level, counted from the start of the sound; the view shows them from the offset on.
 * Touches, flings and pinches go to the listener, which decides how to scroll and zoom.
 */
public class WaveformView
  extends View
{
  public interface WaveformListener
  {
    void waveformTouchStart(float x);

    void waveformTouchMove(float x);

    void waveformTouchEnd();

    void waveformFling(float xVelocity);

    void waveformDraw();

    void onZoomIn();

    void onZoomOut();

    void onWaveformZoomEnd();
  }

  /**
   * Pixels per frame of each zoom level.
   */
  private static final double[] ZOOM_FACTORS = {0.125, 0.25, 0.5, 1, 2, 4};
  private static final int DEFAULT_ZOOM_LEVEL = 3;

  private final Paint selectedPaint = new Paint();
  private final Paint unselectedPaint = new Paint();
  private final Paint playbackPaint = new Paint();
  private final Paint timecodePaint = new Paint();
  private final GestureDetector gestureDetector;
  private final ScaleGestureDetector scaleGestureDetector;
  private WaveformListener listener;
  private CheapSoundFile soundFile;
  /**
   * Each frame's height from 0 to 1.
   */
  private float[] heights;
  private int zoomLevel = DEFAULT_ZOOM_LEVEL;
  private int start;
  private int end;
  private int offset;
  private int playback = -1;
  private float density = 1;
  private float initialScaleSpan;

  public WaveformView(Context context, AttributeSet attrs)
  {
    super(context, attrs);
    setFocusable(false);
    selectedPaint.setColor(Color.rgb(0x4c, 0xaf, 0x50));
    unselectedPaint.setColor(Color.rgb(0x9e, 0x9e, 0x9e));
    playbackPaint.setColor(Color.WHITE);
    timecodePaint.setColor(Color.rgb(0x60, 0x60, 0x60));
    timecodePaint.setAntiAlias(true);
    gestureDetector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener()
    {
      @Override
      public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY)
      {
        listener.waveformFling(velocityX);
        return true;
      }
    });
    // Each pinch that grows or shrinks the finger span by 40 % is one zoom step.
    scaleGestureDetector = new ScaleGestureDetector(context, new ScaleGestureDetector.SimpleOnScaleGestureListener()
    {
      @Override
      public boolean onScaleBegin(ScaleGestureDetector detector)
      {
        initialScaleSpan = Math.abs(detector.getCurrentSpanX());
        return true;
      }

      @Override
      public boolean onScale(ScaleGestureDetector detector)
      {
        float span = Math.abs(detector.getCurrentSpanX());
        if (span - initialScaleSpan > 40 * density) {
          listener.onZoomIn();
          initialScaleSpan = span;
        } else if (initialScaleSpan - span > 40 * density) {
          listener.onZoomOut();
          initialScaleSpan = span;
        }
        return true;
      }

      @Override
      public void onScaleEnd(ScaleGestureDetector detector)
      {
        listener.onWaveformZoomEnd();
      }
    });
  }

  public void setListener(WaveformListener listener)
  {
    this.listener = listener;
  }

  /**
   * Heights go from the quietest frame's gain (0) to the loudest one's (1).
   */
  public void setSoundFile(CheapSoundFile soundFile)
  {
    this.soundFile = soundFile;
    int[] gains = soundFile.getFrameGains();
    int frames = soundFile.getNumFrames();
    int min = Integer.MAX_VALUE;
    int max = 0;
    for (int i = 0; i < frames; i++) {
      min = Math.min(min, gains[i]);
      max = Math.max(max, gains[i]);
    }
    heights = new float[frames];
    for (int i = 0; i < frames; i++) {
      heights[i] = max > min ? (float) (gains[i] - min) / (max - min) : 1;
    }
    zoomLevel = DEFAULT_ZOOM_LEVEL;
  }

  public boolean hasSoundFile()
  {
    return soundFile != null;
  }

  public boolean isInitialized()
  {
    return heights != null;
  }

  /**
   * Scales the timecode text to the screen.
   */
  public void setDensity(float density)
  {
    this.density = density;
    timecodePaint.setTextSize(12 * density);
  }

  /**
   * Moves to the next finer zoom level, if any, keeping the positions on the same times and the
   * centre of the view on the same time.
   */
  public void zoomIn()
  {
    if (zoomLevel < ZOOM_FACTORS.length - 1) {
      setZoomLevel(zoomLevel + 1);
    }
  }

  public void zoomOut()
  {
    if (zoomLevel > 0) {
      setZoomLevel(zoomLevel - 1);
    }
  }

  private void setZoomLevel(int level)
  {
    double scale = ZOOM_FACTORS[level] / ZOOM_FACTORS[zoomLevel];
    int center = getMeasuredWidth() / 2;
    start = (int) (start * scale);
    end = (int) (end * scale);
    offset = Math.max(0, (int) ((offset + center) * scale) - center);
    zoomLevel = level;
    invalidate();
  }

  /**
   * The last position at the current zoom level.
   */
  public int getMaxPosition()
  {
    return (int) (heights.length * ZOOM_FACTORS[zoomLevel]);
  }

  public int getStart()
  {
    return start;
  }

  public int getEnd()
  {
    return end;
  }

  public int getOffset()
  {
    return offset;
  }

  public void setParameters(int start, int end, int offset)
  {
    this.start = start;
    this.end = end;
    this.offset = offset;
  }

  /**
   * The playback position, or -1 for none.
   */
  public void setPlayback(int position)
  {
    playback = position;
  }

  private double framesPerSecond()
  {
    return (double) soundFile.getSampleRate() / soundFile.getSamplesPerFrame();
  }

  public double pixelsToSeconds(int pixels)
  {
    return pixels / ZOOM_FACTORS[zoomLevel] / framesPerSecond();
  }

  public int pixelsToMillisecs(int pixels)
  {
    return (int) (1000 * pixelsToSeconds(pixels) + 0.5);
  }

  public int millisecsToPixels(int millisecs)
  {
    return (int) (millisecs / 1000.0 * framesPerSecond() * ZOOM_FACTORS[zoomLevel] + 0.5);
  }

  /**
   * A position at the current zoom level.
   */
  public int secondsToPixelsForDuration(int seconds)
  {
    return (int) (seconds * framesPerSecond() * ZOOM_FACTORS[zoomLevel] + 0.5);
  }

  /**
   * The frame at the given time, a position at one pixel a frame whatever the zoom, as
   * {@link CheapSoundFile#getByteOffsetForFrame(int)} takes it.
   */
  public int secondsToFrames(double seconds)
  {
    return (int) (seconds * framesPerSecond() + 0.5);
  }

  @Override
  public boolean onTouchEvent(MotionEvent event)
  {
    scaleGestureDetector.onTouchEvent(event);
    if (gestureDetector.onTouchEvent(event)) {
      return true;
    }
    switch (event.getAction()) {
      case MotionEvent.ACTION_DOWN:
        listener.waveformTouchStart(event.getX());
        break;
      case MotionEvent.ACTION_MOVE:
        listener.waveformTouchMove(event.getX());
        break;
      case MotionEvent.ACTION_UP:
        listener.waveformTouchEnd();
        break;
    }
    return true;
  }

  @Override
  protected void onDraw(Canvas canvas)
  {
    super.onDraw(canvas);
    if (heights == null) {
      return;
    }
    int width = getMeasuredWidth();
    int height = getMeasuredHeight();
    int center = height / 2;
    double factor = ZOOM_FACTORS[zoomLevel];
    int maxPosition = getMaxPosition();
    for (int x = 0; x < width && offset + x < maxPosition; x++) {
      int position = offset + x;
      float h = heights[Math.min(heights.length - 1, (int) (position / factor))] * (center - 1);
      Paint paint = position >= start && position < end ? selectedPaint : unselectedPaint;
      canvas.drawLine(x, center - h, x, center + 1 + h, paint);
    }
    // Marks every second, or every 2, 4, ... seconds where seconds are less than 50 dp apart.
    double pixelsPerSecond = framesPerSecond() * factor;
    int step = 1;
    while (step * pixelsPerSecond < 50 * density) {
      step *= 2;
    }
    for (int second = (int) (offset / pixelsPerSecond) / step * step; second * pixelsPerSecond < offset + width;
         second += step) {
      float x = (float) (second * pixelsPerSecond - offset);
      canvas.drawLine(x, 0, x, 4 * density, timecodePaint);
      canvas.drawText(String.valueOf(second), x + 2 * density, timecodePaint.getTextSize(), timecodePaint);
    }
    if (playback >= offset && playback < offset + width) {
      canvas.drawLine(playback - offset, 0, playback - offset, height, playbackPaint);
    }
    if (listener != null) {
      listener.waveformDraw();
    }
  }
}
