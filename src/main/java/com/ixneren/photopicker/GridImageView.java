/*
 * Shows its drawable rotated by a set angle and scaled to cover the whole view, centred, and
 * recomputes the image matrix whenever the frame or the angle changes.
 */
package com.ixneren.photopicker;

import android.content.Context;
import android.graphics.Matrix;
import android.util.AttributeSet;
import android.widget.ImageView;

public class GridImageView extends ImageView {

    private int rotateAngle = 0;

    public GridImageView(final Context context, final AttributeSet attrs) {
        super(context, attrs);
        setupView(context);
    }

    private void setupView(final Context context) {
        setScaleType(ScaleType.MATRIX);
    }

    /**
     * The scale uses the rotated size. For example, with a 100x100 view and a 200x100 drawable,
     * angle 0 gives max(0.5, 1) = 1, and angle 90 gives max(1, 0.5) = 1.
     */
    private void updateImageMatrix(final int width, final int height) {
        if (width <= 0 || height <= 0 || getDrawable() == null) {
            return;
        }
        final int drawableWidth = getDrawable().getIntrinsicWidth();
        final int drawableHeight = getDrawable().getIntrinsicHeight();
        final Matrix m = getImageMatrix();
        // Angles such as 90 or 270 swap the drawable's width and height.
        final boolean swap = rotateAngle % 180 != 0;
        final float scale = Math.max(width/(float)(swap ? drawableHeight : drawableWidth),
                height/(float)(swap ? drawableWidth : drawableHeight));
        m.reset();
        // Order matters: center on the origin, rotate, scale, then move to the view center.
        m.postTranslate(-drawableWidth * 0.5f, -drawableHeight * 0.5f);
        m.postRotate(rotateAngle);
        m.postScale(scale, scale);
        m.postTranslate(width * 0.5f, height * 0.5f);
        setImageMatrix(m);
    }

    int getRotateAngle() {
        return this.rotateAngle;
    }

    @Override
    protected boolean setFrame(final int l, final int t, final int r, final int b) {
        // Uses the new frame size, because getWidth still returns the old size until the
        // superclass applies the frame.
        updateImageMatrix(r - l, b - t);
        return super.setFrame(l, t, r, b);
    }

    void setRotateAngle(final int rotateAngle) {
        this.rotateAngle = rotateAngle;
        // Before layout the width is 0, so nothing changes until setFrame runs.
        updateImageMatrix(getWidth(), getHeight());
    }
}
