package plan.jiyiho.cn.daymark.ui.screens

import plan.jiyiho.cn.daymark.domain.Gender

/**
 * Save the section currently shown in the dock.
 */
internal fun profileDockSaveAction(
    section: String,
    drafts: AccountDrafts,
    onBindEmail: (String, String, (String?) -> Unit) -> Unit,
    onChangePassword: (String, String, (String?) -> Unit) -> Unit,
    onRename: (String, (String?) -> Unit) -> Unit,
    onGender: (Gender, (String?) -> Unit) -> Unit,
): () -> Unit = {
    saveCurrentSection(
        section = section,
        drafts = drafts,
        onBindEmail = onBindEmail,
        onChangePassword = onChangePassword,
        onRename = onRename,
        onGender = onGender,
    )
}
