/*
 * Animates a drawable object over a frame range and turns its state at a given frame into an
 * OpenGL model matrix, a 4x4 color matrix with a separate color offset, and an alpha factor. Each
 * animated property lives in a small animator that interpolates over progress in [0,1]. It can
 * move linearly or through an Interpolator between a start and an end value, through ordered
 * keyframes, or, for position, along a Path. getProgress maps frame numbers onto that progress, so
 * the public setters and keyframe methods take frames while the animators only ever see progress.
 * Setters are fluent and copy each change to children, which addChild seeds with clones of the
 * parent's animators. applyTransform then composes an object's matrix with its parent's.
 */
package com.ixneren.common.android.video;

import android.content.Context;
import android.graphics.ColorMatrix;
import android.graphics.Path;
import android.graphics.PathMeasure;
import android.graphics.RectF;
import android.opengl.Matrix;
import android.view.animation.Interpolator;

import com.ixneren.common.android.HandledExceptionLoggerFactory;
import com.ixneren.common.android.Log;
import com.ixneren.common.math.Point2F;
import com.ixneren.common.math.Range2F;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Subclasses supply only the aspect ratio; all timing, keyframe and transform state is kept here.
 * Implementing Cloneable lets cloneWithRange start from the field-by-field copy made by
 * Object.clone.
 */
public abstract class GlScriptObject implements Cloneable {
  /**
   * Effects an object can carry over a frame window; each constant holds a fixed integer exposed
   * through getValue.
   */
  public enum Effect {
    RIPPLE(1), LINEAR_RIPPLE(2);
    
    private int value;
    
    Effect(int value) {
      this.value = value;
    }
    
    public int getValue() {
      return value;
    }
  }
    
  /**
   * Binds an effect to a frame window; getEffectAt treats both startFrame and endFrame as inside
   * the window.
   */
  static class EffectInfo {
    private Effect effect;
    private int startFrame;
    private int endFrame;
    
    public EffectInfo(Effect effect, int startFrame, int endFrame) {
      this.effect = effect;
      this.startFrame = startFrame;
      this.endFrame = endFrame;
    }
    
    public Effect getEffect() {
      return effect;
    }
    
    public int getEndFrame() {
      return endFrame;
    }
    
    public int getStartFrame() {
      return startFrame;
    }
    
    @Override
    public String toString() {
      return "Effect:["+effect.toString()+" "+startFrame+"-"+endFrame+"]";
    }
  }
  
  /**
   * Binds a mask to the frame it begins at; how long it lasts comes from the mask itself, as
   * getDynamicMaskAt shows.
   */
  static class DynamicMaskInfo {
    private DynamicMask mask;
    private int startFrame;
    
    public DynamicMaskInfo(DynamicMask mask, int startFrame) {
      this.mask = mask;
      this.startFrame = startFrame;
    }
    
    public DynamicMask getMask() {
      return mask;
    }
    
    public int getStartFrame() {
      return startFrame;
    }
  }
  
  /**
   * Produces an x,y position for a progress value in [0,1] in one of three modes: a straight
   * start-to-end move, a chain of timed intermediate points, or travel along a Path. Path and
   * intermediates are exclusive, which addIntermediate and setPathWithInterpolator both assert.
   * While a path is set, computePosition does not read the start and end fields.
   */
  private static class PositionAnimator {
    private float startX = 0;
    private float endX = 0;
    private float startY = 0;
    private float endY = 0;
    /**
     * Eases the whole start-to-end move or the path travel; with intermediates, each segment uses
     * the interpolator stored on its closing point instead.
     */
    private Interpolator interpolator;
    private List<IntermediatePosition> intermediates;
    private Path path = null;
    /**
     * Built from path by setPathWithInterpolator; the length is measured once there so
     * computePosition can turn progress into a distance without remeasuring.
     */
    private PathMeasure pathMeasure;
    private float pathLength;
    /**
     * Output buffers reused by getPosTan on every call, so computePosition allocates nothing in
     * path mode.
     */
    private float[] pathPosition;
    private float[] pathTangent;
    
    public PositionAnimator(float x, float y) {
      setPosition(x, y);
    }
    
    /**
     * Shifts every stored point by the same delta so the whole motion moves rigidly. A set path is
     * copied before offsetting, so a Path object shared with a clone is left unchanged, and the
     * measure is rebuilt for the moved copy.
     */
    public void offset(float dx, float dy) {
      startX+=dx;
      endX+=dx;
      startY+=dy;
      endY+=dy;
      
      if (path != null) {
        Path offsetPath = new Path(path);
        offsetPath.offset(dx, dy);
        setPathWithInterpolator(offsetPath, interpolator);
      }
      
      if (intermediates != null) {
        for(IntermediatePosition ip : intermediates) {
          ip.x+=dx;
          ip.y+=dy;
        }
      }
    }
    
    /**
     * Appends a point reached at progress time. Times must lie in [0,1] and never decrease. A time
     * equal to the previous one is reported through the handled-exception logger but still added,
     * which gives a zero-length segment that jumps straight to the new point.
     */
    public void addIntermediate(float time, float x, float y, Interpolator interpolator) {
      Log.mustBeTrueWithMessage(path == null, "Can not set intermediates if there is a path");
      
      if (time < 0 || time > 1) {
        throw new IllegalArgumentException("Time factor must be in range (0,1) "+time);
      }
      
      if (intermediates == null) {
        intermediates = new ArrayList<GlScriptObject.IntermediatePosition>();
      } else {
        IntermediatePosition lastIp = intermediates.get(intermediates.size()-1);
        if (time < lastIp.time) {
          throw new IllegalArgumentException("Time factor "+time+" must be > last "+lastIp.time);
        } else if (time == lastIp.time) {
          String debugMsg = "Time factor "+time+" must be > last "+lastIp.time;
          debugMsg += ". Old position ["+lastIp.x+","+lastIp.y+"]";
          debugMsg += " New position ["+x+","+y+"]";
          HandledExceptionLoggerFactory.getLogger().logException(new IllegalStateException(debugMsg));
        }
      }
      
      intermediates.add(new IntermediatePosition(time, x, y, interpolator));
    }
    
    @Override
    public PositionAnimator clone() {
      // Intermediate points are copied one by one, so offsetting or scaling the clone leaves this
      // animator's points untouched; in path mode the Path object itself is handed to the new
      // animator.
      PositionAnimator clone;
      
      if (path == null) {
        clone = new PositionAnimator(startX, startY, endX, endY, interpolator);
        if (intermediates != null) {
          clone.intermediates = new ArrayList<>(intermediates.size());
          for (IntermediatePosition ip : intermediates) {
            clone.intermediates.add(new IntermediatePosition(ip));
          }
        }
      } else {
        clone = new PositionAnimator(path, interpolator);
      }
      
      return clone;
    }
    
