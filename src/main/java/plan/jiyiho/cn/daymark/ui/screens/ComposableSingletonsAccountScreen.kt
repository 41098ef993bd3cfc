/*
 * Holds a single empty composable lambda for slots that need no trailing content.
 */
package plan.jiyiho.cn.daymark.ui.screens

import androidx.compose.runtime.Composable

internal object ComposableSingletonsAccountScreen {
    internal val noTrailing: @Composable () -> Unit = {
    }
}
