package plan.jiyiho.cn.daymark.ui.screens

import android.net.Uri
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.PickVisualMediaRequest
import androidx.activity.result.contract.ActivityResultContracts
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
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import java.io.File
import kotlinx.coroutines.launch
import plan.jiyiho.cn.daymark.domain.ChatBgKind
import plan.jiyiho.cn.daymark.domain.ChatBgShare
import plan.jiyiho.cn.daymark.domain.ChatThreadPrefs
import plan.jiyiho.cn.daymark.ui.components.Hairline
import plan.jiyiho.cn.daymark.ui.components.PersimmonPaper
import plan.jiyiho.cn.daymark.ui.components.isPersimmonBg
import plan.jiyiho.cn.daymark.ui.components.paperTone
import plan.jiyiho.cn.daymark.ui.components.pressable
import plan.jiyiho.cn.daymark.ui.pressHaptic
import plan.jiyiho.cn.daymark.ui.theme.LocalDaymark

/**
 * Tone keys are stored as bgValue. Selection compares them by string equality, so they must match
 * the saved value exactly.
 */
private val RailPaperTones = listOf("0", "1", "2", "3")

/**
 * Background section of the chat info rail. Every pick that changes the background first calls
 * onPickFromId with the active share's fromId, if there is one, and only then applies the new
 * choice.
 */