    /**
     * Writes the position at progress t0 into position[0] and position[1]; callers pass progress
     * already clamped by getProgress, or fixed values such as 1.
     */
    public void computePosition(float t0, float[] position) {
      float x, y;
      float interpolatedTimeFactor;
      
      if (path == null) {
        
        // No intermediates
        if (intermediates == null) {
          
          // Let's check for constant position
          if (endX == startX && endY == startY) {
            // Equal start and end skip interpolation entirely, so an interpolator has no effect on
            // a fixed point.
            x = startX;
            y = startY;
          } else {
            
            // There are no intermediates. Apply interpolator (if there is one).
            if (interpolator != null) {
              interpolatedTimeFactor = interpolator.getInterpolation(t0);
            } else {
              interpolatedTimeFactor = t0;
            }
            
            x = startX + interpolatedTimeFactor*(endX - startX);
            y = startY + interpolatedTimeFactor*(endY - startY);
          }
        } else {
          // binary search over intermediates list
          int start = 0;
          // Lower-bound search for the first intermediate whose time is at or after t0. With
          // points at 0.25 and 0.5 and t0 = 0.4, near = 0 gives 0.25 < 0.4, so start becomes 1.
          // Then near = 1 gives 0.5 >= 0.4, which records index 1 and ends the loop, so the
          // segment runs from 0.25 to 0.5.
          int end = intermediates.size() - 1;
          // keyFrameOne (KF1) is the start and keyFrameTwo (KF2) the end
          // frame of the segment we are in
          float timeKf1;
          float timeKf2;
          float startX, startY, endX, endY;
          Interpolator interpolator = null;
          
          IntermediatePosition timePos = null;
          int segmentIndex = -1;
          while (start <= end) {
            int near = (start + end) / 2;
            if (intermediates.get(near).time >= t0) {
              end = near - 1;
              timePos = intermediates.get(near);
              segmentIndex = near;
            } else {
              start = near + 1;
            }
          }
  
          if (timePos == null) { // we are inside last segment (last IP to end of animation)
            // The interpolator local stays null in this branch, so the stretch from the last point
            // to the end position is always linear, whatever interpolator the animator holds.
            IntermediatePosition lastIp = intermediates.get(intermediates.size()-1);
            startX = lastIp.x;
            startY = lastIp.y;
            timeKf1 = lastIp.time;
            endX = this.endX;
            endY = this.endY;
            timeKf2 = 1;
          } else if (segmentIndex == 0) { // we are inside first segment (start of animation to first IP)
            startX = this.startX;
            startY = this.startY;
            timeKf1 = 0;
            endX = timePos.x;
            endY = timePos.y;
            timeKf2 = timePos.time;
            interpolator = timePos.interpolator;
          } else {
            IntermediatePosition previous = intermediates.get(segmentIndex-1);
            startX = previous.x;
            startY = previous.y;
            timeKf1 = previous.time;
            endX = timePos.x;
            endY = timePos.y;
            timeKf2 = timePos.time;
            interpolator = timePos.interpolator;
          }
  
          // Scale t0 interval [keyFrameOne,keyFrameTwo] down to [0,1]
          float t0scaled;
          // Maps t0 onto the segment: 0.4 between 0.25 and 0.5 gives 0.15 / 0.25 = 0.6, so the
          // point lands 60% of the way before easing. A zero-length segment takes 1, so the
          // closing point is used instead of dividing by zero. Such a segment arises from
          // duplicate times, or from a first point at time 0 with t0 = 0.
          if (timeKf2 > timeKf1) {
            t0scaled = (t0 - timeKf1)/(timeKf2 - timeKf1);
          } else {
            t0scaled = 1;
          }
          if (interpolator != null) {
            t0scaled = interpolator.getInterpolation(t0scaled);
          }
  
          x = startX + t0scaled*(endX-startX);
          y = startY + t0scaled*(endY-startY);
        }
      } else {
        // Path mode turns eased progress into a distance along the measured path. With a 200-unit
        // path, t0 = 0.25 and no interpolator, the step is 50. The clamp keeps an overshooting
        // interpolator from asking for a distance outside the path.
        if (interpolator != null) {
          interpolatedTimeFactor = interpolator.getInterpolation(t0);
        } else {
          interpolatedTimeFactor = t0;
        }
        
        float currentStep = Range2F.clampFloat(interpolatedTimeFactor * pathLength, 0, pathLength);
        pathMeasure.getPosTan(currentStep, pathPosition, pathTangent);
        x = pathPosition[0];
        y = pathPosition[1];
      }
      
      position[0] = x;
      position[1] = y;
    }
    
    /**
     * Sets a fixed point by making start and end equal, which computePosition returns without
     * interpolating, and drops the interpolator. Existing intermediates or a path are kept and
     * still take precedence.
     */
    public void setPosition(float x, float y) {
      this.startX = this.endX = x;
      this.startY = this.endY = y;
      this.interpolator = null;
    }
      
    public void setPositionRange(float startX, float startY, float endX, float endY) {
      this.startX = startX;
      this.startY = startY;
      this.endX = endX;
      this.endY = endY;
      this.interpolator = null;
    }
    
    public void setPositionRangeWithInterpolator(float startX, float startY, float endX, float endY, Interpolator interpolator) {
      this.startX = startX;
      this.startY = startY;
      this.endX = endX;
      this.endY = endY;
      this.interpolator = interpolator;
    }
    
    public void setPath(Path path){
      setPathWithInterpolator(path, null);
    }
    
    /**
     * Switches to path mode. The interpolator passed here replaces any previous one, and null
     * makes travel uniform in distance.
     */
    public void setPathWithInterpolator(Path path, Interpolator interpolator){
      Log.mustBeTrueWithMessage(intermediates==null, "Can not mix intermediates and path");
      
      this.path = path;
      this.interpolator = interpolator;
      
      pathMeasure = new PathMeasure(path, false);
      pathLength = pathMeasure.getLength();
      pathPosition = new float[2];
      pathTangent = new float[2];
    }
    
    
    /**
     * Used by clone to rebuild a range animator that keeps the same interpolator.
     */
    public PositionAnimator(float startX, float startY, float endX, float endY, Interpolator interpolator) {
      setPositionRangeWithInterpolator(startX, startY, endX, endY, interpolator);
    }
    
    public PositionAnimator(Path path, Interpolator interpolator) {
      setPathWithInterpolator(path, interpolator);
    }
  }
  
  /**
   * A point the motion passes at progress time; interpolator eases the segment that ends at this
   * point. The copy constructor lets clones own their own points, so scaling or offsetting one
   * leaves the other in place.
   */
  private static class IntermediatePosition {
    private Interpolator interpolator;
    private float time;
    private float x;
    private float y;
    
    public IntermediatePosition(float time, float x, float y, Interpolator interpolator) {
      this.time = time;
      this.x = x;
      this.y = y;
      this.interpolator = interpolator;
    }
    
    public IntermediatePosition(IntermediatePosition ip) {
      time = ip.time;
      x = ip.x;
      y = ip.y;
      interpolator = ip.interpolator;
    }
  }
  
  /**
   * A color matrix keyframe; the copy constructor builds a new ColorMatrix, so cloned animators
   * hold their own keyframe matrices.
   */
  private static class IntermediateColorMatrix {
    private Interpolator interpolator;
    private float time;
    private ColorMatrix matrix;
    
    public IntermediateColorMatrix(float time, ColorMatrix matrix, Interpolator interpolator) {
      this.time = time;
      this.matrix = matrix;
      this.interpolator = interpolator;
    }
    
    public IntermediateColorMatrix(IntermediateColorMatrix icm) {
      time = icm.time;
      matrix = new ColorMatrix(icm.matrix);
      interpolator = icm.interpolator;
    }
  }

  /**
   * Interpolates Android's 4x5 color matrix element by element over progress, using the same
   * start, end and keyframe scheme as the position and value animators. Results are 20-float
   * arrays in ColorMatrix order: four rows of four coefficients, each followed by an offset.
   */
  private static class ColorMatrixAnimator {
    private Interpolator interpolator;
    private ColorMatrix startMatrix;
    private ColorMatrix endMatrix;
    private List<IntermediateColorMatrix> intermediates;
    
    public ColorMatrixAnimator(ColorMatrix matrix) {
      setMatrix(matrix);
    }
    
    /**
     * Unlike the other animators, this one rejects equal times: each keyframe time must be
     * strictly greater than the previous one, so segments between keyframes are never zero-length.
     */
    public void addKeyframe(float time, ColorMatrix matrix, Interpolator interpolator) {
      
      if (time < 0 || time > 1) {
        throw new IllegalArgumentException("Time factor must be in range (0,1) "+time);
      }
      
      if (intermediates == null) {
        intermediates = new ArrayList<GlScriptObject.IntermediateColorMatrix>();
      } else {
        IntermediateColorMatrix lastIm = intermediates.get(intermediates.size()-1);
        if (time <= lastIm.time) {
          throw new IllegalArgumentException("Time factor "+time+" must be > last "+lastIm.time);
        }
      }
      
      intermediates.add(new IntermediateColorMatrix(time, matrix, interpolator));
    }
    
    @Override
    public ColorMatrixAnimator clone() {
      // Start and end ColorMatrix objects are shared with the clone; only the keyframe matrices
      // are copied.
      ColorMatrixAnimator clone = new ColorMatrixAnimator(startMatrix, endMatrix, interpolator);
      if (intermediates != null) {
        clone.intermediates = new ArrayList<>(intermediates.size());
        for (IntermediateColorMatrix icm : intermediates) {
          clone.intermediates.add(new IntermediateColorMatrix(icm));
        }
      }
      
      return clone;
    }
    
