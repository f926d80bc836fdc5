/*
 * Holds the text of one toast; the int overload looks up the string resource through
 * AppContextProvider.get() right away, so the event carries fixed text.
 */
package event;

import app.AppContextProvider;

/** A toast to show; made directly or by newToastEvent. */
public class ToastEventFactory {
    public final String message;

    public ToastEventFactory(String message) {
        this.message = message;
    }

    public static ToastEventFactory newToastEvent(String message) {
        return new ToastEventFactory(message);
    }

    public static ToastEventFactory newToastEvent(int resId) {
        return new ToastEventFactory(AppContextProvider.get().getString(resId));
    }
}
