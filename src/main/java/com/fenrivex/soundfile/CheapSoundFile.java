package com.fenrivex.soundfile;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Locale;

/**
 * Reads an audio file cheaply into frames: it parses the file's frames without decoding them, and
 * takes a gain per frame for the waveform. MP3 frames give the global gain of their side info, AAC
 * frames in an MP4 container (m4a) the global gain of their first channel, and PCM WAV files the
 * root mean square of each run of 1024 samples.
 */
public class CheapSoundFile
{
  /**
   * Told how far the reading got; returning false stops it.
   */
  public interface ProgressListener
  {
    boolean onProgress(double fractionComplete);
  }

  private static final String[] EXTENSIONS = {"mp3", "wav", "m4a"};
  private static final String[] MIME_TYPES = {"audio/mpeg", "audio/wav", "audio/x-wav", "audio/mp4", "audio/x-m4a"};

  private static final int[] MP3_BITRATES_V1 = {0, 32, 40, 48, 56, 64, 80, 96, 112, 128, 160, 192, 224, 256, 320};
  private static final int[] MP3_BITRATES_V2 = {0, 8, 16, 24, 32, 40, 48, 56, 64, 80, 96, 112, 128, 144, 160};
  private static final int[] MP3_SAMPLE_RATES = {44100, 48000, 32000};
  private static final int WAV_SAMPLES_PER_FRAME = 1024;

  private final String filetype;
  private final byte[] data;
  private final ProgressListener listener;
  private int sampleRate;
  private int samplesPerFrame;
  private int numFrames;
  private int[] frameGains = new int[64];
  /**
   * Byte offset of each frame in the file, or null where a frame can't be played on its own.
   */
  private int[] frameOffsets;

  /**
   * The extensions this class reads, without their dot.
   */
  public static String[] getSupportedExtensions()
  {
    return EXTENSIONS.clone();
  }

  /**
   * The mime types of the files this class reads.
   */
  public static String[] getSupportedMimeTypes()
  {
    return MIME_TYPES.clone();
  }

  /**
   * Reads the file; returns null when its extension is none of {@link #getSupportedExtensions()}.
   */
  public static CheapSoundFile create(String path, ProgressListener listener) throws IOException
  {
    String name = new File(path).getName();
    String extension = name.substring(name.lastIndexOf('.') + 1).toLowerCase(Locale.US);
    if (!extension.equals("mp3") && !extension.equals("wav") && !extension.equals("m4a")) {
      return null;
    }
    CheapSoundFile soundFile = new CheapSoundFile(extension.toUpperCase(Locale.US), readFile(path), listener);
    if (extension.equals("mp3")) {
      soundFile.readMp3();
    } else if (extension.equals("wav")) {
      soundFile.readWav();
    } else {
      soundFile.readMp4();
    }
    if (soundFile.numFrames == 0) {
      throw new IOException("No audio frames in " + path);
    }
    return soundFile;
  }

  private CheapSoundFile(String filetype, byte[] data, ProgressListener listener)
  {
    this.filetype = filetype;
    this.data = data;
    this.listener = listener;
  }

  public String getFiletype()
  {
    return filetype;
  }

  public int getSampleRate()
  {
    return sampleRate;
  }

  public int getSamplesPerFrame()
  {
    return samplesPerFrame;
  }

  public int getNumFrames()
  {
    return numFrames;
  }

  public int[] getFrameGains()
  {
    return frameGains;
  }

  /**
   * Average bitrate in kbps over the whole file.
   */
  public int getAvgBitrate()
  {
    double seconds = (double) numFrames * samplesPerFrame / sampleRate;
    return (int) (data.length * 8 / seconds / 1000);
  }

  /**
   * The byte offset where the given frame starts (the file length past the last frame), or -1
   * when the file's frames can't be played from an offset (only MP3 frames can).
   */
  public int getByteOffsetForFrame(int frame)
  {
    if (frameOffsets == null || frame < 0) {
      return -1;
    }
    return frame < numFrames ? frameOffsets[frame] : data.length;
  }

  private static byte[] readFile(String path) throws IOException
  {
    File file = new File(path);
    byte[] bytes = new byte[(int) file.length()];
    InputStream in = new FileInputStream(file);
    try {
      int read = 0;
      while (read < bytes.length) {
        int n = in.read(bytes, read, bytes.length - read);
        if (n < 0) {
          throw new IOException("Unexpected end of " + path);
        }
        read += n;
      }
    } finally {
      in.close();
    }
    return bytes;
  }

