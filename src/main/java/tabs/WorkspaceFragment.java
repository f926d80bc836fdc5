/*
 * Both change events lead into refresh(). It sets the page text to the workspace title or to the
 * closed notice, depending on AccountManager's isWorkspaceOpen(). Before the view exists, refresh
 * does nothing.
 */
package tabs;

import ak.im.R;
import ak.im.sdk.manager.AccountManager;
import events.WorkflowChangedEvent;
import events.WorkspaceChangedEvent;

/** The workspace tab; it shows whether the server has the workspace open. */
public class WorkspaceFragment extends BaseWorkspaceFragment {
    @Override
    protected int titleRes() {
        return R.string.ui_title_workspace;
    }

    public void handleWorkspaceChangedEvent(WorkspaceChangedEvent event) {
        refresh();
    }

    public void handleWorkflowChangedEvent(WorkflowChangedEvent event) {
        refresh();
    }

    private void refresh() {
        if (pageText == null) return;
        pageText.setText(AccountManager.getInstance().isWorkspaceOpen()
                ? R.string.ui_title_workspace : R.string.ui_workspace_closed);
    }
}
