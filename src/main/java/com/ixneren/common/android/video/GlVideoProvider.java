/*
 * Describes one source video for the GL player: its path, start offset, optional crop, speed
 * factor, volume, rotation and source aspect ratio, plus a default chroma key with optional
 * time-bound overrides. The first constructor reads aspect ratio and rotation from the
 * VideoAttributesCache singleton by path and may throw IOException; the second takes them as
 * given. getChromaKeyAt picks the key for a moment inside the video.
 */
package com.ixneren.common.android.video;

import com.ixneren.common.android.media.model.Crop;

import java.io.IOException;
import java.util.List;

public class GlVideoProvider {
    private static class ChromaKeyOverride {
        /**
         * The override interval is half-open, startTime inclusive and endTime exclusive, measured
         * from the start of the video, as getChromaKeyAt compares it.
         */
        private long startTime;
        private long endTime;
        private ChromaKey chromaKey;
    }

    private String path;
    private float aspectRatio;
    private int rotation;
    private int startOffsetMs;
    /**
     * Both constructors overwrite these defaults of 1 for speed and volume.
     */
    private float speedFactor = 1;
    private float volume = 1;
    private boolean mirrored = false;

    private Crop crop;

    private List<GlVideoProvider.ChromaKeyOverride> chromaKeyOverrides;
    private ChromaKey chromaKey;

    public GlVideoProvider(String path, int startOffsetMs, Crop crop, float speedFactor, float volume) throws IOException {
        this.path = path;
        this.startOffsetMs = startOffsetMs;
        this.crop = crop;
        this.speedFactor = speedFactor;
        this.volume = volume;

        aspectRatio = VideoAttributesCache.getInstance().getAspectRatio(path);
        rotation = VideoAttributesCache.getInstance().getRotation(path);
    }

    public GlVideoProvider(String path, float sourceAspectRatio, int rotation, int startOffsetMs, Crop crop, float speedFactor, float volume) {
        this.path = path;
        this.aspectRatio = sourceAspectRatio;
        this.rotation = rotation;
        this.startOffsetMs = startOffsetMs;
        this.crop = crop;
        this.speedFactor = speedFactor;
        this.volume = volume;
    }

    public Crop getCrop() {
        return crop;
    }

    public String getPath() {
        return path;
    }

    public int getStartOffsetMs() {
        return startOffsetMs;
    }

    float getAspectRatio() {
        return aspectRatio;
    }

    public int getRotation() {
        return rotation;
    }

    public float getSpeedFactor() {
        return speedFactor;
    }

    public float getVolume() {
        return volume;
    }

    public boolean isMirrored() {
        return mirrored;
    }

    /**
     * Whether the movie time follows this video's decoder position while it is visible. No
     * script asks for that, so the player's clock always leads.
     */
    boolean isTimeMaster() {
        return false;
    }

    boolean isStill() {
        return false;
    }

    /**
     * Get the chroma key at a given time
     * @param t the time from the beginning of the video
     * @return the chroma key to use
     */
    ChromaKey getChromaKeyAt(long t) {
        // Starts from the default key and returns the first override whose interval holds t, so
        // list order settles overlaps: with overrides 0-1000 and 500-2000, t=700 uses the first.
        // With no override list or no match the default key is returned.
        ChromaKey re = chromaKey;
        if (chromaKeyOverrides != null) {
            for (GlVideoProvider.ChromaKeyOverride ckor : chromaKeyOverrides) {
                if (ckor.startTime <= t && ckor.endTime > t) {
                    re = ckor.chromaKey;
                    break;
                }
            }
        }

        return re;
    }


}
