/*
 * Renders the interactions inbox: a header, then one of an error-with-retry panel, a loading
 * skeleton, an empty notice, or a list of likes, comments and replies grouped by day.
 * InteractionsScreen picks the body from the list, loading and error inputs and asks for a reload
 * when it first enters composition. InteractionList buckets the items into day cards and passes
 * the same "now" instant to every InteractionRow, so day labels and timestamps are computed
 * against one clock. Each row draws the actor avatar with a KindBadge, a verb line, a text
 * snippet, an unread dot and a PostThumb, and reports the row's postId through onOpenPost when
 * tapped.
 */
package plan.jiyiho.cn.daymark.ui.screens

import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import plan.jiyiho.cn.daymark.domain.InteractionItem
import plan.jiyiho.cn.daymark.ui.pressHaptic
import plan.jiyiho.cn.daymark.ui.rememberNow
import plan.jiyiho.cn.daymark.ui.components.Avatar
import plan.jiyiho.cn.daymark.ui.components.CircleIconButton
import plan.jiyiho.cn.daymark.ui.components.EmptyState
import plan.jiyiho.cn.daymark.ui.components.Hairline
import plan.jiyiho.cn.daymark.ui.components.SkeletonBlock
import plan.jiyiho.cn.daymark.ui.components.interactionDayLabel
import plan.jiyiho.cn.daymark.ui.components.interactionStamp
import plan.jiyiho.cn.daymark.ui.components.memberInk
import plan.jiyiho.cn.daymark.ui.components.pressable
import plan.jiyiho.cn.daymark.ui.components.rememberRemotePhoto
import plan.jiyiho.cn.daymark.ui.emoji.EmojiText
import plan.jiyiho.cn.daymark.ui.icons.DaymarkIcons
import plan.jiyiho.cn.daymark.ui.theme.DaymarkFonts
import plan.jiyiho.cn.daymark.ui.theme.localDaymark

