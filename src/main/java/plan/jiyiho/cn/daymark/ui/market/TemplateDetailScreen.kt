package plan.jiyiho.cn.daymark.ui.market

import androidx.compose.foundation.background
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
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.launch
import plan.jiyiho.cn.daymark.data.TemplateCatalog
import plan.jiyiho.cn.daymark.data.account.AccountStore
import plan.jiyiho.cn.daymark.data.account.TemplateMarketApi
import plan.jiyiho.cn.daymark.domain.MarketTemplate
import plan.jiyiho.cn.daymark.domain.TemplateAccessStates
import plan.jiyiho.cn.daymark.domain.TemplateDetailState
import plan.jiyiho.cn.daymark.domain.TemplateGrantVerbs
import plan.jiyiho.cn.daymark.domain.TemplateGroups
import plan.jiyiho.cn.daymark.domain.TimingCalculator
import plan.jiyiho.cn.daymark.domain.afterGrantLine
import plan.jiyiho.cn.daymark.domain.formatCooldownLeft
import plan.jiyiho.cn.daymark.domain.formatCooldownTime
import plan.jiyiho.cn.daymark.domain.formatCount
import plan.jiyiho.cn.daymark.domain.ownedNote
import plan.jiyiho.cn.daymark.domain.tagSpec
import plan.jiyiho.cn.daymark.ui.components.CircleIconButton
import plan.jiyiho.cn.daymark.ui.components.ConfirmDialog
import plan.jiyiho.cn.daymark.ui.components.EmptyState
import plan.jiyiho.cn.daymark.ui.components.GhostButton
import plan.jiyiho.cn.daymark.ui.components.InkButton
import plan.jiyiho.cn.daymark.ui.components.TemplateBody
import plan.jiyiho.cn.daymark.ui.components.TemplatePreviewSample
import plan.jiyiho.cn.daymark.ui.components.pressable
import plan.jiyiho.cn.daymark.ui.components.templateTone
import plan.jiyiho.cn.daymark.ui.icons.DaymarkIcons
import plan.jiyiho.cn.daymark.ui.rememberNow
import plan.jiyiho.cn.daymark.ui.theme.DaymarkFonts
import plan.jiyiho.cn.daymark.ui.theme.LocalDaymark

/**
 * 市场模板详情：预览、标签、作者、按 accessState.action 的主按钮、收藏、「不要了」。
 *
 * [onTry] 只在模板的权限允许使用（verb use），或一次获取成功后服务端给回的权限允许使用时调用；
 * 付费或会员模板不经获取绝不交出去。会员专属而本人不是会员（memberOnly）时走 [onOpenPricing]。
 */
