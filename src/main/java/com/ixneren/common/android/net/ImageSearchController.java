/*
 * Runs image searches through a script-enabled WebView page and a background HTTP fetch. The
 * constructor loads the page, and once it has finished loading, a search call runs the page's
 * getUrl script. Page script then hands back request URLs through setSearchUrl, which starts a
 * SearchTask on the main thread. The task fetches the first URL, using the remaining lines as
 * header pairs. Its onPostExecute stores the body in responseData and runs parseResponse, so the
 * page can read the body through getResponseData. The page returns image pairs through setImages,
 * which builds an ImageSearchResult for the listener. Only the newest task is kept in searchTask,
 * and starting one cancels the previous.
 */
package com.ixneren.common.android.net;

import android.annotation.SuppressLint;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Looper;
import android.webkit.ConsoleMessage;
import android.webkit.JavascriptInterface;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.google.firebase.perf.network.FirebasePerfUrlConnection;
import com.ixneren.common.IoUtil;
import com.ixneren.common.android.HandledExceptionLoggerFactory;
import com.ixneren.common.android.Log;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;

/** Controls image searches using headless browser. */
public class ImageSearchController {
	private static final String SEARCH_URL = "https://image-search.example/current_v2.html";
	/**
	 * Set true by onPageFinished and false by onPageStarted; searches are only sent into the page
	 * while it is true.
	 */
	private boolean pageLoaded = false;
	private OnImageSearchDoneListener listener;
	private SearchTask searchTask = null;
	private WebView webView;
	private String responseData;
	/**
	 * Counts non-200 responses over the whole life of this controller, since no code in this class
	 * resets it.
	 */
	private int errorCount = 0;

	public static enum ImageType {
		Any, Clipart, Photo
	}

	public ImageSearchController(WebView w) {
		webView = w;
		initWebView();
	}

	/** listener controls calback for image search events. */
	public static interface OnImageSearchDoneListener {
		/** Called when the search is completed successfully. */
		void onSearchDone(ImageSearchResult result);

		/** Called only upon search errors and not if no images are found. */
		void onSearchError();
	};

	private static String getHost(String u) {
		String host = "";
		int start = u.indexOf("//");
		if (start >= 0) {
			start += 2;
			int end = u.indexOf("/", start);
			if (end >= 0) {
				host = u.substring(start, end);
			} else {
				host = u.substring(start);
			}
		}
		return host;
	}

	/** Cancels current search - if any. */
	public void cancelSearch() {
		if (searchTask != null) {
			searchTask.cancelRequest();
			searchTask = null;
		}
	}

	@SuppressLint("SetJavaScriptEnabled")
	private void initWebView() {
		final WebSettings settings = webView.getSettings();
		settings.setJavaScriptEnabled(true);
		webView.setWebViewClient(new WebClient());
		webView.setWebChromeClient(new ChromeClient());
		// Exposes this object's @JavascriptInterface methods to page script under the name
		// "android".
		webView.addJavascriptInterface(this, "android");
		loadSearchPage();
	}

	private void loadSearchPage() {
		webView.loadUrl(SEARCH_URL);
	}

	/** Called by the JS injected into the WebView. */
	@JavascriptInterface
	public String getResponseData() {
		return responseData;
	}

	/** Sets the listener for search completion events. */
	public void setListener(OnImageSearchDoneListener listener) {
		this.listener = listener;
	}

	/** searches for images - key word can have multiple tokens. */
	public boolean search(String keywords) {
		return searchWithType(keywords, ImageType.Any);
	}

	/** searches for clip art or images - key word can have multiple tokens. */
	public boolean searchWithType(String keywords, ImageType imageType) {
		if (pageLoaded) {
			// Trimming, percent-encoding and quoting turn the keywords into a JS string literal,
			// e.g. " red car " becomes "red%20car"; encoding also turns any quote into %22, so it
			// cannot end the literal early.
			keywords = keywords.trim();
			keywords = Uri.encode(keywords);
			keywords = "\"" + keywords + "\"";

			webView.loadUrl("javascript:getUrl(" + keywords + ",\"" + imageType.toString() + "\")");
			return true;
		} else {
			// The page is not ready yet, so it is reloaded and false tells the caller to search
			// again later.
			loadSearchPage();
			return false;
		}
	}

	/** Tracks whether the search page has finished loading. */
	class WebClient extends WebViewClient {
		@Override
		public void onPageFinished(WebView view, String url) {
			pageLoaded = true;
			super.onPageFinished(view, url);
		}

		@Override
		public void onPageStarted(WebView view, String url, Bitmap favicon) {
			pageLoaded = false;
			super.onPageStarted(view, url, favicon);
		}

		@Override
		public void onReceivedError(WebView view, int errorCode,
				String description, String failingUrl) {
			super.onReceivedError(view, errorCode, description, failingUrl);
		}
	}

