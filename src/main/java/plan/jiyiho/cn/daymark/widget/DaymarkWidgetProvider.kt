/*
 * Refreshes this app's home-screen widgets when widgets update or are resized, and after clock,
 * time zone, date, boot or app-update broadcasts. A worker thread reads upcoming events, theme and
 * per-widget config from DaymarkStore into a WidgetState for each widget id. The main looper then
 * turns each state into RemoteViews with a rendered bitmap and tap intents. The shape comes from
 * the provider class or the widget's dp size. Removing a widget deletes its config on a separate
 * thread.
 */
package plan.jiyiho.cn.daymark.widget

import android.app.PendingIntent
import android.appwidget.AppWidgetManager
import android.appwidget.AppWidgetProvider
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.content.res.Configuration
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.view.View
import android.widget.RemoteViews
import kotlin.math.max
import org.json.JSONObject
import plan.jiyiho.cn.daymark.MainActivity
import plan.jiyiho.cn.daymark.R
import plan.jiyiho.cn.daymark.data.DaymarkStore
import plan.jiyiho.cn.daymark.data.EventDao
import plan.jiyiho.cn.daymark.data.WidgetConfigDao
import plan.jiyiho.cn.daymark.domain.Palette

/**
 * Open so the provider classes listed in entries share all refresh and rendering logic;
 * WidgetShape.fromProvider tells them apart by the concrete class name.
 */
open class DaymarkWidgetProvider : AppWidgetProvider() {

    override fun onUpdate(
        context: Context,
        appWidgetManager: AppWidgetManager,
        appWidgetIds: IntArray,
    ) {
        // The application context is passed because refresh keeps using it on another thread after
        // this callback returns.
        refresh(context.applicationContext, appWidgetManager, appWidgetIds)
    }

    override fun onAppWidgetOptionsChanged(
        context: Context,
        appWidgetManager: AppWidgetManager,
        appWidgetId: Int,
        newOptions: Bundle,
    ) {
        // Only the resized widget is refreshed; buildViews reads the current size options from the
        // manager rather than from newOptions.
        refresh(context.applicationContext, appWidgetManager, intArrayOf(appWidgetId))
    }

    override fun onReceive(context: Context, intent: Intent) {
        // The base class dispatches the standard widget actions first; the when then rebuilds
        // every widget after clock, time zone, date, boot or package-replaced broadcasts.
        super.onReceive(context, intent)
        when (intent.action) {
            Intent.ACTION_TIME_CHANGED,
            Intent.ACTION_TIMEZONE_CHANGED,
            Intent.ACTION_DATE_CHANGED,
            Intent.ACTION_BOOT_COMPLETED,
            Intent.ACTION_MY_PACKAGE_REPLACED,
            -> refreshAll(context.applicationContext)
        }
    }

    override fun onDeleted(context: Context, appWidgetIds: IntArray) {
        val app = context.applicationContext
        // runCatching swallows any store failure, so a failed delete only leaves that widget's
        // config row in place.
        Thread({
            runCatching {
                DaymarkStore.write(app) { db ->
                    val dao = WidgetConfigDao(db)
                    appWidgetIds.forEach { dao.delete(it) }
                }
            }
        }, "daymark-widget-cleanup").start()
    }

    /**
     * chosenId is the event pinned by the widget's config, or null when the widget shows upcoming
     * events.
     */
    private class WidgetState(val snapshot: WidgetSnapshot, val chosenId: String?)

    private fun refreshAll(context: Context) {
        val manager = AppWidgetManager.getInstance(context)
        /**
         * Each class in entries is queried, so one broadcast refreshes placed widgets of all four
         * classes; classes with no instances are skipped.
         */
        entries.forEach { cls ->
            val ids = manager.getAppWidgetIds(ComponentName(context, cls))
            if (ids.isNotEmpty()) refresh(context, manager, ids)
        }
    }

    private fun refresh(context: Context, manager: AppWidgetManager, ids: IntArray) {
        // Each call starts its own thread, and the finished states are posted to the main looper,
        // where updateAppWidget is called.
        Thread({
            val states = loadSnapshots(context, ids)
            Handler(Looper.getMainLooper()).post {
                states.forEach { (id, state) ->
                    manager.updateAppWidget(id, buildViews(context, manager, id, state))
                }
            }
        }, "daymark-widget").start()
    }

