package plan.jiyiho.cn.daymark.ui.components

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.isSpecified
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.role
import androidx.compose.ui.semantics.selected as selectedSemantics
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import plan.jiyiho.cn.daymark.ui.pressHaptic
import plan.jiyiho.cn.daymark.ui.theme.LocalDaymark

/** Disabled controls keep their layout and fade to this alpha. */
private const val DisabledAlpha = 0.42f

/**
 * 描边按钮（次要操作）：透明底 + 1dp 描边的胶囊，文字居中。
 *
 * [color] 文字、图标与转圈的颜色，[hairline] 描边色，[fill] 底色；未指定时依次取 ink1 / lineStrong / 透明。
 * [loading] 时文字换成小转圈，并且不再响应点按；[enabled] 为 false 时整体变淡、不响应。
 */
@Composable
fun GhostButton(
    text: String,
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
    enabled: Boolean = true,
    loading: Boolean = false,
    height: Dp = 40.dp,
    color: Color = Color.Unspecified,
    hairline: Color = Color.Unspecified,
    fill: Color = Color.Unspecified,
    icon: ImageVector? = null,
) {
    val c = LocalDaymark.current
    val ink = if (color.isSpecified) color else c.ink1
    val shape = RoundedCornerShape(percent = 50)
    val src = remember { MutableInteractionSource() }
    val active = enabled && !loading
    pressHaptic(src, active)
    Box(
        modifier = modifier
            .height(height)
            .alpha(if (enabled) 1f else DisabledAlpha)
            .clip(shape)
            .background(if (fill.isSpecified) fill else Color.Transparent, shape)
            .border(1.dp, if (hairline.isSpecified) hairline else c.lineStrong, shape)
            .semantics { role = Role.Button }
            .pressable(src, 0.96f, active, onClick)
            .padding(horizontal = 16.dp),
        contentAlignment = Alignment.Center,
    ) {
        ButtonLabel(text, ink, loading, icon, FontWeight.Normal)
    }
}

/**
 * 实心按钮（主要操作）：墨色底、纸色字的胶囊，可带前置图标。
 *
 * [loading] 时文字换成小转圈并忽略点按，防止重复提交；[enabled] 为 false 时整体变淡、不响应。
 */
@Composable
fun InkButton(
    text: String,
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
    enabled: Boolean = true,
    loading: Boolean = false,
    height: Dp = 40.dp,
    icon: ImageVector? = null,
) {
    val c = LocalDaymark.current
    val shape = RoundedCornerShape(percent = 50)
    val src = remember { MutableInteractionSource() }
    val active = enabled && !loading
    pressHaptic(src, active)
    Box(
        modifier = modifier
            .height(height)
            .alpha(if (enabled) 1f else DisabledAlpha)
            .clip(shape)
            .background(c.ink0, shape)
            .semantics { role = Role.Button }
            .pressable(src, 0.96f, active, onClick)
            .padding(horizontal = 18.dp),
        contentAlignment = Alignment.Center,
    ) {
        ButtonLabel(text, c.paper1, loading, icon, FontWeight.Medium)
    }
}

/** Label row shared by both buttons; while loading a spinner takes the label's place. */
@Composable
private fun ButtonLabel(text: String, ink: Color, loading: Boolean, icon: ImageVector?, weight: FontWeight) {
    if (loading) {
        CircularProgressIndicator(Modifier.size(15.dp), color = ink, strokeWidth = 1.6.dp)
        return
    }
    Row(verticalAlignment = Alignment.CenterVertically) {
        if (icon != null) {
            Icon(icon, null, Modifier.size(16.dp), tint = ink)
            Spacer(Modifier.width(6.dp))
        }
        Text(
            text,
            color = ink,
            fontSize = 13.sp,
            fontWeight = weight,
            letterSpacing = 0.4.sp,
            maxLines = 1,
            overflow = TextOverflow.Ellipsis,
        )
    }
}

/**
 * 圆形图标按钮：36dp 圆、纸色底、细描边，中间 18dp 图标；[label] 作无障碍描述。
 *
 * [iconTint] / [fill] / [hairline] 覆盖图标色、底色与描边色。[selected] 时底色换成
 * [selectedFill]；未给 [selectedFill] 则图标色与底色互换，形成实心的选中态。
 */
@Composable
fun CircleIconButton(
    icon: ImageVector,
    label: String,
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
    enabled: Boolean = true,
    selected: Boolean = false,
    iconTint: Color = Color.Unspecified,
    fill: Color = Color.Unspecified,
    hairline: Color = Color.Unspecified,
    selectedFill: Color = Color.Unspecified,
) {
    val c = LocalDaymark.current
    val tint = if (iconTint.isSpecified) iconTint else c.ink0
    val base = if (fill.isSpecified) fill else c.paper1
    val (bg, fg) = when {
        !selected -> base to tint
        selectedFill.isSpecified -> selectedFill to tint
        else -> tint to base.copy(alpha = 1f)
    }
    val src = remember { MutableInteractionSource() }
    pressHaptic(src, enabled)
    Box(
        modifier = modifier
            .size(36.dp)
            .alpha(if (enabled) 1f else DisabledAlpha)
            .clip(CircleShape)
            .background(bg, CircleShape)
            .border(1.dp, if (hairline.isSpecified) hairline else c.line, CircleShape)
            .semantics {
                role = Role.Button
                contentDescription = label
                selectedSemantics = selected
            }
            .pressable(src, 0.92f, enabled, onClick),
        contentAlignment = Alignment.Center,
    ) {
        Icon(icon, null, Modifier.size(18.dp), tint = fg)
    }
}
