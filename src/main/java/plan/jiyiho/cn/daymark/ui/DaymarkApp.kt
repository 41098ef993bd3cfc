/*
 * Hosts the app's single Compose root: it collects every view-model flow, keeps a back stack of
 * Screen values with a parallel list of reveal origins, and renders the top entry through an
 * AnimatedContent inside a SharedTransitionLayout. Navigation goes through pushScreen, popScreen,
 * goTab and popToHome, which change the stack, the origin list, the entering and leaving origins
 * and the NavMotion together, so the transition spec can pick a circular reveal, a shrink, a
 * shared-bounds morph or a slide. Overlays are drawn above the routed screen in the outer Box: the
 * bottom nav, the message banner, the content, report and block sheets, the update sheet and
 * dialog, and the celebration. Launched effects at the end handle sync, live polling, external
 * open-event requests, reset-to-home requests and reopening a just-saved event.
 */
@file:OptIn(ExperimentalSharedTransitionApi::class)

package plan.jiyiho.cn.daymark.ui

import android.appwidget.AppWidgetManager
import android.content.ComponentName
import android.content.Intent
import android.content.Context
import android.content.res.Configuration
import android.widget.Toast
import androidx.activity.compose.BackHandler
import androidx.compose.animation.AnimatedContent
import androidx.compose.animation.AnimatedContentScope
import androidx.compose.animation.AnimatedContentTransitionScope
import androidx.compose.animation.BoundsTransform
import androidx.compose.animation.ContentTransform
import androidx.compose.animation.EnterExitState
import androidx.compose.animation.EnterTransition
import androidx.compose.animation.ExitTransition
import androidx.compose.animation.ExperimentalSharedTransitionApi
import androidx.compose.animation.SharedTransitionLayout
import androidx.compose.animation.SharedTransitionScope
import androidx.compose.animation.animateColorAsState
import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D
import androidx.compose.animation.core.CubicBezierEasing
import androidx.compose.animation.core.TweenSpec
import androidx.compose.animation.core.tween
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.scaleIn
import androidx.compose.animation.slideInHorizontally
import androidx.compose.animation.slideOutHorizontally
import androidx.compose.animation.slideOutVertically
import androidx.compose.animation.togetherWith
import androidx.compose.foundation.ScrollState
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.layout.widthIn
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.DisposableEffectScope
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.setValue
import androidx.compose.runtime.snapshotFlow
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.drawWithContent
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.graphics.ClipOp
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.TransformOrigin
import androidx.compose.ui.graphics.drawscope.ContentDrawScope
import androidx.compose.ui.graphics.drawscope.clipPath
import androidx.compose.ui.layout.LayoutCoordinates
import androidx.compose.ui.layout.onGloballyPositioned
import androidx.compose.ui.platform.LocalConfiguration
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalUriHandler
import androidx.compose.ui.platform.UriHandler
import androidx.compose.ui.unit.dp
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.compose.LifecycleResumeEffect
import androidx.lifecycle.compose.LocalLifecycleOwner
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.lifecycle.repeatOnLifecycle
import java.io.File
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.launch
import kotlin.math.hypot
import plan.jiyiho.cn.daymark.data.MediaFiles
import plan.jiyiho.cn.daymark.data.TemplateCatalog
import plan.jiyiho.cn.daymark.data.account.AccountStore
import plan.jiyiho.cn.daymark.data.account.ActivityState
import plan.jiyiho.cn.daymark.domain.AccountUser
import plan.jiyiho.cn.daymark.domain.ChatThreadPrefs
import plan.jiyiho.cn.daymark.domain.CircleComment
import plan.jiyiho.cn.daymark.domain.CirclePost
import plan.jiyiho.cn.daymark.domain.DaymarkEvent
import plan.jiyiho.cn.daymark.domain.IncomingBanner
import plan.jiyiho.cn.daymark.domain.InteractionItem
import plan.jiyiho.cn.daymark.domain.SystemNotice
import plan.jiyiho.cn.daymark.domain.LoginDevice
import plan.jiyiho.cn.daymark.domain.MarketTemplate
import plan.jiyiho.cn.daymark.ui.activity.ActivityScreen
import plan.jiyiho.cn.daymark.ui.activity.CelebrateDialog
import plan.jiyiho.cn.daymark.ui.activity.TasksScreen
import plan.jiyiho.cn.daymark.ui.mp.MpScreen
import plan.jiyiho.cn.daymark.ui.market.TemplateConfigScreen
import plan.jiyiho.cn.daymark.ui.market.TemplateDetailScreen
import plan.jiyiho.cn.daymark.ui.market.TemplateMineScreen
import plan.jiyiho.cn.daymark.ui.market.TemplatePublishDraft
import plan.jiyiho.cn.daymark.ui.market.TemplatePublishScreen
import plan.jiyiho.cn.daymark.ui.components.BlockConfirmSheet
import plan.jiyiho.cn.daymark.ui.components.BottomNav
import plan.jiyiho.cn.daymark.ui.components.ContentActionSheet
import plan.jiyiho.cn.daymark.ui.components.EmptyState
import plan.jiyiho.cn.daymark.ui.components.LocalRevealPoint
import plan.jiyiho.cn.daymark.ui.components.MessageBannerHost
import plan.jiyiho.cn.daymark.ui.components.ReportSheet
import plan.jiyiho.cn.daymark.ui.components.Tab
import plan.jiyiho.cn.daymark.ui.components.contentCanBlock
import plan.jiyiho.cn.daymark.ui.components.contentCanReport
import plan.jiyiho.cn.daymark.ui.components.eventCanvasColor
import plan.jiyiho.cn.daymark.ui.screens.DetailScreen
import plan.jiyiho.cn.daymark.ui.screens.EditorScreen
import plan.jiyiho.cn.daymark.ui.screens.AboutChip
import plan.jiyiho.cn.daymark.ui.screens.AccountScreen
import plan.jiyiho.cn.daymark.ui.screens.HomeScreen
import plan.jiyiho.cn.daymark.ui.screens.InteractionsScreen
import plan.jiyiho.cn.daymark.ui.screens.MessagesScreen
import plan.jiyiho.cn.daymark.ui.screens.NoticesScreen
import plan.jiyiho.cn.daymark.ui.screens.PadPane
import plan.jiyiho.cn.daymark.ui.screens.CircleScreen
import plan.jiyiho.cn.daymark.ui.screens.ChatInfoRail
import plan.jiyiho.cn.daymark.ui.screens.ChatInfoScreen
import plan.jiyiho.cn.daymark.ui.screens.ChatScreen
import plan.jiyiho.cn.daymark.ui.screens.PostDetailScreen
import plan.jiyiho.cn.daymark.ui.screens.RelationsScreen
import plan.jiyiho.cn.daymark.ui.screens.PostLayoutScreen
import plan.jiyiho.cn.daymark.ui.screens.PublishScreen
import plan.jiyiho.cn.daymark.ui.screens.UserProfileScreen
import plan.jiyiho.cn.daymark.ui.screens.LoginDevicesScreen
import plan.jiyiho.cn.daymark.ui.screens.MembershipScreen
import plan.jiyiho.cn.daymark.ui.screens.PrefSections
import plan.jiyiho.cn.daymark.ui.screens.PreferenceScreen
import plan.jiyiho.cn.daymark.ui.screens.PreferenceSectionScreen
import plan.jiyiho.cn.daymark.ui.screens.PreferencesData
import plan.jiyiho.cn.daymark.ui.screens.SettingsScreen
import plan.jiyiho.cn.daymark.ui.screens.PosterScreen
import plan.jiyiho.cn.daymark.ui.screens.TemplatesScreen
import plan.jiyiho.cn.daymark.ui.screens.RearCastScreen
import plan.jiyiho.cn.daymark.ui.screens.WidgetManagerScreen
import plan.jiyiho.cn.daymark.ui.theme.LocalDaymark
import plan.jiyiho.cn.daymark.ui.theme.easeOut
import plan.jiyiho.cn.daymark.ui.theme.easeSettle
import plan.jiyiho.cn.daymark.ui.update.ForcedUpdateDialog
import plan.jiyiho.cn.daymark.ui.update.UpdateController
import plan.jiyiho.cn.daymark.ui.update.UpdateSheet
import plan.jiyiho.cn.daymark.widget.WidgetConfigActivity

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
 * Incoming shared content waits 60 ms and then fades in over 180 ms. The outgoing side fades out
 * over 180 ms from the start, so the two overlap for 120 ms, between 60 and 180 ms.
 */
private val SharedFlyEnter: EnterTransition =
    fadeIn(tween(durationMillis = 180, delayMillis = 60))

/**
 * Exit half of every sharedBounds pair below. It has no delay, so the old content is already
 * fading when the new content starts to appear.
 */
private val SharedFlyExit: ExitTransition =
    fadeOut(tween(durationMillis = 180))

/**
 * All navigation and overlay state lives in remember slots of this one function. It survives
 * recomposition but is lost when this composition leaves; the data itself stays in the view model.
 */
