/*
 * Decodes GIF bytes into full-canvas ARGB frames and a matching list of delays. read() buffers the
 * whole stream and hands it to parse(), which walks the blocks with a shared cursor over the
 * bytes. For each image block, parse() LZW-decodes the pixels, draws them onto a running canvas,
 * stores a copy and then applies the frame's disposal. After a successful read, callers step
 * through the stored frames with advance() and read the current one with getNextFrame() and
 * getNextDelay().
 */
package com.ixneren.slideshow;

import android.graphics.Bitmap;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Decodes a GIF file (87a/89a) into its full frames, each composed over the previous ones as the
 * frame's disposal method says, with its delay. read/readFile return STATUS_OK (0) or an error
 * status; advance() moves to the next frame (the first call to frame 0), getNextFrame() and
 * getNextDelay() give the current one.
 */
class GifDecoder {
    static final int STATUS_OK = 0;
    static final int STATUS_FORMAT_ERROR = 1;
    static final int STATUS_OPEN_ERROR = 2;

    private static final int MAX_STACK_SIZE = 4096;

    private int width;
    private int height;
    /**
     * Full width*height copies, one per image block, kept at the same index as its delay in
     * delays.
     */
    private final List<int[]> frames = new ArrayList<int[]>();
    private final List<Integer> delays = new ArrayList<Integer>();
    /**
     * Stays -1 until the first advance(), so getNextFrame() returns null and getNextDelay()
     * returns 0 before then.
     */
    private int framePointer = -1;

    // the data being parsed
    private byte[] data;
    /**
     * Read cursor into data, moved only by readByte() and readSubBlocks().
     */
    private int pos;

    int readFile(String path) throws IOException {
        InputStream is = new BufferedInputStream(new FileInputStream(path));
        try {
            return read(is, 0);
        } finally {
            is.close();
        }
    }

    int read(InputStream is, int size) {
        try {
            // The size argument only sets the buffer's starting capacity, so 0 or a wrong guess
            // still reads the whole stream.
            ByteArrayOutputStream buffer = new ByteArrayOutputStream(size > 0 ? size : 16384);
            byte[] chunk = new byte[16384];
            int n;
            while ((n = is.read(chunk)) != -1) {
                buffer.write(chunk, 0, n);
            }
            is.close();
            data = buffer.toByteArray();
        } catch (IOException e) {
            return STATUS_OPEN_ERROR;
        }
        try {
            return parse();
        } catch (IndexOutOfBoundsException e) {
            // a truncated file: the frames read so far stay
            return frames.isEmpty() ? STATUS_FORMAT_ERROR : STATUS_OK;
        } finally {
            // Dropping the raw bytes after parsing leaves only the decoded frames in memory.
            data = null;
        }
    }

    int getFrameCount() {
        return frames.size();
    }

    int getWidth() {
        return width;
    }

    int getHeight() {
        return height;
    }

    void advance() {
        if (!frames.isEmpty()) {
            // Wraps around, so with 3 frames the pointer goes -1, 0, 1, 2, 0.
            framePointer = (framePointer + 1) % frames.size();
        }
    }

    int getNextDelay() {
        return framePointer < 0 ? 0 : delays.get(framePointer);
    }

    Bitmap getNextFrame() {
        if (framePointer < 0) {
            return null;
        }
        return Bitmap.createBitmap(frames.get(framePointer), width, height, Bitmap.Config.ARGB_8888);
    }

    private int readByte() {
        return data[pos++] & 0xff;
    }

    private int readShort() {
        return readByte() | (readByte() << 8);
    }

    private int[] readColorTable(int count) {
        // Always 256 entries, so a pixel index past the file's table gives 0, a transparent black,
        // rather than throwing.
        int[] table = new int[256];
        for (int i = 0; i < count; i++) {
            table[i] = 0xff000000 | (readByte() << 16) | (readByte() << 8) | readByte();
        }
        return table;
    }

