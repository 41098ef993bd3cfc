package plan.jiyiho.cn.daymark.ui

import android.app.Application
import android.appwidget.AppWidgetManager
import android.content.ComponentName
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
import plan.jiyiho.cn.daymark.data.ChatBgStore
import plan.jiyiho.cn.daymark.data.EventRepository
import plan.jiyiho.cn.daymark.data.MarketTemplateMirror
import plan.jiyiho.cn.daymark.data.MediaFiles
import plan.jiyiho.cn.daymark.data.OfficialTemplateMirror
import plan.jiyiho.cn.daymark.data.TemplateCatalog
import plan.jiyiho.cn.daymark.data.account.AccountApi
import plan.jiyiho.cn.daymark.data.account.AccountStore
import plan.jiyiho.cn.daymark.data.account.ActivityState
import plan.jiyiho.cn.daymark.data.account.ApiException
import plan.jiyiho.cn.daymark.data.account.AuthResult
import plan.jiyiho.cn.daymark.data.account.FeedCache
import plan.jiyiho.cn.daymark.data.account.HtmlPreview
import plan.jiyiho.cn.daymark.data.account.SyncDelta
import plan.jiyiho.cn.daymark.data.account.TemplateMarketApi
import plan.jiyiho.cn.daymark.domain.AccountUser
import plan.jiyiho.cn.daymark.domain.ChatBgKind
import plan.jiyiho.cn.daymark.domain.ChatBgShare
import plan.jiyiho.cn.daymark.domain.ChatMessage
import plan.jiyiho.cn.daymark.domain.ChatMoment
import plan.jiyiho.cn.daymark.domain.ChatThreadPrefs
import plan.jiyiho.cn.daymark.domain.MessageState
import plan.jiyiho.cn.daymark.domain.CircleComment
import plan.jiyiho.cn.daymark.domain.CirclePost
import plan.jiyiho.cn.daymark.domain.Conversation
import plan.jiyiho.cn.daymark.domain.DaymarkEvent
import plan.jiyiho.cn.daymark.domain.EventSnapshot
import plan.jiyiho.cn.daymark.domain.HtmlReport
import plan.jiyiho.cn.daymark.domain.Gender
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
import plan.jiyiho.cn.daymark.widget.WidgetShape
import plan.jiyiho.cn.daymark.widget.WidgetSlot
import java.io.File
import java.util.UUID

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
            // The open chat shows its messages (read there) instead of a banner.
            val open = activeChat?.takeIf { open -> delta.messages.any { it.fromId == open } }
            val incoming = delta.messages.lastOrNull { it.fromId != me && it.fromId != activeChat && it.createdAt > notifyCutoff }
            val peer = incoming?.let { m ->
                _chats.value[m.fromId]?.peer ?: _conversations.value.firstOrNull { it.user.id == m.fromId }?.user
            }
            if (bannerAllowed && incoming != null && peer != null) {
                _incomingBanner.value = IncomingBanner(peer, incoming, ++bannerSeq)
            }
            lastMessageAt = maxOf(lastMessageAt, delta.messages.maxOf { it.createdAt })
            val current = token
            if (open != null && current != null) viewModelScope.launch { markRead(current, open); refreshConversations() } else refreshConversations()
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

    fun deletePost(postId: Long, onDone: (String?) -> Unit = {}) = signedIn(onDone, { current -> accountApi.deletePost(current, postId) }) { result ->
        _feeds.update { feeds -> feeds.mapValues { (_, f) -> f.copy(posts = f.posts.filterNot { it.id == postId }) } }
        _profiles.update { profiles -> profiles.mapValues { (_, p) -> p.copy(posts = p.posts.filterNot { it.id == postId }) } }
        _postIndex.update { it - postId }
        _account.update { it?.copy(postCount = result.postCount) }
    }

    fun reportContent(targetType: String, targetId: Long, reason: String, detail: String, onDone: (String?) -> Unit) = signedIn(onDone, { current -> accountApi.report(current, targetType, targetId, reason, detail) }) {
        _reportedTargets.update { it + "$targetType:$targetId" }
    }

    fun blockUser(user: AccountUser, onDone: (String?) -> Unit = {}) = signedIn(onDone, { current -> accountApi.block(current, user.id) }) {
        _blockedUsers.update { list -> list.filterNot { it.id == user.id } + user.copy(blockedByMe = true) }
    }

    fun unblockUser(userId: Long, onDone: (String?) -> Unit = {}) = signedIn(onDone, { current -> accountApi.unblock(current, userId) }) {
        _blockedUsers.update { list -> list.filterNot { it.id == userId } }
    }

    // ---- login devices ----

    fun setDeviceFavorite(device: LoginDevice, favorite: Boolean, onDone: (String?) -> Unit) = signedIn(onDone, { current -> accountApi.setDeviceFavorite(current, device.id, favorite) }) {
        _loginDevices.update { s -> s.copy(devices = s.devices.map { if (it.id == device.id) it.copy(favorite = favorite) else it }) }
    }

    fun logoutLoginDevice(device: LoginDevice, onDone: (String?) -> Unit) = signedIn(onDone, { current -> accountApi.logoutDevice(current, device.id) }) {
        _loginDevices.update { s -> s.copy(devices = s.devices.filterNot { it.id == device.id }) }
    }

    fun logoutOtherDevices(onDone: (String?, Int) -> Unit) {
        val current = token ?: return
        viewModelScope.launch {
            runCatching { accountApi.logoutOtherDevices(current) }
                .onSuccess { count ->
                    // Favourite devices stay signed in, as the server keeps them.
                    _loginDevices.update { s -> s.copy(devices = s.devices.filter { it.current || it.favorite }) }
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

    fun claimActivity(key: String, onDone: (String?) -> Unit) = signedIn(onDone, { current -> accountApi.activityClaim(current, key) }) {
        loadActivity()
    }

    fun bindActivityAcc(pf: String, acc: String, onDone: (String?) -> Unit) = signedIn(onDone, { current -> accountApi.activityBind(current, pf, acc) }) {
        loadActivity()
    }

    // ---- home-screen widgets (widgets part) ----

    /** Re-reads the widgets placed on the home screen, and their count. */
    fun refreshWidgetSlots() {
        viewModelScope.launch {
            runCatching { repository.widgetSlots() }.onSuccess {
                _widgetSlots.value = it
                _widgetCount.value = it.size
            }
        }
    }

    /** Stores what [widgetId] shows (null = the nearest events); [onDone] runs once it is stored. */
    fun bindWidget(widgetId: Int, event: DaymarkEvent?, onDone: () -> Unit) {
        viewModelScope.launch {
            runCatching { repository.configureWidget(widgetId, event) }
                .onSuccess {
                    refreshWidgetSlots()
                    onDone()
                }
                .onFailure { _error.value = localMessage(it) }
        }
    }

    /** Asks the launcher to pin [shape]'s provider; false when it takes no such request. */
    fun pinWidget(shape: WidgetShape): Boolean {
        val manager = AppWidgetManager.getInstance(getApplication())
        val provider = ComponentName(getApplication<Application>(), WidgetShape.provider(shape))
        return manager.isRequestPinAppWidgetSupported && manager.requestPinAppWidget(provider, null, null)
    }

    // ---- account, preferences and membership (Me tab part) ----

    private val SIGNED_OUT = "先登录账号"

    fun setTheme(pref: ThemePref) {
        _theme.value = pref
        viewModelScope.launch {
            // Stored under the key the widgets read, then the widgets redraw in the new theme.
            runCatching {
                repository.setMeta(DaymarkWidgetProvider.THEME_KEY, pref.key)
                repository.notifyWidgets()
            }.onFailure { _error.value = localMessage(it) }
        }
    }

    fun setReminderSound(sound: ReminderSound) {
        _reminderSound.value = sound
        viewModelScope.launch {
            runCatching { repository.setMeta(ReminderPrefs.KEY_SOUND, sound.key) }.onFailure { _error.value = localMessage(it) }
        }
    }

    fun setReminderDefaultAdvance(days: Int) {
        _reminderDefaultAdvance.value = days
        viewModelScope.launch {
            runCatching { repository.setMeta(ReminderPrefs.KEY_DEFAULT_ADVANCE, days.toString()) }.onFailure { _error.value = localMessage(it) }
        }
    }

    fun login(identifier: String, password: String, onResult: (String?) -> Unit) =
        signIn(onResult) { accountApi.login(identifier.trim(), password) }

    fun register(email: String, code: String, username: String, password: String, onResult: (String?) -> Unit) =
        signIn(onResult) { accountApi.register(email.trim(), code.trim(), username.trim(), password) }

    private fun signIn(onResult: (String?) -> Unit, call: suspend () -> AuthResult) {
        viewModelScope.launch {
            runCatching { call() }
                .onSuccess { auth ->
                    token = auth.token
                    applyServerUser(auth.user, auth.token)
                    onResult(null)
                }
                .onFailure { onResult(messageOf(it)) }
        }
    }

    /** Refreshes the signed-in user, the blocked list and the events (refreshAndSync). */
    fun refreshAccount() {
        if (token == null) return
        viewModelScope.launch { refreshAndSync() }
    }

    internal suspend fun refreshMe() {
        val current = token ?: return
        runCatching { accountApi.me(current) }
            .onSuccess { applyServerUser(it, current) }
            .onFailure { expireIfNeeded(it) }
    }

    internal suspend fun loadGovernance() {
        val current = token ?: return
        runCatching { accountApi.blocks(current) }
            .onSuccess {
                _blockedUsers.value = it
                _blockedFailed.value = false
            }
            .onFailure {
                expireIfNeeded(it)
                _blockedFailed.value = token != null
            }
        runCatching { accountApi.reportMine(current) }
            .onSuccess { _reportedTargets.value = it }
            .onFailure { expireIfNeeded(it) }
    }

    fun retryGovernance() {
        viewModelScope.launch { loadGovernance() }
    }

    /** Free (true), taken (false) or unknown (null). */
    fun checkName(name: String, onResult: (Boolean?) -> Unit) {
        viewModelScope.launch { runCatching { checkUsername(name, onResult) }.onFailure { onResult(null) } }
    }

    /** Register and reset send no token; binding an email sends the session's. */
    fun sendEmailCode(email: String, purpose: String, onResult: (String, Boolean) -> Unit) {
        val address = email.trim()
        viewModelScope.launch {
            runCatching { accountApi.sendEmailCode(token, address, purpose) }
                .onSuccess { sent -> onResult(if (sent) "验证码已发到 $address" else "验证码没发出去", sent) }
                .onFailure {
                    expireIfNeeded(it)
                    onResult(messageOf(it), false)
                }
        }
    }

    fun checkResetCode(email: String, code: String, onResult: (String?) -> Unit) = publicCall(onResult) {
        accountApi.checkResetCode(email.trim(), code.trim())
    }

    fun resetPassword(email: String, code: String, newPassword: String, onResult: (String?) -> Unit) = publicCall(onResult) {
        accountApi.resetPassword(email.trim(), code.trim(), newPassword)
    }

    fun rename(name: String, onResult: (String?) -> Unit) = accountCall(onResult) { t ->
        applyServerUser(accountApi.rename(t, name.trim()), t)
    }

    fun setGender(gender: Gender, onResult: (String?) -> Unit) = accountCall(onResult) { t ->
        applyServerUser(accountApi.setGender(t, gender), t)
    }

    fun setRegionPrivacy(mode: String, onResult: (String?) -> Unit) = accountCall(onResult) { t ->
        applyServerUser(accountApi.setRegionPrivacy(t, mode), t)
    }

    fun bindEmail(email: String, code: String, onResult: (String?) -> Unit) = accountCall(onResult) { t ->
        applyServerUser(accountApi.bindEmail(t, email.trim(), code.trim()), t)
    }

    fun changePassword(current: String, next: String, onResult: (String?) -> Unit) = accountCall(onResult) { t ->
        accountApi.changePassword(t, current, next)
    }

    fun uploadAvatar(image: MediaFiles.IncomingImage, onResult: (String?) -> Unit) {
        val current = token ?: return onResult(SIGNED_OUT)
        viewModelScope.launch { uploadAvatar(image, current, onResult) }
    }

    /** Signs this device out at once; the server session ends in the background. */
    fun logout() {
        val gone = token
        signOutLocally()
        viewModelScope.launch { logoutAndReload(gone) }
    }

    fun loadLoginDevices() {
        val current = token ?: return
        _loginDevices.update { it.copy(loading = true, error = null) }
        viewModelScope.launch {
            runCatching { accountApi.loginDevices(current) }
                .onSuccess { page -> _loginDevices.value = LoginDevicesState(page.devices, page.member, loaded = true) }
                .onFailure {
                    expireIfNeeded(it)
                    _loginDevices.update { s -> s.copy(loading = false, error = messageOf(it)) }
                }
        }
    }

    /** The membership page: status, plans, pending order and QQ, with each plan's subsidy state. */
    fun loadMembership() {
        val current = token ?: return
        _membershipLoading.value = true
        viewModelScope.launch {
            runCatching { membershipFor(current) }
                .onSuccess { m -> _membership.value = m.copy(subsidy = subsidyStatusOrNull(current) ?: _membership.value.subsidy) }
                .onFailure { expireIfNeeded(it) }
            _membershipLoading.value = false
        }
    }

    /** Places an order; it shows as pending until the server confirms the payment. */
    fun createOrder(plan: String, method: String, subsidyCode: String?, onResult: (String?) -> Unit) = accountCall(onResult) { t ->
        accountApi.createOrder(t, plan, method, subsidyCode)
        loadMembership()
    }

    fun drawSubsidy(plan: String, kind: String, onResult: (String?) -> Unit) = accountCall(onResult) { t ->
        accountApi.subsidyDraw(t, plan, kind)
        loadMembership()
    }

    fun bindQq(qq: String, onResult: (String?) -> Unit) = accountCall(onResult) { t ->
        val bound = accountApi.bindQq(t, qq.trim())
        _membership.update { it.copy(qq = bound.qq, community = bound.community) }
        loadMembership()
    }

    fun unbindQq(onResult: (String?) -> Unit) = accountCall(onResult) { t ->
        val bound = accountApi.unbindQq(t)
        _membership.update { it.copy(qq = bound.qq, community = bound.community) }
        loadMembership()
    }

    /** The signed-in user as the server sent it, kept in memory and in the account file. */
    internal fun applyServerUser(u: AccountUser, token: String) {
        _account.value = u
        accountStore.save(token, u)
    }

    /** Applies [transform] to user [id] wherever a copy of that user is held. */
    internal fun patchUser(id: Long, transform: (AccountUser) -> AccountUser) {
        fun AccountUser.patched() = if (this.id == id) transform(this) else this
        fun CirclePost.patched() = copy(author = author.patched())
        _feeds.update { feeds -> feeds.mapValues { (_, f) -> f.copy(posts = f.posts.map { it.patched() }) } }
        _postIndex.update { index -> index.mapValues { (_, p) -> p.patched() } }
        _profiles.update { profiles -> profiles.mapValues { (_, p) -> p.copy(user = p.user?.patched(), posts = p.posts.map { it.patched() }) } }
        _comments.update { all -> all.mapValues { (_, list) -> list.map { it.copy(author = it.author.patched()) } } }
        _friends.update { list -> list.map { it.patched() } }
        _conversations.update { list -> list.map { it.copy(user = it.user.patched()) } }
        _chats.update { chats -> chats.mapValues { (_, c) -> c.copy(peer = c.peer?.patched()) } }
    }

    /** Loads the first page of [scope]: [reset] drops the shown posts first, [force] reloads a loaded or loading page. */
    internal suspend fun loadFeed(scope: FeedScope, reset: Boolean, force: Boolean) {
        val current = token
        val shown = _feeds.value[scope] ?: FeedState()
        if (!force && (shown.loading || shown.posts.isNotEmpty())) return
        val cacheKey = "${scope.wire}-${_account.value?.id ?: 0}"
        val first = if (reset) FeedState() else shown.takeIf { it.posts.isNotEmpty() }
            ?: accountApi.cachedFeed(cacheKey)?.let { FeedState(it.posts, nextBefore = it.nextBefore) } ?: FeedState()
        _feeds.update { it + (scope to first.copy(loading = true, error = null)) }
        // Signed out the feed is read without a session (circle part).
        runCatching { accountApi.feed(current.orEmpty(), scope.wire, 0L, cacheKey) }
            .onSuccess { page ->
                _postIndex.update { index -> index + page.posts.associateBy { it.id } }
                _feeds.update { it + (scope to FeedState(page.posts, nextBefore = page.nextBefore)) }
            }
            .onFailure {
                expireIfNeeded(it)
                _feeds.update { feeds -> feeds + (scope to first.copy(loading = false, error = messageOf(it))) }
            }
    }

    private fun publicCall(onResult: (String?) -> Unit, block: suspend () -> Unit) {
        viewModelScope.launch { onResult(runCatching { block() }.exceptionOrNull()?.let(::messageOf)) }
    }

    // A call for the signed-in account; onResult gets null on success, else the message to show.
    private fun accountCall(onResult: (String?) -> Unit, block: suspend (String) -> Unit) {
        val current = token ?: return onResult(SIGNED_OUT)
        viewModelScope.launch {
            runCatching { block(current) }
                .onSuccess { onResult(null) }
                .onFailure {
                    expireIfNeeded(it)
                    onResult(messageOf(it))
                }
        }
    }

    // ---- circle (issue 7): feed, posts, comments, follows, profiles, relations, publishing ----

    /** The circle publish form, kept while the publish and layout screens come and go. */
    internal val publishDraft = PublishDraft()
    private val _editingPostId = MutableStateFlow<Long?>(null)
    /** The own post the publish screen edits; null while a new post is written. */
    val editingPostId: StateFlow<Long?> = _editingPostId.asStateFlow()

    fun setFeedScope(scope: FeedScope) {
        _feedScope.value = scope
        viewModelScope.launch { loadFeed(scope, reset = false, force = false) }
    }

    fun refreshFeed() {
        viewModelScope.launch { loadFeed(_feedScope.value, reset = false, force = true) }
    }

    private fun updateFeed(scope: FeedScope, transform: (FeedState) -> FeedState) {
        _feeds.update { feeds -> feeds + (scope to transform(feeds[scope] ?: FeedState())) }
    }

    /** The next page of the shown scope, after [FeedState.nextBefore]. */
    fun loadMoreFeed() {
        val scope = _feedScope.value
        val shown = _feeds.value[scope] ?: return
        if (shown.loading || shown.loadingMore || shown.nextBefore <= 0L) return
        updateFeed(scope) { it.copy(loadingMore = true) }
        viewModelScope.launch {
            runCatching { accountApi.feed(token.orEmpty(), scope.wire, shown.nextBefore) }
                .onSuccess { page ->
                    rememberPosts(page.posts)
                    updateFeed(scope) { f ->
                        val known = f.posts.map { it.id }.toSet()
                        f.copy(posts = f.posts + page.posts.filterNot { it.id in known }, loadingMore = false, error = null, nextBefore = page.nextBefore)
                    }
                }
                .onFailure { e ->
                    expireIfNeeded(e)
                    updateFeed(scope) { it.copy(loadingMore = false, error = messageOf(e)) }
                }
        }
    }

    internal fun rememberPosts(posts: List<CirclePost>) {
        _postIndex.update { index -> index + posts.associateBy { it.id } }
    }

    /** Applies [transform] to post [postId] wherever it is held: feeds, profiles and the index. */
    private fun patchPost(postId: Long, transform: (CirclePost) -> CirclePost) {
        val patchList = { list: List<CirclePost> -> list.map { if (it.id == postId) transform(it) else it } }
        _feeds.update { feeds -> feeds.mapValues { (_, f) -> f.copy(posts = patchList(f.posts)) } }
        _profiles.update { profiles -> profiles.mapValues { (_, p) -> p.copy(posts = patchList(p.posts)) } }
        _postIndex.update { index -> index[postId]?.let { index + (postId to transform(it)) } ?: index }
    }

    fun togglePostLike(postId: Long) {
        val current = token ?: return
        viewModelScope.launch {
            runCatching { accountApi.like(current, postId) }
                .onSuccess { r -> patchPost(postId) { it.copy(liked = r.liked, likeCount = r.likeCount) } }
                .onFailure { expireIfNeeded(it) }
        }
    }

    /** Follows or unfollows [user]; the answer updates them everywhere and my following count. */
    fun toggleFollow(user: AccountUser) {
        val current = token ?: return
        viewModelScope.launch {
            runCatching { accountApi.follow(current, user.id, !user.following) }
                .onSuccess { r ->
                    // Following one of my followers makes it mutual; an unfollow never is.
                    val mutual = r.following && _relations.value[RelationKind.FOLLOWERS]?.users.orEmpty().any { it.id == user.id }
                    val followed = { u: AccountUser -> if (u.id == user.id) u.copy(following = r.following, mutual = mutual, locked = r.locked, followerCount = r.followerCount) else u }
                    patchUser(user.id, followed)
                    _relations.update { all -> all.mapValues { (_, rel) -> rel.copy(users = rel.users.map(followed)) } }
                    _account.update { it?.copy(followingCount = r.followingCount) }
                    _friends.update { list ->
                        if (r.following) list.filterNot { it.id == user.id } + user.copy(following = true) else list.filterNot { it.id == user.id }
                    }
                }
                .onFailure { expireIfNeeded(it) }
        }
    }

    /** The people I follow: the @mention list. */
    fun loadFriends() {
        val current = token ?: return
        viewModelScope.launch {
            runCatching { accountApi.following(current) }
                .onSuccess { _friends.value = it }
                .onFailure { expireIfNeeded(it) }
        }
    }

    fun loadRecentContacts() {
        val current = token ?: return
        viewModelScope.launch {
            runCatching { accountApi.recentContacts(current) }
                .onSuccess { _recentContacts.value = it }
                .onFailure { expireIfNeeded(it) }
        }
    }

    // Comments of one post.

    /** Loads the comments of [postId]; without [refresh], only when none are held yet. */
    fun loadComments(postId: Long, refresh: Boolean) {
        if (postId in _commentsLoading.value || (!refresh && postId in _comments.value)) return
        _commentsLoading.update { it + postId }
        viewModelScope.launch {
            runCatching { accountApi.comments(token.orEmpty(), postId) }
                .onSuccess { list ->
                    _comments.update { it + (postId to list) }
                    _commentsError.update { it - postId }
                }
                .onFailure { e ->
                    expireIfNeeded(e)
                    _commentsError.update { it + (postId to messageOf(e)) }
                }
            _commentsLoading.update { it - postId }
        }
    }

    private fun patchComments(postId: Long, transform: (List<CircleComment>) -> List<CircleComment>) {
        _comments.update { all -> all + (postId to transform(all[postId].orEmpty())) }
    }

    private fun patchComment(postId: Long, commentId: Long, transform: (CircleComment) -> CircleComment) =
        patchComments(postId) { list -> list.map { if (it.id == commentId) transform(it) else it } }

    /** Writes a comment, or a reply under [parentId]; [onDone] gets null or the error. */
    fun sendComment(postId: Long, body: String, parentId: Long?, onDone: (String?) -> Unit) {
        val current = token ?: return onDone("先登录")
        viewModelScope.launch {
            runCatching { accountApi.comment(current, postId, body, parentId) }
                .onSuccess { comment ->
                    patchComments(postId) { it + comment }
                    patchPost(postId) { it.copy(commentCount = it.commentCount + 1) }
                    onDone(null)
                }
                .onFailure {
                    expireIfNeeded(it)
                    onDone(messageOf(it))
                }
        }
    }

    fun editComment(postId: Long, commentId: Long, body: String, onDone: (String?) -> Unit) {
        val current = token ?: return onDone("先登录")
        viewModelScope.launch {
            runCatching { accountApi.editComment(current, commentId, body) }
                .onSuccess { edited ->
                    patchComment(postId, commentId) { edited }
                    onDone(null)
                }
                .onFailure {
                    expireIfNeeded(it)
                    onDone(messageOf(it))
                }
        }
    }

    /** Deletes a comment with the replies under it; the post takes the server's new count. */
    fun deleteComment(postId: Long, commentId: Long, onDone: (String?) -> Unit) {
        val current = token ?: return onDone("先登录")
        viewModelScope.launch {
            runCatching { accountApi.deleteComment(current, commentId) }
                .onSuccess { r ->
                    patchComments(postId) { list -> list.filterNot { it.id == commentId || it.parentId == commentId } }
                    patchPost(postId) { it.copy(commentCount = r.commentCount) }
                    onDone(null)
                }
                .onFailure {
                    expireIfNeeded(it)
                    onDone(messageOf(it))
                }
        }
    }

    fun toggleCommentLike(postId: Long, commentId: Long) {
        val current = token ?: return
        viewModelScope.launch {
            runCatching { accountApi.toggleCommentLike(current, commentId) }
                .onSuccess { r -> patchComment(postId, commentId) { it.copy(liked = r.liked, likeCount = r.likeCount) } }
                .onFailure { expireIfNeeded(it) }
        }
    }

    fun reactComment(postId: Long, commentId: Long, emoji: String) {
        val current = token ?: return
        viewModelScope.launch {
            runCatching { accountApi.reactComment(current, commentId, emoji) }
                .onSuccess { reactions -> patchComment(postId, commentId) { it.copy(reactions = reactions) } }
                .onFailure { expireIfNeeded(it) }
        }
    }

    // One post.

    /**
     * Waits (long poll) for a change of [postId] after [rev] and takes in the new post and
     * comments. Returns the rev to wait on next; the old one when the call failed.
     */
    suspend fun awaitPostLive(postId: Long, rev: String): String =
        runCatching { accountApi.postLive(token.orEmpty(), postId, rev, 25_000, 35_000) }
            .onSuccess { delta ->
                delta.post?.let { post ->
                    rememberPosts(listOf(post))
                    patchPost(postId) { post }
                }
                delta.comments?.let { list -> _comments.update { it + (postId to list) } }
            }
            .onFailure { expireIfNeeded(it) }
            .map { it.rev }
            .getOrDefault(rev)

    fun reportPostView(postId: Long) {
        val current = token ?: return
        viewModelScope.launch {
            runCatching { accountApi.postView(current, postId) }
                .onFailure { expireIfNeeded(it) }
        }
    }

    /** Admin flags of a post: "pin", "feature" or "hot"; the server toggles it. */
    fun flagPost(postId: Long, flag: String, onDone: (String?) -> Unit) = signedIn(onDone, { current -> accountApi.postFlag(current, postId, flag) }) { post ->
        patchPost(postId) { post }
    }

    // Profiles and relations.

    private fun updateProfile(userId: Long, transform: (ProfileState) -> ProfileState) {
        _profiles.update { all -> all + (userId to transform(all[userId] ?: ProfileState())) }
    }

    /** The first page of a user's profile: the user and their posts. */
    fun loadProfile(userId: Long) {
        if (_profiles.value[userId]?.loading == true) return
        updateProfile(userId) { it.copy(loading = true, error = null) }
        viewModelScope.launch {
            runCatching { accountApi.profile(token.orEmpty(), userId, 0L) }
                .onSuccess { page ->
                    rememberPosts(page.posts)
                    updateProfile(userId) { it.copy(user = page.user, posts = page.posts, loading = false, nextBefore = page.nextBefore) }
                }
                .onFailure { e ->
                    expireIfNeeded(e)
                    updateProfile(userId) { it.copy(loading = false, error = messageOf(e)) }
                }
        }
    }

    fun loadMoreProfile(userId: Long) {
        val shown = _profiles.value[userId] ?: return
        if (shown.loading || shown.loadingMore || shown.nextBefore <= 0L) return
        updateProfile(userId) { it.copy(loadingMore = true) }
        viewModelScope.launch {
            runCatching { accountApi.profile(token.orEmpty(), userId, shown.nextBefore) }
                .onSuccess { page ->
                    rememberPosts(page.posts)
                    updateProfile(userId) { p ->
                        val known = p.posts.map { it.id }.toSet()
                        p.copy(posts = p.posts + page.posts.filterNot { it.id in known }, loadingMore = false, nextBefore = page.nextBefore)
                    }
                }
                .onFailure { e ->
                    expireIfNeeded(e)
                    updateProfile(userId) { it.copy(loadingMore = false, error = messageOf(e)) }
                }
        }
    }

    /** The user's market templates (works tab); [more] pages on after the last one. */
    fun loadProfileWorks(userId: Long, more: Boolean) {
        val shown = _profiles.value[userId] ?: ProfileState()
        if (shown.worksLoading || (more && !shown.worksMore)) return
        updateProfile(userId) { it.copy(worksLoading = true, worksError = null) }
        viewModelScope.launch {
            runCatching { TemplateMarketApi().authorTemplates(token, userId, if (more) shown.worksNextBefore else 0L) }
                .onSuccess { page ->
                    updateProfile(userId) {
                        it.copy(
                            works = if (more) it.works + page.templates else page.templates,
                            worksLoading = false, worksLoaded = true,
                            worksMore = page.nextBefore > 0L, worksNextBefore = page.nextBefore,
                        )
                    }
                }
                .onFailure { e ->
                    expireIfNeeded(e)
                    updateProfile(userId) { it.copy(worksLoading = false, worksError = messageOf(e)) }
                }
        }
    }

    /** My following or followers list; [more] pages on after [RelationsState.nextBefore]. */
    internal fun loadRelations(kind: RelationKind, more: Boolean) {
        val current = token ?: return
        val shown = _relations.value[kind] ?: RelationsState()
        if (shown.loading || shown.loadingMore || (more && shown.nextBefore.isBlank())) return
        _relations.update { it + (kind to shown.copy(loading = !more, loadingMore = more, error = null)) }
        viewModelScope.launch {
            val before = if (more) shown.nextBefore else ""
            runCatching {
                if (kind == RelationKind.FOLLOWING) accountApi.followingPage(current, before) else accountApi.followersPage(current, before)
            }.onSuccess { page ->
                _relations.update { all ->
                    val r = all[kind] ?: RelationsState()
                    all + (kind to r.copy(
                        users = if (more) r.users + page.users.filterNot { u -> r.users.any { it.id == u.id } } else page.users,
                        loading = false, loadingMore = false, loaded = true, nextBefore = page.nextBefore,
                    ))
                }
            }.onFailure { e ->
                expireIfNeeded(e)
                _relations.update { all -> all + (kind to (all[kind] ?: RelationsState()).copy(loading = false, loadingMore = false, error = messageOf(e))) }
            }
        }
    }

    // Publishing.

    /** Seeds the publish form with [post] for editing it. */
    fun beginEditPost(post: CirclePost) {
        clearPublishImages()
        publishDraft.reset()
        publishDraft.title = post.title
        publishDraft.body = post.body
        publishDraft.tags.addAll(post.tags)
        publishDraft.blocks.addAll(post.blocks)
        publishDraft.bodySeeded = post.blocks.isNotEmpty()
        _publishImages.value = post.thumbImages.map { url ->
            PublishImage(UUID.randomUUID().toString(), "", progress = 1f, name = url.substringAfterLast('/'), url = url)
        }
        _editingPostId.value = post.id
    }

    /** Leaves editing: the form goes back to a new, empty post. */
    fun endEditPost() {
        if (_editingPostId.value == null) return
        _editingPostId.value = null
        clearPublishImages()
        publishDraft.reset()
    }

    /** Adds picked images to the draft and uploads each, a little apart. */
    fun addPublishImages(images: List<MediaFiles.IncomingImage>) {
        val current = token ?: return
        val added = images.map { PublishImage(UUID.randomUUID().toString(), it.file.absolutePath) }
        _publishImages.update { it + added }
        added.forEachIndexed { i, img -> viewModelScope.launch { startUpload(i * 150L, current, img, img.localId) } }
    }

    fun removePublishImage(localId: String) {
        val gone = _publishImages.value.firstOrNull { it.localId == localId } ?: return
        _publishImages.update { list -> list.filterNot { it.localId == localId } }
        if (gone.path.isNotEmpty()) File(gone.path).delete()
    }

    fun retryPublishImage(localId: String) {
        val current = token ?: return
        val img = _publishImages.value.firstOrNull { it.localId == localId && it.failed } ?: return
        _publishImages.update { list -> list.map { if (it.localId == localId) it.copy(failed = false, progress = 0f) else it } }
        viewModelScope.launch { startUpload(0L, current, img, localId) }
    }

    internal fun clearPublishImages() {
        _publishImages.value.forEach { if (it.path.isNotEmpty()) File(it.path).delete() }
        _publishImages.value = emptyList()
    }

    /** The uploaded image names and, for an attached event with a card photo, its file and snapshot. */
    private fun publishParts(payload: PublishPayload): Triple<List<String>, File?, EventSnapshot?> {
        val names = _publishImages.value.mapNotNull { it.name }
        val event = payload.event ?: return Triple(names, null, null)
        val cover = event.coverMediaId?.let { _media.value[it] }
        val file = cover?.let { MediaFiles.absolute(getApplication<Application>(), it.relativePath) }
        return Triple(names, file, EventSnapshot.from(event))
    }

    /** Publishes the draft; [onDone] gets null or the error, and the parse report of HTML. */
    internal fun publishPost(payload: PublishPayload, onDone: (String?, HtmlReport?) -> Unit) {
        val current = token ?: return onDone("先登录", null)
        val (names, cardFile, snapshot) = publishParts(payload)
        viewModelScope.launch { submitPost(cardFile, current, payload, names, snapshot, onDone) }
    }

    /** Saves the edited post in place of the old one. */
    internal fun editPost(payload: PublishPayload, onDone: (String?, HtmlReport?) -> Unit) {
        val current = token ?: return onDone("先登录", null)
        val postId = _editingPostId.value ?: return onDone("这条动态不在了", null)
        val (names, cardFile, snapshot) = publishParts(payload)
        viewModelScope.launch {
            runCatching {
                val cardName = cardFile?.let { accountApi.uploadImage(current, it).name }
                accountApi.editPost(
                    current, postId, payload.title, payload.body, payload.tags, names + listOfNotNull(cardName),
                    snapshot?.copy(cardPhoto = cardName), payload.blocks, payload.html,
                )
            }.onSuccess { response ->
                rememberPosts(listOf(response.post))
                patchPost(postId) { response.post }
                _editingPostId.value = null
                clearPublishImages()
                publishDraft.reset()
                onDone(null, response.report)
            }.onFailure {
                expireIfNeeded(it)
                onDone(messageOf(it), null)
            }
        }
    }

    suspend fun previewHtml(html: String): HtmlPreview = accountApi.previewHtml(token.orEmpty(), html)

    // ---- events part (issue 4): detail pin toggle ----

    /** Pins or unpins [event]; pinned events lead the Home list. */
    fun togglePin(event: DaymarkEvent, onError: (String) -> Unit) {
        save(event.copy(pinned = !event.pinned, updatedAt = System.currentTimeMillis()), null, false, onError) {}
    }

    // ---- Messages and chat (issue 8) ----

    // The chat on screen: its new messages are read there and raise no banner.
    @Volatile private var activeChat: Long? = null
    private var localSeq = 0L

    internal fun updateChat(peerId: Long, transform: (ChatState?) -> ChatState) {
        _chats.update { it + (peerId to transform(it[peerId])) }
    }

    private fun updateMessages(peerId: Long, transform: (List<ChatMessage>) -> List<ChatMessage>) =
        updateChat(peerId) { (it ?: ChatState()).let { c -> c.copy(messages = transform(c.messages)) } }

    private fun updateLocal(peerId: Long, localId: String, transform: (ChatMessage) -> ChatMessage) =
        updateMessages(peerId) { list -> list.map { if (it.localId == localId) transform(it) else it } }

    // The server's copy takes the place of the local one (sync may have brought it in already).
    private fun replaceLocal(peerId: Long, localId: String, sent: ChatMessage) =
        updateMessages(peerId) { list -> list.filter { it.id != sent.id }.map { if (it.localId == localId) sent else it } }

    private fun withBgShare(peerId: Long, share: ChatBgShare) =
        updateMessages(peerId) { list -> list.map { if (it.bgShare?.id == share.id) it.copy(bgShare = share) else it } }

    /** The chat on screen, or null when none is; a banner for it is dropped and its messages are read. */
    fun setActiveChat(peerId: Long?) {
        activeChat = peerId
        if (peerId != null && _incomingBanner.value?.peer?.id == peerId) _incomingBanner.value = null
    }

    fun sharePostTo(user: AccountUser, post: CirclePost) {
        _stagedShare.value = post
        openChat(user)
    }

    fun clearStagedShare() {
        _stagedShare.value = null
    }

    /** Sends the staged post to [peerId] with [body] as its text. */
    fun sendStagedShare(peerId: Long, body: String) {
        val post = _stagedShare.value ?: return
        _stagedShare.value = null
        sendMessage(peerId, body, post)
    }

    /** First page of the thread with [peerId] ([reset] drops older pages), then marks it read. */
    fun loadMessages(peerId: Long, reset: Boolean) {
        val current = token ?: return
        updateChat(peerId) { (it ?: ChatState()).copy(loading = true, error = null) }
        viewModelScope.launch {
            runCatching { accountApi.messages(current, peerId, 0L) }
                .onSuccess { page ->
                    val local = localBgOf(peerId)
                    updateChat(peerId) { old ->
                        val shown = old ?: ChatState()
                        // Messages the sync brought in meanwhile, and those still sending or failed, stay below the page.
                        val newest = page.messages.lastOrNull()?.id ?: 0L
                        val oldest = page.messages.firstOrNull()?.id ?: Long.MAX_VALUE
                        val sent = shown.messages.filter { it.state == MessageState.SENT }
                        val older = if (reset) emptyList() else sent.filter { it.id < oldest }
                        val newer = sent.filter { it.id > newest }
                        val pending = shown.messages.filter { it.state != MessageState.SENT }
                        shown.copy(
                            peer = page.user, messages = older + page.messages + newer + pending, loading = false, error = null,
                            nextBefore = if (reset || older.isEmpty()) page.nextBefore else shown.nextBefore,
                            prefs = page.prefs.copy(bgLocal = local), share = page.share,
                        )
                    }
                    markRead(current, peerId)
                }
                .onFailure {
                    expireIfNeeded(it)
                    updateChat(peerId) { c -> (c ?: ChatState()).copy(loading = false, error = messageOf(it)) }
                }
        }
    }

    /** The page before the oldest message shown. */
    fun loadOlderMessages(peerId: Long) {
        val current = token ?: return
        val chat = _chats.value[peerId] ?: return
        if (chat.loadingMore || chat.nextBefore <= 0L) return
        updateChat(peerId) { (it ?: ChatState()).copy(loadingMore = true) }
        viewModelScope.launch {
            runCatching { accountApi.messages(current, peerId, chat.nextBefore) }
                .onSuccess { page ->
                    updateChat(peerId) { old ->
                        val shown = old ?: ChatState()
                        val known = shown.messages.map { it.id }.toSet()
                        shown.copy(messages = page.messages.filter { it.id !in known } + shown.messages, loadingMore = false, nextBefore = page.nextBefore)
                    }
                }
                .onFailure {
                    expireIfNeeded(it)
                    updateChat(peerId) { c -> (c ?: ChatState()).copy(loadingMore = false, error = messageOf(it)) }
                }
        }
    }

    private suspend fun markRead(current: String, peerId: Long) {
        runCatching { accountApi.markChatRead(current, peerId) }.onSuccess { unread ->
            _unreadTotal.value = unread
            _conversations.update { list -> list.map { if (it.user.id == peerId) it.copy(unread = 0) else it } }
        }
    }

    private fun localBgOf(peerId: Long): String {
        val uid = _account.value?.id ?: return ""
        return ChatBgStore.selected(getApplication(), uid, peerId)?.absolutePath.orEmpty()
    }

    // A message of mine shown at once, before the server has it.
    private fun localMessage(peerId: Long, body: String): ChatMessage? {
        val me = _account.value?.id ?: return null
        return ChatMessage(
            id = 0L, localId = "l${++localSeq}-${UUID.randomUUID()}", fromId = me, toId = peerId, body = body,
            createdAt = System.currentTimeMillis(), state = MessageState.SENDING,
        )
    }

    fun sendMessage(peerId: Long, body: String, post: CirclePost? = null) {
        val local = localMessage(peerId, body)?.copy(postId = post?.id, post = post) ?: return
        deliver(peerId, local)
    }

    fun sendMoment(peerId: Long, moment: DaymarkEvent) {
        val local = localMessage(peerId, "")?.copy(moment = ChatMoment.from(moment)) ?: return
        deliver(peerId, local)
    }

    private fun deliver(peerId: Long, local: ChatMessage) {
        val current = token ?: return
        updateMessages(peerId) { it + local }
        viewModelScope.launch { send(current, peerId, local) }
    }

    // Sends a text, post or moment message; the server's copy replaces [local], a failure marks it FAILED.
    private suspend fun send(current: String, peerId: Long, local: ChatMessage) {
        runCatching { accountApi.sendMessage(current, peerId, local.body, postId = local.postId, moment = local.moment) }
            .onSuccess {
                replaceLocal(peerId, local.localId, it.message)
                refreshConversations()
            }
            .onFailure {
                expireIfNeeded(it)
                updateLocal(peerId, local.localId) { m -> m.copy(state = MessageState.FAILED) }
            }
    }

    /** Sends a failed message again, by its local id. */
    fun retryMessage(peerId: Long, localId: String) {
        val current = token ?: return
        val failed = _chats.value[peerId]?.messages?.firstOrNull { it.localId == localId && it.state == MessageState.FAILED } ?: return
        updateLocal(peerId, localId) { it.copy(state = MessageState.SENDING) }
        viewModelScope.launch {
            val image = failed.localImage
            if (image != null) deliverDmImage(current, peerId, failed, File(image)) else send(current, peerId, failed)
        }
    }

    /**
     * Sends picked images one message each: a local message with the picked file shows at once,
     * then each is uploaded in turn (a shrunk copy unless [original]). [onDone] gets a note when some failed.
     */
    fun sendDmImages(peerId: Long, images: List<MediaFiles.IncomingImage>, original: Boolean, onDone: (String) -> Unit) {
        val current = token ?: return onDone(SIGNED_OUT)
        viewModelScope.launch {
            val files = if (original) images else withContext(Dispatchers.IO) { images.map { shrinkForChat(it) } }
            val locals = files.mapNotNull { img -> localMessage(peerId, "")?.copy(localImage = img.file.absolutePath, uploadProgress = 0f) }
            if (locals.size != files.size) return@launch
            updateMessages(peerId) { it + locals }
            deliverDmImages(current, peerId, files, locals, onDone)
        }
    }

    // A copy no longer than 1600 px on its long edge; the picked file itself when it is already small.
    private fun shrinkForChat(image: MediaFiles.IncomingImage): MediaFiles.IncomingImage {
        if (maxOf(image.width, image.height) <= 1600) return image
        val bitmap = MediaFiles.decode(image.file, 1600) ?: return image
        val out = File(image.file.parentFile, "chat-${UUID.randomUUID()}.jpg")
        return runCatching {
            out.outputStream().use { bitmap.compress(android.graphics.Bitmap.CompressFormat.JPEG, 85, it) }
            image.copy(file = out, width = bitmap.width, height = bitmap.height)
        }.getOrDefault(image)
    }

    // Uploads one picked image with progress and sends it; true when it went out.
    internal suspend fun deliverDmImage(current: String, peerId: Long, local: ChatMessage, file: File): Boolean {
        updateLocal(peerId, local.localId) { it.copy(state = MessageState.SENDING, uploadProgress = 0f) }
        return runCatching {
            val uploaded = accountApi.uploadImage(current, file) { p -> updateLocal(peerId, local.localId) { it.copy(uploadProgress = p) } }
            adoptDmImage(getApplication(), uploaded, file)
            accountApi.sendMessage(current, peerId, "", image = uploaded.name)
        }.onSuccess {
            replaceLocal(peerId, local.localId, it.message)
            refreshConversations()
        }.onFailure {
            expireIfNeeded(it)
            updateLocal(peerId, local.localId) { m -> m.copy(state = MessageState.FAILED) }
        }.isSuccess
    }

    /** Takes back one of my messages; the server enforces the recall window. */
    fun recallMessage(peerId: Long, messageId: Long, onResult: (String?) -> Unit) = accountCall(onResult) { t ->
        accountApi.recallMessage(t, messageId)
        updateMessages(peerId) { list -> list.map { if (it.id == messageId) it.copy(recalled = true) else it } }
        refreshConversations()
    }

    fun reactMessage(peerId: Long, messageId: Long, emoji: String, onResult: (String?) -> Unit) = accountCall(onResult) { t ->
        val reactions = accountApi.reactMessage(t, messageId, emoji)
        updateMessages(peerId) { list -> list.map { if (it.id == messageId) it.copy(reactions = reactions) else it } }
    }

    /** Accepts or declines the background the peer shared ([shareId]: the bubble's message.bgShare.id). */
    fun respondChatBg(peerId: Long, shareId: Long, accept: Boolean, onDone: (String?) -> Unit) {
        val current = token ?: return onDone(SIGNED_OUT)
        val uid = _account.value?.id ?: return onDone(SIGNED_OUT)
        val share = _chats.value[peerId]?.messages?.firstNotNullOfOrNull { it.bgShare?.takeIf { s -> s.id == shareId } }
            ?: return onDone("这条背景邀请不在了")
        viewModelScope.launch {
            respondChatBgFlow(accept, share, getApplication(), current, share.id, uid, peerId) { message ->
                if (message == null) _chats.value[peerId]?.share?.let { withBgShare(peerId, it) }
                onDone(message)
            }
        }
    }

    /** Changes the given thread settings; the others stay. */
    fun setChatPrefs(
        peerId: Long,
        muted: Boolean? = null,
        pinned: Boolean? = null,
        immersive: Boolean? = null,
        bgKind: ChatBgKind? = null,
        bgValue: String? = null,
    ) {
        val current = token ?: return
        val uid = _account.value?.id
        // Another background than the own custom one ends the local selection.
        if (bgKind != null && bgKind != ChatBgKind.CUSTOM && uid != null) ChatBgStore.clearSelection(getApplication(), uid, peerId)
        updateChat(peerId) { old ->
            val shown = old ?: ChatState()
            val p = shown.prefs
            shown.copy(prefs = p.copy(
                muted = muted ?: p.muted, pinned = pinned ?: p.pinned, immersive = immersive ?: p.immersive,
                bgKind = bgKind ?: p.bgKind, bgValue = bgValue ?: p.bgValue,
            ))
        }
        viewModelScope.launch {
            runCatching { accountApi.setThreadPrefs(current, peerId, muted, pinned, bgKind, bgValue, immersive) }
                .onSuccess { prefs ->
                    val local = localBgOf(peerId)
                    updateChat(peerId) { (it ?: ChatState()).copy(prefs = prefs.copy(bgLocal = local)) }
                    if (muted != null || pinned != null) refreshConversations()
                }
                .onFailure {
                    expireIfNeeded(it)
                    loadThreadInfo(peerId)
                }
        }
    }

    fun searchChatMessages(peerId: Long, query: String) {
        val current = token ?: return
        val q = query.trim()
        if (q.isEmpty()) return clearChatSearch()
        _chatSearch.value = ChatSearchState(query = q, loading = true)
        viewModelScope.launch {
            runCatching { accountApi.searchMessages(current, peerId, q) }
                .onSuccess { found -> if (_chatSearch.value.query == q) _chatSearch.value = ChatSearchState(q, results = found, done = true) }
                .onFailure {
                    expireIfNeeded(it)
                    if (_chatSearch.value.query == q) _chatSearch.value = ChatSearchState(q, done = true, error = messageOf(it))
                }
        }
    }

    fun clearChatSearch() {
        _chatSearch.value = ChatSearchState()
    }

    /** Clears the thread for me only; the peer keeps it. */
    fun clearChat(peerId: Long, onDone: (String?) -> Unit) = accountCall(onDone) { t ->
        val cleared = accountApi.clearThread(t, peerId)
        val local = localBgOf(peerId)
        updateChat(peerId) { (it ?: ChatState()).copy(messages = emptyList(), nextBefore = 0L, prefs = cleared.prefs.copy(bgLocal = local), messageCount = 0) }
        _unreadTotal.value = cleared.unread
        refreshConversations()
    }

    /** Offers my custom background of this chat to the peer. */
    fun shareChatBg(peerId: Long, onDone: (String?) -> Unit) = accountCall(onDone) { t ->
        val app = getApplication<Application>()
        val uid = _account.value?.id ?: throw ApiException(401, SIGNED_OUT)
        val prefs = _chats.value[peerId]?.prefs ?: ChatThreadPrefs()
        val file = withContext(Dispatchers.IO) { shareChatBgSource(prefs, app, uid, peerId) }
            ?: throw ApiException(0, "先选一张自己的背景图")
        val name = ChatBgStore.uploadedName(app, file)
            ?: accountApi.uploadImage(t, file).name.also { ChatBgStore.rememberUploadedName(app, file, it) }
        val sent = accountApi.shareBg(t, peerId, name)
        updateChat(peerId) { old ->
            val shown = old ?: ChatState()
            shown.copy(messages = shown.messages.filter { it.id != sent.message.id } + sent.message, share = sent.message.bgShare ?: shown.share)
        }
    }

    /** Takes back the background share [shareId] (its id, not the sender's). */
    fun cancelChatBg(peerId: Long, shareId: Long, onDone: (String?) -> Unit) = accountCall(onDone) { t ->
        val share = accountApi.cancelBg(t, shareId)
        updateChat(peerId) { (it ?: ChatState()).copy(share = share) }
        withBgShare(peerId, share)
    }

    /** Thread settings, background share and message count of the chat with [peerId]. */
    fun loadThreadInfo(peerId: Long) {
        val current = token ?: return
        viewModelScope.launch {
            runCatching { accountApi.threadInfo(current, peerId) }
                .onSuccess { info ->
                    val local = localBgOf(peerId)
                    updateChat(peerId) { (it ?: ChatState()).copy(prefs = info.prefs.copy(bgLocal = local), share = info.share, messageCount = info.messageCount) }
                }
                .onFailure { expireIfNeeded(it) }
        }
    }

    /** Long poll for messages and counters (no posts); true when the server answered. */
    suspend fun liveSync(waitMs: Int): Boolean {
        val current = token ?: return false
        if (syncingMessages) return false
        syncingMessages = true
        var answered = false
        runCatching {
            accountApi.sync(current, postCursor, msgCursor, readCursor, includePosts = false, waitMs = waitMs, readTimeoutMs = waitMs + 10_000)
        }.onSuccess {
            // A reply for an account signed out meanwhile is dropped.
            if (token == current) applyDelta(it, bannerAllowed = msgCursor > 0L, notifyCutoff = lastMessageAt)
            answered = true
        }.onFailure { expireIfNeeded(it) }
        syncingMessages = false
        return answered
    }

    /** System notices; loading them marks them read. */
    fun loadNotices() {
        val current = token ?: return
        _noticesLoading.value = true
        viewModelScope.launch {
            runCatching { accountApi.notices(current) }
                .onSuccess { page ->
                    _notices.value = page.notices
                    _noticeSummary.value = page.summary
                    _noticesError.value = null
                    if (page.summary.unread > 0) {
                        runCatching { accountApi.markNoticesRead(current) }
                            .onSuccess { _noticeSummary.update { it.copy(unread = 0) } }
                    }
                }
                .onFailure {
                    expireIfNeeded(it)
                    _noticesError.value = messageOf(it)
                }
            _noticesLoading.value = false
        }
    }

    fun refreshNotices() = loadNotices()

    /** Likes and comments on my posts; loading them marks them read. */
    fun loadInteractions() {
        val current = token ?: return
        _interactionsLoading.value = true
        viewModelScope.launch {
            runCatching { accountApi.interactions(current) }
                .onSuccess { page ->
                    _interactions.value = page.interactions.sortedByDescending { it.id }
                    _interactionSummary.value = page.summary
                    _interactionsError.value = null
                    if (page.summary.unread > 0) {
                        runCatching { accountApi.markInteractionsRead(current) }
                            .onSuccess { _interactionSummary.update { it.copy(unread = 0) } }
                    }
                }
                .onFailure {
                    expireIfNeeded(it)
                    _interactionsError.value = messageOf(it)
                }
            _interactionsLoading.value = false
        }
    }

    fun refreshInteractions() = loadInteractions()

    // ---- Chat info: the device's library of own chat backgrounds (issue 8, chatinfo) ----

    /** Re-reads the signed-in account's chat backgrounds kept on this device. */
    fun loadLocalChatBgs() {
        val uid = _account.value?.id ?: return
        viewModelScope.launch { _localChatBgs.value = withContext(Dispatchers.IO) { ChatBgStore.list(getApplication(), uid) } }
    }

    /** Makes [file] (kept in the library) the chat's own custom background and tells the server its kind. */
    fun applyLocalChatBg(peerId: Long, file: File, onDone: (String?) -> Unit) {
        val uid = _account.value?.id ?: return onDone(SIGNED_OUT)
        viewModelScope.launch {
            applyLocalChatBg(getApplication(), uid, peerId, file) { message ->
                if (message == null) setChatPrefs(peerId, bgKind = ChatBgKind.CUSTOM)
                onDone(message)
            }
        }
    }

    /** Deletes [file] from the library; the chat falls back to paper when it was its background. */
    fun deleteLocalChatBg(peerId: Long, file: File, onDone: (String?) -> Unit) {
        val uid = _account.value?.id ?: return onDone(SIGNED_OUT)
        viewModelScope.launch { deleteLocalChatBg(getApplication(), uid, peerId, file, onDone) }
    }

    // ---- errors ----

    /** A 401 means the session is gone: forget the token and everything tied to the account. */
    internal fun expireIfNeeded(e: Throwable) {
        if (e !is ApiException || e.status != 401) return
        signOutLocally()
    }

    private fun signOutLocally() {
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
        _membership.value = Membership()
        _blockedFailed.value = false
    }

    /**
     * Calls the server with the session's token (nothing happens when signed out). A success runs
     * [onSuccess], then [onDone] with null; a failure ends an expired session and reaches [onDone]
     * as its message.
     */
    private fun <T> signedIn(onDone: (String?) -> Unit, call: suspend (String) -> T, onSuccess: (T) -> Unit) {
        val current = token ?: return
        viewModelScope.launch {
            runCatching { call(current) }
                .onSuccess {
                    onSuccess(it)
                    onDone(null)
                }
                .onFailure {
                    expireIfNeeded(it)
                    onDone(messageOf(it))
                }
        }
    }

    internal fun messageOf(e: Throwable): String = if (e is ApiException) {
        e.message ?: "请求没成功"
    } else {
        e.message ?: "网络不通，检查一下连接"
    }

    private fun localMessage(e: Throwable): String = e.message ?: e.javaClass.simpleName
}
