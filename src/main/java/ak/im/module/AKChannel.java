/*
 * Holds one channel's profile as public fields. Like the bot model, it lazily derives and caches
 * the pinyin of the nickname, from which getSortLetters takes a one-character grouping key.
 */
package ak.im.module;

import ak.im.utils.PinyinUtils;

import android.text.TextUtils;

/**
 * 频道信息
 */
public class AKChannel {
    /**
     * Set on the first getPY call and never refreshed, so nick must be set before it is read.
     */
    private String PY;// 昵称拼音

    public static final String AK_CHANNEL_NAME_KEY = "12CFF710F2357181";
    public static final String CHANNEL_SPLIT = "@channel.";

    public long versionCode;//版本号
    public String name;//名称
    public String nick;//昵称
    public String channelID;//频道ID
    public String avatarKey;//头像key
    public String description;//描述 简单的介绍
    public String org;//所属机构
    public String orgDes;//机构介绍
    public String manager;//所属管理者
    public long createTime;//创建时间
    public long updateTime;//最后更新时间
    public long stickTime;//频道置顶时间
    public boolean isPublic = true;//是否公开的
    public boolean isDefault = false;//是否默认的

    public AKChannel(String name) {
        this.name = name;
    }

    public String getPY() {
        if (PY == null) {
            PY = PinyinUtils.getPingYin(nick);
        }
        return PY;
    }

    /**
     * 排序和显示的首字母
     */
    public String getSortLetters() {
        String PY = getPY();
        String Index;

        // Upper-cases the first pinyin character: "beijing" yields "B" and a leading "@" yields
        // "@". Anything else, including a digit, an empty string or null, yields "#".
        if (!TextUtils.isEmpty(PY) && PY.length() >= 1) {
            Index = PY.substring(0, 1).toUpperCase();
            if (Index.matches("[A-Z]")) {
                return Index;
            } else if ("@".equals(Index)) {
                return "@";
            }
        }
        return "#";
    }

    @Override
    public String toString() {
        return "AKChannel{" +
                "versionCode=" + versionCode +
                ", name='" + name + '\'' +
                ", nick='" + nick + '\'' +
                ", channelID='" + channelID + '\'' +
                ", avatarKey='" + avatarKey + '\'' +
                ", description='" + description + '\'' +
                ", org='" + org + '\'' +
                ", orgDes='" + orgDes + '\'' +
                ", manager='" + manager + '\'' +
                ", createTime=" + createTime +
                ", updateTime=" + updateTime +
                ", stickTime=" + stickTime +
                '}';
    }
}
