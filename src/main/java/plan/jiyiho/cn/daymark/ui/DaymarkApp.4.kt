package plan.jiyiho.cn.daymark.ui

import android.appwidget.AppWidgetManager
import android.content.ComponentName
import android.content.Context
import android.widget.Toast
import androidx.compose.animation.AnimatedContentTransitionScope
import androidx.compose.animation.ContentTransform
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.scaleIn
import androidx.compose.animation.slideInHorizontally
import androidx.compose.animation.slideOutHorizontally
import androidx.compose.animation.togetherWith
import androidx.compose.animation.core.TweenSpec
import androidx.compose.animation.core.tween
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.DisposableEffectScope
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.TransformOrigin
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import plan.jiyiho.cn.daymark.data.MediaFiles
import plan.jiyiho.cn.daymark.data.TemplateCatalog
import plan.jiyiho.cn.daymark.data.account.AccountStore
import plan.jiyiho.cn.daymark.domain.AccountUser
import plan.jiyiho.cn.daymark.domain.CirclePost
import plan.jiyiho.cn.daymark.domain.DaymarkEvent
import plan.jiyiho.cn.daymark.domain.IncomingBanner
import plan.jiyiho.cn.daymark.domain.LoginDevice
import plan.jiyiho.cn.daymark.domain.MarketTemplate
import plan.jiyiho.cn.daymark.domain.Template
import plan.jiyiho.cn.daymark.ui.components.Tab
import plan.jiyiho.cn.daymark.ui.theme.easeOut
import plan.jiyiho.cn.daymark.ui.theme.easeSettle

private fun publishOrJoin(l: Long, model: DaymarkViewModel, posts: State<Map<Long, CirclePost>>, user: State<AccountUser?>, offsetState: MutableState<Offset>, offsetState1: MutableState<Offset>, z: Boolean, screen: Screen, screens: SnapshotStateList<Screen>, offsets: SnapshotStateList<Offset>, motion: MutableState<NavMotion>) {
    val post = postsById(posts)[l]
    // Only a member with an existing post goes to Publish. A missing post, a non-member or a null
    // user goes to Membership.
    if (post != null && currentUser(user)?.member == true) {
        model.beginEditPost(post)
        push(offsetState, offsetState1, z, screen, screens, offsets, motion, Screen.Publish)
    } else {
        push(offsetState, offsetState1, z, screen, screens, offsets, motion, Screen.Membership)
    }
}

private fun shareAndChat(l: Long, posts: State<Map<Long, CirclePost>>, model: DaymarkViewModel, offsetState: MutableState<Offset>, offsetState1: MutableState<Offset>, z: Boolean, screen: Screen, screens: SnapshotStateList<Screen>, offsets: SnapshotStateList<Offset>, motion: MutableState<NavMotion>, user: AccountUser) {
    // If the post id is unknown, nothing is shared and no screen is pushed.
    postsById(posts)[l]?.let {
        model.sharePostTo(user, it)
        push(offsetState, offsetState1, z, screen, screens, offsets, motion, Screen.Chat(user.id))
    }
}

// Track the open chat for the lifetime of its screen.
private fun activeChatEffect(
    model: DaymarkViewModel,
    l: Long,
    scope: DisposableEffectScope,
): DisposableEffectResult = scope.run {
    model.setActiveChat(l)
    onDispose { model.clearActiveChat() }
}

private fun respondChatBackground(model: DaymarkViewModel, l: Long, context: Context, l1: Long, z: Boolean) {
    model.respondChatBg(l, l1, z) { message -> message?.let { Toast.makeText(context, it, Toast.LENGTH_SHORT).show() } }
}
