/*
 * Robolectric tests of the entries PhotoSuiteDrawer puts into a NavigationView. openDrawer wraps
 * the NavigationView in a DrawerLayout, sets it as the content view, and passes both generated ids
 * to the drawer. The first test uses the default order and checks that the running app is left out
 * and that the first entry opens the collage promo. The second serves a remote drawer_order2
 * through ServedRemoteConfig and waits for at least two house-ads offers. Only then does it build
 * the drawer, so two entries can take their titles from those offers.
 */
package com.ixneren.photosuite.drawer;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.view.Gravity;
import android.view.Menu;
import android.view.View;

import androidx.appcompat.app.AppCompatActivity;
import androidx.drawerlayout.widget.DrawerLayout;

import com.google.android.material.navigation.NavigationView;
import com.ixneren.ads.lib.IxnerenAds;
import com.ixneren.localserver.ServedRemoteConfig;
import com.ixneren.photosuite.lib.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class PhotoSuiteDrawerTest {

  /** The drawer as the apps lay it out: a DrawerLayout holding the NavigationView. */
  private static PhotoSuiteDrawer openDrawer(AppCompatActivity activity, NavigationView navigationView) {
    // The views get generated ids and go into the content view before the drawer is made, because
    // PhotoSuiteDrawer receives only the ids.
    DrawerLayout drawerLayout = new DrawerLayout(activity);
    drawerLayout.setId(View.generateViewId());
    navigationView.setId(View.generateViewId());
    // The 300-pixel width and START gravity mark the NavigationView as the drawer pane of the
    // layout.
    drawerLayout.addView(navigationView, new DrawerLayout.LayoutParams(300, DrawerLayout.LayoutParams.MATCH_PARENT, Gravity.START));
    activity.setContentView(drawerLayout);
    return new PhotoSuiteDrawer(activity, drawerLayout.getId(), navigationView.getId());
  }

  @Test
  public void entriesFollowDrawerOrderAndTapOpensPromo() {
    AppCompatActivity activity = Robolectric.buildActivity(AppCompatActivity.class).setup().get();
    NavigationView navigationView = new NavigationView(activity);
    PhotoSuiteDrawer drawer = openDrawer(activity, navigationView);

    // drawer_order2 defaults to ".pcm,.sm,.fc2,.vcm,.fe,.tf"; the running app (.sm) is left out.
    Menu apps = navigationView.getMenu().getItem(0).getSubMenu();
    int[] expectedTitles = {R.string.drawer_o, R.string.drawer_i, R.string.H, R.string.drawer_j, R.string.drawer_F};
    // Checking the size first stops the loop from reading past the end of a shorter menu.
    assertEquals(expectedTitles.length, apps.size());
    for (int i = 0; i < expectedTitles.length; i++) {
      assertEquals(activity.getString(expectedTitles[i]), apps.getItem(i).getTitle().toString());
    }

    // The item is passed straight to the drawer's selection handler rather than clicked.
    drawer.onNavigationItemSelected(apps.getItem(0));
    Intent started = shadowOf(activity).getNextStartedActivity();
    assertEquals(PhotoCollageMakerPromoActivity.class.getName(), started.getComponent().getClassName());
  }

  @Test
  public void drawerListsTheHouseAdsOffersTheRemoteOrderNames() throws Exception {
    Application app = RuntimeEnvironment.getApplication();
    // the served drawer_order2 names two apps only the house-ads offers describe
    ServedRemoteConfig.refresh(app, PhotoSuiteDrawer.getDefaultDrawerOrder());
    // The app's ads service fetches ads_v8.cfg and the offer images 30 s after the start.
    for (int i = 0; i < 100 && (IxnerenAds.get().getOffers() == null || IxnerenAds.get().getOffers().size() < 2); i++) {
      // Each round advances the looper by 1 s so delayed work comes due, and the real 50 ms sleep
      // lets downloads finish. The loop gives up after 100 rounds.
      shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
      Thread.sleep(50);
    }

    // The activity and drawer are created only after the config and offers are in, so the menu is
    // built from them.
    AppCompatActivity activity = Robolectric.buildActivity(AppCompatActivity.class).setup().get();
    NavigationView navigationView = new NavigationView(activity);
    openDrawer(activity, navigationView);

    // ".pcm,.fc,.fc2,.vcm,.fe,.tf,com.ixneren.photoeditor": .fc and photoeditor come from the offers
    Menu apps = navigationView.getMenu().getItem(0).getSubMenu();
    // All seven names of the served order appear, since .sm is not among them.
    assertEquals(7, apps.size());
    assertEquals("Face Changer", apps.getItem(1).getTitle().toString());
    assertEquals("Photo Editor", apps.getItem(6).getTitle().toString());
  }
}
