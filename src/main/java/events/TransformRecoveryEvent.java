package events;

/** Posted (sticky) to check for an interrupted data transfer. */
public class TransformRecoveryEvent {
}
