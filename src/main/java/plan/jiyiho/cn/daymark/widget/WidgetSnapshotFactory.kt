/*
 * Builds widget snapshots from a list of domain events. The first event supplies the headline
 * fields. Up to MAX_LIST_ROWS events become list rows and renderer specs, and an empty list gives
 * a placeholder snapshot instead. Colours come from each event's template palette, with a hex
 * fallback for any blank or invalid entry. paletteOverride replaces that palette for the lead slot
 * only, and dark inverts the result through forDark. The neutral palette always comes from the
 * fallback colours and ignores both overrides and events.
 */
package plan.jiyiho.cn.daymark.widget

import android.graphics.Color
import java.util.Calendar
import plan.jiyiho.cn.daymark.domain.DaymarkEvent
import plan.jiyiho.cn.daymark.domain.EventMode
import plan.jiyiho.cn.daymark.domain.Palette
import plan.jiyiho.cn.daymark.domain.TimingCalculator

/**
 * 把领域事件转换为小部件快照。
 * 每个事件自身携带 templateConfig.palette。
 */
object WidgetSnapshotFactory {

    /**
     * Indexed by Calendar.DAY_OF_WEEK minus one, so Sunday (1) maps to index 0 and Saturday (7)
     * maps to index 6.
     */
    private val WEEKDAYS = arrayOf("周日", "周一", "周二", "周三", "周四", "周五", "周六")

    /** 中性素纸配色；深色时由 forDark 倒置。 */
    private val FALLBACK_PALETTE = WidgetPalette(
        Color.parseColor("#FAF8F2"),
        Color.parseColor("#171512"),
        Color.parseColor("#8F887B"),
        Color.parseColor("#B8452F"),
        Color.parseColor("#DED7C9"),
    )

    /** 列表区最多 3 行。 */
    const val MAX_LIST_ROWS = 3

    /**
     * Ignores overrides and events, so every snapshot carries the same neutral colours for a given
     * dark flag.
     */
    fun neutralPalette(dark: Boolean): WidgetPalette =
        if (dark) FALLBACK_PALETTE.forDark() else FALLBACK_PALETTE

    /** 无事件时的快照。 */
    fun empty(
        now: Long = System.currentTimeMillis(),
        // null 时使用默认素纸配色
        paletteOverride: WidgetPalette? = null,
        dark: Boolean = false,
    ): WidgetSnapshot {
        // The override also applies to the empty state. neutral stays neutral either way.
        val p = (paletteOverride ?: FALLBACK_PALETTE).let { if (dark) it.forDark() else it }
        return WidgetSnapshot(
            hasEvent = false,
            title = "还没有记录",
            modeLabel = "",
            primary = "—",
            unit = "",
            caption = "",
            palette = p,
            neutral = neutralPalette(dark),
            rows = emptyList(),
            todayLabel = dateLabel(now),
            leadId = null,
            progress = null,
            cards = emptyList(),
        )
    }

    fun fromEvents(
        events: List<DaymarkEvent>,
        now: Long = System.currentTimeMillis(),
        // null 则用事件自身模板色
        paletteOverride: WidgetPalette? = null,
        // 是否为深色模式
        dark: Boolean = false,
    ): WidgetSnapshot {
        // An empty list returns early through empty(), passing along the same override and dark
        // flag, so the placeholder keeps the requested colours.
        val top = events.firstOrNull() ?: return empty(now, paletteOverride, dark)
        // The rows and specsOf use the same cap. With five events only the first three appear, and
        // with two events there are two rows.
        val rows = events.take(MAX_LIST_ROWS).map { rowOf(it, now) }
        // rows cannot be empty here because top exists, so first() does not throw.
        val topRow = rows.first()
        // The override takes priority over the lead event's template palette, and dark inversion
        // is applied afterwards.
        val own = paletteOverride ?: paletteOf(top)
        val pal = if (dark) own.forDark() else own
        // 每个槽位事件按其模板色渲染，首个槽位可被 paletteOverride 覆盖
        val specs = specsOf(events, now, paletteOverride, dark)
        return WidgetSnapshot(
            hasEvent = true,
            title = topRow.title,
            modeLabel = topRow.modeLabel,
            primary = topRow.primary,
            unit = topRow.unit,
            caption = topRow.caption,
            palette = pal,
            neutral = neutralPalette(dark),
            rows = rows,
            todayLabel = dateLabel(now),
            leadId = top.id,
            progress = topRow.progress,
            cards = specs,
        )
    }

