/*
 * Help screen with an ad banner and two entries. Tapping FAQ or support records an analytics
 * event, then finishes with RESULT_OK and a more_actions code (101 for FAQ, 100 for support) for
 * the caller to act on. The banner manager is paused, resumed and destroyed along with the
 * activity, and an analytics session spans start to stop.
 */
package com.ixneren.slideshow;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import androidx.appcompat.app.AppCompatActivity;

import com.ixneren.ads.lib.BannerManager;
import com.ixneren.common.android.AnalyticsFactory;
import com.ixneren.slideshow.lib.R;

public class HelpActivity extends AppCompatActivity {
  private BannerManager bannerManager;

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);

    getSupportActionBar().setDisplayHomeAsUpEnabled(true);

    setContentView(R.layout.activity_help);

    bannerManager = AdsHelper.getBannerManager(this);

    findViewById(R.id.faq_item).setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View view) {
        AnalyticsFactory.getAnalytics().trackUserEventWithParams("helpItemClicked", "faq");
        Intent result = new Intent();
        // The caller tells the two entries apart only by this code.
        result.putExtra("more_actions", 101);
        setResult(RESULT_OK, result);
        finish();
      }
    });

    findViewById(R.id.support_item).setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View view) {
        AnalyticsFactory.getAnalytics().trackUserEventWithParams("helpItemClicked", "support");
        Intent result = new Intent();
        result.putExtra("more_actions", 100);
        setResult(RESULT_OK, result);
        finish();
      }
    });
  }

  @Override
  protected void onDestroy() {
    // The banner is released before the activity's own teardown.
    bannerManager.destroy();

    super.onDestroy();
  }

  @Override
  public void onPause() {
    bannerManager.pause();

    super.onPause();
  }

  @Override
  public void onResume() {
    super.onResume();
    // The banner resumes only after the activity has resumed.
    bannerManager.resume();
  }

  @Override
  protected void onStart() {
    AnalyticsFactory.getAnalytics().startSession(this);
    super.onStart();
  }

  @Override
  protected void onStop() {
    AnalyticsFactory.getAnalytics().endSession(this);
    super.onStop();
  }
}
