/*
 * Wraps another face Detector and adjusts each frame before passing it on. Frames wider or taller
 * than 1280 px get no detection and yield null, and frames narrower than 147 px are padded on the
 * right with zero bytes up to 147 px wide. Padding copies the grayscale plane row by row into a
 * new NV21 frame that keeps the id, rotation and timestamp. Operational state, focus and release
 * go straight to the delegate.
 */
package com.ixneren.facedetection;

import android.graphics.ImageFormat;
import android.util.SparseArray;

import com.google.android.gms.vision.Detector;
import com.google.android.gms.vision.Frame;
import com.google.android.gms.vision.face.Face;

import java.nio.ByteBuffer;
import java.util.Arrays;

class SafeFaceDetector extends Detector<Face> {
    private Detector<Face> delegate;
 
    public SafeFaceDetector(Detector<Face> delegate) {
        this.delegate = delegate;
    }
 
    /**
     * Keeps the width and adds zero rows below the image, so each source row lands at the same
     * offset it had and only the buffer grows to width*minHeight bytes.
     */
    private Frame padToHeight(Frame image, int minHeight) {
        Frame.Metadata metadata = image.getMetadata();
        int width = metadata.getWidth();
        int height = metadata.getHeight();
 
        new StringBuilder().append("Padded image from: ").append(width).append("x").append(height).append(" to ").append(width).append("x").append(minHeight);
 
        ByteBuffer originalBuffer = image.getGrayscaleImageData();
 
        int arrayOffset = originalBuffer.arrayOffset();
 
        byte[] originalByteArray = originalBuffer.array();
        ByteBuffer newByteBuffer = ByteBuffer.allocateDirect(width * minHeight);
        int newArrayOffset = newByteBuffer.arrayOffset();
 
        byte[] newByteArray = newByteBuffer.array();
        // Padding bytes are zero, which reads as black in the grayscale plane.
        Arrays.fill(newByteArray, (byte) 0);
 
        // Only the height rows of the grayscale plane are copied into the new buffer.
        for (int i = 0; i < height; i++) {
            System.arraycopy(originalByteArray, arrayOffset + (i * width), newByteArray, newArrayOffset + (i * width), width);
        }
 
        return new Frame.Builder().setImageData(newByteBuffer, width, minHeight, ImageFormat.NV21).setId(metadata.getId()).setRotation(metadata.getRotation()).setTimestampMillis(metadata.getTimestampMillis()).build();
    }
 
    /**
     * Each source row of width bytes starts at i*minWidth in the new buffer, so the last
     * minWidth-width bytes of each row stay zero; e.g. 100x200 padded to 147 gives a 147x200 frame
     * with a 47-byte zero band on the right.
     */
    private Frame padToWidth(Frame image, int minWidth) {
        Frame.Metadata metadata = image.getMetadata();
        int width = metadata.getWidth();
        int height = metadata.getHeight();
 
        new StringBuilder().append("Padded image from: ").append(width).append("x").append(height).append(" to ").append(minWidth).append("x").append(height);
 
        ByteBuffer originalBuffer = image.getGrayscaleImageData();
 
        int arrayOffset = originalBuffer.arrayOffset();
 
        byte[] originalByteArray = originalBuffer.array();
        ByteBuffer newByteBuffer = ByteBuffer.allocateDirect(minWidth * height);
        int newArrayOffset = newByteBuffer.arrayOffset();
 
        byte[] newByteArray = newByteBuffer.array();
        Arrays.fill(newByteArray, (byte) 0);
 
        for (int i = 0; i < height; i++) {
            System.arraycopy(originalByteArray, arrayOffset + (i * width), newByteArray, newArrayOffset + (i * minWidth), width);
        }
 
        return new Frame.Builder().setImageData(newByteBuffer, minWidth, height, ImageFormat.NV21).setId(metadata.getId()).setRotation(metadata.getRotation()).setTimestampMillis(metadata.getTimestampMillis()).build();
    }
 
    @Override
    public SparseArray<Face> detect(Frame frame) {
 
        int width = frame.getMetadata().getWidth();
        int height = frame.getMetadata().getHeight();
 
        // do not bother detecting faces if the image is too large
        if (width > 1280 || height > 1280) {
            return null;
        }
 
        // Minimum frame width, in pixels, passed to the wrapped detector.
        final double MIN_SIZE = 147;
 
 
        // pad to ensure minimum size
        if (height > 1280) {
            double ratio = height / 640d;
            if (Math.floor(width / ratio) < MIN_SIZE) {
                frame = padToWidth(frame, (int) Math.ceil(ratio * MIN_SIZE));
            }
        } else if (width > 1280) {
            double ratio = width / 640d;
            if (Math.floor(height / ratio) < MIN_SIZE) {
                frame = padToHeight(frame, (int) Math.ceil(ratio * MIN_SIZE));
            }
        } else {
            // A frame narrower than 147 px is padded to exactly 147 wide, e.g. 120x300 becomes
            // 147x300; the height is left unchanged however small it is.
            if (width < MIN_SIZE) {
                frame = padToWidth(frame, (int)MIN_SIZE);
            }
 
        }
 
        // The delegate sees either the original frame or the padded copy.
        return delegate.detect(frame);
 
 
    }
 
    /**
     * Operational state, focus and release are passed straight through to the wrapped detector.
     */
    @Override
    public boolean isOperational() {
        return delegate.isOperational();
    }
 
    @Override
    public boolean setFocus(int id) {
        return delegate.setFocus(id);
    }
 
    @Override
    public void release() {
        delegate.release();
    }
}
