// Stands in for the image search page that ImageSearchController loads into its WebView
// (https://image-search.example/current_v2.html, a server of the maker's, which can't be had, and a
// script that needs a browser engine): the script's part of the protocol, in Java.
// getUrl(words, type) hands the local server's search URL for the words to the page's "android"
// interface (setSearchUrl); parseResponse() reads the server's answer from getResponseData(), a
// line for each image (its URL and its thumbnail's, tab-separated), and hands them on as
// setImages("url\nthumbnail\n..."). The tests' and the start's WebView (WebViewStandIn) runs it
// for the page's URL.
package com.ixneren.localserver;

import com.ixneren.common.android.net.ImageSearchController;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class ImageSearchPage {
  public static final String URL = "https://image-search.example/current_v2.html";
  private static final Pattern CALL = Pattern.compile("javascript:(\\w+)\\((?:\"([^\"]*)\",\"([^\"]*)\")?\\)");

  private final ImageSearchController android;

  public ImageSearchPage(Object android) {
    this.android = (ImageSearchController) android;
  }

  /** Runs a "javascript:" URL's call of one of the page's functions. */
  public void run(String script) {
    Matcher call = CALL.matcher(script);
    if (!call.matches()) {
      return;
    }
    if (call.group(1).equals("getUrl")) {
      // the words come URL-encoded
      android.setSearchUrl("https://image-search.example/search?q=" + call.group(2) + "&type=" + call.group(3));
    } else if (call.group(1).equals("parseResponse")) {
      String response = android.getResponseData();
      android.setImages(response == null ? null : response.replace('\t', '\n'));
    }
  }
}
