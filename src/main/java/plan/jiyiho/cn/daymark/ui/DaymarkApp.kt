@file:OptIn(ExperimentalSharedTransitionApi::class)

package plan.jiyiho.cn.daymark.ui

import android.content.res.Configuration
import androidx.activity.compose.BackHandler
import androidx.compose.animation.BoundsTransform
import androidx.compose.animation.EnterTransition
import androidx.compose.animation.ExitTransition
import androidx.compose.animation.ExperimentalSharedTransitionApi
import androidx.compose.animation.SharedTransitionLayout
import androidx.compose.animation.animateColorAsState
import androidx.compose.animation.core.CubicBezierEasing
import androidx.compose.animation.core.tween
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.foundation.ScrollState
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.layout.widthIn
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.platform.LocalConfiguration
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalUriHandler
import androidx.compose.ui.unit.dp
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.compose.LifecycleResumeEffect
import androidx.lifecycle.compose.LocalLifecycleOwner
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.lifecycle.repeatOnLifecycle
import kotlinx.coroutines.launch
import plan.jiyiho.cn.daymark.data.TemplateCatalog
import plan.jiyiho.cn.daymark.domain.AccountUser
import plan.jiyiho.cn.daymark.domain.CircleComment
import plan.jiyiho.cn.daymark.domain.CirclePost
import plan.jiyiho.cn.daymark.domain.Template
import plan.jiyiho.cn.daymark.ui.activity.CelebrateDialog
import plan.jiyiho.cn.daymark.ui.components.BlockConfirmSheet
import plan.jiyiho.cn.daymark.ui.components.BottomNav
import plan.jiyiho.cn.daymark.ui.components.ContentActionSheet
import plan.jiyiho.cn.daymark.ui.components.LocalRevealPoint
import plan.jiyiho.cn.daymark.ui.components.MessageBannerHost
import plan.jiyiho.cn.daymark.ui.components.ReportSheet
import plan.jiyiho.cn.daymark.ui.components.Tab
import plan.jiyiho.cn.daymark.ui.components.contentCanBlock
import plan.jiyiho.cn.daymark.ui.components.contentCanReport
import plan.jiyiho.cn.daymark.ui.components.eventCanvasColor
import plan.jiyiho.cn.daymark.ui.theme.LocalDaymark
import plan.jiyiho.cn.daymark.ui.update.ForcedUpdateDialog
import plan.jiyiho.cn.daymark.ui.update.UpdateController
import plan.jiyiho.cn.daymark.ui.update.UpdateSheet

/** 展开过渡时长（毫秒）。 */
private const val REVEAL_MS = 420

/** 容器过渡（共享容器 bounds）的曲线。 */
private val ContainerEasing = CubicBezierEasing(0.16f, 1f, 0.3f, 1f)

/** 共享容器入场的 bounds 过渡。 */
private val SharedEnterBounds: BoundsTransform = BoundsTransform { _, _ ->
    tween(durationMillis = 420, easing = ContainerEasing)
}

/** 共享容器出场：略快于入场。 */
private val SharedExitBounds: BoundsTransform = BoundsTransform { _, _ ->
    tween(durationMillis = 320, easing = ContainerEasing)
}

/**
 * Starts 60 ms late and ends at 240 ms, inside the 320–420 ms bounds transitions.
 */
private val SharedFlyEnter: EnterTransition =
    fadeIn(tween(durationMillis = 180, delayMillis = 60))

private val SharedFlyExit: ExitTransition =
    fadeOut(tween(durationMillis = 180))

