/*
 * Action ids are strings holding their own number; each constant's name repeats its value, and the
 * trailing comments give the user action each one records.
 */
package ak.im.module;

/**
 * 用户操作统计的动作编号，随 AkeyChatUtils.logNormalAppAction / logRemoteDestroyAction 上报
 */
public class AppAction {
    public static final String APP_ACTION_3 = "3";   // 远程销毁会话消息
    public static final String APP_ACTION_25 = "25"; // 设置群发言频率
    public static final String APP_ACTION_40 = "40"; // 向好友显示手机号
    public static final String APP_ACTION_41 = "41"; // 允许通过手机号搜索
    public static final String APP_ACTION_42 = "42"; // 截屏惩罚开关
    public static final String APP_ACTION_43 = "43"; // 消息提示音开关
    public static final String APP_ACTION_45 = "45"; // 普通消息通知开关
    public static final String APP_ACTION_46 = "46"; // SIP消息通知开关
    public static final String APP_ACTION_50 = "50"; // 批量转发
    public static final String APP_ACTION_62 = "62"; // 主界面悬浮/长按操作
}
