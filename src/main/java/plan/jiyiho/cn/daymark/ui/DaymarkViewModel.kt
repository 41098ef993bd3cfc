package plan.jiyiho.cn.daymark.ui

import android.app.Application
import android.content.Intent
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import plan.jiyiho.cn.daymark.data.EventRepository
import plan.jiyiho.cn.daymark.data.MarketTemplateMirror
import plan.jiyiho.cn.daymark.data.MediaFiles
import plan.jiyiho.cn.daymark.data.OfficialTemplateMirror
import plan.jiyiho.cn.daymark.data.TemplateCatalog
import plan.jiyiho.cn.daymark.data.account.AccountApi
import plan.jiyiho.cn.daymark.data.account.AccountStore
import plan.jiyiho.cn.daymark.data.account.ActivityState
import plan.jiyiho.cn.daymark.data.account.ApiException
import plan.jiyiho.cn.daymark.data.account.FeedCache
import plan.jiyiho.cn.daymark.data.account.SyncDelta
import plan.jiyiho.cn.daymark.data.account.TemplateMarketApi
import plan.jiyiho.cn.daymark.domain.AccountUser
import plan.jiyiho.cn.daymark.domain.CircleComment
import plan.jiyiho.cn.daymark.domain.CirclePost
import plan.jiyiho.cn.daymark.domain.Conversation
import plan.jiyiho.cn.daymark.domain.DaymarkEvent
import plan.jiyiho.cn.daymark.domain.IncomingBanner
import plan.jiyiho.cn.daymark.domain.InteractionItem
import plan.jiyiho.cn.daymark.domain.InteractionSummary
import plan.jiyiho.cn.daymark.domain.LoginDevice
import plan.jiyiho.cn.daymark.domain.MarketTemplate
import plan.jiyiho.cn.daymark.domain.MediaItem
import plan.jiyiho.cn.daymark.domain.Membership
import plan.jiyiho.cn.daymark.domain.NoticeSummary
import plan.jiyiho.cn.daymark.domain.ReminderPrefs
import plan.jiyiho.cn.daymark.domain.ReminderSound
import plan.jiyiho.cn.daymark.domain.SystemNotice
import plan.jiyiho.cn.daymark.domain.Template
import plan.jiyiho.cn.daymark.reminder.ReminderScheduler
import plan.jiyiho.cn.daymark.widget.DaymarkWidgetProvider
import plan.jiyiho.cn.daymark.widget.WidgetSlot
import java.io.File

/**
 * App state shared by MainActivity and WidgetConfigActivity: local events and settings from
 * [EventRepository], the signed-in account from [AccountStore], and the server state from
 * [AccountApi]. init only reads the stored account and settings and loads the events, so a second
 * instance stays cheap.
 */
class DaymarkViewModel(app: Application) : AndroidViewModel(app) {

    internal val repository = EventRepository(app)
    internal val accountStore = AccountStore(app)
    internal val accountApi = AccountApi(feedCache = FeedCache(app))

    /** Session token of the signed-in account; null when signed out. */
    internal var token: String? = null

    // Sync cursors and in-flight flags (SyncNow.kt).
    internal var postCursor = 0L
    internal var msgCursor = 0L
    internal var readCursor = 0L
    internal var interactionCursor = 0L
    internal var noticeCursor = 0L
    internal var syncing = false
    internal var syncingMessages = false

    // createdAt of the newest message seen; only messages after it raise a banner.
    private var lastMessageAt = 0L
    private var bannerSeq = 0L

