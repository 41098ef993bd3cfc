package plan.jiyiho.cn.daymark.ui.screens

import androidx.compose.foundation.ExperimentalFoundationApi
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.combinedClickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.layout.onSizeChanged
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.TextRange
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.buildAnnotatedString
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.TextFieldValue
import androidx.compose.ui.text.withStyle
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import plan.jiyiho.cn.daymark.domain.AccountUser
import plan.jiyiho.cn.daymark.domain.CircleComment
import plan.jiyiho.cn.daymark.ui.components.Avatar
import plan.jiyiho.cn.daymark.ui.components.ConfirmDialog
import plan.jiyiho.cn.daymark.ui.components.memberInk
import plan.jiyiho.cn.daymark.ui.components.pressable
import plan.jiyiho.cn.daymark.ui.emoji.EmojiGlyph
import plan.jiyiho.cn.daymark.ui.emoji.EmojiText
import plan.jiyiho.cn.daymark.ui.icons.DaymarkIcons
import plan.jiyiho.cn.daymark.ui.theme.DaymarkFonts
import plan.jiyiho.cn.daymark.ui.theme.LocalDaymark

// Comments of one post: the thread under a feed card, the list shared by the feed rail and the
// post detail, and the composer with replies and @mentions.

/** The quick reactions offered on a comment. */
private val CommentReactions = listOf("\u2764", "\uD83D\uDC4D", "\uD83D\uDE02", "\uD83C\uDF89", "\uD83D\uDE2E", "\uD83D\uDE22")

@Composable
fun rememberCommentThreadState(): CommentThreadState = remember { CommentThreadState() }

/** [text] with every case-insensitive occurrence of [query] in [color]. */
fun highlightQuery(text: String, query: String, color: Color): AnnotatedString = buildAnnotatedString {
    if (query.isEmpty()) {
        append(text)
        return@buildAnnotatedString
    }
    var from = 0
    while (true) {
        val hit = text.indexOf(query, from, ignoreCase = true)
        if (hit < 0) break
        append(text.substring(from, hit))
        withStyle(SpanStyle(color = color, fontWeight = FontWeight.Medium)) { append(text.substring(hit, hit + query.length)) }
        from = hit + query.length
    }
    append(text.substring(from))
}

/**
 * The thread opened under a feed card: the comments (the first [previewCount] roots, the rest
 * behind 展开) and a composer. Done callbacks get "" on success, else the message.
 */
@Composable
fun CommentThread(
    comments: List<CircleComment>?,
    now: Long,
    viewer: AccountUser?,
    loading: Boolean,
    error: String?,
    friends: List<AccountUser>,
    onLoadFriends: () -> Unit,
    onReload: () -> Unit,
    onSubmit: (String, Long?, (String) -> Unit) -> Unit,
    onOpenAccount: () -> Unit,
    onOpenMembership: () -> Unit,
    onOpenProfile: (Long) -> Unit,
    onLikeComment: (Long) -> Unit,
    onReactComment: (Long, String) -> Unit,
    onEditComment: (Long, String, (String) -> Unit) -> Unit,
    onDeleteComment: (Long, (String) -> Unit) -> Unit,
    onLongPressComment: (CircleComment) -> Unit,
    previewCount: Int = 2,
    onLongPressPost: () -> Unit,
) {
    val c = LocalDaymark.current
    val state = rememberCommentThreadState()
    var showAll by remember { mutableStateOf(false) }
    LaunchedEffect(viewer?.id) { if (viewer != null) onLoadFriends() }
    Column(Modifier.fillMaxWidth().padding(top = 10.dp)) {
        Box(Modifier.fillMaxWidth().padding(bottom = 8.dp).background(c.line).heightIn(min = 1.dp, max = 1.dp))
        CommentList(
            state = state,
            comments = comments,
            now = now,
            viewer = viewer,
            loading = loading,
            error = error,
            onReload = onReload,
            onOpenAccount = onOpenAccount,
            onOpenProfile = onOpenProfile,
            onLikeComment = onLikeComment,
            onReactComment = onReactComment,
            onEditComment = { id, text, done -> onEditComment(id, text) { done(it.ifBlank { null }) } },
            onDeleteComment = { id, done -> onDeleteComment(id) { done(it.ifBlank { null }) } },
            onLongPressComment = onLongPressComment,
            rootLimit = if (showAll) Int.MAX_VALUE else previewCount,
        )
        val roots = comments.orEmpty().count { it.parentId == null }
        if (!showAll && roots > previewCount) {
            Text(
                "展开其余 ${roots - previewCount} 条",
                color = c.ink1, fontSize = 12.sp,
                modifier = Modifier.clip(CircleShape).pressable(remember { MutableInteractionSource() }) { showAll = true }
                    .padding(horizontal = 4.dp, vertical = 6.dp),
            )
        }
        CommentComposer(
            state = state,
            user = viewer,
            friends = friends,
            onSend = { text, parent, done -> onSubmit(text, parent) { done(it.ifBlank { null }) } },
            onOpenAccount = onOpenAccount,
            modifier = Modifier.fillMaxWidth().padding(top = 8.dp),
        )
    }
}

