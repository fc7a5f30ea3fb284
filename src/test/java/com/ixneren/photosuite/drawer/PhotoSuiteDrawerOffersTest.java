package com.ixneren.photosuite.drawer;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.os.Looper;
import android.view.Gravity;
import android.view.Menu;
import android.view.View;

import androidx.appcompat.app.AppCompatActivity;
import androidx.drawerlayout.widget.DrawerLayout;

import com.google.android.material.navigation.NavigationView;
import com.ixneren.ads.lib.IxnerenAds;
import com.ixneren.localserver.ServedRemoteConfig;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class PhotoSuiteDrawerOffersTest {

  @Test
  public void drawerListsTheHouseAdsOffersTheRemoteOrderNames() throws Exception {
    Application app = RuntimeEnvironment.getApplication();
    // the served drawer_order2 names two apps only the house-ads offers describe
    ServedRemoteConfig.refresh(app, PhotoSuiteDrawer.getDefaultDrawerOrder());
    // The app's ads service fetches ads_v8.cfg and the offer images 30 s after the start.
    for (int i = 0; i < 100 && (IxnerenAds.get().getOffers() == null || IxnerenAds.get().getOffers().size() < 2); i++) {
      shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
      Thread.sleep(50);
    }

    AppCompatActivity activity = Robolectric.buildActivity(AppCompatActivity.class).setup().get();
    DrawerLayout drawerLayout = new DrawerLayout(activity);
    drawerLayout.setId(View.generateViewId());
    NavigationView navigationView = new NavigationView(activity);
    navigationView.setId(View.generateViewId());
    drawerLayout.addView(navigationView, new DrawerLayout.LayoutParams(300, DrawerLayout.LayoutParams.MATCH_PARENT, Gravity.START));
    activity.setContentView(drawerLayout);
    new PhotoSuiteDrawer(activity, drawerLayout.getId(), navigationView.getId());

    // ".pcm,.fc,.fc2,.vcm,.fe,.tf,com.ixneren.photoeditor": .fc and photoeditor come from the offers
    Menu apps = navigationView.getMenu().getItem(0).getSubMenu();
    assertEquals(7, apps.size());
    assertEquals("Face Changer", apps.getItem(1).getTitle().toString());
    assertEquals("Photo Editor", apps.getItem(6).getTitle().toString());
  }
}
