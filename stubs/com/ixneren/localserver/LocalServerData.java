// The data of LocalServer (which stands in for the app's download servers), written at its start so
// that no binary file is kept in the tree: under www/ a folder per host name holding the files as
// the app reads them (pack archives and previews, remote-config files, the house-ads configuration
// with its offer images, quiz and spot-the-difference levels with their images, font samples, GIF
// files, image search's images and thumbnails), beside it the GIF index (gifs.txt), the image index
// (images.txt) and the table of places (places.txt). Images are drawn with Java2D, GIFs written by
// ImageIO, the sound is a synthesized WAV (its preview an MP3 that ffmpeg encodes from it), the
// pack's font a copy of a DejaVu font (fonts-dejavu-core), and the font samples follow
// src/main/assets/dynamic_fonts.json.
package com.ixneren.localserver;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.Polygon;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.imageio.IIOImage;
import javax.imageio.ImageIO;
import javax.imageio.ImageTypeSpecifier;
import javax.imageio.ImageWriter;
import javax.imageio.metadata.IIOMetadata;
import javax.imageio.metadata.IIOMetadataNode;
import javax.imageio.stream.ImageOutputStream;

final class LocalServerData {
  private static final String REMOTE_CONFIG =
      "# Remote configuration of the app, one key=value a line\n"
      + "quizzes_new_json_filename=quizzes.json\n"
      + "diffgame_json_filename=diffgames.json\n"
      + "drawer_order2=.pcm,.fc,.fc2,.vcm,.fe,.tf,com.ixneren.photoeditor\n"
      + "googleMapDecodingAllowed=true\n";

  private static final String ADS_HOST = "https://d3en3ijevlaunf.cloudfront.net/images/";

  private static final String ADS_CONFIG = "{\n"
      + "  \"offers\": [\n"
      + "    {\"id\": \".facechanger\", \"title\": \"Face Changer\", \"description\": \"Swap faces in your photos\",\n"
      + "     \"localizedTitle\": {\"es\": \"Cambia caras\"}, \"isFree\": true,\n"
      + "     \"imageUrl\": \"" + ADS_HOST + "facechanger.png\", \"menuIconUrl\": \"" + ADS_HOST + "facechanger_icon.png\",\n"
      + "     \"fullScreenUrl\": \"" + ADS_HOST + "facechanger_fs.jpg\"},\n"
      + "    {\"id\": \"com.ixneren.photoeditor\", \"title\": \"Photo Editor\", \"description\": \"Filters, frames and text\",\n"
      + "     \"isFree\": true, \"imageUrl\": \"" + ADS_HOST + "photoeditor.png\",\n"
      + "     \"menuIconUrl\": \"" + ADS_HOST + "photoeditor_icon.png\"}\n"
      + "  ],\n"
      + "  \"offerwalls\": [{\"name\": \"main\", \"offerIds\": [\".facechanger\", \"com.ixneren.photoeditor\"]}],\n"
      + "  \"defaultPolicy\": {\"offerwallName\": \"main\", \"fullscreenOfferIds\": [\".facechanger\"]}\n"
      + "}\n";

  private static final String QUIZZES = "{\"quizzes\": [\n"
      + "  {\"quizId\": \"shapes\", \"title\": {\"en\": \"Shapes\", \"es\": \"Formas\"}, \"priority\": 100, \"questions\": [\n"
      + "    {\"imageUrl\": \"quiz/star_q.jpg\",\n"
      + "     \"correctAnswer\": {\"imageUrl\": \"quiz/star.jpg\", \"text\": {\"en\": \"Star\", \"es\": \"Estrella\"}, \"centerX\": 0.5, \"centerY\": 0.2, \"scale\": 3},\n"
      + "     \"wrongAnswers\": [{\"en\": \"Heart\", \"es\": \"Coraz\u00f3n\"}, {\"en\": \"Triangle\", \"es\": \"Tri\u00e1ngulo\"}, {\"en\": \"Moon\", \"es\": \"Luna\"}]},\n"
      + "    {\"imageUrl\": \"quiz/heart_q.jpg\",\n"
      + "     \"correctAnswer\": {\"imageUrl\": \"quiz/heart.jpg\", \"text\": {\"en\": \"Heart\", \"es\": \"Coraz\u00f3n\"}, \"centerX\": 0.5, \"centerY\": 0.75, \"scale\": 3},\n"
      + "     \"wrongAnswers\": [{\"en\": \"Star\", \"es\": \"Estrella\"}, {\"en\": \"Triangle\", \"es\": \"Tri\u00e1ngulo\"}, {\"en\": \"Moon\", \"es\": \"Luna\"}]}\n"
      + "  ]}\n"
      + "],\"_eof\":\"eof\"}\n";

