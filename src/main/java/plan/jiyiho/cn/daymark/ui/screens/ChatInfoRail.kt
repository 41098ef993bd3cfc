/*
 * Builds the side panel shown beside a chat thread, which switches in place between an info view,
 * a message search view and a background picker. ChatInfoRail holds only the current mode and the
 * clear-confirm flag, animates between the three bodies, and sends actions to caller callbacks;
 * chat data arrives solely through its parameters. The info body shows the peer plus pin, mute and
 * nav rows, and the search body renders a ChatSearchState. The background body picks paper,
 * member, persimmon or custom images and drives the share-to-peer switch. Paper, member and
 * persimmon picks go through chooseBg, which takes back the user's own active share before
 * applying the new choice.
 */
package plan.jiyiho.cn.daymark.ui.screens

import android.content.Context
import android.net.Uri
import androidx.activity.compose.BackHandler
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.PickVisualMediaRequest
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.animation.AnimatedContent
import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.core.animateDpAsState
import androidx.compose.animation.core.tween
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.slideInVertically
import androidx.compose.animation.slideOutVertically
import androidx.compose.animation.togetherWith
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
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
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Icon
import androidx.compose.material3.LocalTextStyle
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.LineBreak
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.em
import androidx.compose.ui.unit.sp
import java.io.File
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import plan.jiyiho.cn.daymark.domain.AccountUser
import plan.jiyiho.cn.daymark.domain.ChatBgKind
import plan.jiyiho.cn.daymark.domain.ChatBgShare
import plan.jiyiho.cn.daymark.domain.ChatMessage
import plan.jiyiho.cn.daymark.domain.ChatThreadPrefs
import plan.jiyiho.cn.daymark.ui.ChatSearchState
import plan.jiyiho.cn.daymark.ui.components.AccountBadges
import plan.jiyiho.cn.daymark.ui.components.Avatar
import plan.jiyiho.cn.daymark.ui.components.ConfirmDialog
import plan.jiyiho.cn.daymark.ui.components.Hairline
import plan.jiyiho.cn.daymark.ui.components.MEMBER_BG_PERSIMMON
import plan.jiyiho.cn.daymark.ui.components.PersimmonPaper
import plan.jiyiho.cn.daymark.ui.components.chatStamp
import plan.jiyiho.cn.daymark.ui.components.hasBadge
import plan.jiyiho.cn.daymark.ui.components.isPersimmonBg
import plan.jiyiho.cn.daymark.ui.components.paperTone
import plan.jiyiho.cn.daymark.ui.components.pressable
import plan.jiyiho.cn.daymark.ui.icons.DaymarkIcons
import plan.jiyiho.cn.daymark.ui.pressHaptic
import plan.jiyiho.cn.daymark.ui.rememberNow
import plan.jiyiho.cn.daymark.ui.theme.DaymarkFonts
import plan.jiyiho.cn.daymark.ui.theme.LocalDaymark
import plan.jiyiho.cn.daymark.ui.theme.easeOut
import plan.jiyiho.cn.daymark.ui.theme.localDaymark

/**
 * Each id equals its own index as a string. The swatch rows depend on this to map an index
 * straight to a tone. Tone keys are stored as bgValue, so they must match the saved value exactly.
 */
internal val RailPaperTones = listOf("0", "1", "2", "3")

/**
 * Each change leaves through a callback. Mode and the confirm flag live in remember, not saved
 * state, so every time the rail enters composition it starts on INFO with no dialog open.
 */
