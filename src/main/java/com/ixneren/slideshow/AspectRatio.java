/*
 * Lists the supported frame shapes. Each shape carries a string id, a width-to-height ratio and
 * three encoding profiles keyed by video quality. fromId turns a stored id back into a constant,
 * and getProfile picks the encoding profile for a chosen quality.
 */
package com.ixneren.slideshow;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.ixneren.common.android.HandledExceptionLoggerFactory;
import com.ixneren.video.rendering.VideoProfile;
import com.ixneren.video.rendering.VideoQuality;

import java.util.EnumMap;

public enum AspectRatio {

    /**
     * The ratio is width divided by height: 16x9 gives about 1.778, while the portrait shapes 3x4
     * and 9x16 fall below 1.
     */
    RATIO_1x1("1x1", 1,
            VideoProfile.V1080x1080_10Mbps, VideoProfile.V800x800_4Mbps, VideoProfile.V640x640_2Mbps),
    RATIO_4x3("4x3", 4.0f/3.0f,
            VideoProfile.V1024x768_8Mbps, VideoProfile.V800x600_4Mbps, VideoProfile.V480x360_2Mbps),
    RATIO_16x9("16x9", 16.0f/9.0f,
            VideoProfile.V1920x1080_17Mbps, VideoProfile.V1280x720_8Mbps, VideoProfile.V640x360_2Mbps),
    RATIO_3x4("3x4", 3.0f/4.0f,
            VideoProfile.V768x1024_8Mbps, VideoProfile.V600x800_4Mbps, VideoProfile.V360x480_2Mbps),
    RATIO_9x16("9x16", 9.0f/16.0f,
            VideoProfile.V1080x1920_17Mbps, VideoProfile.V720x1280_8Mbps, VideoProfile.V360x640_2Mbps);

    private String id;
    private float ratio;
    private @NonNull
    EnumMap<VideoQuality, VideoProfile> profilesByQuality = new EnumMap<>(VideoQuality.class);

    AspectRatio(@NonNull String id, float ratio,
                @NonNull VideoProfile highestQualityProfile,
                @NonNull VideoProfile standardQualityProfile,
                @NonNull VideoProfile smallSizeProfile) {
        this.id = id;
        this.ratio = ratio;
        profilesByQuality.put(VideoQuality.HIGH_QUALITY, highestQualityProfile);
        profilesByQuality.put(VideoQuality.STANDARD_QUALITY, standardQualityProfile);
        profilesByQuality.put(VideoQuality.SMALL_SIZE, smallSizeProfile);
    }

    /**
     * A null id falls back to RATIO_1x1. Matching is exact and case-sensitive, so "4x3" returns
     * RATIO_4x3, while an unknown id such as "2x1" is logged and returns null, which callers must
     * handle.
     */
    public static @Nullable AspectRatio fromId(@Nullable String id) {
        if (id == null) {
            return RATIO_1x1;
        }

        for (AspectRatio aspectRatio: values()) {
            if (aspectRatio.id.equals(id)) {
                return aspectRatio;
            }
        }

        HandledExceptionLoggerFactory.getLogger().logMessage("Didn't find aspect ratio for id [" + id + "]");
        return null;
    }

    @NonNull
    public String getId() {
        return id;
    }

    public float getRatio() {
        return ratio;
    }

    /**
     * Returns null for any quality other than the three the constructor put in the map.
     */
    public @NonNull VideoProfile getProfile(@NonNull VideoQuality videoQuality) {
        return profilesByQuality.get(videoQuality);
    }

}
