/*
 * Draws a collage into a square bitmap in layers: first a background made from a texture, a photo
 * or a flat colour, then each image clipped to its layout hole with margins, borders and rounded
 * corners, then free-floating images with their own borders, and last the background shape, which
 * clears or paints everything outside it. renderCollage drives this by calling renderBackground,
 * renderHole and renderFloatingImage; each returns an intermediate bitmap that renderCollage
 * places through a transform and then recycles. Positions and sizes arrive as fractions of the
 * collage size and are turned into pixels here. The Matrix, Path and Paint fields are scratch
 * state shared by all methods and are reset or reconfigured before each use. Any background with a
 * frame id ends the render with an exception.
 */
package com.ixneren.common.android.collagemaker;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.CornerPathEffect;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Paint.Style;
import android.graphics.Path;
import android.graphics.Path.Direction;
import android.graphics.Path.FillType;
import android.graphics.PathEffect;
import android.graphics.Point;
import android.graphics.PorterDuff;
import android.graphics.PorterDuff.Mode;
import android.graphics.PorterDuffXfermode;
import android.graphics.RectF;
import android.graphics.Shader;

import com.ixneren.common.Callbacks.Callback;
import com.ixneren.common.android.AndroidUtil;
import com.ixneren.common.android.GeneralPath;
import com.ixneren.common.android.HandledExceptionLoggerFactory;
import com.ixneren.common.android.Log;
import com.ixneren.common.android.bitmaps.BitmapMemoryCache;
import com.ixneren.common.android.collagemaker.model.Background;
import com.ixneren.common.android.collagemaker.model.BackgroundShape;
import com.ixneren.common.android.collagemaker.model.Collage;
import com.ixneren.common.android.collagemaker.model.Frame;
import com.ixneren.common.android.collagemaker.model.Hole;
import com.ixneren.common.android.collagemaker.model.Layout;
import com.ixneren.common.android.collagemaker.model.StickerProvider;
import com.ixneren.common.android.collagemaker.model.Texture;
import com.ixneren.common.android.media.model.Crop;
import com.ixneren.common.android.media.model.Image;
import com.ixneren.common.math.MathF;
import com.ixneren.common.math.Range2F;

public class CollageRenderer {
    private static final String logTag = "CollageRenderer";

    /**
     * Scratch transform reused by every rendering method; each one calls reset() before building
     * its own chain, and renderCollage rebuilds it after every helper call because the helpers
     * overwrite it.
     */
    private Matrix matrix = new Matrix();
    /**
     * Shared by hole borders and floating-image borders; its style, width, colour and path effect
     * are set again before each use, so no earlier setting carries over.
     */
    private Paint borderPaint = new Paint(Paint.ANTI_ALIAS_FLAG);

    /**
     * Scratch path for the background shape and the floating-image masks; each user resets or
     * overwrites it first.
     */
    private Path path = new Path();
    /**
     * Draws the opaque shape that the following SRC_IN draw is clipped to; only its alpha affects
     * the result, not its colour.
     */
    private Paint maskPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    /**
     * With SRC_IN, a bitmap drawn through this paint keeps only the pixels where the destination
     * already has alpha, which is how images are cut to their masks.
     */
    private Paint srcInPaint = new Paint();
    /**
     * Bilinear filtering for every scaled or rotated bitmap draw.
     */
    private Paint filterPaint = new Paint();
    /**
     * Outline for floating-image borders, rebuilt for each image.
     */
    private Path  borderPath = new Path();

    /**
     * Only the fixed settings are made here; colour, stroke width and path effect are set where
     * each paint is used.
     */
    public CollageRenderer() {
        maskPaint.setStyle(Style.FILL_AND_STROKE);
        srcInPaint.setXfermode(new PorterDuffXfermode(Mode.SRC_IN));
        filterPaint.setFilterBitmap(true);
    }

    /**
     * Paints everything outside the background shape. The shape path is stored in unit
     * coordinates, is scaled to width by height, and is filled with an inverse even-odd rule, so
     * only the area outside it is touched. Nothing is drawn when the background has no shape id or
     * the shape has no path.
     */
    public void drawBackgroundShape(Background background, int width, int height, int backgroundColor, BackgroundShapeProvider backgroundShapeProvider, Canvas canvas) {
        Paint paint = new Paint();
        paint.setAntiAlias(true);

        Path shapePath = null;
        if (background.getShapeId() != null) {
            shapePath = backgroundShapeProvider.getShape(background.getShapeId()).getPath();
        }

        if (shapePath != null) {
            matrix.reset();
            // Example: with width 800 and height 600, a shape point (0.5, 0.25) lands at (400,
            // 150).
            matrix.postScale(width, height);

            path.reset();
            path.addPath(shapePath, matrix);
            path.setFillType(FillType.INVERSE_EVEN_ODD);

            paint.setStyle(Style.FILL);

            // CLEAR ignores the paint colour and zeroes the pixels, so the outside of the shape
            // becomes see-through.
            if (backgroundColor == Color.TRANSPARENT) {
                paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.CLEAR));
            } else {
                paint.setColor(backgroundColor);
            }

