// Stands in for the servers the app downloads from, which can't be had here: content packs
// (content.example), remote config (remote-config.example and remote-config-test.example), the
// house-ads configuration (d3en3ijevlaunf.cloudfront.net and its test twin on s3.amazonaws.com),
// quiz and spot-the-difference levels (cdn.example, assets.example), font samples
// (fonts-cdn.example), the Giphy API (api.giphy.com, its GIF files on media.giphy.com), the
// Google Maps geocoding API (maps.google.com) and image search (image-search.example, whose page
// ImageSearchPage plays).
// One HTTPS server on 127.0.0.1:443 serves the folder that LocalServerData writes (a subfolder per
// host name), answers GIF trending and search from its index of GIF files and image search from its
// index of images by the query's words, and reverse-geocodes to the nearest place of its table. Nothing in the app starts it: the tests and
// the start launcher call start(). The JVM reaches it through -Djdk.net.hosts.file=<the hosts file
// beside this class>; start() makes the JVM trust the server's self-signed certificate.
package com.ixneren.localserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.math.BigInteger;
import java.net.BindException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.GeneralSecurityException;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.SecureRandom;
import java.security.Signature;
import java.security.cert.Certificate;
import java.security.cert.CertificateFactory;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;
import java.util.concurrent.Executors;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;

public final class LocalServer {
  /** The host names the server answers for; the hosts file beside this class maps them to 127.0.0.1. */
  static final String[] HOST_NAMES = {
      "content.example", "remote-config.example", "remote-config-test.example",
      "d3en3ijevlaunf.cloudfront.net", "s3.amazonaws.com", "cdn.example", "assets.example",
      "fonts-cdn.example", "api.giphy.com", "media.giphy.com", "maps.google.com", "image-search.example"};

  private static boolean started;

  private final File www;
  private final List<String[]> gifs;
  private final List<String[]> images;
  private final List<String[]> places;

  private LocalServer(File dir) throws IOException {
    www = new File(dir, "www");
    gifs = readTable(new File(dir, "gifs.txt"));
    images = readTable(new File(dir, "images.txt"));
    places = readTable(new File(dir, "places.txt"));
  }

  /**
   * Writes the data folder (system property localserver.dir, default target/localserver), starts
   * serving it and makes this JVM trust the server. When port 443 of 127.0.0.1 is taken, another
   * run's server (same certificate, same data) is serving already and is used as it is.
   */
  public static synchronized void start() throws IOException {
    if (started) {
      return;
    }
    try {
      KeyStore keyStore = createKeyStore();
      char[] password = "localserver".toCharArray();
      KeyManagerFactory keys = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
      keys.init(keyStore, password);
      SSLContext serverContext = SSLContext.getInstance("TLS");
      serverContext.init(keys.getKeyManagers(), null, null);

      KeyStore trusted = KeyStore.getInstance("PKCS12");
      trusted.load(null, null);
      trusted.setCertificateEntry("localserver", keyStore.getCertificate("localserver"));
      TrustManagerFactory trust = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
      trust.init(trusted);
      SSLContext clientContext = SSLContext.getInstance("TLS");
      clientContext.init(null, trust.getTrustManagers(), null);
      // Sets up the JDK's TLS tables now: where Robolectric later puts Conscrypt first among the
      // providers, they could not be made any more (its EC parameters differ).
      serverContext.createSSLEngine();
      SSLContext.setDefault(clientContext);
      HttpsURLConnection.setDefaultSSLSocketFactory(clientContext.getSocketFactory());

      HttpsServer server;
      try {
        server = HttpsServer.create(new InetSocketAddress(InetAddress.getByAddress(new byte[] {127, 0, 0, 1}), 443), 0);
      } catch (BindException alreadyServing) {
        started = true;
        return;
      }
      File dir = new File(System.getProperty("localserver.dir", "target/localserver"));
      LocalServerData.write(dir);
      final LocalServer localServer = new LocalServer(dir);
      server.setHttpsConfigurator(new HttpsConfigurator(serverContext));
      server.setExecutor(Executors.newCachedThreadPool(runnable -> {
        Thread thread = new Thread(runnable, "LocalServer");
        thread.setDaemon(true);
        return thread;
      }));
      server.createContext("/", exchange -> {
        try {
          localServer.handle(exchange);
        } finally {
          exchange.close();
        }
      });
      // started from a daemon thread, the server's dispatcher thread is a daemon too and does not
      // keep the JVM running
      Thread starter = new Thread(server::start, "LocalServer start");
      starter.setDaemon(true);
      starter.start();
      starter.join();
      started = true;
    } catch (GeneralSecurityException | InterruptedException e) {
      throw new IOException(e);
    }
  }

