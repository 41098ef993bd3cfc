/*
 * A Compose screen for managing the app's home-screen widgets: the user picks a WidgetShape, sees
 * a live preview built from the current events, asks the caller to pin it through onAdd, and
 * reviews the widgets already placed. Events, the loading flag and the nullable slot list all come
 * from the caller. The screen itself keeps only the selected shape name and the adding flag, both
 * held in rememberSaveable. The caller keeps the slot list current because onRefresh is called on
 * every resume. SlotRow draws one placed widget from an event and a primary value that the screen
 * resolves for it.
 */
package plan.jiyiho.cn.daymark.ui.screens

import androidx.compose.animation.AnimatedContent
import androidx.compose.animation.core.tween
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.scaleIn
import androidx.compose.animation.scaleOut
import androidx.compose.animation.togetherWith
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.defaultMinSize
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.compose.LifecycleResumeEffect
import plan.jiyiho.cn.daymark.domain.DaymarkEvent
import plan.jiyiho.cn.daymark.domain.TimingCalculator
import plan.jiyiho.cn.daymark.ui.components.Hairline
import plan.jiyiho.cn.daymark.ui.components.InkButton
import plan.jiyiho.cn.daymark.ui.components.FieldLabel
import plan.jiyiho.cn.daymark.ui.components.Segmented
import plan.jiyiho.cn.daymark.ui.components.WidgetPreview
import plan.jiyiho.cn.daymark.ui.components.SettingsScaffold
import plan.jiyiho.cn.daymark.ui.components.pressable
import plan.jiyiho.cn.daymark.ui.icons.DaymarkIcons
import plan.jiyiho.cn.daymark.ui.rememberNow
import plan.jiyiho.cn.daymark.ui.theme.LocalDaymark
import plan.jiyiho.cn.daymark.widget.WidgetShape
import plan.jiyiho.cn.daymark.widget.WidgetSlot
import plan.jiyiho.cn.daymark.widget.WidgetSnapshotFactory

/**
 * 「桌面组件」管理页：选择组件样式并预览、一键添加到桌面，下方列出已在桌面的组件，
 * 点一行交给 [onOpen] 处理。
 */
