package com.ixneren.localserver;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import com.ixneren.common.android.IxnerenRemoteConfigProvider;
import com.ixneren.common.android.IxnerenRemoteConfigRefreshJobService;
import com.ixneren.common.android.RemoteConfigProviderFactory;

import org.robolectric.Robolectric;

/**
 * For tests of the jobs that read their file names or switches from the remote config: starts the
 * local server and refreshes the app's remote config from it, through the refresh job.
 */
public final class ServedRemoteConfig {
  private ServedRemoteConfig() {
  }

  public static void refresh(Application app, String[]... defaults) throws Exception {
    LocalServer.start();
    IxnerenRemoteConfigProvider provider = new IxnerenRemoteConfigProvider();
    provider.init(app, defaults);
    RemoteConfigProviderFactory.setProvider(provider);
    provider.scheduleRefresh(app, true, false, true);
    AlarmManager alarms = app.getSystemService(AlarmManager.class);
    Intent jobIntent = shadowOf(shadowOf(alarms).getNextScheduledAlarm().operation).getSavedIntent();
    IxnerenRemoteConfigRefreshJobService service =
        Robolectric.buildService(IxnerenRemoteConfigRefreshJobService.class, jobIntent).create().get();
    service.onStartCommand(jobIntent, 0, 1);
    for (int i = 0; i < 100 && !app.getSharedPreferences("remotePrefs", Context.MODE_PRIVATE).contains("IXNEREN_LAST_REMPREF_REFRESH_TIME"); i++) {
      Thread.sleep(50);
      shadowOf(Looper.getMainLooper()).idle();
    }
  }
}