@Composable
fun ChatInfoRail(
    peer: AccountUser?,
    prefs: ChatThreadPrefs,
    shareState: ChatBgShare?,
    myUserId: Long?,
    /** Whether the caller shows this chat among its pinned panes; the switch itself reads prefs. */
    isPinnedPane: Boolean,
    /** Whether the signed-in user is a member (member papers and sharing). */
    isMember: Boolean,
    files: List<File>,
    /** In-panel state for the search mode. */
    search: ChatSearchState,
    onClose: () -> Unit,
    onPinnedChange: (Boolean) -> Unit,
    onMutedChange: (Boolean) -> Unit,
    onHiddenChange: (Boolean) -> Unit,
    onSearch: (String) -> Unit,
    onClearSearch: () -> Unit,
    onJumpToMessage: (Long) -> Unit,
    onBgChange: (ChatBgKind, String?) -> Unit,
    onClearChat: () -> Unit,
    onShareBg: (done: (String?) -> Unit) -> Unit,
    /** Takes back the share by its own id. */
    onCancelBg: (id: Long, done: (String?) -> Unit) -> Unit,
    onApplyLocalBg: (File, done: (String?) -> Unit) -> Unit,
    onToast: (String) -> Unit,
    onOpenChatInfo: () -> Unit,
    /** 举报这段会话. */
    onOpenUser: () -> Unit,
    /** 拉黑对方. */
    onOpenPeer: () -> Unit,
    modifier: Modifier = Modifier,
) {
    // d is read once here. The header buttons read LocalDaymark.current again, which yields the
    // same value inside this scope.
    val d = LocalDaymark.current
    // Search and background are views of this panel, entered in place.
    var mode by remember { mutableStateOf(RailMode.INFO) }
    // The clear row opens the confirm dialog.
    var confirmClear by remember { mutableStateOf(false) }
    // Back is only intercepted in the sub-views, where it returns to INFO. In INFO the handler is
    // disabled, so back reaches whatever handles it outside the rail.
    BackHandler(enabled = mode != RailMode.INFO) { mode = RailMode.INFO }
    // Leaving the rail drops any pending search.
    // The effect is keyed on Unit, so this runs only when the rail leaves composition, not on
    // mode changes. Going from search back to info keeps the query and its results.
    DisposableEffect(Unit) { ChatInfoRailOnDispose(onClearSearch) }
    // The whole panel scrolls as one column, so each body is laid out at its full height. The
    // LazyRow in the background body scrolls sideways, which does not clash with this vertical
    // scroll.
    Column(
        modifier = modifier
            .fillMaxSize()
            .verticalScroll(rememberScrollState())
            .padding(start = 18.dp, top = 8.dp, end = 18.dp, bottom = 20.dp),
    ) {
        // Header row: mode title (back arrow in the sub‑modes) + close.
        Row(modifier = Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
            // The back arrow appears only in SEARCH and BACKGROUND, matching the BackHandler
            // above; both set mode to INFO.
            if (mode != RailMode.INFO) {
                RailHeaderButton(DaymarkIcons.back, "返回", 15.dp, LocalDaymark.current.ink1, onClick = { mode = RailMode.INFO })
                Spacer(Modifier.width(6.dp))
            }
            // The title follows mode, not the AnimatedContent target, so it switches at once while
            // the body below is still animating.
            Text(
                when (mode) {
                    RailMode.INFO -> "会话信息"
                    RailMode.SEARCH -> "查找聊天记录"
                    RailMode.BACKGROUND -> "聊天背景"
                },
                color = d.ink0,
                fontFamily = DaymarkFonts.display,
                fontSize = 15.sp,
                letterSpacing = 1.2.sp,
            )
            // The weighted spacer pushes the close button to the row's end, whatever the title
            // length.
            Spacer(Modifier.weight(1f))
            // Close calls onClose directly from any mode. It does not reset mode first.
            RailHeaderButton(DaymarkIcons.close, "收起", 14.dp, LocalDaymark.current.ink2, onClick = onClose)
        }

        // Vertical slide + fade between the three views.
        val slideDistance = with(LocalDensity.current) {
            // slideInVertically takes its offset in pixels, so 12dp is converted here. At density
            // 2.0 this is 24px, and the exit moves up by half of it, -12px.
            12.dp.roundToPx()
        }
        // Incoming content rises from 12dp below over 210ms while fading in. Outgoing content
        // moves up half that distance over 150ms and fades out in only 120ms, so the old view is
        // gone before the new one settles.
        AnimatedContent(
            targetState = mode,
            transitionSpec = {
                (
                    slideInVertically(tween(210)) { slideDistance } +
                        fadeIn(tween(210))
                ).togetherWith(
                    slideOutVertically(tween(150)) { -slideDistance / 2 } +
                        fadeOut(tween(120))
                )
            },
            label = "railMode",
        ) { target ->
        Column(Modifier.fillMaxWidth()) {
        // The body is chosen from target, the state handed to this content slot, not from mode.
        // During a transition the outgoing view therefore keeps drawing its own body.
        when (target) {
            // Results update as you type; tapping a result jumps to it in the thread.
            RailMode.SEARCH -> RailSearchBody(search, onSearch, onJumpToMessage)

            // The callbacks are renamed here: the body's onPickFromId is onCancelBg, which takes a
            // share back by its id, and onPickFile is onApplyLocalBg.
            RailMode.BACKGROUND -> RailBackgroundBody(
                prefs = prefs,
                share = shareState,
                senderId = myUserId,
                member = isMember,
                files = files,
                onPickBg = onBgChange,
                onPickShare = onShareBg,
                onPickFromId = onCancelBg,
                onPickFile = onApplyLocalBg,
                onMemberToggle = onHiddenChange,
                onPickText = onToast,
                // Non-members and a peer's shared paper are sent on to the full chat info page.
                onNav = onOpenChatInfo,
            )

            // blocked is false when peer is null or blockedByMe is not true. A null peer makes
            // RailInfoBody show its placeholder anyway.
            RailMode.INFO -> RailInfoBody(
                user = peer,
                prefs = prefs,
                blocked = peer?.blockedByMe == true,
                onPinnedChange = onPinnedChange,
                onMutedChange = onMutedChange,
                onSearchClick = { mode = RailMode.SEARCH },
                onBackgroundClick = { mode = RailMode.BACKGROUND },
                onClearClick = { confirmClear = true },
                onReportClick = onOpenUser,
                onBlockClick = onOpenPeer,
                onDetailClick = onOpenChatInfo,
            )
        }
        }
        }
    }

    // Confirm dialog for 清空聊天记录: only its confirm clears; cancel, back and the scrim keep
    // the history.
    if (confirmClear) {
        // The dialog is drawn outside the scrolled Column and the animated content, so it stays up
        // even if mode changes underneath it.
        RailClearConfirm(
            onConfirm = {
                confirmClear = false
                onClearChat()
            },
            onDismiss = { confirmClear = false },
        )
    }
}