    /**
     * Segment lookup and scaling match PositionAnimator.computePosition, applied to all 20
     * entries. For example, halfway between an identity matrix and one with a red offset of 100,
     * entry 4 becomes 50.
     */
    public float[] computeMatrix(float time) {
      float[] matrix;
      
      if (intermediates != null) {
        // binary search over intermediates list
        int start = 0;
        int end = intermediates.size() - 1;
        // keyFrameOne (KF1) is the start and keyFrameTwo (KF2) the end
        // frame of the segment we are in
        float timeKf1;
        float timeKf2;
        float[] startMatrix, endMatrix;
        Interpolator interpolator = null;
        
        IntermediateColorMatrix timeImatrix = null;
        int segmentIndex = -1;
        while (start <= end) {
          int near = (start + end) / 2;
          if (intermediates.get(near).time >= time) {
            end = near - 1;
            timeImatrix = intermediates.get(near);
            segmentIndex = near;
          } else {
            start = near + 1;
          }
        }
        
        if (timeImatrix == null) { // we are inside last segment (last matrix to end of animation)
          IntermediateColorMatrix lastImatrix = intermediates.get(intermediates.size()-1);
          startMatrix = lastImatrix.matrix.getArray();
          timeKf1 = lastImatrix.time;
          endMatrix = this.endMatrix.getArray();
          timeKf2 = 1;
        } else if (segmentIndex == 0) { // we are inside first segment (start of animation to first interpolated matrix)
          startMatrix = this.startMatrix.getArray();
          timeKf1 = 0;
          endMatrix = timeImatrix.matrix.getArray();
          timeKf2 = timeImatrix.time;
          interpolator = timeImatrix.interpolator;
        } else {
          IntermediateColorMatrix previous = intermediates.get(segmentIndex-1);
          startMatrix = previous.matrix.getArray();
          timeKf1 = previous.time;
          endMatrix = timeImatrix.matrix.getArray();
          timeKf2 = timeImatrix.time;
          interpolator = timeImatrix.interpolator;
        }
        
        // Scale t0 interval [keyFrameOne,keyFrameTwo] down to [0,1]
        float t0scaled;
        if (timeKf2 > timeKf1 ) {
          t0scaled = (time - timeKf1)/(timeKf2 - timeKf1);
        } else {
          t0scaled = 1;
        }
        if (interpolator != null) {
          t0scaled = interpolator.getInterpolation(t0scaled);
        }
        
        // Each of the 20 entries is blended separately, so coefficients and offsets move at the
        // same eased rate.
        matrix = new float[20];
        for (int i=0;i<20;i++) {
          matrix[i] = startMatrix[i] + t0scaled*(endMatrix[i]-startMatrix[i]);
        }
        
      } else {
        
        // Let's check for constant matrix
        if (isConstant()) {
          matrix = startMatrix.getArray();
        } else {
          
          // There are no intermediates. Apply interpolator (if there is one).
          float interpolatedTimeFactor;
          if (interpolator != null) {
            interpolatedTimeFactor = interpolator.getInterpolation(time);
          } else {
            interpolatedTimeFactor = time;
          }
          
          matrix = new float[20];
          float[] start = startMatrix.getArray();
          float[] end = endMatrix.getArray();
          for (int i=0;i<20;i++) {
            matrix[i] = start[i] + interpolatedTimeFactor*(end[i]-start[i]);
          }
        }
      }
      
      return matrix;
    }
    
    /**
     * True when start and end are the same object, as setMatrix makes them, or when they hold
     * equal values and there are no keyframes. The same-object test ignores keyframes, which is
     * why computeMatrix consults this only after checking that none exist.
     */
    public boolean isConstant() {
      if ((startMatrix == endMatrix) || 
          (Arrays.equals(startMatrix.getArray(), endMatrix.getArray()) && intermediates == null)) {
        return true;
      }
      
      return false;
    }
    
    public void setMatrix(ColorMatrix matrix) {
      setMatrixRangeWithInterpolator(matrix, matrix, null);
    }
    
    public void setMatrixRange(ColorMatrix startMatrix, ColorMatrix endMatrix) {
      setMatrixRangeWithInterpolator(startMatrix, endMatrix, null);
    }
    
    /**
     * Stores the matrices by reference, so later changes to a passed ColorMatrix show up in the
     * animation.
     */
    public void setMatrixRangeWithInterpolator(ColorMatrix startMatrix, ColorMatrix endMatrix, Interpolator interpolator) {
      this.startMatrix = startMatrix;
      this.endMatrix = endMatrix;
      this.interpolator = interpolator;
    }
    
    public ColorMatrixAnimator(ColorMatrix startMatrix, ColorMatrix matrix, Interpolator interpolator) {
      setMatrixRangeWithInterpolator(startMatrix, matrix, interpolator);
    }
  }
  
  /**
   * A scalar keyframe; its interpolator eases the segment that ends at it.
   */
  private static class IntermediateValue {
    private Interpolator interpolator;
    private float time;
    private float value;
    
    public IntermediateValue(float time, float value, Interpolator interpolator) {
      this.time = time;
      this.value = value;
      this.interpolator = interpolator;
    }

    public IntermediateValue(IntermediateValue iv) {
      this.time = iv.time;
      this.value = iv.value;
      this.interpolator = iv.interpolator;
    }
  }

  /**
   * Scalar counterpart of PositionAnimator without a path mode, used for alpha, strength, the
   * three rotations and both scales. As with positions, duplicate keyframe times are logged rather
   * than rejected.
   */
  private static class ValueAnimator {
      private Interpolator interpolator;
      private float startValue;
      private float endValue;
      private List<IntermediateValue> intermediates;

      public ValueAnimator(float startValue) {
        setValue(startValue);
      }

      public void addKeyframe(float time, float value, Interpolator interpolator) {

        if (time < 0 || time > 1) {
          throw new IllegalArgumentException("Time factor must be in range (0,1) "+time);
        }

        if (intermediates == null) {
          intermediates = new ArrayList<GlScriptObject.IntermediateValue>();
        } else {
          IntermediateValue lastValue = intermediates.get(intermediates.size()-1);
          if (time < lastValue.time) {
            throw new IllegalArgumentException("Time factor "+time+" can not be < last "+lastValue.time);
          } else if (time == lastValue.time) {
            String debugMsg = "Time factor "+time+" must be > last "+lastValue.time;

            if (value == lastValue.value) {
              debugMsg += " Same value ["+value+"]";
            } else {
              debugMsg += " Old value ["+lastValue.value+"] New value ["+value+"]";
            }

            HandledExceptionLoggerFactory.getLogger().logException(new IllegalStateException(debugMsg));
          }
        }

        intermediates.add(new IntermediateValue(time, value, interpolator));
      }

      @Override
      public ValueAnimator clone() {
        ValueAnimator clone = new ValueAnimator(startValue, endValue, interpolator);
        if (intermediates != null) {
          clone.intermediates = new ArrayList<>(intermediates.size());
          for (IntermediateValue iv : intermediates) {
            clone.intermediates.add(new IntermediateValue(iv));
          }
        }

        return clone;
      }