  private void handle(HttpExchange exchange) throws IOException {
    String host = String.valueOf(exchange.getRequestHeaders().getFirst("Host")).replaceFirst(":\\d+$", "").toLowerCase(Locale.US);
    String path = exchange.getRequestURI().getPath();
    Map<String, String> query = parseQuery(exchange.getRequestURI().getRawQuery());
    if (host.equals("api.giphy.com") && path.matches("/v1/(stickers|gifs)/(trending|search)")) {
      send(exchange, 200, "application/json", giphy(path.endsWith("/search"), query).getBytes(StandardCharsets.UTF_8), 0);
    } else if (host.equals("image-search.example") && path.equals("/search")) {
      send(exchange, 200, "text/plain", imageSearch(query.get("q")).getBytes(StandardCharsets.UTF_8), 0);
    } else if (host.equals("maps.google.com") && path.equals("/maps/api/geocode/json")) {
      send(exchange, 200, "application/json", geocode(query.get("latlng")).getBytes(StandardCharsets.UTF_8), 0);
    } else {
      File hostDir = new File(www, host);
      File file = new File(hostDir, path);
      if (!file.isFile() || !file.getCanonicalPath().startsWith(hostDir.getCanonicalPath() + File.separator)) {
        send(exchange, 404, "text/plain", ("Not found: " + host + path).getBytes(StandardCharsets.UTF_8), 0);
        return;
      }
      send(exchange, 200, contentType(file.getName()), Files.readAllBytes(file.toPath()), file.lastModified());
    }
  }

  /**
   * Giphy's answer: search returns the GIFs of the index that share a word with the query, those
   * sharing more first; trending returns the whole index in order. offset and limit page both.
   */
  private String giphy(boolean search, Map<String, String> query) {
    List<String[]> found = search ? find(gifs, query.get("q")) : gifs;
    int offset = Math.min(parseInt(query.get("offset"), 0), found.size());
    int limit = parseInt(query.get("limit"), 25);
    List<String[]> page = found.subList(offset, Math.min(found.size(), offset + limit));

    StringBuilder json = new StringBuilder("{\"data\":[");
    for (String[] gif : page) {
      String media = "https://media.giphy.com/media/" + gif[0];
      json.append(json.charAt(json.length() - 1) == '[' ? "" : ",")
          .append("{\"type\":\"gif\",\"id\":").append(quote(gif[0]))
          .append(",\"title\":").append(quote(gif[1]))
          .append(",\"images\":{\"fixed_width_downsampled\":{\"url\":").append(quote(media + "/200w_d.gif"))
          .append(",\"width\":\"200\",\"height\":\"200\"},\"fixed_height\":{\"url\":").append(quote(media + "/200.gif"))
          .append(",\"width\":\"200\",\"height\":\"200\"}}}");
    }
    json.append("],\"pagination\":{\"total_count\":").append(found.size())
        .append(",\"count\":").append(page.size())
        .append(",\"offset\":").append(offset)
        .append("},\"meta\":{\"status\":200,\"msg\":\"OK\"}}");
    return json.toString();
  }

  /** The rows of an index (id|title) whose titles share a word with the query's, those sharing more first. */
  private static List<String[]> find(List<String[]> index, String text) {
    List<String[]> found = new ArrayList<>();
    Set<String> queryWords = words(text);
    for (int score = queryWords.size(); score > 0; score--) {
      for (String[] row : index) {
        Set<String> shared = words(row[1]);
        shared.retainAll(queryWords);
        if (shared.size() == score) {
          found.add(row);
        }
      }
    }
    return found;
  }

  /** The image search's answer: a line for each image found, its URL and its thumbnail's, tab-separated. */
  private String imageSearch(String text) {
    StringBuilder lines = new StringBuilder();
    for (String[] image : find(images, text)) {
      lines.append("https://image-search.example/images/").append(image[0]).append(".jpg\t")
          .append("https://image-search.example/thumbnails/").append(image[0]).append(".jpg\n");
    }
    return lines.toString();
  }