// Draws the header of the chat info rail and its switch and nav rows.
@Composable
internal fun RailInfoBody(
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
	onDetailClick: () -> Unit,
) {
	val colors = LocalDaymark.current
	// Until the peer is loaded, only this placeholder line shows. There are no switches and no nav
	// rows, so search and background cannot be reached from this view.
	if (user == null) {
		Text(
			text = "这段会话还没读出来",
			modifier = Modifier.padding(top = 20.dp),
			color = colors.ink3,
			fontSize = 12.5.sp,
		)
		return
	}
	// The centered identity block shows the avatar, the name with optional badges, and the numeric
	// id.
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
			// The name is cut to one line with an ellipsis, so a long name cannot push the badges
			// off the row.
			Text(user.username, color = colors.ink0, fontSize = 15.sp, fontWeight = FontWeight.Medium, maxLines = 1, overflow = TextOverflow.Ellipsis)
			// Badges and their 5dp gap appear only when hasBadge is true. Otherwise the name
			// stands alone and stays centered.
			if (user.hasBadge) {
				Spacer(Modifier.width(5.dp))
				AccountBadges(user, size = 15.sp)
			}
		}
		Text("ID ${user.id}", modifier = Modifier.padding(top = 4.dp), color = colors.ink3, fontSize = 10.5.sp)
	}
	// The pin row hides its hairline because it sits right under the identity block. The mute row
	// keeps one as the divider between the two switches.
	Spacer(Modifier.height(18.dp))
	RailSwitchRow("置顶会话", checked = prefs.pinned, onCheckedChange = onPinnedChange, hideHairline = true)
	RailSwitchRow("免打扰", checked = prefs.muted, onCheckedChange = onMutedChange)
	// A group's first nav row passes first = true, so no hairline sits directly under the group
	// label.
	RailGroupLabel("这段会话")
	RailNavRow("查找聊天记录", onClick = onSearchClick, first = true)
	// railBgLabel supplies the current background's name as the grey readout before the chevron.
	RailNavRow("聊天背景", onClick = onBackgroundClick, value = railBgLabel(prefs))
	// This row only raises the confirm flag; nothing is cleared until the dialog's confirm is
	// tapped.
	RailNavRow("清空聊天记录", onClick = onClearClick)
	RailNavRow("查看用户详情", onClick = onDetailClick)
	// Official accounts get no report or block rows.
	if (!user.official) {
		RailGroupLabel("处理")
		RailNavRow("举报这段会话", onClick = onReportClick, first = true, accent = true)
		// The label flips with blocked, but both states call the same onBlockClick. The caller
		// decides whether to add to or remove from the list.
		RailNavRow(if (blocked) "移出黑名单" else "加入黑名单", onClick = onBlockClick, accent = true)
	}
}

