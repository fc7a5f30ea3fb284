/*
 * Places a video from a GlVideoProvider on the script timeline and keeps optional trim ranges,
 * each stored as a (start, duration) pair in a list created on the first addTrimRange.
 * getTrimmedDuration and isTrimmedAt both treat a range as the half-open interval from start to
 * start plus duration. The aspect ratio comes from the crop bounds when the provider has a crop,
 * otherwise from the source video.
 */
package com.ixneren.common.android.video;

import android.content.Context;
import android.graphics.RectF;

import androidx.core.util.Pair;

import java.util.ArrayList;
import java.util.List;

public class GlScriptVideoObject extends GlScriptObject {

    private GlVideoProvider provider;

    private List<Pair<Integer, Integer>> trimRanges;

    public GlScriptVideoObject(GlVideoProvider provider, int startTime, int endTime) {
        super(startTime, endTime);
        this.provider = provider;
        this.setScaleX(1);
    }

    public static GlScriptVideoObject create(GlVideoProvider provider, int startTime, int duration) {
        return new GlScriptVideoObject(provider, startTime, startTime + duration);
    }

    public void addTrimRange(int startTime, int duration) {
        if (trimRanges == null) {
            trimRanges = new ArrayList<>();
        }
        trimRanges.add(new Pair<Integer, Integer>(startTime, duration));

    }

    /**
     * Subtracts each trim range's overlap with the requested interval: with range (1000, 500) and
     * interval 0 to 2000 the overlap is 1000 to 1500, giving 2000 - 500 = 1500.
     */
    public int getTrimmedDuration(int startTime, int endTime) {
        if (trimRanges == null) {
            return endTime - startTime;
        }
        int re = endTime - startTime;
        for (Pair<Integer, Integer> trimRange : trimRanges) {
            int s1 = Math.max(startTime, trimRange.first);
            int e1 = Math.min(endTime, trimRange.first + trimRange.second);
            if (s1 < e1) {
                re -= e1 - s1;
            }
        }

        return re;
    }

    public GlVideoProvider getProvider() {
        return provider;
    }

    @Override
    public float getAspectRatio(Context ctx) {
        if (getProvider().getCrop() == null) {
            return getProvider().getAspectRatio();
        } else {
            // A crop replaces the source shape, so the width over height of its bounding box is
            // the ratio.
            RectF rect = getProvider().getCrop().getGeneralPath().getBounds();
            return rect.width() / rect.height();
        }
    }

    public boolean hasTrimRanges() {
        return trimRanges != null && !trimRanges.isEmpty();
    }

    public boolean isTrimmedAt(int timeMs) {
        if (trimRanges == null) {
            return false;
        }

        for (Pair<Integer, Integer> trimRange : trimRanges) {
            if (trimRange.first <= timeMs && trimRange.first + trimRange.second > timeMs) {
                //in range
                return true;
            }
        }

        return false;
    }
}
