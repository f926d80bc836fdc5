package codec;

/** Byte array helpers. */
public final class ByteUtils {
    private ByteUtils() {
    }

    /** A new array with the bytes in reverse order (little ↔ big endian). */
    public static byte[] revertByteArray(byte[] in) {
        byte[] out = new byte[in.length];
        for (int i = 0; i < in.length; i++) {
            out[i] = in[in.length - 1 - i];
        }
        return out;
    }
}