/**
 * The comments of a post, replies under their root. Signed out, reply, like and react go to
 * [onOpenAccount]; the viewer's own comments offer 编辑 and 删除. Done callbacks get null or the
 * error.
 */
@Composable
fun CommentList(
    state: CommentThreadState,
    comments: List<CircleComment>?,
    now: Long,
    viewer: AccountUser?,
    loading: Boolean,
    error: String?,
    onReload: () -> Unit,
    onOpenAccount: () -> Unit,
    onOpenProfile: (Long) -> Unit,
    onLikeComment: (Long) -> Unit,
    onReactComment: (Long, String) -> Unit,
    onEditComment: (Long, String, (String?) -> Unit) -> Unit,
    onDeleteComment: (Long, (String?) -> Unit) -> Unit,
    onLongPressComment: (CircleComment) -> Unit,
    modifier: Modifier = Modifier,
    railStyle: Boolean = false,
    rootLimit: Int = Int.MAX_VALUE,
    sortOrder: String? = null,
) {
    val c = LocalDaymark.current
    var deleting by remember { mutableStateOf<CircleComment?>(null) }
    var deleteBusy by remember { mutableStateOf(false) }
    Column(modifier.fillMaxWidth()) {
        when {
            comments == null && error != null -> RetryLine(error, onReload)
            comments == null -> Text(if (loading) "评论加载中…" else "", color = c.ink3, fontSize = 12.sp, modifier = Modifier.padding(vertical = 8.dp))
            comments.isEmpty() -> Text("还没有评论，来说第一句", color = c.ink3, fontSize = 12.sp, modifier = Modifier.padding(vertical = 8.dp))
            else -> {
                if (error != null) RetryLine(error, onReload)
                val roots = comments.filter { it.parentId == null }.let { list ->
                    when (sortOrder) {
                        "hot" -> list.sortedByDescending { it.likeCount }
                        "new" -> list.sortedByDescending { it.createdAt }
                        else -> list
                    }
                }
                roots.take(rootLimit).forEach { root -> key(root.id) {
                    val replies = comments.filter { it.parentId == root.id }
                    val row: @Composable (CircleComment, Boolean) -> Unit = { comment, reply ->
                        CommentRow(
                            comment, reply, now, viewer, state, railStyle,
                            onOpenAccount, onOpenProfile, onLikeComment, onReactComment, onEditComment,
                            onDelete = { deleting = it }, onLongPress = onLongPressComment,
                        )
                    }
                    row(root, false)
                    if (replies.isNotEmpty()) {
                        val collapsed = state.collapsed[root.id] == true
                        if (!collapsed) replies.forEach { row(it, true) }
                        Text(
                            if (collapsed) "展开 ${replies.size} 条回复" else "收起回复",
                            color = c.ink2, fontSize = 11.sp,
                            modifier = Modifier.padding(start = 38.dp).clip(CircleShape)
                                .pressable(remember(root.id) { MutableInteractionSource() }) {
                                    if (collapsed) state.collapsed.remove(root.id) else state.collapsed[root.id] = true
                                }
                                .padding(horizontal = 4.dp, vertical = 4.dp),
                        )
                    }
                } }
            }
        }
    }
    deleting?.let { target ->
        ConfirmDialog(
            title = "删除这条评论？",
            message = "删掉后它下面的回复也一起删除。",
            onDismiss = { if (!deleteBusy) deleting = null },
            onConfirm = {
                deleteBusy = true
                onDeleteComment(target.id) { err ->
                    deleteBusy = false
                    deleting = null
                    if (err != null) state.sendError = err
                }
            },
            confirmText = "删除",
            busy = deleteBusy,
        )
    }
}