@Composable
internal fun DaymarkApp(viewModel: DaymarkViewModel) {
    // The theme palette; its paper0 is the page colour whenever no event canvas applies.
    val colors = LocalDaymark.current
    val context = LocalContext.current
    // Each flow is collected only while the lifecycle is at least STARTED. Every value read here
    // is snapshot state, so a change in any of them recomposes this body and the routed screen.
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
    val profiles by viewModel.profiles.collectAsStateWithLifecycle()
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
        // Built-in templates are reloaded only when the remote list changes, because the remember
        // is keyed on officialTemplates alone.
        val builtIn = TemplateCatalog.all(context)
        if (officialTemplates.isEmpty()) builtIn
        else {
            // Example: remote ids {a, b} and built-in ids {b, c} give [remote a, remote b,
            // built-in c]. The built-in b is dropped because a remote entry already carries that
            // id.
            val remoteIds = officialTemplates.mapTo(HashSet()) { it.id }
            officialTemplates + builtIn.filterNot { it.id in remoteIds }
        }
    }
    // Key of the preference section shown beside the list in two-pane mode. It starts at
    // "general", and SetPrefSectionTask writes it when a wide window opens a section.
    val sectionState = remember { mutableStateOf("general") }
    var section by sectionState
    // 发布模板的表单，发布页与配置页共用，离开页面不丢。
    val templateDraft = remember { TemplatePublishDraft() }
    val marketList by viewModel.marketTemplates.collectAsStateWithLifecycle()
    // 官方 + 市场模板，按 id 去重。
    val templates = remember(officialList, marketList) {
        // Official entries are added first, so when a market template shares an id with an
        // official one, distinctBy keeps the official entry. Example: official [x, y] and market
        // [y, z] give [x, y(official), z].
        buildList {
            addAll(officialList)
            addAll(marketList)
        }
            .distinctBy { it.id }
    }
    // A set makes the per-post and per-comment blocked checks passed to the circle and detail
    // screens constant-time lookups.
    val blockedIds = remember(blockedUsers) { blockedUsers.map { it.id }.toSet() }
    // 内容操作菜单当前指向的动态 / 评论。
    val reportPostState = remember { mutableStateOf<CirclePost?>(null) }
    var reportPost by reportPostState
    val reportCommentState = remember { mutableStateOf<CircleComment?>(null) }
    var reportComment by reportCommentState
    // 举报目标（targetType, targetId）。
    val reportTargetState = remember { mutableStateOf<Pair<String, Long>?>(null) }
    // It is set in three shapes: "post" with a post id, "comment" with a comment id, and "user"
    // with a user or chat peer id. ReportSheet picks its title from the first element, and any
    // non-null value opens the sheet.
    var reportTarget by reportTargetState
    // 待确认拉黑的用户。
    val blockTargetState = remember { mutableStateOf<AccountUser?>(null) }
    var blockTarget by blockTargetState
    // 举报 / 拉黑提交中，期间不可关闭面板。
    val governanceBusyState = remember { mutableStateOf(false) }
    var governanceBusy by governanceBusyState
    var toast by remember { mutableStateOf<String?>(null) }
    // Tied to this composition, so its coroutines are cancelled when DaymarkApp leaves. The update
    // controller, the template-use report after saving and the clearing of the report target run
    // in it.
    val scope = rememberCoroutineScope()
    // Created once per composition with the application context rather than the composition's
    // context. Its sheetOpen, forcedOpen, phase and progress are read directly by the overlays
    // below.
    val update = remember { UpdateController(context.applicationContext, scope) }
    // 事件 id → 背景图。
    val backdrops = remember(media) {
        // Only media of kind "backdrop" are kept, keyed by event id. If two backdrops carry the
        // same event id, associateBy keeps the later one in the map's iteration order.
        media.values.filter { it.kind == "backdrop" }.associateBy { it.eventId }
    }
    // Supplies contentMaxWidth for the centred column, and twoPane, which switches messages,
    // activity and preferences into side-by-side layouts.
    val windowClass = rememberWindowClass()
    // Read with .value instead of a delegate. It still recomposes on change, because the State
    // returned by collectAsStateWithLifecycle is read here.
    val loginDevices = viewModel.loginDevices.collectAsStateWithLifecycle().value
    val loginDeviceCount = loginDevices.devices.size
    // Invariant: stack and revealOrigins always have the same size. Every push adds one entry to
    // each, every pop removes one from each, and every reset clears both and adds one. popScreen
    // reads an origin by the stack's last index, so a mismatch would pick the wrong shrink point.
    val stack = remember { mutableStateListOf<Screen>(Screen.Home) }
    // 宽屏私信页右侧的窗格：通知、互动或一段对话（messages and chat part）。
    var padPane by remember { mutableStateOf<PadPane>(PadPane.None) }
    // The chat-info rail beside that chat.
    var chatInfoOpen by remember { mutableStateOf(false) }
    // 聊天信息里搜到的消息（对话 id → 消息 id），回到那段对话时跳过去。
    val chatJump = remember { mutableStateOf<Pair<Long, Long>?>(null) }
    // Hoisted here so the circle feed keeps its scroll position when another screen is pushed over
    // it or another tab is visited and the user comes back.
    val scrollState = remember { ScrollState(0) }
    // 圈子：已显示的动态数，离开再回来不重新逐条展开。
    val circleShown = remember { mutableStateOf(0) }
    var columns by remember { mutableStateOf(3) }
    // Home list filter, "all" by default. It is kept here so returning to Home shows the same
    // filter.
    var listFilter by remember { mutableStateOf("all") }
    // Template selected on the templates tab; null means none is selected.
    var selection by remember { mutableStateOf<String?>(null) }
    // Source tab of the templates screen, "official" by default, kept across navigation.
    var templateSource by remember { mutableStateOf("official") }
    var expanded by remember { mutableStateOf(false) }
    var pendingTarget by remember { mutableStateOf<String?>(null) }
    // Id of an event that was just saved. The effect at the end turns it into a Home plus Detail
    // stack once that event appears in events, and then clears it.
    val savedDetailState = remember { mutableStateOf<String?>(null) }
    var savedDetailId by savedDetailState
    // 编辑器保存中 / 保存失败的提示。
    val editorSaving = remember { mutableStateOf(false) }
    // Cleared by saveEvent before each attempt and by each new editor target, and set by the
    // save's failure callback.
    val editorSaveError = remember { mutableStateOf<String?>(null) }
    // 庆祝弹窗内容（null=未开）。
    val celebrateState = remember { mutableStateOf<Pair<String, Boolean>?>(null) }
    var celebrate by celebrateState
    // Used only to open the external links of the activity centre.
    val uriHandler = LocalUriHandler.current
    // 导航动画方向。
    val motion = remember { mutableStateOf(NavMotion.Tab) }
    // Provided to every screen through LocalRevealPoint. pushRevealScreen reads its value as the
    // circle origin when Home asks for a new event.
    val revealPoint = remember { mutableStateOf<Offset?>(null) }
    // 新画面的展开起点；返回时离开画面的收拢点。
    val enteringOrigin = remember { mutableStateOf<Offset?>(null) }
    val leavingOrigin = remember { mutableStateOf<Offset?>(null) }
    // 每层画面的展开起点，与 stack 同步。
    val revealOrigins = remember { mutableStateListOf<Offset?>(null) }
    // The helpers here never leave the stack empty, but lastOrNull still falls back to Home when
    // it is read as empty.
    val current = stack.lastOrNull() ?: Screen.Home
    val detail = current is Screen.Detail
    // 横屏详情页铺满宽度且不留状态栏边距。
    val landscapeDetail = if (detail) {
        // Only a Detail screen checks orientation. Every other screen keeps the width cap and the
        // status bar padding.
        LocalConfiguration.current.orientation == Configuration.ORIENTATION_LANDSCAPE
    } else {
        false
    }
    val editor: Screen.Editor? = current as? Screen.Editor
    // Null for a new editor (no eventId) and for an event that is not loaded yet. In both cases no
    // recovery is started.
    val editorTemplateId = editor?.eventId?.let { id -> events.firstOrNull { it.id == id }?.templateId }
    // Keyed on the template id, so recovery runs once per distinct template. Recomposing the same
    // editor, or editing another event with the same template, starts nothing new.
    LaunchedEffect(editorTemplateId) {
        if (editorTemplateId != null) {
            viewModel.recoverMarketTemplate(editorTemplateId)
        }
    }
    // Only the four root screens map to a tab. Any pushed screen gives null, which hides the
    // bottom nav below.
    val tab = when (current) {
        Screen.Home -> Tab.HOME
        Screen.Templates -> Tab.TEMPLATES
        Screen.Circle -> Tab.CIRCLE
        Screen.Settings -> Tab.SETTINGS
        else -> null
    }
    // Detail, Poster and RearCast paint the page in their event's canvas colour. If the event is
    // missing, for example just after deletion, this is null and paper0 is used.
    val canvasEvent = when {
        detail -> events.firstOrNull { it.id == current.eventId }
        current is Screen.Poster -> events.firstOrNull { it.id == current.eventId }
        current is Screen.RearCast -> events.firstOrNull { it.id == current.eventId }
        else -> null
    }
    val pageColor = if (canvasEvent != null) eventCanvasColor(canvasEvent, colors) else colors.paper0
    // The colour change animates over 240 ms, so opening an event's detail tints the page smoothly
    // instead of switching at once.
    val pageBackground by animateColorAsState(pageColor, tween(durationMillis = 240), label = "pageBackground")
    // When true, pushes and pops drop the reveal origins and never choose Shared motion.
    // Navigation then falls back to the Forward and Back slides.
    val reducedMotion = rememberReducedMotion()
    // Every screen the routing below opens goes through pushScreen with this same navigation state.
    fun push(target: Screen, offset: Offset? = null) =
        pushScreen(enteringOrigin, leavingOrigin, reducedMotion, current, stack, revealOrigins, motion, target, offset)
    val myId = account?.id
    // When both menus are set, the post's author wins. Only one of them is normally set, because
    // each long-press handler sets only its own state.
    val menuAuthor = reportPost?.author ?: reportComment?.author
    // Gives ("post", id) or ("comment", id). The same pair becomes reportTarget when the sheet's
    // report action is chosen, and "first:second" is the key checked in reportedTargets.
    val menuTarget = reportPost?.let { "post" to it.id } ?: reportComment?.let { "comment" to it.id }
    // True only for a post menu whose author is the signed-in user, never for comments.
    // ContentActionSheet uses it for its delete option.
    val ownPost = myId != null && reportPost?.author?.id == myId

    // Refuses to pop the last screen. The system back press is not intercepted at size 1, because
    // the first BackHandler below is disabled there.
    fun pop() {
        if (stack.size <= 1) return
        popScreen(enteringOrigin, leavingOrigin, reducedMotion, revealOrigins, stack, current, motion)
    }

    // Opening any chat screen dismisses a pending incoming-message banner, since the conversation
    // is now on screen.
    LaunchedEffect(current) {
        if (current is Screen.Chat) viewModel.dismissBanner()
    }
    // Enabled back callbacks added later take priority. So a forced update swallows back first,
    // then an open update sheet closes, then an open content menu or sheet closes, and only after
    // that does back pop the stack.
    BackHandler(enabled = stack.size > 1) { pop() }
    // Closes the content menu, the report sheet and the block confirmation together, whichever of
    // them is open.
    BackHandler(enabled = menuTarget != null || reportTarget != null || blockTarget != null) {
        closeMenu(reportPostState, reportCommentState)
        reportTarget = null
        blockTarget = null
    }
    // 强制更新期间拦截返回键。
    BackHandler(enabled = update.forcedOpen) {}
    // The forced state is excluded so that, during a forced update, only the empty handler above
    // gets the back press.
    BackHandler(enabled = update.sheetOpen && !update.forcedOpen) { update.closeSheet() }

    // Later children of this Box draw over earlier ones, so the nav, banner, sheets and dialogs
    // sit above the routed screen.
    Box(Modifier.fillMaxSize().background(pageBackground)) {
        // The column is centred and capped at contentMaxWidth on wide windows. A landscape detail
        // drops both the cap and the status bar padding to fill the screen.
        Box(
            Modifier
                .fillMaxHeight()
                .fillMaxWidth()
                .then(if (landscapeDetail) Modifier else Modifier.widthIn(max = windowClass.contentMaxWidth))
                .align(Alignment.TopCenter)
                .then(if (!landscapeDetail) Modifier.statusBarsPadding() else Modifier),
        ) {
            // Each screen can report a tap position through this local; pushRevealScreen later
            // reads it as the reveal origin.
            CompositionLocalProvider(LocalRevealPoint provides revealPoint) {
                // sharedBounds on the Home cards, the Detail content, the circle posts and the
                // post detail needs this layout as its shared scope.
                SharedTransitionLayout {
                    // The lambda runs once for each screen AnimatedContent is showing, so during a
                    // transition it runs for both the entering and the leaving screen, each with
                    // its own transition.
                    sharedTransitionContent(current, enteringOrigin, leavingOrigin, motion) { shared, target ->
                        val screenScope = this
                        // The entering screen grows from the tapped point; the leaving one shrinks
                        // back into the point it was opened from.
                        val layer = if (transition.targetState == EnterExitState.Visible) {
                            // With a null origin, revealLayer returns the modifier unchanged.
                            // Clearing enteringOrigin when the circle is complete makes the next
                            // transitionSpec evaluation fall back to screenTransition.
                            Modifier.revealLayer(enteringOrigin.value) { enteringOrigin.value = null }
                        } else {
                            // The leaving screen shrinks toward the point it was opened from.
                            // leavingOrigin is set by popScreen and cleared once the shrink ends.
                            Modifier.shrinkLayer(leavingOrigin.value) { leavingOrigin.value = null }
                        }
                        when (target) {
                            // Home routes a card tap through push, while a new event goes through
                            // pushRevealScreen so the editor grows from the tapped point.
                            Screen.Home -> HomeScreen(
                                events,
                                listFilter,
                                loading,
                                loadError,
                                manualSort,
                                onFilterChange = { listFilter = it },
                                onRetry = RefreshAction(viewModel),
                                onOpenEvent = { id ->
                                    push(Screen.Detail(id))
                                },
                                onNewEvent = {
                                    pushRevealScreen(reducedMotion, revealPoint, enteringOrigin, leavingOrigin, current, stack, revealOrigins, motion, Screen.Editor())
                                },
                                onDeleteEvent = { id ->
                                    viewModel.delete(
                                        id,
                                        { Toast.makeText(context, it, Toast.LENGTH_SHORT).show() },
                                        { Toast.makeText(context, "这个时刻删掉了", Toast.LENGTH_SHORT).show() },
                                    )
                                },
                                onReorder = ReorderAction(viewModel),
                                onResetOrder = viewModel::resetOrder,
                                modifier = layer,
                                cardModifier = { id ->
                                    with(shared) {
                                        // The key "event-$id" matches the Detail screen's key for
                                        // the same id, so the card and the detail content morph
                                        // into each other. The Home side uses the 320 ms exit
                                        // bounds, the Detail side the 420 ms enter bounds.
                                        Modifier.sharedBounds(
                                            rememberSharedContentState("event-$id"),
                                            screenScope,
                                            enter = SharedFlyEnter,
                                            exit = SharedFlyExit,
                                            boundsTransform = SharedExitBounds,
                                        )
                                    }
                                },
                            )
                            // events part: editor, detail, poster, templates tab
                            is Screen.Editor -> {
                                // Null when opening a blank editor or when the id is no longer in
                                // events. EditorScreen then starts empty.
                                val editing = target.eventId?.let { id -> events.firstOrNull { it.id == id } }
                                // A new editor starts without the last editor's error.
                                LaunchedEffect(target) { editorSaveError.value = null }
                                // Saving runs through saveEvent, which drives editorSaving and
                                // editorSaveError. On success afterSave stores the id, and the
                                // effect at the end replaces the stack with Home plus that event's
                                // detail.
                                EditorScreen(
                                    event = editing,
                                    templateId = target.templateId,
                                    templates = templates,
                                    coverItem = editing?.coverMediaId?.let { media[it] },
                                    reminderDefaultAdvance = remindAdvance,
                                    saving = editorSaving.value,
                                    saveError = editorSaveError.value,
                                    onSave = { event, image, dropCover ->
                                        saveEvent(viewModel, editorSaving, editorSaveError, context, scope, savedDetailState, event, image, dropCover)
                                    },
                                    onBack = { pop() },
                                    onMarketTemplate = RememberMarketTemplateFunction(viewModel),
                                    modifier = layer,
                                )
                            }
                            is Screen.Detail -> {
                                // May be null while events load or after deletion, and
                                // DetailScreen receives that null as it is.
                                val detailEvent = events.firstOrNull { it.id == target.eventId }
                                // Each photo callback casts target back to Screen.Detail inside
                                // its helper, which holds because this branch matched
                                // Screen.Detail.
                                DetailScreen(
                                    event = detailEvent,
                                    backdropItem = backdrops[target.eventId],
                                    cardItem = detailEvent?.coverMediaId?.let { media[it] },
                                    onBack = { pop() },
                                    onEdit = {
                                        push(Screen.Editor(target.eventId))
                                    },
                                    onTogglePin = {
                                        detailEvent?.let { viewModel.togglePin(it) { msg -> Toast.makeText(context, msg, Toast.LENGTH_SHORT).show() } }
                                    },
                                    onExport = {
                                        push(Screen.Poster(target.eventId))
                                    },
                                    onDelete = {
                                        deleteAndGoHome(viewModel, target.eventId, enteringOrigin, leavingOrigin, stack, revealOrigins, motion)
                                    },
                                    onCast = {
                                        push(Screen.RearCast(target.eventId))
                                    },
                                    // The view model reports an error message; the screen only needs whether it worked.
                                    onBackdropChange = { image, done -> applyBackdrop(viewModel, target, image) { done(it == null) } },
                                    onCardPhotoChange = { image, on, done -> applyCardPhoto(viewModel, target, image, on) { done(it == null) } },
                                    onPhotoBlur = { page, value -> applyPhotoBlur(viewModel, target, page, value) },
                                    modifier = layer,
                                    contentModifier = with(shared) {
                                        // Same key as the Home card for this event id, which pairs
                                        // the two sharedBounds.
                                        Modifier.sharedBounds(
                                            rememberSharedContentState("event-${target.eventId}"),
                                            screenScope,
                                            enter = SharedFlyEnter,
                                            exit = SharedFlyExit,
                                            boundsTransform = SharedEnterBounds,
                                        )
                                    },
                                )
                            }
                            is Screen.Poster -> {
                                val posterEvent = events.firstOrNull { it.id == target.eventId }
                                // Arguments are positional: the event, its cover media, back, and
                                // the layer modifier.
                                PosterScreen(posterEvent, posterEvent?.coverMediaId?.let { media[it] }, { pop() }, layer)
                            }
                            // Applying a template pushes an editor seeded with that template id.
                            // The market detail, publish and mine screens are pushed over the
                            // templates tab.
                            Screen.Templates -> TemplatesScreen(
                                templates = templates,
                                selectedId = selection,
                                onSelect = { selection = it },
                                onApply = { id ->
                                    push(Screen.Editor(templateId = id))
                                },
                                onOpenMarketDetail = { id ->
                                    push(Screen.TemplateDetail(id))
                                },
                                onOpenMarketPublish = {
                                    push(Screen.TemplatePublish)
                                },
                                onOpenMarketMine = {
                                    push(Screen.TemplateMine)
                                },
                                onOpenLogin = {
                                    push(Screen.Account)
                                },
                                tab = templateSource,
                                onTabChange = { templateSource = it },
                                modifier = layer,
                            )
                            // widgets and rear cast part
                            Screen.WidgetManager -> WidgetManagerScreen(
                                events,
                                loading,
                                widgetSlots,
                                onAdd = { shape, done -> done(viewModel.pinWidget(shape)) },
                                onOpen = { slot ->
                                    context.startActivity(Intent(context, WidgetConfigActivity::class.java).putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, slot.id))
                                },
                                onRefresh = RefreshWidgetSlotsAction(viewModel),
                                onBack = { pop() },
                                modifier = layer,
                            )
                            is Screen.RearCast -> {
                                // Like Poster: the event and its cover media, which are both null
                                // if the id is not loaded.
                                val castEvent = events.firstOrNull { it.id == target.eventId }
                                RearCastScreen(castEvent, castEvent?.coverMediaId?.let { media[it] }, { pop() }, layer)
                            }
                            // activity centre and points wallet part
                            Screen.Activity, is Screen.Tasks -> Box(layer) {
                                // Keyed on the account, so the load runs again once the stored session is read.
                                LaunchedEffect(account?.id) { LoadMembershipAndActivityTask(viewModel).run() }
                                // rememberUpdatedState keeps goAdv and claim reading the newest
                                // activity state, even when they were captured by a lambda from an
                                // earlier composition.
                                val activityHolder = rememberUpdatedState(activityState)
                                val goTask: (String) -> Unit = { key -> goActivityTask(enteringOrigin, leavingOrigin, stack, revealOrigins, motion, reducedMotion, current, key) }
                                val goAdv: (String) -> Unit = { key -> openActivityAdv(uriHandler, activityHolder, key) }
                                val claim: (String) -> Unit = { key -> claimActivity(viewModel, activityHolder, context, celebrateState, key) }
                                val bind: (String, String) -> Unit = { pf, acc -> bindAccount(viewModel, context, pf, acc) }
                                val openMember = { push(Screen.Membership) }
                                // Activity and Tasks share one branch, so both get the same load
                                // effect, the same callbacks and the same layer.
                                if (target is Screen.Tasks) {
                                    TasksScreen(activityState, target.adv, false, { pop() }, goTask, goAdv, claim, bind, openMember)
                                } else {
                                    // The twoPane flag is passed in, and picking an advanced task
                                    // list pushes Tasks with that flag as its adv value.
                                    ActivityScreen(
                                        activityState,
                                        activityLoading,
                                        windowClass.twoPane,
                                        { pop() },
                                        { adv -> push(Screen.Tasks(adv)) },
                                        goTask, goAdv, claim, bind, openMember,
                                    )
                                }
                            }
                            // Gets the signed-in user's id as a string, or an empty string when
                            // signed out.
                            Screen.MarkPoint -> MpScreen(
                                account?.id?.toString().orEmpty(),
                                { pop() },
                                { push(Screen.Account) },
                                layer,
                            )
                            // template market part
                            is Screen.TemplateDetail -> TemplateDetailScreen(
                                target.templateId,
                                onBack = { pop() },
                                onAuthorClick = { id -> push(Screen.UserProfile(id)) },
                                onTry = { market -> pickMarketTemplate(viewModel, enteringOrigin, leavingOrigin, reducedMotion, current, stack, revealOrigins, motion, market) },
                                onLogin = { push(Screen.Account) },
                                onOpenPricing = { push(Screen.Membership) },
                                modifier = layer,
                            )
                            // Shares templateDraft with TemplateConfig, so settings changed on the
                            // config screen are there on returning to publish, and the form
                            // survives leaving both.
                            Screen.TemplatePublish -> TemplatePublishScreen(
                                templateDraft,
                                onBack = { pop() },
                                onOpenConfig = { push(Screen.TemplateConfig) },
                                onOpenMine = { push(Screen.TemplateMine) },
                                onLogin = { push(Screen.Account) },
                                modifier = layer,
                            )
                            // Opening one of the user's own templates pushes the same
                            // TemplateDetail screen the market uses.
                            Screen.TemplateMine -> TemplateMineScreen(
                                onBack = { pop() },
                                onOpenDetail = { id -> push(Screen.TemplateDetail(id)) },
                                modifier = layer,
                            )
                            // The same draft object as the publish screen; pop returns to it.
                            Screen.TemplateConfig -> TemplateConfigScreen(templateDraft, { pop() }, layer)
                            // Me tab, account, preferences and membership part
                            Screen.Settings -> SettingsScreen(
                                account,
                                membership,
                                membershipLoading,
                                unreadTotal,
                                onLoadMembership = LoadMembershipAction(viewModel),
                                onOpenAccount = { push(Screen.Account) },
                                onOpenMembership = { push(Screen.Membership) },
                                onOpenPreferences = { push(Screen.Preference) },
                                modifier = layer,
                                onOpenActivity = { push(Screen.Activity) },
                                onOpenMessages = { push(Screen.Messages) },
                                onOpenMarkPoint = { push(Screen.MarkPoint) },
                            )
                            // Each account action is handed to the view model. Only the devices
                            // link navigates, to the login-devices preference section.
                            Screen.Account -> AccountScreen(
                                account,
                                onBack = { pop() },
                                onLogin = viewModel::login,
                                onRegister = viewModel::register,
                                onCheckName = CheckNameRef(viewModel),
                                onSendCode = SendEmailCodeRef(viewModel),
                                onCheckResetCode = CheckResetCodeRef(viewModel),
                                onResetPassword = ResetPasswordRef(viewModel),
                                onRename = RenameRef(viewModel),
                                onGender = SetGenderRef(viewModel),
                                onUploadAvatar = UploadAvatarRef(viewModel),
                                onChangePassword = ChangePasswordRef(viewModel),
                                onBindEmail = BindEmailRef(viewModel),
                                onLogout = LogoutRef(viewModel),
                                onOpenDevices = {
                                    push(Screen.PreferenceSection(PrefSections.LOGIN_DEVICES))
                                },
                                modifier = layer,
                            )
                            Screen.Preference, is Screen.PreferenceSection -> {
                                // Rebuilt on each composition of this branch, so the list, the
                                // section screen and the device screen all see current values.
                                val prefs = PreferencesData(
                                    account, membership, widgetCount, theme, reminderSound, remindAdvance, blockedUsers,
                                    onThemeChange = viewModel::setTheme,
                                    onReminderSoundChange = viewModel::setReminderSound,
                                    onReminderDefaultAdvance = viewModel::setReminderDefaultAdvance,
                                    onOpenWidgets = { push(Screen.WidgetManager) },
                                    onOpenAccount = { push(Screen.Account) },
                                    onUnblock = { id -> unblock(viewModel, context, id) },
                                    // Wide windows open the section beside the list; narrow ones push it.
                                    onOpenSection = { key ->
                                        if (windowClass.twoPane) SetPrefSectionTask(key, sectionState).run()
                                        else push(Screen.PreferenceSection(key))
                                    },
                                    onRegionPrivacy = viewModel::setRegionPrivacy,
                                    onOpenMembership = { push(Screen.Membership) },
                                    loginDevices = loginDevices,
                                    deviceCount = loginDeviceCount,
                                    onReloadDevices = LoadLoginDevicesRef(viewModel),
                                    onDeviceFavorite = { device, favorite -> setDeviceFavorite(viewModel, context, device, favorite) },
                                    onDeviceLogout = { device -> logoutDevice(viewModel, context, device) },
                                    onLogoutOtherDevices = { logoutOtherDevices(viewModel, context) },
                                    blockedFailed = blockedFailed,
                                    onRetryBlocked = viewModel::retryGovernance,
                                    updateChip = AboutChip("检查更新", accent = true, onClick = update::openFromAbout),
                                )
                                // LOGIN_DEVICES gets its own screen, any other section key gets
                                // the generic section screen, and the bare Preference screen gets
                                // the list.
                                when {
                                    // Device rows here log out through logoutDeviceRow and
                                    // logoutAllOthers, which toast any message from the view
                                    // model.
                                    target is Screen.PreferenceSection && target.key == PrefSections.LOGIN_DEVICES -> LoginDevicesScreen(
                                        loginDevices,
                                        account,
                                        { pop() },
                                        LoadLoginDevicesRef(viewModel),
                                        { device, favorite -> setDeviceFavorite(viewModel, context, device, favorite) },
                                        { device -> logoutDeviceRow(viewModel, context, device) },
                                        { logoutAllOthers(viewModel, context) },
                                        layer,
                                    )
                                    // In two-pane mode this branch is not reached from the list,
                                    // because opening a section there only changes sectionState.
                                    target is Screen.PreferenceSection -> PreferenceSectionScreen(target.key, prefs, { pop() }, layer)
                                    else -> {
                                        // The widget and device counts are read on opening (the devices once), not only by their own pages.
                                        LaunchedEffect(account?.id) { RefreshWidgetSlotsTask(viewModel).run(); if (!loginDevices.loaded) viewModel.loadLoginDevices() }
                                        // section is the two-pane selection; the narrow layout
                                        // pushes sections instead of reading it.
                                        PreferenceScreen(prefs, { pop() }, windowClass.twoPane, section, layer)
                                    }
                                }
                            }
                            // Ordering, the draw and the account binding are all handled by the
                            // view model; only the account link navigates.
                            Screen.Membership -> MembershipScreen(
                                account,
                                membership,
                                membershipLoading,
                                onBack = { pop() },
                                onLoad = LoadMembershipAction(viewModel),
                                onOrder = viewModel::createOrder,
                                onDraw = viewModel::drawSubsidy,
                                onBindQq = viewModel::bindQq,
                                onUnbindQq = viewModel::unbindQq,
                                onOpenAccount = { push(Screen.Account) },
                                modifier = layer,
                            )
                            // circle part (issue 7)
                            Screen.Circle -> CircleScreen(
                                account,
                                feedScope,
                                feedStateOf(feedScope, feedPage),
                                friends,
                                comments,
                                commentsLoading,
                                commentsError,
                                onLoadFriends = LoadFriendsFunction(viewModel),
                                onSelectScope = SetFeedScopeFunction(viewModel),
                                onRefresh = RefreshFeedFunction(viewModel),
                                onSync = viewModel::syncNow,
                                onLoadMore = LoadMoreFeedFunction(viewModel),
                                onLoadComments = LoadCommentsAction(viewModel),
                                onOpenAccount = { push(Screen.Account) },
                                onOpenMembership = { push(Screen.Membership) },
                                onOpenPost = { id -> push(Screen.PostDetail(id)) },
                                onOpenProfile = { id -> push(Screen.UserProfile(id)) },
                                onToggleFollow = ToggleFollowFunction(viewModel),
                                onOpenPublish = {
                                    viewModel.endEditPost()
                                    push(Screen.Publish)
                                },
                                onToggleLike = TogglePostLikeFunction(viewModel),
                                // The feed's comment callbacks take "" for success.
                                onComment = { id, text, parent, done -> viewModel.sendComment(id, text, parent) { done(it.orEmpty()) } },
                                onLikeComment = ToggleCommentLikeAction(viewModel),
                                onReactComment = ReactCommentAction(viewModel),
                                onEditComment = { id, commentId, text, done -> viewModel.editComment(id, commentId, text) { done(it.orEmpty()) } },
                                onDeleteComment = { id, commentId, done -> viewModel.deleteComment(id, commentId) { done(it.orEmpty()) } },
                                onPostLongPress = { reportPost = it },
                                onCommentLongPress = { _, comment -> reportComment = comment },
                                isBlockedAuthor = { it in blockedIds },
                                isBlockedCommenter = { it in blockedIds },
                                onUnblock = { id -> unblock(viewModel, context, id) },
                                postTransition = { id ->
                                    with(shared) {
                                        Modifier.sharedBounds(
                                            rememberSharedContentState("post-$id"),
                                            screenScope,
                                            enter = SharedFlyEnter,
                                            exit = SharedFlyExit,
                                            boundsTransform = SharedExitBounds,
                                        )
                                    }
                                },
                                scroll = scrollState,
                                shownPosts = circleShown,
                                modifier = layer,
                            )
                            is Screen.PostDetail -> {
                                // The post comes from postIndex and may be missing when the detail
                                // is opened from an interaction or a chat card.
                                val postId = target.postId
                                val shown = postIndex[postId]
                                // Opened from an interaction or a chat card, the post may not be loaded yet.
                                LaunchedEffect(postId) { if (shown == null) viewModel.awaitPostLive(postId, "") }
                                // Comments are read from the comments map by post id, and every
                                // comment action passes this postId to the view model.
                                PostDetailScreen(
                                    post = shown,
                                    user = account,
                                    list = comments[postId],
                                    allowComments = true,
                                    sortOrder = null,
                                    friends = friends,
                                    recentContacts = recentContacts,
                                    onBack = { pop() },
                                    onLoadComments = { refresh -> viewModel.loadComments(postId, refresh) },
                                    onLiveSync = AwaitPostLiveFunction(viewModel, postId),
                                    onLoadFriends = LoadFriendsFunction(viewModel),
                                    onLoadRecent = LoadRecentContactsFunction(viewModel),
                                    onOpenAccount = { push(Screen.Account) },
                                    onOpenMembership = { push(Screen.Membership) },
                                    onToggleLike = TogglePostLikeFunction(viewModel),
                                    onSendComment = { text, parent, done -> viewModel.sendComment(postId, text, parent, done) },
                                    onLikeComment = { id -> viewModel.toggleCommentLike(postId, id) },
                                    onReactComment = { id, emoji -> viewModel.reactComment(postId, id, emoji) },
                                    onEditComment = { id, text, done -> viewModel.editComment(postId, id, text, done) },
                                    onDeleteComment = { id, done -> viewModel.deleteComment(postId, id, done) },
                                    onOpenProfile = { id -> push(Screen.UserProfile(id)) },
                                    onToggleFollow = ToggleFollowFunction(viewModel),
                                    onDeletePost = { done ->
                                        viewModel.deletePost(postId) { error ->
                                            error?.let { Toast.makeText(context, it, Toast.LENGTH_SHORT).show() }
                                            // The error is toasted first and then handed back to
                                            // the screen. A null error means the delete worked.
                                            done(error)
                                        }
                                    },
                                    // Editing one's own post is for members; others go to membership.
                                    onEdit = { publishOrJoin(postId, viewModel, postIndex, account, enteringOrigin, leavingOrigin, reducedMotion, current, stack, revealOrigins, motion) },
                                    onReportView = { viewModel.reportPostView(postId) },
                                    onFlag = { flag -> viewModel.flagPost(postId, flag) { it?.let { m -> Toast.makeText(context, m, Toast.LENGTH_SHORT).show() } } },
                                    // The post is staged for that chat, which opens to send it with a note.
                                    onShareTo = { user -> shareAndChat(postId, postIndex, viewModel, enteringOrigin, leavingOrigin, reducedMotion, current, stack, revealOrigins, motion, user) },
                                    canReport = contentCanReport(account, shown?.author),
                                    reported = reportedTargets.contains("post:$postId"),
                                    blocked = shown != null && shown.author.id in blockedIds,
                                    onReport = { reportTarget = "post" to postId },
                                    onBlock = { user -> blockTarget = user },
                                    onUnblock = { user -> unblock(viewModel, context, user.id) },
                                    onCommentAction = { comment -> reportComment = comment },
                                    modifier = with(shared) {
                                        // Same "post-$id" key as the feed item, which pairs the
                                        // card with this screen's content.
                                        Modifier.sharedBounds(
                                            rememberSharedContentState("post-$postId"),
                                            screenScope,
                                            enter = SharedFlyEnter,
                                            exit = SharedFlyExit,
                                            boundsTransform = SharedEnterBounds,
                                        )
                                    },
                                    screenModifier = layer,
                                )
                            }
                            is Screen.UserProfile -> UserProfileScreen(
                                userId = target.userId,
                                me = account,
                                state = profiles[target.userId],
                                onBack = { pop() },
                                onLoad = { LoadProfileTask(viewModel, target.userId).run() },
                                onLoadMore = { viewModel.loadMoreProfile(target.userId) },
                                onLoadWorks = { more -> viewModel.loadProfileWorks(target.userId, more) },
                                onToggleFollow = ToggleFollowFunction(viewModel),
                                onMessage = { user ->
                                    viewModel.openChat(user)
                                    push(Screen.Chat(user.id))
                                },
                                onOpenRelations = { kind -> push(Screen.Relations(kind)) },
                                onOpenPost = { id -> push(Screen.PostDetail(id)) },
                                onOpenWork = { id -> push(Screen.TemplateDetail(id)) },
                                onOpenAccount = { push(Screen.Account) },
                                onReport = { user -> reportTarget = "user" to user.id },
                                onBlock = { user -> blockTarget = user },
                                onUnblock = { user -> unblock(viewModel, context, user.id) },
                                blocked = target.userId in blockedIds,
                                modifier = layer,
                            )
                            // Publish serves both a new post and an edit of an existing one;
                            // editingPostId tells them apart.
                            Screen.Publish -> {
                                // Collected inside the branch, so it is observed only while
                                // Publish is the shown screen.
                                val editingPostId by viewModel.editingPostId.collectAsStateWithLifecycle()
                                // A non-null editingPostId routes the publish button to
                                // EditPostRef, otherwise to PublishPostRef. The circle's publish
                                // button calls endEditPost before pushing, so a new post starts
                                // with no editing id.
                                PublishScreen(
                                    draft = viewModel.publishDraft,
                                    me = account,
                                    editing = editingPostId != null,
                                    images = publishImages,
                                    events = events,
                                    onBack = { pop() },
                                    onAddImages = AddPublishImagesRef(viewModel),
                                    onRemoveImage = RemovePublishImageRef(viewModel),
                                    onRetryImage = RetryPublishImageRef(viewModel),
                                    // The block layout and the HTML channel are for members.
                                    onOpenLayout = {
                                        push(if (account?.member == true) Screen.PostLayout else Screen.Membership)
                                    },
                                    onPublish = if (editingPostId != null) EditPostRef(viewModel) else PublishPostRef(viewModel),
                                    onDone = { pop() },
                                    modifier = layer,
                                )
                            }
                            // Positional arguments: the shared publish draft, the account, the
                            // uploaded images, back, HTML preview, the membership link and the
                            // layer.
                            Screen.PostLayout -> PostLayoutScreen(
                                viewModel.publishDraft,
                                account,
                                publishImages,
                                { pop() },
                                PreviewHtmlFunction(viewModel),
                                { push(Screen.Membership) },
                                layer,
                            )
                            is Screen.Relations -> RelationsScreen(
                                kind = target.kind,
                                state = relations[target.kind] ?: RelationsState(),
                                onBack = { pop() },
                                onLoad = { more -> viewModel.loadRelations(target.kind, more) },
                                onToggleFollow = ToggleFollowFunction(viewModel),
                                onOpenProfile = { user -> push(Screen.UserProfile(user.id)) },
                                modifier = layer,
                            )
                            // messages and chat part (issue 8); a wide window shows the picked pane beside the list
                            Screen.Messages -> Row(layer.fillMaxSize()) {
                                // Read once per composition; resizing the window recomposes this
                                // and switches between the pane and push behaviour.
                                val twoPane = windowClass.twoPane
                                // In two-pane mode the list is a fixed 380 dp column and picked
                                // items go to padPane. Otherwise it fills the row and picked items
                                // are pushed as screens.
                                MessagesScreen(
                                    account,
                                    conversations,
                                    conversationsLoading,
                                    conversationsError,
                                    noticeSummary,
                                    interactionSummary,
                                    onBack = { pop() },
                                    onRefresh = viewModel::refreshConversations,
                                    onOpenChat = { user ->
                                        viewModel.openChat(user)
                                        if (twoPane) padPane = PadPane.Chat(user.id) else push(Screen.Chat(user.id))
                                    },
                                    onOpenNotices = { if (twoPane) padPane = PadPane.Notices else push(Screen.Notices) },
                                    onOpenInteractions = { if (twoPane) padPane = PadPane.Interactions else push(Screen.Interactions) },
                                    modifier = if (twoPane) Modifier.width(380.dp) else Modifier.weight(1f),
                                )
                                // The right pane takes the rest of the width and shows what
                                // padPane holds.
                                if (twoPane) Box(Modifier.weight(1f).fillMaxHeight()) {
                                    when (padPane) {
                                        // The flows are collected again here and passed as State,
                                        // so the pane reads the same view-model values as the
                                        // full-screen NoticesScreen.
                                        PadPane.Notices -> noticesPane(
                                            viewModel,
                                            viewModel.notices.collectAsStateWithLifecycle(),
                                            viewModel.noticesLoading.collectAsStateWithLifecycle(),
                                            viewModel.noticesError.collectAsStateWithLifecycle(),
                                        )
                                        // Opening a post from this pane pushes a PostDetail over
                                        // Messages on the main stack.
                                        PadPane.Interactions -> interactionsPane(
                                            viewModel, reducedMotion, current,
                                            viewModel.interactions.collectAsStateWithLifecycle(),
                                            viewModel.interactionsLoading.collectAsStateWithLifecycle(),
                                            viewModel.interactionsError.collectAsStateWithLifecycle(),
                                            enteringOrigin, leavingOrigin, stack, revealOrigins, motion,
                                        )
                                        is PadPane.Chat -> Row(Modifier.fillMaxSize()) {
                                            // padPane is a delegated var, so the smart cast from
                                            // the when branch does not carry over and the cast is
                                            // written out.
                                            val peerId = (padPane as PadPane.Chat).peerId
                                            Box(Modifier.weight(1f)) {
                                                // The same chatPane as the full-screen chat. Closing
                                                // clears the pane instead of popping, and the info
                                                // button toggles the rail.
                                                chatPane(
                                                    viewModel, viewModel.account.collectAsStateWithLifecycle(), context, reducedMotion, current,
                                                    viewModel.chats.collectAsStateWithLifecycle(), viewModel.profiles.collectAsStateWithLifecycle(),
                                                    viewModel.events.collectAsStateWithLifecycle(), viewModel.stagedShare.collectAsStateWithLifecycle(),
                                                    chatJump, enteringOrigin, leavingOrigin, stack, revealOrigins, motion, reportTargetState,
                                                    peerId,
                                                    onClose = { padPane = PadPane.None },
                                                    showInfo = { chatInfoOpen = !chatInfoOpen },
                                                )
                                            }
                                            // A fixed 320 dp rail to the right of the chat.
                                            // chatInfoOpen is not reset when another chat is
                                            // picked, so the rail stays open across chats.
                                            if (chatInfoOpen) Box(Modifier.width(320.dp).fillMaxHeight()) {
                                                // setOf(peerId) marks this chat as the one pinned in
                                                // the pane; closing only hides the rail.
                                                chatInfoRail(
                                                    setOf(peerId), viewModel, context, reducedMotion, current,
                                                    viewModel.chats.collectAsStateWithLifecycle(), viewModel.account.collectAsStateWithLifecycle(),
                                                    viewModel.localChatBgs.collectAsStateWithLifecycle(), viewModel.chatSearch.collectAsStateWithLifecycle(),
                                                    chatJump, enteringOrigin, leavingOrigin, stack, revealOrigins, motion, reportTargetState, blockTargetState,
                                                    peerId,
                                                    onClose = { chatInfoOpen = false },
                                                )
                                            }
                                        }
                                        else -> EmptyState("选一段对话", "左边点开的对话、通知和互动在这里显示")
                                    }
                                }
                            }
                            is Screen.Chat -> Box(layer) {
                                // Full-screen chat: closing pops, the info button pushes ChatInfo,
                                // and the draft carried by the Chat screen is handed in.
                                chatPane(
                                    viewModel, viewModel.account.collectAsStateWithLifecycle(), context, reducedMotion, current,
                                    viewModel.chats.collectAsStateWithLifecycle(), viewModel.profiles.collectAsStateWithLifecycle(),
                                    viewModel.events.collectAsStateWithLifecycle(), viewModel.stagedShare.collectAsStateWithLifecycle(),
                                    chatJump, enteringOrigin, leavingOrigin, stack, revealOrigins, motion, reportTargetState,
                                    target.peerId,
                                    onClose = { pop() },
                                    showInfo = { push(Screen.ChatInfo(target.peerId)) },
                                    draft = target.draft,
                                )
                            }
                            is Screen.ChatInfo -> {
                                // May be null before the thread is loaded. Then the peer, count
                                // and share are null, and the prefs fall back to defaults.
                                val chat = chats[target.peerId]
                                // The peer is copied with blockedByMe taken from the blocked list,
                                // so the block button shows the current state even if the stored
                                // peer is stale.
                                ChatInfoScreen(
                                    chat?.peer?.let { it.copy(blockedByMe = it.id in blockedIds) },
                                    chat?.prefs ?: ChatThreadPrefs(),
                                    chat?.share,
                                    account?.id,
                                    account?.member == true,
                                    chatBgs,
                                    chatSearch,
                                    chat?.messageCount,
                                    onBack = { pop() },
                                    onLoad = {
                                        LoadThreadInfoTask(viewModel, target.peerId).run()
                                        viewModel.loadLocalChatBgs()
                                    },
                                    onMutedChange = { viewModel.setChatPrefs(target.peerId, muted = it) },
                                    onPinnedChange = { viewModel.setChatPrefs(target.peerId, pinned = it) },
                                    onImmersiveChange = { viewModel.setChatPrefs(target.peerId, immersive = it) },
                                    onSearch = { viewModel.searchChatMessages(target.peerId, it) },
                                    onClearSearch = ClearChatSearchAction(viewModel),
                                    // Back in the chat, it scrolls to the message found.
                                    onJumpToMessage = { id ->
                                        chatJump.value = target.peerId to id
                                        pop()
                                    },
                                    onSetBg = { kind, value -> viewModel.setChatPrefs(target.peerId, bgKind = kind, bgValue = value) },
                                    onClearChat = { done -> viewModel.clearChat(target.peerId, done) },
                                    onShareBg = { done -> viewModel.shareChatBg(target.peerId, done) },
                                    onCancelBg = { shareId, done -> viewModel.cancelChatBg(target.peerId, shareId, done) },
                                    onApplyLocalBg = { file, done -> viewModel.applyLocalChatBg(target.peerId, file, done) },
                                    onDeleteLocalBg = { file, done -> viewModel.deleteLocalChatBg(target.peerId, file, done) },
                                    onReport = { reportTarget = "user" to target.peerId },
                                    onBlock = { chat?.peer?.let { if (it.id in blockedIds) unblock(viewModel, context, it.id) else blockTarget = it } },
                                    onOpenProfile = { push(Screen.UserProfile(target.peerId)) },
                                    onOpenMembership = { push(Screen.Membership) },
                                    modifier = layer,
                                )
                            }
                            // The full-screen notices list, with its own back, unlike the pane
                            // version.
                            Screen.Notices -> NoticesScreen(notices, noticesLoading, noticesError, onBack = { pop() }, onReload = viewModel::loadNotices, modifier = layer)
                            // Opening an interaction's post pushes PostDetail, which loads the
                            // post if postIndex lacks it.
                            Screen.Interactions -> InteractionsScreen(
                                interactions,
                                interactionsLoading,
                                interactionsError,
                                onBack = { pop() },
                                onReload = viewModel::loadInteractions,
                                onOpenPost = { id -> push(Screen.PostDetail(id)) },
                                modifier = layer,
                            )
                            else -> {}
                        }
                    }
                }
            }
        }
        // Only root screens show the nav. A tab is switched only when its root differs from the
        // current screen, so tapping the active tab does nothing.
        if (tab != null) {
            BottomNav(
                tab,
                { target ->
                    if (current != target.screen()) {
                        // Replaces the whole stack with the tab's root instead of pushing it.
                        goTab(enteringOrigin, leavingOrigin, stack, revealOrigins, motion, target.screen())
                    }
                },
                unreadTotal,
                Modifier
                    .align(Alignment.BottomCenter)
                    .navigationBarsPadding()
                    .padding(bottom = 18.dp),
            )
        }
        // The second argument is true while Messages is on screen. Tapping a banner opens that
        // person's chat.
        MessageBannerHost(
            incomingBanner,
            current == Screen.Messages,
            viewModel::dismissBanner,
            { banner ->
                openBannerChat(viewModel, stack, revealOrigins, motion, banner)
            },
            Modifier
                .align(Alignment.TopCenter)
                .statusBarsPadding()
                .padding(start = 10.dp, top = 10.dp, end = 10.dp)
                .widthIn(max = 520.dp)
                .fillMaxWidth(),
        )
        // Shown whenever a post or comment menu is open. The report and block options depend on
        // who the author is relative to the signed-in account, and "already reported" is looked up
        // under the "kind:id" key.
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
                if (menuAuthor != null) unblock(viewModel, context, menuAuthor.id)
            },
            onDelete = { deleteCirclePost(reportPostState, viewModel, context) },
            onDismiss = { closeMenu(reportPostState, reportCommentState) },
        )
        // The title follows the kind: "comment" and "user" have their own titles, and anything
        // else, including "post", uses the post title.
        ReportSheet(
            reportTarget != null,
            when (reportTarget?.first) {
                "comment" -> "举报这条评论"
                "user" -> "举报这段私信"
                else -> "举报这条动态"
            },
            governanceBusy,
            {
                // Dismissal is ignored while a report or block request is in flight, so the sheet
                // stays open until the callback clears busy.
                if (!governanceBusy) reportTarget = null
            },
            { reason, detailText, onResult ->
                reportCircleContent(viewModel, reportTargetState, governanceBusyState, scope, reason, detailText, onResult)
            },
        )
        // Opened by setting blockTarget. The confirmation calls blockCircleUser, which clears the
        // target when the request finishes.
        BlockConfirmSheet(
            blockTarget != null,
            blockTarget?.username.orEmpty(),
            governanceBusy,
            {
                // Same busy guard as the report sheet.
                if (!governanceBusy) blockTarget = null
            },
            { blockCircleUser(viewModel, blockTargetState, governanceBusyState, context) },
        )
        // Every action is a method reference on the controller, and its state fields drive the
        // sheet's content.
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
        // Shown only when a forced update is open and a release is known. It offers opening in a
        // browser instead of a close action.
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
        // A non-null pair of title and milestone flag opens the dialog; dismissing sets it back to
        // null.
        celebrate?.let { (title, milestone) ->
            CelebrateDialog(title, milestone) { celebrate = null }
        }
    }

    // Unit key: the launch check runs once per composition of DaymarkApp.
    LaunchedEffect(Unit) { update.checkOnLaunch() }

    // Runs syncNow on every resume, and again whenever the account id changes while resumed. The
    // pause block has nothing to undo.
    LifecycleResumeEffect(account?.id) {
        viewModel.syncNow()
        onPauseOrDispose { }
    }

    val lifecycleOwner = LocalLifecycleOwner.current
    // Restarted when the account changes. Nothing runs while signed out.
    // A stored or new sign-in refreshes the user, the blocked list and the events (Me tab part).
    LaunchedEffect(account?.id) { if (account != null) viewModel.refreshAccount() }

    // Keyed on the account id, so signing in, switching account or signing out cancels the
    // previous polling loop. A null account returns at once and polls nothing.
    LaunchedEffect(account?.id) {
        if (account == null) return@LaunchedEffect
        // One refresh right away, before the lifecycle check, then another on each resume inside
        // the block.
        viewModel.refreshConversations()
        // Refreshes again each time the lifecycle comes back to RESUMED, and stops while paused.
        // While resumed, the live sync long-polls for new messages (banner, open chat).
        lifecycleOwner.repeatOnLifecycle(Lifecycle.State.RESUMED) {
            // repeatOnLifecycle cancels this block when the lifecycle drops below RESUMED and
            // starts it again on the next resume, so runLiveSync stops while paused.
            viewModel.refreshConversations()
            runLiveSync(viewModel)
        }
    }

    // Guards a cold start by putting Home back if the stack is somehow empty.
    LaunchedEffect(Unit) {
        if (stack.isEmpty()) stack.add(Screen.Home)
    }

    // 外部请求打开某事件：事件已载入则直达详情；载入结束仍找不到则丢弃请求。
    LaunchedEffect(openEventId, events, loading, loadError) {
        val id = openEventId ?: return@LaunchedEffect
        if (events.any { it.id == id }) {
            motion.value = NavMotion.Forward
            stack.clear()
            stack.add(Screen.Home)
            stack.add(Screen.Detail(id))
            revealOrigins.clear()
            // Two null origins keep the lists the same size and mean that popping from this detail
            // slides instead of shrinking.
            revealOrigins.addAll(listOf(null, null))
            viewModel.consumeOpenEvent()
            return@LaunchedEffect
        }
        if (!loading && loadError == null) {
            viewModel.consumeOpenEvent()
        }
    }

    // Consumes the request after resetting, so the same true value does not reset again. Back
    // motion makes Home slide in from the left.
    LaunchedEffect(resetHome) {
        if (!resetHome) return@LaunchedEffect
        motion.value = NavMotion.Back
        stack.clear()
        stack.add(Screen.Home)
        revealOrigins.clear()
        revealOrigins.add(null)
        viewModel.consumeResetHome()
    }

    // 记住的详情页在事件载入后恢复。
    LaunchedEffect(savedDetailId, events) {
        val id = savedDetailId ?: return@LaunchedEffect
        if (events.any { it.id == id }) {
            // Cleared first so this effect does not rebuild the stack again on a later events
            // change.
            savedDetailId = null
            motion.value = NavMotion.Forward
            stack.clear()
            stack.add(Screen.Home)
            stack.add(Screen.Detail(id))
            revealOrigins.clear()
            revealOrigins.addAll(listOf(null, null))
        }
    }
}

