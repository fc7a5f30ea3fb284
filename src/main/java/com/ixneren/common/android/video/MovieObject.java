package com.ixneren.common.android.video;

import android.graphics.Camera;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.view.animation.Interpolator;
import android.view.animation.LinearInterpolator;

import com.ixneren.common.math.Range2F;

import java.util.List;

/**
 * Base for an animated element of a movie, active in the half-open window [startTime, endTime).
 * Each animated property has a start and an end value, and draw() blends them by the fraction of
 * the window that has passed.
 */
public abstract class MovieObject implements Cloneable {
  
  /**
   * These are static and shared by every instance, so draw() must not run for two objects at once.
   * Subclasses must not keep the matrix passed to them beyond the call.
   */
  private static android.view.animation.Interpolator linearInterpolator = new LinearInterpolator();
  private static Matrix matrix = new Matrix();
  private static final Camera camera = new Camera();
	private static final Matrix tempMatrix = new Matrix();
  
  private int startTime;
  private int endTime;

  /**
   * scaleX is the base scale for both axes. scaleY is only a multiplier applied on top of it for
   * the vertical axis.
   */
  private float scaleXStart = 0.5f;
  private float scaleXEnd = 0.5f;
  private float scaleYStart = 1f;
  private float scaleYEnd = 1f;
  private Interpolator scaleXInterpolator = linearInterpolator;

  private float startX = 0.5f;
  private float endX = 0.5f;
  private float startY = 0.5f;
  private float endY = 0.5f;
  private Interpolator positionInterpolator = linearInterpolator;
  
  private float alphaStart = 1f;
  private float alphaEnd = 1f;
  private Interpolator alphaInterpolator = linearInterpolator;
  
  private float rotationStart = 0f;
  private float rotationEnd = 0f;
  private float pivotX = 0f;
  private float pivotY = 0f;
  private float rotationYStart = 0f;
  private float rotationYEnd = 0f;
  /**
   * Fields initialize in declaration order, so this takes the linear interpolator already held by
   * alphaInterpolator. It also drives the Y-axis rotation.
   */
  private Interpolator rotationInterpolator = alphaInterpolator;
  
  private boolean flipped = false;
  
  private List<MovieObject> children = null;

  /**
   * Negative times are raised to 0. If the end is not after the start, the object is never active
   * and draw() does nothing.
   */
  MovieObject(int startTime, int endTime) {
    this.startTime = Math.max(0, startTime);
    this.endTime = Math.max(0, endTime);
  }