      /**
       * Same lookup as computePosition. With start 0, end 50 and keyframes 0.2 -> 10 and 0.6 ->
       * 30, time 0.4 falls between 0.2 and 0.6, scales to 0.5 and yields 20. Time 0.8 falls in the
       * last segment and yields 30 + 0.5 * 20 = 40.
       */
      public float getValue(float time) {
        float value;

        if (intermediates != null) {
          // binary search over intermediates list
          int start = 0;
          int end = intermediates.size() - 1;
          // keyFrameOne (KF1) is the start and keyFrameTwo (KF2) the end
          // frame of the segment we are in
          float timeKf1;
          float timeKf2;
          float startValue, endValue;
          Interpolator interpolator = null;

          IntermediateValue interValue = null;
          int segmentIndex = -1;
          while (start <= end) {
            int near = (start + end) / 2;
            if (intermediates.get(near).time >= time) {
              end = near - 1;
              interValue = intermediates.get(near);
              segmentIndex = near;
            } else {
              start = near + 1;
            }
          }

          if (interValue == null) { // we are inside last segment (last interValue to end of animation)
            IntermediateValue lastInterValue = intermediates.get(intermediates.size()-1);
            startValue = lastInterValue.value;
            timeKf1 = lastInterValue.time;
            endValue = this.endValue;
            timeKf2 = 1;
          } else if (segmentIndex == 0) { // we are inside first segment (start of animation to first interValue)
            startValue = this.startValue;
            timeKf1 = 0;
            endValue = interValue.value;
            timeKf2 = interValue.time;
            interpolator = interValue.interpolator;
          } else {
            IntermediateValue previous = intermediates.get(segmentIndex-1);
            startValue = previous.value;
            timeKf1 = previous.time;
            endValue = interValue.value;
            timeKf2 = interValue.time;
            interpolator = interValue.interpolator;
          }

          // Scale t0 interval [keyFrameOne,keyFrameTwo] down to [0,1]
          float t0scaled;
          if (timeKf2 > timeKf1 ) {
            t0scaled = (time - timeKf1)/(timeKf2 - timeKf1);
          } else {
            t0scaled = 1;
          }
          if (interpolator != null) {
            t0scaled = interpolator.getInterpolation(t0scaled);
          }

          value = startValue + t0scaled * (endValue - startValue);
        } else {

          // Let's check for constant value
          if (endValue == startValue) {
            value = startValue;
          } else {

            // There are no intermediates. Apply interpolator (if there is one).
            float interpolatedTimeFactor;
            if (interpolator != null) {
              interpolatedTimeFactor = interpolator.getInterpolation(time);
            } else {
              interpolatedTimeFactor = time;
            }

            value = startValue + interpolatedTimeFactor * (endValue - startValue);
          }
        }

        return value;
      }

      /**
       * Constant only when there are no keyframes; getMaxScaleX relies on this to return the start
       * value directly.
       */
      public boolean isConstant() {
        if (startValue == endValue && intermediates == null) {
          return true;
        }

        return false;
      }

      /**
       * Multiplies every stored value, keyframes included, so the whole curve is scaled while its
       * timing stays the same; scaleFromPoint uses this for the x scale.
       */
      public void scale(float factor) {
        startValue*=factor;
        endValue*=factor;
        if (intermediates != null) {
          for (IntermediateValue iv : intermediates) {
            iv.value*=factor;
          }
        }
      }

      public void setValue(float value) {
        setRangeWithInterpolator(value, value, null);
      }

      public void setRange(float startValue, float endValue) {
        setRangeWithInterpolator(startValue, endValue, null);
      }

      public void setRangeWithInterpolator(float startValue, float endValue, Interpolator interpolator) {
        this.startValue = startValue;
        this.endValue = endValue;
        this.interpolator = interpolator;
      }

      public ValueAnimator(float startValue, float endValue, Interpolator interpolator) {
        setRangeWithInterpolator(startValue, endValue, interpolator);
      }
    }

  /**
   * Frame window of the object; isActiveAt treats it as [startFrame, endFrame), while getProgress
   * maps it onto progress 0 to 1.
   */
  private int startFrame;
  private int endFrame;
  /**
   * Default state: position at the origin, full alpha, no rotation on any axis and strength 0.
   */
  private PositionAnimator positionAnimator = new PositionAnimator(0, 0);
  private ValueAnimator alphaAnimator = new ValueAnimator(1);
  private ValueAnimator rotationXAnimator = new ValueAnimator(0);
  private ValueAnimator rotationYAnimator = new ValueAnimator(0);
  private ValueAnimator rotationZAnimator = new ValueAnimator(0);
  /**
   * Pivot offsets for the z rotation in the x,y plane; zero on both skips the extra translations
   * in applyTransform.
   */
  private float zRotationPivotX = 0;
  private float zRotationPivotY = 0;
  /**
   * Pivot offsets for the x rotation along y and z; zero on both skips the extra translations.
   */
  private float xRotationPivotY = 0;
  private float xRotationPivotZ = 0;
  /**
   * Clip rectangle in normalized [0,1] coordinates, null when unset; setClipRect gives direct
   * children the same RectF instance.
   */
  private RectF clipRect = null;
  private ColorMatrixAnimator colorMatrixAnimator = new ColorMatrixAnimator(new ColorMatrix());
  /**
   * Masks in insertion order; getDynamicMaskAt returns the first one whose window covers a frame.
   */
  private List<DynamicMaskInfo> dynamicMasks = new ArrayList<>();
  /**
   * Null until the first addChild; every propagating setter checks it before iterating.
   */
  private List<GlScriptObject> children = null;
  /**
   * Effects in insertion order; getEffectAt returns the first match, so earlier entries win when
   * windows overlap.
   */
  private List<EffectInfo> effects = new ArrayList<>();
  private ValueAnimator strengthAnimator = new ValueAnimator(0);
  private GlScriptObject parent = null;
  /**
   * Scratch buffers that the parent's transform is written into during applyTransform; they are
   * owned by this object, so the buffers the parent was originally called with are not touched.
   */
  private float[] parentMatrix = new float[16];
  private float[] parentColorOffset = new float[4];
  private float[] parentColorMatrix = new float[16];
  /**
   * Scale defaults: x scale 0.5 and a y factor of 1, which applyTransform multiplies by the
   * absolute x scale.
   */
  private ValueAnimator scaleXAnimator = new ValueAnimator(.5f);
  private ValueAnimator scaleYAnimator = new ValueAnimator(1);

  /**
   * Mirrors the object horizontally: when set, applyTransform negates the x scale and the z angle.
   */
  private boolean flipped = false;
  /**
   * Reused by applyTransform for the computed position, so no array is allocated per frame.
   */
  private float[] positionBuffer = new float[2];


  /**
   * Negative frames are clamped to 0. No order between start and end is enforced, and an end at or
   * before the start makes getProgress report 1 for every frame.
   */
  GlScriptObject(int startFrame, int endFrame) {
    this.startFrame = Math.max(0, startFrame);
    this.endFrame = Math.max(0, endFrame);
  }

  /**
   * Splits the 20-entry ColorMatrix into a 4x4 block and a 4-entry offset. Rows are copied in
   * order, skipping entries 4, 9, 14 and 19, which hold each row's offset. Offsets are divided by
   * 256, so an offset of 128 becomes 0.5, moving them from the 0-255 channel scale toward the 0-1
   * range.
   */
  private void applyColorMatrix(float[] matrix, float[] colorOffset, float t0) {
    float[] colorMatrixData = colorMatrixAnimator.computeMatrix(t0);

    matrix[0] = colorMatrixData[0];
    matrix[1] = colorMatrixData[1];
    matrix[2] = colorMatrixData[2];
    matrix[3] = colorMatrixData[3];

    matrix[4] = colorMatrixData[5];
    matrix[5] = colorMatrixData[6];
    matrix[6] = colorMatrixData[7];
    matrix[7] = colorMatrixData[8];

    matrix[8] = colorMatrixData[10];
    matrix[9] = colorMatrixData[11];
    matrix[10] = colorMatrixData[12];
    matrix[11] = colorMatrixData[13];

    matrix[12] = colorMatrixData[15];
    matrix[13] = colorMatrixData[16];
    matrix[14] = colorMatrixData[17];
    matrix[15] = colorMatrixData[18];

    colorOffset[0] = colorMatrixData[4] / 256;
    colorOffset[1] = colorMatrixData[9] / 256;
    colorOffset[2] = colorMatrixData[14] / 256;
    colorOffset[3] = colorMatrixData[19] / 256;
  }

  

  /**
   * Maps a frame to progress in [0,1], clamped at both ends. For a window of 10 to 30, frame 15
   * gives 5 / 20 = 0.25, frame 5 gives 0 and frame 40 gives 1. When there is no positive duration,
   * the end state is always used.
   */
  private float getProgress(int t) {
    float localTime;
    
    int duration = endFrame-startFrame;
    
    if ( duration <= 0) { // Constant value 
      // with no duration the final value is used
      localTime = 1;
    } else {
      if (t <= startFrame) {
        localTime = 0;
      } else if (t >= endFrame) {
        localTime = 1;
      } else {
        localTime = ((float)(t-startFrame)) / (endFrame-startFrame);
      }
    }
    
    return localTime;
  }

  private static void addKeyframe(ValueAnimator animator, float time, float value, Interpolator interpolator) {
      animator.addKeyframe(time, value, interpolator);
  }