// Search body of the chat info rail: the search field, then a hint, a loading
// note, an empty/error note, or the list of matching messages.
@Composable
internal fun RailSearchBody(
    state: ChatSearchState,
    onQueryChange: (String) -> Unit,
    onSelect: (Long) -> Unit,
) {
    val d = LocalDaymark.current
    // now is read once and passed to chatStamp for every result, so all stamps in the list share
    // one reference time.
    val now = rememberNow()

    // The field is always shown and hands each keystroke straight to onQueryChange. Search state
    // lives in the caller's ChatSearchState.
    RailSearchField(state.query, onQueryChange)

    // The order of cases matters. An empty query shows the hint even if loading or stale results
    // remain, and loading hides older results. An error shows only when results are empty, where
    // it replaces the no-match text.
    when {
        state.query.isEmpty() -> Text(
            "打几个字找这段会话里的消息。",
            color = d.ink3, fontSize = 12.sp,
            modifier = Modifier.padding(top = 16.dp),
        )
        state.loading -> Text(
            "在找…", color = d.ink3, fontSize = 12.sp,
            modifier = Modifier.padding(top = 16.dp),
        )
        // For example, query "abc" with no results and a null error shows 这段会话里没有「abc」.
        state.results.isEmpty() -> Text(
            state.error ?: "这段会话里没有「${state.query}」",
            color = d.ink3, fontSize = 12.sp,
            modifier = Modifier.padding(top = 16.dp),
        )
        else -> {
            Spacer(Modifier.height(10.dp))
            Hairline()
            // Results are drawn in a plain Column, not a lazy list, so every result is composed.
            // Each remember inside the loop is tied to the item's position, not its id.
            state.results.forEach { msg: ChatMessage ->
                val src = remember { MutableInteractionSource() }
                pressHaptic(src)
                // The whole result block is the tap target, and it reports the message id for the
                // caller to jump to.
                Column(
                    Modifier
                        .fillMaxWidth()
                        .pressable(src, pressedScale = 0.995f) { onSelect(msg.id) }
                        .padding(vertical = 10.dp)
                ) {
                    // The preview is capped at three lines with an ellipsis, so one long message
                    // cannot fill the rail.
                    Text(msg.preview, color = d.ink0, fontSize = 12.5.sp,
                        lineHeight = 19.sp, maxLines = 3,
                        overflow = TextOverflow.Ellipsis)
                    Text(
                        chatStamp(msg.createdAt, now),
                        color = d.ink3, fontSize = 10.sp,
                        modifier = Modifier.padding(top = 4.dp),
                    )
                }
                // A hairline follows every result and one precedes the first, so each result sits
                // between two lines.
                Hairline()
            }
        }
    }
}

/**
 * Background section of the chat info rail. Every pick that changes the background first calls
 * onPickFromId with the active share's id, if there is one, and only then applies the new
 * choice.
 */
