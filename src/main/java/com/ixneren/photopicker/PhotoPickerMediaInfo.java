/*
 * Grid item that adds its source and an optional title to MediaInfo; the title is the section name
 * the sectioned grid groups by. Device items carry a content-resolver id, media type and date
 * taken, while web items carry a full URI and a thumbnail URI. Constructors without a title leave
 * it null.
 */
package com.ixneren.photopicker;

import com.ixneren.common.android.SectionedImageGridView;
import com.ixneren.common.android.image.MediaInfo;

class PhotoPickerMediaInfo extends MediaInfo implements SectionedImageGridView.WithSection {

    private String title = null;
    private PhotoPickerSource source;

    PhotoPickerMediaInfo(PhotoPickerSource source, String title, long contentResolverImageId, String fullUri, MediaType type, long dateTaken) {
        super(contentResolverImageId, fullUri, type, dateTaken);
        this.source = source;
        this.title = title;

    }

    PhotoPickerMediaInfo(PhotoPickerSource source, String title, String fullUri, String thumbnailUri) {
        super(fullUri, thumbnailUri);
        this.source = source;
        this.title = title;
    }

    @Override
    public String getSectionName() {
        return title;
    }

    public PhotoPickerSource getSource() {
        return source;
    }

    /**
     * ImagesFragment uses this for the video badge and to choose the thumbnail loader.
     */
    public boolean isVideo() {
        return getMediaType() == MediaType.VIDEO;
    }

    PhotoPickerMediaInfo(PhotoPickerSource source, String fullUri, String thumbnailUri) {
        super(fullUri, thumbnailUri);
        this.source = source;
    }

    PhotoPickerMediaInfo(PhotoPickerSource source, String fullUri, String thumbnailUri, MediaType type) {
        // Date taken is fixed at zero in this form.
        super(fullUri, thumbnailUri, type, 0);
        this.source = source;
    }
}