            canvas.drawPath(path, paint);

        }
    }

    /**
     * Builds a width by height background from a texture, a background photo or a flat colour, in
     * that order of precedence, then applies the background shape over it. Sizes below 1 are
     * raised to 1 so that createBitmap gets valid dimensions. The caller owns the returned bitmap.
     */
    public Bitmap renderBackground(Context context, Background background, Layout layout, int width, int height, int backgrodunColor, BackgroundShapeProvider backgroundShapeProvider, TextureProvider textureProvider) {
        width = Math.max(1, width);
        height = Math.max(1, height);

        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);

        Canvas canvas = new Canvas(bitmap);
        Paint paint = new Paint();
        paint.setAntiAlias(true);

        String textureId = background.getTextureId();
        // A texture id wins over a background image even when the texture cannot be found; in that
        // case the bitmap stays transparent apart from the shape pass.
        if (textureId != null && textureProvider != null) {
            Texture texture = textureProvider.getTexture(context, textureId);
            if (texture != null) {
                Bitmap textureBitmap = null;
                // mode 0 means the texture is loaded by key, otherwise the mode is a drawable resource id
                if (texture.getMode() == 0) {
                    float textureAmount = texture.getAmount();
                    // Here an amount of 0 counts as 1 only for the load size, so the image is
                    // requested at the full width; the stored amount still chooses the drawing
                    // branch below.
                    if (textureAmount == 0) {
                        textureAmount = 1f;
                    }
                    String textureKey = textureProvider.getTextureKey(context, textureId);
                    textureBitmap = ImageLoader.loadImageResult(context, textureKey, (int) (textureAmount * (float) width)).getBitmap();
                } else {
                    textureBitmap = BitmapFactory.decodeResource(context.getResources(), texture.getMode());
                }

                if (textureBitmap != null) {
                    // Amount 1 stretches one copy of the texture over the whole bitmap, scaling x
                    // and y separately, so its aspect ratio can change.
                    if (texture.getAmount() == 1) {
                        matrix.reset();
                        matrix.postScale((float) width / (float) textureBitmap.getWidth(), (float) height / (float) textureBitmap.getHeight());
                        canvas.drawBitmap(textureBitmap, matrix, null);
                        textureBitmap.recycle();
                    } else {
                        Bitmap scaledTextureBitmap;
                        // Amount 0 tiles the texture at its decoded size.
                        if (texture.getAmount() == 0) {
                            scaledTextureBitmap = textureBitmap;
                        } else {
                            // Other amounts set the tile width as a fraction of the background
                            // width, with a minimum of 8 px, and keep the aspect ratio. Example:
                            // width 1000, amount 0.25 and a 500x300 texture give scale 0.5 and a
                            // 250x150 tile.
                            int targetTextureWidth = (int) ((float) width * texture.getAmount());
                            targetTextureWidth = Math.max(8, targetTextureWidth);
                            float scale = (float) (targetTextureWidth) / (float) (textureBitmap.getWidth());
                            int newWidth = (int) ((float) textureBitmap.getWidth() * scale);
                            int newHeight = (int) ((float) textureBitmap.getHeight() * scale);

                            scaledTextureBitmap = Bitmap.createBitmap(newWidth, newHeight, Bitmap.Config.ARGB_8888);
                            Canvas scaledCanvas = new Canvas(scaledTextureBitmap);
                            matrix.reset();
                            matrix.postScale(scale, scale);
                            scaledCanvas.drawBitmap(textureBitmap, matrix, filterPaint);
                        }

                        // REPEAT on both axes fills the rect with copies of the tile, starting at
                        // the origin; the shader is cleared right after so the paint can be
                        // reused.
                        paint.setShader(new BitmapShader(scaledTextureBitmap, Shader.TileMode.REPEAT, Shader.TileMode.REPEAT));
                        canvas.drawRect(0, 0, width, height, paint);
                        paint.setShader(null);

                        textureBitmap.recycle();
                        // In the amount-0 case both names refer to the same bitmap, which was
                        // already recycled on the line above.
                        if (textureBitmap != scaledTextureBitmap) {
                            scaledTextureBitmap.recycle();
                        }
                    }
                }
            } else {
				// A missing texture is logged and reported but not thrown, so rendering goes on
				// without a texture.
				String msg =  String.format("Textureid not found. textureId=%s", textureId);
				Log.logWarning(logTag, msg);
                IllegalStateException e = new IllegalStateException(msg);
				HandledExceptionLoggerFactory.getLogger().logException(e);
            }

        } else if (background.getImage() != null) {
            Image backImage = background.getImage();
            Bitmap backImageBitmap = ImageLoader.loadImageResult(context, backImage.getPath(), width).getBitmap();
            if (backImageBitmap != null) {
                matrix.reset();
                // Centre-crop: the larger of the two ratios makes the photo cover the whole
                // bitmap. Example: a 500x250 photo on 1000x1000 gives max(2, 4) = 4, so the photo
                // becomes 2000x1000 and its sides are cut off. The steps move the photo's centre
                // to the origin, scale, rotate by the image's rotation, then move to the bitmap
                // centre.
                float scale = Math.max((float) width / (float) backImageBitmap.getWidth(), (float) height / (float) backImageBitmap.getHeight());
                matrix.postTranslate(-backImageBitmap.getWidth() / 2, -backImageBitmap.getHeight() / 2);
                matrix.postScale(scale, scale);
                matrix.postRotate(backImage.getRotate());
                matrix.postTranslate(width / 2, height / 2);
                canvas.drawBitmap(backImageBitmap, matrix, filterPaint);

                backImageBitmap.recycle();
            }
        } else {
            // With neither a texture nor an image, the background colour fills the whole bitmap.
            paint.setColor(background.getColor());
            paint.setStyle(Style.FILL);
            canvas.drawRect(0, 0, width, height, paint);
        }

        // The shape pass runs last so that it paints over whichever fill was chosen.
        drawBackgroundShape(background, width, height, backgrodunColor, backgroundShapeProvider, canvas);

        return bitmap;
    }

    /**
     * Returns the factor that shrinks a hole bitmap to leave a margin. marginFactor is clamped to
     * 0..1 and remapped into a margin of 0..0.15 in hole units, which is then taken from the
     * larger hole side. Example: a margin of 0.075 on a hole whose larger side is 0.5 gives 0.425
     * / 0.5 = 0.85. The result never drops below 0.001, which covers margins as large as the hole
     * or larger.
     */
    public static float computeMarginRatio(Hole hole, float marginFactor) {
        float marginSize = Range2F.remap(0, 1, Range2F.clampFloat(marginFactor, 0, 1), 0, 0.15f);
        float holeSize = Math.max(hole.getWidth(), hole.getHeight());
        float allowedSize = holeSize - marginSize;

        return MathF.maxFloat(0.001f, allowedSize/holeSize);
    }

    /**
     * An image's own round-corner factor overrides the collage factor; without one, only photos
     * use the collage factor and other image types get square corners. The radius is 10 percent of
     * tileSize times the factor, so tileSize 1000 and factor 0.5 give 50 px.
     */
    public static float getRoundCornerRadius(Image image, float tileSize, float collageCornerFactor) {
        float factor = collageCornerFactor;
        if (image.hasRoundCornerFactor()) {
            factor = image.getRoundCornerFactor();
        } else if (image.getType() != Image.TYPE_PHOTO){
            factor = 0;
        }
        return tileSize * 0.1f * factor;
    }

    /**
     * Returns the background size relative to the collage. Because getShapeScale returns 1 for
     * every input, the result is always 1 when the method returns; a background with a frame id
     * throws instead.
     */
    public float getBackgroundScale(Background background, BackgroundShapeProvider backgroundShapeProvider, FrameProvider frameProvider) {
        BackgroundShape shape = null;
        if (background.getShapeId() != null) {
            shape = backgroundShapeProvider.getShape(background.getShapeId());
        }
        if (background.getFrameId() != null) {
            // frame backgrounds are not supported
            background.getFrameId();
            throw new NullPointerException();
        }
        return getShapeScale(shape, null);
    }

    /**
     * Ignores both arguments and returns 1.
     */
    private float getShapeScale(BackgroundShape shape, Frame frame) {
        return 1f;
    }

    /**
     * Public entry for one hole: it renders with no bitmap cache and no auto-fill, and draws the
     * full image rather than only the mask. The returned bitmap is sized to the hole and owned by
     * the caller.
     */
    public Bitmap renderHole(Context ctx, String backgroundShapeId, String backgroundFramdId,
                             Image holeImage, Hole hole, int collageWidth, int collageHeight, float collageBorderWidthRatio, int collageBorderColor, float collageRoundCornerFactor,
                             String imagesFolder, BackgroundShapeProvider backgroundShapeProvider, FrameProvider frameProvider, StickerProvider stickerProvider) {
        return renderHoleBitmap(ctx, backgroundShapeId, backgroundFramdId, holeImage, hole, collageWidth, collageHeight,
                collageBorderWidthRatio, collageBorderColor, collageRoundCornerFactor,
                imagesFolder, backgroundShapeProvider, frameProvider, stickerProvider, null, false, false);
    }

    /**
     * Renders one image clipped to its hole, with the hole's centre at the bitmap centre. The
     * steps are: size the bitmap from the hole shape, load the image, fill the shape with the
     * border colour, draw the image, stroke the border on top, then clip everything to the shape
     * through a mask. Hole coordinates are scaled by maxWidth, the collage width times the
     * background scale.
     */
    private Bitmap renderHoleBitmap(Context context, String backgroundShapeId, String backgroundFrameId,
            Image holeImage, Hole hole, int collageWidth, int collageHeight, float collageBorderWidthRatio, int collageBorderColor, float collageRoundCornerFactor,
            String imagesFolder, BackgroundShapeProvider backgroundShapeProvider, FrameProvider frameProvider, StickerProvider stickerProvider,
            BitmapMemoryCache bitmapCache, boolean autoFillHoles, boolean onlyRenderMask) {

        BackgroundShape backgroundShape = null;
        if (backgroundShapeId != null) {
            backgroundShape = backgroundShapeProvider.getShape(backgroundShapeId);
        }
        if (backgroundFrameId != null) {
            // frame backgrounds are not supported
            throw new NullPointerException();
        }

        float backgroundScale = getShapeScale(backgroundShape, null);
        float maxWidth = collageWidth * backgroundScale;

        float holeCenterX = hole.getAdjustedCenterX(maxWidth);
        float holeCenterY = hole.getAdjustedCenterY(maxWidth);

        // The number of values sets the hole kind: one value is a radius, two are the half-width
        // and half-height, and more are x,y pairs of polygon corners in the same pixel space as
        // the centre.
        float[] adjustedPoints = hole.getAdjustedPoints(maxWidth);

        float maxRadiusX = 0;
        float maxRadiusY = 0;
        if (adjustedPoints.length == 1) {
            //round hole
            maxRadiusX = adjustedPoints[0];
            maxRadiusY = maxRadiusX;
        } else if(adjustedPoints.length == 2) {
            //rect hole
            maxRadiusX = adjustedPoints[0];
            maxRadiusY = adjustedPoints[1];
        } else {
            //free shape hole
            for (int i = 0; i < adjustedPoints.length-1; i+=2) {
                float x = Math.abs(adjustedPoints[i] - holeCenterX);
                float y = Math.abs(adjustedPoints[i+1] - holeCenterY);

                maxRadiusX = Math.max(maxRadiusX, x);
                maxRadiusY = Math.max(maxRadiusY, y);
            }
        }

        // Full extents are rounded up, so a radius of 60.2 gives 121 px; raising the result to 1
        // keeps createBitmap valid for empty holes.
        int bitmapWidth = (int)Math.ceil(maxRadiusX*2);
        int bitmapHeight = (int)Math.ceil(maxRadiusY*2);

        bitmapWidth = Math.max(1, bitmapWidth);

        bitmapHeight = Math.max(1, bitmapHeight);


        Bitmap bitmap = Bitmap.createBitmap(bitmapWidth, bitmapHeight, Bitmap.Config.ARGB_8888);

        Canvas canvas = new Canvas(bitmap);

        float imageWidthRatio = holeImage.getWidthRatio();
        Bitmap imageBitmap = null;

        if (!onlyRenderMask) {
            String effectivePath = holeImage.getEffectivePath();

            // A width ratio of 0 means none is set yet. One is computed so the image covers the
            // hole, and it is stored back on the image so later calls reuse it.
            if (imageWidthRatio == 0) {
                Point imageSize = ImageLoader.getImageSize(effectivePath, imagesFolder);


                int w = imageSize.x;
                int h = imageSize.y;

                // With a natural rotation of 90 or 270, the displayed width and height are the
                // stored height and width.
                if (holeImage.getNaturalRotate() == 90 || holeImage.getNaturalRotate() == 270) {
                    w = imageSize.y;
                    h = imageSize.x;
                }

                // The cover scale is the larger of the two per-axis ratios; multiplying by the
                // stored width over the hole width turns it into image width per hole width.
                // Example: a 0.5 by 0.25 hole and a 2000x1000 image give max(0.00025, 0.00025) x
                // 2000 / 0.5 = 1, so the image is exactly as wide as the hole.
                float idealScale = Math.max(hole.getWidth() / w, hole.getHeight() / h);

                idealScale = idealScale * imageSize.x / hole.getWidth();

                imageWidthRatio = idealScale;
                holeImage.setWidthRatio(imageWidthRatio, false);
            }

            // The cache is read only in auto-fill mode; renderHole passes neither a cache nor
            // auto-fill.
            if (autoFillHoles) {
                imageBitmap = bitmapCache.get(effectivePath);
            }

            if (imageBitmap == null) {
                imageBitmap = ImageLoader.loadBitmap(context, effectivePath, collageWidth, hole.getWidth() * imageWidthRatio, imagesFolder, stickerProvider);

                // Each loaded image is also stored as a 256 px wide thumbnail with the same aspect
                // ratio, so 1024x768 becomes 256x192.
                if (imageBitmap != null && bitmapCache != null) {
                    int thumbnailWidth = 256;
                    Bitmap scaledBitmap = Bitmap.createScaledBitmap(imageBitmap, thumbnailWidth, imageBitmap.getHeight() * thumbnailWidth / imageBitmap.getWidth(), true);
                    bitmapCache.putIfMissing(effectivePath, scaledBitmap);
                }
            }
        }

        float borderWidth = 0;

        // The shape coordinates below are placed around the bitmap centre, not at the hole's
        // position in the collage.
        float cx = 0.5f* bitmapWidth;
        float cy = 0.5f* bitmapHeight;

        Path shapePath = new Path();
        PathEffect shapePathEffect = null;

        // The corner radius is based on the scaled collage width. It is applied through a
        // CornerPathEffect only to rect and polygon holes.
        float roundCornerRadius = getRoundCornerRadius(holeImage, maxWidth, collageRoundCornerFactor);

        if (adjustedPoints.length == 1) {
            shapePath.addCircle(cx, cy, maxRadiusX, Direction.CW);
        } else if(adjustedPoints.length == 2) {
            //rect hole
            shapePath.addRect(new RectF(cx-maxRadiusX, cy-maxRadiusY, cx+maxRadiusX, cy+maxRadiusY), Direction.CW);
            shapePathEffect = new CornerPathEffect(roundCornerRadius);
        } else {
            //free shape hole
            for (int i = 0; i < adjustedPoints.length-1; i+=2) {
                // Shifting by the centre minus the max radius moves the polygon's box into the
                // bitmap, so the hole centre lands at (maxRadiusX, maxRadiusY).
                float x = adjustedPoints[i] - (holeCenterX - maxRadiusX);
                float y = adjustedPoints[i+1] - (holeCenterY - maxRadiusY);

                if (i == 0) {
                    shapePath.moveTo(x, y);
                } else {
                    shapePath.lineTo(x, y);
                }
            }
            shapePath.close();
            shapePathEffect = new CornerPathEffect(roundCornerRadius);
        }

        borderPaint.setPathEffect(shapePathEffect);

        // An image's own border ratio overrides the collage's; both are fractions of the collage
        // width, so 0.01 on 1000 px gives a 10 px stroke.
        if (holeImage.hasBorderWidthRatio()) {
            borderWidth = holeImage.getBorderWidthRatio() * collageWidth;
        } else {
            borderWidth = collageBorderWidthRatio * collageWidth;
        }

        // The first border pass fills the shape and its stroke with the border colour, so any part
        // the image does not cover shows the border colour.
        if (borderWidth > 0) {
            borderPaint.setStyle(Style.FILL_AND_STROKE);
            borderPaint.setStrokeWidth(borderWidth);
            int color = holeImage.hasBorderColor() ? holeImage.getBorderColor() : collageBorderColor;
            // OR with Color.BLACK sets alpha to 0xFF, which makes the border fully opaque whatever
            // alpha the stored colour has.
            borderPaint.setColor(Color.BLACK|color);

            canvas.drawPath(shapePath, borderPaint);
        }


        if (imageBitmap != null) {
            matrix.reset();
            // Image transform: move the image's chosen centre, given as fractions of its size, to
            // the origin, scale, rotate, then place it at the bitmap centre. The scale makes the
            // image width equal imageWidthRatio times the bitmap width; for example ratio 1.2, a
            // 300 px bitmap and a 600 px image give 0.6.
            matrix.postTranslate(-holeImage.getCenterXRatio() * imageBitmap.getWidth(), -holeImage.getCenterYRatio() * imageBitmap.getHeight());

            float imageScaleToHole = imageWidthRatio * bitmapWidth / (float)imageBitmap.getWidth();

            applyImageScale(matrix, holeImage, imageScaleToHole);

            matrix.postRotate(holeImage.getRotate());
            matrix.postTranslate(bitmap.getWidth() / 2, bitmap.getHeight() / 2);
            canvas.drawBitmap(imageBitmap, matrix, filterPaint);

        }

        // The second pass strokes the outline over the image so the border covers its edge; the
        // part of the stroke outside the shape is removed by the mask below, leaving an inner
        // border.
        if (borderWidth > 0) {
            borderPaint.setStyle(Style.STROKE);
            borderPaint.setStrokeWidth(borderWidth);
            canvas.drawPath(shapePath, borderPaint);
        }

        //mask layer
        Bitmap sameSizeBitmap = Bitmap.createBitmap(bitmapWidth, bitmapHeight, Bitmap.Config.ARGB_8888);
        // The mask shape is drawn first and the composed bitmap then goes in with SRC_IN, so only
        // pixels inside the hole survive and the rest stays transparent. The intermediate bitmap
        // is recycled and the masked copy is returned.
        Canvas sameSizeCanvas = new Canvas(sameSizeBitmap);
        maskPaint.setColor(Color.RED);
        // Round holes get no extra stroke; other shapes widen the mask with a 1 px stroke along
        // the edge.
        if (adjustedPoints.length == 1) {
            maskPaint.setStrokeWidth(0);
        } else {
            maskPaint.setStrokeWidth(1);
        }
        maskPaint.setPathEffect(shapePathEffect);
        sameSizeCanvas.drawPath(shapePath, maskPaint);


        sameSizeCanvas.drawBitmap(bitmap, 0, 0, srcInPaint);
        bitmap.recycle();


        return sameSizeBitmap;
    }


    /**
     * Renders a floating image at its own size. Uncropped images are scaled to a width capped at
     * half the collage, and photos among them get rounded corners; cropped images are clipped to
     * their crop path. The caller scales the result to its final width, then places and rotates
     * it.
     */
    public Bitmap renderFloatingImage(Context ctx, Image image,
                                      int collageSize, int sourceImageSize, float roundCornerFactor, String fileFolder, StickerProvider stickerProvider) {
        String effectivePath = image.getEffectivePath();
        Crop crop = image.getCrop();
        if (crop == null) {
            float imageMaxSize = 0.5f;

            Bitmap sourceBitmap = ImageLoader.loadBitmap(ctx, effectivePath, collageSize, image.getWidthRatio(), fileFolder, stickerProvider);

            if (sourceBitmap == null) {
                // A failed load falls back to a blank 30x30 bitmap, so the method still returns
                // something to place.
                sourceBitmap = Bitmap.createBitmap(30, 30, Bitmap.Config.RGB_565);
            }

            // The width is the width ratio capped at 0.5 of collageSize, with a minimum of 1 px;
            // for example ratio 0.8 on 1000 gives 500 px.
            float targetWidth = Math.max(1, Math.min(image.getWidthRatio(), imageMaxSize) * collageSize);

            float scale = targetWidth / sourceBitmap.getWidth();

            int w = (int) ((float) sourceBitmap.getWidth() * scale);
            int h = (int) ((float) sourceBitmap.getHeight() * scale);

            w = Math.max(1, w);
            h = Math.max(1, h);

            Bitmap bitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
            Canvas canvas = new Canvas(bitmap);

            matrix.reset();
            matrix.postTranslate(-sourceBitmap.getWidth() / 2, -sourceBitmap.getHeight() / 2);
            applyImageScale(matrix, image, scale);
            matrix.postTranslate(w / 2, h / 2);

            // Photos are clipped to a rounded rectangle covering the whole bitmap, using the mask
            // plus SRC_IN; other types keep their own transparency and square edges.
            if (image.getType() == Image.TYPE_PHOTO) {
                path.reset();
                path.addRect(0, 0, w, h, Direction.CW);
                path.setFillType(FillType.WINDING);

                maskPaint.setColor(Color.BLACK);
                maskPaint.setStrokeWidth(0);
                float radius = getRoundCornerRadius(image, collageSize, roundCornerFactor);
                maskPaint.setPathEffect(new CornerPathEffect(radius));
                canvas.drawPath(path, maskPaint);
                canvas.drawBitmap(sourceBitmap, matrix, srcInPaint);
            } else {
                canvas.drawBitmap(sourceBitmap, matrix, filterPaint);
            }

            return bitmap;
        } else {

            GeneralPath g = crop.getGeneralPath();

            // The crop path's bounds fix the aspect ratio: width ratio 0.4 on 1000 with bounds of
            // 1 by 0.5 gives 400x200.
            int w = (int) (image.getWidthRatio() * collageSize);
            int h = (int) (w / g.getBounds().width() * g.getBounds().height());

            w = Math.max(1, w);
            h = Math.max(1, h);

            Bitmap bitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
            Canvas canvas = new Canvas(bitmap);

            g.writeToPath(path);

            matrix.reset();

            // Mirroring is applied to the unit path before scaling so that the mask flips along
            // with the image.
            if (image.isMirrored()) {
                matrix.postScale(-1, 1);
            }

            // The path is scaled by the width on both axes, which keeps its shape, then moved so
            // that a crop point at the origin lands at the bitmap centre.
            matrix.postScale(w, w);

            matrix.postTranslate(0.5f * w, 0.5f * h);

            path.transform(matrix);

            path.setFillType(FillType.WINDING);

            maskPaint.setColor(Color.BLACK);
            maskPaint.setStrokeWidth(0);

            float radius = getRoundCornerRadius(image, collageSize, roundCornerFactor);
            maskPaint.setPathEffect(new CornerPathEffect(radius));

            canvas.drawPath(path, maskPaint);

            // The source is requested at the crop's image scale times the mask width, or at a
            // third of the collage size if that is larger.
            Bitmap sourceBitmap = ImageLoader.loadBitmap(ctx, effectivePath, Math.max((int) (w * crop.getImageScale()), collageSize / 3), 1f, fileFolder, stickerProvider);

            if (sourceBitmap == null) {
                sourceBitmap = Bitmap.createBitmap(30, 30, Bitmap.Config.RGB_565);
            }

            // Scales the source so its width equals w times the crop's image scale. Before this
            // scale, the crop centre is moved to the origin and rotated by the crop angle;
            // afterwards it is placed at the bitmap centre, where SRC_IN keeps only the part
            // inside the mask.
            float scale = (w * crop.getImageScale()) / sourceBitmap.getWidth();

            //move to noraml space

            matrix.reset();
            matrix.postTranslate(-crop.getImageCenterX() * sourceBitmap.getWidth(), -crop.getImageCenterY() * sourceBitmap.getHeight());

            matrix.postRotate(crop.getImageRotate());

            //scale to image's space

            applyImageScale(matrix, image, scale);

            //move to tile's space
            matrix.postTranslate(0.5f * w, 0.5f * h);

            canvas.drawBitmap(sourceBitmap, matrix, srcInPaint);

            return bitmap;
        }

    }

    /**
     * Appends a uniform scale and negates one axis for mirrored images: x normally, and y when the
     * natural rotation is 90 or 270. As a post-scale, it acts after any translate or rotate
     * already in the matrix.
     */
    public void applyImageScale(Matrix matrix, Image holeImage, float scale) {
        if (holeImage.isMirrored()) {
            if (holeImage.getNaturalRotate() == 90 || holeImage.getNaturalRotate() == 270) {
                matrix.postScale(scale, -scale);
            } else {
                matrix.postScale(-scale, scale);
            }
        } else {
            matrix.postScale(scale, scale);
        }
    }

    /**
     * Integer percent, truncated: 3 of 8 items gives 37. Does nothing without a callback.
     */
    private static void reportProgress(Callback<Integer> progressCallback, int itemsDone, int totalItems) {
        if (progressCallback != null) {
            progressCallback.onResult((int) ((float) itemsDone / totalItems * 100f));
        }
    }

    /**
     * Renders the full collage into a size by size bitmap in this order: background, hole images
     * in layout order, floating images with borders, then the background shape on top. Progress
     * advances one step per image and is reported before that image is drawn. An OutOfMemoryError
     * propagates if a hole still fails at the smallest retry scale.
     */
    public Bitmap renderCollage(Context ctx, Collage collage, int size,
                                int backgroundColor,
                                String imagesFolder,
                                LayoutProvider layoutProvider, BackgroundShapeProvider backgroundShapeProvider,
                                FrameProvider frameProvider, TextureProvider textureProvider, StickerProvider stickerProvider,
                                Callback<Integer> progressCallback) throws OutOfMemoryError {

        size = Math.max(1, size);
        Bitmap bitmap = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888);


        Canvas canvas = new Canvas(bitmap);


        Layout layout = layoutProvider.getCollageLayout(collage);

        float shrinkAreaFactor = collage.getAreaShrinkFactor();
        float backgroundScale = getBackgroundScale(collage.getBackground(), backgroundShapeProvider, frameProvider);
        int backgroundSize = (int) ((float) size * backgroundScale);
        //background
        int renderedBackgroundSize = backgroundSize;
        // Above 400 px the background is rendered at screen density times its size, with a floor
        // of 0.75x, then scaled back; for example density 2 on 1000 renders 2000 px and draws it
        // at scale 0.5.
        if (size > 400) {
            float screenDensity = AndroidUtil.getDensity();
            renderedBackgroundSize = (int) (Math.max(0.75f, screenDensity) * backgroundSize);
        }

        Bitmap backgroundBitmap = renderBackground(ctx, collage.getBackground(), layout, renderedBackgroundSize, renderedBackgroundSize, backgroundColor, backgroundShapeProvider, textureProvider);

        if (backgroundBitmap != null) {
            if (renderedBackgroundSize == size) {
                canvas.drawBitmap(backgroundBitmap, 0, 0, null);
            } else {
                matrix.reset();
                float scale = (float) backgroundSize / (float) renderedBackgroundSize;
                matrix.postScale(scale, scale);

                // A background smaller than the collage is centred by half the missing space on
                // each side.
                if (backgroundSize < size) {
                    float offsetX = ((1f - backgroundScale) / 2f) * (float) size;
                    float offsetY = ((1f - backgroundScale) / 2f) * (float) size;
                    matrix.postTranslate(offsetX, offsetY);
                }

                canvas.drawBitmap(backgroundBitmap, matrix, filterPaint);
            }

            backgroundBitmap.recycle();
        }

        //hole images
        float collageScale = backgroundScale * (1f - shrinkAreaFactor);
        float collageSize = (float) size * collageScale;
        float offset = ((1f - collageScale) * (float) size) / 2f;

        int totalSteps = collage.getImagesInHoles().size() + collage.getFloatingImages().size();
        int capturedSteps = 0;

        float marginFactor = collage.getMarginFactor();


        // Images beyond the number of holes, and holes beyond the number of images, are skipped.
        for (int i = 0; i < Math.min(collage.getImagesInHoles().size(), layout.getHoles().size()); i++) {
            capturedSteps++;
            reportProgress(progressCallback, capturedSteps, totalSteps);

            Image image = collage.getImagesInHoles().get(i);
            Hole hole = layout.getHoles().get(i);

            Bitmap holeBitmap = null;

            int scaleDownTries = 2;
            float scaleDown = 1f;
            // Up to three attempts: an OutOfMemoryError retries at 0.75 of the previous scale (1,
            // 0.75, 0.5625), and the last failure is rethrown with the scale in its message. The
            // first successful render leaves the loop.
            for (int tryCount = scaleDownTries; tryCount >= 0; tryCount--) {
                try {
                    String backgroundShapeId = collage.getBackground().getShapeId();
                    String backgroundFrameId = collage.getBackground().getFrameId();
                    int w = (int) (size * scaleDown);
                    holeBitmap = renderHole(ctx, backgroundShapeId, backgroundFrameId, image, hole, w, w, collage.getBorderWidthRatio(), collage.getBorderColor(), collage.getRoundCornerFactor(), imagesFolder, backgroundShapeProvider, frameProvider, stickerProvider);

                } catch (OutOfMemoryError e) {
                    if (tryCount > 0) {
                        scaleDown *= 0.75f;
                    } else {
                        throw new OutOfMemoryError("scale=" + scaleDown);
                    }
                }

                if (holeBitmap != null) {
                    break;
                }
            }

            // Hole centres are computed in the shrunken layout square and shifted by offset.
            float centerX = hole.getAdjustedCenterX(collageSize) + offset;
            float centerY = hole.getAdjustedCenterY(collageSize) + offset;

            matrix.reset();
            matrix.postTranslate(-holeBitmap.getWidth() / 2, -holeBitmap.getHeight() / 2);
            // The scale undoes the retry shrink, then applies the margin and the area shrink.
            // Example: scaleDown 0.75, margin ratio 0.85 and shrink 0.1 give 1.333 x 0.85 x 0.9 ≈
            // 1.02.
            float scale = (1f / scaleDown) * computeMarginRatio(hole, marginFactor) * (1f - shrinkAreaFactor);
            matrix.postScale(scale, scale);
            matrix.postTranslate(centerX, centerY);
            canvas.drawBitmap(holeBitmap, matrix, filterPaint);
            holeBitmap.recycle();

        }



        //floating
        for (int i = 0; i < collage.getFloatingImages().size(); i++) {
            capturedSteps++;

            reportProgress(progressCallback, capturedSteps, totalSteps);

            Image image = collage.getFloatingImages().get(i);
            Bitmap bitmap2 = renderFloatingImage(ctx, image, size,  size, collage.getRoundCornerFactor(), imagesFolder, stickerProvider);

            // Floating images are positioned on the full collage size and are not affected by the
            // shrink factor.
            float centerX = image.getCenterXRatio() * size;
            float centerY = image.getCenterYRatio() * size;

            matrix.reset();
            matrix.postTranslate(-bitmap2.getWidth() / 2, -bitmap2.getHeight() / 2);
            matrix.postRotate(image.getRotate());
            // Scales the rendered bitmap up to the requested width, which undoes the 0.5 cap in
            // renderFloatingImage: ratio 0.8 on 1000 gives a 500 px bitmap drawn at scale 1.6.
            float scale = (image.getWidthRatio() * (float) size) / (float) bitmap2.getWidth();
            matrix.postScale(scale, scale);
            matrix.postTranslate(centerX, centerY);

            canvas.drawBitmap(bitmap2, matrix, filterPaint);

            float borderWidth;
            // The floating border stroke is half of ratio times size, so 0.01 on 1000 gives 5 px;
            // non-photos get a border only if they set their own ratio.
            if (image.hasBorderWidthRatio()) {
                borderWidth = image.getBorderWidthRatio() * size * 0.5f;
            } else {
                if (image.getType() == Image.TYPE_PHOTO) {
                    borderWidth = collage.getBorderWidthRatio() * size * 0.5f;
                } else {
                    borderWidth = 0;
                }
            }

            if (borderWidth > 0) {
                borderPaint.setStyle(Style.STROKE);
                borderPaint.setStrokeWidth(borderWidth);
                int color = image.hasBorderColor() ? image.getBorderColor() : collage.getBorderColor();
                borderPaint.setColor(Color.BLACK|color);

                Crop crop = image.getCrop();
                // Without a crop, the border is the bitmap's rectangle run through the same matrix
                // as the image, so it follows the image's position, rotation and scale.
                if (crop == null) {
                    borderPath.reset();
                    borderPath.moveTo(0, 0);
                    borderPath.lineTo(bitmap2.getWidth(), 0);
                    borderPath.lineTo(bitmap2.getWidth(), bitmap2.getHeight());
                    borderPath.lineTo(0, bitmap2.getHeight());
                    borderPath.close();

                    borderPath.transform(matrix);
                } else {
                    GeneralPath g = crop.getGeneralPath();
                    g.writeToPath(borderPath);

                    // With a crop, the unit crop path is rebuilt in collage coordinates: scaled by
                    // the bitmap width, mirrored, rotated by the image rotation and moved to the
                    // image centre.
                    matrix.reset();
                    matrix.postScale(bitmap2.getWidth(), bitmap2.getWidth());

                    if (image.isMirrored()) {
                        matrix.postScale(-1, 1);
                    }

                    matrix.postRotate(image.getRotate());

                    matrix.postTranslate(centerX, centerY);

                    borderPath.transform(matrix);
                }


                // Corners are rounded with the same radius as the image mask.
                float radius = getRoundCornerRadius(image, size, collage.getRoundCornerFactor());

                borderPaint.setPathEffect(new CornerPathEffect(radius));
                canvas.drawPath(borderPath, borderPaint);
            }

            bitmap2.recycle();
        }


        String frameId = collage.getBackground().getFrameId();
        if (frameId != null) {
            // frame backgrounds are not supported
            throw new NullPointerException();
        }

        // The shape pass comes last, so everything outside the shape, images included, is cleared
        // or painted over.
        drawBackgroundShape(collage.getBackground(), size, size, backgroundColor, backgroundShapeProvider, canvas);

        return bitmap;
    }

}
