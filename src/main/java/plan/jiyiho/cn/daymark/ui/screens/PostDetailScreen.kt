package plan.jiyiho.cn.daymark.ui.screens

import androidx.compose.animation.AnimatedContent
import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.core.tween
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.slideInVertically
import androidx.compose.animation.slideOutVertically
import androidx.compose.animation.togetherWith
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.derivedStateOf
import androidx.compose.runtime.getValue
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.compose.LocalLifecycleOwner
import androidx.lifecycle.repeatOnLifecycle
import plan.jiyiho.cn.daymark.domain.AccountUser
import plan.jiyiho.cn.daymark.domain.CircleComment
import plan.jiyiho.cn.daymark.domain.CirclePost
import plan.jiyiho.cn.daymark.ui.dismissAlpha
import plan.jiyiho.cn.daymark.ui.dragDownToDismiss
import plan.jiyiho.cn.daymark.ui.rememberNow
import plan.jiyiho.cn.daymark.ui.rememberWindowClass
import plan.jiyiho.cn.daymark.ui.twoPane
import plan.jiyiho.cn.daymark.ui.components.Avatar
import plan.jiyiho.cn.daymark.ui.components.CircleIconButton
import plan.jiyiho.cn.daymark.ui.components.EmptyState
import plan.jiyiho.cn.daymark.ui.components.GenderMark
import plan.jiyiho.cn.daymark.ui.components.Hairline
import plan.jiyiho.cn.daymark.ui.components.PhotoPagerViewer
import plan.jiyiho.cn.daymark.ui.components.feedCardRadius
import plan.jiyiho.cn.daymark.ui.components.memberInk
import plan.jiyiho.cn.daymark.ui.components.pressable
import plan.jiyiho.cn.daymark.ui.components.photoAnchorKey
import plan.jiyiho.cn.daymark.ui.components.rememberRemotePhoto
import plan.jiyiho.cn.daymark.ui.components.SheetRow
import plan.jiyiho.cn.daymark.ui.icons.DaymarkIcons
import plan.jiyiho.cn.daymark.ui.theme.DaymarkFonts
import plan.jiyiho.cn.daymark.ui.theme.easeOut
import plan.jiyiho.cn.daymark.ui.theme.easeSettle
import plan.jiyiho.cn.daymark.ui.theme.LocalDaymark

/**
 * 动态详情页：顶栏、正文卡片、评论区与底部评论输入条；窄屏单栏，宽屏正文与评论分两栏。
 */
