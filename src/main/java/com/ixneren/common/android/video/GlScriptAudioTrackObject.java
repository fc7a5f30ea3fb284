/*
 * Describes one audio track placed on the movie timeline: a source file, a track type, a volume, a
 * trimmed flag and an offset into the file where playback starts. The timeline interval runs from
 * startTime to startTime plus duration, and toSourceOffset maps a movie position back into the
 * file. Equality and hashing use the numeric id only, so tracks are told apart by id even when
 * every other field matches.
 */
package com.ixneren.common.android.video;

import android.content.Context;

public class GlScriptAudioTrackObject extends GlScriptObject {
    private String filePath;
    private int id;
    private float volume;
    private boolean isTrimmed;
    private int startOffsetWithinFile;
    public enum TrackType {
        FOREGROUND_MUSIC,
        BACKGROUND_MUSIC, VOICE_OVER
    }
    private TrackType trackType;

    public GlScriptAudioTrackObject(int id, String filePath, boolean isTrimmed, int startTime, int startOffsetWithinFile, int duration, float volume, TrackType trackType) {
        super(startTime, startTime + duration);
        this.id = id;
        this.filePath = filePath;
        this.isTrimmed = isTrimmed;
        this.volume = volume;
        this.startOffsetWithinFile = startOffsetWithinFile;
        this.volume = volume;
        this.trackType = trackType;
    }

    public String getFilePath() {
        return filePath;
    }

    public int getId() {
        return id;
    }

    /**
     * Returns timestamp inside the source file that corresponds to a given timestamp in the movie.
     */
    public int toSourceOffset(int framesSinceMovieStart) {
        // Shifts the movie position to the track's own start, then adds the file offset: with
        // start frame 100, offset 50 and position 130 the result is 30 + 50 = 80.
        return framesSinceMovieStart - getStartFrame() + startOffsetWithinFile;
    }

    public int getStartOffsetWithinFile() {
        return startOffsetWithinFile;
    }

    /**
     * Like the sound effect object, a track has no picture, so no aspect ratio can be given.
     */
    @Override
    public float getAspectRatio(Context ctx) {
        throw new UnsupportedOperationException();
    }

    public TrackType getTrackType() {
        return trackType;
    }

    public float getVolume() {
        return volume;
    }

    public boolean isTrimmed() {
        return isTrimmed;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (o == null || getClass() != o.getClass()) {
            return false;
        }
        GlScriptAudioTrackObject that = (GlScriptAudioTrackObject) o;

        return id == that.id;

    }

    @Override
    public int hashCode() {
        return id;
    }

    @Override
    public String toString() {
        return "GlScriptAudioTrackObject{" +
                "id=" + id +
                ", filePath='" + filePath + '\'' +
                ", volume=" + volume +
                ", startOffsetWithinFile=" + startOffsetWithinFile +
                ", isTrimmed=" + isTrimmed +
                ", trackType=" + trackType.name() +
                '}';
    }
}
