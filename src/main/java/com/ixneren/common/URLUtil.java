package com.ixneren.common;

import com.google.firebase.perf.network.FirebasePerfUrlConnection;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.util.Map;

public class URLUtil {
	
	/**
	 * fetches an URL and returns last modification date.
	 * @param urlString the url
	 * @param referer referer to use
	 * @return last modified as returnd from the http server. If the server didn't send last modified, returns a very large time. 
	 * @throws IOException in case of connectivity problem
	 */
	public static long getLastModified(String urlString, String referer) throws IOException {
		URL url = new URL(urlString);
		// Non-HTTP URLs throw ClassCastException here. No timeouts are set, so this waits as long
		// as the platform defaults allow.
		HttpURLConnection connection = (HttpURLConnection) FirebasePerfUrlConnection.instrument(url.openConnection());
		try {
			if (referer != null) {
				connection.addRequestProperty("referer", referer);
			}
			long result = connection.getLastModified();
			// 0 means the server sent no Last-Modified header. It is mapped to Long.MAX_VALUE so
			// it compares as newer than any real time.
			if (result==0) {
				result = Long.MAX_VALUE;
			}
			return result;
		} finally {
			connection.disconnect();
		}
	}

	/**
	 * fetches an URL and returns the text.
	 * @param urlString the url
	 * @param referer referer to use
	 * @param buffer buffer used for reading
	 * @return text in the URL
	 * @throws IOException in case of connectivity problem
	 */
	public static String fetchText(String urlString, String referer, int readTimeout, int connectTimeout, byte[] buffer) throws IOException {
		return fetchTextWithHeaders(urlString, null, referer, readTimeout, connectTimeout, buffer);
	}

	/**
	 * fetches an URL and returns the text.
	 * @param urlString the url
	 * @param headers optional http headers, can be null.
	 * @param referer referer to use
	 * @param buffer buffer used for reading
	 * @return text in the URL
	 * @throws IOException in case of connectivity problem
	 */
	public static String fetchTextWithHeaders(String urlString, Map<String,String> headers, String referer, int readTimeout, int connectTimeout, byte[] buffer) throws IOException {
		URL url = new URL(urlString);
		URLConnection connection = (URLConnection) FirebasePerfUrlConnection.instrument(url.openConnection());
		try {		
			if (headers!=null) {
				for (Map.Entry<String, String> e : headers.entrySet()) {
					connection.setRequestProperty(e.getKey(), e.getValue());
				}
			}
			// Timeouts are in milliseconds; 0 means wait indefinitely.
			connection.setReadTimeout(readTimeout);
			connection.setConnectTimeout(connectTimeout);
			if (referer!=null) {
				// addRequestProperty adds to, rather than replaces, a referer already set through
				// headers.
				connection.addRequestProperty("referer", referer);
			}
			// For HTTP error statuses, getInputStream throws IOException.
			InputStream in = connection.getInputStream();			

			return FileUtil.readToStringWithBuffer(in, buffer);
		} finally {
			// disconnect runs even when reading fails, releasing the connection.
			if (connection!=null && connection instanceof HttpURLConnection) {
				((HttpURLConnection)connection).disconnect();
			}
		}
	}


}
