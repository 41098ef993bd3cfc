package plan.jiyiho.cn.daymark.ui.screens

import androidx.compose.runtime.MutableState
import androidx.compose.ui.text.input.TextFieldValue
import plan.jiyiho.cn.daymark.domain.CirclePost

/** Sends the typed text together with the staged post and clears the input once sent. */
private fun send(staged: CirclePost, onSendShare: (String) -> Unit, onSend: (String) -> Unit, input: MutableState<TextFieldValue>) {
    // The input is cleared only when handleSend returns true; otherwise the typed text stays for
    // another try.
    if (handleSend(staged, onSendShare, onSend, input)) {
        input.value = TextFieldValue("")
    }
}

/** Callback that sends the composer's current input. */
internal class SendAction(
    private val staged: CirclePost,
    private val onSendShare: (String) -> Unit,
    private val onSend: (String) -> Unit,
    private val input: MutableState<TextFieldValue>
) : () -> Unit {
    override fun invoke() = send(staged, onSendShare, onSend, input)
}
