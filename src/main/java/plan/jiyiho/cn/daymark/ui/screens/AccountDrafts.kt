package plan.jiyiho.cn.daymark.ui.screens

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import java.io.File
import plan.jiyiho.cn.daymark.domain.Gender

/**
 * The profile / email editors' transient state.
 */
private class AccountDrafts {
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
