package constant;

import android.os.Environment;

/** Broadcast actions, keys and the app's storage roots. */
public class ActionConstants {
    private static final String PREFIX = "ak.im.action.";

    /** The external storage root when it is mounted (null otherwise). */
    public static String sdcardPath = Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())
            ? Environment.getExternalStorageDirectory().getPath() : null;
    /** The storage root the app works under (the saved or current external storage root). */
    public static String rootPath;
    /** The app's folder, relative to rootPath. */
    public static String asimDirectory;
    public static String currentEnterpriseId;
    /** Set to make the next login start a fresh SASL client. */
    public static String saslResetFlag;

    /** Suffix of app-private keys (simple_data table, broadcast extras). */
    public static final String KEY_SUFFIX = "akim";
    /** MMKV key of the last app version code that ran. */
    public static final String APP_VERSION_KEY = "app_version_code";
    /** Oldest server version that knows screenshot punishment. */
    public static final String SCREEN_PUNISH_SERVER_VERSION = "2.0.0";
    public static final String PURPOSE_SELECT_IMAGE = "select_image";
    /** Largest emoticon file, in bytes. */
    public static final long MAX_EMOTICON_SIZE = 2L * 1024 * 1024;
    public static final long EMOTICON_MB = MAX_EMOTICON_SIZE;

    public static final String ACTION_UNSTABLE_CALL_STATE = PREFIX + "UNSTABLE_CALL_STATE";
    public static final String SEND_MESSAGE_ERROR_ACTION = PREFIX + "SEND_MESSAGE_ERROR";
    public static final String MESSAGE_RECEIPTS_ACTION = PREFIX + "MESSAGE_RECEIPTS";
    public static final String ACTION_RETURN_LOGIN = PREFIX + "RETURN_LOGIN";
    public static final String AKEY_STATUS_UPDATE = PREFIX + "AKEY_STATUS_UPDATE";
    public static final String ACTION_AKEY_STATUS_UPDATE = AKEY_STATUS_UPDATE;
    public static final String AKEY_STATUS_CHANGED = PREFIX + "AKEY_STATUS_CHANGED";
    public static final String ACTION_REFRESH_MSG = PREFIX + "REFRESH_MSG";
    public static final String ACTION_GROUP_INFO_REFRESH = PREFIX + "GROUP_INFO_REFRESH";
    public static final String ACTION_GROUP_LIST_REFRESH = PREFIX + "GROUP_LIST_REFRESH";
    public static final String ACTION_REMOTE_DESTROY_MESSAGE = PREFIX + "REMOTE_DESTROY_MESSAGE";
    public static final String ACTION_DELETE_CONTACT_MESSAGES = PREFIX + "DELETE_CONTACT_MESSAGES";
    public static final String ACTION_DELETE_SESSION = PREFIX + "DELETE_SESSION";
    public static final String ACTION_SECURITY_CHANGED = PREFIX + "SECURITY_CHANGED";
    public static final String STOP_PLAY_VIDEO = PREFIX + "STOP_PLAY_VIDEO";
}