  /**
   * Adds a frame; returns false when the listener asks to stop.
   */
  private boolean addFrame(int gain, int offset)
  {
    if (numFrames == frameGains.length) {
      frameGains = java.util.Arrays.copyOf(frameGains, numFrames * 2);
      if (frameOffsets != null) {
        frameOffsets = java.util.Arrays.copyOf(frameOffsets, numFrames * 2);
      }
    }
    frameGains[numFrames] = gain;
    if (frameOffsets != null) {
      frameOffsets[numFrames] = offset;
    }
    numFrames++;
    if (listener != null && numFrames % 100 == 0) {
      return listener.onProgress((double) offset / data.length);
    }
    return true;
  }

  private void readMp3()
  {
    frameOffsets = new int[frameGains.length];
    int pos = 0;
    // An ID3v2 tag: "ID3", version, flags and a size of four 7-bit bytes.
    if (data.length > 10 && data[0] == 'I' && data[1] == 'D' && data[2] == '3') {
      pos = 10 + ((data[6] & 0x7f) << 21 | (data[7] & 0x7f) << 14 | (data[8] & 0x7f) << 7 | (data[9] & 0x7f));
      if ((data[5] & 0x10) != 0) {
        pos += 10;
      }
    }
    while (pos + 4 <= data.length) {
      int b1 = data[pos + 1] & 0xff;
      int b2 = data[pos + 2] & 0xff;
      int version = (b1 >> 3) & 3;
      int bitrateIndex = b2 >> 4;
      int rateIndex = (b2 >> 2) & 3;
      // Syncs on 11 set bits of a Layer III header with a known bitrate and sample rate.
      if ((data[pos] & 0xff) != 0xff || (b1 & 0xe0) != 0xe0 || version == 1 || ((b1 >> 1) & 3) != 1
          || bitrateIndex == 0 || bitrateIndex == 15 || rateIndex == 3) {
        pos++;
        continue;
      }
      boolean mpeg1 = version == 3;
      int bitrate = (mpeg1 ? MP3_BITRATES_V1 : MP3_BITRATES_V2)[bitrateIndex] * 1000;
      int rate = MP3_SAMPLE_RATES[rateIndex] >> (mpeg1 ? 0 : (version == 2 ? 1 : 2));
      int frameLength = (mpeg1 ? 144 : 72) * bitrate / rate + ((b2 >> 1) & 1);
      if (pos + frameLength > data.length) {
        break;
      }
      sampleRate = rate;
      samplesPerFrame = mpeg1 ? 1152 : 576;
      int channels = ((data[pos + 3] & 0xff) >> 6) == 3 ? 1 : 2;

      // Side info: main_data_begin and private bits (and scfsi in MPEG-1), then a block per
      // granule and channel that starts with part2_3_length(12), big_values(9), global_gain(8).
      BitReader bits = new BitReader(data, pos + 4 + ((b1 & 1) == 0 ? 2 : 0));
      int granules;
      int blockBits;
      if (mpeg1) {
        bits.skip(9 + (channels == 1 ? 5 : 3) + 4 * channels);
        granules = 2;
        blockBits = 59;
      } else {
        bits.skip(8 + (channels == 1 ? 1 : 2));
        granules = 1;
        blockBits = 63;
      }
      // A granule without coded bits is silent whatever its gain says.
      int gain = 0;
      for (int i = 0; i < granules * channels; i++) {
        int codedBits = bits.read(12);
        bits.skip(9);
        int globalGain = bits.read(8);
        gain = codedBits > 0 ? Math.max(gain, globalGain) : gain;
        bits.skip(blockBits - 29);
      }
      if (!addFrame(gain, pos)) {
        return;
      }
      pos += frameLength;
    }
  }

  private void readWav() throws IOException
  {
    if (data.length < 12 || !chunkId(0).equals("RIFF") || !chunkId(8).equals("WAVE")) {
      throw new IOException("Not a RIFF WAVE file");
    }
    int channels = 0;
    int bytesPerSample = 0;
    int pos = 12;
    while (pos + 8 <= data.length) {
      String id = chunkId(pos);
      int size = littleEndian(pos + 4, 4);
      if (id.equals("fmt ")) {
        int format = littleEndian(pos + 8, 2);
        // 0xfffe is WAVE_FORMAT_EXTENSIBLE, whose sub format the PCM reading takes on trust.
        if (format != 1 && format != 0xfffe) {
          throw new IOException("Unsupported WAV format " + format);
        }
        channels = littleEndian(pos + 10, 2);
        sampleRate = littleEndian(pos + 12, 4);
        bytesPerSample = littleEndian(pos + 22, 2) / 8;
      } else if (id.equals("data")) {
        if (channels == 0 || bytesPerSample == 0) {
          throw new IOException("WAV data before its format");
        }
        readPcm(pos + 8, Math.min(size, data.length - pos - 8), channels, bytesPerSample);
        return;
      }
      pos += 8 + size + (size & 1);
    }
    throw new IOException("No WAV data chunk");
  }

