/*
 * Drives the account screen. It shows a signed-out pane for login, registration and password
 * reset, or a signed-in pane for profile, security and email edits, depending on whether an
 * account is passed. Each action hands its inputs to a caller-supplied callback, or to a helper
 * action built from those callbacks, and reacts when the completion arrives. The auth pane keeps
 * its form in remembered locals. The profile pane keeps drafts, baselines, busy flags and errors
 * in an AccountDrafts object that is rebuilt when the account id changes. Resend countdowns tick
 * in LaunchedEffect loops, and AuthField is the text input that both panes share.
 */
package plan.jiyiho.cn.daymark.ui.screens

import android.widget.Toast
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.ExperimentalFoundationApi
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.relocation.BringIntoViewRequester
import androidx.compose.foundation.relocation.bringIntoViewRequester
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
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
import androidx.compose.ui.focus.onFocusEvent
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.text.input.VisualTransformation
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import plan.jiyiho.cn.daymark.data.MediaFiles
import plan.jiyiho.cn.daymark.domain.AccountUser
import plan.jiyiho.cn.daymark.domain.Gender
import plan.jiyiho.cn.daymark.ui.components.Avatar
import plan.jiyiho.cn.daymark.ui.components.ConfirmDialog
import plan.jiyiho.cn.daymark.ui.components.FieldLabel
import plan.jiyiho.cn.daymark.ui.components.GhostButton
import plan.jiyiho.cn.daymark.ui.components.InkButton
import plan.jiyiho.cn.daymark.ui.components.Segmented
import plan.jiyiho.cn.daymark.ui.components.SettingsScaffold
import plan.jiyiho.cn.daymark.ui.icons.DaymarkIcons
import plan.jiyiho.cn.daymark.ui.theme.LocalDaymark

/**
 * 账号：未登录时是登录 / 注册 / 找回密码；登录后是资料（名字、性别、头像）、安全（改密码、
 * 登录设备）、邮箱（换绑）三节，底部的「保存」保存当前这一节，最后是退出登录。
 * 回调的结果：null 是成功，否则是要给人看的错误。
 */
@Composable
fun AccountScreen(
    account: AccountUser?,
    onBack: () -> Unit,
    onLogin: (String, String, (String?) -> Unit) -> Unit,
    onRegister: (String, String, String, String, (String?) -> Unit) -> Unit,
    onCheckName: (String, (Boolean?) -> Unit) -> Unit,
    onSendCode: (String, String, (String, Boolean) -> Unit) -> Unit,
    onCheckResetCode: (String, String, (String?) -> Unit) -> Unit,
    onResetPassword: (String, String, String, (String?) -> Unit) -> Unit,
    onRename: (String, (String?) -> Unit) -> Unit,
    onGender: (Gender, (String?) -> Unit) -> Unit,
    onUploadAvatar: (MediaFiles.IncomingImage, (String?) -> Unit) -> Unit,
    onChangePassword: (String, String, (String?) -> Unit) -> Unit,
    onBindEmail: (String, String, (String?) -> Unit) -> Unit,
    onLogout: () -> Unit,
    onOpenDevices: () -> Unit,
    modifier: Modifier = Modifier,
) {
    // The title and the pane switch on account alone. Signing in or out swaps the whole pane,
    // which drops the auth form's remembered state.
    SettingsScaffold(title = if (account == null) "登录时迹" else "账号与资料", onBack = onBack, modifier = modifier) {
        Spacer(Modifier.height(16.dp))
        if (account == null) {
            AuthPane(onLogin, onRegister, onCheckName, onSendCode, onCheckResetCode, onResetPassword)
        } else {
            ProfilePane(account, onRename, onGender, onUploadAvatar, onChangePassword, onBindEmail, onSendCode, onLogout, onOpenDevices)
        }
    }
}

/**
 * Signed-out forms in one pane. A mode string picks login, register or reset, and all modes share
 * the same field values, so an email typed while registering is still there under reset, and the
 * password field carries across all three.
 */
