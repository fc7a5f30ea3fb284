/*
 * Interleaves rows from a photo cursor and a video cursor into one sequence of
 * PhotoshootMediaInfo, newest date taken first. It keeps one read-ahead item per cursor; peekNext
 * returns the newer of the two, and advance replaces that same item with the next row from its
 * cursor. The output is descending only when each cursor is itself ordered by date descending.
 * moveToFirst must run before peeking or advancing, and close releases both cursors.
 */
package com.ixneren.common.android.photoshoot;

import android.content.Context;
import android.database.Cursor;
import android.provider.MediaStore;

import com.ixneren.common.android.image.MediaInfo;
import com.ixneren.common.android.video.VideoAttributesCache;

import java.io.IOException;

/**
 * This class handles the merge of two cursors (one with videos, the other with photos).
 * It gets a cursor of photos and a cursor with videos and produces a media info in descending order (by date).
 *
 */
class PhotoVideoDescendingDateCursorsMerger {
    private final Cursor photoCursor;
    private final Cursor videoCursor;
    /**
     * Rows across both cursors; index counts the items advanced past, starting at 0 after
     * moveToFirst.
     */
    private final int totalCount;

    private int index = -1;

    // videoHead holds the next item of the video cursor, photoHead the next item of the photo cursor
    private PhotoshootMediaInfo videoHead = null;
    private PhotoshootMediaInfo photoHead = null;

    /**
     * Slot 0 holds column indexes for the photo cursor and slot 1 those for the video cursor,
     * matching the index argument of readMediaInfo; only the photo slot of orientationColumns is
     * filled.
     */
    private int[] dataColumns = new int[2];
    private int[] orientationColumns = new int[2];
    private int[] bucketColumns = new int[2];
    private int[] dateColumns = new int[2];
    private int[] longitudeColumns = new int[2];
    private int[] latitudeColumns = new int[2];

    PhotoVideoDescendingDateCursorsMerger(Context context, Cursor photoCursor, Cursor videoCursor) {
        context.getApplicationContext();
        this.photoCursor = photoCursor;
        this.videoCursor = videoCursor;

        dataColumns[0] = photoCursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATA);
        orientationColumns[0] = photoCursor.getColumnIndexOrThrow(MediaStore.Images.Media.ORIENTATION);
        bucketColumns[0] = photoCursor.getColumnIndexOrThrow(MediaStore.Images.Media.BUCKET_DISPLAY_NAME);
        dateColumns[0] = photoCursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATE_TAKEN);
        longitudeColumns[0] = photoCursor.getColumnIndexOrThrow(MediaStore.Images.Media.LONGITUDE);
        latitudeColumns[0] = photoCursor.getColumnIndexOrThrow(MediaStore.Images.Media.LATITUDE);

        dataColumns[1] = videoCursor.getColumnIndexOrThrow(MediaStore.Video.Media.DATA);
        bucketColumns[1] = videoCursor.getColumnIndexOrThrow(MediaStore.Video.Media.BUCKET_DISPLAY_NAME);
        dateColumns[1] = videoCursor.getColumnIndexOrThrow(MediaStore.Video.Media.DATE_TAKEN);
        longitudeColumns[1] = videoCursor.getColumnIndexOrThrow(MediaStore.Video.Media.LONGITUDE);
        latitudeColumns[1] = videoCursor.getColumnIndexOrThrow(MediaStore.Video.Media.LATITUDE);

        totalCount = photoCursor.getCount() + videoCursor.getCount();
    }

    /**
     * Moves the cursor forward one row before reading, so the cursor must sit just before the
     * wanted row; returns null once it moves past the last row.
     */
    private PhotoshootMediaInfo readMediaInfo(Cursor cursor, int index) {
        if (!cursor.moveToNext()) {
            return null;
        }

        String imageLocalPath = cursor.getString(dataColumns[index]);
        String bucketName = cursor.getString(bucketColumns[index]);
        long dateTakenMillis = cursor.getLong(dateColumns[index]);

        // lat-lang
        double longitude = cursor.getDouble(longitudeColumns[index]);
        double latitude = cursor.getDouble(latitudeColumns[index]);

        // rotation
        int rotation = 0;
        // Photos take their rotation from the orientation column; videos ask VideoAttributesCache
        // and keep 0 if that throws.
        if (index == 0) {
            rotation = cursor.getInt(orientationColumns[index]);
        } else {
            try {
                rotation = VideoAttributesCache.getInstance().getRotation(imageLocalPath);
            } catch (IOException e) {
                // don't care.
            }
        }

        final MediaInfo.MediaType mediaType = index == 1 ? MediaInfo.MediaType.VIDEO : MediaInfo.MediaType.IMAGE;
        // Items start with null face rectangles; they can be filled in later through setFaceRects.
        return new PhotoshootMediaInfo(imageLocalPath, null, dateTakenMillis, bucketName, longitude, latitude, rotation, mediaType);

    }

    public void close() {
        if (photoCursor != null) {
            photoCursor.close();
        }

        if (videoCursor != null) {
            videoCursor.close();
        }
    }

    PhotoshootMediaInfo peekNext() {
        if (photoHead == null) {
            return videoHead;
        }

        if (videoHead == null) {
            return photoHead;
        }

        // On equal dates the photo goes first; advance uses the same test, so it consumes exactly
        // the item peekNext returned.
        if (photoHead.getDateTaken() >= videoHead.getDateTaken()) {
            return this.photoHead;
        }

        return videoHead;
    }

    boolean isBeforeStart() {
        return index == totalCount;
    }

    boolean isAtStart() {
        return index == 0;
    }

    boolean isAtEnd() {
        // True while the current item is the last of the totalCount rows.
        return index == totalCount-1;
    }

    /**
     * Returns false when both cursors are empty and then leaves index unchanged.
     */
    boolean moveToFirst() {
        boolean isFirstPhoto = photoCursor.moveToFirst();
        if (isFirstPhoto) {
            // fetch first element so we have it ready and can compare
            photoCursor.moveToPrevious();
            photoHead = readMediaInfo(photoCursor, 0);
        } else {
            photoHead = null;
        }

        boolean isFirstVideo = videoCursor.moveToFirst();
        if (isFirstVideo) {
            // same thing
            videoCursor.moveToPrevious();
            videoHead = readMediaInfo(videoCursor, 1);
        } else {
            videoHead = null;
        }

        boolean isValid = (isFirstPhoto || isFirstVideo);
        if (isValid) {
            index = 0;
        }

        return isValid;
    }

    /**
     * Example: with the photo head taken at 100 and the video head at 80, peekNext gives the photo
     * and this reads the next photo row. Once both heads are null, further calls leave index
     * unchanged.
     */
    void advance() {
        if (photoHead == null && videoHead == null) {
            // if both are nulls we have nothing to advance
            return;
        }

        // read the next item from the cursor whose current item is the newer one
        if (videoHead == null) {
            photoHead = readMediaInfo(photoCursor, 0);
        }
        else if (photoHead == null) {
            videoHead = readMediaInfo(videoCursor, 1);
        }
        else if (photoHead.getDateTaken() >= videoHead.getDateTaken()) {
            photoHead = readMediaInfo(photoCursor, 0);
        } else {
            videoHead = readMediaInfo(videoCursor, 1);
        }

        index ++;
    }

}
