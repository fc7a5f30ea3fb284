/*
 * Plays a script by drawing frames from a MovieFrameRenderer into a rectangle fitted to a
 * width-to-height ratio, and overlays a timeline, a play button and an optional share button.
 * Playback time is wall-clock time: startTime, pauseTime and resumeTime are millisecond stamps,
 * and the frame shown is the elapsed time between them. onDraw calls invalidate while playing,
 * which keeps frames coming; pause(), resume() and dragging the timeline knob only shift these
 * stamps. Nothing plays until a size is known (onSizeChanged runs createBitmaps, which also builds
 * the renderer) and restart() sets a positive startTime.
 */
package com.ixneren.common.android.video;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Paint.Style;
import android.graphics.Path;
import android.graphics.Path.Direction;
import android.graphics.Path.FillType;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;

import com.ixneren.common.android.Colors;
import com.ixneren.common.android.FpsCalculator;
import com.ixneren.common.android.UnitsHelper;
import com.ixneren.common.math.Range2F;

/**
 * A View that plays an AnimatedMovieScript inside.
 * Features: a movie timeline, a play button and an optional share button
 */
public class MoviePlayerView extends View {

  /**
   * onFrameShown is called from onDraw only while playing, not on the frame where playback
   * finishes; frameNumber is the elapsed time in milliseconds.
   */
  public interface OnDrawFrameListener {
    public void onFrameShown(MoviePlayerView playerView, int frameNumber);
  }

  /**
   * Every frameNumber passed here is a millisecond offset into the movie, computed as pauseTime
   * minus startTime.
   */
  public interface OnPlayStateChangeListener {
    void onPlayCompleted(MoviePlayerView playerView);
    void onPlayStarted(MoviePlayerView playerView);
    void onResumed(MoviePlayerView playerView);
    void onPaused(MoviePlayerView playerView, int frameNumber);
    void onSeekCompleted(MoviePlayerView playerView, int frameNumber);
  }

  private MovieFrameRenderer frameRenderer;
  private AnimatedMovieScript script;
  private RectF frameRect = new RectF();
  private float frameWidthToHeightRatio = 1.0f;
  
  private int backgroundColor = 0xFF333333;
  private Paint backgroundPaint = new Paint();
  
  private int accentColor;
  
  // millisecond time-stamps of the play start, pause and resume
  private long startTime = 0;
  /**
   * Zero means playing; any other value means paused. The end of playback also sets it, so a
   * finished movie counts as paused.
   */
  private long pauseTime = 0;
  /**
   * Nonzero only while the timeline fades out after resume(); onDraw sets it back to zero once 200
   * ms have passed.
   */
  private long resumeTime = 0;
  
  /**
   * Whether onPlayStarted has fired for the current run; restartFromOffset clears it so the next
   * run fires it again.
   */
  private boolean started = false;
  /**
   * Set once when the last frame is reached, so onPlayCompleted fires once per run; resume() and
   * restartFromOffset clear it.
   */
  private boolean ended = false;

  private Bitmap playButtonBitmap;
  private Bitmap playButtonPressedBitmap;
  private Bitmap shareButtonBitmap;
  private Bitmap sharePressedBitmap;
  
  /**
   * Left and top edges, in view pixels, of the button bitmaps; createBitmaps sets them and both
   * onDraw and the touch hit tests read them.
   */
  private int playButtonLeft;
  private int shareButtonLeft;
  private int buttonsTop;
  
  /**
   * 48 dp; the full height of the shown timeline and the width of the knob's touch box.
   */
  private int buttonSize;
  private float largeKnobRadius;
  private float smallKnobRadius;
  private float timelineHeight;
  
  private Paint timelinePaint = new Paint(Paint.ANTI_ALIAS_FLAG);

  private OnClickListener shareClickListener = null;
  
  private OnDrawFrameListener drawFrameListener;
  private OnPlayStateChangeListener playStateListener;
  
  /**
   * The control that the current gesture started on; ACTION_UP always resets it to NONE.
   */
  private TouchState touchState = TouchState.NONE;
  /**
   * Gap between the finger and the left edge of the knob's touch box at ACTION_DOWN, so the knob
   * does not jump to the finger when dragging starts.
   */
  private float dragOffset;

