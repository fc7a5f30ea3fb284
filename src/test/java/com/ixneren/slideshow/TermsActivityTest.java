/*
 * Builds TermsActivity and checks that its WebView was given the terms page. It then calls that
 * WebView's client callbacks by hand to check the progress view: visible once a page starts
 * loading, gone once it finishes.
 */
package com.ixneren.slideshow;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.ixneren.slideshow.lib.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class TermsActivityTest {

  @Test
  public void loadsTheRemoteTermsPageWithAProgressWhileItLoads() {
    TermsActivity activity = Robolectric.buildActivity(TermsActivity.class).setup().get();
    WebView webView = activity.findViewById(R.id.webview);
    String url = shadowOf(webView).getLastLoadedUrl();
    assertEquals("https://docs.example/terms.html", url);

    WebViewClient client = shadowOf(webView).getWebViewClient();
    View progress = activity.findViewById(R.id.progress);
    // The favicon argument is null because the test supplies no page icon.
    client.onPageStarted(webView, url, null);
    assertEquals(View.VISIBLE, progress.getVisibility());
    client.onPageFinished(webView, url);
    assertEquals(View.GONE, progress.getVisibility());
  }
}
