/*
 * Represents a timed, possibly animated scissor rectangle for GL rendering. applyScissor turns the
 * object's current scale and position into pixel coordinates and passes them to glScissor, so it
 * must run on a thread with a current GL context. A full-screen instance scissors the whole
 * viewport at any time, and clip rectangles refuse dynamic masks.
 */
package com.ixneren.common.android.video;

import android.content.Context;
import android.opengl.GLES20;

import com.ixneren.common.math.Range2F;

public class GlScriptClipRectObject extends GlScriptObject {

    private float position[] = new float[2];
    private boolean fullScreen = false;

    private GlScriptClipRectObject(int startTime, int endTime) {
        super(startTime, endTime);
    }

    public static GlScriptClipRectObject create(int startTime, int duration) {
        return new GlScriptClipRectObject(startTime, startTime + duration);
    }

    public static GlScriptClipRectObject createFullScreen(int startTime, int duration) {
        GlScriptClipRectObject re = new GlScriptClipRectObject(startTime, startTime + duration);
        re.fullScreen = true;
        return re;
    }

    void applyScissor(int width, int height, int at) {
        if (fullScreen) {
            GLES20.glScissor(0,0, width, height);
            return;
        }

        // Outside its active interval a non-full-screen rectangle leaves the current scissor box
        // as it was.
        if (!isActiveAt(at)) {
            return;
        }

        float progress = getLocalProgress(at);
        float scaleX = getScaleXAt(progress);
        float scaleY = getScaleYAt(progress);

        fillPosition(progress, position);

        float ratio = height/(float)width;
        float rectRatio = width/(float)height;

        int rectWidth = Math.round(width * scaleX);
        // Works out to height times scaleY times scaleX, since width divided by width/height is
        // height: for a 1000x500 viewport with scales 0.5 and 1 the box is 500 by 250 pixels.
        int rectHeight = Math.round(width / rectRatio * (scaleY * scaleX));

        // Position x spans -1 to 1 across the width and y spans -ratio to ratio across the height,
        // so (0,0) lands on the viewport centre.
        int rectX = (int) Range2F.remap(-1f, 1f, position[0], 0, width);
        int rectY = (int) Range2F.remap(-ratio, ratio, position[1], 0, height);

        //lower left corner
        int llc_x = rectX - rectWidth/2;
        // A box hanging past the left edge is shortened by the overhang: centre x 100 and width
        // 400 give llc_x -100, so the width becomes 300 starting at 0.
        if (llc_x < 0) {
            int offset = llc_x;
            rectWidth = Math.max(0, rectWidth + offset);
            llc_x = 0;
        }
        llc_x = Math.max(0, llc_x);

        int llc_y = rectY - rectHeight/2;
        if (llc_y < 0) {
            int offset = llc_y;
            rectHeight = Math.max(0, rectHeight + offset);
            llc_y = 0;
        }

        GLES20.glScissor(llc_x,llc_y, rectWidth, rectHeight);
    }

    @Override
    public float getAspectRatio(Context ctx) {
        throw new UnsupportedOperationException();
    }

    @Override
    public void addDynamicMask(DynamicMask dynamicMask, int startFrame) {
        throw new UnsupportedOperationException("Can not set mask to object of type: " + this.getClass().getSimpleName());
    }
}
