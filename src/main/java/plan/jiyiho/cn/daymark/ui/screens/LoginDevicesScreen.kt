/*
 * Renders the login-device management screen from a LoginDevicesState and passes every user action
 * back out through callbacks, keeping only two pieces of local state: which confirmation dialog is
 * open. LoginDevicesScreen triggers one reload on entry and wraps LoginDevicesBody in the settings
 * scaffold. The body chooses between a loading text, an error text and the device list, then
 * splits the list into current and other devices and draws each as a DeviceCard. Log-out actions
 * never call back directly; they first set dialog state, and only the dialog's confirm button
 * invokes onLogout or onLogoutOthers.
 */
package plan.jiyiho.cn.daymark.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Icon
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
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import kotlin.Triple

import plan.jiyiho.cn.daymark.domain.AccountUser
import plan.jiyiho.cn.daymark.domain.LoginDevice
import plan.jiyiho.cn.daymark.ui.LoginDevicesState
import plan.jiyiho.cn.daymark.ui.components.Avatar
import plan.jiyiho.cn.daymark.ui.components.ConfirmDialog
import plan.jiyiho.cn.daymark.ui.components.FieldLabel
import plan.jiyiho.cn.daymark.ui.components.pressable
import plan.jiyiho.cn.daymark.ui.components.SettingsScaffold
import plan.jiyiho.cn.daymark.ui.icons.DaymarkIcons
import plan.jiyiho.cn.daymark.ui.theme.LocalDaymark

/**
 * 登录设备：
 * - 摘要卡(头像 + "N 台设备在登录" + 常用设备数)
 * - 「退出其他 N 台」按钮 → 二次确认「全部退出」
 * - 当前设备 / 其他设备 两组，每行：品牌标记 + 名称 · 平台 · 地区 · 时间 + [当前][常用] 标签；
 *   操作 设为/取消常用 + 退出(其他) / "不能退出自己"(当前)
 */