@Composable
fun PostDetailScreen(
    post: CirclePost?,
    user: AccountUser?,
    list: List<CircleComment>?,
    allowComments: Boolean,
    sortOrder: String?,
    friends: List<AccountUser>,
    recentContacts: List<AccountUser>,
    onBack: () -> Unit,
    onLoadComments: (refresh: Boolean) -> Unit,
    /** 页面处于前台期间调用。 */
    onLiveSync: suspend (String) -> String,
    onLoadFriends: () -> Unit,
    /** 打开动作面板时调用。 */
    onLoadRecent: () -> Unit,
    onOpenAccount: () -> Unit,
    onOpenMembership: () -> Unit,
    onToggleLike: (Long) -> Unit,
    onSendComment: (text: String, parentId: Long, onDone: (String?) -> Unit) -> Unit,
    onLikeComment: (id: Long) -> Unit,
    onReactComment: (id: Long, emoji: String) -> Unit,
    onEditComment: (id: Long, text: String, onDone: (String?) -> Unit) -> Unit,
    onDeleteComment: (id: Long, onDone: (String?) -> Unit) -> Unit,
    onOpenProfile: (Long) -> Unit,
    onToggleFollow: (AccountUser) -> Unit,
    onDeletePost: ((String?) -> Unit) -> Unit,
    onEdit: () -> Unit,
    /** 进入页时上报阅读。 */
    onReportView: () -> Unit,
    onFlag: (reason: String) -> Unit,
    onShareTo: (AccountUser) -> Unit,
    canShare: Boolean = false,
    canReport: Boolean = false,
    onSheetClosed: () -> Unit = {},
    onSheetContactPick: (AccountUser) -> Unit = {},
    onSheetContactRemove: (AccountUser) -> Unit = {},
    onCommentAction: ((CircleComment) -> Unit)? = null,
    modifier: Modifier = Modifier,
    screenModifier: Modifier = Modifier,
) {
    var showActions by remember { mutableStateOf(false) }
    // 分享卡片编辑器是否打开。
    var showShareCard by remember { mutableStateOf(false) }
    // 图片查看器当前页；null 时关闭。
    var photoViewerIndex by remember { mutableStateOf<Int?>(null) }
    // 下拉关闭的位移。
    val dragOffset = remember { androidx.compose.runtime.mutableFloatStateOf(0f) }
    // Shared by the sticky author header, the drag-dismiss check and the article column.
    val scroll = rememberScrollState()
    val c = LocalDaymark.current
    val now = rememberNow()
    // One state object is shared by CommentsSection and the bottom CommentComposer.
    val composer = rememberCommentThreadState()

    // 正文图片块与附加图合成查看器用的图片列表。
    val imageUrls = remember(post) {
        buildList {
            post?.blocks?.forEach { block ->
                if (block.type == "img") post.imageUrlFor(block.name)?.let(::add)
            }
            addAll(post?.extraImages.orEmpty())
        }
    }
    // indexOf gives -1 for a url not in the list. The viewer then opens at the first image
    // instead.
    val onViewlyPhoto: (String) -> Unit = remember(imageUrls) {
        { url -> photoViewerIndex = imageUrls.indexOf(url).coerceAtLeast(0) }
    }

    // 进入页 / 切换动态时拉取评论并上报阅读。
    LaunchedEffect(post?.id) {
        if (post != null) {
            onLoadComments(false)
            onReportView()
        }
    }
    // 页面处于前台期间持续同步。
    val lifecycleOwner = LocalLifecycleOwner.current
    // Restarts each time the screen comes back to RESUMED and is cancelled when it drops below, so
    // syncing runs only while the page is in front. Keyed on post?.id, so opening another post
    // cancels the loop and starts a new one.
    LaunchedEffect(post?.id) {
        if (post == null) return@LaunchedEffect
        val postId = post.id
        lifecycleOwner.repeatOnLifecycle(Lifecycle.State.RESUMED) {
            // The cursor is local to each resumed run. It starts again from "" after every pause
            // and on every post change.
            var cursor = ""
            while (true) {
                // Each call receives the cursor returned by the previous call. The loop ends only
                // when the coroutine is cancelled, which happens on leaving RESUMED or on a post
                // id change.
                cursor = onLiveSync(cursor)
            }
        }
    }
    // 打开动作面板时拉取最近联系人。
    LaunchedEffect(showActions) {
        if (showActions) onLoadRecent()
    }

    Box(
        screenModifier.fillMaxSize().imePadding()
            .dragDownToDismiss(dragOffset, dismissEligible = { scroll.value == 0 }, onDismiss = onBack)
            .graphicsLayer {
                // Offset and alpha are set inside graphicsLayer, so dragging changes only the draw
                // layer and does not recompose the screen.
                translationY = dragOffset.value
                // 下拉时整屏随位移淡出。
                alpha = dismissAlpha(dragOffset.value, size.height)
            },
    ) {
        Column(Modifier.fillMaxSize()) {
            Row(
                Modifier.fillMaxWidth().padding(start = 14.dp, end = 16.dp, top = 6.dp, bottom = 10.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                CircleIconButton(DaymarkIcons.back, "返回", onBack)
                Spacer(Modifier.width(10.dp))
                val density = LocalDensity.current
                // derivedStateOf means the header recomposes only when the boolean flips, not on
                // every scrolled pixel. The threshold is 118dp in pixels; at density 2.0 that is
                // 236px of scroll.
                val showStickyAuthor by remember {
                    derivedStateOf {
                        post != null &&
                            scroll.value > with(density) { 118.dp.toPx() }
                    }
                }
                Box(Modifier.weight(1f)) {
                    AnimatedContent(
                        targetState = showStickyAuthor,
                        transitionSpec = {
                            (
                                fadeIn(tween(180, easing = easeOut)) +
                                    slideInVertically(tween(220, easing = easeOut)) { full -> full / 3 }
                                ) togetherWith
                                (
                                    fadeOut(tween(120, easing = easeSettle)) +
                                        slideOutVertically(tween(160, easing = easeSettle)) { full -> -full / 3 }
                                    )
                        },
                        label = "detailIdentity",
                    ) { compact ->
                        if (compact && post != null) {
                            // Remembered inside the animated content, so the compact row gets a
                            // fresh interaction source each time it enters.
                            val authorInteraction = remember { MutableInteractionSource() }
                            Row(
                                Modifier
                                    .clip(CircleShape)
                                    .pressable(authorInteraction, pressedScale = 0.96f) {
                                        onOpenProfile(post.author.id)
                                    }
                                    .padding(vertical = 3.dp),
                                verticalAlignment = Alignment.CenterVertically,
                            ) {
                                Avatar(post.author.avatar, post.author.username, 26.dp)
                                Spacer(Modifier.width(9.dp))
                                Text(
                                    post.author.username,
                                    color = memberInk(post.author),
                                    fontSize = 14.5.sp,
                                    fontWeight = FontWeight.Medium,
                                    maxLines = 1,
                                    overflow = TextOverflow.Ellipsis,
                                )
                                // Users with gender NONE get no mark and no extra spacing.
                                if (post.author.gender != plan.jiyiho.cn.daymark.domain.Gender.NONE) {
                                    Spacer(Modifier.width(5.dp))
                                    GenderMark(post.author.gender, size = 12.5.dp)
                                }
                            }
                        } else {
                            Text(
                                "动态",
                                color = c.ink0,
                                fontSize = 20.sp,
                                fontFamily = DaymarkFonts.display,
                                letterSpacing = 2.sp,
                                lineHeight = 22.sp,
                            )
                        }
                    }
                }
                // The actions button is shown only when there is a post.
                if (post != null) CircleIconButton(DaymarkIcons.more, "更多", { showActions = true })
            }
            Hairline()

            // Without a post there is no article, comment list or composer, only the empty state
            // with a way back.
            if (post == null) {
                EmptyState("这条动态已经不在了", actionLabel = "返回", onAction = onBack)
            } else {
                val windowClass = rememberWindowClass()
                // The same shape is used for clip and border, so the border follows the rounded
                // corners.
                val articleShape = RoundedCornerShape(feedCardRadius)
                // 正文卡片：单栏与双栏布局共用。
                val detailHeader: @Composable () -> Unit = {
                    Column(
                        modifier
                            .clip(articleShape)
                            .background(c.paper0)
                            .border(1.dp, c.line, articleShape)
                            .padding(horizontal = 18.dp, vertical = 18.dp),
                    ) {
                        // Photo taps go through onViewlyPhoto, which maps the url to its index in
                        // imageUrls.
                        DetailBlocks(
                            post,
                            now,
                            onCardAuthor = onOpenProfile,
                            onCardFollow = onToggleFollow,
                            onPhotoClick = onViewlyPhoto,
                        )
                        Spacer(Modifier.height(8.dp))
                        PostStanceBar(
                            post = post,
                            user = user,
                            onToggleLike = { onToggleLike(post.id) },
                            onToggleFollow = { onToggleFollow(post.author) },
                            onOpenAccount = onOpenAccount,
                        )
                    }
                }
                // 评论区：单栏时接在正文下，双栏时在右栏。
                val commentSection: @Composable () -> Unit = {
                    val totalComments = list?.sumOf { 1 + it.replies.size } ?: 0
                    CommentsSection(
                        totalCount = totalComments,
                        nodes = list,
                        upvotes = post.upvotes,
                        now = now,
                        user = user,
                        allowComments = allowComments,
                        sortOrder = sortOrder,
                        commentComposer = composer,
                        friends = friends,
                        onLoadFriends = onLoadFriends,
                        onReload = { onLoadComments(true) },
                        onOpenAccount = onOpenAccount,
                        onOpenMembership = onOpenMembership,
                        onOpenProfile = onOpenProfile,
                        onLikeComment = onLikeComment,
                        onReactComment = onReactComment,
                        onEditComment = onEditComment,
                        onDeleteComment = onDeleteComment,
                        onCommentAction = onCommentAction,
                    )
                }

                // Only the article pane uses the shared scroll state. The comment pane has its
                // own, so the sticky author and drag-dismiss follow the article pane alone.
                if (windowClass.twoPane) {
                    // 双栏：正文与评论各自滚动。
                    Row(
                        Modifier.weight(1f).fillMaxWidth(),
                        verticalAlignment = Alignment.Top,
                    ) {
                        // Weights 1.1 to 1 give the article about 52% of the width (1.1 / 2.1).
                        Column(
                            Modifier
                                .weight(1.1f)
                                .verticalScroll(scroll)
                                .padding(start = 20.dp, end = 14.dp, bottom = 20.dp),
                        ) {
                            Spacer(Modifier.height(16.dp))
                            detailHeader()
                        }
                        // 两栏之间的竖向分隔线。
                        Box(
                            Modifier
                                .width(1.dp)
                                .fillMaxHeight()
                                .background(c.line),
                        )
                        Column(
                            Modifier
                                .weight(1f)
                                .verticalScroll(rememberScrollState())
                                .background(c.paper1)
                                .padding(start = 16.dp, end = 18.dp, bottom = 20.dp),
                        ) {
                            Spacer(Modifier.height(16.dp))
                            commentSection()
                        }
                    }
                } else {
                    Column(
                        Modifier
                            .weight(1f)
                            .verticalScroll(scroll)
                            .padding(horizontal = 20.dp),
                    ) {
                        Spacer(Modifier.height(16.dp))
                        detailHeader()
                        commentSection()
                        Spacer(Modifier.height(20.dp))
                    }
                }

                // The composer sits outside the scrolling columns, so it stays pinned at the
                // bottom. The root imePadding lifts it above the keyboard.
                Box(
                    Modifier
                        .fillMaxWidth()
                        .background(Brush.verticalGradient(listOf(c.paper1.copy(alpha = 0.72f), c.paper1))),
                ) {
                    CommentComposer(
                        state = composer,
                        user = user,
                        friends = friends,
                        onSend = onSendComment,
                        onOpenAccount = onOpenAccount,
                        modifier = Modifier
                            .fillMaxWidth()
                            .navigationBarsPadding()
                            .padding(start = 16.dp, end = 16.dp, top = 8.dp, bottom = 10.dp),
                        avatarLeading = true,
                    )
                }
            }
        }

        // 更多操作收进底部面板。
        DetailSheet(
            open = showActions,
            post = post,
            recentContacts = recentContacts,
            user = user,
            canShare = canShare,
            canReport = canReport,
            onDismiss = { showActions = false },
            onShareTo = { target ->
                showActions = false
                onShareTo(target)
            },
            onEdit = {
                showActions = false
                onEdit()
            },
            onSheetClosed = {
                showActions = false
                onSheetClosed()
            },
            onContactPick = { target ->
                showActions = false
                onSheetContactPick(target)
            },
            onContactRemove = { target ->
                showActions = false
                onSheetContactRemove(target)
            },
            onDelete = {
                showActions = false
                onDeletePost { if (it == null) onBack() }
            },
            onFlag = { reason ->
                showActions = false
                onFlag(reason)
            },
            onShareCard = {
                showActions = false
                showShareCard = true
            },
        )

        // The card studio opens only while the post is still present. If the post becomes null, it
        // closes without resetting the flag.
        if (showShareCard) {
            post?.let { shown ->
                CardStudio(post = shown, onDismiss = { showShareCard = false })
            }
        }

        // The viewer stays closed while the list is empty, even when an index is set.
        photoViewerIndex?.let { index ->
            if (imageUrls.isNotEmpty()) {
                // The index is clamped because imageUrls is rebuilt when the post changes and can
                // shrink. For example, index 5 with 3 urls opens page 2.
                PhotoPagerViewer(
                    count = imageUrls.size,
                    page = index.coerceIn(0, imageUrls.lastIndex),
                    onClose = { photoViewerIndex = null },
                    anchorKeyAt = { page -> imageUrls.getOrNull(page)?.let { photoAnchorKey(it) } },
                    pageLabel = { page -> "${page + 1}/${imageUrls.size}" },
                ) { page -> rememberRemotePhoto(imageUrls[page], 1440) }
            }
        }
    }
}

/** 动作面板（底部抽屉）：作者的分享 / 编辑 / 删除，非作者的举报。 */
@Composable
private fun DetailSheet(
    open: Boolean,
    post: plan.jiyiho.cn.daymark.domain.CirclePost?,
    recentContacts: List<AccountUser>,
    user: AccountUser?,
    canShare: Boolean,
    canReport: Boolean,
    onDismiss: () -> Unit,
    onShareTo: (target: AccountUser) -> Unit,
    onEdit: () -> Unit,
    onSheetClosed: () -> Unit,
    onContactPick: (target: AccountUser) -> Unit,
    onContactRemove: (target: AccountUser) -> Unit,
    onDelete: () -> Unit,
    onFlag: (reason: String) -> Unit,
    onShareCard: () -> Unit,
) {
    val c = LocalDaymark.current
    // Drawn after the page content in the same Box, so the panel overlays it and is aligned to the
    // bottom.
    Box(
        Modifier.fillMaxSize(),
        contentAlignment = Alignment.BottomCenter,
    ) {
        // The scrim and the panel animate separately: the scrim fades while the panel slides.
        // Tapping the scrim closes the panel.
        AnimatedVisibility(open, enter = fadeIn(), exit = fadeOut()) {
            Box(
                Modifier.fillMaxSize().background(c.ink0.copy(alpha = 0.45f)).pointerTapOnly(onDismiss),
            )
        }
        AnimatedVisibility(
            open,
            enter = slideInVertically(
                initialOffsetY = { it },
            ) + fadeIn(animationSpec = plan.jiyiho.cn.daymark.ui.theme.fadeIn(plan.jiyiho.cn.daymark.ui.theme.MotionSpec.Stage)),
            exit = slideOutVertically(
                targetOffsetY = { it },
            ) + fadeOut(animationSpec = plan.jiyiho.cn.daymark.ui.theme.fadeOut(plan.jiyiho.cn.daymark.ui.theme.MotionSpec.Stage)),
        ) {
            Column(
                Modifier
                    .fillMaxWidth()
                    .clip(RoundedCornerShape(topStart = 18.dp, topEnd = 18.dp))
                    .background(c.paper1)
                    .navigationBarsPadding()
                    .padding(start = 8.dp, end = 8.dp, bottom = 10.dp),
            ) {
                Box(Modifier.padding(10.dp).size(width = 34.dp, height = 4.dp).clip(RoundedCornerShape(99.dp)).background(c.line).align(Alignment.CenterHorizontally))
                // Owner requires both a user and a post with matching author id. Ownership is
                // checked first, so an owner never sees the share or report branches.
                val owner = post != null && user != null && user.id == post.author.id
                when {
                    owner -> {
                        // Lists recent contacts when there are any. Otherwise it offers sharing to
                        // the current user.
                        if (recentContacts.isNotEmpty()) {
                            SectionCaption(DaymarkIcons.sparkle, "寄给同伴")
                            for (target in recentContacts) {
                                SheetRow(null, "送给 ${target.username}") { onShareTo(target) }
                            }
                        } else if (user != null) {
                            SheetRow(DaymarkIcons.send, "分享给 Ta") { onShareTo(user) }
                        }
                        SheetRow(DaymarkIcons.edit, "编辑") { onEdit() }
                        SheetRow(DaymarkIcons.frame, "生成卡片") { onShareCard() }
                        SheetRow(DaymarkIcons.trash, "删除", destructive = true) { onDelete() }
                    }
                    // A non-owner with both flags set sees only the share sheet. With neither flag
                    // set, the panel shows just the handle.
                    canShare -> {
                        // Lives only while this branch is composed. It is set on the first send
                        // and passed to TransferSheet as sending.
                        var sendCo by remember { mutableStateOf(false) }
                        TransferSheet(
                            post = post,
                            user = user,
                            contacts = recentContacts,
                            sending = sendCo,
                            onSend = { target -> sendCo = true; onShareTo(target); onSheetClosed() },
                            onContactPick = onContactPick,
                            onContactRemove = onContactRemove,
                        )
                    }
                    canReport -> {
                        SheetRow(DaymarkIcons.flag, "举报") { onFlag("疑似广告或冒用") }
                    }
                }
            }
        }
    }
}
