/*
 * Imports the picked image on the IO dispatcher, then stores either an error or the imported file
 * as the crop source in drafts.
 */
package plan.jiyiho.cn.daymark.ui.screens

import android.content.Context
import android.net.Uri

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

import plan.jiyiho.cn.daymark.data.MediaFiles

internal suspend fun handlePickedAvatar(
    drafts: AccountDrafts,
    context: Context,
    uri: Uri,
) {
    val image = withContext(Dispatchers.IO) { MediaFiles.importFromUri(context, uri) }
    // Cleared whether or not the import succeeded.
    drafts.avatarPicking = false
    if (image == null) {
        drafts.avatarError = "这张图片读不出来"
    } else {
        drafts.cropSource = image.file
    }
}
