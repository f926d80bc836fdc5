/*
 * Holds one bot's profile as plain public fields and turns a JSON menu array into BotMenu objects.
 * It also derives a cached pinyin spelling of the nickname, which getSortLetters reduces to a
 * one-character index key. getPY fills the PY cache on first use, so the nickname must be set
 * before pinyin or sort letters are read.
 */
package ak.im.module;

import ak.im.utils.PinyinUtils;

import android.text.TextUtils;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.List;

/**
 * 机器人信息
 */
public class AKBot {
    public static final String AK_BOT_NAME_KEY = "40AD75F28615AD86";
    public static final String BOT_SPLIT = "@bot.";
    public static final String BOT_PREFIX = "bot_";
    private static final String BOT_KEY = "bot";
    /**
     * Filled lazily by getPY and never cleared, so a later change to nick keeps the old pinyin
     * unless PY is still null.
     */
    private String PY;// 昵称拼音

    public static final String DB_K_NAME = "name";
    public static final String DB_K_TYPE = "type";
    public static final String DB_K_CONTENT = "content";

    public long versionCode;//版本号
    public String name;//名称
    public String nick;//昵称
    public String botID;
    public String avatarKey;//头像key
    public String description;//描述 简单的介绍
    public String manager;//所属管理者
    public long stickTime;//置顶时间
    public long createTime;//创建时间
    public long updateTime;//最后更新时间
    public JSONArray menu;//菜单数据
    public boolean isDefault = false;
    /**
     * Private with an accessor pair, unlike the other flags, and starts true.
     */
    private boolean enable = true; //是否可以使用
    public boolean isCustom = false;//是否为自定义机器人
    public long generateTime = 0;
    public boolean isPublic = true;//是否为公共的机器人

    public AKBot(String name) {
        this.name = name;
    }

    /**
     * Returns null for a null array and an empty list for an empty one. Each element must be an
     * object with a "type" entry, because fastjson's getInteger returns null for a missing key and
     * unboxing that into the int field throws NullPointerException.
     */
    public static List<BotMenu> getBotMenuList(JSONArray array) {
        if (array == null)
            return null;
        List<BotMenu> menuList = new ArrayList<>();
        int length = array.size();
        for (int i = 0; i < length; i++) {
            BotMenu bmb = new BotMenu();
            JSONObject js = array.getJSONObject(i);
            bmb.name = js.getString("name");
            bmb.type = js.getInteger("type");
            bmb.content = js.getString("content");
            menuList.add(bmb);
        }
        return menuList;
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
        // Example: pinyin "zhangsan" gives "Z" and "@abc" gives "@", while "3d", an empty string
        // or null all fall through to "#".
        String PY = getPY();
        String Index;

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

    public boolean isEnable() {
        return enable;
    }

    public void setEnable(boolean enable) {
        this.enable = enable;
    }

    /**
     * bot菜单
     */
    public static class BotMenu {
        /**
         * These are the values the type field takes, but getBotMenuList stores whatever integer
         * the JSON holds without checking it against them.
         */
        public static final int URL = 0;//url菜单
        public static final int TEXT = 1;//文本菜单

        public String name;
        public int type;
        public String content;
    }


    @Override
    public String toString() {
        return "AKBot{" +
                "versionCode=" + versionCode +
                ", name='" + name + '\'' +
                ", nick='" + nick + '\'' +
                ", botID='" + botID + '\'' +
                ", avatarKey='" + avatarKey + '\'' +
                ", description='" + description + '\'' +
                ", manager='" + manager + '\'' +
                ", stickTime=" + stickTime +
                ", createTime=" + createTime +
                ", updateTime=" + updateTime +
                ", PY='" + PY + '\'' +
                ", mMenu='" + menu + '\'' +
                ", enable='" + enable + '\'' +
                ", isCustom='" + isCustom + '\'' +
                ", generateTime='" + generateTime + '\'' +
                '}';
    }
}
