/*
 * Renders the membership page from caller-supplied data: the account and a Membership snapshot
 * come in, and orders, subsidy draws and QQ changes go out through callbacks that answer with an
 * optional message, where null means success. When signed out it shows only a login prompt.
 * Otherwise it shows the status badge, any pending order, the plan cards with their draws, the
 * payment methods and the order button, then the QQ group section. The chosen plan, the chosen
 * method, an in-flight flag and the dialog flag live in remembered local state, so they survive
 * recomposition but not leaving the screen. QqBindDialog opens on top once the bind button sets
 * the dialog flag.
 */
package plan.jiyiho.cn.daymark.ui.screens

import android.widget.Toast
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import plan.jiyiho.cn.daymark.domain.AccountUser
import plan.jiyiho.cn.daymark.domain.Membership
import plan.jiyiho.cn.daymark.domain.SubsidyDraw
import plan.jiyiho.cn.daymark.ui.components.FieldLabel
import plan.jiyiho.cn.daymark.ui.components.GhostButton
import plan.jiyiho.cn.daymark.ui.components.InkButton
import plan.jiyiho.cn.daymark.ui.components.SettingsScaffold
import plan.jiyiho.cn.daymark.ui.components.pressable
import plan.jiyiho.cn.daymark.ui.theme.DaymarkFonts
import plan.jiyiho.cn.daymark.ui.theme.LocalDaymark

/**
 * 会员：现在的状态、各档价格和付款方式；下单后显示待付款的订单（付款由服务端确认）。
 * 每档可以抽一次补贴，绑定 QQ 并在用户群里还能再抽一次社区补贴，下单时带上补贴码。
 */