/**
 * Pushes target onto the stack along with its reveal origin. Both origins are cleared first, the
 * motion becomes Shared only for a matched list-to-detail pair (and only without reduced motion),
 * and otherwise Forward. A non-null offset then becomes the entering origin, which makes the
 * transition spec use no enter or exit animation and lets revealLayer do the work. Example:
 * Home→Detail with no offset gives Shared; Home→Editor with offset P gives Forward and an entering
 * origin P.
 */
private fun pushScreen(
    clickOffset: MutableState<Offset?>,
    pendingOffset: MutableState<Offset?>,
    reduceMotion: Boolean,
    current: Screen,
    backStack: SnapshotStateList<Screen>,
    offsets: SnapshotStateList<Offset?>,
    nextMotion: MutableState<NavMotion>,
    target: Screen,
    offset: Offset? = null,
) {
    // Clearing a leftover origin from an interrupted reveal or shrink keeps it from steering this
    // transition.
    clickOffset.value = null
    pendingOffset.value = null
    nextMotion.value = if (reduceMotion || !isSharedTransformPair(current, target)) NavMotion.Forward else NavMotion.Shared
    // The stack and the origin list are appended together to keep their sizes equal.
    backStack.add(target)
    offsets.add(offset)
    if (offset != null) clickOffset.value = offset
}