  private static final String DIFF_GAMES = "{\"diffGames\": [\n"
      + "  {\"levelId\": \"garden\", \"imageUrls\": [\"diffgame/garden_a.jpg\", \"diffgame/garden_b.jpg\"],\n"
      + "   \"diffPoints\": [{\"id\": \"sun\", \"x\": 0.15, \"y\": 0.2}, {\"id\": \"door\", \"x\": 0.5, \"y\": 0.7},"
      + " {\"id\": \"window\", \"x\": 0.5875, \"y\": 0.4833}],\n"
      + "   \"availableTimeInSeconds\": 60, \"priority\": 1}\n"
      + "],\"_eof\":\"eof\"}\n";

  /** id|title: the GIFs that the Giphy stand-in finds by the words of their titles. */
  private static final String GIFS = "# id|title\n"
      + "cat01|happy cat\n"
      + "cat02|sleeping cat\n"
      + "dog01|happy dog dancing\n"
      + "cake01|birthday cake\n"
      + "balloons01|happy birthday balloons\n"
      + "heart01|red heart love\n"
      + "snow01|winter snow\n"
      + "sun01|sunny summer beach\n";

  /** id|title: the images that the image search finds by the words of their titles. */
  private static final String IMAGES = "# id|title\n"
      + "cat_sofa|cat on a sofa\n"
      + "cat_black|black cat\n"
      + "dog_beach|dog on the beach\n"
      + "beach_sunset|beach sunset\n"
      + "mountain_lake|mountain lake\n"
      + "birthday_cake|birthday cake\n";

  /** name|country|country code|latitude|longitude: the places the geocoder stand-in knows. */
  private static final String PLACES = "# name|country|country code|latitude|longitude\n"
      + "Paris|France|FR|48.8566|2.3522\n"
      + "London|United Kingdom|GB|51.5074|-0.1278\n"
      + "Madrid|Spain|ES|40.4168|-3.7038\n"
      + "Barcelona|Spain|ES|41.3874|2.1686\n"
      + "Rome|Italy|IT|41.9028|12.4964\n"
      + "Berlin|Germany|DE|52.52|13.405\n"
      + "New York|United States|US|40.7128|-74.006\n"
      + "San Francisco|United States|US|37.7749|-122.4194\n"
      + "Tokyo|Japan|JP|35.6762|139.6503\n"
      + "Sydney|Australia|AU|-33.8688|151.2093\n"
      + "Rio de Janeiro|Brazil|BR|-22.9068|-43.1729\n";

  private LocalServerData() {
  }

