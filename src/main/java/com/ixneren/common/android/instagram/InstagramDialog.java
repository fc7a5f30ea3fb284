/*
 * Hosts a full-screen WebView on the authorization URL and watches each navigation. When the page
 * redirects to the app's redirect URI, the dialog reads the code or error from its query, reports
 * it to the listener and closes.
 */
package com.ixneren.common.android.instagram;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.Context;
import android.net.Uri;
import android.os.Bundle;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;

/**
 * Shows Instagram's login page and hands on the authorization code that arrives at the redirect
 * URI.
 */
public class InstagramDialog extends Dialog {

  public interface OAuthDialogListener {
    void onComplete(String code);

    void onError(String error);
  }

  private final String authUrl;
  private final OAuthDialogListener listener;

  public InstagramDialog(Context context, String authUrl, OAuthDialogListener listener) {
    super(context);
    this.authUrl = authUrl;
    this.listener = listener;
  }

  @SuppressLint("SetJavaScriptEnabled")
  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    WebView webView = new WebView(getContext());
    // JavaScript is switched on for the login page, which is why the lint check is suppressed
    // above.
    webView.getSettings().setJavaScriptEnabled(true);
    webView.setWebViewClient(new WebViewClient() {
      @Override
      public boolean shouldOverrideUrlLoading(WebView view, String url) {
        if (!url.startsWith(InstagramApp.redirectUri)) {
          // Any URL outside the redirect URI loads in the WebView as usual.
          return false;
        }
        Uri uri = Uri.parse(url);
        String code = uri.getQueryParameter("code");
        if (code != null) {
          listener.onComplete(code);
        } else {
          // Without a code, the listener gets error_description, or a fixed message when that is
          // absent too. The listener runs before dismiss, and returning true keeps the redirect
          // URL from loading.
          String error = uri.getQueryParameter("error_description");
          listener.onError(error != null ? error : "Authorization failed");
        }
        dismiss();
        return true;
      }
    });
    setContentView(webView, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
    webView.loadUrl(authUrl);
  }
}
