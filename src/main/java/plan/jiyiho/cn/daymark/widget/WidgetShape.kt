/*
 * Maps each widget shape to its provider class and back, and picks a shape for a placed widget.
 * `resolve` first goes by the provider's class name. If that name is not recognised, it uses the
 * placed size options, then the provider's declared minimum size, and finally LIST.
 */
package plan.jiyiho.cn.daymark.widget

import android.appwidget.AppWidgetManager
import android.appwidget.AppWidgetProvider

/** 小组件的「形状」，每种对应一个具体的 AppWidgetProvider。 */
enum class WidgetShape(val label: String, val sizeLabel: String) {
    LIST("列表", "4×2"),
    STACK("方形", "2×2"),
    ROW("一行", "2×1"),
    COMPACT("读数", "1×1");

    companion object {
        /** 按放置尺寸（dp）定形状：越窄越简。 */
        fun of(widthDp: Int, heightDp: Int): WidgetShape {
            // Width is checked first, so 100×200 gives COMPACT, 200×100 gives ROW, 300×200 gives
            // LIST and 200×200 gives STACK.
            if (widthDp < 120) return COMPACT
            if (heightDp < 120) return ROW
            return if (widthDp >= 240) LIST else STACK
        }

        fun provider(shape: WidgetShape): Class<out AppWidgetProvider> = when (shape) {
            LIST -> DaymarkWidgetProvider::class.java
            STACK -> DaymarkSquareWidgetProvider::class.java
            ROW -> DaymarkRowWidgetProvider::class.java
            COMPACT -> DaymarkSmallWidgetProvider::class.java
        }

        /**
         * Null or unrecognised class names give null, which sends `resolve` to its size fallbacks.
         */
        fun fromProvider(className: String?): WidgetShape? = when (className) {
            DaymarkWidgetProvider::class.java.name -> LIST
            DaymarkSquareWidgetProvider::class.java.name -> STACK
            DaymarkRowWidgetProvider::class.java.name -> ROW
            DaymarkSmallWidgetProvider::class.java.name -> COMPACT
            else -> null
        }

        /** 由 provider 类定；认不出时按放置尺寸定，再退回 provider 的最小尺寸，最后默认 LIST。 */
        fun resolve(manager: AppWidgetManager, widgetId: Int): WidgetShape {
            val info = manager.getAppWidgetInfo(widgetId)
            fromProvider(info?.provider?.className)?.let { return it }
            val opts = manager.getAppWidgetOptions(widgetId)
            val w = opts.getInt(AppWidgetManager.OPTION_APPWIDGET_MIN_WIDTH, 0)
            val h = opts.getInt(AppWidgetManager.OPTION_APPWIDGET_MIN_HEIGHT, 0)
            // Missing options read as 0, so both dimensions must be positive before they are used.
            if (w > 0 && h > 0) return of(w, h)
            info?.takeIf { it.minWidth > 0 && it.minHeight > 0 }
                ?.let { return of(it.minWidth, it.minHeight) }
            return LIST
        }
    }
}
