package ak.im.utils;

import android.text.TextUtils;

import java.nio.charset.StandardCharsets;
import java.util.Locale;
import java.util.UUID;

import ak.im.module.Server;
import ak.im.sdk.manager.AccountManager;
import app.AppContextProvider;
import constant.ActionConstants;

/** String, id and JID helpers. */
public class StringUtils {
    /** Suffix of the per-app keys in the simple_data table (same value as ActionConstants.KEY_SUFFIX). */
    public static final String keySuffix = ActionConstants.KEY_SUFFIX;

    private static final String GROUP_SERVICE = "conference.";
    private static final String GROUP_SESSION_PREFIX = "group_";
    private static final String SINGLE_SESSION_PREFIX = "single_";

    public static String getStrByResId(int resId) {
        return AppContextProvider.get().getString(resId);
    }

    public static String getStrByResId(int resId, Object... args) {
        return AppContextProvider.get().getString(resId, args);
    }

    public static String getEmptyStr() {
        return "";
    }

    public static String getEmptyString() {
        return "";
    }

    public static boolean isEmptyString(String s) {
        return s == null || s.length() == 0;
    }

    public static boolean empty(String s) {
        return s == null || s.length() == 0;
    }

    /** Full-width characters (and the ideographic space) to their half-width forms. */
    public static String toSemiangle(String src) {
        char[] chars = src.toCharArray();
        for (int i = 0; i < chars.length; i++) {
            if (chars[i] == '\u3000') {
                chars[i] = ' ';
            } else if (chars[i] > '\uFF00' && chars[i] < '\uFF5F') {
                chars[i] = (char) (chars[i] - 65248);
            }
        }
        return new String(chars);
    }

    public static String printableBytes(byte[] bytes) {
        if (bytes == null) {
            return "null";
        }
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < bytes.length; i++) {
            sb.append(String.format(Locale.US, "%02x", bytes[i] & 0xff));
            sb.append(i % 16 == 15 ? "\r\n" : " ");
        }
        return sb.toString();
    }

    public static byte[] hexString2Bytes(String hex) {
        if (hex == null) {
            return null;
        }
        int len = hex.length() / 2;
        byte[] out = new byte[len];
        for (int i = 0; i < len; i++) {
            out[i] = (byte) Integer.parseInt(hex.substring(2 * i, 2 * i + 2), 16);
        }
        return out;
    }

    public static String hexToString(String hex) {
        return new String(hexString2Bytes(hex), StandardCharsets.UTF_8);
    }

    /** How many of the leading characters are ASCII (the text can be cut after them). */
    public static int string2Asii(String s) {
        int count = 0;
        while (count < s.length() && s.charAt(count) < 128) {
            count++;
        }
        return count;
    }

    /** The UTF-16 code units as lower-case hex, four digits each ("d83d" for a high surrogate). */
    public static String string2Unicode(String s) {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < s.length(); i++) {
            sb.append(String.format(Locale.US, "%04x", (int) s.charAt(i)));
        }
        return sb.toString();
    }

    public static String genMessageUniqueId() {
        return UUID.randomUUID().toString().replace("-", "");
    }

    public static String genCtrlMessageUniqueId() {
        return "ctrl_" + genMessageUniqueId();
    }

    /**
     * A session id from the peer and my user name, as the server names its sessions: "group_" +
     * simple name for a group JID, else "single_" + the two user names in sorted order joined by ":".
     */
    public static String getSessionIdByName(String peer, String me) {
        String peerName = getUserNameByJid(peer);
        if (peer != null && peer.contains("@" + GROUP_SERVICE)) {
            return GROUP_SESSION_PREFIX + peerName;
        }
        String myName = getUserNameByJid(me);
        return SINGLE_SESSION_PREFIX + (peerName.compareTo(myName) <= 0 ? peerName + ":" + myName : myName + ":" + peerName);
    }

    public static String getJidByName(String name) {
        if (name == null || name.contains("@")) {
            return name;
        }
        return name + "@" + getDomain();
    }

    public static String getGroupNameBySimpleName(String simpleName) {
        if (simpleName == null || simpleName.contains("@")) {
            return simpleName;
        }
        return simpleName + "@" + GROUP_SERVICE + getDomain();
    }

    public static String getUserNameByJid(String jid) {
        if (jid == null) {
            return "";
        }
        int at = jid.indexOf('@');
        return at < 0 ? jid : jid.substring(0, at);
    }

    /** A phone account's user name is "<country code>_<phone>"; this gives the phone part. */
    public static String getCellphoneByName(String name) {
        if (TextUtils.isEmpty(name)) {
            return "";
        }
        int sep = name.lastIndexOf('_');
        return sep < 0 ? name : name.substring(sep + 1);
    }

    private static String getDomain() {
        Server server = AccountManager.getInstance().getServer();
        return server == null ? "" : server.getXmppDomain();
    }
}
