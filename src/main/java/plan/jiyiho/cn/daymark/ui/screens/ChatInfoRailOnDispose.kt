/*
 * DisposableEffect result that calls onClearSearch when the effect is disposed.
 */
package plan.jiyiho.cn.daymark.ui.screens

import androidx.compose.runtime.DisposableEffectResult

internal class ChatInfoRailOnDispose(
    private val onClearSearch: () -> Unit,
) : DisposableEffectResult {
    override fun dispose() = onClearSearch()
}