  private boolean pauseEnabled = true;
  private int gravity = Gravity.CENTER;
  private boolean showTimeLine = true;
  private int frameBackgroundColor = Color.BLACK;

  private boolean showButtonsAtEnd = false;

  public MoviePlayerView(Context context, AttributeSet attr) {
    super(context, attr);
    init(context);
  }

  /**
   * Draws a filled circle and the given shape in the given color on the bitmap,
   * then draws the shape again in translucent white.
   */
  private void drawButton(Bitmap bm, Path path, Paint paint, int color) {
    Canvas canvas = new Canvas(bm);
    // The circle radius is 44% of the bitmap width, leaving a margin; a 100 px bitmap gets a
    // radius of 44 centred at (50, 50).
    float factor = bm.getWidth() * 0.44f;

    paint.setStyle(Style.FILL);
    paint.setColor(color);

    canvas.drawCircle(bm.getWidth() * 0.5f, bm.getHeight() * 0.5f, factor, paint);
    // The shape is filled in the button colour and then again in white at 0xc0 alpha, so the icon
    // shows as a light shape on the circle.
    canvas.drawPath(path, paint);
    paint.setColor(0xc0ffffff);
    canvas.drawPath(path, paint);
  }

  private void init(Context context) {
    buttonSize = (int) UnitsHelper.dpToPx(context, 48);
    largeKnobRadius = UnitsHelper.dpToPx(context, 18);
    smallKnobRadius = UnitsHelper.dpToPx(context,  6);
    timelineHeight = UnitsHelper.dpToPx(context,  3);
    
    new FpsCalculator(context);

    backgroundPaint.setColor(backgroundColor);
    backgroundPaint.setStyle(Style.FILL);
    
    accentColor = Colors.getAccentColor(context);
  }