  /**
   * Each frame's gain is the root mean square of its 16-bit samples (8-bit samples are centred
   * and scaled up; wider samples keep their top 16 bits).
   */
  private void readPcm(int start, int length, int channels, int bytesPerSample)
  {
    samplesPerFrame = WAV_SAMPLES_PER_FRAME;
    int frameBytes = WAV_SAMPLES_PER_FRAME * channels * bytesPerSample;
    for (int frame = start; frame < start + length; frame += frameBytes) {
      int end = Math.min(frame + frameBytes, start + length);
      double sum = 0;
      int count = 0;
      for (int p = frame; p + bytesPerSample <= end; p += bytesPerSample) {
        int sample = bytesPerSample == 1 ? ((data[p] & 0xff) - 128) << 8
            : (short) ((data[p + bytesPerSample - 1] << 8) | (data[p + bytesPerSample - 2] & 0xff));
        sum += (double) sample * sample;
        count++;
      }
      if (count > 0 && !addFrame((int) Math.sqrt(sum / count), frame)) {
        return;
      }
    }
  }

  /**
   * Reads the AAC track of an MP4 file through its sample table: the sample sizes (stsz), the
   * chunk offsets (stco or co64) and the samples per chunk (stsc).
   */
  private void readMp4() throws IOException
  {
    Mp4Track track = new Mp4Track();
    findTrack(0, data.length, track);
    if (track.sizes == null || track.chunkOffsets == null || track.chunkRuns == null) {
      throw new IOException("No AAC track");
    }
    sampleRate = track.sampleRate;
    samplesPerFrame = track.sampleDelta > 0 ? track.sampleDelta : 1024;
    int sample = 0;
    int lastGain = 0;
    int run = 0;
    for (int chunk = 0; chunk < track.chunkOffsets.length; chunk++) {
      while (run + 2 < track.chunkRuns.length && track.chunkRuns[run + 2] <= chunk + 1) {
        run += 2;
      }
      long offset = track.chunkOffsets[chunk];
      int samples = track.chunkRuns.length > 0 ? track.chunkRuns[run + 1] : 0;
      for (int i = 0; i < samples && sample < track.sizes.length; i++, sample++) {
        int gain = offset + track.sizes[sample] <= data.length ? aacGlobalGain((int) offset) : -1;
        // Frames whose first element has no gain (fill or data elements) keep the previous one.
        lastGain = gain >= 0 ? gain : lastGain;
        if (!addFrame(lastGain, (int) offset)) {
          return;
        }
        offset += track.sizes[sample];
      }
    }
  }

  /**
   * What the sample table of the sound track says.
   */
  private static class Mp4Track
  {
    boolean audio;
    int sampleRate;
    int sampleDelta;
    int[] sizes;
    long[] chunkOffsets;
    /**
     * The stsc runs, see {@link #readSampleToChunk}.
     */
    int[] chunkRuns;
  }

  private void findTrack(int start, int end, Mp4Track track)
  {
    int pos = start;
    while (pos + 8 <= end) {
      long size = bigEndian(pos, 4);
      String type = chunkId(pos + 4);
      int header = 8;
      if (size == 1) {
        size = bigEndian(pos + 8, 8);
        header = 16;
      } else if (size == 0) {
        size = end - pos;
      }
      if (size < header || pos + size > end) {
        return;
      }
      int body = pos + header;
      int boxEnd = (int) (pos + size);
      if (type.equals("moov") || type.equals("trak") || type.equals("mdia") || type.equals("minf")
          || type.equals("stbl")) {
        Mp4Track inner = type.equals("trak") ? new Mp4Track() : track;
        findTrack(body, boxEnd, inner);
        if (inner != track && inner.audio && track.sizes == null) {
          copyTrack(inner, track);
        }
      } else if (type.equals("stsd") && chunkId(body + 12).equals("mp4a")) {
        // The mp4a entry: 8 bytes of box header and 8 reserved, then version, revision and vendor
        // (8), channel count, sample size, compression id and packet size (8) and the rate as 16.16.
        track.audio = true;
        track.sampleRate = (int) bigEndian(body + 8 + 32, 2);
      } else if (type.equals("stts") && bigEndian(body + 4, 4) > 0) {
        track.sampleDelta = (int) bigEndian(body + 12, 4);
      } else if (type.equals("stsz")) {
        int fixedSize = (int) bigEndian(body + 4, 4);
        int count = (int) bigEndian(body + 8, 4);
        track.sizes = new int[count];
        for (int i = 0; i < count; i++) {
          track.sizes[i] = fixedSize != 0 ? fixedSize : (int) bigEndian(body + 12 + 4 * i, 4);
        }
      } else if (type.equals("stco") || type.equals("co64")) {
        int width = type.equals("stco") ? 4 : 8;
        int count = (int) bigEndian(body + 4, 4);
        track.chunkOffsets = new long[count];
        for (int i = 0; i < count; i++) {
          track.chunkOffsets[i] = bigEndian(body + 8 + width * i, width);
        }
      } else if (type.equals("stsc")) {
        track.chunkRuns = readSampleToChunk(body);
      }
      pos = boxEnd;
    }
  }