@Composable
fun TemplateDetailScreen(
    templateId: Long,
    onBack: () -> Unit,
    onAuthorClick: (Long) -> Unit,
    onTry: (MarketTemplate) -> Unit,
    onLogin: () -> Unit,
    onOpenPricing: () -> Unit,
    modifier: Modifier = Modifier,
) {
    val colors = LocalDaymark.current
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    val api = remember { TemplateMarketApi() }
    val accountStore = remember { AccountStore(context.applicationContext) }
    val now = rememberNow()
    var detail by remember(templateId) { mutableStateOf(TemplateDetailState(loading = true)) }
    var attempt by remember(templateId) { mutableIntStateOf(0) }
    // The grant / collect / drop helpers write the refreshed row here.
    val template = remember(templateId) { mutableStateOf(MarketTemplate()) }
    val busy = remember { mutableStateOf(false) }
    val collectBusy = remember { mutableStateOf(false) }
    val dropBusy = remember { mutableStateOf(false) }
    val showDropDialog = remember { mutableStateOf(false) }
    val actionError = remember { mutableStateOf<String?>(null) }
    val collectNote = remember { mutableStateOf<String?>(null) }

    LaunchedEffect(templateId, attempt) {
        detail = detail.copy(loading = true, error = null)
        detail = runCatching { api.detail(accountStore.load()?.token, templateId) }.fold(
            onSuccess = {
                template.value = it
                TemplateDetailState(template = it)
            },
            onFailure = { TemplateDetailState(error = it.message ?: "没载入成功") },
        )
    }

    Column(modifier.fillMaxSize().background(colors.paper0)) {
        Row(
            Modifier.fillMaxWidth().padding(start = 16.dp, top = 10.dp, end = 16.dp, bottom = 10.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            CircleIconButton(DaymarkIcons.back, "返回", onBack)
            Spacer(Modifier.width(12.dp))
            Text(
                detail.template?.let { template.value.title } ?: "模板",
                modifier = Modifier.weight(1f),
                color = colors.ink0,
                fontSize = 18.sp,
                fontFamily = DaymarkFonts.display,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
            )
        }
        val t = template.value
        when {
            detail.template == null && detail.loading -> Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
                CircularProgressIndicator(color = colors.ink2)
            }
            detail.template == null -> EmptyState(
                detail.error ?: "没载入成功",
                actionLabel = "重试",
                onAction = { attempt++ },
            )
            else -> Column(
                Modifier.weight(1f).verticalScroll(rememberScrollState()).padding(horizontal = 20.dp),
            ) {
                DetailPreview(t, now)
                Spacer(Modifier.height(14.dp))
                Row(horizontalArrangement = Arrangement.spacedBy(6.dp), verticalAlignment = Alignment.CenterVertically) {
                    TemplateTag(t.tagSpec(now))
                    Text(TemplateGroups.label(t.groupKey), color = colors.ink2, fontSize = 11.sp)
                }
                Spacer(Modifier.height(12.dp))
                // Author row; the seal marks an official author.
                val authorSource = remember { MutableInteractionSource() }
                Row(
                    Modifier.pressable(authorSource, 0.98f) { onAuthorClick(t.author.id) }.padding(vertical = 4.dp),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    Text(t.author.username.ifBlank { "佚名" }, color = colors.ink1, fontSize = 13.sp)
                    if (t.isOfficialAuthor) {
                        Spacer(Modifier.width(4.dp))
                        OfficialSeal()
                    }
                }
                Text(
                    "${formatCount(t.uses)} 次使用 · ${formatCount(t.collects)} 收藏",
                    color = colors.ink3,
                    fontSize = 11.sp,
                )
                if (t.config.description.isNotBlank()) {
                    Spacer(Modifier.height(10.dp))
                    Text(t.config.description, color = colors.ink1, fontSize = 13.sp, lineHeight = 20.sp)
                }
                val cooling = t.accessState.cooldownUntil > now
                if (cooling) {
                    Spacer(Modifier.height(10.dp))
                    Text(
                        "解锁冷却中，${formatCooldownLeft(t.accessState.cooldownUntil, now)}（${formatCooldownTime(t.accessState.cooldownUntil)}）",
                        color = colors.accent,
                        fontSize = 12.sp,
                    )
                }
                Spacer(Modifier.height(18.dp))
                val owned = t.accessState.state in TemplateAccessStates.owned
                val action = t.accessState.action
                Row(verticalAlignment = Alignment.CenterVertically) {
                    InkButton(
                        action.text.ifBlank { if (action.verb == TemplateGrantVerbs.USE) "使用" else "获取" },
                        onClick = {
                            val token = accountStore.load()?.token
                            when {
                                action.verb == TemplateGrantVerbs.USE -> onTry(t)
                                token == null -> onLogin()
                                action.verb == TemplateGrantVerbs.MEMBER && t.accessState.state == TemplateAccessStates.MEMBER_ONLY -> onOpenPricing()
                                else -> scope.launch {
                                    grantTemplate(api, token, t, action.verb, onLogin, busy, actionError, template)
                                    // Handed on only when the row the server returned allows use.
                                    val granted = template.value
                                    if (granted.accessState.action.verb == TemplateGrantVerbs.USE) onTry(granted)
                                }
                            }
                        },
                        modifier = Modifier.weight(1f),
                        enabled = action.verb.isNotBlank() && action.verb != TemplateGrantVerbs.NONE,
                        loading = busy.value,
                        height = 44.dp,
                    )
                    Spacer(Modifier.width(10.dp))
                    CircleIconButton(
                        if (t.collected) DaymarkIcons.heartFilled else DaymarkIcons.heart,
                        if (t.collected) "取消收藏" else "收藏",
                        onClick = {
                            val token = accountStore.load()?.token
                            if (token == null) {
                                onLogin()
                            } else if (!collectBusy.value) {
                                scope.launch { collectTemplate(api, token, t, onLogin, collectBusy, actionError, template, collectNote) }
                            }
                        },
                        selected = t.collected,
                    )
                }
                Spacer(Modifier.height(8.dp))
                Text(
                    t.ownedNote(now) ?: t.afterGrantLine(),
                    color = colors.ink2,
                    fontSize = 11.5.sp,
                )
                collectNote.value?.let { Text(it, color = colors.ok, fontSize = 12.sp, modifier = Modifier.padding(top = 6.dp)) }
                actionError.value?.let { Text(it, color = colors.accent, fontSize = 12.sp, modifier = Modifier.padding(top = 6.dp)) }
                if (owned) {
                    Spacer(Modifier.height(14.dp))
                    GhostButton("不要了", { showDropDialog.value = true }, loading = dropBusy.value)
                }
                Spacer(Modifier.height(40.dp))
            }
        }
    }
    if (showDropDialog.value) {
        ConfirmDialog(
            title = "不要这套模板了？",
            message = "放下后要再用，得重新获取，期间可能要等一段冷却。",
            onDismiss = { showDropDialog.value = false },
            onConfirm = {
                val token = accountStore.load()?.token
                if (token == null) {
                    showDropDialog.value = false
                    onLogin()
                } else {
                    scope.launch { dropTemplate(api, token, template.value, onLogin, dropBusy, actionError, template, showDropDialog) }
                }
            },
            confirmText = "不要了",
            busy = dropBusy.value,
        )
    }
}

/** The template drawn on its sample moment, as the editor would show it. */
@Composable
private fun DetailPreview(template: MarketTemplate, now: Long) {
    val colors = LocalDaymark.current
    val local = remember(template.id, template.layout, template.config) { TemplateCatalog.fromServer(template) }
    val tone = templateTone(local, colors)
    val event = remember(local) { TemplatePreviewSample.event(local, now) }
    Box(
        Modifier
            .fillMaxWidth()
            .height(220.dp)
            .clip(RoundedCornerShape(18.dp))
            .background(tone.background)
            .padding(20.dp),
    ) {
        TemplateBody(
            event,
            TimingCalculator.of(event, now),
            tone,
            DaymarkFonts.of(local.font),
            modifier = Modifier.fillMaxSize(),
        )
    }
}