  /**
   * Replaces the y factor range on this object and its direct children only; the factor is a ratio
   * applied on top of the absolute x scale, as applyTransform shows.
   */
  public GlScriptObject setScaleYRange(float startScale, float endScale) {
    scaleYAnimator.setRange(startScale, endScale);
    if (children != null) {
      for (GlScriptObject goo : children) {
        goo.scaleYAnimator.setRange(startScale, endScale);
      }
    }

    return this;
  }

  /**
   * Makes a copy that starts at startFrame, lasts duration frames and holds this object's end
   * state still. Each animator is sampled at progress 1 and rebuilt as a constant, so keyframes,
   * paths and interpolators are not carried over. Effect and mask lists are copied into new lists
   * that hold the same entries, so adding to either list later leaves the other object unaffected.
   */
  public GlScriptObject cloneWithRange(int startFrame, int duration) {
    GlScriptObject clonedGlScriptObject;
    try {
      clonedGlScriptObject = (GlScriptObject) clone();
    } catch (CloneNotSupportedException e) {
      throw new IllegalStateException(e);
    }

    clonedGlScriptObject.startFrame = startFrame;
    clonedGlScriptObject.endFrame = startFrame+duration;
    clonedGlScriptObject.effects = new ArrayList<>(effects);

    // sampled
    float[] currentPosition = new float[2];
    // Progress 1 gives each animator's end state, including the result of its final keyframe
    // segment.
    positionAnimator.computePosition(1, currentPosition);
    clonedGlScriptObject.positionAnimator = new PositionAnimator(currentPosition[0], currentPosition[1]);
    clonedGlScriptObject.alphaAnimator = new ValueAnimator(alphaAnimator.getValue(1));
    clonedGlScriptObject.strengthAnimator = new ValueAnimator(strengthAnimator.getValue(1));
    clonedGlScriptObject.rotationXAnimator = new ValueAnimator(rotationXAnimator.getValue(1));
    clonedGlScriptObject.xRotationPivotY = xRotationPivotY;
    clonedGlScriptObject.xRotationPivotZ = xRotationPivotZ;
    clonedGlScriptObject.rotationYAnimator = new ValueAnimator(rotationYAnimator.getValue(1));
    clonedGlScriptObject.rotationZAnimator = new ValueAnimator(rotationZAnimator.getValue(1));
    clonedGlScriptObject.zRotationPivotX = zRotationPivotX;
    clonedGlScriptObject.zRotationPivotY = zRotationPivotY;
    clonedGlScriptObject.scaleXAnimator = new ValueAnimator(scaleXAnimator.getValue(1));
    clonedGlScriptObject.scaleYAnimator = new ValueAnimator(scaleYAnimator.getValue(1));
    clonedGlScriptObject.flipped = flipped;
    clonedGlScriptObject.dynamicMasks = new ArrayList<>(dynamicMasks);

    // The color is frozen the same way, as a new ColorMatrix built from the 20 values sampled at
    // progress 1.
    clonedGlScriptObject.colorMatrixAnimator = new ColorMatrixAnimator(new ColorMatrix(colorMatrixAnimator.computeMatrix(1)));

    // parent kept, children and clip rect reset
    clonedGlScriptObject.parent = parent;
    clonedGlScriptObject.children = null;
    clonedGlScriptObject.clipRect = null;

    return clonedGlScriptObject;
  }

  /**
   * Unlike getProgress, this is not clamped: for a window of 10 to 30, instant 40 gives 1.5 and
   * instant 0 gives -0.5.
   */
  protected float getLocalProgress(long instant) {
    return ((float)(instant-startFrame)) / (endFrame-startFrame);
  }

  /**
   * A mask covers frames from its start up to, but not including, its start plus the mask's
   * getDurationMs value. The first match in insertion order wins, and null means no mask covers
   * the frame.
   */
  public DynamicMaskInfo getDynamicMaskAt(int frame) {
    for (DynamicMaskInfo dmi : dynamicMasks) {
      if (dmi.getStartFrame() <= frame && dmi.getStartFrame() + dmi.getMask().getDurationMs() > frame) {
        return dmi;
      }
    }

    return null;
  }

  /**
   * Both window ends count as inside here, unlike isActiveAt; returns null when no effect covers
   * the frame.
   */
  public Effect getEffectAt(int frame) {
    for (EffectInfo ei : effects) {
      if ((ei.getStartFrame() <= frame) && (ei.getEndFrame() >= frame)) {
        return ei.getEffect();
      }
    }
    
    return null;
  }
  
  /**
   * Returns the raw animated alpha; applyTransform clamps it to [0,1] before use, but this getter
   * does not.
   */
  public float getAlpha(int t) {
    float localTime = getProgress(t);
    return alphaAnimator.getValue(localTime);
  }

  public GlScriptObject getParent() {
    return parent;
  }

  RectF getClipRect() {
    return clipRect;
  }

  public int getDuration() {
    return endFrame-startFrame;
  }

  public List<DynamicMaskInfo> getDynamicMasks() {
    return dynamicMasks;
  }

  public float getStrength(int t) {
    float localTime = getProgress(t);
    return strengthAnimator.getValue(localTime);
  }
  
  /**
   * Largest x scale among the stored values: start, end and every keyframe. Eased segments are not
   * sampled, so an interpolator that overshoots can exceed this value between keyframes.
   */
  public float getMaxScaleX() {
    if (scaleXAnimator.isConstant()) {
      return scaleXAnimator.startValue;
    }
    
    float maxScaleX = Math.max(scaleXAnimator.startValue, 
        scaleXAnimator.endValue);
    
    if (scaleXAnimator.intermediates != null) {
      for (IntermediateValue iv : scaleXAnimator.intermediates) {
        if (iv.value > maxScaleX) {
          maxScaleX = iv.value;
        }
      }
    }
    
    return maxScaleX;
  }

  /**
   * Allocates a new array and point on each call; applyTransform uses the shared positionBuffer
   * instead.
   */
  public Point2F getPosition(int t) {
    float t0 = getProgress(t);

    float[] currentPosition = new float[2];
    positionAnimator.computePosition(t0, currentPosition);

    return new Point2F(currentPosition[0], currentPosition[1]);
  }

  /**
   * Takes progress rather than a frame and writes into the caller's two-element array without
   * allocating.
   */
  protected void fillPosition(float t0, float[] positionHolder) {
    positionAnimator.computePosition(t0, positionHolder);
  }

  public int getEndFrame() {
    return endFrame;
  }
  
  public float getRotationX(int t) {
    float localTime = getProgress(t);
    return rotationXAnimator.getValue(localTime);
  }

  public float getRotationY(int t) {
    float localTime = getProgress(t);
    return rotationYAnimator.getValue(localTime);
  }
  
  public float getRotationZ(int t) {
    float localTime = getProgress(t);
    return rotationZAnimator.getValue(localTime);
  }
  
  public float getScaleX(int t) {
    float localTime = getProgress(t);
    return scaleXAnimator.getValue(localTime);
  }
  
  /**
   * Progress-based scale lookups for subclasses; no frame mapping or clamping happens here.
   */
  protected float getScaleXAt(float localTime) {
    return scaleXAnimator.getValue(localTime);
  }

  protected float getScaleYAt(float localTime) {
    return scaleYAnimator.getValue(localTime);
  }

  public int getStartFrame() {
    return startFrame;
  }

  /**
   * Half-open window: the frame equal to endFrame is already inactive, so an object spanning 10 to
   * 30 draws frames 10 through 29.
   */
  public boolean isActiveAt(long instant) {
    return instant >= startFrame && instant < endFrame;
  }

  /**
   * Shifts the current motion by a delta. The recursive flag reaches direct children only; their
   * own children are not offset.
   */
  public void translate(float dx, float dy, boolean recursive) {
    positionAnimator.offset(dx, dy);

    if (recursive && children != null) {
      for (GlScriptObject goo : children) {
        goo.positionAnimator.offset(dx, dy);
      }
    }
  }