  /**
   * Draws the current frame at the specified canvas
   */
  public void draw(Canvas canvas, long timeMillis, boolean highQuality) {
    // Returning here keeps the division below away from a zero or negative duration. Being active
    // implies startTime <= time < endTime, so timeFraction is in [0, 1).
    if (!isActiveAt(timeMillis)) {
      return;
    }
    
    // The matrix is shared, so it is cleared before the subclass writes its base transform.
    matrix.reset();
    int duration = endTime - startTime;
    int mobileTime = (int) (timeMillis - startTime);
    float timeFraction = (float) mobileTime / (float) duration;
    
    // The subclass transform comes first. Everything after is appended with post* calls, so it
    // applies on top of it.
    applyMatrix(matrix);

    float xScale = scaleXStart;
    float yScale = xScale;
    // Interpolation is skipped when neither scale is animated, and both axes then use scaleXStart.
    if (scaleXEnd != scaleXStart || scaleYStart != 1f || scaleYEnd != 1f) {
      float scaleXTimeFraction = scaleXInterpolator.getInterpolation(timeFraction);
      
      if(scaleXEnd !=scaleXStart){
        xScale=Range2F.remap(0f, 1f, scaleXTimeFraction, scaleXStart, scaleXEnd);
      }
      
      if(scaleYStart != 1f || scaleYEnd != 1f){
        // The vertical multiplier follows linear time, not scaleXInterpolator. Example: xScale 0.5
        // and a Y range of 1 to 2 at timeFraction 0.5 gives yScale 0.5 * 1.5 = 0.75.
        float scaleYForThisFrame = Range2F.remap(0f, 1f, timeFraction, scaleYStart, scaleYEnd);
        yScale = xScale * scaleYForThisFrame;
      } else {
        yScale = xScale;
      }
      
    }

    //Scaling for flipping
    xScale = flipped ? -xScale : xScale;
    
    // Only x may be negated by the flip, so the mirror is horizontal and y keeps its sign.
    matrix.postScale(xScale, yScale);

    // drawContent sees the matrix with base transform, scale and flip only. Rotation and
    // translation are added afterwards and reach only onFrame.
    drawContent(canvas, matrix);
    
    float rotationForThisFrame = rotationStart;
    if(rotationEnd != rotationStart){
    	float rotationLinearTimeFraction = rotationInterpolator.getInterpolation(timeFraction);
    	rotationForThisFrame=Range2F.remap(0f, 1f, rotationLinearTimeFraction, rotationStart, rotationEnd);
    }
    
    // Pivot (0, 0) rotates about the origin. Any other pivot is a fraction of the canvas, e.g. 0.5
    // on a 1080 px wide canvas is x = 540.
    if (rotationForThisFrame != 0f) {
      if(pivotX==0f && pivotY==0f){    
        matrix.postRotate(rotationForThisFrame);
      } else {
        matrix.postRotate(rotationForThisFrame, pivotX * canvas.getWidth(), pivotY * canvas.getHeight());
      }
    }
    
    // Uses the same interpolator as the in-plane rotation.
    if(rotationYStart != 0f || rotationYEnd != 0f){
    	
    	float rotationYForThisFrame = Range2F.remap(0f, 1f, rotationInterpolator.getInterpolation(timeFraction), rotationYStart, rotationYEnd);
    	
    	// save and restore leave the shared camera unchanged for the next draw.
    	camera.save();
    	// Pushes the camera back by |sin(angle)| of half the canvas width, so the edge turned
    	// toward the viewer does not grow too large. On a 1080 px canvas this is 0 at 0 degrees,
    	// 270 px at 30 degrees and 540 px at 90 degrees.
    	float zPanning = Math.abs((float)Math.sin(Math.toRadians(rotationYForThisFrame))) * (canvas.getWidth() * 0.5f);
    	camera.translate(0f, 0f, zPanning);
    	camera.rotateY(rotationYForThisFrame);
    	camera.getMatrix(tempMatrix);
    	camera.restore();
    	matrix.postConcat(tempMatrix);
    }


    // Translation is appended after scaling and rotation, so those act about the object's own
    // origin. The object is then moved to a position given as a canvas fraction (0.5 on 1080 px is
    // 540 px).
    float xTranslateForThisFrame = startX;
    if(endX!=startX){
      xTranslateForThisFrame = Range2F.remap(0f, 1f, positionInterpolator.getInterpolation(timeFraction), startX, endX);
    }
    float yTranslateForThisFrame = startY;
    if(endY!=startY){
      yTranslateForThisFrame = Range2F.remap(0f, 1f, positionInterpolator.getInterpolation(timeFraction), startY, endY);
    }
    matrix.postTranslate(xTranslateForThisFrame*canvas.getWidth(), yTranslateForThisFrame*canvas.getHeight());


    // This alpha is not put into the matrix; it is only handed to onFrame. It is clamped to [0, 1]
    // only when animated, so a constant alpha above 1 passes unchanged. Example: a range of 0.5 to
    // 2 at half time gives 1.25, clamped to 1.
    float alphaForThisFrame = alphaStart;
    if(alphaEnd!=alphaStart){
      alphaForThisFrame = Range2F.remap(0f, 1f, alphaInterpolator.getInterpolation(timeFraction), alphaStart, alphaEnd);
      alphaForThisFrame = Range2F.clampFloat(alphaForThisFrame, 0f,1f);
    }
    
    onFrame(canvas, timeFraction, matrix, alphaForThisFrame, highQuality);
  }
  
  /**
   * @return the end time of this object
   */
  public int getEndTime() {
    return endTime;
  }

  /**
   * @return the start time of this object
   */
  public int getStartTime() {
    return startTime;
  }
  