    // ---- local events and settings ----
    private val _theme = MutableStateFlow(ThemePref.SYSTEM)
    val theme: StateFlow<ThemePref> = _theme.asStateFlow()
    private val _reminderSound = MutableStateFlow(ReminderSound.RING)
    val reminderSound: StateFlow<ReminderSound> = _reminderSound.asStateFlow()
    private val _reminderDefaultAdvance = MutableStateFlow(ReminderPrefs.DEFAULT_ADVANCE)
    val reminderDefaultAdvance: StateFlow<Int> = _reminderDefaultAdvance.asStateFlow()
    private val _events = MutableStateFlow<List<DaymarkEvent>>(emptyList())
    val events: StateFlow<List<DaymarkEvent>> = _events.asStateFlow()
    private val _media = MutableStateFlow<Map<String, MediaItem>>(emptyMap())
    val media: StateFlow<Map<String, MediaItem>> = _media.asStateFlow()
    private val _manualSort = MutableStateFlow(false)
    val manualSort: StateFlow<Boolean> = _manualSort.asStateFlow()
    private val _loading = MutableStateFlow(true)
    val loading: StateFlow<Boolean> = _loading.asStateFlow()
    private val _error = MutableStateFlow<String?>(null)
    val error: StateFlow<String?> = _error.asStateFlow()
    private val _openEvent = MutableStateFlow<String?>(null)
    val openEvent: StateFlow<String?> = _openEvent.asStateFlow()
    private val _resetHome = MutableStateFlow(false)
    val resetHome: StateFlow<Boolean> = _resetHome.asStateFlow()
    private val _widgetCount = MutableStateFlow<Int?>(null)
    val widgetCount: StateFlow<Int?> = _widgetCount.asStateFlow()
    private val _widgetSlots = MutableStateFlow<List<WidgetSlot>?>(null)
    val widgetSlots: StateFlow<List<WidgetSlot>?> = _widgetSlots.asStateFlow()
    private val _officialTemplates = MutableStateFlow<List<Template>>(emptyList())
    val officialTemplates: StateFlow<List<Template>> = _officialTemplates.asStateFlow()
    private val _marketTemplates = MutableStateFlow<List<Template>>(emptyList())
    val marketTemplates: StateFlow<List<Template>> = _marketTemplates.asStateFlow()

    // ---- account ----
    internal val _account = MutableStateFlow<AccountUser?>(null)
    val account: StateFlow<AccountUser?> = _account.asStateFlow()
    private val _membership = MutableStateFlow(Membership())
    val membership: StateFlow<Membership> = _membership.asStateFlow()
    private val _membershipLoading = MutableStateFlow(false)
    val membershipLoading: StateFlow<Boolean> = _membershipLoading.asStateFlow()
    private val _loginDevices = MutableStateFlow(LoginDevicesState())
    val loginDevices: StateFlow<LoginDevicesState> = _loginDevices.asStateFlow()
    private val _blockedUsers = MutableStateFlow<List<AccountUser>>(emptyList())
    val blockedUsers: StateFlow<List<AccountUser>> = _blockedUsers.asStateFlow()
    private val _blockedFailed = MutableStateFlow(false)
    val blockedFailed: StateFlow<Boolean> = _blockedFailed.asStateFlow()
    private val _reportedTargets = MutableStateFlow<Set<String>>(emptySet())
    val reportedTargets: StateFlow<Set<String>> = _reportedTargets.asStateFlow()
    private val _activityState = MutableStateFlow<ActivityState?>(null)
    val activityState: StateFlow<ActivityState?> = _activityState.asStateFlow()
    private val _activityLoading = MutableStateFlow(false)
    val activityLoading: StateFlow<Boolean> = _activityLoading.asStateFlow()

    // ---- circle ----
    internal val _feedScope = MutableStateFlow(FeedScope.LATEST)
    val feedScope: StateFlow<FeedScope> = _feedScope.asStateFlow()
    internal val _feeds = MutableStateFlow<Map<FeedScope, FeedState>>(emptyMap())
    val feed: StateFlow<Map<FeedScope, FeedState>> = _feeds.asStateFlow()
    private val _postIndex = MutableStateFlow<Map<Long, CirclePost>>(emptyMap())
    val postIndex: StateFlow<Map<Long, CirclePost>> = _postIndex.asStateFlow()
    private val _profiles = MutableStateFlow<Map<Long, ProfileState>>(emptyMap())
    val profiles: StateFlow<Map<Long, ProfileState>> = _profiles.asStateFlow()
    private val _friends = MutableStateFlow<List<AccountUser>>(emptyList())
    val friends: StateFlow<List<AccountUser>> = _friends.asStateFlow()
    private val _relations = MutableStateFlow<Map<RelationKind, RelationsState>>(emptyMap())
    internal val relations: StateFlow<Map<RelationKind, RelationsState>> = _relations.asStateFlow()
    private val _recentContacts = MutableStateFlow<List<AccountUser>>(emptyList())
    val recentContacts: StateFlow<List<AccountUser>> = _recentContacts.asStateFlow()
    private val _comments = MutableStateFlow<Map<Long, List<CircleComment>>>(emptyMap())
    val comments: StateFlow<Map<Long, List<CircleComment>>> = _comments.asStateFlow()
    private val _commentsLoading = MutableStateFlow<Set<Long>>(emptySet())
    val commentsLoading: StateFlow<Set<Long>> = _commentsLoading.asStateFlow()
    private val _commentsError = MutableStateFlow<Map<Long, String>>(emptyMap())
    val commentsError: StateFlow<Map<Long, String>> = _commentsError.asStateFlow()
    internal val _publishImages = MutableStateFlow<List<PublishImage>>(emptyList())
    internal val publishImages: StateFlow<List<PublishImage>> = _publishImages.asStateFlow()

