/*
 * Imports a captured photo file on the IO dispatcher, deletes that source file, and on success
 * makes the result the pending photo while clearing dropCover.
 */
package plan.jiyiho.cn.daymark.ui.screens

import android.content.Context
import androidx.compose.runtime.MutableState
import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import plan.jiyiho.cn.daymark.data.MediaFiles

internal suspend fun importCapturedPhoto(
    file: File,
    importing: MutableState<Boolean>,
    photoFailed: MutableState<Boolean>,
    context: Context,
    pendingPhoto: MutableState<MediaFiles.IncomingImage?>,
    dropCover: MutableState<Boolean>,
) {
    importing.value = true
    photoFailed.value = false
    val img = withContext(Dispatchers.IO) { MediaFiles.importFromFile(context, file) }
    // Runs before the null check, so the capture file is removed whether or not an image came
    // back.
    file.delete()
    importing.value = false
    if (img == null) {
        photoFailed.value = true
    } else {
        pendingPhoto.value?.file?.delete()
        pendingPhoto.value = img
        dropCover.value = false
    }
}