/**
 * currentClickOffset is the shared reveal point, read at the moment of the call. With reduced
 * motion the offset is null, so the push is a plain Forward slide with no circle.
 */
private fun pushRevealScreen(
    reduceMotion: Boolean,
    currentClickOffset: MutableState<Offset?>,
    clickOffset: MutableState<Offset?>,
    pendingOffset: MutableState<Offset?>,
    current: Screen,
    backStack: SnapshotStateList<Screen>,
    offsets: SnapshotStateList<Offset?>,
    nextMotion: MutableState<NavMotion>,
    target: Screen,
) = pushScreen(clickOffset, pendingOffset, reduceMotion, current, backStack, offsets, nextMotion, target, if (reduceMotion) null else currentClickOffset.value)

/**
 * Pops the top screen and arranges its exit. The leaving origin is the offset the top screen was
 * pushed with, so a screen opened with a reveal shrinks back to the same point. Example: stack
 * [Home, Editor] with origins [null, P] gives a leaving origin P, a target of Home and Back motion
 * (Home and Editor are not a shared pair), and leaves both lists one shorter.
 */
private fun popScreen(
    clickOffset: MutableState<Offset?>,
    pendingOffset: MutableState<Offset?>,
    reduceMotion: Boolean,
    offsets: SnapshotStateList<Offset?>,
    backStack: SnapshotStateList<Screen>,
    current: Screen,
    nextMotion: MutableState<NavMotion>,
) {
    clickOffset.value = null
    // Read before removal, while the top screen's index still points at its origin.
    pendingOffset.value = if (reduceMotion) null else offsets.getOrNull(backStack.lastIndex)
    // The screen that will become current, used only to choose the motion; Home is the fallback
    // for a one-entry stack.
    val target = backStack.getOrNull(backStack.lastIndex - 1) ?: Screen.Home
    nextMotion.value = if (reduceMotion || !isSharedTransformPair(current, target)) NavMotion.Back else NavMotion.Shared
    // With a single entry the stack is reset to Home instead of emptied, so it is never left
    // empty.
    if (backStack.size > 1) {
        backStack.removeAt(backStack.lastIndex)
        offsets.removeAt(offsets.lastIndex)
    } else {
        backStack.clear()
        backStack.add(Screen.Home)
        offsets.clear()
        offsets.add(null)
    }
}