  /**
   * Scales the object's motion about the point (x, y): each stored position becomes x - (x - old)
   * * scale, so with x = 5, an old x of 10 and scale 0.5 the new x is 7.5. The x scale is
   * multiplied too, and because the y scale is a factor of the x scale, the object grows evenly on
   * both axes. A scale of 1 returns at once.
   */
  public void scaleFromPoint(float scale, float x, float y, boolean recursive) {
    if (scale == 1f) {
      return;
    }

    float deltaX;
    float deltaY;

    deltaX = x - positionAnimator.startX;
    deltaY = y - positionAnimator.startY;
    positionAnimator.startX = x - deltaX*scale;
    positionAnimator.startY = y - deltaY*scale;

    deltaX = x - positionAnimator.endX;
    deltaY = y - positionAnimator.endY;
    positionAnimator.endX = x - deltaX*scale;
    positionAnimator.endY = y - deltaY*scale;

    if (positionAnimator.intermediates != null) {
      for (IntermediatePosition ip : positionAnimator.intermediates) {
        deltaX = x - ip.x;
        deltaY = y - ip.y;
        ip.x = x - deltaX*scale;
        ip.y = y - deltaY*scale;
      }
    }

    scaleXAnimator.scale(scale);

    if (recursive && children != null) {
      for (GlScriptObject goo : children) {
        goo.scaleFromPoint(scale, x, y, recursive);
      }
    }
  }

  /**
   * Appends the mask on this object and, recursively, on every descendant; duplicates are
   * accepted.
   */
  public void addDynamicMask(DynamicMask mask, int startFrame) {
    for (DynamicMaskInfo dmi : dynamicMasks) {
    }

    dynamicMasks.add(new DynamicMaskInfo(mask, startFrame));
    if (children != null) {
      for (GlScriptObject goo : children) {
        goo.addDynamicMask(mask, startFrame);
      }
    }
  }

  public void scaleFromOrigin(float scale, boolean recursive) {
    scaleFromPoint(scale, 0, 0, recursive);
  }

  /**
   * Appends to this object and every descendant without any overlap check, so getEffectAt picks
   * whichever covering effect was added first.
   */
  public void addEffect(Effect effect, int startFrame, int endFrame) {
    effects.add(new EffectInfo(effect, startFrame, endFrame));
    if (children != null) {
      for (GlScriptObject goo : children) {
        goo.addEffect(effect, startFrame, endFrame);
      }
    }
  }
  /**
   * Replaces alpha with a constant on this object and its direct children, dropping the range
   * interpolator. Stored keyframes are kept and still drive getValue.
   */
  public GlScriptObject setAlpha(float alpha) {
    alphaAnimator.setValue(alpha);
    if (children != null) {
      for (GlScriptObject goo : children) {
        goo.alphaAnimator.setValue(alpha);
      }
    }

    return this;
  }

  /**
   * When keyframes exist, the start and end values become the first and last anchors around them.
   */
  public GlScriptObject setAlphaRange(float startAlpha, float endAlpha) {
    alphaAnimator.setRange(startAlpha, endAlpha);
    if (children != null) {
      for (GlScriptObject goo : children) {
        goo.alphaAnimator.setRange(startAlpha, endAlpha);
      }
    }

    return this;
  }

  public GlScriptObject addAlphaKeyframe(int keyframe, float alpha) {
    return addAlphaKeyframeWithInterpolator(keyframe, alpha, null);
  }

  /**
   * Only stores the link; addChild does not call this, so the caller sets it separately.
   * applyTransform follows this link to compose with the parent's transform.
   */
  public void setParent(GlScriptObject parent) {
    this.parent = parent;
  }

  /**
   * The frame is turned into progress using this object's window, and the same progress is given
   * to direct children, which addChild gave the same window. Frames outside the window clamp to 0
   * or 1.
   */
  public GlScriptObject addAlphaKeyframeWithInterpolator(int t, float alpha, Interpolator interpolator) {
    float t0 = getProgress(t);
    addKeyframe(alphaAnimator, t0, alpha, interpolator);
    if (children != null) {
      for (GlScriptObject goo : children) {
        addKeyframe(goo.alphaAnimator, t0, alpha, interpolator);
      }
    }

    return this;
  }
  
  /**
   * The same ColorMatrix instance is stored in this object and its direct children, so mutating it
   * later changes all of them.
   */
  public void setColorMatrix(ColorMatrix colorMatrix) {
    colorMatrixAnimator.setMatrix(colorMatrix);
    if (children != null) {
      for (GlScriptObject goo : children) {
        goo.colorMatrixAnimator.setMatrix(colorMatrix);
      }
    }
  }

  public void setColorMatrixRange(ColorMatrix startColorMatrix, ColorMatrix endColorMatrix) {
    colorMatrixAnimator.setMatrixRange(startColorMatrix, endColorMatrix);
    if (children != null) {
      for (GlScriptObject goo : children) {
        goo.colorMatrixAnimator.setMatrixRange(startColorMatrix, endColorMatrix);
      }
    }
  }  

  public GlScriptObject addColorMatrixKeyframe(int keyframe, ColorMatrix colorMatrix) {
    return addColorMatrixKeyframeWithInterpolator(keyframe, colorMatrix, null);
  }

  /**
   * The interpolator applies only while no keyframes exist; with keyframes, each segment uses the
   * interpolator stored on its own keyframe.
   */
  public void setColorMatrixRangeWithInterpolator(ColorMatrix startColorMatrix,
                                                        ColorMatrix endColorMatrix,
                                                        Interpolator interpolator) {
    colorMatrixAnimator.setMatrixRangeWithInterpolator(startColorMatrix, endColorMatrix, interpolator);
    if (children != null) {
      for (GlScriptObject goo : children) {
        goo.colorMatrixAnimator.setMatrixRangeWithInterpolator(startColorMatrix, endColorMatrix, interpolator);
      }
    }
  }

  /**
   * Recurses with the frame rather than with progress, so each descendant maps the frame through
   * its own window. Color keyframe times must strictly increase, so a repeated frame throws, as do
   * two frames that clamp to the same end.
   */
  public GlScriptObject addColorMatrixKeyframeWithInterpolator(int t, ColorMatrix colorMatrix,
      Interpolator interpolator) {
    float t0 = getProgress(t);
    colorMatrixAnimator.addKeyframe(t0, colorMatrix, interpolator);
    if (children != null) {
      for (GlScriptObject goo : children) {
        goo.addColorMatrixKeyframeWithInterpolator(t, colorMatrix, interpolator);
      }
    }

    return this;
  }

  /**
   * Values are fractions in [0,1] with right > left and bottom > top, checked through
   * Log.mustBeTrue. Direct children receive the same RectF object.
   */
  public GlScriptObject setClipRect(float left, float top, float right, float bottom) {
    Log.mustBeTrue(left >= 0 && left <= 1);
    Log.mustBeTrue(top >= 0 && top <= 1);
    Log.mustBeTrue(right >= 0 && right <= 1 && right > left);
    Log.mustBeTrue(bottom >= 0 && bottom <= 1 && bottom > top);


    clipRect = new RectF(left, top, right, bottom);

    if (children != null) {
      for (GlScriptObject goo : children) {
        goo.clipRect = clipRect;
      }
    }

    return this;
  }
  
  public GlScriptObject addStrengthKeyframe(int keyframe, float strength) {
    return addStrengthKeyframeWithInterpolator(keyframe, strength, null);
  }  

  public GlScriptObject setStrength(float strength) {
    strengthAnimator.setValue(strength);
    
    if (children != null) {
      for (GlScriptObject goo : children){
        goo.strengthAnimator.setValue(strength);
      }
    }
    
    return this;
  }
  
  /**
   * Same frame-to-progress rule as the alpha keyframes; direct children get the same progress
   * value.
   */
  public GlScriptObject addStrengthKeyframeWithInterpolator(int t, float strength,
      Interpolator interpolator) {
    float t0 = getProgress(t);
    addKeyframe(strengthAnimator, t0, strength, interpolator);
    if (children != null) {
      for (GlScriptObject goo : children) {
        addKeyframe(goo.strengthAnimator, t0, strength, interpolator);
      }
    }

    return this;
  }
  
  public GlScriptObject setStrengthRange(float startStrength, float endStrength) {
    strengthAnimator.setRange(startStrength, endStrength);
    if (children != null) {
      for (GlScriptObject goo : children) {
        goo.strengthAnimator.setRange(startStrength, endStrength);
      }
    }

    return this;
  }

  public GlScriptObject addPositionKeyframe(int keyframe, float x, float y) {
    addPositionKeyframeWithInterpolator(keyframe, x, y, null);
    return this;
  }
  
  /**
   * Affects only this object; children keep their own flag, which addChild copied when they were
   * added.
   */
  public void setFlipped(boolean flipped) {
    this.flipped = flipped;
  }
  
