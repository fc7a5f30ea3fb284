/*
 * Exercises the content-pack code end to end. The catalog is read from assets, and a pack archive
 * is served over a local HttpServer, installed into a packs directory and listed through
 * InstalledContentItems. A second part swaps in a hand-written catalog and checks
 * ContentPacksUnlocker's date rule. Pack state is held in singletons, so resetPacks clears all
 * three before and after each test, and other test classes reuse it. CatalogReader's field is
 * assigned directly, while the other two are set by reflection.
 */
package com.ixneren.content.packs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.graphics.Bitmap;

import com.ixneren.common.android.media.model.Sticker;
import com.ixneren.content.catalog.Catalog;
import com.ixneren.content.catalog.CatalogReader;
import com.ixneren.content.catalog.ContentItem;
import com.ixneren.content.catalog.ContentPack;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.OutputStream;
import java.math.BigInteger;
import java.net.InetSocketAddress;
import java.security.MessageDigest;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

@RunWith(RobolectricTestRunner.class)
public class ContentPacksTest {

  /** A checksummed zip: the 32 hex digits of the body's MD5, then the zip itself. */
  private static byte[] buildCzip(String entryName) throws Exception {
    // An 8x8 PNG is the archive's only entry, so the installer has a real image file to unpack.
    ByteArrayOutputStream png = new ByteArrayOutputStream();
    Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, png);
    ByteArrayOutputStream zip = new ByteArrayOutputStream();
    // Closing the ZipOutputStream before reading the bytes writes the zip's central directory;
    // without it the body is not a complete archive.
    try (ZipOutputStream out = new ZipOutputStream(zip)) {
      out.putNextEntry(new ZipEntry(entryName));
      out.write(png.toByteArray());
      out.closeEntry();
    }
    byte[] body = zip.toByteArray();
    // BigInteger with signum 1 reads the digest as unsigned, and %032x pads leading zeros, so the
    // prefix is always 32 lowercase hex digits.
    String md5 = String.format("%032x", new BigInteger(1, MessageDigest.getInstance("MD5").digest(body)));
    ByteArrayOutputStream czip = new ByteArrayOutputStream();
    czip.write(md5.getBytes("US-ASCII"));
    czip.write(body);
    return czip.toByteArray();
  }

  /**
   * The pack state lives in singletons that outlive a test in this JVM: after this the packs are
   * read anew from assets/catalog.json with nothing installed.
   */
  public static void resetPacks() {
    CatalogReader.instance = null;
    ReflectionHelpers.setStaticField(ContentPacksPrefs.class, "instance", null);
    ReflectionHelpers.setStaticField(InstalledContentItems.class, "instance", null);
  }

  /** Each test starts, and leaves the next one, with the packs of assets/catalog.json. */
  @Before
  @After
  public void startAndLeaveFreshPacks() {
    resetPacks();
  }

  @Test
  public void packsAreReadInstalledListedAndUnlockedByDate() throws Exception {
    Context context = RuntimeEnvironment.getApplication();
    final byte[] czip = buildCzip("stickers/christmas_snowflake.png");
    // Port 0 lets the system pick a free port, which is read back when the base URL is built.
    HttpServer server = HttpServer.create(new InetSocketAddress("localhost", 0), 0);
    // Serves the archive at the path this test expects the installer to fetch for winter_stickers,
    // relative to the base URL.
    server.createContext("/winter_stickers.czip", exchange -> {
      exchange.sendResponseHeaders(200, czip.length);
      try (OutputStream body = exchange.getResponseBody()) {
        body.write(czip);
      }
    });
    server.start();
    try {
      File packsDir = new File(context.getExternalFilesDir(null), "packs");
      // The base URL ends with a slash so a pack file name can be appended to it.
      ContentPacksManager.getInstance().init(context, "http://localhost:" + server.getAddress().getPort() + "/", packsDir.getAbsolutePath(), null);
      ContentPacksInstaller installer = ContentPacksManager.getInstance().getInstaller();

      // assets/catalog.json
      ContentPack winter = CatalogReader.getInstance(context).getCatalog().getPackById("winter_stickers");
      assertNotNull(winter);
      assertFalse(installer.isPackInstalled("winter_stickers"));

      // The unpacked file is checked right after this returns, so installPack is expected to
      // finish its download and unpacking before returning.
      assertTrue(installer.installPack(context, "winter_stickers", null));
      assertTrue(new File(packsDir, "stickers/christmas_snowflake.png").isFile());
      assertTrue(installer.isPackInstalled("winter_stickers"));

      InstalledContentItems items = InstalledContentItems.getInstance(context);
      Map<String, List<Sticker>> stickersByPack = items.getStickersByPack(ContentItem.Type.STICKER);
      // Every catalog item of winter_stickers is expected to appear as an installed sticker of
      // that pack.
      assertEquals(winter.getItems().size(), stickersByPack.get("winter_stickers").size());
      assertEquals("christmas_snowflake", items.getStickerById("christmas_snowflake").getId());
    } finally {
      // Runs in finally with no delay, so the server is freed even when an assertion fails.
      server.stop(0);
    }

    // A pack whose unlock date is today unlocks; one whose window ended stays locked.
    String today = new SimpleDateFormat("yyyy/MM/dd", Locale.US).format(new Date());
    String json = "{\"contentPacks\":["
        + "{\"id\":\"old_pack\",\"tag\":\"stickers\",\"isLocked\":true,\"unlockDates\":[\"2001/01/01\"],\"unlockPeriodDuration\":3,\"items\":[]},"
        + "{\"id\":\"date_pack\",\"tag\":\"stickers\",\"isLocked\":true,\"unlockDates\":[\"" + today + "\"],\"unlockPeriodDuration\":3,\"items\":[]}]}";
    // Replaces the catalog cached inside the CatalogReader singleton, so later getCatalog calls
    // return this two-pack catalog.
    ReflectionHelpers.setField(CatalogReader.getInstance(context), "catalog", Catalog.fromJson(json));
    ContentPacksUnlocker unlocker = ContentPacksManager.getInstance().getUnlocker();
    Catalog catalog = CatalogReader.getInstance(context).getCatalog();
    // A pack dated today is still locked until unlockDatePack runs.
    assertFalse(unlocker.isUnlocked(catalog.getPackById("date_pack")));

    // Expected to return the one pack whose unlock window covers today; old_pack's window,
    // starting in 2001, has ended.
    ContentPack unlocked = unlocker.unlockDatePack();

    assertEquals("date_pack", unlocked.getId());
    assertTrue(unlocker.isUnlocked(catalog.getPackById("date_pack")));
    assertFalse(unlocker.isUnlocked(catalog.getPackById("old_pack")));
  }
}
