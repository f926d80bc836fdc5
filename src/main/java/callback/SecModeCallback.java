package callback;

/** Result of switching the security mode: 3 when the switch is done, another value on failure. */
@FunctionalInterface
public interface SecModeCallback {
    void onResult(int mode);
}
