package ak.event;

/** Posted when server discovery gave no answer in time; error describes it. */
public class DiscoverTimeOutException {
    public final String error;

    public DiscoverTimeOutException(String error) {
        this.error = error;
    }
}