@Composable
private fun AuthPane(
    onLogin: (String, String, (String?) -> Unit) -> Unit,
    onRegister: (String, String, String, String, (String?) -> Unit) -> Unit,
    onCheckName: (String, (Boolean?) -> Unit) -> Unit,
    onSendCode: (String, String, (String, Boolean) -> Unit) -> Unit,
    onCheckResetCode: (String, String, (String?) -> Unit) -> Unit,
    onResetPassword: (String, String, String, (String?) -> Unit) -> Unit,
) {
    val dm = LocalDaymark.current
    // Takes only the values "login", "register" and "reset". The tabs, the field layout, the
    // button label and the submit branch all test these strings.
    var mode by remember { mutableStateOf("login") }
    var identifier by remember { mutableStateOf("") }
    var email by remember { mutableStateOf("") }
    var code by remember { mutableStateOf("") }
    var username by remember { mutableStateOf("") }
    var password by remember { mutableStateOf("") }
    var busy by remember { mutableStateOf(false) }
    var error by remember { mutableStateOf<String?>(null) }
    var notice by remember { mutableStateOf<String?>(null) }
    // Reset: the code has been checked and the new password is asked for.
    var resetVerified by remember { mutableStateOf(false) }
    // Seconds left before a code can be resent. Zero means the send button is enabled.
    var seconds by remember { mutableIntStateOf(0) }
    var nameCheck by remember { mutableStateOf(NameCheck.Idle) }

    // Keyed on the boolean rather than the count, so the loop starts when the count turns positive
    // and is not restarted on every tick. For example, a send sets 60, the loop subtracts one each
    // second, and at zero the key flips and the button enables.
    LaunchedEffect(seconds > 0) {
        while (seconds > 0) {
            delay(1000)
            seconds -= 1
        }
    }
    // The name is checked once typing pauses; a late answer for an older name is dropped.
    LaunchedEffect(username, mode) {
        val name = username.trim()
        // A check runs only in register mode with a trimmed length of 2 to 16. For example, " a"
        // trims to one character and leaves the hint at Idle.
        if (mode != "register" || name.length !in 2..16) {
            nameCheck = NameCheck.Idle
            return@LaunchedEffect
        }
        // This delay is the debounce: another keystroke changes username, which cancels this
        // effect before the request goes out.
        delay(400)
        nameCheck = NameCheck.Busy
        onCheckName(name) { free ->
            if (username.trim() == name) {
                // A null answer means the check itself failed. It gets a soft hint and a neutral
                // border rather than the error tone that Taken gets.
                nameCheck = when (free) {
                    true -> NameCheck.Available
                    false -> NameCheck.Taken
                    null -> NameCheck.Failed
                }
            }
        }
    }
    // Shared completion for every submit: it always clears busy, and it shows the error or clears
    // it when the result is null.
    val finish: (String?) -> Unit = {
        busy = false
        error = it
    }
    // Sends only when no countdown runs and no submit is busy. The countdown starts before the
    // reply arrives, so a double tap cannot send twice. A failed send resets it to zero so the
    // user can retry at once, and a successful send shows the returned message as a notice.
    val sendCode = { purpose: String ->
        if (seconds == 0 && !busy) {
            error = null
            seconds = 60
            onSendCode(email, purpose) { message, sent ->
                if (sent) notice = message else {
                    seconds = 0
                    error = message
                }
            }
        }
    }

    // Switching mode clears the messages and the reset step but keeps every typed value.
    Segmented(
        listOf("login" to "登录", "register" to "注册", "reset" to "找回密码"),
        mode,
        {
            mode = it
            error = null
            notice = null
            resetVerified = false
        },
        Modifier.fillMaxWidth(),
    )
    Spacer(Modifier.height(20.dp))
    when (mode) {
        "login" -> {
            AuthField(identifier, { identifier = it }, "名字、ID 或邮箱")
            Spacer(Modifier.height(12.dp))
            AuthField(password, { password = it }, "密码", password = true)
        }
        "register" -> {
            AuthField(email, { email = it }, "邮箱", keyboard = KeyboardType.Email)
            Spacer(Modifier.height(12.dp))
            CodeRow(code, { code = it }, seconds) { sendCode("register") }
            Spacer(Modifier.height(12.dp))
            AuthField(
                username, { username = it }, "名字",
                tone = when (nameCheck) {
                    NameCheck.Busy -> AuthFieldTone.Busy
                    NameCheck.Available -> AuthFieldTone.Okay
                    NameCheck.Taken -> AuthFieldTone.Error
                    else -> AuthFieldTone.Neutral
                },
            )
            // Each name state has its own hint, and Idle shows the allowed length that the check
            // above enforces.
            val hint = when (nameCheck) {
                NameCheck.Busy -> "正在查这个名字…"
                NameCheck.Available -> "这个名字可以用"
                NameCheck.Taken -> "这个名字已经有人用了"
                NameCheck.Failed -> "暂时查不了，注册时再确认"
                NameCheck.Idle -> "2 到 16 个字"
            }
            // Only a taken name is tinted; a failed check stays in the muted colour.
            Text(hint, color = if (nameCheck == NameCheck.Taken) dm.accent else dm.ink3, fontSize = 11.5.sp, modifier = Modifier.padding(top = 5.dp))
            Spacer(Modifier.height(12.dp))
            AuthField(password, { password = it }, "密码", password = true)
        }
        else -> if (!resetVerified) {
            // Reset takes two steps: email and code first, then, once the code checks out, the new
            // password with the email shown read-only.
            AuthField(email, { email = it }, "注册时的邮箱", keyboard = KeyboardType.Email)
            Spacer(Modifier.height(12.dp))
            CodeRow(code, { code = it }, seconds) { sendCode("reset") }
        } else {
            Text("验证好了：$email", color = dm.ink2, fontSize = 12.5.sp)
            Spacer(Modifier.height(12.dp))
            AuthField(password, { password = it }, "新密码", password = true)
        }
    }
    (error ?: notice)?.let {
        // An error wins over a notice when both are set, and the colour follows whichever one is
        // shown.
        Text(it, color = if (error != null) dm.accent else dm.ok, fontSize = 12.5.sp, modifier = Modifier.padding(top = 12.dp))
    }
    Spacer(Modifier.height(20.dp))
    // The label uses the same choice of mode and step as the submit branch below, so the button
    // names the action it will run.
    InkButton(
        text = when {
            mode == "login" -> "登录"
            mode == "register" -> "注册"
            resetVerified -> "重设密码"
            else -> "下一步"
        },
        onClick = {
            if (busy) return@InkButton
            busy = true
            error = null
            notice = null
            when {
                mode == "login" -> onLogin(identifier, password, finish)
                mode == "register" -> onRegister(email, code, username, password, finish)
                // A passing check keeps the code, since onResetPassword sends it again with the
                // new password, and it clears the password so the new-password field starts empty.
                !resetVerified -> onCheckResetCode(email, code) {
                    finish(it)
                    if (it == null) {
                        resetVerified = true
                        password = ""
                    }
                }
                else -> onResetPassword(email, code, password) {
                    // finish runs first, so the notice set after it on success is not cleared.
                    // mode is also set directly rather than through the tab callback, which keeps
                    // the notice, leaves the email filled in as the identifier and returns the
                    // pane to login.
                    finish(it)
                    if (it == null) {
                        mode = "login"
                        resetVerified = false
                        identifier = email
                        password = ""
                        code = ""
                        notice = "密码已重设，用新密码登录"
                    }
                }
            }
        },
        modifier = Modifier.fillMaxWidth(),
        loading = busy,
        height = 46.dp,
    )
}

