/*
 * Blurs a bitmap either whole or everywhere outside a sharp circle around a chosen center. The
 * blur comes from RenderScript's intrinsic blur or, as a fallback, from BitmapBlur on a copy
 * shrunk to fit 512 pixels. The first RenderScript failure switches every later call in the
 * process to the fallback. For non-uniform types, a soft hole is cut into a half-size blurred
 * copy, which is then drawn back over the original at double size.
 */
package com.ixneren.imagefilters.filters.basic;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.RadialGradient;
import android.graphics.Shader;
import android.graphics.Xfermode;
import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;

import androidx.renderscript.Allocation;
import androidx.renderscript.Element;
import androidx.renderscript.RSRuntimeException;
import androidx.renderscript.RenderScript;
import androidx.renderscript.ScriptIntrinsicBlur;

import com.ixneren.common.android.HandledExceptionLoggerFactory;
import com.ixneren.common.android.Log;
import com.ixneren.common.android.media.BitmapBlur;
import com.ixneren.common.math.Point2F;
import com.ixneren.imagefilters.ImageFilter;
import com.ixneren.imagefilters.ImageFilterException;

public class BlurImageFilter implements ImageFilter {
	private static final String TAG = BlurImageFilter.class.getSimpleName();
	/**
	 * One RenderScript context serves the whole process; getRenderScript creates it lazily, and it
	 * is never destroyed here.
	 */
	private static RenderScript renderScript;
	/**
	 * Static, so one failure turns RenderScript off for every instance until the process restarts.
	 */
	private static boolean useRenderScript = true;

	public enum BlurType {
		NONE, RADIAL, SLIT, UNIFORM
	}

	/**
	 * Fields default to a uniform blur of radius 10, centered at (0.5, 0.5), with scale 0.3.
	 * Center and scale are fractions of the image's width and height.
	 */
	public static class BlurParams implements Parcelable {
		public BlurType type = BlurType.UNIFORM;
		public Point2F center = new Point2F(0.5f, 0.5f);
		public float rotation = 0f;
		public float scale = 0.3f;
		public float radius = 10f;

		public BlurParams() {}

		@Override
		public String toString() {
			return String.format("BlurParams [type=%s, center=%s, rotate=%s, scale=%s]",
					type, center, rotation, scale);
		}

		@Override
		public int describeContents() {
			return 0;
		}

		@Override
		public void writeToParcel(Parcel dest, int flags) {
			// The type is written as its ordinal, so reordering BlurType breaks Parcels read back
			// by the constructor below. That constructor must read the fields in this same order.
			dest.writeInt(type.ordinal());
			dest.writeFloat(center.x);
			dest.writeFloat(center.y);
			dest.writeFloat(rotation);
			dest.writeFloat(scale);
			dest.writeFloat(radius);
		}

		public static final Creator<BlurParams> CREATOR = new Creator<BlurParams>() {
			@Override
			public BlurParams createFromParcel(Parcel source) {
				return new BlurParams(source);
			}

			@Override
			public BlurParams[] newArray(int size) {
				return new BlurParams[size];
			}
		};

		public BlurParams(Parcel parcel) {
			type = BlurType.values()[parcel.readInt()];
			center = new Point2F(parcel.readFloat(), parcel.readFloat());
			rotation = parcel.readFloat();
			scale = parcel.readFloat();
			radius = parcel.readFloat();
		}
	}