/**
 * Drops everything above Home with a Back slide and no reveal origins. Deleting from the detail
 * screen uses it.
 */
private fun popToHome(
    clickOffset: MutableState<Offset?>,
    pendingOffset: MutableState<Offset?>,
    backStack: SnapshotStateList<Screen>,
    offsets: SnapshotStateList<Offset?>,
    nextMotion: MutableState<NavMotion>,
) {
    clickOffset.value = null
    pendingOffset.value = null
    nextMotion.value = NavMotion.Back
    backStack.clear()
    backStack.add(Screen.Home)
    offsets.clear()
    offsets.add(null)
}

/**
 * Makes target the only screen with a Tab crossfade, so tabs never stack on each other and back on
 * a tab root is not intercepted.
 */
private fun goTab(
    clickOffset: MutableState<Offset?>,
    pendingOffset: MutableState<Offset?>,
    backStack: SnapshotStateList<Screen>,
    offsets: SnapshotStateList<Offset?>,
    nextMotion: MutableState<NavMotion>,
    target: Screen,
) {
    clickOffset.value = null
    pendingOffset.value = null
    nextMotion.value = NavMotion.Tab
    backStack.clear()
    backStack.add(target)
    offsets.clear()
    offsets.add(null)
}

/**
 * Closes the content menu whether it was opened for a post or for a comment.
 */
