package plan.jiyiho.cn.daymark.ui.screens

/**
 * Tabs on the chat info screen; one value means one tab is selected.
 */
internal enum class ChatInfoTab { INFO, SEARCH, BACKGROUND }
