/*
 * Uploads one publish image, after an optional wait, and writes progress, the server name or a
 * failed flag back into the shared image list entry with this localId.
 */
package plan.jiyiho.cn.daymark.ui

import java.io.File
import kotlinx.coroutines.flow.update

/** Run the actual upload after an optional start delay and report progress, the server name, or failure. */
    internal suspend fun DaymarkViewModel.startUpload(delayMs: Long, base: String, img: PublishImage, localId: String) {
        if (delayMs > 0) kotlinx.coroutines.delay(delayMs)
        runCatching {
            // Each progress callback rewrites only the entry matching localId, leaving other
            // images untouched.
            accountApi.uploadImage(base, File(img.path)) { p ->
                _publishImages.update { list ->
                    list.map { if (it.localId == localId) it.copy(progress = p) else it }
                }
            }
        }.onSuccess { uploaded ->
            _publishImages.update { list ->
                list.map {
                    // Success forces progress to 1 and clears failed, so an earlier failure no
                    // longer shows.
                    if (it.localId == localId) it.copy(name = uploaded.name, progress = 1f, failed = false) else it
                }
            }
        }.onFailure { e ->
            expireIfNeeded(e)
            _publishImages.update { list ->
                list.map { if (it.localId == localId) it.copy(failed = true) else it }
            }
        }
    }
