/*
 * Drives SettingsActivity's rows and checks both the switches shown and the prefs singletons
 * behind them: Prefs, ContentPacksPrefs and PhotoshootPrefs. Opening with OPEN_IAP true and
 * nothing owned covers the unpaid remove-ads path. An ownership of the IAP key in StoreAnswers
 * covers the restored purchase. setUp records the threads already alive and binds the rendering
 * service. tearDown clears StoreAnswers and waits, for ten seconds at most in total, for threads
 * started since setUp that are still in app code.
 */
package com.ixneren.slideshow;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.TextView;

import com.android.billingclient.api.StoreAnswers;
import com.ixneren.common.android.billing.IapKeysProviderFactory;
import com.ixneren.common.android.photoshoot.PhotoshootPrefs;
import com.ixneren.content.packs.ContentPacksPrefs;
import com.ixneren.slideshow.lib.R;

import java.util.Set;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class SettingsActivityTest {

  /**
   * Threads alive when the test starts; a thread missing from this set was started during the
   * test.
   */
  private Set<Thread> threadsBefore;

  @Before
  public void setUp() {
    threadsBefore = Thread.getAllStackTraces().keySet();
    SlideshowTestDocs.bindRenderingService(RuntimeEnvironment.getApplication());
  }

  /**
   * The rows save on threads of their own. A save still queued when the test ends is dropped by
   * Robolectric's reset and its thread keeps the prefs singleton locked for the next test: wait
   * for the new threads that still run the app's code.
   */
  @After
  public void tearDown() throws InterruptedException {
    StoreAnswers.clear();
    // One deadline is shared by all threads, so tearDown waits about ten seconds at most, however
    // many threads remain.
    long deadline = System.currentTimeMillis() + 10000;
    for (Thread thread : Thread.getAllStackTraces().keySet()) {
      // Joins in 10 ms slices and checks again. It stops once the thread's stack has left app
      // code, even if the thread lives on idle in a pool.
      while (!threadsBefore.contains(thread) && runsAppCode(thread) && System.currentTimeMillis() < deadline) {
        thread.join(10);
      }
    }
  }

  /**
   * A thread counts as running app code when any frame of its current stack is in a com.ixneren.
   * class.
   */
  private static boolean runsAppCode(Thread thread) {
    for (StackTraceElement frame : thread.getStackTrace()) {
      if (frame.getClassName().startsWith("com.ixneren.")) {
        return true;
      }
    }
    return false;
  }

  private static SettingsActivity open(boolean openIap) {
    // OPEN_IAP is true only in the unpaid test, where the purchase is opened at start.
    Intent intent = new Intent(RuntimeEnvironment.getApplication(), SettingsActivity.class).putExtra("OPEN_IAP", openIap);
    SettingsActivity activity = Robolectric.buildActivity(SettingsActivity.class, intent).setup().get();
    // Idling runs the purchase restore and the row setup that start posts.
    shadowOf(getMainLooper()).idle();
    return activity;
  }

  private static boolean isChecked(SettingsActivity activity, int switchId) {
    return ((CompoundButton) activity.findViewById(switchId)).isChecked();
  }

  @Test
  public void removeAdsUnpaidKeepsTheAdsAndTheWatermark() {
    SettingsActivity activity = open(true);

    // Unpaid: hasRun stays false, the screen stays open, and the watermark block is shown switched
    // on.
    Prefs prefs = Prefs.getInstance(activity);
    assertFalse(prefs.hasRun());
    assertFalse(activity.isFinishing());
    assertEquals(View.VISIBLE, activity.findViewById(R.id.watermark_block).getVisibility());
    assertTrue(isChecked(activity, R.id.watermark_switch));

    // Unpaid, turning the watermark off offers the paywall instead.
    activity.findViewById(R.id.watermark_row).performClick();
    // The switch and hardware encoding stay on; a restriction dialog titled
    // paywall_restriction_title shows instead.
    assertTrue(isChecked(activity, R.id.watermark_switch));
    assertTrue(prefs.isUseHardwareEncoding());
    Dialog dialog = ShadowDialog.getLatestDialog();
    assertTrue(dialog.isShowing());
    assertEquals(activity.getString(R.string.paywall_restriction_title),
        ((TextView) dialog.findViewById(androidx.appcompat.R.id.alertTitle)).getText().toString());
  }

  @Test
  public void anOwnedRemoveAdsPurchaseIsRestoredAndThePaidWatermarkSwitchWorks() throws Exception {
    // The IAP key's product is owned before the screen opens, so the screen restores it on start
    // and shows the ads_removed_message toast.
    StoreAnswers.own(IapKeysProviderFactory.getInstance().getKey(), System.currentTimeMillis());
    SettingsActivity activity = open(false);

    Prefs prefs = Prefs.getInstance(activity);
    assertTrue(prefs.hasRun());
    assertEquals(activity.getString(R.string.ads_removed_message), ShadowToast.getTextOfLatestToast());
    // Removing the ads takes the watermark off.
    assertFalse(isChecked(activity, R.id.watermark_switch));
    assertFalse(prefs.isUseHardwareEncoding());

    // Once paid, the row turns the watermark back on, and hardware encoding with it.
    activity.findViewById(R.id.watermark_row).performClick();
    assertTrue(isChecked(activity, R.id.watermark_switch));
    assertTrue(prefs.isUseHardwareEncoding());
  }

  @Test
  public void eachRowFlipsItsSetting() {
    SettingsActivity activity = open(false);
    Prefs prefs = Prefs.getInstance(activity);
    ContentPacksPrefs contentPacksPrefs = ContentPacksPrefs.getInstance(activity);
    PhotoshootPrefs photoshootPrefs = PhotoshootPrefs.getInstance(activity);
    // Starting values are kept so that each flip can be checked as an inversion and undone at the
    // end.
    boolean notifications = contentPacksPrefs.isShowNotifications();
    boolean spn = photoshootPrefs.isSpnEnabled();
    boolean exif = photoshootPrefs.isExifEnabled();

    activity.findViewById(R.id.use_direct_media_player_row).performClick();
    // The direct media player and HEVC are expected on after one tap, which assumes that both
    // start off in a fresh Prefs.
    assertTrue(prefs.isUseDirectMediaPlayer());
    assertTrue(isChecked(activity, R.id.use_direct_media_player_switch));

    activity.findViewById(R.id.content_notifications_row).performClick();
    assertEquals(!notifications, contentPacksPrefs.isShowNotifications());
    assertEquals(!notifications, isChecked(activity, R.id.content_notifications_switch));

    activity.findViewById(R.id.photoshoot_spn_row).performClick();
    assertEquals(!spn, photoshootPrefs.isSpnEnabled());

    activity.findViewById(R.id.photoshoot_exif_row).performClick();
    assertEquals(!exif, photoshootPrefs.isExifEnabled());

    activity.findViewById(R.id.hevc_row).performClick();
    assertTrue(prefs.getUseHevc());
    assertTrue(isChecked(activity, R.id.hevc_switch));

    // And back: these settings outlive the test in their singletons.
    activity.findViewById(R.id.content_notifications_row).performClick();
    activity.findViewById(R.id.photoshoot_spn_row).performClick();
    activity.findViewById(R.id.photoshoot_exif_row).performClick();
    assertEquals(notifications, contentPacksPrefs.isShowNotifications());
    assertEquals(spn, photoshootPrefs.isSpnEnabled());
    assertEquals(exif, photoshootPrefs.isExifEnabled());
  }

  @Test
  public void aSecondTapOnTheHevcRowTurnsItBack() {
    SettingsActivity activity = open(false);
    Prefs prefs = Prefs.getInstance(activity);
    // Two taps must restore the starting value, whatever it was, in both the pref and the switch.
    boolean before = prefs.getUseHevc();
    activity.findViewById(R.id.hevc_row).performClick();
    activity.findViewById(R.id.hevc_row).performClick();
    assertEquals(before, prefs.getUseHevc());
    assertEquals(before, isChecked(activity, R.id.hevc_switch));
  }
}
