/*
 * Wraps a BitmapProvider as a timed picture object in a GL script and takes its aspect ratio from
 * the provider. A one-way prepared flag, set by markPrepared and read by isPrepared, records that
 * the bitmap has been made ready; nothing here clears it.
 */
package com.ixneren.common.android.video;

import android.content.Context;

import com.ixneren.common.android.Log;

public class GlScriptBitmapObject extends GlScriptObject {
    private BitmapProvider provider;
    private boolean prepared = false;

    protected GlScriptBitmapObject(BitmapProvider provider, int startTime, int endTime) {
        super(startTime, endTime);

        // A provider is required, because getAspectRatio calls it without a null check.
        Log.mustBeTrueWithMessage(provider != null, "Must supply provider");

        this.provider = provider;
    }

    /**
     * Takes a duration rather than an end time: start 2000 with duration 500 gives end 2500.
     */
    public static GlScriptBitmapObject create(BitmapProvider provider, int startTime, int duration) {
        return new GlScriptBitmapObject(provider, startTime, startTime + duration);
    }

    public BitmapProvider getProvider() {
        return provider;
    }

    public boolean isPrepared() {
        return prepared;
    }

    public void markPrepared() {
        this.prepared = true;
    }

    @Override
    public float getAspectRatio(Context ctx) {
        return getProvider().getAspectRatio(ctx);
    }
}
