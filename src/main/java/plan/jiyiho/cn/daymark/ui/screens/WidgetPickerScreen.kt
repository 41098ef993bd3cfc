/*
 * Builds the widget picker screen: a header with a back button, a live preview of the widget, a
 * list for choosing which event the widget shows, and a save button. The event list is reordered
 * so the selected event comes first. That list goes to WidgetSnapshotFactory with the current time
 * and the dark flag, and WidgetPreview renders the result in the given shape at the measured
 * width. Selection is hoisted: rows only call onSelect with null for automatic or with an event
 * id, and the screen reflects whatever selectedId is passed back in. While loading, the preview
 * shows a spinner, the list becomes a spacer and save is disabled.
 */
package plan.jiyiho.cn.daymark.ui.screens

import androidx.compose.animation.animateColorAsState
import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.animation.core.spring
import androidx.compose.animation.core.tween
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import plan.jiyiho.cn.daymark.domain.DaymarkEvent
import plan.jiyiho.cn.daymark.domain.TimingCalculator
import plan.jiyiho.cn.daymark.ui.rememberNow
import plan.jiyiho.cn.daymark.ui.components.CircleIconButton
import plan.jiyiho.cn.daymark.ui.components.FieldLabel
import plan.jiyiho.cn.daymark.ui.components.Hairline
import plan.jiyiho.cn.daymark.ui.components.InkButton
import plan.jiyiho.cn.daymark.ui.components.WidgetPreview
import plan.jiyiho.cn.daymark.ui.components.pressable
import plan.jiyiho.cn.daymark.ui.icons.DaymarkIcons
import plan.jiyiho.cn.daymark.ui.theme.LocalDaymark
import plan.jiyiho.cn.daymark.widget.WidgetShape
import plan.jiyiho.cn.daymark.widget.WidgetSnapshotFactory

/**
 * 组件选择页：主预览 [WidgetPreview] 按 [shape] 与选中的时刻即时重排版，下方选择显示哪条时刻；
 * 点「保存」调 [onConfirm]，返回调 [onBack]。
 *
 * [loading] = 数据正加载（主预览显示 spinner）、[saving] = 提交中（按钮进入加载态）。
 */
@Composable
internal fun WidgetPickerScreen(
    events: List<DaymarkEvent>,
    shape: WidgetShape,
    selectedId: String?,
    loading: Boolean,
    saving: Boolean,
    onSelect: (String?) -> Unit,
    onBack: () -> Unit,
    onConfirm: () -> Unit,
    modifier: Modifier = Modifier,
) {
    val colors = LocalDaymark.current
    // The time from rememberNow is a key for the preview snapshot and is passed to
    // TimingCalculator for each row, so both are recomputed whenever it changes.
    val now = rememberNow()

    // 选中「显示哪条」时，把该条排到最前供主预览使用；未选中时保持原顺序。
    val featured = remember(events, selectedId) {
        // If selectedId is null or matches no event (for example, an id that is no longer in the
        // list), sel is null and the list keeps its original order. For example, events [A, B, C]
        // with "C" selected become [C, A, B].
        val sel = selectedId?.let { id -> events.firstOrNull { it.id == id } }
        if (sel == null) events else listOf(sel) + events.filter { it.id != sel.id }
    }

    // 主预览快照；key 含 isDark → 随 app 日/夜切换重算。
    val previewSnapshot = remember(featured, colors.isDark, now) {
        // The whole reordered list is passed, not just the selected event; what the factory takes
        // from that list is decided inside it.
        WidgetSnapshotFactory.fromEvents(featured, now, dark = colors.isDark)
    }

    Column(
        modifier = modifier
            .fillMaxSize()
            .background(colors.paper0)
            .padding(horizontal = 20.dp),
    ) {
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .padding(top = 6.dp, bottom = 14.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            CircleIconButton(DaymarkIcons.back, "返回", onBack)
            // The 36.dp end padding offsets the space the back button takes at the start, so the
            // centred title sits near the middle of the row rather than the middle of the leftover
            // space.
            Text(
                "组件显示",
                modifier = Modifier.weight(1f).padding(end = 36.dp),
                color = colors.ink1,
                fontSize = 13.sp,
                textAlign = TextAlign.Center,
            )
        }

        // 主预览：按当前形状 + 选中时刻实时重排版；加载期间居中 spinner。
        BoxWithConstraints(Modifier.fillMaxWidth()) {
            // maxWidth is the width actually available here, which is the screen width minus 20.dp
            // on each side. The preview is laid out at that width rather than at a fixed size.
            val previewWidth = maxWidth
            Box(
                Modifier
                    .fillMaxWidth()
                    .height(210.dp)
                    .clip(RoundedCornerShape(18.dp))
                    .background(colors.paper1)
                    .border(1.dp, colors.line, RoundedCornerShape(18.dp)),
                contentAlignment = Alignment.Center,
            ) {
                // The snapshot is still computed while loading; it is simply not shown until
                // loading ends.
                if (loading) {
                    CircularProgressIndicator(
                        color = colors.ink2,
                        strokeWidth = 1.5.dp,
                        modifier = Modifier.size(20.dp),
                    )
                } else {
                    WidgetPreview(previewSnapshot, shape, previewWidth)
                }
            }
        }

        // 「显示哪条」：自动（最近的时刻）/ 各时刻
        FieldLabel("显示哪条", Modifier.padding(top = 20.dp))

        // Every branch ends in a weight(1f) element, so the save button stays pinned at the bottom
        // whether the screen is loading, empty or showing the list.
        if (loading) {
            Spacer(Modifier.weight(1f))
        } else if (events.isEmpty()) {
            // 无时刻：只显示提示文字
            Text(
                "还没有时刻可以显示",
                color = colors.ink2,
                fontSize = 12.5.sp,
                modifier = Modifier.padding(top = 4.dp),
            )
            Spacer(Modifier.weight(1f))
        } else {
            // 列表装顶部自动行 + 全部时刻行；列表在 weight(1f) 内部可滚动。
            LazyColumn(modifier = Modifier.weight(1f)) {
                item {
                    // The automatic row counts as selected exactly when selectedId is null, which
                    // is the same case where featured keeps the original order.
                    PickRow("最近的时刻", "自动", selectedId == null) { onSelect(null) }
                    Hairline()
                }
                // Keying by id keeps each row's animation state attached to its event when the
                // list changes. LazyColumn requires these keys to be unique.
                items(events, key = { it.id }) { ev ->
                    val timing = TimingCalculator.of(ev, now)
                    val title = ev.title.ifBlank { "未命名" }
                    // trim drops the stray space when either part is empty; for example, primary
                    // "3" with unit "" gives "3", not "3 ".
                    val sub = "${timing.primary} ${timing.unit}".trim()
                    PickRow(title, sub, selectedId == ev.id) { onSelect(ev.id) }
                    Hairline()
                }
            }
        }

        // Passing saving || loading shows the busy state during the initial load as well. enabled
        // is false while loading or when there are no events, so the button cannot confirm from an
        // empty list.
        InkButton(
            "保存",
            onClick = onConfirm,
            modifier = Modifier.fillMaxWidth().padding(top = 10.dp),
            height = 48.dp,
            loading = saving || loading,
            enabled = !loading && events.isNotEmpty(),
        )
        // navigationBarsPadding adds the system navigation bar inset on top of the 16.dp, keeping
        // the button clear of the gesture area.
        Spacer(
            Modifier
                .navigationBarsPadding()
                .height(16.dp),
        )
    }
}

