package event;

import android.content.Intent;

/** An intent handed through the event bus instead of a system broadcast. */
public class BroadcastIntentEvent {
    public final Intent intent;

    public BroadcastIntentEvent(Intent intent) {
        this.intent = intent;
    }
}
