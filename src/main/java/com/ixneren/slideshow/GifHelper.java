/*
 * Fetches sticker listings from the Giphy stickers API and turns a downloaded GIF into a single
 * tiled PNG sticker sheet. Both queries build a URL, pass it to loadCachedJson, which downloads
 * the response into the cache directory unless a file for that URL already exists, then check the
 * response status and map each data entry to a GifObject inside a GifSearchResult. isValidGif
 * decodes every frame of a file to accept or reject it. convertGifToSticker draws each decoded
 * frame into its own tile of a 2048x2048 bitmap, writes it as PNG and records frame count, tile
 * size and timing through InstalledContentItems.
 */
package com.ixneren.slideshow;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;

import com.ixneren.common.FileUtil;
import com.ixneren.common.android.DownloadCallback;
import com.ixneren.common.android.Downloader;
import com.ixneren.common.android.HandledExceptionLogger;
import com.ixneren.common.android.HandledExceptionLoggerFactory;
import com.ixneren.common.android.Log;
import com.ixneren.common.android.NetworkUtil;
import android.util.Size;
import com.ixneren.common.android.media.model.AssetUri;
import com.ixneren.common.android.video.tiles.TileBitmapUtil;
import com.ixneren.content.packs.InstalledContentItems;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

class GifHelper {
    private static final String TAG = "GifHelper";

    /**
     * Returns null instead of throwing when "id" is missing, so a GifObject can carry a null id;
     * the URL getters below follow the same rule for their nested keys.
     */
    private static String getId(JSONObject gifJsonObject) {
        try {
            return gifJsonObject.getString("id");
        } catch (JSONException e) {
            return null;
        }
    }


    private static String getFixedWidthUrl(JSONObject gifJsonObject) {
        try {
            return gifJsonObject.getJSONObject("images")
                    .getJSONObject("fixed_width_downsampled")
                    .getString("url");
        } catch (JSONException e) {
            return null;
        }
    }

    private static String getFixedHeightUrl(JSONObject gifJsonObject) {
        try {
            return gifJsonObject.getJSONObject("images")
                    .getJSONObject("fixed_height")
                    .getString("url");
        } catch (JSONException e) {
            return null;
        }
    }

    private static String getPreviewMp4Url(JSONObject gifJsonObject) {
        try {
            return gifJsonObject.getJSONObject("images").getJSONObject("preview").getString("mp4");
        } catch (JSONException e) {
            return null;
        }
    }

    /**
     * Any field can be null when the matching JSON key is absent, because the getters swallow
     * JSONException.
     */
    static class GifObject {
        String id;
        String fixedWidthUrl;
        String fixedHeightUrl;
    }

    /**
     * For search results these values are copied from the response's pagination object; trending
     * results fill them in locally.
     */
    static class PaginationObject {
        int offset;
        int totalCount;
        int count;
    }

    enum QueryMode {
        SEARCH,
        TRENDING
    }


    static class GifSearchResult {
        QueryMode queryMode;
        List<GifObject> gifs;
        PaginationObject pagination;
    }

    /**
     * Caches each response under a name derived from the URL's hashCode in hex, so the same URL
     * reuses the stored file with no expiry, and different URLs with equal hash codes would share
     * one file. Returns null when there is no cached file and no network, or when the file cannot
     * be read.
     */
    private static String loadCachedJson(final Context context, String urlStr) {
        final String path = new File(context.getCacheDir(), "gif_" + Integer.toHexString(urlStr.hashCode()) + ".json").getPath();
        if (!FileUtil.fileExists(path)) {
            if (!NetworkUtil.isNetworkAvailable(context)) {
                return null;
            }

            // The file is checked right after run() returns, so this relies on run() having
            // finished the download on the calling thread. onError deletes any partial file so it
            // is not later read as a valid response.
            new Downloader(urlStr, path, null, true, new DownloadCallback<String>() {
                @Override
                public void onSuccess(String result) {
                }

                @Override
                public void onError(Throwable error) {
                    Log.logError(TAG, "download Error: ", error);
                    HandledExceptionLoggerFactory.getLogger().logException(error);
                    FileUtil.deleteFile(path);
                }

                @Override
                public void onProgress(int progress) {
                }

                @Override
                public void onStateChanged(int state) {
                }
            }).run();

        }

        try {
            // A missing file here means the download failed or never wrote anything.
            if (!FileUtil.fileExists(path)) {
                throw new IOException(path + ": File not found. Probably download error.");
            }

            return FileUtil.readTextFile(path);
        } catch (Throwable e) {
            Log.logError(TAG, "Couldn't read gif requestest json:", e);
            HandledExceptionLoggerFactory.getLogger().logException(e);
            // Deleting an unreadable file lets the next call with the same URL download it again
            // rather than fail from the cache forever.
            FileUtil.deleteFile(path);
            return null;
        }
    }


