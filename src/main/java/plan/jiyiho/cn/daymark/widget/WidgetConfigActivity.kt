/*
 * Hosts the configuration screen for one home-screen widget, identified by the id in the launching
 * intent. onCreate validates that id, records a canceled result up front, then renders the picker
 * from the view model's theme, events and loading state. Once loading ends, the selection starts
 * from the widget's stored choice. Confirming hands the chosen event to bindWidget, and its
 * completion callback sets the OK result and closes the activity. Every result carries the same
 * widget id extra, built by resultIntent.
 */
package plan.jiyiho.cn.daymark.widget

import android.appwidget.AppWidgetManager
import android.content.Intent
import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.activity.enableEdgeToEdge
import androidx.activity.viewModels
import androidx.compose.foundation.isSystemInDarkTheme
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.SideEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.core.view.WindowCompat
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import plan.jiyiho.cn.daymark.ui.DaymarkViewModel
import plan.jiyiho.cn.daymark.ui.ThemePref
import plan.jiyiho.cn.daymark.ui.loadWidgetChoice
import plan.jiyiho.cn.daymark.ui.screens.WidgetPickerScreen
import plan.jiyiho.cn.daymark.ui.theme.DaymarkTheme

/**
 * Lets the user pick which event a home-screen widget tracks, then binds it
 * and finishes with RESULT_OK. Until then the result stays RESULT_CANCELED.
 */
class WidgetConfigActivity : ComponentActivity() {
    /**
     * Source of the theme, events and loading flows and of the widget load and bind calls;
     * viewModels() scopes it to this activity.
     */
    private val viewModel: DaymarkViewModel by viewModels()

    override fun onCreate(savedInstanceState: Bundle?) {
        enableEdgeToEdge()
        super.onCreate(savedInstanceState)
        val appWidgetId = intent.getIntExtra(
            AppWidgetManager.EXTRA_APPWIDGET_ID,
            AppWidgetManager.INVALID_APPWIDGET_ID,
        )
        // Without a valid id there is no widget to configure, so the activity closes at once
        // without setting any result.
        if (appWidgetId == AppWidgetManager.INVALID_APPWIDGET_ID) {
            finish()
            return
        }
        // Setting the canceled result before any UI exists means that leaving through back or
        // onBack reports the widget as not configured.
        setResult(RESULT_CANCELED, resultIntent(appWidgetId))
        // Computed once from the widget id and passed unchanged to the picker.
        val shape = WidgetShape.resolve(AppWidgetManager.getInstance(this), appWidgetId)

        setContent {
            val theme by viewModel.theme.collectAsStateWithLifecycle()
            val events by viewModel.events.collectAsStateWithLifecycle()
            val loading by viewModel.loading.collectAsStateWithLifecycle()
            // SYSTEM follows the device's dark mode, while LIGHT and DARK force it.
            val dark = when (theme) {
                ThemePref.SYSTEM -> isSystemInDarkTheme()
                ThemePref.LIGHT -> false
                ThemePref.DARK -> true
            }
            val window = remember { this@WidgetConfigActivity.window }
            // Runs after each successful recomposition, so the bar icons turn dark on a light
            // theme and light on a dark one whenever the preference changes.
            SideEffect {
                WindowCompat.getInsetsController(window, window.decorView)
                    .isAppearanceLightStatusBars = !dark
                WindowCompat.getInsetsController(window, window.decorView)
                    .isAppearanceLightNavigationBars = !dark
            }

            // remember keeps these values across recompositions but not across activity
            // recreation.
            var selectedId by remember { mutableStateOf<String?>(null) }
            var busy by remember { mutableStateOf(false) }
            // Keyed on loading, so the stored choice is read each time loading turns false and
            // skipped while it is true; the callback overwrites any earlier pick.
            LaunchedEffect(appWidgetId, loading) {
                if (!loading) viewModel.loadWidgetChoice(appWidgetId) { selectedId = it }
            }

            DaymarkTheme(dark = dark) {
                WidgetPickerScreen(
                    events = events,
                    shape = shape,
                    selectedId = selectedId,
                    loading = loading,
                    saving = busy,
                    onSelect = { selectedId = it },
                    onBack = { finish() },
                    onConfirm = {
                        busy = true
                        viewModel.bindWidget(
                            widgetId = appWidgetId,
                            event = selectedId?.let { id -> events.firstOrNull { it.id == id } },
                        ) {
                            // The OK result replaces the canceled one only after bindWidget
                            // reports back; a null selection, or an id missing from events, is
                            // passed as a null event.
                            busy = false
                            setResult(RESULT_OK, resultIntent(appWidgetId))
                            finish()
                        }
                    },
                    modifier = Modifier.statusBarsPadding(),
                )
            }
        }
    }

    /**
     * Both the canceled and the OK result carry the widget id under EXTRA_APPWIDGET_ID.
     */
    private fun resultIntent(widgetId: Int): Intent =
        Intent().putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, widgetId)
}