@Composable
fun MembershipScreen(
    account: AccountUser?,
    membership: Membership,
    loading: Boolean,
    onBack: () -> Unit,
    onLoad: () -> Unit,
    onOrder: (String, String, String?, (String?) -> Unit) -> Unit,
    onDraw: (String, String, (String?) -> Unit) -> Unit,
    onBindQq: (String, (String?) -> Unit) -> Unit,
    onUnbindQq: ((String?) -> Unit) -> Unit,
    onOpenAccount: () -> Unit,
    modifier: Modifier = Modifier,
) {
    val dm = LocalDaymark.current
    val context = LocalContext.current
    // Keyed on the account id, so the load runs on first show and again whenever a different
    // account signs in; a null account never triggers it.
    LaunchedEffect(account?.id) { if (account != null) onLoad() }
    var plan by remember { mutableStateOf<String?>(null) }
    var method by remember { mutableStateOf<String?>(null) }
    var busy by remember { mutableStateOf(false) }
    var qqDialog by remember { mutableStateOf(false) }
    // Shared toast helper; callbacks pass it through `it?.let(say)`, so a null result (success)
    // stays silent and only messages are shown.
    val say = { text: String -> Toast.makeText(context, text, Toast.LENGTH_SHORT).show() }
    val look = memberLook(account, membership, loading)

    SettingsScaffold(title = "会员", onBack = onBack, modifier = modifier) {
        Spacer(Modifier.height(16.dp))
        if (account == null) {
            Text("登录后开通会员，会员状态跟着账号走。", color = dm.ink1, fontSize = 14.sp)
            Spacer(Modifier.height(14.dp))
            InkButton("去登录", onOpenAccount, height = 42.dp)
            // Ends the scaffold content early, so a signed-out user never sees the plans, the
            // order button or the QQ section.
            return@SettingsScaffold
        }
        // ── 状态 ──
        Row(verticalAlignment = Alignment.CenterVertically) {
            Text("时迹会员", color = dm.ink0, fontSize = 20.sp, fontFamily = DaymarkFonts.display, letterSpacing = 1.5.sp)
            Spacer(Modifier.width(10.dp))
            MemberBadge(look, memberValue(look, membership))
        }
        Text(
            "会员可以上传时刻照片到云端、用排版写动态、编辑发过的动态，私信撤回时间更长。",
            color = dm.ink2, fontSize = 12.5.sp, lineHeight = 19.sp, modifier = Modifier.padding(top = 8.dp),
        )

        // ── 待付款 ──
        membership.pending?.let { order ->
            val payWith = membership.methods.firstOrNull { it.key == order.method }
            FieldLabel("待付款的订单", Modifier.padding(top = 22.dp))
            SettingsGroup {
                Column(Modifier.padding(14.dp)) {
                    Text("${order.planLabel} · 应付 ¥${order.amount}", color = dm.ink0, fontSize = 15.sp, fontWeight = FontWeight.SemiBold)
                    // The discount line appears only for a positive subsidy; zero or less is
                    // hidden.
                    if (order.totalSubsidy > 0) Text("已减补贴 ¥${order.totalSubsidy}", color = dm.ok, fontSize = 12.sp, modifier = Modifier.padding(top = 3.dp))
                    Text("订单号 ${order.id} · ${payWith?.label ?: order.method}", color = dm.ink2, fontSize = 12.sp, modifier = Modifier.padding(top = 3.dp))
                    payWith?.let { Text("付款码：${it.qr}", color = dm.ink1, fontSize = 12.sp, modifier = Modifier.padding(top = 8.dp)) }
                    Text("付款后由我们确认，确认后会员自动开通。", color = dm.ink3, fontSize = 11.5.sp, modifier = Modifier.padding(top = 8.dp))
                }
            }
        }

        // ── 方案 ──
        if (!membership.permanent) {
            FieldLabel("选一档", Modifier.padding(top = 22.dp))
            if (membership.plans.isEmpty()) {
                // An empty plan list reads as "loading" while a load is running and as "nothing
                // available" otherwise.
                Text(if (loading) "读取中…" else "暂时没有可开通的方案", color = dm.ink2, fontSize = 13.sp)
            }
            membership.plans.forEach { p ->
                val state = membership.subsidy[p.key]
                val draw = state?.active
                val bonus = state?.bonusActive
                // Total discount shown for this plan, summing the standard and community draws
                // with missing ones as 0; for example, a 5 draw plus a 3 community draw gives 8,
                // and no draws give 0.
                val off = (draw?.amount ?: 0) + (bonus?.amount ?: 0)
                // One interaction source per plan, keyed by the plan key, so press feedback stays
                // with the right card when the list changes.
                val src = remember(p.key) { MutableInteractionSource() }
                // Selection is held as the plan key string, so it stays valid across new
                // Membership snapshots as long as the key still exists.
                val selected = plan == p.key
                Column(
                    Modifier
                        .padding(bottom = 10.dp)
                        .fillMaxWidth()
                        .clip(RoundedCornerShape(14.dp))
                        .background(if (selected) dm.goldSoft else dm.paper1)
                        .border(1.dp, if (selected) dm.goldLine else dm.line, RoundedCornerShape(14.dp))
                        .pressable(src, 0.98f) { plan = p.key }
                        .padding(14.dp),
                ) {
                    Row(verticalAlignment = Alignment.CenterVertically) {
                        Text(p.label, Modifier.weight(1f), color = dm.ink0, fontSize = 15.sp)
                        Text("¥${p.price}", color = if (selected) dm.gold else dm.ink0, fontSize = 17.sp, fontWeight = FontWeight.SemiBold)
                    }
                    // A plan with 0 days is the one-time, always-valid plan; any other count is
                    // shown as a number of days.
                    Text(if (p.days == 0) "一次开通，一直有效" else "${p.days} 天", color = dm.ink2, fontSize = 12.sp)
                    // Draws either one or two subsidy lines, skipping whichever draw is null.
                    listOfNotNull(draw, bonus).forEach { d ->
                        Text("${if (d.community) "社区补贴" else "补贴"} ¥${d.amount} · 码 ${d.code}", color = dm.ok, fontSize = 12.sp, modifier = Modifier.padding(top = 4.dp))
                    }
                    // Draw buttons appear only when this plan has subsidy state and at least one
                    // draw is still allowed.
                    if (state != null && (state.canDraw || state.canDrawBonus)) {
                        Row(Modifier.padding(top = 8.dp), horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                            if (state.canDraw) GhostButton("抽补贴", { onDraw(p.key, SubsidyDraw.KIND_STANDARD) { it?.let(say) } }, height = 30.dp)
                            if (state.canDrawBonus) GhostButton("抽社区补贴", { onDraw(p.key, SubsidyDraw.KIND_COMMUNITY) { it?.let(say) } }, height = 30.dp)
                        }
                    }
                    // The discount preview appears only on the selected card, and only when a draw
                    // exists.
                    if (selected && off > 0) Text("下单时减 ¥$off", color = dm.ok, fontSize = 12.sp, modifier = Modifier.padding(top = 6.dp))
                }
            }
            if (membership.methods.isNotEmpty()) {
                FieldLabel("付款方式", Modifier.padding(top = 12.dp))
                Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                    membership.methods.forEach { m ->
                        GhostButton(
                            m.label, { method = m.key }, height = 34.dp,
                            color = if (method == m.key) dm.gold else androidx.compose.ui.graphics.Color.Unspecified,
                            hairline = if (method == m.key) dm.goldLine else androidx.compose.ui.graphics.Color.Unspecified,
                        )
                    }
                }
            }
            Spacer(Modifier.height(16.dp))
            InkButton(
                if (membership.pending != null) "重新下单" else "下单",
                {
                    // Copied into locals so the `when` branches can smart-cast them; delegated
                    // `var` state cannot be smart-cast directly.
                    val p = plan
                    val m = method
                    // Checks run in order: plan, then method, then the busy guard. A tap while an
                    // order is in flight falls through every branch and does nothing.
                    when {
                        p == null -> say("先选一档")
                        m == null -> say("先选付款方式")
                        !busy -> {
                            busy = true
                            val state = membership.subsidy[p]
                            // One subsidy code goes with the order: the community one first.
                            val code = (state?.bonusActive ?: state?.active)?.code
                            // The completion clears busy before the toast; a null result shows the
                            // "order created, awaiting payment" text and a message shows as is.
                            onOrder(p, m, code) {
                                busy = false
                                say(it ?: "订单已生成，等待付款")
                            }
                        }
                    }
                },
                Modifier.fillMaxWidth(),
                loading = busy,
                height = 46.dp,
            )
        }

        // ── QQ 用户群 ──
        FieldLabel("QQ 用户群", Modifier.padding(top = 24.dp))
        SettingsGroup {
            Row(Modifier.fillMaxWidth().padding(14.dp), verticalAlignment = Alignment.CenterVertically) {
                Column(Modifier.weight(1f)) {
                    // A blank QQ string counts as unbound; the subtitle then reads from the
                    // community flag and appends the group text only when it isn't blank.
                    Text(if (membership.qq.isBlank()) "还没绑定 QQ" else "已绑定 QQ ${membership.qq}", color = dm.ink0, fontSize = 14.sp)
                    Text(
                        when {
                            membership.qq.isBlank() -> "绑定后，在用户群里的人能多抽一次社区补贴"
                            membership.community -> "已在用户群里"
                            else -> "还不在用户群里" + if (membership.group.isNotBlank()) "：${membership.group}" else ""
                        },
                        color = dm.ink2, fontSize = 12.sp, modifier = Modifier.padding(top = 3.dp),
                    )
                }
                if (membership.qq.isBlank()) {
                    GhostButton("绑定", { qqDialog = true }, height = 32.dp)
                } else {
                    // Unbinding runs immediately without a confirmation dialog; a null result
                    // shows the "unbound" toast.
                    GhostButton("解绑", { onUnbindQq { say(it ?: "QQ 已解绑") } }, height = 32.dp)
                }
            }
        }
    }
    // Placed outside the scaffold content, so the dialog is composed after and above the whole
    // screen.
    if (qqDialog) QqBindDialog(onDismiss = { qqDialog = false }, onBind = onBindQq)
}

