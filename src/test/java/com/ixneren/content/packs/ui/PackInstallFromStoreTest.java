/*
 * Installs party_fonts by clicking its card in DownloadPacksCardsActivity, with LocalServer
 * started once for the class to answer the download. The test waits for the catalog load and
 * clicks a view in the party_fonts row, found through the activity's static listItemViews map. It
 * then polls until the installer reports the pack installed and checks each unpacked file and the
 * installed sticker.
 */
package com.ixneren.content.packs.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;
import android.view.View;

import com.ixneren.common.android.Files;
import com.ixneren.content.packs.ContentPacksManager;
import com.ixneren.content.packs.InstalledContentItems;
import com.ixneren.contentpacks.lib.R;
import com.ixneren.localserver.LocalServer;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class PackInstallFromStoreTest {

  @BeforeClass
  public static void startServer() throws Exception {
    LocalServer.start();
  }

  @Test
  public void packIsDownloadedFromTheStoreAndInstalled() throws Exception {
    Context context = RuntimeEnvironment.getApplication();
    DownloadPacksCardsActivity activity = Robolectric.buildActivity(DownloadPacksCardsActivity.class,
        new DownloadPacksCardsActivity.IntentBuilder(context).build()).setup().get();
    // Waits up to about 2 s for the private loadTask field to clear, after which the rows exist.
    for (int i = 0; i < 100 && ReflectionHelpers.getField(activity, "loadTask") != null; i++) {
      Thread.sleep(20);
      shadowOf(Looper.getMainLooper()).idle();
    }
    // The map is keyed by pack id, so a row can be reached without scrolling the list.
    Map<String, View> rows = ReflectionHelpers.getStaticField(DownloadPacksCardsActivity.class, "listItemViews");
    rows.get("party_fonts").findViewById(R.id.e).performClick();
    // Polls up to 100 rounds of 50 ms, about 5 s, idling the main looper so the download's
    // callbacks can run.
    for (int i = 0; i < 100 && !ContentPacksManager.getInstance().getInstaller().isPackInstalled("party_fonts"); i++) {
      Thread.sleep(50);
      shadowOf(Looper.getMainLooper()).idle();
    }

    // content.example/party_fonts.czip: a sticker, a sound and a font
    assertTrue(new File(Files.getPacksFile(context, "stickers/party_balloon.png")).length() > 0);
    assertTrue(new File(Files.getPacksFile(context, "sounds/party_horn.wav")).length() > 0);
    assertTrue(new File(Files.getPacksFile(context, "fonts/party.ttf")).length() > 0);
    assertEquals("party_balloon", InstalledContentItems.getInstance(context).getStickerById("party_balloon").getId());
  }
}
