package plan.jiyiho.cn.daymark.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import plan.jiyiho.cn.daymark.domain.AccountUser
import plan.jiyiho.cn.daymark.domain.CirclePost
import plan.jiyiho.cn.daymark.ui.FeedScope
import plan.jiyiho.cn.daymark.ui.WindowClass
import plan.jiyiho.cn.daymark.ui.twoPane
import plan.jiyiho.cn.daymark.ui.components.InkButton
import plan.jiyiho.cn.daymark.ui.components.Segmented
import plan.jiyiho.cn.daymark.ui.icons.DaymarkIcons
import plan.jiyiho.cn.daymark.ui.theme.DaymarkColors
import plan.jiyiho.cn.daymark.ui.theme.DaymarkFonts

private fun readLongState(state: MutableState<Long?>): Long? = state.value
private fun readScopeState(state: MutableState<FeedScope>): FeedScope = state.value
private fun readTextState(state: MutableState<String>): String = state.value

@Composable
private fun ColumnScope.PinnedHeaderContent(
    wc: WindowClass,
    scope: FeedScope,
    onScope: (FeedScope) -> Unit,
    user: AccountUser?,
    openLogin: () -> Unit,
    onPublish: () -> Unit,
    colors: DaymarkColors,
) {
    Row(Modifier.fillMaxWidth(), Arrangement.SpaceBetween, Alignment.Top) {
        Column {
            Text("圈子", color = colors.ink0, fontSize = 25.sp, fontFamily = DaymarkFonts.display, letterSpacing = 2.5.sp, lineHeight = 27.sp)
        }
        // Publishing needs a signed-in user; with no user the tap opens login instead, and
        // onPublish is not called.
        InkButton("发布", { if (user == null) openLogin() else onPublish() }, icon = DaymarkIcons.plus)
    }

    // The scope switcher is shown only when the window is not two-pane.
    if (!wc.twoPane) {
        // Options are matched back by wire string, so wires must be unique across FeedScope
        // entries; an unmatched value is dropped and onScope is not called.
        Segmented(
            options = FeedScope.entries.map { it.wire to it.label },
            selected = scope.wire,
            onSelect = { wire -> FeedScope.entries.find { it.wire == wire }?.let(onScope) },
            modifier = Modifier.fillMaxWidth().padding(top = 14.dp),
            height = 34.dp,
        )
    }
}

/**
 * Opening a post follows the same rule: a null user goes to login and the post id is never passed.
 */
private fun onPostClick(user: AccountUser?, openLogin: () -> Unit, onOpenPost: (Long) -> Unit, p: CirclePost) {
    if (user == null) openLogin() else onOpenPost(p.id)
}