  static void write(File dir) throws IOException {
    System.setProperty("java.awt.headless", "true");
    File www = new File(dir, "www");
    writeText(new File(dir, "gifs.txt"), GIFS);
    writeText(new File(dir, "images.txt"), IMAGES);
    writeText(new File(dir, "places.txt"), PLACES);

    // content packs (assets/catalog.json): party_fonts holds a sticker, a sound and a font; usa_content
    // the pictures of two transitions
    Map<String, byte[]> party = new LinkedHashMap<>();
    party.put("stickers/party_balloon.png", png(balloon(128)));
    party.put("sounds/party_horn.wav", hornWav());
    party.put("fonts/party.ttf", Files.readAllBytes(new File("/usr/share/fonts/truetype/dejavu/DejaVuSerif-Bold.ttf").toPath()));
    write(new File(www, "content.example/party_fonts.czip"), czip(party));
    write(new File(www, "content.example/party_fonts_preview.jpg"), jpg(preview(balloon(96), "Party")));
    // the preview the sound picker streams of each pack sound: preview_<id without extension>.mp3
    write(new File(www, "content.example/preview_party_horn.mp3"), mp3(party.get("sounds/party_horn.wav")));
    Map<String, byte[]> winter = new LinkedHashMap<>();
    winter.put("stickers/christmas_snowflake.png", png(snowflake(128)));
    winter.put("stickers/christmas_ornament.png", png(ornament(128)));
    write(new File(www, "content.example/winter_stickers.czip"), czip(winter));
    write(new File(www, "content.example/winter_stickers_preview.jpg"), jpg(preview(snowflake(96), "Winter")));
    Map<String, byte[]> usa = new LinkedHashMap<>();
    usa.put("photos/usa_content_flag.png", png(quizImage(new Color(0xB71C1C), star(150, 150, 120, 50))));
    usa.put("photos/usa_content_fourth_july.png", png(quizImage(new Color(0x1A237E), star(150, 150, 120, 50))));
    write(new File(www, "content.example/usa_content.czip"), czip(usa));

    // remote config: <host>/<app package>
    writeText(new File(www, "remote-config.example/com.ixneren.slideshow"),
        REMOTE_CONFIG + "ixnerenAds_minTimeBetweenDisplay=7200000\n");
    writeText(new File(www, "remote-config-test.example/com.ixneren.slideshow"),
        REMOTE_CONFIG + "ixnerenAds_minTimeBetweenDisplay=60000\n");

    // house ads, and their test twin
    writeText(new File(www, "d3en3ijevlaunf.cloudfront.net/ads_v8.cfg"), ADS_CONFIG);
    writeText(new File(www, "s3.amazonaws.com/ixneren-ads-test/ads_v8.cfg"), ADS_CONFIG);
    File adImages = new File(www, "d3en3ijevlaunf.cloudfront.net/images");
    write(new File(adImages, "facechanger.png"), png(banner(new Color(0x3F51B5), "Face Changer")));
    write(new File(adImages, "facechanger_icon.png"), png(icon(new Color(0x3F51B5), "FC")));
    write(new File(adImages, "facechanger_fs.jpg"), jpg(banner(new Color(0x3F51B5), "Face Changer")));
    write(new File(adImages, "photoeditor.png"), png(banner(new Color(0x009688), "Photo Editor")));
    write(new File(adImages, "photoeditor_icon.png"), png(icon(new Color(0x009688), "PE")));

    // quiz levels: the question image is the answer image enlarged 3 times around its center
    writeText(new File(www, "cdn.example/quizzes.json"), QUIZZES);
    BufferedImage star = quizImage(new Color(0xFFC107), star(150, 150, 120, 50));
    BufferedImage heart = quizImage(new Color(0xE91E63), heart(150, 150, 110));
    write(new File(www, "cdn.example/quiz/star.jpg"), jpg(star));
    write(new File(www, "cdn.example/quiz/star_q.jpg"), jpg(closeUp(star, 0.5, 0.2, 3)));
    write(new File(www, "cdn.example/quiz/heart.jpg"), jpg(heart));
    write(new File(www, "cdn.example/quiz/heart_q.jpg"), jpg(closeUp(heart, 0.5, 0.75, 3)));

    // spot-the-difference levels: the second image lacks the sun and the window, and has a red door
    writeText(new File(www, "assets.example/diffgames.json"), DIFF_GAMES);
    write(new File(www, "assets.example/diffgame/garden_a.jpg"), jpg(garden(false)));
    write(new File(www, "assets.example/diffgame/garden_b.jpg"), jpg(garden(true)));

    // font samples: sample_fonts/<subset>/<Family_Name>.png for each family of the app's list
    String fontList = new String(Files.readAllBytes(new File("src/main/assets/dynamic_fonts.json").toPath()), StandardCharsets.UTF_8);
    Matcher family = Pattern.compile("\"family\"\\s*:\\s*\"([^\"]+)\"\\s*,\\s*\"subsets\"\\s*:\\s*\\[([^\\]]*)\\]").matcher(fontList);
    while (family.find()) {
      byte[] sample = png(fontSample(family.group(1)));
      for (String subset : family.group(2).replace("\"", "").split(",")) {
        write(new File(www, "fonts-cdn.example/sample_fonts/" + subset.trim() + "/" + family.group(1).replace(' ', '_') + ".png"), sample);
      }
    }

    // GIFs of the index, at the two sizes Giphy names
    for (String line : GIFS.split("\n")) {
      if (!line.startsWith("#")) {
        String[] gif = line.split("\\|");
        byte[] animation = gif(gif[0], gif[1]);
        // Both names get the same bytes: one 100×100 four-frame animation built by gif(). On Giphy
        // the two names are different renditions: 200.gif is scaled to 200 pixels high, and
        // 200w_d.gif is a downsampled version 200 pixels wide. Code that reads the size from the
        // file name will find neither dimension here.
        write(new File(www, "media.giphy.com/media/" + gif[0] + "/200w_d.gif"), animation);
        write(new File(www, "media.giphy.com/media/" + gif[0] + "/200.gif"), animation);
      }
    }

    // image search: each image of the index, its title on a colour, served as its own thumbnail too
    for (String line : IMAGES.split("\n")) {
      if (!line.startsWith("#")) {
        String[] image = line.split("\\|");
        byte[] jpg = jpg(picture(Color.getHSBColor((image[0].hashCode() & 0xff) / 255f, 0.6f, 0.7f), image[1]));
        write(new File(www, "image-search.example/images/" + image[0] + ".jpg"), jpg);
        write(new File(www, "image-search.example/thumbnails/" + image[0] + ".jpg"), jpg);
      }
    }
  }

