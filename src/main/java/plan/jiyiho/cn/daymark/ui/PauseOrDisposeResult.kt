/*
 * Result for a lifecycle resume/pause effect; its pause-or-dispose callback runs no code when the
 * lifecycle pauses or the effect is disposed.
 */
package plan.jiyiho.cn.daymark.ui

import androidx.lifecycle.compose.LifecyclePauseOrDisposeEffectResult
import androidx.lifecycle.compose.LifecycleResumePauseEffectScope

private class PauseOrDisposeResult(private val scope: LifecycleResumePauseEffectScope) :
    LifecyclePauseOrDisposeEffectResult {
    override fun runPauseOrOnDisposeEffect() {
    }
}