    public static GifSearchResult getTrendingStickers(Context context, int limit) {
        HandledExceptionLogger logger = HandledExceptionLoggerFactory.getLogger();
        // The limit is the only variable part of this URL, so each distinct limit gets its own
        // cache file.
        String jsonResult = loadCachedJson(context, "https://api.giphy.com/v1/stickers/trending?rating=G&api_key=YOUR_GIPHY_API_KEY&limit=" + limit);

        if (jsonResult == null) {
            return null;
        }

        try {
            JSONObject root = new JSONObject(jsonResult);

            // A response with no data entries is treated the same as a bad status and returns
            // null, so callers cannot tell an empty listing from an error.
            if (!root.has("data") || root.getJSONArray("data").length() == 0
                    || !root.has("meta") || !root.getJSONObject("meta").has("status")
                    || root.getJSONObject("meta").getInt("status") != 200) {
                logger.logMessage("json: " + jsonResult);
                logger.logException(new RuntimeException("Invalid json response (see above)."));
                return null;
            }

            GifSearchResult searchResult = new GifSearchResult();

            searchResult.queryMode = QueryMode.TRENDING;

            searchResult.gifs = new ArrayList<>();
            for (int i = 0; i < root.getJSONArray("data").length(); i++) {
                JSONObject gifJsonObject = root.getJSONArray("data").getJSONObject(i);

                GifObject gifObject = new GifObject();

                gifObject.id = getId(gifJsonObject);
                getPreviewMp4Url(gifJsonObject);
                gifObject.fixedWidthUrl = getFixedWidthUrl(gifJsonObject);
                gifObject.fixedHeightUrl = getFixedHeightUrl(gifJsonObject);

                searchResult.gifs.add(gifObject);
            }

            // Trending responses are given a single page: with 25 entries, count and totalCount
            // are both 25 and offset is 0.
            PaginationObject pagination = new PaginationObject();
            pagination.count = searchResult.gifs.size();
            pagination.totalCount = searchResult.gifs.size();
            pagination.offset = 0;

            searchResult.pagination = pagination;

            return searchResult;
        } catch (JSONException e) {

            logger.logMessage("Failed to parse json: " + jsonResult);
            logger.logException(e);
            return null;
        }
    }

    static GifSearchResult searchStickers(Context context, String query, int offset, int limit) {

        HandledExceptionLogger logger = HandledExceptionLoggerFactory.getLogger();

        String urlStr = "https://api.giphy.com/v1/stickers/search?rating=G&api_key=YOUR_GIPHY_API_KEY";

        // A null query produces a URL with no q parameter at all.
        if (query != null) {
            try {
                // URLEncoder uses form encoding, so "cat dog" becomes "cat+dog".
                urlStr = "https://api.giphy.com/v1/stickers/search?rating=G&api_key=YOUR_GIPHY_API_KEY&q=" + URLEncoder.encode(query, "UTF-8");
            } catch (UnsupportedEncodingException e) {
                Log.logError(TAG, "Param encoding error: ", e);
                return null;
            }
        }

        // Offset is left out when it is 0. For query "cat dog", offset 50 and limit 25 the URL
        // ends with "&q=cat+dog&offset=50&limit=25", and that full string decides the cache file.
        if (offset != 0) {
            urlStr += "&offset=" + offset;
        }
        urlStr += "&limit=" + limit;

        String jsonResult = loadCachedJson(context, urlStr);


        if (jsonResult == null) {
            return null;
        }

        try {
            JSONObject root = new JSONObject(jsonResult);

            if (!root.has("data") || root.getJSONArray("data").length() == 0
                    || !root.has("meta") || !root.getJSONObject("meta").has("status")
                    || root.getJSONObject("meta").getInt("status") != 200) {
                logger.logMessage("json: " + jsonResult);
                logger.logException(new RuntimeException("Invalid json response (see above)."));
                return null;
            }

            // Unlike trending, a missing pagination object or field throws JSONException here and
            // the whole result becomes null.
            JSONObject paginationObject = root.getJSONObject("pagination");

            PaginationObject pagination = new PaginationObject();
            pagination.count = paginationObject.getInt("count");
            pagination.totalCount = paginationObject.getInt("total_count");
            pagination.offset = paginationObject.getInt("offset");

            GifSearchResult searchResult = new GifSearchResult();
            searchResult.queryMode = QueryMode.SEARCH;
            searchResult.pagination = pagination;
            searchResult.gifs = new ArrayList<>();
            for (int i = 0; i < root.getJSONArray("data").length(); i++) {
                JSONObject gifJsonObject = root.getJSONArray("data").getJSONObject(i);

                GifObject gifObject = new GifObject();

                gifObject.id = getId(gifJsonObject);
                getPreviewMp4Url(gifJsonObject);
                gifObject.fixedWidthUrl = getFixedWidthUrl(gifJsonObject);
                gifObject.fixedHeightUrl = getFixedHeightUrl(gifJsonObject);

                searchResult.gifs.add(gifObject);
            }

            return searchResult;
        } catch (JSONException e) {
            logger.logMessage("Failed to parse json: " + jsonResult);
            logger.logException(e);
            return null;
        }

    }