    // ---- messages ----
    private val _conversations = MutableStateFlow<List<Conversation>>(emptyList())
    val conversations: StateFlow<List<Conversation>> = _conversations.asStateFlow()
    private val _conversationsLoading = MutableStateFlow(false)
    val conversationsLoading: StateFlow<Boolean> = _conversationsLoading.asStateFlow()
    private val _conversationsError = MutableStateFlow<String?>(null)
    val conversationsError: StateFlow<String?> = _conversationsError.asStateFlow()
    private val _unreadTotal = MutableStateFlow(0)
    val unreadTotal: StateFlow<Int> = _unreadTotal.asStateFlow()
    private val _incomingBanner = MutableStateFlow<IncomingBanner?>(null)
    val incomingBanner: StateFlow<IncomingBanner?> = _incomingBanner.asStateFlow()
    private val _noticeSummary = MutableStateFlow(NoticeSummary())
    val noticeSummary: StateFlow<NoticeSummary> = _noticeSummary.asStateFlow()
    private val _interactionSummary = MutableStateFlow(InteractionSummary())
    val interactionSummary: StateFlow<InteractionSummary> = _interactionSummary.asStateFlow()
    private val _interactions = MutableStateFlow<List<InteractionItem>>(emptyList())
    val interactions: StateFlow<List<InteractionItem>> = _interactions.asStateFlow()
    private val _interactionsLoading = MutableStateFlow(false)
    val interactionsLoading: StateFlow<Boolean> = _interactionsLoading.asStateFlow()
    private val _interactionsError = MutableStateFlow<String?>(null)
    val interactionsError: StateFlow<String?> = _interactionsError.asStateFlow()
    private val _notices = MutableStateFlow<List<SystemNotice>>(emptyList())
    val notices: StateFlow<List<SystemNotice>> = _notices.asStateFlow()
    private val _noticesLoading = MutableStateFlow(false)
    val noticesLoading: StateFlow<Boolean> = _noticesLoading.asStateFlow()
    private val _noticesError = MutableStateFlow<String?>(null)
    val noticesError: StateFlow<String?> = _noticesError.asStateFlow()
    internal val _chats = MutableStateFlow<Map<Long, ChatState>>(emptyMap())
    val chats: StateFlow<Map<Long, ChatState>> = _chats.asStateFlow()
    private val _chatSearch = MutableStateFlow(ChatSearchState())
    val chatSearch: StateFlow<ChatSearchState> = _chatSearch.asStateFlow()
    internal val _localChatBgs = MutableStateFlow<List<File>>(emptyList())
    val localChatBgs: StateFlow<List<File>> = _localChatBgs.asStateFlow()
    private val _stagedShare = MutableStateFlow<CirclePost?>(null)
    val stagedShare: StateFlow<CirclePost?> = _stagedShare.asStateFlow()

    init {
        viewModelScope.launch {
            val stored = withContext(Dispatchers.IO) { accountStore.load() }
            token = stored?.token
            _account.value = stored?.user
            runCatching {
                _theme.value = ThemePref.fromKey(repository.meta(DaymarkWidgetProvider.THEME_KEY))
                _reminderSound.value = ReminderSound.fromKey(repository.meta(ReminderPrefs.KEY_SOUND))
                _reminderDefaultAdvance.value = ReminderPrefs.advanceOf(repository.meta(ReminderPrefs.KEY_DEFAULT_ADVANCE))
                // First run plants the samples; the later steps each run once per install.
                repository.seedSamplesIfNeeded()
                repository.seedCentenaryIfNeeded()
                repository.renameLegacyCentenaryIfNeeded()
                repository.dedupeSeedCopies()
            }.onFailure { _error.value = localMessage(it) }
            load()
            _officialTemplates.value = OfficialTemplateMirror.load(app)
            _marketTemplates.value = MarketTemplateMirror.load(app)
        }
    }

    // ---- intents ----

