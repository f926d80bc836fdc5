/*
 * Immutable holder that passes one SystemFraudTipData to subscribers; the getter returns exactly
 * what was given, including null.
 */
package events;

import ak.im.module.SystemFraudTipData;

/** Carries the server's anti-fraud warning. */
public class SystemFraudTipEvent {
    private final SystemFraudTipData data;

    public SystemFraudTipEvent(SystemFraudTipData data) {
        this.data = data;
    }

    public SystemFraudTipData getData() {
        return data;
    }
}