@Composable
private fun RetryLine(message: String, onRetry: () -> Unit) {
    val c = LocalDaymark.current
    Row(Modifier.fillMaxWidth().padding(vertical = 6.dp), verticalAlignment = Alignment.CenterVertically) {
        Text(message, color = c.ink2, fontSize = 12.sp, modifier = Modifier.weight(1f))
        Text(
            "重试", color = c.ink0, fontSize = 12.sp, fontWeight = FontWeight.Medium,
            modifier = Modifier.clip(CircleShape).pressable(remember { MutableInteractionSource() }, onClick = onRetry)
                .padding(horizontal = 10.dp, vertical = 4.dp),
        )
    }
}

@OptIn(ExperimentalFoundationApi::class)
@Composable
private fun CommentRow(
    comment: CircleComment,
    reply: Boolean,
    now: Long,
    viewer: AccountUser?,
    state: CommentThreadState,
    railStyle: Boolean,
    onOpenAccount: () -> Unit,
    onOpenProfile: (Long) -> Unit,
    onLikeComment: (Long) -> Unit,
    onReactComment: (Long, String) -> Unit,
    onEditComment: (Long, String, (String?) -> Unit) -> Unit,
    onDelete: (CircleComment) -> Unit,
    onLongPress: (CircleComment) -> Unit,
) {
    val c = LocalDaymark.current
    val mine = viewer != null && viewer.id == comment.author.id
    var reacting by remember { mutableStateOf(false) }
    // Signed out, every action asks for the account first.
    val gated = { action: () -> Unit -> if (viewer == null) onOpenAccount() else action() }
    Row(
        Modifier.fillMaxWidth()
            .padding(start = if (reply) 38.dp else 0.dp, top = 6.dp, bottom = 6.dp)
            .combinedClickable(interactionSource = remember { MutableInteractionSource() }, indication = null, onClick = {}, onLongClick = { onLongPress(comment) }),
        verticalAlignment = Alignment.Top,
    ) {
        Box(Modifier.clip(CircleShape).pressable(remember { MutableInteractionSource() }) { onOpenProfile(comment.author.id) }) {
            Avatar(comment.author.avatar, comment.author.username, if (reply) 24.dp else 30.dp, official = comment.author.official)
        }
        Spacer(Modifier.width(9.dp))
        Column(Modifier.weight(1f)) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                Text(comment.author.username, color = memberInk(comment.author), fontSize = 12.5.sp, fontWeight = FontWeight.Medium, maxLines = 1)
                Spacer(Modifier.width(6.dp))
                Text(
                    listOf(relative(comment.createdAt, now), comment.region, if (comment.edited) "已编辑" else "")
                        .filter(String::isNotBlank).joinToString(" · "),
                    color = c.ink3, fontSize = 10.sp, maxLines = 1,
                )
            }
            if (state.editingId == comment.id) {
                var editValue by remember { mutableStateOf(TextFieldValue(state.editDraft, TextRange(state.editDraft.length))) }
                CommentField(
                    value = editValue.let { if (it.text == state.editDraft) it else TextFieldValue(state.editDraft, TextRange(state.editDraft.length)) },
                    onValueChange = {
                        editValue = it
                        state.editDraft = it.text
                    },
                    placeholder = "改成…",
                    label = "改评论",
                    modifier = Modifier.fillMaxWidth().padding(top = 4.dp),
                )
                state.editError?.let { Text(it, color = c.accent, fontSize = 11.sp) }
                Row(horizontalArrangement = Arrangement.spacedBy(6.dp), modifier = Modifier.padding(top = 4.dp)) {
                    SmallAction(if (state.editSaving) "保存中…" else "保存") {
                        val text = state.editDraft.trim()
                        if (text.isNotEmpty() && !state.editSaving) {
                            state.editSaving = true
                            onEditComment(comment.id, text) { err ->
                                state.editSaving = false
                                if (err == null) state.cancelEdit() else state.editError = err
                            }
                        }
                    }
                    SmallAction("取消") { state.cancelEdit() }
                }
            } else {
                EmojiText(comment.body, color = c.ink0, fontSize = if (railStyle) 12.5.sp else 13.5.sp, lineHeight = 20.sp, modifier = Modifier.padding(top = 2.dp))
            }
            if (comment.reactions.isNotEmpty()) {
                Row(horizontalArrangement = Arrangement.spacedBy(5.dp), modifier = Modifier.padding(top = 4.dp)) {
                    comment.reactions.forEach { r ->
                        Row(
                            Modifier.clip(CircleShape)
                                .background(if (r.mine) c.accentSoft else c.paper2)
                                .pressable(remember(r.emoji) { MutableInteractionSource() }) { gated { onReactComment(comment.id, r.emoji) } }
                                .padding(horizontal = 7.dp, vertical = 2.dp),
                            verticalAlignment = Alignment.CenterVertically,
                        ) {
                            EmojiGlyph(r.emoji, 13.dp)
                            Spacer(Modifier.width(3.dp))
                            Text(r.count.toString(), color = c.ink2, fontSize = 10.5.sp, fontFamily = DaymarkFonts.mono)
                        }
                    }
                }
            }
            if (reacting) {
                Row(
                    Modifier.padding(top = 4.dp).clip(CircleShape).background(c.paper2).padding(horizontal = 6.dp, vertical = 3.dp),
                    horizontalArrangement = Arrangement.spacedBy(6.dp),
                ) {
                    CommentReactions.forEach { emoji ->
                        Box(Modifier.clip(CircleShape).pressable(remember(emoji) { MutableInteractionSource() }) {
                            reacting = false
                            onReactComment(comment.id, emoji)
                        }.padding(2.dp)) { EmojiGlyph(emoji, 18.dp) }
                    }
                }
            }
            Row(horizontalArrangement = Arrangement.spacedBy(2.dp), verticalAlignment = Alignment.CenterVertically, modifier = Modifier.padding(top = 2.dp)) {
                SmallAction("回复") {
                    gated {
                        state.beginReply(comment)
                        runCatching { state.focus.requestFocus() }
                    }
                }
                Row(
                    Modifier.clip(CircleShape).pressable(remember { MutableInteractionSource() }) { gated { onLikeComment(comment.id) } }
                        .padding(horizontal = 6.dp, vertical = 4.dp),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    Icon(
                        if (comment.liked) DaymarkIcons.heartFilled else DaymarkIcons.heart,
                        if (comment.liked) "取消赞评论" else "赞评论",
                        Modifier.size(13.dp), tint = if (comment.liked) c.accent else c.ink3,
                    )
                    if (comment.likeCount > 0) {
                        Spacer(Modifier.width(3.dp))
                        Text(comment.likeCount.toString(), color = c.ink3, fontSize = 10.5.sp, fontFamily = DaymarkFonts.mono)
                    }
                }
                SmallAction("表态") { gated { reacting = !reacting } }
                if (mine) {
                    SmallAction("编辑") { state.startEdit(comment) }
                    SmallAction("删除") { onDelete(comment) }
                }
            }
        }
    }
}

