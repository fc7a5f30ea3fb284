/*
 * Shows the terms page in a WebView, keeping a loading indicator visible while a page loads and
 * hiding it when loading finishes or fails. The URL comes from the terms URL provider, which is
 * given the remote config provider. Lifecycle hooks pause and resume the banner manager when one
 * is set, and they open and close an analytics session between onStart and onStop.
 */
package com.ixneren.photosuite.editor;

import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import androidx.appcompat.app.AppCompatActivity;

import com.ixneren.ads.lib.BannerManager;
import com.ixneren.common.android.AnalyticsFactory;
import com.ixneren.common.android.RemoteConfigProviderFactory;
import com.ixneren.photosuite.editor.providers.TermsUrlProviderFactory;
import com.ixneren.photosuite.lib.R;

public class TermsActivity extends AppCompatActivity {
  private BannerManager bannerManager;
  private View loadingView;
  
  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.activity_terms);
    getSupportActionBar().setDisplayHomeAsUpEnabled(true);
    
    this.loadingView = findViewById(R.id.loading);
    
    WebView webView = (WebView) findViewById(R.id.webview);
    webView.setWebViewClient(new WebViewClient() {
      @Override
      public boolean shouldOverrideUrlLoading(WebView view, String url) {
        // Returning false keeps link navigation inside this WebView instead of handing it to
        // another app.
        return false;
      }

      @Override
      public void onPageStarted(WebView view, String url, Bitmap favicon) {
        // Shown at the start of every page load, including links followed inside the view.
        loadingView.setVisibility(View.VISIBLE);
      }

      @Override
      public void onPageFinished(WebView view, String url) {
         loadingView.setVisibility(View.GONE);
      }
      
      @Override
      public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
        // just hide the loading view
         loadingView.setVisibility(View.GONE);
      }
      
    });
    
    webView.loadUrl(TermsUrlProviderFactory.getTermsUrlProvider().getTermsUrl(RemoteConfigProviderFactory.getProvider()));
  }
  
  @Override
  protected void onPause() {
    if (bannerManager != null) {
      bannerManager.pause();
    }
    super.onPause();
  }
  
  @Override
  protected void onResume() {
    if (bannerManager != null) {
      bannerManager.resume();
    }
    super.onResume();
  }
  
  @Override
  protected void onStart() {
    // The analytics session starts before super.onStart runs and ends before super.onStop runs.
    AnalyticsFactory.getAnalytics().startSession(this);
    
    super.onStart();
  }
  
  @Override
  protected void onStop() {
    AnalyticsFactory.getAnalytics().endSession(this);
    
    super.onStop();
  }
}