@Composable
private fun RailBackgroundBody(
    prefs: ChatThreadPrefs,
    share: ChatBgShare?,
    senderId: Long?,
    member: Boolean,
    files: List<File>,
    onPickBg: (ChatBgKind, String) -> Unit,
    onPickShare: (((String) -> Unit) -> Unit),
    onPickFromId: ((Long, (String) -> Unit) -> Unit),
    onPickFile: ((File, (String) -> Unit) -> Unit),
    onMemberToggle: ((Boolean) -> Unit),
    onPickText: ((String) -> Unit),
    onNav: () -> Unit,
) {
    val c = LocalDaymark.current
    val context = LocalContext.current
    val snapScope = rememberCoroutineScope()
    var sharing by remember { mutableStateOf(false) }
    // 只认自己发起、仍在等待或已被接受的共享。
    val activeShare = if (share != null && share.fromId == senderId &&
        (share.status == "pending" || share.status == "accepted")
    ) share else null
    // activeShare is already limited to pending or accepted, so this is true exactly when
    // activeShare is non-null.
    val isShared = activeShare?.status == "pending" || activeShare?.status == "accepted"
    // True only for a CUSTOM background with either a local path or a value. This gates the 共享
    // section below.
    val immersive = (prefs.bgKind == ChatBgKind.CUSTOM && (prefs.bgLocal.isNotBlank() || prefs.bgValue.isNotBlank()))
    // 选图后复制到本地文件，再交给 onPickFile。
    val launcher = rememberLauncherForActivityResult(
        ActivityResultContracts.PickVisualMedia(),
    ) { uri: Uri? ->
        if (uri == null) return@rememberLauncherForActivityResult
        snapScope.launch {
            // A null result means the copy failed. In that case nothing is applied and no callback
            // runs.
            val saved = copyPickedImageToFile(context, uri) ?: return@launch
            // The existing share is passed to onPickFromId before the new file is applied. Both
            // calls report messages through onPickText.
            if (activeShare != null) onPickFromId(activeShare.fromId, onPickText)
            onPickFile(saved, onPickText)
        }
    }

    // 纸面
    RailGroupLabel("纸面")
    Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(10.dp)) {
        RailPaperTones.forEach { v ->
            val selected = prefs.bgKind == ChatBgKind.PAPER && prefs.bgValue == v
            Box(
                modifier = Modifier
                    .size(52.dp)
                    .clip(RoundedCornerShape(12.dp))
                    .background(paperTone(v, c))
                    .border(
                        if (selected) 2.dp else 1.dp,
                        if (selected) c.ink0 else c.lineStrong,
                        RoundedCornerShape(12.dp),
                    )
                    .pressable(remember { MutableInteractionSource() }, 0.94f) {
                        // Paper picks pass an empty callback, so any message from onPickFromId is
                        // dropped here. Custom picks pass onPickText instead.
                        if (activeShare != null) onPickFromId(activeShare.fromId) {}
                        onPickBg(ChatBgKind.PAPER, v)
                    },
            )
        }
    }

    // 会员背景
    val memberOn = prefs.bgKind == ChatBgKind.MEMBER && !isPersimmonBg(prefs)
    // Persimmon is also stored as MEMBER kind (value "persimmon"). memberOn excludes it so that
    // only one of the two member rows shows 在用 at a time.
    val isPersimmon = isPersimmonBg(prefs)
    RailGroupLabel("会员背景")
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .pressable(remember { MutableInteractionSource() }, 0.995f) {
                // Non-members are sent to onNav and the background is left unchanged.
                if (!member) {
                    onNav()
                } else {
                    if (activeShare != null) onPickFromId(activeShare.fromId) {}
                    onPickBg(ChatBgKind.MEMBER, "")
                }
            }
            .padding(vertical = 8.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Box(
            modifier = Modifier
                .size(28.dp)
                .clip(RoundedCornerShape(9.dp))
                .background(c.goldSoft)
                .border(
                    if (memberOn) 2.dp else 1.dp,
                    if (memberOn) c.ink0 else c.goldLine,
                    RoundedCornerShape(9.dp),
                ),
        )
        Spacer(Modifier.width(10.dp))
        Text(
            if (member) "会员纸" else "会员纸 · 会员可用",
            fontSize = 13.sp,
            color = c.ink0,
        )
        Spacer(Modifier.weight(1f))
        if (memberOn) Text("在用", fontSize = 11.sp, color = c.ink2)
    }

    // 柿柿如意
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .pressable(remember { MutableInteractionSource() }, 0.995f) {
                if (!member) {
                    onNav()
                } else {
                    if (activeShare != null) onPickFromId(activeShare.fromId) {}
                    onPickBg(ChatBgKind.MEMBER, "persimmon")
                }
            }
            .padding(vertical = 8.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Box(
            modifier = Modifier
                .size(28.dp)
                .clip(RoundedCornerShape(9.dp))
                .border(
                    if (isPersimmon) 2.dp else 1.dp,
                    if (isPersimmon) c.ink0 else c.lineStrong,
                    RoundedCornerShape(9.dp),
                ),
        ) {
            PersimmonPaper(Modifier.fillMaxSize(), true)
        }
        Spacer(Modifier.width(10.dp))
        Text(
            if (member) "柿柿如意" else "柿柿如意 · 会员可用",
            fontSize = 13.sp,
            color = c.ink0,
        )
        Spacer(Modifier.weight(1f))
        if (isPersimmon) Text("在用", fontSize = 11.sp, color = c.ink2)
    }

    // 自定义
    RailGroupLabel("自定义")
    LazyRow(
        modifier = Modifier.fillMaxWidth(),
        horizontalArrangement = Arrangement.spacedBy(10.dp),
    ) {
        // Items are keyed by absolutePath, which is also what bgLocal is compared against for
        // selection. Paths must be distinct, because LazyRow rejects duplicate keys.
        items(files, key = { it.absolutePath }) { f ->
            val selected = prefs.bgKind == ChatBgKind.CUSTOM && prefs.bgLocal == f.absolutePath
            Box(
                modifier = Modifier
                    .size(52.dp, 62.dp)
                    .clip(RoundedCornerShape(10.dp))
                    .background(c.paper2)
                    .border(
                        if (selected) 2.dp else 1.dp,
                        if (selected) c.ink0 else c.lineStrong,
                        RoundedCornerShape(10.dp),
                    )
                    .pressable(remember { MutableInteractionSource() }, 0.94f) {
                        if (activeShare != null) onPickFromId(activeShare.fromId, onPickText)
                        onPickFile(f, onPickText)
                    },
                contentAlignment = Alignment.Center,
            ) {
                Box(Modifier.size(36.dp, 28.dp).clip(RoundedCornerShape(4.dp)).background(c.paper3))
                if (selected) {
                    Box(Modifier.align(Alignment.TopEnd).padding(3.dp).size(10.dp).clip(CircleShape).background(c.ink0))
                }
            }
        }
        // This key cannot collide with the file keys, since absolute paths begin with "/".
        item(key = "rail-add-bg") {
            Box(
                modifier = Modifier
                    .size(52.dp)
                    .clip(RoundedCornerShape(12.dp))
                    .background(c.paper2)
                    .border(1.dp, c.lineStrong, RoundedCornerShape(12.dp))
                    .pressable(remember { MutableInteractionSource() }, 0.94f) {
                        // Only images can be chosen. The result is handled by the launcher above.
                        launcher.launch(PickVisualMediaRequest(ActivityResultContracts.PickVisualMedia.ImageOnly))
                    },
                contentAlignment = Alignment.Center,
            ) {
                Text("+", fontSize = 20.sp, color = c.ink2)
            }
        }
    }

    RailGroupLabel("显示")
    RailSwitchRow("沉浸背景", prefs.immersive, onMemberToggle, true)

    // Shown only while the current background came from the other side's share. It can't be
    // changed from here.
    if (prefs.bgKind == ChatBgKind.SHARE && prefs.bgValue.isNotBlank()) {
        RailGroupLabel("现在这张")
        Text(
            "用的是对方分享的壁纸，要在聊天信息页里换别的。",
            fontSize = 11.5.sp,
            color = c.ink3,
            lineHeight = 18.sp,
        )
        Spacer(Modifier.height(8.dp))
        RailNavRow("去聊天信息页", onNav, null, true)
    }

    // Sharing is offered only to members who have a custom image set.
    if (member && immersive) {
        RailGroupLabel("共享")
        Hairline()
        // The same interaction source is given to pressHaptic and to pressable, so presses on this
        // row produce haptics.
        val shareSrc = remember { MutableInteractionSource() }
        pressHaptic(shareSrc)
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .pressable(shareSrc, 0.995f) {
                    // Once a share is pending or accepted, tapping hands it to onPickFromId
                    // instead of starting another share.
                    if (isShared) {
                        if (activeShare != null) onPickFromId(activeShare.fromId, onPickText)
                    } else {
                        // The switch shows on as soon as the row is tapped. It stays on until
                        // onPickShare calls back.
                        sharing = true
                        onPickShare { msg ->
                            sharing = false
                            onPickText(msg)
                        }
                    }
                }
                .height(42.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Column(modifier = Modifier.weight(1f)) {
                Text("同步给对方", fontSize = 13.sp, color = c.ink0)
                val sub = when (activeShare?.status) {
                    "pending" -> "等待接受"
                    "accepted" -> "已接受"
                    else -> null
                }
                if (sub != null) Text(sub, fontSize = 10.5.sp, color = c.ink3)
            }
            // On while a share request is in flight or a share is pending or accepted.
            RailSwitch(isShared || sharing)
        }
    }
}
