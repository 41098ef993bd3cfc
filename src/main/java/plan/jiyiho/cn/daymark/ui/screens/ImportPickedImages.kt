/*
 * Copies each picked image URI into app media files on the IO dispatcher, then clears the busy
 * flag.
 */
package plan.jiyiho.cn.daymark.ui.screens

import android.content.Context
import android.net.Uri

import androidx.compose.runtime.MutableState

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

import plan.jiyiho.cn.daymark.data.MediaFiles

internal suspend fun importPickedImages(
    busy: MutableState<Boolean>,
    onAddImages: (List<MediaFiles.IncomingImage>) -> Unit,
    uris: List<Uri>,
    context: Context,
) {
    val files = withContext(Dispatchers.IO) {
        // URIs whose import returns null are dropped.
        uris.mapNotNull { uri -> MediaFiles.importFromUri(context, uri) }
    }
    busy.value = false
    // An empty result skips the callback.
    if (files.isNotEmpty()) onAddImages(files)
}