    /** 前 MAX_LIST_ROWS 个事件各一份渲染参数。 */
    private fun specsOf(
        events: List<DaymarkEvent>,
        now: Long,
        paletteOverride: WidgetPalette?,
        dark: Boolean,
    ): List<WidgetArtRenderer.Spec> = events.take(MAX_LIST_ROWS).mapIndexed { i, e ->
        val timing = TimingCalculator.of(e, now)
        // Computed for every slot, even slot 0 when the override replaces it.
        val own = paletteOf(e.templateConfig.palette)
        val base = when {
            // Only slot 0 takes the override. With an override and three events, cards 1 and 2
            // still use their own template palettes.
            i == 0 && paletteOverride != null -> paletteOverride
            else -> own
        }
        WidgetArtRenderer.Spec(
            event = e,
            timing = timing,
            palette = if (dark) base.forDark() else base,
            progress = if (e.mode != EventMode.PERIODIC && e.targetAt > now) timing.progress else null,
        )
    }

    /** 模板调色盘 → 小部件配色对象，空白或无效颜色回退默认值。 */
    fun paletteOf(p: Palette): WidgetPalette = WidgetPalette(
        background = color(p.background, FALLBACK_BG),
        ink = color(p.ink, FALLBACK_INK),
        muted = color(p.muted, FALLBACK_MUTED),
        accent = color(p.accent, FALLBACK_ACCENT),
        line = color(p.line, FALLBACK_LINE),
    )

    private fun rowOf(e: DaymarkEvent, now: Long): WidgetRow {
        val timing = TimingCalculator.of(e, now)
        // The meta text is formatted in the event's own timezone, not the device zone.
        val meta = TimingCalculator.meta(timing, TimingCalculator.zoneOf(e.timezone))
        return WidgetRow(
            id = e.id,
            title = e.title,
            modeLabel = e.mode.label,
            primary = timing.primary,
            unit = timing.unit,
            caption = when (e.mode) {
                // For periodic events, the caption is the meta text prefixed with 下一次.
                EventMode.PERIODIC -> "下一次 $meta"
                else -> meta
            },
            progress = timing.progress.takeIf { e.mode != EventMode.PERIODIC && e.targetAt > now },
        )
    }

    /**
     * Shortcut that reads the palette from the event's template config.
     */
    private fun paletteOf(e: DaymarkEvent): WidgetPalette = paletteOf(e.templateConfig.palette)

    /** 形如 “3月5日 周二” 的日期标签。 */
    private fun dateLabel(now: Long): String {
        // Uses the device's default time zone. MONTH is zero-based, so a MONTH value of 2 renders
        // as 3月.
        val c = Calendar.getInstance().apply { timeInMillis = now }
        return "${c.get(Calendar.MONTH) + 1}月${c.get(Calendar.DAY_OF_MONTH)}日 ${WEEKDAYS[c.get(Calendar.DAY_OF_WEEK) - 1]}"
    }

    /**
     * A blank string skips straight to the fallback. An unparseable string such as "#12" throws,
     * and the fallback is then parsed instead.
     */
    private fun color(raw: String, fallback: String): Int =
        try {
            Color.parseColor(raw.takeIf { it.isNotBlank() } ?: fallback)
        } catch (_: Throwable) {
            Color.parseColor(fallback)
        }

    /**
     * These are the same five hex values as FALLBACK_PALETTE, so blank template colours look
     * identical to the neutral palette.
     */
    private const val FALLBACK_ACCENT = "#B8452F"
    private const val FALLBACK_BG = "#FAF8F2"
    private const val FALLBACK_INK = "#171512"
    private const val FALLBACK_LINE = "#DED7C9"
    private const val FALLBACK_MUTED = "#8F887B"
}
