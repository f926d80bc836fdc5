package ak.im.modules.launch

/**
 * What the launcher screen shows: the splash while logging in automatically, the stored account,
 * the plain login form, or the error state.
 */
enum class LaunchModeEnum {
    AUTO_LOGIN,
    HAS_INFO,
    NORMAL_LOGIN,
    NORMAL_ERROR
}
