package plan.jiyiho.cn.daymark.ui

import android.content.Context
import android.widget.Toast
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import plan.jiyiho.cn.daymark.domain.AccountUser
import plan.jiyiho.cn.daymark.domain.CirclePost
import plan.jiyiho.cn.daymark.domain.DaymarkEvent
import plan.jiyiho.cn.daymark.ui.screens.ChatScreen

// Chat pane content for one chat: wires the chat's state and callbacks into ChatScreen.
@Composable
private fun chatPane(
    model: DaymarkViewModel,
    account: State<AccountUser?>,
    context: Context,
    threePane: Boolean,
    activeScreen: Screen?,
    chats: State<Map<Long, ChatState>>,
    profiles: State<Map<Long, ProfileState>>,
    events: State<List<DaymarkEvent>>,
    circlePost: State<CirclePost?>,
    pendingShare: MutableState<Pair<Long, Long>?>,
    navigationTarget: MutableState<Screen?>,
    navigationRequest: MutableState<Boolean>,
    userStack: SnapshotStateList<Screen>,
    forwardStack: SnapshotStateList<Screen>,
    lastTouch: MutableState<Offset?>,
    pendingUserPick: MutableState<Pair<String, Long>?>,
    chatId: Long,
    onClose: () -> Unit,
    showInfo: () -> Unit,
) {
                // This can be null before the chat has been loaded into the map, which also leaves
                // forceColumn null.
                val chatState = chats.value[chatId]
                // Load the chat's messages and mark it active while the pane is shown.
                LaunchedEffect(chatId) { model.loadMessages(chatId, true) }
                DisposableEffect(chatId) {
                    model.setActiveChat(chatId)
                    // Clearing to null on dispose leaves no chat marked active once the pane
                    // leaves. When chatId changes, the old effect is disposed before the new one
                    // runs, so the new id is the one that stays set.
                    onDispose { model.setActiveChat(null) }
                }
                val forceColumn = chatState?.peer
                val currentUser = account.value
                // A default ChatState stands in until the real one arrives, so the screen renders
                // empty instead of being skipped.
                val ready = chatState ?: ChatState()
                // This is empty when nobody is signed in or the account's profile has not loaded
                // yet.
                val contactUsers = account.value?.let { profiles.value[it.id]?.posts }.orEmpty()
                val momentEvents = events.value
                val pendingPost = circlePost.value
                // The staged share is offered only when the pair's first value is this chat's id,
                // and then the second value is passed on. Every other chat gets null, and
                // dismissing clears the pair for all chats.
                val opener = pendingShare.value?.takeIf { it.first == chatId }?.second
                ChatScreen(
                    forceColumn,
                    currentUser,
                    ready,
                    null,
                    contactUsers,
                    momentEvents,
                    pendingPost,
                    opener,
                    { pendingShare.value = null },
                    model::clearStagedShare,
                    { body -> model.sendStagedShare(chatId, body) },
                    onClose,
                    { model.loadOlderMessages(chatId) },
                    { model.loadMessages(chatId, true) },
                    { body -> model.sendMessage(chatId, body) },
                    { post -> model.sendMessage(chatId, "", post) },
                    { mom -> model.sendMoment(chatId, mom) },
                    { account.value?.let { model.loadProfile(it.id) } },
                    { mid, onResult -> model.recallMessage(chatId, mid, onResult) },
                    { mid, em, onResult -> model.reactMessage(chatId, mid, em, onResult) },
                    { mid, accept ->
                        model.respondChatBg(chatId, mid, accept) { message ->
                            if (message != null) {
                                // A null result means there is nothing to report, so no toast is
                                // shown.
                                Toast.makeText(context, message, Toast.LENGTH_SHORT).show()
                            }
                        }
                    },
                    { imgs, orig -> model.sendDmImages(chatId, imgs, orig) {} },
                    { mid -> model.retryMessage(chatId, mid) },
                    { push(navigationTarget, navigationRequest, threePane, activeScreen, userStack, forwardStack, lastTouch, Screen.UserProfile(it)) },
                    { push(navigationTarget, navigationRequest, threePane, activeScreen, userStack, forwardStack, lastTouch, Screen.Account) },
                    { push(navigationTarget, navigationRequest, threePane, activeScreen, userStack, forwardStack, lastTouch, Screen.PostDetail(it)) },
                    showInfo,
                    { pendingUserPick.value = "user" to chatId },
                    { push(navigationTarget, navigationRequest, threePane, activeScreen, userStack, forwardStack, lastTouch, Screen.Membership) },
                    Modifier.fillMaxSize(),
                    true,
                )
            }
