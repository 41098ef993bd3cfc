/*
 * Draws a horizontally scrolling row of filter chips as three stacked layers in one Box: a row of
 * chip backgrounds with invisible labels that is measured, an ink pill, and a row of visible,
 * tappable labels on top. Each measured chip writes its bounds into a state map. The rect for the
 * selected id keys an effect that places the pill: it snaps on the first measure and springs on
 * later changes. Both rows use the same spacing, height, padding and font, so each label lands
 * over its measured chip and under the pill.
 */
package plan.jiyiho.cn.daymark.ui.components

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.spring
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.positionInParent
import androidx.compose.ui.layout.onGloballyPositioned
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.launch
import kotlin.math.roundToInt

import plan.jiyiho.cn.daymark.domain.TemplateGroups
import plan.jiyiho.cn.daymark.ui.theme.LocalDaymark

/**
 * Linear filter chips: 全部 + the workflow groups. The selected state is
 * one continuously-sliding ink pill (measured from the real chip layout via
 * onGloballyPositioned). [selected] is a group id, or [allValue] ("") for all.
 */
@Composable
fun TemplateFilterChips(
    selected: String,
    onSelect: (String) -> Unit,
    modifier: Modifier = Modifier,
    allValue: String = "",
) {
    val colors = LocalDaymark.current
    // The all entry comes first, then groups in TemplateGroups.order; the list is rebuilt only
    // when allValue changes.
    val items = remember(allValue) {
        listOf(allValue to "全部") + TemplateGroups.order.map { it to TemplateGroups.label(it) }
    }
    // Pixel bounds per chip id, relative to the measured Row; since it is a state map, writes
    // recompose and refresh chipRect.
    val bounds = remember { mutableStateMapOf<String, Rect>() }
    // Left edge and width of the pill in pixels; both start at 0, so the pill has no width until a
    // chip is measured.
    val pillX = remember { Animatable(0f) }
    val pillWidth = remember { Animatable(0f) }
    val pillGlide = remember { spring<Float>(dampingRatio = 0.9f, stiffness = 700f) }
    // False until the first placement, which snaps instead of sliding in from x = 0.
    var pillShown by remember { mutableStateOf(false) }

    // A chip at x = 120 and 64 px wide gives Rect(120, 0, 184, height); the map is written only
    // when the rect differs, so repeated layout passes cause no extra recomposition.
    fun captureChip(id: String): Modifier = Modifier.onGloballyPositioned { coords ->
        val x = coords.positionInParent().x
        val rect = Rect(x, 0f, x + coords.size.width, coords.size.height.toFloat())
        if (bounds[id] != rect) bounds[id] = rect
    }

    // Null before the chip is measured, or if selected matches no item id; the effect then returns
    // and the pill stays hidden.
    val chipRect = bounds[selected]
    // Restarts when the selected chip's rect changes, whether from a new selection or a resize;
    // restarting cancels any glide still running in the old scope.
    LaunchedEffect(chipRect) {
        val b = chipRect ?: return@LaunchedEffect
        if (!pillShown) {
            pillX.snapTo(b.left)
            pillWidth.snapTo(b.width)
            pillShown = true
        } else {
            // Separate launches run both animations at once; sequential animateTo calls would move
            // the pill first and widen it afterwards.
            launch { pillX.animateTo(b.left, pillGlide) }
            launch { pillWidth.animateTo(b.width, pillGlide) }
        }
    }

    // The scroll wraps the whole stack, so the pill and both rows scroll together.
    Box(modifier.horizontalScroll(rememberScrollState())) {
        Box {
            // Chip backgrounds with invisible labels; these are the chips whose
            // positions are measured for the pill.
            Row(
                horizontalArrangement = Arrangement.spacedBy(6.dp),
                verticalAlignment = Alignment.Top,
            ) {
                // The selected chip drops its fill and border so only the pill shows behind it.
                // The transparent text still sizes each chip to its label.
                items.forEach { (id, label) ->
                    val on = selected == id
                    Box(
                        Modifier
                            .then(captureChip(id))
                            .height(32.dp)
                            .clip(CircleShape)
                            .background(if (on) Color.Transparent else colors.paper1)
                            .border(1.dp, if (on) Color.Transparent else colors.line, CircleShape)
                            .padding(horizontal = 14.dp),
                        contentAlignment = Alignment.Center,
                    ) {
                        Text(
                            text = label,
                            fontSize = 12.sp,
                            color = Color.Transparent,
                            fontWeight = FontWeight.Medium,
                            maxLines = 1,
                        )
                    }
                }
            }
            // Ink pill hugging the selected chip (zero-size until first measure).
            Box(
                Modifier
                    .offset { IntOffset(pillX.value.roundToInt(), 0) }
                    .width(with(LocalDensity.current) { pillWidth.value.toDp() })
                    .height(32.dp)
                    .background(colors.ink0, CircleShape),
            )
            // Tappable labels drawn above the pill.
            Row(
                horizontalArrangement = Arrangement.spacedBy(6.dp),
                verticalAlignment = Alignment.Top,
            ) {
                // Starts at the same origin as the measured Row, so positions from
                // positionInParent line up with the pill offset and these labels.
                items.forEach { (id, label) ->
                    val on = selected == id
                    val interaction = remember(id) { MutableInteractionSource() }
                    // Taps on the chip that is already selected do nothing, so onSelect fires only
                    // on a change.
                    val clickAction = remember(on, onSelect, id) {
                        { if (!on) onSelect(id) }
                    }
                    Box(
                        Modifier
                            .height(32.dp)
                            .pressable(interaction, pressedScale = 0.94f, onClick = clickAction)
                            .padding(horizontal = 14.dp),
                        contentAlignment = Alignment.Center,
                    ) {
                        Text(
                            text = label,
                            fontSize = 12.sp,
                            color = if (on) colors.paper1 else colors.ink1,
                            fontWeight = FontWeight.Medium,
                            maxLines = 1,
                        )
                    }
                }
            }
        }
    }
}
