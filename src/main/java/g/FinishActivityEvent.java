package g;

/** Asks the sign-up data screen to close. */
public class FinishActivityEvent {
}
