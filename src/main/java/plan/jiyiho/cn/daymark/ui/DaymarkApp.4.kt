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

private fun Tab.screen(): Screen = when (this) {
    Tab.HOME -> Screen.Home
    Tab.TEMPLATES -> Screen.Templates
    Tab.CIRCLE -> Screen.Circle
    Tab.SETTINGS -> Screen.Settings
}

private fun logoutDevice(model: DaymarkViewModel, context: Context, device: LoginDevice) {
    // A null message shows no toast.
    model.logoutLoginDevice(device) { message -> message?.let { Toast.makeText(context, it, Toast.LENGTH_SHORT).show() } }
}

private fun logoutOtherDevices(model: DaymarkViewModel, context: Context) {
    model.logoutOtherDevices { message, _ -> message?.let { Toast.makeText(context, it, Toast.LENGTH_SHORT).show() } }
}

private fun widgetCountExceeds(scope: BoxScope, function: (Boolean) -> Unit, i: Int, manager: AppWidgetManager, name: ComponentName) {
    // If getAppWidgetIds throws, the count is taken as 0. For example, 3 placed widgets with i = 2
    // reports true; 2 widgets reports false.
    function(runCatching { manager.getAppWidgetIds(name).size }.getOrDefault(0) > i)
}

private fun bindAccount(model: DaymarkViewModel, context: Context, pf: String, acc: String) {
    model.bindActivityAcc(pf, acc) { it?.let { m -> Toast.makeText(context, m, Toast.LENGTH_SHORT).show() } }
}

private fun bindAccountAgain(model: DaymarkViewModel, context: Context, pf: String, acc: String) {
    model.bindActivityAcc(pf, acc) { it?.let { m -> Toast.makeText(context, m, Toast.LENGTH_SHORT).show() } }
}

private fun pickMarketTemplate(model: DaymarkViewModel, template: MutableState<Template?>, offsetState: MutableState<Offset>, offsetState1: MutableState<Offset>, z: Boolean, screen: Screen, screens: SnapshotStateList<Screen>, offsets: SnapshotStateList<Offset>, motion: MutableState<NavMotion>, market: MarketTemplate) {
    val local = TemplateCatalog.fromServer(market)
    setTemplate(template, local)
    model.rememberMarketTemplate(local)
    // The template is converted, set and remembered before the editor is pushed. The editor is
    // keyed by the market displayId.
    push(offsetState, offsetState1, z, screen, screens, offsets, motion, Screen.Editor(templateId = market.displayId))
}

private fun setDeviceFavorite(model: DaymarkViewModel, context: Context, device: LoginDevice, z: Boolean) {
    model.setDeviceFavorite(device, z) { message -> message?.let { Toast.makeText(context, it, Toast.LENGTH_SHORT).show() } }
}

private fun logoutDeviceRow(model: DaymarkViewModel, context: Context, device: LoginDevice) {
    model.logoutLoginDevice(device) { message -> message?.let { Toast.makeText(context, it, Toast.LENGTH_SHORT).show() } }
}

private fun logoutAllOthers(model: DaymarkViewModel, context: Context) {
    model.logoutOtherDevices { message, _ -> message?.let { Toast.makeText(context, it, Toast.LENGTH_SHORT).show() } }
}

private fun saveEvent(model: DaymarkViewModel, saving: MutableState<Boolean>, saveError: MutableState<String?>, context: Context, scope: CoroutineScope, savedId: MutableState<String?>, event: DaymarkEvent, image: MediaFiles.IncomingImage?, z: Boolean) {
    // This clears the flag and any earlier error before the call. The failure callback clears the
    // flag again and stores the new message.
    setSaving(saving, true)
    setSaveError(saveError, null)
    model.save(
        event,
        image,
        z,
        {
            setSaving(saving, false)
            setSaveError(saveError, it)
        },
    ) { afterSave(event, context, scope, saving, savedId) }
}

// Templates shared from the market carry an "S"-prefixed row id.
private fun afterSave(event: DaymarkEvent, context: Context, scope: CoroutineScope, saving: MutableState<Boolean>, savedId: MutableState<String?>) {
    // This clears the saving flag before publishing the saved id, so anything watching the id sees
    // a finished save.
    setSaving(saving, false)
    setSavedId(savedId, event.id)
    // The prefix test is case-sensitive. For "S42" the row id is 42; for "Sabc" it is null and
    // nothing is fetched.
    if (event.templateId.startsWith("S")) {
        val rowId = event.templateId.removePrefix("S").toLongOrNull()
        val token = AccountStore(context).load()?.token
        // A fetch needs both a numeric row id and a stored account token. It runs in the given
        // scope after the save has already been reported.
        if (rowId != null && token != null) scope.launch { fetchSharedTemplate(token, rowId) }
    }
}