private fun closeMenu(
    postMenuFor: MutableState<CirclePost?>,
    commentMenuFor: MutableState<CircleComment?>,
) {
    postMenuFor.value = null
    commentMenuFor.value = null
}

/**
 * Always shows a toast: the error text on failure, or a fixed confirmation when the error is null.
 */
private fun unblock(
    viewModel: DaymarkViewModel,
    context: Context,
    blockedUserId: Long,
) = viewModel.unblockUser(blockedUserId) { error ->
    Toast.makeText(context, error ?: "已取消拉黑", Toast.LENGTH_SHORT).show()
}

/**
 * Maps an activity task key to the screen where the task is done. Account and MarkPoint are
 * pushed, so back returns to the activity page; circle, home and templates tasks replace the stack
 * with that tab. Keys not listed do nothing.
 */
private fun goActivityTask(
    clickOffset: MutableState<Offset?>,
    pendingOffset: MutableState<Offset?>,
    backStack: SnapshotStateList<Screen>,
    offsets: SnapshotStateList<Offset?>,
    nextMotion: MutableState<NavMotion>,
    reduceMotion: Boolean,
    current: Screen,
    key: String,
) {
    when (key) {
        "bind_email" -> pushScreen(clickOffset, pendingOffset, reduceMotion, current, backStack, offsets, nextMotion, Screen.Account)
        "follow_official" -> goTab(clickOffset, pendingOffset, backStack, offsets, nextMotion, Screen.Circle)
        "checkin_3" -> pushScreen(clickOffset, pendingOffset, reduceMotion, current, backStack, offsets, nextMotion, Screen.MarkPoint)
        "first_event" -> goTab(clickOffset, pendingOffset, backStack, offsets, nextMotion, Screen.Home)
        "use_template" -> goTab(clickOffset, pendingOffset, backStack, offsets, nextMotion, Screen.Templates)
        "like_post", "comment_post" -> goTab(clickOffset, pendingOffset, backStack, offsets, nextMotion, Screen.Circle)
    }
}

/**
 * Returns silently when there is no state or no links. An unknown key gives an empty string, which
 * is blank, so nothing is opened.
 */
private fun openActivityAdv(uriHandler: UriHandler, uiState: State<ActivityState?>, key: String) {
    val links = uiState.value?.links ?: return
    val uri = when (key) {
        "xhs" -> links.xhs
        "douyin" -> links.douyin
        else -> ""
    }
    if (uri.isNotBlank()) uriHandler.openUri(uri)
}

/**
 * Builds the celebration title and milestone flag for a claim key. "gift:basic" and "gift:adv" use
 * the gift labels, "b:<key>" shows the matching basic task's rewardMp, and "a:<pf>" uses the
 * matching advanced task's label. Example: "b:daily" with rewardMp 5 gives a "+5" label and true.
 * Any missing state or match gives an empty label, and only "gift:basic" gives false.
 */
private fun activityReward(uiState: State<ActivityState?>, key: String): Pair<String, Boolean> {
    val state = uiState.value
    val label = when {
        key == "gift:basic" -> state?.basicGift?.label
        key == "gift:adv" -> state?.advGift?.label
        key.startsWith("b:") -> state?.basicTasks?.firstOrNull { it.key == key.removePrefix("b:") }?.let { "+${it.rewardMp} 迹点" }
        key.startsWith("a:") -> state?.advTasks?.firstOrNull { it.pf == key.removePrefix("a:") }?.label
        else -> null
    }.orEmpty()
    return label to (key != "gift:basic")
}

private fun claimActivity(
    viewModel: DaymarkViewModel,
    uiState: State<ActivityState?>,
    context: Context,
    pendingReward: MutableState<Pair<String, Boolean>?>,
    key: String,
) {
    // The reward is worked out before the request, from the state as it is at tap time.
    val reward = activityReward(uiState, key)
    viewModel.claimActivity(key) { error ->
        if (error != null) {
            Toast.makeText(context, error, Toast.LENGTH_SHORT).show()
        } else {
            // Setting this pair opens CelebrateDialog from DaymarkApp; a failure only toasts.
            pendingReward.value = reward
        }
    }
}

/**
 * Wraps AnimatedContent on the current screen and picks each transition from the navigation state
 * set by push and pop, calling content with the shared scope and the screen to draw.
 */
@Composable
private fun SharedTransitionScope.sharedTransitionContent(
    screen: Screen,
    clickOffset: MutableState<Offset?>,
    pendingOffset: MutableState<Offset?>,
    nextMotion: MutableState<NavMotion>,
    content: @Composable AnimatedContentScope.(sharedScope: SharedTransitionScope, target: Screen) -> Unit,
) {
    // Offsets set by push/pop override the regular screen transition.
    val transitionSpec: AnimatedContentTransitionScope<Screen>.() -> ContentTransform = remember {
        {
            when {
                // During a reveal neither screen animates on its own; the entering screen's
                // revealLayer clip is the whole effect.
                clickOffset.value != null -> EnterTransition.None togetherWith ExitTransition.None
                // A target offset of 0 means the outgoing screen does not move; it simply stays in
                // place for the 420 ms exit.
                // The leaving screen is drawn above the entering one so its shrink shows.
                pendingOffset.value != null -> (EnterTransition.None togetherWith slideOutVertically(tween(REVEAL_MS)) { 0 })
                    .apply { targetContentZIndex = -1f }
                else -> screenTransition(nextMotion.value)
            }
        }
    }
    // The Screen values are the content keys, so pushing a screen equal to the current one starts
    // no transition.
    AnimatedContent(
        targetState = screen,
        transitionSpec = transitionSpec,
        label = "screen",
    ) { target ->
        content(this@sharedTransitionContent, target)
    }
}

/**
 * The root screen of each bottom-nav tab; the when must cover every Tab value.
 */
private fun Tab.screen(): Screen = when (this) {
    Tab.HOME -> Screen.Home
    Tab.TEMPLATES -> Screen.Templates
    Tab.CIRCLE -> Screen.Circle
    Tab.SETTINGS -> Screen.Settings
}

/**
 * Only a non-null message is toasted; a null result shows nothing.
 */
private fun logoutDevice(model: DaymarkViewModel, context: Context, device: LoginDevice) {
    model.logoutLoginDevice(device) { message -> message?.let { Toast.makeText(context, it, Toast.LENGTH_SHORT).show() } }
}

/**
 * The callback's second value is ignored here, and only the message is toasted.
 */
private fun logoutOtherDevices(model: DaymarkViewModel, context: Context) {
    model.logoutOtherDevices { message, _ -> message?.let { Toast.makeText(context, it, Toast.LENGTH_SHORT).show() } }
}

private fun widgetCountExceeds(scope: BoxScope, onResult: (Boolean) -> Unit, limit: Int, manager: AppWidgetManager, name: ComponentName) {
    // If getAppWidgetIds throws, the count is taken as 0. For example, 3 placed widgets with limit =
    // 2 reports true; 2 widgets reports false.
    onResult(runCatching { manager.getAppWidgetIds(name).size }.getOrDefault(0) > limit)
}

/**
 * pf and acc are passed through unchanged, and any message from the view model is toasted.
 */
private fun bindAccount(model: DaymarkViewModel, context: Context, pf: String, acc: String) {
    model.bindActivityAcc(pf, acc) { it?.let { m -> Toast.makeText(context, m, Toast.LENGTH_SHORT).show() } }
}

private fun bindAccountAgain(model: DaymarkViewModel, context: Context, pf: String, acc: String) {
    model.bindActivityAcc(pf, acc) { it?.let { m -> Toast.makeText(context, m, Toast.LENGTH_SHORT).show() } }
}

private fun pickMarketTemplate(model: DaymarkViewModel, enteringOrigin: MutableState<Offset?>, leavingOrigin: MutableState<Offset?>, reducedMotion: Boolean, screen: Screen, screens: SnapshotStateList<Screen>, offsets: SnapshotStateList<Offset?>, motion: MutableState<NavMotion>, market: MarketTemplate) {
    val local = TemplateCatalog.fromServer(market)
    model.rememberMarketTemplate(local)
    // The template is converted and remembered before the editor is pushed. The editor is
    // keyed by the market displayId.
    pushScreen(enteringOrigin, leavingOrigin, reducedMotion, screen, screens, offsets, motion, Screen.Editor(templateId = market.displayId))
}

/**
 * Toasts the message when there is one; a null message means nothing is shown.
 */
private fun setDeviceFavorite(model: DaymarkViewModel, context: Context, device: LoginDevice, favorite: Boolean) {
    model.setDeviceFavorite(device, favorite) { message -> message?.let { Toast.makeText(context, it, Toast.LENGTH_SHORT).show() } }
}

private fun logoutDeviceRow(model: DaymarkViewModel, context: Context, device: LoginDevice) {
    model.logoutLoginDevice(device) { message -> message?.let { Toast.makeText(context, it, Toast.LENGTH_SHORT).show() } }
}

private fun logoutAllOthers(model: DaymarkViewModel, context: Context) {
    model.logoutOtherDevices { message, _ -> message?.let { Toast.makeText(context, it, Toast.LENGTH_SHORT).show() } }
}

/**
 * Sets saving and clears the old error before calling save. The failure callback turns saving off
 * and stores the error for the editor, and the success callback hands off to afterSave.
 */
private fun saveEvent(model: DaymarkViewModel, saving: MutableState<Boolean>, saveError: MutableState<String?>, context: Context, scope: CoroutineScope, savedId: MutableState<String?>, event: DaymarkEvent, image: MediaFiles.IncomingImage?, dropCover: Boolean) {
    saving.value = true
    saveError.value = null
    model.save(
        event,
        image,
        dropCover,
        {
            saving.value = false
            saveError.value = it
        },
    ) { afterSave(event, context, scope, saving, savedId) }
}

