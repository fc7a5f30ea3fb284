/*
 * Renders an AnimatedMovieScript, frame by frame, into a single reusable ARGB bitmap through an
 * Android Canvas. The constructor sizes the frame, takes the movie duration from the latest object
 * end and buckets every object into the whole seconds it touches; renderFrame then inspects only
 * the bucket for the requested second. Bitmaps of upcoming objects are loaded on background
 * threads, and ActiveBitmaps tracks the ones in use so they can be released per second or all at
 * once in release.
 */
package com.ixneren.common.android.video;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;

import com.ixneren.common.android.DebugSettings;
import com.ixneren.common.android.FpsCalculator;
import com.ixneren.common.math.MathF;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class MovieFrameRenderer {
    private long duration = 0;
    private int width;
    private int height;
    private Bitmap frame;
    private Canvas canvas;
    private Context context;
    private int lastSecond = 0;
    private List<MovieObject> shownObjects = new ArrayList<>();
    private List<MovieObject> currentObjects = new ArrayList<>();
    private int backgroundColor = Color.BLACK;
    private ActiveBitmaps activeBitmaps;
    private Quality quality;
    /**
     * The index is the whole second; each list holds, in script order, the objects active at any
     * point during that second.
     */
    private List<MovieObject>[] objectsBySecond;

    public enum Quality {
        LOW_AND_FAST,
        HIGH_AND_SLOW
    }

    public MovieFrameRenderer(Context context, int width, int height, AnimatedMovieScript movieScript, Quality quality) {
        this.context = context;
        this.quality = quality;

        // Falls back to 75% and then 50% of the requested size when memory runs out; width and
        // height are read back from the bitmap afterwards so all later code uses the real size.
        try {
            this.frame = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        } catch (OutOfMemoryError e) {
            try {
                this.frame = Bitmap.createBitmap((int)(width*0.75f), (int)(height*0.75f), Bitmap.Config.ARGB_8888);
            } catch (OutOfMemoryError e2) {
                this.frame = Bitmap.createBitmap((int)(width*0.5f), (int)(height*0.5f), Bitmap.Config.ARGB_8888);
            }
        }

        this.width = frame.getWidth();
        this.height = frame.getHeight();

        this.canvas = new Canvas(frame);

        List<MovieObject> objects = movieScript.getObjects();

        for (MovieObject o : objects) {
            duration = Math.max(duration, o.getEndTime());
        }

        // Rounds up to whole seconds: a duration of 2500 ms gives 3 buckets, and 0 ms gives none.
        int durationSeconds = (int) ((duration + 999) / 1000);

        activeBitmaps = new ActiveBitmaps(durationSeconds, objects);

        objectsBySecond = new List[durationSeconds];
        for (int i=0; i < durationSeconds; i++) {
            objectsBySecond[i] = new ArrayList<>();
        }

        for (MovieObject object : objects) {
            int startSecond = object.getStartTime() / 1000;
            // The end time is exclusive, so an object from 1000 to 2000 ms lands only in second 1,
            // while one ending at 2001 also lands in second 2.
            int endSecond = (object.getEndTime() - 1) / 1000;

            for (int second = startSecond; second <= endSecond; second++) {
                objectsBySecond[second].add(object);
            }
        }

        // Loads bitmaps for the first second ahead of time; prefetchingKeys is already set here
        // because field initialisers run before the constructor body.
        prefetchBitmaps(0,0);
    }

    private void prefetchBitmaps(int startSecond, int endSecond) {
        for (int second = startSecond; second <= endSecond; second++) {
            if (second < objectsBySecond.length) {
                for (MovieObject object : objectsBySecond[second]) {
                    if (object instanceof MovieBitmapObject) {
                        MovieBitmapObject bo = (MovieBitmapObject) object;
                        BitmapProvider provider = bo.getProvider();
                        if (!provider.isLoaded()) {
                            String bitmapKey = provider.getKey();
                            // The key guard keeps two threads from fetching one provider at once;
                            // the thread removes its key when it finishes loading.
                            if (!prefetchingKeys.contains(bitmapKey)) {
                                prefetchingKeys.add(bitmapKey);
                                new BitmapPrefetchThread(provider).start();
                            }
                        }
                    }
                }
            }
        }
    }

    class BitmapPrefetchThread extends Thread {
        private BitmapProvider provider;

        BitmapPrefetchThread(BitmapProvider provider) {
            this.provider = provider;
        }

        @Override
        public void run() {
            provider.loadBitmap(context, width, height);
            prefetchingKeys.remove(provider.getKey());
        }
    }

    /**
     * Synchronized because prefetch threads remove keys while the rendering thread adds and checks
     * them.
     */
    private Set<String> prefetchingKeys = Collections.synchronizedSet(new HashSet<String>());



    private FpsCalculator fpsCalculator = null;

    public long getDuration() {
        return duration;
    }

    public Bitmap renderFrame(long timeInMilliseconds) {
        // Times outside 0..duration give a frame filled with the background colour, which also
        // keeps currentSecond inside objectsBySecond.
        if (timeInMilliseconds < 0 || timeInMilliseconds >= duration) {
            frame.eraseColor(backgroundColor);
            return frame;
        }

        long t0 = System.currentTimeMillis();

        int currentSecond = (int) (timeInMilliseconds / 1000);

        //mark bitmaps as unused
        activeBitmaps.releaseUnused(context, currentSecond);

        //prefetch bitmaps for the next two seconds
        if (lastSecond >= currentSecond) {
            prefetchBitmaps(currentSecond + 1, currentSecond + 2);
        }

        // The previous frame is kept only if every active object is static and the active list
        // holds the same objects in the same order as last time; otherwise the frame is cleared
        // and redrawn.
        currentObjects.clear();
        boolean same = true;

        lastSecond = currentSecond;
        int pos = 0;
        for (MovieObject willBeShown : objectsBySecond[currentSecond]) {
            if (willBeShown.isActiveAt(timeInMilliseconds)) {
                same = same & willBeShown.isStatic() && shownObjects.size() > pos && shownObjects.get(pos) == willBeShown;
                currentObjects.add(willBeShown);
                pos++;
            }
        }

        same = same && currentObjects.size() == shownObjects.size();

        if (!same) {
            shownObjects.clear();
            shownObjects.addAll(currentObjects);

            frame.eraseColor(backgroundColor);

            final boolean highQuality = quality == Quality.HIGH_AND_SLOW;
            for (MovieObject currentObject : currentObjects) {
                if (currentObject instanceof MovieBitmapObject) {
                    MovieBitmapObject bitmapObject = (MovieBitmapObject) currentObject;
                    // Loads each bitmap on the rendering thread before drawing, so drawing does
                    // not depend on a prefetch having finished, then registers it with
                    // activeBitmaps at this render size.
                    bitmapObject.getProvider().loadBitmap(context, width, height);
                    activeBitmaps.addObjectBitmap(context, bitmapObject, width, height);
                }

                currentObject.draw(canvas, timeInMilliseconds, highQuality);
            }
            if (DebugSettings.VideoRenderingLib.isEnabled()) {
                long renderTimeMs = System.currentTimeMillis() - t0;
                if (renderTimeMs > 40) {
                    new StringBuilder().append("Slow render time ").append(renderTimeMs).append(" @").append(timeInMilliseconds);
                }

                if (fpsCalculator != null) {
                    float fps = fpsCalculator.getFps();
                    if  (fps < 24 && timeInMilliseconds > 20 ) {
                        new StringBuilder().append("Slow FPS ").append(MathF.roundHalfAway(fps)).append(" @").append(timeInMilliseconds);
                    }
                }
            }
        }
        return frame;
    }

    /**
     * Empties the shown list, so the next renderFrame redraws from scratch; the frame bitmap and
     * the per-second buckets are kept.
     */
    public void release() {
        // release/delete any loaded/used bitmaps
        activeBitmaps.releaseAll(context);
        shownObjects.clear();
        currentObjects.clear();
        lastSecond = 0;
        prefetchingKeys.clear();
    }

    public void setBackgroundColor(int backgroundColor) {
        this.backgroundColor = backgroundColor;
    }
}