    /**
     * One read block serves all ids, and the upcoming list is fetched once and shared. Any
     * exception gives every id an empty snapshot, so a store failure shows empty widgets instead
     * of escaping the receiver.
     */
    private fun loadSnapshots(context: Context, ids: IntArray): Map<Int, WidgetState> =
        try {
            // System night mode is used only when the stored theme value is neither "dark" nor
            // "light", for example when it is unset.
            val isNight = (context.resources.configuration.uiMode
                    and Configuration.UI_MODE_NIGHT_MASK) == Configuration.UI_MODE_NIGHT_YES
            DaymarkStore.read(context) { db ->
                val dao = EventDao(db)
                val configs = WidgetConfigDao(db)
                val upcoming = dao.forWidget(ROW_COUNT)
                val dark = when (dao.getMeta(THEME_KEY)) {
                    "dark" -> true
                    "light" -> false
                    else -> isNight
                }
                ids.associateWith { id ->
                    val config = configs.config(id)
                    val chosenId = config?.eventId
                    // A config palette is only applied in the pinned-event branch; when there is
                    // no eventId it is parsed but unused.
                    val chosenPalette = config?.configJson?.let { paletteFromConfig(it) }
                    when {
                        chosenId == null ->
                            WidgetState(WidgetSnapshotFactory.fromEvents(upcoming, dark = dark), null)
                        else -> {
                            // A pinned event that no longer exists drops the widget's config, so
                            // the widget falls back to upcoming events from this refresh on.
                            val chosen = dao.get(chosenId)
                            if (chosen == null) {
                                configs.delete(id)
                                WidgetState(WidgetSnapshotFactory.fromEvents(upcoming, dark = dark), null)
                            } else {
                                // The pinned event goes first and is removed from upcoming so it
                                // is not listed twice: upcoming [a, b, c] with b pinned gives [b,
                                // a, c], and with d pinned gives [d, a, b, c].
                                val withChosen =
                                    listOf(chosen) + upcoming.filterNot { it.id == chosenId }
                                WidgetState(
                                    WidgetSnapshotFactory.fromEvents(
                                        withChosen,
                                        paletteOverride = chosenPalette,
                                        dark = dark,
                                    ),
                                    chosenId,
                                )
                            }
                        }
                    }
                }
            }
        } catch (e: Exception) {
            ids.associateWith { WidgetState(WidgetSnapshotFactory.empty(), null) }
        }

    /**
     * Rebuild chosen palettes coming from widget config JSON. We expect a shape
     * like `{"palette": {"background": "#...", ...}}`. Missing or malformed values
     * yield null.
     */
    private fun paletteFromConfig(raw: String): WidgetPalette? =
        runCatching {
            // optString returns an empty string for absent keys, and getOrNull turns any exception
            // from parsing or paletteOf into null.
            val palette = JSONObject(raw).optJSONObject("palette") ?: return@runCatching null
            WidgetSnapshotFactory.paletteOf(
                Palette(
                    background = palette.optString("background"),
                    ink = palette.optString("ink"),
                    muted = palette.optString("muted"),
                    accent = palette.optString("accent"),
                    line = palette.optString("line"),
                ),
            )
        }.getOrNull()