// Templates shared from the market carry an "S"-prefixed row id.
private fun afterSave(event: DaymarkEvent, context: Context, scope: CoroutineScope, saving: MutableState<Boolean>, savedId: MutableState<String?>) {
    // Stores the saved id first, which is what makes the effect in DaymarkApp reopen the event's
    // detail.
    saving.value = false
    savedId.value = event.id
    if (event.templateId.startsWith("S")) {
        // Example: "S42" gives row id 42 and reports a use when a token is stored. "Sabc" gives
        // null, and no report is sent.
        val rowId = event.templateId.removePrefix("S").toLongOrNull()
        val token = AccountStore(context).load()?.token
        // A fetch needs both a numeric row id and a stored account token. It runs in the given
        // scope after the save has already been reported.
        // Its toasts need the main thread, whichever thread the report's call returns on.
        if (rowId != null && token != null) scope.launch(Dispatchers.Main) {
            // The use report's answer is shown, not dropped: the first use, or why it did not count.
            TemplateUseTask(token, rowId).run()
                .onSuccess { if (it.first) Toast.makeText(context, "第一次用这套模板 · 迹点余额 ${it.balance}", Toast.LENGTH_SHORT).show() }
                .onFailure { Toast.makeText(context, "这次使用没记上：${it.message}", Toast.LENGTH_SHORT).show() }
        }
    }
}

/**
 * The pop to Home happens from the callback passed to delete, so the stack changes only when the
 * view model calls back.
 */
private fun deleteAndGoHome(model: DaymarkViewModel, eventId: String, enteringOrigin: MutableState<Offset?>, leavingOrigin: MutableState<Offset?>, screens: SnapshotStateList<Screen>, offsets: SnapshotStateList<Offset?>, motion: MutableState<NavMotion>) {
    model.delete(eventId) { popToHome(enteringOrigin, leavingOrigin, screens, offsets, motion) }
}

/**
 * screen must be a Screen.Detail; the cast throws ClassCastException otherwise. The Detail route
 * passes its own target.
 */
private fun applyBackdrop(
    model: DaymarkViewModel,
    screen: Screen,
    image: MediaFiles.IncomingImage?,
    onDone: (String?) -> Unit,
) = model.setBackdrop((screen as Screen.Detail).eventId, image, onDone)

/**
 * Same precondition as applyBackdrop. adaptive is passed on unchanged with the image.
 */
private fun applyCardPhoto(
    model: DaymarkViewModel,
    screen: Screen,
    image: MediaFiles.IncomingImage?,
    adaptive: Boolean,
    onDone: (String?) -> Unit,
) = model.setCardPhoto((screen as Screen.Detail).eventId, image, adaptive, onDone)

private fun applyPhotoBlur(
    model: DaymarkViewModel,
    screen: Screen,
    enabled: Boolean,
    radius: Int,
) = model.setPhotoBlur((screen as Screen.Detail).eventId, enabled, radius)

// A tapped banner opens that person's chat.
private fun openBannerChat(model: DaymarkViewModel, screens: SnapshotStateList<Screen>, offsets: SnapshotStateList<Offset?>, motion: MutableState<NavMotion>, data: IncomingBanner) {
    // Bypasses pushScreen, so the origins are left as they are and the new chat gets a null
    // origin. Zoom motion scales the chat in from 0.88 near the top centre, the banner's side of
    // the screen.
    model.dismissBanner()
    model.openChat(data.peer)
    motion.value = NavMotion.Zoom
    screens.add(Screen.Chat(data.peer.id))
    offsets.add(null)
}

private fun deleteCirclePost(target: MutableState<CirclePost?>, model: DaymarkViewModel, context: Context) {
    // The menu target is cleared before the request, so the sheet closes at once; only a failure
    // message is toasted.
    target.value?.let { post ->
        target.value = null
        model.deletePost(post.id) { message -> message?.let { Toast.makeText(context, it, Toast.LENGTH_SHORT).show() } }
    }
}

private fun reportCircleContent(model: DaymarkViewModel, target: MutableState<Pair<String, Long>?>, busy: MutableState<Boolean>, scope: CoroutineScope, reason: String, detail: String, onDone: (String?) -> Unit) {
    // The target is read once. If the sheet is still open with no target, the sheet is told the
    // content is gone instead of sending anything.
    val report = target.value
    if (report == null) {
        onDone("这条内容不在了")
    } else {
        busy.value = true
        val (kind, id) = report
        model.reportContent(kind, id, reason, detail) { reported ->
            busy.value = false
            // A null result means the report went through; the sheet gets the result either way.
            onDone(reported)
            // Only on success is the target cleared, through clearReportTarget in the given scope
            // with the report that was sent. A failure leaves the sheet open on the same target
            // for a retry.
            if (reported == null) scope.launch { clearReportTarget(report, target) }
        }
    }
}

private fun blockCircleUser(model: DaymarkViewModel, target: MutableState<AccountUser?>, busy: MutableState<Boolean>, context: Context) {
    // Nothing happens without a target. The target is cleared and a toast shown once the request
    // answers, whether it failed or succeeded.
    target.value?.let { user ->
        busy.value = true
        model.blockUser(user) { error ->
            busy.value = false
            target.value = null
            Toast.makeText(context, error ?: "已拉黑 ${user.username}", Toast.LENGTH_SHORT).show()
        }
    }
}

// Matched list ↔ detail pairs, which move as shared elements.
private fun isSharedTransformPair(from: Screen, to: Screen): Boolean =
    (from is Screen.Home && to is Screen.Detail) || (from is Screen.Detail && to is Screen.Home) ||
        (from is Screen.Circle && to is Screen.PostDetail) ||
        (from is Screen.PostDetail && to is Screen.Circle) ||
        (from is Screen.Templates && to is Screen.TemplateDetail) ||
        (from is Screen.TemplateDetail && to is Screen.Templates)

/**
 * Chooses the enter and exit animations for one motion kind. Example on a 1080 px wide screen:
 * Forward slides the new screen in from 216 px right (1/5) while the old one moves about 77 px
 * left (1/14) and fades. Back mirrors this. Tab is a plain 160 ms fade in against a 120 ms fade
 * out.
 */
private fun AnimatedContentTransitionScope<Screen>.screenTransition(
    motion: NavMotion,
): ContentTransform {
    // Shared fade-in for Forward and Back: 220 ms after a 60 ms delay, so the new screen appears
    // slightly after the old one starts leaving.
    val spec: TweenSpec<Float> = tween(220, 60, easeOut)
    val spec1: TweenSpec<Float> = tween(180, easing = easeSettle)
    val content: ContentTransform = when (motion) {
        NavMotion.Tab -> fadeIn(tween(160, easing = easeOut)) togetherWith
            fadeOut(tween(120, easing = easeSettle))
        // Starts at 88% scale from a point 4% down from the top, horizontally centred, with a fade
        // that begins 40 ms in.
        NavMotion.Zoom -> (scaleIn(tween(320, easing = easeOut), 0.88f,
            transformOrigin = TransformOrigin(0.5f, 0.04f)) + fadeIn(tween(200, 40))) togetherWith
            fadeOut(tween(160, easing = easeSettle))
        // Shared motion only fades the two screens; the sharedBounds elements inside them do the
        // moving.
        NavMotion.Shared -> (fadeIn(tween(180, 60, easeOut))) togetherWith
            (fadeOut(tween(180, easing = easeSettle)))
        NavMotion.Forward -> (
            (slideInHorizontally(tween(360, easing = easeOut)) { it / 5 } +
                fadeIn(spec) +
                scaleIn(tween(360, easing = easeOut), initialScale = 0.985f)) togetherWith
                (slideOutHorizontally(tween(300, easing = easeSettle)) { -it / 14 } +
                    fadeOut(spec1))
            )
        NavMotion.Back -> (
            (slideInHorizontally(tween(340, easing = easeOut)) { -it / 14 } +
                fadeIn(spec)) togetherWith
                (slideOutHorizontally(tween(300, easing = easeSettle)) { it / 5 } +
                    fadeOut(spec1))
            )
    }
    return content
}

// Reveal and shrink layers: modifiers that clip their content to a circle that grows or
// shrinks from a point.

/**
 * Reveal clip-circle geometry for a layer that occupies [coords]'s bounds: [originRoot] in the
 * layer's local space, and the distance from it to the furthest corner of those bounds. That is
 * the radius at which the circle covers the whole layer.
 */
private fun revealGeometry(coords: LayoutCoordinates, originRoot: Offset): Pair<Offset, Float> {
  // Converts the root-space origin into layer space and returns the largest distance to the four
  // corners. Example: a 1000×2000 layer with origin (100, 100) has its farthest corner at (1000,
  // 2000), a radius of hypot(900, 1900) ≈ 2102.
  val origin = originRoot - coords.localToRoot(Offset.Zero)
  val w = coords.size.width.toFloat()
  val h = coords.size.height.toFloat()
  return origin to
      maxOf(
          hypot(origin.x.toDouble(), origin.y.toDouble()),
          hypot((w - origin.x).toDouble(), origin.y.toDouble()),
          hypot(origin.x.toDouble(), (h - origin.y).toDouble()),
          hypot((w - origin.x).toDouble(), (h - origin.y).toDouble()),
        )
        .toFloat()
}

/**
 * Clips its content to a circle that grows from [originRoot] to cover the whole layer, then
 * calls [onDone]. The radius animates from 0 to the [revealGeometry] max on an [Animatable].
 */
@Composable
private fun Modifier.revealLayer(originRoot: Offset?, onDone: () -> Unit): Modifier {
  // Without an origin the layer is left unclipped and no state is remembered.
  if (originRoot == null) return this
  val coords = remember { mutableStateOf<LayoutCoordinates?>(null) }
  // Starts at 0, so the layer is fully hidden until the circle begins to grow.
  val radius = remember { Animatable(0f) }
  // Keyed on the origin, so a new origin restarts the wait and the growth.
  LaunchedEffect(originRoot) {
    // Grow the circle once the layer has been laid out; the radius stays 0 until then
    // so the layer starts hidden.
    snapshotFlow { coords.value }.first { it != null }
    val layout = coords.value ?: return@LaunchedEffect
    val (_, target) = revealGeometry(layout, originRoot)
    radius.animateTo(target, tween(REVEAL_MS, easing = easeOut))
    // The circle now covers the whole layer; report completion.
    onDone()
  }
  // Records the layer's coordinates on every layout, and the draw step reads them to place the
  // circle.
  return onGloballyPositioned { coords.value = it }
    .drawWithContent {
      val c = coords.value
      val center = if (c != null) originRoot - c.localToRoot(Offset.Zero) else originRoot
      // Before the first layout the radius is forced to 0, so nothing shows at the wrong place.
      val r = if (c == null) 0f else radius.value
      val path = Path().apply { addOval(Rect(center, r)) }
      clipPath(path) { this@drawWithContent.drawContent() }
    }
}

/**
 * Clips its content to a circle around [originRoot] that shrinks from covering the whole layer
 * down to nothing, then calls [onDone].
 */
@Composable
private fun Modifier.shrinkLayer(originRoot: Offset?, onDone: () -> Unit): Modifier {
  // Without an origin the leaving layer is left unclipped and simply disappears when the
  // transition ends.
  if (originRoot == null) return this
  val coords = remember { mutableStateOf<LayoutCoordinates?>(null) }
  val radius = remember { Animatable(0f) }
  // Set once the radius has been snapped to its full size.
  var armed by remember { mutableStateOf(false) }
  LaunchedEffect(originRoot) {
    snapshotFlow { coords.value }.first { it != null }
    val layout = coords.value ?: return@LaunchedEffect
    val (_, maxRadius) = revealGeometry(layout, originRoot)
    // The bounds keep the radius within 0 to maxRadius for the snap and the animation.
    radius.updateBounds(0f, maxRadius)
    radius.snapTo(maxRadius)
    // Armed only after the snap, so no frame is drawn with the initial radius of 0, which would
    // hide the layer before the shrink.
    armed = true
    // Shrinks over REVEAL_MS, matching the 420 ms exit the transition spec holds the leaving
    // screen in place for.
    radius.animateTo(0f, tween(REVEAL_MS, easing = easeSettle))
    onDone()
  }
  return onGloballyPositioned { coords.value = it }
    .drawWithContent {
      val c = coords.value
      // Until the circle is armed at full size, draw the layer unclipped.
      if (!armed || c == null) {
        drawContent()
      } else {
        val center = originRoot - c.localToRoot(Offset.Zero)
        val path = Path().apply { addOval(Rect(center, radius.value)) }
        clipPath(path) { this@drawWithContent.drawContent() }
      }
    }
}

private fun ContentDrawScope.drawRevealLayer(
    shrinkOrigin: MutableState<LayoutCoordinates?>,
    callCenterRoot: Offset,
    revealShrinking: MutableState<Boolean>,
    shrinkCircle: Animatable<Float, AnimationVector1D>,
) {
    val coords = shrinkOrigin.value
    if (revealShrinking.value && coords != null) {
        // Clip the content to a circle of the animated radius around the reveal center.
        val (center, _) = revealGeometry(coords, callCenterRoot)
        val circle = Path().apply {
            addOval(Rect(center = center, radius = shrinkCircle.value))
        }
        clipPath(circle, clipOp = ClipOp.Intersect) { this@drawRevealLayer.drawContent() }
    } else {
        drawContent()
    }
}

/**
 * Shows the notices in rail mode. onBack is empty: the pane has no back of its own.
 */