    /** The concatenated data sub-blocks that start at pos. */
    private byte[] readSubBlocks() {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        int blockSize;
        while ((blockSize = readByte()) > 0) {
            out.write(data, pos, blockSize);
            pos += blockSize;
        }
        return out.toByteArray();
    }

    private int parse() {
        String id = new String(data, 0, 6);
        if (!id.startsWith("GIF")) {
            return STATUS_FORMAT_ERROR;
        }
        pos = 6;
        width = readShort();
        height = readShort();
        int packed = readByte();
        readByte(); // background colour index: disposal restores to transparent
        readByte(); // pixel aspect ratio
        // Bit 7 flags a global table and the low 3 bits give its size as 2 << n, so n = 7 gives
        // 256 colours.
        int[] globalTable = (packed & 0x80) != 0 ? readColorTable(2 << (packed & 7)) : null;

        int[] canvas = new int[width * height];
        int delay = 0;
        int disposal = 0;
        int transparentIndex = -1;
        while (true) {
            // 0x21 starts an extension, 0x2c an image descriptor and 0x3b the trailer.
            int code = readByte();
            if (code == 0x21) {
                int label = readByte();
                if (label == 0xf9) {
                    readByte(); // block size 4
                    int gce = readByte();
                    // Disposal sits in bits 2 to 4 and the transparency flag in bit 0, as the GIF
                    // format lays them out.
                    disposal = (gce >> 2) & 7;
                    // The delay is stored in hundredths of a second, so 5 becomes 50 ms.
                    delay = readShort() * 10;
                    transparentIndex = readByte();
                    if ((gce & 1) == 0) {
                        transparentIndex = -1;
                    }
                    readByte(); // block terminator
                } else {
                    readSubBlocks();
                }
            } else if (code == 0x2c) {
                int ix = readShort();
                int iy = readShort();
                int iw = readShort();
                int ih = readShort();
                int imagePacked = readByte();
                int[] table = (imagePacked & 0x80) != 0 ? readColorTable(2 << (imagePacked & 7)) : globalTable;
                boolean interlaced = (imagePacked & 0x40) != 0;
                int minCodeSize = readByte();
                byte[] pixels = decodeLzw(readSubBlocks(), minCodeSize, iw * ih);
                if (table == null) {
                    return STATUS_FORMAT_ERROR;
                }

                // The snapshot is taken before drawing so that disposal 3 can roll the canvas back
                // once this frame is stored.
                int[] previous = disposal == 3 ? canvas.clone() : null;
                drawPixels(canvas, pixels, table, transparentIndex, ix, iy, iw, ih, interlaced);
                // Stored before disposal runs, so the frame shows its own pixels and disposal only
                // changes what the next frame is drawn over.
                frames.add(canvas.clone());
                delays.add(delay);

                if (disposal == 2) {
                    // Clears the frame's rectangle, clipped to the canvas, to 0 (transparent).
                    for (int y = Math.max(0, iy); y < Math.min(height, iy + ih); y++) {
                        int start = y * width + Math.max(0, ix);
                        Arrays.fill(canvas, start, y * width + Math.min(width, ix + iw), 0);
                    }
                } else if (disposal == 3) {
                    canvas = previous;
                }
                // Graphic control settings apply to one image only, so they reset before the next
                // block.
                delay = 0;
                disposal = 0;
                transparentIndex = -1;
            } else if (code == 0x3b) {
                break;
            } else {
                return frames.isEmpty() ? STATUS_FORMAT_ERROR : STATUS_OK;
            }
        }
        return frames.isEmpty() ? STATUS_FORMAT_ERROR : STATUS_OK;
    }

