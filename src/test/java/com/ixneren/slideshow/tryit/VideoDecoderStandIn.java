package com.ixneren.slideshow.tryit;

import android.graphics.SurfaceTexture;
import android.media.MediaCodec;
import android.media.MediaCrypto;
import android.media.MediaExtractor;
import android.media.MediaFormat;
import android.view.Surface;

import org.robolectric.annotation.ClassName;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowMediaCodec;
import org.robolectric.shadows.ShadowMediaExtractor;
import org.robolectric.shadows.ShadowSurfaceTexture;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.lang.ref.WeakReference;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The device's video decoding, which Robolectric lacks (its MediaExtractor knows no file, its
 * MediaCodec draws on no Surface). MediaExtractor (Extractor): a file's video and audio tracks with
 * the formats ffprobe reports (mime, width and height, sample rate and channels, duration, rotation
 * where the file has one), and its samples in presentation order with their times and sync flags,
 * one byte each: no picture is decoded, GL draws nothing here. MediaCodec (Codec): Robolectric's
 * codec passes the samples through; an output buffer released with render=true is a frame for the
 * SurfaceTexture the Surface was made from (Texture), whose OnFrameAvailableListener hears it as from
 * a device's decoder. robolectric.properties installs them for the tests and the start.
 */
public class VideoDecoderStandIn {
  private static final Map<String, String> MIMES = new HashMap<>();

  static {
    String[] pairs = {"h264", "video/avc", "hevc", "video/hevc", "mpeg4", "video/mp4v-es", "h263", "video/3gpp",
        "vp8", "video/x-vnd.on2.vp8", "vp9", "video/x-vnd.on2.vp9", "av1", "video/av01", "aac", "audio/mp4a-latm",
        "mp3", "audio/mpeg", "opus", "audio/opus", "amr_nb", "audio/3gpp", "amr_wb", "audio/amr-wb"};
    for (int i = 0; i < pairs.length; i += 2) {
      MIMES.put(pairs[i], pairs[i + 1]);
    }
  }

  @Implements(MediaExtractor.class)
  public static class Extractor extends ShadowMediaExtractor {
    /** Each file's samples, by track: {time in µs, flags}; read again once Robolectric's reset forgets its tracks. */
    private static final Map<DataSource, List<List<long[]>>> files = new HashMap<>();
    private List<List<long[]>> samples;
    private int[] next;
    private int selected = -1;

    @Implementation
    protected void setDataSource(String path) {
      DataSource source = DataSource.toDataSource(path);
      synchronized (files) {
        if (!ReflectionHelpers.<Map<DataSource, ?>>getStaticField(ShadowMediaExtractor.class, "tracksMap").containsKey(source)) {
          files.put(source, probe(source, new File(path)));
        }
        samples = files.get(source);
        super.setDataSource(path);
      }
      next = new int[samples.size()];
    }

    @Implementation
    protected void selectTrack(int index) {
      super.selectTrack(index);
      selected = index;
    }

    @Implementation
    protected void unselectTrack(int index) {
      super.unselectTrack(index);
      selected = -1;
    }

    private long[] sample() {
      return selected < 0 || next[selected] >= samples.get(selected).size() ? null : samples.get(selected).get(next[selected]);
    }

    @Implementation
    protected int readSampleData(ByteBuffer buffer, int offset) {
      if (sample() == null) {
        return -1;
      }
      buffer.put(offset, (byte) 0);
      return 1;
    }

    @Implementation
    protected boolean advance() {
      if (sample() == null) {
        return false;
      }
      next[selected]++;
      return sample() != null;
    }

    @Implementation
    protected long getSampleTime() {
      return sample() == null ? -1 : sample()[0];
    }

    @Implementation
    protected int getSampleFlags() {
      return sample() == null ? -1 : (int) sample()[1];
    }

    /**
     * To the sync sample at or before the time (the first one if none); SEEK_TO_NEXT_SYNC: at or after it,
     * SEEK_TO_CLOSEST_SYNC: the nearer of the two.
     */
    @Implementation
    protected void seekTo(long timeUs, int mode) {
      List<long[]> track = selected < 0 ? new ArrayList<>() : samples.get(selected);
      if (track.isEmpty()) {
        return;
      }
      int before = 0;
      int after = -1;
      for (int i = 0; i < track.size(); i++) {
        if ((track.get(i)[1] & MediaExtractor.SAMPLE_FLAG_SYNC) != 0) {
          if (track.get(i)[0] <= timeUs) {
            before = i;
          } else if (after < 0) {
            after = i;
          }
        }
      }
      boolean later = after >= 0 && (mode == MediaExtractor.SEEK_TO_NEXT_SYNC && track.get(before)[0] < timeUs
          || mode == MediaExtractor.SEEK_TO_CLOSEST_SYNC && track.get(after)[0] - timeUs < timeUs - track.get(before)[0]);
      next[selected] = later ? after : before;
    }