/** 选择行：未选空心圆 / 选中实心圆。 */
@Composable
private fun PickRow(name: String, sub: String, selected: Boolean, onClick: () -> Unit) {
    val colors = LocalDaymark.current
    val interaction = remember { MutableInteractionSource() }
    // The dot scales between 0 and 1. At 0 it is invisible and only the hollow ring shows. With a
    // damping ratio of 0.6 the spring overshoots slightly past full size before settling.
    val dotScale by animateFloatAsState(
        targetValue = if (selected) 1f else 0f,
        animationSpec = spring(dampingRatio = 0.6f, stiffness = 900f),
        label = "pickDot",
    )
    // The ring colour fades over 160 ms rather than springing, so only the dot bounces.
    val ringColor by animateColorAsState(
        targetValue = if (selected) colors.ink0 else colors.lineStrong,
        animationSpec = tween(160),
        label = "pickRing",
    )
    // pressable comes before padding in the chain, so the 16.dp vertical padding is part of the
    // touch area.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .pressable(interaction, onClick = onClick)
            .padding(vertical = 16.dp),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(14.dp),
    ) {
        // weight(1f) gives the name all the width the subtitle and dot leave over, and a long name
        // ends in an ellipsis instead of pushing them off the row.
        Text(
            name,
            color = if (selected) colors.ink0 else colors.ink1,
            fontSize = 15.sp,
            fontWeight = if (selected) FontWeight.Medium else FontWeight.Normal,
            maxLines = 1,
            overflow = TextOverflow.Ellipsis,
            modifier = Modifier.weight(1f),
        )
        Text(
            text = sub,
            color = colors.ink2,
            fontSize = 12.sp,
            maxLines = 1,
        )
        Box(
            Modifier.size(16.dp).border(1.dp, ringColor, CircleShape),
            contentAlignment = Alignment.Center,
        ) {
            // Scaling in graphicsLayer happens at draw time, so the 8.dp box keeps its layout size
            // and stays centred in the ring. The background is drawn after the layer, so the dot
            // shrinks around its centre.
            Box(
                Modifier.size(8.dp).graphicsLayer { scaleX = dotScale; scaleY = dotScale }.background(colors.ink0, CircleShape),
            )
        }
    }
}
