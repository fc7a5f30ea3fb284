/*
 * Adds face rectangles, a bucket name, and longitude and latitude to a MediaInfo. The cursor
 * merger builds one of these for each row without faces. Faces are filled in later through
 * setFaceRects, and selectPhotos reads them when scoring.
 */
package com.ixneren.common.android.photoshoot;

import com.ixneren.common.android.image.MediaInfo;
import com.ixneren.common.android.media.model.ImageAreaOfInterest2;

import java.util.List;

/**
 * Enriches an image info with more information, specifically for the photoshoot lib needs:
 * <ul>
 * <li> bucket names
 * <li> face areas of interest
 * <li> longitude and latitude
 * </ul>
 *
 */
public class PhotoshootMediaInfo extends MediaInfo {
    /**
     * May be null, since the cursor merger creates items without faces; selectPhotos treats null
     * and empty alike.
     */
    private List<ImageAreaOfInterest2> faceRects;
    private String bucketName;
    private double longitude;
    private double latitude;


    public PhotoshootMediaInfo(String localPath,
                               List<ImageAreaOfInterest2> faceRects,
                               long dateTaken,
                               String bucketName,
                               double longitude,
                               double latitude,
                               int rotation,
                               MediaType mediaType
    ) {
        // The second super argument is always null; the media type and date taken are handed to
        // MediaInfo, which getMediaType and getDateTaken read back.
        super(localPath, null, mediaType, dateTaken);
        this.faceRects = faceRects;
        this.bucketName = bucketName;
        this.longitude = longitude;
        this.latitude = latitude;
        // The rotation lands in the inherited orientation field: the orientation column for
        // photos, or the VideoAttributesCache value, 0 on failure, for videos.
        this.orientation = rotation;
    }

    @Override
    public MediaType getMediaType() {
        return this.mediaType;
    }

    public List<ImageAreaOfInterest2> getFaceRects() {
        return faceRects;
    }

    public double getLatitude() {
        return latitude;
    }

    public double getLongitude() {
        return longitude;
    }

    public void setFaceRects(List<ImageAreaOfInterest2> faceRects) {
        this.faceRects = faceRects;
    }

    @Override
    public String toString() {
        return "PhotoshootMediaInfo{" +
                super.toString() +
                "faceRects=" + faceRects +
                ", bucketName='" + bucketName + '\'' +
                ", longitude=" + longitude +
                ", latitude=" + latitude +
                '}';
    }
}
