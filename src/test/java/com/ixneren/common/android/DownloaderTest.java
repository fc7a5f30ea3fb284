/*
 * Tests Downloader against an in-process HTTP server that serves byte arrays by path and answers
 * "bytes=N-" range requests with 206 and the tail from N. One test resumes a partly written file
 * and checks its MD5, and another checks that a wrong checksum deletes the file. The last
 * downloads a zip prefixed by its hex MD5, unzips it, and refuses a copy whose final byte is
 * flipped. Each Range header is recorded so tests can see what the downloader asked for.
 */
package com.ixneren.common.android;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import com.ixneren.common.Callbacks;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.math.BigInteger;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class DownloaderTest {
  private HttpServer server;
  /** Path to bytes served; byte ranges "bytes=N-" are honoured. */
  private final Map<String, byte[]> files = new HashMap<>();
  /**
   * One entry per served request, null when no Range header was sent; unknown paths get 404 and
   * are not recorded.
   */
  private final List<String> ranges = new ArrayList<>();

  @Before
  public void startServer() throws Exception {
    // The loopback address with port 0 gives each test a free port chosen by the system.
    server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
    server.createContext("/", exchange -> {
      byte[] body = files.get(exchange.getRequestURI().getPath());
      if (body == null) {
        exchange.sendResponseHeaders(404, -1);
        exchange.close();
        return;
      }
      String range = exchange.getRequestHeaders().getFirst("Range");
      ranges.add(range);
      // Reduces the header to its start offset, e.g. "bytes=40000-" gives 40000; any other form
      // leaves non-digits and makes parseInt throw.
      int from = range == null ? 0 : Integer.parseInt(range.replaceAll("bytes=(\\d+)-", "$1"));
      if (range != null) {
        // Content-Range uses an inclusive end index, e.g. "bytes 40000-99999/100000" for the
        // 100,000-byte file.
        exchange.getResponseHeaders().add("Content-Range", "bytes " + from + "-" + (body.length - 1) + "/" + body.length);
      }
      // The declared length is what remains after the offset: 100,000 - 40,000 = 60,000 for the
      // resumed file.
      exchange.sendResponseHeaders(range == null ? 200 : 206, body.length - from);
      try (OutputStream out = exchange.getResponseBody()) {
        out.write(body, from, body.length - from);
      }
    });
    server.start();
  }

  @After
  public void stopServer() {
    server.stop(0);
  }

  /**
   * Built from the bound host and port, so URLs follow whichever port the server received.
   */
  private String url(String path) {
    return "http://" + server.getAddress().getHostString() + ":" + server.getAddress().getPort() + path;
  }

  private static String md5(byte[] data) throws Exception {
    // Signum 1 keeps the digest positive, and %032x zero-pads to 32 hex digits, since BigInteger
    // drops leading zeros.
    return String.format("%032x", new BigInteger(1, MessageDigest.getInstance("MD5").digest(data)));
  }

  /** Records what the downloader reports. */
  static class Outcome implements DownloadCallback<String> {
    String success;
    Throwable error;
    int lastPercent;

    @Override public void onSuccess(String result) { success = result; }
    @Override public void onError(Throwable t) { error = t; }
    @Override public void onProgress(int percent) { lastPercent = percent; }
    @Override public void onStateChanged(int state) { }
  }

  @Test
  public void resumesPartialFileAndChecksIt() throws Exception {
    byte[] data = new byte[100_000];
    // A fixed seed gives the same 100,000 bytes on every run.
    new Random(1).nextBytes(data);
    files.put("/big.bin", data);
    File target = new File(RuntimeEnvironment.getApplication().getFilesDir(), "dl/big.bin");
    target.getParentFile().mkdirs();
    try (FileOutputStream out = new FileOutputStream(target)) {
      // The first 40,000 bytes already on disk look like an interrupted download.
      out.write(data, 0, 40_000);
    }

    Outcome outcome = new Outcome();
    // run() executes on the test thread, so every callback has fired before the assertions.
    new Downloader(url("/big.bin"), target.getPath(), md5(data), true, outcome).run();

    assertNull(outcome.error);
    // The success value is the bare file name, not the full path.
    assertEquals("big.bin", outcome.success);
    // The first request asks only for the bytes after the 40,000 already present.
    assertEquals("bytes=40000-", ranges.get(0));
    assertArrayEquals(data, Files.readAllBytes(target.toPath()));
  }

  @Test
  public void wrongChecksumFailsAndDeletesTheFile() throws Exception {
    files.put("/big.bin", "not what was promised".getBytes(StandardCharsets.UTF_8));
    File target = new File(RuntimeEnvironment.getApplication().getFilesDir(), "bad.bin");

    Outcome outcome = new Outcome();
    // The expected checksum is the MD5 of one byte, which cannot match the served text.
    new Downloader(url("/big.bin"), target.getPath(), md5(new byte[] {1}), true, outcome).run();

    assertNull(outcome.success);
    assertTrue(outcome.error instanceof DownloaderException);
    // The mismatched file is removed rather than left in place.
    assertFalse(target.exists());
  }

  @Test
  public void downloadAndUnzipChecksummedZip() throws Exception {
    ByteArrayOutputStream zip = new ByteArrayOutputStream();
    try (ZipOutputStream out = new ZipOutputStream(zip)) {
      out.putNextEntry(new ZipEntry("stickers/cat.txt"));
      out.write("meow".getBytes(StandardCharsets.UTF_8));
      out.closeEntry();
    }
    byte[] body = zip.toByteArray();
    ByteArrayOutputStream checksummed = new ByteArrayOutputStream();
    // The header is the 32 ASCII hex characters of the zip's MD5, followed directly by the zip
    // bytes.
    checksummed.write(md5(body).getBytes(StandardCharsets.US_ASCII));
    checksummed.write(body);
    files.put("/pack.zip", checksummed.toByteArray());
    Application app = RuntimeEnvironment.getApplication();
    File targetDir = new File(app.getFilesDir(), "packs");
    final List<Integer> progress = new ArrayList<>();

    // Returns true on success and reports percentages through the callback.
    assertTrue(Downloader.downloadAndUnzip(app, url("/pack.zip"), Downloader.ZipType.CHECKSUMMED_ZIP,
        targetDir.getPath(), true, new Callbacks.Callback<Integer>() {
          @Override
          public void onResult(Integer percent) {
            progress.add(percent);
          }
        }));

    assertEquals("meow", new String(Files.readAllBytes(new File(targetDir, "stickers/cat.txt").toPath()),
        StandardCharsets.UTF_8));
    // The last progress value reported is 100.
    assertEquals(Integer.valueOf(100), progress.get(progress.size() - 1));
    // The downloaded archive is not left in the external cache directory after unzipping.
    assertFalse(new File(app.getExternalCacheDir(), "pack.zip").exists());

    // A body that does not match its header is not unzipped.
    byte[] corrupt = checksummed.toByteArray();
    // Flipping the lowest bit of the final byte keeps the length but changes the MD5, so the body
    // no longer matches its header.
    corrupt[corrupt.length - 1] ^= 1;
    files.put("/corrupt.zip", corrupt);
    File otherDir = new File(app.getFilesDir(), "other");
    assertFalse(Downloader.downloadAndUnzip(app, url("/corrupt.zip"), Downloader.ZipType.CHECKSUMMED_ZIP,
        otherDir.getPath(), true, null));
    // A failed check extracts nothing into the target directory.
    assertFalse(new File(otherDir, "stickers/cat.txt").exists());
  }
}