@Composable
private fun RailBackgroundBody(
    prefs: ChatThreadPrefs,
    share: ChatBgShare?,
    senderId: Long?,
    member: Boolean,
    files: List<File>,
    onPickBg: (ChatBgKind, String) -> Unit,
    onPickShare: (((String?) -> Unit) -> Unit),
    onPickFromId: ((Long, (String?) -> Unit) -> Unit),
    onPickFile: ((File, (String?) -> Unit) -> Unit),
    onMemberToggle: ((Boolean) -> Unit),
    onPickText: ((String) -> Unit),
    onNav: () -> Unit,
) {
    val c = LocalDaymark.current
    val context = LocalContext.current
    val snapScope = rememberCoroutineScope()
    // sharing marks a share request in flight. It makes the switch read on at once and blocks a
    // second request. It is local to this body and starts false again whenever the body is
    // recomposed fresh.
    val sharing = remember { mutableStateOf(false) }
    // 只认自己发起、仍在等待或已被接受的共享。
    val activeShare = if (share != null && share.fromId == senderId &&
        (share.status == "pending" || share.status == "accepted")
    ) share else null
    // activeShare is already limited to pending or accepted, so isShared is true exactly when
    // activeShare is non-null.
    val isShared = activeShare?.status == "pending" || activeShare?.status == "accepted"
    // immersive here means a CUSTOM background with either a local file or a stored value.
    // Together with membership, it decides whether the share row appears.
    val immersive = (prefs.bgKind == ChatBgKind.CUSTOM && (prefs.bgLocal.isNotBlank() || prefs.bgValue.isNotBlank()))
    // 选图后导入成本地文件，再交给 onPickFile。
    val launcher = rememberLauncherForActivityResult(
        ActivityResultContracts.PickVisualMedia(),
    ) { uri: Uri? ->
        if (uri == null) return@rememberLauncherForActivityResult
        // The import runs in this composition's scope, so it is cancelled if the rail leaves
        // composition midway.
        snapScope.launch {
            // A failed import says so and applies nothing. Otherwise the existing share is taken
            // back before the new file is applied; messages go through onPickText.
            pickBackgroundImage(context, uri, activeShare, onPickFromId, onPickFile, onPickText)
        }
    }

    // 纸面
    RailGroupLabel("纸面")
    Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(10.dp)) {
        // One 52dp swatch is drawn per tone. A swatch shows selected only for PAPER kind and an
        // exact bgValue match, so a stored value such as "01" selects none.
        RailPaperTones.forEach { v ->
            val selected = prefs.bgKind == ChatBgKind.PAPER && prefs.bgValue == v
            Box(
                modifier = Modifier
                    .size(52.dp)
                    .clip(RoundedCornerShape(12.dp))
                    .background(paperTone(v, c))
                    .border(
                        if (selected) 2.dp else 1.dp,
                        if (selected) c.ink0 else c.lineStrong,
                        RoundedCornerShape(12.dp),
                    )
                    .pressable(remember { MutableInteractionSource() }, 0.94f) {
                        // Tapping the tone already in use still calls onPaperPicked. It takes back
                        // any active share and reapplies the same value.
                        onPaperPicked(v, activeShare, onPickFromId, onPickBg)
                    },
            )
        }
    }

    // 会员背景
    val memberOn = prefs.bgKind == ChatBgKind.MEMBER && !isPersimmonBg(prefs)
    // Persimmon is also stored as MEMBER kind (value "shizi"). memberOn excludes it so that
    // only one of the two member rows shows 在用 at a time.
    val isPersimmon = isPersimmonBg(prefs)
    RailGroupLabel("会员背景")
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .pressable(remember { MutableInteractionSource() }, 0.995f) {
                // Non-members are sent to onNav and nothing is applied. Members get MEMBER kind
                // with an empty value.
                onMemberPicked(member, onNav, activeShare, onPickFromId, onPickBg)
            }
            .padding(vertical = 8.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // The gold swatch stands for the plain member paper. It gets the heavier ink border only
        // when memberOn is true.
        Box(
            modifier = Modifier
                .size(28.dp)
                .clip(RoundedCornerShape(9.dp))
                .background(c.goldSoft)
                .border(
                    if (memberOn) 2.dp else 1.dp,
                    if (memberOn) c.ink0 else c.goldLine,
                    RoundedCornerShape(9.dp),
                ),
        )
        Spacer(Modifier.width(10.dp))
        // The label tells non-members the paper needs membership. The row stays tappable and
        // routes them to onNav.
        Text(
            if (member) "会员纸" else "会员纸 · 会员可用",
            fontSize = 13.sp,
            color = c.ink0,
        )
        Spacer(Modifier.weight(1f))
        // 在用 appears only for the plain member paper. memberOn is false while persimmon is in use.
        if (memberOn) Text("在用", fontSize = 11.sp, color = c.ink2)
    }

    // 柿柿如意
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .pressable(remember { MutableInteractionSource() }, 0.995f) {
                // This works like the member row but stores MEMBER_BG_PERSIMMON as the value.
                // isPersimmonBg then recognises it for both the selection and the label.
                onPersimmonPicked(member, onNav, activeShare, onPickFromId, onPickBg)
            }
            .padding(vertical = 8.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Box(
            modifier = Modifier
                .size(28.dp)
                .clip(RoundedCornerShape(9.dp))
                .border(
                    if (isPersimmon) 2.dp else 1.dp,
                    if (isPersimmon) c.ink0 else c.lineStrong,
                    RoundedCornerShape(9.dp),
                ),
        ) {
            // The thumbnail is the persimmon paper itself, drawn to fill the 28dp clipped box.
            PersimmonPaper(Modifier.fillMaxSize(), true)
        }
        Spacer(Modifier.width(10.dp))
        Text(
            if (member) "柿柿如意" else "柿柿如意 · 会员可用",
            fontSize = 13.sp,
            color = c.ink0,
        )
        Spacer(Modifier.weight(1f))
        if (isPersimmon) Text("在用", fontSize = 11.sp, color = c.ink2)
    }

    // 自定义
    RailGroupLabel("自定义")
    // Custom image tiles and the add tile share one horizontally scrolling row, with the add tile
    // after all files.
    LazyRow(
        modifier = Modifier.fillMaxWidth(),
        horizontalArrangement = Arrangement.spacedBy(10.dp),
    ) {
        // Items are keyed by absolutePath, which is also what bgLocal is compared against for
        // selection. Paths must be distinct, because LazyRow rejects duplicate keys. Each tile shows
        // its image; a tap takes back the active share and applies the file.
        items(
            files.size,
            key = ChatInfoRailItemKey({ it.absolutePath }, files),
            contentType = ChatInfoRailItemContentType(ChatInfoRailNoContentType, files),
        ) { i -> ChatInfoRailItemContent(files, prefs, c, activeShare, onPickFromId, onPickFile, onPickText)(this, i) }
        // The add tile has a fixed key. It must differ from every file's absolutePath, or LazyRow
        // fails on the duplicate key.
        item(key = "rail-add-bg") {
            Box(
                modifier = Modifier
                    .size(52.dp)
                    .clip(RoundedCornerShape(12.dp))
                    .background(c.paper2)
                    .border(1.dp, c.lineStrong, RoundedCornerShape(12.dp))
                    .pressable(remember { MutableInteractionSource() }, 0.94f) {
                        // This opens the system photo picker for images only. The result comes
                        // back to the launcher above, where a cancelled pick with a null uri does
                        // nothing.
                        launcher.launch(PickVisualMediaRequest(ActivityResultContracts.PickVisualMedia.ImageOnly))
                    },
                contentAlignment = Alignment.Center,
            ) {
                Text("+", fontSize = 20.sp, color = c.ink2)
            }
        }
    }

    RailGroupLabel("显示")
    // The positional arguments are label, checked, onCheckedChange and hideHairline = true. The
    // row sits right under its group label, so it draws no divider.
    RailSwitchRow("沉浸背景", prefs.immersive, onMemberToggle, true)

    // This note appears only while a peer-shared background with a value is in use. The pick rows
    // above stay usable.
    if (prefs.bgKind == ChatBgKind.SHARE && prefs.bgValue.isNotBlank()) {
        RailGroupLabel("现在这张")
        Text(
            "用的是对方分享的壁纸，要在聊天信息页里换别的。",
            fontSize = 11.5.sp,
            color = c.ink3,
            lineHeight = 18.sp,
        )
        Spacer(Modifier.height(8.dp))
        // The arguments are label, onClick, value = null and first = true. The row therefore has
        // no readout and no top hairline.
        RailNavRow("去聊天信息页", onNav, null, true)
    }

    // The share row needs both membership and a custom image background. Switching to paper or
    // member paper hides it.
    if (member && immersive) {
        RailGroupLabel("共享")
        Hairline()
        val shareSrc = remember { MutableInteractionSource() }
        pressHaptic(shareSrc)
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .pressable(shareSrc, 0.995f) {
                    // Once a share is pending or accepted, tapping takes it back by its id
                    // instead of starting another share. The switch shows on as soon as the row
                    // is tapped and stays on until onPickShare calls back.
                    onShareClicked(isShared, activeShare, onPickShare, sharing, onPickFromId, onPickText)
                }
                .height(42.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Column(modifier = Modifier.weight(1f)) {
                Text("同步给对方", fontSize = 13.sp, color = c.ink0)
                // The subtitle follows activeShare, so it disappears once the share leaves pending
                // or accepted.
                val sub = when (activeShare?.status) {
                    "pending" -> "等待接受"
                    "accepted" -> "已接受"
                    else -> null
                }
                if (sub != null) Text(sub, fontSize = 10.5.sp, color = c.ink3)
            }
            // The switch reads on while a request is in flight or a share is active. After
            // requestShare calls back, sharing drops, and the state rests on the shareState the
            // caller passes next.
            RailSwitch(isShared || sharing.value)
        }
    }
}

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
        // The take-back result is ignored and not awaited. applyBg runs right after, whether or
        // not the take-back succeeds.
        revokeShare(share.id) {}
    }
    // Without an active share, the new background is simply applied.
    applyBg(kind, value)
}