@Composable
internal fun DaymarkApp(viewModel: DaymarkViewModel) {
    val colors = LocalDaymark.current
    val context = LocalContext.current
    val events by viewModel.events.collectAsStateWithLifecycle()
    val manualSort by viewModel.manualSort.collectAsStateWithLifecycle()
    val loading by viewModel.loading.collectAsStateWithLifecycle()
    val loadError by viewModel.error.collectAsStateWithLifecycle()
    val theme by viewModel.theme.collectAsStateWithLifecycle()
    val reminderSound by viewModel.reminderSound.collectAsStateWithLifecycle()
    val remindAdvance by viewModel.reminderDefaultAdvance.collectAsStateWithLifecycle()
    val media by viewModel.media.collectAsStateWithLifecycle()
    val account by viewModel.account.collectAsStateWithLifecycle()
    val membership by viewModel.membership.collectAsStateWithLifecycle()
    val membershipLoading by viewModel.membershipLoading.collectAsStateWithLifecycle()
    val feedScope by viewModel.feedScope.collectAsStateWithLifecycle()
    val feedPage by viewModel.feed.collectAsStateWithLifecycle()
    val postIndex by viewModel.postIndex.collectAsStateWithLifecycle()
    val userDir by viewModel.profiles.collectAsStateWithLifecycle()
    val friends by viewModel.friends.collectAsStateWithLifecycle()
    val relations by viewModel.relations.collectAsStateWithLifecycle()
    val recentContacts by viewModel.recentContacts.collectAsStateWithLifecycle()
    val comments by viewModel.comments.collectAsStateWithLifecycle()
    val commentsLoading by viewModel.commentsLoading.collectAsStateWithLifecycle()
    val commentsError by viewModel.commentsError.collectAsStateWithLifecycle()
    val conversations by viewModel.conversations.collectAsStateWithLifecycle()
    val conversationsLoading by viewModel.conversationsLoading.collectAsStateWithLifecycle()
    val conversationsError by viewModel.conversationsError.collectAsStateWithLifecycle()
    val unreadTotal by viewModel.unreadTotal.collectAsStateWithLifecycle()
    val incomingBanner by viewModel.incomingBanner.collectAsStateWithLifecycle()
    val noticeSummary by viewModel.noticeSummary.collectAsStateWithLifecycle()
    val interactionSummary by viewModel.interactionSummary.collectAsStateWithLifecycle()
    val interactions by viewModel.interactions.collectAsStateWithLifecycle()
    val interactionsLoading by viewModel.interactionsLoading.collectAsStateWithLifecycle()
    val interactionsError by viewModel.interactionsError.collectAsStateWithLifecycle()
    val notices by viewModel.notices.collectAsStateWithLifecycle()
    val noticesLoading by viewModel.noticesLoading.collectAsStateWithLifecycle()
    val noticesError by viewModel.noticesError.collectAsStateWithLifecycle()
    val activityState by viewModel.activityState.collectAsStateWithLifecycle()
    val activityLoading by viewModel.activityLoading.collectAsStateWithLifecycle()
    val chats by viewModel.chats.collectAsStateWithLifecycle()
    val chatSearch by viewModel.chatSearch.collectAsStateWithLifecycle()
    val chatBgs by viewModel.localChatBgs.collectAsStateWithLifecycle()
    val pendingShare by viewModel.stagedShare.collectAsStateWithLifecycle()
    val publishImages by viewModel.publishImages.collectAsStateWithLifecycle()
    val widgetCount by viewModel.widgetCount.collectAsStateWithLifecycle()
    val widgetSlots by viewModel.widgetSlots.collectAsStateWithLifecycle()
    val openEventId by viewModel.openEvent.collectAsStateWithLifecycle()
    val resetHome by viewModel.resetHome.collectAsStateWithLifecycle()
    val blockedUsers by viewModel.blockedUsers.collectAsStateWithLifecycle()
    val blockedFailed by viewModel.blockedFailed.collectAsStateWithLifecycle()
    val reportedTargets by viewModel.reportedTargets.collectAsStateWithLifecycle()
    val officialTemplates by viewModel.officialTemplates.collectAsStateWithLifecycle()
    // 远程官方模板优先，内置模板中未被远程覆盖的补在后面。
    val officialList = remember(officialTemplates) {
        val builtIn = TemplateCatalog.all(context)
        if (officialTemplates.isEmpty()) builtIn
        else {
            // A set of remote ids for the filter. Example: remote [a, b] and built-in [a, c] give
            // [a(remote), b, c].
            val remoteIds = officialTemplates.mapTo(HashSet()) { it.id }
            officialTemplates + builtIn.filterNot { it.id in remoteIds }
        }
    }
    var section by remember { mutableStateOf("general") }
    // 正在新建的本地草稿模板，排在模板列表最前。
    var draft by remember { mutableStateOf<Template?>(null) }
    val draftValue = draft
    val marketList by viewModel.marketTemplates.collectAsStateWithLifecycle()
    // 草稿 + 官方 + 市场模板，按 id 去重。
    val templates = remember(officialList, draftValue, marketList) {
        buildList {
            listOfNotNull(draftValue).forEach { add(it) }
            addAll(officialList)
            addAll(marketList)
        }
            .distinctBy { it.id }
    }
    val blockedIds = remember(blockedUsers) { blockedUsers.map { it.id }.toSet() }
    // 内容操作菜单当前指向的动态 / 评论。
    var reportPost by remember { mutableStateOf<CirclePost?>(null) }
    var reportComment by remember { mutableStateOf<CircleComment?>(null) }
    // 举报目标（targetType, targetId）。
    var reportTarget by remember { mutableStateOf<Pair<String, Long>?>(null) }
    // 待确认拉黑的用户。
    var blockTarget by remember { mutableStateOf<AccountUser?>(null) }
    // 举报 / 拉黑提交中，期间不可关闭面板。
    var governanceBusy by remember { mutableStateOf(false) }
    var toast by remember { mutableStateOf<String?>(null) }
    val scope = rememberCoroutineScope()
    val update = remember { UpdateController(context.applicationContext, scope) }
    // 事件 id → 背景图。
    val backdrops = remember(media) {
        // If one event has several backdrops, associateBy keeps the last one.
        media.values.filter { it.kind == "backdrop" }.associateBy { it.eventId }
    }
    val windowClass = rememberWindowClass()
    val loginDevices = viewModel.loginDevices.collectAsStateWithLifecycle().value
    val loginDeviceCount = loginDevices.devices.size
    val stack = remember { mutableStateListOf<Screen>(Screen.Home) }
    val scrollState = remember { ScrollState(0) }
    var columns by remember { mutableStateOf(3) }
    var listFilter by remember { mutableStateOf("all") }
    var selection by remember { mutableStateOf<String?>(null) }
    var templateSource by remember { mutableStateOf("official") }
    var expanded by remember { mutableStateOf(false) }
    var pendingTarget by remember { mutableStateOf<String?>(null) }
    var savedDetailId by remember { mutableStateOf<String?>(null) }
    // 庆祝弹窗内容（null=未开）。
    var celebrate by remember { mutableStateOf<Pair<String, Boolean>?>(null) }
    val uriHandler = LocalUriHandler.current
    // 导航动画方向。
    var motion by remember { mutableStateOf(NavMotion.Tab) }
    val revealPoint = remember { mutableStateOf<Offset?>(null) }
    var leaving by remember { mutableStateOf<Screen?>(null) }
    var leavingOrigin by remember { mutableStateOf<Offset?>(null) }
    // 每层画面的展开起点，与 stack 同步。
    val revealOrigins = remember { mutableStateListOf<Offset?>(null) }
    // Falls back to Home if the stack is ever empty.
    val current = stack.lastOrNull() ?: Screen.Home
    val detail = current is Screen.Detail
    // 横屏详情页铺满宽度且不留状态栏边距。
    val landscapeDetail = if (detail) {
        LocalConfiguration.current.orientation == Configuration.ORIENTATION_LANDSCAPE
    } else {
        false
    }
    val editor: Screen.Editor? = current as? Screen.Editor
    // Null when no editor is open, the event id is null or unknown, or the event has no template.
    // Keying the effect on this id runs recovery once per distinct template.
    val editorTemplateId = editor?.eventId?.let { id -> events.firstOrNull { it.id == id }?.templateId }
    LaunchedEffect(editorTemplateId) {
        if (editorTemplateId != null) {
            viewModel.recoverMarketTemplate(editorTemplateId)
        }
    }
    val tab = when (current) {
        Screen.Home -> Tab.HOME
        Screen.Templates -> Tab.TEMPLATES
        Screen.Circle -> Tab.CIRCLE
        Screen.Settings -> Tab.SETTINGS
        else -> null
    }
    val canvasEvent = when {
        detail -> events.firstOrNull { it.id == current.eventId }
        current is Screen.Poster -> events.firstOrNull { it.id == current.eventId }
        current is Screen.RearCast -> events.firstOrNull { it.id == current.eventId }
        else -> null
    }
    // Detail, poster and rear-cast screens take the event's canvas colour. A missing event falls
    // back to paper0.
    val pageColor = if (canvasEvent != null) eventCanvasColor(canvasEvent, colors) else colors.paper0
    // Colour changes crossfade over 240 ms instead of jumping when entering or leaving an event
    // screen.
    val pageBackground by animateColorAsState(pageColor, tween(durationMillis = 240), label = "pageBackground")
    val reducedMotion = rememberReducedMotion()
    val myId = account?.id
    val menuAuthor = reportPost?.author ?: reportComment?.author
    // If both a post and a comment are set, the post wins for both author and target.
    val menuTarget = reportPost?.let { "post" to it.id } ?: reportComment?.let { "comment" to it.id }
    // Only posts can be owned here. False when signed out, because myId is null.
    val ownPost = myId != null && reportPost?.author?.id == myId

    fun closeMenu() {
        reportPost = null
        reportComment = null
    }

    fun unblock(userId: Long) {
        viewModel.unblockUser(userId)
    }

    fun goTab(target: Screen) {
        leaving = null
        leavingOrigin = null
        motion = NavMotion.Tab
        // stack and revealOrigins are reset together: one screen, one null origin.
        stack.clear()
        stack.add(target)
        revealOrigins.clear()
        revealOrigins.add(null)
    }

    fun pop() {
        // The root screen is never popped. At size 1 the stack handler is also disabled, so system
        // back goes on to the activity.
        if (stack.size <= 1) return
        // Captured before the removal below, while current is still the top screen. With reduced
        // motion no leaving overlay or origin is kept.
        leaving = if (reducedMotion) null else current
        leavingOrigin = if (reducedMotion) null else revealOrigins.lastOrNull()
        motion = NavMotion.Back
        stack.removeAt(stack.lastIndex)
        // revealOrigins always keeps its first entry, the null origin of the root, so it stays
        // index-aligned with stack.
        if (revealOrigins.size > 1) revealOrigins.removeAt(revealOrigins.lastIndex)
    }

    LaunchedEffect(current) {
        // Entering a chat dismisses any incoming message banner.
        if (current is Screen.Chat) viewModel.dismissBanner()
    }
    BackHandler(enabled = stack.size > 1) { pop() }
    // Back handlers registered later take precedence. The forced-update and update-sheet handlers
    // below win over this one, and this one wins over the stack pop, so an open sheet closes
    // before any screen is popped.
    BackHandler(enabled = menuTarget != null || reportTarget != null || blockTarget != null) {
        closeMenu()
        reportTarget = null
        blockTarget = null
    }
    // 强制更新期间拦截返回键。
    BackHandler(enabled = update.forcedOpen) {}
    // Disabled while the forced dialog is open, leaving the empty handler above to take the press.
    BackHandler(enabled = update.sheetOpen && !update.forcedOpen) { update.closeSheet() }

    Box(Modifier.fillMaxSize().background(pageBackground)) {
        Box(
            Modifier
                .fillMaxHeight()
                .fillMaxWidth()
                .then(if (landscapeDetail) Modifier else Modifier.widthIn(max = windowClass.contentMaxWidth))
                .align(Alignment.TopCenter)
                .then(if (!landscapeDetail) Modifier.statusBarsPadding() else Modifier),
        ) {
            CompositionLocalProvider(LocalRevealPoint provides revealPoint) {
                SharedTransitionLayout {
                }
            }
        }
        if (tab != null) {
            BottomNav(
                tab,
                { target ->
                    if (current != screen(target)) {
                        goTab(screen(target))
                    }
                },
                unreadTotal,
                Modifier
                    .align(Alignment.BottomCenter)
                    .navigationBarsPadding()
                    .padding(bottom = 18.dp),
            )
        }
        MessageBannerHost(
            incomingBanner,
            current == Screen.Messages,
            viewModel::dismissBanner,
            { banner ->
                viewModel.dismissBanner()
                motion = NavMotion.Forward
                // Opening a banner pushes the chat on top of the current stack instead of
                // switching tabs.
                stack.add(Screen.Chat(banner.peerId))
            },
            Modifier
                .align(Alignment.TopCenter)
                .statusBarsPadding()
                .padding(start = 10.dp, top = 10.dp, end = 10.dp)
                .widthIn(max = 520.dp)
                .fillMaxWidth(),
        )
        ContentActionSheet(
            menuTarget != null,
            contentCanReport(account, menuAuthor),
            menuTarget != null && reportedTargets.contains("${menuTarget.first}:${menuTarget.second}"),
            contentCanBlock(account, menuAuthor),
            menuAuthor != null && blockedIds.contains(menuAuthor.id),
            "拉黑 ${menuAuthor?.username.orEmpty()}",
            ownPost,
            onReport = {
                if (menuTarget != null) reportTarget = menuTarget
            },
            onBlock = {
                if (menuAuthor != null) blockTarget = menuAuthor
            },
            onUnblock = {
                if (menuAuthor != null) unblock(menuAuthor.id)
            },
            onDelete = {
                val post = reportPost
                reportPost = null
                if (post != null) viewModel.deletePost(post.id)
            },
            onDismiss = { closeMenu() },
        )
        ReportSheet(
            reportTarget != null,
            when (reportTarget?.first) {
                "comment" -> "举报这条评论"
                "user" -> "举报这段私信"
                else -> "举报这条动态"
            },
            governanceBusy,
            {
                // Dismissal is ignored while a report or block is being submitted.
                if (!governanceBusy) reportTarget = null
            },
            { reason, detailText, onResult ->
                val target = reportTarget
                // Busy is set before the launch, so the dismiss callback ignores closing while the
                // request runs. On failure the sheet stays open with the same target so it can be
                // resubmitted. onResult receives the outcome either way.
                if (target != null) {
                    governanceBusy = true
                    scope.launch {
                        val ok = viewModel.report(target.first, target.second, reason, detailText)
                        governanceBusy = false
                        onResult(ok)
                        if (ok) reportTarget = null
                    }
                }
            },
        )
        BlockConfirmSheet(
            blockTarget != null,
            blockTarget?.username.orEmpty(),
            governanceBusy,
            {
                if (!governanceBusy) blockTarget = null
            },
            {
                val target = blockTarget
                if (target != null) {
                    // Blocking does not set governanceBusy. The sheet closes right after the call
                    // is issued.
                    viewModel.blockUser(target)
                    blockTarget = null
                }
            },
        )
        UpdateSheet(
            update.sheetOpen,
            update.phase,
            update.release,
            update.progress,
            update.received,
            update.installedName,
            update::download,
            update::cancelDownload,
            update::install,
            update::retry,
            update::closeSheet,
        )
        // Shown only once release details are known, even if forcedOpen is already set.
        ForcedUpdateDialog(
            update.forcedOpen && update.release != null,
            update.phase,
            update.release,
            update.progress,
            update.received,
            update::download,
            update::cancelDownload,
            update::install,
            update::openInBrowser,
        )
        celebrate?.let { (title, milestone) ->
            CelebrateDialog(title, milestone) { celebrate = null }
        }
    }

    LaunchedEffect(Unit) { update.checkOnLaunch() }

    // Syncs on every resume. Changing account id restarts the effect, which syncs again for the
    // new account.
    LifecycleResumeEffect(account?.id) {
        viewModel.syncNow()
        onPauseOrDispose { }
    }

    val lifecycleOwner = LocalLifecycleOwner.current
    // Restarted when the account changes. Nothing runs while signed out.
    LaunchedEffect(account?.id) {
        if (account == null) return@LaunchedEffect
        viewModel.refreshConversations()
        // Refreshes again each time the lifecycle comes back to RESUMED, and stops while paused.
        lifecycleOwner.repeatOnLifecycle(Lifecycle.State.RESUMED) {
            viewModel.refreshConversations()
        }
    }

    LaunchedEffect(Unit) {
        // stack starts with Home, so this only matters if it was emptied before the first
        // composition finished.
        if (stack.isEmpty()) stack.add(Screen.Home)
    }

    // 外部请求打开某事件：事件已载入则直达详情；载入结束仍找不到则丢弃请求。
    LaunchedEffect(openEventId, events, loading, loadError) {
        val id = openEventId ?: return@LaunchedEffect
        // Rebuilds the stack as Home → Detail so that back from the detail lands on Home, not on
        // whatever screen was open.
        if (events.any { it.id == id }) {
            motion = NavMotion.Forward
            stack.clear()
            stack.add(Screen.Home)
            stack.add(Screen.Detail(id))
            viewModel.consumeOpenEvent()
            return@LaunchedEffect
        }
        // Loading is done and the id is still missing, so the event does not exist and the request
        // is consumed instead of waiting forever.
        if (!loading && loadError == null) {
            viewModel.consumeOpenEvent()
        }
    }

    // The flag is consumed after the reset, so the same request cannot clear the stack twice.
    LaunchedEffect(resetHome) {
        if (!resetHome) return@LaunchedEffect
        motion = NavMotion.Back
        stack.clear()
        stack.add(Screen.Home)
        viewModel.consumeResetHome()
    }

    // 记住的详情页在事件载入后恢复。
    LaunchedEffect(savedDetailId, events) {
        // Unlike the external open request, a remembered id is never dropped. It waits until the
        // event appears in events.
        val id = savedDetailId ?: return@LaunchedEffect
        if (events.any { it.id == id }) {
            // Cleared before navigating so a later change to events cannot push the same detail
            // again.
            savedDetailId = null
            motion = NavMotion.Forward
            stack.clear()
            stack.add(Screen.Home)
            stack.add(Screen.Detail(id))
        }
    }
}
