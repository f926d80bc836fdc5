/*
 * Screen operations called while the user picks an enterprise server: toggling the select and
 * server-info views, showing query progress, and reporting a lookup's result or failure.
 */
package contracts;

import ak.im.module.EnterpriseInfo;
import ak.im.ui.activity.ActivityBaseApi;

/** The enterprise (server) chooser as its presenter drives it. */
public interface ChooseEnterpriseView {
    void initView();

    void hideServerInfoView();

    void displaySelectView();

    void hideSelectView();

    void showTrialServer();

    void displayServerInfoView(EnterpriseInfo info);

    void queryEnterpriseSuccess(EnterpriseInfo info);

    void queryEnterpriseFail(String description);

    void showQueryDialog();

    void dismissQueryDialog();

    void clearSearchInput();

    void checkUpdate();

    void hint(String hint);

    ActivityBaseApi getIBase();

    void destroy();
}
