/*
 * Builds a no-argument action that runs saveSecurity with the drafts and password callback.
 */
package plan.jiyiho.cn.daymark.ui.screens

internal fun profileSaveSecurityAction(
    drafts: AccountDrafts,
    onChangePassword: (String, String, (String?) -> Unit) -> Unit,
): () -> Unit = {
    saveSecurity(
        drafts = drafts,
        onChangePassword = onChangePassword,
    )
}