	/**
	 * Runs ScriptIntrinsicBlur over the input and copies the result into a new ARGB_8888 bitmap of
	 * the same size. RenderScript errors are logged and rethrown as ImageFilterException so that
	 * applyBlur can fall back. ScriptIntrinsicBlur only accepts radii above 0 and up to 25.
	 */
	private static Bitmap blurWithRenderScript(Context context, Bitmap in,
											   BlurParams blurParams) throws ImageFilterException {
		Allocation input = null;
		Allocation output = null;
		ScriptIntrinsicBlur script = null;
		try {
			RenderScript rs = getRenderScript(context);
			input = Allocation.createFromBitmap(rs, in, Allocation.MipmapControl.MIPMAP_NONE, Allocation.USAGE_SCRIPT);
			output = Allocation.createTyped(rs, input.getType());
			script = ScriptIntrinsicBlur.create(rs, Element.U8_4(rs));
			script.setRadius(blurParams.radius);

			script.setInput(input);
			script.forEach(output);

			Bitmap ret = Bitmap.createBitmap(in.getWidth(), in.getHeight(), Bitmap.Config.ARGB_8888);
			if (ret == null) {
				Log.logTrace(TAG, "Couldn't create bitmap, probably OOM on a chinese phone (search stackoverflow)");
				throw new ImageFilterException("Couldn't create bitmap");
			}
			output.copyTo(ret);
			return ret;
		} catch (RSRuntimeException e) {
			HandledExceptionLoggerFactory.getLogger().logException(e);
			throw new ImageFilterException(e);
		} finally {
			// The script and both allocations are freed whether the blur worked or threw; the
			// shared context is kept.
			if (script != null) {
				script.destroy();
			}
			if (output != null) {
				output.destroy();
			}
			if (input != null) {
				input.destroy();
			}
		}
	}

	/**
	 * Synchronized so that two threads cannot each create a context.
	 */
	private synchronized static RenderScript getRenderScript(Context context) {
		if (renderScript == null) {
			renderScript = RenderScript.create(context.getApplicationContext());
		}
		return renderScript;
	}

	private static Bitmap blurWithBitmapBlur(Context context, Bitmap in, BlurParams blurParams) throws ImageFilterException {
		int w = in.getWidth();
		int h = in.getHeight();

		Bitmap blurredBitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);

		Canvas blurredCanvas = new Canvas(blurredBitmap);

		int blurRadius = Math.round(blurParams.radius);

		// smallest integer downscale that fits the image within 512x512
		int scale = 1;
		// For a 1200x800 image the loop stops at 3 (400x266), because scales 1 and 2 still leave a
		// side above 512.
		while ((in.getWidth()/scale)>512 || (in.getHeight()/scale)>512) {
			scale++;
		}