    /** A reminder or widget tap carrying an event id opens it; a widget tap without one goes Home. */
    fun openFromIntent(intent: Intent?) {
        val eventId = intent?.getStringExtra(ReminderScheduler.EXTRA_EVENT_ID)
        if (eventId != null) {
            _openEvent.value = eventId
        } else if (intent?.getBooleanExtra(DaymarkWidgetProvider.EXTRA_FROM_WIDGET, false) == true) {
            _resetHome.value = true
        }
    }

    fun consumeOpenEvent() {
        _openEvent.value = null
    }

    fun consumeResetHome() {
        _resetHome.value = false
    }

    // ---- local events ----

    /** Reloads events, media and the order mode from the store. */
    fun refresh() {
        viewModelScope.launch { load() }
    }

    private suspend fun load() {
        _loading.value = true
        runCatching { Triple(repository.list(), repository.media(), repository.isManualOrder()) }
            .onSuccess { (list, media, manual) ->
                _events.value = list
                _media.value = media.associateBy { it.id }
                _manualSort.value = manual
                _error.value = null
            }
            .onFailure { _error.value = localMessage(it) }
        _loading.value = false
    }

    fun reorder(ids: List<String>) {
        viewModelScope.launch {
            runCatching { repository.reorder(ids) }.onFailure { _error.value = localMessage(it) }
            load()
        }
    }

    fun resetOrder() {
        viewModelScope.launch {
            runCatching { repository.resetOrder() }.onFailure { _error.value = localMessage(it) }
            load()
        }
    }

    fun save(
        event: DaymarkEvent,
        image: MediaFiles.IncomingImage?,
        dropCover: Boolean,
        onError: (String) -> Unit,
        onSaved: () -> Unit,
    ) {
        viewModelScope.launch {
            runCatching { repository.save(event, image, dropCover) }
                .onSuccess {
                    load()
                    syncEvents(false)
                    onSaved()
                }
                .onFailure { onError(localMessage(it)) }
        }
    }

    fun delete(id: String, onError: (String) -> Unit = {}, onDone: () -> Unit = {}) {
        viewModelScope.launch {
            runCatching { repository.delete(id) }
                .onSuccess {
                    load()
                    syncEvents(false)
                    onDone()
                }
                .onFailure { onError(localMessage(it)) }
        }
    }

    fun setBackdrop(eventId: String, image: MediaFiles.IncomingImage?, onDone: (String?) -> Unit) {
        viewModelScope.launch {
            val result = runCatching { repository.setBackdrop(eventId, image) }
            load()
            onDone(result.exceptionOrNull()?.let(::localMessage))
        }
    }

    fun setCardPhoto(eventId: String, image: MediaFiles.IncomingImage?, on: Boolean, onDone: (String?) -> Unit) {
        viewModelScope.launch {
            val result = runCatching { repository.setCardPhoto(eventId, image, on) }
            load()
            onDone(result.exceptionOrNull()?.let(::localMessage))
        }
    }

    fun setPhotoBlur(eventId: String, page: Boolean, value: Int) {
        viewModelScope.launch {
            runCatching { repository.setPhotoBlur(eventId, page, value) }.onFailure { _error.value = localMessage(it) }
            load()
        }
    }

    /** Pushes local event changes for the signed-in account; pulled changes reload the list. */
    internal fun syncEvents(force: Boolean) {
        repository.syncEvents(viewModelScope, accountApi, token, _account.value?.member == true, force) {
            viewModelScope.launch { load() }
        }
    }

    // ---- templates ----

    fun rememberMarketTemplate(template: Template) {
        _marketTemplates.update { list -> listOf(template) + list.filterNot { it.id == template.id } }
        viewModelScope.launch { MarketTemplateMirror.save(getApplication(), template) }
    }

    /** Fetches a market template ("S"-prefixed id) that no local list knows, and remembers it. */
    fun recoverMarketTemplate(templateId: String) {
        val known = _marketTemplates.value.any { it.id == templateId } ||
            _officialTemplates.value.any { it.id == templateId } ||
            TemplateCatalog.byId(getApplication(), templateId) != null
        if (known || !templateId.startsWith(MarketTemplate.SERVER_ID_PREFIX)) return
        val rowId = templateId.removePrefix(MarketTemplate.SERVER_ID_PREFIX).toLongOrNull() ?: return
        viewModelScope.launch {
            runCatching { TemplateMarketApi().detail(token, rowId) }
                .onSuccess { rememberMarketTemplate(TemplateCatalog.fromServer(it)) }
        }
    }

    // ---- sync and messages ----

