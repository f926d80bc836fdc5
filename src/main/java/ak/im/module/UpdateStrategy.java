/*
 * Read-only upgrade strategy from the server; absent keys leave both versions null and
 * upgradeStrategyId at 0.
 */
package ak.im.module;

import com.google.gson.annotations.SerializedName;

/**
 * 服务器下发的升级策略：从 lastVersion 升级到 targetVersion 后上报一次升级结果（带 upgradeStrategyId）
 */
public class UpdateStrategy {
    @SerializedName("last_version")
    private String lastVersion;
    @SerializedName("target_version")
    private String targetVersion;
    @SerializedName("upgrade_strategy_id")
    private long upgradeStrategyId;

    public String getLastVersion() {
        return lastVersion;
    }

    public String getTargetVersion() {
        return targetVersion;
    }

    public long getUpgradeStrategyId() {
        return upgradeStrategyId;
    }
}
