/*
 * Builds a no-argument action that runs saveProfile with the drafts and the rename and gender
 * callbacks.
 */
package plan.jiyiho.cn.daymark.ui.screens

import plan.jiyiho.cn.daymark.domain.Gender

internal fun profileSaveProfileAction(
    drafts: AccountDrafts,
    onRename: (String, (String?) -> Unit) -> Unit,
    onGender: (Gender, (String?) -> Unit) -> Unit,
): () -> Unit = {
    saveProfile(
        drafts = drafts,
        onRename = onRename,
        onGender = onGender,
    )
}
