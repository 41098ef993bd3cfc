package plan.jiyiho.cn.daymark.ui.theme

import android.app.Activity
import android.content.Context
import android.content.ContextWrapper
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalView
import androidx.core.view.WindowCompat

/**
 * Sets the status and navigation bar icon darkness to match [dark]; on dispose the
 * current theme's own setting is restored.
 */
@Composable
fun SystemBarIcons(dark: Boolean) {
    val view = LocalView.current
    // Nothing to do in edit mode (previews).
    if (view.isInEditMode) return
    // Outside an Activity there is no window to style, so nothing happens.
    val activity = LocalContext.current.findActivity() ?: return
    val themeDark = LocalDaymark.current.isDark
    // Re-runs when either flag changes, and each run's onDispose restores the theme value captured
    // for that run.
    DisposableEffect(activity, dark, themeDark) {
        val controller = WindowCompat.getInsetsController(activity.window, view)
        // Light themes need dark icons.
        controller.isAppearanceLightStatusBars = !dark
        controller.isAppearanceLightNavigationBars = !dark
        onDispose {
            controller.isAppearanceLightStatusBars = !themeDark
            controller.isAppearanceLightNavigationBars = !themeDark
        }
    }
}

fun Context.findActivity(): Activity? {
    // Walks the ContextWrapper chain until it reaches an Activity or a context that is not a
    // wrapper.
    var current = this
    while (true) {
        current = when (current) {
            is Activity -> return current
            is ContextWrapper -> current.baseContext
            else -> return null
        }
    }
}