  // Files

  private static void write(File file, byte[] content) throws IOException {
    file.getParentFile().mkdirs();
    Files.write(file.toPath(), content);
  }

  private static void writeText(File file, String text) throws IOException {
    write(file, text.getBytes(StandardCharsets.UTF_8));
  }

  /** A checksummed zip: the 32 hex digits of the MD5 of the zip, then the zip. */
  private static byte[] czip(Map<String, byte[]> entries) throws IOException {
    ByteArrayOutputStream zip = new ByteArrayOutputStream();
    try (ZipOutputStream out = new ZipOutputStream(zip)) {
      for (Map.Entry<String, byte[]> entry : entries.entrySet()) {
        ZipEntry zipEntry = new ZipEntry(entry.getKey());
        zipEntry.setTime(1577836800000L);
        out.putNextEntry(zipEntry);
        out.write(entry.getValue());
        out.closeEntry();
      }
    }
    byte[] body = zip.toByteArray();
    StringBuilder md5 = new StringBuilder();
    try {
      for (byte b : MessageDigest.getInstance("MD5").digest(body)) {
        md5.append(String.format("%02x", b));
      }
    } catch (NoSuchAlgorithmException e) {
      throw new IOException(e);
    }
    ByteArrayOutputStream czip = new ByteArrayOutputStream();
    czip.write(md5.toString().getBytes(StandardCharsets.US_ASCII));
    czip.write(body);
    return czip.toByteArray();
  }

  private static byte[] png(BufferedImage image) throws IOException {
    ByteArrayOutputStream out = new ByteArrayOutputStream();
    ImageIO.write(image, "png", out);
    return out.toByteArray();
  }

  private static byte[] jpg(BufferedImage image) throws IOException {
    BufferedImage rgb = new BufferedImage(image.getWidth(), image.getHeight(), BufferedImage.TYPE_INT_RGB);
    Graphics2D g = rgb.createGraphics();
    g.setColor(Color.WHITE);
    g.fillRect(0, 0, rgb.getWidth(), rgb.getHeight());
    g.drawImage(image, 0, 0, null);
    g.dispose();
    ByteArrayOutputStream out = new ByteArrayOutputStream();
    ImageIO.write(rgb, "jpg", out);
    return out.toByteArray();
  }