/** The QQ binding card over a scrim; a tap outside closes it unless a bind is running. */
@Composable
private fun QqBindDialog(onDismiss: () -> Unit, onBind: (String, (String?) -> Unit) -> Unit) {
    val dm = LocalDaymark.current
    // Kept as a MutableState object rather than a delegated var so the same instance can be handed
    // to the scrim's tap handler, which then reads the live value.
    val busy = remember { mutableStateOf(false) }
    var qq by remember { mutableStateOf("") }
    var error by remember { mutableStateOf<String?>(null) }
    // Platform dismiss requests, such as back, are ignored while a bind is running; full width
    // lets the scrim cover the window.
    Dialog(onDismissRequest = { if (!busy.value) onDismiss() }, properties = DialogProperties(usePlatformDefaultWidth = false)) {
        Box(
            Modifier.fillMaxSize().background(dm.scrim).pointerInput(Unit) { detectQqBindTapDismiss(onDismiss, busy) },
            contentAlignment = Alignment.Center,
        ) {
            Column(
                Modifier
                    .widthIn(max = 360.dp)
                    .fillMaxWidth()
                    .padding(24.dp)
                    .clip(RoundedCornerShape(18.dp))
                    .background(dm.paper0)
                    .pointerInput(Unit) { detectQqBindTapIgnore() }
                    .padding(20.dp),
            ) {
                Text("绑定 QQ", color = dm.ink0, fontSize = 16.sp, fontWeight = FontWeight.SemiBold)
                Spacer(Modifier.height(12.dp))
                // Non-digits are dropped on every edit, so typing or pasting "12a3" leaves "123".
                AuthField(qq, { qq = it.filter(Char::isDigit) }, "QQ 号", keyboard = KeyboardType.Number)
                error?.let { Text(it, color = dm.accent, fontSize = 12.sp, modifier = Modifier.padding(top = 6.dp)) }
                Spacer(Modifier.height(16.dp))
                Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.End) {
                    // Cancel is disabled during a bind so the dialog cannot close mid-request this
                    // way.
                    GhostButton("取消", onDismiss, enabled = !busy.value)
                    Spacer(Modifier.width(10.dp))
                    InkButton("绑定", {
                        // Guards against a second tap starting another bind; the old error is
                        // cleared before the new attempt.
                        if (!busy.value) {
                            busy.value = true
                            error = null
                            onBind(qq) {
                                busy.value = false
                                // Success closes the dialog; a failure keeps it open and shows the
                                // message under the field.
                                if (it == null) onDismiss() else error = it
                            }
                        }
                    }, loading = busy.value)
                }
            }
        }
    }
}