  /**
   * Adds a timed point to this object and its direct children. The path assertion fails if a path
   * is set, and times must not go backwards. For a window of 0 to 100, frames 25 and 50 give times
   * 0.25 and 0.5.
   */
  public GlScriptObject addPositionKeyframeWithInterpolator(int t, float x, float y,
      Interpolator interpolator) {
    float t0 = getProgress(t);
    positionAnimator.addIntermediate(t0, x, y, interpolator);
    if (children != null) {
      for (GlScriptObject goo : children) {
        goo.positionAnimator.addIntermediate(t0, x, y, interpolator);
      }
    }

    return this;
  }

  /**
   * Recurses through setPosition, so every descendant is moved, unlike the alpha and rotation
   * setters, which touch direct children only.
   */
  public GlScriptObject setPosition(float x, float y) {
    positionAnimator.setPosition(x, y);
    if (children != null) {
      for (GlScriptObject goo : children) {
        goo.setPosition(x, y);
      }
    }

    return this;
  }
  
  public GlScriptObject addPointKeyframe(int keyframe, Point2F pos) {
    addPositionKeyframeWithInterpolator(keyframe, pos.x, pos.y, null);
    return this;
  }  

  /**
   * Recurses to all descendants and clears the interpolator; keyframes and any path are kept, and
   * a set path still overrides this range in computePosition.
   */
  public GlScriptObject setPositionRange(float startX, float startY, float endX, float endY) {
    positionAnimator.setPositionRange(startX, startY, endX, endY);
    if (children != null) {
      for (GlScriptObject goo : children) {
        goo.setPositionRange(startX, startY, endX, endY);
      }
    }

    return this;
  }
  
  public GlScriptObject setPositionRangeWithInterpolator(float startX, float startY, float endX, float endY,
      Interpolator interpolator) {
    positionAnimator.setPositionRangeWithInterpolator(startX, startY, endX, endY, interpolator);
    if (children != null) {
      for (GlScriptObject goo : children) {
        goo.setPositionRangeWithInterpolator(startX, startY, endX, endY, interpolator);
      }
    }

    return this;
  }

  /**
   * Rotation keyframes use the same window mapping as alpha; angles are in degrees, as
   * android.opengl.Matrix.rotateM expects.
   */
  public GlScriptObject addRotationXKeyframe(int keyframe, float angle) {
    float localTime = getProgress(keyframe);
    addKeyframe(rotationXAnimator, localTime, angle, null);

    if (children != null) {
      for (GlScriptObject goo : children) {
        addKeyframe(goo.rotationXAnimator, localTime, angle, null);
      }
    }

    return this;
  }

  /**
   * Switches this object and all descendants to path mode with uniform speed; the assertion fails
   * if intermediate points already exist.
   */
  public GlScriptObject setPositionPath(Path path){
    positionAnimator.setPath(path);
    if (children != null) {
      for (GlScriptObject goo : children) {
        goo.setPositionPath(path);
      }
    }
    return this;
  }

  public GlScriptObject addRotationXKeyframeWithInterpolator(int t, float angle,
      Interpolator interpolator) {
    float localTime = getProgress(t);
    addKeyframe(rotationXAnimator, localTime, angle, interpolator);
    if (children != null) {
      for (GlScriptObject goo : children) {
        addKeyframe(goo.rotationXAnimator, localTime, angle, interpolator);
      }
    }

    return this;
  }

  public GlScriptObject setPositionFromPoint(Point2F translation) {
    return setPosition(translation.x, translation.y);
  }

  public GlScriptObject addRotationYKeyframe(int keyframe, float angle) {
    float localTime = getProgress(keyframe);
    addKeyframe(rotationYAnimator, localTime, angle, null);

    if (children != null) {
      for (GlScriptObject goo : children) {
        addKeyframe(goo.rotationYAnimator, localTime, angle, null);
      }
    }

    return this;
  }

  public GlScriptObject setRotationX(float angle) {
    rotationXAnimator.setValue(angle);
    if (children != null) {
      for (GlScriptObject goo : children) {
        goo.rotationXAnimator.setValue(angle);
      }
    }

    return this;
  }

  public GlScriptObject addRotationYKeyframeWithInterpolator(int t, float angle,
      Interpolator interpolator) {
    float localTime = getProgress(t);
    addKeyframe(rotationYAnimator, localTime, angle, interpolator);
    if (children != null) {
      for (GlScriptObject goo : children) {
        addKeyframe(goo.rotationYAnimator, localTime, angle, interpolator);
      }
    }

    return this;
  }

  public GlScriptObject setRotationXRange(float startAngle, float endAngle) {
    rotationXAnimator.setRange(startAngle, endAngle);
    if (children != null) {
      for (GlScriptObject goo : children) {
        goo.rotationXAnimator.setRange(startAngle, endAngle);
      }
    }

    return this;
  }

  public GlScriptObject addRotationZKeyframe(int keyframe, float angle) {
    float localTime = getProgress(keyframe);
    addKeyframe(rotationZAnimator, localTime, angle, null);

    if (children != null) {
      for (GlScriptObject goo : children) {
        addKeyframe(goo.rotationZAnimator, localTime, angle, null);
      }
    }

    return this;
  }

  public GlScriptObject setRotationYRange(float startAngle, float endAngle) {
    rotationYAnimator.setRange(startAngle, endAngle);
    if (children != null) {
      for (GlScriptObject goo : children) {
        goo.rotationYAnimator.setRange(startAngle, endAngle);
      }
    }

    return this;
  }

  public GlScriptObject addRotationZKeyframeWithInterpolator(int t, float angle,
      Interpolator interpolator) {
    float localTime = getProgress(t);
    addKeyframe(rotationZAnimator, localTime, angle, interpolator);
    if (children != null) {
      for (GlScriptObject goo : children) {
        addKeyframe(goo.rotationZAnimator, localTime, angle, interpolator);
      }
    }

    return this;
  }
  
  public GlScriptObject setRotationZ(float angle) {
    rotationZAnimator.setValue(angle);
    if (children != null) {
      for (GlScriptObject goo : children){
        goo.rotationZAnimator.setValue(angle);
      }
    }
    
    return this;
  }
  
  public GlScriptObject addScaleXKeyframe(int keyframe, float scale) {
    return addScaleXKeyframeWithInterpolator(keyframe, scale, null);
  }

  public GlScriptObject setRotationZRange(float startAngle, float endAngle) {
    rotationZAnimator.setRange(startAngle, endAngle);
    if (children != null) {
      for (GlScriptObject goo : children) {
        goo.rotationZAnimator.setRange(startAngle, endAngle);
      }
    }

    return this;
  }

  public GlScriptObject addScaleXKeyframeWithInterpolator(int t, float scale,
                                                            Interpolator interpolator) {
    float localTime = getProgress(t);
    addKeyframe(scaleXAnimator, localTime, scale, interpolator);
    if (children != null) {
      for (GlScriptObject goo : children) {
        addKeyframe(goo.scaleXAnimator, localTime, scale, interpolator);
      }
    }
    
    return this;
  }
  
  /**
   * Sets the z rotation range, its interpolator and the pivot together on this object and its
   * direct children, so the angle and pivot stay consistent.
   */
  public GlScriptObject setRotationZWithPivot(float startAngle, float endAngle, 
      float zRotationPivotX, float zRotationPivotY, Interpolator interpolator) {
    
    rotationZAnimator.setRangeWithInterpolator(startAngle, endAngle, interpolator);
    this.zRotationPivotX = zRotationPivotX;
    this.zRotationPivotY = zRotationPivotY;
    if (children != null) {
      for (GlScriptObject goo : children) {
        goo.rotationZAnimator.setRangeWithInterpolator(startAngle, endAngle, interpolator);
        goo.zRotationPivotX = zRotationPivotX;
        goo.zRotationPivotY = zRotationPivotY;
      }
    }

    return this;
  }
  
  public GlScriptObject addScaleYKeyframe(int keyframe, float scale) {
    return addScaleYKeyframeWithInterpolator(keyframe, scale, null);
  }