internal fun onPaperPicked(
    value: String,
    share: ChatBgShare?,
    revokeShare: (Long, (String?) -> Unit) -> Unit,
    applyBg: (ChatBgKind, String) -> Unit,
) {
    // The tone id passes through as the stored value; for example, the third swatch stores "2".
    chooseBg(share, revokeShare, applyBg, ChatBgKind.PAPER, value)
}

// 会员纸：未开通时转去开通入口。
internal fun onMemberPicked(
    isMember: Boolean,
    openMember: () -> Unit,
    share: ChatBgShare?,
    revokeShare: (Long, (String?) -> Unit) -> Unit,
    applyBg: (ChatBgKind, String) -> Unit,
) {
    // Membership is checked here, at tap time. For a non-member, no share is taken back and
    // nothing is applied.
    if (isMember) {
        chooseBg(share, revokeShare, applyBg, ChatBgKind.MEMBER, "")
    } else {
        openMember()
    }
}

internal fun onPersimmonPicked(
    isMember: Boolean,
    openMember: () -> Unit,
    share: ChatBgShare?,
    revokeShare: (Long, (String?) -> Unit) -> Unit,
    applyBg: (ChatBgKind, String) -> Unit,
) {
    if (isMember) {
        // The only difference from onMemberPicked is the stored value, MEMBER_BG_PERSIMMON instead
        // of an empty string.
        chooseBg(share, revokeShare, applyBg, ChatBgKind.MEMBER, MEMBER_BG_PERSIMMON)
    } else {
        openMember()
    }
}