  /**
   * Pairs of (first chunk, samples per chunk), one pair for each run of chunks alike.
   */
  private int[] readSampleToChunk(int body)
  {
    int count = (int) bigEndian(body + 4, 4);
    int[] runs = new int[count * 2];
    for (int i = 0; i < count; i++) {
      runs[2 * i] = (int) bigEndian(body + 8 + 12 * i, 4);
      runs[2 * i + 1] = (int) bigEndian(body + 12 + 12 * i, 4);
    }
    return runs;
  }

  private static void copyTrack(Mp4Track from, Mp4Track to)
  {
    to.audio = true;
    to.sampleRate = from.sampleRate;
    to.sampleDelta = from.sampleDelta;
    to.sizes = from.sizes;
    to.chunkOffsets = from.chunkOffsets;
    to.chunkRuns = from.chunkRuns;
  }

  /**
   * The global gain of the first channel of a raw AAC frame, 0 when the channel codes no scale
   * factor bands (silence), or -1 when the frame's first element is not a channel element. A single
   * (or LFE) channel element starts its channel stream with the gain right after the element tag;
   * a channel pair first tells whether both channels share their ics_info and mid/side mask, which
   * then come before the gain.
   */
  private int aacGlobalGain(int offset)
  {
    BitReader bits = new BitReader(data, offset);
    int element = bits.read(3);
    bits.skip(4);
    if (element != 0 && element != 1 && element != 3) {
      return -1;
    }
    int[] icsInfo;
    int gain;
    if (element == 1 && bits.read(1) == 1) {
      icsInfo = readIcsInfo(bits);
      // A long window's predictor data would come next; AAC LC has none.
      if (icsInfo[1] == 0 && bits.read(1) == 1) {
        return -1;
      }
      if (bits.read(2) == 1) {
        bits.skip(Math.max(icsInfo[1], 1) * icsInfo[0]);
      }
      gain = bits.read(8);
    } else {
      gain = bits.read(8);
      icsInfo = readIcsInfo(bits);
    }
    return icsInfo[0] == 0 ? 0 : gain;
  }

  /**
   * Reads an ics_info up to its grouping; returns the number of scale factor bands and, for eight
   * short windows, the number of window groups (0 for a long window).
   */
  private static int[] readIcsInfo(BitReader bits)
  {
    bits.skip(1);
    int windowSequence = bits.read(2);
    bits.skip(1);
    if (windowSequence == 2) {
      int maxSfb = bits.read(4);
      return new int[] {maxSfb, 8 - Integer.bitCount(bits.read(7))};
    }
    return new int[] {bits.read(6), 0};
  }

  private String chunkId(int pos)
  {
    return pos + 4 <= data.length ? new String(data, pos, 4, java.nio.charset.StandardCharsets.ISO_8859_1) : "";
  }

  private int littleEndian(int pos, int length)
  {
    int value = 0;
    for (int i = length - 1; i >= 0; i--) {
      value = (value << 8) | (data[pos + i] & 0xff);
    }
    return value;
  }

  private long bigEndian(int pos, int length)
  {
    long value = 0;
    for (int i = 0; i < length && pos + i < data.length; i++) {
      value = (value << 8) | (data[pos + i] & 0xff);
    }
    return value;
  }

  /**
   * Reads bits most significant first; bits past the end read as 0.
   */
  private static class BitReader
  {
    private final byte[] data;
    private long bit;

    BitReader(byte[] data, int offset)
    {
      this.data = data;
      this.bit = offset * 8L;
    }

    int read(int count)
    {
      int value = 0;
      for (int i = 0; i < count; i++, bit++) {
        int index = (int) (bit >> 3);
        int b = index < data.length ? (data[index] >> (7 - (bit & 7))) & 1 : 0;
        value = (value << 1) | b;
      }
      return value;
    }

    void skip(int count)
    {
      bit += count;
    }
  }
}
