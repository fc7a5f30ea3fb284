package com.ixneren.common.android.textrendering;

import android.content.Context;
import android.graphics.Typeface;
import android.os.Handler;
import android.os.HandlerThread;

import androidx.core.provider.FontRequest;
import androidx.core.provider.FontsContractCompat;

import com.ixneren.android.common.lib.R;
import com.ixneren.common.android.HandledExceptionLoggerFactory;

/**
 * Builds Downloadable Fonts queries for the Google Play services font provider. It can request a
 * font asynchronously or fetch a Typeface synchronously.
 */
public class DynamicFontDownloader {
    private static DynamicFontDownloader instance;
    private Handler handler = null;
    /**
     * The handler is created once and reused, so every requestFont callback runs on the same
     * "fonts" thread. The thread is started before getLooper so that its looper exists.
     */
    private Handler getHandler() {
        if (handler == null) {
            HandlerThread handlerThread = new HandlerThread("fonts");
            handlerThread.start();
            handler = new Handler(handlerThread.getLooper());
        }
        return handler;
    }

    public static DynamicFontDownloader getInstance() {
        if (instance == null) {
            instance = new DynamicFontDownloader();
        }
        return instance;
    }
    public void requestFont(Context context, String fontName,
                            int weight,
                            boolean italic,
                            FontsContractCompat.FontRequestCallback callback) {
        // Example: fontName "Lobster", weight 700, italic true gives
        // "name=Lobster&weight=700&width=100.0&italic=1.0&besteffort=true". A weight outside
        // 1..999 throws IllegalArgumentException here, before any request is made.
        String q = new DownloadableFontQueryBuilder(fontName)
                .setWidth(100)
                .setWeight(weight)
                .setItalic(italic)
                .setBestEffort(true)
                .build();

        new StringBuilder().append("Requesting a font. Query: ").append(q);
        FontRequest request = new FontRequest(
                "com.google.android.gms.fonts",
                "com.google.android.gms",
                q,
                R.array.font_certificates);
        // The callback is delivered on the background "fonts" thread, not the caller's thread.
        FontsContractCompat.requestFont(context, request, callback, getHandler());
    }
    /**
     * Blocks the calling thread until the provider answers. Failures during fetch or build are
     * logged and give null. An invalid weight still throws, because the builder runs outside the
     * try.
     */
    public Typeface loadTypeface(Context context, String fontName,
                            int weight,
                            boolean italic) {
        String q = new DownloadableFontQueryBuilder(fontName)
                .setWidth(100)
                .setWeight(weight)
                .setItalic(italic)
                .setBestEffort(true)
                .build();

        new StringBuilder().append("Requesting a font. Query: ").append(q);
        FontRequest request = new FontRequest(
                "com.google.android.gms.fonts",
                "com.google.android.gms",
                q,
                R.array.font_certificates);


        try {
            // A null CancellationSignal means neither the fetch nor the build can be cancelled.
            FontsContractCompat.FontInfo[] fontInfo = FontsContractCompat.fetchFonts(context, null, request).getFonts();
            Typeface typeface = FontsContractCompat.buildTypeface(context, null, fontInfo);
            return typeface;
        } catch (Exception e) {
            HandledExceptionLoggerFactory.getLogger().logException(e);
        }
        return null;
    }
    /**
     * Builds a provider query string. Fields left null or false are omitted from it.
     */
    private static class DownloadableFontQueryBuilder {
        private String name;
        private Float width = null;
        private Integer weight = null;
        private boolean italic = false;
        private Boolean bestEffortValue = null;
        DownloadableFontQueryBuilder(String name) {
            this.name = name;
        }

        /**
         * Returns the query for given parameters.
         *
         * Only the font name is returned if all the values are set to the default.
         *
         * @return query for the Downloadable Font.
         */
        String build() {
            // With nothing set, the bare name is the whole query, e.g. "Lobster" rather than
            // "name=Lobster".
            if (weight == null && width == null && !italic && bestEffortValue == null) {
                return name;
            }

            StringBuilder query = new StringBuilder();
            query.append("name=").append(name);

            if (weight != null) {
                query.append("&weight=").append(weight);
            }

            if (width != null) {
                query.append("&width=").append(width);
            }

            if (italic) {
                // Italic is sent as 1.0 when set. Upright sends no italic field at all.
                query.append("&italic=").append(1.0f);
            }

            if (bestEffortValue != null) {
                query.append("&besteffort=").append(bestEffortValue);
            }
            return query.toString();
        }

        /**
         * Sets the best effort value of the query.
         *
         * @param bestEffort {@code true} if set true.
         * @return this instance.
         */
        DownloadableFontQueryBuilder setBestEffort(boolean bestEffort) {
            this.bestEffortValue = bestEffort;
            return this;
        }

        /**
         * Sets italic value.
         *
         * @param italic {@code true} if italic. {@code false} if upright.
         * @return this instance.
         */
        DownloadableFontQueryBuilder setItalic(boolean italic) {
            this.italic = italic;
            return this;
        }

        /**
         * Sets number that suggest the typeface weight to be rendered with.
         *
         * Value must be between 0 (exclusive) and 1000 (exclusive).
         *
         * @param weight a weight value
         * @return this instance.
         * @throws IllegalArgumentException if the value is out of range
         */
        DownloadableFontQueryBuilder setWeight(int weight) {
            if ((weight <= 0) || (weight >= 1000)) {
                throw new IllegalArgumentException("Weight must be between 0 and 1000 (exclusive)");
            }
            this.weight = weight;
            return this;
        }

        /**
         * Sets the width value.
         *
         * Value must be between 0 (exclusive) and 1000 (exclusive).
         *
         * @param width a width value
         * @return this instance.
         * @throws IllegalArgumentException if the value is out of range
         */
        DownloadableFontQueryBuilder setWidth(float width) {
            if ((width <= 0.0f) || (width >= 1000.0f)) {
                throw new IllegalArgumentException("Width must be between 0 and 1000 (exclusive)");
            }
            this.width = width;
            return this;
        }
    }
}