    /** Incremental sync of posts, messages and counters; one at a time. */
    fun syncNow() {
        val current = token ?: return
        if (syncing) return
        syncing = true
        viewModelScope.launch {
            syncNow(current, includePosts = true, bannerAllowed = msgCursor > 0L, msgBefore = lastMessageAt)
        }
    }

    internal fun applyDelta(delta: SyncDelta, bannerAllowed: Boolean, notifyCutoff: Long) {
        if (delta.posts.isNotEmpty()) {
            _postIndex.update { index -> index + delta.posts.associateBy { it.id } }
            _feeds.update { feeds ->
                val latest = feeds[FeedScope.LATEST] ?: FeedState()
                val fresh = delta.posts.filter { post -> latest.posts.none { it.id == post.id } }
                feeds + (FeedScope.LATEST to latest.copy(posts = (fresh + latest.posts).sortedByDescending { it.id }))
            }
        }
        if (delta.messages.isNotEmpty()) {
            val me = _account.value?.id
            delta.messages.groupBy { if (it.fromId == me) it.toId else it.fromId }.forEach { (peerId, messages) ->
                val chat = _chats.value[peerId] ?: return@forEach
                val ids = chat.messages.map { it.id }.toSet()
                _chats.update { it + (peerId to chat.copy(messages = chat.messages + messages.filter { m -> m.id !in ids })) }
            }
            val incoming = delta.messages.lastOrNull { it.fromId != me && it.createdAt > notifyCutoff }
            val peer = incoming?.let { m ->
                _chats.value[m.fromId]?.peer ?: _conversations.value.firstOrNull { it.user.id == m.fromId }?.user
            }
            if (bannerAllowed && incoming != null && peer != null) {
                _incomingBanner.value = IncomingBanner(peer, incoming, ++bannerSeq)
            }
            lastMessageAt = maxOf(lastMessageAt, delta.messages.maxOf { it.createdAt })
            refreshConversations()
        }
        if (delta.interactions.isNotEmpty()) {
            _interactions.update { list ->
                (delta.interactions + list).distinctBy { it.id }.sortedByDescending { it.id }
            }
        }
        delta.interaction?.let { _interactionSummary.value = it }
        delta.notice?.let {
            _noticeSummary.value = it
            noticeCursor = it.lastId
        }
        _unreadTotal.value = delta.unread
        postCursor = delta.nextPostId
        msgCursor = delta.nextMsgId
        readCursor = delta.nextReadAt
        interactionCursor = delta.nextInteractionId
    }

    fun refreshConversations() {
        val current = token ?: return
        _conversationsLoading.value = true
        viewModelScope.launch {
            runCatching { accountApi.conversations(current) }
                .onSuccess { page ->
                    _conversations.value = page.conversations
                    _unreadTotal.value = page.unread
                    _noticeSummary.value = page.notice
                    _interactionSummary.value = page.interaction
                    _conversationsError.value = null
                }
                .onFailure {
                    expireIfNeeded(it)
                    _conversationsError.value = messageOf(it)
                }
            _conversationsLoading.value = false
        }
    }

    fun dismissBanner() {
        _incomingBanner.value = null
    }

    /** Makes sure a chat entry exists for [peer]. */
    fun openChat(peer: AccountUser) {
        _chats.update { it + (peer.id to (it[peer.id] ?: ChatState()).copy(peer = peer)) }
    }

    // ---- governance ----

    fun deletePost(postId: Long, onDone: (String?) -> Unit = {}) {
        val current = token ?: return
        viewModelScope.launch {
            runCatching { accountApi.deletePost(current, postId) }
                .onSuccess { result ->
                    _feeds.update { feeds -> feeds.mapValues { (_, f) -> f.copy(posts = f.posts.filterNot { it.id == postId }) } }
                    _profiles.update { profiles -> profiles.mapValues { (_, p) -> p.copy(posts = p.posts.filterNot { it.id == postId }) } }
                    _postIndex.update { it - postId }
                    _account.update { it?.copy(postCount = result.postCount) }
                    onDone(null)
                }
                .onFailure {
                    expireIfNeeded(it)
                    onDone(messageOf(it))
                }
        }
    }

    fun reportContent(targetType: String, targetId: Long, reason: String, detail: String, onDone: (String?) -> Unit) {
        val current = token ?: return
        viewModelScope.launch {
            runCatching { accountApi.report(current, targetType, targetId, reason, detail) }
                .onSuccess {
                    _reportedTargets.update { it + "$targetType:$targetId" }
                    onDone(null)
                }
                .onFailure {
                    expireIfNeeded(it)
                    onDone(messageOf(it))
                }
        }
    }

