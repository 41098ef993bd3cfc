/*
 * Imports a gallery-picked image on the IO dispatcher and, on success, makes it the pending photo,
 * deleting the previous pending image's file and clearing dropCover.
 */
package plan.jiyiho.cn.daymark.ui.screens

import android.content.Context
import android.net.Uri
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import plan.jiyiho.cn.daymark.data.MediaFiles

internal suspend fun importPickedPhoto(
    importing: MutableState<Boolean>,
    photoFailed: MutableState<Boolean>,
    context: Context,
    uri: Uri,
    pendingPhoto: MutableState<MediaFiles.IncomingImage?>,
    dropCover: MutableState<Boolean>,
) {
    // photoFailed is reset first so an earlier failure flag does not carry into this attempt.
    importing.value = true
    photoFailed.value = false
    val img = withContext(Dispatchers.IO) { MediaFiles.importFromUri(context, uri) }
    importing.value = false
    if (img == null) {
        photoFailed.value = true
    } else {
        pendingPhoto.value?.file?.delete()
        pendingPhoto.value = img
        dropCover.value = false
    }
}
