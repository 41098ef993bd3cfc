/*
 * Effect cleanup that sets the view model's active chat back to null when the effect is disposed.
 */
package plan.jiyiho.cn.daymark.ui

import androidx.compose.runtime.DisposableEffectResult

private class ActiveChatDisposeB(private val viewModel: DaymarkViewModel) : DisposableEffectResult {
    override fun dispose() = viewModel.setActiveChat(null)
}
