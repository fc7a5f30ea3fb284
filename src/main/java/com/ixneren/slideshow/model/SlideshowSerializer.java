/*
 * Converts slideshows and single slides to and from JSON with Gson. Loading a slideshow picks one
 * of two readers. Current data maps field names directly. Legacy data with single-letter keys goes
 * through three nested custom deserializers (slideshow, slide, image), each building its own Gson
 * with the next adapter registered. Either way the loaded slideshow then passes through
 * upgradeToCurrentVersion, which rewrites legacy durations and caps video volume before stamping
 * the current version. Single slides are read and written with plain Gson and are not upgraded.
 */
package com.ixneren.slideshow.model;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.ixneren.common.android.media.model.Crop;
import com.ixneren.common.android.media.model.Image;

import java.lang.reflect.Type;
import java.util.List;

/**
 * A helper class to save or load a slideshow.
 */
public abstract class SlideshowSerializer {

    /**
     * The legacy test is a substring search anywhere in the text, so any object whose first key is
     * "a" sends the whole document to the compatibility reader.
     */
    public static Slideshow loadSlideshow(String json) {
        final Slideshow slideshow;

        //The old slideshow model has these flags on top level
        if (json.indexOf("{\"a\":") >= 0) {
            slideshow = parseCompatibilitySlideshow(json);
        } else {
            final Gson gson = new Gson();
            slideshow = gson.fromJson(json, Slideshow.class);
        }

        upgradeToCurrentVersion(slideshow);

        return slideshow;
    }

    /**
     * Only the slideshow adapter is registered here; it builds the slide and image adapters it
     * needs.
     */
    private static Slideshow parseCompatibilitySlideshow(String json) {
        GsonBuilder builder = new GsonBuilder();
        builder.registerTypeAdapter(Slideshow.class,
                                    new SlideshowCompatibilityDeserializer());
        Gson gson = builder.create();
        return gson.fromJson(json, Slideshow.class);
    }

    public static Slide loadSlide(String json) {
        Gson gson = new Gson();
        return gson.fromJson(json, Slide.class);
    }

    /**
     * Runs, in order, each step whose version threshold the data falls under, so version 0 data
     * goes through both steps. The version is set last because getLegacySlideDurationMs asserts
     * version 0 while the first step runs.
     */
    private static void upgradeToCurrentVersion(Slideshow slideshow) {
        if (slideshow.getVersion() == Slideshow.CURRENT_SLIDESHOW_MODEL_VERSION) {
            return;
        }

        // Converts the legacy scheme into stored per-slide durations, and a slide that already had
        // a duration keeps it as user-preferred. Slides are rewritten in turn, so later calls see
        // earlier results as fixed. With an even split the share stays the same: a total of 9000
        // with three unset slides gives 3000, then (9000 - 3000) / 2 = 3000. setDurationMs raises
        // anything below 250.
        if (slideshow.getVersion() <= 0) {
            List<Slide> slides = slideshow.getSlides();
            for (int i = 0; i < slides.size(); i++) {
                Slide slide = slides.get(i);
                boolean userPreferredDuration = slide.getDurationMs() != Slide.USER_DURATION_NOT_SET;
                slide.setDurationMs(slideshow.getLegacySlideDurationMs(i), userPreferredDuration);
            }
        }

        if (slideshow.getVersion() <= 1) {
            List<Slide> slides = slideshow.getSlides();
            for (int i = 0; i < slides.size(); i++) {
                Slide slide = slides.get(i);
                // A VIDEO type implies a non-null background, so getBackground is not null here.
                if (slide.getType() == Slide.Type.VIDEO) {
                    //cap the video volume at 0.8
                    if (slide.getBackground().getVideoVolume() > 0.8f) {
                        slide.getBackground().setVideoVolume(0.8f);
                    }
                }
            }
        }

        slideshow.setVersion(Slideshow.CURRENT_SLIDESHOW_MODEL_VERSION);
    }

    /**
     * Plain Gson writes field names as keys; loadSlideshow reads this format through its
     * non-legacy branch.
     */
    public static String slideshowToJson(Slideshow slideshow) {
        Gson gson = new Gson();
        return gson.toJson(slideshow);
    }

    public static String slideToJson(Slide slide) {
        Gson gson = new Gson();
        return gson.toJson(slide);
    }

