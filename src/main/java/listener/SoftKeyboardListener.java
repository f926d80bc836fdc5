package listener;

/** Told when the soft keyboard of a screen opens or closes (see ActivityBaseApi.registerSoftKeyboardListener). */
public interface SoftKeyboardListener {
    void softKeyboardOpen();

    void softKeyboardClose();
}