    private void drawPixels(int[] canvas, byte[] pixels, int[] table, int transparentIndex,
            int ix, int iy, int iw, int ih, boolean interlaced) {
        int pass = 0;
        int step = interlaced ? 8 : 1;
        int row = 0;
        for (int i = 0; i < ih; i++) {
            // Decoded rows arrive in pass order. For ih = 5 the rows are drawn as 0, 4, 2, 1, 3:
            // every 8th row from 0, then from 4, then every 4th from 2, then every 2nd from 1.
            int line = interlaced ? row : i;
            if (interlaced) {
                row += step;
                // A loop rather than an if, so that passes with no rows in a short image are
                // skipped.
                while (row >= ih && pass < 3) {
                    pass++;
                    row = pass == 1 ? 4 : pass == 2 ? 2 : 1;
                    step = pass == 1 ? 8 : pass == 2 ? 4 : 2;
                }
            }
            int y = iy + line;
            if (y < 0 || y >= height) {
                continue;
            }
            for (int x = 0; x < iw; x++) {
                int dx = ix + x;
                int index = pixels[i * iw + x] & 0xff;
                // Pixels off the canvas and the transparent index leave the canvas as it was,
                // which lets earlier frames show through.
                if (dx >= 0 && dx < width && index != transparentIndex) {
                    canvas[y * width + dx] = table[index];
                }
            }
        }
    }

    private static byte[] decodeLzw(byte[] block, int minCodeSize, int pixelCount) {
        byte[] pixels = new byte[pixelCount];
        short[] prefix = new short[MAX_STACK_SIZE];
        byte[] suffix = new byte[MAX_STACK_SIZE];
        byte[] stack = new byte[MAX_STACK_SIZE + 1];

        // With minCodeSize 2, clear is 4, end-of-information is 5, codes start at 3 bits and the
        // first free code is 6.
        int clear = 1 << minCodeSize;
        int endOfInformation = clear + 1;
        int codeSize = minCodeSize + 1;
        int available = clear + 2;
        int oldCode = -1;
        int first = 0;
        for (int code = 0; code < clear; code++) {
            suffix[code] = (byte) code;
        }

        int bits = 0;
        int datum = 0;
        int bytePos = 0;
        int out = 0;
        while (out < pixelCount) {
            while (bits < codeSize && bytePos < block.length) {
                // Codes are packed least-significant bit first, so each new byte goes above the
                // bits already held.
                datum |= (block[bytePos++] & 0xff) << bits;
                bits += 8;
            }
            if (bits < codeSize) {
                break;
            }
            int code = datum & ((1 << codeSize) - 1);
            datum >>= codeSize;
            bits -= codeSize;

            if (code == clear) {
                codeSize = minCodeSize + 1;
                available = clear + 2;
                oldCode = -1;
                continue;
            }
            if (code == endOfInformation || code > available) {
                break;
            }
            // The first code after a clear is a literal with no previous string to extend.
            if (oldCode == -1) {
                pixels[out++] = suffix[code];
                oldCode = code;
                first = code;
                continue;
            }
            int inCode = code;
            int top = 0;
            // A code that is not yet in the table stands for the previous string plus that
            // string's first byte.
            if (code == available) {
                stack[top++] = (byte) first;
                code = oldCode;
            }
            // Walks the prefix chain back to a root code, pushing bytes in reverse. The stack is
            // one longer than the table so that the extra first byte above still fits.
            while (code >= clear) {
                stack[top++] = suffix[code];
                code = prefix[code];
            }
            first = suffix[code] & 0xff;
            stack[top++] = (byte) first;
            if (available < MAX_STACK_SIZE) {
                prefix[available] = (short) oldCode;
                suffix[available] = (byte) first;
                available++;
                // The code width grows once the next free code needs another bit, up to the GIF
                // limit of 12 bits. At 4096 entries the table stops growing until a clear code.
                if (available == (1 << codeSize) && codeSize < 12) {
                    codeSize++;
                }
            }
            oldCode = inCode;
            // Pixels not reached before the data runs out stay 0 and are drawn with colour index
            // 0.
            while (top > 0 && out < pixelCount) {
                pixels[out++] = stack[--top];
            }
        }
        return pixels;
    }
}
