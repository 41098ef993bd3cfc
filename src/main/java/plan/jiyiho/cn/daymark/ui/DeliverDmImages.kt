/*
 * Sends each incoming DM image in list order, pairing it with the local message at the same index,
 * and reports the failure count through onDone.
 */
package plan.jiyiho.cn.daymark.ui

import plan.jiyiho.cn.daymark.data.MediaFiles
import plan.jiyiho.cn.daymark.domain.ChatMessage

/** 私聊发图：按顺序逐张发出去，最后把没发出去的张数提示给用户。 */
internal suspend fun DaymarkViewModel.deliverDmImages(
    current: String, peerId: Long,
    incoming: List<MediaFiles.IncomingImage>, locals: List<ChatMessage>,
    onDone: (String) -> Unit
) {
    var failed = 0
    // Indexing assumes locals is at least as long as incoming.
    incoming.forEachIndexed { i, img ->
        if (!deliverDmImage(current, peerId, locals[i], img.file)) failed++
    }
    if (failed > 0) onDone("有 $failed 张图片没发出去")
}