    /**
     * Valid only when readFile returns STATUS_OK, there is at least one frame, and every frame
     * decodes without throwing.
     */
    static boolean isValidGif(String path) {
        GifDecoder decoder = new GifDecoder();
        // The initial 0 is only used when readFile throws, and in that case exceptionThrown
        // already marks the file as invalid.
        int status = 0;

        boolean exceptionThrown = false;

        try {
            status = decoder.readFile(path);
        } catch (IOException e) {
            Log.logError(TAG, "Can not read gif file " + path, e);
            exceptionThrown = true;
        }

        int frameCount = 0;
        boolean errorFound = exceptionThrown;

        if (!errorFound) {
            if (status != GifDecoder.STATUS_OK) {
                Log.logTrace(TAG, "Unexpected status [" + status + "] for gif file " + path);
                errorFound = true;
            } else {
                frameCount = decoder.getFrameCount();
                if (frameCount < 1) {
                    Log.logTrace(TAG, "Unsupported number of frames: " + frameCount);
                    errorFound = true;
                }
            }
        }

        // Decode every frame to make sure the whole file is readable.
        int i = 0;
        if (!errorFound) {
            // Stops at the first frame that throws, so frames after a bad one are never decoded.
            while (!errorFound && i < frameCount) {
                try {
                    decoder.advance();
                    decoder.getNextFrame();
                    decoder.getNextDelay();
                } catch (Exception e) {
                    Log.logError(TAG, "Failed to decode gif.", e);
                    errorFound = true;
                }
                i++;
            }
        }

        return !errorFound;
    }

    /**
     * STICKER_ALREADY_EXISTS_ERROR is returned before the GIF is opened, so an existing sticker is
     * never overwritten.
     */
    enum ConversionResult {
        SUCCESS,
        IO_ERROR,
        CONVERSION_ERROR,
        STICKER_ALREADY_EXISTS_ERROR
    }