/**
 * Code input with a send button that shows the remaining seconds and is disabled while a countdown
 * runs. The countdown itself belongs to the caller.
 */
@Composable
private fun CodeRow(code: String, onCode: (String) -> Unit, seconds: Int, onSend: () -> Unit) {
    Row(verticalAlignment = Alignment.CenterVertically) {
        AuthField(code, onCode, "验证码", Modifier.weight(1f), keyboard = KeyboardType.Number)
        Spacer(Modifier.width(10.dp))
        GhostButton(if (seconds > 0) "${seconds}s 后重发" else "发送验证码", onSend, enabled = seconds == 0, height = 44.dp)
    }
}

/**
 * Signed-in editor. Drafts hold each section's inputs, baselines, busy flags and errors. The
 * dock's save button and each field's Done key call the current section's save action, which is
 * built from drafts and the wrapped callbacks below.
 */
@Composable
private fun ProfilePane(
    account: AccountUser,
    onRename: (String, (String?) -> Unit) -> Unit,
    onGender: (Gender, (String?) -> Unit) -> Unit,
    onUploadAvatar: (MediaFiles.IncomingImage, (String?) -> Unit) -> Unit,
    onChangePassword: (String, String, (String?) -> Unit) -> Unit,
    onBindEmail: (String, String, (String?) -> Unit) -> Unit,
    onSendCode: (String, String, (String, Boolean) -> Unit) -> Unit,
    onLogout: () -> Unit,
    onOpenDevices: () -> Unit,
) {
    val dm = LocalDaymark.current
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    // Keyed on account.id, so a different user reseeds every draft, but an update to the same
    // account, such as a rename, keeps edits in progress. Each draft starts equal to its baseline.
    val drafts = remember(account.id) {
        AccountDrafts().apply {
            nameDraft = account.username
            nameBaseline = account.username
            genderDraft = account.gender
            genderBaseline = account.gender
            email = account.email
            emailBaseline = account.email
        }
    }
    var section by remember { mutableStateOf(AccountSections.PROFILE) }
    var confirmLogout by remember { mutableStateOf(false) }
    val say = { text: String -> Toast.makeText(context, text, Toast.LENGTH_SHORT).show() }
    // Success shows a short toast; failures stay as the section's error text.
    val rename: (String, (String?) -> Unit) -> Unit = { name, done -> onRename(name) { done(it); if (it == null) say("名字改好了") } }
    val gender: (Gender, (String?) -> Unit) -> Unit = { g, done -> onGender(g) { done(it); if (it == null) say("性别改好了") } }
    val password: (String, String, (String?) -> Unit) -> Unit = { a, b, done -> onChangePassword(a, b) { done(it); if (it == null) say("密码改好了") } }
    val bindEmail: (String, String, (String?) -> Unit) -> Unit = { e, c, done -> onBindEmail(e, c) { done(it); if (it == null) say("邮箱绑好了") } }
    // A null uri means the picker was cancelled, so the picking flag is cleared. A chosen image is
    // handled in a coroutine of this composition's scope.
    val picker = rememberLauncherForActivityResult(ActivityResultContracts.PickVisualMedia()) { uri ->
        if (uri == null) drafts.avatarPicking = false else scope.launch { handlePickedAvatar(drafts, context, uri) }
    }
    val pick = profilePickAvatarAction(drafts.avatarWorking, picker)

    // Same countdown pattern as the auth pane, keyed on whether the draft's send count is
    // positive, so it ticks once per second without restarting.
    LaunchedEffect(drafts.sendSeconds > 0) {
        while (drafts.sendSeconds > 0) {
            delay(1000)
            drafts.sendSeconds -= 1
        }
    }

    Row(verticalAlignment = Alignment.CenterVertically) {
        Avatar(account.avatar, account.username, 64.dp, shape = RoundedCornerShape(20.dp))
        Spacer(Modifier.width(14.dp))
        Column(Modifier.weight(1f)) {
            Text(account.username, color = dm.ink0, fontSize = 17.sp)
            Text("ID ${account.uid}", color = dm.ink2, fontSize = 12.sp, modifier = Modifier.padding(top = 3.dp))
        }
        GhostButton(
            "换头像",
            {
                // The avatar-working flag is read before pick() runs, and picking is marked only
                // for a tap that started with no avatar work in progress.
                val working = drafts.avatarWorking
                pick()
                if (!working) drafts.avatarPicking = true
            },
            loading = drafts.avatarWorking, height = 34.dp,
        )
    }
    drafts.avatarError?.let { Text(it, color = dm.accent, fontSize = 12.sp, modifier = Modifier.padding(top = 8.dp)) }
    Spacer(Modifier.height(20.dp))
    Segmented(
        listOf(AccountSections.PROFILE to "资料", AccountSections.SECURITY to "安全", AccountSections.EMAIL to "邮箱"),
        section,
        { section = it },
        Modifier.fillMaxWidth(),
    )
    Spacer(Modifier.height(18.dp))
    when (section) {
        AccountSections.PROFILE -> {
            AuthField(
                drafts.nameDraft, { drafts.nameDraft = it }, "名字",
                tone = if (drafts.nameError != null) AuthFieldTone.Error else AuthFieldTone.Neutral,
                onDone = profileSaveProfileAction(drafts, rename, gender),
            )
            drafts.nameError?.let { ErrorLine(it) }
            FieldLabel("性别", Modifier.padding(top = 18.dp))
            // Gender.NONE is shown with its own short label here instead of its label field; the
            // other two use their labels.
            Segmented(
                listOf(Gender.MALE.wire to Gender.MALE.label, Gender.FEMALE.wire to Gender.FEMALE.label, Gender.NONE.wire to "不说"),
                drafts.genderDraft.wire,
                { drafts.genderDraft = Gender.fromWire(it) },
                Modifier.fillMaxWidth(),
            )
            drafts.genderError?.let { ErrorLine(it) }
        }
        AccountSections.SECURITY -> {
            AuthField(drafts.currentPassword, { drafts.currentPassword = it }, "当前密码", password = true)
            Spacer(Modifier.height(12.dp))
            AuthField(
                drafts.nextPassword, { drafts.nextPassword = it }, "新密码", password = true,
                onDone = profileSaveSecurityAction(drafts, password),
            )
            drafts.passwordError?.let { ErrorLine(it) }
            Spacer(Modifier.height(14.dp))
            SettingsGroup { SettingRow(EntryRow(DaymarkIcons.phone, "登录设备管理", "", 0, onOpenDevices)) }
        }
        else -> {
            // The hint depends on the bound email, not on the draft, so typing a new address does
            // not change it.
            Text(
                if (account.email.isBlank()) "还没有绑定邮箱，绑上后可以用邮箱登录和找回密码。" else "现在绑定的是 ${account.email}",
                color = dm.ink2, fontSize = 12.5.sp,
            )
            Spacer(Modifier.height(12.dp))
            AuthField(drafts.email, { drafts.email = it }, "邮箱", keyboard = KeyboardType.Email)
            Spacer(Modifier.height(12.dp))
            Row(verticalAlignment = Alignment.CenterVertically) {
                AuthField(
                    drafts.code, { drafts.code = it }, "验证码", Modifier.weight(1f), keyboard = KeyboardType.Number,
                    onDone = profileSaveEmailAction(drafts, bindEmail),
                )
                Spacer(Modifier.width(10.dp))
                GhostButton(
                    if (drafts.sendSeconds > 0) "${drafts.sendSeconds}s 后重发" else "发送验证码",
                    profileSendEmailCodeAction(drafts, onSendCode),
                    enabled = drafts.sendSeconds == 0, height = 44.dp,
                )
            }
            if (drafts.codeSent) Text("验证码已发出，去邮箱看看", color = dm.ok, fontSize = 12.sp, modifier = Modifier.padding(top = 6.dp))
            drafts.emailError?.let { ErrorLine(it) }
        }
    }
    Spacer(Modifier.height(20.dp))
    // Saves the section that is showing, and the spinner follows that section's busy flag:
    // profile, security, or email for any other section.
    InkButton(
        "保存",
        profileDockSaveAction(section, drafts, bindEmail, password, rename, gender),
        Modifier.fillMaxWidth(),
        loading = when (section) {
            AccountSections.PROFILE -> drafts.profileBusy
            AccountSections.SECURITY -> drafts.passwordBusy
            else -> drafts.emailBusy
        },
        height = 46.dp,
    )
    Spacer(Modifier.height(28.dp))
    GhostButton("退出登录", { confirmLogout = true }, Modifier.fillMaxWidth(), color = dm.accent, height = 44.dp)

    // Logout goes through a confirm dialog. The flag is cleared before onLogout runs, so the
    // dialog closes either way.
    if (confirmLogout) {
        ConfirmDialog(
            title = "退出登录？",
            message = "这台设备上的时刻还在，登录后继续同步。",
            onDismiss = { confirmLogout = false },
            onConfirm = {
                confirmLogout = false
                onLogout()
            },
            confirmText = "退出",
            icon = DaymarkIcons.person,
        )
    }
    // A crop source means a picked image is waiting to be cropped. Cancel deletes the source and
    // closes the dialog. Confirm uploads the image, and on any answer it clears busy, deletes the
    // source and closes the dialog, leaving an error on the avatar line under the header when the
    // upload fails.
    drafts.cropSource?.let { source ->
        AvatarCropDialog(
            source = source,
            busy = drafts.avatarBusy,
            onCancel = {
                source.delete()
                drafts.cropSource = null
            },
            onConfirm = { image ->
                drafts.avatarBusy = true
                drafts.avatarError = null
                onUploadAvatar(image) { error ->
                    drafts.avatarBusy = false
                    drafts.avatarError = error
                    source.delete()
                    drafts.cropSource = null
                    if (error == null) say("头像换好了")
                }
            },
        )
    }
}

