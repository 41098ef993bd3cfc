package plan.jiyiho.cn.daymark.ui.screens

import kotlinx.coroutines.delay

/**
 * 活动流同步循环 (模块函数): 反复以上次指纹调用 [onLiveSync], 取回新指纹。
 * 节奏: 返回 null → 等 1.5s 后以原指纹重试; 指纹未变且本次调用不足 800ms → 等 1.2s;
 * 其余情况立即以新指纹继续。
 */
internal suspend fun runLiveSync(onLiveSync: suspend (String) -> String?) {
    var fp = ""
    while (true) {
        val start = System.currentTimeMillis()
        val newFp = onLiveSync(fp)
        val elapsed = System.currentTimeMillis() - start
        fp = when {
            newFp == null -> { delay(1500); fp }
            // An unchanged fingerprint returned within 800 ms waits 1.2 s; a slower unchanged call
            // loops immediately.
            newFp == fp && elapsed < 800 -> { delay(1200); newFp }
            else -> newFp
        }
    }
}