@Composable
private fun SmallAction(label: String, onClick: () -> Unit) {
    val c = LocalDaymark.current
    Text(
        label, color = c.ink2, fontSize = 11.sp,
        modifier = Modifier.clip(CircleShape).pressable(remember { MutableInteractionSource() }, onClick = onClick)
            .padding(horizontal = 6.dp, vertical = 4.dp),
    )
}

@Composable
private fun CommentField(
    value: TextFieldValue,
    onValueChange: (TextFieldValue) -> Unit,
    placeholder: String,
    label: String,
    modifier: Modifier = Modifier,
    enabled: Boolean = true,
) {
    val c = LocalDaymark.current
    BasicTextField(
        value = value,
        onValueChange = onValueChange,
        enabled = enabled,
        textStyle = TextStyle(color = c.ink0, fontSize = 13.5.sp, lineHeight = 20.sp),
        cursorBrush = SolidColor(c.accent),
        modifier = modifier.semantics { contentDescription = label }.clip(RoundedCornerShape(14.dp)).background(c.paper2).padding(horizontal = 12.dp, vertical = 9.dp),
        decorationBox = { inner ->
            Box {
                if (value.text.isEmpty()) Text(placeholder, color = c.ink3, fontSize = 13.5.sp)
                inner()
            }
        },
    )
}

/**
 * The comment input: reply target, @mention picker over [friends], send. Signed out it only
 * offers 登录后评论 ([onOpenAccount]). [onSend] gets the text, the root to reply under and a
 * callback with null or the error.
 */
