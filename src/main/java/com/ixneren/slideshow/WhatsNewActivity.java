/*
 * Shows a "what's new" screen once per release. shouldShowWhatsNew combines a debug override, the
 * shown flag in prefs, the current app and a release cut-off parsed when the class loads. onCreate
 * sets the shown flag so later checks fail unless forced. It also fills the title, turns tagged
 * date labels into month names, and starts a looping heartbeat on the heart image. Analytics
 * sessions follow onStart and onStop.
 */
package com.ixneren.slideshow;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.animation.Animation;
import android.view.animation.Interpolator;
import android.view.animation.ScaleAnimation;
import android.widget.TextView;

import com.ixneren.common.android.AnalyticsFactory;
import com.ixneren.common.android.ColorPickerImageView;
import com.ixneren.common.android.DebugSettings;
import com.ixneren.common.android.Log;
import com.ixneren.common.android.IxnerenAppInfo;
import com.ixneren.common.math.Range2F;
import com.ixneren.slideshow.lib.R;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.Locale;

public class WhatsNewActivity extends Activity {

  public static String whatsNewId = "wn0008";

  public static String releaseDate = "2018-03-01";
  public static long releaseTimeMillis = 0;


  static {
    // SimpleDateFormat uses the default time zone, so the cut-off is the start of that day in
    // local time.
    DateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd", Locale.ENGLISH);
    try {
      releaseTimeMillis = dateFormat.parse(releaseDate).getTime();
    } catch (ParseException e) {
      // If parsing fails, the cut-off becomes 0. Every time check then fails, so the screen shows
      // only when forced and date labels come out blank.
      Log.assertFailed(e.getMessage());
      releaseTimeMillis = 0;
    }
  }

  /**
   * For t below 0.4 the output depends only on the distance from 0.2, so the beat is symmetric
   * around t = 0.2. From 0.4 on it stays at 0, the unscaled size, so each 1000 ms cycle beats for
   * 400 ms and rests for 600 ms.
   */
  private class HeartBeatInterpolator implements Interpolator {

    @Override
    public float getInterpolation(float t) {
      if(t < 0.4f) {
        return Range2F.remap(0, 0.2f, Math.abs(0.2f - t), 1, 0);
      } else {
        return 0.f;
      }
    }
  }

  /**
   * Walks the view tree recursively. Each TextView whose text starts with "DATE:" gets its
   * payload: "M" or "MM" becomes the localized month name (in English, "DATE:3" becomes March),
   * and "M-YYYY" becomes the month name followed by the year. Any other payload is kept as
   * written. After the cut-off, these labels are blanked.
   */
  private void formatDateLabels(View view) {
    if (view instanceof TextView) {
      TextView tv = (TextView) view;
      String tagText = tv.getText().toString();
      if(tagText.startsWith("DATE:")) {
        String tagPayload = tagText.substring("DATE:".length());
        if (tagPayload.matches("\\d|\\d\\d")) {
          int monthInt = Integer.parseInt(tagPayload, 10);
          // Calendar months start at 0, hence monthInt − 1. The year, day and noon are fixed
          // because only the month name is read.
          Calendar cal = new GregorianCalendar(1, monthInt - 1, 1, 12, 0);
          tagPayload = cal.getDisplayName(Calendar.MONTH, Calendar.LONG, Locale.getDefault());
        } else if(tagPayload.matches("(\\d|\\d\\d)-\\d{4}")) {
          int dash = tagPayload.indexOf('-');
          int monthInt = Integer.parseInt(tagPayload.substring(0, dash), 10);
          Calendar cal = new GregorianCalendar(1, monthInt - 1, 1, 12, 0);
          tagPayload = cal.getDisplayName(Calendar.MONTH, Calendar.LONG, Locale.getDefault()) + " " + tagPayload.substring(dash + 1);
        }
        tv.setText(System.currentTimeMillis() <= releaseTimeMillis ? tagPayload : "");
      }
    } else if(view instanceof ViewGroup) {
      ViewGroup viewGroup = (ViewGroup)view;
      for (int i = 0; i < viewGroup.getChildCount(); i++) {
        formatDateLabels(viewGroup.getChildAt(i));
      }
    }

  }

  public static boolean shouldShowWhatsNew(Context context) {
    Prefs prefs = Prefs.getInstance(context);

    // The debug override always wins. Otherwise the screen needs the shown flag unset, the cut-off
    // not yet passed, and the current app to be SLIDESHOW_MAKER.
    return DebugSettings.Slideshow.shouldForceWhatsNew() || (!prefs.isWhatsNewShown()
                        && System.currentTimeMillis() <= releaseTimeMillis
                        && IxnerenAppInfo.getCurrentApp(context) == IxnerenAppInfo.SLIDESHOW_MAKER);
  }

  public static void launch(Context context) {
    Intent i = new Intent(context, WhatsNewActivity.class);
    context.startActivity(i);
  }

  /**
   * Returns true when the screen was launched.
   */
  public static boolean launchIfNeeded(Context context) {
    if(shouldShowWhatsNew(context)) {
      launch(context);
      return true;
    }
    return false;
  }

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    requestWindowFeature(Window.FEATURE_NO_TITLE);
    setContentView(R.layout.activity_whats_new);

    Prefs prefs = Prefs.getInstance(this);
    // Marking the screen shown here makes later shouldShowWhatsNew calls return false unless
    // forced.
    if (!prefs.isWhatsNewShown()) {
      prefs.markWhatsNewShown();
      prefs.saveAsync();
    }

    String heartEmoticon = getString(R.string.heart_emoticon);
    String title = getString(R.string.whats_new_title, heartEmoticon);
    TextView textView = findViewById(R.id.whats_new_title);
    textView.setText(title);

    formatDateLabels(findViewById(R.id.whats_new_content));

    findViewById(R.id.whats_new_close).setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View view) {
        finish();
      }
    });


    // Scales from 1.0 to 1.15 about the view's centre, repeating every second forever, with the
    // beat shaped by HeartBeatInterpolator.
    ScaleAnimation animation = new ScaleAnimation(1.f, 1.15f, 1.f, 1.15f, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
    animation.setDuration(1000);
    animation.setRepeatCount(Animation.INFINITE);
    animation.setInterpolator(new HeartBeatInterpolator());

    View heartImage = findViewById(R.id.whats_new_heart);
    heartImage.startAnimation(animation);

    ((ColorPickerImageView) findViewById(R.id.whats_new_color)).setColor(0xffffff00);
  }

  @Override
  protected void onStart() {
    super.onStart();
    // The analytics session spans the time between onStart and onStop.
    AnalyticsFactory.getAnalytics().startSession(this);
  }

  @Override
  protected void onStop() {
    AnalyticsFactory.getAnalytics().endSession(this);
    super.onStop();
  }
}
