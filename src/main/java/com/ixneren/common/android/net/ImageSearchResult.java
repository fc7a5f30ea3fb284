package com.ixneren.common.android.net;

import java.net.MalformedURLException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

/** Result of an image search. */
public class ImageSearchResult {

	/** Status code describing the state of the search. */
	public static enum StatusCode {
		SUCCESS,
		NETWORK_ERROR,
		REQUEST_FAILED,
		REQUEST_INTERRUPTED,
	}

	/** The result of an image search. */
	public static class ImageData {
		String imageUrl;
		String pageUrl;

		/**
		 * Creates an ImageData.
		 */
		ImageData(String imageUrl, String pageUrl, String host) {
			this.imageUrl = imageUrl;
			this.pageUrl = pageUrl;
		}

		/** Returns the URL of the page where the image was found. */
		public String getPageUrl() {
			return pageUrl;
		}

		/**
		 * Returns the image URL.
		 */
		public String getImageUrl() {
			return imageUrl;
		}
	}

	private List<ImageData> images;

	public ImageSearchResult() {
		images = new ArrayList<ImageData>();
	}

	private String normalizeUrl(String s) {
		try {
			URL url = new URL(s);
			URI uri = new URI(url.getProtocol(), url.getAuthority(), url.getPath(), url.getQuery(), url.getRef());
			return uri.toString();
		} catch (MalformedURLException e) {
			return s;
		} catch (URISyntaxException e) {
			return s;
		}
	}

	void addImage(String imageUrl, String pageUrl, String host) {
		imageUrl = normalizeUrl(imageUrl);
		pageUrl = normalizeUrl(pageUrl);
		ImageData imageData = new ImageData(imageUrl, pageUrl, host);
		images.add(imageData);
	}

	/** Returns the results. */
	public List<ImageData> getImages() {
		return images;
	}
}
