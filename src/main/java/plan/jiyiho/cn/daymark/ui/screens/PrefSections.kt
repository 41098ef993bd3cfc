/*
 * String keys for preference sections, with a lookup that maps each key to its display label.
 */
package plan.jiyiho.cn.daymark.ui.screens

object PrefSections {

    const val LOGIN_DEVICES = "login_devices"

    const val GENERAL = "general"

    const val STORAGE = "storage"

    const val PRIVACY = "privacy"

    const val BLOCKED = "blocked"

    const val ABOUT = "about"

    /**
     * Any unmatched key gets the about label.
     */
    fun label(key: String): String = when (key) {
        LOGIN_DEVICES -> "登录设备管理"
        GENERAL -> "通用"
        STORAGE -> "储存空间"
        PRIVACY -> "隐私"
        BLOCKED -> "黑名单"
        else -> "关于"
    }
}