@Composable
fun CommentComposer(
    state: CommentThreadState,
    user: AccountUser?,
    friends: List<AccountUser>,
    onSend: (String, Long?, (String?) -> Unit) -> Unit,
    onOpenAccount: () -> Unit,
    modifier: Modifier = Modifier,
    avatarLeading: Boolean = false,
    railStyle: Boolean = false,
) {
    val c = LocalDaymark.current
    if (user == null) {
        Box(
            modifier.clip(RoundedCornerShape(14.dp)).background(c.paper2)
                .pressable(remember { MutableInteractionSource() }, pressedScale = 0.99f, onClick = onOpenAccount)
                .padding(horizontal = 12.dp, vertical = 10.dp),
        ) { Text("登录后评论", color = c.ink2, fontSize = 13.sp) }
        return
    }
    val mentions = remember(friends, state.mentionStart, state.mentionQuery) {
        if (state.mentionStart == null) emptyList() else friends.filter { it.username.contains(state.mentionQuery, ignoreCase = true) }.take(6)
    }
    val send = {
        val text = state.draft.text.trim()
        if (text.isNotEmpty() && !state.sending) {
            val parent = state.replyParentId
            state.sending = true
            state.sendError = null
            onSend(text, parent) { err ->
                state.sending = false
                if (err == null) state.clearAfterSend(parent) else state.sendError = err
            }
        }
    }
    Column(modifier) {
        state.replyTo?.let { target ->
            Row(verticalAlignment = Alignment.CenterVertically, modifier = Modifier.padding(bottom = 4.dp)) {
                Text("回复 @${target.author.username}", color = c.ink2, fontSize = 11.5.sp, modifier = Modifier.weight(1f))
                SmallAction("取消回复") { state.cancelReply() }
            }
        }
        if (mentions.isNotEmpty()) {
            val item = MentionItemContent(mentions, { picked -> pickMention(state, picked) }, state.mentionQuery, c)
            LazyColumn(
                Modifier.fillMaxWidth().heightIn(max = 200.dp).padding(bottom = 6.dp).clip(RoundedCornerShape(14.dp))
                    .background(c.paper1).border(1.dp, c.line, RoundedCornerShape(14.dp)),
            ) {
                items(
                    mentions.size,
                    key = { index -> mentions[index].id },
                    contentType = MentionItemsContentTypeAdapter(MentionItemsDefaultKey, mentions),
                ) { index -> item(this, index) }
            }
        }
        Row(verticalAlignment = Alignment.CenterVertically) {
            if (avatarLeading) {
                Avatar(user.avatar, user.username, 30.dp, official = user.official)
                Spacer(Modifier.width(8.dp))
            }
            CommentField(
                value = state.draft,
                onValueChange = { value ->
                    state.draft = value
                    trackMention(state, value)
                },
                placeholder = if (railStyle) "说点什么…" else "写评论，@ 提到关注的人",
                label = "评论输入",
                enabled = !state.sending,
                modifier = Modifier.weight(1f).focusRequester(state.focus).onSizeChanged { state.inputWidth = it.width },
            )
            Spacer(Modifier.width(8.dp))
            Box(
                Modifier.clip(CircleShape).background(if (state.draft.text.isBlank()) c.paper2 else c.ink0)
                    .pressable(remember { MutableInteractionSource() }, enabled = !state.sending) { send() }
                    .padding(9.dp),
            ) {
                Icon(DaymarkIcons.send, "发送", Modifier.size(16.dp), tint = if (state.draft.text.isBlank()) c.ink3 else c.paper0)
            }
        }
        state.sendError?.let { Text(it, color = c.accent, fontSize = 11.sp, modifier = Modifier.padding(top = 4.dp)) }
    }
}

/** Opens the @mention picker while the cursor sits right after "@word", closes it otherwise. */
private fun trackMention(state: CommentThreadState, value: TextFieldValue) {
    val cursor = value.selection.start
    val before = value.text.substring(0, cursor.coerceIn(0, value.text.length))
    val at = before.lastIndexOf('@')
    val word = if (at >= 0) before.substring(at + 1) else null
    if (word != null && word.none { it.isWhitespace() }) {
        state.mentionStart = at + 1
        state.mentionQuery = word
    } else {
        state.mentionStart = null
        state.mentionQuery = ""
    }
}

/** Replaces the "@query" being typed with "@name " and closes the picker. */
private fun pickMention(state: CommentThreadState, user: AccountUser) {
    val start = state.mentionStart ?: return
    val text = state.draft.text
    val end = (start + state.mentionQuery.length).coerceAtMost(text.length)
    val next = text.substring(0, start) + user.username + " " + text.substring(end)
    state.draft = TextFieldValue(next, TextRange(start + user.username.length + 1))
    state.mentionStart = null
    state.mentionQuery = ""
}
