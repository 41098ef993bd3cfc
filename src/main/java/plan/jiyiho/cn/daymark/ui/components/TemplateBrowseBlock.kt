/*
 * Renders a template picker with an optional category chip row above a vertically scrolling grid,
 * where the active category filters templates before they reach TemplateTileGrid. The active
 * category comes from saveable internal state or from the caller, and one selectGroup lambda sends
 * chip taps to whichever of the two owns it. A category change drives AnimatedContent, which swaps
 * the filtered grid with a slide and fade, while selectedId and onSelect pass straight through to
 * the tiles.
 */
package plan.jiyiho.cn.daymark.ui.components

import androidx.compose.animation.AnimatedContent
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.slideInVertically
import androidx.compose.animation.slideOutVertically
import androidx.compose.animation.togetherWith
import androidx.compose.animation.core.tween
import androidx.compose.foundation.ScrollState
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.unit.dp
import plan.jiyiho.cn.daymark.domain.Template

/**
 * 主题/模板浏览器：「分类筛选 chips + 进入动画 + 缩略图网格」。
 *
 * 两种用法：
 * - 成组使用：组件内部自持当前分类（初始为 "all"）；
 * - 受控使用：传入 [onGroupSelect]，由外部持有并驱动当前分类（取 [initialGroup]）。
 * 可通过 [showFilterChips] 关闭内置的 Chip 行。
 */
@Composable
fun TemplateBrowseBlock(
    templates: List<Template>,
    selectedId: String?,
    onSelect: (String) -> Unit,
    modifier: Modifier = Modifier,
    gridState: ScrollState = rememberScrollState(),
    chipPaddingStart: PaddingValues = PaddingValues(start = 20.dp, top = 12.dp, end = 20.dp, bottom = 14.dp),
    gridPadding: PaddingValues = PaddingValues(start = 20.dp, top = 0.dp, end = 20.dp, bottom = 16.dp),
    /** 受控模式下的当前分类。 */
    initialGroup: String = "all",
    /** 非空 → 分类由外部受控；此时不使用内部记忆。 */
    onGroupSelect: ((String) -> Unit)? = null,
    /** 是否显示内置的分类 Chip 行。 */
    showFilterChips: Boolean = true,
    /** 缩略图列数，默认 2 列。 */
    columns: Int = 2,
) {
    // Saveable so the chosen category survives recreation; it is ignored whenever onGroupSelect is
    // set.
    var internalGroup by rememberSaveable { mutableStateOf("all") }
    // In controlled mode a chip tap changes nothing visible until the caller passes the new key
    // back as initialGroup.
    val group: String = if (onGroupSelect != null) initialGroup else internalGroup
    val selectGroup: (String) -> Unit = { key -> if (onGroupSelect != null) onGroupSelect(key) else { internalGroup = key } }
    // 切换分类时网格按方向切入：新分类自下方滑入 + 淡入，旧分类向上滑出半程 + 淡出。
    val slidePx = with(LocalDensity.current) { 12.dp.roundToPx() }
    Column(modifier.fillMaxSize()) {
        if (showFilterChips) {
            TemplateFilterChips(
                group,
                selectGroup,
                Modifier.fillMaxWidth().padding(chipPaddingStart),
                "all",
            )
        }
        // weight(1f) limits the scroll area to the height left under the chips; padding placed
        // after verticalScroll pads the scrolled content, not the viewport.
        Column(Modifier.weight(1f).verticalScroll(gridState).padding(gridPadding)) {
            // The filter uses activeGroup rather than group, so the outgoing grid keeps its old
            // category while it exits; "all" keeps every template and an unmatched key gives an
            // empty grid. With slidePx at 12dp (24px at density 2), new content rises 24px over
            // 210ms while old content moves up 12px.
            AnimatedContent(
                targetState = group,
                transitionSpec = {
                    val enter = slideInVertically(tween(210)) { slidePx } + fadeIn(tween(210))
                    val exit = slideOutVertically(tween(150)) { -slidePx / 2 } + fadeOut(tween(120))
                    enter togetherWith exit
                },
                label = "templateGroup",
            ) { activeGroup ->
                TemplateTileGrid(
                    templates = templates.filter { activeGroup == "all" || it.group == activeGroup },
                    selectedId = selectedId,
                    onSelect = onSelect,
                    columns = columns,
                )
            }
        }
    }
}
