/*
 * Builds a sample DaymarkEvent for template previews, dated to a fixed target day, and reads back
 * the countdown text that the preview shows. The template overload passes palette, font, layout,
 * card and date style to the base builder. When the template matches by id or name, it then swaps
 * in the centenary title and target. readFor rebuilds the event from defaults and an id alone,
 * runs it through TimingCalculator, and formats dates and the band direction in the device's
 * default zone.
 */
package plan.jiyiho.cn.daymark.ui.components

import java.util.Calendar
import java.util.TimeZone
import plan.jiyiho.cn.daymark.domain.DaymarkEvent
import plan.jiyiho.cn.daymark.domain.EventMode
import plan.jiyiho.cn.daymark.domain.Palette
import plan.jiyiho.cn.daymark.domain.Template
import plan.jiyiho.cn.daymark.domain.TemplateCardRow
import plan.jiyiho.cn.daymark.domain.TemplateConfig
import plan.jiyiho.cn.daymark.domain.Timing
import plan.jiyiho.cn.daymark.domain.TimingCalculator

object TemplatePreviewSample {
  const val TITLE = "DayMark 发布"
  const val CENTENARY_TITLE = "中华人民共和国建军 100 年"
  /** 建军 100 年倒计时预览的模板 id；模板名为「赤旌」时同样按此预览 */
  const val CENTENARY_TEMPLATE_ID = "S52"
  private const val CALENDAR_TEMPLATE_TITLE = "日历页"

  /**
   * Used only when a caller passes no palette to the base event builder.
   */
  private val FallbackPalette = Palette(
    "#5E1714",
    "#F7E8CC",
    "#C9A088",
    "#C9A050",
    "#A0523C",
  )

  /** 预览倒计时的固定目标日：2026 年 11 月 1 日 */
  fun targetAt(zone: TimeZone = TimeZone.getDefault()): Long = Calendar.getInstance(zone).run {
    // clear() zeroes every field, milliseconds included, so the result is exact local midnight;
    // without it, the current milliseconds would survive the set call.
    clear()
    set(2026, Calendar.NOVEMBER, 1, 0, 0, 0)
    timeInMillis
  }

  /** 预览用固定：AUG 1，2027 */
  fun centenaryTargetAt(zone: TimeZone = TimeZone.getDefault()): Long = Calendar.getInstance(zone).run {
    clear()
    set(2027, Calendar.AUGUST, 1, 0, 0, 0)
    timeInMillis
  }

  /**
   * The id and templateId are always "template-preview". The target and timezone both come from
   * the device's default zone, so they agree.
   */
  fun event(
    palette: Palette = FallbackPalette,
    font: String = "serif",
    layout: String = "hero",
    card: List<TemplateCardRow> = emptyList(),
    now: Long = System.currentTimeMillis(),
    dateFull: Boolean = true,
  ): DaymarkEvent = DaymarkEvent(
    id = "template-preview",
    title = TITLE,
    mode = EventMode.DATE,
    targetAt = targetAt(),
    timezone = TimeZone.getDefault().id,
    templateId = "template-preview",
    templateConfig = TemplateConfig(
      templateId = "template-preview",
      palette = palette,
      font = font,
      layout = layout,
      card = card,
      dateFull = dateFull,
    ),
    createdAt = now,
  )

  /**
   * 由模板生成预览事件；建军 100 年模板改用其标题与目标日（AUG 1 2027）。
   */
  fun event(template: Template, now: Long = System.currentTimeMillis()): DaymarkEvent = event(
    palette = template.palette,
    font = template.font,
    layout = template.layout,
    card = template.card,
    now = now,
    dateFull = template.dateStyle != "md",
  ).let { base ->
    if (!isCentenary(template)) return@let base
    base.copy(
      title = CENTENARY_TITLE,
      targetAt = centenaryTargetAt(),
    )
  }

  fun isCentenaryId(templateId: String): Boolean =
    templateId == CENTENARY_TEMPLATE_ID

  /**
   * A match on either id or the name 赤旌 is enough, so a renamed copy under another id still
   * previews as the centenary.
   */
  private fun isCentenary(template: Template): Boolean =
    isCentenaryId(template.id) || template.name == "赤旌"

  /**
   * For example, a template named 赤旌 with any id yields "S52", while every other template keeps
   * its own id.
   */
  fun previewIdOf(template: Template): String =
    when {
      isCentenary(template) -> CENTENARY_TEMPLATE_ID
      else -> template.id
    }

  fun titleFor(templateId: String): String =
    if (isCentenaryId(templateId)) CENTENARY_TITLE else TITLE

  /** 模板名（去掉首尾空白）是否为「日历页」 */
  fun isCalendarName(name: String): Boolean = name.trim() == CALENDAR_TEMPLATE_TITLE

  /** 日历页模板：band 行预览用 `name` 占位 */
  fun cardForPreview(name: String, card: List<TemplateCardRow>): List<TemplateCardRow> {
    if (!isCalendarName(name)) return card
    // Only rows whose t is "band" are copied, with x set to "name"; other rows pass through
    // unchanged.
    return card.map { row ->
      if (row.t == "band") row.copy(x = "name") else row
    }
  }

  fun timing(
    template: Template,
    now: Long = System.currentTimeMillis(),
  ): Timing = TimingCalculator.of(event(template, now), now)

  data class PreviewRead(
    val primary: String,
    val dateShort: String,
    val dateFull: String,
    val bandDirection: String,
  )

  fun read(now: Long = System.currentTimeMillis()): PreviewRead =
    readFor("", now)

  /**
   * Unlike event(template), only the id decides the centenary case here, and palette and layout
   * stay at their defaults; the empty id from read() gives the plain title and target.
   */
  fun readFor(templateId: String, now: Long = System.currentTimeMillis()): PreviewRead {
    val zone = TimeZone.getDefault()
    val ev = event(now = now).let {
      if (!isCentenaryId(templateId)) return@let it
      it.copy(title = CENTENARY_TITLE, targetAt = centenaryTargetAt(zone))
    }
    val timing = TimingCalculator.of(ev, now)
    val primary = timing.primary
    val dateShort = TimingCalculator.dateOf(timing.referenceAt, zone, false)
    val dateFull = TimingCalculator.dateOf(timing.referenceAt, zone, true)
    // Only the verbs 还有 and 已经 get the weekday of referenceAt put in front; any other verb is used
    // as is.
    val bandDirection = when (val verb = timing.verb) {
      "还有", "已经" -> "${TimingCalculator.weekdayLabel(timing.referenceAt, zone)}$verb"
      else -> timing.verb
    }
    return PreviewRead(
      primary = primary,
      dateShort = dateShort,
      dateFull = dateFull,
      bandDirection = bandDirection,
    )
  }
}
