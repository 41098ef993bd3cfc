package plan.jiyiho.cn.daymark.ui

import android.content.Context
import android.widget.Toast
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.snapshots.SnapshotStateList
import java.io.File
import kotlin.Pair
import plan.jiyiho.cn.daymark.domain.AccountUser
import plan.jiyiho.cn.daymark.domain.ChatThreadPrefs
import plan.jiyiho.cn.daymark.domain.InteractionItem
import plan.jiyiho.cn.daymark.domain.LoginDevice
import plan.jiyiho.cn.daymark.domain.SystemNotice
import plan.jiyiho.cn.daymark.ui.screens.ChatInfoRail
import plan.jiyiho.cn.daymark.ui.screens.InteractionsScreen
import plan.jiyiho.cn.daymark.ui.screens.NoticesScreen

/**
 * Shows the notices in rail mode. onDismiss is empty, so dismissing has no effect in this pane.
 */
@Composable
private fun noticesPane(
    model: DaymarkViewModel,
    notices: State<List<SystemNotice>>,
    noticesLoading: State<Boolean>,
    noticesError: State<String>,
) {
    // Reading each State's value here subscribes this composable, so a change to any of the three
    // recomposes the pane.
    val serverList = notices.value
    val loading = noticesLoading.value
    val error = noticesError.value
    NoticesScreen(
        notices = serverList,
        loading = loading,
        error = error,
        onDismiss = {},
        onRefresh = { model.refreshNotices() },
        railMode = true,
    )
}

@Composable
private fun interactionsPane(
    model: DaymarkViewModel,
    isWide: Boolean,
    screen: Screen,
    interactions: State<List<InteractionItem>>,
    interactionsLoading: State<Boolean>,
    interactionsError: State<String>,
    systemOverlay: MutableState<SystemOverlay?>,
    profileOverlay: MutableState<AccountUser?>,
    stack: SnapshotStateList<Screen>,
    regularProfileStack: SnapshotStateList<Screen>,
    regularSearchOverlay: MutableState<String?>,
) {
    val serverList = interactions.value
    val loading = interactionsLoading.value
    val error = interactionsError.value
    // Opening a post goes through push with every overlay and stack. Where PostDetail lands
    // depends on isWide and the current screen.
    InteractionsScreen(
        interactions = serverList,
        loading = loading,
        error = error,
        onDismiss = {},
        onRefresh = { model.refreshInteractions() },
        onOpenPost = {
            push(
                systemOverlay,
                profileOverlay,
                isWide,
                screen,
                stack,
                regularProfileStack,
                regularSearchOverlay,
                Screen.PostDetail(it),
            )
        },
        railMode = true,
    )
}

/**
 * Wires the rail's callbacks to the model for chatId. Opening chat info calls onClose before
 * pushing Screen.ChatInfo, so the rail is closed first. Opening the peer does nothing when there
 * is no state or peer for this chat.
 */
@Composable
private fun chatInfoRail(
    regularChatPanePeers: Set<Long>,
    model: DaymarkViewModel,
    localContext: Context,
    isWide: Boolean,
    screen: Screen,
    chatStates: State<Map<Long, ChatState>>,
    accountUserState: State<AccountUser?>,
    chatFiles: State<List<File>>,
    chatSearch: State<ChatSearchState>,
    chatInfoSearchOverlay: MutableState<Pair<Long, Long>?>,
    systemOverlay: MutableState<SystemOverlay?>,
    profileOverlay: MutableState<AccountUser?>,
    stack: SnapshotStateList<Screen>,
    regularProfileStack: SnapshotStateList<Screen>,
    regularSearchOverlay: MutableState<String?>,
    targetOverlay: MutableState<Pair<String, Long>?>,
    chatResourcePeerOverlay: MutableState<AccountUser?>,
    chatId: Long,
    onClose: () -> Unit,
) {
    // chatStates may have no entry for chatId. Then peer and share are null and prefs fall back to
    // a default ChatThreadPrefs().
    val chatState = chatStates.value[chatId]
    val info = chatState?.peer
    val prefs = chatState?.prefs ?: ChatThreadPrefs()
    val shareState = chatState?.share
    val myUserId = accountUserState.value?.id
    val inPinned = chatId in regularChatPanePeers
    // A null account user or a null member flag both count as false here.
    val isMember = accountUserState.value?.member == true
    ChatInfoRail(
        peer = info,
        prefs = prefs,
        shareState = shareState,
        myUserId = myUserId,
        isPinnedPane = inPinned,
        friend = isMember,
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
            model.setChatPrefs(chatId, hidden = it)
        },
        onSearch = { model.searchChatMessages(chatId, it) },
        onClearSearch = { model.clearChatSearch() },
        onJumpToMessage = {
            // Remember the chat and the message to jump to
            chatInfoSearchOverlay.value = chatId to it
        },
        onBgChange = { mode, url ->
            model.setChatPrefs(
                chatId,
                background = mode,
                backgroundMode = url,
            )
        },
        onClearChat = {
            model.clearChat(chatId) {}
        },
        onShareBg = { model.shareChatBg(chatId, it) },
        onCancelBg = { senderId, callback ->
            model.cancelChatBg(chatId, senderId, callback)
        },
        onApplyLocalBg = { file, callback ->
            model.applyLocalChatBg(chatId, file, callback)
        },
        onToast = {
            Toast.makeText(localContext, it, Toast.LENGTH_SHORT).show()
        },
        onOpenChatInfo = {
            onClose()
            push(
                systemOverlay,
                profileOverlay,
                isWide,
                screen,
                stack,
                regularProfileStack,
                regularSearchOverlay,
                Screen.ChatInfo(chatId),
            )
        },
        onOpenUser = { targetOverlay.value = "user" to chatId },
        onOpenPeer = {
            chatState?.peer?.let { chatResourcePeerOverlay.value = it }
        },
    )
}

/**
 * model.delete gets two callbacks. The first shows the text it is given, and the second shows a
 * fixed message.
 */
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
    // The callback gets a nullable message, and a toast appears only when it is non-null.
    model.setDeviceFavorite(device, favorite) {
        if (it != null) {
            Toast.makeText(localContext, it, Toast.LENGTH_SHORT).show()
        }
    }
}
