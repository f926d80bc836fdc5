package listener;

/** Told when a forward to the chosen peers has finished. */
public interface ForwardListener {
    /** success is false when at least one message could not be built or sent. */
    void onForwardFinished(boolean success);
}