// 未共享且没有请求在途时发起授权；否则收回已有的共享。
internal fun onShareClicked(
    isShared: Boolean,
    share: ChatBgShare?,
    requestShare: ((String?) -> Unit) -> Unit,
    requesting: MutableState<Boolean>,
    revokeShare: (Long, (String?) -> Unit) -> Unit,
    toast: (String) -> Unit,
) {
    // A request starts only with no active share and none in flight. requesting is set before the
    // call, so a second tap before the callback falls through to the else branch.
    if (!isShared && !requesting.value) {
        requesting.value = true
        requestShare { message ->
            requesting.value = false
            // A null message means success and shows the default text. A non-null message is shown
            // as it is.
            toast(message ?: "\u58c1\u7eb8\u6388\u6743\u5df2\u53d1\u9001")
        }
    } else if (share != null) {
        // Taking back uses the share's own id, and the toast follows the same null-or-message
        // rule.
        revokeShare(share.id) { message ->
            toast(message ?: "\u5df2\u6536\u56de\u5171\u4eab\u7684\u58c1\u7eb8")
        }
    }
}

@Composable()
internal fun railBgLabel(prefs: ChatThreadPrefs): String = when (prefs.bgKind) {
    // The number shown is the stored value plus one, so "2" shows as 3. A value that does not
    // parse shows as 1.
    ChatBgKind.PAPER -> "\u7eb8\u9762 " + ((prefs.bgValue.toIntOrNull() ?: 0) + 1)
    // MEMBER covers two backgrounds, and isPersimmonBg picks which label applies.
    ChatBgKind.MEMBER -> if (isPersimmonBg(prefs)) "\u67ff\u67ff\u5982\u610f" else "\u4f1a\u5458\u7eb8"
    // The when has no else branch, so these four branches must cover every ChatBgKind. A new kind
    // needs a label here.
    ChatBgKind.CUSTOM -> "\u81ea\u5b9a\u4e49"
    ChatBgKind.SHARE -> "\u5bf9\u65b9\u5206\u4eab"
}

