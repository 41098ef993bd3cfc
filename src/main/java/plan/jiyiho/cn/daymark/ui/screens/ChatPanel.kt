package plan.jiyiho.cn.daymark.ui.screens

/**
 * 打开哪个面板 —— 互斥的。
 */
internal enum class ChatPanel { NONE, EMOJI, MORE, POSTS, MOMENTS }
