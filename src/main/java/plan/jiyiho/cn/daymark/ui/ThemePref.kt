package plan.jiyiho.cn.daymark.ui

/**
 * 外观：跟随系统 / 浅色 / 深色。[key] is the stored meta "theme" value the widgets read too;
 * a null or unknown key follows the system.
 */
enum class ThemePref(val key: String) {
    SYSTEM("system"),
    LIGHT("light"),
    DARK("dark"),
    ;

    companion object {
        fun fromKey(key: String?) = entries.firstOrNull { it.key == key } ?: SYSTEM
    }
}