@Composable
internal fun LoginDevicesBody(
    state: LoginDevicesState,
    user: AccountUser?,
    onFavorite: (LoginDevice, Boolean) -> Unit,
    onLogout: (LoginDevice) -> Unit,
    onLogoutOthers: () -> Unit,
    modifier: Modifier = Modifier,
    isCompact: Boolean = false,
) {
    // Body of the screen, usable without the scaffold; isCompact is forwarded to every DeviceCard
    // unchanged.
    val colors = LocalDaymark.current
    // Read once per composition and handed to every card, so all relative times on screen are
    // computed against the same instant.
    val now = System.currentTimeMillis()
    // Both dialog flags use remember rather than rememberSaveable, so they survive recomposition
    // but not recreation of the composition, such as a configuration change.
    var showConfirmOthers by remember { mutableStateOf(false) }
    var pendingRemove by remember { mutableStateOf<LoginDevice?>(null) }

    when {
        // The loading text only replaces the list before the first successful load; a reload after
        // loaded is true keeps the existing list visible.
        state.loading && !state.loaded -> Text(
            "读取登录情况…", modifier = modifier.padding(top = 24.dp),
            color = colors.ink2, fontSize = 13.sp
        )
        // An error hides the list only when nothing has loaded yet; after a successful load, a
        // later error leaves the old list on screen.
        state.error != null && !state.loaded -> Text(
            state.error ?: "没读到登录情况", modifier = modifier.padding(top = 24.dp),
            color = colors.accent, fontSize = 13.sp
        )
        else -> {
            // The else branch also covers loading=false, loaded=false and error=null; the empty
            // list then shows the "not read yet" summary and no footer text.
            val devices = state.devices
            val current = devices.filter { it.current }
            val others = devices.filter { !it.current }
            // Only devices that are neither current nor favorite are targets of "log out others".
            // Example: 4 devices, 1 current, 3 others with 1 favorite gives 2, so the button reads
            // "退出其他 2 台".
            val otherNotFavCount = others.count { !it.favorite }
            // Unlike otherNotFavCount, this count includes the current device when it is marked
            // favorite.
            val favCount = devices.count { it.favorite }

            Column(modifier = modifier) {
                // ── 摘要卡 ──
                PaperCard {
                    Row(
                        modifier = Modifier.fillMaxWidth().padding(14.dp),
                        verticalAlignment = Alignment.CenterVertically
                    ) {
                        // With no user, the avatar falls back to the name "我" and a null URL.
                        Avatar(
                            url = user?.avatar,
                            name = user?.username ?: "我",
                            size = 42.dp, shape = RoundedCornerShape(13.dp)
                        )
                        Spacer(Modifier.width(12.dp))
                        Column(modifier = Modifier.weight(1f)) {
                            // The count covers current and other devices together.
                            Text(
                                if (devices.isEmpty()) "还没读到设备" else "${devices.size} 台设备在登录",
                                color = colors.ink0, fontSize = 14.sp, fontWeight = FontWeight.SemiBold
                            )
                            Spacer(Modifier.height(3.dp))
                            Text(
                                if (favCount > 0) "$favCount 台常用" else "没有常用设备",
                                color = colors.ink2, fontSize = 11.sp
                            )
                        }
                    }
                }

                // ── 退出其他按钮 ──
                if (otherNotFavCount > 0) {
                    // The interaction source is remembered at this position in the composition, so
                    // it persists across recompositions while the button stays shown.
                    val src = remember { MutableInteractionSource() }
                    Box(
                        modifier = Modifier
                            .fillMaxWidth().padding(top = 12.dp)
                            .clip(RoundedCornerShape(12.dp))
                            .background(colors.accentSoft)
                            .border(1.dp, colors.accent.copy(alpha = 0.35f), RoundedCornerShape(12.dp))
                            .pressable(src) { showConfirmOthers = true }
                            .padding(vertical = 13.dp),
                        contentAlignment = Alignment.Center
                    ) {
                        Text("退出其他 $otherNotFavCount 台", color = colors.accent, fontSize = 13.sp)
                    }
                }

                // ── 当前设备 ──
                if (current.isNotEmpty()) {
                    FieldLabel("当前设备", modifier = Modifier.padding(top = 20.dp))
                    PaperCard {
                        // Current devices get onRemove = null, which makes DeviceCard show the
                        // "cannot log out yourself" label instead of a log-out button.
                        current.forEach { d ->
                            DeviceCard(
                                d, now, isCompact,
                                onFavorite = { onFavorite(d, !d.favorite) },
                                onRemove = null
                            )
                        }
                    }
                }

                // ── 其他设备 ──
                if (others.isNotEmpty()) {
                    FieldLabel("其他设备", modifier = Modifier.padding(top = 20.dp))
                    PaperCard {
                        // The remove action only records the device in pendingRemove, which opens
                        // the single-device confirmation below; onLogout is not called here.
                        others.forEach { d ->
                            DeviceCard(
                                d, now, isCompact,
                                onFavorite = { onFavorite(d, !d.favorite) },
                                onRemove = { pendingRemove = d }
                            )
                        }
                    }
                }

                // Shown only after a completed load that returned no devices, never while the
                // first load is still pending.
                if (devices.isEmpty() && state.loaded) {
                    Text(
                        "只有这一台设备在线", modifier = Modifier.padding(top = 18.dp),
                        color = colors.ink2, fontSize = 12.sp
                    )
                }
                // Bottom spacing so the last card does not sit against the screen edge.
                Spacer(Modifier.height(24.dp))
            }
        }
    }

    // ── 退出其他：二次确认 ──
    if (showConfirmOthers) {
        // Recomputed from the current state with the same rule as otherNotFavCount, so the number
        // in the dialog follows any change to the list while the dialog is open.
        val n = state.devices.count { !it.current && !it.favorite }
        // Confirm closes the dialog first and then calls onLogoutOthers; dismiss only clears the
        // flag.
        LoginDeviceConfirm(
            title = "退出其他 $n 台设备？",
            message = "退出后，这 $n 台设备要重新登录才能同步。这台设备和标记为常用的不会被退出。",
            confirmText = "全部退出",
            onDismiss = { showConfirmOthers = false },
            onConfirm = { showConfirmOthers = false; onLogoutOthers() }
        )
    }

    // ── 单台退出：二次确认 ──
    pendingRemove?.let { d ->
        LoginDeviceConfirm(
            title = "退出这台设备？",
            message = "${d.label} 退出后要重新登录才能同步。这台设备不会被退出。",
            confirmText = "退出",
            onDismiss = { pendingRemove = null },
            onConfirm = { pendingRemove = null; onLogout(d) }
        )
    }
}

