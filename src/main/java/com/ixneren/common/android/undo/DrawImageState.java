/*
 * Drawing snapshot that keeps the frame and bitmap ids of a base state plus an ordered list of
 * strokes, filled one at a time or from clones of a given list.
 */
package com.ixneren.common.android.undo;

import com.ixneren.common.android.media.model.DrawingStroke;

import java.util.ArrayList;
import java.util.List;

public class DrawImageState extends ImageState {

  private List<DrawingStroke> strokes = new ArrayList<DrawingStroke>();

  public DrawImageState() {
    super();
  }

  public void addStroke(DrawingStroke stroke) {
    strokes.add(stroke);
  }
  
  /**
   * Returns the live list, so changes made by the caller change this state.
   */
  public List<DrawingStroke> getStrokes() {
    return strokes;
  }

    
  
  /**
   * Neither copying constructor sets timestamp, so it stays 0.
   */
  public DrawImageState(ImageState imageState) {
    this(imageState, null);
  }

  public DrawImageState(ImageState imageState, List<DrawingStroke> strokes) {
    this.frameId = imageState.getFrameId();
    this.bitmapId = imageState.getBitmapId();
    if (strokes != null) {
      for(DrawingStroke s : strokes) {
        this.strokes.add(s.clone());
      }
    }
  }
}
