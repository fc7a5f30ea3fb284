package com.ixneren.common.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLStreamHandler;
import java.nio.charset.StandardCharsets;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class IxnerenRemoteConfigProviderTest {
  /** What the fake remote-config server answers. */
  static volatile String served = "";

  /** There is no network here: https URLs are answered from {@link #served}. */
  @BeforeClass
  public static void fakeServer() {
    try {
      URL.setURLStreamHandlerFactory(protocol -> !"https".equals(protocol) ? null : new URLStreamHandler() {
        @Override
        protected URLConnection openConnection(URL url) {
          return new HttpURLConnection(url) {
            @Override public void connect() {}
            @Override public void disconnect() {}
            @Override public boolean usingProxy() { return false; }
            @Override public long getLastModified() { return 0; }
            @Override public InputStream getInputStream() {
              return new ByteArrayInputStream(served.getBytes(StandardCharsets.UTF_8));
            }
          };
        }
      });
    } catch (Error alreadySet) {
      // set by an earlier test class in this JVM
    }
  }

  @Test
  public void defaultsThenRefreshedKeyValueFileApplied() throws Exception {
    Application app = RuntimeEnvironment.getApplication();
    IxnerenRemoteConfigProvider provider = new IxnerenRemoteConfigProvider();
    provider.init(app, new String[] {"googleMapDecodingAllowed", "1", "ex_defs", ""},
        new String[] {"ixnerenAds_minTimeBetweenDisplay", "60"});
    RemoteConfigProviderFactory.setProvider(provider);

    RemoteConfigProvider config = RemoteConfigProviderFactory.getProvider();
    assertTrue(config.getBoolean("googleMapDecodingAllowed"));
    assertEquals(60, config.getInt("ixnerenAds_minTimeBetweenDisplay"));
    assertEquals("", config.getString("ex_defs"));

    served = "# remote values\nixnerenAds_minTimeBetweenDisplay = 120\n\nex_defs=A:b\n";
    provider.scheduleRefresh(app, true, false, true);
    AlarmManager alarms = app.getSystemService(AlarmManager.class);
    Intent jobIntent = shadowOf(shadowOf(alarms).getNextScheduledAlarm().operation).getSavedIntent();
    IxnerenRemoteConfigRefreshJobService service =
        Robolectric.buildService(IxnerenRemoteConfigRefreshJobService.class, jobIntent).create().get();
    service.onStartCommand(jobIntent, 0, 1);

    for (int i = 0; i < 100 && config.getInt("ixnerenAds_minTimeBetweenDisplay") != 120; i++) {
      Thread.sleep(50);
      shadowOf(Looper.getMainLooper()).idle();
    }
    assertEquals(120, config.getInt("ixnerenAds_minTimeBetweenDisplay"));
    assertEquals("A:b", config.getString("ex_defs"));
    assertTrue(config.getBoolean("googleMapDecodingAllowed"));
  }
}