/**
 * Reloads once on entry and shows the body inside a titled settings scaffold with back navigation.
 */
@Composable
fun LoginDevicesScreen(
    state: LoginDevicesState,
    user: AccountUser?,
    onBack: () -> Unit,
    onReload: () -> Unit,
    onFavorite: (LoginDevice, Boolean) -> Unit,
    onLogout: (LoginDevice) -> Unit,
    onLogoutOthers: () -> Unit,
    modifier: Modifier = Modifier,
) {
    // The Unit key runs onReload once when the screen enters composition and not on later
    // recompositions; leaving and re-entering runs it again.
    LaunchedEffect(Unit) { onReload() }
    SettingsScaffold(title = "登录设备管理", onBack = onBack, modifier = modifier) {
        // isCompact is not passed here, so the body uses its default of false on this path.
        LoginDevicesBody(
            state = state, user = user,
            onFavorite = onFavorite, onLogout = onLogout, onLogoutOthers = onLogoutOthers,
            modifier = Modifier.padding(top = 16.dp)
        )
    }
}

// ── 设备行 ──────────────────────────────────

@Composable
private fun DeviceCard(
    device: LoginDevice,
    now: Long,
    isCompact: Boolean,
    onFavorite: () -> Unit,
    onRemove: (() -> Unit)?,
) {
    // Draws one device row: the brand mark, a title, a meta line, status chips, and an action row
    // whose second action depends on whether onRemove is null.
    val colors = LocalDaymark.current
    // Each button has its own interaction source, remembered per card, so the press state of one
    // button does not drive the other.
    val favSrc = remember { MutableInteractionSource() }
    val removeSrc = remember { MutableInteractionSource() }
    // Blank platform and region are skipped so no empty " · " segments appear. Example: label "X",
    // platform "Android", region blank gives "X · Android · " followed by the relative time.
    val metaText = buildString {
        append(device.label)
        if (device.platform.isNotBlank()) append(" · ").append(device.platform)
        if (device.region.isNotBlank()) append(" · ").append(device.region)
        append(" · ").append(relative(device.lastSeenAt, now))
    }
    Column(modifier = Modifier.fillMaxWidth().padding(horizontal = 14.dp, vertical = 12.dp)) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            DeviceMark(device = device)
            Spacer(Modifier.width(10.dp))
            Column(modifier = Modifier.weight(1f)) {
                // The current device is always titled "这台设备"; a blank label falls back to "其他设备";
                // otherwise the label itself is used.
                Text(
                    when {
                        device.current -> "这台设备"
                        device.label.isBlank() -> "其他设备"
                        else -> device.label
                    },
                    color = colors.ink0, fontSize = 13.sp, fontWeight = FontWeight.SemiBold,
                    maxLines = 1
                )
                Spacer(Modifier.height(3.dp))
                Text(
                    metaText, color = colors.ink3, fontSize = 10.5.sp,
                    maxLines = 1
                )
            }

            // 标签
            Row(
                horizontalArrangement = Arrangement.spacedBy(5.dp),
                verticalAlignment = Alignment.Top
            ) {
                // A device can show both chips at once when it is both current and favorite.
                if (device.current) TinyChip("当前", ChipTone.OK)
                if (device.favorite) TinyChip("常用", ChipTone.GOLD)
            }
        }

        // 按钮
        Row(
            modifier = Modifier.fillMaxWidth().padding(top = 10.dp),
            horizontalArrangement = Arrangement.End,
            verticalAlignment = Alignment.Top
        ) {
            // The label follows the current favorite flag; the callers' onFavorite passes the
            // negated flag, so each press toggles it.
            SmallAction(
                if (device.favorite) "取消常用" else "设为常用",
                favSrc,
                primary = false,
                onClick = onFavorite
            )
            Spacer(Modifier.width(8.dp))
            // A null onRemove is what marks the current device here; a non-null one gives a
            // log-out button.
            if (onRemove != null) {
                SmallAction("退出", removeSrc, primary = true, onClick = onRemove)
            } else {
                // 不能退出自己：灰色文字标签
                Text(
                    "不能退出自己",
                    modifier = Modifier
                        .clip(RoundedCornerShape(7.dp))
                        .border(1.dp, colors.line, RoundedCornerShape(7.dp))
                        .padding(horizontal = 9.dp, vertical = 5.dp),
                    color = colors.ink3, fontSize = 10.5.sp
                )
            }
        }
    }
}

