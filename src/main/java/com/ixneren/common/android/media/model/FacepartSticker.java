/*
 * Builds a sticker tagged with a face part type and fills in defaults for natural width and
 * colorize mode from a per-type table. The table is filled once in a static block. The constructor
 * resolves the type name through FacepartType.fromName and falls back to UNKNOWN for null or
 * unrecognized names, logging only the unrecognized ones. It then looks up that type's Attributes
 * and replaces only the settings the caller left null.
 */
package com.ixneren.common.android.media.model;

import com.ixneren.common.android.HandledExceptionLoggerFactory;

import java.util.HashMap;
import java.util.Map;

/**
 * Sticker of a face part type, with a default width and colorize mode per type.
 */
public class FacepartSticker extends Sticker {
    /**
     * Filled in the static block with one entry for each of the 13 FacepartType constants, so the
     * constructor's lookup always finds an entry.
     */
    private static Map<FacepartType, Attributes> attributesByType = new HashMap<>(20);

    private FacepartType facepartType;

    public FacepartSticker(String id, AssetUri assetUri, Float naturalWidth, String colorizeKey, String facepartTypeName) {
        // The 0.3 passed for a null width is temporary and replaced below by the type's default;
        // these stickers are never hidden.
        super(id, assetUri, naturalWidth == null ? 0.3f : naturalWidth, 5, false, colorizeKey);


        if (facepartTypeName != null) {
            facepartType = FacepartType.fromName(facepartTypeName);
            if (facepartType == null) {
                // An unknown name is reported as a handled exception rather than thrown, so
                // construction still succeeds with UNKNOWN.
                HandledExceptionLoggerFactory.getLogger().logException(new IllegalArgumentException("No such facepart type [" + facepartTypeName + "]"));
                facepartType = FacepartType.UNKNOWN;
            }
        } else {
            facepartType = FacepartType.UNKNOWN;
        }

        Attributes stickerConfig = attributesByType.get(facepartType);

        // An explicit width wins: "HAIR" with a null width gets 0.55, while "HAIR" with 0.4 keeps
        // 0.4.
        if (naturalWidth == null) {
            setNaturalWidth(stickerConfig.defaultScale);
        }

        // A non-null key was already handed to the superclass and is left as it is.
        if (colorizeKey == null) {
            setColorizeMode(stickerConfig.colorizeMode);
        }
    }

    /**
     * Per-type defaults: the natural width to use when none is given and the colorize mode to use
     * when no key is given.
     */
    private static class Attributes {
        private float defaultScale;
        private ColorizeMode colorizeMode;

        private Attributes(float defaultScale, ColorizeMode colorizeMode) {
            this.defaultScale = defaultScale;
            this.colorizeMode = colorizeMode;
        }
    }

    static {


        // Beard, ears, eyes, mouth, nose and scars keep their colour and vary brightness; all
        // other types use the wide colour range. A new FacepartType constant needs an entry here,
        // or the constructor dereferences null whenever a width or key is left null.
        Attributes unknownSticker = new Attributes(
                0.3f,
                ColorizeMode.WIDE_COLOR_RANGE);
        attributesByType.put(FacepartType.UNKNOWN, unknownSticker);

        Attributes beardSticker = new Attributes(
                0.45f,
                ColorizeMode.KEEP_COLOR_VARY_BRIGHTNESS);
        attributesByType.put(FacepartType.BEARD, beardSticker);

        Attributes earsSticker = new Attributes(
                0.12f,
                ColorizeMode.KEEP_COLOR_VARY_BRIGHTNESS);
        attributesByType.put(FacepartType.EARS, earsSticker);

        Attributes eyesSticker = new Attributes(
                0.20f,
                ColorizeMode.KEEP_COLOR_VARY_BRIGHTNESS);
        attributesByType.put(FacepartType.EYES, eyesSticker);

        Attributes glassesSticker = new Attributes(
                0.52f,
                ColorizeMode.WIDE_COLOR_RANGE);
        attributesByType.put(FacepartType.GLASSES, glassesSticker);

        Attributes hairSticker = new Attributes(
                0.55f,
                ColorizeMode.WIDE_COLOR_RANGE);
        attributesByType.put(FacepartType.HAIR, hairSticker);

        Attributes hatSticker = new Attributes(
                0.55f,
                ColorizeMode.WIDE_COLOR_RANGE);
        attributesByType.put(FacepartType.HAT, hatSticker);

        Attributes jewelSticker = new Attributes(
                0.12f,
                ColorizeMode.WIDE_COLOR_RANGE);
        attributesByType.put(FacepartType.JEWEL, jewelSticker);

        Attributes maskSticker = new Attributes(
                0.55f,
                ColorizeMode.WIDE_COLOR_RANGE);
        attributesByType.put(FacepartType.MASK, maskSticker);

        Attributes mouthSticker = new Attributes(
                0.28f,
                ColorizeMode.KEEP_COLOR_VARY_BRIGHTNESS);
        attributesByType.put(FacepartType.MOUTH, mouthSticker);

        Attributes noseSticker = new Attributes(
                0.15f,
                ColorizeMode.KEEP_COLOR_VARY_BRIGHTNESS);
        attributesByType.put(FacepartType.NOSE, noseSticker);

        Attributes scarsSticker = new Attributes(
                0.2f,
                ColorizeMode.KEEP_COLOR_VARY_BRIGHTNESS);
        attributesByType.put(FacepartType.SCARS, scarsSticker);

        Attributes tieSticker = new Attributes(
                0.30f,
                ColorizeMode.WIDE_COLOR_RANGE);
        attributesByType.put(FacepartType.TIE, tieSticker);
    }

    public enum FacepartType {
        UNKNOWN("UNKNOWN"),
        BEARD("BEARD"),
        EARS("EARS"),
        EYES("EYES"),
        GLASSES("GLASSES"),
        HAIR("HAIR"),
        HAT("HAT"),
        JEWEL("JEWEL"),
        MASK("MASK"),
        MOUTH("MOUTH"),
        NOSE("NOSE"),
        SCARS("SCARS"),
        TIE("TIE");

        /**
         * Each label equals its constant's name; fromName matches it exactly and case-sensitively,
         * so "hair" gives null and the sticker becomes UNKNOWN.
         */
        private String label;

        FacepartType(String label) {
            this.label = label;
        }

        /**
         * Filled by the enum's static block, which runs after all constants are constructed, so
         * every constant is present before fromName can be called.
         */
        private static Map<String, FacepartType> typesByName;

        static {
            FacepartType[] types = FacepartType.values();
            typesByName = new HashMap<>(types.length);
            for (FacepartType type : types) {
                typesByName.put(type.label, type);
            }
        }

        public static FacepartType fromName(String facePartTypeName) {
            return typesByName.get(facePartTypeName);
        }
    }
}
