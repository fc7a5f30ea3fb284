/*
 * Tints and darkens a bitmap in two color-matrix draws, then lays a shadow texture on top. The
 * first draw mutes color to 20% saturation and lifts red, green and blue by 15, 8 and 10. The
 * second takes 45 off each color channel. Both leave alpha as is, and both draw the
 * FilteredBitmap's own bitmap back onto that FilteredBitmap's canvas.
 */
package com.ixneren.imagefilters.filters;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.os.Bundle;

import com.ixneren.imagefilters.ImageFilter;
import com.ixneren.imagefilters.ImageFilterException;
import com.ixneren.imagefilters.R;

public class ShadowImageFilter implements ImageFilter {

	@Override
	public FilteredBitmap apply(Context context, Bitmap in, Bundle params) throws ImageFilterException {
        FilteredBitmap ifb = FilteredBitmap.fromBitmap(in);
        Bitmap out = ifb.getBitmap();
        Canvas c = ifb.getCanvas();
        

        Paint p = new Paint();
        ColorMatrix cm = new ColorMatrix();
        float saturation = 0.2f;

        cm.setSaturation(saturation);

        // getArray gives the 20 entries row by row, so indexes 4, 9 and 14 are the red, green and
        // blue offsets and 15 to 19 are the alpha row. A gray pixel of 100 stays gray under the
        // saturation part and leaves this pass as 115, 108, 110.
        float ar[] = cm.getArray();
        ar[0] = ar[0] * 1.0f;
        ar[1] = ar[1] * 1.0f;
        ar[2] = ar[2] * 1.0f;
        ar[3] = ar[3] * 1.0f;
        ar[4] = ar[4] * 1.0f + 15f;

        ar[5] = ar[5] * 1.0f;
        ar[6] = ar[6] * 1.0f;
        ar[7] = ar[7] * 1.0f;
        ar[8] = ar[8] * 1.0f;
        ar[9] = ar[9] * 1.0f + 8f;

        ar[10] = ar[10] * 1.0f;
        ar[11] = ar[11] * 1.0f;
        ar[12] = ar[12] * 1.0f;
        ar[13] = ar[13] * 1.0f;
        ar[14] = ar[14] * 1.0f + 10f;

        ar[15] = ar[15];
        ar[16] = ar[16];
        ar[17] = ar[17];
        ar[18] = ar[18];
        ar[19] = ar[19];

        cm.set(ar);

        ColorMatrixColorFilter f = new ColorMatrixColorFilter(cm);

        p.setColorFilter(f);
        Matrix matrix = new Matrix();
        if (out != null) {
            c.drawBitmap(out, matrix, p);
        }

        Paint p2 = new Paint();
        ColorMatrix cm2 = new ColorMatrix();
        
        // A channel of 100 becomes 55, and anything at or under 45 clamps to 0.
        float ar2[] = 
     {  1f , 0 , 0 , 0, -45.0f,
        0 , 1f , 0 , 0, -45.0f,
        0 , 0 , 1f , 0, -45.0f,
        0 , 0 , 0 , 1f, 0} ;
     
        cm2.set(ar2);
        
        ColorMatrixColorFilter f2 = new ColorMatrixColorFilter(cm2);
        p2.setColorFilter(f2);
        Matrix simpleMatrix = new Matrix();

        if (out != null) {
            c.drawBitmap(out, simpleMatrix, p2);
        }
        
        ImageFilterUtil.drawResourceWithAlpha(c, context, R.drawable.shadow_texture, in.getWidth(), in.getHeight(), 0.19f);
        
		return ifb;
	}

}