// ── 设备品牌标记 ──────────────────────────────────
//
// 纯文字角标(无 logo)：按名称与平台里的关键字认出品牌，
// 认不出品牌时 DeviceMark 退回设备类型图标。

private fun detectBrand(d: LoginDevice): DeviceBrand? {
    // Label and platform are joined and lowercased, so matching ignores case and a keyword may
    // appear in either field. Branches are tried top to bottom and the first substring hit wins,
    // so a string containing two keywords takes the earlier one. Each DeviceBrand holds the mark
    // text, then background and foreground colors as Long values that DeviceMark passes to
    // Color().
    val s = (d.label + " " + d.platform).lowercase()
    return when {
        s.contains("redmi") -> DeviceBrand("Redmi", 0xFFFF6900L, 0xFFFFFFFFL)
        s.contains("xiaomi") || s.contains("poco") -> DeviceBrand("mi", 0xFFFF6900L, 0xFFFFFFFFL)
        s.contains("oppo") -> DeviceBrand("OPPO", 0xFF1D9E48L, 0xFFFFFFFFL)
        s.contains("oneplus") -> DeviceBrand("1+", 0xFFEB0029L, 0xFFFFFFFFL)
        s.contains("realme") -> DeviceBrand("realme", 0xFFFFC915L, 0xFF171512L)
        s.contains("iqoo") -> DeviceBrand("iQOO", 0xFF101014L, 0xFFF5C518L)
        s.contains("vivo") -> DeviceBrand("vivo", 0xFF415FFFL, 0xFFFFFFFFL)
        s.contains("honor") -> DeviceBrand("honor", 0xFF0A59F7L, 0xFFFFFFFFL)
        s.contains("huawei") -> DeviceBrand("HUAWEI", 0xFFC7000BL, 0xFFFFFFFFL)
        s.contains("samsung") -> DeviceBrand("SAMSUNG", 0xFF1428A0L, 0xFFFFFFFFL)
        s.contains("meizu") -> DeviceBrand("MEIZU", 0xFF0A84FFL, 0xFFFFFFFFL)
        s.contains("pixel") || s.contains("google") -> DeviceBrand("Pixel", 0xFF4285F4L, 0xFFFFFFFFL)
        s.contains("sony") -> DeviceBrand("SONY", 0xFF101014L, 0xFFFFFFFFL)
        s.contains("nokia") -> DeviceBrand("NOKIA", 0xFF124191L, 0xFFFFFFFFL)
        s.contains("nubia") || s.contains("zte") -> DeviceBrand("nubia", 0xFFE60012L, 0xFFFFFFFFL)
        s.contains("blackshark") || s.contains("black shark") ->
            DeviceBrand("BS", 0xFF101014L, 0xFF31D158L)
        s.contains("motorola") || s.contains("moto") -> DeviceBrand("moto", 0xFF1B4B9EL, 0xFFFFFFFFL)
        s.contains("lenovo") -> DeviceBrand("Lenovo", 0xFFE2231AL, 0xFFFFFFFFL)
        s.contains("asus") || s.contains("rog") -> DeviceBrand("ROG", 0xFF101014L, 0xFFE4002BL)
        else -> null
    }
}

/**
 * The font size shrinks with word length so the mark fits the fixed box. Example: a 2-character
 * word gets 15f, a 4-character word gets 9.5f, and anything with 6 or more characters gets 6.8f.
 */
private fun markFontSize(word: String): Float = when {
    word.length <= 2 -> 15f
    word.length == 3 -> 12f
    word.length == 4 -> 9.5f
    word.length == 5 -> 8f
    else -> 6.8f
}