  /** The sound encoded as an MP3 by ffmpeg. */
  private static byte[] mp3(byte[] sound) throws IOException {
    File in = File.createTempFile("localserver", ".wav");
    File out = File.createTempFile("localserver", ".mp3");
    try {
      Files.write(in.toPath(), sound);
      Process ffmpeg = new ProcessBuilder("ffmpeg", "-nostdin", "-v", "error", "-y", "-i", in.getPath(), "-f", "mp3", out.getPath())
          .redirectOutput(ProcessBuilder.Redirect.DISCARD).redirectError(ProcessBuilder.Redirect.INHERIT).start();
      if (ffmpeg.waitFor() != 0) {
        throw new IOException("ffmpeg could not encode the MP3");
      }
      return Files.readAllBytes(out.toPath());
    } catch (InterruptedException e) {
      throw new IOException(e);
    } finally {
      in.delete();
      out.delete();
    }
  }

  /** An animated GIF of 4 frames, 200 ms each, looping: a ball bouncing over the title. */
  private static byte[] gif(String id, String title) throws IOException {
    ImageWriter writer = ImageIO.getImageWritersByFormatName("gif").next();
    ByteArrayOutputStream bytes = new ByteArrayOutputStream();
    try (ImageOutputStream out = ImageIO.createImageOutputStream(bytes)) {
      writer.setOutput(out);
      writer.prepareWriteSequence(null);
      Color color = Color.getHSBColor((id.hashCode() & 0xff) / 255f, 0.7f, 0.9f);
      for (int frame = 0; frame < 4; frame++) {
        BufferedImage image = new BufferedImage(100, 100, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = canvas(image, Color.WHITE);
        g.setColor(color);
        g.fillOval(35, 10 + 12 * (frame < 2 ? frame : 4 - frame), 30, 30);
        g.setColor(Color.DARK_GRAY);
        g.setFont(new Font(Font.SANS_SERIF, Font.BOLD, 11));
        g.drawString(title, Math.max(2, 50 - g.getFontMetrics().stringWidth(title) / 2), 90);
        g.dispose();

        IIOMetadata metadata = writer.getDefaultImageMetadata(ImageTypeSpecifier.createFromRenderedImage(image), null);
        String format = metadata.getNativeMetadataFormatName();
        IIOMetadataNode root = (IIOMetadataNode) metadata.getAsTree(format);
        IIOMetadataNode control = new IIOMetadataNode("GraphicControlExtension");
        control.setAttribute("disposalMethod", "none");
        control.setAttribute("userInputFlag", "FALSE");
        control.setAttribute("transparentColorFlag", "FALSE");
        control.setAttribute("delayTime", "20");
        control.setAttribute("transparentColorIndex", "0");
        root.appendChild(control);
        if (frame == 0) {
          IIOMetadataNode loop = new IIOMetadataNode("ApplicationExtension");
          loop.setAttribute("applicationID", "NETSCAPE");
          loop.setAttribute("authenticationCode", "2.0");
          loop.setUserObject(new byte[] {1, 0, 0});
          IIOMetadataNode extensions = new IIOMetadataNode("ApplicationExtensions");
          extensions.appendChild(loop);
          root.appendChild(extensions);
        }
        metadata.setFromTree(format, root);
        writer.writeToSequence(new IIOImage(image, null, metadata), null);
      }
      writer.endWriteSequence();
    } finally {
      writer.dispose();
    }
    return bytes.toByteArray();
  }

  /** 0.6 s of a rising tone, 22050 Hz, 16-bit mono PCM. */
  private static byte[] hornWav() throws IOException {
    int rate = 22050;
    int samples = rate * 6 / 10;
    ByteArrayOutputStream bytes = new ByteArrayOutputStream();
    DataOutputStream out = new DataOutputStream(bytes);
    out.writeBytes("RIFF");
    out.writeInt(Integer.reverseBytes(36 + samples * 2));
    out.writeBytes("WAVEfmt ");
    out.writeInt(Integer.reverseBytes(16));
    out.writeShort(Short.reverseBytes((short) 1));
    out.writeShort(Short.reverseBytes((short) 1));
    out.writeInt(Integer.reverseBytes(rate));
    out.writeInt(Integer.reverseBytes(rate * 2));
    out.writeShort(Short.reverseBytes((short) 2));
    out.writeShort(Short.reverseBytes((short) 16));
    out.writeBytes("data");
    out.writeInt(Integer.reverseBytes(samples * 2));
    double phase = 0;
    for (int i = 0; i < samples; i++) {
      phase += 2 * Math.PI * (440 + 440.0 * i / samples) / rate;
      out.writeShort(Short.reverseBytes((short) (Math.sin(phase) * 12000)));
    }
    return bytes.toByteArray();
  }

  // Drawings

  private static Graphics2D canvas(BufferedImage image, Color background) {
    Graphics2D g = image.createGraphics();
    g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
    g.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_ON);
    if (background != null) {
      g.setColor(background);
      g.fillRect(0, 0, image.getWidth(), image.getHeight());
    }
    return g;
  }

