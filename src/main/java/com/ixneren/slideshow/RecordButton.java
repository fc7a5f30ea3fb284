/*
 * Draws a circular record button that moves, one click at a time, through stopped, a two-second
 * countdown and recording, calling the attached Recorder at each step. While recording, onDraw
 * polls the recorder's volume, keeps the peak of each 100 ms slot in levelHistory and draws a
 * circle that grows with a smoothed level; getSilentTimes later turns quiet slots into time spans.
 * Redraws are scheduled from onDraw itself, so the countdown and recording advance only while the
 * view keeps being drawn. setRecorder must be called before the first click, because onClick uses
 * the recorder directly.
 */
package com.ixneren.slideshow;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

import com.ixneren.common.TimeDuration;
import com.ixneren.common.android.UnitsHelper;
import com.ixneren.common.math.MathF;
import com.ixneren.common.math.Range2F;
import com.ixneren.slideshow.lib.R;

import java.util.ArrayList;
import java.util.List;

/**
 * A resizable button responsible for recording sound.
 */
public class RecordButton extends View implements View.OnClickListener {
  private static enum State {
    STOPPED, RECORDING, COUNTDOWN
  }
  
  private State state = State.STOPPED;
  private long recordStartTime = 0;
  private Paint circlePaint;
  private Paint textPaint;
  private Paint stopIconPaint;
  private Paint levelPaint;
  private int elapsedMillis = 0;
  /**
   * One slot per 100 ms: 30 × 60 × 10 = 18000 slots for 30 minutes, plus one spare; each slot
   * holds the highest volume seen during it.
   */
  private int[] levelHistory = new int[30 * 60 * 10 + 1]; //30 min worth of samples
  private Matrix iconMatrix;
  private Bitmap iconBitmap;
  private float textX;
  private float textY;
  private int radius;
  private RectF bounds;
  /**
   * Running average of the volume, used only for the size of the drawn circle and not for silence
   * detection.
   */
  private int smoothedVolume;
  
  public static interface Recorder {
    public void cancelCountdown();
    public void prepareRecording();
    public void beginCapture();
    public int getVolume();
    public void stopRecording();
  }
  
  private Recorder recorder;
  
  public RecordButton(Context context, AttributeSet attrs) {
    super(context, attrs);
    
    circlePaint = new Paint();
    
    stopIconPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    stopIconPaint.setColor(0xffffffff);
    
    textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    textPaint.setColor(0xff333333);
    
    levelPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    levelPaint.setColor(0xffd32f2f);

    iconMatrix = new Matrix();
    setOnClickListener(this);
    iconBitmap = BitmapFactory.decodeResource(context.getResources(), R.drawable.record_icon); 
  }
  
  /**
   * Called from onDraw when the countdown ends; resetting the start time here keeps the
   * countdown's two seconds out of elapsedMillis and out of the silence timings.
   */
  private void startRecording() {
    state = State.RECORDING;
    elapsedMillis = 0;
    
    recordStartTime = System.currentTimeMillis();
    recorder.beginCapture();
  }
  
  /**
   * Changes only the drawn state; unlike stopRecording, it does not tell the recorder to stop.
   */
  public void resetToStopped() {
    state = State.STOPPED;
    invalidate();
  }
  
  public void stopRecording() {
    resetToStopped();
    if (recorder != null) {
      recorder.stopRecording();
    }
  }
  
  /**
   * Groups consecutive 100 ms slots whose peak is below 900 into millisecond spans, each closing 1
   * ms before the next loud slot; a span still open at the end runs to elapsedMillis. With
   * elapsedMillis 1000, slots 0–2 quiet and 3–9 loud, the result is one span 0–299. Returns null
   * rather than an empty list when no slot was quiet.
   */
  public List<TimeDuration> getSilentTimes() {
    List<TimeDuration> result = null;
    TimeDuration current = null;
    for (int i=0; i < elapsedMillis / 100 && i < levelHistory.length; i++) {
      if (levelHistory[i] < 900) {
        if (current == null) {
          current = new TimeDuration(100 * i, 100 * i);
          if (result == null) {
            result = new ArrayList<TimeDuration>();
          }
          result.add(current);
        }
      }
      else {
        if (current != null) {
          current.setEnd(100 * i - 1);
          current = null;
        }
      }
    }
    
    if (current != null) {
      current.setEnd(elapsedMillis);
    }
    
    return result;
  }

  @Override
  public void onClick(View v) {
    // A click during the countdown aborts it; from stopped, it clears the level history, asks the
    // recorder to prepare and starts the countdown; during recording, it stops.
    if (state == State.COUNTDOWN) {
      state = State.STOPPED;
      recorder.cancelCountdown();
    }
    else if (state != State.RECORDING){
      state = State.COUNTDOWN;
      
      for (int i=0; i < levelHistory.length; i++) {
        levelHistory[i] = 0;
      }
      recorder.prepareRecording();
      recordStartTime = System.currentTimeMillis();
      elapsedMillis = 0;
    }
    else {
      stopRecording();
    }
    invalidate();
  }
  