@Composable
fun WidgetManagerScreen(
    events: List<DaymarkEvent>,
    loading: Boolean,
    slots: List<WidgetSlot>?,
    onAdd: (WidgetShape, (pickerOpened: Boolean) -> Unit) -> Unit,
    onOpen: (WidgetSlot) -> Unit,
    onRefresh: () -> Unit,
    onBack: () -> Unit,
    modifier: Modifier = Modifier,
) {
    val c = LocalDaymark.current
    val now = rememberNow()
    // 选中的样式，默认列表组件。
    var shapeName by rememberSaveable { mutableStateOf(WidgetShape.LIST.name) }
    // 系统添加面板没有弹出时为 true，提示行随之改为长按教程。
    var adding by rememberSaveable { mutableStateOf(false) }
    // The shape is saved by its enum name string, and an unmatched saved name falls back to LIST
    // instead of failing the lookup.
    val shape = WidgetShape.entries.firstOrNull { it.name == shapeName } ?: WidgetShape.LIST
    // 预览快照，随事件、深浅色与当前时间重算。
    val dark = c.isDark
    // The dark key and c.isDark are the same value, so the key is enough to rebuild the snapshot
    // when the theme flips. Because now is a key, the preview is rebuilt each time rememberNow
    // yields a new time.
    val snapshot = remember(events, dark, now) {
        WidgetSnapshotFactory.fromEvents(
            events = events, now = now, dark = c.isDark,
        )
    }
    // eventId → 事件，用于解析槽位引用的事件。
    val byId = remember(events) { events.associateBy { it.id } }

    // 每次页面恢复时刷新槽位列表。
    LifecycleResumeEffect(Unit) {
        // This also runs on the first resume after entering the screen, so the slot list is
        // fetched without a separate initial call. There is nothing to undo on pause.
        onRefresh()
        onPauseOrDispose { }
    }

    SettingsScaffold("桌面组件", onBack, modifier) {
        Spacer(Modifier.height(16.dp))

        // 预览画布：按可用宽度渲染所选样式的组件预览。
        BoxWithConstraints(Modifier.fillMaxWidth()) {
            // The measured width is captured here and handed to WidgetPreview, so the preview is
            // laid out for the real canvas width and not a fixed size.
            val vw = maxWidth
            Box(
                Modifier
                    .fillMaxWidth()
                    .height(226.dp)
                    .clip(RoundedCornerShape(18.dp))
                    .background(c.paper1)
                    .border(1.dp, c.line, RoundedCornerShape(18.dp)),
                contentAlignment = Alignment.Center,
            ) {
                // While loading is true, a spinner takes the place of the preview. The snapshot
                // above is still computed from whatever events are present.
                if (loading) {
                    CircularProgressIndicator(
                        Modifier.size(20.dp),
                        color = c.ink2,
                        strokeWidth = 1.5.dp,
                    )
                } else {
                    // 切样式时预览交叉过渡。
                    AnimatedContent(
                        targetState = shape,
                        label = "widgetShape",
                        transitionSpec = {
                            (fadeIn(tween(180)) + scaleIn(tween(180), initialScale = .97f)) togetherWith
                                (fadeOut(tween(120)) + scaleOut(tween(120), targetScale = 1.02f))
                        },
                    ) { s ->
                        WidgetPreview(snapshot = snapshot, shape = s, width = vw)
                    }
                }
            }
        }

        // Options pair each enum name with its display label. The selected name is written
        // straight into shapeName, which persists across recreation.
        Segmented(
            options = WidgetShape.entries.map { it.name to it.label },
            selected = shape.name,
            onSelect = { shapeName = it },
            modifier = Modifier.fillMaxWidth().padding(top = 14.dp),
        )

        // The callback reports whether the system picker opened, and adding stores the inverse. A
        // failed attempt turns on the long-press tutorial, and a later successful attempt turns it
        // back off.
        InkButton(
            text = "添加到桌面",
            onClick = { onAdd(shape) { adding = !it } },
            modifier = Modifier.fillMaxWidth().padding(top = 16.dp),
            icon = DaymarkIcons.pin,
            height = 48.dp,
        )

        // 提示行按添加结果换文案与颜色：面板没弹出 → 深色长按教程；否则 → 浅色常规说明。
        val hint = if (adding) {
            "这个桌面不支持一键添加。长按桌面空白处 → 添加小部件 → 找到「时迹」→ 选 ${shape.sizeLabel} 拖到桌面。"
        } else {
            "点上面的按钮会弹出系统添加面板；没弹出来就长按桌面空白处，从「小部件」里找「时迹」。"
        }
        // The hint is drawn darker (ink1) only when the tutorial text is shown, so it stands out
        // from the usual lighter note.
        Text(
            text = hint,
            modifier = Modifier.padding(start = 2.dp, top = 10.dp, end = 2.dp),
            color = if (adding) c.ink1 else c.ink2,
            fontSize = 11.sp,
            lineHeight = 17.sp,
        )

        FieldLabel("已在桌面", modifier = Modifier.padding(top = 24.dp))
        // 已在桌面的组件列表：slots 为 null 表示尚未读取完成，先显示加载中。
        Column(Modifier.fillMaxWidth()) {
            Hairline()
            // After the null branch, slots is smart-cast to non-null, so the isEmpty and
            // forEachIndexed branches need no further checks.
            when {
                slots == null -> {
                    Box(
                        Modifier.fillMaxWidth().height(64.dp),
                        contentAlignment = Alignment.Center,
                    ) {
                        CircularProgressIndicator(
                            Modifier.size(18.dp),
                            color = c.ink2,
                            strokeWidth = 1.5.dp,
                        )
                    }
                }
                slots.isEmpty() -> {
                    Text(
                        text = "还没有添加到桌面",
                        modifier = Modifier.padding(horizontal = 4.dp, vertical = 16.dp),
                        color = c.ink2,
                        fontSize = 12.5.sp,
                    )
                }
                else -> slots.forEachIndexed { i, slot ->
                    if (i > 0) Hairline()
                    // A slot with no eventId, or with an id missing from byId, gives a null event,
                    // and SlotRow then shows the automatic wording.
                    val ev = slot.eventId?.let(byId::get)
                    // 引用的事件不存在时，数值回落到首枚事件的。
                    val primary = ev?.let { TimingCalculator.of(it, now).primary }
                        ?: events.firstOrNull()?.let { TimingCalculator.of(it, now).primary }
                    // The event and primary can disagree. With ev null but events non-empty, the
                    // badge shows the first event's value while the title reads 「自动」. With no
                    // events at all, primary is null.
                    SlotRow(
                        slot = slot,
                        event = ev,
                        primary = primary,
                        now = now,
                        onClick = { onOpen(slot) },
                    )
                }
            }
            // Together with the opening Hairline and the i > 0 dividers, n rows are framed by n +
            // 1 lines. For example, 3 slots give 4 hairlines.
            Hairline()
        }
    }
}

