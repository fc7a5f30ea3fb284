/*
 * Describes one timed sound effect in a GL script: a name, a source file path and a volume, active
 * from startTime for duration. Identity rests on the name alone, so equals, hashCode and nameHash
 * agree, and two effects with the same name fall into one set or map entry whatever their files,
 * volumes or times.
 */
package com.ixneren.common.android.video;

import android.content.Context;

public class GlScriptAudioEffectObject extends GlScriptObject {
    private String name;
    private String filePath;
    private float volume;

    public GlScriptAudioEffectObject(String name, int startTime, int duration, String filePath, float volume) {
        super(startTime, startTime + duration);
        this.name = name;
        this.filePath = filePath;
        this.volume = volume;
    }

    public String getFilePath() {
        return filePath;
    }

    public int nameHash() {
        return name.hashCode();
    }

    public String getName() {
        return name;
    }

    public float getVolume() {
        return volume;
    }

    /**
     * A sound effect has no picture, so asking it for an aspect ratio is always an error.
     */
    @Override
    public float getAspectRatio(Context ctx) {
        throw new UnsupportedOperationException();
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (o == null || getClass() != o.getClass()) {
            return false;
        }
        GlScriptAudioEffectObject that = (GlScriptAudioEffectObject) o;

        return name.equals(that.name);

    }

    @Override
    public int hashCode() {
        return name.hashCode();
    }

    @Override
    public String toString() {
        return "GlScriptAudioEffectObject{" +
                "name=" + name +
                ", filePath='" + filePath + '\'' +
                ", volume=" + volume +
                '}';
    }
}
