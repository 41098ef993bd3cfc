/*
 * Runs as cleanup when a Compose DisposableEffect leaves composition, undoing window changes: it
 * drops a forced orientation back to unspecified and shows the system bars again.
 */
package plan.jiyiho.cn.daymark.ui.screens

import android.app.Activity
import android.content.pm.ActivityInfo
import android.view.View
import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.MutableState
import androidx.core.view.WindowCompat
import androidx.core.view.WindowInsetsCompat

internal class HostWindowRestoreEffect(
    private val hostActivity: Activity?,
    private val forcedLandscape: MutableState<Boolean>,
    private val hostView: View,
) : DisposableEffectResult {
    override fun dispose() {
        // Orientation is reset only when the shared flag says landscape was forced, and the flag
        // is cleared first.
        if (forcedLandscape.value) {
            forcedLandscape.value = false
            hostActivity?.requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED
        }
        hostActivity?.window?.let { window ->
            WindowCompat.getInsetsController(window, hostView)
                ?.show(WindowInsetsCompat.Type.systemBars())
        }
    }
}