		if (scale==1) {
			blurredCanvas.drawBitmap(in, 0, 0, null);
			BitmapBlur blur = new BitmapBlur(blurredBitmap);
			blur.blur(blurRadius);
		} else {
			int sw = w / scale;
			int sh = h / scale;

			Bitmap scaledToSmallBitmap = Bitmap.createBitmap(sw, sh, Bitmap.Config.ARGB_8888);
			Canvas scaledToSmallCanvas = new Canvas(scaledToSmallBitmap);
			Paint paint = new Paint(Paint.FILTER_BITMAP_FLAG);
			Matrix matrix = new Matrix();

			// Centers, scales and re-centers, so the whole image shrinks into the small bitmap;
			// the matrix built below undoes this.
			matrix.postTranslate(-w*0.5f, -h*0.5f);
			float scaleFactor = sw/(float)w;
			matrix.postScale(scaleFactor, scaleFactor);
			matrix.postTranslate(sw*0.5f, sh*0.5f);

			scaledToSmallCanvas.drawBitmap(in, matrix, paint);
			// The radius shrinks with the image: radius 10 at scale 3 gives 3, while radius 2
			// gives 0 and skips blurring entirely.
			int scaledRadius = blurRadius/scale;
			if (scaledRadius>0) {
				BitmapBlur blur = new BitmapBlur(scaledToSmallBitmap);
				blur.blur(scaledRadius);
			}

			matrix.reset();
			matrix.postTranslate(-sw*0.5f, -sh*0.5f);
			scaleFactor = 1f/scaleFactor;
			matrix.postScale(scaleFactor, scaleFactor);
			matrix.postTranslate(w*0.5f, h*0.5f);
			blurredCanvas.drawBitmap(scaledToSmallBitmap, matrix, paint);
		}
		return blurredBitmap;
	}


    @Override
    public FilteredBitmap apply(Context context, Bitmap in, Bundle params) throws ImageFilterException {
    	BlurParams blurParams= new BlurParams();
    	// Without the key, the defaults apply: a uniform blur of radius 10.
    	if (!params.containsKey("kep")) {
			Log.logWarning(TAG, "No blur params, using defaults!");
		} else {
			blurParams = (BlurParams) params.get("kep");
		}

		return applyBlur(context, in, blurParams);
    }

	/**
	 * NONE returns the input wrapped unchanged, and UNIFORM returns the blurred bitmap wrapped
	 * anew. RADIAL and SLIT both take the masked path below.
	 */
	public FilteredBitmap applyBlur(Context context, Bitmap in, BlurParams blurParams) throws ImageFilterException {

    	int w = in.getWidth();
		int h = in.getHeight();

		FilteredBitmap ifb = FilteredBitmap.fromBitmap(in);
    	
    	if (blurParams.type==BlurType.NONE) {
    		return ifb;
    	} 

    	Canvas c = ifb.getCanvas();

		Bitmap blurredBitmap;
		if (useRenderScript) {
			try {
				blurredBitmap = blurWithRenderScript(context, ifb.getBitmap(), blurParams);
			} catch (ImageFilterException e) {
				HandledExceptionLoggerFactory.getLogger().logException(e);
				useRenderScript = false;
				blurredBitmap = blurWithBitmapBlur(context, ifb.getBitmap(), blurParams);
			}
		} else {
			blurredBitmap = blurWithBitmapBlur(context, ifb.getBitmap(), blurParams);
		}

		if (blurParams.type == BlurType.UNIFORM) {
			return FilteredBitmap.fromBitmap(blurredBitmap);
		}

		// The mask and the blurred copy are built at half size, truncated, so a 1001-pixel width
		// gives 500.
		int newW = (int)((w / 2.0f));
		int newH = (int) ((h) / 2.0f );

		Bitmap inverseBlurBitmap = Bitmap.createBitmap(newW, newH, Bitmap.Config.ARGB_8888);
		Canvas inverseBlurCanvas = new Canvas(inverseBlurBitmap);

		Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
		paint.setStyle(Paint.Style.FILL);
		paint.setColor(Color.RED);

		// Opaque black runs from the center out to a quarter of the radius, then fades to clear at
		// the radius. The radius is scale times the half-size width, so scale 0.3 on a
		// 1000-pixel-wide image gives 150 half-size pixels, or 300 at full size.
		Shader shader = new RadialGradient(blurParams.center.x * newW,
				blurParams.center.y * newH,
				newW * blurParams.scale,
				new int[]{0xff000000,0xff000000, 0}, new float[]{0f, 0.25f, 1f}, Shader.TileMode.CLAMP);

		paint.setShader(shader);
		inverseBlurCanvas.drawRect(0, 0, newW, newH, paint);


		Paint inversePaint = new Paint();
		// SRC_OUT keeps blurred pixels only where the mask is clear, so the circle becomes a
		// transparent hole.
		Xfermode xm = new PorterDuffXfermode(PorterDuff.Mode.SRC_OUT);
		inversePaint.setXfermode(xm);

		Matrix m = new Matrix();
		m.setScale(0.5f, 0.5f);
		if (blurredBitmap != null) {
			inverseBlurCanvas.drawBitmap(blurredBitmap, m, inversePaint);
		}

		m.reset();
		// Doubling restores full size, so the blurred ring lands over the original, which stays
		// sharp and visible through the hole.
		m.setScale(2f, 2f);


		if (inverseBlurBitmap != null) {
			c.drawBitmap(inverseBlurBitmap, m, null);
			inverseBlurBitmap.recycle();
		}
     	return ifb;
    }


	
}
