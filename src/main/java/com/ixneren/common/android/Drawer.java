/*
 * Wraps an activity's DrawerLayout and NavigationView, which it finds by resource id, and
 * registers itself as the navigation item listener. A selected item is passed to an optional
 * MenuItem click listener, and the drawers close only when that listener returns true.
 */
package com.ixneren.common.android;

import android.view.MenuItem;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;

import com.google.android.material.navigation.NavigationView;

public class Drawer implements NavigationView.OnNavigationItemSelectedListener {
  protected final AppCompatActivity activity;
  protected final DrawerLayout drawerLayout;
  protected final NavigationView navigationView;
  /**
   * Optional; when it is null, selecting an item does nothing.
   */
  protected MenuItem.OnMenuItemClickListener menuItemClickListener;
  
  public Drawer(AppCompatActivity activity, int drawerResId, int navigationViewResId) {
    drawerLayout = activity.findViewById(drawerResId);
    navigationView = activity.findViewById(navigationViewResId);
    this.activity = activity;

    setNavigationListener(this);
  }

  public void inflateMenu(int menuRes) {
    navigationView.inflateMenu(menuRes);
  }

  /**
   * Closes every drawer, whereas hideDrawer and isDrawerOpen deal only with the start-side drawer.
   */
  public void closeDrawer() {
    drawerLayout.closeDrawers();
  }

  public void lockDrawer() {
    drawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED);
  }

  public void unlockDrawer() {
    drawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_UNLOCKED);
  }

  public boolean isDrawerOpen() {
    return drawerLayout.isDrawerOpen(GravityCompat.START);
  }

  public void hideDrawer() {
    drawerLayout.closeDrawer(GravityCompat.START);
  }

  public void addDrawerListener(DrawerLayout.DrawerListener listener) {
    drawerLayout.addDrawerListener(listener);
  }

  /**
   * Once another listener replaces this Drawer, menuItemClickListener is no longer consulted.
   */
  public void setNavigationListener(NavigationView.OnNavigationItemSelectedListener listener) {
    navigationView.setNavigationItemSelectedListener(listener);
  }

  public void setMenuItemClickListener(MenuItem.OnMenuItemClickListener menuItemClickListener) {
    this.menuItemClickListener = menuItemClickListener;
  }

  /**
   * Returns false, so NavigationView does not show the item as selected.
   */
  @Override
  public boolean onNavigationItemSelected(MenuItem menuItem) {
    if (menuItemClickListener != null && menuItemClickListener.onMenuItemClick(menuItem)) {
      closeDrawer();
    }

    return false;
  }

}
