/*
 * Small network helpers: a download to a file, a text fetch, and a check for a connected active
 * network. Connections are opened through Firebase Performance instrumentation so their requests
 * are measured.
 */
package com.ixneren.common.android;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.google.firebase.perf.network.FirebasePerfUrlConnection;
import com.ixneren.common.FileUtil;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;

public class NetworkUtil {

	public static void downloadTo(String urlString, String path)  throws IOException {
		URL url = new URL(urlString);
		HttpURLConnection urlConnection = null;
		try {
			// The result is cast to HttpURLConnection, so urlString needs an http or https scheme.
			urlConnection = (HttpURLConnection) FirebasePerfUrlConnection.instrument(url.openConnection());
			InputStream inputStream = new BufferedInputStream(urlConnection.getInputStream());
			// Any IOException from the connection or the write propagates, and the connection is
			// disconnected either way.
			FileUtil.writeStreamToFile(inputStream, new File(path));
		} finally {
			if (urlConnection != null) {
				urlConnection.disconnect();
			}
		}
	}

	public static boolean isNetworkAvailable(Context context) {
        ConnectivityManager connectivityManager = 
              (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetworkInfo = connectivityManager.getActiveNetworkInfo();
        return activeNetworkInfo != null && activeNetworkInfo.isConnected();
	}

	public static String fetchText(String urlString, byte[] buffer)  throws IOException {
		URL url = new URL(urlString);
		URLConnection urlConnection = null;
		BufferedInputStream inputStream = null;
		try {
			urlConnection = (URLConnection) FirebasePerfUrlConnection.instrument(url.openConnection());
			inputStream = new BufferedInputStream(urlConnection.getInputStream());
			// The caller's buffer is passed on to FileUtil as working space; only the stream is
			// closed here, and the connection is not disconnected.
			return FileUtil.readToStringWithBuffer(inputStream, buffer);
		} finally {
			if (inputStream != null) {
				inputStream.close();
			}
		}
	}
}
