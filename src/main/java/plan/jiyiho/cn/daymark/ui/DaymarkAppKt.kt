package plan.jiyiho.cn.daymark.ui

import android.content.Context
import android.widget.Toast
import androidx.compose.animation.AnimatedContent
import androidx.compose.animation.AnimatedContentScope
import androidx.compose.animation.AnimatedContentTransitionScope
import androidx.compose.animation.ContentTransform
import androidx.compose.animation.EnterTransition
import androidx.compose.animation.ExitTransition
import androidx.compose.animation.SharedTransitionScope
import androidx.compose.animation.core.tween
import androidx.compose.animation.slideOutVertically
import androidx.compose.animation.togetherWith
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.remember
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.platform.UriHandler
import plan.jiyiho.cn.daymark.data.account.ActivityState
import plan.jiyiho.cn.daymark.domain.CircleComment
import plan.jiyiho.cn.daymark.domain.CirclePost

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
    // Stale offsets are cleared first so an earlier reveal cannot override this transition's
    // motion; a new offset is set only after the entry is added.
    clickOffset.value = null
    pendingOffset.value = null
    nextMotion.value = if (reduceMotion || !isSharedTransformPair(current, target)) NavMotion.Forward else NavMotion.Shared
    // backStack and offsets stay parallel, one offset per entry at the same index, and every push,
    // pop or reset changes both together.
    backStack.add(target)
    offsets.add(offset)
    if (offset != null) clickOffset.value = offset
}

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
    // Read before the removal below, so this is the offset that was stored with the screen being
    // popped, not with the one returning.
    pendingOffset.value = if (reduceMotion) null else offsets.getOrNull(backStack.lastIndex)
    // With only one entry there is nothing beneath it, so the motion is chosen as if returning to
    // Home, matching the else branch.
    val target = backStack.getOrNull(backStack.lastIndex - 1) ?: Screen.Home
    nextMotion.value = if (reduceMotion || !isSharedTransformPair(current, target)) NavMotion.Back else NavMotion.Shared
    // The stack is never left empty: popping the last entry replaces it with Home and a null
    // offset.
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

private fun closeMenu(
    postMenuFor: MutableState<CirclePost?>,
    commentMenuFor: MutableState<CircleComment?>,
) {
    postMenuFor.value = null
    commentMenuFor.value = null
}

private fun unblock(
    viewModel: DaymarkViewModel,
    context: Context,
    blockedUserId: Long,
) = viewModel.unblockUser(blockedUserId) { error ->
    Toast.makeText(context, error ?: "已取消拉黑", Toast.LENGTH_SHORT).show()
}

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
    // Unrecognized keys do nothing.
    when (key) {
        "bind_email" -> pushScreen(clickOffset, pendingOffset, reduceMotion, current, backStack, offsets, nextMotion, Screen.Account)
        "follow_official" -> goTab(clickOffset, pendingOffset, backStack, offsets, nextMotion, Screen.Circle)
        "checkin_3" -> pushScreen(clickOffset, pendingOffset, reduceMotion, current, backStack, offsets, nextMotion, Screen.MarkPoint)
        "first_event" -> goTab(clickOffset, pendingOffset, backStack, offsets, nextMotion, Screen.Home)
        "use_template" -> goTab(clickOffset, pendingOffset, backStack, offsets, nextMotion, Screen.Templates)
        "like_post", "comment_post" -> goTab(clickOffset, pendingOffset, backStack, offsets, nextMotion, Screen.Circle)
    }
}

private fun openActivityAdv(uriHandler: UriHandler, uiState: State<ActivityState?>, key: String) {
    // Nothing opens when no activity state is loaded, and an unknown key gives an empty uri that
    // is skipped below.
    val links = uiState.value?.links ?: return
    val uri = when (key) {
        "xhs" -> links.xhs
        "douyin" -> links.douyin
        else -> ""
    }
    if (uri.isNotBlank()) uriHandler.openUri(uri)
}

private fun activityReward(uiState: State<ActivityState?>, key: String): Pair<String, Boolean> {
    val state = uiState.value
    val label = when {
        key == "gift:basic" -> state?.basicGift?.label
        key == "gift:adv" -> state?.advGift?.label
        // "b:" keys match tasks by key, and "a:" keys match by pf; a reward of 5 shows "+5 迹点".
        key.startsWith("b:") -> state?.basicTasks?.firstOrNull { it.key == key.removePrefix("b:") }?.let { "+${it.rewardMp} 迹点" }
        key.startsWith("a:") -> state?.advTasks?.firstOrNull { it.pf == key.removePrefix("a:") }?.label
        else -> null
    }.orEmpty()
    // The flag is false only for the basic gift; every other key, even an unknown one with an
    // empty label, yields true.
    return label to (key != "gift:basic")
}

private fun claimActivity(
    viewModel: DaymarkViewModel,
    uiState: State<ActivityState?>,
    context: Context,
    pendingReward: MutableState<Pair<String, Boolean>>,
    key: String,
) {
    // The label is taken from state as it stands before the claim call, and it is shown only if
    // the claim reports no error.
    val reward = activityReward(uiState, key)
    viewModel.claimActivity(key) { error ->
        if (error != null) {
            Toast.makeText(context, error, Toast.LENGTH_SHORT).show()
        } else {
            pendingReward.value = reward
        }
    }
}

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
                clickOffset.value != null -> EnterTransition.None togetherWith ExitTransition.None
                // A target offset of 0 means the outgoing screen does not move; it simply stays in
                // place for the 420 ms exit.
                pendingOffset.value != null -> EnterTransition.None togetherWith slideOutVertically(tween(420)) { 0 }
                else -> screenTransition(nextMotion.value)
            }
        }
    }
    AnimatedContent(
        targetState = screen,
        transitionSpec = transitionSpec,
        label = "screen",
    ) { target ->
        content(this@sharedTransitionContent, target)
    }
}
