/*
 * Wraps Android's Base64 so that decoding failures surface as IOException rather than
 * IllegalArgumentException, and so that encoding yields a single line.
 */
package codec;

import android.util.Base64;

import java.io.IOException;

/** Standard Base64 (RFC 4648 alphabet, padded, no line breaks when encoding; whitespace ignored when decoding). */
public final class Base64Codec {
    private Base64Codec() {
    }

    public static byte[] decode(String s) throws IOException {
        // A null string is reported as an IOException too, so callers handle one exception type.
        if (s == null) {
            throw new IOException("nothing to decode");
        }
        try {
            return Base64.decode(s, Base64.DEFAULT);
        } catch (IllegalArgumentException e) {
            throw new IOException("bad base64", e);
        }
    }

    public static byte[] decode(byte[] data) throws IOException {
        try {
            return Base64.decode(data, Base64.DEFAULT);
        } catch (IllegalArgumentException e) {
            throw new IOException("bad base64", e);
        }
    }

    public static String encodeBytes(byte[] data) {
        // NO_WRAP keeps the padded output on one line, whereas DEFAULT would insert line breaks.
        return Base64.encodeToString(data, Base64.NO_WRAP);
    }
}
