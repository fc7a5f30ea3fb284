/*
 * Immutable-looking holder for one image or video, apart from its orientation. Each constructor
 * fills a different subset of fields: the first sets a thumbnail URI, the second a
 * content-resolver id, and the two-argument one leaves the type as IMAGE and the date as 0.
 * Equality and hashing use only fullMediaUri.
 */
package com.ixneren.common.android.image;

/**
 * Info about an image or video.
 */
public class MediaInfo {
	public enum MediaType {
		IMAGE, VIDEO
	};
	/**
	 * Stays 0 unless the id constructor is used.
	 */
	private long contentResolverImageId;
	private String fullMediaUri;
	private String thumbnailUri;
	/**
	 * Only orientation can change after construction, via setOrientation.
	 */
	protected int orientation;
	protected MediaType mediaType = MediaType.IMAGE;
	private long dateTaken = 0;
	

	public MediaInfo(String fullMediaUri, String thumbnailUri, MediaType mediaType, long dateTaken) {
		super();
		this.fullMediaUri = fullMediaUri;
		this.thumbnailUri = thumbnailUri;
		this.mediaType = mediaType;
		this.dateTaken = dateTaken;
	}

	public MediaInfo(long contentResolverImageId, String fullMediaUri, MediaType mediaType, long dateTaken) {
		super();
		this.contentResolverImageId = contentResolverImageId;
		this.fullMediaUri = fullMediaUri;
		this.mediaType = mediaType;
		this.dateTaken = dateTaken;
	}

	public MediaInfo(String fullMediaUri, String thumbnailUri) {
		this.fullMediaUri = fullMediaUri;
		this.thumbnailUri = thumbnailUri;
	}

	public long getContentResolverImageId() {
		return contentResolverImageId;
	}

	public long getDateTaken() {
		return dateTaken;
	}

	public String getFullMediaUri() {
		return fullMediaUri;
	}

	public MediaType getMediaType() {
		return mediaType;
	}

	@Override
	public boolean equals(Object o) {
		if (this == o)
			return true;
		if (o == null || getClass() != o.getClass())
			return false;
		MediaInfo mediaInfo = (MediaInfo) o;
		return getFullMediaUri().equals(mediaInfo.getFullMediaUri());
	}
	
	public int getOrientation() {
		return orientation;
	}

	public String getThumbnailUri() {
		return thumbnailUri;
	}

	public void setOrientation(int orientation) {
		this.orientation = orientation;
	}

	@Override
	public int hashCode() {
		return getFullMediaUri().hashCode();
	}

	@Override
	public String toString() {
		return "MediaInfo{" +
				"contentResolverImageId=" + contentResolverImageId +
				", fullMediaUri='" + fullMediaUri + '\'' +
				", thumbnailUri='" + thumbnailUri + '\'' +
				", naturalOrientation=" + orientation +
				", mediaType=" + mediaType +
				", dateTaken=" + dateTaken +
				'}';
	}
}
