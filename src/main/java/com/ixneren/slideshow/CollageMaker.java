/*
 * Builds a promotional collage bitmap from a slideshow's first two slides and caches it.
 * buildCollage gathers up to two slide backgrounds and picks a random layout, background shape and
 * texture. It places each image in a hole with a small random tilt, using a saved thumbnail JPEG
 * for videos, and adds one floating sticker. The collage and the providers that chose its ids then
 * go to the CollageRenderer. The first rendered bitmap is kept in cachedBitmap and returned on
 * every later call.
 */
package com.ixneren.slideshow;

import android.content.Context;
import android.graphics.Bitmap;
import android.media.ThumbnailUtils;
import android.provider.MediaStore;

import com.ixneren.common.android.HandledExceptionLoggerFactory;
import com.ixneren.common.android.collagemaker.BackgroundShapeProvider;
import com.ixneren.common.android.collagemaker.CollageRenderer;
import com.ixneren.common.android.collagemaker.LayoutProvider;
import com.ixneren.common.android.collagemaker.TextureProvider;
import com.ixneren.common.android.collagemaker.model.Background;
import com.ixneren.common.android.collagemaker.model.BackgroundShape;
import com.ixneren.common.android.collagemaker.model.Collage;
import com.ixneren.common.android.collagemaker.model.Layout;
import com.ixneren.common.android.collagemaker.model.StickerProvider;
import com.ixneren.common.android.collagemaker.model.Texture;
import com.ixneren.common.android.media.model.AssetUri;
import com.ixneren.common.android.media.model.Image;
import com.ixneren.photosuite.editor.ImageExporter;
import com.ixneren.slideshow.collagemaker.BackgroundShapes;
import com.ixneren.slideshow.collagemaker.Layouts;
import com.ixneren.slideshow.collagemaker.Textures;
import com.ixneren.slideshow.model.Slide;
import com.ixneren.slideshow.model.Slideshow;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class CollageMaker {
    private CollageRenderer collageRenderer;
    private StickerProvider stickerProvider;
    /**
     * Set only by buildCollage and never cleared here, so once filled every later call returns
     * this same bitmap, even for another slideshow or desiredSizeInPx.
     */
    private Bitmap cachedBitmap = null;

    CollageMaker() {
        collageRenderer = new CollageRenderer();
        // Its findSticker always throws, so rendering relies on stickers being given by path, as
        // the floating sticker below is.
        stickerProvider = new StickerProvider() {
            @Override
            public AssetUri findSticker(Context context, String stickerId) {
                throw new IllegalStateException("Provided new style file path, no need to get asset uri by id");
            }
        };
    }

    Bitmap buildCollage(Context context, Slideshow slideshow, int desiredSizeInPx) {
        if (cachedBitmap != null) {
            return cachedBitmap;
        }

        List<Image> slideImages = new ArrayList<>(2);

        List<Slide> slides = slideshow.getSlides();
        // Only the first two slides are used; with five slides, indexes 0 and 1 are taken and the
        // rest are ignored.
        for (int i = 0; i < slides.size() && i < 2; i++) {
            slideImages.add(slides.get(i).getBackground());
        }

        if (slideImages.size() < 2) {
            // just make sure we have two images
            slideImages.add(slideImages.get(0));
        }

        LayoutProvider layoutProvider = new Layouts();
        // The layout is asked for with exactly two holes, since the list was just padded to two
        // entries.
        Layout layout = layoutProvider.getRandomLayout(slideImages.size());

        Collage collage = new Collage(layout.getId());

        BackgroundShapeProvider backgroundShapeProvider = new BackgroundShapes();
        BackgroundShape bshape = backgroundShapeProvider.pickRandom();

        TextureProvider textureProvider = new Textures();
        Texture texture = textureProvider.getRandomTexture();

        collage.setBackground(new Background(bshape.getShapeId(), texture.getTextureId()));
        // The background shape's scale sets how much the image area shrinks; a scale of 0.8 gives
        // a shrink factor of 0.2.
        collage.setAreaShrinkFactor(1 - bshape.getScale());

        for (int i = 0; i < slideImages.size(); i++) {
            Image slideImage = slideImages.get(i);
            if (slideImage == null) {
                // a slide without a background adds no image, like a video with no frame
                continue;
            }

            String imagePath = null;
            if (slideImage.getType() != Image.TYPE_VIDEO) {
                imagePath = slideImage.getPath();
            } else {
                // videos are represented in the collage by a saved thumbnail frame
                File videoThumbFile = new File(
                        context.getExternalCacheDir(), "pcm_promotion_" + "video_" + "slide_" + i + ".jpg");
                // The index i in the file name keeps two video slides from overwriting each
                // other's thumbnail; if no frame can be extracted, imagePath stays null and the
                // hole is left without an image.
                try {
                    Bitmap frameBitmap = ThumbnailUtils.createVideoThumbnail(slideImage.getPath(), MediaStore.Video.Thumbnails.MINI_KIND);
                    if (frameBitmap != null) {
                        ImageExporter.saveJpeg(videoThumbFile.getAbsolutePath(), frameBitmap);
                        imagePath = videoThumbFile.getAbsolutePath();
                    }
                } catch (IOException e) {
                    // A failed save is logged but not rethrown, so the collage still renders
                    // without this image.
                    HandledExceptionLoggerFactory.getLogger().logException(e);
                }
            }

            if (imagePath != null) {
                // Each hole image is added as a photo centred at 0.5/0.5 and tilted by its natural
                // rotation plus a random offset in [-5, 5) degrees; a natural rotation of 90 and a
                // random draw of 0.8 give 90 + 10 × 0.3 = 93.
                collage.addImageInHole(
                        new Image(
                                Image.TYPE_PHOTO,
                                imagePath,
                                null, // thumbnail
                                0.5f, // xFraction
                                0.5f, // yFraction
                                0f, // fractionSize
                                false, // isFlipped
                                slideImage.getNaturalRotate()
                                        + 10 * ((float) Math.random() - 0.5f), // rotation
                                0 // z-order
                        ));
            }
        }

        // The sticker is placed at fraction 0.88 on both axes, flipped and rotated by -45 degrees,
        // with z-order 5 above the hole images' 0.
        collage.addFloatingImage(
                new Image(
                        Image.TYPE_STICKER,
                        "sticker:res://sticker_new",
                        "sticker_new", // thumb
                        0.88f, // xFraction
                        0.88f, // yFraction
                        0.5f, // fractionSize
                        true, // isFlipped
                        -45f, // rotation
                        5 // z-order
                ));

        // The same layout, shape and texture provider instances that picked the random ids are
        // passed in, so the renderer is given the providers those ids came from.
        cachedBitmap = collageRenderer.renderCollage(
                context,
                collage,
                desiredSizeInPx,
                0xfffafafa,
                null,
                layoutProvider,
                backgroundShapeProvider,
                null,
                textureProvider,
                stickerProvider,
                null);

        return cachedBitmap;
    }
}
