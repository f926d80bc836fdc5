/*
 * Helpers for server discovery: bit-flag tests and clearing on policy and status values,
 * classification of result codes, and formatting of flags for logs.
 */
package ak.im.module

import java.util.Locale

/*
 * 服务器发现的标志位和错误码。
 * 查询策略 policy：1 手动查询，2 先用本地缓存，4 强制重新发现；
 * 节点返回的实例状态 status：2 需要重新发现服务器。
 * 错误码：-1 成功；600000 没有这个企业号；65xxx 服务器拒绝（如 65400 客户端版本过低、65538、65545）
 */

fun hasFlag(value: Int, flag: Int): Boolean = flag != 0 && value and flag == flag

/**
 * Clears the given bits. For example, removeFlag(6, 4) gives 2, and removing a bit that is not set
 * leaves the value unchanged.
 */
fun removeFlag(value: Int, flag: Int): Int = value and flag.inv()

/**
 * 服务器已给出明确答复（没有这个企业号或服务器拒绝），换其他节点也不会有别的结果
 */
fun needStopParse(code: Int): Boolean = ServerInvalid(code) || ServerErr(code)

/**
 * 企业号统一成查询用的形式：去掉首尾空白，转成小写
 */
fun toServerID(key: String): String = key.trim().lowercase(Locale.ROOT)

/**
 * Renders a policy for logs as the number followed by the names of its set bits. For example,
 * policy 3 gives "3[manual, cache_first]" and policy 0 gives "0[]".
 */
fun ServerGetPolicyF(policy: Int): Any {
    val names = ArrayList<String>()
    if (hasFlag(policy, 1)) names.add("manual")
    if (hasFlag(policy, 2)) names.add("cache_first")
    if (hasFlag(policy, 4)) names.add("force_discover")
    return "$policy$names"
}

/**
 * Only bit 2 matters. For example, status 3 gives "3[need_rediscover]" and status 1 gives
 * "1[normal]".
 */
fun DiscoverInstanceStatusF(status: Int): Any {
    return if (hasFlag(status, 2)) "$status[need_rediscover]" else "$status[normal]"
}

/**
 * 企业号无效：发现服务没有找到这个企业号
 */
fun ServerInvalid(code: Int): Boolean = code == 600000

/**
 * 服务器返回的业务错误（65xxx）
 */
fun ServerErr(code: Int): Boolean = code in 65000..65999