    /** Adds the file's video and audio tracks (addTrack) and returns their samples in presentation order. */
    private static List<List<long[]>> probe(DataSource source, File file) {
      List<List<long[]>> tracks = new ArrayList<>();
      if (!file.isFile()) {
        return tracks;
      }
      String out = TrySession.run("ffprobe", "-v", "error", "-show_entries",
          "stream=index,codec_type,codec_name,width,height,sample_rate,channels,duration:stream_tags=rotate"
              + ":stream_side_data=rotation:packet=stream_index,pts_time,flags", "-of", "compact", file.getPath());
      List<Map<String, String>> streams = new ArrayList<>();
      Map<String, List<long[]>> packets = new HashMap<>();
      for (String line : out.split("\n")) {
        Map<String, String> values = new HashMap<>();
        for (String field : line.split("\\|")) {
          String[] kv = field.split("=", 2);
          if (kv.length == 2 && !kv[1].equals("N/A")) {
            values.put(kv[0].replace("tag:", ""), kv[1]);
          }
        }
        if (line.startsWith("stream|")) {
          streams.add(values);
        } else if (line.startsWith("packet|") && values.containsKey("pts_time")) {
          packets.computeIfAbsent(values.get("stream_index"), k -> new ArrayList<>()).add(new long[] {
              Math.round(Double.parseDouble(values.get("pts_time")) * 1e6),
              values.getOrDefault("flags", "").startsWith("K") ? MediaExtractor.SAMPLE_FLAG_SYNC : 0});
        }
      }
      for (Map<String, String> s : streams) {
        String type = s.get("codec_type");
        String mime = MIMES.getOrDefault(s.get("codec_name"), type + "/" + s.get("codec_name"));
        MediaFormat format;
        if ("video".equals(type)) {
          format = MediaFormat.createVideoFormat(mime, Integer.parseInt(s.get("width")), Integer.parseInt(s.get("height")));
          // as MediaMetadataRetriever reads it (TrySession.Decoder): the display matrix turns the other way
          int rotation = s.containsKey("rotation") ? (360 - Integer.parseInt(s.get("rotation")) % 360) % 360
              : Integer.parseInt(s.getOrDefault("rotate", "0"));
          if (rotation != 0) {
            format.setInteger(MediaFormat.KEY_ROTATION, rotation);
          }
        } else if ("audio".equals(type)) {
          format = MediaFormat.createAudioFormat(mime, Integer.parseInt(s.get("sample_rate")), Integer.parseInt(s.get("channels")));
        } else {
          continue;
        }
        if (s.containsKey("duration")) {
          format.setLong(MediaFormat.KEY_DURATION, Math.round(Double.parseDouble(s.get("duration")) * 1e6));
        }
        List<long[]> track = packets.getOrDefault(s.get("index"), new ArrayList<>());
        track.sort((a, b) -> Long.compare(a[0], b[0]));
        addTrack(source, format, new byte[track.size()]);
        tracks.add(track);
      }
      return tracks;
    }
  }

  @Implements(MediaCodec.class)
  public static class Codec extends ShadowMediaCodec {
    private Surface surface;

    @Implementation(minSdk = 27)
    protected void native_configure(String[] keys, Object[] values, Surface surface, MediaCrypto crypto,
        @ClassName("android.os.IHwBinder") Object descramblerBinder, int flags) {
      super.native_configure(keys, values, surface, crypto, descramblerBinder, flags);
      this.surface = surface;
    }

    @Implementation
    protected void releaseOutputBuffer(int index, boolean render) {
      super.releaseOutputBuffer(index, render);
      // a Surface made from a SurfaceTexture carries the texture's name
      WeakReference<SurfaceTexture> texture = surface == null ? null
          : Texture.textures.get(ReflectionHelpers.<String>getField(surface, "mName"));
      if (render && texture != null) {
        // what the native side calls when a frame reaches the texture's queue
        ReflectionHelpers.callStaticMethod(SurfaceTexture.class, "postEventFromNative",
            ReflectionHelpers.ClassParameter.from(WeakReference.class, texture));
      }
    }
  }

  /** The SurfaceTextures a decoder can draw on, by name, as their native side keeps them until released. */
  @Implements(SurfaceTexture.class)
  public static class Texture extends ShadowSurfaceTexture {
    private static final Map<String, WeakReference<SurfaceTexture>> textures = new ConcurrentHashMap<>();
    @RealObject private SurfaceTexture texture;

    @Implementation
    protected void nativeInit(boolean isDetached, int texName, boolean singleBufferMode, WeakReference<SurfaceTexture> weakSelf) {
      textures.put(String.valueOf(weakSelf.get()), weakSelf);
    }

    @Implementation
    protected void nativeRelease() {
      textures.remove(String.valueOf(texture));
    }
  }
}
