/*
 * Exercises RewardedVideoActivity with the AdManager singleton replaced by reflection, either by a
 * plain AdManager or by ReadyAd. ReadyAd always reports ready and, when shown, optionally calls
 * onRewarded before onDismissed. Each test checks the activity's result code and whether
 * PaywallRewards records the reward. tearDown resets the instance to null so that later tests do
 * not get this test's manager.
 */
package com.ixneren.slideshow;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;

import com.ixneren.ads.AdManager;
import com.ixneren.slideshow.paywall.PaywallRewards;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class RewardedVideoActivityTest {

  /** An ad that is ready and, when shown, reports the reward or not. */
  private static class ReadyAd extends AdManager {
    /**
     * Decides whether showRewardedVideo reports a reward before the dismissal.
     */
    private final boolean rewards;

    ReadyAd(boolean rewards) {
      this.rewards = rewards;
    }

    @Override
    public boolean isRewardedVideoReady(Activity activity) {
      return true;
    }

    @Override
    public void showRewardedVideo(Activity activity, Listener listener, String placement) {
      // The reward is reported first, so the activity knows of it by the time it handles the
      // close.
      if (rewards) {
        listener.onRewarded();
      }
      listener.onDismissed();
    }
  }

  /** Puts the test's manager where MainActivity's init would put the app's. */
  private static void setAdManager(AdManager manager) {
    try {
      // The static "instance" field holds the singleton, so it is set with a null receiver.
      java.lang.reflect.Field instance = AdManager.class.getDeclaredField("instance");
      instance.setAccessible(true);
      instance.set(null, manager);
    } catch (ReflectiveOperationException e) {
      // A reflection failure fails the test instead of letting it run with the wrong manager.
      throw new AssertionError(e);
    }
  }

  @After
  public void tearDown() {
    setAdManager(null);
  }

  @Test
  public void noVideoOnTheStandInGrantsNothing() {
    // With the plain AdManager, the activity finishes cancelled and nothing is granted.
    setAdManager(new AdManager());
    RewardedVideoActivity activity = Robolectric.buildActivity(RewardedVideoActivity.class).setup().get();

    assertTrue(activity.isFinishing());
    assertEquals(Activity.RESULT_CANCELED, shadowOf(activity).getResultCode());
    assertFalse(PaywallRewards.isRewarded(RuntimeEnvironment.getApplication()));
  }

  @Test
  public void videoClosedBeforeTheRewardGrantsNothing() {
    setAdManager(new ReadyAd(false));
    RewardedVideoActivity activity = Robolectric.buildActivity(RewardedVideoActivity.class).setup().get();

    // A dismissal without a reward leaves the result cancelled.
    assertEquals(Activity.RESULT_CANCELED, shadowOf(activity).getResultCode());
    assertFalse(PaywallRewards.isRewarded(RuntimeEnvironment.getApplication()));
  }

  @Test
  public void reportedRewardGrantsThePaywallReward() {
    setAdManager(new ReadyAd(true));
    RewardedVideoActivity activity = Robolectric.buildActivity(RewardedVideoActivity.class).setup().get();

    assertTrue(PaywallRewards.isRewarded(RuntimeEnvironment.getApplication()));
    assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
  }
}