@Composable()
internal fun RailSearchField(query: String, onQueryChange: (String) -> Unit) {
    val colors = LocalDaymark.current
    // The field is a 34dp rounded strip: a search icon, then the text area filling the rest.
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
        // weight(1f) gives the text area all the width left after the icon and its 7dp gap.
        Box(
            modifier = Modifier.weight(1f),
            contentAlignment = Alignment.CenterStart,
        ) {
            // 空输入时显示占位提示
            if (query.isEmpty()) {
                // The placeholder sits under the text field in the same Box. It shows only while
                // the query is empty and disappears with the first character.
                Text(
                    text = "\u641c\u8fd9\u6bb5\u4f1a\u8bdd",
                    color = colors.ink3,
                    fontSize = 12.sp,
                )
            }
            // singleLine keeps input on one line, so the text stays within the 34dp strip.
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
internal fun RailGroupLabel(label: String) {
    // Group labels put 20dp above and 6dp below, which sets the spacing between sections in every
    // body.
    Text(
        text = label,
        modifier = Modifier.padding(top = 20.dp, bottom = 6.dp),
        color = LocalDaymark.current.ink2,
        fontSize = 10.5.sp,
        letterSpacing = 1.6.sp,
    )
}

// A row that pairs a label with a switch, with an optional hairline divider above it.
@Composable
internal fun RailSwitchRow(
    label: String,
    checked: Boolean,
    onCheckedChange: (Boolean) -> Unit,
    hideHairline: Boolean = false,
) {
    val colors = LocalDaymark.current
    val rowSource = remember { MutableInteractionSource() }
    pressHaptic(rowSource)

    Column {
        if (!hideHairline) Hairline()
        // A tap anywhere on the row reports !checked. The row never flips the switch itself, so
        // the switch changes only when the caller passes a new checked.
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .pressable(
                    interactionSource = rowSource,
                    pressedScale = 0.995f,
                    onClick = { onCheckedChange(!checked) },
                )
                .height(42.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Text(
                label,
                color = colors.ink1,
                fontSize = 13.sp,
                modifier = Modifier.weight(1f),
            )
            // The switch only draws; taps reach it through the row.
            RailSwitch(checked = checked)
        }
    }
}

@Composable
internal fun RailNavRow(
  label: String,
  onClick: () -> Unit,
  value: String? = null,
  first: Boolean = false,
  accent: Boolean = false,
) {
  val tk = localDaymark.current
  // Nav row: a Hairline seam above every row except the first, then a 42dp row with the
  // 13sp label, an optional 11sp value readout in ink-2 and a 14sp ink-3 chevron.
  val interaction = remember { MutableInteractionSource() }
  pressHaptic(interaction)
  Column(verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
    // The row below is laid out whether or not the hairline is drawn, so first only removes the
    // divider.
    if (!first) Hairline()
    // The whole 42dp row band is the press target.
    Row(
      modifier = Modifier
        .fillMaxWidth()
        .pressable(interaction, pressedScale = 0.995f, onClick = onClick)
        .height(42.dp),
      verticalAlignment = Alignment.CenterVertically,
      horizontalArrangement = Arrangement.Start,
    ) {
      // accent only changes the label color; the press behavior is the same.
      Text(
        label,
        modifier = Modifier.weight(1f),
        fontSize = 13.sp,
        color = if (accent) tk.accent else tk.ink0,
      )
      if (value != null) {
        // The readout sits before the chevron with a 6dp gap. Rows with a null value keep just the
        // chevron.
        Text(value, fontSize = 11.sp, color = tk.ink2)
        Spacer(Modifier.width(6.dp))
      }
      Text("›", fontSize = 14.sp, color = tk.ink3)
    }
  }
}

/**
 * Switch - a 38x22dp capsule: accent fill and border when on, paper-2 fill with a
 * strong line border when off, with a 16dp paper-1 knob that slides 16dp when checked.
 */
@Composable
internal fun RailSwitch(checked: Boolean, modifier: Modifier = Modifier) {
  val tk = localDaymark.current
  // The knob offset animates between 0 and 16dp over 200ms, so a flip of checked slides rather
  // than jumps.
  val knob by animateDpAsState(
    targetValue = if (checked) 16.dp else 0.dp,
    animationSpec = tween(200, easing = easeOut),
    label = "railSwitch",
  )
  Box(
    modifier = modifier
      .size(width = 38.dp, height = 22.dp)
      .clip(CircleShape)
      .background(if (checked) tk.accent else tk.paper2)
      .border(1.dp, if (checked) tk.accent else tk.lineStrong, CircleShape),
    contentAlignment = Alignment.CenterStart,
  ) {
    // The knob's left edge sits at 2dp plus the offset. Off, it is at 2dp; on, it is at 18dp, so
    // its right edge reaches 34dp in the 38dp track.
    Box(
      modifier = Modifier
        .offset(x = (2.dp + knob))
        .size(16.dp)
        .clip(CircleShape)
        .background(tk.paper1),
    )
  }
}

/** The rail header's round icon button (close, back): a 28dp circle that scales and ticks when pressed. */
@Composable
private fun RailHeaderButton(icon: ImageVector, label: String, iconSize: Dp, tint: Color, onClick: () -> Unit) {
    val interactionSource = remember { MutableInteractionSource() }
    pressHaptic(interactionSource)
    // The 28dp circle is clipped before pressable, so the round area is the tap target.
    Box(
        modifier = Modifier.size(28.dp).clip(CircleShape).pressable(interactionSource, 0.9f, onClick = onClick),
        contentAlignment = Alignment.Center,
    ) {
        // label is the icon's contentDescription, so screen readers announce the button by it.
        Icon(icon, label, modifier = Modifier.size(iconSize), tint = tint)
    }
}

@Composable
internal fun RailClearConfirm(onConfirm: () -> Unit, onDismiss: () -> Unit) {
    // This wraps ConfirmDialog with fixed copy. Which choice clears the history is decided by the
    // callbacks passed in.
    ConfirmDialog(
        title = "清空聊天记录？",
        message = "这段会话的消息会全部清掉，双方都看不到。",
        confirmText = "清空",
        onConfirm = onConfirm,
        onDismiss = onDismiss,
    )
}
