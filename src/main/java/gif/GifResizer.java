/*
 * Reads the whole input into memory, because Movie decodes from a byte array, and picks one scale
 * that fits the target box. Each frame is rendered onto a reused ARGB bitmap and mapped to the
 * shared global palette. It is then LZW-compressed through BitSink into length-prefixed
 * sub-blocks. writeHeader must come before any frame and the trailer byte after the last.
 */
package gif;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Movie;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.HashMap;
import java.util.Map;

/**
 * Scales an animated GIF to fit inside width × height (aspect kept). The source is played with
 * {@link Movie} and sampled every 100 ms (at most 100 frames); the frames are written as a looping
 * GIF with a 6×6×6 colour cube palette plus one transparent entry. The streams are closed.
 */
public final class GifResizer {
    private static final int FRAME_MS = 100;
    private static final int MAX_FRAMES = 100;
    private static final int TRANSPARENT = 216;

    private GifResizer() {
    }

    public static void resizeGif(InputStream in, OutputStream out, int width, int height) throws IOException {
        try (InputStream src = in; OutputStream dst = out) {
            ByteArrayOutputStream buf = new ByteArrayOutputStream();
            byte[] chunk = new byte[8192];
            int n;
            while ((n = src.read(chunk)) > 0) {
                buf.write(chunk, 0, n);
            }
            byte[] data = buf.toByteArray();
            Movie movie = Movie.decodeByteArray(data, 0, data.length);
            if (movie == null || movie.width() <= 0 || movie.height() <= 0) {
                throw new IOException("not a readable gif");
            }
            // One factor for both axes keeps the aspect ratio. For example, a 400×200 source into
            // a 100×100 box gives min(0.25, 0.5) = 0.25, so the output is 100×50; a side that
            // would round to 0 is raised to 1.
            float scale = Math.min(width / (float) movie.width(), height / (float) movie.height());
            int w = Math.max(1, Math.round(movie.width() * scale));
            int h = Math.max(1, Math.round(movie.height() * scale));
            int duration = Math.max(movie.duration(), 1);
            // Ceiling division: 250 ms gives 3 frames sampled at 0, 100 and 200 ms, and 12 s would
            // give 120, capped at 100. A zero duration counts as 1 ms, so a still image yields one
            // frame.
            int frames = Math.min(MAX_FRAMES, (duration + FRAME_MS - 1) / FRAME_MS);

            writeHeader(dst, w, h);
            Bitmap bitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
            int[] pixels = new int[w * h];
            for (int f = 0; f < frames; f++) {
                // Cleared every frame because frames carry transparency; pixels left from the
                // previous frame would otherwise show through.
                bitmap.eraseColor(0);
                // A fresh Canvas per frame makes the scale apply once instead of compounding on
                // each pass.
                Canvas canvas = new Canvas(bitmap);
                canvas.scale(scale, scale);
                movie.setTime(f * FRAME_MS);
                movie.draw(canvas, 0, 0);
                bitmap.getPixels(pixels, 0, w, 0, 0, w, h);
                // GIF delays are in hundredths of a second, so 100 ms becomes 10; a single frame
                // gets no delay.
                writeFrame(dst, pixels, w, h, frames > 1 ? FRAME_MS / 10 : 0);
            }
            bitmap.recycle();
            // The GIF trailer goes after all frames. The try-with-resources closes both streams
            // even when decoding throws.
            dst.write(0x3b);
        }
    }

    private static void writeHeader(OutputStream out, int w, int h) throws IOException {
        out.write("GIF89a".getBytes("US-ASCII"));
        short16(out, w);
        short16(out, h);
        out.write(0xf7); // global colour table, 8 bits, 256 entries
        out.write(TRANSPARENT);
        out.write(0);
        for (int i = 0; i < 256; i++) {
            if (i < 216) {
                // Entry i holds red i/36, green (i/6)%6 and blue i%6, each times 51, and
                // writeFrame's index r*36+g*6+b relies on this layout. Entries 216 to 255 are
                // black filler, and 216 is used only as the transparent index.
                out.write((i / 36) * 51);
                out.write(((i / 6) % 6) * 51);
                out.write((i % 6) * 51);
            } else {
                out.write(0);
                out.write(0);
                out.write(0);
            }
        }
        out.write(new byte[]{0x21, (byte) 0xff, 0x0b});
        out.write("NETSCAPE2.0".getBytes("US-ASCII"));
        out.write(new byte[]{0x03, 0x01, 0x00, 0x00, 0x00}); // loop forever
    }

