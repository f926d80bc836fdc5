package events;

/** Posted when the FCM push registration changed. */
public class FcmRegisterEvent {
}
