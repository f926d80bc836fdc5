package g;

/** Posted when a complaint notification arrived. */
public class ComplainNoticeEvent {
}
