package events;

import android.content.Intent;

/** An outside intent for the activity targetClass. */
public class LaunchIntentEvent {
    public Intent intent;
    public Class<?> targetClass;
}