  private static BufferedImage balloon(int size) {
    BufferedImage image = new BufferedImage(size, size, BufferedImage.TYPE_INT_ARGB);
    Graphics2D g = canvas(image, null);
    g.setColor(Color.DARK_GRAY);
    g.drawLine(size / 2, size * 3 / 4, size / 2, size - 1);
    g.setColor(new Color(0xE53935));
    g.fillOval(size / 5, 0, size * 3 / 5, size * 3 / 4);
    g.dispose();
    return image;
  }

  private static BufferedImage snowflake(int size) {
    BufferedImage image = new BufferedImage(size, size, BufferedImage.TYPE_INT_ARGB);
    Graphics2D g = canvas(image, null);
    g.setColor(new Color(0x4FC3F7));
    g.setStroke(new BasicStroke(size / 16f, BasicStroke.CAP_ROUND, BasicStroke.JOIN_ROUND));
    for (int i = 0; i < 6; i++) {
      double angle = Math.PI * i / 3;
      g.drawLine(size / 2, size / 2, (int) (size / 2 + Math.cos(angle) * size * 0.45), (int) (size / 2 + Math.sin(angle) * size * 0.45));
    }
    g.dispose();
    return image;
  }

  private static BufferedImage ornament(int size) {
    BufferedImage image = new BufferedImage(size, size, BufferedImage.TYPE_INT_ARGB);
    Graphics2D g = canvas(image, null);
    g.setColor(new Color(0xFFD54F));
    g.fillRect(size * 2 / 5, 0, size / 5, size / 6);
    g.setColor(new Color(0xC62828));
    g.fillOval(size / 10, size / 8, size * 4 / 5, size * 4 / 5);
    g.dispose();
    return image;
  }

  private static BufferedImage preview(BufferedImage sticker, String title) {
    BufferedImage image = new BufferedImage(320, 160, BufferedImage.TYPE_INT_RGB);
    Graphics2D g = canvas(image, new Color(0xFFF8E1));
    g.drawImage(sticker, 24, 32, null);
    g.setColor(Color.DARK_GRAY);
    g.setFont(new Font(Font.SERIF, Font.BOLD, 40));
    g.drawString(title, 140, 95);
    g.dispose();
    return image;
  }

  private static BufferedImage banner(Color color, String title) {
    BufferedImage image = new BufferedImage(480, 240, BufferedImage.TYPE_INT_ARGB);
    Graphics2D g = canvas(image, color);
    g.setColor(Color.WHITE);
    g.setFont(new Font(Font.SANS_SERIF, Font.BOLD, 44));
    g.drawString(title, 24, 136);
    g.dispose();
    return image;
  }

  private static BufferedImage picture(Color color, String title) {
    BufferedImage image = new BufferedImage(320, 320, BufferedImage.TYPE_INT_RGB);
    Graphics2D g = canvas(image, color);
    g.setColor(Color.WHITE);
    g.setFont(new Font(Font.SANS_SERIF, Font.BOLD, 28));
    g.drawString(title, 160 - g.getFontMetrics().stringWidth(title) / 2, 170);
    g.dispose();
    return image;
  }