    /**
     * Deserialize images in the old way
     */
    private static class ImageCompatibilityDeserializer
            implements JsonDeserializer<Image> {

        /**
         * Reads one legacy image. The two key layouts agree on id, path, data, x and y but assign
         * the other letters differently. Required values are read without a has() check, so if one
         * is missing, get returns null and the getter call throws NullPointerException. The
         * optional ones (data, border, filter, filtered path, crop) are guarded.
         */
        @Override
        public Image deserialize(JsonElement json, Type arg1,
                                 JsonDeserializationContext arg2)
                throws JsonParseException {

            Image img;
            final JsonObject jsonObject = (JsonObject) json;
            final String flipFlagName;
            final String rotationFlagName;
            final String idName;
            final String pathName;
            final String dataName;
            final String xName;
            final String yName;
            final String angleName;
            final String aspectRatioName;
            final String naturalRotateName;
            final String mirrorName;
            final String borderWidthName;
            final String borderColorName;
            final String filterIdName;
            final String filteredPathName;
            final String cropName;

            // The key "k" tells the layouts apart. In the first layout it is the flip flag, a
            // boolean whose text is "true" or "false"; in the second it is the border width, a
            // number.
            boolean isKBFormat = (jsonObject.has("k")&& (jsonObject.get("k").getAsString().equals("true") || jsonObject.get("k").getAsString().equals("false")) );
            if (isKBFormat) {
                pathName = "b";
                dataName = "c";
                xName = "d";
                yName = "e";
                angleName = "j";
                naturalRotateName = "h";
                aspectRatioName = "o";
                mirrorName = "l";
                flipFlagName = "k";
                rotationFlagName = "i";
                borderWidthName = "m";
                borderColorName = "n";
                filterIdName = "q";
                filteredPathName = "r";
                cropName = "p";
                idName = "a";

            } else {
                idName = "a";
                pathName = "b";
                dataName = "c";
                xName = "d";
                yName = "e";
                angleName = "h";
                naturalRotateName = "f";
                flipFlagName = "i";
                rotationFlagName = "g";
                aspectRatioName = "m";
                mirrorName = "j";
                borderWidthName = "k";
                borderColorName = "l";
                filterIdName = "o";
                filteredPathName = "p";
                cropName = "n";
            }

            // The data value is not passed to the constructor; it is applied below only when
            // present.
            img = new Image(jsonObject.get(idName).getAsInt(),
                            jsonObject.get(pathName).getAsString(), null,
                            jsonObject.get(xName).getAsFloat(),
                            jsonObject.get(yName).getAsFloat(),
                            jsonObject.get(angleName).getAsFloat(),
                            jsonObject.get(flipFlagName).getAsBoolean(),
                            jsonObject.get(rotationFlagName).getAsFloat(),
                            jsonObject.get(aspectRatioName).getAsInt());

            if (jsonObject.has(dataName)) {
                img.setExtraProperties(jsonObject.get(dataName).getAsString());
            }

            img.setNaturalRotate(jsonObject.get(naturalRotateName).getAsFloat());
            img.setMirrored(jsonObject.get(mirrorName).getAsBoolean());

            if (jsonObject.has(borderWidthName)) {
                img.setBorderWidthRatio(jsonObject.get(borderWidthName).getAsFloat());
            }

            if (jsonObject.has(borderColorName)) {
                img.setBorderColor(jsonObject.get(borderColorName).getAsInt());
            }

            if (jsonObject.has(filterIdName)) {
                img.setFilterId(jsonObject.get(filterIdName).getAsString());
            }

            if (jsonObject.has(filteredPathName)) {
                img.setFilteredPath(jsonObject.get(filteredPathName).getAsString());
            }

            if (jsonObject.has(cropName)) {
                // Crop has no legacy adapter, so plain Gson reads it.
                img.setCrop(new Gson().fromJson(jsonObject.get(cropName), Crop.class));
            }

            return img;
        }
    }

    /**
     * Deserialize slide in the old way
     */
    private static class SlideCompatibilityDeserializer implements JsonDeserializer<Slide> {
        /**
         * Builds a slide from key "a" (the background) and the optional array "b" (the top
         * images), both read through the legacy image reader. No duration or title is read, so the
         * slide keeps the defaults of new Slide().
         */
        @Override
        public Slide deserialize(JsonElement json, Type arg1,
                                 JsonDeserializationContext arg2) throws JsonParseException {
            final Slide s = new Slide();
            final JsonObject jsonObject = (JsonObject) json;

            final GsonBuilder builder = new GsonBuilder();
            builder.registerTypeAdapter(Image.class,
                                        new ImageCompatibilityDeserializer());
            Gson gson = builder.create();

            s.setBackground(gson.fromJson(jsonObject.get("a"), Image.class));

            if (jsonObject.has("b")) {
                final JsonArray ja = jsonObject.getAsJsonArray("b");
                for (int i = 0; i < ja.size(); i++) {
                    s.addTopImage(gson.fromJson(ja.get(i), Image.class));
                }
            }

            return s;
        }
    }

    /**
     * Deserialize slideshow in the old way
     */
    private static class SlideshowCompatibilityDeserializer
            implements JsonDeserializer<Slideshow> {

        /**
         * The slideshow is created at version 0 first, because the legacy duration setters assert
         * that version. Sound, animation, decorator, duration type and value, and the slide array
         * "b" are required. "k" holds an optional custom background image, separate from the
         * image-level "k". Other fields keep their defaults, so sound effects stay on, unlike in
         * createSlideshow.
         */
        @Override
        public Slideshow deserialize(JsonElement json, Type arg1,
                                     JsonDeserializationContext arg2)
                throws JsonParseException {
            final Slideshow slideshow;
            final JsonObject jsonObject = (JsonObject) json;

            slideshow = Slideshow.createCompatibilitySlideshow(0);
            slideshow.setSoundId(jsonObject.get("c").getAsString());
            slideshow.setAnimationId(jsonObject.get("d").getAsString());
            slideshow.setDecoratorId(jsonObject.get("e").getAsString());
            slideshow.setLegacyDurationType(jsonObject.get("f").getAsInt());
            slideshow.setLegacyDurationValue(jsonObject.get("g").getAsFloat());

            final GsonBuilder builder = new GsonBuilder();
            builder.registerTypeAdapter(Slide.class,
                                        new SlideCompatibilityDeserializer());
            Gson gson = builder.create();

            JsonArray ja = jsonObject.getAsJsonArray("b");
            for (int i = 0; i < ja.size(); i++) {
                slideshow.addSlide(gson.fromJson(ja.get(i), Slide.class));
            }

            if (jsonObject.has("k")) {
                final GsonBuilder builder2 = new GsonBuilder();
                builder2.registerTypeAdapter(Image.class,
                                             new ImageCompatibilityDeserializer());
                gson = builder2.create();

                slideshow.setCustomBackgroundImage(gson.fromJson(jsonObject.get("k"),
                                                                 Image.class));
            }

            return slideshow;
        }
    }
}