@Composable
fun InteractionsScreen(
    interactions: List<InteractionItem>,
    loading: Boolean,
    error: String?,
    onBack: () -> Unit,
    onReload: () -> Unit,
    onOpenPost: (Long) -> Unit,
    modifier: Modifier = Modifier,
    embedded: Boolean = false,
) {
    val colors = localDaymark.current
    val now = rememberNow()

    // Keyed on Unit, so the reload runs once when the screen enters composition, not on every
    // recomposition; it runs again only if the screen leaves and re-enters composition.
    LaunchedEffect(Unit) { onReload() }

    Column(modifier.fillMaxSize()) {
        Row(
            Modifier
                .fillMaxWidth()
                .padding(start = if (embedded) 20.dp else 14.dp, end = 20.dp, top = 6.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // When embedded inside another screen there is no back button, and the larger start
            // padding above keeps the title aligned with the list's 20dp content padding.
            if (!embedded) {
                CircleIconButton(DaymarkIcons.back, "返回", onBack)
                Spacer(Modifier.width(8.dp))
            }
            Text(
                "互动消息",
                color = colors.ink0,
                fontSize = 20.sp,
                fontFamily = DaymarkFonts.display,
                modifier = Modifier.weight(1f),
                letterSpacing = 2.sp,
            )
            if (interactions.isNotEmpty()) {
                Text(
                    "${interactions.size} 条",
                    color = colors.ink3,
                    fontSize = 11.sp,
                    maxLines = 1,
                )
            }
        }
        Hairline(Modifier.padding(top = 10.dp))

        // Error and loading are only consulted while the list is empty, so a non-empty list stays
        // on screen during a reload or after a failed one. Error wins over loading: with no items,
        // error "timeout" and loading true, the retry panel is shown, not the skeleton.
        when {
            interactions.isEmpty() && error != null ->
                EmptyState("没读到", error, actionLabel = "重试", onAction = onReload, actionIcon = DaymarkIcons.refresh)
            interactions.isEmpty() && loading -> InteractionSkeleton()
            interactions.isEmpty() ->
                EmptyState("还没有互动消息", icon = DaymarkIcons.heart)
            else -> InteractionList(interactions, now, onOpenPost)
        }
    }
}

@Composable
private fun InteractionList(
    interactions: List<InteractionItem>,
    now: Long,
    onOpenPost: (Long) -> Unit,
) {
    // 按天分组，组顺序固定为「今天 → 昨天 → 更早」，空组略去。
    val groups = remember(interactions, now) {
        // Only the three labels below are looked up, so the list shows only items whose
        // interactionDayLabel is one of them. Example: items labelled 今天, 更早, 今天 give [(今天, two
        // items), (更早, one item)], with no 昨天 group. Keying remember on interactions and now
        // regroups when either changes.
        interactions.groupBy { interactionDayLabel(it.createdAt, now) }
            .let { grouped ->
                listOf("今天", "昨天", "更早").mapNotNull { label -> grouped[label]?.let { label to it } }
            }
    }
    LazyColumn(
        Modifier.fillMaxSize(),
        contentPadding = PaddingValues(start = 20.dp, end = 20.dp, top = 4.dp, bottom = 40.dp),
    ) {
        // Each lazy item is a whole day card, so a day's rows are composed together rather than
        // one by one.
        items(groups.size) { gi ->
            val (label, items) = groups[gi]
            Text(
                label,
                color = localDaymark.current.ink3,
                fontSize = 11.sp,
                letterSpacing = 1.sp,
                modifier = Modifier.padding(
                    start = 2.dp,
                    bottom = 8.dp,
                    top = if (gi == 0) 12.dp else 18.dp,
                ),
            )
            val colors = localDaymark.current
            Column(
                Modifier
                    .fillMaxWidth()
                    .clip(RoundedCornerShape(18.dp))
                    .background(colors.paper1)
                    .border(1.dp, colors.line, RoundedCornerShape(18.dp)),
            ) {
                items.forEachIndexed { i, it ->
                    InteractionRow(it, now) { onOpenPost(it.postId) }
                    // Dividers go only between rows: a card of three rows gets one after index 0
                    // and one after index 1, none after the last.
                    if (i < items.lastIndex) Hairline()
                }
            }
        }
    }
}

@Composable
private fun InteractionRow(item: InteractionItem, now: Long, onClick: () -> Unit) {
    val colors = localDaymark.current
    // The same interaction source feeds pressHaptic and pressable, which ties the haptic feedback
    // to this row's presses; remember keeps one source per row across recompositions.
    val interaction = remember { MutableInteractionSource() }
    pressHaptic(interaction)
    val unread = item.unread
    Row(
        Modifier
            .fillMaxWidth()
            .pressable(interaction, 0.99f, onClick = onClick)
            .padding(horizontal = 14.dp, vertical = 11.dp),
        verticalAlignment = Alignment.Top,
    ) {
        // 头像 + 类型角标
        Box(Modifier.size(46.dp), contentAlignment = Alignment.TopStart) {
            // The 42dp avatar sits in a 46dp box so the badge aligned to the bottom-end corner
            // overlaps the avatar's edge.
            Avatar(
                url = item.actor.avatar,
                name = item.actor.username,
                size = 42.dp,
                official = item.actor.official,
            )
            KindBadge(item.kind, Modifier.align(Alignment.BottomEnd))
        }
        Spacer(Modifier.width(11.dp))

        Column(Modifier.weight(1f).padding(top = 2.dp)) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                // Unread rows colour the name with memberInk and use medium weight; read rows fall
                // back to ink1 and normal weight. The 160dp cap leaves room for the verb text,
                // which takes the remaining weight.
                Text(
                    item.actor.username,
                    color = if (unread) memberInk(item.actor) else colors.ink1,
                    fontSize = 14.sp,
                    fontWeight = if (unread) FontWeight.Medium else FontWeight.Normal,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis,
                    modifier = Modifier.widthIn(max = 160.dp),
                )
                if (item.actor.member) {
                    Spacer(Modifier.width(4.dp))
                    Icon(DaymarkIcons.crown, null, Modifier.size(11.dp), tint = colors.gold)
                }
                Spacer(Modifier.width(5.dp))
                // Any kind other than "like" or "reply" is described as a comment on the post,
                // matching the badge's fallback icon.
                Text(
                    when (item.kind) {
                        "like" -> "赞了你的动态"
                        "reply" -> "回复了你的评论"
                        else -> "评论了你的动态"
                    },
                    color = colors.ink2,
                    fontSize = 12.sp,
                    modifier = Modifier.weight(1f),
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis,
                )
            }
            // Likes always show the post title. Other kinds show the comment body in corner
            // brackets when one exists, for example body "好" becomes 「好」, and otherwise the post
            // title.
            val snippet = when {
                item.kind == "like" -> item.postTitle
                item.commentBody != null -> "「${item.commentBody}」"
                else -> item.postTitle
            }
            EmojiText(
                snippet.ifBlank { "你的动态" },
                modifier = Modifier.padding(top = 6.dp),
                color = if (unread) colors.ink1 else colors.ink2,
                fontSize = 12.5.sp,
                lineHeight = 18.sp,
                maxLines = 2,
                overflow = TextOverflow.Ellipsis,
            )
        }
        Spacer(Modifier.width(10.dp))
        Column(
            horizontalAlignment = Alignment.End,
            verticalArrangement = Arrangement.spacedBy(5.dp),
        ) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                // The 6dp dot is an additional unread cue beside the timestamp; read rows show
                // only the stamp.
                if (unread) {
                    Box(Modifier.size(6.dp).clip(CircleShape).background(colors.ink0))
                    Spacer(Modifier.width(5.dp))
                }
                Text(
                    interactionStamp(item.createdAt, now),
                    color = colors.ink3,
                    fontSize = 10.5.sp,
                    maxLines = 1,
                )
            }
            PostThumb(item.postThumb)
        }
    }
}

