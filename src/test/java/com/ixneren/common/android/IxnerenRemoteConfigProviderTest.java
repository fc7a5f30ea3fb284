/*
 * Tests the remote-config provider against LocalServer. One test finds the 12-hour refresh alarm
 * the app scheduled, runs the job service it targets, and waits for drawer_order2 to change. The
 * other initialises a provider with defaults and installs it through the factory. It then
 * schedules a refresh, runs the job, and checks that served values replace the defaults while
 * other keys keep theirs. Both poll the shared provider while idling the main looper, because the
 * refresh completes off the test thread.
 */
package com.ixneren.common.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;

import com.ixneren.localserver.LocalServer;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class IxnerenRemoteConfigProviderTest {
  @BeforeClass
  public static void startServer() throws Exception {
    // Started before any test so a refresh has a server to fetch from.
    LocalServer.start();
  }

  @Test
  public void theAppsRecurringRefreshAppliesTheServedConfig() throws Exception {
    Application app = RuntimeEnvironment.getApplication();
    RemoteConfigProvider config = RemoteConfigProviderFactory.getProvider();
    // The value before any refresh runs.
    assertEquals(".pcm,.sm,.fc2,.vcm,.fe,.tf", config.getString("drawer_order2"));

    // Application.onCreate scheduled it every 12 hours.
    Intent jobIntent = null;
    // Scans every scheduled alarm for one whose saved intent targets the refresh job service; if
    // none matches, jobIntent stays null.
    for (org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm alarm : shadowOf(app.getSystemService(AlarmManager.class)).getScheduledAlarms()) {
      Intent intent = shadowOf(alarm.operation).getSavedIntent();
      if (intent.getComponent() != null && IxnerenRemoteConfigRefreshJobService.class.getName().equals(intent.getComponent().getClassName())) {
        assertEquals(12 * 60 * 60 * 1000L, alarm.getIntervalMs());
        jobIntent = intent;
      }
    }
    // startCommand(0, 1) passes flags 0 and start id 1.
    Robolectric.buildService(IxnerenRemoteConfigRefreshJobService.class, jobIntent).create().startCommand(0, 1);
    // Polls up to 100 times at 50 ms until the served value, which adds photoeditor, arrives.
    for (int i = 0; i < 100 && !config.getString("drawer_order2").contains("photoeditor"); i++) {
      Thread.sleep(50);
      shadowOf(Looper.getMainLooper()).idle();
    }
    assertEquals(".pcm,.fc,.fc2,.vcm,.fe,.tf,com.ixneren.photoeditor", config.getString("drawer_order2"));
  }

  @Test
  public void defaultsThenRefreshedKeyValueFileApplied() throws Exception {
    Application app = RuntimeEnvironment.getApplication();
    IxnerenRemoteConfigProvider provider = new IxnerenRemoteConfigProvider();
    // Both arrays alternate key and value.
    provider.init(app, new String[] {"googleMapDecodingAllowed", "1", "ex_defs", ""},
        new String[] {"ixnerenAds_minTimeBetweenDisplay", "60"});
    // Setting it on the factory makes getProvider return this instance below.
    RemoteConfigProviderFactory.setProvider(provider);

    RemoteConfigProvider config = RemoteConfigProviderFactory.getProvider();
    assertTrue(config.getBoolean("googleMapDecodingAllowed"));
    assertEquals(60, config.getInt("ixnerenAds_minTimeBetweenDisplay"));
    assertEquals("", config.getString("ex_defs"));

    // Scheduling leaves an alarm whose PendingIntent holds the job intent, which is read back
    // next.
    provider.scheduleRefresh(app, true, false, true);
    AlarmManager alarms = app.getSystemService(AlarmManager.class);
    Intent jobIntent = shadowOf(shadowOf(alarms).getNextScheduledAlarm().operation).getSavedIntent();
    IxnerenRemoteConfigRefreshJobService service =
        Robolectric.buildService(IxnerenRemoteConfigRefreshJobService.class, jobIntent).create().get();
    // onStartCommand is called directly on the created service with flags 0 and start id 1.
    service.onStartCommand(jobIntent, 0, 1);

    // Stops once the value leaves the default 60, or after 100 tries.
    for (int i = 0; i < 100 && config.getInt("ixnerenAds_minTimeBetweenDisplay") == 60; i++) {
      Thread.sleep(50);
      shadowOf(Looper.getMainLooper()).idle();
    }
    // the local server's remote-config file
    assertEquals(7200000, config.getInt("ixnerenAds_minTimeBetweenDisplay"));
    assertEquals("quizzes.json", config.getString("quizzes_new_json_filename"));
    // The empty default survives the refresh unchanged.
    assertEquals("", config.getString("ex_defs"));
    assertTrue(config.getBoolean("googleMapDecodingAllowed"));
  }
}
