package com.ixneren.photosuite.drawer;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.Gravity;
import android.view.Menu;
import android.view.View;

import androidx.appcompat.app.AppCompatActivity;
import androidx.drawerlayout.widget.DrawerLayout;

import com.google.android.material.navigation.NavigationView;
import com.ixneren.photosuite.lib.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class PhotoSuiteDrawerTest {

  @Test
  public void entriesFollowDrawerOrderAndTapOpensPromo() {
    AppCompatActivity activity = Robolectric.buildActivity(AppCompatActivity.class).setup().get();
    DrawerLayout drawerLayout = new DrawerLayout(activity);
    drawerLayout.setId(View.generateViewId());
    NavigationView navigationView = new NavigationView(activity);
    navigationView.setId(View.generateViewId());
    drawerLayout.addView(navigationView, new DrawerLayout.LayoutParams(300, DrawerLayout.LayoutParams.MATCH_PARENT, Gravity.START));
    activity.setContentView(drawerLayout);

    PhotoSuiteDrawer drawer = new PhotoSuiteDrawer(activity, drawerLayout.getId(), navigationView.getId());

    // drawer_order2 defaults to ".pcm,.sm,.fc2,.vcm,.fe,.tf"; the running app (.sm) is left out.
    Menu apps = navigationView.getMenu().getItem(0).getSubMenu();
    int[] expectedTitles = {R.string.drawer_o, R.string.drawer_i, R.string.H, R.string.drawer_j, R.string.drawer_F};
    assertEquals(expectedTitles.length, apps.size());
    for (int i = 0; i < expectedTitles.length; i++) {
      assertEquals(activity.getString(expectedTitles[i]), apps.getItem(i).getTitle().toString());
    }

    drawer.onNavigationItemSelected(apps.getItem(0));
    Intent started = shadowOf(activity).getNextStartedActivity();
    assertEquals(PhotoCollageMakerPromoActivity.class.getName(), started.getComponent().getClassName());
  }
}
