package com.ixneren.slideshow;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.ixneren.common.android.collagemaker.model.StickerProvider;
import com.ixneren.common.android.media.ImageLoadResult;
import com.ixneren.common.android.media.model.AssetUri;
import com.ixneren.common.android.media.model.Sticker;
import com.ixneren.content.packs.InstalledContentItems;

/**
 * Loads the images of a slideshow by their paths: "file:" names live in the slideshow's folder,
 * "sticker:" and "animated_sticker:" ids are installed stickers, resource uris (drawable://,
 * raw://, res://) are the app's resources, and anything else is a file path.
 */
public class ImageLoader {

  private static final String ANIMATED_STICKER_PREFIX = "animated_sticker:";

  private static final StickerProvider stickerProvider = new StickerProvider() {
    @Override
    public AssetUri findSticker(Context context, String stickerId) {
      Sticker sticker = InstalledContentItems.getInstance(context).getStickerById(stickerId);
      return sticker == null ? null : sticker.getUri();
    }
  };

  public static boolean isAssetPath(String path) {
    return path.startsWith("sticker:") || path.startsWith(ANIMATED_STICKER_PREFIX);
  }

  public static boolean isResourcePath(String path) {
    return path.contains("://") && AssetUri.fromString(path).isFromResources();
  }

  /**
   * The image scaled down to about maxWidth * widthRatio pixels wide; stickers and resources come
   * at full size. Null when it can't be loaded.
   */
  public static Bitmap loadBitmap(Context context, String path, int maxWidth, float widthRatio, String slideshowDir) {
    if (isResourcePath(path)) {
      return BitmapFactory.decodeResource(context.getResources(), AssetUri.fromString(path).getResourceId(context));
    }
    if (path.startsWith(ANIMATED_STICKER_PREFIX)) {
      String stickerId = path.substring(ANIMATED_STICKER_PREFIX.length());
      // a GIF sticker is a file of tiles under the packs' animated_stickers folder
      AssetUri uri = stickerProvider.findSticker(context, stickerId);
      if (uri != null && uri.isExternal()) {
        return BitmapFactory.decodeFile(com.ixneren.common.android.Files.getAssetPath(context, uri));
      }
      path = "sticker:" + stickerId;
    }
    return com.ixneren.common.android.collagemaker.ImageLoader.loadBitmap(context, path, maxWidth, widthRatio, slideshowDir, stickerProvider);
  }

  public static Bitmap loadImage(Context context, String path, int width, float widthRatio, String slideshowDir) {
    return loadBitmap(context, path, width, widthRatio, slideshowDir);
  }

  /**
   * A slide's image scaled down to about size pixels wide, or why it failed.
   */
  public static ImageLoadResult loadImage(Context context, String path, int size, String slideshowDir) {
    if (isResourcePath(path) || isAssetPath(path)) {
      Bitmap bitmap = loadBitmap(context, path, size, 1f, slideshowDir);
      return bitmap == null ? ImageLoadResult.fileNotFound : new ImageLoadResult(bitmap);
    }
    String filePath = com.ixneren.common.android.collagemaker.ImageLoader.resolveFilePath(path, slideshowDir);
    return com.ixneren.common.android.media.ImageLoader.loadImage(context, filePath, size);
  }
}
