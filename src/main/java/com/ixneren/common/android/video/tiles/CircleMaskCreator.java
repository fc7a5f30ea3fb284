package com.ixneren.common.android.video.tiles;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.Interpolator;

import com.ixneren.common.math.Range2F;

/**
 * Creates masks with circles.
 *
 */
public class CircleMaskCreator extends MaskTileBitmapCreator {

    private static Interpolator interpolator = new DecelerateInterpolator();
    
    /**
     * The type of the mask. 
     */
    public enum MaskType {
    	/** 
    	 * The mask color should appear as a circle increasing in diameter. Everything that is not inside that circle should appear in the background color. 
    	 */
    	INSIDE_GROWING_CIRCLE,
    	/**
    	 * The mask color should appear outside of a circle. The diameter of that circle should decrease.
    	 */
    	OUT_OF_SHRINKING_CIRCLE
    }

    private MaskType maskType;
    private Paint paint;
    private Path path;

    /**
     * The paint is built here rather than in setup(). The even-odd path exists only for the
     * shrinking type.
     */
    private CircleMaskCreator(MaskType maskType) {
          
            this.maskType = maskType;

            paint = new Paint(Paint.ANTI_ALIAS_FLAG);
            paint.setStyle(Paint.Style.FILL);
            paint.setColor(Color.RED);
            
            if (maskType == MaskType.OUT_OF_SHRINKING_CIRCLE) {
            	path = new Path();
            	// Even-odd filling leaves the circle as a hole in the frame
            	path.setFillType(Path.FillType.EVEN_ODD);
            }
    }

    @Override
    public void drawTile(Context context, Canvas canvas, int tileIndex, int totalTiles) {

            int w = canvas.getWidth();
            int h = canvas.getHeight();
            // Example for 1080x1920: r1 = 54 and r2 = 1101.4 + 2 = 1103.4. r2 reaches past the
            // corners, so the circle covers the whole tile.
            float r1 = Math.min(w, h) * 0.05f;
            // Starting at zero lets the hole close completely on the last tile.
            if (maskType == MaskType.OUT_OF_SHRINKING_CIRCLE) {
            	r1 = 0;
            }
            float r2 = (float) Math.sqrt(w * w + h * h) / 2;
            r2 += 2;

            // The decelerating curve makes the radius change fast at first and slow near the end.
            float at = (float) tileIndex / (float) (totalTiles - 1);
            at = interpolator.getInterpolation(at);
            
            if (maskType == MaskType.INSIDE_GROWING_CIRCLE) {
            	float rc = Range2F.remap(0, 1.0f, at, r1, r2);
            	canvas.drawCircle(w / 2, h/ 2, rc, paint);
            } else {
            	// Radii are reversed so the hole shrinks from r2 toward r1.
            	float rc = Range2F.remap(0, 1.0f, at, r2, r1);
            	path.reset();
            	// The full-frame rectangle is filled. With even-odd filling, the circle added
            	// below becomes a hole.
            	path.moveTo(0, 0);
            	path.lineTo(w, 0);
            	path.lineTo(w, h);
            	path.lineTo(0, h);
            	path.close();
            	
            	// A zero radius adds no circle, so the whole frame is filled.
            	if (rc > 0) {
            		path.addCircle(w / 2, h/ 2, rc, Path.Direction.CW);
            	}
            	
            	canvas.drawPath(path, paint);
            }
    }
    
    @Override
    public String getName() {
    	return "circle:" + maskType;
    }

    public static final class Factory implements TileBitmapCreator.Factory {

        private MaskType maskType;

        public Factory(MaskType maskType) {
                this.maskType = maskType;
        }

        @Override
        public TileBitmapCreator create() {
                return new CircleMaskCreator(maskType);
        }

    }
}