  private void createBitmaps(){
    // Runs first because the button size, the positions and the renderer size all come from
    // frameRect.
    computeFrameRect();

    // The larger of a quarter of the frame width and a fifth of its height; a 400x300 frame gives
    // max(100, 60) = 100.
    int size = Math.max((int) (frameRect.width() * 0.25f), (int) (frameRect.height() * 0.2f));
    playButtonBitmap = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888);
    playButtonPressedBitmap = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888);

    // The triangle is inset by 33% of size and shifted right by 5%; for size 100 its corners are
    // (38, 33), (72, 50) and (38, 67).
    int offset = (int) (size * 0.33f);
    float offsetSelected = size * 0.05f;

    //draw play icon:
    Path path = new Path();
    path.moveTo(offsetSelected + offset, offset);
    path.lineTo((size - offset) + offsetSelected, size / 2);
    path.lineTo(offsetSelected + offset, (size - offset));
    path.close();

    Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    drawButton(playButtonBitmap, path, paint, 0x80333333);
    drawButton(playButtonPressedBitmap, path, paint, accentColor);

    // The cast applies to top + bottom before the halving, which centres the buttons vertically on
    // the frame.
    buttonsTop = (int) (frameRect.top + frameRect.bottom) / 2 - (size / 2);

    // Share bitmaps are built only when a listener is already set at this point;
    // setOnShareClickListener does not rebuild them, so the listener must be set before the view
    // gets a size or before another call that rebuilds.
    if (shareClickListener != null) {
      shareButtonBitmap = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888);
      sharePressedBitmap = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888);

      // Three small circles (one left-centre, one upper-right, one lower-right) joined by two thin
      // quads that are 2 * lineLength tall at each end.
      Path sharePath = new Path();
      sharePath.setFillType(FillType.WINDING);
      float circleRadius = size * 0.06f;

      float rightToCircle = size * 0.32f;
      float xCircle2 = size * 0.62f;
      float yCircle2 = size * 0.35f;
      float yCircle3 = size - yCircle2;

      float lineLength = size * 0.02f;
      float yLeft = (size * 0.5f) - lineLength;
      float yRight1 = yCircle2 - lineLength;

      sharePath.addCircle(rightToCircle, size * 0.5f, circleRadius, Direction.CW);
      sharePath.addCircle(xCircle2, yCircle2, circleRadius, Direction.CW);
      sharePath.addCircle(xCircle2, yCircle3, circleRadius, Direction.CW);

      sharePath.moveTo(rightToCircle, yLeft);
      sharePath.lineTo(xCircle2, yRight1);
      sharePath.lineTo(xCircle2, yCircle2 + lineLength);
      sharePath.lineTo(rightToCircle, (size * .5f) + lineLength);
      sharePath.close();

      sharePath.moveTo(rightToCircle, yLeft);
      sharePath.lineTo(xCircle2, yCircle3 - lineLength);
      sharePath.lineTo(xCircle2, yCircle3 + lineLength);
      sharePath.lineTo(rightToCircle, (size * .5f) + lineLength);
      sharePath.close();

      drawButton(shareButtonBitmap, sharePath, paint, 0x80333333);
      drawButton(sharePressedBitmap, sharePath, paint, accentColor);

    }

    int centerX = (int) (frameRect.left + frameRect.right) / 2;

    // With no share button the play button is centred. Otherwise the two buttons sit 0.2 * size
    // apart; for size 100 and centreX 200, play covers 90 to 190 and share covers 210 to 310.
    if (shareButtonBitmap == null) {
      playButtonLeft = centerX - (size / 2);
    } else {
      playButtonLeft = centerX - (int) (size * 1.1f);
      shareButtonLeft = centerX + (int) (size * 0.1f);
    }

    // The renderer is rebuilt at the frame size on every call, so a change in size, ratio or
    // gravity also gets a renderer of the matching size.
    if (script != null) {
      frameRenderer = new MovieFrameRenderer(getContext(), (int) frameRect.width(), (int) frameRect.height(), script,
          MovieFrameRenderer.Quality.LOW_AND_FAST);
      frameRenderer.setBackgroundColor(frameBackgroundColor);
    }
  }

  /**
   * Buttons show only while paused, stay hidden after the end unless showButtonsAtEnd is set, and
   * are hidden during a knob drag.
   */
  private boolean shouldShowButtons() {
    if (pauseTime == 0) {
      return false;
    }

    if (ended && !showButtonsAtEnd) {
      return false;
    }

    return touchState != TouchState.SLIDER;
  }

  /**
   * Finds the largest rectangle of the ratio that fits the view. For a 1000x1000 view with ratio 2
   * the height becomes 500 and the width stays 1000; with CENTER_VERTICAL its top is 250.
   */
  public void computeFrameRect() {
    int width = getWidth();
    int height = getHeight();

    //compute what width and height should be according to width and height and ratio
    if (height > width / frameWidthToHeightRatio) {
      height = (int) (width / frameWidthToHeightRatio);
    } else if (width > height * frameWidthToHeightRatio) {
      width = (int) (height * frameWidthToHeightRatio);
    }

    // Any horizontal gravity other than CENTER_HORIZONTAL puts the frame at the left edge; the
    // vertical case works the same way for the top.
    if((gravity & Gravity.HORIZONTAL_GRAVITY_MASK) == Gravity.CENTER_HORIZONTAL){
      frameRect.left = (getWidth() - width) / 2;
    } else {
      frameRect.left = 0;
    }
    frameRect.right = frameRect.left + width;

    if((gravity & Gravity.VERTICAL_GRAVITY_MASK) == Gravity.CENTER_VERTICAL){
      frameRect.top = (getHeight() - height) / 2;
    } else {
      frameRect.top = 0;
    }
    frameRect.bottom  = frameRect.top + height;
  }

  public boolean isPaused() {
    return pauseTime != 0;
  }

  /**
   * Returns at once if already paused, so the listener hears each pause only once.
   */
  public void pause() {
    if (isPaused()) {
      return;
    }

    pauseTime = System.currentTimeMillis();

    if (playStateListener != null) {
      playStateListener.onPaused(MoviePlayerView.this, (int) (pauseTime - startTime));
    }

    //remove keep screen on
    setKeepScreenOn(false);
    invalidate();
  }

  public void resume() {
    if (!isPaused()) {
      return;
    }

    // If starting to resume after the animation is done, return it to the beginning
    if(pauseTime - startTime >= getDuration()){
      restart();
      return;
    }

    long now = System.currentTimeMillis();
    // Moves startTime forward by the time spent paused, which keeps the elapsed time unchanged:
    // start 1000 and pause 4000 (3000 elapsed), then resume at 9000, gives startTime 6000 and
    // still 3000 elapsed.
    startTime = now - (pauseTime-startTime);
    resumeTime = now;

    if (playStateListener != null) {
      playStateListener.onResumed(MoviePlayerView.this);
    }

    pauseTime = 0;
    ended = false;
    setKeepScreenOn(true);
    invalidate();
  }

  protected long getDuration(){
    return frameRenderer != null ? frameRenderer.getDuration() : 0L;
  }

  public int getFrameHeight() {
    return (int) frameRect.height();
  }

  public int getFrameLeft() {
    return (int) frameRect.left;
  }

  public int getFrameTop() {
    return (int) frameRect.top;
  }

  public int getFrameWidth() {
    return (int) frameRect.width();
  }

  int getMovieHeight() {
    return (int) frameRect.height();
  }

  int getMovieWidth() {
    return (int) frameRect.width();
  }

  public void restart() {
    restartFromOffset(0);
  }

  /**
   * A positive offset puts startTime in the future, so onDraw holds frame 0 until that moment.
   * Once the time is reached, onDraw moves startTime to the current time, so a negative offset
   * does not skip ahead.
   */
  public void restartFromOffset(int offsetMs) {
    startTime = System.currentTimeMillis() + offsetMs;
    pauseTime = 0;
    resumeTime = 0;
    started = false;
    ended = false;

    if (frameRenderer != null) {
      frameRenderer.release();
    }

    invalidate();
    setKeepScreenOn(true);
  }

  @Override
  protected void onDraw(Canvas canvas) {
    super.onDraw(canvas);

    int w = getWidth();
    int h = getHeight();

    // A transparent background skips the fill and lets whatever is behind the view show through
    // around the frame.
    if (backgroundPaint.getColor() != Color.TRANSPARENT) {
      canvas.drawRect(0, 0, w,h, backgroundPaint);
    }

    long now = System.currentTimeMillis();

    // No movie, timeline or buttons are drawn until a renderer exists and restartFromOffset has
    // set startTime.
    if(frameRenderer!=null && startTime > 0) {

      float timeLineAlpha = 0f;
      boolean finishedPlaying = false;

      long timePassed;
      // While paused the elapsed time stays frozen at the pause moment.
      if(pauseTime==0){
        timePassed = now-startTime;
      } else {
        timePassed = pauseTime-startTime;
      }

      if(timePassed>=0){
        // On the first draw at or after the start moment, startTime moves to now so counting
        // begins with an actual frame, and onPlayStarted fires. A negative elapsed time (start
        // still ahead) shows frame 0.
        if(!started && pauseTime == 0){
          started = true;
          startTime = now;
          if(playStateListener !=null) {
            playStateListener.onPlayStarted(MoviePlayerView.this);
          }
          timePassed = 0;
        }
      } else {
        timePassed = 0;
      }

      // While playing, invalidate requests the next draw, which is the playback loop; once the
      // duration is reached the time clamps to the last millisecond and ended is set only once.
      if (pauseTime == 0) {
        if (timePassed < frameRenderer.getDuration()) {

          invalidate();

        } else {
          // finished playing
          timePassed = frameRenderer.getDuration() - 1;

          if (!ended) {
            finishedPlaying = true;
            ended = true;
          }
        }
      }

      // Elapsed time clamped to the last millisecond; with a duration of 5000, an elapsed 7000
      // gives 4999.
      long frameNumber = Math.min(timePassed, frameRenderer.getDuration() - 1);
      Bitmap bm = frameRenderer.renderFrame(frameNumber);

      if (bm != null) {
        canvas.drawBitmap(bm, frameRect.left, frameRect.top, null);
      }

      int FADE_TIME = 160;
      int RESUME_FADE_TIME = 200;

      // The timeline fades in over 160 ms after a pause, asking for redraws until the fade is
      // done, and fades out over 200 ms after a resume; 80 ms after a pause the alpha is 0.5.
      if (pauseTime != 0) {

        int timeFromPause = (int) (now - pauseTime);
        if (timeFromPause < FADE_TIME) {
          timeLineAlpha = Range2F.remap(0, FADE_TIME, timeFromPause, 0, 1);
          invalidate();
        } else {
          timeLineAlpha = 1;
        }
      } else if (resumeTime != 0) {

        int timeFromResume = (int) (now - resumeTime);
        if (timeFromResume < RESUME_FADE_TIME) {
          timeLineAlpha = Range2F.remap(0, RESUME_FADE_TIME, timeFromResume, 1, 0);
        } else {
          resumeTime = 0;
          timeLineAlpha = 0;
        }
      }

      // The margin grows with alpha up to half of buttonSize on each side. With width 400,
      // buttonSize 100, alpha 1 and frame 2500 of 5000, the fill is (400 - 100) * 0.5 = 150 and
      // the knob sits at left + 50 + 150.
      float timeLineSize = buttonSize * timeLineAlpha;
      float timeLineMargin = timeLineSize * 0.5f;
      float timeLineFillWidth = (frameRect.width() - (timeLineSize)) * frameNumber / frameRenderer.getDuration();

      float fromBottomShown = frameRect.bottom - (buttonSize * 0.5f);
      // Centre line of the thin bar when hidden versus half a button above the frame bottom when
      // shown; alpha moves the bar between the two.
      float fromBottomHidden = frameRect.bottom -(timelineHeight * 0.5f);

      // y coordinates of the center of the timeline
      float timeLineTop = Range2F.remap(0, 1, timeLineAlpha, fromBottomHidden, fromBottomShown);

      if(showTimeLine){
        float actualTimelineTop = timeLineTop - (timelineHeight * 0.5f);
        // paint the unfilled timeline with semi-transparent gray
        timelinePaint.setColor(0xd0808080);
        timelinePaint.setStyle(Style.FILL);
        canvas.drawRect(frameRect.left + timeLineMargin, actualTimelineTop, frameRect.right - timeLineMargin, actualTimelineTop + timelineHeight, timelinePaint);

        // paint the filled part of the timeline with the accent color
        timelinePaint.setColor(accentColor);
        canvas.drawRect(frameRect.left + timeLineMargin, actualTimelineTop,
            frameRect.left + timeLineMargin + timeLineFillWidth, actualTimelineTop + timelineHeight, timelinePaint);

        if (timeLineAlpha > 0) {
          float sliderCenterX = frameRect.left + timeLineMargin + timeLineFillWidth;

          if (touchState == TouchState.SLIDER) {
            // The paint still holds the accent colour here, so the knob is a translucent halo
            // (brighter while dragging) with a solid inner dot.
            timelinePaint.setAlpha(192);
          } else {
            timelinePaint.setAlpha(128);
          }

          canvas.drawCircle(sliderCenterX, timeLineTop,
              largeKnobRadius * timeLineAlpha, timelinePaint);

          timelinePaint.setAlpha(255);
          canvas.drawCircle(sliderCenterX, timeLineTop,
              smallKnobRadius * timeLineAlpha, timelinePaint);
        }
      }

      if (shouldShowButtons()) {

        // The unpressed buttons fade in with the timeline by reusing timelinePaint at the scaled
        // alpha; at full alpha a null paint draws them opaque.
        Paint paint = null;
        if (timeLineAlpha < 1) {
          paint = timelinePaint;
          paint.setAlpha((int) Range2F.remap(0, 1, timeLineAlpha, 0, 255));
        }

        // pressed buttons are drawn without fading
        if (touchState == TouchState.PLAY && playButtonPressedBitmap != null) {
          canvas.drawBitmap(playButtonPressedBitmap, playButtonLeft, buttonsTop, null);
        } else if (playButtonBitmap != null) {
          canvas.drawBitmap(playButtonBitmap, playButtonLeft, buttonsTop, paint);
        }

        if (touchState == TouchState.SHARE && sharePressedBitmap != null) {
          canvas.drawBitmap(sharePressedBitmap, shareButtonLeft, buttonsTop, null);
        } else if (shareButtonBitmap != null) {
          canvas.drawBitmap(shareButtonBitmap, shareButtonLeft, buttonsTop, paint);
        }
      }

      // Setting pauseTime puts the finished player into the paused state, so the timeline fades in
      // and the buttons can show; invalidate starts that fade.
      if (finishedPlaying) {
        setKeepScreenOn(false);

        pauseTime = System.currentTimeMillis();

        invalidate();

        if (playStateListener != null) {
          playStateListener.onPlayCompleted(MoviePlayerView.this);
        }
      }

      if (drawFrameListener != null && !finishedPlaying && !isPaused()) {
        drawFrameListener.onFrameShown(this, (int) frameNumber);
      }
    }
  }

  @Override
  protected void onSizeChanged(int w, int h, int oldw, int oldh) {
    super.onSizeChanged(w, h, oldw, oldh);

    // A zero size would give empty bitmaps, so building waits for a real size.
    if (w == 0 || h == 0){
      return;
    }

    createBitmaps();
  }

  @Override
  public boolean onTouchEvent(MotionEvent event) {
    final int actionCode = event.getActionMasked();
    final float x = event.getX();
    final float y = event.getY();

    if (actionCode == MotionEvent.ACTION_DOWN) {
      // A touch outside the frame is consumed only when the background is not transparent, letting
      // touches pass to views behind a transparent player.
      if (!frameRect.contains(x, y)){
        return backgroundColor != Color.TRANSPARENT;
      }

      // While playing, any tap inside the frame pauses playback when pausing is enabled, and is
      // consumed either way.
      if (pauseTime == 0) {
        if (pauseEnabled) {
          pause();
          invalidate();
        }
        return true;
      }

      if (shouldShowButtons()) {
        // A tap inside the button row that misses both buttons is still consumed and does not
        // reach the timeline test below.
        if (y >= this.buttonsTop && y < this.buttonsTop + playButtonBitmap.getHeight()) {

          if (x>=this.playButtonLeft && x < this.playButtonLeft + playButtonBitmap.getWidth()) {
            touchState = TouchState.PLAY;
            invalidate();
            return true;
          }

          if (shareButtonBitmap != null && x >= this.shareButtonLeft && x < this.shareButtonLeft + shareButtonBitmap.getWidth()) {
            touchState = TouchState.SHARE;
            invalidate();
            return true;
          }

          return true;
        }
      }

      // The knob's touch box starts at a position mapped over [left, right - buttonSize] and is
      // buttonSize wide. For duration 5000, time 2500, left 0, width 400 and buttonSize 100 it
      // covers 150 to 250, centred on the knob drawn at 200.
      if (showTimeLine && y >= frameRect.bottom - buttonSize && pauseTime > 0) {
        //test for seek movement
        float fullDuration = frameRenderer.getDuration();
        float currentTime = pauseTime - startTime;

        float sliderLeftBarrier = frameRect.left;
        float sliderRightBarrier = frameRect.left + frameRect.width() - buttonSize;
        float sliderCenterX = Range2F.remap(0, fullDuration, currentTime, sliderLeftBarrier, sliderRightBarrier);

        if (x >= sliderCenterX && x <= sliderCenterX + buttonSize) {
          dragOffset = x - sliderCenterX;
          touchState = TouchState.SLIDER;
          invalidate();
          return true;
        }
      }
      return true;


    } else if (actionCode == MotionEvent.ACTION_MOVE) {

      if (touchState == TouchState.SLIDER) {
        //time-based seek movement

        if(frameRenderer==null){
          return true;
        }

        float leftBarrier = frameRect.left;
        float rightBarrier = frameRect.left + frameRect.width() - buttonSize;
        float fullDuration = frameRenderer.getDuration();

        // Inverts the mapping above, clamps to the duration, skips the very end and snaps down to
        // 50 ms (2537 becomes 2500); seeking moves startTime while pauseTime stays put.
        float rawTime = (int) Range2F.remap(leftBarrier, rightBarrier, x - dragOffset, 0, fullDuration);

        float boundTime = Range2F.clampFloat(rawTime, 0, frameRenderer.getDuration());
        int seekTime = (int) boundTime;
        if (seekTime < frameRenderer.getDuration()) {
          // snap time to 50 ms:
          int mod50 = 50;
          int moveTime = (seekTime / mod50) * mod50;

          if (pauseTime - startTime != moveTime) {
            startTime = pauseTime - moveTime;
            invalidate();
          }
        }
        return true;
      }

    } else if (actionCode == MotionEvent.ACTION_UP) {
      // The play and share actions fire only if the finger is released over the same button it
      // pressed.
      if (touchState == TouchState.PLAY) {
        if (y >= this.buttonsTop && y < this.buttonsTop + playButtonBitmap.getHeight()) {
          if (x>=this.playButtonLeft && x < this.playButtonLeft + playButtonBitmap.getWidth()) {
            resume();
          }
        }
      }

      if (touchState == TouchState.SHARE) {
        if (y >= this.buttonsTop && y < this.buttonsTop + this.shareButtonBitmap.getHeight()) {
          if (x >= this.shareButtonLeft && x < this.shareButtonLeft + this.shareButtonBitmap.getWidth()) {
            shareClickListener.onClick(MoviePlayerView.this);
          }
        }
      }

      if (touchState == TouchState.SLIDER) {
        if(playStateListener!=null){
          playStateListener.onSeekCompleted(MoviePlayerView.this, (int) (pauseTime-startTime));
        }
      }

      // done tracking, set touchstate to none
      touchState = TouchState.NONE;
      invalidate();
    }
    return true;
  }

  /**
   * The timeline uses the new colour on its next draw, but the pressed-button bitmaps keep the old
   * one until createBitmaps runs again.
   */
  public void setAccentColor(int accentColor) {
    this.accentColor = accentColor;
  }

  @Override
  public void setBackgroundColor(int color) {
    super.setBackgroundColor(color);
    // Kept in a field as well because onTouchEvent checks it for transparency to decide whether
    // outside touches are consumed.
    backgroundColor = color;
    backgroundPaint.setColor(backgroundColor);
  }

  public void setFrameBackgroundColor(int frameBackgroundColor) {
    this.frameBackgroundColor = frameBackgroundColor;
    if(frameRenderer!=null){
      frameRenderer.setBackgroundColor(frameBackgroundColor);
    }
  }
  

  public void setFrameWidthToHeightRatio(float frameWidthToHeightRatio) {
    this.frameWidthToHeightRatio = frameWidthToHeightRatio;

    // Before layout there is nothing to rebuild; onSizeChanged will build with the new ratio.
    if (getWidth() > 0 && getHeight() > 0) {
      createBitmaps();
    }
  }

  /**
   * Set the gravity used when the View aspect ration is not the same as the frame ratio.
   * Supported gravities: CENTER, CENTER_HORIZONTAL and CENTER_VERTICAL.
   * Default value: Gravity.CENTER
   */
  public void setGravity(int gravity){
    this.gravity = gravity;

    if(getWidth()>0 && getHeight() > 0){
      // The frame moves, so the bitmaps, button positions and renderer are rebuilt.
      createBitmaps();
      invalidate();
    }
  }
  
  public void setOnDrawFrameListener(OnDrawFrameListener drawFrameListener) {
    this.drawFrameListener = drawFrameListener;
  }
  
  public void setOnPlayStateChangeListener(OnPlayStateChangeListener playStateListener) {
    this.playStateListener = playStateListener;
  }
  
  /**
   * Add a listener for the share button click.
   * If this listener is not set to a non-null value, there will be no share button.
   * 
   * @param listener the click listener
   */
  public void setOnShareClickListener(OnClickListener listener){
    shareClickListener = listener;
  }

  public void setPauseEnabled(boolean pauseEnabled) {
    this.pauseEnabled = pauseEnabled;
    invalidate();
  }

  public void setScript(AnimatedMovieScript script) {
    this.script = script;

    // Before layout frameRect is still empty, so the renderer is left to createBitmaps; this does
    // not restart playback.
    if (getWidth() > 0 && getHeight() > 0) {
      frameRenderer = new MovieFrameRenderer(getContext(), (int) frameRect.width(), (int) frameRect.height(), script
          , MovieFrameRenderer.Quality.LOW_AND_FAST);
      frameRenderer.setBackgroundColor(frameBackgroundColor);
      invalidate();
    }
  }

  /**
   * Read by shouldShowButtons on the next draw; no redraw is requested here.
   */
  public void setShowButtonsAtEnd(boolean showButtonsAtEnd) {
    this.showButtonsAtEnd = showButtonsAtEnd;
  }

  public void setShowTimeLine(boolean showTimeLine) {
    this.showTimeLine = showTimeLine;
  }

  /**
   * NONE when no gesture is tracked; the other values name the control the touch began on.
   */
  private enum TouchState {
    NONE, PLAY, SHARE, SLIDER;
  }
}
