/*
 * Keeps a static registry of background shapes shared by all subclasses and picks one at random
 * with a chance proportional to its weight. It also builds rounded-square paths in unit
 * coordinates.
 */
package com.ixneren.common.android.collagemaker;

import android.graphics.Path;

import com.ixneren.common.android.collagemaker.model.BackgroundShape;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public abstract class BackgroundShapeProvider {
  /**
   * shapes and weights stay index-aligned, since register appends to both together; zero-weight
   * shapes go only into shapesByName.
   */
  private static List<BackgroundShape> shapes = new ArrayList<>();
  private static Map<String, BackgroundShape> shapesByName = new HashMap<>();
  private static List<Integer> weights = new ArrayList<>();

  public static BackgroundShape register(String shapeId, int probabilityWeight, float scale) {
    BackgroundShape shape = new BackgroundShape(shapeId, probabilityWeight, scale);
    // A repeated id returns a new shape that is not stored, and the first registration stays in
    // place.
    if (shapesByName.containsKey(shapeId)) {
      return shape;
    }

    shapesByName.put(shape.getShapeId(), shape);
    if (probabilityWeight != 0) {
      shapes.add(shape);
      weights.add(probabilityWeight);
    }

    return shape;
  }

  /**
   * Traces the unit square with each corner replaced by a quadratic curve that reaches rounding
   * along both edges; for rounding 0.1 the straight edges run from 0.1 to 0.9.
   */
  public static Path buildRoundedPath(float rounding) {
    Path roundPath = new Path();

    //some geometry to make the round shape
    roundPath.moveTo(0f,rounding);
    roundPath.quadTo(0f,0f,rounding,0f);
    roundPath.lineTo(1f-rounding,0f);
    roundPath.quadTo(1f,0f,1f,rounding);
    roundPath.lineTo(1f,1f-rounding);
    roundPath.quadTo(1f,1f,1f-rounding,1f);
    roundPath.lineTo(rounding,1f);
    roundPath.quadTo(0f,1f,0f,1f-rounding);
    roundPath.close();
    return roundPath;
  }

  public BackgroundShape getShape(String shapeId) {
    return shapesByName.get(shapeId);
  }

  public BackgroundShape pickRandom() {
    // Math.random is in [0,1), so the draw is within [0, total weight). With no shapes, get
    // throws IndexOutOfBoundsException.
    long total = 0;
    for (int weight : weights) {
      total += weight;
    }
    double draw = Math.random() * total;
    for (int i = 0; i < shapes.size(); i++) {
      // With weights 3 and 1 the total is 4; a draw of 3.2 leaves 0.2 after the first shape and
      // -0.8 after the second, so the second shape is picked.
      draw -= weights.get(i);
      if (draw < 0) {
        return shapes.get(i);
      }
    }
    return shapes.get(shapes.size() - 1);
  }
}
