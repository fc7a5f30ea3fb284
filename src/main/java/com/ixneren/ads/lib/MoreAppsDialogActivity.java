/*
 * Asks the user whether to see more apps. Yes opens OfferWallActivity and closes this screen, Not
 * now just closes it. Each choice, including Back, is sent as a "SeeMoreApps" analytics event
 * whose label names the choice.
 */
package com.ixneren.ads.lib;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;

import com.ixneren.common.android.GoogleAnalytics;

public class MoreAppsDialogActivity extends Activity {
  private GoogleAnalytics analytics;

  @Override
  public void onBackPressed() {
    // super.onBackPressed finishes the activity first; the analytics field set in onCreate is
    // still usable for the event that follows.
    super.onBackPressed();
    analytics.sendUserEvent("SeeMoreApps", "Clicked", "Back", null);
  }

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);

    setContentView(R.layout.more_apps_dialog_activity);
    analytics = GoogleAnalytics.getInstance(this);
    analytics.sendScreen("MoreAppsDialogActivity");

    Button yesButton = (Button)findViewById(R.id.yes_button);
    yesButton.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        Intent intent =
            new Intent(MoreAppsDialogActivity.this, OfferWallActivity.class);
        // The offer wall is started before this dialog finishes, so it opens on top of the task
        // rather than replacing it.
        startActivity(intent);
        analytics.sendUserEvent("SeeMoreApps", "Clicked", "Yes", null);

        finish();
      }
    });

    Button notNowButton = (Button)findViewById(R.id.not_now_button);
    notNowButton.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        analytics.sendUserEvent("SeeMoreApps", "Clicked", "NotNow", null);
        finish();
      }
    });

  }
}
