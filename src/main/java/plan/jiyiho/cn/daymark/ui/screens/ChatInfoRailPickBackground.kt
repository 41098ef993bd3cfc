/*
 * Imports an image from a content Uri via MediaFiles on the IO dispatcher, then sets the imported
 * file as the local chat background, reporting each outcome through onSay.
 */
package plan.jiyiho.cn.daymark.ui.screens

import android.content.Context
import android.net.Uri

import java.io.File

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

import plan.jiyiho.cn.daymark.data.MediaFiles
import plan.jiyiho.cn.daymark.domain.ChatBgShare

internal suspend fun pickBackgroundImage(
    context: Context,
    uri: Uri,
    activeShare: ChatBgShare?,
    onCancelShare: (Long, (String?) -> Unit) -> Unit,
    onApplyLocalBg: (File, (String?) -> Unit) -> Unit,
    onSay: (String) -> Unit,
) {
    val imported = withContext(Dispatchers.IO) { MediaFiles.importFromUri(context, uri) }
    // A failed import stops here with an error message, leaving the current background and any
    // share untouched.
    if (imported == null) {
        onSay("这张图片读不出来")
        return
    }
    // First cancel any currently-active shared background, then switch.
    activeShare?.let { onCancelShare(it.id) {} }
    onApplyLocalBg(imported.file) { err -> onSay(err ?: "已设为聊天背景") }
}
