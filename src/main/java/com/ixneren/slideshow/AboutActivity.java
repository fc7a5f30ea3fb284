/*
 * Shows the About screen: version and support tag text, buttons that open credits, terms, what's
 * new and a diagnostics report, and a hidden seven-tap trigger on the version. Diagnostics run in
 * a DiagnosticsTask that builds a zip off the UI thread and then opens an email with it attached.
 * The banner ad and the analytics session follow the activity's lifecycle callbacks.
 */
package com.ixneren.slideshow;

import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.ixneren.ads.lib.BannerManager;
import com.ixneren.common.Callbacks;
import com.ixneren.common.android.AnalyticsFactory;
import com.ixneren.common.android.AndroidUtil;
import com.ixneren.common.android.InstallationId;
import com.ixneren.common.android.Files;
import com.ixneren.common.android.HandledExceptionLoggerFactory;
import com.ixneren.photosuite.jobs.PeriodicTaskService;
import com.ixneren.slideshow.lib.R;

import java.io.File;
import java.io.IOException;

public class AboutActivity extends AppCompatActivity {
  private BannerManager bannerManager;
  /**
   * Static so the diagnostics task can read the tag for the email subject; it is set when the
   * asynchronous installation id arrives and survives across instances of this activity in the
   * same process.
   */
  private static String supportTag;

  /**
   * Static nested class, so it holds no implicit activity reference; the context passed to execute
   * is kept in a field so onPostExecute can use it on the UI thread.
   */
  static class DiagnosticsTask extends AsyncTask<Context, Void, String>{
    Context context;

    @Override
    protected String doInBackground(Context... params) {
      context = params[0];
      // The zip path is the temp file name with ".zip" appended; null is returned when building
      // the zip throws, and onPostExecute turns that into a toast.
      String path = Files.createTempFile(context) + ".zip";
      try {
        Diagnostics.createDiagnosticsZip(context, path);

        return path;
      } catch (IOException e) {
        HandledExceptionLoggerFactory.getLogger().logException(e);
        return null;
      }
    }

    @Override
    protected void onPostExecute(String result) {
      if(null != result){
        AndroidUtil.sendEmail(context,
            "Diagnostings report: " + supportTag,
            "",
            new File(result),
            "Send",
            "diags@support.example");
      } else {
        // Toasts must be shown on the UI thread
        Toast.makeText(context,"Failed", Toast.LENGTH_LONG).show();
      }
    }
  }

  private void runDiagnostics(){
    new DiagnosticsTask().execute(this);
  }

  protected void openCredits() {
    startActivity(new Intent(this, CreditsActivity.class));
  }

  protected void openTerms() {
    startActivity(new Intent(this, TermsActivity.class));
  }

  protected void openWhatsNew() {
    startActivity(new Intent(this, WhatsNewActivity.class));
  }

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);

    setContentView(R.layout.slideshow_d);
    getSupportActionBar().setDisplayHomeAsUpEnabled(true);

    String version = "Version " + AndroidUtil.getVersionName(this);

    final TextView supportTagText = (TextView) findViewById(R.id.t2);
    // Placeholder until the installation id callback replaces it.
    supportTagText.setText("Support tag: ...");
    InstallationId.getInstallationIdAsync(this, new Callbacks.Callback<String>() {
      @Override
      public void onResult(String supportTag) {
        supportTagText.setText("Support tag: " + supportTag);
        AboutActivity.supportTag = supportTag;
      }
    });
    supportTagText.setOnClickListener(new View.OnClickListener() {
      int tagTaps = 0;
      @Override
      public void onClick(View v) {
        ++tagTaps;
      }
    });
    TextView versionText = (TextView) findViewById(R.id.m);
    versionText.setText(version);

    // Seven taps on the version run the periodic tasks immediately
    versionText.setOnClickListener(new View.OnClickListener() {
      int versionTaps = 0;
      @Override
      public void onClick(View v) {
        ++versionTaps;
        if(versionTaps >= 7) {
          // Resetting makes every seventh tap trigger again; the count lives in this listener, so
          // a recreated activity starts from zero.
          versionTaps = 0;
          PeriodicTaskService.schedule(AboutActivity.this, PeriodicTaskService.Run.IMMEDIATELY);
          Toast.makeText(AboutActivity.this, "I heard you. ", Toast.LENGTH_LONG).show();
        }
      }
    });
    findViewById(R.id.v).setOnClickListener(new View.OnClickListener() {

      @Override
      public void onClick(View v) {
        openCredits();
      }
    });

    findViewById(R.id.k2).setOnClickListener(new View.OnClickListener() {

      @Override
      public void onClick(View v) {
        openTerms();
      }
    });

    findViewById(R.id.B2).setOnClickListener(new View.OnClickListener() {

      @Override
      public void onClick(View v) {
        openWhatsNew();
      }
    });

    findViewById(R.id.P1).setOnClickListener(new View.OnClickListener() {

      @Override
      public void onClick(View v) {
        runDiagnostics();
      }
    });


    // Created last in onCreate; onPause, onResume and onDestroy forward to it, so it must be set
    // before those run.
    bannerManager = AdsHelper.getBannerManager(this);
  }

  @Override
  protected void onDestroy() {
    bannerManager.destroy();
    super.onDestroy();
  }

  @Override
  protected void onPause() {
    bannerManager.pause();
    super.onPause();
  }

  @Override
  protected void onResume() {
    bannerManager.resume();
    super.onResume();
  }

  @Override
  protected void onStart() {
    // The session opens in onStart and closes in onStop, so it spans the time the screen is
    // visible.
    AnalyticsFactory.getAnalytics().startSession(this);
    super.onStart();
  }

  @Override
  protected void onStop() {
    AnalyticsFactory.getAnalytics().endSession(this);
    super.onStop();
  }

}