@Composable
private fun ErrorLine(text: String) {
    // Error text used under profile fields, in the accent colour with 6 dp above it.
    Text(text, color = LocalDaymark.current.accent, fontSize = 12.sp, modifier = Modifier.padding(top = 6.dp))
}

/**
 * An input of the account forms; [label] is its placeholder and what screen readers announce.
 * The field scrolls itself into view above the keyboard when it takes focus.
 */
@OptIn(ExperimentalFoundationApi::class)
@Composable
internal fun AuthField(
    value: String,
    onValueChange: (String) -> Unit,
    label: String,
    modifier: Modifier = Modifier,
    tone: AuthFieldTone = AuthFieldTone.Neutral,
    password: Boolean = false,
    keyboard: KeyboardType = KeyboardType.Text,
    onDone: (() -> Unit)? = null,
    trailing: @Composable () -> Unit = ComposableSingletonsAccountScreen.noTrailing,
) {
    val dm = LocalDaymark.current
    val scope = rememberCoroutineScope()
    // One requester per field, attached through its own modifier, so a focus event scrolls exactly
    // this field into view.
    val requester = remember { BringIntoViewRequester() }
    val shape = RoundedCornerShape(12.dp)
    // The border colour carries the field's tone: line for neutral, muted ink while checking, ok
    // for a free name, accent for an error.
    val edge = when (tone) {
        AuthFieldTone.Neutral -> dm.line
        AuthFieldTone.Busy -> dm.ink3
        AuthFieldTone.Okay -> dm.ok
        AuthFieldTone.Error -> dm.accent
    }
    // A password field forces the Password keyboard over the keyboard argument. The IME action is
    // Done only when onDone is given and Next otherwise.
    BasicTextField(
        value = value,
        onValueChange = onValueChange,
        modifier = modifier
            .fillMaxWidth()
            .heightIn(min = 44.dp)
            .bringIntoViewRequester(requester)
            .onFocusEvent { if (it.isFocused) scope.launch { bringAuthFieldIntoView(requester) } }
            .semantics { contentDescription = label }
            .background(dm.paper1, shape)
            .border(1.dp, edge, shape)
            .padding(horizontal = 14.dp, vertical = 12.dp),
        textStyle = TextStyle(color = dm.ink0, fontSize = 14.sp),
        singleLine = true,
        visualTransformation = if (password) PasswordVisualTransformation() else VisualTransformation.None,
        keyboardOptions = KeyboardOptions(
            keyboardType = if (password) KeyboardType.Password else keyboard,
            imeAction = if (onDone != null) ImeAction.Done else ImeAction.Next,
        ),
        keyboardActions = KeyboardActions(onDone = { onDone?.invoke() }),
        cursorBrush = SolidColor(dm.accent),
        decorationBox = { inner ->
            Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                Box(Modifier.weight(1f)) {
                    // The label doubles as the placeholder. It shows only while the value is empty
                    // and sits in the same Box under the inner field.
                    if (value.isEmpty()) Text(label, color = dm.ink3, fontSize = 14.sp)
                    inner()
                }
                // The trailing slot sits outside the weighted Box, so it keeps its own width and
                // the text area takes the rest.
                trailing()
            }
        },
    )
}
