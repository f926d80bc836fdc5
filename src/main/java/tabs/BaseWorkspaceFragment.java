package tabs;

import android.graphics.Color;

import ak.im.sdk.manager.AKeyManager;
import events.SecurityModeChangedEvent;

/** Base of the workspace tab: its page follows the secure / plain mode colours. */
public abstract class BaseWorkspaceFragment extends TabPageFragment {

    public void handleSecurityChangedEvent(SecurityModeChangedEvent event) {
        if (pageText == null) return;
        pageText.setTextColor(AKeyManager.isSecurity() ? Color.rgb(0x1b, 0x5e, 0x20) : Color.DKGRAY);
    }
}
