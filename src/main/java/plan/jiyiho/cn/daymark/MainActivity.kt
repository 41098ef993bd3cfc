/*
 * Hosts the Compose UI, passing launch and later intents to the view model and deriving dark or
 * light mode from its theme preference. The theme flow is collected only while the lifecycle is
 * active, then SideEffect sets the system bar icon contrast to match before DaymarkTheme wraps the
 * root composable.
 */
package plan.jiyiho.cn.daymark

import android.content.Intent
import android.os.Build
import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.activity.enableEdgeToEdge
import androidx.activity.viewModels
import androidx.compose.foundation.isSystemInDarkTheme
import androidx.compose.runtime.SideEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.core.view.WindowCompat
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import plan.jiyiho.cn.daymark.ui.DaymarkApp
import plan.jiyiho.cn.daymark.ui.DaymarkViewModel
import plan.jiyiho.cn.daymark.ui.ThemePref
import plan.jiyiho.cn.daymark.ui.theme.DaymarkTheme

class MainActivity : ComponentActivity() {
    private val viewModel: DaymarkViewModel by viewModels()

    override fun onCreate(savedInstanceState: Bundle?) {
        enableEdgeToEdge()
        super.onCreate(savedInstanceState)

        // Ask high-refresh devices for a 144 Hz frame rate where the platform supports it.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.VANILLA_ICE_CREAM) {
            window.decorView.requestedFrameRate = 144f
        }

        // Handles the intent that created this activity; onNewIntent passes on any later ones.
        viewModel.openFromIntent(intent)

        setContent {
            val theme by viewModel.theme.collectAsStateWithLifecycle()
            // SYSTEM follows the device setting and recomposes when it changes, while LIGHT and
            // DARK ignore it.
            val darkTheme = when (theme) {
                ThemePref.SYSTEM -> isSystemInDarkTheme()
                ThemePref.LIGHT -> false
                ThemePref.DARK -> true
            }
            val activity = this
            val window = remember { activity.window }
            // Runs after composition to flip status bar + nav bar icon color.
            SideEffect {
                val controller = WindowCompat.getInsetsController(window, window.decorView)
                // "Light" bars take dark icons, so a dark theme sets this false and gets light
                // icons.
                controller.isAppearanceLightStatusBars = !darkTheme
                controller.isAppearanceLightNavigationBars = !darkTheme
            }
            // Actual themed UI.
            DaymarkTheme(darkTheme) {
                DaymarkApp(viewModel)
            }
        }
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        // Replaces the stored intent so later reads of intent return this one instead of the
        // launching one.
        setIntent(intent)
        viewModel.openFromIntent(intent)
    }
}