  private static BufferedImage icon(Color color, String letters) {
    BufferedImage image = new BufferedImage(96, 96, BufferedImage.TYPE_INT_ARGB);
    Graphics2D g = canvas(image, null);
    g.setColor(color);
    g.fillRoundRect(0, 0, 96, 96, 24, 24);
    g.setColor(Color.WHITE);
    g.setFont(new Font(Font.SANS_SERIF, Font.BOLD, 36));
    g.drawString(letters, 48 - g.getFontMetrics().stringWidth(letters) / 2, 61);
    g.dispose();
    return image;
  }

  private static Polygon star(int cx, int cy, int outer, int inner) {
    Polygon star = new Polygon();
    for (int i = 0; i < 10; i++) {
      double angle = -Math.PI / 2 + Math.PI * i / 5;
      int radius = i % 2 == 0 ? outer : inner;
      star.addPoint((int) (cx + Math.cos(angle) * radius), (int) (cy + Math.sin(angle) * radius));
    }
    return star;
  }

  private static Polygon heart(int cx, int cy, int size) {
    Polygon heart = new Polygon();
    for (int i = 0; i < 64; i++) {
      double t = 2 * Math.PI * i / 64;
      double x = 16 * Math.pow(Math.sin(t), 3);
      double y = 13 * Math.cos(t) - 5 * Math.cos(2 * t) - 2 * Math.cos(3 * t) - Math.cos(4 * t);
      heart.addPoint((int) (cx + x * size / 17), (int) (cy - y * size / 17));
    }
    return heart;
  }

  private static BufferedImage quizImage(Color color, Polygon shape) {
    BufferedImage image = new BufferedImage(300, 300, BufferedImage.TYPE_INT_RGB);
    Graphics2D g = canvas(image, new Color(0xE3F2FD));
    g.setColor(color);
    g.fillPolygon(shape);
    g.dispose();
    return image;
  }

  /** The image enlarged scale times around (centerX, centerY), fractions of its size. */
  private static BufferedImage closeUp(BufferedImage image, double centerX, double centerY, double scale) {
    BufferedImage closeUp = new BufferedImage(image.getWidth(), image.getHeight(), BufferedImage.TYPE_INT_RGB);
    Graphics2D g = canvas(closeUp, null);
    g.translate(image.getWidth() / 2.0, image.getHeight() / 2.0);
    g.scale(scale, scale);
    g.translate(-centerX * image.getWidth(), -centerY * image.getHeight());
    g.drawImage(image, 0, 0, null);
    g.dispose();
    return closeUp;
  }

  /** A house in a garden; the changed one lacks the sun and the window, and has a red door. */
  private static BufferedImage garden(boolean changed) {
    BufferedImage image = new BufferedImage(400, 300, BufferedImage.TYPE_INT_RGB);
    Graphics2D g = canvas(image, new Color(0x90CAF9));
    g.setColor(new Color(0x66BB6A));
    g.fillRect(0, 180, 400, 120);
    if (!changed) {
      g.setColor(new Color(0xFFEB3B));
      g.fillOval(35, 35, 50, 50);
    }
    g.setColor(new Color(0xBCAAA4));
    g.fillRect(140, 120, 120, 110);
    g.setColor(new Color(0x8D6E63));
    g.fillPolygon(new int[] {130, 200, 270}, new int[] {120, 60, 120}, 3);
    g.setColor(changed ? new Color(0xD32F2F) : new Color(0x5D4037));
    g.fillRect(185, 175, 30, 55);
    if (!changed) {
      g.setColor(new Color(0xFFF9C4));
      g.fillRect(220, 130, 30, 30);
    }
    for (int i = 0; i < 3; i++) {
      g.setColor(new Color(0xF06292));
      g.fillOval(300 + 20 * i, 245, 16, 16);
    }
    g.dispose();
    return image;
  }

  private static BufferedImage fontSample(String familyName) {
    BufferedImage image = new BufferedImage(480, 96, BufferedImage.TYPE_INT_ARGB);
    Graphics2D g = canvas(image, null);
    g.setColor(Color.BLACK);
    g.setFont(new Font(Font.SERIF, Font.PLAIN, 48));
    g.drawString(familyName, 8, 64);
    g.dispose();
    return image;
  }
}
