/*
 * Shows one post in full and wires every action on it to the caller's callbacks; the screen itself
 * keeps only view state: whether the action sheet, the share card and the photo viewer are open,
 * and the pull-down offset. Effects keyed on the post id load the comments and report a view, run
 * live sync only while the screen is resumed, and fetch recent contacts each time the sheet opens.
 * The article card and the comment section are built once as lambdas and placed either in one
 * scrolling column or in two side-by-side panes. One comment-thread state is handed to both the
 * comment list and the bottom composer. The bottom sheet shows either a pass-it-on picker or the
 * action grid, whose delete button fires only after a timed hold.
 */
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
import plan.jiyiho.cn.daymark.domain.TimingCalculator
import plan.jiyiho.cn.daymark.ui.components.BlockBody
import plan.jiyiho.cn.daymark.ui.components.EventCard
import plan.jiyiho.cn.daymark.ui.components.TagChips
import plan.jiyiho.cn.daymark.ui.components.PostImages
import plan.jiyiho.cn.daymark.ui.components.TagTone
import plan.jiyiho.cn.daymark.ui.components.feedCardLine
import plan.jiyiho.cn.daymark.ui.components.feedCardPadding
import plan.jiyiho.cn.daymark.ui.theme.DaymarkColors
import androidx.compose.material3.Icon
import androidx.compose.ui.text.style.TextAlign
import plan.jiyiho.cn.daymark.domain.Gender
import plan.jiyiho.cn.daymark.ui.components.AccountBadges
import plan.jiyiho.cn.daymark.ui.components.FollowPill
import plan.jiyiho.cn.daymark.ui.components.hasBadge
import plan.jiyiho.cn.daymark.ui.theme.localDaymark
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.animation.core.spring
import androidx.compose.runtime.mutableFloatStateOf
import plan.jiyiho.cn.daymark.ui.components.contentCanBlock
import plan.jiyiho.cn.daymark.ui.components.contentCanReport
import androidx.compose.animation.AnimatedVisibilityScope
import androidx.compose.foundation.horizontalScroll
import androidx.compose.runtime.MutableFloatState
import androidx.compose.animation.animateColorAsState
import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.LinearEasing
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.ui.input.pointer.pointerInput
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import plan.jiyiho.cn.daymark.ui.rememberSoftTick
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.graphics.Color
import plan.jiyiho.cn.daymark.ui.components.InkButton
import androidx.compose.foundation.combinedClickable
import androidx.compose.foundation.ExperimentalFoundationApi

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
    onSendComment: (text: String, parentId: Long?, onDone: (String?) -> Unit) -> Unit,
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
    /** 管理员标记：pin / feature / hot。 */
    onFlag: (reason: String) -> Unit,
    onShareTo: (AccountUser) -> Unit,
    canShare: Boolean = false,
    canReport: Boolean = false,
    /** 这条已举报过 / 作者已拉黑：动作面板据此换成「已举报」「取消拉黑」。 */
    reported: Boolean = false,
    blocked: Boolean = false,
    onReport: () -> Unit = {},
    onBlock: (AccountUser) -> Unit = {},
    onUnblock: (AccountUser) -> Unit = {},
    onSheetClosed: () -> Unit = {},
    onSheetContactPick: (AccountUser) -> Unit = {},
    onSheetContactRemove: (AccountUser) -> Unit = {},
    onCommentAction: ((CircleComment) -> Unit)? = null,
    modifier: Modifier = Modifier,
    screenModifier: Modifier = Modifier,
) {
    // Only the 更多 button sets this to true, and every sheet callback sets it back to false before
    // it forwards its action. The same flag also keys the effect that loads recent contacts.
    var showActions by remember { mutableStateOf(false) }
    // 分享卡片编辑器是否打开。
    var showShareCard by remember { mutableStateOf(false) }
    // 图片查看器当前页；null 时关闭。
    var photoViewerIndex by remember { mutableStateOf<Int?>(null) }
    // 下拉关闭的位移。
    val dragOffset = remember { androidx.compose.runtime.mutableFloatStateOf(0f) }
    // This scroll state does three jobs: it scrolls the article (the left pane in two-pane mode),
    // its offset drives the sticky author chip in the top bar, and pull-to-dismiss may start only
    // while it reads 0.
    val scroll = rememberScrollState()
    val c = LocalDaymark.current
    // The same now value goes to the relative time in the masthead, to the event timing and to the
    // comment list, so all three read from one clock.
    val now = rememberNow()
    // The comment list and the bottom CommentComposer both receive this same instance, so they
    // share one thread state.
    val composer = rememberCommentThreadState()

    // 正文图片块与附加图合成查看器用的图片列表。
    val imageUrls = remember(post) {
        // The order is the article's image blocks in block order, then the extra images. For
        // example, blocks [img a, text, img b] with extraImages [c] give [url(a), url(b), c]. An
        // image block whose name has no url is skipped, which moves every later index down by one.
        buildList {
            post?.blocks?.forEach { block ->
                if (block.type == "img") post.imageUrlFor(block.name)?.let(::add)
            }
            addAll(post?.extraImages.orEmpty())
        }
    }
    // Maps a tapped url to its index in imageUrls. An unknown url gives indexOf -1, which is
    // raised to 0, so the viewer opens on the first photo. If the same url appears twice, indexOf
    // returns the first position. The lambda is rebuilt whenever the list changes.
    val openPhotoAt: (String) -> Unit = remember(imageUrls) {
        { url -> photoViewerIndex = imageUrls.indexOf(url).coerceAtLeast(0) }
    }

    // 进入页 / 切换动态时拉取评论并上报阅读。
    LaunchedEffect(post?.id) {
        // The effect is keyed on the id rather than the post object. A new copy of the same post,
        // for instance after a like, therefore neither reloads the comments nor reports a second
        // view. Loading with false asks for a plain load, not a refresh.
        if (post != null) {
            onLoadComments(false)
            onReportView()
        }
    }
    // 页面处于前台期间持续同步。
    val lifecycleOwner = LocalLifecycleOwner.current
    LaunchedEffect(post?.id) {
        // With no post there is nothing to sync. The effect restarts when the id changes, so a
        // post that arrives later still starts syncing.
        if (post == null) return@LaunchedEffect
        val postId = post.id
        // repeatOnLifecycle runs the block each time the owner reaches RESUMED and cancels it when
        // the owner drops below. It only returns once the lifecycle is destroyed or this effect is
        // cancelled.
        lifecycleOwner.repeatOnLifecycle(Lifecycle.State.RESUMED) {
            // The cursor is local to each resumed run. It starts again from "" after every pause
            // and on every post change. runLiveSync feeds each call the cursor returned by the
            // previous one and backs off when a call comes back at once unchanged (offline). The
            // loop ends only when the coroutine is cancelled, on leaving RESUMED or on a post id
            // change.
            runLiveSync(onLiveSync)
        }
    }
    // 打开动作面板时拉取最近联系人。
    LaunchedEffect(showActions) {
        // Runs on every change of showActions, but fetches only when the sheet opens, so each
        // opening reloads the contacts. The initial false does nothing.
        if (showActions) onLoadRecent()
    }

    // imePadding lifts the whole column, and with it the bottom composer, above the keyboard. The
    // drag modifier comes before graphicsLayer, so the gesture moves the drawn layer. The layout
    // bounds stay put.
    Box(
        screenModifier.fillMaxSize().imePadding()
            .dragDownToDismiss(dragOffset, canStartDrag = { scroll.value == 0 }, onDismiss = onBack)
            .graphicsLayer {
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
                // derivedStateOf makes the top bar recompose only when the boolean flips, not on
                // every scrolled pixel. The threshold is 118dp; at a density of 3.0 that is 354px
                // of scroll.
                val showStickyAuthor by remember {
                    derivedStateOf {
                        post != null &&
                            scroll.value > with(density) { 118.dp.toPx() }
                    }
                }
                Box(Modifier.weight(1f)) {
                    // On entry the new content fades in over 180ms and rises from a third of its
                    // height below. The old one fades out over 120ms and leaves a third upward.
                    // With a 30px-tall row, the new one starts 10px down and the old one ends 10px
                    // up.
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
                            // Each AnimatedContent child has its own composition, so this
                            // interaction source lives only while the compact author row is shown.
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
                                // NONE draws no mark and no spacer, so the name sits flush with
                                // nothing after it.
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
                // With no post there is no 更多 button, so showActions stays false and the sheet
                // never opens.
                if (post != null) CircleIconButton(DaymarkIcons.more, "更多", { showActions = true })
            }
            Hairline()

            // A null post replaces the article, the comments and the composer with a single empty
            // state whose action goes back.
            if (post == null) {
                EmptyState("这条动态已经不在了", actionLabel = "返回", onAction = onBack)
            } else {
                // twoPane decides the layout. Both branches reuse the same detailHeader and
                // commentSection lambdas, so changing either one changes both layouts.
                val windowClass = rememberWindowClass()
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
                        // Photo taps go through openPhotoAt, which maps the url to its index in
                        // imageUrls.
                        DetailBlocks(
                            post,
                            now,
                            user = user,
                            onCardAuthor = onOpenProfile,
                            onCardFollow = onToggleFollow,
                            onPhotoClick = openPhotoAt,
                        )
                        Spacer(Modifier.height(8.dp))
                        // The counter bar sits inside the article card, so it scrolls away with
                        // the article rather than staying pinned.
                        PostCountersBar(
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
                    // Comments come as one flat list (replies carry a parentId), so its size is the total.
                    val totalComments = list?.size ?: 0
                    CommentsSection(
                        totalCount = totalComments,
                        comments = list,
                        likeCount = post.likeCount,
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

                // In two-pane mode each pane scrolls on its own. The article pane keeps the shared
                // scroll state, so only its position drives the sticky author chip and the
                // pull-to-dismiss gate.
                if (windowClass.twoPane) {
                    // 双栏：正文与评论各自滚动。
                    Row(
                        Modifier.weight(1f).fillMaxWidth(),
                        verticalAlignment = Alignment.Top,
                    ) {
                        // The weights 1.1 and 1 split the width after the 1dp divider in a ratio
                        // of 1.1:2.1 and 1:2.1. That is about 52% for the article and 48% for the
                        // comments.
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
                        // This pane remembers a scroll state of its own. Scrolling the comments
                        // here therefore never blocks pull-to-dismiss and never shows the sticky
                        // author.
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
                    // weight(1f) gives the scrolling column all the height left over after the top
                    // bar and the composer, which keeps the composer in view at the bottom.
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

                // The gradient runs from paper1 at 72% alpha to opaque paper1, so content behind
                // the composer's top edge fades rather than being cut off sharply.
                Box(
                    Modifier
                        .fillMaxWidth()
                        .background(Brush.verticalGradient(listOf(c.paper1.copy(alpha = 0.72f), c.paper1))),
                ) {
                    // It shares the thread state with the comment list. Sending passes the text,
                    // the parent id and a completion callback straight to onSendComment.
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
            visible = showActions,
            post = post,
            accounts = recentContacts,
            user = user,
            blocked = blocked,
            reported = reported,
            canShare = canShare,
            onDismiss = { showActions = false },
            onViewAccount = { target ->
                showActions = false
                onShareTo(target)
            },
            onEdit = {
                showActions = false
                onEdit()
            },
            onReport = {
                showActions = false
                onReport()
            },
            onBlock = { target ->
                showActions = false
                onBlock(target)
            },
            onUnblock = { target ->
                showActions = false
                onUnblock(target)
            },
            onDelete = {
                showActions = false
                onDeletePost { if (it == null) onBack() }
            },
            onAdminAction = { flag ->
                showActions = false
                onFlag(flag)
            },
            onShareCard = {
                showActions = false
                showShareCard = true
            },
            onSheetClosed = {
                showActions = false
                onSheetClosed()
            },
            onContactPick = onSheetContactPick,
            onContactRemove = onSheetContactRemove,
        )

        // The share card editor is reached only from the sheet's 保存卡片 action. It is drawn above
        // the screen and the sheet, and it closes by clearing its own flag.
        if (showShareCard) {
            post?.let { shown ->
                CardStudio(post = shown, onDismiss = { showShareCard = false })
            }
        }

        // The viewer shows only while an index is set and there are images. The page is clamped in
        // case the list shrank after a post change: with index 3 and two images it opens on page
        // 1, labelled "2/2". Closing it clears the index.
        photoViewerIndex?.let { index ->
            if (imageUrls.isNotEmpty()) {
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

/**
 * The article of a post: masthead, title with its gold rule, blocks or body, tags, photos and the
 * shared moment. The card around it is the caller's.
 */
@Composable
private fun DetailBlocks(
    post: CirclePost,
    now: Long,
    user: AccountUser?,
    onCardAuthor: (Long) -> Unit,
    onCardFollow: (AccountUser) -> Unit,
    onPhotoClick: (String) -> Unit,
) {
    // This palette, read from LocalDaymark, colours the title, the rule and the body text.
    val colors = LocalDaymark.current
    Column(Modifier.fillMaxWidth()) {
        // The time label joins the region and the relative time with " · " and drops blank parts.
        // With no region it is just the relative time.
        DetailMasthead(
            item = post.author,
            timeLabel = listOf(
                post.region,
                relative(post.createdAt, now),
            ).filter { it.isNotBlank() }.joinToString(" · "),
            currentUser = user,
            viewCount = post.views,
            pinned = post.pinned,
            onOwnerClick = { onCardAuthor(post.author.id) },
            onFollowClick = { onCardFollow(post.author) },
        )

        // A blank title drops both the title and its gold rule. The content below then uses a
        // smaller top padding.
        if (post.title.isNotBlank()) {
            Text(
                post.title,
                modifier = Modifier.padding(top = 18.dp),
                color = colors.ink0,
                fontFamily = DaymarkFonts.display,
                fontSize = 22.sp,
                lineHeight = 31.sp,
                fontWeight = FontWeight.Medium,
            )
            // 标题下的金色短线
            Box(
                Modifier
                    .padding(top = 11.dp)
                    .size(width = 46.dp, height = 3.dp)
                    .clip(RoundedCornerShape(2.dp))
                    .background(colors.goldFill),
            )
        }

        // Blocks take precedence: the plain body is drawn only when the post has no blocks, so a
        // post never shows both. The top gap is 12dp without a title, otherwise 16dp for blocks
        // and 14dp for body text.
        if (post.hasBlocks) {
            BlockBody(
                blocks = post.blocks,
                images = post.images,
                modifier = Modifier.padding(top = if (post.title.isBlank()) 12.dp else 16.dp),
                blockImages = post.blockImages,
                onImageClick = onPhotoClick,
                fullWidthMode = true,
            )
        } else if (post.body.isNotBlank()) {
            // The body is shown as one Text with no line limit, so a long body makes the article
            // scroll rather than being cut short.
            Text(
                post.body,
                modifier = Modifier.padding(top = if (post.title.isBlank()) 12.dp else 14.dp),
                color = colors.ink0,
                fontSize = 15.sp,
                lineHeight = 27.sp,
            )
        }

        // The tags are drawn in the gold tone, in the order the post lists them.
        if (post.tags.isNotEmpty()) {
            TagChips(
                tags = post.tags,
                modifier = Modifier.padding(top = 12.dp),
                tone = TagTone.Gold,
            )
        }

        // The extra images use the hero layout and report taps through the same onPhotoClick as
        // the block images, so both open the shared viewer.
        if (post.extraImages.isNotEmpty()) {
            PostImages(
                paths = post.extraImages,
                modifier = Modifier.padding(top = 12.dp),
                hero = true,
                onImageClick = onPhotoClick,
            )
        }

        // 纪念事件卡片
        post.event?.let { shared ->
            val event = remember(shared) { shared.toEvent("shared-${post.id}") }
            // Timing is not remembered, so it is recomputed from now on every recomposition. The
            // event is remembered per shared event, with the id "shared-<post id>".
            val eventTiming = TimingCalculator.of(event, now)
            // Loads the card photo from the post's cardPhotoUrl. cardAsCard and cardPhotoBlur then
            // decide whether the photo sits inside the card and whether a scrim goes over it.
            // onClick is null, so the card cannot be tapped.
            val photo = rememberRemotePhoto(post.cardPhotoUrl)
            EventCard(
                event = event,
                timing = eventTiming,
                large = true,
                onClick = null,
                modifier = Modifier.padding(top = 14.dp),
                photo = photo,
                photoInside = shared.cardAsCard,
                scrim = shared.cardPhotoBlur,
            )
        }
    }
}

/** The like, comment and view counters under the article. */
@Composable
private fun PostCountersBar(
    post: CirclePost,
    user: AccountUser?,
    onToggleLike: () -> Unit,
    onToggleFollow: () -> Unit,
    onOpenAccount: () -> Unit,
) {
    // A viewer who is not signed in is sent to the account screen instead of toggling the like.
    // The comment count here is the post's own commentCount, whereas the comment heading counts
    // the loaded list.
    DetailActionBar(
        liked = post.liked,
        likeCount = post.likeCount,
        commentCount = post.commentCount,
        viewCount = post.views,
        onLikeClick = { if (user == null) onOpenAccount() else onToggleLike() },
        modifier = Modifier.padding(top = 10.dp),
    )
}

/**
 * Draws the comment heading, a notice when comments are closed, and the thread. It loads the
 * mention friends again whenever the signed-in user id changes, including on sign-in.
 */
@Composable
private fun CommentsSection(
    totalCount: Int,
    comments: List<CircleComment>?,
    likeCount: Int,
    now: Long,
    user: AccountUser?,
    allowComments: Boolean,
    sortOrder: String?,
    commentComposer: CommentThreadState,
    friends: List<AccountUser>,
    onLoadFriends: () -> Unit,
    onReload: () -> Unit,
    onOpenAccount: () -> Unit,
    onOpenMembership: () -> Unit,
    onOpenProfile: (Long) -> Unit,
    onLikeComment: (Long) -> Unit,
    onReactComment: (Long, String) -> Unit,
    onEditComment: (Long, String, (String?) -> Unit) -> Unit,
    onDeleteComment: (Long, (String?) -> Unit) -> Unit,
    onCommentAction: ((CircleComment) -> Unit)?,
) {
    // The @mention list is the people the viewer follows.
    LaunchedEffect(user?.id) { if (user != null) onLoadFriends() }
    // For example, 12 loaded comments and 3 likes read "12 条 · 3 赞". With 0 likes it reads "12 条".
    // A list that has not loaded yet counts as 0.
    DetailCommentHead(if (likeCount > 0) "$totalCount 条 · $likeCount 赞" else "$totalCount 条")
    // Closing comments adds only this notice. The existing list is still drawn below it.
    if (!allowComments) {
        Text("这条动态关闭了评论", color = LocalDaymark.current.ink3, fontSize = 12.sp, modifier = Modifier.padding(vertical = 8.dp))
    }
    // error is always null here, so the list never shows an error state. A long press does nothing
    // unless the caller supplied onCommentAction.
    CommentList(
        state = commentComposer,
        comments = comments,
        now = now,
        viewer = user,
        // The list is loaded on entry; until it arrives it reads as loading.
        loading = comments == null,
        error = null,
        onReload = onReload,
        onOpenAccount = onOpenAccount,
        onOpenProfile = onOpenProfile,
        onLikeComment = onLikeComment,
        onReactComment = onReactComment,
        onEditComment = onEditComment,
        onDeleteComment = onDeleteComment,
        onLongPressComment = { comment -> onCommentAction?.invoke(comment) },
        sortOrder = sortOrder,
    )
}

/**
 * Passes the post on to one of [contacts]: tap picks, long-press takes a contact off the list,
 * 发送 sends to the picked one.
 */
@OptIn(ExperimentalFoundationApi::class)
@Composable
private fun TransferSheet(
    post: CirclePost?,
    user: AccountUser?,
    contacts: List<AccountUser>,
    sending: Boolean,
    onSend: (AccountUser) -> Unit,
    onContactPick: (AccountUser) -> Unit,
    onContactRemove: (AccountUser) -> Unit,
) {
    // The palette colours the title, the empty hint and the highlight on the picked contact.
    val c = LocalDaymark.current
    // The pick lives only in this composition. It starts empty each time the sheet content is
    // composed again, and it is compared by id, not by object identity.
    var picked by remember { mutableStateOf<AccountUser?>(null) }
    Column(Modifier.fillMaxWidth().padding(horizontal = 12.dp)) {
        // A non-blank title is appended after a full-width colon, so the header reads
        // 转给同伴：<title>. Otherwise it reads 转给同伴 alone. Either way it is cut to one line with an
        // ellipsis.
        Text(
            "转给同伴" + (post?.title?.takeIf { it.isNotBlank() }?.let { "：$it" } ?: ""),
            color = c.ink0, fontSize = 15.sp, fontFamily = DaymarkFonts.display, maxLines = 1, overflow = TextOverflow.Ellipsis,
        )
        Spacer(Modifier.height(12.dp))
        // With no contacts, a signed-out viewer is told to sign in and a signed-in one is told
        // there are no recent contacts. The empty row below still takes its place.
        if (contacts.isEmpty()) {
            Text(if (user == null) "登录后可以转给同伴" else "还没有最近联系人", color = c.ink3, fontSize = 12.sp)
        }
        Row(Modifier.horizontalScroll(rememberScrollState()), horizontalArrangement = Arrangement.spacedBy(14.dp)) {
            // At most the first 8 contacts are shown. A tap both marks the contact locally and
            // reports it through onContactPick. A long press clears the mark only if that same
            // contact was picked, then asks the caller to remove it.
            contacts.take(8).forEach { contact ->
                Column(
                    Modifier.width(52.dp).clip(RoundedCornerShape(12.dp))
                        .background(if (picked?.id == contact.id) c.paper2 else Color.Transparent)
                        .combinedClickable(
                            onClick = {
                                picked = contact
                                onContactPick(contact)
                            },
                            onLongClick = {
                                if (picked?.id == contact.id) picked = null
                                onContactRemove(contact)
                            },
                        )
                        .padding(vertical = 4.dp),
                    horizontalAlignment = Alignment.CenterHorizontally,
                ) {
                    Avatar(contact.avatar, contact.username, 42.dp, official = contact.official)
                    Spacer(Modifier.height(5.dp))
                    Text(contact.username, color = memberInk(contact), fontSize = 10.5.sp, maxLines = 1, overflow = TextOverflow.Ellipsis)
                }
            }
        }
        Spacer(Modifier.height(14.dp))
        // The button stays disabled until a contact is picked and while a send is in flight. Its
        // label names the picked contact, for example "发给 Ann".
        InkButton(
            text = picked?.let { "发给 ${it.username}" } ?: "选一位同伴",
            onClick = { picked?.let(onSend) },
            enabled = picked != null && !sending,
            loading = sending,
            modifier = Modifier.fillMaxWidth(),
        )
    }
}

// Masthead of the post detail screen: the author's avatar, name, badges and id, the follow
// control, and a footer row with the time label, pinned marker and read count.
@Composable
private fun DetailMasthead(
    item: AccountUser,
    timeLabel: String,
    currentUser: AccountUser?,
    viewCount: Int,
    pinned: Boolean,
    onOwnerClick: () -> Unit,
    onFollowClick: () -> Unit,
) {
    // This is the lower-case localDaymark, a different accessor from the LocalDaymark used
    // elsewhere in this file.
    val d = localDaymark.current
    val shape = RoundedCornerShape(16.dp)
    // The card background is a gradient from goldSoft at 32% alpha to paper1, with a goldLine
    // border that matches the footer's divider.
    Column(
        modifier = Modifier.fillMaxWidth().clip(shape)
            .background(Brush.linearGradient(listOf(d.goldSoft.copy(alpha = 0.32f), d.paper1)))
            .border(1.dp, d.goldLine, shape),
    ) {
        Row(
            modifier = Modifier.fillMaxWidth().padding(horizontal = 14.dp, vertical = 13.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // Avatar as its own click target
            val avatarSrc = remember { MutableInteractionSource() }
            // The avatar and the name row each have their own interaction source, so pressing one
            // scales only that one. Both call onOwnerClick.
            Box(Modifier.pressable(avatarSrc, pressedScale = 0.92f, onClick = { onOwnerClick() })) {
                Avatar(item.avatar, item.username, 42.dp, official = item.official)
            }

            Spacer(Modifier.width(11.dp))

            // Name block: name, gender mark and badges in one clickable row, the id below.
            Column(modifier = Modifier.weight(1f)) {
                val nameInteractionSource = remember { MutableInteractionSource() }
                Row(
                    modifier = Modifier.clip(CircleShape)
                        .pressable(nameInteractionSource, pressedScale = 0.97f, onClick = { onOwnerClick() })
                        .padding(vertical = 2.dp),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    Text(
                        item.username, color = d.ink0, fontSize = 16.sp,
                        fontWeight = FontWeight.Medium, fontFamily = DaymarkFonts.display,
                        maxLines = 1, overflow = TextOverflow.Ellipsis,
                    )
                    if (item.gender != Gender.NONE) {
                        Spacer(Modifier.width(5.dp))
                        GenderMark(item.gender, size = 12.dp)
                    }
                    if (item.hasBadge) {
                        Spacer(Modifier.width(6.dp))
                        AccountBadges(account = item, size = 14.sp)
                    }
                }
                Spacer(Modifier.height(4.dp))
                // The raw numeric id is shown in the mono font on one line under the name.
                Text(
                    "ID ${item.id}", color = d.ink2, fontSize = 9.5.sp,
                    fontFamily = DaymarkFonts.mono, maxLines = 1,
                )
            }

            // Follow CTA for non-owners on unlocked accounts
            if (currentUser != null && item.id != currentUser.id && !item.locked) {
                // The pill is shown only to a signed-in viewer looking at someone else's account
                // that is not locked. Signed-out viewers, the author and locked accounts get no
                // pill.
                Spacer(Modifier.width(8.dp))
                FollowPill(following = item.following, onClick = onFollowClick)
            }
        }

        // Meta footer
        Row(
            modifier = Modifier.fillMaxWidth()
                .border(1.dp, d.goldLine.copy(alpha = 0.7f))
                .padding(horizontal = 14.dp, vertical = 7.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Icon(DaymarkIcons.clock, null, Modifier.size(12.dp), tint = d.gold)
            Spacer(Modifier.width(6.dp))
            // 置顶 is appended after the time label when the post is pinned, and blanks are dropped.
            // A pinned post with no time label therefore reads just 置顶.
            Text(
                listOf(timeLabel, if (pinned) "置顶" else "").filter(String::isNotBlank).joinToString(" · "),
                color = d.gold, fontSize = 10.sp, maxLines = 1,
            )
            // The read count appears only when it is positive. Its weight(1f) pushes it to the
            // right edge; without it the footer simply ends after the time text.
            if (viewCount > 0) {
                Text(
                    "阅读 $viewCount", color = d.ink3, fontFamily = DaymarkFonts.mono,
                    fontSize = 10.sp, textAlign = TextAlign.End, modifier = Modifier.weight(1f),
                )
            }
        }
    }
}

// Action bar of a post: the like, comment and view counters shown in one row.
@Composable
private fun DetailActionBar(
    liked: Boolean,
    likeCount: Int,
    commentCount: Int,
    viewCount: Int,
    onLikeClick: () -> Unit,
    modifier: Modifier = Modifier,
) {
    // The palette gives the bar its paper1 background and line border, and switches a cell between
    // accent and ink2.
    val colors = LocalDaymark.current
    val shape = RoundedCornerShape(14.dp)
    // A single interaction source serves every cell built by the stat lambda below.
    val source = remember { MutableInteractionSource() }
    // Each cell has weight 1 and the cells are separated by 1dp dividers. The bar therefore splits
    // evenly into two cells, or into three when there are views.
    Row(
        modifier = modifier
            .fillMaxWidth()
            .clip(shape)
            .background(colors.paper1)
            .border(1.dp, colors.line, shape)
            .padding(vertical = 11.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // One counter cell; it is only pressable when a click handler is given.
        val stat: @Composable (Int, ImageVector, String, Boolean, (() -> Unit)?) -> Unit =
            { weight, icon, count, active, onClick ->
                Row(
                    modifier = Modifier
                        .weight(weight.toFloat())
                        .then(
                            if (onClick != null) {
                                Modifier.pressable(source, 0.94f, onClick = { onClick() })
                            } else {
                                Modifier
                            }
                        ),
                    horizontalArrangement = Arrangement.Center,
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    Icon(
                        imageVector = icon,
                        contentDescription = null,
                        modifier = Modifier.size(18.dp),
                        tint = if (active) colors.accent else colors.ink2,
                    )
                    Spacer(Modifier.width(7.dp))
                    Text(
                        text = count,
                        color = if (active) colors.accent else colors.ink2,
                        fontSize = 11.5.sp,
                        fontFamily = DaymarkFonts.mono,
                    )
                }
            }

        // The like cell is the only clickable one. Its icon switches between filled and outline,
        // and both icon and count take the accent colour while liked.
        stat(
            1,
            if (liked) DaymarkIcons.heartFilled else DaymarkIcons.heart,
            likeCount.toString(),
            liked,
            { onLikeClick() },
        )
        Box(
            Modifier
                .width(1.dp)
                .height(18.dp)
                .background(colors.line)
        )
        // Passing null as the click handler leaves this cell without the pressable modifier, so it
        // shows a number only.
        stat(1, DaymarkIcons.comment, commentCount.toString(), false, null)
        // The divider and the view cell appear together, so a bar with no views has no trailing
        // divider.
        if (viewCount > 0) {
            Box(
                Modifier
                    .width(1.dp)
                    .height(18.dp)
                    .background(colors.line)
            )
            stat(1, DaymarkIcons.eye, viewCount.toString(), false, null)
        }
    }
}

/**
 * The heading of the comment section: a short gold bar, the word 评论, and the passed string
 * right-aligned in the mono font.
 */
@Composable
private fun DetailCommentHead(s: String) {
    val colors = LocalDaymark.current
    Row(
        Modifier
            .fillMaxWidth()
            .padding(top = 20.dp, bottom = 4.dp),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // The 3dp by 15dp bar echoes the gold rule drawn under the article title.
        Box(
            Modifier.size(3.dp, 15.dp).clip(RoundedCornerShape(2.dp)).background(colors.goldFill),
        )
        Spacer(Modifier.width(9.dp))
        Text("评论", color = colors.ink0, fontSize = 16.sp, fontFamily = DaymarkFonts.display)
        // weight(1f) lets the count string take the remaining width and sit right-aligned. A long
        // string is wrapped there rather than pushing 评论 aside.
        Text(
            s,
            modifier = Modifier
                .weight(1f)
                .padding(start = 8.dp),
            color = colors.ink2,
            fontSize = 10.sp,
            fontFamily = DaymarkFonts.mono,
            textAlign = TextAlign.End,
        )
    }
}

// Fades a scrim and slides the detail sheet in and out.
@Composable
private fun DetailSheet(
    visible: Boolean,
    post: CirclePost?,
    accounts: List<AccountUser>,
    user: AccountUser?,
    blocked: Boolean,
    reported: Boolean,
    canShare: Boolean,
    onDismiss: () -> Unit,
    onViewAccount: (AccountUser) -> Unit,
    onEdit: () -> Unit,
    onReport: () -> Unit,
    onBlock: (AccountUser) -> Unit,
    onUnblock: (AccountUser) -> Unit,
    onDelete: () -> Unit,
    onAdminAction: (String) -> Unit,
    onShareCard: () -> Unit,
    onSheetClosed: () -> Unit,
    onContactPick: (AccountUser) -> Unit,
    onContactRemove: (AccountUser) -> Unit,
) {
    // The palette is passed on to DetailSheetContent as an argument and also colours the scrim and
    // the transfer sheet.
    val colors = LocalDaymark.current
    // isAuthor needs both a post and a signed-in user whose id matches the author. A signed-out
    // viewer is therefore never the author.
    val isAuthor = post != null && user != null && user.id == post.author.id
    val canReport = post != null && contentCanReport(user, post.author)
    val canBlock = post != null && contentCanBlock(user, post.author)
    // isMember and isAdmin are false when no one is signed in. isMember only decides whether the
    // edit action carries the lock.
    val isMember = user != null && user.member
    val isAdmin = user != null && user.admin
    // This offset is used only by the action sheet's drag-to-dismiss. The transfer branch does not
    // read it.
    val sheetY = remember { mutableFloatStateOf(0f) }

    // Reset the sheet offset whenever it becomes visible.
    LaunchedEffect(visible) {
        // Without this reset, a sheet dragged partway and then dismissed would reopen at the old
        // offset.
        if (visible) sheetY.floatValue = 0f
    }

    // The scrim and the sheet are animated separately. The scrim just fades, over 160ms in and
    // 140ms out, and tapping anywhere on it dismisses the sheet.
    AnimatedVisibility(
        visible = visible,
        enter = fadeIn(tween(160)),
        exit = fadeOut(tween(140)),
    ) {
        val scrimInteraction = remember { MutableInteractionSource() }
        Box(
            modifier =
                Modifier
                    .fillMaxSize()
                    .background(colors.scrim.copy(alpha = 0.32f))
                    .pressable(scrimInteraction) { onDismiss() },
        )
    }
    // The sheet rises from a full height below on a spring with damping 0.82 and stiffness 520, so
    // it settles with a slight overshoot. It leaves by sliding down over 220ms. It is composed
    // after the scrim, so it is drawn on top of it.
    AnimatedVisibility(
        visible = visible,
        enter =
            slideInVertically(
                animationSpec =
                    spring(
                        dampingRatio = 0.82f,
                        stiffness = 520f,
                    ),
                initialOffsetY = { it },
            ) + fadeIn(tween(140)),
        exit = slideOutVertically(tween(220), targetOffsetY = { it }) + fadeOut(tween(160)),
    ) {
        // This is decided per viewer: the author always gets the action grid, even when canShare
        // is true, and a non-author gets the grid only when sharing is not allowed.
        if (!isAuthor && canShare) {
            // A non-owner who may pass the post on gets the share sheet instead of the actions.
            Box(Modifier.fillMaxSize(), contentAlignment = Alignment.BottomCenter) {
                Column(
                    Modifier
                        .fillMaxWidth()
                        .clip(RoundedCornerShape(topStart = 18.dp, topEnd = 18.dp))
                        .background(colors.paper1)
                        .navigationBarsPadding()
                        .padding(start = 8.dp, end = 8.dp, bottom = 10.dp),
                ) {
                    Box(Modifier.padding(10.dp).size(width = 34.dp, height = 4.dp).clip(RoundedCornerShape(99.dp)).background(colors.line).align(Alignment.CenterHorizontally))
                    // Sending is remembered inside the animated content. Once the exit animation
                    // ends, the content leaves composition, so the next opening starts with
                    // sending false.
                    var sending by remember { mutableStateOf(false) }
                    // On send, onViewAccount hides the sheet and calls onShareTo, and
                    // onSheetClosed then hides it again and reports the closing. Sending stays
                    // true during the exit, so the button cannot fire twice.
                    TransferSheet(
                        post = post,
                        user = user,
                        contacts = accounts,
                        sending = sending,
                        onSend = { target -> sending = true; onViewAccount(target); onSheetClosed() },
                        onContactPick = onContactPick,
                        onContactRemove = onContactRemove,
                    )
                }
            }
        } else {
            // The arguments are positional and several neighbours share a type. isAuthor lands in
            // canDestructive, isMember in canEdit, isAdmin in isCircleAdmin, and onViewAccount in
            // onOpenContact. Reordering either list silently swaps the meanings.
            DetailSheetContent(sheetY, onDismiss, colors, accounts, isAdmin, post, onViewAccount, onShareCard, isAuthor, isMember, onEdit, onDelete, canReport, reported, onReport, canBlock, blocked, onUnblock, onBlock, onAdminAction)
        }
    }
}

/**
 * The action sheet itself: an optional row of recent contacts, a row of post actions, an admin
 * row, and a cancel button. All four dismissal paths call onDismiss.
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
    // BottomCenter alignment in a full-size box pins the sheet to the bottom edge. Space above it
    // is left to the scrim drawn beneath.
    Box(
        modifier = Modifier.fillMaxSize(),
        contentAlignment = Alignment.BottomCenter,
    ) {
        // The whole sheet and the grip both drag the same offset with an 80dp commit distance, so
        // a drag on either moves the sheet identically. graphicsLayer reads the offset, so the
        // sheet follows the finger.
        Column(
            modifier = Modifier
                .dragDownToDismiss(dragOffsetY, commitDistance = 80.dp, onDismiss = onDismiss)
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
                    .dragDownToDismiss(dragOffsetY, commitDistance = 80.dp, onDismiss = onDismiss)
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
                    // At most 8 contacts are shown, in the order given. Tapping one calls
                    // onOpenContact, which closes the sheet and shares the post to that contact.
                    // The interaction source is remembered per user id, so press states do not
                    // move between contacts when the list changes.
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
                // 保存卡片 is disabled without a post. When there is one it opens the share card
                // editor through onShareCard.
                ShareAction(DaymarkIcons.image, "保存卡片", Modifier.weight(1f), enabled = latestPost != null, onClick = onShareCard)
                // Edit and delete appear together. Edit carries the member lock for non-members,
                // whose tap goes on to membership, and delete fires only after an 800ms long press.
                if (canDestructive) {
                    ShareAction(DaymarkIcons.edit, "编辑", Modifier.weight(1f), isPremium = !canEdit, onClick = onEdit)
                    // This onDelete is DetailSheet's: it hides the sheet, then leaves the screen
                    // only if the delete reports a null error.
                    ShareAction(DaymarkIcons.trash, "长按删除", Modifier.weight(1f), holdMillis = 800L, onClick = onDelete)
                }
                if (canReport) {
                    // Once reported, the action reads 已举报 and is disabled, so the same post cannot
                    // be reported twice from here.
                    ShareAction(DaymarkIcons.flag, if (reported) "已举报" else "举报", Modifier.weight(1f), enabled = !reported, onClick = onReport)
                }
                if (canBlock) {
                    // The author is read from the current post at composition. Without a post the
                    // action is disabled, and its click does nothing.
                    val author = latestPost?.author
                    ShareAction(
                        vector = DaymarkIcons.block,
                        text = if (blocked) "取消拉黑" else "拉黑",
                        modifier = Modifier.weight(1f),
                        enabled = author != null,
                        onClick = { author?.let { if (blocked) onUnblock(it) else onBlock(it) } },
                    )
                }
            }
            
            // The admin row needs both admin rights and a post. Each button sends a fixed key
            // ("pin", "feature" or "hot"). Its label reads the post's current flag, so the same
            // key both sets and clears it.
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
            // The cancel button calls the same onDismiss as the scrim and the drag, so all three
            // close the sheet the same way.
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

// A tinted icon and label. With holdMillis set, holding it fills the background
// for that long and then fires onClick; otherwise a plain press fires onClick.
@Composable
private fun ShareAction(
    vector: ImageVector,
    text: String,
    modifier: Modifier = Modifier,
    enabled: Boolean = true,
    isPremium: Boolean = false,
    holdMillis: Long? = null,
    onClick: () -> Unit,
) {
    // The palette supplies the card, border and fill colours and the three tint targets.
    val colors = LocalDaymark.current
    val interaction = remember { MutableInteractionSource() }
    // The tick is played once when a hold starts, before the fill begins. It is not played when
    // the held action fires.
    val tick = rememberSoftTick()
    val shape = RoundedCornerShape(18.dp)
    // The fill runs from 0 to 1 and sets how much of the card's height the accent tint covers from
    // the bottom. At 0 it is not drawn at all.
    val fillProgress = remember { Animatable(0f) }
    // True while the finger is down on a hold action. The effect below restarts on every change of
    // this flag.
    val fillHolding = androidx.compose.runtime.remember { androidx.compose.runtime.mutableStateOf(false) }
    // The tint goes to ink3 when disabled, to accent while held, and to ink0 otherwise, fading
    // over 140ms. Disabled wins over held.
    val animatedIconTint by animateColorAsState(
        targetValue = when {
            !enabled -> colors.ink3
            fillHolding.value -> colors.accent
            else -> colors.ink0
        },
        animationSpec = tween(durationMillis = 140),
        label = "shareActionTint",
    )
    // Keyed on the flag and on holdMillis. Every press, release or firing restarts it, and a
    // restart cancels the running delay together with the fill animation launched inside it.
    LaunchedEffect(fillHolding.value, holdMillis) {
        // Plain-tap actions have no holdMillis, so this effect does nothing for them.
        val duration = holdMillis ?: return@LaunchedEffect
        // On release or after firing, the fill snaps straight back to 0 without animating.
        if (!fillHolding.value) {
            fillProgress.snapTo(0f)
            return@LaunchedEffect
        }
        // The fill runs in a child coroutine so that the delay below can time the hold on its own.
        // Both use the same duration, with linear easing: with holdMillis 800 the fill covers half
        // the height at 400ms.
        val animation = launch {
            fillProgress.animateTo(
                targetValue = 1f,
                animationSpec = tween(durationMillis = duration.toInt(), easing = LinearEasing),
            )
        }
        // Releasing before this delay ends clears the flag, which restarts the effect and cancels
        // it here. A hold released at 500ms of 800 therefore fires nothing.
        delay(duration)
        animation.cancel()
        // Clearing the flag restarts the effect on the next recomposition, which snaps the fill to
        // 0 and readies the button for another hold. onClick still runs in this pass. A finger
        // that stays down fires only once.
        fillHolding.value = false
        onClick()
    }
    val gestureModifier = if (holdMillis != null) {
        // Keyed on enabled, so the detector restarts when enabled changes and the check inside
        // always sees the current value. A disabled hold action ignores presses and plays no tick.
        Modifier.pointerInput(enabled) {
            detectTapGestures(
                onPress = {
                    if (enabled) {
                        tick()
                        fillHolding.value = true
                        // Suspends until the finger lifts or the gesture is cancelled. Either way
                        // the flag is then cleared.
                        tryAwaitRelease()
                        fillHolding.value = false
                    }
                },
            )
        }
    } else {
        // Actions without holdMillis use the plain pressable with a 0.97 press scale, and fire on
        // an ordinary tap.
        Modifier.pressable(
            interaction,
            pressedScale = 0.97f,
            enabled = enabled,
            onClick = onClick,
        )
    }
    Box(
        modifier = modifier
            .clip(shape)
            .background(colors.paper1)
            .border(1.dp, colors.line, shape)
            .then(gestureModifier),
    ) {
        // The fill is drawn only for hold actions and only once it has moved off 0. It sits behind
        // the icon and label and grows upward from the bottom edge.
        if (holdMillis != null && fillProgress.value > 0f) {
            Box(modifier = Modifier.matchParentSize()) {
                Box(
                    modifier = Modifier
                        .align(Alignment.BottomCenter)
                        .fillMaxWidth()
                        .fillMaxHeight(fillProgress.value)
                        .background(colors.accentSoft),
                )
            }
        }
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .padding(horizontal = 4.dp, vertical = 16.dp),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                Icon(
                    imageVector = vector,
                    contentDescription = null,
                    modifier = Modifier.size(18.dp),
                    tint = animatedIconTint,
                )
                // isPremium adds a small gold lock after the icon. It changes nothing about the
                // press handling.
                if (isPremium) {
                    Spacer(Modifier.width(3.dp))
                    Icon(
                        imageVector = DaymarkIcons.lock,
                        contentDescription = "会员权益",
                        modifier = Modifier.size(12.dp),
                        tint = colors.gold,
                    )
                }
            }
            Spacer(Modifier.height(8.dp))
            Text(
                text = text,
                color = animatedIconTint,
                fontSize = 12.sp,
                overflow = TextOverflow.Ellipsis,
                maxLines = 1,
            )
        }
    }
}

// Small state helpers used by the share action and the post detail screen.

private fun MutableState<Boolean>.isShareChecked(): Boolean = value

/**
 * Each helper below only reads or writes the value of the state it extends.
 */
private fun MutableState<Boolean>.setShareChecked(shared: Boolean) {
    value = shared
}

/**
 * Writing null here sets the state to no index.
 */
private fun MutableState<Int?>.setSelectedIndex(index: Int?) {
    value = index
}

/**
 * Reads the current value of a read-only Boolean state.
 */
private fun State<Boolean>.isFlagSet(): Boolean = value

/**
 * Reads the current colour held by the state.
 */
private fun State<Color>.shareTint(): Color = value