  /** The Google Maps answer for the place of the table nearest to "lat,lng". */
  private String geocode(String latLng) {
    String[] parts = latLng == null ? new String[0] : latLng.split(",");
    if (parts.length != 2 || places.isEmpty()) {
      return "{\"results\":[],\"status\":\"INVALID_REQUEST\"}";
    }
    double lat = Math.toRadians(Double.parseDouble(parts[0].trim()));
    double lng = Math.toRadians(Double.parseDouble(parts[1].trim()));
    String[] nearest = null;
    double nearestDistance = Double.MAX_VALUE;
    for (String[] place : places) {
      double placeLat = Math.toRadians(Double.parseDouble(place[3]));
      double placeLng = Math.toRadians(Double.parseDouble(place[4]));
      // central angle between the two points (haversine)
      double h = Math.pow(Math.sin((placeLat - lat) / 2), 2)
          + Math.cos(lat) * Math.cos(placeLat) * Math.pow(Math.sin((placeLng - lng) / 2), 2);
      double distance = 2 * Math.asin(Math.sqrt(h));
      if (distance < nearestDistance) {
        nearestDistance = distance;
        nearest = place;
      }
    }
    return "{\"results\":[{\"address_components\":["
        + "{\"long_name\":" + quote(nearest[0]) + ",\"short_name\":" + quote(nearest[0]) + ",\"types\":[\"locality\",\"political\"]},"
        + "{\"long_name\":" + quote(nearest[1]) + ",\"short_name\":" + quote(nearest[2]) + ",\"types\":[\"country\",\"political\"]}],"
        + "\"formatted_address\":" + quote(nearest[0] + ", " + nearest[1]) + ","
        + "\"geometry\":{\"location\":{\"lat\":" + nearest[3] + ",\"lng\":" + nearest[4] + "}},"
        + "\"types\":[\"locality\",\"political\"]}],\"status\":\"OK\"}";
  }

  private static void send(HttpExchange exchange, int status, String contentType, byte[] body, long lastModified) throws IOException {
    exchange.getResponseHeaders().set("Content-Type", contentType);
    if (lastModified > 0) {
      SimpleDateFormat httpDate = new SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss 'GMT'", Locale.US);
      httpDate.setTimeZone(TimeZone.getTimeZone("GMT"));
      exchange.getResponseHeaders().set("Last-Modified", httpDate.format(new Date(lastModified)));
    }
    boolean head = exchange.getRequestMethod().equals("HEAD");
    exchange.sendResponseHeaders(status, head ? -1 : body.length);
    if (!head) {
      try (OutputStream out = exchange.getResponseBody()) {
        out.write(body);
      }
    }
  }

  private static String contentType(String name) {
    String extension = name.substring(name.lastIndexOf('.') + 1).toLowerCase(Locale.US);
    switch (extension) {
      case "png": return "image/png";
      case "jpg": return "image/jpeg";
      case "gif": return "image/gif";
      case "json": case "cfg": return "application/json";
      default: return name.contains(".") ? "application/octet-stream" : "text/plain";
    }
  }

  /** The lowercase words of a text, letters and digits only. */
  private static Set<String> words(String text) {
    Set<String> words = new LinkedHashSet<>();
    if (text != null) {
      for (String word : text.toLowerCase(Locale.ROOT).split("[^\\p{L}\\p{N}]+")) {
        if (!word.isEmpty()) {
          words.add(word);
        }
      }
    }
    return words;
  }

  private static Map<String, String> parseQuery(String rawQuery) {
    Map<String, String> query = new HashMap<>();
    if (rawQuery != null) {
      for (String pair : rawQuery.split("&")) {
        int equals = pair.indexOf('=');
        if (equals > 0) {
          query.put(URLDecoder.decode(pair.substring(0, equals), StandardCharsets.UTF_8),
              URLDecoder.decode(pair.substring(equals + 1), StandardCharsets.UTF_8));
        }
      }
    }
    return query;
  }

  private static int parseInt(String value, int defaultValue) {
    try {
      return value == null ? defaultValue : Math.max(0, Integer.parseInt(value));
    } catch (NumberFormatException e) {
      return defaultValue;
    }
  }

  private static String quote(String text) {
    return "\"" + text.replace("\\", "\\\\").replace("\"", "\\\"") + "\"";
  }