@Composable
private fun noticesPane(
    model: DaymarkViewModel,
    notices: State<List<SystemNotice>>,
    noticesLoading: State<Boolean>,
    noticesError: State<String?>,
) {
    // The three values are read from State here, so the pane recomposes when the view model
    // updates notices.
    val serverList = notices.value
    val loading = noticesLoading.value
    val error = noticesError.value
    // Reload calls refreshNotices, while the full-screen notices route reloads with loadNotices.
    NoticesScreen(
        notices = serverList,
        loading = loading,
        error = error,
        onBack = {},
        onReload = { model.refreshNotices() },
        hideBack = true,
    )
}

/**
 * The interactions list inside the two-pane messages layout, with no back of its own.
 */
@Composable
private fun interactionsPane(
    model: DaymarkViewModel,
    reducedMotion: Boolean,
    screen: Screen,
    interactions: State<List<InteractionItem>>,
    interactionsLoading: State<Boolean>,
    interactionsError: State<String?>,
    enteringOrigin: MutableState<Offset?>,
    leavingOrigin: MutableState<Offset?>,
    stack: SnapshotStateList<Screen>,
    revealOrigins: SnapshotStateList<Offset?>,
    motion: MutableState<NavMotion>,
) {
    // Read from State, so the pane follows the view model's list, loading flag and error.
    val serverList = interactions.value
    val loading = interactionsLoading.value
    val error = interactionsError.value
    // Opening a post goes through push with every overlay and stack. Where PostDetail lands
    // depends on reducedMotion and the current screen.
    InteractionsScreen(
        interactions = serverList,
        loading = loading,
        error = error,
        onBack = {},
        onReload = { model.refreshInteractions() },
        onOpenPost = {
            pushScreen(
                enteringOrigin,
                leavingOrigin,
                reducedMotion,
                screen,
                stack,
                revealOrigins,
                motion,
                Screen.PostDetail(it),
            )
        },
        embedded = true,
    )
}

private fun deleteChatItem(
    model: DaymarkViewModel,
    localContext: Context,
    itemId: String,
) {
    model.delete(
        itemId,
        {
            Toast.makeText(localContext, it, Toast.LENGTH_SHORT).show()
        },
        {
            Toast.makeText(localContext, "这个时刻删掉了", Toast.LENGTH_SHORT).show()
        },
    )
}

private fun setFavoriteDevice(
    model: DaymarkViewModel,
    localContext: Context,
    device: LoginDevice,
    favorite: Boolean,
) {
    model.setDeviceFavorite(device, favorite) {
        if (it != null) {
            Toast.makeText(localContext, it, Toast.LENGTH_SHORT).show()
        }
    }
}

// Chat pane content for one chat: wires the chat's state and callbacks into ChatScreen.
@Composable
private fun chatPane(
    model: DaymarkViewModel,
    account: State<AccountUser?>,
    context: Context,
    reducedMotion: Boolean,
    activeScreen: Screen,
    chats: State<Map<Long, ChatState>>,
    profiles: State<Map<Long, ProfileState>>,
    events: State<List<DaymarkEvent>>,
    stagedShare: State<CirclePost?>,
    chatJump: MutableState<Pair<Long, Long>?>,
    enteringOrigin: MutableState<Offset?>,
    leavingOrigin: MutableState<Offset?>,
    stack: SnapshotStateList<Screen>,
    revealOrigins: SnapshotStateList<Offset?>,
    motion: MutableState<NavMotion>,
    reportTargetState: MutableState<Pair<String, Long>?>,
    chatId: Long,
    onClose: () -> Unit,
    showInfo: () -> Unit,
    draft: String? = null,
) {
                // This can be null before the chat has been loaded into the map, which also leaves
                // peer null.
                val chatState = chats.value[chatId]
                // Load the chat's messages and mark it active while the pane is shown.
                LaunchedEffect(chatId) { model.loadMessages(chatId, true) }
                // When chatId changes, the old effect is disposed before the new one runs, so the
                // new id is the one that stays set.
                DisposableEffect(chatId) { activeChatEffect(model, chatId, this) }
                // Null until the chat is in the map; ChatScreen then gets a null peer and an empty
                // ChatState.
                val peer = chatState?.peer
                val currentUser = account.value
                val state = chatState ?: ChatState()
                // The user's own posts come from their profile entry, empty when signed out or not
                // loaded. The profile load callback below fills it.
                val myPosts = account.value?.let { profiles.value[it.id]?.posts }.orEmpty()
                val momentEvents = events.value
                val pendingPost = stagedShare.value
                // The chat-info search jump applies only when the pair's first value is this chat's
                // id, and then the second value (the message id) is passed on. Every other chat
                // gets null, and dismissing clears the pair for all chats.
                val opener = chatJump.value?.takeIf { it.first == chatId }?.second
                // The one-shot jump is cleared by its dismiss callback. Recall and react forward
                // only failure messages, and image sends ignore their result.
                ChatScreen(
                    peer,
                    currentUser,
                    state,
                    null,
                    myPosts,
                    momentEvents,
                    pendingPost,
                    opener,
                    { chatJump.value = null },
                    model::clearStagedShare,
                    { body -> model.sendStagedShare(chatId, body) },
                    onClose,
                    { model.loadOlderMessages(chatId) },
                    { model.loadMessages(chatId, true) },
                    { body -> model.sendMessage(chatId, body) },
                    { post -> model.sendMessage(chatId, "", post) },
                    { mom -> model.sendMoment(chatId, mom) },
                    { account.value?.let { model.loadProfile(it.id) } },
                    // Only a failure has something to tell.
                    { mid, onResult -> model.recallMessage(chatId, mid) { it?.let(onResult) } },
                    { mid, em, onResult -> model.reactMessage(chatId, mid, em) { it?.let(onResult) } },
                    { shareId, accept -> respondChatBackground(model, chatId, context, shareId, accept) },
                    { imgs, orig -> model.sendDmImages(chatId, imgs, orig) {} },
                    { mid -> model.retryMessage(chatId, mid) },
                    { pushScreen(enteringOrigin, leavingOrigin, reducedMotion, activeScreen, stack, revealOrigins, motion, Screen.UserProfile(it)) },
                    { pushScreen(enteringOrigin, leavingOrigin, reducedMotion, activeScreen, stack, revealOrigins, motion, Screen.Account) },
                    { pushScreen(enteringOrigin, leavingOrigin, reducedMotion, activeScreen, stack, revealOrigins, motion, Screen.PostDetail(it)) },
                    showInfo,
                    { reportTargetState.value = "user" to chatId },
                    { pushScreen(enteringOrigin, leavingOrigin, reducedMotion, activeScreen, stack, revealOrigins, motion, Screen.Membership) },
                    Modifier.fillMaxSize(),
                    true,
                    draft,
                )
            }

/**
 * Side rail of chat info for one peer in the two-pane messages layout, wired to the same
 * view-model calls as ChatInfoScreen. Opening the full info page closes the rail and pushes
 * ChatInfo.
 */
@Composable
private fun chatInfoRail(
    pinnedPanePeers: Set<Long>,
    model: DaymarkViewModel,
    localContext: Context,
    reducedMotion: Boolean,
    screen: Screen,
    chatStates: State<Map<Long, ChatState>>,
    accountUserState: State<AccountUser?>,
    chatFiles: State<List<File>>,
    chatSearch: State<ChatSearchState>,
    chatJump: MutableState<Pair<Long, Long>?>,
    enteringOrigin: MutableState<Offset?>,
    leavingOrigin: MutableState<Offset?>,
    stack: SnapshotStateList<Screen>,
    revealOrigins: SnapshotStateList<Offset?>,
    motion: MutableState<NavMotion>,
    reportTargetState: MutableState<Pair<String, Long>?>,
    blockTargetState: MutableState<AccountUser?>,
    chatId: Long,
    onClose: () -> Unit,
) {
    val chatState = chatStates.value[chatId]
    // Blocked state is taken from the live blocked list rather than the stored peer, so the rail
    // follows block and unblock at once.
    val blocked = model.blockedUsers.collectAsStateWithLifecycle().value.any { it.id == chatId }
    val info = chatState?.peer?.copy(blockedByMe = blocked)
    val prefs = chatState?.prefs ?: ChatThreadPrefs()
    val shareState = chatState?.share
    val myUserId = accountUserState.value?.id
    // The only caller passes setOf(chatId), so this is true in the shown use.
    val inPinned = chatId in pinnedPanePeers
    val isMember = accountUserState.value?.member == true
    // The rail's background view lists the device's library of own backgrounds (chatinfo).
    LaunchedEffect(Unit) { model.loadLocalChatBgs() }
    ChatInfoRail(
        peer = info,
        prefs = prefs,
        shareState = shareState,
        myUserId = myUserId,
        isPinnedPane = inPinned,
        isMember = isMember,
        files = chatFiles.value,
        search = chatSearch.value,
        onClose = onClose,
        onMutedChange = {
            model.setChatPrefs(chatId, muted = it)
        },
        onPinnedChange = {
            model.setChatPrefs(chatId, pinned = it)
        },
        onHiddenChange = {
            model.setChatPrefs(chatId, immersive = it)
        },
        onSearch = { model.searchChatMessages(chatId, it) },
        onClearSearch = { model.clearChatSearch() },
        onJumpToMessage = {
            // Remember the chat and the message to jump to
            chatJump.value = chatId to it
        },
        onBgChange = { mode, url ->
            model.setChatPrefs(
                chatId,
                bgKind = mode,
                bgValue = url,
            )
        },
        onClearChat = {
            model.clearChat(chatId) { error -> error?.let { Toast.makeText(localContext, it, Toast.LENGTH_SHORT).show() } }
        },
        onShareBg = { model.shareChatBg(chatId, it) },
        onCancelBg = { shareId, callback ->
            model.cancelChatBg(chatId, shareId, callback)
        },
        onApplyLocalBg = { file, callback ->
            model.applyLocalChatBg(chatId, file, callback)
        },
        onToast = {
            Toast.makeText(localContext, it, Toast.LENGTH_SHORT).show()
        },
        onOpenChatInfo = {
            onClose()
            pushScreen(
                enteringOrigin,
                leavingOrigin,
                reducedMotion,
                screen,
                stack,
                revealOrigins,
                motion,
                Screen.ChatInfo(chatId),
            )
        },
        onOpenUser = { reportTargetState.value = "user" to chatId },
        onOpenPeer = {
            if (blocked) unblock(model, localContext, chatId) else chatState?.peer?.let { blockTargetState.value = it }
        },
    )
}

/**
 * A member with the post loaded starts an edit and goes to Publish. Everyone else, or a post that
 * is not loaded, goes to Membership.
 */
private fun publishOrJoin(postId: Long, model: DaymarkViewModel, posts: Map<Long, CirclePost>, user: AccountUser?, enteringOrigin: MutableState<Offset?>, leavingOrigin: MutableState<Offset?>, reducedMotion: Boolean, screen: Screen, screens: SnapshotStateList<Screen>, offsets: SnapshotStateList<Offset?>, motion: MutableState<NavMotion>) {
    val post = posts[postId]
    if (post != null && user?.member == true) {
        model.beginEditPost(post)
        pushScreen(enteringOrigin, leavingOrigin, reducedMotion, screen, screens, offsets, motion, Screen.Publish)
    } else {
        pushScreen(enteringOrigin, leavingOrigin, reducedMotion, screen, screens, offsets, motion, Screen.Membership)
    }
}

/**
 * Does nothing when the post is not in the index. Otherwise the post is staged for that user and
 * their chat is pushed to send it.
 */
private fun shareAndChat(postId: Long, posts: Map<Long, CirclePost>, model: DaymarkViewModel, enteringOrigin: MutableState<Offset?>, leavingOrigin: MutableState<Offset?>, reducedMotion: Boolean, screen: Screen, screens: SnapshotStateList<Screen>, offsets: SnapshotStateList<Offset?>, motion: MutableState<NavMotion>, user: AccountUser) {
    posts[postId]?.let {
        model.sharePostTo(user, it)
        pushScreen(enteringOrigin, leavingOrigin, reducedMotion, screen, screens, offsets, motion, Screen.Chat(user.id))
    }
}

// Track the open chat for the lifetime of its screen.
private fun activeChatEffect(
    model: DaymarkViewModel,
    chatId: Long,
    scope: DisposableEffectScope,
): DisposableEffectResult = scope.run {
    // Sets the active chat when the effect starts and clears it to null on dispose. On a chat id
    // change the old dispose runs before the new set, so the new id stays.
    model.setActiveChat(chatId)
    onDispose { model.setActiveChat(null) }
}

/**
 * Accepting or declining a shared background; only a non-null message is toasted.
 */
private fun respondChatBackground(model: DaymarkViewModel, peerId: Long, context: Context, shareId: Long, accept: Boolean) {
    model.respondChatBg(peerId, shareId, accept) { message -> message?.let { Toast.makeText(context, it, Toast.LENGTH_SHORT).show() } }
}
