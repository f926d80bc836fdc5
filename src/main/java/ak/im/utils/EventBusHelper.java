package ak.im.utils;

import org.greenrobot.eventbus.EventBus;

/** The app's access to the default EventBus. */
public class EventBusHelper {
    public static void sendEvent(Object event) {
        EventBus.getDefault().post(event);
    }

    public static void sendEventStick(Object event) {
        EventBus.getDefault().postSticky(event);
    }

    /** Registers once; a second call for the same subscriber is ignored. */
    public static void register(Object subscriber) {
        EventBus bus = EventBus.getDefault();
        if (!bus.isRegistered(subscriber)) {
            bus.register(subscriber);
        }
    }

    public static void unregister(Object subscriber) {
        EventBus bus = EventBus.getDefault();
        if (bus.isRegistered(subscriber)) {
            bus.unregister(subscriber);
        }
    }
}
