package plan.jiyiho.cn.daymark.ui.screens

import androidx.compose.animation.AnimatedVisibilityScope
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import plan.jiyiho.cn.daymark.domain.AccountUser
import plan.jiyiho.cn.daymark.domain.CirclePost
import plan.jiyiho.cn.daymark.domain.Gender
import plan.jiyiho.cn.daymark.ui.dragDownToDismiss
import plan.jiyiho.cn.daymark.ui.components.Avatar
import plan.jiyiho.cn.daymark.ui.components.GenderMark
import plan.jiyiho.cn.daymark.ui.components.Hairline
import plan.jiyiho.cn.daymark.ui.components.memberInk
import plan.jiyiho.cn.daymark.ui.components.pressable
import plan.jiyiho.cn.daymark.ui.icons.DaymarkIcons
import plan.jiyiho.cn.daymark.ui.theme.DaymarkColors

/**
 * Bottom sheet for a post: recent contacts, post actions, admin flags and a cancel button.
 * Dragging the sheet or its grabber down past 80dp dismisses it, as does the cancel button.
 */
@Composable
private fun AnimatedVisibilityScope.DetailSheetContent(
    dragOffsetY: MutableFloatState,
    onDismiss: () -> Unit,
    colors: DaymarkColors,
    contacts: List<AccountUser>,
    isCircleAdmin: Boolean,
    latestPost: CirclePost?,
    onOpenContact: (AccountUser) -> Unit,
    onShareCard: () -> Unit,
    canDestructive: Boolean,
    canEdit: Boolean,
    onEdit: () -> Unit,
    onDelete: () -> Unit,
    canReport: Boolean,
    reported: Boolean,
    onReport: () -> Unit,
    canBlock: Boolean,
    blocked: Boolean,
    onUnblock: (AccountUser) -> Unit,
    onBlock: (AccountUser) -> Unit,
    onAdminAction: (String) -> Unit,
) {
    Box(
        modifier = Modifier.fillMaxSize(),
        contentAlignment = Alignment.BottomCenter,
    ) {
        // The drag gesture comes before graphicsLayer, so pointer deltas are read in untranslated
        // space and the sheet's own movement doesn't feed back into the drag. Clip comes before
        // background so the paper fill gets the rounded top corners. Background comes before
        // navigationBarsPadding so the paper extends under the navigation bar.
        Column(
            modifier = Modifier
                .dragDownToDismiss(dragOffsetY, threshold = 80.dp, onDismiss = onDismiss)
                .graphicsLayer { translationY = dragOffsetY.floatValue }
                .fillMaxWidth()
                .clip(RoundedCornerShape(topStart = 26.dp, topEnd = 26.dp))
                .background(colors.paper0)
                .border(1.dp, colors.line, RoundedCornerShape(topStart = 26.dp, topEnd = 26.dp))
                .navigationBarsPadding()
                .padding(start = 20.dp, end = 20.dp, top = 10.dp, bottom = 22.dp),
        ) {
            // 抓手
            Box(
                modifier = Modifier
                    .align(Alignment.CenterHorizontally)
                    .width(36.dp)
                    .height(4.dp)
                    .clip(CircleShape)
                    .background(colors.lineStrong)
                    .dragDownToDismiss(dragOffsetY, threshold = 80.dp, onDismiss = onDismiss)
            )
            Spacer(Modifier.height(18.dp))

            // 最近联系人：单行、可横向滑动，最多 8 位。
            if (contacts.isNotEmpty()) {
                Text(
                    text = "最近联系人",
                    color = colors.ink2,
                    fontSize = 11.5.sp,
                    letterSpacing = 0.6.sp,
                )
                Spacer(Modifier.height(12.dp))
                Row(
                    modifier = Modifier.horizontalScroll(rememberScrollState()),
                    horizontalArrangement = Arrangement.spacedBy(16.dp),
                    verticalAlignment = Alignment.Top,
                ) {
                    // Only the first 8 contacts are shown. Keying the interaction source by user
                    // id gives each contact its own press state, even if the list reorders under
                    // the same slot.
                    contacts.take(8).forEach { user ->
                        val contactInteraction = remember(user.id) { MutableInteractionSource() }
                        Column(
                            modifier = Modifier
                                .width(52.dp)
                                .pressable(contactInteraction, 0.94f) { onOpenContact(user) }
                                .padding(vertical = 2.dp),
                            horizontalAlignment = Alignment.CenterHorizontally,
                        ) {
                            Avatar(
                                url = user.avatar,
                                name = user.username,
                                size = 46.dp,
                                official = user.official,
                            )
                            Spacer(Modifier.height(6.dp))
                            Row(verticalAlignment = Alignment.CenterVertically) {
                                // With weight and fill = false, the name shrinks and ellipsizes
                                // inside the 52dp column, so the gender mark keeps its room.
                                androidx.compose.material3.Text(
                                    text = user.username,
                                    color = memberInk(user),
                                    fontSize = 10.5.sp,
                                    maxLines = 1,
                                    overflow = TextOverflow.Ellipsis,
                                    modifier = Modifier.weight(1f, fill = false),
                                )
                                if (user.gender != Gender.NONE) {
                                    Spacer(Modifier.width(3.dp))
                                    GenderMark(user.gender, size = 10.dp)
                                }
                            }
                        }
                    }
                }
                Spacer(Modifier.height(20.dp))
                Hairline()
                Spacer(Modifier.height(18.dp))
            }

            // 操作：保存卡片 / 编辑 / 长按删除 / 举报 / 拉黑。
            Row(horizontalArrangement = Arrangement.spacedBy(12.dp), verticalAlignment = Alignment.Top) {
                // Each visible action takes an equal share of the row's width. Saving a card is
                // inactive until there is a post.
                ShareAction(DaymarkIcons.image, "保存卡片", Modifier.weight(1f), active = latestPost != null, onClick = onShareCard)
                // Edit and delete appear together. Edit can still be shown but disabled, and
                // delete fires only after an 800ms long press.
                if (canDestructive) {
                    ShareAction(DaymarkIcons.edit, "编辑", Modifier.weight(1f), disabled = !canEdit, onClick = onEdit)
                    ShareAction(DaymarkIcons.trash, "长按删除", Modifier.weight(1f), longPressMillis = 800L, onClick = onDelete)
                }
                if (canReport) {
                    // Once reported, the label changes and the action goes inactive, so the post
                    // can't be reported twice from here.
                    ShareAction(DaymarkIcons.flag, if (reported) "已举报" else "举报", Modifier.weight(1f), active = !reported, onClick = onReport)
                }
                if (canBlock) {
                    // The author comes from the latest post. With no post the action is inactive
                    // and the click does nothing. The blocked flag chooses between unblock and
                    // block.
                    val author = latestPost?.author
                    ShareAction(
                        icon = DaymarkIcons.block,
                        label = if (blocked) "取消拉黑" else "拉黑",
                        modifier = Modifier.weight(1f),
                        active = author != null,
                        onClick = { author?.let { if (blocked) onUnblock(it) else onBlock(it) } },
                    )
                }
            }
            
            // Admin actions show only when there is a post. Labels follow the post's current
            // flags, but the callback receives only the action name ("pin", "feature", "hot"). The
            // receiver decides whether that means setting or clearing the flag.
            if (isCircleAdmin && latestPost != null) {
                Spacer(Modifier.height(12.dp))
                Hairline()
                Spacer(Modifier.height(12.dp))
                Row(horizontalArrangement = Arrangement.spacedBy(12.dp), verticalAlignment = Alignment.Top) {
                    ShareAction(DaymarkIcons.pin, if (latestPost.pinned) "取消置顶" else "置顶", Modifier.weight(1f), onClick = { onAdminAction("pin") })
                    ShareAction(DaymarkIcons.sparkle, if (latestPost.featured) "取消加精" else "加精", Modifier.weight(1f), onClick = { onAdminAction("feature") })
                    ShareAction(DaymarkIcons.flame, if (latestPost.hot) "取消加热" else "加热", Modifier.weight(1f), onClick = { onAdminAction("hot") })
                }
            }

            Spacer(Modifier.height(18.dp))

            val closeInteraction = remember { MutableInteractionSource() }
            Box(
                modifier = Modifier
                    .fillMaxWidth()
                    .height(44.dp)
                    .clip(CircleShape)
                    .background(colors.paper1)
                    .border(1.dp, colors.line, CircleShape)
                    .pressable(closeInteraction) { onDismiss() },
                contentAlignment = Alignment.Center,
            ) {
                Text(
                    "取消",
                    color = colors.ink1,
                    fontSize = 13.sp,
                )
            }
        }
    }
}