/** 头像右下角叠一枚小角标，标明这条互动是赞 / 评论 / 回复。 */
@Composable
private fun KindBadge(kind: String, modifier: Modifier = Modifier) {
    val colors = localDaymark.current
    val icon = when (kind) {
        "like" -> DaymarkIcons.heartFilled
        "reply" -> DaymarkIcons.reply
        else -> DaymarkIcons.comment
    }
    // The 4dp offset is applied after alignment, so the badge hangs past the 46dp box's bottom-end
    // corner; padding shrinks the icon's drawing area to 12dp inside the 19dp circle.
    Box(
        modifier
            .offset(x = 4.dp, y = 4.dp)
            .size(19.dp)
            .clip(CircleShape)
            .background(colors.paper1)
            .border(1.dp, colors.line, CircleShape)
            .padding(3.5.dp),
        contentAlignment = Alignment.Center,
    ) {
        // Likes get the darkest ink so the filled heart stands out from the reply and comment
        // icons.
        Icon(icon, null, Modifier.fillMaxSize(), tint = if (kind == "like") colors.ink0 else colors.ink1)
    }
}

@Composable
private fun PostThumb(url: String?) {
    val colors = localDaymark.current
    // A maxEdge of 200 is passed for the photo shown in the 44dp thumbnail; until a non-null
    // bitmap comes back, the placeholder post icon below is drawn instead.
    val bitmap = rememberRemotePhoto(url, maxEdge = 200)
    Box(
        Modifier
            .size(44.dp)
            .clip(RoundedCornerShape(11.dp))
            .background(colors.paper2)
            .border(1.dp, colors.line, RoundedCornerShape(11.dp)),
        contentAlignment = Alignment.Center,
    ) {
        if (bitmap != null) {
            // Crop fills the square by trimming the longer side rather than letterboxing.
            Image(bitmap, null, Modifier.fillMaxSize(), contentScale = ContentScale.Crop)
        } else {
            Icon(DaymarkIcons.post, null, Modifier.size(17.dp), tint = colors.ink2)
        }
    }
}

@Composable
private fun InteractionSkeleton() {
    val colors = localDaymark.current
    // Mirrors the real list: a short block for the day label, then a bordered card of rows with
    // the same 42dp avatar, 11dp gap, 10dp gap and 44dp thumbnail sizes, so swapping to loaded
    // content shifts little.
    Column(Modifier.fillMaxWidth().padding(start = 20.dp, end = 20.dp, top = 12.dp)) {
        SkeletonBlock(Modifier.width(28.dp).height(10.dp))
        Spacer(Modifier.height(8.dp))
        Column(
            Modifier
                .fillMaxWidth()
                .clip(RoundedCornerShape(18.dp))
                .border(1.dp, colors.line, RoundedCornerShape(18.dp)),
        ) {
            // Three placeholder rows with dividers only after the first two, following the same
            // between-rows rule as the real card.
            repeat(3) { i ->
                Row(
                    Modifier.fillMaxWidth().padding(horizontal = 14.dp, vertical = 13.dp),
                    verticalAlignment = Alignment.Top,
                ) {
                    SkeletonBlock(Modifier.size(42.dp), CircleShape)
                    Spacer(Modifier.width(11.dp))
                    Column(Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(8.dp)) {
                        SkeletonBlock(Modifier.width(120.dp).height(11.dp))
                        SkeletonBlock(Modifier.fillMaxWidth().height(10.dp))
                    }
                    Spacer(Modifier.width(10.dp))
                    SkeletonBlock(Modifier.size(44.dp), RoundedCornerShape(11.dp))
                }
                if (i < 2) Hairline()
            }
        }
    }
}
