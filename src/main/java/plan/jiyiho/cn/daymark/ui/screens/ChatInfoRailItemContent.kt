/*
 * Draws one 52dp rounded thumbnail for the file at index i and makes it a tap target for choosing
 * the chat background. A tile is highlighted with a thicker, darker border when its path matches
 * prefs.bgLocal. Tapping a tile that is not highlighted cancels any active shared background and
 * then applies the file as the local background. The outcome is reported through onSay.
 */
package plan.jiyiho.cn.daymark.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.unit.dp

import java.io.File

import plan.jiyiho.cn.daymark.domain.ChatBgShare
import plan.jiyiho.cn.daymark.domain.ChatThreadPrefs
import plan.jiyiho.cn.daymark.ui.components.RemoteImage
import plan.jiyiho.cn.daymark.ui.components.pressable
import plan.jiyiho.cn.daymark.ui.theme.DaymarkColors

internal class ChatInfoRailItemContent(
    private val items: List<File>,
    private val prefs: ChatThreadPrefs,
    private val colors: DaymarkColors,
    private val activeShare: ChatBgShare?,
    private val onCancelShare: (Long, (String?) -> Unit) -> Unit,
    private val onApplyLocalBg: (File, (String?) -> Unit) -> Unit,
    private val onSay: (String) -> Unit,
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, i: Int) {
        val f = items[i]
        // The match compares absolute path strings exactly, so only a bgLocal stored as this same
        // path string marks the tile active.
        val active = prefs.bgLocal == f.absolutePath
        // Remembered so the same interaction source is kept across recompositions of this item.
        val interactionSource = remember { MutableInteractionSource() }
        Box(
            Modifier
                .size(52.dp)
                .clip(RoundedCornerShape(12.dp))
                .background(colors.paper2)
                .border(
                    if (active) 2.dp else 1.dp, if (active) colors.ink0 else colors.lineStrong,
                    RoundedCornerShape(12.dp)
                )
                .pressable(interactionSource, 0.94f, onClick = {
                    if (!active) {
                        // The share is cancelled before the new background is applied, and the
                        // cancel callback ignores its result.
                        activeShare?.let { s -> onCancelShare(s.id) {} }
                        // A null error means success and is replaced by the fixed success text;
                        // otherwise the error text itself is shown.
                        onApplyLocalBg(f) { err -> onSay(err ?: "已设为聊天背景") }
                    }
                }),
        ) {
            // The file's absolute path is passed as the url argument.
            RemoteImage(
                url = f.absolutePath,
                contentDescription = null,
                modifier = Modifier.fillMaxSize(),
            )
        }
    }
}
