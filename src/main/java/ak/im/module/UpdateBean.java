/*
 * Read-only version-check result; when the reply has no upgrade key the value stays 0, which means
 * no upgrade.
 */
package ak.im.module;

import com.google.gson.annotations.SerializedName;

/**
 * 版本检查结果：upgrade 为 0 表示不需要升级，1 建议升级，2 强制升级
 */
public class UpdateBean {
    @SerializedName("upgrade")
    private int upgrade;
    @SerializedName("target_version")
    private String targetVersion;
    @SerializedName("description")
    private String description;
    @SerializedName("url")
    private String url;

    public int getUpgrade() {
        return upgrade;
    }

    public String getTargetVersion() {
        return targetVersion;
    }

    public String getDescription() {
        return description;
    }

    public String getUrl() {
        return url;
    }
}
