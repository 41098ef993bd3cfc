/*
 * Deletes the given file when the Compose effect is disposed, unless savingStarted is true by
 * then; a null file is ignored.
 */
package plan.jiyiho.cn.daymark.ui.screens

import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.MutableState
import java.io.File

internal class UnsavedFileCleanup(
    private val file: File?,
    private val savingStarted: MutableState<Boolean>,
) : DisposableEffectResult {
    override fun dispose() {
        if (!savingStarted.value) file?.delete()
    }
}