/** 品牌文字角标(圆角方块)，未识别品牌时退回设备类型图标。 */
@Composable
private fun DeviceMark(device: LoginDevice, size: Dp = 34.dp) {
    // detectBrand runs on every composition of the mark; without a match, the box uses the paper2
    // background and shows a device-type icon instead of text.
    val colors = LocalDaymark.current
    val brand = detectBrand(device)
    Box(
        modifier = Modifier
            .size(size)
            .clip(RoundedCornerShape(10.dp))
            .background(if (brand != null) Color(brand.bg) else colors.paper2),
        contentAlignment = Alignment.Center
    ) {
        if (brand != null) {
            // 粗体，窄字距 -0.2sp。
            Text(
                text = brand.word,
                color = Color(brand.fg),
                fontSize = markFontSize(brand.word).sp,
                fontWeight = FontWeight.Bold,
                letterSpacing = (-0.2).sp,
                maxLines = 1
            )
        } else {
            // The icon has no content description and is passed null.
            Icon(deviceIcon(device), null, modifier = Modifier.size(19.dp), tint = colors.ink1)
        }
    }
}

/**
 * Uses the same lowercased label-plus-platform string as detectBrand. Tablet keywords are checked
 * before desktop ones, and anything unmatched falls back to the phone icon.
 */
private fun deviceIcon(device: LoginDevice): ImageVector {
    val s = (device.label + " " + device.platform).lowercase()
    return when {
        s.contains("ipad") || s.contains("平板") || s.contains("tablet") -> DaymarkIcons.tablet
        s.contains("windows") || s.contains("mac") || s.contains("电脑") -> DaymarkIcons.desktop
        else -> DaymarkIcons.phone
    }
}

// ── 小元件 ──────────────────────────────────────────────────

@Composable
private fun TinyChip(text: String, tone: ChipTone) {
    // Small status label; the tone selects background, text and border colors, which are
    // destructured from a Triple in that order.
    val colors = LocalDaymark.current
    val (bg, fg, line) = when (tone) {
        // The OK tone derives all three colors from colors.ok with different alphas, while GOLD
        // uses three separate theme colors.
        ChipTone.OK -> Triple(colors.ok.copy(alpha = 0.1f), colors.ok, colors.ok.copy(alpha = 0.3f))
        ChipTone.GOLD -> Triple(colors.goldSoft, colors.gold, colors.goldLine)
    }
    Text(
        text,
        modifier = Modifier
            .clip(RoundedCornerShape(5.dp))
            .background(bg)
            .border(1.dp, line, RoundedCornerShape(5.dp))
            .padding(horizontal = 6.dp, vertical = 3.dp),
        color = fg, fontSize = 9.5.sp
    )
}

/**
 * Pill-shaped text button. primary switches to the accent palette, used for log-out, and otherwise
 * uses the neutral paper and line colors.
 */
@Composable
private fun SmallAction(
    text: String,
    source: MutableInteractionSource,
    primary: Boolean,
    onClick: () -> Unit,
) {
    val colors = LocalDaymark.current
    Text(
        text,
        modifier = Modifier
            .clip(RoundedCornerShape(7.dp))
            .background(if (primary) colors.accentSoft else colors.paper1)
            .border(
                1.dp,
                if (primary) colors.accent.copy(alpha = 0.35f) else colors.line,
                RoundedCornerShape(7.dp)
            )
            .pressable(source, 0.95f) { onClick() }
            .padding(horizontal = 10.dp, vertical = 5.dp),
        color = if (primary) colors.accent else colors.ink1,
        fontSize = 10.5.sp
    )
}

/**
 * Card container for grouped rows. clip comes before background so the fill follows the rounded
 * corners, and the border is drawn with the same shape on top.
 */
@Composable
private fun PaperCard(content: @Composable ColumnScope.() -> Unit) {
    val colors = LocalDaymark.current
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(14.dp))
            .background(colors.paper1)
            .border(1.dp, colors.line, RoundedCornerShape(14.dp)),
        content = content
    )
}

/**
 * Thin wrapper that forwards all five arguments to ConfirmDialog by name, so both confirmations on
 * this screen are built the same way.
 */
@Composable
private fun LoginDeviceConfirm(
    title: String,
    message: String,
    confirmText: String,
    onDismiss: () -> Unit,
    onConfirm: () -> Unit,
) {
    ConfirmDialog(
        title = title, message = message,
        onDismiss = onDismiss, onConfirm = onConfirm, confirmText = confirmText,
    )
}