  /**
   * @return true if the object is static
   */
  public boolean isStatic(){
    // Compares start and end values only; the flip and the interpolators do not count.
    return startX==endX
        && startY==endY
        && alphaStart==alphaEnd
        && rotationStart==rotationEnd
        && rotationYStart==rotationYEnd
        && scaleXStart==scaleXEnd
        && scaleYStart==scaleYEnd;
  }

  /**
   * Checks if the object is active at the passed time point
   * @param timeMs the time point to test in millis
   * @return true if the object is active 
   */
  public boolean isActiveAt(long timeMs) {
    // Half-open: active at startTime, no longer active at endTime.
    return timeMs>=startTime && timeMs < endTime;
  }
  
  /**
   * Every setter repeats itself on each child, so children always carry the parent's values.
   */
  public MovieObject setAlpha(float alpha){
    this.alphaStart = alpha;
    this.alphaEnd = alpha;
    
    if(children!=null){
      for(MovieObject child : children){
        child.setAlpha(alpha);
      }
    }
    
    return this;
  }
  
  /**
   * Sets the alpha of the object for the duration of the movie, over a time period.
   * 
   * @param start starting alpha
   * @param end ending alpha
   * @return self
   */
  public MovieObject setAlphaRange(float start, float end){
    this.alphaStart = start;
    this.alphaEnd = end;
    
    if(children!=null){
      for(MovieObject child : children){
        child.setAlphaRange(start, end);
      }
    }
    
    return this;
  }
  
  /**
   * Flips the object horizontally. (does not flip vertically)
   * 
   * @param flipped true to flip the object
   */
  public void setFlipped(boolean flipped) {
    this.flipped = flipped;
    if(children!=null){
      for(MovieObject child: children){
        child.setFlipped(flipped);
      }
    }
  }

  /**
   * Sets the position of the object for the duration of the movie.
   * position values are represented by numbers between 0 and 1,
   * where 0f corresponds to left or top and 1f corresponds to right or bottom.
   * 
   * @param x x-coordinate of object
   * @param y y-coordinate of object
   * @return this object
   */
  public MovieObject setPosition(float x, float y){
    this.startX = x;
    this.endX = x;
    this.startY = y;
    this.endY = y;
    
    if(children!=null){
      for (MovieObject child : children) {
        child.setPosition(x, y);
      }
    }
    
    return this;
  }
  
  /**
   * Sets the position of the object for a movie section.
   * position values are represented by numbers between 0 and 1,
   * where 0f corresponds to left or top and 1f corresponds to right or bottom.
   * 
   * @param startX x-coordinate of object at movie section start
   * @param startY y-coordinate of object at movie section start
   * @param endX x-coordinate of object at movie section end
   * @param endY y-coordinate of object at movie section end
   * @return this object
   */
  public MovieObject setPositionRange(float startX, float startY, float endX, float endY){
    // Keeps the current positionInterpolator.
    this.startX = startX;
    this.startY = startY;
    this.endX = endX;
    this.endY = endY;

    if(children!=null){
      for (MovieObject child : children) {
        child.setPositionRange(startX, startY, endX, endY);
      }
    }

    return this;
  }

  /**
   * Sets the position of the object for a movie section, with optional interpolation.
   * position values are represented by numbers between 0 and 1,
   * where 0f corresponds to left or top and 1f corresponds to right or bottom.
   * 
   * @param startX x-coordinate of object at movie section start
   * @param startY y-coordinate of object at movie section start
   * @param endX x-coordinate of object at movie section end
   * @param endY y-coordinate of object at movie section end
   * @param interpolation interpolation algorithm for motion animation
   * @return this object
   */
  public MovieObject setPositionRangeWithInterpolator(float startX, float startY, float endX, float endY, Interpolator interpolation){
    this.startX = startX;
    this.startY = startY;
    this.endX = endX;
    this.endY = endY;
    this.positionInterpolator = interpolation;

    if(children!=null){
      for (MovieObject child : children) {
        child.setPositionRangeWithInterpolator(startX, startY, endX, endY, interpolation);
      }
    }

    return this;
  }
  
 
  /**
   * Sets the rotation in degrees of the object for the duration of the object's presence on screen.
   * 
   * @param degrees the rotation in degrees
   * @return self
   */  
  public MovieObject setRotation(float degrees){
    this.rotationStart = degrees;
    this.rotationEnd = degrees;
    
    if(children!= null){
      for(MovieObject child : children){
        child.setRotation(degrees);
      }
    }
    
    return this;
  }
  
