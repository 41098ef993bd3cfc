package plan.jiyiho.cn.daymark.ui.screens

import java.util.Calendar

/** How long ago [ms] was, seen at [now]: 刚刚, 3分钟前, 2小时前, 5天前, then the date. */
internal fun relative(ms: Long, now: Long): String {
    val minutes = (now - ms).coerceAtLeast(0) / 60_000
    return when {
        minutes < 1 -> "刚刚"
        minutes < 60 -> "${minutes}分钟前"
        minutes < 24 * 60 -> "${minutes / 60}小时前"
        minutes < 7 * 24 * 60 -> "${minutes / (24 * 60)}天前"
        else -> Calendar.getInstance().apply { timeInMillis = ms }
            .let { "${it.get(Calendar.MONTH) + 1} 月 ${it.get(Calendar.DAY_OF_MONTH)} 日" }
    }
}
