package plan.jiyiho.cn.daymark.ui.screens

import android.content.Context

import plan.jiyiho.cn.daymark.data.ChatBgStore
import plan.jiyiho.cn.daymark.domain.ChatBgShare

/** Resolves a share's local file path, or an empty string when there is no local file. */
private suspend fun bgSharePath(context: Context, viewerId: Long, share: ChatBgShare): String =
    ChatBgStore.localFor(context, viewerId, share.imageName)?.absolutePath ?: ""