    private fun buildViews(
        context: Context,
        manager: AppWidgetManager,
        widgetId: Int,
        state: WidgetState,
    ): RemoteViews {
        val snapshot = state.snapshot
        val options = manager.getAppWidgetOptions(widgetId)
        val density = context.resources.displayMetrics.density
        // Without size options the widget is treated as 250 by 110 dp, and each max falls back to
        // its min and is never below it.
        val minDp = options.getInt(AppWidgetManager.OPTION_APPWIDGET_MIN_WIDTH, 250)
        val minHDp = options.getInt(AppWidgetManager.OPTION_APPWIDGET_MIN_HEIGHT, 110)
        val maxDp = max(minDp, options.getInt(AppWidgetManager.OPTION_APPWIDGET_MAX_WIDTH, minDp))
        val maxHDp = max(minHDp, options.getInt(AppWidgetManager.OPTION_APPWIDGET_MAX_HEIGHT, minHDp))
        // The provider class decides the shape; otherwise classify by the dp box.
        val provider = WidgetShape.fromProvider(manager.getAppWidgetInfo(widgetId)?.provider?.className)
        val shape = provider ?: WidgetShape.of(minDp, minHDp)
        // The box converts dp to pixels, for example 300 dp at density 2.625 gives 787.5 px.
        var boxW = maxDp * density
        var boxH = maxHDp * density
        if (isVivoTabletLauncher(context)) {
            // Enlarge the art box per shape on vivo tablet launchers.
            val (wMul, hMul) = when (shape) {
                WidgetShape.COMPACT -> 1.58f to 1.50f
                WidgetShape.ROW -> 1.78f to 0.94f
                WidgetShape.STACK -> 1.78f to 1.12f
                WidgetShape.LIST -> 2.02f to 1.00f
            }
            boxW *= wMul
            boxH *= hMul
        }
        // Cap the longer side of the bitmap at 1600px, keeping the aspect ratio.
        val fit = max(boxW, boxH) / 1600f
        if (fit > 1f) { boxW /= fit; boxH /= fit }
        // toInt truncates, and the art is at least 120 by 100 px even on tiny or missing sizes.
        val artWidth = max(120, boxW.toInt())
        val artHeight = max(100, boxH.toInt())
        val form = when (shape) {
            WidgetShape.COMPACT -> WidgetArtRenderer.Form.COMPACT
            WidgetShape.ROW -> WidgetArtRenderer.Form.ROW
            WidgetShape.STACK -> WidgetArtRenderer.Form.FULL
            WidgetShape.LIST -> WidgetArtRenderer.Form.LIST
        }
        val cornerRadius = if (shape == WidgetShape.COMPACT) 14f else 20f
        val layout = when (shape) {
            WidgetShape.COMPACT -> R.layout.daymark_widget_compact
            WidgetShape.ROW -> R.layout.daymark_widget_row
            WidgetShape.STACK -> R.layout.daymark_widget
            WidgetShape.LIST -> R.layout.daymark_widget_list
        }
        val views = RemoteViews(context.packageName, layout)
        views.setImageViewBitmap(
            R.id.widget_art,
            WidgetArtRenderer.render(snapshot.cards, artWidth, artHeight, density, cornerRadius, form, snapshot.neutral),
        )
        // Shifting by 8 bits leaves room for per-row offsets, so each widget and row gets its own
        // request code and FLAG_UPDATE_CURRENT does not overwrite another's event id. Widget 5
        // uses 1280 for the sheet and 1281 to 1283 for rows.
        val base = widgetId shl 8
        if (shape == WidgetShape.LIST) {
            // Feed: the whole sheet opens the app; each row opens its own event.
            val rows = snapshot.rows
            // Slots without a row are hidden, so fewer than three events leave the unused slots
            // invisible.
            HIT_LIST.forEachIndexed { slot, hitId ->
                val row = rows.getOrNull(slot)
                if (row == null) {
                    views.setViewVisibility(hitId, View.GONE)
                } else {
                    views.setViewVisibility(hitId, View.VISIBLE)
                    views.setOnClickPendingIntent(hitId, launchIntent(context, base + slot + 1, row.id))
                }
            }
            views.setOnClickPendingIntent(R.id.widget_root, launchIntent(context, base, null))
            return views
        }
        // A pinned event takes precedence over the snapshot's lead event; if both are null the tap
        // opens the app with no event.
        val target = state.chosenId ?: snapshot.leadId
        views.setOnClickPendingIntent(R.id.widget_hit, launchIntent(context, base, target))
        return views
    }

    /**
     * True on tablets (smallest width >= 600dp) whose default home app is the
     * vivo launcher (com.bbk.launcher2[.launcher]).
     */
    private fun isVivoTabletLauncher(context: Context): Boolean {
        // Phones and small tablets, below 600 dp smallest width, return false without querying the
        // package manager.
        if (context.resources.configuration.smallestScreenWidthDp < 600) return false
        val home = Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_HOME)
        // Any failure resolving the home activity yields null, which compares unequal to both
        // launcher names.
        val pkg = runCatching {
            @Suppress("DEPRECATION")
            context.packageManager.resolveActivity(home, PackageManager.MATCH_DEFAULT_ONLY)
                ?.activityInfo?.packageName
        }.getOrNull()
        return pkg == "com.bbk.launcher2" || pkg == "com.bbk.launcher2.launcher"
    }

    private fun launchIntent(context: Context, requestCode: Int, eventId: String?): PendingIntent {
        val open = Intent(context, MainActivity::class.java)
            .setFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP)
            .putExtra(EXTRA_FROM_WIDGET, true)
        // With no event id the intent carries only the widget flag, so the app opens without a
        // target event.
        eventId?.let { open.putExtra("plan.jiyiho.cn.daymark.extra.EVENT_ID", it) }
        // FLAG_UPDATE_CURRENT replaces the extras of an existing PendingIntent that has the same
        // request code and intent, and FLAG_IMMUTABLE stops the receiver from altering it.
        return PendingIntent.getActivity(
            context,
            requestCode,
            open,
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE,
        )
    }

    companion object {
        const val EXTRA_FROM_WIDGET = "plan.jiyiho.cn.daymark.extra.FROM_WIDGET"

        /**
         * The meta key read in loadSnapshots; only "dark" and "light" override system night mode.
         */
        const val THEME_KEY = "theme"

        /**
         * Tap targets in row order; their count caps how many list rows get their own click
         * intent.
         */
        val HIT_LIST = intArrayOf(R.id.widget_hit_1, R.id.widget_hit_2, R.id.widget_hit_3)

        val entries: List<Class<out DaymarkWidgetProvider>> =
            listOf(
                DaymarkWidgetProvider::class.java,
                DaymarkSmallWidgetProvider::class.java,
                DaymarkRowWidgetProvider::class.java,
                DaymarkSquareWidgetProvider::class.java,
            )

        /**
         * The number of upcoming events fetched for every widget, the same as the three tap
         * targets in HIT_LIST.
         */
        const val ROW_COUNT = 3
    }
}