  /**
   * Sets the rotation in degrees of the object over the duration of the object's presence on screen.
   * 
   * @param start the starting rotation
   * @param end the ending rotation
   * @return self
   */
  public MovieObject setRotationRange(float start, float end){
    // Keeps the current rotationInterpolator.
    this.rotationStart = start;
    this.rotationEnd = end;
    
    if(children!= null){
      for(MovieObject child : children){
        child.setRotationRange(start, end);
      }
    }
    
    return this;
  }
  
  /**
   * Sets the rotation in degrees of an object in a movie section
   * @param start rotation at the beginning of the movie
   * @param end rotation at the end if the movie
   * @param linearTimeToRotation interpolator to use for translating linear time to rotation
   * @return self
   */
  public MovieObject setRotationRangeWithInterpolator(float start, float end, Interpolator linearTimeToRotation){
    this.rotationStart = start;
    this.rotationEnd = end;
    this.rotationInterpolator = linearTimeToRotation;
    
    if(children!= null){
      for(MovieObject child : children){
        child.setRotationRangeWithInterpolator(start, end, linearTimeToRotation);
      }
    }
    
    return this;
  }

  /**
   * Sets the rotation around the Y axis of an object in a movie section
   * @param start rotation at the beginning of the movie
   * @param end rotation at the end if the movie
   * @return self
   */
  public MovieObject setRotationYRange(float start, float end){
  	// Animated with rotationInterpolator, which setRotationRangeWithInterpolator sets.
  	this.rotationYStart = start;
  	this.rotationYEnd = end;
    
    if(children!= null){
      for(MovieObject child : children){
        child.setRotationYRange(start, end);
      }
    }
    
    return this;
  }
  
  
  /**
   * Sets the scale of the object as a multiple of the original size to be the entire duration of the object's presence on screen.
   * @param scale the scale to use
   * @return self
   */
  public MovieObject setScaleX(float scale){
    // Resets the vertical multiplier to 1, so afterwards y scale equals x scale.
    this.scaleXStart = scale;
    this.scaleXEnd = scale;
    this.scaleYStart = 1f;
    this.scaleYEnd = 1f;

    if(children!= null){
      for(MovieObject child : children){
        child.setScaleX(scale);
      }
    }
    
    return this;
  }

  /**
   * Sets the scale in X of the object as a multiple of the original size over the duration of the object's presence on screen.
   * @param scaleStart the starting scale to use
   * @param scaleEnd the ending scale to use
   * @return self
   */
  public MovieObject setScaleXRange(float scaleStart, float scaleEnd){
    // Also resets the vertical multiplier to 1, so y follows the x range.
    this.scaleXStart = scaleStart;
    this.scaleXEnd = scaleEnd;
    this.scaleYStart = 1f;
    this.scaleYEnd = 1f;

    if(children!= null){
      for(MovieObject child : children){
        child.setScaleXRange(scaleStart, scaleEnd);
      }
    }
    
    return this;
  }
  
  /**
   * This method is called when the frame content is being drawn
   * @param canvas the canvas to draw on
   * @param matrix the transformation matrix calculated from this object's descriptors
   */
  abstract void drawContent(Canvas canvas, Matrix matrix);

  /**
   * This method is called when the movie object is updated for the next executed frame.
   * 
   * @param canvas the canvas to draw on
   * @param timeFraction the fraction of current time passed relative to total time (between 0 and 1)
   * @param movieObjectMatrix the transformation matrix of this object
   */
  protected void onFrame(Canvas canvas, float timeFraction, Matrix movieObjectMatrix, float alphaForThisFrame, boolean highQuality) {
  }
  
  /**
   * Apply the descriptors of the object on a transformation matrix
   * 
   * @param matrix the matrix that should represent the object's descriptors
   * 
   */
  abstract void applyMatrix(Matrix matrix);

}
