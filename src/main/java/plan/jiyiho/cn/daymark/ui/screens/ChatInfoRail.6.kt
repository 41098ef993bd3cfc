package plan.jiyiho.cn.daymark.ui.screens

import android.content.Context
import android.net.Uri
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import plan.jiyiho.cn.daymark.domain.ChatBgKind
import plan.jiyiho.cn.daymark.domain.ChatBgShare
import plan.jiyiho.cn.daymark.domain.ChatThreadPrefs
import plan.jiyiho.cn.daymark.ui.components.isPersimmonBg
import plan.jiyiho.cn.daymark.ui.icons.DaymarkIcons
import plan.jiyiho.cn.daymark.ui.theme.LocalDaymark

// ── 聊天背景 ──
// 选定新背景前，先收回当前帖子上正在使用的对方分享。
private fun chooseBg(
    share: ChatBgShare?,
    revokeShare: (Long, (String?) -> Unit) -> Unit,
    applyBg: (ChatBgKind, String) -> Unit,
    kind: ChatBgKind,
    value: String,
) {
    if (share != null) {
        // The revoke result is ignored, so no message is shown here, and the new background is
        // applied without waiting for the revoke to finish.
        revokeShare(share.id) {}
    }
    applyBg(kind, value)
}

// 相册选图回调：未选图直接返回，否则在协程里导入并应用为自定义背景。
private fun onBgPicked(
    scope: CoroutineScope,
    toast: (String) -> Unit,
    share: ChatBgShare?,
    revokeShare: (Long, (String?) -> Unit) -> Unit,
    applyBg: (ChatBgKind, String) -> Unit,
    context: Context,
    uri: Uri?,
) {
    if (uri == null) return
    scope.launch {
        // If saving fails with null, nothing is applied and the current share is not revoked.
        val value = saveCustomChatBg(context, uri, toast) ?: return@launch
        chooseBg(share, revokeShare, applyBg, ChatBgKind.CUSTOM, value)
    }
}

private fun onPaperPicked(
    value: String,
    share: ChatBgShare?,
    revokeShare: (Long, (String?) -> Unit) -> Unit,
    applyBg: (ChatBgKind, String) -> Unit,
) {
    chooseBg(share, revokeShare, applyBg, ChatBgKind.PAPER, value)
}

// 会员纸：未开通时转去开通入口。
private fun onMemberPicked(
    isMember: Boolean,
    openMember: () -> Unit,
    share: ChatBgShare?,
    revokeShare: (Long, (String?) -> Unit) -> Unit,
    applyBg: (ChatBgKind, String) -> Unit,
) {
    if (isMember) {
        chooseBg(share, revokeShare, applyBg, ChatBgKind.MEMBER, "")
    } else {
        openMember()
    }
}

private fun onPersimmonPicked(
    isMember: Boolean,
    openMember: () -> Unit,
    share: ChatBgShare?,
    revokeShare: (Long, (String?) -> Unit) -> Unit,
    applyBg: (ChatBgKind, String) -> Unit,
) {
    if (isMember) {
        // Both member papers use MEMBER. Only this value marks the persimmon paper that
        // isPersimmonBg checks in the label.
        chooseBg(share, revokeShare, applyBg, ChatBgKind.MEMBER, "shizi")
    } else {
        openMember()
    }
}

// 未共享且没有请求在途时发起授权；否则收回已有的共享。
private fun onShareClicked(
    isShared: Boolean,
    share: ChatBgShare?,
    requestShare: ((String?) -> Unit) -> Unit,
    requesting: MutableState<Boolean>,
    revokeShare: (Long, (String?) -> Unit) -> Unit,
    toast: (String) -> Unit,
) {
    // The requesting flag stops repeated taps from sending duplicate requests. It is cleared only
    // inside the callback, so it stays set until requestShare reports back.
    if (!isShared && !requesting.value) {
        requesting.value = true
        requestShare { message ->
            requesting.value = false
            // A null message counts as success and shows the default text. Otherwise the returned
            // message is shown.
            toast(message ?: "\u58c1\u7eb8\u6388\u6743\u5df2\u53d1\u9001")
        }
    } else if (share != null) {
        revokeShare(share.id) { message ->
            toast(message ?: "\u5df2\u6536\u56de\u5171\u4eab\u7684\u58c1\u7eb8")
        }
    }
}

@Composable()
private fun railBgLabel(prefs: ChatThreadPrefs): String = when (prefs.bgKind) {
    // bgValue holds a zero-based index and is shown one-based: "2" becomes 3. A non-numeric value
    // falls back to 0 and shows as 1.
    ChatBgKind.PAPER -> "\u7eb8\u9762 " + ((prefs.bgValue.toIntOrNull() ?: 0) + 1)
    ChatBgKind.MEMBER -> if (isPersimmonBg(prefs)) "\u67ff\u67ff\u5982\u610f" else "\u4f1a\u5458\u7eb8"
    ChatBgKind.CUSTOM -> "\u81ea\u5b9a\u4e49"
    ChatBgKind.SHARE -> "\u5bf9\u65b9\u5206\u4eab"
}

@Composable()
private fun RailSearchField(query: String, onQueryChange: (String) -> Unit) {
    val colors = LocalDaymark.current
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .padding(top = 12.dp)
            .height(34.dp)
            .clip(RoundedCornerShape(9.dp))
            .background(colors.paper2)
            .padding(horizontal = 10.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Icon(
            imageVector = DaymarkIcons.Search,
            contentDescription = null,
            modifier = Modifier.size(13.dp),
            tint = colors.ink3,
        )
        Spacer(modifier = Modifier.width(7.dp))
        Box(
            modifier = Modifier.weight(1f),
            contentAlignment = Alignment.CenterStart,
        ) {
            // 空输入时显示占位提示
            if (query.isEmpty()) {
                // The placeholder sits under the text field in the same Box and disappears after
                // the first character is typed.
                Text(
                    text = "\u641c\u8fd9\u6bb5\u4f1a\u8bdd",
                    color = colors.ink3,
                    fontSize = 12.sp,
                )
            }
            BasicTextField(
                value = query,
                onValueChange = onQueryChange,
                modifier = Modifier.fillMaxWidth(),
                textStyle = TextStyle(color = colors.ink0, fontSize = 12.sp),
                singleLine = true,
                cursorBrush = SolidColor(colors.ink0),
            )
        }
    }
}

@Composable()
private fun RailGroupLabel(label: String) {
    Text(
        text = label,
        modifier = Modifier.padding(top = 20.dp, bottom = 6.dp),
        color = LocalDaymark.current.ink2,
        fontSize = 10.5.sp,
        letterSpacing = 1.6.sp,
    )
}
