package plan.jiyiho.cn.daymark.ui.screens

import android.net.Uri
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.activity.result.PickVisualMediaRequest
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import java.io.File
import plan.jiyiho.cn.daymark.domain.Gender

/**
 * The profile / email editors' transient state.
 */
internal class AccountDrafts {
    // Display-name draft and the value it was last seeded from.
    var nameDraft by mutableStateOf("")
    var nameBaseline by mutableStateOf("")
    /**
     * Like the name pair, draft and baseline start equal at Gender.NONE, so there is no pending
     * change until one of them is set.
     */
    var genderDraft by mutableStateOf(Gender.NONE)
    var genderBaseline by mutableStateOf(Gender.NONE)
    var profileBusy by mutableStateOf(false)
    var nameError by mutableStateOf<String?>(null)
    var genderError by mutableStateOf<String?>(null)

    // Avatar upload feedback.
    var avatarBusy by mutableStateOf(false)

    // A native image pick is in flight.
    var avatarPicking by mutableStateOf(false)
    var avatarError by mutableStateOf<String?>(null)
    /**
     * True while either a native pick or an upload is in flight. Both inputs are snapshot state,
     * so readers recompose when either one flips.
     */
    val avatarWorking: Boolean get() = avatarBusy || avatarPicking

    // The picked photo awaiting cropping before upload.
    var cropSource by mutableStateOf<File?>(null)

    // Password-change draft.
    var currentPassword by mutableStateOf("")
    var nextPassword by mutableStateOf("")
    var passwordBusy by mutableStateOf(false)
    var passwordError by mutableStateOf<String?>(null)

    // Email-change draft: the new address, the verification code, and a resend cooldown.
    var email by mutableStateOf("")
    /**
     * The address the email draft was seeded from.
     */
    var emailBaseline by mutableStateOf("")
    var code by mutableStateOf("")
    var codeSent by mutableStateOf(false)
    var sendSeconds by mutableStateOf(0)
    var emailBusy by mutableStateOf(false)
    var emailError by mutableStateOf<String?>(null)
}

/** The editors of the signed-in account page; the save dock saves the one shown. */
internal object AccountSections {
    const val PROFILE = "profile"
    const val SECURITY = "security"
    const val EMAIL = "email"
}

/** Saves the name and the gender when they differ from what they were seeded from. */
internal fun saveProfile(
    drafts: AccountDrafts,
    onRename: (String, (String?) -> Unit) -> Unit,
    onGender: (Gender, (String?) -> Unit) -> Unit,
) {
    if (drafts.profileBusy) return
    val name = drafts.nameDraft.trim()
    val gender = drafts.genderDraft
    val renaming = name != drafts.nameBaseline
    val genderChanged = gender != drafts.genderBaseline
    drafts.nameError = null
    drafts.genderError = null
    if (renaming && name.length !in 2..16) {
        drafts.nameError = "名字要 2 到 16 个字"
        return
    }
    var running = listOf(renaming, genderChanged).count { it }
    if (running == 0) return
    drafts.profileBusy = true
    val finished = {
        running -= 1
        if (running == 0) drafts.profileBusy = false
    }
    if (renaming) onRename(name) { error ->
        drafts.nameError = error
        if (error == null) {
            drafts.nameBaseline = name
            drafts.nameDraft = name
        }
        finished()
    }
    if (genderChanged) onGender(gender) { error ->
        drafts.genderError = error
        if (error == null) drafts.genderBaseline = gender
        finished()
    }
}

/** Changes the password from the current one to the next one. */
internal fun saveSecurity(
    drafts: AccountDrafts,
    onChangePassword: (String, String, (String?) -> Unit) -> Unit,
) {
    if (drafts.passwordBusy) return
    drafts.passwordError = when {
        drafts.currentPassword.isEmpty() -> "先填当前密码"
        drafts.nextPassword.length < 6 -> "新密码至少 6 位"
        else -> null
    }
    if (drafts.passwordError != null) return
    drafts.passwordBusy = true
    onChangePassword(drafts.currentPassword, drafts.nextPassword) { error ->
        drafts.passwordBusy = false
        drafts.passwordError = error
        if (error == null) {
            drafts.currentPassword = ""
            drafts.nextPassword = ""
        }
    }
}

/** Binds the email draft with the code that was mailed to it. */
internal fun saveEmail(
    drafts: AccountDrafts,
    onBindEmail: (String, String, (String?) -> Unit) -> Unit,
) {
    if (drafts.emailBusy) return
    val email = drafts.email.trim()
    drafts.emailError = when {
        email == drafts.emailBaseline -> "这个邮箱已经绑好了"
        drafts.code.isBlank() -> "先填邮箱里的验证码"
        else -> null
    }
    if (drafts.emailError != null) return
    drafts.emailBusy = true
    onBindEmail(email, drafts.code.trim()) { error ->
        drafts.emailBusy = false
        drafts.emailError = error
        if (error == null) {
            drafts.emailBaseline = email
            drafts.code = ""
            drafts.codeSent = false
        }
    }
}

/** Sends a binding code to the email draft; [AccountDrafts.sendSeconds] counts down before a resend. */
internal fun sendEmailCode(
    drafts: AccountDrafts,
    onSendCode: (String, String, (String, Boolean) -> Unit) -> Unit,
) {
    if (drafts.sendSeconds > 0 || drafts.emailBusy) return
    val email = drafts.email.trim()
    if (!email.contains('@')) {
        drafts.emailError = "邮箱格式不对"
        return
    }
    drafts.emailError = null
    // The cooldown starts at once, so a second tap while the request runs sends nothing.
    drafts.sendSeconds = 60
    onSendCode(email, "bind") { message, sent ->
        drafts.codeSent = sent
        if (!sent) {
            drafts.sendSeconds = 0
            drafts.emailError = message
        }
    }
}

/** Opens the system photo picker, unless a pick or an upload is already running. */
internal fun pickAvatar(
    avatarWorking: Boolean,
    picker: ManagedActivityResultLauncher<PickVisualMediaRequest, Uri?>,
) {
    if (avatarWorking) return
    picker.launch(PickVisualMediaRequest(ActivityResultContracts.PickVisualMedia.ImageOnly))
}

internal fun saveCurrentSection(
    section: String,
    drafts: AccountDrafts,
    onBindEmail: (String, String, (String?) -> Unit) -> Unit,
    onChangePassword: (String, String, (String?) -> Unit) -> Unit,
    onRename: (String, (String?) -> Unit) -> Unit,
    onGender: (Gender, (String?) -> Unit) -> Unit,
) {
    when (section) {
        AccountSections.PROFILE -> saveProfile(drafts, onRename, onGender)
        AccountSections.SECURITY -> saveSecurity(drafts, onChangePassword)
        AccountSections.EMAIL -> saveEmail(drafts, onBindEmail)
    }
}
