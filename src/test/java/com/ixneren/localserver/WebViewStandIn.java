package com.ixneren.localserver;

import android.os.Handler;
import android.os.Looper;
import android.webkit.WebView;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowWebView;

/**
 * The device's browser engine for the app's WebViews, which Robolectric lacks, as far as the pages
 * it can have go: the image search page (ImageSearchPage) loads, its WebViewClient hears it start and
 * finish, and "javascript:" URLs run the page's functions, later on the main thread as a browser
 * does. Other pages stay as Robolectric loads them. robolectric.properties installs it.
 */
@Implements(WebView.class)
public class WebViewStandIn extends ShadowWebView {
  @RealObject private WebView view;
  private ImageSearchPage page;

  @Implementation
  @Override
  protected void loadUrl(final String url) {
    final Handler main = new Handler(Looper.getMainLooper());
    if (url.startsWith("javascript:")) {
      final ImageSearchPage script = page;
      if (script != null) {
        main.post(() -> script.run(url));
      }
      return;
    }
    super.loadUrl(url);
    page = url.equals(ImageSearchPage.URL) ? new ImageSearchPage(getJavascriptInterface("android")) : null;
    if (page != null) {
      main.post(() -> {
        getWebViewClient().onPageStarted(view, url, null);
        getWebViewClient().onPageFinished(view, url);
      });
    }
  }
}
