package plan.jiyiho.cn.daymark.ui.activity

import androidx.compose.runtime.MutableState
import androidx.compose.ui.platform.ClipboardManager
import androidx.compose.ui.text.AnnotatedString

private fun copyGroupNoAndClose(
    text: String,
    clipboardManager: ClipboardManager,
    onDismiss: () -> Unit,
    showCopiedToast: MutableState<Boolean>
) {
    // Called first, so dismissal happens even if copying throws.
    onDismiss()
    clipboardManager.setText(AnnotatedString(text))
    // Set only after setText returns, so a failed copy shows no toast.
    showCopiedToast.value = true
}