    private static void writeFrame(OutputStream out, int[] pixels, int w, int h, int delay) throws IOException {
        out.write(new byte[]{0x21, (byte) 0xf9, 0x04, 0x09}); // dispose to background, transparent index
        short16(out, delay);
        out.write(TRANSPARENT);
        out.write(0);
        out.write(0x2c);
        short16(out, 0);
        short16(out, 0);
        short16(out, w);
        short16(out, h);
        out.write(0);
        byte[] indexed = new byte[pixels.length];
        for (int i = 0; i < pixels.length; i++) {
            int p = pixels[i];
            // Alpha under 128 maps to the transparent entry. Other pixels round each channel to
            // the nearest of six levels. For example, (255,128,0) gives r=(255+25)/51=5,
            // g=153/51=3, b=25/51=0, so index 5*36+3*6+0 = 198, which is palette colour
            // (255,153,0).
            if ((p >>> 24) < 128) {
                indexed[i] = (byte) TRANSPARENT;
            } else {
                int r = (((p >> 16) & 0xff) + 25) / 51;
                int g = (((p >> 8) & 0xff) + 25) / 51;
                int b = ((p & 0xff) + 25) / 51;
                indexed[i] = (byte) (r * 36 + g * 6 + b);
            }
        }
        // A minimum code size of 8 fits the byte-wide indices. The 0 written after lzw ends the
        // frame's sub-blocks, because BitSink.flush writes no terminator.
        out.write(8);
        lzw(out, indexed);
        out.write(0);
    }

    /** GIF LZW with 8-bit minimum code size, written as data sub-blocks. */
    private static void lzw(OutputStream out, byte[] data) throws IOException {
        final int clear = 256;
        final int end = 257;
        Map<Integer, Integer> dict = new HashMap<>();
        int next = 258;
        int codeSize = 9;
        BitSink sink = new BitSink(out);
        sink.put(clear, codeSize);
        // data is never empty here, because width and height are both at least 1.
        int prefix = data[0] & 0xff;
        for (int i = 1; i < data.length; i++) {
            int c = data[i] & 0xff;
            // prefix is the code of the longest run matched so far, and key packs it with the next
            // byte. A hit extends the run; a miss emits prefix and gives the new string the next
            // free code from 258. Once 4096 codes are used, a clear code resets the dictionary and
            // the width returns to 9.
            int key = (prefix << 8) | c;
            Integer code = dict.get(key);
            if (code != null) {
                prefix = code;
                continue;
            }
            sink.put(prefix, codeSize);
            if (next < 4096) {
                dict.put(key, next++);
                if (next > (1 << codeSize) && codeSize < 12) {
                    codeSize++;
                }
            } else {
                sink.put(clear, codeSize);
                dict.clear();
                next = 258;
                codeSize = 9;
            }
            prefix = c;
        }
        sink.put(prefix, codeSize);
        if (next >= (1 << codeSize) && codeSize < 12) {
            codeSize++;
        }
        sink.put(end, codeSize);
        sink.flush();
    }

    private static void short16(OutputStream out, int v) throws IOException {
        out.write(v & 0xff);
        out.write((v >> 8) & 0xff);
    }

    private static final class BitSink {
        private final OutputStream out;
        private final byte[] block = new byte[255];
        private int blockLen;
        private int acc;
        private int bits;

        BitSink(OutputStream out) {
            this.out = out;
        }

        void put(int code, int size) throws IOException {
            // Codes are packed least-significant bit first above the pending bits, and whole bytes
            // are shifted out. At most 7 bits remain, so a 12-bit code still fits in acc.
            acc |= code << bits;
            bits += size;
            while (bits >= 8) {
                add(acc & 0xff);
                acc >>>= 8;
                bits -= 8;
            }
        }

        private void add(int b) throws IOException {
            block[blockLen++] = (byte) b;
            // GIF sub-blocks hold at most 255 bytes, so a full block is written at once behind its
            // length byte.
            if (blockLen == 255) {
                out.write(255);
                out.write(block, 0, 255);
                blockLen = 0;
            }
        }

        void flush() throws IOException {
            // Pads the last partial byte with zero bits, then writes the short final block with
            // its own length byte.
            if (bits > 0) {
                add(acc & 0xff);
                acc = 0;
                bits = 0;
            }
            if (blockLen > 0) {
                out.write(blockLen);
                out.write(block, 0, blockLen);
                blockLen = 0;
            }
        }
    }
}
