/*
 * Mutable holder for the selected enterprise; the reference stays null until
 * setCurrentEnterpriseInfo is called, so readers must handle null.
 */
package ak.im.module;

/**
 * 企业配置：当前选择的企业
 */
public class EnterpriseCfg {
    private EnterpriseInfo currentEnterpriseInfo;

    public EnterpriseInfo getCurrentEnterpriseInfo() {
        return currentEnterpriseInfo;
    }

    public void setCurrentEnterpriseInfo(EnterpriseInfo currentEnterpriseInfo) {
        this.currentEnterpriseInfo = currentEnterpriseInfo;
    }
}