    static ConversionResult convertGifToSticker(Context context, String originalGifUrl, String gifPath) {
        // The sticker file path is derived from the original URL, not from gifPath, so converting
        // the same URL twice hits the existence check below.
        final String relativeGifStickerPath = com.ixneren.common.android.Files.getAssetPath(context, AssetUri.fromExternal(originalGifUrl));
        final String gifStickerPath = relativeGifStickerPath + ".png";
        if (FileUtil.fileExists(gifStickerPath)) {
            return ConversionResult.STICKER_ALREADY_EXISTS_ERROR;
        }

        GifDecoder decoder = new GifDecoder();

        try {
            decoder.read(new FileInputStream(gifPath), (int) (new File(gifPath).length()));
        } catch (FileNotFoundException e) {
            Log.logError(TAG, "Failed to read gif file.", e);
            return ConversionResult.IO_ERROR;
        }

        int width = decoder.getWidth();
        int height = decoder.getHeight();
        // The sheet is always 2048x2048 whatever the GIF's size; every frame is scaled into a tile
        // that must fit on it.
        int w = 2048;
        int h = 2048;
        int numberOfFrames = decoder.getFrameCount();

        if (numberOfFrames < 1) {
            Log.logTrace(TAG, "**** Found invalid frame count " + numberOfFrames);
            return ConversionResult.CONVERSION_ERROR;
        }

        float aspectRatio = ((float) width) / height;


        // The tile size comes from the sheet size, the frame aspect ratio and the frame count; a
        // null or non-positive size stops the conversion before any bitmap is allocated.
        Size tileSize = TileBitmapUtil.findTileSize(w, h, aspectRatio, numberOfFrames);
        if (tileSize == null) {
            Log.logTrace(TAG, "Failed to calculate tile size for gif sticker.");
            return ConversionResult.CONVERSION_ERROR;
        }

        if (tileSize.getWidth() < 1 || tileSize.getHeight() < 1) {
            Log.logTrace(TAG, "Found invalid tile size. Width = " + tileSize.getWidth() + ", height = " + tileSize.getHeight());
            return ConversionResult.CONVERSION_ERROR;
        }

        Bitmap sticker = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(sticker);
        final Rect srcRect = new Rect(0, 0, width, height);
        final Rect dstRect = new Rect();


        // Frames fill columns left to right and wrap to a new row. With 256-pixel tiles there are
        // 8 columns, so frame 9 (index 9) lands at column 1, row 1, giving dstRect (256, 256, 512,
        // 512).
        int cols = w / tileSize.getWidth();

        int currentCol = 0;
        int currentRow = 0;

        int jsonDuration = 0;

        int frameDelays[] = new int[numberOfFrames];

        // firstDelay is the reference value; one frame that differs from it sets hasVaryingDelays,
        // which decides below whether the per-frame array is stored.
        int firstDelay = 0;
        boolean hasVaryingDelays = false;
        // Draw the frames as tiles of one sheet, row by row.
        for (int i = 0; i < numberOfFrames; i++) {
            decoder.advance();
            Bitmap frameBitmap = decoder.getNextFrame();
            int delay = decoder.getNextDelay();
            frameDelays[i] = delay;
            if (i == 0) {
                firstDelay = delay;

            } else {
                if (!hasVaryingDelays && delay != firstDelay) {
                    hasVaryingDelays = true;
                }
            }
            // Total duration is the sum of all delays, for example 100 + 100 + 80 = 280.
            jsonDuration += delay;

            // A frame that fails to decode leaves its tile transparent, since a new ARGB_8888
            // bitmap starts fully transparent, but the column still advances so tile positions
            // stay matched to frame indices.
            if (frameBitmap != null) {
                dstRect.set(tileSize.getWidth() * currentCol,
                        currentRow * tileSize.getHeight(),
                        (currentCol + 1) * tileSize.getWidth(),
                        (currentRow + 1) * tileSize.getHeight()
                );

                canvas.drawBitmap(frameBitmap, srcRect, dstRect, null);
            }
            currentCol++;

            if (currentCol >= cols) {
                currentCol = 0;
                currentRow++;
            }
        }

        try {
            OutputStream os;

            try {
                // The stickers directory is created first; if opening the stream still fails, the
                // file is created explicitly and opened again, and a failed create ends as
                // IO_ERROR.
                FileUtil.makeDirectory(com.ixneren.common.android.Files.getAnimatedStickersDir(context), true);
                os = new FileOutputStream(gifStickerPath);
            } catch (FileNotFoundException e) {
                File outputFile = new File(gifStickerPath);
                boolean createFileSuccess = outputFile.createNewFile();
                if (!createFileSuccess) {
                    throw new IOException("Couldn't manulally create file: " + gifStickerPath);
                }
                os = new FileOutputStream(outputFile);
            }

            // PNG is lossless, so the quality value 90 is ignored by the encoder.
            sticker.compress(Bitmap.CompressFormat.PNG, 90, os);

            os.close();
        } catch (IOException e) {
            Log.logError(TAG, "Error: ", e);
            return ConversionResult.IO_ERROR;
        }

        // Per-frame delays are only stored when they are not all the same.
        int[] delays = null;
        // When every delay equals the first, null is passed, and the metadata holds only the total
        // duration and the frame count.
        if (hasVaryingDelays) {
            delays = frameDelays;
        }

        try {
            // This runs only after the PNG has been written; if it throws, the PNG stays on disk
            // and the next attempt returns STICKER_ALREADY_EXISTS_ERROR.
            InstalledContentItems.getInstance(context).createGifSticker(context, originalGifUrl, numberOfFrames, tileSize.getWidth(), tileSize.getHeight(), jsonDuration, delays);
        } catch (IOException e) {
            Log.logError(TAG, "Failed to write sticker file.", e);
            return ConversionResult.IO_ERROR;
        }

        return ConversionResult.SUCCESS;
    }
}
