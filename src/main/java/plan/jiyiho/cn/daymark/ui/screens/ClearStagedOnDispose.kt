package plan.jiyiho.cn.daymark.ui.screens

import androidx.compose.runtime.DisposableEffectResult

/** Clears the staged post when disposed. */
internal class ClearStagedOnDispose(private val onClearStaged: () -> Unit) : DisposableEffectResult {
    /**
     * Compose calls this when the effect leaves composition or its keys change.
     */
    override fun dispose() = onClearStaged()
}
