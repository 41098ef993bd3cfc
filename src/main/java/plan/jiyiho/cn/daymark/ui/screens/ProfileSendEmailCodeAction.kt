/*
 * Builds a no-argument action that calls sendEmailCode with the drafts only when invoked.
 */
package plan.jiyiho.cn.daymark.ui.screens

internal fun profileSendEmailCodeAction(
    drafts: AccountDrafts,
    onSendCode: (String, String, (String, Boolean) -> Unit) -> Unit,
): () -> Unit = {
    sendEmailCode(
        drafts = drafts,
        onSendCode = onSendCode,
    )
}
