package plan.jiyiho.cn.daymark.ui.screens

/**
 * Tabs on the chat info screen; one value means one tab is selected.
 */
private enum class ChatInfoTab { INFO, SEARCH, BACKGROUND }