    fun blockUser(user: AccountUser, onDone: (String?) -> Unit = {}) {
        val current = token ?: return
        viewModelScope.launch {
            runCatching { accountApi.block(current, user.id) }
                .onSuccess {
                    _blockedUsers.update { list -> list.filterNot { it.id == user.id } + user.copy(blockedByMe = true) }
                    onDone(null)
                }
                .onFailure {
                    expireIfNeeded(it)
                    onDone(messageOf(it))
                }
        }
    }

    fun unblockUser(userId: Long, onDone: (String?) -> Unit = {}) {
        val current = token ?: return
        viewModelScope.launch {
            runCatching { accountApi.unblock(current, userId) }
                .onSuccess {
                    _blockedUsers.update { list -> list.filterNot { it.id == userId } }
                    onDone(null)
                }
                .onFailure {
                    expireIfNeeded(it)
                    onDone(messageOf(it))
                }
        }
    }

    // ---- login devices ----

    fun setDeviceFavorite(device: LoginDevice, favorite: Boolean, onDone: (String?) -> Unit) {
        val current = token ?: return
        viewModelScope.launch {
            runCatching { accountApi.setDeviceFavorite(current, device.id, favorite) }
                .onSuccess {
                    _loginDevices.update { s -> s.copy(devices = s.devices.map { if (it.id == device.id) it.copy(favorite = favorite) else it }) }
                    onDone(null)
                }
                .onFailure {
                    expireIfNeeded(it)
                    onDone(messageOf(it))
                }
        }
    }

    fun logoutLoginDevice(device: LoginDevice, onDone: (String?) -> Unit) {
        val current = token ?: return
        viewModelScope.launch {
            runCatching { accountApi.logoutDevice(current, device.id) }
                .onSuccess {
                    _loginDevices.update { s -> s.copy(devices = s.devices.filterNot { it.id == device.id }) }
                    onDone(null)
                }
                .onFailure {
                    expireIfNeeded(it)
                    onDone(messageOf(it))
                }
        }
    }

    fun logoutOtherDevices(onDone: (String?, Int) -> Unit) {
        val current = token ?: return
        viewModelScope.launch {
            runCatching { accountApi.logoutOtherDevices(current) }
                .onSuccess { count ->
                    _loginDevices.update { s -> s.copy(devices = s.devices.filter { it.current }) }
                    onDone(null, count)
                }
                .onFailure {
                    expireIfNeeded(it)
                    onDone(messageOf(it), 0)
                }
        }
    }

    // ---- activity ----

    internal fun loadActivity() {
        val current = token ?: return
        _activityLoading.value = true
        viewModelScope.launch {
            runCatching { accountApi.activityState(current) }
                .onSuccess { _activityState.value = it }
                .onFailure { expireIfNeeded(it) }
            _activityLoading.value = false
        }
    }

    fun claimActivity(key: String, onDone: (String?) -> Unit) {
        val current = token ?: return
        viewModelScope.launch {
            runCatching { accountApi.activityClaim(current, key) }
                .onSuccess {
                    loadActivity()
                    onDone(null)
                }
                .onFailure {
                    expireIfNeeded(it)
                    onDone(messageOf(it))
                }
        }
    }

    fun bindActivityAcc(pf: String, acc: String, onDone: (String?) -> Unit) {
        val current = token ?: return
        viewModelScope.launch {
            runCatching { accountApi.activityBind(current, pf, acc) }
                .onSuccess {
                    loadActivity()
                    onDone(null)
                }
                .onFailure {
                    expireIfNeeded(it)
                    onDone(messageOf(it))
                }
        }
    }

    // ---- errors ----

    /** A 401 means the session is gone: forget the token and everything tied to the account. */
    internal fun expireIfNeeded(e: Throwable) {
        if (e !is ApiException || e.status != 401) return
        accountStore.clear()
        token = null
        _account.value = null
        _conversations.value = emptyList()
        _unreadTotal.value = 0
        _incomingBanner.value = null
        _chats.value = emptyMap()
        _blockedUsers.value = emptyList()
        _reportedTargets.value = emptySet()
        _loginDevices.value = LoginDevicesState()
        _activityState.value = null
    }

    internal fun messageOf(e: Throwable): String = if (e is ApiException) {
        e.message ?: "请求没成功"
    } else {
        e.message ?: "网络不通，检查一下连接"
    }

    private fun localMessage(e: Throwable): String = e.message ?: e.javaClass.simpleName
}
