/*
 * Runs three ad providers through the host's sequence. Each is created by class name through
 * reflection, initialised with the rest of its row, given a listener, loaded, and then the main
 * looper is run so that callbacks arrive. It is then shown and destroyed. Every callback and show
 * result becomes a line in heard, and the test compares that list in order with the expected
 * lines.
 */
package com.cyleno.providers;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.view.View;

import com.cyleno.mediation.AdError;
import com.cyleno.mediation.AdListener;
import com.cyleno.mediation.AdProvider;
import com.cyleno.mediation.BannerProvider;
import com.cyleno.mediation.InterstitialProvider;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * The README's example of the mediation adapters: the host creates each provider by its class
 * name, inits, loads and shows it, and prints what the listener hears.
 */
@RunWith(RobolectricTestRunner.class)
public class MediationExampleTest {
  /**
   * Lines in the order they were printed, across all providers in the loop.
   */
  private final List<String> heard = new ArrayList<>();

  private void print(String line) {
    System.out.println(line);
    heard.add(line);
  }

  @Test
  public void eachProviderLoadsAndShowsOnTheStandIns() throws Exception {
    Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
    // Each row holds a class name followed by its init arguments; rows differ in length, and
    // copyOfRange passes whatever follows the name.
    String[][] providers = {
        {"com.cyleno.providers.amazon.AmazonBannerProvider", "banner-placement", "amazon-app-key"},
        {"com.cyleno.providers.amazon.AmazonInterstitialProvider", "interstitial-placement", "amazon-app-key"},
        {"com.cyleno.providers.appbrain.AppbrainInterstitialProvider", "appbrain-slot"},
    };
    for (String[] p : providers) {
      // Text after the last dot, e.g. AppbrainInterstitialProvider.
      final String name = p[0].substring(p[0].lastIndexOf('.') + 1);
      // Needs a no-argument constructor on each provider class.
      AdProvider provider = (AdProvider) Class.forName(p[0]).getDeclaredConstructor().newInstance();
      // The cast makes the copied strings the varargs themselves, not a single array element.
      provider.init((Object[]) Arrays.copyOfRange(p, 1, p.length));
      provider.setListener(new AdListener() {
        @Override public void onLoaded(String providerName) { print(name + " loaded by " + providerName); }
        @Override public void onFailedToLoad(AdError error) { print(name + " failed to load: " + error); }
        @Override public void onClicked() { print(name + " clicked"); }
        @Override public void onDismissed() { print(name + " dismissed"); }
      });
      provider.load(activity);
      shadowOf(Looper.getMainLooper()).idle(); // the ad networks answer on the main thread
      if (provider instanceof InterstitialProvider) {
        print(name + " shown: " + ((InterstitialProvider) provider).showInterstitial(activity));
      } else {
        // A banner counts as shown when its view is attached after it becomes the activity's
        // content.
        View banner = ((BannerProvider) provider).getView().getView();
        activity.setContentView(banner);
        print(name + " shown: " + banner.isAttachedToWindow());
      }
      provider.destroy();
    }

    // A banner that got NO_FILL is still attached and reports true, while an interstitial with no
    // fill reports false from showInterstitial.
    assertEquals(Arrays.asList(
        "AmazonBannerProvider failed to load: NO_FILL",
        "AmazonBannerProvider shown: true",
        "AmazonInterstitialProvider failed to load: NO_FILL",
        "AmazonInterstitialProvider shown: false",
        "AppbrainInterstitialProvider loaded by AppbrainInterstitialProvider",
        "AppbrainInterstitialProvider shown: true"), heard);
  }
}
