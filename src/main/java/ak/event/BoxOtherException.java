package ak.event;

/** Posted when the enterprise server (the box) fails for another reason; error is shown to the user. */
public class BoxOtherException {
    public final String error;

    public BoxOtherException(String error) {
        this.error = error;
    }
}
