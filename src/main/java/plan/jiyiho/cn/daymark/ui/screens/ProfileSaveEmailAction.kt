/*
 * Builds a no-argument action that runs saveEmail with these drafts and callback.
 */
package plan.jiyiho.cn.daymark.ui.screens

internal fun profileSaveEmailAction(
    drafts: AccountDrafts,
    onBindEmail: (String, String, (String?) -> Unit) -> Unit,
): () -> Unit = {
    saveEmail(
        drafts = drafts,
        onBindEmail = onBindEmail,
    )
}