  /**
   * Uniform scale: the y factor is reset to 1, so in applyTransform the y scale equals the
   * absolute x scale.
   */
  public GlScriptObject setScaleX(float scale) {
    scaleXAnimator.setValue(scale);
    scaleYAnimator.setValue(1);
    if (children != null) {
      for (GlScriptObject goo : children){
        goo.scaleXAnimator.setValue(scale);
        goo.scaleYAnimator.setValue(1);
      }
    }

    return this;
  }

  public GlScriptObject addScaleYKeyframeWithInterpolator(int t, float scale,
                                                            Interpolator interpolator) {
    float localTime = getProgress(t);
    addKeyframe(scaleYAnimator, localTime, scale, interpolator);
    if (children != null) {
      for (GlScriptObject goo : children) {
        addKeyframe(goo.scaleYAnimator, localTime, scale, interpolator);
      }
    }

    return this;
  }
  
  public GlScriptObject setScaleXRange(float startScale, float endScale) {
    scaleXAnimator.setRange(startScale, endScale);
    scaleYAnimator.setValue(1f);
    if (children != null) {
      for (GlScriptObject goo : children) {
        goo.scaleXAnimator.setRange(startScale, endScale);
        goo.scaleYAnimator.setValue(1f);
      }
    }

    return this;
  }

  /**
   * Appends the child and overwrites its window, pivots, flip flag and its position, alpha,
   * strength, rotation and scale animators with copies of this object's, so the child starts
   * animating in step with the parent. Color matrix, clip rect, effects and masks are not copied
   * here, and the child's parent link is left as is.
   */
  public void addChild(GlScriptObject child) {
    if (children == null) {
      children = new ArrayList<GlScriptObject>();
    }

    children.add(child);

    child.startFrame = startFrame;
    child.endFrame = endFrame;
    child.positionAnimator = positionAnimator.clone();
    child.alphaAnimator = alphaAnimator.clone();
    child.strengthAnimator = strengthAnimator.clone();
    child.rotationXAnimator = rotationXAnimator.clone();
    child.xRotationPivotY = xRotationPivotY;
    child.xRotationPivotZ = xRotationPivotZ;
    child.rotationYAnimator = rotationYAnimator.clone();
    child.rotationZAnimator = rotationZAnimator.clone();
    child.zRotationPivotX = zRotationPivotX;
    child.zRotationPivotY = zRotationPivotY;
    child.scaleXAnimator = scaleXAnimator.clone();
    child.scaleYAnimator = scaleYAnimator.clone();
    child.flipped = flipped;
  }

  /**
   * Like setScaleXRange, but eased; the y factor returns to 1, so both axes follow the x scale.
   */
  public GlScriptObject setScaleXRangeWithInterpolator(float startScaleX, float endScaleX, Interpolator interpolator) {
    scaleXAnimator.setRangeWithInterpolator(startScaleX, endScaleX, interpolator);
    scaleYAnimator.setValue(1);

    if (children != null) {
      for (GlScriptObject goo : children) {
        goo.scaleXAnimator.setRangeWithInterpolator(startScaleX, endScaleX, interpolator);
        goo.scaleYAnimator.setValue(1);
      }
    }

    return this;
  }

  /**
   * Applies current instant transformation matrix to "matrix" parameter. Previous matrix content is lost
   */
  void applyTransform(float[] matrix, float[] colorMatrix, float[] colorOffset, float elapsedTime, int currentFrame) {
    // An inactive frame returns before anything is written, so the caller's arrays keep whatever
    // they held before.
    if (!isActiveAt(currentFrame)) {
      return;
    }

    // Both outputs start from identity; applyColorMatrix then overwrites all 16 color entries and
    // the 4 offsets.
    Matrix.setIdentityM(matrix, 0);
    Matrix.setIdentityM(colorMatrix, 0);

    float t0 = getProgress(currentFrame);
    applyColorMatrix(colorMatrix, colorOffset, t0);

    // positionBuffer[0] is x position and positionBuffer[1] is y
    positionAnimator.computePosition(t0, positionBuffer);
    // Negative TX because x grows right -> left
    // Positive TY because y grows bottom -> top
    Matrix.translateM(matrix, 0, -positionBuffer[0], positionBuffer[1], 0);

    // The y scale is the y factor times the absolute x scale, so neither the flip nor a negative x
    // scale mirrors vertically; with x scale 2 and factor 0.5 the y scale is 1.
    float localScaleX = scaleXAnimator.getValue(t0);
    float localScaleY = Math.abs(localScaleX) * scaleYAnimator.getValue(t0);
    Matrix.scaleM(matrix, 0, flipped ? -localScaleX : localScaleX, localScaleY, 1);

    // Each Matrix translateM, scaleM and rotateM call multiplies on the right, so a vertex is
    // transformed in the reverse of this order: x rotation first, then y, then z, then scale, then
    // translation.
    float localAngle = rotationZAnimator.getValue(t0);
    if (localAngle != 0) {
      if (flipped) {
        localAngle = -localAngle;
      }

      if (zRotationPivotX == 0 && zRotationPivotY == 0) {
        Matrix.rotateM(matrix, 0, localAngle, 0, 0, 1);
      } else {
        // The pivoted rotation is built as a translate by minus the pivot, a rotate, then a
        // translate by the pivot; with right-multiplying calls, a vertex receives the last
        // translation first.
        Matrix.translateM(matrix, 0, -zRotationPivotX, -zRotationPivotY, 0);
        Matrix.rotateM(matrix, 0, localAngle, 0, 0, 1);
        Matrix.translateM(matrix, 0, zRotationPivotX, zRotationPivotY, 0);
      }
    }

    localAngle = rotationYAnimator.getValue(t0);
    // Is this test worth? It's alittle faster but it unable to avoid the use of multiplyMM
    if (localAngle != 0) {
      Matrix.rotateM(matrix, 0, localAngle, 0, 1, 0);
    }

    localAngle = rotationXAnimator.getValue(t0);
    // Is this test worth? It's alittle faster but it unable to avoid the use of multiplyMM
    if (localAngle != 0) {
      if (xRotationPivotY == 0 && xRotationPivotZ == 0) {
        Matrix.rotateM(matrix, 0, localAngle, 1, 0, 0);
      } else {
        Matrix.translateM(matrix, 0, 0, -xRotationPivotY, -xRotationPivotZ);
        Matrix.rotateM(matrix, 0, localAngle, 1, 0, 0);
        Matrix.translateM(matrix, 0, 0, xRotationPivotY, xRotationPivotZ);
      }
    }
    
    // Alpha is clamped to [0,1] and applied to entry 15, the alpha row's alpha coefficient, so
    // only the output alpha is scaled.
    float localAlpha = Range2F.clampFloat(alphaAnimator.getValue(t0), 0, 1);
    colorMatrix[15] *= localAlpha; // when RBG component is 1 the value of alpha matters

    // The parent is composed only while it is itself active in this frame; otherwise the object
    // draws with its local transform alone. The call recurses up the chain, so every active
    // ancestor is folded in.
    if (parent != null && parent.isActiveAt(currentFrame)) {
      parent.applyTransform(parentMatrix, parentColorMatrix, parentColorOffset, elapsedTime, currentFrame);
      
      /*
       *  Copy matrix to another structure in order to be able to multiply current 
       *  transformation with the parent transformation. (If you 
       *  multiply MM with the same matrix as the first two operands it gives you odd results) 
       */
      float[] copyOfMatrix = Arrays.copyOf(matrix, matrix.length);
      // Computes parentMatrix times the local matrix, so the local transforms act first and the
      // parent's are applied on top.
      Matrix.multiplyMM(matrix, 0, parentMatrix, 0, copyOfMatrix, 0);
      
      // The parent's alpha is read at this object's progress t0 and is not clamped. The call above
      // fills the parent's color matrix and offset buffers, but only its geometry and this alpha
      // reach the result.
      float levelAlpha = parent.alphaAnimator.getValue(t0);
      colorMatrix[15] *= levelAlpha; // when RBG component is 1 the value of alpha matters
    }
  }

  /**
   * Sets a constant y factor on this object and its direct children via setScaleYRange.
   */
  public GlScriptObject setScaleY(float scaleY) {
    setScaleYRange(scaleY, scaleY);
    if (children != null) {
      for (GlScriptObject goo : children) {
        goo.setScaleYRange(scaleY, scaleY);
      }
    }

    return this;
  }

  /**
   * Implemented by subclasses; nothing in this class calls it.
   */
  public abstract float getAspectRatio(Context c);
}