/**
 * Draws one placed widget as a tappable row: a badge holding the precomputed primary value, a
 * title line and a detail line, the shape's size label, and a chevron.
 */
@Composable
private fun SlotRow(
    slot: WidgetSlot,
    event: DaymarkEvent?,
    primary: String?,
    now: Long,
    onClick: () -> Unit,
) {
    val c = LocalDaymark.current
    // The interaction source is remembered so press tracking for pressable survives recomposition
    // of the row.
    val src = remember { MutableInteractionSource() }
    Row(
        Modifier
            .fillMaxWidth()
            .defaultMinSize(minHeight = 64.dp)
            .pressable(src, 0.99f, onClick = { onClick() })
            .padding(horizontal = 4.dp, vertical = 10.dp),
        horizontalArrangement = Arrangement.spacedBy(12.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Box(
            Modifier
                .size(34.dp)
                .clip(RoundedCornerShape(10.dp))
                .background(c.paper2)
                .border(1.dp, c.line, RoundedCornerShape(10.dp)),
            contentAlignment = Alignment.Center,
        ) {
            // A null primary becomes an empty string, leaving the badge blank without failing.
            Text(
                text = primary.orEmpty(),
                color = c.ink0,
                fontSize = 14.sp,
                fontFamily = FontFamily.Serif,
                maxLines = 1,
            )
        }
        Column(Modifier.weight(1f)) {
            // 头行：样式 · 时刻名；无事件或标题为空时显示「自动」。
            val title = event?.title?.takeIf { it.isNotBlank() } ?: "自动"
            Text(
                "${slot.shape.label} · $title",
                color = c.ink0,
                fontSize = 13.5.sp,
                fontWeight = FontWeight.Medium,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
            )
            // 次行：时刻模式 · 数值与单位；无事件时显示泛指说明。
            val sub = when {
                // A LIST widget with no bound event reads as the three most recent moments. Every
                // other shape reads as the single nearest moment.
                event == null -> if (slot.shape == WidgetShape.LIST) "最近三条时刻" else "最近的时刻"
                else -> {
                    // The timing is calculated again here instead of reusing primary, because the
                    // line also needs the unit. Primary and unit are joined with no space, so a
                    // primary of "12" and a unit of "天" render as "12天".
                    val t = TimingCalculator.of(event, now)
                    "${event.mode.label} · ${t.primary}${t.unit}"
                }
            }
            Text(
                sub,
                modifier = Modifier.padding(top = 3.dp),
                color = c.ink2,
                fontSize = 10.5.sp,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
            )
        }
        // This is the same sizeLabel that the long-press tutorial names, so the row matches what
        // the user looked for in the system widget list.
        Text(slot.shape.sizeLabel, color = c.ink2, fontSize = 11.sp, maxLines = 1)
        Icon(DaymarkIcons.chevronRight, null, Modifier.size(13.dp), c.ink3)
    }
}