private fun deleteAndGoHome(model: DaymarkViewModel, s: String, offsetState: MutableState<Offset>, offsetState1: MutableState<Offset>, screens: SnapshotStateList<Screen>, offsets: SnapshotStateList<Offset>, motion: MutableState<NavMotion>) {
    // This returns home only from the delete callback.
    model.delete(s) { popToHome(offsetState, offsetState1, screens, offsets, motion) }
}

private fun applyBackdrop(
    model: DaymarkViewModel,
    screen: Screen,
    image: MediaFiles.IncomingImage?,
    onDone: (String?) -> Unit,
) = model.setBackdrop((screen as Screen.Detail).eventId, image, onDone)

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

// A tapped banner opens that person's chat.
private fun openBannerChat(model: DaymarkViewModel, screens: SnapshotStateList<Screen>, motion: MutableState<NavMotion>, data: IncomingBanner) {
    // The motion is set before the chat screen is added, so that push animates with Zoom.
    model.dismissBanner()
    model.openChat(data.peer)
    setNavMotion(motion, NavMotion.Zoom)
    screens.add(Screen.Chat(data.peer.id))
}

private fun deleteCirclePost(target: MutableState<CirclePost?>, model: DaymarkViewModel, context: Context) {
    // With no target, this does nothing.
    deleteTarget(target)?.let { post ->
        model.deletePost(post.id) { message -> message?.let { Toast.makeText(context, it, Toast.LENGTH_SHORT).show() } }
    }
}

private fun reportCircleContent(model: DaymarkViewModel, target: MutableState<Pair<String, Long>?>, busy: MutableState<Boolean>, scope: CoroutineScope, reason: String, detail: String, onDone: (String?) -> Unit) {
    val report = reportTarget(target)
    // With no target, this reports a message without calling the model and without touching the
    // busy flag.
    if (report == null) {
        onDone("这条内容不在了")
    } else {
        setBusy(busy, true)
        val (kind, id) = report
        model.reportContent(kind, id, reason, detail) { reported ->
            setBusy(busy, false)
            onDone(reported)
            // The follow-up runs only when the callback passes null.
            if (reported == null) scope.launch { submitReportRetry(report, target) }
        }
    }
}

private fun blockCircleUser(model: DaymarkViewModel, target: MutableState<AccountUser?>, busy: MutableState<Boolean>, context: Context) {
    blockTarget(target)?.let { user ->
        setBusy(busy, true)
        model.blockUser(user) { error ->
            setBusy(busy, false)
            // The target is cleared whether or not blocking succeeded. The toast shows either the
            // error or the confirmation.
            setBlockTarget(target, null)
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

private fun AnimatedContentTransitionScope<Screen>.screenTransition(
    motion: NavMotion,
): ContentTransform {
    // The incoming fade starts 60 ms late and runs for 220 ms. Meanwhile the outgoing fade (spec1,
    // 180 ms) is already under way.
    val spec: TweenSpec<Float> = tween(220, 60, easeOut)
    val spec1: TweenSpec<Float> = tween(180, easing = easeSettle)
    val content: ContentTransform = when (motion) {
        NavMotion.Tab -> fadeIn(tween(160, easing = easeOut)) togetherWith
            fadeOut(tween(120, easing = easeSettle))
        // The new screen grows from 88% of its size about a point near the top center (x 0.5, y
        // 0.04). Its fade waits 40 ms.
        NavMotion.Zoom -> (scaleIn(tween(320, easing = easeOut), 0.88f,
            transformOrigin = TransformOrigin(0.5f, 0.04f)) + fadeIn(tween(200, 40))) togetherWith
            fadeOut(tween(160, easing = easeSettle))
        // This is a plain crossfade in which the incoming side waits 60 ms.
        NavMotion.Shared -> (fadeIn(tween(180, 60, easeOut))) togetherWith
            (fadeOut(tween(180, easing = easeSettle)))
        // The new screen enters from a fifth of its width to the right, and the old one drifts
        // left by a fourteenth. For a width of 1080 px, that is 216 px in and 77 px out.
        NavMotion.Forward -> (
            (slideInHorizontally(tween(360, easing = easeOut)) { it / 5 } +
                fadeIn(spec) +
                scaleIn(tween(360, easing = easeOut), initialScale = 0.985f)) togetherWith
                (slideOutHorizontally(tween(300, easing = easeSettle)) { -it / 14 } +
                    fadeOut(spec1))
            )
        // This mirrors Forward. The incoming screen enters from a fourteenth to the left, and the
        // outgoing one leaves a fifth to the right, with a slightly shorter 340 ms slide.
        NavMotion.Back -> (
            (slideInHorizontally(tween(340, easing = easeOut)) { -it / 14 } +
                fadeIn(spec)) togetherWith
                (slideOutHorizontally(tween(300, easing = easeSettle)) { it / 5 } +
                    fadeOut(spec1))
            )
    }
    return content
}
