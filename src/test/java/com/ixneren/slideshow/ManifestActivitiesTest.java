package com.ixneren.slideshow;

import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.view.InflateException;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ManifestActivitiesTest {

  @Test
  public void everyActivityOfTheManifestFindsItsResources() throws Exception {
    Application app = RuntimeEnvironment.getApplication();
    ActivityInfo[] activities = app.getPackageManager()
        .getPackageInfo(app.getPackageName(), PackageManager.GET_ACTIVITIES).activities;

    StringBuilder resourceFailures = new StringBuilder();
    StringBuilder otherFailures = new StringBuilder();
    for (ActivityInfo info : activities) {
      Intent intent = new Intent().setClassName(app, info.name);
      try {
        Robolectric.buildActivity(Class.forName(info.name).asSubclass(android.app.Activity.class), intent).setup();
      } catch (Throwable e) {
        System.err.println("### " + info.name); e.printStackTrace(); // DIAG
        boolean resource = false;
        for (Throwable t = e; t != null; t = t.getCause()) {
          resource |= t instanceof Resources.NotFoundException || t instanceof InflateException;
        }
        (resource ? resourceFailures : otherFailures).append('\n').append(info.name).append(": ").append(e);
      }
    }
    assertTrue("resources missing:" + resourceFailures + "\nother start-up failures:" + otherFailures,
        resourceFailures.length() == 0);
  }
}