	private class ChromeClient extends WebChromeClient {
		@Override
		public boolean onConsoleMessage(ConsoleMessage consoleMessage) {
			// Returning true marks page console messages as handled, so the WebView does not log
			// them itself.
			return true;
		}

	}

	/** Called by the JS injected into the WebView. */
	@JavascriptInterface
	public void setImages(String s) {
		ImageSearchResult result = new ImageSearchResult();
		if (s != null) {
			// Lines alternate page URL then image URL; a last unpaired line is skipped, e.g.
			// "p1\ni1\np2" yields one image, i1 from page p1 with host taken from p1.
			String[] tokens = s.split("\n");
			for (int i = 0; i < tokens.length - 1; i += 2) {
				String u = tokens[i];
				result.addImage(tokens[i + 1], u, getHost(u));
			}
		}

		// The listener is notified even for null input, receiving an empty result.
		if (listener != null) {
			listener.onSearchDone(result);
		}
	}

	/** Called by the JS injected into the WebView. */
	@JavascriptInterface
	public void setSearchUrl(String s) {
		if (s == null || s.length() == 0) {
			return;
		}
		// The first line is the request URL, and any following lines are header name/value pairs
		// that doInBackground applies.
		final String[] urls = s.split("\n");
		cancelSearch();
		// JavascriptInterface calls arrive off the main thread, so searchTask is assigned and the
		// task started on the main looper, the same thread that runs onPostExecute.
		final Handler handler = new Handler(Looper.getMainLooper());
		handler.post(new Runnable() {

			@Override
			public void run() {
				searchTask = new SearchTask();
				searchTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, urls);
			}
		});
	}

	private class SearchTask extends AsyncTask<String, Void, Void> {
		/**
		 * Polled between steps; a cancelled task stops early, and onPostExecute then notifies
		 * nobody.
		 */
		private boolean cancelled = false;
		private String result = null;
		private int responseCode;

		private void cancelRequest() {
			this.cancelled = true;
		}

		@Override
		protected Void doInBackground(String... params) {
			HttpURLConnection conn = null;

			try {
				conn = (HttpURLConnection) FirebasePerfUrlConnection.instrument(new URL(params[0]).openConnection());
				// Pairs start at index 1; with an even param count the last lone entry is ignored.
				for (int i = 1; i < params.length - 1; i += 2) {
					conn.setRequestProperty(params[i], params[i + 1]);
				}

				if (cancelled) {
					return null;
				}

				// read the output from the server
				responseCode = conn.getResponseCode();

				// A non-200 status becomes -1 so onPostExecute reports onSearchError; from the
				// fifth such response on, each one is also logged.
				if (responseCode != HttpURLConnection.HTTP_OK) {
					errorCount++;
					if (errorCount > 4) {
						Exception e = new IllegalStateException("Unexpected image search status code " + responseCode + "(" + errorCount + ") " + params[0]);
						HandledExceptionLoggerFactory.getLogger().logException(e);
					}
					responseCode = -1;
					conn.disconnect();
					return null;
				}

				BufferedInputStream stream = new BufferedInputStream(
						conn.getInputStream());
				if (cancelled) {
					IoUtil.closeQuietly(stream);
					conn.disconnect();
					return null;
				}

				StringBuilder stringBuilder = new StringBuilder();
				BufferedReader reader = new BufferedReader(new InputStreamReader(
						stream));
				String line;
				try {
					while ((line = reader.readLine()) != null) {
						if (cancelled) {
							return null;
						}
						// Joins lines with '\n' and no trailing newline, so the body's original
						// line endings are not kept.
						if (stringBuilder.length() > 0) {
							stringBuilder.append('\n');
						}
						stringBuilder.append(line);
					}
				} catch (IOException e) {
					Log.logError(ImageSearchController.class.getSimpleName(), "error: ", e);
					// After a read failure the partial text is still stored in result, but -1
					// makes onPostExecute report an error instead of using it.
					responseCode = -1;
				} finally {
					IoUtil.closeQuietly(stream);
					conn.disconnect();
				}
				result = stringBuilder.toString();

			} catch (Exception e) {
				Log.logError(ImageSearchController.class.getSimpleName(), "error: ", e);
				responseCode = -1;
				IoUtil.closeQuietly(null);
				if (conn != null) {
					conn.disconnect();
				}

			}
			return null;
		}

		@Override
		protected void onPostExecute(Void paramVoid) {
			// Clears the field only when this task is still the current one, so a newer task
			// started after a cancel stays tracked.
			if (searchTask == this) {
				searchTask = null;
			}
			if (cancelled) {
				return;
			}

			if (responseCode == -1) {
				if (listener != null) {
					listener.onSearchError();
				}
			} else {
				// The body must be stored before parseResponse runs, because the page pulls it
				// through getResponseData.
				responseData = result;
				webView.loadUrl("javascript:parseResponse()");
			}
		}
	}
}
