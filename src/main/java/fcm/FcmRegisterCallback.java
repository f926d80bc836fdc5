package fcm;

/** Result of a Firebase Cloud Messaging registration. */
public interface FcmRegisterCallback {
    /** success: the push token in tokenOrReason; otherwise why it failed. */
    void onComplete(boolean success, String tokenOrReason);

    /** The registration could not be attempted at all. */
    void onFailed();
}
