package plan.jiyiho.cn.daymark.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import plan.jiyiho.cn.daymark.domain.AccountUser
import plan.jiyiho.cn.daymark.domain.ChatThreadPrefs
import plan.jiyiho.cn.daymark.ui.components.AccountBadges
import plan.jiyiho.cn.daymark.ui.components.Avatar
import plan.jiyiho.cn.daymark.ui.components.hasBadge
import plan.jiyiho.cn.daymark.ui.theme.LocalDaymark

// Draws the header of the chat info rail and its switch and nav rows.
@Composable
private fun RailInfoBody(
	user: AccountUser?,
	prefs: ChatThreadPrefs,
	blocked: Boolean,
	onPinnedChange: (Boolean) -> Unit,
	onMutedChange: (Boolean) -> Unit,
	onSearchClick: () -> Unit,
	onBackgroundClick: () -> Unit,
	onClearClick: () -> Unit,
	onReportClick: () -> Unit,
	onBlockClick: () -> Unit,
) {
	val colors = LocalDaymark.current
	// With no user loaded, only the placeholder is drawn and nothing else, so pinned and muted
	// cannot be toggled until the user arrives.
	if (user == null) {
		Text(
			text = "这段会话还没读出来",
			modifier = Modifier.padding(top = 20.dp),
			color = colors.ink3,
			fontSize = 12.5.sp,
		)
		return
	}
	Column(
		modifier = Modifier.fillMaxWidth(),
		verticalArrangement = Arrangement.Top,
		horizontalAlignment = Alignment.CenterHorizontally,
	) {
		Avatar(user.avatar, user.username, size = 62.dp, shape = RoundedCornerShape(19.dp), official = user.official)
		Row(
			modifier = Modifier.padding(top = 10.dp),
			verticalAlignment = Alignment.CenterVertically,
		) {
			Text(user.username, color = colors.ink0, fontSize = 15.sp, fontWeight = FontWeight.Medium, maxLines = 1, overflow = TextOverflow.Ellipsis)
			// The gap is added only with a badge, so an unbadged name has no trailing space.
			if (user.hasBadge) {
				Spacer(Modifier.width(5.dp))
				AccountBadges(user, heightSp = 15.sp)
			}
		}
		Text("ID ${user.id}", modifier = Modifier.padding(top = 4.dp), color = colors.ink3, fontSize = 10.5.sp)
	}
	// From here the rows are emitted straight into the caller's layout, not the centered Column,
	// so they are not centered.
	Spacer(Modifier.height(18.dp))
	RailSwitchRow("置顶会话", checked = prefs.pinned, onCheckedChange = onPinnedChange, primary = true)
	RailSwitchRow("免打扰", checked = prefs.muted, onCheckedChange = onMutedChange)
	RailGroupLabel("这段会话")
	RailNavRow("查找聊天记录", onClick = onSearchClick, showDivider = true)
	RailNavRow("聊天背景", onClick = onBackgroundClick, value = railBgLabel(prefs))
	RailNavRow("清空聊天记录", onClick = onClearClick)
	// Official accounts never get the report or block group.
	if (!user.official) {
		RailGroupLabel("处理")
		RailNavRow("举报这段会话", onClick = onReportClick, showDivider = true, destructive = true)
		// One callback serves both directions; only the label follows blocked, so the caller must
		// read the current state to decide.
		RailNavRow(if (blocked) "移出黑名单" else "加入黑名单", onClick = onBlockClick, destructive = true)
	}
}