  @Override
  protected void onDraw(Canvas canvas) {
    super.onDraw(canvas);
    
    int x = getWidth() / 2;
    int y = getHeight() / 2;

    switch (state) {
      case STOPPED:
        circlePaint.setColor(0xfff44336);
        canvas.drawCircle(x, y, radius, circlePaint);
        
        canvas.drawBitmap(iconBitmap, iconMatrix, null);
        break;
        
      case RECORDING:
        // Elapsed time comes from the wall clock and is clamped at zero if the clock goes
        // backwards; recording stops once it reaches 30 minutes, the span covered by levelHistory.
        elapsedMillis = (int) (System.currentTimeMillis() - recordStartTime);
        if (elapsedMillis < 0) {
          elapsedMillis = 0;
        }
        
        if (elapsedMillis >= 30 * 60 * 1000) {
          stopRecording();
        }
        
        int volume = (recorder != null) ? recorder.getVolume() : 0;
        int index = elapsedMillis / 100;
        if (index >= 0 && index < levelHistory.length && volume > levelHistory[index]) {
          levelHistory[index] = volume;
        }
        
        // Levels below 900 count as silence, here as in getSilentTimes. Smoothing gives the new
        // sample two thirds of the weight: starting from 0, a volume of 3000 gives (0 + 6000) / 3
        // = 2000.
        if (volume < 900) {
          volume = 0;
        }
        smoothedVolume = (smoothedVolume + volume * 2) / 3; // so we don't animate too rapidly
        
        // A smoothed level of 20000 or more reaches half the canvas width; 10000 lands halfway
        // between the button radius and that edge.
        float v = Range2F.clampFloat(smoothedVolume / 20000f, 0f, 1f);
        float f = Range2F.remap(0f, 1f, v, radius,
            canvas.getWidth() / 2);
        f = MathF.maxFloat(f, radius);
        
        canvas.drawCircle(x, y, f, levelPaint);
        
        int w = iconBitmap.getWidth() / 4;
        canvas.drawRect(x - w, y - w, x + w, y + w, stopIconPaint);
        
        // Schedules the next frame about 50 ms later; this also paces how often the volume is
        // sampled.
        postInvalidateDelayed(50);
        break;
        
      case COUNTDOWN:
        // Counts down 2 then 1. At 1250 ms the digit is 2 − 1 = 1, the base colour is the second
        // grey and the arc sweeps 90°, and the colours swap each second. Once 2000 ms have passed,
        // this draw starts recording.
        long millis = System.currentTimeMillis() - recordStartTime;
        if (millis >= 2000L) {
          circlePaint.setColor(0xfff44336);
          canvas.drawCircle(x, y, radius, circlePaint);
          
          startRecording();
        }
        else {
          int startCounter = 2;
          int startSeconds = (int) (millis / 1000L);
          
          int [] startingColors = { 0xffcccccc, 0xffbbbbbb };
          int parity = startSeconds % 2 == 0 ? 0 : 1;
          int baseColor = startingColors[parity];
          int arcColor = startingColors[1 - parity];
          
          circlePaint.setColor(baseColor);
          canvas.drawCircle(x, y, radius, circlePaint);
          
          float arcSweep = Range2F.remap(0f, 1000f, millis % 1000L, 0f, 360f);
          circlePaint.setColor(arcColor);
          canvas.drawArc(bounds, 270f, arcSweep, true, circlePaint);
          
          int s = startCounter - startSeconds;
          canvas.drawText(String.valueOf(s), textX, textY, textPaint);
        }
        // Unlike recording, the countdown redraws continuously, with no delay.
        invalidate();
        break;
      default:
        break;
    }  
  }

  @Override
  protected void onSizeChanged(int w, int h, int oldw, int oldh) {
    super.onSizeChanged(w, h, oldw, oldh);
    
    // The digit is 80% of the icon height and is positioned from the bounds of "0" so it sits
    // centred in the view; the icon matrix centres the bitmap the same way.
    float textSize = iconBitmap.getHeight() * .8f;
    textPaint.setTextSize(textSize);
    
    int x = w / 2;
    int y = h / 2;
    
    Rect r = new Rect();
    textPaint.getTextBounds("0", 0, 1, r);
    textX = x - r.exactCenterX();
    textY = y - r.exactCenterY(); 
    
    iconMatrix.reset();
    int iconShift = -iconBitmap.getWidth() / 2;
    iconMatrix.postTranslate(iconShift, iconShift);
    iconMatrix.postTranslate(x, y);
    
    // The drawn button radius is fixed at 24 dp whatever the view size; bounds is the square the
    // countdown arc is drawn in.
    radius = (int) UnitsHelper.dpToPx(getContext(), 24f);
    bounds = new RectF(x - radius, y - radius, x + radius, y + radius);
  }
  
  public void setRecorder(Recorder recorder) {
    this.recorder = recorder;
  }
}
