/*
 * Reports the outcome of a label update to the editing screen.
 */
package contract;

import ak.im.ui.activity.ActivityBaseApi;

/** The label editing screen. */
public interface LabelView {
    ActivityBaseApi getIBase();

    void handleUpdateSuccess();

    void handleUpdateFailed(Throwable throwable);
}
