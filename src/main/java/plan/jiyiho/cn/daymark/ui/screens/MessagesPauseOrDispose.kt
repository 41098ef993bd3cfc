package plan.jiyiho.cn.daymark.ui.screens

import androidx.lifecycle.compose.LifecyclePauseOrDisposeEffectResult
import androidx.lifecycle.compose.LifecycleResumePauseEffectScope

/** Pause-or-dispose effect of the messages screen; it does no work. */
private class MessagesPauseOrDispose(private val scope: LifecycleResumePauseEffectScope) : LifecyclePauseOrDisposeEffectResult {
    /**
     * Runs when the screen pauses or leaves composition; nothing is released or stopped here.
     */
    override fun runPauseOrOnDisposeEffect() {
    }
}
