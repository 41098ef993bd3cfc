/*
 * Adapts onReact to a two-argument callback by supplying a NoticeSetter, so any string onReact
 * reports is stored in noticeState.
 */
package plan.jiyiho.cn.daymark.ui.screens

import androidx.compose.runtime.MutableState

internal class ReactAction(
        private val onReact: (Long, String, (String) -> Unit) -> Unit,
        private val noticeState: MutableState<String?>,
    ) : (Long, String) -> Unit {
        override fun invoke(messageId: Long, glyph: String) {
            // Unlike ReactMenuAction, this leaves menuForState untouched.
            onReact(messageId, glyph, NoticeSetter(noticeState))
        }
    }
