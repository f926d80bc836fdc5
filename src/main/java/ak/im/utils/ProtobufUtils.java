package ak.im.utils;

/** Protobuf value helpers. */
public class ProtobufUtils {
    /**
     * Sequence numbers travel as 32-bit values: the value is cut to its low 32 bits, read as a
     * signed int, so a number past the 32-bit range shows up negative (invalid).
     */
    public static long cut32Protobuf(long value) {
        return (int) value;
    }
}
