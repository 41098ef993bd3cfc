package plan.jiyiho.cn.daymark.ui.screens

import plan.jiyiho.cn.daymark.domain.ChatMessage

/** One photo cell of a multi-photo bubble. */
internal data class AlbumPhoto(val url: String?, val localPath: String?, val message: ChatMessage)