  /** Lines of fields separated by '|'; blank lines and lines starting with '#' are skipped. */
  private static List<String[]> readTable(File file) throws IOException {
    List<String[]> rows = new ArrayList<>();
    for (String line : Files.readAllLines(file.toPath(), StandardCharsets.UTF_8)) {
      if (!line.isBlank() && !line.startsWith("#")) {
        rows.add(line.split("\\|"));
      }
    }
    return rows;
  }

  // The certificate

  /**
   * An RSA key made from a fixed seed and a self-signed certificate for HOST_NAMES, the same in
   * every run, so that a run can trust a server another run started.
   */
  private static KeyStore createKeyStore() throws GeneralSecurityException, IOException {
    SecureRandom seeded = SecureRandom.getInstance("SHA1PRNG");
    seeded.setSeed("ixneren local server".getBytes(StandardCharsets.US_ASCII));
    // the JDK's own generator: another provider (Robolectric's Conscrypt) may ignore the seed
    KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA", "SunRsaSign");
    generator.initialize(2048, seeded);
    KeyPair keyPair = generator.generateKeyPair();

    byte[] sha256WithRsa = der(0x30, der(0x06, bytes(0x2A, 0x86, 0x48, 0x86, 0xF7, 0x0D, 0x01, 0x01, 0x0B)), der(0x05));
    byte[] name = der(0x30, der(0x31, der(0x30, der(0x06, bytes(0x55, 0x04, 0x03)),
        der(0x0C, "ixneren local server".getBytes(StandardCharsets.UTF_8)))));
    ByteArrayOutputStream dnsNames = new ByteArrayOutputStream();
    for (String host : HOST_NAMES) {
      dnsNames.write(der(0x82, host.getBytes(StandardCharsets.US_ASCII)));
    }
    byte[] subjectAltNames = der(0x30, der(0x06, bytes(0x55, 0x1D, 0x11)), der(0x04, der(0x30, dnsNames.toByteArray())));
    byte[] tbs = der(0x30,
        der(0xA0, der(0x02, bytes(2))),
        der(0x02, bytes(1)),
        sha256WithRsa,
        name,
        der(0x30, der(0x17, "200101000000Z".getBytes(StandardCharsets.US_ASCII)),
            der(0x17, "491231235959Z".getBytes(StandardCharsets.US_ASCII))),
        name,
        keyPair.getPublic().getEncoded(),
        der(0xA3, der(0x30, subjectAltNames)));
    Signature signature = Signature.getInstance("SHA256withRSA");
    signature.initSign(keyPair.getPrivate());
    signature.update(tbs);
    byte[] signatureBits = signature.sign();
    byte[] bitString = new byte[signatureBits.length + 1];
    System.arraycopy(signatureBits, 0, bitString, 1, signatureBits.length);
    byte[] encoded = der(0x30, tbs, sha256WithRsa, der(0x03, bitString));

    Certificate certificate = CertificateFactory.getInstance("X.509", "SUN").generateCertificate(new ByteArrayInputStream(encoded));
    KeyStore keyStore = KeyStore.getInstance("PKCS12");
    keyStore.load(null, null);
    keyStore.setKeyEntry("localserver", keyPair.getPrivate(), "localserver".toCharArray(), new Certificate[] {certificate});
    return keyStore;
  }

  /** One DER element: tag, length, then the contents. */
  private static byte[] der(int tag, byte[]... contents) throws IOException {
    ByteArrayOutputStream body = new ByteArrayOutputStream();
    for (byte[] content : contents) {
      body.write(content);
    }
    ByteArrayOutputStream out = new ByteArrayOutputStream();
    out.write(tag);
    int length = body.size();
    if (length < 0x80) {
      out.write(length);
    } else {
      byte[] lengthBytes = BigInteger.valueOf(length).toByteArray();
      int skip = lengthBytes[0] == 0 ? 1 : 0;
      out.write(0x80 | (lengthBytes.length - skip));
      out.write(lengthBytes, skip, lengthBytes.length - skip);
    }
    body.writeTo(out);
    return out.toByteArray();
  }

  private static byte[] bytes(int... values) {
    byte[] bytes = new byte[values.length];
    for (int i = 0; i < values.length; i++) {
      bytes[i] = (byte) values[i];
    }
    return bytes;
  }
}
