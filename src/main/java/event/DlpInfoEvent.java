package event;

import ak.im.modules.dlp.DLPInfo;

/** Carries the DLP (file access) settings chosen for the files being sent. */
public class DlpInfoEvent {
    public final DLPInfo dlpInfo;

    public DlpInfoEvent(DLPInfo dlpInfo) {
        this.dlpInfo = dlpInfo;
    }
}
